package tw.com.renberio.icrtmebook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.ralvotra.icrt.test1.R;

import java.util.function.BooleanSupplier;

import tw.com.renberio.stubserver.StubServer;

/** Starts the stand-in server on the port that the app's renberio_domain_name names; waits for tasks. */
final class StubServerSupport {
    private StubServerSupport() {
    }

    static void start(Context context) throws Exception {
        String domain = context.getString(R.string.renberio_domain_name);
        StubServer.stop();                                  // fresh data for each test
        StubServer.start(Integer.parseInt(domain.substring(domain.indexOf(':') + 1)));
    }

    /** Runs the main looper until the condition holds (a task's background work runs on its own thread). */
    static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
