/*
 * Hosts a vocabulary book screen with four tabs (course, plan, word book, record) and swaps a
 * fragment into R.id.layout_content for whichever tab is current. onCreate reads the book's ID,
 * delivery ID, name and type from the intent, opens on the plan tab if a plan flag is stored for
 * the book, and wires the tab and home buttons. onPostCreate then tries to load the catalog from
 * the last saved chapter and section. On success it opens the book's word-bank and progress
 * databases, reconciles today's progress count and shows the current tab; on failure it shows a
 * message and finishes. The canExit flag blocks the back key and home button while that check
 * runs, and onDestroy closes the databases and resets the shared CatalogManager.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Calendar;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.StudyProgressDb;
import tw.com.renberio.mebookv3.WordBankManager;

/**
 * The two ProgressListener callbacks store the reading position in the "VocMainActivity"
 * preferences, and isContentReady reads it back on the next start.
 */
public class VocMainActivity extends AppCompatActivity implements CatalogFragment.ProgressListener {

    // 標籤頁面類型
    private enum TabType {
        /**
         * The currentTab value picks both the highlighted tab in setupTabButtons and the fragment
         * built in showTabFragment.
         */
        TAB_COURSE, // 課程
        TAB_PLAN,   // 計畫
        TAB_WORDBOOK,   // 單字本
        TAB_RECORD  // 紀錄
    }

    // 此圖書 ID
    private String bookId = null;

    // 此圖書遞送 ID
    private String deliveryId = null;

    // 此圖書名稱
    private String bookName = null;

    // 此圖書類型代號: 參考 EBook class 定義
    private int bookTypeNo = 0;

    // 目前的標籤頁面
    private TabType currentTab = TabType.TAB_COURSE;

    // 能透過按鈕或返回鍵直接結束程式
    private boolean canExit = true;

    // 資料庫
    private tw.com.renberio.mebookv3.WordBankManager wordbookDb = null;
    /**
     * Both databases stay null unless onPostCreate finds the content ready, which is why onDestroy
     * checks them for null.
     */
    private tw.com.renberio.mebookv3.StudyProgressDb progressDb = null;

