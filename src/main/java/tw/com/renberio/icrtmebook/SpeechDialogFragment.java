/*
 * Shows one sentence in a dialog, records the user's speech with Android's SpeechRecognizer, and
 * colors the sentence to show what was heard. The microphone button checks the RECORD_AUDIO
 * permission and calls startListening, which replaces any earlier recognizer and registers this
 * fragment as its listener. The recognizer callbacks then drive the UI: onBeginningOfSpeech
 * disables the buttons, onRmsChanged steps the recording animation, onEndOfSpeech and onError
 * restore the display, and onResults hands the candidate transcripts to highlightMatches. The host
 * supplies the sentence and a SentenceNavigator through the setters; onCreateDialog reads the
 * sentence when it builds the dialog, so setSentence must be called before the dialog is shown.
 * The prev and next buttons replace the shared sentence field that highlighting reads.
 */
package tw.com.renberio.icrtmebook;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Calendar;

/**
 * The fragment is its own RecognitionListener, so every recognizer created in startListening
 * reports back to the callback methods below.
 */
public class SpeechDialogFragment extends DialogFragment implements RecognitionListener {
    /**
     * speakSentence is called by the speak button; previousSentence and nextSentence return the
     * new sentence text, and null or empty means there is none, which the dialog reports with a
     * message.
     */
    public interface SentenceNavigator {
        public void speakSentence();

        public String previousSentence();
        public String nextSentence();
    }

    /**
     * The sentence currently shown and matched against; the prev and next buttons replace it, and
     * highlightMatches reads it.
     */
    private String sentence;
    private SentenceNavigator navigator;

    private TextView sentenceView;
    private TextView hintView;
    private ImageButton micButton;
    private ImageView feedbackView;
    private ImageButton speakButton;
    private ImageButton prevButton;
    private ImageButton nextButton;

    /**
     * Animation frame index, kept in 0..3 by onRmsChanged; updateFeedbackIcon ignores any other
     * value.
     */
    private int micFrame = 0;
    /**
     * Time in milliseconds of the last frame change; it is reset when speech begins.
     */
    private long lastRmsTime;
    /**
     * Passed to AppUtils.splitWords when the key words are extracted; this class only reads it.
     */
    private boolean fuzzyMatch = false;
    /**
     * Only one recognizer is held at a time: startListening destroys the previous one before
     * creating another, and onDestroy releases the last.
     */
    private SpeechRecognizer recognizer;

    /**
     * Shows the recording feedback image for the current animation frame.
     */
    private void updateFeedbackIcon() {
        // Returns early if onCreateDialog has not yet found the view.
        if (feedbackView == null) {
            return;
        }

        // Frames 0 to 3 map to four drawables; any other value leaves the current image unchanged.
        int resId = 0;
        if (0 == micFrame) {
            resId = R.drawable.speech_bt_005a;
        } else if (1 == micFrame) {
            resId = R.drawable.speech_bt_005b;
        } else if (2 == micFrame) {
            resId = R.drawable.speech_bt_005c;
        } else if (3 == micFrame) {
            resId = R.drawable.speech_bt_005d;
        } else {
            return;
        }

        feedbackView.setBackgroundResource(resId);
    }

