/*
 * Shows one stop's timetable and lets the user save or remove it as a favorite. onCreate picks a
 * source. With a url in the extras, or a favorite url while the "favSource" preference allows
 * online data, getSchedule fetches the page and parses it with HtmlParser. ScheduleUtils then
 * builds a Schedule from the parsed times. Otherwise ScheduleUtils loads the stored copy for the
 * favorite. showSchedule fills the info, stop name, time list and legend views from the schedule
 * field. The menu methods use that same schedule and favorite to write or delete database rows,
 * and the volume keys resize the text.
 */
package com.gallavo.mostrans.activity.mosgortrans;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.activity.VeniclesActivity;
import com.gallavo.mostrans.adapter.TimesAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.dao.FavoriteDao;
import com.gallavo.mostrans.utils.ConnectionUtils;
import com.gallavo.mostrans.utils.HtmlParser;
import com.gallavo.mostrans.utils.ScheduleUtils;

import java.util.List;
import java.util.Map;

public class ScheduleActivity extends Activity {

    /**
     * Shared by the stored-schedule reads and by the favorite insert and delete methods.
     */
    DBHelper dbHelper;
    /**
     * Null until a schedule is loaded. showSchedule and favoriteAdd both refuse to work while it
     * is null.
     */
    Schedule schedule;
    String url;
    /**
     * Required. Its url decides both the data source and which favorite menu item is shown.
     */
    Favorite favorite;
    /**
     * Shown in onCreate. It is dismissed either at the end of onCreate or by a request listener,
     * depending on the path taken.
     */
    private ProgressDialog progressDialog;
    /**
     * Offset in sp added to the base text sizes. onResume loads it and zoom changes it.
     */
    int ratio;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_schedule);

        dbHelper = new DBHelper(this);

        Bundle bundle = this.getIntent().getExtras();
        // The url may be absent when the screen opens from a stored favorite. The favorite itself
        // must be present.
        url = bundle.getString("url");

        favorite = (Favorite) bundle.get("favorite");

        ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);

        progressDialog = new ProgressDialog(ScheduleActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        // The dialog can't be cancelled, so it closes only through the dismiss calls in this
        // class.
        progressDialog.setCancelable(false);
        progressDialog.show();

        if (isNetworkAvailable()) {
            // Defaults to true, so with no saved preference a favorite that has a url is fetched
            // online.
            boolean fromOnline = getSharedPreferences("mosgortrans", Activity.MODE_PRIVATE).getBoolean("favSource", true);
            // The early returns leave the dialog showing, because the request listeners dismiss
            // it. For example, with no url, favSource true and a favorite url set, that url is
            // fetched.
            if (url != null) {
                getSchedule();
                // The request's listeners dismiss the loading dialog once it answers.
                return;
            } else if (fromOnline) {
                if (favorite.getUrl() != null) {
                    url = favorite.getUrl();
                    getSchedule();
                    return;
                } else {
                    // A favorite without a url can only be shown from the database.
                    schedule = scheduleUtils.getSchedule(favorite);
                    showSchedule();
                }
            } else {
                schedule = scheduleUtils.getSchedule(favorite);
                showSchedule();
            }

        } else {
            schedule = scheduleUtils.getSchedule(favorite);
            // Offline, a null stored copy gets the error toast here, before showSchedule is
            // reached.
            if (schedule == null) {
                Toast.makeText(ScheduleActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
            } else {
                showSchedule();
            }
        }
        // The stored copy is shown by now. A fetch from the network dismisses the dialog in its
        // listeners instead.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Each field is set to "" when its value is null, so the view never keeps earlier text. With
     * no schedule at all only the error toast is shown.
     */
    private void showSchedule() {
        if (schedule == null) {
            Toast.makeText(ScheduleActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
            return;
        }
        // info
        TextView infoTextView = findViewById(R.id.info);
        if (schedule.getInfo() != null) {
            String info = schedule.getInfo();
            // With start S and end E this appends "&nbsp;" + from + " S&nbsp;" + to + "&nbsp;E".
            // After Html.fromHtml the non-breaking spaces keep each label with its date.
            StringBuilder dates = new StringBuilder();
            dates.append("&nbsp;");
            if (schedule.getDateStart() != null && schedule.getDateStart().length() > 0) {
                dates.append(getResources().getString(R.string.from)).append(" ").append(schedule.getDateStart()).append("&nbsp;");
            }
            if (schedule.getDateEnd() != null && schedule.getDateEnd().length() > 0) {
                dates.append(getResources().getString(R.string.to)).append("&nbsp;").append(schedule.getDateEnd());
            }
            infoTextView.setText(Html.fromHtml(info + dates.toString()));
        } else {
            infoTextView.setText("");
        }

        // current stop
        TextView stopNameTextView = findViewById(R.id.waypoint);
        if (schedule.getName() != null) {
            stopNameTextView.setText(schedule.getName());
        } else {
            stopNameTextView.setText("");
        }

        // time list
        if (schedule.getTimes() != null && !schedule.getTimes().isEmpty()) {
            // Only a non-empty time list is bound. Otherwise a prompt to update favorites is shown
            // in its place.
            setListToView(schedule.getTimes(), schedule.getCurrent());
        } else {
            TextView dataTextView = findViewById(R.id.updateFavorites);
            dataTextView.setText(R.string.update_favorite);
        }

        // legend
        TextView legendTextView = findViewById(R.id.legend);
        // The legend is parsed as HTML, so its markup is rendered rather than shown as text.
        if (schedule.getLegend() != null) {
            legendTextView.setText(Html.fromHtml(schedule.getLegend()));
        } else {
            legendTextView.setText("");
        }
    }

    /**
     * A favorite url takes priority. Otherwise the query part of url is appended to the fixed
     * schedule address; for example "x?a=1" adds "?a=1". The result is stored on the favorite so
     * later add and remove calls match by url. url must contain '?', or substring(-1) throws.
     */
    private void getSchedule() {
        String scheduleUrl = "http://www.mosgortrans.org/pass3/shedule.php";
        // if schedule url in favorite
        if (favorite.getUrl() != null) {
            scheduleUrl = favorite.getUrl();
        } else {
            scheduleUrl += url.substring(url.indexOf("?"));
            favorite.setUrl(scheduleUrl);
        }

        if (ConnectionUtils.isNetworkAvailable(this)) {

            final RequestQueue queue = Volley.newRequestQueue(this);

            // получаем страницу
            StringRequest scheduleRequest = new StringRequest(Request.Method.GET, ConnectionUtils.redirect(scheduleUrl),
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            queue.stop();
                            // The dialog closes before parsing, so it is gone even if no schedule
                            // can be built.
                            progressDialog.dismiss();
                            // parse schedule HTML page
                            HtmlParser parser = new HtmlParser();

                            Map<String, List<String>> timesMap = parser.getTimes(response);

                            ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
                            // The parsed times map becomes a Schedule. A null result gets the
                            // error toast instead of the views.
                            schedule = scheduleUtils.getSchedule(timesMap, ScheduleActivity.this);

                            if (schedule == null) {
                                Toast.makeText(ScheduleActivity.this, R.string.unable_to_get_schedule, Toast.LENGTH_LONG).show();
                            } else {
                                showSchedule();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    queue.stop();
                    progressDialog.dismiss();
                    Toast.makeText(ScheduleActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                }
            });
            queue.add(scheduleRequest);
        }
    }


    /**
     * Set list to view and select the current time
     *
     * @param times
     * @param current
     */
    private void setListToView(List<Times> times, Times current) {

        ListView timeListView = findViewById(R.id.timesListView);

        ArrayAdapter<Times> adapter = new TimesAdapter(this, R.layout.time_list_items, times);

        timeListView.setAdapter(adapter);
        // indexOf matches current with equals and gives -1 when it is not in the list.
        timeListView.setSelection(times.indexOf(current));
    }

    /**
     * Inserts the favorite row first, because saveSchedule needs the new row id that is set on the
     * favorite. Without a loaded schedule nothing is added.
     */
    private void favoriteAdd() {
        if (schedule == null) {
            Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG).show();
            return;
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            // The row stores the favorite's details together with the schedule's info, legend and
            // dates, so it can be shown again without the network.
            cv.put("venicle", favorite.getVenicle());
            cv.put("number", favorite.getNumber());
            cv.put("stop", favorite.getStop().getName());
            cv.put("direction", favorite.getDirection());
            cv.put("days", favorite.getDays());
            cv.put("url", favorite.getUrl());
            cv.put("info", schedule.getInfo());
            cv.put("legend", schedule.getLegend());
            cv.put("date_start", schedule.getDateStart());
            cv.put("date_end", schedule.getDateEnd());
            cv.put("frequency", favorite.getFrequency());

            // SQLiteDatabase.insert returns -1 on failure. That case is reported and nothing else
            // is saved.
            int favId = (int) db.insert("favorites", null, cv);

            db.close();
            if (favId == -1) {
                Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG).show();
                return;
            }
            favorite.setId(favId);

            ScheduleUtils scheduleUtils = new ScheduleUtils(dbHelper);
            scheduleUtils.saveSchedule(favorite, schedule);

            Toast toast = Toast.makeText(this, R.string.add_success, Toast.LENGTH_SHORT);
            toast.show();
        } catch (SQLException e) {
            Toast toast = Toast.makeText(this, R.string.add_error, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Without a url the row and its stored times are matched by id. With a url the row is matched
     * by url, and its stored times by that row's id (and by the favorite's id when it has one).
     * The toast reflects only the favorites row count.
     */
    private void favoriteRemove() {
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        int result;
        if (favorite.getUrl() == null) {
            result = db.delete("favorites", "id = '" + favorite.getId() + "'", null);
            // Without a url, the row and its stored times are both matched by the favorite's id.
            db.delete("fav_schedule", "fav_id = ?", new String[]{String.valueOf(favorite.getId())});
        } else {
            // The stored times are deleted first, because the subquery finds their ids through
            // favorites rows that the next line removes.
            db.delete("fav_schedule", "fav_id in (select id from favorites where url = ?)", new String[]{favorite.getUrl()});
            result = db.delete("favorites", "url = ?", new String[]{favorite.getUrl()});
            if (favorite.getId() != null) {
                db.delete("fav_schedule", "fav_id = " + favorite.getId(), null);
            }
        }

        // Only the count of deleted favorites rows decides between success and error.
        Toast toast = Toast.makeText(this, result > 0 ? R.string.remove_success : R.string.remove_error, Toast.LENGTH_SHORT);
        toast.show();
        db.close();
    }

    /**
     * ratio is an sp offset added to base sizes 12 and 16, so a ratio of 3 gives 15 and 19. The
     * ratio goes no lower than -6 (6 and 10 sp) and is saved after each change.
     */
    private void zoom(int value) {
        TextView info = findViewById(R.id.info);
        TextView waypoint = findViewById(R.id.waypoint);
        TextView legend = findViewById(R.id.legend);

        // The floor is applied to the sum, so a ratio of -6 stays at -6 after another zoom out.
        ratio = Math.max(ratio + value, -6);
        info.setTextSize(12 + ratio);
        waypoint.setTextSize(16 + ratio);
        legend.setTextSize(12 + ratio);

        SharedPreferences sharedPref = getPreferences(this.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt("scheduleRatio", ratio);
        // commit writes synchronously, storing the new ratio under "scheduleRatio" in this
        // activity's preferences.
        editor.commit();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt each time it opens, so the add or remove label follows the current
        // database state.
        menu.clear();

        FavoriteDao dao = new FavoriteDao(this);
        if (favorite.getUrl() != null) {
            Favorite storedFavorite = dao.getByUrl(favorite.getUrl());
            if (storedFavorite != null) {
                menu.add(0, 0, 0, R.string.favorite_remove);
            } else {
                menu.add(0, 0, 0, R.string.favorite_add);
            }
        } else {
            // A favorite without a url always offers removal, since the url lookup above can't be
            // done.
            menu.add(0, 0, 0, R.string.favorite_remove);
        }

        menu.add(1, 1, 1, R.string.home_screen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case 0:
                // Add and remove share id 0, so the title text decides which action runs.
                if (item.getTitle().toString().compareTo(getString(R.string.favorite_add)) == 0) {
                    favoriteAdd();
                } else if (item.getTitle().toString().compareTo(getString(R.string.favorite_remove)) == 0) {
                    favoriteRemove();
                }
                break;
            case 1:
                // Home screen
                Intent intent = new Intent(this, VeniclesActivity.class);
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // A network that is still connecting also counts as available.
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /* Zoom on volume buttons */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Every volume key event is consumed and turned into a zoom, so the volume keys don't
        // change the volume on this screen.
        boolean handled = true;
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            zoom(+1);
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            zoom(-1);
        } else {
            handled = super.dispatchKeyEvent(event);
        }
        return handled;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The saved ratio is read again each time the screen resumes and applied to the same three
        // views that zoom changes.
        ratio = Settings.getScheduleRatio(this);

        TextView info = findViewById(R.id.info);
        TextView waypoint = findViewById(R.id.waypoint);
        TextView legend = findViewById(R.id.legend);

        info.setTextSize(12 + ratio);
        waypoint.setTextSize(16 + ratio);
        legend.setTextSize(12 + ratio);
    }
}
