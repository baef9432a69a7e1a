package com.gallavo.mostrans.beans;

import java.io.Serializable;
import java.util.List;

/**
 * One hour row of a timetable: the hour key as the source gives it and that hour's minutes. A minute
 * is "mm", or "mm|color" / "mm-color" for a coloured departure.
 */
public class Times implements Serializable {
	private static final long serialVersionUID = 1L;

	private String hour;
	private List<String> minutes;

	public Times() {
	}

	public String getHour() {
		return hour;
	}

	public void setHour(String hour) {
		this.hour = hour;
	}

	public List<String> getMinutes() {
		return minutes;
	}

	public void setMinutes(List<String> minutes) {
		this.minutes = minutes;
	}
}
