/*
 * Shows words in expandable groups: the groups list gives the headings in order, and the items map
 * gives each heading its words. Each heading row shows its name and word count. In edit mode, each
 * word row also shows a bulb that reads the word's familiarity from the WordDatabase singleton,
 * flips it between 0 and 7 on a tap, and redraws the list. The edit flag and the lists are read
 * only when rows are drawn, so a change shows up on the next redraw.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import tw.com.renberio.mebookv3.WordDatabase;

/**
 * 分組顯示單字的清單 (組名為字首)；編輯模式下可用燈泡切換單字是否已記住 (熟悉度 0 <-> 7)
 */
public class WordGroupAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private List<String> groups;
    private HashMap<String, List<String>> items;
    /**
     * Starts false, so the bulbs stay hidden until setEditMode(true) is called and the rows are
     * drawn again.
     */
    private boolean editMode = false;

    public WordGroupAdapter(Context context, List<String> groups, HashMap<String, List<String>> items) {
        this.context = context;
        this.groups = groups;
        // Both collections are kept by reference, so changes the caller makes to them appear on
        // the next redraw.
        this.items = items;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    // 單字列的佈局
    protected int getChildLayoutId() {
        // Subclasses may return another layout; views missing textview_word or generic_btn_bulb
        // are skipped by the null checks below.
        return R.layout.list_word_item;
    }

    @Override
    public int getGroupCount() {
        return (groups == null) ? 0 : groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // A null map, or a heading with no entry, counts as zero words rather than failing.
        List<String> words = (items == null) ? null : items.get(getGroup(groupPosition));
        return (words == null) ? 0 : words.size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        // Expects the heading to have a list in items; the list view asks only for child positions
        // below getChildrenCount.
        return items.get(getGroup(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is unique only within its group; hasStableIds returning false tells the list view
        // not to rely on ids across changes.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.list_word_group, parent, false);
        }
        TextView textView = (TextView) view.findViewById(R.id.textview_group_name);
        if (textView != null) {
            // For example, heading "A" with 3 words shows "A (3)".
            textView.setText(String.format(Locale.getDefault(), "%s (%d)", getGroup(groupPosition), getChildrenCount(groupPosition)));
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A recycled view still holds the previous word's text, bulb and listener, so each of
            // these is set again below.
            view = LayoutInflater.from(context).inflate(getChildLayoutId(), parent, false);
        }
        final String word = getChild(groupPosition, childPosition);
        TextView textView = (TextView) view.findViewById(R.id.textview_word);
        if (textView != null) {
            textView.setText(word);
        }

        // 燈泡: 只在編輯模式顯示，點一下切換熟悉度 0 <-> 7
        ImageButton bulbButton = (ImageButton) view.findViewById(R.id.generic_btn_bulb);
        if (bulbButton != null) {
            final WordDatabase wordDb = WordDatabase.getInstance();
            // The bulb is hidden outside edit mode, and also when no database instance exists.
            bulbButton.setVisibility((editMode && wordDb != null) ? View.VISIBLE : View.GONE);
            if (editMode && wordDb != null) {
                // The bulb is lit only when familiarity is exactly 7; any other value, such as 3,
                // shows it off.
                bulbButton.setBackgroundResource((7 == wordDb.getFamiliarity(word)) ? R.drawable.unit_btn_bulb_on : R.drawable.unit_btn_bulb_off);
                bulbButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The state is read again at click time: 7 becomes 0, and any other value
                        // becomes 7, so a word at 3 becomes 7.
                        wordDb.recordFamiliarity(word, (7 == wordDb.getFamiliarity(word)) ? 0 : 7);
                        // Redraws the rows so the bulb image matches the stored value.
                        notifyDataSetChanged();
                    }
                });
            }
        }
        return view;
    }
}
