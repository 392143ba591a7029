/*
 * Shows the episode list of one drama season from the store and lets a subscribed user add
 * episodes to the local book database. onCreate reads the season details from the intent extras
 * and wires the views, then onPostCreate starts a text download whose callback parses the XML into
 * the shared episodes list and refreshes the list and the obtain-all button. Each row's obtain
 * button and the obtain-all button insert copies of episodes into BookDatabase. updateObtainButton
 * re-reads the subscription state and is re-run on resume, after returning from the subscription
 * screen and after any insert.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.ralvotra.icrt.test1.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

public class StoreEpisodesActivity extends AppCompatActivity {

    /**
     * Reads the activity's episodes list directly, so rows change only after parseEpisodes refills
     * that list and notifyDataSetChanged is called.
     */
    public class EpisodeAdapter extends BaseAdapter {
        private Context context;
        public EpisodeAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return (episodes != null) ? episodes.size() : 0;
        }

        @Override
        public EBook getItem(int position) {
            return (episodes != null) ? episodes.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the item click listener looks books up by position, not by
            // id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                // A recycled row is reused when given; otherwise a new one is inflated without
                // attaching it, because the ListView attaches it itself.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_episode_item, parent, false);
            }

            final EBook episode = getItem(position);
            if (episode == null) {
                return convertView;
            }

            TextView textView = convertView.findViewById(R.id.textview_episode_title);
            if (textView != null) {
                textView.setText(episode.bookName);
            }

            textView = convertView.findViewById(R.id.textview_episode_vocs);
            if (textView != null) {
                String wordFormat = getString(R.string.bookshelf_word_format);
                // The format string receives the episode's vocabulary count, so a count of 25
                // fills its number slot with 25.
                textView.setText(String.format(Locale.getDefault(), wordFormat, episode.vocNumber));
            }

            // Subscription is checked on every bind, so after notifyDataSetChanged the rows pick
            // up a changed subscription state.
            boolean isSubscribed = LicenseCheck.isSubLicensed(context);
            ImageButton button = convertView.findViewById(R.id.btn_obtain);
            if (button != null) {

                if (isSubscribed) {
                    button.setVisibility(View.VISIBLE);

                    // 單字本是否已取得
                    final boolean obtained =
                            BookDatabase.getInstance().hasBook(episode.bid);
                    // obtained is read once when the row is bound and the click handler keeps that
                    // value, so the row must be rebound for a new state to show;
                    // updateObtainButton does this through notifyDataSetChanged.
                    button.setBackgroundResource(
                            obtained ? R.drawable.store_bt_get2 : R.drawable.store_bt_get1);
                    button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // An episode already in the database makes the click do nothing,
                            // including no button refresh.
                            if (obtained) {
                                return;
                            }
                            EBook episode = getItem(position);
                            if (episode != null) {
                                // Works on a copy so the fields changed below don't alter the list
                                // entry that the store rows and isWholeSeasonObtained keep
                                // reading.
                                EBook book = new EBook(episode);
                                // The stored name prefixes the season name, e.g. season "S1" and
                                // episode "E2" become "S1,E2", the same form openBookIntro passes
                                // as the title.
                                book.bookName = String.format("%s,%s",
                                        seasonName, episode.bookName);
                                book.bookImage = AppUtils.getCurrentDateTime();
                                book.isFree = false;                // 來自連續劇的都不是免費單字本
                                book.bookCategory = AppUtils.getZeroTimestamp();
                                // bookFlags holds the season number only for a season marked done
                                // in the extras; otherwise it is 0.
                                book.bookFlags = isDone ? seasonNo : 0;

                                BookDatabase.getInstance().insertBook(book);

                                // 顯示已取得單字本
                                showObtainedDialog(book.bid, book.bookName, book.eBookType);
                            }

                            // 更新[取得]按鈕狀態
                            updateObtainButton();
                        }
                    });
                }
                else {
                    // Without a subscription no row has an obtain button; the obtain-all button
                    // then leads to the subscription screen instead.
                    button.setVisibility(View.GONE);
                }
            }

            return convertView;
        }
    }

    /**
     * Found in onCreate; it stays invisible until a download yields at least one episode.
     */
    private Button obtainAllButton;
    private EpisodeAdapter episodeAdapter;

    /**
     * dramaId, seasonName and iconName come from the intent extras; a null dramaId stops the
     * download from starting.
     */
    private String dramaId;
    private String seasonName;
    private String iconName;
    /**
     * seasonNo and isDone are used both for the total-episodes label and for the bookFlags of
     * every obtained book.
     */
    private int seasonNo = 0;
    private boolean isDone = false;
    /**
     * Shared by the adapter, parseEpisodes, isWholeSeasonObtained and obtainAllEpisodes; only
     * parseEpisodes changes its contents.
     */
    private ArrayList<EBook> episodes = new ArrayList<>();

    /// 載入單字本清單
    private void loadEpisodes(final String dramaId) {

        if (dramaId == null) {
            return;
        }

        // Taken once before the download, so the callback styles the button with the state at
        // request time; later refreshes re-read it through updateObtainButton.
        final boolean isSubscribed = LicenseCheck.isSubLicensed(this);

        String urlpathformat = getString(R.string.url_store_episode_list);
        String store_id = getString(R.string.store_id);
        String domainuri = getString(R.string.renberio_domain_name);
        // The format receives the domain, store id and drama id in that order.
        String urlpath = String.format(urlpathformat, domainuri, store_id, dramaId);

        TextDownloadTask downloadTask = new TextDownloadTask(this, new TextDownloadTask.TextDownloadCallback() {
            @Override
            public void onTextLoaded(String text) {
                int episode_num;
                episode_num = parseEpisodes(text);
                // Zero covers empty text, a parse failure and a response with no accepted
                // episodes; the list and button then stay as they were.
                if (episode_num == 0) {
                    AppUtils.showMessage(StoreEpisodesActivity.this, R.string.store_drama_no_books);
                } else {
                    if (obtainAllButton != null) {
                        obtainAllButton.setVisibility(View.VISIBLE);
                        if (isSubscribed) {
                            // Three button states: subscribed with all episodes held gives a
                            // disabled "obtained" button, subscribed with some missing gives an
                            // enabled obtain-all button, and unsubscribed gives an enabled button
                            // that opens the subscription screen.
                            if (isWholeSeasonObtained()) {
                                obtainAllButton.setText(R.string.whole_season_is_obtained);
                                obtainAllButton.setTextColor(ContextCompat.getColor(StoreEpisodesActivity.this, R.color.store_whole_season_obtained));
                                obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe2);
                                obtainAllButton.setEnabled(false);
                            } else {
                                obtainAllButton.setText(R.string.download_whole_season);
                                obtainAllButton.setTextColor(ContextCompat.getColor(StoreEpisodesActivity.this, R.color.store_obtain_whole_season));
                                obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe1);
                                obtainAllButton.setEnabled(true);
                            }
                        } else {
                            obtainAllButton.setText(R.string.to_subscribe);
                            obtainAllButton.setTextColor(ContextCompat.getColor(StoreEpisodesActivity.this, R.color.store_episode_subscribe));
                            obtainAllButton.setBackgroundResource(R.drawable.store_bt_subscribe3);
                            obtainAllButton.setEnabled(true);   // 轉入訂閱
                        }
                    }
                    if (episodeAdapter != null) {
                        // The rows are redrawn only after the list was refilled, so getView sees
                        // the new episodes.
                        episodeAdapter.notifyDataSetChanged();
                    }
                }
            }
            @Override
            public void onTextError() {
                AppUtils.showMessage(StoreEpisodesActivity.this, R.string.store_connection_fail);
            }
        });
        downloadTask.execute(urlpath);
    }

    /// 單字本介紹
    private void openBookIntro(EBook book) {
        if (book == null) {
            return;
        }
        Intent intent = new Intent(this, BookIntroActivity.class);
        Bundle bundle = new Bundle();
        // These keys carry the episode's store data to BookIntroActivity; the title uses the same
        // "season,episode" form as the stored name.
        bundle.putString("BookID", book.bid);
        bundle.putString("BookSku", book.sku);
        bundle.putString("DeliveryID", book.deliveryId);
        bundle.putString("Title", String.format("%s,%s", seasonName, book.bookName));
        // The icon passed is the drama's cover from the extras, not a per-episode image.
        bundle.putString("BookIconName", iconName);
        bundle.putInt("BookTypeNo", book.eBookType);
        bundle.putString("BookTypeName", book.eBookTypeUser);
        bundle.putInt("VocNumber", book.vocNumber);
        bundle.putInt("BookTrialNo", book.trialDays);
        bundle.putBoolean("BookHasTrial", book.hasTrial);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * Returns false only when inflating the layout gives null; otherwise the dialog is shown and
     * true is returned.
     */
    private boolean showObtainedDialog(final String bookId, final String bookName, final int bookType) {

        // Inflated with no parent because the dialog's setView supplies the container.
        RelativeLayout rootView = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_book_obtained, null);

        if (rootView == null) {
            return false;
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(rootView);
        final AlertDialog dialog = alertDialogBuilder.create();
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        if (dialogWindow != null) {
            // The window background is made transparent after show so only the custom layout's own
            // drawing is visible.
            dialogWindow.setBackgroundDrawableResource(android.R.color.transparent);
        }

        ImageButton button = rootView.findViewById(R.id.btn_close);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });
        }
        button = rootView.findViewById(R.id.btn_download_and_open);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    dialog.dismiss();

                    Intent intent = new Intent(StoreEpisodesActivity.this,
                            RenberioHomeActivity.class);
                    // Returns to the home activity with the new book's id, name and type;
                    // CLEAR_TOP removes the activities above an existing home instance instead of
                    // stacking a new one.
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

    /// 解析單字本資料
    private int parseEpisodes(String text) {
        // Empty or null text returns 0 without touching the current list.
        if (text == null || text.length() == 0) {
            return 0;
        }

        String installerName = AppUtils.getInstallerPackage(this);
        // The installer package decides whether every accepted episode is kept or only the first
        // one.
        final boolean isFromGooglePlay = installerName != null
                && installerName.compareToIgnoreCase(getString(R.string.google_play_package_name)) == 0;

        int eBookCount = 0;
        try {
            // The SAX reader streams the text through EBookXmlParser, whose collected books are
            // read after parse returns.
            SAXParser parser = SAXParserFactory.newInstance().newSAXParser();
            XMLReader reader = parser.getXMLReader();
            EBookXmlParser xmlParser = new EBookXmlParser();
            reader.setContentHandler(xmlParser);
            InputSource source = new InputSource(new StringReader(text));
            reader.parse(source);
            // This local list shadows the field; the field is cleared only when at least one book
            // was parsed, so an empty result keeps the previous episodes.
            ArrayList<EBook> episodes = xmlParser.getEBooks();
            if (episodes != null
                    && (eBookCount = episodes.size()) != 0) {
                this.episodes.clear();
                for (EBook episode : episodes) {

                    if (episode.deliveryId == null) {
                        // Missing delivery ids and SKUs fall back to the book id, so openBookIntro
                        // always has a value from this list to pass.
                        episode.deliveryId = episode.bid;   // 假如deliveryId為空白，就以bookId取代
                    }
                    if (episode.sku == null) {
                        episode.sku = episode.bid;          // 假如sku為空白，就以bookId取代
                    }
                    // bookAuthor is reused to hold the icon file name, so book id "123" gives
                    // "123.png".
                    episode.bookAuthor = episode.bid + ".png";  // 遠端iconName使用本地檔名

                    // 只接受類型9的單字本
                    if (!EBook.isType9(episode.eBookType)) {
                        // Rejected types are skipped before being added, so they never count
                        // toward the single-episode limit below.
                        continue;
                    }
                    this.episodes.add(episode);

                    // 非Google Play安裝的版本，只提供單個單字本
                    if (!isFromGooglePlay) {
                        // For an install not from the store package, five accepted episodes still
                        // leave only the first in the list.
                        break;
                    }
                }

                // The result counts accepted entries, not parsed ones: eight parsed with three of
                // the accepted type gives 3 on a store install and 1 otherwise.
                eBookCount = this.episodes.size();
            }
        } catch (Exception e) {
            // Any exception is logged and the count reached so far is returned, which is 0 when
            // parsing fails before any books are read.
            e.printStackTrace();
        }

        return eBookCount;
    }

    /**
     * An empty list returns true, since no episode is missing.
     */
    private boolean isWholeSeasonObtained() {
        BookDatabase bookdb = BookDatabase.getInstance();
        Iterator<EBook> iter = episodes.iterator();
        while (iter.hasNext()) {
            EBook episode = iter.next();
            if (bookdb.hasBook(episode.bid) == false) {
                return false;
            }
        }
        return true;
    }

    private void openSubscribe() {
        Intent intent = new Intent(this, SubscribeActivity.class);
        // Request code 1001 is the one onActivityResult handles to refresh the button.
        startActivityForResult(intent, 1001);
    }

    private void obtainAllEpisodes() {
        BookDatabase bookdb = BookDatabase.getInstance();
        // The calendar is moved one second per inserted book so each book gets its own increasing
        // stamp.
        Calendar calendar = Calendar.getInstance();
        // 依照來源先後順序，由後往前加入本機資料庫
        for (int i=episodes.size()-1; i>=0; i--) {
            EBook episode = episodes.get(i);
            // Episodes already held are skipped and use up no second.
            if (!bookdb.hasBook(episode.bid)) {
                EBook book = new EBook(episode);
                book.bookName = String.format("%s,%s", seasonName, episode.bookName);
                calendar.add(Calendar.SECOND, 1);
                // The month gets 1 added because Calendar months count from 0, giving a
                // yyyyMMddHHmmss string such as 20240105093007.
                book.bookImage = String.format(Locale.getDefault(), "%4d%02d%02d%02d%02d%02d",
                        calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1, calendar.get(Calendar.DATE),
                        calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
                book.isFree = false;                // 來自連續劇的都不是免費單字本
                book.bookCategory = AppUtils.getZeroTimestamp();
                book.bookFlags = isDone ? seasonNo : 0;

                bookdb.insertBook(book);
            }
        }
    }

    /// 更新[取得]按鈕狀態
    private void updateObtainButton() {
        // Re-reads the subscription on every call, so returning from the subscription screen or
        // resuming shows the current state.
        boolean isSubscribed = LicenseCheck.isSubLicensed(this);
        Button button;
        if (isSubscribed) {
            if (isWholeSeasonObtained()) {
                button = this.obtainAllButton;
                button.setText(R.string.whole_season_is_obtained);
                button.setTextColor(ContextCompat.getColor(this, R.color.store_whole_season_obtained));
                button.setBackgroundResource(R.drawable.store_bt_subscribe2);
                button.setEnabled(false);
            } else {
                button = this.obtainAllButton;
                button.setText(R.string.download_whole_season);
                button.setTextColor(ContextCompat.getColor(this, R.color.store_obtain_whole_season));
                button.setBackgroundResource(R.drawable.store_bt_subscribe1);
                button.setEnabled(true);
            }
        } else {
            button = this.obtainAllButton;
            button.setText(R.string.to_subscribe);
            button.setTextColor(ContextCompat.getColor(this, R.color.store_episode_subscribe));
            button.setBackgroundResource(R.drawable.store_bt_subscribe3);
            button.setEnabled(true);    // 轉入訂閱
        }
        if (episodeAdapter != null) {
            // Rebinding the rows also refreshes each row's obtained snapshot and per-row button
            // visibility.
            episodeAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the subscription request refreshes the button; other results are ignored.
        switch (requestCode) {
            case 1001: {
                updateObtainButton();
            } break;
            default : break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_store_episodes);

        Bundle extras = getIntent().getExtras();
        // Without extras every field keeps its default, dramaId stays null and nothing is
        // downloaded.
        if (extras != null) {
            this.dramaId = extras.getString("DramaID");
            this.seasonName = extras.getString("DramaSeasonName");
            this.iconName = extras.getString("DramaIconName");
            this.seasonNo = extras.getInt("DramaSeasonNo", 0);
            this.isDone = extras.getBoolean("DramaDone", false);
        }

        ImageView imageView;
        TextView textView;

        imageView = findViewById(R.id.image_drama_cover);
        if (imageView != null
                && iconName != null){
            // The cover is loaded from the content directory and silently left unset when the file
            // is missing or fails to decode.
            String filePath = String.format(
                    "%s/%s", FileUtils.getContentDir(this), iconName);
            if (FileUtils.fileExists(filePath)) {
                Bitmap bitmap = BitmapUtils.decodeFile(filePath);
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        textView = findViewById(R.id.textview_drama_name);
        if (textView != null) {
            textView.setText(seasonName);
        }

        textView = findViewById(R.id.textview_drama_no);
        if (textView != null) {
            // The total-episodes label is filled only for a season marked done; otherwise it is
            // empty.
            textView.setText(isDone ? String.format(Locale.getDefault(),
                    getString(R.string.msg_total_episode_number), seasonNo) : "");
        }

        this.obtainAllButton = findViewById(R.id.btn_obtain_all);
        if (this.obtainAllButton != null) {
            this.obtainAllButton.setVisibility(View.INVISIBLE);
            this.obtainAllButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The license is checked at click time, so a subscription bought meanwhile
                    // takes effect without reloading.
                    if (LicenseCheck.isSubLicensed(StoreEpisodesActivity.this)) {
                        obtainAllEpisodes();
                        updateObtainButton();
                    } else {
                        openSubscribe();    // 轉入訂閱
                    }
                }
            });
        }

        this.episodeAdapter = new EpisodeAdapter(this);
        final ListView listView = findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(this.episodeAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Position maps straight into the episodes list through the adapter.
                    final EBook book = episodeAdapter.getItem(position);
                    if (book == null) {
                        return;
                    }
                    openBookIntro(book);
                }
            });
        }

        ImageButton button = findViewById(R.id.bt_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing returns to the previous screen without saving anything extra.
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Loading starts after onCreate so the adapter and button already exist when the callback
        // uses them.
        if (this.dramaId != null) {
            loadEpisodes(this.dramaId);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Also runs on first start, before the download finishes, while the episodes list is still
        // empty.
        updateObtainButton();
    }
}
