/*
 * Creates and versions the SQLite schema that BookDatabase queries: a single books table with an
 * autoincrement _id and a unique bid.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class BookDbHelper extends SQLiteOpenHelper {

    public BookDbHelper(Context context, String name) {
        super(context, name, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Most columns are NOT NULL, so inserting an EBook with a null name or another required
        // text field fails.
        String sql = "CREATE TABLE books (_id INTEGER PRIMARY KEY AUTOINCREMENT, bid TEXT UNIQUE NOT NULL, sku TEXT NOT NULL, deliveryid TEXT NOT NULL, bookname TEXT NOT NULL, iconname TEXT NOT NULL, typeno INTEGER NOT NULL, vocno INTEGER NOT NULL, istrial INTEGER NOT NULL, purchasetime TEXT NOT NULL, contentready INTEGER, readingtime TEXT NOT NULL, reserve1 TEXT, reserve2 INTEGER, reserve3 TEXT ) ";
        db.execSQL(sql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // An upgrade keeps no data: the table is dropped and rebuilt empty.
        db.execSQL("DROP TABLE IF EXISTS books");
        onCreate(db);
    }

}
