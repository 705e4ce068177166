/*
 * Signals whether a fingerprint upload succeeded, or failed with the given exception.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface UploadFingerPrintsCallback {
    void onSuccess();
    void onFailure(Exception e);
}
