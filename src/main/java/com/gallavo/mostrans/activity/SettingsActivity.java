/*
 * Edits three stored preferences through radio groups: the app theme, the online or offline source
 * for favorites, and automatic or manual widget updates. Each group is first set from the saved
 * value and only then given its listener, so that setup writes nothing. Each later change is saved
 * through SettingsUtils right away. A theme change restarts this screen, and MainActivity
 * recreates itself on resume when it finds a different stored theme.
 */
package com.gallavo.mostrans.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.utils.SettingsUtils;

import java.util.LinkedList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity {
    private SharedPreferences sharedPref;

    List<TextView> viewList = new LinkedList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int theme = SettingsUtils.getInt("theme", R.style.ThemeDark, this);
        // Applied before setContentView so the inflated views use the saved style.
        getTheme().applyStyle(theme, true);

        setContentView(R.layout.activity_settings);

        int checkId;
        // Maps the stored style to its radio button. An unknown stored value selects the dark
        // button, matching the dark default used when reading.
        switch (theme) {
            case R.style.ThemeDark:
                checkId = R.id.themeDark;
                break;
            case R.style.ThemeLight:
                checkId = R.id.themeLight;
                break;
            case R.style.ThemeOld:
                checkId = R.id.themeOld;
                break;
            default:
                checkId = R.id.themeDark;
        }
        RadioGroup themeElement = findViewById(R.id.theme);
        // The selection is made before the listener is attached, so it neither saves nor restarts.
        themeElement.check(checkId);

        themeElement.setOnCheckedChangeListener((group, newId) -> {
            int newTheme;
            switch (newId) {
                case R.id.themeDark:
                    newTheme = R.style.ThemeDark;
                    break;
                case R.id.themeLight:
                    newTheme = R.style.ThemeLight;
                    break;
                case R.id.themeOld:
                    newTheme = R.style.ThemeOld;
                    break;
                default:
                    newTheme = R.style.ThemeDark;
            }
            // The new style is saved before the restart, so the rebuilt screen reads it in
            // onCreate.
            SettingsUtils.saveInt("theme", newTheme, this);
            finish();
            startActivity(getIntent());
        });

        RadioGroup favSourceGroup = findViewById(R.id.fav_source);
        RadioButton online = findViewById(R.id.online);
        RadioButton offline = findViewById(R.id.offline);
        // true means online, and it is also the value used when nothing has been saved yet.
        boolean favSourceIsOnline = SettingsUtils.getBoolean("favSource", true, this);
        online.setChecked(favSourceIsOnline);
        offline.setChecked(!favSourceIsOnline);
        favSourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int newId) {
                // Any selection other than the online button is stored as false, meaning offline.
                SettingsUtils.saveBoolean("favSource", newId == R.id.online, SettingsActivity.this);
            }
        });

        // Defaults to automatic updates; the selection is set before the listener is attached
        // below, so it does not trigger a save.
        boolean autoupdate = SettingsUtils.getBoolean("widgetAutoupdate", true, this);
        RadioButton autoupdateRadio = findViewById(R.id.auto_update);
        RadioButton manualRadio = findViewById(R.id.manual_update);
        autoupdateRadio.setChecked(autoupdate);
        manualRadio.setChecked(!autoupdate);
        RadioGroup autoupdateElement = findViewById(R.id.widget_update);

        autoupdateElement.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int newId) {
                // Stores true only when the automatic-update button is the new selection.
                SettingsUtils.saveBoolean("widgetAutoupdate", newId == R.id.auto_update, SettingsActivity.this);
            }
        });
    }
}
