/*
 * A side-scrolling runner scene that drives a whole round from one state machine in paint, keyed
 * on flags[0]. The stages are level setup, an optional intro, a choice screen, a run-up, the main
 * run, the result phases and the exit states. setState turns key codes into state changes for
 * whichever stage is active, and onKey clears the braking flag during play. Each play frame
 * updates the shared Counters in table (character, speed, distance, braking) and the actors in
 * items, then draws them. checkHits ends the run on the first contact with a non-pickup actor.
 * drawPhase then shows the result phases and the results menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PlayScreen extends Scene {
        /**
         * Divisor that turns the speed and distance values in table into pixel offsets for actors
         * and scenery; it must not be zero.
         */
        private int scrollDiv;
        public int minScroll;
        public int maxScroll;
        private int fallSpeed;
        private int speedStep;
        /**
         * Two-entry row: the base actor limit and the score per extra actor, used in trySpawn.
         */
        private int[] spawnLimits;
        private int stepScore;
        private int stepSize;
        /**
         * Row passed to canAfford for both pickup types when deciding whether to spawn one.
         */
        private int[] pickupBonus;
        public final int modeIdle;
        public final int modeReady;
        private final int modeBattle;
        private final int modeMenu;
        private final int modeResult;
        private final int slotPlayer;
        private final int slotCursor;
        public final int slotPaused;
        private final int slotPrevX;
        private final int slotSound;
        private final int slotArrived;
        /**
         * Position of the falling figure in the intro animation; drawIntro creates it only on
         * phase 0 of each loop.
         */
        int[] introPos;
        /**
         * Light positions as (dx, dy) offsets from the bottom centre of the screen, each written
         * as a difference from the point (347, 580); the first entry works out to (-111, -284).
         */
        private int[][] lightOffsets;

        /**
         * Copies tuning values out of the config table by row index; this must run before play,
         * because spawning, scrolling, scoring and the gauge all divide by or compare against
         * these fields.
         */
        public void readConfig(int[][] config) {
            this.scrollDiv = GameUtil.firstValue(config, 20);
            this.minScroll = GameUtil.firstValue(config, 21);
            this.maxScroll = GameUtil.firstValue(config, 22);
            this.fallSpeed = GameUtil.firstValue(config, 23);
            this.speedStep = GameUtil.firstValue(config, 25);
            this.spawnLimits = GameUtil.rowAt(config, 27);
            this.stepScore = GameUtil.firstValue(config, 28);
            this.stepSize = GameUtil.firstValue(config, 29);
            this.coinChance = GameUtil.firstValue(config, 35);
            this.eggChance = GameUtil.firstValue(config, 36);
            this.focusIndex = GameUtil.firstValue(config, 37);
            this.anchor = GameUtil.firstValue(config, 38);
            this.pickupBonus = GameUtil.rowAt(config, 39);
        }

        /**
         * Sets the fixed mode and slot constants and the light layout; pageCount selects the score
         * and game-count entries that this screen saves to.
         */
        public PlayScreen(int pageCount, int caseIndex) {
            this.modeIdle = 0;
            this.modeReady = 1;
            this.modeBattle = 2;
            this.modeMenu = 3;
            this.modeResult = 4;
            this.slotPlayer = 6;
            this.slotCursor = 7;
            this.slotPaused = 8;
            this.slotPrevX = 9;
            this.slotSound = 10;
            this.slotArrived = 11;
            this.lightOffsets = new int[][]{new int[]{236 - 347, 296 - 580}, new int[]{260 - 347, 354 - 580}, new int[]{329 - 347, 328 - 580}, new int[]{386 - 347, 300 - 580}, new int[]{373 - 347, 373 - 580}, new int[]{425 - 347, 342 - 580}, new int[]{452 - 347, 302 - 580}};
            this.pageCount = pageCount;
            this.caseIndex = caseIndex;
        }

        /**
         * Clears the braking flag (slot 8) before running the collection check.
         */
        public void resetState() {
            table.set(8, 0);
            GameUtil.checkCollections();
        }

        private int currentSpeedStep() {
            // Player type 5 moves 10 faster than speedStep.
            return table.get(0) == 5 ? (this.speedStep + 10) : this.speedStep;
        }

        /**
         * Runs one frame of the state in flags[0]; most drawing states end with
         * GameCanvas.tickFrame, while the setup states only change state and draw nothing.
         */
        public void paint(Graphics g) {
            switch (flags[0]) {
                case 0:
                    initLevel();
                    setFlags(200, 0, 0, 0);
                    break;
                // Replay entry from the results menu: it rebuilds the level the same way as state
                // 0 but goes straight to slot setup, skipping the intro.
                case 100:
                    initLevel();
                    setFlags(400, 0, 0, 0);
                    break;
                // The intro repeats until setState sets flags[2]; flags[3] counts intro frames and
                // is passed to drawIntro as the animation step.
                case 200:
                    drawSky(g);
                    drawGround(g);
                    drawPlayer(g);
                    drawHud(g);
                    if (flags[2] == 0) {
                        drawMenu(g, this.pageCount);
                        drawIntro(g, flags[3]);
                        flags[3]++;
                        GameCanvas.tickFrame();
                        break;
                    } else {
                        setFlags(400, 0, 0, 0);
                        initSlots();
                        break;
                    }
                // flags[2] starts at 40 here and drops by one each frame in state 500, giving
                // drawChoice its countdown.
                case 400:
                    initSlots();
                    setFlags(500, 0, 40, 0);
                    break;
                // Full-screen black overlay with centred images, entered and left with key 190
                // during play.
                case 444:
                    g.setColor(0);
                    g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                    GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                    GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                    GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
                    GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 30, (GameUtil.screenHeight - GameUtil.midScaleX(20)) + 10, 2);
                    GameCanvas.tickFrame();
                    break;
                // Any non-negative result ends the choice; 100 keeps the current levelSlot value,
                // and every other result is stored as the chosen level.
                case 500:
                    drawSky(g);
                    drawGround(g);
                    drawPlayer(g);
                    drawHud(g);
                    int choice = drawChoice(g, flags[1], flags[2], flags[3] != 0);
                    flags[2]--;
                    if (choice >= 0) {
                        if (choice != 100) {
                            table.set(this.levelSlot, choice);
                        }
                        setFlags(1000, 0, 0, 0);
                    }
                    GameCanvas.tickFrame();
                    break;
                // Run-up: speed grows by 3 each frame (frame 1 gives 3, frame 10 gives 30) and is
                // also added to the distance in slot 3, so the scenery scrolls before the run
                // starts.
                case 1000:
                    flags[3]++;
                    int speed = flags[3] * 3;
                    table.add(3, speed);
                    table.set(1, speed);
                    drawSky(g);
                    drawGround(g);
                    drawPlayer(g);
                    drawHud(g);
                    boolean finished = animateIntro(g);
                    GameCanvas.tickFrame();
                    if (finished) {
                        setFlags(2000, 0, 0, 0);
                        break;
                    }
                    break;
                // Main run; a true result from checkHits means the runner touched an actor, which
                // moves play to the result phases.
                case 2000:
                    drawFrame(g);
                    if (checkHits(g)) {
                        setFlags(3000, 0, 0, 0);
                    }
                    GameCanvas.tickFrame();
                    break;
                // Clears braking and the braking-frame counter so the result phases draw the
                // runner in its normal pose and the brake sound does not fire.
                case 3000:
                    table.set(8, 0);
                    table.set(10, 0);
                    drawPhase(g);
                    break;
                // Each exit state saves the score before leaving: 10000 replays through state 100,
                // 20000 returns to the main menu and 40000 opens the egg house.
                case 10000:
                    saveScore(this.pageCount);
                    setFlags(100, 0, 0, 0);
                    break;
                case 20000:
                    saveScore(this.pageCount);
                    MenuScreen.showMain();
                    break;
                case 30000:
                    drawSky(g);
                    drawGround(g);
                    drawHud(g);
                    // Once paintPauseMenu reports false, play resumes in state 2000.
                    if (!MenuScreen.paintPauseMenu(g)) {
                        setFlags(2000, -1, -1, -1);
                        break;
                    }
                    break;
                case 40000:
                    saveScore(this.pageCount);
                    MenuScreen.showEggHouse();
                    break;
            }
        }

        /**
         * Turns a key code into a state change for the current flags[0]; keys that the current
         * state does not handle are ignored.
         */
        public void setState(int key) {
            switch (flags[0]) {
                case 200:
                    // Key 8 in the intro sets flags[2], which makes the next paint leave the intro
                    // and start the slot setup.
                    if (key == 8 && flags[2] == 0) {
                        flags[2] = 1;
                        break;
                    }
                    break;
                // Key 190 toggles between the run and the 444 overlay; it writes flags[0]
                // directly, so the other flags keep their values.
                case 444:
                    switch (key) {
                        case 190:
                            flags[0] = 2000;
                            break;
                    }
                    break;
                // On the choice screen, the key is forwarded to setFlag.
                case 500:
                    setFlag(key);
                    break;
                case 2000:
                    switch (key) {
                        // Key 8 pauses: the score is saved first, the state moves to the pause
                        // menu and the sound player is reset.
                        case 8:
                            saveScore(this.pageCount);
                            setFlags(30000, -1, -1, -1);
                            GameCanvas.instance.soundPlayer.reset();
                            break;
                        // Key 131 starts braking; onKey clears it again, and updateActors reverses
                        // the speed step while slot 8 is 1.
                        case 131:
                            table.set(8, 1);
                            break;
                        // Switches to the black overlay state without touching the other flags.
                        case 190:
                            flags[0] = 444;
                            break;
                    }
                    break;
                case 3000:
                    // Sub-state 1500 waits for key 131 to reach the results menu, and sub-state
                    // 2000 is the menu itself; other sub-states ignore keys.
                    if (flags[1] != 1500) {
                        if (flags[1] == 2000) {
                            switch (key) {
                                case 8:
                                case 131:
                                    // flags[3] holds the menu selection: 0 goes to the egg house,
                                    // 1 replays and 2 returns to the main menu.
                                    GameUtil.playSound(0, false);
                                    if (flags[3] != 0) {
                                        if (flags[3] != 1) {
                                            if (flags[3] == 2) {
                                                setFlags(20000, 0, 0, -1);
                                                break;
                                            }
                                        } else {
                                            setFlags(10000, 0, 0, -1);
                                            break;
                                        }
                                    } else {
                                        setFlags(40000, 0, 0, -1);
                                        break;
                                    }
                                    break;
                                case 142:
                                case 145:
                                    GameUtil.playSound(18, false);
                                    // Keys 142 and 145 move the selection back or forward through
                                    // the three options, wrapping at both ends.
                                    flags[3] = GameUtil.wrapIndex(flags[3], key == 142 ? -1 : 1, 3);
                                    break;
                            }
                        }
                    } else if (key == 131) {
                        setFlags(-1, 2000, -1, -1);
                        break;
                    }
                    break;
                case 30000:
                    MenuScreen.onPauseMenuKey(key);
                    break;
            }
        }

        /**
         * During play, this clears the braking flag that key 131 sets in setState.
         */
        public void onKey(int key) {
            switch (flags[0]) {
                case 2000:
                    table.set(8, 0);
                    break;
            }
        }

        public void drawIntro(Graphics g, int step) {
            // The intro animation loops every 60 frames: 15 frames drop, 20 frames slide
            // diagonally, then 25 frames show tips; introPos is rebuilt at frame 0 of each
            // loop.
            int phase = step % 60;
            // Every intro drawing is clipped to a centred 150 by 100 box, and resetClip at the end
            // restores the full screen.
            g.setClip((GameUtil.screenWidth / 2) - (150 / 2), (GameUtil.screenHeight / 2) - (100 / 2), 150, 100);
            // introPos is null until a phase 0 frame, so the first call needs a step that is a
            // multiple of 60; flags[3] reaches 0 before the intro starts through setFlags(200, 0,
            // 0, 0).
            if (phase == 0) {
                this.introPos = new int[]{GameUtil.screenWidth / 2, (GameUtil.screenHeight / 2) - 40};
            }
            if (phase < 15) {
                // Over 15 frames the figure drops 30 pixels; the slide phase then moves it 40
                // pixels right and 40 down.
                this.introPos[1] += 2;
                GameCanvas.instance.pickerScreen.drawEffectFrame(g, (GameUtil.screenWidth / 2) - 40, (GameUtil.screenHeight / 2) - 10, 131, false);
                GraphicsHelper.drawImageById(g, 8, 7, this.introPos[0], this.introPos[1] - 25, 33);
                GameUtil.drawChar(g, 1, 24, 1, this.introPos[0], this.introPos[1]);
                drawActor(g, 0, 0, GameUtil.screenWidth / 2, (GameUtil.screenHeight / 2) + 40);
            } else if (phase < 35) {
                this.introPos[0] += 2;
                this.introPos[1] += 2;
                GameCanvas.instance.pickerScreen.drawEffectFrame(g, (GameUtil.screenWidth / 2) - 40, (GameUtil.screenHeight / 2) - 10, 131, true);
                GraphicsHelper.drawImageById(g, 8, 7, this.introPos[0], this.introPos[1] - 25, 33);
                GameUtil.drawChar(g, 1, 24, 1, this.introPos[0], this.introPos[1]);
                drawActor(g, 0, 1, GameUtil.screenWidth / 2, (GameUtil.screenHeight / 2) + 40);
            } else {
                GameCanvas.instance.pickerScreen.drawEffectFrame(g, (GameUtil.screenWidth / 2) - 60, (GameUtil.screenHeight / 2) - 40, 131, (GameUtil.frameCounter % 10) / 5 == 0);
                GraphicsHelper.drawText(g, GameUtil.getTipText(3), (GameUtil.screenWidth / 2) - 45, (GameUtil.screenHeight / 2) - 40, 6, 0);
                GraphicsHelper.drawText(g, GameUtil.getTipText(4), (GameUtil.screenWidth / 2) - 70, (GameUtil.screenHeight / 2) - 10, 6, 0);
                GraphicsHelper.drawText(g, GameUtil.getTipText(5), (GameUtil.screenWidth / 2) - 70, (GameUtil.screenHeight / 2) + 20, 6, 0);
            }
            GraphicsHelper.resetClip(g);
        }

        /**
         * Order matters here: actors are removed, spawned and moved and the distance is updated
         * before anything is drawn, so each frame shows the positions for that frame.
         */
        public void drawFrame(Graphics g) {
            if (!GameUtil.isPickerDemo()) {
                drawSky(g);
            }
            drawGround(g);
            updateActors();
            updateActorStates();
            updateMeter();
            drawActors(g);
            drawPlayer(g);
            drawHud(g);
            // Slot 11 counts consecutive frames at maxScroll and drops back to 0 as soon as the
            // speed falls below it.
            if (table.get(1) == this.maxScroll) {
                table.add(11, 1);
            } else {
                table.set(11, 0);
            }
        }

        /**
         * createCursor replaces table, so setCounter and the newSlot copy must come after it or
         * they would write to the old counters.
         */
        public void initLevel() {
            clearPages();
            this.items = new Vector();
            createCursor();
            setCounter(this.table, this.modeSlot);
            this.table.set(this.newSlot, this.table.get(this.modeSlot));
            reset();
        }

        /**
         * Mode 0 uses one fill colour and no tint, and any other mode uses a second colour with
         * tint -6; the tile count is width/176 + 1, so a 240-pixel screen gets 2 tiles.
         */
        private void drawBackground(Graphics g) {
            int mode = this.table.get(this.modeSlot);
            int tint = mode == 0 ? 0 : -6;
            GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, mode == 0 ? 16765894 : 3226980);
            for (int j = 0; j < (GameUtil.screenWidth / 176) + 1; j++) {
                GraphicsHelper.drawScaledImageSafe(g, 8, 4, j * 176, GameUtil.screenHeight - 120, 36, tint, 100);
            }
        }

        /**
         * Removes spent actors, maybe spawns one, applies acceleration or braking within
         * [minScroll, maxScroll], adds the speed to the distance, and then shifts idle actors left
         * by speed / scrollDiv.
         */
        public void updateActors() {
            Scene.Counters actor;
            for (int i = 0; i < this.items.size(); i++) {
                actor = (Scene.Counters) this.items.elementAt(i);
                // Removes actors that have fallen more than 20 pixels below the screen or whose
                // state reached 100; i-- keeps the loop from skipping the element that slides into
                // the freed index.
                if (actor.get(this.ySlot) > GameUtil.screenHeight + 20 || actor.get(7) >= 100) {
                    this.items.removeElementAt(i);
                    i--;
                }
            }
            if (!GameUtil.isPickerDemo()) {
                trySpawn(0, 0);
            }
            // Accelerates when not braking and decelerates when braking, by the same step either
            // way.
            if (this.table.get(8) == 0) {
                this.table.add(1, currentSpeedStep());
            } else {
                this.table.add(1, -currentSpeedStep());
            }
            if (this.table.get(1) < this.minScroll) {
                this.table.set(1, this.minScroll);
            }
            if (this.table.get(1) > this.maxScroll) {
                this.table.set(1, this.maxScroll);
            }
            // Slot 3 accumulates distance travelled; drawSky, drawGround and awardDistance all read
            // it, so it must be updated before those run in the frame.
            this.table.add(3, this.table.get(1));
            // Only actors with state 0 or less scroll; collected pickups stay in place while their
            // animation plays. For example, speed 60 with scrollDiv 10 shifts each idle actor 6
            // pixels left.
            for (int i2 = 0; i2 < this.items.size(); i2++) {
                actor = (Scene.Counters) this.items.elementAt(i2);
                if (actor.get(7) <= 0) {
                    actor.add(this.xSlot, -(this.table.get(1) / this.scrollDiv));
                }
            }
        }

        /**
         * Sky parallax moves at one third of the ground rate, since the ground uses distance /
         * scrollDiv and the sky divides that by 3 again.
         */
        public void drawSky(Graphics g) {
            int tint = this.table.get(this.modeSlot) == 0 ? 0 : -3;
            // In mode 1 the lights are drawn over the background before the sky tiles are drawn on
            // top.
            int scroll = (this.table.get(3) / this.scrollDiv) / 3;
            drawBackground(g);
            if (this.table.get(this.modeSlot) == 1) {
                int light = 0;
                while (light < this.lightOffsets.length) {
                    // each light blinks at its own rate
                    int frame = (10 + GameUtil.frameCounter) % (15 + light) % 2 == 0 ? 1 : 0;
                    GraphicsHelper.drawImageCentered(g, 7, 0, (GameUtil.screenWidth / 2) + this.lightOffsets[light][0], GameUtil.screenHeight + this.lightOffsets[light][1], frame, 7);
                    light++;
                }
            }
            // Narrow screens up to 176 pixels wide draw 2 tiles of 176 and wider ones draw 3;
            // -scroll % 176 keeps the first tile between -175 and 0 while the distance is
            // non-negative.
            for (int j = 0; j < (GameUtil.screenWidth <= 176 ? 2 : 3); j++) {
                GraphicsHelper.drawScaledImageSafe(g, 8, 0, (-scroll % 176) + (j * 176), GameUtil.screenHeight, 36, tint, 100);
            }
        }

        /**
         * Ground tiles are 53 pixels wide, and the offset repeats every 106 distance-pixels at
         * half rate; for example, scroll 150 gives -150 % 106 = -44, and halving that gives -22.
         */
        public void drawGround(Graphics g) {
            int tint = this.table.get(this.modeSlot) == 0 ? 0 : -3;
            int scroll = this.table.get(3) / this.scrollDiv;
            // Two extra tiles cover the gap left by the negative offset on the left.
            for (int j = 0; j < (GameUtil.screenWidth / 53) + 2; j++) {
                GraphicsHelper.drawScaledImageSafe(g, 8, 3, ((-scroll % 106) / 2) + (j * 53), GameUtil.screenHeight, 36, tint, 100);
            }
        }

        /**
         * Builds a fresh counter set for the runner, holding the saved selected character and a
         * start point one third across the screen and 15 pixels above the bottom.
         */
        private void createCursor() {
            this.table = new Scene.Counters();
            this.table.set(0, GameUtil.SaveData.selectedChar);
            this.table.set(this.xSlot, GameUtil.screenWidth / 3);
            this.table.set(this.ySlot, GameUtil.screenHeight - 15);
        }

        /**
         * Uses pose 0 while not braking; while braking it uses pose 1, and the sound fires only
         * when slot 10 is 1, which updateMeter sets on the first braking frame, so each brake
         * press plays it once.
         */
        public void drawPlayer(Graphics g) {
            int character = this.table.get(0);
            int x = this.table.get(this.xSlot);
            int y = this.table.get(this.ySlot);
            if (this.table.get(8) == 0) {
                drawActor(g, character, 0, x, y);
                return;
            }
            if (this.table.get(10) == 1) {
                GameUtil.playSound(26, false);
            }
            drawActor(g, character, 1, x, y);
            GameUtil.setPendingId(150);
        }

        /**
         * Pose 0 draws only the character frame, and any other pose adds a clipped overlay image
         * next to the runner.
         */
        public void drawActor(Graphics g, int character, int pose, int x, int y) {
            if (pose == 0) {
                GameUtil.drawChar(g, character, 20, 0, x, y);
                return;
            }
            GameUtil.drawChar(g, character, 4, 0, x, y);
            Image image = GraphicsHelper.getImage(8, 5, 0);
            // The overlay alternates between frame 0 on even frame counts and frame 2 on odd ones,
            // since (odd % 2) + 1 is always 2.
            if (GameUtil.frameCounter % 2 == 0) {
                GraphicsHelper.drawImageWithClip(g, image, x - 3, y, 40, 0, 15);
            } else {
                GraphicsHelper.drawImageWithClip(g, image, x - 3, y, 40, (GameUtil.frameCounter % 2) + 1, 15);
            }
        }

        /**
         * Awards the distance score, then counts consecutive braking frames in slot 10 and resets
         * the count to 0 as soon as braking stops.
         */
        public void updateMeter() {
            awardDistance();
            if (this.table.get(8) == 0) {
                this.table.set(10, 0);
            } else {
                this.table.add(10, 1);
            }
        }

        private void awardDistance() {
            int lastAwarded = this.table.get(9);
            int scrolled = this.table.get(3);
            // Integer division makes this true once at least stepSize distance has passed since
            // the last award; for example with stepSize 50, a gap of 49 awards nothing and 50
            // awards stepScore once.
            if ((scrolled - lastAwarded) / this.stepSize > 0) {
                setScore(this.stepScore);
                // Storing the current distance, not lastAwarded + stepSize, means each frame gives
                // at most one award, and any extra distance beyond stepSize is dropped.
                this.table.set(9, scrolled);
            }
        }

        /**
         * Creates a pickup actor whose type is kept in slot 4, with the runner's current speed in
         * slot 1 and the configured fall speed in slot 2.
         */
        public void addActor(int itemType, int x, int y) {
            Scene.Counters actor = new Scene.Counters();
            actor.set(this.xSlot, x);
            actor.set(this.ySlot, y);
            actor.set(4, itemType);
            actor.set(1, this.table.get(1));
            actor.set(2, this.fallSpeed);
            actor.set(6, itemType == 10 ? 18 : 19);
            this.items.addElement(actor);
        }

        /**
         * Outside picker demo mode, the x and y arguments are ignored and the actor appears at a
         * random x, 20 pixels above the screen.
         */
        public void trySpawn(int x, int y) {
            int speed = this.table.get(1);
            int spawnX = GameUtil.randomInt(GameUtil.screenWidth, true);
            int spawnY = -20;
            int fall = this.fallSpeed;
            if (!GameUtil.isPickerDemo()) {
                // Nothing spawns if another actor is already within 60 of the spot; the check runs
                // again after the pickup attempts, so a pickup placed at this spot can stop the
                // main actor from spawning.
                if (hasNearby(this.items, spawnX, spawnY, 60)) {
                    return;
                }
                // Type 10 is tried under coinChance and type 11 under eggChance, so one call can
                // add both.
                if (canAfford(0, this.coinChance, this.pickupBonus)) {
                    addActor(10, spawnX, spawnY);
                }
                if (canAfford(1, this.eggChance, this.pickupBonus)) {
                    addActor(11, spawnX, spawnY);
                }
                if (hasNearby(this.items, spawnX, spawnY, 60)) {
                    return;
                }
            } else {
                // spawn at the given position instead of a random one
                spawnX = x;
                spawnY = y;
                fall = 3;
            }
            Scene.Counters actor = new Scene.Counters();
            actor.set(this.xSlot, spawnX);
            actor.set(this.ySlot, spawnY);
            // The actor cap grows with the score: with spawnLimits {3, 500} and a score of 1200,
            // the cap is 3 + 2 = 5, and no actor is added once items holds 5.
            int maxActors = this.spawnLimits[0] + (computeScore(true) / this.spawnLimits[1]);
            if (this.items.size() >= maxActors) {
                return;
            }
            // The new type comes from randomNotEqual with the runner's character; slot 6 keeps its
            // sprite height so drawActors can place the image above it.
            int newType = randomNotEqual(this.table.get(0));
            int actorHeight = GraphicsHelper.getImage(13, (newType * 20) + 8, 0).getHeight();
            actor.set(1, speed);
            actor.set(0, newType);
            actor.set(this.xSlot, spawnX);
            actor.set(this.ySlot, spawnY);
            actor.set(2, fall);
            actor.set(6, actorHeight);
            this.items.addElement(actor);
        }

        /**
         * Actors in state 0 move; any other state is an animation counter that counts up each
         * frame.
         */
        public void updateActorStates() {
            for (int i = 0; i < this.items.size(); i++) {
                Scene.Counters actor = (Scene.Counters) this.items.elementAt(i);
                int state = actor.get(7);
                if (state == 0) {
                    // Idle actors fall by their stored fall speed and move by their speed at spawn
                    // divided by scrollDiv; with the scroll shift of updateActors they drift by the
                    // difference, so braking lets them slide ahead of the runner.
                    actor.add(this.xSlot, actor.get(1) / this.scrollDiv);
                    actor.add(this.ySlot, actor.get(2));
                } else {
                    // A collected pickup starts at 1 in checkHits and moves to 2 through 11 over
                    // ten frames; when the read state is 10 it jumps to 100, and updateActors
                    // removes it on the next frame.
                    actor.add(7, 1);
                    if (state == 10) {
                        actor.set(7, 100);
                    }
                }
            }
        }

        /**
         * Pickups (types 10 and 11) are drawn as icons, and every other actor is drawn as a
         * character with an image placed above it by its stored height.
         */
        public void drawActors(Graphics g) {
            int playerX = this.table.get(this.xSlot);
            for (int i = 0; i < this.items.size(); i++) {
                Scene.Counters actor = (Scene.Counters) this.items.elementAt(i);
                int itemType = actor.get(4);
                int actorType = actor.get(0);
                int x = actor.get(this.xSlot);
                int y = actor.get(this.ySlot);
                int state = actor.get(7);
                switch (itemType) {
                    case 10:
                    case 11:
                        int mode = itemType == 10 ? 0 : 1;
                        // Collected pickups advance their limitSlot counter each frame, which
                        // drawIcon takes as its last argument.
                        if (state != 0) {
                            actor.add(this.limitSlot, 1);
                        }
                        GameUtil.drawIcon(g, x, y, mode, 33, actor.get(this.limitSlot));
                        break;
                    default:
                        // The character faces frame 0 when it is left of the runner and frame 1
                        // otherwise.
                        int face = x < playerX ? 0 : 1;
                        GraphicsHelper.drawImageById(g, 8, 7, x, (y - actor.get(6)) + 8, 33);
                        GameUtil.drawChar(g, actorType, 24, face, x, y);
                        break;
                }
            }
        }

        /**
         * Returns true on the first contact with a non-pickup actor; pickups are collected along
         * the way without stopping the loop.
         */
        private boolean checkHits(Graphics g) {
            int px = this.table.get(this.xSlot);
            int py = this.table.get(this.ySlot);
            for (int i = 0; i < this.items.size(); i++) {
                Scene.Counters actor = (Scene.Counters) this.items.elementAt(i);
                // Actors already in an animation state are skipped, so a pickup counts only once.
                if (actor.get(7) <= 0) {
                    int itemType = actor.get(4);
                    int x = actor.get(this.xSlot);
                    int y = actor.get(this.ySlot);
                    // Hits use an axis-aligned box of half-size hitRangeX by hitRangeY around the
                    // player rather than a distance check.
                    if (Math.abs(px - x) <= this.hitRangeX && Math.abs(py - y) <= this.hitRangeY) {
                        // Type 10 adds to heightSlot and type 11 to depthSlot, which drawPhase
                        // later reads as the coin and egg counts.
                        switch (itemType) {
                            case 10:
                            case 11:
                                actor.set(7, 1);
                                if (itemType == 10) {
                                    this.table.add(this.heightSlot, 1);
                                    GameUtil.playSound(17, false);
                                    resetPhase();
                                    break;
                                } else {
                                    this.table.add(this.depthSlot, 1);
                                    GameUtil.playSound(24, false);
                                    resetPhase();
                                    break;
                                }
                            default:
                                // Saves the midpoint of the contact, raised 10 pixels, so drawHud
                                // can show the hit marker there.
                                this.table.set(this.balanceSlot, (px + x) / 2);
                                this.table.set(this.lengthSlot, ((py + y) / 2) - 10);
                                GameUtil.setPendingId(1000);
                                GameUtil.playSound(29, false);
                                return true;
                        }
                    }
                }
            }
            return false;
        }

        /**
         * Draws the result phase in flags[1]; the score is recomputed every frame from
         * computeScore.
         */
        private void drawPhase(Graphics g) {
            int score = computeScore(true);
            int coins = this.table.get(this.heightSlot);
            int eggs = this.table.get(this.depthSlot);
            int character = this.table.get(0);
            switch (flags[1]) {
                // The bar phase advances flags[3] each frame until drawBar reports it is done.
                case 0:
                    drawSky(g);
                    drawGround(g);
                    drawActors(g);
                    drawHud(g);
                    if (drawBar(g, flags[3]++, character)) {
                        setFlags(-1, 1000, 0, 0);
                    }
                    GameCanvas.tickFrame();
                    break;
                // After the fly-in the results menu opens with option 1 selected; a score of at
                // least 1000 with this page's game count at 10 or less first sets the count to 11,
                // saves it, and shows phase 1500 instead.
                case 1000:
                    drawSky(g);
                    drawGround(g);
                    drawActors(g);
                    drawPlayer(g);
                    drawHud(g);
                    if (animateFlyIn(g)) {
                        setFlags(-1, 2000, 0, 1);
                        if (score >= 1000 && GameUtil.SaveData.gameCounts[this.pageCount] <= 10) {
                            GameUtil.SaveData.gameCounts[this.pageCount] = 11;
                            GameUtil.SaveData.saveGameCounts();
                            setFlags(-1, 1500, 0, 1);
                        }
                        finishLevel();
                        break;
                    }
                    break;
                // Stays here until key 131 moves the state on to the results menu.
                case 1500:
                    drawSky(g);
                    drawNightOpened(g);
                    GameCanvas.tickFrame();
                    break;
                // flags[3] here is the menu selection that setState changes.
                case 2000:
                    drawSky(g);
                    drawGround(g);
                    MenuScreen.drawResultsPanel(g, this.pageCount, score, coins, eggs, this.table.get(this.levelSlot), flags[3]);
                    GameCanvas.tickFrame();
                    break;
            }
        }

        /**
         * Adds the run's score to saved counter 10; night rounds are counted only in night mode
         * when the chosen level is 0.
         */
        private void finishLevel() {
            GameUtil.SaveData.addCount(10, computeScore(true));
            if (GameUtil.SaveData.nightMode == 1 && this.table.get(this.levelSlot) == 0) {
                Scene.nightRounds++;
                // Scene.nightRounds is only incremented here and never reset, so once it reaches 3 the item is
                // used on every later qualifying finish.
                if (Scene.nightRounds >= 3) {
                    MissionScreen.completeTask(10);
                }
            }
        }

        /**
         * Saves the best record for this page using the current score, coin count and egg count.
         */
        private void saveScore(int page) {
            updateBest(page, computeScore(true), this.table.get(this.heightSlot), this.table.get(this.depthSlot));
        }

        /**
         * Draws the hit marker, the optional player box and the score; the gauge is left out in
         * picker demo mode.
         */
        private void drawHud(Graphics g) {
            int x = this.table.get(this.balanceSlot);
            int y = this.table.get(this.lengthSlot);
            // The marker shows only while both coordinates are non-zero, and it is cleared once
            // the value returned by adding to limitSlot passes 5.
            if (x != 0 && y != 0) {
                GraphicsHelper.drawImageById(g, 3, 14, x, y, 3);
                if (this.table.add(this.limitSlot, 1) > 5) {
                    this.table.set(this.balanceSlot, 0);
                    this.table.set(this.lengthSlot, 0);
                }
            }
            // When newSlot is 1, a box is drawn around the runner in every state before the result
            // phases.
            switch (this.table.get(this.newSlot)) {
                case 1:
                    if (flags[0] < 3000) {
                        drawBox(g, this.table.get(this.xSlot), this.table.get(this.ySlot), true, 15);
                        break;
                    }
                    break;
            }
            if (!GameUtil.isPickerDemo()) {
                drawGauge(g);
            }
            drawScore(g, true, this.pageCount);
        }

        /**
         * Draws the empty gauge, then redraws the filled frame clipped to a width of 70 * speed /
         * maxScroll pixels; for example, speed 40 with maxScroll 80 shows 35 pixels.
         */
        private void drawGauge(Graphics g) {
            int sx = GameUtil.screenWidth - 45;
            int sy = GameUtil.screenHeight - 17;
            // The clip is saved before drawing so it can be restored afterwards, because clipRect
            // only narrows the current clip.
            int[] oldClip = {g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight()};
            GraphicsHelper.drawImageCentered(g, 8, 6, sx, sy, 0, 24);
            // clip the filled frame to the current speed share
            g.clipRect(sx - 37, 0, ((70 * this.table.get(1)) / this.maxScroll), GameUtil.screenHeight);
            GraphicsHelper.drawImageCentered(g, 8, 6, sx, sy, 1, 24);
            g.setClip(oldClip[0], oldClip[1], oldClip[2], oldClip[3]);
        }
    }
