/*
 * Runs the egg-hatching screen as a state machine driven by paint. flags[0] picks the mode (game,
 * hatch, shop or no-coins) and flags[1] picks the step within it; key handlers mostly set a step,
 * and the next paint carries it out. The board keeps up to 17 egg cards in the inherited items
 * vector and matches them to egg count 1 in SaveData through syncCards, parking any surplus in the
 * static overflowCount. A hatch spends 30 coins and one egg, plays blocking animation loops inside
 * paint, draws a reward row from tip text 87 and saves it in applyOutcome. A separate menuData
 * state machine, run by renderPurchaseMenu and the onKey* purchase handlers, lists and buys coin
 * packs through Billing.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Keeps its state in the inherited flags array, items vector and table, plus the fields below.
 */
public class GameScreen3 extends Scene {

    /**
     * The four state values are also written as literals elsewhere (MenuScreen.showEggHouse sets
     * 10000); changing one here needs those changed too.
     */
    public final int stateGame = 10000;
    private final int stateHatch = 11000;
    private final int stateShop = 12000;
    private final int stateNoCoins = 13000;

    private final int levelTwo = 2;
    private final int levelThree = 3;
    private final int levelFour = 4;
    private final int levelFive = 5;

    /**
     * There are 18 card positions, as offsets from the screen centre, indexed by card order: the
     * first 10 lie below the centre and the last 8 above it.
     */
    private final int[][] spawnOffsets = new int[][]{{-59,66},{-44,54},{-39,82},{-19,61},{-3,87},{-2,51},{16,64},{40,56},{42,80},{62,62},{-17,-35},{3,-75},{3,-52},{24,-28},{37,-83},{38,-58},{66,-49},{71,-82}};
    /**
     * Holds the index of the card last flashed and a countdown that starts at 10 and drops by one
     * on each syncCards draw.
     */
    private int[] effectTimer = new int[2];
    /**
     * Static, so the parked egg surplus outlives this screen object until the exit step or a
     * refill moves it back into SaveData.
     */
    static int overflowCount = 0;
    /**
     * Scratch value used only during a refill in syncCards, and reset to 0 before that refill
     * ends.
     */
    int leftover = 0;
    int selectedIndex = 0;
    int selectX = 0;
    int selectY = 0;
    int currentIndex = 0;
    /**
     * Purchase menu state: the step, the chosen pack row or prompt option, and the pay-confirm
     * option.
     */
    public int[] menuData = new int[]{0,0,0};
    /**
     * One row per coin pack, holding the id, coin amount and price as Billing returned them.
     */
    private String[][] menuItems;

    public GameScreen3() {
        init();
    }

    public void paint(Graphics g) {
        // Only the four listed modes draw anything, so any other flags[0] value leaves this scene
        // undrawn for the frame.
        switch (flags[0]) {
            case stateGame:
                renderGame(g);
                break;
            case stateHatch:
                renderHatch(g);
                break;
            case stateShop:
                renderShop(g);
                break;
            case stateNoCoins:
                renderNoCoins(g);
        }
    }

    public void setState(int key) {
        // Sends the key to the handler of the current mode; the state only changes inside those
        // handlers.
        switch (flags[0]) {
            case stateGame:
                onKeyGame(key);
                break;
            case stateHatch:
                onKeyHatch(key);
                break;
            case stateShop:
                onKeyShop(key);
                break;
            case stateNoCoins:
                onKeyNoCoins(key);
        }
    }

    public void onKey(int key){
        switch (flags[0]) {
        }
    }

    public void drawCenterRings(Graphics g) {
        GraphicsHelper.drawImageById(g, 1, 51, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 33);
        GraphicsHelper.drawImageById(g, 1, 52, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 17);
    }

    public void init() {
        // A fresh table and step 0 make the first renderGame call clear the caches and the card
        // list before the board is shown.
        this.table = new Scene.Counters();
        setFlags(stateGame, 0, 0, 0);
    }

    private void renderGame(Graphics g) {
        // Steps other than 0 and 1000 are one-shot transitions: each runs on the paint after a key
        // handler sets it, then moves on to another mode or step.
        switch (flags[1]) {
            case 0:
                GraphicsHelper.clearCaches();
                // Emptying the list here makes the next syncCards call start from nothing, which
                // is also when it may park the surplus.
                this.items.removeAllElements();
                this.setFlags(-1, 1000, 0, 0);
                break;

            case 1000:
                drawHud(g);
                GameCanvas.tickFrame();
                // Starts the looping background sound 2 only when nothing is playing, so it is not
                // restarted on every frame.
                if (!GameCanvas.instance.soundPlayer.isActive()) {
                    GameUtil.playSound(2, true);
                }
                break;

            case 10000:
                // Leaving puts the parked surplus back into the egg count, so later saves keep it.
                GameUtil.SaveData.addCount(1, overflowCount);
                // Cleared right after being added back, so the same surplus cannot be added a
                // second time.
                overflowCount = 0;
                MenuScreen.showMain();
                MenuScreen.showStartMenu(100, 0,  1);
                GameUtil.playSound(0,false);
                break;

            case 20000:
                GameUtil.playSound(0,false);
                setFlags(stateShop, 0, 0, 0);
                break;

            case 30000:
                GameUtil.playSound(0,false);
                this.setFlags(this.stateHatch, 0, 0, 0);
                break;

            case 40000:
                GameUtil.playSound(0,false);
                // Passes through hatch step 4000, which switches to the no-coins mode on its next
                // paint.
                this.setFlags(this.stateHatch, 4000, 0, 0);
                break;

            case 50000:
                GameUtil.playSound(0,false);
                // Hatch step 30000 shows tip 58 and then returns to the board.
                this.setFlags(this.stateHatch, 30000, 0, 0);
        }
    }

