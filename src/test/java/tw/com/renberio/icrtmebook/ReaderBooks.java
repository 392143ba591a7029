package tw.com.renberio.icrtmebook;

import static tw.com.ralvotra.utility.BookFiles.dir;
import static tw.com.ralvotra.utility.BookFiles.sentence;
import static tw.com.ralvotra.utility.BookFiles.text;

import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.io.IOException;

import tw.com.ralvotra.utility.BookFiles;
import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.TextCursor;

/** Small books for the reader's tests, written in the app's book format and opened the way the catalogue opens them. */
final class ReaderBooks {
    static final String BOOK = "B1";
    static final String DELIVERY = "D1";

    // TINFO sentences: index;word&level code,... (code nibbles GEPT, CEEC, TOEIC, frequency)
    static final String TINFO = "<sentences>0;an&0,apple&2001,a&0,day&3#1;keeps&0,the&0,doctor&1102,away&0#"
            + "2;i&0,like&0,apples&2001</sentences>";

    private ReaderBooks() {
    }

    /** A full-text book: Lesson 1 with items 1-1 (two sentences) and 1-2 (one), opened in TextCursor. */
    static void openTextBook(Context context) throws IOException {
        File file = BookFiles.write(BookFiles.bookFile(context, BOOK, DELIVERY), 1,
                text("TINFO", TINFO),
                dir("Lesson 1",
                        text("1-1", sentence(1, "An apple a day.", "一天一蘋果")
                                + "<voc>apple #n# 蘋果</voc><explain>A proverb.</explain>"
                                + sentence(4, "Keeps the doctor away.", "醫生遠離我")),
                        text("1-2", sentence(8, "I like apples.", "我喜歡蘋果")
                                + "<voc>apple #n# 蘋果</voc><nos>A note.</nos>")));
        TextCursor.getInstance().load(file.getPath(), BOOK, 0, 0);
    }

    /** An audio book: one article with its audio file and a long last sentence, opened in AudioCursor. */
    static File openAudioBook(Context context) throws IOException {
        File file = BookFiles.write(BookFiles.bookFile(context, BOOK, DELIVERY), 1,
                text("TINFO", TINFO),
                dir("Part 1",
                        text("Article 1", "<audiofile=a1.mp3>"
                                + "<wavetime=0:01:0-0:03:0><org>An apple a day.</org><trl>一天一蘋果</trl>"
                                + "<wavetime=0:04:0-30:00:0><org>Keeps the doctor away.</org><trl>醫生遠離我</trl>"),
                        text("Article 2", "<audiofile=a2.mp3>" + sentence(0, "I like apples.", "我喜歡蘋果"))));
        AudioCursor.getInstance().load(file.getPath(), BOOK, 0, 0);
        return new File(file.getParentFile(), "a1.mp3");
    }

    /** The intent the catalogue sends for an item. */
    static Intent readerIntent(Context context, boolean large, int leaf, int sentence) {
        Intent intent = new Intent(context, ReadingContentActivity.class);
        intent.putExtra("BookID", BOOK);
        intent.putExtra("BookDeliveryID", DELIVERY);
        intent.putExtra("LargeReading", large);
        intent.putExtra("LargeLeafIndex", leaf);
        intent.putExtra("SentenceIndex", sentence);
        return intent;
    }

    static void close() {
        TextCursor.getInstance().reset();
        AudioCursor.getInstance().reset();
    }
}
