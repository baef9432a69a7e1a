/*
 * Walks the autoline screens of this package under Robolectric, opening each next activity from
 * the Intent the previous one started. Rows in the SQLite tables favorites and autoline are read
 * through the helpers imported from PrivateChainTest. The tests cover the days, directions and
 * intervals chain with a favorite added and then removed, a stored autoline favorite opened from
 * FavoritesActivity without server requests, a mosgortrans route whose day list holds two extra
 * masks, and the cases of no intervals and of a failed request. setUp calls Host.server() before
 * each test, and the chain's requests go to that server.
 */
package com.gallavo.mostrans.activity.autoline;

import static com.gallavo.mostrans.activity.privates.PrivateChainTest.choose;
import static com.gallavo.mostrans.activity.privates.PrivateChainTest.menu;
import static com.gallavo.mostrans.activity.privates.PrivateChainTest.next;
import static com.gallavo.mostrans.activity.privates.PrivateChainTest.one;
import static com.gallavo.mostrans.activity.privates.PrivateChainTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.FavoritesActivity;
import com.gallavo.mostrans.activity.VeniclesActivity;
import com.gallavo.mostrans.beans.AutolineRouteDetails;
import com.gallavo.mostrans.beans.AutolineView;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;
import com.gallavo.mostrans.dao.AutolineDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The autoline chain, days to intervals, and its SQLite favorite. */
@RunWith(RobolectricTestRunner.class)
public class AutolineChainTest {

    @Before
    public void setUp() {
        // Runs before every test, so each screen built later can reach the server.
        Host.server();
    }

    /** Direction and days of the rows of favorites, then of autoline: "favorites;autoline". */
    private static String rows() {
        // group_concat gives null on an empty table and ifnull turns that into "", so with both
        // tables empty the result is ";". One row with direction "X" and days "Будни" in favorites
        // alone gives "X|Будни;".
        return one("select ifnull((select group_concat(direction || '|' || days) from favorites), '') || ';'"
                + " || ifnull((select group_concat(direction || '|' || days) from autoline), '')");
    }

