/*
 * Shows a book's word groups as a list and routes taps into study, recite, add, rename and
 * edit-words flows. The rows are, in order: row 0 for the whole word bank, then each group stored
 * in a per-book WordGroupStore database, then an add-group row when the word bank has words. Group
 * contents are semicolon-joined word strings, which pruneMissingWords and clearAllGroups keep in
 * step with the word bank. The database is opened in onCreateView before the rows are built and
 * closed in onDestroyView. The study/recite toggle and edit mode decide what a tap does, and
 * results from launched activities write changes back to the store and the word bank.
 */
package tw.com.renberio.icrtmebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.WordBankManager;
import tw.com.renberio.mebookv3.WordGroupStore;

public class WordGroupFragment extends Fragment implements WordGroupListAdapter.GroupActionListener {

    /**
     * Picks what tapping a row opens. STUDY starts the word list activity and waits for a result
     * with code 1002; RECITE starts VocContentActivity without a result.
     */
    public enum StudyMode {
        WORDBOOK_STUDY,
        WORDBOOK_RECITE,
    }

    private StudyMode       mode = StudyMode.WORDBOOK_STUDY;
    private WordGroupListAdapter   adapter;
    private WordGroupStore  wordGroupDb = null;
    /**
     * Mirrors the rows of the list by position. reloadGroupNames refills this same list object in
     * place rather than replacing it.
     */
    private ArrayList<String> groupNames = new ArrayList<String>();
    /**
     * When on, tapping a stored group row opens the rename dialog instead of opening the group.
     */
    private boolean         editMode = false;

/**
 * Stores the book id under "BookID" in the fragment arguments; onCreateView names its database
 * from CatalogManager's book id, not from this argument.
 */
public static WordGroupFragment newInstance(String bookId) {
    Bundle args = new Bundle();
    args.putString("BookID", bookId);
    WordGroupFragment f = new WordGroupFragment();
    f.setArguments(args);
    return f;
}
    /**
     * index is a row position. Row 0 and the add-group row never reach here because the item click
     * handler catches them first. An empty name at that row aborts without showing a dialog.
     */
    private void showRenameGroupDialog(int index) {
        final String name = groupNames.get(index);
        if ((name == null) || (name.length() == 0))
            return;

        RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_wordbook_create_group, null);
        if (null == layout)
            return;

