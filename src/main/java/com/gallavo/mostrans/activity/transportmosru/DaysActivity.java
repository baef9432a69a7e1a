/*
 * Lets the user choose which schedule of a route to view: a workdays row, a weekend row, or a
 * specific date from a calendar that is shown only while the checkbox is ticked. The Route taken
 * from the launching intent's extras is changed in place and written back into that same extras
 * bundle. The bundle is then forwarded to RouteDetailsActivity. The two rows share one click
 * handler, which reads the row's tag (0 or 1) to know the choice. Unless the old theme is set, the
 * rows also get alternating colors and a brief highlight when pressed.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Days;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.SettingsUtils;
import com.gallavo.mostrans.utils.YandexUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DaysActivity extends AppCompatActivity {

    DisplayMetrics metrics;
    List<Days> days;
    Route route;
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The saved theme is applied before setContentView so that the inflated views and the
        // later lookups of colorEven, colorOdd and colorGroupChild resolve against it.
        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);
        setContentView(R.layout.activity_days);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        metrics = new DisplayMetrics();

        display.getMetrics(metrics);

        // The caller must supply extras holding a Route under "route". This one bundle object is
        // reused for every intent this screen forwards.
        bundle = getIntent().getExtras();
        route = (Route) bundle.get("route");

        YandexUtils.showAdvBlock("YOUR_YANDEX_AD_UNIT_ID", this);

        final CalendarView datePicker = findViewById(R.id.datePicker);
        // The calendar starts hidden, and the checkbox listener below toggles it.
        datePicker.setVisibility(View.INVISIBLE);

        Calendar cal = Calendar.getInstance();
        datePicker.setDate(cal.getTimeInMillis());

        datePicker.setOnDateChangeListener(new CalendarView.OnDateChangeListener() {
            @Override
            public void onSelectedDayChange(CalendarView calendarView, int year, int month, int dayOfMonth) {
                // Use the last second of the selected day
                Calendar cal = Calendar.getInstance();
                // CalendarView reports a zero-based month, the same convention Calendar.set uses,
                // so the values pass straight through. For example, month 0 with day 5 means the
                // 5th of January. Milliseconds keep the current time's value.
                cal.set(year, month, dayOfMonth);
                cal.set(Calendar.HOUR_OF_DAY, 23);
                cal.set(Calendar.MINUTE, 59);
                cal.set(Calendar.SECOND, 59);

                Date date = new Date(cal.getTimeInMillis());
                // Only the date changes here, so the Route's weekend flag keeps whatever value it
                // already had.
                route.setDate(date);
                bundle.putSerializable("route", route);

                Intent intentRouteDetails = new Intent(DaysActivity.this, RouteDetailsActivity.class);
                intentRouteDetails.putExtras(bundle);
                startActivity(intentRouteDetails);
            }
        });
        CheckBox box = findViewById(R.id.showCalendar);
        box.setVisibility(View.VISIBLE);
        box.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // INVISIBLE keeps the calendar's space in the layout, so the rows do not shift
                // when it is toggled.
                datePicker.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
            }
        });

        showDays();
    }

    /**
     * Builds the two day-type entries, workdays first and weekend second, matching the row tags 0
     * and 1, then wires up the rows.
     */
    private void showDays() {
        days = new ArrayList<>();

        Days workdays = new Days();
        workdays.setDay(getResources().getString(R.string.workdays));
        workdays.setMask("WEEKDAYS");
        days.add(workdays);

        Days weekend = new Days();
        weekend.setDay(getResources().getString(R.string.weekend));
        weekend.setMask("WEEKEND");
        days.add(weekend);

        drawDays();
    }

    private void drawDays() {
        LinearLayout workdaysButton = findViewById(R.id.weekdays);
        // Tags are boxed Integers. showRouteDetails casts the tag back to int and treats only 1 as
        // weekend.
        workdaysButton.setTag(0);
        TextView tv = workdaysButton.findViewById(R.id.textTextView);
        tv.setText(R.string.workdays);
        workdaysButton.setOnClickListener(v -> showRouteDetails(v));

        LinearLayout weekendButton = findViewById(R.id.weekend);
        weekendButton.setTag(1);
        tv = weekendButton.findViewById(R.id.textTextView);
        tv.setText(R.string.weekend);
        weekendButton.setOnClickListener(v -> showRouteDetails(v));

        // Rows are colored only for non-old themes. showRouteDetails depends on this, because its
        // highlight branch runs under the same condition and casts the background to the
        // ColorDrawable that setBackgroundColor provides.
        if (!SettingsUtils.isThemeOld(this)) {
            workdaysButton.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorEven));
            weekendButton.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorOdd));
        }
    }

    public void showRouteDetails(View v) {
        // Tag 0 gives weekend false and tag 1 gives true. Clearing the date drops any date an
        // earlier calendar pick left in the shared Route, so only the weekend flag is forwarded.
        route.setWeekend((int) v.getTag() == 1);
        route.setDate(null);
        bundle.putSerializable("route", route);

        Intent intentRouteDetails = new Intent(DaysActivity.this, RouteDetailsActivity.class);
        intentRouteDetails.putExtras(bundle);

        if (SettingsUtils.isThemeOld(this)) {
            startActivity(intentRouteDetails);
        } else {
            // Briefly highlight the pressed row, then restore its color after opening details
            int oldColor = ((ColorDrawable) v.getBackground()).getColor();
            v.setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
            // oldColor is captured before the highlight, so this callback, run after the 100 ms
            // given to CommonUtils.delay, can restore the row once details are started.
            CommonUtils.delay(() -> {
                startActivity(intentRouteDetails);
                v.setBackgroundColor(oldColor);
                return null;
            }, 100);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated, and returning true still lets the options menu be
        // displayed.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
}
