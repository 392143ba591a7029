/*
 * Checks that books fetched through StubServerSupport.download end up on disk in a form the app's
 * own reader classes can parse. Each test downloads one book id. Then outline reads a .syd file
 * from the returned directory: RenberioHeader gives the version and data offset, and
 * PlaceholderTreeBuilder builds the entry tree from that offset. The first lesson's bytes are
 * XOR-decoded with the same version and read as UTF-16LE. setUp starts the StubServer for a fresh
 * Activity and tearDown stops it, once per test.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.ralvotra.utility.Node;
import tw.com.ralvotra.utility.PlaceholderTreeBuilder;
import tw.com.ralvotra.utility.RenberioHeader;
import tw.com.ralvotra.utility.SeekableInputStream;
import tw.com.ralvotra.utility.TableEntry;
import tw.com.ralvotra.utility.XorCipher;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.stubserver.StubServer;

/** Book downloads from the stand-in server: DownloadTask fetches and unpacks them; the app's readers open them. */
@RunWith(RobolectricTestRunner.class)
public class BookFileServerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServerSupport.start(activity);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /** Reads a book file the way the app's readers do: header, entry tree, XOR-ed entry data. */
    private static String outline(String path) throws Exception {
        SeekableInputStream file = new SeekableInputStream(path);
        RenberioHeader header = new RenberioHeader();
        header.readHeader(file, 0);
        PlaceholderTreeBuilder<TableEntry> tree = new PlaceholderTreeBuilder<TableEntry>(header.version) {
            @Override
            protected TableEntry readEntry() {
                return new TableEntry();
            }
        };
        // A false result from parseFile fails the test before any entry is read.
        assertTrue(tree.parseFile(file, header.dataOffset, 0));
        StringBuilder s = new StringBuilder();
        // Each top-level entry becomes its name, a slash for directories and a semicolon, so two
        // units and TINFO give "Unit 1 Good Morning/;Unit 2 On the Road/;TINFO;".
        for (Node<TableEntry> unit : tree.getRoot().getChildren()) {
            s.append(unit.getValue().name).append(TableEntry.isDirectory(unit.getValue()) ? "/" : "").append(';');
        }
        // First child of the first top-level entry, which is Lesson 1 of Unit 1.
        Node<TableEntry> lesson = tree.getRoot().getChildren().get(0).getChildren().get(0);
        byte[] data = new byte[lesson.getValue().dataSize];
        file.seek(lesson.getValue().offset);
        file.read(data);
        file.close();
        // Decoding takes the header's version, the same value given to the tree builder.
        XorCipher.xorBytes(header.version, data);
        String text = new String(data, StandardCharsets.UTF_16LE);
        // Keeps the text up to and including the first "</org>", whose 6 characters are added to
        // the index that indexOf returns.
        return s + " " + lesson.getValue().name + ": " + text.substring(0, text.indexOf("</org>") + 6);
    }

    @Test
    public void downloadedBookOpensWithTheAppsReaders() throws Exception {
        String dir = StubServerSupport.download(activity, "B0000001");
        assertEquals("Unit 1 Good Morning/;Unit 2 On the Road/;TINFO; Lesson 1 Hello: "
                + "<wavetime=0:00:0-0:03:0><org>Good morning, Amy.</org>", outline(dir + "/D0000001-01-03.syd"));
        assertTrue(!new File(StorageHelper.getStoragePath(activity) + "/B0000001.zip").exists());
    }

    @Test
    public void trialEditionHoldsHalfTheBook() throws Exception {
        String dir = StubServerSupport.download(activity, "B0000001_50");
        assertEquals("Unit 1 Good Morning/;TINFO; Lesson 1 Hello: "
                + "<wavetime=0:00:0-0:03:0><org>Good morning, Amy.</org>", outline(dir + "/D0000001-01-03.syd"));
    }
}
