import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class EggHouseTest {
    /** Saves the coins and eggs, then opens a start submenu item with the keys. */
    static void open(int item, int coins, int eggs) throws Exception {
        Device.mainMenu();
        MenuScreen.showMain(); // again: a frame of the page before may have skipped the menu's set-up
        GameUtil.SaveData.setCount(4, 4);
        GameUtil.SaveData.setCount(0, coins);
        GameUtil.SaveData.setCount(1, eggs);
        // Saved so the house, and the later initAll, read these values rather than older ones.
        GameUtil.SaveData.saveCounts();
        Device.frames(2);
        GameCanvas.instance.startScreen.setFlags(3000, 0, 0, 0); // as the main menu's first item does
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 150);
        // Rows count down from row 0. Item 1 is the egg house.
        for (int i = 0; i < item; i++) Device.press(Device.DOWN);
        Device.press(Device.FIRE);
    }

    static void open(int coins, int eggs) throws Exception {
        open(1, coins, eggs);
        Device.waitFor(() -> GameCanvas.currentState == GameCanvas.STATE_EGG_HOUSE && Scene.flags[0] == 10000 && Scene.flags[1] == 1000);
    }

    /** Fire and yes crack one of 20 eggs (17 shown) for 30 coins; reward, eggs and hatch count are saved. */
    @Test
    public void crackingAnEggCreditsTheRewardAndCountsTheHatch() throws Exception {
        open(100, 20);
        // A copy, because the counts array is read again after initAll.
        int[] before = GameUtil.SaveData.counts.clone();
        int hatches = GameUtil.SaveData.bestScores[8];
        Device.press(Device.FIRE, () -> Scene.flags[0] == 11000);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 10000 && Scene.flags[1] == 1000);
        Device.press(Device.RIGHT_SOFT, () -> GameCanvas.currentState == GameCanvas.STATE_START && Scene.flags[0] == 3000);
        assertEquals(19, GameUtil.SaveData.getCount(1));
        GameUtil.SaveData.initAll(); // what was saved, as after a restart
        int[] after = GameUtil.SaveData.counts;
        // Adds back the 30 coin fee, so coinsWon is the reward alone. For example, 100 coins, then
        // 70, then 85 gives 15. Items are counts 5 and 6.
        int coinsWon = after[0] - before[0] + 30, itemsWon = after[5] + after[6] - before[5] - before[6];
        assertEquals(19, after[1]);
        // The reward is either some coins or exactly one item, never both.
        assertTrue(coinsWon > 0 && itemsWon == 0 || coinsWon == 0 && itemsWon == 1);
        assertEquals(hatches + 1, GameUtil.SaveData.bestScores[8]);
    }

    /** No egg: the message, then the house again; under 30 coins: the notice, which back leaves. */
    @Test
    public void refusesWithoutAnEggOrThirtyCoins() throws Exception {
        open(100, 0);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 11000 && Scene.flags[1] == 30000);
        Device.waitFor(() -> Scene.flags[0] == 10000 && Scene.flags[1] == 1000);
        // Without an egg no fee is taken.
        assertEquals(100, GameUtil.SaveData.getCount(0));
        open(29, 1);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 13000);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 10000 && Scene.flags[1] == 1000);
        assertEquals(29, GameUtil.SaveData.getCount(0));
        // The refused notice leaves coins and eggs as they were.
        assertEquals(1, GameUtil.SaveData.getCount(1));
    }
}
