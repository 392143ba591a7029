package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.AudioCursor;
import tw.com.renberio.mebookv3.TextCursor;
import tw.com.renberio.mebookv3.AbstractBookData.TimeCode;

public class ReadingSearchActivity extends AppCompatActivity {
    private boolean largeReading;
    private int leafIndex = 0;

    private ListView listView;
    private EditText searchEdit;

    private SearchResultAdapter adapter;

    private void runSearch(String text) {
        ArrayList<TimeCode> results = null;
        if (largeReading) {
            results = AudioCursor.getInstance().search(text, leafIndex);
        }
        else {
            results = TextCursor.getInstance().search(text);
        }
        adapter.setResults(results);
        adapter.setKeyword(text);
        adapter.notifyDataSetChanged();

        if (results == null || results.size() == 0) {
            Resources resources = getResources();
            String message = String.format(resources.getString(R.string.msg_search_not_found), text);
            AppUtils.showMessage(this, message);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reading_search);

        Intent intent = getIntent();
        largeReading = intent.getBooleanExtra("LargeReading", false);
        if (largeReading) {
            leafIndex = intent.getIntExtra("LargeLeafIndex", 0);
        }

        // setup title
        TextView textView = (TextView) findViewById(R.id.textview_title);
        if (textView != null) {
            textView.setText(getString(largeReading ? R.string.search_in_article : R.string.search));
        }

        adapter = new SearchResultAdapter(this, largeReading);

        // setup listView
        listView = (ListView) findViewById(R.id.listview_search_result);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TimeCode time = adapter.getItem(position);
                    // return to reading content
                    Intent intent = new Intent();
                    intent.putExtra("SearchSentence", time.sentenceId);
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        searchEdit = (EditText) findViewById(R.id.search_edit_text);
        if (searchEdit != null) {
            searchEdit.setText("");

            // show virtual keyboard
            searchEdit.requestFocus();
            searchEdit.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(searchEdit, InputMethodManager.SHOW_IMPLICIT);
                }
            }, 50);

            searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                        String text = v.getText().toString().trim();
                        runSearch(text);
                    }
                    return false;
                }
            });
        }

        ImageButton button = (ImageButton) findViewById(R.id.btn_back);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
