import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Three-lane rhythm gameplay screen, extends Scene.
 * Note patterns are described by tables, chosen by the current score.
 */
public class GameScreen2 extends Scene {
   private int tickInterval;
   private int hitTolerance;
   private int hitEffect;
   private int[] speedThresholds;
   private int[] distanceThresholds;
   private int[] sequence0;
   private int[] sequence1;
   private int[] sequence2;
   private int[] sequence3;
   private int[] noteDurations;
   private int laneTopY = 27; // lane start (top) Y coordinate
   private int hitLineY = GameUtil.screenHeight - 40; // hit line Y coordinate

   private int laneKey = 1;  // lane index key in counter table
   public int levelKey = 2;   // level key in counter table
   private int leftLaneKey = 3;
   private int centerLaneKey = 4;
   private int rightLaneKey = 5;
   private int patternKey = 7;
   private int sequenceStep = 8;
   private int noteKey = 9;
   private int noteStep = 10;
   private int itemStateKey = 11;
   private int itemVariantKey = 12;
   private int itemEffectKey = 13;
   private int pendingActionKey = 15;
   private int spawnOffsetKey = 16;
   private int hitFlagKey = 17;
   private int animPhaseKey = 18;
   private int inputKey = 19;
   private int[][] notes;
   private int[] laneX;

   public void loadConfig(int[][] var1) {
      this.tickInterval = GameUtil.firstValue(var1, 0);
      this.hitTolerance = GameUtil.firstValue(var1, 2);
      this.hitEffect = GameUtil.firstValue(var1, 3);
      this.speedThresholds = GameUtil.rowAt(var1, 4);
      this.distanceThresholds = GameUtil.rowAt(var1, 5);
      this.sequence0 = GameUtil.rowAt(var1, 6);
      this.sequence1 = GameUtil.rowAt(var1, 7);
      this.sequence2 = GameUtil.rowAt(var1, 8);
      this.sequence3 = GameUtil.rowAt(var1, 9);
      this.coinChance = GameUtil.firstValue(var1, 15);
      this.eggChance = GameUtil.firstValue(var1, 16);
      this.focusIndex = GameUtil.firstValue(var1, 17);
      this.anchor = GameUtil.firstValue(var1, 18);
      this.noteDurations = GameUtil.rowAt(var1, 19);
   }

   public GameScreen2(int var1, int var2) {
      this.pageCount = var1;
      this.caseIndex = var2;
      // Lanes are 39 pixels apart and centred on the screen. Notes, key presses and backgrounds
      // all index this array by lane 0 to 2.
      this.laneX = new int[]{GameUtil.screenWidth / 2 - 39, GameUtil.screenWidth / 2, GameUtil.screenWidth / 2 + 39};
      // Screens taller than 220 pixels lift the hit line by 12 more pixels. This makes room for
      // the bottom lane caps in drawItems.
      this.hitLineY = GameUtil.screenHeight > 220 ? GameUtil.screenHeight - 40 - 12 : GameUtil.screenHeight - 40;
      this.notes = ResourceLoader.parseIntMatrix(ResourceLoader.loadFile("/1560.txt"));
   }

