/*
 * Fetches a newline-separated list of stops for the address in the "url" extra, shows them as
 * buttons built by StopsAdapter, and opens ScheduleActivity when a stop is tapped. The stops
 * request adds "&list=waypoints" to that address. A tap writes the tapped waypoint into the url
 * field, records the stop name on the Favorite, and passes both on. The first laid-out Button
 * supplies buttonsHeight, and every scroll callback reapplies it to all buttons in the list.
 */
package com.gallavo.mostrans.activity.mosgortrans;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.mosgortrans.StopsAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.ConnectionUtils;

public class StopsActivity extends Activity {

    /**
     * Height in pixels shared by the stop buttons; 0 means not yet measured, and it is then taken
     * from a laid-out Button.
     */
    int buttonsHeight;
    String route = null;
    String endStopA, endStopB;
    String directionA, directionB;
    /**
     * Base address from the intent; each stop tap rewrites it to carry that waypoint, so a later
     * tap starts from the last rewritten value.
     */
    String url;
    /**
     * Comes from the previous screen and gets the tapped stop name; the same instance is reused
     * for every tap.
     */
    Favorite favorite;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stops);

        Bundle bundle = getIntent().getExtras();
        // getExtras() returns null when the intent carries none, so this screen must be started
        // with "url" and "favorite" extras.
        url = bundle.getString("url");
        favorite=(Favorite)bundle.get("favorite");

        // Without a network nothing is requested and no message is shown, so the list stays empty.
        if (ConnectionUtils.isNetworkAvailable(this)) {

            // A queue made for this one request; both listeners stop it once the answer arrives.
            final RequestQueue queue = Volley.newRequestQueue(this);
            String stopsUrl = url + "&list" + "=waypoints";
            StringRequest stopsRequest = new StringRequest(
                    Request.Method.GET,
                    ConnectionUtils.redirect(stopsUrl),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String data) {
                            queue.stop();
                            // One stop per line, e.g. "A\nB\nC" gives three rows in that order;
                            // each line goes to StopsAdapter as it is.
                            String[] stops = data.split("\n");
                            if(stops.length>0) {
                                ListView listView = findViewById(R.id.stopsListView);
                                ArrayAdapter<String> adapter = new StopsAdapter(StopsActivity.this,
                                        R.layout.stop_list_items, stops, url, new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // The tag set by StopsAdapter is read as the waypoint
                                        // number; a view without a tag does nothing.
                                        Integer waypoint = (Integer) v.getTag();
                                        if (waypoint != null) {
                                            Intent intent = new Intent(StopsActivity.this,
                                                    ScheduleActivity.class);
                                            Bundle bundle = new Bundle();
                                            // Everything from "&waypoint" to the end is replaced,
                                            // so waypoint must stay the last parameter; e.g.
                                            // "...&r=1&waypoint=3" tapped at 5 becomes
                                            // "...&r=1&waypoint=5" instead of gaining a second
                                            // waypoint.
                                            if (url.contains("&waypoint=")) {
                                                StringBuilder stringBuilder=new StringBuilder(url);
                                                stringBuilder.replace(stringBuilder.indexOf("&waypoint"),
                                                        stringBuilder.length(),"&waypoint=" + waypoint);
                                                url=stringBuilder.toString();
                                            } else {
                                                url += "&waypoint=" + waypoint;
                                            }
                                            bundle.putString("url", url);
                                            Button button=(Button) v;
                                            favorite.setStop(button.getText().toString());
                                            bundle.putSerializable("favorite", favorite);

                                            intent.putExtras(bundle);
                                            startActivity(intent);
                                        }
                                    }
                                });
                                listView.setAdapter(adapter);
                                // Right after setAdapter no row is laid out yet, so the height is
                                // still 0 here; the scroll callback takes it once rows exist.
                                if (buttonsHeight != 0) {
                                    setButtonsHeight(listView, buttonsHeight);
                                }else{
                                    initButtonsHeight(listView);
                                }

                                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                                    @Override
                                    public void onScrollStateChanged(AbsListView view, int scrollState) {
                                    }

                                    @Override
                                    public void onScroll(AbsListView view, int firstVisibleItem,
                                                         int visibleItemCount, int totalItemCount) {
                                        // Rows shown while scrolling get the same stored height as
                                        // the rest; the first laid-out row gives it.
                                        ListView listView = findViewById(R.id.stopsListView);
                                        if (buttonsHeight == 0) {
                                            initButtonsHeight(listView);
                                        }
                                        setButtonsHeight(listView,buttonsHeight);
                                    }
                                });
                            }else{
                                Toast.makeText(StopsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // An error also ends the queue and leaves the list empty, with a
                            // connection message.
                            queue.stop();
                            Toast.makeText(StopsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }
                    }
            );
            queue.add(stopsRequest);
        }
    }

    /**
     * Walks the view tree depth first and copies a Button's height into buttonsHeight. The return
     * ends only the current level, so enclosing calls keep scanning, and a Button met later in
     * another branch overwrites the value; before layout every height is 0.
     */
    private void initButtonsHeight(ViewGroup viewGroup) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                initButtonsHeight((ViewGroup) child);
            } else if (child instanceof Button) {
                Button b=(Button) child;
                buttonsHeight=b.getHeight();
                return;
            }
        }
    }

    /**
     * Sets newHeight on every Button anywhere below viewGroup, descending into nested groups; only
     * rows currently attached to the list are reached, which is why scrolling calls it again.
     */
    private void setButtonsHeight(ViewGroup viewGroup, int newHeight) {
        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                setButtonsHeight((ViewGroup) child, newHeight);
            } else if (child instanceof Button) {
                Button b=(Button) child;
                b.setHeight(newHeight);
            }
        }
    }
}
