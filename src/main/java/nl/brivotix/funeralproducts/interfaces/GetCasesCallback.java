/*
 * Delivers the case array fetched from the server, or the exception that caused failure.
 */
package nl.brivotix.funeralproducts.interfaces;

import org.json.JSONArray;

public interface GetCasesCallback {
    void onSuccess(JSONArray cases);
    void onFailure(Exception e);
}
