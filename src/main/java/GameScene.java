/*
 * Runs one play session as a frame-driven state machine: paint draws a frame for the state in
 * Scene.flags[0], and setState changes that state from key codes. During play the player record
 * `table` stays near the centre while the `items` list (enemies and pickups) and the `entities`
 * background list shift against the player's velocity. The player is pulled toward or pushed from
 * the nearest enemy depending on whether their poses differ. Enemies spawn from the screen edges
 * with score-weighted kinds, and touching one ends the run and leads to the result screens.
 * loadTables must run before play because spawnEnemy divides by its rows, and startLevel must run
 * before drawing because it creates `table` and `items`.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Counter slots as used here: 2 angle, 3 speed, 4 pose, 5 and 6 velocity, 7 character, 8 kind, 9
 * pose timer, 14 hit or collection marker, 15 frames counted by drawActor, 16 spawned-enemy count
 * and 17 attraction frames. Items reuse 2, 3, 4, 8, 9 and 14 with the same meaning.
 */
public class GameScene extends Scene {

	/**
	 * Element 0 is the base enemy count and element 1 is the score needed for each extra enemy.
	 */
	private int[] enemyCap;
	/**
	 * Distance at which the pull starts; the pull falls linearly from maxPull at distance zero to
	 * nothing at this radius.
	 */
	private int magnetRadius;
	private int maxPull;
	/**
	 * Slot 15 must exceed switchCooldown before key 131 can boost again; switchPoints is the score
	 * given for each boost.
	 */
	private int switchCooldown;
	private int switchPoints;

	/**
	 * Each row holds a minimum score, a base weight out of 1000 and a score divisor; rows A to E
	 * weight enemy kinds 1 to 5.
	 */
	private int[] spawnRatesA;
	private int[] spawnRatesB;
	private int[] spawnRatesC;
	private int[] spawnRatesD;
	private int[] spawnRatesE;

	public final int kindTwo = 2;
	public final int kindThree = 3;
	public final int kindFour = 4;
	public final int kindFive = 5;
	public final int kindSix = 6;
	public final int kindSeven = 7;
	public final int kindEight = 8;
	public final int kindNine = 9;
	public final int kindTen = 10;
	public final int kindThirteen = 13;
	public final int kindFourteen = 14;
	public final int kindFifteen = 15;
	public final int kindSixteen = 16;
	public final int kindSeventeen = 17;

	private int[] pickupDeltas;
	/**
	 * Decoration only (kind 0 stars and the 21/22 drift layers); these are never tested for
	 * collisions, unlike `items`.
	 */
	private Vector entities;
	/**
	 * Position of the moving figure in the tutorial loop; it is rebuilt at step 0 of every loop.
	 */
	int[] demoPos;

	/**
	 * Each field comes from a fixed row of the resource table, either the whole row or its first
	 * value.
	 */
	public void loadTables(int[][] resource) {
		enemyCap = GameUtil.rowAt(resource, 80);

		magnetRadius = GameUtil.firstValue(resource, 83);
		maxPull = GameUtil.firstValue(resource, 84);
		switchCooldown = GameUtil.firstValue(resource, 85);
		switchPoints = GameUtil.firstValue(resource, 86);

		spawnRatesA = GameUtil.rowAt(resource, 87);
		spawnRatesB = GameUtil.rowAt(resource, 88);
		spawnRatesC = GameUtil.rowAt(resource, 89);
		spawnRatesD = GameUtil.rowAt(resource, 90);
		spawnRatesE = GameUtil.rowAt(resource, 91);
		this.coinChance = GameUtil.firstValue(resource, 95);
		this.eggChance = GameUtil.firstValue(resource, 96);
		this.focusIndex = GameUtil.firstValue(resource, 97);
		this.anchor = GameUtil.firstValue(resource, 98);
		this.pickupDeltas = GameUtil.rowAt(resource, 99);
	}

	/**
	 * `index` becomes pageCount, which picks the save entry in gameCounts and the page passed to
	 * reportScore and the result panel.
	 */
	public GameScene(int index, int caseIndex) {
		pageCount = index;
		this.caseIndex = caseIndex;
	}

