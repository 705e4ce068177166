package nl.brivotix.funeralproducts.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.adapters.LocationAdapter;
import nl.brivotix.funeralproducts.interfaces.LocationRecyclerViewClickListener;
import nl.brivotix.funeralproducts.models.LocationModel;
import nl.brivotix.funeralproducts.services.LocationService;

public class LocationPickerActivity extends ActivityBase implements SearchView.OnQueryTextListener {
    public static final String LOCATION_ID = "locationId";

    private RecyclerView mLocationsRecyclerView;
    private LocationAdapter mAdapter;
    private List<LocationModel> mLocations;

    // Sorting comparator for locations (LocationModel)
    private static final Comparator<LocationModel> ALPHABETICAL_COMPARATOR = new Comparator<LocationModel>() {
        @Override
        public int compare(LocationModel a, LocationModel b) {
            return a.getName().compareTo(b.getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initiateRecyclerView();
    }

    /**
     * Initiate recyclerview, get locations from the location service
     */
    void initiateRecyclerView() {
        // Initiate recyclerview
        mAdapter = new LocationAdapter(this, ALPHABETICAL_COMPARATOR, new LocationRecyclerViewClickListener() {

            /**
             * Inline on click within viewholder, retrieves view holder position
             *
             * @param position  Position of clicked viewholder
             * @param id        Location id of clicked viewholder
             */
            @Override
            public void onClick(int position, int id) {
                handleLocationSelected(id);
            }
        });
        mLocationsRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mLocationsRecyclerView.setAdapter(mAdapter);

        // Add dividers in between rows
        mLocationsRecyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

        // Populate with data from the location service
        LocationService locationService = new LocationService(this);
        mLocations = locationService.getLocations();

        mAdapter.add(mLocations);
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    void initiateLayoutViews() {
        mLocationsRecyclerView = findViewById(R.id.recyclerViewLocations);
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                return;
        }
    }

    /**
     * User has selected the location, set preference and finish activity
     * @param id    ID of the location viewholder
     */
    private void handleLocationSelected(int id) {
        LocationService locationService = new LocationService(this);
        locationService.setUserLocation(id);

        this.setResult(RESULT_OK);
        finish();
    }

    /**
     * Create options menu (search)
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_location_picker, menu);

        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);

        return true;
    }

    /**
     * Query listener for search view
     * @param query String query
     * @return True by default
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        final List<LocationModel> filteredLocationList = filter(mLocations, query);
        mAdapter.replaceAll(filteredLocationList);
        mLocationsRecyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Query listener for search view
     * @param newText String query
     * @return True by default
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        final List<LocationModel> filteredLocationList = filter(mLocations, newText);
        mAdapter.replaceAll(filteredLocationList);
        mLocationsRecyclerView.scrollToPosition(0);
        return true;
    }

    /**
     * Returns locations whose name, address, zip code or city contain the query
     * @param locations  List<LocationModel>
     * @param query      String query
     * @return List<LocationModel>
     */
    private static List<LocationModel> filter(List<LocationModel> locations, String query) {
        final String lowerCaseQuery = query.toLowerCase();

        final List<LocationModel> filteredModelList = new ArrayList<>();
        for (LocationModel model : locations) {
            final String text = (model.getName() + model.getAddress() + model.getZipCode() + model.getCity()).toLowerCase();
            if (text.contains(lowerCaseQuery)) {
                filteredModelList.add(model);
            }
        }

        return filteredModelList;
    }

    /**
     * Required override from ActivityBase
     */
    @Override
    int getActivityLayout() {
        return R.layout.activity_location_picker;
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {

    }

    /**
     * Required override from ActivityBase
     */
    @Override
    int getActivityMenu() {
        return 0;
    }
}
