/*
 * Runs one quiz exercise. It reads the menu rows and the ordered question rows for the menu id
 * passed in the intent from a per-delivery SQLite file, then shows one question at a time in one
 * of six modes, chosen from each row's table name. showQuestion loads the question through that
 * mode's loader and resets the screen; goNext and goPrevious move the index and store it in
 * CounterStore; revealAnswer and updateAnswerState mark and display the result, and choice answers
 * are saved to a per-book history database. Listening modes share one MediaPlayer: parseTimeRange
 * sets a millisecond window, and PlaybackHandler polls the position every 50 ms to pause at the
 * window's end. In integrated listening it chains a passage window to the question window. Leaving
 * through back or home may first show an interstitial ad, whose close callback finishes the
 * activity with the pending result code.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvotra.icrt.test1.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import tw.com.renberio.mebookv3.CounterStore;
import tw.com.renberio.mebookv3.FillinQuestionList;
import tw.com.renberio.mebookv3.IndependentQuestionList;
import tw.com.renberio.mebookv3.IntegratedListeningRepository;
import tw.com.renberio.mebookv3.IntegratedQuestionList;
import tw.com.renberio.mebookv3.ListeningFillinStore;
import tw.com.renberio.mebookv3.ListeningPassageRepository;
import tw.com.renberio.mebookv3.ListeningQuestionRepository;
import tw.com.renberio.mebookv3.PassageIndex;
import tw.com.renberio.mebookv3.PathDbHelper;
import tw.com.renberio.mebookv3.QuizHistoryDao;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.ralvotra.utility.BitmapUtils;
import tw.com.ralvotra.utility.FileUtils;

/**
 * Click listeners, media callbacks and PlaybackHandler all run on the main thread, where the
 * activity and its handler are created. They read and write the fields below without locking, so
 * each one sees the state the previous one left.
 */
public class VocQuizActivity extends AppCompatActivity {
    /**
     * Message code for the range-end poll. replayRange sends it once, and PlaybackHandler re-sends
     * it every 50 ms while the position is in range. Every pause, stop or completion path removes
     * the pending copies, so a stale poll cannot pause a clip that has just started.
     */
    private static final int MEDIA_TIMING = 201;

    /**
     * Set per question by showQuestion from the sequence row's table name, compared ignoring case.
     * The four non-fill-in modes use the option list with one tap per question; the two fill-in
     * modes hide the list.
     */
    private enum QuizMode {
        LISTENING_INDEPENDENT,
        LISTENING_INTEGRATED,
        READING_INTEGRATED,
        READING_INDEPENDENT,
        READING_FILLIN,
        LISTENING_FILLIN
    }

    /**
     * One sequence-table row as kept by loadSequences. Only rows with a non-blank tableName and
     * questionId are stored. tableName selects the QuizMode, questionId is handed to that mode's
     * loader, and setName becomes the screen title.
     */
    public class QuizItem{
        String remindText;
        String setName;
        String tableName;
        String questionId;
    }

    /**
     * Null until the first successful showQuestion. While it is null, OptionAdapter.getCount falls
     * through to zero rows and the mode checks in the listeners match nothing.
     */
    private QuizMode quizMode;

    private TextView titleView;
    /**
     * Also the key under which CounterStore keeps the saved position and under which answers go to
     * the history database.
     */
    private String menuId;          // current selected menu
    private PathDbHelper quizDatabase;                      // test content database
    private QuizHistoryDao historyDatabase = null;  // user history database (answer result)
    /**
     * Built by loadSequences in test_order order. Its size bounds currentMenuIndex, decides when
     * Next is disabled, and sets the two-thirds threshold for showing the ad on exit.
     */
    private ArrayList<QuizItem> quizItems; // items of the current menu
    /**
     * Holds the last non-empty remind value among the sequence rows. showRemind shows it at most
     * once, on the first question, and then clears it; goPrevious also clears it, so going back
     * never brings it up.
     */
    private String remindText = "";
    /**
     * Restored from CounterStore in onCreate. goNext and goPrevious write it back after each move,
     * and both the last-question reveal and Next at the end store 0.
     */
    private int currentMenuIndex;                    // current position within this exercise
    /**
     * Counts every successful showQuestion, revisits included. The back button, the home button
     * and the hardware back key compare it with two thirds of the list size to decide whether to
     * show the ad.
     */
    private int questionsShown = 0;                  // number of questions shown so far
    /**
     * qid of the row on screen, saved with the result when an option is tapped.
     */
    private String currentQuestionId;
    private String bookId;
    private String deliveryId;
    /**
     * Reset to false by showQuestion. refreshQuestionView and OptionAdapter.getItem read it to add
     * transcripts and translations.
     */
    private boolean showingText = false;        //給 show text 按鈕控制目前是否顯示內容文字
    /**
     * Zero-based row of the tapped option, or -1 before a tap. showQuestion resets it. It is
     * compared with the item's one-based answer minus one.
     */
    private int selectedOption = -1;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton keywordButton;

    /**
     * A percentage passed to buildHtmlPage and AppUtils.wrapHtml. With 120, buildHtmlPage writes
     * font-size:120% into the page style.
     */
    private int fontSize = 120;

    /**
     * passageId of the last integrated listening question shown. When the next one has a different
     * passageId, showQuestion sets autoPlayPending so the passage window plays first. It starts
     * empty, so the first such question counts as a new passage unless its passageId is empty too.
     */
    private String lastPassageKey = "";

    //audio player related
    private String currentAudioPath = null; //refer audio path
    /**
     * Created on first use by playAudio or playAudioSimple, then reused through reset(). It is
     * released only in onDestroy.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Built with the activity on the main thread, so its messages are handled there alongside the
     * UI callbacks.
     */
    private final PlaybackHandler playbackHandler = new PlaybackHandler(this);
    /**
     * Set false before a new data source is set and true in onPrepared. replayRange starts
     * playback only when it is true.
     */
    boolean audioPrepared = false;
    /**
     * True from replayRange's start until the next pause: range end, completion, reveal,
     * navigation, repeat or onPause. replayRange sets it only after checking that mediaPlayer is
     * non-null, so the pause paths call isPlaying without their own null check.
     */
    boolean audioPlaying = false;
    /**
     * Start of the window to play, in milliseconds. Zero, when no range is given, plays from the
     * start of the file.
     */
    private int rangeStartMs = 0;
    /**
     * End of the window in milliseconds. Zero means no end was given; isWithinRange then replaces
     * it with durationMs once that is known.
     */
    private int rangeEndMs = 0;
    /**
     * Length of the prepared file from getDuration, in milliseconds. It is zero until the first
     * onPrepared.
     */
    private int durationMs = 0;
    /**
     * For integrated listening, true while the passage window still has to play before the
     * question window. When the passage window ends, PlaybackHandler or the completion listener
     * clears it and switches to the question's range and file. Revealing the answer or navigating
     * while audio plays clears it as well. It starts true, so the first integrated question opens
     * on its passage.
     */
    boolean autoPlayPending = true;

    private ArrayList<String> menuIds; // 大題清單
    /**
     * Only menus that have content and a non-empty explain value get an entry. findMenuExplanation
     * returns null for the rest, and that hides the explain button.
     */
    private HashMap<String, String> menuExplanations; // 大題說明。

    //for ads interstitial
    private InterstitialAd interstitialAd = null;
    /**
     * Result code that onAdClosed passes to exitWithResult. The back paths set it to 1 and the
     * home button to 2, right after show() and before the ad can close.
     */
    private int nextExitCode = 1;

    //loader objects
    private ListeningQuestionRepository independentListeningLoader;
    /**
     * Every loader wraps the same database handle from quizDatabase, so they work only until
     * onDestroy closes it. showQuestion picks one by mode and stores its result in the matching
     * item field below.
     */
    private IntegratedListeningRepository integratedListeningLoader;
    private ListeningPassageRepository integratedDetailLoader;
    private ListeningFillinStore fillinListeningLoader;
    private IndependentQuestionList independentReadingLoader;
    private IntegratedQuestionList integratedReadingLoader;
    private PassageIndex passageLoader;
    private FillinQuestionList fillinReadingLoader;

    /**
     * Current question or passage for each mode. Only the field for the current quizMode is
     * refreshed, so the others may hold older values. integratedDetailItem is the passage for
     * integratedListeningItem.passageId, and passageItem is the passage for
     * integratedReadingItem.passageId.
     */
    private ListeningQuestionRepository.ListeningQuestion independentListeningItem;
    private IntegratedListeningRepository.IntegratedListeningQuestion integratedListeningItem;
    private ListeningPassageRepository.ListeningPassage integratedDetailItem;
    private ListeningFillinStore.ListeningQuestion fillinListeningItem;
    private IndependentQuestionList.IndependentQuestion independentReadingItem;
    private IntegratedQuestionList.IntegratedQuestion integratedReadingItem;
    private PassageIndex.Passage passageItem;
    private FillinQuestionList.FillinQuestion fillinReadingItem;

    /**
     * Reads quizMode, the current item fields, selectedOption and showingText each time a row is
     * drawn, so notifyDataSetChanged is enough after any of them change.
     */
    private OptionAdapter optionAdapter;

