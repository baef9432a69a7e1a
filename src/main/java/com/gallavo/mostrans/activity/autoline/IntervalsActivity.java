/*
 * Shows the start time, end time and five interval values of one autoline route in one direction.
 * The data comes from one of two places. One is a "details" extra, completed from the routeDetail
 * endpoint by reflection and wrapped in an AutolineView. The other, used when that extra is
 * absent, is a saved favorite loaded from AutolineDao by its id. The options menu is rebuilt
 * whenever it is prepared, and only when a view exists; its favorite item adds or removes the
 * route, found by a hash of number, days and direction.
 */
package com.gallavo.mostrans.activity.autoline;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavo.mostrans.HttpGetResult;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.VeniclesActivity;
import com.gallavo.mostrans.beans.AutolineRouteDetails;
import com.gallavo.mostrans.beans.AutolineView;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.dao.AutolineDao;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.JSONUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class IntervalsActivity extends Activity {

	AutolineRouteDetails details;
	AutolineView view;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_intervals);
		
		Bundle bundle = getIntent().getExtras();
		details = (AutolineRouteDetails) bundle.getSerializable("details");
		// Without "details", the screen was opened for a saved favorite, so the data comes from
		// the database and no request is made.
		if (details == null) {
			Favorite favorite = (Favorite) bundle.getSerializable("favorite");
			Integer id = favorite.getId();
			AutolineDao dao = new AutolineDao(this);
			view = dao.getById(id);
		}
		else {
			if (ConnectionUtils.isNetworkAvailable(this)) {
				AsyncTask<String, Void, String> task = new HttpGetResult().execute("http://transit-api.example/mosgortrans/routeDetail/" + details.getElementId(), "UTF-8");		
				try {
					String result = task.get();	
					if (result.isEmpty()) {						
						// An empty response swaps in the no-intervals layout and returns with view
						// still null, so the options menu stays empty.
						setContentView(R.layout.activity_no_intervals);
						return;
					}							
					Map<String, String> fieldsMap = JSONUtils.jsonToMap(result);
					
					// copy the received values into the matching fields of the route details
					for (Map.Entry<String,String> entry : fieldsMap.entrySet()) {
						String key = entry.getKey();
						String value = entry.getValue();
						Field field;
						try {
							// Unlike in DirectionsActivity, fields are looked up on
							// AutolineRouteDetails, and keys with no declared field there are
							// skipped silently.
							field = AutolineRouteDetails.class.getDeclaredField(key);
							field.setAccessible(true);
							if (key.compareTo("elementId") == 0) field.set(details, Integer.parseInt(value));
							else field.set(details, value);
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalAccessException e) {
							e.printStackTrace();
						} catch (NoSuchFieldException e) {
							
						}				
					}
					// AutolineView is built after the copy, so it sees the fetched values. An
					// empty view gets the no-intervals layout instead of the table.
					view = new AutolineView(details);
					if (view.isEmpty()) {						
						setContentView(R.layout.activity_no_intervals);
						return;
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				} catch (ExecutionException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				} catch (JSONException e) {
					e.printStackTrace();
					Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
				}	
			}
			else {
				Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
		}
		// The view stays null after no network, a failed request or a parse error, each with the
		// connection error shown. The layout then stays unfilled.
		if (view == null) {
			return;
		}
				
		TextView busHeader = findViewById(R.id.header_bus);
		// The header reads the bus label, "№" and the route number.
		busHeader.setText(getResources().getString(R.string.bus) + " №" + view.getNumber());
		TextView directionHeader = findViewById(R.id.header_direction);
		directionHeader.setText(view.getDirection());
		TextView startTime = findViewById(R.id.startTime);
		TextView endTime = findViewById(R.id.endTime);
		TextView interval1 = findViewById(R.id.interval1);
		TextView interval2 = findViewById(R.id.interval2);
		TextView interval3 = findViewById(R.id.interval3);
		TextView interval4 = findViewById(R.id.interval4);
		TextView interval5 = findViewById(R.id.interval5);
		startTime.setText(view.getStartTime());
		endTime.setText(view.getEndTime());
		interval1.setText(view.getInterval1());
		interval2.setText(view.getInterval2());
		interval3.setText(view.getInterval3());
		interval4.setText(view.getInterval4());
		interval5.setText(view.getInterval5());		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			// Item 0 is the favorite toggle, and which action runs is chosen by comparing its
			// title with the two strings onPrepareOptionsMenu may set. The menu has items only
			// when view is non-null, so view is set here.
			case 0:										
				AutolineDao autolineDao = new AutolineDao(this);							
				if (item.getTitle().toString().compareTo(getString(R.string.favorite_add)) == 0) {
					autolineDao.saveFavorite(view);
					// A failed insert leaves the favorite id at -1.
					if (view.getFavoriteId() == -1) Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG).show();
					else Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT).show();
				}
				else if (item.getTitle().toString().compareTo(getString(R.string.favorite_remove)) == 0) {
					// The row the menu found by hash: a view built from the network has no favorite id.
					int hash = autolineDao.getHash(view.getNumber(), view.getDays(), view.getDirection());
					autolineDao.delete(autolineDao.getByHash(hash).getFavoriteId());
					Toast.makeText(this, R.string.remove_success, Toast.LENGTH_SHORT).show();							
				}
				break;

			// Item 1, the home screen entry, opens VeniclesActivity.
			case 1:
				Intent intent = new Intent(this, VeniclesActivity.class);
				startActivity(intent);
				break;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is cleared on every prepare so items are not added twice, and the add or remove
		// title follows the database state after each change.
		menu.clear();
		if (view == null) {
			return super.onPrepareOptionsMenu(menu);
		}
		AutolineDao autolineDao = new AutolineDao(IntervalsActivity.this);
		// A row found by this hash means the route is already a favorite, so the toggle offers
		// removal.
		int hash = autolineDao.getHash(view.getNumber(), view.getDays(), view.getDirection());
		if (autolineDao.getByHash(hash) == null) {
			menu.add(0, 0, 0, R.string.favorite_add);					
		}
		else {
			menu.add(0, 0, 0, R.string.favorite_remove);
		}
		menu.add(1, 1, 1, R.string.home_screen);
		return super.onPrepareOptionsMenu(menu);
	}
}