	@Override
	public void paint(Graphics g) {
		switch (Scene.flags[0]) {
			case 0:
				// States 0 and 100 both build a fresh level; 0 goes through the tutorial in 200,
				// while 100 (the restart from the result menu) skips to 400.
				startLevel();
				setFlags(200, 0, 0, 0);
				break;
			case 100:
				startLevel();
				setFlags(400, 0, 0, 0);
				break;

			case 200:
				drawBackground(g);
				drawActor(g, table, true);
				drawHud(g);
				// flags[2] turns to 1 when key 8 is pressed in setState; flags[3] is the tutorial
				// frame counter.
				if (Scene.flags[2] == 0) {
					drawMenu(g, pageCount);
					drawDemo(g, Scene.flags[3]++);
					GameCanvas.tickFrame();
				} else {
					setFlags(400, 0, 0, 0);
					initSlots();
				}
				break;
			case 400:
				initSlots();
				// flags[2] is set to 40 here, and state 500 counts it down as the choice timeout.
				setFlags(500, 0, 40, 0);
				break;
			case 444:
				// Black overlay: nothing updates, and only key 190 returns to play.
				g.setColor(0);
				g.fillRect(0, 0, GameUtil.screenWidth, GameUtil.screenHeight);
				GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
				GraphicsHelper.drawImageById(g, 3, 39, GameUtil.screenWidth / 2, GameUtil.screenHeight / 2, 3);
				GraphicsHelper.drawImageById(g, 3, 38, GameUtil.screenWidth - 32, GameUtil.screenHeight - 16, 3);
				GameUtil.drawSmallIcon(g, GameUtil.screenWidth - 30, GameUtil.screenHeight - GameUtil.midScaleX(20) + 10, 2);
				GameCanvas.tickFrame();
				break;
			case 500:
				drawBackground(g);
				drawActor(g, table, true);
				drawHud(g);
				// flags[2] counts down each frame as the choice timeout; a result of 100 keeps the
				// current level, and any other non-negative value is stored as the chosen level.
				int choice = drawChoice(g, Scene.flags[1], Scene.flags[2]--, Scene.flags[3] != 0);
				if (choice >= 0) {
					if (choice != 100)
						table.set(levelSlot, choice);
					setFlags(1000, 0, 0, 0);
				}
				GameCanvas.tickFrame();
				break;
			case 1000:
				drawBackground(g);
				drawActor(g, table, true);
				drawHud(g);
				boolean introDone = animateIntro(g);
				GameCanvas.tickFrame();
				if (introDone)
					setFlags(2000, 0, 0, 0);
				break;
			case 2000:
				updateFrame(g);
				GameCanvas.tickFrame();
				// checkCollisions returns true only on an enemy hit, so collecting pickups keeps
				// play going.
				if (checkCollisions()) {
					setFlags(3000, 0, 0, 0);
					GameUtil.setPendingId(1000);
				}
				break;
			case 3000:
				runPhase(g);
				break;
			case 10000:
				// Records the best score before state 100 rebuilds the level.
				reportScore(pageCount);
				setFlags(100, 0, 0, 0);
				break;
			case 20000:
				reportScore(pageCount);
				MenuScreen.showPicker();
				break;
			case 30000:
				drawBackground(g);
				drawHud(g);
				// The pause menu stays up for as long as paintPauseMenu returns true.
				if (!MenuScreen.paintPauseMenu(g))
					setFlags(2000, -1, -1, -1);
				break;
			case 40000:
				reportScore(pageCount);
				MenuScreen.showEggHouse();
				break;
		}
	}

	@Override
	public void setState(int key) {
		switch (Scene.flags[0]) {

			case 200:
				// Only the first press counts; later presses find flags[2] already non-zero.
				if (key == 8 && Scene.flags[2] == 0)
					Scene.flags[2] = 1;
				break;

			case 444:
				switch (key) {
					case 190:
						Scene.flags[0] = 2000;
						break;
				}
				break;

			case 500:
				setFlag(key);
				break;

			case 2000:
				switch (key) {
					case 8:
						// The score is recorded before pausing, and sound is reset while the menu
						// is shown.
						reportScore(pageCount);
						setFlags(30000, -1, -1, -1);
						GameCanvas.instance.soundPlayer.reset();
						break;
					case 131:
						// The boost only fires once slot 15 has passed switchCooldown; it resets that
						// counter and sets the pose timer above 20 so updatePlayer flips the pose
						// on its next frame.
						if (table.get(15) > switchCooldown) {
							table.set(9, 21);
							table.set(15, 0);
							setScore(switchPoints);
							GameUtil.playSound(10, false);
						}
						break;

					case 190:
						Scene.flags[0] = 444;
						break;
				}
				break;

			case 3000:
				// Sub-state 1500 is the night-opened screen, which waits for key 131 before
				// showing the results.
				if (Scene.flags[1] == 1500) {
					if (key == 131)
						setFlags(-1, 2000, -1, -1);
					break;
				} else if (Scene.flags[1] == 2000) {
					switch (key) {
						case 8:
						case 131:
							GameUtil.playSound(0, false);
							// Confirm maps cursor 0 to 40000 (egg house), 1 to 10000 (restart) and
							// 2 to 20000 (picker); runPhase starts the cursor at 1.
							if (Scene.flags[3] == 0)
								setFlags(40000, 0, 0, -1);
							else if (Scene.flags[3] == 1)
								setFlags(10000, 0, 0, -1);
							else if (Scene.flags[3] == 2)
								setFlags(20000, 0, 0, -1);
							break;

						case 142:
						case 145:
							GameUtil.playSound(18, false);
							// Moves the result-menu cursor among three entries, wrapping at both
							// ends; flags[3] picks pause, restart or result in the confirm branch
							// above.
							Scene.flags[3] = GameUtil.wrapIndex(Scene.flags[3], key == 142 ? -1 : 1, 3);
							break;
					}
				}
				break;

			case 30000:
				MenuScreen.onPauseMenuKey(key);
				break;
		}
	}

	@Override
	public void onKey(int key) {
	}

	public void updateFrame(Graphics g) {
		// Items shift using last frame's velocity, then updatePlayer computes the velocity for the
		// next frame. In the picker demo startLevel creates no entities, and the background is
		// skipped to match.
		updateItems();
		updatePlayer();
		if (!GameUtil.isPickerDemo())
			drawBackground(g);
		drawItems(g);
		drawActor(g, table, true);
		drawHud(g);
	}

