/*
 * Runs the game's front-end menus. paint draws, and setState handles keys for, whichever page
 * flags[0] selects, and each page steps through its own sub-states in flags[1] to flags[3], which
 * setFlags rewrites when one page hands over to another. The menuItems table is built on the main
 * menu's first frame, and the overlays, start, settings and rank pages draw their header glyphs
 * from it, so they depend on the main menu having run first. The settings page keeps its step and
 * cursor in the static settingsState, so other screens can drive it through startScreen without a
 * MainScene of their own. Most pages leave through a 10000 sub-state that reopens the main menu
 * with the cursor on the item that opened them.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level menu scene: paint and setState both dispatch on flags[0]; the 444, 555, 666 and 777
 * values are modal overlays drawn over the menu rather than full scenes.
 */
public class MainScene extends Scene {
   /**
    * The flags[0] values of the pages that paint and setState dispatch on.
    */
   public final int sceneStart = 0;
   public final int sceneIntro = 1000;
   public final int sceneMainMenu = 2000;
   public final int sceneStartMenu = 3000;
   public final int sceneSettings = 4000;
   public final int sceneHelp = 5000;
   public final int sceneRank = 6000;
   public final int sceneInfo = 7000;
   public final int sceneAbout = 8000;
   public final int sceneOnline = 9000;

   /**
    * Row 0 holds each main-menu item's first glyph frame and row 1 its frame count, so index i
    * describes the item at cursor value i; it stays null until the main menu's sub-state 0 fills
    * it.
    */
   private int[][] menuItems = (int[][])null;
   /**
    * Same two-row layout as menuItems, for the start menu; initSubMenu fills it on that page's
    * first frame.
    */
   private int[][] subMenuItems = (int[][])null;
   /**
    * Holds the screen centre in xSlot and ySlot, written once by init.
    */
   private Counters layout;
   /**
    * Loaded by init and drawn centred near the top of the rank page, which reads its width, so
    * that page needs it loaded.
    */
   Image recordImage = null;
   /**
    * The two pictures of the 444 overlay, loaded when main-menu item 0 is chosen and set back to
    * null whenever the overlay hands over to another page.
    */
   Image[] choiceImages;
   /**
    * Chooses which 444 choice is highlighted, 0 for the upper one; opening the overlay does not
    * reset it, so the overlay reopens on the last choice.
    */
   public int cursorToggle;
   /**
    * Loaded on the first intro frame that needs it and kept for every later frame.
    */
   private Image titleImage;
   int[][] stageLayout;
   /**
    * settingsState[0] is the settings page step (0 shows it, 1000 saves and leaves) and settingsState[1]
    * the cursor row; it is static so paintSettingsPage and onKeySettingsPage can share it without an instance.
    */
   private static int[] settingsState;
   /**
    * Read by the rank page's list view from index page * 17 onward, 17 strings per page.
    */
   private String[] rankLines;
   /**
    * Credits page index 0 to 2, wrapped in both directions by onKeyAbout and reset to 0 when the
    * about page is left.
    */
   int creditPage;
   /**
    * Wrapped lines of the name-entry text; built on the first frame of step 100 and cleared at
    * steps 10 and 10000, so the text is wrapped again on the next visit.
    */
   private String[] nameLines;
   /**
    * 0 shows the exit question and 1 the second exit screen; key 190 moves it to 1 and no method
    * in this class sets it back, so it stays 1 for later visits.
    */
   int exitStep;
   final int modeIdle;
   final int modeActive;
   /**
    * Frames of the G_Plus_netWork animation used by the 666 and 777 overlays; loaded as those
    * overlays open and dropped when they return to the main menu; paintExitConfirm reads indices 0
    * to 4, so the animation needs at least five frames.
    */
   Image[] iconImages;
   final int marginLeft;
   final int marginRight;
   /**
    * Set by the exit and quit overlays when key 8 is pressed at their final step; this class only
    * writes it.
    */
   public static boolean exiting;

   /**
    * Sets the fixed fields and then calls init, so recordImage is loaded as soon as the scene is
    * built.
    */
   public MainScene() {
      this.choiceImages = new Image[2];
      this.cursorToggle = 0;
      this.stageLayout = (int[][])null;
      this.creditPage = 0;
      this.modeIdle = 0;
      this.modeActive = 1;
      this.marginLeft = -6;
      this.marginRight = -7;
      this.init();
   }

   public void paint(Graphics g) {
      System.out.println("flags[0]=====" + flags[0]);
      switch(flags[0]) {
      // The start page lasts a single paint: it moves to the intro with flags[2] at 1 and flags[3]
      // at 0 and starts sound 1, without drawing anything.
      case 0:
         flags[0] = 1000;
         flags[2] = 1;
         flags[3] = 0;
         GameUtil.playSound(1, true);
         return;
      // Two-choice overlay over the start backdrop; cursorToggle selects which image gets the
      // highlight frame, and choiceImages must already be loaded or getHeight throws.
      case 444:
         // The backdrop is drawn through MissionScreen.graphics rather than g, on the canvas's
         // startScreen instance.
         GameCanvas.instance.startScreen.drawBackdrop(MissionScreen.graphics, 0);
         // Header row: the glyphs of main-menu item 0 near the top right; hideOnSmall is true, so
         // 176-pixel-wide screens skip it.
         this.drawMenuRow(g, 53, this.menuItems[0][0], this.menuItems[1][0], GameUtil.screenWidth - 45, 20, false, true);
         g.setColor(0, 0, 0);
         // A black 150 by 190 box with a white box 2 pixels inside it forms the panel that the two
         // choices sit on.
         g.fillRect(45, 65, 150, 190);
         g.setColor(255, 255, 255);
         g.fillRect(47, 67, 146, 186);
         // Small icons 2 and 3 mark the bottom-right and bottom-left corners, placed midScaleX(20)
         // up from the bottom edge plus 12 and 11 pixels.
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
         GameUtil.drawSmallIcon(g, 18, GameUtil.screenHeight - GameUtil.midScaleX(20) + 11, 3);
         if (this.cursorToggle == 0) {
            // Worked example with a 320-pixel screen and 30-pixel images: the upper highlight
            // centres at 160 - 60 + 17 - 15 = 102, just below the upper image's top at 100, and
            // the lower one at 160 + 30 + 17 - 15 = 192 against a top at 190.
            GraphicsHelper.drawImageById(g, 0, 7, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 2 * this.choiceImages[0].getHeight() + 17 - this.choiceImages[0].getHeight() / 2, 3);
         } else {
            GraphicsHelper.drawImageById(g, 0, 7, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + this.choiceImages[1].getHeight() + 17 - this.choiceImages[0].getHeight() / 2, 3);
         }

         // Each image is centred horizontally by subtracting half its width; the upper one's top
         // sits two image heights above the screen middle and the lower one's one height below it,
         // and anchor 0 is read as top-left.
         g.drawImage(this.choiceImages[0], GameUtil.screenWidth / 2 - this.choiceImages[0].getWidth() / 2, GameUtil.screenHeight / 2 - 2 * this.choiceImages[0].getHeight(), 0);
         g.drawImage(this.choiceImages[1], GameUtil.screenWidth / 2 - this.choiceImages[1].getWidth() / 2, GameUtil.screenHeight / 2 + this.choiceImages[1].getHeight(), 0);
         GameCanvas.tickFrame();
         return;
      // Wipe warning: the same backdrop, header and corner icons as 444, with a wider 200 by 190
      // panel holding two centred lines of black text, one ending at the screen middle and one
      // starting there.
      case 555:
         GameCanvas.instance.startScreen.drawBackdrop(MissionScreen.graphics, 0);
         this.drawMenuRow(g, 53, this.menuItems[0][0], this.menuItems[1][0], GameUtil.screenWidth - 45, 20, false, true);
         g.setColor(0, 0, 0);
         g.fillRect(20, 65, 200, 190);
         g.setColor(255, 255, 255);
         g.fillRect(22, 67, 196, 186);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
         GameUtil.drawSmallIcon(g, 18, GameUtil.screenHeight - GameUtil.midScaleX(20) + 11, 3);
         g.setColor(0, 0, 0);
         // Each line is centred by subtracting half its width in the current font from the
         // screen's half width.
         g.drawString("如果之前有存档", GameUtil.screenWidth / 2 - g.getFont().stringWidth("如果之前有存档") / 2, GameUtil.screenHeight / 2 - g.getFont().getHeight(), 0);
         g.drawString("游戏将会被初始化", GameUtil.screenWidth / 2 - g.getFont().stringWidth("游戏将会被初始化") / 2, GameUtil.screenHeight / 2, 0);
         GameCanvas.tickFrame();
         return;
      // The exit and quit overlays draw from iconImages and tick the frame here, because their
      // paint methods do not tick it.
      case 666:
         this.paintExitConfirm(g);
         GameCanvas.tickFrame();
         return;
      case 777:
         this.paintQuitPrompt(g);
         GameCanvas.tickFrame();
         return;
      // Full pages call tickFrame themselves inside the sub-states that draw, so none follows
      // these calls.
      case 1000:
         this.paintIntro(g);
         return;
      case 2000:
         this.paintMainMenu(g);
         return;
      case 3000:
         this.paintStartMenu(g);
         return;
      case 4000:
         this.paintSettings(g);
         return;
      case 5000:
         this.paintHelpPages(g);
         return;
      case 6000:
         this.paintRank(g);
         return;
      case 7000:
         this.paintInfoPage(g);
         return;
      case 8000:
         this.paintAbout(g);
         return;
      case 9000:
         this.paintOnline(g);
         return;
      default:
      }
   }

