/*
 * Logs a user in and, on success, caches the session in preferences and the user's locations in
 * the database. login wraps a LoginModel as {"login": {...}} and posts it asynchronously through
 * an okhttp3 Callback. handleLoginResponse then parses the reply, stores the token, company and
 * user values, replaces the stored locations and reports back. A nonzero errorcode and every parse
 * or read error end in onFailure. logout shows a session-expired message and returns to the login
 * screen; for that, mContext must be an Activity.
 */
package nl.brivotix.funeralproducts.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.activities.LoginActivity;
import nl.brivotix.funeralproducts.interfaces.AuthenticationCallback;
import nl.brivotix.funeralproducts.models.LocationModel;
import nl.brivotix.funeralproducts.models.LoginModel;
import nl.brivotix.funeralproducts.utils.HttpRequestHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AuthenticationService extends ServiceBase {

    public AuthenticationService(Context context) {
        super(context);
    }

    /**
     * password arrives as plain text and is hashed by LoginModel; name and company are passed
     * through so they can be saved once the server accepts them.
     */
    public void login(final String name, final String password, final String company, final AuthenticationCallback callback){
        LoginModel loginModel = new LoginModel(name, password, company);

        JsonObject payload = new JsonObject();
        payload.add("login", loginModel.toJsonObject());

        HttpRequestHelper httpRequestHelper = new HttpRequestHelper(mContext);
        // Transport errors such as no connection go straight to onFailure, while a received
        // response goes to handleLoginResponse; there, a non-JSON body fails to parse and is still
        // reported as a failure.
        httpRequestHelper.post("user_login.php", payload, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleLoginResponse(response, name, company, callback);
            }
        });
    }

    /**
     * Expects {login_result:{errorcode, login_token, company_code}, user_info:{locations:[...],
     * userinfo:{user_id, company_id, location_id, company_ft}}}. A missing member makes Gson's get
     * return null, and the NullPointerException that follows is caught and reported as a failure.
     */
    private void handleLoginResponse(Response response, String name, String company, AuthenticationCallback callback){
        try{
            // string() consumes the response body, so it can be read only once.
            String responseString = response.body().string();

            JsonObject responseObject = new JsonParser().parse(responseString).getAsJsonObject();
            JsonObject loginResultObject = responseObject.getAsJsonObject("login_result");


            // errorcode 0 means success; any other value, for example 1, skips all storage and
            // fails with a generic exception.
            if(loginResultObject.get("errorcode").getAsInt() == 0){
                PreferenceService preferenceService = new PreferenceService(mContext);

                String authToken = loginResultObject.get("login_token").getAsString();
                String companyCode = loginResultObject.get("company_code").getAsString();

                // These four values are written before user_info is parsed, so if a later step
                // throws, onFailure is called but these values stay saved.
                preferenceService.putString(PreferenceService.LOGIN_TOKEN, authToken);
                preferenceService.putString(PreferenceService.COMPANY_CODE, companyCode);
                preferenceService.putString(PreferenceService.LOGIN_NAME, name);
                preferenceService.putString(PreferenceService.LOGIN_COMPANY, company);

                JsonObject userInfoObject = responseObject.getAsJsonObject("user_info");

                JsonArray locationsArray = userInfoObject.getAsJsonArray("locations");
                // The TypeToken keeps the generic list type, so Gson builds LocationModel objects
                // instead of generic maps.
                List<LocationModel> locations = new Gson().fromJson(locationsArray, new TypeToken<ArrayList<LocationModel>>() {}.getType());

                LocationService locationService = new LocationService(mContext);
                // Deletes all previously stored locations and saves this list in their place.
                locationService.saveLocations(locations);

                JsonObject userInfoDetails = userInfoObject.getAsJsonObject("userinfo");

                int userId = userInfoDetails.get("user_id").getAsInt();
                int companyId = userInfoDetails.get("company_id").getAsInt();
                int locationId = userInfoDetails.get("location_id").getAsInt();
                String companyFT = userInfoDetails.get("company_ft").getAsString();

                preferenceService.putInt(PreferenceService.USER_ID, userId);
                preferenceService.putInt(PreferenceService.COMPANY_ID, companyId);
                preferenceService.putInt(PreferenceService.USER_LOCATION_ID, locationId);
                preferenceService.putString(PreferenceService.COMPANY_FT, companyFT);

                // clear the scanner device
                preferenceService.putString(PreferenceService.SCANNER_DEVICE, "");

                // Reached only after every value is stored, so the caller can read the preferences
                // and locations immediately.
                callback.onSuccess();
            } else {
                Exception exception = new Exception("errorcode does not equal 0");
                callback.onFailure(exception);
            }
        } catch(Exception e){
            // Read, parse and missing-field errors all land here and are reported through
            // onFailure.
            callback.onFailure(e);
        }
    }

    /**
     * LocationService calls this from inside a network callback, so the toast and navigation are
     * posted with runOnUiThread; the cast throws ClassCastException if mContext is not an
     * Activity.
     */
    public void logout(){

        ((Activity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, R.string.session_expired, Toast.LENGTH_LONG);
                toast.show();

                Intent loginIntent = new Intent(mContext, LoginActivity.class);
                // If a LoginActivity is already in the task, CLEAR_TOP finishes the activities
                // above it and brings it to the front.
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(loginIntent);
            }
        });
    }
}
