/*
 * Owns a StoreDbHelper and opens its writable SQLite database on demand; close releases both.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class StoreDatabase {

    public StoreDatabase(Context context, String name) {
        helper = new StoreDbHelper(context, name);
    }

    public void close() {
        if (helper != null) {
            helper.close();
            helper = null;
            database = null;
        }
    }

    /**
     * Must not follow close, which nulls the helper; otherwise it reopens only when there is no
     * open handle.
     */
    public void open() {
        if (database == null || !database.isOpen())
            database = helper.getWritableDatabase();
    }

    private StoreDbHelper helper = null;
    private SQLiteDatabase database = null;
}
