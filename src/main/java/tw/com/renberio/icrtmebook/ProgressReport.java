/*
 * Builds JSON array strings: one progress entry per book from BookDatabase, and one entry per word
 * updated in WordDatabase after a given date. Entries are joined with commas as they are built and
 * wrapped in brackets at the end. Each method returns null instead of "[]" when it produced no
 * entry. A book's percent comes from a cached value, a fixed -1, or correct quiz answers over a
 * question count, depending on its type.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.renberio.mebookv3.AbstractBookData;
import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.PathDbHelper;
import tw.com.renberio.mebookv3.QuizHistoryDao;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.WordDatabase;

public class ProgressReport {
    /**
     * Type 1, 4 and 7 books use a cached percent, and types 5 and 6 get -1. Type 3 is computed
     * from two databases, and any other type adds no entry.
     */
    public static String bookProgressJson(Context ctx) {
        BookDatabase bookDB = BookDatabase.getInstance();
        List<EBook> ebooks = bookDB.getAllBooks();

        // Stays empty until the first entry is added, which is how each branch decides whether to
        // prepend a comma.
        String strJson = "";
        for (EBook eBook : ebooks) {
            int correct = 0;
            int totalCount = 0;
            if (1 == eBook.eBookType ||
                    7 == eBook.eBookType ||
                    4 == eBook.eBookType) {
                // Joins the storage root, a folder named by the book id, and a file named from the
                // delivery id with the -01-03.syd suffix.
                String bookFilePath = String.format("%s/%s/%s-01-03.syd",
                        StorageHelper.getStoragePath(ctx),
                        eBook.bid,
                        eBook.deliveryId);
                correct = AbstractBookData.getCachedPercent(bookFilePath);
                JSONObject jsonItem = new JSONObject();
                try {
                    jsonItem.put("bookid", eBook.bid);
                    jsonItem.put("percent", correct);
                    if (strJson.length() == 0) {
                        strJson = jsonItem.toString();
                    } else {
                        strJson = strJson + "," + jsonItem.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (6 == eBook.eBookType || 5 == eBook.eBookType) {
                // no progress is tracked for these book types
                JSONObject jsonItem = new JSONObject();
                try {
                    jsonItem.put("bookid", eBook.bid);
                    jsonItem.put("percent", -1);
                    if (strJson.length() == 0) {
                        strJson = jsonItem.toString();
                    } else {
                        strJson = strJson + "," + jsonItem.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (3 == eBook.eBookType) {
                // totalCount stays 0 if the path database does not open or the query fails, and
                // that later skips the quiz history lookup.
                PathDbHelper pathDbHelper = new PathDbHelper(ctx, eBook.deliveryId + "-02-01.sqlite", eBook.bid);
                pathDbHelper.ensureOpen();
                if (pathDbHelper.isOpen()) {
                    SQLiteDatabase db = pathDbHelper.getDatabase();
                    if (null != db) {
                        Cursor cursor = null;
                        try {
                            // Counts sequence rows whose table column holds any of the four
                            // listening and reading section names. The brackets quote the column
                            // named table.
                            cursor = db.rawQuery(
                                    "SELECT COUNT(*) from sequence WHERE [table] = ? OR [table] = ? OR [table] = ? OR [table] = ? ",
                                    new String[]{
                                            "listening_independent",
                                            "listening_integrated",
                                            "reading_independent",
                                            "reading_integrated"
                                    });
                            if (cursor.moveToNext()) {
                                totalCount = cursor.getInt(0);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // Closing the cursor in finally releases it even when the query
                            // throws.
                            if (null != cursor)
                                cursor.close();
                        }
                    }
                    pathDbHelper.close();
                }

                // The quiz history database is opened only when there are questions to score
                // against.
                if (totalCount > 0) {
                    String quizDbName = eBook.bid + "-quizhistory.sqlite";
                    QuizHistoryDao quizHistoryDao = new QuizHistoryDao(ctx, quizDbName);
                    quizHistoryDao.open();
                    correct = quizHistoryDao.countCorrect();
                    quizHistoryDao.close2();
                }

                JSONObject jsonItem = new JSONObject();
                try {
                    jsonItem.put("bookid", eBook.bid);
                    // The cast truncates toward zero, so 7 correct of 20 gives 35. With totalCount
                    // 0, correct is also 0, so 0 * 100.0 / 0 is NaN and the int cast yields 0.
                    int percent = (int) (correct * 100.0 / totalCount);
                    jsonItem.put("percent", percent);
                    if (strJson.length() == 0) {
                        strJson = jsonItem.toString();
                    } else {
                        strJson = strJson + "," + jsonItem.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (strJson.length() > 0)
            strJson = String.format("[%s]", strJson);

        // Returns null rather than an empty string when no book produced an entry.
        return strJson.length() > 0 ? strJson : null;
    }

    /**
     * Lists each word changed after lastModifiedDate with its TimeLatest value (the record's
     * extra) and its degree value (the record's type).
     */
    public static String vocabularyJson(String lastModifiedDate) {
        WordDatabase wordDB = WordDatabase.getInstance();

        // A null date becomes "0", so getWordsUpdatedAfter always receives a value.
        if (lastModifiedDate == null) {
            lastModifiedDate = "0";
        }

        List<String> lstWords = wordDB.getWordsUpdatedAfter(lastModifiedDate);
        if (lstWords == null || lstWords.size() == 0) {
            return null;
        }

        String strJson = "";
        for (int i = 0; i < lstWords.size(); i++) {
            String word = lstWords.get(i);
            // Null or empty words are skipped, as are words for which getWord returns no record.
            // Skipped words add no comma.
            if (word == null || word.length() == 0)
                continue;

            DataRecord dr = wordDB.getWord(word);
            if (dr != null) {
                JSONObject jsonItem = new JSONObject();
                try {
                    jsonItem.put("vocabulary", word);
                    jsonItem.put("TimeLatest", dr.extra);
                    jsonItem.put("degree", dr.type);
                    if ("" == strJson) {
                        strJson = jsonItem.toString();
                    } else {
                        strJson = strJson + "," + jsonItem.toString();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        if (strJson.length() > 0)
            strJson = String.format("[%s]", strJson);

        // Returns null when every listed word was skipped.
        return strJson.length() > 0 ? strJson : null;
    }
}
