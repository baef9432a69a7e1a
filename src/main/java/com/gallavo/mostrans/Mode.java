/*
 * Enumerates two modes, VIEW and EDIT, with no further state.
 */
package com.gallavo.mostrans;

public enum Mode {VIEW, EDIT}
