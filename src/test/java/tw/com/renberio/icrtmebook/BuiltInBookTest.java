package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.GridView;

import com.ralvotra.icrt.test1.R;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.stubserver.StubServer;

/** A new user's shelf holds the built-in books; the first one downloads from the server where the reader opens it. */
@RunWith(RobolectricTestRunner.class)
public class BuiltInBookTest {

    @After
    public void tearDown() {
        StubServer.stop();
    }

    @Test
    public void aBuiltInBookDownloadsToTheShelfsFolder() throws Exception {
        new BookDatabase(RuntimeEnvironment.getApplication(), "bookshelf.sqlite").openDatabase();  // a new user's shelf
        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        StubServerSupport.start(main);
        Activity home = Robolectric.buildActivity(RenberioHomeActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ShadowLooper.idleMainLooper();
        GridView grid = home.getFragmentManager().findFragmentByTag("Bookshelf").getView().findViewById(R.id.gridview);
        int position = 0;
        while (!"BI000001".equals(((EBook) grid.getAdapter().getItem(position)).bid)) position++;

        grid.getAdapter().getView(position, null, grid).findViewById(R.id.btn_download_cover).performClick();
        File book = new File(StorageHelper.getStoragePath(home), "BI000001/DI000001-01-03.syd");
        StubServerSupport.await(book::exists);
        assertTrue(book.getPath(), book.exists());
    }
}