   public void paint(Graphics var1) {
      switch(flags[0]) {
      case 0:
         this.resetGame();
         // Both reset states start the match anew. State 0 shows the demo first (200), while 100
         // goes straight to slot setup (400).
         this.setFlags(200, 0, 0, 0);
         break;
      case 100:
         this.resetGame();
         this.setFlags(400, 0, 0, 0);
         break;
      case 200:
         this.drawBackground(var1);
         this.drawLanes(var1);
         this.drawOverlay(var1);
         if(flags[2] == 0) {
            this.drawMenu(var1, this.pageCount);
            this.drawSlotReels(var1, flags[3]++);
            GameCanvas.tickFrame();
         } else {
            this.setFlags(400, 0, 0, 0);
            this.initSlots();
         }
         break;
      case 400:
         this.initSlots();
         this.setFlags(500, 0, 40, 0);
         break;
      case 444:
         var1.setColor(0);
         var1.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         GraphicsHelper.drawImageById(var1, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
         GraphicsHelper.drawImageById(var1, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
         GraphicsHelper.drawImageById(var1, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
         GameUtil.drawSmallIcon(var1, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
         GameCanvas.tickFrame();
         break;
      case 500:
         this.drawBackground(var1);
         this.drawLanes(var1);
         this.drawOverlay(var1);
         // The third value counts down each frame as a timer for the choice. 100 means no level
         // change, and any other result of 0 or more is stored as the level.
         int var2 = this.drawChoice(var1, flags[1], flags[2]--, flags[3] != 0);
         if(var2 >= 0) {
            if(var2 != 100) {
               this.table.set(this.levelSlot, var2);
            }

            this.setFlags(1000, 0, 0, 0);
         }

         GameCanvas.tickFrame();
         break;
      case 1000:
         this.drawBackground(var1);
         this.drawItems(var1);
         this.drawLanes(var1);
         this.drawOverlay(var1);
         boolean var3 = this.animateIntro(var1);
         GameCanvas.tickFrame();
         if(var3) {
            this.setFlags(2000, 0, 0, 0);
         }
         break;
      case 2000:
         this.drawBackground(var1);
         this.updateAndDraw(var1);
         GameCanvas.tickFrame();
         // A single miss ends the run and opens the results session.
         if(this.consumeHit()) {
            this.setFlags(3000, 0, 0, 0);
            GameUtil.setPendingId(1000);
         }
         break;
      case 3000:
         this.drawBackground(var1);
         this.drawSession(var1);
         break;
      case 10000:
         this.enterStage(this.pageCount);
         this.setFlags(100, 0, 0, 0);
         break;
      case 20000:
         this.enterStage(this.pageCount);
         MenuScreen.showPicker();
         break;
      case 30000:
         this.drawBackground(var1);
         this.drawOverlay(var1);
         if(!MenuScreen.paintPauseMenu(var1)) {
            this.setFlags(2000, -1, -1, -1);
         }
         break;
      case 40000:
         this.enterStage(this.pageCount);
         MenuScreen.showEggHouse();
      }

   }

   public void setState(int var1) {
      switch(flags[0]) {
      case 200:
         // Key 8 ends the demo only once; state 2 set to 1 makes the next paint move on to slot
         // setup.
         if(var1 == 8 && flags[2] == 0) {
            flags[2] = 1;
         }
         break;
      case 444:
         switch(var1) {
         case 190:
            flags[0] = 2000;
            break;
         default:
            return;
         }
         break;
      case 500:
         this.setFlag(var1);
         break;
      case 2000:
         switch(var1) {
         case 8:
            this.enterStage(this.pageCount);
            this.setFlags(30000, -1, -1, -1);
            GameCanvas.instance.soundPlayer.reset();
            break;
         default:
            break;
         // Keys 142, 131 and 145 map to lanes 0, 1 and 2. Each first marks the lane pressed for
         // one paint and then tries a hit.
         case 131:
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
         // On the 1500 screen only key 131 moves on to the summary; on the summary, the left and
         // right keys cycle state 3 through three choices that select 40000, 10000 or 20000.
         if(flags[1] == 1500) {
            if(var1 == 131) {
               this.setFlags(-1, 2000, -1, -1);
               break;
            }
         } else if(flags[1] == 2000) {
            switch(var1) {
            case 8:
            case 131:
               GameUtil.playSound(0, false);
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
               flags[3] = GameUtil.wrapIndex(flags[3], var1 == 142?-1:1, 3);
            }
         }
         break;
      case 30000:
         MenuScreen.onPauseMenuKey(var1);
      }

   }

   public void onKey(int var1) {
   }

   public void updateAndDraw(Graphics var1) {
      this.updateItems();
      this.emptyHook();
      this.drawLanes(var1);
      this.drawItems(var1);
      this.drawOverlay(var1);
   }

   public void drawSlotReels(Graphics var1, int var2) {
      // The demo loops every 80 frames. In the first 40, one note falls per lane over 10 frames
      // each, with a hit flash after it. The last 40 show the key legend.
      int var3 = var2 % 80;
      int var4 = GameUtil.screenHeight / 2 - 5;
      var1.setClip(GameUtil.screenWidth / 2 - 75, var4 - 50, 150, 100);
      int[] var5 = new int[]{GameUtil.screenWidth / 2 - 35, GameUtil.screenWidth / 2, GameUtil.screenWidth / 2 + 35};
      if(var3 < 40) {
         for(int var6 = 0; var6 < 3; ++var6) {
            GraphicsHelper.fillColorRect(var1, var5[var6] - 14, var4 - 55, 28, 100, 5156051);
            GraphicsHelper.drawImageById(var1, 12, 27, var5[var6], var4 + 30, 3);
            if(var3 / 10 == var6) {
               GraphicsHelper.drawImageCentered(var1, 9, 5, var5[var6], var4 - 30 + var3 % 10 * 6, 0, 17);
            }

            if(var3 >= 10 && var3 % 10 < 4) {
               GraphicsHelper.drawImageCentered(var1, 9, 6, var5[(var3 - 10) / 10], var4 + 30, var3 % 10, 50);
            }
         }

         GameCanvas.instance.pickerScreen.drawEffectFrame(var1, var5[0], var4 - 35, 142, var3 == 10);
         GameCanvas.instance.pickerScreen.drawEffectFrame(var1, var5[1], var4 - 35, 131, var3 == 20);
         GameCanvas.instance.pickerScreen.drawEffectFrame(var1, var5[2], var4 - 35, 145, var3 == 30);
      } else {
         GameCanvas.instance.pickerScreen.drawEffectFrame(var1, GameUtil.screenWidth / 2 - 60, var4 - 40, 142, var3 % 40 / 10 == 1);
         GameCanvas.instance.pickerScreen.drawEffectFrame(var1, GameUtil.screenWidth / 2 - 30, var4 - 40, 131, var3 % 40 / 10 == 2);
         GameCanvas.instance.pickerScreen.drawEffectFrame(var1, GameUtil.screenWidth / 2 - 0, var4 - 40, 145, var3 % 40 / 10 == 3);
         GraphicsHelper.drawText(var1, GameUtil.getTipText(18), GameUtil.screenWidth / 2 + 20, var4 - 40, 6, 0);
         GraphicsHelper.drawText(var1, GameUtil.getTipText(19), GameUtil.screenWidth / 2 - 70, var4 - 10, 6, 0);
         GraphicsHelper.drawText(var1, GameUtil.getTipText(20), GameUtil.screenWidth / 2 - 70, var4 + 20, 6, 0);
      }

      GraphicsHelper.resetClip(var1);
   }

   public void resetGame() {
      this.clearPages();
      this.items = new Vector();
      this.initState();
      this.setCounter(this.table, this.modeSlot);
      this.table.set(this.newSlot, this.table.get(this.modeSlot));
      this.resetPhase();
   }

   private void drawBackground(Graphics var1) {
      int var2 = this.table.get(this.modeSlot);
      GraphicsHelper.fillColorRect(var1, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 0);
      GraphicsHelper.drawColorLine(var1, this.laneX[0], 0, this.laneX[0], GameUtil.screenHeight, 16777215);
      GraphicsHelper.drawColorLine(var1, this.laneX[1], 0, this.laneX[1], GameUtil.screenHeight, 16777215);
      GraphicsHelper.drawColorLine(var1, this.laneX[2], 0, this.laneX[2], GameUtil.screenHeight, 16777215);

      int var3;
      int var4;
      int var6;
      for(int var5 = 0; var5 < GameUtil.screenHeight / 30 + 1; ++var5) {
         for(var6 = 0; var6 < GameUtil.screenWidth / 30 + 1; ++var6) {
            GraphicsHelper.drawImageById(var1, 9, var2 == 0?0:20, var6 * 30, var5 * 30, 20);
         }
      }

      for(var3 = 0; var3 < 3; ++var3) {
         for(var4 = 0; var4 < (GameUtil.screenHeight - this.laneTopY) / 30 + 1; ++var4) {
            GraphicsHelper.drawImageById(var1, 9, var2 == 0?1:21, this.laneX[var3], this.laneTopY + var4 * 30, 17);
         }
      }

   }

   private void initState() {
      this.table = new Counters();
      this.table.set(this.levelKey, GameUtil.SaveData.selectedChar);
      this.table.set(this.xSlot, GameUtil.screenWidth / 2);
      this.table.set(this.ySlot, this.hitLineY);
      this.table.set(this.pendingActionKey, 22);
      this.table.set(this.patternKey, -1);

      // Thirty random picks are tried for the partner character, and the last one the save data
      // allows is kept. If none is allowed, inputKey keeps its earlier value.
      for(int var1 = 0; var1 < 30; ++var1) {
         int var2 = this.randomNotEqual(this.table.get(this.levelKey));
         if(GameUtil.SaveData.charFlags[var2] != 0) {
            this.table.set(this.inputKey, var2);
         }
      }

   }

   private void emptyHook() {
   }

   private void drawLanes(Graphics var1) {
      int var2 = this.table.get(this.levelKey);
      int var3 = this.table.get(this.inputKey);
      int var4 = this.table.get(this.leftLaneKey);
      int var5 = this.table.get(this.rightLaneKey);
      int var6 = this.table.get(this.centerLaneKey);
      Image var7 = GraphicsHelper.getScaledImage(12, 27, 0, 120);
      // A lane flag set by a key press shows the pressed image for exactly one paint, then is
      // cleared.
      if(var4 == 1) {
         GraphicsHelper.drawImageAligned(var1, var7, this.laneX[0], this.hitLineY, 3);
         this.table.set(this.leftLaneKey, 0);
      } else {
         GraphicsHelper.drawImageById(var1, 12, 27, this.laneX[0], this.hitLineY, 3);
      }

      if(var6 == 1) {
         GraphicsHelper.drawImageAligned(var1, var7, this.laneX[1], this.hitLineY, 3);
         this.table.set(this.centerLaneKey, 0);
      } else {
         GraphicsHelper.drawImageById(var1, 12, 27, this.laneX[1], this.hitLineY, 3);
      }

      if(var5 == 1) {
         GraphicsHelper.drawImageAligned(var1, var7, this.laneX[2], this.hitLineY, 3);
         this.table.set(this.rightLaneKey, 0);
      } else {
         GraphicsHelper.drawImageById(var1, 12, 27, this.laneX[2], this.hitLineY, 3);
      }

      if(GameUtil.screenWidth > 176) {
         int var8 = this.table.get(this.animPhaseKey);
         int var9 = this.table.get(this.ySlot);
         int var10;
         if(var8 == 0) {
            var10 = var8 == 0?GameUtil.frameOffset(GameUtil.frameCounter % 4):0;
            GraphicsHelper.drawImageCentered(var1, 9, 8, GameUtil.screenWidth / 2 - 90, var9 + var10 + 5, GameUtil.frameCounter % 2, 30);
            GraphicsHelper.drawImageCentered(var1, 9, 8, GameUtil.screenWidth / 2 + 90, var9 + var10 + 5, GameUtil.frameCounter % 2, 30);
            GameUtil.drawChar(var1, var2, 20, 0, GameUtil.screenWidth / 2 - 90, var9 + var10);
            GameUtil.drawChar(var1, var3, 20, 1, GameUtil.screenWidth / 2 + 90, var9 + var10);
         } else if(var8 < 7) {
            int[] var11 = new int[]{3, 4, 5, 6, 4, 3};
            int[] var12 = new int[]{2, 3, 1, 0, 1, -1};
            int[] var13 = new int[]{1, 1, -18, -22, 0, 0};
            GraphicsHelper.drawImageCentered(var1, 9, 8, GameUtil.screenWidth / 2 - 90, var9 + var12[var8 - 1] + 5, 2, 30);
            GraphicsHelper.drawImageCentered(var1, 9, 8, GameUtil.screenWidth / 2 + 90, var9 + var12[var8 - 1] + 5, 2, 30);
            GameUtil.drawChar(var1, var2, var11[var8 - 1], 0, GameUtil.screenWidth / 2 - 90, var9 + var12[var8 - 1] + var13[var8 - 1]);
            GameUtil.drawChar(var1, var3, var11[var8 - 1], 1, GameUtil.screenWidth / 2 + 90, var9 + var12[var8 - 1] + var13[var8 - 1]);
            if(var8 == 6) {
               this.table.set(this.animPhaseKey, 0);
            } else {
               this.table.add(this.animPhaseKey, 1);
            }
         }
      }

   }

   // note code: (lane + 1) * 100 + variant * 10 + effect
   private void spawnItem(int var1) {
      // Code 0 spawns nothing. For example, 231 gives lane 1, variant 3, effect 1. The lane digit
      // must be 1 to 3, or laneX is indexed out of range.
      if(var1 != 0) {
         int var2 = var1 % 10;
         int var3 = var1 / 100 - 1;
         int var4 = var1 % 100 / 10;
         Counters var5 = new Counters();
         var5.set(this.itemEffectKey, var2);
         var5.set(this.xSlot, this.laneX[var3]);
         var5.set(this.laneKey, var3);
         var5.set(this.itemVariantKey, var4);
         var5.set(this.ySlot, this.laneTopY + 10);
         var5.set(this.spawnOffsetKey, this.table.get(this.spawnOffsetKey));
         // A bonus marker, 10 or 11, is set only while night mode is locked. The second check runs
         // last, so 11 wins when both pass.
         if(!GameUtil.isPickerDemo()) {
            if(this.canAfford(0, this.coinChance, this.noteDurations)) {
               var5.set(this.levelSlot, 10);
            }

            if(this.canAfford(1, this.eggChance, this.noteDurations)) {
               var5.set(this.levelSlot, 11);
            }
         }

         this.items.addElement(var5);
      }
   }

   private int nextNote() {
      // Notes are only produced on frames that are a multiple of tickInterval; a tickInterval of
      // zero would throw here.
      if(GameUtil.frameCounter % this.tickInterval != 0) {
         return -1;
      } else {
         int var1 = this.computeScore(true);
         int var2 = this.table.get(this.patternKey);
         int var3 = this.table.get(this.sequenceStep);
         int var4 = this.table.get(this.noteKey);
         int var5 = this.table.get(this.noteStep);
         int[] var6 = null;
         // A pattern of -1 means no sequence is active: one of four sequences is chosen by
         // comparing the score with three ascending distance thresholds, and all step counters
         // restart.
         if(var2 == -1) {
            if(var1 < this.distanceThresholds[0]) {
               var2 = this.table.set(this.patternKey, 0);
            } else if(var1 < this.distanceThresholds[1]) {
               var2 = this.table.set(this.patternKey, 1);
            } else if(var1 < this.distanceThresholds[2]) {
               var2 = this.table.set(this.patternKey, 2);
            } else {
               var2 = this.table.set(this.patternKey, 3);
            }

            var3 = this.table.set(this.sequenceStep, 0);
            var4 = this.table.set(this.noteKey, -1);
            var5 = this.table.set(this.noteStep, 0);
         }

         switch(var2) {
         case 0:
            var6 = this.sequence0;
            break;
         case 1:
            var6 = this.sequence1;
            break;
         case 2:
            var6 = this.sequence2;
            break;
         case 3:
            var6 = this.sequence3;
         }

         // A negative note key marks a fresh sequence, so the first row id is read from it before
         // any step is taken.
         if(var4 < 0) {
            var4 = this.table.set(this.noteKey, var6[var3]);
         }

         this.table.add(this.noteStep, 1);
         // The note table row is finished when the step just read is its last entry; the step
         // resets and the sequence advances, so the value returned below still uses the old step.
         if(var5 + 1 == this.notes[var4].length) {
            this.table.set(this.noteStep, 0);
            this.table.add(this.sequenceStep, 1);
            // Running past the end of the current sequence sets the pattern back to -1, so the
            // next tick picks a new sequence from the score at that moment.
            if(this.table.get(this.sequenceStep) >= var6.length) {
               this.table.set(this.patternKey, -1);
            } else {
               this.table.set(this.noteKey, var6[this.table.get(this.sequenceStep)]);
            }
         }

         // Each call returns one value from the current row; zero means nothing is spawned on this
         // tick.
         return this.notes[var4][var5];
      }
   }

   private void updateItems() {
      // pendingActionKey counts down once per update. While the branch is active, each frame waits
      // 100 ms and skips spawning until the count reaches 0. It then moves to -1000, which keeps
      // it below -100 so this branch does not run again.
      int var1 = this.table.add(this.pendingActionKey, -1);
      if(!GameUtil.isPickerDemo() && GameUtil.SaveData.getCount(2) > 0 && var1 > -100) {
         if(var1 == 20) {
            GameUtil.playSound(3, false);
         }

         GameCanvas.sleepMillis(100);
         if(var1 != 0) {
            return;
         }

         this.table.set(this.pendingActionKey, -1000);
      }

      int var2 = this.nextNote();
      // Values from 1000 to 1999 set the fall speed for later spawns (for example 1004 gives 4 per
      // frame); values of 100 or more are note codes, and anything below 100 is ignored.
      if(var2 / 1000 == 1) {
         this.table.set(this.spawnOffsetKey, var2 % 1000);
      } else if(var2 / 100 > 0) {
         this.spawnItem(var2);
      }

      int var3 = this.computeScore(true);
      // Extra fall speed grows in steps once the score passes the first threshold. For example,
      // thresholds {500, 250} and a score of 1000 give (1000-500)/250 = 2 extra pixels per frame.
      int var4 = var3 < this.speedThresholds[0]?0:(var3 - this.speedThresholds[0]) / this.speedThresholds[1];

      for(int var5 = 0; var5 < this.items.size(); ++var5) {
         Counters var6 = (Counters)this.items.elementAt(var5);
         int var7 = var6.get(this.itemStateKey);
         int var8 = var6.get(this.ySlot);
         // A note still falling that passes 20 pixels below the player row counts as missed: its
         // spot is kept for the overlay mark, and the hit flag ends the run on the next paint.
         if(var7 == 0 && var8 > this.table.get(this.ySlot) + 20) {
            this.table.set(this.balanceSlot, var6.get(this.xSlot));
            this.table.set(this.lengthSlot, var6.get(this.ySlot));
            var7 = var6.set(this.itemStateKey, 100);
            this.table.add(this.hitFlagKey, 1);
         }

         if(var7 == 0) {
            var6.add(this.ySlot, var6.get(this.spawnOffsetKey) + var4);
         }

         if(var7 >= 100) {
            // Stepping the index back after removal keeps the next element from being skipped.
            this.items.removeElementAt(var5--);
         }
      }

   }

   private void drawItems(Graphics var1) {
      int var2 = this.table.get(this.modeSlot);
      int var3 = this.table.get(this.newSlot);

      for(int var4 = 0; var4 < this.items.size(); ++var4) {
         Counters var5 = (Counters)this.items.elementAt(var4);
         int var6 = var5.get(this.xSlot);
         int var7 = var5.get(this.ySlot);
         int var8 = var5.get(this.levelSlot);
         int var9 = var5.get(this.itemStateKey);
         if(var9 == 0) {
            // With mode value 3 the falling notes blink, showing on 2 of every 5 frames.
            if(var3 != 3 || GameUtil.frameCounter % 5 < 2) {
               GraphicsHelper.drawImageCentered(var1, 9, 5, var6, var7, var5.get(this.laneKey), 17);
            }
         } else {
            if(var9 < 4) {
               GraphicsHelper.drawImageCentered(var1, 9, 6, var6, this.hitLineY, var9 - 1, 50);
            }

            if(!GameUtil.isPickerDemo()) {
               if(GameUtil.screenWidth <= 176) {
                  if(var8 == 10) {
                     GameUtil.drawIcon(var1, var6, var7, 0, 33, var5.get(this.limitSlot));
                  } else if(var8 == 11) {
                     GameUtil.drawIcon(var1, var6, var7, 1, 33, var5.get(this.limitSlot));
                  }
               } else if(var8 == 10) {
                  GameUtil.drawIcon(var1, GameUtil.screenWidth / 2 - 90, this.hitLineY - 30, 0, 33, var5.get(this.limitSlot));
               } else if(var8 == 11) {
                  GameUtil.drawIcon(var1, GameUtil.screenWidth / 2 + 90, this.hitLineY - 30, 1, 33, var5.get(this.limitSlot));
               }
            }

            if(var9 != 0) {
               var5.add(this.limitSlot, 1);
            }

            var5.add(this.itemStateKey, 1);
            // After ten frames of hit animation the state jumps past 100, so updateItems will drop
            // the item.
            if(var9 >= 10) {
               var5.add(this.itemStateKey, 100);
            }
         }
      }

      for(int var10 = 0; var10 < 3; ++var10) {
         GraphicsHelper.drawImageById(var1, 9, var2 == 0?2:22, this.laneX[var10], this.laneTopY + 6, 3);
         if(var2 == 1) {
            GraphicsHelper.drawImageCentered(var1, 9, 10, this.laneX[var10] - 9, this.laneTopY + 6, GameUtil.frameCounter % 2, 9);
            GraphicsHelper.drawImageCentered(var1, 9, 10, this.laneX[var10] + 9, this.laneTopY + 6, GameUtil.frameCounter % 2, 9);
         }
      }

      // The current clip is saved so that each lane can be narrowed to its own strip with
      // clipRect, then restored before the next lane.
      int[] var11 = new int[]{var1.getClipX(), var1.getClipY(), var1.getClipWidth(), var1.getClipHeight()};

      for(int var12 = 0; var12 < 3; ++var12) {
         var1.clipRect(this.laneX[var12] - 14, 0, 29, GameUtil.screenHeight);
         GraphicsHelper.drawImageById(var1, 9, 7, this.laneX[var12] + 5 - GameUtil.frameCounter % 7, this.hitLineY + 40, 33);
         var1.setClip(var11[0], var11[1], var11[2], var11[3]);
      }

      // The extra bottom caps are drawn only when the hit line was lifted for tall screens, over
      // 220 pixels.
      if(this.hitLineY < GameUtil.screenHeight - 40) {
         for(int var13 = 0; var13 < 3; ++var13) {
            GraphicsHelper.drawImageById(var1, 9, var2 == 0?3:23, this.laneX[var13], GameUtil.screenHeight - 9, 3);
            if(var2 == 1) {
               GraphicsHelper.drawImageCentered(var1, 9, 10, this.laneX[var13] - 9, GameUtil.screenHeight - 7, GameUtil.frameCounter % 2, 9);
               GraphicsHelper.drawImageCentered(var1, 9, 10, this.laneX[var13] + 9, GameUtil.screenHeight - 7, GameUtil.frameCounter % 2, 9);
            }
         }
      }

   }

   private boolean consumeHit() {
      if(this.table.get(this.hitFlagKey) > 0) {
         GameUtil.playSound(29, false);
         return true;
      } else {
         return false;
      }
   }

   public int tryHit(int var1) {
      int var2 = this.hitLineY;
      int var3 = this.hitTolerance;

      for(int var4 = 0; var4 < this.items.size(); ++var4) {
         Counters var5 = (Counters)this.items.elementAt(var4);
         int var6 = var5.get(this.laneKey);
         int var7 = var5.get(this.ySlot);
         int var8 = var5.get(this.itemStateKey);
         int var9 = var5.get(this.itemEffectKey);
         int var10 = var5.get(this.itemVariantKey);
         // Only a note in the pressed lane that has not been hit yet, and lies within hitTolerance
         // pixels of the hit line, can be hit. The first match in list order is the one taken, and
         // its lane is returned, or -1 if nothing matched.
         if(var1 == var6 && var8 <= 0 && Math.abs(var2 - var7) <= var3) {
            int var11 = var5.get(this.levelSlot);
            // State 1 begins the hit animation: drawItems moves it forward each frame, and
            // updateItems removes the note once the state reaches 100 or more.
            var5.set(this.itemStateKey, 1);
            GameUtil.playSound(29 + var9, false);
            if(var10 == 1) {
               GameUtil.setPendingId(100);
            }

            if(var11 == 10) {
               this.table.add(this.heightSlot, 1);
               this.resetPhase();
            } else if(var11 == 11) {
               this.table.add(this.depthSlot, 1);
               this.resetPhase();
            }

            this.setScore(this.hitEffect);
            // The character dance starts only from rest, so a hit while it is already playing does
            // not restart it.
            if(this.table.get(this.animPhaseKey) == 0) {
               this.table.set(this.animPhaseKey, 1);
            }

            return var6;
         }
      }

      return -1;
   }

   private void drawSession(Graphics var1) {
      int var2 = this.computeScore(true);
      int var3 = this.table.get(this.heightSlot);
      int var4 = this.table.get(this.depthSlot);
      switch(flags[1]) {
      case 0:
         this.drawBackground(var1);
         this.drawItems(var1);
         this.drawOverlay(var1);
         this.drawLanes(var1);
         GameCanvas.tickFrame();
         this.setFlags(-1, 1000, 0, 0);
         break;
      case 1000:
         this.drawBackground(var1);
         this.drawItems(var1);
         this.drawLanes(var1);
         this.drawOverlay(var1);
         if(this.animateFlyIn(var1)) {
            this.setFlags(-1, 2000, 0, 1);
            // The first score of 1000 or more, while this page's game count is 10 or less, sets
            // the count to 11 and shows the 1500 screen before the summary.
            if(var2 >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
               GameUtil.SaveData.gameCounts[this.pageCount] = 11;
               GameUtil.SaveData.saveGameCounts();
               this.setFlags(-1, 1500, 0, 1);
            }

            this.recordResult();
         }
         break;
      case 1500:
         this.drawBackground(var1);
         this.drawNightOpened(var1);
         GameCanvas.tickFrame();
         break;
      case 2000:
         this.drawBackground(var1);
         MenuScreen.drawResultsPanel(var1, this.pageCount, var2, var3, var4, this.table.get(this.levelSlot), flags[3]);
         GameCanvas.tickFrame();
      }

   }

   private void recordResult() {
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

   private void enterStage(int var1) {
      this.updateBest(var1, this.computeScore(true), this.table.get(this.heightSlot), this.table.get(this.depthSlot));
   }

   private void drawOverlay(Graphics var1) {
      int var2 = this.table.get(this.balanceSlot);
      int var3 = this.table.get(this.lengthSlot);
      int var4;
      // A miss mark is drawn at the saved spot until limitSlot passes 5, and then the spot is
      // cleared. The clear works because both coordinates 0 mean no mark.
      if(var2 != 0 && var3 != 0) {
         GraphicsHelper.drawImageById(var1, 3, 14, var2, var3, 3);
         var4 = this.table.add(this.limitSlot, 1);
         if(var4 > 5) {
            this.table.set(this.balanceSlot, 0);
            this.table.set(this.lengthSlot, 0);
         }
      }

      var4 = this.table.get(this.newSlot);
      switch(var4) {
      case 1:
         if(flags[0] < 3000) {
            this.drawCenterEffect(var1);
         }
      }

      this.drawScore(var1, true, this.pageCount);
   }

   private void drawCenterEffect(Graphics var1) {
      this.drawBox(var1, this.laneX[1], this.table.get(this.ySlot), true, 14);
   }

}
