import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 2, Dodge the bubbles (GameScene2); also the picker launch and results steps the other games' tests share. */
public class BubblesTest {
    /** Opens the picker as the start menu does, moves to the panel, confirms it, picks the character and launches. */
    static Scene launch(int panel, int character) throws Exception {
        // Every launch starts from the main menu, so the picker opens the way the start menu opens
        // it, whatever screen an earlier test left behind.
        Device.mainMenu();
        GameUtil.SaveData.setCount(4, 4);
        MainFlowScreen picker = GameCanvas.instance.pickerScreen;
        picker.resetState();
        MenuScreen.showPicker();
        // The picker drops keys until it has drawn a frame, so nothing is pressed before
        // frameReady.
        Device.waitFor(() -> GameCanvas.currentState == 4000 && Scene.flags[0] == 100 && GameCanvas.instance.frameReady);
        while (picker.selection.get(0) != panel) {
            // Panels wrap modulo 8. Panels under 4 are reached going right (+1) and the rest going
            // left (+7, one back). From panel 0, panel 2 takes 0→1→2 and panel 7 takes a single
            // press, (0 + 7) % 8 = 7.
            int next = (picker.selection.get(0) + (panel < 4 ? 1 : 7)) % 8;
            Device.press(panel < 4 ? Device.RIGHT : Device.LEFT,
                    () -> picker.selection.get(0) == next && GameCanvas.instance.frameReady);
        }
        Device.press(Device.FIRE, () -> Scene.flags[0] != 100);
        if (Scene.flags[0] == 1100) Device.press(Device.FIRE, () -> Scene.flags[0] == 1000); // fishing fee dialog: yes
        while (picker.selection.get(1) != character) {
            int next = picker.selection.get(1) + 1;
            Device.press(Device.RIGHT, () -> picker.selection.get(1) == next);
        }
        // The scene is taken before the confirm, because the wait below needs its caseIndex to
        // know when the game has taken over.
        Scene game = (Scene) GameCanvas.instance.pendingScreens.elementAt(0);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == game.caseIndex);
        return game;
    }

    /** Soft key 8 leaves the tutorial; the item choice runs out unanswered; the ready animation; play. */
    static void toPlay() throws Exception {
        Device.waitFor(() -> Scene.flags[0] == 200);
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 2000);
    }

    /** A day round of the panel's game, opened by day only, from the picker to play. */
    static Scene playByDay(int panel) throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 0;
        GameUtil.SaveData.gameCounts[panel] = 10;
        Scene g = launch(panel, 0);
        toPlay();
        return g;
    }

    static int stored(String store, int index) {
        return ResourceLoader.bytesToIntArray(GameUtil.loadStore(store))[index];
    }

    /** From the results panel, its "game select" button goes back to the picker with best score and coins saved (day, no item). */
    static void resultsToPicker(Scene g, int page, int coinsBefore, int bestBefore) throws Exception {
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 2000, 60000);
        // Both values are worked out from the finished round before the button is pressed. Coins
        // are the ones held in the round's heightSlot, added to the balance before the round.
        int best = Math.max(bestBefore, g.computeScore(page != 7)), coins = coinsBefore + g.table.get(g.heightSlot);
        // Moves the results cursor to button 2, the game select button.
        Device.press(Device.RIGHT, () -> Scene.flags[3] == 2);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == 4000 && Scene.flags[0] == 100);
        assertEquals(best, GameUtil.SaveData.bestScores[page]);
        assertEquals(best, stored("mini_top", page));
        assertEquals(coins, GameUtil.SaveData.getCount(0));
        assertEquals(coins, stored("mini_data", 0));
    }

    /** In the quick pause: clears the items and puts one of the kind where the player will be on the next frame. */
    static void place(GameScene2 g, int kind) throws Exception {
        // The quick pause stops the items moving while they are replaced. The extra frame lets a
        // frame already under way finish first.
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        Device.frames(1);
        g.items.removeAllElements();
        g.spawnSprite(kind, 1);
        Scene.Counters item = (Scene.Counters) g.items.lastElement();
        item.set(2, g.table.get(g.xSlot));
        item.set(13, 0);
        // Sets y to the player's y + 1 minus the item's slot 10. For example, a player at 200 with
        // slot 10 at 16 gives 185.
        item.set(g.ySlot, g.table.get(g.ySlot) + 1 - item.get(10));
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 2000);
    }

    /** A whole round: fire turns the player, one point per 2 frames, the round ends off the screen, results, picker. */
    @Test
    public void roundFromPickerToResults() throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 0;
        int coins = GameUtil.SaveData.getCount(0), best = GameUtil.SaveData.bestScores[2];
        GameScene2 g = (GameScene2) launch(2, 0);
        toPlay();
        int facing = g.table.get(4);
        Device.press(Device.FIRE, () -> g.table.get(4) != facing);
        // Only y values read during play are kept, so y holds the player's last position before
        // the round ended.
        int[] y = new int[1];
        Device.waitFor(() -> {
            if (Scene.flags[0] == 2000) y[0] = g.table.get(g.ySlot);
            return Scene.flags[0] == 3000;
        }, 60000);
        // Off the screen means above 20 or less than 10 from the bottom.
        assertTrue(y[0] < 20 || y[0] > GameUtil.screenHeight - 10);
        // One point per 2 frames, so 37 frames score 18.
        assertEquals(g.table.get(g.charSlot) / 2, g.table.get(g.scoreSlot));
        resultsToPicker(g, 2, coins, best);
    }

    /** An empty bubble traps the player, who rises with it until fire is mashed; a coin adds 10 points; a monster bubble ends the round. */
    @Test
    public void trapCoinAndMonster() throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 0;
        GameScene2 g = (GameScene2) launch(2, 0);
        toPlay();
        place(g, 0);
        Device.waitFor(() -> g.table.get(5) == 1);
        int y = g.table.get(g.ySlot);
        Device.frames(2);
        assertTrue(g.table.get(g.ySlot) < y);
        // Stops as soon as the player is free. 20 presses is only an upper bound.
        for (int i = 0; i < 20 && g.table.get(5) == 1; i++) {
            Device.press(Device.FIRE);
            Device.frames(1);
        }
        assertEquals(0, g.table.get(5));
        place(g, 10);
        Device.waitFor(() -> g.table.get(g.heightSlot) == 1);
        assertEquals(g.table.get(g.scoreSlot) + 10, g.computeScore(true));
        place(g, 2);
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 2000);
    }
}
