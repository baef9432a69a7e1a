package com.gallavo.mostrans.beans;

import com.gallavo.mostrans.R;

/**
 * Display data for a favorite group row.
 */
public class FavoriteGroupItem {
	
	public String number;
	public int vehicleImageId;
	public int vehicleNameId;
	public String direction;
	
	public FavoriteGroupItem(Favorite favorite) {
		this.number = favorite.getNumber();
		this.direction = favorite.getDirectionName();
		
		// vehicle types: 3 = bus, 0 = tram, 2 = electrobus; older favorites have none
		switch (favorite.getVehicleType() == null ? -1 : favorite.getVehicleType()) {
		case 3:
			this.vehicleImageId = R.drawable.icon_bus_group;
			this.vehicleNameId = R.string.bus;
			break;
			
		case 0:
			this.vehicleImageId = R.drawable.icon_tram_group;
			this.vehicleNameId = R.string.tram;
			break;
			
		case 2:
			this.vehicleImageId = R.drawable.icon_electrobus_group;
			this.vehicleNameId = R.string.electrobus;
			break;

		// Other types, and none, leave both ids at 0, which is no valid resource.
		default:
			break;
		}
		
	}
	
	public String getNumber() {
		return number;
	}
	
	public int getVehicleImageId() {
		return vehicleImageId;
	}
	
	public int getVehicleNameId() {
		return vehicleNameId;
	}
	
	public String getDirection() {
		return direction;
	}
}
