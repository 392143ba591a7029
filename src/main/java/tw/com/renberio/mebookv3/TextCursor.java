/*
 * Loads a book from a dictionary file into a single shared cursor and lets callers move through
 * its sentences. load opens the file through DictionaryLoader, builds a tree of Node objects, one
 * per top-level entry, with directory entries given children. It then calls rebuild, which walks
 * that tree, decodes each leaf entry from UTF-16LE and parses it into Sentence objects. Those
 * sentences are appended to the inherited items list, and each leaf gets a ReaderState range in
 * sections. Navigation, lookup and search then work on items through the index field, so load must
 * succeed before they return anything useful.
 */
package tw.com.renberio.mebookv3;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.ContentItem;
import tw.com.ralvotra.utility.DictionaryLoader;
import tw.com.ralvotra.utility.FileUtils;
import tw.com.ralvotra.utility.TableEntry;

public class TextCursor extends AbstractBookData {
    /**
     * One range per leaf entry that produced sentences, in the order rebuild appended them; the
     * ranges never overlap because each starts at the current end of items.
     */
    private ArrayList<ReaderState> sections = new ArrayList<>();
    /**
     * Cursor into items; load does not reset it, because the counter inside load is a local
     * variable that shadows this field.
     */
    private int index = 0;

    /**
     * Created eagerly when the class loads and replaced by reset, so a reference obtained before
     * reset keeps the old state.
     */
    private static TextCursor instance = new TextCursor();

    public static TextCursor getInstance() {
        return instance;
    }

    @Override
    public int getCount() {
        return index;
    }

    /**
     * Binary search that assumes items are sorted by ascending startTime; it returns the last
     * sentence whose startTime is at or before time. With starts 0, 5, 10, time 7 returns 1 and
     * time 12 returns 2. Time -1 narrows to nothing and falls through to 0, the same result as a
     * match on the first sentence.
     */
    @Override
    public int getIndexAtTime(float time) {
        if (items.size() == 0) return 0;

        int max = items.size() - 1;
        int min = 0;
        while (min <= max) {
            int mid = (min + max) / 2;

            Sentence current = items.get(mid);
            Sentence next = mid == items.size() - 1 ? null : items.get(mid + 1);

            // 二分搜尋時間所在的句子
            if (time >= current.startTime) {
                if (next == null || (next != null && time < next.startTime)) {
                    return mid;
                }

                min = mid + 1;
            }
            else {
                max = mid - 1;
            }
        }

        return 0;
    }