    private void onKeyGame(int key) {
        switch (flags[1]) {
            case 1000:
                switch (key) {
                    case 8:
                    case 131:
                        // The checks run in order: no eggs leads to 50000, fewer than 30 coins to
                        // 40000, otherwise the hatch prompt at 30000. With 5 eggs and 29 coins the
                        // result is 40000.
                        if (GameUtil.SaveData.getCount(1) == 0) {
                            this.setFlags(-1, 50000, -1, -1);
                            break;
                        } else if (GameUtil.SaveData.getCount(0) < 30) {
                            this.setFlags(-1, 40000, -1, -1);
                            break;
                        } else {
                            this.setFlags(-1, 30000, -1, -1);
                            break;
                        }
                    case 141:
                    case 142:
                    case 145:
                    case 146:
                        // All four keys move the selection forward and wrap to 0 after the last
                        // card; with 3 cards the index goes 0, 1, 2, 0. With no cards nothing
                        // changes.
                        if (this.items.size() != 0) {
                            if (this.selectedIndex < this.items.size() - 1) {
                                ++this.selectedIndex;
                            } else {
                                this.selectedIndex = 0;
                            }
                        }
                        break;
                    case 190:
                        // Step 10000 returns the parked surplus to SaveData and then leaves for
                        // the main menu.
                        this.setFlags(-1, 10000, -1, -1);
                }
        }
    }

