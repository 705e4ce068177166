package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import nl.brivotix.funeralproducts.interfaces.AuthenticationCallback;
import nl.brivotix.funeralproducts.services.AuthenticationService;
import nl.brivotix.funeralproducts.services.PreferenceService;
import nl.brivotix.funeralproducts.stubs.AppHost;
import nl.brivotix.funeralproducts.stubs.CompanyServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/** Runs the company server stand-in around each test; waits for what the app does on other threads. */
public abstract class AppTestBase {

    CompanyServer mServer;
    Context mContext;
    PreferenceService mPreferences;

    @Before
    public void startServer() {
        mContext = RuntimeEnvironment.getApplication();
        mPreferences = new PreferenceService(mContext);
        mServer = AppHost.startServer();
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    /** Idles the main looper until the condition gives a non-null, non-false value (at most 15 s). */
    static <T> T waitFor(Callable<T> condition) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = condition.call();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out");
    }

    /** Logs in through the app's service, as LoginActivity does. */
    void login(String name, String password, String company) throws Exception {
        final AtomicBoolean done = new AtomicBoolean();
        new AuthenticationService(mContext).login(name, password, company, new AuthenticationCallback() {
            @Override
            public void onSuccess() {
                done.set(true);
            }

            @Override
            public void onFailure(Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(waitFor(done::get));
    }
}
