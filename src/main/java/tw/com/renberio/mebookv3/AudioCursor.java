/*
 * Keeps a single shared cursor over a book's audio tracks. load opens an index through
 * DictionaryLoader, builds a tree of Node objects from its entries, and then rebuild appends each
 * file entry's decoded UTF-16LE sentences to the shared items list. Each file's run of sentences
 * is recorded as a ReaderState with inclusive start and end indexes into items, and these ranges
 * make up sections. sectionIndex picks the current section, and offset is the position inside it;
 * item lookup, time lookup and the stepping overrides all work relative to that range's start.
 * Until load has filled sections, the methods that go through currentSection return null, zero or
 * false.
 */
package tw.com.renberio.mebookv3;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.ContentItem;
import tw.com.ralvotra.utility.DictionaryLoader;
import tw.com.ralvotra.utility.FileUtils;
import tw.com.ralvotra.utility.TableEntry;

public class AudioCursor extends AbstractBookData {
    /**
     * Inclusive start..end ranges into items, one per file entry that produced sentences, in the
     * order rebuild appends them.
     */
    private ArrayList<ReaderState> sections = new ArrayList<>();
    /**
     * Index into sections; only setSection changes it, and rebuild does not reset it when it
     * refills sections.
     */
    private int sectionIndex = 0;
    /**
     * Position relative to the current section's start, not an index into items: with start 40 and
     * offset 3 the cursor is on items.get(43).
     */
    private int offset = 0;

    /**
     * reset replaces this reference, so code holding the old object keeps the old object's
     * sections and items.
     */
    private static AudioCursor instance = new AudioCursor();

    public static AudioCursor getInstance() {
        return instance;
    }

    private ReaderState currentSection() {
        if (sectionIndex < 0 || sectionIndex >= sections.size()) return null;
        return sections.get(sectionIndex);
    }

    @Override
    public int getCount() {
        // Reports the cursor position within the current section rather than a size.
        return offset;
    }

    @Override
    public int getIndexAtTime(float time) {
        ReaderState range = currentSection();
        if (range == null) return 0;

        // Searches the absolute indexes start..end, which assumes startTime rises through the
        // section.
        int min = range.start;
        int max = range.end;
        while (min <= max) {
            int mid = (min + max) / 2;

            Sentence current = items.get(mid);
            // The section's last sentence has no successor, so any time at or after its startTime
            // lands on it.
            Sentence next = mid >= range.end ? null : items.get(mid + 1);

            // 二分搜尋時間所在的句子
            if (time >= current.startTime) {
                if (next == null || (next != null && time < next.startTime)) {
                    // Returns a position relative to the section: with start 20, startTimes 0, 5
                    // and 10 and time 7, mid is 21, 7 >= 5 and 7 < 10, so the result is 1.
                    return mid - range.start;
                }

                min = mid + 1;
            }
            else {
                max = mid - 1;
            }
        }

        // Reached when time is before the section's first startTime, which is mapped to position
        // 0, the same result as having no section.
        return 0;
    }

    /**
     * Returns TimeCodes holding the track, the sentence's position in the section and whether the
     * hit was in the text or the translation; returns null for a null or empty key.
     */
    public ArrayList<TimeCode> search(String key, int trackIndex) {
        if (key == null || key.length() == 0)
            return null;

        // Unlike getSection, this indexes sections directly, so a trackIndex outside 0..size-1
        // throws IndexOutOfBoundsException instead of returning null.
        ReaderState range = sections.get(trackIndex);
        if (range == null) return null;

        ArrayList<TimeCode> results = new ArrayList<>();
        // Both the key and each content string are lowercased, so matching ignores case.
        key = key.toLowerCase();

        for (int i = range.start; i <= range.end; i++) {
            Sentence sentence = items.get(i);
            if (sentence == null) continue;

            TimeCode tc = null;
            String content;

            // 搜尋句子
            content = sentence.text;
            if (content != null) {
                content = content.toLowerCase();
                // Text inside angle brackets and parentheses is stripped before matching, so words
                // there are not found.
                content = TextCleaner.removeAngleBrackets(content);
                content = TextCleaner.removeParentheses(content);

                if (containsWord(content, key))
                    tc = new TimeCode(trackIndex, i - range.start, 0);
            }

            // 搜尋翻譯
            content = sentence.translation;
            // The translation is checked only when the text did not match, so each sentence gives
            // at most one TimeCode; the last argument is 0 for a text hit and 1 for a translation
            // hit.
            if (tc == null && content != null) {
                content = content.toLowerCase();
                content = TextCleaner.removeAngleBrackets(content);
                content = TextCleaner.removeParentheses(content);

                if (containsWord(content, key))
                    tc = new TimeCode(trackIndex, i - range.start, 1);
            }

            // 加入搜尋結果
            if (tc != null)
                results.add(tc);
        }

        // An empty list means there were no matches, as opposed to the null returned for a missing
        // key.
        return results;
    }

