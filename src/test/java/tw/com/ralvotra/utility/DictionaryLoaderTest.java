package tw.com.ralvotra.utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DictionaryLoaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        DictionaryLoader.getInstance().reset();
    }

    @Test
    public void findsEntryByNameAndReadsItsDecipheredData() throws Exception {
        File book = BookFiles.write(tmp.newFile("b.syd"), 2,
                BookFiles.text("TINFO", "<vocs>apple,pear</vocs>"),
                BookFiles.text("Intro", "Hello reader"),
                BookFiles.dir("Unit 1",
                        BookFiles.text("apple", "An apple a day"),
                        BookFiles.text("pear", "A pear")));
        String raw = new String(Files.readAllBytes(book.toPath()), StandardCharsets.UTF_16LE);
        assertFalse(raw.contains("An apple a day"));

        DictionaryLoader loader = DictionaryLoader.getInstance();
        assertTrue(loader.open(book.getPath()));

        ArrayList<ContentItem> items = loader.listEntries();
        assertEquals(2, items.size());
        assertEquals("Intro", items.get(0).title);
        assertFalse(items.get(0).enabled);
        assertEquals("Unit 1", items.get(1).title);
        assertTrue(items.get(1).enabled);
        assertArrayEquals(new String[]{"apple", "pear"}, loader.getVocabularies());

        Node<TableEntry> unit = loader.findDirectory("unit 1");
        Node<TableEntry> apple = loader.findEntryIn("APPLE", unit);
        assertNull(loader.getEntryData(apple));
        assertTrue(loader.loadEntry(apple));
        assertEquals("An apple a day\u0000", new String(loader.getEntryData(apple), StandardCharsets.UTF_16LE));

        assertNull(loader.findEntry("apple"));
        Node<TableEntry> intro = loader.findEntry("intro");
        assertTrue(loader.loadEntry(intro));
        assertEquals("Hello reader\u0000", new String(loader.getEntryData(intro), StandardCharsets.UTF_16LE));
        assertFalse(loader.loadEntry(unit));
    }

    @Test
    public void refusesFileWithoutSignature() throws Exception {
        File file = tmp.newFile("not-a-book.syd");
        Files.write(file.toPath(), new byte[300]);
        assertFalse(DictionaryLoader.getInstance().open(file.getPath()));
        assertFalse(DictionaryLoader.getInstance().open(new File(tmp.getRoot(), "missing.syd").getPath()));
    }
}
