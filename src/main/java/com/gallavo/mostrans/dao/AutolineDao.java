package com.gallavo.mostrans.dao;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.gallavo.mostrans.DBHelper;
import com.gallavo.mostrans.R;
import com.gallavo.mostrans.beans.AutolineView;

//DAO of the Autoline entity
public class AutolineDao {

	public AutolineDao(Activity context){
		this.context = context;
		dbHelper = new DBHelper(context);		
	}
	
	Activity context;
	DBHelper dbHelper;
	
	//Save Autoline to the favorites
	public void saveFavorite(AutolineView autoline){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("venicle", "avto");
		cv.put("info", autoline.getElementId());
		cv.put("number", autoline.getNumber());
		cv.put("stop", context.getResources().getString(R.string.intervals_fav));
		cv.put("direction", autoline.getDirection());
		cv.put("url", "avtoline");
		String days;
		// Any days value other than "bd" is labelled as weekend.
		if (autoline.getDays().equals("bd")){
			days = context.getResources().getString(R.string.workdays);
		} else {
			days = context.getResources().getString(R.string.weekend); 
		}
		cv.put("days", days);
		cv.put("frequency", 0);
		
		long id = db.insert("favorites", null, cv);
		db.close();
		
		//Save information about the autoline
		autoline.setFavoriteId(id);
		// The details row reuses the favorites row id, which is what lets delete(favoriteId)
		// remove both rows. If the insert failed, id is -1 and no details row is stored.
		if (id == -1) return;
		saveDetails(id, autoline);
	}
	
	//Save information about the autoline when save it to favorites
	private void saveDetails(long id, AutolineView autoline){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// The key is the sum of String.hashCode() of number, days and direction, and int addition
		// wraps silently on overflow. It must match getHash(), or getByHash() finds nothing.
		// Different triples can share a key.
		int hash = autoline.getNumber().hashCode() + autoline.getDays().hashCode() + autoline.getDirection().hashCode();
		cv.put("id", id);
		cv.put("number", autoline.getNumber());
		cv.put("days", autoline.getDays());
		// Stored as the code that getFromCursor reads back; the label goes into the hash only.
		cv.put("direction", autoline.isDirection() ? "AB" : "BA");
		cv.put("startName", autoline.getStartName());
		cv.put("endName", autoline.getEndName());
		cv.put("startTime", autoline.getStartTime());
		cv.put("endTime", autoline.getEndTime());
		cv.put("interval1", autoline.getInterval1());
		cv.put("interval2", autoline.getInterval2());
		cv.put("interval3", autoline.getInterval3());
		cv.put("interval4", autoline.getInterval4());
		cv.put("interval5", autoline.getInterval5());
		cv.put("hash", hash);
		
		db.insert("autoline", null, cv);
		db.close();
	}
	
	//Delete autoline from the favorites
	public void delete(long favoriteId){
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		db.delete("favorites", "id = '" + favoriteId + "'", null);
		db.delete("autoline", "id = '" + favoriteId + "'", null);
		db.close();
	}
	
	//Get autoline by its hash
	public AutolineView getByHash(int hash){
		AutolineView autolineView = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor res = db.query("autoline", null, " hash = " + hash, null, null, null, null);
		
		// Only an exact single match is returned. No row, or several rows sharing a hash, gives
		// null.
		if (res.getCount() == 1){
			res.moveToFirst();
			autolineView = this.getFromCursor(res);
			autolineView.setFavoriteId(res.getLong(0));
		}
		
		res.close();
		db.close();
		return autolineView;
	}
	
	//Get the hash of the specific autoline based on its number, days and direction
	public int getHash(String number, String days, String direction){
		return number.hashCode() + days.hashCode() + direction.hashCode();
	}
	
	public AutolineView getById(int id){
		AutolineView autolineView = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		Cursor res = db.query("autoline", null, " id = " + id, null, null, null, null);
		
		if (res.getCount() == 1){
			res.moveToFirst();
			autolineView = this.getFromCursor(res);
		}
		
		res.close();
		db.close();
		
		if (autolineView != null){
			autolineView.setFavoriteId(id);
		}
		return autolineView;
	}
	
	
	public AutolineView getByIdDaysDirection(int id, String days, String direction){
		AutolineView autolineView = null;
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		// The id is concatenated into the SQL, while days and direction are bound as arguments.
		Cursor res = db.query("autoline", null, " id = " + id + " AND days = ? AND direction = ?", new String[]{String.valueOf(days), String.valueOf(direction)}, null, null, null);
		
		if (res.getCount() == 1){
			res.moveToFirst();
			autolineView = this.getFromCursor(res);
		}
		
		res.close();
		db.close();
		
		return autolineView;
	}
	
	//Get the Autoline object from the cursor
	private AutolineView getFromCursor(Cursor res){
		AutolineView autoline = new AutolineView();
		// Columns are read by position (0 to 12) from a select-all query, so this depends on the
		// autoline table's column order, not on column names.
		autoline.setElementId(res.getInt(0));
		autoline.setNumber(res.getString(1));
		autoline.setDays(res.getString(2));
		// The direction column is turned into a boolean that is true only for the text "AB".
		autoline.setDirection((res.getString(3).equals("AB")));
		autoline.setStartName(res.getString(4));
		autoline.setEndName(res.getString(5));
		autoline.setStartTime(res.getString(6));
		autoline.setEndTime(res.getString(7));
		autoline.setInterval1(res.getString(8));
		autoline.setInterval2(res.getString(9));
		autoline.setInterval3(res.getString(10));
		autoline.setInterval4(res.getString(11));
		autoline.setInterval5(res.getString(12));
		
		return autoline;
	}
	
	
}
