import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class GiftFormTest {
    static GoldEggScreen form;

    /** Start submenu item 2, then yes: the gift form, with 100 coins and 5 eggs saved. */
    static void open() throws Exception {
        open(2000);
    }

    /** As open(), waiting for the given step of the form (100 while a received gift's banner shows). */
    static void open(int step) throws Exception {
        EggHouseTest.open(2, 100, 5);
        Device.waitFor(() -> Scene.flags[1] == 200);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_GIFT_FORM && Scene.flags[1] == step);
        form = GameCanvas.instance.giftFormScreen;
    }

    /** Moves the cursor to a row and presses fire. */
    static void row(int row) {
        // The target row is reached by counting down from where four presses up leave the cursor,
        // so this relies on the cursor stopping at the top row.
        for (int i = 0; i < 4; i++) Device.press(Device.UP);
        for (int i = 0; i < row; i++) Device.press(Device.DOWN);
        Device.press(Device.FIRE);
    }

    /** Opens a row, clears it with the left soft key, types the digits and confirms. */
    static void enter(int row, String digits) {
        row(row);
        // Eleven presses of the left soft key, one for each digit of an 11-digit phone number,
        // empty any row before the new digits go in.
        for (int i = 0; i < 11; i++) Device.press(Device.LEFT_SOFT);
        for (char c : digits.toCharArray()) Device.press(c);
        Device.press(Device.FIRE);
    }

    /** Sends the form and waits until it is back on the given row. */
    static void send(int row) throws Exception {
        row(3);
        // Slot 6 of the form's table holds the row the cursor returns to once the send has been
        // judged.
        Device.waitFor(() -> Scene.flags[1] == 2000 && form.table.get(6) == row);
    }

    /** A valid gift is sent, its coins and eggs are taken from the saves; the left soft key leaves. */
    @Test
    public void validGiftIsSentAndTaken() throws Exception {
        open();
        enter(0, "13912345678");
        enter(1, "2");
        enter(2, "30");
        send(3);
        // The sent record keeps the phone at index 2, the coins at 3 and the eggs at 4: row 2
        // entered "30" coins and row 1 entered "2" eggs.
        assertArrayEquals(new String[] {"", "", "13912345678", "30", "2"}, (String[]) GiftService.sent.lastElement());
        GameUtil.SaveData.initAll();
        // 100 coins minus the 30 sent leaves 70, and 5 eggs minus 2 leaves 3.
        assertEquals(70, GameUtil.SaveData.getCount(0));
        assertEquals(3, GameUtil.SaveData.getCount(1));
        Device.press(Device.LEFT_SOFT, () -> GameCanvas.currentState == GameCanvas.STATE_START && Scene.flags[0] == 3000);
    }

    /** A gift received shows its banner; fire credits its coins and eggs once, and the form follows. */
    @Test
    public void receivedGiftIsCreditedOnce() throws Exception {
        GiftService.received.addElement(new String[] {"", "", "13912345678", "40", "3"});
        open(100);
        Device.press(Device.FIRE, () -> Scene.flags[1] == 2000);
        GameUtil.SaveData.initAll();
        // 100 coins plus the 40 received is 140, and 5 eggs plus 3 is 8. The emptied received list
        // is what keeps the credit from happening twice.
        assertEquals(140, GameUtil.SaveData.getCount(0));
        assertEquals(8, GameUtil.SaveData.getCount(1));
        assertEquals(0, GiftService.received.size());
    }

    /** A short phone, zero amounts and more coins than held each return to their row; nothing is sent. */
    @Test
    public void faultyEntriesAreRefused() throws Exception {
        open();
        int sent = GiftService.sent.size();
        enter(0, "139123");
        // A six-digit phone is refused, and the form goes back to the phone row.
        send(0);
        enter(0, "13912345678");
        enter(1, "0");
        enter(2, "0");
        // Zero amounts send the cursor back to row 2.
        send(2);
        // 101 coins is one more than the 100 held.
        enter(2, "101");
        send(2);
        assertEquals(sent, GiftService.sent.size());
        assertEquals(100, GameUtil.SaveData.getCount(0));
        assertEquals(5, GameUtil.SaveData.getCount(1));
    }

    /** An emptied amount field takes a key that is not a digit and stays empty until a digit comes. */
    @Test
    public void emptiedAmountTakesOtherKeys() throws Exception {
        open();
        row(2);
        for (int i = 0; i < 6; i++) Device.press(Device.LEFT_SOFT);
        Device.press('*');
        // The amount entered on row 2 is kept in inputValues[3].
        assertEquals("", form.inputValues[3]);
        Device.press('7');
        Device.press(Device.FIRE);
        assertEquals("7", form.inputValues[3]);
    }
}
