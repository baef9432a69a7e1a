/*
 * Backs an expandable list of favorites grouped under string keys. Each group is one map entry,
 * shown by its first favorite's number, vehicle and direction, and each child is one favorite with
 * its stop and day details. Group and child positions are resolved by indexing the map's key set
 * anew on every call, so the map's iteration order must stay fixed while the list is shown. Group
 * views are reused when given; child views are always inflated anew.
 */
package com.gallavo.mostrans.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.beans.FavoriteGroupItem;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.DateUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class GroupedFavoritesAdapter extends BaseExpandableListAdapter {
    boolean isAccessibilityEnabled;

    public GroupedFavoritesAdapter(Activity activity, Map<String, List<Favorite>> map, boolean enabled, Resources.Theme theme) {
        this.activity = activity;
        this.isAccessibilityEnabled = enabled;
        this.theme = theme;
        this.map = map;
    }


    @Override
    public int getGroupCount() {
        // A null map counts as zero groups.
        return map == null ? 0 : map.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Position p maps to the p-th key in iteration order; with a LinkedHashMap that is
        // insertion order.
        return map.get(map.keySet().toArray()[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // The group item is the first favorite of its list, so every list must be non-empty.
        return map.get(map.keySet().toArray()[groupPosition]).get(0);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return map.get(map.keySet().toArray()[groupPosition]).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids come from the stop id parsed as a long, so stop ids must be numeric strings; a
        // non-numeric id throws NumberFormatException.
        return Long.parseLong(((Favorite)getChild(groupPosition, childPosition)).getStop().getId());
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    Activity activity;
    Map<String, List<Favorite>> map;
    Resources.Theme theme;

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.fav_list_group, null);
        }

        // Because the view may be recycled, the closing line is hidden again for any group other
        // than the last.
        if(groupPosition == map.keySet().size()-1 && ! SettingsUtils.isThemeOld(activity)) {
            View lastLineView = view.findViewById(R.id.lastLine);
            lastLineView.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.lastLine).setVisibility(View.GONE);
        }

        if (SettingsUtils.isThemeOld(activity))
            view.setBackground(activity.getResources().getDrawable(R.drawable.text_button_old, theme));
        else {
            // Expanded groups take colorGroupChild; collapsed ones alternate, even positions
            // colorOdd and odd colorEven. Group 2 gets colorOdd when collapsed and colorGroupChild
            // when expanded.
            int color = R.attr.colorGroupChild;
            if (!isExpanded) color = R.attr.colorEven;
            if (groupPosition % 2 == 0 && !isExpanded) color = R.attr.colorOdd;
            view.setBackgroundColor(CommonUtils.getColor(theme, color));
        }

        Favorite favoriteBean = (Favorite) getGroup(groupPosition);
        FavoriteGroupItem favorite = new FavoriteGroupItem(favoriteBean);
        ImageView vehicleImage = view.findViewById(R.id.favorite_button_image);
        TextView numberTextView = view.findViewById(R.id.fav_number);
        TextView directionsTextView = view.findViewById(R.id.directions);
        vehicleImage.setImageResource(favorite.getVehicleImageId());
        numberTextView.setText(favorite.getNumber());
        // Long numbers drop to 15sp; others get the layout's 20sp back, as the view may be reused.
        if(favorite.getNumber().length() > 4)
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15.0f);
        else
            numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0f);
        // Each " - " separator in the direction becomes " -" plus a line break, so "A - B" shows
        // as "A -" over "B".
        directionsTextView.setText(String.join(" -\n", favorite.getDirection().split(" - ")));

        // A vehicle type with no name leaves the text empty.
        if (isAccessibilityEnabled) {
            TextView vehicleNameTextView = view.findViewById(R.id.venicle_name);
            vehicleNameTextView.setText(favorite.getVehicleNameId() == 0 ? "" : view.getContext().getString(favorite.getVehicleNameId()));
        }
        return view;
    }

    /**
     * Inflates a fresh child on each call because custom-name and plain children use different
     * layouts, and a recycled view might have the wrong one. The stop is read before the branch,
     * so every child needs a non-null stop even when a custom name is shown.
     */
    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View view, ViewGroup parent) {
        Favorite item = (Favorite) getChild(groupPosition, childPosition);

        boolean hasCustomName = !StringUtils.isEmpty(item.getCustomName());
        String stopName = item.getStop().getName();

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(hasCustomName ? R.layout.fav_list_group_child_custom : R.layout.fav_list_group_child, null);

        // The closing line is shown under the last child of a group, except in the old theme.
        if (isLastChild && ! SettingsUtils.isThemeOld(activity)) {
            View lastLineView = view.findViewById(R.id.lastLine);
            lastLineView.setVisibility(View.VISIBLE);
        }

        TextView stopNameTextView = view.findViewById(R.id.stopName);
        if(hasCustomName) {
            stopNameTextView.setText(item.getCustomName());
        } else {
            TextView directionTextView = view.findViewById(R.id.direction);
            TextView dateTextView = view.findViewById(R.id.date);
            stopNameTextView.setText(stopName);
            directionTextView.setText(item.getDirectionName());
            Date date = item.getDate();
            // Without a date the label reads weekend or workdays in the matching theme color; a
            // set date is formatted and keeps the layout's text color.
            if (date == null) {
                dateTextView.setText(item.isWeekend() ? R.string.weekend : R.string.workdays);
                dateTextView.setTextColor(CommonUtils.getColor(theme, item.isWeekend() ? R.attr.colorWeekend : R.attr.colorWeekdays));
            } else
                dateTextView.setText(DateUtils.formatDate(date));
        }
        return view;
    }

    /**
     * Every child is selectable, so child clicks reach the list's listeners.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
