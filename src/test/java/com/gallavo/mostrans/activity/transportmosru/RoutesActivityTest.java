/*
 * Drives the route search screen end to end under Robolectric. openRoutes starts the main screen,
 * clicks its search button and checks the intent it records. It then launches RoutesActivity with
 * that same intent, and loaded polls until the route list is filled and the progress dialog is
 * gone. The tests work the on-screen keypad through press, read the filtered list with shown, and
 * follow a tapped row with tapRow and afterHighlight. The last test counts requests on the test
 * server to tell a fresh fetch from a cached read.
 */
package com.gallavo.mostrans.activity.transportmosru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.MainActivity;
import com.gallavo.mostrans.beans.eeee.Route;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import server.StandInServer;

/** The route search, from MainActivity's search button against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    /** MainActivity's search button opens the route search; waits until the routes are in. */
    static RoutesActivity openRoutes() {
        // Gets the shared server before the main screen is built; its return value is not needed
        // here.
        Host.server();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.searchRouteButton).performClick();
        // getNextStartedActivity takes the intent the click recorded; passing that same intent to
        // buildActivity lets RoutesActivity see whatever extras MainActivity put in it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(RoutesActivity.class.getName(), intent.getComponent().getClassName());
        return loaded(Robolectric.buildActivity(RoutesActivity.class, intent).setup().get());
    }

    static RoutesActivity loaded(RoutesActivity activity) {
        // Both conditions are needed: the routes can be in while the progress dialog still shows,
        // and waiting on the list alone could let a test press keys too early.
        Host.waitFor(() -> activity.routes.size() > 0 && !activity.pd.isShowing());
        return activity;
    }

    /** Presses the keypad keys with these tags, letting the list lay out after each. */
    static void press(RoutesActivity activity, String... tags) {
        for (String tag : tags) {
            activity.findViewById(R.id.buttons).findViewWithTag(tag).performClick();
            // Idling the main looper after each click runs the posted filtering and layout work,
            // so the next key and the assertions see the updated list.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Taps the row at that position; the next screen starts after the 100 ms highlight. */
    static Intent tapRow(Activity activity, ListView list, int position) {
        // Passes the row's child view, so position must be among the rows laid out on screen;
        // getChildAt returns null for any other row.
        list.performItemClick(list.getChildAt(position), position, 0);
        return afterHighlight(activity);
    }

    /** The screen a tap started, once its 100 ms highlight is over. */
    static Intent afterHighlight(Activity activity) {
        // Nothing may have started at the moment of the tap, which shows the next screen waits for
        // the highlight instead of opening at once.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing the paused main looper by exactly 100 ms runs the delayed start, after which
        // the started intent can be read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(activity).getNextStartedActivity();
    }

    static List<String> shown(ListView list) {
        List<String> names = new ArrayList<>();
        // The visibility check makes a hidden list read as empty, so assertions never count stale
        // rows of an invisible list.
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getAdapter().getCount(); i++) {
            names.add(((Route) list.getAdapter().getItem(i)).getShortName());
        }
        return names;
    }

    @Test
    public void keypadEntryListsMatchingRoutesAndRowOpensDays() {
        RoutesActivity activity = openRoutes();
        ListView list = activity.findViewById(R.id.routesListView);
        TextView number = activity.findViewById(R.id.route_number);

        // One digit lists every route whose short name contains it, here "3", "34" and "33к".
        press(activity, "3");
        assertEquals(List.of("3", "34", "33к"), shown(list));
        press(activity, "4");
        assertEquals("34", number.getText().toString());
        // Dark green marks an entry with matches; the next test shows dark red for an entry with
        // none.
        assertEquals(Color.parseColor("#006400"), number.getCurrentTextColor());
        assertEquals(List.of("34"), shown(list));
        assertEquals("Вокзал - Стадион", ((TextView) list.getChildAt(0).findViewById(R.id.direction)).getText().toString());

        // Row 0 is the only match, "34"; its Route travels to DaysActivity in the extras under
        // "route", carrying id "1034".
        Intent days = tapRow(activity, list, 0);
        assertEquals(DaysActivity.class.getName(), days.getComponent().getClassName());
        Route route = (Route) days.getExtras().get("route");
        assertEquals("1034", route.getId());
        assertEquals("34", route.getShortName());
    }

    @Test
    public void emptyEntryHidesListAndNotFoundIgnoresKeysUntilClear() {
        RoutesActivity activity = openRoutes();
        ListView list = activity.findViewById(R.id.routesListView);
        TextView number = activity.findViewById(R.id.route_number);
        View notFound = activity.findViewById(R.id.route_not_found);

        // "5" matches no route, so the number turns red, the not-found label shows and the list is
        // hidden.
        press(activity, "5");
        assertEquals(Color.parseColor("#AA0000"), number.getCurrentTextColor());
        assertEquals(View.VISIBLE, notFound.getVisibility());
        assertEquals(View.INVISIBLE, list.getVisibility());
        // While nothing matches, further digits are ignored, so the entry stays "5" instead of
        // becoming "53".
        press(activity, "3");
        assertEquals("5", number.getText().toString());

        // Only the clear key leaves the not-found state: it empties the entry and hides the label.
        press(activity, "clear");
        assertEquals("", number.getText().toString());
        assertEquals(View.INVISIBLE, notFound.getVisibility());
        press(activity, "3");
        assertEquals(List.of("3", "34", "33к"), shown(list));
        press(activity, "clear");
        // An empty entry hides the list instead of listing every route.
        assertEquals(View.INVISIBLE, list.getVisibility());
    }

    /**
     * Builds a Route from the JSON fields its constructor reads, using the short name as the id
     * too, so routes differ only by name.
     */
    private static Route route(String shortName) throws JSONException {
        return new Route(new JSONObject().put("id", shortName).put("shortName", shortName).put("longName", "")
                .put("type", 3).put("direction", 0).put("electrobus", 0));
    }

    @Test
    public void letterPagesWrapAndMatchesSortByWhereTheEntryStarts() throws JSONException {
        RoutesActivity activity = openRoutes();
        // Replaces the loaded routes with a known list, so the letter pages and match order do not
        // depend on the server's data.
        activity.routes = new ArrayList<>();
        for (String name : new String[]{"А1", "Б1", "В1", "Г1", "Д1", "Е1", "Ж1", "З1", "1Т", "Т1", "К-1"}) {
            activity.routes.add(route(name));
        }
        View keys = activity.findViewById(R.id.buttons);

        // The letters key swaps the digits for the first letter page, which holds "Т" but not "К";
        // its "else" key turns the page.
        press(activity, "letters");
        assertNotNull(keys.findViewWithTag("Т"));
        assertNull(keys.findViewWithTag("К"));
        assertEquals(activity.getString(R.string.more_letters), ((TextView) keys.findViewWithTag("else")).getText().toString());
        // The second page holds "К" and "-" and none of the first page's letters; pressing "else"
        // again wraps back to the first page.
        press(activity, "else");
        assertNotNull(keys.findViewWithTag("К"));
        assertNotNull(keys.findViewWithTag("-"));
        assertNull(keys.findViewWithTag("А"));
        press(activity, "else");
        assertNotNull(keys.findViewWithTag("А"));

        press(activity, "Т");
        // "Т1" sorts before "1Т" because a match at the start of the name comes before a match
        // further in.
        assertEquals(List.of("Т1", "1Т"), shown(activity.findViewById(R.id.routesListView)));
        press(activity, "numbers");
        assertNotNull(keys.findViewWithTag("7"));
    }

    @Test
    public void textEntrySwitchAndVolumeKeysKeepTheKeyHeight() {
        RoutesActivity activity = openRoutes();
        View keys = activity.findViewById(R.id.buttons);
        EditText field = activity.findViewById(R.id.numberInputField);
        Switch textEntry = activity.findViewById(R.id.number_method_switch);
        InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Checking the switch hides the keypad, shows the text field and opens the soft keyboard;
        // unchecking reverses all three.
        textEntry.setChecked(true);
        assertEquals(View.INVISIBLE, keys.getVisibility());
        assertEquals(View.VISIBLE, field.getVisibility());
        assertTrue(shadowOf(keyboard).isSoftInputVisible());
        field.setText("К");
        shadowOf(Looper.getMainLooper()).idle();
        // A typed upper-case "К" matches the lower-case "к" in "33к" and "91к", so text matching
        // ignores case.
        assertEquals(List.of("33к", "91к"), shown(activity.findViewById(R.id.routesListView)));
        textEntry.setChecked(false);
        assertEquals(View.VISIBLE, keys.getVisibility());
        assertEquals(View.INVISIBLE, field.getVisibility());
        assertFalse(shadowOf(keyboard).isSoftInputVisible());

        // Volume up makes the keys 5 taller, checked on a different key, "0", than the one
        // measured.
        int height = keys.findViewWithTag("7").getLayoutParams().height;
        // dispatchKeyEvent returns true, so the activity consumes the volume key.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertEquals(height + 5, keys.findViewWithTag("0").getLayoutParams().height);
        // A fresh RoutesActivity starts with the larger height, so the size outlives the activity
        // that changed it.
        RoutesActivity again = loaded(Robolectric.buildActivity(RoutesActivity.class).setup().get());
        assertEquals(height + 5, again.findViewById(R.id.buttons).findViewWithTag("7").getLayoutParams().height);
    }

    @Test
    public void routesComeFromTheCacheUntilTheUpdateTimeChanges() {
        StandInServer server = Host.server();
        // Counts are compared with the value before the test, not with zero, because the server is
        // shared and may already have served routes.
        int before = server.count("routes");
        openRoutes();
        assertEquals(before + 1, server.count("routes"));
        // A second screen with an unchanged update time makes no new request, yet its list still
        // filters, so the routes come from the cache.
        RoutesActivity cached = loaded(Robolectric.buildActivity(RoutesActivity.class).setup().get());
        assertEquals(before + 1, server.count("routes"));
        press(cached, "1", "7");
        assertEquals(List.of("17"), shown(cached.findViewById(R.id.routesListView)));
        try {
            // A one-millisecond change of the server's update time is enough to force a new fetch;
            // finally restores the old value for later tests.
            server.setRoutesUpdateTime(1717189200000L + 1);
            loaded(Robolectric.buildActivity(RoutesActivity.class).setup().get());
            assertEquals(before + 2, server.count("routes"));
        } finally {
            server.setRoutesUpdateTime(1717189200000L);
        }
    }
}
