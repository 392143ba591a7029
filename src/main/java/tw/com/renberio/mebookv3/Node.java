package tw.com.renberio.mebookv3;

import java.util.ArrayList;

import tw.com.ralvotra.utility.TableEntry;
import tw.com.ralvotra.utility.TreeNode;

public class Node {
    public String label;
    public boolean expanded;
    public boolean visible;
    public int level;
    public int order;
    public TreeNode<TableEntry> item;
    public TreeNode<TableEntry> parent;
    public ArrayList<Node> children;
}
