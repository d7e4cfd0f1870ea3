import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas extends GameCanvas implements Runnable {

  private static final byte FRAME_DELAY = 39;
  private static final byte ITEM_SPELL = 45;

  /**
   * 262144 is 1 << 18.
   */
  public static final int FLAG_MOVE = 262144;
  private byte screenMode;
  private int stateTimer;
  private int frameCounter;
  /**
   * A 20 by 20 grid of offsets around the unit, with the centre at index 200.
   */
  private UnitState[] cells = new UnitState[400];
  private Image iconSheet;
  private byte[][] terrainCosts = new byte[135][8];

  private byte[][] charData = new byte[30][14];

  private byte[][] charData2 = new byte[120][25];

  private byte[][] itemData = new byte[70][18];

  private byte[][] unitData = new byte[120][32];

  /**
   * Holds a terrain id per tile, used as a terrainCosts row: column 1 is subtracted from damage,
   * column 2 from the percentages, and column 3 is regained each turn.
   */
  private short[][] mapGrid = new short[32][32];

  private short[] cooldowns = new short[20];

  private int mapHeight;

  private byte currentGroup = 0;
  private byte moveCost;
  private ScriptReader gameState;
  private int hudX;
  private int bestIndex;
  private int mapWidth2;
  private int mapHeight2;
  private int baseX;
  private int baseY;
  private int lastOffsetX2;
  private int lastOffsetY;
  private int offsetX;
  private int offsetY;
  private int cursor;
  private int turnPhase;
  private int gameTimer;
  private int mapOffsetX;
  private int mapOffsetY;
  public int activeUnit;
  public int enemySlot;
  public int sceneCount;
  private int minRange;
  private int maxRange;
  private int pendingMove;
  private int moveDX;
  private int moveDY;
  private int turnCount;
  private Image menuSheet;

  private void drawItemMenu(Graphics g, int cursor) {
    if (spriteSheet == null) spriteSheet = loadImage("/res/images/item.png");
    int x = 45;
    int y = 63;

    drawColorBox(g, x, y, 85, 71, 1);
    int count = 0;
    for (int i = 0; i <= 3; i++) {
      // Slots 17 to 20 hold item ids, with negative meaning empty; 21 to 24 hold the numbers drawn
      // beside them, and 25 is the selected slot.
      if (unitData[activeUnit][17 + i] >= 0) {
        drawClipped(g, spriteSheet, 16 * itemData[unitData[activeUnit][17 + i]][1], 0, 16, 16, x + 2, y + 17 * count + 2);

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
    drawCursor(g, x - 10, y + 17 * cursor + 3);
  }

  void findPathTo(Graphics g, int targetUnit, int mode) {
    pendingMove = -1;
    mapOffsetX = unitData[targetUnit][5];
    mapOffsetY = unitData[targetUnit][6];
    moveDX = 0;
    moveDY = 0;
    activeUnit = targetUnit;
    int[][] candidates = new int[200][2]; 
    int count = 0;
    moveCost = charData[unitData[activeUnit][1]][4];
    computeMoveRange();
    for (int i = 0; i < 400; i++) {
      // A stand cell must be reached by computeMoveRange (timer not negative) and not held by a
      // unit; index 200, the unit's own tile, is exempt.
      if (cells[i].timer < 0 || blockAt(mapOffsetX + cells[i].mode, mapOffsetY + cells[i].phase) != -1 && i != 200)
        continue;
      for (int x = -maxRange; x <= maxRange; x++) {
        for (int y = -maxRange; y <= maxRange; y++) {
          int j;
          // A target must lie within minRange..maxRange Manhattan distance and have [4] equal to
          // 1, and either this unit is side 2 and the target is not, or this unit is side 1 and
          // the target is side 2.
          if (Math.abs(x) + Math.abs(y) > maxRange
            || Math.abs(x) + Math.abs(y) < minRange
            || (j = blockAt(mapOffsetX + cells[i].mode + x, mapOffsetY + cells[i].phase + y)) == -1
            || (unitData[targetUnit][7] != 2 || unitData[j][7] == 2) && (unitData[targetUnit][7] != 1 || unitData[j][7] != 2)
            || unitData[j][4] != 1)
            continue;
          // cell index encodes the offset from the centre cell 200 as dx * 20 + dy
          if (mode == 1 && j == 0) {
            moveDY = i % 20;
            if (Math.abs(moveDY) > 10) {
              moveDY -= 20;
            }
            moveDX = (i - 200 - moveDY) / 20;
            pendingMove = j;
            candidates[count][0] = i;
            candidates[count][1] = j;
            count++;
          }
          // Any mode records the first target found.
          if (pendingMove == -1) {
            moveDY = i % 20;
            if (Math.abs(moveDY) > 10) {
              moveDY -= 20;
            }
            moveDX = (i - 200 - moveDY) / 20;
            pendingMove = j;
            // Decodes a cell index into offsets from the centre cell. For example, 221 gives dy 1
            // and dx (221 - 200 - 1) / 20 = 1, while 179 gives 19, which exceeds 10 and becomes dy
            // -1, then dx (179 - 200 + 1) / 20 = -1.
            candidates[count][0] = i;
            candidates[count][1] = j;
            count++;
          }
          // Mode 0 keeps overwriting, so the last target in scan order wins. Mode 1 stops
          // overwriting once pendingMove is 0, so unit 0 wins whenever it is in reach.
          if (mode != 0 && (mode != 1 || pendingMove <= 0))
            continue;
          moveDY = i % 20;
          if (Math.abs(moveDY) > 10) {
            moveDY -= 20;
          }
          moveDX = (i - 200 - moveDY) / 20;
          pendingMove = j;
          candidates[count][0] = i;
          candidates[count][1] = j;
          count++;
        }

      }

    }

    // Among the stand cells recorded for the chosen target, keeps the one with the smallest
    // Manhattan offset, so the unit moves no further than needed.
    for (int k = 0; k < count; k++) {
      if (candidates[k][1] == pendingMove) {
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

  private void moveTowardTarget(Graphics g, int targetUnit) {
    int nearest = -1;
    pendingMove = -1;
    mapOffsetX = unitData[targetUnit][5];
    mapOffsetY = unitData[targetUnit][6];
    moveDX = 0;
    moveDY = 0;
    activeUnit = targetUnit;
    findPathTo(g, targetUnit, 0);
    if (pendingMove != -1) {
      return;
    }

    int bestDist = 255;
    // bestDist starts at 255, above any distance on the 32 by 32 grid. nearest stays -1 only when
    // there are no friendly units.
    for (int i = 1; i <= friendlyUnits[0]; i++) {
      if (Math.abs(mapOffsetX - unitData[friendlyUnits[i]][5])
        + Math.abs(mapOffsetY - unitData[friendlyUnits[i]][6])
        < bestDist) {
        bestDist = Math.abs(mapOffsetX - unitData[friendlyUnits[i]][5]) 
          + Math.abs(mapOffsetY - unitData[friendlyUnits[i]][6]);
        nearest = i;
      }
    }
    if (nearest <= 0) return;
    pickStepToward(g, targetUnit, unitData[friendlyUnits[nearest]][5], unitData[friendlyUnits[nearest]][6]);
  }

  /**
   * Greedily takes the free reachable cell closest to the target, counting only cells strictly
   * closer than the current tile. If there is none, moveDX and moveDY stay 0.
   */
  private void pickStepToward(Graphics g, int targetUnit, int targetX, int targetY) {
    mapOffsetX = unitData[targetUnit][5];
    mapOffsetY = unitData[targetUnit][6];
    moveDX = 0;
    moveDY = 0;
    int bestDist = Math.abs(mapOffsetX - targetX) + Math.abs(mapOffsetY - targetY);
    activeUnit = targetUnit;
    moveCost = charData[unitData[activeUnit][1]][4];
    computeMoveRange();

    for (int i = 0; i < 400; i++) {
      if (cells[i].timer < 0 || blockAt(mapOffsetX + cells[i].mode, mapOffsetY + cells[i].phase) != -1 ||
          Math.abs(mapOffsetX + cells[i].mode - targetX) + Math.abs(mapOffsetY + cells[i].phase - targetY) >= bestDist) {
        continue;
      }
      bestDist = Math.abs(mapOffsetX + cells[i].mode - targetX)
               + Math.abs(mapOffsetY + cells[i].phase - targetY);

      moveDY = i % 20;
      if (Math.abs(moveDY) > 10) {
        moveDY -= 20;
      }
      moveDX = (i - 200 - moveDY) / 20;
    }
  }

  void handleAction(Graphics g, int targetUnit, int behavior) {
    switch (behavior) {
      case 0: 
        moveDX = 0;
        moveDY = 0;
        mapOffsetX = unitData[activeUnit][5];
        mapOffsetY = unitData[activeUnit][6];
        pendingMove = -1;
        bestIndex = 0;
        break;
      case 1: 
        moveTowardTarget(g, targetUnit);
        break;
      case 2: 
        findPathTo(g, targetUnit, 0);
        break;
      case 3: 
        computeAttackRange(targetUnit);
        break;
      case 4: 
        pickStepToward(g, targetUnit, unitData[0][5], unitData[0][6]);
        findPathTo(g, targetUnit, 1);
        break;
      case 5: 
        // Steps toward (0, 0) and clears pendingMove, so no attack follows.
        pickStepToward(g, targetUnit, 0, 0);
        pendingMove = -1;
        break;
      case 6: 
        pickStepToward(g, targetUnit, 0, 0);
        findPathTo(g, targetUnit, 0);
        break;
    }
  }

  void computeAttackRange(int targetUnit) {
    pendingMove = -1;
    mapOffsetX = unitData[targetUnit][5];
    mapOffsetY = unitData[targetUnit][6];
    moveDX = 0;
    moveDY = 0;
    activeUnit = targetUnit;
    minRange = 0;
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
          || (i = blockAt(mapOffsetX + x, mapOffsetY + y)) == -1
          || (unitData[targetUnit][7] != 2 || unitData[i][7] == 2) && (unitData[targetUnit][7] != 1 || unitData[i][7] != 2)
          || unitData[i][4] != 1) {
          continue;
        }
        // canOccupy always returns true, so the last qualifying unit in scan order becomes
        // pendingMove; it stays -1 if none qualifies.
        if (!canOccupy(i, pendingMove)) {
          continue;
        }
        pendingMove = i;
      }
    }
  }
  private int canAttack;
  private int attackQueued;
  private int attackBonus;
  private int attackBonusA;
  private int playerMarkA;
  private int damageToSelf;
  private int defendDamage;
  private int critMultiplier;
  private int terrainRange;
  private int defendQueued;
  private int defenseBonus;
  private int playerMarkB;
  private int attackHits;
  private int baseDamageAlt;
  private int attackBonusB;
  private int attackLevel;

  void computeCombat(int targetUnit, int attackerItem, int attackerUnit, int targetItem) {
    attackBonus = 0;
    defenseBonus = 0;
    playerMarkB = 0;
    playerMarkA = 0;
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
      // Codes 12 to 15 match when the code minus 12 equals the wielder's charData[..][2]; flag 1
      // triples the code 8 value below.
      if (itemData[attackerItem][6 + 2 * i] >= 12 && itemData[attackerItem][6 + 2 * i] <= 15 &&
            itemData[attackerItem][6 + 2 * i] - 12 == charData[unitData[attackerUnit][1]][2]) {
        attackBonus = 1;
      }

      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] >= 12 && itemData[targetItem][6 + 2 * i] <= 15 &&
            itemData[targetItem][6 + 2 * i] - 12 == charData[unitData[targetUnit][1]][2]) {
        defenseBonus = 1;
      }

      if (itemData[attackerItem][6 + 2 * i] == 16) {
        attackBonus = 2;
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 16) {
        defenseBonus = 2;
      }
      if (itemData[attackerItem][6 + 2 * i] == 17) {
        attackBonus = 4;
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 17) {
        defenseBonus = 4;
      }
      if (itemData[attackerItem][6 + 2 * i] == 18) {
        attackBonus = 3;
      }
      if (targetItem >= 0 && itemData[targetItem][6 + 2 * i] == 18) {
        defenseBonus = 3;
      }
    }
    terrainRange = 0;
    if (targetItem >= 0) {
      terrainRange = itemData[targetItem][5];
    }
    byte defenseA = unitData[attackerUnit][14];
    // Item types 8 and 9 subtract stat 15 instead of stat 14; for other types, flag 3 drops the
    // subtracted stat to 0.
    if (itemData[attackerItem][2] == 8 || itemData[attackerItem][2] == 9) {
      defenseA = unitData[attackerUnit][15];
    } else if (attackBonus == 3) {
      defenseA = 0;
    }
    if (attackBonus == 1) {
      atkBonusB *= 3;
    }
    if (defenseBonus == 1) {
      targetAtkBonus *= 3;
    }
    attackHits = atkBonusB + unitData[targetUnit][10] - defenseA - terrainCosts[mapGrid[unitData[attackerUnit][5]][unitData[attackerUnit][6]]][1];
    byte defenseB = unitData[targetUnit][14];
    if (targetItem >= 0 && (itemData[targetItem][2] == 8 || itemData[targetItem][2] == 9)) {
      defenseB = unitData[targetUnit][15];
    } else if (defenseBonus == 3) {
      defenseB = 0;
    }
    baseDamageAlt = targetAtkBonus + unitData[attackerUnit][10] - defenseB - terrainCosts[mapGrid[unitData[targetUnit][5]][unitData[targetUnit][6]]][1];
    attackBonusB = powerA + (unitData[targetUnit][11] + unitData[targetUnit][12]) * 2 
                 - unitData[attackerUnit][11] * 2 - unitData[attackerUnit][13]
                 - terrainCosts[mapGrid[unitData[attackerUnit][5]][unitData[attackerUnit][6]]][2] - guardB;
    damageToSelf = powerB + (unitData[attackerUnit][11] + unitData[attackerUnit][12]) * 2 
                 - unitData[targetUnit][11] * 2 - unitData[targetUnit][13]
                 - terrainCosts[mapGrid[unitData[targetUnit][5]][unitData[targetUnit][6]]][2] - guardA;
    attackBonusA = reachA + unitData[targetUnit][12] / 2 - unitData[attackerUnit][13];
    defendDamage = reachB + unitData[attackerUnit][12] / 2 - unitData[targetUnit][13];

    // The type triangle is 2/3 over 6/7, 6/7 over 4/5 and 4/5 over 2/3. playerMarkA is set when
    // attackerItem wins and playerMarkB when targetItem wins; each item has one type, so at most
    // one is set.
    if (targetItem >= 0 && (itemData[attackerItem][2] == 2 || itemData[attackerItem][2] == 3) &&
          (itemData[targetItem][2] == 6 || itemData[targetItem][2] == 7)) {
      playerMarkA = 1;
    }
    if (targetItem >= 0 && (itemData[attackerItem][2] == 6 || itemData[attackerItem][2] == 7) &&
          (itemData[targetItem][2] == 4 || itemData[targetItem][2] == 5)) {
      playerMarkA = 1;
    }
    if (targetItem >= 0 && (itemData[attackerItem][2] == 4 || itemData[attackerItem][2] == 5) &&
          (itemData[targetItem][2] == 2 || itemData[targetItem][2] == 3)) {
      playerMarkA = 1;
    }
    if (targetItem >= 0 && (itemData[targetItem][2] == 2 || itemData[targetItem][2] == 3) &&
            (itemData[attackerItem][2] == 6 || itemData[attackerItem][2] == 7)) {
      playerMarkB = 1;
    }
    if (targetItem >= 0 && (itemData[targetItem][2] == 6 || itemData[targetItem][2] == 7) &&
            (itemData[attackerItem][2] == 4 || itemData[attackerItem][2] == 5)) {
      playerMarkB = 1;
    }
    if (targetItem >= 0 && (itemData[targetItem][2] == 4 || itemData[targetItem][2] == 5)
          && (itemData[attackerItem][2] == 2 || itemData[attackerItem][2] == 3)) {
      playerMarkB = 1;
    }
    // The winning side gains 15 on its percentage and 1 on its damage, and the losing side loses
    // the same.
    if (playerMarkA == 1) {
      attackBonusB += 15;
      attackHits++;
      damageToSelf -= 15;
      baseDamageAlt--;
    }
    if (playerMarkB == 1) {
      damageToSelf += 15;
      baseDamageAlt++;
      attackBonusB -= 15;
      attackHits--;
    }
    // Damage never drops below 0, and the two percentage values stay within 0..100.
    attackHits = attackHits >= 0 ? attackHits : 0;
    baseDamageAlt = baseDamageAlt >= 0 ? baseDamageAlt : 0;
    attackBonusB = attackBonusB >= 0 ? attackBonusB : 0;
    attackBonusB = attackBonusB <= 100 ? attackBonusB : 100;
    damageToSelf = damageToSelf >= 0 ? damageToSelf : 0;
    damageToSelf = damageToSelf <= 100 ? damageToSelf : 100;
    attackBonusA = attackBonusA >= 0 ? attackBonusA : 0;
    defendDamage = defendDamage >= 0 ? defendDamage : 0;
    if (attackLevel == 3 && attackHits == 0) {
      attackLevel = 1;
    }
    if (critMultiplier == 3 && baseDamageAlt == 0) {
      critMultiplier = 1;
    }
    canAttack = 0;
    int distance = Math.abs(unitData[targetUnit][5] - unitData[attackerUnit][5]) + Math.abs(unitData[targetUnit][6] - unitData[attackerUnit][6]);
    // A counter needs the distance inside targetItem's packed range, so 12 allows distances 1 and
    // 2. Items 46 to 49 never counter.
    if (distance <= terrainRange % 10 && distance >= terrainRange / 10 && targetItem >= 0
          && itemData[targetItem][4] > 0 && canUseItem(attackerUnit, targetItem) && targetItem != 46
          && targetItem != 47 && targetItem != 48 && targetItem != 49) {
      canAttack = 1;
    }
    attackQueued = 0;
    defendQueued = 0;
    // Reads activeUnit and enemySlot, not the parameters; a lead of 4 or more in stat 11 queues an
    // extra action for that side.
    if (unitData[activeUnit][11] - unitData[enemySlot][11] >= 4) {
      attackQueued = 1;
    }
    if (unitData[enemySlot][11] - unitData[activeUnit][11] >= 4) {
      defendQueued = 1;
    }
    // Without a counter, every result on the targetItem side is zeroed.
    if (canAttack == 0) {
      defendQueued = 0;
      critMultiplier = 0;
      defendDamage = 0;
      damageToSelf = 0;
      baseDamageAlt = 0;
    }
    // Unit 1 takes damage only from item 8, and that damage is halved by integer division (7
    // becomes 3); any other item deals it nothing.
    if (targetItem == 8 && targetUnit == 1) {
      baseDamageAlt /= 2;
    } else if (targetItem != 8 && targetUnit == 1 && baseDamageAlt > 0) {
      baseDamageAlt = 0;
    }
    if (attackerItem == 8 && attackerUnit == 1) {
      attackHits /= 2;
      return;
    }
    if (attackerItem != 8 && attackerUnit == 1 && attackHits > 0) {
      attackHits = 0;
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
    turnCount++;
    // enemyUnits keeps its count at index 0 and is 1-based, so turnCount steps through every enemy
    // before the mode changes.
    if (enemyUnits[0] >= turnCount) {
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
      // This check runs before gameTimer is incremented below, and a counter holding 0 never
      // fires. Only the first 10 of the 15 counters are checked.
      if (counters[i][0] > 0 && counters[i][0] == gameTimer) {
        unlocked[counters[i][1]] = true;
      }
    }
    for (int i = 0; i < sceneCount; i++) {
      unitData[i][26] = 1;
    }
    for (int i = 0; i < sceneCount; i++) {
      byte regen;
      // Only active side-2 units on terrain with a positive column 3 regain that amount of [8],
      // capped at [9].
      if (unitData[i][4] == 1 && unitData[i][7] == 2
        && (regen = terrainCosts[mapGrid[unitData[i][5]][unitData[i][6]]][3]) > 0) {
        unitData[i][8] += regen;
        if (unitData[i][8] > unitData[i][9]) {
          unitData[i][8] = unitData[i][9];
        }
      }
    }

    gameTimer++;
    stateTimer = 0;
    turnPhase = 1;
    cooldowns[0] = 0;
    lastOffsetX2 = baseX;
    lastOffsetY = baseY;
  }

  private boolean[] unlocked = new boolean[50];
  private int[][] counters = new int[15][2];
  private boolean adjacentEnemy;
  private boolean enemyInRange;
  private boolean canMove;
  private int[] actionQueue = new int[10];
  private int[] friendlyUnits = new int[20];
  private int[] enemyUnits = new int[60];
  private int frameIndex;
  private Image spriteSheet;

  void collectUnits() {
    friendlyUnits[0] = 0;
    enemyUnits[0] = 0;
    // Index 0 of each list holds the count, and entries start at 1. Scanning downward stores units
    // in descending index order. Side 0 goes to friendlyUnits and any other side to enemyUnits.
    for (int i = sceneCount - 1; i >= 0; i--) {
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
    int selection = cursor;
    int x1;
    // The box opens right of the tile unless within 3 columns of the right edge, and below unless
    // within 5 rows of the bottom; it is then clamped to the top of the view.
    if (mapWidth2 / 16 - col > 3) {
      x1 = col * 16 + 28 + offsetX;
    } else {
      x1 = 16 * col - 35 + offsetX;
    }
    int y1;
    if (mapHeight2 / 16 - row > 5) {
      y1 = row * 16 + offsetY;
    } else {
      y1 = 16 * row + 16 - 88 + offsetY;
    }
    if (y1 < offsetY) {
      y1 = offsetY;
    }
    // 88 pixels fit six 14-pixel rows plus a margin, and each hidden entry removes one row.
    int h = 88;
    if (!adjacentEnemy)
      h -= 14;
    if (!enemyInRange)
      h -= 14;
    if (!canMove)
      h -= 14;
    drawColorBox(graphics, x1, y1, 33, h, 1);
    int count = 0;
    for (int i = 0; i < 6; i++) {
      if (i == 0 && !adjacentEnemy
        || i == 1 && !enemyInRange
        || i == 3 && !canMove) {
        continue;
      }
      // selection and the label column are both taken from i, not from the packed row count, so
      // hidden entries keep their numbers.
      if (selection == i) {
        graphics.setColor(143, 224, 244);
        graphics.fillRect(x1 + 3, y1 + 14 * count + 7, 28, 6);
        drawCursor(graphics, x1 - 10, y1 + 14 * count + 3);
      }

      drawClipped(graphics, menuSheet, 208 + i * 26, 0, 26, 13, x1 + 4, y1 + 14 * count + 3);
      count++;
    }

  }

  void drawMoveAnim(Graphics g, int targetUnit) {
    // Each tile takes two frames: stateTimer 1 and 2 use step bestIndex, and 3 and 4 use bestIndex
    // - 1, walking actionQueue toward index 0. The stored coordinate changes on even frames, after
    // the 8-pixel half step.
    int step = bestIndex - (stateTimer - 1) / 2;
    // With the dx * 20 + dy encoding, a difference of 20 between path cells is one tile in x and a
    // difference of 1 is one tile in y.
    if (actionQueue[step - 1] - actionQueue[step] == 20) {
      drawUnitSprite(g, targetUnit, 16 * (mapOffsetX + cells[actionQueue[step]].mode - baseX) - charData[unitData[activeUnit][1]][7] + offsetX + 8 + (stateTimer - 1) % 2 * 8, 16 *
          (mapOffsetY + cells[actionQueue[step]].phase - baseY) + offsetY - 8, 24 * (4 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][5]++;
      }
    } else if (actionQueue[step - 1] - actionQueue[step] == -20) {
      drawUnitSprite(g, targetUnit, 16 * (mapOffsetX + cells[actionQueue[step]].mode - baseX) - charData[unitData[activeUnit][1]][8] + offsetX - 8 - (stateTimer - 1) % 2 * 8, 16 *
          (mapOffsetY + cells[actionQueue[step]].phase - baseY) + offsetY - 8, 24 * (6 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][5]--;
      }
    } else if (actionQueue[step - 1] - actionQueue[step] == 1) {
      drawUnitSprite(g, targetUnit, 16 * (mapOffsetX + cells[actionQueue[step]].mode - baseX) - charData[unitData[activeUnit][1]][6] + offsetX, 16 *
          (mapOffsetY + cells[actionQueue[step]].phase - baseY) + offsetY - 8 + 8 + (stateTimer - 1) % 2 * 8, 24 * (2 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
      if (stateTimer % 2 == 0) {
        unitData[activeUnit][6]++;
      }
    } else if (actionQueue[step - 1] - actionQueue[step] == -1) {
      drawUnitSprite(g, targetUnit, 16 * (mapOffsetX + cells[actionQueue[step]].mode - baseX) - charData[unitData[activeUnit][1]][9] + offsetX, 16 *
          (mapOffsetY + cells[actionQueue[step]].phase - baseY) + offsetY - 8 - 8 - (stateTimer - 1) % 2 * 8, 24 * (8 + (stateTimer - 1) % 2), unitData[activeUnit][1] * 24);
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
        g.drawRect(offsetX + 16 * (13 - baseX) + 1, offsetY + 16 * (3 - baseY) + 1, 14, 14);
      }

    } else if (unlocked[4] && screenMode == 22 && frameCounter % 5 < 2) {
      g.setColor(255, 255, 255);
      g.drawRect(offsetX + 16 * (10 - baseX) + 1, offsetY + 16 * (3 - baseY) + 1, 14, 14);
    }
  }
}
