/*
 * Shows a searchable list of transit routes that the user narrows by tapping on-screen number and
 * letter keys or by typing into a text field, then opens a route's days screen. On creation,
 * initRoutes asks the server for a routes update time. If it matches the locally saved time and a
 * Paper cache exists, the cached list is used; otherwise the full route array is downloaded and
 * cached. Every key press or text change feeds the shared enteredNumber string into showRoutes,
 * which filters and sorts the routes field and hands the result to setRoutesList. The button grid
 * is rebuilt by drawNumberButtons or drawLetterButtons, and volume keys resize it through
 * zoomButtons, which persists the height.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.RoutesAdapter;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state lives in the fields below and is rebuilt from scratch when the activity is
 * recreated, apart from the button height, which is read back from the activity's private
 * preferences.
 */
public class RoutesActivity extends AppCompatActivity {
    /**
     * Endpoint of the request currently being built in initRoutes, overwritten for the update-time
     * call and then for the routes call.
     */
    String url;
    /**
     * Screen size used to make each key a third of the screen wide and, by default, a ninth of the
     * screen high.
     */
    DisplayMetrics metrics;
    /**
     * Shared click handler for every generated key; it must be assigned before any buttons are
     * created, because createButton attaches whatever value it holds at that moment.
     */
    View.OnClickListener buttonListener = null;
    /**
     * Key height in pixels, shared by every key in the grid and kept in step with zoomButtons so
     * redrawn pages keep the zoomed size.
     */
    int buttonsHeight;
    /**
     * Offset into the letter list of the page that the next drawLetterButtons call will show; it
     * steps by 9, one page of keys.
     */
    int letterIndex=0;
    /**
     * Full route list; it stays empty until a download or cache load succeeds, and processButton
     * refuses input while it is empty.
     */
    List<Route> routes = new ArrayList<>();
    ProgressDialog pd;
    /**
     * Current search text built from key presses or the text field; an empty value means no search
     * and an empty, hidden list.
     */
    String enteredNumber = "";
    TableLayout table;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be applied before setContentView so the inflated layout and the theme
        // attributes read by createButton use it.
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);
        setContentView(R.layout.activity_routes);

        // Loading starts only while no routes are held; the dialog is dismissed by every exit path
        // in initRoutes.
        if(routes.size()==0) {
            pd = new ProgressDialog(this);
            pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pd.setIndeterminate(true);
            pd.setTitle(R.string.routes_loading);
            pd.show();
            initRoutes();
        }

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        metrics = new DisplayMetrics();

        windowManager.getDefaultDisplay().getMetrics(metrics);
        SharedPreferences settings = getPreferences( MODE_PRIVATE);
        // Saved height wins; otherwise the default is a ninth of the screen height, e.g. 2340 px
        // gives 260 px keys.
        buttonsHeight = settings.getInt("buttonsHeight",metrics.heightPixels/9);

        // Assigned here, before drawNumberButtons below, so the first set of keys gets a working
        // listener.
        buttonListener = view -> processButton(view);
        ((Switch)findViewById(R.id.number_method_switch)).setOnCheckedChangeListener((compoundButton, isChecked) -> switchLayout(isChecked));
        ((EditText)findViewById(R.id.numberInputField)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String newNumber = s.toString();
                // Typed text is accepted when nothing was entered yet, when the current search
                // still shows rows, or when the text got shorter (a deletion); this stops
                // extending a search that already matched nothing, the same rule processButton
                // applies to key presses.
                if(enteredNumber.length()==0||((ListView)findViewById(R.id.routesListView)).getChildCount()>0||enteredNumber.length()>newNumber.length()) {
                    enteredNumber = newNumber;
                    findViewById(R.id.route_not_found).setVisibility(View.INVISIBLE);
                    showRoutes();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Drawing needs metrics, buttonsHeight and buttonListener, which is why it runs last.
        drawNumberButtons();
    }

    /**
     * Swaps between the key grid and the free-text field by moving the list below whichever is
     * visible and toggling the soft keyboard.
     */
    private void switchLayout(boolean isChecked){
        RelativeLayout gridLayout = findViewById(R.id.buttons);
        ListView routesListView = findViewById(R.id.routesListView);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) routesListView.getLayoutParams();
        Switch numberMethodSwitch = findViewById(R.id.number_method_switch);
        RelativeLayout.LayoutParams switchParams = (RelativeLayout.LayoutParams) numberMethodSwitch.getLayoutParams();
        EditText numberInput = findViewById(R.id.numberInputField);
        if(isChecked){
            gridLayout.setVisibility(View.INVISIBLE);
            // The field is seeded with the current search and the cursor is put at its end, so
            // typing continues the text entered with the keys.
            params.addRule(RelativeLayout.BELOW, R.id.numberInputField);
            numberInput.setVisibility(View.VISIBLE);
            numberInput.setText(enteredNumber);
            numberInput.requestFocus();
            numberInput.setSelection(numberInput.getText().length());
            ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED,0);
        } else {
            gridLayout.setVisibility(View.VISIBLE);
            // The old anchor is removed before the list is anchored under the key grid again.
            params.removeRule(RelativeLayout.BELOW);
            params.addRule(RelativeLayout.BELOW, R.id.buttons);
            numberInput.setVisibility(View.INVISIBLE);
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(numberInput.getWindowToken(),0);
        }
        routesListView.setLayoutParams(params);
        numberMethodSwitch.setLayoutParams(switchParams);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Volume keys resize the number buttons, once per key press (and per repeat while held)
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                if (event.getAction() == KeyEvent.ACTION_DOWN) zoomButtons(1);
                // Returning true for both down and up events consumes the volume keys, so the
                // system volume does not change on this screen.
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                if (event.getAction() == KeyEvent.ACTION_DOWN) zoomButtons(-1);
                return true;
            default:
                return super.dispatchKeyEvent(event);
        }
    }

    /**
     * Builds three rows of digit keys 1 to 9, each key's id and tag equal to its digit, then a
     * bottom row of clear (id 10), 0 (id 0) and letters (id 11). The width is a third of the
     * screen minus 5 px, e.g. 1080 / 3 - 5 = 355 px.
     */
    private void drawNumberButtons(){
        RelativeLayout gridLayout = findViewById(R.id.buttons);
        RelativeLayout.LayoutParams params ;
        RelativeLayout.LayoutParams linearParams = null;
        int viewId = 0;

        // One params object is reused for every key, so each key shares the same width and height.
        params = new RelativeLayout.LayoutParams(
                metrics.widthPixels/3 - 5,
                buttonsHeight);
        params.rightMargin = 1;

        for(int i = 0;i<3;i++) {
            linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linearParams.leftMargin = 5;
            linearParams.rightMargin = 5;
            linearParams.bottomMargin = 1;
            LinearLayout row = new LinearLayout(gridLayout.getContext());
            row.setId(i + 1);
            int previousbutID = 0;
            for (int j = 0; j<3; j++) {
                int number = i * 3 + j + 1;
                // The tag, not the displayed text, is what processButton dispatches on, so digit
                // keys carry their digit as tag.
                Button button = createButton(row.getContext(), number, Integer.toString(i * 3 + j+ 1), Integer.toString(i * 3 + j+ 1));
                if (previousbutID != 0) {
                    params.addRule(RelativeLayout.ALIGN_RIGHT, previousbutID);
                }
                button.setLayoutParams(params);
                previousbutID = button.getId();
                row.addView(button);
            }
            if (viewId != 0) {
                linearParams.addRule(RelativeLayout.BELOW, viewId);
            }
            viewId = row.getId();
            gridLayout.addView(row, linearParams);
        }
        linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.leftMargin = 5;
        linearParams.rightMargin = 5;
        linearParams.bottomMargin = 1;
        LinearLayout row = new LinearLayout(gridLayout.getContext());
        // The bottom row is placed below the last numbered row, whose id is 3 after the loop.
        row.setId(R.id.lastNumbersRow);
        linearParams.addRule(RelativeLayout.BELOW, viewId);
        row.setLayoutParams(linearParams);
        // The clear key shows localized text but is recognised by its fixed tag "clear".
        Button button = createButton(row.getContext(),10,getResources().getString(R.string.clear),"clear");
        button.setLayoutParams(params);
        row.addView(button);
        button = createButton(row.getContext(),0,Integer.toString(0),Integer.toString(0));
        params.addRule(RelativeLayout.ALIGN_RIGHT, 10);
        button.setLayoutParams(params);
        row.addView(button);

        button = createButton(row.getContext(),11,getResources().getString(R.string.letters),"letters");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        button.setLayoutParams(params);
        row.addView(button);
        gridLayout.addView(row);
    }

    /**
     * Builds one page of up to nine letter keys from the first characters of route short names,
     * then a bottom row of clear, more letters and numbers. Letters appear in the order their
     * first route appears; a "-" key is added at the end if any name has a hyphen after its first
     * character.
     */
    private void drawLetterButtons(){
        List<String> letters = new LinkedList<>();
        boolean contains = false;
        for (Route route: routes){
            String shortName = route.getShortName();
            // Only names starting outside '0' to '9' contribute a letter, so purely numeric routes
            // are reached through the digit keys.
            if(shortName.length()>0 && (
                    shortName.charAt(0)<'0' ||
                            shortName.charAt(0)>'9'
            )) {
                String letter = shortName.substring(0, 1);
                if (!letters.contains(letter))
                    letters.add(letter);
            }
            if(shortName.indexOf("-")>0 && !letters.contains("-")){
                contains = true;
            }
        }
        if(contains){
            letters.add("-");
        }

        RelativeLayout gridLayout = findViewById(R.id.buttons);
        gridLayout.removeAllViews();
        RelativeLayout.LayoutParams params ;
        RelativeLayout.LayoutParams linearParams = null;
        int viewId = 0;

        params = new RelativeLayout.LayoutParams(
                metrics.widthPixels/3 - 5,
                buttonsHeight);
        params.rightMargin = 1;

        for(int i = 0;i<3;i++) {
            linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            linearParams.leftMargin = 5;
            linearParams.rightMargin = 5;
            linearParams.bottomMargin = 1;
            LinearLayout row = new LinearLayout(gridLayout.getContext());
            row.setId(i + 1);
            // Key ids continue from the page offset, e.g. letterIndex 9 gives ids 10 to 18.
            int previousbutId = letterIndex;
            for (int j = 0; j<3; j++) {
                int number = i * 3 + j ;
                int butId = number + 1 + letterIndex;
                // Slots beyond the end of the letter list are left empty, so the last page may
                // have fewer than nine keys.
                if(letters.size()>number+letterIndex){
                    Button button = createButton(row.getContext(), butId, letters.get(number + letterIndex), letters.get(number + letterIndex));
                    if (previousbutId != 0) {
                        params.addRule(RelativeLayout.ALIGN_RIGHT, previousbutId);
                    }
                    button.setLayoutParams(params);
                    previousbutId = button.getId();
                    row.addView(button);
                }
            }
            if (viewId != 0) {
                linearParams.addRule(RelativeLayout.BELOW, viewId);
            }
            viewId = row.getId();
            gridLayout.addView(row, linearParams);
        }
        // Advance to the next page of letters, or wrap around to the first one
        if(letters.size()>letterIndex+9){
            letterIndex+=9;
        } else
            letterIndex = 0;
        linearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        linearParams.leftMargin = 5;
        linearParams.rightMargin = 5;
        linearParams.bottomMargin = 1;
        LinearLayout row = new LinearLayout(gridLayout.getContext());
        row.setId(R.id.lastNumbersRow);
        linearParams.addRule(RelativeLayout.BELOW, viewId);
        row.setLayoutParams(linearParams);
        Button button = createButton(row.getContext(),10,getResources().getString(R.string.clear),"clear");
        button.setLayoutParams(params);
        row.addView(button);
        // The "else" tag makes processButton redraw the letter grid, which shows the page
        // letterIndex already points to.
        button = createButton(row.getContext(),0,getResources().getString(R.string.more_letters),"else");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 10);
        button.setLayoutParams(params);
        row.addView(button);

        button = createButton(row.getContext(),11,getResources().getString(R.string.numbers),"numbers");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        button.setLayoutParams(params);
        row.addView(button);
        gridLayout.addView(row);
    }

    /**
     * Creates one themed key whose view id, label and tag the callers choose independently.
     */
    private Button createButton(Context context, int index, String name, String tag){
        Button button = new Button(context);
        button.setId(index);
        button.setText(name);
        // The plain setTextSize call takes scaled pixels, so the label follows the user's font
        // size setting.
        button.setTextSize(15);
        button.setTag(tag);
        button.setTextColor(CommonUtils.getColor(getTheme(), R.attr.colorButtonNumber));
        button.setOnClickListener(buttonListener);
        button.setBackgroundResource(SettingsUtils.isThemeOld(this) ? R.drawable.custom_button_old : R.drawable.number_button);
        // Clearing the transformation method turns off the button's default all-caps display, so
        // letter keys show their case as given.
        button.setTransformationMethod(null);
        return button;
    }

    /**
     * Returning true shows the options menu, but no items are added to it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);

    }

    /**
     * Dispatches a key by its tag: "letters", "numbers" and "else" redraw the grid, "clear"
     * empties the search and list, and any other tag is a digit or letter appended to the search.
     */
    public void processButton(View view) {
        // With no routes loaded, every key, clear included, only shows the connection error.
        if(routes.size()==0){
            Toast.makeText(this, R.string.connection_error, Toast.LENGTH_LONG).show();
            return;
        }
        String tag = (String)view.getTag();
        if(tag.compareTo("letters")==0){
            // Resetting the offset makes the letters key always open on the first page, while
            // "else" keeps paging.
            letterIndex = 0;
            ((RelativeLayout)findViewById(R.id.buttons)).removeAllViews();
            drawLetterButtons();
        } else if(tag.compareTo("numbers")==0){
            ((RelativeLayout)findViewById(R.id.buttons)).removeAllViews();
            drawNumberButtons();
        }else if(tag.compareTo("clear")==0){
            setRoutesList(new ArrayList<>());
            ((TextView)findViewById(R.id.route_number)).setText("");
            findViewById(R.id.route_not_found).setVisibility(View.INVISIBLE);
            enteredNumber = "";
        }else if(tag.compareTo("else")==0){
            ((RelativeLayout)findViewById(R.id.buttons)).removeAllViews();
            drawLetterButtons();
        } else {
            // A character is appended only if the search is empty or still shows rows; e.g. after
            // "99" finds nothing, pressing "1" is ignored until clear or a deletion in the text
            // field.
            if(enteredNumber.length()==0||((ListView)findViewById(R.id.routesListView)).getChildCount()>0) {
                enteredNumber+=tag;
                showRoutes();
            }
        }
    }

    /**
     * Filters routes whose lowercase short name contains the search text in any case, colours the
     * search label green or red, and shows the not-found note. It then sorts the matches and
     * displays them; an empty search yields an empty, hidden list.
     */
    public void showRoutes(){
        List<Route> foundRoutes = new ArrayList<>();
        TextView textView = findViewById(R.id.route_number);
        textView.setText(enteredNumber);
        if(enteredNumber.length()>0) {
            for (Route route : routes) {
                // Duplicates are skipped by equals, so a route present twice in the list is shown
                // once.
                if (route.getShortNameLowercase().contains(enteredNumber.toLowerCase()) && !foundRoutes.contains(route)) {
                    foundRoutes.add(route);
                }
            }
            if (foundRoutes.size() > 0) {
                textView.setTextColor(Color.parseColor("#006400"));
                findViewById(R.id.route_not_found).setVisibility(View.INVISIBLE);
            } else {
                textView.setTextColor(Color.parseColor("#AA0000"));
                findViewById(R.id.route_not_found).setVisibility(View.VISIBLE);
            }
        }

        // Earlier match position ranks first, then shorter name, then lowercase alphabetical
        // order; for "1": "1" (index 0, length 1), "10" (index 0, length 2), "21" (index 1).
        Collections.sort(foundRoutes, new Comparator<Route>() {
            @Override
            public int compare(Route o1, Route o2) {
                int startIdxDiff = o1.getShortNameLowercase().indexOf(enteredNumber.toLowerCase())-o2.getShortNameLowercase().indexOf(enteredNumber.toLowerCase());
                if(startIdxDiff==0) {
                    int lengthDiff = o1.getShortName().length() - o2.getShortName().length();
                    if(lengthDiff==0)
                        return o1.getShortNameLowercase().compareTo(o2.getShortNameLowercase());
                    return lengthDiff;
                }
                return startIdxDiff;
            }
        });
        setRoutesList(foundRoutes);
    }

    /**
     * Replaces the list contents, hiding the list when empty, and picks the row layout matching
     * the old or current theme.
     */
    private void setRoutesList(List<Route> routes){
        ListView routesListView = findViewById(R.id.routesListView);
        if(routes.size()>0)
            routesListView.setVisibility(View.VISIBLE);
        else
            routesListView.setVisibility(View.INVISIBLE);
        int layout;
        // The layout choice reads the stored theme id directly rather than through isThemeOld, as
        // createButton does.
        if(SettingsUtils.getInt("theme", R.style.ThemeDark, this)==R.style.ThemeOld)
            layout = R.layout.route_list_item_old;
        else
            layout = R.layout.route_list_item;
        RoutesAdapter routesAdapter = new RoutesAdapter(this, layout,
                routes.toArray(new Route[routes.size()]), true, getTheme());
        // In non-old themes the tapped row flashes the group-child colour for 100 ms, then the
        // days screen opens and the row's previous background colour is restored.
        routesListView.setOnItemClickListener((parent, view, position, id) -> {
            if(!SettingsUtils.isThemeOld(this)) {
                int color = ((ColorDrawable) view.getBackground()).getColor();
                view.setBackgroundColor(CommonUtils.getColor(getTheme(),R.attr.colorGroupChild));
                CommonUtils.delay(() -> {
                    openDaysActivity(view);
                    view.setBackgroundColor(color);
                    return null;
                },100);
            } else {
                openDaysActivity(view);
            }
        });
        routesListView.setAdapter(routesAdapter);
    }

    /**
     * Loads routes in two steps on one Volley queue: first the server's update time, then, unless
     * the cache is current, the full route array. The queue is stopped on every final outcome.
     */
    private void initRoutes(){
        // Without a network the list stays empty, so later key presses report the connection
        // error.
        if (!ConnectionUtils.isNetworkAvailable(this)) {
            pd.dismiss();
            Toast.makeText(this, R.string.routes_error, Toast.LENGTH_LONG).show();
            return;
        }

        // A one-element array lets the response lambdas write the timestamp, which the nested
        // routes callback later saves.
        long[] remoteUpdateTimestamp = new long[]{0};
        final RequestQueue queue = Volley.newRequestQueue(this);
        url = ConnectionUtils.API_URL + "routesUpdateTime";
        StringRequest requestUpdateTime = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url), response -> {
            try{
                // If the response is not a number, the remote time stays 0, and the local-time
                // guard below then prevents the cache from being chosen.
                remoteUpdateTimestamp[0] = Long.parseLong(response);
            } catch (Exception e){
                e.printStackTrace();
                System.out.println("RESPONSE: "+response);
            }
            // The -1 default means a first run never matches a server time and always downloads.
            long localUpdateTimestamp = SettingsUtils.getLong("routesUpdateTime", -1, this);

            Paper.init(getApplicationContext());
            JSONObject savedRoutes = Paper.book().read("routes");

            // Use the cached routes when the server reports the same update time
            if(localUpdateTimestamp != 0 && remoteUpdateTimestamp[0] == localUpdateTimestamp && savedRoutes!=null){
                queue.stop();
                loadRoutesFromJson(savedRoutes);
                pd.dismiss();
                return;
            }

            url = ConnectionUtils.API_URL + "routes";
            // Each element of the downloaded array becomes one Route; the array order becomes the
            // order letters are collected in drawLetterButtons.
            JsonArrayRequest getRoutesRequest = new JsonArrayRequest(ConnectionUtils.redirect(url),
                    routesResponse -> {
                        queue.stop();
                        // An empty array leaves routes as they were and only closes the dialog.
                        if(routesResponse.length()>0) {
                            if (pd.isShowing())
                                pd.dismiss();
                            try {
                                // Showing the dialog can throw when the activity is no longer in a
                                // showable state; that is caught so parsing still runs.
                                pd.setMax(routesResponse.length());
                                pd.show();
                            } catch (Exception e){
                                e.printStackTrace();
                            }
                            try {
                                // A fresh list replaces the field, so a JSONException part way
                                // through leaves only the routes parsed so far, and the update
                                // time is not saved.
                                routes = new ArrayList<>();
                                for(int i=0; i<routesResponse.length();i++) {
                                    JSONObject jsonObject = routesResponse.getJSONObject(i);
                                    Route route = new Route(jsonObject);
                                    routes.add(route);
                                }
                                JSONObject routeJsonObject = new JSONObject();
                                // The Route list itself is stored under "routes", which is what
                                // loadRoutesFromJson casts back to a collection.
                                routeJsonObject.put("routes", routes);
                                Paper.book().write("routes",routeJsonObject);
                                // The timestamp is saved only after the cache write, so a matching
                                // time implies a cache written by the same download.
                                SettingsUtils.saveLong("routesUpdateTime", remoteUpdateTimestamp[0], this);
                                pd.dismiss();
                            } catch (
                            JSONException e) {
                                pd.dismiss();
                                e.printStackTrace();
                            }
                        } else {
                            pd.dismiss();
                        }
                    },
                    error -> {
                        //Failure Callback
                        queue.stop();
                        Toast.makeText(this, R.string.routes_error, Toast.LENGTH_LONG).show();
                        pd.dismiss();
                    });
            // Allows 50 seconds per attempt and 5 retries for the large routes download; the
            // update-time request keeps Volley's default policy.
            getRoutesRequest.setRetryPolicy(new DefaultRetryPolicy(50000, 5,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            queue.add(getRoutesRequest);
        }, error -> {
            queue.stop();
            Toast.makeText(this, R.string.routes_error, Toast.LENGTH_LONG).show();
            pd.dismiss();
        });
        queue.add(requestUpdateTime);
    }

    /**
     * Reads the Route that the list row carries as its tag, passes it serialized under "route" to
     * DaysActivity, and hides the keyboard so it does not stay open over the next screen.
     */
    private void openDaysActivity(View view) {
        Route route = (Route)view.getTag();
        route.getType();
        Intent daysActivityIntent = new Intent(this, DaysActivity.class);

        Bundle extras = new Bundle();
        extras.putSerializable("route",route);
        daysActivityIntent.putExtras(extras);
        startActivity(daysActivityIntent);
        ((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                findViewById(R.id.numberInputField).getWindowToken(), 0
        );
    }

    /**
     * Changes every key's height by 5 px per step, e.g. one volume-up press takes 260 px keys to
     * 265. It stores the resulting height in buttonsHeight and in preferences so later grids and
     * launches use it.
     */
    private void zoomButtons(int value){
        RelativeLayout buttonsLayout = findViewById(R.id.buttons);
        for (int i=0;i<buttonsLayout.getChildCount();i++) {
            LinearLayout row = (LinearLayout) buttonsLayout.getChildAt(i);
            for(int j=0;j<row.getChildCount();j++) {
                Button button = (Button) row.getChildAt(j);
                button.setTransformationMethod(null);
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) button.getLayoutParams();
                // The cast to LinearLayout params holds because each row converts the
                // RelativeLayout params it was given when the key was added.
                layoutParams.height = layoutParams.height + (value * 5);
                buttonsHeight = layoutParams.height;
                button.setLayoutParams(layoutParams);
            }
        }
        // These are the activity's own preferences, the same file onCreate reads "buttonsHeight"
        // from.
        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("buttonsHeight", buttonsHeight);
        editor.apply();
    }

    /**
     * Replaces the routes with the list cached by initRoutes; on a JSONException the routes are
     * left empty.
     */
    private void loadRoutesFromJson(JSONObject jsonObject) {
        routes.clear();
        try {
            // The unchecked cast relies on "routes" holding the Route list that initRoutes put
            // there before the cache write.
            routes.addAll((Collection<? extends Route>) jsonObject.get("routes"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
