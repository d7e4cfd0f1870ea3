/*
 * Tests ScriptPlayer's condition matching and command running on chapter 0 right after newGame.
 * load packs scripts into the stream that ScriptPlayer.load reads: for each script a condition
 * count, a command count, then five bytes per row. matches wraps the given conditions in a script
 * whose only command sets flag 40, advances up to five times, and reports the flag, so each
 * condition check is a yes or no on whether the script fired. flags is the game's unlocked array,
 * read and written directly.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** Chapter 0 after its opening commands: captain (row 0) at (2,8), ally (row 2) at (2,10), raiders (type 25) in rows 25, 26 at (5,8), (5,11). */
public class ScriptPlayerTest {
    /**
     * Five-byte commands: SET_40 and SET_41 end up setting those flags, and MESSAGE puts the
     * player into its waiting state.
     */
    static final int[] SET_40 = {6, 40, 1, 0, 0}, SET_41 = {6, 41, 1, 0, 0}, MESSAGE = {4, 0, 1, 0, 0};
    GameHarness h;
    boolean[] flags;

    @Before
    public void start() throws Exception {
        h = new GameHarness();
        h.newGame();
        flags = (boolean[]) h.get("unlocked");
    }

    /** One script per int[][]: {conditions..., null, commands...}. */
    private ScriptPlayer load(int[][]... scripts) { return load(new ScriptPlayer(h.canvas), scripts); }

