/*
 * Robolectric tests of the case preview screen, which shows the current case's fingerprints in a
 * grid and then uploads, keeps or deletes the case. preview() stores a case with three prints,
 * makes it current and builds the activity, so it runs before anything reads mCase.
 * saveAndAwaitTheOutcome walks the save item through the synchronise confirmation and returns the
 * dialog that follows. Tests then check the server's stored copy, the requests served, the local
 * CaseModel and FingerPrintModel rows and the activity's result.
 */
package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.List;

import nl.brivotix.funeralproducts.activities.CasePreviewActivity;
import nl.brivotix.funeralproducts.models.CaseModel;
import nl.brivotix.funeralproducts.models.FingerPrintModel;
import nl.brivotix.funeralproducts.services.PreferenceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CasePreviewTest extends AppTestBase {

    /**
     * Set by preview(), so later assertions can look the case up by id.
     */
    private CaseModel mCase;

    /** A current case, as CaseDetailsActivity leaves it, with prints of fingers 3, 1 and 1. */
    private CasePreviewActivity preview() {
        mCase = new CaseModel();
        mCase.setReferenceNumber("R-7");
        mCase.setFirstName("Jan");
        mCase.save();
        mPreferences.putLong(PreferenceService.CURRENT_CASE_ID, mCase.getId());
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4 by 4 bitmap compressed to PNG gives every print real image bytes; the same bytes are
        // reused for all three.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (int fingerIndex : new int[] {3, 1, 1}) {
            FingerPrintModel print = new FingerPrintModel();
            print.setFingerIndex(fingerIndex);
            print.setLocalCaseId(mCase.getId());
            print.setImage(png.toByteArray());
            print.save();
        }
        return Robolectric.buildActivity(CasePreviewActivity.class).setup().get();
    }

    private static String title(AlertDialog dialog) {
        // Reads the title from the appcompat dialog's alertTitle view.
        return ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString();
    }

    /** Saves, confirms the upload and returns the dialog that tells how it went. */
    private static AlertDialog saveAndAwaitTheOutcome(CasePreviewActivity activity) throws Exception {
        shadowOf(activity).clickMenuItem(R.id.buttonPreviewSaveCase);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.title_dialog_synchronise), title(confirm));
        // The neutral button of the synchronise dialog starts the upload. The outcome is the next
        // dialog shown, so waitFor gets null while the confirmation is still the latest.
        confirm.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        return waitFor(() -> ShadowDialog.getLatestDialog() != confirm ? (AlertDialog) ShadowDialog.getLatestDialog() : null);
    }

    @Test
    public void printsShowInATwoColumnGridUnderOneHeaderPerFinger() {
        CasePreviewActivity activity = preview();
        RecyclerView grid = activity.findViewById(R.id.recyclerViewFingerPrints);
        GridLayoutManager layoutManager = (GridLayoutManager) grid.getLayoutManager();

        // Prints for fingers 3, 1 and 1 give five items: a header for finger 1, its two prints,
        // then a header for finger 3 and its print. Finger 1 comes first although it was saved
        // second.
        assertEquals(5, grid.getAdapter().getItemCount());
        assertEquals(activity.getString(R.string.left_thumb), ((TextView) grid.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals(activity.getString(R.string.left_middle_finger), ((TextView) grid.findViewHolderForAdapterPosition(3).itemView).getText().toString());
        // Headers span both columns and each print takes one, so the two finger 1 prints share a
        // row.
        int[] spans = {2, 1, 1, 2, 1};
        for (int position = 0; position < spans.length; position++) {
            assertEquals(spans[position], layoutManager.getSpanSizeLookup().getSpanSize(position));
        }
    }

    @Test
    public void savingOnlineUploadsTheCaseAndItsPrints() throws Exception {
        login("bram", "bram-pass", "vandenberg");
        CasePreviewActivity activity = preview();

        AlertDialog finished = saveAndAwaitTheOutcome(activity);
        assertEquals(activity.getString(R.string.title_dialog_sync_finished), title(finished));
        // The finished dialog's neutral button closes the screen with RESULT_DONE.
        finished.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        shadowOf(activity.getMainLooper()).idle();

        assertTrue(activity.isFinishing());
        assertEquals(CasePreviewActivity.RESULT_DONE, shadowOf(activity).getResultCode());
        JsonObject stored = mServer.storedCase("R-7");
        assertEquals("Jan", stored.get("firstname").getAsString());
        // The server groups prints by finger index: two under "1" and one under "3". The local
        // case and print rows are removed after the upload.
        assertEquals(2, stored.getAsJsonObject("fingerprints").getAsJsonArray("1").size());
        assertEquals(1, stored.getAsJsonObject("fingerprints").getAsJsonArray("3").size());
        assertTrue(CaseModel.listAll(CaseModel.class).isEmpty());
        assertTrue(FingerPrintModel.listAll(FingerPrintModel.class).isEmpty());
    }

    @Test
    public void aRefusedUploadShowsTheFailureAndKeepsTheScreen() throws Exception {
        login("bram", "bram-pass", "vandenberg");
        // With the token set to "expired" the upload is refused. The screen stays open, shows the
        // grid again with the progress bar gone, and keeps all three prints.
        mPreferences.putString(PreferenceService.LOGIN_TOKEN, "expired");
        CasePreviewActivity activity = preview();

        AlertDialog failed = saveAndAwaitTheOutcome(activity);

        assertEquals(activity.getString(R.string.title_dialog_sync_failed), title(failed));
        assertFalse(activity.isFinishing());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.recyclerViewFingerPrints).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertNull(mServer.storedCase("R-7"));
        assertEquals(3, FingerPrintModel.listAll(FingerPrintModel.class).size());
    }

    @Test
    public void anUnreadableAnswerToTheCaseOrItsPrintsShowsTheFailure() throws Exception {
        login("bram", "bram-pass", "vandenberg");
        CasePreviewActivity activity = preview();

        // Under replaceServer() the first save fails at write_case.php. The second run answers
        // that request with a case id, so it gets as far as the prints.
        replaceServer();
        assertEquals(activity.getString(R.string.title_dialog_sync_failed), title(saveAndAwaitTheOutcome(activity)));
        // The case is taken, but the prints get the error page.
        replaceServer("write_case.php", "{\"login_token\":\"valid\",\"case_id\":1001}");
        assertEquals(activity.getString(R.string.title_dialog_sync_failed), title(saveAndAwaitTheOutcome(activity)));
        // The first run ends after write_case.php, and the second reaches scan_to_server.php once
        // before failing. The three prints stay local both times.
        assertEquals(List.of("/write_case.php", "/write_case.php", "/scan_to_server.php"), mServed);
        assertEquals(3, FingerPrintModel.listAll(FingerPrintModel.class).size());
    }

    @Test
    public void savingOfflineMarksTheCaseNewAndCloses() {
        // No active network is set before the activity is built. Saving then skips the synchronise
        // dialog, marks the case new and closes with RESULT_DONE.
        shadowOf(mContext.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        CasePreviewActivity activity = preview();

        shadowOf(activity).clickMenuItem(R.id.buttonPreviewSaveCase);

        assertTrue(CaseModel.findById(CaseModel.class, mCase.getId()).isNew());
        assertTrue(activity.isFinishing());
        assertEquals(CasePreviewActivity.RESULT_DONE, shadowOf(activity).getResultCode());
    }

    @Test
    public void cancelDeletesTheCaseAndItsPrints() {
        CasePreviewActivity activity = preview();

        // Cancel removes the case and its prints and closes the screen.
        shadowOf(activity).clickMenuItem(R.id.buttonPreviewCancel);

        assertTrue(CaseModel.listAll(CaseModel.class).isEmpty());
        assertTrue(FingerPrintModel.listAll(FingerPrintModel.class).isEmpty());
        assertTrue(activity.isFinishing());
    }
}
