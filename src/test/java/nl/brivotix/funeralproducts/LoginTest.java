/*
 * Robolectric tests of the login form that the launcher opens. logInFromTheForm starts the
 * launcher through AppHost, fills name, password and company, and presses the login button. The
 * tests then check what the login writes to the preferences and which screen follows: the case
 * details screen, or first the location picker for a user without a location.
 */
package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import nl.brivotix.funeralproducts.activities.CaseDetailsActivity;
import nl.brivotix.funeralproducts.activities.LocationPickerActivity;
import nl.brivotix.funeralproducts.activities.LoginActivity;
import nl.brivotix.funeralproducts.services.PreferenceService;
import nl.brivotix.funeralproducts.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppTestBase {

    /**
     * Returns the launcher activity so the caller can read its toast or the activity it starts
     * next.
     */
    private Activity logInFromTheForm(String name, String password, String company) throws Exception {
        Activity activity = AppHost.startLauncher();
        ((EditText) activity.findViewById(R.id.editTextName)).setText(name);
        ((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
        ((EditText) activity.findViewById(R.id.editTextCompany)).setText(company);
        activity.findViewById(R.id.buttonLogin).performClick();
        return activity;
    }

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = AppHost.startLauncher();

        assertTrue(activity instanceof LoginActivity);
        assertNotNull(activity.findViewById(R.id.editTextName));
        assertNotNull(activity.findViewById(R.id.editTextPassword));
        assertNotNull(activity.findViewById(R.id.editTextCompany));
        assertNotNull(activity.findViewById(R.id.buttonLogin));
    }

    @Test
    public void loginStoresTheSessionAndOpensTheCaseScreen() throws Exception {
        final Activity activity = logInFromTheForm("bram", "bram-pass", "vandenberg");

        // The login answers asynchronously, so the next started activity is read through waitFor.
        Intent next = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(CaseDetailsActivity.class.getName(), next.getComponent().getClassName());
        // Bram's login in company vandenberg stores a 32-character token, company code VDB01, user
        // id 12, location 102 and a non-empty FT value.
        assertEquals(32, mPreferences.getString(PreferenceService.LOGIN_TOKEN).length());
        assertEquals("VDB01", mPreferences.getString(PreferenceService.COMPANY_CODE));
        assertEquals(12, mPreferences.getInt(PreferenceService.USER_ID));
        assertEquals(102, mPreferences.getInt(PreferenceService.USER_LOCATION_ID));
        assertFalse(mPreferences.getString(PreferenceService.COMPANY_FT).isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheFailureAndStaysOnTheForm() throws Exception {
        Activity activity = logInFromTheForm("bram", "anna-pass", "vandenberg");

        assertEquals(activity.getString(R.string.login_failed), waitFor(ShadowToast::getTextOfLatestToast));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        // A failed login leaves the token at the empty string and starts nothing.
        assertEquals("", mPreferences.getString(PreferenceService.LOGIN_TOKEN));
    }

    @Test
    public void userWithoutLocationChoosesOneFirst() throws Exception {
        final Activity activity = logInFromTheForm("anna", "anna-pass", "vandenberg");

        // For anna the login first starts the location picker for a result. RESULT_OK from the
        // picker, even with no data, then leads to the case details screen.
        Intent picker = waitFor(() -> shadowOf(activity).getNextStartedActivityForResult()).intent;
        assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());

        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, null);
        assertEquals(CaseDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