    // 顯示此訊息並結束應用程式
    private void showMessageAndExit(String inMessage) {
        // Pressing the single OK button dismisses the dialog and then finishes the activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(inMessage);
        builder.setNeutralButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                VocMainActivity.this.finish();
            }
        });
        builder.create().show();
    }

    // 結束應用程式
    private void exitIfAllowed() {
        // The home button and the back key both come here, so while canExit is false neither of
        // them closes the screen.
        if (canExit) {
            finish();
        }
    }

    // 設定標籤切換按鈕
    private void setupTabButtons() {

        // 切換標籤的按鈕資源 ID
        final int btnBlightId12 = R.drawable.tab_12b;
        // The "b" drawables are the highlighted images. Each "x2" image goes on a tab button and
        // each "x1" image on that tab's background layout, and resetTabBackgrounds restores the
        // matching "a" images.
        final int btnBlightId22 = R.drawable.tab_22b;
        final int btnBlightId32 = R.drawable.tab_32b;
        final int btnBlightId42 = R.drawable.tab_42b;

        // 切換標籤頁面的區塊資源 ID
        final int btnBlightId11 = R.drawable.tab_11b;
        final int btnBlightId21 = R.drawable.tab_21b;
        final int btnBlightId31 = R.drawable.tab_31b;
        final int btnBlightId41 = R.drawable.tab_41b;

        // 課程
        final ImageButton courseButton = (ImageButton)findViewById(R.id.btn_course);
        if (courseButton != null) {
            // This only highlights the starting tab chosen in onCreate. The fragment itself is
            // shown later by onPostCreate, after the content check.
            if (TabType.TAB_COURSE == currentTab) {
                resetTabBackgrounds();
                courseButton.setBackgroundResource(btnBlightId12);
                RelativeLayout layout11 = (RelativeLayout)findViewById(R.id.tab_bkgnd_course);
                if (layout11 != null) {
                    layout11.setBackgroundResource(btnBlightId11);
                }
            }
            courseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 已在該標籤, 忽略不作動作
                    if (TabType.TAB_COURSE == currentTab) {
                        // Returning early keeps a second tap from replacing the fragment with a
                        // fresh copy of the same tab.
                        return;
                    }

                    currentTab = TabType.TAB_COURSE;

                    // Clearing every tab first leaves exactly one tab lit after the click.
                    resetTabBackgrounds();
                    courseButton.setBackgroundResource(btnBlightId12);
                    RelativeLayout layout11 = (RelativeLayout)findViewById(R.id.tab_bkgnd_course);
                    if (layout11 != null) {
                        layout11.setBackgroundResource(btnBlightId11);
                    }
                    // The tab has already been switched, so this builds and shows the fragment for
                    // the new currentTab.
                    showTabFragment();
                }
            });
        }

        // 計畫
        final ImageButton planButton = (ImageButton)findViewById(R.id.btn_plan);
        if (planButton != null) {
            if (TabType.TAB_PLAN == currentTab) {
                resetTabBackgrounds();
                planButton.setBackgroundResource(btnBlightId22);
                RelativeLayout layout21 = (RelativeLayout)findViewById(R.id.tab_bkgnd_plan);
                if (layout21 != null) {
                    layout21.setBackgroundResource(btnBlightId21);
                }
            }
            planButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 已在該標籤, 忽略不作動作
                    if (TabType.TAB_PLAN == currentTab) {
                        // Same guard as the course tab: a tap on the tab already shown does
                        // nothing.
                        return;
                    }

                    currentTab = TabType.TAB_PLAN;

                    resetTabBackgrounds();
                    planButton.setBackgroundResource(btnBlightId22);
                    RelativeLayout layout21 = (RelativeLayout)findViewById(R.id.tab_bkgnd_plan);
                    if (layout21 != null) {
                        layout21.setBackgroundResource(btnBlightId21);
                    }
                    showTabFragment();
                }
            });
        }

        // 單字本
        final ImageButton wordbankButton = (ImageButton)findViewById(R.id.btn_wordbank);
        if (wordbankButton != null) {
            if (TabType.TAB_WORDBOOK == currentTab) {
                resetTabBackgrounds();
                wordbankButton.setBackgroundResource(btnBlightId32);
                RelativeLayout layout31 = (RelativeLayout)findViewById(R.id.tab_bkgnd_wordbank);
                if (layout31 != null) {
                    layout31.setBackgroundResource(btnBlightId31);
                }
            }
            wordbankButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 已在該標籤, 忽略不作動作
                    if (TabType.TAB_WORDBOOK == currentTab) {
                        // Same guard: a repeated tap on the word book tab is ignored.
                        return;
                    }

                    currentTab = TabType.TAB_WORDBOOK;

                    resetTabBackgrounds();
                    wordbankButton.setBackgroundResource(btnBlightId32);
                    RelativeLayout layout31 = (RelativeLayout)findViewById(R.id.tab_bkgnd_wordbank);
                    if (layout31 != null) {
                        layout31.setBackgroundResource(btnBlightId31);
                    }
                    showTabFragment();
                }
            });
        }

        // 記錄
        final ImageButton recordButton = (ImageButton)findViewById(R.id.btn_record);
        if (recordButton != null) {
            if (TabType.TAB_RECORD == currentTab) {
                resetTabBackgrounds();
                recordButton.setBackgroundResource(btnBlightId42);
                RelativeLayout layout41 = (RelativeLayout)findViewById(R.id.tab_bkgnd_record);
                if (layout41 != null) {
                    layout41.setBackgroundResource(btnBlightId41);
                }
            }
            recordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // 已在該標籤, 忽略不作動作
                    if (TabType.TAB_RECORD == currentTab) {
                        // Same guard: a repeated tap on the record tab is ignored.
                        return;
                    }

                    currentTab = TabType.TAB_RECORD;

                    resetTabBackgrounds();
                    recordButton.setBackgroundResource(btnBlightId42);
                    RelativeLayout layout41 = (RelativeLayout)findViewById(R.id.tab_bkgnd_record);
                    if (layout41 != null) {
                        layout41.setBackgroundResource(btnBlightId41);
                    }
                    showTabFragment();
                }
            });
        }
    }

    // 檢查圖書內容是否準備就緒;
    // return: true=準備就緒, false=未就緒
    private boolean isContentReady() {
        // This file name and these keys must match the ones written in onPositionChanged and
        // onChapterChanged, or the saved position would never be found.
        final String SHARE_PREF_TAG = "VocMainActivity";
        final String PREF_KEY_CHAPTER_NUM = "InitialChapterKey";
        final String PREF_KEY_SECTION_NUM = "InitialSectionKey";

        // 從上次記錄的章節及節次開始顯示內容
        SharedPreferences prefs = getSharedPreferences(SHARE_PREF_TAG, 0);
        // When nothing has been saved yet, both values default to 0.
        int chapNum = prefs.getInt(PREF_KEY_CHAPTER_NUM, 0);
        int secNum  = prefs.getInt(PREF_KEY_SECTION_NUM, 0);

        // 取得檔案路徑; 第一章第三節的 .SYD 檔為要確認存在的檔案
        final String sydPath1 = "%s/%s/%s.syd";
        // For example, with storage path "/s", bookId "B1" and deliveryId "D7", types 8 and 9
        // check "/s/B1/B1.syd" and other types check "/s/B1/D7-01-03.syd".
        final String sydPath2 = "%s/%s/%s-01-03.syd";
        String sydPath = null;
        if (EBook.isType8(bookTypeNo) || EBook.isType9(bookTypeNo)) {
            sydPath = String.format(sydPath1, StorageHelper.getStoragePath(this), bookId, bookId);
        } else {
            sydPath = String.format(sydPath2, StorageHelper.getStoragePath(this), bookId, deliveryId);
        }

        // 嘗試從資料庫指定的章節及節次開始讀取內容文字
        if (CatalogManager.getInstance().load(sydPath, bookId, chapNum, secNum) == true) {
            return true;
        }
        return false;
    }

    // 顯示目前標籤的頁面
    private boolean showTabFragment() {
        // Each of the four tab values builds a fragment, so newFragment is null only if currentTab
        // holds none of them.
        Fragment newFragment = null;
        if (TabType.TAB_COURSE == currentTab) {
            newFragment = CatalogFragment.newInstance(this, bookId, deliveryId, bookName);
        } else if (TabType.TAB_PLAN == currentTab) {
            newFragment = VocPlanFragment.newInstance(bookId, bookName);
        } else if (TabType.TAB_WORDBOOK == currentTab) {
            newFragment = WordGroupFragment.newInstance(bookId);
        } else if (TabType.TAB_RECORD == currentTab) {
            newFragment = VocRecordFragment.newInstance(bookId, deliveryId, bookName, bookTypeNo);
        }
        if (newFragment != null) {
            // replace removes whatever fragment the container held before, so at most one tab page
            // is added there at a time.
            getFragmentManager().beginTransaction().replace(R.id.layout_content, newFragment, "").commit();
            return true;
        }
        return false;
    }

    // 重設標籤頁面背景圖案
    private void resetTabBackgrounds() {

        // Every button and layout found in the view goes back to its plain "a" drawable, so a
        // caller can then highlight just one tab.
        final int btnOriginId12 = R.drawable.tab_12a;
        final ImageButton courseButton = (ImageButton)findViewById(R.id.btn_course);
        if (courseButton != null) {
            courseButton.setBackgroundResource(btnOriginId12);
        }

        final int btnOriginId22 = R.drawable.tab_22a;
        final ImageButton planButton = (ImageButton)findViewById(R.id.btn_plan);
        if (planButton != null) {
            planButton.setBackgroundResource(btnOriginId22);
        }

        final int btnOriginId32 = R.drawable.tab_32a;
        final ImageButton wordbankButton = (ImageButton)findViewById(R.id.btn_wordbank);
        if (wordbankButton != null) {
            wordbankButton.setBackgroundResource(btnOriginId32);
        }

        final int btnOriginId42 = R.drawable.tab_42a;
        final ImageButton recordButton = (ImageButton)findViewById(R.id.btn_record);
        if (recordButton != null) {
            recordButton.setBackgroundResource(btnOriginId42);
        }

        final int btnOriginId11 = R.drawable.tab_11a;
        final RelativeLayout courseLayout = (RelativeLayout)findViewById(R.id.tab_bkgnd_course);
        if (courseLayout != null) {
            courseLayout.setBackgroundResource(btnOriginId11);
        }

        final int btnOriginId21 = R.drawable.tab_21a;
        final RelativeLayout planLayout = (RelativeLayout)findViewById(R.id.tab_bkgnd_plan);
        if (planLayout != null) {
            planLayout.setBackgroundResource(btnOriginId21);
        }

        final int btnOriginId31 = R.drawable.tab_31a;
        final RelativeLayout wordbankLayout = (RelativeLayout)findViewById(R.id.tab_bkgnd_wordbank);
        if (wordbankLayout != null) {
            wordbankLayout.setBackgroundResource(btnOriginId31);
        }

        final int btnOriginId41 = R.drawable.tab_41a;
        final RelativeLayout recordLayout = (RelativeLayout)findViewById(R.id.tab_bkgnd_record);
        if (recordLayout != null) {
            recordLayout.setBackgroundResource(btnOriginId41);
        }
    }

    // 進度位置改變時會呼叫此函式
    // inChapter: 目前進度位於第幾章
    // inSection: 目前進度位於所屬章節的第幾節
    @Override
    public void onPositionChanged(int inChapter, int inSection) {
        // These must stay equal to the file name and keys read in isContentReady.
        final String SHARE_PREF_TAG = "VocMainActivity";
        final String PREF_KEY_CHAPTER_NUM = "InitialChapterKey";
        final String PREF_KEY_SECTION_NUM = "InitialSectionKey";

        // 記錄上次閱讀位置; 下次從這個位置繼續閱讀
        SharedPreferences prefs = getSharedPreferences(SHARE_PREF_TAG, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_CHAPTER_NUM, inChapter);
        editor.putInt(PREF_KEY_SECTION_NUM, inSection);
        // apply saves the values in the background without blocking the caller.
        editor.apply();
    }

    // 章改變時會呼叫此函式
    // inChapter: 目前進度位於第幾章
    @Override
    public void onChapterChanged(int inChapter) {
        final String SHARE_PREF_TAG = "VocMainActivity";
        final String PREF_KEY_CHAPTER_NUM = "InitialChapterKey";
        final String PREF_KEY_SECTION_NUM = "InitialSectionKey";

        int chapNum = inChapter;
        // The section is reset to 0, so the next start opens at the top of the new chapter. For
        // example, onChapterChanged(3) stores chapter 3, section 0.
        int secNum  = 0;

        // 記錄上次閱讀位置; 下次從這個位置繼續閱讀
        SharedPreferences prefs = getSharedPreferences(SHARE_PREF_TAG, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PREF_KEY_CHAPTER_NUM, chapNum);
        editor.putInt(PREF_KEY_SECTION_NUM, secNum);
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_main);

        // 取得圖書 ID, 遞送 ID 與名稱
        Bundle bundle = getIntent().getExtras();
        // A missing string extra falls back to null and a missing type falls back to 0, which
        // EBook's type checks then receive.
        bookId = bundle.getString("BookID", null);
        deliveryId = bundle.getString("DeliveryID", null);
        bookName = bundle.getString("BookName", null);
        bookTypeNo = bundle.getInt("BookTypeNo", 0);

        // 檢查是否已有計畫; 若已有, 則進入計畫頁面
        final String SHARE_PREF_TAG = "PlanFragment";
        SharedPreferences prefs = getSharedPreferences(SHARE_PREF_TAG, 0);
        boolean plannedAlready = prefs.getBoolean(bookId + "PlannedAlready", false);
        if (plannedAlready == true) {
            currentTab = TabType.TAB_PLAN;
        }

        // 設定標籤切換按鈕
        setupTabButtons();

        // 設定主畫面切換按鈕
        final ImageButton homeButton = (ImageButton)findViewById(R.id.btn_home);
        if (homeButton != null) {
            // Type 9 books get the tab_72 home image and all other types get tab_62.
            homeButton.setBackgroundResource((EBook.isType9(bookTypeNo) ? R.drawable.tab_72 : R.drawable.tab_62));
            homeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    exitIfAllowed();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // 釋放資料庫資源
        if (wordbookDb != null) {
            // The word bank is closed with close(), while the progress database below uses its own
            // closeDatabase().
            wordbookDb.close();
        }
        if (progressDb != null) {
            progressDb.closeDatabase();
        }

        // 釋放目錄與文字內容資源
        CatalogManager.getInstance().reset();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // 返回鍵
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The back key is always consumed. While canExit is false it does nothing at all,
            // rather than falling through to the default handling.
            exitIfAllowed();
            return true;
        }

        // 預設返回值
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Until the check below finishes, the home button and back key cannot close the screen.
        super.onPostCreate(savedInstanceState);

        // 尚未準備就緒
        canExit = false;

        // 檢查圖書內容是否準備就緒
        if (isContentReady() == true) {

            // 準備就緒, 解除返回鍵及按鈕限制
            canExit = true;

            // 開啟或建立單字本資料庫
            String wordbookName = String.format("%s-wordbook.sqlite", bookId);
            // Each book gets its own database files, for example "B1-wordbook.sqlite" and
            // "B1-progress.sqlite" for bookId "B1".
            wordbookDb = new WordBankManager(this, wordbookName);
            wordbookDb.open();

            // 開啟或建立學習進度資料庫
            String progressName = String.format("%s-progress.sqlite", bookId);
            progressDb = new StudyProgressDb(this, progressName);
            progressDb.openDatabase();

            // 若已有紀錄, 則確認該日學習單字數; 重新計算然後和紀錄比較, 若不相同則進行修正
            if (progressDb.hasRecords()) {

                // 取得今日日期 yyyyMMdd
                Calendar cal = Calendar.getInstance();
                // MONTH is zero-based, so 1 is added, and month and day are zero-padded. For
                // example, the fifth day of March gives "…0305" after the year.
                String dateStr = String.format("%4d%02d%02d", cal.get(Calendar.YEAR), (cal.get(Calendar.MONTH) + 1), cal.get(Calendar.DAY_OF_MONTH));

                // 取得紀錄及計算學習單字數數
                int reviewedCount = 0;
                // This is the count already stored for today. It is compared with a fresh sum of
                // familiarity values over the catalog's names.
                int recordedCount = progressDb.getTotalProgress(dateStr);
                ArrayList<String> sectionNumbers = CatalogManager.getInstance().getNames();
                // A null or empty name list, or a null WordDatabase, leaves reviewedCount at 0.
                if (sectionNumbers != null && sectionNumbers.size() > 0) {
                    tw.com.renberio.mebookv3.WordDatabase wordDb = tw.com.renberio.mebookv3.WordDatabase.getInstance();
                    if (wordDb != null) {
                        for (String n : sectionNumbers) {
                            reviewedCount += wordDb.getFamiliarity(n);
                        }
                    }
                }

                // 學過的單字數有改變, 則更新結果到資料庫裡
                if (reviewedCount != recordedCount) {
                    // Only the difference is passed. For example, a recount of 40 against a stored
                    // 35 records 5, and a recount of 30 records -5.
                    progressDb.recordProgress(dateStr, (reviewedCount - recordedCount));
                }
            }

            // 設定初始化顯示頁面
            showTabFragment();
        }
        else {

            // 顯示錯誤訊息並結束程式
            showMessageAndExit(getResources().getString(R.string.msg_fail_to_open_content));

            // 允許結束程式
            canExit = true;
        }
    }
}
