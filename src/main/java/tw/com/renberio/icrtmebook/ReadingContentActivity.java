/*
 * Reading screen that works with one of two cursors. With the LargeReading extra it uses
 * AudioCursor, one section (leaf) at a time; otherwise it uses TextCursor over the whole book.
 * showContent renders the current section's sentences as HTML in a WebView, bolds the current
 * sentence with its translation, and marks it read. moveTo changes the position, and when it
 * crosses a section it clears the highlight cache and stops playback. Playback seeks a MediaPlayer
 * to the sentence start and polls every 100 ms through onPlaybackTick, which repeats, advances or
 * stops according to the loaded settings; sleepStopper ends sleep learning after the chosen
 * minutes. Bookmarks, reading position and read flags are saved per book.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;
import com.ralvotra.icrt.test1.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.BitSet;

import tw.com.ralvotra.utility.DictionaryLoader;
import tw.com.renberio.mebookv3.AbstractBookData;
import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.BookmarkManager;
import tw.com.renberio.mebookv3.BookmarkStore;
import tw.com.renberio.mebookv3.ReaderState;
import tw.com.renberio.mebookv3.Sentence;
import tw.com.renberio.mebookv3.StorageHelper;
import tw.com.renberio.mebookv3.TextCursor;

/**
 * 有聲書和全文書的閱讀畫面: 顯示目前章節的句子 (依單字等級標色), 播放句子音檔, 睡眠學習, 跟讀練習及查單字.
 */
