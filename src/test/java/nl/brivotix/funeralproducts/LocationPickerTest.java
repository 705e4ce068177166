/*
 * Robolectric tests of the location picker, opened here after logging in as anna. The list is read
 * back through names() and filtered through onQueryTextChange. A tapped row stores the chosen id
 * in USER_LOCATION_ID, sends the choice to the server and closes the screen. Other tests cover an
 * unreadable server answer and an expired session.
 */
package nl.brivotix.funeralproducts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import nl.brivotix.funeralproducts.activities.LocationPickerActivity;
import nl.brivotix.funeralproducts.activities.LoginActivity;
import nl.brivotix.funeralproducts.services.PreferenceService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LocationPickerTest extends AppTestBase {

    /**
     * Measures and lays out the RecyclerView in a 1000 by 1000 area so the rows get view holders,
     * then reads each row's name in adapter order.
     */
    private static List<String> names(RecyclerView recyclerView) {
        List<String> names = new ArrayList<>();
        recyclerView.measure(0, 0);
        recyclerView.layout(0, 0, 1000, 1000);
        for (int i = 0; i < recyclerView.getAdapter().getItemCount(); i++) {
            names.add(((TextView) recyclerView.findViewHolderForAdapterPosition(i).itemView.findViewById(R.id.textViewName)).getText().toString());
        }
        return names;
    }

    @Test
    public void locationsAreSortedSearchableAndTheChoiceIsStoredOnTheServer() throws Exception {
        login("anna", "anna-pass", "vandenberg");
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerViewLocations);
        // The names come back in alphabetical order.
        assertEquals(List.of("Aula De Linde", "Mariakapel", "Zonnehof"), names(recyclerView));

        // "bunnik" is in none of the shown names yet keeps Mariakapel, so the filter looks at more
        // than the name text.
        activity.onQueryTextChange("bunnik");
        assertEquals(List.of("Mariakapel"), names(recyclerView));

        recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertTrue(activity.isFinishing());
        // Choosing Mariakapel stores location id 103.
        assertEquals(103, mPreferences.getInt(PreferenceService.USER_LOCATION_ID));
        // The server keeps the choice: the next login returns it.
        mPreferences.putInt(PreferenceService.USER_LOCATION_ID, 0);
        // The choice may reach the server after this point, so login is repeated inside waitFor
        // until it returns 103. The reset to 0 above ensures the value comes from a login, not
        // from the tap.
        waitFor(() -> {
            login("anna", "anna-pass", "vandenberg");
            return mPreferences.getInt(PreferenceService.USER_LOCATION_ID) == 103;
        });
    }

    @Test
    public void anUnreadableAnswerToTheChoiceKeepsTheAppRunning() throws Exception {
        login("anna", "anna-pass", "vandenberg");
        // Uncaught exceptions on any thread go into a thread-safe list instead of ending the run,
        // and the previous handler is restored in finally.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            replaceServer();
            LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();

            ((RecyclerView) activity.findViewById(R.id.recyclerViewLocations)).getChildAt(0).performClick();

            waitFor(() -> mServed.contains("/user_set_location.php"));
            // The half-second pause gives a failure on a background thread time to reach the
            // recording handler after the request is served.
            Thread.sleep(500);
            assertEquals(List.of(), crashes);
            assertEquals(102, mPreferences.getInt(PreferenceService.USER_LOCATION_ID));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void anExpiredSessionBringsTheLoginScreenBack() throws Exception {
        login("anna", "anna-pass", "vandenberg");
        // With the token set to "expired" the location request is refused. The picker then starts
        // LoginActivity with FLAG_ACTIVITY_CLEAR_TOP and shows the session-expired toast.
        mPreferences.putString(PreferenceService.LOGIN_TOKEN, "expired");
        LocationPickerActivity activity = Robolectric.buildActivity(LocationPickerActivity.class).setup().get();

        ((RecyclerView) activity.findViewById(R.id.recyclerViewLocations)).getChildAt(0).performClick();

        Intent login = waitFor(() -> shadowOf(activity).getNextStartedActivity());
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertEquals(activity.getString(R.string.session_expired), ShadowToast.getTextOfLatestToast());
    }
}
