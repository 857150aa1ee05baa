/*
 * Implements the help screen, the pause menu with its sub-screens, the results panel and shortcuts
 * that switch the canvas to other screens. The help screen and pause menu are frame-driven state
 * machines held in the static arrays menuState and pauseMenuState. Phase 0 initialises, phase 100
 * draws the interactive screen, and higher phases close the screen or hand over to another one.
 * The key handlers only change these arrays, and the paint methods act on the new values on the
 * next frame. So any new state value must be handled in both the paint method and the key method.
 * paintPauseMenu hosts paintHelp and the settings page as nested state machines and resumes its
 * own menu when either reports that it has closed.
 */
import javax.microedition.lcdui.Graphics;

public class MenuScreen
{
    /**
     * Number of help pages used for paging with wrapIndex, and the denominator of the page label,
     * e.g. "2/4".
     */
    private static int pageTotal = 4;
    /**
     * Slot 0 is the help phase (0 init, 100 showing, 1000 closing), slot 1 the page and slot 2 the
     * scroll page passed to drawScrollList.
     */
    private static int[] menuState = new int[3];
    /**
     * Wrapped text of help page 0, built once and set back to null when help closes, so it is
     * rebuilt on the next visit.
     */
    private static String[] cachedLines;
    /**
     * Digits typed on help page 0 since the last init; set to "" in phase 0.
     */
    public static String enteredDigits;
    /**
     * Slot 0 is the pause menu state, slot 2 the confirm-dialog cursor and slot 3 the selected menu
     * entry (0 to 4).
     */
    public static int[] pauseMenuState = new int[4];
    private static int[] menuOffsets = new int[] {25, 8, 4, 29, 33};
    public MenuScreen()
    {
    }

    /**
     * Each show method sets the canvas's next state, primes the target screen with setFlags and
     * clears the GraphicsHelper caches before the switch.
     */
    public static void showEggHouse()
    {
        GameCanvas.nextState = 2000;
        GameCanvas.instance.eggHouseScreen.setFlags(10000, 0, 0, 0);
        GraphicsHelper.clearCaches();
    }

    public static void showMain()
    {
        GameCanvas.nextState = 1000;
        GameCanvas.instance.startScreen.setFlags(2000, 0, 0, 0);
        GraphicsHelper.clearCaches();
    }

    /**
     * Uses the same screen and canvas state as showMain, but with mode 3000 and the caller's three
     * values passed straight to setFlags.
     */
    public static void showStartMenu(int subState, int second, int cursor)
    {
        GameCanvas.nextState = 1000;
        GameCanvas.instance.startScreen.setFlags(3000, subState, second, cursor);
        GraphicsHelper.clearCaches();
    }

    public static void showPicker()
    {
        GameCanvas.nextState = 4000;
        GameCanvas.instance.pickerScreen.setFlags(10, 0, 0, 0);
        GraphicsHelper.clearCaches();
    }

