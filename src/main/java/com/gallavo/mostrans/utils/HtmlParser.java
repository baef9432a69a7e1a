/*
 * Parses the HTML schedule page into a map of string keys to string lists. Hour keys map to their
 * minutes, each optionally suffixed with a ticket colour; the extra keys "info", "dates", "first",
 * "stopName" and "legend" carry the route header, validity dates, the first listed hour, the stop
 * name and the legend lines. The map has the shape that ScheduleUtils.getSchedule reads.
 */
package com.gallavo.mostrans.utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Объект отвечает за парсинг расписания
 */

public class HtmlParser {

    /**
     * Парсинг ответа сервера
     */
    public Map<String, List<String>> getTimes(String content) {
        // Hour keys and the named keys are ordered together by NaturalOrderComparator.
        SortedMap<String, List<String>> result = new TreeMap<>(new NaturalOrderComparator()); //ключ - час, значение - список минут
        // Empty content yields null instead of an empty map.
        if (content.isEmpty()) {
            return null;
        }
        Document doc = Jsoup.parse(content);

        Elements mainInfoContainers = doc.select("table.reqform tr td.bottomwideborder");

        // Needs both the header cell (index 0) and the schedule cell (index 1).
        if(mainInfoContainers.size() > 1) {
            Element dateElement = mainInfoContainers.get(0); //содержит данные о текущем номере маршрута и дате
            if(dateElement != null) {
                String routeName = dateElement.select("td h3").get(0).html();
                if(routeName != null) {
                    List<String> info = new ArrayList<>();
                    info.add(routeName.replace("&quot;","\""));
                    result.put("info", info);
                }
                Elements datesFromTo = dateElement.select("td b table h3");
                // Only the third and fifth h3 of the date table are taken as the start and end
                // dates, so at least five are required.
                if(datesFromTo.size() > 4){
                    LinkedList<String> dates = new LinkedList<>();
                    dates.add(datesFromTo.get(2).html());
                    dates.add(datesFromTo.get(4).html());
                    result.put("dates", dates);
                }
            }

            Element scheduleElement = mainInfoContainers.get(1); //содержит расписание
            String curH = null;
            Elements timesTableRows = scheduleElement.select("table tbody tr");
            List<String> mins = new ArrayList<String>();
            for (Element row : timesTableRows) {
                Elements minsWithColor = row.getElementsByTag("span");
                // Spans are read in page order: an hour span opens a new hour, and minute spans
                // after it belong to that hour.
                for (Element colMinsWithColor : minsWithColor) {
                    String classOfElement = colMinsWithColor.attr("class");
                    if (classOfElement.contains("hour")) {
                        if (curH != null) {
                            // Stores the finished hour before starting a new list for the next
                            // one.
                            result.put(curH, mins);
                            mins = new ArrayList<String>();
                            curH = colMinsWithColor.html().trim();
                        } else {
                            //если предыдщего часа нет, помещаем его по ключу first
                            String hour = colMinsWithColor.html().trim();
                            List<String> first = new ArrayList<>();
                            first.add(hour);
                            // The first hour seen is also saved under "first", so that later hours
                            // below it can be recognised as after midnight.
                            result.put("first", first);

                            curH = colMinsWithColor.html().trim();
                        }
                    } else if (classOfElement.contains("minutes")) {
                        String min = colMinsWithColor.html().trim();
                        String color = colMinsWithColor.attr("style");
                        if (color != null && color.contains("color:")) {
                            // For style "color: darkred;", the colour is " darkred" trimmed, then
                            // "dark" is dropped, so minute "05" becomes "05|red".
                            int startColor = color.indexOf("color:") + 6;
                            int endColor = color.indexOf(";");
                            color = color.substring(startColor, endColor).trim();
                            //если цветной билет, добавлем цвет через |
                            color = color.replace("dark", "");
                            min = min + "|" + color;
                        }
                        mins.add(min);
                    }
                }
                // Re-puts the current hour after every row with the same list, so the minutes of
                // one hour spread over several rows collect under one key.
                result.put(curH, mins);
            }
        }


        // The stop name comes from the first h2 of the request form, independent of the schedule
        // cells.
        mainInfoContainers = doc.select("table.reqform tr td h2");
        if(mainInfoContainers.size() > 0){
            String stopName = mainInfoContainers.get(0).html();
            stopName = stopName.replace("&quot;", "\"");
            List<String> stopNames = new ArrayList<>();
            stopNames.add(stopName);
            result.put("stopName", stopNames);
        }

        Elements legendList = doc.select(".helpfile");
        if(legendList != null && legendList.size() > 0 ){
            List<String> list = new ArrayList<>();
            for(Element element: legendList){
                    String text = element.html().trim();
                    text = text.replace("&quot;", "\"");
                    list.add(text);
            }
            result.put("legend", list);
        }
        return result;
    }
}
