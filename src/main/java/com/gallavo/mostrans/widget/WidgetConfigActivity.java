/*
 * Lets the user bind a new widget to a saved favorite. It lists Paper entries whose key starts
 * with "tmr-" through FavoritesAdapter. A tap stores the widget id to favorite key mapping in the
 * "widgets" JSON setting, asks every Widget1x1 to redraw, and returns RESULT_OK with the id. A
 * description dialog shows on each launch until the user ticks its checkbox.
 */
package com.gallavo.mostrans.widget;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.adapter.FavoritesAdapter;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.SettingsUtils;

import io.paperdb.Paper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WidgetConfigActivity extends Activity {
	DBHelper dbHelper;
    boolean isAccessibilityEnabled = false;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // The saved theme is applied before setContentView so the inflated layout uses it.
        int style = SettingsUtils.getInt("theme", R.style.ThemeDark, this);
        getTheme().applyStyle(style, true);
		setContentView(R.layout.activity_favorites);


		dbHelper = new DBHelper(this);

        AccessibilityManager am = (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility state is read once here and passed to the list adapter.
        isAccessibilityEnabled = am.isEnabled();

		showFavorites();

        boolean hideDescription = SettingsUtils.getBoolean("hideWidgetsDescription", false, this);

        if(!hideDescription) {
            showDescription();
        }
	}

	private void showFavorites() {
        ListView favoritesListView = findViewById(R.id.favoritesListView);
        // Clearing the adapter first drops any earlier list.
        favoritesListView.setAdapter(null);
		TextView emptyTextView = findViewById(R.id.favorites_empty);
		emptyTextView.setText(R.string.favorites_empty);

		SharedPreferences sPref = getSharedPreferences("mosgortrans", MODE_PRIVATE);
		String sortby = sPref.getString("favSort", "time");

        Paper.init(getApplicationContext());
        List<String> keys = Paper.book().getAllKeys();
        List<Favorite> data = new ArrayList<>();

        for(String key : keys) {
            // Only keys with the "tmr-" prefix are treated as favorites; other Paper entries are
            // ignored.
            if(key.startsWith("tmr-")) {
                Favorite favorite = Paper.book().read(key);
                data.add(favorite);
            }
        }

        // With no favorites, the empty text stays and no click listener is set.
        if(data.size()>0) {
            if (emptyTextView != null)
                emptyTextView.setText("");

            Favorite[] favorites = data.toArray(new Favorite[data.size()]);
            favoritesListView.setAdapter(new FavoritesAdapter(this, R.layout.favorites_list_item, favorites, isAccessibilityEnabled, getTheme()));

            favoritesListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position,
                                        long id) {
                    // Stays 0 without extras and becomes -1 when the id extra is missing; only a
                    // positive id is accepted.
                    int appWidgetId = 0;
                    Bundle extras = getIntent().getExtras();

                    if (extras != null) {
                        appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, -1);
                    }

                    if (appWidgetId > 0) {
                        // Relies on the row view's tag holding its Favorite.
                        Favorite favorite = (Favorite) itemClicked.getTag();
                        toWidget(favorite, appWidgetId);

                        Intent resultValue = new Intent();
                        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                        setResult(RESULT_OK, resultValue);
                        WidgetConfigActivity.this.finish();
                    } else {
                        setResult(RESULT_CANCELED);
                        WidgetConfigActivity.this.finish();
                    }
                }
            });
        }
	}

	private void toWidget(Favorite favorite, int appWidgetId) {
        // Read-modify-write keeps other widgets' mappings; the key is the decimal id, the form
        // Widget1x1 looks up.
        JSONObject widgetSettings = SettingsUtils.getJson("widgets", getApplicationContext());
        try {
            widgetSettings.put(Integer.toString(appWidgetId), favorite.getKey());
            SettingsUtils.saveJson("widgets", widgetSettings, getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Only Widget1x1 instances are refreshed, so the new mapping shows at once.
        updateWidgets(Widget1x1.class);

        Toast.makeText(this, R.string.done, Toast.LENGTH_SHORT).show();
	}

    /**
     * Broadcasts ACTION_APPWIDGET_UPDATE with every id of the given provider, which its onUpdate
     * then redraws one by one.
     */
    private void updateWidgets(Class<? extends AppWidgetProvider> widgetClass) {
        int[] ids = AppWidgetManager.getInstance(getApplication())
                .getAppWidgetIds(new ComponentName(getApplication(), widgetClass));

        Intent intent = new Intent(this, widgetClass);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        sendBroadcast(intent);
    }

    private void showDescription() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        CheckBox checkBox = new CheckBox(this);
        checkBox.setText(R.string.no_more_show);
        LinearLayout.LayoutParams checkBoxParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
        checkBox.setLayoutParams(checkBoxParams);

        checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Only checking saves; unchecking writes nothing, so once ticked the dialog stays
                // hidden.
                if(isChecked) {
                    SettingsUtils.saveBoolean("hideWidgetsDescription", true, WidgetConfigActivity.this);
                }
            }
        });

        builder.setView(checkBox);

        // The message is HTML from a string resource; the OK button just dismisses.
        builder.setMessage(Html.fromHtml(getResources().getString(R.string.widgets_description)))
                .setNeutralButton(R.string.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }
}
