/*
 * Drives the start screen against the server returned by Host.server(). It covers the change log
 * and user agreement dialogs, the notice buttons, the visitor and clearRoutes requests, navigation
 * by buttons and menu, the update dialog, and the config sheet that sets the ads flag and the API
 * address. Server settings and ConnectionUtils.API_URL are static and outlive a test, so
 * resetServer puts them back after each one. The helpers find a showing dialog by its title, press
 * dialog buttons with the looper idled, and read which activity was started next.
 */
package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.activity.transportmosru.FavoritesActivity;
import com.gallavo.mostrans.activity.transportmosru.RoutesActivity;
import com.gallavo.mostrans.utils.ConnectionUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Request counts on this shared server can already be raised by earlier calls, so tests read a
     * count before acting and compare after.
     */
    private final StandInServer server = Host.server();

    @After
    public void resetServer() {
        // Restores the settings the other tests rely on: notice id 1, ads flag 1, published
        // version code 28 and whole-number values.
        server.setNoticeId(1);
        server.setAdsFlag(1);
        server.setPublishedVersionCode(28);
        server.setDecimalNumbers(false);
        // configSheetSetsAdsFlagAndApiAddressAndHidesNoticeFromId100 puts a stale address into
        // this static, so it is reset here.
        ConnectionUtils.API_URL = "http://api.mostrans.example/";
    }

    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Scans every dialog shown so far and returns the first one still showing whose title equals
     * the string resource, or null. String.valueOf turns a missing title into the text "null", so
     * the comparison never throws.
     */
    private static AlertDialog shown(int title) {
        String text = RuntimeEnvironment.getApplication().getString(title);
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && text.equals(String.valueOf(shadowOf(d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    private static String nextStarted(MainActivity activity) {
        // Each call consumes one queued started intent, so the navigation checks must run in click
        // order.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    /** Dialog buttons deliver their clicks through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        // The button's click handler runs only once the main looper is idled, so the caller sees
        // its effects right after this returns.
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void agree(AlertDialog agreement) {
        // The agreement list has three items, and the positive button stays disabled until all
        // three are clicked. This is checked before each click; the button is pressed only once it
        // is enabled.
        View yes = agreement.getButton(AlertDialog.BUTTON_POSITIVE);
        for (int i = 0; i < 3; i++) {
            assertFalse(yes.isEnabled());
            agreement.getListView().performItemClick(null, i, i);
        }
        assertTrue(yes.isEnabled());
        press(agreement, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void startScreenNoticeVisitorClearRoutesAndNavigation() {
        int visitors = server.count("addVisitor");
        int clears = server.count("clearRoutes");
        MainActivity activity = start();
        TextView version = activity.findViewById(R.id.version);
        assertEquals("v 1.6.1", version.getText().toString());
        assertNotNull(shown(R.string.changelog_title));
        // On a first start both the change log and the agreement are shown; agreeing stores
        // agree=true in the mosgortrans preferences.
        agree(shown(R.string.user_agreement));
        assertTrue(activity.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).getBoolean("agree", false));

        // A new notice id blinks; a tap shows its text and leaves the plain button.
        View blinking = activity.findViewById(R.id.newNotificationButton);
        // The notice check is asynchronous, so the test waits for the blinking button, which must
        // carry an animation.
        View plain = activity.findViewById(R.id.notificationButton);
        Host.waitFor(() -> blinking.getVisibility() == View.VISIBLE);
        assertNotNull(blinking.getAnimation());
        blinking.performClick();
        assertTrue(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString().startsWith("Внимание!"));
        assertEquals(View.INVISIBLE, blinking.getVisibility());
        assertEquals(View.VISIBLE, plain.getVisibility());
        // The visitor request is also asynchronous; the wait ends when the server has counted
        // exactly one more.
        Host.waitFor(() -> server.count("addVisitor") == visitors + 1);

        // Ten taps on the version label send one clearRoutes request, and the toast then shows ОК.
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        Host.waitFor(() -> "ОК".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(clears + 1, server.count("clearRoutes"));

        activity.findViewById(R.id.searchRouteButton).performClick();
        assertEquals(RoutesActivity.class.getName(), nextStarted(activity));
        activity.findViewById(R.id.favoritesButton).performClick();
        assertEquals(FavoritesActivity.class.getName(), nextStarted(activity));
        // Menu items are clicked by id: 3 opens settings, 2 opens donate and 1 opens about.
        shadowOf(activity).clickMenuItem(3);
        assertEquals(SettingsActivity.class.getName(), nextStarted(activity));
        shadowOf(activity).clickMenuItem(2);
        assertEquals(DonateActivity.class.getName(), nextStarted(activity));
        shadowOf(activity).clickMenuItem(1);
        assertEquals(AboutActivity.class.getName(), nextStarted(activity));

        // The next start: the notice already read shows the plain button, no change log, no agreement.
        ShadowDialog.reset();
        // Resetting ShadowDialog forgets the first start's dialogs, so getLatestDialog can show
        // that the second start opens none.
        MainActivity again = start();
        Host.waitFor(() -> again.findViewById(R.id.notificationButton).getVisibility() == View.VISIBLE);
        assertEquals(View.INVISIBLE, again.findViewById(R.id.newNotificationButton).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void changeLogShowsOnlyTheVersionsSinceTheLastSeen() {
        // Sets changelog_last_version to 1.6.0 in the default preferences file (package name plus
        // _preferences), so the log must list only 1.6.1.
        RuntimeEnvironment.getApplication().getSharedPreferences(
                RuntimeEnvironment.getApplication().getPackageName() + "_preferences", Context.MODE_PRIVATE)
                .edit().putString("changelog_last_version", "1.6.0").commit();
        start();
        String log = shadowOf(shown(R.string.changelog_title)).getMessage().toString();
        // The log text is the assertion message, so a failure shows what was listed.
        assertTrue(log, log.startsWith("1.6.1\n") && !log.contains("1.6.0"));
    }

    @Test
    public void agreementNoLeaves() {
        MainActivity activity = start();
        // Declining the agreement finishes the activity.
        press(shown(R.string.user_agreement), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateDialogWaitsForTheAgreementThenOpensTheStoreOrCancels() {
        // With 29 published, the first start stores it as latest_version_code while the agreement
        // is still open, and the update dialog must not appear before agreeing.
        server.setPublishedVersionCode(29);
        MainActivity first = start();
        SharedPreferences prefs = first.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        Host.waitFor(() -> prefs.getInt("latest_version_code", 0) == 29);
        assertNull(shown(R.string.new_update_available));
        agree(shown(R.string.user_agreement));

        // Agreed: the published code from the sheet brings the dialog; no store app gives a toast.
        prefs.edit().remove("latest_version_code").commit();
        // Removing the stored code makes this start learn it from the sheet again, so the dialog
        // comes only after the wait.
        start();
        Host.waitFor(() -> shown(R.string.new_update_available) != null);
        AlertDialog update = shown(R.string.new_update_available);
        // checkActivities(true) makes starting an intent that no activity resolves fail, which
        // produces the cannot_update toast; it is switched off again afterwards.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        press(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals(first.getString(R.string.cannot_update), ShadowToast.getTextOfLatestToast());
        assertFalse(update.isShowing());
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);

        // The stored higher code shows it at once on the next starts: Update opens the store, Cancel closes.
        MainActivity third = start();
        // The stored 29 brings the dialog at once; the positive button now starts an intent for
        // the store app's package pointing at this app's details page.
        press(shown(R.string.new_update_available), AlertDialog.BUTTON_POSITIVE);
        Intent store = shadowOf(third).getNextStartedActivity();
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=com.gallavo.mostrans", store.getDataString());
        // The fourth start checks that the negative button only closes the dialog.
        start();
        update = shown(R.string.new_update_available);
        press(update, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(update.isShowing());
    }

    @Test
    public void configSheetSetsAdsFlagAndApiAddressAndHidesNoticeFromId100() {
        // Publishes notice id 100 and ads flag 0 and puts a stale value in API_URL; one start must
        // restore the address, turn ads off and hide both notice buttons.
        server.setNoticeId(100);
        server.setAdsFlag(0);
        ConnectionUtils.API_URL = "http://stale.example/";
        int sheets = server.count("tq");
        MainActivity activity = start();
        Host.waitFor(() -> "http://api.mostrans.example/".equals(ConnectionUtils.API_URL) && !Settings.isAdmobEnabled(activity));
        // One start is expected to make three tq requests. Host.settle(500) then lets pending work
        // run before both buttons are checked invisible.
        Host.waitFor(() -> server.count("tq") == sheets + 3);
        Host.settle(500);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.newNotificationButton).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.notificationButton).getVisibility());
    }

    @Test
    public void adsFlagSentAsADecimalNumberIsRead() {
        // The server now sends sheet numbers in decimal form, and the ads flag must still be read
        // as off.
        server.setDecimalNumbers(true);
        server.setAdsFlag(0); // ads stay on until the flag is read
        MainActivity activity = start();
        Host.waitFor(() -> !Settings.isAdmobEnabled(activity));
    }
}