    /**
     * The condition count is the number of rows before the null, and the command count leaves the
     * null out; only the low byte of each int is written, so values must lie in 0..255.
     */
    private ScriptPlayer load(ScriptPlayer p, int[][]... scripts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int[][] s : scripts) {
            int nc = 0;
            while (s[nc] != null) nc++;
            out.write(nc);
            out.write(s.length - nc - 1);
            for (int[] r : s) if (r != null) for (int b : r) out.write(b);
        }
        p.load(scripts.length, new ByteArrayInputStream(out.toByteArray()));
        return p;
    }

    private boolean matches(int[]... conditions) {
        int[][] s = new int[conditions.length + 2][];
        System.arraycopy(conditions, 0, s, 0, conditions.length);
        // The slot at conditions.length stays null as the separator.
        s[conditions.length + 1] = SET_40;
        // Cleared first so a flag left set by an earlier call cannot produce a false match.
        flags[40] = false;
        ScriptPlayer p = load(s);
        // Stops early once advance returns false.
        for (int i = 0; i < 5 && p.advance(); i++) ;
        return flags[40];
    }

    @Test
    public void everyConditionMustHold() throws Exception {
        // With flag 5 set, {1,5,1} holds and {1,5,0} fails; with two conditions the script fires
        // only when both hold, whichever comes first.
        flags[5] = true;
        assertTrue(matches());
        assertTrue(matches(new int[] {1, 5, 1, 0, 0}));
        assertFalse(matches(new int[] {1, 5, 0, 0, 0}));
        assertTrue(matches(new int[] {1, 6, 0, 0, 0}, new int[] {1, 5, 1, 0, 0}));
        assertFalse(matches(new int[] {1, 5, 1, 0, 0}, new int[] {1, 6, 1, 0, 0}));
        assertFalse(matches(new int[] {1, 6, 1, 0, 0}, new int[] {1, 5, 1, 0, 0}));
    }

    @Test
    public void onlyTheFirstMatchingScriptRunsPerScan() throws Exception {
        // Script 1 fails because flag 5 is false, script 2 matches and sets 41, and script 3
        // matches too but does not run in the same advance.
        ScriptPlayer p = load(new int[][] {{1, 5, 1, 0, 0}, null, SET_40},
                new int[][] {null, SET_41}, new int[][] {null, {6, 42, 1, 0, 0}});
        p.advance();
        assertArrayEquals(new boolean[] {false, true, false}, new boolean[] {flags[40], flags[41], flags[42]});
    }

    @Test
    public void unitConditions() throws Exception {
        // Positions come from the class comment: {2,0,2,8} holds for the captain at (2,8), and row
        // 2 at (2,10) fails it.
        assertTrue(matches(new int[] {2, 0, 2, 8, 0}));
        assertFalse(matches(new int[] {2, 2, 2, 8, 0}));
        assertTrue(matches(new int[] {3, 0, 9, 2, 10}));
        assertFalse(matches(new int[] {3, 3, 0, 10, 12}));
        assertTrue(matches(new int[] {4, 5, 11, 5, 11}));
        assertFalse(matches(new int[] {4, 0, 0, 4, 12}));
        assertFalse(matches(new int[] {5, 0, 0, 10, 12}));
        // With column 7 of row 2 set to 1, type 5 holds and type 3 fails on that same tile.
        h.units()[2][7] = 1;
        assertTrue(matches(new int[] {5, 2, 10, 2, 10}));
        assertFalse(matches(new int[] {3, 2, 10, 2, 10}));
    }

    @Test
    public void enemiesRemovalAndFreeSlots() throws Exception {
        // With both raiders present, types 7 and 8 (for type 25) fail; clearing column 4 of row 26
        // makes type 8 hold and type 9 with 1 hold, and clearing row 25 as well makes type 7 hold.
        assertFalse(matches(new int[] {7, 0, 0, 0, 0}));
        assertFalse(matches(new int[] {8, 25, 0, 0, 0}));
        assertTrue(matches(new int[] {9, 2, 0, 0, 0}));
        assertFalse(matches(new int[] {9, 1, 0, 0, 0}));
        h.units()[26][4] = 0;
        assertTrue("a raider in a later row is gone", matches(new int[] {8, 25, 0, 0, 0}));
        assertTrue(matches(new int[] {9, 1, 0, 0, 0}));
        assertFalse(matches(new int[] {8, 2, 0, 0, 0}));
        h.units()[25][4] = 0;
        assertTrue(matches(new int[] {7, 0, 0, 0, 0}));
    }

    @Test
    public void messageWaitsUntilCleared() throws Exception {
        // runUntilWait runs SET_40 and stops on the message with isWaiting true; another call does
        // not pass it, and only after clearWaiting does SET_41 run.
        ScriptPlayer p = load(new int[][] {null, SET_40, MESSAGE, SET_41});
        assertTrue(p.runUntilWait(h.screen.getGraphics()));
        assertTrue(flags[40]);
        assertTrue(p.isWaiting());
        p.runUntilWait(h.screen.getGraphics());
        assertFalse(flags[41]);
        p.clearWaiting();
        p.runUntilWait(h.screen.getGraphics());
        assertTrue(flags[41]);
    }

    @Test
    public void reloadingWhileAScriptRunsChecksTheNewConditions() throws Exception {
        // Reloading the same player while it waits re-checks conditions: flag 5 is false, so flag
        // 42 stays unset.
        ScriptPlayer p = load(new int[][] {null, SET_40, MESSAGE, SET_41});
        p.runUntilWait(h.screen.getGraphics());
        assertTrue(p.isWaiting());
        load(p, new int[][] {{1, 5, 1, 0, 0}, null, {6, 42, 1, 0, 0}});
        p.advance();
        assertFalse(flags[42]);
    }

    @Test
    public void addUnitPastThePartyRowsOnlyCountsIt() throws Exception {
        byte[][] u = h.units();
        // Row 27 gets column 28 set to 1; the add command then raises startPositionCount by one
        // and leaves column 4 of row 27 at 0.
        u[27][28] = 1;
        int lives = h.getInt("startPositionCount");
        ScriptPlayer p = load(new int[][] {null, {17, 27, 9, 1, 0}, SET_40});
        p.advance();
        assertTrue(flags[40]);
        assertEquals(lives + 1, h.getInt("startPositionCount"));
        assertEquals(0, u[27][4]);
    }

    @Test
    public void timedWaitCountsDown() throws Exception {
        ScriptPlayer p = load(new int[][] {null, SET_40});
        set(p, "m_Match", true);
        set(p, "m_Waiting", true);
        set(p, "m_Timer", 2);
        p.advance();
        p.advance();
        assertFalse(flags[40]);
        p.advance();
        assertTrue(flags[40]);
        assertFalse(p.isWaiting());
    }

    @Test
    public void advanceStopsBeforeAMessage() throws Exception {
        ScriptPlayer p = load(new int[][] {null, SET_40, MESSAGE, SET_41});
        // advance runs SET_40 but stops before the message, without waiting and with battleDone
        // still false; runUntilWait then shows the message and sets battleDone.
        h.set("battleDone", false);
        p.advance();
        p.advance();
        assertTrue(flags[40]);
        assertFalse(flags[41]);
        assertFalse(p.isWaiting());
        assertFalse((Boolean) h.get("battleDone"));
        p.runUntilWait(h.screen.getGraphics());
        assertTrue(p.isWaiting());
        assertTrue((Boolean) h.get("battleDone"));
    }

    private static void set(ScriptPlayer p, String name, Object v) throws Exception {
        Field f = ScriptPlayer.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(p, v);
    }
}