        final EditText nameEdit = (EditText) layout.findViewById(R.id.edittext_group_name);
        if (nameEdit != null) {
            nameEdit.setText(name);
            nameEdit.requestFocus();
            // The keyboard is requested 50 ms later, after the focus request settles. Flag 1 is
            // SHOW_IMPLICIT.
            nameEdit.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(nameEdit, 1);
                }
            }, 50);
        }

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setView(layout);
        final AlertDialog dialog = alt_bld.create();
        dialog.show();

        Button okButton = (Button) layout.findViewById(R.id.wordgroup_bt_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Surrounding spaces are trimmed, so a name of only spaces counts as empty and
                    // keeps the dialog open with a prompt.
                    String newName = nameEdit.getText().toString().trim();
                    if ((newName == null) || (newName.length() == 0))
                        showMessage(R.string.please_input_group_name);
                    else {
                        if (wordGroupDb != null) {
                            // The rename runs only when the trimmed name differs from the old one.
                            // The dialog then closes in every case except an empty name, whether
                            // or not the store accepted the change.
                            if (newName.compareTo(name) != 0) {
                                if (wordGroupDb.renameGroup(name, newName)) {
                                    // Names are reloaded and handed to the adapter again so the
                                    // renamed row shows up.
                                    reloadGroupNames();
                                    adapter.setGroupNames(groupNames);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        dialog.dismiss();
                    }
                }
            });
        }

        Button cancelButton = (Button) layout.findViewById(R.id.wordgroup_bt_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Exact, case-sensitive match against the current rows. Those rows include the default-group
     * and add-group labels, so those labels count as taken names too.
     */
    private boolean hasGroupName(String groupName) {
        for (int idx = 0; idx < groupNames.size(); idx++) {
            String name = groupNames.get(idx);
            if ((name != null) && (name.length() > 0)) {
                if (name.compareTo(groupName) == 0)
                    return true;
            }
        }
        return false;
    }
    private void showAddGroupDialog() {
        RelativeLayout layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.layout_wordbook_create_group, null);
        if (null == layout)
            return;

        final EditText nameEdit = (EditText) layout.findViewById(R.id.edittext_group_name);
        if (nameEdit != null) {
            nameEdit.setText("");
            nameEdit.requestFocus();
            nameEdit.postDelayed(new Runnable() {
                public void run() {
                    InputMethodManager keyboard = (InputMethodManager)
                            getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    keyboard.showSoftInput(nameEdit, 1);
                }
            }, 50);
        }

        AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
        alt_bld.setView(layout);
        final AlertDialog dialog = alt_bld.create();
        dialog.show();

        Button okButton = (Button) layout.findViewById(R.id.wordgroup_bt_ok);
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (nameEdit != null) {
                        String newName = nameEdit.getText().toString().trim();
                        // An empty or duplicate name returns before dismiss, which leaves the
                        // dialog open for another try.
                        if ((newName == null) || (newName.length() == 0)) {
                            showMessage(R.string.please_input_group_name);
                            return;
                        } else {
                            if (hasGroupName(newName)) {
                                showMessageText(String.format(Locale.getDefault(), getString(R.string.group_name_already_exist), newName));
                                return;
                            } else {
                                // groupNames is refilled in place, so only a change notice is sent
                                // here, without calling setGroupNames.
                                if (wordGroupDb.addGroup(newName)) {
                                    reloadGroupNames();
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    dialog.dismiss();
                }
            });
        }

        Button cancelButton = (Button) layout.findViewById(R.id.wordgroup_bt_cancel);
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Modal notice built from a string resource. Because setCancelable is false, only the OK
     * button closes it.
     */
    private void showMessage(int resource) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(resource);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    private void showMessageText(String message) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    /**
     * Builds rows in the fixed order the click handler relies on: the default group label first,
     * stored groups next, and the add-group label last only when the word bank holds words. For
     * example, groups A and B with 3 saved words give [default, A, B, add]; with no words the list
     * is [default, A, B].
     */
    private void reloadGroupNames() {
        if (groupNames == null)
            groupNames = new ArrayList<String>();
        else
            groupNames.clear();

        groupNames.add(getActivity().getString(R.string.wordbook_default_group_name));

        if (wordGroupDb != null) {
            ArrayList<String> array = wordGroupDb.getGroupNames();
            if ((array != null) && (array.size() > 0)) {
                for (String name : array) {
                    groupNames.add(name);
                }
            }
        }
        if (WordBankManager.getInstance().getWordCount() > 0)
            groupNames.add(getActivity().getString(R.string.wordbook_add_group));
    }

    /**
     * For each stored group, rebuilds its semicolon list so it keeps only words still in the word
     * bank. For example, "apple;pear;fig" with pear removed from the bank becomes "apple;fig". The
     * store is written only if a word was dropped, and a list left empty is stored as null.
     */
    private void pruneMissingWords() {
        if (wordGroupDb != null) {
            ArrayList<String> array = wordGroupDb.getGroupNames();
            if ((array != null) && (array.size() > 0)) {
                WordBankManager wordBankMgr = WordBankManager.getInstance();
                for (String name : array) {
                    String words = wordGroupDb.getItems(name);
                    if ((words != null) && (words.length() != 0)) {
                        boolean modifyWords = false;
                        String groupWords = "";
                        for (String word: words.split(";")) {
                            if (wordBankMgr.containsWord(word) == false)
                                modifyWords = true;
                            else {
                                // The identity check against the literal works because groupWords
                                // holds that same interned "" until the first kept word is
                                // appended.
                                if ("" == groupWords)
                                    groupWords = word;
                                else
                                    groupWords = groupWords + ";" + word;
                            }
                        }
                        if (modifyWords) {
                            if ("" == groupWords)
                                groupWords = null;
                            wordGroupDb.setItems(name, groupWords);
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties the whole word bank and every group's word list. The groups themselves remain, so
     * their rows still show.
     */
    private void clearAllGroups() {
        WordBankManager.getInstance().deleteAll();
        if (wordGroupDb != null) {
            ArrayList<String> array = wordGroupDb.getGroupNames();
            if ((array != null) && (array.size() > 0)) {
                for (String name : array) {
                    wordGroupDb.setItems(name, null);
                }
            }
        }
    }

    private void showClearConfirmDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
        dialog.setMessage(R.string.wordbook_confirm_clear_word_group_content);

        dialog.setPositiveButton(R.string.clear_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clearAllGroups();
                dialog.dismiss();
            }
        });
        dialog.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.create().show();
    }

    // GroupActionListener
    @Override
    public void onGroupAction(int action, String groupName) {
        // Action 0 is ignored. Any other value removes the named group and, when the store reports
        // success, rebuilds the rows.
        if (0 == action)
            return;
        if (wordGroupDb != null) {
            if (wordGroupDb.removeGroup(groupName)) {
                reloadGroupNames();
                adapter.notifyDataSetChanged();
            }
        }
    }
    @Override
    public void onGroupEdit(int action, String groupName) {
        if (0 == action)
            return;
        if ((groupName == null) || (groupName.length() == 0))
            return;
        if (wordGroupDb == null)
            return;

        // Editing needs at least one word in the word bank. The edit activity gets every word in
        // the bank plus the group's current words, or null if the group has none. Its answer comes
        // back through onActivityResult with request code 1001.
        String wordList = WordBankManager.getInstance().getAllWords();
        if ((wordList == null) || (wordList.length() == 0))
            showMessage(R.string.wordbook_default_group_no_words_to_edit);
        else {
            String[] wordArray = wordList.split(";");
            wordList = wordGroupDb.getItems(groupName);
            String[] groupWordArray = null;
            if ((wordList != null) && (wordList.length() > 0))
                groupWordArray = wordList.split(";");

            Intent intent = new Intent(getActivity(), VocWordGroupEditWordsActivity.class);
            Bundle bundle = new Bundle();
            bundle.putStringArray("AllWordListKey", wordArray);
            bundle.putStringArray("GroupWordListKey", groupWordArray);
            bundle.putString("GroupNameKey", groupName);
            intent.putExtras(bundle);
            startActivityForResult(intent, 1001);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Code 1001 returns from the edit-words activity. The group's word list is replaced
        // outright by the returned string, which may be null.
        if (requestCode == 1001) {
            if (Activity.RESULT_OK == resultCode && intent != null) {
                String groupName = intent.getStringExtra("GroupNameKey");
                String groupWords = intent.getStringExtra("GroupWordsReturn");
                wordGroupDb.setItems(groupName, groupWords);
            }
        } else if(requestCode == 1002){
            if (Activity.RESULT_OK == resultCode && intent != null){
                String groupName = intent.getStringExtra("GroupNameKey");
                String groupWords = intent.getStringExtra("GroupWordsReturn");
                String[] words;
                if (groupName!= null && groupName.length() > 0){
                    // The default group is recognised by its localized label, the same string
                    // reloadGroupNames puts at row 0.
                    if (groupName.compareTo(getString(R.string.wordbook_default_group_name)) == 0) {
                        if ((groupWords != null) && (groupWords.length() != 0)) {
                            // 如果刪單字走這邊
                            WordBankManager wordBankMgr = WordBankManager.getInstance();
                            words = groupWords.split(";");
                            for (String word : words) {
                                wordBankMgr.removeWord(word);
                            }
                            pruneMissingWords();
                        } else
                            clearAllGroups(); // 全刪
                    } else {
                        if (groupWords == null || groupWords.length() == 0) {
                            if (intent.getBooleanExtra("ClearGroupWordsFromWordBook", false)) {
                                // The group's words are read from the store before it is cleared
                                // below, because they are needed to delete them from the word
                                // bank.
                                groupWords = wordGroupDb.getItems(groupName);
                                if (groupWords != null && groupWords.length() > 0) {
                                    WordBankManager wordBankMgr = WordBankManager.getInstance();
                                    for (String word : groupWords.split(";")) {
                                        wordBankMgr.removeWord(word);
                                    }
                                    pruneMissingWords();
                                }
                            }
                            wordGroupDb.setItems(groupName, null); // 全刪
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle
            savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voc_word_book, container, false);

        ListView listView = (ListView)view.findViewById(R.id.listview1);

        // Each book has its own database file named from the catalog's current book id; for
        // example, book id "b1" gives "b1-wordgroups.sqlite".
        String groupDbName = String.format("%s-wordgroups.sqlite",
                CatalogManager.getInstance().getBookId());
        wordGroupDb = new WordGroupStore(getActivity(), groupDbName);
        // Must be opened before reloadGroupNames, which reads the stored group names from it.
        wordGroupDb.open();

        reloadGroupNames();

        // The adapter receives the mode only here. Later toggles change which activity a tap
        // launches, but the adapter keeps the mode it was given.
        adapter = new WordGroupListAdapter(getActivity(), mode);
        adapter.setGroupActionListener(this);
        adapter.setGroupNames(groupNames);
        listView.setAdapter(adapter);

        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 is the whole word bank, split from its semicolon string. An empty bank
                // only shows a notice.
                if (0 == position) {
                    String wordList = WordBankManager.getInstance().getAllWords();
                    if ((wordList == null) || (wordList.length() == 0))
                        showMessage(R.string.wordbook_default_group_no_words);
                    else {
                        String[] words = wordList.split(";");
                        if (mode == StudyMode.WORDBOOK_STUDY) {
                            Intent intent = new Intent(getActivity(), VocWordGroupWordListActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putStringArray("WordListKey", words);
                            bundle.putString("GroupNameKey", getActivity().getString(R.string.wordbook_default_group_name));
                            intent.putExtras(bundle);
                            startActivityForResult(intent, 1002);
                        } else {
                            Intent intent = new Intent(getActivity(), VocContentActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("UnitName", getString(R.string.wordbook_default_group_name));
                            bundle.putInt("ContentMode", 1);
                            bundle.putSerializable("WordArray", new ArrayList<>(Arrays.asList(words)));
                            // position is always 0 in this branch, so reciting starts at the first
                            // word. WrapAround is passed as true.
                            bundle.putInt("WordIndex", position);
                            bundle.putBoolean("WrapAround", true);
                            intent.putExtras(bundle);
                            startActivity(intent);
                        }
                    }
                } else if ((groupNames.size() > 1) && (position == (groupNames.size() - 1))
                        && (WordBankManager.getInstance().getWordCount() > 0)) {
                    showAddGroupDialog();
                } else if (editMode)
                    showRenameGroupDialog(position);
                else {
                    // Any other row is a stored group whose words come from the store as a
                    // semicolon string. An empty group only shows a notice.
                    String groupName = groupNames.get(position);
                    if ((groupName != null) && (groupName.length() != 0)) {
                        String wordList = wordGroupDb.getItems(groupName);
                        if ((wordList == null) || (wordList.length() <= 0)) {
                            showMessage(R.string.wordbook_no_words_in_group);
                        } else {
                            String[] words = wordList.split(";");
                            if (mode == StudyMode.WORDBOOK_STUDY) {
                                Intent intent = new Intent(getActivity(), VocWordGroupWordListActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putStringArray("WordListKey", words);
                                bundle.putString("GroupNameKey", groupName);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 1002);
                            } else {
                                Intent intent = new Intent(getActivity(), VocContentActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putString("UnitName", groupName);
                                bundle.putInt("ContentMode", 1);
                                bundle.putSerializable("WordArray", new ArrayList<>(
                                        Arrays.asList(words)));
                                bundle.putInt("WordIndex", 0);
                                bundle.putBoolean("WrapAround", true);
                                intent.putExtras(bundle);
                                startActivity(intent);
                            }
                        }
                    }
                }
            }
        });

        ImageButton buttonStudy = (ImageButton) view.findViewById(R.id.btn_content_study);
        final ImageButton buttonRecite = (ImageButton) view.findViewById(R.id.btn_content_recite);
        if ((buttonStudy != null) && (buttonRecite != null)) {
            // The button images mirror the current mode: 31b with 32a means study, and 31a with
            // 32b means recite.
            if (StudyMode.WORDBOOK_STUDY == mode) {
                buttonStudy.setBackgroundResource(R.drawable.mode_31b);
                buttonRecite.setBackgroundResource(R.drawable.mode_32a);
            } else {
                buttonStudy.setBackgroundResource(R.drawable.mode_31a);
                buttonRecite.setBackgroundResource(R.drawable.mode_32b);
            }

            buttonStudy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the already active mode does nothing. Otherwise the field flips, and
                    // the next row tap follows it.
                    if (StudyMode.WORDBOOK_STUDY == mode)
                        return;
                    mode = StudyMode.WORDBOOK_STUDY;
                    buttonStudy.setBackgroundResource(R.drawable.mode_31b);
                    buttonRecite.setBackgroundResource(R.drawable.mode_32a);
                }
            });

            buttonRecite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (StudyMode.WORDBOOK_RECITE == mode)
                        return;
                    mode = StudyMode.WORDBOOK_RECITE;
                    buttonStudy.setBackgroundResource(R.drawable.mode_31a);
                    buttonRecite.setBackgroundResource(R.drawable.mode_32b);
                }
            });
        }

        final ImageButton editButton = (ImageButton) view.findViewById(R.id.wordbook_bt_edit);
        if (editButton != null) {
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Toggles between tap-to-open and tap-to-rename, and passes the flag to the
                    // adapter before asking the rows to redraw.
                    editMode = !editMode;
                    if (editMode)
                        editButton.setBackgroundResource(R.drawable.voc_wordbook_bt_editoff);
                    else
                        editButton.setBackgroundResource(R.drawable.voc_wordbook_bt_edit);
                    adapter.setEditMode(editMode);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        ImageButton clearButton = (ImageButton) view.findViewById(R.id.wordbook_bt_clear);
        if (clearButton != null) {
            clearButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing asks for confirmation first; only the clear-all button runs
                    // clearAllGroups.
                    showClearConfirmDialog();
                }
            });
        }
        ImageButton settings = view.findViewById(R.id.wordbook_bt_setting);
        if (settings!= null)
            settings.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), VocSettingActivity.class);
                    startActivity(intent);
                }
            });
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the open in onCreateView, so the store lives exactly as long as the view.
        if (wordGroupDb != null)
            wordGroupDb.close4();
    }
}
