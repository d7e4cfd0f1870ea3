import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * mode drives the top-level screens, and while mode is 8, command selects the in-game screen. In
 * cells, each unit's row keeps its map x and y in [5] and [6].
 */
public class BattleCanvas extends GameCanvas implements Runnable {

    private static final byte MODE_START = 1;
    private static final byte STATE_MENU = 3;
    private static final byte STATE_5 = 5;
    private static final byte ACTION_1 = 1;
    private static final byte ACTION_11 = 11;
    private static final byte ACTION_13 = 13;
    private static final byte ACTION_14 = 14;
    private static final byte ACTION_29 = 29;
    private static final byte ACTION_36 = 36;
    private static final byte ACTION_39 = 39;
    private static final byte ACTION_51 = 51;
    private static final byte ACTION_54 = 54;

    public static final int FIRE_MASK = 0x20000;
    public static final int FLAG_MOVE = 0x40000;
    public static final int FLAG_ATTACK = 0x80000;
    /**
     * Proportional face, plain style, small size.
     */
    static Font font = Font.getFont(64, 0, 8);//获取一个Font对象，用来绘制文本。
    protected int stage;
    public int previousKeys = 0;//当前按键状态
    public int pressedKeys = 0;
    private int fontHeight;
    private byte mode;//游戏状态处理流程步骤
    private byte command;
    private byte subState;
    private int pauseTicks;//计时器【控制时间轴】
    private int lastTime;
    private UnitState[] units = new UnitState[400];
    private Image imgHud;
    private Image imgMap;
    private Image imgCursor;
    private Image imgPanel;
    private Image imgItems;
    private byte[][] tableB = new byte[30][14];
    private byte[][] tableC = new byte[120][25];
    private byte[][] itemTable = new byte[70][18];
    private byte[][] cells = new byte[120][32];
    private short[][] mapGrid = new short[32][32];
    private int mapWidth;
    private byte selected = 0;
    private byte bagCount;
    private byte bagSlot;
    private byte[] keyBuf = new byte[4];
    private ScriptReader gameState;
    private boolean loaded;
    private ScriptPlayer[] slots = new ScriptPlayer[5];
    private TextResource resFile;
    private int rowOffset;
    private long startMillis;
    private int turnCount;
    static Random rng = new Random(System.currentTimeMillis());

    static final int NONE = -1;
    static final int NO_TARGET = -5;
    boolean flagDirty = false;
    private int[][] effectSlots = new int[20][7];
    private int cursorX;
    private int cursorY;
    private int originX;
    private int originY;
    private int baseX;
    private int baseY;// 地图偏移
    private int hpBar;
    private int mpBar;
    private static final int FLAG_ONE = 1;
    private int scrollY;
    private int scrollMax;
    private int shakeTicks;
    private int pickedItem;
    private int itemCursor;// 选中 菜单 项目
    private int queueCursor;
    private int difficulty;

    private int battleRound;
    private int battleTurn;
    public int actorIndex;
    private int hoverIndex;
    private int pickedId;
    private int hitCount;
    private int attackBonusB;
    private int attackLevel;
    private int maxRange; // 最大距离
    private int minRange;
    private int critMultiplier;
    private int damageDealt;
    private int hitFlag;
    private int actingIndex;
    private int[][] dropTable = new int[10][5];
    private int adjacentIndex;
    private boolean paused;
    private boolean showHelp;
    private boolean canMove;
    private byte[] eventBytes = new byte[120];
    private int attackKind;
    private boolean inMenu;
    private boolean inShop;
    private boolean inDialog;
    private int frameIndex;
    private int actionType;
    private boolean confirmed;
    byte[] mapFlags = new byte[5];
    boolean showMap;
    Image imgStart;
    Image imgEnd;
    private Image imgExtra;
    /**
     * The standard eight-byte signature that starts every PNG file.
     */
    public static final byte[] PNG_SIGNATURE = {-119, 80, 78, 71, 13, 10, 26, 10};
    private static int[] lookupTable;

