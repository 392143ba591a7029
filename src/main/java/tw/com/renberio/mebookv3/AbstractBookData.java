/*
 * Base class for a book's data. It holds a table-of-contents tree of Node objects, the list of
 * Sentence items, and one flag byte per item, which is stored in a companion .rdf file beside the
 * book. buildNodes builds the tree from a utility tree. getNodeAt, findNodeAt, countAll and
 * countChildren treat the tree as a flattened list in which only expanded, visible nodes show
 * their children. parseEntries turns tagged text into timed sentences, and loadFlags must run
 * after items is filled because it sizes flags from items; setFlag records changes and saveFlags
 * writes them back.
 */
package tw.com.renberio.mebookv3;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import tw.com.ralvotra.utility.FileUtils;
import tw.com.ralvotra.utility.TableEntry;

public abstract class AbstractBookData {
    protected ArrayList<Node> nodes;                                // 書籍目錄結構資料
    protected ArrayList<Sentence> items;                            // 課本內容資料
    protected byte[] flags;                                         // 用來標注特定課本內容列位, 如 已讀等註記
    protected String filePath;                                      // 目前開啟的檔案名稱
    /**
     * Set only by setFlag when a byte actually changes, and cleared only after saveFlags writes
     * the whole array without an IOException.
     */
    private boolean modified;                                       // flags 資料是否已被更改
    protected boolean ready;                                        // 資料結構是否已就緒

    /**
     * Inner (non-static) class, so creating one needs an enclosing AbstractBookData instance; the
     * two-argument constructor puts the position in source 0.
     */
    public class TimeCode {
        public int sourceId;                                        // 所在音軌(章節)索引
        public int sentenceId;                                      // 句子索引
        public int fromType;                                        // 找到的位置: 0 原文, 1 翻譯

        public TimeCode(int i, int no) {
            sourceId = 0;
            sentenceId = i;
            fromType = no;
        }

        public TimeCode(int kinds, int i, int no) {
            sourceId = kinds;
            sentenceId = i;
            fromType = no;
        }
    };

    public abstract Sentence getCurrent();
    public abstract boolean isLoaded();
    public abstract int getCount();
    public abstract int getTotal();
    public abstract Sentence getItem(int i);
    public abstract boolean isMarked(int i);
    public abstract boolean hasContent();
    public abstract boolean isSet(int i);
    public abstract int getIndexAtTime(float f);

    /*
	 * 清除目前可能已開啟的舊有檔案資料
	 */
    public AbstractBookData() {
        flags = null;
        nodes = new ArrayList<Node>();
        items = new ArrayList<Sentence> ();
        ready = false;
        modified = false;
        filePath = null;
    }

    /*
	 * 找到第i個子節項目
	 */
    public Node getNodeAt(int i) {
        int n;
        int t;
        int k;
        int s;

        k = 0;
        for (Node item : nodes) {
            n = k + 1;
            if (i < n) { return item; }

            k = n;
            if (!item.expanded) { continue; }
            if (!item.visible) { continue; }

            if (item.children == null) { continue; }
            for (Node itemChild : item.children) {
                s = k + 1;
                if (i < s) { return itemChild; }

                k = s;
                if (!item.expanded) { continue; }
                if (!item.visible) { continue; }

                if (itemChild.children == null) { continue; }
                if (itemChild.children.size() == 0) { continue; }

                // Skips a whole child subtree in one step when the target lies beyond it;
                // countChildren returns 0 for a collapsed or hidden child, so such a child takes
                // only its own row.
                t = k + countChildren(itemChild);
                if (i < t) { return findNodeAt(itemChild, k, i); }
                k = t;
            } // end of for 1
        } // end of for 2

        return null;
    }

    /*
	 * 找到第i個子節項目
	 */
    public Node findNodeAt(Node current, int from, int loc) {
        int k;
        int t;

        k = from;
        for (Node item : current.children) {
            k++;
            if (loc < k) { return item; }

            if (!item.expanded) { continue; }
            if (!item.visible) { continue; }

            if (item.children == null) { continue; }
            if (item.children.size() == 0) { continue; }

            t = k + countChildren(item);
            if (loc < t) { return findNodeAt(item, k, loc); }
            k = t;
        } // end of for

        return null;
    }

