import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Each unitData row is one unit: [0] type, [4] status (0 removed, 1 active, 2 spent), [5]/[6] tile
 * x/y, [7] side (0 friendly, 1 neutral, 2 enemy), [8] refilled from [9], [17..20] equipment ids
 * (-1 empty), [21..24] the value paired with each id, [28] queued flag. Drawing assumes a 176x208
 * screen.
 */
public class BattleCanvas extends GameCanvas implements Runnable 
{
    private static final byte FLAG_ONE2 = 1;
    private static final byte ACTION_37 = 37;
    public static final int KEY_FLAG_2048 = 2048;
    public static final int FLAG_MOVE = 262144;
    public static final int FLAG_ATTACK = 524288;
    public int heldKeys = 0;
    private int lineHeight;
    private byte screenMode;
    private int stateTimer;
    private int frameCounter;
    private Image iconSheet;
    private Image backgroundImage2;
    private Image diagImage;
    private byte[][] charData = new byte[30][14];
    private byte[][] charData2 = new byte[120][25];
    private byte[][] itemData = new byte[70][18];
    private byte[][] unitData = new byte[120][32];
    private short[][] mapGrid = new short[32][32];
    private short[] cooldowns = new short[20];
    private int mapWidth;
    private int mapHeight;
    private byte currentGroup = 0;
    private byte[] pendingOps = new byte[4];
    private ScriptReader gameState;
    private int hudX;
    private int hudY;
    private int cursorX;
    private int cursorY;
    private int mapWidth2;
    private int mapHeight2;
    private int baseX;
    private int baseY;
    private int lastOffsetX2;
    private int lastOffsetY;
    private int offsetX;
    private int offsetY;
    private Image mapImage;
    private int lives;
    private int activeCount;
    private int currentItem;
    private int cursorIndex;
    public int activeUnit;
    public int sceneCount;
    private int actingIndex;
    private int statMax;
    private boolean[] unlocked = new boolean[50];
    private int[][] counters = new int[15][2];
    private int[][] counters2 = new int[15][2];
    private int[][] cutsceneTable = new int[10][5];
    private int[][] actorTable = new int[3][3];
    private byte[] eventBytes = new byte[120];
    private int[] friendlyUnits = new int[20];
    private int[] enemyUnits = new int[60];
    private byte[] dialogBuf = new byte[25];
    private boolean[] dialogDone = new boolean[25];
    private boolean[] dialogSeen = new boolean[25];
    private boolean inShop;
    private boolean inDialog;
    private int frameIndex;
    private int gameTimer2;
    byte[] buffer = new byte[5];
    Image backgroundImage;
    private Image spriteSheet;
    private Image fontSheet;
    
    void drawMapTiles(final Graphics graphics) {
        if (mapImage == null) {
            mapImage = loadImage("/res/images/map.png");
        }
        for (int row = 0; row < 13 + offsetY; ++row) {
            for (int col = 0; col < 11 + offsetX; ++col) {
                // The tile sheet is 9 tiles of 16 px per row. For example, tile 20 is read from
                // source (32, 32), since 20 % 9 = 2 and 20 / 9 = 2. The grid is indexed [x][y].
                drawClipped(graphics, mapImage, mapGrid[col + baseX][row + baseY] % 9 * 16, mapGrid[col + baseX][row + baseY] / 9 * 16, 16, 16, offsetX + 16 * col, offsetY + 16 * row);
            }
        }
        drawMapBorders(graphics);
    }
    
    void drawMapBorders(final Graphics graphics) {
        graphics.setColor(0);
        if (offsetX >= 0) {
            // A non-negative offset means the map is narrower than the screen. For example, width
            // 144 at offset 16 blacks out x 0..16 and x 160..176.
            graphics.fillRect(0, 0, offsetX, 208);
            graphics.fillRect(offsetX + mapWidth2, 0, 176 - offsetX - mapWidth2, 208);
        }
        if (offsetY >= 0) {
            graphics.fillRect(0, 0, 176, offsetY);
            graphics.fillRect(0, offsetY + mapHeight2, 176, 208 - offsetY - mapHeight2);
        }
    }
    
