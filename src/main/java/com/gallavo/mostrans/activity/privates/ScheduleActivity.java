/*
 * Shows the departure times at one stop for a chosen route, direction, day type and season, and
 * lets the user save the result as a favorite or remove it. onCreate reads the Favorite from the
 * intent extras and shows a loading dialog. It then either requests the schedule through Volley or
 * reads a stored copy through ScheduleUtils, and calls showSchedule when a schedule comes back.
 * showSchedule fills the header, the stop name and the time list. The favorite and schedule fields
 * are shared by showSchedule, favoriteAdd and favoriteRemove, and the options menu offers add or
 * remove by looking up the favorite's URL. Volume keys change a text-size offset that is kept in
 * preferences and reapplied in onResume.
 */
package com.gallavo.mostrans.activity.privates;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.HttpGetResult;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.activity.VeniclesActivity;
import com.gallavo.mostrans.adapter.TimesAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.dao.FavoriteDao;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.ScheduleUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleActivity extends Activity {

	/**
	 * Prefix for the route-name and stop-name lookups in showSchedule; getSchedule writes out its
	 * own query address.
	 */
	private String baseUrl = "http://lkcar.transport.mos.ru/ExternalService/api/schedule/";
	
	/**
	 * Comes from the intent extras and is changed in place: getSchedule caches the query URL on
	 * it, and showSchedule replaces the day, season and info codes with display text before
	 * favoriteAdd stores it.
	 */
	Favorite favorite;
	Schedule schedule;
	/**
	 * Offset in sp added to the base text sizes of 12 and 16; it stays 0 until onResume loads the
	 * saved value.
	 */
	int ratio;
	String url;
	DBHelper dbHelper;	
	private ProgressDialog progressDialog;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule);
		
		dbHelper = new DBHelper(this); 
		
		Bundle extras = getIntent().getExtras();
		// The intent must carry a Favorite under the "favorite" key.
		favorite = (Favorite) extras.get("favorite");
		boolean isFromFavorite = false;
		// When the extra is absent, isFromFavorite stays false, which sends a connected device
		// down the network path.
		if(extras.get("isFromFavorite")!=null){
			isFromFavorite=(boolean)extras.get("isFromFavorite");
		}
		ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
		
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(R.string.loading));
		progressDialog.setCancelable(false);
		progressDialog.show();
		

		if ( isNetworkAvailable() ) {
			
	    	SharedPreferences settings = getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
	    	boolean isOnline = settings.getBoolean("favSource", true);			
	    	// Opened from anywhere but favorites, a connected device always fetches. Opened from
	    	// favorites, it fetches only while the "favSource" preference is true, which is the
	    	// default. For example, opened from favorites with favSource false, the stored copy is
	    	// read even when online.
	    	if(isFromFavorite && isOnline || !isFromFavorite){
				try {
					getSchedule();
					// The request's listeners dismiss the loading dialog once it answers.
					return;
				} catch (ExecutionException e) {
					// If getSchedule throws, control falls through to the dismissal below with
					// nothing shown.
					e.printStackTrace();
				}
	    	}else{

				// Reads the stored schedule for this favorite; null means nothing is stored, and
				// the screen stays empty.
				schedule = scheduleUtils.getSchedule(favorite);
				if(schedule!=null)	
					showSchedule();
	    	}
		} else {
			schedule = scheduleUtils.getSchedule(favorite);
			if(schedule!=null)	
				showSchedule();
		} 
		 // The stored copy is shown by now. In the online path the listeners of getSchedule
		 // dismiss the dialog instead.
		 if(progressDialog != null) {
	            progressDialog.dismiss();
	            progressDialog = null;
	        }

	}

	
	private void showSchedule(){

		// A favorite without a database id has not been saved, so its header is built from server
		// lookups and its raw codes. A saved favorite reuses the HTML header it was stored with.
		if(favorite.getId() == null){
			String info = getResources().getString(R.string.timetable_bus)+" ";
			String route = getJsonValueFromUrl(baseUrl + "route/" + favorite.getPrivateId(), "routeName");
			// The route name and direction are escaped because the header is later rendered with
			// Html.fromHtml; the day and season texts come from resources and are appended as they
			// are.
			info += "<b>"+TextUtils.htmlEncode(route)+"</b>. "+getResources().getString(R.string.title_activity_direction)+" " + "<b>"+TextUtils.htmlEncode(String.valueOf(favorite.getDirection()))+"</b>";
			//register name of waypoint
			schedule.setName(getJsonValueFromUrl(baseUrl + "stop/" + favorite.getStop().getId(), "stopName"));
			
			
			//register name of days
			String days = getResources().getString(R.string.workdays);
			// Any day code other than exactly "WEEKEND" counts as workdays. The query URL was
			// already cached by getSchedule, so replacing the code with display text here does not
			// change the request.
			if(favorite.getDays().compareTo("WEEKEND")==0)
				days = getResources().getString(R.string.weekend_holidays);
			favorite.setDays(days);
			info += ", <b>"+days+"</b>";

			schedule.setInfo(info);
			
			//register name of season
			String season = getResources().getString(R.string.winter);
			// Winter dates are the default; only the exact code "SUMMER" switches the season text
			// and both dates.
			schedule.setDateStart(getResources().getString(R.string.from_october)); //from October
			schedule.setDateEnd(getResources().getString(R.string.to_april));  //to April
			if(favorite.getSeason().compareTo("SUMMER")==0){
				season = getResources().getString(R.string.summer);
				schedule.setDateStart(getResources().getString(R.string.from_may)); //from May
				schedule.setDateEnd(getResources().getString(R.string.to_september));		
			}
			favorite.setSeason(season);
			
			TextView textView = findViewById(R.id.info);
			if(schedule.getInfo()!=null){
				info = schedule.getInfo();
				StringBuilder dates = new StringBuilder();
				// The result looks like info + "&nbsp;" + from + " " + start + "&nbsp;" + to +
				// "&nbsp;" + end.
				dates.append("&nbsp;");
				if(schedule.getDateStart()!=null && schedule.getDateStart().length()>0)
					dates.append(getResources().getString(R.string.from)+" "+schedule.getDateStart()+"&nbsp;");
				if(schedule.getDateEnd()!=null && schedule.getDateEnd().length()>0)
					dates.append(getResources().getString(R.string.to) + "&nbsp;" + schedule.getDateEnd());		

				info += dates.toString();
				textView.setText(Html.fromHtml(info));
				// The final HTML is kept on both objects so that a favorite saved later can show
				// it through the else branch without any server lookups.
				favorite.setInfo(info);
				schedule.setInfo(info);
			}else
				textView.setText("");
		}else{
			TextView textView = findViewById(R.id.info);
			textView.setText(Html.fromHtml(favorite.getInfo()));
		}

		TextView textView = findViewById(R.id.waypoint);
		if(schedule.getName()!=null)
			textView.setText(schedule.getName());
		else
			textView.setText("");
		
		// An empty or missing time list leaves the list view unset and shows the update prompt in
		// its place.
		if(schedule.getTimes() != null && !schedule.getTimes().isEmpty()) {
			setListToView(schedule.getTimes(), schedule.getCurrent());
		} else {
			TextView updateFavorites = findViewById(R.id.updateFavorites);
			updateFavorites.setText(R.string.update_favorite);
		}
		
		textView = findViewById(R.id.legend);
		textView.setText(getResources().getString(R.string.caution));
		
	}
	
	
	/**
	 * Builds the query once and caches it on the favorite. A favorite that already has a URL
	 * reuses it unchanged. The result arrives asynchronously and dismisses the loading dialog:
	 * failures, JSON errors included, show a toast.
	 */
	private void getSchedule() throws ExecutionException{
		
		// The anonymous response listener captures this instance and uses it to parse the reply.
		ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
		
		StringBuilder url = new StringBuilder();
		// The query is built from the favorite's codes while they are still raw, before
		// showSchedule replaces them; vehicleTypeId is always 700. A day of "WEEKEND" produces
		// "?day=WEEKEND&directionId=…".
		if(favorite.getUrl()==null){
		    url.append("http://lkcar.transport.mos.ru/ExternalService/api/schedule/?");
		    url.append("day="+ favorite.getDays());
		    url.append("&directionId="+ favorite.getDirectionId());
		    url.append("&routeId="+ favorite.getPrivateId());
		    url.append("&season="+ favorite.getSeason());
		    url.append("&stopId="+ favorite.getStop().getId());
		    url.append("&vehicleTypeId="+ 700);
		    
		    favorite.setUrl(url.toString());
		    
		}
        
		if ( ConnectionUtils.isNetworkAvailable(this)) {
			
			// Each call creates its own queue, and whichever listener runs stops that queue after
			// the single reply.
			final RequestQueue queue = Volley.newRequestQueue(this);
			StringRequest scheduleRequest;
			// The request goes to the favorite's cached URL as returned by
			// ConnectionUtils.redirect.
			scheduleRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(favorite.getUrl()),
			    new Response.Listener<String>() {
			        @Override
			        public void onResponse(String response) {
			        	queue.stop();
			        	// The dialog is dismissed before parsing, so it closes whether parsing
			        	// succeeds or fails.
			        	progressDialog.dismiss();
			        	try {
			               JSONObject json = new JSONObject(response);
							Map<String, List<String>> map = scheduleUtils.getTimesMap(json);
							
							// ScheduleUtils builds the Schedule from the parsed times map; a null
							// result means the reply held no usable schedule.
							schedule = scheduleUtils.getSchedule(map, ScheduleActivity.this);
							if(schedule==null){
								Toast.makeText(ScheduleActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
							}else{
								showSchedule();
							}

						} catch (JSONException e) {
							e.printStackTrace();
							Toast.makeText(ScheduleActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
						}
			        }
			    }, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						queue.stop();
						progressDialog.dismiss();
						Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					}
				});
			queue.add(scheduleRequest);
				
	    }
		
	}

	
	private void setListToView(List<Times> timesList, Times current){

		ListView mListView = findViewById(R.id.timesListView);

		ArrayAdapter<Times> adapter = new TimesAdapter(this, R.layout.time_list_items, timesList);
		
		mListView.setAdapter(adapter);
		// Selects the entry equal to current, found by indexOf and therefore by equals, which
		// scrolls the list to it.
		mListView.setSelection(timesList.indexOf(current));

		
	}	

	
	
	/**
	 * Inserts the favorite and then saves its schedule under the new row id. Without a loaded
	 * schedule, or when the insert fails, nothing is added and the error is shown.
	 */
	private void favoriteAdd(){
		// Both the favorites row and the saved times need a loaded schedule, so nothing is written
		// without one.
		if(schedule == null){
			Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG).show();
			return;
		}
		try{
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			
			ContentValues cv = new ContentValues();
			cv.put("private_id", favorite.getPrivateId());
			cv.put("venicle", favorite.getVenicle());
			cv.put("number", favorite.getNumber());
			// The stop column stores the stop name held in the schedule, not the stop id.
			cv.put("stop", schedule.getName());
			cv.put("direction", favorite.getDirection());
			cv.put("days", favorite.getDays());
			cv.put("season", favorite.getSeason());
			cv.put("url", favorite.getUrl());
			cv.put("info", favorite.getInfo());
			cv.put("frequency", favorite.getFrequency());
			// insert returns the new row id, or -1 when the insert fails.
			int favId = (int) db.insert("favorites", null, cv);
			// The database is closed before saveSchedule, which gets its own access through
			// dbHelper.
			db.close();
			if(favId == -1){
				Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG).show();
				return;
			}
			// With the id set, a later showSchedule takes the saved-favorite branch, and
			// favoriteRemove can delete by id.
			favorite.setId(favId);
			
			ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
			// This runs only after a successful insert, so the schedule rows can refer to the new
			// favorite id.
			scheduleUtils.saveSchedule(favorite, schedule);

			Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
		    
		}catch(SQLException e){
			Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG).show();
		    
		}
	
	}

	
	/**
	 * A favorite without a URL is deleted by id, with its schedule rows. Otherwise every row with
	 * that URL is deleted with the schedule rows of those rows (and of the favorite's id when it
	 * has one). The toast counts only rows deleted from favorites.
	 */
	private void favoriteRemove(){
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		int result = 0;
		
		if(favorite.getUrl()==null) {
			result = db.delete("favorites", "id = ?", new String[]{String.valueOf(favorite.getId())});
			db.delete("fav_schedule", "fav_id = ?", new String[]{String.valueOf(favorite.getId())});
		} else{
			// Schedule rows go first because the subquery finds the ids through the favorites rows
			// with this URL; deleting favorites first would leave the subquery with nothing to
			// match.
			db.delete("fav_schedule", "fav_id in (select id from favorites where url = ?)", new String[]{favorite.getUrl()});
			result = db.delete("favorites", "url = ?", new String[]{favorite.getUrl()});
			if(favorite.getId()!=null){
				db.delete("fav_schedule", "fav_id = "+favorite.getId(), null);
			}
		}
		// Only the favorites delete counts toward result, so a removal that touched only
		// fav_schedule reports remove_error.
		Toast.makeText(this, result > 0 ? R.string.remove_success : R.string.remove_error, Toast.LENGTH_SHORT).show();
		
		db.close();
    
	}	
	

	
	
    /**
     * Runs HttpGetResult with the URL and "UTF-8", blocks on get() until the body arrives, and
     * reads one string field from it. For example, a body of {"stopName":"X"} with the parameter
     * "stopName" gives "X". A failed task or a missing field gives "".
     */
    private String getJsonValueFromUrl(String url, String parameter){
    	
    	AsyncTask<String, Void, String> task = new HttpGetResult().execute(url, "UTF-8");
       	String value = "";
    	try {
    		String body = task.get();
			JSONObject json = new JSONObject(body);
			value = json.getString(parameter);
		} catch (JSONException | ExecutionException | InterruptedException e) { 
			e.printStackTrace();
		}     	

		return value;
	}	
	    
    /**
     * Same as getJsonValueFromUrl but for a JSON array body: it reads the field from the object at
     * index, so index 0 reads the first element. An index out of range throws JSONException and
     * gives "".
     */
    private String getJsonArrayValueFromUrl(String url, String parameter, int index){
    	
    	AsyncTask<String, Void, String> task = new HttpGetResult().execute(url, "UTF-8");
       	String value = "";
    	try {
    		String body = task.get();
    		JSONArray json = new JSONArray(body);
			JSONObject item = (JSONObject)json.get(index);
			value = item.getString(parameter);
		} catch (JSONException | ExecutionException | InterruptedException e) { 
			e.printStackTrace();
		}     	

		return value;
	}	    
    
    
    private void zoom(int step){
		TextView info = findViewById(R.id.info);
		TextView waypoint = findViewById(R.id.waypoint);
		TextView legend = findViewById(R.id.legend);

		// Example: starting from 0, two calls with step 1 give ratio 2, which sets info and legend
		// to 14 and the stop name to 18.
		ratio += step;
		info.setTextSize(12+ratio);
		waypoint.setTextSize(16+ratio);
		legend.setTextSize(12+ratio);
		
		// commit writes synchronously to this activity's own preferences under "scheduleRatio".
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("scheduleRatio", ratio);
		editor.commit();

    }
	 
	
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
    	// The menu is rebuilt each time it is shown, so the add or remove title follows the
    	// current database state.
    	menu.clear();
		FavoriteDao dao = new FavoriteDao(this);
    	// A favorite without a URL is always offered for removal, because only a URL can be looked
    	// up.
    	if(favorite.getUrl()!=null){
    		Favorite res = dao.getByUrl(favorite.getUrl());
    		if(res!=null)
            	menu.add(0, 0, 0, R.string.favorite_remove);
    		else
            	menu.add(0, 0, 0, R.string.favorite_add);
    	}else
        	menu.add(0, 0, 0, R.string.favorite_remove);
    	
    	menu.add(1, 1, 1, R.string.home_screen);
    	
    	return super.onPrepareOptionsMenu(menu);
    
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	Intent intent;
    	
        switch (item.getItemId()) {

	        // Add and remove share item id 0, so the title text chosen in onPrepareOptionsMenu
	        // decides which action runs.
	        case 0:
	        	
	        	if(item.getTitle().toString().compareTo(getString(R.string.favorite_add))==0){
	        		this.favoriteAdd();
	        	}else if(item.getTitle().toString().compareTo(getString(R.string.favorite_remove))==0){
	        		this.favoriteRemove();
	        	}
	        	
	        	break;
	        case 1:
	        	
	        	intent = new Intent(this, VeniclesActivity.class);
	        	startActivity(intent);

	            break;
        
        }
        
        return super.onOptionsItemSelected(item);

    }
    
    
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when there is no active network, which counts as
	    // offline.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}


    
    
	@Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        
        boolean isUsed = false;
        
        // Each key event reaches this method, both the press and the release, so one press of a
        // volume key calls zoom twice and moves ratio by two.
        int keyCode = event.getKeyCode();
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                //increase textsize
                zoom(1);
                isUsed = true;
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                //decrease textsize
                zoom(-1);
                isUsed = true;
                break;

            default:
                // Every other key, back included, gets the default handling and its result.
                isUsed = super.dispatchKeyEvent(event);
                break;
        }

        return isUsed;

    }	
	 
    
    
    @Override
    public void onResume(){
		super.onResume();
		// The base sizes are 12 for the info and legend and 16 for the stop name, each plus the
		// saved offset.
		ratio = Settings.getScheduleRatio(this);
		TextView info = findViewById(R.id.info);
		TextView waypoint = findViewById(R.id.waypoint);
		TextView legend = findViewById(R.id.legend);
		
		info.setTextSize(12+ratio);
		waypoint.setTextSize(16+ratio);
		legend.setTextSize(12+ratio);	 
    }



}
