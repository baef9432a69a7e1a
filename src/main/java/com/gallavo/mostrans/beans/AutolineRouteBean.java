package com.gallavo.mostrans.beans;

import java.io.Serializable;

/**
 * Identity of an autoline route. autoline.DirectionsActivity sets these fields by reflection under
 * the keys of the directions reply, so their names must stay as they are.
 */
public class AutolineRouteBean implements Serializable {
	private static final long serialVersionUID = 1L;

	int elementId;
	String number;
	String startName;
	String endName;

	public AutolineRouteBean() {
	}

	protected AutolineRouteBean(AutolineRouteBean s) {
		this.elementId = s.elementId;
		this.number = s.number;
		this.startName = s.startName;
		this.endName = s.endName;
	}

	public int getElementId() {
		return elementId;
	}

	public void setElementId(int elementId) {
		this.elementId = elementId;
	}

	public void setElementId(String elementId) {
		this.elementId = Integer.parseInt(elementId);
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getStartName() {
		return startName;
	}

	public void setStartName(String startName) {
		this.startName = startName;
	}

	public String getEndName() {
		return endName;
	}

	public void setEndName(String endName) {
		this.endName = endName;
	}
}
