/*
 * Lists saved schedule favorites from the local database and sends each tap to one of three
 * schedule screens. onResume rebuilds the list through showFavorites whenever the activity comes
 * to the front, then restores the last tapped row kept in selectedPos. The options menu offers a
 * bulk refresh and a clear-all. The refresh downloads each favorite's schedule through its own
 * Volley queue, parsing HTML or JSON depending on the URL, and the callbacks post to the shared
 * Handler h, which drives the progress dialog pd. Deleting and clearing both go through
 * confirmation dialogs that write through dbHelper.
 */
package com.gallavo.mostrans.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.activity.autoline.IntervalsActivity;
import com.gallavo.mostrans.activity.privates.ScheduleActivity;
import com.gallavo.mostrans.adapter.FavoritesAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.dao.FavoriteDao;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.HtmlParser;
import com.gallavo.mostrans.utils.ScheduleUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesActivity extends Activity {
	/**
	 * Created once in onCreate and shared by the menu, refresh and delete code, each of which
	 * opens and closes its own database handle.
	 */
	DBHelper dbHelper;
	ProgressDialog pd;
	/**
	 * Created by updateFavorites before any request is sent; the callbacks in updateMosgortrans
	 * and updatePrivates post to it, so they rely on that order.
	 */
	Handler h;
	Intent intent;
	/**
	 * Read once in onCreate; it decides whether the banner is added and is passed to every new
	 * FavoritesAdapter.
	 */
	boolean isAccessibilityEnabled = false;
	/**
	 * Position of the last tapped row, applied again by onResume so the list reopens at it; starts
	 * at the top.
	 */
	int selectedPos = 0;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorites);

		dbHelper = new DBHelper(this);
		
		final RelativeLayout favorites = findViewById(R.id.favorites);
		final AccessibilityManager am = (AccessibilityManager) this.getSystemService(Context.ACCESSIBILITY_SERVICE);
		isAccessibilityEnabled = am.isEnabled();

		//Show ads only if accessibility services are disabled
		if (!isAccessibilityEnabled && Settings.isAdmobEnabled(this)) { 
			AdView adViewBottom = new AdView(this);
			adViewBottom.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
			adViewBottom.setAdSize(AdSize.BANNER);
			// The id is required because the list's ABOVE rule further down refers to the banner
			// by this id.
			adViewBottom.setId(R.id.admobId);
			RelativeLayout.LayoutParams bottomAdsLayoutParams = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
	        bottomAdsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	        bottomAdsLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
			
	        adViewBottom.setLayoutParams(bottomAdsLayoutParams);
			favorites.addView(adViewBottom);

			AdRequest adRequest = new AdRequest.Builder().build();
			// A NoClassDefFoundError while loading is swallowed so the screen still opens; the
			// banner view stays in the layout either way.
			try {
				adViewBottom.loadAd(adRequest);
			} catch (NoClassDefFoundError e) {

			}
			
			ListView list = findViewById(R.id.favoritesListView);
			RelativeLayout.LayoutParams listLayoutParams = (RelativeLayout.LayoutParams) list.getLayoutParams();
			// Anchors the list above the banner so its bottom rows are not covered.
			listLayoutParams.addRule(RelativeLayout.ABOVE, adViewBottom.getId());
			list.setLayoutParams(listLayoutParams);
		}
	}
	
	/**
	 * Clears the adapter first, so a list that has just become empty shows no stale rows; the
	 * empty-list message stays unless at least one favorite loads.
	 */
	private void showFavorites() {
		try {
			ListView listView = findViewById(R.id.favoritesListView);
			listView.setAdapter(null);
			TextView tv = findViewById(R.id.favorites_empty);
			tv.setText(R.string.favorites_empty);
			// Sort order comes from the favSort preference and falls back to time when none is
			// stored.
			String sort = getSharedPreferences("mosgortrans", MODE_PRIVATE).getString("favSort", "time");
			
			final FavoriteDao dao = new FavoriteDao(this);
			List<Favorite> list = dao.getFavorites(sort, false);
			if (list != null && list.size() > 0) {
				tv.setText("");
				Favorite[] favoriteArray = list.toArray(new Favorite[list.size()]);
				FavoritesAdapter adapter = new FavoritesAdapter(this, R.layout.favorites_list_item, favoriteArray, isAccessibilityEnabled);
				listView.setAdapter(adapter);
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
						// Remembered so that onResume scrolls back to this row when the user
						// returns.
						FavoritesActivity.this.selectedPos = position;
						Bundle bundle = new Bundle();
						// The Favorite is read from the tapped row view's tag, not taken from
						// favoriteArray by position.
						Favorite favorite = (Favorite) v.getTag();
				        // The frequency counter is raised on every tap, before the target screen
				        // is chosen.
				        dao.increaseFrequency(favorite.getId());
				        
				        // A non-null private id opens the privates schedule with isFromFavorite
				        // set; otherwise a stop named exactly like the intervals_fav string opens
				        // IntervalsActivity, and anything else opens the mosgortrans schedule.
				        if (favorite.getPrivateId() != null) {
							bundle.putBoolean("isFromFavorite", true);
							intent = new Intent(FavoritesActivity.this, ScheduleActivity.class);
				        } else {
				        	if (favorite.getStop().getName().equals(getResources().getString(R.string.intervals_fav))) {
				        		intent = new Intent(FavoritesActivity.this, IntervalsActivity.class);
				        	} else {
				        		intent = new Intent(FavoritesActivity.this, com.gallavo.mostrans.activity.mosgortrans.ScheduleActivity.class);
				        	}
				        }

						// Every target receives the whole Favorite as a serialized extra under the
						// key favorite.
						bundle.putSerializable("favorite", favorite);
						intent.putExtras(bundle);
						startActivity(intent);
					}


				});
				listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent,
							View v, int position, long id) {
						Favorite favorite = (Favorite) v.getTag();
						deleteFavorite(favorite);
						// Returning true consumes the long press, so the row's normal click
						// handler does not also fire.
						return true;
					}


				});
			}
		} catch (Exception e) {
			// Any failure while building the list is reduced to its message and written to
			// errorlog.txt, replacing the earlier contents; String.valueOf turns a null message
			// into the text null, and IO errors while logging are ignored.
			try {
				OutputStreamWriter oStream = new
						OutputStreamWriter(openFileOutput("errorlog.txt", MODE_PRIVATE));
				oStream.write(String.valueOf(e.getMessage()));
				oStream.close();
			} catch(IOException ioe) {
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is filled only when the favorites table has rows: update (id 0) also needs a
		// network connection at the moment the menu is built, while clear (id 1) does not. Cursor
		// and database are closed before returning.
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor result = db.query("favorites", null, null, null, null, null, null);
		if (result != null && result.getCount() > 0) {
			if (ConnectionUtils.isNetworkAvailable(this)) menu.add(0, 0, 0, R.string.update);
			menu.add(0, 1, 0, R.string.favorites_clear);
		}
        if (result != null) result.close();
        db.close();
        return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Ids 0 and 1 match the ids given to menu.add in onCreateOptionsMenu.
		switch (item.getItemId()) {
		case 0: {
			updateFavorites();
			break; 
		}  
		case 1: {
			clearFavorites();
			break; 
		}  
		};
		return super.onOptionsItemSelected(item);
	}

	private void updateFavorites() {
		if (ConnectionUtils.isNetworkAvailable(this)) {

			final FavoriteDao dao = new FavoriteDao(this);
			// A null sort argument fetches every favorite; the list size becomes the dialog
			// maximum.
			List<Favorite> favorites = dao.getFavorites(null, false);
			
			pd = new ProgressDialog(this);
			pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pd.setMax(favorites.size());
			// Stays indeterminate until the handler receives its first message and switches it
			// off.
			pd.setIndeterminate(true);
			pd.setTitle(R.string.routes_updating);
		    
			pd.show();

			// Each message advances the progress by one; the dialog closes once all favorites are processed
			h = new Handler() {
				public void handleMessage(Message msg) {
					pd.setIndeterminate(false);
					// The initial message counts as one step, and each finished request adds one
					// more. With two favorites, max is 2: the first message moves 0 to 1, the
					// first response moves 1 to 2, and the second response finds progress equal to
					// max and dismisses. With no favorites, the first message dismisses at once.
					if (pd.getProgress() < pd.getMax()) {
						int progress = pd.getProgress();
						pd.setProgress(0);
						pd.setProgress(progress + 1);
					} else {
						pd.dismiss();    
					}   
				}
			};

			// Sent before any request so that the bar leaves the indeterminate state and an empty
			// list closes the dialog straight away.
			h.sendEmptyMessage(0);

			new ScheduleUtils(dbHelper);

			for (Favorite item : favorites) {
				// URLs containing the host checked here are fetched as HTML pages; every other URL
				// is treated as a JSON source.
				if (item.getUrl().indexOf("www.mosgortrans.org") >= 0) updateMosgortrans(item);
				else {
					updatePrivates(item);
				}
			}
		}
	}
	
	/**
	 * Downloads one favorite's page, builds a Schedule from it and stores it against the favorite.
	 * A saved schedule, a schedule that cannot be built and a failed request each post one message
	 * to h, so the dialog counts this favorite in every one of these cases.
	 */
	public void updateMosgortrans(final Favorite favorite) {
		
    	if (ConnectionUtils.isNetworkAvailable(this)) {
    		// Each favorite gets its own request queue, stopped once its request has answered.
    		final RequestQueue queue = Volley.newRequestQueue(this);

    		StringRequest messageRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(favorite.getUrl()),
    				new Response.Listener<String>() {
    					@Override
    					public void onResponse(String answer) {
    						queue.stop();
    		                HtmlParser hp = new HtmlParser();

    		                // The parser's map of string lists is handed to getSchedule, and a
    		                // null result leads only to a toast, with nothing saved.
    		                Map<String, List<String>> timesMap = hp.getTimes(answer);
    		                
    		                final ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
		    		        Schedule schedule = scheduleUtils.getSchedule(timesMap, FavoritesActivity.this);
		    		        if (schedule == null) {
		    					Toast.makeText(FavoritesActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
		    					h.sendEmptyMessage(0);
		    		        } else {
		    		        	scheduleUtils.saveSchedule(favorite, schedule);
		    		        	h.sendEmptyMessage(0);
		    		        }
    					}
    				}, new Response.ErrorListener() {
    					@Override
    					public void onErrorResponse(VolleyError error) {
    						queue.stop();
    						Toast.makeText(FavoritesActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
    						h.sendEmptyMessage(0);
    					}
    				}
    				);
    		queue.add(messageRequest);

    	}
	}
	
	/**
	 * Follows the same flow as updateMosgortrans, except that the response is parsed as JSON and
	 * turned into the map by ScheduleUtils.getTimesMap.
	 */
	public void updatePrivates(final Favorite favorite) {
		
    	if (ConnectionUtils.isNetworkAvailable(this)) {
    		final RequestQueue queue = Volley.newRequestQueue(this);
    		
    		String url = favorite.getUrl();

    		StringRequest messageRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url),
    				new Response.Listener<String>() {
    					@Override
    					public void onResponse(String answer) {
    						queue.stop();
    		                try {
		    		        	JSONObject json = new JSONObject(answer);
		    		            
		    		            final ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
		    		        
		    		            Map<String, List<String>> timesMap = scheduleUtils.getTimesMap(json);
		    		            Schedule schedule = scheduleUtils.getSchedule(timesMap, FavoritesActivity.this);
		    		            
		    		            if (schedule == null) {
		    						Toast.makeText(FavoritesActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
		    						h.sendEmptyMessage(0);
		    		            } else {
		    		            	// The favorite's info is copied onto the freshly downloaded
		    		            	// schedule before it is saved.
		    		            	schedule.setInfo(favorite.getInfo());
		    		            	scheduleUtils.saveSchedule(favorite , schedule);
		    		            	h.sendEmptyMessage(0);
		    		            }
		    		        } catch (JSONException e) {
		    		            e.printStackTrace();
		    		            h.sendEmptyMessage(0);
		    		        }
    					}
    				}, new Response.ErrorListener() {
    					@Override
    					public void onErrorResponse(VolleyError error) {
    						queue.stop();
    						Toast.makeText(FavoritesActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
    						h.sendEmptyMessage(0);
    					}
    				}
    				);
    		queue.add(messageRequest);

    	}
	}
    
    /**
     * After confirmation, wipes the data through dbHelper.clear and finishes the activity instead
     * of rebuilding the list; the other button leaves everything as it was.
     */
    private void clearFavorites() {
		
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				// The negative button is labelled "yes"
				case DialogInterface.BUTTON_NEGATIVE:
					SQLiteDatabase db = dbHelper.getWritableDatabase();
			        dbHelper.clear(db);
			        db.close();
			        FavoritesActivity.this.finish();
			        Toast.makeText(FavoritesActivity.this, R.string.favorites_cleared, Toast.LENGTH_SHORT).show();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.really_clear).setNegativeButton(R.string.yes, dialogClickListener)
				.setPositiveButton(R.string.no, dialogClickListener).show();
    	
    }

	/**
	 * After confirmation, removes the favorite's row and its fav_schedule rows keyed by fav_id,
	 * then rebuilds the list through showFavorites.
	 */
	private void deleteFavorite(final Favorite favorite) {
		
    	DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				// The negative button is labelled "yes"
				case DialogInterface.BUTTON_NEGATIVE:
					SQLiteDatabase db = dbHelper.getWritableDatabase();
		            // With a null id nothing is deleted, yet the success toast and the refresh
		            // still run.
		            if (favorite.getId() != null) {
		            	db.delete("favorites", "id = ?", new String[]{String.valueOf(favorite.getId())});
		    			db.delete("fav_schedule", "fav_id = ?", new String[]{String.valueOf(favorite.getId())});
		            }
		            db.close();
		            Toast.makeText(FavoritesActivity.this, R.string.remove_success,
			                Toast.LENGTH_SHORT).show();
		            showFavorites();
					break;
				}
			}
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.sure_to_delete_item).setNegativeButton(R.string.yes, dialogClickListener)
				.setPositiveButton(R.string.no, dialogClickListener).show();
    	
    }

	@Override
	public void onResume() {
		// Rebuilding on every resume keeps the list in step with the database after the user
		// returns from another screen; the saved position is applied only after the new adapter is
		// set.
		super.onResume();
	    showFavorites();
	    ListView listView = findViewById(R.id.favoritesListView);
	    listView.setSelection(selectedPos);
	}
}
