/*
 * Stores one record per yearmonth key in the icrtlist table, each holding a newslist text and an
 * isfinished flag. Callers must call openDatabase before the other methods, which return -1, null
 * or false while the database is closed. saveRecord upserts: it asks getRowId whether the key
 * exists, then either inserts through insertRecord or updates that row by _id.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class IcrtDatabase {
	private IcrtListDbHelper helper = null;
	private SQLiteDatabase database = null;
	
	public IcrtDatabase(Context context, String icrtTableName) {
		helper = new IcrtListDbHelper(context, icrtTableName);
	}
	
	/**
	 * The helper is discarded as well, so this instance cannot be opened again afterwards.
	 */
	public void closeDatabase() {
		if (helper != null) {
			helper.close();
			helper = null;
			database = null;
		}
	}
	
	public void openDatabase() {
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}
	
	//插入收錄之check實體
	public long insertRecord(RecordEntry entry) {
		// The result is the new row id, or -1 when the database is closed, the entry is null, or
		// the insert fails.
		if (database != null && database.isOpen()) {
			if (entry == null)
				return -1;
			
			ContentValues values = new ContentValues();
			values.put("yearmonth", entry.title);
			values.put("newslist", entry.url);
			values.put("isfinished", entry.checked);

			return database.insert("icrtlist", null, values);
		}

		return -1;
	}
	
	public RecordEntry findRecord(String id) {
		if (database == null || !database.isOpen())
			return null;
				
		if (id == null || id.length() == 0)
			return null;

		Cursor cursor = null;
		RecordEntry entry = null;
		
		try {
			String[] args = { id };
			String sql = String.format(
					"SELECT %s, %s FROM %s WHERE %s = ?", 
					"newslist",
					"isfinished",
					"icrtlist",
					"yearmonth");

			cursor = database.rawQuery(sql, args);
			
			// Only the first matching row is read, and the key passed in becomes the entry's
			// title.
			if(cursor.moveToFirst()) {					
				entry = new RecordEntry();
				entry.title = id;
				entry.url = cursor.getString(0);
				entry.checked = cursor.getInt(1) > 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}
			
		return entry;
	}
	
	public boolean saveRecord(String condition, String newslist, boolean isFinished) {		
		if (database == null || !database.isOpen())
			return false;

		if (condition == null)
			return false;
		
		if (condition.length() == 0)
			return false;
		
		// For example, saving key A when no row has that yearmonth inserts one row; a second save
		// with A rewrites newslist and isfinished on that same row.
		long id = getRowId(condition);
		if (id < 0) {
				// insert icrt record:
			    RecordEntry entry = new RecordEntry();
			    entry.title = condition;
			    entry.url = newslist;
			    entry.checked = isFinished;
				return insertRecord(entry) > 0;	
		} else {
	    	// update icrt record:
	        String where;
	        
	        where = "_id" + "=" + id;
	        
			ContentValues values = new ContentValues();
	        values.put("newslist", newslist);
	        values.put("isfinished", isFinished ? 1 : 0);
	        
	        return database.update(
	        		"icrtlist",
	        		values,
	        		where,
	        		null) > 0;
		}
	}
	
	public long getRowId(String condition) {
		if (database == null || !database.isOpen())
			return -1;

		if (condition == null)
			return -1;
		
		if (condition.length() == 0)
			return -1;
		
		// Stays -1 when no row matches or the query throws, and saveRecord treats -1 as absent.
		long id = -1;
		Cursor cursor = null;
		
		try {
			String[] args = { condition };
			String sql = String.format(
					"SELECT %s FROM %s WHERE %s = ?", 
					"_id",
					"icrtlist",
					"yearmonth");

			cursor = database.rawQuery(sql, args);
			
			if (cursor.moveToFirst()) {
				id = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return id;
	}
}
