/*
 * Runs enemy phases, chapter transitions, game over and the ending from chapter 0's player phase.
 * Tests mostly edit unit or item bytes, end the turn, then step frames. runUntil gathers every
 * screenMode passed on the way, so tests can assert that the enemy phase's screens (such as 20,
 * 34, 35 and 18) were visited, not just where it stopped. Unit rows are the canvas's live arrays,
 * so edits made before the turn ends are what the enemy side acts on.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;
import org.junit.Before;
import org.junit.Test;

public class CampaignTest {
    GameHarness h;

    @Before
    public void start() throws Exception {
        h = new GameHarness();
        h.newGame();
        h.toPlayerPhase();
    }

    /** Raider 25 stands next to unit {@code u} and hits it for sure; raider 26 stays put. */
    private void raiderNextTo(int u) throws Exception {
        // Puts raider 25 one column to the right of unit u, on the same row.
        byte[][] d = h.units();
        d[25][5] = (byte) (d[u][5] + 1);
        d[25][6] = d[u][6];
        d[25][12] = 60;
        d[25][27] = 3;
        d[26][27] = 0;
    }

    private void endTurnFromFieldMenu() throws Exception {
        // BACK opens the field menu, one UP reaches the end-turn entry, and OK confirms it.
        h.press(GameHarness.BACK);
        h.press(GameHarness.UP);
        h.press(GameHarness.OK);
    }

    /** Frames (confirming script messages) until the screen or mode is reached; the screens seen. */
    private Set<Integer> runUntil(String field, int value) throws Exception {
        Set<Integer> seen = new HashSet<Integer>();
        // Capped at 1500 frames. The screen is recorded before each step, so the starting screen
        // is included. On screen 3 a message is confirmed once battleDone is set, so scripts
        // cannot stall the loop.
        for (int i = 0; i < 1500 && h.getInt(field) != value; i++) {
            seen.add(h.getInt("screenMode"));
            if (h.getInt("screenMode") == 3 && (Boolean) h.get("battleDone")) h.press(GameHarness.OK);
            else h.frame();
        }
        assertEquals(value, h.getInt(field));
        return seen;
    }

    @Test
    public void endTurnLetsTheRaiderNextToTheHeroStrike() throws Exception {
        raiderNextTo(0);
        // 60 HP and max HP keep the raider from dying during the enemy phase.
        h.units()[25][8] = h.units()[25][9] = 60;
        h.press(GameHarness.BACK);
        // Two BACKs open and close the field menu, confirming play is on screen 19 before the turn
        // ends.
        h.press(GameHarness.BACK);
        assertEquals(19, h.getInt("screenMode"));
        endTurnFromFieldMenu();
        Set<Integer> seen = runUntil("screenMode", 19);
        assertTrue(seen.toString(), seen.contains(20) && seen.contains(34) && seen.contains(35) && seen.contains(18));
        assertTrue(h.units()[0][8] < 22);
        assertEquals(2, h.getInt("turnNumber"));
        // Byte 26 back at 1 shows the new player phase made the hero ready again.
        assertEquals(1, h.units()[0][26]);
    }

    @Test
    public void quickRaiderStrikesTwiceAHeroArmedInALaterSlot() throws Exception {
        raiderNextTo(0);
        byte[] hero = h.units()[0];
        // The weapon moves from slot byte 17 to 18, along with byte 21 to 22, and slot 17 is
        // emptied with -1. Combat then has to find the weapon in a later slot. Byte 25 is set to 1
        // alongside.
        hero[18] = hero[17]; hero[22] = hero[21]; hero[17] = -1; hero[25] = 1;
        hero[8] = hero[9] = 60;
        hero[13] = 100; // no critical hits
        h.units()[25][11] = 20; // fast enough to strike twice
        endTurnFromFieldMenu();
        runUntil("screenMode", 19);
        // Both strikes land (raiderNextTo makes the raider hit for sure) and none is critical, so
        // HP lost is exactly twice the forecast. A forecast of 5 would leave 60 - 10 = 50.
        assertEquals(2 * h.getInt("attackDamage"), 60 - hero[8]);
    }

    @Test
    public void raiderWithAMinimumRangeOfTwoLeavesTheAdjacentHero() throws Exception {
        raiderNextTo(0);
        ((byte[][]) h.get("itemData"))[h.units()[25][17]][5] = 22; // a bow: range 2 to 2
        int hp = h.units()[0][8];
        endTurnFromFieldMenu();
        runUntil("screenMode", 19);
        // Unchanged HP shows the raider did not strike from the adjacent tile.
        assertEquals(hp, h.units()[0][8]);
    }

    @Test
    public void raidersWithNoTargetInReachWalkTowardTheirGoals() throws Exception {
        byte[][] d = h.units();
        // Raider 25 starts 7 + 7 = 14 steps from the hero, and raider 26 starts 10 + 11 = 21 from
        // (0,0). Each must end the phase nearer.
        d[25][5] = 9; d[25][6] = 1; d[25][27] = 4;   // toward the hero on (2,8)
        d[26][5] = 10; d[26][6] = 11; d[26][27] = 6; // toward (0,0)
        endTurnFromFieldMenu();
        runUntil("screenMode", 19);
        assertTrue(Math.abs(d[25][5] - 2) + Math.abs(d[25][6] - 8) < 14);
        assertTrue(d[26][5] + d[26][6] < 21);
    }

    @Test
    public void raiderWithALongReachChoosesAmongManyTargets() throws Exception {
        byte[][] d = h.units();
        for (int r = 3; r <= 5; r++) { // three more of the party in reach
            // Units 3 to 5 are put in play on (8,7), (8,8) and (8,9), all within the lengthened
            // reach of the raider on (5,6).
            d[r][4] = 1; d[r][7] = 0; d[r][5] = 8; d[r][6] = (byte) (r + 4);
        }
        d[25][5] = 5; d[25][6] = 6; d[25][27] = 2; d[26][27] = 0;
        ((byte[][]) h.get("itemData"))[d[25][17]][5] = 19; // range 1 to 9
        endTurnFromFieldMenu();
        Set<Integer> seen = runUntil("screenMode", 19);
        // Seeing screen 35 shows the raider picked one of the many targets and struck.
        assertTrue(seen.toString(), seen.contains(35));
    }

    @Test
    public void enemyTurnStartsOnceEverySideZeroUnitHasActed() throws Exception {
        // Byte 26 at 0 marks the ally as done, so the hero waiting is the last action of the side.
        h.units()[2][26] = 0;
        // OK selects the hero and OK again keeps it in place. The loop then walks the menu to
        // entry 5, and OK makes the hero wait.
        h.press(GameHarness.OK);
        h.press(GameHarness.OK);
        for (int i = 0; i < 6 && h.getInt("cursor") != 5; i++) h.press(GameHarness.UP);
        h.press(GameHarness.OK);
        runUntil("screenMode", 20);
        assertEquals(0, h.units()[0][26]);
    }

    @Test
    public void winningChapter0OpensChapter1() throws Exception {
        h.attack(0, 25);
        assertEquals(19, h.getInt("screenMode"));
        assertEquals(0, h.getInt("currentGroup"));
        h.attack(2, 26);
        assertEquals(52, h.getInt("screenMode"));
        h.frame();
        // On the first frame after the win screen, actingIndex is 4.
        assertEquals(4, h.getInt("actingIndex"));
        // The ally is hurt before the chapter changes. It must start chapter 1 at its max HP (byte
        // 9).
        h.units()[2][8] = 3;
        runUntil("screenMode", 0);
        assertEquals(1, h.getInt("currentGroup"));
        int gold = h.getInt("gold");
        // Reward gold must end in the range 1000 to 1999.
        assertTrue("gold " + gold, gold >= 1000 && gold <= 1999);
        assertEquals(h.units()[2][9], h.units()[2][8]);
        // BACK on screen 0 moves to screen 1, which runs on to 14, where BACK gives screen 2.
        h.press(GameHarness.BACK);
        assertEquals(1, h.getInt("screenMode"));
        runUntil("screenMode", 14);
        h.press(GameHarness.BACK);
        assertEquals(2, h.getInt("screenMode"));
    }

    @Test
    public void chapter13VictoryRaisesTheHeroBeforeChapter14() throws Exception {
        h.set("currentGroup", (byte) 13);
        int maxHp = h.units()[0][9];
        h.winChapter0();
        Set<Integer> seen = runUntil("screenMode", 0);
        // Screen 54 is shown on the way, and the hero's max HP rises by 3.
        assertTrue(seen.toString(), seen.contains(54));
        assertEquals(14, h.getInt("currentGroup"));
        assertEquals(maxHp + 3, h.units()[0][9]);
    }

    @Test
    public void heroFallingEndsInGameOverThenTitle() throws Exception {
        raiderNextTo(0);
        // At 1 HP the raider's sure hit kills the hero.
        h.units()[0][8] = 1;
        endTurnFromFieldMenu();
        runUntil("screenMode", 51);
        // Game over keeps mode 8 for at least 55 frames and reaches the title (mode 2) within ten
        // more.
        h.frames(55);
        assertEquals(8, h.getInt("mode"));
        h.frames(10);
        assertEquals(2, h.getInt("mode"));
    }

    @Test
    public void gameOverScreenLeavesOnAKey() throws Exception {
        raiderNextTo(0);
        h.units()[0][8] = 1;
        endTurnFromFieldMenu();
        runUntil("screenMode", 51);
        h.press(GameHarness.OK);
        assertEquals(2, h.getInt("mode"));
    }

    @Test
    public void allyFallingIsNoGameOver() throws Exception {
        raiderNextTo(2);
        h.units()[2][8] = 1;
        endTurnFromFieldMenu();
        runUntil("screenMode", 19);
        // The ally's bytes 4 and 28 both drop to 0, yet mode stays 8 with no game over.
        assertEquals(0, h.units()[2][4]);
        assertEquals(0, h.units()[2][28]);
        assertEquals(8, h.getInt("mode"));
    }

    @Test
    public void endingAfterChapter16PagesThePopupsThenShowsTheTitle() throws Exception {
        h.set("currentGroup", (byte) 16);
        h.units()[12][28] = 1;
        h.winChapter0();
        runUntil("screenMode", 53);
        // Once cycleCount reaches 20, one frame puts the first popup's text in message. Nine OKs
        // page through to "Farewell.", and one more OK moves cycleCount to 21 and on to the title.
        runUntil("cycleCount", 20);
        h.frame();
        assertEquals("So you are leaving the village?", h.get("message"));
        for (int i = 0; i < 9; i++) h.press(GameHarness.OK);
        assertEquals("Farewell.", h.get("message"));
        h.press(GameHarness.OK);
        assertEquals(21, h.getInt("cycleCount"));
        runUntil("mode", 2);
    }
}
