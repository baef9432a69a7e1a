/*
 * Offers the same day-type and calendar choice as DaysActivity, using the activity_days_old
 * layout. The Route from the launching extras receives either a specific date from the calendar or
 * a weekend flag from one of two text rows. It is then put back into the same extras bundle and
 * sent on to RouteDetailsActivity. The rows open details at once, with no coloring or highlight,
 * and the calendar stays hidden until the checkbox is ticked.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CalendarView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Days;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.utils.SettingsUtils;
import com.gallavo.mostrans.utils.YandexUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DaysActivityOld extends AppCompatActivity {

    DisplayMetrics metrics;
    List<Days> days;
    Route route;
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored theme is applied before inflating the layout so the views pick up its styles.
        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);
        setContentView(R.layout.activity_days_old);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        // The caller must supply a Route under "route". The same bundle instance is updated and
        // forwarded on every choice.
        bundle = getIntent().getExtras();
        route = (Route) bundle.get("route");

        YandexUtils.showAdvBlock("YOUR_YANDEX_AD_UNIT_ID", this);

        final CalendarView datePicker = findViewById(R.id.datePicker);
        datePicker.setVisibility(View.INVISIBLE);

        Calendar cal = Calendar.getInstance();
        datePicker.setDate(cal.getTimeInMillis());

        datePicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                // Use the last second of the selected day
                Calendar cal = Calendar.getInstance();
                // The month from CalendarView is zero-based, as Calendar.set expects, so month 0
                // with day 5 gives the 5th of January. Only hour, minute and second are then
                // overwritten.
                cal.set(year, month, dayOfMonth);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);

                Date date = new Date(cal.getTimeInMillis());
                // Sets the date only, leaving the Route's weekend flag unchanged.
                route.setDate(date);
                // Replaces the "route" entry so the forwarded extras carry the updated Route.
                bundle.putSerializable("route", route);

                Intent intentRouteDetails = new Intent(DaysActivityOld.this, RouteDetailsActivity.class);
                intentRouteDetails.putExtras(bundle);
                startActivity(intentRouteDetails);
            }
        });
        CheckBox box = findViewById(R.id.showCalendar);
        box.setVisibility(View.VISIBLE);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // INVISIBLE rather than GONE keeps the layout space reserved while the calendar is
                // hidden.
                datePicker.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        drawDays();
    }

    private void drawDays() {
        TextView workdaysButton = findViewById(R.id.weekdaysOld);
        // The tags must be Integers, because showRouteDetails casts them to int. 0 marks workdays
        // and 1 marks weekend.
        workdaysButton.setTag(0);
        workdaysButton.setOnClickListener(v -> showRouteDetails(v));

        TextView weekendButton = findViewById(R.id.weekendOld);
        weekendButton.setTag(1);
        weekendButton.setOnClickListener(v -> showRouteDetails(v));
    }

    public void showRouteDetails(View v) {
        // Only tag 1 sets weekend. Clearing the date removes any earlier calendar pick, so the day
        // type alone is forwarded.
        route.setWeekend((int) v.getTag() == 1);
        route.setDate(null);
        bundle.putSerializable("route", route);

        Intent intentRouteDetails = new Intent(DaysActivityOld.this, RouteDetailsActivity.class);
        intentRouteDetails.putExtras(bundle);
        // Starts at once, with no delayed highlight as in DaysActivity.
        startActivity(intentRouteDetails);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Nothing is inflated, and returning true still allows the menu to show.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
