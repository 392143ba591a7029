/*
 * Exercises DownloadTask.unzip on its own, with no download: a zip is written by hand into a
 * temporary folder, unpacked, and the result is checked on disk. The zip is named after the task's
 * id B1, and its entries are expected in a folder of that name beside it.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** DownloadTask unpacks <dir>/<id>.zip into <dir>/<id>/, where the bookshelf reads a book. */
@RunWith(RobolectricTestRunner.class)
public class DownloadUnzipTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * JUnit makes a new instance for each test, so each test gets its own task.
     */
    private final DownloadTask task = new DownloadTask(RuntimeEnvironment.getApplication(), "B1", null, null);

    @Test
    public void unpacksEntriesBesideTheZipAndSkipsEntriesLeavingIt() throws Exception {
        File dir = folder.newFolder("storage");
        File zip = new File(dir, "B1.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("D1-01-03.syd"));
            out.write(new byte[] {1, 2, 3});
            // This entry's name climbs out of the target folder; unzip must not write it beside
            // the zip.
            out.putNextEntry(new ZipEntry("../outside.txt"));
            out.write(new byte[] {9});
        }

        // unzip still reports success even though one entry was skipped.
        assertTrue(task.unzip(zip.getPath()));

        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(dir, "B1/D1-01-03.syd").toPath()));
        assertFalse(new File(dir, "outside.txt").exists());
    }

    @Test
    public void missingZipIsAFailure() throws Exception {
        // This path was never created. Reaching the assertion shows that unzip returned false
        // instead of throwing.
        assertFalse(task.unzip(new File(folder.getRoot(), "none.zip").getPath()));
    }
}
