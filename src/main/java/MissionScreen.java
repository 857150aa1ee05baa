/*
 * Runs a challenge-task screen for a MIDP game: a stack of menus drawn in a 176×202 panel, a local
 * list of 12 tasks whose completion and points persist in a record store, and a socket client that
 * logs the player in and fetches player, friend and list pages from a server. The UI side is
 * driven by static calls: createInstance once, then tick each frame with a key, with completeTask
 * and updateEffects coming from gameplay. The object is also a Thread whose run loop sleeps until
 * onConnected, then opens the socket, sends packets and blocks reading replies. parsePacket
 * rewrites the same menu fields the painter reads, guarded by drawEnabled, and moves the screen by
 * calling pushState and setInputMode.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements GameConstants, whose entryTable supplies each task's id (column 0) and points (column
 * 2), with column 1 feeding the hidden-task test; titleNames and tipTexts give the task names and
 * descriptions.
 */
public class MissionScreen extends Thread implements GameConstants {
    /**
     * The single live screen; every static entry point returns or does nothing while it is null,
     * so calls made before createInstance are ignored.
     */
    public static MissionScreen instance = null;

    /**
     * Cleared when the player backs out of the root menu; the next tick then rebuilds the screen
     * and reports false once.
     */
    private static boolean initialized = false;

    public static final int TIMEOUT_MS = 60000;
    public static final int SECOND_MS = 1000;
    public static final String SAVE_FILE_NAME = "s.dat";
    public static final int KIND_PLAIN = 1;
    public static final int KIND_NONE = 0;
    public static final int ICON_SIZE = 17;
    public static final int TEXT_WRAP_WIDTH = 140;
    public static final int LINE_HEIGHT = 15;
    public static final int ROW_PADDING = 18;
    public static final int TEXT_TOP = 36;
    public static final int DIALOG_NONE = 0;
    public static final int DIALOG_MESSAGE = 1;
    public static final int DIALOG_CONFIRM = 2;
    public static final int DIALOG_TEXT_ENTRY = 3;
    public static final int DIALOG_CONNECTING = 4;
    public static final int DIALOG_AWAITING_REPLY = 5;
    public static final int MODE_SIX = 6;
    public static final int OP_CODE_FIVE = 5;
    public static final int OP_CODE_SIX = 6;
    public static final int PAGE_HEADER_OFFSET = 28;
    public static final int ROW_LIMIT = 10;
    public static final String HIDDEN_TASK_TEXT = "隐藏的任务.";
    public static final int NO_SELECTION = -1;
    public static final int STEP_ONE = 1;
    public static final int STEP_ZERO = 0;
    public static final int FLAG_ONE = 1;
    public static final int FLAG_TWO = 2;
    public static final int FLAG_THREE = 3;
    public static final int FLAG_FOUR = 4;
    public static final int FLAG_FIVE = 5;

    public static final String SERVER_HOST = "203.0.113.14";
    public static final int SERVER_PORT = 8008;
    public static final int SLOT_ZERO = 0;
    public static final int SLOT_ONE = 1;
    public static final int SLOT_TWO = 2;
    public static final int MAX_SCORE = 500;
    public static final String HEADER_TAG_MS = "MS";
    public static final String HEADER_TAG_LGT = "LGT";
    public static final int OPTION_COUNT = 8;

    public static final String TAG_C1 = "C1";
    public static final String TAG_C3 = "C3";
    public static final String TAG_C6 = "C6";
    public static final String TAG_C8 = "C8";
    public static final String TAG_CA = "CA";
    public static final String TAG_CC = "CC";
    public static final String TAG_CE = "CE";
    public static final String TAG_DU = "DU";
    public static final String TAG_S2 = "S2";
    public static final String TAG_S4 = "S4";
    public static final String TAG_SD = "SD";
    public static final String TAG_SF = "SF";
    public static final String TAG_S5 = "S5";
    public static final String TAG_SB = "SB";
    public static final String TAG_S7 = "S7";
    public static final String TAG_S9 = "S9";
    public static final String TAG_DU_ALT = "DU";
    public static final String TAG_FF = "FF";
    public static final int ROLE_NONE = 0;
    public static final int ROLE_ONE = 1;
    public static final int ROLE_TWO = 2;
    public static final int ROLE_THREE = 3;
    public static final int ROLE_FOUR = 4;
    public static final int ROLE_FIVE = 5;
    public static final int ROLE_SIX = 6;
    public static final int ROLE_SEVEN = 7;
    public static final String TAG_C3_ALT = "C3";
    public static final String TAG_C6_ALT = "C6";
    public static final String TAG_C8_ALT = "C8";
    public static final String TAG_CC_ALT = "CC";
    public static final int LEVEL_ZERO = 0;
    public static final int LEVEL_ONE = 1;
    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int BIT_MASK_HIGH = 192;
    public static final int BUFFER_SIZE = 768;
    public static final int HEADER_LEN = 19;
    public static final int PREFIX_LEN = 6;
    public static final int SCROLL_STEP = 30;
    public static final int ROW_HEIGHT = 19;
    public static final int MAX_DIGITS = 10;
    public static final int CURSOR_ONE = 1;
    public static final int ITEMS_PER_PAGE = 6;
    public static final int KIND_TWO = 2;
    public static final int SORT_FIVE = 5;
    public static final int SORT_EIGHT = 8;
    public static final int EVENT_49 = 49;
    public static final int EVENT_50 = 50;
    public static final int EVENT_52 = 52;
    public static final int EVENT_53 = 53;
    public static final int EVENT_54 = 54;
    public static final int EVENT_56 = 56;
    public static final int EVENT_42 = 42;
    public static final int EVENT_35 = 35;

    public static final int EVENT_NEG6 = -6;

    public static final int VOID_ZERO = 0;
    public static final int INDEX_ZERO = 0;
    public static final int INDEX_ONE = 1;
    public static final int INDEX_FOUR = 4;
    public static final int INDEX_EIGHT = 8;

    public static int SCREEN_WIDTH;
    public static int HALF_WIDTH;
    public static int SCREEN_HEIGHT;
    public static int HALF_HEIGHT;

    public Image[] icons = new Image[17];
    public static Graphics graphics = null;
    /**
     * Cleared by parsePacket while it rewrites lists on the network thread, so paintFrame skips
     * those frames instead of drawing half-filled rows.
     */
    private boolean drawEnabled = true;
    /**
     * The graphics context is kept in a static field that every draw helper uses; constructing the
     * instance also starts the network thread, which waits until onConnected.
     */
    public static void createInstance(Graphics graphics, int screenWidth,int screenHeight) {
        instance = new MissionScreen(screenWidth, screenHeight);
        instance.setGraphics(graphics);
        initialized = true;
        instance.initScreen();
    }

    /**
     * Processes one key and draws one frame. When that key made the player leave the root menu,
     * handleKey has released the icons and cleared initialized; this call then rebuilds the screen
     * for the next visit and returns false instead of painting, which is the only case where it
     * returns false with an instance present.
     */
    public static boolean tick(Graphics g, int key) {
        if (instance == null) {
            return false;
        }
        instance.handleKey(key);
        if (initialized) {
            instance.paintFrame();
            return true;
        } else {
            initialized = true;
            instance.initScreen();
            return false;
        }
    }

    public static void completeTask(int task) {
        if (instance == null) {
            return;
        }
        instance.markTaskDone(task);
    }

    /**
     * Draws one step of the rising completion icon per call while effectTimer is positive. When
     * the timer reaches zero with exactly 11 tasks counted in stats[1], task 11 is awarded, which
     * restarts the effect; markTaskDone ignores it if task 11 is already done.
     */
    public static void updateEffects() {
        if (instance == null) {
            return;
        }
        if (instance.effectTimer > 0) {
            instance.drawEffect();
            if (instance.effectTimer == 0 && instance.stats[1] == 11) {
                completeTask(11);
            }
        }
    }

    /**
     * Only icon 11, the completion flash, is loaded here, and exit never frees it, because
     * updateEffects can draw it while the other icons are released. Both connection flags start
     * true, so the run loop started at the end parks in wait() until onConnected.
     */
    public MissionScreen(int width,int height) {
        SCREEN_WIDTH = width;
        HALF_WIDTH = SCREEN_WIDTH >> 1;
        SCREEN_HEIGHT = height;
        HALF_HEIGHT = SCREEN_HEIGHT >> 1;
        icons[11] = GraphicsHelper.getImage(16, 11, 0);
        loadStats();
        connectionClosed = true;
        closing = true;
        start();
    }

    public void setGraphics(Graphics gfx) {
        graphics=gfx;
    }

    void saveStats() {
        // stats[0..5] go to record 1 of s.dat, 4 little-endian bytes each.
        byte[] data = new byte[24];
        byte[] word = new byte[4];
        for (int index = 0; index < 6; index++) {
            writeInt32(word, stats[index]);
            System.arraycopy(word, 0, data, index * 4, 4);
        }
        GameUtil.saveStore(SAVE_FILE_NAME, data);
    }