    private void drawHud(Graphics g) {
        this.drawCenterRings(g);
        int desired = GameUtil.SaveData.getCount(1);
        int flashedIdx = -1;

        // On every 40th frame, while idling on the board with cards shown, one random card index
        // is passed on as the flashed card; otherwise -1 means none.
        if (this.items.size() > 0 && flags[1] == 1000 && GameUtil.frameCounter % 40 == 0) {
            flashedIdx = GameUtil.randomInt(this.items.size(), true);
        }

        this.syncCards(g, desired, flashedIdx);
        this.drawStatusBar(g);
        // The no-coins mode draws only the right-hand icon; every other mode draws both soft-key
        // icons.
        if (flags[0] == stateNoCoins) {
            GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
        } else {
            GameUtil.drawSmallIcon(g, 20, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 4);
            GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) + 12, 2);
        }
    }

    public void syncCards(Graphics g, int desiredTotal, int highlightedIndex) {
        // At most 17 cards are shown; the surplus count is parked in overflowCount
        if (this.items.size() == 0 && overflowCount == 0 && GameUtil.SaveData.getCount(1) > 17) {
            overflowCount = GameUtil.SaveData.getCount(1) - 17;
            GameUtil.SaveData.setCount(1, 17);
            desiredTotal = 17;
        }

        // Each pass adds or removes one card until the size matches desiredTotal. Reaching 18
        // cards, the number of spawn positions, ends the loop so a larger target cannot index past
        // spawnOffsets.
        while (this.items.size() != desiredTotal) {
            int currentSize = this.items.size();

            if (currentSize == spawnOffsets.length) {
                break;
            }

            if (currentSize < desiredTotal) {
                Scene.Counters item = new Scene.Counters();
                item.set(4, GameUtil.randomInt(4, true));
                // The position comes from the card's index, so the n-th card always takes the n-th
                // spawn offset.
                item.set(xSlot, GameUtil.screenWidth / 2 + spawnOffsets[currentSize][0]);
                item.set(ySlot, GameUtil.screenHeight / 2 + spawnOffsets[currentSize][1]);
                item.set(2, GameUtil.randomInt(2, true));

                // Cards from index 10 on lie above the centre and get slot 3 set, which makes the
                // drawing loop put image 21 under them.
                if (currentSize >= 10) {
                    item.set(3, 1);
                }

                this.items.addElement(item);
            } else {
                if (currentSize > desiredTotal) {
                    // Removal takes the selected card, which is the card the hatch animation
                    // showed; afterwards the selection goes back to the first card.
                    this.items.removeElementAt(this.selectedIndex);

                    if (this.items.size() != 0) {
                        this.selectedIndex = 0;
                    }
                }
            }
        }

        // Once all cards are used up, refill from the parked surplus
        if (this.items.size() == 0 && overflowCount > 0) {
            // A refill takes at most 17 at a time. With 20 parked, SaveData gets 17 and 3 stay
            // parked; with 5 parked, SaveData gets 5 and none stay. The new cards are built on the
            // next call, when drawHud passes the new count.
            if (overflowCount > 17) {
                this.leftover = overflowCount - 17;
                overflowCount = 17;
            }

            GameUtil.SaveData.setCount(1, overflowCount);

            if (this.leftover > 0) {
                overflowCount = leftover;
                this.leftover = 0;
            } else {
                overflowCount = 0;
                this.leftover = 0;
            }
        }

        int totalItems = this.items.size();

        if (totalItems == 0) {
            return;
        }

        if (highlightedIndex >= 0) {
            // A flash restarts the countdown at 10 for the chosen card.
            this.effectTimer = new int[]{highlightedIndex, 10};
        }

        for (int i = 0; i < totalItems; ++i) {
            this.currentIndex = i;
            Scene.Counters item = (Scene.Counters) this.items.elementAt(i);

            int x = item.get(xSlot);
            int y = item.get(ySlot);
            // animFrame is the value add(5, 1) returns, so it counts how often this card has been
            // drawn. A card stays hidden while it is 1 or less, and its colour is set from 20 *
            // animFrame while it is below 10.
            int animFrame = item.add(5, 1);
            int colorId = item.get(2);
            int shadow = item.get(3);
            int spriteIndex = item.get(4);

            if (animFrame > 1) {
                if (animFrame < 10) {
                    g.setColor(20 * animFrame);
                }

                // The selected card is skipped here and drawn after the loop with its own image,
                // so it lands on top.
                if (this.selectedIndex != i) {
                    // The frame index is spriteIndex plus colorId * 4, so colorId 1 with sprite 2
                    // gives frame 6.
                    GraphicsHelper.drawImageCentered(g, 1, 20, x, y, spriteIndex + colorId * 4, 25);
                }

                GraphicsHelper.setWhite(g);
            }

            if (shadow == 1) {
                GraphicsHelper.drawImageCentered(g, 1, 21, item.get(xSlot), item.get(ySlot) + 10, colorId, 24);
            }
        }

        if (this.items.size() != 0) {
            Scene.Counters selected = (Scene.Counters) this.items.elementAt(this.selectedIndex);

            this.selectX = selected.get(xSlot);
            this.selectY = selected.get(ySlot);
            // The selected card shakes: x gets a small random offset and y moves 5 pixels up or
            // down, depending on the sign of a second random value.
            this.selectX += GameUtil.randomInt(2, false);

            int jitter = GameUtil.randomInt(2, false);
            if (jitter < 0) {
                this.selectY -= 5;
            } else {
                this.selectY += 5;
            }

            --this.effectTimer[1];

            int colorId = selected.get(2);
            int frame = selected.get(4);

            GraphicsHelper.drawImageCentered(g, 1, 58, this.selectX, this.selectY, frame + colorId * 4, 25);
            GraphicsHelper.setWhite(g);
        }
    }

    public void drawStatusBar(Graphics g) {
        // The value drawNumber returns is used as a digit count and moves the coin icon 9 pixels
        // further left per digit; 3 digits put it at screenWidth - 67.
        int coinDigits = GameUtil.drawNumber(g, GameUtil.SaveData.getCount(0), GameUtil.screenWidth - GameUtil.midScaleY(10), GameUtil.midScaleX(10), 10, 3, false);
        // The shown egg total includes the parked surplus, so 17 cards with 8 parked reads 25.
        GameUtil.drawNumber(g, GameUtil.SaveData.getCount(1) + overflowCount, 30, GameUtil.midScaleX(10), 6, 3, false);
        GameUtil.drawIcon(g, GameUtil.screenWidth - 40 - coinDigits * 9, GameUtil.midScaleX(10), 0, 3, 0);
        GameUtil.drawIcon(g, 15, GameUtil.midScaleX(10), 1, 3, 0);
    }

    private void renderHatch(Graphics g) {
        switch (flags[1]) {
            case 0:
                this.drawHud(g);
                // Yes/no prompt: flags[3] is the cursor, and 0 starts the hatch.
                GameUtil.drawWrappedOptions(g, GameUtil.getTipText(56) + "(需要" + 30 + "金币)", true, flags[3], 3, false);
                GameCanvas.tickFrame();
                break;

            case 1500:
                // Twelve frames are drawn and flushed inside this single paint call, about 30 ms
                // apart, so input and other painting wait until the crack animation ends.
                for (int i = 0; i < 12; ++i) {
                    this.drawCenterRings(g);
                    // Passing the current size leaves the card list unchanged while flashing the
                    // last index.
                    this.syncCards(g, this.items.size(), this.items.size() - 1);
                    this.drawStatusBar(g);
                    Scene.Counters displayCard = (Scene.Counters) this.items.elementAt(this.selectedIndex);
                    int x = displayCard.get(xSlot);
                    int y = displayCard.get(ySlot);

                    // Within each group of four frames the two sparkle images move 2 pixels
                    // further up and out, and they jump back on frames 0, 4 and 8.
                    if (i % 4 == 0) {
                        GraphicsHelper.drawImageCentered(g, 1, 57, x + i % 4 * 2, y - 15 - i % 4 * 2, 0, 18);
                        GraphicsHelper.drawImageCentered(g, 1, 57, x - 15 - i % 4 * 2, y - i % 4 * 2, 1, 18);
                    } else {
                        GraphicsHelper.drawImageCentered(g, 1, 57, x + i % 4 * 2, y - 17 - i % 4 * 2, 0, 18);
                        GraphicsHelper.drawImageCentered(g, 1, 57, x - 13 - i % 4 * 2, y - i % 4 * 2, 1, 18);
                    }

                    ++GameUtil.frameCounter;
                    GameCanvas.tickFrame();
                    GameCanvas.sleepMillis(30);
                }

                this.setFlags(-1, 2000, 0, 0);
                break;

            case 2000:
                // Coins and the egg are taken before the reward plays; the onKeyGame checks that
                // lead here ensured at least 30 coins and one egg.
                GameUtil.SaveData.addCount(0, -30);
                GameUtil.SaveData.addCount(1, -1);
                this.drawCenterRings(g);
                // Syncing to the lowered egg count removes the selected card, the one that just
                // hatched.
                this.syncCards(g, GameUtil.SaveData.getCount(1), -1);
                this.drawStatusBar(g);

                this.renderResult(g);

                if (this.items.size() == spawnOffsets.length) {
                    this.items.removeElement(this.items.lastElement());
                }

                this.setFlags(-1, 10000, 0, 0);
                break;

            case 4000:
                this.setFlags(stateNoCoins, 0, 0, 0);
                break;

            case 10000:
                this.setFlags(stateGame, 1000, 0, 0);
                break;

            case 20000:
                // Shows the message and moves to step 3000.
                this.drawWrappedMessage(g, "孵化蛋时需要 30 金币");
                this.setFlags(-1, 3000, 0, 0);
                break;

            case 30000:
                this.drawWrappedMessage(g, GameUtil.getTipText(58));
                this.setFlags(-1, 10000, 0, 0);
        }
    }

    private void onKeyHatch(int key) {
        switch (flags[1]) {
            case 0:
                // Back acts as confirm with the cursor forced to 1, so it cancels the same way as
                // choosing option 1.
                if (key == 190) {
                    key = 131;
                    flags[3] = 1;
                }

                switch (key) {
                    case 8:
                    case 131:
                        // Option 0 starts the crack animation at 1500; option 1 returns to the
                        // board through step 10000.
                        if (flags[3] == 0) {
                            this.setFlags(-1, 1500, 0, 0);
                        } else {
                            this.setFlags(-1, 10000, 0, 0);
                        }

                        GameUtil.playSound(0,false);
                        break;

                    case 142:
                        flags[3] = 0;
                        GameUtil.playSound(18,false);
                        break;

                    case 145:
                        flags[3] = 1;
                        GameUtil.playSound(18,false);
                }
        }
    }

    private void drawResultDialog(Graphics g, boolean showIcon) {
        this.drawHud(g);
        GraphicsHelper.drawImageById(g, 1, 55, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
        if (showIcon) {
            GraphicsHelper.drawImageById(g, 1, 7, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 8, 3);
            // With the icon shown, the egg image is drawn at a random offset of about a pixel on
            // each call, so it trembles.
            GraphicsHelper.drawImageCentered(g, 1, 20, GameUtil.screenWidth / 2 - 1 + GameUtil.randomInt(2, true), GameUtil.screenHeight / 2 - 1 + GameUtil.randomInt(2, true), 0, 25);
        }

    }

    private int renderResult(Graphics g) {
        String reward = GameUtil.getTipText(87);
        // Tip text 87 holds the reward table as text, parsed into rows of type and value. Type 1
        // is a character index into charFlags, type 2 an item index (count slot 5 + value), type 3
        // a coin amount.
        int[][] outcomes = ResourceLoader.parseIntMatrix(reward.getBytes());
        int rewardIndex = GameUtil.randomInt(18,true);

        int outcomeType = outcomes[rewardIndex][0];
        int outcomeValue = outcomes[rewardIndex][1];

        // An already owned character is swapped for coins or an item
        if (outcomeType == 1 && GameUtil.SaveData.charFlags[outcomeValue] != 0) {
            // An even row index becomes 5 coins and an odd one becomes one unit of item 0; row 4
            // with an owned character therefore pays 5 coins.
            if (rewardIndex % 2 == 0) {
                outcomeType = 3;
                outcomeValue = 5;
            } else {
                outcomeType = 2;
                outcomeValue = 0;
            }
        }

        // Three blocking loops of 6, 4 and 15 frames follow, about 30 ms apart, all inside this
        // paint call. The reward is saved only after the last loop.
        for (int i = 0; i < 6; ++i) {
            this.drawResultDialog(g, true);

            if (i < 4) {
                GraphicsHelper.drawImageCentered(g, 1, 0, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 10, i, 40);
            }

            GameCanvas.tickFrame();
            GameCanvas.sleepMillis(30);
        }

        // The pending id and sound 16 fire between the shaking frames and the burst frames drawn
        // with images 46 to 49.
        GameUtil.setPendingId(300);
        GameUtil.playSound(16,false);

        for (int i = 0; i < 4; ++i) {
            this.drawResultDialog(g, i == 0);
            GraphicsHelper.drawImageById(g, 1, 46 + i, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
            GameCanvas.tickFrame();
            GameCanvas.sleepMillis(30);
        }

        for (int i = 0; i < 15; ++i) {
            this.drawResultDialog(g, i == 0);

            // The glow image 50 goes behind characters and items but not behind coin rewards.
            if (outcomeType == 1 || outcomeType == 2) {
                GraphicsHelper.drawImageCentered(g, 1, 50, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 7, i % 2, 54);
            }

            this.drawEgg(g, outcomeType, outcomeValue, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 20, i);
            GameCanvas.tickFrame();
            GameCanvas.sleepMillis(30);
        }

        // The caller ignores the return value.
        this.applyOutcome(outcomeType, outcomeValue);
        return -1;
    }

    private void drawWrappedMessage(Graphics g, String message) {
        // Blinks the message over 5 frames, 100 ms apart, inside one paint. Even frames draw the
        // lines and odd frames draw an equally long array of nulls.
        String[] lines = ResourceLoader.splitText(GameUtil.screenWidth - 20, message);

        for (int i = 0; i < 5; ++i) {
            this.drawHud(g);
            if (i % 2 == 0) {
                GameUtil.drawOptionsMenu(g, lines, true, -1, 3, false);
            } else {
                GameUtil.drawOptionsMenu(g, new String[lines.length], true, -1, 3, false);
            }

            GameCanvas.tickFrame();
            GameCanvas.sleepMillis(100);
        }

    }

    /**
     * Each hatch adds one to bestScores slot 8, whatever the outcome.
     */
    private void applyOutcome(int type, int value) {
        final int topRankHatchIndex = 8;
        ++GameUtil.SaveData.bestScores[topRankHatchIndex];
        if (type == 1) {
            // Ownership is stored as a non-zero flag, which renderResult checks when it swaps out
            // duplicates.
            GameUtil.SaveData.charFlags[value] = 10;
            GameUtil.SaveData.saveCharFlags();
        } else if (type == 2) {
            // Item counts live in slots 5 and up, the same slots the shop reads as 5 + itemIndex.
            GameUtil.SaveData.addCount(5 + value, 1);
        } else if (type == 3) {
            GameUtil.SaveData.addCount(0, value);
        }

        // Both tables are saved on every call, the egg count with the parked surplus, so the
        // reward is stored even if the game stops right after.
        GameUtil.SaveData.addCount(1, overflowCount);
        GameUtil.SaveData.saveCounts();
        // Taking the surplus back out keeps the in-memory egg count equal to the number of cards,
        // while the saved value holds the full total.
        GameUtil.SaveData.addCount(1, -overflowCount);
        GameUtil.SaveData.saveBestScores();
    }

    /**
     * frame is the animation frame. Frames 0 and 1 drop the label lower to ease it in, and from
     * frame 2 on it stays 20 pixels below y.
     */
    private void drawEgg(Graphics g, int outcomeType, int value, int x, int y, int frame) {
        int descriptionY = y + 20;
        switch (frame) {
            case 0:
                descriptionY = y + 32;
                break;
            case 1:
                descriptionY = y + 23;
        }
        GraphicsHelper.drawImageById(g, 1, 56, x, descriptionY, 3);
        if (outcomeType == 1) {
            int yOffset = 0;
            // The character rises into place over frames 0 to 2 and cycles through three poses
            // with frame % 3.
            if (frame == 0) {
                yOffset = -45;
            } else if (frame == 1) {
                yOffset = -10;
            } else if (frame == 2) {
                yOffset = 2;
            }
            GameUtil.drawChar(g, value, 7 + frame % 3, 0, x, y + yOffset);
            String name = GameUtil.getDialogLines(30 + value, 200)[0];
            GraphicsHelper.drawText(g, name, x, descriptionY, 3, 0);
        } else if (outcomeType == 2) {
            GraphicsHelper.drawImageById(g, 3, 46 + value, x, y, 33);
            String itemName = GameUtil.getDialogLines(40 + value, 200)[0];
            GraphicsHelper.drawText(g, itemName, x, descriptionY, 3, 0);

        } else if (outcomeType == 3) {
            GraphicsHelper.drawImageById(g, 11, 35, x, y, 33);
            // The coin icon slides down 4 pixels per frame. It starts 12 pixels above y - 35 on
            // frame 0 and reaches y - 35 on frame 3.
            GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - 30, y - 35 + (frame - 3) * 4, 0, 3, 0);
            String coinText = value + " " + GameUtil.getTipText(45);
            GraphicsHelper.drawText(g, coinText, x, descriptionY, 3, 0);
            // Coin rewards also advance frameCounter once per drawn frame.
            ++GameUtil.frameCounter;
        }

    }

    public void renderShop(Graphics g) {
        switch (flags[1]) {
            case 0:
                // Step 0 only plays the sound and moves to the display step, which draws on the
                // next paint.
                setFlags(-1, 100, 0, 0);
                GameUtil.playSound(0, false);
                break;

            case 100:
                // flags[3] is the shown item; onKeyShop moves it with wrapIndex over 2 entries.
                int itemIndex = flags[3];
                int count = GameUtil.SaveData.getCount(5 + itemIndex);
                // The first dialog line is the title above the panel, and the one or two lines
                // after it are the description below.
                String[] descriptions = GameUtil.getDialogLines(40 + itemIndex, 140);
                drawHud(g);
                GraphicsHelper.drawImageById(g, 1, 53, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                // The two arrows wobble outward by frameCounter % 3 pixels.
                GraphicsHelper.drawImageCentered(g, 1, 54, GameUtil.screenWidth / 2 - 40 - GameUtil.frameCounter % 3, GameUtil.screenHeight / 2 - 10, 0, 14);
                GraphicsHelper.drawImageCentered(g, 1, 54, GameUtil.screenWidth / 2 + 40 + GameUtil.frameCounter % 3, GameUtil.screenHeight / 2 - 10, 1, 14);
                GraphicsHelper.drawImageById(g, 3, 46 + itemIndex, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 24, 3);
                GameUtil.drawNumber(g, count, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 18, 10, 1, false);
                GraphicsHelper.drawText(g, descriptions[0], GameUtil.screenWidth / 2 + 5, GameUtil.screenHeight / 2 - 67, 3, 16777215);
                GraphicsHelper.drawText(g, descriptions[1], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 53, 3, 0);
                if (descriptions.length >= 3) {
                    GraphicsHelper.drawText(g, descriptions[2], GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 + 68, 3, 0);
                }

                GameCanvas.tickFrame();
                break;

            case 1000:
                setFlags(stateGame, 1000, 0, 0);
        }
    }

    public void onKeyShop(int key) {
        switch (flags[1]) {
            case 100:
                int dir;
                switch (key) {
                    case 8:
                    case 35:
                        // Keys 8 and 35 both leave through step 1000, which returns to the board's
                        // idle step.
                        this.setFlags(-1, 1000, 0, 0);
                        break;
                    case 142:
                    case 145:
                        GameUtil.playSound(18,false);
                        // 142 steps back one item and 145 steps forward.
                        dir = key == 142 ? -1 : 1;
                        flags[3] = GameUtil.wrapIndex(flags[3], dir, 2);
                }
            default:
        }
    }

    private void renderNoCoins(Graphics g) {
        this.drawHud(g);
        this.drawStatusBar(g);
        GameUtil.drawWrappedList(g, " 孵化蛋时需要 30金币|余额不足", true, flags[3], 3, false);
        GameCanvas.tickFrame();
    }

    private void onKeyNoCoins(int key) {
        // While menuData[0] is 0, back (190) sets the game mode at step 0, which clears and
        // rebuilds the cards.
        this.onKeyPurchase(key);
    }

    /**
     * Runs the coin purchase one step per call. It returns false once step 1000 has reset menuData
     * and closed the menu, and true while the menu is still open.
     */
    public boolean renderPurchaseMenu(Graphics g, String args) {
        Object[] result = null;
        String msg;
        int lines;
        int panelHeight;
        int panelY;
        int cursorY;
        int price;
        int coins;
        switch (this.menuData[0]) {
            case 0:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                GameCanvas.instance.startScreen.drawMenuRow(g, 54, 10, 4, GameUtil.screenWidth - 60, 20, false, true);
                // args is put in front of the network-purchase question, and menuData[1] is the
                // yes/no cursor.
                GameUtil.drawWrappedOptions(g, args + "连接网络购买金币吗?", false, this.menuData[1], 6, false);
                GameUtil.drawSmallIcon(g, GameUtil.screenWidth / 2, GameUtil.screenHeight - GameUtil.midScaleX(20), 2);
                break;
            case 5:
                this.menuData = new int[]{10, 0, 0};
                break;
            case 10:
                this.menuData = new int[]{10, 0, 0};
                // The billing back end answers the list of coin packs; no answer closes the menu.
                result = Billing.list();
                if (result == null) {
                    this.menuData[0] = 1000;
                    break;
                }

                // A first element of "F0" ends the listing. When a second element is present,
                // menuItems[1] is drawn for two seconds before the menu closes.
                if (((String) result[0]).equals("F0")) {
                    if (result.length >= 2) {
                        GameUtil.drawOptionsMenu(g, this.menuItems[1], true, -1, 3, false);
                        GameCanvas.tickFrame();
                        GameCanvas.sleepMillis(2000);
                    }

                    this.menuData[0] = 1000;
                    return true;
                }

                // After the status element the answer holds id, coins and price triples. A
                // 7-element answer gives 7 / 3 = 2 rows, read from indexes 1 to 6.
                this.menuItems = new String[result.length / 3][3];

                for (int k = 0; k < this.menuItems.length; ++k) {
                    this.menuItems[k][0] = (String) result[1 + k * 3];
                    this.menuItems[k][1] = (String) result[2 + k * 3];
                    this.menuItems[k][2] = (String) result[3 + k * 3];
                }

                this.menuData[0] = 100;
                break;
            case 100:
                lines = this.menuItems.length;
                // The panel is one row taller than the list to fit the title; 3 packs give 4 rows
                // of midScaleX(20).
                panelHeight = (lines + 1) * GameUtil.midScaleX(20);
                panelY = GameUtil.screenHeight / 2 - panelHeight / 2;
                GameUtil.drawPanel(g, 170, panelHeight + 40, GameUtil.screenHeight / 2, 11);
                msg = GameUtil.getTipText(46);
                GraphicsHelper.drawText(g, msg, GameUtil.screenWidth / 2, panelY, 3, 0);
                panelY += GameUtil.midScaleX(20);
                cursorY = panelY;

                for (int i = 0; i < lines; ++i) {
                    // Amounts are parsed from trimmed text on every frame; a field that is not a
                    // number throws NumberFormatException.
                    coins = Integer.parseInt(this.menuItems[i][1].trim());
                    price = Integer.parseInt(this.menuItems[i][2].trim());
                    if (this.menuData[1] == i) {
                        GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2 + 5, cursorY, 140, 20, 10218221);
                        GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - 65, cursorY, 0, 3, 0);
                    }

                    GameUtil.drawNumber(g, coins, GameUtil.screenWidth / 2 - 25, cursorY, 10, 2, false);
                    GraphicsHelper.drawImageCentered(g, 2, 21, GameUtil.screenWidth / 2 - 5, cursorY, 1, 15);
                    GameUtil.drawNumber(g, price, GameUtil.screenWidth / 2 + 45, cursorY, 10, 2, false);
                    GraphicsHelper.drawImageCentered(g, 2, 21, GameUtil.screenWidth / 2 + 55, cursorY, 4, 15);
                    cursorY += GameUtil.midScaleX(20);
                }

                GameUtil.drawSmallIcon(g, GameUtil.screenWidth / 2, cursorY, 7);
                // Resets the confirm option so the payment prompt opens on option 0.
                this.menuData[2] = 0;
                break;
            case 150:
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);
                // The price column of the chosen row is shown as the fee.
                msg = "需要支付 " + this.menuItems[this.menuData[1]][2] + "通信费";
                GameUtil.drawWrappedOptions(g, msg, false, this.menuData[2], 6, false);
                GameUtil.drawSmallIcon(g, GameUtil.screenWidth / 2, GameUtil.screenHeight - GameUtil.midScaleX(20), 2);
                break;
            case 200:
                result = Billing.buy(this.menuItems[this.menuData[1]][0]);
                if (result != null) {
                    if (((String) result[0]).equals("F0")) {
                        // An "F0" answer only shows the message text from its third element.
                        GameUtil.drawMenu(g, ResourceLoader.splitText(GameUtil.screenWidth - 25, (String) result[2]), 0, 2000);
                    } else {
                        // Adds the coin column of the chosen row, saves the counts at once, shows
                        // the amount bought and completes task 4.
                        GameUtil.SaveData.addCount(0, Integer.parseInt(this.menuItems[this.menuData[1]][1].trim()));
                        GameUtil.SaveData.saveCounts();
                        String boughtText = this.menuItems[this.menuData[1]][1] + " 购买金币 !!";
                        GameUtil.drawMenu(g, new String[]{boughtText}, 0, 2000);
                        MissionScreen.completeTask(4);
                    }
                }

                // A null answer also lands here and closes the menu with no message.
                this.menuData[0] = 1000;
                break;
            case 1000:
                this.menuData = new int[3];
                // menuData goes back to all zeros, so the next opening starts at step 0.
                GameCanvas.sleepMillis(200);
                return false;
        }

        return true;
    }

    /**
     * Key handling for the purchase steps: 131 confirms, 141 and 146 move the cursor up or down,
     * 190 goes back, and 142 and 145 pick option 0 or 1 in the pay prompt.
     */
    public void onKeyPurchase(int key) {
        switch (this.menuData[0]) {
            case 0:
                switch (key) {
                    case 190:
                        GameUtil.playSound(0, false);
                        // Mode 10000 is the board, and its step 0 clears and rebuilds the cards.
                        this.setFlags(10000, 0, 0, 0);
                }
                break;
            case 100:
                switch (key) {
                    case 131:
                        GameUtil.playSound(0, false);
                        this.menuData[0] = 150;
                        break;
                    case 141:
                    case 146:
                        int dir = key == 141 ? -1 : 1;
                        // The cursor wraps over the pack rows read at step 10.
                        this.menuData[1] = GameUtil.wrapIndex(this.menuData[1], dir, this.menuItems.length);
                        GameUtil.playSound(18, false);
                        break;
                    case 190:
                        GameUtil.playSound(0, false);
                        this.menuData[0] = 1000;
                }
                break;
            case 150:
                switch (key) {
                    case 8:
                        this.menuData[0] = 100;
                        GameUtil.playSound(0, false);
                        break;
                    case 131:
                        // Option 0 buys at step 200; option 1 returns to the pack list.
                        if (this.menuData[2] == 0) {
                            this.menuData[0] = 200;
                        } else {
                            this.menuData[0] = 100;
                        }

                        GameUtil.playSound(0, false);
                        break;
                    case 142:
                        this.menuData[2] = 0;
                        GameUtil.playSound(18, false);
                        break;
                    case 145:
                        this.menuData[2] = 1;
                        GameUtil.playSound(18, false);
                }
        }

    }

    /**
     * The coin purchase opened from the start submenu. Its prompt answers like the other yes/no
     * prompts: yes loads the list (case 5), no or back closes it, so that renderPurchaseMenu
     * returns false.
     */
    public void onKeyHelp(int key) {
        if (this.menuData[0] == 0) {
            // resolveCell returns the new cursor and whether the key confirmed; choosing option 0
            // loads the list, any other choice closes.
            int[] choice = GameUtil.resolveCell(key, this.menuData[1], true);
            this.menuData[1] = choice[0];
            if (choice[1] == 1) {
                this.menuData[0] = choice[0] == 0 ? 5 : 1000;
            }
        } else {
            this.onKeyPurchase(key);
        }
    }

    /**
     * Works the same as onKeyPurchase except at step 0, where back sets mode 100 instead of
     * returning to the board.
     */
    public void onKeyBuy(int key) {
        switch (this.menuData[0]) {
            case 0:
                switch (key) {
                    case 190:
                        GameUtil.playSound(0, false);
                        this.setFlags(100, 0, 0, 0);
                }
                break;
            case 100:
                switch (key) {
                    case 131:
                        GameUtil.playSound(0, false);
                        this.menuData[0] = 150;
                        break;
                    case 141:
                    case 146:
                        int dir = key == 141 ? -1 : 1;
                        this.menuData[1] = GameUtil.wrapIndex(this.menuData[1], dir, this.menuItems.length);
                        GameUtil.playSound(18, false);
                        break;
                    case 190:
                        GameUtil.playSound(0, false);
                        this.menuData[0] = 1000;
                }
                break;
            case 150:
                switch (key) {
                    case 8:
                        this.menuData[0] = 100;
                        GameUtil.playSound(0, false);
                        break;
                    case 131:
                        if (this.menuData[2] == 0) {
                            this.menuData[0] = 200;
                        } else {
                            this.menuData[0] = 100;
                        }

                        GameUtil.playSound(0, false);
                        break;
                    case 142:
                        this.menuData[2] = 0;
                        GameUtil.playSound(18, false);
                        break;
                    case 145:
                        this.menuData[2] = 1;
                        GameUtil.playSound(18, false);
                }
        }

    }

    /**
     * Works the same as onKeyPurchase except at step 0, where back sets mode 1000.
     */
    public void onKeyConfirm(int key) {
        switch (this.menuData[0]) {
            case 0:
                switch (key) {
                    case 190:
                        GameUtil.playSound(0, false);
                        this.setFlags(1000, 0, 0, 0);
                }
                break;
            case 100:
                switch (key) {
                    case 131:
                        GameUtil.playSound(0, false);
                        this.menuData[0] = 150;
                        break;
                    case 141:
                    case 146:
                        int dir = key == 141 ? -1 : 1;
                        this.menuData[1] = GameUtil.wrapIndex(this.menuData[1], dir, this.menuItems.length);
                        GameUtil.playSound(18, false);
                        break;
                    case 190:
                        GameUtil.playSound(0, false);
                        this.menuData[0] = 1000;
                }
                break;
            case 150:
                switch (key) {
                    case 8:
                        this.menuData[0] = 100;
                        GameUtil.playSound(0, false);
                        break;
                    case 131:
                        if (this.menuData[2] == 0) {
                            this.menuData[0] = 200;
                        } else {
                            this.menuData[0] = 100;
                        }

                        GameUtil.playSound(0, false);
                        break;
                    case 142:
                        this.menuData[2] = 0;
                        GameUtil.playSound(18, false);
                        break;
                    case 145:
                        this.menuData[2] = 1;
                        GameUtil.playSound(18, false);
                }
        }

    }
}
