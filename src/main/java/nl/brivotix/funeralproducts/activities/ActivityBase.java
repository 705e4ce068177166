/*
 * Base for every screen in the app. onCreate sets the layout and views that the subclass supplies,
 * builds an indefinite offline snackbar and reads the starting network state. onResume and onPause
 * then register and unregister a connectivity receiver. Its callbacks update the shared flag, show
 * or dismiss the snackbar, and pass the new state to the subclass through onConnectivityChanged.
 * The abstract layout, menu and view-lookup methods are called from this onCreate, before the
 * subclass's own onCreate body continues.
 */
package nl.brivotix.funeralproducts.activities;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.interfaces.ConnectivityChangeCallback;
import nl.brivotix.funeralproducts.receivers.ConnectivityChangeReceiver;
import nl.brivotix.funeralproducts.utils.ServiceHelper;

public abstract class ActivityBase extends AppCompatActivity implements View.OnClickListener {

    private ConnectivityChangeReceiver mConnectivityChangeReceiver;
    private Snackbar mConnectivitySnackBar;
    /**
     * Set once in onCreate from ServiceHelper. After that it is changed only by the receiver
     * callbacks, and subclasses read it through isConnected.
     */
    private boolean mIsConnected;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            disableAutoFill();
        }
        // setContentView must come before initiateLayoutViews so that findViewById can resolve
        // views. Both must come before createDisconnectedSnackBar, which anchors to the content
        // view.
        setContentView(getActivityLayout());
        initiateLayoutViews();
        createDisconnectedSnackBar();
        mIsConnected = new ServiceHelper(this).isNetworkAvailable();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A fresh receiver is created on every resume and replaces the field, so the instance
        // unregistered in onPause is the one registered by the matching onResume.
        registerConnectivityReceiver();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(mConnectivityChangeReceiver);
    }

    private void registerConnectivityReceiver() {
        IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag is updated before the subclass hook runs, so isConnected() already returns the
        // new state inside onConnectivityChanged.
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver(new ConnectivityChangeCallback() {
            @Override
            public void onConnected() {
                mIsConnected = true;
                mConnectivitySnackBar.dismiss();
                onConnectivityChanged(mIsConnected);
            }

            @Override
            public void onDisconnected() {
                mIsConnected = false;
                mConnectivitySnackBar.show();
                onConnectivityChanged(mIsConnected);
            }
        });
        registerReceiver(mConnectivityChangeReceiver, intentFilter);
    }

    private void createDisconnectedSnackBar() {
        // The snackbar is built once and afterwards only shown or dismissed. LENGTH_INDEFINITE
        // keeps it visible until connectivity returns or the user presses the hide action.
        mConnectivitySnackBar = Snackbar.make(getWindow().getDecorView().findViewById(android.R.id.content), R.string.offline_message, Snackbar.LENGTH_INDEFINITE);
        mConnectivitySnackBar.setAction(R.string.hide, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mConnectivitySnackBar.dismiss();
            }
        });
        mConnectivitySnackBar.setActionTextColor(getResources().getColor(android.R.color.white));
        mConnectivitySnackBar.getView().setBackgroundResource(R.color.colorNegative);
    }

    /**
     * Start a new activity
     * @param targetClass class of the activity we are going to open
     */
    void startActivity(Class<?> targetClass) {
        // Builds an explicit intent to the given class with no extras and starts it.
        Intent intent = new Intent(getApplicationContext(), targetClass);
        startActivity(intent);
    }

    /**
     * Start a new activity
     * @param targetClass class of the activity we are going to open
     * @param requestCode request code of new activity
     */
    void startActivityForResult(Class<?> targetClass, int requestCode) {
        Intent intent = new Intent(getApplicationContext(), targetClass);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Get a boolean value wheter the user is connected to the internet or not
     * @return value indicating the connection state of this device
     */
    boolean isConnected() {
        return mIsConnected;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // A menu resource of 0 means the subclass has no menu, so inflation is skipped and only
        // the superclass result is returned.
        int menuResource = getActivityMenu();
        if (menuResource != 0) {
            MenuInflater menuItems = getMenuInflater();
            menuItems.inflate(menuResource, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Disables autofill for level 26 and higher
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void disableAutoFill() {
        // Excluding the decor view together with all its descendants turns autofill off for the
        // whole window. It is only called on API 26 and up, which matches the TargetApi
        // annotation.
        getWindow().getDecorView().setImportantForAutofill(
                View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS
        );
    }

    /**
     * Initialises view objects
     */
    abstract void initiateLayoutViews();

    /**
     * Get the layout of this activity
     * @return layout value
     */
    abstract int getActivityLayout();

    /**
     * Get the menu layout of this activity
     * @return menu value
     */
    abstract int getActivityMenu();

    /**
     * Called when the connectivity has changed. Called both when connectivity has lost
     * and when connection came back.
     * @param isConnected boolean indicating the connections state
     */
    abstract void onConnectivityChanged(boolean isConnected);
}
