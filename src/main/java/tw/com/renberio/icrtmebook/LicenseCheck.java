/*
 * Decides whether the subscription id stored by MainActivity grants access right now. isLicensed
 * checks one id itself and falls back to isSubLicensed, which checks two other ids. Each accepted
 * id also needs a positive epoch time, and both the app time and the current time must not be
 * later than it.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;

import java.util.Calendar;

public class LicenseCheck {
    public static boolean isLicenseExpired(Context context) {
        // Always reports the license as not expired.
        return false;
    }

    public static boolean licenseValid = false;

    public static boolean isLicensed(Context context) {
        String subId = MainActivity.getSubscriptionId();
        if(subId == null || subId.length() == 0)
            return false;
        // Only this one id is tested here; any other id goes on to isSubLicensed.
        if(subId.compareToIgnoreCase("com.ralvotra.icrt.test1.4719180195623") == 0) {
            long epoch = MainActivity.getEpochTime(context);
            // An epoch of zero or less means no limit is known, and control falls through to
            // isSubLicensed.
            if(epoch > 0) {
                long appTime = MainActivity.getAppTime(context);
                long curTime = Calendar.getInstance().getTimeInMillis();
                // Both times count: an app time after the epoch fails even when the clock still
                // reads earlier.
                return appTime <= epoch && curTime <= epoch;
            }
        }
        return isSubLicensed(context);
    }

    public static boolean isSubLicensed(Context context) {
        String subId = MainActivity.getSubscriptionId();
        if(subId == null || subId.length() == 0)
            return false;
        if((subId.compareToIgnoreCase("com.ralvotra.icrt.test1.sub03.4719180234797") == 0) ||
                (subId.compareToIgnoreCase("com.ralvotra.icrt.test1.sub12.4719180234803") == 0)) {
            long epoch = MainActivity.getEpochTime(context);
            if(epoch > 0) {
                long appTime = MainActivity.getAppTime(context);
                long curTime = Calendar.getInstance().getTimeInMillis();
                return appTime <= epoch && curTime <= epoch;
            }
        }
        // Reached for unknown ids and for a non-positive epoch time.
        return false;
    }
}
