package nl.brivotix.funeralproducts.utils;

import android.content.Context;

import com.google.gson.JsonObject;

import nl.brivotix.funeralproducts.R;

import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Posts JSON requests to the company server, whose base URL is the base_url setting.
 */
public class HttpRequestHelper {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final OkHttpClient CLIENT = new OkHttpClient();

    Context mContext;

    public HttpRequestHelper(Context context) {
        mContext = context;
    }

    /**
     * Posts the json to the given url of the server, asynchronously.
     *
     * @param url - path of the request below the base URL
     * @param json - request body
     * @param callback - called with the response or the failure
     */
    public void post(String url, JsonObject json, Callback callback) {
        Request request = new Request.Builder()
                .url(mContext.getString(R.string.base_url) + url)
                .post(RequestBody.create(JSON, json.toString()))
                .build();

        CLIENT.newCall(request).enqueue(callback);
    }
}
