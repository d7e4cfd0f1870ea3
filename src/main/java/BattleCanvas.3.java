import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {

    private static final byte ITEM_WEAPON = 11;
    /**
     * FIRE_MASK is the same bit as one of the two confirm bits (0x20000) tested by the handlers.
     */
    public static final int FIRE_MASK = 0x20000;
    /**
     * keyState bits trigger single actions in every handler. heldKeys is read only for repeating
     * cursor moves in handleGameKeys.
     */
    public int heldKeys = 0;
    public int keyState = 0;
    private byte screenMode;
    private int stateTimer;
    private int menuSelection;
    // Movement grid nodes; index 200 is the unit's own cell, offsets are encoded as 200 + 20 * dx + dy
    private UnitState[] cells = new UnitState[400];
    private byte[][] terrainCosts = new byte[135][8];
    private byte[][] charData = new byte[30][14];
    private byte[][] charData2 = new byte[120][25];
    private byte[][] itemData = new byte[70][18];
    private byte[][] unitData = new byte[120][32];
    private short[][] mapGrid = new short[32][32];
    private int mapWidth;
    private int mapHeight;
    private byte currentGroup = 0;
    private byte lastX;
    private byte lastY;
    private byte moveCost;
    private byte[] pendingOps = new byte[4];
    private ScriptReader gameState;
    private boolean loaded;
    private int hudX;
    private ScriptPlayer[] actors = new ScriptPlayer[5];
    private int bestIndex;
    static final int NONE = -1;
    static final int CODE_FAILED = -7;
    private int cursorX;
    private int cursorY;
    private int originX;
    private int originY;
    private int lastOffsetX;
    private int lastOffsetY2;
    private int baseX;
    private int baseY;
    private int lastOffsetX2;
    private int lastOffsetY;
    private int lastBaseX;
    private int lastBaseY;
    private int activeCount;
    private int frameSkip;
    private int currentItem;
    private int cursor;
    private int menuIndex2;
    private int cursorIndex;
    private int mapOffsetX;
    private int mapOffsetY;
    public int activeUnit;
    private int menuSize;
    private int hoverIndex;
    private int cardIndex;
    private int hitCount;
    private int maxRange;
    private int minRange;
    private int[] itemCooldowns = new int[4];
    private int actingIndex;
    private boolean[] unlocked = new boolean[50];
    private int[][] cutsceneTable = new int[10][5];
    private int adjacentIndex;
    private boolean adjacentEnemy;
    private boolean enemyInRange;
    private boolean canMove;
    private int[] actionQueue = new int[10];
    private byte[] cardIndex2 = new byte[25];
    private boolean dirty;
    private int frameIndex;
    private int pendingAction;
    private int cursorIndex2;
    private int actionType;
    private int panelMode;
    byte[] byteSlots = new byte[5];

    /**
     * Confirm handler for the two-choice prompt about the item in slot itemCooldowns[cursor].
     * Choice 1 discards the item. Choice 0 either records the slot in column 25 (items with a
     * positive column 2) or uses up one count and applies the item's stat change.
     */
    void applyItemEffect() {
        if ((this.keyState & 0x40000) != 0) {
            this.screenMode = 47;
        } else if ((this.keyState & 0x1000) != 0) {
            // menuIndex2 only toggles between 0 and 1, wrapping in both directions.
            this.menuIndex2 = ((this.menuIndex2 > 0) ? (this.menuIndex2 - 1) : 1);
        } else if ((this.keyState & 0x8000) != 0) {
            this.menuIndex2 = ((this.menuIndex2 < 1) ? (this.menuIndex2 + 1) : 0);
        } else if ((this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
            if (this.menuIndex2 != 0) {
                this.unitData[this.activeUnit][26] = 0;
                this.dirty = false;
                this.stateTimer = 0;
                // Column 17+slot holds the item id (-1 when empty) and 21+slot its remaining
                // count. Both are cleared together.
                this.unitData[this.activeUnit][17 + this.itemCooldowns[this.cursor]] = -1;
                this.unitData[this.activeUnit][21 + this.itemCooldowns[this.cursor]] = 0;
                this.hoverIndex = 0;
                // itemCooldowns is rebuilt as a compact list of occupied slot numbers padded with
                // -1, and hoverIndex counts them. For example, slots 0 and 2 filled give {0, 2,
                // -1, -1} with hoverIndex 2.
                this.itemCooldowns[0] = this.itemCooldowns[1] = this.itemCooldowns[2] = this.itemCooldowns[3] = -1;
                int count = 0;
                for (int index = 0; index <= 3; ++index) {
                    if (this.unitData[this.activeUnit][17 + index] >= 0) {
                        this.itemCooldowns[count++] = index;
                        ++this.hoverIndex;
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
            if (this.itemData[this.cardIndex][2] > 0 && this.canUseItem(this.activeUnit, this.cardIndex)) {
                this.unitData[this.activeUnit][25] = (byte) this.itemCooldowns[this.cursor];
                this.screenMode = 47;
            } else if (this.canUseItem(this.activeUnit, this.cardIndex)) {
                // Column 26 set to 0 together with dirty cleared marks the unit as finished. The
                // next-unit search in handleGameKeys only stops at units with 1 in column 26.
                this.stateTimer = 0;
                this.screenMode = 32;
                this.unitData[this.activeUnit][26] = 0;
                this.dirty = false;
                final byte[] unitRow = this.unitData[this.activeUnit];
                final int slot = 21 + this.itemCooldowns[this.cursor];
                --unitRow[slot];
                // The id is cleared only once the count reaches zero or below, so a stack keeps
                // its slot until its last use.
                if (this.unitData[this.activeUnit][21 + this.itemCooldowns[this.cursor]] <= 0) {
                    this.unitData[this.activeUnit][17 + this.itemCooldowns[this.cursor]] = -1;
                }
                // Column 6 picks the stat (unit column 8 + stat) and column 7 the amount. Stats
                // above 7 are not changed.
                final byte stat = this.itemData[this.cardIndex][6];
                final byte amount = this.itemData[this.cardIndex][7];
                if (stat <= 7) {
                    final byte[] statRow = this.unitData[this.activeUnit];
                    final int statSlot = 8 + stat;
                    statRow[statSlot] += amount;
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
        if ((this.keyState & 0x40000) != 0) {
            this.cursor = 0;
        } else if ((this.keyState & 0x1000) != 0) {
            // Up from 0 wraps to the last entry: 4, or 3 when currentItem is 8.
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : (4 - ((this.currentItem == 8) ? 1 : 0)));
        } else if ((this.keyState & 0x8000) != 0) {
            final int skip = (this.currentItem == 8) ? 1 : 0;
            this.cursor = ((this.cursor < 4 - skip) ? (this.cursor + 1) : 0);
        } else if ((this.keyState & 0x10000) != 0 || (this.keyState & 0x20000) != 0) {
            final int activeUnit = this.activeUnit;
            // Confirming on the extra entry writes nothing. Any other entry overwrites that slot's
            // item.
            if (this.cursor < 4) {
                this.unitData[activeUnit][17 + this.cursor] = (byte) this.currentItem;
                // The new slot gets its starting count from item column 4.
                this.unitData[activeUnit][21 + this.cursor] = this.itemData[this.currentItem][4];
            }
            this.screenMode = 45;
            this.stateTimer = 30;
        } else if ((this.keyState & 0x400) != 0) {
            // pendingAction 7 makes dispatchPendingAction return to screen 50 when info screen 17
            // closes.
            this.pendingAction = 7;
            this.cardIndex = this.unitData[this.activeUnit][17 + this.cursor];
            // On the extra entry, the item shown is currentItem itself rather than a slot's
            // content.
            if (this.cursor == 4) {
                this.cardIndex = this.currentItem;
            }
            if (this.cardIndex != -1) {
                this.screenMode = 17;
            }
        }
    }

    /**
     * Lists the occupied slots gathered in itemCooldowns, with hoverIndex as their count.
     */
    void handleUnitSelect() {
        if ((this.keyState & 0x40000) != 0) {
            this.screenMode = 21;
            // If the unit has already finished (column 26 is 0), backing out starts actor 1
            // instead of going back to the menu.
            if (this.unitData[this.activeUnit][26] == 0) {
                this.screenMode = 3;
                this.actingIndex = 1;
                this.actors[this.actingIndex].resetPosition();
            }
            this.cursor = 2;
        } else if ((this.keyState & 0x1000) != 0) {
            // With no entries, hoverIndex - 1 is -1, so the cursor is held at 0.
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : (this.hoverIndex - 1));
            if (this.cursor < 0) {
                this.cursor = 0;
            }
        } else if ((this.keyState & 0x8000) != 0) {
            this.cursor = ((this.cursor < this.hoverIndex - 1) ? (this.cursor + 1) : 0);
        } else if ((this.keyState & 0x10000) != 0 || (this.keyState & 0x20000) != 0) {
            if (this.hoverIndex > 0) {
                // The cursor indexes the compact list, which maps it to the real slot number
                // before column 17 is read.
                this.cardIndex = this.unitData[this.activeUnit][17 + this.itemCooldowns[this.cursor]];
                this.screenMode = 48;
                this.menuIndex2 = 0;
            }
        } else if ((this.keyState & 0x400) != 0 && this.itemCooldowns[this.cursor] >= 0) {
            // pendingAction 5 returns to screen 47 after the info screen. The guard above skips
            // the -1 padding entries.
            this.pendingAction = 5;
            this.cardIndex = this.unitData[this.activeUnit][17 + this.itemCooldowns[this.cursor]];
            if (this.cardIndex != -1) {
                this.screenMode = 17;
            }
        }
    }

    void handleMainMenu() {
        if ((this.keyState & 0x40000) != 0) {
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
        } else if ((this.keyState & 0x1000) != 0) {
            // Going up, the skips are checked in descending order. From 2, an unavailable entry 1
            // drops to 0, and if 0 is unavailable too, on to 5. Entries 2, 4 and 5 are always
            // enabled, so every skip ends on a usable entry.
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : 5);
            if (!this.canMove && this.cursor == 3) {
                this.cursor = 2;
            }
            if (!this.enemyInRange && this.cursor == 1) {
                this.cursor = 0;
            }
            if (!this.adjacentEnemy && this.cursor == 0) {
                this.cursor = 5;
            }
        } else if ((this.keyState & 0x8000) != 0) {
            // Going down, the checks run in ascending order for the same reason: from 5 to 0, then
            // past an unavailable 1 to 2.
            this.cursor = ((this.cursor < 5) ? (this.cursor + 1) : 0);
            if (!this.adjacentEnemy && this.cursor == 0) {
                this.cursor = 1;
            }
            if (!this.enemyInRange && this.cursor == 1) {
                this.cursor = 2;
            }
            if (!this.canMove && this.cursor == 3) {
                this.cursor = 4;
            }
        } else if ((this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
            // canProceed receives the menu entry as x, so any restriction it applies here is per
            // entry.
            if (!this.canProceed(this.cursor, 0)) {
                return;
            }
            switch (this.cursor) {
                case 0: {
                    this.screenMode = 3;
                    this.actingIndex = 3;
                    this.actors[this.actingIndex].resetPosition();
                    this.adjacentEnemy = false;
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
                    // pendingOps collects the slots whose item has a positive column 2, compacted
                    // and padded with -1, and menuSize is their count.
                    this.pendingOps[0] = this.pendingOps[1] = this.pendingOps[2] = this.pendingOps[3] = -1;
                    int count = 0;
                    for (int index = 0; index <= 3; ++index) {
                        if (this.unitData[this.activeUnit][17 + index] >= 0 && this.itemData[this.unitData[this.activeUnit][17 + index]][2] > 0) {
                            this.pendingOps[count++] = (byte) index;
                            ++this.menuSize;
                        }
                    }
                    this.lastOffsetX = this.cursorX;
                    this.lastOffsetY2 = this.cursorY;
                    this.lastBaseX = this.baseX;
                    this.lastBaseY = this.baseY;
                    this.cursor = 0;
                    break;
                }
                case 2: {
                    this.screenMode = 47;
                    this.hoverIndex = 0;
                    this.itemCooldowns[0] = this.itemCooldowns[1] = this.itemCooldowns[2] = this.itemCooldowns[3] = -1;
                    int count = 0;
                    for (int index = 0; index <= 3; ++index) {
                        if (this.unitData[this.activeUnit][17 + index] >= 0) {
                            this.itemCooldowns[count++] = index;
                            ++this.hoverIndex;
                        }
                    }
                    this.lastOffsetX = this.cursorX;
                    this.lastOffsetY2 = this.cursorY;
                    this.lastBaseX = this.baseX;
                    this.lastBaseY = this.baseY;
                    this.cursor = 0;
                    break;
                }
                case 3: {
                    this.screenMode = 27;
                    this.lastOffsetX = this.cursorX;
                    this.lastOffsetY2 = this.cursorY;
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
                    this.screenMode = 3;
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
        if ((this.keyState & 0x40000) != 0) {
            this.screenMode = 16;
            this.cursor = 1;
        } else if ((this.keyState & 0x8000) != 0) {
            ++this.cursor;
        } else if ((this.keyState & 0x1000) != 0) {
            if (this.cursor > 0) {
                --this.cursor;
            }
        } else if ((this.keyState & 0x2000) != 0) {
            ++this.menuIndex2;
            this.cursor = 0;
        } else if ((this.keyState & 0x4000) != 0) {
            ++this.menuIndex2;
            this.cursor = 0;
        }
    }

    void resetToIdle() {
        if ((this.keyState & 0x40000) != 0 || (this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
            this.screenMode = 16;
            this.cursor = 0;
        }
    }

    void handleOptionMenu() {
        if ((this.keyState & 0x40000) != 0) {
            this.screenMode = 19;
        } else if ((this.keyState & 0x1000) != 0) {
            this.cursor = ((this.cursor > 0) ? (this.cursor - 1) : 3);
        } else if ((this.keyState & 0x8000) != 0) {
            this.cursor = ((this.cursor < 3) ? (this.cursor + 1) : 0);
        } else if ((this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
            switch (this.cursor) {
                case 0: {
                    this.screenMode = 40;
                    break;
                }
                case 1: {
                    // cursor and menuIndex2 are both zeroed before resetMenu runs.
                    this.cursor = (this.menuIndex2 = 0);
                    this.resetMenu();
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
                    this.screenMode = 3;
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
        if ((this.keyState & 0x40000) != 0 || (this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
            switch (this.pendingAction) {
                case 0: {
                    this.screenMode = 9;
                    break;
                }
                case 1: {
                    this.screenMode = 10;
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
     * panelMode 0 scrolls a list of cardIndex2[0] entries (only for actionType 3..5). panelMode 1
     * cycles the four item slots.
     */
    void handleSubMenu2() {
        if ((this.keyState & 0x40000) != 0) {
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
        } else if ((this.keyState & 0x20000) != 0 && this.panelMode == 1 || (this.keyState & 0x10000) != 0 && this.panelMode == 1) {
            this.pendingAction = 8;
            // cursorIndex2 is a raw slot number 0..3, not an index into a compact list, so an
            // empty slot can be chosen and is then ignored.
            this.cardIndex = this.unitData[this.activeUnit][this.cursorIndex2 + 17];
            if (this.cardIndex != -1) {
                this.screenMode = 17;
            }
        } else if ((this.keyState & 0x1000) != 0) {
            if (this.panelMode == 0) {
                if (this.actionType == 3 || this.actionType == 4 || this.actionType == 5) {
                    this.menuIndex2 = ((this.menuIndex2 > 0) ? (this.menuIndex2 - 1) : (this.cardIndex2[0] - 1));
                }
            } else if (this.panelMode == 1) {
                this.cursorIndex2 = ((this.cursorIndex2 > 0) ? (this.cursorIndex2 - 1) : 3);
            }
        } else if ((this.keyState & 0x8000) != 0) {
            if (this.panelMode == 0) {
                if (this.actionType == 3 || this.actionType == 4 || this.actionType == 5) {
                    this.menuIndex2 = ((this.menuIndex2 < this.cardIndex2[0] - 1) ? (this.menuIndex2 + 1) : 0);
                }
            } else if (this.panelMode == 1) {
                this.cursorIndex2 = ((this.cursorIndex2 < 3) ? (this.cursorIndex2 + 1) : 0);
            }
        } else if ((this.keyState & 0x2000) != 0 && this.panelMode == 1) {
            this.panelMode = 0;
        } else if ((this.keyState & 0x4000) != 0 && this.panelMode == 0) {
            this.panelMode = 1;
            this.cursorIndex2 = 0;
        }
    }

    void handleGameKeys() {
        if ((this.keyState & 0x40000) != 0) {
            this.screenMode = 16;
            this.cursor = 0;
        } else if ((this.keyState & 0x1000) == 0 && ((this.heldKeys & 0x1000) == 0 || !this.isTimedOut())) {
            if ((this.keyState & 0x4) == 0 && ((this.heldKeys & 0x4) == 0 || !this.isTimedOut())) {
                if ((this.keyState & 0x8000) == 0 && ((this.heldKeys & 0x8000) == 0 || !this.isTimedOut())) {
                    if ((this.keyState & 0x100) == 0 && ((this.heldKeys & 0x100) == 0 || !this.isTimedOut())) {
                        if ((this.keyState & 0x2000) == 0 && ((this.heldKeys & 0x2000) == 0 || !this.isTimedOut())) {
                            if ((this.keyState & 0x4) == 0 && ((this.heldKeys & 0x4) == 0 || !this.isTimedOut())) {
                                if ((this.keyState & 0x4000) == 0 && ((this.heldKeys & 0x4000) == 0 || !this.isTimedOut())) {
                                    if ((this.keyState & 0x40) == 0 && ((this.heldKeys & 0x40) == 0 || !this.isTimedOut())) {
                                        if ((this.keyState & 0x400) != 0) {
                                            // Opens the unit panel for the unit under the cursor.
                                            // actionType 2 makes backing out return to screen 19.
                                            this.mapOffsetX = this.baseX + this.cursorX;
                                            this.mapOffsetY = this.baseY + this.cursorY;
                                            this.activeUnit = this.findUnitAt(this.mapOffsetX, this.mapOffsetY);
                                            if (this.activeUnit != -1) {
                                                this.screenMode = 7;
                                                this.actionType = 2;
                                                this.cursor = this.activeUnit;
                                                this.panelMode = 0;
                                            }
                                        } else if ((this.keyState & 0x800) != 0) {
                                            // Jump the cursor to the next unit that can still act
                                            this.activeUnit = this.findUnitAt(this.baseX + this.cursorX, this.baseY + this.cursorY);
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
                                                    this.moveCursorTo(this.unitData[index][5], this.unitData[index][6]);
                                                    this.activeUnit = index;
                                                    return;
                                                }
                                            }
                                            for (int index = 0; index <= this.activeUnit; ++index) {
                                                if (this.unitData[index][4] == 1 && this.unitData[index][7] == 0 && index != this.activeUnit && this.unitData[index][26] == 1) {
                                                    this.moveCursorTo(this.unitData[index][5], this.unitData[index][6]);
                                                    this.activeUnit = index;
                                                    return;
                                                }
                                            }
                                        } else if ((this.keyState & 0x20000) != 0 || (this.keyState & 0x10000) != 0) {
                                            // mapOffsetX/mapOffsetY must hold the selected cell
                                            // before computeMoveRange, because every grid offset
                                            // is measured from it.
                                            this.mapOffsetX = this.baseX + this.cursorX;
                                            this.mapOffsetY = this.baseY + this.cursorY;
                                            if (!this.canProceed(this.mapOffsetX, this.mapOffsetY)) {
                                                return;
                                            }
                                            this.activeUnit = this.findUnitAt(this.mapOffsetX, this.mapOffsetY);
                                            if (this.activeUnit != -1) {
                                                // The cursor and scroll position are saved in
                                                // originX/originY and lastOffsetX2/lastOffsetY
                                                // before the range is built.
                                                this.originX = this.cursorX;
                                                this.originY = this.cursorY;
                                                this.lastOffsetX2 = this.baseX;
                                                this.lastOffsetY = this.baseY;
                                                // moveCost is taken from charData column 4 of the
                                                // unit's character (unitData column 1) and seeds the
                                                // range search, so it must be set first.
                                                this.moveCost = this.charData[this.unitData[this.activeUnit][1]][4];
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
        // values[direction] was filled by expandNode just before this call, and mode/phase are
        // offsets from mapOffsetX/mapOffsetY, so x and y are absolute map cells.
        final int x = this.mapOffsetX + this.cells[this.cells[node].values[direction]].mode;
        final int y = this.mapOffsetY + this.cells[this.cells[node].values[direction]].phase;
        // The column is 4 plus the value in charData column 2 for the unit's character, so each
        // kind of character reads its own cost column of terrainCosts.
        byte cost = this.terrainCosts[this.mapGrid[x][y]][4 + this.charData[this.unitData[unit][1]][2]];
        // Costs above 10 are capped, so no single step takes more than 10 points.
        if (cost > 10) {
            cost = 10;
        }
        final int unitAt = this.findUnitAt(x, y);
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
        // points left is found, so its timer ends as the most points left over any route.
        // Direction indexes are 0 = +x, 1 = +y, 2 = -x, 3 = -y. A direction is skipped when the
        // absolute cell would leave 0..mapWidth-1 or 0..mapHeight-1. Only nodes with points left
        // spread further; a neighbour can be entered with zero or fewer and stops there.
        if (this.cells[node].timer > 0 && this.mapOffsetX + this.cells[node].mode + 1 < this.mapWidth) {
            // The neighbour index uses the same 200 + 20*dx + dy encoding: from dx=1, dy=2 (index
            // 222) the +x neighbour is 242.
            this.cells[node].values[0] = (short) (200 + 20 * (this.cells[node].mode + 1) + this.cells[node].phase);
            this.cells[this.cells[node].values[0]].mode = (byte) (this.cells[node].mode + 1);
            this.cells[this.cells[node].values[0]].phase = this.cells[node].phase;
            // The strict < means a node is only expanded again when its remaining points rise, so
            // routes of equal cost are not walked twice.
            if (this.cells[this.cells[node].values[0]].timer < this.cells[node].timer - this.computeMoveCost(node, 0, this.activeUnit)) {
                this.cells[this.cells[node].values[0]].timer = (byte) (this.cells[node].timer - this.computeMoveCost(node, 0, this.activeUnit));
                this.expandNode(this.cells[node].values[0]);
            }
        }
        if (this.cells[node].timer > 0 && this.mapOffsetY + this.cells[node].phase + 1 < this.mapHeight) {
            this.cells[node].values[1] = (short) (200 + 20 * this.cells[node].mode + (this.cells[node].phase + 1));
            this.cells[this.cells[node].values[1]].mode = this.cells[node].mode;
            this.cells[this.cells[node].values[1]].phase = (byte) (this.cells[node].phase + 1);
            if (this.cells[this.cells[node].values[1]].timer < this.cells[node].timer - this.computeMoveCost(node, 1, this.activeUnit)) {
                this.cells[this.cells[node].values[1]].timer = (byte) (this.cells[node].timer - this.computeMoveCost(node, 1, this.activeUnit));
                this.expandNode(this.cells[node].values[1]);
            }
        }
        if (this.cells[node].timer > 0 && this.mapOffsetX + this.cells[node].mode - 1 >= 0) {
            this.cells[node].values[2] = (short) (200 + 20 * (this.cells[node].mode - 1) + this.cells[node].phase);
            this.cells[this.cells[node].values[2]].mode = (byte) (this.cells[node].mode - 1);
            this.cells[this.cells[node].values[2]].phase = this.cells[node].phase;
            if (this.cells[this.cells[node].values[2]].timer < this.cells[node].timer - this.computeMoveCost(node, 2, this.activeUnit)) {
                this.cells[this.cells[node].values[2]].timer = (byte) (this.cells[node].timer - this.computeMoveCost(node, 2, this.activeUnit));
                this.expandNode(this.cells[node].values[2]);
            }
        }
        if (this.cells[node].timer > 0 && this.mapOffsetY + this.cells[node].phase - 1 >= 0) {
            this.cells[node].values[3] = (short) (200 + 20 * this.cells[node].mode + (this.cells[node].phase - 1));
            this.cells[this.cells[node].values[3]].mode = this.cells[node].mode;
            this.cells[this.cells[node].values[3]].phase = (byte) (this.cells[node].phase - 1);
            if (this.cells[this.cells[node].values[3]].timer < this.cells[node].timer - this.computeMoveCost(node, 3, this.activeUnit)) {
                this.cells[this.cells[node].values[3]].timer = (byte) (this.cells[node].timer - this.computeMoveCost(node, 3, this.activeUnit));
                this.expandNode(this.cells[node].values[3]);
            }
        }
    }

    void computeMoveRange() {
        // Every node is reset first because expandNode only raises a node above its current value,
        // and values left from an earlier unit would otherwise shape this range.
        for (int index = 0; index < 400; ++index) {
            this.cells[index].reset();
        }
        // The unit's own cell starts with its full movement points. mapOffsetX/mapOffsetY must
        // already hold the unit's cell, since every offset is measured from it.
        this.cells[200].timer = this.moveCost;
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
                this.screenMode = 3;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else if (this.screenMode == 22) {
                if (x == 13 && y == 3) {
                    return true;
                }
                this.screenMode = 3;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else if (this.screenMode == 16) {
                this.screenMode = 3;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            }
        }
        if (this.unlocked[2]) {
            if (this.screenMode == 19) {
                if (this.findUnitAt(x, y) == -1) {
                    return true;
                }
                this.screenMode = 3;
                this.actingIndex = 1;
                this.actors[1].resetPosition();
                return false;
            } else if (this.screenMode == 16) {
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
                this.screenMode = 3;
                this.actors[1].resetPosition();
                this.actingIndex = 1;
                return false;
            } else if (this.screenMode == 22) {
                if (x == 10 && y == 3) {
                    return true;
                }
                this.screenMode = 3;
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
                        this.screenMode = 3;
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
        // entry whose points equal moveCost, which is the start cell, and stores that position in
        // bestIndex.
        for (int index = 0; index < 9; ++index) {
            // A -1 entry means no neighbour matched on the step before, so bestIndex falls back to
            // 0.
            if (this.actionQueue[index] == -1) {
                this.bestIndex = 0;
                break;
            }
            if (this.cells[this.actionQueue[index]].timer == this.moveCost) {
                this.bestIndex = index;
                break;
            }
            // Entering this cell cost its terrain cost, so its predecessor is the neighbour
            // holding exactly that many more points.
            final byte cost = this.terrainCosts[this.mapGrid[this.mapOffsetX + this.cells[this.actionQueue[index]].mode][this.mapOffsetY + this.cells[this.actionQueue[index]].phase]][4 + this.charData[this.unitData[this.activeUnit][1]][2]];
            // Neighbours are tried in the order +x, -x, +y, -y, and the first match wins. Changing
            // this order changes which route is traced when several have equal cost.
            if (this.cells[this.actionQueue[index] + 20].timer == this.cells[this.actionQueue[index]].timer + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] + 20;
            } else if (this.cells[this.actionQueue[index] - 20].timer == this.cells[this.actionQueue[index]].timer + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] - 20;
            } else if (this.cells[this.actionQueue[index] + 1].timer == this.cells[this.actionQueue[index]].timer + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] + 1;
            } else if (this.cells[this.actionQueue[index] - 1].timer == this.cells[this.actionQueue[index]].timer + cost) {
                this.actionQueue[index + 1] = this.actionQueue[index] - 1;
            }
        }
    }

}
