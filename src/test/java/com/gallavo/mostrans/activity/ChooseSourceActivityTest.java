package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.utils.SettingsUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Set;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ChooseSourceActivityTest {

    private static AlertDialog dialogTitled(String title) {
        for (Dialog d : ShadowAlertDialog.getShownDialogs()) {
            if (title.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) {
                return (AlertDialog) d;
            }
        }
        return null;
    }

    /** First start: change log, agreement, new notice, ad-free account, visitor ping, buttons and menu. */
    @Test
    public void firstStartThenSecondStart() {
        StandInServer server = Host.server();
        int visits = server.count("addVisitor");
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("donor@example.com", "com.google"));
        ChooseSourceActivity activity = Robolectric.buildActivity(ChooseSourceActivity.class).setup().get();
        Host.waitFor(() -> !Settings.isAdmobEnabled(activity));
        Host.waitFor(() -> activity.findViewById(R.id.notificationButton).getVisibility() == View.VISIBLE);
        assertTrue(server.count("addVisitor") > visits);
        assertTrue(((TextView) activity.findViewById(R.id.version)).getText().toString().startsWith("v "));
        assertTrue(dialogTitled(activity.getString(R.string.changelog_title)).isShowing());
        AlertDialog notice = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(shadowOf(notice).getMessage().toString().contains("трамвая № 17"));
        assertEquals(1, activity.getPreferences(Context.MODE_PRIVATE).getInt("notificationId", 0));

        AlertDialog agreement = dialogTitled(activity.getString(R.string.user_agreement));
        assertFalse(agreement.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        int items = activity.getResources().getStringArray(R.array.agreements).length;
        for (int i = 0; i < items; i++) {
            assertFalse(agreement.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
            shadowOf(agreement).clickOnItem(i);
        }
        assertTrue(agreement.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        agreement.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle(0);
        assertFalse(agreement.isShowing());
        assertTrue(SettingsUtils.getBoolean("agree", false, activity));

        activity.findViewById(R.id.transportmosru).performClick();
        assertEquals(com.gallavo.mostrans.activity.transportmosru.RoutesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.findViewById(R.id.favoritesButton).performClick();
        assertEquals(com.gallavo.mostrans.activity.transportmosru.FavoritesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Class<?>[] menu = {null, AboutActivity.class, DonateActivity.class, SettingsActivity.class};
        for (int id = 1; id <= 3; id++) {
            shadowOf(activity).clickMenuItem(id);
            assertEquals(menu[id].getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        }

        // Second start: agreed, the same notice id gives the plain icon and no dialog until it is tapped.
        int shown = ShadowAlertDialog.getShownDialogs().size();
        ChooseSourceActivity again = Robolectric.buildActivity(ChooseSourceActivity.class).setup().get();
        Host.waitFor(() -> again.findViewById(R.id.notificationButton).getVisibility() == View.VISIBLE);
        assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
        assertEquals(View.INVISIBLE, again.findViewById(R.id.newNotificationButton).getVisibility());
        again.findViewById(R.id.notificationButton).performClick();
        assertNotSame(notice, ShadowAlertDialog.getLatestDialog());
        assertTrue(shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString().contains("трамвая № 17"));
    }

    /** A negative notice id shows the plain icon only, no dialog. */
    @Test
    public void negativeNoticeIdShowsIconOnly() {
        StandInServer server = Host.server();
        server.setNoticeId(-1);
        try {
            Set<Thread> before = RoutesActivityTest.volleyThreads();
            ChooseSourceActivity activity = Robolectric.buildActivity(ChooseSourceActivity.class).setup().get();
            int shown = ShadowAlertDialog.getShownDialogs().size();
            Host.waitFor(() -> activity.findViewById(R.id.notificationButton).getVisibility() == View.VISIBLE);
            // The notice and visitor queues end once answered; only the ads check keeps its queue
            // (one cache and four network threads).
            Host.waitFor(() -> RoutesActivityTest.volleyThreads().stream().filter(t -> !before.contains(t)).count() <= 5);
            assertEquals(shown, ShadowAlertDialog.getShownDialogs().size());
            assertEquals(View.INVISIBLE, activity.findViewById(R.id.newNotificationButton).getVisibility());
        } finally {
            server.setNoticeId(1);
        }
    }
}
