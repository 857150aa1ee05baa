/*
 * Runs a game-selection menu built around eight panels. paint steps a state machine kept in
 * Scene.flags and draws, by state, the panel carousel with a self-playing demo of the selected
 * mini-game, the character grid, the unlock and purchase prompts, and a short countdown. After
 * that it points GameCanvas.nextState at the scene loadLevel built. Keys stored by setState wait
 * in pendingCommand until handleKey applies them at the end of the next paint, so each frame draws
 * first and then reacts to input. The demo methods drive the loaded scene through the shared phase
 * and frameTick fields. Progress lives in GameUtil.SaveData, where gameCounts gates panels,
 * charFlags gates characters and counts[0] holds the credits spent on unlocks.
 */
import javax.microedition.lcdui.Graphics;

public class MainFlowScreen extends Scene {
    /**
     * Slot indices into selection. Slot 0 is the panel and slot 1 the character; drawPurchase and
     * drawCountdown read the character through SECOND_SLOT.
     */
    public final int FIRST_SLOT = 0;
    public final int SECOND_SLOT = 1;

    /**
     * Slot 0 holds the panel index, 0 to 7, and slot 1 the character index, 0 to 9. When a key
     * changes them they are also written to save counts 7 and 8.
     */
    public Counters selection;
    /**
     * Last key stored by setState. paint hands it to handleKey once, after drawing, and then
     * clears it to 0, so at most one key is handled per frame and 0 matches no key case.
     */
    int pendingCommand;

    /**
     * Centres of the five grid columns, 33 scaled units apart around the screen centre; character
     * i sits in column i % 5. The values are computed once, when the screen is built, from the
     * screen size at that moment.
     */
    int[] columnX = {
        GameUtil.screenWidth / 2 - GameUtil.midScaleY(66),
        GameUtil.screenWidth / 2 - GameUtil.midScaleY(33),
        GameUtil.screenWidth / 2,
        GameUtil.screenWidth / 2 + GameUtil.midScaleY(33),
        GameUtil.screenWidth / 2 + GameUtil.midScaleY(66)
    };

    /**
     * Rows 0 and 1 hold the character grid, with character i in row i / 5, and row 2 anchors the
     * description text. For example character 7 sits at columnX[2], rowY[1], the centre of the
     * second row.
     */
    int[] rowY = {GameUtil.screenHeight / 2 - GameUtil.midScaleX(60), GameUtil.screenHeight / 2 - GameUtil.midScaleX(10), GameUtil.screenHeight / 2 + GameUtil.midScaleX(35)};

    /**
     * Position records for the characters, built lazily by drawChoicePhase and dropped in state
     * 20000, so the grid is rebuilt on the next visit. Each record holds a current position and a
     * target position.
     */
    Counters[] itemStates;
    /**
     * Frame counter shared by the running demo and by the badge and lock animations in drawPanel.
     * It is reset to 0 when the panel changes or a demo starts.
     */
    private int frameTick;
    /**
     * Panel drawn last by drawPanel, kept so that a change of panel can be detected.
     */
    private int panelIndex = 0;
    /**
     * Demo step. 0 means the panel's scene must be reset and 100 means the demo is running.
     * Setting it back to 0 (on a panel change, a mode change or menu entry) restarts the demo on
     * the next frame.
     */
    private int phase = 0;
    /**
     * Peas demo data captured at each landing: the current x, the x of the next platform, the x of
     * the one after it, and the last steering key.
     */
    int[] sliderValues;
    /**
     * Key indicator shown beside the demo window. Index 1 holds the key code to show and index 2
     * the number of frames it stays lit; see queueEffect and drawEffect.
     */
    int[] effectSlots = new int[3];

    public MainFlowScreen() {
    }

    /**
     * Replaces the selection record with a new one, discarding the chosen panel and character.
     */
    public void resetState() {
        selection = new Counters();
    }

    /**
     * Drives the screen's state machine from Scene.flags[0]. The setup states (0, 10, 10000,
     * 20000) only switch state; the others draw a frame.
     */
    public void paint(Graphics g) {
        switch (Scene.flags[0]) {
            case 0:
                GraphicsHelper.clearCaches();
                selection = new Counters();
                // Starts from the saved panel and keeps the highest index up to it that is open.
                // For example, saved panel 5 with gameCounts {10,10,3,10,0,0,...} leaves slot 0 at
                // 3. If no index qualifies, the slot keeps the new record's value.
                int lastPanel = GameUtil.SaveData.getCount(7);
                int lastChar = GameUtil.SaveData.getCount(8);
                for (int k = 0; k < lastPanel + 1; k++) {
                    if (GameUtil.SaveData.gameCounts[k] >= 10) {
                        selection.set(0, k);
                    }
                }

                // Same scan for characters, but only flag value 1 qualifies, so a character marked
                // 2 by a purchase is not picked here.
                for (int k = 0; k < lastChar + 1; k++) {
                    if (GameUtil.SaveData.charFlags[k] == 1) {
                        selection.set(1, k);
                    }
                }
                setFlags(10, 0, 0, 0);
                break;

            // State 10 enters the menu. It restarts the demo, selects panel 0 and builds panel 0's
            // scene only if none exists, so an existing one is reused.
            case 10:
                GraphicsHelper.clearCaches();
                phase = 0;
                selection.set(0, 0);
                if (GameCanvas.instance.brakeScreen == null) loadLevel(0);
                setFlags(100, 0, 0, 0);
                break;

            // The menu, character grid, fishing cost, countdown and unlock prompt states each draw
            // the backdrop first, then their own layer, then tick the canvas frame.
            case 100:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                drawHeader(g);
                GameCanvas.tickFrame();
                break;

            case 1000:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                drawCharacterChoice(g);
                GameCanvas.tickFrame();
                break;

            case 1100:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                drawFishingCost(g);
                GameCanvas.tickFrame();
                break;

            case 2000:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                drawCountdown(g);
                GameCanvas.tickFrame();
                break;

            case 3000:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                drawUnlockPrompt(g);
                GameCanvas.tickFrame();
                break;

            // Reached by key 190 in the menu. It sets the canvas's next state to 1000 and this
            // screen's state to 3000.
            case 10000:
                GraphicsHelper.clearCaches();
                GameCanvas.nextState = 1000;
                setFlags(3000, 0, 0, 0);
                GameUtil.playSound(0, false);
                break;

            // State 20000 follows the countdown. It hands off to the loaded game and drops the
            // grid records so they are rebuilt next time.
            case 20000:
                loadProgress();
                itemStates = null;
                GraphicsHelper.clearCaches();
                break;

        }
        // Keys are applied after drawing, so any state change a key makes shows from the next
        // paint.
        handleKey(pendingCommand);
        pendingCommand = 0;
    }

    /**
     * Stores a key only while the canvas is ready for frames. loadLevel clears frameReady, so keys
     * pressed while it is false are dropped, not queued.
     */
    public void setState(int keyCode) {
        if (GameCanvas.instance.frameReady) {
            pendingCommand = keyCode;
        }
    }

    /**
     * Routes the key to the handler for the current top-level state. The setup states 0, 10, 10000
     * and 20000 take no keys, and state 2000 passes keys to a handler that does nothing.
     */
    public void handleKey(int keyCode) {
        if (!GameCanvas.instance.frameReady) {
            return;
        }
        switch (Scene.flags[0]) {
            case 100:
                handleMenuKey(keyCode);
                break;
            case 1000:
                handleChoiceKey(keyCode);
                break;
            case 1100:
                handleFishingCostKey(keyCode);
                break;
            case 2000:
                handleNoop(keyCode);
                break;
            case 3000:
                handleUnlockKey(keyCode);
                break;
        }
    }
    public void onKey(int keyCode) {
    }

    /**
     * Resets the state flags and points the canvas's next state at the caseIndex of the first
     * pending scene, which is the one loadLevel added. It then saves the chosen character in
     * selectedChar.
     */
    private void loadProgress() {
        selection.get(0);
        setFlags(0, 0, 0, 0);
        GameCanvas.nextState = ((Scene) GameCanvas.instance.pendingScreens.elementAt(0)).caseIndex;
        GameUtil.SaveData.selectedChar = selection.get(1);
    }

