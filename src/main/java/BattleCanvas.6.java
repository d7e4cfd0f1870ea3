import java.io.InputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public class BattleCanvas
    extends GameCanvas
    implements Runnable {
  private static final byte CURSOR_MAX_ROW = 5;
  private static final byte MODE_TITLE = 8;
  private static final byte MODE_ONE = 1;
  private static final byte MAX_STEP = 13;
  private static final byte MODE_LEVEL = 29;
  public static final int FLAG_MOVE = 0x40000;
  public static final int FLAG_ATTACK = 0x80000;
  static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL,
                                      Font.STYLE_PLAIN,
                                      Font.SIZE_SMALL);
  public int previousKeys = 0;
  public int pressedKeys = 0;
  private int lineHeight;
  private byte nextState;
  private byte mode;
  private byte pressCount;
  private int stateTimer;
  private int frameCounter;
  private int menuSelection;
  private UnitState[] cells = new UnitState[400];
  private Image buttonSheet;
  private Image iconSheet;
  private Image titleImage;
  private Image backgroundImage2;
  private Image digitImage;
  private Image nameImage;
  private Image auxImage;
  private Image diagImage;
  private byte[][] charData = new byte[30][14];
  private byte[][] charData2 = new byte[120][25];
  private byte[][] pathData = new byte[70][18];
  private byte[][] unitData = new byte[120][32];
  private short[][] mapRect = new short[32][32];
  private short cachedStyle;
  private short[] groupData = new short[20];
  private boolean introDone;
  private String message;
  private int mapWidth;
  private int mapHeight;
  private byte currentGroup = 0;
  private byte moveCost;
  private byte[] pendingOps = new byte[4];
  private ScriptReader gameState;
  private boolean loaded;
  private int hudX;
  private byte frameOffset;
  private short effectX;
  private short effectY;
  private ScriptPlayer[] actors = new ScriptPlayer[5];
  private TextResource textTable;
  private int menuChoice;
  private int[][] effectSlots = new int[20][7];
  private int cameraX;
  private int cameraY;
  private int cursorX;
  private int cursorY;
  private int baseX;
  private int baseY;
  private int turn;
  private int commandCount;
  private int page1;
  private int cursor;
  private int cursorIndex;
  private int lives;
  public int activeUnit;
  public int playerMarkA;
  private int score;
  private int gameTimer;
  private int renderOffset;
  private int stepCount;
  private int animSlot;
  private int actingIndex;
  private int[][] counters = new int[15][2];
  private byte[] cardIndex2 = new byte[25];
  private boolean[] eventFlags = new boolean[25];
  private boolean[] doneFlags = new boolean[25];
  private int attackKind;
  private int messageLength;
  private int cycleCount;
  private int frameIndex;
  private int page2;
  private Image fightBarImage;
  byte[] buffer = new byte[5];
  Image backgroundImage;
  Image bgImage;
  private Image spriteSheet;
  private Image charSheet;
  private Image wordSheet;
  private static int[] palette;

  void playAnimation(Graphics g2) {
    if (stateTimer <= 5) {
      drawUnitCard(g2, activeUnit, -1);
    }

    else if (stateTimer < 10) {
      if (stateTimer == 6) {
        // This runs on tick 6 only, so column 3 grows exactly once per playback.
        unitData[activeUnit][3]++;
      }
      drawUnitCard(g2, activeUnit, 8);
    }

    else if (stateTimer <= 30) {
      if ( (stateTimer - 10) % 3 == 0) {
        // Rolls happen only on ticks 10, 13, ..., 28, so k = (stateTimer-10)/3 runs 0..6. It pairs
        // stat column 9+k with growth chance charData2 column 17+k. Between rolls, animSlot keeps
        // its last value.
        if (randomInt(100) +
            charData2[unitData[activeUnit][0]][17 + (stateTimer - 10) / 3] * 1
            >= 100) {
          // Stat column 9 stops growing at 80 and columns 10..15 at 30. A capped stat counts as a
          // failed roll.
          if (!
              ( ( (stateTimer - 10) / 3 == 0 && unitData[activeUnit][9 + (stateTimer - 10) / 3] >= 80) ||
               ( (stateTimer - 10) / 3 != 0 && unitData[activeUnit][9 + (stateTimer - 10) / 3] >= 30))) {
            unitData[activeUnit][9 + (stateTimer - 10) / 3]++;
            animSlot = (stateTimer - 10) / 3;
          }

          else {
            animSlot = -1;
            // A miss or cap shows no slot and moves two ticks ahead, leaving remainder 2 so the
            // next tick is still a roll tick. Slots that gain nothing are shown for less time.
            stateTimer += 2;
          }
        }

        else {
          animSlot = -1;
          stateTimer += 2;
        }
      }

      drawUnitCard(g2, activeUnit, animSlot);
    }

    else {
      if (attackKind == 2) {
        actingIndex = 2;
      }

      else {
        // Attack kind 2 plays through actor 2, and every other kind through actor 1.
        actingIndex = MODE_ONE;
      }

      mode = 3;
      actors[actingIndex].resetPosition();
    }
  }

  private void drawWorldMap(Graphics g) {

    g.drawImage(backgroundImage2, 0, 0, 20);
    for (int i = 0; i < 20; i++) {
      // Kind 1 flips between two frames every third tick. Kind 2 alternates every tick starting at
      // column frameOffset. Column 0 picks the sprite row, and columns 1..2 give the world
      // position.
      if (effectSlots[i][4] == 1) {
        drawUnitSprite(g, effectSlots[i][3],
                       effectSlots[i][1] - cameraX,
                       effectSlots[i][2] - cameraY,
                       24 * ( (frameCounter / 3) % 2),
                       effectSlots[i][0] * 24);
      }

      else if (effectSlots[i][4] == 2) {
        drawUnitSprite(g, effectSlots[i][3],
                       effectSlots[i][1] - cameraX,
                       effectSlots[i][2] - cameraY,
                       24 * (frameOffset + frameCounter % 2),
                       effectSlots[i][0] * 24);
      }

    }

    if (effectX > 0) {
      drawClipped(g, iconSheet, 144 + 8 * (frameCounter % 5), 0,
                 8, 8,
                 effectX - cameraX, effectY - cameraY);
    }

    if (loaded) {
      // Draw message box
      int msgBoxWidth = 112;
      // For lineHeight 12 the box is 46 high and its top sits at 162, so the bottom meets the
      // 208-pixel screen edge. The left edge is (176-160)/2 = 8.
      int msgBoxHeight = lineHeight * 3 + 10;
      int bottomMargin = 32;
      int msgBoxTop = 208 - msgBoxHeight;
      int msgBoxInnerWidth = 160;
      int msgBoxLeft = (176 - msgBoxInnerWidth) / 2;
      drawClipped(g, diagImage, 0, 0, 100, 40, msgBoxLeft,
                 msgBoxTop);
      drawClipped(g, diagImage, 52, 0, 60, 40,
                 msgBoxLeft + 100, msgBoxTop);
      // The lower rows are taken so that they end at source row 94. The box's bottom edge always
      // comes from the bottom of the source strip, whatever the height.
      drawClipped(g, diagImage, 0, 94 - msgBoxHeight, 100,
                 msgBoxHeight - 40, msgBoxLeft, msgBoxTop + 40);
      drawClipped(g, diagImage, 52, 94 - msgBoxHeight, 60,
                 msgBoxHeight - 40, msgBoxLeft + 100,
                 msgBoxTop + 40);
      g.setColor(0, 0, 0);

      // Each page stores where the next page begins. Page cursorIndex starts at
      // groupData[cursorIndex-1], so cursorIndex must be at least 1.
      groupData[cursorIndex] = (short) drawWrappedText(g,
          msgBoxLeft + 4, msgBoxTop + 3, msgBoxInnerWidth - 8,
          msgBoxHeight - 6,
          hudX, groupData[cursorIndex - 1]);

    }

  }

  void drawMenu(Graphics g2, int param1) {

    int h = 74;

    int ny = (208 - h) / 2;
    g2.setColor(0x000000);
    g2.fillRect(0, 0, 176, 208);
    drawColorBox(g2, 7, ny - 13 - 3, 53, 14 + 1, 1);
    drawNumber(g2, 13 + getNumberOffset(commandCount), ny - 13, commandCount);
    drawNumber(g2, 16 +
               13, ny -
               13, -4);
    drawNumber(g2, 36 +
               getNumberOffset(turn), ny -
               13, turn);
    drawColorBox(g2, 7, ny, 53, h, 1);
    for (int i = 0; i <= 4; i++) {
      drawClipped(g2, nameImage, 0, 1419 + i * 11, 40, 11, 13, ny + 3 + i * 14);

    }

    if (mode == 2) {
      drawCursor(g2, 0, ny + 3 + param1 * 14);
    }

    else {
      drawCursorSprite(g2, 0, ny + 3 + param1 * 14);
    }

    ny = ny + 4;
    drawColorBox(g2, 7, ny + 70, 53, 15 + 1, 1);

    int pos_x = 0;
    // Each extra digit shifts the number 8 pixels left so it stays right-aligned before the icon
    // at x 49.
    if (page2 >= 10) {
      pos_x += 8;
    }
    if (page2 >= 100) {
      pos_x += 8;
    }
    if (page2 >= 1000) {
      pos_x += 8;
    }
    if (page2 >= 10000) {
      pos_x += 8;
    }
    // This clamp changes page2 itself, not just what is shown.
    if (page2 >= 100000) {
      page2 = 99999;
    }
    drawNumber(g2, 41 - pos_x,
               ny + 70 + 3, page2);
    drawClipped(g2, iconSheet, 163, 16,
               10, 10, 49,
               ny + 70 + 3);
  }

  void drawUnitList(Graphics g2, int param1) {
    int w = 62;
    int ny = 0 + 4; //头部距离
    int param4 = 0; // up arrow: -1 hidden, 1 shown
    int param5 = 0; // down arrow: -1 hidden, 1 shown
    int nx = 80; //中间距离
    // (198 - 192) / 11 is 0 in integer division, so rows are exactly 16 pixels apart.
    int h = 16 + (198 - 16 * 12) / (12 - 1);

    drawColorBox(g2, nx, ny, 176 - nx - 4, 200,
                 1);
    if (mode != 4 && mode != 5 && mode != 6) {
      if (mode != 2) {
        drawCursorSprite(g2, nx - 10, ny + h * param1 + 4);
      }
    }

    else {
      // cardIndex2[0] holds the entry count, and entries sit at 1..count. Up to 12 fit on one page
      // and the cursor wraps within them.
      if (cardIndex2[0] <= 12) { //1到12条选择
        param4 = -1;
        param5 = -1;
        if (param1 >= cardIndex2[0]) {
          cursor = 0;
          param1 = 0;
        }
        if (param1 < 0) {
          param1 = cursor = cardIndex2[0] - 1;
        }
      }

      else {
        // Moving past row 11 scrolls down one entry, or wraps to the top when already at the end.
        if (param1 == 12) {
          if (page1 + 12 < cardIndex2[0]) {
            page1++;
            param1 = cursor = 11;
          }
          else {
            cursor = 0;
            param1 = 0;
            page1 = 0;
          }
        }
        else if (param1 == -1) {
          if (page1 > 0) {
            page1--;
            cursor = 0;
            param1 = 0;
          }
          else {
            // Moving above row 0 on the first page jumps to the last full page, starting at
            // count-12.
            param1 = cursor = 11;
            page1 = cardIndex2[0] - 12;
          }
        }
        if (page1 > 0) {
          param4 = 1;
        }
        if (page1 + 12 < cardIndex2[0]) {
          param5 = 1;
        }
      }
      drawCursor(g2, nx - 10, ny + h * param1 + 4);
    }

    for (int i = 1; i + page1 <= cardIndex2[0] && i <= 12; i++) {
      boolean param3 = false;

      g2.setColor(0xffffff);

      // Units without their event flag set get the alternate name style.
      if (!eventFlags[cardIndex2[page1 + i]]) {
        param3 = true;
      }

      drawUnitSprite(g2, 0, 4 - charData[unitData[cardIndex2[page1 + i]][1]][5] + nx - 2,
                     h * (i - 1) - 8 + ny +
                     1, 24 * ( (frameCounter / 3) % 2),
                     unitData[cardIndex2[page1 + i]][1] * 24);
      drawNameLabel(g2, charData2[cardIndex2[page1 + i]][0], nx + 12 + 9, ny +
                    h * (i - 1) + 4, param3);
    }

    // A factor of -1 hides an arrow and 1 shows it. In modes other than 4..6 both are 0.
    drawMoveArrows(g2, 11 * 12 * param4, (ny + 2) * param4,
                   11 * 12 * param5, 200 * param5, 2);

  }

  void drawHeader(Graphics g2) {
    /* Draw dark background */
    g2.setColor(0x0000);
    g2.fillRect(0, 0, 176, 208);

    int x = (176 - lineHeight * 4 - 6) / 2;
    int y = 3;

    /* Draw header */
    g2.setColor(0xffffff);
    drawTextLine(g2, 81 + cursor, x + 3, y + 3, 170, 0);

    /* Draw info */
    x = 3;
    y = y + (lineHeight + 10);
    int textHeight = 208 - y - (208 - 207);
    int iteration = drawWrappedText(g2, x + 2, y + 2, 166, textHeight,
                                    80 + 10 + cursor,
                                    groupData[cursorIndex - 1]);
    groupData[cursorIndex] = (short) iteration;

    /* Draw arrows */
    drawMoveArrows(g2, 6, 50 * 2 - 1, 170, 50 * 2 - 1, 1);

  }

  void drawClipped(Graphics g, Image image, int srcX, int srcY, int width,
                   int height, int destX, int destY) {
    if (image == null) {
      return;
    }
    // An out-of-range source origin falls back to 0, then width and height are trimmed to the
    // image. A null image draws nothing.
    if (srcX < 0 || srcX > image.getWidth()) {
      srcX = 0;
    }
    if (srcY < 0 || srcY > image.getHeight()) {
      srcY = 0;
    }
    if (width + srcX > image.getWidth()) {
      width = image.getWidth() - srcX;
    }
    if (height + srcY > image.getHeight()) {
      height = image.getHeight() - srcY;
    }
    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
    g.drawRegion(image, srcX, srcY, width, height, 0, destX, destY, 20);
  }

  void drawTextLine(Graphics g, int textId, int x, int y, int width, int align) {
    if (align == 1) {
      // centered within width
      int left = x + (width - menuFont.stringWidth(textTable.getText(textId - 1))) / 2;
      g.drawString(textTable.getText(textId - 1), left, y, 20);
    }
    else if (align == 0) {
      g.drawString(textTable.getText(textId - 1), x, y, 20);
    }
  }

  // Number of leading characters of text that fit into maxWidth pixels.
  int countFittingChars(String text, int maxWidth) {
    int width = 0;
    int count = 0;
    for (int i = 0; i < text.length(); i++) {
      width += menuFont.charWidth(text.charAt(i));
      // This stops at the first char that would overflow and returns 0 for an empty string.
      if (width > maxWidth) {
        break;
      }
      count++;
    }
    return count;
  }

  // Draws the message from start, wrapping at width and at '|'; returns the next start offset.
  int drawWrappedText(Graphics g, int x, int y, int width, int height,
                      int textId, int start) {
    // A different textId reloads the message and restarts from offset 0, ignoring the start passed
    // in.
    if (textId != cachedStyle) {
      loadMessage(textId);
      start = 0;
    }
    if (textId == 2446) {
      int marker = 0;
    }
    int totalChars = 0;
    int step = lineHeight + 1;
    introDone = false;
    // A line is drawn only while lineY+step stays below y+height. With height 40 and lineHeight 12
    // (step 13), lines start at y, y+13 and y+26.
    for (int lineY = y; lineY + step < y + height; lineY += step) {
      String rest = message.substring(start);
      int skip = 0;
      int fit = countFittingChars(rest, width);
      int length = fit;
      for (int i = 0; i < fit; i++) {
        if (rest.charAt(i) == '|') {
          // A '|' after the first column ends the line there. It is counted in length so it is
          // consumed, but skip keeps it out of the drawn text.
          if (i != 0) {
            length = i + 1;
            skip = 1;
            break;
          }
          start++;
        }
      }
      // Reaching the message end sets introDone, which onNavigate reads to stop paging forward.
      if (start + length >= messageLength) {
        introDone = true;
        length = messageLength - start;
      }
      g.drawString(message.substring(start, start + length - skip), x, lineY, 20);
      start += length;
      totalChars += fit;
      if (introDone) {
        return start;
      }
    }
    return start;
  }

  // Draws the message scrolling upward by speed pixels per tick; false once it has scrolled out.
  boolean drawScrollingText(Graphics g, int x, int y, int width, int height,
                            int textId, int speed, int tick) {
    if (textId != cachedStyle) {
      loadMessage(textId);
    }
    int offset = 0;
    int lineCount = 0;
    int skippedLines = 0;
    int step = lineHeight + 1;
    // Chars per line come from the width of one CJK glyph, which assumes fixed-width text. A zero
    // width falls back to 8.
    int glyphWidth = menuFont.stringWidth("\u4e2d");
    int charsPerLine;
    if (glyphWidth == 0) {
      charsPerLine = 8;
    }
    else {
      charsPerLine = width / glyphWidth;
    }
    // This is the last tick before the text has fully scrolled out. For example, step 13, 40 chars
    // at 10 per line (5 lines), height 100 and speed 1 give (65+100)/1+5 = 170.
    if (tick > (step * (messageLength / charsPerLine + 1) + height) / speed + 5) {
      return false;
    }
    for (int lineY = y - step + 1; lineY < y + height; lineY += step) {
      // Lines that have scrolled above lineY are skipped by advancing offset one line per step.
      while (y + height - tick * speed + skippedLines * step < lineY) {
        skippedLines++;
        offset += charsPerLine;
      }
      // The final line is cut to the remaining chars, and the narrower width is kept for the rest
      // of the call.
      if (offset + charsPerLine > messageLength) {
        charsPerLine = messageLength - offset;
      }
      if (offset >= messageLength) {
        return true;
      }
      g.drawString(message.substring(offset, offset + charsPerLine), x,
                   y + height - tick * speed + skippedLines * step, 20);
    }
    return true;
  }

  void drawTitleMenu(Graphics g) {
    int left = 74;
    int logoHeight = 40;
    int itemHeight = 24;
    int top = 83;
    int rowGap = 20;
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, 176, 208);
    g.drawImage(titleImage, (176 - titleImage.getWidth()) / 2, 5, 20);
    // With buffer[1] outside 0..16, item 1 is hidden. Selections 0, 2, 3, 4 are drawn on rows
    // 0..3, hence menuSelection-1 for anything above 0.
    if (buffer[1] < 0 || buffer[1] >= 17) {
      top += 20;
      int gap = 24;
      drawClipped(g, buttonSheet, 0, 0, 28, 10, left, top - gap / 3);
      for (int i = 1; i <= 3; i++) {
        drawClipped(g, buttonSheet, 56 + 28 * i, 0, 28, 10, left,
                   top + gap * i - gap / 3);
      }
      if (menuSelection == 0) {
        drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                   left - 15, top + gap * menuSelection - 4 - gap / 3);
        drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                   left + 28, top + gap * menuSelection - 4 - gap / 3);
        return;
      }
      drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                 left - 15, top + gap * (menuSelection - 1) - 4 - gap / 3);
      drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
                 left + 28, top + gap * (menuSelection - 1) - 4 - gap / 3);
      return;
    }
    top += 10;
    drawClipped(g, buttonSheet, 0, 0, 28, 10, left, top + rowGap * 0);
    drawClipped(g, buttonSheet, 28, 0, 28, 10, left, top + rowGap * 1);
    drawClipped(g, buttonSheet, 84, 0, 28, 10, left, top + rowGap * 2);
    drawClipped(g, buttonSheet, 112, 0, 28, 10, left, top + rowGap * 3);
    drawClipped(g, buttonSheet, 140, 0, 28, 10, left, top + rowGap * 4);
    drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
               left - 15, top + rowGap * menuSelection - 4);
    drawClipped(g, iconSheet, 16 * (2 + frameCounter % 3), 0, 16, 16,
               left + 28, top + rowGap * menuSelection - 4);
  }

  void releaseTitleImages() {
    titleImage = null;
    buttonSheet = null;
  }

  int readByte(InputStream stream) {
    int result = 0;
    try {
      result = stream.read();
    }
    catch (Exception ex1) {
    }
    // stream.read returns -1 only at end of stream, so the end maps to 255. An exception leaves 0.
    if (result < 0) {
      result += 256;
    }
    return result;
  }

  void onBackKey() {
    // This bit is the same as FLAG_MOVE.
    if ((pressedKeys & 0x40000) != 0) {
      requestState((byte) 2);
    }
  }

  void onSelectKey() {
    if ((pressedKeys & 0x40000) != 0) {
      nextState = 2;
      loadTitleImages();
      cursor = 0;
    }
    else if (((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x10000) != 0)
             && pressCount < 9) {
      stateTimer = 0;
      pressCount++;
    }
  }

  void onMenuFire() {
    if ((pressedKeys & 0x40000) != 0) {
      nextState = 2;
      menuSelection = 0;
    }
    else if ((pressedKeys & 0x1000) != 0) {
      // Three items, wrapping between 0 and 2.
      menuSelection = (menuSelection > 0) ? menuSelection - 1 : 2;
    }
    else if ((pressedKeys & 0x8000) != 0) {
      menuSelection = (menuSelection < 2) ? menuSelection + 1 : 0;
    }
    else if ((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x10000) != 0) {
      if (menuSelection == 1) {
        menuChoice = 1;
        stateTimer = 0;
        nextState = 6;
      }
      else if (menuSelection == 0) {
        nextState = 7;
        menuSelection = 0;
      }
      else if (menuSelection == 2 && buffer[1] >= 0) {
        menuChoice = 0;
        stateTimer = 0;
        nextState = 6;
      }
    }
  }

  void onNavigate() {
    if ((pressedKeys & 0x40000) != 0) {
      requestState((byte) 2);
    }
    else if ((pressedKeys & 0x2000) != 0) {
      // Topics 0..3 wrap in both directions. drawHeader shows text 81+cursor and 90+cursor.
      cursor = cursor > 0 ? cursor - 1 : 3;

      // Changing topic restarts paging: page 1 starts at offset 0.
      groupData[0] = 0;
      introDone = false;
      cursorIndex = 1;
    }

    else if ((pressedKeys & 0x4000) != 0) {
      cursor = (cursor < 3) ? cursor + 1 : 0;

      groupData[0] = 0;
      introDone = false;
      cursorIndex = 1;

    }
    else if ((pressedKeys & 0x8000) != 0) {
      // Paging forward stops once the last page has been reached.
      if (!introDone) {
        cursorIndex++;
      }
    }
    else if ((pressedKeys & 0x1000) != 0) {

      if (cursorIndex > 1) {
        cursorIndex--;
      }
      introDone = false;
    }

  }

  void onMenuKey() {
    // A held key repeats when previousKeys still has the bit and isTimedOut() returns true.
    if ((pressedKeys & 0x1000) != 0 ||
        (previousKeys & 0x1000) != 0 && isTimedOut()) {
      if (menuSelection > 0) {
        menuSelection--;
      }
      else {
        menuSelection = 4;
      }
      // With buffer[1] outside 0..16, item 1 is skipped in both directions, matching the four-row
      // layout in drawTitleMenu.
      if (buffer[1] < 0 || buffer[1] >= 17) {
        if (menuSelection == 1) {
          menuSelection = 0;
        }
      }
    }

    else if ((pressedKeys & 0x8000) != 0 ||
             (previousKeys & 0x8000) != 0 && isTimedOut()) {
      if (menuSelection < 4) {
        menuSelection++;
      }
      else {
        menuSelection = 0;
      }
      if (buffer[1] < 0 || buffer[1] >= 17) {
        if (menuSelection == 1) {
          menuSelection = 2;
        }
      }
    }

    else if ((pressedKeys & 0x20000) != 0 || (pressedKeys & 0x10000) != 0) {
      switch (menuSelection) {
        case 0:
          cursor = 0;
          nextState = 5;
          break;
        case 1:
          menuChoice = 0;
          stateTimer = 0;
          nextState = 6;
          break;
        case 2:
          requestState((byte) 3);
          break;
        case 3:
          requestState((byte) 4);
          break;
        case 4:
          runSelected();
          break;
        default:
          break;
      }
    }
  }

  void loadMenuImages() {
    iconSheet = loadImage("/res/images/flag.png");
    digitImage = loadImage("/res/images/digit.png");

    pressCount = 0;
    stateTimer = 0;
  }

  void loadGameImages() {
    titleImage = null;
    buttonSheet = null;
    charSheet = loadImage("/res/images/zi.png");
    spriteSheet = loadImage("/res/images/item.png");
    wordSheet = loadImage("/res/images/word.png");
    diagImage = loadImage("/res/images/diag.png");
    loadUnitData();

    // -1 makes the next text draw reload its message.
    cachedStyle = (short) -1;
    groupData[0] = 0;
    cardIndex2[0] = 0;
    // The 400 cells are the 20x20 grid. Every cell gets a fresh UnitState.
    for (int i = 0; i < 20 * 20; i++) {
      cells[i] = null;
      cells[i] = new UnitState();

    }

    moveCost = 0;

  }

  void releaseSpriteImages() {
    nameImage = auxImage = charSheet = spriteSheet = wordSheet = diagImage =
        bgImage = null;

  }

  boolean startLevel() {
    // Past group 16 the campaign ends in mode 53 and no level is loaded.
    if (currentGroup > 16) {
      mode = 53;
      stateTimer = 0;
      cycleCount = -1;
      return true;
    }
    clearFaceCache();
    backgroundImage2 = loadImage("/res/images/worldmap.png");

    loadMapData();
    loadScript();
    // Group 16 only clears the session and does not call enterLevel.
    if (currentGroup != 16) {
      enterLevel();
    }
    else {
      clearSession();
    }
    baseY = 0;
    baseX = 0;
    cursorY = 0;
    cursorX = 0;
    playerMarkA = 25;
    actingIndex = 0;
    lives = 1;
    baseX = 0;
    baseY = 0;
    cursorX = 0;
    cursorY = 0;

    stateTimer = 0;
    attackKind = 0;
    mode = 0;

    for (int i = 0; i < 25; i++) {
      eventFlags[i] = false;
    }
    for (int i = 0; i < 25; i++) {
      doneFlags[i] = false;
    }
    for (int i = 0; i < 25; i++) {
      unitData[i][4] = 2;
    }
    commandCount = 0;
    turn = 0;

    actors[0].advance();

    resetLevel();

    return true;
  }

  boolean loadUnitData() {
    loadTerrain();

    loadProfiles();

    loadCharData();
    loadItems();
    loadShop();
    // The loop reads charData, charData2 and pathData, so the loaders above must run first. Row 0
    // holds the unit's own index, which playAnimation uses to find its growth chances.
    for (int i = 0; i < 25; i++) {
      unitData[i][0] = (byte) i;
      unitData[i][1] = charData2[i][10];
      unitData[i][2] = charData2[i][9];
      unitData[i][3] = charData2[i][8];
      unitData[i][4] = 2;
      unitData[i][7] = 0;

      unitData[i][8] = charData2[i][1];
      unitData[i][9] = charData2[i][1];
      unitData[i][10] = charData2[i][2];
      unitData[i][11] = charData2[i][3];
      unitData[i][12] = charData2[i][4];
      unitData[i][13] = charData2[i][5];
      unitData[i][14] = charData2[i][6];
      unitData[i][15] = charData2[i][7];
      unitData[i][16] = charData[charData2[i][10]][4];

      unitData[i][17] = charData2[i][12];
      unitData[i][18] = charData2[i][13];
      unitData[i][19] = charData2[i][14];
      unitData[i][20] = charData2[i][15];
      // A slot of -1 means empty and gets value 0. Otherwise the value is looked up in pathData
      // column 4.
      if (charData2[i][12] == -1) {
        unitData[i][21] = 0;
      }
      else {
        unitData[i][21] = pathData[charData2[i][12]][4];
      }
      if (charData2[i][13] == -1) {
        unitData[i][22] = 0;
      }
      else {
        unitData[i][22] = pathData[charData2[i][13]][4];
      }
      if (charData2[i][14] == -1) {
        unitData[i][23] = 0;
      }
      else {
        unitData[i][23] = pathData[charData2[i][14]][4];
      }
      if (charData2[i][15] == -1) {
        unitData[i][24] = 0;
      }
      else {
        unitData[i][24] = pathData[charData2[i][15]][4];
      }
      unitData[i][25] = 0;
      unitData[i][26] = 1;
      unitData[i][27] = charData2[i][24];
      unitData[i][28] = 0;

    }

    return true;
  }

  void loadTitleImages() {
    titleImage = null;
    buttonSheet = null;
    titleImage = loadImage("/res/title.png");

    buttonSheet = loadImage("/res/menuchar.png");
    menuSelection = 0;
  }

  boolean loadCharData() {

    InputStream is = null;

    try {
      is = this.getClass().getResourceAsStream("/res/dat/char.dat");
      // The file holds a count byte, then count records of 25 bytes each. charData2 has room for
      // 120 records. Any failure is swallowed and true is still returned.
      int number = is.read();
      byte[] char_buff = new byte[number * 25];
      is.read(char_buff, 0, number * 25);

      for (int i = 0; i < number; i++) {
        System.arraycopy(char_buff, i * 25, charData2[i], 0, 25);
      }
      is.close();
      return true;
    }
    catch (Exception ex) {
    }
    return true;
  }

  boolean enterLevel() {
    // Clearing loaded hides the message box in drawWorldMap.
    loaded = false;
    clearSession();
    gameState.getFaceImage(currentGroup);
    return true;
  }

  boolean loadMapData() {
    InputStream is = null;

    byte[] bgImage = null;
    try {
      is = this.getClass().getResourceAsStream("/res/dat/map.dat");
      int size = readByte(is);
      if (currentGroup <= size) {
        // skip the maps before the current one
        for (int i = 0; i < currentGroup; i++) {
          int x = readByte(is);
          int y = readByte(is);
          is.skip(x * y);
        }
        mapWidth = readByte(is);
        mapHeight = readByte(is);
        // Tiles are stored row by row, at index x + y*width. mapRect is 32x32, so each side must
        // be at most 32. On failure the previous map stays in mapRect.
        bgImage = new byte[mapWidth * mapHeight];
        is.read(bgImage, 0, mapWidth * mapHeight);

        for (int x = 0; x <= mapWidth - 1; x++) {
          for (int y = 0; y <= mapHeight - 1; y++) {
            mapRect[x][y] = (short) toUnsigned(bgImage[x + y * mapWidth]);
          }
        }
      }
    }
    catch (Exception ex) {
    }

    is = null;
    return true;
  }

}
