/*
 * Pairs a label with a selected state; callers set the fields directly.
 */
package tw.com.renberio.mebookv3;

public class ToggleEntry {
    public String label;
    public boolean selected;
}
