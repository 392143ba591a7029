/*
 * Shows a book's catalog as a list and reacts to taps on its rows. A chapter or section row flips
 * its visibility and reports the position to a ProgressListener. A unit row becomes
 * CatalogManager's current node and opens either the unit study screen or, in recite mode, a word
 * content screen filled with the unit's words. Two mode buttons switch between study and recite
 * and pass the mode to the CatalogAdapter, which reports quiz and exam presses back here.
 * Arguments stored by newInstance are read in onCreateView, and the list is redrawn on resume.
 */
package tw.com.renberio.icrtmebook;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvotra.icrt.test1.R;

import java.util.ArrayList;

import tw.com.renberio.mebookv3.CatalogManager;
import tw.com.renberio.mebookv3.Node;
import tw.com.ralvotra.utility.DictionaryDatabase;
import tw.com.ralvotra.utility.TableEntry;

/**
 * 課程頁: 單字書的目錄; 點章節展開或收合, 點單元進入單元單字 (學習) 或背誦單元單字 (背誦)
 */
public class CatalogFragment extends Fragment implements CatalogAdapter.OnCatalogActionListener {

    // 目錄模式
    public enum CatalogMode {
        CATALOG_STUDY,  // 學習
        CATALOG_RECITE  // 背誦
    }

    // 進度位置改變的通知
    public interface ProgressListener {
        void onPositionChanged(int inChapter, int inSection);
        void onChapterChanged(int inChapter);
    }

    /**
     * Only newInstance sets this directly; if it is still null, onCreateView uses the hosting
     * activity when that implements ProgressListener.
     */
    private ProgressListener listener = null;
    private String bookId = null;
    private String deliveryId = null;
    /**
     * Starts in study mode. The mode buttons change it and hand it to the adapter, and
     * onNodeClicked reads it to choose the screen a unit opens.
     */
    private CatalogMode mode = CatalogMode.CATALOG_STUDY;
    private CatalogAdapter adapter = null;

    /**
     * The ids and name go into the argument bundle under BookID, DeliveryID and BookName, which
     * onCreateView reads back; the listener is kept on the instance only.
     */
    public static CatalogFragment newInstance(ProgressListener listener, String bookId, String deliveryId, String bookName) {
        CatalogFragment fragment = new CatalogFragment();
        fragment.listener = listener;

        Bundle bundle = new Bundle();
        bundle.putString("BookID", bookId);
        bundle.putString("DeliveryID", deliveryId);
        bundle.putString("BookName", bookName);
        fragment.setArguments(bundle);
        return fragment;
    }

    // 節點所屬的第一層 (章) 節點
    private tw.com.ralvotra.utility.Node<TableEntry> rootOf(Node node) {
        // Climbs one parent per level, so a level-2 node climbs two parents to its chapter and a
        // level-0 node returns its own item; a missing parent ends the walk early with null.
        tw.com.ralvotra.utility.Node<TableEntry> item = node.item;
        for (int depth = node.level; depth > 0 && item != null; depth--) {
            item = item.getParent();
        }
        return item;
    }

