import java.io.DataInputStream;
import java.io.InputStream;

public class ScriptReader
{
	public int commandCount;
	public int commandIndex;
	private String path;
	private byte[][] commands;
	public boolean waiting;
	private int waitFrames;
	BattleCanvas game;
	
	ScriptReader(BattleCanvas g, String fn)
	{
		game = g;
		path = fn;
	}
	
	public void reset()
	{
	  commandCount = 0;
	  commandIndex = 0;
	  commands = null;
	  waiting = false;
	}
	
	/**
	 * The file starts with 16 unsigned block sizes. Block k begins after the sizes of blocks
	 * 0..k-1, so each size must be the whole block, 1 + 5 * count bytes. For example, sizes 10 and
	 * 20 make block 2 skip 30 bytes. Each block is a count byte (0..255) followed by 5-byte
	 * commands.
	 */
	public boolean loadBlock(int block)
	{
		byte[] buff = new byte[16];
		InputStream is = null;
		
		try
		{
			is = getClass().getResourceAsStream(path);
		
			reset();
			int sum = 0;
			new DataInputStream(is).readFully(buff, 0, 16);
			for(int i = 0; i < block; i++)
			{
				if(buff[i] < 0) sum += 256 + buff[i];
				else sum += buff[i];
			}
			is.skip(sum);
			is.read(buff, 0, 1);
			if(buff[0] < 0) commandCount = buff[0] + 256;
			else commandCount = buff[0];
			
			byte[] buff2 = new byte[5 * commandCount];
			new DataInputStream(is).readFully(buff2, 0, 5 * commandCount);
			
			commands = new byte[commandCount][5];
			for(int i = 0; i < commandCount; i++)
			{
				System.arraycopy(buff2, 5 * i, commands[i], 0, 5);
			}
			is.close();
		}
		catch(Exception e){return true;}
		
		return true;
	}
	
	public void resume()
	{
		waiting = false;
	}
	
	/**
	 * Runs at most one command per call and returns false once all commands are done. Opcodes 3
	 * and 4 hold until resume. Unknown opcodes leave commandIndex unchanged, so the same command
	 * is retried.
	 */
	public boolean execute()
	{
		if(waiting){
			if(waitFrames == -1) return true;
			if(waitFrames > 0)
			{
				waitFrames--;
				return true;
			}
			waiting = false;
		}
		if(commandIndex >= commandCount) return false;
		int a = 0;
		int b = 0;
		int v1 = 0;
		int v2 = 0;
		
		switch(commands[commandIndex][0])
		{
			case 0:	// Camera
				a = toUnsigned(commands[commandIndex][1]);
				b = toUnsigned(commands[commandIndex][2]);
				game.centerCamera(a, b);
				commandIndex++;
				break;
				
			case 1:
				a = toUnsigned(commands[commandIndex][1]);
				b = toUnsigned(commands[commandIndex][2]);
				v1 = toUnsigned(commands[commandIndex][3]);
				v2 = toUnsigned(commands[commandIndex][4]);
				
				game.addEffect(a, b, v1, v2);
				commandIndex++;
				break;
				
			case 2:
				a = toUnsigned(commands[commandIndex][1]);
				game.clearEffectSlot(a);
				commandIndex++;
				break;	
				
			case 3:	// Move Mover
				a = toUnsigned(commands[commandIndex][1]);
				b = toUnsigned(commands[commandIndex][2]);
				v1 = toUnsigned(commands[commandIndex][3]);
				game.moveMoverTo(a, b, v1);
				commandIndex++;
				waiting = true;
				waitFrames = -1;
				break;
				
			
			case 4:
				a = toUnsigned(commands[commandIndex][1]);
				game.showMapMessage(a);
				commandIndex++;
				waiting = true;
				waitFrames = -1;
				break;
				
			case 5:	// Pointer
				a = toUnsigned(commands[commandIndex][1]);
				b = toUnsigned(commands[commandIndex][2]);
				v1 = toUnsigned(commands[commandIndex][3]);
				game.setPointer(a, b, v1);
				commandIndex++;
				break;
				
			case 6: // Pause
				waiting = true;
				// The pause length is unsigned, so a byte of -1 waits 255 calls. A length of 0
				// clears the wait on the next call.
				if(commands[commandIndex][1] < 0) waitFrames = 256 + commands[commandIndex][1];
				else waitFrames = commands[commandIndex][1];
				commandIndex++;		
				break;
		}	 
		return true;
	}
	
	public static int toUnsigned(byte b)
	{
		if (b < 0) return (b + 256);
		return b;
	}
}
