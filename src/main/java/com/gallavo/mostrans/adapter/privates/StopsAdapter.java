/*
 * Fills a list with stop buttons built from JSON objects, reusing a recycled LinearLayout row when
 * one is passed in. Each button shows the object's stopName and carries its integer id as the tag.
 * All buttons share the click listener from the constructor, which can read that id from the
 * clicked view.
 */
package com.gallavo.mostrans.adapter.privates;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gallavo.mostrans.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StopsAdapter extends ArrayAdapter<JSONObject> {
	
	int resource;
	
	int buttonsHeight;
	
	View.OnClickListener listener;
	
	public StopsAdapter(Activity context, int resource,
			JSONObject[] items, View.OnClickListener listener) {
		super(context, resource, items);

		this.resource = resource;
		this.listener = listener;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		JSONObject stop = getItem(position);
		LinearLayout stopLayout;
		if (convertView == null) {
			stopLayout = new LinearLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(resource, stopLayout, true);
		} else {
			stopLayout = (LinearLayout) convertView;
		}
		
		Button button = stopLayout.findViewById(R.id.stopListItem);
		// If stopName or id is missing or of the wrong type, the stack trace is printed and the
		// button keeps whatever text or tag it already had. The text is set before the tag, so a
		// bad id still leaves the new name in place.
		try {
			button.setText(stop.getString("stopName"));
			button.setTag(stop.getInt("id"));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		button.setBackgroundResource(R.drawable.custom_button);
		LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
		button.setLayoutParams(lp);
		
		button.setOnClickListener(listener);
		
		// apply a fixed button height when one is set
		if (buttonsHeight != 0) {
			button.setHeight(buttonsHeight);
		}
		
		return stopLayout;
	}

}