    /*
	 * 取得書籍目錄下(包含子目錄)全部可以使用的項目個數
	 */
    public int countAll() {
        int k;

        k = 0;

        for (Node item : nodes) {
            k++;
            if (!item.expanded) { continue; }
            if (!item.visible) { continue; }

            if (item.children == null) { continue; }
            for (Node itemChild : item.children) { k += 1 + countChildren(itemChild); }
        }

        return k;
    }

    /*
	 * 計算此目錄中的所有子項目數
	 */
    public int countChildren(Node node) {
        int k;
        if (!node.expanded) { return 0; }
        if (!node.visible) { return 0; }

        if (node.children == null) { return 0; }
        k = 0;
        for (Node item : node.children) { k += 1 + countChildren(item); }
        return k;
    }

    /*
	 * 傳回以標注項目數 (非零數為已標注)
	 */
    public int countMarked() {
        int k = 0;
        if (flags == null) { return 0; }
        // Any nonzero byte counts as marked, whatever its value.
        for (byte b : flags) { if (b != 0) { k++; } }
        return k;
    }

    /*
	 * 傳回標注資料的項目數
	 */
    public int getFlagCount() {
        if (flags == null) { return 0; }
        return flags.length;
    }

    /*
	 * 標記第index項目的狀態
	 */
    public boolean setFlag(int index, byte flag) {
        boolean rc;

        if (flags == null) { return false; }
        rc = false;

        if (index >= 0 && index < flags.length) {
            if (flags[index] != flag) {
                rc = true;
                modified = true;
                flags[index] = flag;
            }
        }

        return rc;
    }

    /*
	 * 傳回有否資料需要保存
	 */
    public boolean isModified() {
        return modified;
    }

    /*
	 * 資料結構是否已就緒
	 */
    public boolean isReady() {
        return ready;
    }

    /*
	 * 將標籤資料寫到對應之 rdf 中
	 */
    public void saveFlags() {
        FileOutputStream output;
        IOException ee;
        FileNotFoundException e;

        if (filePath == null) { return; }
        if (!modified) { return; }

        String path = toRdfPath(filePath);
        if (flags == null) { return; }
        output = null;

        try { // 開啟標注資料保存的檔案
            output = new FileOutputStream(path);
        } catch (FileNotFoundException e4) {
            e = e4;
            e.printStackTrace();
        }
        if (output == null) { return; }

        try { // 將標注資料寫入保存檔案
            output.write(flags);
            modified = false;
        } catch (IOException e5) {
            ee = e5;
            ee.printStackTrace();
        }

        try { // 關閉保存檔案
            output.close();
        } catch (IOException e6) {
            ee = e6;
            ee.printStackTrace();
        }
        return;
    }

    /*
	 * 將課本路徑加上rdf檔案名稱,傳回該rdf檔案之路徑
	 */
    public String toRdfPath(String path) {
        int n;

        if ((n = path.lastIndexOf(".")) < 0) { return null; }
        return path.substring(0, n) + ".rdf";
    }

    /*
	 * class method, 從檔案path中取得此檔案已讀的百分比
	 */
    public static int getCachedPercent(String path) {
        byte[] temp;
        int k;
        int i;
        int n;
        BufferedInputStream f;
        IOException ee;
        File file;
        int len;
        double x;

        if (path == null) { return 0; }
        if (path.length() < 4) { return 0; }
        i = path.lastIndexOf(".");
        if (i < 0) { return 0; }
        k = 0;
        path = path.substring(0, i) + ".rdf";

        if (!FileUtils.fileExists(path)) { return 0; }
        file = new File(path);
        // The array is sized from the file length, and that size is also the denominator of the
        // percentage.
        len = (int) file.length();
        if (len == 0) { return 0; }
        temp = new byte[len];

        try {
            f = new BufferedInputStream(new FileInputStream(file));
            f.read(temp, 0, temp.length);
            f.close();
        } catch (IOException ee2) {
            ee = ee2;
            ee.printStackTrace();
            temp = null;
        }

        if (temp == null) { return 0; }
        for (byte b: temp) { if (b != 0) { ++k; } }
        x = ((double) k) * 100.0d / ((double) temp.length);
        n = (int) x;

        return n;
    }

