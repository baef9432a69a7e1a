/*
 * Supplies list rows for Stop items, reusing a recycled row when given one and otherwise inflating
 * the layout into a new LinearLayout. Each row gets its stop's name. The stop is set as the tag of
 * the text view, which also gets the shared click listener, so the listener can read which stop
 * was tapped. Unless the stored theme is the old one, rows are striped by position.
 */
package com.gallavo.mostrans.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.eeee.Stop;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

public class StopsAdapter extends ArrayAdapter<Stop> {
	
	Resources.Theme theme;
	Activity activity;
	
	int resource;
	View.OnClickListener listener;
	// Constructor requiring the context and array of stops
	public StopsAdapter(Activity activity, int resource, Stop[] origData, Resources.Theme theme, View.OnClickListener listener) {
		super(activity, resource, origData);
		this.activity = activity;
		this.resource = resource;
		this.theme = theme;
		this.listener = listener;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layout;
		Stop stop = getItem(position);

		if (convertView == null) {

			// Create a new one if there is no view to reuse
			layout = new LinearLayout(getContext());

			LayoutInflater li;
			li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			li.inflate(resource, layout, true);
		} else {
			// A recycled view must be a LinearLayout built by this method, or the cast fails.
			layout = (LinearLayout) convertView;
		}
		
		// The theme setting is read on every call and defaults to ThemeDark.
		int themeId = SettingsUtils.getInt("theme", R.style.ThemeDark, activity);
		if(themeId != R.style.ThemeOld) {
			
			View itemLayout = layout.findViewById(R.id.layout);
			
			// Even positions take colorOdd and odd ones colorEven, so the first row (position 0)
			// uses colorOdd.
			if(position % 2 == 0) {
				itemLayout.setBackgroundColor(CommonUtils.getColor(this.theme, R.attr.colorOdd));
				
			} else {
				itemLayout.setBackgroundColor(CommonUtils.getColor(this.theme, R.attr.colorEven));

			}
		}
		
		TextView textBox = layout.findViewById(R.id.textTextView);
		textBox.setText(stop.getName());
		textBox.setTag(stop);
		textBox.setOnClickListener(listener);
		
		return layout;
	}
}
