import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The main menu and its pages (MainScene, GameCanvas state 1000), driven with raw key codes. */
public class MainMenuTest {
    /**
     * The five record stores a new game deletes.
     */
    static final String[] STORES = {"mini_top", "mini_data", "mini_char", "mini_game", "mini_rank"};

    /** Main menu shown and taking keys, cursor on row 0. */
    static void menu() throws Exception {
        Device.mainMenu();
        Device.waitFor(() -> Scene.flags[1] == 100);
    }

    /** Moves the main-menu cursor down to row and opens it with the given key. */
    static void open(int row, int key) throws Exception {
        menu();
        for (int i = 1; i <= row; i++) {
            final int r = i;
            // Each press waits until the cursor has reached the next row, so the number of rows
            // moved is exact.
            Device.press(Device.DOWN, () -> Scene.flags[3] == r);
        }
        Device.press(key);
    }

    /** Start submenu (3000) through "continue", cursor on item 0. */
    static void submenu() throws Exception {
        open(0, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 444);
        // Setting cursorToggle to 0 selects "continue" on the 444 prompt, whatever an earlier test
        // left there.
        GameCanvas.instance.startScreen.cursorToggle = 0;
        Device.press(Device.FIRE, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 150);
    }

    /** Back in the start submenu with the cursor on row. */
    static void back(int row) throws Exception {
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 150 && Scene.flags[3] == row);
    }

    /** Back in the main menu with the cursor on row. */
    static void menuAt(int row) throws Exception {
        Device.waitFor(() -> Scene.flags[0] == 2000 && Scene.flags[1] == 100 && Scene.flags[3] == row);
    }

    /** Job 1 and the wrap rule: up from the first row reaches the last, down wraps back; left soft opens. */
    @Test
    public void menuWrapsAndLeftSoftOpensRow() throws Exception {
        menu();
        // The menu has rows 0 to 6, so up from row 0 wraps to row 6.
        Device.press(Device.UP, () -> Scene.flags[3] == 6);
        Device.press(Device.DOWN, () -> Scene.flags[3] == 0);
        Device.press(Device.UP, () -> Scene.flags[3] == 6);
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 666);
        // With exitStep at 0, the left soft key on the exit page returns to the menu instead of
        // raising MainScene.exiting.
        GameCanvas.instance.startScreen.exitStep = 0;
        Device.press(Device.LEFT_SOFT);
        menuAt(6);
    }

    /** Job 2: continue opens the start submenu; the right soft key leaves the choice. */
    @Test
    public void continueOpensStartSubmenu() throws Exception {
        open(0, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 444);
        Device.press(Device.RIGHT_SOFT);
        menuAt(0);
        submenu();
    }

    /** Job 2: new game wipes the five stores and the parked egg surplus, keeps sound, restarts music. */
    @Test
    public void newGameWipesButKeepsSound() throws Exception {
        Device.start();
        int sound = GameUtil.SaveData.getCount(2);
        try {
            GameUtil.SaveData.setCount(2, 1);
            GameUtil.SaveData.setCount(0, 7);
            GameUtil.SaveData.saveCounts();
            GameUtil.SaveData.bestScores[0] = 123;
            GameUtil.SaveData.saveBestScores();
            GameUtil.SaveData.saveCharFlags();
            GameUtil.SaveData.saveGameCounts();
            GameUtil.SaveData.saveRank();
            // A parked egg surplus is set so that its wipe can be checked.
            GameScreen3.overflowCount = 5;
            open(0, Device.FIRE);
            Device.waitFor(() -> Scene.flags[0] == 444);
            GameCanvas.instance.startScreen.cursorToggle = 0;
            Device.press(Device.DOWN, () -> GameCanvas.instance.startScreen.cursorToggle == 1);
            Device.press(Device.FIRE, () -> Scene.flags[0] == 555);
            Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
            Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 555);
            // lastTrack is set to -1 so the check for 1 below proves the new game started track 1
            // itself.
            GameUtil.lastTrack = -1;
            Device.press(Device.FIRE, () -> Scene.flags[0] == 3000);
            for (String store : STORES) {
                assertFalse(store, GameUtil.storeExists(store));
            }
            // The coins go from the 7 saved here to 1000 after the wipe.
            assertEquals(1000, GameUtil.SaveData.getCount(0));
            assertEquals(0, GameUtil.SaveData.bestScores[0]);
            assertEquals(0, GameScreen3.overflowCount);
            // Sound stays at 1 through the wipe.
            assertEquals(1, GameUtil.SaveData.getCount(2));
            assertEquals(1, GameUtil.lastTrack);
            assertTrue(GameUtil.lastTrackLoops);
        } finally {
            GameUtil.SaveData.setCount(2, sound);
            GameUtil.stopSound();
        }
    }

    /** Job 3: item 0 hands over to the game picker, item 1 to the egg house, right soft to the menu. */
    @Test
    public void startSubmenuHandsOver() throws Exception {
        submenu();
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_PICKER);
        Device.frames(3); // the picker settles before the test hands back
        submenu();
        Device.press(Device.DOWN, () -> Scene.flags[3] == 1);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_EGG_HOUSE);
        Device.frames(3);
        submenu();
        Device.press(Device.RIGHT_SOFT);
        menuAt(0);
    }

    /** Job 3: items 2 to 4 open the gift prompt, the coin purchase and the gift information, each back to its cursor. */
    @Test
    public void startSubmenuReachesGiftPages() throws Exception {
        submenu();
        // Up from item 0 wraps to item 4, so the submenu has items 0 to 4.
        Device.press(Device.UP, () -> Scene.flags[3] == 4);
        Device.press(Device.FIRE, () -> Scene.flags[1] == 400 && Scene.flags[2] == 10);
        Device.press(Device.LEFT_SOFT);
        back(4);
        Device.press(Device.UP, () -> Scene.flags[3] == 3);
        Device.press(Device.FIRE, () -> Scene.flags[1] == 310);
        Device.press(Device.RIGHT_SOFT);
        back(3);
        Device.press(Device.UP, () -> Scene.flags[3] == 2);
        Device.press(Device.FIRE, () -> Scene.flags[1] == 200);
        Device.press(Device.RIGHT_SOFT);
        back(2);
        Device.press(Device.FIRE, () -> Scene.flags[1] == 200);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_GIFT_FORM);
    }

    /** setFlags' rule: a negative argument keeps that slot (the submenu keeps its cursor when a page returns). */
    @Test
    public void setFlagsNegativeKeepsSlot() throws Exception {
        submenu();
        // Passing -1 keeps flags[0] at 3000 and keeps the third slot. Step 100 moves on to 150, as
        // back(2) waits for.
        GameCanvas.instance.startScreen.setFlags(-1, 100, -1, 2);
        back(2);
        assertEquals(3000, Scene.flags[0]);
    }

    /** Job 4 and the saving rule: sound and level change, the right soft key saves them to mini_data. */
    @Test
    public void settingsChangeAndSave() throws Exception {
        Device.start();
        int sound = GameUtil.SaveData.getCount(2);
        try {
            GameUtil.SaveData.setCount(2, 1);
            GameUtil.SaveData.setCount(4, 0);
            // The music is started here, so the null player at the end shows that switching sound
            // off released it.
            GameUtil.notifyEngine(1, true);
            assertNotNull(GameCanvas.instance.soundPlayer.player);
            open(2, Device.LEFT_SOFT);
            Device.waitFor(() -> Scene.flags[0] == 4000);
            Device.frames(1); // the opening click has been played
            Device.press(Device.FIRE, () -> GameUtil.SaveData.getCount(2) == 0);
            Device.press(Device.DOWN);
            // Left from level 0 wraps to 4, so there are levels 0 to 4.
            Device.press(Device.LEFT, () -> GameUtil.SaveData.getCount(4) == 4);
            Device.press(Device.RIGHT_SOFT);
            menuAt(2);
            // mini_data holds the counts as ints at the same indexes: sound at 2 and level at 4.
            int[] saved = ResourceLoader.bytesToIntArray(GameUtil.loadStore("mini_data"));
            assertEquals(0, saved[2]);
            assertEquals(4, saved[4]);
            assertNull(GameCanvas.instance.soundPlayer.player);
        } finally {
            GameUtil.SaveData.setCount(2, sound);
        }
    }

    /**
     * Reads the private static menuState of the help screen. Slot 1 is the page and slot 2 the
     * scroll.
     */
    static int[] helpState() throws Exception {
        Field f = MenuScreen.class.getDeclaredField("menuState");
        f.setAccessible(true);
        return (int[]) f.get(null);
    }

    /** Job 5: 137979 on page 0 creates "4242"; arrows turn and scroll pages; the right soft key closes. */
    @Test
    public void helpPagesAndCode() throws Exception {
        Device.start();
        // The store is deleted first, so its presence afterwards proves the code created it.
        GameUtil.deleteStore("4242");
        open(3, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 5000);
        Device.frames(1);
        for (char c : "137979".toCharArray()) {
            Device.press(c);
        }
        assertTrue(GameUtil.storeExists("4242"));
        Device.press(Device.DOWN);
        assertEquals(1, helpState()[2]);
        Device.press(Device.LEFT);
        // Left from page 0 wraps to page 3 and resets the scroll to 0. Two presses right then go 3
        // to 0 to 1.
        assertArrayEquals(new int[] {100, 3, 0}, helpState());
        Device.press(Device.RIGHT);
        Device.press(Device.RIGHT);
        assertArrayEquals(new int[] {100, 1, 0}, helpState());
        Device.press(Device.RIGHT_SOFT);
        menuAt(3);
    }

    /** Job 6: left and right move over the nine tabs (8 games, hatch count) and stop at the ends. */
    @Test
    public void rankTabs() throws Exception {
        open(4, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 6000 && Scene.flags[1] == 100);
        // Left on the first tab stays at 0. Nine presses right stop at tab 8.
        Device.press(Device.LEFT);
        assertEquals(0, Scene.flags[3]);
        for (int i = 1; i <= 9; i++) {
            Device.press(Device.RIGHT);
        }
        assertEquals(8, Scene.flags[3]);
        Device.press(Device.LEFT, () -> Scene.flags[3] == 7);
        Device.press(Device.RIGHT_SOFT);
        menuAt(4);
    }

    /** Job 7: the three credit pages cycle both ways; the right soft key returns to row 5. */
    @Test
    public void aboutPagesCycle() throws Exception {
        MainScene scene = Device.start().startScreen;
        open(5, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 8000 && Scene.flags[1] == 1000);
        // Out of the challenge tasks' top page: the credits.
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[2] == 1);
        // There are three pages, 0 to 2: left from 0 gives 2, and down from 2 gives 0.
        Device.press(Device.LEFT, () -> scene.creditPage == 2);
        Device.press(Device.UP, () -> scene.creditPage == 1);
        Device.press(Device.RIGHT, () -> scene.creditPage == 2);
        Device.press(Device.DOWN, () -> scene.creditPage == 0);
        Device.press(Device.RIGHT);
        Device.press(Device.RIGHT_SOFT);
        menuAt(5);
        // Right moved the page to 1, yet closing leaves it at 0.
        assertEquals(0, scene.creditPage);
    }

    /**
     * Job 8 up to MainScene.exiting. GameCanvas.run would end the shared MIDlet once it sees the flag, so
     * the game thread is held first in GameCanvas.handlePendingAction (Game.interruptState 1, the interruption
     * wait), and the flag is cleared before it is let go.
     */
    static void pressWhileHeld(int key) throws Exception {
        Game.interruptState = 1;
        try {
            Device.waitFor(MainMenuTest::gameThreadHeld);
            Device.press(key);
            assertTrue(MainScene.exiting);
        } finally {
            // Both are cleared in finally so the released game thread never sees exiting, even
            // when the assert fails.
            MainScene.exiting = false;
            Game.interruptState = 0;
        }
    }

    /**
     * Finds a thread whose stack has sleepMillis called directly from handlePendingAction, which
     * is where interruptState 1 holds it.
     */
    static boolean gameThreadHeld() {
        for (StackTraceElement[] s : Thread.getAllStackTraces().values()) {
            for (int i = 0; i + 1 < s.length; i++) {
                if (s[i].getMethodName().equals("sleepMillis") && s[i + 1].getMethodName().equals("handlePendingAction")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void gPlusAndExitRaiseExiting() throws Exception {
        MainScene scene = Device.start().startScreen;
        open(1, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 777);
        Device.press(Device.RIGHT_SOFT);
        menuAt(1);
        // Page 777 is left with the right soft key and opened again with fire. Its left soft key
        // raises exiting.
        Device.press(Device.FIRE, () -> Scene.flags[0] == 777);
        pressWhileHeld(Device.LEFT_SOFT);
        open(6, Device.FIRE);
        Device.waitFor(() -> Scene.flags[0] == 666);
        scene.exitStep = 0;
        // Exiting takes two steps: the right soft key sets exitStep to 1, then the left soft key
        // exits.
        Device.press(Device.RIGHT_SOFT, () -> scene.exitStep == 1);
        pressWhileHeld(Device.LEFT_SOFT);
        scene.exitStep = 0;
    }

    /** The friend recommendation (9000; no menu row opens it): a second number hands on too, and the page returns. */
    @Test
    public void recommendingAgainReturnsToTheNumberPage() throws Exception {
        // The second round checks that a later number also gets through and that the page comes
        // back.
        for (int round = 0; round < 2; round++) {
            menu();
            GameCanvas.instance.startScreen.setFlags(9000, 0, 0, 0);
            Device.waitFor(() -> Scene.flags[0] == 9000 && Scene.flags[1] == 100);
            Device.press(Device.FIRE, () -> Scene.flags[1] == 1000);
            for (char c : "13912345678".toCharArray()) {
                Device.press(c);
            }
            // '#' submits the 11 digits typed.
            Device.press('#', () -> Scene.flags[1] == 1500);
            Device.press(Device.FIRE, () -> Scene.flags[1] == 2000);
            Device.frames(2); // the list has come and its notice waits for a key
            Device.press(Device.FIRE, () -> Scene.flags[1] == 1000);
            Device.press(Device.LEFT_SOFT);
            menuAt(5);
        }
    }
}
