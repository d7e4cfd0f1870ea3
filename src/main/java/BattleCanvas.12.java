import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {

    private static final byte STATE_5 = 5;


    private static final byte ACTION_1 = 1;

    private static final byte ACTION_51 = 51;

    public static final int FLAG_MOVE = 262144;
    public static final int FLAG_ATTACK = 524288;

    private int lineHeight;

    private byte screenMode;

    private int stateTimer;
    private int frameCounter;


    private UnitState[] cells = new UnitState[400];

    private Image iconSheet;
    private byte[][] charData = new byte[30][14];

    private byte[][] charData2 = new byte[120][25];
    private byte[][] itemData = new byte[70][18];
    private byte[][] unitData = new byte[120][32];


    private int mapWidth;
    private int mapHeight;

    private byte currentGroup = 0;

    private ScriptReader gameState;

    private int mapWidth2;
    private int mapHeight2;
    private int baseX;
    private int baseY;
    private int offsetX;
    private int offsetY;
    private int currentItem;
    private int selectedLevel;
    private int cursor;
    private int mapOffsetX;
    private int mapOffsetY;

    public int activeUnit;

    public int enemySlot;
    private int maxRange;

    private int minRange;

    private int[] friendlyUnits = new int[20];

    private int[] enemyUnits = new int[60];

    private int attackKind;
    private boolean dirty;
    private int frameIndex;
    Image backgroundImage;


    private int[][] moveGrid = new int[32][32];
    private Image spriteSheet;
    private Image bufferImage;
    private Image labelImage;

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
        for (int u = 0; u < 400; u++) {
            // A timer of 0 or more marks a reachable cell. The movable write has no bounds check,
            // so mapOffset plus mode/phase must stay within 0..31.
            if (cells[u].timer >= 0) {
                // Index 200 is never marked movable, but it always spreads attack range below,
                // even when occupied.
                if (u != 200) {
                    moveGrid[mapOffsetX + cells[u].mode][mapOffsetY + cells[u].phase] = 1;
                }
                // Attack range spreads only from reachable cells with no unit on them, so occupied
                // cells cannot be attacked from.
                if (unitIndexAt(mapOffsetX + cells[u].mode, mapOffsetY + cells[u].phase) == -1 || u == 200) {
                    for (int dx = -maxRange; dx <= maxRange; dx++) {
                        for (int dy = -maxRange; dy <= maxRange; dy++) {
                            // Red goes only on cells at Manhattan distance minRange..maxRange
                            // whose table entry is unreached (timer -1) or outside the table. Red
                            // cells must also lie inside mapWidth x mapHeight, which must not
                            // exceed 32.
                            if (Math.abs(dx) + Math.abs(dy) <= maxRange && Math.abs(dx) + Math.abs(dy) >= minRange && (u +
                                    20 * dx + dy < 0 || u + 20 * dx + dy >= 400 ||
                                    cells[u + 20 * dx + dy].timer == -1) &&
                                    mapOffsetX + cells[u].mode + dx < mapWidth &&
                                    mapOffsetX + cells[u].mode + dx >= 0 &&
                                    mapOffsetY + cells[u].phase + dy < mapHeight &&
                                    mapOffsetY + cells[u].phase + dy >= 0) {
                                moveGrid[mapOffsetX + cells[u].mode + dx][mapOffsetY + cells[u].phase + dy] = 2;
                            }
                        }
                    }
                }
            }
        }

        // Outline the movable (blue) and attackable (red) cells inside the visible window.
        for (int col = 0; col < 32; col++) {
            for (int row = 0; row < 32; row++) {
                // Only cells inside the visible window, mapWidth2/16 by mapHeight2/16 tiles from
                // baseX/baseY, are drawn.
                if (moveGrid[col][row] == 1 && col - baseX < mapWidth2 / 16 && col - baseX >= 0 && row -
                        baseY < mapHeight2 / 16 &&
                        row - baseY >= 0) {
                    graphics.setColor(0, 0, 255);
                    // A 14x14 outline inset by 1 leaves a 1 px gap in each 16 px tile. For
                    // example, col 5 with baseX 3 gives x = offsetX + 33.
                    graphics.drawRect(offsetX + 16 * (col - baseX) + 1, offsetY + 16 * (row - baseY) +
                            1, 14, 14);
                }
                if (moveGrid[col][row] == 2 && col - baseX < mapWidth2 / 16 && col - baseX >= 0 && row -
                        baseY < mapHeight2 / 16 &&
                        row - baseY >= 0) {
                    graphics.setColor(255, 0, 0);
                    graphics.drawRect(offsetX + 16 * (col - baseX) + 1, offsetY + 16 * (row - baseY) +
                            1, 14, 14);
                }
            }
        }

    }
    /**
     * Fills the 176x208 screen. Kinds outside 0..4 draw nothing.
     */
    void paintBackdrop(Graphics graphics, int kind) {
        int x = 0;
        int y = 0;
        switch (kind) {
            case 0:
                int x0 = 0;
                int y0 = 0;
                graphics.setColor(0, 0, 0);
                graphics.fillRect(x0, y0, 176, 208);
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
                graphics.fillRect(0, 0, 176, 208);
                break;
            case 4:
                graphics.setColor(179, 155, 250);
                graphics.fillRect(0, 0, 176, 208);
        }
    }
    /**
     * Lists friendly (listType 0) or enemy units nine rows per page. friendlyUnits[0] and
     * enemyUnits[0] hold the count, and entries start at index 1.
     */
    void paintUnitList(Graphics graphics, int listType, int unused) {
        int left = 2;
        int top = 2;
        int spare1 = 0;
        int spare2 = 0;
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
                int unusedFlag = 1;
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
               // by the per-character offset in charData[..][5].
               drawUnitSprite(graphics, 0, colStep + 2 - charData[unitData[friendlyUnits[r + cursor]][1]][5] + left,
                        rowStep * (r - 1) - 8 + top + 2 + (lineHeight - 16) / 2, 24 * (frameCounter / 3 % 2),
                        unitData[friendlyUnits[r + cursor]][1] * 24);

                drawNameLabel(graphics, charData2[unitData[friendlyUnits[r + cursor]][0]][0],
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
                int unusedFlag = 1;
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
                drawUnitSprite(graphics, 2, colStep + 2 - charData[unitData[enemyUnits[r + cursor]][1]][5] +
                        left, rowStep * (r - 1) - 8 + top + 2, 24 * (frameCounter / 3 % 2),
                        unitData[enemyUnits[r + cursor]][1] * 24);

                drawNameLabel(graphics, charData2[unitData[enemyUnits[r + cursor]][0]][0],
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
     * acts for activeUnit and 4 for enemySlot; other kinds only draw.
     */
    void paintStatusPanel(Graphics graphics) {
        scrollView(graphics);
        drawUnits(graphics);
        if (stateTimer < 20) {
            drawColorBox(graphics, 48, 95, 80, 19, 1);
            drawNameLabel(graphics, 138, 56, 99, false);
            drawNameLabel(graphics, 38 + itemData[currentItem][0], 85, 99, false);
        } else if (stateTimer == 20) {
            if (attackKind == 2) {
                if (addUnitToSlot(activeUnit, currentItem, selectedLevel)) {
                    // Success jumps the timer to 30, so the next call takes the switch branch.
                    // Failure leaves it at 20 and moves to mode 49 with the cursor reset.
                    stateTimer += 10;
                } else {
                    screenMode = 49;
                    cursor = 0;
                }
            } else if (attackKind == 4) {
                if (addUnitToSlot(enemySlot, currentItem, selectedLevel)) {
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
            if (enemySlot == 9) {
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
            unit = enemySlot;
        }
        scrollView(graphics);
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
                drawClipped(graphics, spriteSheet, 16 * itemData[unitData[unit][17 + slot]][1], 0, 16, 16,
                        boxX + 2, boxY + 17 * row + 2);

                if (unitData[unit][25] == slot && itemData[unitData[unit][17 + slot]][2] > 0 &&
                        canUseItem(activeUnit, unitData[unit][17 + slot])) {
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
        drawClipped(graphics, spriteSheet, 16 * itemData[currentItem][1], 0, 16, 16, boxX + 2, boxY + 68 + 2);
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

        scrollView(graphics);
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
                drawClipped(graphics, spriteSheet, 16 * itemData[unitData[unit][17 + slot]][1], 0, 16, 16,
                        boxX + 2, boxY + 17 * row + 2);

                if (unitData[unit][25] == slot && itemData[unitData[unit][17 + slot]][2] > 0 &&
                        canUseItem(activeUnit, unitData[unit][17 + slot])) {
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

            drawClipped(graphics, spriteSheet, 16 * itemData[currentItem][1], 0, 16, 16, boxX + 2, boxY + 68 + 2);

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
     * Maps currentGroup to an 11 px row of bufferImage. For example, group 9 gives topIdx 8, which
     * is y 88. Groups not listed keep row 0.
     */
    private void paintMainMenu(Graphics graphics) {
        int y = 2;
        int x = 2;
        int topIdx = 0;
        int flag = 0;
        int flag2 = 0;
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
            flag = 1;
        }
        if (currentGroup == 4) {
            flag2 = 2;
        } else if (currentGroup == 7) {
            flag2 = 4;
        } else if (currentGroup == 13) {
            flag2 = 5;
        } else if (currentGroup == 5) {
            flag2 = 3;
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        drawColorBox(graphics, x, y, 172, 101, 1);
        drawClipped(graphics, labelImage, 1020, 0, 52, 13, 62, y + 3);
        drawNumber(graphics, 53, y + 6, -2);
        drawNumber(graphics, 115, y + 6, -2);
        y += 20;
        x += 3;
        drawClipped(graphics, bufferImage, 0, 11 * topIdx, 82, 11, x, y);
        int y2 = 105;
        int x2 = 2;
        drawColorBox(graphics, x2, y2, 172, 101, 2);
        drawClipped(graphics, labelImage, 1072, 0, 52, 13, 62, y2 + 3);
        drawNumber(graphics, 53, y2 + 6, -2);
        drawNumber(graphics, 115, y2 + 6, -2);
        y2 += 20;
        x2 += 3;
        drawClipped(graphics, bufferImage, 0, flag * 11, 82, 11, x2, y2);
        y2 += 16;
        if (flag2 > 0) {
            drawClipped(graphics, bufferImage, 0, 11 * flag2, 82, 11, x2, y2);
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

        drawClipped(graphics, iconSheet, 0, 42, 64, 16, offsetX, 208 - offsetY - 17);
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
        int spare = 0;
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

        drawClipped(graphics, spriteSheet, 16 * itemData[itemId][1], 0, 16, 16, boxX + 4, boxY + 3);
        drawNameLabel(graphics, 38 + itemData[itemId][0], boxX + 22, boxY + 6, false);
        boxY += 20;

        byte value = itemData[itemId][5];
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
            if (value == 11) {
                drawNumber(graphics, boxX + 50 + 26 + 8, boxY + 2, 1);
            } else {
                drawNumber(graphics, boxX + 50 + 26, boxY + 2, value / 10);
                drawClipped(graphics, iconSheet, 184, 16, 8, 8, boxX + 50 + 26 + 8, boxY + 2);
                drawNumber(graphics, boxX + 50 + 26 + 16, boxY + 2, value % 10);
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
                // For kind 7, itemData[..][7] indexes charData, and the second label shifts left
                // by twice getNameOffset.
                drawNameLabel(graphics, 106 + charData[kindIdx][1], boxX + 5, boxY, false);
                drawNameLabel(graphics, 148, boxX + 5 + 31 - 2 * getNameOffset(100 + charData[kindIdx][1]),
                        boxY, false);
            } else if (kind == 8) {
                drawNameLabel(graphics, 146, boxX + 5, boxY, false);
                drawNumber(graphics, boxX + 39, boxY + 1, rangeVal);
            }
        }
    }

}
