/*
 * Runs a single arcade round as a Scene in which the player drifts down the screen while items
 * rise towards them. Both paint and setState switch on Scene.flags[0]: paint draws and advances
 * the current state each frame, and setState reacts to keys in that state. A round goes from
 * set-up (0 or 100) through the tutorial (200), slot set-up (400), a choice (500), an intro (1000)
 * and play (2000) to the results (3000). State 30000 is the pause menu, and 10000, 20000 and 40000
 * leave after saving the score. The player's values live in table and each item is a
 * Scene.Counters in the items Vector; loadConfig must fill the tuning arrays before play, because
 * spawning and scoring divide by them.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScene2 extends Scene
{
    /**
     * Width of the scrolling side strips. initLevel sets it to 30 on screens wider than 176 and to
     * 10 otherwise, and updatePlayerMovement keeps the player 10 pixels inside it.
     */
    private int sideMargin;
    /**
     * Horizontal pixels the untrapped player moves per frame, towards increasing x when facing is
     * 0 and decreasing x otherwise.
     */
    private int moveSpeed;
    /**
     * Pair {base, points per step} for the speed at which new items rise; index 1 is a divisor.
     */
    private int[] riseSpeeds;
    /**
     * Pair {base, points per step} used by getTrapTime to set how long a spawned item's countdown
     * is.
     */
    private int[] trapTimes;
    /**
     * Points given per scoring step in awardTime; stepFrames is the number of play ticks that make
     * one step.
     */
    private int stepScore;
    private int stepFrames;
    /**
     * Triples {score threshold, base chance, points per extra chance}, compared against a 0 to 999
     * roll in updateSprites.
     */
    private int[] fastBubbleChance;
    private int[] monsterBubbleChance;
    /**
     * Pair {base, points per extra item} limiting how many non-pickup items may be alive at once.
     */
    private int[] bubbleCap;
    /**
     * Row passed to canAfford with coinChance and eggChance to decide pickup spawns.
     */
    private int[] pickupBonus;
    /**
     * X centres of the three lanes that spawnSprite and spawnSpriteInLane index by lane number 0
     * to 2.
     */
    private final int[] laneX;
    /**
     * Fixed slot index constants; the methods shown index the Counters slots with literal numbers
     * instead.
     */
    public final int attrPrev;
    public final int attrHits;
    public final int attrLane;
    public final int attrDir;
    public final int attrType;
    public final int attrPhase;
    public final int attrTimer;
    public final int attrState;
    public final int attrFrames;
    public final int attrSubtype;
    public final int attrAnim;
    public final int attrSpeed;
    public final int attrBlink;
    public final int attrGroup;
    public final int attrHeight;
    public final int attrWidth;
    public final int attrFlag;
    public final int attrLimit;

    /**
     * pageCount selects the per-mode save entries used by saveScore, drawScore and the results
     * panel; caseIndex is stored for Scene.
     */
    public GameScene2(final int pageCount, final int caseIndex) {
        this.sideMargin = 0;
        // Three lane centres at one, two and three quarters of the screen width. A width of 176
        // gives 44, 88 and 132. They are fixed at construction, so GameUtil.screenWidth must already
        // be set by then.
        this.laneX = new int[] { GameUtil.screenWidth / 4, GameUtil.screenWidth / 2, GameUtil.screenWidth / 4 * 3 };
        this.attrPrev = 0;
        this.attrHits = 2;
        this.attrLane = 3;
        this.attrDir = 4;
        this.attrType = 5;
        this.attrPhase = 6;
        this.attrTimer = 7;
        this.attrState = 8;
        this.attrFrames = 9;
        this.attrSubtype = 10;
        this.attrAnim = 11;
        this.attrSpeed = 12;
        this.attrBlink = 13;
        this.attrGroup = 14;
        this.attrHeight = 15;
        this.attrWidth = 15;
        this.attrFlag = 18;
        this.attrLimit = 19;
        this.pageCount = pageCount;
        this.caseIndex = caseIndex;
    }

    /**
     * The trap time grows with score: trapTimes[0] plus one step per trapTimes[1] points. For
     * example, {6, 400} at score 1000 gives 6 + 2 = 8. trapTimes[1] must not be zero. When
     * table slot 3 holds 4, the trap time is two shorter.
     */
    private int getTrapTime() {
        final int time = this.trapTimes[0] + this.computeScore(true) / this.trapTimes[1];
        // Slot 3 holds the selected character copied in initPlayer, so only that one character
        // gets the shorter countdown.
        if (this.table.get(3) == 4) {
            return time - 2;
        }
        return time;
    }

    /**
     * Rows 40 to 59 of the config table feed the tuning values. Every row used as a divisor ([1]
     * or [2] below, and stepFrames) must hold a non-zero value, or the per-frame maths throws.
     */
    public void loadConfig(final int[][] array) {
        // Rows 41, 42, 45 to 47, 53 and 54 are not read here; scalar rows take the first value and
        // array rows are kept whole.
        this.moveSpeed = GameUtil.firstValue(array, 40);
        this.riseSpeeds = GameUtil.rowAt(array, 43);
        this.trapTimes = GameUtil.rowAt(array, 44);
        this.stepScore = GameUtil.firstValue(array, 48);
        this.stepFrames = GameUtil.firstValue(array, 49);
        this.fastBubbleChance = GameUtil.rowAt(array, 50);
        this.monsterBubbleChance = GameUtil.rowAt(array, 51);
        this.bubbleCap = GameUtil.rowAt(array, 52);
        this.coinChance = GameUtil.firstValue(array, 55);
        this.eggChance = GameUtil.firstValue(array, 56);
        this.focusIndex = GameUtil.firstValue(array, 57);
        this.anchor = GameUtil.firstValue(array, 58);
        this.pickupBonus = GameUtil.rowAt(array, 59);
    }

    @Override
    public void setState(final int key) {
        // Keys are routed by the current main state; a key that matches no case in that state is
        // ignored.
        switch (Scene.flags[0]) {
            case 200: {
                // Key 8 sets flags[2], which paint state 200 reads on its next frame to leave the
                // tutorial.
                if (key == 8 && Scene.flags[2] == 0) {
                    Scene.flags[2] = 1;
                    break;
                }
                break;
            }
            case 444: {
                // Key 190 returns from the 444 screen to play.
                switch (key) {
                    case 190: {
                        Scene.flags[0] = 2000;
                        break;
                    }
                }
                break;
            }
            case 500: {
                this.setFlag(key);
                break;
            }
            case 2000: {
                // In play, key 8 saves the score and opens the pause menu, key 131 reverses
                // direction, and key 190 switches to the 444 screen.
                switch (key) {
                    case 8: {
                        this.saveScore(this.pageCount);
                        this.setFlags(30000, -1, -1, -1);
                        GameCanvas.instance.soundPlayer.reset();
                        break;
                    }
                    case 131: {
                        // turnAround is the only input during play; it both steers and, while
                        // trapped, buys the wobbles that shorten the trap.
                        this.turnAround();
                        break;
                    }
                    case 190: {
                        // paint state 444 shows only a black screen with images, so play stops
                        // until key 190 is pressed again.
                        Scene.flags[0] = 444;
                        break;
                    }
                }
                break;
            }
            case 3000: {
                // Sub-state 1500 shows the night-opened screen from runState; key 131 moves on to
                // the results panel.
                if (Scene.flags[1] == 1500) {
                    if (key == 131) {
                        this.setFlags(-1, 2000, -1, -1);
                        break;
                    }
                    break;
                }
                else if (Scene.flags[1] == 2000) {
                    // On the results panel, keys 142 and 145 step the highlighted option in
                    // flags[3] through three entries, and 8 or 131 confirm it.
                    switch (key) {
                        case 142:
                        case 145: {
                            GameUtil.playSound(18, false);
                            // The highlight wraps, so stepping back from 0 lands on 2 and stepping
                            // forward from 2 lands on 0.
                            Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], (key == 142) ? -1 : 1, 3);
                            break;
                        }
                        case 8:
                        case 131: {
                            GameUtil.playSound(0, false);
                            // Option 0 leads to state 40000, option 1 to 10000 (replay) and option
                            // 2 to 20000; paint saves the score in each of these states before
                            // leaving.
                            if (Scene.flags[3] == 0) {
                                this.setFlags(40000, 0, 0, -1);
                            }
                            else if (Scene.flags[3] == 1) {
                                this.setFlags(10000, 0, 0, -1);
                            }
                            else if (Scene.flags[3] == 2) {
                                this.setFlags(20000, 0, 0, -1);
                            }
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            case 30000: {
                MenuScreen.onPauseMenuKey(key);
                break;
            }
        }
    }

    public void onKey(final int key) {
    }

    public void turnAround() {
        // Facing slot 4 flips between 0 and 1. drawPlayer compares it with slot 0 to show the turn
        // frame and play the turn sound.
        this.table.set(4, (this.table.get(4) == 0) ? 1 : 0);
        final int timer = this.table.get(6);
        // While a trap countdown (slot 6) runs, each press adds one wobble in slot 7, capped at
        // the countdown. updatePlayerMovement spends one wobble per frame, taking one tick off the
        // countdown each time.
        if (timer > 0 && this.table.get(7) < timer) {
            this.table.add(7, 1);
        }
    }

    @Override
    public void paint(final Graphics graphics) {
        // States 0, 100, 400, 10000, 20000 and 40000 act once and move on or leave; the others
        // draw and, except 3000, call GameCanvas.tickFrame themselves.
        switch (Scene.flags[0]) {
            case 0: {
                // Starting from 0 plays the tutorial in state 200; starting from 100 (the replay
                // path from 10000) goes straight to 400.
                this.initLevel();
                this.setFlags(200, 0, 0, 0);
                break;
            }
            case 100: {
                // initLevel replaces table and items, so a replay starts with a new player and no
                // items.
                this.initLevel();
                this.setFlags(400, 0, 0, 0);
                break;
            }
            case 10000: {
                // The score is stored before the level restarts, because initLevel discards table
                // and with it the score values.
                this.saveScore(this.pageCount);
                this.setFlags(100, 0, 0, 0);
                break;
            }
            case 40000: {
                this.saveScore(this.pageCount);
                MenuScreen.showEggHouse();
                break;
            }
            case 20000: {
                this.saveScore(this.pageCount);
                MenuScreen.showPicker();
                break;
            }
            case 30000: {
                this.drawRoad(graphics);
                this.drawStatus(graphics);
                if (!MenuScreen.paintPauseMenu(graphics)) {
                    this.setFlags(2000, -1, -1, -1);
                    break;
                }
                break;
            }
            case 400: {
                this.initSlots();
                // Moves on to the choice state 500, passing 40 along with the state.
                this.setFlags(500, 0, 40, 0);
                break;
            }
            case 200: {
                this.drawRoad(graphics);
                this.drawPlayer(graphics);
                this.drawStatus(graphics);
                // flags[2] stays 0 until key 8 is handled by setState, so the tutorial loops until
                // then.
                if (Scene.flags[2] == 0) {
                    this.drawMenu(graphics, this.pageCount);
                    // Scene.flags[3] counts up once per frame here and drives the looping tutorial
                    // animation.
                    this.paintAnimation(graphics, Scene.flags[3]++);
                    GameCanvas.tickFrame();
                    break;
                }
                // Leaving the tutorial goes to 400 and also calls initSlots here, so slots are set
                // up in this frame and again by state 400.
                this.setFlags(400, 0, 0, 0);
                this.initSlots();
                break;
            }
            case 444: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                // The same image pair is drawn at the centre, and image 38 is drawn again near the
                // bottom-right corner next to the small icon.
                GraphicsHelper.drawImageById(graphics, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(graphics, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(graphics, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
                GameUtil.drawSmallIcon(graphics, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
                GameCanvas.tickFrame();
                break;
            }
            case 500: {
                this.drawRoad(graphics);
                this.drawPlayer(graphics);
                this.drawStatus(graphics);
                // Scene.flags[2] counts down each frame and is passed as the timer. A result of
                // 100 means no choice, so levelSlot keeps its value. Any other non-negative result
                // is stored.
                final int choice = this.drawChoice(graphics, Scene.flags[1], Scene.flags[2]--, Scene.flags[3] != 0);
                if (choice >= 0) {
                    if (choice != 100) {
                        this.table.set(this.levelSlot, choice);
                    }
                    this.setFlags(1000, 0, 0, 0);
                }
                GameCanvas.tickFrame();
                break;
            }
            case 1000: {
                this.drawRoad(graphics);
                this.drawPlayer(graphics);
                this.drawStatus(graphics);
                final boolean finished = this.animateIntro(graphics);
                GameCanvas.tickFrame();
                if (finished) {
                    // Play begins only after animateIntro reports that it has finished.
                    this.setFlags(2000, 0, 0, 0);
                    break;
                }
                break;
            }
            case 2000: {
                this.paintFrame(graphics);
                GameCanvas.tickFrame();
                // checkHits returns true only when the player touches a kind 0 item; the run then
                // ends in state 3000.
                if (this.checkHits()) {
                    this.setFlags(3000, 0, 0, 0);
                }
                // Leaving the screen at the top (carried up while trapped) or at the bottom also
                // ends the run.
                if (this.isOffScreen()) {
                    this.setFlags(3000, 0, 0, 0);
                    break;
                }
                break;
            }
            case 3000: {
                this.runState(graphics);
                break;
            }
        }
    }

    public void paintFrame(final Graphics graphics) {
        // Positions are updated before anything is drawn, so a frame shows where everything ends
        // up after this tick's movement.
        this.updatePlayerMovement();
        this.updateSprites();
        // In the picker demo the road is not drawn here, and updateSprites spawns nothing.
        if (!GameUtil.isPickerDemo()) {
            this.drawRoad(graphics);
        }
        this.drawEntities(graphics);
        this.drawPlayer(graphics);
        this.drawStatus(graphics);
        // A short sound plays on each frame whose counter is a multiple of 20.
        if (GameUtil.frameCounter % 20 == 0) {
            GameUtil.playSound(40, false);
        }
    }

    public void paintAnimation(final Graphics graphics, final int tick) {
        // Each phase lasts two ticks and 50 phases make a loop of 100 ticks, so tick 130 gives
        // phase 15.
        final int phase = tick / 2 % 50;
        // All tutorial drawing is clipped to a 150 by 100 box centred on the screen; resetClip at
        // the end lifts it.
        graphics.setClip(GameUtil.screenWidth / 2 - 75, GameUtil.screenHeight / 2 - 50, 150, 100);
        // Phases 0 to 9 slide the character right and down by 4 and 2 pixels per phase, from the
        // centre to 40 pixels right.
        if (phase < 10) {
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 - 10, 131, false);
            GameUtil.drawChar(graphics, 0, 20, 0, GameUtil.screenWidth / 2 + phase * 4, GameUtil.screenHeight / 2 - 30 + phase * 2);
            this.drawFeet(graphics, 0, GameUtil.screenWidth / 2 + phase * 4, GameUtil.screenHeight / 2 - 30 + phase * 2);
        }
        else if (phase < 20) {
            // Phases 10 to 19 slide the character back left while still moving down; the effect
            // frame and a hand image mark phase 10 only.
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 - 10, 131, phase == 10);
            GameUtil.drawChar(graphics, 0, 20, 1, GameUtil.screenWidth / 2 + 40 - (phase - 10) * 4, GameUtil.screenHeight / 2 - 30 + phase * 2);
            this.drawFeet(graphics, 1, GameUtil.screenWidth / 2 + 40 - (phase - 10) * 4, GameUtil.screenHeight / 2 - 30 + phase * 2);
            if (phase == 10) {
                GraphicsHelper.drawImageCentered(graphics, 3, 45, GameUtil.screenWidth / 2 + 35, GameUtil.screenHeight / 2, 2, 20);
            }
        }
        else if (phase < 25) {
            // Phases 20 to 24 hold the character still while the image 6 sprite drops onto it.
            GameUtil.drawChar(graphics, 0, 20, 1, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 10);
            // Over phase = 20..24 the sprite drops from 40 pixels below the centre to 0 pixels below,
            // 10 pixels per step.
            GraphicsHelper.drawImageCentered(graphics, 5, 6, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + (24 - phase) * 10, GameUtil.frameCounter % 3, 40);
        }
        else if (phase < 35) {
            // Phases 25 to 34 alternate the facing each phase up to 31 to show the wobble, with
            // the burst frames of image 7 at 30 and 31.
            if (phase <= 31) {
                GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 - 10, 131, GameUtil.frameCounter % 2 == 0);
            }
            // After phase 31 the facing stays at 1.
            GameUtil.drawChar(graphics, 0, 20, (phase < 32) ? (phase % 2) : 1, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 10);
            if (phase <= 29) {
                GraphicsHelper.drawImageCentered(graphics, 5, 6, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, GameUtil.frameCounter % 3, 40);
            }
            if (phase == 30) {
                GraphicsHelper.drawImageCentered(graphics, 5, 7, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 1, 35);
            }
            if (phase == 31) {
                GraphicsHelper.drawImageCentered(graphics, 5, 7, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 0, 35);
            }
        }
        else {
            // Phases 35 to 49 show the three tip texts beside two flashing effect frames.
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 60, GameUtil.screenHeight / 2 - 40, 131, GameUtil.frameCounter % 20 / 5 == 0);
            GameCanvas.instance.pickerScreen.drawEffectFrame(graphics, GameUtil.screenWidth / 2 - 60, GameUtil.screenHeight / 2 + 20, 131, GameUtil.frameCounter % 2 == 0);
            GraphicsHelper.drawText(graphics, GameUtil.getTipText(6), GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 - 40, 6, 0);
            GraphicsHelper.drawText(graphics, GameUtil.getTipText(7), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 - 10, 6, 0);
            GraphicsHelper.drawText(graphics, GameUtil.getTipText(8), GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 + 20, 6, 0);
        }
        GraphicsHelper.resetClip(graphics);
    }

    public void initLevel() {
        this.clearPages();
        // A screen wider than 176 gets the wider 30-pixel margin; exactly 176 still uses 10.
        if (GameUtil.screenWidth > 176) {
            this.sideMargin = 30;
        }
        else {
            this.sideMargin = 10;
        }
        this.items = new Vector();
        this.initPlayer();
        // initPlayer has already done this on the new table; newSlot copies the resulting mode so
        // drawStatus can test it.
        this.setCounter(this.table, this.modeSlot);
        this.table.set(this.newSlot, this.table.get(this.modeSlot));
        this.reset();
    }

    public boolean checkHits() {
        boolean hit = false;
        // A trapped player (slot 5 non-zero) cannot collide with anything.
        if (this.table.get(5) != 0) {
            return false;
        }
        final int playerX = this.table.get(this.xSlot);
        final int playerY = this.table.get(this.ySlot);
        // The loop does not stop at the first hit, so several items can be handled in one frame.
        for (int i = 0; i < this.items.size(); ++i) {
            final Scene.Counters item = (Counters)this.items.elementAt(i);
            // Only live items (slot 8 <= 0) inside the hitRangeX by hitRangeY box count as hits.
            if (item.get(8) <= 0 && Math.abs(playerX - item.get(this.xSlot)) < this.hitRangeX && Math.abs(playerY - item.get(this.ySlot)) < this.hitRangeY) {
                final int kind = item.get(5);
                // Touching any live non-pickup item that still has a countdown traps the player:
                // the trap lasts the item's countdown plus 2, and slot 19 takes the item's rise
                // speed so the player rises with it.
                if (item.get(6) > 0 && kind < 10) {
                    this.table.set(6, item.get(6) + 2);
                    this.table.set(5, 1);
                    this.table.set(19, item.get(10));
                }
                switch (kind) {
                    // Kind -1 items (spawn types 0 and 1) are flagged 100, so updateSprites
                    // removes them next frame and the player carries on trapped.
                    case -1: {
                        item.set(8, 100);
                        GameUtil.setPendingId(100);
                        break;
                    }
                    case 0: {
                        // Kind 0 (spawn type 2) ends the run and leaves a marker midway between
                        // the two, 10 pixels up, for drawStatus to draw.
                        this.table.set(this.balanceSlot, (playerX + item.get(this.xSlot)) / 2);
                        this.table.set(this.lengthSlot, (playerY + item.get(this.ySlot)) / 2 - 10);
                        this.table.set(8, 100);
                        // -2 makes drawEntities show one burst frame; drawEntities then sets the
                        // countdown to 1.
                        item.set(6, -2);
                        hit = true;
                        GameUtil.setPendingId(1000);
                        GameUtil.playSound(29, false);
                        break;
                    }
                    case 10: {
                        // Pickups have no countdown in slot 6, so they never trap; kind 10 counts
                        // into heightSlot and kind 11 into depthSlot, which runState reports as
                        // coins and eggs.
                        this.table.add(this.heightSlot, 1);
                        item.set(8, 1);
                        GameUtil.playSound(17, false);
                        this.resetPhase();
                        break;
                    }
                    case 11: {
                        this.table.add(this.depthSlot, 1);
                        item.set(8, 1);
                        GameUtil.playSound(24, false);
                        this.resetPhase();
                        break;
                    }
                }
            }
        }
        return hit;
    }

    private boolean isOffScreen() {
        // With a screen height of 208, the run ends above y 0 or below y 218.
        final int y = this.table.get(this.ySlot);
        if (y < 0) {
            return true;
        }
        // The 10-pixel allowance lets the player's drawn sprite leave the bottom edge before the
        // run ends.
        if (y > GameUtil.screenHeight + 10) {
            return true;
        }
        return false;
    }

    private void drawStatus(final Graphics graphics) {
        final int markerX = this.table.get(this.balanceSlot);
        final int markerY = this.table.get(this.lengthSlot);
        if (markerX != 0 && markerY != 0) {
            GraphicsHelper.drawImageById(graphics, 3, 14, markerX, markerY, 3);
            // limitSlot counts the frames the marker has been drawn; once it passes 5, both
            // coordinates are cleared and the marker stops.
            if (this.table.add(this.limitSlot, 1) > 5) {
                this.table.set(this.balanceSlot, 0);
                this.table.set(this.lengthSlot, 0);
            }
        }
        // In mode 1, a box is drawn around the player, but only before the results state.
        switch (this.table.get(this.newSlot)) {
            case 1: {
                if (Scene.flags[0] < 3000) {
                    this.drawBox(graphics, this.table.get(this.xSlot), this.table.get(this.ySlot), true, 15);
                    break;
                }
                break;
            }
        }
        this.drawScore(graphics, true, this.pageCount);
    }

    private void runState(final Graphics graphics) {
        final int score = this.computeScore(true);
        final int coins = this.table.get(this.heightSlot);
        final int eggs = this.table.get(this.depthSlot);
        final int character = this.table.get(3);
        // flags[1] is the results sub-state, and flags[3] serves as its frame counter or
        // selection.
        switch (Scene.flags[1]) {
            case 0: {
                this.drawRoad(graphics);
                this.drawEntities(graphics);
                this.drawStatus(graphics);
                // drawBar gets a counter that rises each frame and reports when its animation is
                // complete.
                if (this.drawBar(graphics, Scene.flags[3]++, character)) {
                    this.setFlags(-1, 1000, 0, 0);
                }
                GameCanvas.tickFrame();
                break;
            }
            case 1000: {
                this.drawRoad(graphics);
                this.drawEntities(graphics);
                this.drawStatus(graphics);
                if (this.animateFlyIn(graphics)) {
                    // The first time a score reaches 1000 while this page's game count is 10 or
                    // less, the count is set to 11 and saved. The 1500 screen is then shown before
                    // the results panel.
                    this.setFlags(-1, 2000, 0, 1);
                    // Setting the count to 11 makes this check fail on later rounds, so the
                    // night-opened screen appears once per page.
                    if (score >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
                        GameUtil.SaveData.gameCounts[this.pageCount] = 11;
                        GameUtil.SaveData.saveGameCounts();
                        this.setFlags(-1, 1500, 0, 1);
                    }
                    this.finishRound();
                    break;
                }
                break;
            }
            case 1500: {
                this.drawRoad(graphics);
                this.drawNightOpened(graphics);
                GameCanvas.tickFrame();
                break;
            }
            case 2000: {
                this.drawRoad(graphics);
                MenuScreen.drawResultsPanel(graphics, this.pageCount, score, coins, eggs, this.table.get(this.levelSlot), Scene.flags[3]);
                GameCanvas.tickFrame();
                break;
            }
        }
    }

    private void finishRound() {
        // The round's score is added to save counter 10 whatever the outcome.
        GameUtil.SaveData.addCount(10, this.computeScore(true));
        // Lives are added only when nightMode is 1 and the level choice is 0. Item 10 is used
        // on every such round once lives reach 3.
        if (GameUtil.SaveData.nightMode == 1 && this.table.get(this.levelSlot) == 0) {
            ++Scene.nightRounds;
            // The count is static and is not reset in this class, so task 10 is completed again on
            // each qualifying round from the third on.
            if (Scene.nightRounds >= 3) {
                MissionScreen.completeTask(10);
            }
        }
    }

    private void saveScore(final int page) {
        // Best values are recorded from the score, heightSlot and depthSlot.
        this.updateBest(page, this.computeScore(true), this.table.get(this.heightSlot), this.table.get(this.depthSlot));
    }

    private void drawBackground(final Graphics graphics) {
        final int mode = this.table.get(this.modeSlot);
        // darker shading in the second mode
        final int tint = (mode == 0) ? 0 : -7;
        // Mode 0 and the other mode each use their own fill colour, and the tint is applied to
        // every scenery image.
        GraphicsHelper.fillColorRect(graphics, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, (mode == 0) ? 4821759 : 2378154);
        GraphicsHelper.drawScaledImageSafe(graphics, 5, 0, GameUtil.scaleY(60), GameUtil.screenHeight - GameUtil.midScaleX(60), 3, tint, 100);
        GraphicsHelper.drawScaledImageSafe(graphics, 5, 1, GameUtil.scaleY(130), GameUtil.screenHeight - GameUtil.midScaleX(60), 3, tint, 100);
        GraphicsHelper.drawScaledImageSafe(graphics, 5, 3, GameUtil.scaleY(40), GameUtil.screenHeight - GameUtil.midScaleX(30), 3, tint, 100);
        GraphicsHelper.drawScaledImageSafe(graphics, 5, 3, GameUtil.scaleY(95), GameUtil.screenHeight - GameUtil.midScaleX(20), 3, tint, 100);
        GraphicsHelper.drawScaledImageSafe(graphics, 5, 3, GameUtil.scaleY(150), GameUtil.screenHeight - GameUtil.midScaleX(40), 3, tint, 100);
    }

    private void drawRoad(final Graphics graphics) {
        if (Scene.flags[0] != 2000) {
            // In every state except 2000, one step of GameUtil.frameCounter is undone on each road
            // draw. The strip scroll below is computed from the lowered value.
            --GameUtil.frameCounter;
        }
        this.drawBackground(graphics);
        final int mode = this.table.get(this.modeSlot);
        for (int i = 0; i < this.items.size(); ++i) {
            final Scene.Counters item = (Counters)this.items.elementAt(i);
            final int x = item.get(this.xSlot);
            final int y = item.get(this.ySlot);
            // Only decoration types 20 to 23 are drawn here, behind the player and the other
            // items.
            switch (item.get(5)) {
                case 20: {
                    if (GameUtil.frameCounter % 15 > 10) {
                        GraphicsHelper.drawImageCentered(graphics, 5, 5, x, y, 1, 42);
                    }
                    else {
                        GraphicsHelper.drawImageCentered(graphics, 5, 5, x, y, 0, 42);
                    }
                    // Over 15 frames this adds -12 up to +2, so the item climbs in a sawtooth with
                    // a net rise of 75 pixels per cycle while flashing between two frames.
                    item.add(this.ySlot, -12 + GameUtil.frameCounter % 15);
                    break;
                }
                case 21:
                case 22: {
                    // Type 21 draws frame 1 and type 22 draws frame 0, with a small random
                    // horizontal jitter.
                    GraphicsHelper.drawImageCentered(graphics, 5, 8, x + GameUtil.randomInt(2, true), y, 22 - item.get(5), 8);
                    break;
                }
                case 23: {
                    GraphicsHelper.drawScaledImageSafe(graphics, 5, 2, x, y, 3, (mode == 0) ? 0 : -7, 100);
                    // Base x in slot 2 falls by one per draw; because its sway is 0, updateSprites
                    // places it exactly at that base, so it drifts left from the right edge and
                    // sinks 1 pixel every 15 frames.
                    item.add(2, -1);
                    if (GameUtil.frameCounter % 15 == 0) {
                        item.add(this.ySlot, 1);
                        break;
                    }
                    break;
                }
            }
        }
        // scrolling side strips, tiled every 139 pixels
        for (int j = GameUtil.frameCounter % 139, k = 0; k < GameUtil.screenHeight / 139 + 2; ++k) {
            // With height 208 the loop draws 3 strips at -j, 139-j and 278-j, enough to cover the
            // screen while j runs from 0 to 138.
            final int stripY = -j + k * 139;
            GraphicsHelper.drawImageSafe(graphics, 12, 30 + mode, this.sideMargin, stripY, 24, 0);
            GraphicsHelper.drawImageSafe(graphics, 12, 30 + mode, GameUtil.screenWidth - this.sideMargin, stripY, 20, 1);
            // Even strips get an image on the left and odd ones on the right, each blinking on its
            // own frame cycle.
            if (k % 2 == 0 && GameUtil.frameCounter % 20 > 5) {
                GraphicsHelper.drawImageById(graphics, 5, 9, this.sideMargin - 18, stripY + 105, 3);
            }
            if (k % 2 == 1 && GameUtil.frameCounter % 30 > 5) {
                GraphicsHelper.drawImageById(graphics, 5, 9, GameUtil.screenWidth - this.sideMargin + 18, stripY + 105, 3);
            }
        }
    }

    private void initPlayer() {
        this.table = new Scene.Counters();
        // Slot 3 is the player's character; spawnSprite uses it when choosing the characters for
        // new items.
        this.table.set(3, GameUtil.SaveData.selectedChar);
        this.table.set(this.xSlot, GameUtil.screenWidth / 2);
        this.table.set(this.ySlot, 60);
        // Slot 10 is the untrapped player's downward speed, 1 pixel per frame.
        this.table.set(10, 1);
        this.table.set(18, 2);
        // Slots 11 and 12 take the size of image 0 from bank 13.
        final Image image = GraphicsHelper.getImage(13, 0, 0);
        this.table.set(11, image.getWidth());
        this.table.set(12, image.getHeight());
        this.table.set(15, 70);
        this.setCounter(this.table, this.modeSlot);
    }

    private void updatePlayerMovement() {
        final int facing = this.table.get(4);
        final int trapped = this.table.get(5);
        final int timer = this.table.get(6);
        // Untrapped, the player moves sideways and down, and any post-trap countdown left in slot
        // 6 runs down to 0.
        if (trapped == 0) {
            // Facing 0 moves towards larger x.
            this.table.add(this.xSlot, (facing == 0) ? this.moveSpeed : (-this.moveSpeed));
            this.table.add(this.ySlot, this.table.get(10));
            if (timer > 0) {
                this.table.add(6, -1);
            }
        }
        else {
            // Trapped, the player moves only by the trapping item's rise speed, which is negative,
            // so it rises towards the top edge and isOffScreen.
            this.table.add(this.ySlot, this.table.get(19));
            final int wobbles = this.table.get(7);
            // The countdown falls only by spending wobbles, so without turnAround presses the trap
            // never ends. Each spent wobble shakes x by 3 pixels left or right depending on the
            // countdown's parity.
            if (timer > 2 && wobbles > 0) {
                this.table.add(7, -1);
                this.table.add(6, -1);
                this.table.add(this.xSlot, (timer % 2 == 0) ? -3 : 3);
            }
            // At 2 the trap ends, and the leftover countdown of 2 then ticks down untrapped so
            // drawPlayer shows the two burst frames.
            if (timer == 2) {
                this.table.set(5, 0);
                this.table.set(19, 0);
                GameUtil.setPendingId(100);
                GameUtil.playSound(27, false);
            }
        }
        // Width 176 with margin 10 keeps x between 20 and 156.
        final int minX = this.sideMargin + 10;
        final int x = this.table.get(this.xSlot);
        if (x < minX) {
            this.table.set(this.xSlot, minX);
        }
        if (x > GameUtil.screenWidth - minX) {
            this.table.set(this.xSlot, GameUtil.screenWidth - minX);
        }
        // charSlot counts play ticks and is the clock that awardTime measures against slot 14.
        this.table.add(this.charSlot, 1);
        this.awardTime();
    }

    private void awardTime() {
        final int lastAwarded = this.table.get(14);
        final int frames = this.table.get(this.charSlot);
        // One scoring step is earned for every stepFrames ticks since slot 14. For example,
        // divisor 10 and unit 5 after 23 ticks give 2 steps, worth 10 points. Slot 14 then jumps
        // to the current tick, so the leftover 3 ticks are dropped.
        final int steps = (frames - lastAwarded) / this.stepFrames;
        if (steps > 0) {
            this.setScore(steps * this.stepScore);
            this.table.set(14, frames);
        }
    }

    private void drawPlayer(final Graphics graphics) {
        final int character = this.table.get(3);
        final int x = this.table.get(this.xSlot);
        final int y = this.table.get(this.ySlot);
        final int facing = this.table.get(4);
        final int lastFacing = this.table.get(0);
        final int timer = this.table.get(6);
        // The pose is 25 while any countdown runs, 4 on the single frame facing changes, and 20
        // otherwise.
        if (timer > 0) {
            GameUtil.drawChar(graphics, character, 25, facing, x, y);
        }
        else if (facing != lastFacing) {
            GameUtil.drawChar(graphics, character, 4, facing, x, y);
        }
        else {
            GameUtil.drawChar(graphics, character, 20, facing, x, y);
        }
        // Slot 0 keeps the facing from the last draw, so the turn frame and sound occur once per
        // change.
        if (facing != lastFacing) {
            GameUtil.playSound(10, false);
        }
        this.table.set(0, facing);
        // Countdown 2 and 1 draw the burst frames 0 and 1 of image 7, and a longer one draws the
        // animated image 6 sprite over the player.
        if (timer > 0) {
            switch (timer) {
                case 1: {
                    GraphicsHelper.drawImageCentered(graphics, 5, 7, x, y - 10, 1, 35);
                    break;
                }
                case 2: {
                    GraphicsHelper.drawImageCentered(graphics, 5, 7, x, y - 10, 0, 35);
                    break;
                }
                default: {
                    GraphicsHelper.drawImageCentered(graphics, 5, 6, x, y - 10, GameUtil.frameCounter % 3, 40);
                    break;
                }
            }
        }
        this.drawFeet(graphics, facing, x, y);
    }

    private void drawFeet(final Graphics graphics, final int facing, final int x, final int y) {
        // The feet are drawn on three of every five frames, using frame 0, 1 or 2.
        final int frame = GameUtil.frameCounter % 5;
        if (frame < 3) {
            // The feet sit 5 pixels behind the facing direction.
            GraphicsHelper.drawImageWithClip(graphics, GraphicsHelper.getImage(12, 26, facing), x + ((facing == 0) ? -5 : 5), y - 5, 3, frame, 23);
        }
    }

    public void spawnSprite(final int type, final int lane) {
        final Scene.Counters item = new Scene.Counters();
        // Items are given a character chosen against the player's own.
        final int character = this.randomNotEqual(this.table.get(3));
        final int x = this.laneX[lane] + GameUtil.randomInt(40, false);
        // Rise speed grows with score: riseSpeeds[0] plus one step per riseSpeeds[1]
        // points. For example, {3, 500} at score 1200 gives 5. The item then moves at -(5..6) per
        // frame.
        final int riseSpeed = this.riseSpeeds[0] + this.computeScore(true) / this.riseSpeeds[1];
        item.set(this.xSlot, x);
        item.set(2, x);
        // New items start 20 pixels or more below the screen and rise into view.
        item.set(this.ySlot, GameUtil.screenHeight + 20 + GameUtil.randomInt(50, true));
        // Slot 9 is the starting angle of the sway and slot 13 its amplitude, used by
        // updateSprites.
        item.set(9, 5 + GameUtil.randomInt(20, true));
        item.set(5, type);
        item.set(3, character);
        item.set(15, lane);
        // Both branches give every item the scene's hit box size.
        if (type >= 0 && type < 10) {
            item.set(11, this.hitRangeX);
            item.set(12, this.hitRangeY);
        }
        else {
            item.set(11, this.hitRangeX);
            item.set(12, this.hitRangeY);
        }
        // Slot 10 is negative, so items move up; type 1 below replaces it with 1.5 times the
        // speed.
        item.set(10, -(riseSpeed + GameUtil.randomInt(2, true)));
        // The sway amplitude starts at 5 plus a random amount.
        item.set(13, 5 + GameUtil.randomInt(10, true));
        final int trapTime = this.getTrapTime();
        // Pickups (10, 11) get no countdown. Every other type is given the trap time plus up to
        // 4.
        if (type != 10 && type != 11) {
            item.set(6, trapTime + GameUtil.randomInt(4, true));
        }
        // Spawn types are mapped to kinds in slot 5: 0 and 1 become -1 and 2 becomes 0, while 10,
        // 11 and 20 to 23 stay as given.
        switch (type) {
            case 0: {
                item.set(5, -1);
                break;
            }
            case 1: {
                item.set(5, -1);
                item.set(10, -(riseSpeed * 3 / 2 + GameUtil.randomInt(2, true)));
                break;
            }
            case 2: {
                item.set(5, 0);
                break;
            }
            // Decoration type 20 starts just below the screen at a random x and is moved only by
            // drawRoad.
            case 20: {
                item.set(2, item.set(this.xSlot, GameUtil.randomInt(GameUtil.screenWidth, true)));
                item.set(this.ySlot, GameUtil.screenHeight + 10);
                item.set(10, 0);
                item.set(13, 0);
                break;
            }
            case 21:
            case 22: {
                item.set(2, item.set(this.xSlot, GameUtil.randomInt(GameUtil.screenWidth, true)));
                item.set(this.ySlot, GameUtil.screenHeight + 10);
                item.set(10, -(7 + GameUtil.randomInt(5, true)));
                item.set(13, 3);
                break;
            }
            case 23: {
                // Type 23 starts at the right edge near mid-height; drawRoad moves its base x
                // left.
                item.set(2, item.set(this.xSlot, GameUtil.screenWidth));
                item.set(this.ySlot, GameUtil.screenHeight / 2 + GameUtil.randomInt(20, false));
                item.set(10, 0);
                item.set(13, 0);
                break;
            }
        }
        this.items.addElement(item);
    }

    public void spawnSpriteInLane(final int lane) {
        final Scene.Counters item = new Scene.Counters();
        final int character = this.randomNotEqual(this.table.get(3));
        // This variant places a kind -1 item exactly on the lane centre at mid-screen plus 70,
        // rising 3 per frame with a countdown of 4.
        final int x = this.laneX[lane];
        item.set(this.xSlot, x);
        item.set(2, x);
        item.set(this.ySlot, GameUtil.screenHeight / 2 + 70);
        item.set(9, 5);
        item.set(5, -1);
        item.set(3, character);
        item.set(15, lane);
        item.set(11, this.hitRangeX);
        item.set(12, this.hitRangeY);
        item.set(10, -3);
        item.set(13, 5);
        if (lane != 10 && lane != 11) {
            item.set(6, 4);
        }
        this.items.addElement(item);
    }

    private void updateSprites() {
        // Only non-pickup kinds below 10 count towards the bubble cap; pickups and decorations do
        // not.
        int bubbles = 0;
        final int score = this.computeScore(true);
        for (int i = 0; i < this.items.size(); ++i) {
            final Scene.Counters item = (Counters)this.items.elementAt(i);
            // Items flagged 100 are removed first and not counted. i steps back so the next
            // element is not skipped.
            if (item.get(8) == 100) {
                this.items.removeElementAt(i);
                --i;
                continue;
            }
            // Kinds -1 and 0 count here, while 10, 11 and 20 and up do not.
            if (item.get(5) < 10) {
                ++bubbles;
            }
        }
        final int[] laneY = new int[3];
        for (int j = 0; j < this.items.size(); ++j) {
            final Scene.Counters item = (Counters)this.items.elementAt(j);
            // Every item moves by its slot 10 speed; decorations set to 0 there do not move here.
            final int y = item.add(this.ySlot, item.get(10));
            final int dying = item.get(8);
            // laneY records the y of the last item seen in each lane; its values are not used
            // afterwards.
            laneY[item.get(15)] = y;
            // Items above y -10 are flagged 100 and are removed at the start of the next update.
            if (y < -10) {
                item.set(8, 100);
            }
            // A collected pickup counts slot 8 from 1 to 10 over ten frames without swaying, then
            // is flagged 100 for removal.
            if (dying > 0) {
                item.add(8, 1);
                if (dying != 10) {
                    continue;
                }
                item.set(8, 100);
            }
            else {
                // sway around the base x position
                final int angle = item.add(9, 20);
                final int baseX = item.get(2);
                // The sway angle rises by 20 per frame; cosLookup of that angle, scaled by the
                // amplitude in slot 13 and divided by 100, offsets x from the base in slot 2.
                item.set(this.xSlot, baseX + cosLookup(angle) * item.get(13) / 100);
            }
        }
        // Existing items keep moving in the picker demo, but nothing new spawns.
        if (GameUtil.isPickerDemo()) {
            return;
        }
        // On every fifth frame, while the item count is below the score-scaled cap, one roll from
        // 0 to 999 is made. A fastBubbleChance hit gives type 1, a monsterBubbleChance hit gives
        // type 2, and otherwise type 0. For example, {200, 50, 100} at score 500 spawns type 1 when
        // the roll is under 55.
        if (GameUtil.frameCounter % 5 == 0 && bubbles < this.bubbleCap[0] + score / this.bubbleCap[1]) {
            final int roll = GameUtil.randomInt(1000, true);
            boolean spawned = false;
            if (!spawned && score > this.fastBubbleChance[0] && roll < this.fastBubbleChance[1] + score / this.fastBubbleChance[2]) {
                spawned = true;
                this.spawnSprite(1, GameUtil.randomInt(3, true));
            }
            if (!spawned && score > this.monsterBubbleChance[0] && roll < this.monsterBubbleChance[1] + score / this.monsterBubbleChance[2]) {
                spawned = true;
                this.spawnSprite(2, GameUtil.randomInt(3, true));
            }
            if (!spawned) {
                this.spawnSprite(0, GameUtil.randomInt(3, true));
            }
        }
        // Pickup spawns are decided by Scene.canAfford with the chances and bonus row read in
        // loadConfig, and are placed in a random lane.
        if (this.canAfford(0, this.coinChance, this.pickupBonus)) {
            this.spawnSprite(10, GameUtil.randomInt(3, true));
        }
        if (this.canAfford(1, this.eggChance, this.pickupBonus)) {
            this.spawnSprite(11, GameUtil.randomInt(3, true));
        }
        // Decorations spawn on random rolls each frame: type 20 when a roll under 150 is 0, type
        // 21 or 22 for a roll under 50, and type 23 for a roll under 30.
        if (GameUtil.randomInt(150, true) == 0) {
            this.spawnSprite(20, 0);
        }
        if (GameUtil.randomInt(50, true) == 0) {
            this.spawnSprite(21 + GameUtil.randomInt(2, true), 0);
        }
        if (GameUtil.randomInt(30, true) == 0) {
            this.spawnSprite(23, 0);
        }
    }

    private void drawEntities(final Graphics graphics) {
        final int playerX = this.table.get(this.xSlot);
        for (int i = 0; i < this.items.size(); ++i) {
            final Scene.Counters item = (Counters)this.items.elementAt(i);
            final int x = item.get(this.xSlot);
            final int y = item.get(this.ySlot);
            final int character = item.get(3);
            final int type = item.get(5);
            final int timer = item.get(6);
            final int dying = item.get(8);
            // Items to the right of the player face 0 and the others face 1.
            final int facing = (playerX < x) ? 0 : 1;
            switch (type) {
                case 0: {
                    GameUtil.drawChar(graphics, character, 25, facing, x, y);
                    break;
                }
                case 10:
                case 11: {
                    final int icon = (type == 10) ? 0 : 1;
                    // Once a pickup is collected, limitSlot counts its draw frames and is passed
                    // to drawIcon; the burst frames show at dying values 2 and 3.
                    if (dying != 0) {
                        item.add(this.limitSlot, 1);
                    }
                    GameUtil.drawIcon(graphics, x, y, icon, 33, item.get(this.limitSlot));
                    // A pickup not yet collected is drawn inside the animated image 6 sprite.
                    if (dying == 0) {
                        GraphicsHelper.drawImageCentered(graphics, 5, 6, x, y - 10, GameUtil.frameCounter % 3, 40);
                        break;
                    }
                    if (dying == 2) {
                        GraphicsHelper.drawImageCentered(graphics, 5, 7, x, y - 10, 0, 35);
                        break;
                    }
                    if (dying == 3) {
                        GraphicsHelper.drawImageCentered(graphics, 5, 7, x, y - 10, 1, 35);
                        break;
                    }
                    break;
                }
            }
            // For kinds below 20, a running countdown draws the image 6 sprite and -2 or -1 draw a
            // burst frame; decorations get no overlay.
            if (type < 20) {
                if (timer > 0) {
                    GraphicsHelper.drawImageCentered(graphics, 5, 6, x, y - 10, GameUtil.frameCounter % 3, 40);
                }
                else if (timer == -2) {
                    GraphicsHelper.drawImageCentered(graphics, 5, 7, x, y - 10, 0, 35);
                }
                else if (timer == -1) {
                    GraphicsHelper.drawImageCentered(graphics, 5, 7, x, y - 10, 1, 35);
                }
            }
            // A negative countdown is shown for one frame, then set to 1 so the next frame draws
            // the image 6 sprite again.
            if (timer < 0) {
                item.set(6, 1);
            }
        }
    }
}
