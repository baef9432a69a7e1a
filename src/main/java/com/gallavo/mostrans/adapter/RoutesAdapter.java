/*
 * Binds an array of Route objects to list rows. Each getView call inflates a fresh row from the
 * given layout and does not reuse convertView. A row shows the route's short and long names and an
 * icon chosen by route type, and when accessibility is on it also gets a text label for the type.
 * Unless the old theme is active, rows alternate between two theme colors and the final row shows
 * an extra line. The route is set as the row's tag so code holding the row can get it back.
 */
package com.gallavo.mostrans.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.eeee.Route;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

public class RoutesAdapter extends ArrayAdapter<Route> {
	
	boolean isAccessibilityEnabled;
	
	Activity activity;
	Resources.Theme theme;
	
	int resource;	
	/**
	 * This is the same array given to super; getView indexes it directly, so position must be
	 * within its bounds.
	 */
	Route[] routes;

    public RoutesAdapter(Activity context, int resource, Route[] items, boolean isAccessibilityEnabled, Resources.Theme theme) {
        super(context, resource, items);

        this.activity = context;
        this.resource = resource;
        this.theme = theme;
        this.routes = items;
        
        this.isAccessibilityEnabled = isAccessibilityEnabled;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView;
        final Route route = routes[position];
        LayoutInflater inflater = activity.getLayoutInflater();
        
        // With a null parent the attach flag has no effect and the inflated root is returned.
        // Because every call builds a new row, the last-line view never needs hiding again.
        rowView =  inflater.inflate(resource, null,true);
        
        if(!SettingsUtils.isThemeOld(activity)) {
        	
        	if(position % 2 == 0) {
        		rowView.setBackgroundColor(CommonUtils.getColor(theme, R.attr.colorEven));
        	} else {
        		rowView.setBackgroundColor(CommonUtils.getColor(theme, R.attr.colorOdd));
        	}
        	
        	// Only the row at routes.length - 1 shows the line; with 5 routes that is position 4.
        	if((position + 1) == routes.length) {
        		rowView.findViewById(R.id.lastLine).setVisibility(View.VISIBLE);
        	}
        }
        
        	ImageView imageView = rowView.findViewById(R.id.image);
			
			TextView numberTextView = rowView.findViewById(R.id.number);
			
			String shortName = route.getShortName();
			numberTextView.setText(shortName);
			// Clearing the transformation method drops one set by the layout, such as all-caps, so
			// names show exactly as given.
			numberTextView.setTransformationMethod(null);
			
			// Sizes step down by length: "123A" (4 chars) gets 17sp, "123AB" (5 chars) passes both
			// checks and ends at 13sp, and names of 3 or fewer keep the layout's size.
			if(shortName.length() > 3) {
				numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
			}
			
			if(shortName.length() > 4) {
				numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
			}
			
			TextView directionTextView = rowView.findViewById(R.id.direction);
			directionTextView.setText(route.getLongName());
			directionTextView.setTransformationMethod(null);
			
			// vehicle types: 3 = bus, 0 = tram, 2 = electrobus
			if(isAccessibilityEnabled) {
				TextView vehicleNameTextView = rowView.findViewById(R.id.venicle_name);
				
				if(route.getType() == 3) {
					
					imageView.setImageResource(R.drawable.icon_bus);
					vehicleNameTextView.setText(R.string.bus);
					
				} else if(route.getType() == 0) {
					
					imageView.setImageResource(R.drawable.icon_tram);
					vehicleNameTextView.setText(R.string.tram);
					
				} else if(route.getType() == 2) {
					
					imageView.setImageResource(R.drawable.icon_electrobus);
					vehicleNameTextView.setText(R.string.electrobus);
					
				}
			} else {
				// Types other than 3, 0 and 2 set no image and leave whatever the layout gives.
				if(route.getType() == 3) {
					imageView.setImageResource(R.drawable.icon_bus);
					
				} else if(route.getType() == 0) {
					imageView.setImageResource(R.drawable.icon_tram);

				} else if(route.getType() == 2) {
					
					imageView.setImageResource(R.drawable.icon_electrobus);

				}
			}
			
			
			rowView.setTag(route);
              
        return rowView;

    }
    
    

}
