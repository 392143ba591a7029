/*
 * Keeps a word list in the words table of a database opened through WordTableHelper, with add,
 * remove, lookup, count, clear and a joined listing. The constructor builds the helper and becomes
 * the shared instance that getInstance returns. Call open before the other methods, which return
 * false, 0 or null while the database is unopened or closed. addWord and removeWord check
 * containsWord first, so adding a word already present or removing an absent one reports success
 * without writing.
 */
package tw.com.renberio.mebookv3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

public class WordBankManager {
    private WordTableHelper dbHelper=null;
    private SQLiteDatabase database =null;

    /**
     * Returns the last constructed manager, or null before any exists.
     */
    public static WordBankManager getInstance() {
        return instance;
    }

    private static WordBankManager instance;

    public WordBankManager(Context calledContext, String databaseName)
    {
        dbHelper = new WordTableHelper(calledContext, databaseName);
        instance=this;
    }

    public void close(){
        if (dbHelper!=null){
            dbHelper.close();
            dbHelper=null;
            database =null;
        }
    }

    public boolean addWord(String word){
        boolean isSuccess=false;
        long id;

        if (database ==null) return isSuccess;
        if (!database.isOpen()) return isSuccess;
        if ((word==null) || (word.length()==0)) return isSuccess;

        // A word already present counts as success and no row is inserted; the table has no unique
        // constraint, so this check is what keeps out duplicates.
        if (containsWord(word)) return true;
        else{
            ContentValues value = new ContentValues();
            value.put("word", word);
            id=database.insert("words", null, value);
            if (id != -1) isSuccess=true;
        }

        return isSuccess;
    }

    public String getAllWords(){
        if (( database ==null)||!(database.isOpen())) return null;
        String selectSql=String.format("SELECT %s FROM %s ORDER BY %s", "word", "words", "word");
        // Empty string when the table is empty or the query fails; null is returned only for an
        // unopened database.
        String allWords = "";
        String tmpWord;
        Cursor cursor=null;

        try{
            cursor= database.rawQuery(selectSql, null);
            if (cursor.moveToFirst())
            {
                // Rows come sorted by word, so apple, box and cat give "apple;box;cat".
                allWords=cursor.getString(0);
                while(cursor.moveToNext()){
                    tmpWord=cursor.getString(0);
                    // Null or empty words after the first are skipped so no empty field appears
                    // between separators.
                    if ((tmpWord!=null) && (tmpWord.length()>0)) allWords=allWords+";"+tmpWord;
                }
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            //Must close cursor even though exception happens.
            if(cursor != null) cursor.close();
        }

        return allWords;
    }

    public boolean containsWord(String word){
        boolean isExisted=false;

        if (( database ==null)||!(database.isOpen())) return false;
        if ((word==null) || (word.length()==0)) return false;

        // Uses = under the column's default collation, so the match is case-sensitive and Apple
        // does not find apple.
        String selectSql=String.format("SELECT %s, %s FROM %s WHERE %s = ?", "_id", "word", "words", "word");
        String[] selectionArg = {word};
        Cursor cursor=null;

        try{
            cursor= database.rawQuery(selectSql, selectionArg);
            // True when at least one row matches.
            isExisted=cursor.moveToFirst();
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            //Must close cursor even though exception happens.
            if(cursor != null) cursor.close();
        }

        return isExisted;
    }

    public int getWordCount(){
        if (( database ==null)||!(database.isOpen())) return 0;

        int count = 0;
        String selectSql=String.format("SELECT COUNT(*) FROM %s", "words");
        Cursor cursor=null;

        try{
            cursor= database.rawQuery(selectSql, null);
            // On a fresh cursor moveToNext moves to the first row, the same as moveToFirst.
            if (cursor.moveToNext())
            {
                count=cursor.getInt(0);
            }
        }
        catch(Exception e){
            e.printStackTrace();
        }
        finally{
            //Must close cursor even though exception happens.
            if(cursor != null) cursor.close();
        }

        // 0 for an unopened database or a failed query.
        return count;
    }

    public boolean removeWord(String word){
        boolean isSuccess=false;

        if (( database ==null)||!(database.isOpen())) return isSuccess;
        if ((word==null) || (word.length()==0)) return isSuccess;

        // An absent word counts as already removed, returning true without a delete.
        if (!containsWord(word)) return true;
        else{
            int numberOfDeletedRecord;
            String where = String.format("%s = ?", "word");
            String[] whereArgs = { word };
            // Deletes every row equal to the word, not just one.
            numberOfDeletedRecord= database.delete("words", where, whereArgs);
            if (numberOfDeletedRecord > 0) isSuccess=true;
        }

        return isSuccess;
    }

    public void open(){
        // Reuses an open handle, so repeated calls do not reopen.
        if (( database ==null)||!(database.isOpen())){
            database = dbHelper.getWritableDatabase();
        }
    }

    public boolean deleteAll(){
        int numberOfDeletedRecord;

        if (( database ==null)||!(database.isOpen())) return false;
        numberOfDeletedRecord=database.delete("words", null, null);
        // Clearing an already empty table returns false, because no rows were deleted.
        return (numberOfDeletedRecord>0);
    }
}