	public void drawDemo(Graphics g, int step) {
		// The tutorial animation loops every 60 frames; demoPos is created at frame 0, so the
		// first call must come with a counter that is a multiple of 60.
		step = step % 60;
		// Clips drawing to a 150 by 100 box centred on the screen, so the tutorial figures cannot
		// paint outside it.
		g.setClip(GameUtil.screenWidth / 2 - 75, GameUtil.screenHeight / 2 - 50, 150, 100);
		if (step == 0) {
			demoPos = new int[]{
					GameUtil.screenWidth / 2 - 40, GameUtil.screenHeight / 2 + 10
			};
		}
		// Phases: steps 0–14 move the figure 3 right and 1 up per frame (45 right and 15 up in
		// total), steps 15–18 switch pose with step-15 running from 0 to 3, steps 19–34 move it
		// back, and steps 35–59 show the tip texts.
		if (step < 15) {
			demoPos[0] += 3;
			demoPos[1]--;
			drawTrail(g, GameUtil.screenWidth / 2 + 40, GameUtil.screenHeight / 2 - 20, demoPos[0], demoPos[1]);
			drawCharacter(g, 0, 0, 0, 3, demoPos[0], demoPos[1], true);
			drawCharacter(g, 1, 1, 1, 3, GameUtil.screenWidth / 2 + 40, GameUtil.screenHeight / 2 - 20, true);
			GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 + 45, GameUtil.screenHeight / 2 + 25, 131, false);

		} else if (step < 19) {
			// Pose 0 at steps 15 and 16 and pose 1 at steps 17 and 18, which shows the switch
			// midway.
			int pose = step < 17 ? 0 : 1;
			drawTrail(g, GameUtil.screenWidth / 2 + 40, GameUtil.screenHeight / 2 - 20, demoPos[0], demoPos[1]);
			drawCharacter(g, 0, pose, pose, step - 15, demoPos[0], demoPos[1], true);
			drawCharacter(g, 1, 1, 1, 3, GameUtil.screenWidth / 2 + 40, GameUtil.screenHeight / 2 - 20, true);
			GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 + 45, GameUtil.screenHeight / 2 + 25, 131, step < 25);

