/*
 * Holds a span's start and end, an index and a selection flag.
 */
package tw.com.ralvotra.utility;

public class SpanRange {
    public int start;
    public int end;
    public int index;
    public boolean selected;
}
