/*
 * Feeds XML strings to LoginResponseParser through a SAX reader and reads back its getters. The
 * expected results show that only values inside a mebooks element are taken and that surrounding
 * spaces are trimmed. An error code that is missing or not a number comes back as -1.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

@RunWith(RobolectricTestRunner.class)
public class LoginResponseParserTest {

    // parsed the way LoginTask does it
    private static LoginResponseParser parse(String xml) throws Exception {
        // A new reader and parser are made for each string, so nothing from one parse carries into
        // the next.
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        LoginResponseParser parser = new LoginResponseParser();
        reader.setContentHandler(parser);
        reader.parse(new InputSource(new StringReader(xml)));
        return parser;
    }

    @Test
    public void readsTheMemberOfASuccessfulLogin() throws Exception {
        // The spaces around the userid and nickname values are trimmed by the parser.
        LoginResponseParser p = parse("<mebooks><error>0</error><userid> u1 </userid><nickname> Amy </nickname>"
                + "<phone>+886912345678</phone><email>amy@example.com</email></mebooks>");
        assertEquals(0, p.getErrorCode());
        assertEquals("u1", p.getUserId());
        assertEquals("Amy", p.getNickname());
        assertEquals("+886912345678", p.getPhone());
        assertEquals("amy@example.com", p.getEmail());
    }

    @Test
    public void readsTheErrorCodeAndLeavesWhatIsOutsideMebooks() throws Exception {
        // The userid placed before mebooks is ignored, so getUserId stays null.
        LoginResponseParser p = parse("<root><userid>x</userid><mebooks><error>31</error>"
                + "<description>password mismatch</description></mebooks></root>");
        assertEquals(31, p.getErrorCode());
        assertEquals("password mismatch", p.getDescription());
        assertNull(p.getUserId());
        // A non-numeric error and an absent one both give -1.
        assertEquals(-1, parse("<mebooks><error>x</error></mebooks>").getErrorCode());
        assertEquals(-1, parse("<mebooks></mebooks>").getErrorCode());
    }
}
