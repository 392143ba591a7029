/*
 * Pins down CountryCodes: the dial code comes from the chosen item of a list of names with codes,
 * with Taiwan's +886 as the fallback, and two checks on a number's prefix are covered as well.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class CountryCodesTest {
    /**
     * The last item has no code and index 4 is past the end, so both exercise the fallback.
     */
    private static final String[] NATIONS = {"Taiwan +886", "Hong Kong +852", "United States +1", "Nowhere"};

    @Test
    public void dialCodeIsTheNumberAfterThePlusOfTheChosenNation() {
        assertEquals("+852", CountryCodes.getCountryCode(NATIONS, 1));
        assertEquals("+1", CountryCodes.getCountryCode(NATIONS, 2));
        // no code in the item, no such item or no list: Taiwan's
        assertEquals("+886", CountryCodes.getCountryCode(NATIONS, 3));
        assertEquals("+886", CountryCodes.getCountryCode(NATIONS, 4));
        assertEquals("+886", CountryCodes.getCountryCode(null, 0));
    }

    @Test
    public void numbersWithAPlusAlreadyHaveTheirCode() {
        assertTrue(CountryCodes.hasPlusPrefix("+85291234567"));
        assertFalse(CountryCodes.hasPlusPrefix("912345678"));
        assertFalse(CountryCodes.hasPlusPrefix(""));
        assertTrue(CountryCodes.isTaiwanCode("+886"));
        assertFalse(CountryCodes.isTaiwanCode("+86"));
    }
}
