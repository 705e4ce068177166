/*
 * Case entry screen. The user types a reference number, names, gender and dates, or fills them
 * from a case chosen in CaseListActivity through onActivityResult, then saves and moves on to
 * FingerPickerActivity. The preference "current_case_id" links the screens: onCreate resets it to
 * 0, and handleSave writes the id returned by CaseService. On every resume the screen counts
 * unsynchronised cases and offers to synchronise them through a snackbar and a confirmation
 * dialog. Back and the exit menu item both go through handleExit, which only finishes the activity
 * when online.
 */
package nl.brivotix.funeralproducts.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import nl.brivotix.funeralproducts.R;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.services.CaseService;
import nl.brivotix.funeralproducts.services.PreferenceService;
import nl.brivotix.funeralproducts.services.SynchronisationService;
import nl.brivotix.funeralproducts.views.DatePickerTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CaseDetailsActivity extends ActivityBase {

    /**
     * Request code used when launching CaseListActivity; onActivityResult handles only results
     * that carry it.
     */
    static final int REQUEST_CODE = 0;

    private EditText mReferenceNumberEditText;
    private EditText mFirstNameEditText;
    private EditText mFamilyNameEditText;
    private Spinner mGenderSpinner;

    private DatePickerTextView mBirthDateSelectTextView;
    private DatePickerTextView mDeceasedDateSelectTextView;

    private PreferenceService preferenceService;
    private Snackbar mOfflineCasesSnackBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        preferenceService = new PreferenceService(this);
        // Clearing the id to 0 means no case is current until handleSave stores the id of a newly
        // saved case.
        preferenceService.putLong(PreferenceService.CURRENT_CASE_ID, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the offline case count is refreshed each time the user returns
        // from a later screen.
        handleOfflineCases();
    }

    @Override
    void initiateLayoutViews() {
        mReferenceNumberEditText = findViewById(R.id.editTextReferenceNumber);
        mFirstNameEditText = findViewById(R.id.editTextFirstName);
        mFamilyNameEditText = findViewById(R.id.editTextFamilyName);
        mGenderSpinner = findViewById(R.id.spinnerGender);
        mBirthDateSelectTextView = findViewById(R.id.textViewBirthDateSelect);
        mDeceasedDateSelectTextView = findViewById(R.id.textViewDeceasedDateSelect);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            default:
                break;
        }
    }

    @Override
    void onConnectivityChanged(boolean isConnected) {
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The exit item reads "logout" while online and "exit" while offline, matching the two
        // branches of handleExit.
        if(isConnected()) {
            menu.findItem(R.id.buttonExit).setTitle(R.string.logout);

        } else {
            menu.findItem(R.id.buttonExit).setTitle(R.string.exit);
        }
        // The case list item is made visible only when the stored "company_ft" is something other
        // than the literal key name, the text "null" or the empty string.
        if(!preferenceService.getString(PreferenceService.COMPANY_FT).equals("company_ft") &&
                !preferenceService.getString(PreferenceService.COMPANY_FT).equals("null") &&
                !preferenceService.getString(PreferenceService.COMPANY_FT).equals("")) {
            menu.findItem(R.id.buttonOpenCaseList).setVisible(true);
            invalidateOptionsMenu();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.buttonExit:
                handleExit();
                break;
            case R.id.buttonSaveCase:
                handleSave();
                break;
            case R.id.buttonOpenCaseList:
                openListView();
                break;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openListView() {
        Intent intent = new Intent(this, CaseListActivity.class);
        startActivityForResult(intent, REQUEST_CODE);
    }

    private void handleExit() {
        // Online, the activity simply finishes. Offline, a dialog appears: its positive button,
        // labelled cancel, does nothing. Its negative button, labelled ok, sends the user to the
        // home screen without finishing this activity.
        if (isConnected()) {
            finish();
        } else {
            new AlertDialog.Builder(CaseDetailsActivity.this)
                    .setTitle(R.string.exit)
                    .setMessage(R.string.message_dialog_exit)
                    .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    })
                    .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Intent startMain = new Intent(Intent.ACTION_MAIN);
                            startMain.addCategory(Intent.CATEGORY_HOME);
                            startMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(startMain);
                        }
                    }).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Back is routed through handleExit, so while offline the back key never finishes this
        // activity directly.
        handleExit();
    }

    private void handleSave() {

        String firstName = mFirstNameEditText.getText().toString();
        String lastName = mFamilyNameEditText.getText().toString();
        String referenceNumber = mReferenceNumberEditText.getText().toString();

        // Only the reference number is mandatory; names and dates may be empty. An empty reference
        // number shows the mandatory-fields dialog and nothing is saved.
        if (!TextUtils.isEmpty(referenceNumber)) {
            CaseModel caseModel = new CaseModel();
            caseModel.setDateOfBirth(mBirthDateSelectTextView.getDateString());
            caseModel.setDateOfDecease(mDeceasedDateSelectTextView.getDateString());
            caseModel.setReferenceNumber(referenceNumber);
            caseModel.setFirstName(firstName);
            caseModel.setLastName(lastName);
            // isMale is true only when the selected spinner text equals the first entry of
            // genders_array. Any other entry is stored as not male.
            caseModel.setIsMale(mGenderSpinner.getSelectedItem().toString().equals(getResources().getStringArray(R.array.genders_array)[0]));

            CaseService caseService = new CaseService(this);
            // The id returned by saveCase becomes the current case for FingerPickerActivity and
            // later screens. A new local PreferenceService writes the same key as the field's
            // instance.
            long caseId = caseService.saveCase(caseModel);
            PreferenceService preferenceService = new PreferenceService(this);
            preferenceService.putLong(PreferenceService.CURRENT_CASE_ID, caseId);
            Intent intent = new Intent(this, FingerPickerActivity.class);
            startActivity(intent);
        } else {
            // make an alertview and tell the user to fill all fields
            new AlertDialog.Builder(CaseDetailsActivity.this)
                    .setTitle(R.string.title_dialog_mandatory_fields)
                    .setMessage(R.string.message_dialog_mandatory_fields)
                    .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .create()
                    .show();
        }
    }

    /**
     * Each call with new cases present builds and shows a new snackbar. When there are none, a
     * snackbar kept from an earlier call is dismissed.
     */
    private void handleOfflineCases() {
        // Checkt of er nieuwe cases zijn
        CaseService caseService = new CaseService(this);
        List<CaseModel> newCases = caseService.getNewCases();
        int offlineCaseCount = newCases.size();
        if(offlineCaseCount > 0) {
            // If there are any: Toon de popup
            String offlineMessage = getResources().getString(R.string.offline_cases, offlineCaseCount);
            mOfflineCasesSnackBar = Snackbar.make(findViewById(R.id.caseDetailsLayout), offlineMessage, Snackbar.LENGTH_INDEFINITE);
            mOfflineCasesSnackBar.getView().setBackgroundResource(R.color.colorNegative);
            // This empty listener is still needed so that the action button is displayed. Its real
            // behaviour is installed in onShown below.
            mOfflineCasesSnackBar.setAction(R.string.save_button_text, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            }).setActionTextColor(Color.WHITE);
            mOfflineCasesSnackBar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>(){
                @Override
                public void onShown(Snackbar snackbar) {
                    super.onShown(snackbar);
                    // The action button opens a confirmation dialog before synchronising
                    View.OnClickListener viewListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String dialogMessage = getResources().getString(R.string.message_dialog_sync_fingers, offlineCaseCount);
                            new AlertDialog.Builder(CaseDetailsActivity.this)
                                    .setMessage(dialogMessage)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            SynchronisationService synchronisationService = new SynchronisationService(CaseDetailsActivity.this);
                                            // All new cases are synchronised in one call. The bar
                                            // is dismissed straight away, without waiting for any
                                            // result.
                                            synchronisationService.synchroniseCases();
                                            mOfflineCasesSnackBar.dismiss();
                                        }
                                    })
                                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {}
                                    })
                                    .show();
                        }
                    };
                    // Setting the click listener directly on the action view replaces Snackbar's
                    // own action listener. Pressing the action therefore no longer hides the bar;
                    // it closes only after the user confirms with OK.
                    snackbar.getView().findViewById(R.id.snackbar_action).setOnClickListener(viewListener);
                }
            });
            mOfflineCasesSnackBar.show();
        } else {
            // Else destroy it
            if(mOfflineCasesSnackBar != null) {
                mOfflineCasesSnackBar.dismiss();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results for REQUEST_CODE are used. The "person" extra must be a JSON
        // object string; parse errors are only logged, leaving the form unchanged.
        if (requestCode == REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                String jsonObject = data.getStringExtra("person");

                try {
                    JSONObject selectedCase = new JSONObject(jsonObject);
                    setCaseDetails(selectedCase);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills the form from the keys firstName, lastName, dateOfBirth, dateOfDeath and
     * case_reference_nr. A missing key throws JSONException, which the caller logs; fields already
     * set before that key keep their new values.
     */
    private void setCaseDetails(JSONObject selectedCase) throws JSONException {
        mFirstNameEditText.setText(selectedCase.getString("firstName"));
        mFamilyNameEditText.setText(selectedCase.getString("lastName"));
        // org.json returns the text "null" for a JSON null, so this check skips absent dates. A
        // date such as "1950-03-07" splits into 1950, 3 and 7, and is passed as (1950, 2, 7) with
        // the month lowered by one.
        if(!selectedCase.getString("dateOfBirth").equals("null")) {
            String[] dateValues = selectedCase.getString("dateOfBirth").split("-");
            mBirthDateSelectTextView.updateDateTime(Integer.parseInt(dateValues[0]), Integer.parseInt(dateValues[1])-1, Integer.parseInt(dateValues[2]));
        }
        // Same parsing as the birth date: a "null" date is skipped, and otherwise the month is
        // lowered by one.
        if(!selectedCase.getString("dateOfDeath").equals("null")) {
            String[] dateValues = selectedCase.getString("dateOfDeath").split("-");
            mDeceasedDateSelectTextView.updateDateTime(Integer.parseInt(dateValues[0]), Integer.parseInt(dateValues[1])-1, Integer.parseInt(dateValues[2]));
        }
        mReferenceNumberEditText.setText(selectedCase.getString("case_reference_nr"));
    }

    @Override
    int getActivityLayout() {
        return R.layout.activity_case_details;
    }

    @Override
    int getActivityMenu() {
        return R.menu.menu_case_details;
    }
}
