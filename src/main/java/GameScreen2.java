/*
 * Runs a three-lane falling-note game as a state machine keyed on flags[0]: paint draws and
 * advances each state (reset, demo, level choice, intro, play, results, pause, exits), and
 * setState turns key codes into state changes or lane hits. During play, updateItems pulls one
 * cell per tick from the notes matrix through nextNote, spawns note Counters into items, moves
 * them down and counts misses. tryHit marks a note near the hit line as hit and scores it, and
 * drawItems steps each hit note's state until updateItems removes it. Run values live in the table
 * Counters under the int key fields, shared by the update, hit and draw code. loadConfig has to
 * fill the threshold and sequence arrays before play, since nextNote and updateItems index them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three-lane rhythm gameplay screen, extends Scene.
 * Note patterns are described by tables, chosen by the current score.
 */
public class GameScreen2 extends Scene {
   /**
    * Frames between note reads. nextNote takes frameCounter modulo this value, so zero would throw
    * ArithmeticException.
    */
   private int tickInterval;
   /**
    * Largest distance in pixels between a note's Y and hitLineY that tryHit still accepts.
    */
   private int hitTolerance;
   /**
    * Amount handed to setScore on each successful hit.
    */
   private int hitPoints;
   /**
    * Two entries: the score where extra fall speed begins, and the score per extra pixel. With
    * {500, 100} and score 750, notes move (750 - 500) / 100 = 2 pixels faster per update. The
    * second entry must be nonzero.
    */
   private int[] speedThresholds;
   /**
    * Three ascending scores that split the choice of sequence into four bands: below [0], below
    * [1], below [2], and the rest.
    */
   private int[] sequenceThresholds;
   /**
    * Each sequence lists rows of the notes matrix, played in order. Sequences 0 to 3 match the
    * four score bands.
    */
   private int[] sequence0;
   private int[] sequence1;
   private int[] sequence2;
   private int[] sequence3;
   /**
    * Passed to canAfford together with coinChance or eggChance when a note spawns.
    */
   private int[] pickupDeltas;
   private int laneTopY = 27; // lane start (top) Y coordinate
   private int hitLineY = GameUtil.screenHeight - 40; // hit line Y coordinate

   /**
    * The key fields index Counters entries. laneKey, itemStateKey, itemVariantKey and
    * itemEffectKey are read from each note; fallSpeedKey is held both in the table and in every
    * note; the others live in the screen's table.
    */
   private int laneKey = 1;  // lane index key in counter table
   public int dancerKey = 2;   // dancer character key in counter table
   /**
    * Set to 1 by a key press and cleared by drawLanes once it has drawn the pressed pad, so a
    * press shows for one paint. The same holds for centerLaneKey and rightLaneKey.
    */
   private int leftLaneKey = 3;
   private int centerLaneKey = 4;
   private int rightLaneKey = 5;
   /**
    * Index 0 to 3 of the active sequence, or -1 when nextNote must choose a new one from the
    * score.
    */
   private int patternKey = 7;
   /**
    * Position within the active sequence.
    */
   private int sequenceStep = 8;
   /**
    * Row of notes being played. It is -1 right after a new sequence is chosen, until its first row
    * is loaded.
    */
   private int noteKey = 9;
   /**
    * Cell within that row that the next tick returns.
    */
   private int noteStep = 10;
   /**
    * Per-note state: 0 while falling, counting up from 1 after a hit, and 100 or more once the
    * note is due for removal.
    */
   private int itemStateKey = 11;
   /**
    * Tens digit of the note code. A hit on variant 1 sets pending id 100.
    */
   private int itemVariantKey = 12;
   /**
    * Ones digit of the note code. It selects hit sound 29 + effect.
    */
   private int itemEffectKey = 13;
   /**
    * Countdown that starts at 22 in initState and gates spawning in updateItems.
    */
   private int musicWaitKey = 15;
   /**
    * In the table it holds the current speed, set by 1xxx cells. Each note copies it when it
    * spawns, so later changes leave notes already on screen alone.
    */
   private int fallSpeedKey = 16;
   /**
    * Count of missed notes. Any value above 0 ends play on the next paint.
    */
   private int missKey = 17;
   /**
    * 0 means idle sway, and 1 to 6 step through the hit dance poses in drawLanes.
    */
   private int animPhaseKey = 18;
   /**
    * Second character, drawn on the right. It is chosen in initState from characters other than
    * the dancer.
    */
   private int partnerKey = 19;
   /**
    * Note rows parsed from the resource file. nextNote reads each row one cell per tick.
    */
   private int[][] notes;
   /**
    * Center X of the three lanes, 39 pixels apart around the screen middle.
    */
   private int[] laneX;

