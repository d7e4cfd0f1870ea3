import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
  /**
   * 50 ms per frame gives 20 frames per second.
   */
  private static final int FRAME_TIME = 50;
  private static final int TIME_LIMIT = 600;
  private static final byte STATE_0 = 0;
  private static final byte STATE_1 = 1;
  private static final byte STATE_2 = 2;
  private static final byte STATE_3 = 3;
  private static final byte STATE_4 = 4;
  private static final byte MODE_PLAY_MENU = 5;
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
   * Key constants are single bits combined in currentKeys. The list handlers accept both KEY_SOFT_LEFT
   * and KEY_SELECT as confirm, and they treat KEY_SOFT_RIGHT as back.
   */
  public static final int KEY_UP = 4096;
  public static final int KEY_DOWN = 32768;
  public static final int KEY_LEFT = 8192;
  public static final int KEY_RIGHT = 16384;
  public static final int KEY_SELECT = 65536;
  public static final int KEY_DIGIT_1 = 2;
  public static final int KEY_DIGIT_2 = 4;
  public static final int KEY_DIGIT_3 = 8;
  public static final int KEY_DIGIT_4 = 16;
  public static final int KEY_DIGIT_5 = 32;
  public static final int KEY_DIGIT_6 = 64;
  public static final int KEY_DIGIT_7 = 128;
  public static final int KEY_DIGIT_8 = 256;
  public static final int KEY_DIGIT_9 = 512;
  public static final int KEY_DIGIT_0 = 1;
  public static final int KEY_ACTION = 1024;
  public static final int KEY_HASH = 2048;
  public static final int KEY_SOFT_LEFT = 131072;
  public static final int KEY_SOFT_RIGHT = 262144;
  public static final int FLAG_ATTACK = 524288;
  public static final int KEY_MASK_40 = 40;
  protected Thread gameThread;
  private volatile boolean running = false;
  /**
   * Face 64, style 0 and size 8 are the MIDP constants for proportional, plain and small.
   * lineHeight is taken from this font.
   */
  static Font font = Font.getFont(64, 0, 8);
  public mainMidlet midlet;
  protected int splashTick;
  protected int currentKeys = 0;
  public int previousKeys = 0;
  public int keyState = 0;
  private int lineHeight;
  private byte mode;
  private byte screenMode;
  private byte subState;
  private int stateTimer;
  private int frameCounter;
  private int menuSelection;
  /**
   * The array has REACH_NODE_COUNT (400) entries.
   */
  private UnitState[] reachNodes = new UnitState[REACH_NODE_COUNT];
  private Image secondSplashImage;
  private Image firstSplashImage;
  private Image buttonSheet;
  private Image iconSheet;
  private Image titleImage;
  private Image worldMapImage;
  private Image digitSheet;
  private Image nameImage;
  private Image greyedNameImage;
  private Image diagImage;
  private byte[][] terrainData = new byte[135][8];
  private byte[][] classData = new byte[30][14];
  private byte[][] characterData = new byte[120][25];
  private byte[][] itemData = new byte[MAX_ITEMS][18];
  private byte[][] shopItems = new byte[MAX_GROUPS][30];
  private byte[][] unitData = new byte[MAX_GAME_UNITS][32];
  private short[][] mapGrid = new short[32][32];
  /**
   * Index 0 holds the item count, entries start at 1, and -1 marks an empty place. inventoryUses
   * is kept parallel and is shifted together with it.
   */
  private byte[] inventory = new byte[41];
  private byte[] inventoryUses = new byte[41];
  private short loadedTextId;
  private short[] pageStarts = new short[20];
  private boolean messageEnded;
  private String message;
  private int mapWidth;
  private int mapHeight;
  private byte currentGroup = 0;
  private byte lastX;
  private byte lastY;
  private byte movePoints;
  private byte[] usableSlots = new byte[4];
  private boolean hasPlayerFlag;
  private ScriptReader demoScript;
  private boolean messageShown;
  private int messageTextId;
  private int dialogPortrait;
  private byte frameOffset;
  private short pointerX;
  private short pointerY;
  private ScriptPlayer[] actors = new ScriptPlayer[5];
  private StringTable dialogueTable;
  private TextResource resFile;
  SaveStore saveStore;
  private int saveSlot;
  private int startChoice;
  private long keyPressTime;
  private int pathLength;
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
  boolean keyHeld = false;
  private int[][] effectSlots = new int[20][7];
  private int cameraX;
  private int cameraY;
  private int cursorX;
  private int cursorY;
  private int originX;
  private int originY;
  private int lastCursorX;
  private int lastCursorY;
  private int viewWidth;
  private int viewHeight;
  private int baseX;
  private int baseY;
  private int originBaseX;
  private int originBaseY;
  private int lastBaseX;
  private int lastBaseY;
  private static final int REACH_NODE_COUNT = 400;
  private static final int STEP = 1;
  private int offsetX;
  private int offsetY;
  private Image mapImage;
  private int startPositionCount;
  private int activeCount;
  private int rosterScroll;
  private int itemListScroll;
  private int currentItem;
  private int currentItemCount;
  private int cursor;
  private int listCursor;
  private int pageIndex;
  private int turnNumber;
  private int rangeOriginX;
  private int rangeOriginY;
  public int activeUnit;
  public int targetIndex;
  public int unitCount;
  private int menuSize;
  private int occupiedSlotCount;
  private int shownItem;
  private int tradedItem;
  private int chosenItem;
  private int attackHitChance;
  private int attackCritChance;
  private int attackMultiplier;
  private int maxRange;
  private int minRange;
  private int attackRange;
  private int strikingSide;
  private int canCounter;
  private int attackerStrikesTwice;
  private int attackItemEffect;
  private int attackAdvantage;
  private int defenderItem;
  private int counterHitChance;
  private int counterCritChance;
  private int counterMultiplier;
  private int counterRange;
  private int counterStrikesTwice;
  private int counterItemEffect;
  private int counterAdvantage;
  private int attackDamage;
  private int counterDamage;
  private int damageDealt;
  private int actionCount;
  private int hitFlag;
  private int[] occupiedSlots = new int[4];
  private int actingIndex;
  private int lastCutsceneRow;
  private boolean[] unlocked = new boolean[50];
  private int[][] turnUnlocks = new int[15][2];
  private int[][] startPositions = new int[15][2];
  private int[][] cutsceneTable = new int[10][5];
  private int adjacentIndex;
  private int[][] tileOverrides = new int[3][3];
  private boolean canTalk;
  private boolean enemyInRange;
  private boolean canTrade;
  private int deadUnit;
  private int deadTarget;
  private int pendingTarget;
  private int moveDX;
  private int moveDY;
  private byte[] unitRowOfType = new byte[120];
  private int[] actionQueue = new int[10];
  private int[] friendlyUnits = new int[20];
  private int[] enemyUnits = new int[60];
  private int enemyTurnIndex;
  private byte[] roster = new byte[25];
  private boolean[] deploySelected = new boolean[25];
  private boolean[] scriptPlaced = new boolean[25];
  private int attackKind;
  private boolean dirty;
  private boolean menuOpen;
  private boolean inShop;
  private boolean battleDone;
  private int messageLength;
  private int cycleCount;
  private int frameIndex;
  private int pendingAction;
  private int slotCursor;
  private int actionType;
  private boolean captured;
  private boolean confirmed;
  private int panelMode;
  private int gold;
  private int lastRoll;
  private Image forecastPanelImage;
  private Image hpPanelImage;
  byte[] saveHeader = new byte[5];
  boolean saveResult;
  Image overlayImage;
  Image effectSheet;
  Image gameOverImage;
  private int[][] moveGrid = new int[32][32];
  private Image itemIconSheet;
  private Image captionSheet;
  private static final int MAX_SLOTS = 5;
  private Image[] imgSlots = new Image[MAX_SLOTS];
  private int[] slotIds = new int[MAX_SLOTS];
  private Image labelImage;
  private Image imgPause;
  private Image[][] unitSprites = new Image[3][6];
  private byte[][] colorTable = new byte[6][4];
  /**
   * These are the standard PNG file signature and the complete IEND chunk, made of a zero length,
   * the type IEND and its CRC.
   */
  public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
  public static final byte[] PNG_IEND = {0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126};
  private static int[] crcTable;
    private static final byte MODE_HELP = 3;
    private static final byte MODE_GAME = 8;
    private static final byte ITEM_WEAPON = 11;
    private static final byte STATE_SHOP = 36;
    private static final byte FRAME_DELAY = 39;
    private static final byte STEP_END = 44;
    static final int NONE = -1;
    static final int CODE_DENIED = -6;
    static final int CODE_FAILED = -7;

    private static final byte MODE_START = 1;
    static final int NO_TARGET = -5;
    private static final int FLAG_ONE = 1;
	private static final byte MODE_NORMAL = 1;
	private static final byte NAME_ROW_HEIGHT = 11;
	private static final byte ITEM_ID_SPECIAL = 45;
	private static final byte ITEM_ID_POTION_LARGE = 51;
	private static final int FIRST_TURN = 1;
  private static final byte CURSOR_MAX_ROW = 5;
  private static final byte MAX_STEP = 13;
  private static final byte MODE_LEVEL = 29;
    private static final byte FLAG_ONE2 = 1;
    private static final byte ICON_LAST = 51;

    // Layout constants - 176 x 208 canvas
    private static final int CANVAS_WIDTH = 176;
    private static final int CANVAS_HEIGHT = 208;
    private static final int TILE_SIZE = 16;
    private static final int MAX_GAME_UNITS = 120;
    private static final int MAX_ITEMS = 70;
    private static final int MAX_GROUPS = 17;

    private static final byte SCREENMODE_PARTYMENU = 2;
    private static final byte SCREENMODE_SCRIPT = 3;
    private static final byte SCREENMODE_SHOP = 8;
    private static final byte SCREENMODE_SHOP_BUY = 9;
    private static final byte SCREENMODE_SHOP_SELL = 10;
    private static final byte SCREENMODE_FIELD_MENU = 16;
  private static final byte ITEM_SPELL = 45;
  private static final byte FLAG_MASK = 31;

  /**
   * super(false) keeps key events going to the key callbacks instead of suppressing them.
   * initState runs before the splash images load, and the mode starts at 0.
   */
  public BattleCanvas(mainMidlet midlet) {
    super(false);
    setFullScreenMode(true);
    this.midlet = midlet;
    saveStore = new SaveStore("findFire");
    initState();
    loadSplashImages();
    setMode((byte) 0);
  }

  /**
   * inventory[0] is the item count and entries 1..39 start as -1 for empty, while index 40 is not
   * touched. loadSaveSlot(0) runs before the script players, the demo script reader and the res.dat
   * text table are created.
   */
  void initState() {
    lineHeight = font.getHeight();
    offsetX = 0;
    offsetY = 0;
    viewWidth = CANVAS_WIDTH;
    viewHeight = CANVAS_HEIGHT;
    inventory[0] = 0;
    for (int n = 1; n < 40; n++) inventory[n] = -1;
    for (int n = 1; n < 40; n++) inventoryUses[n] = 0;
    stateTimer = 0;
    cursorY = 0;
    cursorX = 0;
    dirty = false;
    panelMode = 0;
    deadUnit = -1;
    captured = false;
    confirmed = false;
    pageIndex = 1;
    splashTick = 0;
    hasPlayerFlag = true;
    saveHeader[0] = 1;
    saveHeader[4] = -1;
    saveHeader[3] = -1;
    saveHeader[2] = -1;
    saveHeader[1] = -1;
    loadSaveSlot(0);

    for (int i = 0; i < 5; i++) actors[i] = new ScriptPlayer(this);
    demoScript = new ScriptReader(this, "/res/dat/demo.dat");

    resFile = new TextResource("/res/dat/res.dat");
    resFile.load();

    colorTable[0][0] = 1; colorTable[0][1] = 5; colorTable[0][2] = 10; colorTable[0][3] = 11;
    colorTable[1][0] = 1; colorTable[1][1] = 4; colorTable[1][2] = 8;  colorTable[1][3] = 9;
    colorTable[2][0] = 1; colorTable[2][1] = 5; colorTable[2][2] = 10; colorTable[2][3] = 11;
    colorTable[3][0] = 1; colorTable[3][1] = 4; colorTable[3][2] = 8;  colorTable[3][3] = 9;
    colorTable[4][0] = 1; colorTable[4][1] = 5; colorTable[4][2] = 8;  colorTable[4][3] = 9;
    colorTable[5][0] = 1; colorTable[5][1] = 4; colorTable[5][2] = 7;  colorTable[5][3] = 8;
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
   * The text id is the argument plus 1000, so passing 5 shows text 1005. messageShown is set as
   * well.
   */
  public void showMapMessage(int messageNumber) {
    messageShown = true;
    this.messageTextId = 1000 + messageNumber;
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
public void centerCamera(int x, int y) {
    cameraX = x - 88 - 1;
    cameraY = y - 104 - 1;
    if (cameraX < 0)  cameraX = 0;
    if (cameraY < 0)  cameraY = 0;
    if (cameraX + 176 > 176) cameraX = 0;
    if (cameraY + 208 > 208) cameraY = 0;
}
/**
 * slot must fall in 0..19 for the 20 rows of effectSlots, so slotNumber has to be 0..19 or
 * 101..119. For example, 105 writes slot 5 in mode 2. Columns 0..4 hold square, x, y, mode and the
 * active flag, and columns 5 and 6 are left unchanged.
 */
public void addEffect(int spriteRow, int slotNumber, int worldX, int worldY) {
        int slot = slotNumber;
        
        // Values above 100 select slot (value - 100) in mode 2
        if (slotNumber > 100) {
            slot = slotNumber - 100;
            effectSlots[slot][3] = 2;
        } else {
            effectSlots[slot][3] = 0;
        }
        
        effectSlots[slot][0] = spriteRow;
        effectSlots[slot][1] = worldX;
        effectSlots[slot][2] = worldY;
        
        // Mark this slot as active
        effectSlots[slot][4] = 1;
    }
public void setMode(byte mode) {
    this.mode = mode;
}

/**
 * A bit is set in keyState only when it is held now and was not held on the previous frame, so
 * a held key is reported once. With previousKeys 4096 and currentKeys 4096|65536, keyState
 * becomes 65536.
 */
public void updateKeys() {
    // Keys newly pressed this frame
    keyState = (previousKeys ^ currentKeys) & currentKeys;
    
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
            long frameStart = now();
            
            updateKeys();
            
            updateScreen();
            
            repaint();
            
            serviceRepaints();
            
            long elapsed = now() - frameStart;
            
            // Keep each frame at least FRAME_TIME ms long
            if (elapsed < FRAME_TIME) {
                Thread.sleep(FRAME_TIME - elapsed);
            }
        }
        
        // Loop ended because stop() cleared the running flag
        exitGame();
        return;
    }
    catch (InterruptedException e) {
    }
}

  void handleTradeUnitSelect() {
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
      // KEY_SOFT_RIGHT backs out to state 21 and puts the cursor and view back at their saved values.
      screenMode = 21;
      cursor = 3;
      cursorX = lastCursorX;
      cursorY = lastCursorY;
      if (baseX != lastBaseX || baseY != lastBaseY) {
        baseX = lastBaseX;
        baseY = lastBaseY;
      }
    } else if ((keyState & KEY_UP) != 0) {
      // The cursor stays within rows 0..12 and columns 0..10. Moving it never scrolls the view
      // here.
      cursorY = (cursorY > 0) ? cursorY - 1 : 0;
    } else if ((keyState & KEY_DOWN) != 0) {
      cursorY = (cursorY < 12) ? cursorY + 1 : 12;
    } else if ((keyState & KEY_LEFT) != 0) {
      cursorX = (cursorX > 0) ? cursorX - 1 : 0;
    } else if ((keyState & KEY_RIGHT) != 0) {
      cursorX = (cursorX < 10) ? cursorX + 1 : 10;
    } else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
      // Only a tile next to the active unit's tile can be chosen
      int distX = Math.abs(baseX + cursorX - (lastBaseX + lastCursorX));
      int distY = Math.abs(baseY + cursorY - (lastBaseY + lastCursorY));
      // Only an orthogonal neighbour passes, because the Manhattan distance in map coordinates
      // (view plus cursor) must be exactly 1. From a saved tile at (3,4), (4,4) passes and (4,5),
      // at distance 2, does not.
      if (distX + distY == 1) {
        targetIndex = findUnitIndex(baseX + cursorX, baseY + cursorY);
        // handleUnitInput gives -1 for no unit. The active unit itself and units whose byte 7 is
        // nonzero are also rejected.
        if (targetIndex != -1 && targetIndex != activeUnit && unitData[targetIndex][7] == 0) {
          screenMode = 43;
          cursor = 0;
        }
      }
    }
  }

  void handleItemPick() {
    int unit;
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
      cursor = 0;
    } else if ((keyState & KEY_UP) != 0) {
      // The cursor wraps over 0..4, or over 0..3 when currentItem is 8, so position 4 is unreachable
      // for that item.
      cursor = cursor > 0 ? cursor - 1 : 4 - (currentItem == 8 ? 1 : 0);
    } else if ((keyState & KEY_DOWN) != 0) {
      cursor = cursor < 4 - (currentItem == 8 ? 1 : 0) ? cursor + 1 : 0;
    } else if ((keyState & KEY_SELECT) != 0 || (keyState & KEY_SOFT_LEFT) != 0) {
      // attackKind 2 edits the active unit, and any other value edits the target unit.
      unit = attackKind == 2 ? activeUnit : targetIndex;
      // Positions 0..3 store the new item in byte 17 + cursor and its itemData column 4 value in
      // byte 21 + cursor. Position 4 writes nothing.
      if (cursor < 4) {
        unitData[unit][17 + cursor] = (byte) currentItem;
        unitData[unit][21 + cursor] = itemData[currentItem][4];
      }
      screenMode = 46;
      // 30 frames last at least 1.5 s at 50 ms per frame.
      stateTimer = 30;
    } else if ((keyState & KEY_ACTION) != 0) {
      unit = attackKind == 2 ? activeUnit : targetIndex;
      pendingAction = 6;
      shownItem = unitData[unit][17 + cursor];
      // On position 4 the details shown are those of currentItem rather than of an equipped slot.
      if (cursor == 4) shownItem = currentItem;
      if (shownItem != -1) screenMode = 17;
    }
  }

 /** Navigate the inventory slot list (up=-1, down=+1, left=-4, right=+4) */
void handleSlotList() {
    // The selected entry is inventory[listCursor + 1 + itemListScroll], because index 0 is the count.
    // listCursor is not bounded here. The count test comes first, so an empty list never reaches
    // equipItemToCharacter.
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
        screenMode = 11;
        listCursor = 1;
    } else if ((keyState & KEY_UP) != 0) {
        listCursor--;
    } else if ((keyState & KEY_DOWN) != 0) {
        listCursor++;
    } else if ((keyState & KEY_LEFT) != 0) {
        listCursor -= 4;
    } else if ((keyState & KEY_RIGHT) != 0) {
        listCursor += 4;
    } else if ((keyState & KEY_SELECT) != 0 || (keyState & KEY_SOFT_LEFT) != 0) {
        // Equip the selected item on the active unit
        if (inventory[0] > 0 &&
            inventory[listCursor + 1 + itemListScroll] >= 0 &&
            addItemToFreeSlot(activeUnit, 
                                inventory[listCursor + 1 + itemListScroll], 
                                inventoryUses[listCursor + 1 + itemListScroll])) {
            
            // Remove this item from the inventory list
            for (int n = listCursor + 1 + itemListScroll; n <= inventory[0] - 1; n++) {
                inventory[n] = inventory[n + 1];
                inventoryUses[n] = inventoryUses[n + 1];
            }
            // Entries after the removed one have moved down one place, so the old last position is
            // cleared and the count at index 0 is reduced. With a count of 3 and index 2 removed,
            // index 2 takes index 3, index 3 becomes -1 and the count becomes 2.
            inventory[inventory[0]] = -1;
            inventory[0]--;
            
            // If needed, adjust the cursor position after removing an item
            if (listCursor + 1 + itemListScroll > inventory[0]) {
                // This keeps the cursor on a filled entry when the removed entry was the last one.
                listCursor--;
            }
            return;
        }
    } else if ((keyState & KEY_ACTION) != 0) {
        // Show the details of the selected item
        pendingAction = 2;
        // The count test keeps an empty list from entering state 17. pendingAction is set either
        // way.
        shownItem = inventory[listCursor + 1 + itemListScroll];
        if (inventory[0] > 0 && shownItem != -1) {
            screenMode = 17;
        }
    }
}
  // Key-driven state machine for the menus and screens, and the drawing of the unit's item panel.
  // Item slots of a unit are columns 17-20 of unitData, their counts columns 21-24.

    void handleInput() {
        switch (screenMode) {
            case 0:
                updateMovers();
                // There is no break here, so the paging below still runs for the same key state.
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = 1;
                    stateTimer = 0;
                }
                // Down advances a page until messageEnded is set. Up goes back no further than page 1
                // and clears messageEnded. Confirm advances until messageEnded is set, then closes the
                // message and calls demoScript.resume().
                if (messageShown) {
                    if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                        if ((keyState & KEY_DOWN) != 0) {
                            if (!messageEnded) {
                                pageIndex++;
                            }
                            break;
                        }
                        if ((keyState & KEY_UP) != 0) {
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            messageEnded = false;
                        }
                        break;
                    }
                    if (!messageEnded) {
                        pageIndex++;
                        break;
                    }
                    messageShown = false;
                    demoScript.resume();
                }
                break;
            case SCREENMODE_PARTYMENU:
                if ((keyState & KEY_UP) != 0) {
                    // Menu rows wrap: up from 0 goes to 4, and down from 4 goes to 0.
                    cursor = cursor > 0 ? cursor - 1 : 4;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    cursor = cursor < 4 ? cursor + 1 : 0;
                    break;
                }
                if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    break;
                }
                switch (cursor) {
                    case 0:
                        screenMode = 4;
                        cursor = 0;
                        break;
                    case 1:
                        {
                            screenMode = SCREENMODE_SCRIPT;
                            actingIndex = 0;
                            stateTimer = 0;
                            // place the chosen units on the start positions
                            int slot = 1;
                            // Start positions come from startPositions rows 1..startPositionCount in order. Only
                            // units picked in deploySelected and not marked in scriptPlaced are placed.
                            // The loop stops when positions run out or roster ends at index
                            // 24.
                            for (int i = 1; slot <= startPositionCount && i < 25; i++) {
                                if (!scriptPlaced[roster[i]] && deploySelected[roster[i]]) {
                                    placeUnit(roster[i], startPositions[slot][0], startPositions[slot][1]);
                                    slot++;
                                }
                            }
                            // Afterwards the cursor is focused on unit 0's position.
                            centerView(unitData[0][5], unitData[0][6]);
                            break;
                        }
                    case 2:
                        screenMode = 5;
                        cursor = 0;
                        listCursor = 0;
                        break;
                    case 3:
                        screenMode = 6;
                        cursor = 0;
                        listCursor = 0;
                        break;
                    case 4:
                        screenMode = 14;
                        cursor = 0;
                        break;
                    default:
                        break;
                }
                break;
            case SCREENMODE_SCRIPT:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    stateTimer = 0;
                    menuOpen = true;
                    battleDone = false;
                    pageStarts[0] = 0;
                    messageEnded = false;
                    pageIndex = 1;
                }
                if (battleDone) {
                    if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                        if ((keyState & KEY_DOWN) != 0) {
                            if (!messageEnded) {
                                pageIndex++;
                            }
                            break;
                        }
                        if ((keyState & KEY_UP) != 0) {
                            if (pageIndex > 1) {
                                pageIndex--;
                            }
                            messageEnded = false;
                        }
                        break;
                    }
                    if (!messageEnded) {
                        pageIndex++;
                        break;
                    }
                    // Closing a message releases the current actor's wait and resets paging to page
                    // 1 for the next one.
                    actors[actingIndex].clearWaiting();
                    pageStarts[0] = 0;
                    messageEnded = false;
                    pageIndex = 1;
                    battleDone = false;
                }
                break;
            case 4:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = SCREENMODE_PARTYMENU;
                    cursor = 0;
                    rosterScroll = 0;
                    break;
                }
                if ((keyState & KEY_UP) != 0) {
                    cursor--;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    cursor++;
                    break;
                }
                if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    if ((keyState & KEY_ACTION) != 0) {
                        screenMode = 7;
                        actionType = 3;
                        panelMode = 0;
                        listCursor = rosterScroll + cursor;
                    }
                    break;
                }
                // toggle the unit in or out of the party, up to the allowed count
                if (!scriptPlaced[roster[rosterScroll + cursor + 1]]) {
                    if (!deploySelected[roster[rosterScroll + cursor + 1]]) {
                        if (activeCount < startPositionCount) {
                            deploySelected[roster[rosterScroll + cursor + 1]] = true;
                            activeCount++;
                        }
                        break;
                    }
                    deploySelected[roster[rosterScroll + cursor + 1]] = false;
                    activeCount--;
                }
                break;
            case 5:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = SCREENMODE_PARTYMENU;
                    cursor = 2;
                    rosterScroll = 0;
                    break;
                }
                if ((keyState & KEY_UP) != 0) {
                    cursor--;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    cursor++;
                    break;
                }
                if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    if ((keyState & KEY_ACTION) != 0) {
                        screenMode = 7;
                        actionType = 4;
                        panelMode = 0;
                        listCursor = rosterScroll + cursor;
                    }
                    break;
                }
                activeUnit = roster[rosterScroll + cursor + 1];
                screenMode = SCREENMODE_SHOP;
                listCursor = 0;
                break;
            case 6:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = SCREENMODE_PARTYMENU;
                    cursor = 3;
                    rosterScroll = 0;
                    break;
                }
                if ((keyState & KEY_UP) != 0) {
                    cursor--;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    cursor++;
                    break;
                }
                if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    if ((keyState & KEY_ACTION) != 0) {
                        screenMode = 7;
                        actionType = 5;
                        panelMode = 0;
                        listCursor = rosterScroll + cursor;
                    }
                    break;
                }
                activeUnit = roster[rosterScroll + cursor + 1];
                screenMode = 11;
                listCursor = 0;
                break;
            case 7:
                handleUnitInfoPanel();
                break;
            case SCREENMODE_SHOP:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = 5;
                    break;
                }
                if ((keyState & KEY_UP) != 0) {
                    listCursor = listCursor > 0 ? listCursor - 1 : 1;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    listCursor = listCursor < 1 ? listCursor + 1 : 0;
                    break;
                }
                if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    break;
                }
                if (listCursor == 0) {
                    screenMode = SCREENMODE_SHOP_BUY;
                    itemListScroll = 0;
                } else if (listCursor == 1) {
                    screenMode = SCREENMODE_SHOP_SELL;
                }
                listCursor = 0;
                break;
            case SCREENMODE_SHOP_BUY:
                {
                    if ((keyState & KEY_SOFT_RIGHT) != 0) {
                        screenMode = SCREENMODE_SHOP;
                        listCursor = 0;
                        break;
                    }
                    if ((keyState & KEY_UP) != 0) {
                        listCursor--;
                        break;
                    }
                    if ((keyState & KEY_DOWN) != 0) {
                        listCursor++;
                        break;
                    }
                    if ((keyState & KEY_SELECT) == 0 && (keyState & KEY_SOFT_LEFT) == 0) {
                        if ((keyState & KEY_ACTION) != 0) {
                            pendingAction = 0;
                            // Row currentGroup of shopItems lists the shop's items from column 1
                            // on, and itemListScroll offsets the visible part of the list.
                            shownItem = shopItems[currentGroup][listCursor + 1 + itemListScroll];
                            // An empty entry (-1) opens no info screen.
                            if (shownItem != -1) {
                                screenMode = 17;
                            }
                        }
                        break;
                    }
                    // buy the selected item for the active unit
                    // An empty entry (-1) sells nothing.
                    if (shopItems[currentGroup][listCursor + 1 + itemListScroll] == -1) {
                        break;
                    }
                    int price = itemData[shopItems[currentGroup][listCursor + 1 + itemListScroll]][16] * itemData[shopItems[currentGroup][listCursor + 1 + itemListScroll]][4] * 4;
                    // Items priced 0 or less can't be bought. Money is taken only when
                    // addUnitToSlot returns true, so a failed add costs nothing.
                    if (gold >= price && price > 0 && addItemToFreeSlot(activeUnit, shopItems[currentGroup][listCursor + 1 + itemListScroll], 0)) {
                        gold -= price;
                    }
                    break;
                }
            case SCREENMODE_SHOP_SELL:
                handleSell();
                break;
            case 11:
                handleStorageMenu();
                break;
            case 12:
                handleSlotList();
                break;
            case 13:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = 11;
                    listCursor = 0;
                    break;
                }
                if ((keyState & KEY_UP) != 0) {
                    listCursor = listCursor > 0 ? listCursor - 1 : 3;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    listCursor = listCursor < 3 ? listCursor + 1 : 0;
                    break;
                }
                if ((keyState & KEY_SELECT) == 0 && (keyState & KEY_SOFT_LEFT) == 0) {
                    if ((keyState & KEY_ACTION) != 0) {
                        pendingAction = 3;
                        shownItem = unitData[activeUnit][listCursor + 17];
                        if (shownItem != -1) {
                            screenMode = 17;
                        }
                    }
                    break;
                }
                // move the item from the unit into storage
                if (unitData[activeUnit][listCursor + 17] != -1 && inventory[0] < 40) {
                    // The pre-increment takes the next free index. The check above against 40
                    // keeps it at 40 at most, the last index of the 41-byte arrays.
                    inventory[++inventory[0]] = unitData[activeUnit][listCursor + 17];
                    inventoryUses[inventory[0]] = unitData[activeUnit][listCursor + 21];
                    unitData[activeUnit][listCursor + 17] = NONE;
                    unitData[activeUnit][listCursor + 21] = 0;
                }
                break;
            case 14:
                if ((keyState & KEY_SOFT_RIGHT) != 0) {
                    screenMode = SCREENMODE_PARTYMENU;
                    cursor = 0;
                    break;
                }
                if ((keyState & KEY_UP) != 0) {
                    cursor = cursor > 0 ? cursor - 1 : 2;
                    break;
                }
                if ((keyState & KEY_DOWN) != 0) {
                    cursor = cursor < 2 ? cursor + 1 : 0;
                    break;
                }
                if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    break;
                }
                stateTimer = 0;
                // Rows 0..2 become saveSlot 1..3, while handleQuitConfirm enters screen 15 with
                // saveSlot 0.
                saveSlot = 1 + cursor;
                screenMode = 15;
                break;
            case SCREENMODE_FIELD_MENU:
                handleOptionMenu();
                break;
            case 17:
                dispatchPendingAction();
                break;
            case 19:
                handleGameKeys();
                break;
            case 21:
                handleActionMenu();
                break;
            case 22:
                moveCursor();
                break;
            case 23:
                handleAttackItemSelect();
                break;
            case 24:
                handleTargetCursor();
                break;
            case 25:
                confirmAttack();
                break;
            case 27:
                handleTradeUnitSelect();
                break;
            case 40:
                resetToIdle();
                break;
            case 41:
                handleStatusKeys();
                break;
            case 42:
                handleQuitConfirm();
                break;
            case 43:
                handleTradeSelect();
                break;
            case 44:
                handleTradePartner();
                break;
            case 47:
                handleItemMenu();
                break;
            case 48:
                applyItemEffect();
                break;
            case 49:
                handleItemPick();
                break;
            case 50:
                navigateItemSlots();
                break;
            case 51:
                if ((keyState & KEY_SOFT_RIGHT) == 0 && (keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                    break;
                }
                // Sprite images are released before the title images are loaded.
                releaseSpriteImages();
                loadTitleImages();
                mode = 2;
                break;
            case 53:
                handleMessagePaging();
                break;
            default:
                break;
        }
    }

    private void confirmAttack() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = 24;
        } else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
            canProceed(1, 0);
            actionCount = 0;
            screenMode = 26;
            strikingSide = 1;
            // Column 25 first records the chosen slot. If that slot isn't 0, the swap below moves
            // its item into slot 0 and resets column 25 to 0. So after this step column 17 always
            // holds the item in use.
            unitData[activeUnit][25] = usableSlots[cursor];
            // the chosen weapon is swapped into the first slot
            if (usableSlots[cursor] != 0) {
                byte count = 0;
                byte item = unitData[activeUnit][17];
                // If the first slot is empty (negative id), count stays 0, so the slot it is
                // swapped into ends up empty with count 0.
                if (item >= 0) {
                    count = unitData[activeUnit][21];
                }
                unitData[activeUnit][17] = unitData[activeUnit][17 + usableSlots[cursor]];
                unitData[activeUnit][21] = unitData[activeUnit][21 + usableSlots[cursor]];
                unitData[activeUnit][17 + usableSlots[cursor]] = item;
                unitData[activeUnit][21 + usableSlots[cursor]] = count;
                unitData[activeUnit][25] = 0;
            }
            unitData[activeUnit][4] = 2;
            unitData[targetIndex][4] = 2;
            stateTimer = 0;
            // A roll plus attackHitChance must reach 100 to land. A second roll plus attackCritChance
            // then picks level 3 or 1. A miss gives 0 and leaves captured as it was.
            if (randomInt(100) + attackHitChance >= 100) {
                if (randomInt(100) + attackCritChance >= 100) {
                    attackMultiplier = 3;
                } else {
                    attackMultiplier = 1;
                }
                captured = true;
            } else {
                attackMultiplier = 0;
            }
            // counterMultiplier uses the same two-roll scheme with counterHitChance and counterCritChance,
            // giving 3, 1 or 0.
            if (randomInt(100) + counterHitChance >= 100) {
                if (randomInt(100) + counterCritChance >= 100) {
                    counterMultiplier = 3;
                } else {
                    counterMultiplier = 1;
                }
            } else {
                counterMultiplier = 0;
            }
            // In group 0 with unlocked[5] set, both results are forced to 1 whatever the rolls
            // gave.
            if (currentGroup == 0 && unlocked[5]) {
                counterMultiplier = 1;
                attackMultiplier = 1;
            }
            unitData[activeUnit][26] = 0;
            dirty = false;
        }
    }

    void handleSell() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = SCREENMODE_SHOP;
            listCursor = 1;
        } else if ((keyState & KEY_UP) != 0) {
            listCursor = listCursor > 0 ? listCursor - 1 : 3;
        } else if ((keyState & KEY_DOWN) != 0) {
            listCursor = listCursor < 3 ? listCursor + 1 : 0;
        } else if ((keyState & KEY_SELECT) == 0 && (keyState & KEY_SOFT_LEFT) == 0) {
            if ((keyState & KEY_ACTION) != 0) {
                pendingAction = 1;
                shownItem = unitData[activeUnit][listCursor + 17];
                if (shownItem != -1) {
                    screenMode = 17;
                }
            }
        } else if (unitData[activeUnit][listCursor + 17] != -1) {
            // The refund is item column 16 times the count held, so with 5 and 3 it is 15.
            int point = itemData[unitData[activeUnit][listCursor + 17]][16] * unitData[activeUnit][listCursor + 21];
            unitData[activeUnit][listCursor + 17] = NONE;
            unitData[activeUnit][listCursor + 21] = 0;
            gold += point;
            // Selling the selected slot clears the selection, so column 25 no longer refers to the
            // emptied slot.
            if (unitData[activeUnit][25] == listCursor) {
                unitData[activeUnit][25] = NONE;
            }
        }
    }

    void handleStorageMenu() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = 6;
        } else if ((keyState & KEY_UP) != 0) {
            listCursor = listCursor > 0 ? listCursor - 1 : 1;
        } else if ((keyState & KEY_DOWN) != 0) {
            listCursor = listCursor < 1 ? listCursor + 1 : 0;
        } else if ((keyState & KEY_SELECT) != 0 || (keyState & KEY_SOFT_LEFT) != 0) {
            if (listCursor == 1) {
                screenMode = 12;
                itemListScroll = 0;
            } else if (listCursor == 0) {
                screenMode = 13;
            }
            listCursor = 0;
        }
    }

    void handleMessagePaging() {
        if (battleDone) {
            if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
                if ((keyState & KEY_DOWN) != 0) {
                    if (!messageEnded) {
                        pageIndex++;
                    }
                } else if ((keyState & KEY_UP) != 0) {
                    if (pageIndex > 1) {
                        pageIndex--;
                    }
                    messageEnded = false;
                }
            } else if (!messageEnded) {
                pageIndex++;
            } else {
                // frameIndex counts closed messages. cycleCount goes up once, only when frameIndex
                // reaches exactly 10.
                frameIndex++;
                if (frameIndex == 10) {
                    cycleCount++;
                }
                stateTimer = 0;
                pageStarts[0] = 0;
                messageEnded = false;
                pageIndex = 1;
            }
        }
    }

    private void handleTargetCursor() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = 23;
            cursorX = lastCursorX;
            cursorY = lastCursorY;
            // Cancelling restores the cursor and scroll base saved before targeting began.
            if (baseX != lastBaseX || baseY != lastBaseY) {
                baseX = lastBaseX;
                baseY = lastBaseY;
            }
        } else if ((keyState & KEY_UP) != 0) {
            // The cursor is clamped to 0..10 across and 0..12 down, and it doesn't wrap the way
            // the menus do.
            cursorY = cursorY > 0 ? cursorY - 1 : 0;
        } else if ((keyState & KEY_DOWN) != 0) {
            cursorY = cursorY < 12 ? cursorY + 1 : 12;
        } else if ((keyState & KEY_LEFT) != 0) {
            cursorX = cursorX > 0 ? cursorX - 1 : 0;
        } else if ((keyState & KEY_RIGHT) != 0) {
            cursorX = cursorX < 10 ? cursorX + 1 : 10;
        } else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
            // attackRange holds the minimum distance in its tens and the maximum in its units
            int targetDistance = Math.abs(baseX + cursorX - lastBaseX - lastCursorX) + Math.abs(baseY + cursorY - lastBaseY - lastCursorY);
            if ((targetDistance <= attackRange % 10 && targetDistance >= attackRange / 10) || targetDistance == 0) {
                targetIndex = findUnitIndex(baseX + cursorX, baseY + cursorY);
                if (chosenItem >= 46 && chosenItem <= 49) {
                    // healing items restore a non-enemy unit
                    if (targetIndex != -1 && unitData[targetIndex][7] != 2 && unitData[targetIndex][8] < unitData[targetIndex][9] && targetIndex != activeUnit) {
                        shownItem = chosenItem;
                        unitData[activeUnit][25] = usableSlots[cursor];
                        if (usableSlots[cursor] != 0) {
                            byte firstCount = 0;
                            byte firstItem = unitData[activeUnit][17];
                            if (firstItem >= 0) {
                                firstCount = unitData[activeUnit][21];
                            }
                            unitData[activeUnit][17] = unitData[activeUnit][17 + usableSlots[cursor]];
                            unitData[activeUnit][21] = unitData[activeUnit][21 + usableSlots[cursor]];
                            unitData[activeUnit][17 + usableSlots[cursor]] = firstItem;
                            unitData[activeUnit][21 + usableSlots[cursor]] = firstCount;
                            unitData[activeUnit][25] = 0;
                        }
                        screenMode = 32;
                        stateTimer = 0;
                        unitData[activeUnit][26] = 0;
                        // One use comes off slot 0, which after the swap holds the healing item.
                        // At 0 or fewer uses the slot is marked empty.
                        unitData[activeUnit][21]--;
                        if (unitData[activeUnit][21] <= 0) {
                            unitData[activeUnit][17] = NONE;
                        }
                        // The heal is the unit's column 10 plus the item's column 7, capped at the
                        // target's column 9. With 4 and 10 and a target at 20 of 30, column 8
                        // becomes 30, not 34.
                        damageDealt = unitData[activeUnit][10] + itemData[chosenItem][7];
                        unitData[targetIndex][8] = (byte) (unitData[targetIndex][8] + damageDealt);
                        if (unitData[targetIndex][8] > unitData[targetIndex][9]) {
                            unitData[targetIndex][8] = unitData[targetIndex][9];
                        }
                    }
                } else if (targetIndex != -1 && unitData[targetIndex][7] == 2 && targetIndex != activeUnit) {
                    // The defender answers with the item in its own selected slot (column 25).
                    defenderItem = unitData[targetIndex][17 + unitData[targetIndex][25]];
                    computeCombat(activeUnit, chosenItem, targetIndex, defenderItem);
                    screenMode = 25;
                }
            }
        }
    }

    void handleTradeSelect() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = 27;
        } else if ((keyState & KEY_UP) != 0) {
            cursor = cursor > 0 ? cursor - 1 : 3;
        } else if ((keyState & KEY_DOWN) != 0) {
            cursor = cursor < 3 ? cursor + 1 : 0;
        } else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
            shownItem = unitData[activeUnit][17 + cursor];
            screenMode = 44;
            listCursor = 0;
        }
    }

    void handleTradePartner() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = 43;
        } else if ((keyState & KEY_UP) != 0) {
            listCursor = listCursor > 0 ? listCursor - 1 : 3;
        } else if ((keyState & KEY_DOWN) != 0) {
            listCursor = listCursor < 3 ? listCursor + 1 : 0;
        } else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
            // swap the selected slots of the two units
            byte count = unitData[targetIndex][21 + listCursor];
            // If a unit's selected slot takes part in the trade, its selection is cleared, because
            // the item in that slot changes.
            if (unitData[targetIndex][25] == listCursor) {
                unitData[targetIndex][25] = NONE;
            }
            if (unitData[activeUnit][25] == cursor) {
                unitData[activeUnit][25] = NONE;
            }
            tradedItem = unitData[targetIndex][17 + listCursor];
            unitData[targetIndex][17 + listCursor] = (byte) shownItem;
            unitData[targetIndex][21 + listCursor] = unitData[activeUnit][21 + cursor];
            unitData[activeUnit][17 + cursor] = (byte) tradedItem;
            unitData[activeUnit][21 + cursor] = count;
            screenMode = 43;
            dirty = true;
        }
    }

    void handleQuitConfirm() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = SCREENMODE_FIELD_MENU;
            // Going back lands on row 2 of the field menu, the quit entry.
            cursor = 2;
        } else if ((keyState & KEY_UP) != 0) {
            cursor = cursor > 0 ? cursor - 1 : 1;
        } else if ((keyState & KEY_DOWN) != 0) {
            cursor = cursor < 1 ? cursor + 1 : 0;
        } else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
            if (cursor == 0) {
                stateTimer = 0;
                saveSlot = 0;
                screenMode = 15;
            } else {
                mode = 2;
                releaseSpriteImages();
                loadTitleImages();
            }
        }
    }

    void handleAttackItemSelect() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            screenMode = 21;
            cursor = 1;
        } else if ((keyState & KEY_UP) != 0) {
            cursor = cursor > 0 ? cursor - 1 : menuSize - 1;
        } else if ((keyState & KEY_DOWN) != 0) {
            cursor = cursor < menuSize - 1 ? cursor + 1 : 0;
        } else if ((keyState & KEY_SOFT_LEFT) == 0 && (keyState & KEY_SELECT) == 0) {
            if ((keyState & KEY_ACTION) != 0) {
                pendingAction = 4;
                shownItem = unitData[activeUnit][17 + usableSlots[cursor]];
                if (shownItem != -1) {
                    screenMode = 17;
                }
            }
        } else {
            // usableSlots maps the menu row to an item slot (0..3). canUseItem must pass before
            // targeting starts, and the reach comes from the item's column 5.
            chosenItem = unitData[activeUnit][17 + usableSlots[cursor]];
            if (canUseItem(activeUnit, chosenItem)) {
                screenMode = 24;
                attackRange = itemData[chosenItem][5];
            }
        }
    }

    void drawItemActionPrompt(Graphics g, int cursorRow) {
        int sx = 45;
        int sy = 63;
        drawColorBox(g, sx, sy, 85, 71, 1);
        // j counts only filled slots, so rows pack together with no gaps. The cursor, however, is
        // drawn at its own row number.
        int filledRow = 0;
        for (int i = 0; i <= 3; i++) {
            if (unitData[activeUnit][17 + i] >= 0) {
                drawClipped(g, itemIconSheet, 16 * itemData[unitData[activeUnit][17 + i]][1], 0, 16, 16, sx + 2, sy + 17 * filledRow + 2);
                // The selection marker is drawn only on the selected slot, only for an item with
                // column 2 above 0, and only if the unit can use it.
                if (unitData[activeUnit][25] == i && itemData[unitData[activeUnit][17 + i]][2] > 0 && canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
                    drawClipped(g, iconSheet, 80, 16, 9, 10, sx + 9, sy + 17 * filledRow + 8);
                }
                boolean greyed = false;
                // A name label is drawn with the flag set when the unit can't use the item.
                if (!canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
                    greyed = true;
                }
                drawNameLabel(g, 38 + itemData[unitData[activeUnit][17 + i]][0], sx + 20, sy + 17 * filledRow + 6, greyed);
                // Item 8 shows an icon in place of its count.
                if (unitData[activeUnit][17 + i] != 8) {
                    drawNumber(g, sx + 46 + 20 + getNumberOffset(unitData[activeUnit][21 + i]), sy + 17 * filledRow + 6, unitData[activeUnit][21 + i]);
                } else {
                    drawClipped(g, iconSheet, 0, 62, 16, 10, sx + 46 + 20, sy + 17 * filledRow + 6);
                }
                filledRow++;
            }
        }
        drawCursorSprite(g, sx - 10, sy + 17 * cursor + 3);
        int choiceX = 72;
        // The detail box sits just below the cursor row. With cursor 1 it starts at y 63 + 17 + 18
        // = 98.
        int choiceY = sy + (17 * cursor + 18);
        drawColorBox(g, choiceX, choiceY, 34, 34, 1);
        g.setColor(143, 224, 244);
        g.fillRect(choiceX + 3, choiceY + 17 * cursorRow + 6, 30, 6);
        drawClipped(g, labelImage, 780, 0, 26, 13, choiceX + 4, choiceY + 16 + 2);
        if (itemData[shownItem][2] == 0) {
            drawClipped(g, labelImage, 728, 0, 26, 13, choiceX + 4, choiceY + 2);
        } else {
            drawClipped(g, labelImage, 754, 0, 26, 13, choiceX + 4, choiceY + 2);
        }
        drawCursor(g, choiceX - 10, choiceY + 17 * listCursor + 3);
    }

    /**
     * Confirm handler for the two-choice prompt about the item in slot occupiedSlots[cursor].
     * Choice 1 discards the item. Choice 0 either records the slot in column 25 (items with a
     * positive column 2) or uses up one count and applies the item's stat change.
     */
    void applyItemEffect() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            this.screenMode = 47;
        } else if ((this.keyState & KEY_UP) != 0) {
            // listCursor only toggles between 0 and 1, wrapping in both directions.
            this.listCursor = ((this.listCursor > 0) ? (this.listCursor - 1) : 1);
        } else if ((this.keyState & KEY_DOWN) != 0) {
            this.listCursor = ((this.listCursor < 1) ? (this.listCursor + 1) : 0);
        } else if ((this.keyState & KEY_SOFT_LEFT) != 0 || (this.keyState & KEY_SELECT) != 0) {
            if (this.listCursor != 0) {
                this.unitData[this.activeUnit][26] = 0;
                this.dirty = false;
                this.stateTimer = 0;
                // Column 17+slot holds the item id (-1 when empty) and 21+slot its remaining
                // count. Both are cleared together.
                this.unitData[this.activeUnit][17 + this.occupiedSlots[this.cursor]] = -1;
                this.unitData[this.activeUnit][21 + this.occupiedSlots[this.cursor]] = 0;
                this.occupiedSlotCount = 0;
                // occupiedSlots is rebuilt as a compact list of occupied slot numbers padded with
                // -1, and occupiedSlotCount counts them. For example, slots 0 and 2 filled give {0, 2,
                // -1, -1} with occupiedSlotCount 2.
                this.occupiedSlots[0] = this.occupiedSlots[1] = this.occupiedSlots[2] = this.occupiedSlots[3] = -1;
                int count = 0;
                for (int index = 0; index <= 3; ++index) {
                    if (this.unitData[this.activeUnit][17 + index] >= 0) {
                        this.occupiedSlots[count++] = index;
                        ++this.occupiedSlotCount;
                    }
                }
                // The cursor goes back to 0 because its old position may point past the shortened
                // list.
                this.cursor = 0;
                this.screenMode = 47;
                return;
            }
            // canUseItem guards both branches, so an item the unit cannot use does nothing and the
            // prompt stays open.
            if (this.itemData[this.shownItem][2] > 0 && this.canUseItem(this.activeUnit, this.shownItem)) {
                this.unitData[this.activeUnit][25] = (byte) this.occupiedSlots[this.cursor];
                this.screenMode = 47;
            } else if (this.canUseItem(this.activeUnit, this.shownItem)) {
                // Column 26 set to 0 together with dirty cleared marks the unit as finished. The
                // next-unit search in handleGameKeys only stops at units with 1 in column 26.
                this.stateTimer = 0;
                this.screenMode = 32;
                this.unitData[this.activeUnit][26] = 0;
                this.dirty = false;
                --this.unitData[this.activeUnit][21 + this.occupiedSlots[this.cursor]];
                // The id is cleared only once the count reaches zero or below, so a stack keeps
                // its slot until its last use.
                if (this.unitData[this.activeUnit][21 + this.occupiedSlots[this.cursor]] <= 0) {
                    this.unitData[this.activeUnit][17 + this.occupiedSlots[this.cursor]] = -1;
                }
                // Column 6 picks the stat (unit column 8 + stat) and column 7 the amount. Stats
                // above 7 are not changed.
                final byte stat = this.itemData[this.shownItem][6];
                final byte amount = this.itemData[this.shownItem][7];
                if (stat <= 7) {
                    this.unitData[this.activeUnit][8 + stat] += amount;
                }
                // Stat 0 is capped by column 9. Stat 1 raises column 9 to at most 60 and adds the
                // same amount to column 8, also capped at 60. Stats 2..7 are capped at 38.
                // Example: column 8 at 30, column 9 at 40, stat 1 with amount 5 gives column 9 =
                // 45 and column 8 = 35.
                if (stat == 0) {
                    this.unitData[this.activeUnit][8 + stat] = ((this.unitData[this.activeUnit][8 + stat] > this.unitData[this.activeUnit][9]) ? this.unitData[this.activeUnit][9] : this.unitData[this.activeUnit][8 + stat]);
                } else if (stat == 1) {
                    this.unitData[this.activeUnit][8 + stat] = ((this.unitData[this.activeUnit][8 + stat] > 60) ? 60 : this.unitData[this.activeUnit][8 + stat]);
                    this.unitData[this.activeUnit][8] = ((this.unitData[this.activeUnit][8] + amount > 60) ? 60 : ((byte) (this.unitData[this.activeUnit][8] + amount)));
                } else if (stat <= 7) {
                    this.unitData[this.activeUnit][8 + stat] = ((this.unitData[this.activeUnit][8 + stat] > 38) ? 38 : this.unitData[this.activeUnit][8 + stat]);
                }
            }
        }
    }

    /**
     * Picks which of the four slots receives currentItem. Cursor 4 is an extra entry that leaves
     * the slots untouched, and it is dropped when currentItem is 8.
     */
    void navigateItemSlots() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            this.cursor = 0;
        } else if ((this.keyState & KEY_UP) != 0) {
            // Up from 0 wraps to the last entry: 4, or 3 when currentItem is 8.
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : (4 - ((this.currentItem == 8) ? 1 : 0)));
        } else if ((this.keyState & KEY_DOWN) != 0) {
            this.cursor = ((this.cursor < 4 - ((this.currentItem == 8) ? 1 : 0)) ? (this.cursor + 1) : 0);
        } else if ((this.keyState & KEY_SELECT) != 0 || (this.keyState & KEY_SOFT_LEFT) != 0) {
            // Confirming on the extra entry writes nothing. Any other entry overwrites that slot's
            // item.
            if (this.cursor < 4) {
                this.unitData[this.activeUnit][17 + this.cursor] = (byte) this.currentItem;
                // The new slot gets its starting count from item column 4.
                this.unitData[this.activeUnit][21 + this.cursor] = this.itemData[this.currentItem][4];
            }
            this.screenMode = 45;
            this.stateTimer = 30;
        } else if ((this.keyState & KEY_ACTION) != 0) {
            // pendingAction 7 makes dispatchPendingAction return to screen 50 when info screen 17
            // closes.
            this.pendingAction = 7;
            this.shownItem = this.unitData[this.activeUnit][17 + this.cursor];
            // On the extra entry, the item shown is currentItem itself rather than a slot's
            // content.
            if (this.cursor == 4) {
                this.shownItem = this.currentItem;
            }
            if (this.shownItem != -1) {
                this.screenMode = 17;
            }
        }
    }

    /**
     * Lists the occupied slots gathered in occupiedSlots, with occupiedSlotCount as their count.
     */
    void handleItemMenu() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            this.screenMode = 21;
            // If the unit has already finished (column 26 is 0), backing out starts actor 1
            // instead of going back to the menu.
            if (this.unitData[this.activeUnit][26] == 0) {
                this.screenMode = SCREENMODE_SCRIPT;
                this.actingIndex = 1;
                this.actors[this.actingIndex].resetPosition();
            }
            this.cursor = 2;
        } else if ((this.keyState & KEY_UP) != 0) {
            // With no entries, occupiedSlotCount - 1 is -1, so the cursor is held at 0.
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : (this.occupiedSlotCount - 1));
            if (this.cursor < 0) {
                this.cursor = 0;
            }
        } else if ((this.keyState & KEY_DOWN) != 0) {
            this.cursor = ((this.cursor < this.occupiedSlotCount - 1) ? (this.cursor + 1) : 0);
        } else if ((this.keyState & KEY_SELECT) != 0 || (this.keyState & KEY_SOFT_LEFT) != 0) {
            if (this.occupiedSlotCount > 0) {
                // The cursor indexes the compact list, which maps it to the real slot number
                // before column 17 is read.
                this.shownItem = this.unitData[this.activeUnit][17 + this.occupiedSlots[this.cursor]];
                this.screenMode = 48;
                this.listCursor = 0;
            }
        } else if ((this.keyState & KEY_ACTION) != 0 && this.occupiedSlots[this.cursor] >= 0) {
            // pendingAction 5 returns to screen 47 after the info screen. The guard above skips
            // the -1 padding entries.
            this.pendingAction = 5;
            this.shownItem = this.unitData[this.activeUnit][17 + this.occupiedSlots[this.cursor]];
            if (this.shownItem != -1) {
                this.screenMode = 17;
            }
        }
    }

    void handleActionMenu() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            // dirty decides what backing out does. With dirty set, the unit is marked finished and
            // screen 19 opens. Otherwise the unit is put back at lastX/lastY and screen 22
            // reopens.
            if (this.dirty) {
                this.unitData[this.activeUnit][26] = 0;
                this.screenMode = 19;
                this.dirty = false;
            } else {
                this.screenMode = 22;
                this.unitData[this.activeUnit][5] = this.lastX;
                this.unitData[this.activeUnit][6] = this.lastY;
            }
        } else if ((this.keyState & KEY_UP) != 0) {
            // Going up, the skips are checked in descending order. From 2, an unavailable entry 1
            // drops to 0, and if 0 is unavailable too, on to 5. Entries 2, 4 and 5 are always
            // enabled, so every skip ends on a usable entry.
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : 5);
            if (!this.canTrade && this.cursor == 3) {
                this.cursor = 2;
            }
            if (!this.enemyInRange && this.cursor == 1) {
                this.cursor = 0;
            }
            if (!this.canTalk && this.cursor == 0) {
                this.cursor = 5;
            }
        } else if ((this.keyState & KEY_DOWN) != 0) {
            // Going down, the checks run in ascending order for the same reason: from 5 to 0, then
            // past an unavailable 1 to 2.
            this.cursor = ((this.cursor < 5) ? (this.cursor + 1) : 0);
            if (!this.canTalk && this.cursor == 0) {
                this.cursor = 1;
            }
            if (!this.enemyInRange && this.cursor == 1) {
                this.cursor = 2;
            }
            if (!this.canTrade && this.cursor == 3) {
                this.cursor = 4;
            }
        } else if ((this.keyState & KEY_SOFT_LEFT) != 0 || (this.keyState & KEY_SELECT) != 0) {
            // canProceed receives the menu entry as x, so any restriction it applies here is per
            // entry.
            if (!this.canProceed(this.cursor, 0)) {
                return;
            }
            switch (this.cursor) {
                case 0: {
                    this.screenMode = SCREENMODE_SCRIPT;
                    this.actingIndex = 3;
                    this.actors[this.actingIndex].resetPosition();
                    this.canTalk = false;
                    // cutsceneTable row adjacentIndex: column 3 names the unlocked flag to set and
                    // column 4 is cleared. Column 2 picks the effect on the unit indexed by column
                    // 1: 1 clears its column 7, and 2 sets its column 4 to 2.
                    this.unlocked[this.cutsceneTable[this.adjacentIndex][3]] = true;
                    this.cutsceneTable[this.adjacentIndex][4] = 0;
                    if (this.cutsceneTable[this.adjacentIndex][2] == 1) {
                        this.unitData[this.cutsceneTable[this.adjacentIndex][1]][7] = 0;
                        break;
                    }
                    if (this.cutsceneTable[this.adjacentIndex][2] == 2) {
                        this.unitData[this.cutsceneTable[this.adjacentIndex][1]][4] = 2;
                        break;
                    }
                    break;
                }
                case 1: {
                    this.screenMode = 23;
                    this.menuSize = 0;
                    // usableSlots collects the slots whose item has a positive column 2, compacted
                    // and padded with -1, and menuSize is their count.
                    this.usableSlots[0] = this.usableSlots[1] = this.usableSlots[2] = this.usableSlots[3] = -1;
                    int count = 0;
                    for (int index = 0; index <= 3; ++index) {
                        if (this.unitData[this.activeUnit][17 + index] >= 0 && this.itemData[this.unitData[this.activeUnit][17 + index]][2] > 0) {
                            this.usableSlots[count++] = (byte) index;
                            ++this.menuSize;
                        }
                    }
                    this.lastCursorX = this.cursorX;
                    this.lastCursorY = this.cursorY;
                    this.lastBaseX = this.baseX;
                    this.lastBaseY = this.baseY;
                    this.cursor = 0;
                    break;
                }
                case 2: {
                    this.screenMode = 47;
                    this.occupiedSlotCount = 0;
                    this.occupiedSlots[0] = this.occupiedSlots[1] = this.occupiedSlots[2] = this.occupiedSlots[3] = -1;
                    int count = 0;
                    for (int index = 0; index <= 3; ++index) {
                        if (this.unitData[this.activeUnit][17 + index] >= 0) {
                            this.occupiedSlots[count++] = index;
                            ++this.occupiedSlotCount;
                        }
                    }
                    this.lastCursorX = this.cursorX;
                    this.lastCursorY = this.cursorY;
                    this.lastBaseX = this.baseX;
                    this.lastBaseY = this.baseY;
                    this.cursor = 0;
                    break;
                }
                case 3: {
                    this.screenMode = 27;
                    this.lastCursorX = this.cursorX;
                    this.lastCursorY = this.cursorY;
                    this.lastBaseX = this.baseX;
                    this.lastBaseY = this.baseY;
                    this.cursor = 0;
                    break;
                }
                case 4: {
                    this.screenMode = 7;
                    this.actionType = 1;
                    // The unit panel opens on the active unit. actionType 1 makes backing out
                    // return to this menu at entry 4.
                    this.cursor = this.activeUnit;
                    this.panelMode = 0;
                    break;
                }
                case 5: {
                    this.screenMode = SCREENMODE_SCRIPT;
                    this.actingIndex = 1;
                    this.actors[this.actingIndex].resetPosition();
                    this.unitData[this.activeUnit][26] = 0;
                    this.dirty = false;
                    break;
                }
            }
        }
    }

    void handleStatusKeys() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            this.screenMode = SCREENMODE_FIELD_MENU;
            this.cursor = 1;
        } else if ((this.keyState & KEY_DOWN) != 0) {
            ++this.cursor;
        } else if ((this.keyState & KEY_UP) != 0) {
            if (this.cursor > 0) {
                --this.cursor;
            }
        } else if ((this.keyState & KEY_LEFT) != 0) {
            ++this.listCursor;
            this.cursor = 0;
        } else if ((this.keyState & KEY_RIGHT) != 0) {
            ++this.listCursor;
            this.cursor = 0;
        }
    }

    void resetToIdle() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0 || (this.keyState & KEY_SOFT_LEFT) != 0 || (this.keyState & KEY_SELECT) != 0) {
            this.screenMode = SCREENMODE_FIELD_MENU;
            this.cursor = 0;
        }
    }

    void handleOptionMenu() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            this.screenMode = 19;
        } else if ((this.keyState & KEY_UP) != 0) {
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : 3);
        } else if ((this.keyState & KEY_DOWN) != 0) {
            this.cursor = ((this.cursor < 3) ? (this.cursor + 1) : 0);
        } else if ((this.keyState & KEY_SOFT_LEFT) != 0 || (this.keyState & KEY_SELECT) != 0) {
            switch (this.cursor) {
                case 0: {
                    this.screenMode = 40;
                    break;
                }
                case 1: {
                    // cursor and listCursor are both zeroed before resetMenu runs.
                    this.cursor = (this.listCursor = 0);
                    this.buildUnitLists();
                    this.screenMode = 41;
                    break;
                }
                case 2: {
                    this.screenMode = 42;
                    this.cursor = 0;
                    break;
                }
                case 3: {
                    if (!this.canProceed(this.cursor, 0)) {
                        return;
                    }
                    // Clears column 26 for every one of the first 25 units whose column 4 is 1 and
                    // column 7 is 0. These are the same units the next-unit search visits.
                    for (int index = 0; index < 25; ++index) {
                        if (this.unitData[index][4] == 1 && this.unitData[index][7] == 0) {
                            this.unitData[index][26] = 0;
                        }
                    }
                    this.screenMode = SCREENMODE_SCRIPT;
                    this.actors[1].resetPosition();
                    this.actingIndex = 1;
                    break;
                }
            }
        }
    }

    /**
     * Closing the info screen returns to the screen that opened it, chosen by pendingAction: 5
     * returns to screen 47, 7 to screen 50 and 8 to screen 7. Unknown values leave the screen
     * unchanged.
     */
    void dispatchPendingAction() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0 || (this.keyState & KEY_SOFT_LEFT) != 0 || (this.keyState & KEY_SELECT) != 0) {
            switch (this.pendingAction) {
                case 0: {
                    this.screenMode = SCREENMODE_SHOP_BUY;
                    break;
                }
                case 1: {
                    this.screenMode = SCREENMODE_SHOP_SELL;
                    break;
                }
                case 3: {
                    this.screenMode = 13;
                    break;
                }
                case 2: {
                    this.screenMode = 12;
                    break;
                }
                case 4: {
                    this.screenMode = 23;
                    break;
                }
                case 5: {
                    this.screenMode = 47;
                    break;
                }
                case 6: {
                    this.screenMode = 49;
                    break;
                }
                case 7: {
                    this.screenMode = 50;
                    break;
                }
                case 8: {
                    this.screenMode = 7;
                    break;
                }
            }
        }
    }

    /**
     * actionType records which screen opened this panel and picks where backing out goes.
     * panelMode 0 scrolls a list of roster[0] entries (only for actionType 3..5). panelMode 1
     * cycles the four item slots.
     */
    void handleUnitInfoPanel() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            if (this.actionType == 1) {
                this.screenMode = 21;
                this.cursor = 4;
            }
            if (this.actionType == 2) {
                this.screenMode = 19;
            }
            if (this.actionType == 3) {
                this.screenMode = 4;
            }
            if (this.actionType == 4) {
                this.screenMode = 5;
            }
            if (this.actionType == 5) {
                this.screenMode = 6;
            }
        } else if ((this.keyState & KEY_SOFT_LEFT) != 0 && this.panelMode == 1 || (this.keyState & KEY_SELECT) != 0 && this.panelMode == 1) {
            this.pendingAction = 8;
            // slotCursor is a raw slot number 0..3, not an index into a compact list, so an
            // empty slot can be chosen and is then ignored.
            this.shownItem = this.unitData[this.activeUnit][this.slotCursor + 17];
            if (this.shownItem != -1) {
                this.screenMode = 17;
            }
        } else if ((this.keyState & KEY_UP) != 0) {
            if (this.panelMode == 0) {
                if (this.actionType == 3 || this.actionType == 4 || this.actionType == 5) {
                    this.listCursor = ((this.listCursor > 0) ? (this.listCursor - 1) : (this.roster[0] - 1));
                }
            } else if (this.panelMode == 1) {
                this.slotCursor = ((this.slotCursor > 0) ? (this.slotCursor - 1) : 3);
            }
        } else if ((this.keyState & KEY_DOWN) != 0) {
            if (this.panelMode == 0) {
                if (this.actionType == 3 || this.actionType == 4 || this.actionType == 5) {
                    this.listCursor = ((this.listCursor < this.roster[0] - 1) ? (this.listCursor + 1) : 0);
                }
            } else if (this.panelMode == 1) {
                this.slotCursor = ((this.slotCursor < 3) ? (this.slotCursor + 1) : 0);
            }
        } else if ((this.keyState & KEY_LEFT) != 0 && this.panelMode == 1) {
            this.panelMode = 0;
        } else if ((this.keyState & KEY_RIGHT) != 0 && this.panelMode == 0) {
            this.panelMode = 1;
            this.slotCursor = 0;
        }
    }

    void handleGameKeys() {
        if ((this.keyState & KEY_SOFT_RIGHT) != 0) {
            this.screenMode = SCREENMODE_FIELD_MENU;
            this.cursor = 0;
        } else if ((this.keyState & KEY_UP) == 0 && ((this.previousKeys & KEY_UP) == 0 || !this.isKeyRepeatReady())) {
            if ((this.keyState & KEY_DIGIT_2) == 0 && ((this.previousKeys & KEY_DIGIT_2) == 0 || !this.isKeyRepeatReady())) {
                if ((this.keyState & KEY_DOWN) == 0 && ((this.previousKeys & KEY_DOWN) == 0 || !this.isKeyRepeatReady())) {
                    if ((this.keyState & KEY_DIGIT_8) == 0 && ((this.previousKeys & KEY_DIGIT_8) == 0 || !this.isKeyRepeatReady())) {
                        if ((this.keyState & KEY_LEFT) == 0 && ((this.previousKeys & KEY_LEFT) == 0 || !this.isKeyRepeatReady())) {
                            if ((this.keyState & KEY_DIGIT_4) == 0 && ((this.previousKeys & KEY_DIGIT_4) == 0 || !this.isKeyRepeatReady())) {
                                if ((this.keyState & KEY_RIGHT) == 0 && ((this.previousKeys & KEY_RIGHT) == 0 || !this.isKeyRepeatReady())) {
                                    if ((this.keyState & KEY_DIGIT_6) == 0 && ((this.previousKeys & KEY_DIGIT_6) == 0 || !this.isKeyRepeatReady())) {
                                        if ((this.keyState & KEY_ACTION) != 0) {
                                            // Opens the unit panel for the unit under the cursor.
                                            // actionType 2 makes backing out return to screen 19.
                                            this.rangeOriginX = this.baseX + this.cursorX;
                                            this.rangeOriginY = this.baseY + this.cursorY;
                                            this.activeUnit = this.findUnitIndex(this.rangeOriginX, this.rangeOriginY);
                                            if (this.activeUnit != -1) {
                                                this.screenMode = 7;
                                                this.actionType = 2;
                                                this.cursor = this.activeUnit;
                                                this.panelMode = 0;
                                            }
                                        } else if ((this.keyState & KEY_HASH) != 0) {
                                            // Jump the cursor to the next unit that can still act
                                            this.activeUnit = this.findUnitIndex(this.baseX + this.cursorX, this.baseY + this.cursorY);
                                            // Any result outside the first 25 units counts as
                                            // none, so the search starts from unit 0.
                                            if (this.activeUnit < 0 || this.activeUnit >= 25) {
                                                this.activeUnit = -1;
                                            }
                                            // The search looks after the current unit first, then
                                            // wraps to the start. The current unit itself is
                                            // skipped, so with no other candidate the cursor does
                                            // not move.
                                            for (int index = this.activeUnit + 1; index < 25; ++index) {
                                                if (this.unitData[index][4] == 1 && this.unitData[index][7] == 0 && index != this.activeUnit && this.unitData[index][26] == 1) {
                                                    this.centerView(this.unitData[index][5], this.unitData[index][6]);
                                                    this.activeUnit = index;
                                                    return;
                                                }
                                            }
                                            for (int index = 0; index <= this.activeUnit; ++index) {
                                                if (this.unitData[index][4] == 1 && this.unitData[index][7] == 0 && index != this.activeUnit && this.unitData[index][26] == 1) {
                                                    this.centerView(this.unitData[index][5], this.unitData[index][6]);
                                                    this.activeUnit = index;
                                                    return;
                                                }
                                            }
                                        } else if ((this.keyState & KEY_SOFT_LEFT) != 0 || (this.keyState & KEY_SELECT) != 0) {
                                            // rangeOriginX/rangeOriginY must hold the selected cell
                                            // before computeMoveRange, because every grid offset
                                            // is measured from it.
                                            this.rangeOriginX = this.baseX + this.cursorX;
                                            this.rangeOriginY = this.baseY + this.cursorY;
                                            if (!this.canProceed(this.rangeOriginX, this.rangeOriginY)) {
                                                return;
                                            }
                                            this.activeUnit = this.findUnitIndex(this.rangeOriginX, this.rangeOriginY);
                                            if (this.activeUnit != -1) {
                                                // The cursor and scroll position are saved in
                                                // originX/originY and originBaseX/originBaseY
                                                // before the range is built.
                                                this.originX = this.cursorX;
                                                this.originY = this.cursorY;
                                                this.originBaseX = this.baseX;
                                                this.originBaseY = this.baseY;
                                                // movePoints is taken from classData column 4 of the
                                                // unit's character (unitData column 1) and seeds the
                                                // range search, so it must be set first.
                                                this.movePoints = this.classData[this.unitData[this.activeUnit][1]][4];
                                                this.computeMoveRange();
                                                this.screenMode = 22;
                                            } else {
                                                this.cursor = 0;
                                            }
                                        }
                                    } else {
                                        // The cursor stays within 0..10 across and 0..12 down. The
                                        // map cell is baseX/baseY plus the cursor.
                                        this.cursorX = ((this.cursorX < 10) ? (this.cursorX + 1) : 10);
                                    }
                                } else {
                                    this.cursorX = ((this.cursorX < 10) ? (this.cursorX + 1) : 10);
                                }
                            } else {
                                this.cursorX = ((this.cursorX > 0) ? (this.cursorX - 1) : 0);
                            }
                        } else {
                            this.cursorX = ((this.cursorX > 0) ? (this.cursorX - 1) : 0);
                        }
                    } else {
                        this.cursorY = ((this.cursorY < 12) ? (this.cursorY + 1) : 12);
                    }
                } else {
                    this.cursorY = ((this.cursorY < 12) ? (this.cursorY + 1) : 12);
                }
            } else {
                this.cursorY = ((this.cursorY > 0) ? (this.cursorY - 1) : 0);
            }
        } else {
            this.cursorY = ((this.cursorY > 0) ? (this.cursorY - 1) : 0);
        }
    }

    // Cost for the given unit to step from a node into its neighbour in the given direction
    int computeMoveCost(final int node, final int direction, final int unit) {
        // neighbours[direction] was filled by expandNode just before this call, and dx/dy are
        // offsets from rangeOriginX/rangeOriginY, so x and y are absolute map cells.
        final int x = this.rangeOriginX + this.reachNodes[this.reachNodes[node].neighbours[direction]].dx;
        final int y = this.rangeOriginY + this.reachNodes[this.reachNodes[node].neighbours[direction]].dy;
        // The column is 4 plus the value in classData column 2 for the unit's character, so each
        // kind of character reads its own cost column of terrainData.
        byte cost = this.terrainData[this.mapGrid[x][y]][4 + this.classData[this.unitData[unit][1]][2]];
        // Costs above 10 are capped, so no single step takes more than 10 points.
        if (cost > 10) {
            cost = 10;
        }
        final int unitAt = this.findUnitIndex(x, y);
        // Column 7 of the two units decides blocking: a mover with 2 is stopped by any unit
        // without 2, and a mover with 0 or 1 is stopped by a unit with 2. Other occupied cells
        // keep their terrain cost.
        if (unitAt != -1 && ((this.unitData[unit][7] == 2 && this.unitData[unitAt][7] != 2) || (this.unitData[unit][7] == 0 && this.unitData[unitAt][7] == 2) || (this.unitData[unit][7] == 1 && this.unitData[unitAt][7] == 2))) {
            cost = 10;
        }
        return cost;
    }

    // Spreads the remaining movement points of a node into its four neighbours
    void expandNode(final int node) {
        // Depth-first relaxation. A neighbour is revisited whenever a route reaching it with more
        // points left is found, so its pointsLeft ends as the most points left over any route.
        // Direction indexes are 0 = +x, 1 = +y, 2 = -x, 3 = -y. A direction is skipped when the
        // absolute cell would leave 0..mapWidth-1 or 0..mapHeight-1. Only nodes with points left
        // spread further; a neighbour can be entered with zero or fewer and stops there.
        if (this.reachNodes[node].pointsLeft > 0 && this.rangeOriginX + this.reachNodes[node].dx + 1 < this.mapWidth) {
            // The neighbour index uses the same 200 + 20*dx + dy encoding: from dx=1, dy=2 (index
            // 222) the +x neighbour is 242.
            this.reachNodes[node].neighbours[0] = (short) (200 + 20 * (this.reachNodes[node].dx + 1) + this.reachNodes[node].dy);
            this.reachNodes[this.reachNodes[node].neighbours[0]].dx = (byte) (this.reachNodes[node].dx + 1);
            this.reachNodes[this.reachNodes[node].neighbours[0]].dy = this.reachNodes[node].dy;
            // The strict < means a node is only expanded again when its remaining points rise, so
            // routes of equal cost are not walked twice.
            if (this.reachNodes[this.reachNodes[node].neighbours[0]].pointsLeft < this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 0, this.activeUnit)) {
                this.reachNodes[this.reachNodes[node].neighbours[0]].pointsLeft = (byte) (this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 0, this.activeUnit));
                this.expandNode(this.reachNodes[node].neighbours[0]);
            }
        }
        if (this.reachNodes[node].pointsLeft > 0 && this.rangeOriginY + this.reachNodes[node].dy + 1 < this.mapHeight) {
            this.reachNodes[node].neighbours[1] = (short) (200 + 20 * this.reachNodes[node].dx + (this.reachNodes[node].dy + 1));
            this.reachNodes[this.reachNodes[node].neighbours[1]].dx = this.reachNodes[node].dx;
            this.reachNodes[this.reachNodes[node].neighbours[1]].dy = (byte) (this.reachNodes[node].dy + 1);
            if (this.reachNodes[this.reachNodes[node].neighbours[1]].pointsLeft < this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 1, this.activeUnit)) {
                this.reachNodes[this.reachNodes[node].neighbours[1]].pointsLeft = (byte) (this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 1, this.activeUnit));
                this.expandNode(this.reachNodes[node].neighbours[1]);
            }
        }
        if (this.reachNodes[node].pointsLeft > 0 && this.rangeOriginX + this.reachNodes[node].dx - 1 >= 0) {
            this.reachNodes[node].neighbours[2] = (short) (200 + 20 * (this.reachNodes[node].dx - 1) + this.reachNodes[node].dy);
            this.reachNodes[this.reachNodes[node].neighbours[2]].dx = (byte) (this.reachNodes[node].dx - 1);
            this.reachNodes[this.reachNodes[node].neighbours[2]].dy = this.reachNodes[node].dy;
            if (this.reachNodes[this.reachNodes[node].neighbours[2]].pointsLeft < this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 2, this.activeUnit)) {
                this.reachNodes[this.reachNodes[node].neighbours[2]].pointsLeft = (byte) (this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 2, this.activeUnit));
                this.expandNode(this.reachNodes[node].neighbours[2]);
            }
        }
        if (this.reachNodes[node].pointsLeft > 0 && this.rangeOriginY + this.reachNodes[node].dy - 1 >= 0) {
            this.reachNodes[node].neighbours[3] = (short) (200 + 20 * this.reachNodes[node].dx + (this.reachNodes[node].dy - 1));
            this.reachNodes[this.reachNodes[node].neighbours[3]].dx = this.reachNodes[node].dx;
            this.reachNodes[this.reachNodes[node].neighbours[3]].dy = (byte) (this.reachNodes[node].dy - 1);
            if (this.reachNodes[this.reachNodes[node].neighbours[3]].pointsLeft < this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 3, this.activeUnit)) {
                this.reachNodes[this.reachNodes[node].neighbours[3]].pointsLeft = (byte) (this.reachNodes[node].pointsLeft - this.computeMoveCost(node, 3, this.activeUnit));
                this.expandNode(this.reachNodes[node].neighbours[3]);
            }
        }
    }

    void computeMoveRange() {
        // Every node is reset first because expandNode only raises a node above its current value,
        // and values left from an earlier unit would otherwise shape this range.
        for (int index = 0; index < REACH_NODE_COUNT; ++index) {
            this.reachNodes[index].reset();
        }
        // The unit's own cell starts with its full movement points. rangeOriginX/rangeOriginY must
        // already hold the unit's cell, since every offset is measured from it.
        this.reachNodes[200].pointsLeft = this.movePoints;
        this.expandNode(200);
        // Starting with min 9 and max 0 leaves the range empty (min above max) when no usable item
        // has a range.
        this.minRange = 9;
        this.maxRange = 0;
        for (int index = 0; index <= 3; ++index) {
            if (this.unitData[this.activeUnit][17 + index] >= 0) {
                // Item column 5 packs two digits: tens is the minimum range and units the maximum,
                // so 13 gives 1..3. A value of 0, or 100 and above, is ignored.
                final byte range = this.itemData[this.unitData[this.activeUnit][17 + index]][5];
                if (range > 0 && range < 100 && this.canUseItem(this.activeUnit, this.unitData[this.activeUnit][17 + index])) {
                    // The result is the widest span over all usable items, the smallest minimum
                    // and the largest maximum, even when they come from different items.
                    this.maxRange = ((this.maxRange < range % 10) ? (range % 10) : this.maxRange);
                    this.minRange = ((this.minRange >= range / 10) ? (range / 10) : this.minRange);
                }
            }
        }
    }

    /**
     * Gate checked before an action. x,y are the map cell when called from handleGameKeys, or the
     * menu entry and 0 when called from the menus. With currentGroup above 0 everything passes.
     * Otherwise unlocked[1], [2] and [4] are checked in that order. A refusal switches to screen 3
     * and restarts actor 1, so callers must return at once.
     */
    boolean canProceed(final int x, final int y) {
        if (this.currentGroup > 0) {
            return true;
        }
        if (this.unlocked[1]) {
            if (this.screenMode == 19) {
                if (x == 15 && y == 0) {
                    return true;
                }
                this.screenMode = SCREENMODE_SCRIPT;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else if (this.screenMode == 22) {
                if (x == 13 && y == 3) {
                    return true;
                }
                this.screenMode = SCREENMODE_SCRIPT;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else if (this.screenMode == SCREENMODE_FIELD_MENU) {
                this.screenMode = SCREENMODE_SCRIPT;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            }
        }
        if (this.unlocked[2]) {
            if (this.screenMode == 19) {
                if (this.findUnitIndex(x, y) == -1) {
                    return true;
                }
                this.screenMode = SCREENMODE_SCRIPT;
                this.actingIndex = 1;
                this.actors[1].resetPosition();
                return false;
            } else if (this.screenMode == SCREENMODE_FIELD_MENU) {
                // This pass is granted once: the flag is cleared, so later calls fall through to
                // the other checks.
                this.unlocked[2] = false;
                return true;
            }
        }
        if (this.unlocked[4]) {
            if (this.screenMode == 19) {
                if (x == 13 && y == 3) {
                    return true;
                }
                this.screenMode = SCREENMODE_SCRIPT;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else if (this.screenMode == 22) {
                if (x == 10 && y == 3) {
                    return true;
                }
                this.screenMode = SCREENMODE_SCRIPT;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else {
                if (this.screenMode == 21) {
                    // On screen 21, entry 5 is refused, and the unit is also put back at
                    // lastX/lastY.
                    if (x == 5) {
                        this.unitData[this.activeUnit][5] = this.lastX;
                        this.unitData[this.activeUnit][6] = this.lastY;
                        this.screenMode = SCREENMODE_SCRIPT;
                        this.actors[1].resetPosition();
                        this.actingIndex = 1;
                        return false;
                    }
                    return true;
                } else if (this.screenMode == 25) {
                    // Reaching screen 25 hands the gate over from unlocked[4] to unlocked[5],
                    // which this method does not test.
                    this.unlocked[4] = false;
                    this.unlocked[5] = true;
                    return true;
                }
                return true;
            }
        } else {
            return true;
        }
    }

    // Walks from the target cell back towards the unit's start cell, storing the visited nodes in actionQueue
    void tracePath(final int fromX, final int fromY, final int toX, final int toY) {
        for (int index = 0; index < 10; ++index) {
            this.actionQueue[index] = -1;
        }
        // Offsets are relative to the start cell and use the grid encoding: start (4,5) and target
        // (6,4) give 200 + 20*2 - 1 = 239.
        this.actionQueue[0] = 200 + 20 * (toX - fromX) + (toY - fromY);
        // At most nine backward steps fit the ten entries of actionQueue. The walk stops at the
        // entry whose points equal movePoints, which is the start cell, and stores that position in
        // pathLength.
        for (int index = 0; index < 9; ++index) {
            // A -1 entry means no neighbour matched on the step before, so pathLength falls back to
            // 0.
            if (this.actionQueue[index] == -1) {
                this.pathLength = 0;
                break;
            }
            if (this.reachNodes[this.actionQueue[index]].pointsLeft == this.movePoints) {
                this.pathLength = index;
                break;
            }
            // Entering this cell cost its terrain cost, so its predecessor is the neighbour
            // holding exactly that many more points.
            final byte cost = this.terrainData[this.mapGrid[this.rangeOriginX + this.reachNodes[this.actionQueue[index]].dx][this.rangeOriginY + this.reachNodes[this.actionQueue[index]].dy]][4 + this.classData[this.unitData[this.activeUnit][1]][2]];
            // Neighbours are tried in the order +x, -x, +y, -y, and the first match wins. Changing
            // this order changes which route is traced when several have equal cost.
            if (this.reachNodes[this.actionQueue[index] + 20].pointsLeft == this.reachNodes[this.actionQueue[index]].pointsLeft + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] + 20;
            } else if (this.reachNodes[this.actionQueue[index] - 20].pointsLeft == this.reachNodes[this.actionQueue[index]].pointsLeft + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] - 20;
            } else if (this.reachNodes[this.actionQueue[index] + 1].pointsLeft == this.reachNodes[this.actionQueue[index]].pointsLeft + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] + 1;
            } else if (this.reachNodes[this.actionQueue[index] - 1].pointsLeft == this.reachNodes[this.actionQueue[index]].pointsLeft + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] - 1;
            }
        }
    }
  /**
   * mode drives the top-level screens, and while mode is 8, command selects the in-game screen. In
   * cells, each unit's row keeps its map x and y in [5] and [6].
   */

    /**
     * Scans all 10 rows of cutsceneTable for rows with [4] == 1 that belong to the actor. It checks
     * whether the row's partner unit stands on one of the four orthogonal neighbours. If several
     * rows match, the last one wins. paused enables action menu item 0.
     */
    void findCutscenePartner() {
        canTalk = false;
        this.adjacentIndex = -1;
        for (byte slot = 0; slot < 10; slot++) {
            if ((cutsceneTable[slot][4] == 1) && (activeUnit == cutsceneTable[slot][0])) {
                // true = possible fight

                if (findUnitIndex(unitData[activeUnit][5] + 1, unitData[activeUnit][6]) == cutsceneTable[slot][1]) {
                    canTalk = true;
                    adjacentIndex = slot;
                }

                if (findUnitIndex(unitData[activeUnit][5], unitData[activeUnit][6] + 1) == cutsceneTable[slot][1]) {
                    canTalk = true;
                    adjacentIndex = slot;
                }

                if (findUnitIndex(unitData[activeUnit][5] - 1, unitData[activeUnit][6]) == cutsceneTable[slot][1]) {
                    canTalk = true;
                    adjacentIndex = slot;
                }

                if (findUnitIndex(unitData[activeUnit][5], unitData[activeUnit][6] - 1) == cutsceneTable[slot][1]) {
                    canTalk = true;
                    adjacentIndex = slot;
                }
            }
        }
    }

    /**
     * Sets enemyInRange when there is either an enemy ([7] == 2) in weapon range, or an item in
     * carried slots 17..20 that can reach a non-enemy whose [8] is below [9]. It returns on the
     * first hit. enemyInRange enables action menu item 1.
     */
    void checkEnemyInRange() {
        int idx;
        enemyInRange = false;
        for (int dx = -maxRange; dx <= maxRange; dx++) {
            for (int dy = -maxRange; dy <= maxRange; dy++) {
                // Keeps only tiles whose Manhattan distance lies between minRange and maxRange, so
                // the scan covers a diamond-shaped ring rather than the whole square. With
                // minRange 0, the actor's own tile is included.
                if ((Math.abs(dx) + Math.abs(dy)) <= maxRange && ((Math.abs(dx) + Math.abs(dy)) >= minRange)//最小范围，最大范围
                        && ((idx = findUnitIndex(unitData[activeUnit][5] + dx, unitData[activeUnit][6] + dy)) != NONE)) {
                    if (unitData[idx][4] == 1 && unitData[idx][7] == 2) {
                        enemyInRange = true;
                        return;
                    }
                }
            }
        }
        // items 46..49 carried in slots 17..20
        for (int slot = 17; slot <= 20; slot++) {
            byte slotItem;
            if ((slotItem = unitData[activeUnit][slot]) >= 46 && slotItem <= 49) {
                if (canUseItem(activeUnit, slotItem)) {
                    // itemData[slotItem][5] packs the item's range: the tens digit is the minimum
                    // distance and the ones digit the maximum. For example, 13 means 1 to 3 tiles,
                    // and 20 means exactly 2.
                    for (int dx = -(itemData[slotItem][5] % 10); dx <= (itemData[slotItem][5] % 10); dx++) {
                        for (int dy = -(itemData[slotItem][5] % 10); dy <= (itemData[slotItem][5] % 10); dy++) {
                            if (((Math.abs(dx) + Math.abs(dy)) <= (itemData[slotItem][5] % 10)
                                    && ((Math.abs(dx) + Math.abs(dy)) >= (itemData[slotItem][5] / 10)))
                                    && (idx = findUnitIndex(unitData[activeUnit][5] + dx, unitData[activeUnit][6] + dy)) != NONE) {
                                if (unitData[idx][4] == 1 && unitData[idx][7] != 2 && (unitData[idx][8] < unitData[idx][9])) {
                                    enemyInRange = true;
                                    return;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * canTrade becomes true if any orthogonal neighbour holds a unit with [7] == 0. Empty tiles
     * count as NONE and are skipped. It enables action menu item 3.
     */
    void checkCanTrade() {
        canTrade = false;
        int[] neighbors = new int[4];
        neighbors[0] = findUnitIndex(unitData[activeUnit][5] + 1, unitData[activeUnit][6]);
        neighbors[1] = findUnitIndex(unitData[activeUnit][5], unitData[activeUnit][6] + 1);
        neighbors[2] = findUnitIndex(unitData[activeUnit][5] - 1, unitData[activeUnit][6]);
        neighbors[3] = findUnitIndex(unitData[activeUnit][5], unitData[activeUnit][6] - 1);
        for (int dir = 0; dir < 4; dir++) {
            if (neighbors[dir] == NONE || unitData[neighbors[dir]][7] != 0)
            {
            } else {
                canTrade = true;
                break;
            }
        }
    }

    // 0x1000 上, 0x8000 下, 0x2000 左, 0x4000 右
    private void moveCursor() {
        // Keys are tested in a fixed priority: the move key, then up, down, left, right, and
        // finally fire. Only the first match acts on each call. A direction still held from the
        // last frame repeats only once isKeyRepeatReady allows it.
        if ((keyState & KEY_SOFT_RIGHT) != 0)
        {
            screenMode = 19;
            cursorX = originX;
            cursorY = originY;
            if (baseX != originBaseX || baseY != originBaseY) {
                baseX = originBaseX;
                baseY = originBaseY;
            }
        } else if (!(((keyState & KEY_UP) != 0)
                || ((previousKeys & KEY_UP) != 0 && isKeyRepeatReady())//按住方向键
                )) {
            if (!(((keyState & KEY_DOWN) != 0)
                    || ((previousKeys & KEY_DOWN) != 0 && isKeyRepeatReady()))){
                if (!(((keyState & KEY_LEFT) != 0)
                        || ((previousKeys & KEY_LEFT) != 0 && isKeyRepeatReady()))) {
                    if (!(((keyState & KEY_RIGHT) != 0)
                            || ((previousKeys & KEY_RIGHT) != 0 && isKeyRepeatReady()))) {
                        // 确认键
                        if (((keyState & KEY_SOFT_LEFT) != 0)
                                || ((keyState & KEY_SELECT) != 0)) {
                            if (!canProceed(cursorX + baseX, cursorY + baseY)) {
                                return;
                            }
                            // Only a unit with [7] == 0 and [26] == 1 takes orders. Firing on its
                            // own tile opens the action menu. Firing on a reachable empty tile
                            // starts the walk.
                            if (unitData[activeUnit][7] == 0 && unitData[activeUnit][26] == 1) {
                                if (cursorX + baseX == rangeOriginX && cursorY + baseY == rangeOriginY) {
                                    stateTimer = 0;
                                    screenMode = 21;
                                    findCutscenePartner();
                                    checkEnemyInRange();
                                    checkCanTrade();
                                    cursor = 1;
                                    lastX = unitData[activeUnit][5];
                                    lastY = unitData[activeUnit][6];
                                } else if (findUnitIndex(cursorX + baseX, cursorY + baseY) == NONE
                                        && // 可以
                                        // 点击
                                        reachNodes[200 + 20 * (cursorX + baseX - rangeOriginX) + (cursorY + baseY - rangeOriginY)].pointsLeft >= 0) {
                                    // Only an empty tile whose reach entry has pointsLeft of 0 or
                                    // more can be walked to. The reach entries sit in units,
                                    // centred at index 200 on (rangeOriginX, rangeOriginY), with 20
                                    // entries per column step: a target 1 right and 2 down reads
                                    // units[222]. Any offset used here has to keep the index
                                    // within 0..399.
                                    tracePath(rangeOriginX, rangeOriginY, cursorX + baseX, cursorY + baseY);
                                    screenMode = 28;
                                    unitData[activeUnit][4] = 2;// 移动动画
                                    stateTimer = 0;
                                    // lastX and lastY keep the tile the unit stood on before
                                    // the move. The new position is written now and written again
                                    // when the walk animation ends.
                                    lastX = unitData[activeUnit][5];
                                    lastY = unitData[activeUnit][6];
                                    unitData[activeUnit][5] = (byte) (cursorX + baseX);
                                    unitData[activeUnit][6] = (byte) (cursorY + baseY);
                                }
                            }
                        }
                    } else {
                        // The cursor stays within columns 0..10 and rows 0..12. The map offset
                        // baseX/baseY is added whenever a world tile is needed.
                        cursorX = (cursorX < 10) ? (cursorX + 1) : 10;//右移动
                    }
                } else {
                    cursorX = (cursorX > 0) ? (cursorX - 1) : 0;//左移动
                }
            } else {
                cursorY = (cursorY < 12) ? (cursorY + 1) : 12;//下移动
            }
        } else {
            cursorY = (cursorY > 0) ? (cursorY - 1) : 0;//上移动
        }
    }

    // 控制流
    public void updateScreen() {
        // Top-level mode dispatch. Modes not listed here do no input handling in this method.
        switch (mode) {
            case 0:
                splashTick++;
                // The splash runs for 20 frames. drawSplash shows firstSplashImage for stages 0 to 9 and
                // secondSplashImage for stages 10 to 19, then both are released.
                if (splashTick == 20) {
                    releaseSplash();
                    loadMenuImages();
                    setMode(MODE_START);
                }
                break;

            case MODE_START:
                onSelectKey();
                break;

            case 2:
                onMenuKey();
                break;

            case MODE_HELP:
                onNavigate();
                break;

            case 4:
                onBackKey();
                break;

            case MODE_PLAY_MENU:
                onMenuFire();
                break;

            case 7:
                handleLoadSlotSelect();
                break;

            case MODE_GAME:
                handleInput();
                break;

            default:
                break;
        }
    }

    void handleLoadSlotSelect() {
        if ((keyState & KEY_SOFT_RIGHT) != 0) {
            mode = MODE_PLAY_MENU;
            cursor = 0;
        } else if ((keyState & KEY_UP) != 0) {
            // The cursor wraps across the three entries 0..2 in both directions.
            cursor = (cursor > 0) ? (cursor - 1) : 2;
        } else if ((keyState & KEY_DOWN) != 0) {
            cursor = (cursor < 2) ? (cursor + 1) : 0;
        } else if (((keyState & KEY_SOFT_LEFT) != 0)
                || ((keyState & KEY_SELECT) != 0)) {
            // Only a slot with saveHeader[2 + i] above 0 can be opened. The choice is stored as
            // startChoice 2..4 for the select screen.
            if (saveHeader[2 + cursor] > 0) {
                startChoice = 2 + cursor;
                stateTimer = 0;
                mode = 6;
            }
        }
    }

    static int randomInt(int bound) {
        // Masking the sign bit makes the value non-negative before the modulo, so the result is in
        // 0..bound-1. A bound of 0 throws ArithmeticException.
        return (rng.nextInt() & 0x7FFFFFFF) % bound;
    }

    /**
     * Returns null instead of throwing when the image cannot be created, so callers must handle
     * null.
     */
    Image loadImage(String path) {
        try {
            return Image.createImage(path);//返回不可变的图像
        } catch (Exception ex) {
            System.out.println("can't load image for " + path);
        }
        return null;
    }

    void loadSplashImages() {
        firstSplashImage = null;
        secondSplashImage = null;
        try {
            firstSplashImage = loadImage("/res/cmnet.png");
            secondSplashImage = loadImage("/res/box.png");
        } catch (Exception ex) {
        }
    }

    void releaseTitleImage() {
        titleImage = null;
    }

    void releaseSplash() {
        firstSplashImage = null;
        secondSplashImage = null;
    }


    void drawSplash(Graphics graphics) {
        if (splashTick < 10) {
            graphics.drawImage(firstSplashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (splashTick < 20) {
            graphics.drawImage(secondSplashImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    boolean isKeyRepeatReady() {
        // Held-key repeat is allowed only after more than 600 ms since keyPressTime, and only while
        // keyHeld is set.
        if ((now() - keyPressTime) > 600 && keyHeld) {
            return true;
        }
        return false;
    }

    void clearEffectSlot(int index) {
        // Indices above 100 refer to the same slot: 103 clears slot 3. The result must fall in
        // 0..19.
        if (index > 100) {
            index -= 100;
        }
        effectSlots[index][4] = 0;
    }



    void drawAboutScreen(Graphics graphics) {
        int y = 10;
        graphics.setColor(0, 0, 0);
        //清空背景
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        //（0xff,0xff,0xff）RGB中的数，为白色
        graphics.setColor(0xff, 0xff, 0xff);
        // Each line is centred on the 176-pixel width, spaced lineHeight+5 apart. Anchor 20 is TOP
        // | LEFT.
        int x0 = (CANVAS_WIDTH - font.stringWidth(resFile.getLine(0))) / 2;
        graphics.drawString(resFile.getLine(0), x0, y + 2, 20);
        int x1 = (CANVAS_WIDTH - font.stringWidth(resFile.getLine(2))) / 2;
        graphics.drawString(resFile.getLine(2), x1, y + this.lineHeight + 5, 20);
        int x2 = (CANVAS_WIDTH - font.stringWidth(resFile.getLine(3))) / 2;
        graphics.drawString(resFile.getLine(3), x2, y + 2 * (this.lineHeight + 5), 20);
        int x3 = (CANVAS_WIDTH - font.stringWidth(resFile.getLine(4))) / 2;
        graphics.drawString(resFile.getLine(4), x3, y + 3 * (this.lineHeight + 5), 20);
        int x4 = (CANVAS_WIDTH - font.stringWidth(resFile.getLine(5))) / 2;
        graphics.drawString(resFile.getLine(5), x4, y + 4 * (this.lineHeight + 5), 20);
    }

    void drawOpeningText(Graphics graphics) {
        int[] counts = new int[9];//每段的行数

        // Pages 0..8 each show a few text lines. Once subState reaches 9, the screen fades to
        // white instead.
        if (subState < 9) {
            int textTop =
                    (CANVAS_HEIGHT - 4 * lineHeight - 6) / 2 - 10;

            int step = 10;
            int lineOffset = 0;
            for (int k = 0; k < 9; k++) {
                counts[k] = 3;
            }
            // Every page has 3 lines, except pages 3 and 8 with 2 lines and page 6 with 4. Shorter
            // pages are pushed down so the block stays roughly centred.
            counts[8] = 2;
            counts[3] = 2;
            counts[6] = 4;
            if (counts[subState] == 2) {
                textTop += this.lineHeight + 2;
            } else if (counts[subState] == 3) {
                textTop += 3 * (this.lineHeight + 2) / 4;
            }
            for (int k = 0; k < subState; k++) {
                lineOffset += counts[k];
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            for (int k = 0; k < counts[subState]; k++) {
                if (stateTimer > (k * step)) {
                    // Line k starts fading in after k*step ticks, gaining 25 shade per tick from
                    // 5. Once the whole page has shown for 8 extra ticks, every line fades out by
                    // 25 per tick. For a 3-line page the fade-out starts at tick 39 and reaches
                    // black by tick 49. The result is clamped to 0..255.
                    int shade = 5 + (250 / step) * (stateTimer - 1 - k * step);

                    if (stateTimer > counts[subState] * step + 8) {
                        shade = 250 - (250 / step) * (stateTimer - 1 - counts[subState] * step - 8);
                    }

                    if (shade > 255) {
                        shade = 255;
                    }
                    if (shade < 0) {
                        shade = 0;
                    }
                    graphics.setColor(shade, shade, shade);//色彩渐变
                    drawTextLine(graphics, 49 + lineOffset + k, 0, textTop + k * (this.lineHeight + 2), CANVAS_WIDTH, 1);
                }
            }
            // A page ends step*(lines+1)+12 ticks after it starts, which is 52 ticks for 3 lines.
            // The counter is then reset for the next page.
            if (stateTimer > step * (counts[subState] + 1) + 12) {
                stateTimer = 0;
                subState++;
            }

            drawTileStrip(graphics, 0, 165);
            return;
        }


        // Brightens by 10 per tick, reaching 255 at tick 26, while the strip slides down 2 px per
        // tick. After 30 ticks the title screen takes over.
        if (stateTimer <= 30) {
            int level = 5 + 10 * (stateTimer - 1);
            if (level > 0xff) {
                level = 0xff;
            }
            graphics.setColor(level, level, level);
            graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);


            drawTileStrip(graphics, 0, 165 + 2 * stateTimer);

        } else {
            mode = 2;
            releaseSpriteImages();
            loadTitleImages();
            cursor = 0;
        }
    }

/*
画面底下的小动画
 */
    void drawTileStrip(Graphics graphics, int offsetX, int y) {
        int col = 0;
        // Draws 7 tiles, at x = 0, 28 ... 168. Each source frame is 32 wide, so neighbouring tiles
        // overlap. (col + frameCounter) % 4 picks one of four frames, so the strip animates as
        // frameCounter changes.
        for (col = 0; (28 * col) < CANVAS_WIDTH; col++) {

            drawClipped(
                    graphics,
                    iconSheet,
                    65 + 32 * ((col + frameCounter) % 4),
                    26,
                    32,
                    46,
                    28 * col,
                    y
            );
        }
    }

    void drawLoadingScreen(Graphics graphics) {
        // The menu background is drawn only on the first two ticks. From tick 2 the game images
        // are loaded and the chosen entry is started.
        if (stateTimer < 2) {
            graphics.setColor(134 + 10, 213 + 25, 227 + 28);
            graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            graphics.setColor(0, 0, 0xff);
            graphics.fillRect(0, 0, CANVAS_WIDTH, 7);
            graphics.fillRect(0, 10, CANVAS_WIDTH, 4);
            graphics.fillRect(0, 17, CANVAS_WIDTH, 2);
            // index starts from the column number and rises by one per row. Its parity therefore
            // flips both across and down, which lays a checkerboard over the light background.
            for (int x = 0; x < CANVAS_WIDTH; x = x + 10) {
                int index = x / 10;
                for (int y = 19; y < 199; y = y + 10) {
                    index++;
                    if (index % 2 == 1) {
                        graphics.setColor(0x86, 0xd5, 0xe3);
                        graphics.fillRect(x, y, 10, 10);
                    }
                }
            }
            graphics.setColor(0, 0, 0xff);
            graphics.fillRect(0, 197, CANVAS_WIDTH, 11);

            if (startChoice == 0)
            {
                currentGroup = saveHeader[1];
            } else if (startChoice == 2) {
                currentGroup = saveHeader[2];
            } else if (startChoice == 3) {
                currentGroup = saveHeader[3];
            } else if (startChoice == 4) {
                currentGroup = saveHeader[4];
            } else {
                currentGroup = 0;
            }
            drawTextLine(graphics, 12 + currentGroup, 0, 104 - 2 * lineHeight - 2, CANVAS_WIDTH, 1);
            drawTextLine(graphics, 32 + currentGroup, 0, 104 - lineHeight, CANVAS_WIDTH, 1);
            drawTextLine(graphics, 75, 0, 104 + 10, CANVAS_WIDTH, 1);
            return;
        }

        loadGameImages();

        // startChoice 0 loads save slot 6, startChoice 1 starts a new level, and rowOffsets 2 to 4
        // load slots 7 to 9. A failed load falls back to mode 5.
        if (startChoice == 0)
        {
            mode = MODE_GAME;
            boolean slotLoaded = loadSaveSlot(6);

            screenMode = 19;
            titleImage = null;
            if (slotLoaded) {
                centerViewAndDraw(graphics, unitData[0][5], unitData[0][6]);
            } else {
                mode = MODE_PLAY_MENU;
            }
        } else if (startChoice == 1) {
            mode = MODE_GAME;
            currentGroup = 0;
            startLevel();
        } else if (startChoice >= 2) {
            mode = MODE_GAME;
            boolean slotLoaded = loadSaveSlot(7 + startChoice - 2);//载入保存的进度

            if (slotLoaded) {
                screenMode = 1;
            } else {
                mode = MODE_PLAY_MENU;
            }
        }
    }

    void drawCurrentScreen(Graphics gr) {
        switch (screenMode) {
            case 0:
                drawWorldMap(gr);
                break;

            case 1:
                drawTransition(gr);
                break;

            case SCREENMODE_PARTYMENU:
                drawMenu(gr, cursor);
                drawUnitList(gr, 0);
                break;

            case SCREENMODE_SCRIPT: {
                if (!inShop)
                {
                    scrollAndDrawMap(gr);
                    drawUnits(gr);
                } else {
                    gr.setColor(0);
                    gr.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                }
                runActorScript(gr);
                drawHighlight(gr);
            }
            break;

            case 4:
                drawMenu(gr, 0);
                drawUnitList(gr, cursor);
                break;

            case 5:
                drawMenu(gr, 2);
                drawUnitList(gr, cursor);
                break;

            case 6:
                drawMenu(gr, 3);
                drawUnitList(gr, cursor);
                break;

            case 7:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawPortrait(gr);
                break;

            case SCREENMODE_SHOP:
            case SCREENMODE_SHOP_BUY:
            case SCREENMODE_SHOP_SELL:
                drawUnitPanel(gr, listCursor);
                break;

            case 11:
            case 12:
            case 13:
                drawStorageMenu(gr, listCursor);
                break;

            case 14:
                drawSaveSlots(gr);
                break;

            case 15:
                drawPauseMenu(gr);
                break;

            case SCREENMODE_FIELD_MENU:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                paintCommandMenu(gr, cursor);
                break;

            case 17:
                paintUnitInfo(gr, shownItem);
                break;

            case 18:
                drawPhase(gr);
                break;
            case 19:
                drawWorld(gr);
                break;
            case 20:
                drawEnemyPhaseStart(gr);
                break;
            case 21:
                scrollAndDrawMap(gr);
                drawUnits(gr);

                // 不可用的选项跳过
                if (!canTalk && cursor == 0)
                {
                    // The skips run in order, so a cursor on 0 with both items 0 and 1 disabled
                    // ends on 2. Item 2 is never skipped.
                    cursor = 1;
                }

                if (!enemyInRange && cursor == 1)
                {
                    cursor = 2;
                }

                if (!canTrade && (cursor == 3))
                {
                    cursor = 4;
                }
                drawMenu(gr, cursorX, cursorY);
                break;

            case 22:
                scrollAndDrawMap(gr);
                paintMoveHighlights(gr);
                drawCursor2(gr);

                drawUnits(gr);
                drawCursorCorners(
                        gr,
                        cursorX * TILE_SIZE + offsetX,
                        cursorY * TILE_SIZE + offsetY);
                drawTileInfo(gr, baseX + cursorX, baseY + cursorY);
                break;

            case 23:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawWeaponPanel(gr, cursor);
                break;

            case 24:
                scrollAndDrawMap(gr);

                drawAttackRange(gr, unitData[activeUnit][5], unitData[activeUnit][6]);

                drawUnits(gr);
                drawCursorCorners(
                        gr,
                        cursorX * TILE_SIZE + offsetX,
                        cursorY * TILE_SIZE + offsetY);
                drawTileInfo(gr, baseX + cursorX, baseY + cursorY);
                break;

            case 25:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawCombatForecast(gr, cursorX, cursorY);
                break;

            case 26:
                updateBattle(gr);
                break;

            case 27:
                drawMoveTargets(gr);
                break;

            case 28: {
                // The walk lasts 2*pathLength ticks. After that the unit goes back to state 1, and
                // the action menu reopens with its checks recomputed against the new tile.
                if (stateTimer > 2 * pathLength) {
                    unitData[activeUnit][4] = 1;
                    stateTimer = 0;
                    unitData[activeUnit][5] = (byte) (cursorX + baseX);
                    unitData[activeUnit][6] = (byte) (cursorY + baseY);
                    screenMode = 21; // 再次打开菜单
                    findCutscenePartner();
                    checkEnemyInRange();
                    checkCanTrade();
                    cursor = 1;
                } else {
                    scrollAndDrawMap(gr);
                    drawUnits(gr);
                    drawMoveAnim(gr, unitData[activeUnit][7]);//移动动画
                }
                drawCursorTileCorners(gr);
            }
            break;

            case 29:
                drawExpGain(gr);
                break;

            case 30:
                drawGoldGain(gr);
                break;

            case 31:
                drawLevelUp(gr);
                break;

            case 32:
                drawItemUseResult(gr);
                break;

            case 33:
                drawClassChange(gr);
                break;

            case 34:
                updateTurn(gr);
                break;

            case 35:
                updateRound(gr);
                break;

            case 36:
                drawDefenderExpGain(gr);
                break;

            case 37:
                drawDefenderGoldGain(gr);
                break;

            case 38:
                drawDefenderLevelUp(gr);
                break;

            case 39:
                drawEnemyItemUse(gr);
                break;

            case 40:
                paintMainMenu(gr);
                break;

            case 41:
                paintUnitList(gr, listCursor % 2, cursor);
                break;

            case 42:
                drawMenu(gr);
                break;

            case 43:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawPartyMembers(gr, cursor);
                break;

            case 44:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawPartySelection(gr, listCursor);
                break;

            case 45:
                if (stateTimer < 20) {
                    drawColorBox(
                            gr,
                            48,
                            95,
                            80,
                            19,
                            1
                    );
                    drawClipped(
                            gr,
                            nameImage,
                            0, 1518, 40, 11, 56, 99);
                    // The item's icon is an 11-pixel row in nameImage: a value of 2 in column 0
                    // reads from y = 418 + 22 = 440.
                    drawClipped(
                            gr,
                            nameImage,
                            0,
                            418 + 11 * itemData[currentItem][0],
                            40, 11, 85, 99);
                } else if (stateTimer == 20) {
                    // This runs only on tick 20. On success the counter jumps to 30, so the next
                    // frame returns to the map. On failure the screen switches to command 50 with
                    // the cursor reset.
                    if (addItemToFreeSlot(activeUnit, currentItem, 0)) {
                        stateTimer += 10;
                    } else {
                        screenMode = 50;
                        cursor = 0;
                    }
                } else {
                    screenMode = SCREENMODE_SCRIPT;
                }
                break;

            case 46:
                paintStatusPanel(gr);
                break;
            case 47:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawItemMenu(gr, cursor);
                break;

            case 48:
                scrollAndDrawMap(gr);
                drawUnits(gr);
                drawItemActionPrompt(gr, listCursor);
                break;

            case 49:
                paintUnitDetail(gr);
                break;

            case 50:
                paintUnitDetailAll(gr);
                break;

            case 51:
                // 结束画面下落
                scrollAndDrawMap(gr);
                drawUnits(gr);
                // Loaded once, on the first game-over frame.
                if (gameOverImage == null) {
                    gameOverImage = loadImage("/res/images/over.png");
                }
                // The game-over image falls about 7 px per tick from y = -20. At tick 17 it is at
                // 92, and from tick 18 it is clamped at 94, centred on the 208-high screen.
                int dropY =
                        (3 * (stateTimer - 1) * 188) / 80 - 20;
                if (dropY > 94) {
                    dropY = 94;
                }
                gr.drawImage(gameOverImage, CANVAS_WIDTH / 4, dropY,
                        Graphics.TOP | Graphics.LEFT);
                // After 60 ticks the sprites are released and the title screen is shown.
                if (stateTimer > 60) {
                    releaseSpriteImages();
                    loadTitleImages();
                    mode = 2;
                }
                break;
            case 52:
                // One-shot step: the confirmed flag set here is consumed by drawTransition.
                confirmed = true;
                screenMode = SCREENMODE_SCRIPT;
                actingIndex = 4;
                cursor = 0;
                break;
            case 53:
                drawIntroScene(gr);
                break;

            case 54:
                drawHeroGrowth(gr);
                break;

            default:
                break;
        }
    }

    void drawTransition(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        drawTileStrip(graphics, 0, 165);

        if (stateTimer > 5) {
            // After tick 5 the frame grows 2 px per tick, capped at lineHeight+3. It stays centred
            // on y = 104 - lineHeight - 1.
            int height = 2 * (stateTimer - 6);

            if (height > (lineHeight + 3)) {
                height = lineHeight + 3;
            }

            int top =
                    104 - lineHeight - 1 - height;
            int span = 2 * height;

            graphics.setColor(128, 255, 255);
            graphics.drawRect(0, top, 174, span);
            graphics.drawRect(0, top - 3, 174, 1);
            graphics.drawRect(0, top + span + 2, 174, 1);

            graphics.setColor(0xff, 0xff, 0xff);
            // the selected menu option
            drawTextLine(graphics, 12 + currentGroup, 0, 104 - 2 * lineHeight - 2, CANVAS_WIDTH, 1);
            drawTextLine(graphics, 32 + currentGroup, 0, 104 - lineHeight, CANVAS_WIDTH, 1);
        }

        // Once the frame has finished opening: a non-zero selection goes to the menu, or to the
        // save slots if command 52 set confirmed. Selection 0 goes straight to the map.
        if (stateTimer > (lineHeight + 3) / 2 + 15) {
            if (currentGroup > 0) {
                screenMode = SCREENMODE_PARTYMENU;
                cursor = 0;
                rosterScroll = 0;
                if (confirmed) {
                    screenMode = 14;
                    confirmed = false;
                }
            } else {
                releaseTitleImage();
                screenMode = SCREENMODE_SCRIPT;
                actingIndex = 0;
                stateTimer = 0;
            }
        }
    }


    /**
     * Ticks 0..5 show the card. Tick 6 sets the new class from itemData[shownItem][9] and resets
     * [2] and [3]. Ticks 10..30 apply stat growth. Tick 31 checks the class value.
     */
    void drawClassChange(Graphics graphics) {
        scrollAndDrawMap(graphics);
        drawUnits(graphics);
        if (stateTimer <= 5) {
            drawUnitStats(graphics, activeUnit, -1);
        } else if (stateTimer < 10)
        {
            if (stateTimer == 6) {
                unitData[activeUnit][1] = itemData[shownItem][9];
                unitData[activeUnit][2] = 0;
                unitData[activeUnit][3] = 1;
            }
            drawUnitStats(graphics, activeUnit, 8);
        } else if (stateTimer <= 30) //属性提升
        {
            if ((stateTimer - 10) % 3 == 0) {
                int gain;
                // The growth rate is characterData[type][17 + i] times 5, for stat i from 0 to 6, one
                // stat every 3 ticks. A rate of 40 gives 200, which adds 2 to cells[9 + i]. Below
                // 100 nothing is added, and 2 ticks are skipped so the next stat is checked on the
                // following frame. The stat cells are bytes, so the sum is narrowed to 8 bits.
                if ((gain = 5 * characterData[unitData[activeUnit][0]]
                        [17 + ((stateTimer - 10) / 3)]) >= 100) {
                    unitData[activeUnit][9 +
                            ((stateTimer - 10) / 3)] += (gain / 100);
                    hitFlag = ((stateTimer - 10) / 3);
                } else {
                    hitFlag = -1;
                    stateTimer += 2;
                }
            }
            drawUnitStats(graphics, activeUnit, hitFlag);
        } else if (stateTimer <= 33)
        {
            // Only tick 31 passes this test. The higher class value from classData column 4 is kept
            // in [16]. Otherwise the counter skips ahead to 33.
            if ((stateTimer - 10) % 3 == 0)
            {
                if (classData[itemData[shownItem][9]][4] >
                        classData[itemData[shownItem][7]][4]) {
                    unitData[activeUnit][16] =
                            classData[itemData[shownItem][9]][4];
                    hitFlag = ((stateTimer - 10) / 3);
                } else {
                    hitFlag = -1;
                    stateTimer += 2;
                }
            }
            drawUnitStats(graphics, activeUnit, hitFlag);
        } else {
            // Hands control back to script player 1, restarted from its start.
            screenMode = SCREENMODE_SCRIPT;
            actingIndex = 1;
            actors[actingIndex].resetPosition();
        }
    }

    /**
     * Same stat-growth sequence as drawClassChange, but for unit 0 and with no class change. It ends
     * the cutscene after tick 33.
     */
    void drawHeroGrowth(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        if (stateTimer <= 5) {
            drawUnitStats(graphics, 0, -1);
        } else if (stateTimer < 10)
        {
            if (stateTimer == 6) {
                unitData[0][2] = 0;
                unitData[0][3] = 1;
            }
            drawUnitStats(graphics, 0, 8);
        } else if (stateTimer <= 30)
        {
            if ((stateTimer - 10) % 3 == 0) {//属性升级
                int gain;
                if ((gain = 5 * characterData[unitData[0][0]]
                        [17 + ((stateTimer - 10) / 3)]) >= 100) {
                    unitData[0][9 +
                            ((stateTimer - 10) / 3)] += (gain / 100);
                    hitFlag = ((stateTimer - 10) / 3);
                } else {
                    hitFlag = -1;
                    stateTimer += 2;
                }
            }
            drawUnitStats(graphics, 0, hitFlag);
        } else if (stateTimer <= 33)
        {
            drawUnitStats(graphics, 0, -1);
        } else {
            startNextLevel();
            battleDone = false;
        }
    }

	// 在当前单位上下左右四格画出选择框
	void drawMoveTargets(Graphics graphics) {
		scrollAndDrawMap(graphics);
		drawUnits(graphics);
		graphics.setColor(0, 0, 255);
		// Each target box is 14x14 inset 1 pixel in a 16-pixel tile. Example: column 5, baseX 3
		// and offsetX 0 put the right-hand box at x = 16 * 3 + 1 = 49.
		graphics.drawRect(offsetX + TILE_SIZE * (unitData[activeUnit][5] + 1 - baseX) + 1,
				offsetY + TILE_SIZE * (unitData[activeUnit][6] - baseY) + 1, 14, 14);
		graphics.drawRect(offsetX + TILE_SIZE * (unitData[activeUnit][5] - 1 - baseX) + 1,
				offsetY + TILE_SIZE * (unitData[activeUnit][6] - baseY) + 1, 14, 14);
		graphics.drawRect(offsetX + TILE_SIZE * (unitData[activeUnit][5] - baseX) + 1,
				offsetY + TILE_SIZE * (unitData[activeUnit][6] + 1 - baseY) + 1, 14, 14);
		graphics.drawRect(offsetX + TILE_SIZE * (unitData[activeUnit][5] - baseX) + 1,
				offsetY + TILE_SIZE * (unitData[activeUnit][6] - 1 - baseY) + 1, 14, 14);
		drawCursorCorners(graphics, cursorX * TILE_SIZE + offsetX, cursorY * TILE_SIZE + offsetY);
	}

	private void drawNameLabel(Graphics graphics, int row, int x, int y, boolean greyed) {
		Image image;
		if (greyed) {
			if (greyedNameImage == null) {
				greyedNameImage = loadPngImage("/res/images/name.png");
			}
			image = greyedNameImage;
		} else {
			if (nameImage == null) {
				nameImage = loadImage("/res/images/name.png");
			}
			image = nameImage;
		}
		// name.png rows are 11 pixels tall and 40 wide, so row 3 starts at y 33.
		drawClipped(graphics, image, 0, 11 * row, 40, 11, x, y);
	}

	// 战斗：双方轮流出手并结算伤害
	void updateBattle(Graphics graphics) {

		scrollAndDrawMap(graphics);
		drawUnits(graphics);
		drawBattleHpPanel(graphics);

		// Damage is applied only when stateTimer equals 1. Each strike lands once, and the rest of
		// its 12-tick window only draws.
		if (stateTimer == 1) {
			if (strikingSide == 1) {
				// Damage is attackDamage * attackMultiplier, where attackMultiplier is 0, 1 or 3. For example,
				// 7 hits at level 3 deal 21. HP (column 8) never drops below 0.
				unitData[targetIndex][8] -= attackDamage * attackMultiplier;
				if (unitData[targetIndex][8] < 0) {
					unitData[targetIndex][8] = 0;
				}
				// With attackItemEffect 2 the attacker regains the damage dealt. Its HP is then clamped
				// to the maximum in column 9.
				if (attackItemEffect == 2) {
					unitData[activeUnit][8] += attackDamage * attackMultiplier;
				}
				if (unitData[activeUnit][8] > unitData[activeUnit][9]) {
					unitData[activeUnit][8] = unitData[activeUnit][9];
				}
				// Slots 17 to 20 hold item ids and slots 21 to 24 their counts, with column 25
				// naming the equipped slot. Item 8 is never used up. Any other item loses one
				// count per strike, and at zero the slot becomes -1 (empty). The unit is then
				// recorded so updateTurn calls selectAttackSlot for it.
				if (unitData[activeUnit][17 + unitData[activeUnit][25]] != 8) {
					unitData[activeUnit][21 + unitData[activeUnit][25]]--;
				}
				if (unitData[activeUnit][21 + unitData[activeUnit][25]] <= 0) {
					unitData[activeUnit][17 + unitData[activeUnit][25]] = -1;
					deadUnit = activeUnit;
				}
			} else if (strikingSide == 2) {
				unitData[activeUnit][8] -= counterDamage * counterMultiplier;
				if (unitData[activeUnit][8] < 0) {
					unitData[activeUnit][8] = 0;
				}
				if (counterItemEffect == 2) {
					unitData[targetIndex][8] += counterDamage * counterMultiplier;
				}
				if (unitData[targetIndex][8] > unitData[targetIndex][9]) {
					unitData[targetIndex][8] = unitData[targetIndex][9];
				}
				if (unitData[targetIndex][17 + unitData[targetIndex][25]] != 8) {
					unitData[targetIndex][21 + unitData[targetIndex][25]]--;
				}
				if (unitData[targetIndex][21 + unitData[targetIndex][25]] <= 0) {
					unitData[targetIndex][17 + unitData[targetIndex][25]] = -1;
					deadTarget = targetIndex;
				}
			}
		}
		// After 12 ticks the defender returns a strike only if it survived, canCounter is 1 and the
		// attacker's equipped slot is not empty. Otherwise the exchange ends.
		if (stateTimer > 12) {
			if (strikingSide == 1) {
				if (unitData[targetIndex][8] > 0 && canCounter == 1 && unitData[activeUnit][17 + unitData[activeUnit][25]] != -1) {
					strikingSide = 2;
					stateTimer = 0;
				} else {
					strikingSide = 0;
				}
			} else if (strikingSide == 2) {
				strikingSide = 0;
			}
		}
		if (strikingSide == 0) {
			// The exchange is finished unless another strike is queued and both units are alive
			// with a weapon. A unit whose HP is 0 gets column 4 set to 0.
			if (attackerStrikesTwice != 1 && counterStrikesTwice != 1 || unitData[activeUnit][8] <= 0 || unitData[targetIndex][8] <= 0
					|| unitData[activeUnit][17 + unitData[activeUnit][25]] == -1) {
				unitData[activeUnit][4] = 1;
				unitData[targetIndex][4] = 1;
				if (unitData[activeUnit][8] <= 0) {
					unitData[activeUnit][4] = 0;
				}
				if (unitData[targetIndex][8] <= 0) {
					unitData[targetIndex][4] = 0;
				}
				scrollAndDrawMap(graphics);
				drawUnits(graphics);
				screenMode = 29;
				if (activeUnit == 9 && captured) {
					screenMode = 30;
				}
				if (unitData[activeUnit][4] == 0) {
					attackKind = 1;
					screenMode = SCREENMODE_SCRIPT;
					actingIndex = 2;
					actors[actingIndex].resetPosition();
				}
				if (unitData[targetIndex][4] == 0) {
					attackKind = 2;
					// Defeating the target gives the characterData column 9 value plus the level
					// difference (column 3). Otherwise the damage dealt plus the level difference
					// is added to actionCount. Example: 7 damage against level 5 from level 3 adds
					// 9.
					actionCount = characterData[unitData[targetIndex][0]][9] + unitData[targetIndex][3] - unitData[activeUnit][3];
					// The characterData column 16 value is only used as a slot index when it is
					// between 0 and 3, which keeps it inside columns 17 to 20.
					if (characterData[unitData[targetIndex][0]][16] >= 0 && characterData[unitData[targetIndex][0]][16] < 4
							&& unitData[targetIndex][17 + characterData[unitData[targetIndex][0]][16]] != -1) {
						screenMode = 46;
						currentItem = unitData[targetIndex][17 + characterData[unitData[targetIndex][0]][16]];
						currentItemCount = unitData[targetIndex][21 + characterData[unitData[targetIndex][0]][16]];
						stateTimer = 0;
					}
				} else {
					actionCount += attackDamage * attackMultiplier + unitData[targetIndex][3] - unitData[activeUnit][3];
				}
				// The gain is clamped to the range 1 to 100.
				if (actionCount <= 0) {
					actionCount = 1;
				}
				if (actionCount > 100) {
					actionCount = 100;
				}
			} else {
				screenMode = 26;
				// A strike connects when randomInt(100) + attackHitChance reaches 100. A second roll
				// with attackCritChance raises it to triple damage.
				if (randomInt(100) + attackHitChance >= 100) {
					if (randomInt(100) + attackCritChance >= 100) {
						attackMultiplier = 3;
					} else {
						attackMultiplier = 1;
					}
					// In this flow captured is set by the attacker's hit. updateRound sets it on
					// the defender's counter instead.
					captured = true;
				} else {
					attackMultiplier = 0;
				}
				if (randomInt(100) + counterHitChance >= 100) {
					if (randomInt(100) + counterCritChance >= 100) {
						counterMultiplier = 3;
					} else {
						counterMultiplier = 1;
					}
				} else {
					counterMultiplier = 0;
				}
				// A queued defend takes precedence over a queued attack, and both flags are
				// cleared so each roll is consumed once.
				if (counterStrikesTwice == 1) {
					strikingSide = 2;
				} else if (attackerStrikesTwice == 1) {
					strikingSide = 1;
				}
				counterStrikesTwice = 0;
				attackerStrikesTwice = 0;
				canCounter = 0;
			}
			stateTimer = 0;
		}
		if (strikingSide == 1) {
			drawStrikeAnimation(graphics, activeUnit, targetIndex);
		} else if (strikingSide == 2) {
			drawStrikeAnimation(graphics, targetIndex, activeUnit);
		}
	}

	void drawMenu(Graphics graphics) {
		scrollAndDrawMap(graphics);
		// The box is centred on the 176x208 screen. With lineHeight 12 it is 66x46 at (55, 81).
		int boxW = 5 * lineHeight + 6;
		int boxH = 3 * lineHeight + 10;
		int boxX = (CANVAS_WIDTH - boxW) / 2;
		int boxY = (CANVAS_HEIGHT - boxH) / 2;
		drawColorBox(graphics, boxX, boxY, boxW, boxH, 0);
		graphics.setColor(0, 0, 0);
		drawTextLine(graphics, 29, boxX + 3, boxY + 3, boxW - 6, 1);
		drawTextLine(graphics, 30, boxX + 3, boxY + 6 + lineHeight - 1, boxW - 6, 1);
		drawTextLine(graphics, 31, boxX + 3, boxY + 8 + 2 * lineHeight - 1, boxW - 6, 1);
		drawCursor(graphics, CANVAS_WIDTH / 2 - lineHeight / 2 - 18,
				5 + boxY + lineHeight + cursor * (lineHeight + 2) + (lineHeight - 12) / 2);
	}

	// 敌方回合的战斗：双方轮流出手并结算伤害
	void updateRound(Graphics graphics) {
		centerViewAndDraw(graphics, unitData[targetIndex][5], unitData[targetIndex][6]);
		if (stateTimer == 1) {
			// actionCount restarts at 0 for each exchange in this flow.
			actionCount = 0;
			drawBattleHpPanel(graphics);
			unitData[activeUnit][4] = 2;
			unitData[targetIndex][4] = 2;
			if (strikingSide == 1) {
				unitData[targetIndex][8] -= attackDamage * attackMultiplier;
				if (unitData[targetIndex][8] < 0) {
					unitData[targetIndex][8] = 0;
				}
				if (attackItemEffect == 2) {
					unitData[activeUnit][8] += attackDamage * attackMultiplier;
				}
				if (unitData[activeUnit][8] > unitData[activeUnit][9]) {
					unitData[activeUnit][8] = unitData[activeUnit][9];
				}
				if (unitData[activeUnit][17 + unitData[activeUnit][25]] != 8) {
					unitData[activeUnit][21 + unitData[activeUnit][25]]--;
				}
				if (unitData[activeUnit][21 + unitData[activeUnit][25]] <= 0) {
					unitData[activeUnit][17 + unitData[activeUnit][25]] = -1;
					deadTarget = activeUnit;
				}
			} else if (strikingSide == 2) {
				unitData[activeUnit][8] -= counterDamage * counterMultiplier;
				if (unitData[activeUnit][8] < 0) {
					unitData[activeUnit][8] = 0;
				}
				if (counterItemEffect == 2) {
					unitData[targetIndex][8] += counterDamage * counterMultiplier;
				}
				if (unitData[targetIndex][8] > unitData[targetIndex][9]) {
					unitData[targetIndex][8] = unitData[targetIndex][9];
				}
				if (unitData[targetIndex][17 + unitData[targetIndex][25]] != 8) {
					unitData[targetIndex][21 + unitData[targetIndex][25]]--;
				}
				if (unitData[targetIndex][21 + unitData[targetIndex][25]] <= 0) {
					unitData[targetIndex][17 + unitData[targetIndex][25]] = -1;
					deadUnit = targetIndex;
				}
			}
		}
		drawUnits(graphics);
		if (stateTimer > 12) {
			if (strikingSide == 1) {
				if (unitData[targetIndex][8] > 0 && canCounter == 1) {
					strikingSide = 2;
					stateTimer = 0;
				} else {
					strikingSide = 0;
				}
			} else if (strikingSide == 2) {
				strikingSide = 0;
			}
		}
		if (strikingSide == 0) {
			if (attackerStrikesTwice != 1 && counterStrikesTwice != 1 || unitData[activeUnit][8] <= 0 || unitData[targetIndex][8] <= 0
					|| unitData[activeUnit][17 + unitData[activeUnit][25]] == -1) {
				unitData[activeUnit][26] = 0;
				unitData[activeUnit][4] = 1;
				unitData[targetIndex][4] = 1;
				if (unitData[activeUnit][8] <= 0) {
					unitData[activeUnit][4] = 0;
				}
				if (unitData[targetIndex][8] <= 0) {
					unitData[targetIndex][4] = 0;
				}
				scrollAndDrawMap(graphics);
				drawUnits(graphics);
				if (unitData[targetIndex][7] == 0 && unitData[targetIndex][4] == 0) {
					attackKind = 3;
					screenMode = SCREENMODE_SCRIPT;
					actingIndex = 2;
					actors[actingIndex].resetPosition();
				} else {
					attackKind = 0;
					screenMode = 36;
					if (targetIndex == 9 && captured) {
						screenMode = 37;
					}
					if (unitData[activeUnit][7] == 2 && unitData[activeUnit][4] == 0
							|| unitData[targetIndex][7] == 2 && unitData[targetIndex][4] == 0) {
						attackKind = 4;
						actionCount = characterData[unitData[activeUnit][0]][9] + unitData[activeUnit][3]
								- unitData[targetIndex][3];
						if (characterData[unitData[activeUnit][0]][16] >= 0 && characterData[unitData[activeUnit][0]][16] < 4
								&& unitData[activeUnit][17 + characterData[unitData[activeUnit][0]][16]] != -1) {
							screenMode = 46;
							currentItem = unitData[activeUnit][17 + characterData[unitData[activeUnit][0]][16]];
							currentItemCount = unitData[activeUnit][21 + characterData[unitData[activeUnit][0]][16]];
							stateTimer = 0;
						}
					} else {
						// Here the gain comes from the counter damage counterDamage *
						// counterMultiplier.
						actionCount += counterDamage * counterMultiplier + unitData[activeUnit][3] - unitData[targetIndex][3];
					}
					if (actionCount <= 0) {
						actionCount = 1;
					}
					if (actionCount > 100) {
						actionCount = 100;
					}
				}
				stateTimer = 0;
			} else {
				screenMode = 35;
				if (randomInt(100) + attackHitChance >= 100) {
					if (randomInt(100) + attackCritChance >= 100) {
						attackMultiplier = 3;
					} else {
						attackMultiplier = 1;
					}
				} else {
					attackMultiplier = 0;
				}
				if (randomInt(100) + counterHitChance >= 100) {
					if (randomInt(100) + counterCritChance >= 100) {
						counterMultiplier = 3;
					} else {
						counterMultiplier = 1;
					}
					captured = true;
				} else {
					counterMultiplier = 0;
				}
				if (counterStrikesTwice == 1) {
					strikingSide = 2;
				} else if (attackerStrikesTwice == 1) {
					strikingSide = 1;
				}
				attackerStrikesTwice = 0;
				counterStrikesTwice = 0;
				stateTimer = 0;
				canCounter = 0;
			}
		}
		if (strikingSide == 1) {
			drawStrikeAnimation(graphics, activeUnit, targetIndex);
		} else if (strikingSide == 2) {
			drawStrikeAnimation(graphics, targetIndex, activeUnit);
		}
		drawBattleHpPanel(graphics);
		drawMapBorders(graphics);
	}

	// 数值条累加动画，满100时转入状态38
	void drawDefenderExpGain(Graphics graphics) {
		// Units with index 25 or above, level 20 or above, or column 7 equal to 2 skip the bar and
		// gain nothing.
		if (targetIndex >= 25 || unitData[targetIndex][3] >= 20 || unitData[targetIndex][7] == 2) {
			if (attackKind == 4) {
				screenMode = SCREENMODE_SCRIPT;
				actingIndex = 2;
				actors[actingIndex].resetPosition();
			} else {
				advanceTurnTimer();
			}
		} else if (stateTimer <= actionCount / 5) {
			drawExpGauge(graphics, (unitData[targetIndex][2] + stateTimer * 5) % 100);
		} else if (stateTimer < actionCount / 5 + 5) {
			drawExpGauge(graphics, (unitData[targetIndex][2] + actionCount) % 100);
		} else if (stateTimer > actionCount / 5 + 5) {
			if (unitData[targetIndex][2] + actionCount >= 100) {
				screenMode = 38;
			} else if (attackKind == 4) {
				screenMode = SCREENMODE_SCRIPT;
				actingIndex = 2;
				actors[actingIndex].resetPosition();
			} else {
				advanceTurnTimer();
			}
			// The stored value wraps modulo 100, so it always fits the byte column.
			unitData[targetIndex][2] = (byte) ((unitData[targetIndex][2] + actionCount) % 100);
			stateTimer = 0;
		}
	}

	void drawDefenderGoldGain(Graphics graphics) {
		if (stateTimer == 1) {
			captured = false;
			// The bound grows with level (column 3). At level 3, 29 is passed to randomInt and 1
			// is added to the result.
			lastRoll = randomInt(10 * unitData[activeUnit][3] - 1) + 1;
			// gold accumulates every roll.
			gold += lastRoll;
		} else if (stateTimer < 20) {
			drawColorBox(graphics, 58, 95, 60, 17, 1);
			drawClipped(graphics, nameImage, 0, 1518, 20, 11, 61, 98);
			// The number is shifted by getNumberOffset so the digits stay aligned inside the
			// 60-pixel box.
			drawNumber(graphics, 85 + getNumberOffset(lastRoll), 98, lastRoll);
			drawClipped(graphics, iconSheet, 163, 16, 10, 10, 107, 98);
		} else {
			screenMode = 36;
			stateTimer = 0;
		}
	}

	// 等级加一后，每3帧判定一项属性是否成长
	void drawDefenderLevelUp(Graphics graphics) {
		if (stateTimer <= 5) {
			drawUnitStats(graphics, targetIndex, -1);
		} else if (stateTimer < 10) {
			if (stateTimer == 6) {
				unitData[targetIndex][3]++;
			}
			drawUnitStats(graphics, targetIndex, 8);
		} else if (stateTimer <= 30) {
			if ((stateTimer - 10) % 3 == 0) {
				// Each check rolls growth for stat (stateTimer - 10) / 3, from 0 to 6, using
				// characterData columns 17 to 23 as the bonus and unitData columns 9 to 15 as the
				// stat. Stat 0 is capped at 80 and the others at 30.
				int roll = randomInt(100) + characterData[unitData[targetIndex][0]][17 + (stateTimer - 10) / 3] * 1;
				int statIndex = (stateTimer - 10) / 3;
				if (roll >= 100) {
					if (statIndex == 0 && unitData[targetIndex][9 + statIndex] < 80
							|| statIndex != 0 && unitData[targetIndex][9 + statIndex] < 30) {
						unitData[targetIndex][9 + statIndex]++;
						hitFlag = statIndex;
					} else {
						hitFlag = -1;
						// On a failed roll the timer jumps 2 ticks ahead, so the next stat is
						// checked on the very next tick. Only successful growths stay on screen
						// for 3 ticks.
						stateTimer += 2;
					}
				} else {
					hitFlag = -1;
					stateTimer += 2;
				}
			}
			drawUnitStats(graphics, targetIndex, hitFlag);
		} else {
			setUnitPosition(activeUnit, rangeOriginX + moveDX, rangeOriginY + moveDY);
			if (attackKind == 4) {
				screenMode = SCREENMODE_SCRIPT;
				actingIndex = 2;
				actors[actingIndex].resetPosition();
			} else {
				advanceTurnTimer();
			}
		}
	}

	void drawEnemyItemUse(Graphics graphics) {
		if (stateTimer >= 8) {
			if (stateTimer > 10) {
				drawItemEffect(graphics, shownItem);
			}
		} else {
			// This is a four-frame 24x24 animation, two ticks per frame: ticks 1-2 use column 0
			// and 3-4 use column 24. The -4 offset centres it on the 16-pixel tile.
			drawClipped(graphics, effectSheet, 24 * ((stateTimer - 1) / 2 % 4), 16, 24, 24,
					TILE_SIZE * (unitData[activeUnit][5] - baseX) + offsetX - 4,
					TILE_SIZE * (unitData[activeUnit][6] - baseY) + offsetY - 4);
		}
		if (stateTimer > 25) {
			unitData[activeUnit][4] = 1;
			unitData[activeUnit][26] = 0;
			advanceTurnTimer();
		}
	}

	// 敌方单位依次行动
	void updateTurn(Graphics graphics) {
		if (stateTimer == 1) {
			if (enemyTurnIndex > 1) {
				// The previous actor's column 26 is cleared before the next one starts.
				unitData[enemyUnits[enemyTurnIndex - 1]][26] = 0;
			}
			if (deadUnit >= 0) {
				selectAttackSlot(deadUnit);
				deadUnit = -1;
			}
			if (deadTarget >= 0) {
				selectAttackSlot(deadTarget);
				deadTarget = -1;
			}
			// enemyUnits[0] holds the count and unit ids start at index 1, so enemyTurnIndex runs from
			// 1 to that count.
			if (enemyUnits[0] >= enemyTurnIndex) {
				activeUnit = enemyUnits[enemyTurnIndex];
			} else {
				activeUnit = -1;
			}
			if (activeUnit >= 0) {
				// 生命低于一半时使用回复道具50或51
				if (unitData[activeUnit][4] == 1 && unitData[activeUnit][8] < unitData[activeUnit][9] / 2) {
					for (int slot = 0; slot < 4; slot++) {
						shownItem = unitData[activeUnit][17 + slot];
						if (shownItem == 50 || shownItem == 51) {
							if (shownItem == 50) {
								unitData[activeUnit][8] += itemData[50][7];
							} else if (shownItem == 51) {
								unitData[activeUnit][8] += itemData[51][7];
							}
							if (unitData[activeUnit][8] > unitData[activeUnit][9]) {
								unitData[activeUnit][8] = unitData[activeUnit][9];
							}
							unitData[activeUnit][21 + slot]--;
							if (unitData[activeUnit][21 + slot] <= 0) {
								unitData[activeUnit][17 + slot] = -1;
							}
							stateTimer = 0;
							screenMode = 39;
							break;
						}
					}
				}
				handleAction(graphics, activeUnit, unitData[activeUnit][27]);
				if (currentGroup == 7 && activeUnit == 32) {
					int goalX;
					int goalY;
					// For unit 32 in group 7, turnNumber picks the arguments for pickStepToward,
					// and any pending attack is cancelled.
					if (turnNumber <= 2) {
						goalX = 0;
						goalY = 5;
					} else if (turnNumber <= 6) {
						goalX = 7;
						goalY = 0;
					} else {
						goalX = 11;
						goalY = 2;
					}
					pickStepToward(graphics, 32, goalX, goalY);
					pendingTarget = -1;
				}
				tracePath(rangeOriginX, rangeOriginY, rangeOriginX + moveDX, rangeOriginY + moveDY);
				centerViewAndDraw(graphics, unitData[activeUnit][5], unitData[activeUnit][6]);
				drawUnits(graphics);
				drawCursorCorners(graphics, (unitData[activeUnit][5] - baseX) * TILE_SIZE + offsetX,
						(unitData[activeUnit][6] - baseY) * TILE_SIZE + offsetY);
				unitData[activeUnit][4] = 2;
			} else {
				// 所有敌方单位行动完毕
				drawUnits(graphics);
				screenMode = 18;
				stateTimer = 0;
			}
		} else if (stateTimer > 2 * pathLength) {
			stateTimer = 0;
			if (pendingTarget != -1) {// 有攻击目标：移动后发起攻击
				unitData[activeUnit][4] = 1;
				screenMode = 35;
				targetIndex = pendingTarget;
				setUnitPosition(activeUnit, rangeOriginX + moveDX, rangeOriginY + moveDY);
				centerViewAndDraw(graphics, unitData[targetIndex][5], unitData[targetIndex][6]);
				drawUnits(graphics);
				drawCursorCorners(graphics, (unitData[activeUnit][5] - baseX) * TILE_SIZE + offsetX,
						(unitData[activeUnit][6] - baseY) * TILE_SIZE + offsetY);
				// The range check uses Manhattan distance on map columns 5 and 6.
				int distance = Math.abs(unitData[activeUnit][5] - unitData[targetIndex][5])
						+ Math.abs(unitData[activeUnit][6] - unitData[targetIndex][6]);
				for (int slot = 0; slot < 4; slot++) {
					byte itemId = unitData[activeUnit][17 + slot];
					// Item column 5 packs the usable range as two digits: tens is the minimum and
					// ones the maximum Manhattan distance, so 13 allows targets 1 to 3 tiles away.
					// Items 46 to 49 are never chosen here.
					if (itemId >= 0 && itemData[itemId][4] > 0 && canUseItem(activeUnit, itemId) && itemId != 46
							&& itemId != 47 && itemId != 48 && itemId != 49
							&& distance <= itemData[itemId][5] % 10 && distance >= itemData[itemId][5] / 10
							&& unitData[activeUnit][25] != slot) {
						byte savedItem = unitData[activeUnit][17];
						byte savedCount = unitData[activeUnit][21];
						// A qualifying item is swapped into slot 0 and equipped. Every later
						// qualifying slot swaps with slot 0 again, so the last one that passes the
						// checks is the one used.
						unitData[activeUnit][17] = unitData[activeUnit][17 + slot];
						unitData[activeUnit][21] = unitData[activeUnit][21 + slot];
						unitData[activeUnit][17 + slot] = savedItem;
						unitData[activeUnit][21 + slot] = savedCount;
						unitData[activeUnit][25] = 0;
					}
				}
				computeCombat(activeUnit, unitData[activeUnit][17 + unitData[activeUnit][25]], targetIndex,
						unitData[targetIndex][17 + unitData[targetIndex][25]]);
				strikingSide = 1;
				// The threshold matches the >= 100 test in updateBattle and updateRound:
				// randomInt(100) + 1 + bonus > 100 is the same condition as randomInt(100) + bonus
				// >= 100.
				if (randomInt(100) + 1 + attackHitChance > 100) {
					if (randomInt(100) + 1 + attackCritChance > 100) {
						attackMultiplier = 3;
					} else {
						attackMultiplier = 1;
					}
				} else {
					attackMultiplier = 0;
				}
				if (randomInt(100) + 1 + counterHitChance > 100) {
					if (randomInt(100) + 1 + counterCritChance > 100) {
						counterMultiplier = 3;
					} else {
						counterMultiplier = 1;
					}
				} else {
					counterMultiplier = 0;
				}
			} else {
				unitData[activeUnit][4] = 1;
				setUnitPosition(activeUnit, rangeOriginX + moveDX, rangeOriginY + moveDY);
				drawCursorCorners(graphics, (unitData[activeUnit][5] - baseX) * TILE_SIZE + offsetX,
						(unitData[activeUnit][6] - baseY) * TILE_SIZE + offsetY);
				unitData[activeUnit][26] = 0;
				advanceTurnTimer();
				drawUnits(graphics);
			}
		} else {
			centerViewAndDraw(graphics, unitData[activeUnit][5], unitData[activeUnit][6]);
			drawUnits(graphics);
			drawMoveAnim(graphics, unitData[activeUnit][7]);
		}
	}

	// 敌方回合开始的提示，结束后选出第一个行动单位
	void drawEnemyPhaseStart(Graphics graphics) {
		if (stateTimer != 1) {
			if (stateTimer < 14) {
				scrollAndDrawMap(graphics);
				drawUnits(graphics);
				drawEffectTiles(graphics, 2);
				drawTurnPanel(graphics, 2, turnNumber);
			} else {
				scrollAndDrawMap(graphics);
				drawUnits(graphics);
				drawEffectTiles(graphics, 2);
				drawTurnPanel(graphics, 4, turnNumber);
				// After 14 ticks the enemy list is rebuilt and the turn starts from its first
				// entry, or -1 if it is empty.
				screenMode = 34;
				collectUnits();
				enemyTurnIndex = 1;
				if (enemyUnits[0] >= enemyTurnIndex) {
					activeUnit = enemyUnits[enemyTurnIndex];
				} else {
					activeUnit = -1;
				}
				beginTurn();
			}
		} else {
			scrollAndDrawMap(graphics);
			drawUnits(graphics);
			drawEffectTiles(graphics, 2);
			drawTurnPanel(graphics, 2, turnNumber);
		}
	}

	void drawExpGain(Graphics graphics) {
		// This mirrors drawDefenderExpGain for the active unit. A full bar switches to mode 31.
		if (activeUnit >= 25 || unitData[activeUnit][3] >= 20 || unitData[activeUnit][7] == 2) {
			if (attackKind == 2) {
				actingIndex = 2;
			} else {
				actingIndex = 1;
			}
			screenMode = SCREENMODE_SCRIPT;
			actors[actingIndex].resetPosition();
		} else if (stateTimer <= actionCount / 5) {
			drawExpGauge(graphics, (unitData[activeUnit][2] + stateTimer * 5) % 100);
		} else if (stateTimer < actionCount / 5 + 5) {
			drawExpGauge(graphics, (unitData[activeUnit][2] + actionCount) % 100);
		} else if (stateTimer > actionCount / 5 + 5) {
			if (unitData[activeUnit][2] + actionCount >= 100) {
				screenMode = 31;
			} else {
				if (attackKind == 2) {
					actingIndex = 2;
				} else {
					actingIndex = 1;
				}
				screenMode = SCREENMODE_SCRIPT;
				actors[actingIndex].resetPosition();
			}
			unitData[activeUnit][2] = (byte) ((unitData[activeUnit][2] + actionCount) % 100);
			stateTimer = 0;
		}
	}

	void drawGoldGain(Graphics graphics) {
		if (stateTimer == 1) {
			lastRoll = randomInt(10 * unitData[targetIndex][3] - 1) + 1;
			gold += lastRoll;
			captured = false;
		} else if (stateTimer < 20) {
			drawColorBox(graphics, 58, 95, 60, 17, 1);
			drawClipped(graphics, nameImage, 0, 1518, 20, 11, 61, 98);
			drawNumber(graphics, 85 + getNumberOffset(lastRoll), 98, lastRoll);
			drawClipped(graphics, iconSheet, 163, 16, 10, 10, 107, 98);
		} else {
			screenMode = 29;
			stateTimer = 0;
		}
	}

	void drawPortrait(Graphics graphics) {
		if (actionType == 1 || actionType == 2) {
			drawCharacterCard(graphics, cursor);
		} else if (actionType == 3 || actionType == 4 || actionType == 5) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
			// Entries in roster start at index 1.
			drawCharacterCard(graphics, roster[1 + listCursor]);
			activeUnit = roster[1 + listCursor];
		}
	}

	void drawItemUseResult(Graphics graphics) {

		scrollAndDrawMap(graphics);
		drawUnits(graphics);
		if (stateTimer < 8) {
			if (damageDealt == 0) {
				drawClipped(graphics, effectSheet, 24 * ((stateTimer - 1) / 2 % 4), 16, 24, 24,
						TILE_SIZE * (unitData[activeUnit][5] - baseX) + offsetX - 4,
						TILE_SIZE * (unitData[activeUnit][6] - baseY) + offsetY - 4);
			} else {
				drawClipped(graphics, effectSheet, 24 * ((stateTimer - 1) / 2 % 4), 16, 24, 24,
						TILE_SIZE * (unitData[targetIndex][5] - baseX) + offsetX - 4,
						TILE_SIZE * (unitData[targetIndex][6] - baseY) + offsetY - 4);
			}
		} else if (stateTimer > 10) {
			// Items whose column 6 is 20 skip the summary and switch to mode 33.
			if (itemData[shownItem][6] != 20) {
				if (damageDealt == 0) {
					drawItemEffect(graphics, shownItem);
				} else {
					drawColorBox(graphics, 58, 95, 60, 18, 1);
					drawClipped(graphics, iconSheet, 40, 16, 20, 10, 66, 99);
					drawNumber(graphics, 84, 99, -1);
					drawNumber(graphics, 94 + getNumberOffset(damageDealt), 99, damageDealt);
				}
			} else {
				screenMode = 33;
				stateTimer = 0;
			}
		}
		if (stateTimer > 25) {
			screenMode = SCREENMODE_SCRIPT;
			actingIndex = 1;
			actors[actingIndex].resetPosition();
			if (damageDealt > 0) {
				screenMode = 29;
				// Integer division truncates toward zero. 20 damage against a column 10 value of
				// 10 gives 13, and 5 against 10 gives 8 + (-5) / 2 = 6.
				actionCount = 8 + (damageDealt - unitData[activeUnit][10]) / 2;
				stateTimer = 0;
			}
			damageDealt = 0;
		}
	}

  void drawLevelUp(Graphics g2) {
    if (stateTimer <= 5) {
      drawUnitStats(g2, activeUnit, -1);
    }

    else if (stateTimer < 10) {
      if (stateTimer == 6) {
        // This runs on tick 6 only, so column 3 grows exactly once per playback.
        unitData[activeUnit][3]++;
      }
      drawUnitStats(g2, activeUnit, 8);
    }

    else if (stateTimer <= 30) {
      if ( (stateTimer - 10) % 3 == 0) {
        // Rolls happen only on ticks 10, 13, ..., 28, so k = (stateTimer-10)/3 runs 0..6. It pairs
        // stat column 9+k with growth chance characterData column 17+k. Between rolls, hitFlag keeps
        // its last value.
        if (randomInt(100) +
            characterData[unitData[activeUnit][0]][17 + (stateTimer - 10) / 3] * 1
            >= 100) {
          // Stat column 9 stops growing at 80 and columns 10..15 at 30. A capped stat counts as a
          // failed roll.
          if (!
              ( ( (stateTimer - 10) / 3 == 0 && unitData[activeUnit][9 + (stateTimer - 10) / 3] >= 80) ||
               ( (stateTimer - 10) / 3 != 0 && unitData[activeUnit][9 + (stateTimer - 10) / 3] >= 30))) {
            unitData[activeUnit][9 + (stateTimer - 10) / 3]++;
            hitFlag = (stateTimer - 10) / 3;
          }

          else {
            hitFlag = -1;
            // A miss or cap shows no slot and moves two ticks ahead, leaving remainder 2 so the
            // next tick is still a roll tick. Slots that gain nothing are shown for less time.
            stateTimer += 2;
          }
        }

        else {
          hitFlag = -1;
          stateTimer += 2;
        }
      }

      drawUnitStats(g2, activeUnit, hitFlag);
    }

    else {
      if (attackKind == 2) {
        actingIndex = 2;
      }

      else {
        // Attack kind 2 plays through actor 2, and every other kind through actor 1.
        actingIndex = 1;
      }

      screenMode = SCREENMODE_SCRIPT;
      actors[actingIndex].resetPosition();
    }
  }

  private void drawWorldMap(Graphics g) {

    g.drawImage(worldMapImage, 0, 0, 20);
    for (int i = 0; i < 20; i++) {
      // Kind 1 flips between two frames every third tick. Kind 2 alternates every tick starting at
      // column frameOffset. Column 0 picks the sprite row, and columns 1..2 give the world
      // position.
      if (effectSlots[i][4] == 1) {
        drawUnitSprite(g, effectSlots[i][3],
                       effectSlots[i][1] - cameraX,
                       effectSlots[i][2] - cameraY,
                       24 * ( (frameCounter / 3) % 2),
                       effectSlots[i][0] * 24);
      }

      else if (effectSlots[i][4] == 2) {
        drawUnitSprite(g, effectSlots[i][3],
                       effectSlots[i][1] - cameraX,
                       effectSlots[i][2] - cameraY,
                       24 * (frameOffset + frameCounter % 2),
                       effectSlots[i][0] * 24);
      }

    }

    if (pointerX > 0) {
      drawClipped(g, iconSheet, 144 + 8 * (frameCounter % 5), 0,
                 8, 8,
                 pointerX - cameraX, pointerY - cameraY);
    }

    if (messageShown) {
      // Draw message box
      // For lineHeight 12 the box is 46 high and its top sits at 162, so the bottom meets the
      // 208-pixel screen edge. The left edge is (176-160)/2 = 8.
      int msgBoxHeight = lineHeight * 3 + 10;
      int msgBoxTop = CANVAS_HEIGHT - msgBoxHeight;
      int msgBoxInnerWidth = 160;
      int msgBoxLeft = (CANVAS_WIDTH - msgBoxInnerWidth) / 2;
      drawClipped(g, diagImage, 0, 0, 100, 40, msgBoxLeft,
                 msgBoxTop);
      drawClipped(g, diagImage, 52, 0, 60, 40,
                 msgBoxLeft + 100, msgBoxTop);
      // The lower rows are taken so that they end at source row 94. The box's bottom edge always
      // comes from the bottom of the source strip, whatever the height.
      drawClipped(g, diagImage, 0, 94 - (msgBoxHeight - 40), 100,
                 msgBoxHeight - 40, msgBoxLeft, msgBoxTop + 40);
      drawClipped(g, diagImage, 52, 94 - (msgBoxHeight - 40), 60,
                 msgBoxHeight - 40, msgBoxLeft + 100,
                 msgBoxTop + 40);
      g.setColor(0, 0, 0);

      // Each page stores where the next page begins. Page pageIndex starts at
      // pageStarts[pageIndex-1], so pageIndex must be at least 1.
      pageStarts[pageIndex] = (short) drawWrappedText(g,
          msgBoxLeft + 4, msgBoxTop + 3, msgBoxInnerWidth - 8,
          msgBoxHeight - 6,
          messageTextId, pageStarts[pageIndex - 1]);

    }

  }

  void drawMenu(Graphics g2, int selectedRow) {

    int boxHeight = 74;

    int boxTop = (CANVAS_HEIGHT - boxHeight) / 2;
    g2.setColor(0x000000);
    g2.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
    drawColorBox(g2, 7, boxTop - 13 - 3, 53, 14 + 1, 1);
    drawNumber(g2, 13 + getNumberOffset(activeCount), boxTop - 13, activeCount);
    drawNumber(g2, 16 +
               13, boxTop -
               13, -4);
    drawNumber(g2, 36 +
               getNumberOffset(startPositionCount), boxTop -
               13, startPositionCount);
    drawColorBox(g2, 7, boxTop, 53, boxHeight, 1);
    for (int i = 0; i <= 4; i++) {
      drawClipped(g2, nameImage, 0, 1419 + i * 11, 40, 11, 13, boxTop + 3 + i * 14);

    }

    if (screenMode == SCREENMODE_PARTYMENU) {
      drawCursor(g2, 0, boxTop + 3 + selectedRow * 14);
    }

    else {
      drawCursorSprite(g2, 0, boxTop + 3 + selectedRow * 14);
    }

    boxTop = boxTop + 4;
    drawColorBox(g2, 7, boxTop + 70, 53, 15 + 1, 1);

    int digitShift = 0;
    // Each extra digit shifts the number 8 pixels left so it stays right-aligned before the icon
    // at x 49.
    if (gold >= 10) {
      digitShift += 8;
    }
    if (gold >= 100) {
      digitShift += 8;
    }
    if (gold >= 1000) {
      digitShift += 8;
    }
    if (gold >= 10000) {
      digitShift += 8;
    }
    // This clamp changes gold itself, not just what is shown.
    if (gold >= 100000) {
      gold = 99999;
    }
    drawNumber(g2, 41 - digitShift,
               boxTop + 70 + 3, gold);
    drawClipped(g2, iconSheet, 163, 16,
               10, 10, 49,
               boxTop + 70 + 3);
  }

  void drawUnitList(Graphics g2, int selectedRow) {
    int w = 62;
    int listTop = 0 + 4; //头部距离
    int upArrowFactor = 0; // up arrow: -1 hidden, 1 shown
    int downArrowFactor = 0; // down arrow: -1 hidden, 1 shown
    int listLeft = 80; //中间距离
    // (198 - 192) / 11 is 0 in integer division, so rows are exactly 16 pixels apart.
    int rowHeight = 16 + (198 - 16 * 12) / (12 - 1);

    drawColorBox(g2, listLeft, listTop, CANVAS_WIDTH - listLeft - 4, 200,
                 1);
    if (screenMode != 4 && screenMode != 5 && screenMode != 6) {
      if (screenMode != SCREENMODE_PARTYMENU) {
        drawCursorSprite(g2, listLeft - 10, listTop + rowHeight * selectedRow + 4);
      }
    }

    else {
      // roster[0] holds the entry count, and entries sit at 1..count. Up to 12 fit on one page
      // and the cursor wraps within them.
      if (roster[0] <= 12) { //1到12条选择
        upArrowFactor = -1;
        downArrowFactor = -1;
        if (selectedRow >= roster[0]) {
          cursor = 0;
          selectedRow = 0;
        }
        if (selectedRow < 0) {
          selectedRow = cursor = roster[0] - 1;
        }
      }

      else {
        // Moving past row 11 scrolls down one entry, or wraps to the top when already at the end.
        if (selectedRow == 12) {
          if (rosterScroll + 12 < roster[0]) {
            rosterScroll++;
            selectedRow = cursor = 11;
          }
          else {
            cursor = 0;
            selectedRow = 0;
            rosterScroll = 0;
          }
        }
        else if (selectedRow == -1) {
          if (rosterScroll > 0) {
            rosterScroll--;
            cursor = 0;
            selectedRow = 0;
          }
          else {
            // Moving above row 0 on the first page jumps to the last full page, starting at
            // count-12.
            selectedRow = cursor = 11;
            rosterScroll = roster[0] - 12;
          }
        }
        if (rosterScroll > 0) {
          upArrowFactor = 1;
        }
        if (rosterScroll + 12 < roster[0]) {
          downArrowFactor = 1;
        }
      }
      drawCursor(g2, listLeft - 10, listTop + rowHeight * selectedRow + 4);
    }

    for (int i = 1; i + rosterScroll <= roster[0] && i <= 12; i++) {
      boolean notPicked = false;

      g2.setColor(0xffffff);

      // Units without their event flag set get the alternate name style.
      if (!deploySelected[roster[rosterScroll + i]]) {
        notPicked = true;
      }

      drawUnitSprite(g2, 0, 4 - classData[unitData[roster[rosterScroll + i]][1]][5] + listLeft - 2,
                     rowHeight * (i - 1) - 8 + listTop +
                     1, 24 * ( (frameCounter / 3) % 2),
                     unitData[roster[rosterScroll + i]][1] * 24);
      drawNameLabel(g2, characterData[roster[rosterScroll + i]][0], listLeft + 12 + 9, listTop +
                    rowHeight * (i - 1) + 4, notPicked);
    }

    // A factor of -1 hides an arrow and 1 shows it. In modes other than 4..6 both are 0.
    drawMoveArrows(g2, 11 * 12 * upArrowFactor, (listTop + 2) * upArrowFactor,
                   11 * 12 * downArrowFactor, 200 * downArrowFactor, 2);

  }

  void drawHelpScreen(Graphics g2) {
    /* Draw dark background */
    g2.setColor(0x0000);
    g2.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

    int x = (CANVAS_WIDTH - lineHeight * 4 - 6) / 2;
    int y = 3;

    /* Draw header */
    g2.setColor(0xffffff);
    drawTextLine(g2, 81 + cursor, x + 3, y + 3, 170, 0);

    /* Draw info */
    x = 3;
    y = y + (lineHeight + 10);
    int textHeight = CANVAS_HEIGHT - y - (208 - 207);
    pageStarts[pageIndex] = (short) drawWrappedText(g2, x + 2, y + 2, 166, textHeight,
                                    80 + 10 + cursor,
                                    pageStarts[pageIndex - 1]);

    /* Draw arrows */
    drawMoveArrows(g2, 6, 50 * 2 - 1, 170, 50 * 2 - 1, 1);

  }

  void drawClipped(Graphics g, Image image, int srcX, int srcY, int width,
                   int height, int destX, int destY) {
    if (image == null) {
      return;
    }
    // An out-of-range source origin falls back to 0, then width and height are trimmed to the
    // image. A null image draws nothing.
    if (srcX < 0 || srcX > image.getWidth()) {
      srcX = 0;
    }
    if (srcY < 0 || srcY > image.getHeight()) {
      srcY = 0;
    }
    if (width + srcX > image.getWidth()) {
      width = image.getWidth() - srcX;
    }
    if (height + srcY > image.getHeight()) {
      height = image.getHeight() - srcY;
    }
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 20);
  }

  void drawTextLine(Graphics g, int textId, int x, int y, int width, int align) {
    if (align == 1) {
      // centered within width
      int left = x + (width - font.stringWidth(resFile.getLine(textId - 1))) / 2;
      g.drawString(resFile.getLine(textId - 1), left, y, 20);
    }
    else if (align == 0) {
      g.drawString(resFile.getLine(textId - 1), x, y, 20);
    }
  }

  // Number of leading characters of text that fit into maxWidth pixels.
  int countFittingChars(String text, int maxWidth) {
    int width = 0;
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      width += font.charWidth(text.charAt(i));
      // This stops at the first char that would overflow and returns 0 for an empty string.
      if (width > maxWidth) {
        break;
      }
      count++;
    }
    return count;
  }

  // Draws the message from start, wrapping at width and at '|'; returns the next start offset.
  int drawWrappedText(Graphics g, int x, int y, int width, int height,
                      int textId, int start) {
    // A different textId reloads the message and restarts from offset 0, ignoring the start passed
    // in.
    if (textId != loadedTextId) {
      setMessage(textId);
      start = 0;
    }
    int step = lineHeight + 1;
    messageEnded = false;
    // A line is drawn only while lineY+step stays below y+height. With height 40 and lineHeight 12
    // (step 13), lines start at y, y+13 and y+26.
    for (int lineY = y; lineY + step < y + height; lineY += step) {
      String rest = message.substring(start);
      int skip = 0;
      int lead = 0;
      int fit = countFittingChars(rest, width);
      int length = fit;
      for (int i = 0; i < fit; i++) {
        if (rest.charAt(i) == '|') {
          // A '|' after the first column ends the line there. It is counted in length so it is
          // consumed, but skip keeps it out of the drawn text. One in the first column is
          // consumed with the line, and lead keeps it out of the drawn text.
          if (i != 0) {
            length = i + 1;
            skip = 1;
            break;
          }
          lead = 1;
        }
      }
      // Reaching the message end sets messageEnded, which onNavigate reads to stop paging forward.
      if (start + length >= messageLength) {
        messageEnded = true;
        length = messageLength - start;
      }
      g.drawString(message.substring(start + lead, start + length - skip), x, lineY, 20);
      start += length;
      if (messageEnded) {
        return start;
      }
    }
    return start;
  }

  // Draws the message scrolling upward by speed pixels per tick; false once it has scrolled out.
  boolean drawScrollingText(Graphics g, int x, int y, int width, int height,
                            int textId, int speed, int tick) {
    if (textId != loadedTextId) {
      setMessage(textId);
    }
    int offset = 0;
    int lineCount = 0;
    int skippedLines = 0;
    int step = lineHeight + 1;
    // Chars per line come from the width of one CJK glyph, which assumes fixed-width text. A zero
    // width falls back to 8.
    int glyphWidth = font.stringWidth("\u4e2d");
    int charsPerLine;
    if (glyphWidth == 0) {
      charsPerLine = 8;
    }
    else {
      charsPerLine = width / glyphWidth;
    }
    // This is the last tick before the text has fully scrolled out. For example, step 13, 40 chars
    // at 10 per line (5 lines), height 100 and speed 1 give (65+100)/1+5 = 170.
    if (tick > (step * (messageLength / charsPerLine + 1) + height) / speed + 5) {
      return false;
    }
    for (int lineY = y - step + 1; lineY < y + height; lineY += step) {
      // Lines that have scrolled above lineY are skipped by advancing offset one line per step.
      while (y + height - tick * speed + skippedLines * step < lineY) {
        skippedLines++;
        offset += charsPerLine;
      }
      // The final line is cut to the remaining chars, and the narrower width is kept for the rest
      // of the call.
      if (offset + charsPerLine > messageLength) {
        charsPerLine = messageLength - offset;
      }
      if (offset >= messageLength) {
        return true;
      }
      g.drawString(message.substring(offset, offset + charsPerLine), x,
                   y + height - tick * speed + skippedLines * step, 20);
    }
    return true;
  }

  void drawTitleMenu(Graphics g) {
    int left = 74;
    int top = 83;
    int rowGap = 20;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
    g.drawImage(titleImage, (CANVAS_WIDTH - titleImage.getWidth()) / 2, 5, 20);
    // With saveHeader[1] outside 0..16, item 1 is hidden. Selections 0, 2, 3, 4 are drawn on rows
    // 0..3, hence menuSelection-1 for anything above 0.
    if (saveHeader[1] < 0 || saveHeader[1] >= 17) {
      top += 20;
      int gap = 24;
      drawClipped(g, buttonSheet, 0, 0, 28, 10, left, top - gap / 3);
      for (int i = 1; i <= 3; i++) {
        drawClipped(g, buttonSheet, 56 + 28 * i, 0, 28, 10, left,
                   top + gap * i - gap / 3);
      }
      if (menuSelection == 0) {
        drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                   left - 15, top + gap * menuSelection - 4 - gap / 3);
        drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                   left + 28, top + gap * menuSelection - 4 - gap / 3);
        return;
      }
      drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                 left - 15, top + gap * (menuSelection - 1) - 4 - gap / 3);
      drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                 left + 28, top + gap * (menuSelection - 1) - 4 - gap / 3);
      return;
    }
    top += 10;
    drawClipped(g, buttonSheet, 0, 0, 28, 10, left, top + rowGap * 0);
    drawClipped(g, buttonSheet, 28, 0, 28, 10, left, top + rowGap * 1);
    drawClipped(g, buttonSheet, 84, 0, 28, 10, left, top + rowGap * 2);
    drawClipped(g, buttonSheet, 112, 0, 28, 10, left, top + rowGap * 3);
    drawClipped(g, buttonSheet, 140, 0, 28, 10, left, top + rowGap * 4);
    drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
               left - 15, top + rowGap * menuSelection - 4);
    drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
               left + 28, top + rowGap * menuSelection - 4);
  }

  void releaseTitleImages() {
    titleImage = null;
    buttonSheet = null;
  }

  int readByte(InputStream stream) {
    int result = 0;
    try {
      result = stream.read();
    }
    catch (Exception readError) {
    }
    // stream.read returns -1 only at end of stream, so the end maps to 255. An exception leaves 0.
    if (result < 0) {
      result += 256;
    }
    return result;
  }

  void onBackKey() {
    // This bit is the same as KEY_SOFT_RIGHT.
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
      setMode((byte) 2);
    }
  }

  void onSelectKey() {
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
      mode = 2;
      loadTitleImages();
      cursor = 0;
    }
    else if (((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0)
             && subState < 9) {
      stateTimer = 0;
      subState++;
    }
  }

  void onMenuFire() {
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
      mode = 2;
      menuSelection = 0;
    }
    else if ((keyState & KEY_UP) != 0) {
      // Three items, wrapping between 0 and 2.
      menuSelection = (menuSelection > 0) ? menuSelection - 1 : 2;
    }
    else if ((keyState & KEY_DOWN) != 0) {
      menuSelection = (menuSelection < 2) ? menuSelection + 1 : 0;
    }
    else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
      if (menuSelection == 1) {
        startChoice = 1;
        stateTimer = 0;
        mode = 6;
      }
      else if (menuSelection == 0) {
        mode = 7;
        menuSelection = 0;
      }
      else if (menuSelection == 2 && saveHeader[1] >= 0) {
        startChoice = 0;
        stateTimer = 0;
        mode = 6;
      }
    }
  }

  void onNavigate() {
    if ((keyState & KEY_SOFT_RIGHT) != 0) {
      setMode((byte) 2);
    }
    else if ((keyState & KEY_LEFT) != 0) {
      // Topics 0..3 wrap in both directions. drawHelpScreen shows text 81+cursor and 90+cursor.
      cursor = cursor > 0 ? cursor - 1 : 3;

      // Changing topic restarts paging: page 1 starts at offset 0.
      pageStarts[0] = 0;
      messageEnded = false;
      pageIndex = 1;
    }

    else if ((keyState & KEY_RIGHT) != 0) {
      cursor = (cursor < 3) ? cursor + 1 : 0;

      pageStarts[0] = 0;
      messageEnded = false;
      pageIndex = 1;

    }
    else if ((keyState & KEY_DOWN) != 0) {
      // Paging forward stops once the last page has been reached.
      if (!messageEnded) {
        pageIndex++;
      }
    }
    else if ((keyState & KEY_UP) != 0) {

      if (pageIndex > 1) {
        pageIndex--;
      }
      messageEnded = false;
    }

  }

  void onMenuKey() {
    // A held key repeats when previousKeys still has the bit and isKeyRepeatReady() returns true.
    if ((keyState & KEY_UP) != 0 ||
        (previousKeys & KEY_UP) != 0 && isKeyRepeatReady()) {
      if (menuSelection > 0) {
        menuSelection--;
      }
      else {
        menuSelection = 4;
      }
      // With saveHeader[1] outside 0..16, item 1 is skipped in both directions, matching the four-row
      // layout in drawTitleMenu.
      if (saveHeader[1] < 0 || saveHeader[1] >= 17) {
        if (menuSelection == 1) {
          menuSelection = 0;
        }
      }
    }

    else if ((keyState & KEY_DOWN) != 0 ||
             (previousKeys & KEY_DOWN) != 0 && isKeyRepeatReady()) {
      if (menuSelection < 4) {
        menuSelection++;
      }
      else {
        menuSelection = 0;
      }
      if (saveHeader[1] < 0 || saveHeader[1] >= 17) {
        if (menuSelection == 1) {
          menuSelection = 2;
        }
      }
    }

    else if ((keyState & KEY_SOFT_LEFT) != 0 || (keyState & KEY_SELECT) != 0) {
      switch (menuSelection) {
        case 0:
          cursor = 0;
          mode = MODE_PLAY_MENU;
          break;
        case 1:
          startChoice = 0;
          stateTimer = 0;
          mode = 6;
          break;
        case 2:
          setMode(MODE_HELP);
          break;
        case 3:
          setMode((byte) 4);
          break;
        case 4:
          stop();
          break;
        default:
          break;
      }
    }
  }

  void loadMenuImages() {
    iconSheet = loadImage("/res/images/flag.png");
    digitSheet = loadImage("/res/images/digit.png");

    subState = 0;
    stateTimer = 0;
  }

  void loadGameImages() {
    titleImage = null;
    buttonSheet = null;
    captionSheet = loadImage("/res/images/zi.png");
    itemIconSheet = loadImage("/res/images/item.png");
    labelImage = loadImage("/res/images/word.png");
    diagImage = loadImage("/res/images/diag.png");
    loadUnitData();

    // -1 makes the next text draw reload its message.
    loadedTextId = -1;
    pageStarts[0] = 0;
    roster[0] = 0;
    // The 400 cells are the 20x20 grid. Every cell gets a fresh UnitState.
    for (int i = 0; i < 20 * 20; i++) {
      reachNodes[i] = null;
      reachNodes[i] = new UnitState();

    }

    movePoints = 0;

  }

  void releaseSpriteImages() {
    nameImage = greyedNameImage = captionSheet = itemIconSheet = labelImage = diagImage =
        gameOverImage = null;

  }

  boolean startLevel() {
    // Past group 16 the campaign ends in mode 53 and no level is loaded.
    if (currentGroup > 16) {
      screenMode = 53;
      stateTimer = 0;
      cycleCount = -1;
      return true;
    }
    clearFaceCache();
    worldMapImage = loadImage("/res/images/worldmap.png");

    loadMapData();
    loadScript();
    // Group 16 only clears the session and does not call enterLevel.
    if (currentGroup != 16) {
      enterLevel();
    }
    else {
      clearSession();
    }
    baseY = 0;
    baseX = 0;
    cursorY = 0;
    cursorX = 0;
    unitCount = 25;
    actingIndex = 0;
    turnNumber = 1;
    baseX = 0;
    baseY = 0;
    cursorX = 0;
    cursorY = 0;

    stateTimer = 0;
    attackKind = 0;
    screenMode = 0;

    for (int i = 0; i < 25; i++) {
      deploySelected[i] = false;
    }
    for (int i = 0; i < 25; i++) {
      scriptPlaced[i] = false;
    }
    for (int i = 0; i < 25; i++) {
      unitData[i][4] = 2;
    }
    activeCount = 0;
    startPositionCount = 0;

    actors[0].advance();

    initDefaultUnit();

    return true;
  }

  boolean loadUnitData() {
    loadTerrain();

    loadProfiles();

    loadCharData();
    loadItems();
    loadShop();
    // The loop reads classData, characterData and itemData, so the loaders above must run first. Row 0
    // holds the unit's own index, which drawLevelUp uses to find its growth chances.
    for (int i = 0; i < 25; i++) {
      unitData[i][0] = (byte) i;
      unitData[i][1] = characterData[i][10];
      unitData[i][2] = characterData[i][9];
      unitData[i][3] = characterData[i][8];
      unitData[i][4] = 2;
      unitData[i][7] = 0;

      unitData[i][8] = characterData[i][1];
      unitData[i][9] = characterData[i][1];
      unitData[i][10] = characterData[i][2];
      unitData[i][11] = characterData[i][3];
      unitData[i][12] = characterData[i][4];
      unitData[i][13] = characterData[i][5];
      unitData[i][14] = characterData[i][6];
      unitData[i][15] = characterData[i][7];
      unitData[i][16] = classData[characterData[i][10]][4];

      unitData[i][17] = characterData[i][12];
      unitData[i][18] = characterData[i][13];
      unitData[i][19] = characterData[i][14];
      unitData[i][20] = characterData[i][15];
      // A slot of -1 means empty and gets value 0. Otherwise the value is looked up in itemData
      // column 4.
      if (characterData[i][12] == -1) {
        unitData[i][21] = 0;
      }
      else {
        unitData[i][21] = itemData[characterData[i][12]][4];
      }
      if (characterData[i][13] == -1) {
        unitData[i][22] = 0;
      }
      else {
        unitData[i][22] = itemData[characterData[i][13]][4];
      }
      if (characterData[i][14] == -1) {
        unitData[i][23] = 0;
      }
      else {
        unitData[i][23] = itemData[characterData[i][14]][4];
      }
      if (characterData[i][15] == -1) {
        unitData[i][24] = 0;
      }
      else {
        unitData[i][24] = itemData[characterData[i][15]][4];
      }
      unitData[i][25] = 0;
      unitData[i][26] = 1;
      unitData[i][27] = characterData[i][24];
      unitData[i][28] = 0;

    }

    return true;
  }

  void loadTitleImages() {
    titleImage = null;
    buttonSheet = null;
    titleImage = loadImage("/res/title.png");

    buttonSheet = loadImage("/res/menuchar.png");
    menuSelection = 0;
  }

  boolean loadCharData() {

    InputStream is = null;

    try {
      is = this.getClass().getResourceAsStream("/res/dat/char.dat");
      // The file holds a count byte, then count records of 25 bytes each. characterData has room for
      // 120 records. Any failure is swallowed and true is still returned.
      int charCount = is.read();
      byte[] charBytes = new byte[charCount * 25];
      is.read(charBytes, 0, charCount * 25);

      for (int i = 0; i < charCount; i++) {
        System.arraycopy(charBytes, i * 25, characterData[i], 0, 25);
      }
      is.close();
      return true;
    }
    catch (Exception ex) {
    }
    return true;
  }

  boolean enterLevel() {
    // Clearing messageShown hides the message box in drawWorldMap.
    messageShown = false;
    clearSession();
    demoScript.loadBlock(currentGroup);
    return true;
  }

  boolean loadMapData() {
    InputStream is = null;

    byte[] mapBytes = null;
    try {
      is = this.getClass().getResourceAsStream("/res/dat/map.dat");
      int size = readByte(is);
      if (currentGroup <= size) {
        // skip the maps before the current one
        for (int i = 0; i < currentGroup; i++) {
          int x = readByte(is);
          int y = readByte(is);
          is.skip(x * y);
        }
        mapWidth = readByte(is);
        mapHeight = readByte(is);
        // Tiles are stored row by row, at index x + y*width. mapGrid is 32x32, so each side must
        // be at most 32. On failure the previous map stays in mapGrid.
        mapBytes = new byte[mapWidth * mapHeight];
        is.read(mapBytes, 0, mapWidth * mapHeight);

        for (int x = 0; x <= mapWidth - 1; x++) {
          for (int y = 0; y <= mapHeight - 1; y++) {
            mapGrid[x][y] = (short) toUnsigned(mapBytes[x + y * mapWidth]);
          }
        }
      }
      is.close();
    }
    catch (Exception ex) {
    }

    is = null;
    return true;
  }

    boolean loadProfiles() {
        InputStream is = null;
        byte data[] = null;
		try {
			is = this.getClass().getResourceAsStream("/res/dat/prof.dat");
			// The first byte is the record count; each 14-byte record fills one classData row, so a
			// count above 30 throws, and that is caught.
			int nRecords = is.read();	
			data = new byte[nRecords * 14];
			is.read(data, 0, nRecords * 14);
	
			for (int i = 0; i < nRecords; i++)
				System.arraycopy(data, i * 14, classData[i], 0, 14);
	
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
		byte[] scriptCounts = new byte[5];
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
			is.read(scriptCounts, 0, 5);
            for (int i = 0; i < 5; i++)
				actors[i].load(scriptCounts[i], is);
			is.close();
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
				shopItems[i][0] = (byte)size;
				is.read(shopItems[i],1,size);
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
			// Count byte then 8-byte records, one per terrainData row, at most 135.
			int nRecords = readByte(is);	
			data = new byte[nRecords * 8];
			is.read(data, 0, nRecords * 8);

			for (int i = 0; i < nRecords; i++)
				System.arraycopy(data, i * 8, terrainData[i], 0, 8);

			is.close();
		} catch (Exception ex) {
			return true;
		}
		return true;
	}

    void setMessage(int id) {
		message = null;

		// Holds the id as passed, before any shift.
		loadedTextId = (short) id;
		if (id<2000) {
			if (id>1000)
				id -= 999 - 110;
			message = resFile.getLine(id - 1);
		}
		else {
			// The dialogue table is loaded on first use; id 2000 reads entry 1.
			if (dialogueTable == null) {
				dialogueTable = new StringTable("/res/dat/diag.lzp");
				dialogueTable.load();
			}
			message = dialogueTable.getString(id - 1999);
		}
		messageLength = message.length();
		pageIndex = 1;
		pageStarts[0] = 0;
		messageEnded = false;
    }

    void moveMoverTo(int moverSlot, int targetX, int targetY) {
		if (moverSlot > 100) {
			// Ids above 100 address slot id-100, so 3 and 103 move the same slot; the result must
			// fall in 0..19.
			moverSlot -= 100;
		}
		// State 2 is what updateMovers steps; fields 5 and 6 are the target x and y.
		effectSlots[moverSlot][4] = 2;
		effectSlots[moverSlot][5] = targetX;
		effectSlots[moverSlot][6] = targetY;
    }

    void paintState(Graphics g) {
 		// Both counters advance once per paint, so they count frames.
 		stateTimer++;
        frameCounter++;
		g.setFont(font);
		switch (mode) {
			case 0:
				drawSplash(g);
				break;
			case MODE_START:
				drawOpeningText(g);
				break;
			case 2:
				drawTitleMenu(g);
				break;
			case MODE_HELP:
				drawHelpScreen(g);
				break;
			case 4:
				drawAboutScreen(g);
				break;
			case MODE_PLAY_MENU:
				paintTitleButtons(g);
				break;
			case 6:
				drawLoadingScreen(g);
				break;
			case 7:
				paintMenuRows(g);
				break;
			case MODE_GAME:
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
		g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

		drawClipped(g, buttonSheet, 254, 0, 44, 10, x + 7, y + (dy + 16) * 1);
		drawClipped(g, buttonSheet, 298, 0, 58, 10, x , y + (dy + 16) * 0);
		drawClipped(g, buttonSheet, 356, 0, 58, 10, x, y + (dy + 16) * 2);
		// Rows are 42 pixels apart from y = 52, with menuSelection as the row; the cursor frame cycles
		// through 2..4 each paint. The -4 applies to the whole sum.
		drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16, x - 16, y + (dy + 16) * menuSelection-4);
		drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16, x + 58, y + (dy + 16) * menuSelection-4);
    }

    private void updateMovers() {
        if (!demoScript.execute()) {			
            screenMode = 1;
            stateTimer = 0;
            messageShown = false;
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
						demoScript.resume();
					}
				} else if (dy > 0 && Math.abs(dy)>=Math.abs(dx)) {
					frameOffset = 2;
					effectSlots[i][2] += 8;
					effectSlots[i][1] += dx * 8/Math.abs(dy);
					if (effectSlots[i][2]>=effectSlots[i][6]) {
						effectSlots[i][1] =  effectSlots[i][5];
						effectSlots[i][2] =  effectSlots[i][6];						
						effectSlots[i][4] = 1;
						demoScript.resume();
					}
				} else if (dx < 0 && Math.abs(dx)>=Math.abs(dy)) {
					frameOffset = 6;
					effectSlots[i][1] -= 8;
					effectSlots[i][2] += dy * 8/Math.abs(dx);
					if (effectSlots[i][1]<=effectSlots[i][5]) {
						effectSlots[i][1] = effectSlots[i][5];
						effectSlots[i][2] = effectSlots[i][6];
						effectSlots[i][4] = 1;
						demoScript.resume();
					}
				} else if (dy < 0 && Math.abs(dy)>=Math.abs(dx)) {
					frameOffset = 8;
					effectSlots[i][2] -= 8;
					effectSlots[i][1] += dx * 8/Math.abs(dy);
					if (effectSlots[i][2]<=effectSlots[i][6]) {
						effectSlots[i][1] = effectSlots[i][5];
						effectSlots[i][2] = effectSlots[i][6];
						effectSlots[i][4] = 1;
						demoScript.resume();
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
		g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        for (int j = 0; j <= 2; j++) {
            // Rows here are 43 pixels apart.
            drawClipped(g, iconSheet, 0, 16*1+10, 62, 16, x , y + j*(dy+17));
            drawNumber(g, x + 19+24, y+j*(dy+17) + 3, j+1);
            if (j == cursor) {
                drawCursor(g, x-12, y+j*(dy+17) + 2);
			}
		}
		drawClipped(g, iconSheet, 0, 16*2+10, 64, 16, 120-8 , 183+8);
		// A zero or negative value shows two -2 glyphs over a blue box instead of a number.
		if (saveHeader[2+cursor]>0) {
			drawNumber(g, 136+getNumberOffset(saveHeader[2+cursor]), 194, saveHeader[2+cursor]);
		} else {
			g.setColor(0,0,236);
			g.fillRect(118, 194, 50, 10);
			drawNumber(g, 136, 194, -2);
			drawNumber(g, 146, 194, -2);
		}

	}

    boolean loadSaveSlot(int slot) {
		try {
			if (!saveStore.openExisting())
				return false;
		} catch (Exception ex) {
			return false;
		}
		int recordStart;
		recordStart = 0;
		switch (slot) {
		case 0:
			try {			
				if (saveStore.readRecord(0)) {
					saveStore.close();
				} else {
					saveStore.close();
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
			if (saveStore.recordData[recordStart] == 1)
				hasPlayerFlag = true;
			else
				hasPlayerFlag = false;
		
			for (int i = 1; i < 5 ; i++) {
				// Only saveHeader[1..4] are filled; paintMenuRows reads saveHeader[2..4] for cursor rows
				// 0..2.
				saveHeader[i] = saveStore.recordData[recordStart+i];
			}
			break;
		case 6:
		case 7:
		case 8:
		case 9:
			try {
				// Slot 6 reads record 1 up to slot 9 reading record 4; slot 0 uses record 0. Any
				// other slot reads nothing and still returns true.
				if (saveStore.readRecord(slot-5)) {
					saveStore.close();
				} else {
					saveStore.close();
					return false;
				}
			} catch (Exception ex) {
				return false;
			}
			// each slot stores its own marker: 50 for slot 6, 51 for slot 7, ...
			if (saveStore.recordData[recordStart] != 50 + slot - 6) {
				return false;
			}
	
			currentGroup = saveStore.recordData[recordStart+1];			
			// The fields below are written after startLevel runs, so saved values take the place
			// of whatever it set.
			startLevel();
			
			// Two bytes form the value as 255*high + low, each through toUnsigned first; bytes 2
			// and 3 give 2*255 + 3 = 513.
			turnNumber = 255*toUnsigned(saveStore.recordData[recordStart+2]) + toUnsigned(saveStore.recordData[recordStart+3]);
			gold = 255*toUnsigned(saveStore.recordData[recordStart+4]) + toUnsigned(saveStore.recordData[recordStart+5]);
			baseX = saveStore.recordData[recordStart+7];
			baseY = saveStore.recordData[recordStart+8];
	
			cursorX = saveStore.recordData[recordStart+9];  
			cursorY = saveStore.recordData[recordStart+10];
			startPositionCount = saveStore.recordData[recordStart+11];
			activeCount = saveStore.recordData[recordStart+12];
			unitCount = saveStore.recordData[recordStart+13];			
	
			if (slot == 6) {
				if (saveStore.recordData[recordStart+14] == 1)
					inShop = true;
				else
					inShop = false;
			}

			for (int i = 0; i < 3; i++) {
				for (int k = 0; k < 3; k++) {
					// Each actor entry holds id, row and column; a non-zero id is placed into
					// mapGrid at that row and column.
					tileOverrides[i][k] = saveStore.recordData[recordStart+40+i*3+k];
				}
	
				if (tileOverrides[i][0] != 0)
					mapGrid[tileOverrides[i][1]][tileOverrides[i][2]] = (short) tileOverrides[i][0];
			}
	
			for (int i = 0; i < 10; i++) {
				for (int k = 0; k < 5; k++) {
					cutsceneTable[i][k] = saveStore.recordData[recordStart+50+i*5+k];
				}
			}
	
			for (int i = 0; i < 25; i++) {
				roster[i] = saveStore.recordData[recordStart+100+i];
			}

			for (int i = 0; i < 10; i++) {
				for (int k = 0; k < 2; k++) {
					turnUnlocks[i][k] = saveStore.recordData[recordStart+150+i*2+k];
				}
			}
	
			for (int i = 0; i < 50; i++) {
				if (saveStore.recordData[recordStart+200+i] == 1)
					unlocked[i] = true;
				else
					unlocked[i] = false;
			}
				
			for (int i = 0; i < 25; i++) {
				if (saveStore.recordData[recordStart+250+i] == 1)
					deploySelected[i] = true;
				else
					deploySelected[i] = false;
			}
			
			// Only the first 90 of the 120 event bytes are stored in the save.
			for (int i = 0; i < 90; i++) {
				unitRowOfType[i] = saveStore.recordData[recordStart+300+i];
			}
	
			for (int i = 0; i < 41; i++) {
				inventory[i] = saveStore.recordData[recordStart+400+i];
			}
	
			for (int i = 0; i < 41; i++) {
				// inventoryUses starts at offset 441, right after the 41 inventory bytes at 400.
				inventoryUses[i] = saveStore.recordData[recordStart+400+40+1+i];
			}
			byte unitRowCount = 80;
			if (slot == 6)
				unitRowCount = 80;
			else
				unitRowCount = 25;
	
			// Row i sits at offset 500 + i*32, so slot 6 reads 80 rows up to offset 3060 while the
			// others read 25.
			for (int i = 0; i < unitRowCount; i++) {
				for (int k = 0; k < 32; k++) {
					unitData[i][k] = saveStore.recordData[recordStart+500+i*32+k];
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
        keyPressTime = now();
		if (keyCode == KEY_NUM0) {
			currentKeys |= KEY_DIGIT_0;
		} else if (keyCode == KEY_NUM1) {
			currentKeys |= KEY_DIGIT_1;
		} else if (keyCode == KEY_NUM2) {
			currentKeys |= KEY_DIGIT_2;
		} else if (keyCode == KEY_NUM3) {
			currentKeys |= KEY_DIGIT_3;
		} else if (keyCode == KEY_NUM4) {
			currentKeys |= KEY_DIGIT_4;
		} else if (keyCode == KEY_NUM5) {
			currentKeys |= KEY_DIGIT_5;
		} else if (keyCode == KEY_NUM6) {
			currentKeys |= KEY_DIGIT_6;
		} else if (keyCode == KEY_NUM7) {
			currentKeys |= KEY_DIGIT_7;
		} else if (keyCode == KEY_NUM8) {
			currentKeys |= KEY_DIGIT_8;
		} else if (keyCode == KEY_NUM9) {
			currentKeys |= KEY_DIGIT_9;
		} else if (keyCode == KEY_STAR) {
			currentKeys |= KEY_ACTION;
		} else if (keyCode == KEY_POUND) {
			currentKeys |= KEY_HASH;
		} else if (keyCode == KEYCODE_UP) {
			currentKeys |= KEY_UP;
		} else if (keyCode == KEYCODE_DOWN) {
			currentKeys |= KEY_DOWN;
		} else if (keyCode == KEYCODE_LEFT) {
			currentKeys |= KEY_LEFT;
		} else if (keyCode == KEYCODE_RIGHT) {
			currentKeys |= KEY_RIGHT;
		} else if (keyCode == KEYCODE_SOFT_LEFT) {
			currentKeys |= KEY_SOFT_LEFT;
		} else if (keyCode == KEYCODE_SOFT_RIGHT) {
			currentKeys |= KEY_SOFT_RIGHT;
		} else if (keyCode == KEYCODE_FIRE) {
			currentKeys |= KEY_SELECT;
		}	

	}

	public void keyReleased(int keyCode) {
		// One flag for all keys: releasing any key clears it even while another is still held.
		keyHeld = false;
		if (keyCode == KEY_NUM0) {
			currentKeys &= ~KEY_DIGIT_0;
		} else if (keyCode == KEY_NUM1) {
			currentKeys &= ~KEY_DIGIT_1;
		} else if (keyCode == KEY_NUM2) {
			currentKeys &= ~KEY_DIGIT_2;
		} else if (keyCode == KEY_NUM3) {
			currentKeys &= ~KEY_DIGIT_3;
		} else if (keyCode == KEY_NUM4) {
			currentKeys &= ~KEY_DIGIT_4;
		} else if (keyCode == KEY_NUM5) {
			currentKeys &= ~KEY_DIGIT_5;
		} else if (keyCode == KEY_NUM6) {
			currentKeys &= ~KEY_DIGIT_6;
		} else if (keyCode == KEY_NUM7) {
			currentKeys &= ~KEY_DIGIT_7;
		} else if (keyCode == KEY_NUM8) {
			currentKeys &= ~KEY_DIGIT_8;
		} else if (keyCode == KEY_NUM9) {
			currentKeys &= ~KEY_DIGIT_9;
		} else if (keyCode == KEY_STAR) {
			currentKeys &= ~KEY_ACTION;
		} else if (keyCode == KEY_POUND) {
			currentKeys &= ~KEY_HASH;
		} else if (keyCode == KEYCODE_UP) {
			currentKeys &= ~KEY_UP;
		} else if (keyCode == KEYCODE_DOWN) {
			currentKeys &= ~KEY_DOWN;
		} else if (keyCode == KEYCODE_LEFT) {
			currentKeys &= ~KEY_LEFT;
		} else if (keyCode == KEYCODE_RIGHT) {
			currentKeys &= ~KEY_RIGHT;
		} else if (keyCode == KEYCODE_SOFT_LEFT) {
			currentKeys &= ~KEY_SOFT_LEFT;
		} else if (keyCode == KEYCODE_SOFT_RIGHT) {
			currentKeys &= ~KEY_SOFT_RIGHT;
		} else if (keyCode == KEYCODE_FIRE) {
			currentKeys &= ~KEY_SELECT;
		}
	}

    private void runActorScript(Graphics g) {
        // actors has five entries, so actingIndex must be 0..4 here; resetState leaves it at 100,
        // so this must not run until it is assigned again.
        if (!actors[actingIndex].runUntilWait(g)) {
            if (actingIndex == 0) {
                screenMode = 18;
                stateTimer = 0;
                battleDone = false;
                menuOpen = false;
            } else if (actingIndex == 1) {
                screenMode = 19;
				boolean found = false;
                for (int i = 0; i < unitCount; i++) {
                    if (unitData[i][7] == 0 && unitData[i][4] == 1 && unitData[i][26] == 1) {
						found = true;
						break;
                    }
                }
                if (!found) {
                    screenMode = 20;
                    stateTimer = 0;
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
                    screenMode = 19;
                }
                attackKind = 0;
            } else if (actingIndex == 3) {
                actingIndex = 1;
                stateTimer = 0;
                battleDone = false;
                menuOpen = false;				
				unitData[activeUnit][26] = 0;
				dirty = false;
            } else if (actingIndex == 4) {
                if (currentGroup == 13) {
                    screenMode = 54;
                    stateTimer = 0;
                } else {
                    startNextLevel();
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
		inShop = false;
        menuOpen = false;
        battleDone = false;
		actingIndex = 100;
		lastCutsceneRow = -1;
		
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 3; k++) {
				tileOverrides[i][k] = 0;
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
			startPositions[i/2][i%2] = 0;
		}
			
		for (int i = 0; i < 30; i++) {
			turnUnlocks[i/2][i%2] = 0;
		}

		for (int i=0; i < 5; i++) {
			// All five actors must exist before this runs.
			actors[i].reset();
		}
    }

    void clearSession() {
        pointerX = 0;
        pointerY = 0;
        demoScript.reset();
        for (int i = 0; i < 20; i++) {
			// Clearing every slot leaves none in state 2, so updateMovers moves nothing until
			// moveMoverTo runs.
			for (int k = 0; k < 7; k++) {
				effectSlots[i][k] = 0;
			}				
        }
    }

	/**
	 * @param g - Graphics instance
	 */	
    void drawBackground(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
    }

    /**
     * Marks the walk's destination tile with the cursor corners.
     */
    void drawCursorTileCorners(Graphics g) {
        drawCursorCorners(g, cursorX * TILE_SIZE + offsetX, cursorY * TILE_SIZE + offsetY);
    }

    void scrollAndDrawMap(Graphics g) {
        // The background is drawn before the shift and the scene after it.
        drawBackground(g);
        // The view is viewWidth/16 tiles wide; at the edge column the map shifts one tile and the
        // cursor stays put on screen. With viewWidth = 176, cursorX 10 and room left, baseX rises
        // by one and cursorX becomes 9.
        if (cursorX == (viewWidth / TILE_SIZE) - 1 && (viewWidth / TILE_SIZE) + baseX < mapWidth) { //scroll if possible
            cursorX--;
            baseX++;
        }

        if (cursorY == (viewHeight / TILE_SIZE) - 1 && (viewHeight / TILE_SIZE) + baseY < mapHeight) {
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
        drawMapTiles(g);
    }
  /**
   * Each unitData row is one unit: [0] type, [4] status (0 removed, 1 active, 2 spent), [5]/[6] tile
   * x/y, [7] side (0 friendly, 1 neutral, 2 enemy), [8] refilled from [9], [17..20] equipment ids
   * (-1 empty), [21..24] the value paired with each id, [28] queued flag. Drawing assumes a 176x208
   * screen.
   */
    
    void drawMapTiles(final Graphics graphics) {
        if (mapImage == null) {
            mapImage = loadImage("/res/images/map.png");
        }
        for (int row = 0; row < 13 + offsetY; ++row) {
            for (int col = 0; col < 11 + offsetX; ++col) {
                // The tile sheet is 9 tiles of 16 px per row. For example, tile 20 is read from
                // source (32, 32), since 20 % 9 = 2 and 20 / 9 = 2. The grid is indexed [x][y].
                drawClipped(graphics, mapImage, mapGrid[col + baseX][row + baseY] % 9 * TILE_SIZE, mapGrid[col + baseX][row + baseY] / 9 * TILE_SIZE, TILE_SIZE, TILE_SIZE, offsetX + TILE_SIZE * col, offsetY + TILE_SIZE * row);
            }
        }
        drawMapBorders(graphics);
    }
    
    void drawMapBorders(final Graphics graphics) {
        graphics.setColor(0);
        if (offsetX >= 0) {
            // A non-negative offset means the map is narrower than the screen. For example, width
            // 144 at offset 16 blacks out x 0..16 and x 160..176.
            graphics.fillRect(0, 0, offsetX, CANVAS_HEIGHT);
            graphics.fillRect(offsetX + viewWidth, 0, CANVAS_WIDTH - offsetX - viewWidth, CANVAS_HEIGHT);
        }
        if (offsetY >= 0) {
            graphics.fillRect(0, 0, CANVAS_WIDTH, offsetY);
            graphics.fillRect(0, offsetY + viewHeight, CANVAS_WIDTH, CANVAS_HEIGHT - offsetY - viewHeight);
        }
    }
    
    void addStartPosition(final int index, final int startTileX, final int startTileY) {
        startPositions[index][0] = startTileX;
        startPositions[index][1] = startTileY;
        ++startPositionCount;
    }
    
    // index of the active unit standing at (x, y), or -1
    int findUnitIndex(final int x, final int y) {
        for (int idx = 0; idx < unitCount; ++idx) {
            if (unitData[idx][4] == 1 && unitData[idx][5] == x && unitData[idx][6] == y) {
                return idx;
            }
        }
        return -1;
    }
    
    void spawnUnit(final int type, final int extra, final int x, final int y) {
        // Nothing happens if an active unit already stands on the cell.
        if (findUnitIndex(x, y) != -1) {
            return;
        }
        // Types 25 and up take a new row at unitCount, and unitRowOfType[type] records that row.
        // Lower types reuse row [type] and keep their stored stats. They are found only while
        // unitCount exceeds the type.
        if (type >= 25) {
            unitRowOfType[type] = (byte)unitCount;
            unitData[unitCount][0] = (byte)type;
            unitData[unitCount][1] = characterData[type][10];
            unitData[unitCount][2] = characterData[type][9];
            unitData[unitCount][3] = characterData[type][8];
            unitData[unitCount][4] = 1;
            unitData[unitCount][5] = (byte)x;
            unitData[unitCount][6] = (byte)y;
            unitData[unitCount][7] = 2;
            // Each stat is offset from its base by a random term. [8] is copied from [9]
            // afterwards so both start equal.
            unitData[unitCount][9] = (byte)(characterData[type][1] - 3 + randomInt(5));
            unitData[unitCount][8] = unitData[unitCount][9];
            unitData[unitCount][10] = (byte)(characterData[type][2] - 3 + randomInt(3) - 1);
            unitData[unitCount][11] = (byte)(characterData[type][3] - 2 + randomInt(3) - 1);
            unitData[unitCount][12] = (byte)(characterData[type][4] - 2 + randomInt(3) - 1);
            unitData[unitCount][13] = (byte)(characterData[type][5] - 2 + randomInt(3) - 1);
            unitData[unitCount][14] = (byte)(characterData[type][6] - 3 + randomInt(3) - 1);
            unitData[unitCount][15] = (byte)(characterData[type][7] + randomInt(3) - 1);
            // Stats 8..15 are raised to at least 1, whatever the roll.
            for (int stat = 8; stat <= 15; ++stat) {
                if (unitData[unitCount][stat] < 1) {
                    unitData[unitCount][stat] = 1;
                }
            }
            unitData[unitCount][16] = classData[unitData[unitCount][1]][4];
            unitData[unitCount][17] = characterData[type][12];
            unitData[unitCount][18] = characterData[type][13];
            unitData[unitCount][19] = characterData[type][14];
            unitData[unitCount][20] = characterData[type][15];
            // An empty equipment slot (-1) gets paired value 0. Otherwise it copies
            // itemData[id][4]. removeUnitItem relies on id i pairing with value i + 4.
            if (characterData[type][12] == -1) {
                unitData[unitCount][21] = 0;
            }
            else {
                unitData[unitCount][21] = itemData[characterData[type][12]][4];
            }
            if (characterData[type][13] == -1) {
                unitData[unitCount][22] = 0;
            }
            else {
                unitData[unitCount][22] = itemData[characterData[type][13]][4];
            }
            if (characterData[type][14] == -1) {
                unitData[unitCount][23] = 0;
            }
            else {
                unitData[unitCount][23] = itemData[characterData[type][14]][4];
            }
            if (characterData[type][15] == -1) {
                unitData[unitCount][24] = 0;
            }
            else {
                unitData[unitCount][24] = itemData[characterData[type][15]][4];
            }
            unitData[unitCount][25] = 0;
            unitData[unitCount][26] = 1;
            unitData[unitCount][27] = characterData[type][24];
            // unitCount must stay below 120, the row count of unitData.
            ++unitCount;
        }
        else {
            unitData[type][0] = (byte)type;
            unitData[type][4] = 1;
            unitData[type][5] = (byte)x;
            unitData[type][6] = (byte)y;
            unitData[type][7] = 2;
            unitData[type][26] = 1;
            unitData[type][8] = unitData[type][9];
            if (characterData[type][12] == -1) {
                unitData[type][21] = 0;
            }
            else {
                unitData[type][21] = itemData[characterData[type][12]][4];
            }
            if (characterData[type][13] == -1) {
                unitData[type][22] = 0;
            }
            else {
                unitData[type][22] = itemData[characterData[type][13]][4];
            }
            if (characterData[type][14] == -1) {
                unitData[type][23] = 0;
            }
            else {
                unitData[type][23] = itemData[characterData[type][14]][4];
            }
            if (characterData[type][15] == -1) {
                unitData[type][24] = 0;
            }
            else {
                unitData[type][24] = itemData[characterData[type][15]][4];
            }
            unitData[type][25] = 0;
            unitData[type][27] = characterData[type][24];
        }
    }
    
    /**
     * Puts a chosen party member on a start position, on the player's side.
     */
    void placeUnit(final int type, final int x, final int y) {
        if (findUnitIndex(x, y) != -1) {
            return;
        }
        unitData[type][0] = (byte)type;
        unitData[type][4] = 1;
        unitData[type][5] = (byte)x;
        unitData[type][6] = (byte)y;
        unitData[type][7] = 0;
        unitData[type][26] = 1;
        unitData[type][8] = unitData[type][9];
    }

    void placeNeutralUnit(final int type, final int extra, final int x, final int y) {
        if (findUnitIndex(x, y) != -1) {
            return;
        }
        if (type < 25) {
            unitData[type][0] = (byte)type;
            unitData[type][4] = 1;
            unitData[type][5] = (byte)x;
            unitData[type][6] = (byte)y;
            unitData[type][7] = 1;
            unitData[type][26] = 1;
            unitData[type][8] = unitData[type][9];
        }
        else {
            unitRowOfType[type] = (byte)unitCount;
            unitData[unitCount][0] = (byte)type;
            unitData[unitCount][1] = characterData[type][10];
            unitData[unitCount][2] = characterData[type][9];
            unitData[unitCount][3] = characterData[type][8];
            unitData[unitCount][4] = 1;
            unitData[unitCount][5] = (byte)x;
            unitData[unitCount][6] = (byte)y;
            // Same as spawnUnit, but the unit goes on side 1 and stats are copied without
            // randomness.
            unitData[unitCount][7] = 1;
            unitData[unitCount][8] = characterData[type][1];
            unitData[unitCount][9] = characterData[type][1];
            unitData[unitCount][10] = characterData[type][2];
            unitData[unitCount][11] = characterData[type][3];
            unitData[unitCount][12] = characterData[type][4];
            unitData[unitCount][13] = characterData[type][5];
            unitData[unitCount][14] = characterData[type][6];
            unitData[unitCount][15] = characterData[type][7];
            unitData[unitCount][16] = classData[unitData[unitCount][1]][4];
            unitData[unitCount][17] = characterData[type][12];
            unitData[unitCount][18] = characterData[type][13];
            unitData[unitCount][19] = characterData[type][14];
            unitData[unitCount][20] = characterData[type][15];
            if (characterData[type][12] == -1) {
                unitData[unitCount][21] = 0;
            }
            else {
                unitData[unitCount][21] = itemData[characterData[type][12]][4];
            }
            if (characterData[type][13] == -1) {
                unitData[unitCount][22] = 0;
            }
            else {
                unitData[unitCount][22] = itemData[characterData[type][13]][4];
            }
            if (characterData[type][14] == -1) {
                unitData[unitCount][23] = 0;
            }
            else {
                unitData[unitCount][23] = itemData[characterData[type][14]][4];
            }
            if (characterData[type][15] == -1) {
                unitData[unitCount][24] = 0;
            }
            else {
                unitData[unitCount][24] = itemData[characterData[type][15]][4];
            }
            unitData[unitCount][25] = 0;
            unitData[unitCount][26] = 1;
            unitData[unitCount][27] = characterData[type][24];
            ++unitCount;
        }
    }
    
    void centerView(final int x, final int y) {
        // viewWidth is in pixels, so /32 is half the visible tiles. For example, 176 px shows 11
        // tiles and half is 5.
        baseX = x - viewWidth / 32;
        baseY = y - viewHeight / 32;
        if (baseX < 0) {
            baseX = 0;
        }
        if (baseY < 0) {
            baseY = 0;
        }
        // The far-edge clamp runs last, so it wins. With mapWidth 20 and 11 visible tiles, baseX
        // is at most 9.
        if (viewWidth / TILE_SIZE + baseX > mapWidth) {
            baseX = mapWidth - viewWidth / TILE_SIZE;
        }
        if (viewHeight / TILE_SIZE + baseY > mapHeight) {
            baseY = mapHeight - viewHeight / TILE_SIZE;
        }
        // The cursor is stored relative to the view, not the map.
        cursorX = x - baseX;
        cursorY = y - baseY;
        originBaseX = baseX;
        originBaseY = baseY;
    }
    
    void centerViewAndDraw(final Graphics graphics, final int x, final int y) {
        baseX = x - viewWidth / 32;
        baseY = y - viewHeight / 32;
        if (baseX < 0) {
            baseX = 0;
        }
        if (baseY < 0) {
            baseY = 0;
        }
        if (viewWidth / TILE_SIZE + baseX > mapWidth) {
            baseX = mapWidth - viewWidth / TILE_SIZE;
        }
        if (viewHeight / TILE_SIZE + baseY > mapHeight) {
            baseY = mapHeight - viewHeight / TILE_SIZE;
        }
        cursorX = x - baseX;
        cursorY = y - baseY;
        // The tiles are drawn before the view is recorded. The steps above must stay in step with
        // centerView.
        drawMapTiles(graphics);
        originBaseX = baseX;
        originBaseY = baseY;
    }
    
    void drawCursorCorners(final Graphics graphics, final int x, final int y) {
        int step = frameCounter % 6;
        if (step > 2 && step < 4) {
            step = 4 - step;
        }
        if (step > 3) {
            step = 0;
        }
        // For frameCounter % 6 = 0..5, step becomes -2, -1, 0, -1, -2, -2. The corners pulse
        // inward by up to 2 px.
        step -= 2;
        drawClipped(graphics, iconSheet, 90, 16, 6, 6, x + step, y + step);
        // The 6 px corner pieces sit 10 px apart, so together they frame one 16 px tile.
        drawClipped(graphics, iconSheet, 100, 16, 6, 6, x + 10 - step, y + step);
        drawClipped(graphics, iconSheet, 110, 16, 6, 6, x + step, y + 10 - step);
        drawClipped(graphics, iconSheet, 120, 16, 6, 6, x + 10 - step, y + 10 - step);
    }
    
    void showDialog(final int speakerPortrait, final int dialogSection, int dialogLine) {
        // Only the first entry into a dialog saves the view. Nested calls keep the view to return
        // to.
        if (screenMode != 53 && !inShop && !battleDone) {
            originBaseX = baseX;
            originBaseY = baseY;
        }
        battleDone = true;
        final int[] offsets = new int[20];
        offsets[0] = 0;
        offsets[1] = 32;
        offsets[2] = 28;
        offsets[3] = 7;
        offsets[4] = 26;
        offsets[5] = 20;
        offsets[6] = 16;
        offsets[7] = 28;
        offsets[8] = 35;
        offsets[9] = 24;
        offsets[10] = 49;
        offsets[11] = 21;
        offsets[12] = 17;
        offsets[13] = 42;
        offsets[14] = 29;
        offsets[15] = 21;
        offsets[16] = 30;
        offsets[17] = 79;
        offsets[18] = 4;
        // add up the offsets of all entries before the given one
        for (int i = 0; i < dialogSection; ++i) {
            dialogLine += offsets[i];
        }
        // This is a prefix sum. For example, count 3 adds 0 + 32 + 28, so messageTextId = 2060 + base. Only
        // entries 0..18 are set, so offsets[19] adds 0. A count above 20 throws.
        messageTextId = 2000 + dialogLine;
        dialogPortrait = speakerPortrait;
    }
    
    void drawDialogBox(final Graphics graphics, final int x, final int y, final int portrait, final int messageId) {
        if (diagImage == null) {
            diagImage = loadImage("/res/images/diag.png");
        }
        graphics.setColor(0);
        final int boxH = 3 * lineHeight + 10;
        final int boxWidth = 160;
        // left = (176 - 160) / 2 = 8, which centres the 160 px box. It is drawn as a 100 px column
        // plus a 60 px column taken from x 52 of the sheet.
        final int left = (CANVAS_WIDTH - boxWidth) / 2;
        drawClipped(graphics, diagImage, 0, 0, 100, 40, left, y);
        drawClipped(graphics, diagImage, 52, 0, 60, 40, left + 100, y);
        // The bottom band always ends at source row 94, the bottom of the sheet. For example,
        // lineHeight 12 gives boxH 46, so 6 rows are read from y 88.
        drawClipped(graphics, diagImage, 0, 94 - (boxH - 40), 100, boxH - 40, left, y + 40);
        drawClipped(graphics, diagImage, 52, 94 - (boxH - 40), 60, boxH - 40, left + 100, y + 40);
        // A portrait value of 100 means no portrait and no pointer.
        if (portrait != 100) {
            drawClipped(graphics, iconSheet, 16, 0, 16, 16, left + boxWidth / 2 + 12, y + boxH - 2);
        }
        // Each page starts where the previous page stopped and stores its own stop point.
        // pageIndex must be at least 1.
        pageStarts[pageIndex] = (short) drawWrappedText(graphics, left + 4, y + 3, boxWidth - 8, boxH - 6, messageId, pageStarts[pageIndex - 1]);
        if (portrait != 100) {
            drawColorBox(graphics, CANVAS_WIDTH - offsetX - 50, y + boxH + 10, 42, 42, 1);
            drawCharacterFace(graphics, portrait, CANVAS_WIDTH - offsetX - 49, y + boxH + 11, 40, 40);
        }
    }
    
    void setTurnUnlock(final int slot, final byte triggerTurn, final byte flagIndex) {
        turnUnlocks[slot][0] = triggerTurn;
        turnUnlocks[slot][1] = flagIndex;
        unlocked[flagIndex] = false;
    }
    
    void setUnlocked(final int index, final boolean value) {
        unlocked[index] = value;
    }
    
    void markSpent(final int x, final int y) {
        final int found = findUnitIndex(x, y);
        if (found != -1 && found < unitCount) {
            unitData[found][4] = 2;
        }
    }
    
    public void addCutsceneEntry(final int actorUnit, final int partnerUnit, final byte partnerEffect, final byte unlockFlag) {
        ++lastCutsceneRow;
        // Raised first from the -1 that resetState leaves, so entries fill rows 0..9 in order.
        cutsceneTable[lastCutsceneRow][0] = actorUnit;
        cutsceneTable[lastCutsceneRow][1] = partnerUnit;
        cutsceneTable[lastCutsceneRow][2] = partnerEffect;
        cutsceneTable[lastCutsceneRow][3] = unlockFlag;
        cutsceneTable[lastCutsceneRow][4] = 1;
    }
    
    public void moveUnit(int x, int y, final int dir, final int dist) {
        final int found = findUnitIndex(x, y);
        if (found >= 0) {
            // 2 moves up, 4 left and 6 right. Any other value moves down.
            if (dir == 2) {
                y -= dist;
            }
            else if (dir == 4) {
                x -= dist;
            }
            else if (dir == 6) {
                x += dist;
            }
            else {
                y += dist;
            }
            unitData[found][5] = (byte)x;
            unitData[found][6] = (byte)y;
        }
    }
    
    // roster[0] holds the number of queued units
    public void queueUnit(final int index) {
        // The flag is set even when the unit is already queued. The list itself holds no
        // duplicates and at most 24 entries.
        unitData[index][28] = 1;
        for (int i = 1; i <= roster[0]; ++i) {
            if (roster[i] == index) {
                return;
            }
        }
        roster[++roster[0]] = (byte)index;
    }
    
    public void dequeueUnit(final int index) {
        for (int i = 1; i <= roster[0]; ++i) {
            if (roster[i] == index) {
                --roster[0];
                // Later entries shift one place left to close the gap.
                for (int j = i; j <= roster[0]; ++j) {
                    roster[j] = roster[j + 1];
                }
            }
        }
        // The flag is cleared even if the unit was not in the list.
        unitData[index][28] = 0;
    }
    
    public void requestMenu() {
        screenMode = 52;
    }
    
    public void requestRestart() {
        screenMode = 51;
        stateTimer = 0;
    }
    
    public void giveItem(final int item, final int x, final int y) {
        activeUnit = findUnitIndex(x, y);
        if (activeUnit >= 0) {
            screenMode = 45;
            currentItem = item;
            stateTimer = 0;
        }
    }
    
    void placeTile(final int tile, final int tileX, final int tileY) {
        // The value passes through a byte, so only -128..127 survive unchanged.
        mapGrid[tileX][tileY] = (short)(byte)tile;
        for (int i = 0; i < 3; ++i) {
            // A zero tile marks a free record. When all three are in use, nothing is recorded.
            if (tileOverrides[i][0] == 0) {
                tileOverrides[i][0] = tile;
                tileOverrides[i][1] = tileX;
                tileOverrides[i][2] = tileY;
                break;
            }
        }
    }
    
    void setInShop(final boolean shop) {
        inShop = shop;
        if (!inShop && actingIndex == 0) {
            centerView(unitData[0][5], unitData[0][6]);
        }
    }
    
    public void addUnit(final int index, final int x, final int y) {
        if (findUnitIndex(x, y) != -1) {
            return;
        }
        // Only a queued unit adds to startPositionCount and activeCount.
        if (unitData[index][28] == 1) {
            ++startPositionCount;
            ++activeCount;
        }
        unitRowOfType[index] = (byte)index;
        // Only indices below 25 have flags and are positioned. They go on side 0 with [8] refilled.
        if (index < 25) {
            deploySelected[index] = true;
            scriptPlaced[index] = true;
            unitData[index][0] = (byte)index;
            unitData[index][4] = 1;
            unitData[index][5] = (byte)x;
            unitData[index][6] = (byte)y;
            unitData[index][7] = 0;
            unitData[index][26] = 1;
            unitData[index][8] = unitData[index][9];
        }
    }
    
    void deactivateUnit(final int id) {
        for (int i = 0; i < unitCount; ++i) {
            // This matches by type in column 0, not by row, and clears every match.
            if (unitData[i][0] == id) {
                unitData[i][4] = 0;
            }
        }
    }
    
    boolean removeUnitItem(final int unit, final int itemToRemove) {
        // Only the first matching slot is cleared, with its paired value zeroed.
        for (int i = 17; i <= 20; ++i) {
            if (unitData[unit][i] == itemToRemove) {
                unitData[unit][i] = -1;
                unitData[unit][i + 4] = 0;
                return true;
            }
        }
        return false;
    }
    
    void initDefaultUnit() {
        if (currentGroup == 0) {
            unitData[31][10] = 6;
            unitData[31][11] = 4;
            unitData[31][12] = 4;
        }
    }
    
    public boolean isUnlocked(final byte index, final boolean value) {
        if (unlocked[index] == value) {
            return true;
        }
        return false;
    }
    
    public boolean isUnitAt(final int type, final int x, final int y) {
        final int found = findUnitIndex(x, y);
        if (found >= 0 && unitData[found][0] == type && unitData[found][4] == 1) {
            return true;
        }
        return false;
    }
    
    public boolean hasFriendlyInRange(final int x1, final int y1, final int x2, final int y2) {
        // The bounds are inclusive on both axes.
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                final int found = findUnitIndex(x, y);
                if (found != -1 && unitData[found][7] == 0 && unitData[found][4] == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean hasEnemyInRange(final int x1, final int y1, final int x2, final int y2) {
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                final int found = findUnitIndex(x, y);
                if (found != -1 && unitData[found][7] == 2 && unitData[found][4] == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean hasNeutralInRange(final int x1, final int y1, final int x2, final int y2) {
        for (int x = x1; x <= x2; ++x) {
            for (int y = y1; y <= y2; ++y) {
                final int found = findUnitIndex(x, y);
                if (found != -1 && unitData[found][7] == 1 && unitData[found][4] == 1) {
                    return true;
                }
            }
        }
        return false;
    }
    
    public boolean isRemoved(final int id) {
        for (int i = 0; i < unitCount; ++i) {
            if (unitData[i][0] == id && unitData[i][4] == 0) {
                return true;
            }
        }
        return false;
    }
    
    public boolean isSlotFree(final int slot) {
        if (unitData[25 + slot][4] == 0) {
            return true;
        }
        return false;
    }
    
    // element 0 of each list holds its length
    void buildUnitLists() {
        // The lists are rebuilt from scratch. Neutral and non-active units are left out, so at
        // most 19 friendly and 59 enemy entries fit.
        enemyUnits[0] = 0;
        friendlyUnits[0] = 0;
        for (int i = 0; i < unitCount; ++i) {
            if (unitData[i][4] == 1) {
                if (unitData[i][7] == 0) {
                    ++friendlyUnits[0];
                    friendlyUnits[friendlyUnits[0]] = i;
                }
                else if (unitData[i][7] == 2) {
                    ++enemyUnits[0];
                    enemyUnits[enemyUnits[0]] = i;
                }
            }
        }
    }
    
    public boolean noEnemiesLeft() {
        for (int i = 0; i < unitCount; ++i) {
            if (unitData[i][4] == 1 && unitData[i][7] == 2) {
                return false;
            }
        }
        return true;
    }
    
    void startNextLevel() {
        ++currentGroup;
        gold += 1000 + randomInt(1000);
        // The gold is capped at 65535, the 16-bit unsigned maximum.
        if (gold > 65535) {
            gold = 65535;
        }
        // Rows 0..24 get [8] refilled from [9] before the level restarts.
        for (int i = 0; i < 25; ++i) {
            unitData[i][8] = unitData[i][9];
        }
        startLevel();
    }
    
    void drawEffectTiles(final Graphics graphics, final int sweepMode) {
        int frame = 5;
        if (effectSheet == null) {
            effectSheet = loadImage("/res/images/eff.png");
        }
        // The <= bound draws one extra row and column to cover a partial edge tile.
        for (int row = 0; row <= viewHeight / TILE_SIZE; ++row) {
            for (int col = 0; col <= viewWidth / TILE_SIZE; ++col) {
                if (sweepMode == 1) {
                    // Column col shows frame col + 5 - stateTimer. Only frames 0..3 are animated,
                    // so a four-column band moves right as stateTimer grows. Mode 2 mirrors it
                    // from the right edge.
                    frame = 5 + col - stateTimer;
                }
                else if (sweepMode == 0 || sweepMode == 3) {
                    frame = 5;
                }
                else if (sweepMode == 2) {
                    frame = 5 + (viewWidth / TILE_SIZE - col) - stateTimer;
                }
                // Any frame outside 0..3 falls back to frame 5.
                if (frame < 0 || frame > 3) {
                    frame = 5;
                }
                drawClipped(graphics, effectSheet, 16 * frame, 0, 16, 16, TILE_SIZE * col + offsetX, TILE_SIZE * row + offsetY);
            }
        }
    }
    
    void drawWeaponPanel(final Graphics graphics, final int slot) {
        final int panelX = 45;
        final int panelY = 63;
        drawColorBox(graphics, panelX, panelY, 85, 71, 1);
        int row = 0;
        for (int i = 0; i <= 3; ++i) {
            // Only slots with an id >= 0 and itemData[id][2] > 0 are listed. Rows advance only for
            // listed slots.
            if (unitData[activeUnit][17 + i] >= 0 && itemData[unitData[activeUnit][17 + i]][2] > 0) {
                final byte item = unitData[activeUnit][17 + i];
                drawClipped(graphics, itemIconSheet, 16 * itemData[item][1], 0, 16, 16, panelX + 2, panelY + 17 * row + 2);
                // The marker shows on slot [25] only when the unit can use that item.
                if (unitData[activeUnit][25] == i && itemData[unitData[activeUnit][17 + i]][2] > 0 && canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
                    drawClipped(graphics, iconSheet, 80, 16, 9, 10, panelX + 9, panelY + 17 * row + 8);
                }
                boolean unusable;
                if (!canUseItem(activeUnit, item) && itemData[item][2] != 0) {
                    unusable = true;
                }
                else {
                    unusable = false;
                }
                drawNameLabel(graphics, itemData[item][0] + 38, panelX + 20, panelY + 17 * row + 6, unusable);
                // Item 8 shows an icon instead of its number.
                if (item != 8) {
                    drawNumber(graphics, panelX + 46 + 20 + getNumberOffset(unitData[activeUnit][21 + i]), panelY + 17 * row + 6, unitData[activeUnit][21 + i]);
                }
                else {
                    drawClipped(graphics, iconSheet, 0, 62, 16, 10, panelX + 46 + 20, panelY + 17 * row + 6);
                }
                ++row;
            }
        }
        int power = unitData[activeUnit][10];
        // Guard starts at twice [11] + [12]. For example, 3 and 4 give 14.
        int guard = 2 * (unitData[activeUnit][12] + unitData[activeUnit][11]);
        for (int i = 0; i <= 4; ++i) {
            // itemData[6..15] holds five (code, value) pairs. Code 8 adds to power and code 9 to
            // guard. For example, a pair (9, 2) turns guard 14 into 16.
            if (itemData[unitData[activeUnit][17 + usableSlots[slot]]][6 + 2 * i] == 8) {
                power += itemData[unitData[activeUnit][17 + usableSlots[slot]]][6 + 2 * i + 1];
            }
            if (itemData[unitData[activeUnit][17 + usableSlots[slot]]][6 + 2 * i] == 9) {
                guard += itemData[unitData[activeUnit][17 + usableSlots[slot]]][6 + 2 * i + 1];
            }
        }
        drawColorBox(graphics, CANVAS_WIDTH - offsetX - 53, CANVAS_HEIGHT - offsetY - 32, 52, 31, 1);
        drawClipped(graphics, labelImage, 975, 0, 22, 13, CANVAS_WIDTH - offsetX - 53 + 2, CANVAS_HEIGHT - offsetY - 32 + 2);
        drawClipped(graphics, labelImage, 997, 0, 22, 13, CANVAS_WIDTH - offsetX - 53 + 2, CANVAS_HEIGHT - offsetY - 32 + 16);
        drawNumber(graphics, CANVAS_WIDTH - offsetX - 53 + 29 + getNumberOffset(power), CANVAS_HEIGHT - offsetY - 32 + 4, power);
        drawNumber(graphics, CANVAS_WIDTH - offsetX - 53 + 29 + getNumberOffset(guard), CANVAS_HEIGHT - offsetY - 32 + 18, guard);
        // The cursor uses the slot number, while listed rows skip hidden slots.
        drawCursor(graphics, panelX - 10, panelY + 17 * slot + 3);
    }

    /**
     * 画范围
     */
    void drawAttackRange(Graphics g, int centerX, int centerY) {
        // The loop runs ±9 because the upper bound is one decimal digit, so no cell can be more
        // than 9 steps away.
        for (int deltaX = -9; deltaX <= 9; deltaX++) {
            for (int deltaY = -9; deltaY <= 9; deltaY++) {
                // The test uses Manhattan distance between the tens digit (minimum) and the ones
                // digit (maximum) of attackRange. For example, 13 marks cells 1 to 3 steps away and
                // skips the centre.
                if (Math.abs(deltaX) + Math.abs(deltaY) <= attackRange % 10 && Math.abs(deltaX) + Math.abs(deltaY) >= attackRange / 10) // math.abs求绝对值
                                                                                                                  // 范围上限%10,下限/10
                    if (centerX + deltaX - baseX < viewWidth / TILE_SIZE && centerX + deltaX - baseX >= 0
                            && centerY + deltaY - baseY < viewHeight / TILE_SIZE
                            && centerY + deltaY - baseY >= 0)
                        if (itemData[chosenItem][6] == 0) {
                            // Item field 6 of the current item picks green when it is 0 and red
                            // otherwise. The next condition skips any cell that falls outside the
                            // visible map window.
                            g.setColor(0, 255, 0);
                            g.drawRect(offsetX + TILE_SIZE * (centerX + deltaX - baseX) + 1, offsetY + TILE_SIZE * (centerY + deltaY - baseY) + 1,
                                    14, 14);
                        } else {
                            g.setColor(255, 0, 0);
                            g.drawRect(offsetX + TILE_SIZE * (centerX + deltaX - baseX) + 1, offsetY + TILE_SIZE * (centerY + deltaY - baseY) + 1,
                                    14, 14);

                        }
            }
        }
    }

    /**
     * 求余数
     */
    int wobbleOffset(int frameStep, int i) {
        // With i = 4 and f from 0 up, this gives 0,1,2,3,0 and then repeats every 5. m = f % 5 is
        // returned unless m == i, which gives i - 4. f = -1 gives -1.
        return (frameStep % (i + 1) - 2 * (frameStep % (i + 1) / i) * (frameStep % (i + 1) - (i - 2)));
    }

    /**
     * 攻防界面
     */
    void drawCombatForecast(Graphics g, int cursorTileX, int cursorTileY) {
        int forecastX = 48;
        int forecastY = 49;
        if (forecastPanelImage == null) {
            forecastPanelImage = loadImage("/res/images/fight1.png");
        }
        // The fight panel is 80x110 at (48,49). Every other offset in this method is relative to
        // that corner.
        drawClipped(g, forecastPanelImage, 0, 0, 80, 110, forecastX, forecastY);
        // Name strips are 11 px tall, so the characterData field selects the row.
        drawClipped(g, nameImage, 0, 11 * characterData[unitData[activeUnit][0]][0], 40, 11, forecastX + 35 + getNameOffset(characterData[unitData[activeUnit][0]][0]),
                forecastY + 6);

        // When attackItemEffect is 1 the icon blinks, showing on one frame in four.
        if (attackItemEffect == 1) {
            if (frameCounter % 4 == 0)
                drawClipped(g, itemIconSheet, 16 * itemData[chosenItem][1], 0, 16, 16, forecastX + 3, forecastY + 2);
        } else {
            drawClipped(g, itemIconSheet, 16 * itemData[chosenItem][1], 0, 16, 16, forecastX + 3, forecastY + 2);
        }
        if (attackAdvantage == 1)
            drawClipped(g, iconSheet, 10 * (frameCounter / 2 % 2), 16, 10, 10, forecastX + 15, forecastY + 10);
        if (counterAdvantage == 1)
            drawClipped(g, iconSheet, 20 + 10 * (frameCounter / 2 % 2), 16, 10, 10, forecastX + 15, forecastY + 10);
        drawNumber(g, forecastX + 57 + getNumberOffset(unitData[activeUnit][8]), forecastY + 25, unitData[activeUnit][8]);
        drawNumber(g, forecastX + 57 + getNumberOffset(attackDamage), forecastY + 41, attackDamage);
        // The x offset uses wobbleOffset(t) and the y offset uses wobbleOffset(t-1), so the two jitters are one step
        // out of phase.
        if (attackerStrikesTwice == 1)
            drawClipped(g, iconSheet, 140, 16, 13, 10, forecastX + 74 + wobbleOffset(frameCounter / 2, 4),
                    forecastY + 42 + wobbleOffset(frameCounter / 2 - 1, 4) - 1);
        drawNumber(g, forecastX + 57 + getNumberOffset(attackHitChance), forecastY + 57, attackHitChance);
        drawNumber(g, forecastX + 57 + getNumberOffset(attackCritChance), forecastY + 73, attackCritChance);
        drawClipped(g, nameImage, 0, 11 * characterData[unitData[targetIndex][0]][0], 40, 11, forecastX + 14 + getNameOffset(characterData[unitData[targetIndex][0]][0]),
                forecastY + 92);
        if (canCounter == 1) {
            if (counterItemEffect == 1) {
                // When counterItemEffect is 1 the defender icon blinks, showing on every second frame.
                if (frameCounter % 2 == 0)
                    drawClipped(g, itemIconSheet, 16 * itemData[defenderItem][1], 0, 16, 16, forecastX + 57, forecastY + 90);
            } else {
                drawClipped(g, itemIconSheet, 16 * itemData[defenderItem][1], 0, 16, 16, forecastX + 57, forecastY + 90);
            }

            if (attackAdvantage == 1)
                drawClipped(g, iconSheet, 20 + 10 * (frameCounter / 2 % 2), 16, 10, 10, forecastX + 69, forecastY + 98);
            if (counterAdvantage == 1)
                drawClipped(g, iconSheet, 10 * (frameCounter / 2 % 2), 16, 10, 10, forecastX + 69, forecastY + 98);

        }
        drawNumber(g, forecastX + 6 + getNumberOffset(counterDamage), forecastY + 41, counterDamage);
        if (counterStrikesTwice == 1) {
            drawClipped(g, iconSheet, 140, 16, 13, 10, forecastX + 23 + wobbleOffset(frameCounter / 2, 4), forecastY + 42 + wobbleOffset(frameCounter / 2 - 1, 4) - 1);
        }
        drawNumber(g, forecastX + 6 + getNumberOffset(counterHitChance), forecastY + 57, counterHitChance);
        drawNumber(g, forecastX + 6 + getNumberOffset(counterCritChance), forecastY + 73, counterCritChance);
        drawNumber(g, forecastX + 6 + getNumberOffset(unitData[targetIndex][8]), forecastY + 25, unitData[targetIndex][8]);
    }

    private void drawBattleHpPanel(Graphics g) {
        int shake = 0;
        int hitTick = stateTimer - 1;
        int leftUnit = activeUnit;
        int rightUnit = targetIndex;
        // The unit in leftUnit is drawn on the left. activeUnit goes left only when targetIndex's field 7 is 2.
        if (unitData[targetIndex][7] != 2) {
            leftUnit = targetIndex;
            rightUnit = activeUnit;
        }
        // This shakes the panel on timer 3, 5, 15 and 17. The 2 px step is scaled by attackMultiplier or
        // counterMultiplier when strikingSide is 1 or 2, and stays at 2 otherwise.
        if (hitTick == 2 || hitTick == 4 || hitTick == 14 || hitTick == 16) {
            shake = 2;
        }
        if (strikingSide == 1) {
            shake *= attackMultiplier;
        } else if (strikingSide == 2) {
            shake *= counterMultiplier;
        }
        int hpPanelX = 28 + shake;
        int hpPanelY;
        // The 30 px panel goes at the bottom (y = 168) while more than 3 map rows lie below
        // cursorY, and at the top otherwise.
        if (viewHeight / TILE_SIZE - cursorY > 3) {
            hpPanelY = 168 + shake;
        } else {
            hpPanelY = 20 + shake;
        }

        if (hpPanelImage == null) {
            hpPanelImage = loadImage("/res/images/fight2.png");
        }
        drawClipped(g, hpPanelImage, 0, 0, 120, 30, hpPanelX, hpPanelY);
        drawClipped(g, nameImage, 0, 11 * characterData[unitData[leftUnit][0]][0], 40, 11, hpPanelX + 16 + getNameOffset(characterData[unitData[leftUnit][0]][0]),
                hpPanelY + 3);
        // The bar and number are drawn only while HP is above 0.
        if (unitData[leftUnit][8] > 0) {
            drawHpBar(g, hpPanelX + 7, hpPanelY + 23, unitData[leftUnit][8], unitData[leftUnit][9]);
            drawNumber(g, hpPanelX + 20 + getNumberOffset(unitData[leftUnit][8]), hpPanelY + 17, unitData[leftUnit][8]);
        }
        drawClipped(g, nameImage, 0, 11 * characterData[unitData[rightUnit][0]][0], 40, 11, hpPanelX + 75 + getNameOffset(characterData[unitData[rightUnit][0]][0]),
                hpPanelY + 3);
        if (unitData[rightUnit][8] > 0) {
            drawHpBar(g, hpPanelX + 64, hpPanelY + 23, unitData[rightUnit][8], unitData[rightUnit][9]);
            drawNumber(g, hpPanelX + 80 + getNumberOffset(unitData[rightUnit][8]), hpPanelY + 17, unitData[rightUnit][8]);
        }
    }

    void drawHpBar(Graphics g, int x, int y, int value, int total) {
        // Skipping total <= 0 avoids division by zero. The full bar is 48 px, so 30 of 60 gives 24
        // px. A value above total draws past 48.
        if (total > 0) {
            g.setColor(237, 232, 0);
            g.fillRect(x, y, 48 * value / total, 2);
        }
    }

    /**
     * 移动中双方
     */
    private void drawStrikeAnimation(Graphics g, int firstAttacker, int secondAttacker) {
        // Each animation phase lasts two timer ticks: timer 1-2 is phase 0, timer 3-4 is phase 1,
        // and so on.
        int strikePhase = (stateTimer - 1) / 2;
        if (stateTimer == 0) {
            strikePhase = 0;
        }
        int firstLunge = 0;
        int firstFrame = 0;
        int secondLunge = 0;
        int secondFrame = 0;
        // firstAttacker lunges 4 px and then 8 px toward secondAttacker in phases 0 and 1, then
        // returns. firstFrame switches to the second walk frame in phases 1 and 3.
        if (strikePhase == 0) {
            firstLunge = 4;
        } else if (strikePhase == 1) {
            firstLunge = 8;
        }
        if (strikePhase == 1 || strikePhase == 3) {
            firstFrame = 1;
        }

        if (strikePhase == 6 || strikePhase == 8) {
            secondLunge = -4;
        } else if (strikePhase == 7) {
            secondLunge = -8;
        }

        if (strikePhase == 7 || strikePhase == 9) {
            secondFrame = 1;
        }

        if (strikePhase < 6) {
            // Columns are compared before rows, so a diagonal pair uses the left or right poses.
            // Source x is frame times 24 and source y is Char row times 24. Char fields 6-9 are
            // per-pose x adjustments.
            if (unitData[secondAttacker][5] > unitData[firstAttacker][5]) {
                // left
                drawUnitSprite(g, unitData[secondAttacker][7], TILE_SIZE * (unitData[secondAttacker][5] - baseX) - classData[unitData[secondAttacker][1]][8] + offsetX + secondLunge,
                        TILE_SIZE * (unitData[secondAttacker][6] - baseY) + offsetY - 8, (6 + secondFrame) * 24, unitData[secondAttacker][1] * 24);
                drawUnitSprite(g, unitData[firstAttacker][7], TILE_SIZE * (unitData[firstAttacker][5] - baseX) - classData[unitData[firstAttacker][1]][7] + offsetX + firstLunge,
                        TILE_SIZE * (unitData[firstAttacker][6] - baseY) + offsetY - 8, (4 + firstFrame) * 24, unitData[firstAttacker][1] * 24);
            } else if (unitData[secondAttacker][5] < unitData[firstAttacker][5]) {
                // right
                drawUnitSprite(g, unitData[secondAttacker][7], TILE_SIZE * (unitData[secondAttacker][5] - baseX) - classData[unitData[secondAttacker][1]][7] + offsetX - secondLunge,
                        TILE_SIZE * (unitData[secondAttacker][6] - baseY) + offsetY - 8, (4 + secondFrame) * 24, unitData[secondAttacker][1] * 24);
                drawUnitSprite(g, unitData[firstAttacker][7], TILE_SIZE * (unitData[firstAttacker][5] - baseX) - classData[unitData[firstAttacker][1]][8] + offsetX - firstLunge,
                        TILE_SIZE * (unitData[firstAttacker][6] - baseY) + offsetY - 8, (6 + firstFrame) * 24, unitData[firstAttacker][1] * 24);
            } else if (unitData[secondAttacker][6] > unitData[firstAttacker][6]) {
                // down
                drawUnitSprite(g, unitData[secondAttacker][7], TILE_SIZE * (unitData[secondAttacker][5] - baseX) - classData[unitData[secondAttacker][1]][9] + offsetX,
                        TILE_SIZE * (unitData[secondAttacker][6] - baseY) + offsetY - 8 + secondLunge, (8 + secondFrame) * 24, unitData[secondAttacker][1] * 24);
                drawUnitSprite(g, unitData[firstAttacker][7], TILE_SIZE * (unitData[firstAttacker][5] - baseX) - classData[unitData[firstAttacker][1]][6] + offsetX,
                        TILE_SIZE * (unitData[firstAttacker][6] - baseY) + offsetY - 8 + firstLunge, (2 + firstFrame) * 24, unitData[firstAttacker][1] * 24);
            } else if (unitData[secondAttacker][6] < unitData[firstAttacker][6]) {
                // up
                drawUnitSprite(g, unitData[secondAttacker][7], TILE_SIZE * (unitData[secondAttacker][5] - baseX) - classData[unitData[secondAttacker][1]][6] + offsetX,
                        TILE_SIZE * (unitData[secondAttacker][6] - baseY) + offsetY - 8 - secondLunge, (2 + secondFrame) * 24, unitData[secondAttacker][1] * 24);
                drawUnitSprite(g, unitData[firstAttacker][7], TILE_SIZE * (unitData[firstAttacker][5] - baseX) - classData[unitData[firstAttacker][1]][9] + offsetX,
                        TILE_SIZE * (unitData[firstAttacker][6] - baseY) + offsetY - 8 - firstLunge, (8 + firstFrame) * 24, unitData[firstAttacker][1] * 24);
            }
        }
    }

    /**
     * 体力
     */
    void drawExpGauge(Graphics g, int expPoints) {
        int expBoxX = 43;
        int expBoxY = 95;
        drawColorBox(g, expBoxX, expBoxY, 90, 18, 1);
        drawClipped(g, iconSheet, 80, 16, 10, 10, expBoxX + 4, expBoxY + 4);
        drawNumber(g, expBoxX + 4 + 10 + 1 + getNumberOffset(expPoints), expBoxY + 4, expPoints);
        g.setColor(0);
        g.drawRect(expBoxX + 35, expBoxY + 7 + 1, 49, 3);
        g.setColor(64, 0, 0);
        g.fillRect(expBoxX + 35, expBoxY + 7 + 1, 49, 3);
        // 50 px corresponds to expPoints 100, plus 3 px of border. For example, expPoints 40 gives a width of
        // 23. expPoints above 100 overruns the 49 px track.
        if (expPoints > 0) {
            g.setColor(64, 0, 0);
            g.drawRect(expBoxX + 33, expBoxY + 8 - 1, 50 * expPoints / 100 + 3, 5);
            g.setColor(247, 199, 8);
            g.fillRect(expBoxX + 33, expBoxY + 8 - 1, 50 * expPoints / 100 + 3, 5);
        }

    }

    /**
     * 放入空闲的物品栏
     */
    boolean addItemToFreeSlot(int recipient, int addedItem, int addedCount) {
        // The first empty slot (-1) among fields 17-20 gets the item, and its count goes 4 fields
        // later. If all four are full, it returns false and nothing changes.
        for (int i = 17; i <= 20; i++) {
            if (unitData[recipient][i] == -1) {
                unitData[recipient][i] = (byte) addedItem;
                // addedCount == 0 means the item's default count from Item field 4 is used.
                if (addedCount == 0)
                    unitData[recipient][i + 4] = itemData[addedItem][4];
                else
                    unitData[recipient][i + 4] = (byte) addedCount;
                return true;
            }
        }
        return false;
    }

    /**
     * 状态
     */
    void drawUnitStats(Graphics g, int statUnit, int highlightedStat) {
        int statsX = 37;
        int statsY = 61;
        drawColorBox(g, statsX, statsY, 102, 17, 1);
        drawClipped(g, nameImage, 0, 11 * characterData[unitData[statUnit][0]][0], 30, 11, statsX + 10 + getNameOffset(characterData[unitData[statUnit][0]][0]),
                statsY + 3);
        // The header box changes by screen mode: modes 31 and 38 show field 3, and modes 33 and 54
        // show a name.
        if (screenMode == 31 || screenMode == 38) {
            drawClipped(g, iconSheet, 60, 16, 16, 10, statsX + 50 + 1, statsY + 3);
            drawNumber(g, statsX + 50 + 21 + getNumberOffset(unitData[statUnit][3]), statsY + 3, unitData[statUnit][3]);
        } else if (screenMode == 33 || screenMode == 54) {
            if (statUnit == 0)
                drawNameLabel(g, 128, statsX + 50 + 5, statsY + 3, false);
            else
                drawClipped(g, nameImage, 0, 1166 + 11 * classData[unitData[statUnit][1]][1], 40, 11,
                        statsX + 50 + getNameOffset(100 + classData[unitData[statUnit][1]][1]), statsY + 3);
        }

        statsY += 20;
        drawColorBox(g, statsX, statsY, 102, 65, 1);
        statsY++;
        statsX++;

        // Fields 9-12 fill the left column and fields 13-16 the right column, with rows 15 px
        // apart. The icon at 117 + 13k labels field 10 + k.
        drawClipped(g, iconSheet, 40, 16, 16, 10, statsX + 3, statsY + 5);
        drawNumber(g, statsX + 6 + 16 + getNumberOffset(unitData[statUnit][9]), statsY + 5, unitData[statUnit][9]);
        drawClipped(g, labelImage, 117, 0, 13, 13, statsX + 4, statsY + 3 + 15 * 1);
        drawNumber(g, statsX + 6 + 16 + getNumberOffset(unitData[statUnit][10]), statsY + 4 + 15 * 1, unitData[statUnit][10]);
        drawClipped(g, labelImage, 117 + 13, 0, 13, 13, statsX + 4, statsY + 3 + 15 * 2);
        drawNumber(g, statsX + 6 + 16 + getNumberOffset(unitData[statUnit][11]), statsY + 4 + 15 * 2, unitData[statUnit][11]);
        drawClipped(g, labelImage, 117 + 13 + 13, 0, 13, 13, statsX + 4, statsY + 3 + 15 * 3);
        drawNumber(g, statsX + 6 + 16 + getNumberOffset(unitData[statUnit][12]), statsY + 4 + 15 * 3, unitData[statUnit][12]);

        // 右侧
        drawClipped(g, labelImage, 117 + 13 + 13 + 13, 0, 13, 13, statsX + 52, statsY + 3 + 15 * 0);
        drawNumber(g, statsX + 69 + getNumberOffset(unitData[statUnit][13]), statsY + 4 + 15 * 0, unitData[statUnit][13]);
        drawClipped(g, labelImage, 117 + 13 + 13 + 13 + 13, 0, 13, 13, statsX + 52, statsY + 3 + 15 * 1);
        drawNumber(g, statsX + 69 + getNumberOffset(unitData[statUnit][14]), statsY + 4 + 15 * 1, unitData[statUnit][14]);
        drawClipped(g, labelImage, 117 + 13 + 13 + 13 + 13 + 13, 0, 13, 13, statsX + 52, statsY + 3 + 15 * 2);
        drawNumber(g, statsX + 69 + getNumberOffset(unitData[statUnit][15]), statsY + 4 + 15 * 2, unitData[statUnit][15]);
        drawClipped(g, labelImage, 117 + 13 + 13 + 13 + 13 + 13 + 13, 0, 13, 13, statsX + 52, statsY + 3 + 15 * 3);
        drawNumber(g, statsX + 69 + getNumberOffset(unitData[statUnit][16]), statsY + 4 + 15 * 3, unitData[statUnit][16]);

        // Cursor position: 0-3 is the left column, 4-7 the right column and 8 the header box. A
        // negative value draws no cursor.
        if (highlightedStat >= 0) {
            if (highlightedStat < 4) {
                drawClipped(g, iconSheet, 10 * (frameCounter % 2), 16, 10, 10, statsX + 1 + 38, statsY + 4 + 15 * highlightedStat);
            } else if (highlightedStat < 8) {
                drawClipped(g, iconSheet, 10 * (frameCounter % 2), 16, 10, 10, statsX + 86, statsY + 4 + 15 * (highlightedStat - 4));
            } else if (highlightedStat == 8) {
                drawClipped(g, iconSheet, 10 * (frameCounter % 2), 16, 10, 10, statsX + 86, statsY - 20 + 2);
            }
        }

    }

    /**
     * 卡片信息
     */
    private void drawItemEffect(Graphics g, int usedItem) {
        int effectBoxX = 58;
        int effectBoxY = 95;
        int effectBoxWidth = 60;
        int effectBoxHeight = 18;
        byte effectCode = itemData[usedItem][6];
        byte effectValue = itemData[usedItem][7];

        // Field 6 selects the layout. Values 2-7 reuse the status icon of Unit field a + 8. Other
        // values draw nothing.
        if (effectCode == 0) {
            drawColorBox(g, effectBoxX, effectBoxY, effectBoxWidth, effectBoxHeight, 1);
            drawClipped(g, iconSheet, 40, 16, 20, 10, effectBoxX + 3 + 5, effectBoxY + 4);
            drawNumber(g, effectBoxX + 4 + 16 + 1 + 6, effectBoxY + 4, -1);
            drawNumber(g, effectBoxX + 3 + 24 + 9 + getNumberOffset(effectValue), effectBoxY + 4, effectValue);

        } else if (effectCode == 1) {
            drawColorBox(g, effectBoxX, effectBoxY, effectBoxWidth, effectBoxHeight, 1);
            drawClipped(g, iconSheet, 20, 16, 20, 10, effectBoxX + 3 + 5, effectBoxY + 4);
            drawNumber(g, effectBoxX + 6 + 16 + 1, effectBoxY + 4, -1);
            drawNumber(g, effectBoxX + 7 + 24 + getNumberOffset(effectValue), effectBoxY + 4, effectValue);
            drawClipped(g, iconSheet, 10 * (frameCounter % 2), 16, 10, 10, effectBoxX + 3 + 45, effectBoxY + 5);
        } else if (effectCode <= 7) {
            drawColorBox(g, effectBoxX, effectBoxY, effectBoxWidth, effectBoxHeight, 1);
            drawClipped(g, labelImage, 117 + 13 * (effectCode - 2), 0, 13, 13, effectBoxX + 3 + 4, effectBoxY + 3);
            drawNumber(g, effectBoxX + 3 + 3 + 16, effectBoxY + 4, -1);
            drawNumber(g, effectBoxX + 3 + 2 + 24 + getNumberOffset(effectValue), effectBoxY + 4, effectValue);
            drawClipped(g, iconSheet, 10 * (frameCounter % 2), 16, 10, 10, effectBoxX + 3 + 45, effectBoxY + 5);
        }

    }

    /**
     * 攻防
     */
    private void drawStorageMenu(Graphics g, int cursorRow) {
        int upArrowFactor = 0;
        int downArrowFactor = 0;

        g.setColor(0);
        // Clears the full 176x208 screen before the boxes are drawn.
        g.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        int storageX = 38;
        int storageY = 47;

        drawColorBox(g, storageX, storageY, 100, 43, 1);
        drawColorBox(g, storageX, storageY, 26, 43, 1);

        drawClipped(g, labelImage, 1176, 0, 13, 13, storageX + 6, storageY + 6);
        drawClipped(g, labelImage, 1189, 0, 13, 13, storageX + 6, storageY + 23);
        // In mode 11 the cursor follows step over two rows 17 px apart. Modes 12 and 13 keep a
        // fixed marker on their own row.
        if (screenMode == 11)
            drawCursor(g, storageX - 10, storageY + 8 + listCursor * 17);
        else if (screenMode == 12)
            drawCursorSprite(g, storageX - 10, storageY + 8 + 17);
        else if (screenMode == 13)
            drawCursorSprite(g, storageX - 10, storageY + 8);
        storageX += 25;
        drawClipped(g, nameImage, 0, 11 * characterData[unitData[activeUnit][0]][0], 40, 11, storageX + 22 + getNameOffset(characterData[unitData[activeUnit][0]][0]),
                storageY + 2);
        storageY += 14;
        drawColorBox(g, storageX, storageY, 75, 18, 1);
        for (int i = 17; i <= 20; i++) {
            if (unitData[activeUnit][i] != -1)
                drawClipped(g, itemIconSheet, 16 * itemData[unitData[activeUnit][i]][1], 0, 16, 16, storageX + 4 + 17 * (i - 17), storageY + 1);
        }

        storageX += 7;
        storageY += 16;

        drawNumber(g, storageX + 9 + 2 * getNumberOffset(inventory[0]), storageY + 2, inventory[0]);
        drawNumber(g, storageX + 25, storageY + 2, -4);
        drawNumber(g, storageX + 33, storageY + 2, 40);

        storageX = 38;
        storageY += 14;

        drawColorBox(g, storageX, storageY, 100, 68, 1);

        if (screenMode == 12) {
            // With four or fewer entries there is no scrolling, and the cursor is clamped to the
            // last entry or to 0.
            if (inventory[0] <= 4) {
                upArrowFactor = -1;
                downArrowFactor = -1;
                if (cursorRow >= inventory[0]) {
                    cursorRow = listCursor = inventory[0] - 1;
                }
                if (cursorRow < 0) {
                    listCursor = 0;
                    cursorRow = 0;
                }
            } else {
                // A cursor of 4 or more, or below 0, means it moved past the bottom or top row (left
                // and right move it by 4). The window scrolls one entry if it can, and the cursor
                // is held on the edge row.
                if (cursorRow >= 4) {
                    if (itemListScroll + 4 < inventory[0])
                        itemListScroll++;
                    listCursor = 3;
                    cursorRow = 3;
                } else if (cursorRow < 0) {
                    if (itemListScroll > 0)
                        itemListScroll--;
                    listCursor = 0;
                    cursorRow = 0;
                }
                // upArrowFactor and downArrowFactor become 1 when entries are hidden above or below.
                // They multiply the arrow coordinates.
                if (itemListScroll > 0) {
                    upArrowFactor = 1;
                }
                if (itemListScroll + 4 < inventory[0]) {
                    downArrowFactor = 1;
                }
            }

            // At most four rows are shown, and drawing stops after entry inventory[0].
            for (int i = 1; i + itemListScroll <= inventory[0]; i++) {
                if (i > 4)
                    break;
                if (inventory[i + itemListScroll] < 0) {
                    continue;
                }
                drawClipped(g, itemIconSheet, 16 * itemData[inventory[i + itemListScroll]][1], 0, 16, 16, storageX + 3, storageY + 16 * (i - 1) + 2);
                boolean unusable = false;
                if (canUseItem(activeUnit, inventory[i + itemListScroll]) == false) {
                    unusable = true;
                }
                // Items 50 and 51 are never greyed out, even when canUse rejects them.
                if (inventory[i + itemListScroll] == 50 || inventory[i + itemListScroll] == 51) {
                    unusable = false;
                }
                drawNameLabel(g, 38 + itemData[inventory[i + itemListScroll]][0], storageX + 21, storageY + 16 * (i - 1) + 5, unusable);
                // The stored count is clamped to the item's cap in Item field 4, so drawing also
                // writes to inventoryUses.
                if (inventoryUses[i + itemListScroll] > itemData[inventory[i + itemListScroll]][4]) {
                    inventoryUses[i + itemListScroll] = itemData[inventory[i + itemListScroll]][4];
                }
                // Item 8 shows a fixed glyph instead of its count.
                if (inventory[i + itemListScroll] == 8)
                    drawClipped(g, iconSheet, 0, 62, 16, 10, storageX + 47 + 32, storageY + 16 * (i - 1) + 5);
                else
                    drawNumber(g, storageX + 47 + 32 + getNumberOffset(inventoryUses[i + itemListScroll]), storageY + 16 * (i - 1) + 5,
                            inventoryUses[i + itemListScroll]);
            }
            drawCursor(g, storageX - 10, storageY + 16 * cursorRow + 3);
            drawMoveArrows(g, upArrowFactor * 88, upArrowFactor * (storageY + 4), downArrowFactor * 88, downArrowFactor * (storageY + 64), 2);
        }

        else if (screenMode == 13) {
            for (int i = 0; i <= 3; i++) {
                // Empty slots leave their row blank, so each row stays matched to its slot.
                if (unitData[activeUnit][17 + i] < 0) {
                    continue;
                }
                drawClipped(g, itemIconSheet, 16 * itemData[unitData[activeUnit][17 + i]][1], 0, 16, 16, storageX + 3, storageY + 16 * i + 2);
                boolean unusable = false;
                if (canUseItem(activeUnit, unitData[activeUnit][17 + i]) == false) {
                    unusable = true;
                }
                if (unitData[activeUnit][17 + i] == 50 || unitData[activeUnit][17 + i] == 51) {
                    unusable = false;
                }
                drawNameLabel(g, 38 + itemData[unitData[activeUnit][17 + i]][0], storageX + 21, storageY + 16 * i + 5, unusable);
                // The count in the unit's own slot is clamped to the Item field 4 cap, the same
                // way as inventoryUses above.
                if (unitData[activeUnit][17 + i + 4] > itemData[unitData[activeUnit][17 + i]][4]) {
                    unitData[activeUnit][17 + i + 4] = itemData[unitData[activeUnit][17 + i]][4];
                }

                if (unitData[activeUnit][17 + i] == 8)
                    drawClipped(g, iconSheet, 0, 62, 16, 10, storageX + 47 + 32, storageY + 16 * i + 5);
                else
                    drawNumber(g, storageX + 47 + 32 + getNumberOffset(unitData[activeUnit][17 + i + 4]), storageY + 16 * i + 5,
                            unitData[activeUnit][17 + i + 4]);
            }
            drawCursor(g, storageX - 10, storageY + 16 * cursorRow + 3);
        }
    }

    private void drawUnitPanel(Graphics graphics, int cursorRow) {
        int upArrow = 0;
        int downArrow = 0;

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Centres a 100 x 114 panel, so it starts at x 38, y 47.
        int x = CANVAS_WIDTH / 2 - 100 / 2;
        int y = CANVAS_HEIGHT / 2 - 114 / 2;

        drawColorBox(graphics, x, y, 50 * 2, 43, 1);

        drawColorBox(graphics, x, y, 13 * 2, 43, 1);
        drawClipped(graphics, labelImage, 0, 0, 13, 13, x + 6, y + 6);
        drawClipped(graphics, labelImage, 13, 0, 13, 13, x + 6, y + 6 + 17);

        if (screenMode == SCREENMODE_SHOP) {
            drawCursor(graphics, x - 10, y + 8 + 17 * listCursor);
        } else if (screenMode == SCREENMODE_SHOP_BUY) {
            drawCursorSprite(graphics, x - 10, y + 8);
        } else if (screenMode == SCREENMODE_SHOP_SELL) {
            drawCursorSprite(graphics, x - 10, y + 8 + 17);
        }

        // name of unit
        x += 25;
        drawNameLabel(graphics, characterData[unitData[activeUnit][0]][0], x + 11 + 11 + getNameOffset(characterData[unitData[activeUnit][0]][0]), y + 2, false);
        // equipped items
        y += 14;
        drawColorBox(graphics, x, y, 25 * 3, 18, 1);

        for (int slot = 17; slot <= 20; slot++) {
            if (unitData[activeUnit][slot] != -1) {
                drawClipped(graphics, itemIconSheet, TILE_SIZE * itemData[unitData[activeUnit][slot]][1], 0, TILE_SIZE, TILE_SIZE, x + 4 + (TILE_SIZE + 1) * (slot - 17), y + 1);
            }
        }

        x += 7;
        y += 16;

        // Right-aligns the number 8 px per extra digit. For example, 345 shifts 16 px and is drawn
        // at x + 33.
        int digitWidth = 0; // align the number to the right

        if (gold >= 10) {
            digitWidth += 8; // need another spot
        }

        if (gold >= 100) {
            digitWidth += 8; // need another spot
        }

        if (gold >= 1000) {
            digitWidth += 8;
        }

        if (gold >= 10000) {
            digitWidth += 8;
        }

        // The clamp writes back into gold, so later frames and saves also see 99999.
        if (gold >= 100000) {
            gold = 99999;
        }

        drawNumber(graphics, x + 49 - digitWidth, y + 2, gold);
        drawClipped(graphics, iconSheet, 32 * 5 + 3, TILE_SIZE, 10, 10, x + 57, y + 2);

        int listX = CANVAS_WIDTH / 2 - 100 / 2;
        y += 14;

        drawColorBox(graphics, listX, y, 50 * 2, TILE_SIZE * 4 + 4, 1);

        if (screenMode == SCREENMODE_SHOP_BUY) {
            // shopItems[group][0] is the entry count and entries follow from index 1. With four
            // or fewer entries nothing scrolls and sel is kept inside the list.
            if (shopItems[currentGroup][0] <= 4) {
                upArrow = -1;
                downArrow = -1;

                if (cursorRow >= shopItems[currentGroup][0]) {
                    cursorRow = listCursor = shopItems[currentGroup][0] - 1;
                }

                if (cursorRow < 0) {
                    cursorRow = listCursor = 0;
                }
            } else {
                // sel of 4 or -1 means the cursor stepped past the bottom or top row. The list
                // scrolls by one and the cursor is pinned to the edge row.
                if (cursorRow == 4) {
                    if (itemListScroll + 4 < shopItems[currentGroup][0]) {
                        itemListScroll++;
                    }

                    cursorRow = listCursor = 3;
                } else if (cursorRow == -1) {
                    if (itemListScroll > 0) {
                        itemListScroll--;
                    }

                    cursorRow = listCursor = 0;
                }

                // draw arrows
                if (itemListScroll > 0) {
                    upArrow = 1;
                }

                if (itemListScroll + 4 < shopItems[currentGroup][0]) {
                    downArrow = 1;
                }
            }

            // draw items
            for (int row = 1; (row + itemListScroll <= shopItems[currentGroup][0]) && (row <= 4); row++) {
                if (shopItems[currentGroup][row + itemListScroll] >= 0) {
                    drawClipped(graphics, itemIconSheet, TILE_SIZE * itemData[shopItems[currentGroup][row + itemListScroll]][1], 0, TILE_SIZE, TILE_SIZE, listX + 3, y + TILE_SIZE * ((row - 1)) + 2);

                    boolean grayed = false;

                    if (!canUseItem(activeUnit, shopItems[currentGroup][row + itemListScroll])) {
                        grayed = true;
                    }

                    // Items 50 and 51 are never shown grayed.
                    if ((shopItems[currentGroup][row + itemListScroll] == 50) || (shopItems[currentGroup][row + itemListScroll] == 51)) {
                        grayed = false;
                    }

                    // Item name labels start at id 38.
                    drawNameLabel(graphics, 38 + itemData[shopItems[currentGroup][row + itemListScroll]][0], listX + 21, y + (TILE_SIZE) * (row - 1) + 5, grayed);

                    // The value shown is itemData byte 16 times byte 4 times 4. For example, 5 and
                    // 60 give 1200, which is shifted 24 px and drawn at listX + 63.
                    int total = itemData[shopItems[currentGroup][row + itemListScroll]][16] * itemData[shopItems[currentGroup][row + itemListScroll]][4] * 4;

                    int totalWidth = 0;

                    if (total >= 10) {
                        totalWidth += 8; // need another spot
                    }

                    if (total >= 100) {
                        totalWidth += 8; // need another spot
                    }

                    if (total >= 1000) {
                        totalWidth += 8;
                    }

                    if (total >= 10000) {
                        totalWidth += 8;
                    }

                    if (total >= 100000) {
                        totalWidth += 8;
                    }

                    // A zero total is drawn as two placeholder digits, code -2.
                    if (total == 0) {
                        drawNumber(graphics, listX + 47 + 40, y + (TILE_SIZE) * (row - 1) + 5, -2);
                        drawNumber(graphics, listX + 47 + 32, y + (TILE_SIZE) * (row - 1) + 5, -2);
                    } else {
                        drawNumber(graphics, listX + 47 + 40 - totalWidth, y + (TILE_SIZE) * (row - 1) + 5, total);
                    }
                }
            }

            drawCursor(graphics, listX - 10, y + (TILE_SIZE) * cursorRow + 3);
            // Each arrow flag multiplies that arrow's coordinates. A flag of 1 places the arrow at
            // x 88, with y + 4 for up or y + 64 for down.
            drawMoveArrows(graphics, 88 * upArrow, (y + 4) * upArrow, 88 * downArrow, (y + 64) * downArrow, 2);
        } else if (screenMode == SCREENMODE_SHOP_SELL) {
            for (int row = 0; row <= 3; row++) {
                if (unitData[activeUnit][17 + row] >= 0) {
                    drawClipped(graphics, itemIconSheet, TILE_SIZE * itemData[unitData[activeUnit][17 + row]][1], 0, TILE_SIZE, TILE_SIZE, listX + 3, y + TILE_SIZE * row + 2);

                    boolean grayed = false;

                    if (!canUseItem(activeUnit, unitData[activeUnit][17 + row])) {
                        grayed = true;
                    }

                    if ((unitData[activeUnit][17 + row] == 50) || (unitData[activeUnit][17 + row] == 51)) {
                        grayed = false;
                    }

                    drawNameLabel(graphics, 38 + itemData[unitData[activeUnit][17 + row]][0], listX + 21, y + TILE_SIZE * row + 5, grayed);

                    // For the unit's own items, the count in bytes 21 to 24 is paired with the
                    // item in bytes 17 to 20.
                    int total = unitData[activeUnit][row + 21] * itemData[unitData[activeUnit][17 + row]][16];

                    int totalWidth = 0;

                    if (total >= 10) {
                        totalWidth += 8; // need another spot
                    }

                    if (total >= 100) {
                        totalWidth += 8; // need another spot
                    }

                    if (total >= 1000) {
                        totalWidth += 8;
                    }

                    if (total >= 10000) {
                        totalWidth += 8;
                    }

                    if (total >= 100000) {
                        totalWidth += 8;
                    }

                    drawNumber(graphics, listX + 47 + 40 - totalWidth, y + TILE_SIZE * row + 5, total);

                }

                drawCursor(graphics, listX - 10, y + (TILE_SIZE) * cursorRow + 3);
            }
        }
    }

    void drawPauseMenu(Graphics graphics) {
        int width = lineHeight * 5 + 6;
        int height = lineHeight * 3 + 10;
        int x = (CANVAS_WIDTH - width) / 2;
        int y = (CANVAS_HEIGHT - height) / 2;

        // Pause menu driven by stateTimer. Tick 1 shows the prompt, tick 2 saves once, ticks 3 to
        // 9 show the result, and tick 10 onward leaves the menu.
        if (stateTimer == 1) {
            drawColorBox(graphics, x, y, width, height, 0);
            graphics.setColor(0, 0, 0);

            if (saveSlot == 0) {
                drawTextLine(graphics, 77, x, y + 5 + lineHeight, width, 1);
            } else {
                drawTextLine(graphics, 76, x, y + 5 + lineHeight, width, 1);
            }
        } else if (stateTimer == 2) {
            saveResult = false;
            // The save runs during a paint call, so the frame at tick 2 draws nothing new.
            saveResult = saveGame(saveSlot);
        } else if (stateTimer < 10) {
            drawColorBox(graphics, x, y, width, height, 0);
            graphics.setColor(0, 0, 0);

            if (!saveResult) {
                drawTextLine(graphics, 7, x, CANVAS_HEIGHT / 2 - 2 - lineHeight, width, 1);
                drawTextLine(graphics, 80, x, CANVAS_HEIGHT / 2 + 2, width, 1);
            } else {
                drawTextLine(graphics, 78, x, y + 5 + lineHeight, width, 1);
            }
        } else {
            // Slot 0 returns to the title screen after a successful save, and goes to screen mode
            // 16 after a failed one. Any other slot returns to the party menu with the cursor on
            // entry 4.
            if (saveSlot == 0) {
                if (!saveResult) {
                    screenMode = SCREENMODE_FIELD_MENU;
                } else {
                    mode = 2;
                    releaseSpriteImages();
                    loadTitleImages();
                }
            } else {
                screenMode = SCREENMODE_PARTYMENU;
                cursor = 4;
            }
        }
    }

    // lets the user choose one of three save slots
    void drawSaveSlots(Graphics graphics) {
        int rowH;
        int top;
        int left;

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Slot rows are 43 px apart, starting at y 52, so the slots sit at 52, 95 and 138.
        rowH = 17 + 9;
        top = 2 * rowH;
        left = CANVAS_WIDTH / 2 - 62 / 2;

        // slots
        for (int slot = 0; slot <= 2; slot++) {
            drawClipped(graphics, iconSheet, 0, 41 - 15, 62, 16, left, top + slot * (rowH + 17));
            drawNumber(graphics, left + 19 + 24, top + slot * (rowH + 17) + 3, slot + 1);

            if (slot == cursor) {
                drawCursor(graphics, left - 12, top + slot * (rowH + 17) + 2);
            }
        }

        drawClipped(graphics, iconSheet, 0, 42, 64, 16, CANVAS_WIDTH - 64, CANVAS_HEIGHT - 17);

        // A slot with no stored value shows a blue box with two placeholder digits.
        if (saveHeader[2 + cursor] > 0) {
            drawNumber(graphics, CANVAS_WIDTH - 40 + getNumberOffset(saveHeader[2 + cursor]), CANVAS_HEIGHT - 14, saveHeader[2 + cursor]);
        } else {
            graphics.setColor(0, 0, 236);
            graphics.fillRect(CANVAS_WIDTH - 58, CANVAS_HEIGHT - 14, 50, 10);

            drawNumber(graphics, CANVAS_WIDTH - 40, CANVAS_HEIGHT - 14, -2);
            drawNumber(graphics, CANVAS_WIDTH - 30, CANVAS_HEIGHT - 14, -2);
        }
    }

    void drawHighlight(Graphics graphics) {
        if (screenMode == SCREENMODE_SCRIPT && battleDone) {
            drawDialogBox(graphics, 32, offsetY, dialogPortrait, messageTextId);
        }
    }

    void drawWorld(Graphics graphics) {
        // map/ transition
        scrollAndDrawMap(graphics);

        // render unit
        drawUnits(graphics);

        // Cursor and base are in tiles. The map position is base + cursor, and the screen position
        // is cursor * 16 plus the scroll offset.
        drawCursorCorners(graphics, cursorX * TILE_SIZE + offsetX, cursorY * TILE_SIZE + offsetY);

        // In group 7, map tile (11, 2) shows a fixed label from captionSheet instead of the usual
        // tile info.
        if ((currentGroup == 7) && (baseX + cursorX == 11) && (baseY + cursorY == 2)) {
            int width = 54;
            drawColorBox(graphics, CANVAS_WIDTH - offsetX - width, CANVAS_HEIGHT - offsetY - 15, width, 15, 1);
            drawClipped(graphics, captionSheet, 8 * 2 + 7, 55 * 2, 24 * 2, 11, CANVAS_WIDTH - offsetX - width + 3, CANVAS_HEIGHT - offsetY - 15 + 2);
        } else {
            drawTileInfo(graphics, baseX + cursorX, baseY + cursorY);
        }
    }

    /**
     * Also sets battleDone, which drawHighlight checks while in combat mode.
     */
    void showScorePopup(Graphics graphics, int x, int index, int base) {
        battleDone = true;
        short[] widths = new short[20];
        widths[0] = 0;
        widths[1] = 32;
        widths[2] = 28;
        widths[3] = 7;
        widths[4] = 26;
        widths[5] = 20;
        widths[6] = 16;
        widths[7] = 28;
        widths[8] = 35;
        widths[9] = 24;
        widths[10] = 49;
        widths[11] = 21;
        widths[12] = 17;
        widths[13] = 42;
        widths[14] = 29;
        widths[15] = 21;
        widths[16] = 30;
        widths[17] = 79;
        widths[18] = 4;

        // offset of the text id: sum of the widths before this index
        for (byte k = 0; k < index; k++) {
            base += widths[k];
        }

        drawDialogBox(graphics, 32, offsetY, x, base + 2000);
    }

    private void drawIntroScene(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        graphics.setColor(255, 255, 255);

        // Intro state machine. cycleCount picks the phase and stateTimer counts ticks within it.
        // Every phase change resets stateTimer to 0. drawWrappedLines returning false is taken as
        // "text fully shown" and moves to the next phase.
        if (cycleCount == -1) {
            if (stateTimer > 20) {
                // 2 * (t - 20) / 2 is simply t - 20, the number of ticks since the text started.
                if (!drawScrollingText(graphics, 5, 5, CANVAS_WIDTH - 10, CANVAS_HEIGHT - 10, 85, 2, (2 * (stateTimer - 20) / 2))) {
                    cycleCount++;
                    stateTimer = 0;
                }
            }
        } else if (cycleCount == 0) {
            if (stateTimer > 5) {
                if (!drawScrollingText(graphics, 5, 5, CANVAS_WIDTH - 10, CANVAS_HEIGHT - 10, 88, 2, (stateTimer - 5))) {
                    cycleCount++;
                    stateTimer = 0;
                }
            }
        } else if (cycleCount == 1) {
            int level = 0;

            if (stateTimer < 20) {
                // Fade in and out. Brightness is 5 at tick 1 and reaches 255 at tick 11. From tick
                // 20 it drops 25 per tick and is clamped to 0 from tick 31 on.
                level = 5 + 25 * (stateTimer - 1);
            } else if (stateTimer < 40) {
                level = 255 - 25 * (stateTimer - 20);
            } else {
                cycleCount++;
                stateTimer = 0;
            }

            if (level > 255) {
                level = 255;
            }

            if (level < 0) {
                level = 0;
            }

            graphics.setColor(level, level, level);

            if (stateTimer < 40) {
                drawTextLine(graphics, 86, 0, (CANVAS_HEIGHT - lineHeight) / 2, CANVAS_WIDTH, 1);
            }
        } else if (cycleCount <= 18) {
            // Phases 2 to 18 each introduce one unit, in this fixed order of unit indexes.
            if (cycleCount <= 5) {
                activeUnit = cycleCount;
            } else if (cycleCount <= 8) {
                activeUnit = 15 - cycleCount;
            } else if (cycleCount <= 10) {
                activeUnit = cycleCount + 1;
            } else if (cycleCount == 11) {
                activeUnit = 17;
            } else if (cycleCount == 12) {
                activeUnit = 16;
            } else if (cycleCount == 13) {
                activeUnit = 14;
            } else if (cycleCount == 14) {
                activeUnit = 19;
            } else if (cycleCount == 15) {
                activeUnit = 21;
            } else if (cycleCount == 16) {
                activeUnit = 13;
            } else if (cycleCount == 17) {
                activeUnit = 6;
            } else if (cycleCount == 18) {
                activeUnit = 0;
            }

            // A unit whose byte 28 is not 1 is skipped by moving to the next phase. The panel
            // below is still drawn for this one frame.
            if (unitData[activeUnit][28] != 1) {
                cycleCount += 1;
                stateTimer = 0;
            }

            // a small profile pic
            drawColorBox(graphics, 10, 31, 42, 42, 1);
            drawCharacterFace(graphics, activeUnit, 10 + 1, 31 + 1, 40, 40);
            drawNameLabel(graphics, characterData[activeUnit][0], 80 + 10 + 6 + getNameOffset(characterData[activeUnit][0]), 34, false);
            drawUnitSprite(graphics, 0, 80 + 10 + 12, 45, 24 * ((frameCounter / 3) % 2), 24 * unitData[activeUnit][1]);
            graphics.setColor(255, 255, 255);

            if (stateTimer > 5) {
                // Text ids run from 94 to 110, one per phase.
                if (!drawScrollingText(graphics, 5, 80 + 20 + 4, CANVAS_WIDTH - 10, CANVAS_HEIGHT - 114, 92 + cycleCount, 2, stateTimer - 6)) {
                    cycleCount += 1;
                    stateTimer = 0;
                }
            }
        } else if (cycleCount == 19) {
            // Slide-in animation at 2 px per tick. The panel moves from x 176 to 134 by tick 21,
            // holds at 132, slides to 88, holds, then slides to 26 and holds until tick 105, when
            // the next phase starts.
            if (unitData[12][28] == 1) {
                int step = 2;

                int panelX;

                if (stateTimer < 44 / step) {
                    panelX = CANVAS_WIDTH - (step * (stateTimer));
                } else if (stateTimer < 44 / step + 10) {
                    panelX = 132;
                } else if (stateTimer < 88 / step + 10) {
                    panelX = 132 - (step * (stateTimer - 44 / step - 10));
                } else if (stateTimer < 88 / step + 20) {
                    panelX = 88;
                } else if (stateTimer < 150 / step + 20) {
                    panelX = 88 - (step * (stateTimer - 88 / step - 20));
                } else if (stateTimer < 150 / step + 30) {
                    panelX = 26;
                } else {
                    cycleCount += 1;
                    stateTimer = 0;
                    frameIndex = 0;
                    panelX = 26;
                    pageStarts[0] = 0;
                    messageEnded = false;
                    pageIndex = 1;
                }

                drawUnitSprite(graphics, 0, 10, 29 + 80, 24 * ((frameCounter / 3) % 2), 24 * unitData[20][1]);
                drawUnitSprite(graphics, 0, panelX, 29 + 80, 24 * ((stateTimer / 2) % 2), 24 * unitData[12][1]);
            } else {
                // Without unit 12 the popup phase 20 is skipped entirely.
                cycleCount += 2;
                stateTimer = 0;
            }
        } else if (cycleCount == 20) {
            drawUnitSprite(graphics, 0, 10, 29 + 80, 24 * ((frameCounter / 3) % 2), 24 * unitData[20][1]);
            drawUnitSprite(graphics, 0, 26, 29 + 80, 24 * ((frameCounter / 3) % 2), 24 * unitData[12][1]);

            // frameIndex picks the popup text and its parity alternates x between 20 and 12. With
            // index 16 the width prefix is 395, so the text id is 2416 + frameIndex.
            showScorePopup(graphics, 12 + ((frameIndex + 1) % 2) * 8, 16, 21 + frameIndex);
        } else if (cycleCount == 21) {
            int level = 0;

            if (stateTimer < 35) {
                level = 5 + 25 * (stateTimer - 1);
            } else {
                cycleCount++;
                stateTimer = 0;
                level = 255;
            }

            if (level > 255) {
                level = 255;
            }

            graphics.setColor(level, level, level);
            drawTextLine(graphics, 87, 0, (CANVAS_HEIGHT - lineHeight) / 2, CANVAS_WIDTH, 1);
        } else if (cycleCount == 22) {
            // Background brightens 10 per tick and is clamped at 255 from tick 26. After tick 40
            // control passes to the title screen.
            int level = 5 + 10 * (stateTimer - 1);

            if (level > 255) {
                level = 255;
            }

            graphics.setColor(level, level, level);
            graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
            graphics.setColor(255, 255, 255);
            drawTextLine(graphics, 87, 0, (CANVAS_HEIGHT - lineHeight) / 2, CANVAS_WIDTH, 1);

            if (stateTimer > 40) {
                mode = 2;
                releaseSpriteImages();
                loadTitleImages();
            }
        }
    }

    /**
     * Writes either the header record (flag 4) or one save slot (flags 0 to 3, stored as record
     * flag + 1). Returns false when any storage step throws, and callers show that as the failure
     * message.
     */
    boolean saveGame(int flag) {
        int base = 0;
        int recordIndex = 0;

        if (flag < 4) {
            // A slot save first records the group in the in-memory header, then writes the header
            // record through the recursive call. The recursive call fills saveStore.recordData with
            // the header, so the slot data below must be written after it returns.
            saveHeader[1 + flag] = currentGroup;
            saveGame(4);
            recordIndex = flag + 1;

            // save all data (grab each of the pieces that make up the saved game and save each piece to a different index)
            saveStore.recordData[base] = (byte)(50 + flag);
            saveStore.recordData[base + 1] = currentGroup;
            // Timers are split into a quotient and remainder of 255, not 256. For example, 1000 is
            // stored as 3 and 235, since 3 * 255 + 235 = 1000. The (byte) cast makes parts above
            // 127 negative, so the reader has to mask them back to 0..255. Values above 65279
            // overflow the high byte.
            saveStore.recordData[base + 2] = (byte)(turnNumber / 255);
            saveStore.recordData[base + 3] = (byte)(turnNumber % 255);
            saveStore.recordData[base + 4] = (byte)(gold / 255);
            saveStore.recordData[base + 5] = (byte)(gold % 255);
            // index 6 is skipped
            saveStore.recordData[base + 7] = (byte)baseX;
            saveStore.recordData[base + 8] = (byte)baseY;
            saveStore.recordData[base + 9] = (byte)(cursorX);
            saveStore.recordData[base + 10] = (byte)(cursorY);
            saveStore.recordData[base + 11] = (byte)startPositionCount;
            saveStore.recordData[base + 12] = (byte)activeCount;
            saveStore.recordData[base + 13] = (byte)unitCount;

            if (inShop) {
                saveStore.recordData[base + 14] = 1;
            } else {
                saveStore.recordData[base + 14] = 0;
            }

            // Fixed layout of a slot record: 40 tileOverrides, 50 cutsceneTable, 100 roster, 150 turnUnlocks, 200
            // unlocked, 250 deploySelected, 300 unitRowOfType, 400 inventory, 441 inventoryUses, and 500 onward
            // for units. Moving any offset breaks every existing save.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    saveStore.recordData[base + 40 + i * 3 + j] = (byte)(tileOverrides[i][j]);
                }
            }

            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 5; j++) {
                    saveStore.recordData[base + 50 + i * 5 + j] = (byte)(cutsceneTable[i][j]);
                }
            }

            for (int i = 0; i < 25; i++) {
                saveStore.recordData[base + 100 + i] = roster[i];
            }

            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 2; j++) {
                    // Only the low 8 bits of each counter survive the cast.
                    saveStore.recordData[base + 150 + i * 2 + j] = (byte)(turnUnlocks[i][j]);
                }
            }

            // save if unlocked
            for (int i = 0; i < 50; i++) {
                if (unlocked[i] == true) {
                    saveStore.recordData[base + 200 + i] = 1;
                } else {
                    saveStore.recordData[base + 200 + i] = 0;
                }
            }

            // save event flags
            for (int i = 0; i < 25; i++) {
                if (deploySelected[i] == true) {
                    saveStore.recordData[base + 250 + i] = 1;
                } else {
                    saveStore.recordData[base + 250 + i] = 0;
                }
            }

            // save the event data
            for (int i = 0; i < 90; i++) {
                saveStore.recordData[base + 300 + i] = unitRowOfType[i];
            }

            for (int i = 0; i < 41; i++) {
                saveStore.recordData[base + 400 + i] = inventory[i];
            }

            for (int i = 0; i < 41; i++) {
                saveStore.recordData[base + 400 + 41 + i] = inventoryUses[i];
            }

            // save unitData
            for (int i = 0; i < 80; i++) {
                for (int j = 0; j < 32; j++) {
                    saveStore.recordData[base + 500 + i * 32 + j] = unitData[i][j];
                }
            }
        } else if (flag == 4) {
            recordIndex = 0;

            if (hasPlayerFlag) {
                saveHeader[0] = 1;
            } else {
                saveHeader[0] = 0;
            }

            // save savegames and flags
            for (int i = 0; i < 5; i++) {
                saveStore.recordData[i] = saveHeader[i];
            }
        }

        try {
            // The first save on a device has no store yet. createNew fills recordData with the default
            // header, so the save runs again on the new store.
            if (!saveStore.openExisting() && saveStore.createNew()) {
                saveStore.close();
                return saveGame(flag);
            }

            boolean written = saveStore.writeRecord(recordIndex);
            saveStore.close();
            return written;
        } catch (Exception ex) {
            // saving failed
            System.out.println("error on rms with flag " + flag);
            try {
                saveStore.close();
            } catch (Exception e) {
            }
            return false;
        }
    }

    // renders the faces and equipped items of two units
    void drawPartyMembers(Graphics graphics, int selectedSlot) {
        // Two 48 x 71 frames: the active unit's frame at offsetX + 25 and the enemy's at offsetX +
        // 95, each with its face drawn 40 px above.
        int x = offsetX + 10;
        int y = 156 - 21 - offsetY;

        x += 15;
        drawColorBox(graphics, x, y, 48, 71, 1);
        drawUnitFace(graphics, activeUnit, x + 4, y - 40, 40, 40);

        // show the person's weapon
        int row = 0;

        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[activeUnit][17 + slot] >= 0) {
                boolean grayed = false;

                if (!canUseItem(activeUnit, unitData[activeUnit][17 + slot])) {
                    grayed = true;
                }

                // name of item
                drawNameLabel(graphics, 38 + itemData[unitData[activeUnit][17 + slot]][0], x + 4, y + 17 * row + 6, grayed);
            }

            // The row advances even for empty slots, so slot n always sits at y + 17n and the
            // cursor row matches the slot index.
            row++;
        }

        drawCursor(graphics, x - 10, y + 17 * selectedSlot + 3);

        x += 55;

        x += 15;
        drawColorBox(graphics, x, y, 48, 71, 1);
        drawUnitFace(graphics, targetIndex, x + 4, y - 40, 40, 40);

        // show the person's weapon
        int enemyRow = 0;

        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[targetIndex][17 + slot] >= 0) {
                boolean grayed = false;

                if (!canUseItem(targetIndex, unitData[targetIndex][17 + slot])) {
                    grayed = true;
                }

                // name of item
                drawNameLabel(graphics, 38 + itemData[unitData[targetIndex][17 + slot]][0], x + 4, y + 17 * enemyRow + 6, grayed);
            }

            enemyRow++;
        }
    }

    void drawPartySelection(Graphics graphics, int selectedSlot) {
        int x = offsetX + 10;
        int y = 135 - offsetY;

        // CENTER FRAME
        x += 15;
        drawColorBox(graphics, x, y, 48, 71, 1);
        drawUnitFace(graphics, activeUnit, x + 4, y - 40, 40, 40);

        int row = 0;

        // player items
        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[activeUnit][17 + slot] >= 0) {
                boolean grayed = false;

                if (!canUseItem(activeUnit, unitData[activeUnit][17 + slot])) {
                    grayed = true;
                }

                drawNameLabel(graphics, itemData[unitData[activeUnit][17 + slot]][0] + 38, x + 4, y + 17 * row + 6, grayed);
            }

            row++;
        }

        // The left frame's cursor follows the cursor field, while sel drives the cursor on the
        // enemy frame.
        drawCursorSprite(graphics, x - 10, y + 17 * cursor + 3);

        x += 55;

        // RIGHT FRAME
        x += 15;
        drawColorBox(graphics, x, y, 48, 71, 1);
        drawUnitFace(graphics, targetIndex, x + 4, y - 40, 40, 40);

        // sub items
        int enemyRow = 0;

        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[targetIndex][17 + slot] >= 0) {
                boolean grayed = false;

                if (!canUseItem(targetIndex, unitData[targetIndex][17 + slot])) {
                    grayed = true;
                }

                drawNameLabel(graphics, itemData[unitData[targetIndex][17 + slot]][0] + 38, x + 4, y + 17 * enemyRow + 6, grayed);
            }

            enemyRow++;
        }

        drawCursor(graphics, x - 10, y + 17 * selectedSlot + 3);
    }

  private void drawItemMenu(Graphics g, int selectedSlot) {
    if (itemIconSheet == null) itemIconSheet = loadImage("/res/images/item.png");
    int x = 45;
    int y = 63;

    drawColorBox(g, x, y, 85, 71, 1);
    int count = 0;
    for (int i = 0; i <= 3; i++) {
      // Slots 17 to 20 hold item ids, with negative meaning empty; 21 to 24 hold the numbers drawn
      // beside them, and 25 is the selected slot.
      if (unitData[activeUnit][17 + i] >= 0) {
        drawClipped(g, itemIconSheet, 16 * itemData[unitData[activeUnit][17 + i]][1], 0, 16, 16, x + 2, y + 17 * count + 2);

        if (unitData[activeUnit][25] == i
          && itemData[unitData[activeUnit][17 + i]][2] > 0
          && canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
          drawClipped(g, iconSheet, 80, 16, 9, 10, x + 9, y + 17 * count + 8);
        }
        boolean dim = false;
        if (!canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
          dim = true;
        }
        drawNameLabel(g, itemData[unitData[activeUnit][17 + i]][0] + 38, x + 20, y + 17 * count + 6, dim);
        // Item 8 shows an icon in place of its number.
        if (unitData[activeUnit][17 + i] != 8) {
          drawNumber(
            g,
            x + 46 + 20 + getNumberOffset(unitData[activeUnit][21 + i]),
            y + 17 * count + 6,
            unitData[activeUnit][21 + i]
          );
        } else {
          drawClipped(g, iconSheet, 0, 62, 16, 10, x + 46 + 20, y + 17 * count + 6);
        }
        count++;
      }
    }

    // Rows are packed by count, but the cursor is placed by its own value.
    drawCursor(g, x - 10, y + 17 * selectedSlot + 3);
  }

  void findPathTo(Graphics g, int actingUnit, int searchMode) {
    pendingTarget = -1;
    rangeOriginX = unitData[actingUnit][5];
    rangeOriginY = unitData[actingUnit][6];
    moveDX = 0;
    moveDY = 0;
    activeUnit = actingUnit;
    int[][] candidates = new int[200][2]; 
    int count = 0;
    movePoints = classData[unitData[activeUnit][1]][4];
    computeMoveRange();
    for (int i = 0; i < REACH_NODE_COUNT; i++) {
      // A stand cell must be reached by computeMoveRange (pointsLeft not negative) and not held by a
      // unit; index 200, the unit's own tile, is exempt.
      if (reachNodes[i].pointsLeft < 0 || findUnitIndex(rangeOriginX + reachNodes[i].dx, rangeOriginY + reachNodes[i].dy) != -1 && i != 200)
        continue;
      for (int x = -maxRange; x <= maxRange; x++) {
        for (int y = -maxRange; y <= maxRange; y++) {
          int j;
          // A target must lie within minRange..maxRange Manhattan distance and have [4] equal to
          // 1, and either this unit is side 2 and the target is not, or this unit is side 1 and
          // the target is side 2.
          if (Math.abs(x) + Math.abs(y) > maxRange
            || Math.abs(x) + Math.abs(y) < minRange
            || (j = findUnitIndex(rangeOriginX + reachNodes[i].dx + x, rangeOriginY + reachNodes[i].dy + y)) == -1
            || (unitData[actingUnit][7] != 2 || unitData[j][7] == 2) && (unitData[actingUnit][7] != 1 || unitData[j][7] != 2)
            || unitData[j][4] != 1)
            continue;
          // A target adds up to three entries below, so the list grows before it can overflow.
          if (count + 3 > candidates.length) {
            int[][] grown = new int[candidates.length * 2][2];
            System.arraycopy(candidates, 0, grown, 0, count);
            candidates = grown;
          }
          // cell index encodes the offset from the centre cell 200 as dx * 20 + dy
          if (searchMode == 1 && j == 0) {
            moveDY = i % 20;
            if (Math.abs(moveDY) > 10) {
              moveDY -= 20;
            }
            moveDX = (i - 200 - moveDY) / 20;
            pendingTarget = j;
            candidates[count][0] = i;
            candidates[count][1] = j;
            count++;
          }
          // Any mode records the first target found.
          if (pendingTarget == -1) {
            moveDY = i % 20;
            if (Math.abs(moveDY) > 10) {
              moveDY -= 20;
            }
            moveDX = (i - 200 - moveDY) / 20;
            pendingTarget = j;
            // Decodes a cell index into offsets from the centre cell. For example, 221 gives dy 1
            // and dx (221 - 200 - 1) / 20 = 1, while 179 gives 19, which exceeds 10 and becomes dy
            // -1, then dx (179 - 200 + 1) / 20 = -1.
            candidates[count][0] = i;
            candidates[count][1] = j;
            count++;
          }
          // Mode 0 keeps overwriting, so the last target in scan order wins. Mode 1 stops
          // overwriting once pendingTarget is 0, so unit 0 wins whenever it is in reach.
          if (searchMode != 0 && (searchMode != 1 || pendingTarget <= 0))
            continue;
          moveDY = i % 20;
          if (Math.abs(moveDY) > 10) {
            moveDY -= 20;
          }
          moveDX = (i - 200 - moveDY) / 20;
          pendingTarget = j;
          candidates[count][0] = i;
          candidates[count][1] = j;
          count++;
        }

      }

    }

    // Among the stand cells recorded for the chosen target, keeps the one with the smallest
    // Manhattan offset, so the unit moves no further than needed.
    for (int k = 0; k < count; k++) {
      if (candidates[k][1] == pendingTarget) {
        int y = candidates[k][0] % 20;
        if (Math.abs(y) > 10)
          y -= 20;
        int x = (candidates[k][0] - 200 - y) / 20;
        if (Math.abs(x) + Math.abs(y) < Math.abs(moveDX) + Math.abs(moveDY)) {
          moveDX = x;
          moveDY = y;
        }
      }
    }

    candidates = null;
  }

  private void moveTowardTarget(Graphics g, int actingUnit) {
    int nearest = -1;
    pendingTarget = -1;
    rangeOriginX = unitData[actingUnit][5];
    rangeOriginY = unitData[actingUnit][6];
    moveDX = 0;
    moveDY = 0;
    activeUnit = actingUnit;
    findPathTo(g, actingUnit, 0);
    if (pendingTarget != -1) {
      return;
    }

    int bestDist = 255;
    // bestDist starts at 255, above any distance on the 32 by 32 grid. nearest stays -1 only when
    // there are no friendly units.
    for (int i = 1; i <= friendlyUnits[0]; i++) {
      if (Math.abs(rangeOriginX - unitData[friendlyUnits[i]][5])
        + Math.abs(rangeOriginY - unitData[friendlyUnits[i]][6])
        < bestDist) {
        bestDist = Math.abs(rangeOriginX - unitData[friendlyUnits[i]][5]) 
          + Math.abs(rangeOriginY - unitData[friendlyUnits[i]][6]);
        nearest = i;
      }
    }
    if (nearest <= 0) return;
    pickStepToward(g, actingUnit, unitData[friendlyUnits[nearest]][5], unitData[friendlyUnits[nearest]][6]);
  }

  /**
   * Greedily takes the free reachable cell closest to the target, counting only cells strictly
   * closer than the current tile. If there is none, moveDX and moveDY stay 0.
   */
  private void pickStepToward(Graphics g, int actingUnit, int targetX, int targetY) {
    rangeOriginX = unitData[actingUnit][5];
    rangeOriginY = unitData[actingUnit][6];
    moveDX = 0;
    moveDY = 0;
    int bestDist = Math.abs(rangeOriginX - targetX) + Math.abs(rangeOriginY - targetY);
    activeUnit = actingUnit;
    movePoints = classData[unitData[activeUnit][1]][4];
    computeMoveRange();

    for (int i = 0; i < REACH_NODE_COUNT; i++) {
      if (reachNodes[i].pointsLeft < 0 || findUnitIndex(rangeOriginX + reachNodes[i].dx, rangeOriginY + reachNodes[i].dy) != -1 ||
          Math.abs(rangeOriginX + reachNodes[i].dx - targetX) + Math.abs(rangeOriginY + reachNodes[i].dy - targetY) >= bestDist) {
        continue;
      }
      bestDist = Math.abs(rangeOriginX + reachNodes[i].dx - targetX)
               + Math.abs(rangeOriginY + reachNodes[i].dy - targetY);

      moveDY = i % 20;
      if (Math.abs(moveDY) > 10) {
        moveDY -= 20;
      }
      moveDX = (i - 200 - moveDY) / 20;
    }
  }

  void handleAction(Graphics g, int actingUnit, int behavior) {
    switch (behavior) {
      case 0: 
        moveDX = 0;
        moveDY = 0;
        rangeOriginX = unitData[activeUnit][5];
        rangeOriginY = unitData[activeUnit][6];
        pendingTarget = -1;
        pathLength = 0;
        break;
      case 1: 
        moveTowardTarget(g, actingUnit);
        break;
      case 2: 
        findPathTo(g, actingUnit, 0);
        break;
      case 3: 
        computeAttackRange(actingUnit);
        break;
      case 4: 
        // With no target in reach, findPathTo leaves pendingTarget -1 and the unit steps toward its
        // goal instead.
        findPathTo(g, actingUnit, 1);
        if (pendingTarget == -1) {
          pickStepToward(g, actingUnit, unitData[0][5], unitData[0][6]);
        }
        break;
      case 5: 
        // Steps toward (0, 0) and clears pendingTarget, so no attack follows.
        pickStepToward(g, actingUnit, 0, 0);
        pendingTarget = -1;
        break;
      case 6: 
        findPathTo(g, actingUnit, 0);
        if (pendingTarget == -1) {
          pickStepToward(g, actingUnit, 0, 0);
        }
        break;
    }
  }

  void computeAttackRange(int actingUnit) {
    pendingTarget = -1;
    rangeOriginX = unitData[actingUnit][5];
    rangeOriginY = unitData[actingUnit][6];
    moveDX = 0;
    moveDY = 0;
    activeUnit = actingUnit;
    minRange = 9;
    maxRange = 0;

    for (int i = 0; i <= 3; i++) {
      if (unitData[activeUnit][17 + i] == -1) {
        continue;
      }
      byte range = itemData[unitData[activeUnit][17 + i]][5];
      if (!canUseItem(activeUnit, unitData[activeUnit][17 + i]) || range <= 0 || range >= 100) {
        continue;
      }
      // The range byte packs the minimum in the tens digit and the maximum in the units digit, so
      // 13 means 1 to 3. Values at or below 0 or at or above 100 were skipped above.
      maxRange = maxRange < itemData[unitData[activeUnit][17 + i]][5] % 10 ? itemData[unitData[activeUnit][17 + i]][5] % 10 : maxRange;
      minRange = minRange > itemData[unitData[activeUnit][17 + i]][5] / 10 ? itemData[unitData[activeUnit][17 + i]][5] / 10 : minRange;
    }

    for (int x = -maxRange; x <= maxRange; x++) {
      for (int y = -maxRange; y <= maxRange; y++) {
        int i;
        if (Math.abs(x) + Math.abs(y) > maxRange
          || Math.abs(x) + Math.abs(y) < minRange
          || (i = findUnitIndex(rangeOriginX + x, rangeOriginY + y)) == -1
          || (unitData[actingUnit][7] != 2 || unitData[i][7] == 2) && (unitData[actingUnit][7] != 1 || unitData[i][7] != 2)
          || unitData[i][4] != 1) {
          continue;
        }
        // canOccupy always returns true, so the last qualifying unit in scan order becomes
        // pendingTarget; it stays -1 if none qualifies.
        if (!canOccupy(i, pendingTarget)) {
          continue;
        }
        pendingTarget = i;
      }
    }
  }

  void computeCombat(int attackingUnit, int attackerItem, int defendingUnit, int targetItem) {
    attackItemEffect = 0;
    counterItemEffect = 0;
    counterAdvantage = 0;
    attackAdvantage = 0;
    int atkBonusB = 0;
    int atkBonusA = 0;
    byte powerA = 0;
    byte reachA = 0;
    byte guardA = 0;

    int targetAtkBonus = 0;
    byte powerB = 0;
    byte guardB = 0;
    byte reachB = 0;
    // Bytes 6 to 15 of an item row are five (code, value) pairs. Codes 8 to 11 carry values and 12
    // to 18 set bonus flags; a later pair overrides an earlier one.
    for (int i = 0; i <= 4; i++) {
      if (itemData[attackerItem][6 + 2 * i] == 8) {
        atkBonusB = itemData[attackerItem][6 + 2 * i + 1];
      }
      if (itemData[attackerItem][6 + 2 * i] == 9) {
        powerA = itemData[attackerItem][6 + 2 * i + 1];
      }
      if (itemData[attackerItem][6 + 2 * i] == 10) {
        guardA = itemData[attackerItem][6 + 2 * i + 1];
      }
      if (itemData[attackerItem][6 + 2 * i] == 11) {
        reachA = itemData[attackerItem][6 + 2 * i + 1];
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 8) {
        targetAtkBonus = itemData[targetItem][6 + 2 * i + 1];
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 9) {
        powerB = itemData[targetItem][6 + 2 * i + 1];
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 10) {
        guardB = itemData[targetItem][6 + 2 * i + 1];
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 11) {
        reachB = itemData[targetItem][6 + 2 * i + 1];
      }
      // Codes 12 to 15 match when the code minus 12 equals the wielder's classData[..][2]; flag 1
      // triples the code 8 value below.
      if (itemData[attackerItem][6 + 2 * i] >= 12 && itemData[attackerItem][6 + 2 * i] <= 15 &&
            itemData[attackerItem][6 + 2 * i] - 12 == classData[unitData[defendingUnit][1]][2]) {
        attackItemEffect = 1;
      }

      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] >= 12 && itemData[targetItem][6 + 2 * i] <= 15 &&
            itemData[targetItem][6 + 2 * i] - 12 == classData[unitData[attackingUnit][1]][2]) {
        counterItemEffect = 1;
      }

      if (itemData[attackerItem][6 + 2 * i] == 16) {
        attackItemEffect = 2;
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 16) {
        counterItemEffect = 2;
      }
      if (itemData[attackerItem][6 + 2 * i] == 17) {
        attackItemEffect = 4;
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 17) {
        counterItemEffect = 4;
      }
      if (itemData[attackerItem][6 + 2 * i] == 18) {
        attackItemEffect = 3;
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 18) {
        counterItemEffect = 3;
      }
    }
    counterRange = 0;
    if (targetItem >= 0) {
      counterRange = itemData[targetItem][5];
    }
    byte defenseA = unitData[defendingUnit][14];
    // Item types 8 and 9 subtract stat 15 instead of stat 14; for other types, flag 3 drops the
    // subtracted stat to 0.
    if (itemData[attackerItem][2] == 8 || itemData[attackerItem][2] == 9) {
      defenseA = unitData[defendingUnit][15];
    } else if (attackItemEffect == 3) {
      defenseA = 0;
    }
    if (attackItemEffect == 1) {
      atkBonusB *= 3;
    }
    if (counterItemEffect == 1) {
      targetAtkBonus *= 3;
    }
    attackDamage = atkBonusB + unitData[attackingUnit][10] - defenseA - terrainData[mapGrid[unitData[defendingUnit][5]][unitData[defendingUnit][6]]][1];
    byte defenseB = unitData[attackingUnit][14];
    if (targetItem >= 0 && (itemData[targetItem][2] == 8 || itemData[targetItem][2] == 9)) {
      defenseB = unitData[attackingUnit][15];
    } else if (counterItemEffect == 3) {
      defenseB = 0;
    }
    counterDamage = targetAtkBonus + unitData[defendingUnit][10] - defenseB - terrainData[mapGrid[unitData[attackingUnit][5]][unitData[attackingUnit][6]]][1];
    attackHitChance = powerA + (unitData[attackingUnit][11] + unitData[attackingUnit][12]) * 2 
                 - unitData[defendingUnit][11] * 2 - unitData[defendingUnit][13]
                 - terrainData[mapGrid[unitData[defendingUnit][5]][unitData[defendingUnit][6]]][2] - guardB;
    counterHitChance = powerB + (unitData[defendingUnit][11] + unitData[defendingUnit][12]) * 2 
                 - unitData[attackingUnit][11] * 2 - unitData[attackingUnit][13]
                 - terrainData[mapGrid[unitData[attackingUnit][5]][unitData[attackingUnit][6]]][2] - guardA;
    attackCritChance = reachA + unitData[attackingUnit][12] / 2 - unitData[defendingUnit][13];
    counterCritChance = reachB + unitData[defendingUnit][12] / 2 - unitData[attackingUnit][13];

    // The type triangle is 2/3 over 6/7, 6/7 over 4/5 and 4/5 over 2/3. attackAdvantage is set when
    // attackerItem wins and counterAdvantage when targetItem wins; each item has one type, so at most
    // one is set.
    if (targetItem >= 0 && (itemData[attackerItem][2] == 2 || itemData[attackerItem][2] == 3) &&
          (itemData[targetItem][2] == 6 || itemData[targetItem][2] == 7)) {
      attackAdvantage = 1;
    }
    if (targetItem >= 0 && (itemData[attackerItem][2] == 6 || itemData[attackerItem][2] == 7) &&
          (itemData[targetItem][2] == 4 || itemData[targetItem][2] == 5)) {
      attackAdvantage = 1;
    }
    if (targetItem >= 0 && (itemData[attackerItem][2] == 4 || itemData[attackerItem][2] == 5) &&
          (itemData[targetItem][2] == 2 || itemData[targetItem][2] == 3)) {
      attackAdvantage = 1;
    }
    if (targetItem >= 0 && (itemData[targetItem][2] == 2 || itemData[targetItem][2] == 3) &&
            (itemData[attackerItem][2] == 6 || itemData[attackerItem][2] == 7)) {
      counterAdvantage = 1;
    }
    if (targetItem >= 0 && (itemData[targetItem][2] == 6 || itemData[targetItem][2] == 7) &&
            (itemData[attackerItem][2] == 4 || itemData[attackerItem][2] == 5)) {
      counterAdvantage = 1;
    }
    if (targetItem >= 0 && (itemData[targetItem][2] == 4 || itemData[targetItem][2] == 5)
          && (itemData[attackerItem][2] == 2 || itemData[attackerItem][2] == 3)) {
      counterAdvantage = 1;
    }
    // The winning side gains 15 on its percentage and 1 on its damage, and the losing side loses
    // the same.
    if (attackAdvantage == 1) {
      attackHitChance += 15;
      attackDamage++;
      counterHitChance -= 15;
      counterDamage--;
    }
    if (counterAdvantage == 1) {
      counterHitChance += 15;
      counterDamage++;
      attackHitChance -= 15;
      attackDamage--;
    }
    // Damage never drops below 0, and the two percentage values stay within 0..100.
    attackDamage = attackDamage >= 0 ? attackDamage : 0;
    counterDamage = counterDamage >= 0 ? counterDamage : 0;
    attackHitChance = attackHitChance >= 0 ? attackHitChance : 0;
    attackHitChance = attackHitChance <= 100 ? attackHitChance : 100;
    counterHitChance = counterHitChance >= 0 ? counterHitChance : 0;
    counterHitChance = counterHitChance <= 100 ? counterHitChance : 100;
    attackCritChance = attackCritChance >= 0 ? attackCritChance : 0;
    counterCritChance = counterCritChance >= 0 ? counterCritChance : 0;
    if (attackMultiplier == 3 && attackDamage == 0) {
      attackMultiplier = 1;
    }
    if (counterMultiplier == 3 && counterDamage == 0) {
      counterMultiplier = 1;
    }
    canCounter = 0;
    int distance = Math.abs(unitData[attackingUnit][5] - unitData[defendingUnit][5]) + Math.abs(unitData[attackingUnit][6] - unitData[defendingUnit][6]);
    // A counter needs the distance inside targetItem's packed range, so 12 allows distances 1 and
    // 2. Items 46 to 49 never counter.
    if (distance <= counterRange % 10 && distance >= counterRange / 10 && targetItem >= 0
          && itemData[targetItem][4] > 0 && canUseItem(defendingUnit, targetItem) && targetItem != 46
          && targetItem != 47 && targetItem != 48 && targetItem != 49) {
      canCounter = 1;
    }
    attackerStrikesTwice = 0;
    counterStrikesTwice = 0;
    // Reads activeUnit and targetIndex, not the parameters; a lead of 4 or more in stat 11 queues an
    // extra action for that side.
    if (unitData[activeUnit][11] - unitData[targetIndex][11] >= 4) {
      attackerStrikesTwice = 1;
    }
    if (unitData[targetIndex][11] - unitData[activeUnit][11] >= 4) {
      counterStrikesTwice = 1;
    }
    // Without a counter, every result on the targetItem side is zeroed.
    if (canCounter == 0) {
      counterStrikesTwice = 0;
      counterMultiplier = 0;
      counterCritChance = 0;
      counterHitChance = 0;
      counterDamage = 0;
    }
    // Unit 1 takes damage only from item 8, and that damage is halved by integer division (7
    // becomes 3); any other item deals it nothing.
    if (targetItem == 8 && attackingUnit == 1) {
      counterDamage /= 2;
    } else if (targetItem != 8 && attackingUnit == 1 && counterDamage > 0) {
      counterDamage = 0;
    }
    if (attackerItem == 8 && defendingUnit == 1) {
      attackDamage /= 2;
      return;
    }
    if (attackerItem != 8 && defendingUnit == 1 && attackDamage > 0) {
      attackDamage = 0;
    }
  }

  boolean canOccupy(int unit, int cell) {
    return true;
  }

  void setUnitPosition(int unit, int x, int y) {
    // Coordinates are stored as bytes, which the 32 by 32 grid fits.
    unitData[unit][5] = (byte) x;
    unitData[unit][6] = (byte) y;
  }

  private void advanceTurnTimer() {
    enemyTurnIndex++;
    // enemyUnits keeps its count at index 0 and is 1-based, so enemyTurnIndex steps through every enemy
    // before the mode changes.
    if (enemyUnits[0] >= enemyTurnIndex) {
      screenMode = 34;
    } else {
      screenMode = 18;
    }
    stateTimer = 0;
  }

  private void selectAttackSlot(int targetUnit) {
    // Picks the first slot whose item id, value at slot + 4 and item type are all above 0 and
    // whose item is usable, and stores its 0..3 index at [25]. If no slot qualifies, [25] keeps
    // its old value.
    for (int i = 17; i <= 20; i++) {
      if (unitData[targetUnit][i] <= 0 || unitData[targetUnit][i + 4] <= 0
        || itemData[unitData[targetUnit][i]][2] <= 0 ||
          !canUseItem(targetUnit, unitData[targetUnit][i])) {
        continue;
      }
      unitData[targetUnit][25] = (byte) (i - 17);
      break;
    }
  }

  void beginTurn() {
    for (int i = 0; i < 10; i++) {
      // This check runs before turnNumber is incremented below, and a row holding 0 never
      // fires. Only the first 10 of the 15 turnUnlocks rows are checked.
      if (turnUnlocks[i][0] > 0 && turnUnlocks[i][0] == turnNumber) {
        unlocked[turnUnlocks[i][1]] = true;
      }
    }
    for (int i = 0; i < unitCount; i++) {
      unitData[i][26] = 1;
    }
    for (int i = 0; i < unitCount; i++) {
      byte regen;
      // Only active side-2 units on terrain with a positive column 3 regain that amount of [8],
      // capped at [9].
      if (unitData[i][4] == 1 && unitData[i][7] == 2
        && (regen = terrainData[mapGrid[unitData[i][5]][unitData[i][6]]][3]) > 0) {
        unitData[i][8] += regen;
        if (unitData[i][8] > unitData[i][9]) {
          unitData[i][8] = unitData[i][9];
        }
      }
    }

    turnNumber++;
    stateTimer = 0;
    pageIndex = 1;
    pageStarts[0] = 0;
    originBaseX = baseX;
    originBaseY = baseY;
  }

  void collectUnits() {
    friendlyUnits[0] = 0;
    enemyUnits[0] = 0;
    // Index 0 of each list holds the count, and entries start at 1. Scanning downward stores units
    // in descending index order. Side 0 goes to friendlyUnits and any other side to enemyUnits.
    for (int i = unitCount - 1; i >= 0; i--) {
      if (unitData[i][4] != 1) {
        continue;
      }
      if (unitData[i][7] == 0) {
        friendlyUnits[0]++;
        friendlyUnits[friendlyUnits[0]] = i;
      } else {
        enemyUnits[0]++;
        enemyUnits[enemyUnits[0]] = i;
      }
    }
  }

  void drawMenu(Graphics graphics, int col, int row) {
    int x1;
    // The box opens right of the tile unless within 3 columns of the right edge, and below unless
    // within 5 rows of the bottom; it is then clamped to the top of the view.
    if (viewWidth / TILE_SIZE - col > 3) {
      x1 = col * TILE_SIZE + 28 + offsetX;
    } else {
      x1 = TILE_SIZE * col - 35 + offsetX;
    }
    int y1;
    if (viewHeight / TILE_SIZE - row > 5) {
      y1 = row * TILE_SIZE + offsetY;
    } else {
      y1 = TILE_SIZE * row + TILE_SIZE - 88 + offsetY;
    }
    if (y1 < offsetY) {
      y1 = offsetY;
    }
    // 88 pixels fit six 14-pixel rows plus a margin, and each hidden entry removes one row.
    int h = 88;
    if (!canTalk)
      h -= 14;
    if (!enemyInRange)
      h -= 14;
    if (!canTrade)
      h -= 14;
    drawColorBox(graphics, x1, y1, 33, h, 1);
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (i == 0 && !canTalk
        || i == 1 && !enemyInRange
        || i == 3 && !canTrade) {
        continue;
      }
      // The cursor and the label column are both taken from i, not from the packed row count, so
      // hidden entries keep their numbers.
      if (cursor == i) {
        graphics.setColor(143, 224, 244);
        graphics.fillRect(x1 + 3, y1 + 14 * count + 7, 28, 6);
        drawCursor(graphics, x1 - 10, y1 + 14 * count + 3);
      }

      drawClipped(graphics, labelImage, 208 + i * 26, 0, 26, 13, x1 + 4, y1 + 14 * count + 3);
      count++;
    }

  }

  void drawMoveAnim(Graphics g, int side) {
    // Each tile takes two frames: stateTimer 1 and 2 use step pathLength, and 3 and 4 use pathLength
    // - 1, walking actionQueue toward index 0. The stored coordinate changes on even frames, after
    // the 8-pixel half step.
    int step = pathLength - (stateTimer - 1) / 2;
    // With the dx * 20 + dy encoding, a difference of 20 between path cells is one tile in x and a
    // difference of 1 is one tile in y.
    if (actionQueue[step - 1] - actionQueue[step] == 20) {
      drawUnitSprite(g, side, TILE_SIZE * (rangeOriginX + reachNodes[actionQueue[step]].dx - baseX) - classData[unitData[activeUnit][1]][7] + offsetX + 8 + (stateTimer - 1) % 2 * 8, TILE_SIZE *
          (rangeOriginY + reachNodes[actionQueue[step]].dy - baseY) + offsetY - 8, 24 * (4 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][5]++;
      }
    } else if (actionQueue[step - 1] - actionQueue[step] == -20) {
      drawUnitSprite(g, side, TILE_SIZE * (rangeOriginX + reachNodes[actionQueue[step]].dx - baseX) - classData[unitData[activeUnit][1]][8] + offsetX - 8 - (stateTimer - 1) % 2 * 8, TILE_SIZE *
          (rangeOriginY + reachNodes[actionQueue[step]].dy - baseY) + offsetY - 8, 24 * (6 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][5]--;
      }
    } else if (actionQueue[step - 1] - actionQueue[step] == 1) {
      drawUnitSprite(g, side, TILE_SIZE * (rangeOriginX + reachNodes[actionQueue[step]].dx - baseX) - classData[unitData[activeUnit][1]][6] + offsetX, TILE_SIZE *
          (rangeOriginY + reachNodes[actionQueue[step]].dy - baseY) + offsetY - 8 + 8 + (stateTimer - 1) % 2 * 8, 24 * (2 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][6]++;
      }
    } else if (actionQueue[step - 1] - actionQueue[step] == -1) {
      drawUnitSprite(g, side, TILE_SIZE * (rangeOriginX + reachNodes[actionQueue[step]].dx - baseX) - classData[unitData[activeUnit][1]][9] + offsetX, TILE_SIZE *
          (rangeOriginY + reachNodes[actionQueue[step]].dy - baseY) + offsetY - 8 - 8 - (stateTimer - 1) % 2 * 8, 24 * (8 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][6]--;
      }
    }
  }

  void drawCursor2(Graphics g) {
    // The highlight shows for 2 of every 5 frames, only in screen mode 22 with currentGroup 0;
    // unlocked[1] takes precedence over unlocked[4].
    if (currentGroup > 0) {
      return;
    }

    if (unlocked[1]) {
      if (screenMode == 22 && frameCounter % 5 < 2) {
        g.setColor(255, 255, 255);
        g.drawRect(offsetX + TILE_SIZE * (13 - baseX) + 1, offsetY + TILE_SIZE * (3 - baseY) + 1, 14, 14);
      }

    } else if (unlocked[4] && screenMode == 22 && frameCounter % 5 < 2) {
      g.setColor(255, 255, 255);
      g.drawRect(offsetX + TILE_SIZE * (10 - baseX) + 1, offsetY + TILE_SIZE * (3 - baseY) + 1, 14, 14);
    }
  }

    /**
     * Rebuilds the 32x32 highlight grid from the 20x20 reach table in cells, where index u = 20*a
     * + b and neighbour (dx, dy) sits at u + 20*dx + dy. The grid is a reused field, so it is
     * cleared first; otherwise marks from the previous unit would remain.
     */
    void paintMoveHighlights(Graphics graphics) {
        for (int col = 0; col < 32; col++) {
            for (int row = 0; row < 32; row++) {
                moveGrid[col][row] = 0;
            }
        }
        // Walk every cell of the 20x20 reach table; 0 = empty, 1 = movable, 2 = attackable.
        for (int u = 0; u < REACH_NODE_COUNT; u++) {
            // A pointsLeft of 0 or more marks a reachable cell. The movable write has no bounds check,
            // so rangeOrigin plus dx/dy must stay within 0..31.
            if (reachNodes[u].pointsLeft >= 0) {
                // Index 200 is never marked movable, but it always spreads attack range below,
                // even when occupied.
                if (u != 200) {
                    moveGrid[rangeOriginX + reachNodes[u].dx][rangeOriginY + reachNodes[u].dy] = 1;
                }
                // Attack range spreads only from reachable cells with no unit on them, so occupied
                // cells cannot be attacked from.
                if (findUnitIndex(rangeOriginX + reachNodes[u].dx, rangeOriginY + reachNodes[u].dy) == -1 || u == 200) {
                    for (int dx = -maxRange; dx <= maxRange; dx++) {
                        for (int dy = -maxRange; dy <= maxRange; dy++) {
                            // Red goes only on cells at Manhattan distance minRange..maxRange
                            // whose table entry is unreached (pointsLeft -1) or outside the table. Red
                            // cells must also lie inside mapWidth x mapHeight, which must not
                            // exceed 32.
                            if (Math.abs(dx) + Math.abs(dy) <= maxRange && Math.abs(dx) + Math.abs(dy) >= minRange && (u +
                                    20 * dx + dy < 0 || u + 20 * dx + dy >= REACH_NODE_COUNT ||
                                    reachNodes[u].dy + dy > 10 || reachNodes[u].dy + dy < -9 ||
                                    reachNodes[u + 20 * dx + dy].pointsLeft == -1) &&
                                    rangeOriginX + reachNodes[u].dx + dx < mapWidth &&
                                    rangeOriginX + reachNodes[u].dx + dx >= 0 &&
                                    rangeOriginY + reachNodes[u].dy + dy < mapHeight &&
                                    rangeOriginY + reachNodes[u].dy + dy >= 0) {
                                moveGrid[rangeOriginX + reachNodes[u].dx + dx][rangeOriginY + reachNodes[u].dy + dy] = 2;
                            }
                        }
                    }
                }
            }
        }

        // Outline the movable (blue) and attackable (red) cells inside the visible window.
        for (int col = 0; col < 32; col++) {
            for (int row = 0; row < 32; row++) {
                // Only cells inside the visible window, viewWidth/16 by viewHeight/16 tiles from
                // baseX/baseY, are drawn.
                if (moveGrid[col][row] == 1 && col - baseX < viewWidth / TILE_SIZE && col - baseX >= 0 && row -
                        baseY < viewHeight / TILE_SIZE &&
                        row - baseY >= 0) {
                    graphics.setColor(0, 0, 255);
                    // A 14x14 outline inset by 1 leaves a 1 px gap in each 16 px tile. For
                    // example, col 5 with baseX 3 gives x = offsetX + 33.
                    graphics.drawRect(offsetX + TILE_SIZE * (col - baseX) + 1, offsetY + TILE_SIZE * (row - baseY) +
                            1, 14, 14);
                }
                if (moveGrid[col][row] == 2 && col - baseX < viewWidth / TILE_SIZE && col - baseX >= 0 && row -
                        baseY < viewHeight / TILE_SIZE &&
                        row - baseY >= 0) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(offsetX + TILE_SIZE * (col - baseX) + 1, offsetY + TILE_SIZE * (row - baseY) +
                            1, 14, 14);
                }
            }
        }

    }
    /**
     * Fills the 176x208 screen. Kinds outside 0..4 draw nothing.
     */
    void paintBackdrop(Graphics graphics, int kind) {
        switch (kind) {
            case 0:
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                break;
            case 1:
                // The tile moves right and up by frameCounter % 16 and repeats every 16 frames.
                // Starting at col -1 and running to row 14 covers the edges the shift uncovers.
                for (int row = 0; row <= 14; row++) {
                    for (int col = -1; col < 12; col++) {
                        drawClipped(graphics, iconSheet, 112, 0, 16, 16, frameCounter % 16 + col * 16, row * 16 -
                                frameCounter % 16);
                    }
                }
                break;
            case 2:
                for (int row = 0; row <= 14; row++) {
                    for (int col = -1; col <= 12; col++) {
                        drawClipped(graphics, iconSheet, 118, 0, 16, 16, frameCounter % 16 + col * 16, row * 16 -
                                frameCounter % 16);
                    }
                }
                break;
            case 3:
                graphics.setColor(254, 255, 242);
                graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
                break;
            case 4:
                graphics.setColor(179, 155, 250);
                graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        }
    }
    /**
     * Lists friendly (listType 0) or enemy units nine rows per page. friendlyUnits[0] and
     * enemyUnits[0] hold the count, and entries start at index 1.
     */
    void paintUnitList(Graphics graphics, int listType, int unused) {
        int left = 2;
        int top = 2;
        int rows = 9;
        // With 9 rows: 18 + (174 - 162) / 8 = 18 + 1 = 19 px per row.
        int rowStep = 18 + (174 - 18 * rows) / (rows - 1);
        int colStep = 9;
        paintBackdrop(graphics, 4);

        int dirUp;
        int dirDown;
        // The active tab's label sits 2 px higher, and the strip over the left half's top edge is
        // repainted in the backdrop colour.
        if (listType == 0) {
            drawColorBox(graphics, left, top, 172, 204, 1);
            drawColorBox(graphics, left + 86, top + 2, 86, 17, 2);
            drawClipped(graphics, labelImage, 858, 0, 52, 13, left + 17, top + 2);
            drawClipped(graphics, labelImage, 910, 0, 52, 13, left + 86 + 17, top + 4);
            graphics.setColor(179, 155, 250);
            graphics.fillRect(left, top, 86, 2);
            top += 29;
            // dirUp and dirDown are 1 or -1 and are multiplied into the arrow coordinates given to
            // drawMoveArrows. -1 negates them.
            if (cursor == 0) {
                dirUp = -1;
            } else {
                dirUp = 1;
            }
            // Clamps the cursor so the last page is full. For example, count 12 and cursor 5
            // become cursor 3, showing entries 4..12. When the bottom is reached exactly, the
            // cursor is kept but the down arrow is negated.
            if (cursor + rows >= friendlyUnits[0]) {
                cursor = friendlyUnits[0] - rows;
                dirUp = 1;
                dirDown = -1;
            } else {
                dirDown = 1;
            }
            // When every unit fits on one page, the cursor resets and both arrows are negated.
            if (rows >= friendlyUnits[0]) {
                cursor = 0;
                dirDown = -1;
                dirUp = -1;
            }

            for (int r = 1; r <= friendlyUnits[0] && r <= rows; r++) {
               // The sprite frame alternates between two 24 px cells every 3 frames, shifted left
               // by the per-character offset in classData[..][5].
               drawUnitSprite(graphics, 0, colStep + 2 - classData[unitData[friendlyUnits[r + cursor]][1]][5] + left,
                        rowStep * (r - 1) - 8 + top + 2 + (lineHeight - 16) / 2, 24 * (frameCounter / 3 % 2),
                        unitData[friendlyUnits[r + cursor]][1] * 24);

                drawNameLabel(graphics, characterData[unitData[friendlyUnits[r + cursor]][0]][0],
                        2 * colStep + left +20, top + rowStep * (r - 1) + 6, false);

                drawNumber(graphics, 3 * colStep + left + 61 +
                        getNumberOffset(unitData[friendlyUnits[r + cursor]][3]),
                        top + rowStep * (r - 1) + 6, unitData[friendlyUnits[r + cursor]][3]);

                drawNumber(graphics, 4 * colStep + left + 2 + 81 +
                        getNumberOffset(unitData[friendlyUnits[r + cursor]][8]),
                        top + rowStep * (r - 1) + 6, unitData[friendlyUnits[r + cursor]][8]);

                drawNumber(graphics, 4 * colStep + left + 2 + 96, top + rowStep * (r - 1) + 6, -4);

                drawNumber(graphics, 4 * colStep + left + 2 + 104 +
                        getNumberOffset(unitData[friendlyUnits[r + cursor]][9]), top + rowStep * (r - 1) +
                        6, unitData[friendlyUnits[r + cursor]][9]);
            }
        } else {
            drawColorBox(graphics, left, top, 172, 204, 2);
            drawColorBox(graphics, left, top + 2, 86, 17, 1);
            drawClipped(graphics, labelImage, 858, 0, 52, 13, left + 17, top + 4);
            drawClipped(graphics, labelImage, 910, 0, 52, 13, left + 86 + 17, top + 2);
            graphics.setColor(179, 155, 250);
            graphics.fillRect(left, top, 86, 2);
            top += 29;
            if (cursor == 0) {
                dirUp = -1;
            } else {
                dirUp = 1;
            }
            if (cursor + rows >= enemyUnits[0]) {
                cursor = enemyUnits[0] - rows;
                dirUp = 1;
                dirDown = -1;
            } else {
                dirDown = 1;
            }
            if (rows >= enemyUnits[0]) {
                cursor = 0;
                dirDown = -1;
                dirUp = -1;
            }
            for (int r = 1; r <= enemyUnits[0] && r <= rows; r++) {
                drawUnitSprite(graphics, 2, colStep + 2 - classData[unitData[enemyUnits[r + cursor]][1]][5] +
                        left, rowStep * (r - 1) - 8 + top + 2, 24 * (frameCounter / 3 % 2),
                        unitData[enemyUnits[r + cursor]][1] * 24);

                drawNameLabel(graphics, characterData[unitData[enemyUnits[r + cursor]][0]][0],
                        2 * colStep + left + 20, top + rowStep * (r - 1) + 6, false);

                drawNumber(graphics, 3 * colStep + left + 61 +
                        getNumberOffset(unitData[enemyUnits[r + cursor]][3]), top + rowStep * (r - 1) + 6,
                        unitData[enemyUnits[r + cursor]][3]);

                drawNumber(graphics, 4 * colStep + left + 2 + 81 +
                        getNumberOffset(unitData[enemyUnits[r + cursor]][8]), top + rowStep * (r - 1) + 6,
                        unitData[enemyUnits[r + cursor]][8]);

                drawNumber(graphics, 4 * colStep + left + 2 + 96, top + rowStep * (r - 1) + 6, -4);

                drawNumber(graphics, 4 * colStep + left + 2 + 104 +
                        getNumberOffset(unitData[enemyUnits[r + cursor]][9]), top + rowStep * (r - 1) + 6,
                        unitData[enemyUnits[r + cursor]][9]);
            }
        }
        // The column header icons go 10 px above the first row: top is 31 after the += 29, so they
        // are drawn at y 23.
        top -= 10;
        drawClipped(graphics, iconSheet, 59, 16, 16, 10, 3 * colStep + left + 60, top + 2);
        drawClipped(graphics, iconSheet, 40, 16, 16, 10, 4 * colStep + left + 93, top + 2);
        drawMoveArrows(graphics, 78 * dirUp, (top + 16) * dirUp, 78 * dirDown, 201 * dirDown, 2);
    }

    /**
     * Step driven by stateTimer, which is advanced outside this method. Below 20 it shows the
     * panel. At exactly 20 it tries addUnitToSlot once. Above 20 it switches screen. attackKind 2
     * acts for activeUnit and 4 for targetIndex; other kinds only draw.
     */
    void paintStatusPanel(Graphics graphics) {
        scrollAndDrawMap(graphics);
        drawUnits(graphics);
        if (stateTimer < 20) {
            drawColorBox(graphics, 48, 95, 80, 19, 1);
            drawNameLabel(graphics, 138, 56, 99, false);
            drawNameLabel(graphics, 38 + itemData[currentItem][0], 85, 99, false);
        } else if (stateTimer == 20) {
            if (attackKind == 2) {
                if (addItemToFreeSlot(activeUnit, currentItem, currentItemCount)) {
                    // Success jumps the timer to 30, so the next call takes the switch branch.
                    // Failure leaves it at 20 and moves to mode 49 with the cursor reset.
                    stateTimer += 10;
                } else {
                    screenMode = 49;
                    cursor = 0;
                }
            } else if (attackKind == 4) {
                if (addItemToFreeSlot(targetIndex, currentItem, currentItemCount)) {
                    stateTimer += 10;
                } else {
                    screenMode = 49;
                    cursor = 0;
                }
            }
        } else if (attackKind == 2) {
            screenMode = 29;
            // Slot 9 goes to a different mode (30 or 37) than other slots.
            if (activeUnit == 9) {
                screenMode = 30;
            }
            stateTimer = 0;
        } else if (attackKind == 4) {
            screenMode = 36;
            if (targetIndex == 9) {
                screenMode = 37;
            }
            stateTimer = 0;
        }
    }
    /**
     * Lists the unit's four item slots, unitData[unit][17..20], where a negative entry is empty.
     * Counts are in [21..24] and the marked slot is in [25]. currentItem is shown in a fifth row.
     */
    void paintUnitDetail(Graphics graphics) {
        int unit;
        if (attackKind == 2) {
            unit = activeUnit;
        } else {
            unit = targetIndex;
        }
        scrollAndDrawMap(graphics);
        drawUnits(graphics);
        int panelX = 28;
        int panelY = offsetY + 1;
        drawColorBox(graphics, panelX, panelY, 120, 15, 1);
        drawNameLabel(graphics, 140, panelX + 3, panelY + 2, false);
        drawNameLabel(graphics, 141, panelX + 47, panelY + 2, false);
        drawNameLabel(graphics, 142, panelX + 87, panelY + 2, false);


        int boxX = 45;
        int boxY = 75;
        drawColorBox(graphics, boxX, boxY, 85, 88, 1);

        // Empty slots are skipped, so row counts filled slots only and the cursor indexes drawn
        // rows, not slot numbers.
        int row = 0;
        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[unit][17 + slot] >= 0) {
                drawClipped(graphics, itemIconSheet, 16 * itemData[unitData[unit][17 + slot]][1], 0, 16, 16,
                        boxX + 2, boxY + 17 * row + 2);

                if (unitData[unit][25] == slot && itemData[unitData[unit][17 + slot]][2] > 0 &&
                        canUseItem(unit, unitData[unit][17 + slot])) {
                    drawClipped(graphics, iconSheet, 80, 16, 9, 10, boxX + 9, boxY + 17 * row + 8);
                }
                boolean dim = false;
                if (!canUseItem(unit, unitData[unit][17 + slot])) {
                    dim = true;
                }
                drawNameLabel(graphics, 38 + itemData[unitData[unit][17 + slot]][0], boxX + 20,
                        boxY + 17 * row + 6, dim);

                // Item 8 shows an icon instead of a count.
                if (unitData[unit][17 + slot] != 8) {
                    drawNumber(graphics, boxX + 46 + 20 + getNumberOffset(unitData[unit][21 + slot]),
                            boxY + 17 * row + 6, unitData[unit][21 + slot]);
                } else {
                    drawClipped(graphics, iconSheet, 0, 62, 16, 10, boxX + 46 + 20, boxY + 17 * row + 6);
                }
                ++row;
            }
        }

        // The fifth row sits at 4 * 17 = 68 px and shows the item's own value, itemData[..][4].
        drawClipped(graphics, itemIconSheet, 16 * itemData[currentItem][1], 0, 16, 16, boxX + 2, boxY + 68 + 2);
        boolean dim = false;
        if (!canUseItem(unit, currentItem)) {
            dim = true;
        }
        drawNameLabel(graphics, 38 + itemData[currentItem][0], boxX + 20, boxY + 68 + 6, dim);

        if (currentItem != 8) {
            drawNumber(graphics, boxX + 46 + 20 + getNumberOffset(itemData[currentItem][4]), boxY + 68 + 6,
                    itemData[currentItem][4]);
        } else {
            drawClipped(graphics, iconSheet, 0, 62, 16, 10, boxX + 46 + 20, boxY + 68 + 6);
        }
        drawCursor(graphics, boxX - 10, boxY + 17 * cursor + 3);
    }
    /**
     * Always shows activeUnit. The currentItem row and cursor are drawn inside the slot loop, once
     * per slot.
     */
    private void paintUnitDetailAll(Graphics graphics) {
        int unit = activeUnit;

        scrollAndDrawMap(graphics);
        drawUnits(graphics);
        int panelX = 28;
        int panelY = offsetY + 1;
        drawColorBox(graphics, panelX, panelY, 120, 15, 1);
        drawNameLabel(graphics, 140, panelX + 3, panelY + 2, false);
        drawNameLabel(graphics, 141, panelX + 47, panelY + 2, false);
        drawNameLabel(graphics, 142, panelX + 87, panelY + 2, false);



        int boxX = 45;
        int boxY = 75;
        drawColorBox(graphics, boxX, boxY, 85, 88, 1);

        int row = 0;
        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[unit][17 + slot] >= 0) {
                drawClipped(graphics, itemIconSheet, 16 * itemData[unitData[unit][17 + slot]][1], 0, 16, 16,
                        boxX + 2, boxY + 17 * row + 2);

                if (unitData[unit][25] == slot && itemData[unitData[unit][17 + slot]][2] > 0 &&
                        canUseItem(unit, unitData[unit][17 + slot])) {
                    drawClipped(graphics, iconSheet, 80, 16, 9, 10, boxX + 9, boxY + 17 * row + 8);
                }

                boolean dim = false;
                if (!canUseItem(unit, unitData[unit][17 + slot])) {
                    dim = true;
                }
                drawNameLabel(graphics, 38 + itemData[unitData[unit][17 + slot]][0], boxX + 20,
                        boxY + 17 * row + 6, dim);

                if (unitData[unit][17 + slot] != 8) {
                    drawNumber(graphics, boxX + 46 + 20 + getNumberOffset(unitData[unit][21 + slot]),

                            boxY + 17 * row + 6, unitData[unit][21 + slot]);
                } else {
                    drawClipped(graphics, iconSheet, 0, 62, 16, 10, boxX + 46 + 20, boxY + 17 * row + 6);
                }
                ++row;
            }

            drawClipped(graphics, itemIconSheet, 16 * itemData[currentItem][1], 0, 16, 16, boxX + 2, boxY + 68 + 2);

            boolean dim = false;
            if (!canUseItem(unit, currentItem)) {
                dim = true;
            }
            drawNameLabel(graphics, 38 + itemData[currentItem][0], boxX + 20, boxY + 68 + 6, dim);

            if (currentItem != 8) {
                drawNumber(graphics, boxX + 46 + 20 + getNumberOffset(itemData[currentItem][4]), boxY + 68 + 6,
                        itemData[currentItem][4]);
            } else {
                drawClipped(graphics, iconSheet, 0, 62, 16, 10, boxX + 46 + 20, boxY + 68 + 6);
            }

            drawCursor(graphics, boxX - 10, boxY + 17 * cursor + 3);
        }
    }

    /**
     * Maps currentGroup to an 11 px row of captionSheet. For example, group 9 gives topIdx 8, which
     * is y 88. Groups not listed keep row 0.
     */
    private void paintMainMenu(Graphics graphics) {
        int y = 2;
        int x = 2;
        int topIdx = 0;
        int lowerRow = 0;
        int extraRow = 0;
        if (currentGroup == 5) {
            topIdx = 0;
        } else if (currentGroup == 0 || currentGroup == 2 || currentGroup == 3 || currentGroup == 8 ||
                currentGroup >= 10 && currentGroup <= 14) {
            topIdx = 6;
        } else if (currentGroup == 1 || currentGroup == 4 || currentGroup == 6) {
            topIdx = 7;
        } else if (currentGroup == 15) {
            topIdx = 9;
        } else if (currentGroup == 9) {
            topIdx = 8;
        } else if (currentGroup == 7) {
            topIdx = 10;
        } else if (currentGroup == 16) {
            topIdx = 11;
        }
        // The lower box shows row 1 for groups 0..16 and row 0 otherwise. A second line appears
        // only for groups 4, 5, 7 and 13.
        if (currentGroup >= 0 && currentGroup <= 16) {
            lowerRow = 1;
        }
        if (currentGroup == 4) {
            extraRow = 2;
        } else if (currentGroup == 7) {
            extraRow = 4;
        } else if (currentGroup == 13) {
            extraRow = 5;
        } else if (currentGroup == 5) {
            extraRow = 3;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);
        drawColorBox(graphics, x, y, 172, 101, 1);
        drawClipped(graphics, labelImage, 1020, 0, 52, 13, 62, y + 3);
        drawNumber(graphics, 53, y + 6, -2);
        drawNumber(graphics, 115, y + 6, -2);
        y += 20;
        x += 3;
        drawClipped(graphics, captionSheet, 0, 11 * topIdx, 82, 11, x, y);
        int y2 = 105;
        int x2 = 2;
        drawColorBox(graphics, x2, y2, 172, 101, 2);
        drawClipped(graphics, labelImage, 1072, 0, 52, 13, 62, y2 + 3);
        drawNumber(graphics, 53, y2 + 6, -2);
        drawNumber(graphics, 115, y2 + 6, -2);
        y2 += 20;
        x2 += 3;
        drawClipped(graphics, captionSheet, 0, lowerRow * 11, 82, 11, x2, y2);
        y2 += 16;
        if (extraRow > 0) {
            drawClipped(graphics, captionSheet, 0, 11 * extraRow, 82, 11, x2, y2);
        }
    }
    /**
     * Four entries 15 px apart, with the highlight bar drawn under the labels of the chosen row.
     * The menu and the bottom badge are offset opposite to offsetX and offsetY.
     */
    private void paintCommandMenu(Graphics graphics, int row) {
        int left = 117 - offsetX;
        int top = offsetY;
        drawColorBox(graphics, left, top, 58, 64, 1);

        graphics.setColor(143, 224, 244);
        graphics.fillRect(left + 3, top + 15 * row + 7, 54, 7);

        drawClipped(graphics, labelImage, 364, 0, 52, 13, left + 4, top + 3);
        drawClipped(graphics, labelImage, 416, 0, 52, 13, left + 4, top + 15 + 3);
        drawClipped(graphics, labelImage, 520, 0, 52, 13, left + 4, top + 30 + 3);
        drawClipped(graphics, labelImage, 572, 0, 52, 13, left + 4, top + 45 + 3);
        drawCursor(graphics, left - 10, top + 15 * row + 3);

        drawClipped(graphics, iconSheet, 0, 42, 64, 16, offsetX, CANVAS_HEIGHT - offsetY - 17);
        drawNumber(graphics, offsetX + 24 + getNumberOffset(currentGroup),
                194 - offsetY, currentGroup);
    }
    /**
     * Item card. itemData[itemId][6..15] holds five (code, value) pairs. Codes 8, 9 and 11 give
     * the three bonuses, and 13, 15 and 14 choose kind 1, 2 or 3. A later pair overrides an
     * earlier one.
     */
    void paintUnitInfo(Graphics graphics, int itemId) {
        int boxX = 36;
        int boxY = 71;
        byte atkBonus = 0;
        byte defBonus = 0;
        byte spdBonus = 0;
        byte rangeVal = 0;
        int kind = 0;
        byte kindIdx = 0;
        // With activeUnit negative no frame is drawn. Field 7 equal to 2 selects frame style 2.
        if (activeUnit >= 0) {
            if (unitData[activeUnit][7] == 2) {
                drawColorBox(graphics, boxX, boxY, 104, 66, 2);
            } else {
                drawColorBox(graphics, boxX, boxY, 104, 66, 1);
            }
        }

        drawClipped(graphics, itemIconSheet, 16 * itemData[itemId][1], 0, 16, 16, boxX + 4, boxY + 3);
        drawNameLabel(graphics, 38 + itemData[itemId][0], boxX + 22, boxY + 6, false);
        boxY += 20;

        byte packedRange = itemData[itemId][5];
        for (int k = 0; k <= 4; k++) {
            if (itemData[itemId][6 + 2 * k] == 8) {
                atkBonus = itemData[itemId][6 + 2 * k + 1];
            }
            if (itemData[itemId][6 + 2 * k] == 9) {
                defBonus = itemData[itemId][6 + 2 * k + 1];
            }
            if (itemData[itemId][6 + 2 * k] == 11) {
                spdBonus = itemData[itemId][6 + 2 * k + 1];
            }
            if (itemData[itemId][6 + 2 * k] == 13) {
                kind = 1;
            }
            if (itemData[itemId][6 + 2 * k] == 15) {
                kind = 2;
            }
            if (itemData[itemId][6 + 2 * k] == 14) {
                kind = 3;
            }
        }
        // These id ranges override any kind taken from the pairs, and some read itemData[..][7]
        // instead.
        if (itemId == 4 || itemId == 8) {
            kind = 4;
        } else if (itemId >= 46 && itemId <= 49) {
            kind = 5;
            atkBonus = itemData[itemId][7];
        } else if (itemId >= 52 && itemId <= 58) {
            kind = 6;
        } else if (itemId >= 59 && itemId <= 67) {
            kind = 7;
            kindIdx = itemData[itemId][7];
        } else if (itemId >= 50 && itemId <= 51) {
            kind = 8;
            rangeVal = itemData[itemId][7];
        }

        // Kinds 0..5 show the stat layout and kinds 6..8 show a single text line.
        if (kind <= 5) {
            drawClipped(graphics, labelImage, 975, 0, 22, 13, boxX + 3, boxY);
            drawClipped(graphics, labelImage, 1228, 0, 26, 13, boxX + 50, boxY);
            drawClipped(graphics, labelImage, 997, 0, 22, 13, boxX + 3, boxY + 14);
            drawClipped(graphics, labelImage, 1202, 0, 26, 13, boxX + 50, boxY + 14);

            drawNumber(graphics, boxX + 29 + getNumberOffset(atkBonus), boxY + 2, atkBonus);

            drawNumber(graphics, boxX + 29 + getNumberOffset(defBonus), boxY + 16, defBonus);

            // value is shown as tens, separator, units. For example, 25 gives "2", the separator
            // icon, "5". 11 is drawn as a single 1.
            if (packedRange == 11) {
                drawNumber(graphics, boxX + 50 + 26 + 8, boxY + 2, 1);
            } else {
                drawNumber(graphics, boxX + 50 + 26, boxY + 2, packedRange / 10);
                drawClipped(graphics, iconSheet, 184, 16, 8, 8, boxX + 50 + 26 + 8, boxY + 2);
                drawNumber(graphics, boxX + 50 + 26 + 16, boxY + 2, packedRange % 10);
            }
            drawNumber(graphics, boxX + 50 + 26 + 4 + getNumberOffset(spdBonus), boxY + 16, spdBonus);

            boxY += 30;

            if (kind == 1) {
                drawNameLabel(graphics, 108, boxX + 5, boxY, false);
                drawNameLabel(graphics, 144, boxX + 5 + 20, boxY, false);
            } else if (kind == 2) {
                drawNameLabel(graphics, 109, boxX + 5, boxY, false);
                drawNameLabel(graphics, 144, boxX + 5 + 20, boxY, false);
            } else if (kind == 3) {
                drawNameLabel(graphics, 143, boxX + 5, boxY, false);
                drawNameLabel(graphics, 144, boxX + 5 + 20, boxY, false);
            } else if (kind == 4) {
                drawNameLabel(graphics, 145, boxX + 5, boxY, false);
            } else if (kind == 5) {
                drawNameLabel(graphics, 146, boxX + 5, boxY, false);
            }
        } else {
            boxY += 2;
            if (kind == 6) {
                drawNameLabel(graphics, 147, boxX + 5, boxY, false);
            } else if (kind == 7) {
                // For kind 7, itemData[..][7] indexes classData, and the second label shifts left
                // by twice getNameOffset.
                drawNameLabel(graphics, 106 + classData[kindIdx][1], boxX + 5, boxY, false);
                drawNameLabel(graphics, 148, boxX + 5 + 31 - 2 * getNameOffset(100 + classData[kindIdx][1]),
                        boxY, false);
            } else if (kind == 8) {
                drawNameLabel(graphics, 146, boxX + 5, boxY, false);
                drawNumber(graphics, boxX + 39, boxY + 1, rangeVal);
            }
        }
    } // 战斗界面行走图：[阵营][图块]



	void drawMoveArrows(Graphics graphics, int x1, int y1, int x2, int y2,
			int style) {
		int i = 0;
		// For non-negative frameCounter the arrow offset runs 0,1,2,1. A 3 is folded to 1 so the arrow
		// swings back instead of jumping. A corner of zero or less skips that arrow, so callers
		// pass -1 to draw only one.
		i = frameCounter % 4;
		if (i > 2 && i < 4)
			i = 4 - i;
		if (i > 3)
			i = 0;
		switch (style) {
		case FLAG_ONE:
			if (x1 > 0 && y1 > 0)
				drawClipped(graphics, iconSheet, 153, 16, 5, 10, x1 - 5 - i,
						y1);
			if (x2 > 0 && y2 > 0)
				drawClipped(graphics, iconSheet, 158, 16, 5, 10, x2 + i, y2);
			break;
		case 2: // Vertical cursor
			if (x1 > 0 && y1 > 0)
				drawClipped(graphics, iconSheet, 153, 16, 10, 5, x1, y1 - i
						- 5);
			if (x2 > 0 && y2 > 0)
				drawClipped(graphics, iconSheet, 153, 21, 10, 5, x2, y2 + i);
			break;
		}
	}

	void drawCharacterCard(Graphics g, int unit) {
		int originX = 28;
		int originY = 48;
		int frameType = FLAG_ONE; // 战斗画面状态面板的颜色
		if (unitData[unit][7] == 2)
			frameType = 2;
		
		
		originY++;
		drawColorBox(g, originX, originY, 58, 73, frameType); 

		// 画脸图
		drawUnitFace(g, unit, originX + 9, originY + 1, 40, 40);

		originY += 40; // 下移坐标
		// 画姓名框
		drawColorBox(g, originX, originY, 58, 17, frameType);
		// 画姓名
		drawNameLabel(g, characterData[unitData[unit][0]][0], originX + 15
				+ getNameOffset(characterData[unitData[unit][0]][0]),
				originY + 3, false);
		// Unit 1, and unit 0 once selected reaches 14, show label 128 instead of a class name.
		if (unit == 1 || (unit == 0 && currentGroup >= 14))
			drawNameLabel(g, 128, originX + 20, originY + 19, false); // ？？？
		else
			drawNameLabel(g, 106 + classData[unitData[unit][1]][FLAG_ONE2],
					originX
							+ 15
							+ getNameOffset(100 + classData[unitData[unit][1]][FLAG_ONE2]),
					originY + 19, false);

		// 画属性框
		originY += 32;
		drawColorBox(g, originX, originY, 58, 38, frameType);
		originY += 3; // 初始坐标
		drawClipped(g, iconSheet, 59, 16, 16, 10, originX + 1, originY);
		drawNumber(g, originX + 2 + 24 + getNumberOffset(unitData[unit][3]),
				originY, unitData[unit][3]);
		originY += 11; // 下移11单位
		drawClipped(g, iconSheet, 80, 16, 8, 10, originX + 5, originY);
		if (frameType == 1)
			drawNumber(g, originX + 2 + 24 + getNumberOffset(unitData[unit][2]),
					originY, unitData[unit][2]);
		else
			drawNumber(g, originX + 2 + 24
					+ getNumberOffset(characterData[unitData[unit][0]][9]), originY,
					characterData[unitData[unit][0]][9]);
		
		
		
		
		// 等级为20时清空mp
		if (unitData[unit][3] == 20 && unitData[unit][2] > 0)
			unitData[unit][2] = 0;
		// The level-20 mp reset above runs after mp was drawn, so the 0 shows from the next frame.
		originY += 11; // 下移11单位
		drawClipped(g, iconSheet, 40, 16, 16, 10, originX + 2, originY);
		drawNumber(g, originX + 2 + 16 + getNumberOffset(unitData[unit][8]),
				originY, unitData[unit][8]);
		drawNumber(g, originX + 2 + 31, originY, -4); // 斜杠：-4
		drawNumber(g, originX + 2 + 38 + getNumberOffset(unitData[unit][9]),
				originY, unitData[unit][9]);
		// 画右侧面板
		originX += 57;
		originY = 49; // 初始坐标
		drawColorBox(g, originX, originY, 63, 110, frameType);
		if (panelMode == 0) {
			for (int i = 0; i <= 6; i++) {
				drawClipped(g, labelImage, 117 + i * 13, 0, 13, 13, originX + 3,
						originY + 4 + 15 * i);
				// The first six stats scale so 30 fills the 38 px gauge (15 gives 19 px). Zero or
				// negative draws no gauge.
				byte value = unitData[unit][10 + i];
				if (i != 6) {
					if (value > 0)
						drawGauge(g, originX + 16, originY + 9 + 15 * i,
								38 * value / 30, 38 * value / 30);
				} else {
					// -1 marks the seventh stat as unset. It is filled from class column 4,
					// written back, and then scaled against 9.
					if (value == -1) {
						unitData[unit][10 + i] = classData[unitData[unit][1]][4];
						value = classData[unitData[unit][1]][4];
					}
					drawGauge(g, originX + 16, originY + 9 + 15 * i,
							38 * value / 9, 38);
				}
				int indentWidth = 14;
				if (value < 10)	indentWidth += 4; 
				drawNumber(g, originX + 16 + indentWidth, originY + 5 + 15 * i, value);
			}
			drawMoveArrows(g, -1, -1, originX + 57, 100, FLAG_ONE); // drawing
																	// Arrows
			return;
		}
		else if (panelMode == 1) {
			for (int i = 0; i <= 3; i++) {
				// A slot shows only with an item id of 0 or more and a count above 0. Cells 17-20
				// hold ids, 21-24 hold counts, and 25 holds the selected slot.
				if (unitData[unit][17 + i] >= 0
						&& unitData[unit][21 + i] > 0) {

					int itemY = originY + 27 * i + 2; // 每行27像素
					int scrollOffX = 0;
					drawColorBox(g, originX + 2, itemY, 59, 25, frameType);
					// 装备图标
					drawClipped(g, itemIconSheet, 16 * itemData[unitData[unit][17 + i]][1],
							0, 16, 16, originX + 3, itemY + 4); 

					// 显示选择的武器
					if (unitData[unit][25] == i) { 
						if (itemData[unitData[unit][17 + i]][2] > 0
								&& canUseItem(unit, unitData[unit][17 + i]))
							drawClipped(g, iconSheet, 80, 16, 9, 10, originX + 11
									+ scrollOffX, itemY + 8);
					}

					boolean hasWarning = false; // 不可使用时标记
					if (canUseItem(unit, unitData[unit][17 + i]) == false)
						hasWarning = true;
					// 画武器名
					drawNameLabel(g, 38 + itemData[unitData[unit][17 + i]][0], originX
							+ 20 + scrollOffX, itemY + 2,
							hasWarning);
					// 画数值
					int countX = originX + 20 + scrollOffX;
					// Item 8 shows an icon instead of count/max.
					if (unitData[unit][17 + i] != 8) {
						drawNumber(g, countX, itemY + 11 + 2, unitData[unit][21 + i]);
						if (unitData[unit][21 + i] < 10)
							countX += 7;
						else
							countX += 15;
						// -4 (Slash)
						drawNumber(g, countX, itemY + 11 + 2, -4);
						drawNumber(g, countX + 7, itemY + 11 + 2, itemData[unitData[unit][17 + i]][4]);
					} else
						drawClipped(g, iconSheet, 0, 62, 16, 10, countX, itemY + 11 + 2);
				}
			}
			drawMoveArrows(g, originX + 5, 100, -1, -1, 1);
			drawCursor(g, originX - 10, originY + 27 * slotCursor + 10);
			
			return;
		}
		
	}

	private void drawCursor(Graphics g, int x, int y) {
		// The x offset follows frameCounter % 4 as 0,1,2,3 giving -2,0,+2,0 pixels, so the cursor
		// sways left and right. The (m/3) term folds 3 back to 1.
		drawClipped(g, iconSheet, 0, 0, 15, 12, x + 2 * ((frameCounter % 4 - 2
				* ((frameCounter % 4) / 3) * ((frameCounter % 4) - 2)) - 1), y);
	}

	void drawCursorSprite(Graphics g, int cursorLeft, int cursorTop) {
		drawClipped(g, iconSheet, 0, 0, 15, 12, cursorLeft, cursorTop);
	}

	/**
	 * With column 2 at 0, an item is refused if column 6 is 20 and the unit is below level 10 or
	 * not of class column 7. Items 50 and 51 are refused at full hp. A positive column 2 must
	 * equal one of the class's columns 10 to 13. A negative column 2 always passes.
	 */
	boolean canUseItem(int unit, int candidateItem) {
		if (itemData[candidateItem][2] == 0) {
			if (itemData[candidateItem][6] == 20
					&& (unitData[unit][3] < 10 || itemData[candidateItem][7] != unitData[unit][1]))
				return false;
			if ((candidateItem == 50 || candidateItem == 51) && unitData[unit][8] == unitData[unit][9])
				return false;
		} else if (itemData[candidateItem][2] > 0) {
			for (int i = 10; i <= 13; i++) {
				if (classData[unitData[unit][1]][i] == itemData[candidateItem][2])
					return true;
			}
			return false;
		}
		return true;
	}
	
	private void drawCharacterFace(Graphics g, int characterId, int screenX, int screenY, int width, int height){
		System.out.println("faceid:"+characterData[46][11]);
		drawClipped(g, getFaceImage(characterId), 0, 0, width, height, screenX, screenY);
	}

	private void drawUnitFace(Graphics g, int unit, int screenX, int screenY, int width, int height){
		drawClipped(g, getFaceImage(unitData[unit][0]), 0, 0, width, height, screenX, screenY);
	}

	/**
	 * clearFaceCache must set slotIds to -1 before the first lookup. Java starts the array at 0,
	 * which would match face 0 to an empty slot and leave no slot free.
	 */
	private int findFaceSlot(int faceId) {
		for (int i = 0; i < slotIds.length; ++i) {
			if (slotIds[i] != faceId) continue;
			return i;
		}
		return -1;
	}

	private int loadFaceImage(int faceId) {
		int slotIndex = -1;
		for (int i = 0; i < slotIds.length; ++i) {
			if (slotIds[i] != -1) continue;
			slotIndex = i;
			break;
		}
		// When all five slots are taken, every entry shifts down one and slot 0 is dropped. The
		// new face goes into slot 4. Hits in findFaceSlot do not reorder slots, so eviction
		// follows load order.
		if (slotIndex == -1) {
			slotIds[0] = slotIds[1];
			imgSlots[0] = null;
			imgSlots[0] = imgSlots[1];
			slotIds[1] = slotIds[2];
			imgSlots[1] = null;
			imgSlots[1] = imgSlots[2];
			slotIds[2] = slotIds[3];
			imgSlots[2] = null;
			imgSlots[2] = imgSlots[3];
			slotIds[3] = slotIds[4];
			imgSlots[3] = null;
			imgSlots[3] = imgSlots[4];
			slotIndex = 4;
		}
		slotIds[slotIndex] = faceId;
		imgSlots[slotIndex] = loadImage("/res/images/face" + faceId + ".png");
		return slotIndex;
	}

	private void clearFaceCache() {
		for (int i = 0; i < slotIds.length; ++i) {
			slotIds[i] = -1;
			imgSlots[i] = null;
		}
	}

	/**
	 * Takes a row of characterData, not a cells index. Face 15 reuses image 14, and ids above 30 use 30.
	 */
	private Image getFaceImage(int characterId) {
		byte faceId = characterData[characterId][11];
		if (faceId == 15) faceId = 14;
		if (faceId > 30) faceId = 30;
		int slotIndex = findFaceSlot(faceId);
		if (slotIndex == -1) slotIndex = loadFaceImage(faceId);
		return imgSlots[slotIndex];
	}
	
	int getNameOffset(int labelRow) {
		if (labelRow < 38) {
			if (labelRow == 0 || labelRow == 3 || labelRow == 9 || labelRow == 13
					|| labelRow == 14 || labelRow == 17 || labelRow == 19
					|| labelRow == 23 || labelRow == 32 || labelRow == 36
					|| labelRow == 37)
				return 5;
			if (labelRow >= 25)
				return -5;
			else
				return 0;
		} else if (labelRow >= 100) {
			labelRow -= 100;
			if (labelRow == 3 || labelRow == 4 || labelRow == 5 || labelRow == 8 || labelRow == 11
					|| labelRow == 13 || labelRow == 14)
				return 0;
			if (labelRow == 6 || labelRow == 17)
				return -5;
			return 5;
		}
		return 0;
	}

	int getNumberOffset(int shownValue) {
		// Centres against a two-digit width. One digit moves right by half a glyph (4 px), three
		// or more move left by 4, and negative values are not shifted.
		if (shownValue >= 0 && shownValue < 10)
			return 4;
		else if (shownValue >= 100)
			return -4;
		else
			return 0;
	}


	void drawGauge(final Graphics g, final int xPos, final int yPos,
			int gauge, final int maxGauge) {
		// A zero gauge still shows one pixel. The grey back is maxGauge + 2 wide to leave a 1 px
		// border.
		if (gauge == 0)
			gauge = 1;
		g.setColor(150, 150, 150);
		g.fillRect(xPos, yPos, maxGauge + 2, 4);
		g.drawLine(xPos, yPos, xPos + 4, yPos);
		g.drawLine(xPos, yPos, xPos + (maxGauge + 2), yPos);
		g.setColor(237, 232, 0);
		g.fillRect(xPos + 1, yPos + 1, gauge, 2);
	}

	private void drawTileInfo(Graphics g, int mapX, int mapY) {
		final int id = findUnitIndex(mapX, mapY);
		int posX = offsetX + 1, posY = offsetY + 1;
		if (id != -1) {
			int w = 88, h = 40;
			// Counts the columns left to the right edge of the view and the rows left to the
			// bottom. If more than 6 columns or 3 rows remain, the 88x40 panel moves to the
			// bottom-right of the 176x208 area.
			if (viewWidth / TILE_SIZE - mapX + baseX > 6 || viewHeight / TILE_SIZE - mapY + baseY > 3){
				posX = CANVAS_WIDTH - w - offsetX - 1;
				posY = CANVAS_HEIGHT - h - offsetY - 1;
			}
			if (unitData[id][7] == 2)
				drawColorBox(g, posX, posY, w, h, 2);
			else
				drawColorBox(g, posX, posY, w, h, FLAG_ONE);
			// 画脸图
			drawUnitFace(g, id, posX + 2, posY + 2, 40, 36);
			// 名字
			drawNameLabel(g,characterData[unitData[id][0]][0],
					posX+41+8+getNameOffset(characterData[unitData[id][0]][0]), posY+4, false);
			// 画hp数字
			drawNumber(g, posX+42+3, posY+19, unitData[id][8]);
			drawNumber(g, posX+42+18, posY+19, -4);
			drawNumber(g, posX+42+25, posY+19, unitData[id][9]);
			// 画血条
			if (unitData[id][9] > 0)
				drawGauge(g, posX+44, posY+1+15+16, unitData[id][8]*38/unitData[id][9], 38);
		}
		else {
			// Same rule with limits 5 and 2 for the 68x32 terrain panel, placed at 176-68, 208-32.
			if (viewWidth / TILE_SIZE - mapX + baseX > 5 || viewHeight / TILE_SIZE - mapY + baseY > 2){
				posX = 108 - offsetX - 1;
				posY = 176 - offsetY - 1;
			}
			// 画框
			drawColorBox(g, posX, posY, 68, 32, 1);
			// 画地形图标框
			drawColorBox(g, posX+6, posY+7, 18, 18, 1);

			if (mapImage == null)
				mapImage = loadImage("/res/images/map.png");

			// 画地形图标
			drawClipped(g, mapImage, mapGrid[mapX][mapY] % 9 * TILE_SIZE, mapGrid[mapX][mapY] / 9 * TILE_SIZE, TILE_SIZE,
					TILE_SIZE, posX+1+6, posY+1+7);
			// 有回复标记
			if (terrainData[mapGrid[mapX][mapY]][3] > 0)
				drawClipped(g, iconSheet, 172, 16, 10, 10, posX+6+7, posY+7+7);
			
			// 画文字
			int textX = posX + 28; 
			if (labelImage == null)
				labelImage = loadImage("/res/images/word.png");

			// 回避：文字
			drawClipped(g, labelImage, 169, 0, 13, 13, textX+1, posY+2);
			// 冒号
			drawNumber(g, textX + 15, posY + 4, -1);
			// 画回避数
			byte avoidValue = terrainData[mapGrid[mapX][mapY]][1];
			drawNumber(g, textX + 22 + getNumberOffset(avoidValue), posY + 4, avoidValue);
			// 回复:文字
			drawClipped(g, labelImage, 962, 0, 13, 13, textX+1, posY+16);
			drawNumber(g, textX + 15, posY + 18, -1);
			// 画回复数
			byte healValue = terrainData[mapGrid[mapX][mapY]][2];
			drawNumber(g, textX + 22 + getNumberOffset(healValue), posY + 18, healValue);
		}
	}

	void drawColorBox(Graphics g, int startX, int startY, int w, int h, int boxStyle) {
		g.setColor(237, 232, 0);
		g.fillRect(startX, startY, w, h);
		// Any other boxStyle leaves a solid yellow box.
		if (boxStyle == 1) {
			g.setColor(17, 26, 136);
			g.fillRect(startX+1, startY + 1, w - 2, h - 2);
		} else if (boxStyle == 2) {
			g.setColor(204, 43, 2);
			g.fillRect(startX +1, startY + 1, w - 2, h - 2);
		}else if (boxStyle == 5) { // green
			g.setColor(0, 255, 0);
			g.fillRect(startX +1, startY +1, w - 2, h - 2);
		}else if (boxStyle == 0) {
			g.setColor(55, 132, 249);
			g.fillRect(startX +1, startY +1, w - 2, h - 2);
		}

	}

	
	void drawTurnPanel(Graphics g, int panelKind, int turnNum) {
		int startX = 46;
		int startY = 95;
		int w = 84;
		int h = 18;
		// 按位数居中
		int numberShift;
		// Each missing digit below three shifts the number right by 4 px, half a glyph.
		if (turnNum < 10) numberShift = 8;
			else if ( turnNum < 100) numberShift = 4;
				else numberShift = 0;
				
		if (panelKind == 1) { // 第几回合（玩家）
			drawColorBox(g, startX, startY, w, h, 1);
			drawClipped(g, labelImage, 702, 0, 26, 13, startX + 3
					+ numberShift, startY + 3); 
			drawClipped(g, labelImage, 571, 0, 26, 13, startX + 3 + 26
					+ numberShift, startY + 3);
			drawNumber(g, startX + 57 + numberShift, startY + 4,
					turnNum); 
		} else if (panelKind == 2) { // 第几回合（敌方）
			drawColorBox(g, startX, startY, w, h, 2);
			drawClipped(g, labelImage, 676, 0, 26, 13, startX + 3
					+ numberShift, startY + 3);
			drawClipped(g, labelImage, 571, 0, 26, 13, startX + 3 + 26
					+ numberShift, startY + 3);
			drawNumber(g, startX + 57 + numberShift, startY + 4,
					turnNum);
		} else if (panelKind == 3) {
			// Modes 3 and 4 draw a half-size box centred in the same area.
			drawColorBox(g, startX + w / 4, startY + h / 4,
					w / 2, h / 2, 1); 
		} else if (panelKind == 4) {
			drawColorBox(g, startX + w / 4, startY + h / 4,
					w / 2, h / 2, 2); 
		}
	}

	// 画回合开始画面
	void drawPhase(Graphics g) {
		if (stateTimer == 1) {
			scrollAndDrawMap(g);
			drawUnits(g);
			drawEffectTiles(g, 1);
			drawTurnPanel(g, 1, turnNumber);
		}
		else if (stateTimer < 14) {
			scrollAndDrawMap(g);
			drawUnits(g);
			drawEffectTiles(g, 1);
			drawTurnPanel(g, 1, turnNumber);
		}
		// 结束：地形回复后进入菜单
		else {
			centerViewAndDraw(g, unitData[0][5], unitData[0][6]);
			drawUnits(g);
			drawEffectTiles(g, 1);
			drawTurnPanel(g, 3, turnNumber);
			// Restores the walking pose for every unit and heals camp-0 units with cells[i][4] ==
			// 1 by the tile's column 3, capped at max hp.
			for (int i = 0; i < unitCount; i++) {
				unitData[i][26] = 1; // 恢复行走动画
				// 地形回复
				if (unitData[i][4] == FLAG_ONE) {
					if (unitData[i][7] == 0) { // 我方单位
						byte healOnTile = 0;
						if ((healOnTile = terrainData[mapGrid[unitData[i][5]][unitData[i][6]]][3]) > 0) {
							// 回复血量
							unitData[i][8] += healOnTile;
							// 防止溢出
							if (unitData[i][8] > unitData[i][9])
								unitData[i][8] = unitData[i][9];
						}
					}
				}
			}

			actingIndex = 1;
			screenMode = SCREENMODE_SCRIPT;
			// slots[1] must already exist here.
			actors[actingIndex].resetPosition();
			// turnNumber, drawn as the turn number, sets flags[3] on turn 2, flags[6] to flags[8]
			// on turns 3-5 and flags[10] from turn 6.
			if (currentGroup == 0) {
				if (turnNumber == 2)
					unlocked[3] = true;
				if (turnNumber >= 3 && turnNumber <= 5)
					unlocked[turnNumber + 3] = true;

				if (turnNumber >= 6)
					unlocked[10] = true;
			}

		}
	}

	// 画地图上的单位
	void drawUnits(Graphics g) {
		// Only units with cells[i][4] == 1 inside the view of viewWidth/16 by viewHeight/16 tiles
		// are drawn. Sprites are 24 px on 16 px tiles, so they are raised 8 px and shifted left by
		// classData column 5. The frame flips every 3 ticks.
		for (int i = 0; i < unitCount; i++) {
			// 可见部分
			if (unitData[i][4] == FLAG_ONE && unitData[i][5] >= baseX
					&& unitData[i][5] < baseX + viewWidth / TILE_SIZE
					&& unitData[i][6] >= baseY
					&& unitData[i][6] < baseY + viewHeight / TILE_SIZE){
				// 行走动画
				if (unitData[i][26] == 1)
					drawUnitSprite(g, unitData[i][7], TILE_SIZE * (unitData[i][5] - baseX)
							- classData[unitData[i][1]][5] + offsetX,
							TILE_SIZE * (unitData[i][6] - baseY) - 8 + offsetY, 24 * ((frameCounter / 3) % 2),
							unitData[i][1] * 24);
				// 移动结束停顿像
				else{
					if (imgPause == null)
						imgPause = loadImage("/res/images/chamove_stop.png");
					drawClipped(g, imgPause, 24 * ((frameCounter / 3) % 2),
							unitData[i][1] * 24, 24, 24, TILE_SIZE * (unitData[i][5] - baseX)
									- classData[unitData[i][1]][5] + offsetX, TILE_SIZE
									* (unitData[i][6] - baseY) - 8 + offsetY);
				}
			}
		}
	}

	private void drawUnitSprite(Graphics g, int side, int screenX, int screenY, int sourceX, int sourceY){
		// Each sheet holds four classes in 24-pixel rows. Class 5 gives sourceY 120, so it uses
		// sheet 1 (cm02.png) at row 120 - 96 = 24. The first index is the camp passed in by
		// drawUnits. Camp 0 loads the sheet as is, and other camps load paletted copies.
		int sprite = sourceY / 96;
		if (unitSprites[side][sprite] == null) {
			final String resource = "/res/images/cm0" + (sprite + 1) + ".png";
			if (side == 0)
				unitSprites[side][sprite] = loadImage(resource);
			else if (side == 1)
				unitSprites[side][sprite] = loadPalettedImage(resource, sprite, false);
			else
				unitSprites[side][sprite] = loadPalettedImage(resource, sprite, true);
		}
		drawClipped(g, unitSprites[side][sprite], sourceX, sourceY - 96 * sprite, 24,
				24, screenX, screenY);
	}

	/**
	 * 显示数字，负数显示对应符号。
	 * @param g					显示数字所用画布。
	 * @param posX					屏幕绘制指标x。
	 * @param posY					屏幕绘制指标y。
	 * @param number				要显示的数字。
	 */
	public void drawNumber(Graphics g, int posX, int posY, int number) {
		int temp = number;
		int digitCount = 0;
		int[] digitHolder = new int[10];
		if (temp < 0) {
			// Negative numbers pick a symbol placed after the ten digits. -1 takes x = 80 (column
			// 10) and -4 takes x = 104 (column 13, the slash callers draw).
			drawClipped(g, digitSheet, 8*(9-temp), 0, 8, 10, posX, posY);
		} else {
			if (temp != 0) {
				while (temp > 0) {
					// Digits come out least significant first and are drawn in reverse. 205 is
					// stored as 5,0,2 and drawn as 2,0,5 at posX, +8 and +16. Ten entries hold any
					// positive int.
					digitHolder[digitCount++] = temp % 10;
					temp /= 10;
				}
				
				for (int i= 0; i < digitCount ; ++i) {
					drawClipped(g, digitSheet, 8*digitHolder[digitCount-(1+i)], 0, 8, 10, posX, posY);
					posX+=8;
				}
			} else
				// 画0
				drawClipped(g, digitSheet, 0, 0, 8, 10, posX, posY);
		}
	}

  // Loads a PNG resource, recolors four palette entries and rebuilds the image from its chunks.
  private Image loadPalettedImage(String resourcePath, int colorRow, boolean useRedPalette)
  {
    Image rebuiltImage = null;
    InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
    try {
      byte[] fileBytes = new byte[8192];
      // Reads until 8192 bytes or the end, since one read may return less. The resource has to
      // fit in that buffer.
      for (int bytesRead = 0, lastRead; bytesRead < fileBytes.length && (lastRead = resourceStream.read(fileBytes, bytesRead, fileBytes.length - bytesRead)) > 0; bytesRead += lastRead) ;
      resourceStream.close();
      int chunksFound = 0;
      int chunkLength = 0;
      byte[] ihdrChunk = null;
      byte[] plteChunk = null;
      byte[] trnsChunk = null;
      byte[] idatChunk = null;

      // Collect the IHDR, PLTE, IDAT and tRNS chunks (length + type + data + CRC).
      for (int chunkStart = 8; chunkStart < fileBytes.length; chunkLength = chunksFound) {
        chunkLength = bytesToInt(fileBytes[chunkStart], fileBytes[(chunkStart + 1)], fileBytes[(chunkStart + 2)], fileBytes[(chunkStart + 3)]);
        if ((fileBytes[(chunkStart + 4)] == 73) && (fileBytes[(chunkStart + 5)] == 72) && (fileBytes[(chunkStart + 6)] == 68) && (fileBytes[(chunkStart + 7)] == 82)) {
          if (ihdrChunk == null) {
            ihdrChunk = new byte[chunkLength + 12];
            System.arraycopy(fileBytes, chunkStart, ihdrChunk, 0, chunkLength + 12);
            chunksFound++;
          }
        }
        else if ((fileBytes[(chunkStart + 4)] == 80) && (fileBytes[(chunkStart + 5)] == 76) && (fileBytes[(chunkStart + 6)] == 84) && (fileBytes[(chunkStart + 7)] == 69)) {
          if (plteChunk == null) {
            plteChunk = new byte[chunkLength + 12];
            System.arraycopy(fileBytes, chunkStart, plteChunk, 0, chunkLength + 12);
            chunksFound++;
          }
        }
        else if ((fileBytes[(chunkStart + 4)] == 73) && (fileBytes[(chunkStart + 5)] == 68) && (fileBytes[(chunkStart + 6)] == 65) && (fileBytes[(chunkStart + 7)] == 84)) {
          if (idatChunk == null) {
            idatChunk = new byte[chunkLength + 12];
            System.arraycopy(fileBytes, chunkStart, idatChunk, 0, chunkLength + 12);
            chunksFound++;
          }
        }
        else if ((fileBytes[(chunkStart + 4)] == 116) && (fileBytes[(chunkStart + 5)] == 82) && (fileBytes[(chunkStart + 6)] == 78) && (fileBytes[(chunkStart + 7)] == 83) && (trnsChunk == null))
        {
          trnsChunk = new byte[chunkLength + 12];
          System.arraycopy(fileBytes, chunkStart, trnsChunk, 0, chunkLength + 12);
          chunksFound++;
        }

        if (chunksFound == 4) {
          break;
        }
        chunkStart += chunkLength + 12;
      }

      // colorRow selects a row of colorTable, which holds four palette indices. useRedPalette
      // chooses which fixed set of four RGB colors is written into them.
      if (useRedPalette) {
        setPaletteEntry(plteChunk, this.colorTable[colorRow][0], 210, 40, 36);

        setPaletteEntry(plteChunk, this.colorTable[colorRow][1], 88, 0, 0);

        setPaletteEntry(plteChunk, this.colorTable[colorRow][2], 171, 82, 80);

        setPaletteEntry(plteChunk, this.colorTable[colorRow][3], 247, 74, 73);
      }
      else
      {
        setPaletteEntry(plteChunk, this.colorTable[colorRow][0], 0, 131, 51);

        setPaletteEntry(plteChunk, this.colorTable[colorRow][1], 22, 195, 10);

        setPaletteEntry(plteChunk, this.colorTable[colorRow][2], 126, 242, 45);

        setPaletteEntry(plteChunk, this.colorTable[colorRow][3], 193, 255, 107);
      }

      // This must run after every palette edit, because a decoder can reject a PLTE chunk whose
      // CRC no longer matches its data.
      writeChunkCrc(plteChunk);

      // The chunks are reassembled in the order IHDR, PLTE, tRNS, IDAT, IEND, since PNG requires
      // tRNS after PLTE and before IDAT. If any of the four chunks was not found, this throws, the
      // exception is swallowed and the method returns null.
      byte[] pngBytes = new byte[PNG_SIGNATURE.length + ihdrChunk.length + plteChunk.length + trnsChunk.length + idatChunk.length + PNG_IEND.length];

      int writePos = 0;

      for (int i = 0; i < PNG_SIGNATURE.length; i++) {
        pngBytes[(writePos + i)] = PNG_SIGNATURE[i];
      }
      writePos += PNG_SIGNATURE.length;

      for (int i = 0; i < ihdrChunk.length; i++) {
        pngBytes[(writePos + i)] = ihdrChunk[i];
      }
      writePos += ihdrChunk.length;

      for (int i = 0; i < plteChunk.length; i++) {
        pngBytes[(writePos + i)] = plteChunk[i];
      }
      writePos += plteChunk.length;

      for (int i = 0; i < trnsChunk.length; i++) {
        pngBytes[(writePos + i)] = trnsChunk[i];
      }
      writePos += trnsChunk.length;

      for (int i = 0; i < idatChunk.length; i++) {
        pngBytes[(writePos + i)] = idatChunk[i];
      }
      writePos += idatChunk.length;

      for (int i = 0; i < PNG_IEND.length; i++) {
        pngBytes[(writePos + i)] = PNG_IEND[i];
      }

      // References are dropped so these buffers can be reclaimed before createImage decodes the
      // data.
      ihdrChunk = null;
      plteChunk = null;
      idatChunk = null;
      trnsChunk = null;
      fileBytes = null;
      rebuiltImage = Image.createImage(pngBytes, 0, pngBytes.length);

      pngBytes = null;
    }
    catch (Exception decodeError) {
    }
    return rebuiltImage;
  }

  // Loads a PNG resource with palette entry 1 replaced and rebuilds the image from its chunks.
  private Image loadPngImage(String resourcePath)
  {
    Image rebuiltImage = null;
    InputStream resourceStream = getClass().getResourceAsStream(resourcePath);
    try {
      byte[] fileBytes = new byte[8192];
      for (int bytesRead = 0, lastRead; bytesRead < fileBytes.length && (lastRead = resourceStream.read(fileBytes, bytesRead, fileBytes.length - bytesRead)) > 0; bytesRead += lastRead) ;
      resourceStream.close();
      int chunksFound = 0;
      int chunkLength = 0;
      byte[] ihdrChunk = null;
      byte[] plteChunk = null;
      byte[] trnsChunk = null;
      byte[] idatChunk = null;

      // Collect the IHDR, PLTE, IDAT and tRNS chunks (length + type + data + CRC).
      for (int chunkStart = 8; chunkStart < fileBytes.length; chunkLength = chunksFound) {
        chunkLength = bytesToInt(fileBytes[chunkStart], fileBytes[(chunkStart + 1)], fileBytes[(chunkStart + 2)], fileBytes[(chunkStart + 3)]);
        if ((fileBytes[(chunkStart + 4)] == 73) && (fileBytes[(chunkStart + 5)] == 72) && (fileBytes[(chunkStart + 6)] == 68) && (fileBytes[(chunkStart + 7)] == 82)) {
          if (ihdrChunk == null) {
            ihdrChunk = new byte[chunkLength + 12];
            System.arraycopy(fileBytes, chunkStart, ihdrChunk, 0, chunkLength + 12);
            chunksFound++;
          }
        }
        else if ((fileBytes[(chunkStart + 4)] == 80) && (fileBytes[(chunkStart + 5)] == 76) && (fileBytes[(chunkStart + 6)] == 84) && (fileBytes[(chunkStart + 7)] == 69)) {
          if (plteChunk == null) {
            plteChunk = new byte[chunkLength + 12];
            System.arraycopy(fileBytes, chunkStart, plteChunk, 0, chunkLength + 12);
            chunksFound++;
          }
        }
        else if ((fileBytes[(chunkStart + 4)] == 73) && (fileBytes[(chunkStart + 5)] == 68) && (fileBytes[(chunkStart + 6)] == 65) && (fileBytes[(chunkStart + 7)] == 84)) {
          if (idatChunk == null) {
            idatChunk = new byte[chunkLength + 12];
            System.arraycopy(fileBytes, chunkStart, idatChunk, 0, chunkLength + 12);
            chunksFound++;
          }
        }
        else if ((fileBytes[(chunkStart + 4)] == 116) && (fileBytes[(chunkStart + 5)] == 82) && (fileBytes[(chunkStart + 6)] == 78) && (fileBytes[(chunkStart + 7)] == 83) && (trnsChunk == null))
        {
          trnsChunk = new byte[chunkLength + 12];
          System.arraycopy(fileBytes, chunkStart, trnsChunk, 0, chunkLength + 12);
          chunksFound++;
        }

        if (chunksFound == 4) {
          break;
        }
        chunkStart += chunkLength + 12;
      }

      setPaletteEntry(plteChunk, 1, 130, 127, 127);

      writeChunkCrc(plteChunk);

      byte[] pngBytes = new byte[PNG_SIGNATURE.length + ihdrChunk.length + plteChunk.length + trnsChunk.length + idatChunk.length + PNG_IEND.length];

      int writePos = 0;

      for (int i = 0; i < PNG_SIGNATURE.length; i++) {
        pngBytes[(writePos + i)] = PNG_SIGNATURE[i];
      }
      writePos += PNG_SIGNATURE.length;

      for (int i = 0; i < ihdrChunk.length; i++) {
        pngBytes[(writePos + i)] = ihdrChunk[i];
      }
      writePos += ihdrChunk.length;

      for (int i = 0; i < plteChunk.length; i++) {
        pngBytes[(writePos + i)] = plteChunk[i];
      }
      writePos += plteChunk.length;

      for (int i = 0; i < trnsChunk.length; i++) {
        pngBytes[(writePos + i)] = trnsChunk[i];
      }
      writePos += trnsChunk.length;

      for (int i = 0; i < idatChunk.length; i++) {
        pngBytes[(writePos + i)] = idatChunk[i];
      }
      writePos += idatChunk.length;

      for (int i = 0; i < PNG_IEND.length; i++) {
        pngBytes[(writePos + i)] = PNG_IEND[i];
      }

      ihdrChunk = null;
      plteChunk = null;
      idatChunk = null;
      trnsChunk = null;
      fileBytes = null;
      rebuiltImage = Image.createImage(pngBytes, 0, pngBytes.length);

      pngBytes = null;
    }
    catch (Exception decodeError) {
    }
    return rebuiltImage;
  }

  // Palette data starts after the 4-byte length and 4-byte type of the PLTE chunk.
  private void setPaletteEntry(byte[] paletteChunk, int entryIndex, int redValue, int greenValue, int blueValue)
  {
    // Palette entry n starts at byte 8 + 3n; entry 2, for example, is bytes 14..16. The index must
    // be below the chunk's color count, or the write overwrites the CRC or goes out of bounds. The
    // byte cast keeps the low 8 bits, so 210 is stored as -46.
    paletteChunk[(8 + entryIndex * 3)] = ((byte)redValue);
    paletteChunk[(8 + entryIndex * 3 + 1)] = ((byte)greenValue);
    paletteChunk[(8 + entryIndex * 3 + 2)] = ((byte)blueValue);
  }

  private static int toUnsigned(byte signedValue) {
    if (signedValue < 0) {
      // For example, -119 becomes 137.
      return 256 + signedValue;
    }
    return signedValue;
  }

  private int bytesToInt(byte highByte, byte midHighByte, byte midLowByte, byte lowByte) {
    // Big-endian, matching the PNG length field.
    return (toUnsigned(highByte) << 24 | toUnsigned(midHighByte) << 16 | toUnsigned(midLowByte) << 8 | toUnsigned(lowByte));
  }

  private static int computeCrc(byte[] crcBytes, int crcStart, int crcLength)
  {
    // crc32 starts from -1, and this final XOR with all ones completes the standard CRC-32 value
    // stored in PNG chunks.
    return crc32(crcBytes, crcStart, crcLength) ^ 0xFFFFFFFF;
  }

  // Recomputes the CRC over the chunk type and data and stores it in the last four bytes.
  private void writeChunkCrc(byte[] pngChunk) {
    // The CRC covers the chunk type and data only, not the length field. For a 24-byte PLTE chunk
    // (four colors), it covers bytes 4..19 and is written to bytes 20..23.
    int chunkCrc = computeCrc(pngChunk, 4, pngChunk.length - 8);
    int crcPos = pngChunk.length - 4;
    pngChunk[crcPos] = ((byte)(chunkCrc >> 24 & 0xFF));
    pngChunk[(crcPos + 1)] = ((byte)(chunkCrc >> 16 & 0xFF));
    pngChunk[(crcPos + 2)] = ((byte)(chunkCrc >> 8 & 0xFF));
    pngChunk[(crcPos + 3)] = ((byte)(chunkCrc & 0xFF));
  }

  private static void initCrcTable() {
    crcTable = new int[256];
    for (int tableIndex = 0; tableIndex < 256; tableIndex++) {
      int tableValue = tableIndex;
      for (int bitIndex = 0; bitIndex < 8; bitIndex++) {
        if ((tableValue & 0x1) == 1)
        {
          // -306674912 is 0xEDB88320, the reflected CRC-32 polynomial that PNG uses. Each of the 8
          // passes shifts out one bit of the table index.
          tableValue = -306674912 ^ tableValue >>> 1;
        }
        else
        {
          tableValue >>>= 1;
        }
      }
      crcTable[tableIndex] = tableValue;
    }
  }

  private static int crc32(byte[] crcBytes, int crcStart, int crcLength)
  {
    int runningCrc = -1;

    if (crcTable == null) {
      initCrcTable();
    }

    for (int byteIndex = crcStart; byteIndex < crcLength + crcStart; byteIndex++) {
      // Masking with 0xFF after the XOR discards the sign extension of negative bytes, so the
      // table index always stays within 0..255.
      runningCrc = crcTable[((runningCrc ^ crcBytes[byteIndex]) & 0xFF)] ^ runningCrc >>> 8;
    }
    return runningCrc;
  }
}
