/*
 * Declares an empty utility class with no fields or methods.
 */
package com.gallavo.mostrans.utils;

public class AdmobUtils {
}
