import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
    /**
     * Equals 2 to the 18th power.
     */
    public static final int BIT_18 = 262144;

    private byte screenMode;
    private int timer;
    private int framesTick; // 帧率计数

    private Image block;
    private Image MFText;

    /**
     * Each row is one fixed-width byte record: Char rows are indexed by Unit field 1, Char2 rows
     * by Unit field 0, and Item rows by item id.
     */
    private byte[][] Char = new byte[30][14];
    private byte[][] Char2 = new byte[120][25];
    private byte[][] Item = new byte[70][18];
    /**
     * Unit fields used here: 0 is a Char2 row, 1 a Char row and the sprite sheet row, 5 and 6 the
     * map column and row, 8 and 9 current and full HP, 17-20 carried item ids (-1 means empty) and
     * 21-24 their counts.
     */
    private byte[][] Unit = new byte[120][32];

    /**
     * menuA[0] holds the list length and menuA[1..40] the item ids. menuB holds the count for the
     * same index.
     */
    private byte[] menuA = new byte[41];
    private byte[] menuB = new byte[41];

    private ScriptReader pcdh;
    private int screenY;
    private int mapWidth2;
    private int mapHeight2;
    private int screenX;
    private int screenY3;
    private int screenX2;
    private int screenY2;

    private int itemScroll;
    private int step;

    public int fw3;
    public int fw4;

    private int curItem;
    private int fw1;
    private int fw2;
    private int res;
    private int rangeCode;
    private int f5;
    private int fw7;
    private int fz3;
    private int fz2;
    private int fq5;
    private int defItem;
    private int fq1;
    private int fq3;
    private int fu;
    private int fz1;
    private int fz4;
    private int fq6;
    private int fw5;
    private int fq2;
    private int f0;

    private Image fire2;
    private Image hpPanel;
    private Image fire;
    private Image icons;

    /**
     * 画范围
     */
    void range(Graphics g, int a, int b) {
        // The loop runs ±9 because the upper bound is one decimal digit, so no cell can be more
        // than 9 steps away.
        for (int a2 = -9; a2 <= 9; a2++) {
            for (int b2 = -9; b2 <= 9; b2++) {
                // The test uses Manhattan distance between the tens digit (minimum) and the ones
                // digit (maximum) of rangeCode. For example, 13 marks cells 1 to 3 steps away and
                // skips the centre.
                if (Math.abs(a2) + Math.abs(b2) <= rangeCode % 10 && Math.abs(a2) + Math.abs(b2) >= rangeCode / 10) // math.abs求绝对值
                                                                                                                  // 范围上限%10,下限/10
                    if (a + a2 - screenX < mapWidth2 / 16 && a + a2 - screenX >= 0
                            && b + b2 - screenY3 < mapHeight2 / 16
                            && b + b2 - screenY3 >= 0)
                        if (Item[curItem][6] == 0) {
                            // Item field 6 of the current item picks green when it is 0 and red
                            // otherwise. The next condition skips any cell that falls outside the
                            // visible map window.
                            g.setColor(0, 255, 0);
                            g.drawRect(screenX2 + 16 * (a + a2 - screenX) + 1, screenY2 + 16 * (b + b2 - screenY3) + 1,
                                    14, 14);
                        } else {
                            g.setColor(255, 0, 0);
                            g.drawRect(screenX2 + 16 * (a + a2 - screenX) + 1, screenY2 + 16 * (b + b2 - screenY3) + 1,
                                    14, 14);

                        }
            }
        }
    }

    /**
     * 求余数
     */
    int yu(int f, int i) {
        // With i = 4 and f from 0 up, this gives 0,1,2,3,0 and then repeats every 5. m = f % 5 is
        // returned unless m == i, which gives i - 4. f = -1 gives -1.
        return (f % (i + 1) - 2 * (f % (i + 1) / i) * (f % (i + 1) - (i - 2)));
    }

    /**
     * 攻防界面
     */
    void fight(Graphics g, int a, int b) {
        int f1 = 48;
        int f2 = 49;
        if (fire2 == null) {
            fire2 = loadImage("/res/images/fight1.png");
        }
        // The fight panel is 80x110 at (48,49). Every other offset in this method is relative to
        // that corner.
        drawClipped(g, fire2, 0, 0, 80, 110, f1, f2);
        // Name strips are 11 px tall, so the Char2 field selects the row.
        drawClipped(g, MFText, 0, 11 * Char2[Unit[fw3][0]][0], 40, 11, f1 + 35 + getNameOffset(Char2[Unit[fw3][0]][0]),
                f2 + 6);

        // When fz2 is 1 the icon blinks, showing on one frame in four.
        if (fz2 == 1) {
            if (framesTick % 4 == 0)
                drawClipped(g, fire, 16 * Item[curItem][1], 0, 16, 16, f1 + 3, f2 + 2);
        } else {
            drawClipped(g, fire, 16 * Item[curItem][1], 0, 16, 16, f1 + 3, f2 + 2);
        }
        if (fq5 == 1)
            drawClipped(g, block, 10 * (framesTick / 2 % 2), 16, 10, 10, f1 + 15, f2 + 10);
        if (fq6 == 1)
            drawClipped(g, block, 20 + 10 * (framesTick / 2 % 2), 16, 10, 10, f1 + 15, f2 + 10);
        drawNum(g, f1 + 57 + getNumOffset(Unit[fw3][8]), f2 + 25, Unit[fw3][8]);
        drawNum(g, f1 + 57 + getNumOffset(fw5), f2 + 41, fw5);
        // The x offset uses yu(t) and the y offset uses yu(t-1), so the two jitters are one step
        // out of phase.
        if (fz3 == 1)
            drawClipped(g, block, 140, 16, 13, 10, f1 + 74 + yu(framesTick / 2, 4),
                    f2 + 42 + yu(framesTick / 2 - 1, 4) - 1);
        drawNum(g, f1 + 57 + getNumOffset(fw1), f2 + 57, fw1);
        drawNum(g, f1 + 57 + getNumOffset(fw2), f2 + 73, fw2);
        drawClipped(g, MFText, 0, 11 * Char2[Unit[fw4][0]][0], 40, 11, f1 + 14 + getNameOffset(Char2[Unit[fw4][0]][0]),
                f2 + 92);
        if (fw7 == 1) {
            if (fz4 == 1) {
                // When fz4 is 1 the defender icon blinks, showing on every second frame.
                if (framesTick % 2 == 0)
                    drawClipped(g, fire, 16 * Item[defItem][1], 0, 16, 16, f1 + 57, f2 + 90);
            } else {
                drawClipped(g, fire, 16 * Item[defItem][1], 0, 16, 16, f1 + 57, f2 + 90);
            }

            if (fq5 == 1)
                drawClipped(g, block, 20 + 10 * (framesTick / 2 % 2), 16, 10, 10, f1 + 69, f2 + 98);
            if (fq6 == 1)
                drawClipped(g, block, 10 * (framesTick / 2 % 2), 16, 10, 10, f1 + 69, f2 + 98);

        }
        drawNum(g, f1 + 6 + getNumOffset(fq2), f2 + 41, fq2);
        if (fz1 == 1) {
            drawClipped(g, block, 140, 16, 13, 10, f1 + 23 + yu(framesTick / 2, 4), f2 + 42 + yu(framesTick / 2 - 1, 4) - 1);
        }
        drawNum(g, f1 + 6 + getNumOffset(fq1), f2 + 57, fq1);
        drawNum(g, f1 + 6 + getNumOffset(fq3), f2 + 73, fq3);
        drawNum(g, f1 + 6 + getNumOffset(Unit[fw4][8]), f2 + 25, Unit[fw4][8]);
    }

    private void drawHP(Graphics g) {
        int arry = 0;
        int offset = timer - 1;
        int a = fw3;
        int b = fw4;
        // The unit in slot a is drawn on the left. fw3 goes left only when fw4's field 7 is 2.
        if (Unit[fw4][7] != 2) {
            a = fw4;
            b = fw3;
        }
        // This shakes the panel on timer 3, 5, 15 and 17. The 2 px step is scaled by res or fu
        // when f5 is 1 or 2, and stays at 2 otherwise.
        if (offset == 2 || offset == 4 || offset == 14 || offset == 16) {
            arry = 2;
        }
        if (f5 == 1) {
            arry *= res;
        } else if (f5 == 2) {
            arry *= fu;
        }
        int f1 = 28 + arry;
        int f2;
        // The 30 px panel goes at the bottom (y = 168) while more than 3 map rows lie below
        // screenY, and at the top otherwise.
        if (mapHeight2 / 16 - screenY > 3) {
            f2 = 168 + arry;
        } else {
            f2 = 20 + arry;
        }

        if (hpPanel == null) {
            hpPanel = loadImage("/res/images/fight2.png");
        }
        drawClipped(g, hpPanel, 0, 0, 120, 30, f1, f2);
        drawClipped(g, MFText, 0, 11 * Char2[Unit[a][0]][0], 40, 11, f1 + 16 + getNameOffset(Char2[Unit[a][0]][0]),
                f2 + 3);
        // The bar and number are drawn only while HP is above 0.
        if (Unit[a][8] > 0) {
            drawHPbar(g, f1 + 7, f2 + 23, Unit[a][8], Unit[a][9]);
            drawNum(g, f1 + 20 + getNumOffset(Unit[a][8]), f2 + 17, Unit[a][8]);
        }
        drawClipped(g, MFText, 0, 11 * Char2[Unit[b][0]][0], 40, 11, f1 + 75 + getNameOffset(Char2[Unit[b][0]][0]),
                f2 + 3);
        if (Unit[b][8] > 0) {
            drawHPbar(g, f1 + 64, f2 + 23, Unit[b][8], Unit[b][9]);
            drawNum(g, f1 + 80 + getNumOffset(Unit[b][8]), f2 + 17, Unit[b][8]);
        }
    }

    void drawHPbar(Graphics g, int x, int y, int value, int total) {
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
    private void unitfighting(Graphics g, int a, int b) {
        // Each animation phase lasts two timer ticks: timer 1-2 is phase 0, timer 3-4 is phase 1,
        // and so on.
        int time2 = (timer - 1) / 2;
        if (timer == 0) {
            time2 = 0;
        }
        int a1 = 0;
        int a2 = 0;
        int b1 = 0;
        int b2 = 0;
        // Unit a lunges 4 px and then 8 px toward b in phases 0 and 1, then returns. a2 switches
        // to the second walk frame in phases 1 and 3.
        if (time2 == 0) {
            a1 = 4;
        } else if (time2 == 1) {
            a1 = 8;
        }
        if (time2 == 1 || time2 == 3) {
            a2 = 1;
        }

        if (time2 == 6 || time2 == 8) {
            b1 = -4;
        } else if (time2 == 7) {
            b1 = -8;
        }

        if (time2 == 7 || time2 == 9) {
            b2 = 1;
        }

        if (time2 < 6) {
            // Columns are compared before rows, so a diagonal pair uses the left or right poses.
            // Source x is frame times 24 and source y is Char row times 24. Char fields 6-9 are
            // per-pose x adjustments.
            if (Unit[b][5] > Unit[a][5]) {
                // left
                drawImage(g, Unit[b][7], 16 * (Unit[b][5] - screenX) - Char[Unit[b][1]][8] + screenX2 + b1,
                        16 * (Unit[b][6] - screenY3) + screenY2 - 8, (6 + b2) * 24, Unit[b][1] * 24);
                drawImage(g, Unit[a][7], 16 * (Unit[a][5] - screenX) - Char[Unit[a][1]][7] + screenX2 + a1,
                        16 * (Unit[a][6] - screenY3) + screenY2 - 8, (4 + a2) * 24, Unit[a][1] * 24);
            } else if (Unit[b][5] < Unit[a][5]) {
                // right
                drawImage(g, Unit[b][7], 16 * (Unit[b][5] - screenX) - Char[Unit[b][1]][7] + screenX2 - b1,
                        16 * (Unit[b][6] - screenY3) + screenY2 - 8, (4 + b2) * 24, Unit[b][1] * 24);
                drawImage(g, Unit[a][7], 16 * (Unit[a][5] - screenX) - Char[Unit[a][1]][8] + screenX2 - a1,
                        16 * (Unit[a][6] - screenY3) + screenY2 - 8, (6 + a2) * 24, Unit[a][1] * 24);
            } else if (Unit[b][6] > Unit[a][6]) {
                // down
                drawImage(g, Unit[b][7], 16 * (Unit[b][5] - screenX) - Char[Unit[b][1]][9] + screenX2,
                        16 * (Unit[b][6] - screenY3) + screenY2 - 8 + b1, (8 + b2) * 24, Unit[b][1] * 24);
                drawImage(g, Unit[a][7], 16 * (Unit[a][5] - screenX) - Char[Unit[a][1]][6] + screenX2,
                        16 * (Unit[a][6] - screenY3) + screenY2 - 8 + a1, (2 + a2) * 24, Unit[a][1] * 24);
            } else if (Unit[b][6] < Unit[a][6]) {
                // up
                drawImage(g, Unit[b][7], 16 * (Unit[b][5] - screenX) - Char[Unit[b][1]][6] + screenX2,
                        16 * (Unit[b][6] - screenY3) + screenY2 - 8 - b1, (2 + b2) * 24, Unit[b][1] * 24);
                drawImage(g, Unit[a][7], 16 * (Unit[a][5] - screenX) - Char[Unit[a][1]][9] + screenX2,
                        16 * (Unit[a][6] - screenY3) + screenY2 - 8 - a1, (8 + a2) * 24, Unit[a][1] * 24);
            }
        }
    }

    /**
     * 体力
     */
    void energy(Graphics g, int dh) {
        int f1 = 43;
        int f2 = 95;
        drawColorBox(g, f1, f2, 90, 18, 1);
        drawClipped(g, block, 80, 16, 10, 10, f1 + 4, f2 + 4);
        drawNum(g, f1 + 4 + 10 + 1 + getNumOffset(dh), f2 + 4, dh);
        g.setColor(0);
        g.drawRect(f1 + 35, f2 + 7 + 1, 49, 3);
        g.setColor(64, 0, 0);
        g.fillRect(f1 + 35, f2 + 7 + 1, 49, 3);
        // 50 px corresponds to dh 100, plus 3 px of border. For example, dh 40 gives a width of
        // 23. dh above 100 overruns the 49 px track.
        if (dh > 0) {
            g.setColor(64, 0, 0);
            g.drawRect(f1 + 33, f2 + 8 - 1, 50 * dh / 100 + 3, 5);
            g.setColor(247, 199, 8);
            g.fillRect(f1 + 33, f2 + 8 - 1, 50 * dh / 100 + 3, 5);
        }

    }

    /**
     * 放入空闲的物品栏
     */
    boolean ok(int a2, int b2, int c2) {
        // The first empty slot (-1) among fields 17-20 gets the item, and its count goes 4 fields
        // later. If all four are full, it returns false and nothing changes.
        for (int i = 17; i <= 20; i++) {
            if (Unit[a2][i] == -1) {
                Unit[a2][i] = (byte) b2;
                // c2 == 0 means the item's default count from Item field 4 is used.
                if (c2 == 0)
                    Unit[a2][i + 4] = Item[b2][4];
                else
                    Unit[a2][i + 4] = (byte) c2;
                return true;
            }
        }
        return false;
    }

    /**
     * 状态
     */
    void status(Graphics g, int a, int item22) {
        int f1 = 37;
        int f2 = 61;
        drawColorBox(g, f1, f2, 102, 17, 1);
        drawClipped(g, MFText, 0, 11 * Char2[Unit[a][0]][0], 30, 11, f1 + 10 + getNameOffset(Char2[Unit[a][0]][0]),
                f2 + 3);
        // The header box changes by screen mode: modes 31 and 38 show field 3, and modes 33 and 54
        // show a name.
        if (screenMode == 31 || screenMode == 38) {
            drawClipped(g, block, 60, 16, 16, 10, f1 + 50 + 1, f2 + 3);
            drawNum(g, f1 + 50 + 21 + getNumOffset(Unit[a][3]), f2 + 3, Unit[a][3]);
        } else if (screenMode == 33 || screenMode == 54) {
            if (a == 0)
                drawName(g, 128, f1 + 50 + 5, f2 + 3, false);
            else
                drawClipped(g, MFText, 0, 1166 + 11 * Char[Unit[a][1]][1], 40, 11,
                        f1 + 50 + getNameOffset(100 + Char[Unit[a][1]][1]), f2 + 3);
        }

        f2 += 20;
        drawColorBox(g, f1, f2, 102, 65, 1);
        f2++;
        f1++;

        // Fields 9-12 fill the left column and fields 13-16 the right column, with rows 15 px
        // apart. The icon at 117 + 13k labels field 10 + k.
        drawClipped(g, block, 40, 16, 16, 10, f1 + 3, f2 + 5);
        drawNum(g, f1 + 6 + 16 + getNumOffset(Unit[a][9]), f2 + 5, Unit[a][9]);
        drawClipped(g, icons, 117, 0, 13, 13, f1 + 4, f2 + 3 + 15 * 1);
        drawNum(g, f1 + 6 + 16 + getNumOffset(Unit[a][10]), f2 + 4 + 15 * 1, Unit[a][10]);
        drawClipped(g, icons, 117 + 13, 0, 13, 13, f1 + 4, f2 + 3 + 15 * 2);
        drawNum(g, f1 + 6 + 16 + getNumOffset(Unit[a][11]), f2 + 4 + 15 * 2, Unit[a][11]);
        drawClipped(g, icons, 117 + 13 + 13, 0, 13, 13, f1 + 4, f2 + 3 + 15 * 3);
        drawNum(g, f1 + 6 + 16 + getNumOffset(Unit[a][12]), f2 + 4 + 15 * 3, Unit[a][12]);

        // 右侧
        drawClipped(g, icons, 117 + 13 + 13 + 13, 0, 13, 13, f1 + 52, f2 + 3 + 15 * 0);
        drawNum(g, f1 + 69 + getNumOffset(Unit[a][13]), f2 + 4 + 15 * 0, Unit[a][13]);
        drawClipped(g, icons, 117 + 13 + 13 + 13 + 13, 0, 13, 13, f1 + 52, f2 + 3 + 15 * 1);
        drawNum(g, f1 + 69 + getNumOffset(Unit[a][14]), f2 + 4 + 15 * 1, Unit[a][14]);
        drawClipped(g, icons, 117 + 13 + 13 + 13 + 13 + 13, 0, 13, 13, f1 + 52, f2 + 3 + 15 * 2);
        drawNum(g, f1 + 69 + getNumOffset(Unit[a][15]), f2 + 4 + 15 * 2, Unit[a][15]);
        drawClipped(g, icons, 117 + 13 + 13 + 13 + 13 + 13 + 13, 0, 13, 13, f1 + 52, f2 + 3 + 15 * 3);
        drawNum(g, f1 + 69 + getNumOffset(Unit[a][16]), f2 + 4 + 15 * 3, Unit[a][16]);

        // Cursor position: 0-3 is the left column, 4-7 the right column and 8 the header box. A
        // negative value draws no cursor.
        if (item22 >= 0) {
            if (item22 < 4) {
                drawClipped(g, block, 10 * (framesTick % 2), 16, 10, 10, f1 + 1 + 38, f2 + 4 + 15 * item22);
            } else if (item22 < 8) {
                drawClipped(g, block, 10 * (framesTick % 2), 16, 10, 10, f1 + 86, f2 + 4 + 15 * (item22 - 4));
            } else if (item22 == 8) {
                drawClipped(g, block, 10 * (framesTick % 2), 16, 10, 10, f1 + 86, f2 - 20 + 2);
            }
        }

    }

    /**
     * 卡片信息
     */
    private void item(Graphics g, int Num) {
        int f1 = 58;
        int f2 = 95;
        int f3 = 60;
        int f4 = 18;
        byte a = Item[Num][6];
        byte b = Item[Num][7];

        // Field 6 selects the layout. Values 2-7 reuse the status icon of Unit field a + 8. Other
        // values draw nothing.
        if (a == 0) {
            drawColorBox(g, f1, f2, f3, f4, 1);
            drawClipped(g, block, 40, 16, 20, 10, f1 + 3 + 5, f2 + 4);
            drawNum(g, f1 + 4 + 16 + 1 + 6, f2 + 4, -1);
            drawNum(g, f1 + 3 + 24 + 9 + getNumOffset(b), f2 + 4, b);

        } else if (a == 1) {
            drawColorBox(g, f1, f2, f3, f4, 1);
            drawClipped(g, block, 20, 16, 20, 10, f1 + 3 + 5, f2 + 4);
            drawNum(g, f1 + 6 + 16 + 1, f2 + 4, -1);
            drawNum(g, f1 + 7 + 24 + getNumOffset(b), f2 + 4, b);
            drawClipped(g, block, 10 * (framesTick % 2), 16, 10, 10, f1 + 3 + 45, f2 + 5);
        } else if (a <= 7) {
            drawColorBox(g, f1, f2, f3, f4, 1);
            drawClipped(g, icons, 117 + 13 * (a - 2), 0, 13, 13, f1 + 3 + 4, f2 + 3);
            drawNum(g, f1 + 3 + 3 + 16, f2 + 4, -1);
            drawNum(g, f1 + 3 + 2 + 24 + getNumOffset(b), f2 + 4, b);
            drawClipped(g, block, 10 * (framesTick % 2), 16, 10, 10, f1 + 3 + 45, f2 + 5);
        }

    }

    /**
     * 攻防
     */
    private void battle(Graphics g, int item22) {
        int Num = 0;
        int Num2 = 0;

        g.setColor(0);
        // Clears the full 176x208 screen before the boxes are drawn.
        g.fillRect(0, 0, 176, 208);
        int f1 = 38;
        int f2 = 47;

        drawColorBox(g, f1, f2, 100, 43, 1);
        drawColorBox(g, f1, f2, 26, 43, 1);

        drawClipped(g, icons, 1176, 0, 13, 13, f1 + 6, f2 + 6);
        drawClipped(g, icons, 1189, 0, 13, 13, f1 + 6, f2 + 23);
        // In mode 11 the cursor follows step over two rows 17 px apart. Modes 12 and 13 keep a
        // fixed marker on their own row.
        if (screenMode == 11)
            drawCursor(g, f1 - 10, f2 + 8 + step * 17);
        else if (screenMode == 12)
            drawMarker(g, f1 - 10, f2 + 8 + 17);
        else if (screenMode == 13)
            drawMarker(g, f1 - 10, f2 + 8);
        f1 += 25;
        drawClipped(g, MFText, 0, 11 * Char2[Unit[fw3][0]][0], 40, 11, f1 + 22 + getNameOffset(Char2[Unit[fw3][0]][0]),
                f2 + 2);
        f2 += 14;
        drawColorBox(g, f1, f2, 75, 18, 1);
        for (int i = 17; i <= 20; i++) {
            if (Unit[fw3][i] != -1)
                drawClipped(g, fire, 16 * Item[Unit[fw3][i]][1], 0, 16, 16, f1 + 4 + 17 * (i - 17), f2 + 1);
        }

        f1 += 7;
        f2 += 16;

        drawNum(g, f1 + 9 + 2 * getNumOffset(menuA[0]), f2 + 2, menuA[0]);
        drawNum(g, f1 + 25, f2 + 2, -4);
        drawNum(g, f1 + 33, f2 + 2, 40);

        f1 = 38;
        f2 += 14;

        drawColorBox(g, f1, f2, 100, 68, 1);

        if (screenMode == 12) {
            // With four or fewer entries there is no scrolling, and the cursor is clamped to the
            // last entry or to 0.
            if (menuA[0] <= 4) {
                Num = -1;
                Num2 = -1;
                if (item22 >= menuA[0]) {
                    item22 = step = menuA[0] - 1;
                }
                if (item22 < 0) {
                    step = 0;
                    item22 = 0;
                }
            } else {
                // A cursor of 4 or -1 means it moved past the bottom or top row. The window
                // scrolls one entry if it can, and the cursor is held on the edge row.
                if (item22 == 4) {
                    if (itemScroll + 4 < menuA[0])
                        itemScroll++;
                    step = 3;
                    item22 = 3;
                } else if (item22 == -1) {
                    if (itemScroll > 0)
                        itemScroll--;
                    step = 0;
                    item22 = 0;
                }
                // Num and Num2 become 1 when entries are hidden above or below. They multiply the
                // arrow coordinates.
                if (itemScroll > 0) {
                    Num = 1;
                }
                if (itemScroll + 4 < menuA[0]) {
                    Num2 = 1;
                }
            }

            // At most four rows are shown, and drawing stops after entry menuA[0].
            for (int i = 1; i + itemScroll <= menuA[0]; i++) {
                if (i > 4)
                    break;
                if (menuA[i] < 0) {
                    continue;
                }
                drawClipped(g, fire, 16 * Item[menuA[i + itemScroll]][1], 0, 16, 16, f1 + 3, f2 + 16 * (i - 1) + 2);
                boolean b = false;
                if (canUse(fw3, menuA[i + itemScroll]) == false) {
                    b = true;
                }
                // Items 50 and 51 are never greyed out, even when canUse rejects them.
                if (menuA[i + itemScroll] == 50 || menuA[i + itemScroll] == 51) {
                    b = false;
                }
                drawName(g, 38 + Item[menuA[i + itemScroll]][0], f1 + 21, f2 + 16 * (i - 1) + 5, b);
                // The stored count is clamped to the item's cap in Item field 4, so drawing also
                // writes to menuB.
                if (menuB[i + itemScroll] > Item[menuA[i + itemScroll]][4]) {
                    menuB[i + itemScroll] = Item[menuA[i + itemScroll]][4];
                }
                // Item 8 shows a fixed glyph instead of its count.
                if (menuA[i + itemScroll] == 8)
                    drawClipped(g, block, 0, 62, 16, 10, f1 + 47 + 32, f2 + 16 * (i - 1) + 5);
                else
                    drawNum(g, f1 + 47 + 32 + getNumOffset(menuB[i + itemScroll]), f2 + 16 * (i - 1) + 5,
                            menuB[i + itemScroll]);
            }
            drawCursor(g, f1 - 10, f2 + 16 * item22 + 3);
            drawArrow(g, Num * 88, Num * (f2 + 4), Num2 * 88, Num2 * (f2 + 64), 2);
        }

        else if (screenMode == 13) {
            for (int i = 0; i <= 3; i++) {
                // Empty slots leave their row blank, so each row stays matched to its slot.
                if (Unit[fw3][17 + i] < 0) {
                    continue;
                }
                drawClipped(g, fire, 16 * Item[Unit[fw3][17 + i]][1], 0, 16, 16, f1 + 3, f2 + 16 * i + 2);
                boolean b = false;
                if (canUse(fw3, Unit[fw3][17 + i]) == false) {
                    b = true;
                }
                if (Unit[fw3][17 + i] == 50 || Unit[fw3][17 + i] == 51) {
                    b = false;
                }
                drawName(g, 38 + Item[Unit[fw3][17 + i]][0], f1 + 21, f2 + 16 * i + 5, b);
                // The count in the unit's own slot is clamped to the Item field 4 cap, the same
                // way as menuB above.
                if (Unit[fw3][17 + i + 4] > Item[Unit[fw3][17 + i]][4]) {
                    Unit[fw3][17 + i + 4] = Item[Unit[fw3][17 + i]][4];
                }

                if (Unit[fw3][17 + i] == 8)
                    drawClipped(g, block, 0, 62, 16, 10, f1 + 47 + 32, f2 + 16 * i + 5);
                else
                    drawNum(g, f1 + 47 + 32 + getNumOffset(Unit[fw3][17 + i + 4]), f2 + 16 * i + 5,
                            Unit[fw3][17 + i + 4]);
            }
            drawCursor(g, f1 - 10, f2 + 16 * item22 + 3);
        }
    }


}
