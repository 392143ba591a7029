/*
 * Runs a multiple-choice vocabulary quiz. Each round draws random unused words from the scope
 * stored in shared preferences. Each word is shown with four explanations, one correct and three
 * taken from other words that share its TestMode value, plus a skip row. Control goes from
 * onPostCreate to startTest, which builds the word list with buildQuestionList and loads the first
 * word with loadQuestion; a tap in the ListView scores the answer, updates familiarity in
 * WordDatabase, and one second later calls moveToNextQuestion or opens the statistics dialog.
 * usedWords and the counters last across rounds within one activity instance, so extra rounds
 * never repeat a word and totals keep adding up, while every failure ends in showMessage, which
 * closes the activity.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import tw.com.renberio.mebookv3.WordDatabase;

/**
 * The activity's result tells the caller how it ended: RESULT_OK when the user asks to reselect
 * the scope, RESULT_CANCELED when quitting or after any error message.
 */
public class MyWordsSpeedupActivity extends AppCompatActivity {

    /**
     * testMode, testScope, geptIndex and ceecIndex are read from the VocTestOptionsActivity
     * preferences and stay fixed for the activity's life. The two indices are zero-based and
     * become one-based column values by adding one wherever they reach a query.
     */
    private int testMode;
    private int testScope;
    private int geptIndex;
    private int ceecIndex;
    /**
     * Size of the first round only. The stored TestQuestionCount is zero-based and scaled by ten,
     * so 0 gives 10 questions and the default 1 gives 20; rounds started from the statistics
     * dialog always ask for 10.
     */
    private int questionCount;

    /**
     * Mastered-word count taken once before the first round, so the statistics dialog can report
     * how many words became mastered during this activity.
     */
    private int rememberedBefore;

    private WordDatabaseHelper wordDb;

    /**
     * Words of the current round in play order; questionIndex points into it, and each call to
     * buildQuestionList rebuilds it.
     */
    private ArrayList<String> questions = new ArrayList<String>();

    /**
     * Used as a set (key and value are the same word) of every word drawn in any round so far,
     * including words the scope filter rejected. Nothing removes entries, which keeps later rounds
     * from repeating words.
     */
    HashMap<String, String> usedWords = new HashMap<String, String>();
    private OptionAdapter optionAdapter;
    /**
     * Three distractor explanations with the correct meaning inserted at correctOptionIndex, so it
     * holds four entries after a successful loadQuestion.
     */
    private ArrayList<String> options;
    /**
     * Position of the correct meaning, 0 to 3, chosen at random for each question.
     */
    private int correctOptionIndex;
    private int questionIndex = 0;
    private int retryCount = 0;
    /**
     * Stays at -1 until the user answers the current question. Any value of 0 or more blocks
     * further taps and tells the adapter which cell to colour; loadQuestion resets it.
     */
    private int selectedIndex = -1;
    /**
     * correctCount, wrongCount and skipCount add up to the answered count, and totalQuestions
     * grows by each round's size. None of them is reset between rounds, so the progress bar and
     * the remaining count cover the whole session.
     */
    private int correctCount = 0;
    private int wrongCount = 0;
    private int totalQuestions = 0;
    private int skipCount = 0;

    /**
     * Created on the main thread in onCreate, so posted runnables run on the UI thread and can
     * touch views and counters.
     */
    private Handler handler = null;

    /**
     * Shows the four answer options followed by the skip label. Position 4 is therefore always the
     * skip row and gets a fixed style, while the other rows are coloured from the activity's
     * selectedIndex and correctOptionIndex.
     */
    public class OptionAdapter extends BaseAdapter {

        private ArrayList<String> items = new ArrayList<>();
        private final Context context;

        public OptionAdapter(final Context poContext) {
            super();
            context = poContext;
        }

        public void clearItems() {
            items.clear();
        }

