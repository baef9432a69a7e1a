/*
 * Supplies one stop-name button per list row. Each row is a LinearLayout that holds the inflated
 * item layout, and it is reused when the list passes back a convertView. Every button shares the
 * single click listener given to the constructor and is tagged with its position, so that listener
 * can tell which stop was pressed.
 */
package com.gallavo.mostrans.adapter.mosgortrans;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.gallavo.mostrans.R;

public class StopsAdapter extends ArrayAdapter<String> {
	
	Context context;
	
	int resource;
	
	String response;
	
	int buttonsHeight;
	
	String url;
	
	View.OnClickListener listener;
	
	public StopsAdapter(Activity context, int resource,
			String[] items, String url, View.OnClickListener listener) {
		super(context, resource, items);

		this.resource = resource;
		this.url = url;
		this.listener = listener;
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		String stop = getItem(position);
		LinearLayout stopLayout;
		if (convertView == null) {
			stopLayout = new LinearLayout(getContext());
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			inflater.inflate(resource, stopLayout, true);
		} else {
			// Reuse assumes that every recycled view is a LinearLayout built by this method; any
			// other view fails the cast.
			stopLayout = (LinearLayout) convertView;
		}
		
		Button button = stopLayout.findViewById(R.id.stopListItem);
		button.setText(stop);
		button.setBackgroundResource(R.drawable.custom_button);
		// The tag is the Integer position, which the shared listener reads from the clicked
		// button.
		button.setTag(position);
		// The button stretches to the row's width and wraps its height unless the fixed height
		// below applies.
		android.widget.LinearLayout.LayoutParams lp =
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
