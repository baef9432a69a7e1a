/*
 * Reads and writes app preferences: the schedule ratio, two ad switches that default to on, and
 * the route-change text size. getScheduleRatio reads the activity's own preferences file directly,
 * with a default of 0. The other methods go through SettingsUtils under fixed keys, so a value
 * saved by a setter is read back by the getter that uses the same key.
 */
package com.gallavo.mostrans;

import android.app.Activity;
import android.content.Context;

import com.gallavo.mostrans.utils.SettingsUtils;

public class Settings {

    public static int getScheduleRatio(Activity activity) {
        return activity.getPreferences(Context.MODE_PRIVATE).getInt("scheduleRatio", 0);
    }

    public static void setAdmobEnabled(boolean enabled, Activity activity) {

        SettingsUtils.saveBoolean("admobEnabled", enabled, activity);
    }

    public static boolean isAdmobEnabled(Activity activity) {
        return SettingsUtils.getBoolean("admobEnabled", true, activity);
    }

    public static void setScheduleAdvEnabled(boolean enabled, Activity activity) {
        SettingsUtils.saveBoolean("schedule_adv", enabled, activity);
    }

    public static boolean isScheduleAdvEnabled(Activity activity) {
        return SettingsUtils.getBoolean("schedule_adv", true, activity);
    }

    public static int getRoutesChangeTextSize(Activity activity) {
        // Text size in sp of a route-change notice; 16 until a size has been saved.
        return SettingsUtils.getInt("routesChangeTextSize", 16, activity);
    }

    public static void setRoutesChangeTextSize(Activity activity, int size) {
        SettingsUtils.saveInt("routesChangeTextSize", size, activity);
    }
}
