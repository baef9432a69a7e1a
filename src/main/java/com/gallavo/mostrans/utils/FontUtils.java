/*
 * Wraps value in textSize nested <big> tags, e.g. "12" with 2 gives <big><big>12</big></big>; zero
 * or less leaves it bare.
 */
package com.gallavo.mostrans.utils;

public class FontUtils {
    public static String getTextSize(String value, int textSize){
        StringBuffer stringBuffer = new StringBuffer();
        for(int i = 0; i < textSize; i++){
            stringBuffer.append("<big>");
        }
        stringBuffer.append(value);
        for(int i = 0; i < textSize; i++){
            stringBuffer.append("</big>");
        }
        return stringBuffer.toString();
    }
}
