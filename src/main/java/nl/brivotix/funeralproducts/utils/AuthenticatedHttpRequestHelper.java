package nl.brivotix.funeralproducts.utils;

import android.content.Context;

import com.google.gson.JsonObject;

import nl.brivotix.funeralproducts.services.PreferenceService;

import okhttp3.Callback;

public class AuthenticatedHttpRequestHelper extends HttpRequestHelper {

    public AuthenticatedHttpRequestHelper(Context context) {
        super(context);
    }

    @Override
    public void post(String url, JsonObject json, Callback callback) {
        PreferenceService preferenceService = new PreferenceService(mContext);

        // Retrieve authentication values from shared preferences.
        String loginToken = preferenceService.getString(PreferenceService.LOGIN_TOKEN);
        String companyCode = preferenceService.getString(PreferenceService.COMPANY_CODE);

        // Extend the json request body with the company code and login token for authentication.
        json.addProperty("login_token", loginToken);
        json.addProperty("company_code", companyCode);

        super.post(url, json, callback);
    }
}
