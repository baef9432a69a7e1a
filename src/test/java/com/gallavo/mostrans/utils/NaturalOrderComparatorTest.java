/*
 * Orders TreeMap keys with NaturalOrderComparator: hour strings sort by numeric value, so "10"
 * follows "9". A null key, which natural ordering would reject, sorts before them all.
 */
package com.gallavo.mostrans.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;
import java.util.TreeMap;

public class NaturalOrderComparatorTest {

    @Test
    public void hoursInNumericOrderWithTheNullKeyFirst() {
        TreeMap<String, String> hours = new TreeMap<>(new NaturalOrderComparator());
        for (String hour : new String[]{"10", "5", "23", "0", "9"}) {
            hours.put(hour, hour);
        }
        hours.put(null, "before the first hour");
        assertEquals(Arrays.asList(null, "0", "5", "9", "10", "23"), Arrays.asList(hours.keySet().toArray()));
    }
}
