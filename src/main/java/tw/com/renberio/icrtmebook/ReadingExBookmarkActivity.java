/*
 * Lists the sentences bookmarked in the current book, grouped by leaf, and lets the user open one
 * in the reading screen or delete a checked selection. onCreate wires the views and opens the
 * BookmarkStore, then onPostCreate calls loadBookmarks, which reads each leaf's stored set of
 * sentence indexes into two parallel structures: a flat item list for the adapter and a per-leaf
 * BitSet map. Deleting removes checked items from the list, clears their bits and writes every
 * leaf's set back to the store. Returning from the reading screen reloads everything from the
 * store.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;

import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.ReaderState;
import tw.com.renberio.mebookv3.Sentence;

public class ReadingExBookmarkActivity extends AppCompatActivity {
    private String bookId;

    /**
     * One item per bookmarked sentence, in leaf order and then in stored order within a leaf; the
     * adapter reads this list directly, so it must only change on the UI thread before
     * notifyDataSetChanged.
     */
    private ArrayList<BookmarkItem> bookmarks = new ArrayList<>();
    // key: leaf index, value: bookmarked sentence indexes
    private HashMap<Integer, BitSet> bookmarkBits = new HashMap<>();

    /**
     * Stays null until onCreate opens it and is closed in onDestroy; loadBookmarks does nothing
     * while it is null.
     */
    private BookmarkStore store = null;

    private ListView listView;
    private BookmarkAdapter adapter;
    private ImageButton deleteButton;

    /**
     * Rebuilds both collections from the store, one store lookup per non-null leaf. It clears them
     * first, so calling it again does not duplicate items.
     */
    private void loadBookmarks() {
        if (bookId == null || store == null) return;
        bookmarks.clear();
        bookmarkBits.clear();

        // initialize
        ArrayList<ReaderState> leaves = AudioCursor.getInstance().getSections();
        for (int i = 0; i < leaves.size(); i++) {
            if (leaves.get(i) == null) continue;
            String bitsString = store.findBookmark(bookId, i);
            // The stored value is read as the text BitSet.toString writes, so "{}" (an empty set,
            // length 2) or shorter means the leaf has no bookmarks.
            if (bitsString == null || bitsString.length() <= 2) continue;

            final int len = bitsString.length();
            // Strips the braces and splits on commas: "{2, 7}" becomes "2" and " 7", which trim
            // turns into sentence indexes 2 and 7.
            String[] fields = bitsString.substring(1, len-1).split(",");
            if (fields.length == 0) continue;

            // The size given is only an initial capacity; set(idx) grows the BitSet for any larger
            // index.
            BitSet bits = new BitSet(fields.length);
            for (String field : fields) {
                String s = field.trim();
                if (s.length() == 0) continue;
                try {
                    // A field that is not an integer throws, and only that field is skipped; the
                    // rest of the leaf still loads.
                    int idx = Integer.parseInt(s);
                    bits.set(idx);
                    // create new item
                    BookmarkItem item = new BookmarkItem();
                    item.leafIndex = i;
                    item.sentenceIndex = idx;
                    item.checked = 0;
                    bookmarks.add(item);

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
            // The leaf is stored even if every field failed to parse, leaving an empty set that a
            // later delete writes back as "{}".
            bookmarkBits.put(i, bits);
        }
        // Requires the adapter from onCreate; calling this before onCreate has built it would
        // fail.
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // 1001 is the request code used when an item opens the reading screen, so the list is
        // re-read from the store once that screen returns.
        if (request == 1001) {
            loadBookmarks();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_bookmark);

        Intent intent = getIntent();
        bookId = intent.getStringExtra("BookID");

        // setup title
        TextView textView = (TextView) findViewById(R.id.textview_title);
        if (textView != null) {
            textView.setText(R.string.book_bookmark_index);
        }

        // bookmark adapter
        adapter = new BookmarkAdapter(this);

        // setup listView
        listView = (ListView) findViewById(R.id.listview_bookmark);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setEmptyView(findViewById(R.id.emptyElement));
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BookmarkItem item = adapter.getItem(position);
                    if (item == null) return;

                    // jump to reading content
                    Intent intent = new Intent(ReadingExBookmarkActivity.this, ReadingContentActivity.class);
                    Bundle data = new Bundle();
                    data.putString("BookID", bookId);
                    data.putString("BookDeliveryID", null);
                    data.putBoolean("LargeReading", true);
                    data.putInt("SentenceIndex", item.sentenceIndex);
                    data.putInt("LargeLeafIndex", item.leafIndex);
                    intent.putExtras(data);
                    // Started for a result only so that onActivityResult can reload the bookmarks
                    // afterwards.
                    startActivityForResult(intent, 1001);
                }
            });
        }

        String dbName = getString(R.string.reading_ex_bookmark_db);
        // Opened here so that it exists when onPostCreate runs the first load.
        store = new BookmarkStore(this, dbName);
        store.openDatabase();

        deleteButton = (ImageButton) findViewById(R.id.btn_delete);
        if (deleteButton != null) {
            // Starts disabled; the checkbox handler enables it once any item is checked.
            deleteButton.setEnabled(false);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean clean = false;
                    // Walks backwards so that remove(i) does not shift the items still to be
                    // visited.
                    for (int i = bookmarks.size()-1; i >= 0; i--) {
                        BookmarkItem item = bookmarks.get(i);
                        if (item.checked != 0) {
                            clean = true;

                            bookmarks.remove(i);
                            BitSet set = bookmarkBits.get(item.leafIndex);
                            // Clearing the bit keeps the map in step with the list, so the
                            // following sync drops this sentence from the store.
                            if (set != null) set.clear(item.sentenceIndex);
                        }
                    }
                    if (clean) {
                        if (store != null) {
                            // sync bookmark DB
                            for (Map.Entry<Integer, BitSet> entry: bookmarkBits.entrySet()) {
                                int leafIndex = entry.getKey();
                                BitSet bits = entry.getValue();
                                store.updateBookmark(bookId, leafIndex, bits.toString());
                            }
                        }
                        adapter.notifyDataSetChanged();
                        // All checked items were just removed, so nothing is left to delete.
                        deleteButton.setEnabled(false);
                    }
                }
            });
        }

        ImageButton button = (ImageButton) findViewById(R.id.btn_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (store != null) store.close();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onCreate has built the adapter and opened the store, both of which
        // loadBookmarks needs.
        loadBookmarks();
    }

    /**
     * Reads the activity's bookmarks list directly instead of a copy, so positions always match
     * that list.
     */
    private class BookmarkAdapter extends BaseAdapter {
        private final Context context;

        public BookmarkAdapter(Context context) {
            this.context = context;
        }

        /**
         * Scans the whole list on each toggle to decide whether the delete button stays enabled.
         */
        private boolean hasCheckedItems() {
            for (BookmarkItem item: bookmarks) {
                if (item.checked != 0) return true;
            }
            return false;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public BookmarkItem getItem(int position) {
            return bookmarks.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final BookmarkItem item = getItem(position);
            if (item == null) return null;

            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_cell_read_ex_bookmark, parent, false);
            }

            TextView textView = (TextView) view.findViewById(R.id.textview_bookmark);
            if (textView != null) {
                // Cleared first because a recycled row would otherwise keep the previous
                // sentence's text when this sentence has no text to show.
                textView.setText("");
                final AudioCursor book = AudioCursor.getInstance();
                Sentence sentence = book.getLineAt(item.leafIndex, item.sentenceIndex);
                if (sentence != null) {
                    // Shows the sentence text with phonetic and HTML tags removed, or if that is
                    // empty the translation, or else the note, with CRLF pairs removed in each
                    // case.
                    if (sentence.text != null && sentence.text.length() > 0) {
                        String name = AppUtils.removePhoneticTags(sentence.text);
                        textView.setText(AppUtils.removeHtmlTags(name).replace("\r\n", ""));
                    }
                    else if (sentence.translation != null && sentence.translation.length() > 0) {
                        textView.setText(AppUtils.removeHtmlTags(sentence.translation).replace("\r\n", ""));
                    }
                    else if (sentence.note != null && sentence.note.length() > 0) {
                        textView.setText(AppUtils.removeHtmlTags(sentence.note).replace("\r\n", ""));
                    }
                }
                // chapter name
                ReaderState leaf = book.getSection(item.leafIndex);
                if (leaf != null) {
                    textView = (TextView) view.findViewById(R.id.textview_leafname);
                    if (textView != null) {
                        String name = leaf.label;
                        // strip a leading "{...}" prefix
                        if (name.length() > 0 && '{' == name.charAt(0)) {
                            int close = name.indexOf('}', 1);
                            if (close > 0) name = name.substring(close+1);
                        }
                        textView.setText(name);
                    }
                }
            }

            final ImageButton checkbox = (ImageButton) view.findViewById(R.id.btn_checkbox);
            checkbox.setBackgroundResource((item.checked != 0) ? R.drawable.mark_bt01_1a : R.drawable.mark_bt01_1);
            // The position is kept on the view so the listener reads the row's current position
            // when a recycled view is bound to a different item.
            checkbox.setTag(Integer.valueOf(position));
            checkbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (Integer) v.getTag();
                    BookmarkItem item = getItem(position);
                    if (item == null) return;

                    if (item.checked == 0) {
                        // The checked state lives on the item rather than the view, so it survives
                        // row recycling and is what delete reads.
                        item.checked = 1;
                        checkbox.setBackgroundResource(R.drawable.mark_bt01_1a);
                    }
                    else {
                        item.checked = 0;
                        checkbox.setBackgroundResource(R.drawable.mark_bt01_1);
                    }

                    if (deleteButton != null) {
                        if (hasCheckedItems()) deleteButton.setEnabled(true);
                        else deleteButton.setEnabled(false);
                    }
                }
            });
            return view;
        }
    }
}