    void addCounter(final int index, final int value1, final int value2) {
        counters2[index][0] = value1;
        counters2[index][1] = value2;
        ++lives;
    }
    
    // index of the active unit standing at (x, y), or -1
    int findUnitIndex(final int x, final int y) {
        for (int idx = 0; idx < sceneCount; ++idx) {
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
        // Types 25 and up take a new row at sceneCount, and eventBytes[type] records that row.
        // Lower types reuse row [type] and keep their stored stats. They are found only while
        // sceneCount exceeds the type.
        if (type >= 25) {
            eventBytes[type] = (byte)sceneCount;
            unitData[sceneCount][0] = (byte)type;
            unitData[sceneCount][1] = charData2[type][10];
            unitData[sceneCount][2] = charData2[type][9];
            unitData[sceneCount][3] = charData2[type][8];
            unitData[sceneCount][4] = 1;
            unitData[sceneCount][5] = (byte)x;
            unitData[sceneCount][6] = (byte)y;
            unitData[sceneCount][7] = 2;
            // Each stat is offset from its base by a random term. [8] is copied from [9]
            // afterwards so both start equal.
            unitData[sceneCount][9] = (byte)(charData2[type][1] - 3 + randomInt(5));
            unitData[sceneCount][8] = unitData[sceneCount][9];
            unitData[sceneCount][10] = (byte)(charData2[type][2] - 3 + randomInt(3) - 1);
            unitData[sceneCount][11] = (byte)(charData2[type][3] - 2 + randomInt(3) - 1);
            unitData[sceneCount][12] = (byte)(charData2[type][4] - 2 + randomInt(3) - 1);
            unitData[sceneCount][13] = (byte)(charData2[type][5] - 2 + randomInt(3) - 1);
            unitData[sceneCount][14] = (byte)(charData2[type][6] - 3 + randomInt(3) - 1);
            unitData[sceneCount][15] = (byte)(charData2[type][7] + randomInt(3) - 1);
            // Stats 8..15 are raised to at least 1, whatever the roll.
            for (int stat = 8; stat <= 15; ++stat) {
                if (unitData[sceneCount][stat] < 1) {
                    unitData[sceneCount][stat] = 1;
                }
            }
            unitData[sceneCount][16] = charData[unitData[sceneCount][1]][4];
            unitData[sceneCount][17] = charData2[type][12];
            unitData[sceneCount][18] = charData2[type][13];
            unitData[sceneCount][19] = charData2[type][14];
            unitData[sceneCount][20] = charData2[type][15];
            // An empty equipment slot (-1) gets paired value 0. Otherwise it copies
            // itemData[id][4]. removeBuff relies on id i pairing with value i + 4.
            if (charData2[type][12] == -1) {
                unitData[sceneCount][21] = 0;
            }
            else {
                unitData[sceneCount][21] = itemData[charData2[type][12]][4];
            }
            if (charData2[type][13] == -1) {
                unitData[sceneCount][22] = 0;
            }
            else {
                unitData[sceneCount][22] = itemData[charData2[type][13]][4];
            }
            if (charData2[type][14] == -1) {
                unitData[sceneCount][23] = 0;
            }
            else {
                unitData[sceneCount][23] = itemData[charData2[type][14]][4];
            }
            if (charData2[type][15] == -1) {
                unitData[sceneCount][24] = 0;
            }
            else {
                unitData[sceneCount][24] = itemData[charData2[type][15]][4];
            }
            unitData[sceneCount][25] = 0;
            unitData[sceneCount][26] = 1;
            unitData[sceneCount][27] = charData2[type][24];
            // sceneCount must stay below 120, the row count of unitData.
            ++sceneCount;
        }
        else {
            unitData[type][0] = (byte)type;
            unitData[type][4] = 1;
            unitData[type][5] = (byte)x;
            unitData[type][6] = (byte)y;
            unitData[type][7] = 2;
            unitData[type][26] = 1;
            unitData[type][8] = unitData[type][9];
            if (charData2[type][12] == -1) {
                unitData[type][21] = 0;
            }
            else {
                unitData[type][21] = itemData[charData2[type][12]][4];
            }
            if (charData2[type][13] == -1) {
                unitData[type][22] = 0;
            }
            else {
                unitData[type][22] = itemData[charData2[type][13]][4];
            }
            if (charData2[type][14] == -1) {
                unitData[type][23] = 0;
            }
            else {
                unitData[type][23] = itemData[charData2[type][14]][4];
            }
            if (charData2[type][15] == -1) {
                unitData[type][24] = 0;
            }
            else {
                unitData[type][24] = itemData[charData2[type][15]][4];
            }
            unitData[type][25] = 0;
            unitData[type][27] = charData2[type][24];
        }
    }
    
    void placeUnit(final int type, final int extra, final int x, final int y) {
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
            eventBytes[type] = (byte)sceneCount;
            unitData[sceneCount][0] = (byte)type;
            unitData[sceneCount][1] = charData2[type][10];
            unitData[sceneCount][2] = charData2[type][9];
            unitData[sceneCount][3] = charData2[type][8];
            unitData[sceneCount][4] = 1;
            unitData[sceneCount][5] = (byte)x;
            unitData[sceneCount][6] = (byte)y;
            // Same as spawnUnit, but the unit goes on side 1 and stats are copied without
            // randomness.
            unitData[sceneCount][7] = 1;
            unitData[sceneCount][8] = charData2[type][1];
            unitData[sceneCount][9] = charData2[type][1];
            unitData[sceneCount][10] = charData2[type][2];
            unitData[sceneCount][11] = charData2[type][3];
            unitData[sceneCount][12] = charData2[type][4];
            unitData[sceneCount][13] = charData2[type][5];
            unitData[sceneCount][14] = charData2[type][6];
            unitData[sceneCount][15] = charData2[type][7];
            unitData[sceneCount][16] = charData[unitData[sceneCount][1]][4];
            unitData[sceneCount][17] = charData2[type][12];
            unitData[sceneCount][18] = charData2[type][13];
            unitData[sceneCount][19] = charData2[type][14];
            unitData[sceneCount][20] = charData2[type][15];
            if (charData2[type][12] == -1) {
                unitData[sceneCount][21] = 0;
            }
            else {
                unitData[sceneCount][21] = itemData[charData2[type][12]][4];
            }
            if (charData2[type][13] == -1) {
                unitData[sceneCount][22] = 0;
            }
            else {
                unitData[sceneCount][22] = itemData[charData2[type][13]][4];
            }
            if (charData2[type][14] == -1) {
                unitData[sceneCount][23] = 0;
            }
            else {
                unitData[sceneCount][23] = itemData[charData2[type][14]][4];
            }
            if (charData2[type][15] == -1) {
                unitData[sceneCount][24] = 0;
            }
            else {
                unitData[sceneCount][24] = itemData[charData2[type][15]][4];
            }
            unitData[sceneCount][25] = 0;
            unitData[sceneCount][26] = 1;
            unitData[sceneCount][27] = charData2[type][24];
            ++sceneCount;
        }
    }
    
