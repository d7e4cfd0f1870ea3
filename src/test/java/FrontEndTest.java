/*
 * Covers the front end around play: splash and intro, title menu, help, about, new game, load,
 * save, suspend and continue, and exit. A fresh harness drives each case by key presses. Progress
 * is read from mode and menu fields, where mode 1 is the intro, 2 the title and 8 the game. Saved
 * data is checked by reading records directly from the "findFire" record store, which the harness
 * keeps in the emulator's in-memory RMS.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class FrontEndTest {
    static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT,
            RIGHT = GameHarness.RIGHT, OK = GameHarness.OK, BACK = GameHarness.BACK;
    GameHarness h;

    @Before
    public void start() throws Exception { h = new GameHarness(); }

    @Test
    public void titleMenuCursorMovesAndWraps() throws Exception {
        h.toTitle();
        assertEquals(0, h.getInt("menuSelection"));
        h.press(DOWN);
        assertEquals(2, h.getInt("menuSelection")); // continue is skipped: no suspend save
        // From entry 2, one UP skips continue again to reach 0, and the next UP wraps to the last
        // entry, 4.
        h.press(UP);
        h.press(UP);
        assertEquals(4, h.getInt("menuSelection"));
    }

    @Test
    public void splashLeadsToIntroWhereConfirmSkipsAPageAndBackGoesToTitle() throws Exception {
        // Within 30 frames the splash gives way to the intro (mode 1), which starts on page 0.
        h.until("mode", 1, 30);
        assertEquals(0, h.getInt("subState"));
        h.press(OK);
        assertEquals(1, h.getInt("subState"));
        h.press(BACK);
        assertEquals(2, h.getInt("mode"));
    }

    @Test
    public void introEndsOnTitleAfterLastPage() throws Exception {
        h.until("mode", 1, 30);
        // Nine confirms reach page 9 with the intro still showing. It then moves to the title on
        // its own.
        h.press(OK, 9);
        assertEquals(9, h.getInt("subState"));
        assertEquals(1, h.getInt("mode"));
        h.until("mode", 2, 40);
    }

    @Test
    public void newGameStartsChapterZeroWithUnitsPlaced() throws Exception {
        h.toTitle();
        // OK opens the game menu (mode 5), and DOWN then OK starts a new game in mode 8.
        h.press(OK);
        assertEquals(5, h.getInt("mode"));
        h.press(DOWN);
        h.press(OK);
        h.until("mode", 8, 10);
        assertEquals(0, h.getInt("currentGroup"));
        byte[][] u = h.units();
        // The hero (unit 0) and raider 25 are in play (byte 4 at 1) on (2,8) and (5,8).
        assertArrayEquals(new byte[] {1, 2, 8}, new byte[] {u[0][4], u[0][5], u[0][6]});
        assertArrayEquals(new byte[] {1, 5, 8}, new byte[] {u[25][4], u[25][5], u[25][6]});
    }

    @Test
    public void continueRestoresSuspendedGame() throws Exception {
        h.newGame();
        h.toPlayerPhase();
        h.set("turnNumber", 5);
        // BACK opens the field menu, two DOWNs reach suspend, OK asks to confirm (42), and OK
        // saves (15) before the game returns to the title.
        h.press(BACK);
        h.press(DOWN, 2);
        h.press(OK);
        assertEquals(42, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(15, h.getInt("screenMode"));
        h.until("mode", 2, 20);
        assertEquals(50, record(2)[0]);
        // The suspend save now exists, so continue (entry 1) is no longer skipped.
        h.press(DOWN);
        assertEquals(1, h.getInt("menuSelection"));
        h.press(OK);
        h.until("mode", 8, 10);
        assertEquals(19, h.getInt("screenMode"));
        assertEquals(5, h.getInt("turnNumber"));
    }

    @Test
    public void loadOpensSavedSlotButNotAnEmptyOne() throws Exception {
        h.newGame();
        h.call("startNextLevel", new Class[0], new Object[0]);
        h.call("saveGame", new Class[] {int.class}, new Object[] {1});
        int gold = h.getInt("gold");
        h.set("gold", 0);
        // Setting mode 2 directly bypasses splash and intro, so the title images are loaded by
        // hand first.
        h.call("loadTitleImages", new Class[0], new Object[0]);
        h.set("mode", (byte) 2);
        h.press(OK);
        h.press(OK);
        assertEquals(7, h.getInt("mode"));
        // The second slot is empty, so confirming it leaves the load list open.
        h.press(DOWN);
        h.press(OK);
        assertEquals(7, h.getInt("mode"));
        h.press(UP);
        h.press(OK);
        h.until("mode", 8, 10);
        assertEquals(1, h.getInt("screenMode"));
        // The group and gold saved in slot 1 are restored, undoing the zeroed gold.
        assertEquals(1, h.getInt("currentGroup"));
        assertEquals(gold, h.getInt("gold"));
    }

    @Test
    public void helpTopicsWrapAndBackReturnsToTitle() throws Exception {
        h.toTitle();
        h.press(DOWN);
        h.press(OK);
        assertEquals(3, h.getInt("mode"));
        // There are four topics: RIGHT goes from 0 to 1, and two LEFTs wrap 1 to 0 to 3.
        h.press(RIGHT);
        assertEquals(1, h.getInt("cursor"));
        h.press(LEFT, 2);
        assertEquals(3, h.getInt("cursor"));
        h.press(DOWN);
        // DOWN asks for the next page, and the page index stays at 1.
        assertEquals(1, h.getInt("pageIndex")); // the shipped help bodies fit on one page
        h.press(BACK);
        assertEquals(2, h.getInt("mode"));
    }

    @Test
    public void aboutShowsTextAndBackReturnsToTitle() throws Exception {
        h.toTitle();
        h.press(DOWN, 2);
        h.press(OK);
        assertEquals(4, h.getInt("mode"));
        // At least one painted pixel must be non-black.
        assertTrue(litPixels() > 0);
        h.press(BACK);
        assertEquals(2, h.getInt("mode"));
    }

    @Test
    public void saveWritesChosenSlotAndHeader() throws Exception {
        h.newGame();
        h.call("startNextLevel", new Class[0], new Object[0]);
        h.press(BACK);
        // BACK skips the demo to the party menu (screen 2), and UP then OK opens the save list
        // (14).
        h.until("screenMode", 2, 200);
        h.press(UP);
        h.press(OK);
        assertEquals(14, h.getInt("screenMode"));
        h.press(DOWN);
        h.press(OK);
        assertEquals(15, h.getInt("screenMode"));
        h.until("screenMode", 2, 20);
        // Choosing the second slot writes record 4. Its first two bytes are checked, and the first
        // five bytes of header record 1 are compared whole.
        byte[] slot = record(4);
        assertEquals(52, slot[0]);
        assertEquals(1, slot[1]);
        assertArrayEquals(new byte[] {1, -1, -1, 1, -1}, java.util.Arrays.copyOf(record(1), 5));
    }

    @Test
    public void exitEndsLoopAndDestroysMidlet() throws Exception {
        h.toTitle();
        // UP from entry 0 wraps to the exit entry.
        h.press(UP);
        h.press(OK);
        assertFalse((Boolean) h.get("running"));
        // Running the loop on this thread after running is cleared must leave the MIDlet
        // destroyed. This is read from MIDlet's private destroyed field.
        h.canvas.run();
        Field f = MIDlet.class.getDeclaredField("destroyed");
        f.setAccessible(true);
        assertTrue(f.getBoolean(h.midlet));
    }

    private byte[] record(int id) throws Exception {
        // Passing false means the store must already exist. It is closed in the finally block even
        // when getRecord throws.
        RecordStore rs = RecordStore.openRecordStore("findFire", false);
        try { return rs.getRecord(id); } finally { rs.closeRecordStore(); }
    }

    private int litPixels() {
        int n = 0;
        // Counts pixels across the whole 176 by 208 screen whose RGB, with alpha removed, is not
        // black.
        for (int y = 0; y < 208; y++) for (int x = 0; x < 176; x++) if (h.rgb(x, y) != 0) n++;
        return n;
    }
}
