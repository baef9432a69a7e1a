/*
 * Follows the mosgortrans screens for bus 34 under Robolectric, from DaysActivity through
 * directions and stops to ScheduleActivity, building each screen from the Intent the previous one
 * started. Static helpers build the starting Intent, wait for buttons that appear after server
 * replies, prepare and choose schedule menu items, and count table rows. openSchedule ties these
 * into one call that the first test uses twice, once to add the favorite and once to remove it.
 * Other tests check the day url, day names for extra masks, errors when no timetable can be had,
 * and the height of stop buttons.
 */
package com.gallavo.mostrans.activity.mosgortrans;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TextView;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.VeniclesActivity;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;
import com.gallavo.mostrans.beans.Times;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MosgortransChainTest {

    /**
     * Every Intent here starts from this request url; later screens append parameters such as
     * &way=34&date=0000011.
     */
    static final String BASE = "http://www.mosgortrans.org/pass3/request.ajax.php?type=avto";

    /** The extras activity.RoutesActivity gives mosgortrans.DaysActivity for a tap on bus 34. */
    static Intent daysIntent(String number) {
        // Both the way and the number are set to the route number, and the route button, url and
        // favorite travel together in one Intent.
        RouteButton rb = new RouteButton();
        rb.setNumber(number);
        rb.setWay(number);
        Favorite favorite = new Favorite();
        favorite.setVenicle("avto");
        favorite.setNumber(number);
        return new Intent(RuntimeEnvironment.getApplication(), DaysActivity.class)
                .putExtra("routeButton", rb).putExtra("url", BASE).putExtra("favorite", favorite);
    }

    static Button button(ViewGroup group, int index) {
        // Buttons are added after the server reply, so this waits until a child exists at index
        // before casting it. The index counts spacers too.
        Host.waitFor(() -> group.getChildCount() > index);
        return (Button) group.getChildAt(index);
    }

    /** Menu item 0 or 1 of the schedule screen, as onPrepareOptionsMenu builds it, chosen. */
    public static String choose(ScheduleActivity activity, int id) {
        // Each call makes a fresh RoboMenu filled by onPrepareOptionsMenu, so its title reflects
        // whether the stop is a favorite at that moment.
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        String title = menu.findItem(id).getTitle().toString();
        // The title is read before the item is selected, so it names the action taken rather than
        // the state that follows.
        activity.onOptionsItemSelected(menu.findItem(id));
        return title;
    }

    public static long rows(android.content.Context context, String table) {
        // Each count opens its own DBHelper database and closes it afterwards.
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        long n = DatabaseUtils.queryNumEntries(db, table);
        db.close();
        return n;
    }

    /** The screen the activity started, its window then closed (it is stopped behind the new one). */
    public static Intent next(ActivityController<?> from) {
        // The started Intent is read from the shadow before the screen is destroyed.
        Intent next = shadowOf(from.get()).getNextStartedActivity();
        from.pause().stop().destroy();
        return next;
    }

    /** Follows the chain from the days of bus 34 to the timetable of its third stop. */
    public static ScheduleActivity openSchedule(int dayIndex) {
        Host.server();
        ActivityController<DaysActivity> days = Robolectric.buildActivity(DaysActivity.class, daysIntent("34")).setup();
        // dayIndex counts spacers, so 0 is the workday button and 2 the weekend one.
        button(days.get().findViewById(R.id.daysButtons), dayIndex).performClick();
        ActivityController<DirectionsActivity> directions = Robolectric.buildActivity(DirectionsActivity.class, next(days)).setup();
        button(directions.get().findViewById(R.id.directionsButtons), 0).performClick();
        ActivityController<StopsActivity> stops = Robolectric.buildActivity(StopsActivity.class, next(directions)).setup();
        ListView list = stops.get().findViewById(R.id.stopsListView);
        Host.waitFor(() -> list.getAdapter() != null);
        // Adapter position 2 is the third stop, and the click goes to the button inside that row's
        // view.
        list.getAdapter().getView(2, null, list).findViewById(R.id.stopListItem).performClick();
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, next(stops)).setup().get();
        ListView times = schedule.findViewById(R.id.timesListView);
        // Waits for the times adapter so callers can read the filled list at once.
        Host.waitFor(() -> times.getAdapter() != null);
        return schedule;
    }

    @Test
    public void chainShowsTimetableAndKeepsFavorite() {
        ScheduleActivity schedule = openSchedule(0);
        assertEquals("Рынок", ((TextView) schedule.findViewById(R.id.waypoint)).getText().toString());
        String info = ((TextView) schedule.findViewById(R.id.info)).getText().toString();
        // The info text is passed as the assertion message, so a failure shows what was actually
        // read.
        assertTrue(info, info.startsWith("Автобус № 34, Вокзал - Стадион") && info.contains("31.12."));
        String legend = ((TextView) schedule.findViewById(R.id.legend)).getText().toString();
        assertTrue(legend, legend.contains("Красным цветом") && legend.contains("ориентировочно"));
        ListView times = schedule.findViewById(R.id.timesListView);
        // Item 4 is the fifth hour row; its first minute string ends in "|red", which ties in with
        // the red-colour note that the legend check above looks for.
        assertTrue(((Times) times.getAdapter().getItem(4)).getMinutes().get(0).endsWith("|red"));
        // The favorite in the schedule's Intent has been filled along the chain with the chosen
        // day name and direction.
        Favorite favorite = (Favorite) schedule.getIntent().getSerializableExtra("favorite");
        assertEquals("Будни", favorite.getDays());
        assertEquals("Вокзал - Стадион", favorite.getDirection());

        float size = ((TextView) schedule.findViewById(R.id.waypoint)).getTextSize();
        // Volume up enlarges the text, which is measured on the waypoint view.
        schedule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(((TextView) schedule.findViewById(R.id.waypoint)).getTextSize() > size);

        assertEquals(schedule.getString(R.string.favorite_add), choose(schedule, 0));
        assertEquals(schedule.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        // One favorites row plus more than ten fav_schedule rows shows that the timetable is
        // stored along with the favorite.
        assertEquals(1, rows(schedule, "favorites"));
        assertTrue(rows(schedule, "fav_schedule") > 10);

        // The same stop reached again through the chain: found by url, removed without an id.
        ScheduleActivity again = openSchedule(0);
        assertEquals(again.getString(R.string.favorite_remove), choose(again, 0));
        assertEquals(again.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(again, "favorites"));

        // Item 1 returns to VeniclesActivity.
        choose(again, 1);
        assertEquals(VeniclesActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void secondDayChoiceSendsOnlyThatDay() {
        Host.server();
        DaysActivity days = Robolectric.buildActivity(DaysActivity.class, daysIntent("34")).setup().get();
        TableLayout buttons = days.findViewById(R.id.daysButtons);
        // Buttons and their 2-pixel spacers: workdays, then weekend.
        assertEquals("Будни", button(buttons, 0).getText().toString());
        assertEquals("Выходные", button(buttons, 2).getText().toString());
        button(buttons, 0).performClick();
        // The first started Intent is taken and dropped, so the next read gets only the weekend
        // start.
        shadowOf(days).getNextStartedActivity();
        button(buttons, 2).performClick();
        String url = shadowOf(days).getNextStartedActivity().getStringExtra("url");
        // The weekend mask 0000011 sets the Saturday and Sunday bits and follows &way=34, with
        // nothing left over from the first click.
        assertEquals(BASE + "&way=34&date=0000011", url);
    }

    /** Monday to Saturday and Sunday are named by their days, on the buttons and in the favorite. */
    @Test
    public void otherDaySetsAreNamedByTheirDays() {
        StandInServer server = Host.server();
        // 1111110 is Monday to Saturday and 0000001 is Sunday; with these set, buttons 0 and 4
        // carry their day names.
        server.setExtraDayMasks("1111110", "0000001");
        try {
            DaysActivity days = Robolectric.buildActivity(DaysActivity.class, daysIntent("34")).setup().get();
            TableLayout buttons = days.findViewById(R.id.daysButtons);
            assertEquals("Понедельник, Вторник, Среда, Четверг, Пятница, Суббота", button(buttons, 0).getText().toString());
            assertEquals("Воскресенье", button(buttons, 4).getText().toString());
            button(buttons, 0).performClick();
            Favorite favorite = (Favorite) shadowOf(days).getNextStartedActivity().getSerializableExtra("favorite");
            assertEquals("Понедельник, Вторник, Среда, Четверг, Пятница, Суббота", favorite.getDays());
        } finally {
            // Clears the masks so later tests get the default day list.
            server.setExtraDayMasks();
        }
    }

    /** No timetable to show: a favorite with no url and no stored copy, or a failed fetch, then add. */
    @Test
    public void missingTimetableShowsErrorAndAddsNothing() throws Exception {
        Host.server();
        Favorite stored = new Favorite();
        stored.setVenicle("avto");
        // Id 99 with no url: a fresh database holds no stored copy for it, so the screen shows
        // unable_to_get_schedule.
        stored.setId(99);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class).putExtra("favorite", stored);
        ScheduleActivity local = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        assertEquals(local.getString(R.string.unable_to_get_schedule), ShadowToast.getTextOfLatestToast());

        // After Host.unreachable the requests are expected to fail with connection_error; the
        // finally block calls Host.server() again for later tests.
        Host.unreachable();
        try {
            Favorite favorite = (Favorite) daysIntent("34").getSerializableExtra("favorite");
            favorite.setStop("Рынок");
            intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class)
                    .putExtra("url", BASE + "&way=34&date=1111100&direction=AB&waypoint=2").putExtra("favorite", favorite);
            ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
            // The error toast comes after the failed fetch, so the test waits for it before
            // opening the menu.
            Host.waitFor(() -> schedule.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(schedule.getString(R.string.favorite_add), choose(schedule, 0));
            // With no timetable loaded, adding shows add_error and writes no row.
            assertEquals(schedule.getString(R.string.add_error), ShadowToast.getTextOfLatestToast());
            assertEquals(0, rows(schedule, "favorites"));
        } finally {
            Host.server();
        }
    }

    /** The stop buttons keep the height of a laid-out row, not the 0 read before layout. */
    @Test
    public void stopButtonsKeepTheirHeight() {
        Host.server();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopsActivity.class)
                .putExtra("url", BASE + "&way=34&date=1111100&direction=AB").putExtra("favorite", new Favorite());
        StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, intent).setup().get();
        ListView list = stops.findViewById(R.id.stopsListView);
        // Waits until the list has laid out at least one row.
        Host.waitFor(() -> list.getChildCount() > 0);
        // Runs the main looper another 100 ms so work posted after layout runs before any heights
        // are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // setHeight(0) caps a button at 0 px; only the style's minimum height would keep it shown.
        Button stop = list.getChildAt(0).findViewById(R.id.stopListItem);
        assertTrue(stop.getHeight() > 0);
        // A max height equal to the laid-out height shows the cap came from a measured row and not
        // from 0.
        assertEquals(stop.getHeight(), stop.getMaxHeight());
    }
}
