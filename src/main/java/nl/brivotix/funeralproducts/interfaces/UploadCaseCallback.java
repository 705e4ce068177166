/*
 * Returns the server-assigned case id after an upload, or the exception that caused failure.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface UploadCaseCallback {
    void onSuccess(int caseId);
    void onFailure(Exception e);
}
