/*
 * Holds a title and URL together with a checked state.
 */
package tw.com.renberio.mebookv3;

public class RecordEntry {

    public boolean checked;
    public String title;
    public String url;
}
