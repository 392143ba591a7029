/*
 * Extends a grouped word-list adapter so each child row, which the parent class builds from the
 * list_word_item2 layout, also shows a short explanation looked up for its word, with a switch to
 * hide that text.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.HashMap;
import java.util.List;

public class ExpandableWordAdapter extends WordGroupAdapter {

    private boolean             showExplain = true;
    /**
     * May be null; getChildView then leaves the explanation view as it is.
     */
    private WordDatabaseHelper explainProvider;

    public ExpandableWordAdapter(Context context, List<String> groups,
                                 HashMap<String, List<String>> items, WordDatabaseHelper provider) {
        super(context, groups, items);
        explainProvider = provider;
    }

    @Override
    protected int getChildLayoutId() {
        return R.layout.list_word_item2;
    }

    /**
     * Takes effect only as rows are next bound, since nothing here refreshes the list.
     */
    public void setShowExplain(boolean show) {
        showExplain = show;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition,
                             boolean isLastChild, View convertView, ViewGroup parent) {
        View view = super.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        // With no provider, no view, or no explain TextView in the row, the text is never touched.
        if ((explainProvider != null) && (view != null)) {
            TextView textview = (TextView)view.findViewById(R.id.textview_word_explain);
            if (textview != null) {
                if (showExplain) {
                    textview.setVisibility(View.VISIBLE);
                    String word = getChild(groupPosition, childPosition);
                    textview.setText(explainProvider.getShortExplain(word));
                } else
                    textview.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
