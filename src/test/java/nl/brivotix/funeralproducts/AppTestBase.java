package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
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
    HttpServer mReplacement;
    final List<String> mServed = new CopyOnWriteArrayList<>();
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
        if (mReplacement != null) {
            mReplacement.stop(0);
        }
    }

    /**
     * Puts a server in the stand-in's place that answers the named requests (name, body pairs)
     * with those bodies and any other with an error page, as a failing web server does.
     */
    void replaceServer(String... namesAndBodies) throws IOException {
        Map<String, String> bodies = new HashMap<>();
        for (int i = 0; i < namesAndBodies.length; i += 2) {
            bodies.put("/" + namesAndBodies[i], namesAndBodies[i + 1]);
        }
        stopServer();
        mReplacement = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(mContext.getString(R.string.base_url)).getPort()), 0);
        mReplacement.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = bodies.getOrDefault(path, "<html><body>500 Internal Server Error</body></html>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(bodies.containsKey(path) ? 200 : 500, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
            mServed.add(path);
        });
        mReplacement.start();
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
