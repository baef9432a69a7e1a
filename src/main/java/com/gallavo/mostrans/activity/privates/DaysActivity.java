/*
 * Lets the user choose a day type, either workdays or weekend and holidays, for the Favorite
 * received from the previous screen, then opens DirectionsActivity. showDays builds the two Days
 * entries, drawDays turns each into a button tagged with its mask, and showDirections stores the
 * tapped mask on the Favorite before passing it on. Before that, an ad banner loads unless an
 * accessibility service is on or Settings turns ads off.
 */
package com.gallavo.mostrans.activity.privates;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;
import com.gallavo.mostrans.beans.Days;
import com.gallavo.mostrans.beans.Favorite;

import java.util.ArrayList;
import java.util.List;

public class DaysActivity extends Activity {

    int buttonsHeight;
    List<Days> days;
    Favorite favorite;
    DisplayMetrics metrics;
    String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_days);

        WindowManager wm = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        metrics=new DisplayMetrics();
        display.getMetrics(metrics);

        AccessibilityManager am = (AccessibilityManager) getSystemService(ACCESSIBILITY_SERVICE);
        boolean isAccessibilityEnabled = am.isEnabled();
        // Ads load only when no accessibility service is enabled and the app setting allows them.
        if (!isAccessibilityEnabled && Settings.isAdmobEnabled(this)) {
            AdView adView = findViewById(R.id.adView);
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    // The banner background turns transparent only after an ad has loaded.
                    adView.setBackgroundColor(Color.TRANSPARENT);
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            // NoClassDefFoundError is swallowed, so a missing ads class leaves the banner empty
            // instead of closing the screen.
            try {
                adView.loadAd(adRequest);
            } catch (NoClassDefFoundError ignored) {
            }
        }

        // The Favorite must be passed under "favorite"; without extras getExtras() returns null
        // and this line throws.
        favorite= (Favorite) getIntent().getExtras().get("favorite");

        showDays();
    }


    private void showDays(){
        days=new ArrayList<Days>();

        Days workdays=new Days();
        workdays.setDay(getResources().getString(R.string.workdays));
        // The mask, not the translated label, reaches the Favorite and later becomes the day
        // parameter of the directions request.
        workdays.setMask("WEEKDAYS");
        days.add(workdays);

        Days weekend=new Days();
        weekend.setDay(getResources().getString(R.string.weekend_holidays));
        weekend.setMask("WEEKEND");
        days.add(weekend);

        drawDays();
    }

    private void drawDays() {

        TableLayout buttons = findViewById(R.id.daysButtons);

        for(Days day:days){
            Button button=new Button(DaysActivity.this);
            button.setBackgroundResource(R.drawable.custom_button);
            button.setTextColor(Color.BLACK);
            // A null transformation keeps the label's own letter case instead of the theme's
            // all-caps button text.
            button.setTransformationMethod(null);
            // The tag carries the mask that showDirections reads back.
            button.setTag(day.getMask());
            button.setText(day.getDay());
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showDirections(v);
                }
            });
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams
                    (RelativeLayout.LayoutParams.MATCH_PARENT,
                            RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin=40;
            lp.setMargins(30,0,0,0);
            button.setLayoutParams(lp);
            if(buttonsHeight!=0){
                button.setHeight(buttonsHeight);
            }
            buttons.addView(button);

            // After each button, a 2-pixel-high empty TextView serves as a spacer row.
            TextView textView = new TextView(buttons.getContext());
            textView.setHeight(2);
            buttons.addView(textView);
        }
    }

    public void showDirections(View view){
        Button button=(Button) view;
        Bundle bundle = new Bundle();
        // The same Favorite instance is updated, so tapping again after coming back replaces the
        // earlier day choice.
        favorite.setDays((String) button.getTag());
        bundle.putSerializable("favorite", favorite);
        Intent intent=new Intent(DaysActivity.this, DirectionsActivity.class);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) { return super.onOptionsItemSelected(item); }
}
