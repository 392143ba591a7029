/*
 * Checks the reader screen's word helpers directly on an activity built with no intent. The
 * helpers strip one inflection by rule number, wrap listed words in colored background spans
 * chosen by a level code, a source and a mask, and expand word type tags into labeled spans. The
 * words and mark helpers build the inputs and expected spans.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.renberio.mebookv3.WordDatabase;

@RunWith(RobolectricTestRunner.class)
public class ReadingContentBaseActivityTest {
    private ReadingContentBaseActivity reader;

    @Before
    public void setUp() {
        reader = Robolectric.buildActivity(ReadingContentBaseActivity.class).setup().get();
    }

    /**
     * Takes word and type in alternating pairs; WordEntry is an inner class, so each entry needs
     * the reader as its outer instance.
     */
    private ArrayList<ReadingContentBaseActivity.WordEntry> words(Object... wordsAndTypes) {
        ArrayList<ReadingContentBaseActivity.WordEntry> list = new ArrayList<>();
        for (int i = 0; i < wordsAndTypes.length; i += 2)
            list.add(reader.new WordEntry((String) wordsAndTypes[i], (Integer) wordsAndTypes[i + 1]));
        return list;
    }

    private static String mark(String color, String word) {
        return "<span style=\"background-color:#" + color + ";\">" + word + "</span>";
    }

    @Test
    public void stripsEachInflectionByItsRuleOnly() {
        // Each row is rule number, inflected word and expected stem; the word doubles as the
        // failure message.
        String[][] cases = {
                {"1", "apple's", "apple"}, {"2", "boys'", "boy"}, {"3", "cats", "cat"}, {"4", "boxes", "box"},
                {"5", "cities", "city"}, {"6", "reading", "read"}, {"7", "running", "run"}, {"8", "making", "make"},
                {"9", "baked", "bake"}, {"10", "played", "play"}, {"11", "stopped", "stop"}, {"12", "carried", "carry"},
        };
        for (String[] c : cases)
            assertEquals(c[1], c[2], reader.stripInflection(c[1], Integer.parseInt(c[0])));

        // A rule that does not fit the word yields null rather than a stem, and rule 13 matches
        // nothing.
        assertNull(reader.stripInflection("cats", 4));
        assertNull(reader.stripInflection("reading", 7));   // no doubled consonant
        assertNull(reader.stripInflection("sees", 11));
        assertNull(reader.stripInflection("its", 3));       // too short to strip
        assertNull(reader.stripInflection("cats", 13));
    }

    @Test
    public void highlightsWordsPhrasesAndPossessivesInOrder() {
        // word frequency nibble: look after 2, apple 1, cake 3
        String html = reader.highlightWords("I look after the apple's 2cakes.",
                words("i", 0, "look after", 2, "the", 0, "apple", 1, "cakes", 3), 0, 0xFF);
        // The phrase is one span, only the stem of apple's is marked, the digit before cakes stays
        // outside, and level 0 words stay plain.
        assertEquals("I " + mark("ff9974", "look after") + " the " + mark("ebafc9", "apple") + "'s 2"
                + mark("d8bd00", "cakes") + ".", html);
        // A word between HTML tags is marked inside them, not across them.
        assertEquals("<b>" + mark("ebafc9", "apple") + "</b> pie",
                reader.highlightWords("<b>apple</b> pie", words("apple", 1, "pie", 0), 0, 0xFF));

        // the mask leaves out the levels it does not hold; no mask, no highlight
        assertEquals("the apple", reader.highlightWords("the apple", words("the", 0, "apple", 1), 0, 0x2));
        assertEquals("the apple", reader.highlightWords("the apple", words("the", 0, "apple", 1), 0, 0));
        // GEPT, CEEC and TOEIC read their own nibble of the code
        assertEquals(mark("d8bd00", "apple"), reader.highlightWords("apple", words("apple", 0x3000), 1, 0xFF));
        assertEquals(mark("33c74c", "apple"), reader.highlightWords("apple", words("apple", 0x0500), 2, 0xFF));
        assertEquals(mark("b98dff", "apple"), reader.highlightWords("apple", words("apple", 0x0010), 3, 0xFF));
    }

    @Test
    public void colorsByTheMembersFamiliarityFindingTheStemOfAnInflectedWord() {
        WordDatabase database = new WordDatabase(reader);
        database.open();
        database.recordFamiliarity("carry", 3);

        // carried is found through its stem carry, so the familiarity 3 recorded above sets its
        // color under source 4.
        assertEquals("He " + mark("d9a0e1", "carried") + " it",
                reader.highlightWords("He carried it", words("he", 0, "carried", 0, "it", 0), 4, 0x08));
        // an unknown word counts as familiarity 0
        assertEquals(mark("a5bb78", "zebra"), reader.highlightWords("zebra", words("zebra", 0), 4, 0x01));
    }

    @Test
    public void expandsWordTypeTagsAndPassesUnknownTagsThrough() {
        String noun = reader.getString(R.string.wordtype_noun);
        // A known tag becomes a span plus a space, giving two spaces with the space already there;
        // #x# stays as typed.
        assertEquals("apple " + mark("e0e0e0", noun) + "  fruit #x# end",
                reader.expandWordTypes("apple #n# fruit #x# end"));
        // #P# marks a plural, #S# a singular
        assertEquals(mark("e0e0e0", reader.getString(R.string.wordtype_plural)) + "  "
                + mark("e0e0e0", reader.getString(R.string.wordtype_singular)) + " ", reader.expandWordTypes("#P# #S#"));
        // Empty input yields null, not an empty string.
        assertNull(reader.expandWordTypes(""));
    }
}
