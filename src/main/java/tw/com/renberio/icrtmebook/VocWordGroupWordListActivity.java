/*
 * Shows the words of one word group, passed in as a string array with the group name, and lets the
 * user change the group before returning to the caller. WordAdapter draws each row from the shared
 * wordList, looking up familiarity in WordDatabase for the icon and bulb. Toggling a bulb writes
 * familiarity straight to the database. Deleting a row in edit mode, or clearing the group through
 * two dialogs, only changes the in-memory fields. Leaving through the back button or back key
 * calls finishWithResult, which sends those fields back when modified is set.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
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

import java.util.ArrayList;
import java.util.Arrays;

import tw.com.renberio.mebookv3.DataRecord;
import tw.com.renberio.mebookv3.WordDatabase;

public class VocWordGroupWordListActivity extends AppCompatActivity {
    /**
     * Null when the intent carries no word array or after the group is cleared; the adapter treats
     * null as an empty list.
     */
    private ArrayList<String> wordList = null;
    private String groupName;
    private WordAdapter adapter = null;
    private ListView listView = null;
    private ImageButton backButton = null;
    private ImageButton trashButton;
    private ImageButton editButton;
    /**
     * Set by a row deletion or a group clear; without it finishWithResult returns no result data.
     */
    private boolean modified = false;
    /**
     * Set only when the user picks clear in the second dialog; returned to the caller as a boolean
     * extra.
     */
    private boolean clearFromWordBook = false;
    /**
     * Decides whether each row's delete button is visible; flipped by the edit button.
     */
    private boolean editMode = false;
    /**
     * Words deleted in edit mode, in the order they were deleted.
     */
    private ArrayList<String> removedWords = new ArrayList<String>();
    /**
     * Value returned under "GroupWordsReturn": an empty string after a group clear, or the deleted
     * words joined by semicolons.
     */
    private String joinedWords;

    /**
     * Reads the activity's wordList and editMode directly, so any change to them shows after
     * notifyDataSetChanged.
     */
    public class WordAdapter extends BaseAdapter {

        private final Context context;

        public WordAdapter(Context context) { super(); this.context = context; }

        /**
         * Familiarity 1 to 7 selects the matching remember icon; any other value, including 0,
         * negatives or 9, falls through to remember0.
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
        public int getCount() { return (wordList == null) ? 0 : wordList.size(); }

        @Override
        public String getItem(int position) { if (wordList == null) return null; return wordList.get(position); }

        /**
         * Every row reports id 0, so callers get no meaningful id from here.
         */
        @Override
        public long getItemId(int position) { return 0; }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled view keeps the tags and listeners of its previous row, so every one of
            // them is reset below.
            View cellView = convertView;
            if (null == cellView) {
                LayoutInflater inflater = LayoutInflater.from(context);
                cellView  = inflater.inflate(R.layout.list_cell_voc_group_word, parent, false);
            }

            String word = getItem(position);
            DataRecord record = WordDatabase.getInstance().getWord(word);
            // A word not found in the database is drawn as familiarity 0.
            int familiarity = (record == null) ? 0 : record.type;
            // Set word label.
            TextView textView = (TextView)cellView.findViewById(R.id.textview_word);
            if (textView != null) textView.setText(word);
            // Set bulb button.
            ImageButton bulbButton = (ImageButton)cellView.findViewById(R.id.generic_btn_bulb);
            if (bulbButton != null) {
                // Set bulb icon.
                bulbButton.setBackgroundResource(((7 == familiarity) ? R.drawable.unit_btn_bulb_on : R.drawable.unit_btn_bulb_off));
                // The word is carried in the tag because toggleRemembered reads it from the
                // clicked view.
                bulbButton.setTag(word);
                bulbButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        toggleRemembered(view);
                    }
                });
             }
            // Set delete button.
            ImageButton deleteButton = (ImageButton)cellView.findViewById(R.id.generic_bt_delete);
            if (deleteButton != null) {
                // The index is read back when the button is clicked. Every deletion triggers a
                // redraw that retags the rows, so after removing row 2 of 5 the old row 3 is
                // tagged 2.
                deleteButton.setTag(Integer.valueOf(position));
                deleteButton.setVisibility(editMode ? View.VISIBLE : View.GONE);
                // Captured so the deleted word can be recorded after the row is gone from
                // wordList.
                final String w = word;
                deleteButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        modified = true;
                        removedWords.add(w);
                        // Remove from the word list.
                        int position = ((Integer)view.getTag()).intValue();
                        // Removes by index, matching the tag, not by word.
                        wordList.remove(position);
                        adapter.notifyDataSetChanged();
                    }
                });
            }

            // Set familiarity.
            ImageView imageView = (ImageView)cellView.findViewById(R.id.image_familiarity);
            if (imageView != null) setFamiliarityIcon(imageView, familiarity);
            
            return cellView;
        }
    }

    /**
     * Flips between the two ends of the scale: a word at 3 becomes 7, and a word at 7 drops to 0.
     * The redraw then updates both bulb and familiarity icon.
     */
    private void toggleRemembered(View view) {
        String word = (String)view.getTag();
        if (word == null) return;
        WordDatabase database = WordDatabase.getInstance();
        if (null == database) return;
        // Toggle the bulb state.
        if (7 != database.getFamiliarity(word)){
            database.recordFamiliarity(word, 7);
        } else {
            database.recordFamiliarity(word, 0);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * The default group gets a fixed message and a "clear all" button. Other groups get a message
     * formatted with the group name and a "clear" button.
     */
    private void confirmClearGroup() {
        // Confirm clearing the words of this group.
        String defaultGroupName = getString(R.string.wordbook_default_group_name);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        int removeButtonText;
        if (groupName.compareTo(defaultGroupName) == 0) {
            builder.setMessage(R.string.wordbook_confirm_clear_word_group_content);
            removeButtonText = R.string.clear_all;
        } else {
            String message = String.format(getString(R.string.wordbook_confirm_clear_selected_word_group), groupName);
            builder.setMessage(message);
            removeButtonText = R.string.clear;
        }
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton(removeButtonText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Both branches below do the same thing. The group is emptied only in memory, and
                // the empty joinedWords is what the caller later receives.
                modified = true;
                // Disable buttons and clear group words immediately.
                trashButton.setEnabled(false);
                editButton.setEnabled(false);
                if (groupName.compareTo(defaultGroupName) == 0) {
                    joinedWords = "";
                    wordList = null;
                } else {
                    joinedWords = "";
                    wordList = null;
                }
                adapter.notifyDataSetChanged();
                // Confirm remove from wordbook.
                confirmRemoveFromWordBook();
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    private void confirmRemoveFromWordBook() {
        // Ask user to reserve word group words in wordbook or remove from wordbook.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.wordbook_confirm_remove_group_words_from_wordbook);
        // Choosing reserve leaves clearFromWordBook false, so the words stay in the wordbook.
        builder.setNegativeButton(R.string.reserve, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        builder.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Set the flag to indicate the words in this group should be removed from the voc wordbook.
                clearFromWordBook = true;
                dialogInterface.dismiss();
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * If nothing was changed, the activity finishes without calling setResult, so the caller
     * receives the default cancelled result.
     */
    private void finishWithResult() {
        if (modified) {
            // Return the modified word group to parent activity.
            Intent intent = new Intent();
            // Runs only when words were deleted and the group was not cleared afterwards; a clear
            // nulls wordList and keeps the empty string. For example, deleting "apple" then "pear"
            // gives "apple;pear".
            if (modified && removedWords.size() > 0 && wordList != null) {
                joinedWords = "";
                for (String w : removedWords) {
                    if ("" == joinedWords) joinedWords = w;
                    else joinedWords += ";" + w;
                }
            }
            // The group name is echoed back so the caller knows which group these changes apply
            // to.
            intent.putExtra("GroupWordsReturn", joinedWords);
            intent.putExtra("GroupNameKey", groupName);
            intent.putExtra("ClearGroupWordsFromWordBook", clearFromWordBook);
            setResult(Activity.RESULT_OK, intent);
        }
        // End this activity.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voc_word_group_word_list);

        // The extras bundle is assumed to exist; only the word array may be missing, which leaves
        // wordList null.
        Bundle bundle = getIntent().getExtras();
        String[] words = bundle.getStringArray("WordListKey");
        if (words != null) {
            wordList = new ArrayList<String>(Arrays.asList(words));
        }
        groupName = bundle.getString("GroupNameKey");

        // Set title text.
        TextView textView = (TextView)findViewById(R.id.textview_title);
        if (textView != null) { textView.setText(groupName); }

        // Set up list view.
        listView = (ListView)findViewById(R.id.listview1);
        adapter = new WordAdapter(this);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(VocWordGroupWordListActivity.this, VocContentActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("UnitName", groupName);
                bundle.putInt("ContentMode", 0);
                // Passes the live wordList, including any deletions made so far, and the tapped
                // position as the starting index.
                bundle.putSerializable("WordArray", wordList);
                bundle.putInt("WordIndex", i);
                bundle.putBoolean("WrapAround", true);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        // Set up back button.
        backButton = (ImageButton)findViewById(R.id.wordbook_bt_back);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finishWithResult();
                }
            });
        }

        trashButton = (ImageButton)findViewById(R.id.wordbook_bt_trashcan);
        if (trashButton != null) {
            trashButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) { confirmClearGroup(); }
            });
        }

        // Set up edit button.
        editButton = (ImageButton)findViewById(R.id.wordbook_bt_edit);
        if (editButton != null) {
            String defaultGroupName = getString(R.string.wordbook_default_group_name);
            // Only the default group can be edited row by row; a null or any other group name
            // hides the edit button.
            if (groupName != null && groupName.compareTo(defaultGroupName) == 0) {
                editButton.setVisibility(View.VISIBLE);
            } else {
                editButton.setVisibility(View.GONE);
            }
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each tap flips edit mode and swaps the button icon. The redraw then shows or
                    // hides every row's delete button.
                    editMode = !editMode;
                    editButton.setBackgroundResource((editMode ? R.drawable.voc_wordbook_bt_editoff : R.drawable.voc_wordbook_bt_edit));
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through finishWithResult as well, so changes are returned
        // either way. Returning true consumes the key so the default back handling does not run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishWithResult();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
