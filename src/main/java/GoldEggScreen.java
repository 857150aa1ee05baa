import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class GoldEggScreen extends Scene {
	private final int STATE_LOAD = 0;
	private final int STATE_INPUT = 2000;
	private final int STATE_LEAVE = 3000;

	private final int FIELD_COUNT = 6;
	String[] inputValues = new String [] { "", "", "010", "0", "0" };
	private Vector receivedGifts;
	private int[][] buttonPositions;

	/**
	 * flags[0] selects the top-level state. 0 loads resources and then moves to 2000. 2000 runs
	 * the sub-steps held in flags[1]. 3000 sets GameCanvas.nextState to 1000 and drops any queued
	 * rewards.
	 */
	public void paint(Graphics g) {
		switch (flags[0]) {
			case STATE_LOAD:
				paintLoad(g);
				break;
			case STATE_INPUT:
				paintGifts(g);
				break;
			case STATE_LEAVE:
				GameCanvas.nextState = 1000;
				GameCanvas.instance.startScreen.getClass();
				setFlags(3000, 100, 0, 2);
				receivedGifts = null;
				break;
		}
	}

	public void setState(int s) {
		switch (flags[0]) {
			case STATE_LOAD:
				onLoadKey(s);
				break;
			case STATE_INPUT:
				onGiftsKey(s);
				break;
		}
	}

	public void onKey(int k) {
	}

	public void resetState() {
		setFlags(0, 0, 0, 0); 
	}

	private void paintLoad(Graphics g) {
		switch (flags[1]) {
			case 0:
				// table must exist before state 2000 reads slot 6 for the selection.
				initResources(g);
				setFlags(STATE_INPUT, 0, 0, 0); 
				break;
		}
	}

	private void onLoadKey(int s) {
	}


	private void initResources(Graphics g) {
		table = new Counters();
	}

	private void tickIdle() {
	}

	private void paintGifts(Graphics g) {
		switch (flags[1]) {
			case 0:
				// The gift back end answers the gifts sent to this player. This step waits while
				// receivedGifts is null and moves to the banner once a list is set.
				receivedGifts = GiftService.received();
				if (receivedGifts == null) {
					break;
				}
				setFlags(-1, 100, 0, 0); 
				break;
			case 100:
				if (!drawRewardBanner(g)) {
					flags[1] = 1000;
				}
				break;
			// Counts the gameCounts entries above zero. At least three are needed before the form
			// at 2000 is shown.
			case 1000:
				int nonZeroCounts;
				
				nonZeroCounts = 0;
				for (int i = 0; i < GameUtil.SaveData.gameCounts.length; i++) {
					if (GameUtil.SaveData.gameCounts[i] > 0) {
						nonZeroCounts++;
					}
				}
				// fewer than three entries: show the notice and leave the screen
				if (nonZeroCounts < 3) {
					GameCanvas.instance.startScreen.drawBackdrop(g, 1);
					GameUtil.drawMenu(g, GameUtil.getDialogLines(90, GameUtil.screenWidth - 25), 0, 2000);
					// 10000 on the next frame switches the top-level state to 3000, which leaves
					// the screen.
					setFlags(-1, 10000, -1, -1); 
				} else {
					flags[1] = STATE_INPUT;
				}
				break;
			case STATE_INPUT:
			case 2100:
			case 2200:
			case 2300:
				paintForm(g);
				break;
			case 2400:
				validateInput(g);
				break;
			case 10000:
				setFlags(3000, 1000, 0, 0);
				break;
		}
		GameCanvas.tickFrame();
	}

	private void onGiftsKey(int s) {
		switch (flags[1]) {
			case 100:
				handleRewardKey(s);
				break;
			case STATE_INPUT:
				onFormKey(s);
				break;
			case 2100:
				updateField(s, 2);
				break;
			case 2200:
				updateField(s, 4);
				break;
			case 2300:
				updateField(s, 3);
				break;
		}
	}

	/**
	 * Returns false when no reward rows are queued, which moves the caller on to step 1000.
	 * Otherwise it draws the first queued row, using its fields 2, 3 and 4 as the text.
	 */
	private boolean drawRewardBanner(Graphics g) {
		String[] gift;
		int[] pos;
		
		GameCanvas.instance.startScreen.drawBackdrop(g, 1);
		if (receivedGifts.size() == 0) {
			return false;
			
		}
		gift = (String[])receivedGifts.elementAt(0);
		switch (flags[2]) {
			case 0:
				String[] lines;
				
				lines = new String[] { "" + gift[2] + " 亲爱的", "金币 " + gift[3] + "个 " + gift[4] + "金蛋", "得到" };
				GameUtil.drawPanel(g, GameUtil.screenWidth - 10, lines.length * GameUtil.midScaleX(15) + 50, (GameUtil.screenHeight / 2 + 5), 11);
				g.setColor(0);
				pos = GameUtil.drawOptionsMenu(g, lines, false, -1, 3, false);
				GraphicsHelper.drawImageCentered(g, 0, 14, GameUtil.screenWidth / 2, pos[1], 3, 16);
				break;
			case 10000:
				// confirmed: the row's coins and eggs are credited and saved, and the next row shows
				GameUtil.SaveData.addCount(0, Integer.parseInt(gift[3]));
				GameUtil.SaveData.addCount(1, Integer.parseInt(gift[4]));
				GameUtil.SaveData.saveCounts();
				receivedGifts.removeElementAt(0);
				flags[2] = 0;
				break;
		}
		return true;
	}

	private void handleRewardKey(int s) {
		switch (flags[2]) {
			case 0:
				// 131 is the confirm key here and in the form, and 8 is the back key.
				if (s == 131) {
					flags[2] = 10000;
				}
				break;
		}
	}


	private void paintForm(Graphics g) {
		int sel;
		
		sel = table.get(6);
		drawInputForm(g, inputValues, sel);
	}

	/**
	 * The selection held in table slot 6 is kept within 0..4, one index per buttonPositions entry.
	 * Indices 0-2 open the three fields, 3 submits and 4 leaves the screen. Keys 145/146 move it
	 * forward and 141/142 move it back.
	 */
	private void onFormKey(int k) {
		int sel;
		
		sel = table.get(6);
		switch (k) {
			case 8:
				GameUtil.playSound(0, false);
				setFlags(3000, 0, 0, 0);
				break;
			case 131:
				GameUtil.playSound(0, false);
				switch (sel) {
					case 0:
						setFlags(-1, 2100, 0, 0); 
						break;
					case 1:
						setFlags(-1, 2200, 0, 0); 
						break;
					case 2:
						setFlags(-1, 2300, 0, 0); 
						break;
					case 3:
						setFlags(-1, 2400, 0, 0); 
						break;
					case 4:
						setFlags(3000, 0, 0, 0); 
						break;
				}
				break;
			case 145:
			case 146:
				if (sel < 4) {
					table.add(6, 1);
				}
				GameUtil.playSound(18, false);
				break;
			case 141:
			case 142:
				if (sel > 0) {
					table.add(6, -1);
				}
				GameUtil.playSound(18, false);
				break;
		}
	}

	private void drawInputForm(Graphics g, String[] inputs, int activeField) {
		String phone;
		String gold;
		int[] valueX;
		boolean useDecorations = (GameUtil.screenWidth) > 176;
		phone = inputs[2];
		gold = inputs[3];
		String eggs = inputs[4];
		valueX = new int[] { GameUtil.screenWidth / 2 + GameUtil.midScaleY(55) - 15, GameUtil.screenWidth / 2 + GameUtil.midScaleY(50) - 15,
			GameUtil.screenWidth / 2 + GameUtil.midScaleY(50) - 15 };
		int startY = GameUtil.screenHeight / 2 + 10;
		// Built once on first draw from the screen size at that moment. Later paints reuse the
		// same coordinates.
		if (buttonPositions == null) {
			buttonPositions = new int[][] { { (GameUtil.screenWidth) / 2 - GameUtil.midScaleY(60), startY - GameUtil.midScaleX(58) 
			}, { (GameUtil.screenWidth) / 2 - GameUtil.midScaleY(60), (startY - GameUtil.midScaleX(8)) - GameUtil.midScaleX(15) },
				{ (GameUtil.screenWidth) / 2 - GameUtil.midScaleY(60), (startY - GameUtil.midScaleX(8)) + GameUtil.midScaleX(15) },

				{ (GameUtil.screenWidth) / 2 - GameUtil.midScaleY(65), (startY + GameUtil.midScaleX(60)) },
				{ (GameUtil.screenWidth) / 2 + GameUtil.midScaleY(10), (startY + GameUtil.midScaleX(60)) }, };
		}
		GameCanvas.instance.startScreen.drawBackdrop(g, 1);
		GameCanvas.instance.eggHouseScreen.drawStatusBar(g);
		if (useDecorations) {
			GraphicsHelper.drawImageById(g, 2, 16, GameUtil.screenWidth / 2 - GameUtil.midScaleY(50), buttonPositions[0][1] - 35, 3);
			GraphicsHelper.drawImageCentered(g, 2, 21, GameUtil.screenWidth / 2 - GameUtil.midScaleY(50), buttonPositions[0][1] - 35 - 2, 2, 15);
		}
		GameUtil.drawPanel(g, GameUtil.midScaleY(170), GameUtil.midScaleX(150), startY, 10);
		GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2, buttonPositions[0][1], 150, 20, 10218221);
		drawFieldValue(g, phone, valueX[0], buttonPositions[0][1], flags[1] == 2100, true);
		GraphicsHelper.drawText(g, GameUtil.getTipText(43), (GameUtil.screenWidth) / 2 + GameUtil.midScaleY(65), buttonPositions[0][1], 3, 0);
		GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2, startY - GameUtil.midScaleX(8), GameUtil.midScaleY(150),
					GameUtil.midScaleX(70), 10218221);
		GraphicsHelper.drawText(g, GameUtil.getTipText(44), GameUtil.screenWidth / 2, startY - GameUtil.midScaleX(8) + GameUtil.midScaleX(35)
			+ 10, 3, 0);
		GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2 + GameUtil.midScaleY(25), buttonPositions[1][1], GameUtil.midScaleY(80), 23, 13040894);
		GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - GameUtil.midScaleY(35), buttonPositions[1][1], 1, 3, -1);
		GraphicsHelper.drawImageCentered(g, 2, 21, GameUtil.screenWidth / 2 + GameUtil.midScaleY(50), buttonPositions[1][1], 0, 15);
		drawFieldValue(g, eggs, valueX[1], buttonPositions[1][1], flags[1] == 2200, false);
		GraphicsHelper.fillRoundRectCentered(g, GameUtil.screenWidth / 2 + GameUtil.midScaleY(25), buttonPositions[2][1], GameUtil.midScaleY(80), 23, 13040894);
		GameUtil.drawIcon(g, GameUtil.screenWidth / 2 - GameUtil.midScaleY(35), buttonPositions[2][1], 0, 3, -1);
		GraphicsHelper.drawImageCentered(g, 2, 21, GameUtil.screenWidth / 2 + GameUtil.midScaleY(50), buttonPositions[2][1], 1, 15);
		drawFieldValue(g, gold, valueX[2], buttonPositions[2][1], flags[1] == 2300, false);
		if ((GameUtil.screenWidth) > 200) {
			GraphicsHelper.drawImageById(g, 2, 17, GameUtil.screenWidth / 2, buttonPositions[3][1] - 18, 3);
		}
		GraphicsHelper.drawImageById(g, 2, 23, (GameUtil.screenWidth) / 2 - GameUtil.midScaleY(30), buttonPositions[3][1], 3);
		GraphicsHelper.drawImageCentered(g, 2, 21, (GameUtil.screenWidth) / 2 - GameUtil.midScaleY(30), buttonPositions[3][1], 2, 15);

		GraphicsHelper.drawImageById(g, 2, 23, (GameUtil.screenWidth) / 2 + GameUtil.midScaleY(40), buttonPositions[3][1], 3);
		GraphicsHelper.drawImageCentered(g, 2, 21, (GameUtil.screenWidth) / 2 + GameUtil.midScaleY(40), buttonPositions[3][1], 3, 15);
		// The selection marker is shown only on the menu step, not while a field is being edited.
		if (flags[1] == STATE_INPUT) {
			if (activeField >= 0) {
				GameUtil.drawSlider(g, buttonPositions[activeField][0], buttonPositions[activeField][1], 1);
			}

		}
	}

	/**
	 * Only the number field is grouped, as 3+3+4 or 3+4+4 digits. "0101234567" becomes
	 * "010:123:4567" and "01012345678" becomes "010:1234:5678". Other lengths of 3 or more get one
	 * separator, so the default "010" shows as "010:". Shorter values are drawn unchanged.
	 */
	public void drawFieldValue(Graphics g, String value, int x, int y, boolean isActive, boolean groupDigits) {
		// split a 10- or 11-digit number into groups separated by ':'
		if (groupDigits) {
			switch (value.length()) {
				case 10:
					value = value.substring(0, 3) + ":" + value.substring(3, 6) + ":" + value.substring(6, 10);
					break;
				case 11:
					value = value.substring(0, 3) + ":" + value.substring(3, 7) + ":" + value.substring(7, 11);
					break;
				default:
					if (value.length() >= 3) {
						value = value.substring(0, 3) + ":" + value.substring(3, value.length());
					}
					break;
			}
		}
		// The active field is shifted 8 pixels left. This leaves room for the blinking marker
		// drawn at x.
		GameUtil.drawText(g, value, x + (isActive ? -8 : 0), y, 10, 2, false);
		// blinking cursor while the field is being edited
		if (isActive && GameUtil.frameCounter % 2 == 0) {
			GameUtil.drawText(g, ":", x, y + 4, 10, 2, false);
		}
	}

	/**
	 * Applies one key to inputValues[field]. Index 2 is the 11-digit number field, index 3 is gold and
	 * index 4 is eggs. Key 8 deletes the last character. Key 131 confirms, turns an empty field
	 * into "0" so validateInput can parse it, and returns to the form at 2000. Any other key is
	 * tried as a digit.
	 */
	private void updateField(int key, int field) {
		int code;
		
		code = GameUtil.getDigitKey(key);
		switch (code) {
			case 8:
				if (inputValues[field].length() > 0) {
					inputValues[field] = inputValues[field].substring(0, inputValues[field].length() - 1);
				}
				break;
			case 131:
				GameUtil.playSound(0, false);
				if (inputValues[field].equals("")) {
					inputValues[field] = "0";
				}

				setFlags(-1, 2000, 0, 0); 
				break;
			default:
				// The number field stays a String so its leading zeros survive. The amount fields
				// go through parseInt, so "0" plus '5' becomes "5". With at most 5 digits (99999)
				// the value always fits in an int. An emptied amount field stays empty until a
				// digit is typed.
				if (field == 2) {
					inputValues[field] = appendDigit(inputValues[field], code, 11);
				} else {
					String digits = appendDigit(inputValues[field], code, 5);
					if (digits.length() > 0) {
						inputValues[field] = "" + Integer.parseInt(digits);
						inputValues[field] = inputValues[field].trim();
					}
				}
				break;
		}
	}

	/**
	 * The checks run in a fixed order, so only the first failure is reported. Each failure moves
	 * the selection to the row to fix: 0 for the number, 2 for the gold row and 1 for the eggs
	 * row. That matches the order in which drawInputForm lays out the buttonPositions rows.
	 * Passing every check sends the gift through the gift back end, takes the coins and eggs sent
	 * from the saves, shows dialog 63 and goes to the banner step at 100.
	 */
	private void validateInput(Graphics g) {
		String phone;
		int gold;
		int eggs;
		
		phone = inputValues[2];
		gold = Integer.parseInt(inputValues[3]);
		eggs = Integer.parseInt(inputValues[4]);
		if (phone.length() < 10) {
			GameUtil.drawMenu(g, GameUtil.getDialogLines(59, 200), 0, 2000);
			setFlags(-1, STATE_INPUT, 0, 0); 
			table.set(6, 0);
		} else {
			// A request needs a nonzero amount of gold or eggs. Neither amount may exceed the
			// matching count from saveData.getCount.
			if (gold == 0 && eggs <= 0) {
				GameUtil.drawMenu(g, GameUtil.getDialogLines(60, 200), 0, 2000);
				table.set(6, 2);
				setFlags(-1, STATE_INPUT, 0, 0); 
			} else if (gold > GameUtil.SaveData.getCount(0)) {
				GameUtil.drawMenu(g, GameUtil.getDialogLines(61, 200), 0, 2000);
				table.set(6, 2);
				setFlags(-1, STATE_INPUT, 0, 0); 
			} else if (eggs > GameUtil.SaveData.getCount(1)) {
				GameUtil.drawMenu(g, GameUtil.getDialogLines(62, 200), 0, 2000);
				table.set(6, 1);
				setFlags(-1, STATE_INPUT, 0, 0); 
			} else {
				GiftService.send(phone, gold, eggs);
				GameUtil.SaveData.addCount(0, -gold);
				GameUtil.SaveData.addCount(1, -eggs);
				GameUtil.SaveData.saveCounts();
				GameUtil.drawMenu(g, GameUtil.getDialogLines(63, 200), 0, 2000);
				setFlags(-1, 100, 0, 0); 
			}
		}
	}

	/**
	 * 48..57 are the character codes of '0'..'9'. Any other code, or a string already at
	 * maxLength, leaves s unchanged.
	 */
	public String appendDigit(String s, int digit, int maxLength) {
		if (digit >= 48 && digit <= 57) {
			if (s.length() >= maxLength) {
				return s;
			} else {
				return s + String.valueOf((char)digit);
			}
		}
		return s;
	}

}
