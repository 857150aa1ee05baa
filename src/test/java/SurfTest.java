import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 6, Surf (GameScene3). */
public class SurfTest {
    /**
     * Half of 320. The hit test waits for the surfer at this y before placing the log.
     */
    static final int MID = 320 / 2;

    /** A whole round: holding right climbs and scrolls for points, releasing it stops, the water pushes the surfer below the screen; results, picker. */
    @Test
    public void roundFromPickerToResults() throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 0;
        // Game 6 set to 10 is open by day.
        GameUtil.SaveData.gameCounts[6] = 10;
        int coins = GameUtil.SaveData.getCount(0), best = GameUtil.SaveData.bestScores[6];
        GameScene3 g = (GameScene3) BubblesTest.launch(6, 0);
        BubblesTest.toPlay();
        int x = g.table.get(g.xSlot);
        GameCanvas.instance.keyPressed(Device.RIGHT);
        Device.waitFor(() -> g.table.get(g.scoreSlot) >= 10);
        assertTrue(g.table.get(g.xSlot) > x);
        GameCanvas.instance.keyReleased(Device.RIGHT);
        // Releasing right clears slot 4 at once.
        assertEquals(0, g.table.get(4));
        // With no key held, the water pushes the surfer down until the results show (state 3000).
        Device.waitFor(() -> Scene.flags[0] == 3000);
        BubblesTest.resultsToPicker(g, 6, coins, best);
    }

    /** At night the flashlight lifts the darkness; a log takes control away for 8 frames, pushing the surfer down 8 px a frame. */
    @Test
    public void flashlightAndHit() throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 1;
        // 20 opens the game at night.
        GameUtil.SaveData.gameCounts[6] = 20;
        GameUtil.SaveData.setCount(5, 1);
        GameScene3 g = (GameScene3) BubblesTest.launch(6, 0);
        Device.waitFor(() -> Scene.flags[0] == 200);
        assertEquals(1, g.table.get(g.newSlot));
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 500 && Scene.flags[2] <= 37);
        Device.press(Device.LEFT);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        assertEquals(0, g.table.get(g.newSlot));
        assertEquals(0, BubblesTest.stored("mini_data", 5));

        GameCanvas.instance.keyPressed(Device.LEFT);
        Device.waitFor(() -> g.table.get(g.ySlot) == MID && g.table.get(9) == 0);
        // Paused (state 444) while the log is placed, so no frame runs in between.
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        Device.frames(1);
        // A single log at the surfer's x, 12 px above MID, is enough to make the hit certain.
        g.items.removeAllElements();
        g.spawnItem(0, 0);
        Scene.Counters log = (Scene.Counters) g.items.lastElement();
        log.set(g.xSlot, g.table.get(g.xSlot));
        log.set(g.ySlot, MID - 12);
        log.set(6, 0);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 2000);
        // Slot 9 counts down the frames without control.
        Device.waitFor(() -> g.table.get(9) > 0);
        int x = g.table.get(g.xSlot), lowest = 0;
        // Tracks the largest y, stopping once y falls back below it. While slot 9 is above 0, x
        // must not change.
        while (lowest == 0 || g.table.get(g.ySlot) >= lowest) { // until the climb is back
            if (g.table.get(9) > 0) assertEquals(x, g.table.get(g.xSlot));
            lowest = Math.max(lowest, g.table.get(g.ySlot));
            Thread.yield();
        }
        GameCanvas.instance.keyReleased(Device.LEFT);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        GameUtil.SaveData.nightMode = 0;
        // 8 frames at 8 px a frame give 64, so the lowest y is MID + 64 = 224.
        assertEquals(MID + 64, lowest);
    }

    /** Each 5 px of water scrolled (row 128) scores a point, also over climbs broken by short falls: the part of a step left over counts on. */
    @Test
    public void scrollScoresEveryStep() throws Exception {
        GameScene3 g = (GameScene3) BubblesTest.playByDay(6);
        // Eight climbs, each of at least 3 points, with a fall between them.
        for (int i = 0; i < 8; i++) {
            int score = g.table.get(g.scoreSlot);
            GameCanvas.instance.keyPressed(Device.RIGHT);
            Device.waitFor(() -> g.table.get(g.scoreSlot) >= score + 3);
            GameCanvas.instance.keyReleased(Device.RIGHT);
            Device.waitFor(() -> g.table.get(g.ySlot) > MID);
        }
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        Device.frames(1);
        // charSlot holds the total pixels scrolled, and the score is that total divided by 5. For
        // example, 8 climbs of 13 px give 104 px and 20 points, not 8 times 2 = 16.
        assertEquals(g.table.get(g.charSlot) / 5, g.table.get(g.scoreSlot));
    }
}
