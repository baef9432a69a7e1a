/*
 * Shows a route's two directions as tappable rows, loads each direction's stops from the API, and
 * opens the stop list for the row the user taps. onCreate shows a blocking progress dialog and
 * makes a direction-1 clone of the incoming route. It then calls fillStops once per direction.
 * Each response that parses raises the shared progress counter, and the dialog hides once both
 * have answered. Responses write the name and stops into the Route object kept as that row's tag,
 * so a later tap passes the loaded route to StopsActivity. isCreated records that navigation has
 * begun, so onResume dismisses the dialog when the user comes back.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.beans.eeee.Stop;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.DateUtils;
import com.gallavo.mostrans.utils.SettingsUtils;
import com.gallavo.mostrans.utils.StopsUtils;
import com.gallavo.mostrans.utils.YandexUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class RouteDetailsActivity extends AppCompatActivity {

    /**
     * Shared with the network callbacks, which only hide it; it is dismissed on a tap or in
     * onResume after navigation.
     */
    ProgressDialog pd;

    /**
     * Number of stop requests answered so far, compared against the dialog's max of 2, one per
     * direction.
     */
    int progress = 0;

    /**
     * Stays true until a row is tapped or a response starts StopsActivity.
     */
    boolean isCreated = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Applied before setContentView so the layout's theme attributes resolve against the saved
        // theme, with ThemeDark as the default.
        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);

        setContentView(R.layout.activity_route_details);

        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setIndeterminate(true);
        pd.setTitle(R.string.loading);
        pd.setProgressNumberFormat("");
        pd.setProgressPercentFormat(null);
        // The bar is indeterminate, so this max is never drawn; it only serves as the threshold
        // for hiding the dialog.
        pd.setMax(2);
        pd.setCancelable(false);
        pd.show();
        progress = 0;

        Route forward = (Route) getIntent().getExtras().get("route");

        // The backward route is a copy of the forward one with the opposite direction
        Route backward = SerializationUtils.clone(forward);
        // The callbacks treat direction 1 as the backward row and 0 as the forward row; the
        // forward route keeps whatever direction it arrived with. Because the two routes are
        // separate objects, each one receives its own stop list.
        backward.setDirection(1);

        // Both requests use this one date, derived from the forward route.
        Date date = getDateFromRoute(forward);
        // Passing a null intent means the response only fills the row and the route; it never
        // navigates.
        fillStops(forward, date, null);
        fillStops(backward, date, null);

        LinearLayout forwardLayout = findViewById(R.id.forward);
        ((TextView) forwardLayout.findViewById(R.id.textTextView)).setText(forward.getLongName());
        // The tag is the same instance the callback later changes, so a tap after the response
        // sends the loaded name and stops.
        forwardLayout.setTag(forward);

        LinearLayout backwardLayout = findViewById(R.id.backward);
        backwardLayout.setTag(backward);

        // One listener serves both rows and reads the route from the tapped view's tag.
        View.OnClickListener listener = v -> {
            isCreated = false;

            Route r = (Route) v.getTag();

            final Intent intent = new Intent(this, StopsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putSerializable("route", r);
            intent.putExtras(bundle);
            if (SettingsUtils.isThemeOld(this)) {
                startActivity(intent);
            }
            else {
                // The current color is saved so the row can be restored after the brief highlight.
                int oldColor = ((ColorDrawable) v.getBackground()).getColor();
                v.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
                // The 100 ms delay lets the highlight show before the next screen starts.
                CommonUtils.delay(() -> {
                    startActivity(intent);
                    v.setBackgroundColor(oldColor);
                    pd.dismiss();
                    return null;
                }, 100);
            }

            // This runs at once, before the delayed block, so the dialog is dismissed in both
            // theme branches.
            pd.dismiss();
        };

        forwardLayout.setOnClickListener(listener);
        backwardLayout.setOnClickListener(listener);

        YandexUtils.showAdvBlock("YANDEX_AD_BLOCK_ID", this);
    }

    /**
     * Builds the path API_URL + "stops/{routeId}/{direction}/{dd.MM.yyyy}" and passes it through
     * ConnectionUtils.redirect. On a response, it updates the layout row that matches the route's
     * direction.
     */
    private void fillStops(final Route route, Date date, Intent intent) {
        if (ConnectionUtils.isNetworkAvailable(this)) {
            // A new queue is made per call and stopped inside whichever callback answers its
            // single request.
            final RequestQueue queue = Volley.newRequestQueue(this);

            String baseUrl = ConnectionUtils.API_URL + "stops/";

            String routeId = route.getId();
            int direction = route.getDirection();

            String formattedDate = new SimpleDateFormat("dd.MM.yyyy").format(date);

            baseUrl += routeId + "/" + direction + "/" + formattedDate;

            JsonObjectRequest jsObjRequest = new JsonObjectRequest
                    (Request.Method.GET, ConnectionUtils.redirect(baseUrl), null, new Response.Listener<JSONObject>() {

                        @Override
                        public void onResponse(JSONObject response) {
                            queue.stop();

                            // An empty response changes no row, but it still counts towards
                            // progress, so the dialog hides once both requests have answered.
                            if (response.length() > 0) {
                                try {

                                    String longName = response.getString("longName");

                                    // Trace: progress starts at 0, the first response makes it 1,
                                    // and the second makes it 2, which reaches max 2 and hides the
                                    // dialog, whichever direction answers first.
                                    if (route.getDirection() == 1) {
                                        LinearLayout backwardLayout = findViewById(R.id.backward);

                                        progress++;
                                        if (progress >= pd.getMax()) {
                                            pd.hide();
                                        }

                                        // The literal string "null" counts as a missing name. The
                                        // row is hidden and the return skips stop parsing, so the
                                        // backward route gets no stops.
                                        if (StringUtils.isEmpty(longName) || "null".equals(longName)) {
                                            backwardLayout.setVisibility(View.INVISIBLE);
                                            return;
                                        }
                                        else {
                                            ((TextView) backwardLayout.findViewById(R.id.textTextView)).setText(longName);
                                            backwardLayout.setVisibility(View.VISIBLE);

                                            if (!SettingsUtils.isThemeOld(RouteDetailsActivity.this)) {
                                                backwardLayout.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorOdd));
                                            }
                                        }
                                    }
                                    else if (route.getDirection() == 0) {
                                        progress++;
                                        if (progress >= pd.getMax()) {
                                            pd.hide();
                                        }

                                        LinearLayout forwardLayout = findViewById(R.id.forward);
                                        ((TextView) forwardLayout.findViewById(R.id.textTextView)).setText(longName);
                                        forwardLayout.setVisibility(View.VISIBLE);

                                        if (!SettingsUtils.isThemeOld(RouteDetailsActivity.this)) {
                                            forwardLayout.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorEven));
                                        }
                                    }

                                    // Only a non-backward route reaches here with "null", since
                                    // the backward branch already returned. The forward row set
                                    // just above is then hidden and the unavailable notice is
                                    // shown.
                                    if (longName.compareTo("null") == 0) {
                                        findViewById(R.id.forward).setVisibility(View.INVISIBLE);
                                        findViewById(R.id.lastLine).setVisibility(View.INVISIBLE);
                                        findViewById(R.id.route_unavailable).setVisibility(View.VISIBLE);
                                    }
                                    else {
                                        // Name and stops go into the same Route object held in the
                                        // row's tag.
                                        route.setLongName(longName);

                                        List<Stop> stops = StopsUtils.getStopsFromJson(response);
                                        route.setStops(stops);

                                        // Only taken when the caller passes an intent; both calls
                                        // in onCreate pass null.
                                        if (intent != null) {
                                            pd.hide();

                                            isCreated = false;

                                            Bundle bundle = new Bundle();
                                            bundle.putSerializable("route", route);

                                            intent.putExtras(bundle);

                                            startActivity(intent);
                                        }
                                    }
                                }
                                catch (JSONException e) {
                                    // getString throws when "longName" is absent, which happens
                                    // before progress is incremented, so the dialog must be hidden
                                    // here directly.
                                    pd.hide();
                                    e.printStackTrace();
                                    Toast.makeText(RouteDetailsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                                }
                            }
                            else {
                                progress++;
                                if (progress >= pd.getMax()) {
                                    pd.hide();
                                }
                            }
                        }
                    }, new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            queue.stop();
                            // Any failure hides the dialog at once, even if the other direction's
                            // request is still pending.
                            pd.hide();
                            Toast.makeText(RouteDetailsActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                        }
                    });
            // Each attempt waits up to 50 seconds, with up to 5 retries using Volley's default
            // backoff multiplier.
            jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(
                    50000,
                    5,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(jsObjRequest);
        }
        else {
            // With no network, no request is sent; since onCreate calls this twice, the toast
            // appears twice.
            pd.hide();
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
        }
    }

    private Date getDateFromRoute(Route route) {
        // Passes the route's date and weekend flag to DateUtils; the resulting date goes into both
        // request paths.
        return DateUtils.getNextDate(route.getDate(), route.isWeekend());
    }

    @Override
    public void onResume() {
        super.onResume();

        // Once navigation has started, returning to this screen dismisses the dialog instead of
        // leaving it covering the rows.
        if (!isCreated) {
            if (pd != null) {
                pd.dismiss();
            }
        }
    }
}
