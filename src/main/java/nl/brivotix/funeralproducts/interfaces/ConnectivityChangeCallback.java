/*
 * Notifies a listener when network connectivity is gained or lost.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface ConnectivityChangeCallback {

    void onConnected();
    void onDisconnected();
}
