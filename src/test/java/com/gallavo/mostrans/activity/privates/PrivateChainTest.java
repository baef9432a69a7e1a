/*
 * Walks the private-carrier screens of this package under Robolectric, from season through days,
 * directions and stops to the schedule, opening each from the Intent the last one started. Its
 * public static helpers are also imported by the autoline tests, and rows are checked with raw SQL
 * on the favorites and fav_schedule tables. The tests cover the full chain with a favorite added
 * and then removed, an add that fails when no timetable is found, and a favorite opened from its
 * stored copy while the source is off, then removed when the same stop is reached afresh.
 */
package com.gallavo.mostrans.activity.privates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.FavoritesActivity;
import com.gallavo.mostrans.activity.VeniclesActivity;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** The private-carrier chain, season to timetable, and its SQLite favorite. */
@RunWith(RobolectricTestRunner.class)
public class PrivateChainTest {

    @Before
    public void setUp() {
        // Every test needs the server before its first screen is built.
        Host.server();
    }

    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        // Checks the class before building, so a wrong screen fails here with both names rather
        // than later on a missing view.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() runs the screen through create, start, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The text a view shows, with &nbsp; read as a plain space. */
    public static String text(View v, int id) {
        // Replacing U+00A0 lets tests compare against strings typed with ordinary spaces.
        return ((TextView) v.findViewById(id)).getText().toString().replace('\u00a0', ' ');
    }

    public static String text(Activity a, int id) {
        // The decor view is the root of the whole window, so ids are found anywhere in it.
        return text(a.getWindow().getDecorView(), id);
    }

