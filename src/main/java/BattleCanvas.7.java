import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
	private static final byte STATE_MENU = 3;
	private static final byte MODE_TITLE = 8;
    private static final byte FLAG_ONE2 = 1;
    private static final byte MAX_STEP = 13;
    private static final byte MODE_LEVEL = 29;
	private static final byte STATE_SHOP = 36;
    private static final byte ACTION_37 = 37;
    private static final byte ICON_LAST = 51;

	public static final int FIRE_MASK = 0x20000;
	public static final int FLAG_MOVE = 0x40000;
	public static final int FLAG_ATTACK = 0x80000;

    static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    public mainMidlet midlet;
    protected int currentKeys = 0x0;

    private byte mode;
	private byte command;
	private int pauseTicks;
	private int lastTime;
	private int tickCount;

	private Image imgTiles;
	private Image imgCursor;
	private Image imgPanel;

	private byte[][] tableA = new byte[135][8];
	private byte[][] tableB = new byte[30][14];	
	private byte[][] itemData = new byte[70][18];	
	private byte[][] tableD = new byte[17][30];	
	private byte[][] unitData = new byte[120][32];	
	private short[][] mapGrid = new short[32][32];
	private byte[] flagsA = new byte[41];
	private byte[] flagsB = new byte[41];
	private short cachedStyle;
	private short [] cooldowns = new short[20];
	private boolean introDone;

	private String message;
 	private int mapWidth;
	private int mapHeight;
	private byte currentGroup = 0;
	private byte[] pendingOps = new byte[4];
	private boolean hasPlayerFlag;
	private ScriptReader gameState;
	private boolean loaded;
	private byte frameOffset;
	private short effectX;
	private short effectY;
	private ScriptPlayer[] actors = new ScriptPlayer[5];
	private StringTable hero;
	private TextResource resFile;    
	SaveStore packetReader;
	private long lastInputTime;
	static final int NONE = -1;
	boolean keyHeld = false;	

	private int[][] effectSlots = new int[20][7];
	private int cursorX;
	private int cursorY;
	private int battlePhase;
	private int mapWidth2;
	private int mapHeight2;
	private int baseX;
	private int baseY;
	private int lives;
	private int activeCount;
	private int cursor;
	private int cursorIndex;
	private int gameTimer;

	public int activeUnit;
	public int sceneCount;	

	private int actingIndex;
	private int statMax;

	private boolean[] unlocked = new boolean[50];
	private int[][] counters = new int[15][2];
	private int[][] counters2 = new int[15][2];
	private int[][] cutsceneTable = new int[10][5];
	private int[][] actorTable = new int[3][3];
	private boolean adjacentEnemy;
	private byte[] eventBytes = new byte[120];
	private byte[] cardIndex2 = new byte[25];
	private boolean[] eventFlags = new boolean[25];

	private int attackKind;
	private boolean dirty;
	private boolean menuOpen;
	private boolean hideMap;
	private boolean battleDone;
	private int messageLength;
	private int originY;
	private int frameIndex;
	private int gameTimer2;
	private Image backgroundImage;
	byte[] buffer = new byte[5];
	Image spriteSheet;
	private Image bufferImage;
	private Image fightBarImage;

    boolean loadProfiles() {
        InputStream is = null;
        byte data[] = null;
		try {
			is = this.getClass().getResourceAsStream("/res/dat/prof.dat");
			// The first byte is the record count; each 14-byte record fills one tableB row, so a
			// count above 30 throws, and that is caught.
			int nRecords = is.read();	
			data = new byte[nRecords * 14];
			is.read(data, 0, nRecords * 14);
	
			for (int i = 0; i < nRecords; i++)
				System.arraycopy(data, i * 14, tableB[i], 0, 14);
	
			is.close();
			return true;
		} catch (Exception ex) {
			// Returns true in every case, including a missing resource.
			return true;
		}
    }

    boolean loadItems() {
        InputStream is = null;
        byte data[] = null;
		try {
			is = this.getClass().getResourceAsStream("/res/dat/item.dat");
			int nRecords = is.read();	
			data = new byte[nRecords * 18];
			is.read(data, 0, nRecords * 18);
	
			for (int i = 0; i < nRecords; i++)
				System.arraycopy(data, i * 18, itemData[i], 0, 18);
	
			is.close();
			return true;
		} catch (Exception ex) {
			return true;
		}
	}

    boolean loadScript() {
		byte[] data = new byte[5];
        InputStream is = null;
		// Group 13 loads "/res/script/13.dat".
		String name = "/res/script/" + currentGroup + ".dat";
		try {
			is = this.getClass().getResourceAsStream(name);
			resetState();
		} catch (Exception ex) {		
		}
        try {
            resetState();
			// The first five bytes are one value per actor; actors then read the rest of the same
			// stream in order 0..4, so the order cannot change.
			is.read(data, 0, 5);
            for (int i = 0; i < 5; i++)
				actors[i].load(data[i], is);
		} catch(Exception ex) {
			return true;
		}
		return true;
	}

	boolean loadShop() {
        InputStream is = null;
		int i;
		try {
			is = this.getClass().getResourceAsStream("/res/dat/shop.dat");
			// Each of the 17 entries is length-prefixed; the length goes in column 0 and the bytes
			// in 1..size, so size can be at most 29.
			for (i = 0; i < 17; i++) {
				int size = readByte(is);
				tableD[i][0] = (byte)size;
				is.read(tableD[i],1,size);
			}
			is.close();
		} catch (Exception ex) {
		}
	   return true;
	}

    boolean loadTerrain() {
		InputStream is = null;
		byte data[] = null;

		try {
			is = this.getClass().getResourceAsStream("/res/dat/terrain.dat");
			// Count byte then 8-byte records, one per tableA row, at most 135.
			int nRecords = readByte(is);	
			data = new byte[nRecords * 8];
			is.read(data, 0, nRecords * 8);

			for (int i = 0; i < nRecords; i++)
				System.arraycopy(data, i * 8, tableA[i], 0, 8);

			is.close();
		} catch (Exception ex) {
			return true;
		}
		return true;
	}

    void setMessage(int id) {
		message = null;

		// Holds the id as passed, before any shift.
		cachedStyle = (short) id;
		if (id<2000) {
			if (id>1000)
				id -= 999 - 110;
			message = resFile.getLine(id - 1);
		}
		else {
			// The dialogue table is loaded on first use; id 2000 reads entry 1.
			if (hero == null) {
				hero = new StringTable("/res/dat/diag.lzp");
				hero.load();
			}
			message = hero.getString(id - 1999);
		}
		messageLength = message.length();
		cursorIndex = 1;
		cooldowns[0] = 0;
		introDone = false;
    }

    void setMover(int i1, int i2, int y) {
		if (i1 > 100) {
			// Ids above 100 address slot id-100, so 3 and 103 move the same slot; the result must
			// fall in 0..19.
			i1 -= 100;
		}
		// State 2 is what updateMovers steps; fields 5 and 6 are the target x and y.
		effectSlots[i1][4] = 2;
		effectSlots[i1][5] = i2;
		effectSlots[i1][6] = y;
    }

    void paintState(Graphics g) {
 		// Both counters advance once per paint, so they count frames.
 		pauseTicks++;
        lastTime++;
		g.setFont(menuFont);
		switch (mode) {
			case 0:
				drawSplash(g);
				break;
			case 1:
				drawStageTransition(g);
				break;
			case 2:
				drawMainMenu(g);
				break;
			case STATE_MENU:
				drawHeader(g);
				break;
			case 4:
				drawMainMenu2(g);
				break;
			case 5:
				paintTitleButtons(g);
				break;
			case 6:
				drawSelectScreen(g);
				break;
			case 7:
				paintMenuRows(g);
				break;
			case MODE_TITLE:
				drawCurrentScreen(g);
				break;
			default:
				break;
		}
    }

	void paintTitleButtons(Graphics g) {
		int dy = 26;
		int y = 2 * dy;
		int x = 59;

		g.setColor(0,0,0);
		g.fillRect(0, 0, 176, 208);

		drawClipped(g, imgTiles, 254, 0, 44, 10, x + 7, y + (dy + 16) * 1);
		drawClipped(g, imgTiles, 298, 0, 58, 10, x , y + (dy + 16) * 0);
		drawClipped(g, imgTiles, 356, 0, 58, 10, x, y + (dy + 16) * 2);
		// Rows are 42 pixels apart from y = 52, with tickCount as the row; the cursor frame cycles
		// through 2..4 each paint. The -4 applies to the whole sum.
		drawClipped(g, imgCursor, 16 * (2 + lastTime % 3), 0, 16, 16, x - 16, y + (dy + 16) * tickCount-4);
		drawClipped(g, imgCursor, 16 * (2 + lastTime % 3), 0, 16, 16, x + 58, y + (dy + 16) * tickCount-4);
    }

    private void updateMovers() {
        if (!gameState.execute()) {			
            command = 1;
            pauseTicks = 0;
            loaded = false;
            return;
        }
		// step every slot in state 2 by 8 pixels toward its target
		frameOffset = 0;
		// Each moving slot steps 8 pixels along its longer axis and a scaled share along the
		// other; dx=40, dy=20 gives x+8, y+4. A tie goes to the horizontal branch.
		for (int i=0; i<20; i++) {
			// A slot already at its target matches no branch below, so it stays in state 2 and
			// resume() is not called for it.
			if (effectSlots[i][4] == 2) {
				int dx = effectSlots[i][5] - effectSlots[i][1];
				int dy = effectSlots[i][6] - effectSlots[i][2];
				if (dx > 0 && Math.abs(dx)>=Math.abs(dy)) {
					// Direction code for the sprite frame: 4 right, 2 down, 6 left, 8 up. When
					// several slots move, the last one in the loop sets it.
					frameOffset = 4;
					effectSlots[i][1] += 8;
					// Integer division truncates the minor-axis step; the snap to the target on
					// arrival absorbs the drift.
					effectSlots[i][2] += dy * 8/Math.abs(dx);
					if (effectSlots[i][1]>=effectSlots[i][5]) {
						effectSlots[i][1] =  effectSlots[i][5];
						effectSlots[i][2] =  effectSlots[i][6];
						effectSlots[i][4] = 1;
						gameState.resume();
					}
				} else if (dy > 0 && Math.abs(dy)>=Math.abs(dx)) {
					frameOffset = 2;
					effectSlots[i][2] += 8;
					effectSlots[i][1] += dx * 8/Math.abs(dy);
					if (effectSlots[i][2]>=effectSlots[i][6]) {
						effectSlots[i][1] =  effectSlots[i][5];
						effectSlots[i][2] =  effectSlots[i][6];						
						effectSlots[i][4] = 1;
						gameState.resume();
					}
				} else if (dx < 0 && Math.abs(dx)>=Math.abs(dy)) {
					frameOffset = 6;
					effectSlots[i][1] -= 8;
					effectSlots[i][2] += dy * 8/Math.abs(dx);
					if (effectSlots[i][1]<=effectSlots[i][5]) {
						effectSlots[i][1] = effectSlots[i][5];
						effectSlots[i][2] = effectSlots[i][6];
						effectSlots[i][4] = 1;
						gameState.resume();
					}
				} else if (dy < 0 && Math.abs(dy)>=Math.abs(dx)) {
					frameOffset = 8;
					effectSlots[i][2] -= 8;
					effectSlots[i][1] += dx * 8/Math.abs(dy);
					if (effectSlots[i][2]<=effectSlots[i][6]) {
						effectSlots[i][1] = effectSlots[i][5];
						effectSlots[i][2] = effectSlots[i][6];
						effectSlots[i][4] = 1;
						gameState.resume();
					}
				}
			}
        }
    }

    void paintMenuRows(Graphics g) {
		int dy = 26;
		int y = 2 * dy;
		int x = 57;
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);

        for (int j = 0; j <= 2; j++) {
            // Rows here are 43 pixels apart.
            drawClipped(g, imgCursor, 0, 16*1+10, 62, 16, x , y + j*(dy+17));
            drawNumber(g, x + 19+24, y+j*(dy+17) + 3, j+1);
            if (j == cursor) {
                drawCursor(g, x-12, y+j*(dy+17) + 2);
			}
		}
		drawClipped(g, imgCursor, 0, 16*2+10, 64, 16, 120-8 , 183+8);
		// A zero or negative value shows two -2 glyphs over a blue box instead of a number.
		if (buffer[2+cursor]>0) {
			drawNumber(g, 136+getNumberOffset(buffer[2+cursor]), 194, buffer[2+cursor]);
		} else {
			g.setColor(0,0,236);
			g.fillRect(118, 194, 50, 10);
			drawNumber(g, 136, 194, -2);
			drawNumber(g, 146, 194, -2);
		}

	}

    boolean loadSaveSlot(int slot) {
		try {
			if (!packetReader.openExisting())
				return false;
		} catch (Exception ex) {
			return false;
		}
		int j;
		j = 0;
		switch (slot) {
		case 0:
			try {			
				if (packetReader.readRecord(0)) {
					packetReader.close();
				} else {
					packetReader.close();
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
			if (packetReader.buffer[j] == 1)
				hasPlayerFlag = true;
			else
				hasPlayerFlag = false;
		
			for (int i = 1; i < 5 ; i++) {
				// Only buffer[1..4] are filled; paintMenuRows reads buffer[2..4] for cursor rows
				// 0..2.
				buffer[i] = packetReader.buffer[j+i];
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			try {
				// Slot 6 reads record 1 up to slot 9 reading record 4; slot 0 uses record 0. Any
				// other slot reads nothing and still returns true.
				if (packetReader.readRecord(slot-5)) {
					packetReader.close();
				} else {
					packetReader.close();
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
			// each slot stores its own marker: 50 for slot 6, 51 for slot 7, ...
			if (packetReader.buffer[j] != 50 + slot - 6) {
				return false;
			}
	
			currentGroup = packetReader.buffer[j+1];			
			// The fields below are written after startLevel runs, so saved values take the place
			// of whatever it set.
			startLevel();
			
			// Two bytes form the value as 255*high + low, each through toUnsigned first; bytes 2
			// and 3 give 2*255 + 3 = 513.
			gameTimer = 255*toUnsigned(packetReader.buffer[j+2]) + toUnsigned(packetReader.buffer[j+3]);
			gameTimer2 = 255*toUnsigned(packetReader.buffer[j+4]) + toUnsigned(packetReader.buffer[j+5]);
			baseX = packetReader.buffer[j+7];
			baseY = packetReader.buffer[j+8];
	
			cursorX = packetReader.buffer[j+9];  
			cursorY = packetReader.buffer[j+10];
			lives = packetReader.buffer[j+11];
			activeCount = packetReader.buffer[j+12];
			sceneCount = packetReader.buffer[j+13];			
	
			if (slot == 6) {
				if (packetReader.buffer[j+14] == 1)
					hideMap = true;
				else
					hideMap = false;
			}

			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < 3; k++) {
					// Each actor entry holds id, row and column; a non-zero id is placed into
					// mapGrid at that row and column.
					actorTable[i][k] = packetReader.buffer[j+40+i*3+k];
				}
	
				if (actorTable[i][0] != 0)
					mapGrid[actorTable[i][1]][actorTable[i][2]] = (short) actorTable[i][0];
			}
	
			for (int i = 0; i < 10; i++) {
				for (int k = 0; k < 5; k++) {
					cutsceneTable[i][k] = packetReader.buffer[j+50+i*5+k];
				}
			}
	
			for (int i = 0; i < 25; i++) {
				cardIndex2[i] = packetReader.buffer[j+100+i];
			}

			for (int i = 0; i < 10; i++) {
				for (int k = 0; k < 2; k++) {
					counters[i][k] = packetReader.buffer[j+150+i*2+k];
				}
			}
	
			for (int i = 0; i < 50; i++) {
				if (packetReader.buffer[j+200+i] == 1)
					unlocked[i] = true;
				else
					unlocked[i] = false;
			}
				
			for (int i = 0; i < 25; i++) {
				if (packetReader.buffer[j+250+i] == 1)
					eventFlags[i] = true;
				else
					eventFlags[i] = false;
			}
			
			// Only the first 90 of the 120 event bytes are stored in the save.
			for (int i = 0; i < 90; i++) {
				eventBytes[i] = packetReader.buffer[j+300+i];
			}
	
			for (int i = 0; i < 41; i++) {
				flagsA[i] = packetReader.buffer[j+400+i];
			}
	
			for (int i = 0; i < 41; i++) {
				// flagsB starts at offset 441, right after the 41 flagsA bytes at 400.
				flagsB[i] = packetReader.buffer[j+400+40+1+i];
			}
			byte range = 80;
			if (slot == 6)
				range = 80;
			else
				range = 25;
	
			// Row i sits at offset 500 + i*32, so slot 6 reads 80 rows up to offset 3060 while the
			// others read 25.
			for (int i = 0; i < range; i++) {
				for (int k = 0; k < 32; k++) {
					unitData[i][k] = packetReader.buffer[j+500+i*32+k];
				}
			}
		}
			return true;

    }

	/**
	 * Every key sets one bit here and keyReleased clears the same bit, so both tables must stay in
	 * step. FLAG_ATTACK is set by neither handler.
	 */
	public void keyPressed(int keyCode) {
		keyHeld = true;
        lastInputTime = currentTime();
		if (keyCode == KEY_NUM0) {
			currentKeys |= 1;
		} else if (keyCode == KEY_NUM1) {
			currentKeys |= 2;
		} else if (keyCode == KEY_NUM2) {
			currentKeys |= 4;
		} else if (keyCode == KEY_NUM3) {
			currentKeys |= 8;
		} else if (keyCode == KEY_NUM4) {
			currentKeys |= 16;
		} else if (keyCode == KEY_NUM5) {
			currentKeys |= 32;
		} else if (keyCode == KEY_NUM6) {
			currentKeys |= 64;
		} else if (keyCode == KEY_NUM7) {
			currentKeys |= 128;
		} else if (keyCode == KEY_NUM8) {
			currentKeys |= 256;
		} else if (keyCode == KEY_NUM9) {
			currentKeys |= 512;
		} else if (keyCode == KEY_STAR) {
			currentKeys |= 1024;
		} else if (keyCode == KEY_POUND) {
			currentKeys |= 2048;
		} else if (keyCode == -1) {
			currentKeys |= 4096;
		} else if (keyCode == -2) {
			currentKeys |= 32768;
		} else if (keyCode == -3) {
			currentKeys |= 8192;
		} else if (keyCode == -4) {
			currentKeys |= 16384;
		} else if (keyCode == -6) {
			currentKeys |= FIRE_MASK;
		} else if (keyCode == -7) {
			currentKeys |= FLAG_MOVE;
		} else if (keyCode == -5) {
			currentKeys |= 65536;
		}	

	}

	public void keyReleased(int keyCode) {
		// One flag for all keys: releasing any key clears it even while another is still held.
		keyHeld = false;
		if (keyCode == KEY_NUM0) {
			currentKeys &= ~1;
		} else if (keyCode == KEY_NUM1) {
			currentKeys &= ~2;
		} else if (keyCode == KEY_NUM2) {
			currentKeys &= ~4;
		} else if (keyCode == KEY_NUM3) {
			currentKeys &= ~8;
		} else if (keyCode == KEY_NUM4) {
			currentKeys &= ~16;
		} else if (keyCode == KEY_NUM5) {
			currentKeys &= ~32;
		} else if (keyCode == KEY_NUM6) {
			currentKeys &= ~64;
		} else if (keyCode == KEY_NUM7) {
			currentKeys &= ~128;
		} else if (keyCode == KEY_NUM8) {
			currentKeys &= ~256;
		} else if (keyCode == KEY_NUM9) {
			currentKeys &= ~512;
		} else if (keyCode == KEY_STAR) {
			currentKeys &= ~1024;
		} else if (keyCode == KEY_POUND) {
			currentKeys &= ~2048;
		} else if (keyCode == -1) {
			currentKeys &= ~4096;
		} else if (keyCode == -2) {
			currentKeys &= ~32768;
		} else if (keyCode == -3) {
			currentKeys &= ~8192;
		} else if (keyCode == -4) {
			currentKeys &= ~16384;
		} else if (keyCode == -6) {
			currentKeys &= ~FIRE_MASK;
		} else if (keyCode == -7) {
			currentKeys &= ~FLAG_MOVE;
		} else if (keyCode == -5) {
			currentKeys &= ~65536;
		}
	}

    private void updatePanel(Graphics g) {
        // actors has five entries, so actingIndex must be 0..4 here; resetState leaves it at 100,
        // so this must not run until it is assigned again.
        if (!actors[actingIndex].draw(g)) {
            if (actingIndex == 0) {
                command = 18;
                pauseTicks = 0;
                battleDone = false;
                menuOpen = false;
            } else if (actingIndex == 1) {
                command = 19;
				boolean found = false;
                for (int i = 0; i < sceneCount; i++) {
                    if (unitData[i][7] == 0 && unitData[i][4] == 1 && unitData[i][26] == 1) {
						found = true;
						break;
                    }
                }
                if (!found) {
                    command = 20;
                    pauseTicks = 0;
                }
                actors[1].resetPosition();
                menuOpen = false;
                battleDone = false;
                // Returning here skips the waiting check at the end of the method for actor 1.
                return;
            } else if (actingIndex == 2) {
                actors[2].resetPosition();
                battleDone = false;
                menuOpen = false;
                if (attackKind == 1 || attackKind == 2) {
                    actingIndex = 1;
                } else if (attackKind == 3 || attackKind == 4) {
                    advanceTurnTimer();
                } else {
                    command = 19;
                }
                attackKind = 0;
            } else if (actingIndex == 3) {
                actingIndex = 1;
                pauseTicks = 0;
                battleDone = false;
                menuOpen = false;				
				unitData[activeUnit][26] = 0;
				dirty = false;
            } else if (actingIndex == 4) {
                if (currentGroup == 13) {
                    command = 54;
                    pauseTicks = 0;
                } else {
                    advanceScene();
                    battleDone = false;
                }
            }
        }
        if (actors[actingIndex].isWaiting() && menuOpen) {
            actors[actingIndex].clearWaiting();
        }

    }

    public void exitGame() {
        midlet.exitApp();
    }

	/**
	 * resets any necessary flags
	 */
    void resetState() {
		hideMap = false;
        menuOpen = false;
        battleDone = false;
		actingIndex = 100;
		statMax = -1;
		
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 3; k++) {
				actorTable[i][k] = 0;
			}
		}

		for (int i = 0; i < 10; i++) {
			for (int k = 0; k < 5; k++) {
				cutsceneTable[i][k] = 0;
			}
		}

		for (int i = 0; i < 50; i++) {
			unlocked[i] = false;
		}

		// i runs to 29 so i/2 and i%2 cover all 15 rows and both columns.
		for (int i = 0; i < 30; i++) {
			counters2[i/2][i%2] = 0;
		}
			
		for (int i = 0; i < 30; i++) {
			counters[i/2][i%2] = 0;
		}

		for (int i=0; i < 5; i++) {
			// All five actors must exist before this runs.
			actors[i].reset();
		}
    }

    void clearSession() {
        effectX = 0;
        effectY = 0;
        gameState.reset();
        for (int i = 0; i < 20; i++) {
			// Clearing every slot leaves none in state 2, so updateMovers moves nothing until
			// setMover runs.
			for (int k = 0; k < 7; k++) {
				effectSlots[i][k] = 0;
			}				
        }
    }

	/**
	 * @param g - Graphics instance
	 */	
    void scrollView(Graphics g) {
        // The background is drawn before the shift and the scene after it.
        drawBackground(g);
        // The view is mapWidth2/16 tiles wide; at the edge column the map shifts one tile and the
        // cursor stays put on screen. With mapWidth2 = 176, cursorX 10 and room left, baseX rises
        // by one and cursorX becomes 9.
        if (cursorX == (mapWidth2 / 16) - 1 && (mapWidth2 / 16) + baseX < mapWidth) { //scroll if possible
            cursorX--;
            baseX++;
        }

        if (cursorY == (mapHeight2 / 16) - 1 && (mapHeight2 / 16) + baseY < mapHeight) {
            cursorY--;
            baseY++;
        }
        if (cursorX == 0 && baseX > 0) {
            cursorX++;
            baseX--;
        }

        if (cursorY == 0 && baseY > 0) {
            cursorY++;
            baseY--;
        }
        drawScene(g);
    }
    
}
