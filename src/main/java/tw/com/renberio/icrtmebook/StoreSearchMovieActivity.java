/*
 * Implements a store screen for searching movie titles and showing the results in a grid. A query
 * comes either from the text box or from the grade spinner. searchStore builds a URL from the
 * chosen search type and downloads XML. loadSearchResults turns that XML into the shared
 * searchResults list, which MovieGridAdapter reads for every cell. Tapping a cover opens an
 * episode or intro screen, and the obtain button adds the item to the local BookDatabase and shows
 * a dialog. Cover images are cached in the content directory and downloaded from the stored cover
 * base URL when missing.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralvotra.icrt.test1.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

public class StoreSearchMovieActivity extends AppCompatActivity {
    /**
     * Text box for every search type except 4; when the grade spinner is used instead, it is
     * hidden but not cleared.
     */
    private EditText searchInput;
    /**
     * Container for the grade spinner; it is visible only while searchType is 4.
     */
    private RelativeLayout gradeLayout;
    private int searchType = 0; // 0: by movie name, 1: by type, 2: by actor, 3: by year, 4: grade/rating

    /**
     * Shared result list: loadSearchResults replaces or fills it, and MovieGridAdapter reads it on
     * every call, so a reassigned list is picked up at the next notifyDataSetChanged.
     */
    private ArrayList<EBook> searchResults = new ArrayList<>();
    /**
     * Stays null if the layout has no grid view, so every refresh call checks it first.
     */
    private MovieGridAdapter gridAdapter = null;

    /**
     * Read from SharedPreferences in onCreate; while it is null, missing covers are never
     * downloaded.
     */
    private String coverBaseUrl = null;

    /**
     * Parses a store XML reply into searchResults and returns how many entries it now holds. Books
     * from the parser replace the list, and drama entries are appended after them as synthetic
     * EBooks. On an empty input or any parse exception the method returns 0, although the list may
     * already hold entries added before the failure.
     */
    private int loadSearchResults(String strXml) {
        // Cleared first, so an empty or failing reply leaves the grid empty rather than showing
        // the previous results.
        searchResults.clear();
        int nSearchCount = 0;

        if (strXml == null || strXml.length() == 0) return nSearchCount;

        try {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = spf.newSAXParser();
            XMLReader xr = sp .getXMLReader();
            EBookXmlParser xmlHandler = new EBookXmlParser();
            xr.setContentHandler(xmlHandler);
            // The SAX handler collects books and dramas as it goes; both lists are read only after
            // parse returns.
            xr.parse(new InputSource(new StringReader(strXml)));
            ArrayList<EBook> books = xmlHandler.getEBooks();
            if (books != null && books.size() > 0) {
                for (EBook bk : books) {
                    // Missing ids fall back to the book id, and a missing cover file name becomes
                    // "<bid>.png", the name the grid uses to find the cached cover.
                    if (bk.deliveryId == null) bk.deliveryId = bk.bid;
                    if (bk.sku == null) bk.sku = bk.bid;
                    if (bk.bookAuthor == null) bk.bookAuthor = bk.bid + ".png";
                    if (EBook.isType8(bk.eBookType)) bk.bookName += getString(R.string.voc_book);
                }
                // The parser's list object itself becomes searchResults, so the drama entries
                // below are appended to it.
                searchResults = books;
            }
            ArrayList<Drama> movies = xmlHandler.getDramas();
            if (movies != null && movies.size() > 0) {
                // Each drama becomes an EBook of type 9, which the grid treats as an episode
                // container. For example, a finished drama with episodeNo 12 gets bookFlags 12,
                // and an unfinished one gets 0.
                for (Drama ms : movies) {
                    EBook bk = new EBook();
                    bk.bid = ms.dramaId;
                    bk.sku = bk.bid;
                    bk.deliveryId = bk.bid;
                    bk.bookAuthor = ms.dramaId + ".png";
                    bk.bookName = ms.dramaName + getString(R.string.voc_book);
                    bk.eBookType = 9;
                    bk.bookFlags = ms.dramaDone ? ms.episodeNo : 0;
                    searchResults.add(bk);
                }
            }

            nSearchCount = searchResults.size();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return nSearchCount;
    }

    /**
     * Returns true only when filePath, after canonicalization, lies under baseDir. Appending the
     * separator to the prefix stops a sibling such as "/x/content2/a.png" from matching base
     * "/x/content". Any IOException from canonicalization counts as outside.
     */
    private static boolean isPathInsideDir(String baseDir, String filePath) {
        try {
            String base = new File(baseDir + "/").getCanonicalPath();
            String path = new File(filePath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Starts BookIntroActivity, passing the item's ids, title, cover file name, type and trial
     * data as bundle extras; a null item does nothing.
     */
    private void openBookIntro(EBook bookItem) {
        if (bookItem == null) return;

        Intent intent = new Intent(this, BookIntroActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("BookID", bookItem.bid);
        bundle.putString("BookSku", bookItem.sku);
        bundle.putString("DeliveryID", bookItem.deliveryId);
        bundle.putString("Title", bookItem.bookName);
        bundle.putString("BookIconName", bookItem.bookAuthor);
        bundle.putInt("BookTypeNo", bookItem.eBookType);
        bundle.putString("BookTypeName", bookItem.eBookTypeUser);
        bundle.putInt("VocNumber", bookItem.vocNumber);
        bundle.putInt("BookTrialNo", bookItem.trialDays);
        bundle.putBoolean("BookHasTrial", bookItem.hasTrial);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Shows the "obtained" dialog for a newly added item. Close only dismisses it.
     * Download-and-open dismisses it and returns to RenberioHomeActivity with the item's id, name
     * and type. Returns false only when the layout fails to inflate.
     */
    private boolean showObtainedDialog(final String bookId, final String bookName, final int bookType) {
        RelativeLayout dialogLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        if (dialogLayout == null) return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogLayout);
        final AlertDialog dialog = builder.create();
        // The window is fetched after show(), so its background can then be made transparent and
        // the custom layout's own shape shows.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton btnClose = (ImageButton) dialogLayout.findViewById(R.id.btn_close);
        if (btnClose != null) {
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }

        ImageButton btnDownloadAndOpen = (ImageButton) dialogLayout.findViewById(R.id.btn_download_and_open);
        if (btnDownloadAndOpen != null) {
            btnDownloadAndOpen.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();

                    Intent intent = new Intent(StoreSearchMovieActivity.this, RenberioHomeActivity.class);
                    // CLEAR_TOP brings an existing home activity to the front and removes this
                    // screen and any others above it, instead of stacking a new copy.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("ObtainedBookID", bookId);
                    bundle.putString("ObtainedBookName", bookName);
                    bundle.putInt("ObtainedBookType", bookType);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
            });
        }

        return true;
    }

    /**
     * Trims and URL-encodes the query, then downloads results asynchronously. A null, blank, or
     * unencodable query returns without any request.
     */
    private void searchStore(String queryString) {
        if (queryString == null) return;
        queryString = queryString.trim();
        if (queryString.length() == 0) return;

        String encodedString = "";
        try {
            encodedString = URLEncoder.encode(queryString, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // An empty encoding can only come from the caught exception here, because a blank query
        // has already returned.
        if (encodedString.length() == 0) return;

        String url = getString(R.string.url_store_search_movies);
        String strStoreId = getString(R.string.store_id);
        String strUrl = null;

        // The server numbers search types from 1, so spinner position 2 (actor) is sent as 3.
        // Values outside 0 to 4 build no URL and send no request.
        if (searchType >= 0 && searchType < 5) {
            strUrl = String.format(
                    url,
                    getString(R.string.renberio_domain_name),
                    strStoreId,
                    searchType + 1,
                    encodedString
            );
        }

        if (strUrl != null) {
            // Both callbacks run after the download finishes. An error only shows a message and
            // leaves the current results and count untouched.
            new TextDownloadTask(this, new TextDownloadTask.TextDownloadCallback() {
                @Override
                public void onTextError() {
                    AppUtils.showMessage(StoreSearchMovieActivity.this, R.string.store_connection_fail);
                }

                @Override
                public void onTextLoaded(String xmlString) {
                    // A zero count still updates the label and refreshes the grid, so an earlier
                    // result list is cleared from view.
                    int nSearchCount = loadSearchResults(xmlString);
                    if (nSearchCount == 0) {
                        AppUtils.showMessage(StoreSearchMovieActivity.this, R.string.store_search_no_books);
                    }

                    // update result count.
                    TextView textView_result_count = (TextView)findViewById(R.id.textview_result_count);
                    if (textView_result_count != null) {
                        textView_result_count.setText(String.format(getString(R.string.store_search_result_count), nSearchCount));
                    }

                    if (gridAdapter != null) {
                        gridAdapter.notifyDataSetChanged();
                    }
                }
            }).execute(strUrl);
        }
    }

    /**
     * Opens the episode list for a type-9 entry. bookFlags holds the episode number set in
     * loadSearchResults, and a nonzero value is also passed as DramaDone.
     */
    private void openStoreEpisodes(EBook bkItem) {
        if (bkItem == null) return;

        Intent intent = new Intent(this, StoreEpisodesActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("DramaID", bkItem.bid);
        bundle.putString("DramaSeasonName", bkItem.bookName);
        bundle.putString("DramaIconName", bkItem.bookAuthor);
        bundle.putInt("DramaSeasonNo", bkItem.bookFlags);
        bundle.putBoolean("DramaDone", bkItem.bookFlags != 0);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Adds a result to the local database unless an entry with the same id is already there, in
     * which case it shows the "already in bookshelf" message and returns. The item object is
     * changed in place before insertion, so the grid entry shows the new field values.
     */
    private void reclaimBook(EBook bkItem) {
        if (bkItem == null || bkItem.bid == null) return;
        BookDatabase bkMgr = BookDatabase.getInstance();
        if (bkMgr.hasBook(bkItem.bid)) {
            AppUtils.showMessage(this, String.format(getString(R.string.msg_store_book_already_in_bookshelf), bkItem.bookName));
            return;
        }

        // For type-8 items the sku and delivery id are forced to equal the book id before saving.
        if (EBook.isType8(bkItem.eBookType)) {
            bkItem.sku = bkItem.bid;
            bkItem.deliveryId = bkItem.bid;
        }

        // The cover file name is reset to "<bid>.png", the pattern loadSearchResults also uses as
        // its default.
        bkItem.bookAuthor = bkItem.bid + ".png";
        bkItem.bookImage = AppUtils.getCurrentDateTime();
        bkItem.isFree = false;
        bkItem.bookCategory = AppUtils.getZeroTimestamp();

        bkMgr.insertBook(bkItem);

        String strMsg = String.format(getString(R.string.msg_store_reclaim_book_already), bkItem.bookName);

        showObtainedDialog(bkItem.bid, bkItem.bookName, bkItem.eBookType);

        // Rebinding makes the grid look the item up again in the database, so its button changes
        // to the disabled "obtained" state.
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Binds the search box and both spinners. The type spinner decides whether the text box or the
     * grade spinner is shown, and both input paths end in searchStore, which reads searchType.
     */
    private void initViews() {
        searchInput = (EditText)findViewById(R.id.edit_input);
        if (searchInput != null) {
            searchInput.setVisibility(View.VISIBLE);
            searchInput.setHint(R.string.search_hint_movie_name);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Only the keyboard's search action triggers a query. Returning false in both
                    // branches lets the system keep its default handling of the action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String strInput = searchInput.getText().toString().trim();
                        if (strInput.length() > 0) {
                            searchStore(strInput);
                        }
                        return false;
                    }
                    return false;
                }
            });
        }

        gradeLayout = (RelativeLayout)findViewById(R.id.layout_grade);

        Spinner spinner_search_grade = (Spinner)findViewById(R.id.spinner_search_grade);
        if (spinner_search_grade != null) {
            if (gradeLayout != null) {
                // Hidden at start because the type spinner starts at position 0, the name search.
                gradeLayout.setVisibility(View.INVISIBLE);
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_spinner_item,
                    getResources().getStringArray(R.array.movie_search_grades));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_search_grade.setAdapter(adapter);
            spinner_search_grade.setSelection(0);   // Show always the first
            spinner_search_grade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Position 0 searches nothing. It empties the list and grid, but leaves the
                    // result-count label unchanged.
                    if (0 == position) { // The first entry clears the results.
                        searchResults.clear();
                        if (gridAdapter != null) {
                            gridAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        String[] grades = getResources().getStringArray(R.array.movie_search_grades);
                        // The grade list is read again here, so the bounds check guards against a
                        // position outside the current array.
                        if (position > 0 && position < grades.length) {
                            String strGrade = grades[position];
                            // Grades ending with '+' are searched without the trailing '+'.
                            if (strGrade.length() > 0 && '+' == strGrade.charAt(strGrade.length() - 1)) {
                                // For example, an entry "12+" is sent as the query "12".
                                searchStore(strGrade.substring(0, strGrade.length() - 1));
                            }
                            else {
                                searchStore(strGrade);
                            }

                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        Spinner spinner_search_type = (Spinner)findViewById(R.id.spinner_search_type);
        if (spinner_search_type != null) {
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                    this,
                    android.R.layout.simple_spinner_item,
                    getResources().getStringArray(R.array.movie_search_types));
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner_search_type.setAdapter(adapter);
            // searchType is reset to match the spinner's first entry, so the guard in the listener
            // ignores the initial callback for position 0.
            spinner_search_type.setSelection(0);   // Show always the first
            searchType = 0;
            spinner_search_type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Picking the current type again does nothing. A change only switches which
                    // input is visible and its hint; the old results stay until the next search.
                    if (searchType == position) return;
                    searchType = position;
                    if (searchType == 0) {
                        if (searchInput != null) {
                            searchInput.setVisibility(View.VISIBLE);
                            searchInput.setHint(R.string.search_hint_movie_name);
                        }
                        if (gradeLayout != null) {
                            gradeLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (1 == searchType) {
                        if (searchInput != null) {
                            searchInput.setVisibility(View.VISIBLE);
                            searchInput.setHint(R.string.search_hint_movie_type);
                        }
                        if (gradeLayout != null) {
                            gradeLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (2 == searchType) {
                        if (searchInput != null) {
                            searchInput.setVisibility(View.VISIBLE);
                            searchInput.setHint(R.string.search_hint_actor_name);
                        }
                        if (gradeLayout != null) {
                            gradeLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (3 == searchType) {
                        if (searchInput != null) {
                            searchInput.setVisibility(View.VISIBLE);
                            searchInput.setHint(R.string.search_hint_movie_year);
                        }
                        if (gradeLayout != null) {
                            gradeLayout.setVisibility(View.INVISIBLE);
                        }
                    }
                    else if (4 == searchType) {
                        if (searchInput != null) {
                            searchInput.setVisibility(View.INVISIBLE);
                        }
                        if (gradeLayout != null) {
                            gradeLayout.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_search_movie);

        // The cover base URL is read from the preferences file named StoreActivity; if it is
        // absent, coverBaseUrl stays null.
        SharedPreferences prefs = getSharedPreferences("StoreActivity", Context.MODE_PRIVATE);
        coverBaseUrl = prefs.getString("BookCoverUrl", null);

        // Views are wired before the adapter exists, so any listener that runs before the grid is
        // set up relies on the null checks on gridAdapter.
        initViews();

        GridView gridView = (GridView) findViewById(R.id.gridview);
        if (gridView != null) {
            gridAdapter = new MovieGridAdapter(this);
            gridView.setAdapter(gridAdapter);
        }

        ImageButton bt_back = (ImageButton)findViewById(R.id.bt_back);
        if (bt_back != null) {
            bt_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    /**
     * Binds each searchResults entry to a grid cell: title, type bar, obtain button state, cached
     * or downloaded cover, and the cover tap action. It reads the outer activity's list directly,
     * so it has no copy of its own to keep in sync.
     */
    public class MovieGridAdapter extends BaseAdapter {
        private Context context;

        public MovieGridAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return searchResults != null ? searchResults.size() : 0;
        }

        @Override
        public EBook getItem(int position) {
            return searchResults != null ? searchResults.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0, so nothing here relies on ids to tell items apart.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Recycled cells reuse the child views stored in their tag, so findViewById runs only
            // when a cell is first inflated.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_store2_grid_item, parent, false);
                holder = new ViewHolder();
                holder.titleView = (TextView) convertView.findViewById(R.id.textViewBookName);
                holder.obtainButton = (Button) convertView.findViewById(R.id.btn_obtain);
                holder.coverView = (ImageView) convertView.findViewById(R.id.image_book_cover);
                holder.typeBarView = (ImageView) convertView.findViewById(R.id.image_book_type_bar);
                holder.trialCoverView = (ImageView) convertView.findViewById(R.id.image_trial_cover);
                holder.coverButton = (ImageButton) convertView.findViewById(R.id.btn_book_cover);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Read directly from searchResults, so position must be below getCount at the moment
            // of binding.
            final EBook book = searchResults.get(position);

            // set title text
            TextView textViewTitle = holder.titleView;
            if (textViewTitle != null && book != null) {
                textViewTitle.setText(book.bookName);
            }

            // set book type bar
            ImageView typeBar = holder.typeBarView;
            if (typeBar != null && book != null) {
                typeBar.setVisibility(View.VISIBLE);
                // The bar is shown with the VOC drawable only when EBook.isType5To9 is true, and
                // hidden otherwise.
                if (EBook.isType5To9(book.eBookType)) { // for VOC book
                    typeBar.setBackgroundResource(R.drawable.typebar_voc);
                } else { // other books
                    typeBar.setVisibility(View.INVISIBLE);
                }
            }

            // set book obtain button text
            boolean isSubscribed = LicenseCheck.isSubLicensed(context);
            String strButtonText;
            int nButtonTextColor;
            int nButtonBkgndColor;

            ImageView trial_cover = holder.trialCoverView;
            if (trial_cover != null) {
                // The trial overlay is hidden for every cell, including recycled ones.
                trial_cover.setVisibility(View.GONE);
            }

            Button btnObtain = holder.obtainButton;
            if (btnObtain != null && book != null) {
                // Type-9 entries hide the button and are reached only through the cover tap.
                if (EBook.isType9(book.eBookType)) {
                    btnObtain.setVisibility(View.INVISIBLE);
                }
                else {
                    btnObtain.setVisibility(View.VISIBLE);
                    String strBookId = book.bid;
                    BookDatabase bkMgr = BookDatabase.getInstance();
                    // Subscribed users get an enabled "obtain" button unless the id is already in
                    // the database. Non-subscribers always get a disabled "subscription needed"
                    // button.
                    if (isSubscribed) {
                        boolean bBookObtained = bkMgr.hasBook(strBookId);
                        if (!bBookObtained) {
                            strButtonText = getString(R.string.obtain);
                            btnObtain.setText(strButtonText);
                            btnObtain.setEnabled(true);
                            nButtonTextColor = ContextCompat.getColor(context, R.color.store_item_obtainable_text);
                            btnObtain.setTextColor(nButtonTextColor);
                            nButtonBkgndColor = ContextCompat.getColor(context, R.color.store_item_obtainable_bkgnd);
                            btnObtain.setBackgroundColor(nButtonBkgndColor);
                        }
                        else {
                            strButtonText = getString(R.string.obtained);
                            btnObtain.setText(strButtonText);
                            btnObtain.setEnabled(false);
                            nButtonTextColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                            btnObtain.setTextColor(nButtonTextColor);
                            nButtonBkgndColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                            btnObtain.setBackgroundColor(nButtonBkgndColor);
                        }
                    }
                    else {
                        strButtonText = getString(R.string.subscription_needed);
                        btnObtain.setText(strButtonText);
                        btnObtain.setEnabled(false);
                        nButtonTextColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                        btnObtain.setTextColor(nButtonTextColor);
                        nButtonBkgndColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                        btnObtain.setBackgroundColor(nButtonBkgndColor);
                    }

                    // The listener is attached even when the button is disabled; a disabled button
                    // does not deliver clicks, so reclaimBook runs only in the obtainable state.
                    btnObtain.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            reclaimBook(book);
                        }
                    });
                }
            }

            // set book cover
            ImageView coverView = holder.coverView;
            if (coverView != null && book != null && book.bookAuthor != null) {
                // Cleared first so a recycled cell does not keep the previous item's cover while
                // this one is missing or still downloading.
                coverView.setImageDrawable(null);
                String strContentDir = FileUtils.getContentDir(context);
                String strFilePath = String.format("%s/%s", strContentDir, book.bookAuthor);
                // The file name comes from server data, so the path is used only when it stays
                // inside the content directory; otherwise the cover stays blank.
                if (isPathInsideDir(strContentDir, strFilePath)) {
                    if (!FileUtils.fileExists(strFilePath)) {
                        if (coverBaseUrl != null) {
                            // A slash is inserted only when the base URL lacks a trailing one, so
                            // "base/covers" and "base/covers/" both give "base/covers/<name>".
                            String strUrl = String.format("%s%s%s",
                                    coverBaseUrl,
                                    '/' == coverBaseUrl.charAt(coverBaseUrl.length() - 1) ? "" : "/",
                                    book.bookAuthor);
                            new DownloadTask2(context, new DownloadTask2.DownloadCallback() {
                                @Override
                                public void onDownloadComplete() {
                                    // Rebinding after the download runs this method again, and the
                                    // file now exists and is decoded.
                                    MovieGridAdapter.this.notifyDataSetChanged();
                                }
                            }).execute(strUrl, strFilePath);
                        }
                    }
                    else {
                        // An undecodable file leaves the cover cleared.
                        Bitmap myBitmap = BitmapUtils.decodeFile(strFilePath);
                        if (myBitmap != null) {
                            coverView.setImageBitmap(myBitmap);
                        }
                    }
                }
            }

            ImageButton cover_button = holder.coverButton;
            if (cover_button != null) {
                // The listener captures this position's book, and rebinding a recycled cell
                // replaces it, so a tap always opens the item shown.
                cover_button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (book == null) return;

                        if (EBook.isType9(book.eBookType)) {
                            openStoreEpisodes(book);
                        }
                        else {
                            openBookIntro(book);
                        }
                    }
                });
            }

            return convertView;
        }

    }

    /**
     * Per-cell cache of child views, stored as the cell's tag. Any field may be null if the item
     * layout lacks that id, and every use checks for that.
     */
    static class ViewHolder {
        TextView titleView;
        Button obtainButton;
        ImageView coverView;
        ImageView typeBarView;
        ImageView trialCoverView;
        ImageButton coverButton;
    }
}
