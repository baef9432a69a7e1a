/*
 * Drives VeniclesActivity under Robolectric against the local server that Host.server() returns.
 * The first test starts the screen and waits until the activity's preferences record notice id 1
 * and a request carrying the donaters sheet key has reached the server. It then clicks each
 * vehicle button, the favorites button and each menu item, and checks the Intent each one starts.
 * A second launch checks that the same notice is not shown again. The other tests check that the
 * server's ads flag turns the admob setting off, and that a favorites table left at version 28
 * gains two columns.
 */
package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class VeniclesActivityTest {

    /** Notice once per id, an unlisted account keeps ads on, vehicle buttons, favorites, menu and the server notice screen. */
    @Test
    public void startScreen() {
        StandInServer server = Host.server();
        // The account is of type com.google but is not one the app lists, so admobEnabled is
        // expected to stay true further down.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("other@example.com", "com.google"));
        VeniclesActivity activity = Robolectric.buildActivity(VeniclesActivity.class).setup().get();
        assertEquals(activity.getString(R.string.venicle_type), activity.getTitle().toString());
        // getInt falls back to 0, so the wait ends only once the activity has written 1 under
        // notificationId and the server has logged the sheet request.
        Host.waitFor(() -> activity.getPreferences(Context.MODE_PRIVATE).getInt("notificationId", 0) == 1
                && server.requests().stream().anyMatch(r -> r.contains("DONATERS_SHEET_KEY")));
        // Gives pending work another 1000 ms so the notice dialog exists before getLatestDialog is
        // read.
        Host.settle(1000);
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("трамвая № 17"));
        assertTrue(SettingsUtils.getBoolean("admobEnabled", false, activity));

        // buttons and types are parallel arrays: index i of one pairs with index i of the other,
        // so both must keep three entries in the same order.
        int[] buttons = {R.id.busButton, R.id.trolleybusButton, R.id.tramButton};
        String[] types = {"avto", "trol", "tram"};
        for (int i = 0; i < 3; i++) {
            activity.findViewById(buttons[i]).performClick();
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(RoutesActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(types[i], intent.getStringExtra("venicle"));
            assertEquals(types[i], ((Favorite) intent.getSerializableExtra("favorite")).getVenicle());
        }
        activity.findViewById(R.id.favoritesButton).performClick();
        assertEquals(FavoritesActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Class<?>[] menu = {RoutesChangeListActivity.class, AboutActivity.class, ServerSituationActivity.class,
                DonateActivity.class, SettingsActivity.class};
        Intent situation = null;
        // Menu item ids are taken as 0 to 4 in the order of the menu array; id 2 is
        // ServerSituationActivity, and its Intent is kept to build that screen after the loop.
        for (int id = 0; id < menu.length; id++) {
            shadowOf(activity).clickMenuItem(id);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(menu[id].getName(), intent.getComponent().getClassName());
            situation = id == 2 ? intent : situation;
        }
        // Built from the exact Intent the menu click started, so it carries whatever extras the
        // activity put there.
        ServerSituationActivity serverSituation = Robolectric.buildActivity(ServerSituationActivity.class, situation).setup().get();
        assertTrue(((TextView) serverSituation.findViewById(R.id.serverTextView)).getText().toString().startsWith("Сервер расписаний"));

        // The same notice id is not shown again.
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The wait below needs at least three more "tq" requests than this count, so the second
        // screen has made its queries before the dialogs are compared.
        int requests = server.count("tq");
        Robolectric.buildActivity(VeniclesActivity.class).setup();
        Host.waitFor(() -> server.count("tq") >= requests + 3);
        Host.settle(1000);
        // getLatestDialog returns the newest dialog, so getting the same object back means the
        // second launch opened none.
        assertEquals(notice, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void adsSwitchedOffBySheet() {
        StandInServer server = Host.server();
        // With flag 0 the setting should go off; the finally block sets it back to 1 so later
        // tests still see ads on.
        server.setAdsFlag(0);
        try {
            VeniclesActivity activity = Robolectric.buildActivity(VeniclesActivity.class).setup().get();
            Host.waitFor(() -> !Settings.isAdmobEnabled(activity));
        } finally {
            server.setAdsFlag(1);
        }
    }

    /** An older favorites table without private_id and season gets both columns. */
    @Test
    public void oldFavoritesTableGetsNewColumns() {
        // Writes the database file directly before the app touches it, so DBHelper later finds an
        // existing table and must upgrade it.
        java.io.File file = RuntimeEnvironment.getApplication().getDatabasePath("mosgortrans");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("create table favorites (id integer primary key autoincrement, venicle text, number text, stop text, "
                + "direction text, days text, url text, info text, legend text, date_start text, date_end text, "
                + "widget_id integer, frequency integer)");
        // Version 28 is the starting point that the activity's DBHelper open upgrades from.
        db.setVersion(28);
        db.close();
        Host.server();
        // The launch opens the database through DBHelper, which is where the new columns are
        // added.
        Robolectric.buildActivity(VeniclesActivity.class).setup();
        db = new DBHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
        try (Cursor cursor = db.query("favorites", null, null, null, null, null, null)) {
            // getColumnIndex returns -1 for an absent column, so these two checks pass only after
            // the upgrade has run.
            assertNotEquals(-1, cursor.getColumnIndex("private_id"));
            assertNotEquals(-1, cursor.getColumnIndex("season"));
        }
    }
}
