import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {

	private static final byte MODE_START = 1;
	private static final byte MODE_NORMAL = 1;
	private static final byte NAME_ROW_HEIGHT = 11;
	private static final byte ITEM_ID_SPECIAL = 45;
	private static final byte ITEM_ID_POTION_LARGE = 51;
	public static final int LEFT_SOFTKEY_PRESSED = 262144;
	public static final int RIGHT_SOFTKEY_PRESSED = 524288;
	private int lineHeight;
	private byte screenMode;
	private int stateTimer;

	private Image iconSheet;
	private Image backgroundImage2;
	private Image nameImage;
	private Image auxImage;

	private byte[][] charData2 = new byte[120][25]; // 角色数据
	private byte[][] itemData = new byte[70][18]; // 物品数据
	private byte[][] unitData = new byte[120][32]; // 单位数据
	private int mapHeight;
	private byte currentGroup = 0;

	private ScriptReader scriptReader;
	private boolean running;
	private ScriptPlayer[] actors = new ScriptPlayer[5]; // 角色对象
	private int bestIndex;
	private int cursorX;
	private int cursorY;
	private int baseX;
	private int baseY;
	private static final int FIRST_TURN = 1;
	private int offsetX;
	private int offsetY;

	private int frameSkip;
	private int currentItem;
	private int selectedLevel;
	private int cursor;
	private int menuIndex2;
	private int gameTimer;
	private int mapOffsetX;
	private int mapOffsetY;
	public int activeUnit;
	public int enemySlot;
	private int menuIndex;
	private int cardIndex;
	private int turnPhase;
	private int attackBonusA;
	private int attackBonusB;
	private int attackLevel;
	private int actionFlag;
	private int canAttack;
	private int attackQueued;
	private int attackBonus;
	private int damageToSelf;
	private int defendDamage;
	private int critMultiplier;
	private int defendQueued;
	private int defenseBonus;
	private int attackHits;
	private int baseDamageAlt;
	private int damageDealt;
	private int actionCount;
	private int grownStat;
	private int[] slotCounts = new int[4];
	private int actingIndex;
	private boolean paused;
	private int deadUnit;
	private int deadTarget;
	private int pendingMove;
	private int moveDX;
	private int moveDY;
	private int[] enemyUnits = new int[60];
	private int turnCount;
	private byte[] cardIndex2 = new byte[25];
	private int attackKind;
	private boolean battleDone;
	private int frameIndex;
	private int gameState;
	private boolean captured;
	private int gameTimer2;
	private int lastRoll;
	Image backgroundImage;

	// 在当前单位上下左右四格画出选择框
	void drawMoveTargets(Graphics graphics) {
		scrollView(graphics);
		drawUnits(graphics);
		graphics.setColor(0, 0, 255);
		// Each target box is 14x14 inset 1 pixel in a 16-pixel tile. Example: column 5, baseX 3
		// and offsetX 0 put the right-hand box at x = 16 * 3 + 1 = 49.
		graphics.drawRect(offsetX + 16 * (unitData[activeUnit][5] + 1 - baseX) + 1,
				offsetY + 16 * (unitData[activeUnit][6] - baseY) + 1, 14, 14);
		graphics.drawRect(offsetX + 16 * (unitData[activeUnit][5] - 1 - baseX) + 1,
				offsetY + 16 * (unitData[activeUnit][6] - baseY) + 1, 14, 14);
		graphics.drawRect(offsetX + 16 * (unitData[activeUnit][5] - baseX) + 1,
				offsetY + 16 * (unitData[activeUnit][6] + 1 - baseY) + 1, 14, 14);
		graphics.drawRect(offsetX + 16 * (unitData[activeUnit][5] - baseX) + 1,
				offsetY + 16 * (unitData[activeUnit][6] - 1 - baseY) + 1, 14, 14);
		drawSprite(graphics, cursorX * 16 + offsetX, cursorY * 16 + offsetY);
	}

	private void drawNameLabel(Graphics graphics, int row, int x, int y, boolean useAux) {
		Image image;
		if (useAux) {
			if (auxImage == null) {
				auxImage = loadPngImage("/res/images/name.png");
			}
			image = auxImage;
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

		scrollView(graphics);
		drawUnits(graphics);
		drawUnitBars(graphics);

		// Damage is applied only when stateTimer equals 1. Each strike lands once, and the rest of
		// its 12-tick window only draws.
		if (stateTimer == 1) {
			if (actionFlag == 1) {
				// Damage is attackHits * attackLevel, where attackLevel is 0, 1 or 3. For example,
				// 7 hits at level 3 deal 21. HP (column 8) never drops below 0.
				unitData[enemySlot][8] -= attackHits * attackLevel;
				if (unitData[enemySlot][8] < 0) {
					unitData[enemySlot][8] = 0;
				}
				// With attackBonus 2 the attacker regains the damage dealt. Its HP is then clamped
				// to the maximum in column 9.
				if (attackBonus == 2) {
					unitData[activeUnit][8] += attackHits * attackLevel;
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
			} else if (actionFlag == 2) {
				unitData[activeUnit][8] -= baseDamageAlt * critMultiplier;
				if (unitData[activeUnit][8] < 0) {
					unitData[activeUnit][8] = 0;
				}
				if (defenseBonus == 2) {
					unitData[enemySlot][8] += baseDamageAlt * critMultiplier;
				}
				if (unitData[enemySlot][8] > unitData[enemySlot][9]) {
					unitData[enemySlot][8] = unitData[enemySlot][9];
				}
				if (unitData[enemySlot][17 + unitData[enemySlot][25]] != 8) {
					unitData[enemySlot][21 + unitData[enemySlot][25]]--;
				}
				if (unitData[enemySlot][21 + unitData[enemySlot][25]] <= 0) {
					unitData[enemySlot][17 + unitData[enemySlot][25]] = -1;
					deadTarget = enemySlot;
				}
			}
		}
		// After 12 ticks the defender returns a strike only if it survived, canAttack is 1 and the
		// attacker's equipped slot is not empty. Otherwise the exchange ends.
		if (stateTimer > 12) {
			if (actionFlag == 1) {
				if (unitData[enemySlot][8] > 0 && canAttack == 1 && unitData[activeUnit][17 + unitData[activeUnit][25]] != -1) {
					actionFlag = 2;
					stateTimer = 0;
				} else {
					actionFlag = 0;
				}
			} else if (actionFlag == 2) {
				actionFlag = 0;
			}
		}
		if (actionFlag == 0) {
			// The exchange is finished unless another strike is queued and both units are alive
			// with a weapon. A unit whose HP is 0 gets column 4 set to 0.
			if (attackQueued != 1 && defendQueued != 1 || unitData[activeUnit][8] <= 0 || unitData[enemySlot][8] <= 0
					|| unitData[activeUnit][17 + unitData[activeUnit][25]] == -1) {
				unitData[activeUnit][4] = 1;
				unitData[enemySlot][4] = 1;
				if (unitData[activeUnit][8] <= 0) {
					unitData[activeUnit][4] = 0;
				}
				if (unitData[enemySlot][8] <= 0) {
					unitData[enemySlot][4] = 0;
				}
				scrollView(graphics);
				drawUnits(graphics);
				screenMode = 29;
				if (activeUnit == 9) {
					screenMode = 30;
				}
				if (unitData[activeUnit][4] == 0) {
					attackKind = 1;
					screenMode = 3;
					actingIndex = 2;
					actors[actingIndex].resetPosition();
				}
				if (unitData[enemySlot][4] == 0) {
					attackKind = 2;
					// Defeating the target gives the charData2 column 9 value plus the level
					// difference (column 3). Otherwise the damage dealt plus the level difference
					// is added to actionCount. Example: 7 damage against level 5 from level 3 adds
					// 9.
					actionCount = charData2[unitData[enemySlot][0]][9] + unitData[enemySlot][3] - unitData[activeUnit][3];
					// The charData2 column 16 value is only used as a slot index when it is
					// between 0 and 3, which keeps it inside columns 17 to 20.
					if (charData2[unitData[enemySlot][0]][16] >= 0 && charData2[unitData[enemySlot][0]][16] < 4
							&& unitData[enemySlot][17 + charData2[unitData[enemySlot][0]][16]] != -1) {
						screenMode = 46;
						currentItem = unitData[enemySlot][17 + charData2[unitData[enemySlot][0]][16]];
						selectedLevel = unitData[enemySlot][21 + charData2[unitData[enemySlot][0]][16]];
						stateTimer = 0;
					}
				} else {
					actionCount += attackHits * attackLevel + unitData[enemySlot][3] - unitData[activeUnit][3];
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
				// A strike connects when randomInt(100) + attackBonusA reaches 100. A second roll
				// with attackBonusB raises it to triple damage.
				if (randomInt(100) + attackBonusA >= 100) {
					if (randomInt(100) + attackBonusB >= 100) {
						attackLevel = 3;
					} else {
						attackLevel = 1;
					}
					// In this flow captured is set by the attacker's hit. updateRound sets it on
					// the defender's counter instead.
					captured = true;
				} else {
					attackLevel = 0;
				}
				if (randomInt(100) + damageToSelf >= 100) {
					if (randomInt(100) + defendDamage >= 100) {
						critMultiplier = 3;
					} else {
						critMultiplier = 1;
					}
				} else {
					critMultiplier = 0;
				}
				// A queued defend takes precedence over a queued attack, and both flags are
				// cleared so each roll is consumed once.
				if (defendQueued == 1) {
					actionFlag = 2;
				} else if (attackQueued == 1) {
					actionFlag = 1;
				}
				defendQueued = 0;
				attackQueued = 0;
				canAttack = 0;
			}
			stateTimer = 0;
		}
		if (actionFlag == 1) {
			drawAttackPair(graphics, activeUnit, enemySlot);
		} else if (actionFlag == 2) {
			drawAttackPair(graphics, enemySlot, activeUnit);
		}
	}

	void drawMenu(Graphics graphics) {
		scrollView(graphics);
		// The box is centred on the 176x208 screen. With lineHeight 12 it is 66x46 at (55, 81).
		int boxW = 5 * lineHeight + 6;
		int boxH = 3 * lineHeight + 10;
		int boxX = (176 - boxW) / 2;
		int boxY = (208 - boxH) / 2;
		drawColorBox(graphics, boxX, boxY, boxW, boxH, 0);
		graphics.setColor(0, 0, 0);
		drawTextLine(graphics, 29, boxX + 3, boxY + 3, boxW - 6, 1);
		drawTextLine(graphics, 30, boxX + 3, boxY + 6 + lineHeight - 1, boxW - 6, 1);
		drawTextLine(graphics, 31, boxX + 3, boxY + 8 + 2 * lineHeight - 1, boxW - 6, 1);
		drawCursor(graphics, 176 / 2 - lineHeight / 2 - 18,
				5 + boxY + lineHeight + cursor * (lineHeight + 2) + (lineHeight - 12) / 2);
	}

	// 敌方回合的战斗：双方轮流出手并结算伤害
	void updateRound(Graphics graphics) {
		centerOnUnit(graphics, unitData[enemySlot][5], unitData[enemySlot][6]);
		if (stateTimer == 1) {
			// actionCount restarts at 0 for each exchange in this flow.
			actionCount = 0;
			drawUnitBars(graphics);
			unitData[activeUnit][4] = 2;
			unitData[enemySlot][4] = 2;
			if (actionFlag == 1) {
				unitData[enemySlot][8] -= attackHits * attackLevel;
				if (unitData[enemySlot][8] < 0) {
					unitData[enemySlot][8] = 0;
				}
				if (attackBonus == 2) {
					unitData[activeUnit][8] += attackHits * attackLevel;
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
			} else if (actionFlag == 2) {
				unitData[activeUnit][8] -= baseDamageAlt * critMultiplier;
				if (unitData[activeUnit][8] < 0) {
					unitData[activeUnit][8] = 0;
				}
				if (defenseBonus == 2) {
					unitData[enemySlot][8] += baseDamageAlt * critMultiplier;
				}
				if (unitData[enemySlot][8] > unitData[enemySlot][9]) {
					unitData[enemySlot][8] = unitData[enemySlot][9];
				}
				if (unitData[enemySlot][17 + unitData[enemySlot][25]] != 8) {
					unitData[enemySlot][21 + unitData[enemySlot][25]]--;
				}
				if (unitData[enemySlot][21 + unitData[enemySlot][25]] <= 0) {
					unitData[enemySlot][17 + unitData[enemySlot][25]] = -1;
					deadUnit = enemySlot;
				}
			}
		}
		drawUnits(graphics);
		if (stateTimer > 12) {
			if (actionFlag == 1) {
				if (unitData[enemySlot][8] > 0 && canAttack == 1) {
					actionFlag = 2;
					stateTimer = 0;
				} else {
					actionFlag = 0;
				}
			} else if (actionFlag == 2) {
				actionFlag = 0;
			}
		}
		if (actionFlag == 0) {
			if (attackQueued != 1 && defendQueued != 1 || unitData[activeUnit][8] <= 0 || unitData[enemySlot][8] <= 0
					|| unitData[enemySlot][17 + unitData[activeUnit][25]] == -1) {
				unitData[activeUnit][26] = 0;
				unitData[activeUnit][4] = 1;
				unitData[enemySlot][4] = 1;
				if (unitData[activeUnit][8] <= 0) {
					unitData[activeUnit][4] = 0;
				}
				if (unitData[enemySlot][8] <= 0) {
					unitData[enemySlot][4] = 0;
				}
				scrollView(graphics);
				drawUnits(graphics);
				if (unitData[enemySlot][7] == 0 && unitData[enemySlot][4] == 0) {
					attackKind = 3;
					screenMode = 3;
					actingIndex = 2;
					actors[actingIndex].resetPosition();
				} else {
					attackKind = 0;
					screenMode = 36;
					if (enemySlot == 9 && captured) {
						screenMode = 37;
					}
					if (unitData[activeUnit][7] == 2 && unitData[activeUnit][4] == 0
							|| unitData[enemySlot][7] == 2 && unitData[enemySlot][4] == 0) {
						attackKind = 4;
						actionCount = charData2[unitData[activeUnit][0]][9] + unitData[activeUnit][3]
								- unitData[enemySlot][3];
						if (charData2[unitData[activeUnit][0]][16] >= 0 && charData2[unitData[activeUnit][0]][16] < 4
								&& unitData[activeUnit][17 + charData2[unitData[activeUnit][0]][16]] != -1) {
							screenMode = 46;
							currentItem = unitData[activeUnit][17 + charData2[unitData[activeUnit][0]][16]];
							selectedLevel = unitData[activeUnit][21 + charData2[unitData[activeUnit][0]][16]];
							stateTimer = 0;
						}
					} else {
						// Here the gain comes from the counter damage baseDamageAlt *
						// critMultiplier.
						actionCount += baseDamageAlt * critMultiplier + unitData[activeUnit][3] - unitData[enemySlot][3];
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
				if (randomInt(100) + attackBonusA >= 100) {
					if (randomInt(100) + attackBonusB >= 100) {
						attackLevel = 3;
					} else {
						attackLevel = 1;
					}
				} else {
					attackLevel = 0;
				}
				if (randomInt(100) + damageToSelf >= 100) {
					if (randomInt(100) + defendDamage >= 100) {
						critMultiplier = 3;
					} else {
						critMultiplier = 1;
					}
					captured = true;
				} else {
					critMultiplier = 0;
				}
				if (defendQueued == 1) {
					actionFlag = 2;
				} else if (attackQueued == 1) {
					actionFlag = 1;
				}
				attackQueued = 0;
				defendQueued = 0;
				stateTimer = 0;
				canAttack = 0;
			}
		}
		if (actionFlag == 1) {
			drawAttackPair(graphics, activeUnit, enemySlot);
		} else if (actionFlag == 2) {
			drawAttackPair(graphics, enemySlot, activeUnit);
		}
		drawUnitBars(graphics);
		drawBackdrop(graphics);
	}

	// 数值条累加动画，满100时转入状态38
	void drawMoveAnimation(Graphics graphics) {
		// Units with index 25 or above, level 20 or above, or column 7 equal to 2 skip the bar and
		// gain nothing.
		if (enemySlot >= 25 || unitData[enemySlot][3] >= 20 || unitData[enemySlot][7] == 2) {
			if (attackKind == 4) {
				screenMode = 3;
				actingIndex = 2;
				actors[actingIndex].resetPosition();
			} else {
				advanceTurnTimer();
			}
		} else if (stateTimer <= actionCount / 5) {
			drawEnergyBar(graphics, (unitData[enemySlot][2] + stateTimer * 5) % 100);
		} else if (stateTimer < actionCount / 5 + 5) {
			drawEnergyBar(graphics, (unitData[enemySlot][2] + actionCount) % 100);
		} else if (stateTimer > actionCount / 5 + 5) {
			if (unitData[enemySlot][2] + actionCount >= 100) {
				screenMode = 38;
			} else if (attackKind == 4) {
				screenMode = 3;
				actingIndex = 2;
				actors[actingIndex].resetPosition();
			} else {
				advanceTurnTimer();
			}
			// The stored value wraps modulo 100, so it always fits the byte column.
			unitData[enemySlot][2] = (byte) ((unitData[enemySlot][2] + actionCount) % 100);
			stateTimer = 0;
		}
	}

	void drawDamageRoll(Graphics graphics) {
		if (stateTimer == 1) {
			captured = false;
			// The bound grows with level (column 3). At level 3, 29 is passed to randomInt and 1
			// is added to the result.
			lastRoll = randomInt(10 * unitData[activeUnit][3] - 1) + 1;
			// gameTimer2 accumulates every roll.
			gameTimer2 += lastRoll;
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
	void drawSkillAnimation(Graphics graphics) {
		if (stateTimer <= 5) {
			drawUnitCard(graphics, enemySlot, -1);
		} else if (stateTimer < 10) {
			if (stateTimer == 6) {
				unitData[enemySlot][3]++;
			}
			drawUnitCard(graphics, enemySlot, 8);
		} else if (stateTimer <= 30) {
			if ((stateTimer - 10) % 3 == 0) {
				// Each check rolls growth for stat (stateTimer - 10) / 3, from 0 to 6, using
				// charData2 columns 17 to 23 as the bonus and unitData columns 9 to 15 as the
				// stat. Stat 0 is capped at 80 and the others at 30.
				int roll = randomInt(100) + charData2[unitData[enemySlot][0]][17 + (stateTimer - 10) / 3] * 1;
				int statIndex = (stateTimer - 10) / 3;
				if (roll >= 100) {
					if (statIndex == 0 && unitData[enemySlot][9 + statIndex] < 80
							|| statIndex != 0 && unitData[enemySlot][9 + statIndex] < 30) {
						unitData[enemySlot][9 + statIndex]++;
						grownStat = statIndex;
					} else {
						grownStat = -1;
						// On a failed roll the timer jumps 2 ticks ahead, so the next stat is
						// checked on the very next tick. Only successful growths stay on screen
						// for 3 ticks.
						stateTimer += 2;
					}
				} else {
					grownStat = -1;
					stateTimer += 2;
				}
			}
			drawUnitCard(graphics, enemySlot, grownStat);
		} else {
			setUnitPosition(activeUnit, mapOffsetX + moveDX, mapOffsetY + moveDY);
			if (attackKind == 4) {
				screenMode = 3;
				actingIndex = 2;
				actors[actingIndex].resetPosition();
			} else {
				advanceTurnTimer();
			}
		}
	}

	void drawWalkFrame(Graphics graphics) {
		if (stateTimer >= 8) {
			if (stateTimer > 10) {
				drawCardSummary(graphics, cardIndex);
			}
		} else {
			// This is a four-frame 24x24 animation, two ticks per frame: ticks 1-2 use column 0
			// and 3-4 use column 24. The -4 offset centres it on the 16-pixel tile.
			drawClipped(graphics, backgroundImage, 24 * ((stateTimer - 1) / 2 % 4), 16, 24, 24,
					16 * (unitData[activeUnit][5] - baseX) + offsetX - 4,
					16 * (unitData[activeUnit][6] - baseY) + offsetY - 4);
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
			if (turnCount > 1) {
				// The previous actor's column 26 is cleared before the next one starts.
				unitData[enemyUnits[turnCount - 1]][26] = 0;
			}
			if (deadUnit >= 0) {
				selectAttackSlot(deadUnit);
				deadUnit = -1;
			}
			if (deadTarget >= 0) {
				selectAttackSlot(deadTarget);
				deadTarget = -1;
			}
			// enemyUnits[0] holds the count and unit ids start at index 1, so turnCount runs from
			// 1 to that count.
			if (enemyUnits[0] >= turnCount) {
				activeUnit = enemyUnits[turnCount];
			} else {
				activeUnit = -1;
			}
			if (activeUnit >= 0) {
				// 生命低于一半时使用回复道具50或51
				if (unitData[activeUnit][4] == 1 && unitData[activeUnit][8] < unitData[activeUnit][9] / 2) {
					for (int slot = 0; slot < 4; slot++) {
						cardIndex = unitData[activeUnit][17 + slot];
						if (cardIndex == 50 || cardIndex == 51) {
							if (cardIndex == 50) {
								unitData[activeUnit][8] += itemData[50][7];
							} else if (cardIndex == 51) {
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
					int startRow;
					int dist;
					// For unit 32 in group 7, gameTimer picks the arguments for pickStepToward,
					// and any pending attack is cancelled.
					if (gameTimer <= 2) {
						startRow = 0;
						dist = 5;
					} else if (gameTimer <= 6) {
						startRow = 7;
						dist = 0;
					} else {
						startRow = 11;
						dist = 2;
					}
					pickStepToward(graphics, 32, startRow, dist);
					pendingMove = -1;
				}
				tracePath(mapOffsetX, mapOffsetY, mapOffsetX + moveDX, mapOffsetY + moveDY);
				centerOnUnit(graphics, unitData[activeUnit][5], unitData[activeUnit][6]);
				drawUnits(graphics);
				drawSprite(graphics, (unitData[activeUnit][5] - baseX) * 16 + offsetX,
						(unitData[activeUnit][6] - baseY) * 16 + offsetY);
				unitData[activeUnit][4] = 2;
			} else {
				// 所有敌方单位行动完毕
				drawUnits(graphics);
				screenMode = 18;
				stateTimer = 0;
			}
		} else if (stateTimer > 2 * bestIndex) {
			stateTimer = 0;
			if (pendingMove != -1) {// 有攻击目标：移动后发起攻击
				unitData[activeUnit][4] = 1;
				screenMode = 35;
				enemySlot = pendingMove;
				setUnitPosition(activeUnit, mapOffsetX + moveDX, mapOffsetY + moveDY);
				centerOnUnit(graphics, unitData[enemySlot][5], unitData[enemySlot][6]);
				drawUnits(graphics);
				drawSprite(graphics, (unitData[activeUnit][5] - baseX) * 16 + offsetX,
						(unitData[activeUnit][6] - baseY) * 16 + offsetY);
				// The range check uses Manhattan distance on map columns 5 and 6.
				int distance = Math.abs(unitData[activeUnit][5] - unitData[enemySlot][5])
						+ Math.abs(unitData[activeUnit][6] - unitData[enemySlot][6]);
				for (int slot = 0; slot < 4; slot++) {
					byte itemId = unitData[activeUnit][17 + slot];
					// Item column 5 packs the usable range as two digits: tens is the minimum and
					// ones the maximum Manhattan distance, so 13 allows targets 1 to 3 tiles away.
					// Items 46 to 49 are never chosen here.
					if (itemId >= 0 && itemData[itemId][4] > 0 && canUseItem(activeUnit, itemId) && itemId != 46
							&& itemId != 47 && itemId != 48 && itemId != 49
							&& distance <= itemData[itemId][5] % 10 && distance >= itemData[itemId][5] / 10
							&& unitData[activeUnit][25] != slot) {
						int col4 = 0;
						int col5 = 0;
						byte savedItem = unitData[activeUnit][17];
						byte savedCount = unitData[activeUnit][21];
						// A qualifying item is swapped into slot 0 and equipped. Every later
						// qualifying slot swaps with slot 0 again, so the last one that passes the
						// checks is the one used.
						unitData[activeUnit][17] = unitData[activeUnit][17 + slot];
						unitData[activeUnit][21] = unitData[activeUnit][21 + slot];
						unitData[activeUnit][17 + slot] = (byte) savedItem;
						unitData[activeUnit][21 + slot] = (byte) savedCount;
						unitData[activeUnit][25] = 0;
					}
				}
				computeCombat(activeUnit, unitData[activeUnit][17 + unitData[activeUnit][25]], enemySlot,
						unitData[enemySlot][17 + unitData[enemySlot][25]]);
				actionFlag = 1;
				// The threshold matches the >= 100 test in updateBattle and updateRound:
				// randomInt(100) + 1 + bonus > 100 is the same condition as randomInt(100) + bonus
				// >= 100.
				if (randomInt(100) + 1 + attackBonusA > 100) {
					if (randomInt(100) + 1 + attackBonusB > 100) {
						attackLevel = 3;
					} else {
						attackLevel = 1;
					}
				} else {
					attackLevel = 0;
				}
				if (randomInt(100) + 1 + damageToSelf > 100) {
					if (randomInt(100) + 1 + defendDamage > 100) {
						critMultiplier = 3;
					} else {
						critMultiplier = 1;
					}
				} else {
					critMultiplier = 0;
				}
			} else {
				unitData[activeUnit][4] = 1;
				setUnitPosition(activeUnit, mapOffsetX + moveDX, mapOffsetY + moveDY);
				drawSprite(graphics, (unitData[activeUnit][5] - baseX) * 16 + offsetX,
						(unitData[activeUnit][6] - baseY) * 16 + offsetY);
				unitData[activeUnit][26] = 0;
				advanceTurnTimer();
				drawUnits(graphics);
			}
		} else {
			centerOnUnit(graphics, unitData[activeUnit][5], unitData[activeUnit][6]);
			drawUnits(graphics);
			drawTeamMarker(graphics, unitData[activeUnit][7]);
		}
	}

	// 敌方回合开始的提示，结束后选出第一个行动单位
	void drawResultScreen(Graphics graphics) {
		if (stateTimer != 1) {
			if (stateTimer < 14) {
				scrollView(graphics);
				drawUnits(graphics);
				drawPlayerBanner(graphics, 2);
				drawTurnPanel(graphics, 2, gameTimer);
			} else {
				scrollView(graphics);
				drawUnits(graphics);
				drawPlayerBanner(graphics, 2);
				drawTurnPanel(graphics, 4, gameTimer);
				// After 14 ticks the enemy list is rebuilt and the turn starts from its first
				// entry, or -1 if it is empty.
				screenMode = 34;
				collectUnits();
				turnCount = 1;
				if (enemyUnits[0] >= turnCount) {
					activeUnit = enemyUnits[turnCount];
				} else {
					activeUnit = -1;
				}
				beginTurn();
			}
		} else {
			scrollView(graphics);
			drawUnits(graphics);
			drawPlayerBanner(graphics, 2);
			drawTurnPanel(graphics, 2, gameTimer);
		}
	}

	void drawCounterAnimation(Graphics graphics) {
		// This mirrors drawMoveAnimation for the active unit. A full bar switches to mode 31.
		if (activeUnit >= 25 || unitData[activeUnit][3] >= 20 || unitData[activeUnit][7] == 2) {
			if (attackKind == 2) {
				actingIndex = 2;
			} else {
				actingIndex = 1;
			}
			screenMode = 3;
			actors[actingIndex].resetPosition();
		} else if (stateTimer <= actionCount / 5) {
			drawEnergyBar(graphics, (unitData[activeUnit][2] + stateTimer * 5) % 100);
		} else if (stateTimer < actionCount / 5 + 5) {
			drawEnergyBar(graphics, (unitData[activeUnit][2] + actionCount) % 100);
		} else if (stateTimer > actionCount / 5 + 5) {
			if (unitData[activeUnit][2] + actionCount >= 100) {
				screenMode = 31;
			} else {
				if (attackKind == 2) {
					actingIndex = 2;
				} else {
					actingIndex = 1;
				}
				screenMode = 3;
				actors[actingIndex].resetPosition();
			}
			unitData[activeUnit][2] = (byte) ((unitData[activeUnit][2] + actionCount) % 100);
			stateTimer = 0;
		}
	}

	void drawRollBox(Graphics graphics) {
		if (stateTimer == 1) {
			lastRoll = randomInt(10 * unitData[enemySlot][3] - 1) + 1;
			gameTimer2 += lastRoll;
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
		if (gameState == 1 || gameState == 2) {
			drawCharacterCard(graphics, cursor);
		} else if (gameState == 3 || gameState == 4 || gameState == 5) {
			graphics.setColor(0x000000);
			graphics.fillRect(0, 0, 176, 208);
			// Entries in cardIndex2 start at index 1.
			drawCharacterCard(graphics, cardIndex2[1 + menuIndex2]);
			activeUnit = cardIndex2[1 + menuIndex2];
		}
	}

	void drawHitResult(Graphics graphics) {

		scrollView(graphics);
		drawUnits(graphics);
		if (stateTimer < 8) {
			if (damageDealt == 0) {
				drawClipped(graphics, backgroundImage, 24 * ((stateTimer - 1) / 2 % 4), 16, 24, 24,
						16 * (unitData[activeUnit][5] - baseX) + offsetX - 4,
						16 * (unitData[activeUnit][6] - baseY) + offsetY - 4);
			} else {
				drawClipped(graphics, backgroundImage, 24 * ((stateTimer - 1) / 2 % 4), 16, 24, 24,
						16 * (unitData[enemySlot][5] - baseX) + offsetX - 4,
						16 * (unitData[enemySlot][6] - baseY) + offsetY - 4);
			}
		} else if (stateTimer > 10) {
			// Items whose column 6 is 20 skip the summary and switch to mode 33.
			if (itemData[cardIndex][6] != 20) {
				if (damageDealt == 0) {
					drawCardSummary(graphics, cardIndex);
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
			screenMode = 3;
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

}
