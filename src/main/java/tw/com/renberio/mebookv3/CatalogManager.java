/*
 * Builds a navigable tree of catalog nodes from a dictionary database, and decodes packed per-word
 * codes from the same database. load opens the file and makes one root per listed entry. It fills
 * groups through buildNodes, then rebuildIndex maps trimmed leaf labels to nodes for getNode and
 * loadText. The tree is read as a flat list in which only groups marked visible contribute their
 * children; countAll gives its length and findNodeAt maps a position back to a node, both through
 * countDescendants. One shared instance from getInstance holds this state, so a successful load
 * must come before lookups return anything.
 */
package tw.com.renberio.mebookv3;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;

import tw.com.ralvotra.utility.ContentItem;
import tw.com.ralvotra.utility.DictionaryDatabase;
import tw.com.ralvotra.utility.FileUtils;
import tw.com.ralvotra.utility.TableEntry;

public class CatalogManager {
	/**
	 * Shared instance; reset replaces it, so getInstance after reset returns a new, empty manager.
	 */
	private static CatalogManager instance = new CatalogManager();
	/**
	 * Set true only by a load whose file exists and opens; cleared when that fails and by reset.
	 */
	private boolean loaded = false;
	private String bookId = null;
	
	private ArrayList<Node> roots = new ArrayList<Node>();
	/**
	 * Only stored and returned through setCurrent and getCurrent.
	 */
	private Node current = null;
	
	/**
	 * Leaf labels in tree order with duplicates kept, while the map keeps only the last node seen
	 * for a repeated label.
	 */
	private ArrayList<String> names = new ArrayList<String>(100);
	private HashMap<String, Node> nodesByName = new HashMap<String, Node>();

	/**
	 * Adds each non-group node under its trimmed label and descends into groups at any depth,
	 * ignoring visible, so closed leaves stay reachable by name.
	 */
	private void indexNodes(ArrayList<Node> nodes) {
	    if (nodes == null)
	        return;

	    for (Node node : nodes) {
	        if (!node.expanded) {
	            String name = node.label.trim();
	        	names.add(name);
	            nodesByName.put(name, node);
	        } else {
	            indexNodes(node.children);
	        }
	    }
	}
	
	/**
	 * Clears and refills the name index from roots; load calls it after each success so the index
	 * matches the new tree.
	 */
	private void rebuildIndex() {
	    names.clear();
	    nodesByName.clear();

	    for (Node node : roots) {
	        if (!node.expanded) {
	            String name = node.label.trim();
	            names.add(name);
	            nodesByName.put(name, node);
	            continue;
	        }

	        // expanded group: children are nodes
	        ArrayList<Node> children = node.children;
	        if (children == null)
	            continue;

	        for (Node child : children) {
	            if (!child.expanded) {
	                // leaf item
	                String name = child.label.trim();
	                names.add(name);
	                nodesByName.put(name, child);
	            } else {
	                // further expandable sub-node
	                indexNodes(child.children);
	            }
	        }
	    }
	}
	
	public static CatalogManager getInstance() {
		return instance;
	}

	/**
	 * The word code packs four 4-bit fields: count in bits 12-15, level in 8-11, group in 4-7,
	 * index in 0-3. For 0x2315 this returns 3.
	 */
	public int decodeLevel(int code) {
		return (code & 0x0F00) >> 8;
	}

	/**
	 * Counts nodes shown below a group: zero unless it is a group marked visible, otherwise each
	 * child plus that child's own shown descendants. A closed subgroup counts as one node.
	 */
	public int countDescendants(Node group) {
		if (!group.expanded)
			return 0;

		if (!group.visible)
			return 0;

		ArrayList<Node> children = group.children;
		if (children == null)
			return 0;

		int count = 0;

		for (Node child : children) {
			count++;

			count += countDescendants(child);
		}

		return count;
	}

	/**
	 * Matches by reference, not equality, and returns 0 when no root matches.
	 */
	public int indexOfNode(tw.com.ralvotra.utility.Node<TableEntry> item) {
		for (int i = 0; i < roots.size(); i++) {
			if (roots.get(i).item == item)
				return i;
		}

		return 0;
	}

	/**
	 * Gives the position of value in parent's child list by reference. Null entries are skipped
	 * but keep their positions, and the result is -1 if either argument is null or value is
	 * absent.
	 */
	public int indexInList(tw.com.ralvotra.utility.Node<TableEntry> parent, tw.com.ralvotra.utility.Node<TableEntry> value) {
		if (parent == null || value == null)
			return -1;

		ArrayList<tw.com.ralvotra.utility.Node<TableEntry>> list = parent.getChildren();

		for (int i = 0; i < list.size(); i++) {
			tw.com.ralvotra.utility.Node<TableEntry> node = list.get(i);

			if (node == null)
				continue;

			if (node == value)
				return i;
		}

		return -1;
	}

	// Return # of all tree items
	public int countAll(boolean depth) {
	    int n = 0;

	    for (Node rootNode : roots) {
	        ArrayList<Node> rootList = rootNode.children;
	        n++;

	        if (!rootNode.expanded) {
	        	continue;
	        }

	        if (!rootNode.visible) {
	        	continue;
	        }
	        
	        if (rootList == null)
	            continue;

	        for (Node level0Node : rootList) {
	            n++;
	            n += countDescendants(level0Node);
	        }	
	    }

	    return n;
	}