    void centerView(final int x, final int y) {
        // mapWidth2 is in pixels, so /32 is half the visible tiles. For example, 176 px shows 11
        // tiles and half is 5.
        baseX = x - mapWidth2 / 32;
        baseY = y - mapHeight2 / 32;
        if (baseX < 0) {
            baseX = 0;
        }
        if (baseY < 0) {
            baseY = 0;
        }
        // The far-edge clamp runs last, so it wins. With mapWidth 20 and 11 visible tiles, baseX
        // is at most 9.
        if (mapWidth2 / 16 + baseX > mapWidth) {
            baseX = mapWidth - mapWidth2 / 16;
        }
        if (mapHeight2 / 16 + baseY > mapHeight) {
            baseY = mapHeight - mapHeight2 / 16;
        }
        // The cursor is stored relative to the view, not the map.
        cursorX = x - baseX;
        cursorY = y - baseY;
        lastOffsetX2 = baseX;
        lastOffsetY = baseY;
    }
    
    void centerViewAndDraw(final Graphics graphics, final int x, final int y) {
        baseX = x - mapWidth2 / 32;
        baseY = y - mapHeight2 / 32;
        if (baseX < 0) {
            baseX = 0;
        }
        if (baseY < 0) {
            baseY = 0;
        }
        if (mapWidth2 / 16 + baseX > mapWidth) {
            baseX = mapWidth - mapWidth2 / 16;
        }
        if (mapHeight2 / 16 + baseY > mapHeight) {
            baseY = mapHeight - mapHeight2 / 16;
        }
        cursorX = x - baseX;
        cursorY = y - baseY;
        // The tiles are drawn before the view is recorded. The steps above must stay in step with
        // centerView.
        drawMapTiles(graphics);
        lastOffsetX2 = baseX;
        lastOffsetY = baseY;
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
    
    void setTimerOffset(final int value, final int count, int base) {
        // Only the first entry into a dialog saves the view. Nested calls keep the view to return
        // to.
        if (screenMode != 53 && !inShop && !inDialog) {
            lastOffsetX2 = baseX;
            lastOffsetY = baseY;
        }
        inDialog = true;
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
        for (int i = 0; i < count; ++i) {
            base += offsets[i];
        }
        // This is a prefix sum. For example, count 3 adds 0 + 32 + 28, so hudX = 2060 + base. Only
        // entries 0..18 are set, so offsets[19] adds 0. A count above 20 throws.
        hudX = 2000 + base;
        hudY = value;
    }
    
    void drawDialogBox(final Graphics graphics, final int x, final int y, final int portrait, final int style) {
        if (diagImage == null) {
            diagImage = loadImage("/res/images/diag.png");
        }
        graphics.setColor(0);
        final int boxW = 112;
        final int boxH = 3 * lineHeight + 10;
        final int boxX = 160;
        // left = (176 - 160) / 2 = 8, which centres the 160 px box. It is drawn as a 100 px column
        // plus a 60 px column taken from x 52 of the sheet.
        final int left = (176 - boxX) / 2;
        drawClipped(graphics, diagImage, 0, 0, 100, 40, left, y);
        drawClipped(graphics, diagImage, 52, 0, 60, 40, left + 100, y);
        // The bottom band always ends at source row 54. For example, lineHeight 12 gives boxH 46,
        // so 6 rows are read from y 48.
        drawClipped(graphics, diagImage, 0, 94 - boxH, 100, boxH - 40, left, y + 40);
        drawClipped(graphics, diagImage, 52, 94 - boxH, 60, boxH - 40, left + 100, y + 40);
        // A portrait value of 100 means no portrait and no pointer.
        if (portrait != 100) {
            drawClipped(graphics, iconSheet, 16, 0, 16, 16, left + boxX / 2 + 12, y + boxH - 2);
        }
        // Each page starts where the previous page stopped and stores its own stop point.
        // cursorIndex must be at least 1.
        final int lastIndex = drawWrappedText(graphics, left + 4, y + 3, boxX - 8, boxH - 6, style, cooldowns[cursorIndex - 1]);
        cooldowns[cursorIndex] = (short)lastIndex;
        if (portrait != 100) {
            drawColorBox(graphics, 176 - offsetX - 50, y + boxH + 10, 42, 42, 1);
            drawDebugFace(graphics, portrait, 176 - offsetX - 49, y + boxH + 11, 40, 40);
        }
    }
    
    void setUnitSlot(final int slot, final byte type, final byte unit) {
        counters[slot][0] = type;
        counters[slot][1] = unit;
        unlocked[unit] = false;
    }
    
    void setUnlocked(final int index, final boolean value) {
        unlocked[index] = value;
    }
    
    void markSpent(final int x, final int y) {
        final int found = findUnitIndex(x, y);
        if (found != -1 && found < sceneCount) {
            unitData[found][4] = 2;
        }
    }
    
    public void addCutsceneEntry(final int p1, final int p2, final byte p3, final byte p4) {
        ++statMax;
        // statMax is raised first, so row 0 is never filled here and the table holds rows 1..9.
        cutsceneTable[statMax][0] = p1;
        cutsceneTable[statMax][1] = p2;
        cutsceneTable[statMax][2] = p3;
        cutsceneTable[statMax][3] = p4;
        cutsceneTable[statMax][4] = 1;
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
    
    // dialogBuf[0] holds the number of queued units
    public void queueUnit(final int index) {
        // The flag is set even when the unit is already queued. The list itself holds no
        // duplicates and at most 24 entries.
        unitData[index][28] = 1;
        for (int i = 1; i <= dialogBuf[0]; ++i) {
            if (dialogBuf[i] == index) {
                return;
            }
        }
        dialogBuf[++dialogBuf[0]] = (byte)index;
    }
    
    public void dequeueUnit(final int index) {
        for (int i = 1; i <= dialogBuf[0]; ++i) {
            if (dialogBuf[i] == index) {
                --dialogBuf[0];
                // Later entries shift one place left to close the gap.
                for (int j = i; j <= dialogBuf[0]; ++j) {
                    dialogBuf[j] = dialogBuf[j + 1];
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
    
    public void selectItem(final int item, final int x, final int y) {
        activeUnit = findUnitIndex(x, y);
        if (activeUnit >= 0) {
            screenMode = 45;
            currentItem = item;
            stateTimer = 0;
        }
    }
    
    void placeTile(final int tile, final int row, final int col) {
        // The value passes through a byte, so only -128..127 survive unchanged.
        mapGrid[row][col] = (short)(byte)tile;
        for (int i = 0; i < 3; ++i) {
            // A zero tile marks a free record. When all three are in use, nothing is recorded.
            if (actorTable[i][0] == 0) {
                actorTable[i][0] = tile;
                actorTable[i][1] = row;
                actorTable[i][2] = col;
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
        // Only a queued unit adds to lives and activeCount.
        if (unitData[index][28] == 1) {
            ++lives;
            ++activeCount;
        }
        eventBytes[index] = (byte)index;
        dialogDone[index] = true;
        dialogSeen[index] = true;
        // Only indices below 25 are positioned. They go on side 0 with [8] refilled.
        if (index < 25) {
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
        for (int i = 0; i < sceneCount; ++i) {
            // This matches by type in column 0, not by row, and clears every match.
            if (unitData[i][0] == id) {
                unitData[i][4] = 0;
            }
        }
    }
    
    boolean removeBuff(final int unit, final int value) {
        // Only the first matching slot is cleared, with its paired value zeroed.
        for (int i = 17; i <= 20; ++i) {
            if (unitData[unit][i] == value) {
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
        for (int i = 0; i < sceneCount; ++i) {
            if (id <= sceneCount && unitData[i][0] == id && unitData[id][4] == 0) {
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
        final int[] units = friendlyUnits;
        enemyUnits[0] = 0;
        units[0] = 0;
        for (int i = 0; i < sceneCount; ++i) {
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
        for (int i = 0; i < sceneCount; ++i) {
            if (unitData[i][4] == 1 && unitData[i][7] == 2) {
                return false;
            }
        }
        return true;
    }
    
    void nextTurn() {
        ++currentGroup;
        gameTimer2 += 1000 + randomInt(1000);
        // The timer is capped at 65535, the 16-bit unsigned maximum.
        if (gameTimer2 > 65535) {
            gameTimer2 = 65535;
        }
        // Rows 0..24 get [8] refilled from [9] before the level restarts.
        for (int i = 0; i < 25; ++i) {
            unitData[i][8] = unitData[i][9];
        }
        startLevel();
    }
    
    void drawEffectTiles(final Graphics graphics, final int mode) {
        int frame = 5;
        if (backgroundImage == null) {
            backgroundImage = loadImage("/res/images/eff.png");
        }
        // The <= bound draws one extra row and column to cover a partial edge tile.
        for (int row = 0; row <= mapHeight2 / 16; ++row) {
            for (int col = 0; col <= mapWidth2 / 16; ++col) {
                if (mode == 1) {
                    // Column col shows frame col + 5 - stateTimer. Only frames 0..3 are animated,
                    // so a four-column band moves right as stateTimer grows. Mode 2 mirrors it
                    // from the right edge.
                    frame = 5 + col - stateTimer;
                }
                else if (mode == 0 || mode == 3) {
                    frame = 5;
                }
                else if (mode == 2) {
                    frame = 5 + (mapWidth2 / 16 - col) - stateTimer;
                }
                // Any frame outside 0..3 falls back to frame 5.
                if (frame < 0 || frame > 3) {
                    frame = 5;
                }
                drawClipped(graphics, backgroundImage, 16 * frame, 0, 16, 16, 16 * col + offsetX, 16 * row + offsetY);
            }
        }
    }
    
    void drawStatusPanel(final Graphics graphics, final int slot) {
        final int panelX = 45;
        final int panelY = 63;
        drawColorBox(graphics, panelX, panelY, 85, 71, 1);
        int row = 0;
        for (int i = 0; i <= 3; ++i) {
            // Only slots with an id >= 0 and itemData[id][2] > 0 are listed. Rows advance only for
            // listed slots.
            if (unitData[activeUnit][17 + i] >= 0 && itemData[unitData[activeUnit][17 + i]][2] > 0) {
                final byte item = unitData[activeUnit][17 + i];
                drawClipped(graphics, spriteSheet, 16 * itemData[item][1], 0, 16, 16, panelX + 2, panelY + 17 * row + 2);
                // The marker shows on slot [25] only when the unit can use that item.
                if (unitData[activeUnit][25] == i && itemData[unitData[activeUnit][17 + i]][2] > 0 && canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
                    drawClipped(graphics, iconSheet, 80, 16, 9, 10, panelX + 9, panelY + 17 * row + 8);
                }
                boolean selected;
                if (!canUseItem(activeUnit, item) && itemData[item][2] != 0) {
                    selected = true;
                }
                else {
                    selected = false;
                }
                drawNameLabel(graphics, itemData[item][0] + 38, panelX + 20, panelY + 17 * row + 6, selected);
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
            if (itemData[unitData[activeUnit][17 + pendingOps[slot]]][6 + 2 * i] == 8) {
                power += itemData[unitData[activeUnit][17 + pendingOps[slot]]][6 + 2 * i + 1];
            }
            if (itemData[unitData[activeUnit][17 + pendingOps[slot]]][6 + 2 * i] == 9) {
                guard += itemData[unitData[activeUnit][17 + pendingOps[slot]]][6 + 2 * i + 1];
            }
        }
        drawColorBox(graphics, 176 - offsetX - 53, 208 - offsetY - 32, 52, 31, 1);
        drawClipped(graphics, fontSheet, 975, 0, 22, 13, 176 - offsetX - 53 + 2, 208 - offsetY - 32 + 2);
        drawClipped(graphics, fontSheet, 997, 0, 22, 13, 176 - offsetX - 53 + 2, 208 - offsetY - 32 + 16);
        drawNumber(graphics, 176 - offsetX - 53 + 29 + getNumberOffset(power), 208 - offsetY - 32 + 4, power);
        drawNumber(graphics, 176 - offsetX - 53 + 29 + getNumberOffset(guard), 208 - offsetY - 32 + 18, guard);
        // The cursor uses the slot number, while listed rows skip hidden slots.
        drawCursor(graphics, panelX - 10, panelY + 17 * slot + 3);
    }
}