        public boolean addItem(final String poItem) {
            return items.add(poItem);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int index) {
            return items.get(index);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Recycled views keep their old background, so every branch below sets one explicitly.
         * Before an answer all option rows use the plain background. After one, only the tapped
         * row changes, to the correct or wrong style, and the correct row is not marked when a
         * wrong one was tapped.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            boolean specialCell = false;

            if (null == convertView) {
                LayoutInflater viewInflator = LayoutInflater.from(context);
                convertView = viewInflator.inflate(R.layout.list_cell_voc_test_option, parent, false);
            }
            if (4 == position) {
                specialCell = true;
            }
            TextView label = convertView.findViewById(R.id.textViewName);
            if (label != null) {
                label.setText(String.format("%s", getItem(position)));
                label.setTextColor(specialCell ? Color.WHITE : Color.BLACK);
            }
            if (specialCell) {
                convertView.setBackgroundResource(R.drawable.selector_voctest_option_button_bkgnd);
            } else {
                if (selectedIndex >= 0) {
                    if (position == selectedIndex) {
                        if (selectedIndex == correctOptionIndex) {
                            convertView.setBackgroundResource(R.drawable.selector_voctest_option_correct_bkgnd);
                        } else {
                            convertView.setBackgroundResource(R.drawable.selector_voctest_option_wrong_bkgnd);
                        }
                    } else {
                        convertView.setBackgroundResource(R.drawable.selector_voctest_option_bkgnd);
                    }
                } else {
                    convertView.setBackgroundResource(R.drawable.selector_voctest_option_bkgnd);
                }
            }
            return convertView;
        }
    }

    /**
     * Instead of leaving, opens the statistics dialog in its final form; the activity only closes
     * through that dialog's buttons or an error message.
     */
    @Override
    public void onBackPressed() {
        // disallow back
        showFinalStatistics();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_words_speedup);

        SharedPreferences preferences = getSharedPreferences( "VocTestOptionsActivity", MODE_PRIVATE );
        testMode = preferences.getInt("TestMode", 0);
        testScope = preferences.getInt("TestScope", 0);
        geptIndex = preferences.getInt("GeptIndex", 0);
        ceecIndex = preferences.getInt("CeecIndex", 0);
        questionCount = (preferences.getInt("TestQuestionCount", 1) + 1) * 10;

        // wordDb supplies the word list database and word lookups, while
        // WordDatabase.getInstance() is used separately for familiarity records and mastered
        // counts.
        wordDb = WordDatabaseHelper.getInstance();
        handler = new Handler();

        TextView textView = findViewById(R.id.textview_title);
        if (null != textView) {
            textView.setText(getTestModeLabel());
        }

