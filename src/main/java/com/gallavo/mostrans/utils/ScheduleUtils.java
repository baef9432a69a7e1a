/*
 * Builds Schedule objects from the parsed schedule map, and stores or loads a favorite's copy of
 * one through DBHelper. The static getSchedule turns the map from HtmlParser, or from getTimesMap
 * for JSON replies, into header fields, an hour list in service-day order and the current hour's
 * row. saveSchedule and the instance getSchedule write and read the same data in the favorites and
 * fav_schedule tables, with minutes joined and split on ", ".
 */
package com.gallavo.mostrans.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScheduleUtils{

    /**
     * Helper that supplies the database for the instance methods; each of them opens and closes
     * its own connection.
     */
    DBHelper dbHelper;
    public ScheduleUtils(DBHelper dbHelper){
        this.dbHelper = dbHelper;
    }

    public static Schedule getSchedule(Map<String, List<String>> data, Activity activity) {
        Schedule schedule = new Schedule();
        // Null data yields null; the empty Schedule made above is discarded.
        if(data == null){
            return null;
        }
        List<String> infoList = data.get("info");
        schedule.setInfo(infoList != null && (infoList.size() > 0)? infoList.get(0) : "");
        infoList = data.get("stopName");
        schedule.setName(infoList != null && (infoList.size() > 0)? infoList.get(0) : "");
        // The map is changed in place: "info", "first" and "legend" are removed so the hour loop
        // does not see them.
        data.remove("info");
        infoList = data.get("dates");
        if(infoList != null && infoList.size() > 1){
            String dateStart = infoList.get(0);
            String dateEnd = infoList.get(1);
            // A date cell holding only &nbsp is treated as absent and stored as empty.
            if(dateStart.trim().contains("&nbsp")){
                dateStart = "";
            }
            if(dateEnd.trim().contains("&nbsp")){
                dateEnd = "";
            }
            schedule.setDateStart(dateStart);
            schedule.setDateEnd(dateEnd);
        }

        List<Times> timesList = new ArrayList<>();
        List<Times> timesListSupl = new ArrayList<>();
        Times current = null;
        List<String> firstTimeList = data.get("first");

        // Without a "first" entry, firstHour is 0 and no hour counts as after midnight.
        int firstHour = firstTimeList != null && firstTimeList.size() > 0 ?Integer.parseInt(firstTimeList.get(0)): 0;
        data.remove("first");
        int currHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String soughtCurHour = Integer.toString(currHour);
        // Entries left with non-numeric keys, such as "stopName" and "dates", throw in parseInt
        // and are dropped by the catch.
        for( Map.Entry<String, List<String>> entry : data.entrySet()){
            // Skips null lists and lists holding one empty string.
            if(entry.getValue() != null && (entry.getValue().size() != 1 || entry.getValue().get(0).length() != 0)) {
                String hour = entry.getKey();
                Times times = new Times();
                times.setHour(hour);
                times.setMinutes(entry.getValue());
                try {
                    // Hours below the first listed hour belong after midnight: with first "5" and
                    // keys 0, 1, 5 … 23, the result runs 5 … 23, then 0, 1.
                    if (firstHour > Integer.parseInt(hour)) {
                        timesListSupl.add(times);
                    } else {
                        timesList.add(times);
                    }

                    // Matches only when the key reads exactly as Integer.toString gives it, e.g.
                    // "7" and not "07".
                    if (soughtCurHour.compareTo(hour) == 0) {
                        current = times;
                    }
                } catch (Exception e){}
            }
        }
        timesList.addAll(timesListSupl);
        schedule.setTimes(timesList);
        schedule.setCurrent(current);

        List<String> legend = data.get("legend");
        data.remove("legend");
        // The legend is skipped when it is missing, when its first line is empty, or when that
        // line contains the no_legend string.
        if(legend != null && legend.size() > 0 && !StringUtils.isEmpty(legend.get(0)) && !legend.get(0).contains(activity.getResources().getString(R.string.no_legend))){
            String info = "";
            for(String element : legend){
                String linkColor;
                if(element.contains("color: ")){
                    // For <b style="color: darkred">X</b> rest this gives <font color=
                    // red><b>X</b></font><font color=black> rest</font>: the colour text up to the
                    // quote and >, with : turned into = and dark dropped, then the text up to the
                    // first </, then everything after </b>.
                    linkColor = "<font " + element.substring(element.indexOf("color: "), element.indexOf("\">")).replace(":", "=").replace("dark", "") + ">" +
                            "<b>" + element.substring(element.indexOf("\">") + 2, element.indexOf("</")) + "</b></font>"
                                    + "<font color=black>" +element.substring(element.indexOf("</b>") + 4) + "</font>";
                    info += linkColor + "<br>";
                } else {
                    info += " <font color=\"black\">" + element + "</font></br>";
                }
            }
            // Cuts the break written after the last line: <br> after a coloured one, </br> after a plain one.
            info = info.substring(0, info.lastIndexOf(info.endsWith("</br>") ? "</br>" : "<br>"));
            schedule.setLegend(info);
        }

        return schedule;
    }

    /**
     * The stored copy of an older-screen favorite: header, stop name, dates and legend from its
     * favorites row, the hours from its fav_schedule rows in the order they were saved, and the row
     * of the current hour. Null when the favorite has no id or no row.
     */
    public Schedule getSchedule(Favorite favorite) {
        // A favorite with no id has no stored rows to read.
        if (favorite.getId() == null) {
            return null;
        }
        String[] args = new String[]{String.valueOf(favorite.getId())};
        // One connection serves both queries and is closed on every return after it is opened.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        Cursor res = db.query("favorites", new String[]{"stop", "info", "legend", "date_start", "date_end"}, "id = ?", args, null, null, null);
        if (!res.moveToFirst()) {
            res.close();
            db.close();
            return null;
        }
        Schedule schedule = new Schedule();
        // The stop column is read here, but saveSchedule writes only info, legend and dates, so
        // the stop name stays as the row already had it.
        schedule.setName(res.getString(0));
        schedule.setInfo(res.getString(1));
        schedule.setLegend(res.getString(2));
        schedule.setDateStart(res.getString(3));
        schedule.setDateEnd(res.getString(4));
        res.close();

        List<Times> timesList = new ArrayList<>();
        Times current = null;
        String soughtCurHour = Integer.toString(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        // Ordered by the id column; saveSchedule inserts the hours in list order.
        res = db.query("fav_schedule", new String[]{"hour", "minutes"}, "fav_id = ?", args, null, null, "id");
        while (res.moveToNext()) {
            Times times = new Times();
            times.setHour(res.getString(0));
            // Splitting on ", " undoes the join in saveSchedule; an empty stored string gives a
            // list with one empty string.
            times.setMinutes(new ArrayList<>(Arrays.asList(res.getString(1).split(", "))));
            timesList.add(times);
            if (soughtCurHour.equals(times.getHour())) {
                current = times;
            }
        }
        res.close();
        db.close();

        schedule.setTimes(timesList);
        schedule.setCurrent(current);
        return schedule;
    }

    /**
     * Stores the schedule as the favorite's copy: header, dates and legend into its favorites row,
     * and its hours into fav_schedule in place of the earlier ones, one row per hour with the
     * minutes joined by ", ".
     */
    public void saveSchedule(Favorite favorite, Schedule schedule) {
        String[] args = new String[]{String.valueOf(favorite.getId())};
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("info", schedule.getInfo());
        cv.put("legend", schedule.getLegend());
        cv.put("date_start", schedule.getDateStart());
        cv.put("date_end", schedule.getDateEnd());
        db.update("favorites", cv, "id = ?", args);

        // Old hours are deleted first so the inserts below replace them; with null times, the
        // favorite ends up with no hour rows.
        db.delete("fav_schedule", "fav_id = ?", args);
        if (schedule.getTimes() != null) {
            for (Times times : schedule.getTimes()) {
                cv = new ContentValues();
                cv.put("fav_id", favorite.getId());
                cv.put("hour", times.getHour());
                // Minutes like ["05|red", "35"] are stored as "05|red, 35", which the reader
                // splits back apart.
                cv.put("minutes", StringUtils.join(times.getMinutes(), ", "));
                db.insert("fav_schedule", null, cv);
            }
        }
        db.close();
    }

    /**
     * Turns a private-carrier timetable reply, {"stopName": "...", "times": {"<hour>": ["mm", ...],
     * ...}} with the hours in service-day order, into the map HtmlParser makes: hour to minutes,
     * "first" holding the first hour of the reply and "stopName".
     */
    public Map<String, List<String>> getTimesMap(JSONObject json) throws JSONException {
        Map<String, List<String>> result = new TreeMap<>(new NaturalOrderComparator());
        JSONObject times = json.getJSONObject("times");
        for (Iterator<String> keys = times.keys(); keys.hasNext();) {
            String hour = keys.next();
            // "first" is whichever hour keys() yields first; later hours do not replace it.
            if (!result.containsKey("first")) {
                result.put("first", new ArrayList<>(Arrays.asList(hour)));
            }
            // getJSONArray throws JSONException when an hour's value is not an array, which aborts
            // the whole map.
            result.put(hour, toList(times.getJSONArray(hour)));
        }
        // optString gives an empty string when stopName is absent.
        result.put("stopName", new ArrayList<>(Arrays.asList(json.optString("stopName"))));
        return result;
    }

    private static List<String> toList(JSONArray array) throws JSONException {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(array.getString(i));
        }
        return list;
    }

}
