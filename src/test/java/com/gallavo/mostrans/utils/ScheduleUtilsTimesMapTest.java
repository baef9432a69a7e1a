/*
 * ScheduleUtils.getTimesMap turns a JSON timetable reply into the same map HtmlParser makes, so
 * getSchedule builds a Schedule from either source. The reply's "times" object becomes hour keys,
 * its first hour becomes "first", and "stopName" carries over. A reply without "times" throws
 * JSONException.
 */
package com.gallavo.mostrans.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** ScheduleUtils.getTimesMap: the private-carrier timetable reply as the map HtmlParser makes. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleUtilsTimesMapTest {

    /**
     * Built with a null helper; neither call in this test needs one.
     */
    private final ScheduleUtils utils = new ScheduleUtils(null);

    @Test
    public void firstHourOfTheReplyStartsTheServiceDay() throws JSONException {
        JSONObject reply = new JSONObject("{\"stopName\":\"Вокзал\",\"times\":{\"5\":[\"40\"],\"6\":[\"05\",\"35\"],\"0\":[\"10\"]}}");
        Map<String, List<String>> map = utils.getTimesMap(reply);
        // "first" follows the reply's key order, 5, not the smallest hour 0, so getSchedule lists
        // 5, 6 and then 0.
        assertEquals(Arrays.asList("5"), map.get("first"));
        assertEquals(Arrays.asList("Вокзал"), map.get("stopName"));
        assertEquals(Arrays.asList("05", "35"), map.get("6"));

        Schedule schedule = ScheduleUtils.getSchedule(map, null);
        List<String> hours = new ArrayList<>();
        for (Times times : schedule.getTimes()) {
            hours.add(times.getHour());
        }
        assertEquals(Arrays.asList("5", "6", "0"), hours);
        assertEquals("Вокзал", schedule.getName());
        // A reply without times throws; the callers catch it and show nothing.
        assertThrows(JSONException.class, () -> utils.getTimesMap(new JSONObject("{\"stopName\":\"Вокзал\"}")));
    }
}
