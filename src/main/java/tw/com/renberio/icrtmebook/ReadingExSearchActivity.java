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
import tw.com.renberio.mebookv3.AbstractBookData.TimeCode;

public class ReadingExSearchActivity extends AppCompatActivity {
    private String bookId;

    private ListView listView;
    private EditText searchEdit;

    private SearchResultAdapter adapter;

    private void runSearch(String text) {
        ArrayList<TimeCode> results = new  ArrayList<>();
        final AudioCursor book = AudioCursor.getInstance();
        final int count = book.getSectionCount();
        for (int i = 0; i < count; i++) {
            ArrayList<TimeCode> items = book.search(text, i);
            if (items.size() > 0) results.addAll(items);
        }
        adapter.setResults(results);
        adapter.setKeyword(text);
        adapter.notifyDataSetChanged();

        if (results.size() == 0) {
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
        bookId = intent.getStringExtra("BookID");

        // setup title
        TextView textView = (TextView) findViewById(R.id.textview_title);
        if (textView != null) {
            textView.setText(getString(R.string.search_in_book));
        }

        adapter = new SearchResultAdapter(this, true);

        // setup listView
        listView = (ListView) findViewById(R.id.listview_search_result);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TimeCode time = adapter.getItem(position);
                    if (time == null) return;

                    // jump to reading content
                    Intent intent = new Intent(ReadingExSearchActivity.this, ReadingContentActivity.class);
                    Bundle data = new Bundle();
                    data.putString("BookID", bookId);
                    data.putString("BookDeliveryID", null);
                    data.putBoolean("LargeReading", true);
                    data.putInt("SentenceIndex", time.sentenceId);
                    data.putInt("LargeLeafIndex", time.sourceId);
                    intent.putExtras(data);
                    startActivity(intent);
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
