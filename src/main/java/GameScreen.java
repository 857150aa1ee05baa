/*
 * Runs a fishing round as a state machine driven by paint and key events. paint dispatches on
 * Scene.flags[0]: charging for a round, tutorial, intro, play, results, pause and the exits to
 * other screens. setState maps keys to transitions for whichever state is current. During play,
 * the value in the phase slot of the shared table moves from 0 to 100 to 200, then to 300 and 600
 * on a catch or to 500 on a miss, and updateState advances it once per frame. drawPanel turns
 * phase 600 into a reward spin that paint runs at once. loadTables must fill the data rows before
 * a round starts, and resetRound rebuilds table and items before each paid round.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All per-round numbers live in the Counters object table, addressed by the slot-number fields
 * below and by inherited slot names such as xSlot, heightSlot and depthSlot.
 */
public class GameScreen extends Scene {
    // Slot indices into the counter tables
    private int quitSlot = 1;
    /**
     * Slot counting frames since the last setPhase; updateState compares it with each phase's
     * length.
     */
    private int phaseTimer = 2;
    /**
     * Slot holding the play phase code; updateState and the key handler move it between 0, 100,
     * 200, 300, 500 and 600.
     */
    public int phase = 3;
    /**
     * Slot read from the fish entry, not from table, counting down the frames left in phase 200.
     */
    public int biteWindow = 4;
    /**
     * These three slots are filled from columns 1, 3 and 4 of the chosen fish-kind row by
     * addEntry.
     */
    private int health = 5;
    private int speed = 6;
    private int luck = 8;
    /**
     * Slots for the random ambient effect: the stage counts down from 7 to 0, one step per frame,
     * and effectX and effectY hold its starting point.
     */
    private int effectStage = 11;
    private int effectX = 12;
    private int effectY = 13;
    /**
     * Per-frame movement added to the first entry's position by syncFirstSprite; phase 0 sets both
     * back to zero.
     */
    public int driftX = 15;
    public int driftY = 16;
    public int score = 17;
    public int bonus = 18;
    /**
     * Path of the effect icon relative to its starting point, stepped through by index 7 minus
     * stage, so stage 7 uses entry 0 and stage 3 uses entry 4.
     */
    private final int[][] offsets = {{0, 0}, {-8, -18}, {-24, -24}, {-42, -10}, {-52, 9}};
    /**
     * Two waiting times for phase 100: entry 0 is used for serial 0 and entry 1 for any other
     * serial.
     */
    private int[] biteDelays;
    /**
     * When true, addEntry gives every new fish a speed of 25, whatever its kind row says.
     */
    boolean hardMode = false;
    /**
     * Per-frame chance, out of 1000, that phase 100 turns into a bite once the waiting time has
     * passed.
     */
    private int biteChance;
    /**
     * Indexed by nightMode; tryConsume reads the fishingScreen instance's copy of this table.
     */
    public int[] priceTable;
    private int[] catchPoints;
    /**
     * Each fish-kind row holds a weight out of 1000, then health, bite window, speed and luck, in
     * the order addEntry copies them.
     */
    private int[] fishKindA;
    private int[] fishKindB;
    private int[] fishKindC;
    /**
     * Parallel rows for drawSpin: weights[i], out of 1000, is the chance of picking outcomes[i] as
     * the reward.
     */
    private int[] weights;
    private int[] outcomes;
    /**
     * Screen position of the button icon during play and the starting position of each new fish
     * entry.
     */
    public int menuX = GameUtil.screenWidth - GameUtil.midScaleY(50);
    public int menuY = GameUtil.midScaleX(80);
    /**
     * Slot 0, used both for the chosen character in table and for the random 0 or 1 stored in each
     * fish entry.
     */
    public int characterSlot = 0;
    /**
     * Night decorations built once by initSprites; they are kept across rounds and dropped only
     * when leaving for the picker or the egg house.
     */
    private Vector sprites = null;
    /**
     * Set by drawPanel in phase 600 and cleared in the same paint call of state 2000, after
     * drawSpin has run once.
     */
    private boolean pendingSpin = false;
    private int stateTicks;
    /**
     * Offsets subtracted by drawSprite, one row for each frame 0 to 10, so each frame's image
     * lines up on the point it is given.
     */
    private int[][] spriteSizes = new int[][]{{49, 59}, {49, 62}, {2, 71}, {2, 39}, {2, 39}, {2, 43}, {2, 37}, {2, 35}, {2, 48}, {2, 57}, {2, 47}};

    /**
     * Must run before any round, since updateState, addEntry, drawSpin, tryConsume and the catch
     * scoring index these rows directly.
     */
    public void loadTables(int[][] data) {
        this.biteDelays = GameUtil.rowAt(data, 140);
        this.biteChance = GameUtil.firstValue(data, 141);
        this.priceTable = GameUtil.rowAt(data, 142);
        this.weights = GameUtil.rowAt(data, 145);
        this.outcomes = GameUtil.rowAt(data, 146);
        this.catchPoints = GameUtil.rowAt(data, 147);
        this.fishKindA = GameUtil.rowAt(data, 150);
        this.fishKindB = GameUtil.rowAt(data, 151);
        this.fishKindC = GameUtil.rowAt(data, 152);
    }

    /**
     * Only stores the page and case indices; the tables come later from loadTables and the round
     * state from resetRound.
     */
    public GameScreen(int pageCount, int caseIndex) {
        this.pageCount = pageCount;
        this.caseIndex = caseIndex;
    }

