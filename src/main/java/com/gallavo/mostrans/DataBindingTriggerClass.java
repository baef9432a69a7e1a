package com.gallavo.mostrans;

/**
 * A dummy class to trigger compilation of the data binding classes.
 */
@SuppressWarnings("unused")
public class DataBindingTriggerClass {
}
