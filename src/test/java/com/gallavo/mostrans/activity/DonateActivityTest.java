/*
 * Builds the donate screen under Robolectric and checks that its title and its text view show the
 * expected string resources.
 */
package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import com.gallavo.mostrans.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DonateActivityTest {

    @Test
    public void showsTheThanksText() {
        // setup() takes the activity through create, start and resume, so the layout is inflated
        // before the views are read.
        DonateActivity activity = Robolectric.buildActivity(DonateActivity.class).setup().get();
        assertEquals(activity.getString(R.string.title_activity_donate), activity.getTitle().toString());
        assertEquals(activity.getString(R.string.donate_text),
                ((TextView) activity.findViewById(R.id.donateTextView)).getText().toString());
    }
}
