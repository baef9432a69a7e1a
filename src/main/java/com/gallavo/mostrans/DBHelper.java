/*
 * Opens the app's SQLite database "mosgortrans" and builds its five tables: favorites, their saved
 * times, widget configuration, widget times and autoline details. onCreate runs on a fresh
 * database and calls the five create methods, and clear drops all five tables before calling the
 * same methods to rebuild them empty. Three of the create methods drop their table before creating
 * it, so calling them on a live database discards its rows. The favorites and autoline create
 * methods keep any existing data.
 */
package com.gallavo.mostrans;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBHelper extends SQLiteOpenHelper {
	
	Context appContext;
	
	public DBHelper(Context context) {
        // The database version is the app's version code. A higher version number calls
        // onUpgrade.
        super(context, "mosgortrans", null, Version.LAST_VERSION_CODE);
        appContext = context;
      }
	
	@Override
	public void onCreate(SQLiteDatabase db) {
        Log.d("", "--- onCreate database ---");
		createFavorites(db);
		createFavSchedule(db);
        createWidgetConfig(db);
        createWidgetTimes(db);
        createAutoline(db);
	}

	/**
	 * The body is empty, so when LAST_VERSION_CODE rises, the existing tables and their rows stay
	 * as they were.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
    public void createFavorites (SQLiteDatabase db) {
        // Because the table is created only if it does not exist and is never dropped here, saved
        // favorites survive a call. SQLite's AUTOINCREMENT means a deleted favorite's id is never
        // handed out again.
        db.execSQL("create table if not exists favorites ("
                + "id integer primary key autoincrement, "
                + "venicle text, "
                + "number text, "
                + "stop text, "
                + "direction text, "
                + "days text, "
                + "url text, "
                + "info text, "
                + "legend text, "
                + "date_start text, "
                + "date_end text, "
                + "widget_id integer, "
                + "frequency integer, "
                + "private_id integer, "
                + "season text"
                + ")");
    }

    /**
     * table for times
     */
    public void createFavSchedule (SQLiteDatabase db) {
        // Dropping first means the create below always starts from an empty table, so every stored
        // hour and minute is lost on each call.
        db.execSQL("drop table if exists fav_schedule");

        db.execSQL("create table if not exists fav_schedule ("
                + "id integer primary key autoincrement, "
                + "fav_id integer, "
                + "hour text, "
                + "minutes text)");
    }

    public void createWidgetConfig (SQLiteDatabase db) {

        // The table has no key or constraint, so the schema accepts several rows with the same
        // widget_id.
        db.execSQL("drop table if exists widget_config");

        db.execSQL("create table if not exists widget_config ("
                + "widget_id integer,"
                + "favorite_id integer)");
    }


    public void createWidgetTimes (SQLiteDatabase db) {

        db.execSQL("drop table if exists widget_times");

        db.execSQL("create table if not exists widget_times ("
                + "widget_id integer,"
                + "hour text, "
                + "minutes text ) ");
    }
    /**
     * table of the autoline favorites' details; its id is the favorites row id. AutolineDao reads the
     * columns by position, in this order.
     */
    public void createAutoline (SQLiteDatabase db) {
        // Unlike favorites, id here is neither a primary key nor autoincrement, so the schema does
        // not reject two rows with the same id.
        db.execSQL("create table if not exists autoline ("
                + "id integer, "
                + "number text, "
                + "days text, "
                + "direction text, "
                + "startName text, "
                + "endName text, "
                + "startTime text, "
                + "endTime text, "
                + "interval1 text, "
                + "interval2 text, "
                + "interval3 text, "
                + "interval4 text, "
                + "interval5 text, "
                + "hash integer)");
    }

    /**
     * Deletes all rows in every table.
     */
    public void clear (SQLiteDatabase db){

        // All drops run before any create, because createFavorites and createAutoline use only "if
        // not exists" and would otherwise keep the old rows.
        db.execSQL("drop table if exists favorites");
        db.execSQL("drop table if exists fav_schedule");
        db.execSQL("drop table if exists autoline");
        db.execSQL("drop table if exists widget_config");
        db.execSQL("drop table if exists widget_times");

        createFavorites(db);
        createFavSchedule(db);
        createWidgetConfig(db);
        createWidgetTimes(db);
        createAutoline(db);
    }

    }
