import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** Intro, sound question (right soft: off), loading, title, then fire opens the main menu. */
    @Test
    public void startsToTheMainMenu() throws Exception {
        Device.start();
        // 0 means the sound question was answered off with right soft.
        assertEquals(0, Device.soundAfterIntro);
        Device.mainMenu();
        // Back to the title as the loading's last step leaves it.
        GameCanvas.instance.startScreen.setFlags(0, 0, 0, 0);
        Device.waitFor(() -> Scene.flags[0] == 1000 && Scene.flags[1] == 100);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        assertEquals(GameCanvas.STATE_START, GameCanvas.currentState);
    }
}
