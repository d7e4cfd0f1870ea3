/*
 * Loads a table of UTF-16LE strings from a resource. After skipping 2 bytes, it reads a
 * little-endian 16-bit count, then one little-endian 16-bit byte length per string, then all the
 * text back to back, and decodes each string in order. load must run before getString is used.
 */
import java.io.InputStream;

public class StringTable
{
	String[] strings;
	short[] lengths;
	private String path;
	
	StringTable(String resourcePath)
	{
		path = resourcePath;
	}
	
	public boolean load()
	{
		InputStream is = null;

		try
		{
		  is = getClass().getResourceAsStream(path);
		}
		catch (Exception e){}

		try
		{
			is.skip(2);
			int stringCount = readCount(is);
			byte[] lengthBytes = new byte[stringCount * 2];
			is.read(lengthBytes, 0, stringCount * 2);
			lengths = new short[stringCount];
			int totalTextBytes = 0;
			for(int j = 0; j < stringCount; j++)
			{
				// Stored as a short, so a length above 32767 would become negative.
				lengths[j] = (short)readShort(lengthBytes, j * 2);
				totalTextBytes += lengths[j];
			}
			lengthBytes = null;
			
			byte[] textBytes = new byte[totalTextBytes];
			strings = new String[stringCount];
			is.read(textBytes, 0, totalTextBytes);
			int textOffset = 0;
			for(int j = 0; j < stringCount; j++)
			{
				strings[j] = decodeChars(textBytes, textOffset, lengths[j]);
				textOffset += lengths[j];
			}
			textBytes = null;
			
			is.close();
		}
		catch (Exception e){}
		
		return true;
	}
	
	public String getString(int index)
	{
		// Indices are 1-based, so index 1 returns strings[0].
		return strings[index - 1];
	}
	
	private int readCount(InputStream is)
	{
		byte[] countBytes = new byte[2];
		int highByte = 0;
		
		try
		{
			is.read(countBytes, 0, 2);
		}
		catch (Exception e){}
		
		if(countBytes[1] < 0) highByte = countBytes[1] + 256; else highByte = countBytes[1];
		
		int k = 0;
		// Little-endian with the low byte first. For example, bytes 44 and 1 give 1 × 256 + 44 =
		// 300, and a negative low byte has 256 added.
		if(countBytes[0] < 0) k = 256 + highByte * 256 + countBytes[0]; else k = highByte * 256 + countBytes[0];
		
		countBytes = null;
		return k;
	}
	
	private int readShort(byte[] ba, int byteOffset)
	{
		int highByte = 0;
		if(ba[byteOffset+1] < 0) highByte = ba[byteOffset+1] + 256; else highByte = ba[byteOffset+1];
		
		int k = 0;
		if(ba[byteOffset] < 0) k = 256 + highByte * 256 + ba[byteOffset]; else k = highByte * 256 + ba[byteOffset];
		return k;
	}
	
	private String decodeChars(byte[] ba, int offset, int byteCount)
	{
		StringBuffer str = new StringBuffer("");
		int i = 0;
		int lowByte = 0;
		// Each character is two bytes, low byte first, so 0x41 0x00 decodes to 'A' and byteCount
		// is expected to be even.
		for(i = offset; i < (offset + byteCount); i += 2)
		{
			lowByte = ba[i];
			if(lowByte < 0) lowByte += 256;
			int highByte = ba[i+1];
			if(highByte < 0) highByte += 256;
			str.append((char)(lowByte + (highByte << 8)));
		}
		String s = str.toString();
		str = null;
		
		return s;
	}
}
