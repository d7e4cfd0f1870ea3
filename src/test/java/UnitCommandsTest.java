/*
 * Plays chapter 0, or chapter 1 or 2 after toChapter, through GameHarness key presses to check
 * unit commands: items, class change, talk, the status card, the field menu with end turn, and
 * items given by scripts. Tests write bytes into rows of h.units() before opening menus, then
 * assert on screenMode, cursor, flags and unit columns. openItems is the shared route to the item
 * list.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class UnitCommandsTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, OK = GameHarness.OK, BACK = GameHarness.BACK;
    GameHarness h;

    @Before
    public void start() throws Exception { h = new GameHarness(); h.newGame(); }

    /** Chapter 0, cursor on the captain: select, stay, action menu (entry 2 after the skips), item list. */
    private void openItems() throws Exception {
        h.toPlayerPhase();
        h.press(OK);
        h.press(OK);
        assertEquals(21, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(47, h.getInt("screenMode"));
    }

    @Test
    public void potionHealsAndUsesDrop() throws Exception {
        openItems();
        // The second item row at full HP refuses OK, leaving mode 48 and column 22 at 3.
        h.press(DOWN);
        h.press(OK);
        assertEquals(48, h.getInt("screenMode"));
        h.press(OK);
        assertEquals("a potion at full HP is refused", 48, h.getInt("screenMode"));
        assertEquals(3, h.units()[0][22]);
        // After column 8 drops to 5, the potion works: column 8 becomes 15, column 22 falls to 2,
        // the mode goes to 32 and column 26 is cleared.
        h.units()[0][8] = 5;
        h.press(OK);
        assertEquals(32, h.getInt("screenMode"));
        assertEquals(15, h.units()[0][8]);
        assertEquals(2, h.units()[0][22]);
        assertEquals(0, h.units()[0][26]);
    }

    @Test
    public void weaponIsEquippedAndDiscardEmptiesTheSlot() throws Exception {
        // Item 1 with 30 in column 23 is placed in column 19 before the list opens, so there is a
        // third row to act on.
        h.units()[0][19] = 1;
        h.units()[0][23] = 30;
        openItems();
        h.press(DOWN, 2);
        h.press(OK);
        h.press(OK);
        assertEquals(47, h.getInt("screenMode"));
        // Equipping keeps mode 47 and records 2 in column 25; discarding then sets column 19 to -1
        // and column 23 to 0, leaving occupiedSlotCount at 2.
        assertEquals(2, h.units()[0][25]);
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        assertEquals(47, h.getInt("screenMode"));
        assertEquals(-1, h.units()[0][19]);
        assertEquals(0, h.units()[0][23]);
        assertEquals(2, h.getInt("occupiedSlotCount"));
    }

    @Test
    public void classChangeItemChangesTheClass() throws Exception {
        // Item 59 with 1 in column 23 and column 3 at 10: after use column 1 is 4, column 3 is
        // reset to 1 and the slot empties; the waits let modes 33 and then 3 play out.
        h.units()[0][19] = 59;
        h.units()[0][23] = 1;
        h.units()[0][3] = 10;
        openItems();
        h.press(DOWN, 2);
        h.press(OK);
        h.press(OK);
        h.until("screenMode", 33, 20);
        h.until("screenMode", 3, 40);
        assertEquals(4, h.units()[0][1]);
        assertEquals(1, h.units()[0][3]);
        assertEquals(-1, h.units()[0][19]);
    }

    @Test
    public void talkRecruitsThePartner() throws Exception {
        h.toChapter(2);
        h.toPlayerPhase();
        h.press(OK);
        h.press(OK);
        h.press(UP);
        assertEquals("talk is skipped with no partner adjacent", 5, h.getInt("cursor"));
        h.press(BACK);
        h.press(RIGHT, 3);
        h.press(UP, 2);
        h.press(OK);
        h.until("screenMode", 21, 30);
        h.press(UP);
        assertEquals(0, h.getInt("cursor"));
        // Entry 0 returns to mode 3 with actingIndex 3, sets flag 11 and clears column 7 of row 3;
        // running the script to step 19 must also set flag 12.
        h.press(OK);
        assertEquals(3, h.getInt("screenMode"));
        assertEquals(3, h.getInt("actingIndex"));
        assertTrue(((boolean[]) h.get("unlocked"))[11]);
        assertEquals(0, h.units()[3][7]);
        h.playScriptTo(19);
        assertTrue("the talk script ran", ((boolean[]) h.get("unlocked"))[12]);
        assertEquals(0, h.units()[0][26]);
    }

    @Test
    public void statusCardPagesAndReturns() throws Exception {
        h.toPlayerPhase();
        // '*' opens mode 7; RIGHT and LEFT switch panelMode between 1 and 0, and on panel 1 an
        // empty row ignores OK while a filled one opens mode 17, from which BACK returns to 7.
        h.press('*');
        assertEquals(7, h.getInt("screenMode"));
        h.press(RIGHT);
        assertEquals(1, h.getInt("panelMode"));
        h.press(DOWN, 2);
        h.press(OK);
        assertEquals("an empty slot shows nothing", 7, h.getInt("screenMode"));
        h.press(UP, 2);
        h.press(OK);
        assertEquals(17, h.getInt("screenMode"));
        h.press(BACK);
        assertEquals(7, h.getInt("screenMode"));
        h.press(LEFT);
        assertEquals(0, h.getInt("panelMode"));
        h.press(BACK);
        assertEquals(19, h.getInt("screenMode"));
        // Mode 7 is reached a second way from mode 19, and BACK then lands on mode 21 with the
        // cursor at 4.
        h.press(OK);
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        assertEquals(7, h.getInt("screenMode"));
        h.press(BACK);
        assertEquals(21, h.getInt("screenMode"));
        assertEquals(4, h.getInt("cursor"));
    }

    @Test
    public void fieldMenuEntriesAndEndTurn() throws Exception {
        h.toPlayerPhase();
        h.press(BACK);
        assertEquals(16, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(40, h.getInt("screenMode"));
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        assertEquals(41, h.getInt("screenMode"));
        // Both arrays start with 2, followed by rows 0 and 2 for friends and rows 25 and 26 for
        // foes.
        int[] friends = (int[]) h.get("friendlyUnits");
        int[] foes = (int[]) h.get("enemyUnits");
        assertArrayEquals(new int[] {2, 0, 2}, new int[] {friends[0], friends[1], friends[2]});
        assertArrayEquals(new int[] {2, 25, 26}, new int[] {foes[0], foes[1], foes[2]});
        h.press(BACK);
        h.press(DOWN);
        h.press(OK);
        assertEquals(42, h.getInt("screenMode"));
        // BACK from mode 42 returns to 16 with the cursor at 2; DOWN and OK then clear column 26
        // for rows 0 and 2, and mode 20 follows within 20 frames.
        h.press(BACK);
        assertEquals("backing out of the quit box", 16, h.getInt("screenMode"));
        assertEquals(2, h.getInt("cursor"));
        h.press(DOWN);
        h.press(OK);
        assertEquals(0, h.units()[0][26]);
        assertEquals(0, h.units()[2][26]);
        h.until("screenMode", 20, 20);
    }

    @Test
    public void scriptGiftGoesToAFreeSlot() throws Exception {
        h.toChapter(1);
        // Chapter 1's script up to step 45 sets currentItem to 50, which lands in column 19 with 3
        // in column 23.
        h.playScriptTo(45);
        assertEquals(50, h.getInt("currentItem"));
        h.until("screenMode", 3, 40);
        assertEquals(50, h.units()[0][19]);
        assertEquals(3, h.units()[0][23]);
    }

    @Test
    public void scriptGiftWithFullInventoryReplacesAChosenSlot() throws Exception {
        h.toChapter(1);
        // With columns 19 and 20 filled there is no free slot, so DOWN 3 picks the fourth slot:
        // column 20 becomes 50 and its column 24 gets 3.
        h.units()[0][19] = 2;
        h.units()[0][20] = 3;
        h.playScriptTo(50);
        h.press(DOWN, 3);
        h.press(OK);
        h.until("screenMode", 3, 40);
        assertArrayEquals(new byte[] {1, 50, 2, 50}, new byte[] {h.units()[0][17], h.units()[0][18], h.units()[0][19], h.units()[0][20]});
        assertEquals(3, h.units()[0][24]);
    }
}
