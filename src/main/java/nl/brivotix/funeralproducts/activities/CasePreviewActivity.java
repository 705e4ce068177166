/*
 * Review screen for the current case. onCreate reads "current_case_id", loads that case and its
 * fingerprints, and shows them in a two-column grid with a section header wherever the finger
 * changes. Online saving asks for confirmation, then saves and synchronises through
 * SynchronisationService and finishes on success. Offline saving saves and finishes at once.
 * Cancel calls cancelCase, and every exit uses RESULT_DONE, so the caller sees the same result
 * code whichever path was taken.
 */
package nl.brivotix.funeralproducts.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.adapters.FingerPrintAdapter;
import nl.brivotix.funeralproducts.adapters.SectionedGridRecyclerViewAdapter;
import nl.brivotix.funeralproducts.interfaces.SynchronisationCallback;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.models.Finger;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.services.CaseService;
import nl.brivotix.funeralproducts.services.FingerPrintService;
import nl.brivotix.funeralproducts.services.PreferenceService;
import nl.brivotix.funeralproducts.services.SynchronisationService;

public class CasePreviewActivity extends ActivityBase {

    /**
     * Returned on save, on successful sync and on cancel. The value 2 keeps it apart from
     * RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_DONE = 2;

    private RecyclerView mFingerPrintsRecyclerView;
    private int mFingerPrintCount;
    private ProgressBar mProgressBar;
    private CaseModel mCurrentCase;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceService preferenceService = new PreferenceService(this);
        long caseId = preferenceService.getLong(PreferenceService.CURRENT_CASE_ID);

        CaseService caseService = new CaseService(this);
        // Relies on an earlier screen having stored the id of a saved case; the returned case is
        // used without a null check.
        mCurrentCase = caseService.getCase(caseId);
        FingerPrintService fingerPrintService = new FingerPrintService(this);
        final List<FingerPrintModel> items = fingerPrintService.getFingerPrintsByCase(mCurrentCase.getId());

        // Fingerprint count shown in the synchronisation dialogs, fixed when the screen is
        // created.
        mFingerPrintCount = items.size();

        List<SectionedGridRecyclerViewAdapter.Section> sections = new ArrayList<>();
        // The sort must come first: the loop below starts a new section only where an item's
        // finger index differs from the previous one, so equal indices have to be adjacent.
        Collections.sort(items);
        // Because the tracker starts at 0, the first item gets a header only if its finger index
        // is not 0. For example, sorted indices 1, 1, 3 produce sections at positions 0 and 2.
        int lastFingerIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            int fingerIndex = items.get(i).getFingerIndex();
            if (lastFingerIndex != fingerIndex) {
                // The finger's string resource is formatted with the finger index as its argument.
                String sectionTitle = getResources().getString(Finger.fromIndex(fingerIndex).getStringResourceId(), fingerIndex);
                sections.add(new SectionedGridRecyclerViewAdapter.Section(i, sectionTitle));
                lastFingerIndex = fingerIndex;
            }
        }

        // Set up your adapter as usual.
        FingerPrintAdapter fingerPrintAdapter = new FingerPrintAdapter(this, items);

        // Set item views based on your views and data model.
        mFingerPrintsRecyclerView.setLayoutManager(new GridLayoutManager(this,2));
        // The plain adapter is set first and then replaced by the sectioned adapter. The sectioned
        // adapter wraps it and inserts headers at the positions collected above.
        mFingerPrintsRecyclerView.setAdapter(fingerPrintAdapter);

        SectionedGridRecyclerViewAdapter sectionedAdapter = new SectionedGridRecyclerViewAdapter(this, R.layout.item_section, R.id.section_text, mFingerPrintsRecyclerView, fingerPrintAdapter);

        // Add sections.
        sectionedAdapter.setSections(sections.toArray(new SectionedGridRecyclerViewAdapter.Section[sections.size()]));

        //Apply this adapter to the RecyclerView
        mFingerPrintsRecyclerView.setAdapter(sectionedAdapter);
    }

    @Override
    void initiateLayoutViews() {

        mFingerPrintsRecyclerView = findViewById(R.id.recyclerViewFingerPrints);
        mProgressBar = findViewById(R.id.progressBar);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buttonPreviewSaveCase:
                handleSave();
                break;
            case R.id.buttonPreviewCancel:
                handleCancel();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {
    }

    private void handleCancel() {
        SynchronisationService synchronisationService = new SynchronisationService(this);
        // The case is cancelled by id, and the screen then closes with the same RESULT_DONE as a
        // save.
        synchronisationService.cancelCase(mCurrentCase.getId());
        setResult(RESULT_DONE);
        finish();
    }

    private void handleSave() {

        final SynchronisationService synchronisationService = new SynchronisationService(this);

        // Only the online path asks for confirmation. Offline, saveCase runs directly and the
        // screen closes.
        if (isConnected()) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.title_dialog_synchronise)
                    .setMessage(getResources().getString(R.string.message_dialog_synchronise, mFingerPrintCount, mCurrentCase.getFirstName(), mCurrentCase.getLastName()))
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // The grid stays hidden behind the progress bar until a failure
                            // restores it or the success dialog closes the screen.
                            mProgressBar.setVisibility(View.VISIBLE);
                            mFingerPrintsRecyclerView.setVisibility(View.GONE);

                            // saveCase runs before synchroniseCase for the same id, so it has
                            // already happened whatever the synchronisation outcome.
                            synchronisationService.saveCase(mCurrentCase.getId());
                            synchronisationService.synchroniseCase(mCurrentCase.getId(), new SynchronisationCallback() {
                                @Override
                                public void onSuccess() {
                                    // The callback may run off the main thread, so the dialog is
                                    // posted to the UI thread. It is non-cancelable, so its OK
                                    // button is the only way out, and that returns RESULT_DONE.
                                    CasePreviewActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            new AlertDialog.Builder(CasePreviewActivity.this)
                                                    .setTitle(R.string.title_dialog_sync_finished)
                                                    .setMessage(getResources().getString(R.string.message_dialog_sync_finished, mFingerPrintCount))
                                                    .setCancelable(false)
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Go to main screen
                                                            setResult(RESULT_DONE);
                                                            finish();
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }

                                @Override
                                public void onFailure(final Exception e) {
                                    e.printStackTrace();
                                    CasePreviewActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // On failure the progress bar is hidden and the grid shown
                                            // again. The screen stays open, so the save item can be used
                                            // again.
                                            mProgressBar.setVisibility(View.GONE);
                                            mFingerPrintsRecyclerView.setVisibility(View.VISIBLE);
                                            new AlertDialog.Builder(CasePreviewActivity.this)
                                                    .setTitle(R.string.title_dialog_sync_failed)
                                                    .setMessage(getResources().getString(R.string.message_dialog_sync_failed, mFingerPrintCount))
                                                    .setCancelable(false)
                                                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Do nothing
                                                        }
                                                    })
                                                    .show();
                                        }
                                    });
                                }
                            });
                        }
                    })
                    .show();
        } else {
            // Offline, the case is saved without synchronisation and the screen closes with
            // RESULT_DONE immediately.
            synchronisationService.saveCase(mCurrentCase.getId());
            setResult(RESULT_DONE);
            finish();
        }
    }

    @Override
    int getActivityLayout() {
        return R.layout.activity_case_preview;
    }

    @Override
    int getActivityMenu() {
        return R.menu.menu_case_preview;
    }
}
