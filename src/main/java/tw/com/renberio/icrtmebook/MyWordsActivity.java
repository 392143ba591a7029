/*
 * Shows the user's saved vocabulary as an expandable list of groups, with totals of all saved
 * words and of mastered words, and lets the user open a word's details, enter an edit mode or
 * start a word test. onCreate loads every word and the unfamiliar words from WordDatabase, groups
 * and sorts them, and binds them to ExpandableWordAdapter, while WordDatabaseHelper supplies
 * per-word details. The edit and OK buttons switch the adapter between edit and normal modes and
 * swap which buttons are visible. Counts are refreshed in onResume and after leaving edit mode,
 * and the last expanded group is kept in SharedPreferences.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.renberio.mebookv3.WordDatabase;

public class MyWordsActivity extends AppCompatActivity {
    /**
     * Every saved word from WordDatabase; grouped for the list and counted for the total.
     */
    private ArrayList<String> myWords = new ArrayList<String>();

    /**
     * Despite its name, holds the result of getUnfamiliarWords(); it seeds the word test pool.
     */
    private ArrayList<String> rememberedWords = new ArrayList<String>();

    private WordPool wordTestHelper = null;

    private ExpandableListView wordsListView = null;
    private ExpandableWordAdapter wordsAdapter = null;

    /**
     * Maps each group name to its words; the adapter reads children from here.
     */
    private HashMap<String, List<String>> groupedWords = null;
    /**
     * Group names sorted case-insensitively; this order fixes the group positions used by the
     * adapter and the saved InitialGroup index.
     */
    private List<String> groupNames = null;

    private ImageButton editButton = null;
    private ImageButton okButton = null;
    private ImageButton backButton = null;

    /**
     * A new engine is created each time the word dialog opens and is released by the dialog's
     * close button.
     */
    TextToSpeech tts = null;
    private static String TTS_UTTERANCE_ID = "tts_id";

    // 顯示單字資訊的對話框，裡面有單字的發音、單字內容
    private void showWordInfoDialog(String word, String infoText) {
        // The layout is inflated with no parent because the dialog's setView() attaches it.
        LinearLayout layoutWordInfo = (LinearLayout) getLayoutInflater().inflate(R.layout.layout_myword_info, null);
        if (layoutWordInfo == null) {
            return;
        }

        // Engine initialisation is asynchronous; US English at half the normal speech rate (0.5)
        // is set only once init reports something other than ERROR.
        tts = new TextToSpeech(this,
                new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if (TextToSpeech.ERROR != status) {
                            tts.setLanguage(Locale.US);
                            tts.setSpeechRate(0.5f);
                        }
                    }
                });

        TextView wordView = layoutWordInfo.findViewById(R.id.textview_vocabulary);
        if (wordView != null) {
            wordView.setText((word != null) ? word : "");
        }

        ImageButton btnPronounce = layoutWordInfo.findViewById(R.id.btn_pronounce);
        if (btnPronounce != null) {
            // Nothing to pronounce for a null or empty word, so the button is hidden, though its
            // listener is still attached below.
            if (word == null || word.length() == 0) {
                btnPronounce.setVisibility(View.GONE);
            }

            btnPronounce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tts.speak(word,0, null, TTS_UTTERANCE_ID);
                }
            });
        }

        TextView contentView = layoutWordInfo.findViewById(R.id.textview_content);
        if (contentView != null) {
            contentView.setText(infoText);
        }

        AlertDialog.Builder infoDialogBuilder = new AlertDialog.Builder(MyWordsActivity.this);
        infoDialogBuilder.setView(layoutWordInfo);
        // The close button stops any speech, shuts the engine down and clears the field before
        // dismissing, so each dialog's engine is freed.
        String strBtnText = getResources().getString(R.string.close);
        infoDialogBuilder.setPositiveButton(strBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (tts != null) {
                    tts.stop();
                    tts.shutdown();
                    tts = null;
                }

                dialog.dismiss();
            }
        });
        AlertDialog infoDialog = infoDialogBuilder.create();
        infoDialog.show();
    }

    private void startWordTest() {
        Intent intent = new Intent(MyWordsActivity.this, MyWordsTestActivity.class);
        startActivity(intent);
    }

    /**
     * Writes both totals into their TextViews; each view is skipped if absent from the layout.
     */
    private void updateWordCounts() {
        // 更新My Words總數
        TextView textView = findViewById(R.id.textview_my_words_count);
        if (textView != null) {
            // The saved-word total is myWords.size() inserted into the localized format string,
            // e.g. 12 saved words fill the message's number with 12.
            String strCount = String.format(Locale.getDefault(), getString(R.string.msg_my_words_count), myWords.size());
            textView.setText(strCount);
        }

        // 更新已經記得住的單字總數
        textView = findViewById(R.id.textview_my_remembered_words_count);
        if (textView != null) {
            int rememberedWordsCount = 0;
            WordDatabase wordDB = WordDatabase.getInstance();
            if (wordDB != null) {
                // The mastered total comes straight from the database each call, so it reflects
                // any changes made while editing or testing; it stays 0 when no database instance
                // exists.
                rememberedWordsCount = wordDB.countMastered();
            }
            String strCount = String.format(Locale.getDefault(), getString(R.string.msg_my_remembered_words_count), rememberedWordsCount);
            textView.setText(strCount);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_words);
        // "InitialGroup" stores the index of the last expanded group (default 0), so the list
        // reopens where the user left it.
        final SharedPreferences pref = this.getSharedPreferences("MyWordsActivity",MODE_PRIVATE);
        final int initialGroup = pref.getInt("InitialGroup", 0);

        // word table
        WordDatabaseHelper wordDatabaseHelper = WordDatabaseHelper.getInstance();
        WordDatabase wordDatabase = WordDatabase.getInstance();

        if (wordDatabase != null) {
            myWords = wordDatabase.getAllWords();
            rememberedWords = wordDatabase.getUnfamiliarWords();
        }
        // The test pool is built from the unfamiliar words; its size decides below whether the
        // test button is enabled.
        wordTestHelper = new WordPool(rememberedWords, wordDatabaseHelper);
        WordGrouper wordGrouper = new WordGrouper(myWords);
        groupedWords = wordGrouper.groupWords();
        if (groupedWords != null) {
            ArrayList<String> arrayList = new ArrayList<String>(groupedWords.keySet());
            // Ignoring case keeps "apple" before "Banana"; a plain compareTo would put "Banana"
            // first because 'B' (66) sorts below 'a' (97).
            Collections.sort(arrayList , new Comparator<String>() {
                @Override
                public int compare(String o1, String o2) {
                    return o1.compareToIgnoreCase(o2);
                }
            });
            groupNames = arrayList;
        }

        // 查詢My Words單字表格，將單字列表秀在螢幕上
        wordsListView = (ExpandableListView)findViewById(R.id.expandableListView);
        if (wordsListView != null) {
            wordsAdapter = new ExpandableWordAdapter(this, groupNames, groupedWords, wordDatabaseHelper);
            wordsAdapter.setEditMode(false);
            wordsListView.setAdapter(wordsAdapter);
            // The empty-state view replaces the list when the adapter reports no groups.
            wordsListView.setEmptyView(findViewById(R.id.emptyElement));
            if (groupNames.size() > 0) {
                wordsListView.expandGroup(initialGroup);
            }
            wordsListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
                @Override
                public void onGroupExpand(int groupPosition) {
                    // Every expansion overwrites the saved index; apply() writes it asynchronously
                    // without blocking the UI.
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putInt("InitialGroup", groupPosition);
                    editor.apply();
                }
            });
            wordsListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                @Override
                public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                    String word = wordsAdapter.getChild(groupPosition, childPosition);
                    if (word != null && word.length() > 0) {
                        // Details come back as a two-element array, word at index 0 and
                        // explanation at index 1; any other shape opens no dialog.
                        String[] arrInfo = wordDatabaseHelper.getWordDetails(word);
                        if (arrInfo != null && 2 == arrInfo.length) {
                            showWordInfoDialog(arrInfo[0], arrInfo[1]);
                        }
                    }
                    // Returning true marks the click as handled.
                    return true;
                }
            });
            wordsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                // 捲動清單的時候隱藏說明字
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Explanations are hidden while the list is dragged or flung and restored when
                    // it stops; only the idle branch calls notifyDataSetChanged(), so rows redraw
                    // with explanations once scrolling ends.
                    if (AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL == scrollState || AbsListView.OnScrollListener.SCROLL_STATE_FLING == scrollState) {
                        wordsAdapter.setShowExplain(false);
                    } else if (AbsListView.OnScrollListener.SCROLL_STATE_IDLE == scrollState) {
                        wordsAdapter.setShowExplain(true);
                        wordsAdapter.notifyDataSetChanged();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });
        }

        editButton = findViewById(R.id.btn_edit);
        if (editButton != null) {
            editButton.setVisibility(View.VISIBLE);

            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Entering edit mode shows OK and hides Back, so the only way out of edit mode
                    // is the OK button; explanations are also turned off while editing.
                    editButton.setVisibility(View.INVISIBLE);
                    if (okButton != null) {
                        okButton.setVisibility(View.VISIBLE);
                    }
                    if (backButton != null) {
                        backButton.setVisibility(View.INVISIBLE);
                    }

                    if (wordsAdapter != null) {
                        wordsAdapter.setEditMode(true);
                        wordsAdapter.setShowExplain(false);
                        wordsAdapter.notifyDataSetChanged();
                    }
                }
            });
        }

        okButton = findViewById(R.id.btn_ok);
        if (okButton != null) {
            okButton.setVisibility(View.INVISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Leaving edit mode restores Edit and Back, turns explanations back on and
                    // redraws the list.
                    okButton.setVisibility(View.INVISIBLE);
                    if (editButton != null) {
                        editButton.setVisibility(View.VISIBLE);
                    }
                    if (backButton != null) {
                        backButton.setVisibility(View.VISIBLE);
                    }

                    if (wordsAdapter != null) {
                        wordsAdapter.setEditMode(false);
                        wordsAdapter.setShowExplain(true);
                        wordsAdapter.notifyDataSetChanged();
                    }

                    // 更新已經記得住的單字總數
                    updateWordCounts();
                }
            });
        }

        ImageButton wordTestButton = findViewById(R.id.btn_word_test);
        if (wordTestButton != null) {
            // Whether the pool has enough words is checked once here, so the button's enabled
            // state is not updated later while this activity stays alive.
            boolean enoughQuota = wordTestHelper.hasEnoughWords();
            wordTestButton.setEnabled(enoughQuota);
            wordTestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startWordTest();
                }
            });
        }

        backButton = findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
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
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Refreshing on every resume also updates the totals after returning from the word test
        // started by startWordTest().
        updateWordCounts();
    }
}