    /** The screen's menu as it is prepared when opened. */
    public static RoboMenu menu(Activity a) {
        RoboMenu menu = new RoboMenu(a);
        // A new menu is prepared on each call, so its titles follow the current favorite state.
        a.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Opens the menu and chooses item 0 (add/remove) or 1 (home); returns the item's title. */
    public static String choose(Activity a, int item) {
        MenuItem chosen = menu(a).findItem(item);
        // The item was prepared before selection, so its title is the one shown when it was
        // chosen.
        a.onOptionsItemSelected(chosen);
        return chosen.getTitle().toString();
    }

    /** The first hour row of the timetable as shown: "hour: minutes". */
    private static String firstRow(Activity a) {
        ListView times = a.findViewById(R.id.timesListView);
        // getView with a null convertView builds row 0 afresh, whether or not the list has laid it
        // out.
        View row = times.getAdapter().getView(0, null, times);
        // Gives a string such as "7: 05, 35", the form the regex in the first test expects.
        return text(row, R.id.hourListItem) + ": " + text(row, R.id.minuteListItem);
    }

    /** The first column of the first row the query gives. */
    public static String one(String sql) {
        SQLiteDatabase db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        // The cursor closes at the end of the block; a query that returns no rows gives null.
        try (Cursor c = db.rawQuery(sql, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void chainFromSeasonToTimetableWithFavorite() {
        // As activity.RoutesActivity starts it for the private route 211 "590".
        Favorite favorite = new Favorite();
        favorite.setVenicle("avto");
        favorite.setNumber("590");
        favorite.setPrivateId(211);
        RouteButton rb = new RouteButton();
        rb.setNumber("590");
        rb.setPrivateId(211);
        Intent start = new Intent().putExtra("routeButton", rb).putExtra("favorite", favorite)
                .putExtra("url", "http://www.mosgortrans.org/pass3/request.ajax.php?type=avto");
        SeasonActivity season = Robolectric.buildActivity(SeasonActivity.class, start).setup().get();
        // Calendar.MONTH counts from 0, so months 4 to 8 are May to September, the summer range
        // checked in the info text.
        int month = Calendar.getInstance().get(Calendar.MONTH);
        boolean summer = month > 3 && month < 9;
        assertEquals(summer ? "Лето" : "Зима", text(season, R.id.seasonTop));
        assertEquals(summer ? "Зима" : "Лето", text(season, R.id.seasonBottom));
        // The top button is the current season, so the rest of the test follows it.
        season.findViewById(R.id.seasonTop).performClick();

        DaysActivity days = next(season, DaysActivity.class);
        ViewGroup dayButtons = days.findViewById(R.id.daysButtons);
        assertEquals("Выходные, праздники", ((TextView) dayButtons.getChildAt(2)).getText().toString());
        assertEquals("Будни", ((TextView) dayButtons.getChildAt(0)).getText().toString());
        dayButtons.getChildAt(0).performClick();

        DirectionsActivity directions = next(days, DirectionsActivity.class);
        ViewGroup dirButtons = directions.findViewById(R.id.directionsButtons);
        // Two direction buttons and one spacer, added once the server replies.
        Host.waitFor(() -> dirButtons.getChildCount() == 3);
        // The chosen direction's text is kept for the info line checked on the schedule.
        String direction = ((TextView) dirButtons.getChildAt(0)).getText().toString();
        dirButtons.getChildAt(0).performClick();

        StopsActivity stops = next(directions, StopsActivity.class);
        ListView stopList = stops.findViewById(R.id.stopsListView);
        Host.waitFor(() -> stopList.getAdapter() != null);
        // The route has five stops in the adapter.
        assertEquals(5, stopList.getAdapter().getCount());
        // Once laid out, every stop button is given the first one's height.
        Host.waitFor(() -> stopList.getChildCount() == 5);
        int height = stopList.getChildAt(0).findViewById(R.id.stopListItem).getHeight();
        assertTrue(height > 0);
        // The last stop's button has the first one's measured height as its minimum height.
        assertEquals(height, ((TextView) stopList.getChildAt(4).findViewById(R.id.stopListItem)).getMinHeight());
        // Position 1 is the second stop, and its name is kept for the waypoint and favorite
        // checks.
        View stop = stopList.getAdapter().getView(1, null, stopList).findViewById(R.id.stopListItem);
        String stopName = ((TextView) stop).getText().toString();
        stop.performClick();

        ScheduleActivity schedule = next(stops, ScheduleActivity.class);
        // The waypoint is filled after the reply, so an empty text means the schedule is not
        // loaded yet.
        Host.waitFor(() -> text(schedule, R.id.waypoint).length() > 0);
        assertEquals(stopName, text(schedule, R.id.waypoint));
        // The info joins route number, direction, day name and the season's date range.
        assertEquals("Расписание автобуса 590. Направление " + direction + ", Будни "
                + (summer ? "с 1 мая по 30 сентября" : "с 1 октября по 30 апреля"), text(schedule, R.id.info));
        assertEquals(schedule.getString(R.string.caution), text(schedule, R.id.legend));
        int hours = ((ListView) schedule.findViewById(R.id.timesListView)).getAdapter().getCount();
        assertTrue(hours > 10);
        // One or two hour digits, then ": " and two-digit minutes joined by ", ", as in "6: 05,
        // 35".
        assertTrue(firstRow(schedule), firstRow(schedule).matches("\\d{1,2}: \\d\\d(, \\d\\d)*"));

        TextView waypoint = schedule.findViewById(R.id.waypoint);
        float size = waypoint.getTextSize();
        schedule.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertTrue(waypoint.getTextSize() > size);

        assertEquals("Добавить в избранное", choose(schedule, 0));
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        // A single favorites row holds private id 211, the stop name, the day name and the season
        // name.
        assertEquals("211|" + stopName + "|Будни|" + (summer ? "Лето" : "Зима"),
                one("select private_id || '|' || stop || '|' || days || '|' || season from favorites"));
        // fav_schedule holds one row for each hour row shown in the list.
        assertEquals(String.valueOf(hours), one("select count(*) from fav_schedule"));

        assertEquals("Удалить из избранного", choose(schedule, 0));
        assertEquals("Удалено из избранного", ShadowToast.getTextOfLatestToast());
        // Removal empties both tables.
        assertEquals("0", one("select count(*) from favorites"));
        assertEquals("0", one("select count(*) from fav_schedule"));

        choose(schedule, 1);
        assertEquals(VeniclesActivity.class.getName(), shadowOf(schedule).getNextStartedActivity().getComponent().getClassName());
    }

    /** Route 213 "С5", weekend, summer, backward direction, stop 7012, as the chain leaves it. */
    private static Intent weekendStop() {
        Favorite favorite = new Favorite();
        favorite.setVenicle("avto");
        favorite.setNumber("С5");
        favorite.setPrivateId(213);
        // Season and days are given here as the codes SUMMER and WEEKEND, which the info text
        // shows by name.
        favorite.setSeason("SUMMER");
        favorite.setDays("WEEKEND");
        favorite.setDirectionId(2132);
        favorite.setDirection("обратно");
        favorite.setStop("7012");
        return new Intent().putExtra("favorite", favorite);
    }

    @Test
    public void addWithoutTimetableShowsTheError() {
        // Route 212 "818к" runs on workdays only: its weekend timetable is not found.
        Favorite favorite = new Favorite();
        favorite.setVenicle("avto");
        favorite.setNumber("818к");
        favorite.setPrivateId(212);
        favorite.setSeason("SUMMER");
        favorite.setDays("WEEKEND");
        favorite.setDirectionId(2121);
        favorite.setDirection("прямо");
        favorite.setStop("7015");
        // Only the favorite is passed, with no url, so the schedule is fetched from its fields.
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, new Intent().putExtra("favorite", favorite)).setup().get();
        // The failed fetch ends in this toast, so the test waits for it before adding.
        Host.waitFor(() -> "Ошибка соединения".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Добавить в избранное", choose(schedule, 0));
        assertEquals("Не удалось добавить в избранное", ShadowToast.getTextOfLatestToast());
        assertEquals("0", one("select count(*) from favorites"));
    }

    @Test
    public void favoriteOpensStoredCopyWhenSourceIsOffline() {
        // The first open reads the timetable from the server, and its info, hours and first row
        // become the reference values.
        ScheduleActivity online = Robolectric.buildActivity(ScheduleActivity.class, weekendStop()).setup().get();
        Host.waitFor(() -> text(online, R.id.waypoint).length() > 0);
        String info = text(online, R.id.info);
        assertTrue(info, info.contains("Выходные, праздники с 1 мая по 30 сентября"));
        int hours = ((ListView) online.findViewById(R.id.timesListView)).getAdapter().getCount();
        // Adding stores this timetable so the favorite can be opened later from the stored copy.
        choose(online, 0);

        // commit writes synchronously, so FavoritesActivity reads favSource as false when it
        // opens.
        RuntimeEnvironment.getApplication().getSharedPreferences("mosgortrans", 0).edit().putBoolean("favSource", false).commit();
        // Taken before the favorites list opens, so the later check covers the list and the stored
        // schedule together.
        int requests = Host.server().requests().size();
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class).setup().get();
        ListView list = favorites.findViewById(R.id.favoritesListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("С5", text(row, R.id.number));
        // The row shows the stop by the name the schedule gave, not by its code 7012.
        assertEquals(text(online, R.id.waypoint), text(row, R.id.stop));
        list.performItemClick(row, 0, 0);

        ScheduleActivity stored = next(favorites, ScheduleActivity.class);
        assertEquals(info, text(stored, R.id.info));
        assertEquals(text(online, R.id.waypoint), text(stored, R.id.waypoint));
        assertEquals(hours, ((ListView) stored.findViewById(R.id.timesListView)).getAdapter().getCount());
        assertEquals(firstRow(online), firstRow(stored));
        // Waits 200 ms so that any late request would be counted before the comparison.
        Host.settle(200);
        assertEquals(requests, Host.server().requests().size());

        // The same stop reached afresh (no id yet) is found by its address and removed.
        ScheduleActivity again = Robolectric.buildActivity(ScheduleActivity.class, weekendStop()).setup().get();
        // Waits for the reply before the menu is prepared, so the lookup by address has data to
        // match.
        Host.waitFor(() -> text(again, R.id.waypoint).length() > 0);
        assertEquals("Удалить из избранного", choose(again, 0));
        assertEquals("Удалено из избранного", ShadowToast.getTextOfLatestToast());
        assertEquals("0", one("select count(*) from favorites"));
    }
}
