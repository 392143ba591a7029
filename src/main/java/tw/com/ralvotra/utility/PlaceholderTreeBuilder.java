/*
 * Concrete TreeBuilder whose readEntry throws AbstractMethodError whenever it is called.
 */
package tw.com.ralvotra.utility;

public class PlaceholderTreeBuilder<T> extends TreeBuilder<T>
{
	public PlaceholderTreeBuilder(int key)
	{
		super(key);
	}

	protected T readEntry()
	{
		throw new java.lang.AbstractMethodError();
	}
}
