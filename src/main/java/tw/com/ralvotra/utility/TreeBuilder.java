/*
 * Rebuilds a tree of TableEntry values from a flat header table and searches it by name. buildTree
 * gets each value from readEntry, fills it with readHeader, and adds it under the directory on top
 * of a stack; the first entry becomes the root. Directories with children are pushed with a
 * countdown of remaining children, while other entries trigger unwindStack, which pops directories
 * whose children are all read.
 */
package tw.com.ralvotra.utility;

import java.io.File;
import java.io.IOException;
import java.util.EmptyStackException;
import java.util.Stack;

public abstract class TreeBuilder<T> extends Slot
{
	private Node<T> root;

	public TreeBuilder(int key)
	{
		super(key);
	}

	private final void unwindStack(Stack<Node<T>> stack) 
	{
		try
		{
			Node<T> node = stack.peek();
			if(node==null)
				return;
			TableEntry value = (TableEntry)node.getValue();
			// Reaching zero pops the directory, which then counts as one finished child of the
			// directory below it.
			if(--value.remaining==0)
			{
				stack.pop();
				unwindStack(stack);
			}
		}
		catch(EmptyStackException e)
		{
			// nothing left to unwind
		}
	}

	private final void pushNode(Stack<Node<T>> stack, Node<T> node)
	{
		TableEntry value = (TableEntry)node.getValue();
		value.remaining = value.childCount;
		stack.push(node);
	}

	public final Node<T> getRoot()
	{
		return root;
	}

	public final Node<T> findNode(String find, int flags)
	{
		return findChild(root, find, flags);
	}

	// flags: 1 matches directories, 2 matches other entries, 4 searches inside directories
	public final Node<T> findChild(Node<T> parent, String find, int flags)
	{
		if(parent!=null)
		{
			for(Node<T> node : parent.getChildren())
			{
				TableEntry value = (TableEntry)node.getValue();
				boolean is_folder = TableEntry.isDirectory(value);
				// For example, flags 5 matches directory names only and also recurses into
				// directories.
				if(((flags&1)!=0&&is_folder)||((flags&2)!=0&&!is_folder))
				{
					if(value.name.compareTo(find)==0)
						return node;
				}
				if((flags&4)!=0&&is_folder)
				{
					Node<T> result = findChild(node,find,flags);
					if(result!=null)
						return result;
				}
			}
		}
		return null;
	}
	
	public boolean parseFile(SeekableInputStream file, long offset, int flags)
	{
		boolean success = false;
		try
		{
			HeaderReader stream = new HeaderReader(file.path);
			stream.setCharset("UTF-16LE");
			stream.seek(offset);
			success = buildTree(stream,512);
			stream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return success;
	}

	boolean buildTree(HeaderReader buffer, int flags) throws IOException
	{
		Stack<Node<T>> stack = new Stack<Node<T>>();
		while(true)
		{
			T value = readEntry();
			TableEntry tag = (TableEntry)value;
			if(!buffer.readHeader(tag,flags))
				break;

			Node<T> node = new Node<T>(value);
			if(root==null)
				root = node;
			else
			{
				Node<T> top = stack.isEmpty() ? null : stack.peek();
				// An entry read after every directory is closed stops the build without being
				// attached.
				if(top==null)
					break;
				top.addChild(node);
			}
			// Empty directories are treated as leaves, so they also count toward their parent.
			if(TableEntry.isDirectory(tag)&&tag.childCount>0)
				pushNode(stack,node);
			else
				unwindStack(stack);
		}
		return true;
	}

	final byte[] readData(TableEntry tag, SeekableInputStream stream)
	{
		byte[] data = null;
		// Entries that already hold data return null rather than being reread.
		if(tag!=null&&tag.data==null)
			try
			{
				int size = tag.dataSize;
				long available = new File(stream.path).length() - tag.offset;
				// Negative sizes or sizes running past the end of the file yield null.
				if(size<0||size>available)
					return null;
				data = new byte[size];
				stream.seek(tag.offset);
				stream.read(data);
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		return data;
	}

	protected abstract T readEntry();
}
