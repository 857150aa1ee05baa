/*
 * Round-trips one changed value from each of the five saved tables through saveAll and initAll.
 * The in-memory arrays are cloned first, and the finally block puts them back and saves again, so
 * the stores end as they began even when an assertion fails.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavesTest {
    /**
     * The five saves are independent, but all five must run for initAll to read back every table.
     */
    static void saveAll() {
        GameUtil.SaveData.saveCounts();
        GameUtil.SaveData.saveGameCounts();
        GameUtil.SaveData.saveCharFlags();
        GameUtil.SaveData.saveRank();
        GameUtil.SaveData.saveBestScores();
    }

    /** Coins, unlocks, characters, ranks and best scores saved to the five mini_* stores come back from a new initAll. */
    @Test
    public void savedValuesAreReadBackByANewInitAll() throws Exception {
        Device.start();
        // Cloned before any change because the set calls below alter these arrays in place.
        int[] money = GameUtil.SaveData.counts.clone(), rank = GameUtil.SaveData.countRank.clone(),
                top = GameUtil.SaveData.bestScores.clone();
        byte[] role = GameUtil.SaveData.gameCounts.clone(), page = GameUtil.SaveData.charFlags.clone();
        try {
            GameUtil.SaveData.setCount(0, 4321);
            GameUtil.SaveData.gameCounts[3] = 12;
            GameUtil.SaveData.charFlags[6] = 1;
            GameUtil.SaveData.countRank[2] = 777;
            GameUtil.SaveData.bestScores[4] = 55;
            saveAll();
            // Replaces the in-memory tables with what the stores hold, so each assertion checks a
            // value that was written and read back.
            GameUtil.SaveData.initAll();
            assertEquals(4321, GameUtil.SaveData.getCount(0));
            assertEquals(12, GameUtil.SaveData.gameCounts[3]);
            assertEquals(1, GameUtil.SaveData.charFlags[6]);
            assertEquals(777, GameUtil.SaveData.countRank[2]);
            assertEquals(55, GameUtil.SaveData.bestScores[4]);
        } finally {
            // Restoring the fields alone is not enough; the saveAll that follows also rewrites the
            // stores.
            GameUtil.SaveData.counts = money;
            GameUtil.SaveData.countRank = rank;
            GameUtil.SaveData.bestScores = top;
            GameUtil.SaveData.gameCounts = role;
            GameUtil.SaveData.charFlags = page;
            saveAll();
        }
    }
}