    /**
     * With no saved record the stats keep their zero defaults; otherwise the first 24 bytes are
     * read back in the little-endian layout that saveStats writes.
     */
    void loadStats() {
        byte[] data = GameUtil.loadStore(SAVE_FILE_NAME);
        for (int index = 0; data != null && index < 6; index++) {
            stats[index] = readInt32(data, index * 4);
        }
    }

    /**
     * Centers the 176×202 panel: on a 240×320 screen panelX is 32 and panelY is 59. Resets the
     * menu stack to the root, clears both name slots to eight spaces and reallocates the 768-byte
     * receive buffer, which handleKey frees on exit.
     */
    void initScreen() {
        panelX = (SCREEN_WIDTH - 176) >> 1;
        panelY = (SCREEN_HEIGHT - 202) >> 1;
        stackDepth = 0;
        selectedIndex[stackDepth] = 0;
        activeSlot = 0;
        inputMode = DIALOG_NONE;
        menuState = 0;
        inputBuffers[0] = new String("        ");
        inputBuffers[SLOT_ONE] = new String("        ");
        netState = 0;
        resumeFlag = false;
        recvBuffer = new byte[BUFFER_SIZE];
        // getDefaultId gives 11 zeros; dropping the first leaves exactly the 10 bytes that fill
        // header bytes 9 to 18 in sendPacket.
        clientTag = getDefaultId().substring(1);
        // Loads icons 0 to 16 except 11, which the constructor already loaded.
        for (int index = 0; index < 17; index++) {
            if (11 != index) {
                icons[index] = GraphicsHelper.getImage(16, index, 0);
            }
        }
        loadMenuItems();
    }

    /**
     * Dispatches one key by the open dialog first, then by menu. Codes pair MIDP game actions with
     * number keys: UP is 1 or '2' (50), LEFT 2 or '4' (52), RIGHT 5 or '6' (54), DOWN 6 or '8'
     * (56), FIRE 8 or '5' (53). '*' (42) and '#' (35) act on the friend list, '1' (49) answers
     * confirm dialogs, and -6 acts as back or delete.
     */
    void handleKey(int key) {
        switch (key) {
            case -6:
                if (DIALOG_TEXT_ENTRY == inputMode) {
                    // Back in text entry deletes the last typed character by restoring its '_'
                    // placeholder; on an empty field it closes the dialog, and on the root menu it
                    // also drops the connection.
                    if (0 < inputLength) {
                        inputLength--;
                        inputBuffer.setCharAt(inputLength, '_');
                        inputBuffers[activeSlot] = inputBuffer.toString();
                    } else {
                        inputMode = DIALOG_NONE;
                        if (0 == menuState) {
                            disconnect(0);
                        }
                    }
					
                } else if (0 < inputMode) {
                    // Connecting and awaiting-reply dialogs cannot be dismissed; they close only
                    // when a reply or a disconnect changes inputMode.
                    if ((DIALOG_CONNECTING != inputMode) && (DIALOG_AWAITING_REPLY != inputMode)) {
                        inputMode = DIALOG_NONE;
                    }
					
                } else {
                    // Pops one menu level. Dropping below depth 0 leaves the screen entirely,
                    // freeing icons and network buffers and clearing initialized so that tick
                    // rebuilds on its next call.
                    if (--stackDepth < 0) {
						// 退出
                        for (int index = 0; index < 17; index++) {
                            if (11 != index) {
                                icons[index] = null;
                            }
                        }
                        sendBuffer = null;
                        recvBuffer = null;
                        System.gc();
                        initialized = false;						
                    } else {
						// 返回上级
                        menuState = savedStates[stackDepth];
                        switch (menuState) {
                            case 0:
                                // Going back to the root ends the session.
                                netState = 0;
                                disconnect(0);
                                activeSlot = 0;
                                loadMenuItems();
                                break;
                            case 2:
                                // Menu 2 has two entries, the names the login reply put in
                                // itemNames; packet 0 repeats the login to refresh the player
                                // info.
                                itemCount = 2;
                                sendPacket(0);
                                break;
                            case 4:
                                sendPacket(2);
                                break;
                            case 5:
                                sendPacket(4);
                                break;
                        }
                    }
                }
				break;
			case 1:
			case 50: {
				if (DIALOG_TEXT_ENTRY == this.inputMode) {
					// Up in the 4×10 character grid moves one row. From the top row it adds 40 and
					// lands on the button row (charIndex 40 to 49), e.g. 3 becomes 43, and from
					// there it returns to the bottom row, 43 becomes 33.
					if (charIndex > 9) {
						charIndex -= 10;
					} else {
						charIndex = charIndex + 40;
					}
				}
				else if (DIALOG_NONE == this.inputMode) {
					moveSelection(-1);
				}
				else if (DIALOG_CONFIRM == this.inputMode) {
					// In a confirm dialog only the number key '2' answers, choosing 1, the second
					// button; the UP action does nothing there.
					if (50 == key) {
						confirmChoice = 1;
						handleSelect();
					}
				}
				break;
			}	
			case 2:
			case 52: {
				switch (this.inputMode) {
					case DIALOG_NONE:{
						shiftPage(-1);
						break;
					}
					case DIALOG_CONFIRM:{
						if (0 == confirmChoice) {
							confirmChoice = 1;
						} else {
							confirmChoice = 0;
						}
						break;
					}
					case DIALOG_TEXT_ENTRY:{
						// Left wraps within a row: 10 to 9 would leave the row, so it becomes 19,
						// and 0 to -1 becomes 9 (in Java -1 % 10 is -1, hence the < 0 test). On
						// the button row it toggles between the two buttons.
						if (charIndex < 40) {
							charIndex--;
							if (9 == charIndex % 10 || charIndex < 0) {
								charIndex += 10;
							}
						}
						else if (0 == confirmChoice){
							confirmChoice = 1;
						} 
						else {
							confirmChoice = 0;
						}
						break;						
					}
				}
				break;
			}
			case 5:
			case 54: {
				switch (this.inputMode) {
					case DIALOG_NONE:{
						shiftPage(1);
						break;
					}
					case DIALOG_CONFIRM:{
						if (0 == confirmChoice) {
							confirmChoice = 1;
						} else {
							confirmChoice = 0;
						}
						break;
					}
					case DIALOG_TEXT_ENTRY:{
						// Right wraps within a row the same way: 19 to 20 becomes 10.
						if (charIndex < 40) {
							charIndex++;
							if (0 == charIndex % 10) {
								charIndex -= 10;
							}
						}
						else if (0 == confirmChoice){
							confirmChoice = 1;
						} 
						else {
							confirmChoice = 0;
						}
						break;						
					}
				}
				break;
			}
			case 6:
			case 56: {
				if (DIALOG_TEXT_ENTRY == this.inputMode) {
					// Down mirrors up: the bottom grid row goes to the button row (35 becomes 45),
					// and the button row returns to the top row (45 becomes 5).
					if (charIndex < 40) {
						charIndex += 10;
					} else {
						charIndex = charIndex - 40;
					}
				}
				else if (DIALOG_NONE == this.inputMode){
					moveSelection(1);	
				}
				break;
			}
			case 8:
			case 53: {
				handleSelect();
				break;
			}
				
			case 35:
				// 朋友信息界面，# 取消朋友
				if ((5 == menuState) && (DIALOG_NONE == this.inputMode)
						&& (selectedIndex[stackDepth] < itemCount)) {
					// The chosen friend's name goes to slot 1, which the removal packet 6 sends
					// because menu 5 is reached through the second menu-2 entry, which set
					// activeSlot to 1; dialog type 6 words the question with that name.
					inputBuffers[SLOT_ONE] = new String(itemNames[selectedIndex[stackDepth]]);					
					setInputMode(DIALOG_CONFIRM, 6);
				}
				break;
			case 42:
				// '*' on the friend list opens the name grid with prompt type 3; confirming there
				// sends packet 5.
				if ((5 == menuState) && (DIALOG_NONE == this.inputMode)) {
					setInputMode(DIALOG_TEXT_ENTRY, 3);
				}
				break;
			case 49:
			{
				// '1' answers yes, choice 0, in a confirm dialog.
				if (DIALOG_CONFIRM == this.inputMode) {
					confirmChoice = 0;
					handleSelect();
				}
				break;
			}
        }
    }

