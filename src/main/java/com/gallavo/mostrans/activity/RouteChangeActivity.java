/*
 * Fetches one route-change notice as JSON by its id and shows the title and date passed in the
 * intent above the notice text, with one TextView per paragraph. The request is started in
 * onCreate and awaited there. Volume keys then resize every paragraph through changeFontSize,
 * which also stores the size in Settings so the next notice opens at that size.
 */
package com.gallavo.mostrans.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavo.mostrans.HttpPostResult;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.utils.ConnectionUtils;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteChangeActivity extends Activity {

	/**
	 * Paragraph size in scaled pixels, the default unit of TextView.setTextSize; loaded from
	 * Settings in onCreate.
	 */
	int textSize;
    private ProgressDialog pDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_change);
		// The id, title and date extras must be present; the id goes into the request query, and
		// the other two are only displayed.
		int id = getIntent().getExtras().getInt("id");
		String title = getIntent().getExtras().getString("title");
		String date = getIntent().getExtras().getString("date");

        textSize = Settings.getRoutesChangeTextSize(this);
		
	    // Without a network nothing is requested and no message is shown.
	    if (ConnectionUtils.isNetworkAvailable(this)) {
	    	AsyncTask<String, Void, String> routeChangeTask = new HttpPostResult().execute(new String[]{"http://scoreboard.example/mosgortrans/RoutesChange?id=" + id, "cp1251"});
		    try {
		    	// Waits on the thread running onCreate for up to 15 seconds; a timeout, an
		    	// interruption or a failure inside the task ends in the catch below.
		    	String jsonString = routeChangeTask.get(15, TimeUnit.SECONDS);
		        if (jsonString.isEmpty()) {
		        	Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
		        } else if (!StringUtils.isEmpty(jsonString)) {
		        	LinearLayout layout = findViewById(R.id.rcLayout);
		        	JSONObject json = null;
		            try {
		                json = new JSONObject(jsonString);
		                String text = json.getString("text");
		                
		                TextView tv = findViewById(R.id.rcTitle);
	                	tv.setText(title);
	
	                	tv = findViewById(R.id.rcDate);
	                	tv.setText(date);

		                // Each piece between <p> markers becomes its own TextView, and empty
		                // pieces are skipped: "<p>A<p>B" splits into "", "A" and "B", giving two
		                // views.
		                String[] pars = text.split("<p>");
		                for (String par : pars) {
		                	if (!StringUtils.isEmpty(par)) {
		                		tv = new TextView(layout.getContext());
		                		tv.setText(Html.fromHtml(par + "<br>"));
		                		tv.setTextSize(textSize);
		                		tv.setTextColor(Color.LTGRAY);
		                		layout.addView(tv);
		                	}
		                }
		                
		            } catch (JSONException e) {
		                // Because the text key is read before title and date are set, a failure
		                // here leaves them empty.
		                e.printStackTrace();
		                Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
		            }
		        }
			} catch (InterruptedException | ExecutionException | TimeoutException e) {
				 Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
			}
        }
	}
    
    /**
     * Saves the size first, then applies it to each TextView directly inside rcLayout.
     */
    private void changeFontSize() {
    	Settings.setRoutesChangeTextSize(this, textSize);
    	LinearLayout layout = findViewById(R.id.rcLayout);
    	for (int i=0; i<layout.getChildCount(); i++) {
            View view = layout.getChildAt(i);
            if (view instanceof TextView) {
            	TextView textView = (TextView) view;
            	textView.setTextSize(textSize);
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handled=true;
        int keyCode = event.getKeyCode();
        // The key action is not checked, so both the down and the up event apply. One press of a
        // volume key changes the size by 6, down to 6 at the least, and the volume itself is left
        // unchanged.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
        	// Example: 14 becomes 17 on key down and 20 on key up.
        	textSize = textSize + 3;
        	changeFontSize();
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Example: from 8, the down event gives 6, and the up event stays at 6.
            textSize = Math.max(textSize - 3, 6);
            changeFontSize();
        } else {
            handled=super.dispatchKeyEvent(event);
        }
        return handled;
    }   

    private void dismissDialog(){
        if(pDialog!=null){
            pDialog.dismiss();
        }
    }
}
