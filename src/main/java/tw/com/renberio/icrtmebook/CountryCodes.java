/*
 * Static helpers for phone country codes: one pulls a plus-sign code out of a list entry, and two
 * test a string for a leading plus or for +886.
 */
package tw.com.renberio.icrtmebook;

public class CountryCodes {

    /**
     * Returns the plus sign and the digits right after it, e.g. "Japan +81" gives "+81", and a
     * lone '+' gives "+". A null array, an out-of-range pos or an entry without '+' falls back to
     * "+886".
     */
    public static String getCountryCode(String[] items, int pos) {
        if (items != null && pos >= 0 && pos < items.length) {
            String str = items[pos];
            int idx = str.indexOf('+');
            if (idx >= 0) {
                int i = idx + 1;
                while (i < str.length()) {
                    char ch = str.charAt(i);
                    if (ch >= '0' && ch <= '9')
                        i++;
                    else
                        break;
                }
                return str.substring(idx, i);
            }
        }
        return "+886";
    }

    public static boolean hasPlusPrefix(String str) {
        return str != null && str.length() > 0 && '+' == str.charAt(0);
    }

    public static boolean isTaiwanCode(String str) {
        return str != null && 0 == str.compareTo("+886");
    }
}
