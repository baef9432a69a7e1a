/*
 * Exercises the favorites screen end to end. Schedules are first saved as favorites through the
 * MosgortransChainTest helpers. The tests then check the list row, opening a favorite online and
 * offline, deleting it with a long press, refreshing the stored copies and clearing everything.
 * Results are judged by the server's shedule.php request count and by the rows left in the
 * favorites and fav_schedule tables. The package-private static helpers read a row's text, confirm
 * the latest dialog, and open a schedule screen and wait for its times list to fill.
 */
package com.gallavo.mostrans.activity;

import static com.gallavo.mostrans.activity.mosgortrans.MosgortransChainTest.choose;
import static com.gallavo.mostrans.activity.mosgortrans.MosgortransChainTest.next;
import static com.gallavo.mostrans.activity.mosgortrans.MosgortransChainTest.openSchedule;
import static com.gallavo.mostrans.activity.mosgortrans.MosgortransChainTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.mosgortrans.ScheduleActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The confirming action sits on the negative button, and clicking it leads to the removal and
     * clearing checked below. Idling the main looper lets the click handler run before the caller
     * checks its effects.
     */
    static void pressYes() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The schedule loads asynchronously, so this blocks until the times list has an adapter;
     * callers can then read the filled views.
     */
    static ScheduleActivity open(Intent intent) {
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        ListView times = schedule.findViewById(R.id.timesListView);
        Host.waitFor(() -> times.getAdapter() != null);
        return schedule;
    }

    @Test
    public void favoriteOpensFreshOrStoredAndLongPressDeletes() {
        // Sets up the one favorite the list is read from below: route 34 at Рынок on weekdays.
        choose(openSchedule(0), 0);
        ActivityController<VeniclesActivity> venicles = Robolectric.buildActivity(VeniclesActivity.class).setup();
        venicles.get().findViewById(R.id.favoritesButton).performClick();
        // The favorites screen is built from the intent that the button click started, taken
        // through next().
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, next(venicles)).setup().get();
        ListView list = favorites.findViewById(R.id.favoritesListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("34", text(row, R.id.number));
        assertEquals("Рынок", text(row, R.id.stop));
        assertEquals("Вокзал - Стадион", text(row, R.id.direction));
        assertEquals("Будни", text(row, R.id.date));
        // The empty-list view carries no text while a favorite exists.
        assertEquals("", text(favorites.getWindow().getDecorView(), R.id.favorites_empty));
        assertTrue(list.getHeight() > 0); // the banner, loading nothing, takes no room

        list.performItemClick(row, 0, 0);
        Intent intent = shadowOf(favorites).getNextStartedActivity();
        // Counting schedule requests before and after shows that opening online fetches exactly
        // one fresh copy.
        int fetched = Host.server().count("shedule.php");
        assertEquals("Рынок", text(open(intent).getWindow().getDecorView(), R.id.waypoint));
        assertEquals(fetched + 1, Host.server().count("shedule.php"));

        // Offline the stored copy is shown.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the same intent must not reach the server: the count stays at
        // fetched + 1, and info and legend come from the stored copy.
        shadowOf(cm).setActiveNetworkInfo(null);
        ScheduleActivity stored = open(intent);
        assertEquals(fetched + 1, Host.server().count("shedule.php"));
        assertTrue(text(stored.getWindow().getDecorView(), R.id.info).startsWith("Автобус № 34"));
        assertTrue(text(stored.getWindow().getDecorView(), R.id.legend).contains("ориентировочно"));

        // The long-press listener is called directly to raise the delete confirmation. Deleting
        // removes the rows from both tables and drops the list's adapter.
        list.getOnItemLongClickListener().onItemLongClick(list, row, 0, 0);
        pressYes();
        assertEquals(favorites.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(favorites, "favorites"));
        assertEquals(0, rows(favorites, "fav_schedule"));
        assertNull(list.getAdapter());
    }

    @Test
    public void updateRefreshesStoredCopiesAndClearEmptiesAll() {
        choose(openSchedule(0), 0);
        choose(openSchedule(2), 0);
        // All stored copies are wiped, so the update run has to rebuild fav_schedule from the
        // server.
        new DBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("fav_schedule", null, null);

        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        // A RoboMenu filled by onCreateOptionsMenu yields the items by id: 0 starts the update and
        // 1 clears everything.
        RoboMenu menu = new RoboMenu(favorites);
        favorites.onCreateOptionsMenu(menu);
        favorites.onOptionsItemSelected(menu.findItem(0));
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(favorites.getString(R.string.routes_updating), shadowOf(progress).getTitle().toString());
        // The update runs in the background behind the progress dialog, whose dismissal marks its
        // end; fav_schedule then holds more than 20 rows again.
        Host.waitFor(() -> !progress.isShowing());
        assertTrue(rows(favorites, "fav_schedule") > 20);

        // After confirmation, clearing finishes the screen, empties both tables and leaves
        // onCreateOptionsMenu adding no items.
        favorites.onOptionsItemSelected(menu.findItem(1));
        pressYes();
        assertTrue(favorites.isFinishing());
        assertEquals(favorites.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(favorites, "favorites"));
        assertEquals(0, rows(favorites, "fav_schedule"));
        assertFalse(menuHasItems(favorites));
    }

    /**
     * A fresh menu is built on each call, so the result reflects the activity's state now rather
     * than the menu used earlier.
     */
    static boolean menuHasItems(FavoritesActivity favorites) {
        RoboMenu menu = new RoboMenu(favorites);
        favorites.onCreateOptionsMenu(menu);
        return menu.size() > 0;
    }
}
