/*
 * A MIDlet whose constructor gets its Display, builds a GameCanvas given a reference to this
 * MIDlet, and makes that canvas current. Its lifecycle callbacks are empty.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Game extends MIDlet {

    public Display display;
    public GameCanvas gameCanvas;
    /**
     * The state constants count up from 0: STATE_NEW is 0, STATE_DO is 1 and STATE_A is 2.
     */
    public static final int STATE_NEW = 0;
    public static final int STATE_DO = STATE_NEW+1;
    public static final int STATE_A = STATE_DO+1;
    public static int interruptState = 0;
    // STATE_DO (1) keeps the device from vibrating.
    public static int mode = STATE_NEW;
    
    public Game() {
        this.display = Display.getDisplay(this);
        this.gameCanvas = new GameCanvas(this);
        this.display.setCurrent(this.gameCanvas);
    }

    protected void destroyApp(boolean unconditional) {
    }

    protected void startApp() {
    }

    protected void onReset() {
    }

    protected void pauseApp() {
    }

}