    /**
     * Charges coin count 0 for a round and returns whether it was paid. On a shortage it draws a
     * tip, presents that frame and waits 1.5 seconds so the message stays visible before the
     * caller leaves the screen.
     */
    private boolean tryConsume(Graphics graphics) {
        boolean consumed = false;
        int coins = GameUtil.SaveData.getCount(0);
        // The price is read from the results screen's price table, not this screen's, indexed by
        // the save's serial number, so that table must have an entry for every serial number in
        // use.
        int price = GameCanvas.instance.fishingScreen.priceTable[GameUtil.SaveData.nightMode];
        // The round is rebuilt before the balance check, so the rebuild happens whether or not the
        // charge succeeds.
        this.resetRound();
        // In mode 7 the deduction is reduced by 30 percent with integer division, for example
        // price 25 gives discount 7 and a net charge of 18.
        int discount = this.isCharacter7() ? price * 3 / 10 : 0;
        if (coins >= price - discount) {
            // The reduced amount is compared against the balance and removed, so the balance
            // never goes below zero here.
            GameUtil.SaveData.addCount(0, -price + discount);
            GameUtil.SaveData.saveCounts();
            consumed = true;
        } else {
            GameUtil.drawWrappedOptions(graphics, GameUtil.getTipText(64), true, -1, 3, false);
            GameCanvas.tickFrame();
            GameCanvas.sleepMillis(1500);
        }
        return consumed;
    }

