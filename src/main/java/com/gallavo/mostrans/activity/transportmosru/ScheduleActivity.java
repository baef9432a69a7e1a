/*
 * Shows the timetable of one route at one stop and lets the user save or drop that pairing as a
 * favorite. onCreate takes a Favorite from the intent, or builds one from Route and Stop extras.
 * showSchedule then fills the header and legend and hands the computed times to setListToView. The
 * options menu is rebuilt on each prepare by scanning Paper keys with the "tmr-" prefix that
 * favoriteAdd writes; a match sets favorite's book key, which favoriteRemove deletes. Volume key
 * events are taken by dispatchKeyEvent and not passed to the superclass.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.activity.MainActivity;
import com.gallavo.mostrans.adapter.TimesAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.beans.eeee.Stop;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.DateUtils;
import com.gallavo.mostrans.utils.ScheduleUtils;
import com.gallavo.mostrans.utils.SettingsUtils;
import com.gallavo.mostrans.utils.YandexUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

public class ScheduleActivity extends AppCompatActivity {

    /**
     * Shown only while onCreate fills the screen, and reset to null once dismissed.
     */
    private ProgressDialog progressDialog;

    /**
     * Either passed in whole or assembled from the route and stop extras; it drives the header and
     * the favorite lookup.
     */
    Favorite favorite;

    Route route;

    Stop stop;

    DBHelper dbHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The saved style, ThemeDark by default, is applied before setContentView so the layout
        // inflates with it.
        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);
        setContentView(R.layout.activity_schedule);
        if (Settings.isScheduleAdvEnabled(this))
            YandexUtils.showAdvBlock("YANDEX_AD_UNIT_ID", ScheduleActivity.this);

        dbHelper = new DBHelper(this);

        // Extras must be present, holding either "favorite" or both "route" and "stop", as
        // StopsActivity sends.
        Bundle arguments = getIntent().getExtras();
        favorite = (Favorite) arguments.get("favorite");
        if(favorite == null) {
            route = (Route) arguments.getSerializable("route");
            stop = (Stop) arguments.getSerializable("stop");
            favorite = new Favorite();
            favorite.setRouteId(route.getId());
            favorite.setNumber(route.getShortName());
            favorite.setVehicleType(route.getType());
            favorite.setDirectionId(route.getDirection());
            favorite.setDirectionName(route.getLongName());
            favorite.setStop(stop);
            favorite.setWeekend(route.isWeekend());
            favorite.setDate(route.getDate());
        } else
            stop = favorite.getStop();

        progressDialog = new ProgressDialog(ScheduleActivity.this);
        progressDialog.setMessage(getString(R.string.loading));
        progressDialog.setCancelable(false);
        // showSchedule runs on this thread between show and dismiss.
        progressDialog.show();
        showSchedule(stop);

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Any exception while reading the schedule skips the list and legend and writes
     * unable_to_get_schedule into the updateFavorites view.
     */
    private void showSchedule(Stop stop) {
            TextView stopTextView = findViewById(R.id.stop);
            stopTextView.setText(stop.getName());
            ImageView imageView = findViewById(R.id.image);
            // Type 0 is a tram, 3 a bus and 2 an electrobus; other values keep the layout's image.
            if (favorite.getVehicleType() == 0)
                imageView.setImageResource(R.drawable.icon_tram);
            else if (favorite.getVehicleType() == 3)
                imageView.setImageResource(R.drawable.icon_bus);
            else if (favorite.getVehicleType() == 2)
                imageView.setImageResource(R.drawable.icon_electrobus);
            TextView numberTextView = findViewById(R.id.number);
            numberTextView.setText(favorite.getNumber());
            // Numbers over four characters drop to 14sp.
            if(favorite.getNumber().length() > 4)
                numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.0f);
            TextView directionTextView = findViewById(R.id.direction);
            directionTextView.setText(favorite.getDirectionName());
            if (SettingsUtils.isThemeOld(this))
                directionTextView.setTextColor(getResources().getColor(R.color.white, this.getTheme()));
            TextView dateTextView = findViewById(R.id.date);
            // With no date, the day type (weekend or workdays) is shown in its theme color;
            // otherwise the formatted date is shown.
            if (favorite.getDate() == null) {
                if (favorite.isWeekend()) {
                    dateTextView.setText(getResources().getString(R.string.weekend));
                    dateTextView.setTextColor(CommonUtils.getColor(getTheme(), R.attr.colorWeekend));
                } else {
                    dateTextView.setText(getResources().getString(R.string.workdays));
                    dateTextView.setTextColor(CommonUtils.getColor(getTheme(), R.attr.colorWeekdays));
                }
            } else {
                dateTextView.setText(DateUtils.formatDate(favorite.getDate()));
                dateTextView.setTextColor(CommonUtils.getColor(getTheme(), com.google.android.material.R.attr.colorOnSecondary));
            }
            TextView legendTextView = findViewById(R.id.legend);
            try {
                // LinkedHashMap keeps hours in schedule order; a repeated hour replaces the
                // earlier minutes but keeps its first position.
                Map<String, List<String>> times = new LinkedHashMap<>();
                for(Times t : stop.getSchedule().getTimes()) {
                    times.put(t.getHour(), t.getMinutes());
                }

                Schedule schedule = ScheduleUtils.getSchedule(times, this);
                String legend = stop.getSchedule().getLegend();
                // A null legend starts empty so the bold caution can always be appended before
                // HTML rendering; the legend is set even when there are no times.
                StringBuilder legendFormatted = new StringBuilder(legend == null ? "" : legend);
                if (schedule.getTimes() != null && !schedule.getTimes().isEmpty()) {
                    setListToView(schedule.getTimes(), schedule.getCurrent());
                }
                legendFormatted.append("<b>" + getResources().getString(R.string.caution) + "</b>");

                legendTextView.setText(Html.fromHtml(legendFormatted.toString()));
            } catch (Exception e) {
                TextView textView = findViewById(R.id.updateFavorites);
                textView.setText(R.string.unable_to_get_schedule);
            }
    }

    /**
     * Orders times by hour in service-day order, binds them and scrolls to current. Night routes,
     * whose numbers start with the N string, use 23 to 7. Other routes use 3 through 23 then 0 to
     * 2, so for a day route hour 22 (index 19) sorts before hour 0 (index 21). An hour outside the
     * order gets index -1 and sorts first. A non-numeric hour throws, is printed, and the list is
     * shown as it stands.
     */
    private void setListToView(List<Times> times, final Times current) {
        try {
            int[] hours = favorite.getNumber().startsWith(getString(R.string.N) )? new int[]{23, 0, 1, 2, 3, 4, 5, 6, 7}
                    : new int[]{3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 0, 1, 2};
            Collections.sort(times, new Comparator<Times>() {
                @Override
                public int compare(Times t1, Times t2) {
                    int hh1 = Integer.valueOf(t1.getHour());
                    int hh2 = Integer.valueOf(t2.getHour());
                    int hhIndex1 = ArrayUtils.indexOf(hours, hh1);
                    int hhIndex2 = ArrayUtils.indexOf(hours, hh2);
                    return hhIndex1 - hhIndex2;
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

        ListView listView = findViewById(R.id.timesListView);
        TimesAdapter scheduleAdapter = new TimesAdapter(ScheduleActivity.this, R.layout.time_list_items, times, this.getTheme());
        listView.setAdapter(scheduleAdapter);
        listView.setSelection(times.indexOf(current));
    }

    /**
     * The key is "tmr-" plus the hash of favorite's toString, so favorites with the same string
     * form share a key and the later write replaces the earlier.
     */
    private void favoriteAdd() {
        Paper.book().write("tmr-" + favorite.toString().hashCode(), favorite);
        Toast.makeText(this, R.string.add_success, Toast.LENGTH_LONG).show();
    }

    private void favoriteRemove() {
        Paper.book().delete(favorite.getBookKey());
        Toast.makeText(this, R.string.remove_success, Toast.LENGTH_LONG).show();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Rebuilt on each prepare: item 0 reads remove when favorite matches a stored entry and
        // add otherwise.
        menu.clear();
        Paper.init(getApplicationContext());
        List<String> keys = Paper.book().getAllKeys();
        List<String> keysFiltered = new ArrayList<>();
        for (String key : keys) {
            if (key.startsWith("tmr-"))
                keysFiltered.add(key);
        }
        boolean found = false;
        for (String key : keysFiltered) {
            try {
                // Values may be Favorite or FavoriteTransportMosRu; both are wrapped in a
                // FavoriteTransportMosRu for comparison, and other types are skipped.
                Object o = Paper.book().read(key);
                FavoriteTransportMosRu favCurrent;
                if (o instanceof Favorite) {
                    favCurrent = new FavoriteTransportMosRu(((Favorite) o));
                }
                else if (o instanceof FavoriteTransportMosRu) {
                    favCurrent = new FavoriteTransportMosRu(((FavoriteTransportMosRu) o));
                }
                else
                    continue;

                // On a match the loop stops with favorite's book key left at the matching entry,
                // which favoriteRemove deletes.
                this.favorite.setBookKey(key);
                if (this.favorite.equals(favCurrent)) {
                    found = true;
                    break;
                }
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        if (found)
            menu.add(0, 0, 0, R.string.favorite_remove);
        else
            menu.add(0, 0, 0, R.string.favorite_add);
        menu.add(1, 1, 1, R.string.home_screen);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
                // Add and remove share id 0, so the title chosen when the menu was prepared
                // decides the action.
                if (item.getTitle().toString().compareTo(getString(R.string.favorite_add)) == 0)
                    favoriteAdd();
                else
                if (item.getTitle().toString().compareTo(getString(R.string.favorite_remove)) == 0)
                    favoriteRemove();
                break;
            case 1:
                startActivity(new Intent(this, MainActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                zoom(1);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                zoom(-1);
                return true;
        }

        return super.dispatchKeyEvent(event);
    }

    private void zoom(int direction) {
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