    /**
     * Only ASCII 'a' to 'z' count, so accented or uppercase letters are not lowercase here.
     */
    protected boolean isLowerLetter(char c) {
        if (c < 'a' || c > 'z') { return false; }
        return true;
    }

    /*
	 * 檢查字串中是否含有word; 若word以小寫字母開頭, 則其前一個字元不可為小寫字母
	 */
    protected boolean containsWord(String toBeHilite, String word) {
        int i;
        int m;
        boolean t = false;
        if (toBeHilite == null) { return false; }
        if (toBeHilite.length() == 0) { return false; }
        if (word == null) { return false; }
        if (word.length() == 0) { return false; }
        t = isLowerLetter(word.charAt(0));
        m = word.length();

        // The next search starts at i + m, so overlapping occurrences are not examined.
        for (i = toBeHilite.indexOf(word); i >= 0; i = toBeHilite.indexOf(word, i + m)) {
            if (!t) { return true; }
            if (i <= 0) { return true; }
            if (!isLowerLetter(toBeHilite.charAt(i - 1))) { return true; }
        }

        return false;
    }

    /*
	 * 載入先前已存在的標籤資料檔
	 */
    protected boolean loadFlags(String path) {
        FileNotFoundException e;
        IOException ee;
        boolean rc = false;

        if (path == null) { return false; }
        if (items.size() == 0) { return false; }
        flags = new byte[items.size()];
        String labelPath = toRdfPath(path);                         // 書籍的標籤檔路徑名稱

        if (FileUtils.fileExists(labelPath)) {
            FileInputStream f;

            try {
                f = new FileInputStream(labelPath);                 // 開啟標籤資料保存的檔案
            } catch (FileNotFoundException e5) {
                e = e5;
                e.printStackTrace();
                return false;
            }

            try {
                // A single read call fills at most flags.length bytes; true is returned once it
                // completes without an exception.
                f.read(flags);                                      // 讀取標籤資料
                rc = true;
            } catch (IOException e7) {
                ee = e7;
                ee.printStackTrace();
            }

            try { // 關閉保存檔案
                f.close();
            } catch (IOException e6) {
                ee = e6;
                ee.printStackTrace();
            }
        }

        return rc;
    }

    /**
     * Copies the children of p into Node objects one level deeper than level, skipping entries
     * whose name is "TINFO" in any letter case. Directories get expanded set to true and their
     * children built recursively. A node with no children gives null rather than an empty list, so
     * an empty directory has null children. parent holds the utility node p, not a Node.
     */
    public ArrayList<Node> buildNodes(tw.com.ralvotra.utility.Node<TableEntry> p, int level) {
        ArrayList<tw.com.ralvotra.utility.Node<TableEntry>> list;
        ArrayList<Node> result;
        TableEntry entry;
        Node node;

        if (p == null) { return null; }
        list = p.getChildren();
        if (list == null || list.size() == 0) { return null; }
        result = new ArrayList<Node> ();
        for (tw.com.ralvotra.utility.Node<TableEntry> u : list) {
            entry = u.getValue();
            if (entry.name.compareToIgnoreCase("TINFO") == 0) { continue; }
            node = new Node();
            node.label = entry.name;
            node.item = u;
            node.parent = p;
            node.expanded = TableEntry.isDirectory(entry);
            node.level = level + 1;
            if (node.expanded) { node.children = buildNodes(u, node.level); }
            result.add(node);
        }

        return result;
    }

    /**
     * Searches the whole tree with findNodeByPrefix, starting from the top-level nodes.
     */
    public Node findNode(String title) {
        return findNodeByPrefix(title, nodes);
    }

    /**
     * Compares by identity among top-level nodes only, and returns 0 both for a match at the first
     * position and when nothing matches.
     */
    public int indexOfNode(tw.com.ralvotra.utility.Node<TableEntry> node) {
        int k;
        k = 0;
        while (k < nodes.size()) {
            if (nodes.get(k).item == node) { return k; }
            k++;
        }
        return 0;
    }

