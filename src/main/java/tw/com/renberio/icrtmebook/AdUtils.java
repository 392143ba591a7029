/*
 * Maps a book id to the ad unit id string resource for its series, and tests book ids for the
 * "_50" suffix and for the built-in books. All three methods are static and keep no state. Book
 * ids are compared without regard to case, except for the suffix test.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;

import com.ralvotra.icrt.test1.R;

public class AdUtils {
    public static String getAdUnitId(Context context, String bid) {
        if(bid == null)
            return context.getString(R.string.ad_unit_id_of_other);
        // Characters 2 to 4 of the id pick the series: for example, "xxIVY01" gives "IVY", which
        // matches "ivy".
        String prefix = bid.substring(2, 5);
        // Ids whose prefix matches no series, and which do not start with "ICRT", fall through to
        // the "other" ad unit.
        int resId = R.string.ad_unit_id_of_other;
        if(prefix.compareToIgnoreCase("ivy") == 0)
            resId = R.string.ad_unit_id_of_ivy;
        else if(prefix.compareToIgnoreCase("ics") == 0)
            resId = R.string.ad_unit_id_of_ics;
        else if(prefix.compareToIgnoreCase("scm") == 0)
            resId = R.string.ad_unit_id_of_scm;
        else if(prefix.compareToIgnoreCase("iic") == 0)
            resId = R.string.ad_unit_id_of_iic;
        else if(prefix.compareToIgnoreCase("sim") == 0)
            resId = R.string.ad_unit_id_of_sim;
        else if(prefix.compareToIgnoreCase("wip") == 0)
            resId = R.string.ad_unit_id_of_wip;
        else if(prefix.compareToIgnoreCase("bns") == 0)
            resId = R.string.ad_unit_id_of_bns;
        else if(prefix.compareToIgnoreCase("tan") == 0)
            resId = R.string.ad_unit_id_of_tan;
        else if(prefix.compareToIgnoreCase("tjp") == 0)
            resId = R.string.ad_unit_id_of_tjp;
        else if(bid.substring(0, 4).compareToIgnoreCase("ICRT") == 0)
            resId = R.string.ad_unit_id_of_icr;
        return context.getString(resId);
    }

    public static boolean hasSuffix50(String bid) {
        if(bid == null)
            return false;
        // An id of exactly "_50" returns false, because the suffix needs at least one character
        // before it.
        if(bid.length() <= 3)
            return false;
        // The comparison is case-sensitive, so "x_50" matches and "x_50" in another case does not.
        return bid.substring(bid.length() - 3).compareTo("_50") == 0;
    }

    public static boolean isBuiltInBook(Context context, String bid) {
        // A bid equal to any of the three built-in book ids from the resources counts as built in.
        return bid.compareToIgnoreCase(context.getString(R.string.buildin_reading_book_bid)) == 0 ||
                bid.compareToIgnoreCase(context.getString(R.string.buildin_voc_book_bid)) == 0 ||
                bid.compareToIgnoreCase(context.getString(R.string.buildin_test_book_bid)) == 0;
    }

}
