import static org.junit.Assert.fail;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet Game once per test run in MicroEmulator (in-memory record stores, 240x320)
 * and drives its canvas with raw device key codes, as the device does.
 */
public class Device {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    static int soundAfterIntro = -1;

    interface Condition {
        boolean holds();
    }

    /**
     * Synchronized and guarded by the instance check, so the MIDlet starts once per run. Later
     * calls only return the running canvas.
     */
    static synchronized GameCanvas start() throws Exception {
        if (GameCanvas.instance == null) {
            // The descriptor's attributes point the player server at this machine.
            Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad",
                "src/main/resources/META-INF/MANIFEST.MF", "--resizableDevice", "240", "320", "Game"});
            waitFor(() -> GameCanvas.instance != null);
            // The sound question: the right soft key answers "off".
            waitFor(() -> GameCanvas.currentState == GameCanvas.STATE_MENU);
            press(RIGHT_SOFT);
            // Kept after the sound question has been answered, for tests that read it.
            soundAfterIntro = GameUtil.SaveData.getCount(2);
            waitFor(() -> GameCanvas.currentState == GameCanvas.STATE_START && Scene.flags[0] == 1000);
        }
        return GameCanvas.instance;
    }

    /** Back at the main menu, cursor on row 0, through the results panels' own hand-over. */
    static void mainMenu() throws Exception {
        start();
        // A frame of the page left may still be drawing: hand over twice, once it has ended.
        Condition atMenu = () -> GameCanvas.currentState == GameCanvas.STATE_START && Scene.flags[0] == 2000
                && Scene.flags[1] == 100;
        for (int i = 0; i < 2; i++) {
            MenuScreen.showMain();
            try {
                waitFor(atMenu, 5000);
            } catch (AssertionError overwritten) {
                // that frame set the shared flags after the hand-over (the picker's first frame does)
                MenuScreen.showMain();
                waitFor(atMenu);
            }
        }
        // Clears the results cursor, so a later wait on flags[3] does not see a value left by an
        // earlier panel.
        Scene.flags[3] = 0;
    }

    /**
     * Press and release go in together, so no key stays held. Tests that need a held key call
     * keyPressed and keyReleased themselves.
     */
    static void press(int code) {
        GameCanvas.instance.keyPressed(code);
        GameCanvas.instance.keyReleased(code);
    }

    static void press(int code, Condition until) throws Exception {
        press(code);
        waitFor(until);
    }

    static void waitFor(Condition condition) throws Exception {
        waitFor(condition, 20000);
    }

    /**
     * The condition is checked before the deadline, so a condition that holds at the last poll
     * still passes. The failure names the state and the four shared flags.
     */
    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out in state " + GameCanvas.currentState + " flags " + Scene.flags[0] + ","
                        + Scene.flags[1] + "," + Scene.flags[2] + "," + Scene.flags[3]);
            }
            // Polls every 20 ms.
            Thread.sleep(20);
        }
    }

    /** Lets the render loop run a few frames. */
    static void frames(int n) throws Exception {
        // gameState serves as the frame counter. The wait compares the difference, so any starting
        // value works.
        int start = GameUtil.gameState;
        waitFor(() -> GameUtil.gameState - start >= n);
    }
}
