/*
 * Robolectric tests of the case details screen. They drive it through its fields, menu, date
 * picker dialog and connectivity broadcasts. They then check what lands in the local CaseModel
 * store, the CURRENT_CASE_ID preference and the started activities. Several tests log in first
 * through the base class, and the account used decides what the screen offers: after a login as
 * bram the case list item is visible, after one as carla it is hidden. Helpers fill fields,
 * prepare a detached options menu and switch the emulated network.
 */
package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import nl.brivotix.funeralproducts.activities.CaseDetailsActivity;
import nl.brivotix.funeralproducts.activities.CaseListActivity;
import nl.brivotix.funeralproducts.activities.FingerPickerActivity;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.services.PreferenceService;
import nl.brivotix.funeralproducts.views.DatePickerTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class CaseDetailsTest extends AppTestBase {

    private static void type(CaseDetailsActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Builds a fresh menu from the activity's menu resource and runs onPrepareOptionsMenu on it,
     * so a test reads item visibility and titles as the activity sets them at that moment.
     */
    private static Menu preparedMenu(CaseDetailsActivity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.getMenuInflater().inflate(R.menu.menu_case_details, menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /**
     * Sets the shadow's active network to a connected Wi-Fi info, or to none when offline. It then
     * broadcasts CONNECTIVITY_ACTION so the activity's receivers react, and idles the main looper
     * so the broadcast is handled before the caller asserts.
     */
    private void setConnected(CaseDetailsActivity activity, boolean connected) {
        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(ConnectivityManager.class);
        shadowOf(connectivityManager).setActiveNetworkInfo(connected ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void aSavedCaseBecomesCurrentAndOpensTheFingerPicker() throws Exception {
        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();
        type(activity, R.id.editTextReferenceNumber, "R-1");
        type(activity, R.id.editTextFirstName, "Jan");
        type(activity, R.id.editTextFamilyName, "Smit");
        ((Spinner) activity.findViewById(R.id.spinnerGender)).setSelection(1);
        TextView birthDate = activity.findViewById(R.id.textViewBirthDateSelect);
        birthDate.performClick();
        shadowOf(activity.getMainLooper()).idle();
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so updateDate(1950, 2, 7) picks 7 March and the text
        // reads 1950-03-07.
        datePicker.updateDate(1950, 2, 7);
        datePicker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(activity.getMainLooper()).idle();
        assertEquals("1950-03-07", birthDate.getText().toString());

        // Saving stores the case, writes its id to CURRENT_CASE_ID and starts
        // FingerPickerActivity. The saved row is therefore found through that preference rather
        // than by listing cases.
        shadowOf(activity).clickMenuItem(R.id.buttonSaveCase);

        CaseModel saved = CaseModel.findById(CaseModel.class, mPreferences.getLong(PreferenceService.CURRENT_CASE_ID));
        assertEquals("R-1", saved.getReferenceNumber());
        assertEquals("Jan", saved.getFirstName());
        assertEquals("Smit", saved.getLastName());
        assertEquals("1950-03-07", saved.getDateOfBirth());
        assertFalse(saved.isMale());
        assertFalse(saved.isNew());
        assertEquals(FingerPickerActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anEmptyReferenceNumberShowsTheMandatoryFieldsDialog() {
        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();
        // Only the first name is filled; the empty reference number stops the save before anything
        // is stored or started.
        type(activity, R.id.editTextFirstName, "Jan");

        shadowOf(activity).clickMenuItem(R.id.buttonSaveCase);

        assertEquals(activity.getString(R.string.title_dialog_mandatory_fields), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertTrue(CaseModel.listAll(CaseModel.class).isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theFtListFillsTheForm() throws Exception {
        login("bram", "bram-pass", "vandenberg");
        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();
        // The list opens for a result so the chosen case can come back to this screen.
        assertTrue(preparedMenu(activity).findItem(R.id.buttonOpenCaseList).isVisible());
        shadowOf(activity).clickMenuItem(R.id.buttonOpenCaseList);
        Intent listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;

        CaseListActivity list = Robolectric.buildActivity(CaseListActivity.class, listIntent).setup().get();
        RecyclerView cases = list.findViewById(R.id.recyclerViewCases);
        // The cases load asynchronously, so the count is read through waitFor; the lambda returns
        // null until the adapter exists.
        assertEquals(3, (int) waitFor(() -> cases.getAdapter() == null ? null : cases.getAdapter().getItemCount()));
        EditText search = list.findViewById(R.id.searchText);
        // The lower-case "vdb-2024" keeps all three cases, and " bakker " with blanks around it
        // keeps only the Bakker case. The search therefore ignores case and surrounding spaces.
        search.setText("vdb-2024");
        shadowOf(list.getMainLooper()).idle();
        assertEquals(3, cases.getAdapter().getItemCount());
        search.setText(" bakker ");
        shadowOf(list.getMainLooper()).idle();
        assertEquals(1, cases.getAdapter().getItemCount());
        // Measuring and laying out the RecyclerView creates its child views; before that
        // getChildAt(0) has nothing to return.
        cases.measure(0, 0);
        cases.layout(0, 0, 1000, 1000);
        cases.getChildAt(0).performClick();

        assertTrue(list.isFinishing());
        // Hands the list's result code and intent back to the details screen, which fills the form
        // from the chosen case: Hendrik Bakker, VDB-2024-003, born 1941-11-30.
        shadowOf(activity).receiveResult(listIntent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("Hendrik", ((EditText) activity.findViewById(R.id.editTextFirstName)).getText().toString());
        assertEquals("Bakker", ((EditText) activity.findViewById(R.id.editTextFamilyName)).getText().toString());
        assertEquals("VDB-2024-003", ((EditText) activity.findViewById(R.id.editTextReferenceNumber)).getText().toString());
        assertEquals("1941-11-30", ((TextView) activity.findViewById(R.id.textViewBirthDateSelect)).getText().toString());
    }

    @Test
    public void anUnreadableFtListShowsTheFailure() throws Exception {
        login("bram", "bram-pass", "vandenberg");
        // After replaceServer() the case list load ends in the sync-failed dialog. Its title is
        // read from the appcompat alertTitle view once any dialog exists.
        replaceServer();

        CaseListActivity list = Robolectric.buildActivity(CaseListActivity.class).setup().get();

        TextView title = waitFor(() -> ShadowDialog.getLatestDialog() == null ? null : ShadowDialog.getLatestDialog().findViewById(androidx.appcompat.R.id.alertTitle));
        assertEquals(list.getString(R.string.title_dialog_sync_failed), title.getText().toString());
    }

    @Test
    public void aDatePickerInAThemedWrapperOpensItsDialogToo() {
        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();

        // The view's context is a ContextThemeWrapper around the activity, not the activity
        // itself, and the click must still open a DatePickerDialog.
        new DatePickerTextView(new ContextThemeWrapper(activity, R.style.AppTheme)).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }

    @Test
    public void theFtMenuItemStaysHiddenWithoutAnFtLink() throws Exception {
        login("carla", "carla-pass", "dekker");
        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();

        // For carla's company onPrepareOptionsMenu hides the case list item.
        assertFalse(preparedMenu(activity).findItem(R.id.buttonOpenCaseList).isVisible());
    }

    @Test
    public void casesSavedOfflineAreSentAndNeverSavedOnesDropped() throws Exception {
        login("bram", "bram-pass", "vandenberg");
        // OFF-1 is marked new and owns one print for finger 2, while DRAFT-1 is saved without
        // setIsNew(true).
        CaseModel offline = new CaseModel();
        offline.setReferenceNumber("OFF-1");
        offline.setIsNew(true);
        offline.save();
        FingerPrintModel print = new FingerPrintModel();
        print.setFingerIndex(2);
        print.setLocalCaseId(offline.getId());
        print.setImage(new byte[] {1, 2, 3});
        print.save();
        CaseModel neverSaved = new CaseModel();
        neverSaved.setReferenceNumber("DRAFT-1");
        neverSaved.save();

        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();
        // Idling for one simulated second runs what the activity queued on start, including the
        // snackbar. Its count reads 1 because only OFF-1 is marked new.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(1));
        TextView snackbarText = activity.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(activity.getString(R.string.offline_cases, 1), snackbarText.getText().toString());
        // The snackbar action asks for confirmation, and the positive button starts sending.
        activity.findViewById(R.id.snackbar_action).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The server stores OFF-1 with its single print under key "2". Afterwards no local case is
        // left, so DRAFT-1 is deleted without ever reaching the server.
        assertNotNull(waitFor(() -> mServer.storedCase("OFF-1")));
        assertEquals(1, waitFor(() -> mServer.storedCase("OFF-1").getAsJsonObject("fingerprints")).getAsJsonArray("2").size());
        assertTrue(waitFor(() -> CaseModel.listAll(CaseModel.class).isEmpty()));
        assertNull(mServer.storedCase("DRAFT-1"));
    }

    @Test
    public void offlineTheExitItemReadsExitAndAsksFirst() {
        CaseDetailsActivity activity = Robolectric.buildActivity(CaseDetailsActivity.class).setup().get();

        // Offline, a snackbar appears, the exit item is titled exit, and choosing it shows a
        // confirmation dialog instead of closing.
        setConnected(activity, false);
        assertTrue(activity.findViewById(com.google.android.material.R.id.snackbar_text) != null);
        assertEquals(activity.getString(R.string.exit), preparedMenu(activity).findItem(R.id.buttonExit).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.buttonExit);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.message_dialog_exit), shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());

        dialog.dismiss();
        // Back online the same item is titled logout and finishes the activity at once, with no
        // dialog.
        setConnected(activity, true);
        assertEquals(activity.getString(R.string.logout), preparedMenu(activity).findItem(R.id.buttonExit).getTitle().toString());
        shadowOf(activity).clickMenuItem(R.id.buttonExit);
        assertTrue(activity.isFinishing());
    }
}
