package tw.com.renberio.icrtmebook;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import com.ralvotra.icrt.test1.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.ralvotra.utility.FileUtils;
import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.CounterStore;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.renberio.stubserver.StubServer;

/** The books that the server stand-in serves, downloaded with the app's own code and opened as the bookshelf opens them. */
final class ServedBooks {
    /**
     * Also the prefix of the quiz states file name.
     */
    static final String TEST_BOOK_ID = "BI000003";

    private ServedBooks() {
    }

    /** Downloads a served book and opens its catalogue with the extras that BookshelfFragment.openCatalog gives. */
    static ActivityController<ReadingCatalogActivity> catalogue(String bid, String delivery, String name, int type)
            throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Does not start the server; the caller must have started it.
        StubServerSupport.download(context, bid);
        Intent intent = new Intent(context, ReadingCatalogActivity.class).putExtra("BookID", bid)
                .putExtra("BookDeliveryID", delivery).putExtra("BookName", name).putExtra("BookTypeNo", type)
                .putExtra("BookLarge", EBook.isType7(type));
        return Robolectric.buildActivity(ReadingCatalogActivity.class, intent).setup();
    }

    /** The intent that the catalogue sends when its list item is clicked. */
    static Intent item(Activity catalogue, int position) {
        ListView list = catalogue.findViewById(R.id.listview1);
        // Lays out the rows first, or performItemClick has no child to click.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
        return shadowOf(catalogue).getNextStartedActivity();
    }

    /** The word database and the word level table, as MainActivity opens them. */
    static WordDatabase openWordStores(Context context) throws Exception {
        WordDatabase words = new WordDatabase(context);
        words.open();
        WordDatabaseHelper levels = new WordDatabaseHelper(context);
        // The level table is opened only if prepareDatabase reports it ready; only the word
        // database is handed back.
        if (levels.prepareDatabase())
            levels.openDatabase();
        return words;
    }

    /**
     * The built-in word book BI000002 of a new user's shelf, downloaded from the server into the shelf's folder,
     * and the bookshelf's intent that opens it (BookshelfFragment.openCatalog, type 6).
     */
    static Intent openWordBook(Context context) throws Exception {
        StubServerSupport.start(context);
        String bid = context.getString(R.string.buildin_voc_book_bid);
        StubServerSupport.download(context, bid);
        // The word book reads its delivery ID under "DeliveryID", not "BookDeliveryID" as the
        // catalogues do.
        return new Intent(context, VocMainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("BookID", bid)
                .putExtra("DeliveryID", context.getString(R.string.buildin_voc_book_deliveryid))
                .putExtra("BookName", context.getString(R.string.buildin_voc_book_name))
                .putExtra("BookTypeNo", 6);
    }

    /**
     * Undoes openWordBook: clears the shared CatalogManager and stops the server.
     */
    static void closeWordBook() {
        CatalogManager.getInstance().reset();
        StubServer.stop();
    }

    /** The file where the quiz keeps the position of each chapter. */
    static String statePath(Application app) {
        // For example "<content dir>/BI000003_QuizStates.ser".
        return String.format("%s/%s_QuizStates.ser", FileUtils.getContentDir(app), TEST_BOOK_ID);
    }

    /**
     * Downloads the built-in test book from the server stand-in and opens its catalogue with the bookshelf's
     * intent (BookshelfFragment.openCatalog), with no position kept yet: the quiz's CounterStore is one
     * instance for the whole process and keeps what it last loaded where a book has no states file.
     */
    static TestCatalogActivity openTestBook(Application app) throws Exception {
        StubServerSupport.start(app);
        StubServerSupport.download(app, app.getString(R.string.buildin_test_book_bid));
        // Loading into a fresh CounterStore and saving it writes the states file, so the quiz
        // reads this book's file instead of keeping what the shared instance last loaded.
        CounterStore noPositions = new CounterStore();
        noPositions.load(statePath(app));
        noPositions.save();

        Intent intent = new Intent(app, TestCatalogActivity.class);
        intent.putExtra("BookID", app.getString(R.string.buildin_test_book_bid));
        intent.putExtra("BookDeliveryID", app.getString(R.string.buildin_test_book_deliveryid));
        intent.putExtra("BookName", app.getString(R.string.buildin_test_book_name));
        // Type 3 is the test book type that the bookshelf sends.
        intent.putExtra("BookTypeNo", 3);
        return Robolectric.buildActivity(TestCatalogActivity.class, intent).setup().get();
    }

    /** Chooses the chapter in the catalogue and opens the quiz with the intent that the catalogue sends. */
    static VocQuizActivity openChapter(TestCatalogActivity catalog, int position) {
        ((ListView) catalog.findViewById(R.id.listview1)).performItemClick(null, position, position);
        return Robolectric.buildActivity(VocQuizActivity.class, shadowOf(catalog).getNextStartedActivity()).setup().get();
    }
}
