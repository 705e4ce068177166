/*
 * Reports the outcome of an asynchronous login: success, or failure with its exception.
 */
package nl.brivotix.funeralproducts.interfaces;

public interface AuthenticationCallback {
    void onSuccess();
    void onFailure(Exception e);
}
