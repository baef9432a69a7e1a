package com.gallavo.mostrans.beans;

import java.io.Serializable;

/**
 * A day choice: the label shown (day names joined by ", ") and the mask the source uses for it.
 */
public class Days implements Serializable {
	private static final long serialVersionUID = 1L;

	private String day;
	private String mask;

	public Days() {
	}

	public String getDay() {
		return day;
	}

	public void setDay(String day) {
		this.day = day;
	}

	public String getMask() {
		return mask;
	}

	public void setMask(String mask) {
		this.mask = mask;
	}
}
