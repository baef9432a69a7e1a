/*
 * Covers the route-change notices. The list pages through the server's notices twenty at a time
 * with Next and Prev, and a tap opens a notice screen with the id, title and date in the intent.
 * The volume keys change a stored text size that the next opening reuses. A second test checks
 * that a failed page request keeps the current offset.
 */
package com.gallavo.mostrans.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.gallavo.mostrans.Host;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RoutesChangeListActivityTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Pages of 20 notices, Next/Prev, a tap opens the notice, volume keys resize and keep its text. */
    @Test
    public void browseAndReadNotice() {
        Host.server();
        RoutesChangeListActivity activity = Robolectric.buildActivity(RoutesChangeListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.routesChangesListView);
        View prev = activity.findViewById(R.id.buttonPrev);
        View next = activity.findViewById(R.id.buttonNext);
        // The first page is loaded during setup, so the adapter can be read at once.
        assertEquals(20, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Изменение схемы движения маршрута № А", text(row, R.id.routes_change_title));
        assertEquals("07.07.2024 - 21.07.2024", text(row, R.id.cr_targetDate));
        // The routes line begins with the trm string.
        assertTrue(text(row, R.id.cr_routes).startsWith(activity.getString(R.string.trm)));
        // On the first page Prev is off and Next is on.
        assertFalse(prev.isEnabled());
        assertTrue(next.isEnabled());

        // Two Next clicks reach the third page, which holds only 5 notices (20 + 20 + 5 = 45 in
        // all), and Next is off there.
        next.performClick();
        next.performClick();
        ListAdapter page = list.getAdapter();
        assertEquals(5, page.getCount());
        assertFalse(next.isEnabled());
        assertTrue(prev.isEnabled());
        prev.performClick();
        // Prev goes back to the full second page and turns Next on again.
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(next.isEnabled());

        // Notice 22 is the fourth on the second page.
        row = list.getAdapter().getView(3, null, list);
        // The item click passes position 3; the intent carries id 22, the row's title and the
        // notice date.
        list.performItemClick(row, 3, 3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteChangeActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(22, intent.getIntExtra("id", 0));
        assertEquals(text(row, R.id.routes_change_title), intent.getStringExtra("title"));
        assertEquals("06.04.2024", intent.getStringExtra("date"));

        // The notice screen builds its content into rcLayout as five children: the third holds the
        // dates and the fourth the body text at 16 sp, computed as pixels divided by
        // scaledDensity.
        RouteChangeActivity notice = Robolectric.buildActivity(RouteChangeActivity.class, intent).setup().get();
        LinearLayout layout = notice.findViewById(R.id.rcLayout);
        assertEquals(intent.getStringExtra("title"), ((TextView) notice.findViewById(R.id.rcTitle)).getText().toString());
        assertEquals("06.04.2024", ((TextView) notice.findViewById(R.id.rcDate)).getText().toString());
        assertEquals(5, layout.getChildCount());
        assertTrue(((TextView) layout.getChildAt(2)).getText().toString().startsWith("Сроки: 06.04.2024"));
        assertEquals(16f, ((TextView) layout.getChildAt(3)).getTextSize() / notice.getResources().getDisplayMetrics().scaledDensity, 0.01);
        // One full down-up press of volume up takes the stored size from 16 to 22, and a fresh
        // screen shows the body at 22 sp.
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        notice.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals(22, Settings.getRoutesChangeTextSize(notice));
        RouteChangeActivity reopened = Robolectric.buildActivity(RouteChangeActivity.class, intent).setup().get();
        LinearLayout layout2 = reopened.findViewById(R.id.rcLayout);
        assertEquals(22f, ((TextView) layout2.getChildAt(3)).getTextSize() / notice.getResources().getDisplayMetrics().scaledDensity, 0.01);
    }

    /** A failed Next leaves the page and its offset: the next Next gives the second page, not the third. */
    @Test
    public void failedPageKeepsOffset() throws Exception {
        // The first page loads while the server is reachable; only the following Next request
        // fails.
        Host.server();
        RoutesChangeListActivity activity = Robolectric.buildActivity(RoutesChangeListActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.routesChangesListView);
        View next = activity.findViewById(R.id.buttonNext);
        Host.unreachable();
        try {
            next.performClick();
            // The failed request shows the connection error and leaves the first page in place, so
            // Prev stays off.
            assertEquals(activity.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        } finally {
            Host.server();
        }
        assertFalse(activity.findViewById(R.id.buttonPrev).isEnabled());
        // A count of 20 proves this is page two, since page three holds only 5.
        next.performClick();
        assertEquals(20, list.getAdapter().getCount());
        assertTrue(activity.findViewById(R.id.buttonPrev).isEnabled());
    }
}
