import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    /** Intro, sound question, loading, title, then fire opens the main menu. */
    @Test
    public void startsToTheMainMenu() throws Exception {
        Device.start();
        assertEquals(0, Device.soundAfterIntro);
        assertEquals(GameCanvas.STATE_START, GameCanvas.currentState);
        GameCanvas.instance.startScreen.setFlags(0, 0, 0, 0);
        Device.waitFor(() -> Scene.flags[0] == 1000);
        Device.press(Device.FIRE, () -> Scene.flags[0] == 2000);
        assertEquals(GameCanvas.STATE_START, GameCanvas.currentState);
    }
}
