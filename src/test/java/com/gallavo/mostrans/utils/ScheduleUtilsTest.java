/*
 * Feeds a sample timetable page through HtmlParser.getTimes. It returns a map of string lists
 * keyed by "info", "dates", "first", "stopName", "legend" and hour numbers.
 * ScheduleUtils.getSchedule turns that map into a Schedule, whose hour order, current hour and
 * legend HTML are checked. saveSchedule and getSchedule must store one Schedule per favorite, read
 * it back in order and replace an earlier copy.
 */
package com.gallavo.mostrans.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilsTest {

    /**
     * A header with route and stop and five date cells, of which the third and fifth are read.
     * Hour rows follow, where an empty hour cell continues the previous hour, one minute is
     * coloured dark red and hours run past 23 to 0. Two legend blocks close the page.
     */
    static final String PAGE = "<table class=\"reqform\"><tr><td class=\"bottomwideborder\"><h3>Автобус № 34 &quot;Рынок&quot;</h3>"
            + "<b><table><tr><td><h3>a</h3></td><td><h3>b</h3></td><td><h3>01.02.2024</h3></td><td><h3>c</h3></td>"
            + "<td><h3>&nbsp;</h3></td></tr></table></b></td></tr>"
            + "<tr><td><h2>Школа № 5</h2></td></tr>"
            + "<tr><td class=\"bottomwideborder\"><table>"
            + "<tr><td><span class=\"hour\">5</span></td><td><span class=\"minutes\">10</span>"
            + "<span class=\"minutes\" style=\"color: darkred; font-weight: bold\">40</span></td></tr>"
            + "<tr><td></td><td><span class=\"minutes\">55</span></td></tr>"
            + "<tr><td><span class=\"hour\">23</span></td><td><span class=\"minutes\">50</span></td></tr>"
            + "<tr><td><span class=\"hour\">0</span></td><td><span class=\"minutes\">20</span></td></tr>"
            + "</table></td></tr></table>"
            + "<div class=\"helpfile\"><b style=\"color: darkred\">Красным</b> короткие рейсы</div>"
            + "<div class=\"helpfile\">Время ориентировочно</div>";

    static Activity activity() {
        return Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void parserReadsHeaderHoursColoursAndLegend() {
        // The &quot; entity becomes a plain quote in info, while "&nbsp;" in dates stays as
        // literal text.
        Map<String, List<String>> map = new HtmlParser().getTimes(PAGE);
        assertEquals(List.of("Автобус № 34 \"Рынок\""), map.get("info"));
        assertEquals(List.of("01.02.2024", "&nbsp;"), map.get("dates"));
        assertEquals(List.of("5"), map.get("first"));
        // The row with an empty hour cell adds "55" to hour 5, and the dark red minute gets a
        // "|red" suffix.
        assertEquals(List.of("10", "40|red", "55"), map.get("5"));
        assertEquals(List.of("20"), map.get("0"));
        assertEquals(List.of("Школа № 5"), map.get("stopName"));
        assertEquals(2, map.get("legend").size());
        // An empty page gives null rather than an empty map; a table holding only a stop name
        // gives a map with just "stopName".
        assertNull(new HtmlParser().getTimes(""));
        assertEquals(List.of("stopName"), new ArrayList<>(new HtmlParser().getTimes("<table class=\"reqform\"><tr><td><h2>X</h2></td></tr></table>").keySet()));
    }

    @Test
    public void scheduleMovesEarlyHoursLastAndBuildsLegend() {
        Schedule s = ScheduleUtils.getSchedule(new HtmlParser().getTimes(PAGE), activity());
        assertEquals("Автобус № 34 \"Рынок\"", s.getInfo());
        assertEquals("Школа № 5", s.getName());
        assertEquals("01.02.2024", s.getDateStart());
        // The end date comes from the "&nbsp;" cell and is turned into an empty string.
        assertEquals("", s.getDateEnd());
        List<String> hours = new ArrayList<>();
        for (Times t : s.getTimes()) {
            hours.add(t.getHour());
        }
        // Hours keep service-day order from "first": 5, then 23, then 0 after midnight, not
        // numeric order.
        assertEquals(List.of("5", "23", "0"), hours);
        // The coloured legend line keeps its bold text in red font tags, with the rest in black
        // and a closing <br>; plain lines become black font tags.
        assertEquals("<font color= red><b>Красным</b></font><font color=black> короткие рейсы</font><br>"
                + " <font color=\"black\">Время ориентировочно</font>", s.getLegend());

        // A legend with no coloured line, and one saying there is none.
        assertEquals(" <font color=\"black\">a</font></br> <font color=\"black\">b</font>", legend("a", "b"));
        // A lone line saying there are no legend symbols gives a null legend.
        assertNull(legend("Условных обозначений нет"));
    }

    static String legend(String... lines) {
        // A map with only a legend is enough for getSchedule; every other key may be absent.
        Map<String, List<String>> map = new TreeMap<>();
        map.put("legend", new ArrayList<>(Arrays.asList(lines)));
        return ScheduleUtils.getSchedule(map, activity()).getLegend();
    }

    @Test
    public void currentHourIsTheRowOfThisHour() {
        // All 24 hours in numeric order with "first" set to 4, so the schedule starts at 4 and
        // wraps round to end at 3.
        Map<String, List<String>> map = new TreeMap<>(new NaturalOrderComparator());
        for (int h = 0; h < 24; h++) {
            map.put(String.valueOf(h), new ArrayList<>(List.of("00")));
        }
        map.put("first", new ArrayList<>(List.of("4")));
        // Reading the hour before and after the call keeps the check true if the clock crosses an
        // hour boundary in between.
        int before = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        Schedule s = ScheduleUtils.getSchedule(map, activity());
        int after = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        assertEquals("4", s.getTimes().get(0).getHour());
        assertEquals("3", s.getTimes().get(23).getHour());
        String current = s.getCurrent().getHour();
        // getCurrent returns the Times row whose hour equals the current hour of the day.
        assertTrue(current, current.equals(String.valueOf(before)) || current.equals(String.valueOf(after)));
    }

    @Test
    public void savedCopyReadsBackInOrderAndReplacesTheOldOne() {
        Activity activity = activity();
        ScheduleUtils utils = new ScheduleUtils(new DBHelper(activity));
        Favorite favorite = new Favorite();
        // A favorite with nothing saved reads back as null.
        assertNull(utils.getSchedule(favorite));
        // A bare row inserted into favorites gives the favorite an id to save its schedule
        // against.
        favorite.setId((int) new DBHelper(activity).getWritableDatabase().insert("favorites", "stop", null));

        Schedule first = ScheduleUtils.getSchedule(new HtmlParser().getTimes(PAGE), activity);
        utils.saveSchedule(favorite, first);
        // Saving twice and then reading back exactly three hours shows that the second save
        // replaced the first rather than adding rows.
        utils.saveSchedule(favorite, first);
        Schedule read = utils.getSchedule(favorite);
        assertEquals(first.getInfo(), read.getInfo());
        assertEquals(first.getLegend(), read.getLegend());
        assertEquals("01.02.2024", read.getDateStart());
        assertEquals(3, read.getTimes().size());
        assertEquals("5", read.getTimes().get(0).getHour());
        // Minute suffixes such as "|red" survive the round trip through the database.
        assertEquals(List.of("10", "40|red", "55"), read.getTimes().get(0).getMinutes());
        assertEquals("0", read.getTimes().get(2).getHour());
    }
}
