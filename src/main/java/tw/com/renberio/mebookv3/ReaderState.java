/*
 * Plain mutable record of range, parent index, depth, label, options and audio file.
 */
package tw.com.renberio.mebookv3;

public class ReaderState {
    public int start;
    public int end;
    public int parentIndex;
    public int depth;
    public String label;
    public Node options;
    public String audioFile;
}
