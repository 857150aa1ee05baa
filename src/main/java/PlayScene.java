/*
 * Runs one round of a side-scrolling flying game. The character moves with four direction keys
 * while the world scrolls left, entities spawn from the right and top, pickups are collected, and
 * touching any other entity or falling off the bottom ends the round. paint is a state machine
 * keyed on Scene.flags[0]: reset, intro, level choice, fly-in, play, results, pause and exit
 * states, each advanced with setFlags. setState handles key presses for the current state, and
 * onKey handles key releases. During play, updateFrame moves the player, spawns and moves
 * entities, then draws. All of this shares two things: the table Counters, which holds player
 * state, scroll and score, and the items Vector of entity Counters.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class PlayScene
  extends Scene
{
  /**
   * Indexed by thrustFor: 0 is up (key 141), 1 is down (146), 2 is left (142) and 3 is right
   * (145).
   */
  public int[] thrustSpeeds;
  /**
   * Element 0 is the minimum and element 1 the maximum of the scroll speed kept in table slot 3.
   */
  private int[] speedLimits;
  /**
   * Number of consecutive idle frames after which the scroll speed gains 10.
   */
  private int idleFrames;
  /**
   * Element 0 is the base cap on active regular entities and element 1 is the score needed for
   * each extra one.
   */
  private int[] enemyCap;
  /**
   * Base fall per frame for kinds 2 and 3; spawned entities get fallSpeed plus a random amount up
   * to fallSpeed.
   */
  private int fallSpeed;
  /**
   * computeStep divides the scroll speed by this, so a zero value throws ArithmeticException.
   */
  private int scrollDivisor;
  private int stepAmount;
  /**
   * Scroll distance per score award in awardDistance; it is also a divisor and must not be zero.
   */
  private int stepDivisor;
  /**
   * Element 0 is the score that must be exceeded, element 1 the base chance out of 1000, and
   * element 2 the score divisor added to that chance; kind3Chance uses the same layout.
   */
  private int[] kind2Chance;
  private int[] kind3Chance;
  private final int kindA = 3;
  private final int kindB = 0;
  private int[] pickupBonus;
  public final int ACTION_IDLE = 0;
  public final int ACTION_STEP = 1;
  public final int ACTION_TWO = 2;
  public final int ACTION_THREE = 3;
  public final int ACTION_FOUR = 4;
  public final int ACTION_FIVE = 5;
  public final int ACTION_EIGHT = 8;
  public final int ACTION_TEN = 10;
  public final int ACTION_THIRTEEN = 13;
  public final int ACTION_FOURTEEN = 14;
  public final int ACTION_FIFTEEN = 15;
  public final int ACTION_SIXTEEN = 16;
  public final int ACTION_SEVENTEEN = 17;
  public final int ACTION_EIGHTEEN = 18;
  public final int ACTION_NINETEEN = 19;
  private int[] walkerPos;
  /**
   * Holds ACTION_IDLE or the key code of the held direction key (141, 142, 145 or 146).
   */
  public int currentAction = ACTION_IDLE;
  /**
   * Maps animation steps 0 to 3 onto sprite frames 0, 1, 2, 1, so the cycle swings back and forth.
   */
  private final byte[] walkFrames = {
      0, 1, 2, 1
  };
  
  /**
   * Must run before play, because thrustFor, updatePlayer, spawnEntities and computeStep index
   * into or divide by these values.
   */
  public void loadConfig(int[][] config) {
    this.thrustSpeeds = GameUtil.rowAt(config, 100);
    this.speedLimits = GameUtil.rowAt(config, 102);
    this.idleFrames = GameUtil.firstValue(config, 103);
    this.enemyCap = GameUtil.rowAt(config, 104);
    this.fallSpeed = GameUtil.firstValue(config, 105);
    this.scrollDivisor = GameUtil.firstValue(config, 106);
    this.stepAmount = GameUtil.firstValue(config, 107);
    this.stepDivisor = GameUtil.firstValue(config, 108);
    this.kind2Chance = GameUtil.rowAt(config, 109);
    this.kind3Chance = GameUtil.rowAt(config, 110);
    this.coinChance = GameUtil.firstValue(config, 115);
    this.eggChance = GameUtil.firstValue(config, 116);
    this.focusIndex = GameUtil.firstValue(config, 117);
    this.anchor = GameUtil.firstValue(config, 118);
    this.pickupBonus = GameUtil.rowAt(config, 119);
  }
  
  /**
   * Only stores the page and case indexes; configuration comes later through loadConfig.
   */
  public PlayScene(int pageCount, int caseIndex) {
    this.pageCount = pageCount;
    this.caseIndex = caseIndex;
  }
  
  /**
   * Character 6, read from slot 10 (set from the saved selected character), gets 2 extra thrust.
   * For example, thrustSpeeds[0] of 5 becomes 7.
   */
  private int thrustFor(int index) {
    if (this.table.get(10) == 6) {
      return this.thrustSpeeds[index] + 2;
    }
    return this.thrustSpeeds[index];
  }

  /**
   * Also zeroes the scroll speed in slot 3. The next updatePlayer clamps it back up to
   * speedLimits[0] if that is above zero.
   */
  public void stopMoving()
  {
    this.currentAction = ACTION_IDLE;
    this.table.set(4, 0);
    this.table.set(5, 0);
    this.table.set(3, 0);
  }




  public void paint(Graphics g)
  {
    switch (Scene.flags[0])
    {
    // States 0 and 100 both reset the round. State 0 then plays the intro (200), while 100,
    // reached by restarting from the results, skips straight to 400.
    case 0: 
      resetGame();
      setFlags(200, 0, 0, 0);
      break;
    case 100: 
      resetGame();
      setFlags(400, 0, 0, 0);
      break;
    case 200: 
      drawBackground(g);
      drawPlayer(g);
      drawHud(g);
      // flags[2] stays 0 until setState sees key 8, which ends the intro.
      if (Scene.flags[2] == 0)
      {
        drawMenu(g, this.pageCount);
        // flags[3] starts at 0, so the first intro frame has phase 0 and creates walkerPos.
        drawIntroAnimation(g, Scene.flags[3]++);
        GameCanvas.tickFrame();
      }
      else
      {
        setFlags(400, 0, 0, 0);
        initSlots();
      }
      break;
    case 400: 
      initSlots();
      setFlags(500, 0, 40, 0);
      break;
    // A full-screen overlay drawn over black. Key 190 in setState returns to play.
    case 444:
      g.setColor(0);
      g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
      GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
      GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
      GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
      GameUtil.drawSmallIcon(g, GameUtil.screenWidth - (15 + 15), GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
      GameCanvas.tickFrame();
      break;
    case 500: 
      drawBackground(g);
      drawPlayer(g);
      drawHud(g);
      // Scene.flags[2] is post-decremented here, so it counts down by one each frame while the
      // choice is open; setFlags(500, 0, 40, 0) starts it at 40.
      int choice = drawChoice(g, Scene.flags[1], Scene.flags[2]--, Scene.flags[3] != 0);
      if (choice >= 0)
      {
        // A choice of 100 leaves the stored level slot unchanged.
        if (choice != 100) {
          this.table.set(this.levelSlot, choice);
        }
        setFlags(1000, 0, 0, 0);
      }
      GameCanvas.tickFrame();
      break;
    case 1000: 
      drawBackground(g);
      drawPlayer(g);
      drawHud(g);
      boolean finished = animateIntro(g);
      GameCanvas.tickFrame();
      if (finished) {
        setFlags(2000, 0, 0, 0);
      }
      break;
    // Both end checks run every frame, and either one moves to 3000. A hit and a fall in the same
    // frame still give a single transition.
    case 2000: 
      updateFrame(g);
      GameCanvas.tickFrame();
      if (checkHits()) {
        setFlags(3000, 0, 0, 0);
      }
      if (isBelowScreen()) {
        setFlags(3000, 0, 0, 0);
      }
      break;
    case 3000: 
      runSubState(g);
      break;
    // Saves the best score, then restarts through state 100.
    case 10000: 
      saveScore(this.pageCount);
      setFlags(100, 0, 0, 0);
      break;
    case 20000: 
      saveScore(this.pageCount);
      MenuScreen.showPicker();
      break;
    case 30000: 
      // The pause screen draws the background and HUD but no entities or player. When
      // paintPauseMenu returns false, play resumes.
      drawBackground(g);
      drawHud(g);
      if (!MenuScreen.paintPauseMenu(g)) {
        setFlags(2000, -1, -1, -1);
      }
      break;
    case 40000: 
      saveScore(this.pageCount);
      MenuScreen.showEggHouse();
    }
  }
  
  /**
   * The player is updated first, so spawning and entity movement use this frame's scroll speed and
   * step. Drawing follows every update, so the screen shows the new positions. The background is
   * skipped in the picker demo.
   */
  public void updateFrame(Graphics g)
  {
    updatePlayer();
    spawnEntities();
    updateEntities();
    if (!GameUtil.isPickerDemo()) {
      drawBackground(g);
    }
    drawEntities(g);
    drawPlayer(g);
    drawHud(g);
    // table.add returns the new value. Slot 2 is zeroed on each direction key press, so sound 36
    // plays 29, 59, 89 ... frames after the last press.
    if (this.table.add(2, 1) % 30 == 29) {
      GameUtil.playSound(36, false);
    }
  }
  
  /**
   * Loops every 60 ticks. For the first 20 the walker rises 2 pixels a tick, for the next 20 it
   * moves right 2 a tick, and for the last 20 three tip texts are shown. The four effect frames
   * use the direction key codes as ids, and the one matching the current movement is lit.
   */
  public void drawIntroAnimation(Graphics g, int tick)
  {
    int phase = tick % 60;
    // Limits drawing to a 150 by 100 box centred on the screen; resetClip at the end lifts the
    // limit.
    g.setClip(GameUtil.screenWidth / 2 - 75, GameUtil.screenHeight / 2 - 50, 150, 100);
    // walkerPos is only created when phase is 0. The first call must therefore have a tick that
    // is a multiple of 60, or the phases below would read a null array.
    if (phase == 0) {
      this.walkerPos = new int[] { GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 20 };
    }
    boolean[] lit = new boolean[4];
    if (phase < 20)
    {
      this.walkerPos[1] -= 2;
      // The balloon's anchor slides left 3 pixels per tick from 50 pixels right of centre, with
      // the balloon hanging 30 pixels below it.
      drawBalloon(g, 1, GameUtil.screenWidth / 2 + 50 - phase * 3, GameUtil.screenHeight / 2 + 30, GameUtil.screenWidth / 2 + 50 - phase * 3, GameUtil.screenHeight / 2);
      drawWalker(g, this.walkerPos[0], this.walkerPos[1]);
      lit[0] = true;
    }
    else if (phase < 40)
    {
      this.walkerPos[0] += 2;
      drawBalloon(g, 1, GameUtil.screenWidth / 2 + 50 - phase * 3, GameUtil.screenHeight / 2 + 30, GameUtil.screenWidth / 2 + 50 - phase * 3, GameUtil.screenHeight / 2);
      drawWalker(g, this.walkerPos[0], this.walkerPos[1]);
      lit[3] = true;
    }
    else
    {
      GraphicsHelper.drawText(g, GameUtil.getTipText(0), GameUtil.screenWidth / 2 - 15, GameUtil.screenHeight / 2 - 40, 6, 0);
      GraphicsHelper.drawText(g, GameUtil.getTipText(1), GameUtil.screenWidth / 2 - 15, GameUtil.screenHeight / 2 - 10, 6, 0);
      GraphicsHelper.drawText(g, GameUtil.getTipText(2), GameUtil.screenWidth / 2 - 60, GameUtil.screenHeight / 2 + 20, 6, 0);
      if (phase < 12) {
        lit[0] = true;
      } else if (phase < 14) {
        lit[1] = true;
      } else if (phase < 16) {
        lit[2] = true;
      } else if (phase < 18) {
        lit[3] = true;
      }
    }
    GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 45, GameUtil.screenHeight / 2 - 40, 141, lit[0]);
    GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 45, GameUtil.screenHeight / 2 - 10, 146, lit[1]);
    GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, GameUtil.screenHeight / 2 - 25, 142, lit[2]);
    GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 25, 145, lit[3]);
    GraphicsHelper.resetClip(g);
  }
  
  public void setState(int key)
  {
    switch (Scene.flags[0])
    {
    case 200: 
      // Key 8 only takes effect while the intro is running (flags[2] == 0). paint then sees the
      // non-zero value and moves on to state 400.
      if ((key == 8) && (Scene.flags[2] == 0)) {
        Scene.flags[2] = 1;
      }
      break;
    case 444: 
      switch (key)
      {
      // Only key 190 leaves the overlay, going back to play.
      case 190: 
        Scene.flags[0] = 2000;
      }
      break;
    case 500: 
      // During the level choice the key is passed to setFlag, and drawChoice reports the result to
      // paint.
      setFlag(key);
      break;
    case 2000: 
      switch (key)
      {
      case 141: 
        this.currentAction = 141;
        // Keys 141 and 146 set the vertical speed in slot 5 and keys 142 and 145 set the
        // horizontal speed in slot 4, each to the configured thrust for that key. Negative values
        // move up or left.
        this.table.set(5, -thrustFor(0));
        // Zeroing slot 2 restarts the frame count behind the periodic sound in updateFrame.
        this.table.set(2, 0);
        break;
      case 146: 
        this.currentAction = 146;
        this.table.set(5, thrustFor(1));
        this.table.set(2, 0);
        break;
      case 142: 
        this.currentAction = 142;
        this.table.set(4, -thrustFor(2));
        this.table.set(2, 0);
        break;
      case 145: 
        this.currentAction = 145;
        this.table.set(4, thrustFor(3));
        this.table.set(2, 0);
        break;
      case 8: 
        // Key 8 saves the best score before pausing, so leaving from the pause menu keeps it.
        saveScore(this.pageCount);
        setFlags(30000, -1, -1, -1);
        GameCanvas.instance.soundPlayer.reset();
        break;
      case 190: 
        // Assigns flags[0] directly, so flags 1 to 3 keep their play values while the overlay
        // shows.
        Scene.flags[0] = 444;
      }
      break;
    case 3000: 
      // Sub-state 1500 is the unlock screen, and only key 131 moves on to the results. Sub-state
      // 2000 is the results menu.
      if (Scene.flags[1] == 1500) {
        if (key == 131) {
          setFlags(-1, 2000, -1, -1);
        }
      } else if (Scene.flags[1] == 2000) {
        switch (key)
        {
        case 142: 
        case 145: 
          GameUtil.playSound(18, false);
          // Left and right move the selection in flags[3] among three options through wrapIndex.
          Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], key == 142 ? -1 : 1, 3);
          break;
        case 8: 
        case 131: 
          GameUtil.playSound(0, false);
          // Option 0 goes to state 40000, option 1 restarts through 10000 and option 2 opens the
          // picker through 20000; all three save the score first.
          if (Scene.flags[3] == 0) {
            setFlags(40000, 0, 0, -1);
          } else if (Scene.flags[3] == 1) {
            setFlags(10000, 0, 0, -1);
          } else if (Scene.flags[3] == 2) {
            setFlags(20000, 0, 0, -1);
          }
          break;
        }
      }
      break;
    case 30000: 
      MenuScreen.onPauseMenuKey(key);
    }
  }
  
  /**
   * Stops movement only when the released key is the one held. Releasing an earlier key after
   * pressing a new one does not cancel the new direction.
   */
  public void onKey(int key)
  {
    if (this.currentAction == key) {
      this.currentAction = 0;
    }
  }
  
  /**
   * Works on any Counters. For example, a slot 3 value of 25 with a divisor of 10 gives a step of
   * 3.
   */
  private int computeStep(Counters counters) {
    return counters.get(3) / this.scrollDivisor + 1;
  }
  
  /**
   * Kinds below 10 are regular entities; kinds 10 and 11 are pickups and are not counted toward
   * the cap.
   */
  private int countActive() {
    int count = 0;
    for (int i = 0; i < this.items.size(); i++) {
      if (((Counters)this.items.elementAt(i)).get(13) < 10) {
        count++;
      }
    }
    return count;
  }
  
  private void drawHud(Graphics g) {
    // The hit marker position stored by checkHits. It is drawn only while both coordinates are
    // non-zero.
    int markerX = this.table.get(this.balanceSlot);
    int markerY = this.table.get(this.lengthSlot);
    if ((markerX != 0) && (markerY != 0))
    {
      GraphicsHelper.drawImageById(g, 3, 14, markerX, markerY, 3);
      // limitSlot counts the frames the marker has been shown. Once the count passes 5 the marker
      // is cleared.
      if (this.table.add(this.limitSlot, 1) > 5)
      {
        this.table.set(this.balanceSlot, 0);
        this.table.set(this.lengthSlot, 0);
      }
    }
    // When the new slot is 1, a box is drawn around the player, but only before the round-end
    // state 3000.
    switch (this.table.get(this.newSlot))
    {
    case 1: 
      if (Scene.flags[0] < 3000) {
        drawBox(g, this.table.get(this.xSlot), this.table.get(this.ySlot), true, 15);
      }
      break;
    }
    drawScore(g, true, this.pageCount);
  }
  
  /**
   * Compares each item whose state slot 16 is zero or less with the player, using a box of
   * hitRangeX by hitRangeY. The loop does not stop at the first hit, so with several hits the last
   * one sets the marker.
   */
  private boolean checkHits() {
    boolean hit = false;
    int playerX = this.table.get(this.xSlot);
    int playerY = this.table.get(this.ySlot);
    for (int i = 0; i < this.items.size(); i++)
    {
      Counters item = (Counters)this.items.elementAt(i);
      if (item.get(16) <= 0)
      {
        int kind = item.get(13);
        int itemX = item.get(this.xSlot);
        int itemY = item.get(this.ySlot);
        if ((Math.abs(playerX - itemX) < this.hitRangeX) && (Math.abs(playerY - itemY) < this.hitRangeY)) {
          switch (kind)
          {
          case 10: 
            this.table.add(this.heightSlot, 1);
            // Setting state 1 means the pickup is not counted again and starts its short collect
            // countdown in updateEntities.
            item.set(16, 1);
            GameUtil.playSound(17, false);
            resetPhase();
            break;
          case 11: 
            this.table.add(this.depthSlot, 1);
            item.set(16, 1);
            GameUtil.playSound(24, false);
            resetPhase();
            break;
          default: 
            // The marker goes midway between the two, 10 pixels higher. For example, player (100,
            // 80) and item (120, 90) give (110, 75).
            this.table.set(this.balanceSlot, (playerX + itemX) / 2);
            this.table.set(this.lengthSlot, (playerY + itemY) / 2 - 10);
            GameUtil.setPendingId(1000);
            GameUtil.playSound(29, false);
            hit = true;
          }
        }
      }
    }
    return hit;
  }
  
  private boolean isBelowScreen() {
    // Only the bottom edge ends the round. updatePlayer keeps y at 20 or more at the top, and x is
    // clamped to the screen.
    if (this.table.get(this.ySlot) > GameUtil.screenHeight) {
      return true;
    }
    return false;
  }
  
  private void drawSky(Graphics g) {
    // Mode 1 picks a different pair of colours for the top and bottom halves of the sky.
    int topColor = this.table.get(this.modeSlot) == 1 ? 3226980 : 16771233;
    GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight / 2, topColor);
    int bottomColor = this.table.get(this.modeSlot) == 1 ? 14331803 : 16238501;
    GraphicsHelper.fillColorRect(g, 0, GameUtil.screenHeight / 2, GameUtil.screenWidth, GameUtil.screenHeight / 2, bottomColor);
  }
  
  public void drawBackground(Graphics g) {
    drawSky(g);
    int scroll = this.table.get(this.charSlot);
    int mode = this.table.get(this.modeSlot);
    
    // 120-pixel tiles shifted by the scroll modulo the tile width. For example, a width of 240 and
    // a scroll of 130 give 3 tiles at x = -10, 110 and 230.
    for (int i = 0; i < 1 + GameUtil.screenWidth / 120; i++)
    {
      int x = i * 120 - scroll % 120;
      if (x < GameUtil.screenWidth + 30)
      {
        GraphicsHelper.drawImageById(g, 4, 2, x, 0, 17);
        if (this.table.get(this.modeSlot) == 1) {
          GraphicsHelper.drawImageById(g, 4, 4, x, 40, 3);
        } else {
          GraphicsHelper.drawImageById(g, 4, 3, x, 40, 3);
        }
      }
    }
    
    // Uses 2 + (width - 1) / 176 tiles of 176 pixels, so the screen is still covered when the
    // offset is almost a full tile. Mode 0 draws plain images; other modes draw the scaled
    // variant.
    for (int i = 0; i < 2 + (GameUtil.screenWidth - 1) / 176; i++)
    {
      int x = i * 176 - scroll % 176;
      if (x < GameUtil.screenWidth) {
        if (mode == 0) {
          GraphicsHelper.drawImageById(g, 4, 0, x, GameUtil.screenHeight / 2, 6);
        } else {
          GraphicsHelper.drawScaledImageSafe(g, 4, 0, x, GameUtil.screenHeight / 2, 6, -3, 100);
        }
      }
    }
    for (int i = 0; i < 2 + (GameUtil.screenWidth - 1) / 176; i++)
    {
      int x = i * 176 - scroll % 176;
      if (x < GameUtil.screenWidth) {
        if (mode == 0) {
          GraphicsHelper.drawImageById(g, 4, 1, x, GameUtil.screenHeight, 36);
        } else {
          GraphicsHelper.drawScaledImageSafe(g, 4, 1, x, GameUtil.screenHeight, 36, -3, 100);
        }
      }
    }
  }
  
  /**
   * Creates a new table, so any value from the previous round is dropped, including distance slot
   * 18 and the hit marker.
   */
  private void initState() {
    this.table = new Counters();
    this.table.set(10, GameUtil.SaveData.selectedChar);
    this.table.set(this.charSlot, 0);
    this.table.set(3, 0);
    this.table.set(this.xSlot, GameUtil.screenWidth / 2 - 30);
    this.table.set(this.ySlot, GameUtil.screenHeight / 2);
    this.table.set(4, 0);
    this.table.set(5, 0);
    this.table.set(this.scoreSlot, 0);
  }
  
  public void updatePlayer() {
    // Slots 0 and 1 keep the previous position. drawPlayer compares y with slot 1 to choose the
    // rising or falling pose.
    this.table.set(0, this.table.get(this.xSlot));
    this.table.set(1, this.table.get(this.ySlot));
    // Position moves by the velocity before the velocity decays, so a key press moves the full
    // thrust on its first frame.
    this.table.add(this.xSlot, this.table.get(4));
    int newY = this.table.add(this.ySlot, this.table.get(5));
    // Speed on an axis decays by one toward zero each frame unless a key for that axis is held. A
    // thrust of 6, for example, coasts to a stop in 6 frames.
    if ((this.currentAction != 141) && (this.currentAction != 146))
    {
      if (this.table.get(5) > 0) {
        this.table.add(5, -1);
      }
      if (this.table.get(5) < 0) {
        this.table.add(5, 1);
      }
    }
    if ((this.currentAction != 142) && (this.currentAction != 145))
    {
      if (this.table.get(4) > 0) {
        this.table.add(4, -1);
      }
      if (this.table.get(4) < 0) {
        this.table.add(4, 1);
      }
    }
    if ((this.currentAction == 141) || (this.currentAction == 146))
    {
      // Slot 3 is the scroll speed. Moving up at full thrust slows it by 3 per frame, but
      // only while y is above 20. Moving down at full thrust raises it by 3.
      if ((newY > 20) && (this.table.get(5) == -thrustFor(0))) {
        this.table.add(3, -3);
      }
      if (this.table.get(5) == thrustFor(1)) {
        this.table.add(3, 3);
      }
    }
    if (this.currentAction == 0)
    {
      this.table.set(19, 0);
      this.table.add(8, 1);
      // While idle, every idleFrames frames adds 10 to the scroll speed. Any key press resets this
      // count through the else branch.
      if (this.table.get(8) == this.idleFrames)
      {
        this.table.set(8, 0);
        this.table.add(3, 10);
      }
    }
    else
    {
      this.table.add(19, 1);
      this.table.set(8, 0);
    }
    // The bottom is left unclamped so that isBelowScreen can end the round.
    if (this.table.get(this.xSlot) < 0) {
      this.table.set(this.xSlot, 0);
    } else if (this.table.get(this.xSlot) > GameUtil.screenWidth) {
      this.table.set(this.xSlot, GameUtil.screenWidth);
    }
    if (this.table.get(this.ySlot) < 20) {
      this.table.set(this.ySlot, 20);
    }
    // The clamp to speedLimits[0]..speedLimits[1] runs after every change this frame, so computeStep always
    // sees a speed inside that range.
    if (this.table.get(3) < this.speedLimits[0]) {
      this.table.set(3, this.speedLimits[0]);
    } else if (this.table.get(3) > this.speedLimits[1]) {
      this.table.set(3, this.speedLimits[1]);
    }
    // The scroll distance in charSlot grows by the step each frame, and awardDistance then turns
    // whole steps into score.
    this.table.add(this.charSlot, computeStep(this.table));
    awardDistance();
  }
  
  // Awards score for every full step of distance scrolled since the last award.
  private void awardDistance() {
    int lastScroll = this.table.get(18);
    int scroll = this.table.get(this.charSlot);
    // The remainder below stepDivisor carries over, because slot 18 only moves forward by the
    // whole steps awarded. For example, with a divisor of 50, going from 0 to 120 awards 2 steps,
    // and the next award counts from 100.
    int steps = (scroll - lastScroll) / this.stepDivisor;
    if (steps > 0)
    {
      setScore(steps * this.stepAmount);
      this.table.set(18, lastScroll + steps * this.stepDivisor);
    }
  }
  
  /**
   * The animation step changes every 2 frames, giving a 4-step cycle every 8 frames through
   * walkFrames.
   */
  public void drawWalker(Graphics g, int x, int y)
  {
    int frame = GameUtil.frameCounter % 8 / 2;
    GraphicsHelper.drawImageCentered(g, 4, 10, x, y + 10, 
      this.walkFrames[frame], 28);
    GameUtil.drawChar(g, 0, 0, 0, x, y);
  }
  
  public void drawPlayer(Graphics g)
  {
    int x = this.table.get(this.xSlot);
    int y = this.table.get(this.ySlot);
    int prevY = this.table.get(1);
    int character = this.table.get(10);
    int heldFrames = this.table.get(19);
    int offset = 0;
    int frame = 0;
    // Idle, left and right use the 8-frame walk cycle. Up cycles four steps per frame, where step
    // 3 maps to sprite frame 1. Down holds step 2.
    switch (this.currentAction)
    {
    case 0: 
    case 142: 
    case 145: 
      frame = GameUtil.frameCounter % 8 / 2;
      break;
    case 141: 
      frame = GameUtil.frameCounter % 4;
      break;
    case 146: 
      frame = 2;
    }
    // Step 2 lowers the body 1 pixel and step 0 raises it 1, giving a bob.
    if (frame == 2) {
      offset = 1;
    } else if (frame == 0) {
      offset = -1;
    }
    GraphicsHelper.drawImageCentered(g, 4, 10, x, y + 10 + offset, 
      this.walkFrames[frame], 28);
    // Pose 0 is drawn when idle, pose 22 when the player rose this frame, and pose 20 otherwise.
    if (this.currentAction == 0) {
      GameUtil.drawChar(g, character, 0, 0, x, y + offset);
    } else if (y < prevY) {
      GameUtil.drawChar(g, character, 22, 0, x, y + offset);
    } else {
      GameUtil.drawChar(g, character, 20, 0, x, y + offset);
    }
    // The thrust effect is drawn on the opposite side to the movement: below for up, to the right
    // for left, to the left for right, and above for down. Left and down use frames from 3 on.
    switch (this.currentAction)
    {
    case 141: 
      if (heldFrames < 4)
      {
        // heldFrames is slot 19, the number of frames the current key has been held. Effect frames
        // for counts 1 to 3 are drawn and the sound plays once at 1. When it is 0, the frame
        // index is -1.
        GraphicsHelper.drawImageCentered(g, 4, 14, x, y + 25 + heldFrames * 5, heldFrames - 1, 15);
        if (heldFrames == 1) {
          GameUtil.playSound(25, false);
        }
      }
      break;
    case 142: 
      if (heldFrames < 4)
      {
        GraphicsHelper.drawImageCentered(g, 4, 13, x + 25 + heldFrames * 5, y, heldFrames - 1 + 3, 13);
        if (heldFrames == 1) {
          GameUtil.playSound(25, false);
        }
      }
      break;
    case 145: 
      if (heldFrames < 4)
      {
        GraphicsHelper.drawImageCentered(g, 4, 13, x - 25 - heldFrames * 5, y, heldFrames - 1, 13);
        if (heldFrames == 1) {
          GameUtil.playSound(25, false);
        }
      }
      break;
    case 146: 
      if (heldFrames < 4)
      {
        GraphicsHelper.drawImageCentered(g, 4, 14, x, y - 30 - heldFrames * 5, heldFrames - 1 + 3, 15);
        if (heldFrames == 1) {
          GameUtil.playSound(25, false);
        }
      }
      break;
    }
  }
  
  /**
   * Spawns at most one regular entity per frame. Kind 2 is tried first, then kind 3, and kind 1 is
   * the fallback. Pickups are rolled separately, so one frame can add a regular entity and both
   * pickup kinds.
   */
  public void spawnEntities()
  {
    if (GameUtil.isPickerDemo()) {
      return;
    }
    int count = countActive();
    int score = computeScore(true);
    int spawned = 0;
    // The cap on active regular entities grows with score. For example, enemyCap {2, 100} at a
    // score of 350 allows 2 + 3 = 5.
    if (count < this.enemyCap[0] + score / this.enemyCap[1])
    {
      // For example, kind2Chance {500, 50, 20} at a score of 700 gives 50 + 35 = 85 out of 1000,
      // an 8.5% chance per frame.
      if ((spawned == 0) && 
        (score > this.kind2Chance[0]) && 
        (GameUtil.randomInt(1000, true) < this.kind2Chance[1] + score / this.kind2Chance[2]))
      {
        spawnEntity(2, -1, -1);
        spawned = 1;
      }
      if ((spawned == 0) && 
        (score > this.kind3Chance[0]) && 
        (GameUtil.randomInt(1000, true) < this.kind3Chance[1] + score / this.kind3Chance[2]))
      {
        spawnEntity(3, -1, -1);
        spawned = 1;
      }
      if (spawned == 0)
      {
        spawnEntity(1, -1, -1);
      }
    }
    if (canAfford(0, this.coinChance, this.pickupBonus)) {
      spawnEntity(10, -1, -1);
    }
    if (canAfford(1, this.eggChance, this.pickupBonus)) {
      spawnEntity(11, -1, -1);
    }
  }
  
  /**
   * Slot 13 holds the kind and slot 10 a sprite chosen by randomNotEqual from the player's
   * character. Kinds 0 and 1 also keep an anchor in slots 14 and 15.
   */
  public void spawnEntity(int kind, int x, int y)
  {
    Counters entity = new Counters();
    entity.set(13, kind);
    entity.set(10, randomNotEqual(this.table.get(10)));
    switch (kind)
    {
    case 0: 
    case 1: 
      // Starts off the right edge. One time in ten, its height is aimed 30 pixels above the
      // player.
      int startX = GameUtil.screenWidth + 30 + GameUtil.randomInt(100, true);
      int startY = -30 + GameUtil.randomInt(GameUtil.screenHeight, true);
      if (GameUtil.randomInt(1000, true) < 100) {
        startY = this.table.get(this.ySlot) - 30;
      }
      entity.set(14, startX);
      entity.set(15, startY);
      entity.set(this.xSlot, entity.get(14));
      entity.set(this.ySlot, entity.get(15));
      if (GameUtil.isPickerDemo())
      {
        entity.set(14, x);
        entity.set(15, y);
        entity.set(this.xSlot, entity.get(14));
        entity.set(this.ySlot, entity.get(15));
      }
      break;
    case 10: 
      entity.set(this.xSlot, GameUtil.screenWidth + 30);
      entity.set(this.ySlot, GameUtil.randomInt(GameUtil.screenHeight, true));
      // A negative slot 3 speed makes the pickup's own step smaller than the scroll step. While
      // its state is 0, it drifts left relative to the world.
      entity.set(3, -(30 + GameUtil.randomInt(100, true)));
      break;
    case 11: 
      entity.set(this.xSlot, GameUtil.screenWidth + 30);
      entity.set(this.ySlot, GameUtil.randomInt(GameUtil.screenHeight, true));
      entity.set(3, -(30 + GameUtil.randomInt(100, true)));
      break;
    case 2: 
      entity.set(this.xSlot, GameUtil.screenWidth + GameUtil.randomInt(GameUtil.screenWidth, true));
      entity.set(this.ySlot, -30);
      entity.set(17, this.fallSpeed + GameUtil.randomInt(this.fallSpeed, true));
      break;
    case 3: 
      entity.set(this.xSlot, GameUtil.randomInt(GameUtil.screenWidth, true));
      entity.set(this.ySlot, -30);
      // Copying the player's scroll speed makes this entity's step equal the scroll step, so its
      // screen x does not change as it falls.
      entity.set(3, this.table.get(3));
      entity.set(17, this.fallSpeed + GameUtil.randomInt(this.fallSpeed, true));
      if (GameUtil.isPickerDemo())
      {
        entity.set(this.xSlot, x);
        entity.set(this.ySlot, y);
        entity.set(3, this.table.get(3));
        entity.set(17, this.fallSpeed);
      }
      break;
    }
    // A spawn within 50 pixels of an existing item is dropped, and the spawn is not retried.
    if (!hasNearby(this.items, entity.get(this.xSlot), entity.get(this.ySlot), 50)) {
      this.items.addElement(entity);
    }
  }
  
  public void updateEntities() {
    for (int i = 0; i < this.items.size(); i++)
    {
      Counters item = (Counters)this.items.elementAt(i);
      int kind = item.get(13);
      int state = item.get(16);
      // Slot 19 counts frames since spawn and drives the swing angle below.
      int phase = item.add(19, 1);
      if (state == 0)
      {
        // The scroll step moves the anchor and x left, and the item's own step moves x right
        // again. For kinds 0 and 1, x is then recomputed from the anchor, so only the anchor shift
        // matters.
        item.add(14, -computeStep(this.table));
        item.add(this.xSlot, -computeStep(this.table));
        item.add(this.xSlot, computeStep(item));
      }
      switch (kind)
      {
      case 0: 
      case 1: 
        // The angle rises 8 degrees per frame from 45 to 117, then falls back. For example, phase
        // 0 gives 45, 9 gives 117, 10 gives 117 and 19 gives 45. The result is a swing around the
        // anchor.
        int angle = phase % 20 < 10 ? 45 + 8 * (phase % 20) : 117 - 8 * (phase % 20 - 10);
        int dx = cosLookup(angle) / 3;
        int dy = sineLookup(angle) / 3;
        item.set(this.xSlot, item.get(14) + dx);
        item.set(this.ySlot, item.get(15) + dy);
        if ((item.get(this.xSlot) < -20) || (item.get(this.ySlot) > GameUtil.screenHeight + 20)) {
          // State 100 marks the item for removal in the second loop.
          item.set(16, 100);
        }
        break;
      case 2: 
      case 3: 
        item.add(this.ySlot, item.get(17));
        if ((item.get(this.xSlot) < -20) || (item.get(this.ySlot) > GameUtil.screenHeight + 20)) {
          item.set(16, 100);
        }
        break;
      case 10: 
      case 11: 
        // After collection the state counts from 1 to 10, and at 10 it becomes 100 for removal.
        // Uncollected pickups move 2 pixels further left each frame.
        if ((state > 0) && (state < 100))
        {
          if (state < 10) {
            item.add(16, 1);
          } else {
            item.set(16, 100);
          }
        }
        else
        {
          item.add(this.xSlot, -2);
          if (item.get(this.xSlot) < -20) {
            item.set(16, 100);
          }
        }
        break;
      default:
        break;
      }
    }
    // Removal happens in a separate pass after all updates. Stepping i back stops the element that
    // shifts into the freed place from being skipped.
    for (int i = 0; i < this.items.size(); i++) {
      if (((Counters)this.items.elementAt(i)).get(16) == 100)
      {
        this.items.removeElementAt(i);
        i--;
      }
    }
  }
  
  public void drawEntities(Graphics g)
  {
    for (int i = 0; i < this.items.size(); i++)
    {
      Counters item = (Counters)this.items.elementAt(i);
      int x = item.get(this.xSlot);
      int y = item.get(this.ySlot);
      int kind = item.get(13);
      int sprite = item.get(10);
      int state = item.get(16);
      switch (kind)
      {
      case 0: 
      case 1: 
        drawBalloon(g, sprite, x, y, item.get(14), item.get(15));
        break;
      case 10: 
      case 11: 
        int frame = kind == 10 ? 0 : 1;
        // Drawing also advances a collected pickup's limitSlot each frame, and drawIcon receives
        // that count.
        if (state != 0) {
          item.add(this.limitSlot, 1);
        }
        GameUtil.drawIcon(g, x, y, frame, 33, item.get(this.limitSlot));
        break;
      case 2: 
      case 3: 
        GraphicsHelper.drawImageById(g, 4, 11, x, y - 22, 33);
        GameUtil.drawChar(g, sprite, 24, 1, x, y);
        break;
      }
    }
  }
  
  /**
   * Draws a string from the anchor (from) to the entity (to): a black line on each side of a
   * yellow line, with the balloon image at the anchor and the character at the other end.
   */
  public void drawBalloon(Graphics g, int sprite, int toX, int toY, int fromX, int fromY)
  {
    g.setColor(0);
    g.drawLine(fromX - 1, fromY - 10, toX - 1, toY - 10);
    g.drawLine(fromX + 1, fromY - 10, toX + 1, toY - 10);
    g.setColor(16776960);
    g.drawLine(fromX, fromY - 10, toX, toY - 10);
    GraphicsHelper.drawImageById(g, 4, 12, fromX, fromY - 10, 3);
    GameUtil.drawChar(g, sprite, 24, 1, toX, toY);
  }
  
  /**
   * initState must come before setCounter, because initState replaces the table that setCounter
   * writes into. The new slot then copies the mode.
   */
  public void resetGame() {
    clearPages();
    this.items = new Vector();
    initState();
    setCounter(this.table, this.modeSlot);
    this.table.set(this.newSlot, this.table.get(this.modeSlot));
    reset();
  }
  
  private void runSubState(Graphics g) {
    // Read once per frame so every sub-state shows the same totals.
    int score = computeScore(true);
    int coins = this.table.get(this.heightSlot);
    int eggs = this.table.get(this.depthSlot);
    int character = this.table.get(10);
    switch (Scene.flags[1])
    {
    case 0: 
      drawBackground(g);
      drawEntities(g);
      drawHud(g);
      // flags[3] advances each frame until drawBar reports that the bar has finished.
      if (drawBar(g, Scene.flags[3]++, character)) {
        setFlags(-1, 1000, 0, 0);
      }
      GameCanvas.tickFrame();
      break;
    case 1000: 
      drawBackground(g);
      drawEntities(g);
      drawHud(g);
      if (animateFlyIn(g))
      {
        // The first time a round scores 1000 or more while the page's game count is 10 or less,
        // the count is set to 11 and saved. The unlock screen then shows once.
        if ((score >= 1000) && (GameUtil.SaveData.gameCounts[this.pageCount] <= 10))
        {
          GameUtil.SaveData.gameCounts[this.pageCount] = 11;
          GameUtil.SaveData.saveGameCounts();
          setFlags(-1, 1500, 0, 1);
        }
        else
        {
          setFlags(-1, 2000, 0, 1);
        }
        // Runs once, on the frame the fly-in finishes, so the score is added to count 10 only once
        // per round.
        finishLevel();
      }
      break;
    case 1500: 
      drawBackground(g);
      drawNightOpened(g);
      GameCanvas.tickFrame();
      break;
    case 2000: 
      drawBackground(g);
      MenuScreen.drawResultsPanel(g, this.pageCount, score, coins, eggs, this.table.get(this.levelSlot), Scene.flags[3]);
      GameCanvas.tickFrame();
      break;
    }
  }
  
  private void finishLevel() {
    int score = computeScore(true);
    // Adds the round score to saved count 10 on every finish.
    GameUtil.SaveData.addCount(10, score);
    // Scene.nightRounds only builds up while these conditions hold. Once it reaches 3 or more, every
    // qualifying finish uses item 10 again.
    if ((GameUtil.SaveData.nightMode == 1) && (this.table.get(this.levelSlot) == 0) && (score <= 20))
    {
      Scene.nightRounds += 1;
      if (Scene.nightRounds >= 3) {
        MissionScreen.completeTask(10);
      }
    }
  }
  
  private void saveScore(int page) {
    // Saves the round score with the coin count from heightSlot and the egg count from depthSlot.
    updateBest(page, computeScore(true), this.table.get(this.heightSlot), this.table.get(this.depthSlot));
  }
}