    /**
     * Opens both databases, builds the menu and question lists, creates the loaders, wires the
     * buttons, restores the saved position and shows that question, then starts audio or the
     * remind panel and requests an ad. The order matters: loadSequences needs the open quiz
     * database and the inflated layout for its explain button, the loaders need
     * quizDatabase.getDatabase(), and showQuestion needs the loaders and optionAdapter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_voc_quiz);

        // Left empty until showQuestion writes the row's set name. A row with no set name keeps
        // whatever title was shown before.
        titleView = (TextView)findViewById(R.id.textview_title);
        if(titleView != null)
        {
            titleView.setText("");
        }

        Intent intent = getIntent();
        // menu_id selects the exercise. BookID and DeliveryID locate the content files and key the
        // saved data.
        menuId = intent.getStringExtra("menu_id");
        bookId = intent.getStringExtra("BookID");
        deliveryId = intent.getStringExtra("DeliveryID");
        boolean showHome = intent.getBooleanExtra("ShowGotoHome", false);

        // The content file name is the delivery id plus a fixed suffix; delivery id 123 gives
        // 123-02-01.sqlite. PathDbHelper also receives bookId.
        String vocDbName = String.format("%s-02-01.sqlite", deliveryId);
        quizDatabase = new PathDbHelper(this, vocDbName, bookId);
        quizDatabase.ensureOpen();

        // User's test history
        String historyDatabaseName = bookId + "-quizhistory.sqlite";

        // History is kept per book, in bookId followed by -quizhistory.sqlite, so one file holds
        // the answers for every menu of that book.
        historyDatabase = new QuizHistoryDao(this, historyDatabaseName);
        historyDatabase.open();

        // loadMenus must run first, because loadSequences looks up this menu's explanation in
        // menuExplanations.
        loadMenus(quizDatabase);
        loadSequences(quizDatabase, menuId);

        //loader objects
        independentListeningLoader = new ListeningQuestionRepository(this, quizDatabase.getDatabase());
        integratedListeningLoader = new IntegratedListeningRepository(this, quizDatabase.getDatabase());
        integratedDetailLoader = new ListeningPassageRepository(this, quizDatabase.getDatabase());
        fillinListeningLoader = new ListeningFillinStore(this, quizDatabase.getDatabase());
        independentReadingLoader = new IndependentQuestionList(this, quizDatabase.getDatabase());
        integratedReadingLoader = new IntegratedQuestionList(this, quizDatabase.getDatabase());
        passageLoader = new PassageIndex(this, quizDatabase.getDatabase());
        fillinReadingLoader = new FillinQuestionList(this, quizDatabase.getDatabase());

        // 選項清單
        optionAdapter =  new OptionAdapter(this);
        // Single-choice list of the current question's options. Taps are acted on only in the four
        // choice modes.
        ListView listView = (ListView)findViewById(R.id.listview1);
        if(listView != null)
        {
            listView.setAdapter(optionAdapter);
            // Each row's radio image follows selectedOption, not the list's own checked item.
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    boolean correct = false;
                    // Fill-in questions have no option rows, so taps matter only in the four
                    // choice modes.
                    if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                       QuizMode.LISTENING_INTEGRATED == quizMode ||
                       QuizMode.READING_INTEGRATED == quizMode ||
                       QuizMode.READING_INDEPENDENT == quizMode) //只有聽力獨立/聽力綜合/閱讀獨立/閱讀綜合才有選擇答案的動作
                    {
                        // One answer per question: once selectedOption is set, later taps are
                        // ignored until showQuestion resets it to -1. If the answer was revealed
                        // first with nothing chosen, a later tap is still accepted and recorded.
                        if(0 <= selectedOption)
                        {
                            return;
                        }
                        // Stored before revealAnswer runs, so updateAnswerState can mark this pick
                        // as right or wrong.
                        selectedOption = position;

                        optionAdapter.notifyDataSetChanged();

                        //顯示答案，並且結束音檔播放
                        revealAnswer();

                        //記錄答案和結果
                        if(historyDatabase != null)
                        {
                            if(QuizMode.LISTENING_INDEPENDENT == quizMode)
                            {
                                // answer fields are one-based, so answer 3 matches a tap on row 2,
                                // the third row, labelled (C).
                                if(selectedOption == independentListeningItem.answer - 1)
                                {
                                    correct = true;
                                }

                                // Saved as 1 for right and 0 for wrong, keyed by menu id and
                                // question id.
                                historyDatabase.saveAnswer(menuId,currentQuestionId, correct?1:0);
                            }
                            else if(QuizMode.LISTENING_INTEGRATED == quizMode)
                            {
                                if(selectedOption == integratedListeningItem.answer - 1)
                                {
                                    correct = true;
                                }

                                historyDatabase.saveAnswer(menuId,currentQuestionId, correct?1:0);
                            }
                            else if(QuizMode.READING_INTEGRATED == quizMode)
                            {
                                if(selectedOption == integratedReadingItem.answer - 1)
                                {
                                    correct = true;
                                }

                                historyDatabase.saveAnswer(menuId,currentQuestionId, correct?1:0);
                            }
                            else if(QuizMode.READING_INDEPENDENT == quizMode)
                            {
                                if(selectedOption == independentReadingItem.answer - 1)
                                {
                                    correct = true;
                                }

                                historyDatabase.saveAnswer(menuId,currentQuestionId, correct?1:0);
                            }
                        }
                    }

                }
            });
        }

        // go to home button
        ImageButton btn = (ImageButton)findViewById(R.id.quiz_bt_to_home);
        if(btn != null)
        {
            // Shown only when the caller passed ShowGotoHome as true.
            btn.setVisibility(showHome?View.VISIBLE:View.GONE);
            // Leaves with result 2. With 10 questions the threshold is 10*2/3 = 6 in integer math,
            // so after six shows a loaded ad is shown and onAdClosed finishes the activity later;
            // otherwise the activity finishes at once.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //如果已做超過全部練習的 2/3 而且有廣告可以顯示時，就顯示廣告,再準備離開
                    if(questionsShown >= quizItems.size()*2/3 &&
                            interstitialAd != null &&
                            interstitialAd.isLoaded())
                    {
                        //如果音檔正在播放，就停止播放
                        if(mediaPlayer != null)
                        {
                            // Audio is stopped before the ad appears, and pending polls are
                            // removed so the handler does not pause or restart anything behind the
                            // ad.
                            if(mediaPlayer.isPlaying())
                            {
                                mediaPlayer.stop();
                                playbackHandler.removeMessages(MEDIA_TIMING);
                            }
                        }

                        // show() returns at once. nextExitCode is read only when the ad closes, so
                        // setting it on the next line is still in time.
                        interstitialAd.show();
                        nextExitCode = 2;
                    }
                    else
                    {
                        // Below the threshold, or with no loaded ad, the activity finishes
                        // immediately with result 2.
                        exitWithResult(2);
                    }
                }
            });
        }

        // back button
        btn = (ImageButton)findViewById(R.id.quiz_bt_back);
        if(btn != null)
        {
            // Same flow as the home button, but ending with result 1, the code also used by the
            // hardware back key and the error dialog.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //如果已做超過全部練習的 2/3 而且有廣告可以顯示時，就顯示廣告,再準備離開
                    if(questionsShown >= quizItems.size()*2/3 &&
                            interstitialAd != null &&
                            interstitialAd.isLoaded())
                    {
                        //如果音檔正在播放，就停止播放
                        if(mediaPlayer != null)
                        {
                            if(mediaPlayer.isPlaying())
                            {
                                mediaPlayer.stop();
                                playbackHandler.removeMessages(MEDIA_TIMING);
                            }
                        }

                        interstitialAd.show();
                        nextExitCode = 1;
                    }
                    else
                    {
                        exitWithResult(1);
                    }
                }
            });
        }

        // prev button
        prevButton = (ImageButton)findViewById(R.id.quiz_btn_prev);
        // goPrevious returns false only when showQuestion cannot show the target row, such as an
        // unknown table name or a null row.
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!goPrevious())
                {
                    // The dialog's button ends the activity, so a row that cannot be shown ends
                    // the exercise.
                    showErrorDialog(getResources().getString(R.string.msg_fail_to_open_test_content));
                }
            }
        });

        // next button
        nextButton = (ImageButton)findViewById(R.id.quiz_btn_next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same failure handling as Prev. At the end of the list goNext stores position 0
                // and still returns true, so no dialog appears.
                if(!goNext())
                {
                    showErrorDialog(getResources().getString(R.string.msg_fail_to_open_test_content));
                }
            }
        });


        // text button
        final ImageButton textBtn = (ImageButton)findViewById(R.id.quiz_btn_show_text);
        if(textBtn != null)
        {
            textBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips between question view and text view; the button image changes to show
                    // the new state.
                    showingText = !showingText;
                    textBtn.setBackgroundResource(showingText ? R.drawable.test_bt_display02 : R.drawable.test_bt_display01);
                    //切換後重新顯示題目內容及選項
                    refreshQuestionView();
                    // The options redraw as well, because getItem adds option text and translation
                    // when showingText is on.
                    optionAdapter.notifyDataSetChanged();
                }
            });
        }

        // analyze button
        btn = (ImageButton)findViewById(R.id.quiz_btn_analyze);
        if(btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAnalyzePage();
                }
            });
        }

        // show answer button
        btn = (ImageButton)findViewById(R.id.quiz_btn_show_answer);
        if(btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reveals without an answer choice, so this path saves nothing to the history
                    // database.
                    revealAnswer();
                }
            });
        }

        // keyword button
        keywordButton = (ImageButton)findViewById(R.id.quiz_btn_keyword);
        if(keywordButton != null)
        {
            keywordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openKeywordPage();
                }
            });
        }

        // repeat button
        btn = (ImageButton)findViewById(R.id.quiz_btn_repeat);
        if(btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Integrated listening repeats from the passage: playback is paused,
                    // autoPlayPending is set again and the passage range loaded, then the passage
                    // file is requested. If that file is already prepared, playAudio calls
                    // showRemind, which normally restarts the range at once; otherwise playback
                    // starts after onPrepared.
                    if(QuizMode.LISTENING_INTEGRATED == quizMode)
                    {
                        if(audioPlaying)
                        {
                            audioPlaying = false;
                            if(mediaPlayer.isPlaying())
                            {
                                mediaPlayer.pause();
                                playbackHandler.removeMessages(MEDIA_TIMING);
                            }

                            // Cleared here and set again just below only when a passage item
                            // exists, so without one the question's own file is used.
                            if(autoPlayPending)
                            {
                                autoPlayPending = false;
                            }
                        }

                        //從前情提要開始重播
                        if(integratedDetailItem != null)
                        {
                            autoPlayPending = true;
                            // The passage range replaces whatever range the question had loaded.
                            parseTimeRange(integratedDetailItem.timeRange);
                        }

                        // The passage's file while the passage window is pending, else the
                        // question's own file.
                        String refer = autoPlayPending && integratedDetailItem != null ? integratedDetailItem.audioFile : integratedListeningItem.audioFile;
                        if(refer != null)
                        {
                            // A name whose last dot is not past index 0 gets .mp3 added: q01
                            // becomes q01.mp3, q01.m4a is kept, and .ogg, with its dot at index 0,
                            // becomes .ogg.mp3.
                            String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                            refer = fileExt.length()==0?(refer+".mp3"):refer;

                            playAudio(refer);
                        }
                    }
                    else if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                            QuizMode.LISTENING_FILLIN == quizMode)
                    {
                        //重播題目時間範圍內的聲音
                        replayRange();
                    }
                }
            });
        }

        // close remind
        btn = (ImageButton)findViewById(R.id.btn_close_remind);
        if(btn != null)
        {
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.layout_remind);
                    if(relLayout == null)
                    {
                        return;
                    }
                    // Hiding the panel is what lets listening audio start. showRemind shows the
                    // panel instead of calling replayRange, so this button starts the range. The
                    // reading modes have no audio, so closing the panel is all that happens for
                    // them.
                    relLayout.setVisibility(View.INVISIBLE);

                    if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                            QuizMode.LISTENING_INTEGRATED == quizMode)
                    {
                        //可以播放音檔
                        replayRange();
                    }
                    else if(QuizMode.READING_INTEGRATED == quizMode ||
                            QuizMode.READING_INDEPENDENT == quizMode)
                    {
                        //閱讀題型不需要播放音檔
                    }

                }
            });
        }

        // bookmark (儲存上次做題的暫存檔), 從暫存檔中讀出上次做的題目
        String savePath = String.format("%s/%s_QuizStates.ser", FileUtils.getContentDir(this), bookId);

        // The saved positions are read from a per-book file in the content directory, and the
        // entry for menuId decides where the exercise resumes.
        CounterStore store = CounterStore.getInstance();
        store.load(savePath);
        // The stored index is passed on as is; showQuestion falls back to row 0 when it is outside
        // the list.
        currentMenuIndex = store.getCount(menuId);

        if(showQuestion(currentMenuIndex))
        {
            // Prev is disabled on the first row and Next on the last row, matching what goNext and
            // goPrevious do later.
            if(0 == currentMenuIndex)
            {
                prevButton.setEnabled(false);
            }
            else if(currentMenuIndex == quizItems.size()-1)
            {
                nextButton.setEnabled(false);
            }

            //自動播放聽力測驗的音檔
            String refer = null;
            // Listening modes request their audio here. Playback itself begins in onPrepared
            // through showRemind, after the remind panel if the first question has one.
            if(QuizMode.LISTENING_INDEPENDENT == quizMode)
            {
                if(independentListeningItem != null)
                {
                    refer = independentListeningItem.audioFile;
                    if(refer != null)
                    {
                        String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                        refer = fileExt.length()==0?(refer+".mp3"):refer;

                        playAudio(refer);
                    }
                }
            }
            else if(QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                if(integratedListeningItem != null)
                {
                    // On the first integrated question autoPlayPending is true, from its initial
                    // value or a new passage, so the passage file is loaded when a passage exists.
                    refer = autoPlayPending && integratedDetailItem != null?integratedDetailItem.audioFile:integratedListeningItem.audioFile;
                }

                if(refer != null)
                {
                    String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                    refer = fileExt.length()==0?(refer+".mp3"):refer;

                    playAudio(refer);
                }
            }
            else if(QuizMode.LISTENING_FILLIN == quizMode)
            {
                if(fillinListeningItem != null)
                {
                    refer = fillinListeningItem.audioFile;
                    if(refer != null)
                    {
                        String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                        refer = fileExt.length()==0?(refer+".mp3"):refer;

                        playAudio(refer);
                    }
                }
            }
            else if (QuizMode.READING_INTEGRATED == quizMode ||
                    QuizMode.READING_INDEPENDENT == quizMode) {
                //綜合閱讀 或 閱讀獨立，都先顯示前情提要message window
                showRemind();
            }

            //ads check
            String id = bookId;
            if(id != null)
            {
                // Ads apply when the book id passes AdUtils.hasSuffix50 and the book is not built
                // in, or when the book is built in and LicenseCheck.isSubLicensed is false. Either
                // condition sets showAds.
                boolean showAds = false;

                if (AdUtils.hasSuffix50(id) && !AdUtils.isBuiltInBook(this, bookId)) {

                    showAds = true;
                }

                if (AdUtils.isBuiltInBook(this, id) && !(LicenseCheck.isSubLicensed(this))) {

                    showAds = true;
                }

                if(showAds)
                {
                    interstitialAd = new InterstitialAd(this);
                    // The unit id comes from AdUtils.getAdUnitId for this book.
                    interstitialAd.setAdUnitId(AdUtils.getAdUnitId(this, bookId));

                    interstitialAd.setAdListener(new AdListener()
                    {
                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                        }

                        @Override
                        public void onAdFailedToLoad(int errorCode){
                            super.onAdFailedToLoad(errorCode);
                        }

                        @Override
                        public void onAdClosed() {

                            // On the ad path, closing the ad is what finishes the activity, with
                            // the code stored by whichever exit path showed it.
                            super.onAdClosed();
                            //離開此頁
                            exitWithResult(nextExitCode);
                        }
                    });

                    // Create an ad request.
                    AdRequest.Builder builder = new AdRequest.Builder();

                    // Devices registered with addTestDevice receive test ads from this request
                    // instead of live ones.
                    builder.addTestDevice("285CC73978D61AA1392996DDD0CE16CF");

                    builder.addTestDevice("73E22B07E8319804F091AA351D9FA9F1");

                    builder.addTestDevice("A0ECA8D63554E0CD52363FBB6E13A5A7");

                    AdRequest adRequest = builder.build();


                    // Load ads into Interstitial Ads
                    interstitialAd.loadAd(adRequest);
                }
            }
        }
        else
        {
            // Nothing could be shown (empty list, null row or unknown table), so the dialog offers
            // only a way back.
            showErrorDialog(getResources().getString(R.string.msg_fail_to_open_test_content));
        }
    }

    @Override
    protected void onDestroy() {
        // Stops and releases the player, then closes the quiz and history databases. The loaders
        // were built on the quiz database, so nothing may call them after this.
        super.onDestroy();
        //停止播放音檔
        if(mediaPlayer != null)
        {
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.stop();
                // Pending range polls are removed so no queued poll reaches the player after it is
                // released.
                playbackHandler.removeMessages(MEDIA_TIMING);
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if(quizDatabase != null)
        {
            quizDatabase.close();
        }

        if(historyDatabase != null)
        {
            historyDatabase.close2();
        }
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key follows the back button's path with result 1. Returning true keeps the
        // system from also finishing the activity; other keys get the default handling.
        if(KeyEvent.KEYCODE_BACK == keyCode)
        {
            //如果已做超過全部練習的 2/3 而且有廣告可以顯示時，就顯示廣告,再準備離開
            if(questionsShown >= quizItems.size()*2/3 &&
                    interstitialAd != null &&
                    interstitialAd.isLoaded())
            {
                //如果音檔正在播放，就停止播放
                if(mediaPlayer != null)
                {
                    if(mediaPlayer.isPlaying())
                    {
                        mediaPlayer.stop();
                        playbackHandler.removeMessages(MEDIA_TIMING);
                    }
                }

                interstitialAd.show();
                nextExitCode = 1;
            }
            else
            {
                exitWithResult(1);
            }

            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        // Only pauses, keeping the position. No shown code resumes audio when the activity
        // returns; the repeat button or a navigation starts it again.
        super.onPause();
        //停止播放音檔
        if(audioPlaying)
        {
            audioPlaying = false;
            // audioPlaying is set only after replayRange saw a non-null player, so mediaPlayer
            // exists here.
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                playbackHandler.removeMessages(MEDIA_TIMING);
            }
        }
    }

    /**
     * Draws the options of the current question. In the four choice modes there are up to four
     * rows, A to D; the fill-in modes have none.
     */
    public class OptionAdapter extends BaseAdapter
    {
        private final Context context;