    /**
     * Called once per frame; the init frame draws nothing. Returns true only on the frame that
     * handles phase 1000, after resetting menuState and cachedLines so the next call starts again
     * at init.
     */
    public static boolean paintHelp(Graphics g)
    {
        // Screens taller than 250 px get an extra title row and a text box starting at y 45
        // instead of 20.
        int tall = GameUtil.screenHeight > 250 ? 1 : 0;
        int top = tall != 0 ? 45 : 20;
        int bottom = GameUtil.screenHeight - GameUtil.midScaleX(30);

        switch (menuState[0])
        {
            case 0:
                GraphicsHelper.clearCaches();
                menuState[0] = 100;
                enteredDigits = "";
                break;
            case 100:
            {
                // Scroll is read before drawing and written back only when drawScrollList clamps
                // it to a different value.
                int page = menuState[1];
                int scroll = menuState[2];
                GameCanvas.instance.startScreen.drawBackdrop(g, 1);

                if (tall != 0)
                {
                    GameCanvas.instance.startScreen.drawMenuRow(g, 53, 8, 4, GameUtil.screenWidth - 45, 20, false, true);
                }

                // 176-px-wide screens use a 174-px box at x 1; other widths keep 10 px margins,
                // e.g. width 240 gives a 220-px box at x 10.
                int boxWidth = GameUtil.screenWidth == 176 ? GameUtil.screenWidth - 2 : GameUtil.screenWidth - 20;
                int boxX = (GameUtil.screenWidth - boxWidth) / 2;
                g.setColor(200);
                GraphicsHelper.setColor(g, 16777215);
                GraphicsHelper.fillRect(g, boxX, top, boxWidth, bottom - top);
                GraphicsHelper.setWhite(g);
                MainScene scene = GameCanvas.instance.startScreen;

                // Title row for each page; only pages 0 to 3 are reachable by paging, because
                // wrapIndex gets pageTotal.
                switch (page)
                {
                    case 0:
                        scene.drawMenuRow(g, 53, 0, 4, GameUtil.screenWidth / 2, top + 15, false, false);
                        break;
                    case 1:
                        scene.drawMenuRow(g, 55, 4, 4, GameUtil.screenWidth / 2, top + 15, false, false);
                        break;
                    case 2:
                        scene.drawMenuRow(g, 55, 8, 4, GameUtil.screenWidth / 2, top + 15, false, false);
                        break;
                    case 3:
                        scene.drawMenuRow(g, 55, 12, 3, GameUtil.screenWidth / 2, top + 15, false, false);
                        break;
                    case 4:
                        scene.drawMenuRow(g, 55, 19, 4, GameUtil.screenWidth / 2, top + 15, false, false);
                        break;
                    case 5:
                        scene.drawMenuRow(g, 55, 15, 4, GameUtil.screenWidth / 2, top + 15, false, false);
                        break;
                    case 6:
                        scene.drawMenuRow(g, 55, 23, 5, GameUtil.screenWidth / 2 - 10, top + 15, false, false);
                        break;
                    default:
                        break;
                }

                int iconY = GameUtil.screenHeight - GameUtil.midScaleX(20);
                GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, iconY + 12, 2);

                switch (page)
                {
                    case 0:
                    {
                        // Page 0 joins tips 75 to 83 with tip 95 and splits them once into
                        // cachedLines; the other text pages split their tip again on every frame.
                        if (cachedLines == null)
                        {
                            String text = "";

                            for (int i = 0; i < 9; ++i)
                            {
                                text = text + GameUtil.getTipText(75 + i);
                            }

                            cachedLines = ResourceLoader.splitText(boxWidth - 55, text + GameUtil.getTipText(95));
                        }

                        // Key presses can push the scroll past either end; storing back the
                        // clamped page stops extra presses from piling up beyond the last page.
                        int newScroll = drawScrollList(g, cachedLines, scroll, top, bottom);

                        if (scroll != newScroll)
                        {
                            menuState[2] = newScroll;
                        }

                        break;
                    }
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                    {
                        // Pages 1 to 3 show tips 71 to 73 (70 + page) and page 6 shows tip 74.
                        int newScroll = drawScrollList(g, ResourceLoader.splitText(boxWidth - 55, GameUtil.getTipText(page != 6 ? 70 + page : 74)), scroll, top, bottom);

                        if (scroll != newScroll)
                        {
                            menuState[2] = newScroll;
                        }

                        break;
                    }
                    case 4:
                        // Redraws the page title with the last flag set, then one image centred on
                        // the screen.
                        GameCanvas.instance.startScreen.drawMenuRow(g, 55, 19, 4, GameUtil.screenWidth / 2, top + 15, false, true);
                        GraphicsHelper.drawImageById(g, 0, 4, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
                        break;
                    case 5:
                        drawOptions(g, top);
                        break;
                    default:
                        break;
                }

                // The two pointers shift 0 to 2 px with gameState % 3, which makes them twitch
                // from frame to frame.
                GameCanvas.instance.startScreen.drawPointer(g, boxX + 15 + GameUtil.gameState % 3, top + 15, 1);
                GameCanvas.instance.startScreen.drawPointer(g, GameUtil.screenWidth - boxX - 15 - GameUtil.gameState % 3, top + 15, 0);
                // Page label is one-based, so page 0 shows "1/4".
                GraphicsHelper.drawText(g, (page + 1) + "/" + pageTotal, GameUtil.screenWidth - 20, bottom - 15 + 3, 10, 0);
                GameCanvas.tickFrame();
                break;
            }
            case 1000:
                // A new array puts the phase, page and scroll back to 0 for the next visit.
                menuState = new int[3];
                cachedLines = null;
                return true;
            default:
                break;
        }

        return false;
    }