    /**
     * Acts on FIRE or '5' according to the open dialog, or on the highlighted row when none is
     * open. Most actions end in sendPacket, whose reply later moves the screen; nothing here waits
     * for the network.
     */
    void handleSelect() {

        if (DIALOG_NONE == this.inputMode) {
            switch (this.menuState) {
                case 0: {
                    // Root row 1 (player info) needs the server, so it first asks to connect; rows
                    // 0 and 2 open the local task list (menu 1) and the help pages (menu 3).
                    if (1 == this.selectedIndex[this.stackDepth]) {
                        setInputMode(DIALOG_CONFIRM, 0);
                    } else {
                        pushState(1 + this.selectedIndex[this.stackDepth]);
                    }
                    break;
                }
				case 1:{
					if (this.selectedIndex[this.stackDepth] < this.itemCount) {
						setInputMode(DIALOG_MESSAGE, 0);
					}
					break;
				}
                case 2: {
                    // Row 0 sends packet 2 and row 1 sends packet 4. activeSlot also picks which
                    // name slot later packets send (slot 0 holds the player's name from the login
                    // reply) and which header icon paint shows.
                    activeSlot = this.selectedIndex[this.stackDepth];
                    sendPacket(2 + this.selectedIndex[this.stackDepth] * 2);
                    break;
                }
				case 4:{
					if (this.selectedIndex[this.stackDepth] < this.itemCount) {
						// The flag parsed for that row is sent as the 4-character value field of
						// packet 3.
						pendingValue = this.itemFlags[this.selectedIndex[this.stackDepth]];
						sendPacket(3);
					}
					break;
				}
                case 5: {
                    if (this.selectedIndex[this.stackDepth] < this.itemCount) {
                        // Copies the friend's name into slot 1 so that packet 2 carries it.
                        inputBuffers[SLOT_ONE] = new String(this.itemNames[this.selectedIndex[this.stackDepth]]);
                        sendPacket(2);
                    }		
                    break;
                }
            }
			
		} else if (DIALOG_MESSAGE == this.inputMode) {		
            // On the friend list, acknowledging a message refreshes the list with packet 4.
            if (5 == this.menuState) {
                sendPacket(4);
                setInputMode(DIALOG_AWAITING_REPLY, 0);
            } else {
                this.inputMode = DIALOG_NONE;
            }
		
		} else if (DIALOG_CONFIRM== this.inputMode) {
            // Choice 0 is the first button, labelled yes; any other choice only closes the dialog.
            if (0 < confirmChoice) {
                this.inputMode = DIALOG_NONE;
            } else {
                if (0 == menuState) {
                    setInputMode(DIALOG_CONNECTING, 0);
                    // With a live connection the login packet goes out at once; otherwise
                    // onConnected wakes the run loop, which opens the socket and then sends packet
                    // 0 itself.
                    if (1 == netState) {
                        sendPacket(0);
                    } else if (0 == netState) {
                        onConnected();
                    }
                } else if (5 == menuState) {
                    // Packet 6 asks the server to remove the friend whose name is in slot 1.
                    sendPacket(6);
                }
            }
		
		} else if (DIALOG_TEXT_ENTRY == this.inputMode) {
            if (charIndex < 40) {
                // At most 8 characters fit in the field; typing the eighth moves the cursor to the
                // button row with the first button chosen.
                if (inputLength < 8) {
                    inputBuffer.setCharAt(inputLength, charset.charAt(charIndex));					
                    inputBuffers[this.activeSlot] = inputBuffer.toString();
                    inputLength++;
                    if (8 == inputLength) {
                        charIndex = 40;
                        confirmChoice = 0;
                    }
                }
            } else if (0 < confirmChoice) {
                this.inputMode = DIALOG_NONE;
                if (0 == menuState) {
                    disconnect(0);
                }
            } else if (0 < inputLength) {
                if (0 == menuState) {
                    sendPacket(1);
                } else {
                    sendPacket(5);
                }
            }
        }
    }

    /**
     * Wraps the highlight over the layout's row count, not itemCount, so on a short page it can
     * rest on an empty row; handleSelect and '#' mostly check itemCount before using it. E.g. with
     * 6 rows, up from row 0 gives row 5.
     */
    void moveSelection(int direction) {
        switch (direction) {
            case -1:
                selectedIndex[stackDepth]--;
                if (selectedIndex[stackDepth] < 0) {
                    selectedIndex[stackDepth] = pageLayouts[menuState][1] - 1;
                }
                return;
            case 1:
                selectedIndex[stackDepth]++;
                if (selectedIndex[stackDepth] > pageLayouts[menuState][1] - 1) {
                    selectedIndex[stackDepth] = 0;
                }
                return;
        }
    }

    /**
     * Turns pages only on paged lists (layout column 4 equal to 6: menus 1, 4 and 5) and on the
     * help pages of menu 3. For lists maxPage is the last page index, so the offset wraps over 0
     * to maxPage. For menu 3 maxPage is the page count 2: right from page 1 wraps to 0, and left
     * from 0 lands on 2, which paintFrame clamps to 1.
     */
    void shiftPage(int delta) {
        if ((6 == pageLayouts[menuState][4]) || (3 == menuState)) {			
            tmpIndex = scrollOffset[stackDepth] + delta;

            if (tmpIndex < 0) {
                tmpIndex = maxPage;
            } else if (3 == menuState) {
                if (tmpIndex >= maxPage) {
                    tmpIndex = 0;
                }
            } else if (tmpIndex > maxPage) {
                tmpIndex = 0;
            }
            if (tmpIndex != scrollOffset[stackDepth]) {
                scrollOffset[stackDepth] = tmpIndex;
                selectedIndex[stackDepth] = 0;
                // The local task list sits at depth 1 and is rebuilt here; lists at other depths
                // came from the server and are requested again, with sendPacket taking the page
                // number from scrollOffset.
                if (1 == stackDepth) {
                    loadMenuItems();
                } else {
                    switch (menuState) {
                        case 1:
                            sendPacket(3);
                            break;
						case 4:
                            sendPacket(2);
                            break;
						case 5:
                            sendPacket(4);
                            break;
                    }
                    setInputMode(DIALOG_AWAITING_REPLY, 0);
                }
            }
        }
    }