public class ReadingContentActivity extends ReadingContentBaseActivity
        implements SpeechDialogFragment.SentenceNavigator, SleepTimeDialog.SleepTimeListener {

    /**
     * Request codes for the bookmark, search and settings screens. onActivityResult moves to a
     * returned sentence for the first two and reloads settings for the third.
     */
    private static final int REQUEST_BOOKMARK = 2001;
    private static final int REQUEST_SEARCH = 2002;
    private static final int REQUEST_SETTING = 2003;

    // 單字等級標色時顯示的等級 (全部)
    private static final int HIGHLIGHT_ALL_LEVELS = 0xFF;

    private String bookId;
    private boolean largeReading;
    /**
     * Section number for audio books; for text books it is only passed on to other screens.
     */
    private int leafIndex = 0;

    // 內容是否已成功開啟
    boolean contentLoaded = false;

    // 獎勵廣告: 未取得授權時, 廣告載入後詢問是否觀看廣告換取 ICRT 內容的使用時間
    RewardedAd rewardedAd = null;

    /**
     * The AudioCursor or TextCursor singleton chosen in onCreate. Throughout this class getCount()
     * serves as the current position and getTotal() as the sentence count, and moveTo sets the
     * position with isMarked(position).
     */
    private AbstractBookData cursor;
    /**
     * Only the store that matches largeReading is created in onCreate; the other stays null.
     */
    private BookmarkManager pageBookmarkStore = null;
    private BookmarkStore largeBookmarkStore = null;

    private WebView webView;
    private ImageButton playButton;

    // 播放設定
    private int repeatTimes = 0;
    /**
     * Seconds to wait before each repeat.
     */
    private int repeatInterval = 0;
    private boolean autoLooping = true;
    /**
     * True only for audio books with play mode "1"; the whole section's audio then plays while the
     * cursor follows the playback time.
     */
    private boolean playWholeLeaf = false;

    /**
     * One player for the current section file; playSentence creates a new one only when the file
     * path changes.
     */
    private MediaPlayer player = null;
    private String playerFile = null;
    private boolean playing = false;
    /**
     * Set by speakSentence: the next sentence end stops playback with no repeat or advance, and
     * whole-section mode is bypassed.
     */
    private boolean playOnce = false;
    /**
     * Repeats already played for the current sentence; cleared when moving on and when stopping.
     */
    private int repeatCount = 0;
    /**
     * Sleep-learning length; stays 15 until the sleep dialog reports a choice.
     */
    private int sleepMinutes = 15;
    /**
     * True only around the moveTo call in onPlaybackTick, so the stopPlaying that moveTo makes on
     * a section change keeps the sleep timer.
     */
    private boolean movingOn = false;    // 播放中換到下一課, 睡眠計時照舊
    /**
     * Main-looper handler, so polling and timers run on the UI thread with the views they update.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * onPlaybackTick posts this again every 100 ms while playing; stopPlaying and each
     * playSentence remove it.
     */
    private final Runnable playbackWatcher = new Runnable() {
        @Override
        public void run() {
            onPlaybackTick();
        }
    };

    /**
     * Posted by onStartLearning. Any stopPlaying outside an automatic advance removes it.
     */
    private final Runnable sleepStopper = new Runnable() {
        @Override
        public void run() {
            stopPlaying();
        }
    };

    // 目前句子的全書索引 (有聲書為章節開頭加上章節內位置)
    private int currentIndex() {
        // Audio example: a section starting at 40 with the cursor at 3 gives 43; a missing section
        // gives -1.
        if (largeReading) {
            ReaderState range = ((AudioCursor) cursor).getSection(leafIndex);
            return (range == null) ? -1 : range.start + cursor.getCount();
        }
        return cursor.getCount();
    }

    /**
     * Audio books look the section up by leafIndex; text books look it up from the current
     * position, so the section changes as the cursor moves.
     */
    private ReaderState currentSection() {
        if (largeReading) {
            return ((AudioCursor) cursor).getSection(leafIndex);
        }
        return ((TextCursor) cursor).getSection(cursor.getCount());
    }

    // 目前章節的句子
    private ArrayList<Sentence> sectionSentences() {
        ArrayList<Sentence> list = new ArrayList<>();
        ReaderState range = currentSection();
        if (range == null) return list;
        // Audio items are indexed from the section start and text items from the book start, so
        // section 40..45 reads audio items 0..5 or text items 40..45. Null items are dropped, so
        // the list can be shorter than end - start + 1.
        for (int i = range.start; i <= range.end; i++) {
            Sentence sentence = largeReading ? cursor.getItem(i - range.start) : cursor.getItem(i);
            if (sentence != null) list.add(sentence);
        }
        return list;
    }

    // 句子的單字清單 (TINFO 的 sentences: 以逗號分隔的 "單字&十六進位等級碼")
    private ArrayList<WordEntry> wordsOf(Sentence sentence) {
        // Returns null when the sentence has no dictionary index or no entry; returns an empty
        // list when no item has a word before its last '&'.
        if (sentence == null || sentence.index < 0) return null;
        String data = DictionaryLoader.getInstance().getSentence(sentence.index);
        if (data == null) return null;

        ArrayList<WordEntry> words = new ArrayList<>();
        for (String item : data.split(",")) {
            // The last '&' splits word and code, and an item with nothing before it is skipped.
            // Example: "Apple&1A" gives word "apple" with type 26, and a code that fails to parse
            // leaves type 0.
            int amp = item.lastIndexOf('&');
            if (amp <= 0) continue;
            int type = 0;
            try {
                type = Integer.parseInt(item.substring(amp + 1).trim(), 16);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            words.add(new WordEntry(item.substring(0, amp).trim().toLowerCase(), type));
        }
        return words;
    }

    private String plainText(Sentence sentence) {
        if (sentence == null || sentence.text == null) return null;
        return AppUtils.removeHtmlTags(AppUtils.removePhoneticTags(sentence.text)).replace("\r\n", " ").trim();
    }

    private String[] highlighted;

    void refreshWordHighlight() {
        ArrayList<Sentence> sentences = sectionSentences();
        // One entry per sentence of sectionSentences, in the order showContent walks them;
        // sentences without text stay null. scrollPosition carries the word-level type loaded in
        // onCreate.
        highlighted = new String[sentences.size()];
        for (int i = 0; i < sentences.size(); i++) {
            Sentence sentence = sentences.get(i);
            if (sentence.text == null) continue;
            highlighted[i] = highlightWords(sentence.text, wordsOf(sentence), scrollPosition, HIGHLIGHT_ALL_LEVELS);
        }
    }

    void showContent() {
        // Does nothing until onCreate has opened the content.
        if (!contentLoaded) return;

        ReaderState range = currentSection();
        TextView titleView = findViewById(R.id.textview_title);
        if (titleView != null && range != null) {
            String title = range.label;
            // 去掉標題開頭以 {...} 包住的部分
            if (title != null && title.length() > 0 && '{' == title.charAt(0) && title.indexOf('}', 1) > 0) {
                title = title.substring(title.indexOf('}', 1) + 1);
            }
            titleView.setText(title);
        }

        ArrayList<Sentence> sentences = sectionSentences();
        // moveTo clears the cache on a section change, and a size mismatch also forces a rebuild.
        if (highlighted == null || highlighted.length != sentences.size()) {
            refreshWordHighlight();
        }
        Sentence current = cursor.getCurrent();
        StringBuilder html = new StringBuilder();
        for (int i = 0; i < sentences.size(); i++) {
            Sentence sentence = sentences.get(i);
            // Sentences without text were left null and are skipped here.
            if (highlighted[i] == null) continue;
            // The current sentence is found by object identity with the cursor's current item.
            if (sentence == current) {
                html.append("<p><b>").append(highlighted[i]).append("</b>");
                if (sentence.translation != null && sentence.translation.length() > 0) {
                    html.append("<br>").append(sentence.translation);
                }
                html.append("</p>");
            } else {
                html.append("<p>").append(highlighted[i]).append("</p>");
            }
        }

        if (webView != null) {
            // The base URL is the book's folder in storage, so relative links in sentence HTML
            // resolve there; the text size comes from TEXT_SIZES at fontSizeIndex.
            String folder = String.format("file://%s/%s/", StorageHelper.getStoragePath(this), bookId);
            webView.loadDataWithBaseURL(folder, AppUtils.wrapHtml(html.toString(), TEXT_SIZES[fontSizeIndex]),
                    "text/html", "utf-8", "");
            webView.setBackgroundColor(Color.TRANSPARENT);
        }

        ImageButton button = findViewById(R.id.btn_explain);
        if (button != null) {
            // The explain and note buttons are enabled only when the current sentence has
            // non-empty text for them.
            button.setEnabled(current != null && current.explanation != null && current.explanation.length() > 0);
        }
        button = findViewById(R.id.btn_note);
        if (button != null) {
            button.setEnabled(current != null && current.note != null && current.note.length() > 0);
        }
        button = findViewById(R.id.btn_bookmark);
        if (button != null) {
            // Shows as selected when the current position's bit is set in the stored bookmark set.
            button.setSelected(loadBookmarks().get(cursor.getCount()));
        }
        if (playButton != null) {
            // The play button is hidden when the section names no audio file.
            playButton.setVisibility(audioPath() != null ? View.VISIBLE : View.GONE);
            playButton.setSelected(playing);
        }

        // 記錄已讀
        cursor.setFlag(currentIndex(), (byte) 1);
    }

    // 移到目前章節 (全文書為全書) 的第 position 句, 有聲書跨過章節結尾時換到鄰近章節
    private boolean moveTo(int position) {
        // For audio, a position outside 0..getTotal()-1 switches sections instead: any negative
        // position goes to the previous section's last sentence, and any position at or past the
        // end goes to the next section's first. If that section does not exist,
        // setSection(leafIndex) restores the current one and false is returned.
        if (largeReading) {
            AudioCursor audio = (AudioCursor) cursor;
            if (position < 0 || position >= audio.getTotal()) {
                int leaf = leafIndex + (position < 0 ? -1 : 1);
                if (!audio.setSection(leaf)) {
                    audio.setSection(leafIndex);
                    return false;
                }
                leafIndex = leaf;
                highlighted = null;
                stopPlaying();
                // getTotal is read after setSection, so it counts the new section.
                audio.isMarked(position < 0 ? audio.getTotal() - 1 : 0);
                return true;
            }
        } else {
            // For text, an out-of-range position returns false. Otherwise the section is looked up
            // before and after the move, and only a different section object clears the cache and
            // stops playback.
            ReaderState before = currentSection();
            if (position < 0 || position >= cursor.getTotal()) return false;
            cursor.isMarked(position);
            if (before != currentSection()) {
                highlighted = null;
                stopPlaying();
            }
            return true;
        }
        // An in-range audio move stays inside the section, so the cache and playback are kept.
        cursor.isMarked(position);
        return true;
    }

    private void moveAndShow(int position) {
        if (moveTo(position)) {
            showContent();
        }
    }

    /**
     * Parses text in BitSet.toString form: "{2, 5}" gives bits 2 and 5. Null or text of two
     * characters or fewer, such as "{}", gives an empty set, and non-numeric fields are skipped.
     */
    private BitSet loadBookmarks() {
        BitSet bits = new BitSet();
        String text = null;
        // Audio bookmarks are kept per section with positions inside it; text bookmarks are kept
        // per book with book positions.
        if (largeReading) {
            if (largeBookmarkStore != null) text = largeBookmarkStore.getBookmark(bookId, leafIndex);
        } else {
            if (pageBookmarkStore != null) text = pageBookmarkStore.getBookmark(bookId);
        }
        if (text == null || text.length() <= 2) return bits;

        for (String field : text.substring(1, text.length() - 1).split(",")) {
            String s = field.trim();
            if (s.length() == 0) continue;
            try {
                bits.set(Integer.parseInt(s));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return bits;
    }

    private void toggleBookmark() {
        BitSet bits = loadBookmarks();
        // Flips the current position's bit, writes the whole set back as text, and redraws so the
        // button follows.
        bits.flip(cursor.getCount());
        if (largeReading) {
            if (largeBookmarkStore != null) largeBookmarkStore.setBookmark(bookId, leafIndex, bits.toString());
        } else {
            if (pageBookmarkStore != null) pageBookmarkStore.saveBookmark(bookId, bits.toString());
        }
        showContent();
    }

    // 查單字: 在目前句子的單字解說 (<voc>) 中找出該字, 找不到時依字尾變化規則還原字根再找
    String lookUpWord(String word) {
        Sentence sentence = cursor.getCurrent();
        if (sentence == null || sentence.vocabulary == null || word == null) return null;

        String explanation = findVocabulary(sentence.vocabulary, word);
        // Tries the word itself first, then stripInflection rules 1 to 12 in order, and stops at
        // the first stem that has an entry; a rule that returns null is skipped.
        for (int rule = 1; explanation == null && rule <= 12; rule++) {
            String stem = stripInflection(word, rule);
            if (stem != null) explanation = findVocabulary(sentence.vocabulary, stem);
        }
        return (explanation == null) ? null : expandWordTypes(explanation);
    }

    // 單字解說以該字開頭, 之後接音標或說明
    private String findVocabulary(ArrayList<String> vocabulary, String word) {
        for (String item : vocabulary) {
            String text = item.trim();
            // An entry matches if it starts with the word, ignoring case, and then ends or goes on
            // with a character that is not a letter, '-' or an apostrophe. So "run" matches "run
            // (v.)" but not "running" or "run-up". The first match wins.
            if (text.length() < word.length() || !text.substring(0, word.length()).equalsIgnoreCase(word)) continue;
            if (text.length() == word.length()) return text;
            char next = text.charAt(word.length());
            if (!Character.isLetter(next) && '-' != next && '\'' != next) return text;
        }
        return null;
    }

    private void showLookupDialog() {
        // The words come from the current sentence's dictionary data; choosing one closes the list
        // and looks the word up in the sentence's vocabulary.
        final ArrayList<WordEntry> words = wordsOf(cursor.getCurrent());
        if (words == null || words.size() == 0) {
            AppUtils.showMessage(this, R.string.msg_no_words_to_look_up);
            return;
        }
        String[] items = new String[words.size()];
        for (int i = 0; i < items.length; i++) items[i] = words.get(i).text;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.look_up_word);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                showExplanation(words.get(which).text);
            }
        });
        builder.create().show();
    }

    private void showExplanation(String word) {
        String explanation = lookUpWord(word);
        if (explanation == null) {
            // msg_word_not_found is a format string that takes the word.
            AppUtils.showMessage(this, String.format(getString(R.string.msg_word_not_found), word));
            return;
        }
        RelativeLayout layout = (RelativeLayout) getLayoutInflater().inflate(R.layout.layout_webview, null);
        WebView view = layout.findViewById(R.id.content_webview);
        // Relative links resolve against the app assets, and 130 is passed as wrapHtml's size
        // argument.
        view.loadDataWithBaseURL("file:///android_asset/", AppUtils.wrapHtml(explanation, 130), "text/html", "utf-8", "");

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(word);
        builder.setView(layout);
        builder.setPositiveButton(R.string.ok, null);
        builder.create().show();
    }

    // 章節音檔: 有聲書內容以 <audiofile=...> 標示, 放在書籍目錄下
    private String audioPath() {
        ReaderState range = currentSection();
        // The path is storage/bookId/audioFile; null when the section names no file.
        if (range == null || range.audioFile == null) return null;
        return String.format("%s/%s/%s", StorageHelper.getStoragePath(this), bookId, range.audioFile);
    }

    private void loadSettings() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        try {
            // Both values are stored as strings; if either fails to parse, both become 0, which
            // means no repeats.
            repeatTimes = Integer.parseInt(preferences.getString("reading_repeat_play_times", "0"));
            repeatInterval = Integer.parseInt(preferences.getString("reading_repeat_play_interval", "0"));
        } catch (NumberFormatException e) {
            repeatTimes = 0;
            repeatInterval = 0;
        }
        autoLooping = preferences.getBoolean("reading_auto_looping", true);
        // Whole-section mode never applies to text books.
        playWholeLeaf = largeReading && "1".equals(preferences.getString("reading_ex_play_mode", "0"));
    }

    private boolean playSentence() {
        Sentence sentence = cursor.getCurrent();
        String path = audioPath();
        // Returns false and changes nothing when there is no current sentence or audio file.
        if (sentence == null || path == null) return false;

        try {
            // The prepared player is reused while the file stays the same, so a move inside a
            // section only seeks; a new file releases the old player first.
            if (player == null || !path.equals(playerFile)) {
                releasePlayer();
                player = new MediaPlayer();
                player.setDataSource(path);
                player.prepare();
                playerFile = path;
            }
            // Sentence times are in seconds, so 12.5 s seeks to 12500 ms.
            player.seekTo((int) (sentence.startTime * 1000));
            player.start();
        } catch (IOException | IllegalStateException e) {
            e.printStackTrace();
            // On failure the player is released and a message shown; the playing flag is not
            // changed.
            releasePlayer();
            AppUtils.showMessage(this, R.string.msg_fail_to_play_audio);
            return false;
        }
        playing = true;
        // Removing first keeps a single polling chain when this is called during playback.
        handler.removeCallbacks(playbackWatcher);
        handler.postDelayed(playbackWatcher, 100);
        if (playButton != null) playButton.setSelected(true);
        return true;
    }

    // 播放中每 0.1 秒檢查: 句子播完時依設定重播、接著播下一句或停止
    private void onPlaybackTick() {
        if (!playing || player == null) return;

        float time = player.getCurrentPosition() / 1000.0f;
        Sentence sentence = cursor.getCurrent();
        Sentence next = ((largeReading) ? ((AudioCursor) cursor).peekNext() : ((TextCursor) cursor).peekNext());
        float end = (sentence == null) ? 0 : sentence.endTime;
        // Without an end time, the next sentence's start is used; with neither, only the player
        // stopping ends the sentence.
        if (end <= 0 && next != null) end = next.startTime;
        boolean finished = !player.isPlaying() || (end > 0 && time >= end);

        // In whole-section mode the audio runs on and the cursor jumps to the sentence at the
        // current time; playback stops only when the player stops.
        if (playWholeLeaf && !playOnce) {
            if (!player.isPlaying()) {
                stopPlaying();
                return;
            }
            int position = cursor.getIndexAtTime(time);
            if (position != cursor.getCount()) moveAndShow(position);
        } else if (finished) {
            // At a sentence end: pause, then stop for a single play, repeat after repeatInterval
            // seconds, or advance. With repeatTimes 2 each sentence plays three times before
            // moving on.
            player.pause();
            if (playOnce) {
                stopPlaying();
                return;
            }
            if (repeatCount < repeatTimes) {
                repeatCount++;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The delayed repeat is skipped if playback was stopped during the wait.
                        if (playing) playSentence();
                    }
                }, repeatInterval * 1000L);
                return;
            }
            repeatCount = 0;
            // Advancing happens only with autoLooping. A section change inside moveTo stops
            // playback, and playSentence then starts it again on the new section's file.
            movingOn = true;
            boolean moved = autoLooping && moveTo(cursor.getCount() + 1);
            movingOn = false;
            if (!moved) {
                stopPlaying();
                return;
            }
            showContent();
            if (!playSentence()) stopPlaying();
            return;
        }
        // Still inside the sentence, so check again in 100 ms.
        handler.postDelayed(playbackWatcher, 100);
    }

    private void stopPlaying() {
        // Pauses rather than releases, so the prepared player can be reused; the sleep timer is
        // cancelled except during an automatic advance.
        playing = false;
        playOnce = false;
        repeatCount = 0;
        handler.removeCallbacks(playbackWatcher);
        if (!movingOn) handler.removeCallbacks(sleepStopper);
        if (player != null && player.isPlaying()) player.pause();
        if (playButton != null) playButton.setSelected(false);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
            // Clearing playerFile makes the next playSentence create and prepare a new player.
            playerFile = null;
        }
    }

    private void saveReadingPosition() {
        if (!contentLoaded || bookId == null) return;
        // Writes to the preferences file named after the book id, which onCreate reads
        // LastSentence and LastLeaf from; the cursor's read flags are saved too.
        SharedPreferences.Editor editor = getSharedPreferences(bookId, Context.MODE_PRIVATE).edit();
        editor.putInt("LastSentence", cursor.getCount());
        if (largeReading) editor.putInt("LastLeaf", leafIndex);
        ReaderState range = currentSection();
        if (range != null) editor.putInt("LastChapterIndex", range.parentIndex);
        editor.apply();
        cursor.saveFlags();
    }

    private void openScreen(Class<?> screen, int request) {
        Intent intent = new Intent(this, screen);
        intent.putExtra("BookID", bookId);
        intent.putExtra("LargeReading", largeReading);
        intent.putExtra("LargeLeafIndex", leafIndex);
        // A request code of 0 or less starts the screen without expecting a result.
        if (request > 0) startActivityForResult(intent, request);
        else startActivity(intent);
    }

    private void setClick(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) view.setOnClickListener(listener);
    }

    @Override
    public void speakSentence() {
        // Plays the current sentence once; onPlaybackTick stops at its end.
        playOnce = true;
        playSentence();
    }

    @Override
    public String previousSentence() {
        // Returns the new sentence as plain text for the speech dialog, or null when no move is
        // possible.
        if (!moveTo(cursor.getCount() - 1)) return null;
        showContent();
        return plainText(cursor.getCurrent());
    }

    @Override
    public String nextSentence() {
        if (!moveTo(cursor.getCount() + 1)) return null;
        showContent();
        return plainText(cursor.getCurrent());
    }

    @Override
    public void onTimeSelected(int minutes) {
        // Only stores the minutes; onStartLearning arms the timer.
        sleepMinutes = minutes;
    }

    @Override
    public void onStartLearning() {
        // Forces auto-advance on until loadSettings runs again. The timer is armed only if
        // playback started; 15 minutes gives 900000 ms.
        autoLooping = true;
        repeatCount = 0;
        if (playSentence()) {
            handler.postDelayed(sleepStopper, sleepMinutes * 60000L);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Settings are reloaded whatever the result code. A returned sentence of 0 or more is
        // moved to, and a bookmark screen closed without a result still redraws so the bookmark
        // button matches the store.
        if (REQUEST_SETTING == requestCode) {
            loadSettings();
        } else if (RESULT_OK == resultCode && data != null) {
            int position = -1;
            if (REQUEST_BOOKMARK == requestCode) position = data.getIntExtra("BookmarkSentence", -1);
            else if (REQUEST_SEARCH == requestCode) position = data.getIntExtra("SearchSentence", -1);
            if (position >= 0) moveAndShow(position);
        } else if (REQUEST_BOOKMARK == requestCode) {
            showContent();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_content);

        Intent intent = getIntent();
        bookId = intent.getStringExtra("BookID");
        largeReading = intent.getBooleanExtra("LargeReading", false);
        int sentenceIndex = intent.getIntExtra("SentenceIndex", -1);
        leafIndex = intent.getIntExtra("LargeLeafIndex", -1);

        // Without a book id, the file named ReadingContentActivity is used.
        SharedPreferences bookPreferences = getSharedPreferences(bookId == null ? "ReadingContentActivity" : bookId,
                Context.MODE_PRIVATE);
        // Intent values take priority; -1 falls back to the saved position, then to 0.
        if (sentenceIndex < 0) sentenceIndex = bookPreferences.getInt("LastSentence", 0);
        if (leafIndex < 0) leafIndex = bookPreferences.getInt("LastLeaf", 0);

        cursor = largeReading ? AudioCursor.getInstance() : TextCursor.getInstance();
        // Content counts as loaded only if the cursor is ready and, for audio, the section exists
        // or, for text, the book has sentences. Audio first moves to sentence 0 of the section,
        // then to the requested sentence.
        if (cursor.isReady()) {
            if (largeReading) {
                contentLoaded = ((AudioCursor) cursor).setSection(leafIndex);
                cursor.isMarked(0);
            } else {
                contentLoaded = cursor.getTotal() > 0;
            }
            cursor.isMarked(sentenceIndex);
        }

        // 書籤資料庫, 書籤目錄畫面經由 getInstance() 使用同一個
        if (largeReading) {
            largeBookmarkStore = new BookmarkStore(this, getString(R.string.reading_ex_bookmark_db));
            largeBookmarkStore.open();
        } else {
            pageBookmarkStore = new BookmarkManager(this, getString(R.string.reading_bookmark_db));
            pageBookmarkStore.open();
        }

        // The word-level type is stored once for all books and drives both the level icon and the
        // highlighting.
        scrollPosition = getSharedPreferences("ReadingContentActivity", Context.MODE_PRIVATE)
                .getInt("LastWordLevelType", 0);
        loadSettings();

        webView = findViewById(R.id.content_webview);
        playButton = findViewById(R.id.btn_play);

        ImageButton levelButton = findViewById(R.id.btn_word_level);
        if (levelButton != null) {
            int[] levelIcons = {R.drawable.level_bt_freq, R.drawable.level_bt_gept, R.drawable.level_bt_ceec,
                    R.drawable.level_bt_toeic, R.drawable.level_bt_member};
            // Clamped to the five icons: a stored 7 shows the last icon and -1 the first.
            levelButton.setBackgroundResource(levelIcons[Math.min(Math.max(scrollPosition, 0), levelIcons.length - 1)]);
            levelButton.setOnClickListener(new WordLevelButtonListener(this, levelButton));
        }

        setClick(R.id.btn_back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setClick(R.id.btn_previous_sentence, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveAndShow(cursor.getCount() - 1);
            }
        });
        setClick(R.id.btn_next_sentence, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveAndShow(cursor.getCount() + 1);
            }
        });
        setClick(R.id.btn_play, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (playing) stopPlaying();
                else playSentence();
            }
        });
        setClick(R.id.btn_sleep, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SleepTimeDialog dialog = new SleepTimeDialog();
                Bundle arguments = new Bundle();
                arguments.putInt("SleepTimeKey", sleepMinutes);
                dialog.setArguments(arguments);
                dialog.setListener(ReadingContentActivity.this);
                dialog.show(getFragmentManager(), "SleepTimeDialog");
            }
        });
        setClick(R.id.btn_speech, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SpeechDialogFragment dialog = new SpeechDialogFragment();
                dialog.setSentence(plainText(cursor.getCurrent()));
                dialog.setNavigator(ReadingContentActivity.this);
                dialog.show(getFragmentManager(), "SpeechDialogFragment");
            }
        });
        setClick(R.id.btn_lookup, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLookupDialog();
            }
        });
        setClick(R.id.btn_bookmark, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleBookmark();
            }
        });
        setClick(R.id.btn_bookmark_index, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(ReadingBookmarkActivity.class, REQUEST_BOOKMARK);
            }
        });
        setClick(R.id.btn_search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(ReadingSearchActivity.class, REQUEST_SEARCH);
            }
        });
        setClick(R.id.btn_setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(ReadingSettingActivity.class, REQUEST_SETTING);
            }
        });
        setClick(R.id.btn_help, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openScreen(IcrtHelpActivity.class, 0);
            }
        });
        setClick(R.id.btn_explain, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reachable only while showContent has enabled the button, which needs a non-empty
                // explanation.
                Intent intent = new Intent(ReadingContentActivity.this, ReadingExplainActivity.class);
                intent.putExtra("ExplainText", cursor.getCurrent().explanation);
                startActivity(intent);
            }
        });
        setClick(R.id.btn_note, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ReadingContentActivity.this, NosTextActivity.class);
                intent.putExtra("ContentKey", cursor.getCurrent().note);
                intent.putExtra("BookID", bookId);
                startActivity(intent);
            }
        });

        // The rewarded ad is offered only once content has opened; on failure a dialog closes the
        // screen.
        if (contentLoaded) {
            showContent();
            offerRewardedAd();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.msg_fail_to_open_content);
            builder.setCancelable(false);
            builder.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    finish();
                }
            });
            builder.create().show();
        }
    }

    boolean hasValidReward() {
        // A license makes offerRewardedAd skip loading the ad.
        return LicenseCheck.isLicensed(this);
    }

    private void offerRewardedAd() {
        if (hasValidReward()) return;
        // Once the ad loads, the user is asked; OK hands this activity to RewardAdDialogListener,
        // and a load failure does nothing.
        rewardedAd = RewardedAdHelper.loadRewardedAd(this, getString(R.string.icrt_rewarded_ad_id),
                new RewardedAdHelper.RewardedAdListener() {
            @Override
            public void onAdLoaded(Context context) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ReadingContentActivity.this);
                builder.setMessage(R.string.msg_watch_rewarded_ad);
                builder.setPositiveButton(R.string.ok,
                        new RewardAdDialogListener(ReadingContentActivity.this, ReadingContentActivity.this));
                builder.setNegativeButton(R.string.cancel, null);
                builder.create().show();
            }

            @Override
            public void onAdFailed(Context context, int errorCode) {
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Position and read flags are saved on every pause, before the activity can be destroyed.
        saveReadingPosition();
    }

    @Override
    protected void onDestroy() {
        // Stops polling and the sleep timer before releasing the player, then closes the bookmark
        // store opened in onCreate.
        stopPlaying();
        releasePlayer();
        if (largeBookmarkStore != null) largeBookmarkStore.close();
        if (pageBookmarkStore != null) pageBookmarkStore.close();
        super.onDestroy();
    }
}
