/*
 * Declares an empty class with no fields or methods.
 */
package com.gallavo.mostrans.beans;

public class StringUtil {
}
