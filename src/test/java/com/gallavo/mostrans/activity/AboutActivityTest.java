package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.gallavo.mostrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    private static URLSpan link(TextView view) {
        URLSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.getText().length(), URLSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }

    @Test
    public void aboutLinksWhatsNewAndPrivacy() {
        AboutActivity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        TextView about = activity.findViewById(R.id.about_text);
        assertTrue(about.getText().toString().startsWith("Расписание наземного городского транспорта Москвы"));
        assertTrue(about.getMovementMethod() instanceof LinkMovementMethod);
        link(about).onClick(about);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/mostrans", browser.getDataString());

        TextView privacy = activity.findViewById(R.id.privacyPolicy);
        assertEquals("Политика конфиденциальности:\nhttps://example.com/mostrans/privacy", privacy.getText().toString());
        assertEquals("https://example.com/mostrans/privacy", link(privacy).getURL());

        activity.findViewById(R.id.whats_new).performClick();
        AlertDialog log = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.changelog_full_title), shadowOf(log).getTitle().toString());
        String text = shadowOf(log).getMessage().toString();
        assertTrue(text, text.startsWith("1.6.1\n") && text.contains("\n1.6.0\n") && text.contains("\n1.5.0\n"));
    }
}
