/*
 * Reads fixed-layout entry headers into TableEntry objects. For each entry that is not a
 * directory, it loads the payload into memory or skips past it according to flag bits, which
 * leaves the stream at the next header.
 */
package tw.com.ralvotra.utility;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class HeaderReader extends SeekableInputStream 
{
	public HeaderReader(String path) throws FileNotFoundException
	{
		super(path);
	}
	
	/**
	 * Returns false on an empty name, a read error, an invalid entry or a payload larger than what
	 * is left of the file. offset records where the payload starts.
	 */
	boolean readHeader(TableEntry tag, int flags) throws IOException
	{
		try
		{
			tag.name = readString(128);
			if(tag.name==null||tag.name.length()==0)
				return false;
			tag.tag = readInt();
			tag.flags = readInt();
			tag.childCount = readInt();
			tag.index = readInt();
			tag.dataSize = readInt();
			tag.offset = getPosition();
		}
		catch(IOException e)
		{
			e.printStackTrace();
			return false;
		}
		if(!TableEntry.isValid(tag))
			return false;
		if(!TableEntry.isDirectory(tag))
		{
			// 0x200 skips every payload; otherwise 0x100 loads all, 0x400 loads the matching kind, 0x800 loads other kinds
			if (((flags&0x200)==0)
				&&((flags&0x100)!=0
				||((flags&0x400)!=0&&TableEntry.matchesKind(tag,flags))
				||((flags&0x800)!=0&&!TableEntry.matchesKind(tag,flags))))
			{
				// This guard keeps a corrupt size from allocating an array bigger than the bytes
				// that remain.
				if(tag.dataSize>remainingLength())
					return false;
				tag.data = new byte[tag.dataSize];
				read(tag.data);
			}
			else
				skipBytes(tag.dataSize);
		}
		return true;
	}

	private long remainingLength()
	{
		return new File(path).length() - getPosition();
	}
}
