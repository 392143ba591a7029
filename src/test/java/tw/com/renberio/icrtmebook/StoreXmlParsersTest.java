/*
 * Feeds hand-written store XML to each parser through a plain SAX reader, with no Android runtime,
 * and checks the fields each one fills. The cases cover category lists and book lists that also
 * hold dramas and a cover URL. They also cover drama lists, version lists, and the status and
 * error handlers. Several cases check how missing elements and non-numeric values come out.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/** The store's XML readers, fed the way the screens feed them. */
public class StoreXmlParsersTest {

    /**
     * Returns the same handler it was given, so a test can parse and read results in one
     * expression.
     */
    private static <T extends DefaultHandler> T parse(T handler, String xml) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    @Test
    public void categoriesCarryKindSubtypesCountPictureAndColor() throws Exception {
        // The first type sets every field; the second leaves out picture, background and subtypes.
        List<BookType> types = parse(new BookTypeXmlParser(),
                "<mebooks><currentDate>2024-01-01</currentDate>"
                        + "<type><typeName>Movies</typeName><typeCount>2</typeCount><typePic>cat_movies</typePic>"
                        + "<typeBkgnd>255,153,153</typeBkgnd><typeKind>1</typeKind><typeCategories>Comedy,Drama</typeCategories></type>"
                        + "<type><typeName>Daily English</typeName><typeCount>0</typeCount><typeKind>0</typeKind></type>"
                        + "</mebooks>").getTypes();

        assertEquals(2, types.size());
        BookType movies = types.get(0);
        assertEquals("Movies", movies.name);
        assertEquals(2, movies.count);
        assertEquals("cat_movies", movies.pic);
        assertEquals("255,153,153", movies.bkgnd);
        assertEquals(1, movies.kind);
        assertEquals("Comedy,Drama", movies.categories);
        // An element left out of a type leaves that field null.
        assertNull(types.get(1).pic);
    }

    @Test
    public void bookListReadsBooksDramasAndCoverUrlAndSkipsBadNumbers() throws Exception {
        EBookXmlParser parser = parse(new EBookXmlParser(),
                "<mebooks><currentDate>2024-01-01</currentDate><picurl>http://host/covers/</picurl>"
                        + "<eBook><bid>B1</bid><bookName>Morning Talk</bookName><sku>S1</sku><Delivery-ID>D1</Delivery-ID>"
                        + "<bookVersion>1.1</bookVersion><eBookType>1</eBookType><eBookTypeUser>Audio book</eBookTypeUser>"
                        + "<vocnumber>12</vocnumber><trial>7</trial><hasTrial>True</hasTrial></eBook>"
                        + "<eBook><bid>B2</bid><eBookType>x</eBookType><hasTrial>False</hasTrial></eBook>"
                        + "<drama><dramaID>S0000001</dramaID><dramaName>Office Days</dramaName>"
                        + "<dramaEpisodeNo>3</dramaEpisodeNo><dramaDone>1</dramaDone></drama>"
                        + "<drama><dramaID>S0000002</dramaID><dramaEpisodeNo>1</dramaEpisodeNo><dramaDone>0</dramaDone></drama>"
                        + "</mebooks>");

        assertEquals("http://host/covers/", parser.getPicUrl());
        List<EBook> books = parser.getEBooks();
        // Both eBook elements become books, even though the second holds a non-numeric eBookType.
        assertEquals(2, books.size());
        EBook book = books.get(0);
        assertEquals("B1", book.bid);
        assertEquals("Morning Talk", book.bookName);
        assertEquals("S1", book.sku);
        assertEquals("D1", book.deliveryId);
        assertEquals("1.1", book.bookVersion);
        assertEquals(1, book.eBookType);
        assertEquals("Audio book", book.eBookTypeUser);
        assertEquals(12, book.vocNumber);
        assertEquals(7, book.trialDays);
        // hasTrial is read from the words True and False.
        assertTrue(book.hasTrial);
        // The non-numeric eBookType reads as 0 instead of failing the parse.
        assertEquals(0, books.get(1).eBookType);
        assertFalse(books.get(1).hasTrial);

        List<Drama> dramas = parser.getDramas();
        assertEquals(2, dramas.size());
        assertEquals("S0000001", dramas.get(0).dramaId);
        assertEquals("Office Days", dramas.get(0).dramaName);
        assertEquals(3, dramas.get(0).episodeNo);
        // dramaDone is read from 1 and 0.
        assertTrue(dramas.get(0).dramaDone);
        assertFalse(dramas.get(1).dramaDone);
    }

    @Test
    public void dramaListReadsSeriesAndCoverUrl() throws Exception {
        DramaXmlParser parser = parse(new DramaXmlParser(),
                "<mebooks><picurl>http://host/covers/</picurl><drama><dramaID>S0000002</dramaID>"
                        + "<dramaName>The Last Clue</dramaName><dramaEpisodeNo>1</dramaEpisodeNo><dramaDone>0</dramaDone></drama></mebooks>");

        assertEquals("http://host/covers/", parser.getPicUrl());
        assertEquals(1, parser.getDramas().size());
        Drama drama = parser.getDramas().get(0);
        assertEquals("S0000002", drama.dramaId);
        assertEquals("The Last Clue", drama.dramaName);
        assertEquals(1, drama.episodeNo);
        // A drama list with a single series still fills the cover URL and every drama field.
        assertFalse(drama.dramaDone);
    }

    @Test
    public void versionListReadsOnlyBooksInsideMebooks() throws Exception {
        List<EBook> books = parse(new EbookListParser(),
                "<mebooks><error>0</error><ebook><bid>B1</bid><bookVersion>1.2</bookVersion></ebook></mebooks>").getBooks();

        // The error element beside the ebook adds nothing to the list, so the single book is its
        // only entry.
        assertEquals(1, books.size());
        assertEquals("B1", books.get(0).bid);
        assertEquals("1.2", books.get(0).bookVersion);
    }

    @Test
    public void statusAndErrorCodesAreMinusOneWhenMissingOrNotNumbers() throws Exception {
        assertEquals(1, parse(new StatusXmlHandler(), "<mebooks><status>1</status></mebooks>").getStatus());
        // A non-numeric status and a missing status both give -1.
        assertEquals(-1, parse(new StatusXmlHandler(), "<mebooks><status>yes</status></mebooks>").getStatus());
        assertEquals(-1, parse(new StatusXmlHandler(), "<mebooks/>").getStatus());

        MebooksXmlHandler handler = parse(new MebooksXmlHandler(),
                "<mebooks><error>3</error><description>no such member</description></mebooks>");
        assertEquals(3, handler.getErrorCode());
        assertEquals("no such member", handler.getDescription());
        // A missing error element also gives error code -1.
        assertEquals(-1, parse(new MebooksXmlHandler(), "<mebooks/>").getErrorCode());
    }
}