    @Test
    public void chainFromDaysToIntervalsWithFavorite() {
        // As the route picker enters it for the autoline route 501 "437м".
        RouteButton rb = new RouteButton();
        // Only the number and the autoline id are passed here; there is no url or favorite extra,
        // unlike the mosgortrans start.
        rb.setNumber("437м");
        rb.setAutolineId("501");
        DaysActivity days = Robolectric.buildActivity(DaysActivity.class, new Intent().putExtra("routeButton", rb)).setup().get();
        ViewGroup dayButtons = days.findViewById(R.id.daysButtons);
        // Children step by two because a spacer sits between buttons, so index 0 is the first day
        // button and index 2 the second.
        assertEquals("Выходные", ((TextView) dayButtons.getChildAt(2)).getText().toString());
        assertEquals("Будни", ((TextView) dayButtons.getChildAt(0)).getText().toString());
        dayButtons.getChildAt(0).performClick();

        DirectionsActivity directions = next(days, DirectionsActivity.class);
        ViewGroup dirButtons = directions.findViewById(R.id.directionsButtons);
        assertEquals("Вокзал - Речной причал", ((TextView) dirButtons.getChildAt(0)).getText().toString());
        assertEquals("Речной причал - Вокзал", ((TextView) dirButtons.getChildAt(2)).getText().toString());
        dirButtons.getChildAt(0).performClick();

        // Kept in toIntervals so that the very same Intent can open the screen a second time
        // further down.
        Intent toIntervals = shadowOf(directions).getNextStartedActivity();
        IntervalsActivity intervals = Robolectric.buildActivity(IntervalsActivity.class, toIntervals).setup().get();
        assertEquals("Автобус №437м", text(intervals, R.id.header_bus));
        assertEquals("Вокзал - Речной причал", text(intervals, R.id.header_direction));
        assertEquals("06:00", text(intervals, R.id.startTime));
        assertEquals("06:00 - 07:00: 12 мин", text(intervals, R.id.interval1));
        assertEquals("20:00 - 23:00: 18 мин", text(intervals, R.id.interval5));

        assertEquals("Добавить в избранное", choose(intervals, 0));
        assertEquals("Добавлено в избранное", ShadowToast.getTextOfLatestToast());
        // The favorites row holds the shown direction and day name, while the autoline row holds
        // the codes AB and bd for the same choice.
        assertEquals("Вокзал - Речной причал|Будни;AB|bd", rows());
        // Reached again later, the screen builds its view afresh and removes the row it finds.
        IntervalsActivity again = Robolectric.buildActivity(IntervalsActivity.class, toIntervals).setup().get();
        assertEquals("Удалить из избранного", choose(again, 0));
        assertEquals("Удалено из избранного", ShadowToast.getTextOfLatestToast());
        // ";" means both tables are empty again, so removal deletes from favorites and from
        // autoline.
        assertEquals(";", rows());
        // A fresh menu, prepared after the removal, offers adding again.
        assertEquals("Добавить в избранное", menu(again).findItem(0).getTitle().toString());
        // Item 1 leads home to VeniclesActivity.
        choose(again, 1);
        assertEquals(VeniclesActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void favoriteOpensStoredIntervals() {
        // Only create() runs at first, so the favorite is saved before the screen starts, resumes
        // and becomes visible.
        ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class).create();
        AutolineView saved = new AutolineView();
        saved.setElementId(502);
        saved.setNumber("509м");
        // Days "vd" is shown as "Выходные" on the row, and direction true gives the order start
        // name - end name.
        saved.setDays("vd");
        saved.setDirection(true);
        saved.setStartName("Лесная");
        saved.setEndName("Парк");
        saved.setStartTime("06:15");
        saved.setInterval1("06:15 - 07:00: 20 мин");
        new AutolineDao(controller.get()).saveFavorite(saved);
        FavoritesActivity favorites = controller.start().resume().visible().get();
        ListView list = favorites.findViewById(R.id.favoritesListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Интервалы движения", text(row, R.id.stop));
        assertEquals("Лесная - Парк", text(row, R.id.direction));
        assertEquals("Выходные", text(row, R.id.date));
        // Taken just before the click, so the equality check after opening covers only what
        // IntervalsActivity requested.
        int requests = Host.server().requests().size();
        // Position 0 with id 0 is the only saved row.
        list.performItemClick(row, 0, 0);

        // Read back as saved (A to B), from the database alone, and offered for removal, not again for adding.
        IntervalsActivity intervals = next(favorites, IntervalsActivity.class);
        assertEquals("Автобус №509м", text(intervals, R.id.header_bus));
        assertEquals("Лесная - Парк", text(intervals, R.id.header_direction));
        assertEquals("06:15", text(intervals, R.id.startTime));
        assertEquals("06:15 - 07:00: 20 мин", text(intervals, R.id.interval1));
        assertEquals(requests, Host.server().requests().size());
        assertEquals("Удалить из избранного", choose(intervals, 0));
        assertEquals(";", rows());
    }

    @Test
    public void otherRouteDaysNameEachDayAndOpenMosgortransDirections() {
        // Bus 34 of mosgortrans, with two more masks in its day list.
        RouteButton rb = new RouteButton();
        rb.setNumber("34");
        rb.setWay("34");
        Favorite favorite = new Favorite();
        favorite.setVenicle("avto");
        favorite.setNumber("34");
        Intent start = new Intent().putExtra("routeButton", rb).putExtra("favorite", favorite)
                .putExtra("url", "http://www.mosgortrans.org/pass3/request.ajax.php?type=avto");
        // The extra masks apply only while this DaysActivity is built; the finally block clears
        // them even if setup throws, so other tests see the default day list.
        Host.server().setExtraDayMasks("1000011", "1111110");
        DaysActivity days;
        try {
            days = Robolectric.buildActivity(DaysActivity.class, start).setup().get();
        } finally {
            Host.server().setExtraDayMasks();
        }
        ViewGroup dayButtons = days.findViewById(R.id.daysButtons);
        // Extra masks come first, each set bit named as a day from Monday on: 1000011 gives
        // Monday, Saturday and Sunday. The standard workday and weekend buttons follow at indexes
        // 4 and 6.
        assertEquals("Понедельник, Суббота, Воскресенье", ((TextView) dayButtons.getChildAt(0)).getText().toString());
        assertEquals("Понедельник, Вторник, Среда, Четверг, Пятница, Суббота", ((TextView) dayButtons.getChildAt(2)).getText().toString());
        assertEquals("Будни", ((TextView) dayButtons.getChildAt(4)).getText().toString());
        assertEquals("Выходные", ((TextView) dayButtons.getChildAt(6)).getText().toString());
        dayButtons.getChildAt(4).performClick();

        // The url and favorite go on to the mosgortrans directions, which show the route's two.
        ViewGroup dirButtons = next(days, com.gallavo.mostrans.activity.mosgortrans.DirectionsActivity.class).findViewById(R.id.directionsButtons);
        // Three children are two direction buttons with one spacer between them, which fill after
        // the server replies.
        Host.waitFor(() -> dirButtons.getChildCount() == 3);
    }

    /** The text of the layout's root view, a TextView with no id. */
    private static String content(Activity a) {
        // android.R.id.content holds the view set as content, so child 0 is the root of the
        // layout.
        return ((TextView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void noIntervalsAndFailedRequests() {
        // 503 "577м" has no weekend service: the intervals screen shows the no-intervals layout.
        AutolineRouteDetails details = new AutolineRouteDetails();
        details.setElementId(503);
        details.setNumber("577м");
        details.setDays("vd");
        IntervalsActivity intervals = Robolectric.buildActivity(IntervalsActivity.class, new Intent().putExtra("details", details)).setup().get();
        // A null header_bus means the intervals layout was never set on this screen.
        assertNull(intervals.findViewById(R.id.header_bus));
        assertEquals("Расписание недоступно", content(intervals));
        // Opened directly, NoIntervalsActivity shows the same text, so both paths end on one
        // message.
        NoIntervalsActivity none = Robolectric.buildActivity(NoIntervalsActivity.class).setup().get();
        assertEquals("Расписание недоступно", content(none));

        // An id the server does not know: HttpGetResult gives "", the directions screen says so and draws nothing.
        details.setElementId(599);
        // The same details object is reused with id 599, this time for DirectionsActivity.
        DirectionsActivity directions = Robolectric.buildActivity(DirectionsActivity.class, new Intent().putExtra("details", details)).setup().get();
        assertEquals("Ошибка соединения", ShadowToast.getTextOfLatestToast());
        // No direction buttons are added after the failed request.
        assertEquals(0, ((ViewGroup) directions.findViewById(R.id.directionsButtons)).getChildCount());
    }
}