   /**
    * Key handler, dispatched on flags[0] the same way as paint, so both switches must gain every
    * new state together.
    */
   public void setState(int key) {
      switch(flags[0]) {
      case 0:
         this.onKeyStart(key);
         return;
      case 444:
         // Keys 141 and 146 both flip the highlighted choice, 131 and 8 confirm it, 190 returns to
         // the main menu at item 0, and any other key is ignored.
         if (key != 141 && key != 146) {
            if (key != 131 && key != 8) {
               if (key == 190) {
                  GameUtil.playSound(0, false);
                  this.setFlags(2000, 0, 0, 0);
                  // The choice images are released whenever the overlay closes toward another
                  // page; main-menu item 0 loads them again.
                  this.choiceImages[0] = null;
                  this.choiceImages[1] = null;
               }

               return;
            }

            GameUtil.playSound(0, false);
            // The upper choice opens the start menu and keeps saved data; the lower choice goes to
            // the 555 wipe warning and keeps the images, because key 190 on that warning comes
            // back here and repaints them.
            if (this.cursorToggle == 0) {
               this.setFlags(3000, 0, 0, 0);
               this.choiceImages[0] = null;
               this.choiceImages[1] = null;
            } else {
               flags[0] = 555;
            }

            return;
         }

         GameUtil.playSound(18, false);
         if (this.cursorToggle == 0) {
            this.cursorToggle = 1;
         } else {
            this.cursorToggle = 0;
         }

         return;
      case 555:
         // Keys 131 and 8 confirm the wipe, and 190 returns to the two-choice overlay with the
         // images still loaded.
         if (key != 131 && key != 8) {
            if (key == 190) {
               GameUtil.playSound(0, false);
               flags[0] = 444;
            }

            return;
         }

         // Count 2, which the settings page toggles, is read before the stores are deleted and
         // written back after initAll, so a wipe keeps that setting while every other count
         // returns to its initial value.
         int sound = GameUtil.SaveData.getCount(2);
         GameUtil.playSound(0, false);
         // Each of the five named record stores is deleted before SaveData.initAll resets the
         // counts held in memory.
         GameUtil.deleteStore("mini_top");
         GameUtil.deleteStore("mini_data");
         GameUtil.deleteStore("mini_char");
         GameUtil.deleteStore("mini_game");
         GameUtil.deleteStore("mini_rank");
         // The egg surplus parked by the egg house has to be reset as well, since it lives in
         // GameScreen3 and not in the deleted stores.
         GameScreen3.overflowCount = 0;
         GameUtil.SaveData.initAll();
         GameUtil.SaveData.setCount(2, sound);
         GameUtil.notifyEngine(1, true);
         // The wipe ends on the start menu, as the upper choice does, and releases the choice
         // images.
         this.setFlags(3000, 0, 0, 0);
         this.choiceImages[0] = null;
         this.choiceImages[1] = null;
         return;
      case 666:
         this.onKeyExit(key);
         return;
      case 777:
         this.onKeyQuit(key);
         return;
      case 1000:
         this.onKeyIntro(key);
         return;
      case 2000:
         this.onKeyMainMenu(key);
         return;
      case 3000:
         this.onKeyStartMenu(key);
         return;
      case 4000:
         this.onKeySettings(key);
         return;
      case 5000:
         this.onKeyHelpPages(key);
         return;
      case 6000:
         this.onKeyRank(key);
         return;
      case 7000:
         this.onKeyInfoPage(key);
         return;
      case 8000:
         this.onKeyAbout(key);
         return;
      case 9000:
         this.onKeyOnline(key);
         return;
      default:
      }
   }

   /**
    * The switch has no cases, so keys passed here change nothing; setState is where keys act.
    */
   public void onKey(int key) {
      switch(flags[0]) {
      default:
      }
   }

   /**
    * Stores the screen centre in layout and loads the rank page's image; a failed load only prints
    * the stack trace and leaves recordImage null.
    */
   public void init() {
      this.layout = new Counters();
      this.layout.set(xSlot, GameUtil.screenWidth / 2);
      this.layout.set(ySlot, GameUtil.screenHeight / 2);

      try {
         this.recordImage = Image.createImage("/jilu.png");
      } catch (IOException ex) {
         ex.printStackTrace();
      }

   }

   /**
    * Two-step splash chosen by flags[2]: step 0 shows dialog 24 and counts frames in flags[3] with
    * a 200 ms pause each; step 1 draws the logo images and the version string, then moves to the
    * intro after its 20th frame.
    */
   private void drawVersion(Graphics g) {
      GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 16777215);
      if (flags[2] == 0) {
         GameUtil.drawOptionsMenu(g, GameUtil.getDialogLines(24, GameUtil.screenWidth - 25), true, -1, 6, false);
         GameCanvas.tickFrame();
         GameCanvas.sleepMillis(200);
         flags[3]++;
      } else {
         Image image = GraphicsHelper.getImage(0, 2, 0);
         int height = image.getHeight();
         // A band one pixel taller than image 2 is filled along the bottom edge, and the image is
         // drawn bottom-centred on top of it.
         GraphicsHelper.fillColorRect(g, 0, GameUtil.screenHeight - image.getHeight() - 1, GameUtil.screenWidth, image.getHeight() + 1, 7190016);
         GraphicsHelper.drawImageAligned(g, image, GameUtil.screenWidth / 2, GameUtil.screenHeight - 1, 33);
         GraphicsHelper.drawImageById(g, 0, 8, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
         GraphicsHelper.drawImageById(g, 0, 5, GameUtil.screenWidth - 5, 5, 24);
         // The version text sits 5 pixels from the right edge and 15 pixels above that band.
         GraphicsHelper.drawText(g, "v " + GameUtil.getVersion(), GameUtil.screenWidth - 5, GameUtil.screenHeight - height - 15, 10, 0);
         GameCanvas.tickFrame();
         flags[3]++;
         // An exact test of 20 is fine here because flags[3] goes up by 1 each frame and is
         // cleared when step 1 begins.
         if (flags[3] == 20) {
            this.setFlags(1000, 0, 0, 0);
         }
      }

   }

   /**
    * A key ends splash step 0 only after at least two frames have been counted there, then starts
    * step 1 with its frame count cleared.
    */
   private void onKeyStart(int key) {
      if (flags[2] == 0 && flags[3] > 1) {
         flags[2] = 1;
         flags[3] = 0;
      }

   }

   /**
    * Queues one sprite in items with its image id in scoreSlot, its position, and a starting
    * vertical speed of -15 plus randomInt(10, false).
    */
   private void spawnParticle(int kind, int x, int y) {
      Counters particle = new Counters();
      particle.set(scoreSlot, kind);
      particle.set(xSlot, x);
      particle.set(ySlot, y);
      particle.set(lengthSlot, -15 + GameUtil.randomInt(10, false));
      this.items.addElement(particle);
   }

   /**
    * Draws every sprite in items and returns true if any was drawn strictly inside the screen. A
    * sprite whose charSlot timer is 0 or less stays in place and circles by 2 * lookup / 100
    * around it, its phase advancing 90 degrees per index and per frame. Once the timer is positive
    * it counts up each frame, the speed grows by 5, and the sprite falls by that speed while
    * drifting away from the screen centre by a tenth of its distance.
    */
   private boolean drawParticles(Graphics g) {
      boolean anyVisible = false;

      for(int i = 0; i < this.items.size(); ++i) {
         Counters sprite = (Counters)this.items.elementAt(i);
         int imageId = sprite.get(scoreSlot);
         int timer = sprite.get(charSlot);
         if (timer > 0) {
            timer = sprite.add(charSlot, 1);
         }

         // x and y are read before the update below, so a moving sprite is drawn where it stood
         // before this frame's step.
         int x = sprite.get(xSlot);
         int y = sprite.get(ySlot);
         if (timer > 0) {
            int speed = sprite.add(lengthSlot, 5);
            sprite.add(ySlot, speed);
            sprite.add(xSlot, (sprite.get(xSlot) - GameUtil.screenWidth / 2) / 10);
         } else {
            x += 2 * this.cosLookup(45 + (i + GameUtil.frameCounter) * 90) / 100;
            y += 2 * this.sineLookup(45 + (i + GameUtil.frameCounter) * 90) / 100;
         }

         // Ids below 24 use anchor 33 and higher ids use anchor 3.
         GraphicsHelper.drawImageById(g, 0, imageId, x, y, imageId < 24 ? 33 : 3);
         // Only a position strictly inside counts as visible; a sprite sitting exactly on an edge
         // does not.
         if (x > 0 && x < GameUtil.screenWidth && y > 0 && y < GameUtil.screenHeight) {
            anyVisible = true;
         }
      }

      return anyVisible;
   }

   private void paintIntro(Graphics g) {
      switch(flags[1]) {
      case 0:
         // The first intro frame builds the layout rows and a fresh items vector and table, clears
         // the image caches, then moves to 100 without drawing.
         this.stageLayout = new int[][]{{20, -77, 0}, {21, -38, -16}, {22, 0, 0}, {23, 37, -17}, {24, -41, 18}, {25, 3, 20}, {26, 50, 23}, {43, 81, 30}};
         this.items = new Vector();
         this.table = new Counters();
         GraphicsHelper.clearCaches();
         this.setFlags(-1, 100, 0, 0);
         break;
      case 100:
      case 200:
         this.drawBackdrop(g, 0);
         // title.png is loaded once; a failed load is caught silently and titleImage stays null.
         if (this.titleImage == null) {
            try {
               this.titleImage = Image.createImage("/title.png");
            } catch (IOException ex) {
            }
         }

         // The title is centred horizontally by subtracting half its width, 10 pixels from the
         // top, with image 44 centred 30 pixels above the bottom.
         GraphicsHelper.drawImageAligned(g, this.titleImage, GameUtil.screenWidth / 2 - this.titleImage.getWidth() / 2, 10, 0);
         GraphicsHelper.drawImageById(g, 0, 44, GameUtil.screenWidth / 2, GameUtil.screenHeight - 30, 3);
         GameCanvas.sleepMillis(50);
         if (flags[3] == 25) {
            flags[3] = 100;
         }

         GameCanvas.tickFrame();
         break;
      case 10000:
         // Leaving the intro drops items and the layout rows, calls onIdle, and opens the main
         // menu at item 0.
         this.items = null;
         this.stageLayout = (int[][])null;
         GameUtil.onIdle();
         this.setFlags(2000, 0, 0, 0);
      }

   }

