/*
 * Drives the game through GameHarness with simulated key presses and field access by name to check
 * the screens between chapters. It covers the title route into chapter 0, the mode after a chapter
 * is cleared, placing picked units, toggling deploy picks, the shop and storage. Every test starts
 * from a new harness built in start. The assertions read fields such as screenMode, gold,
 * startPositions and rows of h.units(), so they depend on those field names and on the menu order
 * that the presses walk through.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class IntermissionTest {
    /**
     * Key codes are copied from GameHarness so the press sequences read by name.
     */
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, OK = GameHarness.OK, BACK = GameHarness.BACK;
    GameHarness h;

    @Before
    public void start() throws Exception { h = new GameHarness(); }

    /**
     * Waits up to 100 frames for screen mode 1, then steps at most 60 more frames while that mode
     * lasts; the cap keeps a card that never ends from hanging the test, and the caller asserts on
     * whichever mode follows.
     */
    private void runCard() throws Exception {
        h.until("screenMode", 1, 100);
        for (int i = 0; i < 60 && h.getInt("screenMode") == 1; i++) h.frame();
    }

    /**
     * Calls the game's queueUnit by reflection with one int argument, adding a unit without going
     * through the menus.
     */
    private void queue(int unit) throws Exception {
        h.call("queueUnit", new Class[] {int.class}, new Object[] {unit});
    }

    @Test
    public void titleCardLeadsChapterZeroToBattleAndAClearedChapterToTheSavePrompt() throws Exception {
        h.toTitle();
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        // BACK is pressed only after mode 8 is reached, within 10 frames; an earlier press would
        // act on a different screen.
        h.until("mode", 8, 10);
        h.press(BACK);
        runCard();
        assertEquals(3, h.getInt("screenMode"));
        assertEquals(0, h.getInt("actingIndex"));
        // Setting confirmed and calling startNextLevel moves to the next chapter without playing
        // it; the later assertion shows the card resets confirmed to false.
        h.set("confirmed", true);
        h.call("startNextLevel", new Class[0], new Object[0]);
        h.press(BACK);
        runCard();
        // After a cleared chapter the card leads to mode 14 instead of 3, and one more BACK gives
        // mode 2.
        assertEquals(14, h.getInt("screenMode"));
        assertFalse((Boolean) h.get("confirmed"));
        h.press(BACK);
        assertEquals(2, h.getInt("screenMode"));
    }

    @Test
    public void startPlacesThePickedUnitsOnTheDeployPositions() throws Exception {
        h.toPartyMenu();
        h.press(OK);
        h.press(DOWN);
        h.press(OK);
        h.press(BACK);
        h.press(DOWN);
        h.press(OK);
        assertEquals(3, h.getInt("screenMode"));
        assertEquals(0, h.getInt("actingIndex"));
        int[][] deploy = (int[][]) h.get("startPositions");
        // Unit row 2 must sit on the second deploy position: column 4 is 1, columns 5 and 6 equal
        // startPositions[1], column 7 is 0 and column 8 equals column 9.
        byte[] u = h.units()[2];
        assertEquals(1, u[4]);
        assertEquals(deploy[1][0], u[5]);
        assertEquals(deploy[1][1], u[6]);
        assertEquals(0, u[7]);
        assertEquals(u[9], u[8]);
    }

    @Test
    public void deployPicksToggleUpToTheLimit() throws Exception {
        h.toPartyMenu();
        queue(3);
        queue(4);
        // Queuing units 3 and 4 gives three start positions but only one active unit, so two more
        // picks reach the limit.
        assertEquals(3, h.getInt("startPositionCount"));
        assertEquals(1, h.getInt("activeCount"));
        // The test keeps this reference and reads it after the presses, so the picks must be
        // toggled in this same array.
        boolean[] picked = (boolean[]) h.get("deploySelected");
        h.press(OK);
        assertEquals(4, h.getInt("screenMode"));
        // Three DOWN+OK pairs are tried: rows 2 and 3 are picked (activeCount 1 to 3), and the
        // third is refused because activeCount now equals startPositionCount.
        for (int i = 0; i < 3; i++) { h.press(DOWN); h.press(OK); }
        assertTrue(picked[2] && picked[3]);
        assertFalse(picked[4]);
        assertEquals(3, h.getInt("activeCount"));
        // Going back up to row 3 and pressing OK unpicks it, so picks toggle and the count drops
        // to 2.
        h.press(UP);
        h.press(OK);
        assertFalse(picked[3]);
        assertEquals(2, h.getInt("activeCount"));
    }

    /**
     * Opens the third party-menu entry (mode 5) and its first entry (mode 8), then moves down row
     * times and presses OK; row 0 leads to mode 9 and row 1 to mode 10 below.
     */
    private void toShopUnit0(int row) throws Exception {
        h.toPartyMenu();
        h.press(DOWN, 2);
        h.press(OK);
        assertEquals(5, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(8, h.getInt("screenMode"));
        h.press(DOWN, row);
        h.press(OK);
    }

    @Test
    public void buyTakesThePriceAndFillsAFreeSlot() throws Exception {
        toShopUnit0(0);
        assertEquals(9, h.getInt("screenMode"));
        byte[] u = h.units()[0];
        assertEquals(-1, u[19]);
        int gold = h.getInt("gold");
        h.press(OK);
        // The expected price is 2 * 30 * 4 = 240 gold, and the filled slot's column 23 receives
        // 30.
        assertEquals(gold - 2 * 30 * 4, h.getInt("gold"));
        assertEquals(1, u[19]);
        assertEquals(30, u[23]);
        // 239 is one short of 240, so the purchase must be refused and gold stays the same.
        h.set("gold", 239);
        h.press(OK);
        assertEquals(239, h.getInt("gold"));
        assertEquals(-1, u[20]);
        // With column 20 also filled, a buy is refused even with 1000 gold; the slot is emptied
        // again afterwards.
        u[20] = 50;
        h.set("gold", 1000);
        h.press(OK);
        assertEquals(1000, h.getInt("gold"));
        u[20] = -1;
        ((byte[][]) h.get("shopItems"))[h.getInt("currentGroup")][1] = -1; // an empty shop entry
        // A free slot with an empty shop entry must also refuse the buy.
        h.press(OK);
        assertEquals(1000, h.getInt("gold"));
        assertEquals(-1, u[20]);
    }

    @Test
    public void sellRefundsTheUsesLeftAndEmptiesTheSlot() throws Exception {
        toShopUnit0(1);
        assertEquals(10, h.getInt("screenMode"));
        byte[] u = h.units()[0];
        assertEquals(1, u[17]);
        int uses = u[21], gold = h.getInt("gold");
        h.press(OK);
        // The refund is twice the uses read from column 21; the slot becomes -1 with 0 uses, and a
        // second OK on the empty slot changes nothing.
        assertEquals(gold + 2 * uses, h.getInt("gold"));
        assertEquals(-1, u[17]);
        assertEquals(0, u[21]);
        h.press(OK);
        assertEquals(gold + 2 * uses, h.getInt("gold"));
    }

    @Test
    public void storageStoresAndTakesBackAnItem() throws Exception {
        h.toPartyMenu();
        h.press(DOWN, 3);
        h.press(OK);
        assertEquals(6, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(11, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(13, h.getInt("screenMode"));
        // store[0] counts the stored items, which follow from index 1, and inventoryUses keeps
        // their uses at the same index.
        byte[] u = h.units()[0], store = (byte[]) h.get("inventory"), uses = (byte[]) h.get("inventoryUses");
        int n = u[21];
        h.press(OK);
        assertEquals(1, store[0]);
        assertEquals(1, store[1]);
        assertEquals(n, uses[1]);
        assertEquals(-1, u[17]);
        h.press(BACK);
        h.press(DOWN);
        h.press(OK);
        assertEquals(12, h.getInt("screenMode"));
        // Saving columns 17, 19 and 20 and then filling them with 2 makes taking back impossible,
        // so store[0] stays 1; the saved values are put back before the real take.
        byte[] free = {u[17], u[19], u[20]};
        u[17] = u[19] = u[20] = 2;
        h.press(OK);
        assertEquals(1, store[0]);
        u[17] = free[0]; u[19] = free[1]; u[20] = free[2];
        h.press(OK);
        assertEquals(0, store[0]);
        assertEquals(1, u[17]);
        assertEquals(n, u[21]);
        store[0] = 6; // six stored lances: the list scrolls
        for (int i = 1; i <= 6; i++) { store[i] = 3; uses[i] = 20; }
        h.press(GameHarness.LEFT); // four back from the first entry
        h.press(OK);
        // The wrapped-to entry is one of the lances (3), so it lands in column 19 and the count
        // falls from 6 to 5.
        assertEquals(5, store[0]);
        assertEquals(3, u[19]);
        h.press(GameHarness.RIGHT, 2); // past the last row, then four more
        h.press(OK);
        assertEquals(4, store[0]);
    }
}
