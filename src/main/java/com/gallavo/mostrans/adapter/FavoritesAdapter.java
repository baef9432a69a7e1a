/*
 * Binds an array of Favorite objects to list rows, one inflated view per position, for either the
 * newer favorites or the older SQLite ones. The older flag, set only by the four-argument
 * constructor, switches rows to stop, direction and days text. Otherwise rows show stop, direction
 * name and a colored date or day-type label. A non-empty custom name overrides both, and
 * accessibility mode adds a vehicle name and field labels. Each row is tagged with its Favorite
 * for click handlers.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.Favorite;
import com.gallavo.mostrans.utils.CommonUtils;
import com.gallavo.mostrans.utils.DateUtils;
import com.gallavo.mostrans.utils.SettingsUtils;

import org.apache.commons.lang3.StringUtils;

import java.util.Objects;

public class FavoritesAdapter extends ArrayAdapter<Favorite> {

    Favorite[] favorites;
    boolean isAccessibilityEnabled;

    /**
     * Stores the array for direct indexing in getView and the theme for resolving row and date
     * colors; older stays false on this path.
     */
    public FavoritesAdapter(Activity activity, int resource, Favorite[] favorites, boolean enabled, Resources.Theme theme) {
        super(activity, resource, favorites);
        this.activity = activity;
        this.resource = resource;
        this.theme = theme;
        this.favorites = favorites;
        isAccessibilityEnabled = enabled;
    }

    /**
     * The older favorites list (SQLite favorites): rows show number, stop, direction and days.
     */
    public FavoritesAdapter(Activity activity, int resource, Favorite[] favorites, boolean enabled) {
        this(activity, resource, favorites, enabled, activity.getTheme());
        older = true;
    }

    /**
     * Set only by the four-argument constructor; picks the older row content in getView.
     */
    boolean older;
    Activity activity;
    int resource;
    Resources.Theme theme;

    /**
     * Inflates a new row for every call rather than reusing convertView, so no setting from an
     * earlier row carries over.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
            Favorite favorite = this.favorites[position];

            LayoutInflater inflater = activity.getLayoutInflater();
            View v = inflater.inflate(resource, null, true);
            // Outside the old theme rows alternate: even positions get colorOdd and odd ones
            // colorEven, so position 0, the first row, uses colorOdd.
            if (SettingsUtils.getInt("theme", R.style.ThemeDark, activity) != R.style.ThemeOld) {
                int color = R.attr.colorEven;
                if(position % 2 == 0) color = R.attr.colorOdd;
                v.setBackgroundColor(CommonUtils.getColor(theme, color));
            }

            // Only the last row shows the closing line, and not in the old theme.
            if(position == favorites.length - 1 && ! SettingsUtils.isThemeOld(activity)) {
                View lastLineView = v.findViewById(R.id.lastLine);
                lastLineView.setVisibility(View.VISIBLE);
            }

            ImageView imageView = v.findViewById(R.id.image);
            TextView numberTextView = v.findViewById(R.id.number);
            numberTextView.setText(favorite.getNumber());
            numberTextView.setTransformationMethod(null);
            // Numbers over four characters shrink to 13sp.
            if(favorite.getNumber().length() > 4)
                numberTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.0f);
            TextView stopTextView = v.findViewById(R.id.stop);
            TextView directionTextView = v.findViewById(R.id.direction);
            TextView dateTextView = v.findViewById(R.id.date);

            // A custom name takes precedence over both other layouts; direction and date are made
            // INVISIBLE here, keeping their space, and are adjusted further below.
            if(StringUtils.isNotEmpty(favorite.getCustomName())) {
                stopTextView.setText(favorite.getCustomName());
                stopTextView.setTransformationMethod(null);
                stopTextView.setTextSize(16.0f);
                directionTextView.setVisibility(View.INVISIBLE);
                dateTextView.setVisibility(View.INVISIBLE);
            } else if (older) {
                stopTextView.setText(favorite.getStop().getName());
                stopTextView.setTransformationMethod(null);
                directionTextView.setText(favorite.getDirection());
                directionTextView.setTransformationMethod(null);
                dateTextView.setText(favorite.getDays());
            } else {
                if(favorite.getStop() != null) {
                    stopTextView.setText(favorite.getStop().getName());
                    stopTextView.setTransformationMethod(null);
                }
                directionTextView.setText(favorite.getDirectionName());
                directionTextView.setTransformationMethod(null);
                // resolveAttribute fills dateColor from the theme and its data becomes the text
                // color, so the weekend, weekdays and button-number attributes must resolve to
                // colors.
                TypedValue dateColor = new TypedValue();
                if(favorite.getDate() == null) {
                    if (favorite.isWeekend()) {
                        theme.resolveAttribute(R.attr.colorWeekend, dateColor, true);
                        dateTextView.setText(activity.getResources().getString(R.string.weekend));
                    } else {
                        theme.resolveAttribute(R.attr.colorWeekdays, dateColor, true);
                        dateTextView.setText(activity.getResources().getString(R.string.workdays));
                    }
                }
                else {
                    theme.resolveAttribute(R.attr.colorButtonNumber, dateColor, true);
                    dateTextView.setText(DateUtils.formatDate(favorite.getDate()));
                }
                dateTextView.setTextColor(dateColor.data);
                }

            TextView stopLabelTextView = v.findViewById(R.id.label_stop);
            TextView directionLabelTextView = v.findViewById(R.id.label_direction);

            // In accessibility mode the vehicle name is written out. Stop and direction labels are
            // set only when there is no custom name. Older favorites have no vehicle type.
            if (isAccessibilityEnabled && !older) {
                TextView vehicleNameTextView = v.findViewById(R.id.venicle_name);
                // Objects.equals tolerates a null vehicle type, which then leaves the image and
                // name unset.
                if (Objects.equals(favorite.getVehicleType(), 0)) {
                    imageView.setImageResource(R.drawable.icon_tram);
                    vehicleNameTextView.setText(R.string.tram);
                } else if (Objects.equals(favorite.getVehicleType(), 3)) {
                    imageView.setImageResource(R.drawable.icon_bus);
                    vehicleNameTextView.setText(R.string.bus);
                } else if (Objects.equals(favorite.getVehicleType(), 2)) {
                    imageView.setImageResource(R.drawable.icon_electrobus);
                    vehicleNameTextView.setText(R.string.electrobus);
                }
                if(StringUtils.isEmpty(favorite.getCustomName())) {
                    stopLabelTextView.setText(R.string.stop);
                    directionLabelTextView.setText(R.string.title_activity_direction);
                }
            }
            else if(favorite.getVehicleType() != null) {
                if (favorite.getVehicleType() == 0) {
                    imageView.setImageResource(R.drawable.icon_tram);
                } else if (favorite.getVehicleType() == 3) {
                    imageView.setImageResource(R.drawable.icon_bus);
                } else if (favorite.getVehicleType() == 2) {
                    imageView.setImageResource(R.drawable.icon_electrobus);
                }
            }
            // Custom-name rows get their own spacing. The old theme pushes the stop text down with
            // a 35-pixel top margin. Other themes pad it by 25 above and below and take the
            // direction view out of its parent, which must be a LinearLayout.
            if(!StringUtils.isEmpty(favorite.getCustomName())) {
                if (SettingsUtils.getInt("theme", R.style.ThemeDark, activity) == R.style.ThemeOld) {
                    RelativeLayout.LayoutParams relativeLayoutParams = (RelativeLayout.LayoutParams) stopTextView.getLayoutParams();
                    relativeLayoutParams.setMargins(0, 35, 0, 0);
                }
                else {
                    stopTextView.setPadding(0, 25, 0, 25);
                    LinearLayout linearLayout = (LinearLayout) directionTextView.getParent();
                    linearLayout.removeView(directionTextView);
                }
            }

            // Click handlers read the Favorite back from this tag.
            v.setTag(favorite);
        return v;
    }
}
