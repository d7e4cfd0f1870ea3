/*
 * Boots the game's MIDlet inside the test JVM on a headless MicroEmulator device, stops its game
 * thread, and replaces it with hand-stepped frames so tests are deterministic. Input goes through
 * press, which brackets keyPressed and keyReleased with frames. BattleCanvas internals are read,
 * written and invoked by reflection through field, get, set and call. The helpers build on each
 * other: newGame starts from toTitle, toPlayerPhase and playScriptTo continue from newGame, and
 * attack and winChapter0 expect the player phase. Each constructor boots a new emulator and
 * reseeds the shared static rng.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts mainMidlet in this JVM on MicroEmulator's headless device, as the phone does, stops the
 * game thread and steps the canvas's own loop (updateKeys, updateScreen, paint) by hand.
 */
class GameHarness {
    /**
     * These key codes are passed unchanged to keyPressed. Tests also pass characters such as '4',
     * '#' and '*' directly.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, OK = -6, BACK = -7;
    final MIDlet midlet;
    final BattleCanvas canvas;
    /**
     * An off-screen image the size of the emulated device. frame paints into it and rgb reads it
     * back.
     */
    final Image screen;

    GameHarness() throws Exception {
        // The system class loader makes the MIDlet use the same mainMidlet and BattleCanvas
        // classes the tests see. Without it the instanceof check and casts would fail, and writes
        // to the static rng would not reach the game.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                "--resizableDevice", "176", "208", "mainMidlet"});
        midlet = MIDletBridge.getCurrentMIDlet();
        if (!(midlet instanceof mainMidlet))
            throw new IllegalStateException("mainMidlet did not start: " + midlet);
        Displayable d = null;
        // Polls up to 500 times at 10 ms for the MIDlet to make its canvas current.
        for (int i = 0; i < 500 && (d = Display.getDisplay(midlet).getCurrent()) == null; i++)
            Thread.sleep(10);
        canvas = (BattleCanvas) d;
        screen = Image.createImage(176, 208);
        Thread t = canvas.gameThread;
        // The emulator swallows an interrupt outside Thread.sleep, so interrupt until it ends.
        for (int i = 0; t != null && t.isAlive() && i < 250; i++) { t.interrupt(); t.join(20); }
        if (t != null && t.isAlive()) throw new IllegalStateException("game thread still running");
        // A fixed seed gives every harness the same random rolls. Tests that need other rolls
        // replace rng themselves.
        BattleCanvas.rng = new Random(1);
    }

    /**
     * One turn of the game loop by hand: read keys, advance state, then paint into the off-screen
     * image.
     */
    void frame() {
        canvas.updateKeys();
        canvas.updateScreen();
        canvas.paint(screen.getGraphics());
    }

    void frames(int n) { for (int i = 0; i < n; i++) frame(); }

    /**
     * One frame runs with the key held and one after release, so both edges are seen. Each press
     * therefore costs two frames.
     */
    void press(int keyCode) {
        canvas.keyPressed(keyCode);
        frame();
        canvas.keyReleased(keyCode);
        frame();
    }

    void press(int keyCode, int times) { for (int i = 0; i < times; i++) press(keyCode); }

    /** Runs frames until the screen (mode 8) or the top-level mode is reached. */
    void until(String field, int value, int maxFrames) throws Exception {
        // The value is checked before every frame, so no frame runs if the field already matches.
        // With maxFrames 1, at most one frame runs before the final check.
        for (int i = 0; i < maxFrames && getInt(field) != value; i++) frame();
        if (getInt(field) != value)
            throw new AssertionError(field + " is " + getInt(field) + ", not " + value);
    }

    /** Splash, then back out of the intro to the title menu. */
    void toTitle() throws Exception {
        until("mode", 1, 30);
        press(BACK);
        until("mode", 2, 5);
    }

    /** Title, game menu, new game, through the demo and the card to chapter 0's script. */
    void newGame() throws Exception {
        toTitle();
        // OK opens the game menu, DOWN then OK starts a new game, BACK skips the demo, and the
        // chapter script begins on screen 3.
        press(OK);
        press(DOWN);
        press(OK);
        until("mode", 8, 10);
        press(BACK);
        until("screenMode", 3, 400);
    }

    /** Runs chapter 0's opening script, confirming its messages, to the player phase. */
    void toPlayerPhase() throws Exception { playScriptTo(19); }

    /** Runs frames, confirming script messages, until the screen is reached. */
    void playScriptTo(int screen) throws Exception {
        for (int i = 0; i < 400 && getInt("screenMode") != screen; i++) {
            // On screen 3, battleDone set means a message is waiting to be confirmed. Otherwise
            // one frame advances the script.
            if (getInt("screenMode") == 3 && (Boolean) get("battleDone")) press(OK); else frame();
        }
        until("screenMode", screen, 1);
    }

