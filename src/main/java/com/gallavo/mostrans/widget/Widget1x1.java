/*
 * Draws a 150 by 150 pixel widget showing a favorite's route number, a vehicle icon and an H:MM
 * countdown to its next departure. updateWidget finds the favorite key saved for the widget id in
 * the "widgets" JSON setting and reads that Favorite from Paper. It then scans the schedule
 * against the clock and pushes the bitmap through RemoteViews. onEnabled starts a repeating alarm
 * that broadcasts UPDATE_ALL_WIDGETS, onReceive turns that into a redraw of every instance, and
 * onDisabled cancels it.
 */
package com.gallavo.mostrans.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.Log;
import android.widget.RemoteViews;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.utils.SettingsUtils;

import io.paperdb.Paper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class Widget1x1 extends AppWidgetProvider {

    final String LOG_TAG = "myLogs";
    /**
     * Custom action shared by the alarm in onEnabled, its cancel in onDisabled and the check in
     * onReceive; all three must use this same string for the cancel to match.
     */
    final String UPDATE_ALL_WIDGETS = "update_all_widgets";

    public void onEnabled(Context context) {
        super.onEnabled(context);
        Log.d(LOG_TAG, "onEnabled");
        SharedPreferences sPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        // Auto-update counts as on when the preference has never been written.
        boolean autoUpdate = sPref.getBoolean("widgetAutoupdate", true);

        if(autoUpdate) {
            Intent intent = new Intent(context, Widget1x1.class);
            intent.setAction(UPDATE_ALL_WIDGETS);

            // Request code 0 with the same component and action is rebuilt in onDisabled, so that
            // PendingIntent compares equal there and alarm.cancel finds this alarm.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // RTC alarms use wall-clock time and do not wake the device; the first fires at once,
            // then every 10 000 ms.
            alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 10*1000, pending);
        }
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int i=0; i<appWidgetIds.length; i++) {
            updateWidget(context, appWidgetManager, appWidgetIds[i]);
        }
    }

    /**
     * Redraws one widget from scratch and makes a tap ask this provider to update just that id
     * again. The returns after the settings lookup and the key lookup leave the previously pushed
     * image in place.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        Intent intent = new Intent(context, Widget1x1.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetID });
        // The widget id as request code keeps a separate PendingIntent per widget; intents
        // differing only in extras would otherwise resolve to one PendingIntent holding the first
        // id array.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        widgetView.setOnClickPendingIntent(R.id.bigWidgetImageView, pIntent);

        Bitmap mutableBitmap = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setColor(0xFF005CA1);
        RectF rect = new RectF(0, 0, 150, 150);
        canvas.drawRoundRect(rect, 10, 10, paint);

        paint.setColor(Color.WHITE);
        RectF rect2 = new RectF(10, 10, 150 - 10, 150 - 10);
        canvas.drawRect(rect2, paint);

        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);

        JSONObject widgetSettings = SettingsUtils.getJson("widgets", context);

        if(widgetSettings == null) {
            return;
        }

        String favoriteKey = null;

        try {
            // The key is the widget id as a decimal string, as written by
            // WidgetConfigActivity.toWidget. A missing key throws, the exception is caught, and
            // favoriteKey stays null.
            favoriteKey = widgetSettings.getString(Integer.toString(widgetID));
        }
        catch (JSONException e) {
            e.printStackTrace();
        }

        if(favoriteKey == null) {
            return;
        }

        // Paper is initialised with this context before reading; the key is the one
        // WidgetConfigActivity saved from favorite.getKey().
        Paper.init(context);
        Favorite favorite = Paper.book().read(favoriteKey);


        String num = favorite == null ? null : favorite.getNumber();

        // A favorite without a number, or one removed from favorites, gets the red configure
        // prompt, wrapped at 95 px, instead of a schedule.
        if(num==null || num.length()==0) {
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(28);
            // The canvas shift by 10,10 puts the prompt's top-left at the inner corner of the blue
            // frame.
            StaticLayout layout = new StaticLayout(context.getResources().getString(R.string.configure_widget), textPaint, 100-5, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.7f, false);
            canvas.translate(10, 10);
            layout.draw(canvas);

            widgetView.setImageViewBitmap(R.id.bigWidgetImageView, mutableBitmap);
            appWidgetManager.updateAppWidget(widgetID, widgetView);
            return;
        }

        List<Times> timesList = favorite.getStop().getSchedule().getTimes();
        // Maps hour to minute strings in schedule order; a repeated hour replaces the earlier
        // minutes but keeps its first position.
        Map<Integer, String[]> times = new LinkedHashMap<>();

        for(Times t : timesList) {
            int hours = Integer.parseInt(t.getHour());
            String[] minutes = t.getMinutes().toArray(new String[t.getMinutes().size()]);
            times.put(hours, minutes);
        }

        int currHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int currMinutes = Calendar.getInstance().get(Calendar.MINUTE);


        // Milliseconds since midnight, to the minute: 14:30 gives 14*3 600 000 + 30*60 000 = 52
        // 200 000. Even 23:59 stays far below Integer.MAX_VALUE.
        int currTime = (currHours*60*60*1000) + (currMinutes*60*1000);
        int minTimeToArrival = Integer.MAX_VALUE - 1;
        int weHaveTransport = 0;

        // Earliest departure of the whole day, used for the wrap-around; starting at 23:59 means
        // an empty schedule counts down to 23:59 tomorrow.
        int minHours = 23;
        int minMinutes = 59;

        for (Map.Entry<Integer, String[]> entry : times.entrySet()) {
            int h = entry.getKey();

            for (String m : entry.getValue()) {

                if(m.contains("|")) {
                    m = m.substring(0, m.indexOf('|'));
                }

                // Only the text before any '|' and then before the first '-' is parsed, so "05-x"
                // and "05" both give minute 5.
                int minute = Integer.valueOf(m.split("-")[0]);

                // A lower hour resets both hour and minute; the next test then lowers the minute
                // within that same hour.
                if(h < minHours) {
                    minHours = h;
                    minMinutes = minute;
                }

                if(minHours == h && minute < minMinutes) {
                    minMinutes = minute;
                }

                int realTimeToArrival = 60*60*1000*h + 60*1000*minute;
                int diff = realTimeToArrival - currTime;

                // Strictly positive, so a departure in the current minute (diff 0) is skipped. At
                // 14:30 a 14:42 departure gives 52 920 000 - 52 200 000 = 720 000 ms.
                if (diff>0 && diff<minTimeToArrival) {
                    minTimeToArrival = diff;
                    weHaveTransport = 1;
                }
            }
        }

        // No departure left today: count up to the earliest one tomorrow
        if(weHaveTransport==0) {
            // At 23:50 with earliest departure 5:15: 86 400 000 - 85 800 000 + 18 900 000 = 19 500
            // 000 ms, that is 325 minutes.
            minTimeToArrival = 24*60*60*1000 - currTime + ((60*60*1000*minHours) + minMinutes*60*1000);
        }

        // The shown time is 40 s less than the computed gap: 720 000 ms becomes 680 000, which
        // floors to 11 minutes.
        minTimeToArrival -= 40*1000;

        int drawableId = 0;

        // Vehicle types 3 (bus), 0 (tram) and 2 (electrobus); any other type, or none, draws no icon.
        if(Objects.equals(favorite.getVehicleType(), 3)) {
            drawableId = R.drawable.icon_bus;
        }
        else if (Objects.equals(favorite.getVehicleType(), 0)) {
            drawableId = R.drawable.icon_tram;
        }
        else if (Objects.equals(favorite.getVehicleType(), 2)) {
            drawableId = R.drawable.icon_electrobus;
        }

        Bitmap drawable = BitmapFactory.decodeResource(context.getResources(), drawableId);

        int remainingMinutes = minTimeToArrival/60/1000;
        // No hour padding: 11 minutes gives "0:11", 324 gives "5:24".
        String formattedTime = remainingMinutes/60+":"+ (remainingMinutes%60 < 10 ? "0" : "") + remainingMinutes%60;


        RectF dst = new RectF(18,20,65,78);
        if (drawable != null) {
            canvas.drawBitmap(drawable, null, dst, null);
        }

        textPaint.setColor(Color.BLACK);
        int len = num.length();
        // Size and x shrink as the number grows: 1 char 45 at x 80, 2 chars 45 at x 75, 3 chars 40
        // at x 68, 4 or more 30 at x 68.
        textPaint.setTextSize(len>2 ? (len>3 ? 30 : 40) : 45);

        int numberX = len>1 ? num.length()>2 ? 68 : 75 : 80;

        canvas.drawText(num, numberX, 70, textPaint);

        textPaint.setColor(Color.RED);
        textPaint.setTextSize(40);
        canvas.drawText(formattedTime, 20, 120, textPaint);

        widgetView.setImageViewBitmap(R.id.bigWidgetImageView, mutableBitmap);
        appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // The whole object is read, edited and saved back, so other widgets' entries survive.
        JSONObject widgetSettings = SettingsUtils.getJson("widgets", context);
        // Drops the id-to-favorite entry written by WidgetConfigActivity.toWidget, for each id.
        for (int appWidgetId : appWidgetIds) widgetSettings.remove(Integer.toString(appWidgetId));
        SettingsUtils.saveJson("widgets", widgetSettings, context);
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");

        SharedPreferences sPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        boolean autoUpdate = sPref.getBoolean("widgetAutoupdate", true);

        if(autoUpdate) {
            Intent intent = new Intent(context, Widget1x1.class);
            intent.setAction(UPDATE_ALL_WIDGETS);

            // Rebuilt to equal the PendingIntent from onEnabled; cancel runs only if auto-update
            // is on now.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pending);
        }
    }

    public void onReceive(Context context, Intent intent) {
        // super routes the standard widget actions, including the tap's ACTION_APPWIDGET_UPDATE,
        // to onUpdate, onDeleted and the rest.
        super.onReceive(context, intent);

        SharedPreferences sPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        boolean autoUpdate = sPref.getBoolean("widgetAutoupdate", true);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        String action = intent.getAction();

        // Redraws every instance of this provider on the alarm tick, but only while auto-update is
        // on; turning it off stops redraws without cancelling the alarm.
        if (action.equalsIgnoreCase(UPDATE_ALL_WIDGETS) && autoUpdate) {
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

            for (int appWidgetID : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetID);
            }
        }
        else if (action.equalsIgnoreCase(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
        }
    }
}
