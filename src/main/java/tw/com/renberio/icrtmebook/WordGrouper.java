/*
 * Builds a map from an uppercase first character to the words that start with it. Null and blank
 * words are skipped, and each list is sorted without regard to case.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * 將單字依照字首分組 (A, B, C ...)，每組的單字依字母排序
 */
public class WordGrouper {
    private ArrayList<String> words;

    public WordGrouper(ArrayList<String> words) {
        this.words = words;
    }

    // 回傳 { 字首 : 該字首的單字 }
    public HashMap<String, List<String>> groupWords() {
        HashMap<String, List<String>> groups = new HashMap<String, List<String>>();
        if (words == null) {
            return groups;
        }

        for (String word : words) {
            if (word == null || word.trim().length() == 0) {
                continue;
            }
            // The key comes from the trimmed word, but the word is stored untrimmed: " apple" goes
            // under "A" with its space kept, and "3D" forms a group "3".
            String key = word.trim().substring(0, 1).toUpperCase(Locale.US);
            List<String> group = groups.get(key);
            if (group == null) {
                group = new ArrayList<String>();
                groups.put(key, group);
            }
            group.add(word);
        }

        for (List<String> group : groups.values()) {
            Collections.sort(group, new Comparator<String>() {
                @Override
                public int compare(String s1, String s2) {
                    return s1.compareToIgnoreCase(s2);
                }
            });
        }
        // A HashMap keeps no key order, so callers must sort the group names themselves.
        return groups;
    }
}
