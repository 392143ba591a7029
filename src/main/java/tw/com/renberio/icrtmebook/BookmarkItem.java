/*
 * Holds a bookmark's leaf index, sentence index and checked value.
 */
package tw.com.renberio.icrtmebook;

public class BookmarkItem {
    int leafIndex;
    int sentenceIndex;
    int checked;
}
