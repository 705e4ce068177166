package nl.brivotix.funeralproducts.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import nl.brivotix.funeralproducts.interfaces.ConnectivityChangeCallback;
import nl.brivotix.funeralproducts.utils.ServiceHelper;

/**
 * Receiver for connectivity changes (connection/disconnection).
 * Using callback solution to allow usage for both activities and services.
 *
 * @see android.content.BroadcastReceiver
 *
 */
public class ConnectivityChangeReceiver extends BroadcastReceiver{

    private ConnectivityChangeCallback mConnectivityChangeCallback;

    /**
     * Constructor with given callback as only parameter.
     *
     * @param connectivityChangeCallback - A callback object to notify of connectivity changes
     */
    public ConnectivityChangeReceiver(ConnectivityChangeCallback connectivityChangeCallback){
        mConnectivityChangeCallback = connectivityChangeCallback;
    }

    /**
     * Calls the specified callback on either onConnected or onDisconnected depending on presence of connectivity.
     *
     * @see BroadcastReceiver
     *
     * @param context - current context
     * @param intent - received intent
     */
    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Connected
        if (checkInternet(context))
            mConnectivityChangeCallback.onConnected();
        // Disconnected
        else
            mConnectivityChangeCallback.onDisconnected();
    }

    /**
     * Checks whether or not an internet connection is available.
     *
     * @param context - current context
     * @return true if a connection is available, else false
     */
    boolean checkInternet(Context context) {
        ServiceHelper serviceHelper = new ServiceHelper(context);
        return serviceHelper.isNetworkAvailable();
    }
}
