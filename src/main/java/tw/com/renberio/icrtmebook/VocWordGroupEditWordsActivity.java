/*
 * Lets the user choose which words from a supplied list belong to a named group, and hands that
 * choice back to the launching activity. onCreate reads three intent extras: the group name, the
 * full word list and the current group members, which seed selectedWords. WordEditAdapter draws
 * each word with a familiarity icon looked up in WordDatabase and a radio button that toggles the
 * word's membership. The "all" button selects or clears every word. When anything was toggled, the
 * OK button returns the selected words joined by ";" along with the group name, then finishes.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.HashMap;

import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.WordDatabase;

public class VocWordGroupEditWordsActivity extends AppCompatActivity {
    private ListView listView = null;
    private WordEditAdapter adapter = null;
    private String groupName;
    private String[] allWords = null;
    /**
     * Used as a set: each selected word is stored as both key and value, so a word is selected
     * exactly when its key maps to a non-null value.
     */
    HashMap<String, String> selectedWords = new HashMap<String, String>();
    private ImageButton allButton = null;
    /**
     * Set by any radio toggle or "all" press, even when later presses restore the original
     * selection; only then does OK send a result.
     */
    private boolean modified = false;

    private boolean isWordSelected(String word) { return (selectedWords != null && selectedWords.size() != 0 && selectedWords.get(word) != null); }
    /**
     * Decides by count alone: with 5 words in allWords and 5 keys in the map it reports all
     * selected, without checking which keys they are.
     */
    private boolean isAllSelected() { return (allWords != null && selectedWords.size() == allWords.length); }
    /**
     * Shows the "none" image when everything is selected, since the next press clears, and the
     * "all" image otherwise; called after every change to the selection.
     */
    private void updateAllButton() {
        if (allButton != null) {
            if (isAllSelected()) {
                allButton.setBackgroundResource(R.drawable.voc_wordbook_bt_none);
            } else {
                allButton.setBackgroundResource(R.drawable.voc_wordbook_bt_all);
            }
        }
    }

    /**
     * Reads allWords and selectedWords straight from the enclosing activity, so changes made there
     * appear once notifyDataSetChanged redraws the rows.
     */
    public class WordEditAdapter extends BaseAdapter {

        private final Context context;

        public WordEditAdapter(Context context) { super(); this.context = context; }

        /**
         * Familiarity levels 1 to 7 map to the matching remember drawable; any other value,
         * including 0 for a word missing from the database, uses remember0.
         */
        private void setFamiliarityIcon(ImageView view, int familiarity) {
            if (view == null)
                return;
            view.setBackgroundResource((1 == familiarity) ? R.drawable.remember1
                    : ((2 == familiarity) ? R.drawable.remember2
                    : ((3 == familiarity) ? R.drawable.remember3
                    : ((4 == familiarity) ? R.drawable.remember4
                    : ((5 == familiarity) ? R.drawable.remember5
                    : ((6 == familiarity) ? R.drawable.remember6
                    : ((7 == familiarity) ? R.drawable.remember7 : R.drawable.remember0)))))));
        }

        @Override
        public int getCount() { return (allWords == null) ? 0 : allWords.length; }

        @Override
        public String getItem(int position) { if (allWords == null) return null; return allWords[position]; }

        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as is, and a new row is inflated only when none is
            // supplied.
            View cellView = convertView;
            if (null == cellView) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cellView  = inflater.inflate(R.layout.list_cell_voc_group_edit_word, parent, false);
            }

            String word = getItem(position);
            DataRecord record = WordDatabase.getInstance().getWord(word);
            // The record's type field is used as the familiarity level.
            int familiarity = (record == null) ? 0 : record.type;
            // Set word label.
            TextView textView = (TextView)cellView.findViewById(R.id.textview_word);
            if (textView != null) textView.setText(word);
            // Set familiarity.
            ImageView imageView = (ImageView)cellView.findViewById(R.id.image_familiarity);
            if (imageView != null) setFamiliarityIcon(imageView, familiarity);
            // Set button.
            final ImageButton radioButton = (ImageButton)cellView.findViewById(R.id.generic_btn_radio);

            if (radioButton != null) {
                // The tag carries this row's word so the click handler toggles the word currently
                // bound, even after the view is recycled for another position.
                radioButton.setTag(word);
                radioButton.setBackgroundResource((isWordSelected(word) ? R.drawable.bt_043b : R.drawable.bt_043a));
                radioButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String word = (String)view.getTag();
                        // Toggle the selection state.
                        if (null != selectedWords) {
                            modified = true;
                            // Only the tapped button's image is changed here, so the rest of the
                            // list is not redrawn; updateAllButton then keeps the "all" button in
                            // step, e.g. selecting the last unselected word switches it to "none".
                            if (selectedWords.get(word) != null) {
                                selectedWords.remove(word);
                                radioButton.setBackgroundResource(R.drawable.bt_043a);
                            } else {
                                selectedWords.put(word, word);
                                radioButton.setBackgroundResource(R.drawable.bt_043b);
                            }
                            updateAllButton();
                        }
                    }
                });
            }

            return cellView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_word_group_edit_words);

        Bundle bundle = getIntent().getExtras();
        groupName = bundle.getString("GroupNameKey");
        allWords = bundle.getStringArray("AllWordListKey");
        String[] wordNames = bundle.getStringArray("GroupWordListKey");
        // Without a member list the editor starts with nothing selected.
        if (wordNames != null) {
            for (String word : wordNames) {
                selectedWords.put(word, word);
            }
        }

        TextView textView = (TextView)findViewById(R.id.textview_title);
        if (textView != null) { textView.setText(groupName); }

        listView = (ListView)findViewById(R.id.listview1);
        adapter = new WordEditAdapter(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        // Row clicks are handled by an empty listener, so membership changes only through each
        // row's radio button.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            }
        });

        ImageButton button = (ImageButton)findViewById(R.id.wordbook_bt_ok);
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If nothing was toggled, no result is set, and the caller receives the
                    // default RESULT_CANCELED.
                    if (modified) {
                        // Return the modified word group to parent activity.
                        String groupWords = null;
                        // Joins selected words in allWords order: for allWords [a, b, c] with a
                        // and c selected the result is "a;c"; with none selected groupWords stays
                        // null and null is sent.
                        for (int i = 0; i < allWords.length; i++) {
                            String word = allWords[i];
                            if (isWordSelected(word)) {
                                if (null == groupWords) groupWords = word;
                                else groupWords += ";" + word;
                            }
                        }
                        Intent intent = new Intent();
                        intent.putExtra("GroupWordsReturn", groupWords);
                        intent.putExtra("GroupNameKey", groupName);
                        setResult(Activity.RESULT_OK, intent);
                    }
                    // End this activity.
                    finish();
                }
            });
        }

        // Add all.
        allButton = (ImageButton)findViewById(R.id.wordbook_bt_all);
        if (allButton != null) {
            // Sets the button image for the initial selection before any press.
            updateAllButton();
            allButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Pressing while everything is selected clears the selection; otherwise the
                    // map is rebuilt to hold every word in allWords.
                    if (isAllSelected()) {
                        selectedWords.clear();
                    } else {
                        selectedWords.clear();
                        if (allWords != null) {
                            for (int i = 0; i < allWords.length; i++) {
                                String w = allWords[i];
                                selectedWords.put(w, w);
                            }
                        }
                    }
                    updateAllButton();
                    // Update content.
                    modified = true;
                    // All rows are redrawn so each radio image matches the new selection.
                    adapter.notifyDataSetChanged();
                }
            });
        }

    }
}
