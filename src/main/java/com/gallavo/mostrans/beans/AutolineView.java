/*
 * Flattens an AutolineRouteDetails into a view model for one day type and one direction. The
 * copying constructor chooses the Bd or Vd field set from days and the FromStart or FromEnd times
 * from direction. It stores them as startTime, endTime and interval1 to interval5, and isEmpty and
 * the String getDirection then work only on those flattened values.
 */
package com.gallavo.mostrans.beans;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.StrBuilder;

public class AutolineView extends AutolineRouteDetails {
	private static final long serialVersionUID = 1L;
	
	boolean isBd;
	private String startTime;
	private String endTime;
	private String interval1;
	private String interval2;
	private String interval3;
	private String interval4;
	private String interval5;
	
	private long favoriteId;
	
	/**
	 * Example: days "bd" with direction false takes movementBdStartFromEnd and
	 * movementBdEndFromEnd as the start and end times and intervalBd1 to intervalBd5 as the
	 * intervals. After super(s), the id, number, days, direction and names are copied again
	 * through setters.
	 */
	public AutolineView(AutolineRouteDetails s) {
		super(s);
		setElementId(s.getElementId());
		setNumber(s.getNumber());
		setDays(s.getDays());
		setDirection(s.isDirection());
		setStartName(s.getStartName());
		setEndName(s.getEndName());
		// Case-sensitive match; getDays() must not be null here, or the constructor throws
		// NullPointerException.
		if (s.getDays().equals("bd")) {
			if (s.isDirection()) {
				setStartTime(s.getMovementBdStartFromStart());
				setEndTime(s.getMovementBdEndFromStart());
			} else {
				setStartTime(s.getMovementBdStartFromEnd());
				setEndTime(s.getMovementBdEndFromEnd());
			}
			setInterval1(s.getIntervalBd1());
			setInterval2(s.getIntervalBd2());
			setInterval3(s.getIntervalBd3());
			setInterval4(s.getIntervalBd4());
			setInterval5(s.getIntervalBd5());
		} else {
			if (s.isDirection()) {
				setStartTime(s.getMovementVdStartFromStart());
				setEndTime(s.getMovementVdEndFromStart());
			} else {
				setStartTime(s.getMovementVdStartFromEnd());
				setEndTime(s.getMovementVdEndFromEnd());
			}
			setInterval1(s.getIntervalVd1());
			setInterval2(s.getIntervalVd2());
			setInterval3(s.getIntervalVd3());
			setInterval4(s.getIntervalVd4());
			setInterval5(s.getIntervalVd5());
		}
	}
	
	/**
	 * Only the five chosen intervals count, and the start and end times are ignored; null and ""
	 * both count as empty.
	 */
	public boolean isEmpty() {
		return StringUtils.isEmpty(interval1)
				&& StringUtils.isEmpty(interval2)
				&& StringUtils.isEmpty(interval3)
				&& StringUtils.isEmpty(interval4)
				&& StringUtils.isEmpty(interval5);
	}
	
	/**
	 * Overloads the inherited boolean flag with a text label: with start name A and end name B,
	 * direction true gives "A - B" and false gives "B - A".
	 */
	public String getDirection() {
		StrBuilder label = new StrBuilder();
		if (isDirection()) {
			label.append(getStartName())
			.append(" - ").append(getEndName());
		} else {
			label.append(getEndName())
			.append(" - ").append(getStartName());
		}
		
		return label.toString();
	}

	public AutolineView() {
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getInterval1() {
		return interval1;
	}

	public void setInterval1(String interval1) {
		this.interval1 = interval1;
	}

	public String getInterval2() {
		return interval2;
	}

	public void setInterval2(String interval2) {
		this.interval2 = interval2;
	}

	public String getInterval3() {
		return interval3;
	}

	public void setInterval3(String interval3) {
		this.interval3 = interval3;
	}

	public String getInterval4() {
		return interval4;
	}

	public void setInterval4(String interval4) {
		this.interval4 = interval4;
	}

	public String getInterval5() {
		return interval5;
	}

	public void setInterval5(String interval5) {
		this.interval5 = interval5;
	}

	public long getFavoriteId() {
		return favoriteId;
	}

	public void setFavoriteId(long favoriteId) {
		this.favoriteId = favoriteId;
	}

}
