/*
 * Picks a weekday or weekend date for the schedule and formats dates as day.month.year.
 */
package com.gallavo.mostrans.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtils {
    public static Date getNextDate(Date targetDate, boolean weekend){
        // A given date is returned unchanged; only null falls through to today.
        if(targetDate != null){
            return targetDate;
        }
        Calendar calendar = Calendar.getInstance();

        if(!weekend) {
            // Moves forward to the next weekday. Today is kept if it already is one.
            while (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                calendar.add(Calendar.DATE, 1);
            }
        }else{
            // Moves forward to the next Saturday, keeping today if it is already Saturday or
            // Sunday; for example, a Wednesday advances three days.
            while(calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SATURDAY && calendar.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY){
                calendar.add(Calendar.DATE, 1);
            }
        }
        return new Date(calendar.getTimeInMillis());
    }

    public static String formatDate(Date currentDate){
        DateFormat df = new SimpleDateFormat("dd.MM.yyyy");
        return df.format(currentDate);
    }
}
