/*
 * Runs a four-choice word quiz over a shuffled word list, in one of three modes chosen from a
 * stored preference. onCreate loads the words, either from the current catalog node or from an
 * intent extra, wires up the list and buttons, shows the first question and may load an
 * interstitial ad. showQuestion picks three other words as distractors and places the correct word
 * at a random position. In listening mode it also plays the word's audio segment, and
 * PlaybackHandler polls the position every 50 ms and pauses at the segment end. A wrong tap lowers
 * the word's familiarity and changes the result code that exitPractice returns.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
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

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.ralvotra.icrt.test1.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.Node;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.DictionaryDatabase;
import tw.com.ralvotra.utility.TableEntry;

public class VocPracticeActivity extends AppCompatActivity {
    /**
     * Default only; onCreate always replaces it from the "voc_practice_type" preference before the
     * first question is shown.
     */
    private PracticeMode mode = PracticeMode.PRACTICE_LISTENING;

    /**
     * Supplies the four answer rows; getView reads the outer selectedIndex to choose the radio
     * drawable, so notifyDataSetChanged must be called whenever the selection changes.
     */
    public class OptionAdapter extends BaseAdapter {
        private final Context context;
        private ArrayList<String> items = new ArrayList<>();

        public OptionAdapter(Context context) {this.context = context; }

        public void clear() { items.clear(); }

        public boolean addOption(String s) {
            return items.add(s);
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
        public View getView(int i, View convertView, ViewGroup parent) {
            View view = convertView;

            if (null == view) {
                LayoutInflater inflater = LayoutInflater.from(this.context);
                view = inflater.inflate(R.layout.list_cell_voc_quiz_option, parent, false);
            }

            ImageView imageView = (ImageView) view.findViewById(R.id.image_radio_dot);
            if (null != imageView) {
                // Only the row whose position equals selectedIndex gets the first drawable; while
                // selectedIndex is -1 no row is marked.
                imageView.setBackgroundResource(i == selectedIndex ?
                        R.drawable.test_bt_single01 : R.drawable.test_bt_single01a);
            }

            TextView tv = (TextView) view.findViewById(R.id.textview_answer);
            if (null != tv) {
                // Letter label derived from the position, e.g. row 0 gives "(A)" and row 3 gives
                // "(D)".
                String s = String.format("(%c)", 'A' + i);
                tv.setText(s);
            }

            tv = (TextView) view.findViewById(R.id.textViewName);
            if (null != tv) {
                String label = String.format("%s", this.getItem(i));
                tv.setText(label);
            }

            return view;
        }
    }

    private TextView titleView;
    private OptionAdapter optionAdapter;
    /**
     * Raw words for the current question, three distractors plus the correct word; in vocabulary
     * mode the adapter shows their translations instead.
     */
    private ArrayList<String> options;

    private tw.com.renberio.mebookv3.Node currentWord = null;
    /**
     * Replaced in onCreate by the loaded list, and never left null there because a missing source
     * falls back to an empty list.
     */
    private ArrayList<String> words = new ArrayList<>();

    /**
     * Position in words of the question on screen; prev and next move it one step and are disabled
     * at either end.
     */
    private int currentIndex = 0;
    /**
     * Counts every showQuestion call, revisits included; back navigation compares it with two
     * thirds of the word count before showing an ad.
     */
    private int shownCount = 0;
    private RelativeLayout responseLayout;

    private ImageButton showAnswerButton;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton repeatButton;

    /**
     * -1 means not yet answered; the item click listener ignores taps once it is set, and
     * showQuestion resets it.
     */
    private int selectedIndex = -1;
    /**
     * Position, from 0 to 3, at which the correct word was inserted into options.
     */
    private int correctIndex;
    /**
     * 0 means the words come from the current catalog node and the title shows progress; any other
     * value means the list came from the "WordArray" extra.
     */
    private int questionSet;

    /**
     * Changes to RESULT_FIRST_USER after any wrong answer and is handed to setResult on exit.
     */
    private int resultCode = RESULT_OK;

    /**
     * Lets playAudio reuse the existing player when the same file, compared case-insensitively, is
     * requested again.
     */
    private String currentAudioName = null;
    private MediaPlayer mediaPlayer = null;
    /**
     * Set only by the prepared listener; togglePlayback does nothing until it is true.
     */
    private boolean prepared = false;
    private boolean playing = false;
    /**
     * Segment bounds in milliseconds; an endMs of zero or less means play without an end bound, as
     * isWithinRange shows.
     */
    private int startMs = 0;
    private int endMs = 0;
    private final PlaybackHandler playbackHandler = new PlaybackHandler(this);
    private InterstitialAd interstitialAd;
    private String bookId;

    /**
     * Walks every position and swaps it with a random index, skipping self-swaps; a null or empty
     * list is left untouched.
     */
    private void shuffleWords() {
        if (null == this.words || 0 == this.words.size())
            return;

        Random random = new Random();
        int n = this.words.size();

        for (int i = 0; i < n; i++) {
            int k = random.nextInt(n);
            if (i == k) {
                continue;
            }

            String temp = words.get(i);
            words.set(i, words.get(k));
            words.set(k, temp);
        }
    }

    /**
     * Resolves a word to its catalog node, reads the info text of that node's parent entry and
     * pulls the audiofile value out of it; any missing step, or an empty name, yields null.
     */
    private String findAudioFile(String word) {
        if (null == word || 0 == word.length())
            return null;

        Node node = CatalogManager.getInstance().getNode(word);
        if (null == node || null == node.parent)
            return null;

        // The audio reference is read from the parent entry, not from the word node itself.
        tw.com.ralvotra.utility.Node<TableEntry> owner = node.parent;
        String image = DictionaryDatabase.getInstance().readInfoText(owner);
        if (null == image || 0 == image.length())
            return null;

        String s = extractAudioFileName(image);
        if (null != s && 0 < s.length())
            return s;

        return null;
    }

    /**
     * Characters that may appear in an audio file name; the first character outside ASCII letters,
     * digits, hyphen and dot ends the name.
     */
    private boolean isAudioChar(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || '-' == c || '.' == c;
    }

    /**
     * Loads the word's text and passes whatever lies between the first "<org>" and the next
     * "</org>" to AppUtils.parseWaveTime. The result is returned only when it has exactly two
     * values, start and end in seconds as showQuestion uses them.
     */
    private float[] parseTimeRange(String key) {
        if (null == key || 0 == key.length())
            return null;

        String text = CatalogManager.getInstance().loadText(key);
        if (null == text)
            return null;

        float[] range = null;
        int start = 0, end;
        String org_tag = "<org>";
        String end_org_tag = "</org>";
        int org_tag_length = org_tag.length();

        start = text.indexOf(org_tag, 0);
        if (start < 0)
            return null;

        start += org_tag_length;
        end = text.indexOf(end_org_tag, start);
        // indexOf returns -1 when the closing tag is missing, which ends parsing with null.
        if (end <= 0)
            return null;

        text = text.substring(start, end);
        range = AppUtils.parseWaveTime(text);

        if (null == range || 2 != range.length)
            return null;

        return range;
    }

    /**
     * Returns the raw text between the first "<trl>" and the following "</trl>", tags inside it
     * included; null when either tag is missing or the text cannot be loaded.
     */
    private String extractTranslation(String key) {
        if (null == key || 0 == key.length())
            return null;

        String text = CatalogManager.getInstance().loadText(key);
        if (null == text)
            return null;

        String tag = "<trl>";
        String end_tag = "</trl>";
        int tag_len = tag.length();

        int start = text.indexOf(tag, 0);
        if (start < 0)
            return null;

        start += tag_len;
        int end = text.indexOf(end_tag, start);
        if (end > 0)
            return text.substring(start, end);

        return null;
    }

    /**
     * Collects the characters after "audiofile=" until one fails isAudioChar, e.g. "x
     * audiofile=w12.mp3;y" gives "w12.mp3". When the key is absent, or nothing follows it, the
     * result is an empty string rather than null, and findAudioFile turns that into null.
     */
    private String extractAudioFileName(String image) {
        if (null == image || 0 == image.length())
            return null;

        int start, len = image.length();
        String filename = "";
        String key = "audiofile=";
        start = image.indexOf(key, 0);
        // The second test also moves start past the key, so later reads begin at the file name
        // itself.
        if (start < 0 || (start += key.length()) >= len)
            return filename;

        while (true) {
            char ch = image.charAt(start);
            if (!isAudioChar(ch))
                break;
            filename += ch;
            if (++start >= len)
                break;
        }

        return filename;
    }

    /**
     * For a new file it releases the old player, builds a new one and prepares it asynchronously,
     * and playback then starts from the prepared listener. For the same file it seeks to startMs
     * and plays if idle. It returns false only for a null name; a failure to set the source is
     * printed and still returns true.
     */
    private boolean playAudio(String filename) {
        if (null == filename)
            return false;

        if (null == this.currentAudioName || 0 != this.currentAudioName.compareToIgnoreCase(filename)) {
            // Files are looked up as storage path, then book id, then file name.
            final String file_path = String.format("%s/%s/%s", StorageHelper.getStoragePath(this), this.bookId, filename);

            this.currentAudioName = filename;
            this.prepared = false;
            if (null != this.mediaPlayer) {
                // Pending position polls are cancelled first because the handler reads the
                // position of whatever player the field holds.
                playbackHandler.removeMessages(201);
                this.mediaPlayer.release();
            }
            this.playing = false;
            this.mediaPlayer = new MediaPlayer();
            this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            try {
                this.mediaPlayer.setDataSource(file_path);
                this.mediaPlayer.prepareAsync();
            } catch (IllegalArgumentException | SecurityException | IllegalStateException | IOException e ) {
                e.printStackTrace();
            }

            this.mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    prepared = true;
                    // togglePlayback seeks to startMs again before starting; this listener only
                    // starts playback when nothing is already marked as playing.
                    mediaPlayer.seekTo(startMs);
                    if (!playing)
                        togglePlayback();
                }
            });

            this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // After the file ends the player is left paused, playing is cleared and
                    // polling stops, so the repeat button can start the segment again.
                    mediaPlayer.start();
                    mediaPlayer.pause();
                    playing = false;
                    playbackHandler.removeMessages(201);
                }
            });

        } else {
            this.mediaPlayer.seekTo(this.startMs);
            if (!this.playing)
                this.togglePlayback();
        }

        return true;
    }

    /**
     * True while ms is below endMs, or always when endMs is zero or less, e.g. with endMs 2500 the
     * position 2450 passes and 2500 does not.
     */
    private boolean isWithinRange(int ms) {
        return (0 >= this.endMs || ms < this.endMs);
    }

    /**
     * Stops any playback and polling, then finishes with the accumulated result code; the player
     * itself is released in onDestroy.
     */
    private void exitPractice() {
        if (null != this.mediaPlayer && this.mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
            playbackHandler.removeMessages(201);
        }

        this.setResult(this.resultCode);
        finish();
    }

    /**
     * When playing, it pauses and cancels polling. Otherwise, once a prepared player exists, it
     * restarts from startMs and posts message 201 to begin polling for the segment end. Before
     * preparation it does nothing, and the prepared listener calls it later.
     */
    private void togglePlayback() {
        if (this.playing) {
            this.playing = false;
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                playbackHandler.removeMessages(201);
            }

            return;
        }

        if (null != this.mediaPlayer && this.prepared) {
            this.playing = true;
            if (this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.pause();
                playbackHandler.removeMessages(201);
            }

            this.mediaPlayer.seekTo(this.startMs);
            this.mediaPlayer.start();
            playbackHandler.sendEmptyMessage(201);
        }
    }

    /**
     * Needs a valid currentIndex and at least four words, since three distinct distractors besides
     * the correct word must exist; otherwise nothing changes on screen.
     */
    private void showQuestion() {
        if (this.currentIndex < 0 || this.currentIndex >= this.words.size())
            return;

        if (this.words.size() <= 3)
            return;

        this.shownCount++;

        if (null != this.titleView) {
            if (0 == this.questionSet) {
                // E.g. currentIndex 2 in a list of 20 gives "Q3/20", prefixed by the catalog node
                // label and a comma when a node is known.
                String progress = String.format("Q%d/%d", 1 + this.currentIndex, this.words.size());
                String catalog = (null != this.currentWord) ? String.format("%s, ", this.currentWord.label) : "";
                this.titleView.setText(catalog + progress);
            } else {
                this.titleView.setText(R.string.word_practice);
            }
        }

        String word = this.words.get(this.currentIndex);
        Random random = new Random();
        int n = this.words.size();

        this.options = new ArrayList<>();
        // Tracks the correct word and each chosen distractor, so draws repeat until a word not
        // used yet comes up and the three distractors differ from each other and from the answer.
        HashMap<String, String> used = new HashMap<>();
        used.put(word, word);

        for (int i = 0; i < 3; i++) {
            String selected;
            do {
                int index = random.nextInt(n);
                selected = this.words.get(index);

                if (null != used.get(selected))
                    continue;

                break;
            } while (true);

            options.add(selected);
            used.put(selected, selected);
        }

        // Inserting at correctIndex shifts later distractors right, e.g. distractors [a, b, c]
        // with correctIndex 1 become [a, word, b, c].
        this.correctIndex = random.nextInt(4);
        this.options.add(this.correctIndex, word);
        this.selectedIndex = -1;

        ImageView imageView = (ImageView) findViewById(R.id.image_listening_icon);
        TextView tv = (TextView) findViewById(R.id.textview_question);

        // Listening mode shows only the listening icon; the other modes hide it and show a text
        // prompt, the translation in translation mode or the word itself in vocabulary mode.
        if (PracticeMode.PRACTICE_LISTENING == this.mode) {
            if (null != imageView)
                imageView.setVisibility(View.VISIBLE);

            if (null != tv)
                tv.setVisibility(View.INVISIBLE);

        } else {
            if (null != imageView)
                imageView.setVisibility(View.INVISIBLE);

            if (null != tv) {
                tv.setText("");
                tv.setVisibility(View.VISIBLE);

                String question = null;
                if (PracticeMode.PRACTICE_TRANSLATION == this.mode) {
                    question = extractTranslation(word);
                    // Turns phonetic elements into spaces and strips the remaining tags,
                    // #-delimited segments and CRLF line breaks before the text is trimmed for
                    // display.
                    if (null != question)
                        question = question
                                .replaceAll("<phonetic>([^<]*)</phonetic>", " ")
                                .replaceAll("<([^>]+)>", "")
                                .replaceAll("#([^#]+)#", "")
                                .replaceAll("\r\n", "")
                                .replace(" ", "");

                } else if (PracticeMode.PRACTICE_VOCABULARY == this.mode) {
                    question = word;
                }

                if (null != question)
                    tv.setText(question.trim());
            }
        }

        this.optionAdapter.clear();
        // In vocabulary mode each option is shown as its word's cleaned translation, with an empty
        // row when none is found; the other modes show the words themselves.
        for (int i = 0; i < 4; i++) {
            String option;

            if (PracticeMode.PRACTICE_VOCABULARY == this.mode) {
                option = extractTranslation(this.options.get(i));
                if (null != option)
                    option = option
                            .replaceAll("<phonetic>([^<]*)</phonetic>", " ")
                            .replaceAll("<([^>]+)>", "")
                            .replaceAll("#([^#]+)#", "")
                            .replaceAll("\r\n", "")
                            .replace(" ", "");

            } else {
                option = this.options.get(i);
            }

            this.optionAdapter.addOption(null != option ? option.trim() : "");
        }

        // Also clears any radio mark left from the previous question, because selectedIndex was
        // reset above.
        this.optionAdapter.notifyDataSetChanged();

        if (null != this.showAnswerButton)
            this.showAnswerButton.setEnabled(true);

        if (null != this.responseLayout)
            this.responseLayout.setVisibility(View.INVISIBLE);

        if (PracticeMode.PRACTICE_LISTENING == this.mode) {
            if (null != this.repeatButton)
                this.repeatButton.setVisibility(View.VISIBLE);

            // The range is in seconds and converted to milliseconds, e.g. 1.25 becomes 1250; audio
            // plays only when both the range and the audio file are found.
            float[] range = parseTimeRange(word);
            if (null != range && 2 == range.length) {
                this.startMs = (int) (range[0] * 1000.0f);
                this.endMs = (int) (range[1] * 1000.0f);

                String audioFile = findAudioFile(word);
                if (null != audioFile)
                    playAudio(audioFile);
            }

        } else {
            if (null != this.repeatButton)
                this.repeatButton.setVisibility(View.GONE);
        }

        return;
    }

    /**
     * Reveals the response panel and the correct letter, e.g. correctIndex 2 shows 'C' through the
     * correct_answer format. The right or wrong icon appears only after an option was tapped, so
     * the show-answer button alone hides it. The show-answer button is disabled until the next
     * question.
     */
    private void showAnswer() {
        if (null == this.responseLayout)
            return;

        this.responseLayout.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) this.responseLayout.findViewById(R.id.image_correctornot);

        if (null != imageView) {
            if (0 > this.selectedIndex) {
                imageView.setVisibility(View.INVISIBLE);
            } else {
                imageView.setVisibility(View.VISIBLE);
                imageView.setBackgroundResource(selectedIndex == this.correctIndex ?
                        R.drawable.test_ic_answer02 : R.drawable.test_ic_answer03);
            }
        }

        String correctAnswerFormat = getResources().getString(R.string.correct_answer);
        String answer = String.format(correctAnswerFormat, (char) ('A' + this.correctIndex));

        TextView tv = (TextView) this.responseLayout.findViewById(R.id.textview_correct_answer);
        if (null != tv)
            tv.setText(answer);

        ImageButton button = (ImageButton) this.findViewById(R.id.practice_btn_show_answer);
        if (null != button)
            button.setEnabled(false);

        return;
    }

    /**
     * Advances only when not at the last word and disables next on reaching it, e.g. with 10 words
     * index 8 moves to 9 and next turns off.
     */
    private void nextQuestion() {
        if (this.currentIndex < this.words.size() - 1) {
            this.currentIndex++;
            this.showQuestion();

            if (null != this.prevButton)
                this.prevButton.setEnabled(true);

            if (null != this.nextButton)
                this.nextButton.setEnabled(this.currentIndex < (this.words.size() - 1));
        }

        return;
    }

    /**
     * Mirror of nextQuestion: it moves back only from index 1 or above and disables prev on
     * reaching index 0.
     */
    private void previousQuestion() {
        if (this.currentIndex > 0) {
            this.currentIndex--;
            this.showQuestion();

            if (null != this.prevButton)
                this.prevButton.setEnabled(this.currentIndex > 0);

            if (null != this.nextButton)
                this.nextButton.setEnabled(true);
        }

        return;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_practice);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this.getBaseContext());
        // Stored as a string: "1" selects vocabulary, "2" translation, and any other value,
        // unparsable text included, selects listening.
        String vocPracticeType = prefs.getString("voc_practice_type", "0");

        int iVocPracticeType = 0;
        try {
            iVocPracticeType = Integer.parseInt(vocPracticeType);
        } catch (NumberFormatException ex) {
            iVocPracticeType = 0;
        }

        this.mode = (1 == iVocPracticeType) ?
                (PracticeMode.PRACTICE_VOCABULARY) : ((2 == iVocPracticeType) ?
                (PracticeMode.PRACTICE_TRANSLATION) : PracticeMode.PRACTICE_LISTENING);

        this.bookId = this.getIntent().getStringExtra("BookID");
        // Cleared so that a missing word source leaves it null and the fallback below substitutes
        // an empty list.
        this.words = null;

        this.questionSet = this.getIntent().getIntExtra("QuestionSet", 0);
        if (0 == this.questionSet) {
            this.currentWord = CatalogManager.getInstance().getCurrent();
            if (null != this.currentWord) {
                this.words = DictionaryDatabase.getInstance().collectWords(this.currentWord.item);
                this.shuffleWords();
            }

        } else {
            // The extra is cast unchecked; a missing extra leaves null, which shuffleWords skips
            // and the fallback below replaces.
            this.words = (ArrayList<String>) this.getIntent().getSerializableExtra("WordArray");
            this.shuffleWords();
        }

        if (null == this.words)
            this.words = new ArrayList<>();

        this.optionAdapter = new OptionAdapter(this);
        ListView listView = (ListView) findViewById(R.id.listview1);
        if (null != listView) {
            listView.setAdapter(this.optionAdapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            // Only the first tap per question counts. It marks the row, reveals the answer and,
            // when wrong, lowers the familiarity of the question word and switches the result
            // code.
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (selectedIndex >= 0)
                        return;

                    selectedIndex = position;
                    optionAdapter.notifyDataSetChanged();
                    showAnswer();

                    if (selectedIndex != correctIndex) {
                        String word = words.get(currentIndex);
                        if (null != word && word.length() > 0) {
                            WordDatabase.getInstance().decreaseFamiliarity(word, true);
                            resultCode = RESULT_FIRST_USER;
                        }
                    }
                }
            });
        }

        this.titleView = (TextView) this.findViewById(R.id.textview_title);
        this.responseLayout = (RelativeLayout) this.findViewById(R.id.layout_response);
        this.showAnswerButton = (ImageButton) this.findViewById(R.id.practice_btn_show_answer);
        if (null != this.showAnswerButton) {
            this.showAnswerButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showAnswer(); }
            });
        }

        this.prevButton = (ImageButton) this.findViewById(R.id.practice_btn_prev);
        if (null != this.prevButton) {
            this.prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { previousQuestion(); }
            });
        }

        this.nextButton = (ImageButton) this.findViewById(R.id.practice_btn_next);
        if (null != this.nextButton) {
            this.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { nextQuestion(); }
            });
        }

        this.repeatButton = (ImageButton) this.findViewById(R.id.practice_btn_repeat);
        if (null != this.repeatButton) {
            this.repeatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { if (!playing) togglePlayback(); }
            });
        }

        // Same rule as the hardware back key: the ad is shown only once shownCount reaches two
        // thirds of the word count in integer division, e.g. 6 for 10 words, and the ad has
        // loaded; otherwise the practice exits at once.
        ImageButton backButton = (ImageButton) this.findViewById(R.id.practice_bt_back);
        if (null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int questionThreshold = words.size() * 2 / 3;
                    if (shownCount >= questionThreshold && null != interstitialAd && interstitialAd.isLoaded()) {
                        if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                            playbackHandler.removeMessages(201);
                        }
                        interstitialAd.show();
                    } else {
                        exitPractice();
                    }
                }
            });
        }

        // The quiz starts at index 0, so there is nothing to go back to.
        if (null != this.prevButton)
            this.prevButton.setEnabled(false);

        // The first question is shown before any ad is requested, so shownCount starts at 1.
        this.showQuestion();

        // Show ads for non-built-in ad books, or for built-in books without a sub-license
        boolean checkAd = (null != bookId && (
                (AdUtils.hasSuffix50(bookId) && !AdUtils.isBuiltInBook(this, bookId))
                        || (AdUtils.isBuiltInBook(this, bookId) && !LicenseCheck.isSubLicensed(this))
        ));

        // Closing the ad calls exitPractice, so showing it from back navigation still ends the
        // practice once it is dismissed.
        if (checkAd) {
            interstitialAd = new InterstitialAd(this);
            interstitialAd.setAdUnitId(AdUtils.getAdUnitId(this, bookId));
            interstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    exitPractice();
                }
            });
            // The request registers the listed device identifiers as test devices before loading.
            AdRequest.Builder builder = new AdRequest.Builder();
            builder.addTestDevice("285CC73978D61AA1392996DDD0CE16CF");
            builder.addTestDevice("73E22B07E8319804F091AA351D9FA9F1");
            builder.addTestDevice("A0ECA8D63554E0CD52363FBB6E13A5A7");
            AdRequest adRequest = builder.build();
            interstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Stops playback, cancels pending polls and releases the player so no handler message touches
     * it afterwards.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (null != this.mediaPlayer) {
            if (this.mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                playbackHandler.removeMessages(201);
            }

            this.mediaPlayer.release();
            this.mediaPlayer = null;
        }
    }

    /**
     * The back key is consumed and follows the same ad-or-exit rule as the on-screen back button;
     * other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            int questionThreshold = words.size() * 2 / 3;
            if (shownCount >= questionThreshold && null != interstitialAd && interstitialAd.isLoaded()) {
                if (null != mediaPlayer && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                    playbackHandler.removeMessages(201);
                }
                interstitialAd.show();
            } else {
                exitPractice();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // Polls the playback position and pauses once the word's segment has ended
    private static class PlaybackHandler extends Handler {
        /**
         * A weak reference lets delayed poll messages outlive the activity without holding it;
         * once it is collected, messages are ignored.
         */
        private final WeakReference<VocPracticeActivity> activityRef;

        public PlaybackHandler(VocPracticeActivity activity) {
            activityRef = new WeakReference<VocPracticeActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            VocPracticeActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }

            switch (msg.what) {
                // Re-posts itself every 50 ms while the position stays inside the segment; past
                // the end it pauses and clears playing, and the chain stops because nothing is
                // re-posted.
                case 201:
                    if (activity.isWithinRange(activity.mediaPlayer.getCurrentPosition())) {
                        sendMessageDelayed(obtainMessage(201), 50);
                    } else {
                        activity.mediaPlayer.pause();
                        if (activity.playing)
                            activity.playing = false;
                    }

                    break;
            }
        }
    }

    /**
     * onCreate maps the preference to a constant explicitly, so the order of these constants does
     * not matter.
     */
    private enum PracticeMode {
        PRACTICE_LISTENING,
        PRACTICE_VOCABULARY,
        PRACTICE_TRANSLATION;
    }
}
