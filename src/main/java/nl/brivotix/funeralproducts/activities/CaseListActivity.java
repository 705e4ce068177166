/*
 * List screen for picking an existing case. onCreate gives the RecyclerView a linear layout and
 * asks CaseService for cases; the success callback builds a CasesAdapter from the returned JSON
 * array. Text typed in the search field is trimmed and passed to the adapter's filter on the UI
 * thread. A failed load shows an alert instead of a list.
 */
package nl.brivotix.funeralproducts.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.adapters.CasesAdapter;
import nl.brivotix.funeralproducts.interfaces.GetCasesCallback;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.services.CaseService;

import org.json.JSONArray;

public class CaseListActivity extends ActivityBase {

    /**
     * The value 2 keeps this result code apart from RESULT_OK (-1) and RESULT_CANCELED (0).
     */
    public static final int RESULT_DONE = 2;

    private RecyclerView mCasesRecyclerView;

    private RecyclerView recyclerView;
    private RecyclerView.LayoutManager layoutManager;
    private CasesAdapter mCasesAdapter;
    private EditText searchText;

    private int mFingerPrintCount;
    private ProgressBar mProgressBar;
    private CaseModel mCurrentCase;
    private CaseService mCaseService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mCaseService = new CaseService(this);
        layoutManager = new LinearLayoutManager(this);
        // mCasesRecyclerView is already assigned at this point, because ActivityBase.onCreate
        // calls initiateLayoutViews before this body continues.
        mCasesRecyclerView.setLayoutManager(layoutManager);

        getCases();
    }

    @Override
    void initiateLayoutViews() {

        mCasesRecyclerView = findViewById(R.id.recyclerViewCases);
        mProgressBar = findViewById(R.id.progressBar);

        searchText = findViewById(R.id.searchText);

        searchText.addTextChangedListener(new TextWatcher() {

            // Holds the text from the last onTextChanged, so afterTextChanged can filter with it.
            CharSequence seq;

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                seq = s;
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                onSearch(seq.toString().trim());
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {
    }

    public void getCases() {
        // The callbacks may arrive off the main thread, so every view change is posted with
        // runOnUiThread. Each successful load replaces the adapter wholesale.
        mCaseService.getCasesFT(new GetCasesCallback() {
            @Override
            public void onSuccess(JSONArray json) {
                CaseListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCasesAdapter = new CasesAdapter(json, CaseListActivity.this);
                        mCasesRecyclerView.setAdapter(mCasesAdapter);
                    }
                });
            }

            @Override
            public void onFailure(final Exception e) {
                e.printStackTrace();
                CaseListActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On failure the progress bar is hidden and the list shown again before
                        // the non-cancelable alert, which closes only on OK.
                        mProgressBar.setVisibility(View.GONE);
                        mCasesRecyclerView.setVisibility(View.VISIBLE);
                        new AlertDialog.Builder(CaseListActivity.this)
                                .setTitle(R.string.title_dialog_sync_failed)
                                .setMessage(getResources().getString(R.string.message_dialog_sync_failed, mFingerPrintCount))
                                .setCancelable(false)
                                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Do nothing
                                    }
                                })
                                .show();
                    }
                });
            }
        });
    }

    public void onSearch(final String filter)  {
        Log.e("filter content", filter);
        // Searches typed before the cases finish loading are dropped; they are not replayed once
        // the adapter arrives.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The adapter only exists once the cases have been loaded
                if (mCasesAdapter != null) {
                    mCasesAdapter.filter(filter);
                }
            }
        });
    }

    @Override
    int getActivityLayout() {
        return R.layout.activity_case_list;
    }

    @Override
    int getActivityMenu() {
        return 0;
    }
}
