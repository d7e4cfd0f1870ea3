import java.io.InputStream;

public class TextResource
{
	String path;
	String[] lines;
	int lineCount;
	TextResource(String fn)
	{
		path = fn;
	}
	
	/**
	 * Reads at most 10240 bytes and returns the number of lines found.
	 */
	public int load()
	{
		InputStream is = null;
		byte[] buff = null;
		int bufferSize = 0; 
		
		try
		{
			is = getClass().getResourceAsStream(path);
			bufferSize = is.available(); 
			bufferSize = 10240;
			buff = new byte[bufferSize];
			bufferSize = is.read(buff, 0, bufferSize);
			is.close();
			is = null;
		}
		catch (Exception e){}

		// One entry more than half the size, so a missing or empty resource still gives one line.
		int[] bp = new int[bufferSize/2 + 1];
		int[] bl = new int[bufferSize/2 + 1];
		
		int cr = 0;
		int n = 0;
		bp[n] = 0;
		boolean flag = false;
		int c = 0;
		
		// Lines are UTF-16LE, separated by CR LF
		while(cr < bufferSize){
			// The separator is the four bytes 13, 0, 10, 0. The bound check keeps cr + 3 inside
			// the data.
			if(cr < bufferSize - 3 && buff[cr] == 13 && buff[cr+1] == 0 && buff[cr+2] == 10 && buff[cr+3] == 0)
			{
					bl[n] = c;
					n += 1;
					cr += 4;
					bp[n] = cr;
					c = 0;
					flag = true;
					continue;
			}
			flag = false;
			cr += 1;
			c += 1;
		}
		// After a trailing CR LF, bl[n] stays 0, so the last line is an empty string.
		if(flag == false)  bl[n] = c;
		lines = new String[n + 1];
		
		for(cr = 0; cr <= n; cr++)
		{
			lines[cr] = decodeChars(buff, bp[cr], bl[cr]);
		}
		
		buff = null;
		bp = null;
		bl = null;
		
		lineCount = n + 1;
		return n + 1;
	}
	
	public String getLine(int num)
	{
		// Indices at or above lineCount give null.
		if(num < lineCount) return lines[num];
		return null;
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
