/*
 * Holds locations in a SortedList ordered by the comparator given to the constructor and binds
 * each one to a LocationViewHolder that forwards taps to the listener. The
 * SortedListAdapterCallback passes every insert, move, change and removal in the list straight to
 * this adapter, so add and replaceAll need no notify calls of their own. Two models count as the
 * same location when their location ids are equal.
 */
package nl.brivotix.funeralproducts.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import java.util.Comparator;
import java.util.List;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.interfaces.LocationRecyclerViewClickListener;
import nl.brivotix.funeralproducts.models.LocationModel;
import nl.brivotix.funeralproducts.viewholders.LocationViewHolder;

/**
 * Shows locations, kept sorted by the given comparator.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationViewHolder> {

    private final LayoutInflater mInflater;
    private final LocationRecyclerViewClickListener mListener;
    private final SortedList<LocationModel> mLocations;

    public LocationAdapter(Context context, final Comparator<LocationModel> comparator, LocationRecyclerViewClickListener listener) {
        mInflater = LayoutInflater.from(context);
        mListener = listener;
        mLocations = new SortedList<>(LocationModel.class, new SortedListAdapterCallback<LocationModel>(this) {
            @Override
            public int compare(LocationModel a, LocationModel b) {
                return comparator.compare(a, b);
            }

            @Override
            public boolean areContentsTheSame(LocationModel oldItem, LocationModel newItem) {
                // Contents are compared by id alone. A location whose name or address changed but
                // whose id stayed the same is therefore seen as unchanged, and its row is not
                // rebound.
                return areItemsTheSame(oldItem, newItem);
            }

            @Override
            public boolean areItemsTheSame(LocationModel item1, LocationModel item2) {
                // Ids are ints, so == compares their values; SortedList uses this to recognise an
                // item it already holds.
                return item1.getLocationId() == item2.getLocationId();
            }
        });
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = mInflater.inflate(R.layout.item_location, parent, false);
        return new LocationViewHolder(itemView, mListener);
    }

    @Override
    public void onBindViewHolder(LocationViewHolder holder, int position) {
        holder.bind(mLocations.get(position));
    }

    @Override
    public int getItemCount() {
        return mLocations.size();
    }

    public void add(List<LocationModel> locations) {
        // Each item is placed at its comparator position, and the adapter is notified through the
        // callback.
        mLocations.addAll(locations);
    }

    /**
     * Replaces the shown locations with the given ones.
     */
    public void replaceAll(List<LocationModel> locations) {
        // SortedList removes the items missing from the new list, inserts the new ones and updates
        // the ones kept, dispatching only those changes rather than redrawing the whole list.
        mLocations.replaceAll(locations);
    }
}