   /**
    * Maps config rows to fields by fixed index, taking a single value or a whole row. coinChance,
    * eggChance, focusIndex and anchor are not declared in this class and are set here too.
    */
   public void loadConfig(int[][] data) {
      this.tickInterval = GameUtil.firstValue(data, 0);
      this.hitTolerance = GameUtil.firstValue(data, 2);
      this.hitPoints = GameUtil.firstValue(data, 3);
      this.speedThresholds = GameUtil.rowAt(data, 4);
      this.sequenceThresholds = GameUtil.rowAt(data, 5);
      this.sequence0 = GameUtil.rowAt(data, 6);
      this.sequence1 = GameUtil.rowAt(data, 7);
      this.sequence2 = GameUtil.rowAt(data, 8);
      this.sequence3 = GameUtil.rowAt(data, 9);
      this.coinChance = GameUtil.firstValue(data, 15);
      this.eggChance = GameUtil.firstValue(data, 16);
      this.focusIndex = GameUtil.firstValue(data, 17);
      this.anchor = GameUtil.firstValue(data, 18);
      this.pickupDeltas = GameUtil.rowAt(data, 19);
   }

   /**
    * pageCount selects the save slot for best score and game count. The hit line is 12 pixels
    * higher on screens taller than 220: height 240 gives 188, height 208 gives 168.
    */
   public GameScreen2(int pageCount, int caseIndex) {
      this.pageCount = pageCount;
      this.caseIndex = caseIndex;
      this.laneX = new int[]{GameUtil.screenWidth / 2 - 39, GameUtil.screenWidth / 2, GameUtil.screenWidth / 2 + 39};
      this.hitLineY = GameUtil.screenHeight > 220 ? GameUtil.screenHeight - 40 - 12 : GameUtil.screenHeight - 40;
      this.notes = ResourceLoader.parseIntMatrix(ResourceLoader.loadFile("/1560.txt"));
   }

   public void paint(Graphics g) {
      // States 0 and 100 both rebuild the run. 0 goes on to the demo (200), while 100, which state
      // 10000 uses for a retry, goes straight to setup (400).
      switch(flags[0]) {
      case 0:
         this.resetGame();
         this.setFlags(200, 0, 0, 0);
         break;
      case 100:
         this.resetGame();
         this.setFlags(400, 0, 0, 0);
         break;
      case 200:
         this.drawBackground(g);
         this.drawLanes(g);
         this.drawOverlay(g);
         // flags[2] turns 1 when setState sees key 8 in this state. Until then the demo keeps
         // running, with flags[3] as its tick.
         if(flags[2] == 0) {
            this.drawMenu(g, this.pageCount);
            this.drawDemo(g, flags[3]++);
            GameCanvas.tickFrame();
         } else {
            this.setFlags(400, 0, 0, 0);
            this.initSlots();
         }
         break;
      case 400:
         this.initSlots();
         // flags[2] = 40 starts the countdown that state 500 decrements and passes to drawChoice.
         this.setFlags(500, 0, 40, 0);
         break;
      case 444:
         // State 444 is a black screen with fixed images. Only key 190 in setState leaves it, back
         // to play.
         g.setColor(0);
         g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
         GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
         GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
         GameCanvas.tickFrame();
         break;
      case 500:
         this.drawBackground(g);
         this.drawLanes(g);
         this.drawOverlay(g);
         // Any nonnegative result ends the choice. A value other than 100 is stored as the level
         // in levelSlot, while 100 leaves the level unchanged.
         int choice = this.drawChoice(g, flags[1], flags[2]--, flags[3] != 0);
         if(choice >= 0) {
            if(choice != 100) {
               this.table.set(this.levelSlot, choice);
            }

            this.setFlags(1000, 0, 0, 0);
         }

         GameCanvas.tickFrame();
         break;
      case 1000:
         this.drawBackground(g);
         this.drawItems(g);
         this.drawLanes(g);
         this.drawOverlay(g);
         // The intro repeats every paint until animateIntro returns true, and then play (2000)
         // begins.
         boolean introDone = this.animateIntro(g);
         GameCanvas.tickFrame();
         if(introDone) {
            this.setFlags(2000, 0, 0, 0);
         }
         break;
      case 2000:
         this.drawBackground(g);
         this.updateAndDraw(g);
         GameCanvas.tickFrame();
         // Checked after the frame is drawn. The first miss moves to results (3000) and sets
         // pending id 1000.
         if(this.hasMissed()) {
            this.setFlags(3000, 0, 0, 0);
            GameUtil.setPendingId(1000);
         }
         break;
      case 3000:
         this.drawBackground(g);
         this.drawSession(g);
         break;
      case 10000:
         // States 10000, 20000 and 40000 each save the best result first. They then retry, open
         // the picker, or open the egg house.
         this.saveBest(this.pageCount);
         this.setFlags(100, 0, 0, 0);
         break;
      case 20000:
         this.saveBest(this.pageCount);
         MenuScreen.showPicker();
         break;
      case 30000:
         this.drawBackground(g);
         this.drawOverlay(g);
         // Pause menu; once paintPauseMenu returns false, play resumes in state 2000.
         if(!MenuScreen.paintPauseMenu(g)) {
            this.setFlags(2000, -1, -1, -1);
         }
         break;
      case 40000:
         this.saveBest(this.pageCount);
         MenuScreen.showEggHouse();
      }

   }