    /**
     * Highlights the key words of the sentence and the words of the best matching recognition result.
     */
    private void highlightMatches(ArrayList<String> sentences) {
        if (hintView != null) {
            hintView.setText(R.string.speech_recognition_microphone_hint2);
        }

        // Missing or empty results, or an empty sentence, leave the plain text untouched.
        if (null == sentences || 0 == sentences.size() || null == sentence || 0 == sentence.length()) {
            return;
        }

        // Key words come from the sentence with its parenthesized parts removed; they are compared
        // case-insensitively with both the sentence and the recognized tokens.
        ArrayList<String> keyWords = AppUtils.splitWords(AppUtils.removeParentheses(sentence), fuzzyMatch);
        if (null == keyWords || 0 == keyWords.size()) {
            return;
        }

        // Searches run on a lowercased copy, and the indices they return place the spans on the
        // original-case text.
        SpannableString spannable = new SpannableString(sentence);
        final String source = sentence.toLowerCase();

        // highlight all words in sentence text view, searching each one after the previous match
        int fromIndex = 0;
        // fromIndex carries over from one key word to the next, so a key word that occurs only
        // before the previous match is not colored.
        for (String keyWord:keyWords) {
            String key = keyWord.toLowerCase();
            while (true) {
                int foundIndex = source.indexOf(key, fromIndex);
                if (foundIndex < 0) {
                    break;
                }

                // A hit is skipped as mid-word when it starts with a letter or digit and the
                // character before it is of the same kind. Example: in "concat cat", key "cat" is
                // first found at 3 after 'n', so it is skipped and fromIndex becomes 6; the next
                // hit, at 7 after a space, is colored 7..10. A hit at index 0 is always accepted,
                // and only the preceding character is checked.
                boolean found = false;
                do {
                    if (foundIndex < 1) {
                        break;
                    }

                    char ch1 = source.charAt(foundIndex);
                    if (ch1 >= 'a' &&  ch1 <= 'z') {
                        ch1 = source.charAt(foundIndex - 1);
                        if (ch1 >= 'a' && ch1 <= 'z') {
                            found = true;
                            break;
                        }
                    } else if (ch1 >= '0' && ch1 <= '9') {
                        ch1 = source.charAt(foundIndex - 1);
                        if (ch1 >= '0' && ch1 <= '9') {
                            found = true;
                            break;
                        }
                    }
                } while (false);

                fromIndex = foundIndex + key.length();
                if (found) {
                    continue;
                }

                // Gray marks the first accepted hit of each key word; the break then moves on to
                // the next key word.
                ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFFC0C0C0);
                spannable.setSpan(colorSpan, foundIndex, fromIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                break;
            }
        }

        // get matched recognized sentence
        final int keyLength = keyWords.size();
        // messages ends up as the tokens of the first transcript that matches every key word,
        // otherwise the transcript with the most matches; it stays null if no transcript matches
        // any key word.
        String[] messages = null;
        if (keyLength > 0) {
            int matchLength = -1;
            for(String message:sentences) {
                String[] tokens = message.split(" ");

                // Key words are matched in order. For each token the scan moves forward from
                // keyIndex to the first equal key word. If none is found, keyIndex goes back to
                // just after the last matched key word. Example: keys [i, like, tea] and tokens
                // [i, love, tea]: "i" matches key 0, "love" runs past the end and resets to key 1,
                // and "tea" matches key 2, so count is 2.
                int keyIndex = 0;
                int lastKeyIndex = -1;
                int count = 0;
                for(int i = 0; i < tokens.length; ) {
                    // Once every key word has been consumed, the remaining tokens are ignored.
                    if (keyIndex >= keyLength) {
                        break;
                    }

                    String token = tokens[i];
                    while (0 != token.compareToIgnoreCase(keyWords.get(keyIndex))) {
                        if (++keyIndex >= keyLength) {
                            break;
                        }
                    }

                    if (keyIndex >= keyLength) {
                        //not found, then go to next token
                        if (lastKeyIndex >= 0) {
                            keyIndex = lastKeyIndex + 1;
                        } else {
                            keyIndex = 0;
                        }
                        i++;
                        continue;
                    }

                    count++;
                    lastKeyIndex = keyIndex;
                    i++;
                    keyIndex++;
                }

                // A transcript that matches every key word wins at once, even over later
                // transcripts.
                if (count == keyLength) {
                    messages = tokens;
                    break;
                }

                // The strict comparison keeps the earlier transcript on a tie, and a transcript
                // with no matches is never chosen.
                if (count > 0 && count > matchLength) {
                    messages = tokens;
                    matchLength = count;
                }
            }
        }

        // Each token of the chosen transcript is colored green at its first accepted hit after the
        // previous token's match, using the same mid-word test; a token not found in the sentence
        // leaves fromIndex unchanged.
        if (messages != null && messages.length > 0) {
            fromIndex = 0;
            for(String message:messages) {
                message = message.toLowerCase();
                while (true) {
                    int foundIndex = source.indexOf(message, fromIndex);
                    if (foundIndex < 0) {
                        break;
                    }

                    boolean found = false;
                    do {
                        if (foundIndex < 1) {
                            break;
                        }

                        char ch1 = source.charAt(foundIndex);
                        if (ch1 >= 'a' &&  ch1 <= 'z') {
                            ch1 = source.charAt(foundIndex - 1);
                            if (ch1 >= 'a' && ch1 <= 'z') {
                                found = true;
                                break;
                            }
                        } else if (ch1 >= '0' && ch1 <= '9') {
                            ch1 = source.charAt(foundIndex - 1);
                            if (ch1 >= '0' && ch1 <= '9') {
                                found = true;
                                break;
                            }
                        }
                    } while (false);

                    fromIndex = foundIndex + message.length();
                    if (found) {
                        continue;
                    }

                    ForegroundColorSpan colorSpan = new ForegroundColorSpan(0xFF00A41E);
                    spannable.setSpan(colorSpan, foundIndex, fromIndex, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    break;
                }
            }
        }

        // The text is replaced even when no transcript matched, so the gray key-word marks still
        // appear.
        sentenceView.setText(spannable);
    }
    
    /**
     * Start recognition in background.
     */
    private void startListening() {
        // Free-form US English recognition, asking for up to six alternative transcripts, all of
        // which reach highlightMatches through onResults.
        final Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en-US");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 6);

        // Destroying the earlier recognizer first means a second tap on the microphone does not
        // leave two sessions calling back into this fragment.
        if (recognizer != null) {
            recognizer.destroy();
        }
        final SpeechRecognizer sr = SpeechRecognizer.createSpeechRecognizer(getActivity());
        recognizer = sr;
        sr.setRecognitionListener(this);
        sr.startListening(intent);

        if (feedbackView != null) {
            feedbackView.setVisibility(View.VISIBLE);
        }
        // The animation restarts at frame 0 and is advanced by onRmsChanged.
        micFrame = 0;
        updateFeedbackIcon();
    }

    public void setSentence(String sentence) {
        this.sentence = sentence;
    }

    public void setNavigator(SentenceNavigator navigator) {
        this.navigator = navigator;
    }

    @Override
    public void onBeginningOfSpeech() {
        // Starting the timer here makes the first frame change wait 300 ms after speech begins.
        // Disabling speak, prev and next keeps the sentence from changing while the user talks.
        lastRmsTime = Calendar.getInstance().getTimeInMillis();
        if (hintView != null) {
            hintView.setText(R.string.speech_recognition_recording);
        }
        if (speakButton != null) {
            speakButton.setEnabled(false);
        }
        if (prevButton != null) {
            prevButton.setEnabled(false);
        }
        if (nextButton != null) {
            nextButton.setEnabled(false);
        }
    }

    @Override
    public void onBufferReceived(byte[] buffer) {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The layout must contain textview_sentence, because it is used without a null check; the
        // other views are optional.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_reading_speech_recognition, null);
        builder.setView(layout);
        final AlertDialog dialog = builder.create();

        sentenceView = (TextView)layout.findViewById(R.id.textview_sentence);
        // Lets the user scroll a sentence that is longer than the view.
        sentenceView.setMovementMethod(new ScrollingMovementMethod());
        sentenceView.setText(sentence);

        hintView = (TextView)layout.findViewById(R.id.textview_microphone_hint);
        micButton = (ImageButton)layout.findViewById(R.id.content_btn_microphone);
        if (micButton != null) {
            micButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Resetting to the plain sentence clears the colors of the previous attempt
                    // before a new recording starts.
                    sentenceView.setText(sentence);

                    // Recording starts only if RECORD_AUDIO is already granted; otherwise a
                    // message is shown and no permission request is made here.
                    boolean isRecordAllowed = (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED);
                    if (isRecordAllowed) {
                        startListening();
                    } else {
                        AppUtils.showMessage(getActivity(), R.string.msg_no_permission_to_start_speech_recognition);
                    }
                }
            });
        }
        feedbackView = (ImageView)layout.findViewById(R.id.image_recording_feedback);

        speakButton = (ImageButton)layout.findViewById(R.id.content_btn_speak_voc);
        if (speakButton != null) {
            speakButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigator != null) {
                        navigator.speakSentence();
                    }
                }
            });
        }

        prevButton = (ImageButton)layout.findViewById(R.id.content_btn_speech_prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigator != null) {
                        // The local variable shadows the field, hence the qualified assignment; a
                        // null or empty result keeps the current sentence and shows a message.
                        String sentence = navigator.previousSentence();
                        if (null != sentence && sentence.length() > 0) {
                            SpeechDialogFragment.this.sentence = sentence;
                            sentenceView.setText(SpeechDialogFragment.this.sentence);
                        } else {
                            AppUtils.showMessage(getActivity(), R.string.msg_cannot_speech_recognition_for_previous_sentence);
                        }
                    }
                }
            });
        }

        nextButton = (ImageButton)layout.findViewById(R.id.content_btn_speech_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (navigator != null) {
                        String sentence = navigator.nextSentence();
                        if (null != sentence && sentence.length() > 0) {
                            SpeechDialogFragment.this.sentence = sentence;
                            sentenceView.setText(SpeechDialogFragment.this.sentence);
                        } else {
                            AppUtils.showMessage(getActivity(), R.string.msg_cannot_speech_recognition_for_next_sentence);
                        }
                    }
                }
            });
        }

        ImageButton closeButton = (ImageButton)layout.findViewById(R.id.btn_back);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpeechDialogFragment.this.dismiss();
                }
            });
        }

        return dialog;
    }

    @Override
    public void onDestroy() {
        // Releasing the recognizer here stops its callbacks from reaching views of a destroyed
        // fragment, and clearing the field prevents a second destroy.
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onEndOfSpeech() {
        // Hides the animation and enables the buttons again; the hint is left for onResults or
        // onError to set.
        if (feedbackView != null) {
            feedbackView.setVisibility(View.GONE);
        }
        if (speakButton != null) {
            speakButton.setEnabled(true);
        }
        if (prevButton != null) {
            prevButton.setEnabled(true);
        }
        if (nextButton != null) {
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onError(int error) {
        // Hides the animation and restores the idle hint so the user can tap the microphone again.
        if (feedbackView != null) {
            feedbackView.setVisibility(View.GONE);
        }
        if (hintView != null) {
            hintView.setText(R.string.speech_recognition_microphone_hint2);
        }
    }

    @Override
    public void onEvent(int eventType, Bundle params) {
    }

    @Override
    public void onPartialResults(Bundle partialResults) {
    }

    @Override
    public void onReadyForSpeech(Bundle params) {
    }

    @Override
    public void onResults(Bundle results) {
        if (feedbackView != null) {
            feedbackView.setVisibility(View.GONE);
        }

        // All alternative transcripts are passed on, and highlightMatches picks the best one; the
        // hint switches to the result message afterwards.
        ArrayList<String> matches = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        highlightMatches(matches);
        if (hintView != null) {
            hintView.setText(R.string.speech_recognition_microphone_hint3);
        }
    }

    @Override
    public void onRmsChanged(float rmsdB) {
        // Works as a timer rather than a level meter: rmsdB is ignored and the frame advances at
        // most once per 300 ms of callbacks. Example: with callbacks arriving every 100 ms, frames
        // go 0, 1, 2, 3, 0, changing on every third callback.
        long now = Calendar.getInstance().getTimeInMillis();
        long duration = now - lastRmsTime;
        if (duration > 300) {
            micFrame = (micFrame + 1) % 4;
            lastRmsTime = now;
            updateFeedbackIcon();
        }
    }
}
