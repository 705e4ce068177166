// The app's host here: runs the launcher activity under Robolectric, with the company server and
// scanner stand-ins, and prints what its screen shows. Run: see README.md ("Start the app").
package nl.brivotix.funeralproducts.stubs;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.brivotix.funeralproducts.R;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    /** Starts the company server stand-in on the port of the app's base_url setting. */
    public static CompanyServer startServer() {
        Context context = RuntimeEnvironment.getApplication();
        return CompanyServer.start(Uri.parse(context.getString(R.string.base_url)).getPort());
    }

    /** Starts the activity that the manifest names as the launcher. */
    public static Activity startLauncher() throws ClassNotFoundException {
        Context context = RuntimeEnvironment.getApplication();
        String launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName();
        return Robolectric.buildActivity(Class.forName(launcher).asSubclass(Activity.class)).setup().get();
    }

    /** The texts and hints of the screen's views, one line each. */
    public static String describe(View view) {
        StringBuilder screen = new StringBuilder();
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : "[" + textView.getHint() + "]";
            screen.append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                screen.append(describe(((ViewGroup) view).getChildAt(i)));
            }
        }
        return screen.toString();
    }

    @Test
    public void start() throws Exception {
        CompanyServer server = startServer();
        FingerprintScanner.pair();
        try {
            Activity activity = startLauncher();
            System.out.println(activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
            System.out.print(describe(activity.findViewById(android.R.id.content)));
        } finally {
            server.stop();
        }
    }
}
