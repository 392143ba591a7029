package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.stubserver.StubServer;

/** Starts the stand-in server on the port that the app's renberio_domain_name names; waits for tasks. */
final class StubServerSupport {
    private StubServerSupport() {
    }

    static void start(Context context) throws Exception {
        String domain = context.getString(R.string.renberio_domain_name);
        StubServer.stop();                                  // fresh data for each test
        // The port is whatever follows the first ':' in the domain, e.g. "localhost:8080" gives
        // 8080. With no ':', the whole domain is parsed as the number and the parse fails.
        StubServer.start(Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
    }

    /**
     * Downloads a served book with the app's DownloadTask, from the address that BookshelfFragment asks
     * (id + "X": not installed from Google Play), into the folder where the bookshelf unpacks it; returns that folder.
     */
    static String download(Context context, String bid) throws Exception {
        String url = String.format(Locale.getDefault(), context.getString(R.string.url_download_renberio_file),
                context.getString(R.string.renberio_domain_name), bid + "X");
        // The zip lands in storage as the bid plus ".zip"; the returned folder is the same path
        // without ".zip".
        String zip = String.format(Locale.getDefault(), "%s/%s.zip", StorageHelper.getStoragePath(context), bid);
        List<String> result = new ArrayList<>();
        new DownloadTask(context, bid, null, new DownloadTask.DownloadListener() {
            @Override
            public void onDownloadSucceeded(DownloadTask task) {
                result.add("ok");
            }

            @Override
            public void onDownloadFailed(DownloadTask task) {
                result.add("failed");
            }

            @Override
            public void onDownloadCancelled(DownloadTask task) {
                result.add("cancelled");
            }
        }).execute(url, zip);
        await(() -> !result.isEmpty());
        // A failed or cancelled download fails the test here, and the message names which one
        // came.
        assertEquals("ok", result.get(0));
        return StorageHelper.getStoragePath(context) + "/" + bid;
    }

    /** Runs the main looper until the condition holds (a task's background work runs on its own thread). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Waits twenty seconds at most; on timeout it returns without failing, and the caller's
        // assertions then fail.
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Gives the task's background thread time to finish and post its result.
            Thread.sleep(10);
        }
        // Runs the looper once more after the condition holds, so callbacks posted along with the
        // result also run.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
