package tw.com.renberio.icrtmebook;

import static tw.com.ralvotra.utility.BookFiles.dir;
import static tw.com.ralvotra.utility.BookFiles.text;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import tw.com.ralvotra.utility.BookFiles;
import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.WordBankManager;
import tw.com.renberio.mebookv3.WordDatabase;

/**
 * A small vocabulary book (type 5) for the vocabulary screens' tests, and the stores the app opens
 * for it: the word database and word level table (MainActivity), the word book (VocMainActivity).
 * Levels in the TINFO codes: GEPT in bits 12-15, CEEC 8-11, TOEIC 4-7, word frequency 0-3.
 */
final class VocBook {
    static final String BOOK_ID = "VB5";
    static final String DELIVERY_ID = "VD5";
    static final String NAME = "Word Book";
    static final String[] UNIT1 = {"apple", "book", "music", "read", "story"};
    static final String[] UNIT2 = {"travel", "typhoon", "weather", "word"};

    private VocBook() {
    }

    private static BookFiles.Entry entry(String w, int second, String translation) {
        return text(w, String.format("<org><wavetime=0:%02d:0-0:%02d:5>%s</wavetime></org><trl>%s</trl>", second, second, w, translation));
    }

    /** Writes the book where VocMainActivity and StatisticsActivity look for it. */
    static File write(Context context) throws IOException {
        return write(context, BOOK_ID, DELIVERY_ID);
    }

    /** The same book under another book and delivery id (e.g. a built-in book's). */
    static File write(Context context, String bookId, String deliveryId) throws IOException {
        return BookFiles.write(BookFiles.bookFile(context, bookId, deliveryId), 2,
                text("TINFO", "<sentences>1;apple&1111#2;book&1211#3;music&1122#4;read&1111#5;story&1212#"
                        + "6;travel&2202#7;typhoon&2303#8;weather&2202#9;word&1111#</sentences>"
                        + "<statistics><GEPT><level1>6</level1><level2>3</level2><level3>0</level3><others>0</others></GEPT></statistics>"),
                text("BOOKINFO", "<example>0</example>"),
                dir("Chapter 1",
                        dir("Unit 1",
                                text("TINFO", "menu_id=quiz-u1 audiofile=u1.mp3"),
                                entry("apple", 1, "蘋果"), entry("book", 3, "書"), entry("music", 5, "音樂"),
                                entry("read", 7, "讀"), entry("story", 9, "故事")),
                        dir("Unit 2",
                                entry("travel", 1, "旅行"), entry("typhoon", 3, "颱風"),
                                entry("weather", 5, "天氣"), entry("word", 7, "單字"))));
    }

    /** The word database and the word level table, as MainActivity opens them. */
    static WordDatabase openWordStores(Context context) throws IOException {
        WordDatabase words = new WordDatabase(context);
        words.open();
        WordDatabaseHelper levels = new WordDatabaseHelper(context);
        if (levels.prepareDatabase())
            levels.openDatabase();
        return words;
    }

    /** The book loaded into the catalogue and its word book opened, as VocMainActivity does. */
    static void open(Context context) throws IOException {
        File book = write(context);
        CatalogManager.getInstance().load(book.getPath(), BOOK_ID, 0, 0);
        new WordBankManager(context, BOOK_ID + "-wordbook.sqlite").open();
    }

    static Intent intent(Context context, Class<?> screen) {
        Intent intent = new Intent(context, screen);
        intent.putExtra("BookID", BOOK_ID);
        intent.putExtra("DeliveryID", DELIVERY_ID);
        intent.putExtra("BookName", NAME);
        intent.putExtra("BookTypeNo", 5);
        return intent;
    }

    static void close() {
        CatalogManager.getInstance().reset();
    }
}