    /**
     * Draws the panel, header and body of the current menu beneath any dialog. The body follows
     * pageLayouts[menuState]: column 0 is the y of the first list row, 1 the list row count, 2 the
     * number of label and value rows, 3 the textTable index of the first label, and 4 is 6 for
     * paged lists.
     */
    void paint() {
        GameCanvas.instance.startScreen.drawBackdrop(graphics, 0);
		// 边框
        setColorRgb(0x6c, 0x71, 0x7a);
        drawRectFrame(panelX, panelY + 10, panelX + 175, panelY + 192);
        setGray(0);
        fillRectArea(panelX + 1, panelY + 11, panelX + 174, panelY + 191);

		// 绘制上下边框
        drawBoard(0);
        drawBoard(1);
		
        // The header icon depends on activeSlot: icon 9 or icon 10.
        drawImageAt(
		panelX + 17 - (icons[9 + activeSlot].getWidth() >> 1),
		panelY + 3,
		icons[9 + activeSlot]);
		
		// 标题描边
        setFontAndStyle(0, 2, 0, 4);
        // Drawing the title nine times at offsets 0 to 2 in mid gray, then once at the center
        // offset in white, gives it a one-pixel outline.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                drawText(panelX + 31 + col, panelY + 5 + row, textTable[menuState]);
            }
        }
        setFontAndStyle(0, 0, 0, 4);
        drawText(panelX + 32, panelY + 6, textTable[menuState]);

        if (menuState != 3) {
            if (6 == pageLayouts[menuState][4]) {
                drawImageAt(panelX + 65, panelY + 50, icons[8]); 
                drawImageRight(panelX + 111, panelY + 50, icons[14], 1);
				// 页码
                setFontAndStyle(0, 3, 0, 1);
                // Pages are shown counting from 1: offset 0 with maxPage 2 reads 1/3.
                tmpText = new String(new StringBuffer().append(1 + scrollOffset[stackDepth]).append("/").append(1 + maxPage).toString());
                drawText(HALF_WIDTH, (panelY + pageLayouts[menuState][0]) - 19, tmpText);
            }
			
            if (5 == menuState) {
                drawText(HALF_WIDTH, panelY + 50, "*:登录               #:取消");
            }

            for (int row = 0; row < pageLayouts[menuState][2]; row++) {	
                // The label and value rows start at y 30 and step 19 each, above the list rows
                // that start at layout column 0.
                tmpY = panelY + 30 + row * ROW_HEIGHT;								
				setFontAndStyle(0, 3, 0, 4);
                drawText(panelX + 7, tmpY, textTable[pageLayouts[menuState][3] + row]);
                setFontAndStyle(0, 2, 0, 8);
                drawText(panelX + 169, tmpY, rowTexts[row]);
				// 分割线
                setColorRgb(0xe4, 0xe4, 0xe4);
                fillRectArea(panelX + 7, tmpY + 13, panelX + 168, tmpY + 14);
            }
            for (int row = 0; row < pageLayouts[menuState][1]; row++) {
                drawButton(6, pageLayouts[menuState][0] + row * ROW_HEIGHT, 163, 15, 0);
                drawRow(row);
            }
			
            drawImageAt(HALF_WIDTH - (icons[5].getWidth() >> 1), panelY + 188, icons[5]);
        }
    }

    /**
     * Paints the menu, then either the highlighted row over it or, on menu 3, one page of help
     * text, and finally the open dialog on top.
     */
    void paintFrame() {
		if (false == drawEnabled) {
			return;
		}
        paint();
        if (menuState != 3) {
			// 绘制激活行
            drawButton(6, pageLayouts[menuState][0] + selectedIndex[stackDepth] * ROW_HEIGHT, 163, 15, 1);
            drawRow(selectedIndex[stackDepth]);
        } else {
            // Menu 3 has two help texts, textTable[28] and [29]; a left wrap in shiftPage can
            // leave the offset at 2, so it is clamped before indexing.
            if (scrollOffset[stackDepth] > 1) {
                scrollOffset[stackDepth] = 1;
            }
            drawImageAt(
            panelX + 65, 
            panelY + 30, 
            icons[8]);
            drawImageRight(
			panelX + 111, 
			panelY + 30, 
			icons[14],1); 
            setFontAndStyle(0, 3, 0, 1);
            // Here maxPage is already the page count, so it gets no +1 as in paint.
            tmpText = new String(new StringBuffer().append(1 + scrollOffset[stackDepth]).append("/").append(maxPage).toString());
            drawText(HALF_WIDTH, panelY + 29, tmpText);
            messageText = new String(textTable[28 + scrollOffset[stackDepth]]);
            drawWrappedText(4);
            drawImageAt(HALF_WIDTH - (icons[6].getWidth() >> 1), panelY + 188, icons[6]);
        }
        if (++frameCounter == 4) {
            frameCounter = 0;
        }
        if (inputMode > 0) {
            drawDialog();
        }
    }

    /**
     * Awards a task once, keyed by bit task of stats[4]. Points from column 2 of entryTable go
     * both to the total in stats[0] and to the points not yet sent in stats[3], and the bit also
     * goes into stats[5], the set that sendPacket(0) lists for the server. The result is saved at
     * once and the flash restarts at 10 frames. E.g. task 3 with stats[4] = 0b0101: bit 3 is
     * clear, so stats[4] becomes 0b1101.
     */
    void markTaskDone(int task) {
        if ((1 & (stats[4] >> task)) == 0 ) {
            stats[0] = stats[0] + GameConstants.entryTable[task][2];
            stats[1]++;
            stats[3] = stats[3] + GameConstants.entryTable[task][2];
            stats[4] = (stats[4] | (1 << task));
            stats[5] = (stats[5] | (1 << task));
            lastTaskId = GameConstants.entryTable[task][0];
            saveStats();
            effectTimer = 10;
        }
    }

    /**
     * Applies a task the server reports by its id rather than its index, scanning all 12 entries.
     * Unlike markTaskDone it leaves stats[3] and stats[5] alone and neither saves nor flashes; the
     * login-reply handler saves afterwards.
     */
    void markTaskDoneById(int id) {

        for (int index = 0; index < 12; index++) {
            if (id == GameConstants.entryTable[index][0]) {
                if (0 == ((1 & (stats[4] >> index)))) {
                    stats[0] = stats[0] + GameConstants.entryTable[index][2];
                    stats[1]++;
                    stats[4] = (stats[4] | (1 << index));
                }
            }
        }
    }

    /**
     * Places the flash 10, 20 or 30 pixels above the bottom edge according to the timer. As
     * updateEffects runs it for timer values 10 down to 1, the icon appears 10 pixels up, rises to
     * 20, holds at 30 for seven frames, and drops back to 20 on the last.
     */
    void drawEffect() {
        int offset;
        switch (effectTimer) {
            case 0:
            case 10:
                offset = -10;
                break;
            case 1:
            case 9:
                offset = -20;
                break;
            default:
                offset = -30;
                break;
        }
        drawImageAt(HALF_WIDTH - (icons[11].getWidth() >> 1), SCREEN_HEIGHT + offset, icons[11]); // 向上弹出闪光
        effectTimer--;
    }

    /**
     * Moves to menu, saving the current menu at the current depth so that back can restore it.
     * Re-entering the same menu keeps depth, selection and page and only reloads items and closes
     * any dialog, which lets server replies refresh a list in place. savedStates holds 4 entries
     * and the per-depth arrays hold 5, which bounds how deep menus can nest.
     */
    void pushState(int menu) {
		
        if (menu != menuState) {
            // disconnect sets the depth to -1 before pushing the root, so nothing is saved and the
            // root lands at depth 0.
            if (stackDepth >= 0) {
                savedStates[stackDepth] = menuState;
            }
            menuState = menu;
            stackDepth++;
            selectedIndex[stackDepth] = 0;
            scrollOffset[stackDepth] = 0;
        }
        loadMenuItems();
        inputMode = DIALOG_NONE;
    }

    /**
     * Slot 0 draws the top border at panelY and slot 1 the bottom at panelY + 185: icon slot tiled
     * every 2 pixels across x 7 to 167, a left cap from icon slot + 2, and a right cap from icon
     * slot + 15 whose right edge sits at panelX + 176.
     */
    void drawBoard(int slot) {
        tmpY = panelY + 185 * slot;		

        for (int col = 7; col < 169; col += 2) {
            drawImageAt(panelX + col, tmpY, icons[slot]);
        }
		
        drawImageAt(panelX, tmpY, icons[slot + 2]);
        drawImageRight(panelX + 176, tmpY, icons[1 + slot + 2 + 12], 1);
    }

    /**
     * Draws a box at panel-relative x, y of size w by h. The two offset frames leave the outer
     * corner pixels empty, which rounds the corners. Any positive selected ends in a green fill,
     * and zero fills it light gray.
     */
    void drawButton(int x, int y, int w, int h, int selected) {
        setColorRgb(0xd7, 0xd7, 0xd7);
        drawRectFrame(panelX + x - 1, panelY + y, (panelX + x) + w + 1, (panelY + y) + h);
        drawRectFrame(panelX + x, panelY + y - 1, (panelX + x) + w, (panelY + y) + h + 1);
		
        if (selected > 0) {
            setGray(0);
            fillRectArea(panelX + x, panelY + y, (panelX + x) + w, (panelY + y) + h);
            setColorRgb(0x98, 0xdd, 0x61);
            fillRectArea(panelX + x, panelY + y, (panelX + x) + w, (panelY + y) + h);
        } else {
            setColorRgb(0xe7, 0xe7, 0xe7);
            fillRectArea(panelX + x, panelY + y, (panelX + x) + w, (panelY + y) + h);
        }
    }

    /**
     * Fills the row texts and names for menus built locally; menus filled from server replies (2,
     * 4, 5 and menu 1 below depth 1) keep what parsePacket set.
     */
    void loadMenuItems() {
        switch (menuState) {
            case 0: {
                // Root values: total points out of 1000, tasks done out of 12, the server's point
                // total from the last login, and points not yet sent.
                rowTexts[0] = new String(new StringBuffer().append(stats[0]).append(textTable[19]).toString());
                rowTexts[1] = new String(new StringBuffer().append(stats[1]).append("/").append(12).append(textTable[20]).toString());
                rowTexts[2] = new String(new StringBuffer().append(stats[2]).append(textTable[18]).toString());
                rowTexts[3] = new String(new StringBuffer().append(stats[3]).append(textTable[18]).toString());
                for (int index = 0; index < 3; index++) {
                    itemNames[index] = new String(textTable[1 + index]);
                }
                itemCount = 3;
                break;
			}

            case 1: {
                if (1 == stackDepth) {
                    maxPage = 1;
                    rowTexts[0] = new String("经典小游戏2");
                    // 12 tasks at 6 per page: page 0 holds tasks 0 to 5 and page 1 tasks 6 to 11,
                    // matching maxPage = 1.
                    tmpIndex = Math.min(ITEMS_PER_PAGE, 12 - scrollOffset[stackDepth] * ITEMS_PER_PAGE);
                    for (int index = 0; index < tmpIndex; index++) {
                        tmpY = index + scrollOffset[stackDepth] * 6;
                        itemNames[index] = new String(GameConstants.titleNames[tmpY]);
						// 个位为是否完成
						itemFlags[index] = 10 * GameConstants.entryTable[tmpY][1] + ((stats[4] >> tmpY) & 1);
                        itemScores[index] = new String(new StringBuffer().append(GameConstants.entryTable[tmpY][2]).append(textTable[18]).toString());
                        // Flag 10 arises only when column 1 of the entry is 1 and the done bit is
                        // 0; such a task shows as hidden until it is done, when the flag becomes
                        // 11.
                        if (10 == itemFlags[index]) {
                            itemDescs[index] = new String(HIDDEN_TASK_TEXT);
                        } else {
                            itemDescs[index] = new String(GameConstants.tipTexts[tmpY]);
                        }
                    }
                    itemCount = Math.min(ITEMS_PER_PAGE, 12 - scrollOffset[stackDepth] * ITEMS_PER_PAGE);
                }
                break;
			}

            case 3: {
                maxPage = 2;
                break;
			}
        }
    }

    /**
     * Draws a row's content only when the row holds an item. Plain menus (layout column 4 is 0)
     * center the name. The task list draws a check box, the hidden label or the name, and for done
     * tasks the box again plus, at depth 1, a 'newest' icon beside the task whose id equals
     * lastTaskId. Other menus left-align the name, and paged lists add the score at the right
     * edge.
     */
    void drawRow(int row) {		
        if (row < itemCount) {
            if (pageLayouts[menuState][4] == 0) { 								
                setFontAndStyle(0, 3, 0, 1);
                drawText(panelX + 88, panelY + 2 + pageLayouts[menuState][0] + ROW_HEIGHT * row, itemNames[row]);
				
            } else if (menuState == 1) { // 挑战任务栏
                drawImageAt(panelX + 7, panelY + pageLayouts[menuState][0] + 1 + ROW_HEIGHT * row, icons[12]);
                setGray(0);
                fillRectArea(panelX + 9, panelY + pageLayouts[menuState][0] + 2 + ROW_HEIGHT * row, panelX + 20,
                panelY + pageLayouts[menuState][0] + 13 + ROW_HEIGHT * row);
                setFontAndStyle(0, 3, 0, 4);
                if (itemFlags[row] == 10) {
                    drawText(
                    panelX + 25, 
                    (panelY + pageLayouts[menuState][0] + 2) + (19 * row),
                    "{隐藏的任务}");
                } else {
                    drawText(
                    panelX + 25, 
                    (panelY + pageLayouts[menuState][0] + 2) + (19 * row), 
                    itemNames[row]);
					
                    if ((itemFlags[row] % 10) > 0) {
                        drawImageAt(panelX + 7,
						panelY + pageLayouts[menuState][0] + 1 + ROW_HEIGHT * row,
						icons[12]);
                        // The task index is page × 6 + row, e.g. row 2 on page 1 is task 8; rows
                        // map to local tasks only at depth 1.
                        if (stackDepth == 1 && lastTaskId == GameConstants.entryTable[scrollOffset[stackDepth] * ITEMS_PER_PAGE + row][0]) {
							// 绘制最新获得
                            drawImageAt(panelX + 4, ((panelY + 4) + pageLayouts[menuState][0]) + ROW_HEIGHT * row, icons[13]);
                        }
                    }
                }
				
            } else {
                  setFontAndStyle(0, 3, 0, 4);
                  drawText(
				  panelX + 8,
				  panelY + pageLayouts[menuState][0] + 2 + 19 * row,
				  itemNames[row]);
            }
            if (6 == pageLayouts[menuState][4]) {
                setFontAndStyle(0, 2, 0, 8);
                drawText(
				panelX + 169, 
				(panelY + 2 + pageLayouts[menuState][0] + ROW_HEIGHT * row), 
				itemScores[row]);
            }
        }
    }

    /**
     * Splits messageText into at most 8 lines using currentFont widths, then draws them 15 pixels
     * apart, starting 36 below the panel top, or 50 on the help pages. align 1 centers on the
     * screen and 4 left-aligns 18 pixels into the panel; other values draw nothing. E.g. with
     * 12-pixel characters a line holds 11: after 132 pixels the twelfth breaks, because 132 > 140
     * − 12.
     */
    void drawWrappedText(int align) {  

        String[] lines = new String[8];
        int lineWidth = 0;
		int wrapWidth = TEXT_WRAP_WIDTH;
        int lineCount = 0;
        char[] chars = messageText.toCharArray();
        int lineStart = 0;
        int index;

        for (index = 0; index < chars.length; index++) {
            int charWidth = currentFont.charWidth(chars[index]);
            // A line breaks before the character that would push it past 140 pixels. A space at
            // the start of the new line is skipped. Output is limited to 8 lines; the rest is
            // dropped.
            if (lineWidth > wrapWidth - charWidth) { // 像素达到宽度
                if (7 == lineCount) {
                    break;
                }
                lines[lineCount] = new String(chars, lineStart, index - lineStart);
                lineWidth = 0;
                lineStart = index;
                lineCount++;
				// 去除换行后空格
                if (' ' == chars[lineStart]) {
                    lineStart++;
                }
            }
            lineWidth = lineWidth + charWidth;
        }
        // Also an empty last line, so an empty text or a trailing space draws no null line.
        if (lineStart <= chars.length) {
            lines[lineCount] = new String(chars, lineStart, index - lineStart);
        }
		
        if (3 == menuState) {
            tmpIndex = 50;
        } else {
            tmpIndex = 36;
        }
	
		setFontAndStyle(0, 2, 0, align);
		
        for (int line = 0; line < lineCount + 1; line++) {
			if (align == 1) {
				 // 居中对齐
				drawText(
				HALF_WIDTH,
				panelY + tmpIndex + (LINE_HEIGHT * line),
				lines[line]
				);
				
			} else if (align == 4) {
				 // 左对齐
				 drawText(
				 panelX + ROW_PADDING,
				 panelY + tmpIndex + (LINE_HEIGHT * line),
				 lines[line]);
            }
			
		}
    }

    /**
     * Opens a dialog of mode with message type. Every call puts the grid cursor on the first
     * character and the choice on the first button. Text entry also restarts the field as eight
     * '_' placeholders in the active slot, which sendPacket later cuts to the typed length.
     */
    void setInputMode(int mode, int type) {
        if (DIALOG_TEXT_ENTRY == mode) {
			inputBuffer = new StringBuffer("________");
			inputBuffers[activeSlot] = inputBuffer.toString();
			inputLength = 0;
        }
        this.inputMode = mode;
        charIndex = 0;
        confirmChoice = 0;
        this.dialogType = type;
    }

    /**
     * Overlays the white dialog panel with an 'info' title and the message for dialogType, then
     * the controls for inputMode. Type 0 shows no message. Type 4 has no case here, so it shows
     * the text that a CC error reply stored in messageText.
     */
    void drawDialog() {		
        drawButton(6, 11, 163, 180, 2);
        setGray(0);
        fillRectArea(panelX + 6, panelY + 11, panelX + 169, panelY + 191);
        drawButton(6, 15, 163, 10, 0);
        setFontAndStyle(0, 2, 0, 1);
        drawText(HALF_WIDTH, panelY + 15, "info");

        switch (dialogType) {
            case 1:
                messageText = new String("第一次登录,请输入用户名.");
                break;
            case 2:
                messageText = new String("用户名已存在,请重新输入.");
                break;
            case 3:
                messageText = new String("请输入要登录的朋友的用户名.");
                break;
            case 5:
                messageText = new String("完成朋友登录.");
                break;
            case 6:
                messageText = new String(new StringBuffer().append(itemNames[selectedIndex[stackDepth]]).append(" 要从朋友栏里取消吗?").toString());
                break;
            case 7:
                messageText = new String("结束取消.");
                break;
            case 8:
                messageText = new String("接续失败.");
                break;
        }
        if (dialogType > 0) {
            drawWrappedText(1);
        }

        switch (inputMode) {
            case DIALOG_MESSAGE:
                // A message dialog shows the highlighted row's description, drawn only on the task
                // list.
                if (null != itemDescs[selectedIndex[stackDepth]]) {
                    messageText = new String(itemDescs[selectedIndex[stackDepth]]);
                }
                if (1 == menuState) {
                    drawWrappedText(4);
                }
                drawButton(64, 169, 47, 12, 1);
                setFontAndStyle(0, 2, 0, 1);
                drawText(HALF_WIDTH, panelY + 170, textTable[24]);
                break;			
            case DIALOG_CONFIRM:
                setFontAndStyle(0, 2, 0, 1);
                if (0 == menuState) {
                    drawText(HALF_WIDTH, panelY + 65, "要接续到魔比克");
                    drawText(HALF_WIDTH, panelY + 80, "玩家服务器吗?");
                    drawText(HALF_WIDTH, panelY + 110, "(接续时发生");
                    drawText(HALF_WIDTH, panelY + 125, "通信费.)");
                }
				
                // Two 47-pixel buttons at panel x 37 and 94, labelled yes and no; the chosen one
                // is drawn green.
                for (int index = 0; index < 2; index++) {
                    drawButton(37 + index * 57, 169, 47, 12, confirmChoice == index ? 1 : 0);
                    setFontAndStyle(0, 2, 0, 1);
                    drawText(panelX + 38 + 24 + index * 57, panelY + 170, textTable[26 + index]);
                }
                break;						
            case DIALOG_TEXT_ENTRY:
                drawButton(16, 70, 143, 20, 0);
                setFontAndStyle(0, 2, 0, 1);
                drawText(HALF_WIDTH, panelY + 75, inputBuffer.toString());

                // The 40 characters of charset sit in a 4×10 grid at a 16-pixel pitch: index 23 is
                // column 3, row 2, boxed at panel x 58, y 132.
                for (int index = 0; index < 40; index++) {
                    drawButton(10 + (index % 10 << 4), 100 + (index / 10 << 4), 11, 11, index == charIndex ? 1 : 0);
                    setFontAndStyle(0, 2, 0, 1);
                    drawText(
                            panelX + 16 + (index % 10 << 4),
                            panelY + 101 + (index / 10 << 4),
                            new StringBuffer().append("").append(charset.charAt(index)).toString());
                }
				
                for (int index = 0; index < 2; index++) {
                    // The buttons highlight only while the cursor is on the button row, charIndex
                    // 40 or more.
                    drawButton(37 + index * 57, 169, 47, 12, confirmChoice == index && charIndex > 39 ? 1 : 0);
                    setFontAndStyle(0, 2, 0, 1);
                    drawText(panelX + 38 + 24 + index * 57, panelY + 170, textTable[24 + index]);
                }
                break;								
            case DIALOG_CONNECTING:
                setFontAndStyle(0, 2, 0, 1);
                drawText(HALF_WIDTH, HALF_HEIGHT, "接续中…");
                break;
				
            case DIALOG_AWAITING_REPLY:
                setFontAndStyle(0, 2, 0, 1);
                drawText(HALF_WIDTH, HALF_HEIGHT, "接续中…");
                break;
        }
    }

    /**
     * Leaves in tmpText a field of at least width characters, left-aligned and padded with spaces:
     * padField(2, 4) gives "2   ". A negative value pads the current tmpText instead, which is how
     * sendPacket pads names; longer text is kept whole.
     */
    void padField(int value, int width) {
        StringBuffer buffer;

        if (value>=0) {
            buffer=new StringBuffer(new StringBuffer().append("").append(value).toString());
        } else {
            buffer=new StringBuffer(tmpText);
        }
		
        int padding = width - buffer.length();

        for (int index = 0; index < padding; index++) {
            buffer.append(' ');
        }
		
        tmpText = new String(buffer);
    }

