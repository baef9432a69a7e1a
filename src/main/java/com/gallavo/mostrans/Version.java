package com.gallavo.mostrans;

public interface Version {

    /**
     * Also the database version of DBHelper.
     */
    public static final int LAST_VERSION_CODE = 28;
    public static final String LAST_VERSION_NAME = "1.6.1";
}