   private void onKeyIntro(int key) {
      // Only key 131 in sub-state 100 leaves the intro; sub-state 200 is drawn but takes no keys.
      switch(flags[1]) {
      case 100:
         if (key == 131) {
            this.setFlags(-1, 10000, 0, 0);
         }
      default:
      }
   }

   /**
    * A negative variant draws nothing. Otherwise y moves by variant (0 up 65, 1 down 4, 2 down 1,
    * 4 up 1, others unchanged) before imageId is drawn, and variants 1 to 3 add a pair of frames
    * from sheet 4, 15 pixels to each side and 4 pixels higher: left frames 0 to 2 and right frames
    * 3 to 5.
    */
   private void drawCursorRow(Graphics g, int imageId, int x, int y, int variant) {
      if (variant >= 0) {
         switch(variant) {
         case 0:
            y -= 65;
            break;
         case 1:
            y += 4;
            break;
         case 2:
            ++y;
            break;
         case 3:
         default:
            break;
         case 4:
            --y;
         }

         GraphicsHelper.drawImageById(g, 0, imageId, x, y, 33);
         if (variant == 1) {
            GraphicsHelper.drawImageCentered(g, 4, 13, x - 15, y - 4, 0, 13);
            GraphicsHelper.drawImageCentered(g, 4, 13, x + 15, y - 4, 3, 13);
         } else if (variant == 2) {
            GraphicsHelper.drawImageCentered(g, 4, 13, x - 15, y - 4, 1, 13);
            GraphicsHelper.drawImageCentered(g, 4, 13, x + 15, y - 4, 4, 13);
         } else if (variant == 3) {
            GraphicsHelper.drawImageCentered(g, 4, 13, x - 15, y - 4, 2, 13);
            GraphicsHelper.drawImageCentered(g, 4, 13, x + 15, y - 4, 5, 13);
         }

      }
   }

   /**
    * Variants 0 to 2 draw only images 31 to 33. Variants 3 to 6 draw imageId, raised 11, raised 1,
    * lowered 1 or level, under overlay 34, 35, 36 or 36. Any other non-negative variant draws
    * imageId alone.
    */
   private void drawLabel(Graphics g, int imageId, int x, int y, int variant) {
      if (variant >= 0) {
         switch(variant) {
         case 0:
            GraphicsHelper.drawImageById(g, 0, 31, x, y, 3);
            break;
         case 1:
            GraphicsHelper.drawImageById(g, 0, 32, x, y, 3);
            break;
         case 2:
            GraphicsHelper.drawImageById(g, 0, 33, x, y, 3);
            break;
         case 3:
            GraphicsHelper.drawImageById(g, 0, imageId, x, y - 11, 3);
            GraphicsHelper.drawImageById(g, 0, 34, x, y, 3);
            break;
         case 4:
            GraphicsHelper.drawImageById(g, 0, imageId, x, y - 1, 3);
            GraphicsHelper.drawImageById(g, 0, 35, x, y, 3);
            break;
         case 5:
            GraphicsHelper.drawImageById(g, 0, imageId, x, y + 1, 3);
            GraphicsHelper.drawImageById(g, 0, 36, x, y, 3);
            break;
         case 6:
            GraphicsHelper.drawImageById(g, 0, imageId, x, y, 3);
            GraphicsHelper.drawImageById(g, 0, 36, x, y, 3);
            break;
         default:
            GraphicsHelper.drawImageById(g, 0, imageId, x, y, 3);
         }

      }
   }

   /**
    * Indices 0 to 16 draw one of images 27 to 29 chosen by index mod 3, moving 9 pixels left for
    * each group of three; index 7, for example, draws image 28 at x + 20 - 18 = x + 2, y + 22.
    * Indices 17 to 21 draw fixed images, 22 and 23 draw imageId under 41 or 42, and negative
    * indices draw nothing.
    */
   private void drawIconRow(Graphics g, int imageId, int x, int y, int index) {
      if (index >= 0) {
         if (index < 17) {
            GraphicsHelper.drawImageById(g, 0, 27 + index % 3, x + 20 - 9 * (index / 3), y + 22, 36);
         } else {
            switch(index) {
            case 17:
               GraphicsHelper.drawImageById(g, 0, 30, x, y, 3);
               break;
            case 18:
               GraphicsHelper.drawImageById(g, 0, 37, x, y, 3);
               break;
            case 19:
               GraphicsHelper.drawImageById(g, 0, 38, x, y, 3);
               break;
            case 20:
               GraphicsHelper.drawImageById(g, 0, 39, x, y, 3);
               break;
            case 21:
               GraphicsHelper.drawImageById(g, 0, 40, x, y, 3);
               break;
            case 22:
               GraphicsHelper.drawImageById(g, 0, imageId, x, y - 1, 3);
               GraphicsHelper.drawImageById(g, 0, 41, x, y, 3);
               break;
            case 23:
               GraphicsHelper.drawImageById(g, 0, imageId, x, y, 3);
               GraphicsHelper.drawImageById(g, 0, 42, x, y, 3);
               break;
            default:
               GraphicsHelper.drawImageById(g, 0, imageId, x, y, 3);
            }

         }
      }
   }

   /**
    * Doubling happens before the truncating division, so 10 gives 20 / 3 = 6.
    */
   private int twoThirds(int value) {
      return value * 2 / 3;
   }

   /**
    * Draws count consecutive frames of imageId, starting at frame startRow, as one horizontal row
    * around centerX, and skips the whole row on 176-wide screens when hideOnSmall is set. Spacing
    * comes from step, 7 for image 10 and 9 otherwise: with step 9 and count 3 the frames sit at
    * centerX - 27, centerX and centerX + 27. count must be 2 to 5, because other values leave
    * positions null.
    */
   public void drawMenuRow(Graphics g, int imageId, int startRow, int count, int centerX, int baseY, boolean animate, boolean hideOnSmall) {
      if (GameUtil.screenWidth != 176 || !hideOnSmall) {
         int step = imageId == 10 ? 7 : 9;
         int[] xs = new int[]{centerX - step * 3, centerX - step, centerX, centerX + step, centerX + step * 3};
         int[] positions = null;
         switch(count) {
         case 2:
            positions = new int[]{xs[0], xs[4]};
            break;
         case 3:
            positions = new int[]{xs[0], xs[2], xs[4]};
            break;
         case 4:
            positions = new int[]{xs[0], xs[1], xs[3], xs[4]};
            break;
         case 5:
            // Five frames take the four-frame positions plus one at centerX + 5 * step, so the row
            // extends further right than left.
            positions = new int[]{xs[0], xs[1], xs[3], xs[4], centerX + step * 5};
         }

         int k;
         int offset;
         int row;
         if (animate) {
            for(k = 0; k < count; ++k) {
               offset = 0;
               // While animating, even-indexed frames rise 1 pixel and odd ones drop 1 during two
               // of every four frames (frameCounter mod 4 of 0 or 1), and all frames sit level on
               // the other two.
               if (k % 2 == 0 && GameUtil.frameCounter % 4 / 2 == 0) {
                  offset = -1;
               } else if (k % 2 == 1 && GameUtil.frameCounter % 4 / 2 == 0) {
                  offset = 1;
               }

               GraphicsHelper.drawImageCentered(g, 0, imageId, positions[k], baseY + offset, startRow + k, 25);
            }
         } else {
            for(k = 0; k < count; ++k) {
               row = startRow + k;
               GraphicsHelper.drawImageCentered(g, 0, imageId, positions[k], baseY, row, 25);
            }
         }

      }
   }

   /**
    * Mode 0 whitens the screen, clips to a 232 by 290 box around the centre and fills that box
    * with the menu colour, so screens larger than the box show white margins; border images 56 to
    * 59 are added only on screens wider than 176. Mode 1 fills the whole screen with the same
    * colour and places the header and footer by screen height.
    */
   public void drawBackdrop(Graphics g, int mode) {
      switch(mode) {
      case 0:
         GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 16777215);
         g.setClip(GameUtil.screenWidth / 2 - 116, GameUtil.screenHeight / 2 - 145, 232, 290);
         GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 10218221);
         // With offsets of +145 and -145, the header glyphs sit on the box's lower edge and the
         // footer on its upper edge, both inside the clip.
         this.drawHeaderGlyphs(g, 145);
         this.drawFooter(g, -145);
         if (GameUtil.screenWidth > 176) {
            GraphicsHelper.drawImageById(g, 0, 56, GameUtil.screenWidth / 2 - 116, GameUtil.screenHeight / 2, 6);
            GraphicsHelper.drawImageById(g, 0, 57, GameUtil.screenWidth / 2 + 116, GameUtil.screenHeight / 2, 10);
            GraphicsHelper.drawImageById(g, 0, 58, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 104, 33);
            GraphicsHelper.drawImageById(g, 0, 59, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 104, 17);
         }

