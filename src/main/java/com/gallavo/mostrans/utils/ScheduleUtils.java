package com.gallavo.mostrans.utils;

import android.app.Activity;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ScheduleUtils{

    DBHelper dbHelper;
    public ScheduleUtils(DBHelper dbHelper){
        this.dbHelper = dbHelper;
    }

    /**
     * Returns null for null data. Removes info, first and legend, so the caller's map is changed.
     */
    public static Schedule getSchedule(Map<String, List<String>> data, Activity activity) {
        Schedule schedule = new Schedule();
        if(data == null){
            return null;
        }
        List<String> infoList = data.get("info");
        schedule.setInfo(infoList != null && (infoList.size() > 0)? infoList.get(0) : "");
        infoList = data.get("stopName");
        schedule.setName(infoList != null && (infoList.size() > 0)? infoList.get(0) : "");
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

        // The "first" value must parse as an integer, or NumberFormatException is thrown here,
        // outside the catch below.
        int firstHour = firstTimeList != null && firstTimeList.size() > 0 ?Integer.parseInt(firstTimeList.get(0)): 0;
        data.remove("first");
        int currHour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        String soughtCurHour = Integer.toString(currHour);
        for( Map.Entry<String, List<String>> params : data.entrySet()){
            // Skips null lists and lists that hold a single empty string.
            if(params.getValue() != null && (params.getValue().size() != 1 || params.getValue().get(0).length() != 0)) {
                String hour = params.getKey();
                Times times = new Times();
                times.setHour(hour);
                times.setMinutes(params.getValue());
                try {
                    // Hours below the first hour are moved after the others. For example, with
                    // first 5, hour 1 follows 23. Non-numeric keys such as "dates" throw here and
                    // are dropped by the catch.
                    if (firstHour > Integer.parseInt(hour)) {
                        timesListSupl.add(times);
                    } else {
                        timesList.add(times);
                    }

                    // Compares as text, so "7" matches the current hour but "07" does not.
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
        if(legend != null && legend.size() > 0 && !StringUtils.isEmpty(legend.get(0)) && !legend.get(0).contains(activity.getResources().getString(R.string.no_legend))){
            String info = "";
            for(String element : legend){
                String linkColor;
                if(element.contains("color: ")){
                    // "color: darkred" becomes "color= red". The bold text is taken from after the
                    // first "\">" up to the first "</", and the rest from after "</b>".
                    linkColor = "<font " + element.substring(element.indexOf("color: "), element.indexOf("\">")).replace(":", "=").replace("dark", "") + ">" +
                            "<b>" + element.substring(element.indexOf("\">") + 2, element.indexOf("</")) + "</b></font>"
                                    + "<font color=black>" +element.substring(element.indexOf("</b>") + 4) + "</font>";
                    info += linkColor + "<br>";
                } else {
                    info += " <font color=\"black\">" + element + "</font></br>";
                }
            }
            // Cuts at the last <br>. Only the colored branch adds one.
            info = info.substring(0, info.lastIndexOf("<br>"));
            schedule.setLegend(info);
        }

        return schedule;
    }

}