        optionAdapter = new OptionAdapter(this);
        ListView listView = findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(optionAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                    // Ignores taps during the one-second pause after an answer, until loadQuestion
                    // clears selectedIndex for the next word.
                    if (selectedIndex >= 0) {
                        return;
                    }
                    // The skip row advances at once, without scoring, recording familiarity or
                    // setting selectedIndex.
                    if (4 == index) {
                        ++skipCount;
                        // On the last question of the round the statistics dialog appears instead
                        // of advancing; the counters are refreshed first so the new skip is shown.
                        if (questionIndex == questions.size() - 1) {
                            refreshCounters();
                            showStatisticsDialog(false);
                        } else {
                            if (!moveToNextQuestion()) {
                                showMessage(getString(R.string.msg_voctest_raise_next_question_fail));
                            } else {
                                refreshCounters();
                            }
                        }
                        return;
                    }

                    // Setting selectedIndex before notifyDataSetChanged lets getView paint the
                    // tapped row in the correct or wrong style.
                    selectedIndex = index;
                    String question = questions.get(questionIndex);
                    // A correct answer sets the word's familiarity to 7, the value
                    // TEST_SCOPE_MEMORIZED selects and TEST_SCOPE_REMEMBERED excludes; a wrong
                    // answer lowers it through decreaseFamiliarity.
                    if (selectedIndex == correctOptionIndex) {
                        ++correctCount;
                        if (null != question && question.length() > 0) {
                            WordDatabase.getInstance().recordFamiliarity(question, 7);
                        }
                    } else {
                        ++wrongCount;
                        if (null != question && question.length() > 0) {
                            WordDatabase.getInstance().decreaseFamiliarity(question, false);
                        }
                    }
                    refreshCounters();
                    optionAdapter.notifyDataSetChanged();
                    // The one-second delay keeps the coloured answer visible before the next word
                    // replaces it. The runnable then makes the same choice as the skip path,
                    // between the statistics dialog and the next question.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (questionIndex == questions.size() - 1) {
                                showStatisticsDialog(false);
                            } else {
                                if (!moveToNextQuestion()) {
                                    showMessage(getString(R.string.msg_voctest_raise_next_question_fail));
                                } else {
                                    refreshCounters();
                                }
                            }
                        }
                    }, 1000);
                }
            });
        }

        // The on-screen back button behaves like the system back key and opens the final
        // statistics instead of leaving.
        ImageButton imageButton = findViewById(R.id.bt_back);
        if (null != imageButton) {
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showFinalStatistics();
                }
            });
        }
    }

    /**
     * The first round starts here rather than in onCreate. rememberedBefore is read before any
     * answer can change familiarity, and the counters are zeroed so the session starts from
     * nothing.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        rememberedBefore = getRememberedWordCount();
        correctCount = 0;
        wrongCount = 0;
        skipCount = 0;
        totalQuestions = 0;

        startTest(questionCount);
        refreshCounters();
    }

    /**
     * Fills the question text and the five adapter rows for the word at questionIndex. Returns
     * false, without touching the adapter, when the index is out of range, the database is closed,
     * the word has no entry, the candidate query fails, or three usable distinct distractors
     * cannot be found.
     */
    private boolean loadQuestion() {
        if (questionIndex < 0 || questionIndex >= questions.size() || null == wordDb) {
            return false;
        }
        SQLiteDatabase db = wordDb.getDatabase();
        if (null == db || !db.isOpen()) {
            return false;
        }
        final String question = questions.get(questionIndex);
        TextView textView = findViewById(R.id.textview_question);
        if (textView != null) {
            textView.setText(question);
        }

        ScoreEntry scoreEntry = null;
        if (null != wordDb) {
            scoreEntry = wordDb.lookupWord(question);
        }
        if (null == scoreEntry) {
            return false;
        }

        if (0 == scoreEntry.score) {
            // 預設 TestMode 為 1
            scoreEntry.score = 1;
        }

        String meaning = scoreEntry.word;
        if (null == meaning || meaning.length() == 0) {
            // 如果ScoreEntry裡面沒有可用的意思解釋，改用題目單字
            meaning = question;
        }

        // Distractors come only from words that share the question's TestMode value, ordered by
        // Entry so that row positions stay stable for random access.
        String sqlStatement = String.format(Locale.getDefault(), "SELECT Entry, SExplain FROM Wordlist WHERE TestMode = %d ORDER BY Entry", scoreEntry.score);

        Cursor cursor = null;
        try {
            cursor = db.rawQuery(sqlStatement, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == cursor) {
            return false;
        }

        int count = cursor.getCount();
        // At least three candidate rows are needed for three distractors; with fewer, the question
        // cannot be built.
        if (count < 3) {
            cursor.close();
            return false;
        }

        ++retryCount;
        Random random = new Random();
        options = new ArrayList<String>();
        int optionCount = 0;
        // map holds the question and every word already drawn, keyed on Entry, so no word is used
        // twice. checkedRows records visited row positions so the search stops once all count rows
        // have been seen, even when fewer than three distractors qualify.
        HashMap<String, String> map = new HashMap<String, String>();
        map.put(question, question);
        HashMap<Integer, Integer> checkedRows = new HashMap<Integer, Integer>();
        // Each outer pass draws a random row, and the inner loop redraws until it reaches an Entry
        // not in map or every row has been visited. Example: with count 5 and the question at row
        // 2, drawing row 2 marks it checked and redraws; drawing row 4 then yields a new word.
        while (optionCount < 3 && checkedRows.size() < count && cursor.moveToPosition(random.nextInt(count))) {
            String word;
            String explanation;
            boolean found;
            while (true) {
                checkedRows.put(cursor.getPosition(), cursor.getPosition());
                word = cursor.getString(0);
                explanation = cursor.getString(1);
                if (null == map.get(word)) {
                    found = true;
                    break;
                }
                if (checkedRows.size() >= count || !cursor.moveToPosition(random.nextInt(count))) {
                    found = false;
                    break;
                }
            }
            if (!found) {
                break;
            }
            // The word is marked even when its explanation is rejected below, so an empty
            // explanation or one equal to the meaning is never retried.
            map.put(word, word);
            if (null == explanation || explanation.length() == 0) {
                continue;
            }
            if (explanation.compareTo(meaning) == 0) {
                continue;
            }
            options.add(explanation);
            ++optionCount;
        }
        // Success needs exactly three distractors; a shortfall caused by running out of rows
        // returns false.
        boolean result = (optionCount == 3);
        cursor.close();

        if (result) {
            // Inserting at a random index shifts later distractors right. With distractors A, B, C
            // and index 1 the list becomes A, meaning, B, C, so the meaning sits at
            // correctOptionIndex.
            correctOptionIndex = random.nextInt(4);
            options.add(correctOptionIndex, meaning);
            selectedIndex = -1;
            optionAdapter.clearItems();
            for (int i = 0; i < 4; ++i) {
                String option = options.get(i);
                if (null != option) {
                    optionAdapter.addItem(option.trim());
                }
            }
            // The skip label is appended last so it lands at position 4, which both the adapter
            // and the click listener treat as the skip row.
            optionAdapter.addItem(getString(R.string.voctest_skip));
            optionAdapter.notifyDataSetChanged();
        }
        return result;
    }

    /**
     * Redraws the five counters and the progress bar. answerCount sums correct, wrong and skipped
     * answers across all rounds, and the remaining count is totalQuestions minus that.
     */
    private void refreshCounters() {
        TextView textView = findViewById(R.id.textview_skip_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", skipCount));
        }
        textView = findViewById(R.id.textview_correct_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", correctCount));
        }
        textView = findViewById(R.id.textview_wrong_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", wrongCount));
        }
        int answerCount = correctCount + wrongCount + skipCount;
        textView = findViewById(R.id.textview_answer_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", answerCount));
        }
        textView = findViewById(R.id.textview_remaining_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", totalQuestions - answerCount));
        }
        View v = findViewById(R.id.view_answer_count_bkgnd);
        if (null != v) {
            // The two bar segments have zero width and split the row by weight. With 20 questions
            // and 5 answered, the weights are 5 and 15, so the answered segment fills a quarter of
            // the row.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, answerCount);
            v.setLayoutParams(layoutParams);
        }
        v = findViewById(R.id.view_remaining_count_bkgnd);
        if (null != v) {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, totalQuestions - answerCount);
            v.setLayoutParams(layoutParams);
        }
    }

    /**
     * Every caller reaches this on a failure, and the dialog's only button ends the activity with
     * RESULT_CANCELED.
     */
    private void showMessage(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(getResources().getString(R.string.back),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        exitTest();
                    }
                });
        builder.create().show();
    }

    /**
     * Shows the results dialog, which cannot be cancelled. With isShowFinalStatistics true (opened
     * by back), the continue button only dismisses it and the quiz resumes. With false (shown at
     * the end of a round), the button offers another ten-question round when hasMoreQuestions
     * finds a candidate and is disabled otherwise.
     */
    private void showStatisticsDialog(boolean isShowFinalStatistics) {
        RelativeLayout relativeLayout = (RelativeLayout)getLayoutInflater().inflate(R.layout.layout_voctest_statistics, null);
        if (null == relativeLayout) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(relativeLayout);
        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();

        // Compared with the baseline from onPostCreate: 12 mastered before and 15 now shows a gain
        // of 3. The line is hidden when nothing was gained and in the final form.
        int rememberedWordCount = getRememberedWordCount();
        TextView textView = relativeLayout.findViewById(R.id.textview_title);
        if (null != textView) {
            if (!isShowFinalStatistics && (rememberedWordCount > rememberedBefore)) {
                textView.setText(String.format(Locale.getDefault(), getString(R.string.voctest_add_n_remembered_words), rememberedWordCount - rememberedBefore));
                textView.setVisibility(View.VISIBLE);
            } else {
                textView.setVisibility(View.GONE);
            }
        }

        textView = relativeLayout.findViewById(R.id.textview_test_mode);
        if (null != textView) {
            textView.setText(getTestModeLabel());
        }
        textView = relativeLayout.findViewById(R.id.textview_word_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", getScopeWordCount()));
        }
        textView = relativeLayout.findViewById(R.id.textview_question_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", totalQuestions));
        }
        textView = relativeLayout.findViewById(R.id.textview_correct_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", correctCount));
        }
        textView = relativeLayout.findViewById(R.id.textview_done_words_count);
        if (null != textView) {
            textView.setText(String.format(Locale.getDefault(), "%d", rememberedWordCount));
        }
        Button button = relativeLayout.findViewById(R.id.btn_continue);
        if (null != button) {
            String title = "";
            if (isShowFinalStatistics) {
                title = getString(R.string.msg_voctest_continue);
            } else {
                if (hasMoreQuestions(10)) {
                    button.setEnabled(true);
                    title = String.format(Locale.getDefault(), getString(R.string.voctest_more_test), 10);
                } else {
                    button.setEnabled(false);
                    title = getString(R.string.voctest_no_test_questions);
                }
            }
            button.setText(title);

            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Only the end-of-round form starts a new round; startTest adds the new
                    // questions to totalQuestions and loads the first one.
                    if (!isShowFinalStatistics) {
                        startTest(10);
                        refreshCounters();
                    }
                }
            });
        }

        // Ends with RESULT_OK, unlike the quit and error paths, so the caller can tell a scope
        // change from a plain exit.
        button = relativeLayout.findViewById(R.id.btn_reselect_scope);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }

        button = relativeLayout.findViewById(R.id.btn_quit);
        if (null != button) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    exitTest();
                }
            });
        }
    }

    private void showFinalStatistics() {
        showStatisticsDialog(true);
    }

    /**
     * Checks, without changing usedWords, whether at least one unused word in the current mode
     * also passes the scope filter. It repeats the counting and random sampling of
     * buildQuestionList but stops at the first match. The count argument only guards against zero.
     */
    private boolean hasMoreQuestions(int count) {
        if (0 == count) {
            return false;
        }
        if (null == wordDb) {
            return false;
        }
        SQLiteDatabase db = wordDb.getDatabase();
        if (null == db || !db.isOpen()) {
            return false;
        }
        String sqlStatement;
        if (TEST_MODE_GEPT == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM Wordlist WHERE GEPT = %d ", geptIndex + 1);
        } else if (TEST_MODE_CEEC == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM Wordlist WHERE CEEC = %d ", ceecIndex + 1);
        } else if (TEST_MODE_TOEIC == testMode) {
            sqlStatement = "SELECT COUNT(*) FROM Wordlist WHERE TOEIC<>0 ";
        } else {
            return false;
        }
        Cursor cursor = null;
        int wordCount = 0;
        try {
            cursor = db.rawQuery(sqlStatement, null);
            if (cursor.moveToFirst()) {
                wordCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        if (0 == wordCount) {
            return false;
        }
        // Every word in the mode has already been drawn, so there is nothing left to sample.
        if (usedWords.size() == wordCount) {
            return false;
        }
        if (TEST_MODE_GEPT == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT Entry FROM Wordlist WHERE GEPT = %d ORDER BY Entry", geptIndex + 1);
        } else if (TEST_MODE_CEEC == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT Entry FROM Wordlist WHERE CEEC = %d ORDER BY Entry", ceecIndex + 1);
        } else if (TEST_MODE_TOEIC == testMode) {
            sqlStatement = "SELECT Entry FROM Wordlist WHERE TOEIC<>0 ORDER BY Entry";
        } else {
            return false;
        }

        cursor = null;
        try {
            cursor = db.rawQuery(sqlStatement, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == cursor) {
            return false;
        }

        WordDatabase wordRecords = WordDatabase.getInstance();
        Random random = new Random();
        boolean result = false;
        // 記錄已檢查過的單字，沒有符合範圍的單字時才能結束迴圈
        HashMap<String, String> checkedWords = new HashMap<String, String>();
        // The outer condition keeps the loop running while some word is neither used nor checked,
        // so the inner redraw has a candidate to reach. Once every word has been examined without
        // a match, the loop ends and false is returned.
        while (usedWords.size() + checkedWords.size() < wordCount && cursor.moveToPosition(random.nextInt(wordCount))) {
            String word;
            boolean found;
            while (true) {
                word = cursor.getString(0);
                if (null == usedWords.get(word) && null == checkedWords.get(word)) {
                    found = true;
                    break;
                }
                if (!cursor.moveToPosition(random.nextInt(wordCount))) {
                    found = false;
                    break;
                }
            }
            if (!found) {
                break;
            }
            checkedWords.put(word, word);
            // TEST_SCOPE_REMEMBERED accepts words whose familiarity is not 7, TEST_SCOPE_MEMORIZED
            // only those at 7, and any other scope value accepts none.
            if (TEST_SCOPE_ALL == testScope) {
                result = true;
            } else if (TEST_SCOPE_REMEMBERED == testScope) {
                if (null != wordRecords && 7 != wordRecords.getFamiliarity(word)) {
                    result = true;
                }
            } else if (TEST_SCOPE_MEMORIZED == testScope) {
                if (null != wordRecords && 7 == wordRecords.getFamiliarity(word)) {
                    result = true;
                }
            }
            if (result) {
                break;
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Fills questions with up to count random unused words of the current mode that pass the scope
     * filter. Returns TEST_BUILD_QUESTION_SUCCESS or an error code that startTest maps to a
     * message. Finding fewer than count words still counts as success as long as at least one was
     * found.
     */
    private int buildQuestionList(int count) {
        if (0 == count) {
            return ERROR_GENERAL;
        }
        if (null == wordDb) {
            return ERROR_RENBERIO_NOT_OPEN;
        }
        SQLiteDatabase db = wordDb.getDatabase();
        if (null == db || !db.isOpen()) {
            return ERROR_RENBERIO_NOT_OPEN;
        }
        String sqlStatement;
        if (TEST_MODE_GEPT == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM Wordlist WHERE GEPT = %d ", geptIndex + 1);
        } else if (TEST_MODE_CEEC == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT COUNT(*) FROM Wordlist WHERE CEEC = %d ", ceecIndex + 1);
        } else if (TEST_MODE_TOEIC == testMode) {
            sqlStatement = "SELECT COUNT(*) FROM Wordlist WHERE TOEIC<>0 ";
        } else {
            return ERROR_GENERAL;
        }

        Cursor cursor = null;
        int wordCount = 0;
        try {
            cursor = db.rawQuery(sqlStatement, null);
            if (cursor.moveToFirst()) {
                wordCount = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        // A mode with no words, or one whose words have all been drawn before, cannot yield a
        // round.
        if (0 == wordCount) {
            return ERROR_RAISE_QUESTION;
        }
        if (usedWords.size() == wordCount) {
            return ERROR_RAISE_QUESTION;
        }

        if (TEST_MODE_GEPT == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT Entry FROM Wordlist WHERE GEPT = %d ORDER BY Entry", geptIndex + 1);
        } else if (TEST_MODE_CEEC == testMode) {
            sqlStatement = String.format(Locale.getDefault(), "SELECT Entry FROM Wordlist WHERE CEEC = %d ORDER BY Entry", ceecIndex + 1);
        } else if (TEST_MODE_TOEIC == testMode) {
            sqlStatement = "SELECT Entry FROM Wordlist WHERE TOEIC<>0 ORDER BY Entry";
        } else {
            return ERROR_TEST_MODE;
        }

        cursor = null;
        try {
            cursor = db.rawQuery(sqlStatement, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (null == cursor) {
            return ERROR_QUERY_FAILED;
        }

        // Only the round list is cleared; usedWords keeps growing across rounds.
        questions.clear();

        WordDatabase wordRecords = WordDatabase.getInstance();
        Random random = new Random();
        int questionCount = 0;
        // Stops at count accepted words or when every word in the mode has been drawn, whichever
        // comes first.
        while (questionCount < count && usedWords.size() != wordCount && cursor.moveToPosition(random.nextInt(wordCount))) {
            String word;
            boolean found;
            while (true) {
                word = cursor.getString(0);
                if (null == usedWords.get(word)) {
                    found = true;
                    break;
                }
                if (!cursor.moveToPosition(random.nextInt(wordCount))) {
                    found = false;
                    break;
                }
            }
            if (!found) {
                break;
            }
            // The word is marked used before the scope test, so a rejected word is never drawn
            // again in later rounds or in hasMoreQuestions.
            usedWords.put(word, word);
            boolean result = false;
            if (TEST_SCOPE_ALL == testScope) {
                result = true;
            } else if (TEST_SCOPE_REMEMBERED == testScope) {
                if (null != wordRecords && 7 != wordRecords.getFamiliarity(word)) {
                    result = true;
                }
            } else if (TEST_SCOPE_MEMORIZED == testScope) {
                if (null != wordRecords && 7 == wordRecords.getFamiliarity(word)) {
                    result = true;
                }
            }
            if (result) {
                questions.add(word);
                ++questionCount;
            }
        }
        cursor.close();
        if (questions.size() == 0) {
            return ERROR_RAISE_QUESTION;
        }
        return TEST_BUILD_QUESTION_SUCCESS;
    }

    /**
     * Builds a round of count questions and loads its first word, sending any failure to
     * showMessage. ERROR_GENERAL and ERROR_QUERY_FAILED share the generic message in the final
     * branch.
     */
    private void startTest(int count) {
        int result = buildQuestionList(count);
        if (TEST_BUILD_QUESTION_SUCCESS != result) {
            String message;
            if (ERROR_RENBERIO_NOT_OPEN == result) {
                message = getString(R.string.msg_voctest_renberio_db_not_open);
            } else if (ERROR_TEST_MODE == result) {
                message = getString(R.string.msg_voctest_test_mode_error);
            } else if (ERROR_RENBERIO_DB_ERROR == result) {
                message = getString(R.string.msg_voctest_renberio_db_error);
            } else if (ERROR_RAISE_QUESTION == result) {
                message = getString(R.string.msg_voctest_raise_question_fail);
            } else {
                message = getString(R.string.msg_voctest_gen_question_fail);
            }
            showMessage(message);
            return;
        }
        // totalQuestions accumulates, so after a first round of 20 and an extra round of 10 words
        // it reads 30.
        totalQuestions += questions.size();
        retryCount = 0;
        questionIndex = 0;
        if (!loadQuestion()) {
            showMessage(getString(R.string.msg_voctest_raise_question_fail));
        }
    }

    private void exitTest() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Counts mastered words for the current mode through WordDatabase, using the one-based level
     * value; any other test mode gives 0.
     */
    private int getRememberedWordCount()
    {
        int count = 0;
        WordDatabase wordRecords = WordDatabase.getInstance();
        if (TEST_MODE_GEPT == testMode) {
            count = wordRecords.countMasteredByGept(geptIndex + 1);
        } else if (TEST_MODE_CEEC == testMode) {
            count = wordRecords.countMasteredByCeec(ceecIndex + 1);
        } else if (TEST_MODE_TOEIC == testMode) {
            count = wordRecords.countMasteredToeic();
        }
        return count;
    }

    /**
     * Maps the mode and level index to a string resource; unknown combinations return null.
     */
    private String getTestModeLabel()
    {
        int labelResId = 0;
        if (TEST_MODE_GEPT == testMode) {
            if (0 == geptIndex) {
                labelResId = R.string.gept_level1;
            } else if (1 == geptIndex) {
                labelResId = R.string.gept_level2;
            } else if (2 == geptIndex) {
                labelResId = R.string.gept_level3;
            }
        } else if (TEST_MODE_CEEC == testMode) {
            if (0 == ceecIndex) {
                labelResId = R.string.ceec_level1;
            } else if (1 == ceecIndex) {
                labelResId = R.string.ceec_level2;
            } else if (2 == ceecIndex) {
                labelResId = R.string.ceec_level3;
            } else if (3 == ceecIndex) {
                labelResId = R.string.ceec_level4;
            } else if (4 == ceecIndex) {
                labelResId = R.string.ceec_level5;
            } else if (5 == ceecIndex) {
                labelResId = R.string.ceec_level6;
            }
        } else if (TEST_MODE_TOEIC == testMode) {
            labelResId = R.string.toeic_level1;
        }
        if (0 == labelResId) {
            return null;
        }
        return getString(labelResId);
    }

    /**
     * Total number of words in the current mode's level, read from wordDb and shown in the
     * statistics dialog; 0 when wordDb is missing or the mode is unknown.
     */
    private int getScopeWordCount()
    {
        int wordCount = 0;
        if (null == wordDb) {
            return wordCount;
        }
        if (TEST_MODE_GEPT == testMode) {
            wordCount = wordDb.countByGept(geptIndex + 1);
        } else if (TEST_MODE_CEEC == testMode) {
            wordCount = wordDb.countByCeec(ceecIndex + 1);
        } else if (TEST_MODE_TOEIC == testMode) {
            wordCount = wordDb.countToeic();
        }
        return wordCount;
    }

    /**
     * Advances only within the current round and returns false at the last question, which is why
     * callers check for that case first and show the statistics instead.
     */
    private boolean moveToNextQuestion() {
        if (questionIndex < questions.size() - 1) {
            ++questionIndex;
            return loadQuestion();
        }
        return false;
    }

    /**
     * Values of the stored TestMode preference.
     */
    private static final int TEST_MODE_GEPT = 0;
    private static final int TEST_MODE_CEEC = 1;
    private static final int TEST_MODE_TOEIC = 2;

    /**
     * Values of the stored TestScope preference, used by the familiarity filter.
     */
    private static final int TEST_SCOPE_ALL = 0;
    private static final int TEST_SCOPE_REMEMBERED = 1;
    private static final int TEST_SCOPE_MEMORIZED = 2;

    /**
     * Return codes of buildQuestionList; only success is 0.
     */
    private static final int TEST_BUILD_QUESTION_SUCCESS = 0;
    private static final int ERROR_GENERAL = 5;
    private static final int ERROR_RENBERIO_NOT_OPEN = 1;
    private static final int ERROR_TEST_MODE = 2;
    private static final int ERROR_RENBERIO_DB_ERROR = 3;
    private static final int ERROR_RAISE_QUESTION = 4;
    private static final int ERROR_QUERY_FAILED = 6;
}
