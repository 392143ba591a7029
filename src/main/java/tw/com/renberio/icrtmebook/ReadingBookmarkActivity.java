/*
 * Lists a book's bookmarked sentences, lets the user tap one to jump to it, or tick several and
 * delete them. Bookmarks are stored as the string form of a BitSet of sentence indexes:
 * onPostCreate loads it from BookmarkStore in large-reading mode or from BookmarkManager
 * otherwise, and fills the bookmarks list. The inner adapter shows each row using sentence text
 * from AudioCursor or TextCursor. Each PagePosition uses chapter as the sentence index and page as
 * a tick flag, where nonzero means ticked. Deleting clears the ticked indexes from checkedBits,
 * writes its string back and reports RESULT_OK.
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

import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.BookmarkManager;
import tw.com.renberio.mebookv3.BookmarkStore;
import tw.com.renberio.mebookv3.PagePosition;
import tw.com.renberio.mebookv3.Sentence;
import tw.com.renberio.mebookv3.TextCursor;

public class ReadingBookmarkActivity extends AppCompatActivity {
    private ListView listView;
    private BookmarkAdapter adapter;
    private ImageButton deleteButton;
    private String bookId;
    private boolean largeReading;
    /**
     * Leaf used for sentence lookup and saving in large-reading mode; stays 0 otherwise.
     */
    private int leafIndex = 0;
    /**
     * onPostCreate assigns only the store that matches largeReading. Both stay null when there is
     * no book id, so deletes are then not saved.
     */
    private BookmarkManager pageBookmarkStore = null;
    private BookmarkStore largeBookmarkStore = null;

    /**
     * Holds every stored bookmark index, including ones at or past the sentence total that get no
     * row. Its toString is the form written back to the store.
     */
    private BitSet checkedBits = new BitSet();
    /**
     * One entry per stored index below the total, in stored order.
     */
    private ArrayList<PagePosition> bookmarks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_bookmark);

        Intent intent = getIntent();
        bookId = intent.getStringExtra("BookID");
        largeReading = intent.getBooleanExtra("LargeReading", false);
        if (largeReading)
            leafIndex = intent.getIntExtra("LargeLeafIndex", 0);

        TextView textView = findViewById(R.id.textview_title);
        if (textView != null) {
            textView.setText(largeReading ? R.string.article_bookmark_index : R.string.reading_bookmark_index);
        }

        adapter = new BookmarkAdapter(this);
        listView = findViewById(R.id.listview_bookmark);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setEmptyView(findViewById(R.id.emptyElement));
            // Tapping a row returns its sentence index in "BookmarkSentence" with RESULT_OK and
            // closes, so the caller can jump there.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    PagePosition bookmark = adapter.getItem(position);

                    Intent intent = new Intent();
                    intent.putExtra("BookmarkSentence", bookmark.chapter);
                    ReadingBookmarkActivity.this.setResult(RESULT_OK, intent);
                    ReadingBookmarkActivity.this.finish();
                }
            });
        }

        deleteButton = findViewById(R.id.btn_delete);
        if (deleteButton != null) {
            // Stays disabled until a row is ticked; the checkbox handler in getView turns it on
            // and off.
            deleteButton.setEnabled(false);
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean dataChanged = false;
                    // Walks backwards so removing an entry does not shift the entries still to be
                    // visited. Ticked rows are removed and their bits cleared. Other bits, such as
                    // out-of-range indexes, are saved again unchanged.
                    for (int i=bookmarks.size()-1; i>=0; --i) {
                        PagePosition bookmark = bookmarks.get(i);
                        if (bookmark.page != 0) {
                            bookmarks.remove(i);
                            checkedBits.clear(bookmark.chapter);
                            dataChanged = true;
                        }
                    }

                    if (dataChanged) {
                        adapter.notifyDataSetChanged();
                        if (largeReading) {
                            if (largeBookmarkStore != null)
                                largeBookmarkStore.setBookmark(bookId, leafIndex, checkedBits.toString());
                        } else {
                            if (pageBookmarkStore != null)
                                pageBookmarkStore.saveBookmark(bookId, checkedBits.toString());
                        }

                        // RESULT_OK without data tells the caller that bookmarks changed, with no
                        // sentence chosen.
                        setResult(RESULT_OK);
                        deleteButton.setEnabled(false);
                    }
                }
            });
        }

        ImageButton backButton = findViewById(R.id.btn_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ReadingBookmarkActivity.this.finish();
                }
            });
        }
    }

    private class BookmarkAdapter extends BaseAdapter {

        private final Context context;

        public BookmarkAdapter(Context context) {
            super();
            this.context = context;
        }

        /**
         * Returns true as soon as any listed bookmark is ticked, which decides whether delete is
         * enabled.
         */
        private boolean hasChecked() {
            for (PagePosition bookmark : bookmarks) {
                if (bookmark.page != 0)
                    return true;
            }

            return false;
        }

        @Override
        public int getCount() {
            return bookmarks.size();
        }

        @Override
        public PagePosition getItem(int i) {
            return bookmarks.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as the id.
            return i;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            PagePosition bookmark = getItem(position);
            if (bookmark == null)
                return null;

            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_cell_read_bookmark, parent, false);
            }

            TextView textView = view.findViewById(R.id.textview_bookmark);
            if (textView != null) {
                textView.setText("");
                Sentence sentence;
                // In large-reading mode the sentence is looked up within leafIndex; otherwise the
                // index alone is used.
                if (largeReading) {
                    sentence = AudioCursor.getInstance().getLineAt(leafIndex, bookmark.chapter);
                } else {
                    sentence = TextCursor.getInstance().getItem(bookmark.chapter);
                }

                // Phonetic tags, HTML tags and CRLF are removed so the row shows plain text. A
                // sentence with no text falls back to its note; with neither, the row stays blank.
                if (sentence != null) {
                    String text;
                    if (sentence.text != null && sentence.text.length()>0) {
                        text = AppUtils.removePhoneticTags(sentence.text);
                        text = AppUtils.removeHtmlTags(text);
                        text = text.replace("\r\n", "");
                        textView.setText(text);
                    } else if (sentence.text != null && sentence.text.length()>0) {
                        text = AppUtils.removeHtmlTags(sentence.text);
                        text = text.replace("\r\n", "");
                        textView.setText(text);
                    } else if (sentence.note != null && sentence.note.length()>0) {
                        text = AppUtils.removeHtmlTags(sentence.note);
                        text = text.replace("\r\n", "");
                        textView.setText(text);
                    }
                }
            }

            final ImageButton checkBox = view.findViewById(R.id.btn_checkbox);
            checkBox.setBackgroundResource(bookmark.page!=0 ? R.drawable.mark_bt01_1a : R.drawable.mark_bt01_1);
            // The handler reads the position from the tag. It flips that bookmark's tick flag in
            // memory only, and nothing is saved until delete is pressed.
            checkBox.setTag(position);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos = (int)v.getTag();
                    PagePosition bookmark = getItem(pos);
                    if (bookmark == null)
                        return;

                    if (bookmark.page == 0) {
                        bookmark.page = 1;
                        checkBox.setBackgroundResource(R.drawable.mark_bt01_1a);
                    } else {
                        bookmark.page = 0;
                        checkBox.setBackgroundResource(R.drawable.mark_bt01_1);
                    }

                    if (hasChecked())
                        deleteButton.setEnabled(true);
                    else
                        deleteButton.setEnabled(false);
                }
            });

            return view;
        }
    }


    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Runs after onCreate has built the adapter, so the list can be filled and refreshed here.
        // Without a book id the list stays empty.
        super.onPostCreate(savedInstanceState);

        if (bookId != null) {
            String strBookmarks = null;
            int total;
            if (largeReading) {
                AudioCursor cursor = AudioCursor.getInstance();
                total = cursor.getTotal();
                // The sentence total is only the initial capacity; higher bits can still be set.
                checkedBits = new BitSet(total);
                largeBookmarkStore = BookmarkStore.getInstance();
                if (largeBookmarkStore != null)
                    strBookmarks = largeBookmarkStore.getBookmark(bookId, cursor.getSectionIndex());
            } else {
                TextCursor textCursor = TextCursor.getInstance();
                total = textCursor.getTotal();
                checkedBits = new BitSet(total);
                pageBookmarkStore = BookmarkManager.getInstance();
                if (pageBookmarkStore != null)
                    strBookmarks = pageBookmarkStore.getBookmark(bookId);
            }

            // Parses the BitSet string form. For example, "{2, 5, 9}" loses its braces to give "2,
            // 5, 9", which is split on commas and trimmed to 2, 5 and 9. A string of two
            // characters or fewer, such as "{}", means no bookmarks.
            if (strBookmarks!=null && strBookmarks.length()>2) {
                final String split = ",";
                String[] marks = strBookmarks.substring(1, strBookmarks.length()-1).split(split);
                for (String s : marks) {
                    s = s.trim();
                    if (s.length()==0)
                        continue;

                    try {
                        int mark = Integer.parseInt(s);
                        checkedBits.set(mark);
                        // Every parsed index is kept in checkedBits, but only those below the
                        // total get a row. With total 8, index 9 is kept and saved again yet not
                        // shown.
                        if (mark < total) {
                            PagePosition bookmark = new PagePosition();
                            bookmark.chapter = mark;
                            bookmark.page = 0;
                            bookmarks.add(bookmark);
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }

            adapter.notifyDataSetChanged();
        }
    }

}
