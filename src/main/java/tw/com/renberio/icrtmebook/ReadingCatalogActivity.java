package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.Locale;

import tw.com.renberio.mebookv3.AbstractBookData;
import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.Node;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.TextCursor;

/**
 * 有聲書和全文書的目錄共同界面.
 */
public class ReadingCatalogActivity extends AppCompatActivity implements DataSyncTask.SyncCallback {

    /*-
       CatalogAdapter 負責處理 ListView 物件和全文類型或是有聲書類型目錄結構樹之間的接合.
     */
    public class CatalogAdapter extends BaseAdapter {

        private final Context context;

        public CatalogAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            AbstractBookData data;
            if (largeBook) {
                data = AudioCursor.getInstance();
            } else {
                data = TextCursor.getInstance();
            }
            return data.countAll();
        }

        @Override
        public Node getItem(int position) {
            AbstractBookData data;
            if (largeBook) {
                data = AudioCursor.getInstance();
            } else {
                data = TextCursor.getInstance();
            }
            return data.getNodeAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = LayoutInflater.from(context).inflate(R.layout.list_cell_read_catalog, parent, false);
            }

            ImageView arrowIcon = (ImageView) convertView.findViewById(R.id.image_arrow);
            TextView catalogTextView = (TextView) convertView.findViewById(R.id.textview_catalog);
            Node item = getItem(position);
            if (item.expanded) {
                convertView.setBackgroundResource((0 == item.level) ?
                        R.drawable.selector_read_catalog_item_bkgnd :
                        R.drawable.selector_read_catalog_item2_bkgnd);
                if (null != arrowIcon) {
                    arrowIcon.setVisibility(View.INVISIBLE);
                }
            } else {
                convertView.setBackgroundResource(item != currentItem ?
                        R.drawable.selector_read_catalog_item3_bkgnd :
                        R.drawable.selector_read_catalog_selected_item);
                if (null != arrowIcon) {
                    arrowIcon.setVisibility(View.VISIBLE);
                }
            }

            String prefix = "";
            for (int i = 0; i < item.level; ++i) {
                prefix += "    ";
            }

            // 去掉標題開頭以 {...} 包住的部分
            String catalogText = item.label;
            if ('{' == catalogText.charAt(0)) {
                int id = catalogText.indexOf('}', 1);
                if (id > 0) {
                    catalogText = catalogText.substring(id + 1);
                }
            }
            catalogTextView.setText(prefix + catalogText);

