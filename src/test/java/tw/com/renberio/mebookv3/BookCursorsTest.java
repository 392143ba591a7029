package tw.com.renberio.mebookv3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tw.com.ralvotra.utility.BookFiles.dir;
import static tw.com.ralvotra.utility.BookFiles.sentence;
import static tw.com.ralvotra.utility.BookFiles.text;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import tw.com.ralvotra.utility.BookFiles;

public class BookCursorsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        TextCursor.getInstance().reset();
        AudioCursor.getInstance().reset();
        CatalogManager.getInstance().reset();
    }

    @Test
    public void textCursorReadsSentencesSearchesAndKeepsReadMarks() throws Exception {
        File book = BookFiles.write(tmp.newFile("D1-01-03.syd"), 1,
                dir("Chapter 1",
                        text("1-1", sentence(1, "An apple a day.", "一天一蘋果")
                                + sentence(4, "Keeps the doctor away.", "醫生遠離我")),
                        text("1-2", sentence(68, "Good night.", "晚安"))));
        TextCursor cursor = TextCursor.getInstance();
        assertTrue(cursor.load(book.getPath(), "B1", 0, 0));

        assertEquals(3, cursor.getTotal());
        Sentence s = cursor.getItem(2);
        assertEquals("Good night.", s.text);
        assertEquals("晚安", s.translation);
        assertEquals(68f, s.startTime, 0.01f);
        assertEquals("1-2", s.source);
        assertEquals(2, s.index);
        assertEquals(1, cursor.getIndexAtTime(5f));
        assertEquals("1-2", cursor.getSection(2).label);

        ArrayList<AbstractBookData.TimeCode> found = cursor.search("Night");
        assertEquals(1, found.size());
        assertEquals(2, found.get(0).sentenceId);
        assertEquals(0, found.get(0).fromType);
        assertEquals(1, cursor.search("醫生").get(0).fromType);
        assertEquals(0, cursor.search("ight").size());

        assertTrue(cursor.setFlag(0, (byte) 1));
        cursor.saveFlags();
        assertEquals(33, AbstractBookData.getCachedPercent(book.getPath()));
    }

    @Test
    public void audioCursorSplitsTracksWithTheirAudioFiles() throws Exception {
        File book = BookFiles.write(tmp.newFile("D2-01-03.syd"), 2,
                dir("Part 1",
                        text("Track 1", "<audiofile=t1.mp3>" + sentence(0, "Hello.", "你好")),
                        text("Track 2", "<audiofile=t2.mp3>" + sentence(0, "One apple.", "一個")
                                + sentence(3, "Two apples.", "兩個"))));
        AudioCursor cursor = AudioCursor.getInstance();
        assertTrue(cursor.load(book.getPath(), "B2", 0, 0));

        assertEquals(2, cursor.getSectionCount());
        assertEquals("t2.mp3", cursor.getSection(1).audioFile);
        assertEquals("Track 2", cursor.getTrack(1).label);
        assertEquals("Two apples.", cursor.getLineAt(1, 1).text);

        assertTrue(cursor.setSection(1));
        assertEquals(2, cursor.getTotal());
        assertEquals(1, cursor.getIndexAtTime(3.5f));
        ArrayList<AbstractBookData.TimeCode> found = cursor.search("apples", 1);
        assertEquals(1, found.size());
        assertEquals(1, found.get(0).sourceId);
        assertEquals(1, found.get(0).sentenceId);
        assertEquals(0, cursor.search("apples", 0).size());
    }

    @Test
    public void catalogListsWordsWithTheirTextAndLevelCodes() throws Exception {
        File book = BookFiles.write(tmp.newFile("B3.syd"), 2,
                text("TINFO", "<sentences>1;apple&3521#2;pear&0112</sentences>"),
                dir("Chapter 1",
                        dir("Unit 1",
                                text("apple", "<org>apple</org>"),
                                text("pear", "<org>pear</org>"))));
        CatalogManager catalog = CatalogManager.getInstance();
        assertTrue(catalog.load(book.getPath(), "B3", 0, 0));

        assertEquals("B3", catalog.getBookId());
        assertEquals(Arrays.asList("apple", "pear"), catalog.getNames());
        assertEquals("<org>pear</org>\u0000", catalog.loadText(" pear "));
        assertEquals("Unit 1", catalog.getNode("apple").parent.getValue().name);
        assertEquals(3, catalog.getCount("apple"));
        assertEquals(5, catalog.getLevel("apple"));
        assertEquals(2, catalog.getGroup("apple"));
        assertEquals(2, catalog.getIndex("pear"));
        assertEquals(0, catalog.getLevel("banana"));
    }
}
