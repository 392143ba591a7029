/*
 * Feeds a plain list of group names, shown in the order given by setGroupNames. Row 0 is never
 * treated as a custom group, and neither is any row whose text equals the add-group string. In
 * edit mode, every other row shows delete and edit buttons. These report the row's name to the
 * GroupActionListener with action 1.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

/**
 * 單字本的群組清單: 第一列是預設群組(全部單字), 之後是自訂群組, 最後一列是「新增群組」;
 * 編輯模式下自訂群組可刪除或編輯其單字
 */
public class WordGroupListAdapter extends BaseAdapter {

    public interface GroupActionListener {
        // action: 0 = 不動作, 1 = 刪除群組
        void onGroupAction(int action, String groupName);
        // action: 0 = 不動作, 1 = 編輯群組單字
        void onGroupEdit(int action, String groupName);
    }

    private final Context context;
    private ArrayList<String> groupNames = new ArrayList<String>();
    private GroupActionListener listener = null;
    private boolean editMode = false;

    // 群組清單在學習與背誦模式下相同, mode 只影響點選後開啟的畫面 (由 WordGroupFragment 處理)
    public WordGroupListAdapter(Context context, WordGroupFragment.StudyMode mode) {
        this.context = context;
    }

    public void setGroupActionListener(GroupActionListener listener) {
        this.listener = listener;
    }

    public void setGroupNames(ArrayList<String> groupNames) {
        // Kept by reference, not copied; passing null makes getCount return 0.
        this.groupNames = groupNames;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    // 自訂群組: 不是第一列(預設群組), 也不是最後的「新增群組」列
    private boolean isCustomGroup(int position) {
        // Row 0 is never custom, whatever its name.
        if (position <= 0) {
            return false;
        }
        // Matching is by text, so with rows [all, Food, add-group label] only position 1 counts as
        // custom.
        return !context.getString(R.string.wordbook_add_group).equals(groupNames.get(position));
    }

    @Override
    public int getCount() {
        return (groupNames == null) ? 0 : groupNames.size();
    }

    @Override
    public String getItem(int position) {
        return groupNames.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_cell_voc_word_group, parent, false);
        }
        final String name = getItem(position);
        TextView textView = (TextView) view.findViewById(R.id.textview_group_name);
        if (textView != null) {
            textView.setText(name);
        }

        // Outside edit mode, every row hides both buttons.
        boolean editable = editMode && isCustomGroup(position);
        ImageButton deleteButton = (ImageButton) view.findViewById(R.id.generic_bt_delete);
        if (deleteButton != null) {
            deleteButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            // The listener is attached even while the button is hidden, and it reads the listener
            // field at click time, so a listener set later still applies; with none set, the click
            // is ignored.
            deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Action 1 asks the listener to delete the named group.
                        listener.onGroupAction(1, name);
                    }
                }
            });
        }
        ImageButton editButton = (ImageButton) view.findViewById(R.id.wordgroup_bt_edit_words);
        if (editButton != null) {
            editButton.setVisibility(editable ? View.VISIBLE : View.GONE);
            editButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Action 1 asks the listener to edit the words of the named group.
                        listener.onGroupEdit(1, name);
                    }
                }
            });
        }
        return view;
    }
}