    /**
     * Code digits are checked before the phase switch. Key 141 lowers the scroll and 146 raises
     * it, 142 and 145 step the page back or forward, and 190 requests closing.
     */
    public static void onHelpKey(int key)
    {
        // On the first page, digit keys build up a six-digit code
        if (menuState[1] == 0 && key >= 48 && key <= 57)
        {
            // Subtracting 48 turns the character code into its digit, e.g. key 55 appends "7".
            enteredDigits = enteredDigits + (key - 48);

            // The digits are compared only when exactly six are held; after more digits neither
            // code can match until init clears the string.
            if (enteredDigits.getBytes().length == 6)
            {
                if (enteredDigits.equals("137979"))
                {
                    // Writes a one-byte store named "4242", whose presence drawOptions checks to
                    // show more entries.
                    GameUtil.saveStore("4242", new byte[1]);
                    GameUtil.playSound(0, false);
                }

                if (enteredDigits.equals("131379"))
                {
                    GameUtil.playSound(0, false);
                }
            }
        }

        switch (menuState[0])
        {
            case 100:
                switch (key)
                {
                    case 141:
                        GameUtil.playSound(18, false);
                        // The scroll may go below 0 here; drawScrollList clamps it to 0 on the
                        // next frame.
                        menuState[2]--;
                        break;
                    case 142:
                    case 145:
                        // Key 142 steps back and 145 forward, wrapping over pageTotal pages; the
                        // scroll resets so each page opens at its top.
                        menuState[1] = GameUtil.wrapIndex(menuState[1], key == 142 ? -1 : 1, pageTotal);
                        menuState[2] = 0;
                        break;
                    case 146:
                        GameUtil.playSound(18, false);
                        menuState[2]++;
                        break;
                    case 190:
                        GameUtil.playSound(0, false);
                        // Only marks closing; paintHelp performs the reset and reports the close
                        // on its next frame.
                        menuState[0] = 1000;
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Draws the options page title and image frames 0 to 3 in a column. When the "4242" store
     * exists it adds frame 4 and a row of frames 5 to 7, with a tighter step so the extra rows
     * fit.
     */
    public static void drawOptions(Graphics g, int top)
    {
        GameCanvas.instance.startScreen.drawMenuRow(g, 55, 15, 4, GameUtil.screenWidth / 2, top + 15, false, true);
        boolean unlocked = GameUtil.storeExists("4242");
        int startY = GameUtil.screenHeight / 2 - GameUtil.scaleX(30);
        int step = unlocked ? GameUtil.scaleX(15) : GameUtil.scaleX(20);

        for (int i = 0; i < 4; ++i)
        {
            GraphicsHelper.drawImageCentered(g, 0, 3, GameUtil.screenWidth / 2, startY + i * step, i, 30);
        }

        if (unlocked)
        {
            GraphicsHelper.drawImageCentered(g, 0, 3, GameUtil.screenWidth / 2, startY + 4 * step, 4, 30);
            GraphicsHelper.drawImageCentered(g, 0, 3, GameUtil.screenWidth / 2 - GameUtil.midScaleY(50), startY + 5 * step, 5, 30);
            GraphicsHelper.drawImageCentered(g, 0, 3, GameUtil.screenWidth / 2, startY + 5 * step, 6, 30);
            GraphicsHelper.drawImageCentered(g, 0, 3, GameUtil.screenWidth / 2 + GameUtil.midScaleY(50), startY + 5 * step, 7, 30);
        }
    }

    /**
     * The page parameter is the scroll page; the return value is that page clamped to the lines
     * actually present. The row count comes from the screen height, not from top and bottom.
     */
    public static int drawScrollList(Graphics g, String[] lines, int page, int top, int bottom)
    {
        // If midScaleX returned its argument, a 320-px-high screen would give (320 - 30 - 80) / 15
        // = 14 rows.
        int rows = (GameUtil.screenHeight - GameUtil.midScaleX(30) - 80) / GameUtil.midScaleX(15);
        int boxWidth = GameUtil.screenWidth == 176 ? GameUtil.screenWidth - 2 : GameUtil.screenWidth - 20;
        int boxX = (GameUtil.screenWidth - boxWidth) / 2;

        if (lines != null)
        {
            int count = lines.length;

            // Example: with 10 rows and 25 lines, the last page is 24 / 10 = 2, so 5 becomes 2 and
            // -1 becomes 0. An empty array gives -1 / 10 = 0, so nothing is drawn.
            if (page > (lines.length - 1) / rows)
            {
                page = (lines.length - 1) / rows;
            }

            if (page < 0)
            {
                page = 0;
            }

            int first = page * rows;

            for (int i = 0; i < rows; ++i)
            {
                int index = first + i;

                if (index >= count)
                {
                    break;
                }

                GraphicsHelper.drawText(g, lines[index], boxX + 5, top + 40 + i * GameUtil.midScaleX(15), 6, 0);
            }

            // Scroll bar when the text spans more than one page
            if (count > rows)
            {
                // Pages is rounded up: 25 lines over 10 rows gives 3.
                int pages = 1 + (count - 1) / rows;
                int barY = top + GameUtil.midScaleX(20);
                // The track height is rounded down to a multiple of the page count, so the thumb
                // for the last page ends exactly at the bottom of the track.
                int thumbHeight = (bottom - top - GameUtil.midScaleX(40)) / pages;
                int barHeight = thumbHeight * pages;
                g.setColor(16742144);
                g.drawRect(GameUtil.screenWidth - boxX - 7, barY, 5, barHeight);
                GraphicsHelper.fillColorRect(g, GameUtil.screenWidth - boxX - 7, barY + thumbHeight * page, 5, barHeight / pages, 16742144);
            }

            return page;
        }

        // A null array draws nothing and returns the page unclamped.
        return page;
    }

    /**
     * Draws the pause menu or whichever sub-screen is active; it returns false only once,
     * when the menu is left for good.
     */
    public static boolean paintPauseMenu(Graphics g)
    {
        switch (pauseMenuState[0])
        {
            case 0:
                // A new array also puts the cursor back on the first entry.
                pauseMenuState = new int[4];
                pauseMenuState[0] = 100;
                GameUtil.playSound(18, false);
                break;
            case 100:
            {
                int selected = pauseMenuState[3];
                // The dialog cursor is reset on every menu frame, so the confirm dialogs always
                // open with the cursor at 0.
                pauseMenuState[2] = 0;
                GameUtil.drawPanel(g, 130, 170, GameUtil.screenHeight / 2, 10);
                // Each row holds three values for drawMenuRow; the switch below applies a small y
                // offset to each row (-2, -4, -3, 0, -4).
                int[][] items = new int[][] {{48, 0, 4}, {53, 8, 4}, {53, 4, 4}, {54, 0, 4}, {48, 9, 3}};

                for (int i = 0; i < items.length; ++i)
                {
                    // Rows are 27 px apart around the centre: entry 0 at mid - 54 and entry 4 at
                    // mid + 54.
                    int y = GameUtil.screenHeight / 2 - 54 + i * 27;

                    if (selected == i)
                    {
                        GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2, y, 95, 26, 10218221);
                    }

                    switch (i)
                    {
                        case 0:
                            GameCanvas.instance.startScreen.drawMenuRow(g, items[i][0], items[i][1], items[i][2], GameUtil.screenWidth / 2, y - 2, selected == i, false);
                            break;
                        case 1:
                            GameCanvas.instance.startScreen.drawMenuRow(g, items[i][0], items[i][1], items[i][2], GameUtil.screenWidth / 2, y - 4, selected == i, false);
                            break;
                        case 2:
                            GameCanvas.instance.startScreen.drawMenuRow(g, items[i][0], items[i][1], items[i][2], GameUtil.screenWidth / 2, y - 3, selected == i, false);
                            break;
                        case 3:
                            GameCanvas.instance.startScreen.drawMenuRow(g, items[i][0], items[i][1], items[i][2], GameUtil.screenWidth / 2, y, selected == i, false);
                            break;
                        case 4:
                            GameCanvas.instance.startScreen.drawMenuRow(g, items[i][0], items[i][1], items[i][2], GameUtil.screenWidth / 2, y - 4, selected == i, false);
                            break;
                        default:
                            break;
                    }
                }

                // Both images share one bob offset taken from gameState % 4, so they move
                // together.
                int bob = GameUtil.frameOffset(GameUtil.gameState % 4);
                GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 90 + bob, 3);
                GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2 - 30, GameUtil.screenHeight / 2 - 90 + bob, 3);
                GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 15, GameUtil.screenHeight - GameUtil.midScaleX(20) - 10, 2);
                GameCanvas.tickFrame();
                break;
            }
            case 1000:
                // Entry 0 has no sub-screen and goes straight to the exit state on the next frame.
                pauseMenuState[0] = 10000;
                break;
            case 2000:
                // The help menu runs inside state 2000 until it reports closing, then the pause
                // menu returns.
                if (paintHelp(g))
                {
                    pauseMenuState[0] = 100;
                }

                break;
            case 3000:
                if (MainScene.paintSettingsPage(g))
                {
                    pauseMenuState[0] = 100;
                }

                break;
            case 4000:
            case 5000:
                // Entries 3 and 4 share this confirm dialog for tip 66. Slot 2 holds the dialog
                // cursor, and onPauseMenuKey resolves the choice.
                GameUtil.drawWrappedOptions(g, GameUtil.getTipText(66), true, pauseMenuState[2], 3, false);
                GameCanvas.tickFrame();
                break;
            // Selections 3 and 4 hand over to the game picker or the main menu and keep this method
            // returning true; any other selection ends the pause menu and returns false.
            case 10000:
                System.gc();

                // After the reset, slot 0 is 0 again, so the next call starts the pause menu from
                // init.
                if (pauseMenuState[3] == 3)
                {
                    showPicker();
                    pauseMenuState = new int[4];
                    break;
                }

                if (pauseMenuState[3] == 4)
                {
                    showMain();
                    pauseMenuState = new int[4];
                    break;
                }

                // Every other selection ends the pause menu, with the state cleared for the next
                // pause.
                pauseMenuState = new int[4];
                GameUtil.playSound(0, false);
                return false;
            default:
                break;
        }

