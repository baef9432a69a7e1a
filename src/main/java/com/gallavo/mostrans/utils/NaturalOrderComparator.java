package com.gallavo.mostrans.utils;

import java.util.Comparator;

/**
 * Orders strings with their digit runs compared as numbers, so hour keys run "0", "1", ... "9",
 * "10", ... "23". The null key (HtmlParser stores rows before the first hour under it) comes first.
 */
public class NaturalOrderComparator implements Comparator<String> {

    @Override
    public int compare(String a, String b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        int i = 0;
        int j = 0;
        while (i < a.length() && j < b.length()) {
            char ca = a.charAt(i);
            char cb = b.charAt(j);
            if (isDigit(ca) && isDigit(cb)) {
                int startA = i;
                int startB = j;
                while (i < a.length() && isDigit(a.charAt(i))) i++;
                while (j < b.length() && isDigit(b.charAt(j))) j++;
                String numberA = stripZeros(a.substring(startA, i));
                String numberB = stripZeros(b.substring(startB, j));
                if (numberA.length() != numberB.length()) {
                    return numberA.length() - numberB.length();
                }
                int result = numberA.compareTo(numberB);
                if (result != 0) {
                    return result;
                }
            } else {
                if (ca != cb) {
                    return ca - cb;
                }
                i++;
                j++;
            }
        }
        if (i < a.length() || j < b.length()) {
            return i < a.length() ? 1 : -1;
        }
        // Equal as numbers but written differently ("07" and "7") stay two keys.
        return a.compareTo(b);
    }

    private static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    private static String stripZeros(String number) {
        int k = 0;
        while (k < number.length() - 1 && number.charAt(k) == '0') k++;
        return number.substring(k);
    }
}
