/*
 * Stores one bookmark string per book id in a "bookmarks" table, using a helper that supplies the
 * writable database. The constructor builds the helper and registers itself as the shared instance
 * that getInstance returns. Call open before any read or write: each query method returns its
 * failure value (-1, false or null) while the database field is null or closed. saveBookmark is
 * the upsert path: it looks up the row id with getBookmarkId, then either inserts through
 * addBookmark or updates that row. close drops both the helper and the database references, so
 * open then has no helper to use.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class BookmarkManager {
    private BookmarkLegacyHelper dbHelper=null;
    private SQLiteDatabase database =null;

    /**
     * Returns the most recently constructed manager, or null before any has been built.
     */
    public static BookmarkManager getInstance() {
        return instance;
    }

    private static BookmarkManager instance;

    public BookmarkManager(Context calledContext, String databaseName)
    {
        dbHelper = new BookmarkLegacyHelper(calledContext, databaseName);
        // Each new manager replaces the shared instance, so getInstance always follows the last
        // construction.
        instance=this;
    }

    public void close(){
        if (dbHelper!=null){
            dbHelper.close();
            dbHelper=null;
            database =null;
        }
    }

    public long addBookmark(String bookId, String strBookmarks){
        long id=-1;

        // Returns -1 while unopened, the same value insert returns on failure, so callers check a
        // single failure value.
        if (( database ==null)||!(database.isOpen())) return id;
        if ((bookId==null) || (strBookmarks==null)) return id;

        ContentValues value=new ContentValues();
        value.put("bookid", bookId);
        value.put("bookmarks", strBookmarks);
        id= database.insert("bookmarks", null, value);
        return id;
    }

    public boolean saveBookmark(String bookId, String strBookmarks){
        boolean isSuccess=false;

        if (( database ==null)||!(database.isOpen())) return isSuccess;
        if ((bookId==null) || (bookId.length()==0)) return isSuccess;

        // A negative id means this book has no row yet, so a new row is inserted instead of
        // updated.
        long id = getBookmarkId(bookId);
        if (id<0){
            id=addBookmark(bookId, strBookmarks);
            // Only a positive row id counts as success; a failed insert returns -1 and fails this
            // test.
            if (id>0) isSuccess=true;
        }
        else{
            // The id is a long read back from the table, so concatenating it gives a clause such
            // as _id=7.
            String where="_id="+id;
            ContentValues value=new ContentValues();
            value.put("bookmarks", strBookmarks);
            int affectedRow= database.update("bookmarks", value, where, null);
            // Zero affected rows means the update matched nothing and is reported as failure.
            if (affectedRow>0) isSuccess=true;
        }

        return isSuccess;
    }

    public long getBookmarkId(String bookId){
        if (( database ==null)||!(database.isOpen())) return -1;
        if ((bookId==null) || (bookId.length()==0)) return -1;

        long bookmarkId = -1;
        String selectSql=String.format("SELECT %s FROM %s WHERE %s = ?", "_id", "bookmarks", "bookid");
        String[] selectionArg = {bookId};
        Cursor cursor=null;

        try{
            cursor= database.rawQuery(selectSql, selectionArg);
            // Only the first matching row is read, so if several rows share a book id the first
            // one returned wins.
            if (cursor.moveToFirst())
            {
                bookmarkId = cursor.getInt(0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            //Must close cursor even though exception happens.
            if(cursor != null) cursor.close();
        }

        // Stays -1 when no row matches or the query threw.
        return bookmarkId;
    }

    public String getBookmark(String bookId){
        if (( database ==null)||!(database.isOpen())) return null;
        if ((bookId==null) || (bookId.length()==0)) return null;

        String strBookmark=null;
        // Selects the bookmarks column from the table of the same name, filtered by the bound book
        // id.
        String selectSql=String.format("SELECT %s FROM %s WHERE %s = ?", "bookmarks", "bookmarks", "bookid");
        String[] selectionArg = {bookId};
        Cursor cursor=null;

        try{
            cursor= database.rawQuery(selectSql, selectionArg);
            if (cursor.moveToFirst())
            {
                strBookmark=cursor.getString(0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            //Must close cursor even though exception happens.
            if(cursor != null) cursor.close();
        }

        // Null when no row matches or the query threw; a stored empty string is returned as is.
        return strBookmark;
    }

    public void open(){
        // Opens only when there is no open handle, so repeated calls reuse the same database.
        if (( database ==null)||!(database.isOpen())){
            database = dbHelper.getWritableDatabase();
        }
    }
}
