/*
 * Shows a spelling-practice dialog for one word set by setWord before the dialog is shown. The
 * question shows only the word's first and last letters, with each letter between them replaced by
 * an underscore. The typed answer is checked case-insensitively, with a second try that ignores
 * periods, and a right or wrong image is shown. The word is saved in the instance state so a
 * recreated dialog can restore it. The pronounce button only forwards to a listener supplied by
 * the host.
 */
package tw.com.renberio.icrtmebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

public class SpellingDialog extends DialogFragment {
    public interface PronounceListener {
        void onPronounce();
    }
    private String word;
    /**
     * Not written to the saved state, so after the dialog is recreated it stays null until set
     * again, and the pronounce button then does nothing.
     */
    private PronounceListener pronounceListener;
    public void setWord(String word) {
        this.word = word;
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("word", word);
    }
    public void setPronounceListener(PronounceListener listener) {
        pronounceListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // A word set through setWord wins over the saved copy; the bundle is read only when the
        // field is still empty.
        if(word == null && savedInstanceState != null)
            word = savedInstanceState.getString("word");
        final Dialog dialog;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater(); // 取得Android佈局裝置 (LayoutInflater)，此部分為透過佈局檔來實作
        final RelativeLayout layout = (RelativeLayout) inflater.inflate(R.layout.layout_spelling_practice, null);
        builder.setView(layout);    //  提供裝載佈局單元
        builder.setTitle(getResources().getString(R.string.spelling_practice));
        dialog = builder.create();
        if(layout != null) {
            ImageButton btnClose = (ImageButton) layout.findViewById(R.id.spelling_btn_close);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    SpellingDialog.this.dismiss();
                }
            });
            ImageButton btnClear = (ImageButton) layout.findViewById(R.id.spelling_btn_clear);
            btnClear.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing hides the earlier verdict as well as emptying the field, so no
                    // stale mark stays next to a new answer.
                    ImageView imageView = (ImageView)layout.findViewById(R.id.image_answer_feedback);
                    if(imageView != null)
                        imageView.setVisibility(View.INVISIBLE);
                    EditText editText = (EditText)layout.findViewById(R.id.edittext_answer);
                    if(editText != null)
                        editText.getText().clear();
                }
            });
            ImageButton btnAnswer = (ImageButton) layout.findViewById(R.id.spelling_btn_answer);
            btnAnswer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ImageView imageView = (ImageView)layout.findViewById(R.id.image_answer_feedback);
                    if(imageView == null)
                        return;
                    EditText editText = (EditText)layout.findViewById(R.id.edittext_answer);
                    if(editText == null)
                        return;
                    String answer = editText.getText().toString().trim();
                    boolean bc = false;

                    // An exact match ignoring case counts as correct.
                    if(answer.compareToIgnoreCase(word) == 0)
                        bc = true;
                    else {
                        // Periods are stripped from both sides, so "U.S.A." against "usa" becomes
                        // "USA" against "usa" and is accepted.
                        String noDotAnswer = answer.replaceAll("[.]", "");
                        String noDotQuestion = word.replaceAll("[.]", "");
                        if(noDotAnswer.compareToIgnoreCase(noDotQuestion) == 0)
                            bc = true;
                    }
                    if(bc)
                        imageView.setBackgroundResource(R.drawable.feedback_c);
                    else
                        imageView.setBackgroundResource(R.drawable.feedback_w);
                    // The image is made visible only after its background is set.
                    imageView.setVisibility(View.VISIBLE);
                }
            });
            ImageButton btnPronounce = (ImageButton) layout.findViewById(R.id.spelling_btn_pronounce);
            btnPronounce.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(pronounceListener != null)
                        pronounceListener.onPronounce();
                }
            });
            TextView textQuestion = (TextView)layout.findViewById(R.id.textview_question);
            if(textQuestion != null) {
                // Words shorter than two letters leave the question text as the layout defines it.
                if(word != null && word.length() >= 2) {
                    //  initialize question text
                    textQuestion.setText(String.format("%c%s%c",
                            word.charAt(0),
                            word.substring(1, word.length() - 1).replaceAll(".", "_"),
                            word.charAt(word.length() - 1)));
                }
            }
        }
        return dialog;
    }
}
