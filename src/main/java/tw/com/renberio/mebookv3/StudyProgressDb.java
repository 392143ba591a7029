/*
 * Keeps a running study-progress total per date in the studyprogress table and answers questions
 * about totals, the years present and whether any rows exist. openDatabase must be called first;
 * until then the queries return 0, false or null. Each new instance replaces the static one that
 * getInstance returns.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class StudyProgressDb {
	private StudyDbHelper helper = null;
	private SQLiteDatabase database = null;
	
	private static StudyProgressDb instance = null;

	public StudyProgressDb(Context context, String namedbFileName) {
		helper = new StudyDbHelper(context, namedbFileName);
		instance = this;
	}

	public static StudyProgressDb getInstance() {
		return instance;
	}

	public int getTotalProgress(String date) {
		if (database == null || !database.isOpen())
			return 0;

		// Dates must be exactly eight characters long; anything else yields 0 without running a
		// query.
		if (date == null || date.length() != 8)
			return 0;

		int points = 0;
		Cursor cursor = null;

		try {
			String[] args = { date };
			// Dates are compared as text, so the sum covers every stored date that sorts at or
			// before the given one.
			String sql = String.format(
					"SELECT SUM(%s) FROM %s WHERE %s <= ?",
					"progress",
					"studyprogress",
					"date");
			cursor = database.rawQuery(sql, args);

			if (cursor.moveToFirst()) {
				points = cursor.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return points;
	}

	/**
	 * The helper is discarded, so this instance cannot reopen, though getInstance still returns
	 * it.
	 */
	public void closeDatabase() {
		if (helper != null) {
			helper.close();
			helper = null;
			database = null;
		}
	}

	public boolean recordProgress(String date, int points) {
		if (database == null || !database.isOpen())
			return false;

		if (date == null || date.length() != 8)
			return false;

		// A zero change is reported as success without touching the database.
		if (points == 0)
			return true;

		boolean success = false;
		Cursor cursor = null;

		try {
			String[] args = { date };
			String sql = String.format(
					"SELECT %s, %s FROM %s WHERE %s = ?",
					"_id",
					"progress",
					"studyprogress",
					"date");
			cursor = database.rawQuery(sql, args);

			// New points are added to the stored value, so an existing 5 plus 3 stores 8. Because
			// date is UNIQUE, at most one row can match.
			if (cursor.moveToFirst()) {
				// already has a value, update it.
				long id = cursor.getInt(0);
				points += cursor.getInt(1);
				String where = "_id" + "=" + id;
				ContentValues values = new ContentValues();
				values.put("progress", points);
				success = database.update("studyprogress", values,
						where, null) > 0;
			} else {
				// first time for the date, insert new record.
				ContentValues values = new ContentValues();
				values.put("date", date);
				values.put("progress", points);
				success = database.insert("studyprogress", null,
						values) != -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return success;
	}

	/**
	 * Returns null when the database is closed, but an empty list when there are no rows.
	 */
	public ArrayList<String> getYearList() {
		if (database == null || !database.isOpen())
			return null;

		Cursor cursor = null;
		ArrayList<String> yearList = new ArrayList<String>();

		try {
			// The year is the first four characters of each date; years are listed newest first
			// without duplicates.
			String sql = String.format(
					"SELECT DISTINCT substr(%s, 1, 4) AS year FROM %s ORDER BY year DESC ",
					"date", "studyprogress");

			cursor = database.rawQuery(sql, null);

			if (cursor.moveToFirst()) {
				do {
					yearList.add(cursor.getString(0));
				} while (cursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return yearList;
	}

	public boolean hasRecords() {
		if (database == null || !database.isOpen())
			return false;

		boolean found = false;
		Cursor cursor = null;

		try {
			// LIMIT 1 because only the existence of a row matters.
			String sql = String.format("SELECT %s FROM %s LIMIT 1", "_id", "studyprogress");
			cursor = database.rawQuery(sql, null);
			found = cursor.moveToFirst();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
		}

		return found;
	}

	public boolean isOpen() {
		if (database != null && database.isOpen())
			return true;

		return false;
	}

	public void openDatabase() {
		if (database == null || !database.isOpen()) {
			database = helper.getWritableDatabase();
		}
	}
}