   /**
    * Interprets a key code according to the current state. In play, 142, 131 and 145 hit the left,
    * center and right lanes, 8 pauses and 190 opens state 444. On the results panel, 142 and 145
    * move the choice and 8 or 131 confirm it.
    */
   public void setState(int key) {
      switch(flags[0]) {
      case 200:
         if(key == 8 && flags[2] == 0) {
            flags[2] = 1;
         }
         break;
      case 444:
         switch(key) {
         case 190:
            flags[0] = 2000;
            break;
         default:
            return;
         }
         break;
      case 500:
         this.setFlag(key);
         break;
      case 2000:
         switch(key) {
         case 8:
            this.saveBest(this.pageCount);
            this.setFlags(30000, -1, -1, -1);
            // Pausing saves the best result first and resets the sound player.
            GameCanvas.instance.soundPlayer.reset();
            break;
         default:
            break;
         case 131:
            // The pad is marked pressed even when tryHit finds no note, so the pad flashes on
            // every press.
            this.table.set(this.centerLaneKey, 1);
            this.tryHit(1);
            break;
         case 142:
            this.table.set(this.leftLaneKey, 1);
            this.tryHit(0);
            break;
         case 145:
            this.table.set(this.rightLaneKey, 1);
            this.tryHit(2);
            break;
         case 190:
            flags[0] = 444;
         }
         break;
      case 3000:
         // Substate 1500 is the night-opened notice, and only key 131 moves on to the results
         // panel.
         if(flags[1] == 1500) {
            if(key == 131) {
               this.setFlags(-1, 2000, -1, -1);
               break;
            }
         } else if(flags[1] == 2000) {
            switch(key) {
            case 8:
            case 131:
               GameUtil.playSound(0, false);
               // Confirmed choice: 0 opens the egg house (40000), 1 retries (10000), 2 opens the
               // picker (20000). drawSession opens the panel with choice 1.
               if(flags[3] == 0) {
                  this.setFlags(40000, 0, 0, -1);
                  break;
               } else if(flags[3] == 1) {
                  this.setFlags(10000, 0, 0, -1);
                  break;
               } else if(flags[3] == 2) {
                  this.setFlags(20000, 0, 0, -1);
               }
               break;
            default:
               break;
            case 142:
            case 145:
               GameUtil.playSound(18, false);
               // Steps the choice by -1 for key 142 or +1 for key 145 within three options through
               // wrapIndex.
               flags[3] = GameUtil.wrapIndex(flags[3], key == 142?-1:1, 3);
            }
         }
         break;
      case 30000:
         MenuScreen.onPauseMenuKey(key);
      }

   }

   /**
    * Has no body. Keys arrive through setState.
    */
   public void onKey(int key) {
   }

   /**
    * Moves notes before drawing them so the frame shows their new spots. Pads are drawn before
    * notes, so notes appear on top.
    */
   public void updateAndDraw(Graphics g) {
      this.updateItems();
      this.emptyHook();
      this.drawLanes(g);
      this.drawItems(g);
      this.drawOverlay(g);
   }

