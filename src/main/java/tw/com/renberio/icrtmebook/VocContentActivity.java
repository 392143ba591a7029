/*
 * Shows one word at a time from a list passed in the launching intent, loads its HTML content into
 * a web view, and steps forward or back with optional wrap-around. onCreate reads the extras and
 * preferences, wires the buttons and then calls showWord. Navigation, recall marks and word-bank
 * adds all work through currentWord and wordIndex, so those two fields are the shared state. In
 * recall mode (ContentMode 1) the remember and forget buttons change familiarity in WordDatabase
 * and advance by one. A TextToSpeech engine created in onCreate speaks the word for the spelling
 * dialog and is released in onDestroy.
 */
package tw.com.renberio.icrtmebook;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.WordBankManager;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.DictionaryDatabase;

/**
 * 單字內容頁: 逐一顯示單字及其內容
 * ContentMode 0 = 學習, 1 = 背誦 (可標記記得/不記得, 調整熟悉度)
 */
public class VocContentActivity extends AppCompatActivity {

    // 字體大小設定 (voc_font_size_index) 對應的百分比
    private static final int[] FONT_PERCENTS = {80, 100, 120, 150};

    /**
     * Starts as an empty list so size checks still work when the intent carries no WordArray.
     */
    private ArrayList<String> words = new ArrayList<>();
    /**
     * Position in words; onCreate resets it to 0 when it is out of range, and currentWord returns
     * null if it is still invalid, as with an empty list.
     */
    private int wordIndex = 0;
    private int contentMode = 0;
    /**
     * When true, moveBy steps modulo the list size and both navigation buttons stay enabled.
     */
    private boolean wrapAround = false;
    /**
     * Percentage passed to AppUtils.wrapHtml, chosen from FONT_PERCENTS by the voc_font_size_index
     * preference.
     */
    private int fontPercent = 100;
    private boolean spellingEnabled = true;

    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageButton wordbookButton;
    /**
     * Set to null in onDestroy; the init callback and the pronounce listener check for null before
     * using it.
     */
    private TextToSpeech tts = null;

    /**
     * Returns null instead of throwing when the index is outside the list, and callers treat null
     * as nothing to show.
     */
    private String currentWord() {
        if (words == null || wordIndex < 0 || wordIndex >= words.size())
            return null;
        return words.get(wordIndex);
    }

    private void showWord() {
        String word = currentWord();
        if (word == null)
            return;

        TextView wordView = (TextView) findViewById(R.id.textview_word);
        if (wordView != null)
            wordView.setText(word);

        // 單字內容
        String text = CatalogManager.getInstance().loadText(word);
        // Missing content becomes an empty string, so the web view still reloads and does not keep
        // the previous word's page.
        if (text == null)
            text = "";
        WebView webView = (WebView) findViewById(R.id.content_webview);
        if (webView != null)
            webView.loadDataWithBaseURL(null, AppUtils.wrapHtml(text, fontPercent), "text/html", "utf-8", null);

        // Example: with 3 words and no wrap, index 0 disables prev and index 2 disables next.
        if (prevButton != null)
            prevButton.setEnabled(wrapAround || wordIndex > 0);
        if (nextButton != null)
            nextButton.setEnabled(wrapAround || wordIndex < words.size() - 1);

        // The word-bank button is enabled only for words not yet in the bank, and stays disabled
        // when no WordBankManager instance exists.
        WordBankManager wordBank = WordBankManager.getInstance();
        if (wordbookButton != null)
            wordbookButton.setEnabled(wordBank != null && !wordBank.containsWord(word));
    }

    private void moveBy(int step) {
        int count = words.size();
        // Returning here keeps the modulo below from dividing by zero on an empty list.
        if (count == 0)
            return;
        int index = wordIndex + step;
        // Adding count before the modulo keeps a step back from the first word non-negative: with
        // 3 words, (0 - 1 + 3) % 3 = 2.
        if (wrapAround)
            index = (index + count) % count;
        // Without wrap, an out-of-range target is ignored and the current word stays shown.
        if (index < 0 || index >= count)
            return;
        wordIndex = index;
        showWord();
    }

    // 背誦: 記得則熟悉度加一級, 不記得則減一級, 然後換下一個字
    private void markWord(boolean remembered) {
        String word = currentWord();
        WordDatabase wordDb = WordDatabase.getInstance();
        // With no word or no WordDatabase nothing is recorded, and the view does not advance
        // either.
        if (word == null || wordDb == null)
            return;
        if (remembered)
            wordDb.increaseFamiliarity(word, true);
        else
            wordDb.decreaseFamiliarity(word, true);
        // Without wrap, marking the last word leaves it on screen because moveBy ignores the
        // out-of-range step.
        moveBy(1);
    }

