/*
 * Reads and updates rows of the favorites table through a DBHelper made for each instance. Each
 * method opens its own database handle and closes it before returning, so no connection is shared
 * between calls. Rows become Favorite objects through getFromCursor, which looks up columns by
 * name rather than by position. increaseFrequency reads a row through getById and then writes back
 * its count plus one, and getFavorites can order by that count.
 */
package com.gallavo.mostrans.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.beans.Favorite;

import java.util.LinkedList;
import java.util.List;

//Favorite DAO class
public class FavoriteDao {

	/**
	 * Only the helper is kept; the Activity itself is not stored.
	 */
	public FavoriteDao(Activity context) {
		this.dbHelper = new DBHelper(context);
	}
	
	DBHelper dbHelper;
	
	//Get all favorites
	public List<Favorite> getFavorites(String sort, boolean forWidget) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		List<Favorite> favorites = new LinkedList<Favorite>();
		// A null orderBy leaves the row order to SQLite.
		String orderBy = null;
		
		// Only the keys "num", "venicle" and "frequency" set an order; any other value behaves
		// like null.
		if (sort != null){
			if (sort.compareTo("num")==0){
				// The CAST orders route numbers as integers, so "9" comes before "12". Text that
				// does not start with digits casts to 0 in SQLite and sorts first.
				orderBy = " CAST (number AS INTEGER)";
			}
			if (sort.compareTo("venicle")==0){
				orderBy = " venicle, CAST (number AS INTEGER) ";
			}
			if (sort.compareTo("frequency")==0){
				orderBy = " frequency desc";
			}
		}
		
		String where = null;
		// For the widget picker, this leaves out autoline favorites (url 'avtoline', the value
		// AutolineDao writes) and favorites already bound to a widget. -1 is the value
		// Widget.onDeleted writes when a widget is removed.
		if (forWidget) where = " url != 'avtoline' and (widget_id is null or widget_id = -1) ";
		
		Cursor res = db.query("favorites", null, where, null, null, null, orderBy);
		// An empty result gives an empty list, never null.
		if (res != null && res.getCount() > 0){
			while (res.moveToNext()){
				
				Favorite favorite = this.getFromCursor(res);
				
				favorites.add(favorite);
			}
		}
		
		if (res != null) res.close();
		db.close();
		return favorites;
	}
	
	//Get favorite by its id
	public Favorite getById(int id){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		Cursor res = db.query("favorites", null, " id = "+id, null, null, null, null);
		res.moveToFirst();
		Favorite favorite = this.getFromCursor(res);
		
		res.close();
		db.close();
		
		return favorite;
	}
	
	//Get favorite by its url
	public Favorite getByUrl(String url){
		Favorite favorite = null;
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// The url is bound as a parameter. If several rows share it, the first is returned; if
		// none match, null is returned.
		Cursor res = db.query("favorites", null, " url = ?", new String[]{String.valueOf(url)}, null, null, null);
		if (res.getCount() == 0){
			db.close();
			res.close();
		} else {
			res.moveToFirst();
			favorite = this.getFromCursor(res);
			
			res.close();
			db.close();
		}
		
		return favorite;
	}
	
	//Increase frequency of the favorite by its id
	public void increaseFrequency(int id){
		// The read and the update run in two separate database sessions.
		Favorite favorite = this.getById(id);
		// A null count is taken as 0, so the first increase stores 1.
		if (favorite.getFrequency() == null){
			favorite.setFrequency(0);
		}
		
		ContentValues cv = new ContentValues();
		cv.put("frequency", (favorite.getFrequency() + 1));
		
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.update("favorites", cv, " id = " + id, null);
		db.close();
	}
	
	
	public int getOnlineFavoritesNumber(){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		
		// Counts the rows whose offline column is 0.
		Cursor res = db.query("favorites", null, " offline = 0", null, null, null, null);
		if (res != null){
			int count = res.getCount();
			res.close();
			db.close();
			return count;
		} else {
			db.close();
			return 0;
		}
	}
		
	
	//Get Favorite object by cursor
	private Favorite getFromCursor(Cursor res){
		Favorite favorite = new Favorite();
		favorite.setId(res.getInt(res.getColumnIndex("id")));
		favorite.setVenicle(res.getString(res.getColumnIndex("venicle")));
		favorite.setNumber(res.getString(res.getColumnIndex("number")));
		favorite.setStop(res.getString(res.getColumnIndex("stop")));
		favorite.setDirection(res.getString(res.getColumnIndex("direction")));
		favorite.setDays(res.getString(res.getColumnIndex("days")));
		favorite.setUrl(res.getString(res.getColumnIndex("url")));
		favorite.setInfo(res.getString(res.getColumnIndex("info")));
		favorite.setLegend(res.getString(res.getColumnIndex("legend")));
		favorite.setDateStart(res.getString(res.getColumnIndex("date_start")));
		favorite.setDateEnd(res.getString(res.getColumnIndex("date_end")));
		favorite.setFrequency(res.getInt(res.getColumnIndex("frequency")));
		// The column is first tested through getString, so a SQL NULL leaves the private id unset
		// instead of being read as a number.
		if (res.getString(res.getColumnIndex("private_id")) != null){ 
			favorite.setPrivateId(res.getInt(res.getColumnIndex("private_id")));
		}
		
		return favorite;
	}
	
}