    /**
     * Uses saveData.selectedChar, which the confirm handler sets to the chosen character just before
     * the countdown.
     */
    private void markUnlocked() {
        int idx = GameUtil.SaveData.selectedChar;
        // Flag value 1 makes the character available in the grid and lets state 0's scan pick it.
        GameUtil.SaveData.charFlags[idx] = 1;
        GameUtil.SaveData.saveCharFlags();
    }

    /**
     * Draws the shared top of the menu: the menu row, the eight panel slots, the coin and egg
     * totals, the demo window and the soft-key icons. The slots sit 50 scaled units above centre
     * and the window 50 below.
     */
    private void drawHeader(Graphics g) {
        int panelIdx = selection.get(0);
        GameCanvas.instance.startScreen.drawMenuRow(g, 54, 0, 4, GameUtil.screenWidth - 45, 20, false, true);

        drawSlots(g, panelIdx, GameUtil.screenHeight / 2 - GameUtil.midScaleX(50));

        int coins = GameUtil.SaveData.getCount(0);
        // The second total includes points held in GameScreen3.overflowCount that are not yet saved.
        int eggs = GameUtil.SaveData.getCount(1) + GameScreen3.overflowCount;

        // Coins go on the left and eggs on the right, both 85 scaled units above centre. Each
        // number starts 15 pixels right of its icon.
        GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - 74, GameUtil.screenHeight / 2 - GameUtil.midScaleX(85), 0, 3, 0);
        GameUtil.drawNumber(g, coins, GameUtil.screenWidth / 2 - 59, GameUtil.screenHeight / 2 - GameUtil.midScaleX(85), 6, 3, false);

        GameUtil.drawIcon(g, GameUtil.screenWidth / 2 + 20, GameUtil.screenHeight / 2 - GameUtil.midScaleX(85), 1, 3, 0);
        GameUtil.drawNumber(g, eggs, GameUtil.screenWidth / 2 + 35,  GameUtil.screenHeight / 2 - GameUtil.midScaleX(85), 6, 3, false);

        drawPanel(g, panelIdx, GameUtil.screenHeight / 2 + GameUtil.midScaleX(50));

        // In sub-states 300 and 1000 only the right-hand icon is drawn; every other sub-state adds
        // the left one as well.
        if (Scene.flags[1] == 300 || Scene.flags[1] == 1000) {
            GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
        } else {
            GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
            GameUtil.drawSmallIcon(g, 18, GameUtil.screenHeight - GameUtil.midScaleX(20) + 11, 3);
        }