    /**
     * Scans all 10 rows of dropTable for rows with [4] == 1 that belong to the actor. It checks
     * whether the row's partner unit stands on one of the four orthogonal neighbours. If several
     * rows match, the last one wins. paused enables action menu item 0.
     */
    void findAdjacentEnemy() {
        paused = false;
        this.adjacentIndex = -1;
        for (byte slot = 0; slot < 10; slot++) {
            if ((dropTable[slot][4] == 1) && (actorIndex == dropTable[slot][0])) {
                // true = possible fight

                if (unitAt(cells[actorIndex][5] + 1, cells[actorIndex][6]) == dropTable[slot][1]) {
                    paused = true;
                    adjacentIndex = slot;
                }

                if (unitAt(cells[actorIndex][5], cells[actorIndex][6] + 1) == dropTable[slot][1]) {
                    paused = true;
                    adjacentIndex = slot;
                }

                if (unitAt(cells[actorIndex][5] - 1, cells[actorIndex][6]) == dropTable[slot][1]) {
                    paused = true;
                    adjacentIndex = slot;
                }

                if (unitAt(cells[actorIndex][5], cells[actorIndex][6] - 1) == dropTable[slot][1]) {
                    paused = true;
                    adjacentIndex = slot;
                }
            }
        }
    }

