/*
 * Runs event scripts against BattleCanvas. load fills per-script condition and command records,
 * then advance or runUntilWait is called repeatedly. Each call picks the first script from
 * m_CurrentScript onward whose conditions all hold, then runs its commands. m_CurrentScript,
 * m_Position, m_Match and m_Waiting persist between calls, so a script can pause on a waiting
 * command until clearWaiting is called. When no remaining script matches, both methods rewind to
 * script 0 and return false.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class ScriptPlayer
{
	private byte[] m_CommandCounts = null;
	/**
	 * Index of the next command in the current script; as a byte it can address at most 127
	 * commands.
	 */
	private byte m_Position = 0;
	/**
	 * Indexed [script][condition][byte], with each record 5 bytes long.
	 */
	private byte[][][] m_ConditionRecords = null;
	private boolean m_Waiting = false;
	/**
	 * -1 holds the wait until clearWaiting; a positive value is counted down once per call.
	 */
	private int m_Timer = 0;
	private byte[] m_ConditionCounts = null;
	private byte[][][] m_CommandRecords = null;
	private byte m_NumScripts = 0;
	private byte m_CurrentScript = 0;
	/**
	 * Set once the current script's conditions have passed, so they are not checked again while
	 * its commands run across several calls.
	 */
	private boolean m_Match = false;
	BattleCanvas game;
	
	ScriptPlayer(BattleCanvas battleCanvas)
	{
		game = battleCanvas;
	}
	
	public void reset()
	{
		m_Position = 0;
		m_Waiting = false;
		m_ConditionRecords = null;
		m_CommandRecords = null;
		m_ConditionCounts = null;
		m_CommandCounts = null;
		m_NumScripts = 0;
		m_CurrentScript = 0;
		m_Match = false;
	}
	
	public void resetPosition()
	{
		m_Position = 0;
		m_CurrentScript = 0;
		m_Waiting = false;
		m_Match = false;
	}
	
	public void clearWaiting()
	{
		m_Waiting = false;
	}
	
	public boolean isWaiting()
	{
		return m_Waiting;
	}
	
	/**
	 * Per script the stream holds a condition count byte, a command count byte, then
	 * (numConditions + numCommands) * 5 record bytes with conditions first. For example, counts 2 and 3 read 25 bytes. A script's
	 * records must fit the 1024-byte buffer.
	 */
	public boolean load(int scriptCount, InputStream is)
	{
		byte[] scriptBytes = new byte[1024];
		
		// Clears every script from the previous load before the arrays are rebuilt.
		reset();
		
		// Stored as a byte, so the loop and the matching only cover every script while scriptCount stays
		// at most 127.
		m_NumScripts = (byte)scriptCount;
		
		try
		{
			m_ConditionCounts = new byte[scriptCount];
			m_CommandCounts = new byte[scriptCount];
			
			m_ConditionRecords = new byte[scriptCount][][];
			m_CommandRecords = new byte[scriptCount][][];
			
			// readFully, since one read may return fewer bytes than asked.
			DataInputStream in = new DataInputStream(is);
			for (int j = 0; j < m_NumScripts; j++)
			{
				in.readFully(scriptBytes, 0, 2);
				int numConditions = scriptBytes[0];
				int numCommands = scriptBytes[1];
				
				in.readFully(scriptBytes, 0, (numConditions + numCommands)*5);
				
				m_ConditionCounts[j] = (byte)numConditions;
				m_CommandCounts[j] = (byte)numCommands;
				
				m_CommandRecords[j] = new byte[numCommands][5];
				m_ConditionRecords[j] = new byte[numConditions][5];
				
				for (int i = 0; i < numConditions; i++)
				{
					System.arraycopy(scriptBytes, i * 5, m_ConditionRecords[j][i], 0, 5);
				}

				for (int i = 0; i < numCommands; i++)
				{
					// Command records follow the condition records, so with 2 conditions, command
					// i starts at byte 10 + 5i.
					System.arraycopy(scriptBytes, (numConditions * 5) + (i * 5), m_CommandRecords[j][i], 0, 5);
				}
			}
		}
		catch (Exception e)
		{
			return true;
		}

		return true;
	}
	
	/**
	 * Opcode is in cmd[0] and arguments are in cmd[1..4]. Opcode 6 always passes, while opcode 1
	 * passes when flag cmd[1] is set as cmd[2] asks. Unknown opcodes fail, so a script containing one
	 * never matches.
	 */
	private boolean checkCondition(byte[] cmd)
	{
		switch (cmd[0])
		{
			case 6:
				return true;
			
			case 1:
				boolean wantedState = false;
				if (cmd[2] != 0) wantedState = true;
				return game.isUnlocked(cmd[1], wantedState);
				
			case 2:
				// Cases 2 to 5, 8 and 9 read their arguments as unsigned values from 0 to 255.
				return game.isUnitAt(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]));
			
			case 3:
				return game.hasFriendlyInRange(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]), toUnsigned(cmd[4]));
				
			case 4:
				return game.hasEnemyInRange(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]), toUnsigned(cmd[4]));
				
			case 5:
				return game.hasNeutralInRange(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]), toUnsigned(cmd[4]));
				
			case 7:
				return game.noEnemiesLeft();
				
			case 8:
				return game.isRemoved(toUnsigned(cmd[1]));
				
			case 9:
				return game.isSlotFree(toUnsigned(cmd[1]));

		}
		return false;
	}
	
	/**
	 * Advances the same state as runUntilWait. The difference is that here the result of
	 * executeCommand is ignored, so commands run in this method never set m_Waiting.
	 */
	public boolean advance()
	{
		if(m_Match == false)
		{
			// All conditions of a script must pass, and a script with zero conditions always
			// matches.
			while (m_CurrentScript < m_NumScripts)
			{
				boolean match = true;
				
				for (int i = 0; i < m_ConditionCounts[m_CurrentScript]; i++)
				{
					if (!checkCondition(m_ConditionRecords[m_CurrentScript][i]))
					{
						match = false;
						break;
					}
				}
				if (match)
				{
					m_Match = true;
					break;
				}
				m_CurrentScript++;
			}
			
			// No script from m_CurrentScript onward matched. For example, with 3 scripts and
			// m_CurrentScript at 1, if scripts 1 and 2 both fail, the index reaches 3, is reset to
			// 0 and the call returns false.
			if(m_CurrentScript == m_NumScripts)
			{
				m_CurrentScript = 0;
				m_Match = false;
				m_Position = 0;
				return false;
			}
		}
		
		if (m_Waiting)
		{
			// A timer of -1 keeps the call returning true until clearWaiting clears m_Waiting.
			if (m_Timer == -1) return true;
			if (m_Timer > 0)
			{
				m_Timer--;
				return true;
			}
			m_Waiting = false;
		}

		if (m_Position < m_CommandCounts[m_CurrentScript])
		{
            while (m_Position < m_CommandCounts[m_CurrentScript])
            {
                // The loop stops at the first record with opcode 4 without running it, leaving
                // m_Position on that record.
                if (m_CommandRecords[m_CurrentScript][m_Position][0] == 4) break;
                executeCommand(m_CommandRecords[m_CurrentScript][m_Position]);
                m_Position++;
            }
            return true;
		}

		// Once all commands have run, the next call resumes matching at the following script, so
		// each script runs at most once before the scan rewinds.
		m_CurrentScript++;
		m_Position = 0;
		m_Match = false;
		return true;
	}
	
	public boolean runUntilWait(Graphics g)
	{
		
		if(m_Match == false)
		{
			while (m_CurrentScript < m_NumScripts)
			{
				boolean match = true;
				
				for (int i = 0; i < m_ConditionCounts[m_CurrentScript]; i++)
				{
					if (!checkCondition(m_ConditionRecords[m_CurrentScript][i]))
					{
						match = false;
						break;
					}
				}
				if (match)
				{
					m_Match = true;
					break;
				}
				m_CurrentScript++;
			}
			
			if(m_CurrentScript == m_NumScripts)
			{
				m_CurrentScript = 0;
				m_Match = false;
				m_Position = 0;
				return false;
			}
		}
		
		if (m_Waiting)
		{
			if (m_Timer == -1) return true;
			if (m_Timer > 0)
			{
				m_Timer--;
				return true;
			}
			m_Waiting = false;
		}

		if (m_Position < m_CommandCounts[m_CurrentScript])
		{
			// Runs commands until one reports waiting or the script ends. m_Position moves past
			// the waiting command, so execution resumes after it. For example, with opcodes [1, 4,
			// 2], the first call runs 1 and 4 and leaves m_Position at 2. After clearWaiting, the
			// next call runs opcode 2.
			do
			{
				// The outer test only covers the first pass, so this check is needed for the later
				// passes.
				if(m_Position >= m_CommandCounts[m_CurrentScript]) break;
				m_Waiting = executeCommand(m_CommandRecords[m_CurrentScript][m_Position]);
				m_Position++;
			} while (!m_Waiting);
			return true;
		}

		m_CurrentScript++;
		m_Position = 0;
		m_Match = false;
		return true;
	}
	
	/**
	 * Sends one 5-byte command to BattleCanvas. Only opcodes 4, 12 and 13 return true, and they
	 * also set m_Timer to -1 so that the player holds until clearWaiting. An opcode outside 1 to
	 * 19 does nothing and returns false.
	 */
	private boolean executeCommand(byte[] cmd)
	{
		
		boolean waiting = false;
		switch (cmd[0])
		{
			case 1: // Start position
				game.addStartPosition(cmd[1], toUnsigned(cmd[2]), toUnsigned(cmd[3]));
				break;
			case 2:
				// cmd[1] and cmd[2] are passed as signed bytes, unlike the coordinates.
				game.spawnUnit(cmd[1], cmd[2], toUnsigned(cmd[3]), toUnsigned(cmd[4]));
				break;
			case 3: // Neutral unit
				game.placeNeutralUnit(cmd[1], cmd[2], toUnsigned(cmd[3]), toUnsigned(cmd[4]));
				break;
			case 4: // Message
				game.showDialog(toUnsigned(cmd[1]), cmd[2], toUnsigned(cmd[3]));
				m_Timer = -1;
				waiting = true;
				break;
			case 5:
				game.setTurnUnlock(toUnsigned(cmd[1]), cmd[2], cmd[3]);
				break;
			case 6:
				int flagIndex = toUnsigned(cmd[1]);
				if (cmd[2] != 0) game.setUnlocked(flagIndex, true);
				else game.setUnlocked(flagIndex, false);
				break;
			case 7:
				game.markSpent(toUnsigned(cmd[1]), toUnsigned(cmd[2]));
				break;
			case 8:
				game.addCutsceneEntry(toUnsigned(cmd[1]), toUnsigned(cmd[2]), cmd[3], cmd[4]);
				break;
			case 9:
				game.moveUnit(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]), toUnsigned(cmd[4]));
				break;
			case 10:
				game.queueUnit(toUnsigned(cmd[1]));
				break;
			case 11:
				game.dequeueUnit(toUnsigned(cmd[1]));
				break;
			case 12:
				game.requestMenu();
				m_Timer = -1;
				waiting = true;
				break;
			case 13:
				game.requestRestart();
				m_Timer = -1;
				waiting = true;
				break;
			case 14:	// Give item
				game.giveItem(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]));
				break;
			case 15:
				game.removeUnitItem(cmd[1], cmd[2]);
				break;
			case 16:
				game.deactivateUnit(cmd[1]);
				break;
			case 17:	// Add unit
				game.addUnit(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]));
				break;
			case 18:
				if(cmd[1] == 0) game.setInShop(false);
				else game.setInShop(true);
				break;
			case 19:
				game.placeTile(toUnsigned(cmd[1]), toUnsigned(cmd[2]), toUnsigned(cmd[3]));
				break;
		}

		return waiting;
	}
	
	/**
	 * Maps a byte to the range 0 to 255. For example, -1 becomes 255 and -128 becomes 128.
	 */
	public static int toUnsigned(byte b)
	{
		if (b < 0) return (b + 256);
		return b;
	}
}
