/*
 * Shows a keypad for choosing a route number of the vehicle type given in the "venicle" extra, and
 * lists matching routes as buttons that open a schedule screen. onCreate builds two Retrofit APIs
 * exposed through static getters, starts a Volley download of the mosgortrans route list and, for
 * "avto" only, of the private carriers' routes, then draws the keypad, the entered-number label
 * and the scrollable route table. Key presses append to the entered prefix, and showRoutes
 * rebuilds the table from ways, autolineRoutes and privateRoutes. Messages to progressHandler from
 * onCreate, the downloads and showRoutes advance a progress dialog, which is dismissed after its
 * maximum or on any load error.
 */
package com.gallavo.mostrans.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.widget.TextViewCompat;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.autoline.DaysActivity;
import com.gallavo.mostrans.activity.privates.SeasonActivity;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.RouteButton;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.MgtApi;
import com.gallavo.mostrans.utils.PvtApi;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.ParseException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class RoutesActivity extends Activity {

    /**
     * Shared by every keypad button created in createButton; it hands the press to processButton,
     * which switches on the button's tag.
     */
    View.OnClickListener buttonListener = null;
    /**
     * Holds the prefix typed so far; showRoutes matches route numbers against its text with
     * startsWith.
     */
    TextView enteredNumber;
    TableLayout table;

    /**
     * One of "avto", "trol" or "tram" as compared in onCreate; it also becomes the type parameter
     * of the mosgortrans request URL.
     */
    String venicle;
    /**
     * Set in initMosgortransRoutes and forwarded unchanged to every schedule screen as the "url"
     * extra.
     */
    String url;
    /**
     * Received from the launching intent and updated in place on each route click before being
     * passed on, so fields that a click does not set keep earlier values.
     */
    Favorite favorite;

    /**
     * Route numbers from the mosgortrans list, one per response line; stays null until a non-empty
     * response arrives, and processButton refuses all input while it is null or empty.
     */
    String ways[];
    /**
     * Index in the letter list of the first letter on the next page; drawLetterButtons advances it
     * by nine or wraps it to zero.
     */
    int letterIndex = 0;

    /**
     * Only read in showRoutes, and skipped there while null.
     */
    Map<String, String> autolineRoutes = null;
    /**
     * Private route id to route name, filled by initPrivateRoutes for buses only; null until that
     * response parses.
     */
    Map<Integer, String> privateRoutes = null;
    /**
     * Static so other screens can reach the APIs via getMgtApi and getPvtApi; each onCreate
     * replaces them.
     */
    private static MgtApi mgtApi;
    private static PvtApi pvtApi;
    ProgressDialog pd;
    DisplayMetrics metrics;
    /**
     * Pixel height of keypad buttons, restored from the activity's preferences and saved again by
     * zoomButtons.
     */
    int buttonsHeight;
    Handler progressHandler;
    /**
     * Set before initEnteredNumber runs, which relies on it to decide whether to add the two
     * colour legends.
     */
    boolean isBus;
    private Retrofit retrofit;

    public static MgtApi getMgtApi() {
        return mgtApi;
    }

    public static PvtApi getPvtApi() {
        return pvtApi;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_routes);

        // The dialog expects three messages to progressHandler when both downloads run: the first
        // turns off indeterminate mode and moves progress to 1, the second to 2, and the third
        // finds progress equal to the maximum of 2 and dismisses it.
        pd = new ProgressDialog(this);
        pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        pd.setMax(2);
        pd.setIndeterminate(true);
        pd.setTitle(R.string.routes_loading);
        pd.show();

        // Created on the main thread in onCreate, so download callbacks and showRoutes update the
        // dialog on that thread.
        progressHandler = new Handler() {
            public void handleMessage(Message msg) {
                pd.setIndeterminate(false);
                if (pd.getProgress() < pd.getMax()) {
                    pd.incrementProgressBy(1);
                } else {
                    pd.dismiss();
                }
            }
        };

        // Both APIs return raw strings through the scalars converter; the base URLs pass through
        // ConnectionUtils.redirect just like the Volley request URLs below.
        retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl(ConnectionUtils.redirect("http://www.mosgortrans.org/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        mgtApi = retrofit.create(MgtApi.class);

        retrofit = new retrofit2.Retrofit.Builder()
                .baseUrl(ConnectionUtils.redirect("http://lkcar.transport.mos.ru/"))
                .addConverterFactory(ScalarsConverterFactory.create())
                .build();
        pvtApi = retrofit.create(PvtApi.class);

        Bundle extras = getIntent().getExtras();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        // Default height is a ninth of the screen, for example 1920 / 9 = 213 px on a 1920 px tall
        // display.
        buttonsHeight = sharedPref.getInt("buttonsHeight", metrics.heightPixels / 9);
        venicle = extras.getString("venicle");
        favorite = (Favorite) extras.get("favorite");

        buttonListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processButton(v);
            }
        };

        // Counts as the first progress step together with the message sent right after it; trolley
        // and tram screens dismiss the dialog at once since they load no private routes.
        initMosgortransRoutes();
        progressHandler.sendEmptyMessage(0);
        if (venicle.compareTo("avto") == 0) {
            isBus = true;
            initPrivateRoutes();
            setTitle(R.string.avto_number);
        } else if (venicle.compareTo("trol") == 0) {
            setTitle(R.string.trol_number);
            pd.dismiss();
        } else if (venicle.compareTo("tram") == 0) {
            setTitle(R.string.tram_number);
            pd.dismiss();
        }

        // Order matters: the keypad and label are drawn after isBus is set, and the route table
        // must exist before any key press reaches showRoutes.
        drawNumberButtons();
        initEnteredNumber();
        initRoutesButtonsView();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every key event with a volume code is consumed whatever its action, and each one applies
        // a five-pixel zoom step; other keys keep their default handling.
        boolean handled = true;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            zoomButtons(1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            zoomButtons(-1);
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    /**
     * Walks every keypad row and resizes each button by value * 5 px, so buttonsHeight ends as the
     * last button's height and is saved for the next launch.
     */
    private void zoomButtons(int value) {
        RelativeLayout buttonsLayout = findViewById(R.id.buttons);
        for (int rowIndex = 0; rowIndex < buttonsLayout.getChildCount(); rowIndex++) {
            LinearLayout row = (LinearLayout) buttonsLayout.getChildAt(rowIndex);
            for (int buttonIndex = 0; buttonIndex < row.getChildCount(); buttonIndex++) {
                Button button = (Button) row.getChildAt(buttonIndex);
                button.setTransformationMethod(null);
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button.getLayoutParams();
                params.height = params.height + value * 5;
                buttonsHeight = params.height;
                button.setLayoutParams(params);
            }
        }
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("buttonsHeight", buttonsHeight);
        editor.apply();
    }

    private void initRoutesButtonsView() {
        RelativeLayout routesLayout = findViewById(R.id.routes);
        ScrollView scrollView = new ScrollView(routesLayout.getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.BELOW, 4);
        // The left margin equals a twelfth of the screen width: with 1080 px, (720 - 540) / 2 = 90
        // px.
        params.setMargins((metrics.widthPixels * 2 / 3 - metrics.widthPixels / 2) / 2, 5, 0, 5);
        scrollView.setLayoutParams(params);

        table = new TableLayout(scrollView.getContext());
        scrollView.addView(table);
        routesLayout.addView(scrollView);
    }

    /**
     * Draws three rows of digit buttons 1 to 9, with id, text and tag all equal to the digit (i *
     * 3 + j + 1), and then a bottom row with clear, 0 and the letters switch; each row is placed
     * below the one before.
     */
    private void drawNumberButtons() {
        int textId, prevRowId = 0;
        RelativeLayout buttonsLayout = findViewById(R.id.buttons);
        // Three buttons share a row, each a third of the width less 5 px, for example 1080 / 3 - 5
        // = 355 px.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels / 3 - 5, buttonsHeight);
        params.rightMargin = 1;
        for (int i = 0; i < 3; i++) {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            layoutParams.bottomMargin = 1;
            LinearLayout row = new LinearLayout(buttonsLayout.getContext());
            // Row ids 1 to 3 are what the BELOW rules of the following rows refer to.
            row.setId(i + 1);
            int prevId = 0;
            for (int j = 0; j <= 2; j++) {
                Button button;
                textId = i * 3 + j + 1;
                button = createButton(row.getContext(), textId, Integer.toString(textId), Integer.toString(textId));
                if (prevId != 0) {
                    params.addRule(RelativeLayout.ALIGN_RIGHT, prevId);
                }
                button.setLayoutParams(params);
                prevId = button.getId();
                row.addView(button);
            }
            if (prevRowId != 0) {
                layoutParams.addRule(RelativeLayout.BELOW, prevRowId);
            }
            prevRowId = row.getId();
            buttonsLayout.addView(row, layoutParams);
        }
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = 5;
        layoutParams.rightMargin = 5;
        layoutParams.bottomMargin = 1;
        LinearLayout row = new LinearLayout(buttonsLayout.getContext());
        row.setId(R.id.lastNumbersRow);
        layoutParams.addRule(RelativeLayout.BELOW, prevRowId);
        row.setLayoutParams(layoutParams);


        // The bottom-row tags "clear", "0" and "letters" are what processButton switches on; the
        // displayed text comes from resources.
        Button button = createButton(row.getContext(), 10, getResources().getString(R.string.clear), "clear");
        button.setLayoutParams(params);
        row.addView(button);

        button = createButton(row.getContext(), 0, Integer.toString(0), "0");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 10);
        button.setLayoutParams(params);
        row.addView(button);

        button = createButton(row.getContext(), 11, getResources().getString(R.string.abc), "letters");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        button.setLayoutParams(params);
        row.addView(button);

        buttonsLayout.addView(row);
    }

    /**
     * Places the entered-number label at two thirds of the screen width, beside the keypad; for
     * buses it also adds red and white legends under it that mark mosgortrans and private routes,
     * matching the red and white backgrounds picked in addRow.
     */
    private void initEnteredNumber() {
        RelativeLayout routesLayout = findViewById(R.id.routes);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        enteredNumber = new TextView(routesLayout.getContext());

        TextViewCompat.setTextAppearance(enteredNumber, android.R.style.TextAppearance_Large);
        enteredNumber.setTextColor(Color.YELLOW);
        enteredNumber.setTextSize(40);
        enteredNumber.setId(R.id.enteredNumberId);
        params.addRule(RelativeLayout.BELOW, 4);
        params.setMargins(metrics.widthPixels * 2 / 3, 0, 0, 0);
        enteredNumber.setLayoutParams(params);
        routesLayout.addView(enteredNumber);

        if (isBus) {
            TextView legendMosgortrans = new TextView(routesLayout.getContext());
            TextViewCompat.setTextAppearance(legendMosgortrans, android.R.style.TextAppearance_Medium);
            legendMosgortrans.setTextColor(Color.RED);
            legendMosgortrans.setTextSize(20);
            legendMosgortrans.setId(R.id.legendMosgortransId);
            legendMosgortrans.setText(R.string.mosgortrans);
            RelativeLayout.LayoutParams paramsLegendMosgortrans = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsLegendMosgortrans.addRule(RelativeLayout.BELOW, enteredNumber.getId());
            paramsLegendMosgortrans.setMargins(metrics.widthPixels * 2 / 3 - 30, 20, 0, 0);
            legendMosgortrans.setLayoutParams(paramsLegendMosgortrans);
            routesLayout.addView(legendMosgortrans);

            TextView legendPrivate = new TextView(routesLayout.getContext());
            TextViewCompat.setTextAppearance(legendPrivate, android.R.style.TextAppearance_Medium);
            legendPrivate.setTextColor(Color.WHITE);
            legendPrivate.setTextSize(20);
            legendPrivate.setId(R.id.legendPrivateId);
            legendPrivate.setText(R.string.privates);
            RelativeLayout.LayoutParams paramsLegendPrivate = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            paramsLegendPrivate.addRule(RelativeLayout.BELOW, legendMosgortrans.getId());
            paramsLegendPrivate.setMargins(metrics.widthPixels * 2 / 3 - 30, 20, 0, 0);
            legendPrivate.setLayoutParams(paramsLegendPrivate);
            routesLayout.addView(legendPrivate);
        }
    }

    /**
     * Builds a page of up to nine buttons from the distinct first characters of the route numbers
     * that are not ASCII digits (codes 48 to 57), adding "-" last if any number contains a hyphen
     * after its first character. Each letter is used as its own tag, so processButton appends it
     * to the prefix. The bottom row holds clear, else (the next page) and numbers.
     */
    private void drawLetterButtons() {
        int prevRowId = 0;
        List<String> letters = new LinkedList<>();
        boolean needDefis = false;
        for (String number : ways) {
            if (number.length() > 0 &&
                    (number.charAt(0) < 48 || number.charAt(0) > 57) &&
                    !letters.contains(Character.toString(number.charAt(0)))) {
                letters.add(Character.toString(number.charAt(0)));
            }
            if (number.indexOf("-") > 0 && !letters.contains("-")) {
                needDefis = true;
            }

        }
        if (needDefis) {
            letters.add("-");
        }
        RelativeLayout buttonsLayout = findViewById(R.id.buttons);
        buttonsLayout.removeAllViews();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(metrics.widthPixels / 3 - 5,
                buttonsHeight);
        params.rightMargin = 1;
        for (int i = 0; i < 3; i++) {
            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 5;
            layoutParams.rightMargin = 5;
            layoutParams.bottomMargin = 1;
            LinearLayout row = new LinearLayout(buttonsLayout.getContext());
            row.setId(i + 1);
            int prevId = letterIndex;
            for (int j = 0; j <= 2; j++) {
                Button button;
                // Ids continue across pages: on the page starting at letter 9 the first button
                // gets id 10.
                int textId = i * 3 + j + 1 + letterIndex;
                // Positions past the end of the list get no button, so the last page may have
                // short or empty rows.
                if (letters.size() > i * 3 + j + letterIndex) {
                    button = createButton(row.getContext(), textId, letters.get(i * 3 + j + letterIndex), letters.get(i * 3 + j + letterIndex));
                    if (prevId != 0) {
                        params.addRule(RelativeLayout.ALIGN_RIGHT, prevId);
                    }
                    button.setLayoutParams(params);
                    prevId = button.getId();
                    row.addView(button);
                }
            }
            if (prevRowId != 0) {
                layoutParams.addRule(RelativeLayout.BELOW, prevRowId);
            }
            prevRowId = row.getId();
            buttonsLayout.addView(row, layoutParams);
        }
        // Page through the letters nine at a time, wrapping to the start
        if (letters.size() > letterIndex + 9) {
            letterIndex = letterIndex + 9;
        } else {
            letterIndex = 0;
        }
        RelativeLayout.LayoutParams layoutParams =
                new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);

        layoutParams.leftMargin = 5;
        layoutParams.rightMargin = 5;
        layoutParams.bottomMargin = 1;
        LinearLayout row = new LinearLayout(buttonsLayout.getContext());
        row.setId(R.id.lastNumbersRow);
        layoutParams.addRule(RelativeLayout.BELOW, prevRowId);
        row.setLayoutParams(layoutParams);


        Button button = createButton(row.getContext(), 10, getResources().getString(R.string.clear), "clear");
        button.setLayoutParams(params);
        row.addView(button);

        button = createButton(row.getContext(), 0, getResources().getString(R.string.else_button), "else");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 10);
        button.setLayoutParams(params);
        row.addView(button);

        button = createButton(row.getContext(), 11, getResources().getString(R.string.numbers), "numbers");
        params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
        button.setLayoutParams(params);
        row.addView(button);

        buttonsLayout.addView(row);
    }

    /**
     * Every keypad button shares buttonListener; the tag, not the id or visible text, tells
     * processButton what was pressed.
     */
    private Button createButton(Context context, int id, String text, String tag) {
        Button button;
        button = new Button(context);
        button.setId(id);
        button.setText(text);
        button.setTag(tag);
        button.setTextColor(Color.BLACK);
        button.setOnClickListener(buttonListener);
        button.setBackgroundResource(R.drawable.custom_button);
        button.setTransformationMethod(null);
        return button;
    }

    /**
     * Returning true without adding any items.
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
     * Routes each keypad press by its tag: "letters" restarts letter paging at the first page,
     * "else" shows the next page, "numbers" restores the digit pad, "clear" empties both the table
     * and the prefix, and anything else is a character to append.
     */
    public void processButton(View v) {
        // Before the mosgortrans list has loaded, or after it failed, every key only shows the
        // connection error.
        if (ways == null || ways.length == 0) {
            Toast.makeText(RoutesActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
            return;
        }
        String tag = (String) v.getTag();

        if (tag.compareTo("letters") == 0) {
            letterIndex = 0;
            RelativeLayout buttonsLayout = findViewById(R.id.buttons);
            buttonsLayout.removeAllViews();
            drawLetterButtons();
        } else if (tag.compareTo("numbers") == 0) {
            RelativeLayout buttonsLayout = findViewById(R.id.buttons);
            buttonsLayout.removeAllViews();
            drawNumberButtons();
        } else if (tag.compareTo("clear") == 0) {
            table.removeAllViews();
            enteredNumber.setText("");

        } else if (tag.compareTo("else") == 0) {
            RelativeLayout buttonsLayout = findViewById(R.id.buttons);
            buttonsLayout.removeAllViews();
            drawLetterButtons();
        } else {
            // The first character is always accepted; later ones only while the current prefix
            // still matched something. Example: after "9" matches nothing the table is empty, so
            // further digits are ignored until clear.
            if (table.getChildCount() > 0 || enteredNumber.getText().length() == 0) {
                enteredNumber.setText(enteredNumber.getText() + tag);
                showRoutes(v);
            }
        }
    }

    /**
     * Empties the table, then gathers every route whose number starts with the entered prefix:
     * mosgortrans ways without duplicates, then autoline and private routes, each marked by the id
     * field it sets. A prefix "1" matches "1", "10" and "12" alike. The argument v is not read.
     */
    public void showRoutes(View v) {
        while (table.getChildCount() > 0) {
            table.removeViewAt(table.getChildCount() - 1);
        }
        List<RouteButton> buttons = new LinkedList<>();
        List<String> waysToShow = new ArrayList<>();
        for (String way : ways) {
            if (way.startsWith(enteredNumber.getText().toString()) && !waysToShow.contains(way)) {
                waysToShow.add(way);

                RouteButton button = new RouteButton();
                button.setNumber(way);
                button.setWay(way);

                buttons.add(button);
            }
        }
        if (autolineRoutes != null) {
            for (Map.Entry<String, String> entry : autolineRoutes.entrySet()) {
                if (entry.getValue().startsWith(enteredNumber.getText().toString())) {
                    RouteButton button = new RouteButton();
                    button.setNumber(entry.getValue());
                    button.setAutolineId(entry.getKey());

                    buttons.add(button);
                }
            }
        }

        if (privateRoutes != null) {
            for (Map.Entry<Integer, String> entry : privateRoutes.entrySet()) {
                if (entry.getValue().startsWith(enteredNumber.getText().toString())) {
                    RouteButton button = new RouteButton();
                    button.setNumber(entry.getValue());
                    button.setPrivateId(entry.getKey());

                    buttons.add(button);
                }
            }
        }

        // RouteButton's own ordering decides which route is drawn large in the first row. Each
        // further row also posts to progressHandler, which advances or dismisses the loading dialog.
        Collections.sort(buttons);
        if (buttons.size() > 0) {
            RouteButton button = buttons.get(0);
            addRow(button, true);
            buttons.remove(button);
        }
        for (RouteButton button : buttons) {
            addRow(button, false);
            progressHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Adds one table row holding a route button whose tag is the RouteButton, so the click
     * listener can pick the next screen from it.
     */
    private void addRow(RouteButton button, boolean firstRow) {
        View.OnClickListener routeListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent;
                RouteButton rb = (RouteButton) v.getTag();
                favorite.setNumber(rb.getNumber());
                // Autoline routes open their days screen with the autoline id. Private routes open
                // the season screen unless a default season is enabled in the "mosgortrans"
                // preferences, in which case the season is chosen from the current month.
                // Mosgortrans routes open their own days screen.
                if (rb.isAutoline()) {
                    intent = new Intent(RoutesActivity.this, DaysActivity.class);
                    favorite.setAutolineId(rb.getAutolineId());
                } else if (rb.isPrivate()) {
                    SharedPreferences sharedPref = getSharedPreferences("mosgortrans", Context.MODE_PRIVATE);
                    boolean defaultSeasonEnabled = sharedPref.getBoolean("defaultSeasonEnabled", false);
                    if (!defaultSeasonEnabled) {
                        intent = new Intent(RoutesActivity.this, SeasonActivity.class);
                    } else {
                        intent = new Intent(RoutesActivity.this, com.gallavo.mostrans.activity.privates.DaysActivity.class);
                        int month = Calendar.getInstance().get(Calendar.MONTH);
                        boolean summer;
                        // Calendar.MONTH counts from 0, so months 4 to 8 mean May to September and
                        // give SUMMER; for example June is 5 (summer) and April is 3 (winter).
                        if (month > 3 && month < 9) {
                            summer = true;
                        } else {
                            summer = false;
                        }
                        favorite.setSeason(summer ? "SUMMER" : "WINTER");
                    }
                    favorite.setPrivateId(rb.getPrivateId());
                } else {
                    intent = new Intent(RoutesActivity.this, com.gallavo.mostrans.activity.mosgortrans.DaysActivity.class);
                }
                Bundle bundle = new Bundle();
                bundle.putSerializable("routeButton", rb);
                bundle.putString("url", url);
                bundle.putSerializable("favorite", favorite);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        };
        Resources resources = getResources();
        Button route = new Button(this);
        // Only bus routes are coloured by source: blue for autoline, white for private, red for
        // mosgortrans; trolley and tram routes all get the black background.
        if (venicle.compareTo("avto") == 0) {
            route.setBackgroundResource(button.isAutoline() ? R.drawable.blue_button : (button.isPrivate() ? R.drawable.white_button : R.drawable.red_button));
        } else {
            route.setBackgroundResource(R.drawable.black_button);
        }
        route.setTextColor(Color.WHITE);
        route.setTag(button);
        route.setText(button.getNumber());

        TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                TableRow.LayoutParams.WRAP_CONTENT);

        TableRow row = new TableRow(table.getContext());
        int width, height;
        // Pixel units pass through applyDimension unchanged. With 1080 x 1920 px the first row is
        // 539 x 383 px with 127 px text (383 / 3), while other rows are 269 x 191 px with 135 px
        // side margins.
        if (firstRow) {
            width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 2,
                    resources.getDisplayMetrics())) - 1;
            height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, metrics.heightPixels / 5,
                    resources.getDisplayMetrics())) - 1;
            route.setTextSize(TypedValue.COMPLEX_UNIT_PX, height / 3);
        } else {
            width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, metrics.widthPixels / 4,
                    resources.getDisplayMetrics())) - 1;
            height = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, metrics.heightPixels / 10,
                    resources.getDisplayMetrics())) - 1;
            params.setMargins(metrics.widthPixels / 8, 0, metrics.widthPixels / 8, 0);
        }
        route.setWidth(width);
        route.setHeight(height);
        route.setOnClickListener(routeListener);
        row.addView(route, params);
        table.addView(row);
    }

    /**
     * Downloads the mosgortrans route list for the current vehicle type as newline-separated text
     * into ways, and posts one progress step on success. On a request error or with no network it
     * shows an error and dismisses the dialog, leaving ways null so that keys only report the
     * error.
     */
    private void initMosgortransRoutes() {
        if (ConnectionUtils.isNetworkAvailable(this)) {
            // A new queue is made per call and stopped inside the callbacks, so it serves just
            // this one request.
            final RequestQueue queue = Volley.newRequestQueue(this);
            url = "http://www.mosgortrans.org/pass3/request.ajax.php?type=" + venicle;
            StringRequest waysRequest = new StringRequest(Request.Method.GET,
                    ConnectionUtils.redirect(url + "&list=ways"),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            queue.stop();
                            // An empty body leaves ways unset rather than holding one empty entry.
                            if (response.length() > 0) {
                                ways = response.split("\n");
                            }
                            progressHandler.sendEmptyMessage(0);
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    Toast.makeText(RoutesActivity.this, R.string.mosgortrans_error, Toast.LENGTH_LONG).show();
                    pd.dismiss();
                }
            }
            );
            queue.add(waysRequest);
        } else {
            pd.dismiss();
            Toast.makeText(RoutesActivity.this, R.string.mosgortrans_error, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Fetches the private bus routes as a JSON array of objects with "id" and "routeName" and maps
     * each id to its name; an id that repeats keeps its last name.
     */
    private void initPrivateRoutes() {
        if (ConnectionUtils.isNetworkAvailable(this)) {
            final RequestQueue queue = Volley.newRequestQueue(this);
            String privatesRoutesURL = "http://lkcar.transport.mos.ru/ExternalService/api/schedule/route?vehicleTypeId=700";
            StringRequest privateRoutesRequest = new StringRequest(Request.Method.GET,
                    ConnectionUtils.redirect(privatesRoutesURL),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            queue.stop();
                            try {
                                JSONArray array = new JSONArray(response);
                                privateRoutes = new HashMap<>();
                                for (int i = 0; i < array.length(); i++) {
                                    JSONObject jsonObject = (JSONObject) array.get(i);
                                    privateRoutes.put(jsonObject.getInt("id"), jsonObject.getString("routeName"));
                                }
                            } catch (ParseException | JSONException e) {
                                pd.dismiss();
                                Toast.makeText(RoutesActivity.this, R.string.private_error, Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            } finally {
                                // Posted even after a parse failure so the progress count still
                                // matches the number of finished downloads.
                                progressHandler.sendEmptyMessage(0);
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    Toast.makeText(RoutesActivity.this, R.string.private_error, Toast.LENGTH_LONG).show();
                    pd.dismiss();
                }
            }
            );
            queue.add(privateRoutesRequest);
        } else {
            pd.dismiss();
            Toast.makeText(RoutesActivity.this, R.string.private_error, Toast.LENGTH_LONG).show();
        }
    }


}
