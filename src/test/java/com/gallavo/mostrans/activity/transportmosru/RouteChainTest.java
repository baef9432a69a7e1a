/*
 * Robolectric tests that walk one route from the search result to its timetable. Each helper
 * builds the next activity from the intent the previous one started, using the
 * `RoutesActivityTest` helpers `openRoutes`, `press`, `tapRow` and `afterHighlight`. The data
 * comes from the test server reached through `Host`. The last test also adds and removes a
 * favorite from the timetable menu.
 */
package com.gallavo.mostrans.activity.transportmosru;

import static com.gallavo.mostrans.activity.transportmosru.RoutesActivityTest.afterHighlight;
import static com.gallavo.mostrans.activity.transportmosru.RoutesActivityTest.openRoutes;
import static com.gallavo.mostrans.activity.transportmosru.RoutesActivityTest.press;
import static com.gallavo.mostrans.activity.transportmosru.RoutesActivityTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.MainActivity;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.beans.eeee.Stop;

import io.paperdb.Paper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Day choice, route details, stops and timetable, reached from the route search. */
@RunWith(RobolectricTestRunner.class)
public class RouteChainTest {

    /** Searches with these keys and opens the first route listed. */
    private static DaysActivity days(String... keys) {
        RoutesActivity routes = openRoutes();
        // The keys are pressed on the route search screen; the first listed row's tap intent then
        // opens the day choice.
        press(routes, keys);
        Intent intent = tapRow(routes, routes.findViewById(R.id.routesListView), 0);
        return Robolectric.buildActivity(DaysActivity.class, intent).setup().get();
    }

    private static RouteDetailsActivity details(DaysActivity days, int dayRow) {
        days.findViewById(dayRow).performClick();
        // `afterHighlight` returns the intent the days screen started after the click on `dayRow`.
        RouteDetailsActivity details = Robolectric.buildActivity(RouteDetailsActivity.class, afterHighlight(days)).setup().get();
        // Returns only after the details screen's `progress` field reaches 2, so callers inspect
        // it after that point.
        Host.waitFor(() -> details.progress >= 2);
        return details;
    }

