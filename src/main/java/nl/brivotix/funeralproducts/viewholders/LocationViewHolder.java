/*
 * Binds a location to a RecyclerView row showing its name, address and zip code with city, and
 * reports row taps to the listener with the adapter position and bound location id.
 */
package nl.brivotix.funeralproducts.viewholders;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.interfaces.LocationRecyclerViewClickListener;
import nl.brivotix.funeralproducts.models.LocationModel;

public class LocationViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    private TextView mNameTextView;
    private TextView mAddressTextView;
    private TextView mCityTextView;

    private LocationRecyclerViewClickListener mListener;

    /**
     * Location id from the last bind call, passed to the listener on click; zero until bind runs.
     */
    private int mId;

    public LocationViewHolder(View itemView, LocationRecyclerViewClickListener listener) {
        super(itemView);

        mNameTextView = itemView.findViewById(R.id.textViewName);
        mAddressTextView = itemView.findViewById(R.id.textViewAddress);
        mCityTextView = itemView.findViewById(R.id.textViewCity);

        mListener = listener;

        itemView.setOnClickListener(this);
    }

    public void bind(LocationModel location) {
        mNameTextView.setText(location.getName());
        mAddressTextView.setText(location.getAddress());
        // Zip code and city share one line, joined by a single space.
        mCityTextView.setText(location.getZipCode() + " " + location.getCity());

        mId = location.getLocationId();
    }

    @Override
    public void onClick(View v) {
        mListener.onClick(getAdapterPosition(), mId);
    }
}