    /**
     * Called once per frame. States 0 and 100 both charge for a round: 0 goes on through the
     * tutorial at 200, while 100, reached on retry, goes straight to the intro at 500.
     */
    public void paint(Graphics graphics) {
        // Scene.flags[0] is the top-level screen state; each case either draws one frame or moves
        // to another state through setFlags.
        switch (Scene.flags[0]) {
            case 0: {
                GraphicsHelper.clearCaches();
                if (this.tryConsume(graphics)) {
                    this.setFlags(200, 0, 0, 0);
                } else {
                    // A failed charge leaves through 20000, which saves the best result and
                    // returns to the picker.
                    this.setFlags(20000, 0, 0, 0);
                }
                break;
            }
            case 100: {
                if (this.tryConsume(graphics)) {
                    this.setFlags(500, 0, 0, 0);
                } else {
                    this.setFlags(20000, 0, 0, 0);
                }
                break;
            }
            case 200: {
                this.drawScene(graphics);
                // Detail 1000 makes drawPanel stop before the phase sprites, button and line
                // parts, which appear only during play.
                this.drawPanel(graphics, 1000);
                this.drawHud(graphics, false);
                // Scene.flags[2] becomes 1 only when key 8 is pressed in state 200, and that press
                // moves the screen on to the intro.
                if (Scene.flags[2] == 0) {
                    this.drawMenu(graphics, this.pageCount);
                    // Scene.flags[3] counts frames here, driving the looping tutorial animation.
                    this.drawAnimation(graphics, Scene.flags[3]++);
                    GameCanvas.tickFrame();
                    break;
                }
                this.setFlags(500, 0, 0, 0);
                break;
            }
            case 500: {
                this.drawScene(graphics);
                this.drawPanel(graphics, 1000);
                this.drawHud(graphics, false);
                // The intro draws over the static scene each frame until animateIntro reports that
                // play can begin.
                boolean canStart = this.animateIntro(graphics);
                GameCanvas.tickFrame();
                if (canStart) {
                    this.setFlags(2000, 0, 0, 0);
                }
                break;
            }
            case 2000: {
                // The looping sound is started only while waiting for a bite and only when nothing
                // is already playing, so it is not restarted every frame.
                if (!GameCanvas.instance.soundPlayer.isActive() && table.get(phase) == 100) {
                    GameUtil.playSound(4, true);
                }
                // drawWorld runs before updateState, so in the frame after updateState enters
                // phase 600, drawPanel sees that phase, sets pendingSpin, and the spin below runs
                // within the same paint call.
                this.drawWorld(graphics);
                GameCanvas.tickFrame();
                if (this.pendingSpin) {
                    int serial = GameUtil.SaveData.nightMode;
                    // drawSpin blocks, drawing its own frames and sleeping, before the phase goes
                    // back to 0 and the catch score is set.
                    this.drawSpin(graphics);
                    this.setPhase(0);
                    // The score is taken from catchPoints by serial number: entry 0 for
                    // serial 0, entry 1 for anything else.
                    this.setScore(serial == 0 ? this.catchPoints[0] : this.catchPoints[1]);
                    this.pendingSpin = false;
                }
                // updateState runs before maybeAutoCatch, so the auto catch sees the bite window
                // after this frame's decrement.
                this.updateState();
                this.maybeAutoCatch();
                if (this.checkDone()) {
                    this.setFlags(3000, 0, 0, 0);
                }
                break;
            }
            case 3000: {
                this.updateSubState(graphics);
                break;
            }
            case 10000: {
                // Retry: the current result is saved, then state 100 charges again and skips the
                // tutorial.
                this.saveBest(this.pageCount);
                this.setFlags(100, 0, 0, 0);
                break;
            }
            case 20000: {
                // Clearing sprites makes initSprites build a fresh set the next time a night round
                // starts.
                this.sprites = null;
                this.saveBest(this.pageCount);
                MenuScreen.showPicker();
                break;
            }
            case 30000: {
                this.drawScene(graphics);
                this.drawHud(graphics, false);
                // The pause menu draws over the frozen scene; when paintPauseMenu returns false,
                // play resumes in state 2000.
                if (!MenuScreen.paintPauseMenu(graphics)) {
                    this.setFlags(2000, -1, -1, -1);
                }
                break;
            }
            case 40000: {
                this.sprites = null;
                this.saveBest(this.pageCount);
                MenuScreen.showEggHouse();
                break;
            }
            case 444: {
                // Overlay entered and left with key 190 during play; while it shows, paint does
                // not advance the phases or check for the end of the round.
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                GraphicsHelper.drawImageById(graphics, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(graphics, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(graphics, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
                GameUtil.drawSmallIcon(graphics, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
                GameCanvas.tickFrame();
                break;
            }
        }
    }

    /**
     * Key handler: the current paint state decides which keys count, and keys arriving in states
     * not listed here are ignored.
     */
    public void setState(int key) {
        switch (flags[0]) {
            case 2000: {
                // phaseNow is read before the key switch, so key 131 sees the phase from before any
                // change made by this call.
                int phaseNow = table.get(phase);
                switch (key) {
                    case 190: {
                        // Assigns flags[0] directly instead of calling setFlags, so flags[1] to
                        // flags[3] keep their values and play resumes where it was.
                        flags[0] = 444;
                        break;
                    }
                    case 8: {
                        // The result is saved before the pause menu opens, and the sound player is
                        // stopped.
                        this.saveBest(this.pageCount);
                        this.setFlags(30000, -1, -1, -1);
                        GameCanvas.instance.soundPlayer.reset();
                        break;
                    }
                    case 35: {
                        // Setting quitSlot to 100 makes checkDone end the round on the next
                        // frame.
                        table.set(quitSlot, 100);
                        break;
                    }
                    case 131: {
                        // Manual pulling works only in serial 0; serial 1 relies on
                        // maybeAutoCatch. Pulling during phase 100 counts as a miss (500), pulling
                        // during phase 200 counts as a catch (300), and other phases ignore the
                        // key.
                        if (GameUtil.SaveData.nightMode != 0) return;
                        if (phaseNow == 100) {
                            this.setPhase(500);
                            break;
                        }
                        if (phaseNow != 200) break;
                        this.setPhase(300);
                        break;
                    }
                }
                break;
            }
            case 200: {
                // Only the first key-8 press counts; later presses find flags[2] already at 1.
                if (key != 8 || Scene.flags[2] != 0) break;
                Scene.flags[2] = 1;
                break;
            }
            case 444: {
                switch (key) {
                    case 190: {
                        flags[0] = 2000;
                        break;
                    }
                }
                break;
            }
            case 500: {
                this.onKey(key);
                break;
            }
            case 3000: {
                // Substate 1500 shows the unlock notice, and only key 131 moves on to the results
                // panel.
                if (Scene.flags[1] == 1500) {
                    if (key != 131) break;
                    this.setFlags(-1, 2000, -1, -1);
                    break;
                }
                if (Scene.flags[1] != 2000) break;
                switch (key) {
                    case 131: 
                    case 8: {
                        GameUtil.playSound(0, false);
                        // Scene.flags[3] is the selected results option: 0 pause, 1 retry, 2 quit.
                        if (Scene.flags[3] == 0) {
                            this.setFlags(40000, 0, 0, -1);
                            break;
                        }
                        if (Scene.flags[3] == 1) {
                            this.setFlags(10000, 0, 0, -1);
                            break;
                        }
                        if (Scene.flags[3] != 2) break;
                        this.setFlags(20000, 0, 0, -1);
                        break;
                    }
                    case 142: 
                    case 145: {
                        GameUtil.playSound(18, false);
                        // The option count passed is 3, matching the three results options; key
                        // 142 passes -1 and key 145 passes +1.
                        Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], key == 142 ? -1 : 1, 3);
                        break;
                    }
                }
                break;
            }
            case 30000: {
                MenuScreen.onPauseMenuKey(key);
                break;
            }
        }
    }

    public void onKey(int key) {
        switch (flags[0]) {
            case 2000: {
                switch (key) {
                }
                break;
            }
        }
    }

    /**
     * Moves the first entry by the drift, then draws. When isPickerDemo is true, only the panel
     * and the effect are drawn, without backdrop or HUD.
     */
    public void drawWorld(Graphics graphics) {
        this.syncFirstSprite();
        if (!GameUtil.isPickerDemo()) {
            this.drawScene(graphics);
        }
        this.drawPanel(graphics, 2000);
        this.drawEffect(graphics);
        if (!GameUtil.isPickerDemo()) {
            this.drawHud(graphics, true);
        }
    }

    /**
     * Tutorial loop of 110 frames: tick / 2 advances one step every two frames, and the 55 steps
     * repeat. Steps 0 to 15 show the waiting button, 16 to 25 the bite button with the key effect
     * flag true from step 21, 26 to 29 four catch frames, and 30 to 54 three tip lines with the
     * key flag true during steps 40 to 49.
     */
    public void drawAnimation(Graphics graphics, int tick) {
        int step = tick / 2 % 55;
        // Everything is clipped to a 150 by 100 box around the screen centre, and the clip is
        // reset at the end.
        graphics.setClip(GameUtil.screenWidth / 2 - 75, GameUtil.screenHeight / 2 - 50, 150, 100);
        if (step < 16) {
            GraphicsHelper.drawImageById(graphics, 11, 4, GameUtil.screenWidth / 2 + 30, GameUtil.screenHeight / 2 - 8, 3);
            GraphicsHelper.drawImageCentered(graphics, 11, 10, GameUtil.screenWidth / 2 + 30, GameUtil.screenHeight / 2 - 10, step % 2, 40);
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 10, 131, false);
        } else if (step < 26) {
            GraphicsHelper.drawImageById(graphics, 11, 4, GameUtil.screenWidth / 2 + 30, GameUtil.screenHeight / 2 - 8, 3);
            GraphicsHelper.drawImageCentered(graphics, 11, 9, GameUtil.screenWidth / 2 + 30, GameUtil.screenHeight / 2 - 10, step % 2, 45);
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 10, 131, step > 20);
        } else if (step < 30) {
            GraphicsHelper.drawImageById(graphics, 11, 4, GameUtil.screenWidth / 2 + 30, GameUtil.screenHeight / 2 - 8, 3);
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 10, 131, false);
            // A narrower clip around the button frames only the catch images, which are drawn
            // lower and rise into view; the clip is reset right after.
            graphics.setClip(GameUtil.screenWidth / 2 + 30 - 22, GameUtil.screenHeight / 2 - 8 - 26, 44, 52);
            GraphicsHelper.drawImageById(graphics, 11, 24 + (step - 26), GameUtil.screenWidth / 2 + 30, GameUtil.screenHeight / 2 + 10, 33);
            GraphicsHelper.resetClip(graphics);
        } else {
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 + 50, GameUtil.screenHeight / 2 - 40, 131, step / 10 == 4);
            GraphicsHelper.drawText(graphics, GameUtil.getTipText(9), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 - 40, 6, 0);
            GraphicsHelper.drawText(graphics, GameUtil.getTipText(10), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 - 10, 6, 0);
            GraphicsHelper.drawText(graphics, GameUtil.getTipText(11), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 + 20, 6, 0);
        }
        GraphicsHelper.resetClip(graphics);
    }

    /**
     * createCenter must run before initSprites, because the five decorations around the fisher are
     * placed relative to the new table's xSlot and ySlot. items starts empty, so firstEntry
     * returns null until phase 0 adds a fish.
     */
    public void resetRound() {
        this.clearPages();
        this.items = new Vector();
        this.createCenter();
        if (!GameUtil.isPickerDemo()) {
            this.initSprites();
        }
        this.setCounter(table, modeSlot);
        // newSlot is copied from modeSlot after setCounter has set modeSlot.
        table.set(newSlot, table.get(modeSlot));
        this.reset();
    }

    /**
     * Rare ambient animation lasting seven frames. When no effect is running, a randomInt(100,
     * true) result of 1 starts one at stage 7 in the lower half of the screen, and each call
     * lowers the stage by one. The icon follows offsets while the stage is above 2. Splash frames
     * 0 to 2 play at the start point for stages 7 to 5, and frames 2 to 0 at the last offset for
     * stages 3 to 1; stage 4 has no splash.
     */
    private void drawEffect(Graphics graphics) {
        if (table.get(effectStage) == 0 && GameUtil.randomInt(100, true) == 1) {
            table.set(effectStage, 7);
            table.set(effectX, 30 + GameUtil.randomInt(GameUtil.screenWidth - 30, true));
            table.set(effectY, GameUtil.screenHeight / 2 + 20 + GameUtil.randomInt(GameUtil.screenHeight / 2 - 20, true));
        }
        int stage = table.get(effectStage);
        if (stage > 0) {
            int x = table.get(effectX);
            int y = table.get(effectY);
            if (stage > 2) {
                GameUtil.drawIcon(graphics, x + this.offsets[7 - stage][0], y + this.offsets[7 - stage][1], 1, 3, 0);
            }
            switch (stage) {
                case 1: 
                case 2: 
                case 3: {
                    GraphicsHelper.drawImageCentered(graphics, 11, 38, x + this.offsets[4][0], y + this.offsets[4][1], 3 - stage, 25);
                    break;
                }
                case 5: 
                case 6: 
                case 7: {
                    if (stage == 7) {
                        // Only stage 7, the first frame, queues id 100 and plays sound 19, the
                        // same pair used when a bite starts.
                        GameUtil.setPendingId(100);
                        GameUtil.playSound(19, false);
                    }
                    GraphicsHelper.drawImageCentered(graphics, 11, 38, x + this.offsets[0][0], y + this.offsets[0][1], 7 - stage, 25);
                    break;
                }
            }
            table.add(effectStage, -1);
        }
    }

    /**
     * Builds night decorations only in serial 1, and only when none exist yet. It adds 30 level-0
     * points scattered at y 50 or lower on screen, then five level 1 or 2 items around the fisher,
     * then one level-5 item starting past the right edge at the bottom, whose limitSlot serves as
     * its drift counter.
     */
    private void initSprites() {
        if (GameUtil.SaveData.nightMode != 1 || this.sprites != null) {
            return;
        }
        this.sprites = new Vector();
        for (int i = 0; i < 30; ++i) {
            Scene.Counters sprite = new Scene.Counters();
            sprite.set(xSlot, GameUtil.randomInt(GameUtil.screenWidth, true));
            sprite.set(ySlot, 50 + GameUtil.randomInt(GameUtil.screenHeight - 50, true));
            sprite.set(levelSlot, 0);
            this.sprites.addElement(sprite);
        }
        int[][] zones = new int[][]{{-38, -12}, {-33, -18}, {25, -16}, {35, -5}, {23, 13}};
        for (int i = 0; i < zones.length; ++i) {
            Scene.Counters sprite = new Scene.Counters();
            sprite.set(levelSlot, 1 + GameUtil.randomInt(2, true));
            sprite.set(xSlot, table.get(xSlot) + zones[i][0]);
            sprite.set(ySlot, table.get(ySlot) + zones[i][1]);
            this.sprites.addElement(sprite);
        }
        Scene.Counters sprite = new Scene.Counters();
        sprite.set(xSlot, GameUtil.screenWidth + 30);
        sprite.set(ySlot, GameUtil.screenHeight);
        sprite.set(levelSlot, 5);
        sprite.set(limitSlot, 0);
        this.sprites.addElement(sprite);
    }

    private void drawSky(Graphics graphics) {
        int serial = GameUtil.SaveData.nightMode;
        // Fills the whole screen with one colour: the first for serial 0 and the second for any
        // other serial.
        GraphicsHelper.fillColorRect(graphics, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, serial == 0 ? 0x4992FF : 0x313D64);
    }

    /**
     * sway cycles 0, 1, 2, 1 every four frames, since remainder 3 is mapped to 1, so the nine
     * backdrop images rock by up to two pixels. Serial 0 adds images that slide via wrapOffset.
     * Serial 1 draws the sprites list, so it needs initSprites to have built that list.
     */
    private void drawScene(Graphics graphics) {
        int serial = GameUtil.SaveData.nightMode;
        int sway = GameUtil.frameCounter % 4;
        if (GameUtil.frameCounter % 4 == 3) {
            sway = 1;
        }
        this.drawSky(graphics);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 42, GameUtil.screenWidth / 2 + sway + 41, GameUtil.screenHeight / 2 - 134, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 42, GameUtil.screenWidth / 2 + sway + 88, GameUtil.screenHeight / 2 - 108, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 42, GameUtil.screenWidth / 2 + sway + 10, GameUtil.screenHeight / 2 + 43, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 42, GameUtil.screenWidth / 2 + sway + 93, GameUtil.screenHeight / 2 + 116, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 42, GameUtil.screenWidth / 2 + sway - 109, GameUtil.screenHeight / 2 + 151, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 41, GameUtil.screenWidth / 2 + sway - 100, GameUtil.screenHeight / 2 - 98, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 41, GameUtil.screenWidth / 2 + sway + 55, GameUtil.screenHeight / 2 - 10, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 41, GameUtil.screenWidth / 2 + sway - 75, GameUtil.screenHeight / 2 + 95, 3);
        GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 1 : 41, GameUtil.screenWidth / 2 + sway + 40, GameUtil.screenHeight / 2 + 140, 3);
        if (serial == 0) {
            GraphicsHelper.drawImageById(graphics, 11, 3, this.wrapOffset(-100, 1), GameUtil.screenHeight / 2 - 50, 3);
            GraphicsHelper.drawImageById(graphics, 11, 3, this.wrapOffset(50, 1), GameUtil.screenHeight / 2 - 0, 3);
            GraphicsHelper.drawImageById(graphics, 11, 3, this.wrapOffset(-80, 1), GameUtil.screenHeight / 2 + 90, 3);
            GraphicsHelper.drawImageById(graphics, 11, 2, this.wrapOffset(10, 2), GameUtil.screenHeight / 2 - 80, 3);
            GraphicsHelper.drawImageById(graphics, 11, 2, this.wrapOffset(-20, 2), GameUtil.screenHeight / 2 + 90, 3);
        }
        if (serial == 1) {
            for (int j = 0; j < this.sprites.size(); ++j) {
                Scene.Counters sprite = (Scene.Counters)this.sprites.elementAt(j);
                int kind = sprite.get(levelSlot);
                int x = sprite.get(xSlot);
                int y = sprite.get(ySlot);
                // Level-0 points blink: the offset modulus 15 + j gives each point its own rhythm.
                if (kind == 0) {
                    GraphicsHelper.drawImageCentered(graphics, 7, 0, x, y, (10 + GameUtil.frameCounter) % (15 + j) % 2 == 0 ? 1 : 0, 7);
                    continue;
                }
                // Levels 1 and 2 shake by a fresh random 0 or 1 pixel each frame, and level 2 uses
                // frames 2 and 3 instead of 0 and 1.
                if (kind <= 2) {
                    int dx = GameUtil.randomInt(2, false);
                    int dy = GameUtil.randomInt(2, false);
                    int blink = (10 + GameUtil.frameCounter) % (15 + j) % 2 == 0 ? 1 : 0;
                    if (kind == 1) {
                        GraphicsHelper.drawImageCentered(graphics, 11, 43, x + dx, y + dy, blink, 10);
                        continue;
                    }
                    GraphicsHelper.drawImageCentered(graphics, 11, 43, x + dx, y + dy, 2 + blink, 10);
                    continue;
                }
                // Any other level drifts: its limitSlot grows by one per frame and wraps at screen
                // width plus 60. It moves one pixel left and a quarter pixel up per frame, then
                // jumps back to its start.
                int drift = sprite.add(limitSlot, 1) % (GameUtil.screenWidth + 60);
                GraphicsHelper.drawImageById(graphics, 11, 44, x - drift, y - drift / 4, 3);
            }
        }
        // width / 120 + 1 tiles of 120 pixels are enough to cover the top edge even when the width
        // is not a multiple of 120.
        for (int i = 0; i < GameUtil.screenWidth / 120 + 1; ++i) {
            GraphicsHelper.drawImageById(graphics, 11, serial == 0 ? 39 : 40, 120 * i, 0, 20);
        }
    }

    /**
     * Returns an x that slides left as frames pass and wraps every 1.5 screen widths. With width
     * 240 and speedFactor 1, the modulus is 360 and the result runs from 300 down to -59 before
     * jumping back. base staggers the images, and speedFactor 2 moves them twice as fast.
     */
    private int wrapOffset(int base, int speedFactor) {
        return GameUtil.screenWidth + GameUtil.screenWidth / 4 - (GameUtil.frameCounter * speedFactor + base) % (GameUtil.screenWidth / 2 * 3);
    }

    /**
     * Replaces the whole table, so every per-round counter from the previous round, including
     * coins, eggs and the quit flag, is discarded.
     */
    private void createCenter() {
        table = new Scene.Counters();
        table.set(characterSlot, GameUtil.SaveData.selectedChar);
        table.set(xSlot, GameUtil.screenWidth / 2 - 15);
        table.set(ySlot, GameUtil.screenHeight / 2);
    }

    /**
     * Because this runs after updateState has decremented the window, the check passes only in the
     * frame that leaves the window at 1, giving each bite at most one roll.
     */
    public void maybeAutoCatch() {
        if (GameUtil.SaveData.nightMode != 1) {
            return;
        }
        Scene.Counters entry = this.firstEntry();
        if (entry == null) {
            return;
        }
        // In serial 1, while in phase 200 with the first entry's bite window at 1, the round jumps to
        // phase 300 with probability 500 in 1000, or 700 in mode 1.
        int catchChance = 500;
        if (this.isCharacter1()) {
            catchChance = 700;
        }
        if (table.get(phase) == 200 && entry.get(biteWindow) == 1 && GameUtil.randomInt(1000, true) < catchChance) {
            this.setPhase(300);
        }
    }

    /**
     * Advances the phase by one frame. Phases 0, 300 and 500 end after fixed frame counts, 100
     * ends on a random roll, and 200 ends when the fish entry's bite window runs out.
     */
    public void updateState() {
        Scene.Counters entry = this.firstEntry();
        int serial = GameUtil.SaveData.nightMode;
        switch (table.get(phase)) {
            case 0: {
                // Phase 0 lasts four frames, then a fresh entry replaces any old ones and the
                // drift offsets are cleared.
                if (table.add(phaseTimer, 1) == 4) {
                    this.setPhase(100);
                    items.removeAllElements();
                    this.addEntry();
                    table.set(driftX, 0);
                    table.set(driftY, 0);
                    break;
                }
                break;
            }
            case 100: {
                // Phase 100 waits past the level time for the current serial, then moves to 200
                // with a chance of biteChance in 1000 each frame.
                if (table.add(phaseTimer, 1) > (serial == 0 ? this.biteDelays[0] : this.biteDelays[1]) && GameUtil.randomInt(1000, true) < this.biteChance) {
                    this.setPhase(200);
                    this.stateTicks = 0;
                    GameUtil.playSound(19, false);
                    break;
                }
                break;
            }
            case 200: {
                // stateTicks counts frames in phase 200; it is reset on entering the phase, as it
                // can also be left by key 131 or maybeAutoCatch before the bite window runs out.
                stateTicks++;
                if (this.stateTicks == 1) {
                    GameUtil.setPendingId(100);
                }
                // Each frame costs one tick of the bite window; the phase ends when it goes below
                // zero, so a bite window of 3 lasts four frames.
                if (entry.add(biteWindow, -1) >= 0) {
                    break;
                }
                this.setPhase(500);
                this.stateTicks = 0;
                break;
            }
            case 300: {
                // The catch pose lasts 20 frames before phase 600, which drawPanel turns into the
                // reward spin.
                if (table.add(phaseTimer, 1) != 20) {
                    break;
                }
                this.setPhase(600);
                break;
            }
            case 500: {
                // The miss lasts five frames, then phase 0 starts a new fish.
                if (table.add(phaseTimer, 1) != 5) {
                    break;
                }
                this.setPhase(0);
                break;
            }
        }
    }

    private void syncFirstSprite() {
        if (items.size() > 0) {
            Scene.Counters first = (Scene.Counters)items.firstElement();
            // The drift values are added every frame, so they act as a per-frame velocity.
            first.add(xSlot, table.get(driftX));
            first.add(ySlot, table.get(driftY));
        }
    }

    /**
     * Draws the pier, then the fisher in a pose chosen by phase: 24 for 300, 10 for 500, 0 for 600
     * and 7 otherwise. A reflection follows unless isPickerDemo is true. Phase 600 is the only
     * case that sets pendingSpin, so the spin depends on this method being called during that
     * phase.
     */
    private void drawPanel(Graphics graphics, int detail) {
        int x = table.get(xSlot);
        int y = table.get(ySlot);
        int character = table.get(characterSlot);
        int phaseId = table.get(phase);
        int baseY = table.get(ySlot);
        GraphicsHelper.drawImageById(graphics, 11, 6, GameUtil.screenWidth / 2 - 13, baseY - 20, 33);
        int pose = 0;
        if (phaseId == 300) {
            pose = 24;
        } else if (phaseId == 500) {
            pose = 10;
        } else if (phaseId == 600) {
            this.pendingSpin = true;
        } else {
            pose = 7;
        }
        this.drawFisher(graphics, character, pose, GameUtil.screenWidth / 2 - 15, baseY - 5);
        if (!GameUtil.isPickerDemo()) {
            // The current clip is saved, because the reflection loop narrows it to single rows.
            int[] clip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
            // Draw a jittered reflection, one scanline at a time
            for (int i = 0; i < 45; ++i) {
                // Each odd i shows one row. The fisher is drawn 2i lower but the clip line is only
                // i lower, so the visible row sits 20 - i below the y passed to drawFisher. i = 1
                // shows row 19 and i = 43 shows row -23, which flips the image upside down at half
                // height.
                if (i % 2 == 0) continue;
                int jitter = GameUtil.randomInt(3, false);
                graphics.setClip(0, baseY + 15 + i, GameUtil.screenWidth, 1);
                this.drawFisher(graphics, character, pose, GameUtil.screenWidth / 2 - 15 + jitter, baseY - 5 + i * 2);
            }
            graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
        }
        // Detail below 2000 ends here, leaving out the phase sprite, button and line parts.
        if (detail < 2000) {
            return;
        }
        this.drawStateSprite(graphics, phaseId);
        this.drawButton(graphics, phaseId);
        GraphicsHelper.drawImageCentered(graphics, 11, 36, x + 10, y - 15, 1, 13);
        GraphicsHelper.drawImageCentered(graphics, 11, 36, x + 10, y - 5, 0, 13);
    }

    /**
     * Draws the shadow image below the fisher's feet, then the character pose, then two line parts
     * above.
     */
    private void drawFisher(Graphics graphics, int character, int pose, int x, int y) {
        GraphicsHelper.drawImageById(graphics, 11, 45, x, y + 20, 33);
        GameUtil.drawChar(graphics, character, pose, 0, x, y + 5);
        GraphicsHelper.drawImageCentered(graphics, 11, 36, x + 10, y - 10, 1, 13);
        GraphicsHelper.drawImageCentered(graphics, 11, 36, x + 10, y, 0, 13);
    }

    /**
     * Every phase change restarts phaseTimer at 0, which the frame counts in updateState and
     * drawStateSprite rely on.
     */
    public void setPhase(int value) {
        table.set(phase, value);
        table.set(phaseTimer, 0);
    }

    /**
     * Picks a frame from 0 to 10 for drawSprite. Phase 0 steps through frames 0 to 3 with the
     * timer; 100 and 200 alternate 3 and 4; 300 cycles 5 to 7; 500 shows 8, then 9, then holds 10.
     */
    private void drawStateSprite(Graphics graphics, int phaseId) {
        int x = table.get(xSlot);
        int y = table.get(ySlot);
        int timer = table.get(phaseTimer);
        switch (phaseId) {
            case 0: {
                this.drawSprite(graphics, timer, x + 10, y);
                break;
            }
            case 100: {
                this.drawSprite(graphics, 3 + GameUtil.frameCounter % 2, x + 10, y);
                break;
            }
            case 200: {
                this.drawSprite(graphics, 3 + GameUtil.frameCounter % 2, x + 10, y);
                break;
            }
            case 300: {
                this.drawSprite(graphics, 5 + GameUtil.frameCounter % 3, x + 10, y);
                break;
            }
            case 500: {
                if (timer > 2) {
                    timer = 2;
                }
                this.drawSprite(graphics, 8 + timer, x + 10, y);
                // The timer equals 1 for only one frame, so sound 35 plays once per miss.
                if (timer != 1) break;
                GameUtil.playSound(35, false);
                break;
            }
        }
    }

    private void drawSprite(Graphics graphics, int frame, int x, int y) {
        // Image id 13 + frame is placed so that the spriteSizes offsets for that frame line up on
        // x, y.
        GraphicsHelper.drawImageById(graphics, 11, 13 + frame, x - spriteSizes[frame][0], y - spriteSizes[frame][1], 20);
    }

    private void drawButton(Graphics graphics, int phaseId) {
        // With isPickerDemo true, the button sits beside the fisher instead of at menuX and menuY;
        // only phases 100 and 200 draw it.
        int x = GameUtil.isPickerDemo() ? GameUtil.screenWidth / 2 + 60 : this.menuX;
        int y = GameUtil.isPickerDemo() ? table.get(ySlot) - 50 : this.menuY;
        switch (phaseId) {
            case 100: {
                GraphicsHelper.drawImageById(graphics, 11, 4, x, y, 3);
                GraphicsHelper.drawImageCentered(graphics, 11, 10, x, y - 2, GameUtil.frameCounter % 2, 40);
                break;
            }
            case 200: {
                GraphicsHelper.drawImageById(graphics, 11, 4, x, y, 3);
                GraphicsHelper.drawImageCentered(graphics, 11, 9, x, y - 2, GameUtil.frameCounter % 2, 45);
                break;
            }
        }
    }

    public Scene.Counters firstEntry() {
        // Returns null when items is missing or empty, for example right after resetRound and
        // before phase 0 has added a fish.
        if (this.items == null || this.items.size() == 0) {
            return null;
        }
        return (Scene.Counters)this.items.elementAt(0);
    }

    /**
     * Chooses a fish kind with one roll out of 1000 against the running sum of the kinds' weights.
     * For example, with A weight 600 and B weight 300, roll 750 is not below 600 but is below 900,
     * so kind B is used. Rolls of 900 and up give kind C, whatever its own weight is.
     */
    private void addEntry() {
        Scene.Counters entry = new Scene.Counters();
        entry.set(xSlot, this.menuX);
        entry.set(ySlot, this.menuY);
        int roll = GameUtil.randomInt(1000, true);
        if (roll < this.fishKindA[0]) {
            entry.set(health, this.fishKindA[1]);
            entry.set(biteWindow, this.fishKindA[2]);
            entry.set(speed, this.fishKindA[3]);
            entry.set(luck, this.fishKindA[4]);
        } else if (roll < this.fishKindA[0] + this.fishKindB[0]) {
            entry.set(health, this.fishKindB[1]);
            entry.set(biteWindow, this.fishKindB[2]);
            entry.set(speed, this.fishKindB[3]);
            entry.set(luck, this.fishKindB[4]);
        } else {
            entry.set(health, this.fishKindC[1]);
            entry.set(biteWindow, this.fishKindC[2]);
            entry.set(speed, this.fishKindC[3]);
            entry.set(luck, this.fishKindC[4]);
        }
        if (this.hardMode) {
            entry.set(speed, 25);
        }
        // characterSlot of the fish entry gets a random 0 or 1.
        entry.set(characterSlot, GameUtil.randomInt(2, true));
        this.items.addElement(entry);
    }

    /**
     * Only quitSlot ends the round. Returning true sends paint to state 3000, and onIdle is called
     * at that point.
     */
    private boolean checkDone() {
        if (table.get(quitSlot) >= 100) {
            GameUtil.onIdle();
            return true;
        }
        return false;
    }

    /**
     * Picks a reward with a weighted roll, then plays a blocking animation with its own tickFrame
     * calls and sleeps. With weights {600, 300, 100} and roll 750, the running sum first passes
     * 750 at 900, so outcomes[1] is used. A roll past the total leaves the reward at -1. A
     * positive reward is added to heightSlot; anything else adds 1 to depthSlot.
     */
    private void drawSpin(Graphics graphics) {
        int reward = -1;
        int roll = GameUtil.randomInt(1000, true);
        int cumulative = 0;
        for (int i = 0; i < this.weights.length; ++i) {
            if (roll < (cumulative += this.weights[i])) {
                reward = this.outcomes[i];
                break;
            }
        }
        for (int i = 0; i < 4; ++i) {
            GraphicsHelper.drawImageById(graphics, 1, 55, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
            GraphicsHelper.drawImageById(graphics, 11, 24 + i, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 27, 17);
            if (i > 1) {
                GraphicsHelper.drawImageById(graphics, 1, 46, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
            }
            GameCanvas.tickFrame();
        }
        GameUtil.playSound(16, false);
        // Zero, negative and unmatched outcomes all take the else branch, which adds one to
        // depthSlot.
        if (reward > 0) {
            for (int i = 0; i <= 7; ++i) {
                GraphicsHelper.drawImageById(graphics, 1, 55, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(graphics, 11, 35, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                if (i < 3) {
                    GraphicsHelper.drawImageById(graphics, 1, 47 + i, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                }
                if (i > 3) {
                    GraphicsHelper.drawImageById(graphics, 1, 56, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 34, 3);
                    GameUtil.drawIcon(graphics, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 25 + (i - 3) * 6, 0, 3, 0);
                    GraphicsHelper.drawImageById(graphics, 11, 31, GameUtil.screenWidth / 2 + 5, GameUtil.screenHeight / 2 + 34, 6);
                    GameUtil.drawNumber(graphics, reward, GameUtil.screenWidth / 2 - 5, GameUtil.screenHeight / 2 + 34, 10, 0, false);
                }
                GameCanvas.tickFrame();
                GameUtil.frameCounter = (GameUtil.frameCounter + 1);
            }
            table.add(heightSlot, reward);
        } else {
            // Vertical offsets for the dropped item, one per frame. Entry 0 is never drawn,
            // because drawing starts at i = 1, and the later entries settle it at rest.
            int[] bounce = new int[]{-300, -16, 3, -3, 1, 0, 0};
            for (int i = 0; i < 7; ++i) {
                GraphicsHelper.drawImageById(graphics, 1, 55, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                if (i == 1) {
                    GraphicsHelper.drawImageById(graphics, 11, 33, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                } else if (i > 1) {
                    GraphicsHelper.drawImageById(graphics, 11, 34, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                }
                if (i > 0) {
                    GraphicsHelper.drawImageCentered(graphics, 1, 20, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 10 + bounce[i], 3, 25);
                }
                if (i >= 2 && i <= 4) {
                    GraphicsHelper.drawImageCentered(graphics, 4, 13, GameUtil.screenWidth / 2 - 10 - i * 3, GameUtil.screenHeight / 2, i - 2, 13);
                    GraphicsHelper.drawImageCentered(graphics, 4, 13, GameUtil.screenWidth / 2 + 10 + i * 3, GameUtil.screenHeight / 2, i + 1, 13);
                }
                GameCanvas.tickFrame();
                GameCanvas.sleepMillis(50);
            }
            table.add(depthSlot, 1);
        }
        // After the 1.5 second pause, resetPhase readies the next cycle, and paint then sets phase
        // 0.
        GameCanvas.sleepMillis(1500);
        this.resetPhase();
    }

    /**
     * Results sequence. Substate 0 draws once and moves to 1000. 1000 runs the fly-in, then goes
     * to the results panel at 2000 with option 1 selected, or first to the notice at 1500. The
     * totals shown come from computeScore, heightSlot and depthSlot.
     */
    private void updateSubState(Graphics graphics) {
        int points = this.computeScore(false);
        int coins = table.get(heightSlot);
        int eggs = table.get(depthSlot);
        switch (Scene.flags[1]) {
            case 0: {
                this.drawScene(graphics);
                this.setFlags(-1, 1000, 0, 0);
                break;
            }
            case 1000: {
                this.drawScene(graphics);
                if (this.animateFlyIn(graphics)) {
                    this.setFlags(-1, 2000, 0, 1);
                    // The notice shows only once per page: the first time points reach 1000 while
                    // the saved count is 10 or less, the count is raised to 11 and saved, so later
                    // rounds skip it.
                    if (points >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
                        GameUtil.SaveData.gameCounts[this.pageCount] = 11;
                        GameUtil.SaveData.saveGameCounts();
                        this.setFlags(-1, 1500, 0, 1);
                    }
                    // recordResult runs once, when the fly-in finishes.
                    this.recordResult();
                }
                break;
            }
            case 1500: {
                this.drawScene(graphics);
                this.drawNightOpened(graphics);
                GameCanvas.tickFrame();
                break;
            }
            case 2000: {
                this.drawScene(graphics);
                MenuScreen.drawResultsPanel(graphics, this.pageCount, points, coins, eggs, table.get(levelSlot), Scene.flags[3]);
                GameCanvas.tickFrame();
                break;
            }
        }
    }

    /**
     * Adds the round's score to saved count 10. Serial-1 rounds whose levelSlot is 0 increase the
     * static nightRounds, and every such round from the third on calls completeTask(10).
     */
    private void recordResult() {
        GameUtil.SaveData.addCount(10, this.computeScore(false));
        if (GameUtil.SaveData.nightMode == 1 && table.get(levelSlot) == 0) {
            Scene.nightRounds++;
            if (Scene.nightRounds >= 3) {
                MissionScreen.completeTask(10);
            }
        }
    }

    /**
     * Saves the score, coins and eggs of the round for this page; it is called before pausing,
     * retrying and leaving.
     */
    private void saveBest(int page) {
        this.updateBest(page, this.computeScore(false), table.get(heightSlot), table.get(depthSlot));
    }

    private void drawHud(Graphics graphics, boolean overlay) {
        // A hit marker is shown while both position slots are nonzero; once limitSlot passes 5,
        // both are cleared and the marker disappears.
        int hitX = table.get(balanceSlot);
        int hitY = table.get(lengthSlot);
        if (hitX != 0 && hitY != 0) {
            GraphicsHelper.drawImageById(graphics, 3, 14, hitX, hitY, 3);
            if (table.add(limitSlot, 1) > 5) {
                table.set(balanceSlot, 0);
                table.set(lengthSlot, 0);
            }
        }
        this.drawCorner(graphics);
        this.drawScore(graphics, false, this.pageCount);
    }

    private void drawCorner(Graphics graphics) {
        // Draws a corner image at the bottom-right, 5 pixels in from each edge.
        GraphicsHelper.drawImageById(graphics, 11, 32, GameUtil.screenWidth - 5, GameUtil.screenHeight - 5, 40);
    }
}
