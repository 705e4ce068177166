/*
 * Manages cases in the local Sugar database and exchanges them with the server through
 * authenticated posts. The local methods read, save and delete CaseModel rows. uploadCase sends a
 * single case and reports the case id the server assigns; getCasesFT fetches an external case list
 * as a JSONArray. Both response handlers treat any login_token other than "valid" as an expired
 * token. Read and parse errors are reported through the callback's onFailure.
 */
package nl.brivotix.funeralproducts.services;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.List;

import nl.brivotix.funeralproducts.interfaces.GetCasesCallback;
import nl.brivotix.funeralproducts.interfaces.UploadCaseCallback;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.utils.AuthenticatedHttpRequestHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CaseService extends ServiceBase {

    public CaseService(Context context) {
        super(context);
    }

    /**
     * Looks a case up by its local Sugar id, the value that saveCase returns.
     */
    public CaseModel getCase(long caseId) {
        return CaseModel.findById(CaseModel.class, caseId);
    }

    public List<CaseModel> getCases() {
        return CaseModel.listAll(CaseModel.class);
    }

    /**
     * The flag is stored as 0/1, so matching the IS_NEW column against "1" selects the cases
     * marked with setIsNew(true).
     */
    public List<CaseModel> getNewCases() {
        return CaseModel.find(CaseModel.class, "IS_NEW=?", "1");
    }

    /**
     * save() inserts or updates the row, and an insert assigns the id; the id returned is local
     * and differs from the server case id that uploadCase reports.
     */
    public long saveCase(CaseModel caseToSave) {
        caseToSave.save();
        return caseToSave.getId();
    }

    public void deleteCase(CaseModel caseToDelete) {
        caseToDelete.delete();
    }

    /**
     * Package-private, so only code in this package can upload. The payload is {cases:{...}}, with
     * the local id already removed by toJsonObject.
     */
    void uploadCase(CaseModel caseToUpload, final UploadCaseCallback callback){

        JsonObject payload = new JsonObject();
        payload.add("cases", caseToUpload.toJsonObject());

        AuthenticatedHttpRequestHelper httpRequestHelper = new AuthenticatedHttpRequestHelper(mContext);
        httpRequestHelper.post("write_case.php", payload, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleUploadResponse(response, callback);
            }
        });

    }

    /**
     * Success needs login_token equal to "valid" and an integer case_id; a missing key or a
     * non-JSON body throws and ends in onFailure.
     */
    private void handleUploadResponse(Response response, UploadCaseCallback callback){
        try{
            String responseString = response.body().string();

            JsonObject responseObject = new JsonParser().parse(responseString).getAsJsonObject();
            // Any other token value, such as "invalid", is reported as an expired token, and
            // case_id is not read.
            if(responseObject.get("login_token").getAsString().equals("valid")){
                int caseId = responseObject.get("case_id").getAsInt();

                callback.onSuccess(caseId);
            } else {
                Exception e = new Exception("Token expired.");
                callback.onFailure(e);
            }
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

    /**
     * The body is an empty JSON object, so the request carries no parameters of its own.
     */
    public void getCasesFT(final GetCasesCallback callback){

        // create payload
        JsonObject payload = new JsonObject();

        // do call
        AuthenticatedHttpRequestHelper httpRequestHelper = new AuthenticatedHttpRequestHelper(mContext);
        httpRequestHelper.post("get_ft_list.php", payload, new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                handleGetCasesResponse(response, callback);
            }
        });
    }

    /**
     * Uses org.json instead of Gson so that the array can be handed over as the JSONArray that
     * GetCasesCallback expects. getString and getJSONArray throw JSONException on a missing key,
     * so a reply without external_cases fails instead of yielding an empty list.
     */
    private void handleGetCasesResponse(Response response, GetCasesCallback callback){
        try {
            String responseString = response.body().string();

            JSONObject responseObject = new JSONObject(responseString);
            if(responseObject.getString("login_token").equals("valid")){

                JSONArray externalCases = responseObject.getJSONArray("external_cases");
                callback.onSuccess(externalCases);

            } else {
                Exception e = new Exception("Token expired.");
                callback.onFailure(e);
            }

        } catch (IOException e) {
            // Only IOException from reading the body and JSONException from parsing are caught
            // here.
            callback.onFailure(e);
        } catch (JSONException e) {
            callback.onFailure(e);
        }
    }
}
