/*
 * Opens an SQLite database at the given path with schema version 1. The database holds one
 * icrtlist table keyed by a unique year-month text, with a finished flag and a news-list text
 * column.
 */
package tw.com.renberio.mebookv3;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class IcrtListDbHelper extends SQLiteOpenHelper {

    public IcrtListDbHelper(Context context, String path){
        //第三个参数 CursorFactory 指定在执行查询时获得一个游标实例的工厂类。设置为null，以使用默认的工厂类。
        super(context, path, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        StringBuffer sb = new StringBuffer();
        sb.append("CREATE TABLE icrtlist (");
        sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
        // A second row with the same yearmonth value is rejected by SQLite.
        sb.append("yearmonth TEXT UNIQUE NOT NULL, ");
        sb.append("isfinished INTEGER, ");
        sb.append("newslist TEXT ");
        sb.append(") ");
        db.execSQL(sb.toString());

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops the table and recreates it empty, so all stored rows are lost.
        db.execSQL("DROP TABLE IF EXISTS icrtlist");
        onCreate(db);
    }
}
