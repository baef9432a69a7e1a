/*
 * Shows the day sets a route runs on as buttons and forwards the chosen set to a directions
 * screen. onCreate reads a RouteButton from the extras and picks a source: autoline routes get two
 * fixed day sets, while other routes fetch mask lines from the url in the extras and label them
 * through getDaysFromMask. Both paths fill the days list and call drawDays, which gives each
 * button its mask as tag and its label as text. showDirections later reads that tag and text,
 * along with the autoline, url or favorite fields that onCreate set.
 */
package com.gallavo.mostrans.activity.autoline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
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
import com.gallavo.mostrans.beans.AutolineRouteDetails;
import com.gallavo.mostrans.beans.Days;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;
import com.gallavo.mostrans.utils.DaysComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;

/**
 * Lists the day sets a route runs on as buttons. Tapping one opens the directions screen for the
 * chosen day mask.
 */
public class DaysActivity extends Activity {

	List<Days> days;
	DisplayMetrics metrics;
	int buttonsHeight;
	String url;
	boolean isAutoline;
	String autolineId = null;
	Favorite favorite;
	AutolineRouteDetails autoline;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_days);
			
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        
		AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
		boolean isAccessibilityEnabled = am.isEnabled();
		// Ads load only when no accessibility service is on and the ad setting allows it. A
		// NoClassDefFoundError from loadAd is caught, so the screen still opens without an ad.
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
		// The route button under "routeButton" decides everything below. The isAutoline flag set
		// here later chooses the target screen in showDirections.
		RouteButton routeButton = (RouteButton)bundle.getSerializable("routeButton");		
		if (routeButton.isAutoline()) {
			isAutoline = true;
			autolineId = routeButton.getAutolineId();
			autoline = new AutolineRouteDetails();
			autoline.setElementId(autolineId);
			autoline.setNumber(routeButton.getNumber());
			showAutolineDays();
		}
		else {
			url = bundle.getString("url");
			// The way is appended once here, so both the days request and the urls passed on by
			// showDirections carry it.
			url += "&way=" + (routeButton.isAutoline() ? "" : routeButton.getWay());
			favorite = (Favorite)bundle.get("favorite");
			showMgtDays();
		}
	}
	
	private void showAutolineDays() {
		days = new ArrayList<Days>();
		Days workdays = new Days();
		workdays.setDay(getResources().getString(R.string.workdays));
		// These two masks are neither decoded into labels nor sorted. showDirections passes the
		// tapped one on unchanged as the route's days.
		workdays.setMask("bd");
		days.add(workdays);
		Days weekend = new Days();
		weekend.setDay(getResources().getString(R.string.weekend));
		weekend.setMask("vd");
		days.add(weekend);
		drawDays();			
	}

    public void showMgtDays() {
        // get() blocks the calling thread, here the UI thread, until the request finishes, so the
        // list is drawn within this same call.
        AsyncTask<String, Void, String> daysTask = new HttpGetResult().execute(url + "&list=days", "UTF-8");
        try {
            String daysResult = daysTask.get();

            if (daysResult.isEmpty()) {
                Toast.makeText(DaysActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                return;
            }

            // Each response line is one mask. For example, "1111100\n0000011\n0000000" gives two
            // buttons, workdays and weekend; the last line yields an empty label and is dropped.
            String[] masks = daysResult.split("\n");

            if (masks == null || masks.length == 0) {
                Toast.makeText(DaysActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                return;
            }

            days = new ArrayList<>();

            for (String mask : masks) {
                Days day = new Days();
                day.setMask(mask);
                String daysStr = getDaysFromMask(mask);
                if (daysStr.length() != 0) {
                    day.setDay(daysStr);
                    days.add(day);
                }
            }

            // Button order follows DaysComparator, not the order of the response lines.
            Collections.sort(days, new DaysComparator());
            drawDays();
        } catch (InterruptedException | ExecutionException e) {
            Toast.makeText(DaysActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();

        }
    }

	private void drawDays() {
		TableLayout buttons = findViewById(R.id.daysButtons);		
		for (Days day : days) {
			Button button = new Button(this);							
			button.setBackgroundResource(R.drawable.custom_button);
			button.setTextColor(Color.BLACK);		
			button.setTransformationMethod(null);
			// The tag carries the mask and the text carries the label; showDirections reads both
			// back from the tapped view.
			button.setTag(day.getMask());
			button.setText(day.getDay());
			button.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					showDirections(v);						
				}
			});			
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			lp.bottomMargin = 40;
			// setMargins sets all four margins, so the button ends with a left margin of 30 and a
			// bottom margin of 0. The gap between buttons comes from the 2-pixel TextView added
			// after each one.
			lp.setMargins(30, 0, 0, 0);
			button.setLayoutParams(lp);							
			if (buttonsHeight != 0) button.setHeight(buttonsHeight);
			buttons.addView(button);			
			TextView tv = new TextView(buttons.getContext());
			tv.setHeight(2);
			buttons.addView(tv);
		}
	}	
	
	/**
	 * The mask is read as seven '0'/'1' characters, Monday first. Only "1111100" reads as workdays
	 * and only "0000011" as weekend. Otherwise the set days are listed, e.g. "1010000" gives
	 * Monday, Wednesday, and "1000011" Monday, Saturday, Sunday. The per-day branch needs at least
	 * seven characters.
	 */
	private String getDaysFromMask(String mask) {
		String result = "";
		// A mask with all seven days set maps to one combined label, checked before the other
		// whole-mask cases.
		if (mask.compareTo("1111111") == 0) {
			result = getResources().getString(R.string.all_weekdays);
		}
		else if (mask.compareTo("1111100") == 0) {
			result = getResources().getString(R.string.workdays);
		}
		else if (mask.compareTo("0000011") == 0) {
			result = getResources().getString(R.string.weekend);
		}
		else {
			if (mask.charAt(0) == '1') result += getResources().getString(R.string.monday) + ", ";
			if (mask.charAt(1) == '1') result += getResources().getString(R.string.tuesday) + ", ";
			if (mask.charAt(2) == '1') result += getResources().getString(R.string.wednesday) + ", ";
			if (mask.charAt(3) == '1') result += getResources().getString(R.string.thursday) + ", ";
			if (mask.charAt(4) == '1') result += getResources().getString(R.string.friday) + ", ";
			if (mask.charAt(5) == '1') result += getResources().getString(R.string.saturday) + ", ";
			if (mask.charAt(6) == '1') result += getResources().getString(R.string.sunday) + ", ";
			// Each set day adds its name and ", ", and the last two characters are then cut off. A
			// mask with no set day gives an empty string, which showMgtDays drops.
			if (result.length() < 2) result = "";
			else
				result = result.substring(0, result.length() - 2);
		}
		return result;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items, so this screen offers no options.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Autoline routes pass the details with the tag mask as their days. Other routes pass the url
	 * with "&date=" plus the mask, and a favorite labelled with the button text, to the mosgortrans
	 * directions screen, which reads those two.
	 */
	public void showDirections(View view) {
		Button button = (Button)view;		
		Bundle bundle = new Bundle();		
		if (isAutoline) {
			autoline.setDays((String)button.getTag());
			bundle.putSerializable("details", autoline);
		}
		else {
			String day = (String)button.getTag();
			bundle.putString("url", url + "&date=" + day);
			// The favorite from the extras is changed in place, so each tap overwrites its days
			// with the latest button's label.
			favorite.setDays(button.getText().toString());
			bundle.putSerializable("favorite", favorite);
		}
		Intent intent = new Intent(this, isAutoline ? DirectionsActivity.class : com.gallavo.mostrans.activity.mosgortrans.DirectionsActivity.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

}