    private static StopsActivity stops(RouteDetailsActivity details, int directionRow) {
        details.findViewById(directionRow).performClick();
        return Robolectric.buildActivity(StopsActivity.class, afterHighlight(details)).setup().get();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    @Test
    public void daysOpenRouteDetailsForWorkdaysWeekendOrADate() {
        // Keys "3" and "4" list route "34" first, as the assertion on its short name below shows.
        DaysActivity days = days("3", "4");
        assertEquals("Будни", text(days.findViewById(R.id.weekdays), R.id.textTextView));
        assertEquals("Выходные", text(days.findViewById(R.id.weekend), R.id.textTextView));

        days.findViewById(R.id.weekend).performClick();
        Intent intent = afterHighlight(days);
        assertEquals(RouteDetailsActivity.class.getName(), intent.getComponent().getClassName());
        Route route = (Route) intent.getExtras().get("route");
        assertEquals("34", route.getShortName());
        assertTrue(route.isWeekend());
        // Choosing workdays or weekend leaves the route with no specific date.
        assertNull(route.getDate());

        days.findViewById(R.id.weekdays).performClick();
        assertFalse(((Route) afterHighlight(days).getExtras().get("route")).isWeekend());

        CalendarView calendar = days.findViewById(R.id.datePicker);
        assertEquals(View.INVISIBLE, calendar.getVisibility());
        ((CheckBox) days.findViewById(R.id.showCalendar)).setChecked(true);
        assertEquals(View.VISIBLE, calendar.getVisibility());
        // The date listener is read from the calendar's private delegate, so the test can fire a
        // date pick directly.
        CalendarView.OnDateChangeListener pick = ReflectionHelpers.getField(ReflectionHelpers.getField(calendar, "mDelegate"), "mOnDateChangeListener");
        // `Calendar.MARCH` is month 2 (counted from 0), so this picks 15 March 2027.
        pick.onSelectedDayChange(calendar, 2027, Calendar.MARCH, 15);
        // A date pick starts the details screen right away, so the intent is taken with
        // `getNextStartedActivity` and not `afterHighlight`.
        route = (Route) shadowOf(days).getNextStartedActivity().getExtras().get("route");
        // The route's date is the end of the picked day: 15 March 2027 becomes 23:59:59 on that
        // day.
        assertEquals("15.03.2027 23:59:59", new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(route.getDate()));
    }

    @Test
    public void routeDetailsShowBothDirectionsAndOpenTheirStops() {
        RouteDetailsActivity details = details(days("3", "4"), R.id.weekdays);
        assertFalse(details.pd.isShowing());
        assertEquals("Вокзал - Стадион", text(details.findViewById(R.id.forward), R.id.textTextView));
        assertEquals("Стадион - Вокзал", text(details.findViewById(R.id.backward), R.id.textTextView));
        assertEquals(View.VISIBLE, details.findViewById(R.id.backward).getVisibility());
        // When a timetable exists, the "route unavailable" note stays invisible.
        assertEquals(View.INVISIBLE, details.findViewById(R.id.route_unavailable).getVisibility());

        details.findViewById(R.id.backward).performClick();
        // The backward row passes direction 1 with its six stops, listed from Стадион, the last
        // stop going forward.
        Route route = (Route) afterHighlight(details).getExtras().get("route");
        assertEquals(1, route.getDirection());
        assertEquals(6, route.getStops().size());
        assertEquals("Стадион", route.getStops().get(0).getName());
    }

    @Test
    public void routeDetailsHideAMissingBackwardDirectionAndTellARouteWithoutTimetable() {
        // Route 28 is a ring, "Рынок - Рынок", with only a forward direction, so the backward row
        // stays invisible.
        RouteDetailsActivity ring = details(days("2", "8"), R.id.weekdays);
        assertEquals("Рынок - Рынок", text(ring.findViewById(R.id.forward), R.id.textTextView));
        assertEquals(View.VISIBLE, ring.findViewById(R.id.forward).getVisibility());
        assertEquals(View.INVISIBLE, ring.findViewById(R.id.backward).getVisibility());

        // Route 91 has no weekend timetable, so every direction row and the closing line are
        // hidden and only the note shows.
        RouteDetailsActivity none = details(days("9", "1"), R.id.weekend);
        assertEquals(View.VISIBLE, none.findViewById(R.id.route_unavailable).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.forward).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.backward).getVisibility());
        assertEquals(View.INVISIBLE, none.findViewById(R.id.lastLine).getVisibility());
    }

    @Test
    public void routeDetailsCloseTheLoadingDialogWhenTheStopListsComeEmpty() {
        DaysActivity days = days("3", "4");
        // The server answers every stop list empty until this is reset.
        Host.server().setEmptyStops(true);
        try {
            assertFalse(details(days, R.id.weekdays).pd.isShowing());
        } finally {
            // Restored even when the assertion fails, so later tests get stop lists again.
            Host.server().setEmptyStops(false);
        }
    }

    @Test
    public void stopsListTheStopNamesAndATapOpensTheTimetable() {
        StopsActivity stops = stops(details(days("3", "4"), R.id.weekdays), R.id.forward);
        ListView list = stops.findViewById(R.id.stopsListView);
        List<String> names = new ArrayList<>();
        // Reads laid-out children, which covers all six stops of this route.
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), R.id.textTextView));
        }
        assertEquals(List.of("Вокзал", "Улица Гагарина", "Рынок", "Школа № 5", "Поликлиника", "Стадион"), names);

        // The click goes to the name's text view inside row 1, not to the row.
        list.getChildAt(1).findViewById(R.id.textTextView).performClick();
        Intent intent = afterHighlight(stops);
        assertEquals(ScheduleActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Улица Гагарина", ((Stop) intent.getExtras().get("stop")).getName());
        assertEquals("34", ((Route) intent.getExtras().get("route")).getShortName());
    }

    @Test
    public void timetableShowsServiceDayHoursAndLegendAndMenuAddsAndRemovesTheFavorite() {
        // Route "3" is a tram whose forward direction starts at Стадион; row 0 opens that stop's
        // timetable.
        StopsActivity stops = stops(details(days("3"), R.id.weekdays), R.id.forward);
        ((ListView) stops.findViewById(R.id.stopsListView)).getChildAt(0).findViewById(R.id.textTextView).performClick();
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, afterHighlight(stops)).setup().get();
        // Lets posted work such as the scroll to the current hour run before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        View screen = schedule.getWindow().getDecorView();
        assertEquals("Стадион", text(screen, R.id.stop));
        assertEquals("3", text(screen, R.id.number));
        assertEquals(R.drawable.icon_tram, shadowOf(((ImageView) schedule.findViewById(R.id.image)).getDrawable()).getCreatedFromResId());
        assertEquals("Стадион - Завод", text(screen, R.id.direction));
        assertEquals("Будни", text(screen, R.id.date));
        // The legend begins with the short-run note and ends with the `caution` string.
        assertTrue(text(screen, R.id.legend).startsWith("Укороченный рейс: до остановки «Лесная улица»"));
        assertTrue(text(screen, R.id.legend).endsWith(schedule.getString(R.string.caution)));

        ListView list = schedule.findViewById(R.id.timesListView);
        List<String> hours = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        // Hours start at 5 and wrap past midnight: index i expects (5 + i) % 24, so i = 19 gives
        // "0".
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            hours.add(((Times) list.getAdapter().getItem(i)).getHour());
            expected.add(Integer.toString((5 + i) % 24));
        }
        assertEquals(expected, hours);
        // When the current hour is not listed, `indexOf` gives -1 and the list must stay at
        // position 0.
        int now = hours.indexOf(Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY)));
        assertEquals(Math.max(now, 0), list.getFirstVisiblePosition());
        Spanned five = (Spanned) ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.minuteListItem)).getText();
        assertEquals("20, 29, 38, 47, 56", five.toString());
        int shortRun = 0;
        // The loop keeps the color of the last span covering characters 16 to 18, the "56" in "20,
        // 29, 38, 47, 56", and 0 if there is none.
        for (ForegroundColorSpan span : five.getSpans(0, five.length(), ForegroundColorSpan.class)) {
            shortRun = five.getSpanStart(span) == 16 && five.getSpanEnd(span) == 18 ? span.getForegroundColor() : shortRun;
        }
        // That minute is a short run and must be drawn in this color.
        assertEquals(0xFFC62828, shortRun);

        // The menu is rebuilt before each use because item 0 switches between add and remove.
        RoboMenu menu = new RoboMenu(schedule);
        schedule.onPrepareOptionsMenu(menu);
        assertEquals(schedule.getString(R.string.favorite_add), menu.findItem(0).getTitle().toString());
        schedule.onOptionsItemSelected(menu.findItem(0));
        assertEquals(schedule.getString(R.string.add_success), ShadowToast.getTextOfLatestToast());
        Favorite stored = Paper.book().read(schedule.favorite.getKey());
        assertEquals("Стадион", stored.getStop().getName());

        menu = new RoboMenu(schedule);
        schedule.onPrepareOptionsMenu(menu);
        assertEquals(schedule.getString(R.string.favorite_remove), menu.findItem(0).getTitle().toString());
        schedule.onOptionsItemSelected(menu.findItem(0));
        assertEquals(schedule.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
        assertFalse(Paper.book().contains(schedule.favorite.getKey()));

        // Item 1 returns to the main screen.
        schedule.onOptionsItemSelected(menu.findItem(1));
        assertEquals(MainActivity.class.getName(), shadowOf(schedule).getNextStartedActivity().getComponent().getClassName());
    }
}
