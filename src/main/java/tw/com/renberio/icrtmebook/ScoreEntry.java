/*
 * Plain holder that pairs a word with an integer score.
 */
package tw.com.renberio.icrtmebook;

public class ScoreEntry {
    String word;
    int score;
}