        return true;
    }

    /**
     * Routes a key to whichever pause menu sub-screen is active, matching the states used in
     * paintPauseMenu.
     */
    public static void onPauseMenuKey(int key)
    {
        switch (pauseMenuState[0])
        {
            case 100:
                switch (key)
                {
                    // Keys -6 and 190 leave at once; forcing the selection to 0 makes state 10000
                    // return false instead of switching screens.
                    case -6:
                    case 190:
                        pauseMenuState[0] = 10000;
                        pauseMenuState[3] = 0;
                        GameUtil.notifyEngine(0, true);
                        return;
                    case 131:
                        if (pauseMenuState[3] == 0)
                        {
                            // Choosing entry 0 also notifies the engine with 1 before the exit.
                            GameUtil.notifyEngine(1, true);
                        }

                        // Each menu entry maps to its own state: 1000, 2000, ...
                        pauseMenuState[0] = 1000 + 1000 * pauseMenuState[3];
                        return;
                    case 141:
                    case 146:
                        // Key 141 moves up and 146 moves down, wrapping over the five entries.
                        pauseMenuState[3] = GameUtil.wrapIndex(pauseMenuState[3], key == 141 ? -1 : 1, 5);
                        GameUtil.playSound(18, false);
                        return;
                    default:
                        return;
                }
            case 2000:
                // Help's own close key moves it to phase 1000, which paintPauseMenu turns back
                // into state 100.
                onHelpKey(key);
                break;
            case 3000:
                MainScene.onKeySettingsPage(key);
                break;
            case 4000:
            case 5000:
            {
                // The first result element becomes the dialog cursor, and a second element of 1
                // means a choice was made. A choice at cursor 0 exits through 10000 with selection
                // 3 or 4 kept, so the picker or main menu is shown; any other choice returns to
                // the menu.
                int[] result = GameUtil.resolveCell(key, pauseMenuState[2], true);
                pauseMenuState[2] = result[0];

                if (result[1] == 1)
                {
                    if (result[0] == 0)
                    {
                        pauseMenuState[0] = 10000;
                        GameUtil.notifyEngine(0, true);
                        break;
                    }

                    pauseMenuState[0] = 100;
                }

                break;
            }
            default:
                break;
        }
    }

    /**
     * Page selects the entry in bestScores. The totals are the saved counts plus the amounts
     * shown, and selected picks which of the three buttons is highlighted. Nothing is saved here;
     * the best score is only raised for display.
     */
    public static void drawResultsPanel(Graphics g, int page, int score, int coins, int eggs, int doubled, int selected)
    {
        int shownCoins = coins;
        int shownEggs = eggs;

        // Both doublings stack, so coins can be shown at four times its value, for example 5
        // becomes 20.
        if (GameUtil.SaveData.nightMode == 1)
        {
            shownCoins *= 2;
            shownEggs *= 2;
        }

        if (doubled == 1)
        {
            shownCoins *= 2;
        }

        int best = GameUtil.SaveData.bestScores[page];
        int totalCoins = GameUtil.SaveData.getCount(0) + shownCoins;
        int totalEggs = GameUtil.SaveData.getCount(1) + shownEggs;
        // newRecord is taken before best is raised, so the marker appears only when this score
        // beats the saved best.
        boolean newRecord = score > best;

        if (score > best)
        {
            best = score;
        }

        GraphicsHelper.drawImageById(g, 3, 20, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 5, 33);
        GraphicsHelper.drawImageById(g, 3, 21, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2 - 5, 17);
        int bestY = GameUtil.screenHeight / 2 - 71;
        GameUtil.drawNumber(g, best, GameUtil.screenWidth / 2 + 35, bestY, 10, 0, false);

        // Blinking marker next to a new best score
        if (newRecord && score > 0 && GameUtil.gameState % 4 != 0)
        {
            // The marker is hidden when gameState % 4 is 0, so it shows on 3 of every 4 frames.
            GraphicsHelper.drawImageCentered(g, 3, 30, GameUtil.screenWidth / 2 + 60, bestY - 10, 3, 20);
        }

        int scoreY = GameUtil.screenHeight / 2 - 32;
        GameUtil.drawNumber(g, score, GameUtil.screenWidth / 2 + 35, scoreY, 10, 0, false);
        int markY = GameUtil.screenHeight / 2 - 10;

        if (doubled == 1)
        {
            // This runs in a 15-frame cycle. Phases 0 to 4 draw image 47 rising from markY - 2 to
            // markY - 4, phases 5 to 9 draw image 10 rising from markY - 5 to markY - 7, and
            // phases 10 to 14 draw nothing.
            int phase = GameUtil.gameState % 15;

            if (phase < 5)
            {
                int frame = GameUtil.gameState % 15;

                if (frame < 5)
                {
                    GraphicsHelper.drawImageById(g, 3, 47, GameUtil.screenWidth / 2 + 60, frame == 0 ? markY - 2 : markY - frame, 3);
                }
            }
            else if (phase < 12)
            {
                int frame = GameUtil.gameState % 15 - 5;

                if (frame < 5)
                {
                    GraphicsHelper.drawImageById(g, 3, 10, GameUtil.screenWidth / 2 + 60, frame == 0 ? markY - 5 : markY - 3 - frame, 3);
                }
            }
        }

        int coinsY = GameUtil.screenHeight / 2 + 10;
        GameUtil.drawNumber(g, shownCoins, GameUtil.screenWidth / 2 - 5, coinsY, 10, 0, false);
        GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - 64, coinsY, 0, 3, 0);
        GameUtil.drawNumber(g, totalCoins, GameUtil.screenWidth / 2 + 77, coinsY, 10, 0, false);
        int eggsY = GameUtil.screenHeight / 2 + 43;
        GameUtil.drawNumber(g, shownEggs, GameUtil.screenWidth / 2 - 5, eggsY, 10, 0, false);
        GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - 64, eggsY, 1, 3, 0);
        GameUtil.drawNumber(g, totalEggs, GameUtil.screenWidth / 2 + 77, eggsY, 10, 0, false);
        int buttonY = GameUtil.screenHeight / 2 + 74;

        for (int i = 0; i < 3; ++i)
        {
            // Buttons sit at the centre -53, 0 and +53; the selected one uses frame 4 + i instead
            // of i.
            int buttonX = GameUtil.screenWidth / 2 - 53 + i * 53;
            GraphicsHelper.drawImageCentered(g, 3, 30, buttonX, buttonY, selected == i ? 4 + i : i, 20);

            if (i == selected)
            {
                int gap = 25;
                // Arrows sit 25 px on each side of the selected button and bob by 1 px on
                // alternate frames.
                GraphicsHelper.drawImageById(g, 3, 29, buttonX - gap, buttonY + GameUtil.gameState % 2, 3);
                GraphicsHelper.drawImageById(g, 3, 29, buttonX + gap, buttonY + GameUtil.gameState % 2, 3);
            }
        }
    }
}
