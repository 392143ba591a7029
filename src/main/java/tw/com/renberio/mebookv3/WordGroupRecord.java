/*
 * Mutable holder of one long id with no other state.
 */
package tw.com.renberio.mebookv3;

public class WordGroupRecord {
    public long id;
}
