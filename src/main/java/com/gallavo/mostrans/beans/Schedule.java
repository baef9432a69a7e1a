package com.gallavo.mostrans.beans;

import java.io.Serializable;
import java.util.List;

/**
 * A stop's timetable: header info (HTML), stop name, validity dates, legend (HTML), the hour rows and
 * the row of the current hour.
 */
public class Schedule implements Serializable {
	private static final long serialVersionUID = 1L;

	private String info;
	private String name;
	private String dateStart;
	private String dateEnd;
	private String legend;
	private List<Times> times;
	private Times current;

	public Schedule() {
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDateStart() {
		return dateStart;
	}

	public void setDateStart(String dateStart) {
		this.dateStart = dateStart;
	}

	public String getDateEnd() {
		return dateEnd;
	}

	public void setDateEnd(String dateEnd) {
		this.dateEnd = dateEnd;
	}

	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
	}

	public List<Times> getTimes() {
		return times;
	}

	public void setTimes(List<Times> times) {
		this.times = times;
	}

	public Times getCurrent() {
		return current;
	}

	public void setCurrent(Times current) {
		this.current = current;
	}
}
