/*
 * Feeds a ListView of catalog rows from the shared CatalogManager singleton, which supplies the
 * row count and the Node at each position. getView first hides the arrow and action button of a
 * reused row. It shows them again only for expanded nodes that the manager reports as empty
 * groups. In recite mode such a row gets a practice button and a familiarity progress icon; in the
 * other mode it gets an exam button when the node's info text holds a menu id. A button click
 * reaches the optional OnCatalogActionListener with either the row position or that menu id, and
 * the values from setSelection decide which row gets the selected background.
 */
package tw.com.renberio.icrtmebook;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import tw.com.renberio.icrtmebook.CatalogFragment.CatalogMode;
import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.Node;
import tw.com.renberio.mebookv3.WordDatabase;
import tw.com.ralvotra.utility.DictionaryDatabase;

public class CatalogAdapter extends BaseAdapter {

    /**
     * onQuizClicked receives the adapter position of the row in recite mode; onExamClicked
     * receives the menu id read from the node's info text in the other mode.
     */
    public interface OnCatalogActionListener {
        void onQuizClicked(int index);
        void onExamClicked(String menuId);
    }

    private final Context context;
    /**
     * Eleven drawables in 10% steps; getView picks one by progress / 10, so 0–9% uses the first
     * and 100% the last.
     */
    private List<Integer> progressIcons = Arrays.asList(
            R.drawable.progress_000, R.drawable.progress_010, R.drawable.progress_020,
            R.drawable.progress_030, R.drawable.progress_040, R.drawable.progress_050,
            R.drawable.progress_060, R.drawable.progress_070, R.drawable.progress_080,
            R.drawable.progress_090, R.drawable.progress_100
    );

    private CatalogMode mode;
    private OnCatalogActionListener listener = null;
    /**
     * A row counts as selected only when all three match: the index of its top-level ancestor in
     * the manager, its level, and its label.
     */
    private int selectedLevel;
    private int selectedDepth;
    private String selectedTitle;

    CatalogAdapter(Context context, CatalogMode mode) {
        this.context = context;
        this.mode = mode;
    }

    /**
     * Only stores the values; backgrounds change the next time getView binds those rows.
     */
    public void setSelection(int level, int depth, String title) {
        selectedLevel = level;
        selectedDepth = depth;
        selectedTitle = title;
    }

    public void setMode(CatalogMode mode) {
        this.mode = mode;
    }
    public void setListener(OnCatalogActionListener listener) {this.listener = listener; }

    @Override
    public int getCount() {
        // The adapter keeps no copy of the list; the count and nodes are read from the singleton
        // on every call.
        CatalogManager manager = CatalogManager.getInstance();
        return manager.countAll(false);
    }

