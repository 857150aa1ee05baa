/*
 * Runs a MIDP game from one Canvas. A background thread, started by the constructor, loops without
 * end: it applies any queued nextState, renders the screen object for currentState into an
 * off-screen buffer, and paint copies that buffer to the display. The game starts in an animated
 * menu, moves to a loading bar that builds the screen objects in a fixed order, and then hands
 * control to STATE_START and the level screens. Key presses are mapped by mapKeyCode and sent to
 * the current screen's setState, and key releases go to onKey. hideNotify and the paused state
 * swap currentState with previousState. The static tick methods pace and repaint frames through
 * the shared instance.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas implements Runnable {
	/**
	 * States are compared with == and, for the game states, as the range STATE_FLOATING to
	 * STATE_FISHING. The level codes must stay ascending between those two. STATE_PAUSED (90000)
	 * lies above them, and the resume check in keyPressed relies on that.
	 */
	public static final int STATE_MENU = 104457;         
    public static final int STATE_LOADING = 145876;      
    public static final int STATE_START = 1000;         
    public static final int STATE_EGG_HOUSE = 2000;           
    public static final int STATE_GIFT_FORM = 3000;         
    public static final int STATE_PICKER = 4000;
    public static final int STATE_FLOATING = 10000;
    public static final int STATE_PEAS = 20000;
    public static final int STATE_SURF = 30000;
    public static final int STATE_BRAKE = 40000;
    public static final int STATE_MAGNETS = 50000;
    public static final int STATE_DANCE = 60000;
    public static final int STATE_BUBBLES = 70000;
    public static final int STATE_FISHING = 80000;
    public static int currentState = STATE_MENU;  //当前游戏状态，STATE_MENU游戏开始菜单
    public MainScene startScreen;
    public GameScreen3 eggHouseScreen;
    public GoldEggScreen giftFormScreen;
    public MainFlowScreen pickerScreen;
    public Game game;
    public Image backBuffer;
    public Graphics backGraphics;   
    /**
     * Set by the constructor. The static tick methods and hideNotify reach the canvas only through
     * this field.
     */
    public static GameCanvas instance;
    public PngTransformer pngTransformer;
    public SoundPlayer soundPlayer;
    public PlayScene floatingScreen;
    public PlayScreen brakeScreen;
    public GameScene2 bubblesScreen;
    public GameScreen fishingScreen;
    public ForestLevelScreen peasScreen;
    public GameScene magnetsScreen;
    public GameScreen2 danceScreen;
    public GameScene3 surfScreen;
    /**
     * In this class, only initFirstLevel adds to it.
     */
    public Vector pendingScreens = new Vector();
    static final int STATE_PAUSED = 90000;	//游戏暂停
    Font font;
    static int fontCharWidth, fontHeight;
    int frameCounter = 0;
    int frameDelay = 0;
    int tickCount = 0;
    /**
     * Starts true. While it is false, updateFrameCounter turns it back to true after three calls.
     */
    boolean frameReady = true;
    Image[] logoImages = new Image[3];
    int logoIndex;
    /**
     * Starts at 1 and grows by 4 per loading frame, so it passes exactly 25, 49, 81 and 101, the
     * values drawLoadingScreen tests.
     */
    int loadingPercent = 1;
    int previousState;	//暂停之前的状态，唯一作用就是在结束暂停后再赋给currentState
    public boolean paused = false;
    /**
     * Set on each unpaused key press to the code before mapKeyCode changes it.
     */
    public static int rawKeyCode;
    // The state the main loop switches to before the next frame; 0 when none is asked for.
    public static int nextState;
    /**
     * Time of the last paced frame. It is 0 at start, so the first waitFrame returns after a
     * single 25 ms sleep.
     */
    static long lastFrameTime;
    //Menu变量
    //屏幕尺寸
    static final int SCREEN_WIDTH = 240;
    static final int SCREEN_HEIGHT = 320;
    //居中后初始坐标
    static int screenOffsetX = 120;
    static int screenOffsetY = 160;
    static int menuFontHeight;
    Image[] menuImages;
    Image titleImage;
    Image flagImage;
    int menuAnimFrame;         
    /**
     * True until the first accepted soft key on the menu. handleMenuKey acts only while it is
     * true, and loadResources loads flagImage only when it is true.
     */
    boolean menuIntro = true;
    int menuDelay = 20;
    Player music;
    //=============//
    //动画切换步骤//
    static final int STEP_ZERO = 0;
    static final int STEP_ONE = 1;
    static final int STEP_TWO = 2;
    /**
     * menuPhase chooses the still intro (STEP_ZERO) or the animation (STEP_ONE). menuSubPhase
     * picks one of three 20-frame segments inside STEP_ONE.
     */
    int menuPhase;
    int menuSubPhase;
    //图片动画帧序号
    int[] menuAnimIndices;        
    int logoY = 80;

    /**
     * The order matters. The screen size is read before the back buffer is sized, the font is set
     * before text is measured, and loadResources finishes before the thread starts, so the menu
     * images exist for its first frame.
     */
    public GameCanvas(Game game)
    {
      System.gc();
      this.game = game;
      instance = this;
      setFullScreenMode(true);              
      GameUtil.screenWidth = getWidth();    
      GameUtil.screenHeight = getHeight();
      GraphicsHelper.clipWidth = GameUtil.screenWidth;
      GraphicsHelper.clipHeight = GameUtil.screenHeight;
      backBuffer = Image.createImage(GameUtil.screenWidth, GameUtil.screenHeight);
      backGraphics = backBuffer.getGraphics();
      this.font = Font.getFont(0, 0, 8);  //系统字体，普通样式，小号字 (FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL)
      fontCharWidth = this.font.stringWidth("啊");  //单个汉字的屏幕宽度
      fontHeight = this.font.getHeight();
      loadResources();
      GameUtil.SaveData.initAll();
      new Thread(this).start();
    }

    /**
     * Parses the shared config file once and passes the same int[][] to each of the eight level
     * screens. It returns quietly if the file is absent, and it needs all eight screens to be
     * built first.
     */
    private void loadLevelData()
    {
      byte[] data = ResourceLoader.loadFile("/1561.txt");
      if (data == null) {
        return;
      }
      int[][] config = ResourceLoader.parseIntMatrix(data);
      this.floatingScreen.loadConfig(config);
      this.brakeScreen.readConfig(config);
      this.bubblesScreen.loadConfig(config);
      this.fishingScreen.loadTables(config);
      this.peasScreen.loadConfig(config);
      this.magnetsScreen.loadTables(config);
      this.danceScreen.loadConfig(config);
      this.surfScreen.loadConfig(config);
    }

    //帧计数器
    void updateFrameCounter() {
      // After the third call, tickCount exceeds 2, so frameReady turns true and the count restarts
      // at 0.
      this.tickCount += 1;
      if (this.tickCount > 2) {
        this.frameReady = true;
        this.tickCount = 0;
      }
    }

    /**
     * Waits 60 ms and sets up MissionScreen on the back buffer's Graphics, then loops with no
     * exit. Each pass applies a queued state, renders one frame unless paused, and checks the exit
     * flag.
     */
    public void run() {
      sleepMillis(60);
      MissionScreen.createInstance(backGraphics, GameUtil.screenWidth, GameUtil.screenHeight);
      while (true) {
        // A queued state is held back during STATE_PAUSED so resuming can restore previousState.
        // It is applied on the first pass after the pause ends.
        if (nextState != 0 && currentState != STATE_PAUSED) {
          currentState = nextState;
          nextState = 0;
        }
        if (!this.frameReady) {
          updateFrameCounter();
        }
        if (!this.paused) {
          try {
            renderState(this.backGraphics);
            GameUtil.frameCounter += 1;
          } catch (Exception ex) {
            System.out.println("error=:");
            ex.printStackTrace();
          } catch (Error err) {
            System.out.println("error02=:");
            err.printStackTrace();
            GraphicsHelper.clearCaches();
            System.gc();
          }
        } else {
          // While hidden, nothing is rendered. The loop just sleeps 100 ms and repaints, and paint
          // then draws only the border.
          sleepMillis(100);
          repaint();
        }
        //退出标志置位时，结束MIDlet
        if (MainScene.exiting) {
          try {
            // A failing platform request is ignored, so the MIDlet is still destroyed.
            instance.game.platformRequest("  ");
          }
          catch (Exception ex)
          {
          }
          instance.game.destroyApp(true);
          instance.game.notifyDestroyed();
          // Cleared so a later pass does not repeat the shutdown.
          MainScene.exiting = false;
        }
      }
    }

    void loadLogoImages()
    {
      // Loads /logo/logo0.png to /logo/logo2.png. A file that fails to load is logged and its slot
      // stays null.
      for (int i = 0; i < this.logoImages.length; i++)
        try {
          this.logoImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        } catch (IOException ex) {
          ex.printStackTrace();
        }
    }

    void releaseLogoImages()
    {
      // Clears each slot and then the array, and requests garbage collection so the image memory
      // can be reclaimed.
      for (int i = 0; i < this.logoImages.length; i++) {
        this.logoImages[i] = null;
      }
      this.logoImages = null;
      System.gc();
    }

    //初始化界面
    void initScreens()
    {
      // Runs at 25 % loading. hideNotify checks that soundPlayer is non-null before stopping
      // sound.
      this.pngTransformer = new PngTransformer();
      this.soundPlayer = new SoundPlayer();
      this.eggHouseScreen = new GameScreen3();
      this.startScreen = new MainScene();
      this.giftFormScreen = new GoldEggScreen();
      this.pickerScreen = new MainFlowScreen();
    }

    //创建关卡界面---map
    void createLevelScreen() {
      // Level index 0, with STATE_BRAKE as its state code. It is built at 49 % and configured in
      // initFirstLevel.
      this.brakeScreen = new PlayScreen(0, STATE_BRAKE);
    }

    //读取第一个关卡信息
    void initFirstLevel()
    {
      // brakeScreen is queued even when the config file is missing, but then it is not configured.
      this.pendingScreens.addElement(this.brakeScreen);
      byte[] data = ResourceLoader.loadFile("/1561.txt");
      if (data == null) {
        return;
      }
      int[][] config = ResourceLoader.parseIntMatrix(data);
      this.brakeScreen.readConfig(config);
      // Reached only when the config file loaded.
      this.startScreen.setFlags(0, 0, 0, 0);
    }

    void drawLoadingScreen(Graphics g)
    {
      // Each call draws one loading frame and advances 4 percent. Each stage's setup runs inside
      // the frame that reaches its percentage.
      g.setColor(0);
      g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      g.setColor(65280);
      // Two green (0x00FF00) outlines, 102x5 and 104x7, frame a bar area that starts 50 pixels
      // left of center.
      g.drawRect(GameUtil.screenWidth / 2 - 51, GameUtil.screenHeight / 2 - 3, 102, 5);
      g.drawRect(GameUtil.screenWidth / 2 - 52, GameUtil.screenHeight / 2 - 4, 104, 7);
      g.setColor(16711680);
      // The red (0xFF0000) fill is loadingPercent pixels wide; for example, it is 49 pixels at 49
      // %.
      g.fillRect(GameUtil.screenWidth / 2 - 50, GameUtil.screenHeight / 2 - 1, this.loadingPercent, 2);
      g.setColor(0, 255, 255);
      // The text is centered by measuring the same string and sits just above the bar.
      g.drawString(new StringBuffer().append("加载中").append(this.loadingPercent).append("%").toString(), GameUtil.screenWidth / 2 - g.getFont().stringWidth(new StringBuffer().append("加载中").append(this.loadingPercent).append("%").toString()) / 2, GameUtil.screenHeight / 2 + 3 - this.fontHeight - 5, 0);
      this.loadingPercent += 4;
      // The stages must run in this order. initFirstLevel uses the brakeScreen built at 49 and the
      // startScreen built at 25.
      if (this.loadingPercent == 25) {
    	  //初始化界面
        initScreens();
      } else if (this.loadingPercent == 49) {
    	  //创建关卡界面，加载brakeScreen
        createLevelScreen();
      } else if (this.loadingPercent == 81) { 
        initFirstLevel();
      } else if (this.loadingPercent >= 101) {
        // At 101, currentState is set to STATE_START directly, without going through nextState,
        // and the engine is notified with code 1.
        currentState = STATE_START;
        GameUtil.notifyEngine(1, true);
      }
      // From 1 % to 101 % takes 25 frames, so loading spends at least 2.5 s sleeping.
      sleepMillis(100);
      repaint();
    }

    private void renderState(Graphics g)
    {
      // Logs the state each frame, then hands drawing to the screen matching currentState. A state
      // with no case draws nothing.
      System.out.println(new StringBuffer().append("STATE==========").append(currentState).toString());
      g.setFont(this.font);
      if ((currentState == STATE_FLOATING) || (currentState == STATE_PEAS) || (currentState == STATE_SURF) || (currentState == STATE_BRAKE) || (currentState == STATE_MAGNETS) || (currentState == STATE_DANCE) || (currentState == STATE_BUBBLES) || (currentState == STATE_FISHING))
      {
        // The game states clear the screen first. The color is forced to black only when
        // Scene.flags[0] is 444; otherwise the fill uses whatever color the Graphics last held.
        if (Scene.flags[0] == 444) {
          g.setColor(0);
        }
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      }

      switch (currentState)
      {
      case STATE_MENU:
        drawMenuScreen(g);
        return;
      case STATE_LOADING:
        drawLoadingScreen(g);
        return;
      case STATE_START:
        startScreen.paint(g);
        return;
      case STATE_EGG_HOUSE:
        eggHouseScreen.paint(g);
        return;
      case STATE_GIFT_FORM:
        giftFormScreen.paint(g);
        return;
      case STATE_PICKER:
        pickerScreen.paint(g);
                return;
      case STATE_FLOATING:
        floatingScreen.paint(g);
        return;
      case STATE_PEAS:
        peasScreen.paint(g);
        return;
      case STATE_SURF:
        surfScreen.paint(g);
        return;
      case STATE_BRAKE:
        brakeScreen.paint(g);
        return;
      case STATE_MAGNETS:
        magnetsScreen.paint(g);
        return;
      case STATE_DANCE:
        danceScreen.paint(g);
        return;
      case STATE_BUBBLES:
        bubblesScreen.paint(g);
        return;
      case STATE_FISHING:
        fishingScreen.paint(g);
        return;
      case STATE_PAUSED:
        // Paused: draws the centered resume prompt on black, then runs one unpaced tick so the
        // prompt reaches the display.
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(255, 255, 255);
        g.drawString("5键或确认键继续", GameUtil.screenWidth / 2 - g.getFont().stringWidth("5键或确认键继续") / 2, GameUtil.screenHeight / 2 - g.getFont()
          .getHeight(), 0);
        sleepMillis(100);
        tickAndRender();
      }
    }

    private void handlePendingAction()
    {
      // Game.interruptState == 1 blocks this thread, polling every 500 ms, until another thread
      // changes it. The index is then cleared and the current screen reset.
      if (Game.interruptState > 0) {
        GameUtil.checkCollections();
        while (Game.interruptState == 1) {
          sleepMillis(500);
        }
        Game.interruptState = 0;
        // Only these four game states are reset here; the other states carry on unchanged.
        switch (currentState)
        {
        case STATE_FLOATING:
          floatingScreen.stopMoving();
          break;
        case STATE_PEAS:
          peasScreen.clearPendingKey();
          break;
        case STATE_SURF:
          surfScreen.restart();
          break;
        case STATE_BRAKE:
          brakeScreen.resetState();
          break;
      	}
      	System.gc();
      }
    }

    protected void hideNotify()
    {
      // In a game state whose flag is 2000, the flag becomes 30000, so a later resume in
      // keyPressed skips the engine notification.
      if ((currentState >= STATE_FLOATING) && (currentState <= STATE_FISHING))  //10000 ~ 80000
      {
        if (Scene.flags[0] == 2000)
        {
          Scene.flags[0] = 30000;
        }
      }
      // Only the menu owns the music Player. Other states stop the sound through soundPlayer
      // instead.
      if (currentState == STATE_MENU) {	//104457
        // music is null unless playMusic ran. Any exception while stopping or closing it is
        // swallowed.
        try {
          this.music.stop();
          this.music.close();
          this.music = null;
        } catch (Exception ex) {
        }
      }
      else if (instance.soundPlayer != null) {	// made at 25 % loading
        instance.soundPlayer.stop();
      }
      // previousState is saved only on the first hide, so repeated hides keep the state from
      // before the pause.
      if (currentState != STATE_PAUSED)
      {
        this.previousState = currentState;
        currentState = STATE_PAUSED;
      }
      this.paused = true;
    }

    /**
     * Rendering restarts, but currentState stays STATE_PAUSED until the resume key is pressed.
     */
    protected void showNotify() {
      this.paused = false;
    }

    protected void paint(Graphics g) {
      if (!this.paused) {
        // The back buffer is drawn centered only while running. The white (0xFFFFFF) frame after
        // it is always drawn at fixed 240x320 coordinates, whatever the real screen size.
        GraphicsHelper.drawImageAligned(g, this.backBuffer, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);  //3 = HCENTER | VCENTER
      }
      g.setColor(16777215);
      g.drawLine(0, 0, 240, 0);
      g.drawLine(0, 0, 0, 320);
      g.drawLine(239, 0, 239, 320);
      g.drawLine(0, 319, 240, 319);
    }

    public void keyPressed(int keyCode)
    {
      // When paused is set, a press only clears it and restarts a looping track. The key itself is
      // not delivered to any screen.
      if (!this.paused) {
        // While Scene.flags[0] equals 1000, the raw digit 5 (code 53) is ignored unless the
        // game is paused.
        if ((Scene.flags[0] == 1000)
          && (keyCode == 53) && (currentState != STATE_PAUSED))
        {
          return;
        }
        rawKeyCode = keyCode;
        keyCode = mapKeyCode(keyCode, true);
        switch (currentState) {
        case STATE_MENU:
          handleMenuKey(keyCode);
          return;
        case STATE_START:
          startScreen.setState(keyCode);
          return;
        case STATE_EGG_HOUSE:
          eggHouseScreen.setState(keyCode);
          return;
        case STATE_GIFT_FORM:
          giftFormScreen.setState(keyCode);
          return;
        case STATE_PICKER:
          pickerScreen.setState(keyCode);
          return;
        case STATE_FLOATING:
          floatingScreen.setState(keyCode);
          return;
        case STATE_PEAS:
          peasScreen.setState(keyCode);
          return;
        case STATE_SURF:
          surfScreen.setState(keyCode);
          return;
        case STATE_BRAKE:
          this.brakeScreen.setState(keyCode);
          return;
        case STATE_MAGNETS:
          magnetsScreen.setState(keyCode);
          return;
        case STATE_DANCE:
          danceScreen.setState(keyCode);
          return;
        case STATE_BUBBLES:
          bubblesScreen.setState(keyCode);
          return;
        case STATE_FISHING:
          fishingScreen.setState(keyCode);
          return;
        //游戏暂停
        case STATE_PAUSED:
          // 131 is what mapKeyCode returns for -5, 65541 and digit 5, which matches the resume
          // prompt.
          if (keyCode == 131) {
            currentState = previousState;
            // The menu, the loading state and codes at or above STATE_PAUSED resume without
            // notifying the engine.
            if ((currentState != STATE_MENU && currentState != STATE_LOADING) && currentState < STATE_PAUSED)
              {
                // In-game states only notify the engine when Scene.flags[0] is neither 2000
                // nor 30000. hideNotify turns 2000 into 30000, so a
                // game paused from that flag stays quiet.
                if ((currentState >= STATE_FLOATING) && (currentState <= STATE_FISHING)) {
                  if (Scene.flags[0] != 2000)
                  {
                    if (Scene.flags[0] != 30000)
                    {
                      GameUtil.notifyEngine(0, true);
                    }
                  }
                  return;
                }
                GameUtil.notifyEngine(0, true);
              }
          }
        }

        return;
      }

      this.paused = false;

      // Only a looping track is restarted; a one-shot sound is not replayed.
      if (GameUtil.lastTrackLoops)
        GameUtil.playSound(GameUtil.lastTrack, GameUtil.lastTrackLoops);
    }

    public void keyReleased(int keyCode)
    {
      // Releases are mapped like presses but go only to screen states. The menu, loading and
      // paused states ignore them, and the paused flag is not checked here.
      keyCode = mapKeyCode(keyCode, true);
      switch (currentState)
      {
      case STATE_START:
        startScreen.onKey(keyCode);
        return;
      case STATE_EGG_HOUSE:
        eggHouseScreen.onKey(keyCode);
        return;
      case STATE_GIFT_FORM:
        giftFormScreen.onKey(keyCode);
        return;
      case STATE_PICKER:
        pickerScreen.onKey(keyCode);
        return;
      case STATE_FLOATING:
        floatingScreen.onKey(keyCode);
        return;
      case STATE_PEAS:
        peasScreen.onKey(keyCode);
        return;
      case STATE_SURF:
        surfScreen.onKey(keyCode);
        return;
      case STATE_BRAKE:
        brakeScreen.onKey(keyCode);
        return;
      case STATE_MAGNETS:
        magnetsScreen.onKey(keyCode);
        return;
      case STATE_DANCE:
        danceScreen.onKey(keyCode);
        return;
      case STATE_BUBBLES:
        bubblesScreen.onKey(keyCode);
        return;
      case STATE_FISHING:
        fishingScreen.onKey(keyCode);
      }
    }

    protected boolean isRepaintNeeded(int x, int y)
    {
      return true;
    }

    public int mapKeyCode(int keyCode, boolean mapDigits)
    {
      // Negative codes are always translated. Digit codes 50, 52, 53, 54 and 56 map to the same
      // values as -1, -3, -5, -4 and -2, but only when mapDigits is true; for example, digit 2 and
      // code -1 both give 141. Any other code passes through unchanged.
      int ret = 0;
      switch (keyCode)
      {
      case -7:
        ret = 190;
        break;
      case -6:
        ret = 8;
        break;
      case -5:
      // 65541 is treated the same as -5.
      case 65541:
        ret = 131;
        break;
      case -4:
        ret = 145;
        break;
      case -3:
        ret = 142;
        break;
      case -2:
        ret = 146;
        break;
      case -1:
        ret = 141;
        break;
      default:
        if (mapDigits)
          switch (keyCode)
          {
          case 50:
            ret = 141;
            break;
          case 52:
            ret = 142;
            break;
          case 53:
            ret = 131;
            break;
          case 54:
            ret = 145;
            break;
          case 56:
            ret = 146;
            break;
          default:
            ret = keyCode;
          }
        else
          ret = keyCode;
      }
      return ret;
    }

    public static void tickFrame()
    {
      // A full frame step, callable anywhere through the static instance. It handles an interrupt,
      // updates effects, repaints and waits for the paint to finish, paces with waitFrame, then
      // bumps gameState and flushes pending work.
      instance.handlePendingAction();
      MissionScreen.updateEffects();
      instance.repaint();
      instance.serviceRepaints();
      instance.waitFrame();
      GameUtil.gameState += 1;
      GameUtil.flushPending();
    }

    public static void tickAndRender() {
      // Same steps as tickFrame but without waitFrame pacing. The paused screen uses it to redraw
      // without waiting.
      instance.handlePendingAction();
      MissionScreen.updateEffects();
      instance.repaint();
      instance.serviceRepaints();
      GameUtil.gameState += 1;
      GameUtil.flushPending();
    }

    public static void tickAndDelay(int millis) {
      // Paces one frame, then adds a fixed extra delay on top.
      tickFrame();
      sleepMillis(millis);
    }

    public static void sleepMillis(int millis) {
      try {
        Thread.sleep(millis);
      } catch (InterruptedException ex) {
        ex.printStackTrace();
      }
    }

    private void waitFrame()
    {
      // The frame period shrinks by 30 ms per unit of save counter 4; a count of 2 gives 170 - 60
      // = 110 ms. The loop sleeps in 25 ms steps until more than that has passed since the last
      // frame, so it always sleeps at least 25 ms.
      int delay = 170 - 30 * 
        GameUtil.SaveData.getCount(4);
      do
      {
        sleepMillis(25);
      }
      while (System.currentTimeMillis() - lastFrameTime <= delay);
      // Stamped after the wait, so the next period is measured from the end of this frame.
      lastFrameTime = System.currentTimeMillis();
    }

    void clearImages() {
      // Frees the menu images once the menu hands over to loading.
      this.menuImages = null;
      this.titleImage = null;
      this.flagImage = null;
      System.gc();
    }

    //游戏开始界面，闪动的Logo和G+
    public void drawMenuScreen(Graphics g)
    {
      System.out.println(new StringBuffer().append("m_nCurScreen===========").append(this.menuPhase).toString());
      try {
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      } catch (Exception ex) {
        System.out.println("tttt");
      }
      switch (this.menuPhase) {
      case STEP_ZERO:
          /* g.drawImage(titleImage, x, y, anchor) 
           * Draws the specified image by using the anchor point. it can be combined by using 
           * the constants TOP,LEFT,BOTTOM, RIGHT,HCENTER and VCENTER. x, y only means the point to draw, not the upper-left. 
           */
        g.drawImage(this.titleImage, this.screenOffsetX, 80, 3);
        g.drawImage(this.menuImages[0], this.screenOffsetX, this.screenOffsetY + 40, 17);  //HCENTER | TOP;  x, y表示要绘制的点（x,y），而不是左上角坐标。
        g.drawImage(this.flagImage, this.screenOffsetX, 320, 33);  //HCENTER | BOTTOM, 放置sndFlag图片
        break;
      case STEP_ONE:
        g.drawImage(this.menuImages[1], this.screenOffsetX, this.screenOffsetY, 3);
        switch (this.menuSubPhase) {
        case STEP_ZERO:
          // The three images sit left of the center, on it and right of it, with offsets taken
          // from image widths.
          g.drawImage(this.menuImages[2], this.screenOffsetX + 2 - this.menuImages[2].getWidth() - 4, this.screenOffsetY + 11, 3);
          g.drawImage(this.menuImages[3], this.screenOffsetX + 2, this.screenOffsetY + 3, 3);
          g.drawImage(this.menuImages[4], this.screenOffsetX + 2 + this.menuImages[4].getWidth() + 5, this.screenOffsetY + 3, 3);
          break;
        case STEP_ONE:
          g.drawImage(this.menuImages[(this.menuAnimIndices[0] + 7)], this.screenOffsetX - this.menuImages[2].getWidth() - 2, this.screenOffsetY + 12, 3);
          g.drawImage(this.menuImages[(this.menuAnimIndices[1] + 7)], this.screenOffsetX + 2, this.screenOffsetY + 12, 3);
          g.drawImage(this.menuImages[(this.menuAnimIndices[2] + 7)], this.screenOffsetX + this.menuImages[2].getWidth() + 6, this.screenOffsetY + 12, 3);
          break;
        case STEP_TWO:
          g.drawImage(this.menuImages[5], this.screenOffsetX - this.menuImages[2].getWidth() - 4, this.screenOffsetY + 11, 3);
          g.drawImage(this.menuImages[2], this.screenOffsetX + 5, this.screenOffsetY + 8, 3);
          g.drawImage(this.menuImages[6], this.screenOffsetX + this.menuImages[6].getWidth() + 6 + 2, this.screenOffsetY + 13, 3);
        }
      }

      switch (this.menuPhase) {
      case STEP_ZERO:
        // Once menuIntro is false, the phase moves to STEP_ONE after 20 frames.
        if (!this.menuIntro) {
          this.menuAnimFrame = (this.menuAnimFrame + 1) % 100;
          if (this.menuAnimFrame >= 20) {
            this.menuAnimFrame = 0;
            this.menuPhase = STEP_ONE;
          }
        }
        break;
      case STEP_ONE:
        {
        // The % 100 never wraps, because every sub-phase resets the count at 20.
        this.menuAnimFrame = (this.menuAnimFrame + 1) % 100;
        // Slot 0 advances from the first frame, slot 1 from the second and slot 2 from the third,
        // which staggers the three slots.
        if (this.menuAnimFrame >= 1) {
          this.menuAnimIndices[0] = (this.menuAnimIndices[0] + 1) % 3;
        }
        if (this.menuAnimFrame >= 2) {
          this.menuAnimIndices[1] = (this.menuAnimIndices[1] + 1) % 3;
        }
        if (this.menuAnimFrame >= 3) {
          this.menuAnimIndices[2] = (this.menuAnimIndices[2] + 1) % 3;
        }
        switch (this.menuSubPhase)
        {
        case STEP_ZERO:
          if (this.menuAnimFrame >= 20) {
            this.menuSubPhase = STEP_ONE;
            this.menuAnimFrame = 0;
          }
          sleepMillis(100);
          repaint();
          return;
        case STEP_ONE:
          if (this.menuAnimFrame >= 20) {
            this.menuSubPhase = STEP_TWO;
            this.menuAnimFrame = 0;
          }
          sleepMillis(100);
          repaint();
          return;
        case STEP_TWO:
          // After three 20-frame segments, at least 6 s at 100 ms per frame, the menu switches to
          // loading and frees its images.
          if (this.menuAnimFrame >= 20) {
            currentState = STATE_LOADING;
            clearImages();
          }
          sleepMillis(100);
          repaint();
          return;
        default:
          sleepMillis(100);
          repaint();
          return;
        }
      }
      }
      sleepMillis(100);
      repaint();
    }

    public void handleMenuKey(int keyCode)
    {
      // Acts on one press only. While menuIntro is true, code 190 or 8 ends the intro; any other
      // key is ignored.
      if (!this.menuIntro)
        return;
      switch (keyCode)
      {
      case 190:
      case 8:
        this.menuIntro = false;
        this.menuPhase = STEP_ONE;
        this.menuAnimFrame = 0;
        // Code 8 also records 1 in save counter 2 and starts the music. Code 190 records 0.
        if (keyCode == 8) {
          GameUtil.SaveData.setCount(2, 1);
          playMusic();
        }
        else {
          GameUtil.SaveData.setCount(2, 0);
          break;
        }
      }
    }

    public void playMusic() {
      // Creates and prefetches the player once and reuses it on later calls. Any failure,
      // including a missing resource, only prints a message.
      try {
        if (this.music == null) {
          this.music = Manager.createPlayer(getClass().getResourceAsStream("/G+.mid"), "audio/midi");
          this.music.prefetch();
        }
        this.music.start();
      } catch (Exception ex) {
        System.out.println("$$$$$$$$$没有载入G+.mid声音文件!$$$$$$$$$$$");
      }
    }

    //从分段资源文件中读取一组图片，每张图片前有两字节长度
    Image[] loadAnimation(String name) {
      // The first part begins with a two-byte big-endian image count; bytes 0x00 0x05 give 5
      // images. If a part runs out where an image's length should be, reading continues in the
      // next numbered part. It returns null if the first part is missing or any read fails.
      Image[] images = null;
      int count = 0;
      int part = 0;
      try {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(part).toString());
        if (in == null) {
          return images;
        }
        count = in.read() << 8 | in.read();
        images = new Image[count];
        for (int i = 0; i < count; i++) {
          int high = in.read();
          if (high == -1) {
            in.close();
            part++;
            in = getClass().getResourceAsStream(new StringBuffer().append(name).append(part).toString());
            high = in.read();
          }
          int size = high << 8 | in.read();
          byte[] bytes = new byte[size];
          // readFully either fills all size bytes or throws at the end of the stream, which sends
          // control to the catch and the null result.
          new DataInputStream(in).readFully(bytes, 0, size);
          images[i] = Image.createImage(bytes, 0, size);
          bytes = null;
        }
        in.close();
        in = null;
        System.gc();
        return images;
      } catch (Exception ex) {
        ex.printStackTrace();
        System.out.println(new StringBuffer().append(" ---- ").append(name).append("  -- Error").toString()); }
      return null;
    }

    //开始时候的loading序列
    void loadResources()
    {
      // Loads the menu assets that drawMenuScreen uses. Any failure is swallowed, leaving the
      // fields after it unset.
      try
      {
    	  //字体
        menuFontHeight = Font.getFont(0, 0, 8).getHeight();
        titleImage = Image.createImage("/title.png");
        menuImages = loadAnimation("G_Plus_Logo");
        if (menuIntro) {
          flagImage = Image.createImage("/sndFlag.png");
        }
        // Allocated last, so it is skipped if an earlier load throws.
        menuAnimIndices = new int[3];
      } catch (Exception ex) {
      }
    }

}
