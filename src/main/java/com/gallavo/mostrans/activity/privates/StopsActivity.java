/*
 * Loads the stops for the route, direction, day type and season carried by the favorite, lists
 * them, and opens ScheduleActivity for the stop that is tapped. onCreate builds the stop query and
 * fetches it with Volley. Each JSON object in the reply becomes one row of a StopsAdapter, and the
 * tag of the tapped button becomes the favorite's stop. To size the stop buttons, the code reads a
 * button height from the list's rows, keeps it in buttonsHeight, and applies it to every button on
 * load and on each scroll.
 */
package com.gallavo.mostrans.activity.privates;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.privates.StopsAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.ConnectionUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopsActivity extends Activity {

	String url;
	String route = null;
	Favorite favorite;
	String directionA;
	String endStopA;
	String directionB;
	String endStopB;
	/**
	 * 0 means not measured yet; a Button reports a height of 0 until it has been laid out.
	 */
	int buttonsHeight;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stops);
		Bundle extras = getIntent().getExtras();
		
		// The local builder declared below shadows this field, so the request uses the built query
		// and not this extra.
		url = extras.getString("url");
		favorite = (Favorite) extras.get("favorite");

		StringBuilder url = new StringBuilder();
	    url.append("http://lkcar.transport.mos.ru/ExternalService/api/schedule/stop?");
	    url.append("day="+ favorite.getDays());
	    // A direction of one character is sent as it is, so "A" gives directionId=A; a longer
	    // direction sends favorite.getDirectionId() instead.
	    url.append("&directionId="+ (favorite.getDirection().length()>1 ? favorite.getDirectionId() : favorite.getDirection()) );
	    url.append("&routeId="+ favorite.getPrivateId());
	    url.append("&season="+ favorite.getSeason());
	    url.append("&vehicleTypeId="+ 700);
	    
	    // Without a network no request is made, and the list stays empty with no message.
	    if (ConnectionUtils.isNetworkAvailable(this)) {
	        
			final RequestQueue queue = Volley.newRequestQueue(this);
			StringRequest stopsRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url.toString()),
			    new Response.Listener<String>() {
			        @Override
			        public void onResponse(String response) {
			        	queue.stop();
			    		// An empty body is reported as a connection error, not parsed.
			    		if(response.isEmpty()){
			    			Toast.makeText(StopsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			    			
			    			
			    		} else {
			    			
					    	
			    			try {
								JSONArray json = new JSONArray(response);
								JSONObject jsonObject;
								
				                // A valid but empty array is reported as a server data error.
				                if(json.length()>0){
									
		    						ListView listView = findViewById(R.id.stopsListView);
		    		
		    				        List<JSONObject> list = new ArrayList<JSONObject>();
		    						for(int i=0;i<json.length();i++) {
		    					       jsonObject = json.getJSONObject(i);
		    					       list.add(jsonObject);
		    				        }
		    						
		    						ArrayAdapter<JSONObject> stopsAdapter =
		    							new StopsAdapter(StopsActivity.this,R.layout.stop_list_items,list.toArray(new JSONObject[list.size()]), new View.OnClickListener() {
		    								@Override
		    								public void onClick(View v) {
		    									
		    								    Intent intent = new Intent(StopsActivity.this, ScheduleActivity.class);
		    									Bundle bundle = new Bundle();

		    									
		    									Button btn = (Button) v;
		    										// The button's tag becomes the stop through
		    										// setStop(String), and the same favorite is then put
		    										// into the intent; each tap overwrites the stop on
		    										// this shared object.
		    										favorite.setStop(btn.getTag().toString());
		    									bundle.putSerializable("favorite", favorite);
		    								    intent.putExtras(bundle);
		    								    startActivity(intent);
		    	
		    								}
		    						   });			
		    						listView.setAdapter(stopsAdapter);
		    						
		    						// buttonsHeight starts at 0, so the first load measures it.
		    						// Later loads apply the stored value. No row is laid out
		    						// yet here, so the scroll listener measures it once one is.
		    						if(buttonsHeight != 0){
			    			            setButtonsHeight(listView, buttonsHeight);
		    						}else{
			    						initButtonsHeight(listView);
		    						}

							        // Reapplies the height on every scroll so that rows created
							        // while scrolling match, once a laid-out row has given it.
							        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
							
							            @Override
							            public void onScrollStateChanged(AbsListView view, int scrollState) {
							            }
							            @Override
							            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
											ListView listView = findViewById(R.id.stopsListView);
											if(buttonsHeight == 0) initButtonsHeight(listView);
											if(buttonsHeight != 0) setButtonsHeight(listView, buttonsHeight);
							            }
							        });

									
				                }else{
									Toast.makeText(StopsActivity.this, R.string.server_data_error, Toast.LENGTH_LONG).show();
				                }
							} catch (JSONException e) {
								// Malformed JSON hides the list and shows the stops text view in
								// its place.
								ListView list = findViewById(R.id.stopsListView);
								list.setVisibility(View.INVISIBLE);
								TextView text = findViewById(R.id.stopsTextView);
								text.setVisibility(View.VISIBLE);
								Toast.makeText(StopsActivity.this, R.string.stops_error, Toast.LENGTH_LONG).show();
							}
			    		}
			    		
			        }
			    }, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						queue.stop();
						Toast.makeText(StopsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
					}
				});
			queue.add(stopsRequest);
			
	    }
	    
	    
	}
	
	
	/**
	 * Walks the view tree depth first and takes the height of the first Button at each level. The
	 * return leaves only the current level, so the outer loop moves on to the next row and
	 * overwrites the value. The result is the height of the first button in the last row that has
	 * one.
	 */
	private void initButtonsHeight(ViewGroup viewGroup) {
		
	    // With no children yet, as before layout, the loop does not run and buttonsHeight stays 0.
	    for (int i = 0; i < viewGroup.getChildCount(); i++) {
	        View view = viewGroup.getChildAt(i);
	        if (view instanceof ViewGroup) {
	        	initButtonsHeight((ViewGroup)view);
	        }
	        else if(view instanceof Button) {
	            Button button = (Button)view;
	            buttonsHeight = button.getHeight();
	            return;
	        }
	    }
	}
	
	
	/**
	 * Sets every Button at any depth under the group, but only rows that exist at the time, which
	 * is why the scroll listener applies it again.
	 */
	private void setButtonsHeight(ViewGroup viewGroup, int buttonsHeight) {
		
	    for (int i = 0; i < viewGroup.getChildCount(); i++) {
	        View view = viewGroup.getChildAt(i);
	        if (view instanceof ViewGroup) {
	        	setButtonsHeight((ViewGroup)view, buttonsHeight);
	        }
	        else if(view instanceof Button) {
	            Button button = (Button)view;
	            button.setHeight(buttonsHeight);
	        }
	    }
	}
	
}
