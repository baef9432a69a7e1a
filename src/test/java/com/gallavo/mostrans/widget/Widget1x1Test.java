/*
 * Places home-screen widgets as a launcher would, through ShadowAppWidgetManager and
 * WidgetConfigActivity. It checks the favorite keys bound in the "widgets" settings JSON, the
 * drawn 150 by 150 bitmap, taps, the periodic refresh alarm and clean-up on delete. Favorites come
 * from FavoritesActivityTest.add and live in the Paper book, which tearDown destroys after each
 * test. Images are compared pixel by pixel with a bitmap the test paints itself, which needs
 * Robolectric's native graphics mode.
 */
package com.gallavo.mostrans.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.ListView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.activity.SettingsActivity;
import com.gallavo.mostrans.activity.transportmosru.FavoritesActivityTest;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.utils.SettingsUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;

import io.paperdb.Paper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Widget1x1Test {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Shadows of the system widget and alarm services, used to create widgets, read their views
     * and inspect scheduled alarms.
     */
    private final ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(context));
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    @After
    public void tearDown() {
        Paper.book().destroy(); // Paper keeps its book in a static field
    }

    /** Places a widget as a launcher does: creates it, then runs its configuration screen and picks the favorite. */
    private int place(Favorite favorite) {
        // createWidget only allocates an id and a view; the favorite is bound when a row of the
        // configuration screen is clicked.
        int id = widgets.createWidget(Widget1x1.class, R.layout.widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClass(context, WidgetConfigActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity config = Robolectric.buildActivity(WidgetConfigActivity.class, configure).setup().get();
        ListView list = config.findViewById(R.id.favoritesListView);
        for (int row = 0; row < list.getAdapter().getCount(); row++) {
            // The row is found by its tag equalling the favorite; getView is called with no view
            // to reuse, so each call builds a fresh row view.
            if (list.getAdapter().getView(row, null, list).getTag().equals(favorite)) {
                list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
            }
        }
        // Idling runs the click's posted work, saving the binding and setting the result, before
        // the result is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(config).getResultCode());
        // The result must carry the same widget id, which a launcher needs in order to accept the
        // configured widget.
        assertEquals(id, shadowOf(config).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        return id;
    }

    private Bitmap image(int id) {
        ImageView view = widgets.getViewFor(id).findViewById(R.id.bigWidgetImageView);
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    /**
     * Compares only the given area, so the icon and the time can be checked apart from the rest of
     * the image.
     */
    private static boolean same(Bitmap a, Bitmap b, Rect area) {
        for (int x = area.left; x < area.right; x++) {
            for (int y = area.top; y < area.bottom; y++) {
                if (a.getPixel(x, y) != b.getPixel(x, y)) return false;
            }
        }
        return true;
    }

    /** "H:MM" to the next departure after the minute now (minus a minute: the widget counts whole minutes left), tomorrow's first if none is left. */
    private static String timeTo(Favorite favorite, LocalTime now) {
        // Times are minutes since midnight; next and first start at MAX_VALUE so that finding no
        // departure can be detected.
        int minute = now.getHour() * 60 + now.getMinute(), next = Integer.MAX_VALUE, first = Integer.MAX_VALUE;
        for (Times t : favorite.getStop().getSchedule().getTimes()) {
            for (String m : t.getMinutes()) {
                // A minute may carry a suffix after "|" or "-", such as "40|red"; only the digits
                // before it are parsed.
                int at = Integer.parseInt(t.getHour()) * 60 + Integer.parseInt(m.split("[|-]")[0]);
                first = Math.min(first, at);
                if (at > minute) next = Math.min(next, at);
            }
        }
        // Example: at 23:50 (1430) with no later departure and a first one at 5:10 (310), 1440 +
        // 310 - 1430 - 1 = 319, shown as "5:19"; at 8:00 with the next departure at 8:15, 15 - 1 =
        // 14, shown as "0:14".
        int left = (next == Integer.MAX_VALUE ? 24 * 60 + first : next) - minute - 1;
        return left / 60 + ":" + String.format("%02d", left % 60);
    }

    /** The widget image shows the favorite's icon (none for 0) and the time to its next departure. */
    private void assertShows(Bitmap image, int icon, Favorite favorite) {
        // Same size and white background as the widget image, so pixels outside what is drawn
        // match.
        Bitmap expected = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        canvas.drawColor(Color.WHITE);
        // The icon is scaled into the box from 18,20 to 65,78, the same area compared just below.
        if (icon != 0) canvas.drawBitmap(BitmapFactory.decodeResource(context.getResources(), icon), null, new RectF(18, 20, 65, 78), null);
        assertTrue(same(image, expected, new Rect(18, 20, 65, 78)));
        TextPaint paint = new TextPaint();
        paint.setColor(Color.RED);
        paint.setTextSize(40);
        boolean shown = false;
        LocalTime now = LocalTime.now();
        for (LocalTime drawn : new LocalTime[] {now, now.minusMinutes(1)}) { // drawn this minute or the one before
            // Each candidate time is painted over fresh white, so the previous text does not
            // linger; a match for either minute is enough.
            canvas.drawColor(Color.WHITE);
            canvas.drawText(timeTo(favorite, drawn), 20, 120, paint);
            shown |= same(image, expected, new Rect(10, 82, 140, 140));
        }
        assertTrue("time " + timeTo(favorite, now), shown);
    }

    @Test
    public void configuredWidgetDrawsTimeToNextDeparture() throws Exception {
        // Two favorites of different vehicle types, so each widget has to draw its own icon:
        // electrobus for "2007" and bus for "1902".
        Favorite bus = FavoritesActivityTest.add("1902", 0, "Почта", false);
        Favorite electrobus = FavoritesActivityTest.add("2007", 0, "Завод", false);

        int first = place(electrobus);
        // Picking a favorite on the configuration screen shows the done toast.
        assertEquals(context.getString(R.string.done), ShadowToast.getTextOfLatestToast());
        int second = place(bus);
        // Bindings are stored in the "widgets" JSON with the widget id as a string key and the
        // favorite key as value; placing a second widget keeps the first binding.
        assertEquals(bus.getKey(), SettingsUtils.getJson("widgets", context).getString(String.valueOf(second)));
        assertEquals(electrobus.getKey(), SettingsUtils.getJson("widgets", context).getString(String.valueOf(first)));
        assertShows(image(first), R.drawable.icon_electrobus, electrobus);
        assertShows(image(second), R.drawable.icon_bus, bus);
    }

    @Test
    public void vehicleTypeWithoutIconDrawsTheTimeOnly() throws Exception {
        Favorite other = FavoritesActivityTest.add("1034", 0, "Рынок", false);
        // The stored favorite is rewritten under the same key with vehicle type 1, which has no
        // icon, so the widget draws only the time.
        Paper.book().delete(other.getKey());
        other.setVehicleType(1);
        Paper.book().write(other.getKey(), other);
        assertShows(image(place(other)), 0, other);
    }

    @Test
    public void widgetOfARemovedFavoriteAsksToBeConfigured() throws Exception {
        Favorite bus = FavoritesActivityTest.add("1034", 0, "Рынок", false);
        int id = place(bus);
        // With the favorite deleted the widget stays bound to a missing key; the tap redraws it as
        // a prompt.
        Paper.book().delete(bus.getKey());
        widgets.getViewFor(id).findViewById(R.id.bigWidgetImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Bitmap prompt = image(id);
        boolean red = false;
        // The prompt passes if any pure red pixel appears in the upper-left area.
        for (int x = 10; x < 105; x++) for (int y = 10; y < 80; y++) red |= prompt.getPixel(x, y) == Color.RED;
        assertTrue(red);
    }

    @Test
    public void tapRefreshesWidget() throws Exception {
        Favorite tram = FavoritesActivityTest.add("3100", 0, "Улица Мира", true);
        int id = place(tram);
        Bitmap before = image(id);
        widgets.getViewFor(id).findViewById(R.id.bigWidgetImageView).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The tap sets a new bitmap object, which assertNotSame detects even when the drawn time
        // has not changed.
        assertNotSame(before, image(id));
        assertShows(image(id), R.drawable.icon_tram, tram);
    }

    @Test
    public void alarmRefreshesWidgetsWhileAutoUpdateIsOn() throws Exception {
        Favorite bus = FavoritesActivityTest.add("1034", 0, "Рынок", false);
        int first = place(bus);
        int second = place(bus);
        // Two widgets share one repeating alarm, every 10 seconds, on wall-clock time.
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(AlarmManager.RTC, alarm.getType());
        assertEquals(10 * 1000, alarm.getIntervalMs());
        Bitmap before = image(first), before2 = image(second);
        // Firing the alarm's PendingIntent redraws both widgets.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotSame(before, image(first));
        assertNotSame(before2, image(second));

        // removing the widgets drops their bindings, and the last one the alarm
        for (int id : new int[] {first, second}) {
            // Each widget is deleted before the disabled broadcast; afterwards no binding and no
            // alarm may be left.
            context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).setClass(context, Widget1x1.class)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        }
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setClass(context, Widget1x1.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, SettingsUtils.getJson("widgets", context).length());
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    @Test
    public void noAlarmWhenUpdatesAreTapOnly() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Turns on manual updates before placing, so placing the widget schedules no alarm.
        settings.findViewById(R.id.manual_update).performClick();
        int id = place(FavoritesActivityTest.add("1034", 0, "Рынок", false));
        assertEquals(0, alarms.getScheduledAlarms().size());
        Bitmap before = image(id);
        // With tap-only updates, even an explicit "update_all_widgets" broadcast leaves the same
        // bitmap object in place.
        context.sendBroadcast(new Intent("update_all_widgets").setClass(context, Widget1x1.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, image(id));
    }
}
