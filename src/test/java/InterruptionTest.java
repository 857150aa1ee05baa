import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;

import javax.microedition.lcdui.Form;

import org.junit.After;
import org.junit.Test;

public class InterruptionTest {
    /** Another displayable takes the screen, as an incoming call does: MicroEmulator calls hideNotify. */
    static void hide() throws Exception {
        // Making another displayable current hides the canvas, which is what drives the pause.
        GameCanvas.instance.game.display.setCurrent(new Form("call"));
        Device.waitFor(() -> GameCanvas.currentState == GameCanvas.STATE_PAUSED && GameCanvas.instance.paused);
    }

    static void show() throws Exception {
        GameCanvas.instance.game.display.setCurrent(GameCanvas.instance);
        Device.waitFor(() -> GameCanvas.instance.isShown() && !GameCanvas.instance.paused);
    }

    @After
    public void back() throws Exception {
        // Slot 2 is set to 0 so the next test starts with sound off. The screen is brought back
        // and any pause is left before returning to the menu.
        GameUtil.SaveData.setCount(2, 0);
        if (!GameCanvas.instance.isShown()) show();
        if (GameCanvas.currentState == GameCanvas.STATE_PAUSED) Device.press(Device.FIRE);
        Device.mainMenu();
    }

    /** On the main menu: hiding stops the music and pauses; fire returns to the menu and restarts the music. */
    @Test
    public void hideThenFireReturnsToTheSameState() throws Exception {
        Device.mainMenu();
        SoundPlayer sound = SoundTest.soundOn();
        GameUtil.playSound(1, true);
        hide();
        assertNull(sound.player);
        show();
        // Two frames after the canvas shows again it is still paused, so only a key resumes it.
        Device.frames(2);
        assertEquals(GameCanvas.STATE_PAUSED, GameCanvas.currentState);
        Device.press(Device.FIRE, () -> GameCanvas.currentState == GameCanvas.STATE_START);
        assertEquals(2000, Scene.flags[0]);
        // Track 1 opened 1501.mid before the hide, and the fire that resumed the menu opened
        // 1500.mid.
        assertEquals(Arrays.asList("q15/1501.mid", "q15/1500.mid"), SoundTest.opened);
    }

    /** In a round: hiding sends it to its pause menu; fire returns to the game's pause menu, quietly. */
    @Test
    public void hideInARoundOpensItsPauseMenu() throws Exception {
        Device.mainMenu();
        int level = GameUtil.SaveData.getCount(4);
        // Level 4 is used for this round, and the saved level is put back at the end.
        GameUtil.SaveData.setCount(4, 4);
        GameCanvas.instance.startScreen.setFlags(3000, 10000, 0, 0);
        Device.waitFor(() -> GameCanvas.currentState == GameCanvas.STATE_PICKER && Scene.flags[0] == 100
                && GameCanvas.instance.frameReady);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 1000);
        // The states of the games lie between 10000 and 80000.
        Device.press(Device.FIRE, () -> GameCanvas.currentState >= 10000 && GameCanvas.currentState <= 80000 && Scene.flags[0] == 200);
        int game = GameCanvas.currentState;
        Device.press(Device.LEFT_SOFT, () -> Scene.flags[0] == 2000);
        SoundTest.soundOn();
        hide();
        // Hiding while the round's own menu (2000) shows moves it to 30000.
        assertEquals(30000, Scene.flags[0]);
        show();
        Device.press(Device.FIRE, () -> GameCanvas.currentState == game);
        assertEquals(30000, Scene.flags[0]);
        // No track is opened when the round is resumed.
        assertEquals(Collections.emptyList(), SoundTest.opened);
        GameUtil.SaveData.setCount(4, level);
    }

    /** A key while paused replays the last track if it loops; a one-shot effect is not replayed. */
    @Test
    public void loopingTrackIsReplayedAfterInterruption() throws Exception {
        Device.mainMenu();
        SoundPlayer sound = SoundTest.soundOn();
        GameUtil.playSound(18, false);
        hide();
        Device.press(Device.UP);
        show();
        GameUtil.playSound(2, true);
        hide();
        Device.press(Device.UP);
        // Effect 18 is opened once and not again. Looping track 2 is opened by playSound and once
        // more by the key pressed while paused.
        assertEquals(Arrays.asList("q15/1518.mid", "q15/1502.mid", "q15/1502.mid"), SoundTest.opened);
        assertEquals(javax.microedition.media.Player.STARTED, sound.player.getState());
    }
}
