package nl.brivotix.funeralproducts.services;

import android.content.Context;
import android.util.Log;

import java.util.List;

import nl.brivotix.funeralproducts.interfaces.SynchronisationCallback;
import nl.brivotix.funeralproducts.interfaces.UploadCaseCallback;
import nl.brivotix.funeralproducts.interfaces.UploadFingerPrintsCallback;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.models.FingerPrintModel;

public class SynchronisationService extends ServiceBase {

    private CaseService mCaseService;
    private FingerPrintService mFingerPrintService;

    public SynchronisationService(Context context) {
        super(context);

        mCaseService = new CaseService(mContext);
        mFingerPrintService = new FingerPrintService(mContext);
    }

    public void synchroniseCase(long caseId, final SynchronisationCallback callback) {
        CaseModel caseModel = mCaseService.getCase(caseId);

        synchroniseCase(caseModel, callback);
    }

    public void synchroniseCases() {
        // Get all cases from the database.
        List<CaseModel> cases = mCaseService.getCases();

        for (final CaseModel caseModel : cases) {
            if (caseModel.isNew()) {
                // This case was saved by the user and is waiting to be uploaded.
                synchroniseCase(caseModel, new SynchronisationCallback() {
                    @Override
                    public void onSuccess() {
                        Log.d("SYNCHRONISATION", "Successfully synchronised case.");
                    }

                    @Override
                    public void onFailure(Exception e) {
                        e.printStackTrace();

                        Log.d("SYNCHRONISATION", "Failed to synchronise case. Will try again next time.");
                    }
                });
            }
            else {
                // This case was never saved by the user, so it is removed together with its
                // fingerprints.
                cancelCase(caseModel.getId());

                Log.d("SYNCHRONISATION", "Removed empty case.");
            }
        }
    }

    public void saveCase(long caseId) {
        CaseModel caseModel = mCaseService.getCase(caseId);

        caseModel.setIsNew(true);

        caseModel.save();
    }

    public void cancelCase(long caseId) {
        mFingerPrintService.deleteFingerPrints(caseId);

        mCaseService.getCase(caseId).delete();
    }

    private void synchroniseCase(final CaseModel caseModel, final SynchronisationCallback callback) {
        // Upload the given case. This method contacts the server.
        mCaseService.uploadCase(caseModel, new UploadCaseCallback() {
            @Override
            public void onSuccess(int serverId) {
                // Retrieve the fingerprints belonging to this case from the database.
                List<FingerPrintModel> fingerPrints = mFingerPrintService.getFingerPrintsByCase(caseModel.getId());

                // Upload the fingerprints belonging to this case to the server.
                mFingerPrintService.uploadFingerPrints(fingerPrints, serverId, new UploadFingerPrintsCallback() {
                    @Override
                    public void onSuccess() {
                        // The process has completed successfully.
                        mCaseService.deleteCase(caseModel);
                        mFingerPrintService.deleteFingerPrints(caseModel.getId());

                        // Notify the caller of the success.
                        callback.onSuccess();
                    }

                    @Override
                    public void onFailure(Exception e) {
                        callback.onFailure(e);
                    }
                });
            }

            @Override
            public void onFailure(Exception e) {
                callback.onFailure(e);
            }
        });
    }
}
