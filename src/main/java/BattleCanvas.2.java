import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

// Key-driven state machine for the menus and screens, and the drawing of the unit's item panel.
// Item slots of a unit are columns 17-20 of unitData, their counts columns 21-24.
public class BattleCanvas extends GameCanvas implements Runnable {
    private static final byte STATE_MENU = 3;
    private static final byte MODE_TITLE = 8;
    private static final byte ITEM_WEAPON = 11;
    private static final byte STATE_SHOP = 36;
    private static final byte FRAME_DELAY = 39;
    private static final byte STEP_END = 44;
    public static final int FIRE_MASK = 0x20000;
    public static final int FLAG_MOVE = 0x40000;
    public static final int FLAG_ATTACK = 0x80000;
    public int heldKeys = 0;
    public int keyState = 0;
    private int lineHeight;
    private byte mode;
    private byte screenMode;
    private int stateTimer;
    private Image iconSheet;
    private Image nameImage;
    private byte[][] charData2 = new byte[0x78][25];
    private byte[][] itemData = new byte[0x46][18];
    private byte[][] deployTable = new byte[17][30];
    /**
     * Per-unit row: columns 5 and 6 are the position, column 7 equal to 2 marks the other side,
     * column 8 is the current value capped by column 9, and column 25 is the selected slot (0..3)
     * or NONE.
     */
    private byte[][] unitData = new byte[0x78][32];
    /**
     * flagsA[0] holds the number of stored entries. Items sit at indices 1..40, and flagsB keeps
     * each one's count at the same index.
     */
    private byte[] flagsA = new byte[41];
    private byte[] flagsB = new byte[41];
    private short[] cooldowns = new short[20];
    private boolean introDone;
    private byte currentGroup = 0;
    private byte[] pendingOps = new byte[4];
    private ScriptReader gameState;
    private boolean loaded;
    private ScriptPlayer[] actors = new ScriptPlayer[5];
    private StringTable boardCursor;
    private int menuIndex;
    static final int NONE = -1;
    static final int CODE_DENIED = -6;
    static final int CODE_FAILED = -7;
    private int cursorX;
    private int cursorY;
    private int originY;
    private int lastOffsetX;
    private int lastOffsetY2;
    private int baseX;
    private int baseY;
    private int lastBaseX;
    private int lastBaseY;
    private int fadeLevel;
    private int activeCount;
    private int frameSkip;
    private int handScroll;
    private int cursor;
    private int menuIndex2;
    private int cursorIndex;
    public int activeUnit;
    public int enemySlot;
    private int menuSize;
    private int hoverIndex;
    private int cardIndex;
    private int hitCount;
    private int cellType;
    private int attackBonusA;
    private int attackBonusB;
    private int attackLevel;
    private int attackRange;
    private int actionFlag;
    private int enemyCard;
    private int damageToSelf;
    private int defendDamage;
    private int critMultiplier;
    private int damageDealt;
    private int actionCount;
    private int actingIndex;
    private boolean[] unlocked = new boolean[50];
    private int[][] counters2 = new int[15][2];
    private byte[] eventBytes = new byte[120];
    private int[] actionQueue = new int[10];
    private byte[] cardIndex2 = new byte[25];
    private boolean[] eventFlags = new boolean[25];
    private boolean[] doneFlags = new boolean[25];
    private int playerIndex;
    private boolean dirty;
    private boolean menuOpen;
    private boolean battleDone;
    private int cycleCount;
    private int frameIndex;
    private int pendingAction;
    private int actionType;
    private boolean captured;
    private int panelMode;
    private int gameTimer2;
    private Image fightBarImage;
    private Image spriteSheet;
    private Image cardSheet;
    private static int[] palette;

