package com.gallavo.mostrans.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.utils.SettingsUtils;

/**
 * Shows the thanks / donation text (HTML with links).
 */
public class DonateActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getTheme().applyStyle(SettingsUtils.getInt("theme", R.style.ThemeDark, this), true);
        setContentView(R.layout.activity_donate);

        TextView donateText = findViewById(R.id.donateTextView);
        donateText.setText(Html.fromHtml(getResources().getString(R.string.donate_text)));
        donateText.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
