/*
 * Lists the stops of the route passed in the "route" extra and opens ScheduleActivity for the stop
 * the user taps, passing both the stop and the whole route. When the route has no stops it shows a
 * no-data message instead of the list.
 */
package com.gallavo.mostrans.activity.transportmosru;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.StopsAdapter;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.beans.eeee.Stop;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

public class StopsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);
        setContentView(R.layout.activity_stops);

        Bundle arguments = getIntent().getExtras();
        Route route = (Route) arguments.getSerializable("route");
        // A null stop list shows the no-data text and hides the bottom line, then returns before
        // any list is built.
        if (route.getStops() == null) {
            TextView noDataTextView = findViewById(R.id.stopsTextView);
            View lastLineView = findViewById(R.id.lastLine);
            lastLineView.setVisibility(View.INVISIBLE);
            noDataTextView.setVisibility(View.VISIBLE);
            return;
        }

        ListView listView = findViewById(R.id.stopsListView);

        StopsAdapter stopsAdapter = new StopsAdapter(this, R.layout.text_button,
                route.getStops().toArray(new Stop[route.getStops().size()]), this.getTheme(), view -> {
            // The clicked view's tag must hold its Stop; it goes with the route as the extras
            // ScheduleActivity reads.
            Intent intent = new Intent(StopsActivity.this, ScheduleActivity.class);
            Bundle b = new Bundle();
            b.putSerializable("stop", (Stop) view.getTag());
            b.putSerializable("route", route);
            intent.putExtras(b);

            if (SettingsUtils.isThemeOld(this))
                startActivity(intent);
            else {
                // Outside the old theme the row's parent is tinted with colorGroupChild. Its
                // previous color is restored in the same delayed callback that starts the
                // schedule, 100 later. The parent background must be a ColorDrawable for this
                // cast.
                ColorDrawable viewColor = (ColorDrawable) ((View) view.getParent()).getBackground();
                int oldColor = viewColor.getColor();
                ((View) view.getParent()).setBackgroundColor(CommonUtils.getColor(getTheme(), R.attr.colorGroupChild));
                CommonUtils.delay(() -> {
                    startActivity(intent);
                    ((View) view.getParent()).setBackgroundColor(oldColor);
                    return null;

                }, 100);
            }
        });
        listView.setAdapter(stopsAdapter);
    }

}
