/*
 * Plays player-phase actions through simulated key presses: the chapter 0 script, cursor moves,
 * selecting and walking units, the action menu, attacks, healing and trading. Most tests begin in
 * the player phase through play. They then check screenMode codes and the live unitData rows after
 * each step. In those rows, bytes 5 and 6 are the tile, byte 8 is HP, and byte 26 is 0 once a unit
 * has finished its turn. Frames are stepped by hand and the rng is seeded by the harness, so each
 * run repeats exactly.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import org.junit.Before;
import org.junit.Test;

public class BattleTest {
    static final int OK = GameHarness.OK, BACK = GameHarness.BACK;
    GameHarness h;
    byte[][] u;

    /**
     * A fresh harness for each test, since some tests stop in the opening script and never reach
     * play.
     */
    @Before
    public void start() throws Exception { h = new GameHarness(); }

    /**
     * u is fetched again for each test because every harness has its own canvas and unit arrays.
     */
    private void play() throws Exception {
        h.newGame();
        h.toPlayerPhase();
        u = h.units();
    }

    /** Selects the unit at (ux,uy), walks it to (x,y) and waits for the action menu. */
    private void moveTo(int ux, int uy, int x, int y) throws Exception {
        h.cursorTo(ux, uy);
        h.press(OK);
        assertEquals(22, h.getInt("screenMode"));
        h.cursorTo(x, y);
        h.press(OK);
        h.until("screenMode", 21, 40);
    }

    /**
     * Presses down at most six times. The action menu skips unusable entries, so the assertion
     * fails when the wanted entry is one that got skipped.
     */
    private void menuTo(int entry) throws Exception {
        for (int i = 0; i < 6 && h.getInt("cursor") != entry; i++) h.press(GameHarness.DOWN);
        assertEquals(entry, h.getInt("cursor"));
    }

    private void untilMessage() throws Exception {
        // Steps up to 200 frames until battleDone is set, which is the flag the harness waits for
        // before confirming a script message.
        for (int i = 0; i < 200 && !(Boolean) h.get("battleDone"); i++) h.frame();
        assertTrue((Boolean) h.get("battleDone"));
    }

    @Test
    public void dialogueConfirmPagesThenLetsTheScriptGoOn() throws Exception {
        h.newGame();
        untilMessage();
        assertEquals(2000, h.getInt("messageTextId"));
        // With messageEnded cleared, OK turns the page (pageIndex 2) rather than moving the script
        // on. The second OK then advances it to text 2001.
        h.set("messageEnded", false); // as if the text ran past the first page
        h.press(OK);
        assertEquals(2, h.getInt("pageIndex"));
        assertEquals(2000, h.getInt("messageTextId"));
        h.press(OK);
        untilMessage();
        assertEquals(2001, h.getInt("messageTextId"));
        h.press(OK);
        // Confirming the last message lets the script run into the player phase, screen 19.
        h.until("screenMode", 19, 60);
    }

    @Test
    public void backSkipsTheScript() throws Exception {
        h.newGame();
        untilMessage();
        h.press(BACK);
        h.until("screenMode", 19, 60);
        // After the skip the hero stands on its starting tile (2,8).
        assertEquals(2, h.units()[0][5]);
        assertEquals(8, h.units()[0][6]);
    }

    @Test
    public void playerPhaseHealsSetsTurnFlagsAndRunsActorOneAgain() throws Exception {
        play();
        // Five header bytes are read first. A throwaway ScriptPlayer then loads with n[0] from the
        // same stream before actor 1 loads with n[1], so actor 1 reads what comes after.
        InputStream in = getClass().getResourceAsStream("/res/script/1.dat");
        byte[] n = new byte[5];
        in.read(n);
        new ScriptPlayer(h.canvas).load(n[0], in);
        ((ScriptPlayer[]) h.get("actors"))[1].load(n[1], in); // chapter 1: no enemies left -> win
        u[25][27] = u[26][27] = 0; // the raiders stay put
        // The heal is checked as this HP of 10 rising to 15.
        u[0][5] = 1; u[0][6] = 9; u[0][8] = 10; // the hero, hurt, on the fort
        // BACK opens the field menu, and its entry 3 ends the turn. Screen 18 and turn 2 follow.
        h.press(BACK);
        menuTo(3);
        h.press(OK);
        h.until("screenMode", 18, 400);
        assertEquals(2, h.getInt("turnNumber"));
        // With both raiders out of play (byte 4 at 0), the actor loaded for chapter 1 finds no
        // enemies and the game reaches screen 52.
        u[25][4] = u[26][4] = 0;
        h.until("screenMode", 52, 60);
        assertEquals(15, u[0][8]);
        assertEquals(1, u[0][26]);
        assertTrue(((boolean[]) h.get("unlocked"))[3]);
    }

    @Test
    public void cursorMovesScrollsJumpsAndInspects() throws Exception {
        play();
        // The keypad digits 4, 8, 6 and 2 cancel each other out, so only RIGHT and UP count: (2,8)
        // becomes (3,7).
        h.press(GameHarness.RIGHT);
        h.press('4');
        h.press('8');
        h.press('6');
        h.press('2');
        h.press(GameHarness.UP);
        assertEquals(3, h.getInt("cursorX"));
        assertEquals(7, h.getInt("cursorY"));
        // The first '#' jumps to row 8 and the second to the ally on (2,10), cycling among the
        // party.
        h.press('#');
        assertEquals(8, h.getInt("cursorY"));
        h.press('#');
        assertEquals(2, h.getInt("cursorX"));
        assertEquals(10, h.getInt("cursorY"));
        // '*' opens screen 7 for the unit under the cursor, which is recorded in activeUnit.
        h.press('*');
        assertEquals(7, h.getInt("screenMode"));
        assertEquals(2, h.getInt("activeUnit"));
        h.set("screenMode", (byte) 19);
        // From the player phase, BACK opens the field menu (16) and a second BACK closes it.
        h.press(BACK);
        assertEquals(16, h.getInt("screenMode"));
        h.press(BACK);
        assertEquals(19, h.getInt("screenMode"));
        // With 14 columns, eight presses right take column 2 to 10. cursorX stops at 9, so baseX
        // scrolls by one.
        h.set("mapWidth", 14); // a wider map than chapter 0's
        h.press(GameHarness.RIGHT, 8); // from column 2 to the right edge
        assertEquals(1, h.getInt("baseX"));
        assertEquals(9, h.getInt("cursorX"));
        h.press(GameHarness.LEFT, 9);
        assertEquals(0, h.getInt("baseX"));
        h.cursorTo(2, 10);
        h.press(OK);
        assertEquals(22, h.getInt("screenMode"));
    }

    @Test
    public void unitWalksToAReachableTileOnly() throws Exception {
        play();
        h.cursorTo(2, 8);
        h.press(OK);
        h.cursorTo(2, 2); // six steps: one more than the hero's move
        h.press(OK);
        // The out-of-reach tile is refused, and the unit stays selected on screen 22.
        assertEquals(22, h.getInt("screenMode"));
        h.cursorTo(4, 7);
        h.press(OK);
        // Screen 28 shows while the unit walks, and screen 21 once it reaches (4,7).
        assertEquals(28, h.getInt("screenMode"));
        h.until("screenMode", 21, 40);
        assertEquals(4, u[0][5]);
        assertEquals(7, u[0][6]);
        // The first BACK undoes the walk and the second deselects the unit, so the hero is back on
        // (2,8).
        h.press(BACK);
        h.press(BACK);
        assertEquals(19, h.getInt("screenMode"));
        assertEquals(2, u[0][5]);
        assertEquals(8, u[0][6]);
    }

    @Test
    public void actionMenuSkipsUnusableEntriesUndoesAndWaits() throws Exception {
        play();
        moveTo(2, 8, 4, 8); // next to a raider, away from the ally
        // With the raider in reach, the menu opens on entry 1.
        assertEquals(1, h.getInt("cursor"));
        h.press(GameHarness.DOWN);
        h.press(GameHarness.DOWN);
        assertEquals(4, h.getInt("cursor")); // no trade
        // Three presses up wrap past the top of the menu, pass over the unusable talk entry and
        // land on 5.
        h.press(GameHarness.UP, 3);
        assertEquals(5, h.getInt("cursor")); // no talk
        h.press(BACK);
        assertEquals(22, h.getInt("screenMode"));
        assertEquals(2, u[0][5]);
        h.cursorTo(2, 8);
        h.press(OK);
        // Confirming the unit's own tile skips the walk and opens the menu at once. With no enemy
        // in reach, the menu opens on entry 2.
        assertEquals(21, h.getInt("screenMode"));
        assertEquals(2, h.getInt("cursor")); // nothing in range from here
        // Entry 5 ends the unit's turn, leaving byte 26 at 0, and play returns to screen 19.
        menuTo(5);
        h.press(OK);
        h.until("screenMode", 19, 20);
        assertEquals(0, u[0][26]);
    }

    @Test
    public void attackHitsForTheForecastDamageAndKills() throws Exception {
        play();
        moveTo(2, 8, 4, 8);
        // OK on attack opens weapon choice (23), and OK on the weapon opens target choice (24).
        h.press(OK);
        assertEquals(23, h.getInt("screenMode"));
        h.press(OK);
        assertEquals(24, h.getInt("screenMode"));
        // A target out of the weapon's reach is refused, and the screen stays 24.
        h.cursorTo(5, 11); // the other raider, three tiles away
        h.press(OK);
        assertEquals(24, h.getInt("screenMode"));
        h.cursorTo(5, 8);
        h.press(OK);
        assertEquals(25, h.getInt("screenMode"));
        int hp = u[25][8], damage = h.getInt("attackDamage");
        h.press(OK);
        // By stateTimer 2 the first strike has resolved. With the harness seed it is a hit
        // (multiplier 1) that takes exactly the forecast damage.
        h.until("stateTimer", 2, 5);
        assertEquals(1, h.getInt("attackMultiplier"));
        assertEquals(hp - damage, u[25][8]);
        h.until("screenMode", 19, 300);
        // Byte 4 at 0 shows the raider was killed.
        assertEquals(0, u[25][4]);
    }

    @Test
    public void unitNineEarnsNoGoldWhenEveryStrikeMisses() throws Exception {
        play();
        // Unit 9 becomes a copy of the hero's first 32 bytes, given its own index in byte 0 and
        // placed beside the raider.
        System.arraycopy(u[0], 0, u[9], 0, 32);
        u[9][0] = 9; u[9][5] = 4; u[9][6] = 8; // next to the raider on (5,8)
        u[25][11] = 100; // far too quick to be hit
        int gold = h.getInt("gold");
        moveTo(4, 8, 4, 8);
        h.press(OK);
        h.press(OK);
        h.cursorTo(5, 8);
        h.press(OK);
        h.press(OK);
        // Screen 30 must never appear while the fight runs, and the gold must be unchanged at the
        // end.
        for (int i = 0; i < 300 && h.getInt("screenMode") != 19; i++) {
            assertNotEquals(30, h.getInt("screenMode"));
            h.frame();
        }
        assertEquals(19, h.getInt("screenMode"));
        assertEquals(gold, h.getInt("gold"));
    }

    @Test
    public void attackOnASurvivorShowsTheExpBar() throws Exception {
        play();
        // HP and max HP of 40 keep the raider alive, so the fight shows screen 29 and the hero's
        // byte 2 must rise.
        u[25][8] = u[25][9] = 40;
        int exp = u[0][2];
        moveTo(2, 8, 4, 8);
        h.press(OK);
        h.press(OK);
        h.cursorTo(5, 8);
        h.press(OK);
        h.press(OK);
        h.until("screenMode", 29, 200);
        h.until("screenMode", 19, 300);
        assertTrue(u[0][2] > exp);
    }

    @Test
    public void staffHealsAHurtAllyOnly() throws Exception {
        play();
        // Unit 3 is brought into play on (2,9), between the hero and the ally. The ally drops to
        // 10 HP so it has a target.
        u[3][4] = 1; u[3][5] = 2; u[3][6] = 9; // the healer between hero and ally
        u[2][8] = 10;
        // The healer stays where it is, and two OKs bring it to target choice.
        moveTo(2, 9, 2, 9);
        h.press(OK);
        h.press(OK);
        assertEquals(24, h.getInt("screenMode"));
        h.cursorTo(2, 8); // the hero, at full HP
        h.press(OK);
        // A unit at full HP is refused as a target.
        assertEquals(24, h.getInt("screenMode"));
        h.cursorTo(2, 10);
        h.press(OK);
        assertEquals(32, h.getInt("screenMode"));
        // The heal adds the healer's byte 10 plus 10, so the ally's 10 HP becomes 20 + u[3][10].
        assertEquals(10 + u[3][10] + 10, u[2][8]);
    }

    @Test
    public void tradeSwapsItemsWithAnAdjacentAlly() throws Exception {
        play();
        // On (2,9) the hero stands beside the ally on (2,10), so trade (entry 3) is usable.
        moveTo(2, 8, 2, 9);
        menuTo(3);
        h.press(OK);
        assertEquals(27, h.getInt("screenMode"));
        h.press(GameHarness.DOWN);
        h.press(OK);
        assertEquals(43, h.getInt("screenMode"));
        h.press(OK);
        h.press(OK);
        // Byte 17 was 1 for the hero and 2 for the ally, so these values show the two items
        // swapped.
        assertEquals(2, u[0][17]);
        assertEquals(1, u[2][17]);
        // Backing out of the trade screens returns to the player phase with the hero's turn spent.
        h.press(BACK);
        h.press(BACK);
        h.press(BACK);
        assertEquals(19, h.getInt("screenMode"));
        assertEquals(0, u[0][26]);
    }
}
