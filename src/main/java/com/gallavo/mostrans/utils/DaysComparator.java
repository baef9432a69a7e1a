/*
 * Orders Days objects by the first comma-separated part of their day string, using a fixed rank
 * table of nine keys ranked 0 to 8. A day string whose first part is not a key gets a null rank,
 * and compare then throws NullPointerException.
 */
package com.gallavo.mostrans.utils;

import com.gallavo.mostrans.beans.Days;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class DaysComparator implements Comparator<Days> {

	private Map<String, Integer> days;
	
	public DaysComparator(){
		days = new HashMap<String,Integer>(){

			private static final long serialVersionUID = 6802103674606402776L;
			{
				put("Понедельник", 0);			
				put("Вторник", 1);			
				put("Среда", 2);			
				put("Четверг", 3);			
				put("Пятница", 4);			
				put("Будни", 5);			
				put("Суббота", 6);			
				put("Воскресенье", 7);			
				put("Выходные", 8);
			}
		
		};
	}
	
	@Override
	public int compare(Days lhs, Days rhs) {
		// Only the text before the first ", " is ranked, so a string listing several days sorts by
		// its first day alone.
		return this.days.get(lhs.getDay().split(", ")[0]).compareTo(this.days.get(rhs.getDay().split(", ")[0]));
	}
	
}
