import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
  private static final int SCREEN_WIDTH = 176;
  private static final int SCREEN_HEIGHT = 208;
  /**
   * 50 ms per frame gives 20 frames per second, and run() uses the same value as a literal.
   */
  private static final int FRAME_TIME = 50;
  private static final int TIME_LIMIT = 600;
  private static final byte STATE_0 = 0;
  private static final byte STATE_1 = 1;
  private static final byte STATE_2 = 2;
  private static final byte STATE_3 = 3;
  private static final byte STATE_4 = 4;
  private static final byte STATE_5 = 5;
  private static final byte STATE_6 = 6;
  private static final byte STATE_7 = 7;
  private static final byte STATE_8 = 8;
  private static final byte ACTION_0 = 0;
  private static final byte ACTION_1 = 1;
  private static final byte ACTION_2 = 2;
  private static final byte ACTION_3 = 3;
  private static final byte ACTION_4 = 4;
  private static final byte ACTION_5 = 5;
  private static final byte ACTION_6 = 6;
  private static final byte ACTION_7 = 7;
  private static final byte ACTION_8 = 8;
  private static final byte ACTION_9 = 9;
  private static final byte ACTION_10 = 10;
  private static final byte ACTION_11 = 11;
  private static final byte ACTION_12 = 12;
  private static final byte ACTION_13 = 13;
  private static final byte ACTION_14 = 14;
  private static final byte ACTION_15 = 15;
  private static final byte ACTION_16 = 16;
  private static final byte ACTION_17 = 17;
  private static final byte ACTION_18 = 18;
  private static final byte ACTION_19 = 19;
  private static final byte ACTION_20 = 20;
  private static final byte ACTION_21 = 21;
  private static final byte ACTION_22 = 22;
  private static final byte ACTION_23 = 23;
  private static final byte ACTION_24 = 24;
  private static final byte ACTION_25 = 25;
  private static final byte ACTION_26 = 26;
  private static final byte ACTION_27 = 27;
  private static final byte ACTION_28 = 28;
  private static final byte ACTION_29 = 29;
  private static final byte ACTION_30 = 30;
  private static final byte ACTION_31 = 31;
  private static final byte ACTION_32 = 32;
  private static final byte ACTION_33 = 33;
  private static final byte ACTION_34 = 34;
  private static final byte ACTION_35 = 35;
  private static final byte ACTION_36 = 36;
  private static final byte ACTION_37 = 37;
  private static final byte ACTION_38 = 38;
  private static final byte ACTION_39 = 39;
  private static final byte ACTION_40 = 40;
  private static final byte ACTION_41 = 41;
  private static final byte ACTION_42 = 42;
  private static final byte ACTION_43 = 43;
  private static final byte ACTION_44 = 44;
  private static final byte ACTION_45 = 45;
  private static final byte ACTION_46 = 46;
  private static final byte ACTION_47 = 47;
  private static final byte ACTION_48 = 48;
  private static final byte ACTION_49 = 49;
  private static final byte ACTION_50 = 50;
  private static final byte ACTION_51 = 51;
  private static final byte ACTION_52 = 52;
  private static final byte ACTION_53 = 53;
  private static final byte ACTION_54 = 54;
  /**
   * Key constants are single bits combined in currentKeys. The list handlers accept both FIRE_MASK
   * and KEY_SELECT as confirm, and they treat FLAG_MOVE as back.
   */
  public static final int KEY_UP = 4096;
  public static final int KEY_DOWN = 32768;
  public static final int KEY_LEFT = 8192;
  public static final int KEY_RIGHT = 16384;
  public static final int KEY_SELECT = 65536;
  public static final int KEY_FLAG_2 = 2;
  public static final int KEY_FLAG_4 = 4;
  public static final int KEY_FLAG_8 = 8;
  public static final int KEY_FLAG_16 = 16;
  public static final int KEY_FLAG_32 = 32;
  public static final int KEY_FLAG_64 = 64;
  public static final int KEY_FLAG_128 = 128;
  public static final int KEY_FLAG_256 = 256;
  public static final int KEY_FLAG_512 = 512;
  public static final int KEY_FLAG_1 = 1;
  public static final int KEY_ACTION = 1024;
  public static final int KEY_FLAG_2048 = 2048;
  public static final int FIRE_MASK = 131072;
  public static final int FLAG_MOVE = 262144;
  public static final int FLAG_ATTACK = 524288;
  public static final int KEY_MASK_40 = 40;
  protected Thread gameThread;
  private boolean running = false;
  /**
   * Face 64, style 0 and size 8 are the MIDP constants for proportional, plain and small.
   * lineHeight is taken from this font.
   */
  static Font font = Font.getFont(64, 0, 8);
  public mainMidlet midlet;
  protected int stage;
  protected int currentKeys = 0;
  public int previousKeys = 0;
  public int pressedKeys = 0;
  private int lineHeight;
  private byte mode;
  private byte subState;
  private byte lastSubState;
  private int stateTimer;
  private int frameCount;
  private int loopCount;
  /**
   * The array has UNIT_CAPACITY (400) entries.
   */
  private UnitState[] units = new UnitState[400];
  private Image titleImage;
  private Image logoImage;
  private Image menuImage;
  private Image frameImage;
  private Image iconImage;
  private Image tileImage;
  private Image faceImage;
  private Image arrowImage;
  private Image fontImage;
  private Image backImage;
  private byte[][] tileTable = new byte[135][8];
  private byte[][] classTable = new byte[30][14];
  private byte[][] enemyTable = new byte[120][25];
  private byte[][] itemTable = new byte[70][18];
  private byte[][] shopTable = new byte[17][30];
  private byte[][] unitData = new byte[120][32];
  private short[][] mapCells = new short[32][32];
  /**
   * Index 0 holds the item count, entries start at 1, and -1 marks an empty place. slotInventory
   * is kept parallel and is shifted together with it.
   */
  private byte[] inventory = new byte[41];
  private byte[] slotInventory = new byte[41];
  private short messageId;
  private short[] messageQueue = new short[20];
  private boolean messageShown;
  private String messageText;
  private int messageX;
  private int messageY;
  private byte menuIndex = 0;
  private byte menuCount;
  private byte menuTop;
  private byte menuSelection;
  private byte[] menuItems = new byte[4];
  private boolean firstStart;
  private ScriptReader gameState;
  private boolean loaded;
  private int timeout;
  private int timeoutCounter;
  private byte pointerState;
  private short pointerX;
  private short pointerY;
  private ScriptPlayer[] scriptPlayers = new ScriptPlayer[5];
  private GameModule module;
  private StringTable resDat;
  SaveStore packetReader;
  private int saveSlot;
  private int saveCount;
  private long startTime;
  private int elapsedSeconds;
  /**
   * It is seeded from the clock, so each run gets a different sequence.
   */
  static Random rng = new Random(System.currentTimeMillis());
  static final int KEYCODE_UP = -1;
  static final int KEYCODE_DOWN = -2;
  static final int KEYCODE_LEFT = -3;
  static final int KEYCODE_RIGHT = -4;
  static final int KEYCODE_SOFT_LEFT = -6;
  static final int KEYCODE_SOFT_RIGHT = -7;
  static final int KEYCODE_FIRE = -5;
  boolean paused = false;
  private int[][] effectSlots = new int[20][7];
  private int cameraX;
  private int cameraY;
  private int cursorX;
  private int cursorY;
  private int cursorFrame;
  private int cursorTimer;
  private int savedCursorX;
  private int savedCursorY;
  private int screenWidth;
  private int screenHeight;
  private int viewX;
  private int viewY;
  private int mapWidth;
  private int mapHeight;
  private int savedViewX;
  private int savedViewY;
  private static final int UNIT_CAPACITY = 400;
  private static final int STEP = 1;
  private int scrollIndex;
  private int scrollMax;
  private Image moveTilesImage;
  private int moveCount;
  private int moveRange;
  private int listCount;
  private int handScroll;
  private int tempItem;
  private int itemCount;
  private int cursor;
  private int listCursor;
  private int levelNumber;
  private int turnCount;
  private int phase;
  private int actingUnit;
  public int activeUnit;
  public int targetUnit;
  public int unitCount;
  private int attackValue;
  private int defenseValue;
  private int infoItem;
  private int hitRate;
  private int critRate;
  private int expGain;
  private int goldGain;
  private int healAmount;
  private int targetX;
  private int targetY;
  private int pathLength;
  private int pathIndex;
  private int animFrame;
  private int animTimer;
  private int shakeX;
  private int shakeY;
  private int flashTimer;
  private int fadeLevel;
  private int scrollSpeed;
  private int textPos;
  private int textLength;
  private int textTimer;
  private int textLine;
  private int textPage;
  private int textPages;
  private int choice;
  private int choiceCount;
  private int battleTimer;
  private int battleStep;
  private int[] battleStats = new int[4];
  private int battleResult;
  private int battleReward;
  private boolean[] eventFlags = new boolean[50];
  private int[][] pathNodes = new int[15][2];
  private int[][] pathBuffer = new int[15][2];
  private int[][] dropTable = new int[10][5];
  private int dropCount;
  private int[][] areaMask = new int[3][3];
  private boolean moveDone;
  private boolean attackDone;
  private boolean turnEnded;
  private int pendingIndex;
  private int shopIndex;
  private int shopScroll;
  private int shopCount;
  private int money;
  private byte[] unitFlags = new byte[120];
  private int[] partyMembers = new int[10];
  private int[] enemyList = new int[20];
  private int[] orderList = new int[60];
  private int orderCount;
  private byte[] itemFlags = new byte[25];
  private boolean[] itemSeen = new boolean[25];
  private boolean[] itemOwned = new boolean[25];
  private int sourceMenu;
  private boolean boardUpdated;
  private boolean waiting;
  private boolean aiTurn;
  private boolean gameOver;
  private int gameOverTimer;
  private int victoryTimer;
  private int scrollTargetX;
  private int infoReturnState;
  private int scrollTargetY;
  private int scrollStep;
  private boolean boardHandStart;
  private boolean deathAnimDone;
  private int auxCounter;
  private int auxIndex;
  private int auxValue;
  private Image shadowImage;
  private Image effectImage;
  byte[] gridData = new byte[5];
  boolean showGrid;
  Image overlayImage;
  Image statusImage;
  Image panelImage;
  private int[][] boardGrid = new int[32][32];
  private Image spriteSheet;
  private Image bufferImage;
  private static final int MAX_SLOTS = 5;
  private Image[] slotImages = new Image[5];
  private int[] slotIds = new int[5];
  private Image mapImage;
  private Image miniMapImage;
  private Image[][] unitSprites = new Image[3][6];
  private byte[][] frameTable = new byte[6][4];
  /**
   * These are the standard PNG file signature and the complete IEND chunk, made of a zero length,
   * the type IEND and its CRC.
   */
  public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
  public static final byte[] PNG_IEND = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  private static int[] crcTable;

  /**
   * super(false) keeps key events going to the key callbacks instead of suppressing them.
   * initState runs before the splash images load, and the mode starts at 0.
   */
  public BattleCanvas(mainMidlet midlet) {
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
    packetReader = new SaveStore("findFire");
    initState();
    loadSplashImages();
    setMode((byte) 0);
  }

  /**
   * inventory[0] is the item count and entries 1..39 start as -1 for empty, while index 40 is not
   * touched. loadStage(0) runs before the script players, the demo script reader and the res.dat
   * string table are created.
   */
  void initState() {
    lineHeight = font.getHeight();
    scrollIndex = 0;
    scrollMax = 0;
    screenWidth = 176;
    screenHeight = 208;
    inventory[0] = 0;
    for (int n = 1; n < 40; n++) inventory[n] = -1;
    for (int n = 1; n < 40; n++) slotInventory[n] = 0;
    stateTimer = 0;
    cursorY = 0;
    cursorX = 0;
    boardUpdated = false;
    auxCounter = 0;
    pendingIndex = -1;
    boardHandStart = false;
    deathAnimDone = false;
    levelNumber = 1;
    stage = 0;
    firstStart = true;
    gridData[0] = 1;
    gridData[4] = -1;
    gridData[3] = -1;
    gridData[2] = -1;
    gridData[1] = -1;
    loadStage(0);

    for (int i = 0; i < 5; i++) scriptPlayers[i] = new ScriptPlayer(this);
    gameState = new ScriptReader(this, "/res/dat/demo.dat");

    resDat = new StringTable("/res/dat/res.dat");
    resDat.load();

    frameTable[0][0] = 1; frameTable[0][1] = 5; frameTable[0][2] = 10; frameTable[0][3] = 11;
    frameTable[1][0] = 1; frameTable[1][1] = 4; frameTable[1][2] = 8;  frameTable[1][3] = 9;
    frameTable[2][0] = 1; frameTable[2][1] = 5; frameTable[2][2] = 10; frameTable[2][3] = 11;
    frameTable[3][0] = 1; frameTable[3][1] = 4; frameTable[3][2] = 8;  frameTable[3][3] = 9;
    frameTable[4][0] = 1; frameTable[4][1] = 5; frameTable[4][2] = 8;  frameTable[4][3] = 9;
    frameTable[5][0] = 1; frameTable[5][1] = 4; frameTable[5][2] = 7;  frameTable[5][3] = 8;
  }
  public boolean isRunning() {
    return running;
  }
  public void start() {
    running = true;
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * The game thread sees running as false at its next loop check, finishes that frame and then
   * calls exitGame.
   */
  public synchronized void stop() {
    running = false;
    gameThread = null;
  }
  
  public long now() {
    return System.currentTimeMillis();
  }

  /**
   * The stored timeout is the argument plus 1000 ms, so passing 500 stores 1500. loaded is set as
   * well.
   */
  public void setTimeout(int timeout) {
    loaded = true;
    this.timeout = 1000 + timeout;
  }

/**
 * Type 0 records the position, type 3 resets it to 0,0, and every other type leaves it unchanged.
 * Coordinates are narrowed to short.
 */
public void setPointer(int x, int y, int type) {
    if (type == 0) {
        pointerX = (short)x;
        pointerY = (short)y;
    }
    else if (type == 3) {
        pointerX = 0;
        pointerY = 0;
    }
}
/**
 * 88 and 104 are half of the 176x208 screen, and the extra 1 shifts the point one more pixel left
 * and up.
 */
public void centerView(int x, int y) {
    cameraX = x - 88 - 1;
    cameraY = y - 104 - 1;
    if (cameraX < 0)  cameraX = 0;
    if (cameraY < 0)  cameraY = 0;
    if (cameraX + 176 > 176) cameraX = 0;
    if (cameraY + 208 > 208) cameraY = 0;
}
/**
 * slot must fall in 0..19 for the 20 rows of effectSlots, so startFrame has to be 0..19 or
 * 101..119. For example, 105 writes slot 5 in mode 2. Columns 0..4 hold square, x, y, mode and the
 * active flag, and columns 5 and 6 are left unchanged.
 */
public void addEffect(int mapSquare, int startFrame, int normPosX, int normPosY) {
        int slot = startFrame;
        
        // Values above 100 select slot (value - 100) in mode 2
        if (startFrame > 100) {
            slot = startFrame - 100;
            effectSlots[slot][3] = 2;
        } else {
            effectSlots[slot][3] = 0;
        }
        
        effectSlots[slot][0] = mapSquare;
        effectSlots[slot][1] = normPosX;
        effectSlots[slot][2] = normPosY;
        
        // Mark this slot as active
        effectSlots[slot][4] = 1;
    }
public void setMode(byte mode) {
    this.mode = mode;
}

/**
 * A bit is set in pressedKeys only when it is held now and was not held on the previous frame, so
 * a held key is reported once. With previousKeys 4096 and currentKeys 4096|65536, pressedKeys
 * becomes 65536.
 */
public void updateKeys() {
    // Keys newly pressed this frame
    pressedKeys = (previousKeys ^ currentKeys) & currentKeys;
    
    // Save current state for next frame
    previousKeys = currentKeys;
}

public void paint(Graphics g) {
    g.setFont(font);
 
    paintState(g);
}

/**
 * serviceRepaints waits for paint to finish, so the measured time covers both update and drawing.
 * An interrupt during the sleep ends the thread through the catch without calling exitGame.
 */
public void run() {
    try {
        while (running) {
            long startTime = now();
            
            updateKeys();
            
            updateScreen();
            
            repaint();
            
            serviceRepaints();
            
            long elapsed = now() - startTime;
            
            // Keep each frame at least 50 ms long
            if (elapsed < 50L) {
                Thread.sleep(50L - elapsed);
            }
        }
        
        // Loop ended because stop() cleared the running flag
        exitGame();
        return;
    }
    catch (InterruptedException e) {
    }
}

  void handleMoveKeys() {
    if ((pressedKeys & FLAG_MOVE) != 0) {
      // FLAG_MOVE backs out to state 21 and puts the cursor and view back at their saved values.
      subState = 21;
      cursor = 3;
      cursorX = savedCursorX;
      cursorY = savedCursorY;
      if (viewX != savedViewX || viewY != savedViewY) {
        viewX = savedViewX;
        viewY = savedViewY;
      }
    } else if ((pressedKeys & KEY_UP) != 0) {
      // The cursor stays within rows 0..12 and columns 0..10. Moving it never scrolls the view
      // here.
      cursorY = (cursorY > 0) ? cursorY - 1 : 0;
    } else if ((pressedKeys & KEY_DOWN) != 0) {
      cursorY = (cursorY < 12) ? cursorY + 1 : 12;
    } else if ((pressedKeys & KEY_LEFT) != 0) {
      cursorX = (cursorX > 0) ? cursorX - 1 : 0;
    } else if ((pressedKeys & KEY_RIGHT) != 0) {
      cursorX = (cursorX < 10) ? cursorX + 1 : 10;
    } else if ((pressedKeys & FIRE_MASK) != 0 || (pressedKeys & KEY_SELECT) != 0) {
      // Only a tile next to the active unit's tile can be chosen
      int distX = Math.abs(viewX + cursorX - (savedViewX + savedCursorX));
      int distY = Math.abs(viewY + cursorY - (savedViewY + savedCursorY));
      // Only an orthogonal neighbour passes, because the Manhattan distance in map coordinates
      // (view plus cursor) must be exactly 1. From a saved tile at (3,4), (4,4) passes and (4,5),
      // at distance 2, does not.
      if (distX + distY == 1) {
        targetUnit = handleUnitInput(viewX + cursorX, viewY + cursorY);
        // handleUnitInput gives -1 for no unit. The active unit itself and units whose byte 7 is
        // nonzero are also rejected.
        if (targetUnit != -1 && targetUnit != activeUnit && unitData[targetUnit][7] == 0) {
          subState = 43;
          cursor = 0;
        }
      }
    }
  }

  void handleItemPick() {
    int unit;
    if ((pressedKeys & FLAG_MOVE) != 0) {
      cursor = 0;
    } else if ((pressedKeys & KEY_UP) != 0) {
      // The cursor wraps over 0..4, or over 0..3 when tempItem is 8, so position 4 is unreachable
      // for that item.
      cursor = cursor > 0 ? cursor - 1 : 4 - (tempItem == 8 ? 1 : 0);
    } else if ((pressedKeys & KEY_DOWN) != 0) {
      cursor = cursor < 4 - (tempItem == 8 ? 1 : 0) ? cursor + 1 : 0;
    } else if ((pressedKeys & KEY_SELECT) != 0 || (pressedKeys & FIRE_MASK) != 0) {
      // sourceMenu 2 edits the active unit, and any other value edits the target unit.
      unit = sourceMenu == 2 ? activeUnit : targetUnit;
      // Positions 0..3 store the new item in byte 17 + cursor and its itemTable column 4 value in
      // byte 21 + cursor. Position 4 writes nothing.
      if (cursor < 4) {
        unitData[unit][17 + cursor] = (byte) tempItem;
        unitData[unit][21 + cursor] = itemTable[tempItem][4];
      }
      subState = 46;
      // 30 frames last at least 1.5 s at 50 ms per frame.
      stateTimer = 30;
    } else if ((pressedKeys & KEY_ACTION) != 0) {
      unit = sourceMenu == 2 ? activeUnit : targetUnit;
      infoReturnState = 6;
      infoItem = unitData[unit][17 + cursor];
      // On position 4 the details shown are those of tempItem rather than of an equipped slot.
      if (cursor == 4) infoItem = tempItem;
      if (infoItem != -1) subState = 17;
    }
  }

 /** Navigate the inventory slot list (up=-1, down=+1, left=-4, right=+4) */
void handleSlotList() {
    // The selected entry is inventory[listCursor + 1 + handScroll], because index 0 is the count.
    // listCursor is not bounded here. The count test comes first, so an empty list never reaches
    // equipItemToCharacter.
    if ((pressedKeys & FLAG_MOVE) != 0) {
        subState = 11;
        listCursor = 1;
    } else if ((pressedKeys & KEY_UP) != 0) {
        listCursor--;
    } else if ((pressedKeys & KEY_DOWN) != 0) {
        listCursor++;
    } else if ((pressedKeys & KEY_LEFT) != 0) {
        listCursor -= 4;
    } else if ((pressedKeys & KEY_RIGHT) != 0) {
        listCursor += 4;
    } else if ((pressedKeys & KEY_SELECT) != 0 || (pressedKeys & FIRE_MASK) != 0) {
        // Equip the selected item on the active unit
        if (inventory[0] > 0 &&
            inventory[listCursor + 1 + handScroll] >= 0 &&
            equipItemToCharacter(activeUnit, 
                                inventory[listCursor + 1 + handScroll], 
                                slotInventory[listCursor + 1 + handScroll])) {
            
            // Remove this item from the inventory list
            for (int n = listCursor + 1 + handScroll; n <= inventory[0] - 1; n++) {
                inventory[n] = inventory[n + 1];
                slotInventory[n] = slotInventory[n + 1];
            }
            // Entries after the removed one have moved down one place, so the old last position is
            // cleared and the count at index 0 is reduced. With a count of 3 and index 2 removed,
            // index 2 takes index 3, index 3 becomes -1 and the count becomes 2.
            inventory[inventory[0]] = -1;
            inventory[0]--;
            
            // If needed, adjust the cursor position after removing an item
            if (listCursor + 1 + handScroll > inventory[0]) {
                // This keeps the cursor on a filled entry when the removed entry was the last one.
                listCursor--;
            }
            return;
        }
    } else if ((pressedKeys & KEY_ACTION) != 0) {
        // Show the details of the selected item
        infoReturnState = 2;
        // The count test keeps an empty list from entering state 17. infoReturnState is set either
        // way.
        infoItem = inventory[listCursor + 1 + handScroll];
        if (inventory[0] > 0 && infoItem != -1) {
            subState = 17;
        }
    }
}
}
