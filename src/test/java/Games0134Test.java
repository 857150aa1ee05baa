import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Mini-games 0 (Emergency brake), 1 (Floating), 3 (Jumping peas) and 4 (Magnets): each round is
 * launched from the game picker as a player does, played with the game's keys, and finished at
 * the results panel; then the round flow the games share.
 */
public class Games0134Test {
    /**
     * The page count of the scene the picker has built, or -1 while none is pending.
     */
    static int pending() {
        return GameCanvas.instance.pendingScreens.size() == 0 ? -1
                : ((Scene) GameCanvas.instance.pendingScreens.elementAt(0)).pageCount;
    }

    /** Main menu, start, picker panel (day or night), character 0, confirm: the game's tutorial. */
    static Scene launch(int panel, int night) throws Exception {
        picker(panel, night);
        pickerKey(Device.FIRE, () -> Scene.flags[0] == 1000);
        // Character 0 is set directly rather than stepped to with keys.
        GameCanvas.instance.pickerScreen.selection.set(1, 0);
        Scene scene = (Scene) GameCanvas.instance.pendingScreens.elementAt(0);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == scene.caseIndex && Scene.flags[0] == 200);
        return scene;
    }

    /** The picker showing the panel's demo. */
    static void picker(int panel, int night) throws Exception {
        Device.start();
        GameUtil.SaveData.setCount(4, 4);
        // A picker screen left by an earlier test is used as it is, once it has settled at 100.
        if (GameCanvas.currentState == 4000) Device.waitFor(() -> Scene.flags[0] == 100);
        if (!(GameCanvas.currentState == 4000 && Scene.flags[0] == 100)) {
            Device.mainMenu();
            // Cursor on the first entry, so the three fires go through to the picker.
            GameCanvas.instance.startScreen.cursorToggle = 0;
            Device.press(Device.FIRE, () -> Scene.flags[0] == 444);
            Device.press(Device.FIRE, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 150);
            Device.press(Device.FIRE, () -> GameCanvas.currentState == 4000 && Scene.flags[0] == 100);
        }
        MainFlowScreen picker = GameCanvas.instance.pickerScreen;
        if (GameUtil.SaveData.nightMode != night) {
            // DOWN switches to night and UP to day.
            pickerKey(night == 1 ? Device.DOWN : Device.UP, () -> GameUtil.SaveData.nightMode == night);
        }
        // The cursor can reach the panel before its scene is built, so the loop also waits for the
        // pending scene to match.
        while (picker.selection.get(0) != panel || pending() != panel) {
            int from = picker.selection.get(0);
            pickerKey(from < panel ? Device.RIGHT : Device.LEFT, () -> picker.selection.get(0) != from
                    && GameCanvas.instance.frameReady && pending() == picker.selection.get(0));
        }
    }

    /** The picker drops keys while it builds a panel's scene. */
    static void pickerKey(int code, Device.Condition until) throws Exception {
        Device.waitFor(() -> GameCanvas.instance.frameReady);
        Device.press(code, until);
    }

    /** The left soft key leaves the tutorial; no item to offer, so "ready" and play follow. */
    static void play() throws Exception {
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 2000);
    }

    /** An item of the given kind (kept in slot kindSlot) at (x, y) in the scene's items. */
    static Scene.Counters put(Scene s, int kindSlot, int kind, int x, int y) {
        Scene.Counters c = s.new Counters();
        c.set(kindSlot, kind);
        c.set(s.xSlot, x);
        c.set(s.ySlot, y);
        s.items.addElement(c);
        return c;
    }

    static void results() throws Exception {
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 2000);
    }

    static int stored(String store, int i) {
        return ResourceLoader.bytesToIntArray(GameUtil.loadStore(store))[i];
    }

    /** Results button 2 (back) saves the best score and the coins, then leaves for the given state. */
    static void backFromResults(Scene s, int page, int coinsBefore, int state) throws Exception {
        // Read before the button, from the finished round.
        int score = s.computeScore(true);
        int coins = s.table.get(s.heightSlot);
        // The score must beat the stored best, otherwise the store would not change. The round
        // tests zero the best for this.
        assertTrue(score > GameUtil.SaveData.bestScores[page]);
        // Button 2 is the back button.
        Device.press(Device.RIGHT, () -> Scene.flags[3] == 2);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == state);
        assertEquals(score, stored("mini_top", page));
        assertEquals(coinsBefore + coins, stored("mini_data", 0));
    }

    @Test
    public void brakeRound() throws Exception {
        PlayScreen s = (PlayScreen) launch(0, 0);
        // Zeroed after launch, so any score above 0 is a new best.
        GameUtil.SaveData.bestScores[0] = 0;
        int coinsBefore = GameUtil.SaveData.getCount(0);
        play();
        // Released, the runner speeds up to the top speed and the distance scores.
        Device.waitFor(() -> s.table.get(1) == s.maxScroll && s.table.get(s.scoreSlot) > 0);
        // Holding fire brakes down to the lowest speed, where nothing scores.
        GameCanvas.instance.keyPressed(Device.FIRE);
        Device.waitFor(() -> s.table.get(1) == s.minScroll);
        int score = s.table.get(s.scoreSlot);
        // Five frames at the lowest speed leave the score unchanged.
        Device.frames(5);
        assertEquals(score, s.table.get(s.scoreSlot));
        GameCanvas.instance.keyReleased(Device.FIRE);
        Device.waitFor(() -> s.table.get(1) == s.maxScroll);
        // A coin at the runner is collected; a monster falling onto it ends the round.
        int px = s.table.get(s.xSlot), py = s.table.get(s.ySlot);
        s.addActor(10, px, py);
        Device.waitFor(() -> s.table.get(s.heightSlot) >= 1);
        // 60 px above the runner, so it falls onto it.
        s.addActor(0, px, py - 60);
        Device.waitFor(() -> Scene.flags[0] == 3000);
        results();
        // Its back button leads to the main menu (the other games go back to the picker).
        backFromResults(s, 0, coinsBefore, GameCanvas.STATE_START);
    }

    @Test
    public void floatingRound() throws Exception {
        PlayScene s = (PlayScene) launch(1, 0);
        GameUtil.SaveData.bestScores[1] = 0;
        int coinsBefore = GameUtil.SaveData.getCount(0);
        play();
        // A direction held keeps its thrust from row 100; its release lets it die down.
        int y = s.table.get(s.ySlot);
        GameCanvas.instance.keyPressed(Device.UP);
        Device.frames(4);
        // Up gives the negative of thrust speed 0 in slot 5, and right gives thrust speed 3 in
        // slot 4.
        assertEquals(-s.thrustSpeeds[0], s.table.get(5));
        assertTrue(s.table.get(s.ySlot) < y);
        GameCanvas.instance.keyReleased(Device.UP);
        Device.waitFor(() -> s.currentAction == 0 && s.table.get(5) == 0);
        GameCanvas.instance.keyPressed(Device.RIGHT);
        Device.frames(4);
        assertEquals(s.thrustSpeeds[3], s.table.get(4));
        GameCanvas.instance.keyReleased(Device.RIGHT);
        Device.waitFor(() -> s.table.get(4) == 0);
        // The world scrolls and scores; a coin touched is collected.
        assertTrue(s.table.get(s.scoreSlot) > 0);
        // In this scene the kind is kept in slot 13, and kind 10 is a coin.
        put(s, 13, 10, s.table.get(s.xSlot), s.table.get(s.ySlot));
        Device.waitFor(() -> s.table.get(s.heightSlot) == 1);
        // Thrust down carries the player below the screen, which ends the round.
        GameCanvas.instance.keyPressed(Device.DOWN);
        Device.waitFor(() -> Scene.flags[0] == 3000);
        GameCanvas.instance.keyReleased(Device.DOWN);
        results();
        backFromResults(s, 1, coinsBefore, GameCanvas.STATE_PICKER);
    }

    /** The floating round scores a point per 5 of distance (row 108): the part of a step left over counts on. */
    @Test
    public void floatingScoreKeepsPartSteps() throws Exception {
        PlayScene s = (PlayScene) launch(1, 0);
        play();
        Device.waitFor(() -> s.table.get(s.scoreSlot) >= 20);
        // Paused, so the distance and the score are read from the same frame.
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        Device.frames(1);
        // For example, a distance of 103 scores 20, with 3 carried to the next point.
        assertEquals(s.table.get(s.charSlot) / 5, s.table.get(s.scoreSlot));
    }

    @Test
    public void peasRound() throws Exception {
        Device.start();
        GameUtil.SaveData.gameCounts[3] = 10;
        // The picker's demo of the game builds its scripted ladder, W/2 - 40 and W/2 + 40.
        picker(3, 0);
        Device.frames(3);
        ForestLevelScreen demo = GameCanvas.instance.peasScreen;
        for (Object o : demo.items.toArray()) {
            Scene.Counters p = (Scene.Counters) o;
            // Platforms are kind 6 in slot 10, or sit at x = 120 ± 40 (W/2 on a 240 px screen).
            assertTrue(p.get(10) == 6 || Math.abs(p.get(demo.xSlot) - 120) == 40);
        }
        // The scripted hops land: the demo pea climbs the ladder.
        Device.waitFor(() -> demo.table.get(demo.scoreSlot) >= 30);
        ForestLevelScreen s = (ForestLevelScreen) launch(3, 0);
        GameUtil.SaveData.bestScores[3] = 0;
        int coinsBefore = GameUtil.SaveData.getCount(0);
        play();
        // With the platforms above moved over it, the pea climbs: each new highest one scores.
        for (int i = 0; i < s.items.size(); i++) {
            ((Scene.Counters) s.items.elementAt(i)).set(s.xSlot, s.table.get(s.xSlot));
        }
        Device.waitFor(() -> s.table.get(s.scoreSlot) == 20);
        // Left held pushes the next jump sideways, off the platforms: the fall ends the round.
        GameCanvas.instance.keyPressed(Device.LEFT);
        // Slot 2 below 0 shows the sideways push to the left has taken effect.
        Device.waitFor(() -> s.table.get(2) < 0);
        Device.waitFor(() -> Scene.flags[0] == 3000);
        GameCanvas.instance.keyReleased(Device.LEFT);
        // Releasing the key clears pendingKey.
        assertEquals(0, s.pendingKey);
        s.table.set(s.heightSlot, 1); // a coin picked up on the way
        results();
        backFromResults(s, 3, coinsBefore, GameCanvas.STATE_PICKER);
    }

    @Test
    public void magnetsRound() throws Exception {
        Device.start();
        GameUtil.SaveData.gameCounts[4] = 10;
        // The picker's demo is pulled by the magnets: it speeds up past its start speed of 10.
        picker(4, 0);
        // Above 20 is more than twice the start speed of 10.
        Device.waitFor(() -> GameCanvas.instance.magnetsScreen.table.get(3) > 20, 60000);
        GameScene s = (GameScene) launch(4, 0);
        GameUtil.SaveData.bestScores[4] = 0;
        int coinsBefore = GameUtil.SaveData.getCount(0);
        play();
        // Fire flips the polarity, and each switch scores row 86.
        int polarity = s.table.get(4);
        Device.press(Device.FIRE, () -> s.table.get(4) != polarity);
        // One switch scores 5.
        assertEquals(5, s.table.get(s.scoreSlot));
        // A coin touched is collected; touching an enemy ends the round.
        int px = s.table.get(s.xSlot), py = s.table.get(s.ySlot);
        // In this scene the kind is kept in slot 8.
        put(s, 8, 10, px, py);
        Device.waitFor(() -> s.table.get(s.heightSlot) == 1);
        put(s, 8, 0, px, py);
        Device.waitFor(() -> Scene.flags[0] == 3000);
        results();
        backFromResults(s, 4, coinsBefore, GameCanvas.STATE_PICKER);
    }

    /** A monster (kind 0) put on the player ends the round at the results panel. */
    static void hit(Scene s, int kindSlot) throws Exception {
        put(s, kindSlot, 0, s.table.get(s.xSlot), s.table.get(s.ySlot));
        results();
    }

    @Test
    public void pauseMenuEntries() throws Exception {
        PlayScene s = (PlayScene) launch(1, 0);
        play();
        // The right soft key pauses and resumes at once.
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 2000);
        // The left soft key opens the pause menu and banks the coins of the round so far.
        put(s, 13, 10, s.table.get(s.xSlot), s.table.get(s.ySlot));
        Device.waitFor(() -> s.table.get(s.heightSlot) == 1);
        int coins = GameUtil.SaveData.getCount(0);
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 30000 && MenuScreen.pauseMenuState[0] == 100);
        // The pause has already banked the one coin.
        assertEquals(coins + 1, stored("mini_data", 0));
        // 0 resumes.
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        // The finish banks the whole round, which credits only what the pause has not.
        s.updateBest(1, 0, s.table.get(s.heightSlot), s.table.get(s.depthSlot));
        // The store still shows one coin more, so the finish did not count the coin a second time.
        assertEquals(coins + 1, stored("mini_data", 0));
        // 1 help and 2 settings open and close back to the menu; the right soft key resumes.
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 30000 && MenuScreen.pauseMenuState[0] == 100);
        // pauseMenuState[3] is the cursor, and [0] shows which page is open.
        Device.press(Device.DOWN, () -> MenuScreen.pauseMenuState[3] == 1);
        Device.press(Device.FIRE, () -> MenuScreen.pauseMenuState[0] == 2000);
        Device.frames(2);
        Device.press(Device.RIGHT_SOFT, () -> MenuScreen.pauseMenuState[0] == 100);
        Device.press(Device.DOWN, () -> MenuScreen.pauseMenuState[3] == 2);
        Device.press(Device.FIRE, () -> MenuScreen.pauseMenuState[0] == 3000);
        Device.frames(2);
        Device.press(Device.RIGHT_SOFT, () -> MenuScreen.pauseMenuState[0] == 100);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 2000);
        // 3 leaves for the picker once confirmed.
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 30000 && MenuScreen.pauseMenuState[0] == 100);
        // From entry 0, UP wraps to 4, then goes to 3.
        Device.press(Device.UP, () -> MenuScreen.pauseMenuState[3] == 4);
        Device.press(Device.UP, () -> MenuScreen.pauseMenuState[3] == 3);
        Device.press(Device.FIRE, () -> MenuScreen.pauseMenuState[0] == 4000);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_PICKER && Scene.flags[0] == 100);
    }

    @Test
    public void nightUnlockRetryAndMainMenu() throws Exception {
        Device.start();
        GameUtil.SaveData.gameCounts[4] = 10;
        GameScene s = (GameScene) launch(4, 0);
        play();
        // A round of 1,000 points opens the night for the game: dialog 65, then the results.
        s.table.set(s.scoreSlot, 1000);
        put(s, 8, 0, s.table.get(s.xSlot), s.table.get(s.ySlot));
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 1500);
        // The raw store's byte 4 is one more than the 10 set above.
        assertEquals(11, GameUtil.loadStore("mini_game")[4]);
        Device.press(Device.FIRE, () -> Scene.flags[1] == 2000);
        // Retry (the button under the cursor) plays again without the tutorial.
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        // The retried round starts from 0.
        assertEquals(0, s.computeScore(true));
        // Pause entry 4 leaves for the main menu once confirmed.
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 30000 && MenuScreen.pauseMenuState[0] == 100);
        // One UP from entry 0 wraps to entry 4.
        Device.press(Device.UP, () -> MenuScreen.pauseMenuState[3] == 4);
        Device.press(Device.FIRE, () -> MenuScreen.pauseMenuState[0] == 5000);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_START && Scene.flags[0] == 2000);
    }

    @Test
    public void nightRoundsItemsAndDoubling() throws Exception {
        Device.start();
        GameUtil.SaveData.gameCounts[0] = 20;
        GameUtil.SaveData.setCount(5, 1);
        GameUtil.SaveData.setCount(6, 1);
        PlayScreen s = (PlayScreen) launch(0, 1);
        // The night round is dark; the flashlight (left, fire) is used up and lifts the darkness.
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 500 && Scene.flags[2] <= 37);
        // Night mode, and slot newSlot at 1 while the round is dark.
        assertEquals(1, s.table.get(s.modeSlot));
        assertEquals(1, s.table.get(s.newSlot));
        Device.press(Device.LEFT);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        assertEquals(0, s.table.get(s.newSlot));
        // The flashlight count in the store drops to 0.
        assertEquals(0, stored("mini_data", 5));
        hit(s, 4);
        // Retry: the treasure (the only item left) is used up and doubles the doubled coins.
        Device.press(Device.FIRE, () -> Scene.flags[0] == 500 && Scene.flags[2] <= 37);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        assertEquals(1, s.table.get(s.levelSlot));
        assertEquals(0, stored("mini_data", 6));
        int[] before = {stored("mini_data", 0), stored("mini_data", 1)};
        int px = s.table.get(s.xSlot), py = s.table.get(s.ySlot);
        // A coin on the runner and a kind 11 pickup 40 px above it.
        s.addActor(10, px, py);
        s.addActor(11, px, py - 40);
        Device.waitFor(() -> s.table.get(s.heightSlot) == 1 && s.table.get(s.depthSlot) == 1);
        hit(s, 4);
        // Retry: a third night round, without an item, completes challenge task 10.
        MissionScreen.instance.stats[4] &= ~(1 << 10);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        // Checked once the next round has started, after the previous round's results were banked.
        // One coin gives 4 (night, then treasure), and the kind 11 pickup gives 2 in count 1.
        assertEquals(before[0] + 4, stored("mini_data", 0));
        assertEquals(before[1] + 2, stored("mini_data", 1));
        // Two night rounds counted already, so this one is the third.
        Scene.nightRounds = 2;
        hit(s, 4);
        assertTrue((MissionScreen.instance.stats[4] & (1 << 10)) != 0);
        // The results' first button leads to the egg house.
        Device.press(Device.LEFT, () -> Scene.flags[3] == 0);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_EGG_HOUSE
                && Scene.flags[0] == 10000 && Scene.flags[1] == 1000);
        // Back to day for the tests that follow in the same run.
        GameUtil.SaveData.nightMode = 0;
    }
}
