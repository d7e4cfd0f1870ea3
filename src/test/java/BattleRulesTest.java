/*
 * Exercises BattleCanvas's move range, path tracing and combat forecast directly by reflection, on
 * a game already in chapter 0's player phase, and checks one seeded hit rate through key presses.
 * Each routine reads canvas fields, so range and combat set those fields, along with the unit's
 * byte row, before calling it. Results are then read back from canvas fields such as reachNodes,
 * actionQueue and attackDamage.
 */
import static org.junit.Assert.*;

import java.util.Random;
import org.junit.Before;
import org.junit.Test;

public class BattleRulesTest {
    GameHarness h;
    /**
     * This is the live unitData array rather than a copy, so writing a unit's bytes 5 and 6 moves
     * that unit in the running game.
     */
    byte[][] u;

    @Before
    public void start() throws Exception {
        h = new GameHarness();
        h.newGame();
        h.toPlayerPhase();
        u = h.units();
    }

    /**
     * Puts the unit on (x,y) and makes it the active unit, with the same tile as the range origin
     * and the given move budget, then runs computeMoveRange.
     */
    private void range(int unit, int x, int y, int move) throws Exception {
        u[unit][5] = (byte) x; u[unit][6] = (byte) y;
        h.set("activeUnit", unit);
        h.set("rangeOriginX", x);
        h.set("rangeOriginY", y);
        h.set("movePoints", (byte) move);
        h.call("computeMoveRange", new Class[0], new Object[0]);
    }

    private int left(int dx, int dy) throws Exception {
        // reachNodes is read as a grid 20 wide with offset (0,0) at index 200, so offset (dx,dy)
        // sits at 200 + 20*dx + dy. For (-2,-3) that is 200 - 40 - 3 = 157. A negative pointsLeft
        // marks a tile the budget does not reach.
        return ((UnitState[]) h.get("reachNodes"))[200 + 20 * dx + dy].pointsLeft;
    }

    @Test
    public void moveRangeCountsTerrainWallsAndBlockingUnits() throws Exception {
        range(0, 2, 8, 5);
        assertEquals(0, left(-2, -3));  // (0,5): five plain steps
        assertTrue(left(3, -3) < 0);    // (5,5): six steps
        assertEquals(1, left(1, -2));   // forest (3,6) costs 2
        assertEquals(2, left(0, 3));    // through the ally on (2,10)
        assertTrue(left(4, 0) < 0);     // (6,8) behind the raider on (5,8): six steps round it
        // Byte 4 at 0 takes the raider out of play, so it no longer blocks and (6,8) is four
        // straight steps away, leaving 1 of 5.
        u[25][4] = 0;
        range(0, 2, 8, 5);
        assertEquals(1, left(4, 0));
        range(0, 5, 5, 5);
        assertTrue(left(0, -1) < 0);    // the wall on (5,4)
        assertEquals(0, left(0, -3));   // (5,2) round the wall
    }

    @Test
    public void pathGoesRoundABlockingUnit() throws Exception {
        range(0, 2, 8, 7);
        h.call("tracePath", new Class[] {int.class, int.class, int.class, int.class}, new Object[] {2, 8, 6, 8});
        int steps = h.getInt("pathLength");
        int[] q = (int[]) h.get("actionQueue");
        assertEquals(6, steps);
        // The queue runs from the destination back to the start. 280 is offset (4,0), which is
        // (6,8), and 200 is the origin. 260 would be the raider's tile (5,8).
        assertEquals(200 + 80, q[0]);
        assertEquals(200, q[steps]);
        for (int i = 0; i < steps; i++) {
            // Neighbouring entries differ by 1 for a step along y or by 20 for a step along x, so
            // any other gap means the path skipped a tile.
            int d = Math.abs(q[i] - q[i + 1]);
            assertTrue(d == 1 || d == 20);
            assertTrue(q[i] != 260);
        }
    }

    private void combat(int attacker, int item, int defender, int defItem) throws Exception {
        h.set("activeUnit", attacker);
        h.set("targetIndex", defender);
        h.call("computeCombat", new Class[] {int.class, int.class, int.class, int.class},
                new Object[] {attacker, item, defender, defItem});
    }

