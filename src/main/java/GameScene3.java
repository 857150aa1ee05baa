import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene3 extends Scene
{
  private int jumpSpeed;
  
  private int fallSpeed;
  
  private int groundY;
  
  private int sideSpeed;
  
  private int fallLimit;
  
  private int tallSize;
  
  private int scrollStep;
  
  private int spacing;
  
  private int[] singleSpawn;
  
  private int[] pairSpawn;
  
  private int[] tripleSpawn;
  
  private int[] spawnRate;
  
  private int[] eventTimes;
  
  private final int kindCount = 10;
  
  public final int kindNone = 0;
  
  private final int kindSingle = 1;
  
  private final int kindDouble = 2;
  
  private final int kindTriple = 3;
  
  private final int kindQuad = 4;
  
  private final int kindFive = 5;
  
  private final int kindSix = 6;
  
  private final int kindSeven = 7;
  
  private final int kindEight = 8;
  
  private final int kindNine = 9;
  
  private final int kindTen = 10;
  
  private final int kindEighteen = 18;
  
  // Slot of the player's table that holds the width of the track.
  private final int widthSlot = 34;
  
  Vector items2;
  
  private int[] cursorPos;
  
  private int[][] scatterOffsets = new int[][] { 
      {-73, -130}, {-72, -105}, {-70, -1}, {-75, 113}, {-65, 128}, {76, -128}, {60, -60}, {74, 70}, 
      {75, 83}, {72, 123}, {-79, -117}, {-70, 124}, {75, -55}, {79, 75} };
  
  private int[] slotX;
  
  public void loadConfig(int[][] paramArrayOfint) {
    this.jumpSpeed = GameUtil.firstValue(paramArrayOfint, 121);
    this.fallSpeed = GameUtil.firstValue(paramArrayOfint, 122);
    this.groundY = GameUtil.firstValue(paramArrayOfint, 123);
    this.sideSpeed = GameUtil.firstValue(paramArrayOfint, 124);
    this.fallLimit = GameUtil.firstValue(paramArrayOfint, 125);
    this.tallSize = GameUtil.firstValue(paramArrayOfint, 126);
    this.scrollStep = GameUtil.firstValue(paramArrayOfint, 127);
    this.spacing = GameUtil.firstValue(paramArrayOfint, 128);
    this.singleSpawn = GameUtil.rowAt(paramArrayOfint, 130);
    this.pairSpawn = GameUtil.rowAt(paramArrayOfint, 131);
    this.tripleSpawn = GameUtil.rowAt(paramArrayOfint, 132);
    this.spawnRate = GameUtil.rowAt(paramArrayOfint, 133);
    this.coinChance = GameUtil.firstValue(paramArrayOfint, 135);
    this.eggChance = GameUtil.firstValue(paramArrayOfint, 136);
    this.focusIndex = GameUtil.firstValue(paramArrayOfint, 137);
    this.anchor = GameUtil.firstValue(paramArrayOfint, 138);
    this.eventTimes = GameUtil.rowAt(paramArrayOfint, 139);
  }
  
  public GameScene3(int paramInt1, int paramInt2) {
    this.pageCount = paramInt1;
    this.caseIndex = paramInt2;
  }
  
  public void restart() {
    resetJumpFlag();
  }
  
  /**
   * Sets how far the player is pushed down per frame while hit. Character 9 uses 4 less than
   * groundY.
   */
  private int groundLevel() {
    return (this.table.get(0) == 9) ? (this.groundY - 4) : this.groundY;
  }
  
  public void paint(Graphics paramGraphics) {
    switch (Scene.flags[0]) {
      case 0:
        initGame();
        setFlags(200, 0, 0, 0);
        break;
      case 100:
        initGame();
        setFlags(400, 0, 0, 0);
        break;
      case 200:
        drawBackground(paramGraphics);
        drawPlayer(paramGraphics);
        drawHud(paramGraphics);
        if (Scene.flags[2] == 0) {
          drawMenu(paramGraphics, this.pageCount);
          drawIntro(paramGraphics, Scene.flags[3]++);
          GameCanvas.tickFrame();
        } else {
          setFlags(400, 0, 0, 0);
          initSlots();
        } 
        break;
      case 400:
        initSlots();
        setFlags(500, 0, 40, 0);
        break;
      case 444:
        paramGraphics.setColor(0);
        paramGraphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GraphicsHelper.drawImageById(paramGraphics, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
        GraphicsHelper.drawImageById(paramGraphics, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
        GraphicsHelper.drawImageById(paramGraphics, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
        GameUtil.drawSmallIcon(paramGraphics, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
        GameCanvas.tickFrame();
        break;
      case 500:
        drawBackground(paramGraphics);
        drawPlayer(paramGraphics);
        drawHud(paramGraphics);
        // flags[2] counts down while the choice is shown, from the 40 set on entering this state.
        // A result of 100 leaves levelSlot unchanged.
        int i = drawChoice(paramGraphics, Scene.flags[1], Scene.flags[2]--, (Scene.flags[3] != 0));
        if (i >= 0) {
          if (i != 100) {
            this.table.set(this.levelSlot, i);
          }
          setFlags(1000, 0, 0, 0);
        } 
        GameCanvas.tickFrame();
        break;
      case 1000:
        drawBackground(paramGraphics);
        drawItems(paramGraphics);
        drawPlayer(paramGraphics);
        drawHud(paramGraphics);
        boolean bool = animateIntro(paramGraphics);
        GameCanvas.tickFrame();
        if (bool)
          setFlags(2000, 0, 0, 0); 
        break;
      case 2000:
        updateFrame(paramGraphics);
        GameCanvas.tickFrame();
        checkCollisions();
        if (isLevelDone())
          setFlags(3000, 0, 0, 0); 
        break;
      case 3000:
        drawStage(paramGraphics);
        break;
      case 10000:
        saveProgress(this.pageCount);
        setFlags(100, 0, 0, 0);
        break;
      case 20000:
        saveProgress(this.pageCount);
        MenuScreen.showPicker();
        break;
      case 30000:
        drawBackground(paramGraphics);
        drawHud(paramGraphics);
        if (!MenuScreen.paintPauseMenu(paramGraphics))
          setFlags(2000, -1, -1, -1); 
        break;
      case 40000:
        saveProgress(this.pageCount);
        MenuScreen.showEggHouse();
        break;
    } 
  }
  
  public void setState(int paramInt) {
    switch (Scene.flags[0]) {
      case 200:
        if (paramInt == 8)
          if (Scene.flags[2] == 0)
            Scene.flags[2] = 1;  
        break;
      case 444:
        switch (paramInt) {
          case 190:
            Scene.flags[0] = 2000;
            break;
        } 
        break;
      case 500:
        setFlag(paramInt);
        break;
      case 2000:
        switch (paramInt) {
          case 142:
          case 145:
            setDirection(paramInt);
            break;
          case 190:
            Scene.flags[0] = 444;
            break;
          case 8:
            saveProgress(this.pageCount);
            setFlags(30000, -1, -1, -1);
            GameCanvas.instance.soundPlayer.reset();
            break;
        } 
        break;
      case 3000:
        if (Scene.flags[1] == 1500) {
          if (paramInt == 131)
            setFlags(-1, 2000, -1, -1); 
          break;
        } 
        if (Scene.flags[1] == 2000)
          switch (paramInt) {
            case 142:
            case 145:
              GameUtil.playSound(18, false);
              // Wraps the selection over three end-menu entries: 0 pauses, 1 restarts and 2 shows
              // the result.
              Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], (paramInt == 142) ? -1 : 1, 3);
              break;
            case 8:
            case 131:
              GameUtil.playSound(0, false);
              if (Scene.flags[3] == 0) {
                setFlags(40000, 0, 0, -1);
              } else if (Scene.flags[3] == 1) {
                setFlags(10000, 0, 0, -1);
              } else if (Scene.flags[3] == 2) {
                setFlags(20000, 0, 0, -1);
              } 
              break;
          }  
        break;
      case 30000:
        MenuScreen.onPauseMenuKey(paramInt);
        break;
    } 
  }
  
  /**
   * Releasing the key that matches the current facing stops the climb. Releasing the other key
   * does not.
   */
  public void onKey(int paramInt) {
    switch (Scene.flags[0]) {
      case 2000:
        switch (paramInt) {
          case 142:
            if (this.table.get(3) == 1)
              resetJumpFlag(); 
            break;
          case 145:
            if (this.table.get(3) == 0)
              resetJumpFlag(); 
            break;
        } 
        break;
    } 
  }
  
  /**
   * Key 142 faces left (direction 1) and key 145 faces right (direction 0). Either one sets the
   * climbing flag in slot 4.
   */
  public void setDirection(int paramInt) {
    switch (paramInt) {
      case 142:
        this.table.set(3, 1);
        this.table.set(4, 1);
        return;
      case 145:
        this.table.set(3, 0);
        this.table.set(4, 1);
        return;
    } 
  }
  
  public void resetJumpFlag() {
    this.table.set(4, 0);
  }
  
  public void updateFrame(Graphics paramGraphics) {
    updateItems();
    updatePlayerPhysics();
    updateDrops();
    if (!GameUtil.isPickerDemo())
      drawBackground(paramGraphics); 
    drawItems(paramGraphics);
    drawDrops(paramGraphics);
    drawPlayer(paramGraphics);
    drawHud(paramGraphics);
    if (GameUtil.frameCounter % 35 == 0)
      GameUtil.playSound(39, false); 
  }
  
  // Looping 70-frame demonstration of the left/right controls.
  public void drawIntro(Graphics paramGraphics, int paramInt) {
    // The demo cycle has three parts. Frames 0 to 19 show the right key and the figure rising
    // right. Frames 20 to 39 show the left key. Frames 40 to 69 show key labels and tips.
    // cursorPos is reset at frame 0, so the first call must pass a multiple of 70.
    int i = paramInt % 70;
    int j = GameUtil.screenHeight / 2 - 5;
    paramGraphics.setClip(GameUtil.screenWidth / 2 - 75, j - 50, 150, 100);
    if (i == 0)
      this.cursorPos = new int[] { GameUtil.screenWidth / 2, j + 40 }; 
    if (i < 40)
      GraphicsHelper.drawImageById(paramGraphics, 10, 1, GameUtil.screenWidth / 2, j - 40 + i * 2, 3); 
    if (i < 20) {
      if (i < 17) {
        this.cursorPos[0] = this.cursorPos[0] + 3;
        this.cursorPos[1] = this.cursorPos[1] - 1;
      } 
      GameCanvas.instance.pickerScreen.drawEffectFrame(paramGraphics, GameUtil.screenWidth / 2 - 60, j - 10, 142, false);
      GameCanvas.instance.pickerScreen.drawEffectFrame(paramGraphics, GameUtil.screenWidth / 2 - 30, j - 10, 145, (i < 17));
      drawCharacter(paramGraphics, 0, 0, this.cursorPos[0], this.cursorPos[1], 0, 1);
    } else if (i < 40) {
      if (i > 25) {
        this.cursorPos[0] = this.cursorPos[0] - 3;
        this.cursorPos[1] = this.cursorPos[1] - 1;
      } 
      GameCanvas.instance.pickerScreen.drawEffectFrame(paramGraphics, GameUtil.screenWidth / 2 - 60, j - 10, 142, true);
      GameCanvas.instance.pickerScreen.drawEffectFrame(paramGraphics, GameUtil.screenWidth / 2 - 30, j - 10, 145, false);
      drawCharacter(paramGraphics, 0, 1, this.cursorPos[0], this.cursorPos[1], 0, 1);
      if (i < 25)
        GraphicsHelper.drawImageCentered(paramGraphics, 3, 45, this.cursorPos[0], this.cursorPos[1] + 15, 2, 20); 
    } else {
      // paramInt % 70 / 10 is 4 or 5 in frames 40 to 59, so each key is highlighted for ten frames
      // in turn.
      GameCanvas.instance.pickerScreen.drawEffectFrame(paramGraphics, GameUtil.screenWidth / 2 - 60, j - 40, 142, (paramInt % 70 / 10 == 4));
      GameCanvas.instance.pickerScreen.drawEffectFrame(paramGraphics, GameUtil.screenWidth / 2 - 30, j - 40, 145, (paramInt % 70 / 10 == 5));
      GraphicsHelper.drawText(paramGraphics, GameUtil.getTipText(21), GameUtil.screenWidth / 2 - 10, j - 40, 6, 0);
      GraphicsHelper.drawText(paramGraphics, GameUtil.getTipText(22), GameUtil.screenWidth / 2 - 70, j - 10, 6, 0);
      GraphicsHelper.drawText(paramGraphics, GameUtil.getTipText(23), GameUtil.screenWidth / 2 - 70, j + 20, 6, 0);
    } 
    GraphicsHelper.resetClip(paramGraphics);
  }
  
  /**
   * Items and drops are cleared before initPlayer creates a new table. setCounter and the modeSlot
   * copy need that new table.
   */
  public void initGame() {
    clearPages();
    this.items = new Vector();
    this.items2 = new Vector();
    initPlayer();
    setCounter(this.table, modeSlot);
    idle();
    this.table.set(newSlot, this.table.get(modeSlot));
    reset();
  }
  
  /**
   * The player's hit box is lifted 12 above the sprite's y and widened by 10 on each side. Only
   * items not yet hit (field 1 at or below 0) count. A hit is recorded once per item, starts the
   * 8-frame knock-back and marks the item as dying.
   */
  private void checkCollisions() {
    int i = this.table.get(xSlot);
    int j = this.table.get(ySlot) - 12;
    for (int k = 0; k < this.items.size(); k++) {
      Scene.Counters counters = (Scene.Counters) this.items.elementAt(k);
      if (counters.get(1) <= 0) {
        int m = counters.get(xSlot);
        int n = counters.get(ySlot);
        int i1 = counters.get(7);
        int i2 = counters.get(8);
        if (Math.abs(i - m) <= i1 / 2 + 10 && Math.abs(j - n) <= i2 / 2 + 10) {
          this.table.set(9, 8);
          counters.set(1, 1);
          GameUtil.setPendingId(1000);
          GameUtil.playSound(29, false);
        } 
      } 
    } 
  }
  
  private void idle() {}
  
  /**
   * Outside the play state the frame counter is held back one frame each paint, so the scrolling
   * stripes stay still behind menus.
   */
  private void drawBackground(Graphics paramGraphics) {
    if (Scene.flags[0] != 2000)
      GameUtil.frameCounter--; 
    int i = 40;
    int j = this.table.get(charSlot);
    // The stripe offset mixes world scroll and time, each taken mod 40, so one tile row always
    // covers the gap.
    int k = j % i + GameUtil.frameCounter * 10 % i;
    int m = this.table.get(widthSlot) / 2;
    int n = this.table.get(modeSlot);
    GraphicsHelper.fillColorRect(paramGraphics, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, (n == 0) ? 4821759 : 2378154);
    for (int b = 0; b < GameUtil.screenHeight / i + 2; b++) {
      GraphicsHelper.drawImageById(paramGraphics, 10, (n == 0) ? 9 : 10, GameUtil.screenWidth / 2, k + b * i - 30, 10);
      GraphicsHelper.drawImageById(paramGraphics, 10, (n == 0) ? 9 : 10, GameUtil.screenWidth / 2, k + b * i - 30, 6);
    } 
    for (int b1 = 0; b1 < GameUtil.screenHeight / 140 + 2; b1++) {
      GraphicsHelper.drawImageById(paramGraphics, 12, 28 + n, GameUtil.screenWidth / 2 - m, -140 + j % 140 + b1 * 140, 24);
      GraphicsHelper.drawImageSafe(paramGraphics, 12, 28 + n, GameUtil.screenWidth / 2 + m, -140 + j % 140 + b1 * 140, 20, 1);
    } 
    if (n == 1)
      for (int b2 = 0; b2 < this.scatterOffsets.length; b2++) {
        int i1 = GameUtil.screenWidth / 2 + this.scatterOffsets[b2][0] + GameUtil.randomInt(2, false);
        int i2 = GameUtil.screenHeight / 2 + this.scatterOffsets[b2][1] + GameUtil.randomInt(2, false);
        if (b2 < 10) {
          GraphicsHelper.drawImageCentered(paramGraphics, 10, 6, i1, i2, 1, 7);
        } else {
          GraphicsHelper.drawImageCentered(paramGraphics, 10, 6, i1, i2, 0, 7);
        } 
      }  
  }
  
  private void updateCameraBounds() {
    if (GameUtil.screenWidth == 176) {
      this.table.set(widthSlot, GameUtil.screenWidth - 20);
    } else {
      this.table.set(widthSlot, GameUtil.screenWidth - 70);
    } 
  }
  
  private void initPlayer() {
    this.table = new Scene.Counters();
    this.table.set(0, GameUtil.SaveData.selectedChar);
    this.table.set(xSlot, GameUtil.screenWidth / 2);
    this.table.set(ySlot, GameUtil.screenHeight - GameUtil.screenHeight / 2);
    updateCameraBounds();
  }
  
  private void updatePlayerPhysics() {
    int i = this.table.get(4);
    int j = this.table.get(3);
    int k = this.table.get(9);
    int m = this.table.get(widthSlot) / 2;
    // While slot 9 is positive, the hit counter counts down each frame and the player is pushed
    // down by groundLevel() per frame. checkCollisions starts it at 8.
    if (k > 0) {
      this.table.add(9, -1);
      this.table.add(ySlot, groundLevel());
    } else if (i > 0) {
      this.table.add(ySlot, -this.jumpSpeed);
      this.table.add(xSlot, (j == 0) ? this.sideSpeed : -this.sideSpeed);
    } else if (!GameUtil.isPickerDemo()) {
      this.table.add(ySlot, this.fallSpeed);
    } 
    int n = this.table.get(xSlot);
    int i1 = this.table.get(ySlot);
    // Clamps x to the track, which is widthSlot wide and centred on the screen.
    if (n < GameUtil.screenWidth / 2 - m) {
      this.table.set(xSlot, GameUtil.screenWidth / 2 - m);
    } else if (n > GameUtil.screenWidth / 2 + m) {
      this.table.set(xSlot, GameUtil.screenWidth / 2 + m);
    } 
    // Falling below the bottom edge sets table slot 1 to 100, which isLevelDone treats as the end
    // of the run.
    if (i1 > GameUtil.screenHeight) {
      this.table.set(1, 100);
    } else if (i1 < GameUtil.screenHeight / 2) {
      // Keep the player at mid-screen and scroll the world instead.
      int i2 = i1 - GameUtil.screenHeight / 2;
      this.table.set(ySlot, GameUtil.screenHeight / 2);
      this.table.add(charSlot, -i2);
      for (int b = 0; b < this.items.size(); b++) {
        Scene.Counters counters = (Scene.Counters) this.items.elementAt(b);
        counters.add(ySlot, -i2);
      } 
    } 
    scrollWorld();
  }
  
  /**
   * Awards scrollStep points for each full spacing of world scroll since the last award. Slot 18
   * is only advanced by the spacings awarded, so partial distance carries over. For example, with
   * spacing 50 and 120 units scrolled, two awards are made and the 20 left over count toward the
   * next.
   */
  private void scrollWorld() {
    int i = this.table.get(18);
    int j = this.table.get(charSlot);
    // A spacing of zero would throw ArithmeticException here, so the config row must hold a
    // nonzero value.
    int k = (j - i) / this.spacing;
    if (k > 0) {
      setScore(k * this.scrollStep);
      this.table.set(18, i + k * this.spacing);
    } 
  }
  
  /**
   * While hit, the player is skipped on even frames to make a blink. computeSlots runs on every
   * draw so the lanes follow any width change.
   */
  public void drawPlayer(Graphics paramGraphics) {
    if (this.table.get(9) > 0 && GameUtil.frameCounter % 2 == 0)
      return; 
    int i = this.table.get(4);
    int j = this.table.get(xSlot);
    int k = this.table.get(ySlot);
    int m = (this.table.get(3) == 0) ? -5 : 5;
    int n = this.table.get(0);
    int i1 = this.table.get(3);
    if (this.table.get(9) > 0) {
      GameUtil.drawChar(paramGraphics, n, 4, i1, j, k);
    } else if (i > 0) {
      GameUtil.drawChar(paramGraphics, n, 20, i1, j, k);
    } else {
      GameUtil.drawChar(paramGraphics, n, 0, i1, j, k);
    } 
    if (i > 0) {
      Image image = GraphicsHelper.getImage(12, 25, (i1 == 0) ? 0 : 1);
      if (i1 == 0) {
        GraphicsHelper.drawImageWithClip(paramGraphics, image, j - m, k - 7, 24, GameUtil.frameCounter % 3, 50);
      } else {
        GraphicsHelper.drawImageWithClip(paramGraphics, image, j - m, k - 7, 20, GameUtil.frameCounter % 3, 50);
      } 
    } 
    Image image1 = GraphicsHelper.getImage(12, 24, (i1 == 0) ? 0 : 1);
    GraphicsHelper.drawImageWithClip(paramGraphics, image1, j + m, k - 10, 17, GameUtil.frameCounter % 3, 30);
    computeSlots();
  }
  
  private void drawCharacter(Graphics paramGraphics, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6) {
    int i = (paramInt2 == 0) ? -5 : 5;
    if (paramInt5 > 0) {
      GameUtil.drawChar(paramGraphics, paramInt1, 4, paramInt2, paramInt3, paramInt4);
    } else if (paramInt6 > 0) {
      GameUtil.drawChar(paramGraphics, paramInt1, 20, paramInt2, paramInt3, paramInt4);
    } else {
      GameUtil.drawChar(paramGraphics, paramInt1, 0, paramInt2, paramInt3, paramInt4);
    } 
    if (paramInt6 > 0) {
      Image image = GraphicsHelper.getImage(12, 25, (paramInt2 == 0) ? 0 : 1);
      if (paramInt2 == 0) {
        GraphicsHelper.drawImageWithClip(paramGraphics, image, paramInt3 - i, paramInt4 - 7, 24, GameUtil.frameCounter % 3, 50);
      } else {
        GraphicsHelper.drawImageWithClip(paramGraphics, image, paramInt3 - i, paramInt4 - 7, 20, GameUtil.frameCounter % 3, 50);
      } 
    } 
    Image image1 = GraphicsHelper.getImage(12, 24, (paramInt2 == 0) ? 0 : 1);
    GraphicsHelper.drawImageWithClip(paramGraphics, image1, paramInt3 + i, paramInt4 - 10, 17, GameUtil.frameCounter % 3, 30);
  }
  
  // Horizontal spawn lanes across the track, each half an item image wide.
  private void computeSlots() {
    int i = this.table.get(widthSlot);
    int j = GraphicsHelper.getImage(10, 1, 0).getWidth() / 2;
    // If the image were more than twice the track width, k would be 0. spawnItem would then ask
    // randomInt for a value below 0 and index an empty array.
    int k = i / j;
    this.slotX = new int[k];
    for (int b = 0; b < this.slotX.length; b++) {
      if (k % 2 == 0) {
        this.slotX[b] = GameUtil.screenWidth / 2 + j / 2 - k * j / 2 + b * j;
      } else {
        this.slotX[b] = GameUtil.screenWidth / 2 - k / 2 * j + b * j;
      } 
    } 
  }
  
  /**
   * The first parameter is the item kind and the second is a horizontal speed, which only kind 2
   * uses. Each item's own fields hold its fall speed (6), its hit box width and height (7, 8), its
   * age (10), its direction (3) and its dying counter (1).
   */
  public void spawnItem(int paramInt1, int paramInt2) {
    if (this.slotX == null)
      computeSlots(); 
    int i = randomNotEqual(this.table.get(0));
    Scene.Counters counters = new Scene.Counters();
    counters.set(2, paramInt1);
    int j = GameUtil.randomInt(this.slotX.length, true);
    counters.set(xSlot, this.slotX[j]);
    counters.set(ySlot, -10);
    // In night mode, every item is placed 150 above the player, left or right of centre, and
    // behaves as kind 0. The original kind is still stored in field 2 and selects the sprite.
    if (GameUtil.isPickerDemo())
      if (paramInt1 == 0) {
        paramInt1 = 0;
        counters.set(xSlot, GameUtil.screenWidth / 2 - 30);
        counters.set(ySlot, this.table.get(ySlot) - 150);
      } else {
        paramInt1 = 0;
        counters.set(xSlot, GameUtil.screenWidth / 2 + 30);
        counters.set(ySlot, this.table.get(ySlot) - 150);
      }  
    switch (paramInt1) {
      case 0:
        counters.set(6, this.fallLimit);
        counters.set(7, 30);
        counters.set(8, 20);
        break;
      case 1:
        counters.set(6, this.tallSize);
        counters.set(7, 30);
        counters.set(8, 20);
        break;
      case 2:
        counters.set(6, this.fallLimit);
        counters.set(5, paramInt2);
        counters.set(0, i);
        counters.set(7, 25);
        counters.set(8, 25);
        counters.set(3, GameUtil.randomInt(10, true) % 2);
        break;
      case 3:
        // Kind 3 starts higher up and falls at one and a half times tallSize. drawItems shows a
        // warning for its first four frames of age.
        counters.set(ySlot, -40);
        counters.set(6, this.tallSize + this.tallSize / 2);
        counters.set(0, i);
        counters.set(7, 25);
        counters.set(8, 25);
        break;
    } 
    this.items.addElement(counters);
  }
  
  /**
   * An empty list always gets a plain item. Otherwise a new item waits until the newest one is old
   * enough. The gap shrinks by one frame per 500 score, and at 5000 or more there is no wait.
   */
  private void spawnRandom() {
    if (this.items.size() == 0) {
      spawnItem(0, 0);
      return;
    } 
    int i = computeScore(true);
    Scene.Counters counters = (Scene.Counters) this.items.lastElement();
    if (counters.get(10) < 10 - i / 500)
      return; 
    int j = GameUtil.randomInt(1000, true);
    // Each row is a score threshold, a base chance out of 1000, and a score divisor that raises
    // the chance. The divisor must be nonzero. Tiers are tried from hardest to easiest.
    if (i > this.tripleSpawn[0] && j < this.tripleSpawn[1] + i / this.tripleSpawn[2]) {
      spawnItem(3, 0);
    } else if (i > this.pairSpawn[0] && j < this.pairSpawn[1] + i / this.pairSpawn[2]) {
      spawnItem(2, GameUtil.randomInt(5, true));
    } else if (i > this.singleSpawn[0] && j < this.singleSpawn[1] + i / this.singleSpawn[2]) {
      spawnItem(1, 0);
    } else {
      spawnItem(0, 0);
    } 
  }
  
  /**
   * Removal steps b back after removeElementAt, so the element that shifts into place is not
   * skipped.
   */
  private void updateItems() {
    int i = computeScore(true);
    for (int b = 0; b < this.items.size(); b++) {
      Scene.Counters counters = (Scene.Counters) this.items.elementAt(b);
      counters.add(10, 1);
      if (counters.get(1) >= 100) {
        this.items.removeElementAt(b);
        b--;
      } 
    } 
    // The cap on live items grows by one for each spawnRate[1] points of score. spawnRate[1] must
    // not be zero.
    int j = this.spawnRate[0] + i / this.spawnRate[1];
    if (!GameUtil.isPickerDemo() && this.items.size() < j)
      spawnRandom(); 
    int k = (GameUtil.screenWidth - this.table.get(widthSlot)) / 2;
    int m;
    for (m = 0; m < this.items.size(); m++) {
      Scene.Counters counters = (Scene.Counters) this.items.elementAt(m);
      int n = counters.get(xSlot);
      int i1 = counters.get(ySlot);
      int i2 = counters.get(3);
      int i3 = counters.get(1);
      counters.add(ySlot, counters.get(6));
      counters.add(xSlot, (i2 == 0) ? counters.get(5) : -counters.get(5));
      // An item that goes past either track edge turns back. The test uses its position from
      // before this frame's move.
      if (n < k) {
        counters.set(3, 0);
      } else if (n > GameUtil.screenWidth - k) {
        counters.set(3, 1);
      } 
      // An item past the bottom, or more than five frames into being hit, is marked 100 and
      // removed on the next update.
      if (i1 > GameUtil.screenHeight + 10 || i3 > 5)
        counters.set(1, 100); 
      if (i3 > 0)
        counters.add(1, 1); 
    } 
  }
  
  private void drawItems(Graphics paramGraphics) {
    int i = this.table.get(xSlot);
    for (int b = 0; b < this.items.size(); b++) {
      Scene.Counters counters = (Scene.Counters) this.items.elementAt(b);
      int j = counters.get(10);
      int k = counters.get(xSlot);
      int m = counters.get(ySlot);
      int n = counters.get(2);
      int i1 = counters.get(0);
      int i2 = counters.get(1);
      if (i2 < 100) {
        if (i2 > 0)
          paramGraphics.setColor(200 - i2 * 20); 
        switch (n) {
          case 0:
            GraphicsHelper.drawImageById(paramGraphics, 10, 1, k, m, 3);
            break;
          case 1:
            GraphicsHelper.drawImageById(paramGraphics, 10, 1, k, m, 3);
            break;
          case 2:
            GameUtil.drawChar(paramGraphics, i1, 7, (i > k) ? 0 : 1, k, m);
            GraphicsHelper.drawImageCentered(paramGraphics, 10, 3, k, m - 10, GameUtil.frameCounter % 2, 25);
            break;
          case 3:
            if (j < 4) {
              GameUtil.drawChar(paramGraphics, i1, 7, (i > k) ? 0 : 1, k, 80 - j * 15);
              GraphicsHelper.drawImageCentered(paramGraphics, 10, 5, k, 60, j - 1, 60);
              break;
            } 
            GameUtil.drawChar(paramGraphics, i1, 7, (i > k) ? 0 : 1, k, m);
            break;
        } 
        if (i2 > 0)
          GraphicsHelper.setWhite(paramGraphics); 
      } 
    } 
  }
  
  private void spawnDrop(int paramInt) {
    Scene.Counters counters = new Scene.Counters();
    counters.set(2, paramInt);
    counters.set(xSlot, 60 + GameUtil.randomInt(GameUtil.screenWidth - 120, true));
    counters.set(ySlot, -20);
    this.items2.addElement(counters);
  }
  
  /**
   * Two kinds of pickup drop according to eventTimes. Kind 10 adds to heightSlot and the other
   * kind adds to depthSlot. A caught drop begins its fade counter. Any drop at 100 or below the
   * screen is removed, with b stepped back to match.
   */
  private void updateDrops() {
    if (GameUtil.isPickerDemo())
      return; 
    if (canAfford(0, this.coinChance, this.eventTimes))
      spawnDrop(10); 
    if (canAfford(1, this.eggChance, this.eventTimes))
      spawnDrop(11); 
    int i = this.table.get(xSlot);
    int j = this.table.get(ySlot);
    for (int b = 0; b < this.items2.size(); b++) {
      Scene.Counters counters = (Scene.Counters) this.items2.elementAt(b);
      int k = counters.get(xSlot);
      int m = counters.get(ySlot);
      int n = counters.get(1);
      if (n < 100 && m <= GameUtil.screenHeight + 10) {
        if (n > 0) {
          counters.add(1, 1);
        } else if (Math.abs(i - k) <= 20 && Math.abs(j - m) <= 20) {
          if (counters.get(2) == 10) {
            this.table.add(heightSlot, 1);
            GameUtil.playSound(17, false);
            resetPhase();
          } else {
            this.table.add(depthSlot, 1);
            GameUtil.playSound(24, false);
            resetPhase();
          } 
          counters.set(1, 1);
          // n here is the field value read before the catch, which is 0 at that point, so this
          // test does not use the value just set.
          if (n == 10)
            counters.set(1, 100); 
        } else {
          counters.add(ySlot, this.fallLimit);
        } 
      } else {
        this.items2.removeElementAt(b);
        b--;
      } 
    } 
  }
  
  private void drawDrops(Graphics paramGraphics) {
    for (int b = 0; b < this.items2.size(); b++) {
      Scene.Counters counters = (Scene.Counters) this.items2.elementAt(b);
      int i = counters.get(xSlot);
      int j = counters.get(ySlot);
      int k = counters.get(1);
      int m = (counters.get(2) == 10) ? 0 : 1;
      if (k != 0)
        counters.add(limitSlot, 1); 
      GameUtil.drawIcon(paramGraphics, i, j, m, 33, counters.get(limitSlot));
    } 
  }
  
  private boolean isLevelDone() {
    if (this.table.get(1) >= 100) {
      GameUtil.setPendingId(1000);
      return true;
    } 
    return false;
  }
  
  private void drawStage(Graphics paramGraphics) {
    int i = computeScore(true);
    int j = this.table.get(heightSlot);
    int k = this.table.get(depthSlot);
    int m = this.table.get(0);
    switch (Scene.flags[1]) {
      case 0:
        drawBackground(paramGraphics);
        drawItems(paramGraphics);
        drawHud(paramGraphics);
        if (drawBar(paramGraphics, Scene.flags[3]++, m))
          setFlags(-1, 1000, 0, 0); 
        GameCanvas.tickFrame();
        break;
      case 1500:
        drawBackground(paramGraphics);
        drawNightOpened(paramGraphics);
        GameCanvas.tickFrame();
        break;
      case 1000:
        drawBackground(paramGraphics);
        drawItems(paramGraphics);
        drawHud(paramGraphics);
        if (animateFlyIn(paramGraphics)) {
          setFlags(-1, 2000, 0, 1);
          // The first score of 1000 on this page, with the play count at 10 or less, sets the
          // count to 11 and shows the title panel before the settings panel.
          if (i >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
            GameUtil.SaveData.gameCounts[this.pageCount] = 11;
            GameUtil.SaveData.saveGameCounts();
            setFlags(-1, 1500, 0, 1);
          } 
          finishLevel();
        } 
        break;
      case 2000:
        drawBackground(paramGraphics);
        MenuScreen.drawResultsPanel(paramGraphics, this.pageCount, i, j, k, this.table.get(levelSlot), Scene.flags[3]);
        GameCanvas.tickFrame();
        break;
    } 
  }
  
  private void finishLevel() {
    GameUtil.SaveData.addCount(10, computeScore(true));
    if (GameUtil.SaveData.nightMode == 1 && 
      this.table.get(levelSlot) == 0) {
      Scene.nightRounds++;
      if (Scene.nightRounds >= 3)
        MissionScreen.completeTask(10); 
    } 
  }
  
  private void saveProgress(int paramInt) {
    updateBest(paramInt, computeScore(true), this.table.get(heightSlot), this.table.get(depthSlot));
  }
  
  private void drawHud(Graphics paramGraphics) {
    if (!GameUtil.isPickerDemo()) {
      int i = this.table.get(balanceSlot);
      int j = this.table.get(lengthSlot);
      // The hit marker needs both coordinates to be nonzero. It is cleared once limitSlot passes 5.
      if (i != 0 && j != 0) {
        GraphicsHelper.drawImageById(paramGraphics, 3, 14, i, j, 3);
        if (this.table.add(limitSlot, 1) > 5) {
          this.table.set(balanceSlot, 0);
          this.table.set(lengthSlot, 0);
        } 
      } 
    } 
    switch (this.table.get(newSlot)) {
      case 1:
        if (Scene.flags[0] < 3000)
          drawBox(paramGraphics, this.table.get(xSlot), this.table.get(ySlot), true, 15); 
        break;
    } 
    if (!GameUtil.isPickerDemo())
      drawScore(paramGraphics, true, this.pageCount); 
  }
}