    void handleInput() {
        switch (screenMode) {
            case 0:
                updateDialog();
                // There is no break here, so the paging below still runs for the same key state.
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 1;
                    stateTimer = 0;
                }
                // Down advances a page until introDone is set. Up goes back no further than page 1
                // and clears introDone. Confirm advances until introDone is set, then closes the
                // message and calls gameState.resume().
                if (loaded) {
                    if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                        if ((keyState & 32768) != 0) {
                            if (!introDone) {
                                cursorIndex++;
                            }
                            break;
                        }
                        if ((keyState & 4096) != 0) {
                            if (cursorIndex > 1) {
                                cursorIndex--;
                            }
                            introDone = false;
                        }
                        break;
                    }
                    if (!introDone) {
                        cursorIndex++;
                        break;
                    }
                    loaded = false;
                    gameState.resume();
                }
                break;
            case 2:
                if ((keyState & 4096) != 0) {
                    // Menu rows wrap: up from 0 goes to 4, and down from 4 goes to 0.
                    cursor = cursor > 0 ? cursor - 1 : 4;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    cursor = cursor < 4 ? cursor + 1 : 0;
                    break;
                }
                if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                    break;
                }
                switch (cursor) {
                    case 0:
                        screenMode = 4;
                        cursor = 0;
                        break;
                    case 1:
                        {
                            screenMode = 3;
                            actingIndex = 0;
                            stateTimer = 0;
                            // place the chosen units on the start positions
                            int slot = 1;
                            // Start positions come from counters2 rows 1..fadeLevel in order. Only
                            // units picked in eventFlags and not marked in doneFlags are placed.
                            // The loop stops when positions run out or cardIndex2 ends at index
                            // 24.
                            for (int i = 1; slot <= fadeLevel && i < 25; i++) {
                                if (!doneFlags[cardIndex2[i]] && eventFlags[cardIndex2[i]]) {
                                    placeUnit(cardIndex2[i], counters2[slot][0], counters2[slot][1]);
                                    slot++;
                                }
                            }
                            // Afterwards the cursor is focused on unit 0's position.
                            focusCursor(unitData[0][5], unitData[0][6]);
                            break;
                        }
                    case 2:
                        screenMode = 5;
                        cursor = 0;
                        menuIndex2 = 0;
                        break;
                    case 3:
                        screenMode = 6;
                        cursor = 0;
                        menuIndex2 = 0;
                        break;
                    case 4:
                        screenMode = 14;
                        cursor = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                if ((keyState & FLAG_MOVE) != 0) {
                    stateTimer = 0;
                    menuOpen = true;
                    battleDone = false;
                    cooldowns[0] = 0;
                    introDone = false;
                    cursorIndex = 1;
                }
                if (battleDone) {
                    if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                        if ((keyState & 32768) != 0) {
                            if (!introDone) {
                                cursorIndex++;
                            }
                            break;
                        }
                        if ((keyState & 4096) != 0) {
                            if (cursorIndex > 1) {
                                cursorIndex--;
                            }
                            introDone = false;
                        }
                        break;
                    }
                    if (!introDone) {
                        cursorIndex++;
                        break;
                    }
                    // Closing a message advances the current actor and resets paging to page 1 for
                    // the next one.
                    actors[actingIndex].advance();
                    cooldowns[0] = 0;
                    introDone = false;
                    cursorIndex = 1;
                    battleDone = false;
                }
                break;
            case 4:
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 2;
                    cursor = 0;
                    frameSkip = 0;
                    break;
                }
                if ((keyState & 4096) != 0) {
                    cursor--;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    cursor++;
                    break;
                }
                if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                    if ((keyState & 0x400) != 0) {
                        screenMode = 7;
                        actionType = 3;
                        panelMode = 0;
                        menuIndex2 = frameSkip + cursor;
                    }
                    break;
                }
                // toggle the unit in or out of the party, up to the allowed count
                if (!doneFlags[cardIndex2[frameSkip + cursor + 1]]) {
                    if (!eventFlags[cardIndex2[frameSkip + cursor + 1]]) {
                        if (activeCount < fadeLevel) {
                            eventFlags[cardIndex2[frameSkip + cursor + 1]] = true;
                            activeCount++;
                        }
                        break;
                    }
                    eventFlags[cardIndex2[frameSkip + cursor + 1]] = false;
                    activeCount--;
                }
                break;
            case 5:
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 2;
                    cursor = 2;
                    frameSkip = 0;
                    break;
                }
                if ((keyState & 4096) != 0) {
                    cursor--;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    cursor++;
                    break;
                }
                if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                    if ((keyState & 0x400) != 0) {
                        screenMode = 7;
                        actionType = 4;
                        panelMode = 0;
                        menuIndex2 = frameSkip + cursor;
                    }
                    break;
                }
                activeUnit = cardIndex2[frameSkip + cursor + 1];
                screenMode = 8;
                menuIndex2 = 0;
                break;
            case 6:
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 2;
                    cursor = 3;
                    frameSkip = 0;
                    break;
                }
                if ((keyState & 4096) != 0) {
                    cursor--;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    cursor++;
                    break;
                }
                if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                    if ((keyState & 0x400) != 0) {
                        screenMode = 7;
                        actionType = 5;
                        panelMode = 0;
                        menuIndex2 = frameSkip + cursor;
                    }
                    break;
                }
                activeUnit = cardIndex2[frameSkip + cursor + 1];
                screenMode = 11;
                menuIndex2 = 0;
                break;
            case 7:
                handleUnitInfo();
                break;
            case 8:
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 5;
                    break;
                }
                if ((keyState & 4096) != 0) {
                    menuIndex2 = menuIndex2 > 0 ? menuIndex2 - 1 : 1;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    menuIndex2 = menuIndex2 < 1 ? menuIndex2 + 1 : 0;
                    break;
                }
                if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                    break;
                }
                if (menuIndex2 == 0) {
                    screenMode = 9;
                    handScroll = 0;
                } else if (menuIndex2 == 1) {
                    screenMode = 10;
                }
                menuIndex2 = 0;
                break;
            case 9:
                {
                    if ((keyState & FLAG_MOVE) != 0) {
                        screenMode = 8;
                        menuIndex2 = 0;
                        break;
                    }
                    if ((keyState & 4096) != 0) {
                        menuIndex2--;
                        break;
                    }
                    if ((keyState & 32768) != 0) {
                        menuIndex2++;
                        break;
                    }
                    if ((keyState & 65536) == 0 && (keyState & FIRE_MASK) == 0) {
                        if ((keyState & 0x400) != 0) {
                            pendingAction = 0;
                            // Row currentGroup of deployTable lists the shop's items from column 1
                            // on, and handScroll offsets the visible part of the list.
                            cardIndex = deployTable[currentGroup][menuIndex2 + 1 + handScroll];
                            // An empty entry (-1) opens no info screen.
                            if (cardIndex != -1) {
                                screenMode = 17;
                            }
                        }
                        break;
                    }
                    // buy the selected item for the active unit
                    int price = itemData[deployTable[currentGroup][menuIndex2 + 1 + handScroll]][16] * itemData[deployTable[currentGroup][menuIndex2 + 1 + handScroll]][4] * 4;
                    // Items priced 0 or less can't be bought. Money is taken only when
                    // addUnitToSlot returns true, so a failed add costs nothing.
                    if (gameTimer2 >= price && price > 0 && addUnitToSlot(activeUnit, deployTable[currentGroup][menuIndex2 + 1 + handScroll], 0)) {
                        gameTimer2 -= price;
                    }
                    break;
                }
            case 10:
                handleSell();
                break;
            case 11:
                handleSubMenu();
                break;
            case 12:
                handleStorageTake();
                break;
            case 13:
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 11;
                    menuIndex2 = 0;
                    break;
                }
                if ((keyState & 4096) != 0) {
                    menuIndex2 = menuIndex2 > 0 ? menuIndex2 - 1 : 3;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    menuIndex2 = menuIndex2 < 3 ? menuIndex2 + 1 : 0;
                    break;
                }
                if ((keyState & 65536) == 0 && (keyState & FIRE_MASK) == 0) {
                    if ((keyState & 0x400) != 0) {
                        pendingAction = 3;
                        cardIndex = unitData[activeUnit][menuIndex2 + 17];
                        if (cardIndex != -1) {
                            screenMode = 17;
                        }
                    }
                    break;
                }
                // move the item from the unit into storage
                if (unitData[activeUnit][menuIndex2 + 17] != -1 && flagsA[0] < 40) {
                    // The pre-increment takes the next free index. The check above against 40
                    // keeps it at 40 at most, the last index of the 41-byte arrays.
                    flagsA[++flagsA[0]] = unitData[activeUnit][menuIndex2 + 17];
                    flagsB[flagsA[0]] = unitData[activeUnit][menuIndex2 + 21];
                    unitData[activeUnit][menuIndex2 + 17] = (byte) NONE;
                    unitData[activeUnit][menuIndex2 + 21] = (byte) 0;
                }
                break;
            case 14:
                if ((keyState & FLAG_MOVE) != 0) {
                    screenMode = 2;
                    cursor = 0;
                    break;
                }
                if ((keyState & 4096) != 0) {
                    cursor = cursor > 0 ? cursor - 1 : 2;
                    break;
                }
                if ((keyState & 32768) != 0) {
                    cursor = cursor < 2 ? cursor + 1 : 0;
                    break;
                }
                if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                    break;
                }
                stateTimer = 0;
                // Rows 0..2 become menuIndex 1..3, while handleQuitConfirm enters screen 15 with
                // menuIndex 0.
                menuIndex = 1 + cursor;
                screenMode = 15;
                break;
            case 16:
                handleFieldMenu();
                break;
            case 17:
                handleItemInfo();
                break;
            case 19:
                handleMapKeys();
                break;
            case 21:
                handleCommandMenu();
                break;
            case 22:
                handleMoveKeys();
                break;
            case 23:
                handleDeploy();
                break;
            case 24:
                handleCursor();
                break;
            case 25:
                confirmAction();
                break;
            case 27:
                handleItemMenu();
                break;
            case 40:
                handleItemUse();
                break;
            case 41:
                handleItemEquip();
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
                handleExtraMenu();
                break;
            case 48:
                handleExtraTarget();
                break;
            case 49:
                handlePopupKeys();
                break;
            case 50:
                handleResultKeys();
                break;
            case 51:
                if ((keyState & FLAG_MOVE) == 0 && (keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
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

    private void confirmAction() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 24;
        } else if ((keyState & FIRE_MASK) != 0 || (keyState & 65536) != 0) {
            canProceed(1, 0);
            actionCount = 0;
            screenMode = 26;
            actionFlag = 1;
            // Column 25 first records the chosen slot. If that slot isn't 0, the swap below moves
            // its item into slot 0 and resets column 25 to 0. So after this step column 17 always
            // holds the item in use.
            unitData[activeUnit][25] = pendingOps[cursor];
            // the chosen weapon is swapped into the first slot
            if (pendingOps[cursor] != 0) {
                int index = 0;
                byte count = 0;
                byte item = unitData[activeUnit][17];
                // If the first slot is empty (negative id), count stays 0, so the slot it is
                // swapped into ends up empty with count 0.
                if (item >= 0) {
                    count = unitData[activeUnit][21];
                }
                unitData[activeUnit][17] = unitData[activeUnit][17 + pendingOps[cursor]];
                unitData[activeUnit][21] = unitData[activeUnit][21 + pendingOps[cursor]];
                unitData[activeUnit][17 + pendingOps[cursor]] = (byte) item;
                unitData[activeUnit][21 + pendingOps[cursor]] = (byte) count;
                unitData[activeUnit][25] = 0;
            }
            unitData[activeUnit][4] = 2;
            unitData[enemySlot][4] = 2;
            stateTimer = 0;
            // A roll plus attackBonusA must reach 100 to land. A second roll plus attackBonusB
            // then picks level 3 or 1. A miss gives 0 and leaves captured as it was.
            if (randomInt(100) + attackBonusA >= 100) {
                if (randomInt(100) + attackBonusB >= 100) {
                    attackLevel = 3;
                } else {
                    attackLevel = 1;
                }
                captured = true;
            } else {
                attackLevel = 0;
            }
            // critMultiplier uses the same two-roll scheme with damageToSelf and defendDamage,
            // giving 3, 1 or 0.
            if (randomInt(100) + damageToSelf >= 100) {
                if (randomInt(100) + defendDamage >= 100) {
                    critMultiplier = 3;
                } else {
                    critMultiplier = 1;
                }
            } else {
                critMultiplier = 0;
            }
            // In group 0 with unlocked[5] set, both results are forced to 1 whatever the rolls
            // gave.
            if (currentGroup == 0 && unlocked[5]) {
                critMultiplier = 1;
                attackLevel = 1;
            }
            unitData[activeUnit][26] = 0;
            dirty = false;
        }
    }

    void handleSell() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 8;
            menuIndex2 = 1;
        } else if ((keyState & 4096) != 0) {
            menuIndex2 = menuIndex2 > 0 ? menuIndex2 - 1 : 3;
        } else if ((keyState & 32768) != 0) {
            menuIndex2 = menuIndex2 < 3 ? menuIndex2 + 1 : 0;
        } else if ((keyState & 65536) == 0 && (keyState & FIRE_MASK) == 0) {
            if ((keyState & 0x400) != 0) {
                pendingAction = 1;
                cardIndex = unitData[activeUnit][menuIndex2 + 17];
                if (cardIndex != -1) {
                    screenMode = 17;
                }
            }
        } else if (unitData[activeUnit][menuIndex2 + 17] != -1) {
            // The refund is item column 16 times the count held, so with 5 and 3 it is 15.
            int point = itemData[unitData[activeUnit][menuIndex2 + 17]][16] * unitData[activeUnit][menuIndex2 + 21];
            unitData[activeUnit][menuIndex2 + 17] = (byte) NONE;
            unitData[activeUnit][menuIndex2 + 21] = (byte) 0;
            gameTimer2 += point;
            // Selling the selected slot clears the selection, so column 25 no longer refers to the
            // emptied slot.
            if (unitData[activeUnit][25] == menuIndex2) {
                unitData[activeUnit][25] = (byte) NONE;
            }
        }
    }

    void handleSubMenu() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 6;
        } else if ((keyState & 4096) != 0) {
            menuIndex2 = menuIndex2 > 0 ? menuIndex2 - 1 : 1;
        } else if ((keyState & 32768) != 0) {
            menuIndex2 = menuIndex2 < 1 ? menuIndex2 + 1 : 0;
        } else if ((keyState & 65536) != 0 || (keyState & FIRE_MASK) != 0) {
            if (menuIndex2 == 1) {
                screenMode = 12;
                handScroll = 0;
            } else if (menuIndex2 == 0) {
                screenMode = 13;
            }
            menuIndex2 = 0;
        }
    }

    void handleMessagePaging() {
        if (battleDone) {
            if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
                if ((keyState & 32768) != 0) {
                    if (!introDone) {
                        cursorIndex++;
                    }
                } else if ((keyState & 4096) != 0) {
                    if (cursorIndex > 1) {
                        cursorIndex--;
                    }
                    introDone = false;
                }
            } else if (!introDone) {
                cursorIndex++;
            } else {
                // frameIndex counts closed messages. cycleCount goes up once, only when frameIndex
                // reaches exactly 10.
                frameIndex++;
                if (frameIndex == 10) {
                    cycleCount++;
                }
                stateTimer = 0;
                cooldowns[0] = 0;
                introDone = false;
                cursorIndex = 1;
            }
        }
    }

    private void handleCursor() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 23;
            cursorX = lastOffsetX;
            cursorY = lastOffsetY2;
            // Cancelling restores the cursor and scroll base saved before targeting began.
            if (baseX != lastBaseX || baseY != lastBaseY) {
                baseX = lastBaseX;
                baseY = lastBaseY;
            }
        } else if ((keyState & 4096) != 0) {
            // The cursor is clamped to 0..10 across and 0..12 down, and it doesn't wrap the way
            // the menus do.
            cursorY = cursorY > 0 ? cursorY - 1 : 0;
        } else if ((keyState & 32768) != 0) {
            cursorY = cursorY < 12 ? cursorY + 1 : 12;
        } else if ((keyState & 8192) != 0) {
            cursorX = cursorX > 0 ? cursorX - 1 : 0;
        } else if ((keyState & 16384) != 0) {
            cursorX = cursorX < 10 ? cursorX + 1 : 10;
        } else if ((keyState & FIRE_MASK) != 0 || (keyState & 65536) != 0) {
            // attackRange holds the minimum distance in its tens and the maximum in its units
            int abs = Math.abs(baseX + cursorX - lastBaseX - lastOffsetX) + Math.abs(baseY + cursorY - lastBaseY - lastOffsetY2);
            if ((abs <= attackRange % 10 && abs >= attackRange / 10) || abs == 0) {
                enemySlot = enemyOrSlot(baseX + cursorX, baseY + cursorY);
                if (cellType >= 46 && cellType <= 49) {
                    // healing items restore a non-enemy unit
                    if (enemySlot != -1 && unitData[enemySlot][7] != 2 && unitData[enemySlot][8] < unitData[enemySlot][9] && enemySlot != activeUnit) {
                        cardIndex = cellType;
                        unitData[activeUnit][25] = pendingOps[cursor];
                        if (pendingOps[cursor] != 0) {
                            int index2 = 0;
                            byte temp = 0;
                            byte temp2 = unitData[activeUnit][17];
                            if (temp2 >= 0) {
                                temp = unitData[activeUnit][21];
                            }
                            unitData[activeUnit][17] = unitData[activeUnit][17 + pendingOps[cursor]];
                            unitData[activeUnit][21] = unitData[activeUnit][21 + pendingOps[cursor]];
                            unitData[activeUnit][17 + pendingOps[cursor]] = (byte) temp2;
                            unitData[activeUnit][21 + pendingOps[cursor]] = (byte) temp;
                            unitData[activeUnit][25] = 0;
                        }
                        screenMode = 32;
                        stateTimer = 0;
                        unitData[activeUnit][26] = 0;
                        byte[] item = unitData[activeUnit];
                        // One use comes off slot 0, which after the swap holds the healing item.
                        // At 0 or fewer uses the slot is marked empty.
                        item[21]--;
                        if (unitData[activeUnit][21] <= 0) {
                            unitData[activeUnit][17] = (byte) NONE;
                        }
                        // The heal is the unit's column 10 plus the item's column 7, capped at the
                        // target's column 9. With 4 and 10 and a target at 20 of 30, column 8
                        // becomes 30, not 34.
                        damageDealt = unitData[activeUnit][10] + itemData[cellType][7];
                        byte[] item2 = unitData[enemySlot];
                        item2[8] = (byte) (item2[8] + damageDealt);
                        if (unitData[enemySlot][8] > unitData[enemySlot][9]) {
                            unitData[enemySlot][8] = unitData[enemySlot][9];
                        }
                    }
                } else if (enemySlot != -1 && unitData[enemySlot][7] == 2 && enemySlot != activeUnit) {
                    // The defender answers with the item in its own selected slot (column 25).
                    enemyCard = unitData[enemySlot][17 + unitData[enemySlot][25]];
                    computeCombat(activeUnit, cellType, enemySlot, enemyCard);
                    screenMode = 25;
                }
            }
        }
    }

    void handleTradeSelect() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 27;
        } else if ((keyState & 4096) != 0) {
            cursor = cursor > 0 ? cursor - 1 : 3;
        } else if ((keyState & 32768) != 0) {
            cursor = cursor < 3 ? cursor + 1 : 0;
        } else if ((keyState & FIRE_MASK) != 0 || (keyState & 65536) != 0) {
            cardIndex = unitData[activeUnit][17 + cursor];
            screenMode = 44;
            menuIndex2 = 0;
        }
    }

    void handleTradePartner() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 43;
        } else if ((keyState & 4096) != 0) {
            menuIndex2 = menuIndex2 > 0 ? menuIndex2 - 1 : 3;
        } else if ((keyState & 32768) != 0) {
            menuIndex2 = menuIndex2 < 3 ? menuIndex2 + 1 : 0;
        } else if ((keyState & FIRE_MASK) != 0 || (keyState & 65536) != 0) {
            // swap the selected slots of the two units
            byte count = unitData[enemySlot][21 + menuIndex2];
            // If a unit's selected slot takes part in the trade, its selection is cleared, because
            // the item in that slot changes.
            if (unitData[enemySlot][25] == menuIndex2) {
                unitData[enemySlot][25] = (byte) NONE;
            }
            if (unitData[activeUnit][25] == cursor) {
                unitData[activeUnit][25] = (byte) NONE;
            }
            hitCount = unitData[enemySlot][17 + menuIndex2];
            unitData[enemySlot][17 + menuIndex2] = (byte) cardIndex;
            unitData[enemySlot][21 + menuIndex2] = unitData[activeUnit][21 + cursor];
            unitData[activeUnit][17 + cursor] = (byte) hitCount;
            unitData[activeUnit][21 + cursor] = (byte) count;
            screenMode = 43;
            dirty = true;
        }
    }

    void handleQuitConfirm() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 16;
            // Going back lands on row 3 of the field menu.
            cursor = 3;
        } else if ((keyState & 4096) != 0) {
            cursor = cursor > 0 ? cursor - 1 : 1;
        } else if ((keyState & 32768) != 0) {
            cursor = cursor < 1 ? cursor + 1 : 0;
        } else if ((keyState & FIRE_MASK) != 0 || (keyState & 65536) != 0) {
            if (cursor == 0) {
                stateTimer = 0;
                menuIndex = 0;
                screenMode = 15;
            } else {
                mode = 2;
                releaseSpriteImages();
                loadTitleImages();
            }
        }
    }

    void handleDeploy() {
        if ((keyState & FLAG_MOVE) != 0) {
            screenMode = 21;
            cursor = 1;
        } else if ((keyState & 4096) != 0) {
            cursor = cursor > 0 ? cursor - 1 : menuSize - 1;
        } else if ((keyState & 32768) != 0) {
            cursor = cursor < menuSize - 1 ? cursor + 1 : 0;
        } else if ((keyState & FIRE_MASK) == 0 && (keyState & 65536) == 0) {
            if ((keyState & 0x400) != 0) {
                pendingAction = 4;
                cardIndex = unitData[activeUnit][17 + pendingOps[cursor]];
                if (cardIndex != -1) {
                    screenMode = 17;
                }
            }
        } else {
            // pendingOps maps the menu row to an item slot (0..3). canUseItem must pass before
            // targeting starts, and the reach comes from the item's column 5.
            cellType = unitData[activeUnit][17 + pendingOps[cursor]];
            if (canUseItem(activeUnit, cellType)) {
                screenMode = 24;
                attackRange = itemData[cellType][5];
            }
        }
    }

    void drawUnitPanel2(Graphics g, int cursorRow) {
        int sx = 45;
        int sy = 63;
        drawColorBox(g, sx, sy, 85, 71, 1);
        // j counts only filled slots, so rows pack together with no gaps. The cursor, however, is
        // drawn at its own row number.
        int j = 0;
        for (int i = 0; i <= 3; i++) {
            if (unitData[activeUnit][17 + i] >= 0) {
                drawClipped(g, spriteSheet, 16 * itemData[unitData[activeUnit][17 + i]][1], 0, 16, 16, sx + 2, sy + 17 * j + 2);
                // The selection marker is drawn only on the selected slot, only for an item with
                // column 2 above 0, and only if the unit can use it.
                if (unitData[activeUnit][25] == i && itemData[unitData[activeUnit][17 + i]][2] > 0 && canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
                    drawClipped(g, iconSheet, 80, 16, 9, 10, sx + 9, sy + 17 * j + 8);
                }
                boolean value = false;
                // A name label is drawn with the flag set when the unit can't use the item.
                if (!canUseItem(activeUnit, unitData[activeUnit][17 + i])) {
                    value = true;
                }
                drawNameLabel(g, 38 + itemData[unitData[activeUnit][17 + i]][0], sx + 20, sy + 17 * j + 6, value);
                // Item 8 shows an icon in place of its count.
                if (unitData[activeUnit][17 + i] != 8) {
                    drawNumber(g, sx + 46 + 20 + getNumberOffset(unitData[activeUnit][21 + i]), sy + 17 * j + 6, unitData[activeUnit][21 + i]);
                } else {
                    drawClipped(g, iconSheet, 0, 62, 16, 10, sx + 46 + 20, sy + 17 * j + 6);
                }
                j++;
            }
        }
        drawCursorSprite(g, sx - 10, sy + 17 * cursor + 3);
        int sx2 = 72;
        // The detail box sits just below the cursor row. With cursor 1 it starts at y 63 + 17 + 18
        // = 98.
        int sy2 = sy + (17 * cursor + 18);
        drawColorBox(g, sx2, sy2, 34, 34, 1);
        g.setColor(143, 224, 244);
        g.fillRect(sx2 + 3, sy2 + 17 * cursorRow + 6, 30, 6);
        drawClipped(g, cardSheet, 780, 0, 26, 13, sx2 + 4, sy2 + 16 + 2);
        if (itemData[cardIndex][2] == 0) {
            drawClipped(g, cardSheet, 728, 0, 26, 13, sx2 + 4, sy2 + 2);
        } else {
            drawClipped(g, cardSheet, 754, 0, 26, 13, sx2 + 4, sy2 + 2);
        }
        drawCursor(g, sx2 - 10, sy2 + 17 * menuIndex2 + 3);
    }
}
