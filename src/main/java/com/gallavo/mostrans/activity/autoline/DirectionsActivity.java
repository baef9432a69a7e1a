/*
 * Shows the two travel directions of an autoline route and passes the chosen one on to
 * IntervalsActivity. onCreate takes the AutolineRouteDetails from the "details" extra, fetches the
 * route record by its element id and blocks until it arrives. It then builds one label per
 * direction from the start and end names and copies the record's fields into the same details
 * object by reflection. Finally it draws a button tagged "AB" and one tagged "BA"; both share one
 * listener that sets the direction flag on the details and sends them on.
 */
package com.gallavo.mostrans.activity.autoline;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallavo.mostrans.HttpGetResult;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.beans.AutolineRouteBean;
import com.gallavo.mostrans.beans.AutolineRouteDetails;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.JSONUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import org.json.JSONException;

public class DirectionsActivity extends Activity {

	Favorite favorite;
	AutolineRouteDetails autoline;
	String url;
	String days;	
	DisplayMetrics metrics;
	int buttonsHeight;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_directions);
		
		AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		if (!isAccessibilityEnabled && Settings.isAdmobEnabled(this)) {
			final AdView adView = findViewById(R.id.adView);
			adView.setAdListener(new AdListener() {
			   @Override
			   public void onAdLoaded() {
				  adView.setBackgroundColor(Color.TRANSPARENT);
				}
			});
			AdRequest adRequest = new AdRequest.Builder().build();
			try {
				adView.loadAd(adRequest);
			} catch (NoClassDefFoundError e) {
				
			}
		}
		
		Bundle bundle = getIntent().getExtras();
		autoline = (AutolineRouteDetails)bundle.getSerializable("details");

		// Index 0 holds start to end and index 1 the reverse. Both stay null if the request or
		// parsing fails before they are set.
		String[] directions = new String[2];
		days = autoline.getDays();
		
		// get() blocks the UI thread until the response arrives, and an empty response is treated
		// as a connection error.
		AsyncTask<String, Void, String> task = new HttpGetResult().execute("http://transit-api.example/mosgortrans/directions/" + autoline.getElementId(), "UTF-8");
		try {
			String result = task.get();
			if (result.isEmpty()) {
				Toast.makeText(DirectionsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
				return;
			}							
			Map<String, String> fieldsMap = JSONUtils.jsonToMap(result);
			// A missing key is concatenated as the text "null", so the label still builds and the
			// buttons are still drawn.
			directions[0] = fieldsMap.get("startName") + " - " + fieldsMap.get("endName");
			directions[1] = fieldsMap.get("endName") + " - " + fieldsMap.get("startName");
			
			// copy the received values into the matching fields of the route
			for (Map.Entry<String,String> entry : fieldsMap.entrySet()) {
				String key = entry.getKey();
				String value = entry.getValue();
				Field field;
				try {
					// Only fields declared on AutolineRouteBean itself are found. Any other JSON
					// key throws NoSuchFieldException, which is printed and skipped, so extra keys
					// do not stop the copy.
					field = AutolineRouteBean.class.getDeclaredField(key);
					field.setAccessible(true);
					// elementId is stored as an int, so the value "42" becomes 42. Every other
					// matched field receives the string unchanged.
					if (key.compareTo("elementId") == 0) field.set(autoline, Integer.parseInt(value));
					else field.set(autoline, value);					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (NoSuchFieldException e) {
					e.printStackTrace();
				}				
			}			
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Also reached after an interrupted request or a JSON error. In that case both directions
		// entries are still null: the same error is shown and no button is drawn.
		if (directions[0] == null) {
			Toast.makeText(DirectionsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
			return;
		}
		TableLayout buttons = findViewById(R.id.directionsButtons);
		View.OnClickListener clickListener = new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				String direction = (String) v.getTag();
				Bundle bundle = new Bundle();
				// The tag decides the flag: "AB" sets true and "BA" sets false.
				autoline.setDirection(direction.equals("AB"));
				// The same details object is changed and sent on each tap, so its direction is the
				// one of the button just pressed.
				bundle.putSerializable("details", autoline);
				Intent intent = new Intent(DirectionsActivity.this, IntervalsActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);																
			}
		};					
		if (directions.length > 0) {		
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			Button button = new Button(this);
			button.setBackgroundResource(R.drawable.custom_button);
			button.setText(directions[0]);
			button.setTextColor(Color.BLACK);
			button.setTag("AB");
			button.setOnClickListener(clickListener);
			button.setTransformationMethod(null);
			buttons.addView(button, lp);
					
			// The 2-pixel spacer goes only between the two buttons, with none after the second.
			TextView tv = new TextView(buttons.getContext());
			tv.setHeight(2);
			buttons.addView(tv);
			
			if (buttonsHeight > 0) button.setHeight(buttonsHeight);			
		}
		if (directions.length > 1) {
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			Button button = new Button(this);
			button.setBackgroundResource(R.drawable.custom_button);
			button.setText(directions[1]);
			button.setTextColor(Color.BLACK);
			button.setTag("BA");
			button.setOnClickListener(clickListener);
			button.setTransformationMethod(null);
			buttons.addView(button, lp);
						
			if (buttonsHeight > 0) button.setHeight(buttonsHeight);
		}			
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
}
