import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SavesTest {
    static void saveAll() {
        GameUtil.SaveData.saveCharCounts();
        GameUtil.SaveData.saveHomeFootn();
        GameUtil.SaveData.saveDiffrentLV();
        GameUtil.SaveData.saveRank();
        GameUtil.SaveData.saveTritonTimeAAZ();
    }

    /** Coins, unlocks, characters, ranks and best scores saved to the five mini_* stores come back from a new initAll. */
    @Test
    public void savedValuesAreReadBackByANewInitAll() throws Exception {
        Device.start();
        int[] money = GameUtil.SaveData.countMoney.clone(), rank = GameUtil.SaveData.countRank.clone(),
                top = GameUtil.SaveData.counteCloudNumer.clone();
        byte[] role = GameUtil.SaveData.countRole.clone(), page = GameUtil.SaveData.countPage.clone();
        try {
            GameUtil.SaveData.setCharCount(0, 4321);
            GameUtil.SaveData.countRole[3] = 12;
            GameUtil.SaveData.countPage[6] = 1;
            GameUtil.SaveData.countRank[2] = 777;
            GameUtil.SaveData.counteCloudNumer[4] = 55;
            saveAll();
            GameUtil.SaveData.initAll();
            assertEquals(4321, GameUtil.SaveData.getCharCount(0));
            assertEquals(12, GameUtil.SaveData.countRole[3]);
            assertEquals(1, GameUtil.SaveData.countPage[6]);
            assertEquals(777, GameUtil.SaveData.countRank[2]);
            assertEquals(55, GameUtil.SaveData.counteCloudNumer[4]);
        } finally {
            GameUtil.SaveData.countMoney = money;
            GameUtil.SaveData.countRank = rank;
            GameUtil.SaveData.counteCloudNumer = top;
            GameUtil.SaveData.countRole = role;
            GameUtil.SaveData.countPage = page;
            saveAll();
        }
    }
}
