/*
 * Wraps a FileInputStream and tracks the byte position so callers can seek. Forward seeks skip
 * ahead, while backward seeks reopen the file and skip from the start. Typed readers for integers
 * in a chosen byte order, ASCII digits and fixed-width strings all build on read, and every read
 * and skip keeps position in step, so subclasses can use getPosition as a file offset.
 */
package tw.com.ralvotra.utility;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class SeekableInputStream extends InputStream 
{
	protected String path;
	protected short byteOrder;
	protected String charset;
	private FileInputStream stream;
	/**
	 * position counts bytes consumed from stream, and length is the file size at open time.
	 */
	private long position;
	private long length;
	private SeekableInputStream()
	{
		// readInt treats byteOrder 1 as big-endian and any other value as little-endian.
		byteOrder = 2; // little-endian
		charset = "US-ASCII";
		stream = null;
		position = 0;
		length = 0;
	}
	
	public SeekableInputStream(String path) throws FileNotFoundException
	{
		this(path,"r");
	}
	
	/**
	 * mode is not used, and the file is always opened for reading.
	 */
	public SeekableInputStream(String path, String mode) throws FileNotFoundException
	{
		this();
		stream = new FileInputStream(path);
		this.path = path;
		length = new File(path).length();
	}
	
	/**
	 * Reads size bytes, keeps only ASCII digits and ignores the rest, so "0 42" gives 42. Throws
	 * EOFException if the file ends early.
	 */
	public final int readDigits(int size) throws IOException
	{
		int value = 0;
		for(int i=0; i<size; i++)
		{
			int digit = read();
			if(digit<0)
				throw new EOFException();
			else if(digit>=0x30&&digit<=0x39)
			{
				digit -= 0x30;
				value *= 10;
				value += digit;
			}
		}
		return value;
	}
	
	public void seek(long offset) throws IOException
	{
		if(offset>=position&&offset<=length)
		{
			long distance = offset - position;
			long skipped = stream.skip(distance);
			position = position+skipped;
		}
		else if(offset<position)
		{
			stream.close();
			FileInputStream fis = new FileInputStream(path);
			long skipped = fis.skip(offset);
			position = skipped;
			stream = fis;
		}
		else
			position = offset;
	}
	
	public final void setCharset(String setting)
	{
		charset = setting;
	}
	
	/**
	 * Reads a fixed-width field. trim strips every character up to U+0020, which includes NUL
	 * padding, and an unsupported charset yields an empty string.
	 */
	public String readString(int length) throws IOException
	{
		byte[] data = new byte[length];
		read(data);
		String text = "";
		try
		{
			text = new String(data,charset);
		}
		catch(UnsupportedEncodingException e)
		{
		}
		return text.trim();
	}

	public long getPosition()
	{
		return position;
	}
	
	/**
	 * A leading FF FE marker means the rest is decoded as UTF-16LE. Otherwise, everything from the
	 * first NUL onward is zeroed so trailing bytes drop out after trim.
	 */
	public final String readUnicodeString(int length) throws IOException
	{
		byte[] data = new byte[length];
		read(data);
		String text;
		if((0xff&data[0])==0xff&&(0xff&data[1])==0xfe)
			text = new String(data,2,data.length-2,"UTF-16LE");
		else
		{
			int i, N=data.length;
			for(i=0; i<N&&data[i]!=0; i++)
				;
			for(; i<N; i++)
				data[i] = 0;
			text = "";
			try{text = new String(data,charset);}catch(UnsupportedEncodingException e){}
		}
		return text.trim();
	}

	@Override
	public void close() throws IOException
	{
		stream.close();
		position = 0;
	}

	public int readInt() throws IOException
	{
		int b1 = read();
		int b2 = read();
		int b3 = read();
		int b4 = read();
		if((b1|b2|b3|b4)<0)
			throw new EOFException();
		// Bytes 01 02 03 04 give 0x04030201 in little-endian order, or 0x01020304 when byteOrder
		// is 1.
		return 0x1==byteOrder?b1<<24|b2<<16|b3<<8|b4<<0:b1<<0|b2<<8|b3<<16|b4<<24;
	}

	public int skipBytes(int count) throws IOException
	{
		return (int)skip((long)count);
	}

	@Override
	public int read() throws IOException
	{
		// position advances only when a byte was actually returned.
		long tempX = position;
		int result = stream.read();
		if(result!=-1)
			position = tempX+1;
		return result;
	}

	@Override
	public int read(byte[] first) throws IOException
	{
		long tempX = position;
		int result = stream.read(first);
		if(result!=-1)
			position = tempX+result;
		return result;
	}

	@Override
	public int read(byte[] first, int second, int last) throws IOException
	{
		long tempX = position;
		int result = stream.read(first,second,last);
		if(result!=-1)
			position = tempX+result;
		return result;
	}

	@Override
	public long skip(long count) throws IOException
	{
		long tempX = position;
		long result = stream.skip(count);
		// skip may move fewer bytes than asked, so position uses the real count.
		position = tempX + result;
		return result;
	}
}
