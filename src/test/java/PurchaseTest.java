import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PurchaseTest {
    /** Start submenu item 3: back leaves; yes, a pack, yes is answered unpaid and adds no coins. */
    @Test
    public void unpaidPurchaseAddsNoCoins() throws Exception {
        EggHouseTest.open(3, 100, 5);
        Device.waitFor(() -> Scene.flags[1] == 310);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[1] == 150 && Scene.flags[3] == 3);
        Device.press(Device.FIRE, () -> GameCanvas.instance.eggHouseScreen.menuData[0] == 0 && Scene.flags[1] == 310);
        Device.press(Device.FIRE, () -> GameCanvas.instance.eggHouseScreen.menuData[0] == 100);
        Device.press(Device.DOWN);
        Device.press(Device.FIRE, () -> GameCanvas.instance.eggHouseScreen.menuData[0] == 150);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 150 && Scene.flags[3] == 3);
        // Reloads everything from the stores, so the assertion checks the saved coins and not only
        // the copy in memory.
        GameUtil.SaveData.initAll();
        assertEquals(100, GameUtil.SaveData.getCount(0));
    }
}
