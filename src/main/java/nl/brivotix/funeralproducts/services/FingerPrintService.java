/*
 * Stores fingerprint images per local case through Sugar ORM and uploads all images for a case to
 * the server in one post. uploadFingerPrints groups the images under the finger keys "1" to "10"
 * and adds the case id plus the company and user ids held in preferences. handleUploadResponse
 * turns the server's return_code into success or failure.
 */
package nl.brivotix.funeralproducts.services;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.orm.query.Condition;
import com.orm.query.Select;

import java.io.IOException;
import java.util.List;

import nl.brivotix.funeralproducts.interfaces.UploadFingerPrintsCallback;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.utils.AuthenticatedHttpRequestHelper;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FingerPrintService extends ServiceBase {

    public FingerPrintService(Context context) {
        super(context);
    }

    /**
     * Filters on LOCAL_CASE_ID, the column Sugar derives from localCaseId; a case without prints
     * yields an empty list.
     */
    public List<FingerPrintModel> getFingerPrintsByCase(long localCaseId) {
        return Select.from(FingerPrintModel.class).where(Condition.prop("LOCAL_CASE_ID").eq(localCaseId)).list();
    }

    public long saveFingerPrint(FingerPrintModel fingerPrintModel) {
        fingerPrintModel.save();
        return fingerPrintModel.getId();
    }

    /**
     * Removes every print of the given case in a single transaction.
     */
    public void deleteFingerPrints(long localCaseId) {
        FingerPrintModel.deleteInTx(getFingerPrintsByCase(localCaseId));
    }

    /**
     * caseId is the server case id, such as the one UploadCaseCallback.onSuccess delivers.
     * company_id and user_id become 0 if they are not yet stored in preferences.
     */
    void uploadFingerPrints(List<FingerPrintModel> fingerPrints, int caseId, final UploadFingerPrintsCallback callback) {
        PreferenceService preferenceService = new PreferenceService(mContext);

        JsonObject caseInfo = new JsonObject();
        caseInfo.addProperty("case_id", caseId);
        caseInfo.addProperty("company_id", preferenceService.getInt(PreferenceService.COMPANY_ID));
        caseInfo.addProperty("user_id", preferenceService.getInt(PreferenceService.USER_ID));

        JsonObject allFingers = new JsonObject();
        // Always emits all ten keys, each holding an array; prints for fingers 1, 1 and 3 give
        // {"1":[a,b],"2":[],"3":[c], ... "10":[]}. Prints whose index falls outside 1 to 10 are
        // not sent.
        for(int fingerIndex = 1; fingerIndex <= 10; fingerIndex++){
            JsonArray images = new JsonArray();
            for(FingerPrintModel fingerPrint : fingerPrints){
                if(fingerPrint.getFingerIndex() == fingerIndex){
                    JsonObject imageObject = new JsonObject();

                    // The Base64 image content itself is sent under the key filename.
                    imageObject.addProperty("filename", fingerPrint.getImageEncoded());
                    images.add(imageObject);
                }
            }

            // Keys are strings, because JSON object keys must be strings.
            allFingers.add(String.valueOf(fingerIndex), images);
        }

        JsonObject payload = new JsonObject();
        payload.add("case_info", caseInfo);
        payload.add("fingerprints", allFingers);

        AuthenticatedHttpRequestHelper httpRequestHelper = new AuthenticatedHttpRequestHelper(mContext);
        httpRequestHelper.post("scan_to_server.php", payload, new Callback() {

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
     * return_code 0 means success; any other code fails with an exception that has no message. A
     * missing key or a non-JSON body throws into the catch, and no login_token check is made here.
     */
    private void handleUploadResponse(Response response, UploadFingerPrintsCallback callback){
        try{
            String responseString = response.body().string();

            JsonObject responseObject = new JsonParser().parse(responseString).getAsJsonObject();
            if(responseObject.get("return_code").getAsInt() == 0){
                callback.onSuccess();
            } else {
                Exception e = new Exception();
                callback.onFailure(e);
            }
        } catch (Exception e) {
            callback.onFailure(e);
        }
    }

}
