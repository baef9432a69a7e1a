package com.gallavo.mostrans.beans;

import com.gallavo.mostrans.activity.transportmosru.FavoriteTransportMosRu;
import com.gallavo.mostrans.beans.eeee.Stop;

import java.io.Serializable;
import java.util.Date;

/**
 * A favorite stop of either version. The current (transport.mos.ru) screens store it in Paper under
 * "tmr-" + toString().hashCode() and use routeId, number, vehicleType, directionId, directionName,
 * stop, weekend, date, customName and bookKey. The older screens keep it in the SQLite favorites
 * table and use id, venicle, number, stop (as text), direction, days, url, info, legend, dateStart,
 * dateEnd, frequency, privateId and season.
 */
public class Favorite implements Serializable {
	private static final long serialVersionUID = 1L;

	// current version
	private String routeId;
	private String number;
	private Integer vehicleType;
	private Integer directionId;
	private String directionName;
	private Stop stop;
	private boolean weekend;
	private Date date;
	private String customName;
	private String bookKey;

	// older version
	private Integer id;
	private String venicle;
	private String direction;
	private String days;
	private String url;
	private String info;
	private String legend;
	private String dateStart;
	private String dateEnd;
	private Integer frequency;
	private Integer privateId;
	private String season;
	private String autolineId;

	public Favorite() {
	}

	/**
	 * Converts an entry stored in the older form.
	 */
	public Favorite(FavoriteTransportMosRu old) {
		this((Favorite) old);
	}

	/**
	 * Copies the fields of the current version.
	 */
	protected Favorite(Favorite f) {
		this.routeId = f.routeId;
		this.number = f.number;
		this.vehicleType = f.vehicleType;
		this.directionId = f.directionId;
		this.directionName = f.directionName;
		this.stop = f.stop;
		this.weekend = f.weekend;
		this.date = f.date;
		this.customName = f.customName;
		this.bookKey = f.bookKey;
	}

	public String getRouteId() {
		return routeId;
	}

	public void setRouteId(String routeId) {
		this.routeId = routeId;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	/**
	 * 0 tram, 2 electrobus, 3 bus; null for a favorite of the older screens.
	 */
	public Integer getVehicleType() {
		return vehicleType;
	}

	public void setVehicleType(Integer vehicleType) {
		this.vehicleType = vehicleType;
	}

	public Integer getDirectionId() {
		return directionId;
	}

	public void setDirectionId(Integer directionId) {
		this.directionId = directionId;
	}

	public String getDirectionName() {
		return directionName;
	}

	public void setDirectionName(String directionName) {
		this.directionName = directionName;
	}

	public Stop getStop() {
		return stop;
	}

	public void setStop(Stop stop) {
		this.stop = stop;
	}

	/**
	 * The older screens keep the stop as text: the stop name (mosgortrans, and every row read back from
	 * SQLite), the stop id until the timetable is saved (private carriers), or the intervals marker
	 * (autoline). The text goes into both the id and the name of the stop, so each older line reads it
	 * back with getStop().getName() or getStop().getId(), as its meaning is.
	 */
	public void setStop(String stop) {
		Stop s = new Stop();
		s.setId(stop);
		s.setName(stop);
		this.stop = s;
	}

	public boolean isWeekend() {
		return weekend;
	}

	public void setWeekend(boolean weekend) {
		this.weekend = weekend;
	}

	/**
	 * A specific date, or null for the weekday/weekend timetable.
	 */
	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public String getCustomName() {
		return customName;
	}

	public void setCustomName(String customName) {
		this.customName = customName;
	}

	public String getBookKey() {
		return bookKey;
	}

	public void setBookKey(String bookKey) {
		this.bookKey = bookKey;
	}

	/**
	 * The Paper key the current screens store this favorite under.
	 */
	public String getKey() {
		return "tmr-" + toString().hashCode();
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public String getVenicle() {
		return venicle;
	}

	public void setVenicle(String venicle) {
		this.venicle = venicle;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public String getDays() {
		return days;
	}

	public void setDays(String days) {
		this.days = days;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInfo() {
		return info;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public String getLegend() {
		return legend;
	}

	public void setLegend(String legend) {
		this.legend = legend;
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

	public Integer getFrequency() {
		return frequency;
	}

	public void setFrequency(Integer frequency) {
		this.frequency = frequency;
	}

	public Integer getPrivateId() {
		return privateId;
	}

	public void setPrivateId(Integer privateId) {
		this.privateId = privateId;
	}

	public String getSeason() {
		return season;
	}

	public void setSeason(String season) {
		this.season = season;
	}

	public void setAutolineId(String autolineId) {
		this.autolineId = autolineId;
	}

	/**
	 * The identity of a favorite of the current screens, and the source of its Paper key. It leaves
	 * out customName and bookKey, and of the stop its ordinal and schedule, so a renamed, re-ordered
	 * or freshly loaded favorite keeps its key and is found again. The date is written as
	 * milliseconds, so the key does not depend on the time zone.
	 */
	@Override
	public String toString() {
		return "Favorite{routeId=" + routeId
				+ ", number=" + number
				+ ", vehicleType=" + vehicleType
				+ ", directionId=" + directionId
				+ ", directionName=" + directionName
				+ ", stopId=" + (stop == null ? null : stop.getId())
				+ ", stopName=" + (stop == null ? null : stop.getName())
				+ ", weekend=" + weekend
				+ ", date=" + (date == null ? null : date.getTime())
				+ "}";
	}

	/**
	 * Equal when toString is: a Favorite and a FavoriteTransportMosRu with the same identity are
	 * equal.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Favorite && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}
}
