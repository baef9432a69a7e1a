/*
 * Builds each list row for route-change news: the route text tinted and grouped by vehicle type,
 * the date line and the title. getView reads the RoutesChangeNews at the row's position from the
 * array passed to the constructor. It turns that item's vehicle map into an HTML string, renders
 * it with Html.fromHtml, and stores the item as the row's tag so click handlers can get it back.
 */
package com.gallavo.mostrans.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.RoutesChangeNews;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class RoutesChangeAdapter extends ArrayAdapter<RoutesChangeNews> {
	
	/**
	 * Backing array that getView reads directly by position; it is the same array handed to the
	 * superclass.
	 */
	RoutesChangeNews[] routesChanges;
	
	String response;
	
	int resource;
	
	Activity context;
	
	String url;
	
	/**
	 * Source of the localized labels that replace the known vehicle-type keys.
	 */
	Resources resources;
	
	public RoutesChangeAdapter(Activity context, int resource,
			RoutesChangeNews[] items, Resources resources) {
		super(context, resource, items);

		this.context = context;
		this.resource = resource;
		this.routesChanges = items;
		this.resources = resources;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater = this.context.getLayoutInflater();
		View rowView = inflater.inflate(this.resource, null, true);
		
		RoutesChangeNews routesChangeNews = routesChanges[position];
		
		TextView routesTextView = rowView.findViewById(R.id.cr_routes);
		
		Map<String, List<String>> venicles = routesChangeNews.getVenicles();
		
		StringBuffer routesText = new StringBuffer();
		
		// Keys are copied into a TreeSet so the vehicle groups appear in natural String order on
		// every row, whatever the map's iteration order.
		SortedSet<String> keys = new TreeSet<String>(venicles.keySet());
		for (String key : keys) {
			// Red is the default, so a key matching none of the three names below stays red and is
			// shown as given.
			String color = "red";
			List<String> routes = venicles.get(key);
			if (key.equalsIgnoreCase("aBus")) {
				key = this.resources.getString(R.string.A);
			} else if (key.equalsIgnoreCase("trlBus")) {
				color = "blue";
				key = this.resources.getString(R.string.trl);
			} else if (key.equalsIgnoreCase("tram")) {
				color = "black";
				key = this.resources.getString(R.string.trm);
			}
			
			routesText.append("<font color=" + color + ">").append(key).append("</font>&nbsp");
			// Strips the brackets and double quotes from the list text; for example, routes 12 and
			// 34 become "12, 34".
			routesText.append("<small><font color=" + color + ">").append(
					Arrays.toString(routes.toArray()).replaceAll("\"", "").replace("[", "").replace("]", "")
					).append("</font></small>&nbsp");
		}
		
		routesTextView.setText(Html.fromHtml(routesText.toString()));
		
		TextView targetDate = rowView.findViewById(R.id.cr_targetDate);
		targetDate.setText(Html.fromHtml("<small>"+routesChangeNews.getDates()+"</small>"));
		
		TextView title = rowView.findViewById(R.id.routes_change_title);
		// Clearing the transformation method drops any text transform, such as all-caps, so the
		// title keeps its own casing.
		title.setTransformationMethod(null);
		title.setText(routesChangeNews.getTitle());
		
		// The row carries its news item so a listener on the list can read it from the clicked
		// view.
		rowView.setTag(routesChangeNews);
		
		return rowView;
	}

}
