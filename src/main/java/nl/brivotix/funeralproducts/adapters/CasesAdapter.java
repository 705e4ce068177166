/*
 * Shows case records, given as a JSONArray of objects, in two-line rows and narrows them with
 * filter. mCases keeps every case in array order, while mFilteredCases holds what is shown;
 * adapter positions always refer to mFilteredCases. A tap on a row sets the hosting
 * CaseListActivity's result to the tapped case as JSON text and finishes that activity.
 */
package nl.brivotix.funeralproducts.adapters;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import nl.brivotix.funeralproducts.activities.CaseListActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shows the cases of the external (FT) list. A tap returns the case as the "person" extra.
 */
public class CasesAdapter extends RecyclerView.Adapter<CasesAdapter.CaseViewHolder> {

    private final CaseListActivity mActivity;
    /**
     * All cases in array order; filter reads from this list and never changes it.
     */
    private final List<JSONObject> mCases = new ArrayList<>();
    /**
     * Starts as a full copy of mCases, so everything is shown before the first filter call.
     */
    private final List<JSONObject> mFilteredCases = new ArrayList<>();

    public CasesAdapter(JSONArray cases, CaseListActivity activity) {
        mActivity = activity;
        for (int i = 0; i < cases.length(); i++) {
            mCases.add(cases.optJSONObject(i));
        }
        mFilteredCases.addAll(mCases);
    }

    /**
     * Shows only the cases whose reference number or names contain the filter; all when empty.
     */
    public void filter(String filter) {
        // Both the filter and the searched text are lower-cased, so matching ignores case. An
        // empty filter matches every case, because every string contains "".
        String lowerCaseFilter = filter.toLowerCase();

        mFilteredCases.clear();
        for (JSONObject caseObject : mCases) {
            // A missing key gives "" from optString. Because the parts are joined with spaces, a
            // filter can span fields: "12 an" matches reference "A12" followed by first name
            // "Ann".
            String text = (caseObject.optString("case_reference_nr") + " " + caseObject.optString("firstName") + " " + caseObject.optString("lastName")).toLowerCase();
            if (text.contains(lowerCaseFilter)) {
                mFilteredCases.add(caseObject);
            }
        }
        notifyDataSetChanged();
    }

    @Override
    public CaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_2, parent, false);
        return new CaseViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(CaseViewHolder holder, int position) {
        holder.bind(mFilteredCases.get(position));
    }

    @Override
    public int getItemCount() {
        return mFilteredCases.size();
    }

    class CaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private TextView mNameTextView;
        private TextView mDetailsTextView;
        /**
         * Set by bind, so after a row is recycled it refers to the case now shown in that row.
         */
        private JSONObject mCase;

        CaseViewHolder(View itemView) {
            super(itemView);

            mNameTextView = itemView.findViewById(android.R.id.text1);
            mDetailsTextView = itemView.findViewById(android.R.id.text2);

            itemView.setOnClickListener(this);
        }

        void bind(JSONObject caseObject) {
            mCase = caseObject;
            mNameTextView.setText(caseObject.optString("firstName") + " " + caseObject.optString("lastName"));
            // Shows the reference, two spaces, then the birth and death dates as stored, joined by
            // " - "; missing dates leave empty text around the dash.
            mDetailsTextView.setText(caseObject.optString("case_reference_nr") + "  " + caseObject.optString("dateOfBirth") + " - " + caseObject.optString("dateOfDeath"));
        }

        @Override
        public void onClick(View v) {
            // The whole case object travels as its JSON text, so the receiver gets every field,
            // not only the shown ones.
            Intent data = new Intent();
            data.putExtra("person", mCase.toString());

            mActivity.setResult(Activity.RESULT_OK, data);
            mActivity.finish();
        }
    }
}
