/*
 * Provides the shared base for the game's screens: subclasses supply painting, state changes and
 * key handling, and inherit helpers for integer trigonometry, score and choice overlays, intro
 * animations and saving progress. Per-scene numbers live in a Counters table addressed by the slot
 * fields, so table must be assigned before any method that reads it without a null check. The
 * static flags, nightRounds and the animation frame counter are shared by every Scene instance.
 * Best scores and item counts are read from and written to GameUtil.SaveData. initSlots must run
 * before drawChoice, which reads the slots array it builds.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class Scene {

	public int pageCount;
	public int caseIndex;
	/**
	 * Static, so it is shared by all scenes; drawMenu resets it to 0.
	 */
	public static int nightRounds;
	
	public int hitRangeX=17;
	public int hitRangeY=18;
	
	/**
	 * Counts down once per drawScore call and selects both the vertical offset and whether the
	 * score or the height and depth pair is shown.
	 */
	private int animPhase;
	
	public int gap=10;
	public int coinChance;
	public int eggChance;
	public int focusIndex;
	public int anchor;	
	
	/**
	 * These slot numbers index Counters.values, which holds 35 entries, so any new slot must stay
	 * between 0 and 34.
	 */
	public int xSlot=20;
	public int ySlot=21;
	public int modeSlot=22;	
	public int balanceSlot=23;
	public int lengthSlot=24;
	public int heightSlot=25;		
	public int depthSlot=26;
	public int scoreSlot=27;	
	public int charSlot=28;	
	public int gotoSlot=29;		
	public int elseSlot=30;	
	public int levelSlot=31;
	public int newSlot=32;	
	public int limitSlot=33;
	
	public abstract void paint(Graphics g);

	public abstract void setState(int key);
	
	public abstract void onKey(int action);

	/**
	 * Shared by every scene; setFlag and setFlags are the writers in this class.
	 */
	public static int[] flags = new int[4];
	
	public final int width=20;
	public Vector items=new Vector();

	public void setFlag(int key) {
		// Once flags[2] exceeds 37, every key is ignored, including 8, which would otherwise reset
		// flags[2] to 0.
		if (flags[2] > 37) return;		
		switch (key) {
		case 145:
			flags[1]=1;
			break;			
		case 142:
			flags[1]=0;
			break;
		case 131:
			flags[3]=1;
			break;
		case 8:
			flags[2]=0;
			break;			
		default:
			break;
		}
	}
	
	// tan(angle)*100 for angles 0..90
	private static final int[] tanTable = new int[] {
			0,1,3,5,6,8,10,12,14,15,17,19,21,23,24,26,28,30,32,34,36,38,
			40,42,44,46,48,50,53,55,57,60,62,64,67,70,72,75,78,80,83,86,
			90,93,96,100,103,107,111,115,119,123,127,132,137,142,148,153,
			160,166,173,180,188,196,205,214,224,235,247,260,274,290,307,
			327,348,373,401,433,470,514,567,631,711,814,951,1143,1430,1908,
			2863,5728, 1000000000 };
	
	// sin(angle)*100 for angles 0..90
	private final byte[] sineTable =
		{
			0,2,3,5,7, 9,10,12,14,16,17,19,21,
			22,24,26,28,29,31,33,34,36,37,39,41,42,44,45,47,48,50,52,53,
			54,56,57,59,60,62,63,64,66,67,68,69,71,72,73,74,75,77,78,
			79,80,81,82,83,84,85,86,87,87,88,89,90,91,91,92,93,93,94,
			95,95,96,96,97,97,97,98,98,98,99,99,99,99,100 , 100,100, 100,
			100, 100};
	
	/**
	 * drawScore shows height and depth for phases 3 to 14, so a reset there restarts that display
	 * at 10; any other phase restarts the swap from the score side at 20.
	 */
	public void resetPhase() {
		if (animPhase >=3 && animPhase <=14) {
			animPhase=10;		
		}
		else animPhase=20;
	}

	public final void drawMenu(Graphics g,int page) {
		
		Scene.nightRounds=0;		
		GameUtil.drawPanel(g, 165,185,GameUtil.screenHeight/2-5,10);		
		GraphicsHelper.drawImageById(g, 3,40, GameUtil.screenWidth/2,GameUtil.screenHeight/2-70, 3);
		int id;
		// Page 7 shows image 42 in the lower slot; every other page shows 41.
		if (page==7) id=42;
		else id=41;
		GraphicsHelper.drawImageById(g, 3,id, GameUtil.screenWidth/2,GameUtil.screenHeight/2+60, 3);
		GraphicsHelper.drawImageById(g, 3,13, GameUtil.screenWidth/2,GameUtil.screenHeight/2-5+88, 17);		
	}

	/**
	 * Each of these four tests compares GameUtil.SaveData.selectedChar with one fixed number.
	 */
	public boolean isCharacter8() {
		if (GameUtil.SaveData.selectedChar==8) return true;
		return false;		
	}
	public boolean isCharacter2() {
		if (GameUtil.SaveData.selectedChar==2) return true;
		return false;		
	}
	public boolean isCharacter7() {
		if (GameUtil.SaveData.selectedChar==7) return true;
		return false;		
	}
	public boolean isCharacter1() {
		if (GameUtil.SaveData.selectedChar==1) return true;
		return false;		
	}	
	/**
	 * Returns true with probability (base+delta)/1000, judged against randomInt(1000,true).
	 * deltaPairs needs four entries. Entries 0 and 1 are used when nightMode is 0, and entries
	 * 2 and 3 otherwise. Kind 0 pairs only with character 8 and kind 1 only with character 2;
	 * in any other case the delta is 0.
	 */
	public boolean canAfford(int kind, int base, int[]deltaPairs) {
	
		int delta=0;
		
		if (GameUtil.SaveData.nightMode==0) {
			
			if (kind==0 && isCharacter8()) delta=deltaPairs[0];
			else if (kind==1 && isCharacter2()) delta=deltaPairs[1];
		}
		else {
			if (kind==0 && isCharacter8()) delta=deltaPairs[2];
			else if (kind==1 && isCharacter2()) delta=deltaPairs[3];			
		}

		// With base 100 and deltaPairs {30,0,60,0}, character 8 with kind 0 compares the roll
		// against 130 by day and 160 by night.
		if (GameUtil.randomInt(1000, true) < base+delta) return true;
		else return false;
	}

	/**
	 * Clears the screen to black, wraps str to the screen width minus 15, draws it in white and
	 * then advances one frame through GameCanvas.tickFrame.
	 */
	public void drawText(Graphics g, String str) {
		Font font=Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL);
		g.setFont(font);
		int len=GameUtil.screenWidth-15;
		String[] lines=ResourceLoader.splitText(len, str);
		GraphicsHelper.fillColorRect(g, 0, 0, GameUtil.screenWidth,GameUtil.screenHeight,0);
		g.setColor(0xffffff);
		for (int i=0; i<lines.length; i++) {
			// Lines are spaced 20 pixels apart from y=20, so the third line lands at y=60.
			g.drawString(lines[i], 5,20+20*i, Graphics.TOP|Graphics.LEFT);
		}
		GameCanvas.tickFrame();

	}
	/**
	 * A negative argument leaves that flag unchanged, so setFlags(-1,1,-1,-1) writes only
	 * flags[1].
	 */
	public void setFlags(int f0, int f1, int f2, int f3) {
		if (f0>=0) Scene.flags[0]=f0;
		if (f1>=0) Scene.flags[1]=f1;
		if (f2>=0) Scene.flags[2]=f2;
		if (f3>=0) Scene.flags[3]=f3;
	}
	
	/**
	 * Returns the floor of the root of x*x+y*y, searching from hi=1000, so results never exceed
	 * 999. For 3,4: sq=25, med falls 200,100,50,25,12,6,3, then rises 4,5, and returns 5 once low
	 * is 5 and hi is 6.
	 */
	public int distance(int x, int y) { //integer square root by binary search
		int low=0;
		int hi=1000;
		int med=200; 
		int sq=x*x+y*y;
		while (true) {
			int value=med*med;
			if (low+1==hi) return med;
			if (sq < value) {
				hi=med;
				med=(low+med)/2;
			}
			else {
				low=med;
				med=(hi+med)/2;				
			}
		}		
	}
	
	/**
	 * Folds the angle into 0..359 and then to a reference angle in 0..90, and gives quadrants II
	 * and IV a negative sign. 90 and 270 return 0xffffff, and 0 and 180 return 0. For example, 135
	 * and -45 both use tanTable[45]=100 and return -100.
	 */
	public int tanLookup(int angle) {		
		int multi=0;
		int mod=angle%360;
		if (angle < 0) mod=360+mod;
		multi=mod;
		if (multi>90 && multi<=180) multi=180-mod;
		else if (multi > 180 && multi <= 270) multi=mod-180;
		else if (multi > 270 && multi <= 360) multi=360-mod;
		int value=0;
		if (multi==0) value=0;
		else if (multi==90) value=0xffffff;
		else value=tanTable[multi];				
		if (mod > 90 && mod <= 180) return -value;
		if (mod > 270 && mod < 360) return -value;		
		return value;		
	}
	
	/**
	 * Inverts tanTable: the ratio 100*y0/x0 is binary-searched over indices 0..90 and the last
	 * probed index is placed in the quadrant of (x0,y0). For x0=-10 and y0=10 the ratio is 100,
	 * the first probe hits index 45, and the result is 135.
	 */
	public int angleOf(int x0, int y0) {
		// The x0==0 branch returns on every y0, so the division below never sees a zero divisor.
		if (x0==0) {
			if (y0==0) return 0;			
			if (y0>0) return 90; 			
			if (y0<0) return 270;
		}
		int y=Math.abs(100*y0/x0);
		int x=0;
		int middle=0;
		int upper=90;
		int low=0;
		while (true) {
			if (low < upper-1) {			
				middle=(upper+low)/2;
				int value=tanTable[middle];	
				if (y==value) break;
				if (y < value) upper=middle-1;
				else low=middle + 1;						
			}
			else break;
		}
		if (x0 < 0 && y0 >=0) x=180-middle;
		else if (x0 < 0 && y0 < 0) x=180+middle;
		else if (x0 >=0 && y0 < 0) x=360-middle;
		else x=middle;
		return x;
	}	
	/**
	 * Returns sin*100 using quadrant symmetry. For 210 it reads sineTable[30]=50 and returns -50.
	 */
	public int sineLookup(int angle) {
		
		int value=0;
		int a=angle%360;
		if (a < 0) a=360+a;
		if (a < 90) value=sineTable[a];
		else if (a < 180) value=sineTable[180-a];
		else if (a < 270) value=-sineTable[a-180];
		else value=-sineTable[360-a];
		return value;
	}

	public int cosLookup(int angle) {
		// Shifting by 90 degrees turns the sine lookup into cosine, so cosLookup(0) reads
		// sineTable[90].
		return sineLookup(angle+90);
	}
	
	/**
	 * Redraws recursively until the result differs from bad; each redraw adds a stack frame.
	 */
	public int randomNotEqual(int bad) {
		int result=GameUtil.randomInt(5, true);
		if (result == bad) result=randomNotEqual(bad); 
		return result;
	}
	
	public void notifyChange(int valueSlot) {		
		// Replaces the slot with GameUtil.wrapIndex of its current value and the bounds 1 and 4.
		// Without a table nothing happens.
		if (table!=null) table.set(valueSlot,GameUtil.wrapIndex(table.get(valueSlot),1,4));
	}
	
	/**
	 * Drops the table and items references of each of the eight screens held by
	 * GameCanvas.instance. Any exception stops the remaining clearing and only prints its message.
	 */
	public void clearPages() {
		try {
		if (GameCanvas.instance.floatingScreen!=null) {
			GameCanvas.instance.floatingScreen.table=null;
			GameCanvas.instance.floatingScreen.items=null;
		}
		
		if (GameCanvas.instance.brakeScreen!=null) {
			GameCanvas.instance.brakeScreen.table=null;
			GameCanvas.instance.brakeScreen.items=null;
		}
		if (GameCanvas.instance.bubblesScreen!=null) {
			GameCanvas.instance.bubblesScreen.table=null;
			GameCanvas.instance.bubblesScreen.items=null;			
		}
		
		
		if (GameCanvas.instance.fishingScreen!=null) {
			GameCanvas.instance.fishingScreen.table=null;
			GameCanvas.instance.fishingScreen.items=null;			
		}
		
		if (GameCanvas.instance.peasScreen!=null) {
			GameCanvas.instance.peasScreen.table=null;
			GameCanvas.instance.peasScreen.items=null;						
		}

		if (GameCanvas.instance.magnetsScreen!=null) {
			GameCanvas.instance.magnetsScreen.table=null;
			GameCanvas.instance.magnetsScreen.items=null;						
		}
			
		if (GameCanvas.instance.danceScreen!=null) {
			GameCanvas.instance.danceScreen.table=null;
			GameCanvas.instance.danceScreen.items=null;						
		}

		if (GameCanvas.instance.surfScreen!=null) {
			GameCanvas.instance.surfScreen.table=null;
			GameCanvas.instance.surfScreen.items=null;						
		}				
		
		} catch (Exception e) {System.out.println("e.err="+e.getMessage());}
	}
	
	/**
	 * Shared by animateIntro, animateFlyIn and every Scene instance. Each animation resets it to 0
	 * on finishing, so two animations run in turns would advance the same count.
	 */
	private static int frame=0;
	/**
	 * Eight positions relative to the screen centre; offsetsY is indexed with the count taken from
	 * offsetsX, so both arrays must keep the same length.
	 */
	private static int[] offsetsX=new int[] { -50,-31,-13,13,-23,5,28,51 };
	private static int[] offsetsY=new int[] { 0,-15,-13,-7,17,24,12,15  };
	
	public boolean animateIntro(Graphics g) {
	
		// Clears the best-score digit reveal on every intro frame.
		reset();
		if (frame <= 12) {
			// Frames 0 to 12 add one image every two frames, 30 pixels apart from 60 left of
			// centre, so frame 12 draws seven.
			int num=1+frame/2;
			for (int i=0;i<num;i++) {
			int xp=GameUtil.screenWidth/2-60+i*30+GameUtil.randomInt(3,false);
			int yp=GameUtil.screenHeight/2+GameUtil.randomInt(3,false);
			GraphicsHelper.drawImageCentered(g, 3, 0, xp, yp, i, 31);
			}
		}
		else {
			for (int i=0;i<20;i++) {
				// Cosine and sine are scaled by 100, so dividing by 50 gives radii of 2*(frame+10)
				// across and 2*frame down; at frame 13 that is 46 by 26 pixels.
				int xp=(frame+10)*cosLookup(i*20)/50+GameUtil.randomInt(5,false);
				int yp=frame*sineLookup(i*20)/50+GameUtil.randomInt(5,false);
				// This local shadows the static counter and only picks a random image frame.
				int frame=GameUtil.randomInt(3, true);
				GraphicsHelper.drawImageCentered(g, 3, 2, GameUtil.screenWidth/2+xp, GameUtil.screenHeight/2+yp, frame,13);
			}
			GraphicsHelper.drawImageById(g, 3, 1, GameUtil.screenWidth/2+GameUtil.randomInt(3,false), GameUtil.screenHeight/2+GameUtil.randomInt(3,false), 3);			
		}
		
		frame++;
		// The sound plays once the counter reaches 13, in step with the switch to the burst
		// drawing.
		if (frame==13) GameUtil.playSound(13,false);		
		if (frame < 20) return false;
		frame=0;
		return true;	
	}

	public boolean animateFlyIn(Graphics g) {
		final int dur=30;
		// One more image appears per call, up to all eight entries.
		int count= (frame < offsetsX.length) ? frame : offsetsX.length;
		if (frame==10) GameUtil.playSound(14,false);
		for (int i=0;i<count;i++) {
			int xp=GameUtil.screenWidth/2+offsetsX[i]+GameUtil.randomInt(3,false);
			int yp=GameUtil.screenHeight/2+offsetsY[i]+GameUtil.randomInt(3,false);			
			
			GraphicsHelper.drawImageCentered(g, 3, 11, xp, yp, i, 31);
		}	
		GameCanvas.tickFrame();
		
		frame++;
		// The animation lasts 30 calls, then the shared counter returns to 0 and true signals the
		// end.
		if (frame < dur) return false;
		frame=0;
		return true;	
	}
	
	public void drawNightOpened(Graphics g) {
		
		// The image below is placed 3 pixels under xy[1] from drawOptionsMenu.
		int[] xy=GameUtil.drawOptionsMenu(g, GameUtil.getDialogLines(65, GameUtil.screenWidth-20),true, -1, 3
				,false);
		GraphicsHelper.drawImageCentered(g, 0, 14, GameUtil.screenWidth/2,xy[1]+3,3,16);
	}
	
	/**
	 * The high score is saved only when it is beaten. Both counts are doubled when nightMode is
	 * 1, and coins is doubled again when levelSlot is 1. For example coins=5 can become 20.
	 */
	public void updateBest(int page, int score, int coins, int eggs) {
		if (score > GameUtil.SaveData.bestScores[page]) {			
			GameUtil.SaveData.bestScores[page]=score;
			GameUtil.SaveData.saveBestScores();
		}
		
		// Only what no earlier call banked is credited: the pause menu banks the round so far, and
		// the finish banks the whole round.
		coins-=table.get(gotoSlot); eggs-=table.get(elseSlot);
		// With 3 coins banked at pause and 5 at the finish, 2 are credited and gotoSlot ends at 5;
		// in night mode with levelSlot 1, those 2 become 8.
		table.add(gotoSlot, coins); table.add(elseSlot, eggs);
		if (GameUtil.SaveData.nightMode==1) {
			coins*=2;
			eggs*=2;
		}
		if (table.get(levelSlot)==1) coins*=2;
		GameUtil.SaveData.addCount(0, coins);
		GameUtil.SaveData.addCount(1, eggs);	
		
		// Both counts are added before one save.
		GameUtil.SaveData.saveCounts();
	}
	
	/**
	 * Copies the current nightMode into the given slot of target.
	 */
	public void setCounter(Counters target, int slot) {
		target.set(slot, GameUtil.SaveData.nightMode);
	}
	

	/**
	 * A fixed record of 35 ints; set returns the written value and add returns the new sum, which
	 * drawBar uses as the updated position.
	 */
	class Counters {
		public int[] values;
		public Counters next=null;
		public Counters() {
			values=new int[35];
		}
		public int get(int n) {
			return values[n];
		}
		public int set(int n, int toValue) {
			values[n]=toValue;
			return toValue;
		}
		public int add(int n, int byValue) {
			values[n]+=byValue;
			return values[n];
		}
	}
	/**
	 * Null until assigned; of the methods here, only notifyChange checks it before use.
	 */
	public Counters table=null;
	
	public void drawScore(Graphics g, boolean withPickups, int page) {
		
		// Phases 20 to 18 slide the score out (y 20, 10, 0), 17 to 15 slide height and depth in
		// (-10, 0, 10), 14 to 3 hold at 20, and 2 to -3 repeat the swap back to the score.
		int y=20;
		switch (animPhase) {
		case -2:
		case 16:
			y=0;
			break;
		case -1:
		case 17:
			y=-10;
			break;
		case 0:
		case 18:
			y=0;
			break;
		case 1:
		case 19:
			y=10;
			break;
		case 2:
		case 20:
			y=20;
			break;
		case -3:
		case 15:
			y=10;
			break;
		default:
			break;
		}

		// The score is shown for phases above 17 or below 0, and height and depth in between.
		boolean anim = (animPhase >=0 && animPhase <=17) ? false: true;
		if (anim) {
			int score=computeScore(withPickups);
			boolean isBest=(score > GameUtil.SaveData.bestScores[page]) ? true : false;
			int displBest= (isBest) ? score : GameUtil.SaveData.bestScores[page];
			GameUtil.drawNumber(g, score , 15, y, 6, 3, false);
			int w1=GameUtil.drawNumber(g, displBest , GameUtil.screenWidth-20, y, 10, 3, false);		
			// The best-score icon sits left of the best number, shifted by 7 pixels per unit of
			// the width returned by drawNumber.
			GraphicsHelper.drawImageById(g, 3,8, GameUtil.screenWidth-55-w1*7,y, 3);
		
			// pending grows on each frame the live score beats the stored best and is cleared only
			// by reset(), so the digit reveal keeps running once begun.
			if (isBest) pending++;			
			if (pending > 0) drawCells(g,displBest,w1,y);
		}
		else {
			int height=table.get(heightSlot);
			int depth=table.get(depthSlot);
			GameUtil.drawNumber(g, height , 30, y, 6, 3, false);
			GameUtil.drawIcon(g, 15,y,0,3,0);
			int w1=GameUtil.drawNumber(g, depth , GameUtil.screenWidth-20, y, 10, 3, false);
			GameUtil.drawIcon(g, GameUtil.screenWidth-55-w1*7,y,1,3,0);
		}
		animPhase--;
		
	}
	
	/**
	 * Moves ySlot by 2*level-10 per call: level 5 holds still and plays a sound each call, lower
	 * levels rise and higher ones fall. For level 8 the step is +6, and true comes once the
	 * position passes screenHeight+40.
	 */
	public boolean drawBar(Graphics g,int level,int charIndex) {
		
		final int xMiddle=table.get(xSlot);
		int allOffset=-10;
		int delta=2*level;
		int value=table.add(ySlot, allOffset+delta);
		if (level==5) GameUtil.playSound(12,false);
		GameUtil.drawChar(g, charIndex, 20, 0, xMiddle, value);
		if (delta > 0) {
			int yMiddle=value;
			if (yMiddle > GameUtil.screenHeight+40) return true;
		}		
		return false;		
	}
	
	private int pending = 0;
	/**
	 * Holds the x of item 0, the x of item 1 and a reveal step that starts at 0.
	 */
	private int[] slots;
	private final int bestSlots=5;
	
	public void initSlots() {
		boolean hasFlashlight=false;
		boolean hasTreasure=false;
		
		// Item 0 counts only when modeSlot is positive and count 5 is above 0; item 1 needs count
		// 6 above 0.
		if ( table.get(modeSlot) >0) {
			int num=GameUtil.SaveData.getCount(5);
			if (num > 0) hasFlashlight=true;
		}
			int num=GameUtil.SaveData.getCount(6);
			if (num > 0) hasTreasure=true;
			// With both items they sit 25 pixels either side of centre; otherwise both start
			// centred.
			if (hasFlashlight && hasTreasure) { 
				slots=new int[] {GameUtil.screenWidth/2-25,GameUtil.screenWidth/2+25,0};
			}
			else slots=new int[] {GameUtil.screenWidth/2,GameUtil.screenWidth/2,0};			
	}

	/**
	 * Returns 100 when no choice is possible or time has run out. It returns -1 while the choice
	 * is still running, and the chosen index 0 or 1 once the closing animation ends. That final
	 * step consumes one count 5+choice.
	 */
	public int drawChoice(Graphics g,int choice,int timer, boolean confirmed) {
	
		boolean hasFlashlight=false;
		boolean hasTreasure=false;
		int result=-1;		
		if ( table.get(modeSlot) >0) {
			int num=GameUtil.SaveData.getCount(5);
			if (num > 0) hasFlashlight=true;
		}
			int num=GameUtil.SaveData.getCount(6);
			if (num > 0) hasTreasure=true;
			if ( (!hasFlashlight) && (!hasTreasure)) return 100;
			
			if (!confirmed && timer <=0) return 100;

			// With only one item available, the choice is forced to that item.
			if (!hasFlashlight) choice=1;
			if (!hasTreasure) choice=0;
			
		int dy = GameUtil.screenHeight/2+GameUtil.frameOffset(GameUtil.gameState%4);
		GraphicsHelper.drawImageById(g, 3,16, GameUtil.screenWidth/2,dy, 3);
		
		if (!confirmed) {
		
		
			if (hasFlashlight) drawSlot(g,0,slots[2],slots[0],dy+9);
			
			if (hasTreasure) drawSlot(g,1,slots[2],slots[1],dy+9);

			GraphicsHelper.drawImageCentered(g, 3, 18, GameUtil.screenWidth/2+13,dy-45, (GameUtil.gameState%4)/2, 33);
			// The countdown is shown in tenths of the timer, and the tick sound plays whenever the
			// timer is a multiple of 10.
			GameUtil.drawNumber(g, timer/10, GameUtil.screenWidth/2+12,dy-40, 3, 0, false);

			int xSelect= choice == 0 ? slots[0]: slots[1];
			GraphicsHelper.drawImageById(g, 1,19, xSelect,dy, 33);			
			if ( (timer % 10)==0) GameUtil.playSound(15,false);
		}		
		else {
			
			// Each confirmed call slides both items up to 5 pixels toward centre, so items
			// starting 25 pixels out meet after five calls.
			for (int i=0;i < 5 && slots[0]!=GameUtil.screenWidth/2; i++) {
				slots[0]++;
				slots[1]--;
			}
			
			if (choice==0) 
				drawSlot(g,0,slots[2],slots[0],dy+9);
			if (choice==1) 
				drawSlot(g,1,slots[2],slots[1],dy+9);			
			// Once centred, the step advances each call: the sound plays at 3, and the ninth
			// centred call, when the step exceeds 7, returns the choice.
			if (slots[0]==GameUtil.screenWidth/2) {
				slots[2]++;
				if (slots[2]==3) {
					GameUtil.playSound(11, false);
				}
				final int ificonTotal=7;
				if (slots[2]> ificonTotal) {
					int itemSlot=5+choice;
					GameUtil.SaveData.addCount( itemSlot, -1);	
					GameUtil.SaveData.saveCounts();
					// Choosing item 0 also clears newSlot.
					if (choice==0) table.set(newSlot, 0);
					return choice;
				}
			}
		}

		return result;
	}
	/**
	 * Steps 0 to 2 cycle the animated frame, 3 and 4 show fixed frames, and later steps draw only
	 * the item icon 46+item.
	 */
	private void drawSlot(Graphics g,int item,int step,int x,int y) {
		switch (step) {
		case 0:
		case 1:
		case 2:
			GraphicsHelper.drawImageCentered(g, 3, 17, x,y, GameUtil.gameState%3, 50);
			break;
		case 3:
			GraphicsHelper.drawImageCentered(g, 3, 17, x,y, 3, 50);
			break;
		case 4:
			GraphicsHelper.drawImageCentered(g, 3, 17, x,y, 4, 50);
			break;
		default:
			break;
		}
		if (item >=0) GraphicsHelper.drawImageById(g, 3,46+item, x,y, 3);
		
	}
	
	public void setScore(final int points) {
		table.add(scoreSlot, points);
	}

	/**
	 * Compares x with xSlot and y with ySlot, and uses radius on both axes.
	 */
	public boolean hasNearby(Vector itemList, int x, int y, int radius) {
		for (int i=0; i < itemList.size(); i++) {
			
			Counters item=(Counters)itemList.elementAt(i);
			int itemX= item.get(xSlot);
			int itemY= item.get(ySlot);
			
			// Both differences must be strictly below radius, so with radius 10 an offset of 9
			// matches and 10 does not; every element must be a Counters.
			if (Math.abs(x-itemX) < radius && Math.abs(y-itemY) < radius) {
				return true;
			}
		}
		return false;
	}

	public int computeScore(final boolean withPickups) {
		// With pickups, score 50, height 3 and depth 2 give 50+30+20=100.
		if (withPickups) return table.get(scoreSlot)+table.get(heightSlot)*10+table.get(depthSlot)*10;
		return table.get(scoreSlot);
	}
	/**
	 * Clearing cells makes the next drawCells call start the digit reveal again.
	 */
	public void reset() {
		pending = 0;
		cells=null;
	}
	
	/**
	 * Reveal grade per digit of the best score, or null when no reveal is running.
	 */
	private int[] cells = null;
	
	private void drawCells(Graphics g,int displBest, int widthNum,int y) {

		if (GameUtil.isPickerDemo()) return;
		final int firstOne=0;
		int yMiddle=y;	
		// drawDigit reads digit i from the decimal text of displBest, so widthNum must not exceed
		// the number of digits.
		if (cells==null) cells=new int[widthNum];
		if (cells[firstOne]==1) {
			GraphicsHelper.drawImageById(g, 3,9, GameUtil.screenWidth-55-widthNum*7,yMiddle, 3);			
		}
		if (pending==1) GameUtil.playSound(41, false); 
		// Each call advances the already revealed cells and then starts the first unstarted one,
		// so one more digit joins per call. A digit is drawn only at grade 1, and the raised image
		// 47+grade only for grades below 4.
		for (int i=0; i< cells.length; i++) {
			if (cells[i]==0) {
				cells[i]=1;
				return;
			}
			int xx=GameUtil.screenWidth-15-widthNum*12+i*12;
			int grade=cells[i];
			if (cells[i] < 4) {
				 GraphicsHelper.drawImageById(g, 3,47+grade, xx,yMiddle-20+grade*5, 17);	
			}
			
			if (cells[i] == 1) {
				drawDigit(g,displBest,i,xx,yMiddle);
			}
			cells[i]++;
		}
		// When the last digit reaches grade 4 the state resets, and the reveal restarts on the
		// next call while pending stays positive.
		if (cells[cells.length-1]==4) cells=null;	
	}

	private void drawDigit(Graphics g, int displBest, int i, int xx, int yMiddle) {
		// The digit itself selects the frame of image 5.
		int num=Integer.parseInt(new String( ""+ displBest).substring(i, i+1).trim());
		GraphicsHelper.drawImageCentered(g, 3, 5, xx,yMiddle, num, 18);
	}
	
	/**
	 * Anchors 40, 36, 20 and 24 are Graphics BOTTOM|RIGHT, BOTTOM|LEFT, TOP|LEFT and TOP|RIGHT, so
	 * the four frames meet at (x,y), using frame 0's size as the half extents w2 and h2.
	 */
	public void drawBox(Graphics g,int x, int y, boolean fullScreen, int imageId) {					
		
		int w2=GraphicsHelper.getImage(12, imageId, 0).getWidth();
		int h2=GraphicsHelper.getImage(12, imageId, 0).getHeight();
		GraphicsHelper.drawImageSafe(g, 12, imageId, x,y, 40,0);
		GraphicsHelper.drawImageSafe(g, 12, imageId, x,y, 36,1);	//bottom
		
		GraphicsHelper.drawImageSafe(g, 12, imageId, x,y, 20,4);
		GraphicsHelper.drawImageSafe(g, 12, imageId, x,y, 24,2);

		
		// Four black rectangles cover everything outside x-w2..x+w2 by y-h2..y+h2, overlapping the
		// box edge by one pixel on the top and left.
		if (fullScreen) {
			final int colour=0x000000;
			GraphicsHelper.fillColorRect(g, 0,0, GameUtil.screenWidth, y-h2+1, colour);			
			GraphicsHelper.fillColorRect(g, 0, y+h2, GameUtil.screenWidth, GameUtil.screenHeight-(y+h2), colour);
			GraphicsHelper.fillColorRect(g, 0, y-h2, x-w2+1, h2*2, colour);				
			GraphicsHelper.fillColorRect(g, x+w2, y-h2, GameUtil.screenWidth-(x+w2), h2*2, colour);
		}
	}
		
}