	/**
	 * Content is looked up only for leaves; groups, unknown names and missing data give null. The
	 * name is trimmed to match the index keys.
	 */
	public String loadText(String name) {
		if (name == null)
			return null;

		name = name.trim();
		if (name.length() == 0)
			return null;
		
		Node node = nodesByName.get(name);
		if (node == null)
			return null;
		
		if (node.expanded)
			return null;
		
		byte[] data = DictionaryDatabase.getInstance().getData(node.item);
		if (data == null)
			return null;

		String text = null;
		
		try {
			// UTF-16LE is a charset every Java platform must support, so the catch is not expected
			// to run; if it did, null would be returned.
			text = new String(data, "UTF-16LE");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return text;
	}
	
	// The key method for index->item mapping
	public Node findNode(Node parent, int cur, int target) {
	    // cur is the number of flat positions used before these children. After the increment, the
	    // child sits at position cur-1, so target < cur selects it. parent.children must not be
	    // null.
	    for (Node child : parent.children) {
	    	
	        cur++;

	        // Current child itself is target
	    	if (target < cur)
	            return child;
	    	
	        if (!child.expanded)
	        	continue;

	        if (!child.visible)
	        	continue;
	        
	        ArrayList<Node> grandChildren = child.children;
	        if (grandChildren == null) 
	        	continue;

	        if (grandChildren.size() == 0)
	        	continue;
	        
	        // The whole shown subtree is skipped in one step unless target falls inside it.
	        int c = countDescendants(child);
	        
	        // Target is inside this subtree
	        if (target < cur + c) {
	            return findNode(child, cur, target);
	        }

	        cur += c;
	    }

	    // Null when target lies beyond this subtree.
	    return null;
	}
	
	/**
	 * Resets the database and this object's fields, then swaps in a fresh shared instance;
	 * references obtained earlier still point to this object.
	 */
	public void reset() {
		DictionaryDatabase.getInstance().reset();
        loaded = false;
        instance = new CatalogManager();
        bookId = null;
	}
	
	public boolean load(String path, String bookId, int category, int selected) {
		String name;
    	ContentItem entry;
    	Node node;
    	tw.com.ralvotra.utility.Node<TableEntry> binary;
    	DictionaryDatabase db = DictionaryDatabase.getInstance();
    	
    	loaded = true;
    	// Short-circuit: open is not attempted when the file is missing. On failure, roots and the
    	// name index from an earlier load are kept.
    	if (!FileUtils.fileExists(path) || !db.open(path)) {
    		loaded = false;
    	}
    	
    	if (loaded) {
    		ArrayList<ContentItem> entries = db.listEntries();
    		roots.clear();
    		
    		for (int i = 0; i < entries.size(); i++) {
    			entry = entries.get(i);
    			
    			node = new Node();
    			node.label = entry.title;
    			node.expanded = entry.enabled;
    			node.level = 0;
    			// Only the root at position category starts open.
    			node.visible = (category == i);
    			name = entry.title;
    			
    			// Enabled entries become groups whose children come from the data tree; others are
    			// single leaves loaded through loadEntry.
    			if (entry.enabled) {
    				binary = db.findDataEntry(name);
    				if (binary != null) {
	    				node.item = binary;
		                db.loadAll(binary);
		                
		                // Passing -1 for other categories means no level-1 group there can match
		                // selected.
		                node.children = buildNodes(binary, node.level, (category == i) ? selected : -1);
		                
		                // Prevent showing empty category
		                if (category == i) {
		                	// If the selected category holds leaves only, it is closed again; a
		                	// null child list leaves it open.
		                	if (node.children != null) {
		                		boolean isEmpty = true;
		                		for (Node child: node.children) {
	                				if (child.expanded) {
	                					isEmpty = false;
	                					break;
		                			}
		                		}

		                		if (isEmpty)
		                			node.visible = false;
		                	}
		                }
    				}
    			} else {
    				binary = db.findEntry(name);
    				if (binary != null) {
        				node.item = binary;
    					db.loadEntry(binary);
    				}
    			}
    			
    			roots.add(node);
    		}
    	}

    	if (loaded) {
    		this.bookId = bookId;
    		rebuildIndex();
    	}
    	
		return loaded;
	}
	
	/**
	 * Converts the database child list into Nodes one level deeper, returning null when there are
	 * no children, which callers treat as a leaf group. Null items and TINFO entries (any case)
	 * are skipped, but i still counts them, so selected refers to raw database positions.
	 */
	private ArrayList<Node> buildNodes(tw.com.ralvotra.utility.Node<TableEntry> parent, int level, int selected) {				
		if (parent == null)
			return null;
		
		ArrayList<tw.com.ralvotra.utility.Node<TableEntry>> items = parent.getChildren();
		if (items == null || items.size() == 0)
			return null;

		ArrayList<Node> nodes = new ArrayList<Node>();
		
        for (int i = 0; i < items.size(); i++) {
        	tw.com.ralvotra.utility.Node<TableEntry> el = items.get(i);
        	if (el == null)
        		continue;
        	
        	TableEntry item = el.getValue();
        	if (0 == item.name.compareToIgnoreCase("TINFO"))
        		continue;

        	Node node = new Node();
        	node.label = item.name;
        	node.item = el;
        	node.parent = parent;
        	node.expanded = TableEntry.isDirectory(item);
        	node.level = level + 1;
        	
        	if (node.expanded) {                        		
            	// Groups start closed; only the level-1 group at position selected that contains
            	// at least one subgroup is opened. Deeper calls pass 0, which cannot match since
            	// their level exceeds 1.
            	node.visible = false;
            	
            	if (1 == node.level && i == selected && !isEmptyGroup(node))
            		node.visible = true;

            	node.children = buildNodes(el, node.level, 0);                        	
        	}

        	nodes.add(node);
        }

        return nodes;
	}
	
	/**
	 * Bits 12-15; 0x2315 gives 2.
	 */
	public int decodeCount(int code) {
		return (code & 0xF000) >> 12;
	}

	public ArrayList<String> getNames() {
		return names;
	}

	public Node getNode(String name) {
		if (name == null)
			return null;

		name = name.trim();
		if (name.length() == 0)
			return null;

		return nodesByName.get(name);
	}

	public boolean isEmptyGroup(Node group) {
		if (group == null)
			return false;

		if (!group.expanded)
			return false;

		ArrayList<Node> children = group.children;
		if (children == null)
			return true;

		if (children.size() == 0)
			return true;

		for (Node child : children) {
			if (child.expanded)
				return false;
		}

		return true;
	}

	public String getBookId() {
		return bookId;
	}

	/**
	 * A code of 0 from getWordCount is treated as no code and yields 0, as in the other getters
	 * below.
	 */
	public int getLevel(String name) {
		if (name == null)
			return 0;

		int code = DictionaryDatabase.getInstance().getWordCount(name);
		if (code == 0)
			return 0;

		return decodeLevel(code);
	}
	
	public void setCurrent(Node current) {
		this.current = current;
	}

	/**
	 * Maps a flat position to a node. Example: roots A (open, children x, y) and B, with y open
	 * holding p and q, give the order A, x, y, p, q, B. Index 3 passes A (cur 1), x (2) and y (3),
	 * then countDescendants(y) is 2, so 3 < 5 and findNode(y, 3, 3) returns p at cur 4. A position
	 * past the end gives null.
	 */
	public Node findNodeAt(int index) {
	    int cur = 0;

	    for (Node rootNode : roots) {
	        // Step 1: visit root node itself
	        cur++;
	        if (index < cur) {
	            return rootNode;
	        }

	        if (!rootNode.expanded)
	            continue;

	        if (!rootNode.visible)
	            continue;

	        ArrayList<Node> level0Nodes = rootNode.children;
	        if (level0Nodes == null)
	            continue;

	        // Step 2: iterate level-0 children
	        for (Node level0Node : level0Nodes) {
	            // visit level-0 node
	            cur++;
	            if (index < cur) {
	                return level0Node;
	            }

	            if (!rootNode.expanded)
	                continue;

	            if (!rootNode.visible)
	                continue;

	            ArrayList<Node> grandChildren = level0Node.children;
	            if (grandChildren == null || grandChildren.size() == 0)
	                continue;

	            // Step 3: check if target is inside this level-0 subtree
	            int subtreeCount = countDescendants(level0Node);
	            if (index < cur + subtreeCount) {
	                // Target is inside this subtree
	                return findNode(level0Node, cur, index);
	            }

	            cur += subtreeCount;
	        }
	    }

	    return null;
	}

	public Node getCurrent() {
		return current;
	}
	
	/**
	 * Same lookup as getLevel, but returns the count field.
	 */
	public int getCount(String text) {
		if (text == null)
			return 0;
		
		int code = DictionaryDatabase.getInstance().getWordCount(text);
		if (code == 0)
			return 0;
		
		return decodeCount(code);
	}

	/**
	 * Bits 4-7; 0x2315 gives 1.
	 */
	public int decodeGroup(int code) {
		return (code & 0x00F0) >> 4;
	}
	
	public int getNameCount() {
		if (names == null)
			return 0;

		return names.size();
	}

	public int getGroup(String text) {
		if (text == null)
			return 0;
		
		int code = DictionaryDatabase.getInstance().getWordCount(text);
		if (code == 0)
			return 0;

		return decodeGroup(code);
	}
	
	/**
	 * Low nibble; 0x2315 gives 5.
	 */
	public int decodeIndex(int code) {
		return (code & 0x000F);
	}

	public int getIndex(String text) {
		if (text == null)
			return 0;
		
		int code = DictionaryDatabase.getInstance().getWordCount(text);
		if (code == 0)
			return 0;

		return decodeIndex(code);
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Raw packed code, without the decoding done by the getters above.
	 */
	public int getCode(String text) {
		if (text == null)
			return 0;
		
		return DictionaryDatabase.getInstance().getWordCount(text);
	}
}