        OptionAdapter(Context ctx) {
            this.context = ctx;
        }

        /**
         * Counts options in order up to the first null: A and B set with C null gives 2, and a
         * null A gives 0 even if later options are set. Without a current item, or in a fill-in
         * mode, it reports 0.
         */
        @Override
        public int getCount() {
            int count = 0;
            if(QuizMode.LISTENING_INDEPENDENT == quizMode)
            {
                if(independentListeningItem == null)
                {
                    return 0;
                }

                if(independentListeningItem.optionA == null)
                {
                    return 0;
                }

                if(independentListeningItem.optionB == null)
                {
                    return 1;
                }

                if(independentListeningItem.optionC == null)
                {
                    return 2;
                }

                if(independentListeningItem.optionD == null)
                {
                    return 3;
                }

                return 4;
            }
            else if(QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                if(integratedListeningItem == null)
                {
                    return 0;
                }

                if(integratedListeningItem.optionA == null)
                {
                    return 0;
                }

                if(integratedListeningItem.optionB == null)
                {
                    return 1;
                }

                if(integratedListeningItem.optionC == null)
                {
                    return 2;
                }

                if(integratedListeningItem.optionD == null)
                {
                    return 3;
                }

                return 4;
            }
            else if(QuizMode.READING_INTEGRATED == quizMode)
            {
                if(integratedReadingItem == null)
                {
                    return 0;
                }

                if(integratedReadingItem.optionA == null)
                {
                    return 0;
                }

                if(integratedReadingItem.optionB == null)
                {
                    return 1;
                }

                if(integratedReadingItem.optionC == null)
                {
                    return 2;
                }

                if(integratedReadingItem.optionD == null)
                {
                    return 3;
                }

                return 4;
            }
            else if(QuizMode.READING_INDEPENDENT == quizMode)
            {
                if(independentReadingItem == null)
                {
                    return 0;
                }

                if(independentReadingItem.optionA == null)
                {
                    return 0;
                }

                if(independentReadingItem.optionB == null)
                {
                    return 1;
                }

                if(independentReadingItem.optionC == null)
                {
                    return 2;
                }

                if(independentReadingItem.optionD == null)
                {
                    return 3;
                }

                return 4;
            }


            return count;
        }

        /**
         * Positions 0 to 3 map to options A to D of the current mode's item. With showingText off
         * it returns the raw option. With it on, it returns optionText, or the option when
         * optionText is empty, followed by the translation after a CRLF. Higher positions and the
         * fill-in modes give null.
         */
        @Override
        public String getItem(int position) {

            if(QuizMode.LISTENING_INDEPENDENT == quizMode)
            {
                if(position == 0)
                {
                    // Example: optionTextA "a cat" and a non-empty optionTranslationA give "a
                    // cat", CRLF, then the translation. If text, option and translation are all
                    // empty the result is an empty string, not null.
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentListeningItem.optionTextA != null && independentListeningItem.optionTextA.length() > 0)
                        {
                            txt.append(independentListeningItem.optionTextA);
                        }
                        else if(independentListeningItem.optionA != null && independentListeningItem.optionA.length() > 0)
                        {
                            txt.append(independentListeningItem.optionA);
                        }

                        if(independentListeningItem.optionTranslationA != null && independentListeningItem.optionTranslationA.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentListeningItem.optionTranslationA);
                        }

                        return txt.toString();
                    }

                    return independentListeningItem.optionA;
                }
                else if(1 == position)
                {
                    // Row B uses the same text-or-option-then-translation rule with the B fields.
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentListeningItem.optionTextB != null && independentListeningItem.optionTextB.length() > 0)
                        {
                            txt.append(independentListeningItem.optionTextB);
                        }
                        else if(independentListeningItem.optionB != null && independentListeningItem.optionB.length() > 0)
                        {
                            txt.append(independentListeningItem.optionB);
                        }

