/*
 * A generic tree node that holds a value, a parent link and a lazily created child list. addChild
 * sets the child's parent so the links stay two-way.
 */
package tw.com.ralvotra.utility;

import java.util.ArrayList;

public class Node<T>
{
	T value;
	Node<T> parent;
	ArrayList<Node<T>> children;
	
	public final ArrayList<Node<T>> getChildren()
	{
		// With no children, a fresh empty list is returned, and adding to it does not attach
		// anything to this node.
		if(children==null)
			return new ArrayList<Node<T>>();
		return children;
	}
	
	public Node(T val)
	{
		value = val;
	}
		
	public void addChild(Node<T> node)
	{
		if(children==null)
			children = new ArrayList<Node<T>>();
		children.add(node);
		node.setParent(this);
	}
	
	public T getValue()
	{
		return value;
	}

	public void setParent(Node<T> node)
	{
		parent = node;
	}
	
	public final Node<T> getParent()
	{
		return parent;
	}
}