    /**
     * Depth-first search that returns the first non-expanded node whose label starts title name.
     * Because expanded is set from the directory flag in buildNodes, directories are only searched
     * through, never returned. Order matters: for name "Lesson 12", a leaf labelled "Lesson 1"
     * that comes earlier wins over "Lesson 12".
     */
    public Node findNodeByPrefix(String name, ArrayList<Node> root) {
        Node p;

        if (name == null) { return null; }
        if (name.length() == 0) { return null; }
        if (root == null) { return null; }
        if (root.size() == 0) { return null; }

        for (Node node : root) {
            if (!node.expanded) {
                if (name.indexOf(node.label) == 0) { return node; }
            } else if (node.children != null) if ((p = findNodeByPrefix(name, node.children)) != null) { return p; }
        }

        return null;
    }

    /**
     * Returns the identity position of item among parent's children, or -1 for null arguments, a
     * missing or empty list, or no match.
     */
    public int indexOfChild(tw.com.ralvotra.utility.Node<TableEntry> item, tw.com.ralvotra.utility.Node<TableEntry> parent) {
        ArrayList<tw.com.ralvotra.utility.Node<TableEntry>> list;

        if (item == null) { return -1; }
        if (parent == null) { return -1; }
        if ((list = parent.getChildren()) == null) { return -1; }
        if (list.size() == 0) { return -1; }
        for (int i = 0; i < list.size(); ++i) if (item == list.get(i)) { return i; }
        return -1;
    }

