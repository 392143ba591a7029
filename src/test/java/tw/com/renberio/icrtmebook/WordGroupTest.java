/*
 * Drives the word-group screens end to end under Robolectric. setUp serves a book, puts three
 * words of its first unit's content page into the word book, then switches the main activity to
 * the word bank, leaving `main` and its `groups` list for the tests. The first test adds a group
 * by dialog, fills it through the editor activity, renames it and clears the word book. The second
 * opens the all-words list, checks the content intent it starts and deletes a word in edit mode.
 * Robolectric starts no activity by itself, so each step builds the next activity from the
 * recorded intent and hands results back with receiveResult.
 */
package tw.com.renberio.icrtmebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.ralvotra.icrt.test1.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.renberio.mebookv3.WordBankManager;
import tw.com.renberio.mebookv3.WordGroupStore;

@RunWith(RobolectricTestRunner.class)
public class WordGroupTest {
    /**
     * The Robolectric application; the stores and the group file checked in the first test are
     * opened with it.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private VocMainActivity main;
    private ListView groups;

    @Before
    public void setUp() throws Exception {
        // The stores are opened before the activity is built, and tearDown closes the word book
        // after each test.
        ServedBooks.openWordStores(context);
        main = Robolectric.buildActivity(VocMainActivity.class, ServedBooks.openWordBook(context)).setup().get();
        // Runs the tasks posted to the main looper so the activity's list is filled before it is
        // clicked.
        ShadowLooper.idleMainLooper();

        // three words of the first unit put in the word book from their content page
        shadowOf((ListView) main.findViewById(R.id.listview1)).performItemClick(1);
        // getNextStartedActivity only returns the intent the click recorded, so the unit screen is
        // built from it here.
        Activity unit = Robolectric.buildActivity(VocUnitActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        shadowOf((ListView) unit.findViewById(R.id.listview1)).performItemClick(0);
        Activity content = Robolectric.buildActivity(VocContentActivity.class, shadowOf(unit).getNextStartedActivity()).setup().get();
        // Each round adds the shown word to the word book and moves to the next one, so three
        // rounds give the three words both tests expect.
        for (int i = 0; i < 3; i++) {
            content.findViewById(R.id.content_btn_wordbook).performClick();
            content.findViewById(R.id.content_btn_next).performClick();
        }

        main.findViewById(R.id.btn_wordbank).performClick();
        ShadowLooper.idleMainLooper();
        // The same listview1 id was clicked as the book list above; after the word bank switch it
        // is read as the groups list.
        groups = main.findViewById(R.id.listview1);
    }

    @After
    public void tearDown() {
        ServedBooks.closeWordBook();
    }

    /**
     * Needs the name dialog to be the latest one shown: another dialog fails the cast or gives
     * null views.
     */
    private void submitGroupName(String name) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext_group_name)).setText(name);
        dialog.findViewById(R.id.wordgroup_bt_ok).performClick();
    }

    /**
     * Reads the adapter's rows in order; the asserts show "All words" first and "+ Add a group"
     * last.
     */
    private ArrayList<String> rows() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < groups.getAdapter().getCount(); i++)
            names.add((String) groups.getAdapter().getItem(i));
        return names;
    }

    @Test
    public void groupsAreAddedFilledRenamedAndClearedWithTheWordBook() {
        assertEquals(Arrays.asList("All words", "+ Add a group"), rows());
        // With only the two fixed rows, row 1 is the add row, so this click opens the name dialog.
        shadowOf(groups).performItemClick(1);
        submitGroupName("Study");
        assertEquals(Arrays.asList("All words", "Study", "+ Add a group"), rows());

        // edit mode: choose the group's words among the word book's
        main.findViewById(R.id.wordbook_bt_edit).performClick();
        // getView builds a fresh row for position 1, whose edit-words button acts for that group.
        groups.getAdapter().getView(1, null, groups).findViewById(R.id.wordgroup_bt_edit_words).performClick();
        Intent edit = shadowOf(main).getNextStartedActivity();
        assertEquals(Arrays.asList("book", "learn", "read"), Arrays.asList(edit.getStringArrayExtra("AllWordListKey")));
        Activity editor = Robolectric.buildActivity(VocWordGroupEditWordsActivity.class, edit).setup().get();
        editor.findViewById(R.id.wordbook_bt_all).performClick();
        editor.findViewById(R.id.wordbook_bt_ok).performClick();
        // Feeds the editor's result code and intent to main's onActivityResult, matched to the
        // request by the intent `edit`.
        shadowOf(main).receiveResult(edit, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());

        // The same row click that opened the dialog for adding now renames, since edit mode is on.
        shadowOf(groups).performItemClick(1);           // in edit mode: rename
        submitGroupName("Study words");
        assertEquals(Arrays.asList("All words", "Study words", "+ Add a group"), rows());
        // A second store on the group file checks what main wrote; the items are the group's words
        // joined by ";".
        WordGroupStore store = new WordGroupStore(context, "BI000002-wordgroups.sqlite");
        store.open();
        assertEquals("book;learn;read", store.getItems("Study words"));

        main.findViewById(R.id.wordbook_bt_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The confirmation's work is posted, so the looper runs it before the counts are checked.
        ShadowLooper.idleMainLooper();
        assertEquals(0, WordBankManager.getInstance().getWordCount());
        // The store opened above finds no items under the group once the word book is cleared.
        assertNull(store.getItems("Study words"));
    }

    @Test
    public void theWordBooksListOpensAWordAndDropsTheWordsDeletedInEditMode() {
        shadowOf(groups).performItemClick(0);
        Intent open = shadowOf(main).getNextStartedActivity();
        Activity list = Robolectric.buildActivity(VocWordGroupWordListActivity.class, open).setup().get();
        ListView words = list.findViewById(R.id.listview1);
        assertEquals(3, words.getAdapter().getCount());
        // Row 1 opens the content page at index 1 of the full word array, with wrap-around on.
        shadowOf(words).performItemClick(1);
        Intent content = shadowOf(list).getNextStartedActivity();
        assertEquals(VocContentActivity.class.getName(), content.getComponent().getClassName());
        assertEquals(Arrays.asList("book", "learn", "read"), (ArrayList<?>) content.getSerializableExtra("WordArray"));
        assertEquals(1, content.getIntExtra("WordIndex", -1));
        assertTrue(content.getBooleanExtra("WrapAround", false));

        list.findViewById(R.id.wordbook_bt_edit).performClick();
        // Deleting row 1 ("learn") in edit mode drops the list to two rows at once.
        words.getAdapter().getView(1, null, words).findViewById(R.id.generic_bt_delete).performClick();
        assertEquals(2, words.getAdapter().getCount());
        list.findViewById(R.id.wordbook_bt_back).performClick();
        // The list's back result reaches main here, after which the word bank holds only
        // "book;read".
        shadowOf(main).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        assertEquals("book;read", WordBankManager.getInstance().getAllWords());
    }
}
