/*
 * Keeps text messages with a date string and an unread flag in the "messages" table of a SQLite
 * database reached through MessageDbHelper. open() must run before the other methods: until then,
 * and again after close(), the database field is null and every query method returns its default
 * (-1, null or false) without touching storage. addMessage stores a row flagged unread,
 * hasNewMessages looks for any such row, and markAsRead clears the flag for one id. Rows read back
 * become SentenceState objects, with the row id in startTime and the flag in retryCount.
 */
package tw.com.renberio.icrtmebook;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class MessageStore {
    /**
     * Null until open() succeeds; the query methods test this, plus isOpen() where they check it,
     * to decide whether to touch the database.
     */
    private MessageDbHelper dbHelper = null;
    private SQLiteDatabase database = null;

    public MessageStore(Context context) {
        dbHelper = new MessageDbHelper(context);
    }

    /**
     * Only checks for null, not isOpen(), unlike the other methods.
     */
    public long addMessage(String msg, String dateText) {
        if(database == null)
            return -1;
        ContentValues values = new ContentValues();
        values.put("message", msg);
        values.put("date", dateText);
        // New rows start unread (1); markAsRead sets 0 and hasNewMessages looks for values above
        // 0.
        values.put("newflag", 1);
        // Returns the new row id, or -1 if SQLite reports an insert error.
        return database.insert("messages", null, values);
    }

    public SentenceState getMessage(long index) {
        if(database == null || !database.isOpen())
            return null;
        // The id is formatted in with %d, so it is always numeric, e.g. index 7 gives "WHERE _id =
        // 7".
        String qs = String.format("SELECT %s, %s, %s, %s FROM %s WHERE %s = %d",
                "_id", "message", "date", "newflag", "messages",
                "_id", index);
        Cursor cursor = null;
        SentenceState ret = null;

        try {
            cursor = database.rawQuery(qs, null);
            if(cursor.moveToFirst()) {
                ret = new SentenceState();
                // The row id, not a time, is what lands in startTime.
                ret.startTime = cursor.getLong(0);
                ret.sentence = cursor.getString(1);
                cursor.getString(2);    //  date field: do nothing
                ret.retryCount =  cursor.getInt(3);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if(cursor != null)
                cursor.close();
        }
        // Null both when no row matches and when the query throws.
        return ret;
    }

    /**
     * Nulls the database reference so later calls fail fast until open() is called again.
     */
    public void close() {
        if(dbHelper != null) {
            dbHelper.close();
            database = null;
        }
    }

    public boolean hasMessage(String message) {
        if(database == null || !database.isOpen())
            return false;
        if(message == null || message.length() == 0)
            return false;

        // The message is bound as a query argument, so quotes in it need no escaping; the match is
        // exact.
        String []args = {message};
        String qs = String.format("SELECT * FROM %s WHERE %s = ? ", "messages", "message");
        Cursor cursor = null;
        boolean ret = false;

        try {
            cursor = database.rawQuery(qs, args);
            ret = cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    public ArrayList<SentenceState> getMessages() {
        // Returns null when not open, but an empty list when the table has no rows.
        if(database == null || !database.isOpen())
            return null;
        // The date is compared as stored text, newest string first; rows with equal dates fall
        // back to ascending id.
        String qs = String.format("SELECT %s, %s, %s, %s FROM %s ORDER BY %s DESC, %s ",
                "_id", "message", "date", "newflag", "messages",
                "date", "_id");
        Cursor cursor = null;
        ArrayList<SentenceState> ret = new ArrayList<SentenceState>();

        try {
            cursor = database.rawQuery(qs, null);
            if(cursor.moveToFirst()) {
                do {
                    SentenceState ss = new SentenceState();
                    ss.startTime = cursor.getLong(0);
                    ss.sentence = cursor.getString(1);
                    cursor.getString(2);    //  date field: do nothing
                    ss.retryCount =  cursor.getInt(3);
                    ret.add(ss);
                } while(cursor.moveToNext());
            }
        } catch (Exception ex) {
            // A failure mid-read leaves the rows gathered so far in the returned list.
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    public boolean deleteMessage(long index) {
        if(database == null || !database.isOpen())
            return false;
        String whereClause = String.format("%s = %d", "_id", index);
        // True only if at least one row was removed, so an unknown id gives false.
        return database.delete("messages", whereClause, null) > 0;
    }

    public boolean hasNewMessages() {
        if(database == null || !database.isOpen())
            return false;
        // Only needs to know whether one unread row exists, so it stops at the first.
        String qs = String.format("SELECT * FROM %s WHERE %s > 0 ", "messages", "newflag");
        Cursor cursor = null;
        boolean ret = false;

        try {
            cursor = database.rawQuery(qs, null);
            ret = cursor.moveToFirst();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return ret;
    }

    public boolean markAsRead(long id) {
        if(database == null || !database.isOpen())
            return false;
        String whereClause = "_id=" + id;
        ContentValues values = new ContentValues();
        values.put("newflag", 0);
        // False when no row has that id.
        return database.update("messages", values, whereClause, null) > 0;
    }

    public void open() {
        // Reuses an already open handle so repeated calls are harmless.
        if(database == null || !database.isOpen())
            database = dbHelper.getWritableDatabase();
    }
}
