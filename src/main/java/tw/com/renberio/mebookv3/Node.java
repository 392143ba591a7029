package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import tw.com.ralvotra.utility.TableEntry;

/**
 * Plain holder of public fields, with no methods of its own.
 */
public class Node {
    public String label;
    public boolean expanded;
    public boolean visible;
    public int level;
    public int order;
    /**
     * This is the library's Node type, while children holds this class.
     */
    public tw.com.ralvotra.utility.Node<TableEntry> item;
    public tw.com.ralvotra.utility.Node<TableEntry> parent;
    public ArrayList<Node> children;
}
