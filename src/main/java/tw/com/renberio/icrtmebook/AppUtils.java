/*
 * Static helpers with no shared state, so they can be called in any order. parseWaveTime reads a
 * leading timing tag into start and end seconds. splitWords and the remove/replace methods turn
 * tagged sentence text into plain words and symbols. wrapHtml builds an HTML page with a font-size
 * style, and the date methods give fixed-width digit timestamps. The rest ask Android about
 * connectivity, package details and the signing certificate's SHA-1, or show a modal dialog with
 * an OK button.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ralvotra.icrt.test1.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class AppUtils
{
    private static boolean isDigit(char c)
    {
        return (c >= '0' && c <= '9');
    }

    /**
     * Letters, apostrophe and hyphen count as part of a word, so "don't" and "V-ing" stay whole.
     * Codes 128 to 255 add the Latin-1 range, while any character above 255 acts as a separator.
     */
    private static boolean isWordChar(char c)
    {
        return ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' ) || '\'' == c || '-' == c || (c >= 128 && c < 256));
    }

    /**
     * The first '<' in the sentence must open a tag of the form <wavetime=M:S:T-M:S:T>. For
     * "<wavetime=1:05:3-1:07:2>" it returns about {65.3, 67.2}. It returns null for null or empty
     * input, when the first '<' does not open that tag, or when a separator is missing.
     */
    public static float [] parseWaveTime(String sentence) {
        boolean failed = true;
        String tag_start = "<wavetime=";
        String tag_end = "</wavetime>";
        float times[] = null;
        if(null == sentence || 0 == sentence.length()) {
            return null;
        }

        times = new float[2];
        // The do/while(false) block lets each failed step break out to the shared failure check;
        // failed is cleared only after both times are stored.
        do {
            // find start tag
            int index_start = sentence.indexOf("<", 0);
            if (index_start < 0) {
                break;
            }
            if (false == sentence.startsWith(tag_start, index_start)) {
                break;
            }
            index_start = index_start + tag_start.length();
            float a = 0.0f;
            float b = 0.0f;
            {
                // parse minute
                int index = sentence.indexOf(":", index_start);
                // indexOf gives -1 when no ':' follows, which ends the parse with a null result.
                if (index <= 0) {
                    break;
                }
                String min = sentence.substring(index_start, index).trim();
                // Each field is trimmed first, but a non-numeric field makes Integer.valueOf throw
                // NumberFormatException, and nothing in this method catches it.
                int i = Integer.valueOf(min);
                a += (i * 60.0f);
                index_start = index + 1;
            }
            {
                // parse second
                int index = sentence.indexOf(":", index_start);
                if (index <= 0) {
                    break;
                }
                String sec = sentence.substring(index_start, index).trim();
                int i = Integer.valueOf(sec);
                a += i;
                index_start = index + 1;
            }
            {
                // parse sub-second
                int index = sentence.indexOf("-", index_start);
                if (index <= 0) {
                    break;
                }
                String sub_sec = sentence.substring(index_start, index).trim();
                int i = Integer.valueOf(sub_sec);
                // The sub-second field is scaled by 0.1 whatever its digit count, so "25" adds 2.5
                // seconds.
                a += (i * 0.1f);
                index_start = index + 1;
            }
            {
                // parse minute
                int index = sentence.indexOf(":", index_start);
                if (index <= 0) {
                    break;
                }
                String min = sentence.substring(index_start, index).trim();
                int i = Integer.valueOf(min);
                b += (i * 60.0f);
                index_start = index + 1;
            }
            {
                // parse second
                int index = sentence.indexOf(":", index_start);
                if (index <= 0) {
                    break;
                }
                String sec = sentence.substring(index_start, index).trim();
                int i = Integer.valueOf(sec);
                b += i;
                index_start = index + 1;
            }
            {
                // parse sub-second
                int index = sentence.indexOf(">", index_start);
                if (index <= 0) {
                    break;
                }
                String sub_sec = sentence.substring(index_start, index).trim();
                int i = Integer.valueOf(sub_sec);
                b += (i * 0.1f);
                index_start = index + 1;
            }
            // find end tag
            int index_end = sentence.indexOf(tag_end, index_start);

            times[0] = a;
            times[1] = b;
            failed = false;
        } while(false);

        if(true == failed) {
            times = null;
        }

        return times;
    }

    /**
     * Keeps runs of word characters and runs of digits and drops every other character. For
     * example, "It costs 1,200 dollars!" gives [It, costs, 1,200, dollars]. Returns null for null
     * or empty input; otherwise the list may be empty.
     */
    public static ArrayList<String> splitWords(String sentence, boolean remove_words_in_brackets) {
        ArrayList<String> words = null;
        if(null == sentence || 0 == sentence.length())
            return null;

        words = new ArrayList<String>();
        for(int i = 0; i < sentence.length(); i++)
        {
            char c = sentence.charAt(i);
            if(isWordChar(c))
            {
                int start = i;
                boolean is_word = true;
                boolean finished = false;
                // Advances i to the first character after the word. finished records that the word
                // reached the end of the sentence, so the outer loop stops once the word is added.
                // Otherwise the outer loop's i++ steps past the character that ended the run.
                while(true == is_word)
                {
                    i++;
                    if(i >= sentence.length())
                    {
                        finished = true;
                        break;
                    }
                    is_word = isWordChar(sentence.charAt(i));
                }
                String w = sentence.substring(start, i);
                // check var/ving/adj?
                boolean is_var_ving_adj = false;
                // The labels match case-sensitively, so "adj" is dropped but "Adj" is kept. With
                // the flag set, "look after sb (N)" yields [look, after, somebody].
                if (true == remove_words_in_brackets) {
                    if ((0 == w.compareTo("V")) ||
                            (0 == w.compareTo("Ving")) ||
                            (0 == w.compareTo("V-ing")) ||
                            (0 == w.compareTo("N")) ||
                            (0 == w.compareTo("adj"))
                            ) {
                        is_var_ving_adj = true;
                    }
                }
                // add word
                if (false == is_var_ving_adj) {
                    // translate sb, sb's, sth, sth's ==> somebody, somebody's, something, something's
                if (true == remove_words_in_brackets && 0 == w.compareToIgnoreCase("sb"))
                    w = "somebody";
                else if (true == remove_words_in_brackets && 0 == w.compareToIgnoreCase("sb's"))
                    w = "somebody's";
                else if (true == remove_words_in_brackets && 0 == w.compareToIgnoreCase("sth"))
                    w = "something";
                else if (true == remove_words_in_brackets && 0 == w.compareToIgnoreCase("sth's"))
                    w = "something's";
                    words.add(w);
                }
                if (true == finished)
                    break;
            }
            else if(isDigit(c))
            {
                int start = i;
                boolean is_digit = true;
                boolean finished = false;
                while(true == is_digit)
                {
                    i++;
                    if(i >= sentence.length())
                    {
                        finished = true;
                        break;
                    }
                    char x = sentence.charAt(i);
                    // Commas continue a number once it has started, so "1,000" stays one token and
                    // a trailing comma, as in "5,", is kept in it.
                    is_digit = isDigit(x) || ',' == x;
                }
                String d = sentence.substring(start, i);
                words.add(d);
                if(true == finished)
                    break;
            }
        }

        return words;
    }

    /**
     * Replaces each of five marked forms, given by code point in the format calls, with character
     * 601 followed by the plain letter. Forms that are absent leave the text unchanged.
     */
    public static String replaceSpecialChars(String sentence)
    {
        String n1 = String.format("n%c", 809); // n + (809)
        String n1t = String.format("%cn", 601); // (601) + n

        String n2 = String.format("%c", 7751); // (7751)
        String n2t = String.format("%cn", 601); // (601) + n

        String l1 = String.format("l%c", 809); // l + (809)
        String l1t = String.format("%cl", 601); // (601) + l

        String l2 = String.format("%c", 7735); // (7735)
        String l2t = String.format("%cl", 601); // (601) + l

        String m1 = String.format("%c", 7747); // (7747)
        String m1t = String.format("%cm", 601); // (601) + m

        // Each contains test checks the original input, while the replacements build up in temp in
        // the order listed.
        String temp = sentence;
        if(sentence.contains(n1))
        {
            temp = temp.replace(n1, n1t);
        }
        if(sentence.contains(n2))
        {
            temp = temp.replace(n2, n2t);
        }
        if(sentence.contains(l1))
        {
            temp = temp.replace(l1, l1t);
        }
        if(sentence.contains(l2))
        {
            temp = temp.replace(l2, l2t);
        }
        if(sentence.contains(m1))
        {
            temp = temp.replace(m1, m1t);
        }
        return temp;
    }

    /**
     * Deletes every <...> span with at least one character inside and adds no spaces, so
     * "a<b>c</b>" becomes "ac". A "<" with no later ">" stays.
     */
    public static String removeHtmlTags(String sentence)
    {
        return sentence.replaceAll("<([^>]+)>", "");
    }
    /**
     * Replaces each phonetic element and its text with one space, so neighbouring words stay
     * apart. An element whose content holds a '<' is not matched.
     */
    public static String removePhoneticTags(String sentence)
    {
        return sentence.replaceAll("<phonetic>([^<]*)</phonetic>", " ");
    }
    /**
     * The lazy match removes each "(...)" up to the nearest ")". Because '.' does not match line
     * breaks, a pair split across lines stays.
     */
    public static String removeParentheses(String sentence)
    {
        return sentence.replaceAll("[(](.*?)[)]", "");
    }
    /**
     * Unlike removeParentheses, the bracketed span becomes a space, so "take[v]off" becomes "take
     * off".
     */
    public static String removeBrackets(String sentence)
    {
        // 去除中括號及其內容
        return sentence.replaceAll("[\\[](.*?)[\\]]", " ");
    }

    /**
     * The doubled %% in the template come out of String.format as literal % signs, and percent
     * sets the body font size, so 120 yields font-size:120%.
     */
    public static String wrapHtml(String sentence, int percent) {
        String style_base = "<style type=\"text/css\">body{font-size:%d%%;line-height:150%%;background-color:transparent;}img{max-width:100%%;}</style>";
        String style = String.format(style_base, percent);
        // handle line wrap
        sentence = sentence.replace("\r\n", "<br>");
        // The sentence is joined after formatting rather than passed to String.format, so any '%'
        // in it stays as text. Only CRLF pairs become <br>; a lone '\n' is left as is.
        return String.format("<html><head>%s</head><body>", style) + sentence + "</body></html>";
    }

    /**
     * Builds a 14-digit yyyyMMddHHmmss string in local time. Calendar months start at 0, hence the
     * + 1. The fixed width lets these strings sort in time order.
     */
    public static String getCurrentDateTime() {
        Calendar c = Calendar.getInstance();
        return String.format(java.util.Locale.getDefault(), "%04d%02d%02d%02d%02d%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
    }

    /**
     * Same layout, cut to the eight date digits.
     */
    public static String getCurrentDate() {
        Calendar c = Calendar.getInstance();
        return String.format(java.util.Locale.getDefault(), "%04d%02d%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    /**
     * Reports false when there is no active network; otherwise reports whether that network is
     * connected.
     */
    public static boolean isNetworkConnected(Context context) {
        boolean ret = false;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(null != ni) {
            ret = ni.isConnected();
        }

        return ret;
    }

    /**
     * The dialog cannot be cancelled by back press or an outside touch, so the OK button is its
     * only way out. The overload below takes a string resource id instead of text.
     */
    public static void showMessage(Context context, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public static void showMessage(Context context, int resid) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(resid);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Returns the versionName from this app's own package info, or null if the lookup throws
     * NameNotFoundException.
     */
    public static String getVersionName(Context context){
        PackageManager manager = context.getPackageManager();
        PackageInfo info = null;
        try {
            info = manager.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String version = null;
        if (null != info) {
            version = info.versionName;
        }
        return version;
    }

    /**
     * A fixed 14-digit value in the same layout as getCurrentDateTime, which sorts below the
     * timestamps that method produces.
     */
    public static String getZeroTimestamp() {
        String zero_timestamp = "00010101000000";
        return zero_timestamp;
    }

    public static String getPackageName(Context context) {
        PackageManager manager = context.getPackageManager();
        return context.getPackageName();
    }

    /**
     * Passes through whatever the package manager reports as this app's installer, which can be
     * null.
     */
    public static String getInstallerPackage(Context context) {
        PackageManager manager = context.getPackageManager();
        String pkg = manager.getInstallerPackageName(context.getPackageName());
        return pkg;
    }

    /**
     * Hashes only the first signing certificate with SHA-1 and returns 40 lowercase hex digits.
     * Returns null when the lookup fails, there are no signatures, or SHA-1 is unavailable.
     */
    public static String getSignatureHash(Context context) {
        String hash = null;
        PackageManager manager = context.getPackageManager();
        Signature[] signatures = null;
        try {
            PackageInfo packageInfo = manager.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            signatures = packageInfo.signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if(null != signatures && signatures.length > 0)
        {
            MessageDigest md = null;
            try {
                md = MessageDigest.getInstance("SHA-1");
                md.update(signatures[0].toByteArray());
                byte[] digest = md.digest();
                StringBuilder builder = new StringBuilder();
                for(byte b: digest) {
                    // %02x on a byte prints its unsigned value, so -1 becomes "ff" and 10 becomes
                    // "0a".
                    builder.append(String.format(Locale.getDefault(), "%02x", b));
                }
                hash = builder.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return hash;
    }
}
