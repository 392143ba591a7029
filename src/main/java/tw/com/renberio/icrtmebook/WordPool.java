/*
 * Holds a word list and a dictionary helper for quizzes; each constructor call replaces the static
 * instance that getInstance returns. translate asks the dictionary for a short explanation.
 * pickRandomWords returns the whole list when it holds 10 to 30 words, or 30 distinct random picks
 * from a larger list.
 */
package tw.com.renberio.icrtmebook;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Word generator for quiz. This class keeps words from Renberio, and picks random words for
 * quiz.
 */
public class WordPool {

    private static WordPool instance = null;
    private ArrayList<String> words = new ArrayList<>();
    private WordDatabaseHelper dictionary = null;

    public WordPool(ArrayList<String> words, WordDatabaseHelper dict) {
        instance = this;
        this.words = words;

        dictionary = dict;
    }

    public static WordPool getInstance() {
        return instance;
    }

    public String translate(String word) {
        if (null == dictionary) {
            return null;
        }

        // 從字典中取出簡短的解釋作為顯示用
        return dictionary.getShortExplain(word);
    }


    /**
     * Returns null below 10 words; above 30, indexes are redrawn until an unused word appears, so
     * every returned word is distinct.
     */
    public ArrayList<String> pickRandomWords() {
        int max = words.size();
        if (words == null || max < 10) {
            return null;
        }

        ArrayList<String> tempWords = new ArrayList<>();

        int count = Math.min(max, 30);
        Random random = new Random();

        if (count == max) {
            // For 10 to 30 words the pool's own list object is returned.
            tempWords = words;
        } else {
            HashMap<String, String> indexes = new HashMap<>();
            for (int i = 0; i < count; i++) {
                int index;
                String word;
                do {
                    index = random.nextInt(max);
                    word = words.get(index);
                } while (indexes.get(word) != null);

                tempWords.add(word);
                indexes.put(word, word);
            }
        }

        return tempWords;
    }

    /**
     * Uses the same 10-word threshold as pickRandomWords.
     */
    public boolean hasEnoughWords() {
        int max = words.size();
        return words != null && max >= 10;
    }
}
