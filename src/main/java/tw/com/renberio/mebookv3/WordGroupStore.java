/*
 * Keeps named word groups in the wordgroups table, each with a free-text items value, through a
 * database opened by WordGroupHelper. open() must run before any other call, because every query
 * method first checks that the database is non-null and open, and otherwise returns false or null
 * or does nothing. Lookups match the exact name. renameGroup and setItems first turn the name into
 * its _id through findGroup and then update by that id. close4() releases the helper and forgets
 * the database handle.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class WordGroupStore {
    /**
     * Created in the constructor and set to null by close4.
     */
    private WordGroupHelper dbHelper = null;
    /**
     * Null until open() runs; every other method checks that it is set and open before using it.
     */
    private SQLiteDatabase database = null;

    public WordGroupStore(Context context, String name) {
        super();
        dbHelper = new WordGroupHelper(context, name);
    }

    /**
     * Calling this twice is harmless: the second call finds dbHelper null and does nothing.
     */
    public void close4() {
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
            database = null;
        }
    }

    /**
     * Returns true both when the group is inserted and when a group with that name already exists,
     * so callers cannot tell the two apart. Returns false for a null or empty name or an unopened
     * database.
     */
    public boolean addGroup(String name) {
        boolean ret = false;
        if (this.database != null && this.database.isOpen() && name != null && name.length() != 0) {
            if (hasGroup(name)) {
                ret = true;//already has
            } else {
                ContentValues values = new ContentValues();
                values.put("groupname", name);
                // insert returns -1 on failure, so any other row id counts as success.
                ret = (this.database.insert("wordgroups", null, values) != -1L);
            }
        }
        return ret;
    }

    /**
     * Fails when the names are equal, the old group is missing or the new name is taken, so a
     * rename never produces two groups with the same name.
     */
    public boolean renameGroup(String oldName, String newName) {
        boolean ret = false;
        if (this.database != null && this.database.isOpen() && oldName != null && oldName.length() != 0 &&
                newName != null && newName.length() != 0) {
            if (oldName.compareTo(newName) == 0) return false;
            WordGroupRecord rec = findGroup(oldName);
            if (rec == null) return false;
            if (hasGroup(newName)) return false;
            String whereClause = "_id=" + rec.id;
            ContentValues values = new ContentValues();
            values.put("groupname", newName);
            ret = (this.database.update("wordgroups", values, whereClause, null) > 0);
        }

        return ret;
    }

    /**
     * Returns every non-empty group name in query order. The list is empty when there are none or
     * the query throws. The result is null only when the database is not open.
     */
    public ArrayList<String> getGroupNames() {
        if (this.database != null && this.database.isOpen()) {
            String sql = String.format("SELECT %s FROM %s", "groupname", "wordgroups");
            ArrayList<String> ret = new ArrayList<>();
            Cursor cursor = null;
            try {
                cursor = this.database.rawQuery(sql, null);
                if (cursor.moveToFirst()) {
                    do {
                        String name = cursor.getString(0);
                        if (name != null && name.length() > 0) ret.add(name);
                    } while (cursor.moveToNext());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            return ret;
        }
        return null;
    }

    /**
     * Only the id of the first matching row is set on the returned record. Returns null when no
     * row matches, the name is empty or the query fails.
     */
    public WordGroupRecord findGroup(String name) {
        if (this.database == null || this.database.isOpen() == false ||
                name == null || name.length() == 0) return null;
        WordGroupRecord record = null;

        String[] groupnames = new String[]{name};
        String sql = String.format("SELECT %s, %s, %s FROM %s WHERE %s = ?", "_id", "groupname", "items", "wordgroups", "groupname");
        Cursor cursor = null;
        try {
            cursor = this.database.rawQuery(sql, groupnames);
            if (cursor.moveToFirst()) {
                record = new WordGroupRecord();
                record.id = cursor.getInt(0);
                cursor.getString(2);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return record;
    }

    /**
     * Overwrites the items text of an existing group and never creates one; returns false when no
     * group has that name.
     */
    public boolean setItems(String name, String items) {
        boolean ret = false;
        if (this.database != null && this.database.isOpen() && name != null && name.length() != 0) {
            WordGroupRecord rec = findGroup(name);
            if (rec == null) return false;
            String whereClause = "_id=" + rec.id;
            ContentValues values = new ContentValues();
            values.put("items", items);
            ret = (this.database.update("wordgroups", values, whereClause, null) > 0);
        }
        return ret;
    }

    /**
     * Reads items by name without resolving the id. Returns null when the group is missing, its
     * items column is NULL or the query fails, and callers cannot distinguish these cases.
     */
    public String getItems(String name) {
        String ret = null;
        if (this.database != null && this.database.isOpen() && name != null && name.length() != 0) {
            String[] groupnames = new String[]{name};
            String sql = String.format("SELECT %s FROM %s WHERE %s = ?", "items", "wordgroups", "groupname");
            Cursor cursor = null;
            try {
                cursor = this.database.rawQuery(sql, groupnames);
                if (cursor.moveToFirst()) {
                    ret = cursor.getString(0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }
        return ret;
    }

    /**
     * Opens on first use and reuses a handle that is still open, so repeated calls are cheap.
     * getWritableDatabase may create or upgrade the database the first time.
     */
    public void open() {
        if (this.database == null || this.database.isOpen() == false) {
            this.database = dbHelper.getWritableDatabase();
        }
    }

    /**
     * True when at least one row has exactly this name; moveToFirst on the result serves as the
     * existence test.
     */
    public boolean hasGroup(String name) {
        boolean ret = false;
        if (this.database != null && this.database.isOpen() && name != null && name.length() != 0) {
            String[] groupnames = new String[]{name};
            String sql = String.format("SELECT * FROM %s WHERE %s = ?", "wordgroups", "groupname");
            Cursor cursor = null;
            try {
                cursor = this.database.rawQuery(sql, groupnames);
                ret = cursor.moveToFirst();
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        return ret;
    }

    /**
     * Treats a missing group as already removed and returns true. Otherwise it deletes every row
     * with that name and reports whether any row was removed.
     */
    public boolean removeGroup(String name) {
        boolean ret = false;
        if (this.database != null && this.database.isOpen() && name != null && name.length() != 0) {
            if (hasGroup(name) == false) return true;//already removed
            String[] groupnames = new String[]{name};
            String whereClause = String.format("%s = ?", "groupname");
            // delete returns the number of rows removed, so a count above zero means success.
            ret = (this.database.delete("wordgroups", whereClause, groupnames) > 0);
        }
        return ret;
    }
}
