/*
 * Builds the start screen, which offers buttons to the route list and favorites, an options menu,
 * a version label and a first-run change log, and blocks use until the user accepts every item of
 * an agreement. When a network is available it also sends three independent Volley requests in
 * onCreate: one that may show a remote notice, one that toggles ads through Settings, and one that
 * registers a visit. The notice and ad checks read spreadsheet query replies wrapped in a
 * callback, strip the wrapper and parse the first row's cells. The agreement state is kept with
 * SettingsUtils and the last shown notice id in this activity's private preferences.
 */
package com.gallavo.mostrans.activity;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.activity.transportmosru.FavoritesActivity;
import com.gallavo.mostrans.activity.transportmosru.RoutesActivity;
import com.gallavo.mostrans.utils.ChangeLog;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseSourceActivity extends Activity {


    /**
     * One sixth of the screen height in pixels, applied to the route button in onCreate.
     */
    int buttonsHeight;
    DisplayMetrics metrics;
    /**
     * The agreement dialog, kept so toggleOkButton can reach its positive button; it stays null
     * when the agreement was already accepted.
     */
    AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paper storage is initialised here, before any other code on this screen runs.
        Paper.init(this);
        // Sets the JVM-wide property that turns off HTTP keep-alive for connections opened after
        // this point.
        System.setProperty("http.keepAlive", "false");

        setContentView(R.layout.activity_choose_source);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Context context = getApplicationContext();

        // All three remote calls are skipped offline; the try only catches errors thrown while
        // queuing them, not failures inside their asynchronous callbacks.
        if (ConnectionUtils.isNetworkAvailable(ChooseSourceActivity.this))
            try {
                showNotificationIcon();
                checkAdmob();
                addVisitor();
            } catch (Exception e) {
                e.printStackTrace();
            }

        Button transportmosru = findViewById(R.id.transportmosru);

        metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // For example, a 1920-pixel-high display gives a button 320 pixels high.
        buttonsHeight = metrics.heightPixels / 6;

        ViewGroup.LayoutParams tmParams = transportmosru.getLayoutParams();
        tmParams.height = buttonsHeight;

        transportmosru.setLayoutParams(tmParams);


        transportmosru.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent = new Intent(ChooseSourceActivity.this, RoutesActivity.class);
                startActivity(intent);
            }
        });

        PackageInfo info;
        // Stays empty if the package lookup fails, so the version label is then blank.
        String version = "";
        try {
            info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = "v " + info.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            nameNotFound.printStackTrace();
        }

        TextView tvVersion = findViewById(R.id.version);
        tvVersion.setText(version);
        setTitle(R.string.app_name);

        ChangeLog cl = new ChangeLog(this);
        // ChangeLog decides whether this is a first run; its dialog is shown before the agreement
        // dialog below.
        if (cl.firstRun())
            cl.getLogDialog().show();

        Button favoritesButton = findViewById(R.id.favoritesButton);
        favoritesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ChooseSourceActivity.this, FavoritesActivity.class);
                startActivity(intent);
            }
        });

        // Runs on every creation, but only shows a dialog while the "agree" flag is still false.
        showAgreement();
    }

    /**
     * Shows a dialog that cannot be cancelled, listing every agreement clause as a checkbox; "yes"
     * stays disabled until all are ticked, stores "agree" as true, and "no" closes all of the
     * app's activities in this task.
     */
    private void showAgreement() {

        Boolean agreed = SettingsUtils.getBoolean("agree", false, this);
        if (!agreed) {

            DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {

                }
            };

            String[] agreements = getResources().getStringArray(R.array.agreements);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // Each clause starts unticked; the dialog writes each tick into this same array, which
            // toggleOkButton then reads.
            final boolean[] checkedItems = new boolean[agreements.length];

             for (int i = 0; i < agreements.length; i++) {

                 checkedItems[i] = false;
             }

            builder.setMultiChoiceItems(agreements, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {

                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {

                    toggleOkButton(checkedItems);
                }
            });

            builder.setTitle(R.string.user_agreement);

            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {

                    SettingsUtils.saveBoolean("agree", true, ChooseSourceActivity.this);
                }
            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialogInterface, int i) {

                    finishAffinity();
                }
            });

            dialog = builder.create();
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // The positive button only exists once the dialog is shown, so it has to be disabled
            // after show().
            dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * Enables the agreement dialog's positive button only when every entry is true; an empty array
     * leaves it enabled.
     */
    private void toggleOkButton (boolean[] checkedItems) {

        boolean all = true ;
        for (boolean checkedItem : checkedItems) {

            // Once any entry is false, all stays false for the rest of the loop, e.g. {true,
            // false, true} ends as false.
            if (all && checkedItem) {

                all = true;
            } else {
                all = false;
            }
        }

        dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(all);
    }

    /**
     * Item ids 3, 2 and 1 are the values onOptionsItemSelected switches on, so both methods must
     * keep them in step.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.thank_author);
        menu.add(Menu.NONE, 1, Menu.NONE, R.string.about_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            case 1:
                intent = new Intent(ChooseSourceActivity.this, AboutActivity.class);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(ChooseSourceActivity.this, DonateActivity.class);
                startActivity(intent);

                break;
            case 3:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        // The superclass result is returned even for handled items, so a handled item still
        // reports false unless the superclass reports otherwise.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetches the first matching notice row and decides which notification icon to show and
     * whether to open the notice at once; the queue is created for this one request and stopped in
     * either callback.
     */
    private void showNotificationIcon() {

        final RequestQueue queue = Volley.newRequestQueue(this);

        String url = "https://spreadsheets.google.com/tq?" +
                "&tq=select+A,B+WHERE+C=1" +
                "&key=YOUR_NOTIFICATIONS_SPREADSHEET_KEY" +
                "&gid=2";

        StringRequest noticeRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                queue.stop();

                // The reply wraps its JSON in a callback call; dropping the last two characters
                // and everything up to the first "(" leaves the object, e.g. "f({...});" becomes
                // "{...}".
                String json = response.substring(0, response.length() - 2);
                json = json.substring(response.indexOf("(") + 1);

                try {

                    JSONObject object = new JSONObject(json);
                    object = object.getJSONObject("table");
                    JSONArray jsonArray = object.getJSONArray("rows");
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    jsonArray = jsonObject.getJSONArray("c");

                    // Cell 1's raw value holds the notice text, which showNotification renders as
                    // HTML.
                    final String text = jsonArray.getJSONObject(1).getString("v");

                    // Cell 0's formatted value is parsed as the notice id.
                    final int id = Integer.parseInt(jsonArray.getJSONObject(0).getString("f"));
                    
                    final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

                    View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            showNotification(text, id);
                        }
                    };

                    // The notification is available only for ids below 100
                    if (id < 100) {

                        // A negative id always gets the plain icon and is never opened on its own;
                        // an id equal to the stored one was already seen, and the stored default 0
                        // means a notice with id 0 also counts as seen on a fresh install.
                        if (id < 0) {

                            // The icon needs to be displayed
                            findViewById(R.id.notificationButton).setVisibility(View.VISIBLE);
                        } else if (preferences.getInt("notificationId", 0) == id) {

                            // The icon needs to be displayed
                            findViewById(R.id.notificationButton).setVisibility(View.VISIBLE);
                        } else {

                            // The blinking icon needs to be displayed
                            findViewById(R.id.newNotificationButton).setVisibility(View.VISIBLE);

                            // For example, stored id 5 and received id 6 show the blinking icon,
                            // open the notice and store 6, so the next launch shows only the plain
                            // icon.
                            showNotification(text, id);
                        }

                        // Both icons open the same notice, whichever of them is visible.
                        findViewById(R.id.notificationButton).setOnClickListener(listener);
                        findViewById(R.id.newNotificationButton).setOnClickListener(listener);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
             queue.stop();
             //При ошибке - показать уведомление не будем
            }
        });

        queue.add(noticeRequest);
    }

    /**
     * Shows the notice text in a dialog, records its id as seen, and swaps the blinking icon for
     * the plain one; it is called both automatically for a new notice and when either icon is
     * tapped.
     */
    private void showNotification(String text, int id) {

        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };

        new AlertDialog.Builder(ChooseSourceActivity.this)
                .setMessage(Html.fromHtml(text))
                .setNeutralButton(R.string.ok, onClickListener)
                .show();

        //Сохранить, что это сообщение отображено
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putInt("notificationId", id);
        // Written synchronously so the id is on disk before the next launch compares it.
        editor.commit();

        findViewById(R.id.notificationButton).setVisibility(View.VISIBLE);
        findViewById(R.id.newNotificationButton).setVisibility(View.INVISIBLE);
    }

    /**
     * Sets the ad flag from a remote switch and, when the switch is on, clears it again for device
     * accounts found in a second list; if a request fails the flag keeps its previous value.
     */
    private void checkAdmob() {

        RequestQueue queue = Volley.newRequestQueue(this);

        String url = "https://spreadsheets.google.com/tq?" +
                        "&tq=select+A" +
                        "&key=YOUR_ADMOB_SPREADSHEET_KEY" +
                        "&gid=2";

        StringRequest admobRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                String json = response.substring(0, response.length() - 2);
                json = json.substring(response.indexOf("(") + 1);

                try {

                    JSONObject object = new JSONObject(json);
                    object = object.getJSONObject("table");
                    JSONArray jsonArray = object.getJSONArray("rows");
                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                    jsonArray = jsonObject.getJSONArray("c");
                    // Only a formatted value of exactly "1" turns ads on; any other value, or an
                    // empty value, turns them off below.
                    String isAdMobEnabled = jsonArray.getJSONObject(0).getString("f");
                    if (isAdMobEnabled != null && isAdMobEnabled.compareTo("1") == 0) {

                        // Ads are enabled first, and the nested account check may then disable
                        // them again once its reply arrives.
                        Settings.setAdmobEnabled(true, ChooseSourceActivity.this);

                        // Accounts listed in this sheet get the app without ads
                        String url = "https://spreadsheets.google.com/tq?" +
                                "&tq=select+A" +
                                "&key=YOUR_AD_FREE_ACCOUNTS_SPREADSHEET_KEY" +
                                "&gid=2";

                        // Queued on the same queue as the switch request, so it only starts after
                        // the switch reply has been handled.
                        StringRequest adFreeAccountsRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {

                                String json = response.substring(0, response.length() - 2);
                                json = json.substring(response.indexOf("(") + 1);

                                try {

                                    Pattern emailPattern = Patterns.EMAIL_ADDRESS;
                                    Account[] accounts = AccountManager.get(getApplicationContext()).getAccounts();
                                    List<String> emails = new ArrayList<>();

                                    for (Account account : accounts) {
                                            emails.add(account.name);
                                    }

                                    JSONObject object = new JSONObject(json);
                                    object = object.getJSONObject("table");
                                    JSONArray jsonArray = object.getJSONArray("rows");

                                    // Every row's first cell is compared with the names of all
                                    // accounts on the device; the first match turns ads off and
                                    // stops the scan.
                                    for (int i = 0; i < jsonArray.length(); i++) {

                                        JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                                        jsonObject = jsonObject.getJSONArray("c").getJSONObject(0);

                                        // Matching is exact and case-sensitive, since it relies on
                                        // List.contains with String equality.
                                        if (emails.contains(jsonObject.getString("v"))) {
                                            Settings.setAdmobEnabled(false, ChooseSourceActivity.this);
                                            return;
                                        }
                                    }

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                            }
                        });

                        queue.add(adFreeAccountsRequest);

                    } else {

                        Settings.setAdmobEnabled(false, ChooseSourceActivity.this);
                    }


                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
            }
        });

        queue.add(admobRequest);
    }

    /**
     * Ends the whole process instead of just finishing this activity.
     */
    public void onBackPressed() {

        System.exit(0);
    }

    /**
     * Text sizes are reapplied in scaled pixels on every resume: 25 for the route button and 15
     * for the version label.
     */
    public void onResume() {

        super.onResume();
        Button transportmosru = findViewById(R.id.transportmosru);
        TextView version = findViewById(R.id.version);

        transportmosru.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
    }

    /**
     * Registers one visit with the app's API, sending the request through ConnectionUtils.redirect
     * like the other calls.
     */
    private void addVisitor() {

        final RequestQueue queue = Volley.newRequestQueue(this);

        String api = ConnectionUtils.API_URL + "addVisitor";

        // This request is fire-and-forget: the reply and any error are both ignored, apart from
        // stopping the queue.
        queue.add(new StringRequest(Request.Method.GET, ConnectionUtils.redirect(api), new Response.Listener<String>() {
            @Override
            public void onResponse(String string) {
                queue.stop();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                queue.stop();
            }
        }) );
    }
}
