/*
 * Reads and writes app settings by key in the private SharedPreferences file "mosgortrans", for
 * ints, longs, strings, booleans, and JSON objects stored as strings. The Activity overloads go
 * through the application context, and the Context overloads use the given context directly; every
 * write commits synchronously. The theme helpers read the "theme" key, which defaults to
 * ThemeDark.
 */
package com.gallavo.mostrans.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.gallavo.mostrans.R;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUtils {

    public static int getInt(String param, int defaultValue, Activity activity){
        // Each call fetches the preferences anew; the file name must match the Context overloads
        // for them to share values.
        return activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).getInt(param, defaultValue);
    }

    public static void saveInt(String param, int value, Activity activity){
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).edit();
        editor.putInt(param, value);
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit();
    }


    public static long getLong(String param, long defaultValue, Activity activity){
        return activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).getLong(param, defaultValue);
    }

    public static void saveLong(String param, long value, Activity activity){
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).edit();
        editor.putLong(param, value);
        editor.commit();
    }

    public static String getString(String param, String defaultValue, Activity activity){
        return activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).getString(param, defaultValue);
    }

    public static void saveString(String param, String value, Activity activity){
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).edit();
        editor.putString(param, value);
        editor.commit();
    }

    public static boolean getBoolean(String param, Boolean defaultValue, Activity activity){
        return activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).getBoolean(param, defaultValue);
    }

    public static void saveBoolean(String param, Boolean value, Activity activity){
        SharedPreferences.Editor editor = activity.getApplicationContext().getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).edit();
        editor.putBoolean(param, value);
        editor.commit();
    }

    public static JSONObject getJson(String param, Activity activity){
        // The null default lets a missing key be told apart from a stored value.
        String stored = getString(param, null, activity);
        JSONObject jsonObject = null;
        try {
            // A missing key gives an empty object; a stored string that is not valid JSON leaves
            // the result null.
            jsonObject = stored != null ?new JSONObject(stored): new JSONObject();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static JSONObject getJson(String param, Context context){
        // Defaults to "{}", and invalid stored JSON falls back to the empty object made below, so
        // this overload never returns null.
        String stored = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).getString(param, "{}");
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject = new JSONObject(stored);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    public static void saveJson(String param, JSONObject jsonObject, Activity activity){
        // Stored as the object's compact JSON text, which either getJson reads back.
        saveString(param, jsonObject.toString(), activity);
    }

    public static void saveJson(String param, JSONObject jsonObject, Context context){
        SharedPreferences.Editor editor = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE).edit();
        editor.putString(param, jsonObject.toString());
        editor.commit();
    }

    public static int getTheme(Activity activity){
        // The stored value is a style resource id; ThemeDark is used when none is saved.
        return SettingsUtils.getInt("theme", R.style.ThemeDark, activity);
    }

    public static boolean isThemeOld(Activity activity){
        // Compares resource ids, so only an exact ThemeOld selection counts.
        return getTheme(activity) == R.style.ThemeOld;
    }

}