    @Test
    public void combatNumbersAndTheWeaponTriangle() throws Exception {
        u[2][5] = 4; u[2][6] = 8; // the ally's axe against the raider's axe
        combat(2, 2, 25, 2);
        assertEquals(7 + 8 - 1, h.getInt("attackDamage"));
        assertEquals(70 + (5 + 5) * 2 - 1 * 2 - 1, h.getInt("attackHitChance"));
        assertEquals(5 / 2 - 1, h.getInt("attackCritChance"));
        assertEquals(7 + 3 - 4, h.getInt("counterDamage"));
        assertEquals(70 + (1 + 1) * 2 - 5 * 2 - 3, h.getInt("counterHitChance"));
        assertEquals(1, h.getInt("canCounter"));
        assertEquals(1, h.getInt("attackerStrikesTwice")); // speed 5 against 1
        // With the raider on the forest (3,6), the first forecast's 87 hit drops by 20 to 67, and
        // its 14 damage drops by 1.
        u[25][5] = 3; u[25][6] = 6; u[2][5] = 3; u[2][6] = 7; // the raider in the forest
        combat(2, 2, 25, 2);
        assertEquals(7 + 8 - 1 - 1, h.getInt("attackDamage"));
        assertEquals(70 + 20 - 2 - 1 - 20, h.getInt("attackHitChance"));
        // At two tiles apart the raider's axe cannot reach back, so every counter figure is zero.
        u[2][5] = 3; u[2][6] = 8; // two tiles away: no counter
        combat(2, 2, 25, 2);
        assertEquals(0, h.getInt("canCounter"));
        assertEquals(0, h.getInt("counterDamage"));
        assertEquals(0, h.getInt("counterHitChance"));
        u[2][6] = 7;
        // Against weapon 3 the raider's axe holds the advantage. The attacker loses 15 hit and 1
        // damage.
        combat(2, 3, 25, 2); // axe beats lance
        assertEquals(1, h.getInt("counterAdvantage"));
        assertEquals(80 + 20 - 2 - 1 - 20 - 15, h.getInt("attackHitChance"));
        assertEquals(6 + 8 - 1 - 1 - 1, h.getInt("attackDamage"));
        // Weapon 1 reverses the triangle. The attacker gains 1 damage, and the raider's counter
        // loses 15 hit and 1 damage.
        combat(2, 1, 25, 2); // sword beats axe
        assertEquals(1, h.getInt("attackAdvantage"));
        assertEquals(70 + (1 + 1) * 2 - 5 * 2 - 3 - 15, h.getInt("counterHitChance"));
        assertEquals(5 + 8 - 1 - 1 + 1, h.getInt("attackDamage"));
        assertEquals(7 + 3 - 4 - 1, h.getInt("counterDamage"));
    }

    @Test
    public void aLikelyHitMostlyHits() throws Exception {
        // The ally is selected two rows down, walked to (4,8) beside the raider, and then attack,
        // weapon, target to the right and confirm lead to the forecast screen 25.
        h.press(GameHarness.DOWN, 2);
        h.press(GameHarness.OK); // the ally on (2,10)
        h.press(GameHarness.RIGHT, 2);
        h.press(GameHarness.UP, 2);
        h.press(GameHarness.OK);
        h.until("screenMode", 21, 40);
        h.press(GameHarness.OK);
        h.press(GameHarness.OK);
        h.press(GameHarness.RIGHT);
        h.press(GameHarness.OK);
        assertEquals(25, h.getInt("screenMode"));
        assertEquals(87, h.getInt("attackHitChance"));
        // Snapshots of both rows, so every seed's strike starts from the same HP and state.
        byte[] ally = u[2].clone(), raider = u[25].clone();
        int hits = 0;
        // Each seed replaces the shared rng and strikes once with OK. A nonzero attackMultiplier
        // counts as a hit. Restoring both rows and screen 25 replays the same fight.
        for (int seed = 0; seed < 50; seed++) {
            BattleCanvas.rng = new Random(seed);
            h.press(GameHarness.OK);
            if (h.getInt("attackMultiplier") > 0) hits++;
            System.arraycopy(ally, 0, u[2], 0, ally.length);
            System.arraycopy(raider, 0, u[25], 0, raider.length);
            h.set("screenMode", (byte) 25);
        }
        // The threshold of 38 of 50 (76%) sits below the forecast 87%, leaving room for seed
        // variance.
        assertTrue("hits " + hits, hits >= 38);
    }
}
