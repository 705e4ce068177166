/*
 * Binds a list of FingerPrintModel objects to rows inflated from item_finger_print, with each
 * row's FingerPrintViewHolder drawing one model. The adapter reads the caller's list directly, so
 * the count and items it shows follow that list.
 */
package nl.brivotix.funeralproducts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.viewholders.FingerPrintViewHolder;

/**
 * Shows the images of fingerprints.
 */
public class FingerPrintAdapter extends RecyclerView.Adapter<FingerPrintViewHolder> {

    private final LayoutInflater mInflater;
    private final List<FingerPrintModel> mFingerPrints;

    public FingerPrintAdapter(Context context, List<FingerPrintModel> fingerPrints) {
        mInflater = LayoutInflater.from(context);
        // Keeps the caller's list itself. After changing that list, the caller must call one of
        // the notify methods for the rows to update.
        mFingerPrints = fingerPrints;
    }

    @Override
    public FingerPrintViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_finger_print, parent, false);
        return new FingerPrintViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(FingerPrintViewHolder holder, int position) {
        holder.bind(mFingerPrints.get(position));
    }

    @Override
    public int getItemCount() {
        return mFingerPrints.size();
    }
}
