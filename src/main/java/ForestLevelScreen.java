/*
 * Runs one vertical jumping level as a frame-driven state machine: paint dispatches on
 * Scene.flags[0] through tutorial, choice, intro, live play, results and exit states, and setState
 * maps key codes onto the same states. During live play renderBoard runs updateCamera,
 * findHitPlatform, addPlatform, updatePlatforms, updatePlayer and checkCollisions in that order
 * each frame, then draws. The player, every platform and every pickup are Counters records: the
 * player lives in table, platforms in items and pickups in pickups. Scrolling shifts all three by
 * the same amount, so their positions stay relative to the screen. loadConfig must fill the tuning
 * fields before play, because jump speed, gravity, gap and scroll divisor are read from them every
 * frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ForestLevelScreen extends Scene {

    /**
     * Sequence number stamped into slot 19 of each new platform. initPlatforms resets it to 0, and
     * updatePlayer compares the stamp so each newly higher platform scores once.
     */
    private int spawnCounter = 0;
    /**
     * Config row 60. Indices 0 and 1 are the two jump speeds; getJumpSpeed uses indices 2 and 3
     * instead when the character equals code3.
     */
    private int[] jumpSpeeds;
    /**
     * Added to vertical speed on each airborne frame, and on each step of the trail preview.
     */
    private int gravity;
    /**
     * Passed to setScore when the player lands on a platform with a higher sequence number than
     * any reached before.
     */
    private int platformScore;
    /**
     * Base vertical distance between one generated platform and the next.
     */
    private int platformGap;
    private int trailScoreLimit;
    /**
     * Three values from row 65: a score threshold, a base roll and a score divisor, which together
     * decide whether addPlatform makes a moving platform.
     */
    private int[] platformChance;
    /**
     * Score divided by this gives the automatic scroll per frame in updateCamera, so zero here
     * would throw on division.
     */
    private int scoreDivisor;
    private int[] pickupBonus;
    /**
     * Live pickups. spawnPickups adds and prunes them, scrollBy moves them, checkCollisions marks
     * them and drawPickups animates them.
     */
    private Vector pickups;

    /**
     * Reads fixed rows 60 to 66 and 75 to 79 of the config table, keeping whole rows for the array
     * fields and one value for the rest, including the inherited coinChance, eggChance, focusIndex
     * and anchor.
     */
    public void loadConfig(int[][] c) {
        jumpSpeeds = GameUtil.rowAt(c, 60);
        gravity = GameUtil.firstValue(c, 61);
        platformScore = GameUtil.firstValue(c, 62);
        platformGap = GameUtil.firstValue(c, 63);
        trailScoreLimit = GameUtil.firstValue(c, 64);
        platformChance = GameUtil.rowAt(c, 65);
        scoreDivisor = GameUtil.firstValue(c, 66);
        coinChance = GameUtil.firstValue(c, 75);
        eggChance = GameUtil.firstValue(c, 76);
        focusIndex = GameUtil.firstValue(c, 77);
        anchor = GameUtil.firstValue(c, 78);
        pickupBonus = GameUtil.rowAt(c, 79);
    }

    /**
     * Stops steering, since updatePlayer changes slot 14 on every frame while pendingKey holds 142
     * or 145.
     */
    public void clearPendingKey() {
        pendingKey = 0;
    }
    /**
     * Each of these constants equals its own number. They serve as Counters slot indices and kind
     * values interchangeably with plain literals, so code10 and 10 address the same slot.
     */
    public final int code0 = 0;
    public final int code1 = 1;
    public final int code2 = 2;
    public final int code3 = 3;
    public final int code4 = 4;
    public final int code5 = 5;
    public final int code6 = 6;
    public final int code7 = 7;
    public final int code8 = 8;
    public final int code9 = 9;
    public final int code10 = 10;
    public final int code11 = 11;
    public final int code12 = 12;
    public final int code13 = 13;
    public final int code14 = 14;
    public final int code15 = 15;
    public final int code16 = 16;
    public final int code17 = 17;
    public final int code18 = 18;
    public final int code19 = 19;
    /**
     * Direction key held during live play, either 142 or 145, or 0 for none. setState sets it, and
     * onKey and clearPendingKey clear it.
     */
    int pendingKey = 0;
    /**
     * Accumulated tutorial jump offsets: index 0 is vertical and index 1 is horizontal. drawIntro
     * reallocates it whenever the phase is below 8.
     */
    int[] jumpOffset;
    /**
     * Cloud positions relative to the screen's horizontal centre and bottom edge. drawScenery
     * draws them only in mode 1.
     */
    int[][] cloudOffsets;
    int[][] birdOffsets;

    /**
     * Stores the page and state in the inherited pageCount and caseIndex. pageCount later selects
     * which saved counts and results panel this level uses.
     */
    public ForestLevelScreen(int page, int state) {
        cloudOffsets = new int[][]{
            {-101, -224}, {-111, -190}, {-76, -127}, {-113, -82},
            {77, -292}, {106, -226}, {84, -187}, {110, -108}
        };
        birdOffsets = new int[][]{
            {-75, -112}, {-46, -112}, {-85, -84}
        };
        pageCount = page;
        caseIndex = state;
    }

    public void paint(Graphics g) {
        switch (Scene.flags[0]) {
            case 0:
                {
					// States 0 and 100 both rebuild the level. State 0 then shows the tutorial in
					// state 200, while 100, reached by replaying, skips straight to 400.
					startGame();
                    setFlags(200, 0, 0, 0);
                }
                break;

            case 100: //场景初始化
                {
					startGame();
                    setFlags(400, 0, 0, 0);
                }
                break;

            case 200:
                drawBackground(g);
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawPlayer(g);
                drawHud(g);

                // The tutorial loops until setState sets flags[2] to 1 after key 8.
                if (Scene.flags[2] == 0) {
                    drawMenu(g, pageCount);
                    // The post-increment makes flags[3] a frame counter that drives the tutorial
                    // animation.
                    drawIntro(g, Scene.flags[3]++);
                    GameCanvas.tickFrame();
                } else {
                    setFlags(400, 0, 0, 0);
                    initSlots();
                }
                break;

            case 400:
                initSlots();
                // flags[2] starts at 40 here and is passed to drawChoice decremented once per
                // frame in state 500.
                setFlags(500, 0, 40, 0);
                break;

            // Live play is frozen in this state because renderBoard isn't called. Nothing moves
            // until key 190 puts the state back to 2000.
            case 444:
                g.setColor(0);
                g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
                GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
                GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
                GameCanvas.tickFrame();
                break;

            case 500: //update
                {
                    drawBackground(g);
                    drawScenery(g, table.get(charSlot), table.get(modeSlot));
                    drawPlatforms(g);
                    drawPlayer(g);
                    drawHud(g);

                    int result = drawChoice(g, Scene.flags[1], Scene.flags[2]--, Scene.flags[3] != 0);
                    // drawChoice returns a negative value while undecided. A result of 100
                    // continues without storing, and any other value is stored in levelSlot.
                    if (result >= 0) {
                        if (result != 100) {
                            table.set(levelSlot, result);
                        }
                        setFlags(1000, 0, 0, 0);
                    }
                    GameCanvas.tickFrame();
                }
                break;

            case 1000:
                drawBackground(g);
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawPlatforms(g);
                drawPlayer(g);
                drawHud(g);

                // Once animateIntro reports completion, live play starts in state 2000.
                if (animateIntro(g)) {
                    setFlags(2000, 0, 0, 0);
                }
                GameCanvas.tickFrame();
                break;

            case 2000:
                drawBackground(g);
                renderBoard(g);
                GameCanvas.tickFrame();
                // Falling more than 20 pixels below the screen ends the round, using the same
                // margin that prunes platforms.
                if (isBelowScreen()) {
                    setFlags(3000, 0, 0, 0);
					GameUtil.setPendingId(1000);
                }
                break;

            case 3000: //完成
                runStage(g);
                break;

            case 10000: //再玩
                {
                    // Saves first, then state 100 rebuilds the level through startGame without the
                    // tutorial.
                    saveScore(pageCount);
                    setFlags(100, 0, 0, 0);
                }
                break;

            case 20000: //返回
                saveScore(pageCount);
                MenuScreen.showPicker();
                break;

            case 30000: //返回菜单
                drawBackground(g);
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawHud(g);
				// paintPauseMenu returning false resumes live play in state 2000.
				if (!MenuScreen.paintPauseMenu(g)) {
                    setFlags(2000, -1, -1, -1);
                }
                break;

            case 40000:
                saveScore(pageCount);
                MenuScreen.showEggHouse();
                break;

            default:
                break;
        }
    }

    /**
     * Routes each key code by the current state. Keys arriving in states with no case here are
     * ignored.
     */
    public void setState(int keyCode) {
        switch (Scene.flags[0]) {
            case 200: // 提示按键
                // Key 8 only ends the tutorial while flags[2] is still 0, so repeated presses have
                // no further effect.
                if (keyCode == 8 && Scene.flags[2] == 0) {
                    Scene.flags[2] = 1;
                }
                break;

            case 444:
                switch (keyCode) {
                    case 190:
                        Scene.flags[0] = 2000;
                        break;
                    default:
                        break;
                }
                break;

            case 500: //update
                setFlag(keyCode);
                break;

            case 2000: //按键
                switch (keyCode) {
                    case 8:
                        // Saves the score before opening the menu in state 30000, and resets the
                        // sound player.
                        saveScore(pageCount);
                        setFlags(30000, -1, -1, -1);
                        GameCanvas.instance.soundPlayer.reset();
                        break;

                    // Sets steering: 142 makes updatePlayer subtract 2 from slot 14 on each frame,
                    // and 145 adds 2.
                    case 142:
                        pendingKey = 142;
                        break;

                    case 145:
                        pendingKey = 145;
                        break;

                    case 190:
                        Scene.flags[0] = 444;
                        break;

                    default:
                        break;
                }
                break;

            case 3000: //菜单按键
                // Results substate 1500 waits only for key 131, which moves on to the results
                // panel in substate 2000.
                if (Scene.flags[1] == 1500) {
                    if (keyCode == 131) {
                        setFlags(-1, 2000, -1, -1);
                    }
                } else if (Scene.flags[1] == 2000) {
                    switch (keyCode) {
                        case 8:
                        case 131:
                            GameUtil.playSound(0, false);
                            // flags[3] is the highlighted entry: 0 opens state 40000, 1 replays
                            // through 10000 and 2 returns through 20000.
                            if (Scene.flags[3] == 0) {
                                setFlags(40000, 0, 0, -1);
                            } else if (Scene.flags[3] == 1) {
                                setFlags(10000, 0, 0, -1);
                            } else if (Scene.flags[3] == 2) {
                                setFlags(20000, 0, 0, -1);
                            }
                            break;

                        case 142:
                        case 145:
                            GameUtil.playSound(18, false);
                            // Key 142 steps the selection by -1 and 145 by +1, through wrapIndex
                            // with a count of 3 to match the three confirm branches.
                            Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], keyCode == 142 ? -1 : 1, 3);
                            break;

                        default:
                            break;
                    }
                }
                break;

            case 30000://主页触碰菜单
                MenuScreen.onPauseMenuKey(keyCode);
                break;

            default:
                break;
        }
    }

    /**
     * Clears pendingKey whatever the code, so steering stops after this call.
     */
    public void onKey(int keyCode) {
        pendingKey = 0;
    }

    /**
     * Scrolling comes first so collision and spawning use this frame's screen positions. The
     * landing test runs before updatePlatforms moves platforms, and its result is handed to
     * updatePlayer.
     */
    public void renderBoard(Graphics g) {
        updateCamera();
        Counters landing = findHitPlatform();
        addPlatform();
        updatePlatforms();
        updatePlayer(landing);
        checkCollisions();

        // Picker-demo mode skips the scenery layer here.
        if (!GameUtil.isPickerDemo()) {
            drawScenery(g, table.get(charSlot), table.get(modeSlot));
        }

        drawPlatforms(g);
        drawPlayer(g);

        // The jump trail preview uses the player's position and the pending horizontal step in
        // slot 14, and is drawn only while the score stays under trailScoreLimit.
        int score = computeScore(true);
        if (score < trailScoreLimit) {
            drawTrail(g, table.get(xSlot), table.get(ySlot), table.get(14));
        }

        drawHud(g);
    }

    public void drawIntro(Graphics g, int tick) {
        // The animation cycles through 30 phases of two ticks each, so it repeats every 60 ticks.
        // Phases 0 to 7 stand still, 8 to 19 jump and 20 to 29 show tip text.
        int phase = tick / 2 % 30;
        int baseY = GameUtil.screenHeight / 2 - 5;

        // Drawing is limited to a 150 by 95 box around the centre, and resetClip restores the full
        // screen at the end.
        g.setClip(GameUtil.screenWidth / 2 - 75, baseY - 50, 150, 95);

        if (phase < 8) {
            GraphicsHelper.drawImageById(g, 7, 5, GameUtil.screenWidth / 2 - 10, baseY + 35, 3);
            GraphicsHelper.drawImageById(g, 7, 6, GameUtil.screenWidth / 2 + 40, baseY - 5, 3);
            drawTrail(g, GameUtil.screenWidth / 2 - 10, baseY + 30, phase > 1 ? phase - 1 : 0);
            GameUtil.drawChar(g, 0, 0, 0, GameUtil.screenWidth / 2 - 10, baseY + 30);
            GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, baseY - 40, 142, false);
            GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, baseY - 40, 145, phase > 0);
            // A fresh zeroed array on every standing phase makes each loop's jump start from the
            // launch spot.
            jumpOffset = new int[2];
        } else if (phase < 20) {
            GraphicsHelper.drawImageById(g, 7, 5, GameUtil.screenWidth / 2 - 10, baseY + 35, 3);
            GraphicsHelper.drawImageById(g, 7, 6, GameUtil.screenWidth / 2 + 40, baseY - 5, 3);
            if (phase < 17) {
                // The step shrinks by 2 per phase and is applied on each of the phase's two ticks.
                // Phases 8 to 16 add -10, -8, … +6, twice each, for -36 vertically, while the
                // horizontal offset gains 54. The character ends near the second image.
                jumpOffset[0] += -20 + (phase - 3) * 2;
                jumpOffset[1] += 3;
                GameUtil.drawChar(g, 0, 22, 0, GameUtil.screenWidth / 2 - 10 + jumpOffset[1], baseY + 30 + jumpOffset[0]);
            } else {
                GameUtil.drawChar(g, 0, 0, 0, GameUtil.screenWidth / 2 - 10 + jumpOffset[1], baseY + 30 + jumpOffset[0]);
            }
            GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, baseY - 40, 142, false);
            GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, baseY - 40, 145, false);
        } else {
            // The two key frames alternate highlight every 10 frames, prompting both steering
            // keys.
            GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, baseY - 40, 142, GameUtil.frameCounter % 20 / 10 == 0);
            GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 30, baseY - 40, 145, GameUtil.frameCounter % 20 / 10 == 1);
            GraphicsHelper.drawText(g, GameUtil.getTipText(12), GameUtil.screenWidth / 2 - 15, GameUtil.screenHeight / 2 - 40, 6, 0);
            GraphicsHelper.drawText(g, GameUtil.getTipText(13), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 - 10, 6, 0);
            GraphicsHelper.drawText(g, GameUtil.getTipText(14), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 + 20, 6, 0);
        }

        GraphicsHelper.resetClip(g);
    }
	public void startGame() {
        // initPlatforms needs items to exist, since it adds the first three platforms. Each later
        // addPlatform call builds upward from the last one and returns false once a platform is
        // above the top, so the loop fills the screen.
        resetPhase();
        items = new Vector();
        pickups = new Vector();
        initPlatforms();
        for (int i = 0; i < GameUtil.screenHeight / 10; i++) {
            addPlatform();
        }
        setCounter(table, modeSlot);
        // newSlot copies the mode value that setCounter left in modeSlot. drawPlayer and drawHud
        // read it.
        table.set(newSlot, table.get(modeSlot));
        reset();
    }

    public void drawBackground(Graphics g) {
        int mode = table.get(modeSlot);
        // Mode 1 uses a dark sky and, through shift, the next image id of each background pair.
        // Other modes use the light sky.
        int skyColor = mode == 1 ? 0x313D64 : 0xFFE8A1;
        int tileRow = mode == 1 ? 11 : code10;
        int shift = mode == 1 ? 1 : 0;

        GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, skyColor);
        GraphicsHelper.drawImageById(g, 6, 6 + shift, GameUtil.screenWidth / 2 + 85, GameUtil.screenHeight / 2 - 77, 3);
        GraphicsHelper.drawImageById(g, 6, 6 + shift, GameUtil.screenWidth / 2 - 85, GameUtil.screenHeight / 2 + 18, 3);
        GraphicsHelper.drawImageById(g, 6, 8 + shift, GameUtil.screenWidth / 2 - 100, GameUtil.screenHeight / 2 - 121, 3);
        GraphicsHelper.drawImageById(g, 6, 8 + shift, GameUtil.screenWidth / 2 + 76, GameUtil.screenHeight / 2 - 43, 3);
        GraphicsHelper.drawImageById(g, 6, 8 + shift, GameUtil.screenWidth / 2 + 90, GameUtil.screenHeight / 2 + 90, 3);

        // Ground tiles are 176 pixels wide, and one extra column covers any remainder. A width of
        // 240 gives 2 columns spanning 352 pixels.
        for (int column = 0; column < 1 + GameUtil.screenWidth / 176; column++) {
            GraphicsHelper.drawImageSafe(g, 7, tileRow, column * 176, GameUtil.screenHeight, 36, 0);
        }
    }

    /**
     * offset is the total scroll accumulated in charSlot, so the base image sinks off the bottom
     * as the player climbs, and the tile column repeats to look endless.
     */
    public void drawScenery(Graphics g, int offset, int mode) {
        Image baseImage;
        Image tileImage;

        if (mode == 0) {
            baseImage = GraphicsHelper.getImage(7, 1, 0);
            tileImage = GraphicsHelper.getImage(7, 2, 0);
        } else {
            baseImage = GraphicsHelper.getScaledImage(7, 1, -4, 100);
            tileImage = GraphicsHelper.getScaledImage(7, 2, -4, 100);
        }

        int baseY = GameUtil.screenHeight + offset;
        int tileHeight = tileImage.getHeight();

        if (mode == 1) {
            for (int index = 0; index < cloudOffsets.length; index++) {
                // Each cloud flips its frame on its own period of 15 plus its index, so the clouds
                // don't blink in step.
                int frame = (10 + GameUtil.frameCounter) % (15 + index) % 2 == 0 ? 1 : 0;
                GraphicsHelper.drawImageCentered(g, 7, 0, GameUtil.screenWidth / 2 + cloudOffsets[index][0], GameUtil.screenHeight + cloudOffsets[index][1], frame, 7);
            }

            for (int index = 0; index < birdOffsets.length; index++) {
                int frame = (10 + GameUtil.frameCounter) % (15 + index) % 2 == 0 ? 3 : 2;
                // Birds jitter by a fresh randomInt(2, false) on each axis every frame.
                GraphicsHelper.drawImageCentered(
                    g, 7, 0,
                    GameUtil.screenWidth / 2 + birdOffsets[index][0] + GameUtil.randomInt(2, false),
                    GameUtil.screenHeight + birdOffsets[index][1] + GameUtil.randomInt(2, false),
                    frame, 7
                );
            }
        } else {
            GraphicsHelper.drawImageCentered(g, 6, 2, GameUtil.screenWidth - 40, 40, GameUtil.frameCounter % 10 % 2, 50);
        }

        // The base image is only drawn while its anchor is less than 50 pixels below the screen
        // bottom.
        if (baseY < GameUtil.screenHeight + 50) {
            GraphicsHelper.drawImageAligned(g, baseImage, GameUtil.screenWidth / 2 + 7, baseY, 33);
        }

        for (int index = 0; index < GameUtil.screenHeight / tileHeight + 2; index++) {
            // The modulo wraps the tile column. With a tile height of 40 and an offset of 100,
            // (100 - 32) % 40 is 28, so tiles sit at the bottom plus 28, then 12 above the bottom,
            // and so on upward.
            int y = GameUtil.screenHeight - index * tileHeight + (offset - 32) % tileHeight;
            GraphicsHelper.drawImageAligned(g, tileImage, GameUtil.screenWidth / 2 + 15, y, 33);

            // frameOffset's result minus 1 gives the frame, and a negative frame skips drawing
            // that decoration.
            int leftFrame = GameUtil.frameOffset((GameUtil.frameCounter + index * 5) / 5 % 4) - 1;
            int rightFrame = GameUtil.frameOffset((GameUtil.frameCounter + index * 5) / 7 % 4) - 1;

            if (mode == 1) {
                if (leftFrame >= 0) {
                    GraphicsHelper.drawScaledImageSafe(g, 7, 12, GameUtil.screenWidth / 2 - 44, y - 50, 3, leftFrame, 100);
                }
                if (rightFrame >= 0) {
                    GraphicsHelper.drawScaledImageSafe(g, 7, 13, GameUtil.screenWidth / 2 + 47, y - 18, 3, rightFrame, 100);
                }
            }
        }
    }

    /**
     * When the player is above mid-screen, the shift pulls the player back to the middle.
     * Otherwise the shift is the score-based auto scroll. With a height of 320 and the player at y
     * 100, the shift is 60. With the player at y 200, a score of 500 and a divisor of 250, the
     * shift is 2. Slot 7 is added either way.
     */
    private void updateCamera() {
        int playerY = table.get(ySlot);
        int autoScroll = computeScore(true) / scoreDivisor;
        int shift = (GameUtil.screenHeight / 2 - playerY) > 0 ? (GameUtil.screenHeight / 2 - playerY) : autoScroll;

        shift += table.get(7);
        if (shift > 0) {
            // charSlot accumulates total scroll, which drawScenery uses as its offset.
            table.add(charSlot, shift);
            table.add(ySlot, shift);
            scrollBy(shift);
        }
    }

    /**
     * Takes the y of the platform being created, so new pickups appear just above it.
     */
    private void spawnPickups(int y) {
        for (int index = 0; index < pickups.size(); index++) {
            Counters pickup = (Counters) pickups.elementAt(index);
            int timer = pickup.get(code12);

            // Pickups are removed once they fall 10 pixels below the screen or their collection
            // timer has reached 100.
            if (pickup.get(ySlot) > GameUtil.screenHeight + 10 || timer == 100) {
                pickups.removeElementAt(index);
                index--;
            }
        }

        // Kind 10 is rolled with coinChance and kind code11 with eggChance, both through canAfford
        // with pickupBonus. Both may spawn at the same height.
        if (canAfford(0, coinChance, pickupBonus)) {
            addPickup(10, y);
        }
        if (canAfford(1, eggChance, pickupBonus)) {
            addPickup(code11, y);
        }
    }

    /**
     * Platforms and pickups shift by the same delta as the player, keeping everything in the same
     * relative positions.
     */
    private void scrollBy(int delta) {
        for (int index = 0; index < items.size(); index++) {
            ((Counters) items.elementAt(index)).add(ySlot, delta);
        }
        for (int index = 0; index < pickups.size(); index++) {
            ((Counters) pickups.elementAt(index)).add(ySlot, delta);
        }
    }

    private void drawPickups(Graphics g) {
        for (int index = 0; index < pickups.size(); index++) {
            Counters pickup = (Counters) pickups.elementAt(index);
            int kind = pickup.get(code9);
            int pickupX = pickup.get(xSlot);
            int pickupY = pickup.get(ySlot);
            int timer = pickup.get(code12);
            // Kind code10 draws frame 0 and every other kind frame 1.
            int frame = kind == code10 ? 0 : 1;

            // After collection, limitSlot grows by one on each draw and is passed to drawIcon.
            if (timer != 0) {
                pickup.add(limitSlot, 1);
            }

            GameUtil.drawIcon(g, pickupX, pickupY, frame, 33, pickup.get(limitSlot));

            // The timer counts up from 1 on each draw after collection. When it reads 10 it jumps
            // to 100, which spawnPickups treats as finished and removes, about ten draws after
            // pickup.
            if (timer > 0) {
                pickup.add(code12, 1);
                if (timer == 10) {
                    pickup.set(code12, 100);
                }
            }
        }
    }

    /**
     * Only pickups whose timer is still 0 can be hit. Setting it to 1 stops a pickup from counting
     * twice.
     */
    private void checkCollisions() {
        int playerX = table.get(xSlot);
        int playerY = table.get(ySlot);

        for (int index = 0; index < pickups.size(); index++) {
            Counters pickup = (Counters) pickups.elementAt(index);
            if (pickup.get(code12) == 0 && collides(playerX, playerY, pickup)) {
                pickup.set(code12, 1);
                // Kind code10 increments heightSlot and other kinds increment depthSlot. runStage
                // reads these two as coins and eggs.
                if (pickup.get(code9) == code10) {
                    table.add(heightSlot, 1);
                    GameUtil.playSound(17, false);
                    resetPhase();
                } else {
                    table.add(depthSlot, 1);
                    GameUtil.playSound(24, false);
                    resetPhase();
                }
            }
        }
    }

    /**
     * Point-in-box test centred on the pickup with inclusive edges. With a width of 25 at x 120,
     * 25/2 is 12, so x from 108 to 132 hits.
     */
    private boolean collides(int x, int y, Counters pickup) {
        int pickupX = pickup.get(xSlot);
        int pickupY = pickup.get(ySlot);
        int width = pickup.get(3);
        int height = pickup.get(code13);

        return x >= pickupX - width / 2 && x <= pickupX + width / 2
            && y >= pickupY - height / 2 && y <= pickupY + height / 2;
    }

    private void addPickup(int kind, int y) {
        Counters pickup = new Counters();
        pickup.set(code9, kind);
        pickup.set(ySlot, y);
        // Horizontal placement is random around the screen centre. Width and height are fixed at
        // 25 for the hit box.
        pickup.set(xSlot, GameUtil.screenWidth / 2 + GameUtil.randomInt(80, false));
        pickup.set(3, 25);
        pickup.set(code13, 25);
        pickups.addElement(pickup);
    }

    /**
     * Three starting platforms sit at mid-height: left, right, then centre. The centre one ends up
     * last in items, so addPlatform builds upward from it.
     */
    private void initPlatforms() {
        int[] xs = new int[]{
            GameUtil.screenWidth / 2 - 55,
            GameUtil.screenWidth / 2 + 55,
            GameUtil.screenWidth / 2
        };
        int index = 0;

        while (index < 3) {
            Counters platform = new Counters();
            platform.set(code10, 6);
            platform.set(code9, 0);
            platform.set(xSlot, xs[index]);
            platform.set(ySlot, GameUtil.screenHeight / 2);
            platform.set(3, 55);
            items.addElement(platform);
            index++;
        }

        // Replaces the player record outright, so nothing from a previous round survives. Slot 16
        // starts at -2.
        table = new Counters();
        table.set(code10, GameUtil.SaveData.selectedChar);
        table.set(xSlot, GameUtil.screenWidth / 2);
        table.set(ySlot, GameUtil.screenHeight / 2);
        table.set(16, -2);
        spawnCounter = 0;
    }

    //游戏玩家行为
    private void updatePlayer(Counters platform) {
        // Slot code11 counts frames on every call.
        table.add(code11, 1);
        int landedFrames = table.get(16);

        // Steering accumulates in slot 14 while a key is held. The value only becomes horizontal
        // velocity at the next bounce, when it moves into slot 2 and slot 14 resets to 0.
        if (pendingKey == 142) {
            table.add(14, -2);
        } else if (pendingKey == 145) {
            table.add(14, 2);
        }

        if (platform != null) {
            // The platform stood on is kept in table.next for drawPlatforms' dip effect.
            table.next = platform;
            int platformKind = platform.get(code9);
            table.set(8, 0);
            int platformNumber = platform.get(19);
            // Slot 19 holds the highest platform number reached, so landing again on the same or a
            // lower platform adds no score.
            if (platformNumber > table.get(19)) {
                table.set(19, platformNumber);
                setScore(platformScore);
            }

            table.set(ySlot, platform.get(ySlot));
            table.set(2, platform.get(2));
            table.set(code9, platform.get(code9));
            // Slot 16 reads -1 on the landing frame and 0 on the next, and findHitPlatform finds
            // the same platform again because the player sits on it with non-negative speed. It
            // reads 1 on the third frame, when the jump speed is applied. Kinds 2 and 5 use the
            // second jump speed.
            if (landedFrames > 0) {
                if (platformKind != 2 && platformKind != 5) {
                    table.set(1, getJumpSpeed(0));
                } else {
                    table.set(1, getJumpSpeed(1));
                }
                table.set(2, table.get(14));
                table.set(14, 0);
            }
        } else {
            table.next = null;
            // The position moves by the old speed before gravity is added.
            table.add(ySlot, table.get(1));
            table.add(1, gravity);
        }

        int vx = table.get(2);
        table.add(xSlot, vx);

        // Slot 15 is the index findHitPlatform stored, which is -1 when airborne. Slot 16
        // therefore counts frames spent standing and is -1 in the air.
        if (table.get(15) >= 0) {
            table.add(16, 1);
        } else {
            table.set(16, -1);
        }

        int oldDir = table.get(17);
        int newDir = 0;

        // Slot 17 becomes 0 when moving right and 1 when moving left. Slot 18 counts frames since
        // the direction last changed.
        if (vx > 0) {
            newDir = table.set(17, 0);
        }
        if (vx < 0) {
            newDir = table.set(17, 1);
        }
        if (oldDir != newDir) {
            table.set(18, 0);
        } else {
            table.add(18, 1);
        }

        table.set(0, table.get(ySlot));
        // Slot 8 is reset on landing, so this sound plays once per jump, on the second rising
        // frame.
        if (table.get(1) < 0 && table.add(8, 1) == 2) {
            GameUtil.playSound(10, false);
        }
    }

    private void drawPlayer(Graphics g) {
        int x = table.get(xSlot);
        int y = table.get(ySlot) + 2;
        int player = table.get(code10);
        int landedFrames = table.get(16);
        int dir = table.get(17);
        int state = table.get(18);

        // Pose by standing frames: airborne is -1, the crouch poses are 0 and 1 with effect images
        // spreading outward, and the jump frame is 2. Later frames choose a pose from slot 18,
        // with newSlot 3 picking an alternate pose.
        switch (landedFrames) {
            case -1:
                GameUtil.drawChar(g, player, 22, dir, x, y);
                break;
            case 0:
                GameUtil.drawChar(g, player, 4, dir, x, y + 1);
                GraphicsHelper.drawImageCentered(g, 4, 13, x - 5, y, 0, 13);
                GraphicsHelper.drawImageCentered(g, 4, 13, x + 5, y, 3, 13);
                break;
            case 1:
                GameUtil.drawChar(g, player, 3, dir, x, y + 2);
                GraphicsHelper.drawImageCentered(g, 4, 13, x - 10, y, 1, 13);
                GraphicsHelper.drawImageCentered(g, 4, 13, x + 10, y, 4, 13);
                break;
            default:
                if (state == 0) {
                    GameUtil.drawChar(g, player, 1, dir, x, y);
                } else if (state == 1) {
                    GameUtil.drawChar(g, player, 0, dir, x, y);
                } else {
                    if (table.get(newSlot) == 3) {
                        GameUtil.drawChar(g, player, 20, dir, x, y);
                    } else {
                        GameUtil.drawChar(g, player, 2, dir, x, y);
                    }
                }
                if (landedFrames == 2) {
                    GraphicsHelper.drawImageCentered(g, 4, 13, x - 15, y, 1, 13);
                    GraphicsHelper.drawImageCentered(g, 4, 13, x + 15, y, 5, 13);
                }
                break;
        }
        // Pickups are drawn here, after the player, so they appear on top. Their collection timers
        // also advance on each call.
        drawPickups(g);
    }

    private int getJumpSpeed(int index) {
        if (table.get(code10) == code3) {
            return jumpSpeeds[2 + index];
        }
        return jumpSpeeds[index];
    }

    /**
     * Previews ten steps of a normal jump from the given point, adding the step horizontally and
     * the accumulating speed vertically. Frames alternate as i runs 0, 2, 4 and onward.
     */
    private void drawTrail(Graphics g, int x, int y, int step) {
        int speed = getJumpSpeed(0);
        for (int i = 0; i < 20; i += 2) {
            x += step;
            y += speed;
            if (i % 2 == 0) {
                GraphicsHelper.drawImageCentered(g, 7, 9, x, y, i % 4 / 2, 5);
            }
            speed += gravity;
        }
    }

    // 生成行为平台
    public boolean addPlatform() {
        int score = computeScore(true);
        Counters last = (Counters) items.lastElement();
        int lastY = last.get(ySlot);

        // Stops once the newest platform is above the top edge. This is what ends startGame's fill
        // loop.
        if (lastY < 0) {
            return false;
        }

        int y = lastY - platformGap + GameUtil.randomInt(10, true);
        if (!GameUtil.isPickerDemo()) {
            spawnPickups(y - 10);
        }

        // Both limits grow with score and are capped. At a score of 1500 the width limit is 75 and
        // the step limit is 8.
        int maxWidth = Math.min(80, 60 + score / 100);
        int maxStep = Math.min(10, 5 + score / 500);
        Counters platform = new Counters();
        platform.set(ySlot, y);

        int x = GameUtil.screenWidth / 2 + GameUtil.randomInt(maxWidth, false);
        int kind = 0;
        int roll = GameUtil.randomInt(1000, true);
        int kindRoll;
		// Moving kinds 3 to 5 are only possible above the threshold. Their odds are a base roll
		// plus score divided by the third value, compared with a roll from randomInt(1000, true).
		if (score > platformChance[0] && roll < platformChance[1] + score / platformChance[2]) {
            kindRoll = 3 + GameUtil.randomInt(3, true);
        } else {
            kindRoll = GameUtil.randomInt(3, true);
        }

        switch (kindRoll) {
            case 0:
            case 1:
            case 2:
                platform.set(code9, kindRoll);
                // Static kinds 0 to 2 use images 5 to 7, and moving kinds 3 to 5 use the same
                // images through kindRoll plus 2.
                platform.set(code10, kindRoll + 5);
                platform.set(xSlot, x);
                break;
            case 3:
            case 4:
            case 5:
                platform.set(code9, kindRoll);
                platform.set(code10, kindRoll + 2);
                platform.set(xSlot, x);
                // A moving platform gets a speed in slot 5, a swing range in slot 4 equal to
                // maxWidth, and a random start direction in slot 17.
                platform.set(5, 1 + GameUtil.randomInt(maxStep, true));
                platform.set(4, maxWidth);
                platform.set(17, GameUtil.randomInt(2, true));
                break;
            default:
                break;
        }

        // The hit width is the image width plus 6 pixels, which overlaps uses for landing.
        platform.set(3, GraphicsHelper.getImage(7, platform.get(code10), 0).getWidth() + 6);
        platform.set(19, spawnCounter++);
        // Picker-demo mode replaces all of this with a static platform 50 pixels above the last
        // one, alternating sides by the parity of the last platform's number.
        if (GameUtil.isPickerDemo()) {
            platform.set(code9, 0);
            platform.set(code10, 5);
            platform.set(5, 0);
            int side = ((Counters) items.lastElement()).get(19) % 2 == 1
                ? GameUtil.screenWidth / 2 + 40
                : GameUtil.screenWidth / 2 - 40;
            platform.set(xSlot, side);
            platform.set(ySlot, lastY - 50);
        }

        items.addElement(platform);
        return true;
    }

    private void updatePlatforms() {
        for (int index = 0; index < items.size(); index++) {
            Counters platform = (Counters) items.elementAt(index);
            // Platforms more than 20 pixels below the screen are dropped. index-- keeps the loop
            // from skipping the next element.
            if (platform.get(ySlot) > GameUtil.screenHeight + 20) {
                items.removeElement(platform);
                index--;
            }
        }

        for (int index = 0; index < items.size(); index++) {
            Counters platform = (Counters) items.elementAt(index);
            int kind = platform.get(code9);
            int x = platform.get(xSlot);
            int range = platform.get(4);
            int speed = platform.get(5);
            int dir = platform.get(17);

            switch (kind) {
                case code3:
                case code4:
                case code5:
                    // The direction flips when a platform goes past centre plus or minus range,
                    // but the move uses the direction read before the flip, so it takes one more
                    // step outward. With a centre of 120, a range of 60 and a speed of 4, x 182
                    // moves to 186, then turns back.
                    if (x > GameUtil.screenWidth / 2 + range) {
                        platform.set(17, 1);
                    }
                    if (x < GameUtil.screenWidth / 2 - range) {
                        platform.set(17, 0);
                    }

                    if (dir == 0) {
                        platform.add(xSlot, speed);
                    } else {
                        platform.add(xSlot, -speed);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    private void drawPlatforms(Graphics g) {
        int landedFrames = table.get(16);
        Counters standingOn = table.next;

        for (int index = 0; index < items.size(); index++) {
            Counters platform = (Counters) items.elementAt(index);
            int x = platform.get(xSlot);
            int y = platform.get(ySlot) + 7;
            int kind = platform.get(code10);
            int offset = 0;

            // The platform stood on dips by 2, then 3, then 1 pixel over standing frames 1 to 3.
            if (platform.equals(standingOn)) {
                switch (landedFrames) {
                    case 1:
                        offset = code2;
                        break;
                    case code2:
                        offset = code3;
                        break;
                    case code3:
                        offset = 1;
                        break;
                    default:
                        break;
                }
            }

            switch (kind) {
                case code5:
                case code6:
                    GraphicsHelper.drawImageById(g, 7, kind, x, y + offset, 3);
                    break;
                case 7:
                    // Image 7 animates with the standing frame count only under the player, and
                    // shows frame 0 otherwise.
                    if (platform.equals(standingOn)) {
                        GraphicsHelper.drawImageCentered(g, 7, 7, x, 4 + y + offset, landedFrames, 26);
                    } else {
                        GraphicsHelper.drawImageCentered(g, 7, 7, x, 4 + y + offset, 0, 26);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only checked while falling or still. A platform hits when its y lies within the span the
     * player covers this frame. With y 150 and speed 8, a platform at 155 hits and one at 160
     * doesn't. The first match in items order wins, and its index goes to slot 15, or -1 when
     * there is no hit.
     */
    public Counters findHitPlatform() {
        int vy = table.get(1);
        int y = table.get(ySlot);

        if (vy >= 0) {
            for (int index = 0; index < items.size(); index++) {
                Counters platform = (Counters) items.elementAt(index);
                int platformY = platform.get(ySlot);
                if (platformY >= y && platformY <= y + vy && overlaps(table, platform)) {
                    table.set(15, index);
                    return platform;
                }
            }
        }

        table.set(15, -1);
        return null;
    }

    /**
     * a's x must lie strictly inside b's width, centred on b's x minus b's slot 2.
     */
    private boolean overlaps(Counters a, Counters b) {
        int aX = a.get(xSlot);
        int bX = b.get(xSlot) - b.get(2);
        int bWidth = b.get(3);

        return aX > bX - bWidth / 2 && aX < bX + bWidth / 2;
    }

    private boolean isBelowScreen() {
        if (table.get(ySlot) > GameUtil.screenHeight + 20) {
            return true;
        }
        return false;
    }

    /**
     * flags[1] steps through bar, fly-in, optional unlock notice in 1500, then results in 2000.
     * Entering results sets flags[3] to 1, which preselects the replay entry in setState.
     */
    private void runStage(Graphics g) {
        int score = computeScore(true);
        int coins = table.get(heightSlot);
        int eggs = table.get(depthSlot);
        int character = table.get(code10);

        drawBackground(g);

        switch (Scene.flags[1]) {
            case 0:
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawPickups(g);
                drawPlatforms(g);
                drawHud(g);

                if (drawBar(g, Scene.flags[3]++, character)) {
                    setFlags(-1, 1000, 0, 0);
                }
                GameCanvas.tickFrame();
                break;

            case 1000:
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawPickups(g);
                drawPlatforms(g);
                drawHud(g);

                if (animateFlyIn(g)) {
                    setFlags(-1, 2000, 0, 1);
                    // Raising the page's count to 11 makes this condition false afterwards, so the
                    // 1500 notice appears at most once per page. recordScore runs once, when the
                    // fly-in finishes.
                    if (score >= 1000 && GameUtil.SaveData.gameCounts[pageCount] <= 10) {
                        GameUtil.SaveData.gameCounts[pageCount] = 11;
                        GameUtil.SaveData.saveGameCounts();
                        setFlags(-1, 1500, 0, 1);
                    }
                    recordScore();
                }
                break;

            case 1500:
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawNightOpened(g);
                GameCanvas.tickFrame();
                break;

            case 2000:
                drawScenery(g, table.get(charSlot), table.get(modeSlot));
                drawPickups(g);
                MenuScreen.drawResultsPanel(g, pageCount, score, coins, eggs, table.get(levelSlot), Scene.flags[3]);
                GameCanvas.tickFrame();
                break;

            default:
                break;
        }
    }

    // 分数计分录入
    private void recordScore() {
        // Scene.nightRounds is shared by all levels. Once it reaches 3, every further qualifying
        // round also calls completeTask(10).
        GameUtil.SaveData.addCount(code10, computeScore(true));
        // 在该模式下等级为 0 的局数累计到 3 次时发放奖励
        if (GameUtil.SaveData.nightMode == 1 && table.get(levelSlot) == 0) {
            Scene.nightRounds++;
            if (Scene.nightRounds >= 3) {
                MissionScreen.completeTask(10);
            }
        }
    }

    /**
     * Called on every exit path: menu, replay, return and egg house. It passes score, heightSlot
     * and depthSlot to updateBest.
     */
    private void saveScore(int page) {
        updateBest(page, computeScore(true), table.get(heightSlot), table.get(depthSlot));
    }

    private void drawHud(Graphics g) {
        int markerX = table.get(balanceSlot);
        int markerY = table.get(lengthSlot);

        // A marker is shown while both coordinates are nonzero. It is cleared once the value add
        // returns for limitSlot exceeds 5.
        if (markerX != 0 && markerY != 0) {
            GraphicsHelper.drawImageById(g, 3, 14, markerX, markerY, 3);
            if (table.add(limitSlot, 1) > 5) {
                table.set(balanceSlot, 0);
                table.set(lengthSlot, 0);
            }
        }

        switch (table.get(newSlot)) {
            case 1:
                // The box around the player is drawn only before the results state.
                if (Scene.flags[0] < 3000) {
                    drawBox(g, table.get(xSlot), table.get(ySlot), true, 15);
                }
                break;
            default:
                break;
        }

        drawScore(g, true, pageCount);
    }
}
