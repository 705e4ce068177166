package nl.brivotix.funeralproducts.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Helper for the state of the device's services.
 */
public class ServiceHelper {

    private Context mContext;

    public ServiceHelper(Context context) {
        mContext = context;
    }

    /**
     * Checks whether the device has a connected network.
     *
     * @return true if a network is connected, else false
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }
}
