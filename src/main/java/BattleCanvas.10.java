import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {

    // Layout constants - 176 x 208 canvas
    private static final int CANVAS_WIDTH = 176;
    private static final int CANVAS_HEIGHT = 208;
    private static final int TILE_SIZE = 16;
    private static final int MAX_GAME_UNITS = 120;
    private static final int MAX_ITEMS = 70;
    private static final int MAX_GROUPS = 17;

    private static final byte SCREENMODE_PARTYMENU = 2;
    private static final byte SCREENMODE_COMBAT = 3;
    private static final byte SCREENMODE_CHOOSEITEMS = 8;
    private static final byte SCREENMODE_EQUIP = 9;
    private static final byte SCREENMODE_ITEMSELL = 10;
    private static final byte SCREENMODE_POSTOUTRO = 16;

    public static final int FIRE_MASK = 131072;
    public static final int FLAG_MOVE = 262144;
    private static final byte ICON_LAST = 51;
    private static final byte FLAG_ONE2 = 1;
    private int lineHeight;
    private byte nextState;
    private byte screenMode;
    private int stateTimer;
    private int frameCounter;
    private Image iconSheet;
    private static int[] palette;
    private byte[][] charData2 = new byte[MAX_GAME_UNITS][25];
    private byte[][] itemData = new byte[MAX_ITEMS][18];
    private byte[][] deployTable = new byte[MAX_GROUPS][30];
    private byte[][] unitData = new byte[MAX_GAME_UNITS][32];
    private byte[] flagsA = new byte[41];
    private byte[] flagsB = new byte[41];
    private short[] cooldowns = new short[20];
    private boolean introDone;
    private byte currentGroup = 0;
    private boolean hasPlayerFlag;
    private ScriptReader gameState;
    private int timeoutValue;
    private int hudY;
    SaveStore packetReader;
    private int menuIndex;
    private int cursorX;
    private int cursorY;
    private int baseX;
    private int baseY;
    private int offsetX;
    private int offsetY;
    private int lives;
    private int activeCount;
    private int handScroll;
    private int cursor;
    private int menuIndex2;
    private int cursorIndex;
    private int gameTimer;
    public int activeUnit;
    public int enemySlot;
    public int sceneCount;
    private boolean[] unlocked = new boolean[50];
    private int[][] counters = new int[15][2];
    private int[][] cutsceneTable = new int[10][5];
    private int[][] actorTable = new int[3][3];
    private byte[] eventBytes = new byte[120];
    private byte[] cardIndex2 = new byte[25];
    private boolean[] eventFlags = new boolean[25];
    private boolean hideMap;
    private boolean battleDone;
    private int cycleCount;
    private int frameIndex;
    private int gameTimer2;
    byte[] buffer = new byte[5];
    boolean pausedFlag;
    private Image spriteSheet;
    private Image bufferImage;
    private Image markerSheet;

    private void drawUnitPanel(Graphics graphics, int sel) {
        int upArrow = 0;
        int downArrow = 0;

        graphics.setColor(0x000000);
        graphics.fillRect(0, 0, CANVAS_WIDTH, CANVAS_HEIGHT);

        // Centres a 100 x 114 panel, so it starts at x 38, y 47.
        int x = CANVAS_WIDTH / 2 - 100 / 2;
        int y = CANVAS_HEIGHT / 2 - 114 / 2;

        drawColorBox(graphics, x, y, 50 * 2, 43, 1);

        drawColorBox(graphics, x, y, 13 * 2, 43, 1);
        drawClipped(graphics, markerSheet, 0, 0, 13, 13, x + 6, y + 6);
        drawClipped(graphics, markerSheet, 13, 0, 13, 13, x + 6, y + 6 + 17);

        if (screenMode == SCREENMODE_CHOOSEITEMS) {
            drawCursor(graphics, x - 10, y + 8 + 17 * menuIndex2);
        } else if (screenMode == SCREENMODE_EQUIP) {
            drawCursorSprite(graphics, x - 10, y + 8);
        } else if (screenMode == SCREENMODE_ITEMSELL) {
            drawCursorSprite(graphics, x - 10, y + 8 + 17);
        }

        // name of unit
        x += 25;
        drawNameLabel(graphics, charData2[unitData[activeUnit][0]][0], x + 11 + 11 + getNameOffset(charData2[unitData[activeUnit][0]][0]), y + 2, false);
        // equipped items
        y += 14;
        drawColorBox(graphics, x, y, 25 * 3, 18, 1);

        for (int slot = 17; slot <= 20; slot++) {
            if (unitData[activeUnit][slot] != -1) {
                drawClipped(graphics, spriteSheet, TILE_SIZE * itemData[unitData[activeUnit][slot]][1], 0, TILE_SIZE, TILE_SIZE, x + 4 + (TILE_SIZE + 1) * (slot - 17), y + 1);
            }
        }

        x += 7;
        y += 16;

        // Right-aligns the number 8 px per extra digit. For example, 345 shifts 16 px and is drawn
        // at x + 33.
        int digitWidth = 0; // align the number to the right

        if (gameTimer2 >= 10) {
            digitWidth += 8; // need another spot
        }

        if (gameTimer2 >= 100) {
            digitWidth += 8; // need another spot
        }

        if (gameTimer2 >= 1000) {
            digitWidth += 8;
        }

        if (gameTimer2 >= 10000) {
            digitWidth += 8;
        }

        // The clamp writes back into gameTimer2, so later frames and saves also see 99999.
        if (gameTimer2 >= 100000) {
            gameTimer2 = 99999;
        }

        drawNumber(graphics, x + 49 - digitWidth, y + 2, gameTimer2);
        drawClipped(graphics, iconSheet, 32 * 5 + 3, TILE_SIZE, 10, 10, x + 57, y + 2);

        int listX = CANVAS_WIDTH / 2 - 100 / 2;
        y += 14;

        drawColorBox(graphics, listX, y, 50 * 2, TILE_SIZE * 4 + 4, 1);

        if (screenMode == SCREENMODE_EQUIP) {
            // deployTable[group][0] is the entry count and entries follow from index 1. With four
            // or fewer entries nothing scrolls and sel is kept inside the list.
            if (deployTable[currentGroup][0] <= 4) {
                upArrow = -1;
                downArrow = -1;

                if (sel >= deployTable[currentGroup][0]) {
                    sel = menuIndex2 = deployTable[currentGroup][0] - 1;
                }

                if (sel < 0) {
                    sel = menuIndex2 = 0;
                }
            } else {
                // sel of 4 or -1 means the cursor stepped past the bottom or top row. The list
                // scrolls by one and the cursor is pinned to the edge row.
                if (sel == 4) {
                    if (handScroll + 4 < deployTable[currentGroup][0]) {
                        handScroll++;
                    }

                    sel = menuIndex2 = 3;
                } else if (sel == -1) {
                    if (handScroll > 0) {
                        handScroll--;
                    }

                    sel = menuIndex2 = 0;
                }

                // draw arrows
                if (handScroll > 0) {
                    upArrow = 1;
                }

                if (handScroll + 4 < deployTable[currentGroup][0]) {
                    downArrow = 1;
                }
            }

            // draw items
            for (int row = 1; (row + handScroll <= deployTable[currentGroup][0]) && (row <= 4); row++) {
                if (deployTable[currentGroup][row + +1] >= 0) {
                    drawClipped(graphics, spriteSheet, TILE_SIZE * itemData[deployTable[currentGroup][row + handScroll]][1], 0, TILE_SIZE, TILE_SIZE, listX + 3, y + TILE_SIZE * ((row - 1)) + 2);

                    boolean grayed = false;

                    if (!canUseItem(activeUnit, deployTable[currentGroup][row + handScroll])) {
                        grayed = true;
                    }

                    // Items 50 and 51 are never shown grayed.
                    if ((deployTable[currentGroup][row + handScroll] == 50) || (deployTable[currentGroup][row + handScroll] == 51)) {
                        grayed = false;
                    }

                    // Item name labels start at id 38.
                    drawNameLabel(graphics, 38 + itemData[deployTable[currentGroup][row + handScroll]][0], listX + 21, y + (TILE_SIZE) * (row - 1) + 5, grayed);

                    // The value shown is itemData byte 16 times byte 4 times 4. For example, 5 and
                    // 60 give 1200, which is shifted 24 px and drawn at listX + 63.
                    int total = itemData[deployTable[currentGroup][row + handScroll]][16] * itemData[deployTable[currentGroup][row + handScroll]][4] * 4;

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

            drawCursor(graphics, listX - 10, y + (TILE_SIZE) * sel + 3);
            // Each arrow flag multiplies that arrow's coordinates. A flag of 1 places the arrow at
            // x 88, with y + 4 for up or y + 64 for down.
            drawScrollArrows(graphics, 88 * upArrow, (y + 4) * upArrow, 88 * downArrow, (y + 64) * downArrow, 2);
        } else if (screenMode == SCREENMODE_ITEMSELL) {
            for (int row = 0; row <= 3; row++) {
                if (unitData[activeUnit][17 + row] >= 0) {
                    drawClipped(graphics, spriteSheet, TILE_SIZE * itemData[unitData[activeUnit][17 + row]][1], 0, TILE_SIZE, TILE_SIZE, listX + 3, y + TILE_SIZE * row + 2);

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

                drawCursor(graphics, listX - 10, y + (TILE_SIZE) * sel + 3);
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

            if (menuIndex == 0) {
                drawTextLine(graphics, 77, x, y + 5 + lineHeight, width, 1);
            } else {
                drawTextLine(graphics, 76, x, y + 5 + lineHeight, width, 1);
            }
        } else if (stateTimer == 2) {
            pausedFlag = false;
            // The save runs during a paint call, so the frame at tick 2 draws nothing new.
            pausedFlag = saveGame(menuIndex);
        } else if (stateTimer < 10) {
            drawColorBox(graphics, x, y, width, height, 0);
            graphics.setColor(0, 0, 0);

            if (!pausedFlag) {
                drawTextLine(graphics, 7, x, CANVAS_HEIGHT / 2 - 2 - lineHeight, width, 1);
                drawTextLine(graphics, 80, x, CANVAS_HEIGHT / 2 + 2, width, 1);
            } else {
                drawTextLine(graphics, 78, x, y + 5 + lineHeight, width, 1);
            }
        } else {
            // Slot 0 returns to the title screen after a successful save, and goes to screen mode
            // 16 after a failed one. Any other slot returns to the party menu with the cursor on
            // entry 4.
            if (menuIndex == 0) {
                if (!pausedFlag) {
                    screenMode = SCREENMODE_POSTOUTRO;
                } else {
                    nextState = 2;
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
            drawClipped(graphics, iconSheet, 0, (int)(41) - 15, 62, 16, left, top + slot * (rowH + 17));
            drawNumber(graphics, left + 19 + 24, top + slot * (rowH + 17) + 3, slot + 1);

            if (slot == cursor) {
                drawCursor(graphics, left - 12, top + slot * (rowH + 17) + 2);
            }
        }

        drawClipped(graphics, iconSheet, 0, 42, 64, 16, CANVAS_WIDTH - 64, CANVAS_HEIGHT - 17);

        // A slot with no stored value shows a blue box with two placeholder digits.
        if (buffer[2 + cursor] > 0) {
            drawNumber(graphics, CANVAS_WIDTH - 40 + getNumberOffset(buffer[2 + cursor]), CANVAS_HEIGHT - 14, buffer[2 + cursor]);
        } else {
            graphics.setColor(0, 0, 236);
            graphics.fillRect(CANVAS_WIDTH - 58, CANVAS_HEIGHT - 14, 50, 10);

            drawNumber(graphics, CANVAS_WIDTH - 40, CANVAS_HEIGHT - 14, -2);
            drawNumber(graphics, CANVAS_WIDTH - 30, CANVAS_HEIGHT - 14, -2);
        }
    }

    void drawHighlight(Graphics graphics) {
        if (screenMode == SCREENMODE_COMBAT && battleDone) {
            drawMessage(graphics, 32, offsetY, hudY, timeoutValue);
        }
    }

    void drawWorld(Graphics graphics) {
        // map/ transition
        drawMap(graphics);

        // render unit
        drawUnits(graphics);

        // Cursor and base are in tiles. The map position is base + cursor, and the screen position
        // is cursor * 16 plus the scroll offset.
        drawMapCursor(graphics, cursorX * TILE_SIZE + offsetX, cursorY * TILE_SIZE + offsetY);

        // In group 7, map tile (11, 2) shows a fixed label from bufferImage instead of the usual
        // tile info.
        if ((currentGroup == 7) && (baseX + cursorX == 11) && (baseY + cursorY == 2)) {
            int width = 54;
            drawColorBox(graphics, CANVAS_WIDTH - offsetX - width, CANVAS_HEIGHT - offsetY - 15, width, 15, 1);
            drawClipped(graphics, bufferImage, 8 * 2 + 7, 55 * 2, 24 * 2, 11, CANVAS_WIDTH - offsetX - width + 3, CANVAS_HEIGHT - offsetY - 15 + 2);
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

        drawMessage(graphics, 32, offsetY, x, base + 2000);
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
                if (!drawWrappedLines(graphics, 5, 5, CANVAS_WIDTH - 10, CANVAS_HEIGHT - 10, 85, 2, (2 * (stateTimer - 20) / 2))) {
                    cycleCount++;
                    stateTimer = 0;
                }
            }
        } else if (cycleCount == 0) {
            if (stateTimer > 5) {
                if (!drawWrappedLines(graphics, 5, 5, CANVAS_WIDTH - 10, CANVAS_HEIGHT - 10, 88, 2, (stateTimer - 5))) {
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
            drawDebugFace(graphics, activeUnit, 10 + 1, 31 + 1, 40, 40);
            drawNameLabel(graphics, charData2[activeUnit][0], 80 + 10 + 6 + getNameOffset(charData2[activeUnit][0]), 34, false);
            drawUnitSprite(graphics, 0, 80 + 10 + 12, 45, 24 * ((frameCounter / 3) % 2), 24 * unitData[activeUnit][1]);
            graphics.setColor(255, 255, 255);

            if (stateTimer > 5) {
                // Text ids run from 94 to 110, one per phase.
                if (!drawWrappedLines(graphics, 5, 80 + 20 + 4, CANVAS_WIDTH - 10, CANVAS_HEIGHT - 114, 92 + cycleCount, 2, stateTimer - 6)) {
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

                int startX = CANVAS_WIDTH;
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
                    cooldowns[0] = 0;
                    introDone = false;
                    cursorIndex = 1;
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
                nextState = 2;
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
            // record through the recursive call. The recursive call fills packetReader.buffer with
            // the header, so the slot data below must be written after it returns.
            buffer[1 + flag] = currentGroup;
            saveGame(4);
            recordIndex = flag + 1;

            // save all data (grab each of the pieces that make up the saved game and save each piece to a different index)
            packetReader.buffer[base] = (byte)(50 + flag);
            packetReader.buffer[base + 1] = currentGroup;
            // Timers are split into a quotient and remainder of 255, not 256. For example, 1000 is
            // stored as 3 and 235, since 3 * 255 + 235 = 1000. The (byte) cast makes parts above
            // 127 negative, so the reader has to mask them back to 0..255. Values above 65279
            // overflow the high byte.
            packetReader.buffer[base + 2] = (byte)(gameTimer / 255);
            packetReader.buffer[base + 3] = (byte)(gameTimer % 255);
            packetReader.buffer[base + 4] = (byte)(gameTimer2 / 255);
            packetReader.buffer[base + 5] = (byte)(gameTimer2 % 255);
            // index 6 is skipped
            packetReader.buffer[base + 7] = (byte)baseX;
            packetReader.buffer[base + 8] = (byte)baseY;
            packetReader.buffer[base + 9] = (byte)(cursorX);
            packetReader.buffer[base + 10] = (byte)(cursorY);
            packetReader.buffer[base + 11] = (byte)lives;
            packetReader.buffer[base + 12] = (byte)activeCount;
            packetReader.buffer[base + 13] = (byte)sceneCount;

            if (hideMap) {
                packetReader.buffer[base + 14] = 1;
            } else {
                packetReader.buffer[base + 14] = 0;
            }

            // Fixed layout of a slot record: 40 actors, 50 cutscenes, 100 cards, 150 counters, 200
            // unlocks, 250 event flags, 300 event bytes, 400 flagsA, 441 flagsB, and 500 onward
            // for units. Moving any offset breaks every existing save.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    packetReader.buffer[base + 40 + i * 3 + j] = (byte)(actorTable[i][j]);
                }
            }

            for (int i = 0; i < 10; i++) {
                for (int j = 0; j < 5; j++) {
                    packetReader.buffer[base + 50 + i * 5 + j] = (byte)(cutsceneTable[i][j]);
                }
            }

            for (int i = 0; i < 25; i++) {
                packetReader.buffer[base + 100 + i] = (byte)(cardIndex2[i]);
            }

            for (int i = 0; i < 15; i++) {
                for (int j = 0; j < 2; j++) {
                    // Only the low 8 bits of each counter survive the cast.
                    packetReader.buffer[base + 150 + i * 2 + j] = (byte)(counters[i][j]);
                }
            }

            // save if unlocked
            for (int i = 0; i < 50; i++) {
                if (unlocked[i] == true) {
                    packetReader.buffer[base + 200 + i] = 1;
                } else {
                    packetReader.buffer[base + 200 + i] = 0;
                }
            }

            // save event flags
            for (int i = 0; i < 25; i++) {
                if (eventFlags[i] == true) {
                    packetReader.buffer[base + 250 + i] = 1;
                } else {
                    packetReader.buffer[base + 250 + i] = 0;
                }
            }

            // save the event data
            for (int i = 0; i < 90; i++) {
                packetReader.buffer[base + 300 + i] = (byte)(eventBytes[i]);
            }

            for (int i = 0; i < 41; i++) {
                packetReader.buffer[base + 400 + i] = (byte)(flagsA[i]);
            }

            for (int i = 0; i < 41; i++) {
                packetReader.buffer[base + 400 + 41 + i] = (byte)(flagsB[i]);
            }

            // save unitData
            for (int i = 0; i < 80; i++) {
                for (int j = 0; j < 32; j++) {
                    packetReader.buffer[base + 500 + i * 32 + j] = (byte)(unitData[i][j]);
                }
            }
        } else if (flag == 4) {
            recordIndex = 0;

            if (hasPlayerFlag) {
                buffer[0] = 1;
            } else {
                buffer[0] = 0;
            }

            // save savegames and flags
            for (int i = 0; i < 5; i++) {
                packetReader.buffer[i] = (byte)(buffer[i]);
            }
        }

        try {
            // The first save on a device has no store yet, so one is created before writing.
            if (!packetReader.openExisting()) {
                packetReader.createNew();
            }

            packetReader.writeRecord(recordIndex);
            packetReader.close();
            return true;
        } catch (Exception ex) {
            // saving failed
            System.out.println("error on rms with flag " + flag);
            return false;
        }
    }

    // renders the faces and equipped items of two units
    void drawPartyMembers(Graphics graphics, int sel) {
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

        drawCursor(graphics, x - 10, y + 17 * sel + 3);

        x += 55;

        x += 15;
        drawColorBox(graphics, x, y, 48, 71, 1);
        drawUnitFace(graphics, enemySlot, x + 4, y - 40, 40, 40);

        // show the person's weapon
        int enemyRow = 0;

        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[enemySlot][17 + slot] >= 0) {
                boolean grayed = false;

                if (!canUseItem(enemySlot, unitData[enemySlot][17 + slot])) {
                    grayed = true;
                }

                // name of item
                drawNameLabel(graphics, 38 + itemData[unitData[enemySlot][17 + slot]][0], x + 4, y + 17 * enemyRow + 6, grayed);
            }

            enemyRow++;
        }
    }

    void drawPartySelection(Graphics graphics, int sel) {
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
        drawUnitFace(graphics, enemySlot, x + 4, y - 40, 40, 40);

        // sub items
        int enemyRow = 0;

        for (int slot = 0; slot <= 3; slot++) {
            if (unitData[enemySlot][17 + slot] >= 0) {
                boolean grayed = false;

                if (!canUseItem(enemySlot, unitData[enemySlot][17 + slot])) {
                    grayed = true;
                }

                drawNameLabel(graphics, itemData[unitData[enemySlot][17 + slot]][0] + 38, x + 4, y + 17 * enemyRow + 6, grayed);
            }

            enemyRow++;
        }

        drawCursor(graphics, x - 10, y + 17 * sel + 3);
    }
}
