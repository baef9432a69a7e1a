package com.gallavo.mostrans.utils;

import com.gallavo.mostrans.beans.eeee.Stop;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class StopsUtils {

    /**
     * The stops of a "stops/{route}/{direction}/{date}" reply, in the server's order, from the
     * array under "stops". Ordinals are 1-based (0 means "never set" to the favorites).
     */
    public static List<Stop> getStopsFromJson(JSONObject response) throws JSONException {
        JSONArray jStops = response.getJSONArray("stops");
        ArrayList<Stop> stops = new ArrayList<>();
        for (int i = 0; i < jStops.length(); i++) {
            stops.add(new Stop(jStops.getJSONObject(i), i + 1));
        }
        return stops;
    }
}
