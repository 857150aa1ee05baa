/*
 * Tests that drive the game picker with real key presses and frame waits, covering panel wrap,
 * night-mode locking, unlock and character prices, the fishing fee, launch and the way back. open
 * seeds the save data, writes it to the stores, goes through the main menu and start submenu, and
 * fires into state 4000. It then sets the shared picker field, so every test must call open before
 * anything else. key, panel and toPanel build on each other so that each press waits for the demo
 * scene to be ready, and stored reads the persisted stores back to check what the picker saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The game picker (MainFlowScreen, state 4000), entered from the start submenu's first item. */
public class PickerTest {
    /**
     * Set by open and reused by the helpers; it points at the live picker screen, not a copy.
     */
    static MainFlowScreen picker;

    /** Default unlocks, day mode, the given coins; then start submenu item 0 opens the picker. */
    static void open(int coins) throws Exception {
        Device.start();
        // Games 0–2 and 7 start at 20 and games 3–6 at 0; the unlock test relies on game 3
        // starting at 0.
        GameUtil.SaveData.gameCounts = new byte[] {20, 20, 20, 0, 0, 0, 0, 20};
        // Characters 0–4 are flagged 1 and 5–9 are 0, so character 6 starts unowned for the buying
        // test.
        GameUtil.SaveData.charFlags = new byte[] {1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
        GameUtil.SaveData.nightMode = 0;
        // Slot 0 is the coin count that the price tests compare against 500 and that mini_data[0]
        // stores.
        GameUtil.SaveData.setCount(0, coins);
        GameUtil.SaveData.setCount(4, 4);
        // The grid test reads slot 8 back as the character cursor (6 after moving to it).
        GameUtil.SaveData.setCount(8, 0);
        GameUtil.SaveData.saveCounts();
        GameUtil.SaveData.saveGameCounts();
        GameUtil.SaveData.saveCharFlags();
        Device.mainMenu();
        Device.waitFor(() -> Scene.flags[1] == 100);
        MenuScreen.showStartMenu(0, 0, 0);
        Device.waitFor(() -> GameCanvas.currentState == 1000 && Scene.flags[0] == 3000 && Scene.flags[1] == 150);
        // Fire on start submenu item 0 leaves state 1000 and enters the picker at flags[0] 100.
        key(Device.FIRE, () -> GameCanvas.currentState == 4000 && Scene.flags[0] == 100);
        picker = GameCanvas.instance.pickerScreen;
    }

    /** A key once the demo scene is loaded (keys are dropped while it loads). */
    static void key(int code, Device.Condition until) throws Exception {
        // Without this wait a press made while the demo scene loads is lost and the until
        // condition never becomes true.
        Device.waitFor(() -> GameCanvas.instance.frameReady);
        Device.press(code, until);
    }

    /** Moves one panel and waits until that panel's demo scene is queued and loaded. */
    static void panel(int code, int panel) throws Exception {
        // The target panel's scene must be first in pendingScreens and loaded, so the next key
        // reaches the new panel rather than the old one.
        key(code, () -> GameCanvas.instance.pendingScreens.size() > 0 && GameCanvas.instance.frameReady
                && ((Scene) GameCanvas.instance.pendingScreens.elementAt(0)).pageCount == panel);
        assertEquals(panel, picker.selection.get(0));
    }

    static void toPanel(int panel) throws Exception {
        // Steps right one panel at a time, asserting each step; from panel 0 it reaches panel 3 in
        // three moves.
        while (picker.selection.get(0) != panel) {
            panel(Device.RIGHT, picker.selection.get(0) + 1);
        }
    }

    static int stored(String store, int i) {
        byte[] b = GameUtil.loadStore(store);
        // Returns -1 when the store does not exist. mini_data is decoded as an int array, while
        // other stores are indexed byte by byte, e.g. stored("mini_char", 6) is byte 6.
        return b == null ? -1 : store.equals("mini_data") ? ResourceLoader.bytesToIntArray(b)[i] : b[i];
    }

    @Test
    public void panelsWrapSaveSlot7AndRunTheLiveDemo() throws Exception {
        open(1000);
        assertEquals(0, picker.selection.get(0));
        // Left from panel 0 wraps to panel 7, and right from 7 wraps back to 0; count slot 7
        // follows the panel each time.
        panel(Device.LEFT, 7);
        assertEquals(7, GameUtil.SaveData.getCount(7));
        assertEquals(80000, ((Scene) GameCanvas.instance.pendingScreens.elementAt(0)).caseIndex);
        panel(Device.RIGHT, 0);
        assertEquals(0, GameUtil.SaveData.getCount(7));
        // Panel 0's script holds the brake (value 8 of the real PlayScreen) and lights the fire key.
        Device.waitFor(() -> GameCanvas.instance.brakeScreen.table.get(8) == 1 && picker.effectSlots[1] == 131
                && picker.effectSlots[2] > 0);
    }

    @Test
    public void nightNeedsAThousandPointsInThatGame() throws Exception {
        open(1000);
        // With 1000 coins, panel 1 at 10 is refused at night (flags[1] 300); raising it to 11
        // makes the picker store 20, after which fire opens the game.
        GameUtil.SaveData.gameCounts[1] = 10; // open by day only
        GameUtil.SaveData.saveGameCounts();
        key(Device.DOWN, () -> GameUtil.SaveData.nightMode == 1);
        toPanel(1);
        key(Device.FIRE, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 300);
        key(Device.RIGHT_SOFT, () -> Scene.flags[0] == 100);
        GameUtil.SaveData.gameCounts[1] = 11; // a round of 1,000 points by night
        Device.waitFor(() -> stored("mini_game", 1) == 20);
        key(Device.FIRE, () -> Scene.flags[0] == 1000);
        key(Device.RIGHT_SOFT, () -> Scene.flags[0] == 100);
        key(Device.UP, () -> GameUtil.SaveData.nightMode == 0);
    }

    @Test
    public void unlockingAGameCosts500Coins() throws Exception {
        open(499);
        toPanel(3);
        // With 499 coins the locked game is refused (flags[1] 1000). With 500, fire first asks
        // (flags[1] 100) and then spends all 500 and stores game 3 as 10.
        key(Device.FIRE, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 1000);
        key(Device.RIGHT_SOFT, () -> Scene.flags[0] == 100);
        GameUtil.SaveData.setCount(0, 500);
        key(Device.FIRE, () -> Scene.flags[0] == 3000 && Scene.flags[1] == 100);
        key(Device.FIRE, () -> Scene.flags[0] == 100);
        assertEquals(0, stored("mini_data", 0));
        Device.waitFor(() -> stored("mini_game", 3) == 10);
    }

    @Test
    public void characterGridOwnedPickAndBuyingFor500() throws Exception {
        open(499);
        key(Device.FIRE, () -> Scene.flags[0] == 1000 && Scene.flags[1] == 0);
        // The grid holds ten characters in two rows of five, and left from 0 wraps to 9.
        key(Device.LEFT, () -> picker.selection.get(1) == 9);
        key(Device.RIGHT, () -> picker.selection.get(1) == 0);
        key(Device.RIGHT, () -> picker.selection.get(1) == 1);
        key(Device.DOWN, () -> picker.selection.get(1) == 6);
        key(Device.DOWN, () -> picker.selection.get(1) == 1); // row to row, not 6 + 5 -> 0
        key(Device.UP, () -> picker.selection.get(1) == 6);
        assertEquals(6, GameUtil.SaveData.getCount(8));
        // Character 6 is unowned, so with 499 coins fire shows the refusal (flags[2] 9000); with
        // 500 it asks (1000), and a second fire buys it, setting its flag to 2.
        key(Device.FIRE, () -> Scene.flags[1] == 1000 && Scene.flags[2] == 9000);
        key(Device.RIGHT_SOFT, () -> Scene.flags[0] == 1000 && Scene.flags[1] == 0);
        GameUtil.SaveData.setCount(0, 500);
        key(Device.FIRE, () -> Scene.flags[1] == 1000 && Scene.flags[2] == 1000);
        key(Device.FIRE, () -> Scene.flags[1] == 0 && GameUtil.SaveData.charFlags[6] == 2);
        assertEquals(0, stored("mini_data", 0));
        assertEquals(2, stored("mini_char", 6));
        // Fire on an owned character picks it and moves the picker to flags[0] 2000.
        key(Device.FIRE, () -> Scene.flags[0] == 2000);
        assertEquals(6, GameUtil.SaveData.selectedChar);
    }

    @Test
    public void fishingAsksItsFeeFirst() throws Exception {
        open(0);
        panel(Device.LEFT, 7);
        // The fee is read from the fishing screen's own table, so the test holds whatever value
        // that table has.
        int price = GameCanvas.instance.fishingScreen.priceTable[0];
        GameUtil.SaveData.setCount(0, price - 1);
        key(Device.FIRE, () -> Scene.flags[0] == 1100 && Scene.flags[1] == 1000);
        key(Device.RIGHT_SOFT, () -> Scene.flags[0] == 100);
        GameUtil.SaveData.setCount(0, price);
        key(Device.FIRE, () -> Scene.flags[0] == 1100 && Scene.flags[1] == 0);
        key(Device.FIRE, () -> Scene.flags[0] == 1000);
        // Entering leaves price - 100 coins, and backing out at 132 brings the count back to
        // price.
        assertEquals(price - 100, GameUtil.SaveData.getCount(0));
        key(Device.RIGHT_SOFT, () -> Scene.flags[0] == 100);
        assertEquals(price, GameUtil.SaveData.getCount(0));
    }

    @Test
    public void launchStartsTheChosenGameAtItsTutorial() throws Exception {
        open(1000);
        toPanel(2);
        key(Device.FIRE, () -> Scene.flags[0] == 1000);
        for (int c = 1; c <= 3; c++) {
            // Copied because the lambda can only capture an effectively final variable, not the
            // loop counter c.
            int want = c;
            key(Device.RIGHT, () -> picker.selection.get(1) == want);
        }
        key(Device.FIRE, () -> Scene.flags[0] == 2000);
        // State 70000 queues the bubbles screen for panel 2, with the character picked three steps
        // right; flags[0] 200 is reached after it.
        Device.waitFor(() -> GameCanvas.currentState == 70000);
        assertSame(GameCanvas.instance.bubblesScreen, GameCanvas.instance.pendingScreens.elementAt(0));
        assertEquals(3, GameUtil.SaveData.selectedChar);
        Device.waitFor(() -> Scene.flags[0] == 200);
    }

    @Test
    public void backToTheStartSubmenuAndResultsBackHere() throws Exception {
        open(1000);
        // Right soft returns to the start submenu, and showPicker re-enters the picker with panel
        // 0 selected.
        key(Device.RIGHT_SOFT, () -> GameCanvas.currentState == 1000 && Scene.flags[0] == 3000 && Scene.flags[1] == 150);
        MenuScreen.showPicker();
        Device.waitFor(() -> GameCanvas.currentState == 4000 && Scene.flags[0] == 100 && picker.selection.get(0) == 0);
    }
}
