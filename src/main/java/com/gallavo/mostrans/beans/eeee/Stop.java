/*
 * Represents one stop on a route, with its schedule parsed from JSON. The JSON constructor fills
 * id, name, date and position, then builds an HTML legend from the color comments and a list of
 * hour entries from the times object. A JSON error is printed and leaves later fields unset.
 */
package com.gallavo.mostrans.beans.eeee;

import com.gallavo.mostrans.beans.Schedule;
import com.gallavo.mostrans.beans.Times;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Stop implements Serializable {
	String id;
	String name;
	Long date;
	Integer ordinal;
	Schedule schedule;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public Long getDate() {
		return date;
	}
	
	public Schedule getSchedule() {
		return schedule;
	}

	/**
	 * Returns 0 when no position was set, as after the no-argument constructor.
	 */
	public Integer getOrdinal() {
		if(ordinal == null) {
			return 0;
		}
		return ordinal;
	}
	
	public void setOrdinal(Integer ordinal) {
		this.ordinal = ordinal;
	}

	public Stop(JSONObject jStop, int ordinal) {
		
		try {
			this.id = jStop.getString("id");
			this.name = jStop.getString("name");
			this.date = jStop.getLong("date");
			this.ordinal = ordinal;
			
			schedule = new Schedule();
			StringBuilder legend = new StringBuilder();
			
			// keys have the form "color:description"
			JSONObject colorComments = jStop.getJSONObject("schedule").getJSONObject("colorComments");
			if(colorComments != null && colorComments.keys() != null) {
				for (Iterator<String> keys = colorComments.keys(); keys.hasNext();) {
					
					String colorKey = keys.next();
					// Each key must contain ":"; otherwise index 1 throws
					// ArrayIndexOutOfBoundsException, which the JSONException catch does not
					// handle.
					String colorCode = colorKey.split(":")[0];
					String colorDescription = colorKey.split(":")[1];
					String comment = colorComments.getString(colorKey);
					
					legend.append("<font color=\"").append(colorCode).append("\">");
					legend.append("<b>").append(colorDescription).append(": </b></font>");
					legend.append(comment).append("<br>");
					// The growing legend is stored after every key, so after the loop the schedule
					// holds all entries; with no keys setLegend is never called.
					this.schedule.setLegend(legend.toString());
				}
			}
			List<Times> timeList = new ArrayList<Times>();
			JSONObject times = jStop.getJSONObject("schedule").getJSONObject("times");
			// Hours keep the order keys() gives; nothing here sorts them.
			for (Iterator<String> keys = times.keys(); keys.hasNext();) {
				Times time = new Times();
				String hour = keys.next();
				// The array is joined by commas and its quotes removed, so ["05","35"] becomes
				// "05","35" and then 05 and 35; an empty array gives one empty string.
				List<String> minutes = Arrays.asList(times.getJSONArray(hour).join(",").replaceAll("\"", "").split(","));
				
				time.setHour(hour);
				time.setMinutes(minutes);
				timeList.add(time);
	    	}
			this.schedule.setTimes(timeList);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public Stop() {
	}
	
	@Override
	public String toString() {
		return "{id:" + id + ", name:'" + name + "', ordinal: " + ordinal + "}";
	}
	
}
