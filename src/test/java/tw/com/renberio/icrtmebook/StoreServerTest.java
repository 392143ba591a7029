/*
 * Calls the store endpoints of the stub server directly, through the app's own request tasks and
 * SAX parsers, with no store screen involved. Each URL comes from a string resource whose first
 * format argument is the server's domain name; the test's arguments follow, with strings
 * URL-encoded. get runs a GetRequestTask and blocks until its callback fires. parse feeds the
 * reply to a handler, and names flattens the parsed books into text that can be compared.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

import tw.com.renberio.stubserver.StubServer;

/** The store endpoints of the stand-in server, read with the app's GetRequestTask, TextDownloadTask and parsers. */
@RunWith(RobolectricTestRunner.class)
public class StoreServerTest {
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        StubServerSupport.start(activity);
    }

    @After
    public void tearDown() {
        StubServer.stop();
    }

    /**
     * The domain takes slot 0 and each argument moves up one. With storeId, 3 and "Mia Chen", the
     * Integer 3 is passed unchanged and the name becomes Mia+Chen.
     */
    private String url(int id, Object... args) throws Exception {
        Object[] all = new Object[args.length + 1];
        all[0] = activity.getString(R.string.renberio_domain_name);
        for (int i = 0; i < args.length; i++) {
            all[i + 1] = args[i] instanceof String ? URLEncoder.encode((String) args[i], "utf-8") : args[i];
        }
        return String.format(activity.getString(id), all);
    }

    /**
     * Failure adds null, so the wait still ends and the caller gets null instead of waiting
     * forever.
     */
    private String get(String url) throws Exception {
        List<String> text = new ArrayList<>();
        new GetRequestTask(activity, false, new GetRequestTask.GetCallback() {
            @Override
            public void onSuccess(String response) {
                text.add(response);
            }

            @Override
            public void onFailure() {
                text.add(null);
            }
        }).execute(url);
        StubServerSupport.await(() -> !text.isEmpty());
        return text.get(0);
    }

    private static <T extends DefaultHandler> T parse(String xml, T handler) throws Exception {
        XMLReader reader = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
        reader.setContentHandler(handler);
        reader.parse(new InputSource(new StringReader(xml)));
        return handler;
    }

    /**
     * Joins each book as bid, space, name, separated by commas. An empty list gives the empty
     * string, which the no-match search expects.
     */
    private static String names(List<EBook> books) {
        StringBuilder s = new StringBuilder();
        for (EBook b : books) {
            s.append(s.length() > 0 ? "," : "").append(b.bid).append(' ').append(b.bookName);
        }
        return s.toString();
    }

    @Test
    public void categoriesListTheirBooks() throws Exception {
        String storeId = activity.getString(R.string.store_id);
        String business = activity.getString(R.string.business_type);
        List<BookType> types = parse(get(url(R.string.url_store_categories_with_movies, storeId, business)),
                new BookTypeXmlParser()).getTypes();
        // Of the four categories, the second is named "Daily English" with count 2 and kind 0. The
        // fourth has kind 2 and carries the subtypes "Sitcom,Mystery".
        assertEquals(4, types.size());
        BookType daily = types.get(1);
        assertEquals("Daily English 2 0", daily.name + " " + daily.count + " " + daily.kind);
        assertEquals("Sitcom,Mystery 2", types.get(3).categories + " " + types.get(3).kind);

        EBookXmlParser books = parse(get(url(R.string.url_store_single_category, storeId, business, daily.name)),
                new EBookXmlParser());
        assertEquals("B0000001 Morning Talk,B0000003 Travel Words", names(books.getEBooks()));
        // The cover base URL comes back built from the same domain resource used for the requests.
        assertEquals("http://" + activity.getString(R.string.renberio_domain_name) + "/covers/", books.getPicUrl());

        List<Drama> dramas = parse(get(url(R.string.url_store_drama_list, storeId, "Sitcom")), new DramaXmlParser()).getDramas();
        assertEquals("S0000001", dramas.get(0).dramaId);
        List<String> episodes = new ArrayList<>();
        // The episode list is fetched with TextDownloadTask rather than get. An error adds an
        // empty string so the wait still ends.
        new TextDownloadTask(activity, new TextDownloadTask.TextDownloadCallback() {
            @Override
            public void onTextLoaded(String text) {
                episodes.add(text);
            }

            @Override
            public void onTextError() {
                episodes.add("");
            }
        }).execute(url(R.string.url_store_episode_list, storeId, "S0000001"));
        StubServerSupport.await(() -> !episodes.isEmpty());
        assertEquals("S0000001E01 Office Days 1,S0000001E02 Office Days 2",
                names(parse(episodes.get(0), new EBookXmlParser()).getEBooks()));
    }

    @Test
    public void searchFiltersByTheKeyword() throws Exception {
        String storeId = activity.getString(R.string.store_id);
        String business = activity.getString(R.string.business_type);
        // The keyword "coffee" matches one book, and a keyword that matches nothing yields an
        // empty list rather than an error.
        assertEquals("B0000002 Coffee Break English", names(parse(
                get(url(R.string.url_store_search, storeId, business, "coffee", "11111")), new EBookXmlParser()).getEBooks()));
        assertEquals("", names(parse(
                get(url(R.string.url_store_search, storeId, business, "no such book", "11111")), new EBookXmlParser()).getEBooks()));

        // movie search by actor (3): a movie and a drama series
        EBookXmlParser movies = parse(get(url(R.string.url_store_search_movies, storeId, 3, "Mia Chen")), new EBookXmlParser());
        assertEquals("M0000002 Rainy Night", names(movies.getEBooks()));
        // The series in a movie search comes back through getDramas, not among the books.
        assertEquals("S0000002", movies.getDramas().get(0).dramaId);
    }
}
