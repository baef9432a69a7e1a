/*
 * Shows up to two direction buttons for the route and day chosen on the previous screen. onCreate
 * reads the url and favorite from the extras and requests url + "&list=directions" with Volley.
 * The first response line becomes a button tagged "AB" and the second a button tagged "BA"; any
 * further lines are ignored. One shared click listener stores the tapped label as the favorite's
 * direction. It then opens StopsActivity with url + "&direction=" + tag. All network and layout
 * work runs inside onCreate and its response listener.
 */
package com.gallavo.mostrans.activity.mosgortrans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

public class DirectionsActivity extends Activity {

    /**
     * Arrives from DaysActivity already carrying the way and date parameters. Requests and the
     * next screen's url extend it.
     */
    String url;
    /**
     * The button height is forced only when this is positive.
     */
    int buttonsHeight;
    /**
     * Shared by both buttons. Whichever is tapped sets its direction before the favorite is passed
     * on.
     */
    Favorite favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_directions);

        // adMob ad banner
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        // The banner loads only when no accessibility service is on and ads are enabled in
        // settings.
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
                // do nothing
            }
        }


        // The extras must contain "url" and "favorite". A missing bundle or url makes the lines
        // below fail.
        Bundle bundle = this.getIntent().getExtras();
        url = bundle.getString("url");

        favorite = (Favorite) bundle.get("favorite");

        // With no network nothing is requested and no message is shown.
        if (ConnectionUtils.isNetworkAvailable(this)) {
            final RequestQueue queue = Volley.newRequestQueue(this);
            String directionsUrl = url + "&list=directions";
            // запрашиваем страницу
            StringRequest directionsRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(directionsUrl),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            // This queue serves only this one request, so it is stopped as soon as
                            // the request answers.
                            queue.stop();
                            if (response.isEmpty()) {
                                Toast.makeText(DirectionsActivity.this, R.string.server_data_error, Toast.LENGTH_LONG).show();
                            } else {
                                // One direction per line. For "X\nY\nZ", X becomes the "AB"
                                // button, Y the "BA" button, and Z is ignored.
                                String[] directions = response.split("\n");

                                final TableLayout buttons = findViewById(R.id.directionsButtons);

                                // Both buttons use this listener. The tag picks the parameter, so
                                // tapping the second button opens stops for url + "&direction=BA".
                                View.OnClickListener listener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        Button button = (Button) view;
                                        // The visible label, not the tag, is stored as the
                                        // favorite's direction for display later.
                                        favorite.setDirection(button.getText().toString());
                                        Bundle bundle = new Bundle();
                                        String tag = (String) view.getTag();
                                        bundle.putString("url", url + "&direction=" + tag);
                                        bundle.putSerializable("favorite", favorite);
                                        Intent intent = new Intent(DirectionsActivity.this, StopsActivity.class);
                                        intent.putExtras(bundle);
                                        startActivity(intent);
                                    }
                                };

                                // A response of only newlines splits to zero entries, which draws
                                // no buttons and shows no toast.
                                if (directions.length > 0) {
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                                    Button ab = new Button(DirectionsActivity.this);
                                    ab.setBackgroundResource(R.drawable.custom_button);
                                    ab.setText(directions[0]);
                                    ab.setTextColor(Color.BLACK);
                                    // The tag is the literal value sent as the direction
                                    // parameter.
                                    ab.setTag("AB");
                                    ab.setOnClickListener(listener);
                                    ab.setTransformationMethod(null);
                                    buttons.addView(ab, lp);
                                    // A 2-pixel empty TextView separates the first button from the
                                    // second. No spacer follows the second.
                                    TextView textView = new TextView(buttons.getContext());
                                    textView.setHeight(2);
                                    buttons.addView(textView);

                                    if (buttonsHeight > 0) {
                                        ab.setHeight(buttonsHeight);
                                    }
                                }
                                if (directions.length > 1) {
                                    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                                            RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);


                                    Button ba = new Button(DirectionsActivity.this);
                                    ba.setBackgroundResource(R.drawable.custom_button);
                                    ba.setText(directions[1]);
                                    ba.setTextColor(Color.BLACK);
                                    ba.setTag("BA");
                                    ba.setOnClickListener(listener);
                                    ba.setTransformationMethod(null);


                                    buttons.addView(ba, lp);


                                    if(buttonsHeight > 0) {
                                        ba.setHeight(buttonsHeight);
                                    }
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    Toast.makeText(DirectionsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            });
            queue.add(directionsRequest);
        }
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true with no items, so the options menu is empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }


}
