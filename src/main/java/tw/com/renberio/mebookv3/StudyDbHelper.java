/*
 * Creates the studyprogress table, which holds one row per unique date with an integer progress
 * total. An upgrade drops the table and recreates it, which discards all stored progress.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StudyDbHelper extends SQLiteOpenHelper {
	
    public StudyDbHelper(Context context, String namedbFileName) {
		super(context, namedbFileName, null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE studyprogress (_id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT UNIQUE NOT NULL, progress INTEGER )");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS studyprogress");
		onCreate(db);
	}
}
