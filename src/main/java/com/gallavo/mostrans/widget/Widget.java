/*
 * Draws a 230x300 bitmap for each home-screen widget and pushes it through RemoteViews. The bitmap
 * shows the vehicle icon, route number, stop name and time until the next departure of the
 * favorite whose widget_id matches the widget. Departures come from that favorite's fav_schedule
 * rows, one hour per row with a comma-separated list of minutes. onEnabled starts a repeating
 * one-minute alarm that broadcasts UPDATE_ALL_WIDGETS to this class, and onReceive redraws every
 * widget when it arrives. onDisabled cancels the alarm by rebuilding an identical PendingIntent,
 * with the same class, action and request code 0.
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
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.text.Layout.Alignment;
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

//The widget class
public class Widget extends AppWidgetProvider {

	final String LOG_TAG = "myLogs"; //For developer logs
	/**
	 * onEnabled, onDisabled and onReceive must all use this same action, or the alarm could not be
	 * matched or cancelled.
	 */
	final String UPDATE_ALL_WIDGETS = "update_all_widgets";
	
	//Called when the widget is created first time. Set the alarm to update the widget
	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		Log.d(LOG_TAG, "onEnabled");
		SharedPreferences sharedPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
		// The preference defaults to true when it has never been set.
		boolean autoUpdate = sharedPref.getBoolean("widgetAutoupdate", true);
		
		if (autoUpdate){
			Intent intentAlarm = new Intent(context, Widget.class);
			intentAlarm.setAction(UPDATE_ALL_WIDGETS);
			PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
			
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			// The first broadcast fires at once and then every 60,000 ms. An RTC alarm does not
			// wake a sleeping device.
			alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis(), 1000 * 60, pIntentAlarm);
		}
	}

	//Called when the widget is updated
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		for (int i = 0; i < appWidgetIds.length; i++){			
			this.updateWidget(context, appWidgetManager, appWidgetIds[i]);
		}
		
	}
	
	//Special method for updating the widget
	public void updateWidget(Context context, AppWidgetManager appWidgetManager,
			int appWidgetId){
		//Create pending intent to update widget on click
		Intent updateIntent = new Intent(context, Widget.class);
		updateIntent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
		int[] ids = new int[] {appWidgetId};
		updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
		// The widget id is used as the request code so that each widget gets its own
		// PendingIntent. With flags 0, intents that differ only in extras would share one
		// PendingIntent and all carry the first widget's id.
		PendingIntent pIntent = PendingIntent.getBroadcast(context, appWidgetId, updateIntent, 0);
		
		//Create views
		RemoteViews widgetLayout = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
		widgetLayout.setOnClickPendingIntent(R.id.bigWidgetImageView, pIntent);
		
		//Create image that contains all the info in the widget
		Bitmap canvasBitmap = Bitmap.createBitmap(230, 300, Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasBitmap);
		
		Paint paint = new Paint();
		paint.setColor(0xff005ca1);
		canvas.drawRoundRect(new RectF(0, 0, 230, 300), 20, 20, paint);
		paint.setColor(Color.WHITE);
		canvas.drawRect(new RectF(10, 20, 220, 210), paint);
		
		TextPaint textPaint = new TextPaint();
		textPaint.setStyle(Style.FILL);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextSize(20);
		
		
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		String trans = null;
		String transNumber = null;
		String stopName = null;
		int favoriteId = -1;
		
		
		Cursor res;
		
		// If the query throws, the helper's widget tables are created on this database. trans then
		// stays null, so the configure message below is drawn.
		try {
			//First get the transport venicle that is linked with the widget
			res = db.query("favorites", null, "widget_id = " + appWidgetId, null, null, null, null);
			if (res.moveToFirst()){
				trans = res.getString(res.getColumnIndex("venicle"));
				transNumber = res.getString(res.getColumnIndex("number"));
				stopName = res.getString(res.getColumnIndex("stop"));
				favoriteId = res.getInt(res.getColumnIndex("id"));
				res.close();
			} else {
				res.close();
				db.close();
				return;
			}
		}catch (SQLiteException e){
			//If there is error create configuration database for the widget
			dbHelper.createWidgetConfig(db);
			dbHelper.createWidgetTimes(db);
			
		}
		
		
		//If there are no venicle and it hasn't be configured yet, show message and exit
		if (trans == null || trans.length() == 0){
			textPaint.setColor(Color.RED);
			textPaint.setTextSize(28);
			StaticLayout sl = new StaticLayout(context.getResources().getString(R.string.configure_widget), textPaint, 190, Alignment.ALIGN_NORMAL, 1, 0.7f, false);
			canvas.translate(20, 20);
			sl.draw(canvas);
			
			db.close();
			widgetLayout.setImageViewBitmap(R.id.bigWidgetImageView, canvasBitmap);
			appWidgetManager.updateAppWidget(appWidgetId, widgetLayout);
			return;
		}
		
		
		//Write chosen stop below
		StaticLayout sl = new StaticLayout(stopName, textPaint, 220, Alignment.ALIGN_NORMAL, 1, 0.7f, false);
		// The canvas is shifted down to y 215 and shifted back, so later drawing uses the panel's
		// coordinates.
		canvas.translate(10, 195+20);
		sl.draw(canvas);
		canvas.translate(-10, -195-20);
		
		// Columns 2 and 3 are read by position as hour and minutes, so this depends on the
		// fav_schedule column order. A repeated hour replaces the earlier row in the map.
		res = db.query("fav_schedule", null, "fav_id = "+favoriteId, null, null, null, null);
		Map<Integer, String[]> times = new LinkedHashMap<Integer, String[]>();
		
		if (res != null && res.getCount() > 0){
			while (res.moveToNext()){
				int hour = res.getInt(2);
				String minArray[] = res.getString(3).split(", ");
				
				times.put(hour, minArray);
			}
		}
		if (res != null) res.close();
		
		// The sentinel marks "no later departure found today". Times are milliseconds since
		// midnight, and seconds are ignored; for example, 14:05 gives 50,700,000.
		int minDiff = Integer.MAX_VALUE - 1; //Minimum of time differences between schedule and current time
		Calendar calendar = Calendar.getInstance(); //Current time
		int currTime = calendar.get(Calendar.HOUR_OF_DAY) * 3600 * 1000;
		currTime += calendar.get(Calendar.MINUTE) * 60 * 1000;
		
		
		// minHour and minMin track the earliest departure of the day. They are needed when the
		// next departure is tomorrow.
		int minHour = 23;
		int minMin = 59;
		
		for (Map.Entry<Integer, String[]> entry : times.entrySet()){
			
			int hour = entry.getKey();
			String mins[] = entry.getValue();
			
			for (String minute : mins){
				// Any suffix after '|' is cut off so that only the minute number is parsed.
				if (minute.contains("|")) minute = minute.substring(0, minute.indexOf('|'));
				
				int min = Integer.valueOf(minute);
				
				if (hour < minHour){
					minHour = hour;
					minMin = min;
				}
				if (minHour == hour && min < minMin){
					minMin = min;
				}
				
				
				int diff = min * 60 * 1000;
				diff += hour * 3600 * 1000;
				diff -= currTime;
				
				
				// Only departures strictly in the future count; a departure in the current minute
				// gives 0 and is skipped. For example, 14:20 at 14:05 gives 900,000 ms, which is
				// 15 minutes.
				if (diff > 0 && diff < minDiff) minDiff = diff;
			}
		}
		
		// With no later departure today, the wait runs to the earliest departure tomorrow. For
		// example, at 23:50 with a first departure at 05:30: 86,400,000 − 85,800,000 + 19,800,000
		// = 20,400,000 ms, which shows as 5 hours 40 mins. An empty schedule counts to 23:59
		// tomorrow.
		if (minDiff == (Integer.MAX_VALUE - 1)){
			int minTime = minHour * 3600 * 1000;
			minTime += minMin * 60 * 1000;
			minDiff = (24*3600*1000) - currTime + minTime;
		}
		
		// Any other vehicle value leaves id at 0.
		int id = 0;
		if (trans.compareTo("avto") == 0){
			id = R.drawable.icon_bus;
		} else if (trans.compareTo("trol") == 0){
			id = R.drawable.icon_trolleybus;
		} else if (trans.compareTo("tram") == 0){
			id = R.drawable.icon_tram;
		}
		
		Bitmap transIcon = BitmapFactory.decodeResource(context.getResources(), id);
		
		//Create time string
		String time = ""; 
		// The wait is cut to whole minutes, and the hours part is shown only from 60 minutes
		// upward.
		minDiff /= (60*1000);
		if (minDiff > 59) time += (minDiff/60) + " " + context.getResources().getString(R.string.hours) + " ";
		time += (minDiff%60) + " " + context.getResources().getString(R.string.mins);
		
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(30);
		canvas.drawText(context.getResources().getString(R.string.to_arrive), 20, 45, textPaint);
		
		canvas.drawBitmap(transIcon, null, new RectF(40, 60, 100, 120), null);
		
		textPaint.setColor(Color.GRAY);
		textPaint.setTextSize(45);
		canvas.drawText(transNumber, 110, 110, textPaint);
		
		textPaint.setColor(Color.RED);
		// Strings over 7 characters, which in practice means those with hours, are drawn in a
		// smaller font. The cut-off depends on the length of the translated strings.
		if (time.length() > 7){
			textPaint.setTextSize(32); 
			canvas.drawText(time, 20, 180, textPaint);
		} else {
			textPaint.setTextSize(55);
			canvas.drawText(time, 25, 180, textPaint);
		}
		
		
		db.close();
		
		widgetLayout.setImageViewBitmap(R.id.bigWidgetImageView, canvasBitmap);
		appWidgetManager.updateAppWidget(appWidgetId, widgetLayout);
	}
	
	
	//Called when user delete the widget
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
		
		//The widget is linked to favorite so update the favorites table
		DBHelper dbHelper = new DBHelper(context);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Each removed widget's favorite gets widget_id -1, so it is offered again in the widget
		// picker.
		for (int widgetId : appWidgetIds){
			ContentValues cv = new ContentValues();
			cv.put("widget_id", "-1");
			
			db.update("favorites", cv, " widget_id = " + widgetId, null);
		}
		
		db.close();
		
		Log.d(LOG_TAG, "onDeleted " + Arrays.toString(appWidgetIds));
	}

	//Called when the last widget is deleted. Delete the alarm. 
	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
		Log.d(LOG_TAG, "onDisabled");
		
		SharedPreferences sharedPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
		boolean autoUpdate = sharedPref.getBoolean("widgetAutoupdate", true);
		
		if (autoUpdate){
			Intent intentAlarm = new Intent(context, Widget.class);
			intentAlarm.setAction(UPDATE_ALL_WIDGETS);
			PendingIntent pIntentAlarm = PendingIntent.getBroadcast(context, 0, intentAlarm, 0);
			
			AlarmManager alarmMgr = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);
			alarmMgr.cancel(pIntentAlarm);
		}
	}

	
	//Here the alarm call is processed to update the widget
	@Override
	public void onReceive(Context context, Intent intent) {
		// super dispatches the standard widget broadcasts to onUpdate, onDeleted and the other
		// callbacks; the check below handles only the alarm action.
		super.onReceive(context, intent);
		
		SharedPreferences sharedPref = context.getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
		boolean autoUpdate = sharedPref.getBoolean("widgetAutoupdate", true);
				
		//Get the intent and if it is our call than update widgets
		if (intent.getAction().equalsIgnoreCase(UPDATE_ALL_WIDGETS) && autoUpdate) {		     
			
			ComponentName thisAppWidget = new ComponentName(context.getPackageName(), getClass().getName());
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			int[] appWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);

			for (int appWidgetID : appWidgetIds) {
		         updateWidget(context, appWidgetManager, appWidgetID);
		      }
		}
		
	}
	
	

}
