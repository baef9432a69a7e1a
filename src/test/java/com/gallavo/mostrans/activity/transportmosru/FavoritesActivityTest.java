/*
 * Robolectric tests of the favorites screen that build each favorite the way a user would. `add`
 * fetches the route and stop list from the test server behind `Host`, opens `ScheduleActivity` on
 * that stop and picks its first menu item, which stores the favorite in the Paper book. Small
 * helpers then drive `FavoritesActivity`: they read rows, tap rows, long-press rows into their
 * dialogs, press dialog buttons and collect tooltip popups. The tests cover sorting, opening
 * timetables online and offline, renaming, removing, clearing, grouping and the one-time
 * stop-order update. The `@After` method wipes the book, so every test starts with no favorites.
 */
package com.gallavo.mostrans.activity.transportmosru;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.accessibility.AccessibilityManager;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.MainActivity;
import com.gallavo.mostrans.activity.SettingsActivity;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.beans.eeee.Stop;
import com.gallavo.mostrans.utils.DateUtils;
import com.gallavo.mostrans.utils.StopsUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

    /**
     * Runs after each test, so favorites written by one test never show up in the next test's
     * list.
     */
    @After
    public void tearDown() {
        Paper.book().destroy(); // Paper keeps its book in a static field
    }

    /** Adds a favorite as the app does: the timetable of a stop of the route (next workday or weekend day), menu "add". */
    public static Favorite add(String routeId, int direction, String stopName, boolean weekend) throws Exception {
        // `routeId` must be on the server's route list; otherwise `route` stays null and the
        // `setDirection` call below throws.
        JSONArray routes = new JSONArray(api("routes"));
        Route route = null;
        for (int i = 0; i < routes.length(); i++) {
            // The ternary keeps the previous value when the id differs, so the last matching entry
            // wins and the loop never stops early.
            route = routes.getJSONObject(i).getString("id").equals(routeId) ? new Route(routes.getJSONObject(i)) : route;
        }
        // Asks for the stop list of the next workday or weekend day, for example
        // `stops/1034/0/<formatted date>` for `add("1034", 0, ..., false)`.
        JSONObject stops = new JSONObject(api("stops/" + routeId + "/" + direction + "/" + DateUtils.formatDate(DateUtils.getNextDate(null, weekend))));
        route.setDirection(direction);
        route.setLongName(stops.getString("longName"));
        route.setWeekend(weekend);
        // The stop name must match exactly; otherwise `findFirst().get()` throws
        // `NoSuchElementException`.
        Stop stop = StopsUtils.getStopsFromJson(stops).stream().filter(s -> s.getName().equals(stopName)).findFirst().get();
        // Route and stop are passed as the same two extras the stops screen sends, so
        // `ScheduleActivity` runs its usual path.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleActivity.class).putExtra("route", route).putExtra("stop", stop);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, intent).setup().get();
        // On a screen whose stop is not yet a favorite, item 0 adds it; `RouteChainTest` shows its
        // title is `favorite_add` before adding and `favorite_remove` after.
        schedule.onOptionsItemSelected(menu(schedule).findItem(0));
        return schedule.favorite;
    }

    private static String api(String path) throws Exception {
        // Reads the whole response and decodes it as UTF-8, so the Cyrillic stop names compare
        // equal to the literals in the tests.
        try (InputStream in = new URL(Host.server().address() + "/api.mostrans.example/" + path).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * The menu is filled through `onPrepareOptionsMenu`, so its items reflect the activity's
     * current state (add or remove, group or ungroup); callers rebuild it after each state change.
     */
    private static Menu menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static FavoritesActivity open() {
        // Each call builds a new activity through create, start and resume with no extras, so it
        // reads the favorites from Paper afresh.
        return Robolectric.buildActivity(FavoritesActivity.class).setup().get();
    }

    /** "number stop" of each row of the list. */
    private static List<String> rows(FavoritesActivity activity) {
        ListView list = activity.findViewById(R.id.favoritesListView);
        List<String> rows = new ArrayList<>();
        // When the list has no adapter the loop does not run and an empty list is returned.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate a new row for every index, so rows are
            // read even when they are not laid out on screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.number)).getText() + " " + ((TextView) row.findViewById(R.id.stop)).getText());
        }
        return rows;
    }

    /** Taps a row; returns the screen it starts (null if none, after a toast). */
    private static Intent tap(FavoritesActivity activity, int position) {
        ListView list = activity.findViewById(R.id.favoritesListView);
        // Clears earlier toasts, so the wait below and a null result reflect only this tap.
        ShadowToast.reset();
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        // A tap may fetch data in the background, so the main looper is advanced in 100 ms steps
        // until either a screen is started or a toast appears; `peek` leaves the started intent in
        // place for the line below.
        Host.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return shadowOf(activity).peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null;
        });
        // Consumes the started intent, or returns null when the tap only showed a toast.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Long press on a row, then the context menu item (0 rename, 1 remove); returns the dialog it opens. */
    private static AlertDialog longPress(FavoritesActivity activity, int position, int item) {
        ListView list = activity.findViewById(R.id.favoritesListView);
        // Uses `getChildAt`, so `position` must be a row that is already laid out; the listener
        // opens a list dialog whose entries are the context menu items.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
        // Idling after the item click lets the dialog that the item opens appear; that dialog then
        // becomes the latest one returned.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the work the button posts (dismiss, list refresh, toast) before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The popup windows shown (the tooltips): their text views. */
    private static List<TextView> popups() {
        // Idles first, so popups that were posted but not yet added to the window manager are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        List<TextView> popups = new ArrayList<>();
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View root = WindowManagerGlobal.getInstance().getRootView(name);
            while (root instanceof ViewGroup && ((ViewGroup) root).getChildCount() == 1) root = ((ViewGroup) root).getChildAt(0);
            if (root instanceof TextView) popups.add((TextView) root);
        }
        return popups;
    }

    @Test
    public void listsSortedAndOpensFreshTimetable() throws Exception {
        // Added out of display order, so the assertion below checks sorting and not insertion
        // order.
        add("1034", 0, "Школа № 5", false);
        add("2007", 0, "Завод", false);
        add("1034", 1, "Стадион", false);
        add("1034", 0, "Рынок", false);
        add("3100", 0, "Почта", false); // no digits: sorts as 0
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.favoritesButton).performClick();
        // Builds the favorites screen from the intent the main screen's button started, which also
        // checks that the button leads here.
        FavoritesActivity favorites = Robolectric.buildActivity(FavoritesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The expected list puts the digit-less "А" first, 7 before 34 (numeric, not text order),
        // and Школа № 5 before Стадион within 34, which is not name order.
        assertEquals(List.of("А Почта", "7 Завод", "34 Рынок", "34 Школа № 5", "34 Стадион"), rows(favorites));

        List<String> tooltips = new ArrayList<>();
        for (TextView popup : popups()) {
            tooltips.add(popup.getText().toString());
            // Clicking a tooltip dismisses it; the next open must then show none.
            popup.performClick();
        }
        // Two tooltips are expected, in window order: the group hint and then the rename hint.
        assertEquals(List.of(favorites.getString(R.string.tooltip_group_favorites), favorites.getString(R.string.tooltip_rename_favorite)), tooltips);
        open();
        assertEquals(List.of(), popups()); // each shown until dismissed once

        String stops = "stops/1034/0/" + DateUtils.formatDate(DateUtils.getNextDate(null, false));
        // Row 3 is "34 Школа № 5" (route 1034, direction 0, workday), so an online tap must
        // request this stop list once more rather than use the stored timetable.
        int asked = Host.server().count(stops);
        ScheduleActivity schedule = Robolectric.buildActivity(ScheduleActivity.class, tap(favorites, 3)).setup().get();
        assertEquals(asked + 1, Host.server().count(stops));
        assertEquals("Школа № 5", ((TextView) schedule.findViewById(R.id.stop)).getText().toString());
    }

    @Test
    public void onlineOpenToastsWhenStopOrRouteIsGone() throws Exception {
        Favorite gone = add("1034", 0, "Рынок", false);
        // The stored favorite is replaced by one whose stop name is missing from the server's stop
        // list, so the tap shows `no_such_stop` and starts nothing.
        Paper.book().delete(gone.getKey());
        gone.getStop().setName("Снесённая остановка");
        Paper.book().write(gone.getKey(), gone);
        assertNull(tap(open(), 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_such_stop), ShadowToast.getTextOfLatestToast());

        Paper.book().delete(gone.getKey());
        // A route id unknown to the server fails the fetch, and the screen reports it as
        // `connection_error`.
        gone.setRouteId("9999");
        Paper.book().write(gone.getKey(), gone);
        assertNull(tap(open(), 0));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void opensStoredTimetableWhenSourceIsOfflineOrNoNetwork() throws Exception {
        Favorite stored = add("3003", 0, "Кинотеатр «Октябрь»", true);
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Switches the app's source to offline through the settings screen; the request count is
        // the baseline for the end of the test.
        settings.findViewById(R.id.offline).performClick();
        int requests = Host.server().requests().size();
        Favorite opened = (Favorite) tap(open(), 0).getSerializableExtra("favorite");
        assertEquals(stored, opened);
        // The started screen gets the stored favorite itself, timetable included, rather than a
        // freshly loaded one.
        assertEquals(stored.getStop().getSchedule().getTimes().size(), opened.getStop().getSchedule().getTimes().size());

        settings.findViewById(R.id.online).performClick();
        // Back online but with no active network: the stored favorite is still used, and neither
        // tap reaches the server.
        shadowOf((ConnectivityManager) settings.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(stored, tap(open(), 0).getSerializableExtra("favorite"));
        assertEquals(requests, Host.server().requests().size());
    }

    @Test
    public void renamesFavorite() throws Exception {
        Favorite favorite = add("1902", 0, "Почта", false);
        FavoritesActivity favorites = open();
        // Item 0 of the context menu is rename; its dialog's view is the `EditText` filled below.
        AlertDialog rename = longPress(favorites, 0, 0);
        // The name is longer than 50 characters, so it checks the cut to its first 50.
        String name = "Домой после работы, через почту и мимо кинотеатра «Октябрь»";
        ((EditText) shadowOf(rename).getView()).setText(name);
        press(rename, AlertDialog.BUTTON_NEGATIVE); // "Ok"

        assertEquals(List.of("м2 " + name.substring(0, 50)), rows(favorites)); // at most 50, instead of the stop
        // Renaming rewrites the entry under the same key instead of adding a second one.
        assertEquals(List.of(favorite.getKey()), Paper.book().getAllKeys());
        assertEquals(name.substring(0, 50), ((Favorite) Paper.book().read(favorite.getKey())).getCustomName());
    }

    @Test
    public void removesFavoriteAfterConfirm() throws Exception {
        add("3003", 0, "Стадион", false);
        Favorite kept = add("1034", 0, "Рынок", false);
        FavoritesActivity favorites = open();
        ListView list = favorites.findViewById(R.id.favoritesListView);
        // Keeps the first row's color before the long press; after "no" the row must show the same
        // color again.
        int color = ((ColorDrawable) list.getChildAt(0).getBackground()).getColor();

        // Item 1 of the context menu is remove and opens a confirmation dialog.
        AlertDialog confirm = longPress(favorites, 0, 1);
        assertEquals(favorites.getString(R.string.sure_to_delete_item), shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_POSITIVE); // "no"
        assertEquals(2, Paper.book().getAllKeys().size());
        assertEquals(color, ((ColorDrawable) list.getChildAt(0).getBackground()).getColor());

        // Row 0 is the route 3003 favorite, so only the 1034 one must remain.
        press(longPress(favorites, 0, 1), AlertDialog.BUTTON_NEGATIVE); // "yes"
        assertEquals(favorites.getString(R.string.remove_success), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of(kept.getKey()), Paper.book().getAllKeys());
        assertEquals(List.of("34 Рынок"), rows(favorites));

        // Removing the last favorite shows the empty-list text.
        press(longPress(favorites, 0, 1), AlertDialog.BUTTON_NEGATIVE);
        TextView empty = favorites.findViewById(R.id.favorites_empty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(favorites.getString(R.string.favorites_empty), empty.getText().toString());
    }

    @Test
    public void clearsAllFavoritesAfterConfirm() throws Exception {
        add("1034", 0, "Рынок", false);
        add("3017", 0, "Депо", false);
        FavoritesActivity favorites = open();
        // Switches to grouped mode first, so clearing is checked from that mode; the menu is
        // rebuilt because item titles change.
        favorites.onOptionsItemSelected(menu(favorites).findItem(0)); // grouped
        Menu menu = menu(favorites);
        // Item 1 of the rebuilt menu is clear-all, which opens its own confirmation.
        favorites.onOptionsItemSelected(menu.findItem(1));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(favorites.getString(R.string.really_clear), shadowOf(confirm).getMessage().toString());
        press(confirm, AlertDialog.BUTTON_NEGATIVE); // "yes"

        assertEquals(List.of(), Paper.book().getAllKeys());
        // After clearing, the screen closes itself, and a reopened screen has no menu items.
        assertTrue(favorites.isFinishing());
        assertEquals(favorites.getString(R.string.favorites_cleared), ShadowToast.getTextOfLatestToast());
        favorites = open();
        assertEquals(0, menu(favorites).size());
        assertEquals(favorites.getString(R.string.favorites_empty), ((TextView) favorites.findViewById(R.id.favorites_empty)).getText().toString());
    }

    @Test
    public void groupsByRouteAndKeepsTheChoice() throws Exception {
        add("1034", 0, "Школа № 5", false);
        add("2007", 0, "Завод", false);
        add("1034", 1, "Стадион", false);
        add("1034", 0, "Рынок", false);
        FavoritesActivity favorites = open();
        favorites.onOptionsItemSelected(menu(favorites).findItem(0));
        // In grouped mode the flat list stays in the layout but is made invisible.
        assertEquals(View.INVISIBLE, favorites.findViewById(R.id.favoritesListView).getVisibility());
        ExpandableListAdapter groups = ((android.widget.ExpandableListView) favorites.findViewById(R.id.favoritesGroupedListView)).getExpandableListAdapter();
        // Route 7 and route 34 give two groups; group 1 holds the three route 34 favorites of both
        // directions.
        assertEquals(2, groups.getGroupCount());
        List<String> children = new ArrayList<>();
        for (int i = 0; i < groups.getChildrenCount(1); i++) {
            children.add(((Favorite) groups.getChild(1, i)).getStop().getName());
        }
        assertEquals(List.of("Стадион", "Рынок", "Школа № 5"), children); // by stop order

        // the last group's row has the closing line, and loses it when recycled for another group
        View row = groups.getGroupView(1, false, null, null);
        assertEquals(View.VISIBLE, row.findViewById(R.id.lastLine).getVisibility());
        // Passing the row back as convertView checks that a recycled row has its closing line
        // hidden again.
        row = groups.getGroupView(0, false, row, null);
        assertEquals(View.GONE, row.findViewById(R.id.lastLine).getVisibility());

        favorites = open();
        // The grouped choice outlives the activity: a new screen opens grouped, and its item 0
        // reads `favorites_ungroup`.
        assertEquals(View.VISIBLE, favorites.findViewById(R.id.favoritesGroupedListView).getVisibility());
        Menu menu = menu(favorites);
        assertEquals(favorites.getString(R.string.favorites_ungroup), menu.findItem(0).getTitle().toString());
        favorites.onOptionsItemSelected(menu.findItem(0));
        // Toggling back shows all four favorites as flat rows.
        assertEquals(4, rows(favorites).size());
    }

    @Test
    public void setsStopOrderFromServerOnce() throws Exception {
        add("1034", 0, "Школа № 5", true);
        add("1034", 0, "Рынок", true);
        add("2007", 0, "Завод", false);
        // `clearStopOrder` sets every stored ordinal to 0, which makes opening the screen fetch
        // stop lists again.
        clearStopOrder(); // as an older version stored them
        String stops = "stops/1034/0/" + DateUtils.formatDate(DateUtils.getNextDate(null, true));
        int asked = Host.server().count(stops);

        long before = stopLists();
        FavoritesActivity favorites = open();
        // `pd` is the screen's progress dialog; the wait ends once it is closed.
        Host.waitFor(() -> !favorites.pd.isShowing());
        assertEquals(asked + 1, Host.server().count(stops));
        Host.waitFor(() -> stopLists() >= before + 4); // both directions of both routes
        Host.settle(300);
        assertFalse("a late answer reopened the dialog", favorites.pd.isShowing());
        List<Integer> order = new ArrayList<>();
        for (String key : Paper.book().getAllKeys()) {
            Favorite f = Paper.book().read(key);
            // Packs ordinal and route number into one value, for example ordinal 2 on route 7
            // gives 207; sorting makes the result independent of key order.
            order.add(f.getStop().getOrdinal() * 100 + Integer.parseInt(f.getNumber()));
        }
        order.sort(null);
        // Route 7's stop gets ordinal 2 and the two route 34 stops get 3 and 4.
        assertEquals(List.of(207, 334, 434), order);

        clearStopOrder();
        // The ordinals are cleared again, yet a second open makes no request, so the update is
        // done only once.
        int requests = Host.server().requests().size();
        open();
        Host.settle(300);
        assertEquals(requests, Host.server().requests().size());
    }

    @Test
    public void stopOrderUpdateClosesItsDialogWhenARouteIsGoneOrHasNoTimetable() throws Exception {
        add("1034", 0, "Рынок", false);
        Favorite noWeekend = add("1091", 0, "Парк культуры", false);
        Favorite gone = add("2007", 0, "Завод", false);
        Paper.book().delete(noWeekend.getKey());
        Paper.book().delete(gone.getKey());
        // A workday-only route marked weekend gets no stops back, and route id 9999 is unknown to
        // the server.
        noWeekend.setWeekend(true); // the route runs on workdays only: no stops
        gone.setRouteId("9999"); // no longer on the server
        Paper.book().write(noWeekend.getKey(), noWeekend);
        Paper.book().write(gone.getKey(), gone);
        clearStopOrder();

        long before = stopLists();
        FavoritesActivity favorites = open();
        // Waits for six more stop-list requests, two for each of the three routes, so the dialog
        // is checked after every answer, including the empty and failing ones.
        Host.waitFor(() -> stopLists() >= before + 6);
        Host.settle(300);
        assertFalse(favorites.pd.isShowing());
    }

    @Test
    public void accessibleListShowsAFavoriteWithoutVehicleType() throws Exception {
        Favorite favorite = add("1034", 0, "Рынок", false);
        Paper.book().delete(favorite.getKey());
        // Clears the vehicle type and turns on accessibility, so the list has to build a row for a
        // favorite with no vehicle type.
        favorite.setVehicleType(null);
        Paper.book().write(favorite.getKey(), favorite);
        shadowOf((AccessibilityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACCESSIBILITY_SERVICE)).setEnabled(true);
        FavoritesActivity favorites = open();
        assertEquals(List.of("34 Рынок"), rows(favorites));
        favorites.onOptionsItemSelected(menu(favorites).findItem(0)); // grouped, same row
        ExpandableListAdapter groups = ((android.widget.ExpandableListView) favorites.findViewById(R.id.favoritesGroupedListView)).getExpandableListAdapter();
        // In grouped mode with accessibility on, the group row still shows the route number.
        assertEquals("34", ((TextView) groups.getGroupView(0, false, null, null).findViewById(R.id.fav_number)).getText().toString());
    }

    private static long stopLists() {
        // Counts every stop-list request the server has seen since it started, so callers compare
        // it with a count taken earlier.
        return Host.server().requests().stream().filter(r -> r.contains("/stops/")).count();
    }

    private static void clearStopOrder() {
        // Writes each favorite back under its own key with ordinal 0.
        for (String key : Paper.book().getAllKeys()) {
            Favorite f = Paper.book().read(key);
            f.getStop().setOrdinal(0);
            Paper.book().write(f.getKey(), f);
        }
    }
}
