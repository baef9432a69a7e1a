/*
 * Models a transit route parsed from a JSON object, with a stop list set separately. Parsing maps
 * the electrobus flag onto type 2, and toString writes the main fields back out as JSON text.
 * Routes sort by short name, and the copy constructor clones a source through Java serialization.
 */
package com.gallavo.mostrans.beans.eeee;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.SerializationUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class Route implements Comparable<Route>, Serializable {
    private String id;
    private String shortName;
    private String longName;
    private int type;
    private int direction;
    private boolean weekend;
    private boolean electrobus;
    private Date date;
    private List<Stop> stops;
    
    public Route(JSONObject jRoute) {
    	// A missing required key throws JSONException, which is printed. Fields set before it keep
    	// their values, and later ones stay at defaults; this includes the electrobus key read
    	// last.
    	try {
			setId(jRoute.getString("id"));
			setShortName(jRoute.getString("shortName"));
			setLongName(jRoute.getString("longName"));
			// This type is provisional: an electrobus flag of 1 later replaces it with 2.
			setType(jRoute.getInt("type"));
			setDirection(jRoute.getInt("direction"));
			
			// Weekend and date are optional; when absent they stay false and null.
			if(jRoute.has("weekend")){
				setWeekend(jRoute.getBoolean("weekend"));
			}
			if(jRoute.has("date")){
				setDate(new Date(jRoute.getLong("date")));
			}
			// type 2 marks an electrobus
			if(jRoute.getInt("electrobus") == 1) {
				setType(2);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    @Override
    public int compareTo(Route o) {
    	// Order is by String comparison, so "10" sorts before "2"; both short names must be
    	// non-null.
    	return this.getShortName().compareTo(o.getShortName());
    }
    
    public Route(Route source) {
       // A null source clones to null and leaves every field at its default. Otherwise the clone's
       // fields, including its own stops and date objects, are taken, so nothing is shared with
       // the source.
       Route copy = SerializationUtils.clone(source);
       if(copy != null) {
    	   id = copy.id;
    	   shortName = copy.shortName;
    	   longName = copy.longName;
    	   type = copy.type;
    	   direction = copy.direction;
    	   weekend = copy.weekend;
    	   electrobus = copy.electrobus;
    	   date = copy.date;
    	   stops = copy.stops;
       }
    }
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getShortNameLowercase() {
		if(shortName == null) {
			return null;
		}
		return shortName.toLowerCase();
	}
	
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getLongName() {
		return longName;
	}
	public void setLongName(String longName) {
		this.longName = longName;
	}
	public int getType() {
		return type;
	}
	public void setType(int type) {
		this.type = type;
	}
	public int getDirection() {
		return direction;
	}
	public void setDirection(int direction) {
		this.direction = direction;
	}
	
	public List<Stop> getStops() {
		return stops;
	}

	public void setStops(List<Stop> stops) {
		this.stops = stops;
	}	

	public boolean isWeekend() {
		return weekend;
	}

	public void setWeekend(boolean weekend) {
		this.weekend = weekend;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public boolean isElectrobus() {
		return electrobus;
	}

	public void setElectrobus(boolean electrobus) {
		this.electrobus = electrobus;
	}


	@Override
	public String toString() {
		// Electrobus and stops are not written; a JSONException ends the output at the fields put
		// so far.
		JSONObject res = new JSONObject();
		try {
			res.put("id", id);
			res.put("shortName", shortName);
			res.put("longName", longName);
			res.put("type", type);
			res.put("direction", direction);
			res.put("weekend", weekend);
			if(date != null) {
				res.put("date", date.getTime());
				res.put("dateFormatted", date);
			}
		} catch (JSONException e) {
			
		}
		return res.toString(); 
	}
	
	
	
}