    /** From chapter 0, startNextLevel() as the epilogue calls it, then the demo (its messages confirmed) and the card to the party menu. */
    void toPartyMenu() throws Exception {
        newGame();
        call("startNextLevel", new Class[0], new Object[0]);
        for (int i = 0; i < 200 && getInt("screenMode") != 2; i++) {
            // Messages shown on screen 0 during the demo are confirmed, and everything else just
            // steps frames.
            if (getInt("screenMode") == 0 && (Boolean) get("messageShown")) press(OK); else frame();
        }
        until("screenMode", 2, 1);
    }

    /** From chapter 0's script (after newGame), starts chapter g: startLevel, skip the demo, party menu "start". */
    void toChapter(int g) throws Exception {
        set("currentGroup", (byte) g);
        // BACK skips the demo. On the party menu, DOWN then OK picks start, and the script screen
        // 3 must follow within one frame.
        call("startLevel", new Class[0], new Object[0]);
        press(BACK);
        until("screenMode", 2, 200);
        press(DOWN);
        press(OK);
        until("screenMode", 3, 1);
    }

    /** Presses arrows until the map cursor (baseX+cursorX, baseY+cursorY) is on tile (x, y). */
    void cursorTo(int x, int y) throws Exception {
        // x is aligned before y. Each axis is capped at 40 presses, so an unreachable tile stops
        // the loop instead of hanging it.
        for (int i = 0; i < 40 && getInt("baseX") + getInt("cursorX") != x; i++)
            press(getInt("baseX") + getInt("cursorX") < x ? RIGHT : LEFT);
        for (int i = 0; i < 40 && getInt("baseY") + getInt("cursorY") != y; i++)
            press(getInt("baseY") + getInt("cursorY") < y ? DOWN : UP);
    }

    /**
     * From the player phase (screen 19): puts enemy unit {@code target} at 1 HP on the tile right
     * of side-0 unit {@code attacker}, slow enough to be hit for sure, and kills it with keys (unit,
     * stay, attack, weapon, target, fight), confirming script messages, until screen 19 or 52.
     */
    void attack(int attacker, int target) throws Exception {
        byte[] a = units()[attacker], t = units()[target];
        t[5] = (byte) (a[5] + 1);
        t[6] = a[6];
        t[8] = 1;
        t[11] = -30;
        cursorTo(a[5], a[6]);
        press(OK);
        press(OK);
        // Steps down until the attack entry (1) is under the menu cursor.
        for (int i = 0; i < 6 && getInt("cursor") != 1; i++) press(DOWN);
        press(OK);
        press(OK);
        press(RIGHT);
        press(OK);
        press(OK);
        // Up to 600 frames, confirming script messages, until play is back on 19 or on 52 after
        // the last enemy falls.
        for (int i = 0; i < 600 && getInt("screenMode") != 19 && getInt("screenMode") != 52; i++) {
            if (getInt("screenMode") == 3 && (Boolean) get("battleDone")) press(OK); else frame();
        }
    }

    /** From chapter 0's player phase, the hero kills unit 25 and unit 2 kills unit 26: screen 52. */
    void winChapter0() throws Exception {
        attack(0, 25);
        attack(2, 26);
        until("screenMode", 52, 1);
    }

    Field field(String name) throws Exception {
        Field f = BattleCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    Object get(String name) throws Exception { return field(name).get(canvas); }

    /**
     * Going through Number lets byte and int fields both read as int. A boolean field would throw
     * ClassCastException.
     */
    int getInt(String name) throws Exception { return ((Number) get(name)).intValue(); }

    /**
     * Field.set unboxes and widens but never narrows. A byte field therefore needs a Byte, which
     * is why tests cast with (byte), while an int field accepts either.
     */
    void set(String name, Object value) throws Exception { field(name).set(canvas, value); }

    byte[][] units() throws Exception { return (byte[][]) get("unitData"); }

    Object call(String name, Class[] types, Object[] args) throws Exception {
        // The parameter types must match the declaration exactly. An exception thrown inside
        // arrives wrapped in InvocationTargetException.
        Method m = BattleCanvas.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(canvas, args);
    }

    int rgb(int x, int y) {
        int[] px = new int[1];
        screen.getRGB(px, 0, 176, x, y, 1, 1);
        // Masking off the alpha byte makes a black pixel read 0 whatever its alpha.
        return px[0] & 0xffffff;
    }
}
