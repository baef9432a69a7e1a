/*
 * Shows the service days on which one route runs and lets the user pick one. onCreate reads a
 * RouteButton and a base url from the intent extras, and appends the route's way, URL-encoded in
 * CP1251, to the url field. showDays requests url + "&list=days" with Volley. The response
 * listener turns each returned mask into a readable label, drops masks that give no label, and
 * sorts the rest with DaysComparator. drawDays then adds one button per entry. A tap passes url +
 * "&date=" + mask and the favorite, with its days label set, on to DirectionsActivity. The days
 * list is filled only in that listener, so drawDays must run after it.
 */
package com.gallavo.mostrans.activity.mosgortrans;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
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
import com.gallavo.mostrans.beans.Days;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.DaysComparator;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DaysActivity extends Activity {

    /**
     * Base url from the extras with "&way=" appended in onCreate. Both the days request and the
     * next screen's url are built from it.
     */
    String url;
    /**
     * Stays null until a days response arrives. It is rebuilt on each response and then read by
     * drawDays.
     */
    List<Days> days;
    /**
     * Taken from the extras. Its days label is set in showDirections before it is passed on.
     */
    Favorite favorite;
    int buttonsHeight;
    DisplayMetrics metrics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_days);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // admob ad banner
        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        // The banner is requested only when no accessibility service is on and the ad setting
        // allows ads. Otherwise the AdView keeps its layout state with no ad.
        if (!isAccessibilityEnabled && Settings.isAdmobEnabled(this)) {
            final AdView adView = findViewById(R.id.adView);
            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    // The background turns transparent only once an ad has actually loaded.
                    adView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();

            try {
                adView.loadAd(adRequest);
            } catch (NoClassDefFoundError e) {
                e.printStackTrace();
            }
        }

        Bundle bundle = this.getIntent().getExtras();
        // The extras must hold a RouteButton under "routeButton" and a string under "url". Without
        // them these lines throw.
        RouteButton routeButton = (RouteButton) bundle.getSerializable("routeButton");
        url = bundle.getString("url");
        String way = routeButton.getWay();
        try {
            // The way goes into a query parameter, so it is form-encoded first; for example "a b"
            // becomes "a+b". If CP1251 were unsupported, the raw way would be appended instead.
            way = URLEncoder.encode(way, "CP1251");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        url += "&way=" + way;
        routeButton.getWay().getBytes();


        favorite = (Favorite) bundle.get("favorite");
        // Only starts the request. The screen stays empty until the response listener draws the
        // buttons.
        showDays();
    }


    public void showDays() {
        // With no network nothing is requested and no message is shown.
        if(ConnectionUtils.isNetworkAvailable(this)) {

            final RequestQueue queue = Volley.newRequestQueue(this);
            String daysUrl = url + "&list=days";
            try {
                URLEncoder.encode(daysUrl, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            // запрашиваем страницу
            StringRequest daysRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(daysUrl),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String result) {
                            // Each call creates its own queue, which is stopped once its single
                            // request has answered.
                            queue.stop();
                            if (result.isEmpty()) {
                                Toast.makeText(DaysActivity.this, R.string.server_data_error, Toast.LENGTH_LONG).show();
                            } else {
                                // The server sends one mask per line. split drops trailing empty
                                // strings, so a response of only "\n" gives an empty array and
                                // leads to the error toast.
                                String[] masks = result.split("\n");
                                if (masks.length == 0) {
                                    Toast.makeText(DaysActivity.this, R.string.server_data_error, Toast.LENGTH_LONG).show();
                                } else {
                                    days = new ArrayList<Days>();
                                    for (String mask : masks) {
                                        Days day = new Days();
                                        day.setMask(mask);
                                        String dayNames = DaysActivity.this.getDaysFromMask(mask);
                                        // A mask with no '1' outside the named cases, such as
                                        // "0000000", yields "" and gets no button.
                                        if (dayNames.length() != 0) {
                                            day.setDay(dayNames);
                                            DaysActivity.this.days.add(day);
                                        }
                                    }

                                    // The server's order is replaced by the comparator's order
                                    // before any button is drawn.
                                    Collections.sort(days, new DaysComparator());
                                    // draw day buttons
                                    drawDays();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    Toast.makeText(DaysActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            });
            queue.add(daysRequest);
        }
    }


    /**
     * Each Days entry becomes a full-width button followed by a 2-pixel empty TextView that spaces
     * the buttons apart. Each call appends another full set to the table.
     */
    private void drawDays() {
        final TableLayout buttons = findViewById(R.id.daysButtons);

        for (final Days day : days) {
            RelativeLayout.LayoutParams lp = null;


            Button button = new Button(this);
            button.setBackgroundResource(R.drawable.custom_button);
            button.setTextColor(Color.BLACK);
            // Clearing the transformation method shows the label in its own case rather than in
            // the button theme's capitals.
            button.setTransformationMethod(null);
            // The raw mask rides in the tag and is read back in showDirections, while the text
            // shows the readable label.
            button.setTag(day.getMask());
            button.setText(day.getDay());
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    showDirections(view);
                }
            });

            lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = 40;
            lp.setMargins(30, 0, 0, 0);
            button.setLayoutParams(lp);
            // The height is forced only when buttonsHeight is nonzero. Otherwise the button wraps
            // its content.
            if (buttonsHeight != 0) {
                button.setHeight(buttonsHeight);
            }
            buttons.addView(button);
            TextView textView = new TextView(buttons.getContext());
            textView.setHeight(2);
            buttons.addView(textView);
        }
    }


    /**
     * The mask is read as seven '0'/'1' characters, Monday first; for example "1010000" gives the
     * Monday and Wednesday names joined by ", ". Only "1111100" and "0000011" are named workdays
     * and weekend. A mask shorter than seven characters that fails the tests above throws
     * StringIndexOutOfBoundsException.
     */
    private String getDaysFromMask(String mask) {
        String day = "";
        // The full-week mask is checked first, so "1111111" gets its own label instead of seven
        // names.
        if (mask.compareTo("1111111") == 0) {
            day = getResources().getString(R.string.all_weekdays);
        } else if (mask.compareTo("1111100") == 0) {
            day = getResources().getString(R.string.workdays);
        } else if (mask.compareTo("0000011") == 0) {
            day = getResources().getString(R.string.weekend);
        } else {
            if (mask.charAt(0) == '1') {
                day += getResources().getString(R.string.monday) + ", ";
            }
            if (mask.charAt(1) == '1') {
                day += getResources().getString(R.string.tuesday) + ", ";
            }
            if (mask.charAt(2) == '1') {
                day += getResources().getString(R.string.wednesday) + ", ";
            }
            if (mask.charAt(3) == '1') {
                day += getResources().getString(R.string.thursday) + ", ";
            }
            if (mask.charAt(4) == '1') {
                day += getResources().getString(R.string.friday) + ", ";
            }
            if (mask.charAt(5) == '1') {
                day += getResources().getString(R.string.saturday) + ", ";
            }
            if (mask.charAt(6) == '1') {
                day += getResources().getString(R.string.sunday) + ", ";
            }

            // No day was set, so nothing was appended and an empty string goes back to the caller.
            if (day.length() < 2) {
                return "";
            }

            // Every name is followed by ", ", so the last two characters are removed; "Mon, Wed, "
            // becomes "Mon, Wed".
            day = day.substring(0, day.length() - 2);
        }
        return day;
    }


    /**
     * For mask "1111100" the next screen gets url + "&date=1111100". The favorite records the
     * button's visible label, not the mask.
     */
    public void showDirections(View view) {
        Button button = (Button) view;
        Bundle bundle = new Bundle();

        String mask = (String) button.getTag();

        bundle.putString("url", url + "&date=" + mask);
        favorite.setDays(button.getText().toString());
        bundle.putSerializable("favorite", favorite);
        Intent intent = new Intent(this, DirectionsActivity.class);
        intent.putExtras(bundle);

        startActivity(intent);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the menu stays empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
