/*
 * Draws a 230 by 300 pixel widget from SQLite data. The favorites row whose widget_id equals the
 * widget id supplies vehicle, number, stop name and row id, and fav_schedule rows with that fav_id
 * supply hours and comma-separated minutes. updateWidget computes the minutes to the next
 * departure, wrapping to tomorrow's earliest, and draws a heading, icon, number, countdown and
 * stop name. onEnabled starts a 60 s repeating alarm whose UPDATE_ALL_WIDGETS broadcast onReceive
 * turns into a redraw of every instance. onDisabled cancels that alarm and onDeleted unlinks rows.
 */
package com.gallavo.mostrans.widget;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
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

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;

import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class Widget2x2_back extends AppWidgetProvider {

    final String LOG_TAG = "myLogs";
    final String UPDATE_ALL_WIDGETS = "update_all_widgets";

	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(LOG_TAG, "onEnabled");
        SharedPreferences sPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        boolean autoUpdate = sPref.getBoolean("widgetAutoupdate", true);

        if(autoUpdate) {
            Intent intent = new Intent(context, Widget2x2_back.class);
            intent.setAction(UPDATE_ALL_WIDGETS);

            // Request code 0 and this action are rebuilt identically in onDisabled so its cancel
            // matches; the alarm repeats every 60 000 ms.
            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 60 * 1000, pending);
        }
	}

	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

		super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetID : appWidgetIds) {
            updateWidget(context, appWidgetManager, appWidgetID);
        }

	}

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetID) {
        Intent intent = new Intent(context, Widget2x2_back.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] { widgetID });
        // The widget id as request code gives each widget its own PendingIntent, so the tap
        // updates only that id.
        PendingIntent pIntent = PendingIntent.getBroadcast(context, widgetID, intent, 0);
        RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
        widgetView.setOnClickPendingIntent(R.id.bigWidgetImageView, pIntent);

        // The white panel spans y 20 to 210; the blue strip below it holds the stop name, drawn
        // from y 215.
        Bitmap mutableBitmap = Bitmap.createBitmap(230, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(mutableBitmap);
        Paint paint = new Paint();
        paint.setColor(0xFF005CA1);
        RectF rect = new RectF(0, 0, 230, 300);
        canvas.drawRoundRect(rect, 20, 20, paint);

        paint.setColor(Color.WHITE);
        RectF rect2 = new RectF(10, 20, 230 - 10, 210);
        canvas.drawRect(rect2, paint);

        TextPaint textPaint = new TextPaint();
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(20);

        DBHelper dbHelper = new DBHelper(context);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        String whereClause = "widget_id = " + widgetID;
        String num = null;
        String stop = null;
        String venicle = null;
        int favId = -1;

        try {
            Cursor cursor = db.query("favorites", null, whereClause, null, null, null, null);

            // No favorite is linked to this widget. The method closes the cursor and the database
            // and returns without updateAppWidget, so the old image stays.
            if (!cursor.moveToFirst()) {
                cursor.close();
                db.close();
                return;
            }

            // Only the first matching row is read; the column names are used as they stand.
            venicle = cursor.getString(cursor.getColumnIndex("venicle"));
            num = cursor.getString(cursor.getColumnIndex("number"));
            stop = cursor.getString(cursor.getColumnIndex("stop"));
            favId = cursor.getInt(cursor.getColumnIndex("id"));
            cursor.close();
        }
        catch (SQLiteException e) {
            // On an SQLiteException, createWidgetConfig and createWidgetTimes are called on the
            // same database. venicle stays null, so the configure prompt below is drawn.
            dbHelper.createWidgetConfig(db);
            dbHelper.createWidgetTimes(db);
            favId = -1;
        }

        // Also taken when the row's vehicle column is empty. The prompt wraps at 190 px from
        // 20,20, and the database is closed before the early return.
        if(venicle == null || venicle.length()==0) {
            textPaint.setColor(Color.RED);
            textPaint.setTextSize(28);

            String widgetText = context.getResources().getString(R.string.configure_widget);

            StaticLayout layout = new StaticLayout(widgetText, textPaint, 200-10, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.7f, false);
            canvas.translate(20, 20);
            layout.draw(canvas);
            db.close();
            widgetView.setImageViewBitmap(R.id.bigWidgetImageView, mutableBitmap);
            appWidgetManager.updateAppWidget(widgetID, widgetView);
            return;
        }

        // Wraps at 220 px under the panel; translating back restores the origin, so later
        // coordinates are absolute.
        StaticLayout layStop = new StaticLayout(stop, textPaint, 220, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.7f, false);
        canvas.translate(10, 215);
        layStop.draw(canvas);
        canvas.translate(-10, -215);

        // Rows come back in database order; column 2 is the hour and column 3 a ", "-joined list,
        // so "5, 20, 45" gives three minutes.
        Cursor cursor = db.query("fav_schedule", null, "fav_id = " + favId, null, null, null, null );

        Map<Integer, String[]> times = new LinkedHashMap<Integer, String[]>();

        if (cursor != null && cursor.getCount() > 0) {
            // moveToNext from the cursor's initial position visits the first row too.
            while (cursor.moveToNext()) {
                int hour = cursor.getInt(2);
                String[] minutes = cursor.getString(3).split(", ");
                times.put(hour, minutes);
            }
        }
        if (cursor != null) cursor.close();

        int currHours = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        int currMinutes = Calendar.getInstance().get(Calendar.MINUTE);


        // Milliseconds since midnight: 14:30 gives 52 200 000.
        int currTime = (currHours*60*60*1000) + (currMinutes*60*1000);
        int minTimeToArrival = Integer.MAX_VALUE - 1;
        int weHaveTransport = 0;

        int minHours = 23;
        int minMinutes = 59;

        for (Map.Entry<Integer, String[]> entry : times.entrySet()) {
            int h = entry.getKey();

            for (String m : entry.getValue()) {

                // Only the text before the first '|' is parsed as the minute.
                if(m.contains("|")) {
                    m = m.substring(0, m.indexOf('|'));
                }

                int realTimeToArrival = 60*60*1000*h + 60*1000*Integer.valueOf(m);

                // A lower hour resets the earliest hour and minute; the next test lowers the
                // minute within that hour.
                if(h < minHours) {
                    minHours = h;
                    minMinutes = Integer.valueOf(m);
                }

                if(minHours == h && Integer.valueOf(m) < minMinutes) {
                    minMinutes = Integer.valueOf(m);
                }

                int diff = realTimeToArrival - currTime;

                // Strictly positive, so a departure this minute is skipped. At 14:30 a 14:42
                // departure gives 720 000 ms.
                if (diff>0 && diff<minTimeToArrival) {
                    minTimeToArrival = diff;
                    weHaveTransport = 1;
                }
            }
        }

        // No departure left today: count up to the earliest one tomorrow
        if(weHaveTransport==0) {
            // At 23:50 with earliest departure 5:15: 86 400 000 - 85 800 000 + 18 900 000 = 19 500
            // 000 ms, 325 minutes.
            minTimeToArrival = 24*60*60*1000 - currTime + ((60*60*1000*minHours) + minMinutes*60*1000);
        }

        int drawableId = 0;

        // Vehicle codes are compared exactly as stored; any other value leaves drawableId 0.
        if(venicle.compareTo("avto") == 0) {
            drawableId = R.drawable.icon_bus;
        }
        else if (venicle.compareTo("trol") == 0) {
            drawableId = R.drawable.icon_trolleybus;
        }
        else if (venicle.compareTo("tram") == 0) {
            drawableId = R.drawable.icon_tram;
        }

        Bitmap transIcon = BitmapFactory.decodeResource(context.getResources(), drawableId);

        // No deduction here: 720 000 ms gives 12 minutes, and 325 minutes becomes the hours form
        // below.
        int remainingMinutes = minTimeToArrival/60/1000;

        String formattedTime = "";

        // Hours appear only from 60 minutes: 125 gives "2 " + hours text + " 5 " + mins text,
        // while 12 gives "12 " + mins text.
        if (remainingMinutes>59) {
            formattedTime = (remainingMinutes/60) + " " + context.getResources().getString(R.string.hours) + " ";
        }

        formattedTime += remainingMinutes%60 +
                        " " +
                        context.getResources().getString(R.string.mins);

        textPaint.setColor(Color.BLACK);
        textPaint.setTextSize(30);
        canvas.drawText(context.getResources().getString(R.string.to_arrive), 20, 45, textPaint);

        // The icon is scaled into a 60 by 60 box at 40,60, left of the route number.
        RectF dst = new RectF(40,60,100,120);
        canvas.drawBitmap(transIcon, null, dst, null);

        textPaint.setColor(Color.GRAY);
        textPaint.setTextSize(45);
        canvas.drawText(num, 110, 110, textPaint);

        textPaint.setColor(Color.RED);

        // Length depends on the hours and mins string resources; text over 7 chars gets 32 px at x
        // 20, shorter text 55 px at x 25.
        if(formattedTime.length() > 7) {
            textPaint.setTextSize(32);
            canvas.drawText(formattedTime, 20, 180, textPaint);
        }
        else {
            textPaint.setTextSize(55);
            canvas.drawText(formattedTime, 25, 180, textPaint);
        }

        // The database stays open through drawing and is closed only before the push.
        db.close();
        widgetView.setImageViewBitmap(R.id.bigWidgetImageView, mutableBitmap);
        appWidgetManager.updateAppWidget(widgetID, widgetView);
	}

    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);

        // Unlinks rather than deletes: every favorites row bound to a removed id gets widget_id
        // "-1", leaving the favorite itself in place.
        DBHelper dbHelper = new DBHelper(context);
        ContentValues cv;
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        for (int appWidgetID : appWidgetIds) {
            cv = new ContentValues();
            cv.put("widget_id", "-1");
            db.update("favorites", cv, " widget_id = " + appWidgetID, null);
        }

        db.close();
        Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
    }

    public void onDisabled(Context context) {
        super.onDisabled(context);
        Log.d(LOG_TAG, "onDisabled");

        SharedPreferences sPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        boolean autoUpdate = sPref.getBoolean("widgetAutoupdate", true);

        if(autoUpdate) {
            Intent intent = new Intent(context, Widget2x2_back.class);
            intent.setAction(UPDATE_ALL_WIDGETS);

            PendingIntent pending = PendingIntent.getBroadcast(context, 0, intent, 0);
            AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarm.cancel(pending);
        }
    }

    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

        SharedPreferences sPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
        boolean autoUpdate = sPref.getBoolean("widgetAutoupdate", true);

        String action = intent.getAction();

        // The custom tick redraws every instance of this provider, but only while auto-update is
        // on.
        if (action.equalsIgnoreCase(UPDATE_ALL_WIDGETS) && autoUpdate) {
            ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

            for (int appWidgetID : appWidgetIds) {
                updateWidget(context, appWidgetManager, appWidgetID);
            }
        }
    }
}
