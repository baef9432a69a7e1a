/*
 * Checks the route picker. Its digit and letter keypad filters the routes of one vehicle type, and
 * for buses the list also includes private routes drawn in another colour. A tap on a route starts
 * either SeasonActivity for a private route or DaysActivity with the request URL. The tests start
 * the activity with a Favorite carrying the vehicle type, wait for the asynchronous lists, and
 * read the table rows and the drawables behind them. A third test makes the server unreachable and
 * checks the error toasts.
 */
package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TableRow;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class RoutesActivityTest {

    private static RoutesActivity start(String venicle) {
        // The vehicle type goes both into the venicle extra and into the Favorite, which comes
        // back in the started screen's intent with number and private id filled in.
        Favorite favorite = new Favorite();
        favorite.setVenicle(venicle);
        Intent intent = new Intent().putExtra("venicle", venicle).putExtra("favorite", favorite);
        return Robolectric.buildActivity(RoutesActivity.class, intent).setup().get();
    }

    private static void press(RoutesActivity activity, String tag) {
        // Keypad buttons are found by tag inside the buttons container; tags are key labels or
        // commands such as clear, letters, else and numbers.
        activity.findViewById(R.id.buttons).findViewWithTag(tag).performClick();
    }

    private static List<Button> routes(RoutesActivity activity) {
        List<Button> result = new ArrayList<>();
        // Each table row holds its route button as the first child, so the result follows the
        // current filter.
        for (int i = 0; i < activity.table.getChildCount(); i++) {
            result.add((Button) ((TableRow) activity.table.getChildAt(i)).getChildAt(0));
        }
        return result;
    }

    /** Live Volley dispatcher threads (each request queue starts one cache and four network ones). */
    static Set<Thread> volleyThreads() {
        // Matching on the thread class's package finds every Volley dispatcher without a reference
        // to any queue.
        Set<Thread> threads = new HashSet<>();
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.isAlive() && t.getClass().getName().startsWith("com.android.volley.")) {
                threads.add(t);
            }
        }
        return threads;
    }

    private static int background(Button button) {
        // Robolectric records the resource id a drawable was created from, which identifies the
        // route button's colour.
        return shadowOf(button.getBackground()).getCreatedFromResId();
    }

    @Test
    public void busRoutesFromBothSources() {
        // Calling Host.server() makes the server reachable before anything starts;
        // failedRouteListShowsError calls it again to undo Host.unreachable().
        Host.server();
        // Threads alive before the start form the baseline; once every live Volley thread is back
        // within it, the queues created for both lists have stopped.
        Set<Thread> before = volleyThreads();
        RoutesActivity activity = start("avto");
        assertEquals(activity.getString(R.string.avto_number), activity.getTitle().toString());
        Host.waitFor(() -> !activity.pd.isShowing());
        // Both route lists answered: their queues' threads end.
        Host.waitFor(() -> before.containsAll(volleyThreads()));

        // After 9 only 91к is left, drawn red. After pressing 9, 9 and 1, the entry reads 99 and
        // the table is empty.
        press(activity, "9");
        List<Button> shown = routes(activity);
        assertEquals(1, shown.size());
        assertEquals("91к", shown.get(0).getText().toString());
        assertEquals(R.drawable.red_button, background(shown.get(0)));
        press(activity, "9");
        press(activity, "1");
        assertEquals("99", activity.enteredNumber.getText().toString());
        assertEquals(0, activity.table.getChildCount());

        // Clear resets the entry. 5 brings the private route 590 first, drawn white, and tapping
        // it opens SeasonActivity with private id 211 in the Favorite.
        press(activity, "clear");
        press(activity, "5");
        shown = routes(activity);
        assertEquals("590", shown.get(0).getText().toString());
        assertEquals(R.drawable.white_button, background(shown.get(0)));
        shown.get(0).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.gallavo.mostrans.activity.privates.SeasonActivity.class.getName(), intent.getComponent().getClassName());
        Favorite favorite = (Favorite) intent.getSerializableExtra("favorite");
        assertEquals(Integer.valueOf(211), favorite.getPrivateId());
        assertEquals("590", favorite.getNumber());
        assertEquals("avto", favorite.getVenicle());

        // letters and else switch to a keypad page with м. м2 opens DaysActivity with the bus
        // request URL and the route in both routeButton and favorite.
        press(activity, "clear");
        press(activity, "letters");
        press(activity, "else");
        press(activity, "м");
        shown = routes(activity);
        assertEquals("м2", shown.get(0).getText().toString());
        shown.get(0).performClick();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(com.gallavo.mostrans.activity.mosgortrans.DaysActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://www.mosgortrans.org/pass3/request.ajax.php?type=avto", intent.getStringExtra("url"));
        assertEquals("м2", ((RouteButton) intent.getSerializableExtra("routeButton")).getWay());
        assertEquals("м2", ((Favorite) intent.getSerializableExtra("favorite")).getNumber());
        // numbers switches back to the digit page, where the key tagged 7 shows 7 again.
        press(activity, "numbers");
        assertEquals("7", ((Button) activity.findViewById(R.id.buttons).findViewWithTag("7")).getText().toString());
    }

    @Test
    public void tramRoutesAreBlackAndNoPrivateList() {
        Host.server();
        RoutesActivity activity = start("tram");
        // Trams are awaited through ways rather than the progress dialog. The route 17 is drawn
        // black and privateRoutes stays null.
        Host.waitFor(() -> activity.ways != null);
        press(activity, "1");
        List<Button> shown = routes(activity);
        assertEquals("17", shown.get(0).getText().toString());
        assertEquals(R.drawable.black_button, background(shown.get(0)));
        assertNull(activity.privateRoutes);
    }

    @Test
    public void failedRouteListShowsError() throws Exception {
        Host.server();
        // Requests now fail; the finally block restores the server so later tests are unaffected.
        Host.unreachable();
        try {
            RoutesActivity activity = start("trol");
            Host.waitFor(() -> activity.getString(R.string.mosgortrans_error).equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(activity.pd.isShowing());
            // With no list loaded, a key press shows the connection error toast and adds no rows.
            press(activity, "7");
            assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, activity.table.getChildCount());
        } finally {
            Host.server();
        }
    }
}