   /**
    * tick runs in an 80-step cycle. In steps 0 to 39 a note falls through lane step / 10 at 6
    * pixels per step, and a hit flash shows in lane (step - 10) / 10 for the first four steps of
    * each ten. For example, step 23 puts the note in lane 2 at midY - 12 and the flash in lane 1
    * at frame 3. At step 30 to 39 no lane matches, so no note falls.
    */
   public void drawDemo(Graphics g, int tick) {
      int step = tick % 80;
      int midY = GameUtil.screenHeight / 2 - 5;
      g.setClip(GameUtil.screenWidth / 2 - 75, midY - 50, 150, 100);
      int[] demoX = new int[]{GameUtil.screenWidth / 2 - 35, GameUtil.screenWidth / 2, GameUtil.screenWidth / 2 + 35};
      if(step < 40) {
         for(int lane = 0; lane < 3; ++lane) {
            GraphicsHelper.fillColorRect(g, demoX[lane] - 14, midY - 55, 28, 100, 5156051);
            GraphicsHelper.drawImageById(g, 12, 27, demoX[lane], midY + 30, 3);
            if(step / 10 == lane) {
               GraphicsHelper.drawImageCentered(g, 9, 5, demoX[lane], midY - 30 + step % 10 * 6, 0, 17);
            }

            if(step >= 10 && step % 10 < 4) {
               GraphicsHelper.drawImageCentered(g, 9, 6, demoX[(step - 10) / 10], midY + 30, step % 10, 50);
            }
         }

         // Each lane's key image is highlighted on the step where its note reaches the pad: 10, 20
         // and 30.
         GameCanvas.instance.pickerScreen.drawEffectFrame(g, demoX[0], midY - 35, 142, step == 10);
         GameCanvas.instance.pickerScreen.drawEffectFrame(g, demoX[1], midY - 35, 131, step == 20);
         GameCanvas.instance.pickerScreen.drawEffectFrame(g, demoX[2], midY - 35, 145, step == 30);
      } else {
         // Steps 40 to 79 highlight the left, center and right keys in turn for ten steps each,
         // starting at step 50, beside three tip texts.
         GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, midY - 40, 142, step % 40 / 10 == 1);
         GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, midY - 40, 131, step % 40 / 10 == 2);
         GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 0, midY - 40, 145, step % 40 / 10 == 3);
         GraphicsHelper.drawText(g, GameUtil.getTipText(18), GameUtil.screenWidth / 2 + 20, midY - 40, 6, 0);
         GraphicsHelper.drawText(g, GameUtil.getTipText(19), GameUtil.screenWidth / 2 - 70, midY - 10, 6, 0);
         GraphicsHelper.drawText(g, GameUtil.getTipText(20), GameUtil.screenWidth / 2 - 70, midY + 20, 6, 0);
      }

      // Undoes the 150 by 100 clip set at the start so later drawing is not cut off.
      GraphicsHelper.resetClip(g);
   }

   /**
    * initState replaces the table, so it must run before setCounter and the newSlot copy, which
    * write into the new table.
    */
   public void resetGame() {
      this.clearPages();
      this.items = new Vector();
      this.initState();
      this.setCounter(this.table, this.modeSlot);
      this.table.set(this.newSlot, this.table.get(this.modeSlot));
      this.resetPhase();
   }

   /**
    * Mode 0 uses image frames 0 and 1, and any other mode uses 20 and 21. Tiles are 30 pixels,
    * with one extra row and column: width 176 gives 176 / 30 + 1 = 6 columns covering 180 pixels.
    */
   private void drawBackground(Graphics g) {
      int mode = this.table.get(this.modeSlot);
      GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0);
      GraphicsHelper.drawColorLine(g, this.laneX[0], 0, this.laneX[0], GameUtil.screenHeight, 16777215);
      GraphicsHelper.drawColorLine(g, this.laneX[1], 0, this.laneX[1], GameUtil.screenHeight, 16777215);
      GraphicsHelper.drawColorLine(g, this.laneX[2], 0, this.laneX[2], GameUtil.screenHeight, 16777215);

      int lane;
      int tile;
      int col;
      for(int row = 0; row < GameUtil.screenHeight / 30 + 1; ++row) {
         for(col = 0; col < GameUtil.screenWidth / 30 + 1; ++col) {
            GraphicsHelper.drawImageById(g, 9, mode == 0?0:20, col * 30, row * 30, 20);
         }
      }

      for(lane = 0; lane < 3; ++lane) {
         // Lane strips are tiled from laneTopY to the bottom of the screen.
         for(tile = 0; tile < (GameUtil.screenHeight - this.laneTopY) / 30 + 1; ++tile) {
            GraphicsHelper.drawImageById(g, 9, mode == 0?1:21, this.laneX[lane], this.laneTopY + tile * 30, 17);
         }
      }

   }

   /**
    * Starts a fresh table with the player at the screen center on the hit line. patternKey -1
    * makes the first note read choose a sequence.
    */
   private void initState() {
      this.table = new Counters();
      this.table.set(this.dancerKey, GameUtil.SaveData.selectedChar);
      this.table.set(this.xSlot, GameUtil.screenWidth / 2);
      this.table.set(this.ySlot, this.hitLineY);
      this.table.set(this.musicWaitKey, 22);
      this.table.set(this.patternKey, -1);

      // Thirty random picks are tried for the partner character, and the last one the save data
      // allows is kept. If none is allowed, partnerKey keeps its earlier value.
      for(int attempt = 0; attempt < 30; ++attempt) {
         // Each pick comes from randomNotEqual with the dancer as argument, and is kept only if
         // that character's save flag is nonzero.
         int partner = this.randomNotEqual(this.table.get(this.dancerKey));
         if(GameUtil.SaveData.charFlags[partner] != 0) {
            this.table.set(this.partnerKey, partner);
         }
      }

   }

   /**
    * Runs every play frame between update and draw, and does nothing.
    */
   private void emptyHook() {
   }

   /**
    * Draws the three pads on the hit line, using a scaled image for pressed pads. On screens wider
    * than 176 it also draws the dancer at -90 and the partner at +90 from the center, and advances
    * the hit dance.
    */
   private void drawLanes(Graphics g) {
      int dancer = this.table.get(this.dancerKey);
      int partner = this.table.get(this.partnerKey);
      int leftPressed = this.table.get(this.leftLaneKey);
      int rightPressed = this.table.get(this.rightLaneKey);
      int centerPressed = this.table.get(this.centerLaneKey);
      Image pressedImage = GraphicsHelper.getScaledImage(12, 27, 0, 120);
      if(leftPressed == 1) {
         GraphicsHelper.drawImageAligned(g, pressedImage, this.laneX[0], this.hitLineY, 3);
         this.table.set(this.leftLaneKey, 0);
      } else {
         GraphicsHelper.drawImageById(g, 12, 27, this.laneX[0], this.hitLineY, 3);
      }

      if(centerPressed == 1) {
         GraphicsHelper.drawImageAligned(g, pressedImage, this.laneX[1], this.hitLineY, 3);
         this.table.set(this.centerLaneKey, 0);
      } else {
         GraphicsHelper.drawImageById(g, 12, 27, this.laneX[1], this.hitLineY, 3);
      }

      if(rightPressed == 1) {
         GraphicsHelper.drawImageAligned(g, pressedImage, this.laneX[2], this.hitLineY, 3);
         this.table.set(this.rightLaneKey, 0);
      } else {
         GraphicsHelper.drawImageById(g, 12, 27, this.laneX[2], this.hitLineY, 3);
      }

      if(GameUtil.screenWidth > 176) {
         int dancePhase = this.table.get(this.animPhaseKey);
         int dancerY = this.table.get(this.ySlot);
         int sway;
         if(dancePhase == 0) {
            // Idle: both characters sway by frameOffset of frameCounter % 4.
            sway = dancePhase == 0?GameUtil.frameOffset(GameUtil.frameCounter % 4):0;
            GraphicsHelper.drawImageCentered(g, 9, 8, GameUtil.screenWidth / 2 - 90, dancerY + sway + 5, GameUtil.frameCounter % 2, 30);
            GraphicsHelper.drawImageCentered(g, 9, 8, GameUtil.screenWidth / 2 + 90, dancerY + sway + 5, GameUtil.frameCounter % 2, 30);
            GameUtil.drawChar(g, dancer, 20, 0, GameUtil.screenWidth / 2 - 90, dancerY + sway);
            GameUtil.drawChar(g, partner, 20, 1, GameUtil.screenWidth / 2 + 90, dancerY + sway);
         } else if(dancePhase < 7) {
            int[] poses = new int[]{3, 4, 5, 6, 4, 3};
            int[] bob = new int[]{2, 3, 1, 0, 1, -1};
            int[] lift = new int[]{1, 1, -18, -22, 0, 0};
            GraphicsHelper.drawImageCentered(g, 9, 8, GameUtil.screenWidth / 2 - 90, dancerY + bob[dancePhase - 1] + 5, 2, 30);
            GraphicsHelper.drawImageCentered(g, 9, 8, GameUtil.screenWidth / 2 + 90, dancerY + bob[dancePhase - 1] + 5, 2, 30);
            GameUtil.drawChar(g, dancer, poses[dancePhase - 1], 0, GameUtil.screenWidth / 2 - 90, dancerY + bob[dancePhase - 1] + lift[dancePhase - 1]);
            GameUtil.drawChar(g, partner, poses[dancePhase - 1], 1, GameUtil.screenWidth / 2 + 90, dancerY + bob[dancePhase - 1] + lift[dancePhase - 1]);
            if(dancePhase == 6) {
               this.table.set(this.animPhaseKey, 0);
            } else {
               this.table.add(this.animPhaseKey, 1);
            }
         }
      }

   }

   // note code: (lane + 1) * 100 + variant * 10 + effect
   private void spawnItem(int code) {
      // Code 0 spawns nothing. Code 231 gives lane 1, variant 3 and effect 1. The hundreds digit
      // must be 1 to 3, or laneX is indexed out of range.
      if(code != 0) {
         int effect = code % 10;
         int lane = code / 100 - 1;
         int variant = code % 100 / 10;
         Counters note = new Counters();
         note.set(this.itemEffectKey, effect);
         note.set(this.xSlot, this.laneX[lane]);
         note.set(this.laneKey, lane);
         note.set(this.itemVariantKey, variant);
         // New notes start 10 pixels below the top of the lane.
         note.set(this.ySlot, this.laneTopY + 10);
         note.set(this.fallSpeedKey, this.table.get(this.fallSpeedKey));
         // Outside the picker demo, canAfford can mark the note 10 (coinChance) or 11 (eggChance).
         // The egg check runs second, so it wins when both pass.
         if(!GameUtil.isPickerDemo()) {
            if(this.canAfford(0, this.coinChance, this.pickupDeltas)) {
               note.set(this.levelSlot, 10);
            }

            if(this.canAfford(1, this.eggChance, this.pickupDeltas)) {
               note.set(this.levelSlot, 11);
            }
         }

         this.items.addElement(note);
      }
   }

   /**
    * Returns -1 on frames that are not a multiple of tickInterval. Otherwise it returns the next
    * cell of the current row. With sequence {4, 7} and a three-cell row 4, ticks yield
    * notes[4][0], [1] and [2]; after [2], noteStep resets and row 7 is loaded. Once the sequence
    * runs out, patternKey goes back to -1.
    */
   private int nextNote() {
      if(GameUtil.frameCounter % this.tickInterval != 0) {
         return -1;
      } else {
         int score = this.computeScore(true);
         int sequenceIndex = this.table.get(this.patternKey);
         int step = this.table.get(this.sequenceStep);
         int row = this.table.get(this.noteKey);
         int cell = this.table.get(this.noteStep);
         int[] sequence = null;
         // A pattern of -1 means no sequence is active: one of four sequences is chosen by
         // comparing the score with three ascending sequence thresholds, and all step counters
         // restart.
         if(sequenceIndex == -1) {
            if(score < this.sequenceThresholds[0]) {
               sequenceIndex = this.table.set(this.patternKey, 0);
            } else if(score < this.sequenceThresholds[1]) {
               sequenceIndex = this.table.set(this.patternKey, 1);
            } else if(score < this.sequenceThresholds[2]) {
               sequenceIndex = this.table.set(this.patternKey, 2);
            } else {
               sequenceIndex = this.table.set(this.patternKey, 3);
            }

            step = this.table.set(this.sequenceStep, 0);
            row = this.table.set(this.noteKey, -1);
            cell = this.table.set(this.noteStep, 0);
         }

         switch(sequenceIndex) {
         case 0:
            sequence = this.sequence0;
            break;
         case 1:
            sequence = this.sequence1;
            break;
         case 2:
            sequence = this.sequence2;
            break;
         case 3:
            sequence = this.sequence3;
         }

         // row is below 0 only right after a new sequence is chosen, so this loads its first row.
         if(row < 0) {
            row = this.table.set(this.noteKey, sequence[step]);
         }

         this.table.add(this.noteStep, 1);
         // cell and row keep the values read before the counters moved, so the return below gives
         // the current cell even when this tick moves on to a new row or ends the sequence.
         if(cell + 1 == this.notes[row].length) {
            this.table.set(this.noteStep, 0);
            this.table.add(this.sequenceStep, 1);
            if(this.table.get(this.sequenceStep) >= sequence.length) {
               this.table.set(this.patternKey, -1);
            } else {
               this.table.set(this.noteKey, sequence[this.table.get(this.sequenceStep)]);
            }
         }

         return this.notes[row][cell];
      }
   }

   private void updateItems() {
      // musicWaitKey counts down once per update. While the branch is active, each frame waits
      // 100 ms and skips spawning until the count reaches 0. It then moves to -1000, which keeps
      // it below -100 so this branch does not run again.
      int waitTicks = this.table.add(this.musicWaitKey, -1);
      // The wait runs only outside the picker demo and when save count 2 is positive. The count
      // starts at 22 and the first update leaves 21, so sound 3 plays on the second update, and
      // spawning starts after 22 updates of 100 ms each.
      if(!GameUtil.isPickerDemo() && GameUtil.SaveData.getCount(2) > 0 && waitTicks > -100) {
         if(waitTicks == 20) {
            GameUtil.playSound(3, false);
         }

         GameCanvas.sleepMillis(100);
         if(waitTicks != 0) {
            return;
         }

         this.table.set(this.musicWaitKey, -1000);
      }

      // An off-tick -1 matches neither case. A cell from 1000 to 1999 sets the speed, so 1004
      // gives 4. A cell from 100 upward spawns a note, and cells 0 to 99 are ignored.
      int cell = this.nextNote();
      if(cell / 1000 == 1) {
         this.table.set(this.fallSpeedKey, cell % 1000);
      } else if(cell / 100 > 0) {
         this.spawnItem(cell);
      }

      int score = this.computeScore(true);
      // The result is 0 below the first threshold. Above it, one pixel is added per
      // speedThresholds[1] points, so the second entry must be nonzero.
      int extraSpeed = score < this.speedThresholds[0]?0:(score - this.speedThresholds[0]) / this.speedThresholds[1];

      for(int i = 0; i < this.items.size(); ++i) {
         Counters note = (Counters)this.items.elementAt(i);
         int state = note.get(this.itemStateKey);
         int y = note.get(this.ySlot);
         // A note still falling that passes 20 pixels below the player row counts as missed: its
         // spot is kept for the overlay mark, and the miss count ends the run on the next paint.
         if(state == 0 && y > this.table.get(this.ySlot) + 20) {
            this.table.set(this.balanceSlot, note.get(this.xSlot));
            this.table.set(this.lengthSlot, note.get(this.ySlot));
            // Uses the value set returns as the new state, so the removal check below still sees
            // 100 in this pass.
            state = note.set(this.itemStateKey, 100);
            this.table.add(this.missKey, 1);
         }

         if(state == 0) {
            // Only falling notes move. Hit notes stay where they were struck while drawItems
            // animates them.
            note.add(this.ySlot, note.get(this.fallSpeedKey) + extraSpeed);
         }

         if(state >= 100) {
            // Stepping i back keeps the next note from being skipped after the removal shifts the
            // Vector.
            this.items.removeElementAt(i--);
         }
      }

   }

   /**
    * Draws falling notes with the sprite frame matching their lane, and animates hit notes. When
    * newSlot is 3, falling notes show only 2 frames out of every 5.
    */
   private void drawItems(Graphics g) {
      int mode = this.table.get(this.modeSlot);
      int darkness = this.table.get(this.newSlot);

      for(int i = 0; i < this.items.size(); ++i) {
         Counters note = (Counters)this.items.elementAt(i);
         int x = note.get(this.xSlot);
         int y = note.get(this.ySlot);
         int marker = note.get(this.levelSlot);
         int state = note.get(this.itemStateKey);
         if(state == 0) {
            if(darkness != 3 || GameUtil.frameCounter % 5 < 2) {
               GraphicsHelper.drawImageCentered(g, 9, 5, x, y, note.get(this.laneKey), 17);
            }
         } else {
            // States 1 to 3 draw hit flash frames 0 to 2 on the hit line.
            if(state < 4) {
               GraphicsHelper.drawImageCentered(g, 9, 6, x, this.hitLineY, state - 1, 50);
            }

            if(!GameUtil.isPickerDemo()) {
               // On screens up to 176 wide, the coin or egg icon is drawn at the note. On wider
               // screens it is drawn above the matching character, with the note's limitSlot as
               // its frame count.
               if(GameUtil.screenWidth <= 176) {
                  if(marker == 10) {
                     GameUtil.drawIcon(g, x, y, 0, 33, note.get(this.limitSlot));
                  } else if(marker == 11) {
                     GameUtil.drawIcon(g, x, y, 1, 33, note.get(this.limitSlot));
                  }
               } else if(marker == 10) {
                  GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - 90, this.hitLineY - 30, 0, 33, note.get(this.limitSlot));
               } else if(marker == 11) {
                  GameUtil.drawIcon(g, GameUtil.screenWidth / 2 + 90, this.hitLineY - 30, 1, 33, note.get(this.limitSlot));
               }
            }

            if(state != 0) {
               note.add(this.limitSlot, 1);
            }

            // A hit note gains 1 per draw. At state 10 it also gains 100, reaching 111, so the
            // next updateItems removes it.
            note.add(this.itemStateKey, 1);
            if(state >= 10) {
               note.add(this.itemStateKey, 100);
            }
         }
      }

      for(int lane = 0; lane < 3; ++lane) {
         // Lane caps sit at laneTopY + 6. Mode 1 adds two animated sprites beside each cap.
         GraphicsHelper.drawImageById(g, 9, mode == 0?2:22, this.laneX[lane], this.laneTopY + 6, 3);
         if(mode == 1) {
            GraphicsHelper.drawImageCentered(g, 9, 10, this.laneX[lane] - 9, this.laneTopY + 6, GameUtil.frameCounter % 2, 9);
            GraphicsHelper.drawImageCentered(g, 9, 10, this.laneX[lane] + 9, this.laneTopY + 6, GameUtil.frameCounter % 2, 9);
         }
      }

      // clipRect only narrows the current clip, so the clip is restored after each lane. Otherwise
      // the second lane's strip would meet the first and leave nothing drawable.
      int[] clip = new int[]{g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};

      for(int lane = 0; lane < 3; ++lane) {
         g.clipRect(this.laneX[lane] - 14, 0, 29, GameUtil.screenHeight);
         // Each 29-pixel lane strip shows an image shifted by frameCounter % 7, which scrolls it
         // sideways.
         GraphicsHelper.drawImageById(g, 9, 7, this.laneX[lane] + 5 - GameUtil.frameCounter % 7, this.hitLineY + 40, 33);
         g.setClip(clip[0], clip[1], clip[2], clip[3]);
      }

      // Bottom caps are drawn only when the hit line was raised for a tall screen.
      if(this.hitLineY < GameUtil.screenHeight - 40) {
         for(int lane = 0; lane < 3; ++lane) {
            GraphicsHelper.drawImageById(g, 9, mode == 0?3:23, this.laneX[lane], GameUtil.screenHeight - 9, 3);
            if(mode == 1) {
               GraphicsHelper.drawImageCentered(g, 9, 10, this.laneX[lane] - 9, GameUtil.screenHeight - 7, GameUtil.frameCounter % 2, 9);
               GraphicsHelper.drawImageCentered(g, 9, 10, this.laneX[lane] + 9, GameUtil.screenHeight - 7, GameUtil.frameCounter % 2, 9);
            }
         }
      }

   }

   /**
    * Plays sound 29 whenever a miss has been counted. paint leaves play right after the first true
    * result.
    */
   private boolean hasMissed() {
      if(this.table.get(this.missKey) > 0) {
         GameUtil.playSound(29, false);
         return true;
      } else {
         return false;
      }
   }

   /**
    * Hits the first note in items order that is in this lane, not yet hit, and within hitTolerance
    * of the hit line. With hitLineY 188 and tolerance 12, a note at y 178 is accepted, since 10 <=
    * 12. Returns the note's lane, or -1 when no note qualifies.
    */
   public int tryHit(int lane) {

      for(int i = 0; i < this.items.size(); ++i) {
         Counters note = (Counters)this.items.elementAt(i);
         int noteLane = note.get(this.laneKey);
         int y = note.get(this.ySlot);
         int state = note.get(this.itemStateKey);
         int effect = note.get(this.itemEffectKey);
         int variant = note.get(this.itemVariantKey);
         if(lane == noteLane && state <= 0 && Math.abs(this.hitLineY - y) <= this.hitTolerance) {
            int marker = note.get(this.levelSlot);
            note.set(this.itemStateKey, 1);
            GameUtil.playSound(29 + effect, false);
            if(variant == 1) {
               GameUtil.setPendingId(100);
            }

            // A marked note adds to heightSlot (marker 10) or depthSlot (marker 11) and calls
            // resetPhase. These are the coin and egg counts shown on the results panel.
            if(marker == 10) {
               this.table.add(this.heightSlot, 1);
               this.resetPhase();
            } else if(marker == 11) {
               this.table.add(this.depthSlot, 1);
               this.resetPhase();
            }

            this.setScore(this.hitPoints);
            // A dance starts only from idle, so hits during a dance do not restart it.
            if(this.table.get(this.animPhaseKey) == 0) {
               this.table.set(this.animPhaseKey, 1);
            }

            return noteLane;
         }
      }

      return -1;
   }

   /**
    * flags[1] steps through the results: 0 draws one frame, 1000 plays the fly-in, 1500 shows the
    * night notice, and 2000 shows the results panel with flags[3] as the selected option.
    */
   private void drawSession(Graphics g) {
      int score = this.computeScore(true);
      int coins = this.table.get(this.heightSlot);
      int eggs = this.table.get(this.depthSlot);
      switch(flags[1]) {
      case 0:
         this.drawBackground(g);
         this.drawItems(g);
         this.drawOverlay(g);
         this.drawLanes(g);
         GameCanvas.tickFrame();
         this.setFlags(-1, 1000, 0, 0);
         break;
      case 1000:
         this.drawBackground(g);
         this.drawItems(g);
         this.drawLanes(g);
         this.drawOverlay(g);
         if(this.animateFlyIn(g)) {
            this.setFlags(-1, 2000, 0, 1);
            // Triggers once per page: a score of 1200 with a game count of 5 sets the count to 11
            // and saves, so the notice is skipped on later runs.
            if(score >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
               GameUtil.SaveData.gameCounts[this.pageCount] = 11;
               GameUtil.SaveData.saveGameCounts();
               this.setFlags(-1, 1500, 0, 1);
            }

            // Runs once, when the fly-in finishes, so each run's result is recorded once.
            this.recordResult();
         }
         break;
      case 1500:
         this.drawBackground(g);
         this.drawNightOpened(g);
         GameCanvas.tickFrame();
         break;
      case 2000:
         this.drawBackground(g);
         MenuScreen.drawResultsPanel(g, this.pageCount, score, coins, eggs, this.table.get(this.levelSlot), flags[3]);
         GameCanvas.tickFrame();
      }

   }

   private void recordResult() {
      // Adds the run's score to save count 10.
      GameUtil.SaveData.addCount(10, this.computeScore(true));
      if(GameUtil.SaveData.nightMode == 1) {
         if(this.table.get(this.levelSlot) == 0) {
            // nightRounds counts results at level 0 only when nightMode is 1. From the third such
            // result on, every one calls completeTask(10).
            ++this.nightRounds;
            if(this.nightRounds >= 3) {
               MissionScreen.completeTask(10);
            }
         }
      }

   }

   private void saveBest(int page) {
      // Passes the page with the current score and the coin and egg counts to updateBest. It runs
      // on pause and before every exit from results.
      this.updateBest(page, this.computeScore(true), this.table.get(this.heightSlot), this.table.get(this.depthSlot));
   }

   private void drawOverlay(Graphics g) {
      int missX = this.table.get(this.balanceSlot);
      int missY = this.table.get(this.lengthSlot);
      // A miss mark is drawn at the saved spot until limitSlot passes 5, and then the spot is
      // cleared. The clear works because both coordinates 0 mean no mark.
      if(missX != 0 && missY != 0) {
         GraphicsHelper.drawImageById(g, 3, 14, missX, missY, 3);
         // The table's limitSlot counts the paints that show the mark.
         if(this.table.add(this.limitSlot, 1) > 5) {
            this.table.set(this.balanceSlot, 0);
            this.table.set(this.lengthSlot, 0);
         }
      }

      // When newSlot is 1, a center effect box is drawn in every state before results (flags[0]
      // below 3000).
      switch(this.table.get(this.newSlot)) {
      case 1:
         if(flags[0] < 3000) {
            this.drawCenterEffect(g);
         }
      }

      this.drawScore(g, true, this.pageCount);
   }

   private void drawCenterEffect(Graphics g) {
      // Draws the box at the center lane at the player's row, which initState sets to the hit
      // line.
      this.drawBox(g, this.laneX[1], this.table.get(this.ySlot), true, 14);
   }

}
