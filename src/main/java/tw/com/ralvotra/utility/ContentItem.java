/*
 * Holds a title and an enabled flag as two public mutable fields.
 */
package tw.com.ralvotra.utility;

public class ContentItem {
    public String title;
    public boolean enabled;
}
