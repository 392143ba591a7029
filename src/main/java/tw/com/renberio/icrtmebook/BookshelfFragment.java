/*
 * Shows the user's e-book shelf as a grid, filtered by tab or keyword search, and handles opening,
 * downloading, unzipping and deleting books. BookAdapter binds each EBook in visibleBooks, which
 * reloadBooks or searchBooks fill from allBooks loaded through BookDatabase, and its click
 * handlers route to openBook, toggleDownload or the delete dialogs. Downloads run as DownloadTask
 * instances kept in downloadTasks. getView consults that list to reattach progress bars, and tab
 * changes, delete mode, opening a book and view destruction cancel its tasks. Subscription and
 * licence state, the cached app signature and the versions stored in BookDatabase2 decide what may
 * be opened or downloaded and what is marked as updated. The hosting screen supplies a
 * BookshelfCallback and drives sorting, clearing and delete mode through the public methods.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

// 書櫃列表
public class BookshelfFragment extends Fragment {

    // BookAdapter
    public class BookAdapter extends BaseAdapter {
        /**
         * Context passed in from onCreateView; getView uses it to inflate grid cells, to build
         * cover file paths and to start cover downloads.
         */
        private Context context;
        /**
         * Maps a book id to the ProgressBar of the cell most recently bound for that book. getView
         * overwrites the entry on every bind, so updateDownloadButton hands toggleDownload the bar
         * currently on screen, or null if the book was never bound.
         */
        HashMap<String, ProgressBar> downloadBars = new HashMap<>();
        /**
         * Explicit handle on the enclosing BookshelfFragment instance.
         */
        final BookshelfFragment fragment = BookshelfFragment.this;

        public BookAdapter(Context context) {
            this.context = context;
        }

        // 切換下載鈕
        private void updateDownloadButton(final String bookid, ImageButton button) {
            // 檢查執照
            if (!subscriptionMode && AdUtils.isBuiltInBook(getActivity(), bookid)) {
                // When subscriptionMode is off and the book is built in, the work goes to a
                // BookDownloadTask on a plain thread, not to the tracked DownloadTask list, and
                // the button icon is left as it is. The Handler is created here so it is bound to
                // the calling thread's looper, which is the UI thread when a click reaches this
                // method.
                Handler mHandler = new Handler();
                Runnable runnable = new BookDownloadTask(this, bookid, mHandler);
                (new Thread(runnable)).start();
                return;
            }
            // Otherwise toggleDownload either cancels the running task for this book and returns
            // false, or starts a new one and returns true. The icon then shows pause while a
            // download runs and the download arrow while idle.
            ProgressBar progressBar = downloadBars.get(bookid);
            boolean bDownloading = toggleDownload(bookid, progressBar, this);
            button.setBackgroundResource(bDownloading ? R.drawable.shelf_cover_pause : R.drawable.shelf_cover_download);
        }

        // Count
        @Override
        public int getCount() {
            // visibleBooks is created with the field and is only cleared or refilled, never
            // reassigned, so the null branch is a guard. The count is whatever the current tab
            // filter or search left in the list.
            if (visibleBooks != null) {
                return visibleBooks.size();
            }
            return 0;
        }

        // Get item
        @Override
        public EBook getItem(int i) {
            // Positions come from the GridView and lie in 0..getCount()-1, so no bounds check is
            // made.
            if (visibleBooks != null) {
                return visibleBooks.get(i);
            }
            return null;
        }

        // Get item id
        @Override
        public long getItemId(int i) {
            // Every row reports id 0. Cells are told apart by the book id stored in the view tag,
            // not by item id.
            return 0;
        }

        // Get view
        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Binds one grid cell. It reuses or inflates the item view, then sets the name, type
            // bar, info line, the info, cover, delete and download buttons, the cover image, the
            // trial badge, the lock and the update marker from the book and the fragment's mode
            // flags.
            EBook book = getItem(position);
            if (book == null) {
                return null;
            }

            // A recycled view is reused only when no DownloadTask is running for the book it last
            // showed. Such a task still holds that view's ProgressBar, so reusing the view would
            // let the old download's progress paint over another book's cell.
            View viewItem = null;
            if (view != null) {
                String bookid = (String)view.getTag();
                DownloadTask task = findDownloadTask(bookid);
                if (task == null) {
                    viewItem = view;
                } else {
                    // 有正在下載當中的連接任務，則建立新的IView
                    viewItem = LayoutInflater.from(context).inflate(R.layout.layout_bookshelf_grid_item, viewGroup, false);
                }
            } else {
                viewItem = LayoutInflater.from(context).inflate(R.layout.layout_bookshelf_grid_item, viewGroup, false);
            }
            // Records which book this cell now shows. The next recycle reads it back above to look
            // up that book's download.
            viewItem.setTag(book.bid);

            // Download task
            DownloadTask task = findDownloadTask(book.bid);

            // book name
            TextView textview = (TextView)viewItem.findViewById(R.id.textViewBookName);
            if (textview != null) {
                textview.setText(book.bookName);
            }

            // book type bar
            ImageView imageview = (ImageView)viewItem.findViewById(R.id.image_book_type_bar);
            // The bar follows the type predicates in a fixed priority: isType7 or isType1Or4
            // first, then isType5To9, then isType3. A book of any other type hides the bar but
            // keeps its space (INVISIBLE rather than GONE).
            if (imageview != null) {
                imageview.setVisibility(View.VISIBLE);
                if (EBook.isType7(book.eBookType) || EBook.isType1Or4(book.eBookType)) {
                    imageview.setBackgroundResource(R.drawable.typebar_reading);
                }
                else if (EBook.isType5To9(book.eBookType)) {
                    imageview.setBackgroundResource(R.drawable.typebar_voc);
                }
                else if (EBook.isType3(book.eBookType)) {
                    imageview.setBackgroundResource(R.drawable.typebar_testing);
                }
                else {
                    imageview.setVisibility(View.INVISIBLE);
                }
            }

            // info area
            RelativeLayout layout = (RelativeLayout)viewItem.findViewById(R.id.layout_info_area);
            // The info area exists in the layout only for books whose canRead() is true.
            if (layout != null) {
                layout.setVisibility((book.canRead() ? View.VISIBLE : View.GONE));
                if (book.canRead()) {
                    textview = (TextView)viewItem.findViewById(R.id.textview_vocno);
                    if (textview != null) {
                        // 如果有建立試用版，則顯示試用版訊息
                        if (AdUtils.hasSuffix50(book.bid) && !AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                            String format = getString(R.string.bookshelf_trial_book);
                            textview.setText(format);
                        }
                        else if (book.vocNumber <= 0) {
                            textview.setText("");
                        } else {
                            String format = getString(R.string.bookshelf_word_format);
                            format = String.format(format, book.vocNumber);
                            textview.setText(format);
                        }
                    }
                }
            }

            // info button
            ImageButton button = (ImageButton)viewItem.findViewById(R.id.btn_info);
            // Enabled only for readable books whose isFree flag is set. setBookChecked sets isFree
            // to true after a completed download, so the button becomes active once the content is
            // on the device.
            if (button != null) {
                button.setEnabled(book.canRead() && book.isFree);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Statistics are refused while delete mode is on, the same as for the
                        // cover and download buttons.
                        if (deleteMode) {
                            AppUtils.showMessage(getActivity(), R.string.msg_end_delete_mode_before_open);
                            return;
                        }
                        String title = book.bookName;
                        // The trial trailer is appended only when hasSuffix50 holds and trialDays
                        // is exactly 1. trialDays 2, which onCreateView gives the starter books,
                        // gets no trailer.
                        boolean trial = AdUtils.hasSuffix50(book.bid) && (1 == book.trialDays);
                        if (trial) {
                            title += getString(R.string.bookshelf_trial_trailer);
                        }
                        // CLEAR_TOP brings an existing StatisticsActivity to the top instead of
                        // stacking another. The bundle carries the book's id, delivery id, display
                        // title, type and the FromBookshelf flag.
                        Intent intent = new Intent(getActivity(), StatisticsActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString("BookID", book.bid);
                        bundle.putString("DeliveryID", book.deliveryId);
                        bundle.putString("BookName", title);
                        bundle.putInt("BookTypeNo", book.eBookType);
                        bundle.putBoolean("FromBookshelf", true);
                        intent.putExtras(bundle);
                        startActivity(intent);
                    }
                });
            }

            // book cover, note: 可能已經下載了
            imageview = (ImageView)viewItem.findViewById(R.id.image_book_cover);
            // bookAuthor is used as the cover's file name inside the content directory. With no
            // bookAuthor, no cover work is done for this cell.
            if (imageview != null && book.bookAuthor != null) {
                // 檔案名稱 ex: storage/contents/130j9h$1$v.png
                String fileName = String.format("%s/%s", FileUtils.getContentDir(context), book.bookAuthor);

                // 如果檔案已存在
                if (FileUtils.fileExists(fileName)) {
                    // 設定書本封面
                    Bitmap bitmap = BitmapUtils.decodeFile(fileName);
                    // A file that exists but fails to decode clears the image instead of showing a
                    // decoded bitmap.
                    if (bitmap != null) {
                        imageview.setImageBitmap(bitmap);
                    }
                    else {
                        imageview.setImageResource(0);
                    }
                }
                else {
                    // The image is cleared before any download starts, so a recycled cell does not
                    // show another book's cover while this one is fetched.
                    imageview.setImageResource(0);
                    // A slash is inserted only when coverUrl does not already end with one, so
                    // bases "base/covers" and "base/covers/" with bookAuthor "a.png" both give
                    // "base/covers/a.png". A null coverUrl means no download, and the cell stays
                    // blank.
                    if (coverUrl != null) {
                        // 建立封面圖示的網址
                        String url = String.format("%s%s%s",
                                coverUrl,
                                ('/' == coverUrl.charAt(coverUrl.length()-1) ? ("") : "/"),
                                book.bookAuthor);
                        // 開始下載
                        DownloadTask2 coverDownloadTask = new DownloadTask2(context, new DownloadTask2.DownloadCallback() {
                            // When the file has been written, the whole grid is rebound, and this
                            // book's getView then finds the file and decodes it. While the file is
                            // still missing, each bind of the cell starts another DownloadTask2.
                            @Override
                            public void onDownloadComplete() {
                                BookAdapter.this.notifyDataSetChanged();
                            }
                        });
                        // The arguments are the source URL and the destination path, in that
                        // order, matching the existence check above.
                        coverDownloadTask.execute(url, fileName);
                    }
                }
            }

            // free cover
            imageview = (ImageView)viewItem.findViewById(R.id.image_trial_cover);
            if (imageview != null) {
                // trialDays 2 selects the gift badge and any other value selects the trial badge.
                // The badge is visible only for books with hasSuffix50 or built-in books, and a
                // null bid always hides it.
                imageview.setBackgroundResource(2 == book.trialDays ? R.drawable.shelf_cover_gift : R.drawable.shelf_cover_trial);
                if (book.bid != null && (AdUtils.hasSuffix50(book.bid) || AdUtils.isBuiltInBook(getActivity(), book.bid))) {
                    imageview.setVisibility(View.VISIBLE);
                }
                else {
                    imageview.setVisibility(View.INVISIBLE);
                }
            }

            // Lock
            boolean locked = (subscriptionMode && !LicenseCheck.isSubLicensed(getActivity())
                    && (100 != book.eBookType)
                    && !AdUtils.hasSuffix50(book.bid)
                    && !AdUtils.isBuiltInBook(getActivity(), book.bid));

            // The lock flag computed above is true only in subscription mode without a sub
            // licence, for books that are not type 100, lack hasSuffix50 and are not built in. The
            // icon is removed from the layout otherwise.
            imageview = (ImageView)viewItem.findViewById(R.id.image_lock);
            if (imageview != null) {
                imageview.setVisibility(locked ? View.VISIBLE : View.GONE);
            }

            // Update
            final ImageView updateView = (ImageView)viewItem.findViewById(R.id.image_update);
            if (updateView != null) {
                // An update is offered only for unlocked books that are not type 100, do not have
                // hasSuffix50, are not built in, and are either isFree or isType9. The stored
                // value comes from BookDatabase2, which fetchBookUpdates fills from the server
                // reply.
                boolean hasUpdate = false;
                if (!locked && (100 != book.eBookType)
                        && !AdUtils.hasSuffix50(book.bid)
                        && !AdUtils.isBuiltInBook(getActivity(), book.bid)
                        && (book.isFree || EBook.isType9(book.eBookType))) {
                    BookDatabase2 db2 = BookDatabase2.getInstance();
                    String oursion = null;
                    if (db2 != null) {
                        oursion = db2.getBookName(book.bid);
                    }
                    if (oursion != null) {
                        String selfVer = book.bookVersion;
                        // A null bookVersion or a lexicographically smaller one shows the marker.
                        // For example, bookVersion "2" against stored "3" compares negative and
                        // shows it, and equal strings do not.
                        if (selfVer == null || selfVer.compareTo(oursion) < 0) {
                            hasUpdate = true;
                        }
                    }
                }
                updateView.setVisibility(hasUpdate ? View.VISIBLE : View.GONE);
            }

            // book cover
            ImageButton imageButton = (ImageButton)viewItem.findViewById(R.id.btn_book_cover);
            // The click reads the update marker's visibility at that moment, so openBook offers
            // the update dialog exactly when the marker is shown.
            if (imageButton != null) {
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (deleteMode) {
                            AppUtils.showMessage(getActivity(), R.string.msg_end_delete_mode_before_open);
                            return;
                        }

                        // 如果標題有圖示表示有可更新的資料
                        boolean hasUpdate = (updateView != null && View.VISIBLE == updateView.getVisibility());

                        // open
                        openBook(position, hasUpdate);
                    }
                });
            }

            // delete
            imageButton = (ImageButton)viewItem.findViewById(R.id.btn_delete_book);
            if (imageButton != null) {
                // Type-100 entries are never deletable. Otherwise a book qualifies when isFree
                // holds or it is not built in, and in subscription mode isType9 also qualifies. A
                // built-in book that still fails the test becomes deletable once its downloaded
                // zip exists in storage.
                boolean canDelete = (100 != book.eBookType);
                if (canDelete) {
                    if (subscriptionMode) {
                        canDelete = (book.isFree || !AdUtils.isBuiltInBook(getActivity(), book.bid) || EBook.isType9(book.eBookType));
                    }
                    else {
                        canDelete = (book.isFree || !AdUtils.isBuiltInBook(getActivity(), book.bid));
                    }

                    // 如果壓縮檔案已存在
                    if (!canDelete) {
                        String zipName = String.format("%s/%s.zip", StorageHelper.getStoragePath(getActivity()), book.bid);
                        if (FileUtils.fileExists(zipName)) {
                            canDelete = true;
                        }
                    }
                }
                // Shown only in delete mode. The tag carries the book id the click acts on, so the
                // handler does not depend on the adapter position.
                imageButton.setVisibility(canDelete && deleteMode ? View.VISIBLE : View.GONE);
                imageButton.setTag(book.bid);
                imageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String bookid = (String)view.getTag();
                        // A view without a book id tag is ignored. Series (isType9) open the drama
                        // options and every other type goes to the confirm dialog.
                        if (null == bookid) {
                            return;
                        }
                        // 刪除書本
                        if (EBook.isType9(book.eBookType)) {
                            // 劇集
                            showDramaOptions(bookid);
                        }
                        else {
                            // 確認刪除書本
                            confirmDeleteBook(bookid);
                        }
                    }
                });
            }

            // downloading
            ProgressBar progressBar = (ProgressBar)viewItem.findViewById(R.id.progress_downloading);
            if (progressBar != null) {
                // A live task gets this cell's bar, so its progress updates paint here. A missing
                // or cancelled task hides the bar. The bar is recorded in downloadBars even when
                // idle, so a later download click can hand it to toggleDownload.
                if (task == null || task.isCancelled()) {
                    progressBar.setVisibility(View.INVISIBLE);
                }
                else {
                    task.setProgressBar(progressBar);
                    progressBar.setVisibility(View.VISIBLE);
                }
                downloadBars.put(book.bid, progressBar);
            }

            // download
            ImageButton btnDownload = (ImageButton)viewItem.findViewById(R.id.btn_download_cover);
            if (btnDownload != null) {
                // The download control appears only for books whose isFree is false and that are
                // not isType9. Its icon shows pause while a non-cancelled task exists for the
                // book.
                boolean canDownload = (!book.isFree && !EBook.isType9(book.eBookType));
                btnDownload.setVisibility(canDownload ? View.VISIBLE : View.INVISIBLE);
                if (canDownload)
                    btnDownload.setBackgroundResource((task == null || task.isCancelled()) ? R.drawable.shelf_cover_download : R.drawable.shelf_cover_pause);
                btnDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // In subscription mode an unlicensed user may download only hasSuffix50 or
                        // built-in books. Any other book opens the subscribe dialog instead.
                        if (subscriptionMode && !LicenseCheck.isSubLicensed(getActivity()) && !AdUtils.hasSuffix50(book.bid) && !AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                            showDownloadUnsubscribedDialog();
                            return;
                        }
                        if (deleteMode) {
                            AppUtils.showMessage(getActivity(), R.string.msg_end_delete_mode_before_download);
                            return;
                        }
                        // After a download is started or stopped, the grid is rebound so every
                        // cell reflects the changed downloadTasks list.
                        updateDownloadButton(book.bid, btnDownload);
                        BookAdapter.this.notifyDataSetChanged();
                    }
                });
            }

            return viewItem;
        }
    }

    /**
     * Set to true in onCreateView before any other member reads it. It gates locks, the movie and
     * drama tabs, the clear options, the deletion rules and the licence checks.
     */
    private boolean subscriptionMode;

    // ebook adapter
    BookAdapter bookAdapter;

    /**
     * The inflated fragment layout. The tab buttons, search box and grid are looked up inside it,
     * so methods that use it must run after onCreateView.
     */
    private View rootView;

    // 所有書本列表
    private ArrayList<EBook> allBooks = new ArrayList<>();

    // 可視的書本列表
    private ArrayList<EBook> visibleBooks = new ArrayList<>();

    // Callback
    private BookshelfCallback callback = null;

    /**
     * The keyword input. Its focus, editor-action and text listeners are set in onCreateView.
     */
    private EditText search;
    /**
     * Button that empties the search box. It is visible only while the box holds text.
     */
    private Button clearSearch;

    /**
     * Selected tab by button: 0 recent choice, 1 recent read, 2 movie, 3 drama, 4 reading, 5
     * vocabulary, 6 exam, 7 search. reloadBooks filters visibleBooks by it, and 7 leaves the list
     * to searchBooks.
     */
    private int currentTab = 0;

    /**
     * Base address for cover images, read from the fragment arguments. While it is null, missing
     * covers are not downloaded.
     */
    private String coverUrl = null;

    /**
     * While true, delete buttons are visible and opening or downloading books is refused. Tab
     * switches, showClearOptions and deleting the last deletable book turn it off and report the
     * change through callback.
     */
    private boolean deleteMode = false;

    /**
     * Name of the SharedPreferences file that holds the sort type, signature, last resume date,
     * the BuildInCreated flag and the last opened book.
     */
    private static final String PREF_TAG = "BookshelfFragment";
    private static final String KEY_PREF_SORT_TYPE = "SortType";
    private static final String KEY_PREF_SIGNATURE = "AppSignature";
    /**
     * 0 sorts by obtain time and 1 by reading time, in the choice order of showSortDialog.
     * reloadBooks reads it when choosing the database query.
     */
    private int sortType = 0;
    /**
     * Choice held while the sort dialog is open. It is copied to sortType only when OK is pressed.
     */
    private int pendingSortType = 0;
    /**
     * Index picked in the clear-options dialog. It is reset to 0 each time the dialog opens and
     * read when OK is pressed.
     */
    private int clearOption = 0;
    /**
     * Signature hash fetched by fetchAppSignature and cached in preferences. When set,
     * startDownloadTask and openBook compare it with the installed package's hash.
     */
    private String appSignature = null;

    /**
     * Running DownloadTasks. startDownloadTask adds them, and each task removes itself in
     * onPostExecute or onCancelled, or is removed when its book's download is toggled off.
     */
    private ArrayList<DownloadTask> downloadTasks = new ArrayList<>();

    //
    // 構建函式
    //
    public BookshelfFragment() {
        // The system recreates fragments through this no-argument constructor, so newInstance
        // passes state through the arguments bundle.
        super();
    }

    // 讀取串流內容成字串
    private String readStream(InputStream inputStream) throws IOException {
        // Decodes the whole stream as UTF-8 in 1024-character chunks until read returns -1. The
        // caller owns the stream and closes it.
        Reader reader = new InputStreamReader(inputStream, "UTF-8");
        char[] buffer = new char[1024];
        StringBuilder builder = new StringBuilder();
        while (true) {
            int read = reader.read(buffer);
            if (-1 == read) {
                return builder.toString();
            }
            builder.append(buffer, 0, read);
        }
    }

    // 新增似體
    public static BookshelfFragment newInstance(String coverUrl, BookshelfCallback callback) {
        // The cover URL goes in the arguments so onCreateView can read it even after recreation.
        // The callback is only a field on this instance, so a recreated fragment has none until
        // setCallback is called.
        Bundle args = new Bundle();
        args.putString("BookCoverUrl", coverUrl);
        BookshelfFragment fragment = new BookshelfFragment();
        fragment.setCallback(callback);
        fragment.setArguments(args);
        return fragment;
    }

    // 開啟book
    private void openBook(int position, boolean showDialog) {
        // Opens the visible book at position. An empty list, an out-of-range position or a null
        // entry does nothing.
        if (visibleBooks == null || visibleBooks.size() == 0) {
            return;
        }
        if (position < 0 || position >= visibleBooks.size()) {
            return;
        }
        EBook book = visibleBooks.get(position);
        if (book == null) {
            return;
        }

        // 內建資料
        if (100 == book.eBookType) {
            // Type-100 entries are told apart by grid position: 0 opens the bundled guide page, 1
            // the help screen, and any other position does nothing. This relies on those entries
            // sitting at those positions in visibleBooks.
            Intent intent;

            // VOC BOOK
            if (0 == position) {
                intent = new Intent(getActivity(), LocalWebActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("Title", getString(R.string.buildin_voc_guide_name));
                bundle.putString("LocalUrl", "file:///android_asset/memorizea.html");
                intent.putExtras(bundle);
            } else if (1 == position) {
                // APP USER BOOK
                intent = new Intent(getActivity(), HelpActivity.class);
            } else {
                return;
            }
            startActivity(intent);
            return;
        }

        // 停止下載
        cancelDownloads();

        // 通知SET CHECK
        if (bookAdapter != null) {
            // Every running download is cancelled before a book opens, and the rebind resets the
            // download icons of the affected cells.
            bookAdapter.notifyDataSetChanged();
        }

        // 書名
        boolean bTrialBook = (AdUtils.hasSuffix50(book.bid));
        // The title gets the trial trailer only for hasSuffix50 books with trialDays 1, and the
        // same title is passed on to the catalog.
        String title = book.bookName;
        if (bTrialBook && (1 == book.trialDays)) {
            title += getString(R.string.bookshelf_trial_trailer);
        }

        // When a cached server signature differs from the installed package's SHA-1 hash, this
        // book's database record is deleted before opening goes on.
        if (appSignature != null) {
            if (appSignature.compareTo(getAppSignatureHash()) != 0) {
                // 刪除此book的資料
                BookDatabase.getInstance().deleteBook(book.bid);
            }
        }

        // 檢查執照
        if (subscriptionMode && !LicenseCheck.isSubLicensed(getActivity()) && !bTrialBook &&
                !AdUtils.isBuiltInBook(getActivity(), book.bid)) {
            // Unlicensed subscribers may open only hasSuffix50 or built-in books. Others get the
            // dialog offering to subscribe or re-check.
            showOpenUnsubscribedDialog();
            return;
        }

        // 顯示試用通知
        if (subscriptionMode && !LicenseCheck.isSubLicensed(getActivity()) && bTrialBook && (1 == book.trialDays)) {
            // For hasSuffix50 books with trialDays 1, each open bumps a shared counter. The notice
            // appears when the count is above 1 and leaves remainder 1 by 8, i.e. on counts 9, 17,
            // 25 and so on. Its Close button then opens the catalog.
            int counter = MainActivity.incrementTrialCount(getActivity());
            if ((counter > 1) && (1 == (counter % 8))) {
                showSubscriptionNotice(book, title);
                return;
            }
        }

        // isType9 books open their episode list. Otherwise, when an update is flagged and the
        // network is up, the user chooses between updating and the old version, and in every other
        // case the catalog opens directly.
        if (EBook.isType9(book.eBookType)) {
            // 劇集
            Intent intent = new Intent(getActivity(), BookshelfEpisodesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("DramaID", book.bid);
            bundle.putString("DramaSeasonName", book.bookName);
            bundle.putString("DramaIconName", book.bookAuthor);
            bundle.putInt("DramaSeasonNo", book.bookFlags);
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (showDialog && AppUtils.isNetworkConnected(getActivity())) {
            // 是否要更新資料
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.bookshelf_renberio_new_version_available));
            builder.setPositiveButton(R.string.update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // Updating removes the zip and the unzipped folder and marks the book not
                    // downloaded while keeping its database row and icon. It then reopens the book
                    // through the download dialog.
                    dialogInterface.dismiss();

                    // 立即更新 -> 移除資料
                    removeBook(book);

                }
            });

            // 保留舊版本
            builder.setNegativeButton(R.string.not_update_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    // Keeping the old version opens the catalog with the plain book name, without
                    // the trial trailer.
                    openCatalog(book, book.bookName);
                }
            });
            builder.create().show();
        } else {
            // 目錄page
            openCatalog(book, title);
        }
    }

    // 選取搜尋頁籤
    private void selectSearchTab(ImageButton btn) {
        // 如果已經選取，則不做任何動作
        if (7 == currentTab) {
            // Selecting search while already on tab 7 does nothing. The focus listener calls this
            // method on every focus gain, so without this check typed text would be cleared each
            // time.
            return;
        }

        // 結束下載
        cancelDownloads();

        // 刪除結束刪除模
        if (deleteMode) {
            // Leaving a tab always ends delete mode and tells the callback, the same as the other
            // tab buttons do.
            deleteMode = false;
            if (callback != null) {
                callback.onDeleteModeChanged(false);
            }
        }

        // 搜尋模式
        currentTab = 7;
        // currentTab is updated before the callback and before the backgrounds are repainted, so
        // both see the new tab.
        if (callback != null) {
            callback.onTabChanged(currentTab);
        }
        resetTabBackgrounds();
        btn.setBackgroundResource(R.drawable.shelf_bt_searchb);

        // 清除可視書列表
        visibleBooks.clear();

        // 更新列表畫面
        if (bookAdapter !=null) {
            // The search tab starts with an empty grid until searchBooks fills visibleBooks.
            bookAdapter.notifyDataSetChanged();
        }

        // 清除搜尋區內容
        clearSearchInput();
    }


    // Whenever we copy streams, we should update a progress listener.
    private void copyStream(InputStream inputStream, OutputStream outputStream, UnzipListener listener) throws IOException {
        // Copies in 1024-byte chunks. Progress is a percentage of available() taken once at the
        // start, e.g. 5120 bytes copied of 10240 reports 50. When available() returns 0 or no
        // listener is given, no progress is reported.
        byte[] buffer = new byte[1024];
        int bytesRead;
        int bytesTotal = inputStream.available();
        int bytesSum = 0;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            bytesSum += bytesRead;
            outputStream.write(buffer, 0, bytesRead);
            if ((bytesTotal > 0) && (listener != null)) {
                // 更新進度曲線
                int progress = bytesSum * 100 / bytesTotal;
                listener.onUnzipProgress(progress);
            }
        }
    }

    // fetch updater books
    private void fetchBookUpdates(String url, String bodyString) {
        // Posts the comma-separated book id list and parses the XML reply. Each book's version is
        // stored in BookDatabase2 when it is newer than the stored one. This runs on the thread
        // started by checkStoreVersion, and a null URL or an empty list sends nothing.
        if (null == url || null == bodyString || 0 == bodyString.length()) {
            return;
        }

        HttpURLConnection conn = null;
        OutputStream outputStream = null;
        InputStream inputStream = null;
        String contentAsString = null;

        try {
            URL urlConnection = new URL(url);
            // Create the urlConnection
            conn = (HttpURLConnection) urlConnection.openConnection();
            // A 120-second read timeout and a 15-second connect timeout, both in milliseconds.
            conn.setReadTimeout(1000 * 120);
            conn.setConnectTimeout(1000 * 15);
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // Enable Output
            conn.setDoOutput(true);
            // Starts the query
            conn.connect();
            // Output stream
            outputStream = conn.getOutputStream();
            // Prepare Request
            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
            // The body is written as UTF-8, and the writer and stream are closed before the reply
            // is read, which completes the request body.
            writer.write(bodyString);
            writer.flush();
            writer.close();
            outputStream.close();
            // 如果不成功，會產生FileNotFoundException例外
            inputStream = conn.getInputStream();
            // convert inputStream to string
            contentAsString = readStream(inputStream);

        } catch (Exception e) {
            // Any network or HTTP failure, including an error status that makes getInputStream
            // throw, leaves contentAsString null, so the parse step is skipped.
            e.printStackTrace();
        } finally {
            // The connection is released first, then the streams. Close errors are only logged.
            if (conn != null) conn.disconnect();
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    // 關閉inputStream
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }


        // 解析資料
        try {
            if (contentAsString != null && contentAsString.length() > 0) {
                // EbookListParser collects EBook entries from the reply. Entries missing a bid or
                // bookVersion are skipped in the loop below.
                SAXParser saxParser = SAXParserFactory.newInstance().newSAXParser();
                XMLReader xmlReader = saxParser.getXMLReader();
                // 建立指定的handler負責對應的元素項目
                EbookListParser xmlHandler = new EbookListParser();
                // 設定ContentHandler
                xmlReader.setContentHandler(xmlHandler);
                // 開始解析
                xmlReader.parse(new InputSource(new StringReader(contentAsString)));
                ArrayList<EBook> arrayList = xmlHandler.getBooks();
                // 是否有下載資料
                if (arrayList != null && arrayList.size() > 0) {
                    // 儲存下載的資料到資料庫
                    BookDatabase2 db2 = BookDatabase2.getInstance();
                    if (db2 != null) {
                        // 儲存所有下載到的資料
                        for (EBook book : arrayList) {
                            if (book.bid == null || book.bookVersion == null) {
                                continue;
                            }
                            // Only a greater version string replaces the stored one. For example,
                            // stored "3" with "4" received writes "4", while "2" received leaves
                            // "3". getView compares this stored value with bookVersion to decide
                            // on the update marker.
                            String dbVersion = db2.getBookName(book.bid);
                            if (dbVersion == null || dbVersion.compareTo(book.bookVersion) < 0) {
                                db2.saveBookName(book.bid, book.bookVersion);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Parse and database errors are only logged. Versions already saved earlier in the
            // loop stay saved.
            e.printStackTrace();
        }
    }

    // 儲存最後開啟的資料
    private void saveLastOpenedBook(String bid, String sku, String bookName, int bookType) {
        // The file name is the same string as PREF_TAG, so these keys share the preference file
        // with the sort type and signature. Each open of a reading, vocabulary or exam book
        // overwrites all four.
        String TAG = "BookshelfFragment";
        SharedPreferences settings = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // save preferences
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("LastOpenBookID", bid);
        editor.putString("LastOpenBookDeliveryID", sku);
        editor.putString("LastOpenBookName", bookName);
        editor.putInt("LastOpenBookType", bookType);
        editor.apply();
    }

    // 設定書本完整與否(1) 更新下載欄位(2)
    private void setBookChecked(String bid, boolean full) {
        // Keeps the database's content-ready flag and the isFree flag of the matching entry in
        // allBooks in step. getView reads isFree for the info, delete and download controls, so
        // both values change together. A null bid does nothing.
        if (null == bid) {
            return;
        }
        BookDatabase db = BookDatabase.getInstance();
        db.updateContentReady(bid, full);
        setBookFlag(bid, full, allBooks);
    }

    // 刪除書本資料
    private void deleteBooks(ArrayList<EBook> books) {
        // Bulk deletion used by the clear actions. isType7, isType1Or4, isType5Or6 and isType3
        // books lose their files and, unless kept, their data. isType8 books lose everything.
        // isType9 books lose every matching entry and their shelf rows, and books of any other
        // type are left alone.
        if (books == null) {
            return;
        }
        for (EBook book : books) {
            boolean delete = EBook.isType7(book.eBookType) || EBook.isType1Or4(book.eBookType) || EBook.isType5Or6(book.eBookType) || EBook.isType3(book.eBookType);
            if (delete) {
                // 需保留資料的書籍只刪除檔案
                boolean keepData = subscriptionMode ? AdUtils.isBuiltInBook(getActivity(), book.bid) : !AdUtils.hasSuffix50(book.bid);
                deleteBookFiles(book.bid, !keepData, !keepData);
                continue;
            }
            if (EBook.isType8(book.eBookType)) {
                // isType8 books always lose the icon, the files and the database row, and are
                // removed from both lists.
                deleteBookFiles(book.bid, true, true);
                continue;
            }
            // 刪除所有節目
            if (EBook.isType9(book.eBookType)) {
                String bookid = book.bid;
                // removeSeriesFiles clears the files and rows of each entry found for the series
                // id. removeBookEntries then drops the series from allBooks and visibleBooks, so
                // the grid shrinks without a reload.
                removeSeriesFiles(bookid);
                removeBookEntries(bookid);
            }
        }
        // 更新列表
        if (bookAdapter != null) {
            // One rebind after the whole batch rather than one per book.
            bookAdapter.notifyDataSetChanged();
        }
    }

    // 移除本機資料
    private void removeBook(final EBook book) {
        // With both flags false, the zip and folder go, the icon and database row stay, and the
        // book is marked not downloaded. The book is then reopened, which triggers a fresh
        // download.
        deleteBookFiles(book.bid, false, false);
        openBookById(book.bid, book.bookName, book.eBookType);
    }

    // 開啟教材集
    private void openEpisodes(EBook book, String episodeid) {
        // Uses the same extras as openBook's series path plus the episode id to jump to, where
        // null means none. Books that are not isType9 are ignored.
        if (EBook.isType9(book.eBookType)) {
            // 劇集
            Intent intent = new Intent(getActivity(), BookshelfEpisodesActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("DramaID", book.bid);
            bundle.putString("DramaSeasonName", book.bookName);
            bundle.putString("DramaIconName", book.bookAuthor);
            bundle.putInt("DramaSeasonNo", book.bookFlags);
            bundle.putString("DramaEpisodeID", episodeid);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    /**
     * Static entry point that runs setBookChecked on the given fragment.
     */
    static void access$1000(BookshelfFragment fragment, String bid, boolean full) {
        fragment.setBookChecked(bid, full);
    }

    // Toggle download
    private boolean toggleDownload(String bid, ProgressBar progressBar, BookAdapter adapter) {
        // Wraps startDownloadTask with a listener. On success it marks the book downloaded, copies
        // the latest known version into the database and the in-memory book, and rebinds. On
        // failure it only rebinds. Returns true only when a new download started, and a null bid
        // returns false.
        if (null == bid) {
            return false;
        }
        DownloadListener listener = new DownloadListener() {
            @Override
            public void onDownloadSuccess() {
                // 設定書本完整
                setBookChecked(bid, true);
                // 更新版本資訊
                updateBookVersion(bid);
                // 通知SET CHECK
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onDownloadFailed() {
                // 通知SET CHECK
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        };
        // The listener is handed to the DownloadTask, which calls it from onPostExecute on the UI
        // thread.
        return startDownloadTask(bid, progressBar, listener);
    }

    // 開始下載
    // 如果進行下載，回傳true。否則回傳false。
    private boolean startDownloadTask(String bid, ProgressBar pb, DownloadListener listener) {
        // A null bid starts nothing.
        if (null == bid) {
            return false;
        }

        // A second request for a book that is already downloading acts as a stop: the task is
        // cancelled, dropped from the list, and false is returned.
        DownloadTask task = findDownloadTask(bid);
        if (task != null) {
            task.cancel(true);
            downloadTasks.remove(task);
            return false;
        }

        // 目前的app簽章
        if (appSignature != null) {
            // With a cached server signature, a missing or different installed hash blocks the
            // download silently, returning false with no message.
            String currentHash = AppUtils.getSignatureHash(getActivity());
            // 簽章不符則不下載
            if (currentHash == null || appSignature.compareTo(currentHash) != 0) {
                return false;
            }
        }

        // 下載書本的url
        // 非Google Play安裝時使用 bidX
        String appStoreName = getInstallerPackage();
        // When the installer package is missing or differs from the configured store package name,
        // an "X" is appended to the id used in the URL, e.g. "A123" becomes "A123X". The local zip
        // always keeps the plain id.
        String resolvedBid = bid;
        if (appStoreName == null || appStoreName.compareToIgnoreCase(getString(R.string.google_play_package_name)) != 0) {
            resolvedBid = bid + "X";
        }
        // The URL format takes the domain name first, then the resolved id.
        String url = String.format(Locale.getDefault(), getResources().getString(R.string.url_download_renberio_file), getResources().getString(R.string.renberio_domain_name), resolvedBid);
        //  local file
        String localFileName = String.format(Locale.getDefault(), "%s/%s.zip", StorageHelper.getStoragePath(getActivity()), bid);
        // Start task
        DownloadTask renberioDownloadTask = new DownloadTask(getActivity(), bid, pb, listener);
        // THREAD_POOL_EXECUTOR lets several books download at once instead of queueing one after
        // another on AsyncTask's default serial executor.
        renberioDownloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url, localFileName);
        // Tracking the task lets getView, findDownloadTask and cancelDownloads see it until it
        // removes itself when finished or cancelled.
        downloadTasks.add(renberioDownloadTask);
        return true;
    }

    // 移除書本
    private boolean removeBookById(String bid, ArrayList<EBook> books) {
        // Removes only the first entry whose bid equals bid exactly (case-sensitive) and reports
        // whether one was found. The loop stops after one removal because the indices shift.
        boolean removed = false;
        if (null == bid) {
            return removed;
        }
        if (books == null || books.size() == 0) {
            return false;
        }

        for (int i=0; i<books.size(); i++) {
            EBook bk = books.get(i);
            if (bid.compareTo(bk.bid) != 0) {
                continue;
            }
            books.remove(i);
            removed = true;
            break;
        }
        return removed;
    }

    // 解壓縮資料
    private boolean unpackAssetBook(String bookid, UnzipListener listener) {
        // Copies assets/<bookid>.zip into the storage path, unzips it beside itself and then
        // deletes the zip. The listener gets start before the copy, progress during it and finish
        // at the end even when a step failed. Returns true only if both copy and unzip succeeded.
        AssetManager manager = getActivity().getAssets();
        boolean bSucceed = false;
        String baseName = StorageHelper.getStoragePath(getActivity());
        String zipName = String.format("%s.zip", bookid);

        if (listener != null) {
            listener.onUnzipStart();
        }

        try {
            InputStream isAsset = manager.open(zipName);
            File outFile = new File(baseName, zipName);
            OutputStream osAsset = new FileOutputStream(outFile);
            copyStream(isAsset, osAsset, listener);
            isAsset.close();
            osAsset.flush();
            osAsset.close();
            bSucceed = true;
        }
        catch(IOException e) {
            e.printStackTrace();
        }

        // Extraction runs only after a complete copy. The zip is deleted whether or not unzipping
        // worked.
        if (bSucceed) {
            String filename = String.format("%s/%s", baseName, zipName);
            bSucceed = unzipBook(filename);

            // 刪除zip檔案
            FileUtils.deleteFile(filename);

        }

        if (listener != null) {
            listener.onUnzipFinish();
        }

        return bSucceed;
    }

    // set book flag
    private boolean setBookFlag(String bid, boolean flag, ArrayList<EBook> books) {
        // Sets isFree on the first entry with a matching bid and returns whether one was found. A
        // null bid or an empty list changes nothing.
        boolean updated = false;
        if (null == bid) {
            return updated;
        }
        if (books == null || books.size() == 0) {
            return updated;
        }
        for (EBook bk : books) {
            if (bid.compareTo(bk.bid) != 0) {
                continue;
            }
            bk.isFree = flag;
            updated = true;
            break;
        }
        return updated;
    }

    // 刪除所有書本檔案
    private boolean deleteBookFiles(String bid, boolean deleteData, boolean deleteFile) {
        // deleteFile also removes the <bid>.png icon in the content directory. deleteData removes
        // the database row and the shelf entries; without it the book stays listed and is marked
        // not downloaded. The zip and the unzipped folder are always removed. Returns false only
        // for a null or empty bid.
        if (null == bid || 0 == bid.length()) {
            return false;
        }

        // 刪除封面圖示
        String iconName = String.format("%s/%s.png", FileUtils.getContentDir(getActivity()), bid);
        if (deleteFile && FileUtils.fileExists(iconName)) {
            FileUtils.deleteFile(iconName);
        }

        // 刪除壓縮檔案
        String fileName = String.format("%s/%s.zip", StorageHelper.getStoragePath(getActivity()), bid);
        if (FileUtils.fileExists(fileName)) {
            FileUtils.deleteFile(fileName);
        }

        // 刪除解壓縮檔案 (包含目錄)
        String dirName = String.format("%s/%s", StorageHelper.getStoragePath(getActivity()), bid);
        FileUtils.deleteRecursive(dirName);

        // 刪除book的項目
        if (deleteData) {
            // 刪除book的資料
            BookDatabase db = BookDatabase.getInstance();
            // Deleting the row alone would leave a stale entry in the grid, so the in-memory lists
            // are updated as well.
            db.deleteBook(bid);

            // 刪除此book所有節目
            removeBookEntries(bid);

        } else {
            // 更新下載狀態為false
            setBookChecked(bid, false);
        }

        return true;
    }

    /**
     * Static entry point that runs unpackAssetBook on the given fragment.
     */
    static boolean access$1500(BookshelfFragment fragment, String bookid, UnzipListener listener) {
        return fragment.unpackAssetBook(bookid, listener);
    }

    // 刪除所選擇到的資料
    private void confirmDeleteBook(final String bid)
    {
        if (null == bid || 0 == bid.length()) {
            return;
        }

        // Subscription mode: built-in books keep files and data, and others lose both. Otherwise
        // built-in books keep the icon but lose data, and other books lose the icon but lose data
        // only when hasSuffix50 holds, so a retail book stays listed as not downloaded.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        int message;
        boolean builtIn = AdUtils.isBuiltInBook(getActivity(), bid);
        boolean trial = AdUtils.hasSuffix50(bid);
        boolean deleteFile = false;
        boolean deleteData = false;
        if (subscriptionMode) {
            message = builtIn ? R.string.msg_confirm_delete_subscription_buildin_book : R.string.msg_comfitm_delete_subscription_book;
            deleteFile = !builtIn;
            deleteData = !builtIn;
        }
        else {
            if (builtIn) {
                message = R.string.msg_confirm_delete_buildin_book;
                deleteFile = false;
                deleteData = true;
            }
            else {
                message = trial ? R.string.msg_confirm_delete_trial_book : R.string.msg_confirm_delete_retail_book;
                deleteFile = true;
                deleteData = trial;
            }
        }
        // Message
        builder.setMessage(message);
        // The dialog cannot be dismissed by back or an outside tap, so it ends only through Delete
        // or Cancel.
        builder.setCancelable(false);
        // Final copies let the click listener capture the flags chosen above.
        final boolean fDeleteFile = deleteFile;
        final boolean fdeleteData = deleteData;
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Delete book files
                deleteBookFiles(bid, fdeleteData, fDeleteFile);
                // Change delete mode
                if (callback != null) {
                    // When no visible book other than type 100 remains, delete mode ends and the
                    // callback is told. This check happens only while a callback is set.
                    if (!hasPaidBooks()) {
                        // 如果沒有書本，結束編輯模式
                        deleteMode = false;
                        callback.onDeleteModeChanged(deleteMode);
                    }
                }

                if (bookAdapter != null) {
                    bookAdapter.notifyDataSetChanged();
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    // 確認停止下載，並重新開始一次
    private void confirmStopDownload(final String bid, final String deliveryid, final int booktype)
    {
        // Shown when the user cancels the download dialog. Resume reopens the same book through
        // openBookById, which shows a new download dialog, and the other button only closes.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_to_stop_download);
        builder.setPositiveButton(R.string.resume_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                openBookById(bid, deliveryid, booktype);
            }
        });
        builder.setNegativeButton(R.string.stop_download, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    // 開啟目錄
    private void openCatalog(EBook book, String bookTitle) {
        // Dispatches by type predicate: isType7 or isType1Or4 go to the reading catalog with
        // BookLarge true only for isType7, isType5Or6 or isType8 go to the vocabulary screen, and
        // isType3 goes to the test catalog. Each branch first saves last-opened data and reading
        // time. Any other type returns without saving or starting anything.
        Intent intent;
        Bundle bundle;
        if (EBook.isType7(book.eBookType) || EBook.isType1Or4(book.eBookType)) {
            // 儲存最後開啟的資料
            saveLastOpenedBook(book.bid, book.deliveryId, bookTitle, book.eBookType);
            // 記錄存取記錄
            recordBookAccess(book.bid);
            intent = new Intent(getActivity(), ReadingCatalogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Bundle
            bundle = new Bundle();
            bundle.putString("BookID", book.bid);
            bundle.putString("BookDeliveryID", book.deliveryId);
            bundle.putString("BookName", bookTitle);
            bundle.putInt("BookTypeNo", book.eBookType);
            bundle.putBoolean("BookLarge", EBook.isType7(book.eBookType));
            intent.putExtras(bundle);
        }
        else if (EBook.isType5Or6(book.eBookType) || EBook.isType8(book.eBookType)) {
            // 儲存原始開啟的資料
            saveLastOpenedBook(book.bid, book.deliveryId, bookTitle, book.eBookType);
            // 建立存取記錄
            recordBookAccess(book.bid);
            // 建立intent
            intent = new Intent(getActivity(), VocMainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Bundle
            bundle = new Bundle();
            bundle.putString("BookID", book.bid);
            // This screen receives the delivery id under DeliveryID, while the catalog screens
            // receive it under BookDeliveryID.
            bundle.putString("DeliveryID", book.deliveryId);
            bundle.putString("BookName", bookTitle);
            bundle.putInt("BookTypeNo", book.eBookType);
            intent.putExtras(bundle);
        }
        else if (EBook.isType3(book.eBookType)) {
            // 儲存原始開啟的資料
            saveLastOpenedBook(book.bid, book.deliveryId, bookTitle, book.eBookType);
            // 建立存取記錄
            recordBookAccess(book.bid);
            // 建立intent
            intent = new Intent(getActivity(), TestCatalogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Bundle
            bundle = new Bundle();
            bundle.putString("BookID", book.bid);
            bundle.putString("BookDeliveryID", book.deliveryId);
            bundle.putString("BookName", bookTitle);
            bundle.putInt("BookTypeNo", book.eBookType);
            intent.putExtras(bundle);
        }
        else {
            return;
        }
        startActivity(intent);

    }

    // 顯示劇集選項
    private void showDramaOptions(final String bookid) {
        // Item 0 clears every episode of the series and reloads the shelf, item 1 opens the
        // series' episode list, and item 2 does nothing beyond the list dialog closing on the tap.
        String[] choices = new String [] {
                getString(R.string.clear_drama_books),
                getString(R.string.delete_partial_drama_books),
                getString(R.string.cancel)
        };
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(choices, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (0 == i) {
                    // 移除劇集裡所有節目
                    removeSeriesFiles(bookid);
                    // 重新載入
                    reloadBooks();
                    // 更新列表
                    if (bookAdapter != null) {
                        bookAdapter.notifyDataSetChanged();
                    }
                } else if (1 == i) {
                    // 開啟此書
                    for (EBook book : visibleBooks) {
                        // The series is looked up case-insensitively in visibleBooks. If it is not
                        // visible, nothing opens.
                        if (book.bid.compareToIgnoreCase(bookid) == 0) {
                            openEpisodes(book, null);
                            break;
                        }
                    }
                }
            }
        });
        builder.create().show();
    }

    // 顯示訂閱通知
    private void showSubscriptionNotice(final EBook book, final String title)
    {
        // 訂閱消息
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // Subscribe hands off to the callback; Close continues into the catalog with the title
        // already built by openBook.
        builder.setMessage(R.string.msg_subscription_notice);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                subscribe();
            }
        });
        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // continue to open book
                openCatalog(book, title);
            }
        });
        builder.create().show();
    }

    // 移除劇集所有節目的檔案
    private void removeSeriesFiles(String bookid) {
        // Each entry that db.searchBooks returns for the series id loses its icon, zip, folder and
        // database row. A null id or an empty result does nothing, and the series' own rows in
        // allBooks and visibleBooks are left to the caller.
        if (null == bookid) {
            return;
        }
        BookDatabase db = BookDatabase.getInstance();
        ArrayList<EBook> entries = db.searchBooks(bookid);
        if (entries == null || entries.size() <= 0) {
            return;
        }
        for (EBook entry : entries) {
            // 刪除本機資料
            removeBookFiles(entry.bid);
        }
    }

    // 停止下載
    private boolean cancelDownloads() {
        // Returns whether any task was listed when called. Tasks are not removed here. Each
        // removes itself in onCancelled, which AsyncTask runs later on the UI thread, so this loop
        // does not change the list while walking it.
        boolean cancelled = downloadTasks.size() > 0;
        for (DownloadTask task : downloadTasks) {
            task.cancel(true);
        }
        return cancelled;
    }

    // 確認訂閱
    private void showSubscriptionCheck() {
        // Shows a waiting dialog and gives the callback a ToggleListener that closes it. On
        // success the grid is rebound so locks follow the new licence, and on failure the
        // renew-failed dialog appears. Without a callback the dialog closes at once.
        final RelativeLayout view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_waiting_dialog, null);
        if (null == view) {
            return;
        }
        TextView textview = (TextView)view.findViewById(R.id.textview_message);
        if (textview != null) {
            textview.setText(R.string.msg_checking_autorenew_subscription);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        final AlertDialog dialog = builder.create();
        dialog.show();
        final Window window = dialog.getWindow();
        if (window != null) {
            // The transparent window background leaves only the inflated waiting layout visible.
            window.setBackgroundDrawableResource(android.R.color.transparent);
        }
        if (callback != null) {
            // Set wait listener
            callback.setWaitListener(new ToggleListener() {
                @Override
                public void onFinish() {
                    dialog.dismiss();
                }
                @Override
                public void onResult(boolean success) {
                    dialog.dismiss();
                    if (success) {
                        if (bookAdapter != null) {
                            bookAdapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        // Fail to renew subscription
                        showRenewFailedDialog();
                    }
                }
            });
        }
        else {
            dialog.dismiss();
        }
        // Close button
        Button button = (Button)view.findViewById(R.id.btn_close);
        // The close button only dismisses the dialog; the listener given to the callback stays
        // set.
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    // 移除檔案
    private void removeBookFiles(String bid) {
        // Always removes the icon, zip, folder and database row for bid, but leaves allBooks and
        // visibleBooks untouched. A null or empty bid does nothing.
        if (null == bid || 0 == bid.length()) {
            return;
        }

        // 刪除封面圖示
        String iconName = String.format("%s/%s.png", FileUtils.getContentDir(getActivity()), bid);
        if (FileUtils.fileExists(iconName)) {
            FileUtils.deleteFile(iconName);
        }

        // 刪除壓縮檔案
        String zipName = String.format("%s/%s.zip", StorageHelper.getStoragePath(getActivity()), bid);
        if (FileUtils.fileExists(zipName)) {
            FileUtils.deleteFile(zipName);
        }

        // 刪除解壓縮檔案 (包含目錄)
        String dirName = String.format("%s/%s", StorageHelper.getStoragePath(getActivity()), bid);
        FileUtils.deleteRecursive(dirName);

        // 刪除book的資料
        BookDatabase db = BookDatabase.getInstance();
        db.deleteBook(bid);
    }

    // 找下載工作
    private DownloadTask findDownloadTask(String bid) {
        // Case-insensitive match on the book id, returning the first matching task or null. A null
        // bid matches nothing because equalsIgnoreCase(null) is false.
        DownloadTask searched = null;
        for (DownloadTask task : downloadTasks) {
            if (task.getBookId().equalsIgnoreCase(bid)) {
                searched = task;
                break;
            }
        }
        return searched;
    }

    // 刪除書櫃
    private void confirmRemoveAll() {
        // On confirmation, every book in allBooks except built-in ones is passed to deleteBooks,
        // which applies its per-type rules.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_clear_bookshelf);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // 篩選可刪除的資料
                ArrayList<EBook> candidates = new ArrayList<>();
                // Candidates go into a separate list, so deleteBooks can remove isType9 entries
                // from allBooks without changing the list being iterated.
                for (EBook book : allBooks) {
                    if (AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                        // Do not delete build-in books
                        continue;
                    }
                    candidates.add(book);
                }
                // 刪除書籍
                deleteBooks(candidates);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    private void removeUnauthorizedBooks() {
        // Offered only to unlicensed subscribers. Licensed users and non-subscription mode return
        // at once.
        if (!subscriptionMode || LicenseCheck.isSubLicensed(getActivity())) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_comfirm_remove_all_unauthorized_books);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // 篩選可刪除的資料
                ArrayList<EBook> candidates = new ArrayList<>();
                // Books with hasSuffix50 and built-in books are kept. The licence is checked again
                // when Remove is pressed, so a licence gained while the dialog was open leaves the
                // candidate list empty.
                for (EBook book : allBooks) {
                    if (AdUtils.hasSuffix50(book.bid)) {
                        // Do not delete trials
                        continue;
                    }
                    if (!AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                        if (subscriptionMode && !LicenseCheck.isSubLicensed(getActivity())) {
                            candidates.add(book);
                        }
                    }
                }
                // 刪除書籍
                deleteBooks(candidates);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    // Remove book entries
    private void removeBookEntries(String bookid) {
        // Removes the first entry with this id from both allBooks and visibleBooks, so the grid no
        // longer shows it after the next rebind.
        if (null == bookid) {
            return;
        }
        removeBookById(bookid, allBooks);
        removeBookById(bookid, visibleBooks);
    }

    // 移除目前頁籤所有資料
    private void removeClassifiedBooks() {
        // Same as confirmRemoveAll but limited to visibleBooks, i.e. the current tab or search
        // result.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_remove_classified_all_books);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // 篩選可刪除的資料
                ArrayList<EBook> candidates = new ArrayList<>();
                // Candidates go into a separate list, so deleteBooks can remove isType9 entries
                // from visibleBooks while this selection is complete.
                for (EBook book : visibleBooks) {
                    if (AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                        // Do not delete build-in books
                        continue;
                    }
                    candidates.add(book);
                }
                // 刪除書籍
                deleteBooks(candidates);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    // Save Application signature
    private void saveAppSignature(String hash) {
        // The field is set before the asynchronous preference write, so checks made right away
        // already see the new hash.
        appSignature = hash;
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_PREF_SIGNATURE, hash);
        editor.apply();
    }

    // 移除目前頁籤未授權書本
    private void removeClassifiedUnauthorized() {
        // Like removeUnauthorizedBooks but limited to the current tab or search result in
        // visibleBooks.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_confirm_remove_classified_unauthorized_books);
        builder.setPositiveButton(R.string.remove, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // 篩選可刪除的資料
                ArrayList<EBook> candidates = new ArrayList<>();
                for (EBook book : visibleBooks) {
                    if (AdUtils.hasSuffix50(book.bid)) {
                        // Do not delete trials
                        continue;
                    }
                    if (!AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                        if (subscriptionMode && !LicenseCheck.isSubLicensed(getActivity())) {
                            candidates.add(book);
                        }
                    }
                }
                // 刪除書籍
                deleteBooks(candidates);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.create().show();
    }

    // 記錄書本存取記錄
    private void recordBookAccess(String bookid) {
        // Stores the current date-time as the book's reading time, which the recent-books query
        // can order by. A null id does nothing.
        if (bookid == null) {
            return;
        }
        BookDatabase.getInstance().updateReadingTime(bookid, AppUtils.getCurrentDateTime());
    }

    // 檢查版本記錄線上版本資料
    private void checkStoreVersion() {
        // 是否連接網路
        if (!AppUtils.isNetworkConnected(getActivity())) {
            // Without a network connection no version check is made.
            return;
        }
        String format = getString(R.string.url_store_renberio_version);

        // 設定接收資料url
        final String urlAddr = String.format(format, getString(R.string.renberio_domain_name), getString(R.string.store_id));
        // Builds a comma list of the remaining ids, e.g. books A, B and C give "A,B,C". Books with
        // hasSuffix50, built-in books and type-100 entries are left out.
        String books = "";
        for (EBook book : allBooks) {
            if (AdUtils.hasSuffix50(book.bid) || AdUtils.isBuiltInBook(getActivity(), book.bid)) {
                continue;
            }
            // 內建書籍
            if (100 == book.eBookType) {
                continue;
            }
            if (books.length() == 0) {
                books = book.bid;
            }
            else {
                books += String.format(",%s", book.bid);
            }
        }
        final String bodyString = books;

        // Start task thread
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // fetchBookUpdates writes only to BookDatabase2 and touches no views, so it runs
                // on a plain background thread. Markers appear on a later rebind.
                fetchBookUpdates(urlAddr, bodyString);
            }
        };
        // Thread start
        new Thread(task).start();
    }

    // 搜尋書目
    private void searchBooks(String keyword) {
        // 去除前後空白
        if (keyword == null) {
            // A null keyword, or one that is blank after trimming, leaves the grid unchanged.
            return;
        }
        keyword = keyword.trim();
        if (keyword.length() == 0) {
            return;
        }

        // 清楚可視書列表
        visibleBooks.clear();

        // 搜尋書籍
        for (EBook book : allBooks) {
            // 搜尋含相符字串的書籍
            if (book.bookName.contains(keyword)) {
                // 加入可視列表
                visibleBooks.add(book);
            }
        }

        // Hide keyboard
        hideKeyboard();

        // 通知list view
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }

        // 顯示訊息
        if (visibleBooks.size() == 0) {
            // An empty result is reported with a message, while the grid is left empty.
            AppUtils.showMessage(getActivity(), R.string.bookshelf_search_not_found);
        }
    }

    // Install package name
    private String getInstallerPackage() {
        // Returns the package that installed this app, or null when the platform records none.
        // startDownloadTask then uses the X-suffixed id.
        String appStoreName = getActivity().getPackageManager().getInstallerPackageName(getActivity().getPackageName());
        return appStoreName;
    }

    // Update newst version
    private void updateBookVersion(String bookid) {
        // Copies the version stored in BookDatabase2 into the book's record through updateReserve1
        // and into the in-memory book, so the update marker clears on the next bind. A null id, a
        // missing database or an empty version does nothing.
        if (bookid == null) {
            return;
        }
        BookDatabase2 db2 = BookDatabase2.getInstance();
        if (db2 == null) {
            return;
        }

        // 找出最新的版本資訊
        String ourstEdition = db2.getBookName(bookid);
        if (ourstEdition != null && ourstEdition.length() > 0) {
            // 設定版本資訊到版本記錄
            BookDatabase db = BookDatabase.getInstance();
            if (db != null) {
                db.updateReserve1(bookid, ourstEdition);
            }
            // 更新 would check update
            for (EBook book : allBooks) {
                if (bookid.compareTo(book.bid) != 0) {
                    continue;
                }
                book.bookVersion = ourstEdition;
                break;
            }
        }
    }

    // Get app signature
    private String getAppSignatureHash() {
        // Returns the SHA-1 digest of the first signing certificate as lowercase hex, 40
        // characters for the 20-byte digest. Returns null when package info or SHA-1 is
        // unavailable.
        PackageManager packageManager = getActivity().getPackageManager();
        String packageName = getActivity().getPackageName();
        int flags = PackageManager.GET_SIGNATURES;
        Signature[] signatures = null;
        try {
            signatures = packageManager.getPackageInfo(packageName, flags).signatures;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String sigString = null;
        if (signatures != null && signatures.length > 0) {
            // 第0個簽章
            Signature cert = signatures[0];
            try {
                // SHA-1加密的位元組封包
                MessageDigest md = MessageDigest.getInstance("SHA-1");
                md.update(cert.toByteArray());
                byte[] bytes = md.digest();
                // 簽章轉成字串
                StringBuilder builder = new StringBuilder();
                for (byte b : bytes) {
                    // %02x turns each byte, negative ones included, into exactly two hex digits,
                    // e.g. -1 becomes "ff".
                    builder.append(String.format(Locale.getDefault(), "%02x", b));
                }
                sigString = builder.toString();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }
        return sigString;
    }

    // Get application signature
    private void fetchAppSignature() {
        // url
        String url = getString(R.string.url_get_app_signature);

        // A GET through GetRequestTask. A JSON reply with a non-empty "signature" string is cached
        // through saveAppSignature, and any failure leaves appSignature null.
        GetRequestTask requestTask = new GetRequestTask(getActivity(), false, new GetRequestTask.GetCallback() {
            @Override
            public void onFailure() {
            }

            @Override
            public void onSuccess(String responseText) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(responseText);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String hash = null;
                if (jsonObject != null) {
                    try {
                        hash = jsonObject.getString("signature");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                if (hash != null && hash.length() > 0) {
                    saveAppSignature(hash);
                }
            }
        });
        requestTask.execute(url);
    }

    // 取消鍵盤焦點
    private void hideKeyboard() {
        // 取消edittext的focus
        RelativeLayout layout = (RelativeLayout) rootView.findViewById(R.id.layout_edit_parent);
        // Focus moves to the parent layout so the search box no longer holds it, and then the soft
        // keyboard is hidden for the search box's window.
        if (layout != null) {
            layout.requestFocus();
        }
        // 隱藏鍵盤
        if (search != null) {
            InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(search.getWindowToken(), 0);
        }
    }

    // 設定書櫃事件
    private void bindTabButtons() {
        // 按鈕
        ImageButton textview;

        // Choice tab
        textview = (ImageButton)rootView.findViewById(R.id.btn_recent_choice);
        // Each tab button follows one pattern. It is highlighted if it is the current tab. A click
        // ignores re-selection, closes the keyboard when leaving search, cancels downloads, ends
        // delete mode, sets currentTab, notifies the callback, repaints backgrounds and reloads
        // the list.
        if (textview != null) {
            if (0 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_choiceb);
            }
            final ImageButton choiceButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (0 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }

                    // 精選模式
                    currentTab = 0;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    choiceButton.setBackgroundResource(R.drawable.shelf_bt_choiceb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // Read tab
        textview = (ImageButton)rootView.findViewById(R.id.btn_recent_read);
        if (textview != null) {
            if (1 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_readb);
            }
            final ImageButton readButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 如果已經選到閱讀模式，則不做任何動作
                    if (1 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }
                    // 閱讀模式
                    currentTab = 1;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }
                    // 重設背景
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    readButton.setBackgroundResource(R.drawable.shelf_bt_readb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // Movie tab
        textview = (ImageButton)rootView.findViewById(R.id.btn_movie_voc);
        if (textview != null) {
            // The movie and drama tabs exist only in subscription mode.
            textview.setVisibility(subscriptionMode ? View.VISIBLE : View.GONE);
            if (2 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_movieb);
            }
            final ImageButton movieButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 已經選到電影模式，則不做任何動作
                    if (2 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }

                    // 電影模式
                    currentTab = 2;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }

                    // 重設背景
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    movieButton.setBackgroundResource(R.drawable.shelf_bt_movieb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // Drama tab
        textview = (ImageButton)rootView.findViewById(R.id.btn_drama_voc);
        if (textview != null) {
            textview.setVisibility(subscriptionMode ? View.VISIBLE : View.GONE);
            if (3 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_tvsb);
            }
            final ImageButton dramaButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 已經選到劇集模式，則不做任何動作
                    if (3 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }

                    // Drama mode
                    currentTab = 3;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }
                    // 重設背景
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    dramaButton.setBackgroundResource(R.drawable.shelf_bt_tvsb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // read now (快閃書)
        textview = (ImageButton)rootView.findViewById(R.id.btn_tab_reading);
        if (textview != null) {
            if (4 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_readingb);
            }
            final ImageButton readingButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 已經選到快閃書，則不做任何動作
                    if (4 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }

                    // 閱讀now模式
                    currentTab = 4;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }
                    // 重設背景
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    readingButton.setBackgroundResource(R.drawable.shelf_bt_readingb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // 單字書
        textview = (ImageButton)rootView.findViewById(R.id.btn_tab_voc);
        if (textview != null) {
            if (5 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_vocb);
            }
            final ImageButton vocButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (5 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }

                    // 閱讀voc模式
                    currentTab = 5;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }
                    // 重設背景
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    vocButton.setBackgroundResource(R.drawable.shelf_bt_vocb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // 測驗書
        textview = (ImageButton)rootView.findViewById(R.id.btn_tab_exam);
        if (textview != null) {
            if (6 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_examb);
            }
            final ImageButton examButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (6 == currentTab) {
                        return;
                    }
                    if (7 == currentTab) {
                        hideKeyboard();
                    }
                    // 結束下載
                    cancelDownloads();

                    // 刪除結束刪除模
                    if (deleteMode) {
                        deleteMode = false;
                        if (callback != null) {
                            callback.onDeleteModeChanged(false);
                        }
                    }

                    // 閱讀測驗書模式
                    currentTab = 6;
                    if (callback != null) {
                        callback.onTabChanged(currentTab);
                    }
                    // 重設背景
                    resetTabBackgrounds();
                    // 設定行動按鈕
                    examButton.setBackgroundResource(R.drawable.shelf_bt_examb);
                    // Reload book list
                    refreshList();
                }
            });
        }

        // 搜尋書
        textview = (ImageButton)rootView.findViewById(R.id.btn_tab_search);
        if (textview != null) {
            if (7 == currentTab) {
                resetTabBackgrounds();
                textview.setBackgroundResource(R.drawable.shelf_bt_searchb);
            }
            final ImageButton searchButton = textview;
            textview.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The search tab has its own routine because it clears the grid and opens the
                    // keyboard instead of reloading from the database.
                    selectSearchTab(searchButton);
                }
            });
        }
    }

    // 是否有付去書籍
    private boolean hasPaidBooks() {
        // True when any visible entry has a type other than 100, in either mode. It is checked
        // before delete mode starts and after each single deletion.
        boolean has = false;
        if (visibleBooks != null) {
            for (int i=0; i<visibleBooks.size(); i++) {
                // 不計算內建項目
                if (100 != visibleBooks.get(i).eBookType) {
                    if (subscriptionMode) {
                        has = true;
                        break;
                    }
                    else {
                        has = true;
                        break;
                    }
                }
            }
        }
        return has;
    }

    // 訂閱
    private void subscribe() {
        // Subscribing is left entirely to the callback. Without one, nothing happens.
        if (callback != null) {
            callback.onSubscribeRequested();
        }
    }

    // 重新整理列表
    private void refreshList() {
        // Reload book data
        reloadBooks();
        // Notify view
        if (bookAdapter != null)
            bookAdapter.notifyDataSetChanged();
    }

    // reload book data
    private void reloadBooks() {
        // Loads recent books on tab 1, and on every other tab except 0 when sortType is not 0;
        // otherwise all books. For example, sortType 1 uses recent books on tab 5 and all books on
        // tab 0.
        ArrayList<EBook> download = null;
        BookDatabase db = BookDatabase.getInstance();
        if (1 == currentTab ||
                (0 != currentTab && 0 != sortType)) {
            download = db.getRecentBooks();
        }
        else {
            download = db.getAllBooks();
        }

        if (download != null && download.size() > 0) {
            // A non-empty result replaces allBooks. An empty or null one clears the existing list,
            // which keeps allBooks non-null.
            allBooks = download;
        }
        else {
            allBooks.clear();
        }

        // Clear
        visibleBooks.clear();

        // Parse
        for (EBook book : allBooks) {
            // Tab 0 shows everything, tabs 2 to 6 keep books matching their type predicate, and
            // tab 1 keeps everything but type 100. Any other tab, such as 7, leaves visibleBooks
            // empty.
            boolean visible = (0 == currentTab);
            if (!visible) {
                if (4 == currentTab) {
                    visible = (EBook.isType7(book.eBookType) || EBook.isType1Or4(book.eBookType));
                }
                else if (5 == currentTab) {
                    visible = EBook.isType5Or6(book.eBookType);
                }
                else if (6 == currentTab) {
                    visible = EBook.isType3(book.eBookType);
                }
                else if (2 == currentTab) {
                    visible = EBook.isType8(book.eBookType);
                }
                else if (3 == currentTab) {
                    visible = EBook.isType9(book.eBookType);
                }
                else if (1 == currentTab && book.eBookType != 100) {
                    visible = true;
                }
            }
            if (visible) {
                visibleBooks.add(book);
            }
        }
    }

    // 重設所有頁籤背景
    private void resetTabBackgrounds() {
        // Puts every tab button back to its unselected drawable. The caller then sets the selected
        // one.
        ImageButton imageButton;
        imageButton = (ImageButton) rootView.findViewById(R.id.btn_recent_choice);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_choicea);
        }
        imageButton = (ImageButton) rootView.findViewById(R.id.btn_recent_read);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_reada);
        }
        imageButton = (ImageButton)rootView.findViewById(R.id.btn_movie_voc);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_moviea);
        }
        imageButton = (ImageButton)rootView.findViewById(R.id.btn_drama_voc);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_tvsa);
        }

        imageButton = (ImageButton)rootView.findViewById(R.id.btn_tab_reading);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_readinga);
        }
        imageButton = (ImageButton)rootView.findViewById(R.id.btn_tab_voc);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_voca);
        }
        imageButton = (ImageButton)rootView.findViewById(R.id.btn_tab_exam);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_exama);
        }
        imageButton = (ImageButton)rootView.findViewById(R.id.btn_tab_search);
        if (imageButton != null) {
            imageButton.setBackgroundResource(R.drawable.shelf_bt_searcha);
        }

    }

    // 顯示訂閱未下載對話方塊
    private void showDownloadUnsubscribedDialog() {
        // The buttons are cancel, subscribe, or run the subscription check. The dialog cannot be
        // dismissed any other way.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_fail_to_download_unsubscribed_content);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                subscribe();
            }
        });
        builder.setNeutralButton(R.string.check_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 對話方塊
                showSubscriptionCheck();
            }
        });
        builder.create().show();
    }

    // 顯示訂閱未開啟對話方塊
    private void showOpenUnsubscribedDialog() {
        // Same three choices as the download variant, with the message for opening content.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_fail_to_open_unsubscribed_content);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(R.string.subscribe, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                subscribe();
            }
        });
        builder.setNeutralButton(R.string.check_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // 對話方塊
                showSubscriptionCheck();
            }
        });
        builder.create().show();
    }

    // 清除查詢資料，同時顯示鍵盤
    private void clearSearchInput() {
        // 清除搜尋區內容
        if (search != null) {
            // Empties and focuses the box, then posts the keyboard request on the view's queue 50
            // ms later, so it runs after the current focus change has been handled.
            search.setText("");
            search.requestFocus();
            // 延遲開啟鍵盤
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    InputMethodManager manager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.showSoftInput(search, InputMethodManager.SHOW_IMPLICIT);
                }
            };
            search.postDelayed(runnable, 50);
        }
    }

    // 顯示訂閱更新失敗對話方塊
    private void showRenewFailedDialog()
    {
        // Offers close or another subscription check, which shows the waiting dialog again.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.msg_fail_to_obtain_renew_subscription);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton(R.string.recheck_subscription, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // 對話方塊
                showSubscriptionCheck();
            }
        });
        builder.create().show();
    }

    // 建立Interface
    public interface BookshelfCallback {
        // Set wait listener
        void setWaitListener(ToggleListener listener);
        // 刪除模式變換
        void onDeleteModeChanged(boolean deleting);
        // 訂閱需求
        void onSubscribeRequested();
        // 頁籤選取變換
        void onTabChanged(int tabIndex);
        // renew check
        void onRenewCheck();
        // unauthorized access
        void onUnauthorizedAccess();
    }


    // 顯示清除選項
    public void showClearOptions() {
        // Running downloads are cancelled first, with a rebind only when something was actually
        // running.
        if (cancelDownloads()) {
            if (bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
        }

        // Delete mode ends before the options appear, with the callback told and the grid rebound.
        if (deleteMode) {
            deleteMode = false;
            if (callback != null) {
                callback.onDeleteModeChanged(false);
            }
            if (bookAdapter != null) {
                bookAdapter.notifyDataSetChanged();
            }
        }

        if (subscriptionMode) {
            String[] choices;
            DialogInterface.OnClickListener listener;
            AlertDialog.Builder builder;
            boolean subLicensed = LicenseCheck.isSubLicensed(getActivity());
            // Each time the options are shown, the first option is preselected.
            // setSingleChoiceItems only records the pick, and OK acts on it.
            clearOption = 0;
            if (!subLicensed) {
                choices = new String[]{
                        getString(R.string.bookshelf_clear_classification_book),
                        getString(R.string.bookshelf_clear_classification_unauthorized_book),
                        getString(R.string.bookshelf_clear_all_books),
                        getString(R.string.bookshelf_clear_all_unauthorized_books)
                };
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.msg_choose_clear_bookshelf_options);
                builder.setSingleChoiceItems(choices, clearOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearOption = which;
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlicensed list: 0 removes the current tab's books, 1 its unlicensed
                        // books, 2 all books and 3 all unlicensed books. Each choice asks again
                        // before deleting.
                        if (clearOption == 0) {
                            // 移除目前頁籤所有資料
                            removeClassifiedBooks();
                        } else if (1 == clearOption) {
                            // 移除目前頁籤全部未授權的項目
                            removeClassifiedUnauthorized();
                        } else if (2 == clearOption) {
                            // 移除所有項目
                            confirmRemoveAll();
                        } else if (3 == clearOption) {
                            // 移除所有未授權項目
                            removeUnauthorizedBooks();
                        }
                        dialog.dismiss();
                    }
                });
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            } else {
                choices = new String[]{
                        getString(R.string.bookshelf_clear_classification_book),
                        getString(R.string.bookshelf_clear_all_books)
                };
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.msg_choose_clear_bookshelf_options);
                builder.setSingleChoiceItems(choices, clearOption, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clearOption = which;
                    }
                });
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Licensed list has two items, so here 1 means remove all books, not
                        // unlicensed ones.
                        if (clearOption == 0) {
                            // 移除目前頁籤所有資料
                            removeClassifiedBooks();
                        } else if (1 == clearOption) {
                            // 移除所有項目
                            confirmRemoveAll();
                        }
                        dialog.dismiss();
                    }
                });
                listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                };
            }
            // Cancel only closes. Outside subscription mode this method shows no dialog at all.
            builder.setNegativeButton(R.string.cancel, listener);
            builder.create().show();
        }
    }

    // 開啟指定書，
    public void openBookById(String bookid, final String deliveryid, final int bookType)
    {
        // For isType9 ids the first 8 characters are the series id, so bookid must have at least 8
        // characters. For example, "ABCDEFGH01" opens series "ABCDEFGH" at episode "ABCDEFGH01",
        // and only if the series is in visibleBooks.
        if (EBook.isType9(bookType)) {
            // bookid = 劇目
            String seasonid = bookid.substring(0, 8);
            for (EBook book : visibleBooks) {
                if (book.bid.compareToIgnoreCase(seasonid) != 0) {
                    continue;
                }
                // 開啟劇目
                openEpisodes(book, bookid);
                break;
            }
            return;
        }
        // open download dialog
        DownloadDialogFragment dialog = DownloadDialogFragment.newInstance(bookid, String.format(Locale.getDefault(), getString(R.string.msg_store_wait_for_downloading_book), deliveryid), new DownloadDialogFragment.DownloadDialogListener() {
            // Other books go through DownloadDialogFragment with the wait message formatted with
            // deliveryid. Cancelling asks whether to resume, and a failure does nothing here.
            @Override
            public void onDownloadCancelled(String bid) {
                // 確認執行停止下載
                confirmStopDownload(bid, deliveryid, bookType);
            }

            @Override
            public void onDownloadFailed(String bid) {

            }

            @Override
            public void onDownloadSucceeded(String bid) {
                // 設定書本完整與否(1) 更新下載欄位(2)
                setBookChecked(bid, true);
                // After a download, the book is marked complete and its version copied before the
                // grid is rebound, so the cell loses the download icon and update marker.
                updateBookVersion(bid);
                if (bookAdapter != null) {
                    bookAdapter.notifyDataSetChanged();
                }

                // 開啟此書
                for (EBook book : visibleBooks) {
                    // Matched case-insensitively against visibleBooks; a book that is not visible
                    // is downloaded but not opened.
                    if (book.bid.compareToIgnoreCase(bid) == 0) {
                        openCatalog(book, book.bookName);
                        break;
                    }
                }
            }
        });
        // The dialog is attached to the activity's fragment manager under a fixed tag.
        dialog.show(getActivity().getFragmentManager(), "DownloadingRenberio");
    }


    // 設定callback
    public void setCallback(BookshelfCallback listener) {
        // A null listener turns every callback notification off.
        callback = listener;
    }


    // 解壓縮檔案
    public boolean unzipBook(String zipFilePath) {
        // Extracts into a folder next to the zip, named by FileUtils.baseName of the zip path. A
        // missing zip returns false without creating anything.
        if (!FileUtils.fileExists(zipFilePath)) {
            return false;
        }
        boolean retval = false;
        ZipInputStream zis = null;
        try {
            // 目標檔案的路徑
            String zipFileDir = FileUtils.parentPath(zipFilePath);
            String zipFileBaseName = FileUtils.baseName(zipFilePath);
            String outputDir = String.format("%s/%s/", zipFileDir, zipFileBaseName);

            // 確保目標目錄存在
            if (!FileUtils.pathExists(outputDir)) {
                File file = new File(outputDir);
                // Extraction runs only if the target folder already exists or mkdirs succeeds.
                retval = file.mkdirs();
            } else {
                retval = true;
            }

            if (retval) {
                zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFilePath)));
                ZipEntry zipEntry;
                byte[] buffer = new byte[1024 * 4];
                while ((zipEntry = zis.getNextEntry()) != null) {
                    // 獲取項目名稱
                    String zipEntryName = zipEntry.getName();
                    // 檢查路徑名是否在目標路徑內
                    if (!new File(outputDir, zipEntryName).getCanonicalPath().startsWith(outputDir)) {
                        continue;
                    }

                    String filePath = outputDir + zipEntryName;
                    File outFile = new File(filePath);
                    if (zipEntry.isDirectory()) {
                        outFile.mkdirs();
                        continue;
                    }
                    // Parent folders are created for files whose directory entry comes later in
                    // the archive or is absent.
                    File parentDir = outFile.getParentFile();
                    if (parentDir != null && !parentDir.exists()) {
                        parentDir.mkdirs();
                    }
                    // Each file is written in 4 KB chunks. read returns -1 at the end of the
                    // current entry, not of the archive.
                    BufferedOutputStream fos = new BufferedOutputStream(new FileOutputStream(filePath), buffer.length);
                    int len;
                    while ((len = zis.read(buffer, 0, buffer.length)) != -1) {
                        fos.write(buffer, 0, len);
                    }
                    fos.flush();
                    fos.close();
                }
                // True once every entry has been read; skipped entries do not make it false.
                retval = true;
            }
        } catch (FileNotFoundException e) {
            // Any I/O error returns false. Files already extracted stay on disk, and the finally
            // block closes the archive stream.
            retval = false;
            e.printStackTrace();
        } catch (IOException e) {
            retval = false;
            e.printStackTrace();
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return retval;
    }

    // Show sort dialog
    public void showSortDialog() {
        String[] choices = new String[] {
                getString(R.string.bookshelf_sort_by_obtain_time),
                getString(R.string.bookshelf_sort_by_reading_time)
        };

        // Strarting dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.msg_choose_sort_books_options);
        // The pending choice starts at the current sort, so OK without a change returns early.
        pendingSortType = sortType;
        builder.setSingleChoiceItems(choices, sortType, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                pendingSortType = which;
            }
        });

        // Ok button
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // 沒有改變
                if (pendingSortType == sortType) {
                    return;
                }
                // 注入新選項
                sortType = pendingSortType;
                // Preference
                SharedPreferences settings = getActivity().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
                // save preferences
                SharedPreferences.Editor editor = settings.edit();
                // The new sort is saved under KEY_PREF_SORT_TYPE, so onCreateView restores it next
                // time.
                editor.putInt(KEY_PREF_SORT_TYPE, sortType);
                editor.apply();

                // 重新讀取
                reloadBooks();
                // 更新列表畫面
                if (bookAdapter != null)
                    bookAdapter.notifyDataSetChanged();
            }
        });
        // Cancel button
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        // Show dialog
        builder.create().show();
    }


    // Toggle delete mode
    public boolean toggleDeleteMode() {
        // 新增模式，動作時檢查是否有項目可刪除
        if (!deleteMode && !hasPaidBooks()) {
            // Turning delete mode on needs at least one visible book other than type 100, so a
            // refused request shows a message and returns false. Turning it off is always allowed.
            AppUtils.showMessage(getActivity(), R.string.bookshelf_no_book_to_delete);
            return false;
        }

        deleteMode = !deleteMode;

        // 如果是新增刪除模式，則結束下載
        if (deleteMode) {
            // Entering delete mode stops every download, because the download buttons refuse to
            // act in this mode.
            cancelDownloads();
        }

        // 更新畫面
        if (bookAdapter != null) {
            bookAdapter.notifyDataSetChanged();
        }

        // The return value is true whenever the mode changed.
        return true;
    }


    /**
     * Inflates the shelf, restores sort type and signature, and wires the grid, search box and
     * tabs. It also seeds the database with built-in entries before the first reload in onResume.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 實體化畫面
        rootView = inflater.inflate(R.layout.fragment_bookshelf, container, false);

        // 訂閱/付費模式
        subscriptionMode = true;

        // Bookshelf sort type
        String TAG = PREF_TAG;
        SharedPreferences settings = getActivity().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        // The sort type defaults to 0 (obtain time) when nothing is saved.
        sortType = settings.getInt(KEY_PREF_SORT_TYPE, 0);

        // Signature
        appSignature = settings.getString(KEY_PREF_SIGNATURE, null);
        // The signature is fetched only when none is cached and the network is up; otherwise
        // signature checks stay off until a later view creation fetches one.
        if (appSignature == null) {
            if (AppUtils.isNetworkConnected(getActivity())) {
                fetchAppSignature();
            }
        }

        GridView gridview = (GridView)rootView.findViewById(R.id.gridview);
        if (gridview != null) {
            // The adapter exists only if the layout has a grid, which is why other methods
            // null-check bookAdapter.
            bookAdapter = new BookAdapter(getActivity());
            gridview.setAdapter(bookAdapter);
        }

        search = (EditText)rootView.findViewById(R.id.edit_input);
        if (search != null) {
            // 搜尋對話方塊得到焦點
            search.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    // Gaining focus switches to the search tab, which clears the box and the grid,
                    // and opens the keyboard.
                    if (hasFocus) {
                        // 選取右方搜尋按鈕
                        ImageButton imageButton = (ImageButton) rootView.findViewById(R.id.btn_tab_search);
                        if (imageButton != null) {
                            selectSearchTab(imageButton);
                        }
                    }
                }
            });
            // 按鍵事件
            search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    switch (actionId) {
                        case EditorInfo.IME_ACTION_SEARCH:
                            // Only the keyboard's search action runs a search, and only with
                            // non-blank text. Returning false means the event is not consumed.
                            String content = search.getText().toString().trim();
                            if (content.length() > 0) {
                                // 開始搜尋
                                searchBooks(content);
                            }
                            break;
                    }
                    return false;
                }
            });

            // 文字列改變事件
            search.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    // 顯示清除鍵
                    if (clearSearch != null) {
                        // The clear button shows while the box has any text, even just spaces.
                        clearSearch.setVisibility((search.getText().toString().length() > 0 ? View.VISIBLE : View.GONE));
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {
                }
            });
        }
        clearSearch = (Button)rootView.findViewById(R.id.btn_clear);
        if (clearSearch != null) {
            // 預設不顯示清除按鈕
            clearSearch.setVisibility(View.GONE);

            // 按鍵清除文字內容
            clearSearch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (search != null) {
                        search.setText("");
                    }
                }
            });
        }

        // Arguments
        Bundle bundle = getArguments();
        // The cover base comes from newInstance's arguments. Without arguments it stays null, and
        // no covers download.
        if (bundle != null) {
            // 取得cover圖示url
            coverUrl = bundle.getString("BookCoverUrl", null);
        }

        // The fragment always starts outside delete mode.
        deleteMode = false;


        // 儲存/建立內建單字書編號
        BookDatabase db = BookDatabase.getInstance();

        // VOC guide
        TAG = getString(R.string.buildin_voc_guide_bid);

        // Both guide entries are type 100 and isFree, and are re-inserted whenever missing, on
        // every view creation. openBook tells them apart by grid position, and bookImage and
        // bookCategory get fixed values.
        if (!db.hasBook(TAG)) {
            EBook book = new EBook();
            book.bid = TAG;
            // Chained assignment: sku and deliveryId both become the bid.
            book.deliveryId = book.sku = book.bid;
            book.bookName = getString(R.string.buildin_voc_guide_name);
            book.bookAuthor = getString(R.string.buildin_voc_guide_icon);
            book.eBookType = 100;
            book.trialDays = 0;
            book.bookImage = "99999876543219";
            book.isFree = true;
            book.bookCategory = "99999876543219";
            db.insertBook(book);
        }

        // APP store user guide
        TAG = getString(R.string.buildin_user_guide_bid);
        if (!db.hasBook(TAG)) {
            EBook book = new EBook();
            book.bid = TAG;
            book.deliveryId = book.sku = book.bid;
            book.bookName = getString(R.string.buildin_user_guide_name);
            book.bookAuthor = getString(R.string.buildin_user_guide_icon);

            book.eBookType = 100;
            book.trialDays = 0;
            book.bookImage = "99999876543218";
            book.isFree = true;
            book.bookCategory = "99999876543218";
            db.insertBook(book);
        }

        // The three starter books are inserted only on the first view creation, as recorded by
        // BuildInCreated. The flag is written before inserting, so a starter book deleted later is
        // not re-added.
        boolean built = settings.getBoolean("BuildInCreated", false);
        if (!built) {
            // 儲存
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("BuildInCreated", true);
            editor.apply();

            // 起始設定：快閃書
            String bookid = getString(R.string.buildin_reading_book_bid);
            if (!db.hasBook(bookid)) {
                String today = AppUtils.getCurrentDateTime();
                EBook book = new EBook();
                book.bid = bookid;
                book.sku = getString(R.string.buildin_reading_book_sku);
                book.deliveryId = getString(R.string.buildin_reading_book_deliveryid);
                book.bookName = getString(R.string.buildin_reading_book_name);
                int wordno = 0;
                try {
                    // A word-count resource that is not numeric leaves vocNumber at 0, so getView
                    // shows an empty info line.
                    wordno = Integer.parseInt(getString(R.string.buildin_reading_book_word_no));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                book.vocNumber = wordno;
                book.bookAuthor = getString(R.string.buildin_reading_book_icon);
                // Type 1, trialDays 2 for the gift badge, and isFree false, so the cell shows the
                // download button until the content is fetched.
                book.eBookType = 1;
                book.trialDays = 2;
                book.bookImage = today;
                book.isFree = false;
                book.bookCategory = AppUtils.getZeroTimestamp();
                db.insertBook(book);
            }

            // 起始設定：單字
            bookid = getString(R.string.buildin_voc_book_bid);
            if (!db.hasBook(bookid)) {
                String today = AppUtils.getCurrentDateTime();
                EBook book = new EBook();
                book.bid = bookid;
                book.sku = getString(R.string.buildin_voc_book_sku);
                book.deliveryId = getString(R.string.buildin_voc_book_deliveryid);
                book.bookName = getString(R.string.buildin_voc_book_name);
                int wordno = 0;
                try {
                    wordno = Integer.parseInt(getString(R.string.buildin_voc_book_word_no));
                }
                catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                book.vocNumber = wordno;
                book.bookAuthor = getString(R.string.buildin_voc_book_icon);
                // The vocabulary starter uses type 6 with the same badge and download state as the
                // reading one.
                book.eBookType = 6;
                book.trialDays = 2;
                book.bookImage = today;
                book.isFree = false;
                book.bookCategory = AppUtils.getZeroTimestamp();
                db.insertBook(book);
            }

            // 起始設定：測驗書
            bookid = getString(R.string.buildin_test_book_bid);
            if (!db.hasBook(bookid)) {
                String today = AppUtils.getCurrentDateTime();
                EBook book = new EBook();
                book.bid = bookid;
                book.sku = getString(R.string.buildin_test_book_sku);
                book.deliveryId = getString(R.string.buildin_test_book_deliveryid);
                book.bookName = getString(R.string.buildin_test_book_name);
                book.bookAuthor = getString(R.string.buildin_test_book_icon);
                // The exam starter uses type 3 and, unlike the others, has no word count, so
                // vocNumber keeps its default.
                book.eBookType = 3;
                book.trialDays = 2;
                book.bookImage = today;
                book.isFree = false;
                book.bookCategory = AppUtils.getZeroTimestamp();
                db.insertBook(book);
            }
        }

        // Choice mode
        currentTab = 0;
        // Tabs are bound after currentTab is set to 0, so the choice tab is drawn as selected.
        bindTabButtons();

        if (callback != null) {
            Handler handler = new Handler();
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    callback.onTabChanged(currentTab);
                }
            };
            // Posting runs onTabChanged after onCreateView returns rather than during view
            // creation.
            handler.post(runnable);
        }

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cancelling here stops tasks whose progress bars belong to the destroyed views.
        super.onDestroyView();
        // 結束所有下載動作
        cancelDownloads();
    }


    @Override
    public void onResume() {
        super.onResume();

        // 訂閱狀態
        if (subscriptionMode) {
            // For licensed subscribers the stored app time only moves forward. A clock on an
            // earlier calendar day, compared by year and then day of year, asks the callback for a
            // renewal check, e.g. stored day 120 and current day 119 of the same year. An earlier
            // time on the same day does nothing.
            if (LicenseCheck.isSubLicensed(getActivity())) {
                // 訂閱模式
                long appTime = MainActivity.getAppTime(getActivity());
                // 開始更新日期
                Calendar calendar = Calendar.getInstance();
                long currentTime = calendar.getTimeInMillis();
                // 系統最新時間
                if (currentTime > appTime) {
                    // 替換新系統時間
                    MainActivity.saveAppTime(getActivity(), currentTime);
                } else if (currentTime < appTime) {
                    // 系統時間早於記錄時間
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(appTime);
                    int appYear = c.get(Calendar.YEAR);
                    int appDay = c.get(Calendar.DAY_OF_YEAR);

                    int currentYear = calendar.get(Calendar.YEAR);
                    int currentDay = calendar.get(Calendar.DAY_OF_YEAR);

                    // 如果現在日期早於開啟程式日期，檢查授權
                    if (currentYear < appYear || (currentYear == appYear && currentDay < appDay)) {
                        // 強制更新訂閱記錄
                        if (callback != null) {
                            callback.onRenewCheck();
                        }
                    }
                }
            } else {
                // 無訂閱書籍
                if (callback != null) {
                    // Unlicensed subscribers trigger onUnauthorizedAccess on every resume.
                    callback.onUnauthorizedAccess();
                }
            }
        }

        // 重新讀取
        reloadBooks();

        // 更新列表畫面
        if (bookAdapter != null) {
            // The shelf is reloaded on every resume, so changes made in other screens show up.
            bookAdapter.notifyDataSetChanged();
        }

        // 檢查mebook版本
        // Preference
        String today = AppUtils.getCurrentDate();
        SharedPreferences settings = getActivity().getSharedPreferences(PREF_TAG, Context.MODE_PRIVATE);
        // Preference
        String lastdate = settings.getString("LastResumeDate", null);
        // The version check runs at most once per date string from getCurrentDate. The first
        // resume on a new date saves it and calls checkStoreVersion.
        boolean renew = (lastdate == null || today.compareTo(lastdate) != 0);
        if (renew) {
            // 儲存
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("LastResumeDate", today);
            editor.apply();
            // 檢查版本
            checkStoreVersion();
        }
    }

    // 下載工作
    public class DownloadTask extends AsyncTask<String, Integer, Integer> {

        /**
         * Used for one error string in onPostExecute; the other messages come from the fragment's
         * resources.
         */
        private Context context;
        /**
         * Book id this task downloads. findDownloadTask matches it case-insensitively.
         */
        private String bookId;
        /**
         * May be replaced by setProgressBar when the book's cell is rebound, and may be null, in
         * which case no progress is shown.
         */
        private ProgressBar progressBar;
        /**
         * Told of success or failure from onPostExecute; it is not called on cancellation.
         */
        private DownloadListener listener;

        public DownloadTask(Context context, String bid, ProgressBar progressBar, DownloadListener listener) {
            this.context = context;
            this.bookId = bid;
            this.progressBar = progressBar;
            this.listener = listener;
        }


        // Connect url
        @Override
        protected Integer doInBackground(String... strings) {
            // 回傳值：0 完成、1 取消、2 網址錯誤、3 回應錯誤、4 找不到檔案、5 其他錯誤、6 解壓縮失敗
            int retval = 5;

            // variables
            String address = strings[0];
            // strings[0] is the URL and strings[1] the local zip path, in the order
            // startDownloadTask passes them.
            String pathname = strings[1];

            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            long total = 0;

            try {
                File file = new File(pathname);
                // 檔案存在大小
                total = file.length();

                // Starting http get service
                URL url = new URL(address);
                // Create the urlConnection
                urlConnection = (HttpURLConnection) url.openConnection();

                // 開始更新位置
                String strRangeMark = String.format("bytes=%s-", String.valueOf(total));
                // Asks the server to start at the existing size, e.g. a 4096-byte partial file
                // sends "bytes=4096-". A missing file sends "bytes=0-".
                urlConnection.setRequestProperty("Range", strRangeMark);

                // A 10-second read timeout and a 15-second connect timeout, in milliseconds.
                urlConnection.setReadTimeout(10000);
                urlConnection.setConnectTimeout(15000);
                urlConnection.setRequestMethod("GET");
                urlConnection.setDoInput(true);
                // Starts the query
                urlConnection.connect();
                // 回傳結果
                int responseCode = urlConnection.getResponseCode();

                // 接收狀態碼 = 200(下載、完整) 與 206(續傳、片段)

                if ((HttpURLConnection.HTTP_OK == responseCode) ||
                        (HttpURLConnection.HTTP_PARTIAL == responseCode)) {
                    inputStream = urlConnection.getInputStream();
                    // 取得InputStream
                    BufferedInputStream bis = new BufferedInputStream(inputStream);
                    // 只有續傳時接在既有檔案後面，完整下載則重寫檔案
                    boolean resume = (HttpURLConnection.HTTP_PARTIAL == responseCode);
                    // Only a 206 reply appends to the partial file. A 200 reply is the whole file,
                    // so the file is rewritten from the start.
                    OutputStream outputStream = new FileOutputStream(pathname, resume);
                    byte data[] = new byte[1024];
                    // downloaded starts at the existing size when resuming, and total becomes the
                    // reply's Content-Length. For a fresh 10000-byte file, progress reaches 50
                    // after 5000 bytes.
                    long downloaded = resume ? total : 0;
                    int count;
                    total = urlConnection.getContentLength();
                    boolean finished = true;
                    while ((count = bis.read(data)) != -1) {
                        downloaded += count;
                        // Publishing the progress....
                        // After this onProgressUpdate will be called
                        int progress = (int) ((downloaded * 100) / total);
                        publishProgress(progress);

                        // 取消下載
                        if (isCancelled()) {
                            // Cancellation is checked after the progress update and before the
                            // write, so the chunk read in that pass is not written.
                            finished = false;
                            break;
                        }
                        // 把接收的資料寫入檔案
                        outputStream.write(data, 0, count);
                    }
                    outputStream.flush();
                    outputStream.close();
                    bis.close();

                    // After a full download the zip is deleted whether or not extraction worked.
                    // Only a cancelled download keeps its partial file, so a later request resumes
                    // from its size.
                    if (finished) {
                        // 解壓縮成功時，刪除zip檔案，
                        // 如果解壓縮錯誤時，刪除zip檔案
                        if (unzipBook(pathname)) {
                            FileUtils.deleteFile(pathname);
                            retval = 0;
                        } else {
                            FileUtils.deleteFile(pathname);
                            retval = 6;
                        }
                    } else {
                        retval = 1;
                    }
                } else if (HttpURLConnection.HTTP_NOT_FOUND == responseCode) {
                    // 404 gets its own code and message. Any other status, such as 416 or 500, is
                    // reported as a response error.
                    retval = 4;
                } else {
                    retval = 3;
                }
            } catch (MalformedURLException e) {
                // A bad URL maps to 2, and every other exception, including I/O during download or
                // unzip, maps to 5.
                retval = 2;
                e.printStackTrace();
            } catch (Exception e) {
                retval = 5;
                e.printStackTrace();
            } finally {
                // The connection is released and the raw stream closed whatever the outcome.
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return retval;
        }

        /**
         * Read by findDownloadTask to match tasks to books.
         */
        public String getBookId() {
            return bookId;
        }

        /**
         * getView calls this when a running task's cell is rebound, so progress goes to the bar
         * now on screen.
         */
        public void setProgressBar(ProgressBar progressBar) {
            this.progressBar = progressBar;
        }

        @Override
        protected void onCancelled(Integer resultCode) {
            // 從下載清單中移除項目
            downloadTasks.remove(this);

            // 停止進度列動畫
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Update uI
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
                progressBar.setProgress(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // 從下載清單中移除項目
            downloadTasks.remove(this);

            // 停止進度列動畫
            if (progressBar != null) {
                progressBar.setVisibility(View.INVISIBLE);
            }

            String bodyString = null;

            // 顯示訊息
            if (3 == result) {
                bodyString = getResources().getString(R.string.msg_fail_to_connect);
            } else if (4 == result) {
                bodyString = context.getString(R.string.msg_download_url_not_found);
            } else if (6 == result) {
                bodyString = getResources().getString(R.string.msg_fail_to_unzip_content_file);
            } else if (result != 0 && result != 1) {
                bodyString = getResources().getString(R.string.msg_fail_to_download_book_file);
            }

            if (bodyString != null) {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.app_name))
                        .setMessage(bodyString)
                        .setCancelable(false)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();

                // Error occured, return back to parent
                if (listener != null) {
                    listener.onDownloadFailed();
                }
            }
            else if (0 == result) {
                // 設定書本完整與否(1) 更新下載欄位(2)
                setBookChecked(bookId, true);
                // 完成下載
                if (listener != null) {
                    listener.onDownloadSuccess();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            // Start animation
            if (progressBar == null) {
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            progressBar.bringToFront();
            progressBar.setProgress(0);
            // The bar range is 0 to 100 to match the percentages published from doInBackground.
            progressBar.setMax(100);

        }
    }

    // Listener
    private interface DownloadListener {
        /**
         * Called from onPostExecute: success after the book was marked complete, failure after the
         * error dialog was shown.
         */
        void onDownloadSuccess();
        void onDownloadFailed();
    }

    // 建立listener
    interface UnzipListener{
        /**
         * unpackAssetBook calls start before copying and finish after unzipping, whether or not it
         * worked. copyStream reports progress percentages during the asset copy.
         */
        void onUnzipStart();
        void onUnzipProgress(int percentage);
        void onUnzipFinish();
    }

}
