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
	public static final int STATE_MENU = 104457;         
    public static final int STATE_LOADING = 145876;      
    public static final int STATE_START = 1000;         
    public static final int STATE_HELP = 2000;           
    public static final int STATE_ABOUT = 3000;         
    public static final int STATE_OPTIONS = 4000;
    public static final int STATE_LEVEL_SELECT = 10000;
    public static final int STATE_LEVEL_PLAY = 20000;
    public static final int STATE_PAUSE_MENU = 30000;
    public static final int STATE_RESULTS = 40000;
    public static final int STATE_SHOP = 50000;
    public static final int STATE_SCORE = 60000;
    public static final int STATE_BONUS = 70000;
    public static final int STATE_CREDITS = 80000;
    public static int currentState = 104457;  //当前游戏状态，STATE_MENU游戏开始菜单
    public MainScene startScreen;
    public GameScreen3 helpScreen;
    public GoldEggScreen aboutScreen;
    public MainFlowScreen optionsScreen;
    public Game game;
    public Image backBuffer;
    public Graphics backGraphics;   
    public static GameCanvas instance;
    public PngTransformer levelScreen;
    public SoundPlayer titleScreen;
    public PlayScene levelSelectScreen;
    public PlayScreen playScreen;
    public GameScene2 pauseScreen;
    public GameScreen resultsScreen;
    public ForestLevelScreen scoreScreen;
    public GameScene shopScreen;
    public GameScreen2 bonusScreen;
    public GameScene3 creditsScreen;
    public Vector pendingScreens = new Vector();
    static final int STATE_PAUSED = 90000;	//游戏暂停
    Font font;
    static int fontCharWidth, fontHeight;
    int frameCounter = 0;
    int frameDelay = 0;
    int tickCount = 0;
    boolean frameReady = true;
    Image[] logoImages = new Image[3];
    int logoIndex;
    int loadingPercent = 1;
    int previousState;	//暂停之前的状态，唯一作用就是在结束暂停后再赋给currentState
    public boolean paused = false;
    public static int frameTimer;
    // The state the main loop switches to before the next frame; 0 when none is asked for.
    public static int nextState;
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
    boolean menuIntro = true;
    int menuDelay = 20;
    Player music;
    //=============//
    //动画切换步骤//
    static final int STEP_ZERO = 0;
    static final int STEP_ONE = 1;
    static final int STEP_TWO = 2;
    int menuPhase;
    int menuSubPhase;
    //图片动画帧序号
    int[] menuAnimIndices;        
    int logoY = 80;

    /**
     * Screen size, clip size and font metrics are set before loadResources. The render thread
     * starts last so that all these fields exist when it runs.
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
      Font tmpFont = this.font;
      // Face 0, style 0 and size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
      this.font = Font.getFont(0, 0, 8);  //系统字体，普通样式，小号字 (FACE_SYSTEM, STYLE_PLAIN, SIZE_SMALL)
      fontCharWidth = this.font.stringWidth("啊");  //单个汉字的屏幕宽度
      fontHeight = this.font.getHeight();
      loadResources();
      GameUtil.SaveData.initAll();
      new Thread(this).start();
    }

    private void loadLevelData()
    {
      // If the file is missing, no screen gets its config.
      byte[] data = ResourceLoader.loadFile("/1561.txt");
      if (data == null) {
        return;
      }
      int[][] config = ResourceLoader.parseIntMatrix(data);
      this.levelSelectScreen.loadConfig(config);
      this.playScreen.readConfig(config);
      this.pauseScreen.loadConfig(config);
      this.resultsScreen.loadTables(config);
      this.scoreScreen.loadConfig(config);
      this.shopScreen.loadTables(config);
      this.bonusScreen.loadConfig(config);
      this.creditsScreen.loadConfig(config);
    }

    //帧计数器
    void updateFrameCounter() {
      this.tickCount += 1;
      if (this.tickCount > 2) {
        this.frameReady = true;
        this.tickCount = 0;
      }
    }

    public void run() {
      sleepMillis(60);
      MissionScreen.createInstance(backGraphics, GameUtil.screenWidth, GameUtil.screenHeight);
      while (true) {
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
          sleepMillis(100);
          repaint();
        }
        //退出标志置位时，结束MIDlet
        if (MainScene.exiting) {
          try {
            instance.game.platformRequest("  ");
          }
          catch (Exception ex)
          {
          }
          instance.game.destroyApp(true);
          instance.game.notifyDestroyed();
          MainScene.exiting = false;
        }
      }
    }

    void loadLogoImages()
    {
      for (int i = 0; i < this.logoImages.length; i++)
        try {
          this.logoImages[i] = Image.createImage(new StringBuffer().append("/logo/logo").append(i).append(".png").toString());
        } catch (IOException ex) {
          ex.printStackTrace();
        }
    }

    void releaseLogoImages()
    {
      for (int i = 0; i < this.logoImages.length; i++) {
        this.logoImages[i] = null;
      }
      this.logoImages = null;
      System.gc();
    }

    //初始化界面
    void initScreens()
    {
      this.levelScreen = new PngTransformer();
      this.titleScreen = new SoundPlayer();
      this.helpScreen = new GameScreen3();
      this.startScreen = new MainScene();
      this.aboutScreen = new GoldEggScreen();
      this.optionsScreen = new MainFlowScreen();
    }

    //创建关卡界面---map
    void createLevelScreen() {
      this.playScreen = new PlayScreen(0, 40000);
    }

    //读取第一个关卡信息
    void initFirstLevel()
    {
      // playScreen is queued even when the config file is missing, but then it is not configured.
      this.pendingScreens.addElement(this.playScreen);
      byte[] data = ResourceLoader.loadFile("/1561.txt");
      if (data == null) {
        return;
      }
      int[][] config = ResourceLoader.parseIntMatrix(data);
      this.playScreen.readConfig(config);
      this.startScreen.setFlags(0, 0, 0, 0);
    }

    void drawLoadingScreen(Graphics g)
    {
      g.setColor(0);
      g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      g.setColor(65280);
      g.drawRect(GameUtil.screenWidth / 2 - 51, GameUtil.screenHeight / 2 - 3, 102, 5);
      g.drawRect(GameUtil.screenWidth / 2 - 52, GameUtil.screenHeight / 2 - 4, 104, 7);
      g.setColor(16711680);
      // The bar is loadingPercent pixels wide inside the 100-pixel frame. At 101 it overruns by
      // one pixel, but that draw is the last one before the state changes.
      g.fillRect(GameUtil.screenWidth / 2 - 50, GameUtil.screenHeight / 2 - 1, this.loadingPercent, 2);
      g.setColor(0, 255, 255);
      g.drawString(new StringBuffer().append("加载中").append(this.loadingPercent).append("%").toString(), GameUtil.screenWidth / 2 - g.getFont().stringWidth(new StringBuffer().append("加载中").append(this.loadingPercent).append("%").toString()) / 2, GameUtil.screenHeight / 2 + 3 - this.fontHeight - 5, 0);
      // loadingPercent starts at 1 and grows by 4, so it takes the values 5, 9, …, 25, …, 49, …,
      // 81, …, 101. The stage checks below use ==, so changing the start value or the step makes
      // them never match.
      this.loadingPercent += 4;
      // The stages must run in this order. initFirstLevel uses the playScreen built at 49 and the
      // startScreen built at 25.
      if (this.loadingPercent == 25) {
    	  //初始化界面
        initScreens();
      } else if (this.loadingPercent == 49) {
    	  //创建关卡界面，加载playScreen
        createLevelScreen();
      } else if (this.loadingPercent == 81) { 
        initFirstLevel();
      } else if (this.loadingPercent >= 101) {
        currentState = STATE_START;
        GameUtil.notifyEngine(1, true);
      }
      sleepMillis(100);
      repaint();
    }

    private void renderState(Graphics g)
    {
      System.out.println(new StringBuffer().append("STATE==========").append(currentState).toString());
      g.setFont(this.font);
      if ((currentState == STATE_LEVEL_SELECT) || (currentState == STATE_LEVEL_PLAY) || (currentState == STATE_PAUSE_MENU) || (currentState == STATE_RESULTS) || (currentState == STATE_SHOP) || (currentState == STATE_SCORE) || (currentState == STATE_BONUS) || (currentState == STATE_CREDITS))
      {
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
      case STATE_HELP:
      //帮助界面
        helpScreen.paint(g);
        return;
      case STATE_ABOUT:
        aboutScreen.paint(g);
        return;
      case STATE_OPTIONS:
        optionsScreen.paint(g);
                return;
      case STATE_LEVEL_SELECT:
        levelSelectScreen.paint(g);
        return;
      case STATE_LEVEL_PLAY:
        scoreScreen.paint(g);
        return;
      case STATE_PAUSE_MENU:
        creditsScreen.paint(g);
        return;
      case STATE_RESULTS:
        playScreen.paint(g);
        return;
      case STATE_SHOP:
        shopScreen.paint(g);
        return;
      case STATE_SCORE:
        bonusScreen.paint(g);
        return;
      case STATE_BONUS:
        pauseScreen.paint(g);
        return;
      case STATE_CREDITS:
        resultsScreen.paint(g);
        return;
      case STATE_PAUSED:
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
      // Game.sceneIndex == 1 blocks this thread, polling every 500 ms, until another thread
      // changes it. The index is then cleared and the current screen reset.
      if (Game.sceneIndex > 0) {
        GameUtil.checkCollections();
        while (Game.sceneIndex == 1) {
          sleepMillis(500);
        }
        Game.sceneIndex = 0;
        switch (currentState)
        {
        case STATE_LEVEL_SELECT:
          levelSelectScreen.reset3();
          break;
        case STATE_LEVEL_PLAY:
          scoreScreen.clearPendingKey();
          break;
        case STATE_PAUSE_MENU:
          creditsScreen.restart();
          break;
        case STATE_RESULTS:
          playScreen.resetState();
          break;
      	}
      	System.gc();
      }
    }

    protected void hideNotify()
    {
      if ((currentState >= STATE_LEVEL_SELECT) && (currentState <= STATE_CREDITS))  //10000 ~ 80000
      {
        if (Scene.flags[0] == STATE_HELP)
        {
          Scene.flags[0] = STATE_PAUSE_MENU;
        }
      }
      // Only the menu owns the music Player. Other states stop the sound through titleScreen
      // instead.
      if (currentState == STATE_MENU) {	//104457
        try {
          this.music.stop();
          this.music.close();
          this.music = null;
        } catch (Exception ex) {
        }
      }
      else if (instance.titleScreen != null) {	// made at 25 % loading
        instance.titleScreen.stop();
      }
      // Save the interrupted state only once. A second hide while already paused must not
      // overwrite previousState with STATE_PAUSED, or resuming would return to the pause screen.
      if (currentState != STATE_PAUSED)
      {
        this.previousState = currentState;
        currentState = STATE_PAUSED;
      }
      this.paused = true;
    }

    protected void showNotify() {
      this.paused = false;
    }

    protected void paint(Graphics g) {
      // While paused, the back buffer is not copied, so only the border is drawn.
      if (!this.paused) {
        GraphicsHelper.drawImageAligned(g, this.backBuffer, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);  //3 = HCENTER | VCENTER
      }
      // The border uses a fixed 240x320 frame whatever the real screen size is.
      g.setColor(16777215);
      g.drawLine(0, 0, 240, 0);
      g.drawLine(0, 0, 0, 320);
      g.drawLine(239, 0, 239, 320);
      g.drawLine(0, 319, 240, 319);
    }

    public void keyPressed(int keyCode)
    {
      if (!this.paused) {
        // While Scene.flags[0] equals STATE_START, the raw digit 5 (code 53) is ignored unless the
        // game is paused.
        if ((Scene.flags[0] == STATE_START)
          && (keyCode == 53) && (currentState != STATE_PAUSED))
        {
          return;
        }
        frameTimer = keyCode;
        keyCode = mapKeyCode(keyCode, true);
        switch (currentState) {
        case STATE_MENU:
          handleMenuKey(keyCode);
          return;
        case STATE_START:
          startScreen.setState(keyCode);
          return;
        //帮助界面
        case STATE_HELP:
          helpScreen.setState(keyCode);
          return;
        case STATE_ABOUT:
          aboutScreen.setState(keyCode);
          return;
        case STATE_OPTIONS:
          optionsScreen.setState(keyCode);
          return;
        //关卡选择界面    
        case STATE_LEVEL_SELECT:
          levelSelectScreen.setState(keyCode);
          return;
        case STATE_LEVEL_PLAY:
          scoreScreen.setState(keyCode);
          return;
        case STATE_PAUSE_MENU:
          creditsScreen.setState(keyCode);
          return;
        case STATE_RESULTS:
          this.playScreen.setState(keyCode);
          return;
        case STATE_SHOP:
          shopScreen.setState(keyCode);
          return;
        case STATE_SCORE:
          bonusScreen.setState(keyCode);
          return;
        case STATE_BONUS:
          pauseScreen.setState(keyCode);
          return;
        case STATE_CREDITS:
          resultsScreen.setState(keyCode);
          return;
        //游戏暂停
        case STATE_PAUSED:
          // 131 is the mapped fire key: soft key -5, code 65541, or digit 5. Resuming restores the
          // state saved in hideNotify.
          if (keyCode == 131) {
            currentState = previousState;
            if ((currentState != STATE_MENU && currentState != STATE_LOADING) && currentState < STATE_PAUSED)
              {
                // In-game states only notify the engine when Scene.flags[0] is neither STATE_HELP
                // nor STATE_PAUSE_MENU. hideNotify turns STATE_HELP into STATE_PAUSE_MENU, so a
                // game paused from that flag stays quiet.
                if ((currentState >= STATE_LEVEL_SELECT) && (currentState <= STATE_CREDITS)) {
                  if (Scene.flags[0] != STATE_HELP)
                  {
                    if (Scene.flags[0] != STATE_PAUSE_MENU)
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

      if (GameUtil.soundEnabled)
        GameUtil.noopAction(GameUtil.scoreBonus, GameUtil.soundEnabled);
    }

    public void keyReleased(int keyCode)
    {
      keyCode = mapKeyCode(keyCode, true);
      switch (currentState)
      {
      case STATE_START:
        startScreen.onKey(keyCode);
        return;
      case STATE_HELP:
        helpScreen.onKey(keyCode);
        return;
      case STATE_ABOUT:
        aboutScreen.onKey(keyCode);
        return;
      case STATE_OPTIONS:
        optionsScreen.onKey(keyCode);
        return;
      case STATE_LEVEL_SELECT:
        levelSelectScreen.onKey(keyCode);
        return;
      case STATE_LEVEL_PLAY:
        scoreScreen.onKey(keyCode);
        return;
      case STATE_PAUSE_MENU:
        creditsScreen.onKey(keyCode);
        return;
      case STATE_RESULTS:
        playScreen.onKey(keyCode);
        return;
      case STATE_SHOP:
        shopScreen.onKey(keyCode);
        return;
      case STATE_SCORE:
        bonusScreen.onKey(keyCode);
        return;
      case STATE_BONUS:
        pauseScreen.onKey(keyCode);
        return;
      case STATE_CREDITS:
        resultsScreen.onKey(keyCode);
      }
    }

    protected boolean isRepaintNeeded(int x, int y)
    {
      return true;
    }

    /**
     * Translates device codes to the game's key values. Soft keys map to 190 and 8, fire to 131,
     * and the directions to 141, 146, 142 and 145. With mapDigits set, digits 2, 8, 4, 6 and 5 act
     * as the same directions and fire. Any other code passes through unchanged.
     */
    public int mapKeyCode(int keyCode, boolean mapDigits)
    {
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

    /**
     * One game frame: pending actions, effects, a synchronous repaint, pacing, then the state
     * counter and pending flush, in that order.
     */
    public static void tickFrame()
    {
      instance.handlePendingAction();
      MissionScreen.updateEffects();
      instance.repaint();
      instance.serviceRepaints();
      instance.waitFrame();
      GameUtil.gameState += 1;
      GameUtil.flushPending();
    }

    /**
     * Same as tickFrame but without waitFrame pacing. The paused screen uses it and does its own
     * 100 ms sleep.
     */
    public static void tickAndRender() {
      instance.handlePendingAction();
      MissionScreen.updateEffects();
      instance.repaint();
      instance.serviceRepaints();
      GameUtil.gameState += 1;
      GameUtil.flushPending();
    }

    public static void tickAndDelay(int frames) {
      tickFrame();
      sleepMillis(frames);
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
      // Frame period in milliseconds, lowered by 30 for each count in save slot 4. For example, a
      // count of 0 gives 170 ms and a count of 2 gives 110 ms.
      int delay = 170 - 30 * 
        GameUtil.SaveData.getCharCount(4);
      // This always sleeps at least once for 25 ms, then keeps polling until the period since the
      // last frame has passed. The effective step is therefore rounded up to a multiple of 25 ms.
      do
      {
        sleepMillis(25);
      }
      while (System.currentTimeMillis() - lastFrameTime <= delay);
      lastFrameTime = System.currentTimeMillis();
    }

    void clearImages() {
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
        g.drawImage(this.menuImages[STEP_ONE], this.screenOffsetX, this.screenOffsetY, 3);
        switch (this.menuSubPhase) {
        case STEP_ZERO:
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
        // Phase 0 waits until a soft key clears menuIntro. It then moves to phase 1 after 20
        // frames of about 100 ms each.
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
        // Each phase 1 frame advances the three animation indices through 0, 1, 2. The +7 in the
        // draw code selects images 7 to 9.
        this.menuAnimFrame = (this.menuAnimFrame + 1) % 100;
        if (this.menuAnimFrame >= 1) {
          this.menuAnimIndices[0] = (this.menuAnimIndices[0] + 1) % 3;
        }
        if (this.menuAnimFrame >= 2) {
          this.menuAnimIndices[1] = (this.menuAnimIndices[1] + 1) % 3;
        }
        if (this.menuAnimFrame >= 3) {
          this.menuAnimIndices[2] = (this.menuAnimIndices[2] + 1) % 3;
        }
        // Each sub-phase lasts 20 frames. The last one switches to loading and frees the menu
        // images, which must not be drawn afterwards.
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
      // Keys only count during the intro, and only the two soft keys are handled.
      if (!this.menuIntro)
        return;
      switch (keyCode)
      {
      case 190:
      case 8:
        this.menuIntro = false;
        this.menuPhase = STEP_ONE;
        this.menuAnimFrame = 0;
        // Code 8 is the mapped soft key -6. It records sound as on in save slot 2 and starts the
        // music; the other soft key records it as off.
        if (keyCode == 8) {
          GameUtil.SaveData.setCharCount(2, 1);
          playMusic();
        }
        else {
          GameUtil.SaveData.setCharCount(2, 0);
          break;
        }
      }
    }

    public void playMusic() {
      try {
        // The Player is created and prefetched once, then reused on later starts.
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
      Image[] images = null;
      int count = 0;
      int part = 0;
      try {
        InputStream in = getClass().getResourceAsStream(new StringBuffer().append("/").append(name).append(part).toString());
        if (in == null) {
          return images;
        }
        // The resource starts with a two-byte big-endian image count. For example, bytes 0x00 0x0C
        // give 12 images.
        count = in.read() << 8 | in.read();
        images = new Image[count];
        for (int i = 0; i < count; i++) {
          // Each image is preceded by its two-byte big-endian size. A -1 here means the current
          // part file has ended, and reading continues from the next numbered part.
          int high = in.read();
          if (high == -1) {
            in.close();
            part++;
            in = getClass().getResourceAsStream(new StringBuffer().append(name).append(part).toString());
            high = in.read();
          }
          // For example, size bytes 0x01 0x2C give 300 bytes of image data.
          int size = high << 8 | in.read();
          byte[] bytes = new byte[size];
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
      try
      {
    	  //字体
        menuFontHeight = Font.getFont(0, 0, 8).getHeight();
        titleImage = Image.createImage("/title.png");
        menuImages = loadAnimation("G_Plus_Logo");
        // The sound flag image is loaded only while the intro is still showing.
        if (menuIntro) {
          flagImage = Image.createImage("/sndFlag.png");
        }
        menuAnimIndices = new int[3];
      } catch (Exception ex) {
      }
    }

}
