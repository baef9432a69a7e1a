/*
 * Holds one route's timetable data on top of AutolineRouteBean: four movement times and five
 * interval strings for each of two day types, marked Bd and Vd, plus a days value and a direction
 * flag. AutolineView reads these through the getters and picks one day-type set and one direction.
 * getFieldValue and setFieldValue reach the same fields by name through reflection, which lets a
 * name assembled at run time, such as intervalBd plus a digit, select a field.
 */
package com.gallavo.mostrans.beans;

import java.io.Serializable;
import java.lang.reflect.Field;

public class AutolineRouteDetails extends AutolineRouteBean implements Serializable {
	private static final transient long serialVersionUID = 1L;

	/**
	 * Times for the Bd day type, each pair a start and an end value; AutolineView uses the
	 * FromStart pair when direction is true and the FromEnd pair when it is false.
	 */
	String movementBdStartFromStart;
	String movementBdEndFromStart;
	String movementBdStartFromEnd;
	String movementBdEndFromEnd;
	
	/**
	 * The same four values for the Vd day type, chosen by AutolineView whenever days is not
	 * exactly "bd".
	 */
	String movementVdStartFromStart;
	String movementVdEndFromStart;
	String movementVdStartFromEnd;
	String movementVdEndFromEnd;
	
	/**
	 * Five interval strings per day type; AutolineView copies one set into interval1 to interval5
	 * and treats the view as empty when all five are empty.
	 */
	String intervalBd1;
	String intervalBd2;
	String intervalBd3;
	String intervalBd4;
	String intervalBd5;
	String intervalVd1;
	String intervalVd2;
	String intervalVd3;
	String intervalVd4;
	String intervalVd5;
	
	/**
	 * Only the exact, case-sensitive value "bd" selects the Bd fields in AutolineView; any other
	 * non-null value selects Vd, and null makes that constructor throw.
	 */
	String days;
	
	/**
	 * Defaults to true, which selects the FromStart times and puts the start name first in the
	 * route label.
	 */
	boolean direction = true;

	public AutolineRouteDetails() {
		super();
	}

	/**
	 * Delegates entirely to the AutolineRouteBean constructor; AutolineView calls it through
	 * super(s).
	 */
	protected AutolineRouteDetails(AutolineRouteBean s) {
		super(s);
	}

	public String getMovementBdStartFromStart() {
		return movementBdStartFromStart;
	}

	public void setMovementBdStartFromStart(String movementBdStartFromStart) {
		this.movementBdStartFromStart = movementBdStartFromStart;
	}

	public String getMovementBdEndFromStart() {
		return movementBdEndFromStart;
	}

	public void setMovementBdEndFromStart(String movementBdEndFromStart) {
		this.movementBdEndFromStart = movementBdEndFromStart;
	}

	public String getMovementBdStartFromEnd() {
		return movementBdStartFromEnd;
	}

	public void setMovementBdStartFromEnd(String movementBdStartFromEnd) {
		this.movementBdStartFromEnd = movementBdStartFromEnd;
	}

	public String getMovementBdEndFromEnd() {
		return movementBdEndFromEnd;
	}

	public void setMovementBdEndFromEnd(String movementBdEndFromEnd) {
		this.movementBdEndFromEnd = movementBdEndFromEnd;
	}

	public String getMovementVdStartFromStart() {
		return movementVdStartFromStart;
	}

	public void setMovementVdStartFromStart(String movementVdStartFromStart) {
		this.movementVdStartFromStart = movementVdStartFromStart;
	}

	public String getMovementVdEndFromStart() {
		return movementVdEndFromStart;
	}

	public void setMovementVdEndFromStart(String movementVdEndFromStart) {
		this.movementVdEndFromStart = movementVdEndFromStart;
	}

	public String getMovementVdStartFromEnd() {
		return movementVdStartFromEnd;
	}

	public void setMovementVdStartFromEnd(String movementVdStartFromEnd) {
		this.movementVdStartFromEnd = movementVdStartFromEnd;
	}

	public String getMovementVdEndFromEnd() {
		return movementVdEndFromEnd;
	}

	public void setMovementVdEndFromEnd(String movementVdEndFromEnd) {
		this.movementVdEndFromEnd = movementVdEndFromEnd;
	}

	public static long getSerialversionuid() {
		return serialVersionUID;
	}
	
	public String getIntervalBd1() {
		return intervalBd1;
	}

	public void setIntervalBd1(String intervalBd1) {
		this.intervalBd1 = intervalBd1;
	}

	public String getIntervalBd2() {
		return intervalBd2;
	}

	public void setIntervalBd2(String intervalBd2) {
		this.intervalBd2 = intervalBd2;
	}

	public String getIntervalBd3() {
		return intervalBd3;
	}

	public void setIntervalBd3(String intervalBd3) {
		this.intervalBd3 = intervalBd3;
	}

	public String getIntervalBd4() {
		return intervalBd4;
	}

	public void setIntervalBd4(String intervalBd4) {
		this.intervalBd4 = intervalBd4;
	}

	public String getIntervalBd5() {
		return intervalBd5;
	}

	public void setIntervalBd5(String intervalBd5) {
		this.intervalBd5 = intervalBd5;
	}

	public String getIntervalVd1() {
		return intervalVd1;
	}

	public void setIntervalVd1(String intervalVd1) {
		this.intervalVd1 = intervalVd1;
	}

	public String getIntervalVd2() {
		return intervalVd2;
	}

	public void setIntervalVd2(String intervalVd2) {
		this.intervalVd2 = intervalVd2;
	}

	public String getIntervalVd3() {
		return intervalVd3;
	}

	public void setIntervalVd3(String intervalVd3) {
		this.intervalVd3 = intervalVd3;
	}

	public String getIntervalVd4() {
		return intervalVd4;
	}

	public void setIntervalVd4(String intervalVd4) {
		this.intervalVd4 = intervalVd4;
	}

	public String getIntervalVd5() {
		return intervalVd5;
	}

	public void setIntervalVd5(String intervalVd5) {
		this.intervalVd5 = intervalVd5;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public boolean isDirection() {
		return direction;
	}

	public void setDirection(boolean direction) {
		this.direction = direction;
	}
	
	/**
	 * Looks the name up only among fields declared directly on AutolineRouteDetails. So
	 * getFieldValue("intervalBd3") returns the same value as getIntervalBd3(), while a name
	 * declared in a superclass or in AutolineView yields null, just like an unknown name. A
	 * boolean field comes back boxed; for example, "direction" gives Boolean.TRUE by default.
	 */
	public Object getFieldValue(String fieldName) {
		Object result = null;
		try {
			Field f = AutolineRouteDetails.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			result = f.get(this);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			// unknown or inaccessible field yields null
		}
		
		return result;
	}
	
	/**
	 * Uses the same declared-field lookup. A value of the wrong type, such as an Integer for a
	 * String field, makes Field.set throw IllegalArgumentException, so the call returns and the
	 * field stays unchanged.
	 */
	public void setFieldValue(String fieldName, Object value) {
		try {
			Field f = AutolineRouteDetails.class.getDeclaredField(fieldName);
			f.setAccessible(true);
			f.set(this, value);
		} catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
			// unknown or inaccessible field is ignored
		}
	}
}