    @Override
    public Sentence getItem(int position) {
        ReaderState range = currentSection();
        if (range == null) return null;

        // The position is checked against both the section length and items, so an out-of-range
        // position gives null instead of throwing.
        if (position < 0 || position >= (range.end - range.start + 1) ||
            (range.start + position) >= items.size())
            return null;

        return items.get(range.start + position);
    }

    /**
     * Works like getItem but for any section; the offset parameter hides the field and does not
     * move the cursor.
     */
    public Sentence getLineAt(int index, int offset) {
        if (index < 0 || index >= sections.size())
            return null;

        ReaderState range = sections.get(index);
        if (range == null) return null;

        if (offset < 0 || offset >= (range.end - range.start + 1) ||
                (range.start + offset) >= items.size())
            return null;

        return items.get(range.start + offset);
    }

    public boolean load(String path, String label, int order, int option) {
        DictionaryLoader loader = DictionaryLoader.getInstance();

        String indexPath = path;
        // When the file is missing or the open fails, ready is cleared and the method returns
        // before nodes or items are touched.
        if (!FileUtils.fileExists(indexPath) || loader.open(indexPath) == false) {
            ready = false;
            return false;
        }

        filePath = indexPath;

        ArrayList<ContentItem> initItems = loader.listEntries();
        // nodes is rebuilt from scratch, with one top-level Node for each listed entry.
        nodes.clear();

        for (int i = 0; i < initItems.size(); i++) {
            ContentItem el = initItems.get(i);

            Node node = new Node();
            node.label = el.title; // 可聽名稱
            // An enabled entry is a directory; expanded makes rebuild walk its children instead of
            // reading the entry as a file.
            node.expanded = el.enabled;

            // Only the entry at position order is marked visible, and within it the child at
            // position option.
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
                        // An option outside the child list is ignored, and no track is marked.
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

            nodes.add(node);
        }

        ready = true;

        // 依照展開節點更新目前目錄
        rebuild();
        // Only sentences with text get numbers, counted in items order across all sections: text,
        // no text, text gives 0, -1, 1.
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
     * Finds the section whose Node wraps the given loader entry, comparing by reference, and
     * returns its position or -1.
     */
    public int indexOfSource(tw.com.ralvotra.utility.Node<TableEntry> item) {
        for (int i = 0; i < sections.size(); i++) {
            ReaderState range = sections.get(i);
            if (range == null) continue;

            Node node = range.options;
            if (node == null) continue;

            if (node.item == item)
                return i;
        }

        return -1;
    }

    @Override
    public Sentence getCurrent() {
        ReaderState range = currentSection();
        if (range == null) return null;

        // offset can point past the end after setSection moves to a shorter section, so this bound
        // check returns null in that case.
        if ((range.start + offset) > range.end ||
            (range.start + offset) >= items.size()) return null;

        return items.get(range.start + offset);
    }

    @Override
    public boolean isMarked(int position) {
        // 忽略無動作位置
        if (position == offset) return false;

        ReaderState range = currentSection();
        if (range == null) return false;

        // Moves the cursor only to a new position inside the section; returns true only when
        // offset changed.
        if (position < 0 || position > range.end - range.start)
            return false;

        offset = position;
        return true;
    }

    @Override
    public int getTotal() {
        ReaderState range = currentSection();
        if (range == null) return 0;

        // Number of sentences in the section: start 40 and end 44 give 5.
        return (range.end - range.start + 1);
    }

    @Override
    public boolean isSet(int position) {
        ReaderState range = currentSection();
        if (range == null) return false;

        // True only for the section's last position: with 5 sentences, that is position 4.
        int length = (range.end - range.start) + 1;
        return position == (length - 1);
    }

    public ReaderState getSection(int index) {
        if (index < 0 || index >= sections.size())
            return null;

        return sections.get(index);
    }

    public Node getTrack(int index) {
        // Indexes sections directly, so an out-of-range index throws instead of returning null.
        ReaderState item = sections.get(index);
        if (item == null) return null;

        return item.options;
    }

    @Override
    public boolean isLoaded() {
        ReaderState range = currentSection();
        if (range == null) return false;

        // Advances by one unless offset already sits at the last position, end - start.
        if ((offset + 1) <= (range.end - range.start)) {
            offset++;
            return true;
        }

        // 到底就算了
        return false;
    }

    public boolean setSection(int index) {
        if (index < 0 || index >= sections.size())
            return false;

        // Only the section changes; offset keeps its value and is not checked against the new
        // range here.
        sectionIndex = index;
        return true;
    }

    @Override
    public boolean hasContent() {
        ReaderState range = currentSection();
        if (range == null) return false;

        // Steps back by one and stops at 0.
        if (offset > 0) {
            offset--;
            return true;
        }

        // 到頭就算了
        return false;
    }

    public void reset() {
        (DictionaryLoader.getInstance()).reset();

        ready = false;
        // Only the static reference is replaced; this object keeps its data, so callers must call
        // getInstance again to reach the fresh cursor.
        instance = new AudioCursor();
    }

    public ArrayList<ReaderState> getSections() {
        return sections;
    }

    public int getSectionIndex() {
        return sectionIndex;
    }

    public Sentence first() {
        ReaderState range = currentSection();

        if (range != null) {
            int start = range.start;
            if (start >= 0) return items.get(start);
        }

        return null;
    }

    public Sentence last() {
        ReaderState range = currentSection();
        if (range == null) return null;

        if (range.end >= items.size()) return null;
        return items.get(range.end);
    }

    public Sentence peekNext() {
        ReaderState range = currentSection();
        if (range == null) return null;

        // Looks one sentence past the cursor without moving it; gives null at the section's end.
        int postion = range.start + offset + 1;
        if (postion > range.end ||
            postion >= items.size()) return null;

        return items.get(postion);
    }

    public int getSectionCount() {
        return sections.size();
    }

    public boolean hasText() {
        ReaderState range = currentSection();
        if (range == null) return false;

        // True when any sentence in the current section has a non-empty note; null sentences and
        // null notes are skipped.
        for (int i = range.start; i <= range.end; i++) {
            Sentence item = items.get(i);
            if (item == null || item.note == null) continue;

            if (item.note.length() > 0) return true;
        }

        return false;
    }

    // 取出音檔名稱
    private String extractAudioFile(String content) {
        if (content == null)
            return null;

        // 取得檔名標籤
        final String prefix = "<audiofile=";
        // Only the first audiofile tag is used: "a<audiofile=x.mp3>b" gives "x.mp3".
        int p1 = content.indexOf(prefix, 0);

        // 沒有就不要
        if (p1 < 0) return null;
        p1 += prefix.length();

        // 找出標籤結尾
        int p2 = content.indexOf(">", p1);
        // p1 is already past the prefix, so any ">" that is found has p2 > 0; a missing ">" gives
        // null.
        if (p2 > 0) return content.substring(p1, p2);

        return null;
    }

    /**
     * Recursive form of rebuild's file handling for nested directories. i is the top-level node
     * index, stored as parentIndex, and j is the depth of the enclosing level, so each section
     * added here gets depth j + 1. Files are looked up by label under node.parent.
     */
    private void collectTracks(
            ArrayList<Sentence> items,
            ArrayList<ReaderState> sections,
            int i, int j, ArrayList<Node> nodes) {

        if (nodes == null)
            return;

        DictionaryLoader loader = DictionaryLoader.getInstance();
        for (Node node : nodes) {
            // order records where this node's sentences will start in items, before any are
            // appended.
            node.order = items.size();

            // 取出目錄下的句子
            if (node.expanded == false) {
                // 尋找內容
                tw.com.ralvotra.utility.Node<TableEntry> node2 = loader.findEntryIn(node.label, node.parent);
                if (node2 == null) continue;

                // 取得索引內容
                byte[] data = loader.getEntryData(node2);
                if (data == null) continue;

                // 轉換編碼
                String text = null;
                try {
                    // If UnsupportedEncodingException is thrown, it is only printed and text stays
                    // null.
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
                    // end is inclusive: 3 sentences appended at index 10 give start 10 and end 12.
                    range.end = index1 + newItems.size() - 1;
                    range.parentIndex = i;
                    range.depth = j + 1;
                    range.label = node.label;
                    range.options = node;
                    // The audio file name is read from the raw decoded text, not from the parsed
                    // sentences.
                    range.audioFile = extractAudioFile(text);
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
     * Refills items and sections from nodes depth-first, so sections follow the tree order of file
     * entries. Top-level files get depth 0 and files in a top-level directory get depth 1; deeper
     * directories go through collectTracks. Every section keeps its top-level index as
     * parentIndex.
     */
    private void rebuild() {
        // Both lists are cleared together, so no old range outlives the sentences it points to.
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
                // An entry with no data adds no section, but its order has already been set to the
                // current end of items.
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
                    range.end = index1 + newItems.size() - 1;
                    range.parentIndex = i;
                    range.depth = 0;
                    range.label = node.label;
                    range.options = node;
                    range.audioFile = extractAudioFile(text);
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
                        // Children of a top-level directory are looked up under that directory's
                        // own loader entry, node.item.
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
                            range.audioFile = extractAudioFile(text);
                            sections.add(range);
                        }
                    }
                    // 遞迴處理子目錄
                    else {
                        // Deeper directories pass depth 1, so their files get depth 2 and below.
                        collectTracks(items, sections, i, 1, node2.children);
                    }
                }
            }
        }
    }
}