    /**
     * Sets showHelp when there is either an enemy ([7] == 2) in weapon range, or an item in
     * carried slots 17..20 that can reach a non-enemy whose [8] is below [9]. It returns on the
     * first hit. showHelp enables action menu item 1.
     */
    void checkEnemyInRange() {
        int count;
        int idx;
        count = 0;
        showHelp = false;
        for (int dx = -maxRange; dx <= maxRange; dx++) {
            for (int dy = -maxRange; dy <= maxRange; dy++) {
                // Keeps only tiles whose Manhattan distance lies between minRange and maxRange, so
                // the scan covers a diamond-shaped ring rather than the whole square. With
                // minRange 0, the actor's own tile is included.
                if ((Math.abs(dx) + Math.abs(dy)) <= maxRange && ((Math.abs(dx) + Math.abs(dy)) >= minRange)//最小范围，最大范围
                        && ((idx = unitAt(cells[actorIndex][5] + dx, cells[actorIndex][6] + dy)) != NONE)) {
                    if (cells[idx][4] == 1 && cells[idx][7] == 2) {
                        showHelp = true;
                        return;
                    }
                }
            }
        }
        // items 46..49 carried in slots 17..20
        for (int slot = 17; slot <= 20; slot++) {
            byte unit;
            if ((unit = cells[actorIndex][slot]) >= 46 && unit <= 49) {
                if (canUseItem(actorIndex, unit)) {
                    // itemTable[unit][5] packs the item's range: the tens digit is the minimum
                    // distance and the ones digit the maximum. For example, 13 means 1 to 3 tiles,
                    // and 20 means exactly 2.
                    for (int dx = -(itemTable[unit][5] % 10); dx <= (itemTable[unit][5] % 10); dx++) {
                        for (int dy = -(itemTable[unit][5] % 10); dy <= (itemTable[unit][5] % 10); dy++) {
                            if (((Math.abs(dx) + Math.abs(dy)) <= (itemTable[unit][5] % 10)
                                    && ((Math.abs(dx) + Math.abs(dy)) >= (itemTable[unit][5] / 10)))
                                    && (idx = unitAt(cells[actorIndex][5] + dx, cells[actorIndex][6] + dy)) != NONE) {
                                if (cells[idx][4] == 1 && cells[idx][7] != 2 && (cells[idx][8] < cells[idx][9])) {
                                    showHelp = true;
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
     * canMove becomes true if any orthogonal neighbour holds a unit with [7] == 0. Empty tiles
     * count as NONE and are skipped. It enables action menu item 3.
     */
    void checkCanMove() {
        canMove = false;
        int[] neighbors = new int[4];
        neighbors[0] = unitAt(cells[actorIndex][5] + 1, cells[actorIndex][6]);
        neighbors[1] = unitAt(cells[actorIndex][5], cells[actorIndex][6] + 1);
        neighbors[2] = unitAt(cells[actorIndex][5] - 1, cells[actorIndex][6]);
        neighbors[3] = unitAt(cells[actorIndex][5], cells[actorIndex][6] - 1);
        for (int dir = 0; dir < 4; dir++) {
            if (neighbors[dir] == NONE || cells[neighbors[dir]][7] != 0)
            {
            } else {
                canMove = true;
                break;
            }
        }
    }

    // 0x1000 上, 0x8000 下, 0x2000 左, 0x4000 右
    private void moveCursor() {
        // Keys are tested in a fixed priority: the move key, then up, down, left, right, and
        // finally fire. Only the first match acts on each call. A direction still held from the
        // last frame repeats only once isTimedOut allows it.
        if ((pressedKeys & FLAG_MOVE) != 0)
        {
            command = 19;
            cursorX = originX;
            cursorY = originY;
            if (baseX != hpBar || baseY != mpBar) {
                baseX = hpBar;
                baseY = mpBar;
            }
        } else if (!(((pressedKeys & 0x1000) != 0)
                || ((previousKeys & 0x1000) != 0 && isTimedOut())//按住方向键
                )) {
            if (!(((pressedKeys & 0x8000) != 0)
                    || ((previousKeys & 0x8000) != 0 && isTimedOut()))){
                if (!(((pressedKeys & 0x2000) != 0)
                        || ((previousKeys & 0x2000) != 0 && isTimedOut()))) {
                    if (!(((pressedKeys & 0x4000) != 0)
                            || ((previousKeys & 0x4000) != 0 && isTimedOut()))) {
                        // 确认键
                        if (((pressedKeys & FIRE_MASK) != 0)
                                || ((pressedKeys & 0x10000) != 0)) {
                            if (!canProceed(cursorX + baseX, cursorY + baseY)) {
                                return;
                            }
                            // Only a unit with [7] == 0 and [26] == 1 takes orders. Firing on its
                            // own tile opens the action menu. Firing on a reachable empty tile
                            // starts the walk.
                            if (cells[actorIndex][7] == 0 && cells[actorIndex][26] == 1) {
                                if (cursorX + baseX == battleRound && cursorY + baseY == battleTurn) {
                                    pauseTicks = 0;
                                    command = 21;
                                    findAdjacentEnemy();
                                    checkEnemyInRange();
                                    checkCanMove();
                                    itemCursor = 1;
                                    bagCount = cells[actorIndex][5];
                                    bagSlot = cells[actorIndex][6];
                                } else if (unitAt(cursorX + baseX, cursorY + baseY) == NONE
                                        && // 可以
                                        // 点击
                                        units[200 + 20 * (cursorX + baseX - battleRound) + (cursorY + baseY - battleTurn)].timer >= 0) {
                                    // Only an empty tile whose reach entry has a timer of 0 or
                                    // more can be walked to. The reach entries sit in units,
                                    // centred at index 200 on (battleRound, battleTurn), with 20
                                    // entries per column step: a target 1 right and 2 down reads
                                    // units[222]. Any offset used here has to keep the index
                                    // within 0..399.
                                    tracePath(battleRound, battleTurn, cursorX + baseX, cursorY + baseY);
                                    command = 28;
                                    cells[actorIndex][4] = 2;// 移动动画
                                    pauseTicks = 0;
                                    // bagCount and bagSlot keep the tile the unit stood on before
                                    // the move. The new position is written now and written again
                                    // when the walk animation ends.
                                    bagCount = cells[actorIndex][5];
                                    bagSlot = cells[actorIndex][6];
                                    cells[actorIndex][5] = (byte) (cursorX + baseX);
                                    cells[actorIndex][6] = (byte) (cursorY + baseY);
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
                stage++;
                // The splash runs for 20 frames. drawSplash shows imgMap for stages 0 to 9 and
                // imgHud for stages 10 to 19, then both are released.
                if (stage == 20) {
                    releaseSplash();
                    loadMenuImages();
                    setMode((byte) 1);
                }
                break;

            case MODE_START:
                onSelectKey();
                break;

            case 2:
                onMenuKey();
                break;

            case STATE_MENU:
                onNavigate();
                break;

            case 4:
                onBackKey();
                break;

            case STATE_5:
                onMenuFire();
                break;

            case 7:
                updateCardSelect();
                break;

            case 8:
                updateGame();
                break;

            default:
                break;
        }
    }

    void updateCardSelect() {
        if ((pressedKeys & FLAG_MOVE) != 0) {
            mode = STATE_5;
            itemCursor = 0;
        } else if ((pressedKeys & 0x1000) != 0) {
            // The cursor wraps across the three entries 0..2 in both directions.
            itemCursor = (itemCursor > 0) ? (itemCursor - 1) : 2;
        } else if ((pressedKeys & 0x8000) != 0) {
            itemCursor = (itemCursor < 2) ? (itemCursor + 1) : 0;
        } else if (((pressedKeys & FIRE_MASK) != 0)
                || ((pressedKeys & 0x10000) != 0)) {
            // Only a slot with mapFlags[2 + i] above 0 can be opened. The choice is stored as
            // rowOffset 2..4 for the select screen.
            if (mapFlags[2 + itemCursor] > 0) {
                rowOffset = 2 + itemCursor;
                pauseTicks = 0;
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
        Image img;
        try {
            img = Image.createImage(path);//返回不可变的图像
            return img;
        } catch (Exception ex) {
            System.out.println("can't load image for " + path);
        }
        return null;
    }

    void loadSplashImages() {
        imgMap = null;
        imgHud = null;
        try {
            imgMap = loadImage("/res/cmnet.png");
            imgHud = loadImage("/res/box.png");
        } catch (Exception ex) {
        }
    }

    void releaseBackground() {
        imgPanel = null;
    }

    void releaseSplash() {
        imgMap = null;
        imgHud = null;
    }


    void drawSplash(Graphics graphics) {
        if (stage < 10) {
            graphics.drawImage(imgMap, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else if (stage < 20) {
            graphics.drawImage(imgHud, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    boolean isTimedOut() {
        // Held-key repeat is allowed only after more than 600 ms since startMillis, and only while
        // flagDirty is set.
        if ((currentMillis() - startMillis) > 600 && flagDirty) {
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



    void drawMainMenu2(Graphics graphics) {
        int top = 0;
        int y = 10;
        graphics.setColor(0, 0, 0);
        //清空背景
        graphics.fillRect(0, 0, 176, 208);
        //（0xff,0xff,0xff）RGB中的数，为白色
        graphics.setColor(0xff, 0xff, 0xff);
        // Each line is centred on the 176-pixel width, spaced fontHeight+5 apart. Anchor 20 is TOP
        // | LEFT.
        int x0 = (176 - font.stringWidth(resFile.getLine(0))) / 2;
        graphics.drawString(resFile.getLine(0), x0, y + 2, 20);
        int x1 = (176 - font.stringWidth(resFile.getLine(2))) / 2;
        graphics.drawString(resFile.getLine(2), x1, y + this.fontHeight + 5, 20);
        int x2 = (176 - font.stringWidth(resFile.getLine(3))) / 2;
        graphics.drawString(resFile.getLine(3), x2, y + 2 * (this.fontHeight + 5), 20);
        int x3 = (176 - font.stringWidth(resFile.getLine(4))) / 2;
        graphics.drawString(resFile.getLine(4), x3, y + 3 * (this.fontHeight + 5), 20);
        int x4 = (176 - font.stringWidth(resFile.getLine(5))) / 2;
        graphics.drawString(resFile.getLine(5), x4, y + 4 * (this.fontHeight + 5), 20);
    }

    void drawStageTransition(Graphics graphics) {
        int[] counts = new int[9];//每段的行数

        // Pages 0..8 each show a few text lines. Once subState reaches 9, the screen fades to
        // white instead.
        if (subState < 9) {
            int y0 =
                    (208 - 4 * fontHeight - 6) / 2 - 10;

            int step = 10;
            int offset = 0;
            for (int k = 0; k < 9; k++) {
                counts[k] = 3;
            }
            // Every page has 3 lines, except pages 3 and 8 with 2 lines and page 6 with 4. Shorter
            // pages are pushed down so the block stays roughly centred.
            counts[8] = 2;
            counts[3] = 2;
            counts[6] = 4;
            if (counts[subState] == 2) {
                y0 += this.fontHeight + 2;
            } else if (counts[subState] == 3) {
                y0 += 3 * (this.fontHeight + 2) / 4;
            }
            for (int k = 0; k < subState; k++) {
                offset += counts[k];
            }

            graphics.setColor(0);
            graphics.fillRect(0, 0, 176, 208);
            for (int k = 0; k < counts[subState]; k++) {
                if (pauseTicks > (k * step)) {
                    // Line k starts fading in after k*step ticks, gaining 25 shade per tick from
                    // 5. Once the whole page has shown for 8 extra ticks, every line fades out by
                    // 25 per tick. For a 3-line page the fade-out starts at tick 39 and reaches
                    // black by tick 49. The result is clamped to 0..255.
                    int shade = 5 + (250 / step) * (pauseTicks - 1 - k * step);

                    if (pauseTicks > counts[subState] * step + 8) {
                        shade = 250 - (250 / step) * (pauseTicks - 1 - counts[subState] * step - 8);
                    }

                    if (shade > 255) {
                        shade = 255;
                    }
                    if (shade < 0) {
                        shade = 0;
                    }
                    graphics.setColor(shade, shade, shade);//色彩渐变
                    drawTextLine(graphics, 49 + offset + k, 0, y0 + k * (this.fontHeight + 2), 176, 1);
                }
            }
            // A page ends step*(lines+1)+12 ticks after it starts, which is 52 ticks for 3 lines.
            // The counter is then reset for the next page.
            if (pauseTicks > step * (counts[subState] + 1) + 12) {
                pauseTicks = 0;
                subState++;
            }

            drawTileStrip(graphics, 0, 165);
            return;
        }


        // Brightens by 10 per tick, reaching 255 at tick 26, while the strip slides down 2 px per
        // tick. After 30 ticks the title screen takes over.
        if (pauseTicks <= 30) {
            int level = 5 + 10 * (pauseTicks - 1);
            if (level > 0xff) {
                level = 0xff;
            }
            graphics.setColor(level, level, level);
            graphics.fillRect(0, 0, 176, 208);


            drawTileStrip(graphics, 0, 165 + 2 * pauseTicks);

        } else {
            mode = 2;
            releaseSpriteImages();
            loadTitleImages();
            itemCursor = 0;
        }
    }

/*
画面底下的小动画
 */
    void drawTileStrip(Graphics graphics, int offsetX, int y) {
        int col = 0;
        // Draws 7 tiles, at x = 0, 28 ... 168. Each source frame is 32 wide, so neighbouring tiles
        // overlap. (col + lastTime) % 4 picks one of four frames, so the strip animates as
        // lastTime changes.
        for (col = 0; (28 * col) < 176; col++) {
            int index = (col + (lastTime));

            drawClipped(
                    graphics,
                    imgCursor,
                    65 + 32 * (index % 4),
                    26,
                    32,
                    46,
                    28 * col,
                    y
            );
        }
    }

    void drawSelectScreen(Graphics graphics) {
        // The menu background is drawn only on the first two ticks. From tick 2 the game images
        // are loaded and the chosen entry is started.
        if (pauseTicks < 2) {
            graphics.setColor(134 + 10, 213 + 25, 227 + 28);
            graphics.fillRect(0, 0, 176, 208);
            graphics.setColor(0, 0, 0xff);
            graphics.fillRect(0, 0, 176, 7);
            graphics.fillRect(0, 10, 176, 4);
            graphics.fillRect(0, 17, 176, 2);
            int phase = 0;
            // index starts from the column number and rises by one per row. Its parity therefore
            // flips both across and down, which lays a checkerboard over the light background.
            for (int x = 0; x < 176; x = x + 10) {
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
            graphics.fillRect(0, 197, 176, 11);

            if (rowOffset == 0)
            {
                selected = mapFlags[1];
            } else if (rowOffset == 2) {
                selected = mapFlags[2];
            } else if (rowOffset == 3) {
                selected = mapFlags[3];
            } else if (rowOffset == 4) {
                selected = mapFlags[4];
            } else {
                selected = 0;
            }
            drawTextLine(graphics, 12 + selected, 0, 104 - 2 * fontHeight - 2, 176, 1);
            drawTextLine(graphics, 32 + selected, 0, 104 - fontHeight, 176, 1);
            drawTextLine(graphics, 75, 0, 104 + 10, 176, 1);
            return;
        }

        loadGameImages();

        // rowOffset 0 loads save slot 6, rowOffset 1 starts a new level, and rowOffsets 2 to 4
        // load slots 7 to 9. A failed load falls back to mode 5.
        if (rowOffset == 0)
        {
            mode = 8;
            boolean ok = loadSaveSlot(6);

            command = 19;
            imgPanel = null;
            if (ok) {
                drawTileCursor(graphics, cells[0][5], cells[0][6]);
            } else {
                mode = STATE_5;
            }
        } else if (rowOffset == 1) {
            mode = 8;
            selected = 0;
            startLevel();
        } else if (rowOffset >= 2) {
            mode = 8;
            boolean ok = loadSaveSlot(7 + rowOffset - 2);//载入保存的进度

            if (ok) {
                command = 1;
            } else {
                mode = STATE_5;
            }
        }
    }

    void drawCurrentScreen(Graphics gr) {
        switch (command) {
            case 0:
                drawWorldMap(gr);
                break;

            case 1:
                drawTransition(gr);
                break;

            case 2:
                drawMenu(gr, itemCursor);
                drawUnitList(gr, 0);
                break;

            case 3: {
                if (!inShop)
                {
                    scrollView(gr);
                    drawUnits(gr);
                } else {
                    gr.setColor(0);
                    gr.fillRect(0, 0, 176, 208);
                }
                updatePanel(gr);
                drawHighlight(gr);
            }
            break;

            case 4:
                drawMenu(gr, 0);
                drawUnitList(gr, itemCursor);
                break;

            case 5:
                drawMenu(gr, 2);
                drawUnitList(gr, itemCursor);
                break;

            case 6:
                drawMenu(gr, 3);
                drawUnitList(gr, itemCursor);
                break;

            case 7:
                scrollView(gr);
                drawUnits(gr);
                drawPanel2(gr);
                break;

            case 8:
            case 9:
            case 10:
                drawUnitPanel(gr, queueCursor);
                break;

            case 11:
            case 12:
            case 13:
                drawBattleScreen(gr, queueCursor);
                break;

            case 14:
                drawSaveSlots(gr);
                break;

            case 15:
                drawPauseMenu(gr);
                break;

            case 16:
                scrollView(gr);
                drawUnits(gr);
                paintCommandMenu(gr, itemCursor);
                break;

            case 17:
                paintUnitInfo(gr, pickedId);
                break;

            case 18:
                drawPhase(gr);
                break;
            case 19:
                drawWorld(gr);
                break;
            case 20:
                drawResultScreen(gr);
                break;
            case 21:
                scrollView(gr);
                drawUnits(gr);

                // 不可用的选项跳过
                if (!paused && itemCursor == 0)
                {
                    // The skips run in order, so a cursor on 0 with both items 0 and 1 disabled
                    // ends on 2. Item 2 is never skipped.
                    itemCursor = 1;
                }

                if (!showHelp && itemCursor == 1)
                {
                    itemCursor = 2;
                }

                if (!canMove && (itemCursor == 3))
                {
                    itemCursor = 4;
                }
                drawActionMenu(gr, cursorX, cursorY);
                break;

            case 22:
                scrollView(gr);
                paintMoveHighlights(gr);
                drawCursor2(gr);

                drawUnits(gr);
                drawSelectCursor(
                        gr,
                        cursorX * 16 + scrollY,
                        cursorY * 16 + scrollMax);
                drawTileInfo(gr, baseX + cursorX, baseY + cursorY);
                break;

            case 23:
                scrollView(gr);
                drawUnits(gr);
                drawItemSlot(gr, itemCursor);
                break;

            case 24:
                scrollView(gr);

                drawRangeHighlight(gr, cells[actorIndex][5], cells[actorIndex][6]);

                drawUnits(gr);
                drawSelectCursor(
                        gr,
                        cursorX * 16 + scrollY,
                        cursorY * 16 + scrollMax);
                drawTileInfo(gr, baseX + cursorX, baseY + cursorY);
                break;

            case 25:
                scrollView(gr);
                drawUnits(gr);
                drawLeftPanel(gr, cursorX, cursorY);
                break;

            case 26:
                updateBattle(gr);
                break;

            case 27:
                drawCursor(gr);
                break;

            case 28: {
                // The walk lasts 2*turnCount ticks. After that the unit goes back to state 1, and
                // the action menu reopens with its checks recomputed against the new tile.
                if (pauseTicks > 2 * turnCount) {
                    cells[actorIndex][4] = 1;
                    pauseTicks = 0;
                    cells[actorIndex][5] = (byte) (cursorX + baseX);
                    cells[actorIndex][6] = (byte) (cursorY + baseY);
                    command = 21; // 再次打开菜单
                    findAdjacentEnemy();
                    checkEnemyInRange();
                    checkCanMove();
                    itemCursor = 1;
                } else {
                    scrollView(gr);
                    drawUnits(gr);
                    drawMoveAnim(gr, cells[actorIndex][7]);//移动动画
                }
                drawEffectFrame(gr);
            }
            break;

            case 29:
                drawCounterAnimation(gr);
                break;

            case 30:
                drawRollBox(gr);
                break;

            case 31:
                playAnimation(gr);
                break;

            case 32:
                drawHitResult(gr);
                break;

            case 33:
                drawUnitMove(gr);
                break;

            case 34:
                updateTurn(gr);
                break;

            case 35:
                updateRound(gr);
                break;

            case 36:
                drawMoveAnimation(gr);
                break;

            case 37:
                drawDamageRoll(gr);
                break;

            case 38:
                drawSkillAnimation(gr);
                break;

            case 39:
                drawWalkFrame(gr);
                break;

            case 40:
                paintMainMenu(gr);
                break;

            case 41:
                paintUnitList(gr, queueCursor % 2, itemCursor);
                break;

            case 42:
                drawItemList(gr);
                break;

            case 43:
                scrollView(gr);
                drawUnits(gr);
                drawPartyMembers(gr, itemCursor);
                break;

            case 44:
                scrollView(gr);
                drawUnits(gr);
                drawPartySelection(gr, queueCursor);
                break;

            case 45:
                if (pauseTicks < 20) {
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
                            imgItems,
                            0, 1518, 40, 11, 56, 99);
                    // The item's icon is an 11-pixel row in imgItems: a value of 2 in column 0
                    // reads from y = 418 + 22 = 440.
                    drawClipped(
                            gr,
                            imgItems,
                            0,
                            418 + 11 * itemTable[pickedItem][0],
                            40, 11, 85, 99);
                } else if (pauseTicks == 20) {
                    // This runs only on tick 20. On success the counter jumps to 30, so the next
                    // frame returns to the map. On failure the screen switches to command 50 with
                    // the cursor reset.
                    if (addUnitToSlot(actorIndex, pickedItem, 0)) {
                        pauseTicks += 10;
                    } else {
                        command = (byte) 50;
                        itemCursor = 0;
                    }
                } else {
                    command = 3;
                }
                break;

            case 46:
                paintStatusPanel(gr);
                break;
            case 47:
                scrollView(gr);
                drawUnits(gr);
                drawItemMenu(gr, itemCursor);
                break;

            case 48:
                scrollView(gr);
                drawUnits(gr);
                drawUnitPanel2(gr, queueCursor);
                break;

            case 49:
                paintUnitDetail(gr);
                break;

            case 50:
                paintUnitDetailAll(gr);
                break;

            case 51:
                // 结束画面下落
                scrollView(gr);
                drawUnits(gr);
                // Loaded once, on the first game-over frame.
                if (imgEnd == null) {
                    imgEnd = loadImage("/res/images/over.png");
                }
                // The game-over image falls about 7 px per tick from y = -20. At tick 17 it is at
                // 92, and from tick 18 it is clamped at 94, centred on the 208-high screen.
                int dropY =
                        (3 * (pauseTicks - 1) * 188) / 80 - 20;
                if (dropY > 94) {
                    dropY = 94;
                }
                gr.drawImage(imgEnd, 176 / 4, dropY,
                        Graphics.TOP | Graphics.LEFT);
                // After 60 ticks the sprites are released and the title screen is shown.
                if (pauseTicks > 60) {
                    releaseSpriteImages();
                    loadTitleImages();
                    mode = 2;
                }
                break;
            case 52:
                // One-shot step: the confirmed flag set here is consumed by drawTransition.
                confirmed = true;
                command = 3;
                actingIndex = 4;
                itemCursor = 0;
                break;
            case 53:
                drawIntroScene(gr);
                break;

            case 54:
                drawIntroAnim(gr);
                break;

            default:
                break;
        }
    }

    void drawTransition(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawTileStrip(graphics, 0, 165);

        if (pauseTicks > 5) {
            // After tick 5 the frame grows 2 px per tick, capped at fontHeight+3. It stays centred
            // on y = 104 - fontHeight - 1.
            int height = 2 * (pauseTicks - 6);

            if (height > (fontHeight + 3)) {
                height = fontHeight + 3;
            }

            int top =
                    104 - fontHeight - 1 - height;
            int span = 2 * height;

            graphics.setColor(128, 255, 255);
            graphics.drawRect(0, top, 174, span);
            graphics.drawRect(0, top - 3, 174, 1);
            graphics.drawRect(0, top + span + 2, 174, 1);

            graphics.setColor(0xff, 0xff, 0xff);
            // the selected menu option
            drawTextLine(graphics, 12 + selected, 0, 104 - 2 * fontHeight - 2, 176, 1);
            drawTextLine(graphics, 32 + selected, 0, 104 - fontHeight, 176, 1);
        }

        // Once the frame has finished opening: a non-zero selection goes to the menu, or to the
        // save slots if command 52 set confirmed. Selection 0 goes straight to the map.
        if (pauseTicks > (fontHeight + 3) / 2 + 15) {
            if (selected > 0) {
                command = 2;
                itemCursor = 0;
                shakeTicks = 0;
                if (confirmed) {
                    command = (byte) 14;
                    confirmed = false;
                }
            } else {
                releaseBackground();
                command = 3;
                actingIndex = 0;
                pauseTicks = 0;
            }
        }
    }


    /**
     * Ticks 0..5 show the card. Tick 6 sets the new class from itemTable[pickedId][9] and resets
     * [2] and [3]. Ticks 10..30 apply stat growth. Tick 31 checks the class value.
     */
    void drawUnitMove(Graphics graphics) {
        scrollView(graphics);
        drawUnits(graphics);
        if (pauseTicks <= 5) {
            drawUnitCard(graphics, actorIndex, -1);
        } else if (pauseTicks < 10)
        {
            int index = 8;
            if (pauseTicks == 6) {
                cells[actorIndex][1] = itemTable[pickedId][9];
                cells[actorIndex][2] = 0;
                cells[actorIndex][3] = 1;
            }
            drawUnitCard(graphics, actorIndex, index);
        } else if (pauseTicks <= 30) //属性提升
        {
            if ((pauseTicks - 10) % 3 == 0) {
                int gain;
                // The growth rate is tableC[type][17 + i] times 5, for stat i from 0 to 6, one
                // stat every 3 ticks. A rate of 40 gives 200, which adds 2 to cells[9 + i]. Below
                // 100 nothing is added, and 2 ticks are skipped so the next stat is checked on the
                // following frame. The stat cells are bytes, so the sum is narrowed to 8 bits.
                if ((gain = 5 * tableC[cells[actorIndex][0]]
                        [17 + ((pauseTicks - 10) / 3)]) >= 100) {
                    cells[actorIndex][9 +
                            ((pauseTicks - 10) / 3)] += (gain / 100);
                    hitFlag = ((pauseTicks - 10) / 3);
                } else {
                    hitFlag = -1;
                    pauseTicks += 2;
                }
            }
            drawUnitCard(graphics, actorIndex, hitFlag);
        } else if (pauseTicks <= 33)
        {
            // Only tick 31 passes this test. The higher class value from tableB column 4 is kept
            // in [16]. Otherwise the counter skips ahead to 33.
            if ((pauseTicks - 10) % 3 == 0)
            {
                if (tableB[itemTable[pickedId][9]][4] >
                        tableB[itemTable[pickedId][7]][4]) {
                    cells[actorIndex][16] =
                            tableB[itemTable[pickedId][9]][4];
                    hitFlag = ((pauseTicks - 10) / 3);
                } else {
                    hitFlag = -1;
                    pauseTicks += 2;
                }
            }
            drawUnitCard(graphics, actorIndex, hitFlag);
        } else {
            // Hands control back to script player 1, restarted from its start.
            command = 3;
            actingIndex = 1;
            slots[actingIndex].resetPosition();
        }
    }

    /**
     * Same stat-growth sequence as drawUnitMove, but for unit 0 and with no class change. It ends
     * the cutscene after tick 33.
     */
    void drawIntroAnim(Graphics graphics) {
        graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, 176, 208);

        if (pauseTicks <= 5) {
            drawUnitCard(graphics, 0, -1);
        } else if (pauseTicks < 10)
        {
            int index = 8;
            if (pauseTicks == 6) {
                cells[0][2] = 0;
                cells[0][3] = 1;
            }
            drawUnitCard(graphics, 0, index);
        } else if (pauseTicks <= 30)
        {
            if ((pauseTicks - 10) % 3 == 0) {//属性升级
                int gain;
                if ((gain = 5 * tableC[cells[0][0]]
                        [17 + ((pauseTicks - 10) / 3)]) >= 100) {
                    cells[0][9 +
                            ((pauseTicks - 10) / 3)] += (gain / 100);
                    hitFlag = ((pauseTicks - 10) / 3);
                } else {
                    hitFlag = -1;
                    pauseTicks += 2;
                }
            }
            drawUnitCard(graphics, 0, hitFlag);
        } else if (pauseTicks <= 33)
        {
            drawUnitCard(graphics, 0, -1);
        } else {
            finishCutscene();
            inDialog = false;
        }
    }


}
