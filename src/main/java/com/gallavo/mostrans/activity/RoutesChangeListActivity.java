package com.gallavo.mostrans.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.gallavo.mostrans.HttpPostResult;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.RoutesChangeAdapter;
import com.gallavo.mostrans.beans.RoutesChangeNews;
import com.gallavo.mostrans.utils.ConnectionUtils;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pages route-change news by server offset, moving 20 per Prev or Next.
 */
public class RoutesChangeListActivity extends Activity {

	List<RoutesChangeNews> newsList = new LinkedList<RoutesChangeNews>();	
	DisplayMetrics metrics;
	int offset = 0;
	// Offset of the page shown; a failed or empty fetch returns offset to it.
	int shownOffset = 0;
	Looper myLooper;
    private ProgressDialog pDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_routes_change_list);
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
	    Display display = wm.getDefaultDisplay();   
		metrics  = new DisplayMetrics();  
        display.getMetrics(metrics);
			
		final Button prev = findViewById(R.id.buttonPrev);
		final Button next = findViewById(R.id.buttonNext);
		
		prev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				offset -=20;
				showChanges();
			}
		});
		next.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				offset +=20;
				showChanges();
			}
		});
		
		showChanges();
		
		 ListView listView = findViewById(R.id.routesChangesListView);
		 listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Each row view's tag must hold its RoutesChangeNews, or this cast or getId fails.
				RoutesChangeNews news = (RoutesChangeNews) view.getTag();
				Intent intent = new Intent(RoutesChangeListActivity.this, RouteChangeActivity.class);
				intent.putExtra("id", news.getId());
				intent.putExtra("title", news.getTitle());
				intent.putExtra("date", news.getDates());
				startActivity(intent);
				
			}
		});
        
	}
	
	/**
	 * Blocks the calling thread until the page arrives or 15 seconds pass, then replaces the
	 * adapter and sets the buttons. On a failure the connection error is shown and offset returns
	 * to the page shown.
	 */
	private void showChanges() {
		final Button prev = findViewById(R.id.buttonPrev);
		final Button next = findViewById(R.id.buttonNext);
		boolean isConnected = ConnectionUtils
				.isNetworkAvailable(this);
		boolean nextEnabled = true;
		try {
		// With no network nothing is fetched, no message is shown, the buttons keep their state
		// and offset returns to the page shown.
		if ((isConnected)) {

			AsyncTask<String, Void, String> routesChangeTask = new HttpPostResult()
					.execute("http://transit-data.example/mosgortrans/RoutesChange?offset=" + offset, "cp1251");
		
			try {
				// A timeout is not caught below; it reaches the outer handler.
				String jsonString = routesChangeTask.get(15, TimeUnit.SECONDS);
				if (jsonString.isEmpty()) {
					Toast.makeText(RoutesChangeListActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					offset = shownOffset;
					return;
				}
				if (!StringUtils.isEmpty(jsonString)) {
					try {
						JSONArray jsonArray = new JSONArray(jsonString);
						// Cleared only after the array parsed; a malformed body keeps the
						// previous page and offset.
						newsList.clear();
						// Every item overwrites nextEnabled, so only the last one in the array
						// decides Next.
						for(int i=0; i<jsonArray.length(); i++) {
							JSONObject newsJson = jsonArray.getJSONObject(i);
							RoutesChangeNews news = new RoutesChangeNews(newsJson);
							newsList.add(news);
							// the news with id 1 is the oldest one, so there is no next page
							if (news.getId() == 1) {
								nextEnabled = false;
							} else {
								nextEnabled = true;
							}
						}			
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(RoutesChangeListActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
						offset = shownOffset;
						return;
					}
				}

			} catch (InterruptedException e) {
				Toast.makeText(RoutesChangeListActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
				offset = shownOffset;
				return;
			} catch (ExecutionException e) {
				Toast.makeText(RoutesChangeListActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
				offset = shownOffset;
				return;
			}
		if (newsList.size() > 0) {
			 
			 // The adapter gets an array copy, so later clears of newsList leave the shown rows
			 // alone.
			 RoutesChangeAdapter adapter = new RoutesChangeAdapter(this,  
	                    R.layout.routes_changes_list_item, newsList.toArray(new RoutesChangeNews[newsList.size()]), getResources());  
			 ListView listView = findViewById(R.id.routesChangesListView);
		     listView.setAdapter(adapter);
		     next.setEnabled(nextEnabled);
		     shownOffset = offset;
		} else {
			next.setEnabled(false);
			// An empty page steps back to the page shown, e.g. offset 40 returns to 20 (a first
			// empty page stays at 0), and the previous rows stay shown.
			offset = shownOffset;
		}
		prev.setEnabled(offset != 0);
		} else {
			offset = shownOffset;
		}
		
		}catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(RoutesChangeListActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			offset = shownOffset;
		}		
	}
	
    private void dismissDialog() {
        if (pDialog != null) {
            pDialog.dismiss();
        }
    }

}
