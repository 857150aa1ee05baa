import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Game 5, Dance machine (GameScreen2). */
public class DanceTest {
    static final int[] LANE_KEYS = {Device.LEFT, Device.FIRE, Device.RIGHT};
    static final int LINE = 320 - 52; // hit line on a screen taller than 220

    static GameScreen2 play() throws Exception {
        return (GameScreen2) BubblesTest.playByDay(5);
    }

    static Scene.Counters note(GameScreen2 g, int lane, int y) {
        Scene.Counters note = g.new Counters();
        note.set(1, lane);
        // The three lanes are 39 px apart around the centre. On a 240 px screen that is x = 81,
        // 120 and 159.
        note.set(g.xSlot, GameUtil.screenWidth / 2 + (lane - 1) * 39);
        note.set(g.ySlot, y);
        g.items.addElement(note);
        return note;
    }

    /** A whole round: three notes hit as they reach the line score 10 each, the next one missed ends it; results, picker. */
    @Test
    public void roundFromPickerToResults() throws Exception {
        Device.start();
        int coins = GameUtil.SaveData.getCount(0), best = GameUtil.SaveData.bestScores[5];
        GameScreen2 g = play();
        int hits = 0;
        while (hits < 3 && Scene.flags[0] == 2000) {
            for (Object o : g.items.toArray()) {
                Scene.Counters note = (Scene.Counters) o;
                // A note within 6 px of the line is well inside the 12 px window. Slot 11 at 0
                // marks a note not yet hit.
                if (note.get(11) == 0 && Math.abs(note.get(g.ySlot) - LINE) <= 6) {
                    Device.press(LANE_KEYS[note.get(1)]);
                    if (note.get(11) > 0) hits++;
                }
            }
            // A short sleep, so a note is not carried past the window between checks.
            Thread.sleep(5);
        }
        assertEquals(3, hits);
        Device.waitFor(() -> Scene.flags[0] == 3000);
        assertEquals(30, g.table.get(g.scoreSlot));
        BubblesTest.resultsToPicker(g, 5, coins, best);
    }

    /** Each key hits only its lane's note within 12 px of the line; a marked note gives a coin; a note 20 px past the line ends the round. */
    @Test
    public void keysHitTheirLaneInTime() throws Exception {
        GameScreen2 g = play();
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 444);
        Device.frames(1);
        g.items.removeAllElements();
        // The late note is 13 px past the line, one past the window. The early note sits on its 12
        // px edge, and the coin note is on the line.
        Scene.Counters late = note(g, 0, LINE + 13), early = note(g, 1, LINE - 12), coin = note(g, 2, LINE);
        coin.set(g.levelSlot, 10);
        Device.press(Device.RIGHT_SOFT, () -> Scene.flags[0] == 2000);
        int score = g.table.get(g.scoreSlot);
        // RIGHT is lane 2's key, so only the coin note is hit. The early note in lane 1 stays
        // unhit.
        Device.press(Device.RIGHT);
        assertTrue(coin.get(11) > 0);
        assertEquals(0, early.get(11));
        assertEquals(1, g.table.get(g.heightSlot));
        Device.press(Device.FIRE);
        assertTrue(early.get(11) > 0);
        Device.press(Device.LEFT);
        assertEquals(0, late.get(11));
        // Two hits at 10 each. The late note adds nothing.
        assertEquals(score + 20, g.table.get(g.scoreSlot));
        // 21 px past the line, beyond the 20 px that ends the round.
        late.set(g.ySlot, LINE + 21);
        Device.waitFor(() -> Scene.flags[0] == 3000 && Scene.flags[1] == 2000);
    }
}
