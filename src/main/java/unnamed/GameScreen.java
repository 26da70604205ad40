/*
 * Runs the game's non-play screens, picked by a numeric screen id: title, main menu, high scores,
 * about and instructions text pages, name entry, restart prompt, level select and an underwater
 * intro. enterScreen loads resources and resets per-screen state. paint both draws and advances
 * each screen's state machine, and the key handlers move the selection or start a screen's exit.
 * update returns nextScreen, which stays 0 until a screen has finished and then holds the id to
 * switch to. Positions that ease smoothly are kept in fixed point with 5 fractional bits (pixels
 * << 5). Static fields hold layout derived from the screen size and images cached across
 * instances.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

final public class GameScreen {
	public static int screenWidth;
	public static int screenHeight;
	/**
	 * Byte offsets from blocks 6 and 7 of /bytes.bin, read by index (frame + row) modulo length;
	 * screen 8 uses them to shift seabed rows and the diver.
	 */
	public final byte[] wobbleX = GameMidlet.loadResourceBlock("/bytes.bin", 6);
	public final byte[] wobbleY = GameMidlet.loadResourceBlock("/bytes.bin", 7);
	public static int[] waveStepX;
	public static int[] waveStepY;
	public static int seabedTop;
	public static int seabedBottom;
	public static int seabedHeight;
	public static int groundTop;
	/**
	 * A ping-pong frame sequence over eight frames; drawBanknote maps values 3 and 4 to frames 0
	 * and 1 of the second loaded banknote object.
	 */
	public final byte[] banknoteFrames = {0,1,2,3,4,3,2,1};
	public static int diverBaseY;
	public static int diverBottomY;
	public static int textAreaHeight;
	/**
	 * Read as (frame & 7) > 3 for blinking, so blinking items show for 4 frames out of every 8.
	 */
	public int frame = 0;
	public int screenId;
	/**
	 * Zero means stay on this screen; any other value is the screen id that update hands back.
	 */
	public int nextScreen = 0;
	public Z diverArms;
	public int stripeOffset;
	public int waveX;
	public int waveY;
	public Z logo;
	public Z titleSprite;
	public Z splashSprite;
	public Z copyright;
	public static Image skyImage;
	public Z[] banknotes;
	public Z[] waves;
	public Z diverHead;
	public static Image seabedImage;
	public Z octopus;
	public int octopusX;
	public int octopusY;
	public int octopusSpeedY;
	public int unusedOffset = -64;
	public Object music;
	public int logoHeight;
	public int copyrightY;
	public int textY;
	public int state = 0;
	public int unusedState = 0;
	public static boolean soundOn;
	public static String pressKeyText;
	public static int pressKeyX;
	/**
	 * Per-note state for the intro; noteY and noteSpeed are fixed point, while noteX and noteLandY
	 * are pixels.
	 */
	public int[] noteX;
	public int[] noteLandY;
	public int[] noteY;
	public int[] noteSpeed;
	public String[] lines;
	public int[] lineX;
	/**
	 * Fixed-point scroll goal for text pages, kept between -scrollRangeFixed and 0; each step of
	 * 640 is 20 pixels, one text line.
	 */
	public int scrollTarget = 0;
	/**
	 * Fall speed of the leaving text in fixed point; it grows by 64 each frame, so the text
	 * accelerates off the screen.
	 */
	public int exitSpeed = 32;
	public int scrollRange;
	public int scrollRangeFixed;
	public Z[] arrows = new Z[4];
	public boolean upHeld = false;
	public boolean downHeld = false;
	/**
	 * Height of the top and bottom bands on text pages, growing from 0 to 12 on entry and
	 * shrinking back to 0 on exit.
	 */
	public int borderHeight = 0;
	public boolean scoreListFlag = true;
	public String titleText;
	public String messageText;
	public boolean visible = true;
	public Z bubbleSprite;
	public int selectedIndex = 0;
	public int menuYFixed;
	public int menuTop;
	public int menuY;
	public int bubbleY;
	public int menuOffset = 0;
	public int menuOffsetFixed = 0;
	/**
	 * Pixel rows of the selected menu item as last laid out by paint; state 6 reads them to scroll
	 * the menu until that item is visible.
	 */
	public int selectedTop;
	public int selectedBottom;
	/**
	 * Twenty bubbles, allocated on the first resetBubble call; bubbleX is fixed point and
	 * bubbleRowY is relative to menuTop.
	 */
	public int[] bubbleX;
	public int[] bubbleRowY;
	public int[] bubbleSpeed;
	public boolean[] bubbleVisible;
	/**
	 * Extra fixed-point leftward speed applied to every bubble; it grows by 22 per frame while a
	 * screen is leaving.
	 */
	public int bubbleDrift = 0;
	private String[] menuItems;
	/**
	 * Unlock flags are static and shared by all instances, while cheatProgress counts the keys
	 * matched so far for each sequence in this instance.
	 */
	public static boolean[] cheatsUnlocked;
	public int[] cheatProgress = {0, 0, 0, 0};
	/**
	 * Name-entry auto repeat: a held left or right steps again once the clock passes repeatTime,
	 * and the delay shrinks by 10 ms per step from 200 ms down to 0.
	 */
	public long repeatTime = 0L;
	public long repeatDelay = 0L;
	public boolean leftHeld = false;
	public boolean rightHeld = false;
	/**
	 * Position in the 36-entry character carousel; 34 deletes and 35 confirms, the rest append a
	 * character.
	 */
	public int charIndex = 0;
	public String playerName;
	public boolean unusedFlag = false;
	/**
	 * When set, the next paint covers the whole screen in white once and clears the flag.
	 */
	public boolean flashScreen = false;
	public int unusedCounter = 0;

	/**
	 * Measures the shared prompt text once so it can be centered; drawText with a null Graphics is
	 * used here only for its return value, the text width.
	 */
	public GameScreen(int screenId) {
		pressKeyText = GameMidlet.readTextLines(null, 7);
		pressKeyX = (GameMidlet.currentScreen.getWidth() - GameMidlet.drawText(null, pressKeyText, 0, 0))/2;
		enterScreen(screenId);
	}

	/**
	 * Places bubble i at pixel column screenWidth + 16 - x, so x = 0 puts it 16 pixels past the
	 * right edge and a larger x moves it left. Its speed is 128 plus a random amount, at least 4
	 * pixels per frame. Its row is jittered around bubbleY. For example, with width 176 and x =
	 * 16, bubbleX = (176 + 16 - 16) << 5 = 5632, the right edge.
	 */
	final public void resetBubble(int i, int x, boolean bDraw) {
		if(this.bubbleX == null) {
			this.bubbleX = new int[20];
			this.bubbleRowY = new int[20];
			this.bubbleSpeed = new int[20];
			this.bubbleVisible = new boolean[20];
		}
		this.bubbleSpeed[i] = 128 + GameMidlet.randomInt(192);
		this.bubbleX[i] = 512 + (screenWidth << 5) - (x << 5);
		this.bubbleRowY[i] = this.bubbleY + GameMidlet.randomInt(16) - 4;
		this.bubbleVisible[i] = bDraw;
	}

	final public void enterScreen(int screenId) {
		this.screenId = screenId;
		// Any stored value other than exactly OFF counts as sound on.
		soundOn = (new String(GameMidlet.readRecord("SOUND"))).compareTo("OFF") != 0;
		byte[] SL = GameMidlet.readRecord("CNT");
		// An empty CNT record leaves GameLevel.maxLevel unchanged; otherwise the first byte less
		// 65 becomes the level count.
		if(SL.length > 0) {
			GameLevel.maxLevel = SL[0]-65;
		}

		String textFile = null;
		switch(screenId) {
		// Returns early, so the title screen skips the menu layout and bubbles set up after the
		// switch.
		case 1: // Title screen
			this.splashSprite = Z.load("/overloaded.bin", 0);
			this.logo = Z.load("/logo.bin", 0);
			this.titleSprite = Z.load("/fearfactor.bin", 0);
			this.octopus = Z.load("/octo.bin", 0);
			this.waveX = 0;
			this.waveY = 0;
			this.waves = new Z[2];
			this.waves[0] = Z.load("/wave1.bin", 0);
			this.logoHeight = this.logo.height;
			this.copyrightY = 0;
			this.music = GameMidlet.createMusicPlayer("/title");
			GameMidlet.playLooped(this.music, 99);
			return;

		case 2: // Main menu
			break;

		// Cases 5, 6 and 4 fall through. About and instructions each choose a text file, and a
		// null textFile afterwards means the high-score list.
		case 5: // About
			textFile = "/about.txt";
		case 6: // Instructions
			if(textFile == null) {
				textFile = "/instructions.txt";
			}
		case 4: // High scores
			this.state = 0;
			this.bubbleSprite = Z.load("/menububbles.bin", 0);
			for(int i = 0; i < 20; i++) {
				this.resetBubble(i, GameMidlet.randomInt(screenWidth) + 16, false);
			}

			this.arrows[0] = Z.load("/arrow.bin", 0);
			this.arrows[1] = Z.load("/arrow.bin", 2);

			if(textFile == null) {
				GameMidlet.loadHighScores();
				this.lines = GameMidlet.buildScoreLabels(this.scoreListFlag);
			} else {
				this.lines = GameMidlet.wrapText(GameMidlet.readTextLines(textFile, -1), screenWidth);
			}

			this.lineX = GameScreen.centerLines(this.lines);
			// Text height in pixels (lines * 20 - 4) minus the text area (screenHeight - 24). For
			// example, 15 lines on a 208-pixel screen give 296 - 184 = 112 pixels that can be
			// scrolled.
			this.scrollRange = this.lines.length*20 - 4 - screenHeight + 24;
			this.scrollRangeFixed = this.scrollRange << 5;
			// The text starts below the screen; state 2 eases it up to row 0.
			this.textY = (screenHeight + 24) << 5;
			return;

		case 7: // Name entry for a new high score
			GameMidlet.loadHighScores();
			// A score below the lowest stored score skips name entry and goes straight to the
			// high-score table.
			if(GameMidlet.getLowestScore() > GameLevel.score) {
				this.nextScreen = 4;
				return;
			}
			this.menuItems = null;
			this.playerName = GameMidlet.readString("TPH");
			this.menuTop = 0;
			this.titleText = GameMidlet.readTextLines(null, 31);
		// Cases 7, 10 and 11 fall through, each checking screenId so that only its own menu items
		// are built. Name entry leaves menuItems null, and paint takes that as the cue to draw the
		// character carousel.
		case 10: // Restart prompt
			if(this.screenId == 10) {
				this.menuItems = new String[2];
				this.menuItems[0] = GameMidlet.readTextLines(null, 8);
				this.menuItems[1] = GameMidlet.readTextLines(null, 5);
			}
		case 11: // Level select
			if(this.screenId == 11) {
				// Offers maxLevel minus a third of it, plus a final back entry. For example,
				// maxLevel 9 gives 6 levels; paint maps index i to level i + i/2 + 1, which is 1,
				// 2, 4, 5, 7, 8.
				int nLevels = GameLevel.maxLevel - (GameLevel.maxLevel / 3);
				this.menuItems = new String[nLevels + 1];
				for(int i = 0; i < nLevels; i++) {
					this.menuItems[i] = GameMidlet.readTextLines(null, 14) + " " + (i + 1);
				}
				this.menuItems[nLevels] = GameMidlet.readTextLines(null, 30);
			}
			break;

		case 8: { // Underwater intro
			this.noteX = new int[20];
			this.noteLandY = new int[20];
			this.noteY = new int[20];
			this.noteSpeed = new int[20];

			this.textY = screenHeight;

			// The /sky.bin object is drawn every 2 pixels across skyImage. The image is created
			// only while the static cache is empty, and update clears that cache when the screen
			// changes.
			Z pSky = Z.load("/sky.bin", 4);
			this.logo = Z.load("/logo.bin", 0);

			if(skyImage == null) {
				skyImage = Image.createImage(screenWidth, pSky.height);
			}
			Graphics g = skyImage.getGraphics();
			for(int i = 0; i < screenWidth; i += 2) {
				pSky.draw(g, 0, i, 0);
			}

			this.lines = GameMidlet.wrapText(GameMidlet.readTextLines(null, 19), screenWidth);
			this.lineX = GameScreen.centerLines(this.lines);

			this.diverArms = Z.load("/diverarms.bin", 512);
			this.diverHead = Z.load("/diverswimhead.bin", 512);
			this.banknotes = new Z[2];
			this.banknotes[0] = Z.load("/banknote.bin", 0);
			this.banknotes[1] = Z.load("/banknote.bin", 1);

			// The seabed image is cleared to the water color here; landed banknotes are then
			// painted into it and stay there for the rest of the intro.
			if(seabedImage == null) {
				seabedImage = Image.createImage(screenWidth, seabedHeight + this.banknotes[0].height);
			}

			Graphics g1 = seabedImage.getGraphics();
			g1.setColor(22, 133, 181);
			g1.fillRect(0, 0, screenWidth, seabedImage.getHeight());

			for(int i = 0; i < this.noteY.length; i++) {
				// Random y values stagger the first notes above the top, so they do not all fall
				// in together.
				resetBanknote(i, GameMidlet.randomInt(screenHeight));
			}
			return;
		}

		default:
			return;
		}

		if(this.screenId == 2) {
			this.menuItems = new String[6];
			for(int i = 0; i <= 5; i++) {
				this.menuItems[i] = GameMidlet.readTextLines(null, i);
			}
			// Toggled twice to refresh the sound item's label
			this.togSound();
			// Each call also rewrites the SOUND record, so the stored setting ends up unchanged.
			this.togSound();
		}

		this.state = 5;
		this.copyrightY = screenHeight;
		if(this.menuItems != null) {
			// Menu height is 24 pixels per item less 8, plus 25 for margins. For example, 6 items
			// give 161; on a 208-pixel screen menuTop = (208 - 161 + 25) / 2 = 36. A menu taller
			// than the screen starts at row 10 and scrolls instead.
			int nTotalMenuHeight = this.menuItems.length*24 - 8 + 10 + 15;
			if(nTotalMenuHeight < screenHeight) {
				this.menuTop = (screenHeight - nTotalMenuHeight + 10 + 15) / 2;
			} else {
				this.menuTop = 10;
			}
		}
		// Starts the items 10 pixels below the bottom edge; state 0 then eases menuYFixed toward
		// 0.
		this.menuY = screenHeight - this.menuTop + 10;
		this.menuYFixed = this.menuY << 5;
		this.bubbleSprite = Z.load("/menububbles.bin", 0);
		this.copyright = Z.load("/copyright.bin", 0);
		for(int i = 0; i < 20; i++) {
			this.resetBubble(i, GameMidlet.randomInt(screenWidth) + 16, false);
		}
	}

	/**
	 * Picks a random column centered on the note, a landing row inside the seabed band and a start
	 * y pixels above the top, all before the note starts falling.
	 */
	final public void resetBanknote(int i, int y) {
		int x = 0;
		this.noteX[i] = x + GameMidlet.randomInt(screenWidth - x) - this.banknotes[0].width / 2;
		this.noteLandY[i] = seabedTop + GameMidlet.randomInt(seabedHeight);
		this.noteY[i] = (0 - y - this.banknotes[0].height) << 5;
		this.noteSpeed[i] = 96 + GameMidlet.randomInt(96);
	}

	/**
	 * Animation frame (frame + bank) modulo 8 picks a value from banknoteFrames; for example, 5
	 * gives value 3, which becomes frame 0 of banknotes[1].
	 */
	final public void drawBanknote(Graphics graphics, int bank) {
		int banknoteFrame = this.banknoteFrames[(this.frame + bank) % this.banknoteFrames.length];
		int banknoteSpriteIndex = 0;
		if (banknoteFrame > 2) {
			banknoteSpriteIndex = 1;
			banknoteFrame = banknoteFrame-3;
		}

		// Once a note falls past its landing row, frame 3 is drawn into seabedImage at the note's
		// position relative to seabedTop. It is drawn on screen one last time and then respawned
		// just above the top.
		if (this.noteY[bank] > (this.noteLandY[bank] << 5)) {
			// Landed notes are baked into the seabed image
			Graphics g = seabedImage.getGraphics();
			this.banknotes[bank & 1].draw(g, 3, this.noteX[bank], (this.noteY[bank] >> 5) - seabedTop);
			this.banknotes[banknoteSpriteIndex].draw(graphics, banknoteFrame, this.noteX[bank], this.noteY[bank] >> 5);

			resetBanknote(bank, 0);
		} else {
			this.noteY[bank] += this.noteSpeed[bank];
			this.banknotes[banknoteSpriteIndex].draw(graphics, banknoteFrame, this.noteX[bank], this.noteY[bank] >> 5);
		}
	}

	/**
	 * Writes index 4 of menuItems, so it needs a menu of at least 5 items; in this class it is
	 * called only for the main menu.
	 */
	final public void togSound() {
		soundOn = !soundOn;
		GameMidlet.writeRecord("SOUND", ((soundOn) ? "ON" : "OFF").getBytes());
		this.menuItems[4] = GameMidlet.readTextLines(null, (soundOn) ? 4 : 6);
	}

	/**
	 * Returns the left x of each line centered across screenWidth; a line wider than the screen
	 * gets a negative x.
	 */
	final public static int[] centerLines(String[] pLines) {
		int[] pLeft = new int[pLines.length];
		for(int i = 0; i < pLines.length; i++) {
			pLeft[i] = (screenWidth - GameMidlet.drawText(null, pLines[i], 0, 0)) / 2;
		}

		return pLeft;
	}

	final public int update() {
		// Key repeat while a direction is held on the name entry screen
		if(this.screenId == 7 && this.repeatTime < System.currentTimeMillis()) {
			if(this.leftHeld) {
				// Adding 72 keeps the value non-negative before the modulo, so stepping left from
				// 0 wraps to 35.
				this.charIndex = ((this.charIndex - 1) + 36 * 2) % 36;
			}
			if(this.rightHeld) {
				this.charIndex = (this.charIndex + 1) % 36;
			}

			this.repeatDelay = Math.max(this.repeatDelay - 10L, 0L);
			this.repeatTime = System.currentTimeMillis() + this.repeatDelay;
		}

		// Dropping the static images on any screen change makes the next intro rebuild them.
		if(this.nextScreen != 0) {
			skyImage = null;
			seabedImage = null;
		}

		return this.nextScreen;
	}

	/**
	 * Moves every bubble left by its speed plus bubbleDrift and respawns it at the right once it
	 * is 16 pixels past the left edge. Respawned bubbles stay hidden during the exit states 3, 7
	 * and 8, so the return value turns false once the last visible bubble has gone. The menus wait
	 * for that before they finish.
	 */
	final public boolean drawBubbles(Graphics graphics) {
		boolean bAreBubblesVisible = false;
		for(int i = 0; i < this.bubbleX.length; i++) {
			if(this.bubbleX[i] <= -512) {
				this.resetBubble(i, 0, (this.state != 7 && this.state != 3 && this.state != 8));
			} else {
				this.bubbleX[i] -= this.bubbleSpeed[i];
				this.bubbleX[i] -= this.bubbleDrift;
			}

			if(this.bubbleVisible[i]) {
				bAreBubblesVisible = true;
				this.bubbleSprite.draw(graphics, i & 1, this.bubbleX[i] >> 5, this.menuTop + this.bubbleRowY[i]);
			}
		}
		return bAreBubblesVisible;
	}

	final public void paint(Graphics pG) {
		pG.setClip(0, 0, screenWidth, screenHeight);

		switch(this.screenId) {
		case 1: {
			// The first 30 frames show a white splash; the octopus values are reset each of those
			// frames so its first jump starts cleanly.
			if(this.frame < 30) {
				pG.setColor(0xffffff);
				pG.fillRect(0, 0, screenWidth, screenHeight);
				this.octopusX = 60;
				// 5376 is row 168 in fixed point. The octopus rises at 6 pixels per frame and
				// slows by 6/32 pixel per frame, so it peaks after 32 frames. It is sent up again
				// from a random column once it falls below row 168.
				this.octopusY = 5376;
				this.octopusSpeedY = -192;
				this.splashSprite.draw(pG, 0, (screenWidth - this.splashSprite.width) / 2, (screenHeight - this.splashSprite.height) / 2);
			} else {
				pG.setColor(0xcceeee);
				pG.fillRect(0, 0x0f, screenWidth, screenHeight - 0x28);
				this.logo.draw(pG, 0, (screenWidth - this.logo.width) / 2, 0x1e);

				this.octopusY += this.octopusSpeedY;
				this.octopusSpeedY += 6;
				this.octopus.draw(pG, (this.octopusSpeedY > 0) ? 3 : 4, this.octopusX, this.octopusY >> 5);
				this.octopus.draw(pG, 5, this.octopusX, this.octopusY >> 5);
				if(this.octopusSpeedY > 0 && this.octopusY > 5376) {
					this.octopusX = GameMidlet.randomInt(screenWidth - this.octopus.width);
					this.octopusSpeedY = -192;
					this.octopusY = 5376 - (GameMidlet.randomInt(12) << 5);
				}

				// waveStepX is all positive, so waveX keeps growing and is wrapped by the wave
				// width. waveStepY has eleven +1 and eleven -1 entries, so waveY rises and falls
				// back to its start each cycle.
				this.waveX += waveStepX[(this.frame + waveStepX.length/2) % waveStepX.length];
				this.waveY += waveStepY[(this.frame + waveStepY.length/2) % waveStepY.length];

				this.waveX %= this.waves[0].width;
				// Tiles start one and a half widths left of the screen, so the offset never
				// uncovers a gap.
				for(int x = 0 - this.waves[0].width - this.waves[0].width / 2; x < screenWidth + 0x1e; x += this.waves[0].width) {
					this.waves[0].draw(pG, 0, x + this.waveX, 0x50 + this.waveY);
				}

				int waterStartY = 0x50 + this.waves[0].height;

				pG.setColor(0x22, 0xbb, 0xbb);
				pG.fillRect(0, waterStartY + this.waveY, screenWidth, screenHeight - 0x19 - waterStartY - this.waveY);

				int nFlip = 0;
				// Stripes 15 pixels wide alternate between two colors. stripeOffset cycles through
				// 0..30, two stripe widths, so the pattern repeats without a jump as the top row
				// moves right and the bottom row moves left.
				for(int x = 0; x < screenWidth + 30; x += 15) {
					pG.setColor((nFlip != 0) ? 0xfcfe04 : 0x1e465c);
					pG.fillRect(x + this.stripeOffset - 30, 0x0a, 15, 5);
					pG.fillRect(x - this.stripeOffset, screenHeight - 0x19, 15, 5);

					nFlip ^= 1;
				}

				pG.setColor(0x60465c);
				pG.fillRect(0, 0, screenWidth, 0x0a);
				pG.fillRect(0, screenHeight - 0x14, screenWidth, 0x14);

				if(this.stripeOffset < 30) {
					this.stripeOffset++;
				} else {
					this.stripeOffset = 0;
				}

				this.titleSprite.draw(pG, 0, (screenWidth - this.titleSprite.width) / 2, 5);

				if((this.frame & (8-1)) > 3) {
					GameMidlet.drawText(pG, pressKeyText, pressKeyX, screenHeight - 0x0e);
				}
			}
			break;
		}
		case 2:
		case 7:
		case 10:
		case 11: {
			pG.setColor(0x3399);
			pG.fillRect(0, 0, screenWidth, screenHeight);

			this.menuY = this.menuYFixed >> 5;
			switch(this.state) {
			case 0: {
				if(this.menuY > 0) {
					// Removes a quarter of the remaining fixed-point offset each frame, so the
					// menu decelerates as it settles. State 6 starts once the offset is under 32,
					// one pixel.
					this.menuYFixed -= this.menuYFixed/4;
				} else {
					this.state = 6;
				}
			break;
			}
			case 1: {
				if(this.menuY < screenHeight - this.menuTop - this.menuOffset + 10) {
					// Grows the offset by a quarter each frame; this only works from a non-zero
					// value, which is why the FIRE handler bumps a zero menuYFixed to 32.
					this.menuYFixed += this.menuYFixed/4;
				} else {
					this.state = 7;
				}
			break;
			}
			case 5: {
				if(this.copyrightY > screenHeight - 11) {
					this.copyrightY--;
				} else {
					this.state = 0;
				}
			break;
			}
			case 6: {
			// Scroll so that the selected item stays on screen
			if(this.menuItems != null) {
				if(this.selectedTop < 10) {
					// Moves a fifth of the overshoot per frame, in fixed point, until the selected
					// item lies between row 10 and 15 pixels above the bottom.
					this.menuOffsetFixed += ((10 - this.selectedTop) << 5) / 5;
				}
				if(this.selectedBottom > screenHeight - 15) {
					this.menuOffsetFixed -= ((this.selectedBottom - (screenHeight - 15)) << 5) / 5;
				}
				this.menuOffset = this.menuOffsetFixed >> 5;
			}
			break;
			}
			case 7: {
				this.bubbleDrift += 22;
				if(this.copyrightY <= screenHeight)this.copyrightY++;
			break;
			}
			default:
			break;
			}

			this.menuY = this.menuYFixed >> 5;

			if(this.menuItems == null) {
				// With no items (name entry), the bubbles track the sliding distance, doubled,
				// below a row at 40% of the screen height.
				this.bubbleY = ((this.menuYFixed*2) >> 5) + (screenHeight * 0x28 / 100);
			} else {
				this.bubbleY = this.menuY + this.menuOffset + this.selectedIndex * 24;
			}

			if(!this.drawBubbles(pG) && this.state == 7 && this.copyrightY > screenHeight) {
				if(this.screenId == 7) {
					GameMidlet.insertScore(this.playerName, GameLevel.score);
					GameMidlet.saveHighScores();
					this.nextScreen = 4;
				}

				if(this.screenId == 2) {
					switch(this.selectedIndex) {
					case 0:
						// With more than one level available, Play opens level select; otherwise
						// it resets the score and goes to screen 3. Index 4 never arrives here,
						// because FIRE on it only toggles sound.
						if(GameLevel.maxLevel > 1) {
							this.nextScreen = 11;
						} else {
							GameLevel.score = 0;
							this.nextScreen = 3;
						}
						break;
					case 1:
						this.nextScreen = 4;
						break;
					case 2:
						this.nextScreen = 6;
						break;
					case 3:
						this.nextScreen = 5;
						break;
					case 5:
						GameMidlet.exitGame();
						break;
					default:
						break;
					}
				}
				if(this.screenId == 10) {
					if(this.selectedIndex == 0) {
						this.nextScreen = 12;
					} else {
						this.nextScreen = 13;
					}
				}
				if(this.screenId == 11) {
					if(this.selectedIndex == this.menuItems.length-1) {
						this.nextScreen = 2;
					} else {
						GameLevel.levelNumber = this.selectedIndex + (this.selectedIndex / 2) + 1;
						GameLevel.score = 0;
						this.nextScreen = 3;
					}
				}
			}

			if(this.screenId == 7) {
				int nIndex = this.charIndex;
				Image[] pImgChars = GameMidlet.font.frames;
				String sEnteredName = this.playerName;
				int nPrevSpaceWidth = GameMidlet.spaceWidth;

				int x = (screenWidth - pImgChars[nIndex].getWidth()) / 2;
				// Pads the name to 8 characters with dots; while there is room, a blinking space
				// stands in for the next character.
				if(sEnteredName.length() < 8 && (this.frame & (8-1)) > 3) {
					sEnteredName = sEnteredName + " ";
				}

				while(sEnteredName.length() < 8) {
					sEnteredName = sEnteredName + ".";
				}

				GameMidlet.drawText(pG, this.titleText, -1024, (this.menuYFixed >> 5) + screenHeight * 20 / 100);

				// Draws the name with a narrower space width and then puts the shared value back
				// for other text.
				GameMidlet.spaceWidth = 3;
				GameMidlet.drawText(pG, sEnteredName, -1024, this.bubbleY);
				GameMidlet.spaceWidth = nPrevSpaceWidth;

				// Step back to the leftmost visible character
				while(x > 0) {
					nIndex = (nIndex - 1 + 36 * 2) % 36;
					x -= pImgChars[nIndex].getWidth() + 8;
				}

				while(x < screenWidth) {
					// The current character blinks with the frame counter; characters 35, 6 and 10
					// are drawn a few pixels higher than the others.
					if(nIndex != this.charIndex || (this.frame & (8-1)) > 3) {
						int nRepaint = 0;
						if(nIndex == 35)nRepaint = 3;
						if(nIndex == 6)nRepaint = 4;
						if(nIndex == 10)nRepaint = 3;

						pG.drawImage(pImgChars[nIndex], x, (this.menuYFixed *3 >> 5)+ screenHeight * 80 / 100 - nRepaint, Graphics.TOP | Graphics.LEFT);
					}

					// Cross out delete and confirm while they cannot be used
					if((nIndex == 34 && this.playerName.length() == 0) || nIndex == 35 && this.playerName.length() < 3) {
						int nLeft = x;
						int nRight = x+pImgChars[35].getWidth();
						int nTop = (this.menuYFixed *3 >> 5)+ screenHeight * 80 / 100 - 3;
						int nBottom = nTop+pImgChars[35].getHeight();
						pG.setColor(0xff0000);
						pG.drawLine(nLeft, nTop, nRight, nBottom);
						pG.drawLine(nLeft+1, nTop, nRight+1, nBottom);
						pG.drawLine(nRight, nTop, nLeft, nBottom);
						pG.drawLine(nRight+1, nTop, nLeft+1, nBottom);
					}

					x += pImgChars[nIndex].getWidth() + 8;
					nIndex = (nIndex + 1) % 36;
				}
			} else {
				// Items are spaced 24 pixels plus the current slide offset, so they spread apart
				// as the menu slides out. For example, with menuYFixed at 320 (10 pixels)
				// neighbouring items are 34 pixels apart.
				int draw_menu_items_y = this.menuYFixed + (this.menuTop << 5) + this.menuOffsetFixed;
				for(int i = 0; i < this.menuItems.length; i++) {
					int nY = (draw_menu_items_y >> 5);
					if(nY < screenHeight) {
						String sMenuItem = this.menuItems[i];
						int nMenuItemWidth = GameMidlet.drawText(null, sMenuItem, 0, 0);

						// The selected item is drawn one character at a time, each raised or
						// lowered by GameLevel.wobbleTable at frame + c.
						if(this.selectedIndex == i) {
							int x = (screenWidth - nMenuItemWidth) / 2;
							this.selectedTop = nY;
							this.selectedBottom = nY + 16;
							for(int c = 0; c < sMenuItem.length(); c++) {
								x += GameMidlet.drawText(pG, "" + sMenuItem.charAt(c), x, nY + GameLevel.wobbleTable[(this.frame + c) % GameLevel.wobbleTable.length]);
							}
						} else if (nY + this.menuYFixed > 0) {
							GameMidlet.drawText(pG, sMenuItem, (screenWidth - nMenuItemWidth) / 2, nY);
						}
					} else {
						// The bounds of an off-screen selection are still recorded, so state 6 can
						// scroll it into view.
						if(this.selectedIndex == i) {
							this.selectedTop = nY;
							this.selectedBottom = nY + 16;
						}
					}
					draw_menu_items_y += this.menuYFixed + 768;
				}
			}
			this.copyright.draw(pG, 0, (screenWidth - this.copyright.width) / 2, this.copyrightY);

			break;
		}
		case 4:
		case 5:
		case 6: {
			if(this.visible) {
				pG.setColor(0x55bb);
				pG.fillRect(0, 0, screenWidth, this.borderHeight);
				pG.fillRect(0, screenHeight - this.borderHeight, screenWidth, this.borderHeight);

				pG.setColor(0x3399);
				pG.fillRect(0, this.borderHeight, screenWidth, screenHeight - this.borderHeight * 2);

				switch(this.state) {
					case 0:
						this.borderHeight++;
						if(this.borderHeight == 12) {
							this.state = 2;
						}
						break;
					case 2:
						if((this.textY >> 5) > 0) {
							// Eases upward by a fifth of the remaining distance each frame, then
							// enables scrolling once the top line reaches row 0.
							this.textY -= this.textY / 5;
						} else {
							this.state = 4;
						}
						break;
					case 3:
						this.bubbleDrift += 22;
						// The text falls until it is past the text area, then the bands shrink,
						// and at 0 the screen returns to the main menu.
						if(this.textY < (textAreaHeight << 5)) {
							this.textY += this.exitSpeed;
							this.exitSpeed += 64;
						} else {
							this.state = 8;
						}
						break;
					case 4:
						if(this.textY < this.scrollTarget) {
							// The +3 rounds the quarter step up, so the scroll reaches its target
							// exactly. For example, a gap of 2 moves (2 + 3) / 4 = 1.
							this.textY += (this.scrollTarget - this.textY + 3) / 4;
						}
						if(this.textY > this.scrollTarget) {
							this.textY -= (this.textY - this.scrollTarget + 3) / 4;
						}
						break;
					case 8:
						this.borderHeight--;
						if(this.borderHeight == 0) {
							this.nextScreen = 2;
						}
						break;
					default:
						break;
				}

				// Picks a fresh random row each frame, so bubbles that respawn appear at scattered
				// heights inside the text area.
				this.bubbleY = 16 + GameMidlet.randomInt(textAreaHeight - 16);

				this.drawBubbles(pG);

				pG.setClip(0, 12, screenWidth, textAreaHeight);
				int g = 0;
				int y = this.textY >> 5;
				pG.translate(0, 12);
				// Lines are 20 pixels apart, drawn below the top band and clipped to the text
				// area; a line that is just a dash is drawn as a separator bar.
				for(; y < screenHeight - 12 - 12 && g < this.lines.length; y += 20, g++) {
					if(y+16 > 0) {
						if(this.lines[g].compareTo("-") == 0) {
							pG.setColor(0x5a5a5a);
							pG.fillRect(10, y+0, screenWidth - 20, 3);
							pG.setColor(0xffffff);
							pG.fillRect(10+1, y+1, screenWidth - 20 - 2, 1);
						} else {
							GameMidlet.drawText(pG, this.lines[g], this.lineX[g], y);
						}
					}
				}
				pG.translate(0, -12);

				pG.setClip(0, 0, screenWidth, screenHeight);

				if(this.state == 4) {
					if(this.upHeld) {
						// Holding a direction moves the target one line per frame, within 0 and
						// -scrollRangeFixed.
						this.scrollTarget = Math.min(this.scrollTarget+640, 0);
					}
					if(this.downHeld) {
						this.scrollTarget = Math.max(this.scrollTarget-640, -this.scrollRangeFixed);
					}

					// Arrows blink
					if((this.frame & (8-1)) > 3)break;

					if(this.scrollTarget >> 5 < 0) {
						this.arrows[0].draw(pG, 0, (screenWidth - this.arrows[0].width) / 2, 3);
					}
					if(this.scrollTarget >> 5 > -this.scrollRange) {
						this.arrows[1].draw(pG, 0, (screenWidth - this.arrows[0].width) / 2, screenHeight - 3 - this.arrows[0].height);
					}
				}
			}
			break;
		}

		case 8: { // Underwater intro
			// Here textY counts plain pixels, not fixed point. It drops one row per frame, and
			// state 1 starts once all the lines have passed above the top.
			if(this.frame == 0) {
				pG.setColor(77, 165, 248);
				pG.fillRect(0, 0, screenWidth, screenHeight);
			}
			pG.setColor((113), (171), (197));
			pG.fillRect(0, 0, screenWidth, 30); // <-- draws logo's background
			pG.drawImage(skyImage, 0, 30, 20);
			int skyBottom = 30 + skyImage.getHeight();
			pG.setColor((221), (238), (238));
			pG.fillRect(0, skyBottom, screenWidth, seabedTop - skyBottom); // <-- draws space below the sky

			this.logo.draw(pG, 0, (screenWidth - this.logo.width) / 2, 2); // Drawing logo

			pG.setColor(22, 133, 181);
			pG.fillRect(0, groundTop, screenWidth, screenHeight - groundTop);
			pG.fillRect(0, seabedTop, 6, seabedImage.getHeight()); // <-- draws a piece of seabed on the left side
			pG.fillRect(screenWidth-6, seabedTop, 6, seabedImage.getHeight()); // <-- draws a piece of seabed on the right side

			// Only state 1 draws the wobbling seabed and the notes; until then a flat fill covers
			// the seabed band.
			if(this.state == 1) {
				int nIndexLeft = (screenWidth - seabedImage.getWidth()) / 2;
				// Seabed is drawn line by line with a wobble
				for(int i = 0; i < seabedImage.getHeight(); i++) {
					pG.setClip(0, seabedTop + i, screenWidth, 1);
					pG.drawImage(seabedImage, nIndexLeft + this.wobbleX[(this.frame + i) % this.wobbleX.length], seabedTop, 20);
				}
				pG.setClip(0, 0, screenWidth, screenHeight);
				// Notes behind the diver
				for(int i = 0; i < this.noteY.length; i++) {
					if(diverBottomY > this.noteLandY[i] + 5) {
						this.drawBanknote(pG, i);
					}
				}
			} else {
				pG.fillRect(6, seabedTop, screenWidth - 12, seabedImage.getHeight());
			}
			// The diver's column wobbles with the seabed row level with its bottom edge, so it
			// sways together with that row.
			int x = this.wobbleX[(this.frame + diverBottomY - seabedTop) % this.wobbleX.length] + screenWidth / 2 - 43;
			int diver_y = this.wobbleY[this.frame % this.wobbleY.length] + diverBaseY - 3;

			// The head is drawn twice under two clips: all columns for the first 31 rows, then 39
			// rows from 31 pixels right of x onward.
			pG.setClip(0, diver_y, screenWidth, 31);
			this.diverHead.draw(pG, 0, x, diver_y);
			pG.setClip(x+31, diver_y, screenWidth, 39);
			this.diverHead.draw(pG, 0, x, diver_y);
			pG.setClip(0, 0, screenWidth, screenHeight);
			this.diverArms.draw(pG, 0, x, diver_y);

			// Notes in front of the diver
			if(this.state == 1) {
				for(int i = 0; i < this.noteY.length; i++) {
					if(diverBottomY <= this.noteLandY[i] + 5) {
						this.drawBanknote(pG, i);
					}
				}
			}
			if(this.state == 0) {
				int y = this.textY;
				for(int i = 0; i < this.lines.length; i++) {
					GameMidlet.drawText(pG, this.lines[i], this.lineX[i], y);
					y += 20;
				}
				if(this.textY-- < -this.lines.length * 20) {
					this.state = 1;
				}
			}
			break;
		}
		default:
			break;
		}

		if(this.flashScreen) {
			this.flashScreen = false;
			pG.setColor(0xffffff);
			pG.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	final public void keyPressed(int keyCode, int gameAction) {
		switch(gameAction) {
			// Held flags are set here on any screen but are cleared only by the text pages' key
			// release.
			case Canvas.UP: this.upHeld = true; break;
			case Canvas.DOWN: this.downHeld = true; break;
			default: break;
		}

		if(this.screenId == 7) {
			switch(gameAction) {
				case Canvas.LEFT: {
					// The first press steps once at once and arms the repeat that update carries
					// out after 200 ms.
					if(!this.leftHeld) {
						this.leftHeld = true;
						this.repeatDelay = 200L;
						this.repeatTime = (System.currentTimeMillis() + this.repeatDelay);
						this.charIndex = ((this.charIndex - 1) + 36 * 2) % 36;
					}
				break;
				}
				case Canvas.RIGHT: {
					if(!this.rightHeld) {
						this.rightHeld = true;
						this.repeatDelay = 200L;
						this.repeatTime = (System.currentTimeMillis() + this.repeatDelay);
						this.charIndex = (this.charIndex + 1) % 36;
					}
				break;
				}
				default:
				break;
			}
		}
	}

	final public void keyReleased(int keyCode, int gameAction) {
		switch(this.screenId) {
		case 1: {
			if(gameAction == Canvas.FIRE) {
				// The music player is stopped and released before the menu is requested.
				GameMidlet.stopMusic(this.music);
				this.music = null;
				this.nextScreen = 2;
			}
		break;
		}
		case 2: case 10: case 11: {
			// Key code sequences that unlock cheats
			int[][] cheatCodes = {
				{55, 51, 54, 54, 55, 54, 55, 51},
				{50, 55, 50, 52, 52, 54, 51, 51, 51, 55},
				{51, 50, 55, 50, 51, 50, 57},
				{51, 51, 55, 50, 50, 55, 56, 51, 55},
			};
			// Each sequence advances independently. A key that does not match the next expected
			// code resets that sequence to 0 and is not counted as a new start, and an unlocked
			// sequence is not checked again.
			for(int c = 0; c < cheatsUnlocked.length; c++) {
				if(cheatsUnlocked[c])continue;
				if(cheatCodes[c][this.cheatProgress[c]] == keyCode) {
					this.cheatProgress[c]++;
					if(this.cheatProgress[c] == cheatCodes[c].length) {
						cheatsUnlocked[c] = true;
						this.flashScreen = true;
						if(c == 3) {
							GameMidlet.saveCounter(17);
						}
					}
				} else {
					this.cheatProgress[c] = 0;
				}
			}

			switch(gameAction) {
			case Canvas.UP:
				if(this.state == 6 || this.state == 0) {
					do {
						// Movement stops at both ends and skips entries that are just a dash.
						this.selectedIndex = Math.max(this.selectedIndex - 1, 0);
					} while(this.menuItems[this.selectedIndex].compareTo("-") == 0);
				}
				break;
			case Canvas.DOWN:
				if(this.state == 6 || this.state == 0) {
					do {
						this.selectedIndex = Math.min(this.selectedIndex + 1, this.menuItems.length - 1);
					} while(this.menuItems[this.selectedIndex].compareTo("-") == 0);
				}
				break;
			case Canvas.FIRE:
				if(this.screenId == 2 && this.selectedIndex == 4) {
					// Don't close the menu
					this.togSound();
					break;
				}
				// Any other selection starts the slide-out, which paint finishes before acting on
				// selectedIndex.
				this.state = 1;
				if(this.menuYFixed == 0) {
					this.menuYFixed = 32;
				}
			break;
			default:
			break;
			}
			break;
		}
		case 4: case 5: case 6: {
			switch(gameAction) {
				case Canvas.UP:
					this.upHeld = false;
					this.scrollTarget = Math.min(this.scrollTarget+640, 0);
					break;
				case Canvas.DOWN:
					this.downHeld = false;
					this.scrollTarget = Math.max(this.scrollTarget-640, -this.scrollRangeFixed);
					break;
				case Canvas.FIRE:
					// FIRE first dismisses a pending message. Without one, it leaves the page only
					// once scrolling is enabled and titleText is null.
					if(this.messageText == null) {
						if(this.state == 4 && this.titleText == null) {
							this.state = 3;
						}
						break;
					}
					this.messageText = null;
					break;
				default:
					break;
			}
			break;
		}
		case 7: {
			switch(gameAction) {
				case Canvas.LEFT: this.leftHeld = false; break;
				case Canvas.RIGHT: this.rightHeld = false; break;
				case Canvas.FIRE: {
					switch(this.charIndex) {
					// Index 34 drops the last character and does nothing on an empty name; index
					// 35 accepts names of 3 or more characters, saves them and starts the exit.
					case 34: this.playerName = this.playerName.substring(0, Math.max(this.playerName.length() - 1, 0)); break;
					case 35: {
						if(this.playerName.length() > 2) {
							GameMidlet.saveString("TPH", this.playerName);
							this.state = 1;
						}
					break;
					}
					default: {
						// Other indexes append the character at the same position in the string
						// below, up to 8 characters.
						if(this.playerName.length() < 8) {
							this.playerName = this.playerName + "A\u0411B\u0413\u0414E\u0401\u04163\u0418\u0419\u041a\u041bMHO\u041fPCTY\u0424X\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f.<>%-,()LGVRDI!012456789:".charAt(this.charIndex);
						}
					break;
					}
					}
					break;
				}
				default:
					break;
			}
			break;
		}
		case 8: {
			// The intro can be skipped to name entry only after its credits have finished.
			if(gameAction == Canvas.FIRE && this.state == 1) {
				this.nextScreen = 7;
			}
			break;
		}
		case 9: {
			// Acts only while state is 9: key code -1 sets state 10, and key code -4 requests
			// screen 8.
			if(this.state == 9) {
				if(keyCode == -1) {
					this.state = 10;
				}
				if(keyCode == -4) {
					this.nextScreen = 8;
				}
			}
			break;
		}
		default:
			break;
		}
	}

	static {
		CalraRel.classLoaded("ba");
		// Screen size is read once at class load; every layout value below is derived from it. For
		// example, a 208-pixel height gives seabedTop 158, seabedBottom 188, a 30-pixel seabed and
		// a diver bottom row at 184.
		screenWidth = GameMidlet.currentScreen.getWidth();
		screenHeight = GameMidlet.currentScreen.getHeight();
		waveStepX = new int[]{1,1,1,1,2,1,2,2, 3,4,5,4,3, 2,2,1,2,1,1,1,1,1};
		waveStepY = new int[]{1,1,1,1, 1,1,1,1, 1,1,1,-1,-1,-1,-1,-1, -1,-1,-1,-1,-1,-1};
		seabedTop = screenHeight - 0x32;
		seabedBottom = screenHeight - 0x14;
		seabedHeight = seabedBottom - seabedTop;
		groundTop = screenHeight - 4;
		diverBaseY = seabedTop - 8;
		diverBottomY = diverBaseY + 34;
		textAreaHeight = screenHeight - 24;
		skyImage = null;
		seabedImage = null;
		soundOn = false;
		cheatsUnlocked = new boolean[]{false, false, false, false};
	}

	/**
	 * Recomputes the same static values as the static initializer and resets the caches, sound
	 * flag and cheat unlocks.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("ba");
		// The classes are reinitialised before the game's screen exists again; the size it had stays.
		if (GameMidlet.currentScreen != null) {
			screenWidth = GameMidlet.currentScreen.getWidth();
			screenHeight = GameMidlet.currentScreen.getHeight();
		}
		waveStepX = new int[]{1,1,1,1,2,1,2,2, 3,4,5,4,3, 2,2,1,2,1,1,1,1,1};
		waveStepY = new int[]{1,1,1,1, 1,1,1,1, 1,1,1,-1,-1,-1,-1,-1, -1,-1,-1,-1,-1,-1};
		seabedTop = screenHeight - 0x32;
		seabedBottom = screenHeight - 0x14;
		seabedHeight = seabedBottom - seabedTop;
		groundTop = screenHeight - 4;
		diverBaseY = seabedTop - 8;
		diverBottomY = diverBaseY + 34;
		textAreaHeight = screenHeight - 24;
		skyImage = null;
		seabedImage = null;
		soundOn = false;
		cheatsUnlocked = new boolean[]{false, false, false, false};
	}

	/**
	 * Clears cheatsUnlocked, so staticClinitSuperClone has to run before a menu screen handles a
	 * key release again, since that code reads cheatsUnlocked.length.
	 */
	public static void staticSuperCleaningRoutine() {
		skyImage = null;
		seabedImage = null;
		soundOn = false;
		pressKeyText = null;
		pressKeyX = 0;
		cheatsUnlocked = null;
	}
}
