/*
 * Serializable pair of public ints naming a chapter and a page.
 */
package tw.com.renberio.mebookv3;

import java.io.Serializable;

public class PagePosition implements Serializable {
    public int    chapter;
    public int    page;
}
