/*
 * Tests the demo played before the chapter 0 card, and ScriptReader, which loads blocks of
 * five-byte commands from demo.dat and steps one command tick per execute. The demo tests reach it
 * from the title, step frames, and read effectSlots, the pointer and the message fields. The
 * reader tests inject command arrays by reflection and call execute and resume directly. They
 * check that pause counts an unsigned byte and that move and message commands hold until resume.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;

public class WorldMapDemoTest {
    GameHarness h;

    @Before
    public void start() throws Exception { h = new GameHarness(); }

    /**
     * The same presses as the intermission test reach mode 8 with screenMode 0.
     */
    private void toDemo() throws Exception {
        h.toTitle();
        h.press(GameHarness.OK);
        h.press(GameHarness.DOWN);
        h.press(GameHarness.OK);
        h.until("mode", 8, 10);
        assertEquals(0, h.getInt("screenMode"));
    }

    private int[] slot(int i) throws Exception { return ((int[][]) h.get("effectSlots"))[i]; }

    @Test
    public void spriteWalksToTheMessageWhichWaitsForConfirmThenTheCardFollows() throws Exception {
        toDemo();
        // Frames run until slot 1's column 4 becomes 2; the slot must then be
        // {0,28,164,0,2,44,150} and the pointer at (52,140).
        for (int i = 0; i < 20 && slot(1)[4] != 2; i++) h.frame();
        assertArrayEquals(new int[] {0, 28, 164, 0, 2, 44, 150}, slot(1));
        assertEquals(52, h.getInt("pointerX"));
        assertEquals(140, h.getInt("pointerY"));
        for (int i = 0; i < 10 && !(Boolean) h.get("messageShown"); i++) h.frame();
        // When messageShown turns true, columns 1 and 2 equal 44 and 150, column 4 is 1 and
        // messageTextId is 1001.
        assertArrayEquals(new int[] {0, 44, 150, 0, 1, 44, 150}, slot(1));
        assertEquals(1001, h.getInt("messageTextId"));
        h.frames(30);
        assertEquals("The captain sets out from the home village.", h.get("message"));
        // DOWN turns to page 1 without closing the message; OK closes it, and the next frame
        // resets pointerX and column 4, with mode 1 following within 8 frames.
        h.press(GameHarness.DOWN);
        assertEquals(1, h.getInt("pageIndex"));
        assertEquals(0, h.getInt("screenMode"));
        assertTrue((Boolean) h.get("messageShown"));
        h.press(GameHarness.OK);
        assertFalse((Boolean) h.get("messageShown"));
        h.frame();
        assertEquals(0, h.getInt("pointerX"));
        assertEquals(0, slot(1)[4]);
        assertEquals(0, h.getInt("screenMode"));
        h.until("screenMode", 1, 8);
    }

    @Test
    public void backSkipsTheDemoToTheCard() throws Exception {
        toDemo();
        h.frame();
        h.press(GameHarness.BACK);
        assertEquals(1, h.getInt("screenMode"));
        assertFalse((Boolean) h.get("messageShown"));
    }

    private ScriptReader reader() { return new ScriptReader(h.canvas, "/res/dat/demo.dat"); }

    private void setCommands(ScriptReader r, byte[][] cmds) throws Exception {
        Field f = ScriptReader.class.getDeclaredField("commands");
        f.setAccessible(true);
        f.set(r, cmds);
        // commandCount is set to match the injected array's length.
        r.commandCount = cmds.length;
    }

    @Test
    public void blockStartsAfterTheSizesOfTheBlocksBeforeIt() throws Exception {
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res/dat/demo.dat"));
        byte[] file = new byte[in.available()];
        in.readFully(file);
        Field f = ScriptReader.class.getDeclaredField("commands");
        f.setAccessible(true);
        // The file opens with 16 size bytes, one per block, so block k starts at 16 plus the sizes
        // of the blocks before it; each block is a count byte followed by that many five-byte
        // commands, and both bytes are read unsigned.
        int at = 16;
        for (int k = 0; k < 16; k++) {
            ScriptReader r = reader();
            r.loadBlock(k);
            assertEquals("block " + k, file[at] & 255, r.commandCount);
            byte[][] cmds = (byte[][]) f.get(r);
            for (int c = 0; c < r.commandCount; c++)
                for (int b = 0; b < 5; b++)
                    assertEquals("block " + k, file[at + 1 + 5 * c + b], cmds[c][b]);
            at += file[k] & 255;
        }
    }

    @Test
    public void pauseWaitsItsUnsignedLengthThenRunsTheNextCommand() throws Exception {
        ScriptReader r = reader();
        // 200 as a byte is -56 signed; 201 true calls pass with pointerX untouched, the next call
        // sets it to 9, the zero pause takes one call before 7, and execute returns false past the
        // end.
        setCommands(r, new byte[][] {{6, (byte) 200, 0, 0, 0}, {5, 9, 9, 0, 0}, {6, 0, 0, 0, 0}, {5, 7, 7, 0, 0}});
        for (int i = 0; i < 201; i++) assertTrue(r.execute());
        assertEquals(0, h.getInt("pointerX"));
        r.execute();
        assertEquals(9, h.getInt("pointerX"));
        r.execute();
        r.execute();
        assertEquals(7, h.getInt("pointerX"));
        assertFalse(r.execute());
    }

    @Test
    public void moveAndMessageHoldUntilResume() throws Exception {
        ScriptReader r = reader();
        // The move holds at index 1 through 100 calls, with 50 and 60 in columns 5 and 6 and 2 in
        // column 4; after resume the message gives text id 1007 and holds at index 2 until the
        // second resume.
        setCommands(r, new byte[][] {{3, 1, 50, 60, 0}, {4, 7, 0, 0, 0}, {5, 9, 9, 0, 0}});
        for (int i = 0; i < 100; i++) assertTrue(r.execute());
        assertEquals(1, r.commandIndex);
        assertArrayEquals(new int[] {0, 0, 0, 0, 2, 50, 60}, slot(1));
        r.resume();
        for (int i = 0; i < 100; i++) r.execute();
        assertEquals(2, r.commandIndex);
        assertEquals(1007, h.getInt("messageTextId"));
        assertEquals(0, h.getInt("pointerX"));
        r.resume();
        r.execute();
        assertEquals(9, h.getInt("pointerX"));
    }
}
