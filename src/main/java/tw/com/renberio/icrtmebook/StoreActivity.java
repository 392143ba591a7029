/*
 * Shows a grid of store books, loaded either for one category (or a chosen movie type) or from a
 * keyword search, and lets the user add a full or trial copy of a book to the local book database.
 * onCreate reads the mode, category and movie type names from the launching intent, then
 * fetchBooks or searchBooks downloads XML through TextDownloadTask. parseBookList turns that XML
 * into the shared books list, and BookGridAdapter redraws the grid from it. The adapter also uses
 * the remembered cover base URL to download missing cover files, and sets each obtain button from
 * the license state and the database. Obtaining a book writes a record and offers to return to the
 * home activity with that book's id, name and type.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

public class StoreActivity extends AppCompatActivity {

    /**
     * Read from the "StoreMode" extra; only mode 0 fetches a list in onCreate, while any other
     * mode calls focusSearchInput instead.
     */
    private int storeMode = 0;                              // 0: category, 1: wanted list, otherwise search
    private String categoryName = null;
    /**
     * Sub type 11 switches fetchBooks to the movie list URL and shows the movie type selector.
     * When extras exist but lack "CategorySubType", getInt returns 0, which replaces this default.
     */
    private int categorySubType = 10;

    private EditText searchInput;
    private Button clearButton;
    /**
     * Shared by parseBookList, which clears and refills it, and by BookGridAdapter, which reads
     * it, so every refill must be followed by notifyDataSetChanged to keep the grid in step.
     */
    private ArrayList<EBook> books = new ArrayList<EBook>();
    /**
     * Set true in onCreate; fetchBooks, the download callbacks and onResume return early while it
     * is false.
     */
    private boolean active;

    /**
     * Filled by splitting the "CategorySubTypeNames" extra on commas; null when that extra is
     * absent.
     */
    private String[] movieTypeNames = null;
    /**
     * Holds the choice made in the movie type dialog until OK applies it to
     * selectedMovieTypeIndex.
     */
    private int pendingMovieTypeIndex;
    private int selectedMovieTypeIndex = 0;
    private TextView movieTypeNameView;

    private BookGridAdapter bookAdapter = null;
    /**
     * Starts from the value a previous parse saved in preferences, so covers can be fetched before
     * any list arrives; each parse that finds books replaces it.
     */
    private String coverBaseUrl = null;

    /**
     * Parse XML list for multiple books
     *
     * @param xml
     * @return number of book parsed
     */
    private int parseBookList(String xml) {
        // Clearing first means null, empty or unparsable input leaves an empty grid rather than
        // the previous list.
        books.clear();
        if (xml == null || xml.length() == 0)
            return 0;

        int count = 0;
        boolean googlePlayInstalled = false;

        // Installer package name compared, ignoring case, with the google_play_package_name
        // resource; the result decides below whether more than one book is kept.
        String installerPackageName = AppUtils.getInstallerPackage(this);
        if (installerPackageName != null && installerPackageName.compareToIgnoreCase(getString(R.string.google_play_package_name)) == 0)
            googlePlayInstalled = true;

        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            SAXParser parser = factory.newSAXParser();
            XMLReader reader = parser.getXMLReader();
            EBookXmlParser xmlParser = new EBookXmlParser();
            reader.setContentHandler(xmlParser);
            reader.parse(new InputSource(new StringReader(xml)));

            List<EBook> eBooks = xmlParser.getEBooks();
            // An empty result returns before coverBaseUrl or the preference is touched.
            if (eBooks == null || eBooks.size() == 0)
                return 0;

            // If a later step throws, the catch block returns this parsed total instead of
            // books.size().
            count = eBooks.size();
            coverBaseUrl = xmlParser.getPicUrl();
            // An empty or missing picture URL in the XML falls back to the default cover path
            // resource.
            if (coverBaseUrl == null || coverBaseUrl.length() == 0)
                coverBaseUrl = getString(R.string.url_book_cover_default_path);

            // Save cover base url
            if (coverBaseUrl != null) {
                SharedPreferences sp = getSharedPreferences("StoreActivity", MODE_PRIVATE);
                String coverUrl = sp.getString("BookCoverUrl", null);
                // The preference is written only when the stored value is missing or differs
                // ignoring case, so repeated loads of the same list don't rewrite it.
                if (coverUrl == null || coverBaseUrl.compareToIgnoreCase(coverUrl) != 0) {
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("BookCoverUrl", coverBaseUrl);
                    editor.apply();
                }
            }

            for (EBook ebook : eBooks) {
                // Default delivery id to the book id if missing
                if (ebook.deliveryId == null)
                    ebook.deliveryId = ebook.bid;
                // Default SKU to the book id if missing
                if (ebook.sku == null)
                    ebook.sku = ebook.bid;
                // bookAuthor carries the cover filename: for bid "A12" it becomes "A12.png". The
                // adapter looks for that file in the content directory and appends it to
                // coverBaseUrl.
                ebook.bookAuthor = ebook.bid + ".png";              // Filename for book cover

                // Only keep book types the store can show
                if (EBook.isType1Or4(ebook.eBookType) || EBook.isType7(ebook.eBookType) || EBook.isType5To9(ebook.eBookType)
                        || EBook.isType3(ebook.eBookType)) {

                    // Only books passing isType8 get the voc_book string appended to their name.
                    if (EBook.isType8(ebook.eBookType))
                        ebook.bookName += getString(R.string.voc_book);

                    // Books of other types are skipped before this add, so when only one book is
                    // kept it is the first book of a shown type, not simply the first in the XML.
                    books.add(ebook);

                    // Unless installed from Google Play, only the first book is kept
                    if (! googlePlayInstalled)
                        break;
                }
            }

            // Returns the kept count, not the parsed count. For example, 10 parsed books with 3 of
            // unshown types give 7, and 1 when the installer check failed.
            return books.size();
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * Builds either the movie list URL or the single category URL and downloads it in the
     * background. The callback then refills books through parseBookList and refreshes the grid,
     * showing a message on zero results or on failure.
     */
    private void fetchBooks(String category, int subType) {
        if (! active)
            return;

        String url;
        String storeId = getString(R.string.store_id);

        if (11 == subType) {
            // The selected movie type name becomes the query; when there are no names or the index
            // is out of range, the category name is used instead.
            String movieType = getSelectedMovieType();
            if (movieType == null)
                movieType = category;

            String param = "";
            try {
                param = URLEncoder.encode(movieType, "utf-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The resource pattern is filled, in order, with the domain name, the store id and the
            // encoded movie type.
            url = String.format(getString(R.string.url_store_movie_list), getString(R.string.renberio_domain_name), storeId, param);
        }
        else {
            String businessType = "";
            String param = "";
            try {
                businessType = URLEncoder.encode(getString(R.string.business_type), "utf-8");
                param = URLEncoder.encode(category, "utf-8");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // The resource pattern is filled, in order, with the domain, the store id, the encoded
            // business type and the encoded category.
            url = String.format(getString(R.string.url_store_single_category), getString(R.string.renberio_domain_name), storeId, businessType, param);
        }

        TextDownloadTask bookTask = new TextDownloadTask(this, new TextDownloadTask.TextDownloadCallback() {
            @Override
            public void onTextLoaded(String text) {
                // The download can finish after the activity stops being active; returning here
                // keeps a late result away from books and the views.
                if (! active)
                    return;

                int count = parseBookList(text);
                if (count == 0) {
                    // The adapter is notified even on zero results, because parseBookList has
                    // already cleared the list and the grid must empty too.
                    if (bookAdapter != null)
                        bookAdapter.notifyDataSetChanged();

                    AppUtils.showMessage(StoreActivity.this, R.string.store_category_no_books);
                }
                else if (bookAdapter != null)
                    bookAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTextError() {
                AppUtils.showMessage(StoreActivity.this, R.string.store_connection_fail);
            }
        });
        bookTask.execute(url);
    }

    /**
     * Adds eBook to the local database unless a record with the id for the user's state already
     * exists. Subscribers get the book under its own bid. Other users get a trial copy under the
     * suffixed id.
     */
    private void obtainBook(final EBook eBook) {
        if (eBook == null)
            return;

        boolean obtained;

        boolean isSubscribed = LicenseCheck.isSubLicensed(this);

        String newBid = eBook.bid;
        // For non-subscribers, for example "A12" becomes "A12_50". The adapter checks this same
        // suffixed id, so its button turns to obtained once the copy is stored.
        if (! isSubscribed)
            newBid += "_50";

        BookDatabase bookDatabase = BookDatabase.getInstance();
        obtained = bookDatabase.hasBook(newBid);
        if (! obtained) {
            // If we already has permission to OBTAIN book
            if (isSubscribed) {
                // Only for books passing isType8, delivery id and SKU are reset to the bid,
                // overriding any values from the XML.
                if (EBook.isType8(eBook.eBookType)) {
                    eBook.deliveryId = eBook.bid;
                    eBook.sku = eBook.bid;
                }

                eBook.bookAuthor = eBook.bid + ".png";
                // Before insert, bookImage is filled with the current date-time and bookCategory
                // with the zero timestamp from AppUtils.
                eBook.bookImage = AppUtils.getCurrentDateTime();
                eBook.isFree = false;
                eBook.bookCategory = AppUtils.getZeroTimestamp();
                bookDatabase.insertBook(eBook);

                showObtainedDialog(eBook.bid, eBook.bookName, eBook.eBookType);
            }
            else {
                // A new EBook carries the suffixed id, so the list entry the grid shows keeps its
                // original bid.
                EBook freeEBook = new EBook(eBook);
                freeEBook.bid = newBid;
                freeEBook.hasTrial = false;
                freeEBook.bookImage = AppUtils.getCurrentDateTime();
                freeEBook.isFree = false;
                // The stored trial copy has trialDays 1 and hasTrial false.
                freeEBook.trialDays = 1;
                freeEBook.bookCategory = AppUtils.getZeroTimestamp();
                bookDatabase.insertBook(freeEBook);

                showObtainedDialog(freeEBook.bid, freeEBook.bookName, freeEBook.eBookType);
            }

            // Redraws the grid so the obtain button for this book changes to obtained.
            if (bookAdapter != null)
                bookAdapter.notifyDataSetChanged();
        }
        else {
            AppUtils.showMessage(StoreActivity.this, String.format(getString(R.string.msg_store_book_already_in_bookshelf), eBook.bookName));
        }
    }

    /**
     * Returns false only when the layout cannot be inflated. The button listeners are attached
     * after show, and both buttons dismiss the dialog before acting.
     */
    private boolean showObtainedDialog(final String bookID, final String bookName, final int bookType) {
        RelativeLayout layout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_book_obtained, null);
        if (layout == null)
            return false;

        AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
        builder.setView(layout);

        final AlertDialog dialog = builder.create();
        dialog.show();

        Window window = dialog.getWindow();
        if (window != null)
            window.setBackgroundDrawableResource(android.R.color.transparent);

        ImageButton closeButton = (ImageButton) layout.findViewById(R.id.btn_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }

        ImageButton openButton = (ImageButton) layout.findViewById(R.id.btn_download_and_open);
        if (openButton != null) {
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    // Bring user back to Bookshelf to download book
                    Intent intent = new Intent(StoreActivity.this, RenberioHomeActivity.class);
                    // With CLEAR_TOP, if the home activity is already in the back stack, the
                    // activities above it, including this one, are finished. The bundle tells it
                    // which book to download.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("ObtainedBookID", bookID);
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
     * Runs a keyword search and shows its results like a category list, also updating the result
     * count label even when the count is zero.
     */
    private void searchBooks(String param) {
        String url = getString(R.string.url_store_search);
        String storeId = getString(R.string.store_id);

        String businessType = "";
        String keyword = "";
        try {
            businessType = URLEncoder.encode(getString(R.string.business_type), "utf-8");
            keyword = URLEncoder.encode(param, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String authToken = "11111";
        // The pattern is filled, in order, with the domain, the store id, the encoded business
        // type, the encoded keyword and the token.
        url = String.format(url, getString(R.string.renberio_domain_name), storeId, businessType, keyword, authToken);

        TextDownloadTask bookTask = new TextDownloadTask(this, new TextDownloadTask.TextDownloadCallback() {
            @Override
            public void onTextLoaded(String text) {
                if (! active)
                    return;

                // If books are found, display them
                int count = parseBookList(text);
                if (count == 0)
                    AppUtils.showMessage(StoreActivity.this, R.string.store_search_not_found);

                // Update result count
                TextView resultCountView = (TextView)findViewById(R.id.textview_result_count);
                if (resultCountView != null) {
                    String countText = String.format(getString(R.string.store_search_result_count), count);
                    resultCountView.setText(countText);
                }

                if (bookAdapter != null)
                    bookAdapter.notifyDataSetChanged();
            }

            @Override
            public void onTextError() {
                AppUtils.showMessage(StoreActivity.this, R.string.store_connection_fail);
            }
        });
        bookTask.execute(url);
    }

    /**
     * Returns null when no names were supplied or the index is out of range, which makes
     * fetchBooks fall back to the category name.
     */
    private String getSelectedMovieType() {
        if (movieTypeNames != null && selectedMovieTypeIndex >= 0 && selectedMovieTypeIndex < movieTypeNames.length)
            return movieTypeNames[selectedMovieTypeIndex];

        return null;
    }

    private void showMovieTypeDialog() {
        // You'd better get data before calling this function
        if (movieTypeNames == null || movieTypeNames.length == 0)
            return;

        AlertDialog.Builder builder = new AlertDialog.Builder(StoreActivity.this);
        // Each opening starts the pending choice at the applied one, so Cancel or dismissing the
        // dialog leaves the selection unchanged.
        pendingMovieTypeIndex = selectedMovieTypeIndex;

        builder.setSingleChoiceItems(movieTypeNames, selectedMovieTypeIndex,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingMovieTypeIndex = which;
                    }
                });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Pressing OK on the same type does nothing further. A different type updates the
                // label and reloads the list for the new type.
                if (pendingMovieTypeIndex == selectedMovieTypeIndex)
                    return;

                selectedMovieTypeIndex = pendingMovieTypeIndex;
                updateMovieTypeLabel();
                fetchBooks(categoryName, categorySubType);
            }
        });

        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void updateMovieTypeLabel() {
        if (movieTypeNameView == null) {
            return;
        }

        if (movieTypeNames != null && movieTypeNames.length > 0) {
            // An out-of-range index is reset to 0, for example after a new names array shorter
            // than the old index.
            if (selectedMovieTypeIndex < 0 || selectedMovieTypeIndex >= movieTypeNames.length) {
                selectedMovieTypeIndex = 0;
            }
            movieTypeNameView.setText(movieTypeNames[selectedMovieTypeIndex]);
        }
    }

    private void focusSearchInput() {
        if (searchInput == null)
            return;

        // Clears any earlier keyword before focusing, so the clear button also hides through the
        // text watcher.
        searchInput.setText("");
        searchInput.requestFocus();

        // The keyboard request is posted to the view's queue with a 50 ms delay rather than made
        // right after requestFocus.
        searchInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                InputMethodManager mImm = (InputMethodManager)getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                // Flag value 1 is InputMethodManager.SHOW_IMPLICIT.
                mImm.showSoftInput(searchInput, 1);
            }
        }, 50);
    }

    /**
     * Order matters here. active must be true and bookAdapter must exist before fetchBooks runs,
     * because fetchBooks returns early when inactive and the callback needs the adapter to redraw
     * the grid.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store);

        Bundle extras = getIntent().getExtras();
        String categoryMovieTypeNames = null;
        if (extras != null) {
            storeMode = extras.getInt("StoreMode", 0);
            categoryName = extras.getString("CategoryName");
            categorySubType = extras.getInt("CategorySubType");
            categoryMovieTypeNames = extras.getString("CategorySubTypeNames");
        }

        active = true;

        // Movie type selector
        RelativeLayout movieTypeLayout = (RelativeLayout)findViewById(R.id.layout_movie_type);
        if (movieTypeLayout != null) {
            if (active && 11 == categorySubType) {
                movieTypeLayout.setVisibility(View.VISIBLE);

                // For example "A,B" gives two names, and the label starts on the first; with no
                // extra the selector is shown but has no names, and the dialog does not open.
                if (categoryMovieTypeNames != null)
                    movieTypeNames = categoryMovieTypeNames.split(",");

                // Set defaults
                movieTypeNameView = (TextView)findViewById(R.id.textview_movie_type_name);
                if (movieTypeNameView != null) {
                    if (movieTypeNames != null && movieTypeNames.length > 0)
                        movieTypeNameView.setText(movieTypeNames[0]);
                }

                ImageButton button = (ImageButton) findViewById(R.id.btn_select_movie_type);
                if (button != null) {
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showMovieTypeDialog();
                        }
                    });
                }

            }
            else
                movieTypeLayout.setVisibility(View.GONE);
        }

        RelativeLayout bodyLayout = (RelativeLayout)findViewById(R.id.layout_body);
        if (bodyLayout != null) {
            // Build up background pattern
            bodyLayout.setBackgroundResource(R.drawable.bg_home_store_pat);
        }

        SharedPreferences sp = getSharedPreferences("StoreActivity", MODE_PRIVATE);
        // Restores the cover base URL saved by an earlier parse, so cells can download covers even
        // before the new list arrives.
        coverBaseUrl = sp.getString("BookCoverUrl", null);

        // Visibility is set to GONE when the mode is WANTED or CATEGORY
        searchInput = (EditText)findViewById(R.id.edit_input);
        if (searchInput != null) {
            // Hidden by default; only the search mode branch below makes it visible again.
            searchInput.setVisibility(View.GONE);
            searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // A search starts only on the keyboard's search action with non-blank trimmed
                    // text. Returning false leaves the default action handling in place.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        // Encode the received param into utf-8 before calling API
                        String param = searchInput.getText().toString().trim();
                        if (param.length() > 0)
                            searchBooks(param);
                    }

                    return false;
                }
            });

            searchInput.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (clearButton != null) {
                        // The clear button is shown only while the box holds text.
                        clearButton.setVisibility(searchInput.getText().toString().length() > 0 ? View.VISIBLE : View.GONE);
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        clearButton = (Button)findViewById(R.id.btn_clear);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (searchInput != null)
                        searchInput.setText("");
                }
            });
        }

        String title = "";
        // Mode 1 uses the wanted-list title, mode 0 uses the category name or an empty string, and
        // any other value is search mode, which also shows the search box.
        if (1 == storeMode)
            title = getString(R.string.wanted_book_list);
        else if (0 == storeMode)
            title = categoryName != null ? categoryName : "";
        else {
            title = getString(R.string.store_search);
            if (searchInput != null)
                searchInput.setVisibility(View.VISIBLE);
        }

        TextView titleTextView = (TextView)findViewById(R.id.textTitle);
        if (titleTextView != null)
            titleTextView.setText(title);

        GridView gridView = (GridView)findViewById(R.id.gridview);
        if (gridView != null) {
            bookAdapter = new BookGridAdapter(this);
            gridView.setAdapter(bookAdapter);
        }

        RelativeLayout pleaseWaitLayout = (RelativeLayout)findViewById(R.id.layout_please_wait);

        // Get book listing from server
        if (storeMode == 0)
            fetchBooks(categoryName, categorySubType);
        else
            focusSearchInput();

        ImageButton button = (ImageButton)findViewById(R.id.bt_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        // Redrawing here lets the obtain buttons and covers reflect database or file changes made
        // while another activity was in front.
        super.onResume();

        if (! active)
            return;

        if (bookAdapter != null)
            bookAdapter.notifyDataSetChanged();
    }

    /**
     * Caches each cell's child views in the cell's tag, so recycled cells skip findViewById.
     */
    static class ViewHolder {
        TextView titleView;
        Button obtainButton;
        ImageView coverImage;
        ImageView typeBar;
        ImageView trialCoverImage;
        ImageButton coverButton;
    }

    /**
     * Reads the enclosing activity's books list and coverBaseUrl directly, so it shows whatever
     * the last parse stored.
     */
    public class BookGridAdapter extends BaseAdapter {
        private Context context;

        public BookGridAdapter(Context c) {
            context = c;
        }

        public int getCount() {
            return (books != null) ? books.size() : 0;
        }

        public EBook getItem(int pos) {
            // An out-of-range position makes ArrayList.get throw rather than return null.
            return (books != null) ? books.get(pos) : null;
        }

        public long getItemId(int pos) {
            // Every item reports id 0.
            return 0;
        }

        public View getView(int position, View view, ViewGroup parent) {
            ViewHolder holder;
            View convertView = view;

            // A cell is inflated only when no recycled view is passed in; otherwise its holder
            // comes from the tag.
            if (view == null) {
                convertView = LayoutInflater.from(context).inflate(R.layout.layout_store2_grid_item, parent, false);

                holder = new ViewHolder();
                holder.titleView = (TextView)convertView.findViewById(R.id.textViewBookName);
                holder.obtainButton = (Button)convertView.findViewById(R.id.btn_obtain);
                holder.coverImage = (ImageView)convertView.findViewById(R.id.image_book_cover);
                holder.typeBar = (ImageView)convertView.findViewById(R.id.image_book_type_bar);
                holder.trialCoverImage = (ImageView)convertView.findViewById(R.id.image_trial_cover);
                holder.coverButton = (ImageButton) convertView.findViewById(R.id.btn_book_cover);

                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }

            final EBook book = books.get(position);

            if (holder.titleView != null) {
                if (book != null)
                    holder.titleView.setText(book.bookName);
            }

            if (holder.typeBar != null) {
                holder.typeBar.setVisibility(View.VISIBLE);

                // The first matching type test picks the bar drawable, and types matching none
                // hide the bar while keeping its space.
                if (EBook.isType1Or4(book.eBookType) || EBook.isType7(book.eBookType))
                    holder.typeBar.setBackgroundResource(R.drawable.typebar_reading);
                else if (EBook.isType5To9(book.eBookType))
                    holder.typeBar.setBackgroundResource(R.drawable.typebar_voc);
                else if (EBook.isType3(book.eBookType))
                    holder.typeBar.setBackgroundResource(R.drawable.typebar_testing);
                else
                    holder.typeBar.setVisibility(View.INVISIBLE);
            }

            // The license is checked for each cell, so the labels follow any change the next time
            // the grid is redrawn.
            boolean isLicensed = LicenseCheck.isSubLicensed(context);

            if (holder.trialCoverImage != null)
                holder.trialCoverImage.setVisibility(isLicensed ? View.GONE : (book.hasTrial ? View.VISIBLE : View.GONE));

            if (holder.obtainButton != null) {
                boolean obtained = false;

                if (book != null) {
                    String bid = book.bid;
                    BookDatabase bookDatabase = BookDatabase.getInstance();

                    String text = "";
                    int textColor, backColor;

                    // Subscribers check the plain bid, and users with a trial available check bid
                    // plus "_50". Users without a trial get a disabled subscription_needed button.
                    // The button stays enabled only while the matching record is absent.
                    if (isLicensed) {
                        obtained = bookDatabase.hasBook(bid);
                        if (! obtained) {
                            text = getString(R.string.obtain);
                            textColor = ContextCompat.getColor(context, R.color.store_item_obtainable_text);
                            backColor = ContextCompat.getColor(context, R.color.store_item_obtainable_bkgnd);
                        }
                        else {
                            text = getString(R.string.obtained);
                            textColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                            backColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                        }
                    }
                    else {
                        if (book.hasTrial) {
                            obtained = bookDatabase.hasBook(bid + "_50");
                            if (! obtained) {
                                text = getString(R.string.obtain_trial);
                                textColor = ContextCompat.getColor(context, R.color.store_item_obtainable_text);
                                backColor = ContextCompat.getColor(context, R.color.store_item_obtainable_bkgnd);
                            }
                            else {
                                text = getString(R.string.obtained);
                                textColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                                backColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                            }
                        }
                        else {
                            // Not obtainable without a subscription, so the button is disabled
                            obtained = true;
                            text = getString(R.string.subscription_needed);
                            textColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_text);
                            backColor = ContextCompat.getColor(context, R.color.store_item_notobtainable_bkgnd);
                        }
                    }

                    holder.obtainButton.setText(text);
                    holder.obtainButton.setEnabled(! obtained);
                    holder.obtainButton.setTextColor(textColor);
                    holder.obtainButton.setBackgroundColor(backColor);

                    // The listener is set again on every bind, so a recycled cell acts on the book
                    // it now shows.
                    holder.obtainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            obtainBook(book);
                        }
                    });
                }
            }

            if (holder.coverImage != null) {
                if (book != null && book.bookAuthor != null) {
                    String filename = book.bookAuthor;
                    // The image is cleared first, so a recycled cell never keeps the previous
                    // book's cover while this one loads.
                    holder.coverImage.setImageDrawable(null);

                    String path = String.format("%s/%s", FileUtils.getContentDir(context), filename);
                    if (! FileUtils.fileExists(path)) {
                        if (coverBaseUrl != null) {
                            // A slash is added only when the base lacks a trailing one: base
                            // "covers" or "covers/" with "A12.png" both give "covers/A12.png".
                            final String remoteUrl = String.format("%s%s%s", coverBaseUrl, (('/' == coverBaseUrl.charAt(coverBaseUrl.length() - 1)) ? "" : "/"), filename);
                            DownloadTask2 task = new DownloadTask2(context, new DownloadTask2.DownloadCallback() {
                                @Override
                                public void onDownloadComplete() {
                                    // Redrawing after the download makes this cell bind again,
                                    // find the file and take the decode branch.
                                    notifyDataSetChanged();
                                }
                            });
                            task.execute(remoteUrl, path);
                        }
                    }
                    else {
                        // Existing files are decoded from disk on each bind; a null decode leaves
                        // the image empty.
                        Bitmap cover = BitmapUtils.decodeFile(path);
                        if (cover != null)
                            holder.coverImage.setImageBitmap(cover);
                    }
                }
            }

            if (holder.coverButton != null) {
                holder.coverButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (book == null)
                            return;

                        // Opens the book's intro screen, passing the id, SKU, delivery id, name,
                        // cover filename, type number and name, word count, trial days and trial
                        // flag.
                        Intent intent = new Intent(context, BookIntroActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putString("BookID", book.bid);
                        bundle.putString("BookSku", book.sku);
                        bundle.putString("DeliveryID", book.deliveryId);
                        bundle.putString("Title", book.bookName);
                        bundle.putString("BookIconName", book.bookAuthor);
                        bundle.putInt("BookTypeNo", book.eBookType);
                        bundle.putString("BookTypeName", book.eBookTypeUser);
                        bundle.putInt("VocNumber", book.vocNumber);
                        bundle.putInt("BookTrialNo", book.trialDays);
                        bundle.putBoolean("BookHasTrial", book.hasTrial);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }

            return convertView;
        }
    }
}
