import java.io.InputStream;

public class TextResource
{
	String path;
	String[] lines;
	int lineCount;
	TextResource(String resourcePath)
	{
		path = resourcePath;
	}
	
	/**
	 * Reads at most 10240 bytes and returns the number of lines found.
	 */
	public int load()
	{
		InputStream is = null;
		byte[] fileBytes = null;
		int dataLength = 0; 
		
		try
		{
			is = getClass().getResourceAsStream(path);
			dataLength = is.available(); 
			dataLength = 10240;
			fileBytes = new byte[dataLength];
			dataLength = is.read(fileBytes, 0, dataLength);
			is.close();
			is = null;
		}
		catch (Exception e){}

		// One entry more than half the size, so a missing or empty resource still gives one line.
		int[] lineStarts = new int[dataLength/2 + 1];
		int[] lineLengths = new int[dataLength/2 + 1];
		
		int pos = 0;
		int lineIndex = 0;
		lineStarts[lineIndex] = 0;
		boolean lastWasSeparator = false;
		int currentLength = 0;
		
		// Lines are UTF-16LE, separated by CR LF
		while(pos < dataLength){
			// The separator is the four bytes 13, 0, 10, 0. The bound check keeps pos + 3 inside
			// the data.
			if(pos < dataLength - 3 && fileBytes[pos] == 13 && fileBytes[pos+1] == 0 && fileBytes[pos+2] == 10 && fileBytes[pos+3] == 0)
			{
					lineLengths[lineIndex] = currentLength;
					lineIndex += 1;
					pos += 4;
					lineStarts[lineIndex] = pos;
					currentLength = 0;
					lastWasSeparator = true;
					continue;
			}
			lastWasSeparator = false;
			pos += 1;
			currentLength += 1;
		}
		// After a trailing CR LF, lineLengths[lineIndex] stays 0, so the last line is an empty string.
		if(lastWasSeparator == false)  lineLengths[lineIndex] = currentLength;
		lines = new String[lineIndex + 1];
		
		for(pos = 0; pos <= lineIndex; pos++)
		{
			lines[pos] = decodeChars(fileBytes, lineStarts[pos], lineLengths[pos]);
		}
		
		fileBytes = null;
		lineStarts = null;
		lineLengths = null;
		
		lineCount = lineIndex + 1;
		return lineIndex + 1;
	}
	
	public String getLine(int num)
	{
		// Indices at or above lineCount give null.
		if(num < lineCount) return lines[num];
		return null;
	}
	
	private String decodeChars(byte[] ba, int offset, int byteCount)
	{
		StringBuffer str = new StringBuffer("");
		int i = 0;
		int lowByte = 0;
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
