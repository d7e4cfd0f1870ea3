import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {
	private static final byte STATE_MENU = 3;



	private static final byte FLAG_ONE2 = 1;

	private static final byte MAX_STEP = 13;

	public static final int FLAG_MOVE = 262144;

	
	private byte command; // 指令
		
	private int pauseTicks;
	private int lastTime; // 帧计数

	private Image imgCursor; // 光标&提示&指令
	private Image imgButtons; // 数字图片


	private byte[][] tableA = new byte[135][8]; // 地形属性
	private byte[][] tableB = new byte[30][14]; // 职业属性
	private byte[][] tableC = new byte[120][25]; // 角色属性
	private byte[][] itemTable = new byte[70][18];
	private byte[][] cells = new byte[120][32]; // 0：角色id；1：职业；2：mp；3：lv；5、6：地图坐标；7：阵营；8：hp；9：最大hp
	private short[][] mapGrid = new short[32][32]; // 地图格地形
	private byte selected = 0;
	private ScriptReader gameState;
	private ScriptPlayer[] slots = new ScriptPlayer[5];
	private int cellWidth;
	private int cellHeight;
	private int cursorRow;
	private int cursorCol;
	private static final int FLAG_ONE = 1;

	private int scrollY;
	private int scrollMax;
	private Image imgShadow; // 地形图块
	private int frameSkip;
	private int partyCount;
	public int moveCount; // 单位数
	private int statCursor;
	private boolean[] flags = new boolean[50]; // 标记
	private int frameIndex;
	private int phaseTimer;
	private int panelMode; 
	private Image imgFrame; // 装备图标
	private Image[] imgSlots = new Image[5]; // 脸图缓存5张
	private int[] slotIds = new int[5]; // 脸图缓存序号:-1：未加载；其余：脸图id
	private Image imgWord; // 文字图片
	private Image imgPause; // 移动停止图片
	private Image[][] unitSprites = new Image[3][6]; // 战斗界面行走图：[阵营][图块]



	void drawMoveArrows(Graphics graphics, int x1, int y1, int x2, int y2,
			int style) {
		int i = 0;
		// For non-negative lastTime the arrow offset runs 0,1,2,1. A 3 is folded to 1 so the arrow
		// swings back instead of jumping. A corner of zero or less skips that arrow, so callers
		// pass -1 to draw only one.
		i = lastTime % 4;
		if (i > 2 && i < 4)
			i = 4 - i;
		if (i > 3)
			i = 0;
		switch (style) {
		case FLAG_ONE:
			if (x1 > 0 && y1 > 0)
				drawClipped(graphics, imgCursor, 153, 16, 5, 10, x1 - 5 - i,
						y1);
			if (x2 > 0 && y2 > 0)
				drawClipped(graphics, imgCursor, 158, 16, 5, 10, x2 + i, y2);
			break;
		case 2: // Vertical cursor
			if (x1 > 0 && y1 > 0)
				drawClipped(graphics, imgCursor, 153, 16, 10, 5, x1, y1 - i
						- 5);
			if (x2 > 0 && y2 > 0)
				drawClipped(graphics, imgCursor, 153, 21, 10, 5, x2, y2 + i);
			break;
		}
	}

	void drawCharacterCard(Graphics g, int unit) {
		int originX = 28;
		int originY = 48;
		int frameType = FLAG_ONE; // 战斗画面状态面板的颜色
		if (cells[unit][7] == 2)
			frameType = 2;
		
		
		originY++;
		drawColorBox(g, originX, originY, 58, 73, frameType); 

		// 画脸图
		drawUnitFace(g, unit, originX + 9, originY + 1, 40, 40);

		originY += 40; // 下移坐标
		// 画姓名框
		drawColorBox(g, originX, originY, 58, 17, frameType);
		// 画姓名
		drawNameLabel(g, tableC[cells[unit][0]][0], originX + 15
				+ getNameOffset(tableC[cells[unit][0]][0]),
				originY + 3, false);
		// Unit 1, and unit 0 once selected reaches 14, show label 128 instead of a class name.
		if (unit == 1 || (unit == 0 && selected >= 14))
			drawNameLabel(g, 128, originX + 20, originY + 19, false); // ？？？
		else
			drawNameLabel(g, 106 + tableB[cells[unit][1]][FLAG_ONE2],
					originX
							+ 15
							+ getNameOffset(100 + tableB[cells[unit][1]][FLAG_ONE2]),
					originY + 19, false);

		// 画属性框
		originY += 32;
		drawColorBox(g, originX, originY, 58, 38, frameType);
		originY += 3; // 初始坐标
		drawClipped(g, imgCursor, 59, 16, 16, 10, originX + 1, originY);
		drawNumber(g, originX + 2 + 24 + getNumberOffset(cells[unit][3]),
				originY, cells[unit][3]);
		originY += 11; // 下移11单位
		drawClipped(g, imgCursor, 80, 16, 8, 10, originX + 5, originY);
		if (frameType == 1)
			drawNumber(g, originX + 2 + 24 + getNumberOffset(cells[unit][2]),
					originY, cells[unit][2]);
		else
			drawNumber(g, originX + 2 + 24
					+ getNumberOffset(tableC[cells[unit][0]][9]), originY,
					tableC[cells[unit][0]][9]);
		
		
		
		
		// 等级为20时清空mp
		if (cells[unit][3] == 20 && cells[unit][2] > 0)
			cells[unit][2] = 0;
		// The level-20 mp reset above runs after mp was drawn, so the 0 shows from the next frame.
		originY += 11; // 下移11单位
		drawClipped(g, imgCursor, 40, 16, 16, 10, originX + 2, originY);
		drawNumber(g, originX + 2 + 16 + getNumberOffset(cells[unit][8]),
				originY, cells[unit][8]);
		drawNumber(g, originX + 2 + 31, originY, -4); // 斜杠：-4
		drawNumber(g, originX + 2 + 38 + getNumberOffset(cells[unit][9]),
				originY, cells[unit][9]);
		// 画右侧面板
		originX += 57;
		originY = 49; // 初始坐标
		drawColorBox(g, originX, originY, 63, 110, frameType);
		if (panelMode == 0) {
			for (int i = 0; i <= 6; i++) {
				drawClipped(g, imgWord, 117 + i * 13, 0, 13, 13, originX + 3,
						originY + 4 + 15 * i);
				// The first six stats scale so 30 fills the 38 px gauge (15 gives 19 px). Zero or
				// negative draws no gauge.
				byte value = cells[unit][10 + i];
				if (i != 6) {
					if (value > 0)
						drawGauge(g, originX + 16, originY + 9 + 15 * i,
								38 * value / 30, 38 * value / 30);
				} else {
					// -1 marks the seventh stat as unset. It is filled from class column 4,
					// written back, and then scaled against 9.
					if (value == -1) {
						cells[unit][10 + i] = tableB[cells[unit][1]][4];
						value = tableB[cells[unit][1]][4];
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
			int itemTotal = 0;
			for (int i = 0; i <= 3; i++) {
				// A slot shows only with an item id of 0 or more and a count above 0. Cells 17-20
				// hold ids, 21-24 hold counts, and 25 holds the selected slot.
				if (cells[unit][17 + i] >= 0
						&& cells[unit][21 + i] > 0) {

					int itemY = originY + 27 * i + 2; // 每行27像素
					int scrollOffX = 0;
					drawColorBox(g, originX + 2, itemY, 59, 25, frameType);
					// 装备图标
					drawClipped(g, imgFrame, 16 * itemTable[cells[unit][17 + i]][1],
							0, 16, 16, originX + 3, itemY + 4); 

					// 显示选择的武器
					if (cells[unit][25] == i) { 
						if (itemTable[cells[unit][17 + i]][2] > 0
								&& canUseItem(unit, cells[unit][17 + i]))
							drawClipped(g, imgCursor, 80, 16, 9, 10, originX + 11
									+ scrollOffX, originY + 10);
					}

					boolean hasWarning = false; // 不可使用时标记
					if (canUseItem(unit, cells[unit][17 + i]) == false)
						hasWarning = true;
					// 画武器名
					drawNameLabel(g, 38 + itemTable[cells[unit][17 + i]][0], originX
							+ 20 + scrollOffX, itemY + 2,
							hasWarning);
					// 画数值
					int docPad = originX + 20 + scrollOffX;
					// Item 8 shows an icon instead of count/max.
					if (cells[unit][17 + i] != 8) {
						drawNumber(g, docPad, itemY + 11 + 2, cells[unit][21 + i]);
						if (cells[unit][21 + i] < 10)
							docPad += 7;
						else
							docPad += 15;
						// -4 (Slash)
						drawNumber(g, docPad, itemY + 11 + 2, -4);
						drawNumber(g, docPad + 7, itemY + 11 + 2, itemTable[cells[unit][17 + i]][4]);
					} else
						drawClipped(g, imgCursor, 0, 62, 16, 10, docPad, itemY + 11 + 2);
					itemTotal++;
				}
			}
			drawMoveArrows(g, originX + 5, 100, -1, -1, 1);
			drawCursor(g, originX - 10, originY + 27 * phaseTimer + 10);
			
			return;
		}
		
	}

	private void drawCursor(Graphics g, int x, int y) {
		// The x offset follows lastTime % 4 as 0,1,2,3 giving -2,0,+2,0 pixels, so the cursor
		// sways left and right. The (m/3) term folds 3 back to 1.
		drawClipped(g, imgCursor, 0, 0, 15, 12, x + 2 * ((lastTime % 4 - 2
				* ((lastTime % 4) / 3) * ((lastTime % 4) - 2)) - 1), y);
	}

	void drawCursorSprite(Graphics g, int i, int j) {
		drawClipped(g, imgCursor, 0, 0, 15, 12, i, j);
	}

	/**
	 * With column 2 at 0, an item is refused if column 6 is 20 and the unit is below level 10 or
	 * not of class column 7. Items 50 and 51 are refused at full hp. A positive column 2 must
	 * equal one of the class's columns 10 to 13. A negative column 2 always passes.
	 */
	boolean canUseItem(int unit, int str) {
		if (itemTable[str][2] == 0) {
			if (itemTable[str][6] == 20
					&& (cells[unit][3] < 10 || itemTable[str][7] != cells[unit][1]))
				return false;
			if ((str == 50 || str == 51) && cells[unit][8] == cells[unit][9])
				return false;
		} else if (itemTable[str][2] > 0) {
			for (int i = 10; i <= 13; i++) {
				if (tableB[cells[unit][1]][i] == itemTable[str][2])
					return true;
			}
			return false;
		}
		return true;
	}
	
	private void drawDebugFace(Graphics g, int unit, int screenX, int screenY, int width, int height){
		System.out.println("faceid:"+tableC[46][11]);
		drawClipped(g, getFaceImage(unit), 0, 0, width, height, screenX, screenY);
	}

	private void drawUnitFace(Graphics g, int unit, int screenX, int screenY, int width, int height){
		drawClipped(g, getFaceImage(cells[unit][0]), 0, 0, width, height, screenX, screenY);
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
	 * Takes a row of tableC, not a cells index. Face 15 reuses image 14, and ids above 30 use 30.
	 */
	private Image getFaceImage(int unit) {
		byte faceId = tableC[unit][11];
		if (faceId == 15) faceId = 14;
		if (faceId > 30) faceId = 30;
		int slotIndex = findFaceSlot(faceId);
		if (slotIndex == -1) slotIndex = loadFaceImage(faceId);
		return imgSlots[slotIndex];
	}
	
	int getNameOffset(int strClass) {
		if (strClass < 38) {
			if (strClass == 0 || strClass == 3 || strClass == 9 || strClass == 13
					|| strClass == 14 || strClass == 17 || strClass == 19
					|| strClass == 23 || strClass == 32 || strClass == 36
					|| strClass == 37)
				return 5;
			if (strClass >= 25)
				return -5;
			else
				return 0;
		} else if (strClass >= 100) {
			strClass -= 100;
			if (strClass == 3 || strClass == 4 || strClass == 5 || strClass == 8 || strClass == 11
					|| strClass == 13 || strClass == 14)
				return 0;
			if (strClass == 6 || strClass == 17)
				return -5;
			return 5;
		}
		return 0;
	}

	int getNumberOffset(int offset) {
		// Centres against a two-digit width. One digit moves right by half a glyph (4 px), three
		// or more move left by 4, and negative values are not shifted.
		if (offset >= 0 && offset < 10)
			return 4;
		else if (offset >= 100)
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
		final int id = findCellAt(mapX, mapY);
		int posX = scrollY + 1, posY = scrollMax + 1;
		if (id != -1) {
			int w = 88, h = 40;
			// Counts the columns left to the right edge of the view and the rows left to the
			// bottom. If more than 6 columns or 3 rows remain, the 88x40 panel moves to the
			// bottom-right of the 176x208 area.
			if (cellWidth / 16 - mapX + cursorRow > 6 || cellHeight / 16 - mapY + cursorCol > 3){
				posX = 176 - w - scrollY - 1;
				posY = 208 - h - scrollMax - 1;
			}
			if (cells[id][7] == 2)
				drawColorBox(g, posX, posY, w, h, 2);
			else
				drawColorBox(g, posX, posY, w, h, FLAG_ONE);
			// 画脸图
			drawUnitFace(g, id, posX + 2, posY + 2, 40, 36);
			// 名字
			drawNameLabel(g,tableC[cells[id][0]][0],
					posX+41+8+getNameOffset(tableC[cells[id][0]][0]), posY+4, false);
			// 画hp数字
			drawNumber(g, posX+42+3, posY+19, cells[id][8]);
			drawNumber(g, posX+42+18, posY+19, -4);
			drawNumber(g, posX+42+25, posY+19, cells[id][9]);
			// 画血条
			if (cells[id][9] > 0)
				drawGauge(g, posX+44, posY+1+15+16, cells[id][8]*38/cells[id][9], 38);
		}
		else {
			int callWindWestNoWayIsFCenter = 0;
			// Same rule with limits 5 and 2 for the 68x32 terrain panel, placed at 176-68, 208-32.
			if (cellWidth / 16 - mapX + cursorRow > 5 || cellHeight / 16 - mapY + cursorCol > 2){
				posX = 108 - scrollY - 1;
				posY = 176 - scrollMax - 1;
			}
			// 画框
			drawColorBox(g, posX, posY, 68, 32, 1);
			// 画地形图标框
			drawColorBox(g, posX+6, posY+7, 18, 18, 1);

			if (imgShadow == null)
				imgShadow = loadImage("/res/images/map.png");

			// 画地形图标
			drawClipped(g, imgShadow, mapGrid[mapX][mapY] % 9 * 16, mapGrid[mapX][mapY] / 9 * 16, 16,
					16, posX+1+6, posY+1+7);
			// 有回复标记
			if (tableA[mapGrid[mapX][mapY]][3] > 0)
				drawClipped(g, imgCursor, 172, 16, 10, 10, posX+6+7, posY+7+7);
			
			// 画文字
			int textX = posX + 28; 
			if (imgWord == null)
				imgWord = loadImage("/res/images/word.png");

			// 回避：文字
			drawClipped(g, imgWord, 169, 0, 13, 13, textX+1, posY+2);
			// 冒号
			drawNumber(g, textX + 15, posY + 4, -1);
			// 画回避数
			byte avoidValue = tableA[mapGrid[mapX][mapY]][1];
			drawNumber(g, textX + 22 + getNumberOffset(avoidValue), posY + 4, avoidValue);
			// 回复:文字
			drawClipped(g, imgWord, 962, 0, 13, 13, textX+1, posY+16);
			drawNumber(g, textX + 15, posY + 18, -1);
			// 画回复数
			byte healValue = tableA[mapGrid[mapX][mapY]][2];
			drawNumber(g, textX + 22 + getNumberOffset(healValue), posY + 18, healValue);
		}
	}

	void drawColorBox(Graphics g, int startX, int startY, int w, int h, int stype) {
		g.setColor(237, 232, 0);
		g.fillRect(startX, startY, w, h);
		// Any other stype leaves a solid yellow box.
		if (stype == 1) {
			g.setColor(17, 26, 136);
			g.fillRect(startX+1, startY + 1, w - 2, h - 2);
		} else if (stype == 2) {
			g.setColor(204, 43, 2);
			g.fillRect(startX +1, startY + 1, w - 2, h - 2);
		}else if (stype == 5) { // green
			g.setColor(0, 255, 0);
			g.fillRect(startX +1, startY +1, w - 2, h - 2);
		}else if (stype == 0) {
			g.setColor(55, 132, 249);
			g.fillRect(startX +1, startY +1, w - 2, h - 2);
		}

	}

	
	void drawTurnPanel(Graphics g, int mode, int turnNum) {
		int startX = 46;
		int startY = 95;
		int w = 84;
		int h = 18;
		// 按位数居中
		int NUM_POS_OFFSET_X;
		// Each missing digit below three shifts the number right by 4 px, half a glyph.
		if (turnNum < 10) NUM_POS_OFFSET_X = 8;
			else if ( turnNum < 100) NUM_POS_OFFSET_X = 4;
				else NUM_POS_OFFSET_X = 0;
				
		if (mode == 1) { // 第几回合（玩家）
			drawColorBox(g, startX, startY, w, h, 1);
			drawClipped(g, imgWord, 702, 0, 26, 13, startX + 3
					+ NUM_POS_OFFSET_X, startY + 3); 
			drawClipped(g, imgWord, 571, 0, 26, 13, startX + 3 + 26
					+ NUM_POS_OFFSET_X, startY + 3);
			drawNumber(g, startX + 57 + NUM_POS_OFFSET_X, startY + 4,
					turnNum); 
		} else if (mode == 2) { // 第几回合（敌方）
			drawColorBox(g, startX, startY, w, h, 2);
			drawClipped(g, imgWord, 676, 0, 26, 13, startX + 3
					+ NUM_POS_OFFSET_X, startY + 3);
			drawClipped(g, imgWord, 571, 0, 26, 13, startX + 3 + 26
					+ NUM_POS_OFFSET_X, startY + 3);
			drawNumber(g, startX + 57 + NUM_POS_OFFSET_X, startY + 4,
					turnNum);
		} else if (mode == 3) {
			// Modes 3 and 4 draw a half-size box centred in the same area.
			drawColorBox(g, startX + w / 4, startY + h / 4,
					w / 2, h / 2, 1); 
		} else if (mode == 4) {
			drawColorBox(g, startX + w / 4, startY + h / 4,
					w / 2, h / 2, 2); 
		}
	}

	// 画回合开始画面
	void drawPhase(Graphics g) {
		if (pauseTicks == 1) {
			drawBackdrop(g);
			drawUnits(g);
			drawCharPanel(g, 1);
			drawTurnPanel(g, 1, partyCount);
		}
		else if (pauseTicks < 14) {
			drawBackdrop(g);
			drawUnits(g);
			drawCharPanel(g, 1);
			drawTurnPanel(g, 1, partyCount);
		}
		// 结束：地形回复后进入菜单
		else {
			drawGrid(g, cells[0][5], cells[0][6]);
			drawUnits(g);
			drawCharPanel(g, 1);
			drawTurnPanel(g, 3, partyCount);
			// Restores the walking pose for every unit and heals camp-0 units with cells[i][4] ==
			// 1 by the tile's column 3, capped at max hp.
			for (int i = 0; i < moveCount; i++) {
				int value = 0;
				cells[i][26] = 1; // 恢复行走动画
				// 地形回复
				if (cells[i][4] == FLAG_ONE) {
					if (cells[i][7] == 0) { // 我方单位
						byte healOnTile = 0;
						if ((healOnTile = tableA[mapGrid[cells[i][5]][cells[i][6]]][3]) > 0) {
							// 回复血量
							cells[i][8] += healOnTile;
							// 防止溢出
							if (cells[i][8] > cells[i][9])
								cells[i][8] = cells[i][9];
						}
					}
				}
			}

			statCursor = 1;
			command = STATE_MENU; // set menu
			// slots[1] must already exist here.
			slots[statCursor].reset();
			// partyCount, drawn as the turn number, sets flags[3] on turn 2, flags[6] to flags[8]
			// on turns 3-5 and flags[10] from turn 6.
			if (selected == 0) {
				if (partyCount == 2)
					flags[3] = true;
				if (partyCount >= 3 && partyCount <= 5)
					flags[partyCount + 3] = true;

				if (partyCount >= 6)
					flags[10] = true;
			}

		}
	}

	// 画地图上的单位
	void drawUnits(Graphics g) {
		// Only units with cells[i][4] == 1 inside the view of cellWidth/16 by cellHeight/16 tiles
		// are drawn. Sprites are 24 px on 16 px tiles, so they are raised 8 px and shifted left by
		// tableB column 5. The frame flips every 3 ticks.
		for (int i = 0; i < moveCount; i++) {
			// 可见部分
			if (cells[i][4] == FLAG_ONE && cells[i][5] >= cursorRow
					&& cells[i][5] < cursorRow + cellWidth / 16
					&& cells[i][6] >= cursorCol
					&& cells[i][6] < cursorCol + cellHeight / 16){
				// 行走动画
				if (cells[i][26] == 1)
					drawUnitSprite(g, cells[i][7], 16 * (cells[i][5] - cursorRow)
							- tableB[cells[i][1]][5] + scrollY,
							16 * (cells[i][6] - cursorCol) - 8 + scrollMax, 24 * ((lastTime / 3) % 2),
							cells[i][1] * 24);
				// 移动结束停顿像
				else{
					if (imgPause == null)
						imgPause = loadImage("/res/images/chamove_stop.png");
					drawClipped(g, imgPause, 24 * ((lastTime / 3) % 2),
							cells[i][1] * 24, 24, 24, 16 * (cells[i][5] - cursorRow)
									- tableB[cells[i][1]][5] + scrollY, 16
									* (cells[i][6] - cursorCol) - 8 + scrollMax);
				}
			}
		}
	}

	private void drawUnitSprite(Graphics g, int unit, int screenX, int screenY, int sourceX, int sourceY){
		// Each sheet holds four classes in 24-pixel rows. Class 5 gives sourceY 120, so it uses
		// sheet 1 (cm02.png) at row 120 - 96 = 24. The first index is the camp passed in by
		// drawUnits. Camp 0 loads the sheet as is, and other camps load paletted copies.
		int sprite = sourceY / 96;
		if (unitSprites[unit][sprite] == null) {
			final String resource = "/res/images/cm0" + (sprite + 1) + ".png";
			if (unit == 0)
				unitSprites[unit][sprite] = loadImage(resource);
			else if (unit == 1)
				unitSprites[unit][sprite] = loadPalettedImage(resource, sprite, false);
			else
				unitSprites[unit][sprite] = loadPalettedImage(resource, sprite, true);
		}
		drawClipped(g, unitSprites[unit][sprite], sourceX, sourceY - 96 * sprite, 24,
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
			drawClipped(g, imgButtons, 8*(9-temp), 0, 8, 10, posX, posY);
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
					drawClipped(g, imgButtons, 8*digitHolder[digitCount-(1+i)], 0, 8, 10, posX, posY);
					posX+=8;
				}
			} else
				// 画0
				drawClipped(g, imgButtons, 0, 0, 8, 10, posX, posY);
		}
	}

}
