/*
 * Runs a multiple-choice vocabulary quiz over the words returned by WordPool.pickRandomWords(),
 * asking one word at a time with four translated options. loadQuestion builds each question, a
 * list tap or the show-answer button calls showAnswer, and a delayed Runnable on the shared
 * Handler then moves to the next word or, after the last one, to showResult. The fields
 * questionIndex, selectedIndex, answerIndex and correctCount carry the quiz state between these
 * steps. Each chosen answer also raises or lowers the word's familiarity in WordDatabase.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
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

public class MyWordsTestActivity extends AppCompatActivity {
    /**
     * Created in onCreate; it runs the delayed move to the next question and lets onDestroy cancel
     * it.
     */
    private Handler handler = null;
    /**
     * Holds the pending advance posted by showAnswer, or null when none is waiting, so onDestroy
     * knows whether there is something to remove.
     */
    private Runnable hideRunnable = null;
    private ArrayList<String> words = new ArrayList<>();
    private ArrayList<String> options;
    private int questionIndex = 0;
    private int questionCount = 0;
    /**
     * -1 means the current question has no chosen option yet; the adapter compares rows with it to
     * draw the selected radio dot.
     */
    private int selectedIndex = -1;
    /**
     * Position (0 to 3) of the correct translation within options, chosen at random for each
     * question.
     */
    private int answerIndex;
    private int correctCount = 0;
    private WordOptionAdapter optionAdapter;
    private RelativeLayout responseLayout;
    private ImageButton showAnswerButton;
    private WordPool wordStore;

    /**
     * Shows an error dialog whose only button closes the whole activity, so a quiz that cannot
     * start does not leave an empty screen.
     */
    private void showMessage(final String msg) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(msg);
        alert.setPositiveButton(getResources().getString(R.string.back), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MyWordsTestActivity.this.finish();
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }

    /**
     * Fills the question view and the four options for words[questionIndex], and returns false
     * without touching the UI when no question can be built: the index is out of range, there are
     * 3 or fewer words, or fewer than 3 other words have a non-empty translation.
     */
    private boolean loadQuestion() {
        if (questionIndex < 0 || questionIndex >= words.size())
            return false;
        if (words.size() <= 3)
            return false;

        ++questionCount;
        String word = words.get(questionIndex);

        String translatedWord = null;
        if (wordStore != null)
            translatedWord = wordStore.translate(word);

        // A word with no translation is shown as its own correct option, so the question can still
        // be asked.
        if (translatedWord == null || translatedWord.length() == 0)
            translatedWord = word;

        // Counts the distinct other words that have a translation; the distractor loop below picks
        // only such words, so the check of at least 3 lets that loop finish.
        HashMap<String, String> valid = new HashMap<>();
        for (String w : words) {
            String t = (wordStore != null) ? wordStore.translate(w) : null;
            if (t != null && t.length() != 0)
                valid.put(w, w);
        }
        valid.remove(word);
        if (valid.size() < 3)
            return false;

        // 選一些隨機單字
        Random rand = new Random();
        int maxValue = words.size();
        options = new ArrayList<>();
        HashMap<String, String> hash = new HashMap();
        hash.put(word, word);
        // Draws three distinct distractors at random from words; a word whose translation is empty
        // is not counted, and i is stepped back so that slot is drawn again.
        for (int i=0; i<3; ++i) {
            String randomWord;
            while (true) {
                int index = rand.nextInt(maxValue);
                randomWord = words.get(index);
                // The set already holds the question word and each accepted distractor, so neither
                // can be drawn twice.
                if (hash.get(randomWord) == null)
                    break;
            }

            String randomWordTranslated = null;
            if (wordStore != null)
                randomWordTranslated = wordStore.translate(randomWord);

            if (randomWordTranslated != null && randomWordTranslated.length() != 0) {
                options.add(randomWordTranslated);
                hash.put(randomWord, randomWord);
            } else {
                --i;
            }
        }

        answerIndex = rand.nextInt(4);
        // Inserting at answerIndex shifts later distractors right, e.g. answerIndex 1 gives [d0,
        // answer, d1, d2], so the list always has four entries.
        options.add(answerIndex, translatedWord);
        // Clearing the choice re-enables taps on the list and clears the radio dots.
        selectedIndex = -1;

        TextView questionView = findViewById(R.id.textview_question);
        if (questionView != null)
            questionView.setText(word);

        optionAdapter.clear();
        for (int i=0; i<4; ++i) {
            String opt = options.get(i);
            if (opt != null)
                optionAdapter.addItem(opt.trim());
        }

        optionAdapter.notifyDataSetChanged();
        if (showAnswerButton != null)
            showAnswerButton.setEnabled(true);

        if (responseLayout!=null)
            responseLayout.setVisibility(View.INVISIBLE);

        return true;
    }


    /**
     * Shows the result panel: a right or wrong mark only when an option was tapped, and always the
     * correct letter. It then schedules the move to the next question after 1500 ms.
     */
    private void showAnswer() {
        if (responseLayout == null)
            return;

        responseLayout.setVisibility(View.VISIBLE);

        ImageView image = responseLayout.findViewById(R.id.image_correctornot);
        if (image != null) {
            if (selectedIndex < 0) {
                image.setVisibility(View.INVISIBLE);
            } else {
                image.setVisibility(View.VISIBLE);
                image.setBackgroundResource(selectedIndex == answerIndex ? R.drawable.test_ic_answer02 : R.drawable.test_ic_answer03);
            }
        }

        // Turns the answer position into its letter, e.g. answerIndex 2 gives 'C', the same letter
        // the adapter prints before that row.
        char c = (char)('A' + answerIndex);
        String correctString = String.format(getResources().getString(R.string.correct_answer), c);
        TextView textView = responseLayout.findViewById(R.id.textview_correct_answer);
        if (textView != null)
            textView.setText(correctString);

        // This is the same view as showAnswerButton; disabling it is what makes the item click
        // handler ignore taps while the answer is shown.
        ImageButton backButton = findViewById(R.id.practice_btn_show_answer);
        if (backButton != null)
            backButton.setEnabled(false);

        hideRunnable = new Runnable() {
            @Override
            public void run() {
                hideRunnable = null;

                // Moves on while words remain; after the last word the summary appears instead.
                if (questionIndex < words.size()-1) {
                    ++questionIndex;
                    loadQuestion();
                } else {
                    showResult();
                }
            }
        };
        handler.postDelayed(hideRunnable, 1500);
    }


    private void showResult()
    {
        if (words.size() == 0)
            return;

        int total = words.size();
        int totalCorrect = correctCount;
        // Integer percentage that truncates, e.g. 2 correct out of 3 gives 66.
        int correctness = totalCorrect * 100 / total;
        String strSummary = String.format(Locale.getDefault(), getString(R.string.msg_my_words_statistics), total, totalCorrect, correctness);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setMessage(strSummary);
        // Not cancelable, so the user must either close the activity or start a new round.
        alert.setCancelable(false);

        // 確定
        alert.setPositiveButton(R.string.close,  new DialogInterface.OnClickListener() {
            //點選確定後會執行的動作
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                MyWordsTestActivity.this.finish();
            }
        });

        // 再玩一次
        alert.setNeutralButton(R.string.msg_keep_practicing, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (wordStore != null) {
                    // Starts a new round with a fresh pick of words and reset counters; if that
                    // round cannot be built, the error dialog closes the activity.
                    words = wordStore.pickRandomWords();
                    questionCount = 0;
                    questionIndex = 0;
                    correctCount = 0;
                    if (loadQuestion() == false)
                        showMessage(getResources().getString(R.string.msg_my_words_raise_question_fail));
                }
            }
        });

        AlertDialog alertDialog = alert.create();
        alertDialog.show();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_my_words_test);
        // When the pool is missing, words stays empty and loadQuestion below fails, which shows
        // the error dialog.
        wordStore = WordPool.getInstance();
        if (wordStore != null)
            words = wordStore.pickRandomWords();

        handler = new Handler();

        optionAdapter = new WordOptionAdapter(this);
        ListView listView = findViewById(R.id.listview1);
        if (listView != null) {
            listView.setAdapter(optionAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Only the first tap on a question counts.
                    if (selectedIndex >= 0)
                        return; // 已選過答案

                    // Ignores taps after the answer was revealed with the button, because
                    // showAnswer disables it.
                    if (showAnswerButton != null && !showAnswerButton.isEnabled())
                        return; // 答案已顯示

                    // The adapter reads this to draw the radio dot, so it is set before
                    // notifyDataSetChanged.
                    selectedIndex = position;
                    optionAdapter.notifyDataSetChanged();

                    showAnswer();

                    String word = words.get(questionIndex);
                    // A right answer counts toward the summary and raises the word's familiarity;
                    // a wrong one lowers it.
                    if (selectedIndex == answerIndex) {
                        // 答對
                        ++correctCount;
                        if (word!=null && word.length()>0)
                            WordDatabase.getInstance().increaseFamiliarity(word, true);

                    } else {
                        // 答錯
                        if (word!=null && word.length()>0)
                            WordDatabase.getInstance().decreaseFamiliarity(word, true);
                   }
                }
            });
        }

        responseLayout = findViewById(R.id.layout_response);
        showAnswerButton = findViewById(R.id.practice_btn_show_answer);
        if (showAnswerButton != null) {
            showAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showAnswer();
                }
            });
        }

        questionCount = 0;
        questionIndex = 0;
        correctCount = 0;
        // Counters are reset before the first question; a failure here shows the error dialog,
        // which ends the activity.
        if (loadQuestion() == false)
            showMessage(getResources().getString(R.string.msg_my_words_raise_question_fail));

        ImageButton backButton = findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    MyWordsTestActivity.this.finish();
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending advance so that loadQuestion or showResult does not run after the
        // activity is gone.
        if (hideRunnable != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }


    /**
     * Backs the option list with the trimmed option strings, and uses the activity's selectedIndex
     * to mark the chosen row.
     */
    public class WordOptionAdapter extends BaseAdapter {

        private final Context context;
        private ArrayList<String> items = new ArrayList<>();

        public WordOptionAdapter(Context context) {
            super();
            this.context = context;
        }

        public void clear() {
            items.clear();
        }

        public boolean addItem(String item) {
            return items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public String getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.list_cell_voc_quiz_option, parent, false);
            }

            ImageView image = view.findViewById(R.id.image_radio_dot);
            if (image != null)
                image.setBackgroundResource(position == selectedIndex ? R.drawable.test_bt_single01 : R.drawable.test_bt_single01a);

            TextView textView = view.findViewById(R.id.textview_answer);
            if (textView != null) {
                // Row labels run (A) to (D) by position, matching the letter shown in showAnswer.
                String answer = "(" + (char) ('A' + position) + ")";
                textView.setText(answer);
            }

            textView = view.findViewById(R.id.textViewName);
            if (textView != null) {
                String w = getItem(position);
                String tv = String.format("%s", w);
                textView.setText(tv);
            }

            return view;
        }
    }

}