         // The clip is reset before returning, so later drawing is not held to the 232 by 290 box.
         GraphicsHelper.resetClip(g);
         break;
      case 1:
         GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, 10218221);
         this.drawHeaderGlyphs(g, 220);
         this.drawFooter(g, -GameUtil.screenHeight / 2);
      }

   }

   /**
    * Draws image 66 at the given offset from the screen middle, and image 65 63 pixels right of
    * centre and 92 pixels below that point.
    */
   private void drawFooter(Graphics g, int offset) {
      GraphicsHelper.drawImageById(g, 0, 65, GameUtil.screenWidth / 2 + 63, GameUtil.screenHeight / 2 + offset + 92, 33);
      GraphicsHelper.drawImageById(g, 0, 66, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + offset, 17);
   }

   /**
    * Images 62 and 63 meet at the centre; only screens wider than 240 add 61 and 64, 120 pixels
    * further out on each side.
    */
   private void drawHeaderGlyphs(Graphics g, int offset) {
      if (GameUtil.screenWidth > 240) {
         GraphicsHelper.drawImageById(g, 0, 61, GameUtil.screenWidth / 2 - 120, GameUtil.screenHeight / 2 + offset, 40);
      }

      GraphicsHelper.drawImageById(g, 0, 62, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + offset, 40);
      GraphicsHelper.drawImageById(g, 0, 63, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + offset, 36);
      if (GameUtil.screenWidth > 240) {
         GraphicsHelper.drawImageById(g, 0, 64, GameUtil.screenWidth / 2 + 120, GameUtil.screenHeight / 2 + offset, 36);
      }

   }

   private void paintMainMenu(Graphics g) {
      System.out.println("flags[3]============" + flags[3]);
      int selected = flags[3];
      // Sub-state 0 rebuilds menuItems on cleared caches and moves to 100 in the same frame
      // without drawing; 100 draws the list; 1000 acts on the item under the cursor.
      switch(flags[1]) {
      case 0:
         GraphicsHelper.clearCaches();
         // Seven items: item 0 draws four frames from row 0, item 4 three frames from row 12, and
         // item 5 four frames from row 15 of image 55 instead of 53.
         this.menuItems = new int[][]{{0, 21, 4, 8, 12, 15, 17}, {4, 4, 4, 4, 3, 4, 4}};
         flags[1] = 100;
         break;
      case 100:
         this.drawBackdrop(g, 0);
         // The list is centred vertically: with 7 items and midScaleX(25) at 25, top =
         // screenHeight / 2 - 175 / 2 = screenHeight / 2 - 87.
         this.drawMenuItems(g, GameUtil.screenHeight / 2 - this.menuItems[0].length * GameUtil.midScaleX(25) / 2, selected);
         GameUtil.drawSmallIcon(g, 18, GameUtil.screenHeight - GameUtil.midScaleX(20) + 11, 3);
         GameCanvas.tickFrame();
         break;
      // All three key branches enter 1000 with flags[3] = -1 (the fourth argument), so no item
      // case runs; those arguments set the cursor value that takes effect.
      case 1000:
         switch(flags[3]) {
         case 0:
            // Item 0 opens the 444 overlay. Both images load inside one try, so if /0.png fails
            // neither is set, and if /1.png fails only the first is.
            flags[0] = 444;

            try {
               this.choiceImages[0] = Image.createImage("/0.png");
               this.choiceImages[1] = Image.createImage("/1.png");
            } catch (IOException ex) {
               ex.printStackTrace();
            }
            break;
         case 1:
            // Items 1 and 6 open the 777 and 666 overlays by setting flags[0] alone, keeping the
            // other flags, and load the frames those overlays draw.
            flags[0] = 777;
            this.iconImages = GameCanvas.instance.loadAnimation("G_Plus_netWork");
            break;
         case 2:
            // Items 2 to 5 open the settings, help, rank and about pages with all sub-state flags
            // cleared.
            this.setFlags(4000, 0, 0, 0);
            break;
         case 3:
            this.setFlags(5000, 0, 0, 0);
            break;
         case 4:
            this.setFlags(6000, 0, 0, 0);
            break;
         case 5:
            this.setFlags(8000, 0, 0, 0);
            break;
         case 6:
            flags[0] = 666;
            this.iconImages = GameCanvas.instance.loadAnimation("G_Plus_netWork");
         }

         // Sound 0 plays on every pass through 1000, including after the handover has already set
         // another page.
         GameUtil.playSound(0, false);
      }

   }

   private void drawMenuItems(Graphics g, int top, int selected) {
      for(int i = 0; i < this.menuItems[0].length; ++i) {
         // Rows are midScaleX(25) apart, starting at top; the highlighted row also gets highlight
         // image 7 and a pointer 60 pixels left of centre that jitters by frameCounter mod 3.
         int y = top + GameUtil.midScaleX(25) * i;
         if (i == selected) {
            // Calling frameOffset with flags[2]++ plays a bounce for the highlighted row; cursor
            // moves set flags[2] back to 0 to start it over.
            y += GameUtil.frameOffset(flags[2]++);
            GraphicsHelper.drawImageById(g, 0, 7, GameUtil.screenWidth / 2, y, 3);
            this.drawPointer(g, GameUtil.screenWidth / 2 - 60 + GameUtil.frameCounter % 3, y, 0);
         }

         // Item 5 uses image 55 instead of 53 and is drawn 3 pixels lower.
         int imageId = i != 5 ? 53 : 55;
         if (imageId == 55) {
            this.drawMenuRow(g, imageId, this.menuItems[0][i], this.menuItems[1][i], GameUtil.screenWidth / 2, y + 3, i == selected, false);
         } else if (i == selected && i == 1) {
            this.drawMenuRow(g, imageId, this.menuItems[0][i] + 4, this.menuItems[1][i], GameUtil.screenWidth / 2, y, i == selected, false);
         } else {
            this.drawMenuRow(g, imageId, this.menuItems[0][i], this.menuItems[1][i], GameUtil.screenWidth / 2, y, i == selected, false);
         }
      }

   }

   private void onKeyMainMenu(int key) {
      // Keys act only in sub-state 100, so keys pressed during the build frame or the 1000
      // handover are dropped.
      if (flags[1] == 100) {
         switch(key) {
         case 8:
         case 131:
            if (flags[3] == 6) {
               this.setFlags(-1, 1000, 0, -1);
            } else if (flags[3] == 5) {
               this.setFlags(-1, 1000, 0, -1);
            } else {
               this.setFlags(-1, 1000, 0, -1);
            }
            break;
         case 141:
         case 146:
            // wrapIndex moves the cursor by -1 for key 141 and +1 for 146 within the seven items.
            flags[3] = GameUtil.wrapIndex(flags[3], key == 141 ? -1 : 1, this.menuItems[0].length);
            flags[2] = 0;
            GameUtil.playSound(18, false);
            break;
         default:
            break;
         }
      }

   }

   public void drawPointer(Graphics g, int x, int y, int frame) {
      GraphicsHelper.drawImageCentered(g, 0, 6, x, y, frame, 18);
   }

   /**
    * Shows dialog 47 only while no record store named join exists, then saves a one-byte join
    * store so the prompt is not shown again.
    */
   public void showJoinPrompt(Graphics g) {
      if (!GameUtil.storeExists("join")) {
         GameCanvas.sleepMillis(100);
         GameUtil.drawMenu(g, GameUtil.getDialogLines(47, 200), 0, 2000);
         GameUtil.saveStore("join", new byte[1]);
         GameCanvas.sleepMillis(100);
      }

   }

   private void initSubMenu() {
      // The five items onKeyStartMenu opens, by their first row and count on glyph sheet 54: the
      // game picker, the egg house, then the gift, coin purchase and gift information pages,
      // whose headers use the same rows.
      this.subMenuItems = new int[][]{{0, 4, 7, 10, 19}, {4, 4, 3, 4, 4}};
   }

   private void paintStartMenu(Graphics g) {
      int selected = flags[3];
      // Sub-states 0 and 100 fall through into 150 within one frame. 0 builds the submenu, and 100
      // keeps flags[2] and flags[3] by passing -1, so a return through 100 with a cursor argument
      // draws with that item highlighted. selected is read before these calls, so the first frame
      // draws with the value flags[3] held when the page opened.
      switch(flags[1]) {
      case 0:
         this.initSubMenu();
         this.setFlags(-1, 100, 0, 0);
      case 100:
         this.setFlags(-1, 150, -1, -1);
      case 150:
         this.drawBackdrop(g, 0);
         // The header uses main-menu item 0's glyphs, so menuItems must already be built.
         this.drawMenuRow(g, 53, this.menuItems[0][0], this.menuItems[1][0], GameUtil.screenWidth - 45, 20, false, true);
         // The top uses the main menu's item count, not the submenu's, so the items sit where the
         // main menu's first rows began.
         int top = GameUtil.screenHeight / 2 - this.menuItems[0].length * GameUtil.midScaleX(25) / 2;

         int y;
         for(int i = 0; i < this.subMenuItems[0].length; ++i) {
            y = top + i * GameUtil.midScaleX(25);
            if (selected == i) {
               y += GameUtil.frameOffset(flags[2]++);
               GraphicsHelper.drawImageById(g, 0, 7, GameUtil.screenWidth / 2, y, 3);
               this.drawPointer(g, GameUtil.screenWidth / 2 - 60 + GameUtil.frameCounter % 3, y, 0);
            }

            this.drawMenuRow(g, 54, this.subMenuItems[0][i], this.subMenuItems[1][i], GameUtil.screenWidth / 2, y, i == selected, false);
         }

         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
         GameUtil.drawSmallIcon(g, 18, GameUtil.screenHeight - GameUtil.midScaleX(20) + 11, 3);
         GameCanvas.tickFrame();
         break;
      case 10:
         // Sub-state 10 shows dialog 98; key 131 or 8 there returns to sub-state 0, which rebuilds
         // the submenu.
         GameUtil.drawOptionsMenu(g, GameUtil.getDialogLines(98, GameUtil.screenWidth - 25), true, -1, 3, false);
         GameCanvas.tickFrame();
         break;
      case 200:
         // Gift page: tip 68 drawn as options with flags[3] as the current choice, under a header
         // made of frames 7 to 9 of sheet 54, the gift item's own glyphs.
         GameCanvas.instance.startScreen.drawBackdrop(g, 1);
         GameUtil.drawWrappedOptions(g, GameUtil.getTipText(68), false, flags[3], 6, false);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth / 2, GameUtil.screenHeight - GameUtil.midScaleX(20), 2);
         this.drawMenuRow(g, 54, 7, 3, GameUtil.screenWidth - 60, 20, false, true);
         GameCanvas.tickFrame();
         break;
      case 210:
         // Resets the gift form screen and sets nextState to 3000, leaving this scene's flags as
         // they are.
         GameCanvas.instance.giftFormScreen.resetState();
         GameCanvas.nextState = 3000;
         break;
      case 310:
         GameCanvas.instance.startScreen.drawBackdrop(g, 1);
         // The egg house purchase menu is drawn over the backdrop; when renderPurchaseMenu returns
         // false, the start menu reopens with item 3 highlighted.
         if (!GameCanvas.instance.eggHouseScreen.renderPurchaseMenu(g, GameUtil.getTipText(69))) {
            this.setFlags(-1, 100, 0, 3);
         }

         GameCanvas.tickFrame();
         break;
      case 400:
         this.drawNameEntry(g, selected);
         break;
      case 10000:
         // Game picker: nextState becomes 4000 and the picker's flags and state are reset before
         // it takes over.
         GameCanvas.nextState = 4000;
         GameCanvas.instance.pickerScreen.setFlags(0, 0, 0, 0);
         GameCanvas.instance.pickerScreen.resetState();
         break;
      case 20000:
         // The egg house is initialised before nextState switches to it.
         GameCanvas.instance.eggHouseScreen.init();
         GameCanvas.nextState = 2000;
         break;
      case 30000:
         // Sub-states 30000 to 60000 only forward to the page sub-states 200, 310, 400 and 500 on
         // the next paint.
         this.setFlags(-1, 200, 0, 0);
         break;
      case 40000:
         this.setFlags(-1, 310, 0, 0);
         break;
      case 50000:
         this.setFlags(-1, 400, 0, 0);
         break;
      case 60000:
         this.setFlags(-1, 500, 0, 0);
      }

   }

   /**
    * Items 0 to 4 open sub-states 10000 to 50000; initSubMenu lists no sixth item, so 60000 is
    * never reached.
    */
   private void onKeyStartMenu(int key) {
      switch(flags[1]) {
      // Only key 131 or 8 leaves sub-state 10; other keys are ignored there.
      case 10:
         if (key != 131 && key != 8) {
            return;
         }

         this.setFlags(-1, 0, 0, 0);
         break;
      case 150:
         switch(key) {
         case 8:
         case 131:
            GameUtil.playSound(0, false);
            if (flags[3] == 0) {
               this.setFlags(-1, 10000, 0, 0);
            } else if (flags[3] == 1) {
               this.setFlags(-1, 20000, 0, 0);
            } else if (flags[3] == 2) {
               this.setFlags(-1, 30000, 0, 0);
            } else if (flags[3] == 3) {
               this.setFlags(-1, 40000, 0, 0);
            } else if (flags[3] == 4) {
               this.setFlags(-1, 50000, 0, 0);
            } else if (flags[3] == 5) {
               this.setFlags(-1, 60000, 0, 0);
            }
            break;
         case 141:
         case 146:
            // The cursor moves by -1 for 141 and +1 for 146 within the five submenu items, and the
            // bounce restarts with flags[2] at 0.
            flags[3] = GameUtil.wrapIndex(flags[3], key == 141 ? -1 : 1, this.subMenuItems[0].length);
            flags[2] = 0;
            GameUtil.playSound(18, false);
            break;
         case 190:
            GameUtil.playSound(0, false);
            // Key 190 returns to the main menu's sub-state 0, which rebuilds menuItems with the
            // cursor on item 0.
            this.setFlags(2000, 0, 0, 0);
            break;
         default:
            break;
         }
         break;
      case 200:
         // choice[0] becomes the cursor, and choice[1] equal to 1 commits it: option 0 opens the
         // gift form at 210, and any other option returns to the start menu with item 2
         // highlighted.
         int[] choice = GameUtil.resolveCell(key, flags[3], true);
         flags[3] = choice[0];
         if (flags[1] == 200) {
            if (choice[1] == 1) {
               if (flags[3] == 0) {
                  this.setFlags(-1, 210, 0, 0);
               } else {
                  this.setFlags(-1, 100, 0, 2);
               }
            }
         } else if (flags[1] == 300 && choice[1] == 1) {
            if (flags[3] == 0) {
               this.setFlags(-1, 310, 0, 0);
            } else {
               this.setFlags(-1, 100, 0, 3);
            }
         }
         break;
      case 310:
         // Keys on the purchase menu go to the egg house's own handler; paint decides when to
         // leave, based on renderPurchaseMenu.
         GameCanvas.instance.eggHouseScreen.onKeyHelp(key);
         break;
      case 400:
         this.onKeyNameEntry(key);
      }

   }

   private void paintHelpPages(Graphics g) {
      // MenuScreen draws the help pages; when it reports them finished, the main menu reopens on
      // item 3.
      if (MenuScreen.paintHelp(g)) {
         this.setFlags(2000, 0, 0, 3);
      }

   }

   private void onKeyHelpPages(int key) {
      MenuScreen.onHelpKey(key);
   }

   private void paintSettings(Graphics g) {
      // paintSettingsPage returns true once the settings are saved, and control then goes back to the
      // main menu with item 2 highlighted.
      if (paintSettingsPage(g)) {
         this.setFlags(2000, 0, 0, 2);
      }

   }

   private void onKeySettings(int key) {
      onKeySettingsPage(key);
   }

   /**
    * Settings page run by settingsState; it returns true on exactly the frame it saves and resets
    * settingsState, so the next visit starts at row 0.
    */
   public static boolean paintSettingsPage(Graphics g) {
      switch(settingsState[0]) {
      case 0:
         // Count 2 chooses the sound label frame, 6 for 0 and 5 otherwise, and count 4 sets how
         // many volume dots are filled.
         int sound = GameUtil.SaveData.getCount(2);
         GameUtil.SaveData.getCount(3);
         int volume = GameUtil.SaveData.getCount(4);
         GameCanvas.instance.startScreen.drawBackdrop(g, 1);
         GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, GameUtil.midScaleY(160), GameUtil.midScaleX(120), 16777215);
         // Drawn through the canvas's startScreen, because this method is static; that instance's
         // menuItems must already be built for the header.
         MainScene scene = GameCanvas.instance.startScreen;
         scene.drawMenuRow(g, 53, scene.menuItems[0][2], scene.menuItems[1][2], GameUtil.screenWidth - 45, 20, false, true);
         int topY = GameUtil.screenHeight / 2 - GameUtil.midScaleX(30);
         GraphicsHelper.drawImageCentered(g, 0, 15, GameUtil.screenWidth / 2 - GameUtil.midScaleY(30), topY, 0, 25);
         if (sound == 0) {
            GraphicsHelper.drawImageCentered(g, 0, 15, GameUtil.screenWidth / 2 + 10, topY, 6, 25);
         } else {
            GraphicsHelper.drawImageCentered(g, 0, 15, GameUtil.screenWidth / 2 + 10, topY, 5, 25);
         }

         int middleY = GameUtil.screenHeight / 2;
         GraphicsHelper.drawImageCentered(g, 0, 15, GameUtil.screenWidth / 2 - GameUtil.midScaleY(30), middleY, 1, 25);
         int bottomY = GameUtil.screenHeight / 2 + GameUtil.midScaleX(30);
         GraphicsHelper.drawImageCentered(g, 0, 15, GameUtil.screenWidth / 2 - GameUtil.midScaleY(30), bottomY, 2, 25);

         // Five dots step midScaleY(12) right from the centre; each draws empty frame 9, and dots
         // up to and including the volume also draw frame 8, so a volume of 2 fills three dots.
         for(int k = 0; k < 5; ++k) {
            int dotX = GameUtil.screenWidth / 2 + GameUtil.midScaleY(12) * k;
            GraphicsHelper.drawImageCentered(g, 0, 15, dotX, bottomY, 9, 25);
            if (k <= volume) {
               GraphicsHelper.drawImageCentered(g, 0, 15, dotX, bottomY, 8, 25);
            }
         }

         // The pointer's y is topY + midScaleX(60) * row, so row 0 sits on the sound line and row
         // 1 on the bottom volume line, skipping the middle label.
         GraphicsHelper.drawImageCentered(g, 0, 6, GameUtil.screenWidth / 2 - GameUtil.midScaleY(60) + GameUtil.frameCounter % 3, GameUtil.screenHeight / 2 - GameUtil.midScaleX(30) + GameUtil.midScaleX(60) * settingsState[1], 0, 18);
         int bottomBar = GameUtil.screenHeight - GameUtil.midScaleX(20);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, bottomBar + 12, 2);
         GameCanvas.tickFrame();
         break;
      case 1000:
         GameUtil.SaveData.saveCounts();
         // A fresh zeroed array resets both the step and the cursor row.
         settingsState = new int[2];
         return true;
      }

      return false;
   }

   public static void onKeySettingsPage(int key) {
      switch(settingsState[0]) {
      case 0:
         switch(key) {
         // On the current row, 142 steps the value down and 131 and 145 step it up: row 0 cycles
         // count 2 over two values and row 1 cycles count 4 over five values.
         case 131:
         case 142:
         case 145:
            if (settingsState[1] == 0) {
               GameUtil.SaveData.setCount(2, GameUtil.wrapIndex(GameUtil.SaveData.getCount(2), key == 142 ? -1 : 1, 2));
               GameUtil.playSound(18, false);
            } else if (settingsState[1] == 1) {
               GameUtil.SaveData.setCount(4, GameUtil.wrapIndex(GameUtil.SaveData.getCount(4), key == 142 ? -1 : 1, 5));
               GameUtil.playSound(18, false);
            } else if (settingsState[1] == 2) {
            }
            break;
         default:
            break;
         case 141:
         case 146:
            // Rows cycle over two values, 141 moving back and 146 forward.
            settingsState[1] = GameUtil.wrapIndex(settingsState[1], key == 141 ? -1 : 1, 2);
            GameUtil.playSound(18, false);
            break;
         case 190:
            // key is 190 here, so next is count 2 advanced by one and is 0 exactly when count 2 is
            // 1; in that case, unless the pause menu's state is 3000, notifyEngine(0, true) is
            // called, otherwise sound stops.
            int next = GameUtil.wrapIndex(GameUtil.SaveData.getCount(2), key == 142 ? -1 : 1, 2);
            if (MenuScreen.pauseMenuState[0] != 3000 && next == 0) {
               GameUtil.notifyEngine(0, true);
            } else {
               GameUtil.stopSound();
            }

            // Step 1000 is handled by the next paint, which saves the counts and returns true.
            settingsState[0] = 1000;
         }
      default:
      }
   }

   private void paintRank(Graphics g) {
      switch(flags[1]) {
      case 0:
         // Sub-state 0 only moves to 100 with the cursor on entry 0.
         this.setFlags(-1, 100, 0, 0);
         break;
      case 100:
         int selected = flags[3];
         int[] ranks = GameUtil.SaveData.countRank;
         this.drawBackdrop(g, 1);
         this.drawMenuRow(g, 53, this.menuItems[0][4], this.menuItems[1][4], GameUtil.screenWidth - 45, 20, false, true);
         int recordY = GameUtil.screenHeight / 2 - GameUtil.midScaleX(60);
         g.drawImage(this.recordImage, GameUtil.screenWidth / 2 - this.recordImage.getWidth() / 2, recordY, 0);
         int rowY = GameUtil.screenHeight / 2 - GameUtil.midScaleX(10);
         GameUtil.drawDivider(g, 200, 45, rowY, 8179429);
         // Small screens show 7 of the 9 entries, so the window start is only ever 0 or 2: a
         // selection beyond 6 forces 2, and a selection below the current start forces 0. Moving
         // from 7 back to 1, for example, resets the start to 0.
         if (GameUtil.screenWidth <= 176) {
            // small screens show a scrolling window of 7 entries
            int first = flags[2];
            if (first > selected) {
               flags[2] = first = 0;
            }

            if (selected > 6) {
               flags[2] = first = 2;
            }

            for(int col = 0; col < 7; ++col) {
               // Columns are 21 pixels apart starting 63 pixels left of centre, so column 3 sits
               // on the centre line; the selected one adds a marker and a bouncing frame.
               GraphicsHelper.drawImageCentered(g, 2, 13, GameUtil.screenWidth / 2 - 63 + col * 21, rowY, first + col, 20);
               if (selected == first + col) {
                  GraphicsHelper.drawImageCentered(g, 2, 15, GameUtil.screenWidth / 2 - 63 + col * 21, rowY, 0, 26);
                  GraphicsHelper.drawImageCentered(g, 2, 14, GameUtil.screenWidth / 2 - 63 + col * 21, rowY + GameUtil.frameOffset(GameUtil.frameCounter % 4), selected, 20);
               }
            }

            // Side arrows show only when entries lie off that side: a left arrow when the start is
            // 2, and a right arrow when it is 0.
            if (first != 0) {
               GraphicsHelper.drawImageCentered(g, 2, 18, GameUtil.screenWidth / 2 - 80 - GameUtil.frameCounter % 3, rowY, 4, 15);
            }

            if (first != 2) {
               GraphicsHelper.drawImageCentered(g, 2, 18, GameUtil.screenWidth / 2 + 80 + GameUtil.frameCounter % 3, rowY, 5, 15);
            }
         } else {
            // Larger screens show all 9 entries starting 84 pixels left of centre, so entry 4 is
            // centred.
            for(int col = 0; col < 9; ++col) {
               GraphicsHelper.drawImageCentered(g, 2, 13, GameUtil.screenWidth / 2 - 84 + col * 21, rowY, col, 20);
               if (selected == col) {
                  GraphicsHelper.drawImageCentered(g, 2, 15, GameUtil.screenWidth / 2 - 84 + selected * 21, rowY, 0, 26);
                  GraphicsHelper.drawImageCentered(g, 2, 14, GameUtil.screenWidth / 2 - 84 + selected * 21, rowY + GameUtil.frameOffset(GameUtil.frameCounter % 4), selected, 20);
               }
            }
         }

         // Screens taller than 250 place the panel lower and show the badge steadily; shorter
         // screens blink it, showing it when frameCounter mod 20 is 11 to 19, 9 frames of every
         // 20.
         int tall = GameUtil.screenHeight > 250 ? 1 : 0;
         int panelY;
         if (tall != 0) {
            panelY = GameUtil.screenHeight / 2 + GameUtil.midScaleX(70);
         } else {
            panelY = GameUtil.screenHeight / 2 + GameUtil.midScaleX(46);
         }

         GraphicsHelper.fillColorRect(g, GameUtil.screenWidth / 2 - 90, panelY - 25, 180, 50, 16777215);
         // The panel shows bestScores for the selected entry, so bestScores needs at least 9
         // entries.
         GameUtil.drawNumber(g, GameUtil.SaveData.bestScores[selected], GameUtil.screenWidth / 2 + 15, panelY, 10, 2, false);
         GraphicsHelper.drawImageCentered(g, 0, 18, GameUtil.screenWidth / 2 + 70, panelY, 1, 12);
         int badgeY = panelY - 34;
         if (tall == 1 || GameUtil.frameCounter % 20 > 10) {
            GraphicsHelper.drawImageById(g, 2, 16, GameUtil.screenWidth / 2, badgeY, 3);
            GraphicsHelper.drawImageCentered(g, 0, 17, GameUtil.screenWidth / 2, badgeY - 2, selected, 20);
         }

         int bottomBar = GameUtil.screenHeight - GameUtil.midScaleX(20);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, bottomBar + 12, 2);
         GameCanvas.tickFrame();
         break;
      case 200:
         // Sub-state 200 shows tip 49 as a title with flags[2] as its current choice.
         GameUtil.drawTitle(g, GameUtil.getTipText(49), flags[2]);
         GameCanvas.tickFrame();
         break;
      case 400:
         int page = flags[2];
         // Each page uses 17 strings: five rows of three, then a last row of two, so rankLines
         // needs 170 entries for ten pages.
         int line = page * 17;
         this.drawBackdrop(g, 1);
         this.drawMenuRow(g, 53, this.menuItems[0][3], this.menuItems[1][3], GameUtil.screenWidth - 45, 20, false, true);
         int headerY = GameUtil.screenHeight / 2 - GameUtil.midScaleX(70);
         GraphicsHelper.drawImageCentered(g, 0, 6, GameUtil.screenWidth / 2 - GameUtil.midScaleY(70), headerY, 1, 18);
         GraphicsHelper.drawImageCentered(g, 0, 6, GameUtil.screenWidth / 2 + GameUtil.midScaleY(70), headerY, 0, 18);
         GraphicsHelper.drawImageById(g, 2, 16, GameUtil.screenWidth / 2 - 20, headerY, 3);
         // Page 0 shows badge frame 9, and any other page n shows frame n - 1.
         if (page == 0) {
            GraphicsHelper.drawImageCentered(g, 0, 17, GameUtil.screenWidth / 2 - 20, headerY - 3, 9, 20);
         } else {
            GraphicsHelper.drawImageCentered(g, 0, 17, GameUtil.screenWidth / 2 - 20, headerY - 3, page - 1, 20);
         }

         GraphicsHelper.drawText(g, "[" + (page + 1) + "/10 ]", GameUtil.screenWidth / 2 + GameUtil.midScaleY(37), headerY, 3, 0);
         int listY = headerY + GameUtil.midScaleX(10);
         int boxWidth = GameUtil.midScaleY(180);
         int boxHeight = GameUtil.midScaleX(120);
         g.setColor(200);
         GameUtil.drawDivider(g, boxWidth, boxHeight, listY + GameUtil.midScaleX(60) + 15, 16777215);
         GraphicsHelper.setWhite(g);

         for(int row = 0; row < 5; ++row) {
            listY += GameUtil.midScaleX(20);
            this.drawThreeColumns(g, this.rankLines[line], this.rankLines[line + 1], this.rankLines[line + 2], listY);
            line += 3;
         }

         int lastY = listY + GameUtil.midScaleX(20);
         // The last row has no middle string, so drawThreeColumns draws image 60 in its place.
         this.drawThreeColumns(g, this.rankLines[line], null, this.rankLines[line + 1], lastY);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth / 2, GameUtil.screenHeight - GameUtil.midScaleX(20), 2);
         GameCanvas.tickFrame();
         break;
      case 10000:
         // Leaving the rank page reopens the main menu with item 4 highlighted.
         this.setFlags(2000, 0, 0, 4);
      }

   }

   /**
    * Draws left text at a quarter of the width, middle text at half plus 13 and right text at
    * three quarters plus 23, with frames 0 and 1 of image 18 beside the outer two; a null middle
    * is replaced by image 60.
    */
   private void drawThreeColumns(Graphics g, String left, String middle, String right, int y) {
      GameUtil.drawText(g, left, GameUtil.screenWidth / 4 - 2, y, 10, 2, false);
      GraphicsHelper.drawImageCentered(g, 0, 18, GameUtil.screenWidth / 4 + 8, y, 0, 12);
      if (middle != null) {
         GameUtil.drawText(g, middle, GameUtil.screenWidth / 2 + 13, y, 10, 2, false);
      } else {
         GraphicsHelper.drawImageById(g, 0, 60, GameUtil.screenWidth / 2 + 18, y, 10);
      }

      GameUtil.drawText(g, right, GameUtil.screenWidth / 4 * 3 + 23, y, 10, 2, false);
      GraphicsHelper.drawImageCentered(g, 0, 18, GameUtil.screenWidth / 4 * 3 + 33, y, 1, 12);
   }

   private void onKeyRank(int key) {
      switch(flags[1]) {
      case 100:
         switch(key) {
         // Keys 142 and 145 move the selection within 0 to 8 without wrapping, playing the cursor
         // sound only when it moves.
         case 142:
            if (flags[3] > 0) {
               flags[3]--;
               GameUtil.playSound(18, false);
            }
            break;
         case 145:
            if (flags[3] < 8) {
               flags[3]++;
               GameUtil.playSound(18, false);
            }
            break;
         case 190:
            GameUtil.playSound(0, false);
            // Passing -1 keeps flags[2] and flags[3], so sub-state 10000 returns to the main menu
            // on item 4.
            this.setFlags(-1, 10000, -1, -1);
         }
         break;
      case 200:
         // The cursor here lives in flags[2]; when choice[1] is 1, option 0 sets sub-state 300 and
         // any other option returns to the list.
         int[] choice = GameUtil.resolveCell(key, flags[2], true);
         flags[2] = choice[0];
         if (choice[1] == 1) {
            if (flags[2] == 0) {
               this.setFlags(-1, 300, 0, -1);
            } else {
               this.setFlags(-1, 100, 0, -1);
            }
         }
         break;
      case 400:
         switch(key) {
         case 8:
            GameUtil.playSound(0, false);
            this.setFlags(-1, 100, 0, -1);
            break;
         case 142:
         case 145:
            GameUtil.playSound(18, false);
            // Keys 142 and 145 step the page back or forward within the ten pages.
            flags[2] = GameUtil.wrapIndex(flags[2], key == 142 ? -1 : 1, 10);
         }
      }

   }

   /**
    * fields holds ten records of 17 strings each; fields 15 and 16 of record i are trimmed, parsed
    * and stored in countRank[2i] and [2i + 1], so record 2, for example, reads fields 49 and 50
    * into countRank[4] and [5]. A field that does not parse throws NumberFormatException before
    * saveRank, leaving the earlier records updated in memory only.
    */
   private void parseRankScores(String[] fields) {
      for(int i = 0; i < 10; ++i) {
         int first = Integer.parseInt(fields[15 + i * 17].trim());
         int second = Integer.parseInt(fields[15 + i * 17 + 1].trim());
         GameUtil.SaveData.countRank[i * 2] = first;
         GameUtil.SaveData.countRank[1 + i * 2] = second;
      }

      GameUtil.SaveData.saveRank();
   }

   private void paintInfoPage(Graphics g) {
      switch(flags[1]) {
      case 0:
         // Screens taller than 250 start the panel at 45 pixels from the top and others at 20; it
         // ends midScaleX(30) above the bottom.
         boolean large = GameUtil.screenHeight > 250;
         int top;
         if (large) {
            top = 45;
         } else {
            top = 20;
         }

         int bottom = GameUtil.screenHeight - GameUtil.midScaleX(30);
         GameCanvas.instance.startScreen.drawBackdrop(g, 1);
         int width;
         // On 176-wide screens the panel is 2 pixels narrower than the screen, and on others 20
         // pixels narrower; left centres it.
         if (GameUtil.screenWidth == 176) {
            width = GameUtil.screenWidth - 2;
         } else {
            width = GameUtil.screenWidth - 20;
         }

         int left = (GameUtil.screenWidth - width) / 2;
         g.setColor(200);
         GraphicsHelper.setColor(g, 16777215);
         GraphicsHelper.fillRect(g, left, top, width, bottom - top);
         GraphicsHelper.setWhite(g);
         // The header uses frames 15 to 18 of image 55, the same glyphs the main menu shows for
         // item 5.
         this.drawMenuRow(g, 55, 15, 4, GameUtil.screenWidth / 2, top + 15, false, false);
         MenuScreen.drawOptions(g, top);
         int bottomBar = GameUtil.screenHeight - GameUtil.midScaleX(20);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth / 2, bottomBar, 2);
         GameCanvas.tickFrame();
         GameCanvas.sleepMillis(100);
         break;
      case 10000:
         // Leaving reopens the main menu with item 5 highlighted.
         this.setFlags(2000, 0, 0, 5);
         GameUtil.playSound(0, false);
         break;
      }

   }

   private void onKeyInfoPage(int key) {
      // Only key 8 leaves the info page.
      if (key == 8) {
         this.setFlags(-1, 10000, 0, 0);
      }

   }

   private void paintAbout(Graphics g) {
      switch(flags[1]) {
      case 0:
         this.setFlags(-1, 100, 0, 0);
         break;
      case 100:
         // Sub-state 100 clears any pending raw key and the image caches and loads the task menu
         // before 1000 starts drawing.
         this.setFlags(-1, 1000, 0, 0);
         GameCanvas.rawKeyCode = 0;
         GraphicsHelper.clearCaches();
         MissionScreen.instance.loadMenuItems();
         break;
      case 1000:
         // The page opens on the challenge tasks; backing out of their top page shows the credits.
         // The task screens take raw digit codes, and the arrows and fire as game actions.
         int key = GameCanvas.rawKeyCode;
         GameCanvas.rawKeyCode = 0;
         // Raw codes -1 to -5 are turned into game actions; any other code, including 0 when no
         // key is pending, is passed to the task screen unchanged.
         if (key < 0 && key > -6) {
            key = GameCanvas.instance.getGameAction(key);
         }
         // The task screen owns the frame while flags[2] is 0 and tick returns true; the first
         // false sets flags[2] to 1, and from then on the credits are shown.
         if (flags[2] == 0 && MissionScreen.tick(g, key)) {
            GameCanvas.tickFrame();
            break;
         }
         flags[2] = 1;
         GameCanvas.tickFrame();
         GameCanvas.sleepMillis(200);
         GameCanvas.instance.startScreen.drawBackdrop(MissionScreen.graphics, 0);
         GameCanvas.instance.startScreen.drawMenuRow(g, 55, 15, 4, GameUtil.screenWidth - 45, 20, false, true);
         g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         g.setColor(0);
         g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
         g.setColor(16777215);
         // A page counter of the form <n/3> is centred just above the bottom edge.
         g.drawString("<" + (this.creditPage + 1) + "/3>", GameUtil.screenWidth / 2 - g.getFont().stringWidth("<" + (this.creditPage + 1) + "/3>") / 2, GameUtil.screenHeight - GameCanvas.fontHeight - 3, 0);
         // Each credits page draws five centred lines starting at y 50, each fontHeight + 3 below
         // the one before.
         switch(this.creditPage) {
         case 0:
            g.drawString("发行商:", (GameUtil.screenWidth - g.getFont().stringWidth("发行商:")) / 2, 50, 0);
            g.drawString("示例发行网络", (GameUtil.screenWidth - g.getFont().stringWidth("示例发行网络")) / 2, 50 + GameCanvas.fontHeight + 3, 0);
            g.drawString("科创集团", (GameUtil.screenWidth - g.getFont().stringWidth("科创集团")) / 2, 50 + (GameCanvas.fontHeight + 3) * 2, 0);
            g.drawString("简称:", (GameUtil.screenWidth - g.getFont().stringWidth("简称:")) / 2, 50 + (GameCanvas.fontHeight + 3) * 3, 0);
            g.drawString("示例发行", (GameUtil.screenWidth - g.getFont().stringWidth("示例发行")) / 2, 50 + (GameCanvas.fontHeight + 3) * 4, 0);
            break;
         case 1:
            g.drawString("开发商:", (GameUtil.screenWidth - g.getFont().stringWidth("开发商:")) / 2, 50, 0);
            g.drawString("样例开发软", (GameUtil.screenWidth - g.getFont().stringWidth("样例开发软")) / 2, 50 + GameCanvas.fontHeight + 3, 0);
            g.drawString("件工作室", (GameUtil.screenWidth - g.getFont().stringWidth("件工作室")) / 2, 50 + (GameCanvas.fontHeight + 3) * 2, 0);
            g.drawString("网址:", (GameUtil.screenWidth - g.getFont().stringWidth("网址:")) / 2, 50 + (GameCanvas.fontHeight + 3) * 3, 0);
            g.drawString("www.studio.example", (GameUtil.screenWidth - g.getFont().stringWidth("www.studio.example")) / 2, 50 + (GameCanvas.fontHeight + 3) * 4, 0);
            break;
         case 2:
            g.drawString("客服邮箱:", (GameUtil.screenWidth - g.getFont().stringWidth("客服邮箱:")) / 2, 50, 0);
            g.drawString("support@studio.example", (GameUtil.screenWidth - g.getFont().stringWidth("support@studio.example")) / 2, 50 + GameCanvas.fontHeight + 3, 0);
            g.drawString("客服电话:", (GameUtil.screenWidth - g.getFont().stringWidth("客服电话:")) / 2, 50 + (GameCanvas.fontHeight + 3) * 2, 0);
            g.drawString("000-", (GameUtil.screenWidth - g.getFont().stringWidth("000-")) / 2, 50 + (GameCanvas.fontHeight + 3) * 3, 0);
            g.drawString("00000000-000", (GameUtil.screenWidth - g.getFont().stringWidth("00000000-000")) / 2, 50 + (GameCanvas.fontHeight + 3) * 4, 0);
         }

         int bottomBar = GameUtil.screenHeight - GameUtil.midScaleX(20);
         GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, bottomBar + 12, 2);
         break;
      case 10000:
         this.setFlags(2000, 0, 0, 5);
         GameUtil.playSound(0, false);
      }

   }

   private void onKeyAbout(int key) {
      switch(flags[1]) {
      case 1000:
         // Keys are ignored while the task screens are shown, since those read rawKeyCode in
         // paint.
         if (flags[2] == 0) {
            break;
         }
         // Key 190 leaves through 10000 and resets the credits page, so the next visit starts on
         // page 1.
         if (key == 190) {
            GameUtil.playSound(0, false);
            this.setFlags(-1, 10000, 0, 0);
            this.creditPage = 0;
         }

         // Keys 141 or 142 go back a page and 145 or 146 forward, wrapping at both ends; from page
         // 2, forward returns to 0.
         if (key == 141 || key == 142) {
            --this.creditPage;
            if (this.creditPage < 0) {
               this.creditPage = 2;
            }
         }

         if (key == 145 || key == 146) {
            ++this.creditPage;
            if (this.creditPage > 2) {
               this.creditPage = 0;
            }
         }
      default:
      }
   }

   private void paintOnline(Graphics g) {
      switch(flags[1]) {
      case 0:
         // Sub-state 0 clears the caches and moves to 100, which shows tip 97 in demo builds and
         // tip 91 otherwise.
         this.setFlags(-1, 100, 0, 0);
         GraphicsHelper.clearCaches();
         break;
      case 100:
         String msg;
         if (GameUtil.isDemo()) {
            msg = GameUtil.getTipText(97);
         } else {
            msg = GameUtil.getTipText(91);
         }

         this.drawMessage(g, msg, 1);
         break;
      case 1000:
         GameCanvas.instance.startScreen.drawBackdrop(g, 0);
         // The network status is drawn over the backdrop each frame; once drawStatus returns
         // false, the page moves to the 3000 message.
         if (!Network.drawStatus(g, GameUtil.screenWidth, GameUtil.screenHeight)) {
            this.setFlags(-1, 3000, 0, 0);
         }

         GameCanvas.tickFrame();
         break;
      case 1500:
         // If the network is not ready, the page returns to 1000 keeping flags[3]; otherwise tip
         // 94 is shown with option 2 or 3 according to flags[3].
         if (!Network.isReady()) {
            this.setFlags(-1, 1000, 0, flags[3]);
         } else if (flags[3] == 0) {
            this.drawMessage(g, GameUtil.getTipText(94), 2);
         } else {
            this.drawMessage(g, GameUtil.getTipText(94), 3);
         }
         break;
      case 2000:
         // Fetches the host list; an empty or null list returns to the status view, and otherwise
         // only the first host is handled, because the loop breaks after it.
         String[][] hosts = Network.fetchHosts();
         if (hosts != null && hosts.length != 0) {
            String[] names = new String[hosts.length];

            for(int i = 0; i < hosts.length; ++i) {
               String quoted = "\"" + hosts[i][0] + "\"";
               flags[2] = 0;

               // keeps redrawing until a key press sets flags[2]
               while(flags[2] == 0) {
                  this.drawMessage(g, GameUtil.getTipText(85), 1);
               }

               this.setFlags(-1, 1000, 0, 0);
               break;
            }
         } else {
            this.setFlags(-1, 1000, 0, 0);
         }
         break;
      case 3000:
         // Sub-state 3000 shows tip 86 until key 131 or 8 leaves the page.
         this.drawMessage(g, GameUtil.getTipText(86), 1);
         break;
      case 10000:
         this.setFlags(2000, 0, 0, 5);
         // Leaving closes the network and reopens the main menu with item 5 highlighted.
         Network.close();
         GameUtil.playSound(0, false);
      }

   }

   private void onKeyOnline(int key) {
      switch(flags[1]) {
      case 100:
         // On the opening message, key 131 enters the status view and key 8 leaves the page.
         if (key == 131) {
            this.setFlags(-1, 1000, 0, 0);
         } else if (key == 8) {
            this.setFlags(-1, 10000, 0, 0);
         }
         break;
      case 1000:
         switch(key) {
         case 8:
            this.setFlags(-1, 10000, 0, 0);
            break;
         // In the status view key 8 leaves and key 35 opens the 1500 question; every other key
         // goes to Network.handleKey.
         case 35:
            this.setFlags(-1, 1500, 0, 0);
            break;
         default:
            Network.handleKey(key);
         }
         break;
      case 1500:
         switch(key) {
         case 8:
            this.setFlags(-1, 1000, 0, 0);
            break;
         case 131:
            // Keys 142 and 145 select option 0 or 1; key 131 on option 0 moves to the host step at
            // 2000, and on option 1 back to the status view.
            if (flags[3] == 0) {
               this.setFlags(-1, 2000, 0, 0);
            } else if (flags[3] == 1) {
               this.setFlags(-1, 1000, 0, 0);
            }
            break;
         case 142:
            flags[3] = 0;
            break;
         case 145:
            flags[3] = 1;
         }
         break;
      case 2000:
         // Key 131 or 8 sets flags[2] to 1, which ends the redraw loop in paint's 2000 step.
         if ((key == 131 || key == 8) && flags[2] == 0) {
            flags[2] = 1;
         }
         break;
      case 3000:
         if (key == 131 || key == 8) {
            this.setFlags(-1, 10000, 0, 0);
         }
      }

   }

   /**
    * Draws the text wrapped to 165 pixels over the backdrop, with r passed through to
    * Network.drawMessage, then ticks the frame and pauses 200 ms.
    */
   private void drawMessage(Graphics g, String msg, int r) {
      GameCanvas.instance.startScreen.drawBackdrop(g, 0);
      Network.drawMessage(g, ResourceLoader.splitText(165, msg), GameUtil.screenWidth, GameUtil.screenHeight, r);
      GameCanvas.tickFrame();
      GameCanvas.sleepMillis(200);
   }

   /**
    * Dispatches on flags[2] rather than flags[1], since flags[1] is 400 for the whole of this
    * flow.
    */
   private void drawNameEntry(Graphics g, int selected) {
      int top;
      switch(flags[2]) {
      case 0:
         // A -1 sub-state keeps the current value, so only flags[2] moves to 10.
         this.setFlags(-1, -1, 10, 0);
         break;
      // Step 10 shows tip 54 as a title with flags[3] as its choice and clears nameLines, so step
      // 100 wraps the text again.
      case 10:
         this.nameLines = null;
         GameUtil.drawTitle(g, GameUtil.getTipText(54), selected);
         this.drawMenuRow(g, 54, 19, 4, GameUtil.screenWidth - 45, 20, false, true);
         GameCanvas.tickFrame();
         break;
      case 100:
         if (this.nameLines == null) {
         }

         top = GameUtil.screenHeight > 250 ? 45 : 20;
         int bottom = GameUtil.screenHeight - GameUtil.midScaleX(30);
         if (this.nameLines == null) {
            // The tip text is wrapped once per visit to 40 pixels less than the screen width and
            // reused on later frames.
            this.nameLines = ResourceLoader.splitText(GameUtil.screenWidth - 40, GameUtil.getTipText(55));
         }

         GameCanvas.instance.startScreen.drawBackdrop(g, 1);
         int width;
         if (GameUtil.screenWidth == 176) {
            width = GameUtil.screenWidth - 2;
         } else {
            width = GameUtil.screenWidth - 20;
         }

         int left = (GameUtil.screenWidth - width) / 2;
         GraphicsHelper.drawImageCentered(g, 0, 14, GameUtil.screenWidth / 2, GameUtil.screenHeight - 20, 2, 16);
         g.setColor(200);
         GraphicsHelper.setColor(g, 16777215);
         GraphicsHelper.fillRect(g, left, top, width, bottom - top);
         GraphicsHelper.setWhite(g);
         // drawScrollList returns the index it used, and flags[3] takes that value, so key presses
         // that overshoot are brought back on the next frame.
         int newIndex = MenuScreen.drawScrollList(g, this.nameLines, flags[3], top, bottom);
         if (flags[3] != newIndex) {
            flags[3] = newIndex;
         }

         this.drawMenuRow(g, 54, 19, 4, GameUtil.screenWidth - 45, 20, false, true);
         GameCanvas.tickFrame();
         break;
      case 10000:
         // Leaving returns to the start menu through sub-state 100, which lands on 150 with item 4
         // highlighted.
         this.nameLines = null;
         this.setFlags(3000, 100, 0, 4);
      }

   }

   private void onKeyNameEntry(int key) {
      switch(flags[2]) {
      case 10:
         // Key 8 acts as 131 with option 1 chosen, so it leaves through 10000.
         if (key == 8) {
            key = 131;
            flags[3] = 1;
         }

         switch(key) {
         case 131:
            // Option 0 opens the text view at step 100, and option 1 leaves through 10000.
            flags[2] = flags[3] == 0 ? 100 : 10000;
            break;
         case 142:
            flags[3] = 0;
            break;
         case 145:
            flags[3] = 1;
            break;
         default:
            break;
         }
         break;
      case 100:
         // Key 8 leaves through 10000; 141 scrolls up, stopping at 0, and 146 scrolls down with no
         // bound here.
         switch(key) {
         case 8:
            this.setFlags(-1, -1, 10000, -1);
            break;
         case 141:
            if (flags[3] > 0) {
               flags[3]--;
            }
            break;
         case 146:
            flags[3]++;
         }
      default:
      }

   }

   /**
    * Draws on a fixed 240 by 320 black area. Step 0 shows the question text top-centred at the
    * screen offset with frames 1 and 2 anchored to the bottom-left and bottom-right corners; step
    * 1 centres frame 0 and uses frames 4 and 3 in those corners.
    */
   public void paintExitConfirm(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      switch(this.exitStep) {
      case 0:
         g.setColor(16777215);
         g.drawString("确认退出", GameCanvas.screenOffsetX, GameCanvas.screenOffsetY - GameCanvas.menuFontHeight / 2, 17);
         g.drawImage(this.iconImages[1], 0, 320, 36);
         g.drawImage(this.iconImages[2], 240, 320, 40);
         break;
      case 1:
         g.drawImage(this.iconImages[0], GameCanvas.screenOffsetX, GameCanvas.screenOffsetY, 3);
         g.drawImage(this.iconImages[4], 0, 320, 36);
         g.drawImage(this.iconImages[3], 240, 320, 40);
      }

   }

   public void onKeyExit(int key) {
      // At step 0, key 8 returns to the main menu on item 6 and drops the frames, while 190 moves
      // to step 1. At step 1, key 8 sets exiting and 190 asks the MIDlet to be destroyed.
      switch(key) {
      case 8:
         if (this.exitStep == 0) {
            this.setFlags(2000, 0, 0, 6);
            this.iconImages = null;
         } else {
            exiting = true;
         }
         break;
      case 190:
         if (this.exitStep == 0) {
            this.exitStep = 1;
         } else {
            ((MIDlet)GameCanvas.instance.game).notifyDestroyed();
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws frame 0 centred at the screen offset, with frame 2 at the bottom-left and frame 1 at
    * the bottom-right of a fixed 240 by 320 area.
    */
   public void paintQuitPrompt(Graphics g) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      g.setColor(16777215);
      g.drawImage(this.iconImages[0], GameCanvas.screenOffsetX, GameCanvas.screenOffsetY, 3);
      g.drawImage(this.iconImages[2], 0, 320, 36);
      g.drawImage(this.iconImages[1], 240, 320, 40);
   }

   /**
    * Key 8 sets exiting, and key 190 returns to the main menu on item 1 and drops the frames.
    */
   public void onKeyQuit(int key) {
      switch(key) {
      case 8:
         exiting = true;
         break;
      case 190:
         this.setFlags(2000, 0, 0, 1);
         this.iconImages = null;
         break;
      default:
         break;
      }

   }

   public void startWorker() {
      (new Thread() {
         public void run() {
         }
      }).start();
   }

   static {
      // The settings page starts at step 0 with its cursor on row 0; paintSettingsPage replaces
      // the array after each save.
      settingsState = new int[]{0, 0};
      exiting = false;
   }
}
