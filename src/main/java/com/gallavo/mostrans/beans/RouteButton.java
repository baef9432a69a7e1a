/*
 * Represents a route entry with a number and an optional autoline or private id. It orders route
 * numbers so that shorter ones come first and equal-length ones follow a digit-aware rule before
 * plain string order. Sorting RouteButton objects goes through compareTo, and neither number may
 * be null.
 */
package com.gallavo.mostrans.beans;

import java.io.Serializable;

public class RouteButton implements Comparable<RouteButton>, Serializable {
	private static final long serialVersionUID = 1L;

	private String number;
	
	private String autolineId;
	
	private Integer privateId;
	
	private String way;

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public void setAutolineId(String autolineId) {
		this.autolineId = autolineId;
	}

	public String getAutolineId() {
		return autolineId;
	}

	public void setPrivateId(Integer privateId) {
		this.privateId = privateId;
	}

	public Integer getPrivateId() {
		return privateId;
	}
	
	/**
	 * The autoline and private kinds are judged separately from their ids, so both or neither may
	 * be true.
	 */
	public boolean isAutoline() {
		return getAutolineId() != null;
	}
	
	public boolean isPrivate() {
		return getPrivateId() != null;
	}

	public String getWay() {
		return way;
	}

	public void setWay(String way) {
		this.way = way;
	}

	@Override
	public int compareTo(RouteButton object) {
		String s1 = getNumber();
		String s2 = object.getNumber();
		
		// shorter numbers sort first
        if (s1.length() > s2.length()) {
            return 1;
        }
        else if (s1.length() < s2.length()) {
            return -1;
        }
        else {
            // Scans left to right and returns at the first position where one character is a digit
            // and the other is above '9'; the digit side sorts later. For example, "12" against
            // "1a" returns 1, so "1a" comes first. With no such position, String.compareTo
            // decides, as for "12" and "13".
            int cur = 0;
            while (cur < s1.length()) {
            	char n1 = s1.charAt(cur);
            	char n2 = s2.charAt(cur);
                if (n1 >= '0' && n1 <= '9'
                		&& n2 > '9') {
                	return 1;
                } else if (n2 >= '0' && n2 <= '9' 
                		&& n1 > '9') {
                	return -1;
                }
                
                cur++;
            }
            
            return s1.compareTo(s2);
        }
	}
	
	@Override
	public String toString() {
		return "RouteButton [number=" + number + ", autolineId="
				+ autolineId + ", way=" + way + "]";
	}
	
	
}