                        if(independentListeningItem.optionTranslationB != null && independentListeningItem.optionTranslationB.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentListeningItem.optionTranslationB);
                        }

                        return txt.toString();
                    }

                    return independentListeningItem.optionB;
                }
                else if(2 == position)
                {
                    // Row C; the CRLF goes in only when something came before the translation.
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentListeningItem.optionTextC != null && independentListeningItem.optionTextC.length() > 0)
                        {
                            txt.append(independentListeningItem.optionTextC);
                        }
                        else if(independentListeningItem.optionC != null && independentListeningItem.optionC.length() > 0)
                        {
                            txt.append(independentListeningItem.optionC);
                        }

                        if(independentListeningItem.optionTranslationC != null && independentListeningItem.optionTranslationC.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentListeningItem.optionTranslationC);
                        }

                        return txt.toString();
                    }

                    return independentListeningItem.optionC;
                }
                else if(3 == position)
                {
                    // Row D, the last one getCount can report.
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentListeningItem.optionTextD != null && independentListeningItem.optionTextD.length() > 0)
                        {
                            txt.append(independentListeningItem.optionTextD);
                        }
                        else if(independentListeningItem.optionD != null && independentListeningItem.optionD.length() > 0)
                        {
                            txt.append(independentListeningItem.optionD);
                        }

                        if(independentListeningItem.optionTranslationD != null && independentListeningItem.optionTranslationD.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentListeningItem.optionTranslationD);
                        }

                        return txt.toString();
                    }

                    return independentListeningItem.optionD;
                }
            }
            else if(QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                // Integrated listening builds rows from integratedListeningItem in the same way.
                // getCount returns 0 when that item is null, so the list asks for no rows then.
                if(position == 0)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedListeningItem.optionTextA != null && integratedListeningItem.optionTextA.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionTextA);
                        }
                        else if(integratedListeningItem.optionA != null && integratedListeningItem.optionA.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionA);
                        }

                        if(integratedListeningItem.optionTranslationA != null && integratedListeningItem.optionTranslationA.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedListeningItem.optionTranslationA);
                        }

                        return txt.toString();
                    }

                    return integratedListeningItem.optionA;
                }
                else if(1 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedListeningItem.optionTextB != null && integratedListeningItem.optionTextB.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionTextB);
                        }
                        else if(integratedListeningItem.optionB != null && integratedListeningItem.optionB.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionB);
                        }

                        if(integratedListeningItem.optionTranslationB != null && integratedListeningItem.optionTranslationB.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedListeningItem.optionTranslationB);
                        }

                        return txt.toString();
                    }

                    return integratedListeningItem.optionB;
                }
                else if(2 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedListeningItem.optionTextC != null && integratedListeningItem.optionTextC.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionTextC);
                        }
                        else if(integratedListeningItem.optionC != null && integratedListeningItem.optionC.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionC);
                        }

                        if(integratedListeningItem.optionTranslationC != null && integratedListeningItem.optionTranslationC.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedListeningItem.optionTranslationC);
                        }

                        return txt.toString();
                    }

                    return integratedListeningItem.optionC;
                }
                else if(3 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedListeningItem.optionTextD != null && integratedListeningItem.optionTextD.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionTextD);
                        }
                        else if(integratedListeningItem.optionD != null && integratedListeningItem.optionD.length() > 0)
                        {
                            txt.append(integratedListeningItem.optionD);
                        }

                        if(integratedListeningItem.optionTranslationD != null && integratedListeningItem.optionTranslationD.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedListeningItem.optionTranslationD);
                        }

                        return txt.toString();
                    }

                    return integratedListeningItem.optionD;
                }
            }
            else if(QuizMode.READING_INTEGRATED == quizMode)
            {
                // Integrated reading builds rows from integratedReadingItem with the same rule.
                if(position == 0)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedReadingItem.optionTextA != null && integratedReadingItem.optionTextA.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionTextA);
                        }
                        else if(integratedReadingItem.optionA != null && integratedReadingItem.optionA.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionA);
                        }

                        if(integratedReadingItem.optionTranslationA != null && integratedReadingItem.optionTranslationA.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedReadingItem.optionTranslationA);
                        }

                        return txt.toString();
                    }

                    return integratedReadingItem.optionA;
                }
                else if(1 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedReadingItem.optionTextB != null && integratedReadingItem.optionTextB.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionTextB);
                        }
                        else if(integratedReadingItem.optionB != null && integratedReadingItem.optionB.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionB);
                        }

                        if(integratedReadingItem.optionTranslationB != null && integratedReadingItem.optionTranslationB.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedReadingItem.optionTranslationB);
                        }

                        return txt.toString();
                    }

                    return integratedReadingItem.optionB;
                }
                else if(2 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedReadingItem.optionTextC != null && integratedReadingItem.optionTextC.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionTextC);
                        }
                        else if(integratedReadingItem.optionC != null && integratedReadingItem.optionC.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionC);
                        }

                        if(integratedReadingItem.optionTranslationC != null && integratedReadingItem.optionTranslationC.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedReadingItem.optionTranslationC);
                        }

                        return txt.toString();
                    }

                    return integratedReadingItem.optionC;
                }
                else if(3 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(integratedReadingItem.optionTextD != null && integratedReadingItem.optionTextD.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionTextD);
                        }
                        else if(integratedReadingItem.optionD != null && integratedReadingItem.optionD.length() > 0)
                        {
                            txt.append(integratedReadingItem.optionD);
                        }

                        if(integratedReadingItem.optionTranslationD != null && integratedReadingItem.optionTranslationD.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(integratedReadingItem.optionTranslationD);
                        }

                        return txt.toString();
                    }

                    return integratedReadingItem.optionD;
                }
            }
            else if(QuizMode.READING_INDEPENDENT == quizMode)
            {
                // Independent reading builds rows from independentReadingItem with the same rule.
                if(position == 0)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentReadingItem.optionTextA != null && independentReadingItem.optionTextA.length() > 0)
                        {
                            txt.append(independentReadingItem.optionTextA);
                        }
                        else if(independentReadingItem.optionA != null && independentReadingItem.optionA.length() > 0)
                        {
                            txt.append(independentReadingItem.optionA);
                        }

                        if(independentReadingItem.optionTranslationA != null && independentReadingItem.optionTranslationA.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentReadingItem.optionTranslationA);
                        }

                        return txt.toString();
                    }

                    return independentReadingItem.optionA;
                }
                else if(1 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentReadingItem.optionTextB != null && independentReadingItem.optionTextB.length() > 0)
                        {
                            txt.append(independentReadingItem.optionTextB);
                        }
                        else if(independentReadingItem.optionB != null && independentReadingItem.optionB.length() > 0)
                        {
                            txt.append(independentReadingItem.optionB);
                        }

                        if(independentReadingItem.optionTranslationB != null && independentReadingItem.optionTranslationB.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentReadingItem.optionTranslationB);
                        }

                        return txt.toString();
                    }

                    return independentReadingItem.optionB;
                }
                else if(2 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentReadingItem.optionTextC != null && independentReadingItem.optionTextC.length() > 0)
                        {
                            txt.append(independentReadingItem.optionTextC);
                        }
                        else if(independentReadingItem.optionC != null && independentReadingItem.optionC.length() > 0)
                        {
                            txt.append(independentReadingItem.optionC);
                        }

                        if(independentReadingItem.optionTranslationC != null && independentReadingItem.optionTranslationC.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentReadingItem.optionTranslationC);
                        }

                        return txt.toString();
                    }

                    return independentReadingItem.optionC;
                }
                else if(3 == position)
                {
                    if(showingText)
                    {
                        StringBuilder txt = new StringBuilder();
                        if(independentReadingItem.optionTextD != null && independentReadingItem.optionTextD.length() > 0)
                        {
                            txt.append(independentReadingItem.optionTextD);
                        }
                        else if(independentReadingItem.optionD != null && independentReadingItem.optionD.length() > 0)
                        {
                            txt.append(independentReadingItem.optionD);
                        }

                        if(independentReadingItem.optionTranslationD != null && independentReadingItem.optionTranslationD.length() > 0)
                        {
                            if(txt.length() > 0)
                            {
                                txt.append("\r\n");
                            }
                            txt.append(independentReadingItem.optionTranslationD);
                        }

                        return txt.toString();
                    }

                    return independentReadingItem.optionD;
                }
            }

            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The fill-in modes never reach this point, because getCount is 0 for them.
            if(QuizMode.LISTENING_INDEPENDENT != quizMode &&
                    QuizMode.LISTENING_INTEGRATED != quizMode &&
                    QuizMode.READING_INTEGRATED != quizMode &&
                    QuizMode.READING_INDEPENDENT != quizMode)
            {
                return null;
            }
            // convertView is reused when the list passes one, so every widget in the row is set
            // each time instead of relying on an earlier state.
            View rowView = convertView;

            if(rowView == null)
            {
                LayoutInflater inflater = LayoutInflater.from(context);
                rowView = inflater.inflate(R.layout.list_cell_voc_quiz_option, parent, false);
            }

            //設定單選圓形按鈕選取狀態
            ImageView dot = (ImageView)rowView.findViewById(R.id.image_radio_dot);
            if(dot != null)
            {
                // The tapped row gets the selected image and the others the plain one; with
                // selectedOption at -1 every row is plain.
                dot.setBackgroundResource(position == selectedOption ? R.drawable.test_bt_single01 : R.drawable.test_bt_single01a);
            }

            TextView pos = (TextView)rowView.findViewById(R.id.textview_answer);
            if(pos != null)
            {
                // 'A'+position is an int code point that %c prints as a letter: position 2 gives
                // (C).
                String name = String.format("(%c)", 'A'+position);
                pos.setText(name);
            }

            TextView name = (TextView)rowView.findViewById(R.id.textViewName);
            if(name != null)
            {
                name.setText(String.format("%s", getItem(position)));
            }

            return rowView;
        }
    }

    /**
     * Stops listening audio, hides the show-answer button, reveals the post-answer buttons and
     * marks the result. It is reached from the show-answer button, an option tap, and the
     * keyboard's Done action in reading fill-in.
     */
    private void revealAnswer()
    {
        //停止播放音檔
        if(audioPlaying)
        {
            audioPlaying = false;
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                playbackHandler.removeMessages(MEDIA_TIMING);
            }

            // If the passage window was still pending in integrated listening, the question range
            // is loaded now, so a later replayRange plays the question's window rather than the
            // passage's.
            if(autoPlayPending)
            {
                autoPlayPending = false;

                if(QuizMode.LISTENING_INTEGRATED == quizMode)
                {
                    if(integratedListeningItem != null)
                    {
                        parseTimeRange(integratedListeningItem.timeRange);
                    }
                }
            }
        }

        //最後一題作答後，記錄的位置回到第一題
        if(!nextButton.isEnabled())
        {
            // Next is disabled only on the last row, so answering it stores position 0 in
            // CounterStore, which onCreate reads for the starting position next time.
            CounterStore store = CounterStore.getInstance();
            store.putCount(menuId, 0);
        }

        ImageButton btn = (ImageButton)findViewById(R.id.quiz_btn_show_answer);
        if(btn != null)
        {
            // The button stays hidden until showQuestion shows it for the next question.
            btn.setVisibility(View.GONE);
        }

        // Needs the current item already loaded. updateActionButtons only turns buttons on;
        // showQuestion turns them off for the next question.
        updateActionButtons();

        //顯示答案
        if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                QuizMode.LISTENING_INTEGRATED == quizMode ||
                QuizMode.READING_INTEGRATED == quizMode ||
                QuizMode.READING_INDEPENDENT == quizMode ||
                QuizMode.READING_FILLIN == quizMode)
        {
            // Listening fill-in is left out here, so nothing is marked for it.
            updateAnswerState(true);
        }
    }

    private void updateAnswerState(boolean show)
    {
        // Without the response panel nothing is updated, not even the answer line.
        RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.layout_response);
        if(relLayout == null)
        {
            return;
        }

        ImageView correctOrNot = (ImageView)relLayout.findViewById(R.id.image_correctornot);
        if(correctOrNot != null)
        {
            if(QuizMode.READING_FILLIN == quizMode)
            {
                EditText editView = (EditText)findViewById(R.id.edittext_fillin);
                if(editView != null)
                {
                    // The typed text is trimmed and split on single spaces, one word per blank.
                    // Answer go+went/gone splits into two blanks, the second accepting went or
                    // gone, so GO gone is right with case ignored, and go alone is wrong because
                    // the counts differ.
                    String input = editView.getText().toString().trim();
                    if(input.length() > 0)
                    {
                        correctOrNot.setVisibility(View.VISIBLE);
                        String[] words = input.split(" ");
                        boolean correct = false;
                        if(fillinReadingItem.answer != null)
                        {
                            //每個空格的答案以 + 分隔，可接受的寫法以 / 分隔
                            String[] answers = fillinReadingItem.answer.split("\\+");
                            if(words.length == answers.length)
                            {
                                correct = true;
                                for(int i = 0; i < answers.length; i++)
                                {
                                    boolean matched = false;
                                    for(String alternative : answers[i].split("/"))
                                    {
                                        if(words[i].compareToIgnoreCase(alternative) == 0)
                                        {
                                            matched = true;
                                            break;
                                        }
                                    }

                                    if(!matched)
                                    {
                                        correct = false;
                                        break;
                                    }
                                }
                            }
                        }

                        // A null answer leaves correct false, so any non-empty input shows the
                        // wrong icon. Empty input hides the icon instead of marking it wrong.
                        correctOrNot.setBackgroundResource(correct ? R.drawable.test_ic_answer02 : R.drawable.test_ic_answer03);
                    }
                    else
                    {
                        correctOrNot.setVisibility(View.INVISIBLE);
                    }
                }
            }
            else if(selectedOption >= 0)
            {
                // In choice modes the icon appears only after a tap; a reveal with no tap shows
                // just the correct letter.
                correctOrNot.setVisibility(View.VISIBLE);
                if((QuizMode.LISTENING_INDEPENDENT == quizMode && selectedOption == independentListeningItem.answer - 1) ||
                        (QuizMode.LISTENING_INTEGRATED == quizMode && selectedOption == integratedListeningItem.answer - 1) ||
                        (QuizMode.READING_INTEGRATED == quizMode && selectedOption == integratedReadingItem.answer - 1) ||
                        (QuizMode.READING_INDEPENDENT == quizMode && selectedOption == independentReadingItem.answer - 1))
                {
                    correctOrNot.setBackgroundResource(R.drawable.test_ic_answer02);
                }
                else
                {
                    correctOrNot.setBackgroundResource(R.drawable.test_ic_answer03);
                }
            }
            else
            {
                correctOrNot.setVisibility(View.INVISIBLE);
            }
        }

        String answerText;
        if(QuizMode.READING_FILLIN == quizMode)
        {
            // Fill-in shows the raw answer string, with its + and / separators.
            answerText = String.format(getResources().getString(R.string.correct_answer_string), fillinReadingItem.answer);
        }
        else
        {
            String format = getResources().getString(R.string.correct_answer);
            if(QuizMode.LISTENING_INDEPENDENT == quizMode)
            {
                // answer + 'A' - 1 turns the one-based answer into the code of its letter: answer
                // 2 gives 66, the code of B, which the resource format string receives.
                answerText = String.format(format, Integer.valueOf(independentListeningItem.answer + 'A' - 1));
            }
            else if(QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                answerText = String.format(format, Integer.valueOf(integratedListeningItem.answer + 'A' - 1));
            }
            else if(QuizMode.READING_INTEGRATED == quizMode)
            {
                answerText = String.format(format, Integer.valueOf(integratedReadingItem.answer + 'A' - 1));
            }
            else if(QuizMode.READING_INDEPENDENT == quizMode)
            {
                answerText = String.format(format, Integer.valueOf(independentReadingItem.answer + 'A' - 1));
            }
            else
            {
                // Listening fill-in gets an empty answer line.
                answerText = "";
            }
        }

        TextView answer = (TextView)relLayout.findViewById(R.id.textview_correct_answer);
        if(answer != null)
        {
            answer.setText(answerText);
        }
    }

    private void openKeywordPage()
    {
        // Gathers the keyword text for the current mode and opens QuizKeywordActivity with it and
        // the book id. Nothing opens when the single-source field is null; listening fill-in has
        // no branch, so nothing opens for it either.
        String content = null;

        if(QuizMode.LISTENING_INDEPENDENT == quizMode)
        {
            if(independentListeningItem != null)
            {
                content = independentListeningItem.keyword;
            }
        }
        else if(QuizMode.LISTENING_INTEGRATED == quizMode)
        {
            //把前情提要及題目的關鍵字合併起來顯示
            content = "";
            // Passage keywords come first, then the question's, separated by a blank line made of
            // two CRLFs. With only one present, no separator is added.
            if(integratedDetailItem != null)
            {
                if(integratedDetailItem.keyword != null && integratedDetailItem.keyword.length() > 0)
                {
                    content += integratedDetailItem.keyword;
                }
            }

            if(integratedListeningItem != null)
            {
                if(integratedListeningItem.keyword != null && integratedListeningItem.keyword.length() > 0)
                {
                    if(content.length() > 0)
                    {
                        content += "\r\n\r\n";
                    }
                    content += integratedListeningItem.keyword;
                }
            }
        }
        else if(QuizMode.READING_INTEGRATED == quizMode)
        {
            //把文章及題目的關鍵字合併起來顯示
            content = "";
            if(passageItem != null)
            {
                if(passageItem.keyword != null && passageItem.keyword.length() > 0)
                {
                    content += passageItem.keyword;
                }
            }

            if(integratedReadingItem != null)
            {
                if(integratedReadingItem.keyword != null && integratedReadingItem.keyword.length() > 0)
                {
                    if(content.length() > 0)
                    {
                        content += "\r\n\r\n";
                    }
                    content += integratedReadingItem.keyword;
                }
            }
        }
        else if(QuizMode.READING_INDEPENDENT == quizMode)
        {
            if(independentReadingItem != null)
            {
                content = independentReadingItem.keyword;
            }
        }
        else if(QuizMode.READING_FILLIN == quizMode)
        {
            if(fillinReadingItem != null)
            {
                content = fillinReadingItem.keyword;
            }
        }


        // An empty string still opens the page; only null stops it.
        if(content != null)
        {
            // 顯示頁面
            Intent intent = new Intent(VocQuizActivity.this, QuizKeywordActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ContentKey", content);
            bundle.putString("BookID", bookId);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private void updateActionButtons()
    {
        // Runs after an answer is revealed and only ever makes buttons visible; each one appears
        // only when its content exists for the current item. The matching hide step is in
        // showQuestion.
        if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                QuizMode.LISTENING_INTEGRATED == quizMode ||
                QuizMode.READING_INTEGRATED == quizMode ||
                QuizMode.READING_INDEPENDENT == quizMode ||
                QuizMode.READING_FILLIN == quizMode)
        {
            //作答後,按鈕和答案內容是需要顯示的
            ImageButton btn = (ImageButton)findViewById(R.id.quiz_btn_analyze);
            if(btn != null)
            {
                // The analysis button shows when the current item's analysis is non-null, even if
                // it is empty.
                if( (QuizMode.LISTENING_INTEGRATED == quizMode && integratedListeningItem.analysis != null) ||
                        (QuizMode.LISTENING_INDEPENDENT == quizMode && independentListeningItem.analysis != null) ||
                        (QuizMode.READING_INDEPENDENT == quizMode && independentReadingItem.analysis != null) ||
                        (QuizMode.READING_INTEGRATED == quizMode && integratedReadingItem.analysis != null) ||
                        (QuizMode.READING_FILLIN == quizMode && fillinReadingItem.analysis != null) )
                {
                    btn.setVisibility(View.VISIBLE);
                }
            }

            btn = (ImageButton)findViewById(R.id.quiz_btn_show_text);
            if(btn != null)
            {
                // Show-text button: always for independent listening; for integrated listening
                // when the passage has a transcript or translation; for independent reading when a
                // translation exists; for integrated reading when the passage or sub-question has
                // a translation. Reading fill-in never gets it.
                if(QuizMode.LISTENING_INDEPENDENT == quizMode)
                {
                    btn.setVisibility(View.VISIBLE);
                    btn.setEnabled(true);
                }
                else if(QuizMode.LISTENING_INTEGRATED == quizMode)
                {
                    if(integratedDetailItem != null && (integratedDetailItem.transcript != null || integratedDetailItem.translation != null))
                    {
                        btn.setVisibility(View.VISIBLE);
                        btn.setEnabled(true);
                    }
                }
                else if(QuizMode.READING_INDEPENDENT == quizMode)
                {
                    if(independentReadingItem.translation != null && independentReadingItem.translation.length() > 0)
                    {
                        btn.setVisibility(View.VISIBLE);
                        btn.setEnabled(true);
                    }
                }
                else if(QuizMode.READING_INTEGRATED == quizMode)
                {
                    if( (passageItem.translation != null && passageItem.translation.length() > 0) ||
                        (integratedReadingItem.subQuestionTranslation != null && integratedReadingItem.subQuestionTranslation.length() > 0) )
                    {
                        btn.setVisibility(View.VISIBLE);
                        btn.setEnabled(true);
                    }
                }
            }

            //有關鍵字內容時才顯示關鍵字按鈕
            if(QuizMode.LISTENING_INDEPENDENT == quizMode)
            {
                // The keyword button follows the same sources that openKeywordPage joins: passage
                // plus question in the integrated modes, the item alone otherwise.
                if(independentListeningItem.keyword != null && independentListeningItem.keyword.length() > 0)
                {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            }
            else if(QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                if( (integratedDetailItem != null && integratedDetailItem.keyword != null && integratedDetailItem.keyword.length() > 0) ||
                    (integratedListeningItem.keyword != null && integratedListeningItem.keyword.length() > 0) )
                {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            }
            else if(QuizMode.READING_INTEGRATED == quizMode)
            {
                if( (passageItem.keyword != null && passageItem.keyword.length() > 0) ||
                    (integratedReadingItem.keyword != null && integratedReadingItem.keyword.length() > 0) )
                {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            }
            else if(QuizMode.READING_INDEPENDENT == quizMode)
            {
                if( (independentReadingItem.keyword != null && independentReadingItem.keyword.length() > 0) )
                {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            }
            else if(QuizMode.READING_FILLIN == quizMode)
            {
                if( (fillinReadingItem.keyword != null && fillinReadingItem.keyword.length() > 0) )
                {
                    keywordButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    private void openAnalyzePage()
    {
        // Opens QuizAnalyzeActivity with the current item's analysis text. A null analysis, or
        // listening fill-in, opens nothing.
        String content = null;
        if(QuizMode.LISTENING_INDEPENDENT == quizMode)
        {
            if(independentListeningItem != null)
            {
                content = independentListeningItem.analysis;
            }
        }
        else if(QuizMode.LISTENING_INTEGRATED == quizMode)
        {
            if(integratedListeningItem != null)
            {
                content = integratedListeningItem.analysis;
            }
        }
        else if(QuizMode.READING_INTEGRATED == quizMode)
        {
            if(integratedReadingItem != null)
            {
                content = integratedReadingItem.analysis;
            }
        }
        else if(QuizMode.READING_INDEPENDENT == quizMode)
        {
            if(independentReadingItem != null)
            {
                content = independentReadingItem.analysis;
            }
        }
        else if(QuizMode.READING_FILLIN == quizMode)
        {
            if(fillinReadingItem != null)
            {
                content = fillinReadingItem.analysis;
            }
        }


        if(content != null)
        {
            // 顯示頁面
            Intent intent = new Intent(VocQuizActivity.this, QuizAnalyzeActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("ContentKey", content);
            bundle.putString("BookID", bookId);

            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    private Bitmap loadImage(String bookID, String imagePath)
    {
        // Builds the path as storage root, book id and image path, and returns null if the file is
        // missing or cannot be decoded; setImageBitmap(null) then leaves the image view empty.
        String fullFilePath = String.format("%s/%s/%s", StorageHelper.getStoragePath(this), bookID, imagePath);

        if(!FileUtils.fileExists(fullFilePath))
        {
            return null;
        }

        Bitmap bitmap = BitmapUtils.decodeFile(fullFilePath);
        if(bitmap != null)
        {
            return bitmap;
        }

        return null;
    }

    private void loadMenus(PathDbHelper database)
    {
        // Fills menuIds and menuExplanations from the menu table. A null or closed database
        // returns before they are created, and findMenuExplanation treats that as having no
        // explanation.
        String query = null;

        if(database == null || !database.isOpen())
        {
            return;
        }

        menuIds = new ArrayList<>();
        menuExplanations = new HashMap<>();

        SQLiteDatabase testDatabase = database.getDatabase();

        // Load all menus first
        if (testDatabase != null)
        {
            // Read all menu items
            query = "SELECT DISTINCT menu_id, menu_name, content_yn, explain FROM menu ORDER BY menu_id";

            Cursor cursor = null;
            try {
                // If rawQuery or a read throws, the catch prints it and keeps any rows already
                // added; the finally closes the cursor either way.
                cursor = testDatabase.rawQuery(query, null);
                if (cursor.moveToFirst())
                {
                    do {
                        String id = cursor.getString(0);

                        int content = cursor.getInt(2);
                        // A content_yn of zero or less leaves the menu out of both collections.
                        if (content > 0) {
                            menuIds.add(id);
                            String explain = cursor.getString(3);
                            if (explain != null && explain.length()>0) {
                                menuExplanations.put(id, explain);
                            }
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    private static String buildHtmlPage(String htmlText, int fontSize)
    {
        // Wraps HTML text in a page with a transparent background, 150% line height, images scaled
        // to the view width, and telephone, email and address detection turned off. Only CRLF
        // pairs become <br>; a lone LF stays as it is.
        String lineBreak01 = "\r\n";
        String lineBreak02 = "<br>";
        String background = "background-color:transparent";
        // %% writes a literal percent sign, so fontSize 120 yields
        // body{font-size:120%;line-height:150%;...}.
        String cssStyle = String.format(Locale.getDefault(), "<style type=\"text/css\">body{font-size:%d%%;line-height:150%%;"+background+";}img{width:100%%;max-width:100%%;}</style>", fontSize);

        htmlText = htmlText.replace(lineBreak01, lineBreak02);
        String htmlContent = String.format("<html><head><meta name=\"format-detection\" content=\"telephone=no,email=no,address=no\">%s</head><body>", cssStyle) + htmlText + "</body></html>";

        return htmlContent;
    }

    private void loadSequences(PathDbHelper database, String menuId)
    {
        // Loads the sequence rows of menuId in test_order order into quizItems and wires the
        // explain button. The number of underscore-separated parts in the id, from 1 to 3, picks
        // menu1_id, menu2_id or menu3_id as the filter column.
        String query = null;

        if(database == null || !database.isOpen())
        {
            return;
        }

        // Reset first, so a failed or empty load leaves no remind text from before.
        remindText = "";

        // Load all menu items of same big menu
        quizItems = new ArrayList<>();

        // For example, 2_5 has two parts, so the query filters on menu2_id. Zero parts or more
        // than three leave quizItems empty, and showQuestion then returns false.
        int count = countNameParts(menuId);
        if(count <= 0 || count > 3)
        {
            return;
        }

        ImageButton explainBtn = (ImageButton)findViewById(R.id.quiz_bt_menu_explain);
        if(explainBtn != null)
        {
            // Wired before the query runs, so the button works even if the sequence load fails;
            // its visibility depends only on menuExplanations.
            final String explanation = findMenuExplanation(menuId);
            explainBtn.setVisibility(explanation != null ? View.VISIBLE : View.GONE);
            explainBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openExplanationPage(explanation);
                }
            });
        }


        SQLiteDatabase testDatabase = database.getDatabase();
        // Load all menus
        if (testDatabase != null)
        {
            // menuId is bound as a query parameter, not spliced into the SQL text.
            String[] params = {menuId};

            // the menu level decides which menu#_id column is used
            query = "select menu#_id, remind, [set], [table], [qid], [mp3], [mp3_time] from sequence where [menu#_id] = ? ORDER BY test_order";
            // replace swaps every #, in both the selected column and the where clause. After the
            // first two steps no # is left for one- or two-part ids, so the last replace acts only
            // for three-part ids.
            query = 1 == count ? query.replace("#","1") : query;
            query = 2 == count ? query.replace("#","2") : query;
            query = query.replace("#","3");

            Cursor cursor = null;
            try {
                cursor = testDatabase.rawQuery(query, params);
                // An empty result leaves quizItems empty, and showQuestion then reports failure.
                if (cursor.moveToFirst())
                {
                    do {
                        QuizItem item = new QuizItem();

                        cursor.getString(0);
                        item.remindText = cursor.getString(1);
                        item.setName = cursor.getString(2);
                        item.tableName = cursor.getString(3);
                        item.questionId = cursor.getString(4);

                        cursor.getString(5);
                        cursor.getString(6);

                        //table 跟 qid 欄位不能沒有值
                        if(item.tableName != null && item.tableName.trim().length() > 0 &&
                           item.questionId != null && item.questionId.trim().length() > 0)
                        {
                            quizItems.add(item);
                        }

                        // Remind text is taken even from rows skipped above, and a later non-empty
                        // value replaces an earlier one, so the last one in test order wins.
                        if(item.remindText != null && item.remindText.length() > 0)
                        {
                            remindText = item.remindText;
                        }
                    } while (cursor.moveToNext());
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            finally {
                if(cursor != null)
                {
                    cursor.close();
                }
            }
        }
    }

    /*****************************************************************
     * Purpose: Get the size of a compound menu ID
     * Input:
     * Output: size
     *****************************************************************/
    private int countNameParts(String name)
    {
        // Counts underscore-separated parts: one for a name without an underscore, plus one per
        // underscore. Trace for 12_3: the first _ is at 2, size 1; searching from 3 finds none,
        // size 2; the result is 2. Null or empty gives 0.
        int pos = 0, size = 0;

        if(name == null || name.length() == 0)
        {
            return 0;
        }

        pos = name.indexOf("_", pos);
        size++;

        while(pos >= 0)
        {
            pos++;
            pos = name.indexOf("_", pos);
            size++;
        }

        return size;
    }

    private void showErrorDialog(String message)
    {
        // The positive button dismisses the dialog and ends the activity with result 1, the same
        // code as the back paths.
        AlertDialog.Builder adb = new AlertDialog.Builder(this);//創造一個AlertDialog的Builder
        adb.setMessage(message);//設定顯示的文字
        adb.setPositiveButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {

            @Override //覆寫OnClick方法
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();//關閉對話盒
                exitWithResult(1);
            }
        });
        adb.create().show();//顯示對話盒
    }

    private void exitWithResult(int resultCode)
    {
        // Stops playback and clears pending polls, then sets the result and finishes. The player
        // itself is released later in onDestroy.
        if(mediaPlayer != null)
        {
            if(mediaPlayer.isPlaying())
            {
                //停止播放
                mediaPlayer.stop();
                playbackHandler.removeMessages(MEDIA_TIMING);
            }
        }

        setResult(resultCode);
        finish();
    }

    private void openExplanationPage(String message)
    {
        // Opens GenericContentActivity with the menu explanation as content and a fixed title from
        // resources.
        Intent intent = new Intent(VocQuizActivity.this, GenericContentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("ContentKey", message);
        bundle.putString("Title", getString(R.string.testing_question_explanation));
        intent.putExtras(bundle);
        startActivity(intent);
    }

    private boolean isWithinRange(int currentPosition)
    {
        //沒有指定結束時間點時，以音檔長度為結束點
        if(rangeEndMs == 0 && durationMs > 0)
        {
            rangeEndMs = durationMs;
        }

        if(rangeEndMs > 0 && currentPosition >= rangeEndMs)
        {
            return false;
        }

        return true;
    }

    /*****************************************************************
     * Shows the question at the given position
     *****************************************************************/
    private boolean showQuestion(int zeroBasedPos)
    {
        // Returns false for an empty list, a null row or an unknown table. On success it has set
        // quizMode, loaded that mode's item and reset the answer widgets. It does not start audio
        // or show the remind panel; the callers do that afterwards.
        if(quizItems.size() == 0)
        {
            return false;
        }

        //如果 pos 引數值不在合法範圍內，就直接移到第0題，不要拋出例外錯誤
        if(zeroBasedPos < 0 || zeroBasedPos >= quizItems.size())
        {
            zeroBasedPos = 0;
        }
        QuizItem item = quizItems.get(zeroBasedPos);
        if(item == null)
        {
            return false;
        }
        // Counted before the table is checked, so a row with an unknown table still adds one.
        questionsShown++;
        currentQuestionId = item.questionId;

        //該大題清單名稱顯示到主畫面
        if(titleView != null)
        {
            if(item.setName != null && item.setName.length() > 0)
            {
                titleView.setText(item.setName);
            }
        }

        //聽力獨立
        if(item.tableName.compareToIgnoreCase("listening_independent") == 0)
        {
            // Independent listening: the option list is shown, the sub-question and fill-in box
            // are hidden, and the question area shows the item's image if it has one, else its
            // HTML content, else only the listening icon.
            quizMode = QuizMode.LISTENING_INDEPENDENT;

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            if(icon != null)
            {
                icon.setVisibility(View.INVISIBLE);
            }

            TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
            if(title2 != null)
            {
                title2.setVisibility(View.GONE);
            }

            ListView listView = (ListView)findViewById(R.id.listview1);
            if(listView != null)
            {
                listView.setVisibility(View.VISIBLE);
            }

            EditText editView = (EditText)findViewById(R.id.edittext_fillin);
            if(editView != null)
            {
                editView.setVisibility(View.GONE);
            }

            // A null item leaves the widgets as set above with no range parsed; the shared reset
            // at the end still runs.
            independentListeningItem = independentListeningLoader.getQuestion(item.questionId);
            if(independentListeningItem != null)
            {
                WebView web = (WebView)findViewById(R.id.webview_question);
                if(web != null)
                {
                    // Zoom is off for this mode; the other modes turn it back on for the same web
                    // view.
                    web.getSettings().setBuiltInZoomControls(false);
                    web.getSettings().setSupportZoom(false);
                }

                ImageView imageView = (ImageView)findViewById(R.id.image_question);

                String imageFile = independentListeningItem.getImageUrl();
                if(imageFile == null)
                {
                    if(web != null)
                    {
                        if(independentListeningItem.content != null)
                        {
                            web.setVisibility(View.VISIBLE);
                            String txt = AppUtils.wrapHtml(independentListeningItem.content, fontSize);
                            // The base URL points at this book's folder, so relative links in the
                            // HTML, such as images, resolve to the book's own files.
                            String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                            web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
                            // Color 0 is fully transparent, so the layout's background shows
                            // through the page.
                            web.setBackgroundColor(0);
                        }
                        else
                        {
                            //沒有圖也沒有文字時只顯示聽力圖示
                            web.setVisibility(View.INVISIBLE);
                            if(icon != null)
                            {
                                icon.setVisibility(View.VISIBLE);
                            }
                        }
                    }

                    if(imageView != null)
                    {
                        imageView.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    if(imageView != null)
                    {
                        imageView.setVisibility(View.VISIBLE);
                        Bitmap bitmap = loadImage(bookId, imageFile);
                        imageView.setImageBitmap(bitmap);
                    }

                    if(web != null)
                    {
                        web.setVisibility(View.INVISIBLE);
                    }
                }

                // The item's own range is used. A null or empty range sets start and end to 0, so
                // the whole file plays.
                String timeRange = independentListeningItem.timeRange;
                parseTimeRange(timeRange);
            }
        }
        else if(item.tableName.compareToIgnoreCase("listening_integrated") == 0)
        {
            // Integrated listening: the icon shows until a passage summary replaces it, the
            // sub-question line shows, and the option list is visible.
            quizMode = QuizMode.LISTENING_INTEGRATED;

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            if(icon != null)
            {
                icon.setVisibility(View.VISIBLE);
            }

            ImageView imageView = (ImageView)findViewById(R.id.image_question);
            if(imageView != null)
            {
                imageView.setVisibility(View.INVISIBLE);
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web != null)
            {
                web.setVisibility(View.INVISIBLE);
                // Zoom is enabled with the on-screen zoom buttons hidden, leaving pinch zoom.
                web.getSettings().setBuiltInZoomControls(true);
                web.getSettings().setSupportZoom(true);
                web.getSettings().setDisplayZoomControls(false);
            }

            ListView listView = (ListView)findViewById(R.id.listview1);
            if(listView != null)
            {
                listView.setVisibility(View.VISIBLE);
            }

            EditText editView = (EditText)findViewById(R.id.edittext_fillin);
            if(editView != null)
            {
                editView.setVisibility(View.GONE);
            }

            integratedListeningItem = integratedListeningLoader.getQuestion(item.questionId);
            if(integratedListeningItem != null)
            {
                TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
                if(title2 != null)
                {
                    title2.setVisibility(View.VISIBLE);

                    if(integratedListeningItem.subQuestion != null && integratedListeningItem.subQuestion.length() > 0)
                    {
                        // Html.fromHtml renders the sub-question's markup in the plain text view.
                        title2.setText(Html.fromHtml(integratedListeningItem.subQuestion));
                    }
                    else
                    {
                        title2.setText("");
                    }
                }

                //換了前情提要，或題號重複時，要先播放前情提要
                if(lastPassageKey.compareTo(integratedListeningItem.passageId) != 0 ||
                        integratedListeningLoader.hasPidConflict(item.questionId))
                {
                    // The passage plays first when its id differs from the last one, or when
                    // hasPidConflict reports true for this question id; otherwise autoPlayPending
                    // keeps its current value.
                    autoPlayPending = true;
                }

                // Updated even when the passage lookup below fails, so the next question with the
                // same passage id will not set autoPlayPending again.
                lastPassageKey = integratedListeningItem.passageId;
                integratedDetailItem = integratedDetailLoader.getPassage(lastPassageKey);
                if(integratedDetailItem != null)
                {
                    if(integratedDetailItem.summary != null && integratedDetailItem.summary.length() > 0)
                    {
                        if(icon != null)
                        {
                            icon.setVisibility(View.INVISIBLE);
                        }

                        if(web != null)
                        {
                            web.setVisibility(View.VISIBLE);
                            // When the passage has a summary it replaces the listening icon; with
                            // no summary the icon stays and the web view stays hidden.
                            String txt = buildHtmlPage(integratedDetailItem.summary, fontSize);
                            String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                            web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
                            web.setBackgroundColor(0);
                        }
                    }

                    // The range matches the file that will be requested: the passage range while
                    // the passage is pending, else the question's own range. If no passage item is
                    // found, the range is not parsed again.
                    String timeRange = null;
                    if(autoPlayPending)
                    {
                        timeRange = integratedDetailItem.timeRange; //前情提要的時間範圍
                    }
                    else
                    {
                        timeRange = integratedListeningItem.timeRange; //題目的時間範圍
                    }

                    parseTimeRange(timeRange);
                }
            }
        }
        else if(item.tableName.compareToIgnoreCase("listening_fillin") == 0)
        {
            // Listening fill-in shows only HTML content, with no option list and no text box; the
            // show-answer button is hidden further down.
            quizMode = QuizMode.LISTENING_FILLIN;

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            if(icon != null)
            {
                icon.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView)findViewById(R.id.image_question);
            if(imageView != null)
            {
                imageView.setVisibility(View.INVISIBLE);
            }

            TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
            if(title2 != null)
            {
                title2.setVisibility(View.GONE);
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web != null)
            {
                web.setVisibility(View.VISIBLE);
                web.getSettings().setBuiltInZoomControls(true);
                web.getSettings().setSupportZoom(true);
                web.getSettings().setDisplayZoomControls(false);
            }

            ListView listView = (ListView)findViewById(R.id.listview1);
            if(listView != null)
            {
                listView.setVisibility(View.GONE);
            }

            EditText editView = (EditText)findViewById(R.id.edittext_fillin);
            if(editView != null)
            {
                editView.setVisibility(View.GONE);
            }

            fillinListeningItem = fillinListeningLoader.findQuestion(item.questionId);
            if(fillinListeningItem != null && web != null)
            {

                // Null content loads an empty page, clearing the previous question's text.
                String txt = fillinListeningItem.content != null ? AppUtils.wrapHtml(fillinListeningItem.content, fontSize) : "";
                String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
                web.setBackgroundColor(0);
            }
        }
        else if(item.tableName.compareToIgnoreCase("reading_independent") == 0)
        {
            // Independent reading: the content goes through AppUtils.wrapHtml, while the
            // integrated modes use buildHtmlPage.
            quizMode = QuizMode.READING_INDEPENDENT;

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            if(icon != null)
            {
                icon.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView)findViewById(R.id.image_question);
            if(imageView != null)
            {
                imageView.setVisibility(View.INVISIBLE);
            }

            TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
            if(title2 != null)
            {
                title2.setVisibility(View.GONE);
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web != null)
            {
                web.setVisibility(View.VISIBLE);
                web.getSettings().setBuiltInZoomControls(true);
                web.getSettings().setSupportZoom(true);
                web.getSettings().setDisplayZoomControls(false);
            }

            ListView listView = (ListView)findViewById(R.id.listview1);
            if(listView != null)
            {
                listView.setVisibility(View.VISIBLE);
            }

            EditText editView = (EditText)findViewById(R.id.edittext_fillin);
            if(editView != null)
            {
                editView.setVisibility(View.GONE);
            }

            independentReadingItem = independentReadingLoader.findQuestion(item.questionId);
            if(independentReadingItem != null && web != null)
            {
                //設定題目內容
                String txt = independentReadingItem.content != null ? AppUtils.wrapHtml(independentReadingItem.content, fontSize) : "";
                String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
                web.setBackgroundColor(0);
            }
        }
        else if(item.tableName.compareToIgnoreCase("reading_integrated") == 0)
        {
            // Integrated reading: the passage fills the web view and the sub-question goes in the
            // line above the options.
            quizMode = QuizMode.READING_INTEGRATED;

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            if(icon != null)
            {
                icon.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView)findViewById(R.id.image_question);
            if(imageView != null)
            {
                imageView.setVisibility(View.INVISIBLE);
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web != null)
            {
                web.setVisibility(View.VISIBLE);
                web.getSettings().setBuiltInZoomControls(true);
                web.getSettings().setSupportZoom(true);
                web.getSettings().setDisplayZoomControls(false);
            }

            ListView listView = (ListView)findViewById(R.id.listview1);
            if(listView != null)
            {
                listView.setVisibility(View.VISIBLE);
            }

            EditText editView = (EditText)findViewById(R.id.edittext_fillin);
            if(editView != null)
            {
                editView.setVisibility(View.GONE);
            }

            integratedReadingItem = integratedReadingLoader.findQuestion(item.questionId);
            if(integratedReadingItem != null)
            {
                //設定題目內容
                TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
                if(title2 != null)
                {
                    title2.setVisibility(View.VISIBLE);

                    // A null subQuestion hides the line; an empty one keeps it visible but blank.
                    if(integratedReadingItem.subQuestion != null)
                    {
                        title2.setText(Html.fromHtml(integratedReadingItem.subQuestion));
                    }
                    else
                    {
                        title2.setVisibility(View.GONE);
                    }
                }

                // The passage is looked up by the question's passageId; if none is found the web
                // view keeps its previous page.
                passageItem = passageLoader.getPassage(integratedReadingItem.passageId);
                if(passageItem != null)
                {
                    // Null or empty content gives an empty page.
                    String txt = (passageItem.content != null && passageItem.content.length() > 0) ? (""+passageItem.content) : "";

                    if(web != null)
                    {
                        String txt2 = buildHtmlPage(txt, fontSize);
                        String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                        web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
                        web.setBackgroundColor(0);
                    }

                    // When hasConflict reports true for this question id, the passage view is
                    // scrolled to its top after a 100 ms delay.
                    if(integratedReadingLoader.hasConflict(item.questionId))
                    {
                        //將文章顯示畫面移至文章起點
                        final WebView tmp = web;
                        web.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                tmp.scrollTo(0, 0);
                            }
                        }, 100);
                    }
                }
            }
        }
        else if(item.tableName.compareToIgnoreCase("reading_fillin") == 0)
        {
            // Reading fill-in: the option list is hidden, the text box is shown, and the typed
            // words are graded in updateAnswerState.
            quizMode = QuizMode.READING_FILLIN;

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            if(icon != null)
            {
                icon.setVisibility(View.INVISIBLE);
            }

            ImageView imageView = (ImageView)findViewById(R.id.image_question);
            if(imageView != null)
            {
                imageView.setVisibility(View.INVISIBLE);
            }

            TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
            if(title2 != null)
            {
                title2.setVisibility(View.GONE);
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web != null)
            {
                web.setVisibility(View.VISIBLE);
                web.getSettings().setBuiltInZoomControls(true);
                web.getSettings().setSupportZoom(true);
                web.getSettings().setDisplayZoomControls(false);
            }

            ListView listView = (ListView)findViewById(R.id.listview1);
            if(listView != null)
            {
                listView.setVisibility(View.GONE);
            }

            EditText editView = (EditText)findViewById(R.id.edittext_fillin);
            if(editView != null)
            {
                editView.setVisibility(View.VISIBLE);
            }

            fillinReadingItem = fillinReadingLoader.findQuestion(item.questionId);
            if(fillinReadingItem != null && web != null)
            {
                String txt = fillinReadingItem.content != null ? AppUtils.wrapHtml(fillinReadingItem.content, fontSize) : "";
                String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
                web.setBackgroundColor(0);
            }

            // The box is cleared and focused, and the soft keyboard is requested 50 ms later on
            // the box's own message queue.
            final EditText text = (EditText)findViewById(R.id.edittext_fillin);
            text.setText("");
            text.requestFocus();

            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
                }
            };

            text.postDelayed(runnable, 50);

            text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if(EditorInfo.IME_ACTION_DONE == actionId)
                    {
                        revealAnswer();
                    }
                    // Returning false lets the default Done handling run as well, after the answer
                    // is revealed.
                    return false;
                }
            });
        }
        else
        {
            //未知的題型
            return false;
        }

        ImageButton btn = (ImageButton)findViewById(R.id.quiz_btn_show_answer);
        if(btn != null)
        {
            // Listening fill-in has no show-answer button; every other mode starts with it
            // visible, and revealAnswer hides it.
            btn.setVisibility(QuizMode.LISTENING_FILLIN == quizMode ? View.GONE : View.VISIBLE);
        }

        // Every known mode reaches this point, so a new question always starts with no selection,
        // text off, the post-answer buttons hidden, repeat shown only for listening modes, and an
        // empty answer panel.
        if(QuizMode.LISTENING_INTEGRATED == quizMode ||
                QuizMode.LISTENING_INDEPENDENT == quizMode ||
                QuizMode.READING_INTEGRATED == quizMode ||
                QuizMode.READING_INDEPENDENT == quizMode ||
                QuizMode.READING_FILLIN == quizMode ||
                QuizMode.LISTENING_FILLIN == quizMode)
        {
            //設定答題情況狀態
            selectedOption = -1;
            // Text mode always starts off for a new question, and the show-text button image is
            // reset to match.
            showingText = false;

            ImageButton imgBtn = (ImageButton)findViewById(R.id.quiz_btn_analyze);
            if(imgBtn != null)
            {
                imgBtn.setVisibility(View.GONE);
            }

            imgBtn = (ImageButton)findViewById(R.id.quiz_btn_show_text);
            if(imgBtn != null)
            {
                imgBtn.setBackgroundResource(R.drawable.test_bt_display01);
                imgBtn.setVisibility(View.GONE); //第一次題目進來時,都是要先做作答,所以不需要顯示
            }

            keywordButton.setVisibility(View.GONE);

            //重複聽力功能只對於聽力題型有作用
            imgBtn = (ImageButton)findViewById(R.id.quiz_btn_repeat);
            if(imgBtn != null)
            {
                if(QuizMode.LISTENING_INTEGRATED == quizMode ||
                        QuizMode.LISTENING_INDEPENDENT == quizMode ||
                        QuizMode.LISTENING_FILLIN == quizMode)
                {
                    imgBtn.setVisibility(View.VISIBLE);
                }
                else
                {
                    imgBtn.setVisibility(View.GONE);
                }
            }


            //回復答案顯示狀態為未作答顯示狀態
            RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.layout_response);
            if(relLayout != null)
            {
                ImageView correctorNot = (ImageView)relLayout.findViewById(R.id.image_correctornot);
                if(correctorNot != null)
                {
                    correctorNot.setVisibility(View.INVISIBLE);
                }

                TextView answer = (TextView)relLayout.findViewById(R.id.textview_correct_answer);
                if(answer != null)
                {
                    answer.setText("");
                }
            }

            // Redraws the options with the new item and selectedOption at -1.
            optionAdapter.notifyDataSetChanged();
        }

        return true;
    }

    private void showRemind()
    {
        // On the first question the remind panel comes first: if remind text is left it is shown
        // and no audio starts, and the close button starts it later. Otherwise listening modes
        // start their range here.
        if(0 == currentMenuIndex)
        {
            if(remindText != null && remindText.length() > 0)
            {
                //第一題若有提醒內容,先顯示提醒
                RelativeLayout relLayout = (RelativeLayout)findViewById(R.id.layout_remind);
                if(relLayout != null)
                {
                    relLayout.setVisibility(View.VISIBLE);
                    WebView web = (WebView)relLayout.findViewById(R.id.webview_remind);
                    if(web != null)
                    {
                        // The remind page is the localized quiz_remind heading followed by
                        // remindText, at a fixed 130% size.
                        String txt = String.format("<br>%s<br><br>%s", getResources().getString(R.string.quiz_remind), remindText);
                        txt = AppUtils.wrapHtml(txt, 130);
                        String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                        web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
                        web.setBackgroundColor(0);

                        // Cleared only once the page is loaded, so the panel appears at most once.
                        remindText = "";
                    }
                }
                return;
            }
        }

        //聽力題型在顯示題目後要播放題目範圍內的聲音
        if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                QuizMode.LISTENING_INTEGRATED == quizMode ||
                QuizMode.LISTENING_FILLIN == quizMode)
        {
            replayRange();
        }
    }

    private void hideKeyboard()
    {
        // Uses the fill-in box's window token; nothing happens if the box is missing.
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        EditText fillin = (EditText) findViewById(R.id.edittext_fillin);
        if(fillin != null)
        {
            inputMethodManager.hideSoftInputFromWindow(fillin.getWindowToken(), 0);
        }
    }

    private boolean goNext()
    {
        //停止播放音檔
        if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                QuizMode.LISTENING_INTEGRATED == quizMode ||
                QuizMode.LISTENING_FILLIN == quizMode)
        {
            // Audio is stopped before the index changes, so the poll does not act on the next
            // question's state.
            if(audioPlaying)
            {
                audioPlaying = false;
                if(mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    playbackHandler.removeMessages(MEDIA_TIMING);
                }

                // Leaving during the passage window switches to the question range, as
                // revealAnswer does; showQuestion may then pick the passage again for the next
                // question.
                if(QuizMode.LISTENING_INTEGRATED == quizMode && autoPlayPending)
                {
                    autoPlayPending = false;
                    if(integratedListeningItem != null)
                    {
                        parseTimeRange(integratedListeningItem.timeRange);
                    }
                }
            }
        }

        // The mode before the move, used to close the keyboard when leaving a fill-in question.
        QuizMode oldMode = quizMode;
        if(currentMenuIndex + 1 < quizItems.size())
        {
            currentMenuIndex += 1;

            if(!showQuestion(currentMenuIndex))
            {
                return false;
            }

            //記錄目前題號
            CounterStore store = CounterStore.getInstance();
            // The position is saved for this menu as soon as the question shows.
            store.putCount(menuId, currentMenuIndex);

            prevButton.setEnabled(true);
            // Next is disabled on the last row; revealing its answer then resets the stored
            // position to 0.
            if(currentMenuIndex == quizItems.size()-1)
            {
                nextButton.setEnabled(false);
            }

            String refer = null;

            // Moving to a choice listening question from a fill-in question also closes the
            // keyboard.
            if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                    QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                //離開填空題時收起鍵盤
                if(QuizMode.READING_FILLIN == oldMode || QuizMode.LISTENING_FILLIN == oldMode)
                {
                    hideKeyboard();
                }

                //獨立和綜合聽力自動播放mp3
                if(QuizMode.LISTENING_INDEPENDENT == quizMode)
                {
                    if(independentListeningItem == null)
                    {
                        // Returning true here only skips the audio; the question is already on
                        // screen.
                        return true;
                    }

                    refer = independentListeningItem.audioFile;
                    if(refer == null)
                    {
                        return true;
                    }

                    String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                    refer = fileExt.length()==0?(refer+".mp3"):refer;
                }
                else
                {
                    if(integratedListeningItem == null)
                    {
                        return true;
                    }

                    refer = autoPlayPending && integratedDetailItem != null?integratedDetailItem.audioFile:integratedListeningItem.audioFile;
                    if(refer == null)
                    {
                        return true;
                    }

                    String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                    refer = fileExt.length()==0?(refer+".mp3"):refer;
                }

                // playAudio starts playback once the file is prepared, or right away when the same
                // file is already loaded.
                playAudio(refer);
            }
            else if(QuizMode.READING_INTEGRATED == quizMode ||
                    QuizMode.READING_INDEPENDENT == quizMode)
            {
                // Moving to a reading choice question from a fill-in question closes the keyboard
                // too.
                if(QuizMode.READING_FILLIN == oldMode || QuizMode.LISTENING_FILLIN == oldMode)
                {
                    hideKeyboard();
                }

                //閱讀題型先顯示前情提要message window
                showRemind();
            }
            else if(QuizMode.LISTENING_FILLIN == quizMode)
            {
                // Listening fill-in plays its own file; with no item or file, the question stays
                // silent.
                if(fillinListeningItem == null)
                {
                    return true;
                }

                refer = fillinListeningItem.audioFile;
                if(refer == null)
                {
                    return true;
                }

                String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                refer = fileExt.length()==0?(refer+".mp3"):refer;

                playAudio(refer);
            }
        }
        else
        {
            // At the end Next does not move; position 0 is stored instead, so the next visit
            // starts from the first question.
            CounterStore store = CounterStore.getInstance();
            store.putCount(menuId, 0);
        }

        return true;
    }

    private boolean goPrevious()
    {
        //停止播放音檔
        if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                QuizMode.LISTENING_INTEGRATED == quizMode ||
                QuizMode.LISTENING_FILLIN == quizMode)
        {
            if(audioPlaying)
            {
                audioPlaying = false;
                if(mediaPlayer.isPlaying())
                {
                    mediaPlayer.pause();
                    playbackHandler.removeMessages(MEDIA_TIMING);
                }

                if(QuizMode.LISTENING_INTEGRATED == quizMode && autoPlayPending)
                {
                    autoPlayPending = false;
                    if(integratedListeningItem != null)
                    {
                        parseTimeRange(integratedListeningItem.timeRange);
                    }
                }
            }
        }

        QuizMode oldMode = quizMode;
        if(currentMenuIndex > 0)
        {
            currentMenuIndex -= 1;

            if(!showQuestion(currentMenuIndex))
            {
                return false;
            }

            // Going back never shows the remind panel again, even when arriving at the first
            // question.
            if(remindText.length() > 0)
            {
                //往回時不再顯示前情提要
                remindText = "";
            }

            //記錄目前題號
            CounterStore store = CounterStore.getInstance();
            store.putCount(menuId, currentMenuIndex);

            if(currentMenuIndex == 0)
            {
                // Prev is disabled at row 0, and Next is enabled again after any step back.
                prevButton.setEnabled(false);
            }
            nextButton.setEnabled(true);

            String refer = null;
            if(QuizMode.LISTENING_INDEPENDENT == quizMode ||
                    QuizMode.LISTENING_INTEGRATED == quizMode)
            {
                //離開填空題時收起鍵盤
                if(QuizMode.READING_FILLIN == oldMode || QuizMode.LISTENING_FILLIN == oldMode)
                {
                    hideKeyboard();
                }

                //獨立和綜合聽力自動播放mp3
                if(QuizMode.LISTENING_INDEPENDENT == quizMode)
                {
                    if(independentListeningItem == null)
                    {
                        return true;
                    }

                    refer = independentListeningItem.audioFile;
                    if(refer == null)
                    {
                        return true;
                    }

                    String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                    refer = fileExt.length()==0?(refer+".mp3"):refer;
                }
                else
                {
                    if(integratedListeningItem == null)
                    {
                        return true;
                    }

                    refer = autoPlayPending && integratedDetailItem != null?integratedDetailItem.audioFile:integratedListeningItem.audioFile;
                    if(refer == null)
                    {
                        return true;
                    }

                    String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                    refer = fileExt.length()==0?(refer+".mp3"):refer;
                }
                // Same audio start as in goNext, for the question one row back.
                playAudio(refer);
            }
            else if(QuizMode.READING_INTEGRATED == quizMode ||
                    QuizMode.READING_INDEPENDENT == quizMode)
            {
                if(QuizMode.READING_FILLIN == oldMode || QuizMode.LISTENING_FILLIN == oldMode)
                {
                    hideKeyboard();
                }

                //閱讀獨立或閱讀綜合先顯示前情提要message window
                showRemind();
            }
            else if(QuizMode.LISTENING_FILLIN == quizMode)
            {
                if(fillinListeningItem == null)
                {
                    return true;
                }

                refer = fillinListeningItem.audioFile;
                if(refer == null)
                {
                    return true;
                }

                String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                refer = fileExt.length()==0?(refer+".mp3"):refer;

                playAudio(refer);
            }
        }

        return true;
    }

    private boolean playAudio(String path)
    {
        // Loads a book-relative path into the shared player asynchronously. Errors from
        // setDataSource or prepareAsync are printed, and the method still returns true. The same
        // file name, compared ignoring case, is not reloaded; showRemind runs at once to start its
        // range. Otherwise the player is reset and prepared, and onPrepared records the path and
        // duration before calling showRemind.
        if(path == null || path.length() == 0)
        {
            return false;
        }

        if(currentAudioPath != null && currentAudioPath.compareToIgnoreCase(path) == 0)
        {
            //同一個檔案已經準備好，不必重新載入
            showRemind();
            return true;
        }

        String fullPath = String.format("%s/%s/%s", StorageHelper.getStoragePath(this), bookId, path);

        // Cleared before the reset, so replayRange cannot start the old clip while the new one
        // prepares, and an interrupted load is not mistaken for a loaded file.
        audioPrepared = false;
        currentAudioPath = null;
        if(mediaPlayer != null)
        {
            mediaPlayer.reset();
        }
        else
        {
            mediaPlayer = new MediaPlayer();
        }

        final String fileName = path;
        // Plays on the music stream, so the media volume setting applies.
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            // If this throws, prepareAsync is skipped and onPrepared never fires, so audioPrepared
            // stays false and replayRange does nothing for this file.
            mediaPlayer.setDataSource(fullPath);
            mediaPlayer.prepareAsync();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The path is recorded only once preparation finishes, so the same-file shortcut
                // applies only to a fully loaded file.
                currentAudioPath = fileName;
                audioPrepared = true;

                // The duration lets isWithinRange stop at the end of the file when no end time was
                // given.
                durationMs = mediaPlayer.getDuration();

                // showRemind starts the range, unless the first question's remind panel is still
                // pending.
                showRemind();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // At the end of the file, start and then pause move the player from the completed
                // state to paused, with audioPlaying cleared and the polls removed.
                mediaPlayer.start();
                mediaPlayer.pause();

                audioPlaying = false;

                playbackHandler.removeMessages(MEDIA_TIMING);

                // If the passage was still pending in integrated listening, playback chains to the
                // question: the same file replays the question range, and a different file is
                // loaded with playAudioSimple.
                if(autoPlayPending)
                {
                    autoPlayPending = false;
                    //前情提要播放完畢，接著播放題目
                    if(QuizMode.LISTENING_INTEGRATED == quizMode)
                    {
                        if(integratedListeningItem != null)
                        {
                            parseTimeRange(integratedListeningItem.timeRange);

                            // Files are compared ignoring case; when they match, only the window
                            // changes.
                            if(integratedDetailItem != null &&
                                    integratedDetailItem.audioFile.compareToIgnoreCase(integratedListeningItem.audioFile) == 0)
                            {
                                //前情提要和題目是同一個音檔，直接播放題目的時間範圍
                                replayRange();
                            }
                            else
                            {
                                if(integratedListeningItem != null)
                                {
                                    String refer = integratedListeningItem.audioFile;
                                    if(refer != null)
                                    {
                                        String fileExt = refer.lastIndexOf(".")>0?refer.substring(refer.lastIndexOf(".")):"";
                                        refer = fileExt.length()==0?(refer+".mp3"):refer;

                                        // playAudioSimple's completion listener does not chain, so
                                        // the question file ends without starting anything else.
                                        playAudioSimple(refer);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        return true;
    }

    private boolean playAudioSimple(String path)
    {
        // Loads a file like playAudio, but its completion listener only parks the player and
        // clears audioPlaying, with no passage-to-question chaining. It is used when the
        // question's file follows the passage's file.
        if(path == null || path.length() == 0)
        {
            return false;
        }

        if(currentAudioPath != null && currentAudioPath.compareToIgnoreCase(path) == 0)
        {
            //同一個檔案已經準備好，不必重新載入
            showRemind();
            return true;
        }

        String fullPath = String.format("%s/%s/%s", StorageHelper.getStoragePath(this), bookId, path);

        audioPrepared = false;
        currentAudioPath = null;
        if(mediaPlayer != null)
        {
            mediaPlayer.reset();
        }
        else
        {
            mediaPlayer = new MediaPlayer();
        }

        final String fileName = path;
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        try
        {
            mediaPlayer.setDataSource(fullPath);
            mediaPlayer.prepareAsync();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (SecurityException e)
        {
            e.printStackTrace();
        }
        catch (IllegalStateException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // The path is recorded only once prepared, as in playAudio.
                currentAudioPath = fileName;
                audioPrepared = true;

                durationMs = mediaPlayer.getDuration();

                // Starts the question range through showRemind, the same way playAudio does.
                showRemind();
            }
        });

        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Same parking step as playAudio's completion listener.
                mediaPlayer.start();
                mediaPlayer.pause();

                audioPlaying = false;

                playbackHandler.removeMessages(MEDIA_TIMING);
            }
        });

        return true;
    }

    private void parseTimeRange(String explain)
    {
        //0:44:3-0:49:0
        if(explain == null || explain.length() == 0)
        {
            //範圍起始點 rangeStartMs 及結束點 rangeEndMs 設定為零，就不需要特別用時間點來檢查。
            rangeStartMs = 0;
            rangeEndMs = 0;
            return;
        }

        float tmStart, tmEnd;
        String timeRange = explain;
        // Each field is found by searching for the next separator. If any separator is missing,
        // the method returns without assigning, so the previous range stays in effect.
        int prefix = timeRange.indexOf(":", 0);
        if(prefix > 0)
        {
            String minute = timeRange.substring(0, prefix);
            int m = Integer.valueOf(minute);
            int sp = prefix + 1;

            prefix = timeRange.indexOf(":", sp);
            if(prefix > 0)
            {
                String second = timeRange.substring(sp, prefix);
                int s = Integer.valueOf(second);

                sp = prefix + 1;

                prefix = timeRange.indexOf("-", sp);
                if(prefix > 0)
                {
                    String decimal = timeRange.substring(sp, prefix);
                    int d = Integer.valueOf(decimal);

                    // d is scaled by 0.1, so a d of 12 adds 1.2 s, not 0.12.
                    tmStart = m * 60 + s + d * 0.100f;

                    sp = prefix + 1;

                    prefix = timeRange.indexOf(":", sp);
                    if(prefix > 0)
                    {
                        minute = timeRange.substring(sp, prefix);
                        m = Integer.valueOf(minute);
                        sp = prefix + 1;

                        prefix = timeRange.indexOf(":", sp);
                        if(prefix > 0)
                        {
                            second = timeRange.substring(sp, prefix);
                            s = Integer.valueOf(second);
                            sp = prefix + 1;

                            decimal = timeRange.substring(sp);
                            d = Integer.valueOf(decimal);

                            tmEnd = m * 60 + s + d * 0.100f;

                            // Float seconds times 1000 are cast to int, which drops any fraction
                            // of a millisecond.
                            rangeStartMs = (int)(tmStart * 1000);
                            rangeEndMs = (int)(tmEnd * 1000);

                            return;
                        }
                    }
                }
            }
        }

    }

    private void replayRange()
    {
        // Starts or restarts the current window. While playing it only seeks back to the start and
        // the running poll continues. When stopped but prepared, it marks playing, seeks, starts,
        // and sends one poll that PlaybackHandler keeps repeating. Before preparation it does
        // nothing; onPrepared calls showRemind, which comes back here.
        if(audioPlaying)
        {
            //already playing, 從開始時間點重新播放
            mediaPlayer.seekTo(rangeStartMs);
        }
        else if(mediaPlayer != null && audioPrepared)
        {
            //設定為 playing狀態
            audioPlaying = true;
            // A player still running without the flag is paused and its polls removed before the
            // restart, so only one poll chain runs.
            if(mediaPlayer.isPlaying())
            {
                mediaPlayer.pause();
                playbackHandler.removeMessages(MEDIA_TIMING);
            }

            //回到播放範圍開始點，重新播放
            mediaPlayer.seekTo(rangeStartMs);
            mediaPlayer.start();

            //定時檢查有無到達範圍結束
            playbackHandler.sendEmptyMessage(MEDIA_TIMING);

        }
    }

    private String findMenuExplanation(String menuId)
    {
        // Returns null when no explanations were loaded or this id has none; loadSequences hides
        // the explain button on null.
        if(menuExplanations == null || menuExplanations.size() == 0)
        {
            return null;
        }

        return menuExplanations.get(menuId);
    }

    private void refreshQuestionView()
    {
        // Redraws the question area after showingText changes. Each mode chooses between its
        // question content and its transcript or translation, while the fill-in modes are left
        // untouched.
        if(QuizMode.LISTENING_INDEPENDENT == quizMode)
        {
            if(independentListeningItem == null)
            {
                return;
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            ImageView imageView = (ImageView)findViewById(R.id.image_question);
            // With an image, text on replaces the image with transcript plus translation. If
            // neither exists, the method returns and the image stays, even with text on.
            if(independentListeningItem.getImageUrl() != null)
            {
                String txt = "";
                if(independentListeningItem.transcript != null && independentListeningItem.transcript.length() > 0)
                {
                    txt += independentListeningItem.transcript;
                }

                if(independentListeningItem.translation != null && independentListeningItem.translation.length() > 0)
                {
                    if(txt.length() > 0)
                    {
                        txt += "\r\n\r\n";
                    }
                    txt += independentListeningItem.translation;
                }

                //沒有可以顯示的內容時，圖片就繼續停留
                if(txt.length() <= 0)
                {
                    return;
                }

                if(!showingText)
                {
                    //show image
                    if(imageView != null)
                    {
                        imageView.setVisibility(View.VISIBLE);
                    }

                    if(web != null)
                    {
                        web.setVisibility(View.INVISIBLE);
                    }
                }
                else
                {
                    // show text
                    if(imageView != null)
                    {
                        imageView.setVisibility(View.INVISIBLE);
                    }

                    if(web != null)
                    {
                        web.setVisibility(View.VISIBLE);
                        String txt2 = AppUtils.wrapHtml(txt, fontSize);
                        String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                        web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
                        web.setBackgroundColor(0);
                    }
                }
            }
            else
            {
                ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);

                // Without an image, text on shows transcript and translation, possibly as an empty
                // page; text off restores the content or the listening icon.
                if(showingText)
                {
                    if(icon != null)
                    {
                        icon.setVisibility(View.INVISIBLE);
                    }

                    String txt = "";
                    if(independentListeningItem.transcript != null && independentListeningItem.transcript.length() > 0)
                    {
                        txt += independentListeningItem.transcript;
                    }

                    if(independentListeningItem.translation != null && independentListeningItem.translation.length() > 0)
                    {
                        if(txt.length() > 0)
                        {
                            txt += "\r\n\r\n";
                        }
                        txt += independentListeningItem.translation;
                    }

                    if(web != null)
                    {
                        web.setVisibility(View.VISIBLE);
                        String txt2 = AppUtils.wrapHtml(txt, fontSize);
                        String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                        web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
                        web.setBackgroundColor(0);
                    }
                }
                else
                {
                    // With no content, only the icon shows, as in showQuestion's first drawing.
                    if(independentListeningItem.content == null)
                    {
                        if(web != null)
                        {
                            web.setVisibility(View.INVISIBLE);
                        }

                        if(icon != null)
                        {
                            icon.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if(web != null)
                        {
                            web.setVisibility(View.VISIBLE);
                            String txt2 = AppUtils.wrapHtml(independentListeningItem.content, fontSize);
                            String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                            web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
                            web.setBackgroundColor(0);
                        }
                    }
                }
            }
        }
        else if(QuizMode.LISTENING_INTEGRATED == quizMode)
        {
            if(integratedListeningItem == null)
            {
                return;
            }

            ImageView icon = (ImageView)findViewById(R.id.image_listening_icon);
            WebView web = (WebView)findViewById(R.id.webview_question);

            // Text off shows the passage summary, or the icon when there is none, and the
            // sub-question alone.
            if(!showingText)
            {
                //有前情提要內容時顯示在 web 上,圖示要設定為 invisible
                if(integratedDetailItem != null && integratedDetailItem.summary != null && integratedDetailItem.summary.length() > 0)
                {
                    if(icon != null)
                    {
                        icon.setVisibility(View.INVISIBLE);
                    }

                    if(web != null)
                    {
                        web.setVisibility(View.VISIBLE);
                        String txt2 = buildHtmlPage(integratedDetailItem.summary, fontSize);
                        String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                        web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
                        web.setBackgroundColor(0);
                    }
                }
                else
                {
                    if(icon != null)
                    {
                        icon.setVisibility(View.VISIBLE);
                    }

                    if(web != null)
                    {
                        web.setVisibility(View.INVISIBLE);
                    }
                }

                TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
                if(title2 == null)
                {
                    return;
                }

                if(integratedListeningItem.subQuestion != null && integratedListeningItem.subQuestion.length() > 0)
                {
                    title2.setVisibility(View.VISIBLE);
                    title2.setText(Html.fromHtml(integratedListeningItem.subQuestion));
                }
                else
                {
                    title2.setVisibility(View.INVISIBLE);
                    title2.setText("");
                }
            }
            else
            {
                // Text on shows the passage's transcript and translation in the web view. The
                // sub-question line gets subQuestion, or questionText when that is empty, followed
                // by subQuestionTranslation after a line break.
                if(icon != null)
                {
                    icon.setVisibility(View.INVISIBLE);
                }

                if(web != null && integratedDetailItem != null)
                {
                    web.setVisibility(View.VISIBLE);
                    String txt = "";
                    if(integratedDetailItem.transcript != null && integratedDetailItem.transcript.length() > 0)
                    {
                        txt += integratedDetailItem.transcript;
                    }

                    if(integratedDetailItem.translation != null && integratedDetailItem.translation.length() > 0)
                    {
                        if(txt.length() > 0)
                        {
                            txt += "\r\n\r\n";
                        }
                        txt += integratedDetailItem.translation;
                    }

                    String txt2 = buildHtmlPage(txt, fontSize);
                    String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
                    web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
                    web.setBackgroundColor(0);
                }

                TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
                if(title2 == null)
                {
                    return;
                }

                //前面顯示題目說明,再來顯示翻譯
                String txt = "";
                if(integratedListeningItem.subQuestion != null && integratedListeningItem.subQuestion.length() > 0)
                {
                    txt += integratedListeningItem.subQuestion;
                }

                // questionText is used only when subQuestion is empty.
                if(txt.length() == 0)
                {
                    if(integratedListeningItem.questionText != null && integratedListeningItem.questionText.length() > 0)
                    {
                        txt += integratedListeningItem.questionText;
                    }
                }

                if(integratedListeningItem.subQuestionTranslation != null && integratedListeningItem.subQuestionTranslation.length() > 0)
                {
                    if(txt.length() > 0)
                    {
                        txt += "\r\n";
                    }
                    txt += integratedListeningItem.subQuestionTranslation;
                }

                if(txt.length() > 0)
                {
                    title2.setVisibility(View.VISIBLE);
                    title2.setText(Html.fromHtml(txt));
                }
                else
                {
                    title2.setVisibility(View.INVISIBLE);
                }
            }
        }
        else if(QuizMode.READING_INDEPENDENT == quizMode)
        {
            if(independentReadingItem == null)
            {
                return;
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web == null)
            {
                return;
            }

            //題目和翻譯是同時顯示的
            String question = "";
            // Independent reading redraws its content, followed by the translation when text is
            // on.
            if(independentReadingItem.content != null && independentReadingItem.content.length() > 0)
            {
                question += independentReadingItem.content;
            }

            if(showingText)
            {
                if(independentReadingItem.translation != null && independentReadingItem.translation.length() > 0)
                {
                    if(question.length() > 0)
                    {
                        question += "\r\n";
                    }
                    question += independentReadingItem.translation;
                }
            }

            String txt = AppUtils.wrapHtml(question, fontSize);
            String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
            web.loadDataWithBaseURL(uri, txt, "text/html", "utf-8", "");
            web.setBackgroundColor(0);

        }
        else if(QuizMode.READING_INTEGRATED == quizMode)
        {
            if(integratedReadingItem == null)
            {
                return;
            }

            WebView web = (WebView)findViewById(R.id.webview_question);
            if(web == null)
            {
                return;
            }

            //文章和翻譯是同時顯示的
            String passage = (passageItem.content != null && passageItem.content.length() > 0) ? (""+passageItem.content) : "";

            // Passage plus translation, joined by a blank line; the sub-question is redrawn below.
            if(showingText)
            {
                if(passageItem.translation != null && passageItem.translation.length() > 0)
                {
                    if(passage.length() > 0)
                    {
                        passage += "\r\n\r\n";
                    }
                    passage += passageItem.translation;
                }
            }

            String txt2 = buildHtmlPage(passage, fontSize);
            String uri = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
            web.loadDataWithBaseURL(uri, txt2, "text/html", "utf-8", "");
            web.setBackgroundColor(0);

            TextView title2 = (TextView)findViewById(R.id.textview_sub_question);
            // The sub-question is redrawn only if it is visible, so one that showQuestion hid for
            // a null subQuestion stays hidden.
            if(title2 != null && title2.getVisibility() == View.VISIBLE)
            {
                String question = "";
                if(integratedReadingItem.subQuestion != null && integratedReadingItem.subQuestion.length() > 0)
                {
                    question += integratedReadingItem.subQuestion;
                }

                if(showingText)
                {
                    if(integratedReadingItem.subQuestionTranslation != null && integratedReadingItem.subQuestionTranslation.length() > 0)
                    {
                        if(question.length() > 0)
                        {
                            question += "\r\n";
                        }
                        question += integratedReadingItem.subQuestionTranslation;
                    }
                }

                title2.setText(Html.fromHtml(question));
            }
        }
    }

    /**
     * Handler that stops playback at the end of the time range.
     */
    private static class PlaybackHandler extends Handler {
        /**
         * A weak reference keeps queued messages from holding a finished activity; when it has
         * been cleared, the message is dropped.
         */
        private final WeakReference<VocQuizActivity> activityRef;

        PlaybackHandler(VocQuizActivity activity) {
            this.activityRef = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Each MEDIA_TIMING message checks the position. In range, it schedules the next
            // check; at or past the end, it pauses, clears audioPlaying, and for a pending passage
            // in integrated listening moves on to the question range.
            VocQuizActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                case MEDIA_TIMING:
                {
                    if(activity.isWithinRange(activity.mediaPlayer.getCurrentPosition()))
                    {
                        // With 50 ms between checks, playback can run up to about 50 ms past the
                        // end before it pauses.
                        sendMessageDelayed(obtainMessage(MEDIA_TIMING), 50);
                    }
                    else
                    {
                        activity.mediaPlayer.pause();

                        if(activity.audioPlaying)
                        {
                            activity.audioPlaying = false;
                        }

                        if(activity.autoPlayPending)
                        {
                            //前情提要播放完畢後,接著播放題目的聲音
                            activity.autoPlayPending = false;
                            if(QuizMode.LISTENING_INTEGRATED == activity.quizMode)
                            {
                                // Chaining here needs a non-null question time range as well as
                                // the question item.
                                if(activity.integratedListeningItem != null && activity.integratedListeningItem.timeRange != null)
                                {
                                    activity.parseTimeRange(activity.integratedListeningItem.timeRange);

                                    // Same file: only the window changes, and replayRange, with
                                    // audioPlaying now false, seeks to the new start and plays.
                                    // Different file: playAudioSimple loads it, and onPrepared
                                    // starts it through showRemind.
                                    if(activity.integratedDetailItem != null &&
                                            activity.integratedDetailItem.audioFile.compareToIgnoreCase(activity.integratedListeningItem.audioFile) == 0)
                                    {
                                        //前情提要和題目是同一個音檔，直接播放題目的時間範圍
                                        activity.replayRange();
                                    }
                                    else
                                    {
                                        String referAudio = activity.integratedListeningItem.audioFile;
                                        if (referAudio != null) {
                                            String fileExt = referAudio.lastIndexOf(".") > 0 ? referAudio.substring(referAudio.lastIndexOf(".")) : "";
                                            referAudio = fileExt.length() == 0 ? (referAudio + ".mp3") : referAudio;

                                            activity.playAudioSimple(referAudio);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;

                default:
                    break;
            }
        }
    }
}