            return convertView;
        }
    }

    /**
     * 從 Intent 取得的書籍資訊.
     */
    private String bookName;
    private String bookId;
    private String bookDeliveryId;
    private int bookTypeNo;
    private boolean largeBook;

    /**
     * ListView 物件和 CatalogAdapter 都只在 onCreate 建立一次.
     */
    private ListView listView;
    private CatalogAdapter catalogAdapter;

    /**
     * 依上次閱讀位置取得的 Node 物件.
     */
    private Node currentItem;

    /**
     * canExit 為 false 時不能結束這個 Activity, 避免在還沒結束初始化時就被結束導致閃退.
     * contentLoaded 表示內容是否已成功載入.
     */
    private boolean canExit = true;
    private boolean contentLoaded = false;

    // 會員登入資訊
    private String uid = null;
    private String password = null;
    private boolean loggedIn = false;
    private String syncTime = null;

    private void syncData() {
        String largeSyncToken = SessionTokens.getSyncTimeToken(syncTime);
        if (null != largeSyncToken && largeSyncToken.length() == 0) {
            largeSyncToken = null;
        }

        String nextToken = SessionTokens.getSessionToken(this);
        if (null != nextToken && 0 == nextToken.length()) {
            nextToken = null;
        }

        String urlPath = String.format(Locale.getDefault(), getString(R.string.url_new_data_sync),
                getString(R.string.renberio_domain_name));
        new DataSyncTask(this, uid, password, syncTime, this).execute(urlPath, largeSyncToken, nextToken);
    }

    private void showMessageAndExit(String message) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(message);
        dialogBuilder.setNeutralButton(getResources().getString(R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        ReadingCatalogActivity.this.finish();
                    }
                });
        dialogBuilder.create().show();
    }

    private void confirmSync() {
        if (loggedIn && null != uid && null != password) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(R.string.msg_confirm_sync_study_resords);
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            dialogBuilder.setPositiveButton(R.string.sync_now, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    syncData();
                }
            });

            dialogBuilder.create().show();
        }
    }

    private void finishIfCanExit() {
        if (canExit) {
            finish();
        }
    }

    private Node loadCurrentItem() {
        if (!contentLoaded) return null;

        Node item = null;
        if (largeBook) {
            SharedPreferences preferences = getSharedPreferences(bookId, Context.MODE_PRIVATE);
            int lastAudioIndex = preferences.getInt("LastLeaf", 0);
            item = AudioCursor.getInstance().getTrack(lastAudioIndex);
        } else {
            SharedPreferences preferences = getSharedPreferences(bookId, Context.MODE_PRIVATE);
            int lastSentenceIndex = preferences.getInt("LastSentence", 0);
            item = TextCursor.getInstance().getSectionTrack(lastSentenceIndex);
        }

        return item;
    }

    private boolean openContent() {
        int chapterIndex = 0, sectionIndex = 0;
        if (null != bookId) {
            SharedPreferences preferences = getSharedPreferences(bookId, Context.MODE_PRIVATE);
            chapterIndex = preferences.getInt("LastChapterIndex", 0);
            sectionIndex = preferences.getInt("LastSectionIndex", 0);
        }

        String cspath = StorageHelper.getStoragePath(this);
        String xmlPath = String.format("%s/%s/%s-01-03.syd", cspath, bookId, bookDeliveryId);
        if (largeBook) {
            AudioCursor cursor = AudioCursor.getInstance();
            if (cursor.load(xmlPath, bookId, chapterIndex, sectionIndex)) {
                return true;
            }
        } else {
            TextCursor cursor = TextCursor.getInstance();
            if (cursor.load(xmlPath, bookId, chapterIndex, sectionIndex)) {
                return true;
            }
        }

        return false;
    }

    private void openBookmarks() {
        Intent bookmarkIntent = new Intent(this, ReadingExBookmarkActivity.class);
        Bundle bundleToPass = new Bundle();
        bundleToPass.putString("BookID", bookId);
        bookmarkIntent.putExtras(bundleToPass);

        startActivity(bookmarkIntent);
    }

    private void openSearch() {
        Intent searchIntent = new Intent(this, ReadingExSearchActivity.class);
        Bundle bundleToPass = new Bundle();
        bundleToPass.putString("BookID", bookId);
        searchIntent.putExtras(bundleToPass);

        startActivity(searchIntent);
    }

    @Override
    public void onSyncSuccess(String syncTime, int myMebooks, int myFinishedBooks, int myWords,
                              int myFinishedWords, String geptList, String ceecList, String toeicList) {
        SharedPreferences preferences = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        if (null != syncTime && syncTime.length() > 8) {
            this.syncTime = syncTime;
            editor.putString("SyncTime", syncTime);
        }

        editor.putInt("SyncMyMebooks", myMebooks);
        editor.putInt("SyncMyFinishedBooks", myFinishedBooks);
        editor.putInt("SyncMyWords", myWords);
        editor.putInt("SyncMyFinishedWords", myFinishedWords);

        editor.putString("SyncGeptPercentages", geptList);
        editor.putString("SyncCeecPercentages", ceecList);
        editor.putString("SyncToeicPercentages", toeicList);

        editor.apply();

        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setMessage(R.string.msg_data_sync_succeed);
        dialogBuilder.setCancelable(false);
        dialogBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dialogBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (1001 == requestCode)
            if (2 == resultCode) {
                finishIfCanExit();
            }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_catalog);

        SharedPreferences preferences = getSharedPreferences("MemberTag", Context.MODE_PRIVATE);

        uid = preferences.getString("UidKey", null);
        password = preferences.getString("PasswordKey", null);
        syncTime = preferences.getString("SyncTime", null);
        loggedIn = preferences.getBoolean("IsLoggedIn", false);

        Bundle parameters = getIntent().getExtras();
        if (null != parameters) {
            bookId = parameters.getString("BookID", null);
            bookDeliveryId = parameters.getString("BookDeliveryID", null);
            bookName = parameters.getString("BookName", null);
            bookTypeNo = getIntent().getIntExtra("BookTypeNo", 0);
            largeBook = getIntent().getBooleanExtra("BookLarge", false);
        }

        TextView titleTextView = (TextView) findViewById(R.id.textview_title);
        if (null != titleTextView) {
            titleTextView.setText(bookName);
        }

        catalogAdapter = new CatalogAdapter(this);
        listView = (ListView) findViewById(R.id.listview1);
        if (null != listView) {
            listView.setAdapter(catalogAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                    AbstractBookData cursor;
                    if (largeBook) {
                        cursor = AudioCursor.getInstance();
                    } else {
                        cursor = TextCursor.getInstance();
                    }

                    Node item = cursor.getNodeAt(i);
                    if (null == item) return;

                    cursor.indexOfNode(item.item);
                    if (item.expanded) {
                        item.visible ^= true;
                        catalogAdapter.notifyDataSetChanged();
                        if (item.visible) {
                            listView.setSelection(i);
                        }
                    } else {
                        Intent contentIntent = new Intent(ReadingCatalogActivity.this, ReadingContentActivity.class);
                        contentIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                        Bundle bundleToPass = new Bundle();
                        bundleToPass.putString("BookID", bookId);
                        bundleToPass.putString("BookDeliveryID", bookDeliveryId);
                        bundleToPass.putBoolean("LargeReading", largeBook);
                        int sentenceIndex;
                        if (largeBook) {
                            bundleToPass.putInt("LargeLeafIndex", ((AudioCursor) cursor).indexOfSource(item.item));
                            sentenceIndex = 0;
                        } else {
                            sentenceIndex = item.order;
                        }
                        bundleToPass.putInt("SentenceIndex", sentenceIndex);
                        contentIntent.putExtras(bundleToPass);

                        startActivityForResult(contentIntent, 1001);
                    }
                }
            });
        }

        ImageButton previousButton = (ImageButton) findViewById(R.id.btn_previous_sentence);
        if (null != previousButton) {
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent contentIntent = new Intent(ReadingCatalogActivity.this, ReadingContentActivity.class);
                    Bundle bundleToPass = new Bundle();
                    bundleToPass.putString("BookID", bookId);
                    bundleToPass.putString("BookDeliveryID", bookDeliveryId);
                    bundleToPass.putBoolean("LargeReading", largeBook);
                    bundleToPass.putInt("SentenceIndex", -1);
                    if (largeBook) {
                        bundleToPass.putInt("LargeLeafIndex", -1);
                    }

                    contentIntent.putExtras(bundleToPass);
                    startActivityForResult(contentIntent, 1001);
                }
            });
        }

        ImageButton analyzeButton = (ImageButton) findViewById(R.id.btn_analyze);
        if (null != analyzeButton) {
            analyzeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent analyzeIntent = new Intent(ReadingCatalogActivity.this, StatisticsActivity.class);
                    analyzeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    Bundle bundleToPass = new Bundle();
                    bundleToPass.putString("BookID", bookId);
                    bundleToPass.putString("DeliveryID", bookDeliveryId);
                    bundleToPass.putString("BookName", bookName);
                    bundleToPass.putInt("BookTypeNo", bookTypeNo);
                    bundleToPass.putBoolean("FromBookshelf", false);
                    analyzeIntent.putExtras(bundleToPass);

                    startActivity(analyzeIntent);
                }
            });
        }

        ImageButton syncButton = (ImageButton) findViewById(R.id.btn_sync);
        if (null != syncButton) {
            syncButton.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
            syncButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    confirmSync();
                }
            });
        }

        ImageButton bookmarkButton = (ImageButton) findViewById(R.id.btn_bookmark_index);
        if (null != bookmarkButton) {
            bookmarkButton.setVisibility(largeBook ? View.VISIBLE : View.GONE);
            bookmarkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openBookmarks();
                }
            });
        }

        ImageButton searchButton = (ImageButton) findViewById(R.id.btn_search);
        if (null != searchButton) {
            searchButton.setVisibility(largeBook ? View.VISIBLE : View.GONE);
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    openSearch();
                }
            });
        }

        ImageButton backButton = (ImageButton) findViewById(R.id.btn_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishIfCanExit();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (largeBook) {
            AudioCursor cursor = AudioCursor.getInstance();
            cursor.reset();
        } else {
            TextCursor cursor = TextCursor.getInstance();
            cursor.reset();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (KeyEvent.KEYCODE_BACK == keyCode) {
            finishIfCanExit();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        canExit = false;
        contentLoaded = false;
        if (openContent()) {
            canExit = true;
            contentLoaded = true;
            currentItem = loadCurrentItem();
        } else {
            showMessageAndExit(getResources().getString(R.string.msg_fail_to_open_content));
            canExit = true;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        currentItem = loadCurrentItem();
        catalogAdapter.notifyDataSetChanged();
    }
}
