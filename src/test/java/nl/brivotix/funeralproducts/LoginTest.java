package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import nl.brivotix.funeralproducts.activities.LoginActivity;
import nl.brivotix.funeralproducts.stubs.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        Activity activity = AppHost.startLauncher();

        assertTrue(activity instanceof LoginActivity);
        assertNotNull(activity.findViewById(R.id.editTextName));
        assertNotNull(activity.findViewById(R.id.editTextPassword));
        assertNotNull(activity.findViewById(R.id.editTextCompany));
        assertNotNull(activity.findViewById(R.id.buttonLogin));
    }
}
