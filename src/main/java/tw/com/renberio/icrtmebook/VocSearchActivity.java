/*
 * Shows every catalog name in a list, scrolls the list to the first name that starts with what the
 * user types, and opens a tapped word in VocContentActivity. The words field is filled once in
 * onCreate and is shared by the search, the click handler and the inner adapter, which reads the
 * field directly instead of keeping its own copy. A tap resolves the word to its catalog node and
 * gathers all words of that node's parent unit from the dictionary database. It then finds the
 * word's index in that unit list and passes the unit name, index and word list in the launch
 * intent.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.Node;
import tw.com.ralvotra.utility.DictionaryDatabase;

public class VocSearchActivity extends AppCompatActivity {
    /**
     * Starts empty, so the adapter and the search see zero words until onCreate replaces it with
     * the catalog names.
     */
    private ArrayList<String> words = new ArrayList<>();
    private ListView listView;
    private WordListAdapter adapter;
    private EditText inputEditText;

    // find the word that matches the input string and move it to the first visible item
    private void selectMatchingWord(String s) {
        // Empty input or an empty list leaves the current scroll position unchanged.
        if(s == null || s.length()==0 || words == null || words.size()==0)
            return;

        s = s.toLowerCase(); // convert to lower case

        // search word list
        int matchIndex = -1;
        // Linear scan in list order, so the first prefix match wins: typing "ap" with words
        // ["Apple", "apricot"] lowercases both sides and selects index 0.
        for(int i=0; i<words.size(); i++) {
            String cWord = words.get(i).toLowerCase();
            if(cWord.startsWith(s)) {  // find a word that matches the string
                matchIndex = i;
                break;
            }
        }

        // With no match the list stays where it was instead of jumping.
        if(-1 == matchIndex) return;

        // setSelection brings the matched row to the top of the visible list.
        listView.setSelection(matchIndex);
    }

    /**
     * The position is the tapped row's index in words, and every failed lookup below returns
     * without opening anything.
     */
    private void openWord(int position) {
        // check parameters in case it is null
        if(words == null || words.size()==0 || position<0 || position >= words.size())
            return;

        String selectedWord = words.get(position);

        if(selectedWord == null || selectedWord.length()==0)
            return;

        // get the related node from catalog
        Node nd = CatalogManager.getInstance().getNode(selectedWord);
        if(null == nd) return;

        // get database instance and get the words in unit
        DictionaryDatabase db = DictionaryDatabase.getInstance();

        // The index sent to the content screen counts within this unit list, not within the full
        // catalog list.
        ArrayList<String> wordArray = db.collectWords(nd.parent);

        if(null == wordArray)   return;

        String unitName = db.getEntryName(nd.parent); // unit name

        // search position to move
        int count=0;
        int moveIndex = -1;
        // count-1 is the index of the current element: for wordArray ["cat", "Dog", "egg"] and
        // selected "dog", the match happens when count is 2, so moveIndex is 1.
        for(String string: wordArray) {
            count++;
            if(selectedWord.compareToIgnoreCase(string)==0) {
                moveIndex = count-1;
                break;
            }
        }

        // A word missing from its own unit's list opens nothing.
        if(-1 == moveIndex)  return;

        // send page content information to content page
        Intent webIntent = new Intent(this, VocContentActivity.class);
        webIntent.putExtras(getWordParameters(unitName, moveIndex, wordArray));
        startActivity(webIntent);
    }

    /**
     * Packs the extras under the keys the launched content screen receives, with the word list
     * stored as a Serializable ArrayList.
     */
    private Bundle getWordParameters(String name, int index, ArrayList<String> array) {
        Bundle bundle = new Bundle();
        bundle.putString("UnitName", name);
        bundle.putInt("ContentMode", 0);
        bundle.putSerializable("WordArray", array);
        bundle.putInt("WordIndex", index);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_search);

        // get word array
        words = CatalogManager.getInstance().getNames();

        // add list item to list view
        listView = (ListView)findViewById(R.id.listview1);
        // Created after words is loaded, so the first getCount already sees the catalog names.
        adapter = new WordListAdapter(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openWord(position);
            }
        });

        // input editor
        inputEditText = (EditText)findViewById(R.id.edittext_input);
        if(null != inputEditText) {
            // The text is cleared before the watcher is attached, so this reset does not start a
            // search.
            inputEditText.setText("");
            inputEditText.requestFocus();
            inputEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Trimmed input that is empty, as after deleting everything or typing only
                    // spaces, returns without moving the list.
                    String input = s.toString().trim();
                    if(null == input || input.length()<=0)
                        return;

                    selectMatchingWord(input);
                }
            });
        }

        // back button
        ImageButton backButton = (ImageButton)findViewById(R.id.catalog_bt_back);
        if(null != backButton) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    // word list adapter
    public class WordListAdapter extends BaseAdapter {

        // adapter member variables
        private final Context context;

        /**
         * The context is used only to inflate row layouts.
         */
        WordListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (words == null)
                return 0;
            return words.size();
        }

        @Override
        public String getItem(int position) {
            // Returns null when there is no list, and getView then sets null as the row text.
            if (words == null)
                return null;
            return words.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled: a layout is inflated only when the list has no old view to reuse,
            // and the text is rebound on every call.
            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                convertView = inflater.inflate(R.layout.list_cell_voc_search, parent, false);
            }

            String word = getItem(position);

            TextView textView = (TextView) convertView.findViewById(R.id.textview_word);
            if (textView != null)
                textView.setText(word);

            return convertView;
        }
    }
}