    @Override
    public Sentence getItem(int position) {
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    /**
     * On success the whole tree and items are rebuilt and true is returned. If the file is missing
     * or cannot be opened, only ready is cleared, and the previous nodes and items are left in
     * place.
     */
    public boolean load(String path, String label, int order, int option) {
        DictionaryLoader loader = DictionaryLoader.getInstance();

        String indexPath = path;
        if (!FileUtils.fileExists(indexPath) || loader.open(indexPath) == false) {
            ready = false;
            return false;
        }

        filePath = indexPath;

        ArrayList<ContentItem> initItems = loader.listEntries();
        // Cleared only after the open has succeeded, so a failed load never empties the tree.
        this.nodes.clear();

        for (int i = 0; i < initItems.size(); i++) {
            ContentItem el = initItems.get(i);

            Node node = new Node();
            node.label = el.title; // 可聽名稱
            node.expanded = el.enabled;

            // Only the top-level entry at position order is marked visible, and option then picks
            // which of its children is marked; an out-of-range option marks no child.
            node.visible = (order == i);
            node.level = 0;

            // 目錄需載入子節點
            if (el.enabled) {
                tw.com.ralvotra.utility.Node<TableEntry> node2 = loader.findDirectory(el.title);
                if (node2 != null) {
                    node.item = node2;
                    loader.loadAll(node2);
                    node.children = buildNodes(node2, 0);

                    // 標記預設顯示的 track
                    if (node.visible) {
                        ArrayList<Node> children = node.children;
                        if (children != null && option >= 0 && option < children.size()) {
                            Node track = node.children.get(option);
                            if (track != null)
                                track.visible = true;
                        }
                    }
                }
            }
            // 檔案直接掛在根目錄
            else {
                tw.com.ralvotra.utility.Node<TableEntry> node2 = loader.findEntry(el.title);
                if (node2 != null) {
                    node.item = node2;
                    loader.loadEntry(node2);
                }
            }

            this.nodes.add(node);
        }

        // Set before rebuild, because the flattening below reads the tree that was just built.
        ready = true;

        // 依照展開節點更新目前目錄
        rebuild();
        // Numbers only sentences that have text, in order, and gives the others -1; text, null,
        // text becomes 0, -1, 1.
        int index = 0;
        for (int i = 0; i < items.size(); i++) {
            Sentence node = items.get(i);
            if (node.text != null) {
                node.index = index;
                index++;
            }
            else {
                node.index = -1;
            }
        }

        // 更新紀錄
        loadFlags(indexPath);

        return true;
    }

    /**
     * Returns null, not an empty list, for a null or empty key. Each sentence adds at most one
     * TimeCode: column 0 if its cleaned, lower-cased text contains the key, otherwise column 1 if
     * its translation does.
     */
    public ArrayList<TimeCode> search(String key) {
        if (key == null || key.length() == 0)
            return null;

        ArrayList<TimeCode> results = new ArrayList<>();
        key = key.toLowerCase();

        for (int i = 0; i < items.size(); i++) {
            Sentence sentence = items.get(i);

            TimeCode tc = null;
            String item;

            // 搜尋句子
            item = sentence.text;
            if (item != null) {
                item = item.toLowerCase();
                item = TextCleaner.removeAngleBrackets(item);
                item = TextCleaner.removeParentheses(item);

                if (containsWord(item, key))
                    tc = new TimeCode(i, 0);
            }

            // 搜尋翻譯
            item = sentence.translation;
            if (tc == null && item != null) {
                item = item.toLowerCase();
                item = TextCleaner.removeAngleBrackets(item);
                item = TextCleaner.removeParentheses(item);

                if (containsWord(item, key))
                    tc = new TimeCode(i, 1);
            }

            // 加入搜尋結果
            if (tc != null)
                results.add(tc);
        }

        return results;
    }

    /**
     * Returns the tree node whose entry produced the sentence at offset, or null when offset lies
     * in no range.
     */
    public Node getSectionTrack(int offset) {
        ReaderState item = getSection(offset);
        if (item == null) return null;

        return item.options;
    }

    /**
     * Advances the cursor by one and reports whether it moved; at the last sentence, or with no
     * sentences, it stays put and returns false.
     */
    @Override
    public boolean isLoaded() {
        if ((index + 1) < items.size()) {
            index++;
            return true;
        }

        // 到底就算了
        return false;
    }

    /**
     * Steps the cursor back by one unless it is already at 0.
     */
    @Override
    public boolean hasContent() {
        if (index > 0) {
            index--;
            return true;
        }

        // 到頭就算了
        return false;
    }

    /**
     * Clears the shared loader and swaps in a fresh instance; this object keeps its items, only
     * marked not ready.
     */
    public void reset() {
        (DictionaryLoader.getInstance()).reset();

        ready = false;
        instance = new TextCursor();
    }

    public Sentence last() {
        if (items.size() > 0)
            return items.get(items.size() - 1);

        return null;
    }

    /**
     * Looks one sentence ahead without moving the cursor; null at the end of the list.
     */
    public Sentence peekNext() {
        if ((index + 1) < 0 || (index + 1) >= items.size())
            return null;

        return items.get(index + 1);
    }

    @Override
    public Sentence getCurrent() {
        if (index < 0 || index >= items.size())
            return null;

        return items.get(index);
    }

    /**
     * Moves the cursor to position and returns true only if that changed it; the current position
     * and out-of-range values leave it alone and return false.
     */
    @Override
    public boolean isMarked(int position) {
        // 忽略無動作位置
        if (position == index) return false;

        if (position < 0 || position >= items.size())
            return false;

        index = position;
        return true;
    }

    @Override
    public int getTotal() {
        return items.size();
    }

    /**
     * True only for the last index; with no sentences that is -1.
     */
    @Override
    public boolean isSet(int position) {
        return position == (items.size() - 1);
    }

    /**
     * Linear scan returning the first range whose inclusive start..end holds position.
     */
    public ReaderState getSection(int position) {
        for (int i = 0; i < sections.size(); i++) {
            ReaderState el = sections.get(i);
            if (el == null) continue;

            if (position >= el.start && position <= el.end)
                return el;
        }

        return null;
    }

    /**
     * Recursive flattening used below the second tree level. Each node first records in order
     * where its sentences would begin, even when it adds none. A leaf is looked up by label in its
     * parent and appended with depth j + 1, under top-level index i. An expanded node recurses
     * with j + 1, so each extra level of nesting deepens the recorded depth by one.
     */
    private void collectTracks(
            ArrayList<Sentence> items,
            ArrayList<ReaderState> sections,
            int i, int j, ArrayList<Node> nodes) {

        if (nodes == null)
            return;

        DictionaryLoader loader = DictionaryLoader.getInstance();
        for (Node node : nodes) {
            node.order = items.size();

            // 取出目錄下的句子
            if (node.expanded == false) {
                // 尋找內容
                tw.com.ralvotra.utility.Node<TableEntry> node2 = loader.findEntryIn(node.label, node.parent);
                // Leaves with no matching entry or no data are skipped silently, which leaves
                // their order equal to the next node's.
                if (node2 == null) continue;

                // 取得索引內容
                byte[] data = loader.getEntryData(node2);
                if (data == null) continue;

                // 轉換編碼
                String text = null;
                try {
                    // UTF-16LE is a charset every Java platform must support, so the catch is not
                    // expected to run.
                    text = new String(data, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // 產生句子清單
                ArrayList<Sentence> newItems = parseEntries(text);

                // 標記句子所屬的檔案
                if (newItems != null) {
                    for (Sentence el : newItems)
                        el.source = node.label;
                }

                // 計算範圍
                if (newItems != null && newItems.size() > 0) {
                    int index1 = items.size();
                    items.addAll(newItems);

                    ReaderState range = new ReaderState();
                    range.start = index1;
                    range.end = index1 + newItems.size() - 1;
                    range.parentIndex = i;
                    range.depth = j + 1;
                    range.label = node.label;
                    range.options = node;
                    sections.add(range);
                }
            }
            // 遞迴處理子目錄
            else {
                collectTracks(items, sections, i, j + 1, node.children);
            }
        }
    }

    /**
     * Empties and refills items and sections from the current tree, so any previous Sentence
     * positions become invalid. Top-level leaves read data from the entry stored by load and get
     * depth 0. Children of expanded top-level nodes are looked up inside that node's entry and get
     * depth 1. Anything deeper goes through collectTracks starting at depth 2.
     */
    private void rebuild() {
        items.clear();
        sections.clear();

        // 重新調整目錄內資訊
        DictionaryLoader loader = DictionaryLoader.getInstance();
        for (int i = 0; i < nodes.size(); i++) {
            Node node = nodes.get(i);

            // 記錄起始位置
            node.order = items.size();

            // 取出目錄下的句子
            if (node.expanded == false) {
                // 取得索引內容
                byte[] data = loader.getEntryData(node.item);
                // A top-level leaf whose entry was not found in load has a null item; whether
                // getEntryData then returns null is up to the loader.
                if (data == null) continue;

                // 轉換編碼
                String text = null;
                try {
                    text = new String(data, "UTF-16LE");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                // 產生句子清單
                ArrayList<Sentence> newItems = parseEntries(text);

                // 標記句子所屬的檔案
                if (newItems != null) {
                    for (Sentence el : newItems)
                        el.source = node.label;
                }

                // 計算範圍
                if (newItems != null && newItems.size() > 0) {
                    int index1 = items.size();
                    items.addAll(newItems);

                    ReaderState range = new ReaderState();
                    range.start = index1;
                    // end is inclusive: three sentences appended at 10 give the range 10..12.
                    range.end = index1 + newItems.size() - 1;
                    range.parentIndex = i;
                    range.depth = 0;
                    range.label = node.label;
                    range.options = node;
                    sections.add(range);
                }
            }
            // 遞迴處理子目錄
            else {
                ArrayList<Node> children = node.children;
                if (children == null)
                    continue;

                for (Node node2 : children) {
                    // 記錄起始位置
                    node2.order = items.size();

                    // 取出目錄下的句子
                    if (node2.expanded == false) {
                        // 尋找內容
                        tw.com.ralvotra.utility.Node<TableEntry> node3 = loader.findEntryIn(node2.label, node.item);
                        if (node3 == null) continue;

                        // 取得索引內容
                        byte[] data = loader.getEntryData(node3);
                        if (data == null) continue;

                        // 轉換編碼
                        String text = null;
                        try {
                            text = new String(data, "UTF-16LE");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // 產生句子清單
                        ArrayList<Sentence> newItems = parseEntries(text);

                        // 標記句子所屬的檔案
                        if (newItems != null) {
                            for (Sentence el : newItems)
                                el.source = node2.label;
                        }

                        // 計算範圍
                        if (newItems != null && newItems.size() > 0) {
                            int index1 = items.size();
                            items.addAll(newItems);

                            ReaderState range = new ReaderState();
                            range.start = index1;
                            range.end = index1 + newItems.size() - 1;
                            range.parentIndex = i;
                            range.depth = 1;
                            range.label = node2.label;
                            range.options = node2;
                            sections.add(range);
                        }
                    }
                    // 遞迴處理子目錄
                    else {
                        // Passing 1 makes collectTracks record depth 2 for the grandchildren.
                        collectTracks(items, sections, i, 1, node2.children);
                    }
                }
            }
        }
    }
}
