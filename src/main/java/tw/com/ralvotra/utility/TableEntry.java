/*
 * Holds one parsed header and its optional payload. The low four bits of flags give the kind,
 * which the static helpers test and toString uses to choose a decoding.
 */
package tw.com.ralvotra.utility;

import java.io.UnsupportedEncodingException;

public class TableEntry
{
	public String name;
	public transient int remaining;//DO NOT WRITE
	public int childCount;
	public int tag;
	public int flags;
	public int index;
	public int dataSize;
	public byte[] data;
	public long offset;
	
	public static int getKind(TableEntry table)
	{
		return table.flags & 0xf;
	}

	public static boolean matchesKind(TableEntry table, int value)
	{
		return getKind(table)==(value & 0xf);
	}
	
	public static boolean isDirectory(TableEntry table)
	{
		return getKind(table)==0;
	}

	public static boolean isFile(TableEntry table)
	{
		return getKind(table)==1;
	}
	
	public static boolean isValid(TableEntry table)
	{
		// A valid entry needs tag 148, a non-negative child count and data size, and at most 10000
		// children if it is a directory.
		return table.tag==148&&table.childCount>=0&&(!isDirectory(table)||table.childCount<=10000)&&table.dataSize>=0;
	}

	public static boolean isUnicode(TableEntry table)
	{
		return getKind(table)==4;
	}
	
	/**
	 * Kind 4 decodes data as UTF-16LE and kind 1 as Big5, while other kinds return name. Returns
	 * null if the charset is unsupported.
	 */
	@Override
	public final String toString()
	{
		String charset;
		if(isUnicode(this))
			charset = "UTF-16LE";
		else if(isFile(this))
			charset = "Big5";
		else
			return name;
		String text = null;
		try
		{
			text = new String(data,charset);
		}
		catch(UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		return text;
	}
}
