/*
 * Opens an existing SQLite file read-only from a folder under the app's storage path, rather than
 * the helper's own managed database. The constructor builds the folder path, and openDatabase or
 * ensureOpen opens the file. close releases that file before closing the base helper.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class PathDbHelper extends SQLiteOpenHelper {

	private String fileName;
	private String directoryPath;
	private SQLiteDatabase database;
	
	public PathDbHelper(Context context, String namedbFileName, String dbFolderName) {
		super(context, namedbFileName, null, 1);
		database = null;
		directoryPath = String.format("%s/%s/", StorageHelper.getStoragePath(context), dbFolderName);
		fileName = namedbFileName;
	}

	public SQLiteDatabase getDatabase() {
		return database;
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	@Override  
	 public synchronized void close() {
		if (database != null)
			database.close();
		
		super.close(); 
	 }
	
	public boolean isOpen() {
		return database != null ? database.isOpen() : false;
	}
	
	public void ensureOpen() {
		// Open failures are printed and swallowed, which leaves isOpen false for the caller to
		// check.
		if (database == null || !database.isOpen()) {
			try {
				openDatabase();
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public SQLiteDatabase openDatabase() {
		// For example, storage path /s, folder db and file a.db give /s/db/a.db.
		database = SQLiteDatabase.openDatabase(		
				directoryPath + fileName, 
				null,
				SQLiteDatabase.OPEN_READONLY | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
		
		return database;
	}
}
