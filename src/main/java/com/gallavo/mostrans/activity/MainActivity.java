/*
 * Serves as the start screen. It starts analytics and ads, applies the saved theme and, when a
 * network is available, queues several Volley GET requests whose responses update the screen and
 * stored settings. Three of them read spreadsheet query responses, strip their wrapper and parse
 * the JSON: one for a notification message, one for the ad status and the API base URL, and one
 * for the latest published version code. The search and favorites buttons open other screens, and
 * the version label reacts to repeated taps. A blocking agreement dialog appears until every item
 * is ticked and accepted.
 */
package com.gallavo.mostrans.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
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
import com.yandex.metrica.YandexMetrica;
import com.yandex.metrica.YandexMetricaConfig;
import com.yandex.mobile.ads.common.InitializationListener;
import com.yandex.mobile.ads.common.MobileAds;

import io.paperdb.Paper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private static final String YANDEX_MOBILE_ADS_TAG = "YandexMobileAds";
    /**
     * Agreement dialog built in showAgreement; the update check also reads it, so the update
     * prompt is not shown while the agreement is on screen.
     */
    AlertDialog dialog;
    /**
     * Update prompt; both of its buttons dismiss it through this field.
     */
    Dialog updateDialog;
    /**
     * Counts taps on the version label. It is reset to 0 by either navigation button and after the
     * tenth tap sends its request.
     */
    int versionTouched = 0;
    /**
     * Theme style resource applied in onCreate; onResume compares it with the stored value to
     * detect a change made in settings.
     */
    int theme = R.style.ThemeDark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        YandexMetricaConfig config = YandexMetricaConfig.newConfigBuilder("YOUR_APPMETRICA_API_KEY").build();
        YandexMetrica.activate(getApplicationContext(), config);

        MobileAds.initialize(this,new InitializationListener() {
            @Override
            public void onInitializationCompleted() {
                Log.d(YANDEX_MOBILE_ADS_TAG, "SDK initialized");
            }
        });

        Paper.init(this);

        // Turns off HTTP keep-alive for the process's HttpURLConnection stack, so each request
        // opens a new connection.
        System.setProperty("http.keepAlive", "false");

        // The style must be applied before setContentView; otherwise the inflated views would take
        // the manifest theme instead of the saved one.
        theme = SettingsUtils.getInt("theme", R.style.ThemeDark, this);
        getTheme().applyStyle(theme, true);
        setContentView(R.layout.activity_main);

        // All four requests are skipped when there is no network. An exception while queuing one
        // skips the rest of this block but not the rest of onCreate.
        if (ConnectionUtils.isNetworkAvailable(this)) {
            try {
                showUpdateDialog();
                showNotificationIcon();

                checkAdmob();
                // This is queued right after checkAdmob, so it reads ConnectionUtils.API_URL
                // before checkAdmob's response can replace it.
                addVisitor();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        TextView searchButton = findViewById(R.id.searchRouteButton);
        searchButton.setOnClickListener(v -> {
            versionTouched = 0;
            startActivity(new Intent(MainActivity.this, RoutesActivity.class));
        });

        // The label shows "v " followed by versionName; if the package lookup fails it stays
        // empty.
        String version;
        try {
            Context context = getApplicationContext();
            version = "v " + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            version = "";
            nameNotFoundException.printStackTrace();
        }
        TextView versionText = findViewById(R.id.version);
        versionText.setText(version);
        versionText.setOnClickListener(v -> {
            // Pre-increment means the tenth tap since the last reset sends one clearRoutes GET and
            // resets the count, so taps 10 and 20 send requests and the taps between them do
            // nothing.
            if (++versionTouched == 10) {
                versionTouched = 0;
                // Each request here and in the methods below gets its own queue, and both
                // callbacks stop it once its single request finishes.
                RequestQueue queue = Volley.newRequestQueue(this);
                String url = ConnectionUtils.API_URL + "clearRoutes";
                queue.add(new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url),
                        response -> {
                            queue.stop();
                            Toast.makeText(this, R.string.ok, Toast.LENGTH_LONG).show();
                        },
                        error -> {
                            queue.stop();
                        }));
            }
        });


        setTitle(R.string.app_name);

        ChangeLog changeLog = new ChangeLog(this);
        if (changeLog.firstRun()) { //show dialog if this is first run
            changeLog.getLogDialog().show();
        }

        TextView favoritesButton = findViewById(R.id.favoritesButton);
        favoritesButton.setOnClickListener(v -> {
            versionTouched = 0;
            startActivity(new Intent(MainActivity.this, FavoritesActivity.class));
        });

        // Runs on every launch until the positive button of the agreement has saved the "agree"
        // flag.
        showAgreement();
    }

    /**
     * Builds a non-cancelable multi-choice dialog from the agreements array. Its positive button
     * starts disabled, and toggleOkButton enables it only while every item is checked. Accepting
     * saves "agree"; declining calls finishAffinity, which finishes this activity and the ones
     * below it in the task.
     */
    private void showAgreement() {
        if (!SettingsUtils.getBoolean("agree", false, this)) {
            DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {

                }
            };

            String[] listItems = getResources().getStringArray(R.array.agreements);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog writes each tap into this same array, so toggleOkButton reads the current
            // ticks from it.
            final boolean[] checkedItems = new boolean[listItems.length];
            for (int i = 0; i < listItems.length; i++) {
                checkedItems[i] = false;
            }

            builder.setMultiChoiceItems(listItems, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which, boolean isChecked) {
                    toggleOkButton(checkedItems);
                }
            });

            builder.setTitle(R.string.user_agreement);
            builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            SettingsUtils.saveBoolean("agree", true, MainActivity.this);
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MainActivity.this.finishAffinity();
                        }
                    });

            dialog = builder.create();
            // Neither back nor a tap outside closes it, so the user has to pick one of the two
            // buttons.
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            // getButton only returns the button once the dialog has been shown, so disabling it
            // has to follow show().
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    /**
     * ANDs all flags. For example {true, false} gives false and {true, true} gives true; an empty
     * array leaves it true and enables the button.
     */
    private void toggleOkButton(boolean[] items) {
        boolean allIsChecked = true;
        for (boolean item : items) {
            allIsChecked = allIsChecked && item;
        }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(allIsChecked);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Ids 1 to 3 are the cases matched in onOptionsItemSelected. The order of the add calls
        // sets the menu order: settings, thanks, about.
        menu.add(Menu.NONE, 3, Menu.NONE, R.string.settings);
        menu.add(Menu.NONE, 2, Menu.NONE, R.string.thank_author);

        menu.add(Menu.NONE, 1, Menu.NONE, R.string.about_title);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 1:
                Intent showAbout = new Intent(MainActivity.this, AboutActivity.class);
                startActivity(showAbout);
                break;
            case 2:
                Intent showDonate = new Intent(MainActivity.this, DonateActivity.class);
                startActivity(showDonate);
                break;
            case 3:
                Intent showSettings = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(showSettings);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads one spreadsheet row: column A is the notification id and column B its HTML text. The
     * wrapper is removed by cutting the last two characters and everything up to the first "(", so
     * a body shaped like prefix({...}); becomes {...}.
     */
    private void showNotificationIcon() {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new StringRequest(Request.Method.GET,
                ConnectionUtils.redirect("https://spreadsheets.google.com/tq?&tq=select+A,B+WHERE+C=1&key=1Zlwtit9-8WdEEQT16-5dAMHWmXodkI2fbT2--GTq44Y&gid=2"),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        response = response.substring(0, response.length() - 2);
                        response = response.substring(response.indexOf("(") + 1);
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            responseJSON = responseJSON.getJSONObject("table");
                            // Only the first row is used. An empty rows array throws
                            // JSONException, which is caught, and neither button is changed.
                            responseJSON = (JSONObject) responseJSON.getJSONArray("rows").get(0);
                            JSONArray innerArray = responseJSON.getJSONArray("c");
                            final String text = innerArray.getJSONObject(1).getString("v");
                            // The id is taken from the formatted value "f", which parseInt needs
                            // as a plain integer string.
                            final int id = Integer.parseInt(innerArray.getJSONObject(0).getString("f"));

                            SharedPreferences prefs = MainActivity.this.getPreferences(MODE_PRIVATE);
                            final View.OnClickListener listener = new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    showNotification(text, id);
                                }
                            };
                            // An id of 100 or more leaves both buttons untouched. Below 100, a
                            // non-negative id that differs from the stored notificationId (default
                            // 0) shows the blinking button; anything else shows the plain one. For
                            // example, with 5 stored, id 7 blinks and id 5 does not; on a first
                            // run, id 0 shows the plain button.
                            if (id < 100) {
                                if (id >= 0 && prefs.getInt("notificationId", 0) != id) {
                                    findViewById(R.id.notificationButton).setVisibility(View.INVISIBLE);
                                    findViewById(R.id.newNotificationButton).setVisibility(View.VISIBLE);
                                    // Alpha goes from 1 to 0 and reverses forever, so the button
                                    // blinks continuously until showNotification hides it.
                                    Animation anim = new AlphaAnimation(1, 0);
                                    anim.setDuration(300); //You can manage the blinking time with this parameter
                                    anim.setInterpolator(new LinearInterpolator());
                                    anim.setRepeatCount(Animation.INFINITE);
                                    anim.setRepeatMode(Animation.REVERSE);
                                    findViewById(R.id.newNotificationButton).startAnimation(anim);
                                } else {
                                    findViewById(R.id.notificationButton).setVisibility(View.VISIBLE);
                                }
                                // Both buttons share one listener, so either opens the same
                                // message.
                                findViewById(R.id.notificationButton).setOnClickListener(listener);
                                findViewById(R.id.newNotificationButton).setOnClickListener(listener);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }));
    }

    /**
     * Shows the HTML text in a dialog and at once marks its id as seen. commit writes it
     * synchronously, so later launches show the plain button for this id. Then it swaps the
     * blinking button for the plain one.
     */
    private void showNotification(String text, int id) {
        DialogInterface.OnClickListener onOkListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(Html.fromHtml(text))
                .setNeutralButton(R.string.ok, onOkListener)
                .show();

        SharedPreferences.Editor editor = this.getPreferences(MODE_PRIVATE).edit();
        editor.putInt("notificationId", id);
        editor.commit();
        findViewById(R.id.notificationButton).setVisibility(View.VISIBLE);
        findViewById(R.id.newNotificationButton).setVisibility(View.INVISIBLE);
    }

    /**
     * Reads column A of a spreadsheet. Row 0 holds the ad status and row 1 the API base URL, which
     * getServerUrl reads. The wrapper is removed the same way as in showNotificationIcon.
     */
    private void checkAdmob() {
        RequestQueue queue = Volley.newRequestQueue(this);
        queue.add(new StringRequest(Request.Method.GET,
                ConnectionUtils.redirect("https://spreadsheets.google.com/tq?&tq=select+A&key=1ML-o5Ptu2u4LJoKKZX0eWdSk_n8ItVMx2og7_PuFQ34&gid=2"),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                        response = response.substring(0, response.length() - 2);
                        response = response.substring(response.indexOf("(") + 1);
                        try {
                            JSONObject responseJSON = new JSONObject(response);
                            responseJSON = responseJSON.getJSONObject("table");
                            JSONArray jsonArray = responseJSON.getJSONArray("rows");

                            //get api url
                            getServerUrl(jsonArray);

                            //get adv status
                            responseJSON = (JSONObject) jsonArray.get(0);
                            JSONArray innerArray = responseJSON.getJSONArray("c");
                            String value;
                            // Falls back to the formatted value "f" when the raw value "v" is
                            // missing. A number's raw value may come as a decimal, e.g. "1.0".
                            try {
                                value = innerArray.getJSONObject(0).getString("v");
                            } catch (Exception e) {
                                value = innerArray.getJSONObject(0).getString("f");
                            }
                            if (value == null) value = "0";
                            // The value is parsed as a double and truncated to short, so "3.0"
                            // gives 3 and "1.7" gives 1. Any status above zero enables ads, and
                            // only 3 also enables schedule ads. Zero or less disables ads and
                            // leaves the schedule flag as stored.
                            short admob = (short) Double.parseDouble(value);
                            if (admob > 0) {
                                Settings.setAdmobEnabled(true, MainActivity.this);
                                Settings.setScheduleAdvEnabled(admob == 3, MainActivity.this);
                            } else {
                                Settings.setAdmobEnabled(false, MainActivity.this);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }));

    }

    /**
     * Copies row 1, cell 0 into the static ConnectionUtils.API_URL, which the requests made after
     * this response use. On malformed data, API_URL keeps its previous value.
     */
    private void getServerUrl(JSONArray jsonArray) {
        try {
            ConnectionUtils.API_URL =
                    ((JSONObject) jsonArray.get(1))
                            .getJSONArray("c")
                            .getJSONObject(0)
                            .getString("v");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // Back ends the whole process instead of just finishing this activity.
        System.exit(0);
    }


    @Override
    public void onResume() {
        super.onResume();
        // Recreate the activity if the theme was changed in settings
        int newTheme = SettingsUtils.getInt("theme", R.style.ThemeDark, this);
        if (theme != newTheme) {
            // Finishing and starting the same intent rebuilds the screen, so onCreate applies the
            // new style.
            finish();
            startActivity(getIntent());
        }
    }

    /**
     * Sends a GET to API_URL plus "addVisitor"; the response body is ignored.
     */
    private void addVisitor() {
        RequestQueue queue = Volley.newRequestQueue(this);
        String url = ConnectionUtils.API_URL + "addVisitor";
        queue.add(new StringRequest(Request.Method.GET, ConnectionUtils.redirect(url),
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        queue.stop();
                    }
                },
                new com.android.volley.Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        queue.stop();
                    }
                }));
    }

    /**
     * A version code saved by an earlier check that is higher than the installed one shows the
     * prompt at once, without any request. Otherwise it fetches column B and stores the published
     * code. For example, with 40 installed and 42 saved, the prompt shows immediately; with 40
     * saved, it sends the request.
     */
    private void showUpdateDialog() {
        final RequestQueue queue = Volley.newRequestQueue(this);
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            final int versionCode = pInfo.versionCode;
            // The default is the installed code, so a first run never shows the prompt without a
            // fetch.
            int savedVersionCode = SettingsUtils.getInt("latest_version_code", versionCode, this);
            if (savedVersionCode > versionCode) {
                // This branch has no request for the queue created above, so it is stopped.
                queue.stop();
                displayUpdateDialog();
            } else {
                queue.add(new StringRequest(Request.Method.GET,
                        ConnectionUtils.redirect("https://spreadsheets.google.com/tq?&tq=select+B&key=1ML-o5Ptu2u4LJoKKZX0eWdSk_n8ItVMx2og7_PuFQ34&gid=2"),
                        response -> {
                            queue.stop();
                            if (response != null) {
                                response = response.substring(0, response.length() - 2);
                                response = response.substring(response.indexOf("(") + 1);
                                JSONObject responseJSON = null;
                                try {
                                    responseJSON = new JSONObject(response);
                                    responseJSON = responseJSON.getJSONObject("table");
                                    responseJSON = (JSONObject) responseJSON.getJSONArray("rows").get(0);
                                    JSONArray innerArray = responseJSON.getJSONArray("c");
                                    // The fetched code is saved even when it is not higher, so the
                                    // next launch compares against the newest published value.
                                    int versionCodeOnline = ((JSONObject) innerArray.get(0)).getInt("v");
                                    SettingsUtils.saveInt("latest_version_code", versionCodeOnline, this);

                                    //display update dialog if our version code is lower than the published one
                                    if (versionCodeOnline - versionCode > 0 && (dialog == null || !dialog.isShowing())) {
                                        displayUpdateDialog();
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        },
                        error -> {
                            queue.stop();
                        }));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a non-cancelable prompt whose two buttons both close it through updateDialog.
     */
    private void displayUpdateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_update_available);
        builder.setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.gallavo.mostrans"));
                    // Restricted to the Play Store package; if no activity can handle the intent,
                    // startActivity throws and a toast is shown; the dialog closes as after any button.
                    intent.setPackage("com.android.vending");
                    MainActivity.this.startActivity(intent);
                    updateDialog.dismiss();
                } catch (Exception e) {
                    Toast.makeText(MainActivity.this, R.string.cannot_update, Toast.LENGTH_LONG).show();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                updateDialog.dismiss();
            }
        });
        builder.setCancelable(false);
        // show() creates, shows and returns the dialog, so the field is set before either button
        // can be pressed.
        updateDialog = builder.show();
    }
}
