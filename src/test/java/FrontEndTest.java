import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class FrontEndTest {
    GameHarness h;

    @Before
    public void start() throws Exception { h = new GameHarness(); }

    @Test
    public void titleMenuCursorMovesAndWraps() throws Exception {
        h.toTitle();
        assertEquals(0, h.getInt("menuSelection"));
        h.press(GameHarness.DOWN);
        assertEquals(2, h.getInt("menuSelection")); // continue is skipped: no suspend save
        h.press(GameHarness.UP);
        h.press(GameHarness.UP);
        assertEquals(4, h.getInt("menuSelection"));
    }
}
