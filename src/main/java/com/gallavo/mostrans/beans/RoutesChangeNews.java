/*
 * Holds one route-change news item built from either of two JSON shapes. The array form reads
 * fixed cell positions, each cell an object with a "v" or "f" value, and sets no vehicle map. The
 * object form reads named keys and maps each vehicle key to its list of route strings. JSON errors
 * are printed and leave the remaining fields unset.
 */
package com.gallavo.mostrans.beans;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutesChangeNews {

	int id;
	String newsDate;
	String dates;
	String title;
	Map<String, List<String>> venicles;
	
	public RoutesChangeNews(JSONArray news) {
		try {
			id = news.getJSONObject(0).getInt("v");
			newsDate = news.getJSONObject(1).getString("f");
			dates = news.getJSONObject(2).getString("f");
			// Cell 3 is optional: a JSON null prints as "null"; otherwise its "f" text is added
			// after " - " to the text from cell 2.
			if(news.get(3).toString().compareTo("null") != 0) {
				dates += " - " + news.getJSONObject(3).getString("f");
			}
			title = news.getJSONObject(4).getString("v");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public RoutesChangeNews(JSONObject news) {
		
		try {
			id = news.getInt("id");
			dates = news.getString("dates");
			newsDate = news.getString("newsDate");
			title = news.getString("title");
		
			venicles = new HashMap<String, List<String>>();
			JSONObject venicleList = news.getJSONObject("venicles");
			for (Iterator<String> iterator = venicleList.keys(); iterator.hasNext();) {
				String venicleKey = iterator.next();
				try {
					// The list is cut from the array's JSON text with brackets removed. So
					// ["5","12"] gives entries "5" and "12" with the quotes kept, [5,12] gives 5
					// and 12, and [] gives one empty string.
					String routesString = venicleList.getJSONArray(venicleKey).toString().replace("[", "").replace("]", "");
					List<String> routes = Arrays.asList(routesString.split(","));
					venicles.put(venicleKey, routes);
					
				} catch (Exception e) {
					// A value that is not an array yields an empty list for that key.
					venicles.put(venicleKey, new LinkedList<String>());
				}
			}
		
		} catch (JSONException e) {
			e.printStackTrace();

		}
		
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}

	public String getDates() {
		return dates;
	}

	public void setDates(String dates) {
		this.dates = dates;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getNewsDate() {
		return newsDate;
	}

	public void setNewsDate(String newsDate) {
		this.newsDate = newsDate;
	}
	
	public Map<String, List<String>> getVenicles() {
		return venicles;
	}

	public void setVenicles(Map<String, List<String>> venicles) {
		this.venicles = venicles;
	}


	@Override
	public String toString() {
		return "RoutesChangeNews [id=" + id + ", dates=" + dates + ", title="
				+ title + ", venicles=" + venicles + "]";
	}
	
	
}
