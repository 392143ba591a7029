/*
 * Builds the HTML shown for reading content in an Android activity that other activities extend.
 * highlightWords walks HTML text word by word and matches the words against an ordered list of
 * WordEntry targets. It wraps each match in a background-colored span. The color comes from
 * styleColor, which reads one 4-bit group of the entry's type, or, when the mode is 4, from
 * levelColor, which looks up the word or one of its stripInflection stems in the WordDatabase
 * singleton. expandWordTypes separately turns #marker# codes into grey labels taken from the app's
 * string resources.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.WordDatabase;

public class ReadingContentBaseActivity extends AppCompatActivity {
    /**
     * One target for highlightWords: text is compared case-insensitively with each candidate
     * token, and type is a packed code whose four 4-bit groups styleColor reads, one group per
     * mode.
     */
    protected class WordEntry {
        String text;
        int type;

        WordEntry(String t, int y) {
            text = t;
            type = y;
        }
    }
    /**
     * Selectable text sizes picked by fontSizeIndex, so the default index 1 selects 180; valid
     * indexes run from 0 to 4.
     */
    protected static final int[] TEXT_SIZES = {160, 180, 200, 220, 240};

    protected int fontSizeIndex = 1;
    protected boolean wordLookupEnabled = false;
    protected int scrollPosition = 0;

    /**
     * None of these flags is read in this class; they hold settings for subclasses.
     */
    protected boolean showPhonetics;
    protected boolean showExamples;
    protected boolean showSynonyms;
    protected boolean showAntonyms;
    protected boolean showIdioms;
    protected boolean showVerbForms;
    protected boolean showNounForms;
    protected boolean showPlurals;
    protected boolean showUsageNotes;
    protected boolean showEtymology;
    protected boolean showCollocations;
    protected boolean showImages;
    protected boolean showAudio;
    protected boolean showTranslations;
    protected boolean showDefinitions;
    protected boolean showSenses;
    protected boolean showGrammar;
    protected boolean showRelatedForms;
    protected boolean showRegister;
    protected boolean showRegionNotes;
    protected boolean showCrossRefs;
    protected boolean showHighlights;
    protected boolean showInlineStyles;
    protected boolean showCompactMode;
    protected boolean autoScroll;
    protected boolean nightMode;
    protected boolean fullScreen;

    /**
     * Returns a hex color with no leading '#' for a type code, or null. The mode chooses which
     * 4-bit group of type to read: 1 reads bits 12-15, 2 reads bits 8-11, 3 reads bits 4-7 and 0
     * reads bits 0-3. A group value n gives a color only when bit n-1 of masks is set. Example:
     * mode 2 with type 0x0300 gives group 3, which needs masks bit 0x4 and then returns d8bd00.
     * Group 0, unlisted group values and any other mode give null.
     */
    private String styleColor(int mode, int type, int masks) {
        if (1 == mode) {
            int pos = getTopGroup(type & 0xF000);
            if (1 == pos) {
                return ((masks & 1) != 0) ? "ebafc9" : null;
            } else if (2 == pos) {
                return ((masks & 2) != 0) ? "ff9974" : null;
            } else if (3 == pos) {
                return ((masks & 4) != 0) ? "d8bd00" : null;
            }
        } else if (2 == mode) {
            int pos = getGroup(type & 0xF00);
            if (1 == pos) {
                return ((masks & 1) != 0) ? "ebafc9" : null;
            } else if (2 == pos) {
                return ((masks & 2) != 0) ? "ff9974" : null;
            } else if (3 == pos) {
                return ((masks & 4) != 0) ? "d8bd00" : null;
            } else if (4 == pos) {
                return ((masks & 8) != 0) ? "a8cc33" : null;
            } else if (5 == pos) {
                return ((masks & 0x10) != 0) ? "33c74c": null;
            } else if (6 == pos) {
                return ((masks & 0x20) != 0) ? "33b9c7" : null;
            }
        } else if (3 == mode) {
            // Mode 3 recognizes only group value 1.
            int pos = getMidGroup(type & 0xF0);
            if (1 == pos) {
                return ((masks & 1) != 0) ? "b98dff" : null;
            }
        } else if (0 == mode) {
            // Mode 0 accepts group values 1 to 8, using all eight mask bits from 0x01 to 0x80.
            int pos = passThrough(type & 0xF);
            if (1 == pos) {
                return ((masks & 1) != 0) ? "ebafc9" : null;
            } else if (2 == pos) {
                return ((masks & 2) != 0) ? "ff9974" : null;
            } else if (3 == pos) {
                return ((masks & 4) != 0) ? "d8bd00" : null;
            } else if (4 == pos) {
                return ((masks & 8) != 0) ? "a8cc33" : null;
            } else if (5 == pos) {
                return ((masks & 0x10) != 0) ? "33c74c": null;
            } else if (6 == pos) {
                return ((masks & 0x20) != 0) ? "33b9c7" : null;
            } else if (7 == pos) {
                return ((masks & 0x40) != 0) ? "3d99ff" : null;
            } else if (8 == pos) {
                return ((masks & 0x80) != 0) ? "9d8bff": null;
            }
        }
        return null;
    }

    /**
     * The caller has already masked the code with 0xF000, so the shift leaves a group number from
     * 0 to 15.
     */
    private int getTopGroup(int code) {
        return code >> 12;
    }

    /**
     * The caller masks with 0xF00 first, so the result is a group number from 0 to 15.
     */
    int getGroup(int code) {
        return code >> 8;
    }

    /**
     * The caller masks with 0xF0 first, so the result is a group number from 0 to 15.
     */
    private int getMidGroup(int code) {
        return code >> 4;
    }

    /**
     * Bits 0-3 need no shift, so the masked code is already the group number.
     */
    private int passThrough(int code) {
        return code;
    }

    /**
     * A null color means no highlight, so the word comes back bare; otherwise the color fills the
     * hex part of a CSS background-color.
     */
    private String wrapHighlight(String color, String word) {
        if (null == color)
            return word;
        return String.format("<span style=\"background-color:#%s;\">%s</span>", color, word);
    }

    /**
     * Like wrapHighlight, but the suffix goes outside the span, so stripped trailing punctuation
     * stays unhighlighted.
     */
    private String wrapHighlightWithSuffix(String color, String word, String suffix) {
        if (null == color)
            return word+suffix;
        return String.format("<span style=\"background-color:#%s;\">%s</span>%s", color, word, suffix);
    }

    /**
     * The stripped leading prefix goes before the span and the suffix after it; with no color the
     * three parts are simply joined.
     */
    private String wrapHighlightWithPrefix(String prefix, String color, String word, String suffix) {
        if (null == color)
            return prefix+word+suffix;
        return String.format("%s<span style=\"background-color:#%s;\">%s</span>%s", prefix, color, word, suffix);
    }

    /**
     * ASCII letters, digits, hyphen and apostrophe form words; any other character, including a
     * non-ASCII letter, ends a token in highlightWords.
     */
    private boolean isWordChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || '-' == c || '\'' == c || (c >= '0' && c <= '9');
    }

    // index of the first tag if it is a closing tag, else -1
    private int indexOfClosingTag(String text) {
        // Only the first '<' is examined: the loop stops there whether or not '/' follows, so a
        // closing tag after an opening one is not found. Null, empty, no '<', or a '<' as the last
        // character all give -1.
        if (text == null || 0 == text.length())
            return -1;
        int i = 0;
        int j = -1;
        for (i = 0; i < text.length(); ++i) {
            char c = text.charAt(i);
            if ('<' != c) {
                continue;
            }
            if (i < (text.length()-1) && text.charAt(i+1) == '/') {
                j = i;
                break;
            }
            break;
        }
        return j;
    }

    /**
     * Chooses a color by the word's level in the WordDatabase rather than by the entry type. A
     * type from 0 to 7 gives a color only when the masks bit for that type is set. For example,
     * type 3 needs 0x8 and yields d9a0e1. When neither the word nor any stem is found, type stays
     * 0, so the 0x1 color applies.
     */
    private String levelColor(String word, int masks) {
        if (null == word || 0 == word.length())
            return null;
        WordDatabase db = WordDatabase.getInstance();
        // Without a database instance no level can be read, so there is no color.
        if (null == db)
            return null;
        int type = 0;
        String color = null;

        // The exact form is tried first; a null record sends the search to the stems.
        DataRecord r = db.getWord(word);
        if (null == r) {
            // try the stems of all inflection rules, the list ends at a negative entry
            int list[] = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -1};
            // Rules are tried in order and the first stem present in the database supplies the
            // type. Example: for "running", rules 1 to 5 give null; if the rule 6 stem "runn" is
            // absent, rule 7 yields "run".
            for (int i = 0; i < list.length; ++i) {
                if (list[i] < 0)
                    break;
                String stem = stripInflection(word, list[i]);
                if (stem != null) {
                    r = db.getWord(stem);
                    if (null != r) {
                        type = r.type;
                        break;
                    }
                }
            }
        }
        else {
            type = r.type;
        }
        // Each branch returns only when its mask bit is set; otherwise it falls through to the
        // final null, as do types above 7.
        if (0 == type) {
            color = ((masks & 1) != 0) ? "a5bb78": null;
            if (null != color)
                return color;
        } else if (1 == type) {
            color = ((masks & 2) != 0) ? "8bb9ec": null;
            if (null != color)
                return color;
        } else if (2 == type) {
            color = ((masks & 4) != 0) ? "aaa3e6" : null;
            if (null != color)
                return color;
        } else if (3 == type) {
            color = ((masks & 8) != 0) ? "d9a0e1" : null;
            if (null != color)
                return color;
        } else if (4 == type) {
            color = ((masks & 0x10) != 0) ? "ffa4af" : null;
            if (null != color)
                return color;
        } else if (5 == type) {
            color = ((masks & 0x20) != 0) ? "ffa26a" : null;
            if (null != color)
                return color;
        } else if (6 == type) {
            color = ((masks & 0x40) != 0) ? "efc100" : null;
            if (null != color)
                return color;
        } else if (7 == type) {
            color = ((masks & 0x80) != 0) ? "eeff30" : null;
            if (null != color)
                return color;
        }
        return null;
    }

    /**
     * Only lowercase vowels count, so stripInflection's doubled-letter rules treat an uppercase
     * vowel as a consonant.
     */
    private boolean isVowel(char c) {
        return ('a' == c) || ('e' == c) || ('i' == c) || ('o' == c) || ('u' == c);
    }

    /**
     * Scans backwards for the last '<' not followed by '/', which is the start of the last opening
     * tag, and returns its index or -1. highlightWords uses this to pull an already written
     * opening tag into a span.
     */
    private int lastOpeningTagIndex(String text) {
        if (text == null || 0 == text.length())
            return -1;

        int i = 0;
        int last = -1;
        for (i = text.length()-1; i >= 0; --i) {
            char c = text.charAt(i);
            if ('<' != c)
                continue;
            int k = i + 1;
            // A '<' in the final position has no following character and is skipped.
            if (k < text.length() && text.charAt(k) != '/') {
                last = i;
                break;
            }
        }
        return last;
    }

    /**
     * Replaces each known #marker# with its label from string resources, shown in a grey e0e0e0
     * span followed by a space; text between markers is copied unchanged. Example: "#n#dog"
     * becomes the noun label span, a space, then "dog". Null or empty input returns null, and text
     * with no '#' comes back as a copy of itself.
     */
    protected String expandWordTypes(String text) {
        if (null == text || 0 == text.length()) {
            return null;
        }
        String result = "";
        int last = 0;

        // last marks how far text has been consumed, and each pass searches for the next '#' from
        // there.
        while (true) {
            int i = text.indexOf("#", last);
            if (i < 0)
                break;
            if (i > last)
                result += text.subSequence(last, i);

            String tmp = null;
            // Each branch advances last by exactly its marker's length, so the character after the
            // closing '#' is the next one copied; a marker's spelling and its length must change
            // together.
            if (text.startsWith("#n#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_noun));
            } else if (text.startsWith("#v#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_verb));
            } else if (text.startsWith("#pt#", i)) {
                last = i + 4;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_verb_pt));
            } else if (text.startsWith("#pp#", i)) {
                last = i + 4;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_verb_pp));
            } else if (text.startsWith("#Ving#", i)) {
                last = i + 6;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_verbing));
            } else if (text.startsWith("#3rdPersonV#", i)) {
                last = i + 12;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_verb_3rdpersion));
            } else if (text.startsWith("#adj#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_adj));
            } else if (text.startsWith("#adv#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_adv));
            } else if (text.startsWith("#pron#", i)) {
                last = i + 6;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_pron));
            } else if (text.startsWith("#prep#", i)) {
                last = i + 6;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_prep));
            } else if (text.startsWith("#conj#", i)) {
                last = i + 6;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_conj));
            } else if (text.startsWith("#interj#", i)) {
                last = i + 8;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_interj));
            } else if (text.startsWith("#C#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_countable));
            } else if (text.startsWith("#U#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_uncountable));
            } else if (text.startsWith("#I#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_intransitive));
            } else if (text.startsWith("#T#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_transitive));
            } else if (text.startsWith("#P#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_plural));
            } else if (text.startsWith("#S#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_singular));
            } else if (text.startsWith("#A#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_attribute));
            } else if (text.startsWith("#F#", i)) {
                last = i + 3;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_predicate));
            } else if (text.startsWith("#abbrev#", i)) {
                last = i + 8;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_abbreviate));
            } else if (text.startsWith("#AmE#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_america_english));
            } else if (text.startsWith("#BrE#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_british_english));
            } else if (text.startsWith("#bibl#", i)) {
                last = i + 6;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_bible));
            } else if (text.startsWith("#cap#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_cap));
            } else if (text.startsWith("#comb#", i)) {
                last = i + 6;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_combo));
            } else if (text.startsWith("#comparative#", i)) {
                last = i + 13;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_comparative));
            } else if (text.startsWith("#formal#", i)) {
                last = i + 8;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_formal));
            } else if (text.startsWith("#informal#", i)) {
                last = i + 10;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_informal));
            } else if (text.startsWith("#num#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_number));
            } else if (text.startsWith("#determiner#", i)) {
                last = i + 12;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_determiner));
            } else if (text.startsWith("#art#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_article));
            } else if (text.startsWith("#aux#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_aux_verb));
            } else if (text.startsWith("#VR#", i)) {
                last = i + 4;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_org_verb));
            } else if (text.startsWith("#superlative#", i)) {
                last = i + 13;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_superlative));
            } else if (text.startsWith("#conjugation#", i)) {
                last = i + 13;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_conjugation));
            } else if (text.startsWith("#phr#", i)) {
                last = i + 5;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_phrase));
            } else if (text.startsWith("#slang#", i)) {
                last = i + 7;
                tmp = String.format("<span style=\"background-color:#%s;\">%s</span> ", "e0e0e0", getString(R.string.wordtype_slang));
            } else {
                // unknown tag: copy it through unchanged
                last = i + 1;
                // An unrecognized pair such as "#x1#" is copied with both '#' signs, and scanning
                // resumes after the second one, so that '#' cannot open another marker.
                int next = text.indexOf("#", last);
                if (next > 0) {
                    last = next + 1;
                    result += text.subSequence(i, last);
                }
                continue;
            }
            // Only known markers get here; unknown ones already continued the loop.
            result += tmp;
        }
        // Copies whatever follows the last marker.
        if (last < text.length()) {
            result += text.substring(last);
        }
        return result;
    }

    /**
     * Returns a candidate stem for the word under one inflection rule, or null when the rule does
     * not apply. Suffixes match case-insensitively, but the stem keeps the word's own case. Rules:
     * 1 drops 's, 2 drops s', 3 drops s, 4 drops es, 5 turns ies into y, 6 drops ing, 7 drops a
     * doubled consonant plus ing, 8 turns ing into e, 9 turns ed into e, 10 drops ed, 11 drops a
     * doubled consonant plus ed, and 12 turns ied into y.
     */
    protected String stripInflection(String word, int type) {
        if (null == word)
            return null;

        int len = word.length();
        // Words of three letters or fewer give no stem, which also keeps every substring(len-3)
        // below in range.
        if (len <= 3)
            return null;

        int start = 0;
        int mid = 0;

        String temp = null;

        switch (type) {
            case 3: {
                return (word.substring(len-1).compareToIgnoreCase("s") == 0) ? word.substring(0, len-1): null;
            }

            case 4: {
                return (word.substring(len-2).compareToIgnoreCase("es") == 0) ? word.substring(0, len-2): null;
            }

            // Example: "cities" gives "cit" plus "y", which is "city".
            case 5: {
                start = len - 3;
                temp = word.substring(start);
                return (temp.compareToIgnoreCase("ies") == 0) ? word.substring(0, start) + "y": null;
            }

            case 1: {
                return (word.substring(len-2).compareToIgnoreCase("'s") == 0) ? word.substring(0, len-2): null;
            }

            case 2: {
                return (word.substring(len-2).compareToIgnoreCase("s'") == 0) ? word.substring(0, len-2): null;
            }

            case 6: {
                start = len - 3;
                temp = word.substring(start);
                return (temp.compareToIgnoreCase("ing") == 0) ? word.substring(0, start): null;
            }

            // Example: "making" gives "mak" plus "e", which is "make".
            case 8: {
                start = len - 3;
                temp = word.substring(start);
                return (temp.compareToIgnoreCase("ing") == 0) ? word.substring(0, start) + "e": null;
            }

            // Needs at least six letters.
            case 7: {
                if (len <= 5)
                    return null;
                temp = word.substring(len-3);
                if (temp.compareToIgnoreCase("ing") != 0)
                    return null;
                // Example: "running" has length 7, and indexes 3 and 2 are both 'n', a consonant,
                // so the result is "run".
                mid = len - 4;
                char mc = word.charAt(mid);
                // doubled consonant before the suffix
                if (mc == word.charAt(len-5) && !isVowel(mc))
                    return word.substring(0, mid);
                return null;
            }

            case 10: {
                start = len - 2;
                temp = word.substring(start);
                return (temp.compareToIgnoreCase("ed") == 0) ? word.substring(0, start): null;
            }

            // Example: "hoped" gives "hop" plus "e", which is "hope"; rule 10 gives "hop" for the
            // same word.
            case 9: {
                start = len - 2;
                temp = word.substring(start);
                return (temp.compareToIgnoreCase("ed") == 0) ? word.substring(0, start) + "e": null;
            }

            case 11: {
                start = len - 2;
                temp = word.substring(start);
                if (temp.compareToIgnoreCase("ed") != 0)
                    return null;
                if (len <= 4)
                    return null;
                // Example: "stopped" has length 7, and indexes 4 and 3 are both 'p', so the result
                // is "stop"; four-letter words are rejected just above.
                mid = len - 3;
                char mc = word.charAt(mid);
                // doubled consonant before the suffix
                if (mc == word.charAt(len-4) && (!isVowel(mc)))
                    return word.substring(0, mid);
                return null;
            }

            // Example: "cried" gives "cr" plus "y", which is "cry".
            case 12: {
                start = len - 3;
                temp = word.substring(start);
                return (temp.compareToIgnoreCase("ied") == 0) ? word.substring(0, start) + "y": null;
            }

            // Any other rule number yields no stem.
            default:
                return null;
        }
    }

    // Walks the html text and wraps the words listed in "words" (in order) with colored spans.
    protected String highlightWords(String text,
                                 ArrayList<WordEntry> words,
                                 int wordType,
                                 int highlightMask) {
        // Returns null for null text, and the text unchanged when there is no word list. Entries
        // are consumed strictly in list order: index i moves on only after words[i] is found, so a
        // text word is never compared with later entries. A wordType of 4 colors by levelColor and
        // other values go through styleColor. A highlightMask of 0 writes no colors but still
        // advances through the list.
        if (null == text)
            return null;

        if (null == words)
            return text;

        // temp holds pending words, joined by single spaces, so that a multi-word entry can match.
        // original holds the same pending text with its inline tags as they appear in the HTML,
        // and is written instead of temp whenever it is non-empty.
        String temp = "";
        String original = "";
        String output = "";
        // i indexes the next entry in words; cur is the scan position in text.
        int i = 0;
        int cur = 0;
        // combine is set when tags split a word, so the next fragment is appended with no space.
        // atEnd is set once a scan runs off the end of text and ends the main loop.
        boolean combine = false;
        boolean atEnd = false;

        // Each pass handles one token starting at cur: a word, a tag, or a single other character;
        // the pass ends with cur += 1 and temp = s.
        while (cur < text.length()) {
            char c = text.charAt(cur);
            String s;
            wordBlock:
            {
                // A word token runs over word characters and '.', so "U.S." or a word with its
                // trailing period forms one token; a trailing period is later stripped as a
                // suffix.
                if (isWordChar(c)) {
                    int end = cur;
                    while (isWordChar(c) || '.' == c) {
                        end++;
                        if (end >= text.length()) {
                            atEnd = true;
                            break;
                        }
                        c = text.charAt(end);
                    }

                    // Joins the new word to the pending text: directly after a tag split,
                    // otherwise with one space. For example, pending "ice" plus "cream" gives "ice
                    // cream".
                    if (temp.length() > 0) {
                        if (combine) {
                            temp = temp + text.substring(cur, end);
                            original = original + text.substring(cur, end);
                            combine = false;
                            s = temp;
                        }
                        else {
                            s = temp + " " + text.substring(cur, end);
                            if (original.length() > 0) {
                                original = original + " " + text.substring(cur, end);
                            }
                            temp = s;
                        }
                    }
                    else {
                        s = text.substring(cur, end);
                    }

                    // When tags follow the word directly, peeks past them to see whether the word
                    // continues; a token ending in '.' skips this.
                    if ('<' == c && (s.charAt(s.length()-1) != '.')) {
                        // look ahead over the tags following the word
                        cur = end;
                        // Runs through adjacent tags such as "</b></i>" and stops at a '>' not
                        // followed by '<'.
                        while (c != '>' || (cur + 1 < text.length() && '<' == text.charAt(cur + 1))) {
                            cur++;
                            if (cur >= text.length()) {
                                atEnd = true;
                                break;
                            }
                            c = text.charAt(cur);
                        }
                        char next;
                        if (!atEnd) {
                            cur++;
                            if (cur < text.length())
                                next = text.charAt(cur);
                            else
                                next = '\0';
                        } else {
                            next = '\0';
                        }
                        // phrase is the run of tags; a <br> or <phonetic> among them always ends
                        // the word.
                        String phrase = text.substring(end, cur);
                        if (!phrase.contains("<br>") && !phrase.contains("<phonetic>")) {
                            // Example: in "run<b>ning</b>", next is 'n', so "run<b>" is kept in
                            // original and the next pass appends "ning" with combine set.
                            if (isWordChar(next)) {
                                // the word continues after the tags
                                if (0 == original.length())
                                    original = s;
                                original = original + phrase;
                                // Steps back one so that the cur += 1 at the end of the pass lands
                                // on the first character after the tags.
                                cur--;
                                combine = true;
                                break wordBlock;
                            }
                            // A space after the tags means the word ended; setting original here
                            // makes the tag branch below append these tags to original instead of
                            // to output.
                            if (' ' == next && 0 == original.length())
                                original = s;
                        }
                        // The peek only looked ahead; cur is reset to end further down and the
                        // tags are then handled by the tag branch.
                        c = '<';
                    }

                    // Compares against the current entry only; once the list is used up, every
                    // further word is copied through.
                    String t = s.toLowerCase();
                    WordEntry e;
                    if (i < words.size())
                        e = words.get(i);
                    else
                        e = null;
                    if (null == e) {
                        output += s;
                    }
                    else if (t.compareToIgnoreCase(e.text) != 0) {
                        // The token differs from the entry, so trailing punctuation, leading
                        // punctuation and possessive endings are stripped in turn, and the entry
                        // is retried after each step. The outer loop body runs once, since every
                        // path either sets eaten or breaks at its end.
                        boolean eaten = false;
                        String word = s;
                        while (!eaten) {
                            char last = t.charAt(t.length()-1);
                            String suffix = "";
                            // strip trailing punctuation and digits
                            while ('.' == last || '-' == last || '\'' == last || (last >= '0' && last <= '9')) {
                                t = t.substring(0, t.length()-1);
                                word = word.substring(0, word.length()-1);
                                if (original.length() > 0) {
                                    original = original.substring(0, original.length()-1);
                                }
                                // Stripped characters collect in suffix in their original order
                                // and are written after the span.
                                suffix = last + suffix;
                                if (t.length() != 0) {
                                    // Example: with entry "cat" and token "cat.", t becomes "cat"
                                    // and suffix becomes ".", so the span holds "cat" with "."
                                    // after it.
                                    if (t.compareToIgnoreCase(e.text) == 0) {
                                        ++i;
                                        String highlightColor = null;
                                        if (highlightMask != 0) {
                                            if (4 == wordType) {
                                                highlightColor = levelColor(t, highlightMask);
                                            } else {
                                                highlightColor = styleColor(wordType, e.type, highlightMask);
                                            }
                                        }
                                        if (original.length() > 0) {
                                            if (highlightColor != null) {
                                                // Here original starts inside a tag pair whose
                                                // opening tag was already written. For example,
                                                // output ends with "<b>" and original is
                                                // "run</b>ning". Everything in output from that
                                                // opening tag on is moved into the span, so the span
                                                // holds the whole pair.
                                                if (indexOfClosingTag(original) >= 0) {
                                                    int p = lastOpeningTagIndex(output);
                                                    if (p >= 0) {
                                                        String tempOutput = output.substring(p);
                                                        output = output.substring(0, p);
                                                        original = tempOutput + original;
                                                    }
                                                }
                                                output += wrapHighlightWithSuffix(highlightColor, original, suffix);
                                            }
                                            else
                                                output = output + original + suffix;
                                            original = "";
                                            eaten = true;
                                            temp = "";
                                            break;
                                        }
                                        if (highlightColor != null)
                                            output += wrapHighlightWithSuffix(highlightColor, word, suffix);
                                        else
                                            output += s;
                                        eaten = true;
                                        temp = "";
                                        break;
                                    }
                                    // Unless an apostrophe was just removed from a token now
                                    // ending in 's', stripping goes on with the new last
                                    // character; the loop ends at the first character that is not
                                    // stripped.
                                    if ('\'' != last || 's' != t.charAt(t.length()-1)) {
                                        last = t.charAt(t.length()-1);
                                        continue;
                                    }
                                    // Plural possessive: token "boys'" against entry "boy" also
                                    // drops the 's', giving a span "boy" followed by "s'".
                                    String newt = t.substring(0, t.length()-1);
                                    if (newt.compareToIgnoreCase(e.text) != 0) {
                                        last = t.charAt(t.length()-1);
                                        continue;
                                    }
                                    word = word.substring(0, word.length()-1);
                                    if (original.length() > 0) {
                                        original = original.substring(0, original.length()-1);
                                    }
                                    suffix = "s" + suffix;
                                    i++;
                                    String highlightColor = null;
                                    if (highlightMask != 0) {
                                        if (4 == wordType) {
                                            highlightColor = levelColor(newt, highlightMask);
                                        } else {
                                            highlightColor = styleColor(wordType, e.type, highlightMask);
                                        }
                                    }
                                    if (original.length() > 0) {
                                        if (null != highlightColor) {
                                            if (indexOfClosingTag(original) >= 0) {
                                                int p = lastOpeningTagIndex(output);
                                                if (p >= 0) {
                                                    String tempOutput = output.substring(p);
                                                    output = output.substring(0, p);
                                                    original = tempOutput + original;
                                                }
                                            }
                                            output = output + wrapHighlightWithSuffix(highlightColor, original, suffix);
                                        }
                                        else
                                            output = output + original + suffix;
                                        original = "";
                                        temp = "";
                                    }
                                    else {
                                        if (null != highlightColor)
                                            output = output + wrapHighlightWithSuffix(highlightColor, word, suffix);
                                        else
                                            output += s;
                                        temp = "";
                                    }
                                    t = newt;
                                }
                                else {
                                    // only punctuation, nothing to match
                                    output += s;
                                    original = "";
                                    temp = "";
                                }
                                // Reached after the plural possessive match or when only stripped
                                // characters remained; either way this token is done.
                                eaten = true;
                                break;
                            }

                            String prefix;
                            // Next, leading punctuation and digits are removed from the token
                            // already shortened at its end, and the entry is retried after each
                            // removal.
                            if (!eaten && t.length() > 0) {
                                // strip leading punctuation and digits
                                char first = t.charAt(0);
                                prefix = "";
                                while ('.' == first || '-' == first || '\'' == first || (first >= '0' && first <= '9')) {
                                    t = t.substring(1);
                                    word = word.substring(1);
                                    prefix = prefix + first;
                                    // Nothing is left, so the token is written as it was.
                                    if (0 == t.length()) {
                                        output += s;
                                        original = "";
                                        eaten = true;
                                        temp = "";
                                        break;
                                    }
                                    // Example: with entry "cause" and token "'cause", the prefix
                                    // "'" is written before the span.
                                    if (t.compareToIgnoreCase(e.text) == 0) {
                                        ++i;
                                        String highlightColor = null;
                                        if (highlightMask != 0) {
                                            if (4 == wordType) {
                                                highlightColor = levelColor(t, highlightMask);
                                            } else {
                                                highlightColor = styleColor(wordType, e.type, highlightMask);
                                            }
                                        }
                                        if (original.length() > 0) {
                                            if (highlightColor == null) {
                                                output = output + prefix + original + suffix;
                                            }
                                            else {
                                                if (indexOfClosingTag(original) >= 0) {
                                                    int p = lastOpeningTagIndex(output);
                                                    if (p >= 0) {
                                                        String tempOutput = output.substring(p);
                                                        output = output.substring(0, p);
                                                        original = tempOutput + original;
                                                    }
                                                }
                                                output = output + wrapHighlightWithPrefix(prefix, highlightColor, original, suffix);
                                            }
                                        }
                                        else if (highlightColor == null) {
                                            output += s;
                                        }
                                        else {
                                            output = output + wrapHighlightWithPrefix(prefix, highlightColor, word, suffix);
                                        }
                                        temp = "";
                                        eaten = true;
                                        break;
                                    }
                                    first = t.charAt(0);
                                }
                            }
                            else {
                                prefix = "";
                            }

                            // Singular possessive: token "John's" against entry "john" puts "John"
                            // in the span and "'s" after it.
                            if (!eaten && t.length() > 2 && t.substring(t.length()-2).compareToIgnoreCase("'s") == 0) {
                                String stem = t.substring(0, t.length()-2);
                                if (stem.compareToIgnoreCase(e.text) == 0) {
                                    word = word.substring(0, word.length()-2);
                                    i++;
                                    String highlightColor = null;
                                    if (highlightMask != 0) {
                                        highlightColor = (4 == wordType) ? levelColor(stem, highlightMask) : styleColor(wordType, e.type, highlightMask);
                                    }
                                    if (null != highlightColor)
                                        output = output + String.format("%s<span style=\"background-color:#%s;\">%s</span>'s%s", prefix, highlightColor, word, suffix);
                                    else
                                        output += s;
                                    eaten = true;
                                    temp = "";
                                }
                            }

                            if (!eaten) {
                                // keep the word pending, it may form a phrase with the next one
                                temp = s;
                                break;
                            }
                        }
                    }
                    else {
                        // The whole pending text matches the entry case-insensitively, so the
                        // entry is used up and the pending state cleared.
                        ++i;
                        String highlightColor = null;
                        if (highlightMask != 0) {
                            if (4 == wordType) {
                                highlightColor = levelColor(t, highlightMask);
                            } else {
                                highlightColor = styleColor(wordType, e.type, highlightMask);
                            }
                        }
                        if (original.length() > 0) {
                            if (null != highlightColor) {
                                // Same tag regrouping as above: an opening tag already in output
                                // whose closing tag is in original moves into the span.
                                if (indexOfClosingTag(original) >= 0) {
                                    int p = lastOpeningTagIndex(output);
                                    if (p >= 0) {
                                        String tempOutput = output.substring(p);
                                        output = output.substring(0, p);
                                        original = tempOutput + original;
                                    }
                                }
                                output += wrapHighlight(highlightColor, original);
                            }
                            else
                                output += original;
                            original = "";
                        }
                        else {
                            if (null != highlightColor)
                                output += wrapHighlight(highlightColor, s);
                            else
                                output += s;
                        }
                        temp = "";
                    }

                    // The word ran to the end of text; this break leaves the main loop, and any
                    // pending text is written after it.
                    if (atEnd) {
                        break;
                    }
                    // cur returns to the first character after the word, so the peek above
                    // consumed nothing. s carries any unmatched pending text into the branches
                    // below.
                    s = temp;
                    cur = end;
                }
                else {
                    s = temp;
                }

                // Copies a tag through to its '>', or to the end of text if none.
                if ('<' == c) {
                    int end = cur;
                    // skip to closing bracket
                    while (c != '>') {
                        end++;
                        if (end >= text.length()) {
                            atEnd = true;
                            break;
                        }
                        c = text.charAt(end);
                    }
                    String tag = text.substring(cur, end);
                    if ('>' == c)
                        tag = tag + ">";
                    // A <phonetic> element becomes its content in square brackets after a space,
                    // so "<phonetic>abc</phonetic>" gives " [abc]". With no closing tag only " ["
                    // is written, and the content is then copied as ordinary text.
                    if (tag.compareToIgnoreCase("<phonetic>") == 0) {
                        tag = " [";
                        int start = end + 1;
                        int k = text.indexOf("</phonetic>", start);
                        if (k > 0) {
                            tag = " [" + text.substring(start, k) + "]";
                            // 11 is the length of "</phonetic>"; end lands on its '>', so the cur
                            // += 1 at the end of the pass moves past it.
                            k += 11;
                            end = k - 1; // last character of the closing tag
                        }
                    }

                    // While words are pending, the tag joins original so it stays inside any later
                    // span; otherwise it goes straight to output.
                    if (s.length() > 0) {
                        if (0 == original.length())
                            original = s;
                        original = original + tag;
                    } else {
                        output += tag;
                    }
                    if (atEnd) {
                        temp = s;
                        break;
                    }
                    cur = end;
                }
                else {
                    // Any other character ends the pending text: that text is written, preferring
                    // original with its tags, and then the character follows it.
                    if (c != ' ') {
                        if (s.length() > 0) {
                            if (original.length() <= 0)
                                original = s;
                            output += original;
                            s = "";
                            original = "";
                        }
                        output = output + c;
                    }
                    // a space is dropped while a word is pending
                    else if (0 == s.length()) {
                        output = output + c;
                    }
                }
            }

            // Moves past the character or tag just handled and carries the pending text into the
            // next pass.
            cur += 1;
            temp = s;
        }

        // Text still pending when the input ended is written without highlighting.
        if (temp.length() > 0) {
            output += (original.length() > 0) ? original : temp;
        }
        return output;
    }

    /**
     * Adds nothing to the platform lifecycle; the fields above keep their declared values until a
     * subclass sets them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * Only defers to the platform; nothing held by this class needs releasing.
     */
    @Override
    protected void onDestroy () {
        super.onDestroy();
   }
}