    @Override
    public Object getItem(int position) {
        CatalogManager manager = CatalogManager.getInstance();
        return manager.findNodeAt(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Accepts ASCII letters, digits, hyphen and underscore, which covers the UUID-style id shown
     * in the comment below.
     */
    private boolean isIdChar(char ch) {
        return (ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ('-' == ch) || ('_' == ch);
    }

    // Menu ID 的形式為：【 menu_id=9e827f98-b135-4eb7-ac74-06337a859553】
    private String extractMenuId(String infoText) {
        // Returns null only for null or empty input; when "menu_id=" is absent or nothing usable
        // follows it, the result is an empty string.
        if (null == infoText || infoText.length() == 0) {
            return null;
        }

        int max = infoText.length();
        String menuId = "";
        int index = infoText.indexOf("menu_id=", 0);
        if (index >= 0) {
            // Skips the 8 characters of "menu_id=".
            index += 8;
            if (index < max) {
                char ch = infoText.charAt(index);
                // Leading spaces are skipped; reaching the end of the text while skipping gives an
                // empty id.
                while(' ' == ch) {
                    if (++index >= max) {
                        return menuId;
                    }
                    ch = infoText.charAt(index);
                }

                // Collects id characters up to the first other character or the end of text;
                // "menu_id= ab-1】" yields "ab-1", stopping at the bracket.
                while (isIdChar(ch)) {
                    menuId += ch;
                    if (++index >= max) {
                        return menuId;
                    }
                    ch = infoText.charAt(index);
                }
            }
            else {
                return menuId;
            }
        }
        return menuId;
    }

    private void notifyQuizClicked(int index) {
        if (null != listener) {
            listener.onQuizClicked(index);
        }
    }

    private void notifyExamClicked(String menuId) {
        if (null != listener) {
            listener.onExamClicked(menuId);
        }
    }

    /**
     * 計算所有單字的熟悉度比例
     * @param node 起始的節點
     * @return 比例（0 ~ 100%)
     */
    private int computeProgress(Node node) {
        if (null == node) {
            return 0;
        }
        int progress = 0;
        // Each word's familiarity is summed against 7 points per word, so 7 counts as fully known;
        // words scoring 7, 7, 3 and 0 give 17 of 28, and 1700 / 28 = 60 after integer division.
        ArrayList<String> words = DictionaryDatabase.getInstance().collectWords(node.item);
        if (null != words && words.size() != 0) {
            WordDatabase wordDb = WordDatabase.getInstance();
            int max = words.size() * 7;
            for (String word : words) {
                progress += wordDb.getFamiliarity(word);
            }

            // A full score maps straight to 100; otherwise integer division rounds down, so a
            // total just below max stays under 100.
            if (progress == max) {
                progress = 100;
            } else {
                progress = (progress * 100) / max;
            }
        }

        return progress;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so the arrow and button are reset here, and the progress widgets are
        // hidden in each branch, before this node decides what to show.
        View rowView = convertView;
        if (null == rowView) {
            LayoutInflater inflator = LayoutInflater.from(context);
            rowView = inflator.inflate(R.layout.list_cell_voc_catalog, parent, false);
        }

        // 先將箭頭及測驗按鈕隱藏掉
        boolean selected;
        ImageView arrow = rowView.findViewById(R.id.image_arrow);
        if (null != arrow) {
            arrow.setVisibility(View.INVISIBLE);
        }

        ImageButton button = rowView.findViewById(R.id.catalog_btn_quiz);
        if (null != button) {
            button.setVisibility(View.GONE);
        }

        ImageView progressBarView = rowView.findViewById(R.id.image_progress);
        TextView textview = rowView.findViewById(R.id.textview_percentage);

        CatalogManager manager = CatalogManager.getInstance();
        TextView textView = rowView.findViewById(R.id.textview_catalog_item);
        Node node = manager.findNodeAt(position);

        if (node.expanded) {
            boolean isEmpty = manager.isEmptyGroup(node);
            int layoutId;
            // Expanded non-empty nodes at levels 0 and 1 get their own backgrounds; empty groups
            // at any level may get the selected background; the rest use the third style.
            if (node.level == 0 && !isEmpty) {
                layoutId = R.drawable.selector_voc_catalog_item;
                rowView.setBackgroundResource(layoutId);
            } else if (1 == node.level && !isEmpty){
                layoutId = R.drawable.selector_voc_catalog_item2;
                rowView.setBackgroundResource(layoutId);
            } else if (isEmpty) {
                //The item is selected by user?
                selected = false;
                tw.com.ralvotra.utility.Node controller = node.item;
                int depth;
                // Climbs node.level parents to reach the top-level ancestor; depth ends at 0 with
                // a non-null controller only when the chain is long enough, e.g. a level-2 node
                // climbs twice.
                for (depth=node.level; depth>0 && controller!=null; depth--, controller=controller.getParent());
                if (0 == depth && controller!=null) {
                    if (manager.indexOfNode(controller) == selectedLevel) {
                        // Once the ancestor index matches, the title comparison needs setSelection
                        // to have supplied a title.
                        if (selectedDepth == node.level && selectedTitle.compareTo(node.label)==0) {
                            //Yes, this is the selected item.
                            selected = true;
                        }
                    }
                }

                layoutId = selected ? R.drawable.selector_voc_catalog_selected_item : R.drawable.selector_voc_catalog_item3;
                rowView.setBackgroundResource(layoutId);
            } else {
                layoutId = R.drawable.selector_voc_catalog_item3;
                rowView.setBackgroundResource(layoutId);
            }

            /*
            當節點 : isEmpty 為真時，再檢查節點的 children 欄位。當沒有 children node 時不顯示箭頭。
             */
            if (isEmpty) {
                if (arrow != null) {
                    ArrayList<Node> children = node.children;
                    // The arrow appears only for nodes that actually have children, even when the
                    // group is empty.
                    if (children != null && children.size() > 0) {
                        arrow.setVisibility(View.VISIBLE);
                    }
                }

                //只有當節點 : isEmpty 為真時才顯示按鈕 --------------
                if (null != button) {
                    // The tag carries the payload the click handler reads back: an Integer
                    // position in recite mode, a menu id string otherwise.
                    Object tag = null;
                    if (CatalogMode.CATALOG_RECITE == mode) {
                        ArrayList<Node> children = node.children;
                        // 再檢查節點的 children 欄位。當沒有 children node 時不顯示測驗按鈕。
                        if (children != null && children.size() > 0) {
                            button.setBackgroundResource(R.drawable.voc_catalog_bt_practice);
                            button.setVisibility(View.VISIBLE);
                            tag = position;
                        }
                    } else {
                        String infoText = DictionaryDatabase.getInstance().readInfoText(node.item);

                        // 取出資訊中的 menu id，作為 tag，及判別是否顯示按鈕及進行點擊的動作
                        if (null != infoText && infoText.length() > 0) {
                            String menuId = extractMenuId(infoText);
                            if (null != menuId && menuId.length() > 0) {
                                button.setBackgroundResource(R.drawable.voc_catalog_bt_exam);
                                button.setVisibility(View.VISIBLE);
                                tag = menuId;
                            }
                        }
                    }

                    // Visibility marks that a branch above configured the button, since it was set
                    // GONE at the start of getView.
                    if (button.getVisibility() == View.VISIBLE) {
                        button.setTag(tag);

                        // The handler reads the adapter's mode field at click time, not the mode
                        // at bind time, and casts the tag to match.
                        button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (CatalogMode.CATALOG_RECITE == mode) {
                                    Integer index = (Integer)v.getTag();
                                    if (null == index) return;
                                    notifyQuizClicked(index);
                                } else {
                                    String menuId = (String)v.getTag();
                                    if (null == menuId || menuId.length() == 0) return;
                                    notifyExamClicked(menuId);
                                }
                            }
                        });
                    }
                }
            }

            /*
            集成度僅在背誦模式，且節點 isEmpty 為真時才顯示。
            */
            if (null != textview) {
                textview.setVisibility(View.INVISIBLE);
            }
            if (progressBarView != null) {
                if (CatalogMode.CATALOG_RECITE == mode && isEmpty) {
                    int progress = computeProgress(node);
                    // 60% gives index 6; the clamp keeps the index inside the eleven icons.
                    int index = progress / 10;
                    if (index > progressIcons.size() - 1) {
                        index = progressIcons.size() - 1;
                    }
                    int resId = progressIcons.get(index);
                    progressBarView.setVisibility(View.VISIBLE);
                    progressBarView.setBackgroundResource(resId);

                    if (null != textview) {
                        textview.setVisibility(View.VISIBLE);
                        textview.setText(String.format(Locale.getDefault(), "%d%%", progress));
                    }
                } else {
                    progressBarView.setVisibility(View.INVISIBLE);
                }
            }
        } else {
            // Collapsed nodes always use the plain style with no progress, and the arrow and
            // button stay hidden from the reset at the top.
            rowView.setBackgroundResource(R.drawable.selector_voc_catalog_item3);

            if (progressBarView != null) {
                progressBarView.setVisibility(View.INVISIBLE);
            }
            if (null != textview) {
                textview.setVisibility(View.INVISIBLE);
            }
        }
        String label = "";
        // Indents four spaces per level so child rows look nested; a level-2 node gets eight
        // spaces.
        for (int i=0; i<node.level; i++) {
            label += "    ";
        }
        label += node.label;
        textView.setText(label);

        return rowView;
    }
}
