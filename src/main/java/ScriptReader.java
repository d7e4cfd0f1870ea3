/*
 * Plays one linear command list, read from one block of a resource, against BattleCanvas.
 * loadBlock finds the block through a 16-byte header of block sizes and reads its 5-byte commands.
 * execute is then called once per frame and runs at most one command per call. Waiting commands
 * hold execution until resume is called or a pause counts down, and execute returns false once
 * every command has run.
 */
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
	
	ScriptReader(BattleCanvas battleCanvas, String resourcePath)
	{
		game = battleCanvas;
		path = resourcePath;
	}
	
	public void reset()
	{
	  commandCount = 0;
	  commandIndex = 0;
	  commands = null;
	  waiting = false;
	}
	
	/**
	 * The header holds 16 unsigned block sizes, and the offset is measured from the end of the
	 * header. For example, with sizes 10, 200 and 250 (byte -6), block 2 starts 210 bytes in and
	 * block 3 starts 460 bytes in.
	 */
	public boolean loadBlock(int block)
	{
		byte[] headerBytes = new byte[16];
		InputStream is = null;
		
		try
		{
			is = getClass().getResourceAsStream(path);
		
			reset();
			int blockOffset = 0;
			new DataInputStream(is).readFully(headerBytes, 0, 16);
			for(int i = 0; i < block; i++)
			{
				if(headerBytes[i] < 0) blockOffset += 256 + headerBytes[i];
				else blockOffset += headerBytes[i];
			}
			is.skip(blockOffset);
			// The block begins with an unsigned command count, followed by count × 5 command
			// bytes.
			is.read(headerBytes, 0, 1);
			if(headerBytes[0] < 0) commandCount = headerBytes[0] + 256;
			else commandCount = headerBytes[0];
			
			byte[] commandBytes = new byte[5 * commandCount];
			new DataInputStream(is).readFully(commandBytes, 0, 5 * commandCount);
			
			commands = new byte[commandCount][5];
			for(int i = 0; i < commandCount; i++)
			{
				System.arraycopy(commandBytes, 5 * i, commands[i], 0, 5);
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
		// Returns false only after every loaded command has run.
		if(commandIndex >= commandCount) return false;
		int arg1 = 0;
		int arg2 = 0;
		int arg3 = 0;
		int arg4 = 0;
		
		// An opcode outside 0 to 6 matches no case, so commandIndex is left unchanged.
		switch(commands[commandIndex][0])
		{
			case 0:	// Camera
				arg1 = toUnsigned(commands[commandIndex][1]);
				arg2 = toUnsigned(commands[commandIndex][2]);
				game.centerCamera(arg1, arg2);
				commandIndex++;
				break;
				
			case 1:
				arg1 = toUnsigned(commands[commandIndex][1]);
				arg2 = toUnsigned(commands[commandIndex][2]);
				arg3 = toUnsigned(commands[commandIndex][3]);
				arg4 = toUnsigned(commands[commandIndex][4]);
				
				game.addEffect(arg1, arg2, arg3, arg4);
				commandIndex++;
				break;
				
			case 2:
				arg1 = toUnsigned(commands[commandIndex][1]);
				game.clearEffectSlot(arg1);
				commandIndex++;
				break;	
				
			case 3:	// Move Mover
				arg1 = toUnsigned(commands[commandIndex][1]);
				arg2 = toUnsigned(commands[commandIndex][2]);
				arg3 = toUnsigned(commands[commandIndex][3]);
				game.moveMoverTo(arg1, arg2, arg3);
				commandIndex++;
				waiting = true;
				// -1 keeps waiting until resume clears it, typically once the move has finished.
				waitFrames = -1;
				break;
				
			
			case 4:
				arg1 = toUnsigned(commands[commandIndex][1]);
				game.showMapMessage(arg1);
				commandIndex++;
				waiting = true;
				waitFrames = -1;
				break;
				
			case 5:	// Pointer
				arg1 = toUnsigned(commands[commandIndex][1]);
				arg2 = toUnsigned(commands[commandIndex][2]);
				arg3 = toUnsigned(commands[commandIndex][3]);
				game.setPointer(arg1, arg2, arg3);
				commandIndex++;
				break;
				
			case 6: // Pause
				waiting = true;
				// The pause length is unsigned, so byte -56 gives 200 frames. execute then returns
				// true for 200 calls, and on the 201st call it clears waiting and runs the next
				// command.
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