    private void showSpelling() {
        // Final so the pronounce callback speaks the word the dialog was opened for.
        final String word = currentWord();
        if (word == null)
            return;
        SpellingDialog dialog = new SpellingDialog();
        dialog.setWord(word);
        dialog.setPronounceListener(new SpellingDialog.PronounceListener() {
            @Override
            public void onPronounce() {
                if (tts != null)
                    tts.speak(word, TextToSpeech.QUEUE_FLUSH, null, "tts_id");
            }
        });
        dialog.show(getFragmentManager(), "SpellingDialog");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_content);

        // Extras: WordArray, WordIndex, ContentMode, WrapAround and UnitName; each keeps its
        // default when absent.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            ArrayList<String> array = (ArrayList<String>) bundle.getSerializable("WordArray");
            if (array != null)
                words = array;
            wordIndex = bundle.getInt("WordIndex", 0);
            contentMode = bundle.getInt("ContentMode", 0);
            wrapAround = bundle.getBoolean("WrapAround", false);

            TextView titleView = (TextView) findViewById(R.id.textview_title);
            if (titleView != null)
                titleView.setText(bundle.getString("UnitName", ""));
        }
        // Checked after the extras are read, so a bad WordIndex falls back to the first word.
        if (wordIndex < 0 || wordIndex >= words.size())
            wordIndex = 0;

        // 單字設定: 字體大小, 是否有拼字練習
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        int fontIndex = 1;
        try {
            // The preference is stored as a string; a non-numeric value falls back to index 1
            // (100%), and an index outside 0..3 leaves fontPercent at 100.
            fontIndex = Integer.parseInt(prefs.getString("voc_font_size_index", "1"));
        } catch (NumberFormatException e) {
            fontIndex = 1;
        }
        if (fontIndex >= 0 && fontIndex < FONT_PERCENTS.length)
            fontPercent = FONT_PERCENTS[fontIndex];
        Set<String> playItems = prefs.getStringSet("voc_play_settings", null);
        // The first entry of array_voc_play_setting_values is taken as the spelling option.
        String spellItem = getResources().getStringArray(R.array.array_voc_play_setting_values)[0];
        // A set never saved (null) counts as spelling on, but the dictionary database must also
        // allow spelling.
        spellingEnabled = DictionaryDatabase.getInstance().isSpellEnabled()
                && (playItems == null || playItems.contains(spellItem));

        // onInit runs later; the language is set only if init did not fail and the engine has not
        // been released by then.
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (TextToSpeech.ERROR != status && tts != null)
                    tts.setLanguage(Locale.US);
            }
        });

        prevButton = (ImageButton) findViewById(R.id.content_btn_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { moveBy(-1); }
            });
        }
        nextButton = (ImageButton) findViewById(R.id.content_btn_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { moveBy(1); }
            });
        }
        wordbookButton = (ImageButton) findViewById(R.id.content_btn_wordbook);
        if (wordbookButton != null) {
            wordbookButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WordBankManager wordBank = WordBankManager.getInstance();
                    String word = currentWord();
                    // The button is disabled only when addWord reports success, which matches the
                    // check in showWord.
                    if (wordBank != null && word != null && wordBank.addWord(word))
                        wordbookButton.setEnabled(false);
                }
            });
        }
        ImageButton rememberButton = (ImageButton) findViewById(R.id.content_btn_remember);
        ImageButton forgetButton = (ImageButton) findViewById(R.id.content_btn_forget);
        if (rememberButton != null) {
            // Remember and forget are shown only in recall mode (1) and are hidden in learning
            // mode.
            rememberButton.setVisibility((1 == contentMode) ? View.VISIBLE : View.GONE);
            rememberButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { markWord(true); }
            });
        }
        if (forgetButton != null) {
            forgetButton.setVisibility((1 == contentMode) ? View.VISIBLE : View.GONE);
            forgetButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { markWord(false); }
            });
        }
        ImageButton spellingButton = (ImageButton) findViewById(R.id.content_btn_spelling);
        if (spellingButton != null) {
            spellingButton.setVisibility(spellingEnabled ? View.VISIBLE : View.GONE);
            spellingButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { showSpelling(); }
            });
        }
        ImageButton backButton = (ImageButton) findViewById(R.id.content_bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) { finish(); }
            });
        }

        // Called last so the buttons are already found before showWord sets their enabled state.
        showWord();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (tts != null) {
            // stop ends any speech before shutdown releases the engine; clearing the field makes
            // later callbacks skip it.
            tts.stop();
            tts.shutdown();
            tts = null;
        }
    }
}
