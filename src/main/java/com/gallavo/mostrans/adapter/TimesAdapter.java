/*
 * Renders one Times entry per row: the hour goes in one text view and its minutes, as a single
 * HTML string, in another. Minutes are joined with ", " separators in big text. A minute may carry
 * its own color, while plain minutes and separators use the theme's colorOnSecondary. Recycled
 * rows are reused; otherwise the layout is inflated into a new RelativeLayout.
 */
package com.gallavo.mostrans.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Times;
import com.gallavo.mostrans.utils.CommonUtils;

import java.util.List;

public class TimesAdapter extends ArrayAdapter<Times> {
	
	int resource;
	Resources.Theme theme;
	public TimesAdapter(Context context, int textViewResourceId,
			List<Times> objects, Resources.Theme theme) {
		super(context, textViewResourceId, objects);
		this.resource = textViewResourceId;
		this.theme = theme; 
	}

	/**
	 * Falls back to the context's own theme for color lookups.
	 */
	public TimesAdapter(Context context, int textViewResourceId, List<Times> objects) {
		this(context, textViewResourceId, objects, context.getTheme());
	}
	
	@Override
	  public View getView(int position, View convertView, ViewGroup parent) {
	    RelativeLayout layout;
	    Times times = getItem(position);
	    
	    if (convertView == null) {

	      // Create a new one if there is no view to reuse
	      layout = new RelativeLayout(getContext());

	      LayoutInflater li;
	      li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

	      li.inflate(resource, layout, true);
	    } else {
	      layout = (RelativeLayout) convertView;
	    }

	    TextView hour = layout.findViewById(R.id.hourListItem);
	    hour.setText(times.getHour());
	    
	    StringBuffer minuteSB = new StringBuffer("");
	    minuteSB.append("<big><big><big>");
	    
	    // Drops the alpha byte and prints six uppercase hex digits, so 0xFF1A2B3C becomes
	    // "#1A2B3C".
	    String colorCodeOnSecondary = String.format("#%06X", 0xFFFFFF & CommonUtils.getColor(theme, com.google.android.material.R.attr.colorOnSecondary));
	    
	    // a minute may carry its own color after "|" or "-"
	    for(String minute : times.getMinutes()) {

	    	// Text after the first separator is the color and text before it is the minute, so
	    	// "35|red" yields <font color="red">35</font>. "|" is checked first, so a minute
	    	// holding both splits on "|".
	    	if(minute.contains("|")) {
	    		minuteSB.append("<font color=\"");
		    	minuteSB.append(minute.substring(minute.indexOf("|") +1));
		    	minuteSB.append("\">");
		    	minuteSB.append(minute.substring(0, minute.indexOf("|")));
		    	minuteSB.append("</font>");
	    	} else if(minute.contains("-")) {
	    		minuteSB.append("<font color=\"");
		    	minuteSB.append(minute.substring(minute.indexOf("-") +1));
		    	minuteSB.append("\">");
		    	minuteSB.append(minute.substring(0, minute.indexOf("-")));
		    	minuteSB.append("</font>");
		    	
	    	} else {
	    		minuteSB.append("<font color=\"" + colorCodeOnSecondary + "\">");
	    		minuteSB.append(minute);
	    		minuteSB.append("</font>");
	    	}
	    
	    	minuteSB.append("<font color=\"" + colorCodeOnSecondary + "\">");
	    	minuteSB.append(", ");
	    	minuteSB.append("</font>");
	    	
	    }
	    // With no minutes there is no ", ", indexOf gives -1 and nothing is cut. Otherwise only
	    // the final ", " is removed, leaving its now empty font tag behind.
	    int commaPos = minuteSB.indexOf(", ");
	    if(commaPos > 0) {
	    	minuteSB.replace(minuteSB.lastIndexOf(", "), minuteSB.lastIndexOf(", ") + 2, "");
	    }
	    
	    minuteSB.append("</big></big></big>");
	    TextView minutes = layout.findViewById(R.id.minuteListItem);
	    minutes.setText(Html.fromHtml(minuteSB.toString()));
	    
	    return layout;
	  }

	
	  public void changeTextSize(int size) {
		  
	  }

}
