/*
 * Shows the about screen. The about text gets clickable links, the what's-new button opens the
 * full change log in a dialog, and the privacy policy label is shown with its URL on the next
 * line.
 */
package com.gallavo.mostrans.activity;

import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.utils.ChangeLog;

/**
 * Простая активити для о программе
 */
public class AboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        TextView about = findViewById(R.id.about_text);
        about.setText(R.string.about_text);
        // Without the link movement method, links in the about text would be drawn but would not
        // respond to taps.
        about.setMovementMethod(LinkMovementMethod.getInstance());

        Button whatsNewButton = findViewById(R.id.whats_new);
        whatsNewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new ChangeLog(view.getContext()).getFullLogDialog().show();
            }
        });

        TextView privacyPolicy = findViewById(R.id.privacyPolicy);
        // The two strings are joined with an HTML line break, so the result must go through
        // Html.fromHtml below; that renders the break instead of showing the literal tag.
        String privacyPolicyText = getResources().getString(R.string.privacyPolicy) + ":<br>"
                + getResources().getString(R.string.privacyPolicyUrl);
        privacyPolicy.setText(Html.fromHtml(privacyPolicyText));
    }
}
