/*
 * Runs one round of a vertical climbing game as a Scene. paint and the two key handlers branch on
 * Scene.flags[0], which moves from setup through an intro, a choice screen and an entry animation
 * into play, then to a results stage and the exits. In play, each frame updateFrame moves the
 * falling items, then the player kept in this.table, then the pickup drops, and draws them all;
 * checkCollisions and isLevelDone run after that. Holding a side key moves the player up and
 * sideways, otherwise the player sinks, and a hit starts a short push down. Rising past mid-screen
 * scrolls the world instead and earns points, and the round ends once the player falls below the
 * screen.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene3 extends Scene
{
  /**
   * Upward movement per frame while the climbing flag in slot 4 is set.
   */
  private int climbSpeed;
  
  /**
   * Downward movement per frame when the player is neither hit nor climbing; the picker demo skips
   * it.
   */
  private int sinkSpeed;
  
  /**
   * Base push-down per frame while the hit counter runs; knockBackSpeed adjusts it per character.
   */
  private int knockBack;
  
  /**
   * Sideways step per climbing frame: added to x when facing is 0, subtracted when facing is 1.
   */
  private int sideSpeed;
  
  /**
   * Fall speed for kind 0 and kind 2 items and for every drop.
   */
  private int itemFallSpeed;
  
  /**
   * Fall speed for kind 1 items; kind 3 items fall at one and a half times this.
   */
  private int fastFallSpeed;
  
  /**
   * Points given for each stepLength of scroll in awardScroll.
   */
  private int stepPoints;
  
  /**
   * Scroll distance per award; it is used as a divisor, so it must be nonzero.
   */
  private int stepLength;
  
  /**
   * Like kind2Rates and kind3Rates: [0] is a score threshold, [1] a base roll and [2] a score
   * divisor, used by spawnRandom.
   */
  private int[] kind1Rates;
  
  private int[] kind2Rates;
  
  private int[] kind3Rates;
  
  /**
   * [0] is the base number of live items and [1] the points needed for each extra item.
   */
  private int[] itemCap;
  
  /**
   * Passed to canAfford with coinChance or eggChance; each frame this decides whether a drop of
   * kind 10 or kind 11 spawns.
   */
  private int[] pickupDeltas;
  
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
  
  /**
   * Live pickup drops. Each holds its kind (10 or 11) in slot 2, a position, a fade counter in
   * slot 1 and an icon frame in limitSlot.
   */
  Vector drops;
  
  /**
   * Demo figure position as {x, y}. drawIntro recreates it at step 0 and moves it during the
   * cycle.
   */
  private int[] demoPos;
  
  /**
   * Offsets from the screen centre for the fourteen mode 1 decorations. The first ten are drawn
   * with argument 1 and the last four with 0, and each is jittered by randomInt(2) on every draw.
   */
  private int[][] scatterOffsets = new int[][] { 
      {-73, -130}, {-72, -105}, {-70, -1}, {-75, 113}, {-65, 128}, {76, -128}, {60, -60}, {74, 70}, 
      {75, 83}, {72, 123}, {-79, -117}, {-70, 124}, {75, -55}, {79, 75} };
  
  /**
   * Centre x of each spawn lane, rebuilt by computeSlots; spawnItem picks one lane at random.
   */
  private int[] slotX;
  
  /**
   * Copies tuning values from the config table, single values by firstValue and whole rows by
   * rowAt. It must run before play, because awardScroll, updateItems and spawnRandom divide by
   * values loaded here.
   */
  public void loadConfig(int[][] data) {
    this.climbSpeed = GameUtil.firstValue(data, 121);
    this.sinkSpeed = GameUtil.firstValue(data, 122);
    this.knockBack = GameUtil.firstValue(data, 123);
    this.sideSpeed = GameUtil.firstValue(data, 124);
    this.itemFallSpeed = GameUtil.firstValue(data, 125);
    this.fastFallSpeed = GameUtil.firstValue(data, 126);
    this.stepPoints = GameUtil.firstValue(data, 127);
    this.stepLength = GameUtil.firstValue(data, 128);
    this.kind1Rates = GameUtil.rowAt(data, 130);
    this.kind2Rates = GameUtil.rowAt(data, 131);
    this.kind3Rates = GameUtil.rowAt(data, 132);
    this.itemCap = GameUtil.rowAt(data, 133);
    this.coinChance = GameUtil.firstValue(data, 135);
    this.eggChance = GameUtil.firstValue(data, 136);
    this.focusIndex = GameUtil.firstValue(data, 137);
    this.anchor = GameUtil.firstValue(data, 138);
    this.pickupDeltas = GameUtil.rowAt(data, 139);
  }
  
  /**
   * Only stores the page and case index. The player table and the item and drop lists are built
   * later, when paint reaches initGame.
   */
  public GameScene3(int pageCount, int caseIndex) {
    this.pageCount = pageCount;
    this.caseIndex = caseIndex;
  }
  
  /**
   * Clears only the climbing flag; position, items and score are kept.
   */
  public void restart() {
    stopClimb();
  }
  
  /**
   * Sets how far the player is pushed down per frame while hit. Character 9 uses 4 less than
   * knockBack.
   */
  private int knockBackSpeed() {
    // With knockBack 10, character 9 is pushed down 6 per frame and every other character 10.
    return (this.table.get(0) == 9) ? (this.knockBack - 4) : this.knockBack;
  }
  
  /**
   * Each call draws one frame of the state held in Scene.flags[0] and may switch state through
   * setFlags. The second argument of setFlags lands in flags[1], as the result-stage checks show.
   */
  public void paint(Graphics g) {
    switch (Scene.flags[0]) {
      // A fresh start builds the round and goes to the intro at 200; state 100, reached after a
      // retry, does the same but skips the intro.
      case 0:
        initGame();
        setFlags(200, 0, 0, 0);
        break;
      case 100:
        initGame();
        setFlags(400, 0, 0, 0);
        break;
      // The intro repeats drawIntro with flags[3] as its tick until setState sets flags[2] on key
      // 8. flags[3] starts at 0, which meets drawIntro's need for a first tick that is a multiple
      // of 70.
      case 200:
        drawBackground(g);
        drawPlayer(g);
        drawHud(g);
        if (Scene.flags[2] == 0) {
          drawMenu(g, this.pageCount);
          drawIntro(g, Scene.flags[3]++);
          GameCanvas.tickFrame();
        } else {
          setFlags(400, 0, 0, 0);
          initSlots();
        } 
        break;
      case 400:
        initSlots();
        // Opens the choice screen with 40 in flags[2], which drawChoice receives and counts down
        // by one on each frame.
        setFlags(500, 0, 40, 0);
        break;
      // Shows a black screen with images at the centre and the lower-right corner. Nothing is
      // updated here, so play stays frozen until key 190 returns to 2000.
      case 444:
        g.setColor(0);
        g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
        GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
        GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
        GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
        GameCanvas.tickFrame();
        break;
      case 500:
        drawBackground(g);
        drawPlayer(g);
        drawHud(g);
        // A negative result means no choice yet. A result of 100 leaves levelSlot as it is; any
        // other value is stored there before the entry animation at 1000.
        int choice = drawChoice(g, Scene.flags[1], Scene.flags[2]--, (Scene.flags[3] != 0));
        if (choice >= 0) {
          if (choice != 100) {
            this.table.set(this.levelSlot, choice);
          }
          setFlags(1000, 0, 0, 0);
        } 
        GameCanvas.tickFrame();
        break;
      case 1000:
        drawBackground(g);
        drawItems(g);
        drawPlayer(g);
        drawHud(g);
        // animateIntro returns true once the entry animation has finished, and only then does play
        // start.
        boolean introDone = animateIntro(g);
        GameCanvas.tickFrame();
        if (introDone)
          setFlags(2000, 0, 0, 0); 
        break;
      // Collisions are tested after the update, so they use this frame's positions. State 3000
      // follows once slot 1 of the table reaches 100.
      case 2000:
        updateFrame(g);
        GameCanvas.tickFrame();
        checkCollisions();
        if (isLevelDone())
          setFlags(3000, 0, 0, 0); 
        break;
      case 3000:
        drawStage(g);
        break;
      // Retry records the best results, then rebuilds the round through state 100.
      case 10000:
        saveProgress(this.pageCount);
        setFlags(100, 0, 0, 0);
        break;
      // Saves the best results before the picker takes over; state 40000 below does the same for
      // the egg house.
      case 20000:
        saveProgress(this.pageCount);
        MenuScreen.showPicker();
        break;
      // Pause menu: when paintPauseMenu returns false, play resumes at 2000 with -1 for the other
      // flags, as the pause key did on entry.
      case 30000:
        drawBackground(g);
        drawHud(g);
        if (!MenuScreen.paintPauseMenu(g))
          setFlags(2000, -1, -1, -1); 
        break;
      case 40000:
        saveProgress(this.pageCount);
        MenuScreen.showEggHouse();
        break;
    } 
  }
  
  /**
   * Handles a key press for the current state. In play, keys 142 and 145 start climbing, 190
   * freezes into state 444 and 8 saves and opens the pause menu.
   */
  public void setState(int key) {
    switch (Scene.flags[0]) {
      // Key 8 ends the intro only once; on its next frame paint moves to 400.
      case 200:
        if (key == 8)
          if (Scene.flags[2] == 0)
            Scene.flags[2] = 1;  
        break;
      case 444:
        switch (key) {
          case 190:
            Scene.flags[0] = 2000;
            break;
        } 
        break;
      case 500:
        setFlag(key);
        break;
      case 2000:
        switch (key) {
          case 142:
          case 145:
            setDirection(key);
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
      // In sub-state 1500, key 131 moves to the results panel at 2000. There, 142 and 145 step the
      // highlighted option in flags[3] by -1 or +1 through three entries, and 8 or 131 picks it.
      case 3000:
        if (Scene.flags[1] == 1500) {
          if (key == 131)
            setFlags(-1, 2000, -1, -1); 
          break;
        } 
        if (Scene.flags[1] == 2000)
          switch (key) {
            case 142:
            case 145:
              GameUtil.playSound(18, false);
              Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], (key == 142) ? -1 : 1, 3);
              break;
            case 8:
            case 131:
              GameUtil.playSound(0, false);
              // Option 0 opens the egg house, 1 retries and 2 returns to the picker; each of these
              // states saves progress first.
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
        MenuScreen.onPauseMenuKey(key);
        break;
    } 
  }
  
  /**
   * Stops climbing only when the key matches the current facing. setDirection gives key 142 facing
   * 1 and key 145 facing 0, so a key for the other direction leaves the climb running.
   */
  public void onKey(int key) {
    switch (Scene.flags[0]) {
      case 2000:
        switch (key) {
          case 142:
            if (this.table.get(3) == 1)
              stopClimb(); 
            break;
          case 145:
            if (this.table.get(3) == 0)
              stopClimb(); 
            break;
        } 
        break;
    } 
  }
  
  /**
   * Slot 3 is the facing and slot 4 the climbing flag. Facing 0 from key 145 moves the player
   * right and facing 1 from key 142 moves it left.
   */
  public void setDirection(int key) {
    switch (key) {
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
  
  /**
   * Facing in slot 3 is kept, so the sprite keeps its direction while it sinks.
   */
  public void stopClimb() {
    this.table.set(4, 0);
  }
  
  /**
   * Every update runs before any drawing, so the frame shows the new positions. The background is
   * skipped in the picker demo, and sound 39 plays on every 35th frame.
   */
  public void updateFrame(Graphics g) {
    updateItems();
    updatePlayerPhysics();
    updateDrops();
    if (!GameUtil.isPickerDemo())
      drawBackground(g); 
    drawItems(g);
    drawDrops(g);
    drawPlayer(g);
    drawHud(g);
    if (GameUtil.frameCounter % 35 == 0)
      GameUtil.playSound(39, false); 
  }
  
  // Looping 70-frame demonstration of the left/right controls.
  public void drawIntro(Graphics g, int tick) {
    // The demo cycle has three parts. Frames 0 to 19 show the right key and the figure rising
    // right. Frames 20 to 39 show the left key. Frames 40 to 69 show key labels and tips.
    // demoPos is reset at frame 0, so the first call must pass a multiple of 70.
    int step = tick % 70;
    int midY = GameUtil.screenHeight / 2 - 5;
    // Limits all demo drawing to a 150 by 100 box centred on midY.
    g.setClip(GameUtil.screenWidth / 2 - 75, midY - 50, 150, 100);
    if (step == 0)
      this.demoPos = new int[] { GameUtil.screenWidth / 2, midY + 40 }; 
    if (step < 40)
      GraphicsHelper.drawImageById(g, 10, 1, GameUtil.screenWidth / 2, midY - 40 + step * 2, 3); 
    if (step < 20) {
      if (step < 17) {
        // Over frames 0 to 16 the figure moves 17 times by (+3, -1), which ends it 51 right of
        // centre and 17 above its start.
        this.demoPos[0] = this.demoPos[0] + 3;
        this.demoPos[1] = this.demoPos[1] - 1;
      } 
      GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, midY - 10, 142, false);
      GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, midY - 10, 145, (step < 17));
      drawCharacter(g, 0, 0, this.demoPos[0], this.demoPos[1], 0, 1);
    } else if (step < 40) {
      // Frames 26 to 39 move it fourteen times by (-3, -1), which ends it 9 right of centre at
      // midY + 9.
      if (step > 25) {
        this.demoPos[0] = this.demoPos[0] - 3;
        this.demoPos[1] = this.demoPos[1] - 1;
      } 
      GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, midY - 10, 142, true);
      GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, midY - 10, 145, false);
      drawCharacter(g, 0, 1, this.demoPos[0], this.demoPos[1], 0, 1);
      // In frames 20 to 24 an extra image is drawn just below the figure.
      if (step < 25)
        GraphicsHelper.drawImageCentered(g, 3, 45, this.demoPos[0], this.demoPos[1] + 15, 2, 20); 
    } else {
      // tick % 70 / 10 is 4 or 5 in frames 40 to 59, so each key is highlighted for ten frames
      // in turn.
      GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, midY - 40, 142, (tick % 70 / 10 == 4));
      GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, midY - 40, 145, (tick % 70 / 10 == 5));
      GraphicsHelper.drawText(g, GameUtil.getTipText(21), GameUtil.screenWidth / 2 - 10, midY - 40, 6, 0);
      GraphicsHelper.drawText(g, GameUtil.getTipText(22), GameUtil.screenWidth / 2 - 70, midY - 10, 6, 0);
      GraphicsHelper.drawText(g, GameUtil.getTipText(23), GameUtil.screenWidth / 2 - 70, midY + 20, 6, 0);
    } 
    GraphicsHelper.resetClip(g);
  }
  
  /**
   * Order matters here. initPlayer replaces this.table, so setCounter and the copy of modeSlot
   * into newSlot, which drawHud reads, must come after it. The item and drop vectors must exist
   * before any update or draw.
   */
  public void initGame() {
    clearPages();
    this.items = new Vector();
    this.drops = new Vector();
    initPlayer();
    setCounter(this.table, modeSlot);
    idle();
    this.table.set(newSlot, this.table.get(modeSlot));
    reset();
  }
  
  /**
   * Uses the player point 12 above its stored y. Only items whose slot 1 is not above 0, meaning
   * not already fading, can hit.
   */
  private void checkCollisions() {
    int playerX = this.table.get(xSlot);
    int playerY = this.table.get(ySlot) - 12;
    for (int i = 0; i < this.items.size(); i++) {
      Scene.Counters item = (Scene.Counters) this.items.elementAt(i);
      if (item.get(1) <= 0) {
        int x = item.get(xSlot);
        int y = item.get(ySlot);
        int w = item.get(7);
        int h = item.get(8);
        // The hit box is half the item's size plus 10 on each axis. A 30 by 20 item hits within 25
        // horizontally and 20 vertically. A hit sets the hit counter to 8 and starts the item's
        // fade in slot 1.
        if (Math.abs(playerX - x) <= w / 2 + 10 && Math.abs(playerY - y) <= h / 2 + 10) {
          this.table.set(9, 8);
          item.set(1, 1);
          GameUtil.setPendingId(1000);
          GameUtil.playSound(29, false);
        } 
      } 
    } 
  }
  
  private void idle() {}
  
  private void drawBackground(Graphics g) {
    // Outside play, each background draw steps frameCounter back by one.
    if (Scene.flags[0] != 2000)
      GameUtil.frameCounter--; 
    int stripe = 40;
    int scroll = this.table.get(charSlot);
    // offset lies between 0 and 78. For example, scroll 95 and frameCounter 7 give 15 + 30 = 45,
    // and the loop draws screenHeight / 40 + 2 stripe rows starting 30 above it.
    int offset = scroll % stripe + GameUtil.frameCounter * 10 % stripe;
    int halfWidth = this.table.get(widthSlot) / 2;
    int mode = this.table.get(modeSlot);
    GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, (mode == 0) ? 4821759 : 2378154);
    for (int row = 0; row < GameUtil.screenHeight / stripe + 2; row++) {
      GraphicsHelper.drawImageById(g, 10, (mode == 0) ? 9 : 10, GameUtil.screenWidth / 2, offset + row * stripe - 30, 10);
      GraphicsHelper.drawImageById(g, 10, (mode == 0) ? 9 : 10, GameUtil.screenWidth / 2, offset + row * stripe - 30, 6);
    } 
    for (int row = 0; row < GameUtil.screenHeight / 140 + 2; row++) {
      // The side walls stand at the centre plus and minus half the track width and repeat every
      // 140 units, moving with the world scroll.
      GraphicsHelper.drawImageById(g, 12, 28 + mode, GameUtil.screenWidth / 2 - halfWidth, -140 + scroll % 140 + row * 140, 24);
      GraphicsHelper.drawImageSafe(g, 12, 28 + mode, GameUtil.screenWidth / 2 + halfWidth, -140 + scroll % 140 + row * 140, 20, 1);
    } 
    if (mode == 1)
      for (int i = 0; i < this.scatterOffsets.length; i++) {
        int x = GameUtil.screenWidth / 2 + this.scatterOffsets[i][0] + GameUtil.randomInt(2, false);
        int y = GameUtil.screenHeight / 2 + this.scatterOffsets[i][1] + GameUtil.randomInt(2, false);
        if (i < 10) {
          GraphicsHelper.drawImageCentered(g, 10, 6, x, y, 1, 7);
        } else {
          GraphicsHelper.drawImageCentered(g, 10, 6, x, y, 0, 7);
        } 
      }  
  }
  
  private void setTrackWidth() {
    // A 176-wide screen gets a track 156 wide. Other screens keep 35 on each side, so a 240-wide
    // screen gets 170.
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
    // Subtracting half the height puts the player at mid-screen, rounded down the screen for odd
    // heights: a height of 207 gives 104.
    this.table.set(ySlot, GameUtil.screenHeight - GameUtil.screenHeight / 2);
    setTrackWidth();
  }
  
  /**
   * Only one movement applies per frame, in this priority: hit push-down, then climbing, then
   * sinking.
   */
  private void updatePlayerPhysics() {
    int climbing = this.table.get(4);
    int facing = this.table.get(3);
    int hitTimer = this.table.get(9);
    int halfWidth = this.table.get(widthSlot) / 2;
    // While slot 9 is positive, the hit counter counts down each frame and the player is pushed
    // down by knockBackSpeed() per frame. checkCollisions starts it at 8.
    if (hitTimer > 0) {
      this.table.add(9, -1);
      this.table.add(ySlot, knockBackSpeed());
    } else if (climbing > 0) {
      this.table.add(ySlot, -this.climbSpeed);
      this.table.add(xSlot, (facing == 0) ? this.sideSpeed : -this.sideSpeed);
    } else if (!GameUtil.isPickerDemo()) {
      this.table.add(ySlot, this.sinkSpeed);
    } 
    int x = this.table.get(xSlot);
    int y = this.table.get(ySlot);
    // Clamps x to the track, from the centre minus half the width to the centre plus half the
    // width.
    if (x < GameUtil.screenWidth / 2 - halfWidth) {
      this.table.set(xSlot, GameUtil.screenWidth / 2 - halfWidth);
    } else if (x > GameUtil.screenWidth / 2 + halfWidth) {
      this.table.set(xSlot, GameUtil.screenWidth / 2 + halfWidth);
    } 
    // Falling below the screen ends the round; isLevelDone checks slot 1 for 100.
    if (y > GameUtil.screenHeight) {
      this.table.set(1, 100);
    } else if (y < GameUtil.screenHeight / 2) {
      // Keep the player at mid-screen and scroll the world instead.
      int dy = y - GameUtil.screenHeight / 2;
      // With mid-screen at 100 and y at 94, dy is -6: the player returns to 100, charSlot grows by
      // 6 and every item moves down 6.
      this.table.set(ySlot, GameUtil.screenHeight / 2);
      this.table.add(charSlot, -dy);
      for (int i = 0; i < this.items.size(); i++) {
        Scene.Counters item = (Scene.Counters) this.items.elementAt(i);
        item.add(ySlot, -dy);
      } 
    } 
    awardScroll();
  }
  
  /**
   * Awards stepPoints points for each full stepLength of world scroll since the last award. Slot 18
   * is only advanced by the spacings awarded, so partial distance carries over. For example, with
   * stepLength 50 and 120 units scrolled, two awards are made and the 20 left over count toward the
   * next.
   */
  private void awardScroll() {
    int lastAward = this.table.get(18);
    int scroll = this.table.get(charSlot);
    // A stepLength of zero would throw ArithmeticException here, so the config row must hold a
    // nonzero value.
    int steps = (scroll - lastAward) / this.stepLength;
    if (steps > 0) {
      setScore(steps * this.stepPoints);
      this.table.set(18, lastAward + steps * this.stepLength);
    } 
  }
  
  public void drawPlayer(Graphics g) {
    // While the hit counter runs, nothing is drawn on even frames, so the player blinks.
    if (this.table.get(9) > 0 && GameUtil.frameCounter % 2 == 0)
      return; 
    int climbing = this.table.get(4);
    int x = this.table.get(xSlot);
    int y = this.table.get(ySlot);
    int dx = (this.table.get(3) == 0) ? -5 : 5;
    int character = this.table.get(0);
    int facing = this.table.get(3);
    if (this.table.get(9) > 0) {
      GameUtil.drawChar(g, character, 4, facing, x, y);
    } else if (climbing > 0) {
      GameUtil.drawChar(g, character, 20, facing, x, y);
    } else {
      GameUtil.drawChar(g, character, 0, facing, x, y);
    } 
    if (climbing > 0) {
      Image image = GraphicsHelper.getImage(12, 25, (facing == 0) ? 0 : 1);
      if (facing == 0) {
        GraphicsHelper.drawImageWithClip(g, image, x - dx, y - 7, 24, GameUtil.frameCounter % 3, 50);
      } else {
        GraphicsHelper.drawImageWithClip(g, image, x - dx, y - 7, 20, GameUtil.frameCounter % 3, 50);
      } 
    } 
    Image image1 = GraphicsHelper.getImage(12, 24, (facing == 0) ? 0 : 1);
    GraphicsHelper.drawImageWithClip(g, image1, x + dx, y - 10, 17, GameUtil.frameCounter % 3, 30);
    // Lanes are rebuilt on every player draw, so they follow the current track width and item
    // image width.
    computeSlots();
  }
  
  /**
   * Draws the same as drawPlayer but takes the pose from its arguments, without the blink or the
   * lane rebuild; drawIntro uses it for the demo figure.
   */
  private void drawCharacter(Graphics g, int character, int facing, int x, int y, int hit, int climbing) {
    int dx = (facing == 0) ? -5 : 5;
    if (hit > 0) {
      GameUtil.drawChar(g, character, 4, facing, x, y);
    } else if (climbing > 0) {
      GameUtil.drawChar(g, character, 20, facing, x, y);
    } else {
      GameUtil.drawChar(g, character, 0, facing, x, y);
    } 
    if (climbing > 0) {
      Image image = GraphicsHelper.getImage(12, 25, (facing == 0) ? 0 : 1);
      if (facing == 0) {
        GraphicsHelper.drawImageWithClip(g, image, x - dx, y - 7, 24, GameUtil.frameCounter % 3, 50);
      } else {
        GraphicsHelper.drawImageWithClip(g, image, x - dx, y - 7, 20, GameUtil.frameCounter % 3, 50);
      } 
    } 
    Image image1 = GraphicsHelper.getImage(12, 24, (facing == 0) ? 0 : 1);
    GraphicsHelper.drawImageWithClip(g, image1, x + dx, y - 10, 17, GameUtil.frameCounter % 3, 30);
  }
  
  // Horizontal spawn lanes across the track, each half an item image wide.
  private void computeSlots() {
    int trackWidth = this.table.get(widthSlot);
    int slotWidth = GraphicsHelper.getImage(10, 1, 0).getWidth() / 2;
    // If the image were more than twice the track width, count would be 0. spawnItem would then ask
    // randomInt for a value below 0 and index an empty array.
    int count = trackWidth / slotWidth;
    // A new array is made on every call, so spawnItem always indexes a lane array that matches the
    // current count.
    this.slotX = new int[count];
    for (int i = 0; i < this.slotX.length; i++) {
      // Both formulas centre the lanes on the screen. With an odd count, a 240-wide screen, 11
      // lanes and slotWidth 15 give 45 up to 195, with the middle lane at 120. With an even count,
      // 10 lanes of 16 give 48 up to 192.
      if (count % 2 == 0) {
        this.slotX[i] = GameUtil.screenWidth / 2 + slotWidth / 2 - count * slotWidth / 2 + i * slotWidth;
      } else {
        this.slotX[i] = GameUtil.screenWidth / 2 - count / 2 * slotWidth + i * slotWidth;
      } 
    } 
  }
  
  /**
   * Builds an item with its kind in slot 2, fall speed in 6, side speed in 5, character in 0, hit
   * width and height in 7 and 8 and direction in 3. It places the item in a random lane just above
   * the screen.
   */
  public void spawnItem(int kind, int speedX) {
    if (this.slotX == null)
      computeSlots(); 
    // The figure for kinds 2 and 3 comes from randomNotEqual, given the player's character.
    int character = randomNotEqual(this.table.get(0));
    Scene.Counters item = new Scene.Counters();
    item.set(2, kind);
    int slot = GameUtil.randomInt(this.slotX.length, true);
    item.set(xSlot, this.slotX[slot]);
    item.set(ySlot, -10);
    // Only the local kind is reset to 0 here, so the item gets kind 0's speed and size while slot
    // 2 keeps the requested kind for drawing. Kind 0 appears 30 left of centre and others 30
    // right, both 150 above the player.
    if (GameUtil.isPickerDemo())
      if (kind == 0) {
        kind = 0;
        item.set(xSlot, GameUtil.screenWidth / 2 - 30);
        item.set(ySlot, this.table.get(ySlot) - 150);
      } else {
        kind = 0;
        item.set(xSlot, GameUtil.screenWidth / 2 + 30);
        item.set(ySlot, this.table.get(ySlot) - 150);
      }  
    switch (kind) {
      case 0:
        item.set(6, this.itemFallSpeed);
        item.set(7, 30);
        item.set(8, 20);
        break;
      case 1:
        item.set(6, this.fastFallSpeed);
        item.set(7, 30);
        item.set(8, 20);
        break;
      case 2:
        item.set(6, this.itemFallSpeed);
        item.set(5, speedX);
        item.set(0, character);
        item.set(7, 25);
        item.set(8, 25);
        // Gives direction 0 or 1, so kind 2 items start moving either way.
        item.set(3, GameUtil.randomInt(10, true) % 2);
        break;
      case 3:
        // Kind 3 starts higher up and falls at one and a half times fastFallSpeed. drawItems shows a
        // warning for its first four frames of age.
        item.set(ySlot, -40);
        item.set(6, this.fastFallSpeed + this.fastFallSpeed / 2);
        item.set(0, character);
        item.set(7, 25);
        item.set(8, 25);
        break;
    } 
    this.items.addElement(item);
  }
  
  /**
   * An empty list always gets a kind 0 item at once.
   */
  private void spawnRandom() {
    if (this.items.size() == 0) {
      spawnItem(0, 0);
      return;
    } 
    int score = computeScore(true);
    Scene.Counters newest = (Scene.Counters) this.items.lastElement();
    // The newest item must have aged 10 - score / 500 frames before another spawns, so at 2000
    // points the gap is 6 frames.
    if (newest.get(10) < 10 - score / 500)
      return; 
    int roll = GameUtil.randomInt(1000, true);
    // One roll is tested against kinds 3, 2 and 1 in turn, and the first that passes wins; if none
    // passes, kind 0 spawns. With rates {500, 50, 20} and a score of 1000, kind 3 spawns when the
    // roll is below 100. Every divisor in [2] must be nonzero.
    if (score > this.kind3Rates[0] && roll < this.kind3Rates[1] + score / this.kind3Rates[2]) {
      spawnItem(3, 0);
    } else if (score > this.kind2Rates[0] && roll < this.kind2Rates[1] + score / this.kind2Rates[2]) {
      spawnItem(2, GameUtil.randomInt(5, true));
    } else if (score > this.kind1Rates[0] && roll < this.kind1Rates[1] + score / this.kind1Rates[2]) {
      spawnItem(1, 0);
    } else {
      spawnItem(0, 0);
    } 
  }
  
  /**
   * Removal steps i back after removeElementAt, so the element that shifts into place is not
   * skipped.
   */
  private void updateItems() {
    int score = computeScore(true);
    for (int i = 0; i < this.items.size(); i++) {
      Scene.Counters item = (Scene.Counters) this.items.elementAt(i);
      // Slot 10 counts the frames since the item spawned; spawnRandom and drawItems read it.
      item.add(10, 1);
      if (item.get(1) >= 100) {
        this.items.removeElementAt(i);
        i--;
      } 
    } 
    // The cap on live items grows by one for each itemCap[1] points of score. itemCap[1] must
    // not be zero.
    int cap = this.itemCap[0] + score / this.itemCap[1];
    // With itemCap {3, 400} and a score of 1000, up to 5 items are live. At most one spawns per
    // frame.
    if (!GameUtil.isPickerDemo() && this.items.size() < cap)
      spawnRandom(); 
    // The margin is the gap between a screen edge and the track.
    int margin = (GameUtil.screenWidth - this.table.get(widthSlot)) / 2;
    int i;
    for (i = 0; i < this.items.size(); i++) {
      Scene.Counters item = (Scene.Counters) this.items.elementAt(i);
      int x = item.get(xSlot);
      int y = item.get(ySlot);
      int direction = item.get(3);
      int dying = item.get(1);
      item.add(ySlot, item.get(6));
      item.add(xSlot, (direction == 0) ? item.get(5) : -item.get(5));
      // Edge tests use x from before this frame's move; an item past a margin gets its direction
      // in slot 3 flipped.
      if (x < margin) {
        item.set(3, 0);
      } else if (x > GameUtil.screenWidth - margin) {
        item.set(3, 1);
      } 
      // Items that are past the bottom or that have faded for more than five frames are marked 100
      // and removed on the next update.
      if (y > GameUtil.screenHeight + 10 || dying > 5)
        item.set(1, 100); 
      if (dying > 0)
        item.add(1, 1); 
    } 
  }
  
  private void drawItems(Graphics g) {
    int playerX = this.table.get(xSlot);
    for (int i = 0; i < this.items.size(); i++) {
      Scene.Counters item = (Scene.Counters) this.items.elementAt(i);
      int age = item.get(10);
      int x = item.get(xSlot);
      int y = item.get(ySlot);
      int kind = item.get(2);
      int character = item.get(0);
      int dying = item.get(1);
      if (dying < 100) {
        // Fading values 1 to 6 set colours 180 down to 80; setWhite restores the colour after the
        // item is drawn.
        if (dying > 0)
          g.setColor(200 - dying * 20); 
        switch (kind) {
          case 0:
            GraphicsHelper.drawImageById(g, 10, 1, x, y, 3);
            break;
          case 1:
            GraphicsHelper.drawImageById(g, 10, 1, x, y, 3);
            break;
          case 2:
            GameUtil.drawChar(g, character, 7, (playerX > x) ? 0 : 1, x, y);
            GraphicsHelper.drawImageCentered(g, 10, 3, x, y - 10, GameUtil.frameCounter % 2, 25);
            break;
          case 3:
            // For ages 0 to 3 the figure is drawn at a fixed y of 80, 65, 50 and then 35, with a
            // marker at y 60, whatever the item's real y is.
            if (age < 4) {
              GameUtil.drawChar(g, character, 7, (playerX > x) ? 0 : 1, x, 80 - age * 15);
              GraphicsHelper.drawImageCentered(g, 10, 5, x, 60, age - 1, 60);
              break;
            } 
            GameUtil.drawChar(g, character, 7, (playerX > x) ? 0 : 1, x, y);
            break;
        } 
        if (dying > 0)
          GraphicsHelper.setWhite(g); 
      } 
    } 
  }
  
  private void spawnDrop(int kind) {
    Scene.Counters drop = new Scene.Counters();
    drop.set(2, kind);
    // Keeps drops at least 60 from each screen edge; they start 20 above the screen.
    drop.set(xSlot, 60 + GameUtil.randomInt(GameUtil.screenWidth - 120, true));
    drop.set(ySlot, -20);
    this.drops.addElement(drop);
  }
  
  /**
   * Two kinds of pickup drop according to pickupDeltas. Kind 10 adds to heightSlot and the other
   * kind adds to depthSlot. A caught drop begins its fade counter. Any drop at 100 or below the
   * screen is removed, with i stepped back to match.
   */
  private void updateDrops() {
    if (GameUtil.isPickerDemo())
      return; 
    if (canAfford(0, this.coinChance, this.pickupDeltas))
      spawnDrop(10); 
    if (canAfford(1, this.eggChance, this.pickupDeltas))
      spawnDrop(11); 
    int playerX = this.table.get(xSlot);
    int playerY = this.table.get(ySlot);
    for (int i = 0; i < this.drops.size(); i++) {
      Scene.Counters drop = (Scene.Counters) this.drops.elementAt(i);
      int x = drop.get(xSlot);
      int y = drop.get(ySlot);
      int fade = drop.get(1);
      if (fade < 100 && y <= GameUtil.screenHeight + 10) {
        if (fade > 0) {
          drop.add(1, 1);
        } else if (Math.abs(playerX - x) <= 20 && Math.abs(playerY - y) <= 20) {
          if (drop.get(2) == 10) {
            this.table.add(heightSlot, 1);
            GameUtil.playSound(17, false);
            resetPhase();
          } else {
            this.table.add(depthSlot, 1);
            GameUtil.playSound(24, false);
            resetPhase();
          } 
          drop.set(1, 1);
          // fade here is the field value read before the catch, which is 0 at that point, so this
          // test does not use the value just set.
          if (fade == 10)
            drop.set(1, 100); 
        } else {
          // Only uncaught drops fall. A caught drop stays in place while its fade counter climbs
          // by one each frame to 100.
          drop.add(ySlot, this.itemFallSpeed);
        } 
      } else {
        this.drops.removeElementAt(i);
        i--;
      } 
    } 
  }
  
  private void drawDrops(Graphics g) {
    for (int i = 0; i < this.drops.size(); i++) {
      Scene.Counters drop = (Scene.Counters) this.drops.elementAt(i);
      int x = drop.get(xSlot);
      int y = drop.get(ySlot);
      int fade = drop.get(1);
      int icon = (drop.get(2) == 10) ? 0 : 1;
      // Once a drop is caught, limitSlot counts draw frames and drawIcon receives it.
      if (fade != 0)
        drop.add(limitSlot, 1); 
      GameUtil.drawIcon(g, x, y, icon, 33, drop.get(limitSlot));
    } 
  }
  
  /**
   * Calls setPendingId(1000) once, on the frame the round ends, since play leaves state 2000 at
   * that point.
   */
  private boolean isLevelDone() {
    if (this.table.get(1) >= 100) {
      GameUtil.setPendingId(1000);
      return true;
    } 
    return false;
  }
  
  private void drawStage(Graphics g) {
    int score = computeScore(true);
    int coins = this.table.get(heightSlot);
    int eggs = this.table.get(depthSlot);
    int character = this.table.get(0);
    // Sub-states in flags[1]: 0 runs drawBar, then 1000 runs the fly-in, then 2000 shows the
    // results. 1500 is inserted once, before the results.
    switch (Scene.flags[1]) {
      case 0:
        drawBackground(g);
        drawItems(g);
        drawHud(g);
        if (drawBar(g, Scene.flags[3]++, character))
          setFlags(-1, 1000, 0, 0); 
        GameCanvas.tickFrame();
        break;
      case 1500:
        drawBackground(g);
        drawNightOpened(g);
        GameCanvas.tickFrame();
        break;
      case 1000:
        drawBackground(g);
        drawItems(g);
        drawHud(g);
        if (animateFlyIn(g)) {
          setFlags(-1, 2000, 0, 1);
          // The first round scoring 1000 or more while this page's count is at most 10 sets that
          // count to 11 and saves it, so the 1500 screen appears only once per page.
          if (score >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
            GameUtil.SaveData.gameCounts[this.pageCount] = 11;
            GameUtil.SaveData.saveGameCounts();
            setFlags(-1, 1500, 0, 1);
          } 
          finishLevel();
        } 
        break;
      case 2000:
        drawBackground(g);
        MenuScreen.drawResultsPanel(g, this.pageCount, score, coins, eggs, this.table.get(levelSlot), Scene.flags[3]);
        GameCanvas.tickFrame();
        break;
    } 
  }
  
  private void finishLevel() {
    GameUtil.SaveData.addCount(10, computeScore(true));
    // Only rounds with levelSlot 0 in night mode count toward Scene.nightRounds, and the third
    // such round completes task 10.
    if (GameUtil.SaveData.nightMode == 1 && 
      this.table.get(levelSlot) == 0) {
      Scene.nightRounds++;
      if (Scene.nightRounds >= 3)
        MissionScreen.completeTask(10); 
    } 
  }
  
  /**
   * Passes the score and the counts from heightSlot and depthSlot to updateBest for the given
   * page.
   */
  private void saveProgress(int page) {
    updateBest(page, computeScore(true), this.table.get(heightSlot), this.table.get(depthSlot));
  }
  
  private void drawHud(Graphics g) {
    if (!GameUtil.isPickerDemo()) {
      int hitX = this.table.get(balanceSlot);
      int hitY = this.table.get(lengthSlot);
      // The hit marker needs both coordinates to be nonzero. It is cleared once limitSlot passes 5.
      if (hitX != 0 && hitY != 0) {
        GraphicsHelper.drawImageById(g, 3, 14, hitX, hitY, 3);
        // limitSlot rises by one per HUD draw while the marker shows, and the marker coordinates
        // are cleared once the new value exceeds 5.
        if (this.table.add(limitSlot, 1) > 5) {
          this.table.set(balanceSlot, 0);
          this.table.set(lengthSlot, 0);
        } 
      } 
    } 
    // newSlot holds the mode copied in initGame. Mode 1 draws a box around the player until the
    // result stage at 3000.
    switch (this.table.get(newSlot)) {
      case 1:
        if (Scene.flags[0] < 3000)
          drawBox(g, this.table.get(xSlot), this.table.get(ySlot), true, 15); 
        break;
    } 
    if (!GameUtil.isPickerDemo())
      drawScore(g, true, this.pageCount); 
  }
}
