/*
 * Opens settings from the start screen's menu and checks the theme, favorite source and widget
 * update radio groups. Opening the screen writes nothing, while each click writes its choice to
 * the mosgortrans preferences at once. Picking a theme finishes settings and restarts it with that
 * theme. The paused start screen, once resumed, restarts itself too. Themes are told apart by the
 * colour they give the colorSubtext attribute.
 */
package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.TypedValue;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private static int subtext(Activity activity) {
        // Resolves colorSubtext in the activity's current theme, following references, so that the
        // colours of two themes can be compared.
        TypedValue value = new TypedValue();
        activity.getTheme().resolveAttribute(R.attr.colorSubtext, value, true);
        return value.data;
    }

    @Test
    public void choicesSavedAndThemeChangeRestartsSettingsAndStartScreen() {
        Host.server();
        // The start screen is kept in a controller so it can be paused while settings is open and
        // resumed afterwards.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(3);
        Intent open = shadowOf(main.get()).getNextStartedActivity();
        // The start screen is paused here so that the resume at the end can react to the theme
        // change.
        main.pause();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, open).setup().get();
        SharedPreferences prefs = settings.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);

        // Opening shows the defaults and writes nothing.
        assertEquals(R.id.themeDark, ((RadioGroup) settings.findViewById(R.id.theme)).getCheckedRadioButtonId());
        assertEquals(R.id.online, ((RadioGroup) settings.findViewById(R.id.fav_source)).getCheckedRadioButtonId());
        assertEquals(R.id.auto_update, ((RadioGroup) settings.findViewById(R.id.widget_update)).getCheckedRadioButtonId());
        assertFalse(prefs.contains("theme") || prefs.contains("favSource") || prefs.contains("widgetAutoupdate"));

        // Offline and manual store false for favSource and widgetAutoupdate, and Online stores
        // true again. Each getBoolean default is the opposite value, so a missing key fails the
        // check.
        settings.findViewById(R.id.offline).performClick();
        settings.findViewById(R.id.manual_update).performClick();
        assertFalse(prefs.getBoolean("favSource", true));
        assertFalse(prefs.getBoolean("widgetAutoupdate", true));
        settings.findViewById(R.id.online).performClick();
        assertTrue(prefs.getBoolean("favSource", false));

        int dark = subtext(settings);
        // Light stores its style id under theme and finishes settings, which starts a new
        // SettingsActivity.
        settings.findViewById(R.id.themeLight).performClick();
        assertEquals(R.style.ThemeLight, prefs.getInt("theme", 0));
        assertTrue(settings.isFinishing());
        Intent restart = shadowOf(settings).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), restart.getComponent().getClassName());
        // The rebuilt screen reads both stored choices, so manual_update survives the restart.
        SettingsActivity again = Robolectric.buildActivity(SettingsActivity.class, restart).setup().get();
        assertEquals(R.id.themeLight, ((RadioGroup) again.findViewById(R.id.theme)).getCheckedRadioButtonId());
        assertEquals(R.id.manual_update, ((RadioGroup) again.findViewById(R.id.widget_update)).getCheckedRadioButtonId());
        int light = subtext(again);
        assertTrue(Color.red(((TextView) again.findViewById(R.id.themeLight)).getCurrentTextColor()) < 0x80); // dark on white
        assertTrue(light != dark);

        // Back on the start screen, resume notices the new theme and restarts with it.
        main.resume();
        // The resume finishes the old start screen and starts a new MainActivity, whose version
        // label uses the light theme's colorSubtext colour.
        assertTrue(main.get().isFinishing());
        Intent home = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        MainActivity restarted = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertEquals(light, ((TextView) restarted.findViewById(R.id.version)).getCurrentTextColor());
    }
}
