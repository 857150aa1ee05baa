import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Game 7, Fishing for golden eggs (GameScreen). */
public class FishingTest {
    /**
     * Key code 35 is the '#' character.
     */
    static final int HASH = 35;

    /** A whole round: the fee is taken once, fire on a bite hooks a catch worth 10 points, # ends it; results, picker. */
    @Test
    public void roundFromPickerToResults() throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 0;
        GameUtil.SaveData.setCount(0, 1000);
        int best = GameUtil.SaveData.bestScores[7];
        GameScreen g = (GameScreen) BubblesTest.launch(7, 0);
        BubblesTest.toPlay();
        // The day fee of 100, taken once from the 1,000 set above.
        assertEquals(900, GameUtil.SaveData.getCount(0));
        Device.waitFor(() -> {
            // Fire goes in on every poll that sees phase 200, the bite.
            if (g.table.get(g.phase) == 200) Device.press(Device.FIRE);
            return g.table.get(g.scoreSlot) > 0;
        }, 60000);
        assertEquals(10, g.table.get(g.scoreSlot));
        Device.press(HASH);
        BubblesTest.resultsToPicker(g, 7, 900, best);
    }

    /**
     * Retries charge the fee again: 100 by day, 200 at night, 30 % less for character 7, which
     * also plays on 80 coins; too few coins go back to the picker. By day fire while waiting is
     * too early; at night it does nothing and the catch comes by itself.
     */
    @Test
    public void feeAndKeys() throws Exception {
        Device.start();
        GameUtil.SaveData.nightMode = 0;
        GameScreen g = (GameScreen) BubblesTest.launch(7, 0);
        BubblesTest.toPlay();
        Device.waitFor(() -> g.table.get(g.phase) == 100);
        Device.press(Device.FIRE);
        // Fire during phase 100 by day is too early.
        assertEquals(500, g.table.get(g.phase));
        // night, character, coins before, coins after the fee
        int[][] rounds = {{1, 0, 1000, 800}, {0, 7, 1000, 930}, {1, 7, 1000, 860}, {0, 7, 80, 10}, {0, 0, 99, 99}};
        for (int[] r : rounds) {
            Device.press(HASH, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 2000);
            // The last round's coins, doubled when the row is a night one, are added on top of the
            // balance after the fee.
            int banked = g.table.get(g.heightSlot) * (r[0] + 1);
            GameUtil.SaveData.nightMode = r[0];
            GameUtil.SaveData.selectedChar = r[1];
            GameUtil.SaveData.setCount(0, r[2]);
            // Either the next round's item step (500) or the picker (4000).
            Device.press(Device.FIRE, () -> Scene.flags[0] == 500 || GameCanvas.currentState == 4000);
            assertEquals(r[3] + banked, GameUtil.SaveData.getCount(0));
            // Coins unchanged means no round was charged. Only the last row does this.
            if (r[2] == r[3]) break;
            Device.waitFor(() -> Scene.flags[0] == 2000);
            // At night fire while waiting leaves phase 100, and the catch scores 20 by itself.
            if (r[0] == 1 && r[1] == 0) {
                Device.waitFor(() -> g.table.get(g.phase) == 100);
                Device.press(Device.FIRE);
                assertEquals(100, g.table.get(g.phase));
                Device.waitFor(() -> g.table.get(g.scoreSlot) > 0, 60000);
                assertEquals(20, g.table.get(g.scoreSlot));
            }
        }
        Device.waitFor(() -> GameCanvas.currentState == 4000 && Scene.flags[0] == 100);
        // The emulator and its save data live for the whole run, so later tests get day mode and
        // character 0 back.
        GameUtil.SaveData.nightMode = 0;
        GameUtil.SaveData.selectedChar = 0;
    }
}
