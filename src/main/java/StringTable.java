import java.io.InputStream;

public class StringTable
{
	String[] strings;
	short[] lengths;
	private String path;
	
	StringTable(String fn)
	{
		path = fn;
	}
	
	/**
	 * Layout is 2 skipped bytes, a 16-bit little-endian count, count 16-bit byte lengths, then
	 * UTF-16LE text. Any read failure leaves the tables partly filled but still returns true.
	 */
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
			int ns = readCount(is);
			byte[] buff2 = new byte[ns * 2];
			is.read(buff2, 0, ns * 2);
			lengths = new short[ns];
			int sum = 0;
			int n = 0;
			for(int j = 0; j < ns; j++)
			{
				// Lengths are byte counts at two bytes per character, so they must be even.
				lengths[j] = (short)readShort(buff2, j * 2);
				sum += lengths[j];
			}
			buff2 = null;
			
			byte[] buff3 = new byte[sum];
			strings = new String[ns];
			is.read(buff3, 0, sum);
			int k = 0;
			for(int j = 0; j < ns; j++)
			{
				strings[j] = decodeChars(buff3, k, lengths[j]);
				k += lengths[j];
			}
			buff3 = null;
			
			is.close();
		}
		catch (Exception e){}
		
		return true;
	}
	
	public String getString(int index)
	{
		// Indices are 1-based, so getString(1) returns strings[0].
		return strings[index - 1];
	}
	
	private int readCount(InputStream is)
	{
		byte[] buff = new byte[2];
		int j = 0;
		
		try
		{
			is.read(buff, 0, 2);
		}
		catch (Exception e){}
		
		if(buff[1] < 0) j = buff[1] + 256; else j = buff[1];
		
		int k = 0;
		// Little-endian, so bytes 44 and 1 give 1 * 256 + 44 = 300.
		if(buff[0] < 0) k = 256 + j * 256 + buff[0]; else k = j * 256 + buff[0];
		
		buff = null;
		return k;
	}
	
	private int readShort(byte[] ba, int i)
	{
		int j = 0;
		if(ba[i+1] < 0) j = ba[i+1] + 256; else j = ba[i+1];
		
		int k = 0;
		if(ba[i] < 0) k = 256 + j * 256 + ba[i]; else k = j * 256 + ba[i];
		return k;
	}
	
	private String decodeChars(byte[] ba, int offset, int num)
	{
		StringBuffer str = new StringBuffer("");
		int i = 0;
		int j = 0;
		for(i = offset; i < (offset + num); i += 2)
		{
			j = ba[i];
			if(j < 0) j += 256;
			int k = ba[i+1];
			if(k < 0) k += 256;
			str.append((char)(j + (k << 8)));
		}
		String s = str.toString();
		str = null;
		
		return s;
	}
}
