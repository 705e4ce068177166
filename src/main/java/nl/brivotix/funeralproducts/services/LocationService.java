/*
 * Keeps the user's available locations in the Sugar database and the chosen location id in
 * preferences. Login fills the table through saveLocations. setUserLocation records a choice
 * locally and reports it to the server, logging the user out if the server answers with an invalid
 * token. getUserLocation turns the stored id back into a LocationModel.
 */
package nl.brivotix.funeralproducts.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.IOException;
import java.util.List;

import nl.brivotix.funeralproducts.models.LocationModel;
import nl.brivotix.funeralproducts.utils.AuthenticatedHttpRequestHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LocationService extends ServiceBase {

    public LocationService(Context context) {
        super(context);
    }

    public List<LocationModel> getLocations() {
        return LocationModel.listAll(LocationModel.class);
    }

    /**
     * Deletes all rows first, so afterwards the table holds just the given list, and an empty list
     * leaves it empty; each location is saved with its own call.
     */
    public void saveLocations(List<LocationModel> locations) {
        // clear current locations
        LocationModel.deleteAll(LocationModel.class);

        // add all new
        for(LocationModel location : locations){
            location.save();
        }
    }

    /**
     * The preference is written before the request, so the local choice stands even if the post
     * fails; network errors are only printed.
     */
    public void setUserLocation(final int locationId) {
        PreferenceService preferenceService = new PreferenceService(mContext);
        preferenceService.putInt(PreferenceService.USER_LOCATION_ID, locationId);

        JsonObject payload = new JsonObject();
        payload.addProperty("user_id", preferenceService.getInt(PreferenceService.USER_ID));
        payload.addProperty("location_id", locationId);

        AuthenticatedHttpRequestHelper httpRequestHelper = new AuthenticatedHttpRequestHelper(mContext);
        httpRequestHelper.post("user_set_location.php", payload, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Only an explicit "invalid" token triggers logout, which needs mContext to be an
                // Activity; any other reply is ignored and parse errors are printed.
                String responseString = response.body().string();

                try {
                    JsonObject responseObject = new JsonParser().parse(responseString).getAsJsonObject();

                    if(responseObject.get("login_token").getAsString().equals("invalid")){
                        AuthenticationService authenticationService = new AuthenticationService(mContext);
                        authenticationService.logout();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public LocationModel getUserLocation(){
        // get user location
        PreferenceService preferenceService = new PreferenceService(mContext);
        // 0 is PreferenceService's default, so it means no location has been chosen yet; any other
        // id is matched against the LOCATION_ID column of the stored locations.
        int userLocationId = preferenceService.getInt(PreferenceService.USER_LOCATION_ID);

        // check if user selected a location
        if(userLocationId != 0){

            // get location model
            return Select.from(LocationModel.class).where(Condition.prop("LOCATION_ID").eq(userLocationId)).first();
        }

        // Returned when no location was chosen, so callers must handle null.
        return null;
    }
}
