/*
 * Requests the directions of the route in the received Favorite for its chosen day type, shows
 * them as buttons, and opens StopsActivity for the tapped one. The address joins the Favorite's
 * private id, its day mask and "&list=days". The answer is a JSON array whose first two entries
 * each give a "direction" caption and an integer "id", which is kept as the button tag. A tap
 * writes that id and caption into the Favorite and forwards it. An ad banner loads first unless an
 * accessibility service is on or Settings turns ads off.
 */
package com.gallavo.mostrans.activity.privates;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.ConnectionUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class DirectionsActivity extends Activity {

    int buttonsHeight;
    Favorite favorite;
    DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);

        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        // Ads are requested only when accessibility is off and the app setting allows them; a
        // missing ads class is ignored when loading.
        if (!isAccessibilityEnabled && Settings.isAdmobEnabled(this)) {
            AdView adView = findViewById(R.id.adView);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    adView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            try {
                adView.loadAd(adRequest);
            } catch (NoClassDefFoundError ignored) {
            }
        }

        // Needs a "favorite" extra whose private id and day mask were already set on earlier
        // screens.
        favorite= (Favorite) getIntent().getExtras().get("favorite");

        // When the Favorite comes from DaysActivity, the day mask is WEEKDAYS or WEEKEND.
        String url = "http://lkcar.transport.mos.ru/ExternalService/api/schedule/direction?routeId=" + favorite.getPrivateId() + "&day=" + favorite.getDays();

        // Offline, no request is made and no message appears, so the button table stays empty.
        if (ConnectionUtils.isNetworkAvailable(this)) {

            // A single-use queue; each listener stops it after the one answer.
            final RequestQueue queue = Volley.newRequestQueue(this);
            url += "&list=days";
            StringRequest directionsRequest = new StringRequest(
                    Request.Method.GET,
                    ConnectionUtils.redirect(url),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String data) {
                            queue.stop();
                            // An empty body is reported as bad server data instead of being passed
                            // to the JSON parser.
                            if(data.isEmpty()) {
                                Toast.makeText(DirectionsActivity.this, R.string.server_data_error, Toast.LENGTH_LONG).show();
                            }else {
                                try {
                                    // Anything that is not a JSON array, or an element missing
                                    // "direction" or "id", throws JSONException and ends in the
                                    // same server data message; a button added before the failure
                                    // stays on screen.
                                    JSONArray response = new JSONArray(data);
                                    TableLayout buttons = findViewById(R.id.directionsButtons);

                                    // Both buttons share one listener, which tells them apart only
                                    // by tag and caption.
                                    View.OnClickListener listener=new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            Bundle bundle = new Bundle();
                                            Button button=(Button) v;
                                            // The tag is the Integer taken from "id", and toString
                                            // plus parseInt turns it back into an int; e.g. tag 7
                                            // gives directionId 7.
                                            favorite.setDirectionId(Integer.parseInt(button.getTag().toString()));
                                            favorite.setDirection(button.getText().toString());
                                            bundle.putSerializable("favorite", favorite);
                                            Intent intent = new Intent(DirectionsActivity.this,
                                                    StopsActivity.class);
                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    };
                                    // Only the first two array entries become buttons. For
                                    // [{"direction":"A","id":7}] a single button "A" tagged 7
                                    // appears, and a third entry would be ignored.
                                    if (response.length() > 0) {
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                                                (RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                                        Button ab = new Button(DirectionsActivity.this);
                                        ab.setBackgroundResource(R.drawable.custom_button);
                                        ab.setText(response.getJSONObject(0).getString("direction"));
                                        ab.setTextColor(Color.BLACK);
                                        ab.setTag(response.getJSONObject(0).getInt("id"));
                                        ab.setOnClickListener(listener);
                                        ab.setTransformationMethod(null);
                                        buttons.addView(ab, lp);

                                        // This 2-pixel spacer sits only between the first and
                                        // second direction buttons.
                                        TextView textView = new TextView(buttons.getContext());
                                        textView.setHeight(2);
                                        buttons.addView(textView);

                                        // The height is forced only when buttonsHeight is
                                        // positive; otherwise the wrap-content setting in lp
                                        // decides it.
                                        if (buttonsHeight > 0) {
                                            ab.setHeight(buttonsHeight);
                                        }
                                    }
                                    if (response.length() > 1) {
                                        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                                                (RelativeLayout.LayoutParams.MATCH_PARENT,
                                                        RelativeLayout.LayoutParams.WRAP_CONTENT);

                                        Button ba = new Button(DirectionsActivity.this);
                                        ba.setBackgroundResource(R.drawable.custom_button);
                                        ba.setText(response.getJSONObject(1).getString("direction"));
                                        ba.setTextColor(Color.BLACK);
                                        ba.setTag(response.getJSONObject(1).getInt("id"));
                                        ba.setOnClickListener(listener);
                                        ba.setTransformationMethod(null);
                                        buttons.addView(ba, lp);
                                        if (buttonsHeight > 0) {
                                            ba.setHeight(buttonsHeight);
                                        }
                                    }
                                } catch (JSONException e) {
                                    Toast.makeText(DirectionsActivity.this, R.string.server_data_error, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Network failures stop the queue and show the connection message, not
                            // the server data one.
                            queue.stop();
                            Toast.makeText(DirectionsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
            );
            queue.add(directionsRequest);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items, so the options menu has no entries.
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) { return super.onOptionsItemSelected(item); }

}
