/*
 * Sorts Days by label with DaysComparator. A label goes by its first day name, in week order from
 * Monday: "Понедельник, Воскресенье" comes first and "Среда, Пятница" second. "Будни", "Суббота",
 * "Воскресенье" and "Выходные" follow in that order.
 */
package com.gallavo.mostrans.utils;

import static org.junit.Assert.assertEquals;

import com.gallavo.mostrans.beans.Days;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class DaysComparatorTest {

    @Test
    public void daysSortByTheirFirstDayName() {
        List<Days> list = new ArrayList<>();
        for (String label : new String[]{"Выходные", "Суббота", "Будни", "Среда, Пятница", "Понедельник, Воскресенье", "Воскресенье"}) {
            Days d = new Days();
            d.setDay(label);
            list.add(d);
        }
        list.sort(new DaysComparator());
        List<String> labels = new ArrayList<>();
        for (Days d : list) {
            labels.add(d.getDay());
        }
        assertEquals(List.of("Понедельник, Воскресенье", "Среда, Пятница", "Будни", "Суббота", "Воскресенье", "Выходные"), labels);
    }
}
