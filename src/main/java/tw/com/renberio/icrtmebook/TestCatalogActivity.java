/*
 * Lists the menu entries of a test book from a local SQLite catalog and opens VocQuizActivity for
 * the entries with status 1. onCreate reads the book ids from the intent extras, loadChapters
 * fills the chapters list and a question count from the database, and ChapterAdapter renders that
 * list. Tapping an entry stores its position under LatestChapterIndex in the book's preferences,
 * which the adapter reads to highlight the row and onResume refreshes. The statistics button
 * passes the book id, name and question count to TestingStatisticActivity.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.PathDbHelper;

public class TestCatalogActivity extends AppCompatActivity {
    /**
     * Created in onCreate after loadChapters; read by onResume and by the item click listener.
     */
    private ChapterAdapter adapter;
    private String bookId;
    private String bookName;
    private String deliveryId;
    /**
     * Replaced by a new list in loadChapters before the adapter is created; the adapter reads it
     * directly as its backing list.
     */
    private ArrayList<BookInfo> chapters = null;
    /**
     * Count of sequence rows from the four counted tables, passed to the statistics screen as the
     * question total.
     */
    private int totalSelectionQuestions = 0;

    /**
     * Adapter over the outer chapters list; it keeps no data of its own, so it shows whatever
     * loadChapters left there.
     */
    public class ChapterAdapter extends BaseAdapter {
        private final Context context;

        public ChapterAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return chapters.size();
        }

        @Override
        public BookInfo getItem(int position) {
            return chapters.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled cell when given one and inflates a new one otherwise; background,
            // arrow and text are then set every time because a reused cell keeps its previous
            // state.
            View cell = convertView;
            if (cell == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cell = inflater.inflate(R.layout.list_cell_test_chapter, parent, false);
            }

            // The saved index is read from preferences for each cell; it is -1 when nothing was
            // chosen, so no row is highlighted.
            int latestChapterIndex = getLatestChapterIndex();
            int selector = R.drawable.selector_test_catalog_item_bkgnd;
            if (latestChapterIndex == position) {
                selector = R.drawable.selector_test_catalog_selected_item;
            }
            cell.setBackgroundResource(selector);

            BookInfo info = getItem(position);

            ImageView arrowCtrl = cell.findViewById(R.id.image_arrow);
            if (arrowCtrl != null) {
                // Status 1 marks entries that can be opened; only those get the arrow and the
                // indent, and only those react to taps.
                if (1 == info.status) {
                    arrowCtrl.setVisibility(View.VISIBLE);
                } else {
                    arrowCtrl.setVisibility(View.INVISIBLE);
                }
            }

            // Indent by the depth of the menu id (one level per '_')
            int indent = 0;
            // For example, menu id "3_1_2" has two underscores, giving indent 2 and six leading
            // spaces.
            for (int i = 0; i < info.bookId.length(); i++) {
                if ('_' == info.bookId.charAt(i))
                    indent = indent + 1;
            }

            String chapterName = "";
            String indentName = "";

            for (int i = 0; i < indent; i++) {
                indentName += "   ";
            }
            if (1 == info.status) {
                chapterName = indentName;
            }

            chapterName += info.title;

            TextView name = cell.findViewById(R.id.textViewName);
            if (name != null) {
                name.setText(chapterName);
            }

            return cell;
        }
    }

    private void closeActivity() {
        finish();
    }

    private int getLatestChapterIndex() {
        SharedPreferences preference = getSharedPreferences(bookId, Context.MODE_PRIVATE);
        return preference.getInt("LatestChapterIndex", -1);
    }

    private void loadChapters() {
        // Get catalog information.
        chapters = new ArrayList<BookInfo>();
        // The catalog file name comes from the delivery id, e.g. "D1" gives "D1-02-01.sqlite";
        // chapters was reset just above, so it is an empty list if the database cannot be opened.
        String dbName = String.format("%s-02-01.sqlite", deliveryId);
        PathDbHelper catalogDatabase = new PathDbHelper(this, dbName, bookId);
        catalogDatabase.ensureOpen();
        // If opening fails, chapters stays empty and totalSelectionQuestions keeps its previous
        // value.
        if (catalogDatabase.isOpen()) {
            SQLiteDatabase database = catalogDatabase.getDatabase();

            if (database != null) {
                Cursor cursor = null;
                try {
                    // Rows come back in menu_id order, which fixes list positions;
                    // LatestChapterIndex stores a position, so it only points at the same entry
                    // while this order holds.
                    cursor = database.rawQuery("SELECT menu_id, menu_name, content_yn FROM menu ORDER BY menu_id", null);
                    if (cursor.moveToFirst()) {
                        do {
                            BookInfo info = new BookInfo();
                            info.bookId = cursor.getString(0);
                            info.title = cursor.getString(1);
                            info.status = cursor.getInt(2);

                            chapters.add(info);
                        } while (cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    // A query error keeps whatever rows were added before it.
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                int currIntegratedQuestions = 0;
                try {
                    // Counts sequence rows whose table is listening_integrated,
                    // reading_integrated, listening_independent or reading_independent, compared
                    // ignoring case; rows with a null table or qid and rows from other tables are
                    // skipped.
                    cursor = database.rawQuery("SELECT [table], [qid] from sequence ORDER BY [test_order]", null);
                    if (cursor.moveToFirst()) {
                        do {
                            String tblName = cursor.getString(0);
                            String qid = cursor.getString(1);
                            // continue inside a do-while jumps to the while condition, so
                            // moveToNext still runs and the loop advances.
                            if (tblName == null || qid == null)
                                continue;

                            if (0 == tblName.compareToIgnoreCase("listening_integrated") || 0 == tblName.compareToIgnoreCase("reading_integrated")) {
                                currIntegratedQuestions++;
                            } else if (0 == tblName.compareToIgnoreCase("listening_independent") || 0 == tblName.compareToIgnoreCase("reading_independent")) {
                                currIntegratedQuestions++;
                            } else {
                                // Skip other tables
                                continue;
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                // Assigned even when the count query failed, so it becomes 0 or the partial count
                // reached.
                totalSelectionQuestions = currIntegratedQuestions;
            }

            catalogDatabase.close();
        }
    }

    /**
     * The total may be 0 here; the statistics screen replaces 0 with 100.
     */
    private void openStatistics() {
        Intent intent = new Intent(this, TestingStatisticActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        Bundle bundle = new Bundle();
        bundle.putString("BookID", bookId);
        bundle.putString("BookName", bookName);
        bundle.putInt("BookTotalSelectionQuestions", totalSelectionQuestions);

        intent.putExtras(bundle);
        startActivity(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // VocQuizActivity started with request 1001 and returning result code 2 closes this
        // catalog as well.
        if (requestCode == 1001) {
            if (2 == resultCode) {
                closeActivity();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_test_catalog);

        Bundle bundle = this.getIntent().getExtras();
        bookId = bundle.getString("BookID", null);
        deliveryId = bundle.getString("BookDeliveryID", null);
        bookName = bundle.getString("BookName", null);
        getIntent().getIntExtra("BookTypeNo", 0);

        TextView labelCtrl = findViewById(R.id.textview_title);
        if (labelCtrl != null) {
            labelCtrl.setText(bookName);
        }

        loadChapters();

        adapter = new ChapterAdapter(this);
        ListView listviewCtrl = findViewById(R.id.listview1);
        if (listviewCtrl != null) {
            listviewCtrl
                    .setAdapter(adapter);
            listviewCtrl.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
            listviewCtrl
                    .setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent,
                                                View view, int position, long id) {
                            BookInfo info = adapter.getItem(position);
                            if (info == null) {
                                return;
                            }

                            // The position is saved before launching, so the highlight is already
                            // updated when onResume refreshes the list on return.
                            if (1 == info.status) {
                                if (bookId != null) {
                                    SharedPreferences preference = TestCatalogActivity.this.getSharedPreferences(bookId, Context.MODE_PRIVATE);
                                    SharedPreferences.Editor editor = preference.edit();
                                    editor.putInt("LatestChapterIndex", position);
                                    editor.apply();
                                }

                                Intent intent = new Intent(TestCatalogActivity.this, VocQuizActivity.class);
                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                                Bundle bundle = new Bundle();
                                bundle.putString("menu_id", info.bookId);
                                bundle.putString("BookID", bookId);
                                bundle.putString("DeliveryID", deliveryId);
                                bundle.putBoolean("ShowGotoHome", true);

                                intent.putExtras(bundle);
                                startActivityForResult(intent, 1001);
                            }
                        }
                    });
        }

        ImageButton resumeButton = findViewById(R.id.btn_Statistics);
        resumeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openStatistics();
            }
        });

        ImageButton savedButton = findViewById(R.id.btn_back);
        if (savedButton != null) {
            savedButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    closeActivity();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key finishes the activity like the back button, and returning true stops the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows so the highlighted entry follows the LatestChapterIndex saved by the
        // last tap.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