        // The best-score line is drawn only on screens taller than 290 pixels. The number is drawn
        // first, because its returned width places the label to its left: 12 pixels per unit of
        // that width, plus 15.
        if (GameUtil.screenHeight > 290) {
            int coinX = GameUtil.screenWidth / 2 + 80;
            int textWidth = GameUtil.drawNumber(g, GameUtil.SaveData.bestScores[panelIdx], coinX, GameUtil.screenHeight / 2 + GameUtil.midScaleX(100), 10, 3, false);
            GraphicsHelper.drawImageById(g, 3, 8, coinX - textWidth * 12 - 15, GameUtil.screenHeight / 2 + GameUtil.midScaleX(100), 3);
        }
    }

    /**
     * Builds the scene for one panel, reading the same data file for every panel. It first blocks
     * keys and empties pendingScreens, so after a successful call that list holds only the new
     * scene, which loadProgress reads. If the file cannot be read, it returns with keys still
     * blocked and the list empty.
     */
    void loadLevel(int levelIdx) {
        GameCanvas.instance.frameReady = false;
        GameCanvas.instance.pendingScreens.removeAllElements();

        byte[] raw = ResourceLoader.loadFile("/1561.txt");
        if (raw == null) return;

        int[][] data = ResourceLoader.parseIntMatrix(raw);
        // The panels form a ring of eight. Each case drops the scenes of both neighbours (index
        // minus one and index plus one, with 0 and 7 adjacent) and its own scene before System.gc.
        // A one-step menu move therefore frees the scene just left before the new one is
        // allocated. For example, case 0 drops the panel 7 and panel 1 scenes.
        switch (levelIdx) {
            case 0:
                if (GameCanvas.instance.fishingScreen != null) GameCanvas.instance.fishingScreen = null;
                if (GameCanvas.instance.floatingScreen != null) GameCanvas.instance.floatingScreen = null;
                GameCanvas.instance.brakeScreen = null;
                System.gc();
                GameCanvas.instance.brakeScreen = new PlayScreen(0, 40000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.brakeScreen);
                GameCanvas.instance.brakeScreen.readConfig(data);
                break;

            case 1:
                if (GameCanvas.instance.brakeScreen != null) GameCanvas.instance.brakeScreen = null;
                if (GameCanvas.instance.bubblesScreen != null) GameCanvas.instance.bubblesScreen = null;
                GameCanvas.instance.floatingScreen = null;
                System.gc();
                GameCanvas.instance.floatingScreen = new PlayScene(1, 10000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.floatingScreen);
                GameCanvas.instance.floatingScreen.loadConfig(data);
                break;

            case 2:
                if (GameCanvas.instance.floatingScreen != null) GameCanvas.instance.floatingScreen = null;
                if (GameCanvas.instance.peasScreen != null) GameCanvas.instance.peasScreen = null;
                GameCanvas.instance.bubblesScreen = null;
                System.gc();
                GameCanvas.instance.bubblesScreen = new GameScene2(2, 70000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.bubblesScreen);
                GameCanvas.instance.bubblesScreen.loadConfig(data);
                break;

            case 3:
                if (GameCanvas.instance.bubblesScreen != null) GameCanvas.instance.bubblesScreen = null;
                if (GameCanvas.instance.magnetsScreen != null) GameCanvas.instance.magnetsScreen = null;
                GameCanvas.instance.peasScreen = null;
                System.gc();
                GameCanvas.instance.peasScreen = new ForestLevelScreen(3, 20000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.peasScreen);
                GameCanvas.instance.peasScreen.loadConfig(data);
                break;

            case 4:
                if (GameCanvas.instance.peasScreen != null) GameCanvas.instance.peasScreen = null;
                if (GameCanvas.instance.danceScreen != null) GameCanvas.instance.danceScreen = null;
                GameCanvas.instance.magnetsScreen = null;
                System.gc();
                GameCanvas.instance.magnetsScreen = new GameScene(4, 50000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.magnetsScreen);
                // Panels 4 and 7 read the parsed matrix through loadTables, panel 0 through
                // readConfig and the rest through loadConfig; every panel receives the same
                // matrix.
                GameCanvas.instance.magnetsScreen.loadTables(data);
                break;

            case 5:
                if (GameCanvas.instance.magnetsScreen != null) GameCanvas.instance.magnetsScreen = null;
                if (GameCanvas.instance.surfScreen != null) GameCanvas.instance.surfScreen = null;
                GameCanvas.instance.danceScreen = null;
                System.gc();
                GameCanvas.instance.danceScreen = new GameScreen2(5, 60000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.danceScreen);
                GameCanvas.instance.danceScreen.loadConfig(data);
                break;

            case 6:
                if (GameCanvas.instance.danceScreen != null) GameCanvas.instance.danceScreen = null;
                if (GameCanvas.instance.fishingScreen != null) GameCanvas.instance.fishingScreen = null;
                GameCanvas.instance.surfScreen = null;
                System.gc();
                GameCanvas.instance.surfScreen = new GameScene3(6, 30000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.surfScreen);
                GameCanvas.instance.surfScreen.loadConfig(data);
                break;

            case 7:
                if (GameCanvas.instance.surfScreen != null) GameCanvas.instance.surfScreen = null;
                if (GameCanvas.instance.brakeScreen != null) GameCanvas.instance.brakeScreen = null;
                GameCanvas.instance.fishingScreen = null;
                System.gc();
                GameCanvas.instance.fishingScreen = new GameScreen(7, 80000);
                GameCanvas.instance.pendingScreens.addElement(GameCanvas.instance.fishingScreen);
                GameCanvas.instance.fishingScreen.loadTables(data);
                break;
        }
    }

    /**
     * Menu keys: 131 or 8 open the selected panel, 146 and 141 switch the mode, 142 and 145 step
     * through the panels, and 190 leaves the menu.
     */
    private void handleMenuKey(int keyCode) {
        int selectedChoice = selection.get(0);
        int mode = GameUtil.SaveData.nightMode;

        switch (keyCode) {
            case 131:
            case 8: {
                int unlockedCount = 0;
                // Mode 0 treats a panel as open at count 10 or more, mode 1 at 20 or more.
                byte gameCount = GameUtil.SaveData.gameCounts[selectedChoice];
                if (mode == 0) {
                    unlockedCount = (gameCount >= 10 ? 1 : 0);
                } else {
                    unlockedCount = (gameCount >= 20 ? 1 : 0);
                }

                // Counts between the thresholds mean drawSlots is still advancing the unlock
                // animation, so the key is ignored. In mode 1 only 0, 10 and 20 pass. For example,
                // count 10 in mode 1 is not open, so it goes on to state 3000, whose sub-state 0
                // then routes to the mode-1 message 300.
                if (mode == 0 && gameCount != 0 && gameCount < 10) {
                    return;
                }
                if (mode == 1 && gameCount != 0 && gameCount != 10 && gameCount != 20) {
                    return;
                }
                GameUtil.playSound(0, false);

                // An open panel goes to the character grid (1000), except panel 7, which first
                // shows its cost (1100). A closed panel goes to the unlock prompt (3000).
                if (unlockedCount != 0) {
                    phase = 0;
                    if (selectedChoice != 7) {
                        setFlags(1000, 0, 0, 0);
                        break;
                    }
                    setFlags(1100, 0, 0, 0);
                    break;
                }
                setFlags(3000, 0, 0, 0);
                break;
            }
            case 146:
                // The mode moves from 0 to 1 only on 146, and back from 1 to 0 only on 141.
                // Resetting phase restarts the demo so it is drawn again in the new mode.
                if (GameUtil.SaveData.nightMode == 0) {
                    GameUtil.playSound(0, false);
                    GameUtil.SaveData.nightMode = 1;
                    phase = 0;
                }
                break;

            case 141:
                if (GameUtil.SaveData.nightMode == 1) {
                    GameUtil.playSound(0, false);
                    GameUtil.SaveData.nightMode = 0;
                    phase = 0;
                }
                break;

            case 145:
            case 142: {
                // 142 steps back and 145 forward around the eight panels through wrapIndex. The
                // new panel's scene is loaded at once, which also blocks keys until the canvas is
                // ready again.
                int delta = (keyCode == 142) ? -1 : 1;
                int newChoice = GameUtil.wrapIndex(selectedChoice, delta, 8);
                int panel = selection.set(0, newChoice);
                // The value returned by set is saved as the last panel, which state 0 reads back.
                GameUtil.SaveData.setCount(7, panel);
                GameUtil.playSound(18, false);
                loadLevel(selection.get(0));
                break;
            }

            case 190:
                setFlags(10000, 0, 0, 0);
                break;
        }
    }

    /**
     * Draws the eight slots and advances any unlock animation. A slot whose count lies strictly
     * between the mode's thresholds gains one each frame, and the save is written when the count
     * reaches the threshold. For example, after a mode-0 unlock raises a count from 0 to 1, nine
     * frames bring it to 10 and save it.
     */
    private void drawSlots(Graphics g, int selectedChoice, int baseY) {
        int mode = GameUtil.SaveData.nightMode;
        GameUtil.drawDivider(g, 180, 50, baseY, 8179429);

        for (int i = 0; i < 8; i++) {
            byte gameCount = GameUtil.SaveData.gameCounts[i];
            // Slots are 21 pixels apart, starting 74 pixels left of centre, so slot 7 sits 73
            // pixels right of centre.
            int slotX = GameUtil.screenWidth / 2 - 74 + i * 21;

            // An open slot shows its own frame i; a closed slot shows frame 9.
            if (mode == 0) {
                if (gameCount >= 10) {
                    GraphicsHelper.drawImageCentered(g, 2, 13, slotX, baseY, i, 20);
                } else {
                    GraphicsHelper.drawImageCentered(g, 2, 13, slotX, baseY, 9, 20);
                }

                if (gameCount > 0 && gameCount < 10) {
                    // Only counts 1 to 5 draw the overlay, using frame count - 1 (0 to 4). Counts
                    // 6 to 9 only advance.
                    if (gameCount < 6) {
                        GraphicsHelper.drawImageCentered(g, 1, 11, slotX, baseY, gameCount % 10 - 1, 35);
                    }

                    int newCount = ++GameUtil.SaveData.gameCounts[i];
                    if (newCount == 10) {
                        GameUtil.SaveData.saveGameCounts();
                    }
                }
            } else {
                if (gameCount == 20) {
                    GraphicsHelper.drawImageCentered(g, 2, 20, slotX, baseY, i, 20);
                } else {
                    GraphicsHelper.drawImageCentered(g, 2, 20, slotX, baseY, 9, 20);
                }

                if (gameCount > 10 && gameCount < 20) {
                    // In mode 1, counts 11 to 15 map to overlay frames 0 to 4 through count % 10 -
                    // 1; for example 13 gives frame 2.
                    if (gameCount < 16) {
                        GraphicsHelper.drawImageCentered(g, 1, 11, slotX, baseY, gameCount % 10 - 1, 35);
                    }

                    int newCount = ++GameUtil.SaveData.gameCounts[i];
                    if (newCount == 20) {
                        GameUtil.SaveData.saveGameCounts();
                    }
                }
            }
        }

        // The selection marker is drawn only while the selected slot is not mid-animation. It
        // shows the slot's own frame when the slot is open in the current mode and frame 9
        // otherwise, and it bobs through frameOffset of frameCounter % 4.
        byte selectedCount = GameUtil.SaveData.gameCounts[selectedChoice];
        int selectedSlotX = GameUtil.screenWidth / 2 - 74 + selectedChoice * 21;

        if ((mode == 0 && (selectedCount == 0 || selectedCount >= 10))
                || (mode == 1 && (selectedCount <= 10 || selectedCount >= 20))) {
            int targetFrame = 9;
            if (mode == 0 && selectedCount >= 10) {
                targetFrame = selectedChoice;
            } else if (mode == 1 && selectedCount == 20) {
                targetFrame = selectedChoice;
            }

            GraphicsHelper.drawImageCentered(g, 2, 15, selectedSlotX, baseY, mode, 26);
            GraphicsHelper.drawImageCentered(g, 2, 14, selectedSlotX,
                    baseY + GameUtil.frameOffset(GameUtil.frameCounter % 4), targetFrame, 20);
        }

        // The pointer sits 20 below the slot in mode 0 and 20 above it in mode 1, switching
        // between two frames.
        if (mode == 0) {
            GraphicsHelper.drawImageCentered(g, 2, 18, selectedSlotX, baseY + 20, 2 + GameUtil.frameCounter % 2, 15);
        } else {
            GraphicsHelper.drawImageCentered(g, 2, 18, selectedSlotX, baseY - 20, GameUtil.frameCounter % 2, 15);
        }
    }

    /**
     * The cost comes from the results scene's priceTable for the current mode, so that scene must
     * be loaded; panel 7 builds it.
     */
    private void drawFishingCost(Graphics g) {
        drawHeader(g);
        switch (Scene.flags[1]) {
            case 0: {
                // Sub-state 0 shows the offer only while credits cover the price for the current
                // mode. Otherwise it switches to 1000, and the short-of-funds list is drawn from
                // then on.
                int cost = GameCanvas.instance.fishingScreen.priceTable[GameUtil.SaveData.nightMode];
                int credits = GameUtil.SaveData.getCount(0);
                String message = new StringBuffer().append("您剩余").append(credits)
                        .append("金币| 钓金蛋  需要").append(cost).append("金币").toString();

                if (credits >= cost) {
                    GameUtil.drawWrappedOptions(g, message, true, Scene.flags[3], 6, false);
                } else {
                    setFlags(-1, 1000, 0, 0);
                }
                break;
            }

            case 1000: {
                int cost = GameCanvas.instance.fishingScreen.priceTable[GameUtil.SaveData.nightMode];
                GameUtil.SaveData.getCount(0);
                String message = new StringBuffer().append("钓金蛋  需要").append(cost).append("金币|余额不足").toString();

                GameUtil.drawWrappedList(g, message, true, Scene.flags[3], 6, false);
                break;
            }
        }
    }

    /**
     * In sub-state 0, choosing the first option takes 100 credits when the panel is 7 and moves to
     * the character grid; the other option returns to the menu. Keys are taken only while credits
     * cover the price, checked again on each key.
     */
    private void handleFishingCostKey(int keyCode) {
        int panelIdx = selection.get(0);
        int credits = GameUtil.SaveData.getCount(0);

        switch (Scene.flags[1]) {
            case 0: {
                if (credits >= GameCanvas.instance.fishingScreen.priceTable[GameUtil.SaveData.nightMode]) {
                    // resolveCell returns the option to highlight, which is stored back in
                    // flags[3], and a second value that is 1 when the choice is made.
                    int[] nav = GameUtil.resolveCell(keyCode, Scene.flags[3], true);
                    Scene.flags[3] = nav[0];

                    if (nav[1] == 1) {
                        if (nav[0] == 0) {
                            if (panelIdx == 7) {
                                GameUtil.SaveData.counts[0] -= 100;
                            }
                            setFlags(1000, 0, 0, 0);
                        } else {
                            setFlags(100, 0, 0, 0);
                        }
                    }
                }
                break;
            }
            case 1000:
                GameCanvas.instance.eggHouseScreen.onKeyBuy(keyCode);
                break;
        }
    }

    /**
     * Sub-state 0 draws the grid, and 1000 draws the purchase screens chosen by flags[2].
     */
    private void drawCharacterChoice(Graphics g) {
        switch (Scene.flags[1]) {
            case 0:
                drawChoicePhase(g, 0, selection.get(1));
                break;
            case 1000:
                drawPurchase(g);
                break;
        }
    }

    private void handleChoiceKey(int keyCode) {
        switch (Scene.flags[1]) {
            case 0:
                handleConfirmOrCancel(keyCode);
                break;
            case 1000:
                handleConfirmKey(keyCode);
                break;
        }
    }

    /**
     * Handles keys on the character grid. Every key case ends at the bottom, where the index,
     * moved or not, is written to the selection and to save count 8.
     */
    private void handleConfirmOrCancel(int keyCode) {
        int panelIdx = selection.get(0);
        int charIdx = selection.get(1);

        switch (keyCode) {
            case 131:
            case 8: {
                GameUtil.playSound(0, false);
                // A flag above 0 means the character is available. Choosing it starts the
                // countdown and records it in saveData.selectedChar for markUnlocked.
                boolean unlocked = GameUtil.SaveData.charFlags[charIdx] > 0;

                if (unlocked) {
                    if (panelIdx == 7) {
                        GameUtil.SaveData.counts[0] += 100;
                    }

                    setFlags(2000, 0, 0, 0);
                    GameUtil.SaveData.selectedChar = charIdx;
                } else {
                    // A locked character is offered for 500 credits. With enough credits flags[2]
                    // becomes 1000, the offer; otherwise it becomes 2000, which drawPurchase turns
                    // into the short-of-funds message.
                    int purchaseState = GameUtil.SaveData.getCount(0) >= 500 ? 1000 : 2000;
                    setFlags(-1, 1000, purchaseState, 0);
                    GameUtil.playSound(0, false);
                }
                break;
            }
            case 141:
            case 146: {
                // 141 and 146 move five places, one grid row, wrapping over ten characters. 3 + 5
                // gives 8, 7 + 5 gives 12 % 10 = 2, and 2 - 5 + 10 gives 7; adding 10 keeps the
                // sum positive before the %.
                int delta = (keyCode == 141) ? -5 : 5;
                charIdx = (charIdx + delta + 10) % 10;
                GameUtil.playSound(18, false);
                break;
            }
            case 142:
            case 145: {
                // 142 and 145 step by one through wrapIndex over the same ten characters.
                int delta = (keyCode == 142) ? -1 : 1;
                charIdx = GameUtil.wrapIndex(charIdx, delta, 10);
                GameUtil.playSound(18, false);
                break;
            }
            case 190: {
                GameUtil.playSound(0, false);
                setFlags(100, 0, 0, 0);

                // Leaving from panel 7 returns the 100 credits taken when its cost was accepted in
                // handleFishingCostKey.
                if (panelIdx == 7) {
                    GameUtil.SaveData.counts[0] += 100;
                }
                break;
            }
        }

        selection.set(1, charIdx);
        GameUtil.SaveData.setCount(8, charIdx);
    }

    /**
     * flags[2] steps through the purchase. 1000 shows the offer with the credits left. 8000 spends
     * 500, marks the character as bought with flag 2 and saves both. 2000 forwards to the 9000
     * message, and 10000 plays a sound and returns to grid sub-state 0.
     */
    private void drawPurchase(Graphics g) {
        switch (Scene.flags[2]) {
            case 1000: {
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                String message = new StringBuffer().append("您现在剩余 ")
                        .append(GameUtil.SaveData.getCount(0))
                        .append("金币|")
                        .append(GameUtil.getTipText(88))
                        .toString();

                GameUtil.drawWrappedOptions(g, message, true, Scene.flags[3], 6, false);
                break;
            }

            case 2000:
                setFlags(-1, -1, 9000, -1);
                break;

            // 8000, like 2000 and 10000, draws nothing: it acts once and moves to the next step.
            case 8000:
                GameUtil.SaveData.addCount(0, -500);
                GameUtil.SaveData.saveCounts();

                GameUtil.SaveData.charFlags[selection.get(SECOND_SLOT)] = 2;
                GameUtil.SaveData.saveCharFlags();

                setFlags(-1, -1, 10000, -1);
                break;

            case 9000: {
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                String message = new StringBuffer().append("现在您剩余")
                        .append(GameUtil.SaveData.getCount(0))
                        .append("金币|")
                        .append(GameUtil.getTipText(89))
                        .toString();

                GameUtil.drawWrappedList(g, message, true, Scene.flags[3], 6, false);
                GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
                break;
            }

            case 10000:
                setFlags(-1, 0, 0, 0);
                GameUtil.playSound(0, false);
                break;
        }
    }

    /**
     * In the offer, 142 and 145 highlight option 0 or option 1. 131 confirms: option 0 buys (8000)
     * and any other option cancels (10000).
     */
    private void handleConfirmKey(int keyCode) {
        switch (Scene.flags[2]) {
            case 1000:
                switch (keyCode) {
                    case 131:
                        if (Scene.flags[3] == 0) {
                            setFlags(-1, -1, 8000, -1);
                        } else {
                            setFlags(-1, -1, 10000, -1);
                        }
                        break;

                    case 142:
                        Scene.flags[3] = 0;
                        GameUtil.playSound(18, false);
                        break;

                    case 145:
                        Scene.flags[3] = 1;
                        GameUtil.playSound(18, false);
                        break;
                }
                break;

            case 9000:
                GameCanvas.instance.eggHouseScreen.onKeyConfirm(keyCode);
                break;
        }
    }

    /**
     * Shows the chosen character large for 15 frames, counted in flags[3], then unlocks it and
     * moves to state 20000 to start the game.
     */
    private void drawCountdown(Graphics g) {
        // Phase 1 of drawChoicePhase pulls the chosen character to the middle and moves the others
        // aside.
        drawChoicePhase(g, 1, selection.get(SECOND_SLOT));
        Scene.flags[3]++;

        // flags[3] starts at 0 when state 2000 is entered, so the fifteenth call reaches 15 and
        // ends the countdown.
        if (Scene.flags[3] >= 15) {
            setFlags(20000, 0, 0, 0);
            markUnlocked();
        }
    }

    private void handleNoop(int keyCode) {
    }

    /**
     * Unlock prompt for a closed panel. Sub-state 0 only routes: mode 1 goes to message 300, mode
     * 0 with at least 500 credits goes to offer 100, and otherwise the short-of-funds list 1000 is
     * shown.
     */
    private void drawUnlockPrompt(Graphics g) {
        int credits = GameUtil.SaveData.getCount(0);
        String message = "", detail = "";

        drawHeader(g);

        switch (Scene.flags[1]) {
            case 0:
                if (GameUtil.SaveData.nightMode == 1) {
                    setFlags(-1, 300, 0, 0);
                } else if (credits >= 500) {
                    setFlags(-1, 100, 0, 0);
                } else {
                    setFlags(-1, 1000, 0, 0);
                }
                break;

            case 100: {
                String prompt = new StringBuffer().append("您现在剩余 ").append(credits)
                        .append(" 金币|打开游戏需要 ").append(500).append(" 金币").toString();

                GameUtil.drawWrappedOptions(g, prompt, true, Scene.flags[3], 6, false);
                break;
            }

            case 300:
                GameUtil.drawWrappedOptions(g,"超过1000分才能打开游戏|", true, -1, 3, false);
                break;

            case 1000: {
                String prompt = new StringBuffer().append("您现在剩余 ").append(credits)
                        .append(" 金币|打开游戏需要 ").append(500).append(" 金币").toString();

                GameUtil.drawWrappedList(g, prompt, true, Scene.flags[3], 6, false);
                break;
            }
        }
    }

    /**
     * Accepting the offer spends and saves 500 credits, then raises the panel's count. In mode 0
     * the count is 0 here, so it becomes 1 and drawSlots animates it up to 10. Declining just
     * returns to the menu.
     */
    private void handleUnlockKey(int keyCode) {
        int panelIdx = selection.get(0);

        switch (Scene.flags[1]) {
            case 100: {
                int[] nav = GameUtil.resolveCell(keyCode, Scene.flags[3], true);
                Scene.flags[3] = nav[0];

                if (nav[1] == 1) {
                    if (nav[0] == 0) {
                        GameUtil.SaveData.addCount(0, -500);
                        GameUtil.SaveData.saveCounts();
                        GameUtil.SaveData.gameCounts[panelIdx]++;
                        setFlags(100, 0, 0, 0);
                    } else {
                        setFlags(100, 0, 0, 0);
                    }
                }
                break;
            }

            case 300:
                // The mode-1 message closes only on key 190.
                if (keyCode == 190) {
                    setFlags(100, 0, 0, 0);
                }
                break;

            case 1000:
                GameCanvas.instance.eggHouseScreen.onKeyBuy(keyCode);
                break;
        }
    }

    /**
     * Draws the character grid, one cell per charFlags entry. Phase 0 lays the characters out on
     * the grid; phase 1 is the countdown layout. The parameter phase hides the field of the same
     * name inside this method.
     */
    private void drawChoicePhase(Graphics g, int phase, int selected) {
        // On first use each record starts at its own grid cell, so in phase 0 the grid appears
        // without sliding.
        if (itemStates == null) {
            itemStates = new Counters[GameUtil.SaveData.charFlags.length];
            for (int i = 0; i < itemStates.length; i++) {
                itemStates[i] = new Counters();
                itemStates[i].set(xSlot, columnX[i % 5]);
                itemStates[i].set(ySlot, rowY[i / 5]);
            }
        }

        if (phase == 0) {
            for (int i = 0; i < itemStates.length; i++) {
                itemStates[i].set(balanceSlot, columnX[i % 5]);
                itemStates[i].set(lengthSlot, rowY[i / 5]);
            }
        } else {
            // In phase 1 the selected character heads for the point between rows 0 and 1 at screen
            // centre. The others gather at one of two side points: indices up to 5 on the left,
            // the rest on the right.
            for (int i = 0; i < itemStates.length; i++) {
                if (i == selected) {
                    itemStates[i].set(balanceSlot, GameUtil.screenWidth / 2);
                    itemStates[i].set(lengthSlot, (rowY[0] + rowY[1]) / 2);
                } else if (i <= 5) {
                    itemStates[i].set(balanceSlot, (columnX[0] + columnX[1]) / 2);
                    itemStates[i].set(lengthSlot, (rowY[0] + rowY[1]) / 2);
                } else {
                    itemStates[i].set(balanceSlot, (columnX[3] + columnX[4]) / 2);
                    itemStates[i].set(lengthSlot, (rowY[0] + rowY[1]) / 2);
                }
            }
        }

        GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2, (rowY[1] + rowY[0]) / 2 - 10, GameUtil.midScaleY(170), rowY[1] - rowY[0] + 60, 7194591);
        GraphicsHelper.drawImageById(g, 2, 17, GameUtil.screenWidth / 2, rowY[0] - 45, 3);
        GraphicsHelper.drawImageById(g, 2, 17, GameUtil.screenWidth / 2, rowY[1] + 25, 3);

        for (int i = 0; i < itemStates.length; i++) {
            byte state = GameUtil.SaveData.charFlags[i];
            // Each frame moves the current position halfway to the target, so x = 100 heading for
            // 20 goes 60, 40, 30, 25, 22, 21, 20. The value set returns is used as the draw
            // position.
            int x = itemStates[i].set(xSlot, (itemStates[i].get(xSlot) + itemStates[i].get(balanceSlot)) / 2);
            int y = itemStates[i].set(ySlot, (itemStates[i].get(ySlot) + itemStates[i].get(lengthSlot)) / 2);
            // The selected cell cycles through frames 1 to 3; the other cells use frame 0.
            GraphicsHelper.drawImageCentered(g, 2, 3, x, y, (i == selected ? 1 + GameUtil.frameCounter % 3 : 0), 19);

            // A character with a flag above 0 draws its figure. The selected one uses a different
            // drawChar argument during the countdown (state 2000), and unselected ones are drawn
            // only in phase 0. Flags above 1 get an extra marker in state 1000. Flag 0 shows the
            // locked image in phase 0.
            if (state > 0) {
                if (selected == i) {
                    if (Scene.flags[0] == 2000) {
                        GameUtil.drawChar(g, i, 20, 0, x, y);
                    } else {
                        GameUtil.drawChar(g, i, 24, 0, x, y);
                    }
                } else if (selected != i && phase == 0) {
                    GameUtil.drawGlyph(g, i, 7, 0, x, y, 0, 100);
                }

                if (Scene.flags[0] == 1000 && state > 1) {
                    GraphicsHelper.drawImageCentered(g, 0, 19, x, y + 15, GameUtil.frameCounter % 3, 9);
                }
            } else if (phase == 0) {
                GraphicsHelper.drawImageById(g, 2, 19, x, y, 33);
            }

            if (phase == 0 && i == selected) {
                GameUtil.drawSlider(g, x - 5, y - 20 + GameUtil.frameCounter % 8, 0);
            }
        }

        GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2, rowY[2] + GameUtil.midScaleX(37) - 12 - 10, GameUtil.midScaleY(170), GameUtil.midScaleX(75) + 15, 16777215);
        // The description comes from text entry 30 plus the character index, wrapped to 120 scaled
        // units; its first line is drawn in a different colour from the rest.
        String[] lines = GameUtil.getDialogLines(30 + selected, GameUtil.midScaleY(120));

        for (int i = 0; i < lines.length; i++) {
            int y = rowY[2] + i * GameUtil.midScaleX(17);
            GraphicsHelper.drawText(g, lines[i], GameUtil.screenWidth / 2 - GameUtil.midScaleY(75) + 5, y - 20, 6, i == 0 ? 69477631 : 0);
        }

        GameCanvas.instance.startScreen.drawMenuRow(g, 54, 0, 4, GameUtil.screenWidth - 45, 20, false, true);
        if (phase == 1) {
            drawHint(g, selected);
        }

        // The soft-key icons are hidden during the countdown.
        if (Scene.flags[0] != 2000) {
            GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
            GameUtil.drawSmallIcon(g, 18, GameUtil.screenHeight - GameUtil.midScaleX(20) + 11, 3);
        }
    }

    /**
     * On screens taller than 220, picks dialog entry 25, 26, 27 or 28 for characters 1, 2, 7 and
     * 8; other characters get no entry.
     */
    private void drawHint(Graphics g, int character) {
        if (GameUtil.screenHeight > 220) {
            switch (character) {
                case 1: GameUtil.getDialogLines(25, 200); break;
                case 2: GameUtil.getDialogLines(26, 200); break;
                case 7: GameUtil.getDialogLines(27, 200); break;
                case 8: GameUtil.getDialogLines(28, 200); break;
            }
        }
    }

    /**
     * Draws the demo window for a panel, with its border, key indicator, title and animated
     * markers. A change of panel restarts the demo by zeroing frameTick and phase, and it also
     * clears selectedChar.
     */
    public void drawPanel(Graphics g, int index, int centerY) {
        if (index != panelIndex) {
            panelIndex = index;
            frameTick = 0;
            phase = 0;
            GameUtil.SaveData.selectedChar = 0;
        }

        int centerX = GameUtil.screenWidth / 2;
        int[] rect = null;
        // Screens wider than 187 get a 170 by 100 window and others a 160 by 90 window, both
        // centred on (centerX, centerY). For example, width 240 gives a left edge of 120 - 85 =
        // 35.
        if (GameUtil.screenWidth > 187) {
            rect = new int[]{centerX - 85, centerY - 50, 170, 100};
        } else {
            rect = new int[]{centerX - 80, centerY - 45, 160, 90};
        }

        g.setColor(100);
        GraphicsHelper.fillColorRect(g, rect[0], rect[1], rect[2], rect[3], GameUtil.SaveData.nightMode == 0 ? 16777215 : 0);
        GraphicsHelper.setWhite(g);
        // The demo scenes draw as if they filled the screen, so the clip keeps them inside the
        // window. The clip is restored before the border is drawn outside it.
        g.setClip(rect[0], rect[1], rect[2], rect[3]);

        // A demo runs only when its scene is loaded, which loadLevel does on each panel change.
        switch (index) {
            case 0:
                if (GameCanvas.instance.brakeScreen != null) drawBrakeDemo(g, centerX, centerY);
                break;
            case 1:
                if (GameCanvas.instance.floatingScreen != null) drawFloatingDemo(g, centerX, centerY);
                break;
            case 2:
                if (GameCanvas.instance.bubblesScreen != null) drawBubblesDemo(g, centerX, centerY);
                break;
            case 3:
                if (GameCanvas.instance.peasScreen != null) drawPeasDemo(g, centerX, centerY);
                break;
            case 4:
                if (GameCanvas.instance.magnetsScreen != null) drawMagnetsDemo(g, centerX, centerY);
                break;
            case 5:
                if (GameCanvas.instance.danceScreen != null) drawDanceDemo(g, centerX, centerY);
                break;
            case 6:
                if (GameCanvas.instance.surfScreen != null) drawSurfDemo(g, centerX, centerY);
                break;
            case 7:
                if (GameCanvas.instance.fishingScreen != null) drawFishingDemo(g, centerX, centerY);
                break;
        }

        g.setClip(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
        g.setColor(4091528);
        // Two outlines are drawn, 1 and 2 pixels outside the window.
        g.drawRect(rect[0] - 1, rect[1] - 1, rect[2] + 1, rect[3] + 1);
        g.setColor(4883877);
        g.drawRect(rect[0] - 2, rect[1] - 2, rect[2] + 3, rect[3] + 3);

        // drawEffect also counts down the indicator's lit time, so it must run once per frame.
        drawEffect(g, centerX + 50, centerY + 30);
        int labelY = centerY - 65;
        GraphicsHelper.drawImageById(g, 2, 16, GameUtil.screenWidth / 2, labelY, 3);
        GraphicsHelper.drawImageCentered(g, 0, 17, centerX, labelY - 3, index, 20);
        GraphicsHelper.drawImageCentered(g, 2, 3, GameUtil.screenWidth / 2 - 70, labelY, 0, 19);
        GraphicsHelper.drawImageCentered(g, 2, 3, GameUtil.screenWidth / 2 + 70, labelY, 0, 19);
        GraphicsHelper.drawImageCentered(g, 2, 11, GameUtil.screenWidth / 2 - 70, labelY - 13, GameUtil.frameCounter % 2, 25);
        int lockFrame = 0;
        // A panel with count 1 or more blinks between frames 3 and 4 on frameTick parity. A count
        // of 0 uses frame frameTick - 1 until it holds at 2 from tick 3.
        if (GameUtil.SaveData.gameCounts[index] >= 1) {
            lockFrame = frameTick % 2;
            GraphicsHelper.drawImageCentered(g, 2, 12, GameUtil.screenWidth / 2 + 70 - 16, labelY - 8, 3 + lockFrame, 30);
        } else {
            lockFrame = (frameTick < 3 ? frameTick - 1 : 2);
            if (frameTick == 0) {
                index = 4;
            }

            GraphicsHelper.drawImageCentered(g, 2, 12, GameUtil.screenWidth / 2 + 70 - 16, labelY - 8, lockFrame, 30);
        }

        // In mode 1, drawBadge animates from frameTick unless index is 7.
        if ((GameUtil.SaveData.nightMode == 1) & (index != 7)) {
            drawBadge(g,frameTick, GameUtil.screenWidth / 2 + 70, centerY - 35);
        }
    }

    /**
     * Animates by tick. Ticks 1 to 3 and 11 to 13 raise an image 2 pixels per step; ticks 4 to 7
     * and 14 to 17 keep raising it 1 pixel per step while the colour value falls; other ticks draw
     * nothing. Ticks below 10 use icon 0 and later ones icon 1. For tick 5 the colour is 250 - 2 *
     * 50 = 150 and the image sits 18 above y.
     */
    private void drawBadge(Graphics g, int tick, int x, int y) {
        int badgeType = 0;
        if (tick < 10) {
            badgeType = 0;
        } else {
            badgeType = 1;
        }

        switch (tick) {
            case 1:
            case 11:
                GameUtil.drawIcon(g, x, y, badgeType, 3, 0);
                GraphicsHelper.drawImageById(g, 3, 43, x, y - 10, 3);
                break;
            case 2:
            case 12:
                GameUtil.drawIcon(g, x, y, badgeType, 3, 0);
                GraphicsHelper.drawImageById(g, 3, 44, x, y - 12, 3);
                break;
            case 3:
            case 13:
                GameUtil.drawIcon(g, x, y, badgeType, 3, 0);
                GraphicsHelper.drawImageById(g, 3, 43, x, y - 14, 3);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 14:
            case 15:
            case 16:
            case 17:
                GameUtil.drawIcon(g, x, y, badgeType, 3, 0);
                g.setColor(250 - (tick - 3) * 50);
                GraphicsHelper.drawImageById(g, 3, 43, x, y - 16 - (tick % 10 - 3) * 1, 3);
                GraphicsHelper.setWhite(g);
        }

    }

    /**
     * Floating demo. Phase 0 resets the scene, shifts it by -20, clears the indicator and falls
     * through into phase 100 in the same frame.
     */
    private void drawFloatingDemo(Graphics g, int centerX, int centerY) {
        PlayScene floating = GameCanvas.instance.floatingScreen;
        switch (phase) {
            case 0:
                // With under 100000 free bytes the image caches are cleared before the reset; each
                // demo does the same.
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                floating.resetGame();
                floating.table.add(floating.ySlot, -20);
                frameTick = 0;
                queueEffect(146, 0);
                floating.table.set(10, 0);

                phase = 100;
            case 100:
                int offsetY = centerY - GameUtil.screenHeight / 2;
                floating.table.set(3, 100);
                g.translate(0, offsetY);
                GameCanvas.instance.floatingScreen.updateFrame(g);
                g.translate(0, -offsetY);
                int x = floating.table.get(xSlot);
                int y = floating.table.get(ySlot);
                // The script repeats every 100 ticks. In ticks 10-19, 30-39, 50-59 and 70-79 it
                // steers with 146, 145, 142 and 141, each only while its position test holds;
                // otherwise it idles. For frameTick 135, k is 35, so with x left of centre it
                // takes action 145 at thrustSpeeds[3].
                int k = frameTick % 100;
                if (k >= 10 && k < 20) {
                    if (y < GameUtil.screenHeight / 2) {
                        floating.currentAction = 146;
                        floating.table.set(5, floating.thrustSpeeds[1]);
                        queueEffect(146, 1);
                    } else {
                        floating.currentAction = 0;
                    }
                } else if (k >= 30 && k < 40) {
                    if (x < GameUtil.screenWidth / 2) {
                        floating.currentAction = 145;
                        floating.table.set(4, floating.thrustSpeeds[3]);
                        queueEffect(145, 1);
                    } else {
                        floating.currentAction = 0;
                    }
                } else if (k >= 50 && k < 60) {
                    if (x > GameUtil.screenWidth / 2 - 20) {
                        floating.currentAction = 142;
                        floating.table.set(4, -floating.thrustSpeeds[2]);
                        queueEffect(142, 1);
                    } else {
                        floating.currentAction = 0;
                    }
                } else if (k >= 70 && k < 80) {
                    if (y > GameUtil.screenHeight / 2) {
                        floating.currentAction = 141;
                        floating.table.set(5, -floating.thrustSpeeds[0]);
                        queueEffect(141, 1);
                    } else {
                        floating.currentAction = 0;
                    }
                }

                // Objects spawn at ticks 0, 20, 40 and 60 of each cycle.
                switch (k) {
                    case 0:
                        floating.spawnEntity(0, GameUtil.screenWidth, GameUtil.screenHeight / 2 - 35);
                        break;
                    case 20:
                        floating.spawnEntity(3, GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 - 60);
                        break;
                    case 40:
                        floating.spawnEntity(3, GameUtil.screenWidth / 2 + 20, GameUtil.screenHeight / 2 - 60);
                        break;
                    case 60:
                        floating.spawnEntity(0, GameUtil.screenWidth, GameUtil.screenHeight / 2 + 5);
                }

                frameTick++;
        }

    }

    /**
     * Bubbles demo on a 60-tick script. Lanes spawn at ticks 8-9 and 38-39. The figure turns at
     * 12, 23, 25, 27 and 29 and again 30 ticks later, and at 29 and 59 its height is reset to
     * mid-screen.
     */
    private void drawBubblesDemo(Graphics g, int centerX, int centerY) {
        GameScene2 bubbles = GameCanvas.instance.bubblesScreen;

        switch (phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                bubbles.initLevel();
                bubbles.table.set(ySlot, GameUtil.screenHeight / 2);
                frameTick = 0;
                queueEffect(131, 0);
                bubbles.table.set(3, 0);

                phase = 100;
            case 100:
                switch (frameTick % 60) {
                    case 8:
                        bubbles.spawnSpriteInLane(2);
                        break;
                    case 9:
                        bubbles.spawnSpriteInLane(1);
                        break;
                    case 12:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 23:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 25:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 27:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 29:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        bubbles.table.set(ySlot, GameUtil.screenHeight / 2);
                        break;
                    case 38:
                        bubbles.spawnSpriteInLane(0);
                        break;
                    case 39:
                        bubbles.spawnSpriteInLane(1);
                        break;
                    case 42:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 53:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 55:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 57:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        break;
                    case 59:
                        bubbles.turnAround();
                        queueEffect(131, 1);
                        bubbles.table.set(ySlot, GameUtil.screenHeight / 2);
                        break;
                    default:
                        break;
                }

                // The scene draws around mid-screen, so shifting by centerY - screenHeight / 2
                // moves it into the window. The shift is undone before anything else draws.
                int offsetY = centerY - GameUtil.screenHeight / 2;
                g.translate(0, offsetY);
                bubbles.paintFrame(g);
                g.translate(0, -offsetY);
                // Hits are checked after the frame is drawn.
                bubbles.checkHits();
                ++frameTick;
        }
    }

    /**
     * Peas demo: the scene plays itself while this code steers by moving table slot 14 toward a
     * share of the gap to the next platform.
     */
    private void drawPeasDemo(Graphics g, int centerX, int centerY) {
        Scene peas = GameCanvas.instance.peasScreen;
        switch (phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                GameCanvas.instance.peasScreen.startGame();
                frameTick = 0;
                queueEffect(0, 0);
                peas.table.set(10, 0);

                phase = 100;
            case 100:
                ++frameTick;
                int x = peas.table.get(xSlot);
                int n = peas.table.get(8);
                // On a landing, records this x and the x of the two items after index table[15],
                // then sets slot 14 to an eighth of the gap to the first of them. For example, x
                // 40 and next 80 give 5.
                if (GameCanvas.instance.peasScreen.findHitPlatform() != null) {
                    Counters next = (Counters) peas.items.elementAt(peas.table.get(15) + 1);
                    Counters afterNext = (Counters) peas.items.elementAt(peas.table.get(15) + 2);
                    sliderValues = new int[4];
                    this.sliderValues[0] = x;
                    this.sliderValues[1] = next.get(xSlot);
                    this.sliderValues[2] = afterNext.get(xSlot);
                    int t = (this.sliderValues[1] - this.sliderValues[0]) / 8;
                    peas.table.set(14, t);
                } else {
                    // Between landings this reads sliderValues from the latest landing. Once slot
                    // 8 exceeds 3, slot 14 moves by 2 toward an eighth of the following gap, up to
                    // twice per frame. For example, gap 120 - 80 gives 5, so a value of 1 reaches
                    // 5 in one frame.
                    int t = (sliderValues[2] - sliderValues[1]) / 8;

                    for (int i = 0; i < 2; ++i) {
                        int speed = peas.table.get(14);
                        if (n > 3 && speed < t) {
                            peas.table.add(14, 2);
                            sliderValues[3] = 145;
                            queueEffect(145, 1);
                        } else if (n > 3 && speed > t) {
                            peas.table.add(14, -2);
                            sliderValues[3] = 142;
                            queueEffect(142, 1);
                        }
                    }
                }

                // The board is shifted so the scene's own y lands on the window centre.
                int offsetY = centerY - GameCanvas.instance.peasScreen.table.get(ySlot);
                g.translate(0, offsetY);
                GameCanvas.instance.peasScreen.renderBoard(g);
                g.translate(0, -offsetY);
        }
    }

    /**
     * Magnets demo: when the nearest target is under 60 units away with the other polarity, the
     * demo flips its own polarity, clears slot 15 and shows key 131.
     */
    private void drawMagnetsDemo(Graphics g, int centerX, int centerY) {
        GameScene magnets = GameCanvas.instance.magnetsScreen;
        switch (phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                GameCanvas.instance.magnetsScreen.startLevel();
                frameTick = 0;
                queueEffect(131, 0);
                magnets.table.set(7, 0);

                phase = 100;
            case 100:
                Counters target = magnets.findNearestTarget();
                if (target != null) {
                    int polarity = magnets.table.get(4);
                    int targetPolarity = target.get(4);
                    int dist = distance(magnets.table.get(xSlot) - target.get(xSlot), magnets.table.get(ySlot) - target.get(ySlot));
                    if (dist < 60 && polarity != targetPolarity) {
                        magnets.table.set(4, polarity == 0 ? 1 : 0);
                        magnets.table.set(15, 0);
                        queueEffect(131, 1);
                    }
                }

                int offsetY = centerY - GameCanvas.instance.magnetsScreen.table.get(ySlot);
                g.translate(0, offsetY);
                GameCanvas.instance.magnetsScreen.updateFrame(g);
                g.translate(0, -offsetY);
                ++frameTick;
        }

    }

    /**
     * Brake demo on a 90-tick script: spawns at ticks 0 and 50, slot 8 on at 25 with the indicator
     * lit for 100 frames, and slot 8 off at 60.
     */
    private void drawBrakeDemo(Graphics g, int centerX, int centerY) {
        PlayScreen brake = GameCanvas.instance.brakeScreen;
        switch (this.phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                GameCanvas.instance.brakeScreen.initLevel();
                brake.table.set(1, brake.maxScroll);
                this.frameTick = 0;
                this.queueEffect(131, 0);
                brake.table.set(0, 0);

                this.phase = 100;
            case 100:
                switch (this.frameTick % 90) {
                    case 0:
                        brake.trySpawn(GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight - 100);
                        brake.trySpawn(GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight - 120);
                        break;
                    case 25:
                        brake.table.set(8, 1);
                        queueEffect(131, 100);
                        break;
                    case 50:
                        brake.trySpawn(GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight - 90);
                        brake.trySpawn(GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight - 100);
                        brake.trySpawn(GameUtil.screenWidth / 2 + 20, GameUtil.screenHeight - 110);
                        break;
                    case 60:
                        brake.table.set(8, 0);
                        queueEffect(131, 0);
                        break;
                    default:
                        break;
                }

                // The scene is aligned by its bottom edge. With screen height 320 and centerY 210
                // the offset is 60, so scene row 320 lands at 260, which is centerY + 50, the
                // lower edge of the wide window.
                int offsetY = GameUtil.screenHeight - (centerY + 50);
                g.translate(0, -offsetY);
                GameCanvas.instance.brakeScreen.drawFrame(g);
                g.translate(0, offsetY);
                ++this.frameTick;
        }

    }

    /**
     * Dance demo: each frame tries all three lanes and shows the key for the first one that
     * returns 0 or more, checked left, centre, then right.
     */
    private void drawDanceDemo(Graphics g, int centerX, int centerY) {
        GameScreen2 dance = GameCanvas.instance.danceScreen;
        switch (this.phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                dance.resetGame();
                this.frameTick = 0;
                this.queueEffect(0, 0);
                dance.table.set(dance.dancerKey, 0);
                this.phase = 100;
            case 100:
                int leftHit = dance.tryHit(0);
                int centreHit = dance.tryHit(1);
                int rightHit = dance.tryHit(2);
                if (leftHit >= 0) {
                    this.queueEffect(142, 1);
                } else if (centreHit >= 0) {
                    this.queueEffect(131, 1);
                } else if (rightHit >= 0) {
                    this.queueEffect(145, 1);
                }

                int offsetY = GameUtil.screenHeight - dance.table.get(ySlot) - 40;
                g.translate(0, -offsetY);
                dance.updateAndDraw(g);
                g.translate(0, offsetY);
                ++this.frameTick;
        }

    }

    /**
     * Surf demo on a 50-tick script: items spawn at ticks 1 and 21, direction 145 at 10 and 142 at
     * 30, each lit for 10 frames, and climbing stops at 20, 26, 40 and 46.
     */
    private void drawSurfDemo(Graphics g, int centerX, int centerY) {
        GameScene3 surf = GameCanvas.instance.surfScreen;
        switch (this.phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                GameCanvas.instance.surfScreen.initGame();
                surf.table.set(xSlot, GameUtil.screenWidth / 2 - 40);
                this.frameTick = 0;
                this.queueEffect(145, 0);
                surf.table.set(0, 0);

                this.phase = 100;
            case 100:
                switch (this.frameTick % 50) {
                    case 1:
                        surf.spawnItem(0, 0);
                        break;
                    case 10:
                        surf.setDirection(145);
                        this.queueEffect(145, 10);
                        break;
                    case 20:
                        surf.stopClimb();
                        break;
                    case 21:
                        surf.spawnItem(1, 0);
                        break;
                    case 26:
                        surf.stopClimb();
                        break;
                    case 30:
                        surf.setDirection(142);
                        this.queueEffect(142, 10);
                        break;
                    case 40:
                        surf.stopClimb();
                        break;
                    case 46:
                        surf.stopClimb();
                        break;
                    default:
                        break;
                }
        }

        // Drawing and the tick counter come after the switch, so they run whatever the phase.
        int offsetY = centerY - surf.table.get(ySlot) + 30;
        g.translate(0, offsetY);
        surf.updateFrame(g);
        g.translate(0, -offsetY);
        ++this.frameTick;
    }

    /**
     * Fishing demo: follows the scene's own phase. At 200, a bite in the first entry's window
     * moves it to 300, and 600 sets it back to 0, so the round loops.
     */
    private void drawFishingDemo(Graphics g, int centerX, int centerY) {
        GameScreen fishing = GameCanvas.instance.fishingScreen;
        Counters entry = fishing.firstEntry();
        switch (this.phase) {
            case 0:
                if (freeMemory() < 100000L) {
                    GraphicsHelper.clearCaches();
                }

                this.frameTick = 0;
                GameCanvas.instance.fishingScreen.resetRound();
                fishing.table.set(fishing.characterSlot, 0);
                this.phase = 100;
            case 100:
                int state = fishing.table.get(fishing.phase);
                ++this.frameTick;
                switch (state) {
                    case 0:
                        this.queueEffect(131, 0);
                        break;
                    case 200:
                        if (entry.get(fishing.biteWindow) == 1) {
                            this.queueEffect(131, 1);
                            fishing.setPhase(300);
                        }
                        break;
                    case 600:
                        fishing.setPhase(0);
                }

                int offsetY = centerY - GameCanvas.instance.fishingScreen.table.get(ySlot) + 40;
                // The scene is shifted 20 pixels left as well as vertically, and both shifts are
                // undone after drawing; the scene's state advances only after it is drawn.
                g.translate(-20, offsetY);
                GameCanvas.instance.fishingScreen.drawWorld(g);
                g.translate(20, -offsetY);
                GameCanvas.instance.fishingScreen.updateState();
        }

    }

    /**
     * A negative key keeps the current indicator and only resets its lit time. The duration counts
     * frames, so 0 shows the key unlit at once.
     */
    private void queueEffect(int keyCode, int duration) {
        if (keyCode >= 0) {
            this.effectSlots[1] = keyCode;
        }

        this.effectSlots[2] = duration;
    }

    /**
     * Nothing is drawn until a key above 0 has been queued. The lit time drops by one on every
     * call and keeps falling below zero, which still reads as unlit.
     */
    private void drawEffect(Graphics g, int x, int y) {
        if (this.effectSlots[1] > 0) {
            drawEffectFrame(g, x, y, this.effectSlots[1], this.effectSlots[2] > 0);
        }

        this.effectSlots[2]--;
    }

    /**
     * Maps keys 141, 146, 142, 145 and 131 to frames 0 to 4; any other code uses frame 0. Lit
     * frames are the same five shifted by 5 plus an overlay, so a lit 145 draws frame 8.
     */
    public void drawEffectFrame(Graphics g, int x, int y, int keyCode, boolean lit) {
        int frame = 0;
        switch (keyCode) {
            case 131:
                frame = 4;
                break;
            case 141:
                frame = 0;
                break;
            case 142:
                frame = 2;
                break;
            case 145:
                frame = 3;
                break;
            case 146:
                frame = 1;
        }

        if (lit) {
            GraphicsHelper.drawImageCentered(g, 3, 27, x, y, frame + 5, 20);
            GraphicsHelper.drawImageById(g, 3, 28, x - 11, y - 6, 3);
        } else {
            GraphicsHelper.drawImageCentered(g, 3, 27, x, y, frame, 20);
        }

    }

    /**
     * Free heap bytes, compared with 100000 before each demo reset.
     */
    public long freeMemory() {
        return Runtime.getRuntime().freeMemory();
    }
}