/**************NETWORK***********/
    void pauseTasks() {
        // Drops a live connection without the failure dialog and remembers that it did, so
        // resumeTasks can later show that the connection ended.
        if (0 != netState) {
            disconnect(0);
            resumeFlag = true;
        }		
    }

    void resumeTasks() {
        // Shows the failure message once after a pause that cut a connection.
        if (true == resumeFlag) {
            resumeFlag = false;
            setInputMode(DIALOG_MESSAGE, 8);
        }
    }

    /**
     * Builds and sends one request; type indexes commandCodes, giving the two-character code that
     * starts the body. Fields are fixed-width and space-padded: an 8-character name for every type
     * but 0 and 4, a value for types 0 and 3, page number and page size 6 for types 2, 3 and 4,
     * and for type 0 the count and 4-digit ids of the tasks in stats[5]. E.g. type 4 on page 0
     * gives the body "CA1   6   ".
     */
    void sendPacket(int type) {
		
        StringBuffer buffer = new StringBuffer(commandCodes[type]);
        if (type != 0 && type != 4) {
            if (type != 1 && type != 5) {
                tmpText = new String(inputBuffers[activeSlot]);
            } else {
                // Packets 1 and 5 carry a typed name, so only inputLength characters are taken,
                // leaving out the '_' placeholders.
                tmpText = new String(inputBuffers[activeSlot].toCharArray(), 0, inputLength);
            }
            padField(-1, 8);
            buffer.append(tmpText);
        }
        if (type == 0) {
            padField(2, 4);
            buffer.append(tmpText);
        } else if (type == 3) {
            padField(pendingValue, 4);
            buffer.append(tmpText);
        }
        if (type == 2 || type == 3 || type == 4) {
            padField(scrollOffset[stackDepth] + 1, 4);
            buffer.append(tmpText);
            padField(6, 4);
            buffer.append(tmpText);
        }
        if (type == 0) {
            int count = 0;
            StringBuffer listBuffer = new StringBuffer();
            for (int index = 0; index < 12; index++) {
                if (((stats[5] >> index) & 1) == 1) {
                    count++;
                    padField(GameConstants.entryTable[index][0], 4);
                    listBuffer.append(tmpText);
                }
            }
            padField(count, 4);
            buffer.append(tmpText);
            if (count > 0) {
                buffer.append(listBuffer.toString());
            }
        }
        // The 192-byte frame holds "MS" at byte 0, the total length as 4 space-padded digits at 2,
        // "LGT" at 6, the 10-character clientTag at 9 and the body from 19. For the type 4 example
        // sendLength is 10 + 19 = 29, written as "29  ".
        sendBuffer = null;
        sendBuffer = new byte[192];
        System.arraycopy(HEADER_TAG_MS.getBytes(), 0, sendBuffer, 0, 2);

        sendLength = buffer.length() + HEADER_LEN;
        padField(sendLength, 4);
        byte[] bytes = tmpText.getBytes();
        System.arraycopy(bytes, 0, sendBuffer, 2, bytes.length);
        System.arraycopy(HEADER_TAG_LGT.getBytes(), 0, sendBuffer, PREFIX_LEN, 3);
        System.arraycopy(clientTag.getBytes(), 0, sendBuffer, HEADER_LEN >> 1, clientTag.length());
        byte[] body = buffer.toString().getBytes();
        System.arraycopy(body, 0, sendBuffer, HEADER_LEN, body.length);
 
        // Type 7 answers the server's DU packet and does not cover the screen with the waiting
        // dialog.
        if (7 != type) {
            setInputMode(DIALOG_AWAITING_REPLY, 0);
        }	
        writeBuffer();

    }

    /**
     * Sends sendLength bytes of sendBuffer; a failed write closes the connection and shows the
     * failure message through disconnect(1).
     */
    void writeBuffer() {
		
        try {
            if (!closing) {
                // Before each send, the next read is set to expect only the 6-byte prefix ("MS"
                // plus the 4-digit length), so a reply that the run loop reads at once keeps its
                // length. The run loop acts on pendingAction 2 by calling readHeader.
                expectedLength = PREFIX_LEN;
                netState       = 1;
                pendingAction  = 2;
            }
			
            outStream.write(sendBuffer, 0, sendLength);
            outStream.flush();
			
        } catch (Exception ex) {
            System.out.println(ex);
            disconnect(1);
        }
		
    }

    /**
     * Runs on the network thread: reads the 6-byte prefix, turns its length into the count of
     * bytes still to come, and reads the body over the start of recvBuffer, so the reply's own tag
     * sits at bytes 0 and 1. E.g. the prefix "MS30  " leaves 24 bytes.
     */
    void readHeader() {
		
        try {
            // readFully waits for every byte asked for; the end of the stream throws.
            inStream.readFully(recvBuffer, 0, expectedLength);
            String length = new String(recvBuffer, 2, 4).trim();
            expectedLength = Integer.parseInt(length) - PREFIX_LEN;
            // Rejects totals below 6 or bodies larger than the 768-byte buffer before reading
            // further.
            if (expectedLength < 0 || expectedLength > recvBuffer.length) {
                throw new IllegalArgumentException(length);
            }
            netState       = 2;

            readBody();

        } catch (Exception ex) {
            System.out.println(ex);
            // A reply that cannot be read ends the connection, as a failed send does, unless the
            // player closed it.
            if (!closing) {
                disconnect(1);
            }
        }
		
    }

    void readBody() {
		
        try {
            inStream.readFully(recvBuffer, 0, expectedLength);

            // parsePacket returns 1 on every normal path, so each parsed reply re-arms the run
            // loop to read the next header.
            if (1 == parsePacket()) {
                expectedLength = PREFIX_LEN;
                netState       = 1;
                pendingAction  = 2;

            }
        } catch (Exception ex) {
            System.out.println(ex);
            // A body cut short or a field that does not parse: painting goes on and the
            // connection ends, as in readHeader.
            drawEnabled = true;
            if (!closing) {
                disconnect(1);
            }
        }
    }

    /**
     * Dispatches on the two-character tag at bytes 0 and 1 of the body: some tags open dialogs or
     * send follow-ups, S5 fills the player info, and SB, S7 and S9 fill list pages that the second
     * half decodes. Painting is off meanwhile; if an exception escapes, readBody turns it back on.
     */
    int parsePacket() {

		drawEnabled = false;
		
        int result = NO_SELECTION;
        tmpText = new String(recvBuffer, 0, HEADER_TAG_MS.length());
	
        // The server asks for a new name: the name grid opens with prompt type 1.
        if (0 == tmpText.compareTo(TAG_S2)) {
            setInputMode(DIALOG_TEXT_ENTRY, 1);
        } else if (0 == tmpText.compareTo(TAG_S4)) {
            // S4 makes the client send the login packet again.
            sendPacket(0);
        } else if (0 == tmpText.compareTo(TAG_SD)) {
            setInputMode(DIALOG_MESSAGE, 5);
			
        } else if (0 == tmpText.compareTo(TAG_SF)) {
            setInputMode(DIALOG_MESSAGE, 7);
			
        } else if (0 == tmpText.compareTo(TAG_S5)) {
		
            // Player info: after the tag come five fields of 8, 8, 8, 4 and 4 characters (bytes
            // 2–9, 10–17, 18–25, 26–29, 30–33), shown in rowTexts with valueSuffixes. Field 0 is
            // the player's name, kept in slot 0, and field 1 the server point total, kept in
            // stats[2]. Then come a 4-digit task count at byte 34 and 4-digit task ids from byte
            // 38.
            int offset = playerInfoFieldSizes[0];
            int index;
			
            for (index = 0; index < 5; index++) {
                String field = new String(recvBuffer, offset, playerInfoFieldSizes[1 + index])
                .trim();
                if (0 == index) {
                    inputBuffers[SLOT_ZERO] = new String(field);
                } else if (1 == index) {
                    stats[2] = Integer.parseInt(field);
                }
                rowTexts[index] = new String(new StringBuffer().append(field).append(valueSuffixes[index]).toString());
                offset += playerInfoFieldSizes[1 + index];
            }
			
            // index is 5 after the loop, so the count and each id use width
            // playerInfoFieldSizes[5] = 4.
            int taskCount = Integer.parseInt(new String(recvBuffer, offset, playerInfoFieldSizes[index]).trim());
            int pos = offset + playerInfoFieldSizes[index];
            for (int j = 0; j < taskCount; j++) {
                markTaskDoneById(Integer.parseInt(new String(recvBuffer, pos, playerInfoFieldSizes[index]).trim()));
                pos += playerInfoFieldSizes[index];
                // Stops when the next id would run past the end of the body.
                if (pos + playerInfoFieldSizes[index] > expectedLength) {
                    break;
                }
            }
            // After a login reply the pending points and the pending-task set are cleared and
            // saved, so later login packets list only tasks completed after this.
            stats[3] = 0;
            stats[5] = 0;
            saveStats();
            // Menu 2's two entries; loadMenuItems does nothing for menu 2, so these survive
            // pushState.
            itemNames[0] = new String(textTable[4]);
            itemNames[1] = new String(textTable[5]);
            pushState(2);
			
        } else if (0 == tmpText.compareTo(TAG_SB)) {
            result = 0;
        } else if (0 == tmpText.compareTo(TAG_S7)) {
            result = 1;
        } else if (0 == tmpText.compareTo(TAG_S9)) {
            result = 2;
        } else if (0 == tmpText.compareTo(TAG_DU)) {
            // DU is answered with the DU packet, without the waiting dialog.
            sendPacket(7);
			
        } else if (0 == tmpText.compareTo(TAG_FF)) {
            // Error replies hold a code in bytes 2 and 3: C3 reopens the name grid with the
            // name-taken prompt, C6 and C8 show the connection failure message, and CC shows the
            // server's own text from byte 4 over a name grid.
            String code = new String(recvBuffer, 2, 2);
            if (0 == code.compareTo(TAG_C3_ALT)) {
                setInputMode(DIALOG_TEXT_ENTRY, 2);
            } else if (0 == code.compareTo(TAG_C6_ALT)) {
                setInputMode(DIALOG_MESSAGE, 8);
            } else if (0 == code.compareTo(TAG_C8_ALT)) {
                setInputMode(DIALOG_MESSAGE, 8);
            } else if (0 == code.compareTo(TAG_CC_ALT)) {
                messageText = new String(recvBuffer, 4, Math.max(0, expectedLength - 4));
                setInputMode(DIALOG_TEXT_ENTRY, 4);
            }
        }	
		

        if (NO_SELECTION == result) {
			drawEnabled = true;
			return 1;
		}
		
        switch (result) {
            case 0:
            case 1:
            case 2: {
				
				// List page layout by result (0 for SB, the friend list, 1 for S7, 2 for S9): a
				// header field of fieldSizes[result] = 4, 8 or 16 characters, a 4-digit total, a
				// 4-digit page count, then records of fieldSizes[result + 5] = 16, 24 or 102
				// bytes.
				String head = new String(recvBuffer, 2, fieldSizes[result]).trim();
				
                if (0 == result) {
                    rowTexts[0] = new String(new StringBuffer().append(head).append(valueSuffixes[4]).toString());
                } else if (result == 1) {
                    rowTexts[0] = new String(new StringBuffer().append(head).append(valueSuffixes[0]).toString());
                } else {
                    rowTexts[0] = new String(head);
                }			
				
                int offset = 2 + fieldSizes[result];
                totalCount = Integer.parseInt(new String(recvBuffer, offset, 4).trim());
                offset += 4;
                maxPage = Integer.parseInt(new String(recvBuffer, offset, 4).trim());
				
                // The page count becomes the last page index that shiftPage wraps on: 3 pages give
                // maxPage 2, and 0 stays 0.
                if (maxPage > 0) {
					maxPage -= 1;
				}
				
				offset += 4;
				// Counts the records that fit in the rest of the body, capped at the 6 rows: e.g.
				// a friend page with a 62-byte body has offset 14 and (62 − 14) / 16 = 3 records.
				itemCount = (expectedLength - offset) / fieldSizes[result + 5];
				itemCount = Math.max(0, Math.min(itemCount, itemNames.length));
				
                for (int index = 0; index < itemCount; index++) {
					
					// Each record starts with a name of fieldSizes[result + 1] = 8, 16 or 32
					// characters. Result 0 adds an 8-digit score (8 + 8 = 16), result 1 a 4-digit
					// score and a 4-digit flag (16 + 4 + 4 = 24), and result 2 a score, a 64-byte
					// description and a 2-digit flag (32 + 4 + 64 + 2 = 102).
					itemNames[index] = new String(recvBuffer, offset, fieldSizes[result + 1]).trim();
					offset += fieldSizes[result + 1];
					
                    if (0 == result) {
						String score = new String(recvBuffer, offset, 8).trim();
						offset += 8;
						
						tmpIndex = Integer.parseInt(score);
						
                        itemScores[index] = new String(new StringBuffer().append(tmpIndex).append(" 点").toString());
						
                    } else {					
						String score = new String(recvBuffer, offset, 4).trim();
						offset += 4;
						
						tmpIndex = Integer.parseInt(score);
						
                        itemScores[index] = new String(new StringBuffer().append(tmpIndex).append(" 点").toString());

                        if (1 == result) {

							String flag = new String(recvBuffer, offset, 4).trim();
							offset += 4; 
							itemFlags[index] = Integer.parseInt(flag);
							
                        } else {
						
                            itemDescs[index] = new String(recvBuffer, offset, 64);
                            offset += 64;
							
                            String flag = new String(recvBuffer, offset, 2);
                            offset += 2;	

                            itemFlags[index] = Integer.parseInt(flag);
							
                            // As in the local list, flag 10 hides the description.
                            if (10 == itemFlags[index]) {
								
                                itemDescs[index] = new String(HIDDEN_TASK_TEXT);
                            }						
							
                        }
                    }
                }

                // Friend pages show as menu 5, S7 pages as menu 4 and S9 pages as menu 1 from the
                // server; pushState keeps the depth when that menu is already open, as after a
                // page turn.
                if (result == 0) {
                    pushState(5);
                } else if (result == 1) {
                    pushState(4);
                } else {
					pushState(1);
                }
				
                break;
			}

        }

		drawEnabled = true;
		return 1;
		
    }

    /**
     * Arms the run loop to open the socket with pendingAction 1. The fields are set before the
     * notify under the lock, so the woken thread sees the action, and clearing connectionClosed
     * inside the lock pairs with the re-check in run.
     */
    void onConnected() {
        handshakeFlag = false;
        closing = false;
        netState = 1;
        pendingAction = 1;
        synchronized (this) {
            connectionClosed = false;
            notify();
        }

    }

    /**
     * Closes the streams once per connection. Closing them also makes a read blocked on the
     * network thread fail, and closing = true keeps readHeader and readBody from calling
     * disconnect again. Whatever the connection state, a screen off the root returns to the root,
     * and mode 1 shows the failure message.
     */
    void disconnect(int mode) {
		
        if (!connectionClosed) {
            connectionClosed = true;
            closing          = true;

            if (inStream != null) {
                try {
                    inStream.close();
                    inStream = null;
                } catch (Exception ex1) {
					System.out.println(ex1);
                }
            }
			
            if (outStream != null) {
                try {
                    outStream.close();
                    outStream = null;
                } catch (Exception ex) {
                    System.out.println(ex);
                }
            }
        }

        if (0 != menuState) {
            stackDepth = -1;
            pushState(0);
        }

        netState = 0;

        if (1 == mode) {
             setInputMode(DIALOG_MESSAGE, 8);
        }
    }

	@Override
    public void run() {
	
        while (true) {
			
            if (connectionClosed) {
                synchronized (this) {
                    try {
                        // Checked again under the lock, so an onConnected in between is not lost.
                        if (connectionClosed) {
                            wait();
                        }
                    } catch (Exception ex) {
						System.out.println(ex);
                    }
                }
				
            } else {

                if (!closing) {
					
                    switch (pendingAction) {
						
                        case 1:
                            pendingAction = 0;
                            // The server is the MIDlet's Player-Server-Host and -Port attributes,
                            // or SERVER_HOST and SERVER_PORT when they are absent.
                            try {
                                String host = GameCanvas.instance.game.getAppProperty("Player-Server-Host");
                                String port = GameCanvas.instance.game.getAppProperty("Player-Server-Port");
                                StreamConnection connection = (StreamConnection) Connector.open(new StringBuffer().append("socket://")
                                        .append(null == host ? SERVER_HOST : host).append(":")
                                        .append(null == port ? String.valueOf(SERVER_PORT) : port).toString());
                                inStream = connection.openDataInputStream();
                                outStream = connection.openDataOutputStream();
                            } catch (Exception ex) {
                                System.out.println(ex);
                                disconnect(1);
                                break;
                            }
                            // Login packet 0 carries the pending tasks of stats[5].
                            sendPacket(0);
                            break;
							
                        case 2:
                            pendingAction = 0;
                            readHeader();
                            break;
                    }
                }
				
                try {
                    Thread.sleep(200L);
                } catch (Exception ex) {
					System.out.println(ex);
                }
            }
        }
    }

    /**
     * The font is always the default font, kept in currentFont for measuring wrapped text. gray
     * picks the color, and style is combined with Graphics.TOP (0x10), so 1 means HCENTER, 4 LEFT
     * and 8 RIGHT.
     */
    void setFontAndStyle(int face, int gray, int size, int style) {
        currentFont = Font.getDefaultFont();
        graphics.setFont(currentFont);
        setGray(gray);
        textFlags = 0x10 | style;
    }

    /**
     * Indexes colorLevels: 0 is white, 1 light gray (192), 2 mid gray (128) and 3 black.
     */
    void setGray(int level) {
        setColorRgb(colorLevels[level], colorLevels[level], colorLevels[level]);
    }

    void setColorRgb(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    void fillBackground(int level) {
        setGray(level);
        fillRectArea(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
    }

    /**
     * Takes two corners; drawRect with width x2 − x1 outlines x1 through x2.
     */
    void drawRectFrame(int x1, int y1, int x2, int y2) {
        graphics.drawRect(x1, y1, x2 - x1, y2 - y1);
    }

    /**
     * Corners are inclusive: (10, 10) to (12, 12) fills a 3×3 block.
     */
    void fillRectArea(int x1, int y1, int x2, int y2) {
	
        graphics.fillRect(x1, y1, x2 - x1 + 1, y2 - y1 + 1);
    }

    /**
     * Always draws in the small plain system font (Font.SIZE_SMALL is 8), whatever setFontAndStyle
     * set; only textFlags and the color carry over.
     */
    void drawText(int x, int y, String text) {
		graphics.setFont(Font.getFont(0x00, 0x00, 8));
		
		graphics.drawString(text, x, y, textFlags);
    }

    void drawImageAt(int x, int y, Image image) {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT.
        graphics.drawImage(image, x, y, 20);
    }

    /**
     * x is the right edge of the image.
     */
    void drawImageRight(int x, int y, Image image, int flag) {
        drawImageAt(x - image.getWidth(), y, image);
    }
	
    /**
     * Little-endian; the top byte is left unmasked so that it carries the sign. E.g. the bytes F4
     * 01 00 00 give 500.
     */
    int readInt32(byte[] bytes, int offset) {
        return bytes[offset + 3] << 24 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 1] & 0xff) << 8 | bytes[offset] & 0xff;
    }

    /**
     * Writes value into bytes 0 to 3, low byte first, matching readInt32.
     */
    public void writeInt32(byte[] bytes, int value) {
	
        bytes[0] = (byte) value;
        bytes[1] = (byte) (value >> 8);
        bytes[2] = (byte) (value >> 16);
        bytes[3] = (byte) (value >> 24);
		
    }
	
    public String getDefaultId() {
        return "00000000000";
    }	

    int tmpIndex;
    /**
     * Frames left of the completion flash; markTaskDone sets it to 10.
     */
    int effectTimer;
    /**
     * Saved state: 0 total points, 1 tasks done, 2 the server's point total, 3 points not yet
     * sent, 4 done-task bits, 5 bits of tasks not yet sent.
     */
    int[] stats = new int[6];
    int menuState;
    /**
     * Parent menu at each depth, restored by back.
     */
    int[] savedStates = new int[4];
    int panelX;
    int panelY;
    int stackDepth;
    /**
     * Highlighted row and page for each stack depth.
     */
    int[] selectedIndex = new int[5];
    int[] scrollOffset = new int[5];
    int totalCount;
    /**
     * Last page index for paged lists; the page count on menu 3.
     */
    int maxPage;
    int activeSlot;
    /**
     * One of the DIALOG_ constants; only at 0 do keys reach the menu.
     */
    int inputMode;
    int frameCounter;
    int itemCount;
    String[] rowTexts = new String[5];
    String[] itemNames = new String[6];
    String[] itemScores = new String[6];
    String[] itemDescs = new String[6];
    /**
     * Per row: the done bit in the units digit and the hidden marker 10; for S7 rows it is the
     * value sent with packet 3.
     */
    int[] itemFlags = new int[6];
    int lastTaskId;
    /**
     * Values 0 to 39 select a grid cell of charset; 40 and above mean the button row.
     */
    int charIndex;
    int confirmChoice;
    int dialogType;
    int inputLength;
    /**
     * Name slot 0 is the player's and slot 1 a friend's; sendPacket sends the one at activeSlot.
     */
    String[] inputBuffers = new String[2];
    StringBuffer inputBuffer = new StringBuffer();
    int pendingValue;
    String messageText;
    private DataOutputStream outStream = null;
    private DataInputStream inStream = null;
    /**
     * True while no connection is wanted; run waits on it.
     */
    boolean connectionClosed;
    boolean handshakeFlag;
    /**
     * 1 means connect, 2 read a reply, 0 nothing.
     */
    int pendingAction;
    /**
     * True from disconnect until onConnected; it stops run's actions and the second disconnect
     * from a failed read.
     */
    boolean closing;
    /**
     * 0 is idle, 1 connected and expecting a prefix, 2 reading a body.
     */
    int netState;
    boolean resumeFlag;
    String clientTag;
    byte[] sendBuffer;
    byte[] recvBuffer;
    int sendLength;
    /**
     * Bytes the next read takes: 6 for a prefix, then the rest of the reply, which parsePacket
     * also uses as the body's length.
     */
    int expectedLength;
    int recvCount;
    /**
     * Scratch values shared by many methods; tmpText is also padField's output and each call
     * overwrites it.
     */
    int tmpY;
    String tmpText;

    Font currentFont;
    int textFlags;

    /**
     * The tag width, then the widths of the S5 fields; the last width also serves the task count
     * and ids.
     */
    public static final int[] playerInfoFieldSizes = new int[] {2, 8, 8, 8, 4, 4};
    public static final String[] valueSuffixes = new String[] {" 丛", " 痢", " 困", " 俺", " 疙"};
    /**
     * Indices 0 to 2 are header widths per list, 1 to 3 name widths, and 5 to 7 record widths.
     */
    public static final int[] fieldSizes = new int[] {4, 8, 16, 32, 64, 16, 24, 102};
    public static final String[] textTable = new String[] {"挑战任务", "挑战任务栏", "玩家信息", "挑战课题是?", "游戏目录", "看朋友信息", "获得点数", "完成任务", "玩家总点数", "未登入点数", "游戏名", "玩家 ID", "玩家点数", "玩家排行", "玩游戏", "已登录的朋友", "新的ID登录", "新的朋友登录", " 点", "/1000 点", " 费", " 位", " 费", " 位", "EZ", "取消", "1.是", "2.否", "玩魔比克游戏的同时可以完成跟游戏无关的挑战性任务.完成任务时获得的点数叫玩家点数,每个游戏最多可以获得1000点", "玩家点数是所有魔比克游戏中获得的点数的合算.登录服务器可以看到自己的点数和朋友的点数以及完成的任务.设定挑战课题."};
    /**
     * One row for each of menus 0 to 5, with columns as paint reads them.
     */
    public static final int[][] pageLayouts = new int[][] {{125, 3, 4, 6, 0}, {68, 6, 1, 10, 6}, {144, 2, 5, 11, 0}, {0, 0, 0, 0, 2}, {68, 6, 1, 11, 6}, {68, 6, 1, 15, 6}};
    /**
     * 40 characters; grid row r holds indices 10r to 10r + 9.
     */
    public static final String charset = "0123456789abcdefghijklmnopqrstuvwxyz.*!?";
    public static final int[] colorBits = new int[] {192, 128, 64, 128};
    /**
     * Indexed by sendPacket's type.
     */
    public static final String[] commandCodes = new String[] {"C1", "C3", "C6", "C8", "CA", "CC", "CE", "DU"};
    public static final int[] colorLevels = new int[] {255, 192, 128, 0};
	
}
