/*
 * Signals that a synchronisation finished, or failed with the given exception.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface SynchronisationCallback {
    void onSuccess();
    void onFailure(Exception e);
}