			// Frame 0 is drawn at step 15 and frame 1 at steps 16–17; nothing is drawn at step 18.
			if (step < 16)
				GraphicsHelper.drawImageCentered(g, 3, 45, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2, 0, 20);
			else if (step < 18)
				GraphicsHelper.drawImageCentered(g, 3, 45, GameUtil.screenWidth / 2 - 10, GameUtil.screenHeight / 2, 1, 20);

		} else if (step < 35) {
			// 16 frames give 48 left and 16 down, which ends past the start point; step 0 of the
			// next loop resets the position.
			demoPos[0] -= 3;
			demoPos[1]++;
			drawTrail(g, GameUtil.screenWidth / 2 + 40, GameUtil.screenHeight / 2 - 20, demoPos[0], demoPos[1]);
			drawCharacter(g, 0, 1, 1, 3, demoPos[0], demoPos[1], true);
			drawCharacter(g, 1, 1, 1, 3, GameUtil.screenWidth / 2 + 40, GameUtil.screenHeight / 2 - 20, true);
			GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 + 45, GameUtil.screenHeight / 2 + 25, 131, false);
		} else {
			// frameCounter % 20 / 10 flips every 10 frames, which makes the effect blink.
			GameCanvas.instance.pickerScreen.drawEffectFrame(g, GameUtil.screenWidth / 2 - 60, GameUtil.screenHeight / 2 - 40, 131, GameUtil.frameCounter % 20 / 10 == 0);
			GraphicsHelper.drawText(g, GameUtil.getTipText(15), GameUtil.screenWidth / 2 - 45, GameUtil.screenHeight / 2 - 40, 6, 0);
			GraphicsHelper.drawText(g, GameUtil.getTipText(16), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 - 10, 6, 0);
			GraphicsHelper.drawText(g, GameUtil.getTipText(17), GameUtil.screenWidth / 2 - 70, GameUtil.screenHeight / 2 + 20, 6, 0);

		}
		GraphicsHelper.resetClip(g);

	}

	public void startLevel() {
		// The order matters: `table` and `items` must exist before spawning, and setCounter runs
		// on modeSlot before spawnStars reads it. newSlot copies the mode for drawHud.
		clearPages();
		items = new Vector();
		createPlayer();
		setCounter(table, modeSlot);

		if (!GameUtil.isPickerDemo())
			spawnInitialEntities();

		table.set(newSlot, table.get(modeSlot));
		reset();
	}

	private void spawnInitialEntities() {
		// With a screen height of 320 this gives 10 drift entities, the same target that
		// updateEntities refills to.
		int count = GameUtil.screenHeight / 30;
		entities = new Vector();
		spawnStars();
		for (int i = 0; i < count; i++)
			spawnEntity(true);
	}

	private void spawnStars() {
		// Stars appear only in a non-zero mode: 8 of them at a height of 320. updateEntities never
		// moves them.
		if (table.get(modeSlot) == 0)
			return;
		for (int i = 0; i < GameUtil.screenHeight / 40; i++) {

			Scene.Counters entity = new Scene.Counters();
			entity.set(8, 0);
			int[] pos = randomSpawnPosition(true);
			entity.set(xSlot, pos[0]);
			entity.set(ySlot, pos[1]);

			entities.addElement(entity);
		}
	}

	private void spawnEntity(boolean anywhere) {
		Scene.Counters entity = new Scene.Counters();
		// A roll below 30 from randomInt(100, true) gives the nearer layer, kind 21; otherwise the
		// kind is 22.
		entity.set(8, GameUtil.randomInt(100, true) < 30 ? 21 : 22);
		int[] pos = randomSpawnPosition(anywhere);
		entity.set(xSlot, pos[0]);
		entity.set(ySlot, pos[1]);
		entities.addElement(entity);
	}

	private int[] randomSpawnPosition(boolean anywhere) {
		// `anywhere` fills the screen at level start; refills enter from an edge instead.
		if (anywhere)
			return new int[]{
					GameUtil.randomInt(GameUtil.screenWidth, true), GameUtil.randomInt(GameUtil.screenHeight, true)
			};
		// otherwise enter from one of the screen edges
		switch (GameUtil.frameCounter % 4) {
			case 0:
				return new int[]{
						GameUtil.randomInt(GameUtil.screenWidth, true), -20
				};
			case 1:
				return new int[]{
						GameUtil.randomInt(GameUtil.screenWidth, true), GameUtil.screenHeight + 20
				};
			case 2:
				return new int[]{
						-20, GameUtil.randomInt(GameUtil.screenHeight, true)
				};
			default:
				return new int[]{
						GameUtil.screenWidth + 20, GameUtil.randomInt(GameUtil.screenHeight, true)
				};
		}
	}

	private void updateEntities() {
		int velX = table.get(5);
		int velY = table.get(6);
		int count = 0;
		for (int i = 0; i < entities.size(); i++) {
			Scene.Counters entity = (Scene.Counters) entities.elementAt(i);
			int kind = entity.get(8);
			int posX = entity.get(xSlot);
			int posY = entity.get(ySlot);
			// Anything more than 30 pixels outside the screen is dropped; i-- keeps the next
			// element from being skipped.
			if (posX < -30 || posX > GameUtil.screenWidth + 30 || posY < -30 || posY > GameUtil.screenHeight + 30) {
				entities.removeElementAt(i);
				i--;
				continue;
			}
			// Only the drift layers are counted, so stars are never refilled.
			if (kind == 21 || kind == 22)
				count++;
			// parallax: nearer layers drift faster against the player's movement
			if (kind == 21) {
				// With velX 60, kind 21 moves 3 pixels left per frame and kind 22 moves 2.
				entity.add(xSlot, -velX / 20);
				entity.add(ySlot, -velY / 20);
			} else if (kind == 22) {
				entity.add(xSlot, -velX / 30);
				entity.add(ySlot, -velY / 30);
			}
		}
		// At most one refill per frame, even when several entities left the screen.
		if (count < GameUtil.screenHeight / 30)
			spawnEntity(false);
	}

	private void drawBackground(Graphics g) {
		// The background drifts only during play; in other states it is drawn but stays still.
		if (Scene.flags[0] == 2000)
			updateEntities();
		// Mode 1 switches to the second fill colour and to image ids offset by one.
		int tile = table.get(modeSlot) == 1 ? 1 : 0;
		GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth, GameUtil.screenHeight, tile == 1 ? 3226980 : 10218221);
		GraphicsHelper.drawImageCentered(g, 6, 2 + tile, GameUtil.screenWidth - 35, 35, GameUtil.frameCounter % 2, tile == 1 ? 35 : 50);
		for (int i = 0; i < entities.size(); i++) {
			Scene.Counters entity = (Scene.Counters) entities.elementAt(i);
			int kind = entity.get(8);
			int x = entity.get(xSlot);
			int y = entity.get(ySlot);
			switch (kind) {
				case 0:
					// Adding i makes neighbouring stars show opposite frames, so they twinkle out
					// of step.
					GraphicsHelper.drawImageCentered(g, 6, 4, x, y, kind + (GameUtil.frameCounter + i) % 2, 7);
					break;
				case 20:
					GraphicsHelper.drawImageById(g, 6, 0, entity.get(xSlot), entity.get(ySlot), 3);
					break;
				case 21:
					GraphicsHelper.drawImageById(g, 6, 6 + tile, entity.get(xSlot), entity.get(ySlot), 3);
					break;
				case 22:
					GraphicsHelper.drawImageById(g, 6, 8 + tile, entity.get(xSlot), entity.get(ySlot), 3);
					break;
			}
		}
	}

	private void createPlayer() {
		// Replaces the whole player record, which clears counters from the previous run; play
		// starts at speed 10 with a random angle.
		table = new Scene.Counters();
		table.set(7, GameUtil.SaveData.selectedChar);
		table.set(xSlot, GameUtil.screenWidth / 2);
		table.set(ySlot, GameUtil.screenHeight / 2);
		table.set(2, GameUtil.randomInt(260, true));
		table.set(3, 10);
	}

	private void updatePlayer() {

		int playerX = table.get(xSlot);
		int playerY = table.get(ySlot);
		int angle = table.get(2);
		int speed = table.get(3);

		if (speed > 100)
			speed = 100;
		// The lookup is divided by 100, so it is read as a value scaled by 100: speed 10 with a
		// lookup of 50 gives a step of 5.
		table.set(5, speed * cosLookup(angle) / 100);
		table.set(6, speed * sineLookup(angle) / 100);

		// Kept in table.next so drawItems can draw the trail to it.
		Scene.Counters target = findNearestTarget();
		table.next = target;
		int dx = target.get(xSlot) - playerX;
		int dy = target.get(ySlot) - playerY;
		int dist = distance(dx, dy);
		int heading = angleOf(dx, dy);
		int pull = 0;

		// With magnetRadius 100 and maxPull 20, a distance of 40 gives 20 * 60 / 100 = 12; at or
		// beyond the radius the pull is 0.
		if (dist < magnetRadius)
			pull = maxPull * (magnetRadius - dist) / magnetRadius;

		// opposite poses attract, equal poses repel
		if (pull > 0) {
			int pullX = pull * cosLookup(heading) / 100;
			int pullY = pull * sineLookup(heading) / 100;
			if (table.get(4) != target.get(4)) {
				table.add(5, pullX);
				table.add(6, pullY);
				// Slot 17 counts consecutive frames of attraction; the sound plays only on the
				// fifth, and repulsion sets the count back to 0.
				table.add(17, 1);
				if (table.get(17) == 5)
					GameUtil.playSound(38, false);
			} else {
				table.add(5, -pullX);
				table.add(6, -pullY);
				table.set(17, 0);
			}
		}

		// Angle and speed are rebuilt from the changed velocity, so pulls add up across frames;
		// the clamp at 100 applies next frame.
		table.set(2, angleOf(table.get(5), table.get(6)));
		table.set(3, distance(table.get(5), table.get(6)));

		int polarity = table.get(4);
		int timer = table.get(9);
		// The timer climbs to 3 and then holds, so only the value 21 set by the boost flips the
		// pose. After a flip it restarts at 0.
		if (timer < 3)
			table.add(9, 1);
		else if (timer > 20) {
			table.set(4, polarity == 0 ? 1 : 0);
			table.set(9, 0);
		}

		// charSlot advances by one on every play frame.
		table.add(charSlot, 1);
	}

	private void drawActor(Graphics g, Scene.Counters actor, boolean full) {
		int x = actor.get(xSlot);
		int y = actor.get(ySlot);
		int kind = actor.get(8);
		// For pickups, a non-zero slot 14 (set on collection) makes limitSlot advance each draw,
		// which drives the icon animation.
		int dying = actor.get(14);
		switch (kind) {
			case 10:
			case 11:
				int side = kind == 10 ? 0 : 1;
				if (dying != 0)
					actor.add(limitSlot, 1);
				GameUtil.drawIcon(g, x, y, side, 33, actor.get(limitSlot));
				return;
			default:
				int angle = actor.get(2);
				int character = actor.get(7);

				// Facing 0 covers angles within 90 of zero, such as 45; an angle of 180 gives
				// facing 1.
				int facing = angle % 360 < 90 || angle % 360 > 270 ? 0 : 1;
				// add returns the new value. Because the boost sets slot 15 to 0, the next two
				// draws pass steps 1 and 2, which play the pose transition.
				int anim = actor.add(15, 1);
				drawCharacter(g, character, facing, actor.get(4), anim, x, y, full);
				return;
		}
	}

	private void drawCharacter(Graphics g, int character, int facing, int pose, int step, int x, int y, boolean topParts) {

		// For pose 0, steps 1 and 2 move the offset to 1 and 2; for pose 1, they move it from 3 to
		// 2 and 1. Facing 1 with pose 1 at step 2 draws frame 4 + 1 = 5.
		int offset = pose == 0 ? 0 : 3;
		if (step == 1)
			offset += pose == 0 ? 1 : -1;
		else if (step == 2)
			offset += pose == 0 ? 2 : -2;
		GraphicsHelper.drawImageCentered(g, 6, 11, x, y, 4 * facing + offset, 24);
		// Hands cycle through three frames by frameCounter, pose picks the set of three, and they
		// sit 15 pixels out on the facing side.
		Image hands = GraphicsHelper.getImage(12, 17, facing);
		if (facing == 0)
			GraphicsHelper.drawImageWithClip(g, hands, x - 15, y - 3, 33, GameUtil.frameCounter % 3 + pose * 3, 24);
		else
			GraphicsHelper.drawImageWithClip(g, hands, x + 15, y - 3, 33, GameUtil.frameCounter % 3 + pose * 3, 24);

		if (topParts) {
			if (step == 1) {
				GameUtil.drawChar(g, character, 5, facing == 0 ? 0 : 1, x, y - 7);
			} else if (step == 1) {
				GameUtil.drawChar(g, character, 6, facing == 0 ? 0 : 1, x, y - 12);
			} else if (step == 2) {
				GameUtil.drawChar(g, character, 6, facing == 0 ? 0 : 1, x, y - 7);

			} else
				GameUtil.drawChar(g, character, 0, facing == 0 ? 0 : 1, x, y);

			// Steps 0 to 2 also draw an extra image: frames 0–2 when facing 0 and frames 3–5 when
			// facing 1.
			if (step < 3) {
				if (facing == 0)
					GraphicsHelper.drawImageCentered(g, 6, 5, x - 20, y - 18, step, 32);
				else
					GraphicsHelper.drawImageCentered(g, 6, 5, x + 20, y - 18, step + 3, 32);
			}
		}
	}

	public Scene.Counters findNearestTarget() {
		// Only enemies (kind below 10) closer than 1000 count, and the result stays null if none
		// is that close.
		Scene.Counters best = null;
		int bestDist = 1000;
		int px = table.get(xSlot);
		int py = table.get(ySlot);
		for (int i = 0; i < items.size(); i++) {
			Scene.Counters other = (Scene.Counters) items.elementAt(i);
			int ox = other.get(xSlot);
			int oy = other.get(ySlot);
			if (other.get(8) >= 10)
				continue;
			int d = distance(ox - px, oy - py);
			if (d < bestDist) {
				bestDist = d;
				best = other;
			}
		}
		return best;
	}

	private int[] randomEdgePosition() {
		// Unlike randomSpawnPosition, the edge here is random rather than taken from the frame
		// counter.
		switch (GameUtil.randomInt(4, true)) {
			case 0:
				return new int[]{GameUtil.randomInt(GameUtil.screenWidth, true), -20};
			case 1:
				return new int[]{GameUtil.randomInt(GameUtil.screenWidth, true), GameUtil.screenHeight + 20};
			case 2:
				return new int[]{-20, GameUtil.randomInt(GameUtil.screenHeight, true)};
			case 3:
				return new int[]{GameUtil.screenWidth + 20, GameUtil.randomInt(GameUtil.screenHeight, true)};
		}
		return null;
	}


	private void maybeSpawnPickups() {
		// The two rolls are independent, so a coin and an egg can spawn in the same frame.
		if (canAfford(0, coinChance, pickupDeltas))
			spawnPickup(10);
		if (canAfford(1, eggChance, pickupDeltas))
			spawnPickup(11);
	}

	private void spawnPickup(int kind) {
		int[] pos = randomEdgePosition();
		// If any item lies within 25 pixels, the attempt is dropped for this frame, not retried.
		if (hasNearby(items, pos[0], pos[1], 25))
			return;
		Scene.Counters pickup = new Scene.Counters();
		pickup.set(xSlot, pos[0]);
		pickup.set(ySlot, pos[1]);
		pickup.set(8, kind);
		pickup.set(2, GameUtil.randomInt(360, true));
		pickup.set(3, 1 + GameUtil.randomInt(10, true));
		items.addElement(pickup);
	}

	private void spawnEnemy() {
		int[] pos = randomEdgePosition();
		// Enemies need 50 pixels of clear space, twice the pickup spacing.
		if (hasNearby(items, pos[0], pos[1], 50))
			return;

		int score = computeScore(true);
		// Enemy cap rises with the score: with enemyCap {3, 500} and a score of 1200 the cap is
		// 3 + 1200/500 = 5 active enemies. enemyCap[1] must not be zero.
		int limit = enemyCap[0] + score / enemyCap[1];
		if (countActiveEnemies() >= limit)
			return;

		Scene.Counters enemy = new Scene.Counters();
		enemy.set(xSlot, pos[0]);
		enemy.set(ySlot, pos[1]);
		// The enemy's character is picked by randomNotEqual from the player's character.
		enemy.set(7, randomNotEqual(table.get(7)));
		enemy.set(2, GameUtil.randomInt(360, true));
		enemy.set(3, 1 + GameUtil.randomInt(5, true));
		enemy.set(4, GameUtil.randomInt(2, true));

		// per-kind weights out of 1000, growing with the score
		int[] weights = new int[5];
		// With spawnRatesA {500, 100, 50}, a score of 1200 gives 100 + 24 = 124, and a score of
		// 400 gives 0.
		weights[0] = score < spawnRatesA[0] ? 0 : spawnRatesA[1] + score / spawnRatesA[2];
		weights[1] = score < spawnRatesB[0] ? 0 : spawnRatesB[1] + score / spawnRatesB[2];
		weights[2] = score < spawnRatesC[0] ? 0 : spawnRatesC[1] + score / spawnRatesC[2];
		weights[3] = score < spawnRatesD[0] ? 0 : spawnRatesD[1] + score / spawnRatesD[2];
		weights[4] = score < spawnRatesE[0] ? 0 : spawnRatesE[1] + score / spawnRatesE[2];
		int roll = GameUtil.randomInt(1000, true);
		int kind;
		// The weights are cumulative: with weights {124, 60, 0, 0, 0}, rolls 0–123 give kind 1,
		// rolls 124–183 give kind 2, and the rest give kind 0.
		if (roll < weights[0])
			kind = 1;
		else if (roll < weights[0] + weights[1])
			kind = 2;
		else if (roll < weights[0] + weights[1] + weights[2])
			kind = 3;
		else if (roll < weights[0] + weights[1] + weights[2] + weights[3])
			kind = 4;
		else if (roll < weights[0] + weights[1] + weights[2] + weights[3] + weights[4])
			kind = 5;
		else
			kind = 0;

		// In the picker demo every enemy is kind 0.
		if (GameUtil.isPickerDemo())
			kind = 0;
		enemy.set(8, kind);
		// Player slot 16 counts spawned enemies; its parity alternates the enemies' poses.
		int variant = table.add(16, 1);

		// Per kind this sets the speed and the flip timer; a timer of -1 keeps the pose fixed,
		// since updateItems only toggles poses when slot 9 is zero or more. Alternating
		// variant makes consecutive enemies take opposite poses.
		switch (kind) {
			// Kinds 0, 2 and 4 move only with the world shift; kinds 1, 3 and 5 also move on their
			// own at 2, 2 and 4. Timer 30 flips on the first update, timer 20 on the second and
			// timer 10 on the twelfth.
			case 0:
				enemy.set(3, 0);
				enemy.set(4, variant % 2);
				enemy.set(9, -1);
				break;
			case 1:
				enemy.set(3, 2);
				enemy.set(4, variant % 2);
				enemy.set(9, -1);
				break;
			case 2:
				enemy.set(3, 0);
				enemy.set(4, variant % 2);
				enemy.set(9, 30);
				break;
			case 3:
				enemy.set(3, 2);
				enemy.set(4, variant % 2);
				enemy.set(9, 20);
				break;
			case 4:
				enemy.set(3, 0);
				enemy.set(4, variant % 2);
				enemy.set(9, 10);
				break;
			case 5:
				enemy.set(3, 4);
				enemy.set(4, variant % 2);
				enemy.set(9, 10);
				break;
		}
		items.addElement(enemy);
	}

	private void updateItems() {
		// Items marked 100 in the previous frame are removed here, before anything moves.
		removeExpired();
		int velX = table.get(5);
		int velY = table.get(6);
		for (int i = 0; i < items.size(); i++) {
			Scene.Counters item = (Scene.Counters) items.elementAt(i);
			// Items shift by a tenth of the velocity, faster than the background layers; velX 60
			// moves them 6 pixels left.
			item.add(xSlot, -velX / 10);
			item.add(ySlot, -velY / 10);
		}
		spawnEnemy();
		if (!GameUtil.isPickerDemo())
			maybeSpawnPickups();
		for (int i = 0; i < items.size(); i++) {
			Scene.Counters item = (Scene.Counters) items.elementAt(i);
			int px = item.get(xSlot);
			int py = item.get(ySlot);
			int angle = item.get(2);
			int speed = item.get(3);
			// Items more than 50 pixels off screen are marked 100 and removed at the start of the
			// next update.
			if (px < -50 || px > GameUtil.screenWidth + 50 || py < -50 || py > GameUtil.screenHeight + 50) {
				item.set(14, 100);
				continue;
			}
			// A collected item starts at 1, reaches 10 after nine updates and is then marked 100;
			// it stays frozen until then.
			if (item.get(14) > 0) {
				if (item.add(14, 1) == 10)
					item.set(14, 100);
				continue;
			}
			// After a reset the timer counts 0 to 21 and flips on the next update, so the pose
			// changes every 22 frames.
			if (item.get(9) >= 0) {
				int polarity = item.get(4);
				if (item.get(9) > 20) {
					item.set(4, polarity == 0 ? 1 : 0);
					item.set(9, 0);
				} else
					item.add(9, 1);
			}
			if (speed > 0) {
				int dx = speed * cosLookup(angle) / 100;
				int dy = speed * sineLookup(angle) / 100;
				item.add(xSlot, dx);
				item.add(ySlot, dy);
			}
		}
	}

	private void drawItems(Graphics g) {
		// The trail is drawn only while the player is unhit (slot 14 is 0) and a target exists.
		if (table.get(14) == 0 && table.next != null)
			drawTrail(g, table.get(xSlot), table.get(ySlot), table.next.get(xSlot), table.next.get(ySlot));
		for (int i = 0; i < items.size(); i++)
			drawActor(g, (Scene.Counters) items.elementAt(i), true);
	}

	private void drawTrail(Graphics g, int x1, int y1, int x2, int y2) {
		int angle = angleOf(x2 - x1, y2 - y1);
		int dist = distance(x2 - x1, y2 - y1);
		// Dots are spaced 15 pixels apart starting at the player: a distance of 50 gives 3 dots at
		// 0, 15 and 30, alternating frames.
		for (int i = 0; i < dist / 15; i++)
			GraphicsHelper.drawImageCentered(g, 7, 9, x1 + i * 15 * cosLookup(angle) / 100, y1 + i * 15 * sineLookup(angle) / 100, i % 2,
					5);
	}

	/**
	 * i-- after each removal keeps the following element from being skipped.
	 */
	private void removeExpired() {
		for (int i = 0; i < items.size(); i++)
			if (((Scene.Counters) items.elementAt(i)).get(14) == 100) {
				items.removeElementAt(i);
				i--;
			}
	}

	private int countActiveEnemies() {
		int count = 0;
		// Kinds 10 and 11 are pickups, so they do not count toward the enemy cap.
		for (int i = 0; i < items.size(); i++)
			if (((Scene.Counters) items.elementAt(i)).get(8) < 10)
				count++;
		return count;
	}

	private boolean checkCollisions() {
		boolean hit = false;
		// No collisions are checked while player slot 8 is non-zero.
		if (table.get(8) != 0)
			return false;
		int playerX = table.get(xSlot);
		int playerY = table.get(ySlot);
		for (int i = 0; i < items.size(); i++) {
			Scene.Counters other = (Scene.Counters) items.elementAt(i);
			// Items already collected are skipped, so each pickup counts once.
			if (other.get(14) > 0)
				continue;
			int kind = other.get(8);
			int otherX = other.get(xSlot);
			int otherY = other.get(ySlot);
			// Overlap is a strict box test against the ranges on each axis.
			boolean colliding = Math.abs(playerX - otherX) < hitRangeX &&
					Math.abs(playerY - otherY) < hitRangeY;
			if (!colliding)
				continue;
			// Enemy kinds 0 to 5 end the run and leave the midpoint of the collision as the hit
			// marker position; kinds 10 and 11 are collected and counted in separate slots.
			switch (kind) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
					// With the player at (120,160) and the enemy at (130,150), the marker goes to
					// (125,145).
					table.set(balanceSlot, (playerX + otherX) / 2);
					table.set(lengthSlot, (playerY + otherY) / 2 - 10);
					// Slot 14 set to 100 hides the trail. The loop keeps going, so pickups touched
					// in the same frame still count.
					table.set(14, 100);
					hit = true;
					GameUtil.playSound(29, false);
					break;
				case 10:
					table.add(heightSlot, 1);
					other.set(14, 1);
					GameUtil.playSound(17, false);
					resetPhase();
					break;
				case 11:
					table.add(depthSlot, 1);
					other.set(14, 1);
					GameUtil.playSound(24, false);
					resetPhase();
					break;
			}
		}
		return hit;
	}

	private void runPhase(Graphics g) {
		// Sub-states in flags[1]: 0 draws the bar, 1000 the fly-in, 1500 the night-opened screen
		// and 2000 the results.
		int score = computeScore(true);
		int coins = table.get(heightSlot);
		int eggs = table.get(depthSlot);
		int character = table.get(7);
		switch (Scene.flags[1]) {
			case 0:
				drawBackground(g);
				drawItems(g);
				drawHud(g);

				// flags[3] feeds drawBar a frame count; when the bar finishes, the fly-in starts.
				if (drawBar(g, Scene.flags[3]++, character)) {
					setFlags(-1, 1000, 0, 0);
				}
				GameCanvas.tickFrame();
				break;
			case 1000:
				drawBackground(g);
				drawItems(g);
				drawActor(g, table, false);
				drawHud(g);

				if (animateFlyIn(g)) {
					setFlags(-1, 2000, 0, 1);
					// The first run scoring 1000 or more while gameCounts is 10 or less sets it to
					// 11 and saves, so the night-opened screen shows once per page.
					if (score >= 1000 && GameUtil.SaveData.gameCounts[pageCount] <= 10) {
						GameUtil.SaveData.gameCounts[pageCount] = 11;
						GameUtil.SaveData.saveGameCounts();
						setFlags(-1, 1500, 0, 1);
					}

					// Runs once, because this sub-state is left in the same frame.
					saveProgress();
				}
				break;
			case 1500:
				drawBackground(g);
				drawNightOpened(g);
				GameCanvas.tickFrame();
				break;
			case 2000:
				drawBackground(g);
				MenuScreen.drawResultsPanel(g, pageCount, score, coins, eggs, table.get(levelSlot), Scene.flags[3]);
				GameCanvas.tickFrame();
				break;
		}
	}

	private void saveProgress() {
		// Every finished run adds its score to count 10.
		GameUtil.SaveData.addCount(10, computeScore(true));
		// In night mode, level 0 rounds are counted in static Scene.nightRounds; the third and
		// every later round call completeTask(10).
		if (GameUtil.SaveData.nightMode == 1 && table.get(levelSlot) == 0) {
			Scene.nightRounds++;
			if (Scene.nightRounds >= 3)
				MissionScreen.completeTask(10);
		}
	}

	private void reportScore(int page) {
		// Coins are read from heightSlot and eggs from depthSlot.
		updateBest(page, computeScore(true), table.get(heightSlot), table.get(depthSlot));
	}

	private void drawHud(Graphics g) {
		int hitX = table.get(balanceSlot);
		int hitY = table.get(lengthSlot);

		// The hit marker shows while both coordinates are non-zero. limitSlot counts its frames,
		// so starting from 0 it is drawn six times before being cleared.
		if (hitX != 0 && hitY != 0) {
			GraphicsHelper.drawImageById(g, 3, 14, hitX, hitY, 3);
			if (table.add(limitSlot, 1) > 5) {
				table.set(balanceSlot, 0);
				table.set(lengthSlot, 0);
			}
		}

		// Mode 1, copied into newSlot by startLevel, draws a box around the player until the
		// result phase.
		switch (table.get(newSlot)) {
			case 1:
				if (Scene.flags[0] < 3000)
					drawBox(g, table.get(xSlot), table.get(ySlot), true, 15);
				break;
		}

		drawScore(g, true, pageCount);
	}
}
