/*
 * Shows a word list passed through the intent as groups in an expandable list, with an optional
 * edit mode. onCreate reads the words, splits them into groups with WordGrouper, sorts the group
 * keys case-insensitively, and hands keys and groups to WordGroupAdapter, which starts in non-edit
 * mode. The edit and OK buttons swap visibility with each other and with the back button while
 * switching the adapter's edit mode. onPostCreate then expands the first group.
 */
package tw.com.renberio.icrtmebook;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class WordListActivity extends AppCompatActivity {
    private ExpandableListView expandableListView = null;
    private WordGroupAdapter groupAdapter = null;
    private HashMap<String, List<String>> groups = null;
    private List<String> groupKeys = null;
    private ImageButton editButton;
    private ImageButton okButton;
    private ImageButton backButton;
    private ArrayList<String> words;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_word_list);

        // The "WordArray" extra is expected to be a serialized ArrayList of strings; the cast is
        // unchecked.
        words = (ArrayList<String>)getIntent().getSerializableExtra("WordArray");
        // Decides only whether the edit button is shown; it defaults to false when the extra is
        // absent.
        boolean editMode = getIntent().getBooleanExtra("EnableEdit", false);

        // Set up the title.
        TextView textView = (TextView)findViewById(R.id.textview_title);
        if (textView != null) {
            String title = getIntent().getStringExtra("WordListTitle");
            // A missing or empty title leaves the layout's own title text.
            if (title != null && title.length() > 0) {
                textView.setText(title);
            }
        }

        // Group words.
        WordGrouper grouper = new WordGrouper(words);
        groups = grouper.groupWords();
        // When groupWords returns null, groupKeys also stays null and the adapter receives both as
        // null.
        if (groups != null) {
            // Get group keys.
            List<String> keys = new ArrayList<String>(groups.keySet());
            // Case-insensitive ordering puts "apple" before "Banana", which a plain compareTo
            // would reverse.
            Collections.sort(keys, new Comparator<String>() {
                @Override
                public int compare(String s, String t1) {
                    return s.compareToIgnoreCase(t1);
                }
            });
            groupKeys = keys;
        }

        // Set up expandable list view.
        expandableListView = (ExpandableListView)findViewById(R.id.expandableListView);
        if (expandableListView != null) {
            groupAdapter = new WordGroupAdapter(this, groupKeys, groups);
            // The list always opens in view mode, whatever EnableEdit says.
            groupAdapter.setEditMode(false);
            expandableListView.setAdapter(groupAdapter);
        }

        // Set up edit button.
        editButton = (ImageButton)findViewById(R.id.btn_edit);
        if (editButton != null) {
            editButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // While editing, edit and back are hidden so OK is the only way out of edit
                    // mode; INVISIBLE keeps their layout space.
                    editButton.setVisibility(View.INVISIBLE);
                    if (okButton != null) okButton.setVisibility(View.VISIBLE);
                    if (backButton != null) backButton.setVisibility(View.INVISIBLE);
                    if (groupAdapter != null) {
                        groupAdapter.setEditMode(true);
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // Set up ok button.
        okButton = (ImageButton)findViewById(R.id.btn_ok);
        if (okButton != null) {
            // OK stays hidden until edit mode is entered.
            okButton.setVisibility(View.INVISIBLE);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    okButton.setVisibility(View.INVISIBLE);
                    if (editButton != null) editButton.setVisibility(View.VISIBLE);
                    if (backButton != null) backButton.setVisibility(View.VISIBLE);
                    if (groupAdapter != null) {
                        groupAdapter.setEditMode(false);
                        groupAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
        // Set up back button.
        backButton = (ImageButton)findViewById(R.id.bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // expand the first group.
        if (expandableListView != null) expandableListView.expandGroup(0);
    }
}