    private void onNodeClicked(Node node) {
        // A null node comes from a position with no catalog node; nodes whose expanded flag is
        // false are ignored.
        if (node == null || !node.expanded)
            return;

        CatalogManager manager = CatalogManager.getInstance();
        // Index of the top-level ancestor, used for the listener calls and for the adapter's
        // selection.
        int chapter = manager.indexOfNode(rootOf(node));
        // Any node for which isEmptyGroup is false acts as a chapter or section. A tap flips its
        // visible flag, reports level 0 as a chapter change and level 1 as a position with its
        // index among its parent's children, then redraws.
        if (!manager.isEmptyGroup(node)) {
            // 章或節: 展開或收合
            node.visible = !node.visible;
            if (0 == node.level) {
                if (listener != null)
                    listener.onChapterChanged(chapter);
            } else if (1 == node.level) {
                if (listener != null)
                    listener.onPositionChanged(chapter, manager.indexInList(node.parent, node.item));
            }
            adapter.notifyDataSetChanged();
            return;
        }

        // 單元
        manager.setCurrent(node);
        adapter.setSelection(chapter, node.level, node.label);
        adapter.notifyDataSetChanged();
        if (CatalogMode.CATALOG_STUDY == mode) {
            Intent intent = new Intent(getActivity(), VocUnitActivity.class);
            intent.putExtra("BookID", bookId);
            startActivity(intent);
        } else {
            // Recite mode needs the unit's word list; with no words nothing opens. The content
            // screen starts at word 0 in content mode 1.
            ArrayList<String> words = DictionaryDatabase.getInstance().collectWords(node.item);
            if (words == null || words.size() == 0)
                return;
            Intent intent = new Intent(getActivity(), VocContentActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("UnitName", node.label);
            bundle.putInt("ContentMode", 1);
            bundle.putSerializable("WordArray", words);
            bundle.putInt("WordIndex", 0);
            bundle.putString("BookID", bookId);
            intent.putExtras(bundle);
            startActivity(intent);
        }
    }

    // 背誦模式: 單元的練習按鈕
    @Override
    public void onQuizClicked(int index) {
        // Resolves the row index through the same findNodeAt lookup as list taps and makes that
        // node current before opening practice with question set 0; an index with no node does
        // nothing.
        Node node = CatalogManager.getInstance().findNodeAt(index);
        if (node == null)
            return;
        CatalogManager.getInstance().setCurrent(node);
        Intent intent = new Intent(getActivity(), VocPracticeActivity.class);
        intent.putExtra("QuestionSet", 0);
        intent.putExtra("BookID", bookId);
        startActivity(intent);
    }

    // 學習模式: 單元的測驗按鈕
    @Override
    public void onExamClicked(String menuId) {
        // Forwards the adapter's menu id with the book and delivery ids; unlike onQuizClicked, no
        // current node is set.
        Intent intent = new Intent(getActivity(), VocQuizActivity.class);
        intent.putExtra("menu_id", menuId);
        intent.putExtra("BookID", bookId);
        intent.putExtra("DeliveryID", deliveryId);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_voc_catalog, container, false);

        // bookId and deliveryId are filled only here, so the click handlers depend on this method
        // having run.
        Bundle args = getArguments();
        String bookName = null;
        if (args != null) {
            bookId = args.getString("BookID", null);
            deliveryId = args.getString("DeliveryID", null);
            bookName = args.getString("BookName", null);
        }
        if (listener == null && getActivity() instanceof ProgressListener)
            listener = (ProgressListener) getActivity();

        TextView textBookName = (TextView) view.findViewById(R.id.textBookName);
        if (textBookName != null && bookName != null)
            textBookName.setText(bookName);

        // Built with the current mode, so the adapter shows whichever mode was last chosen.
        adapter = new CatalogAdapter(getActivity(), mode);
        adapter.setListener(this);
        ListView listView = (ListView) view.findViewById(R.id.listview1);
        listView.setAdapter(adapter);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                onNodeClicked(CatalogManager.getInstance().findNodeAt(position));
            }
        });

        final ImageButton buttonStudy = (ImageButton) view.findViewById(R.id.btn_content_study);
        final ImageButton buttonRecite = (ImageButton) view.findViewById(R.id.btn_content_recite);
        // The mode switch works only if both buttons exist. The b drawables mark the active mode
        // and the a drawables the inactive one.
        if (buttonStudy != null && buttonRecite != null) {
            buttonStudy.setBackgroundResource(R.drawable.mode_31b);
            buttonRecite.setBackgroundResource(R.drawable.mode_32a);
            buttonStudy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the active mode does nothing; otherwise backgrounds, adapter mode
                    // and redraw change together.
                    if (CatalogMode.CATALOG_STUDY == mode)
                        return;
                    mode = CatalogMode.CATALOG_STUDY;
                    buttonStudy.setBackgroundResource(R.drawable.mode_31b);
                    buttonRecite.setBackgroundResource(R.drawable.mode_32a);
                    adapter.setMode(mode);
                    adapter.notifyDataSetChanged();
                }
            });
            buttonRecite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CatalogMode.CATALOG_RECITE == mode)
                        return;
                    mode = CatalogMode.CATALOG_RECITE;
                    buttonStudy.setBackgroundResource(R.drawable.mode_31a);
                    buttonRecite.setBackgroundResource(R.drawable.mode_32b);
                    adapter.setMode(mode);
                    adapter.notifyDataSetChanged();
                }
            });
        }

        ImageButton searchButton = (ImageButton) view.findViewById(R.id.catalog_bt_search);
        if (searchButton != null) {
            searchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getActivity(), VocSearchActivity.class));
                }
            });
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // 背誦後熟悉度可能改變
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }
}