    /**
     * Scans text for tags and builds one Sentence per wavetime tag; the org, trl, nos, voc,
     * explain and pic tags that follow fill that sentence until the next wavetime starts a new
     * one. Tags before the first wavetime are dropped because slide is still null. The last
     * sentence is added after the loop, and null input gives null.
     */
    protected ArrayList<Sentence> parseEntries(String p) {
        ArrayList<Sentence> list;
        Sentence slide;
        int i, j, k, n, x;
        int min, sec, tenth;
        int code;
        float m;
        String t;
        String time;

        if (p == null) { return null; }
        list = new ArrayList<Sentence>();
        slide = null;
        i = 0;

        while (true) {
            n = p.indexOf("<", i);
            if (n < 0) {
                break;
            }
            if (p.startsWith("<wavetime=", n)) {
                // Skips the 10 characters of "<wavetime=", so n points at the first digit of the
                // minutes.
                n += 10;
                j = p.indexOf(":", n);

                if (j > 0) { // 第一個冒號之前為分
                    // A non-numeric minute or second field throws NumberFormatException out of
                    // this method, since only the tenths are parsed inside a try.
                    min = Integer.valueOf(p.substring(n, j));
                    j++;

                    i = p.indexOf(":", j);
                    // Seconds may be followed by ':' or '.'. For "0:7.5-0:9:0" the next ':' lies 5
                    // characters past the seconds start, so the '.' at 7.5 is used instead, giving
                    // 7 seconds.
                    if (i < 0 || i > j + 2) {                       // 第2個冒號不存在或距離過遠, 則改找 . 分隔
                        k = p.indexOf(".", j);
                        if (k > 0 && (i < 0 || k < i)) {
                            i = k;
                        }
                    }

                    if (i > 0) {
                        sec = Integer.valueOf(p.substring(j, i));
                        i++;
                        k = p.indexOf(">", i);
                        if (k > 0) {                                // 秒之後到結束地方是否有字串

                            // 檢查字串, 是形如 nnn-nnn 這樣的形式, 並分開成開始以及結束兩個部份
                            time = p.substring(i, k);
                            // An optional "-M:S:T" after the tenths holds an end time. In the
                            // example above, time becomes "5" and t becomes "0:9:0".
                            if (time.contains("-")) {
                                t = time.substring(time.indexOf("-") + 1);
                                time = time.substring(0, time.indexOf("-"));
                            } else {
                                t = null;
                            }

                            // 開始嘗試解析前面找到的那個字串(十分之一秒)
                            try {
                                tenth = Integer.valueOf(time);
                                i = k + 1;
                            } catch (NumberFormatException e) {
                                // 只取開頭的數字部份, 並停在第一個非數字字元
                                tenth = 0;
                                for (x = 0; x < time.length(); x++) {
                                    code = time.charAt(x);
                                    if (code < '0' || code > '9') {
                                        // For tenths such as "3x", only the leading digits are
                                        // kept (tenth = 3) and scanning resumes at the first
                                        // non-digit; an empty string leaves tenth at 0.
                                        i = k - (time.length() - x);
                                        break;
                                    }

                                    code -= '0';
                                    tenth = tenth * 10 + code;
                                }
                            }

                            // "<wavetime=1:05:3>" gives 1 * 60 + 5 + 3 * 0.1 = 65.3 seconds.
                            m = min * 60.0f + sec + tenth * 0.1f;
                            if (slide != null) {
                                list.add(slide);
                            }

                            slide = new Sentence();
                            slide.startTime = m;

                            // 如若有結束時間, 則將其存入相關位置
                            if (t != null && t.length() > 0) {
                                // The end time is stored only when it has both colons; otherwise
                                // endTime is left as it is in Sentence.
                                x = t.indexOf(":", 0);
                                if (x > 0) {
                                    min = Integer.valueOf(t.substring(0, x));
                                    x++;
                                    k = t.indexOf(":", x);
                                    if (k > 0) {
                                        sec = Integer.valueOf(t.substring(x, k));
                                        k++;
                                        time = t.substring(k);

                                        try { tenth = Integer.valueOf(time); }
                                        catch (NumberFormatException ee) {
                                            ee.printStackTrace();
                                            tenth = 0;
                                        }

                                        slide.endTime = min * 60.0f + sec + tenth * 0.1f;
                                    }
                                }
                            }
                        }
                    } else {
                        // With no seconds separator, scanning resumes just after the first colon.
                        i = j;
                    }
                } else {
                    i = n;
                }

                // A closing tag is optional; when one is found, scanning skips past it, otherwise
                // it continues from the current position.
                k = p.indexOf("</wavetime>", i);
                if (k > 0) {
                    i = k + "</wavetime>".length();
                }
            } else if (p.startsWith("<org>", n)) {
                i = n + 5;
                j = p.indexOf("</org>", i);
                // With no closing tag the tag is ignored, and scanning still moves on because i
                // already points past the opening tag.
                if (j <= 0) {
                    continue;
                }
                if (slide != null) {
                    slide.text = p.substring(i, j);
                }
                i = j + "</org>".length();
            } else if (p.startsWith("<trl>", n)) {
                i = n + 5;
                j = p.indexOf("</trl>", i);
                if (j <= 0) {
                    continue;
                }
                if (slide != null) {
                    slide.translation = p.substring(i, j);
                }
                i = j + "</trl>".length();
            } else if (p.startsWith("<nos>", n)) {
                i = n + 5;
                j = p.indexOf("</nos>", i);
                if (j <= 0) {
                    continue;
                }
                if (slide != null) {
                    slide.note = p.substring(i, j);
                }
                i = j + "</nos>".length();
            } else if (p.startsWith("<voc>", n)) {
                i = n + 5;
                j = p.indexOf("</voc>", i);
                if (j <= 0) {
                    continue;
                }
                if (slide != null) {
                    // Unlike the other fields, which keep only the last value, every voc tag is
                    // added to the sentence's vocabulary list.
                    if (slide.vocabulary == null) { slide.vocabulary = new ArrayList<String> (); }
                    slide.vocabulary.add(p.substring(i, j));
                }
                i = j + "</voc>".length();
            } else if (p.startsWith("<explain>", n)) {
                i = n + 9;
                j = p.indexOf("</explain>", i);
                if (j <= 0) {
                    continue;
                }
                if (slide != null) {
                    slide.explanation = p.substring(i, j);
                }
                i = j + "</explain>".length();
            } else if (p.startsWith("<pic=", n)) {
                i = n + 5;
                j = p.indexOf(">", i);
                if (j <= 0) {
                    continue;
                }
                if (slide != null) {
                    slide.picture = p.substring(i, j);
                }
                i = j + 1;
            } else { // UNKNOW ITEM TAG, should be IGNORED
                i++;
                j = p.indexOf(">", n);
                if (j <= 0) {
                    continue;
                }
                i = j + 1;
            }
        }
        if (slide != null) {
            list.add(slide);
        }

        return list;
    } // end of parseEntries()

}
