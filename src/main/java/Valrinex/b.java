package Valrinex;

import com.motorola.funlight.FunLight;
import com.motorola.funlight.Region;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Canvas that draws the menus, text screens and game frame in five languages. It also turns key
 * events into gameState flags and menu moves.
 */
class b extends Canvas implements PublicKeys
{
	public int canvasHeight;
	public int menuSelection = 1;
	public int screenState;
	public int canvasWidth;
	byte inputLocked;
	byte slideTimer;
	byte levelPhase;
	public static int soundOn;
	public static int unusedFlag;
	public static int difficulty;
	public static int hintTimer;

	public static int flashCounter;

	/**
	 * Statics start with sound on, difficulty 1 and no light flash.
	 */
	static
	{
		CalraRel.classLoaded("Valrinex.b");
		soundOn = 1;
		unusedFlag = 1;
		difficulty = 1;
		flashCounter = 0;
	}

	public final int optionOne = 1;
	public final int optionTwo = 2;
	public final int optionThree = 3;
	public final int optionFour = 4;
	public final int optionFive = 5;
	public int language = 1; //1 is english
	int stateDelay;
	String currentText;
	int textWidth;
	int menuCounter = 0;
	int pauseCounter = 0;
	int loadingTimer;
	final int highlightColor = 16742246; //for active menu selection
	final int dimColor = 11445410;
	final int zeroValue = 0;
	final byte maxLevel = 10;
	private int lineHeight = 11;
	public int mode;
	int[][] levelGrid;
	public Font font;
	public ww_Main midlet;
	public ScoreStore progressStore;
	private FakeDisplay display;
	public Timer timer;
	private TimerTask timerTask;
	private CommandListener commandListener;
	public GameState gameState;
	public MusicPlayer menuController;
	int levelIndex;
	int unlockedLevels;
	int scoreA = 0;
	int scoreB = 0;
	int scoreC = 0;
	int scoreD = 0;
	Random random = new Random();
	Region whiteRegion;
	Region blackRegion;
	Region accentRegion;

	public b(ww_Main midletRef)
	{
		this.midlet = midletRef;
		gameState = new GameState(this);
		menuController = new MusicPlayer(this);
		progressStore = new ScoreStore();
		display = FakeDisplay.getDisplay(midletRef);
		stateDelay = 3000;
		progressStore.open();
		// Only the first two letters of the locale are compared, in upper case. For example,
		// "fr-CA" becomes "FR", which maps to language 2. Any unlisted language falls back to 1.
		String locale = System.getProperty("microedition.locale").toUpperCase().substring(
				0,
				2);
		if (locale.compareTo("EN") == 0)
			language = 1;
		else if (locale.compareTo("FR") == 0)
			language = 2;
		else if (locale.compareTo("IT") == 0)
			language = 3;
		else if (locale.compareTo("DE") == 0)
			language = 4;
		else if (locale.compareTo("ES") == 0)
			language = 5;
		else
			language = 1;  //if a different language, show english text
		CalraRel.out.println("Local Language " + locale);

		levelGrid = new int[10][4];

		try
		{
			gameState.titleImage = CalraRel.createImage(
					"/mtvlogo.png",
					"Valrinex.b");
		} catch (Exception e)
		{
			gameState.titleImage = null;
			// If the first logo cannot be loaded, the rest of setup is skipped. The font,
			// lineHeight, music and light regions are then left unset.
			return;
		}
		font = font.getDefaultFont();
		font = font.getFont(0, font.STYLE_BOLD, 8);
		// lineHeight starts at 11 and is replaced by the font height plus one pixel of spacing.
		// All rows are laid out in multiples of this value.
		lineHeight = font.getHeight() + 1;
		menuController.playTrackIfEnabled(
				0);
		for (int i = 0; i < 10; i++)
		{
			// Column 1 of each of the ten levelGrid rows starts at -30.
			levelGrid[i][1] = -30;
		}

		// Lights 1 and 2 start white and black. Light 3 takes the colour from setAccentColor.
		whiteRegion = FunLight.getRegion(1);
		whiteRegion.setColor(0xffffff);
		whiteRegion.getControl();

		blackRegion = FunLight.getRegion(2);

		blackRegion.getControl();

		blackRegion.setColor(0x000000);

		accentRegion = FunLight.getRegion(3);

		accentRegion.getControl();
	}

	public void stopTimer()
	{
		if (timer != null)
		{
			timer.cancel();
			timer = null;
		}
	}

	void setAccentColor(int c)
	{
		accentRegion.setColor(c);
	}

	void setScreen(int s)
	{
		// Puts the main screen into play mode on the given screen.
		ww_Main.gameScreen.mode = ww_Main.statePlaying;
		ww_Main.gameScreen.screenState = s;
	}

	public void keyReleased(int code)
	{
		CalraRel.globalKeyReleased(this, code);
	}

	public void keyRepeated(int code)
	{
		CalraRel.globalKeyRepeated(this, code);
	}

	/**
	 * Each digit, star, pound and direction sets both a Pressed flag and a Held flag. Star and
	 * pound also call playTrackIfEnabled(0).
	 */
	protected void applyKeyFlags(int code, int action) {

			switch (code) {
				case KEY_NUM0:
					gameState.key0Pressed = true;
					gameState.key0Held = true;
					break;

				case KEY_NUM1:
					gameState.key1Pressed = true;
					gameState.key1Held = true;
					break;

				case KEY_NUM2:
					gameState.key2Pressed = true;
					gameState.key2Held = true;
					break;

				case KEY_NUM3:
					gameState.key3Pressed = true;
					gameState.key3Held = true;
					break;

				case KEY_NUM4:
					gameState.key4Pressed = true;
					gameState.key4Held = true;
					break;

				case KEY_NUM5:
					gameState.key5Pressed = true;
					gameState.key5Held = true;
					break;

				case KEY_NUM6:
					gameState.key6Pressed = true;
					gameState.key6Held = true;
					break;

				case KEY_NUM7:
					gameState.key7Pressed = true;
					gameState.key7Held = true;
					break;

				case KEY_NUM8:
					gameState.key8Pressed = true;
					gameState.key8Held = true;
					break;

				case KEY_NUM9:
					gameState.key9Pressed = true;
					gameState.key9Held = true;
					break;

				case KEY_STAR:
					menuController.playTrackIfEnabled(0);
					gameState.starPressed = true;
					gameState.starHeld = true;
					break;

				case KEY_POUND:
					menuController.playTrackIfEnabled(0);
					gameState.hashPressed = true;
					gameState.hashHeld = true;
					break;
		}

		// Direction and fire are taken from the game action, so they work alongside the raw key
		// code switch above.
		switch (action) {
			case UP:
				gameState.upPressed = true;
				gameState.upHeld = true;
				break;

			case DOWN:
				gameState.downPressed = true;
				gameState.downHeld = true;
				break;

			case LEFT:
				gameState.leftPressed = true;
				gameState.leftHeld = true;
				break;

			case RIGHT:
				gameState.rightPressed = true;
				gameState.rightHeld = true;
				break;

			case FIRE:
				gameState.firePressed = true;
				gameState.fireHeld = true;
				break;
		}
	}

	public void keyPressed(int code)
	{
		CalraRel.globalKeyPressed(this, code);
	}

	public void setCommandListener(CommandListener l)
	{
		super.setCommandListener(l);
		commandListener = l;
	}

	protected void paint(Graphics g)
	{
		// The game tick timer is created lazily on the first paint, or on the first paint after it
		// is cleared. It runs every 100 ms after a 100 ms delay.
		if (timer == null)
		{
			timer = new Timer();
			timerTask = new GameTimerTask(this);
			timer.schedule(timerTask, 100, 100);
		}
		gameState.screenWidth = (int) getWidth();
		gameState.screenHeight = (int) getHeight();
		canvasHeight = getHeight();
		canvasWidth = getWidth();
		g.setFont(font);

		// flashCounter counts down once per paint. The black region turns white whenever the new
		// value is a multiple of 5. For example, starting at 11: 10 is white, 9 to 6 are black, 5
		// is white. Reaching 1 resets the lights to black and clears dimLevel.
		if (flashCounter >= 1)
		{
			if (flashCounter == 1)
			{
				flashCounter = 0;
				blackRegion.setColor(0x000000);
				gameState.dimLevel = 0;
			}
			else
			{
				flashCounter--;
				if (flashCounter % 5 == 0)
					blackRegion.setColor(0xffffff);
				else
					blackRegion.setColor(0x000000);
				setAccentColor(this.gameState.getAccentColor());
			}
		}

		// In play (stateIdle) the game world is drawn. Every other mode draws the localized menu
		// screens.
		if (mode == ww_Main.stateIdle)
		{
			gameState.tickCount++;

			gameState.drawBackground(g);
			gameState.drawPlayer(g);

			gameState.drawEnemies(g);
			gameState.drawItems(g);
			gameState.drawEffects(g);
			gameState.drawOverlay(g);
			gameState.drawWorld((Object) g);
		}

		else
		{
			// language only ever holds 1 to 5, as set in the constructor, so exactly one renderer
			// runs.
			switch (language)
			{
				case 1: //english
					renderEnglish(g);
					break;
				case 2: //french
					renderFrench(g);
					break;
				case 3: //italian
					renderItalian(g);
					break;
				case 4: //german
					renderGerman(g);
					break;
				case 5: //Spanish
					renderSpanish(g);
							}
		}
	} //ends paint function

	/**
	 * Compares stored progress for the current difficulty with the reached level.
	 */
	protected void recordProgress()
	{
		progressStore.findRecord(difficulty);
		int isBuffer = progressStore.getScore();
		// The store is written only when the saved value is below the current level, so replaying
		// an earlier level never lowers stored progress.
		if (isBuffer < gameState.currentLevel)
		{
			progressStore.saveProgress(
					difficulty);
			progressStore.saveScore(gameState.currentLevel, 0);
		}
	}

	void drawLevelCompleted(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "LEvEl cOmpLEtEd"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		// The text is anchored by its right edge at the centre plus half its width, which centres
		// it. For example, with a 176-wide canvas and 60-wide text, the right edge is at 118 and
		// the left edge at 58.
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawSupportEnglish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "SuPpOrt :"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "For enQuIriEs, E-mAIl:";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 0),
					 Graphics.RIGHT | Graphics.TOP);

		g.setColor(dimColor);
		currentText = "support@gamedev-";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "studio.example";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawLoadingEnglish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "( LOADING )";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawStoryEnglish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Control Androll the gimp,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "and lead the way down ";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "through the parks, streets";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "and underground stations.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "You are on a mission to";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "reach gimp land and trash...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawTipsOneEnglish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "the joint on your way!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Look out for the transit cops,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "they are onto the valrinex";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "and out to get you.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Use your fist or pickup bottles";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "to take them out.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawTipsTwoEnglish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Use the ladders and platforms";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "to find your way to your";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "friends and leave the level.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Some valrinex will give ";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "you extra health.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawControlsEnglish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Left & Right - Run";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Up - Jump/Climp Up";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Down - Climb Down";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Fire & * - Punch,Throw";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "# - Change Weapon!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Soft 1 - Pause / Exit";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLogo(Graphics g)
	{
		g.drawImage(
				gameState.titleImage,
				(canvasWidth / 2),
				(canvasHeight / 2),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawCreditsEnglish(Graphics g)
	{
		currentText = "TVCo and PhoneCo present:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 4,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Go Go Valrinex"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Single Player v1.8"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "(c)2004 TVCo Media"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 0,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "all rights reserved."; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "www.gamedev-studio.example"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawMainMenuEnglish(Graphics g)
	{
		String s;
		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "StArt gAmE"; //this is the start option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "iNsTrUCtIoNs"; //this is the instructions option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		// levelIndex is reused here only to pick the difficulty label.
		levelIndex = difficulty;
		if (levelIndex == 1)
		{
			s = "uTteR CrAp";
		}
		else if (levelIndex == 2)
		{
			s = "nOT cRAp";
		}
		else
		{
			s = "cOoL gIMp";
		}

		if (menuSelection == 3)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "sKiLl " + s; //this is the difficulty option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 4)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "sOUnd:";


		if (soundOn == 0)
			currentText += "oFf";
		else
			currentText += "oN";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 5)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "sUpPOrt"; //this is the support option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 6)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "eXit gaMe"; //this is the exit option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.LEFT | Graphics.TOP);

		// The arrow sits on the selected row. Its centre is at h/2 - 3*lh + sel*lh + 7. With lh 11
		// and sel 1 that is h/2 - 15, which is 7 px below the first row's top at h/2 - 22.
		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 41,
				(canvasHeight / 2) - (3 * lineHeight) + (menuSelection * lineHeight) + 7,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawLevelLoadingEnglish(Graphics g)
	{
		g.setColor(highlightColor);
		// The level number is shown 1-based.
		currentText = "lEvel " + (gameState.currentLevel + 1) + " Is lOAdiNg...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - ((lineHeight * 1) + 5),
					 Graphics.RIGHT | Graphics.TOP);
		g.drawImage(
				gameState.frames[gameState.frameIndex][0],
				canvasWidth / 2,
				canvasHeight / 2 + 30,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawPauseMenuEnglish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Game Paused";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Resume"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Quit Game";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2) + lineHeight,
					 Graphics.LEFT | Graphics.TOP);

		// Pause arrow centre is h/2 - 9 + sel*lh. With lh 11 and sel 1 that is h/2 + 2, just under
		// the top of "Resume" at h/2.
		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 31,
				(canvasHeight / 2) - 9 + (menuSelection * lineHeight),
				Graphics.HCENTER | Graphics.VCENTER);

	}

	void drawGameOverEnglish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Game Over";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (gameState.sprites[gameState.playerIndex].health <= 0)
		{
			currentText = "YOu hAve faLlEn vicTIm";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "tO evil figures of";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (0 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "aUtHOritY! mAn, yOU aRE CRAP!";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
		}
		else
		{
			currentText = "yOu hAVe gOttEN tHe"; //message
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "valriNex dOWn tO GimP";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "LanD! WEll dONe Man";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "'yOU aRe NOT CRAP!";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (2 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
		}
	}

	void drawTitleChar(Graphics g)
	{
		g.drawImage(
				gameState.titleCharImage,
				canvasWidth / 2,
				canvasHeight / 2,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void renderEnglish(Graphics g)
	{
		gameState.drawBackdrop(0,
							   0,
							   canvasWidth,
							   canvasHeight + 16,
							   0,
							   g);


		// Screens 12 and 13 are drawn without the title or character image behind them.
		if (!((screenState == 12) || (screenState == 13)))
		{
			if (levelPhase > 0)
				drawTitleChar(g);
			else
				g.drawImage(
						gameState.titleImage,
						canvasWidth / 2,
						slideTimer * (1 + 1) + (0 - (5 * 1) - 5),
						Graphics.HCENTER | Graphics.VCENTER);
		}


		if (screenState == 0)
			g.setColor(0xeeeeee);  //this is used for the start screen
		else if (inputLocked == 0)
		{
			if (screenState == 9) //this is loading
			{
				drawLoadingEnglish(g);
				// The loading screen (9) is drawn for one frame only, then moves straight to the
				// main menu (4).
				screenState = 4;
			}
			else if (gameState.titleCharImage != null)
			{
				// Once past the title screen, the title character image is dropped and a
				// collection is requested. This only happens while input is not locked.
				gameState.titleCharImage = null;
				System.gc();
				gameState.drawTransition(g);
			}
		}
		// Uses the same above-15 gate as key handling, so a screen's text appears only when it can
		// also take input.
		if (slideTimer > 3 * 5)
		{
			switch (screenState)
			{
				case 1:
					drawPauseMenuEnglish(g);
					break;

				case 2:
					drawGameOverEnglish(g);
					break;

				case 3:
					drawLevelCompleted(g); //show the message
					break;

				case 4:
					drawMainMenuEnglish(g);
					break;

				case 5:
					drawLevelLoadingEnglish(g);
					break;  //this draws the "level loading"

				case 7:
					drawSupportEnglish(g);
					break;

				case 8:
					drawStoryEnglish(g);
					break;

				case 12:
					drawCreditsEnglish(g);
					break;

				case 13:  //these are the copywright screens
				case 14:
				case 15:
					drawLogo(g);
					break;

				case 24:
					drawTipsOneEnglish(g);
					break;

				case 25:
					drawTipsTwoEnglish(g);
					break;

				case 26:
					drawControlsEnglish(g);
					break;
			}


			// The bottom prompt is shown after hintTimer passes 20, except on the title, credits,
			// story, tips and controls screens. The main menu and pause screen draw an empty
			// string in that spot instead.
			if ((screenState != 0) && (screenState != 12) && (screenState != 8) && (screenState != 24) && (screenState != 25) && (screenState != 26))
			{
				if ((screenState == 4) || (screenState == 1))
				{
					if (hintTimer > 20)
					{
						g.setColor(highlightColor);
						currentText = "";
						textWidth = font.stringWidth(
								currentText); //find the width of the text, then position accordingly
						g.drawString(currentText,
									 (canvasWidth / 2) + (textWidth / 2),
									 canvasHeight - (1 * lineHeight),
									 Graphics.RIGHT | Graphics.TOP);
					}
				}
				else if (hintTimer > 20)
				{
					g.setColor(highlightColor);
					currentText = "(pREsS a kEy)";
					textWidth = font.stringWidth(
							currentText); //find the width of the text, then position accordingly
					g.drawString(currentText,
								 (canvasWidth / 2) + (textWidth / 2),
								 canvasHeight - (1 * lineHeight),
								 Graphics.RIGHT | Graphics.TOP);
				}
			}
		}


		// The credits key sets loadingTimer to 2. Each paint then adds one (3, 4, 5, 6), so the
		// title assets load on the fourth paint after that key.
		if (loadingTimer > 1)
		{
			loadingTimer += 1;
			currentText = "Loading...";
			textWidth = font.stringWidth(currentText);
			g.setColor(highlightColor);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (lineHeight * 2) + 4,
						 Graphics.RIGHT | Graphics.TOP);
			if (loadingTimer > 5)
			{
				// The repeating timer is cancelled before the slow image loads. It is set to null
				// further down so that paint() builds a fresh one on the next frame.
				timer.cancel();
				try
				{
					gameState.titleImage = CalraRel.createImage(
							"/titleheading.png",
							"Valrinex.b");
					gameState.arrowImage = CalraRel.createImage(
							"/arrowright.png",
							"Valrinex.b");
							gameState.titleCharImage = CalraRel.createImage(
							"/titlechar.png",
							"Valrinex.b");
				} catch (Exception e)
				{
					gameState.titleImage = null;
					return;
				}
				gameState.initAssets();
				gameState.resetState();

				screenState = 0;
				menuController.playTrackIfEnabled(6);
				loadingTimer = 0;  //reset the loading timer
				// paint() makes a new Timer only when this field is null, so clearing it here
				// restarts the 100 ms tick.
				timer = null;       //and nullify the timer until its next call
				this.repaint();
			}
		}    //end loading handler

	}

	void drawLevelCompletedFrench(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "LEvEl cOmpLEtEd"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawSupportFrench(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Aide:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Pour toute question, envoyer";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 0),
					 Graphics.RIGHT | Graphics.TOP);

		g.setColor(dimColor);
		currentText = "un mail à support@gamedev-";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "studio.example";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLoadingFrench(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Loading...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawStoryFrench(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Tu dois guider un gimp";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "nommé Androll dans les";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "parcs, les rues et les";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "stations de métro. Ta mission";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = " consiste à rejoindre le pays";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = " des valrinex, et ce, à ...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawTipsOneFrench(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "n'importe quel prix! Méfie-toi";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "des flics qui se baladent.Ils";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "n'aiment pas les valrinex et sont";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "là pour t'éliminer.Donne-leur un";
		textWidth = font.stringWidth(currentText);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "coup de poing ou ramasse des";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "bouteilles pour t'en débarrasser";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawTipsTwoFrench(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Sers-toi des échelles et des";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "plates-formes pour rejoindre";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "tes amis et quitter le niveau.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Certains valrinex te donneront";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "des points santé";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "supplémentaires.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawControlsFrench(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Gauche & Droite - Courir";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Haut - Sauter/Grimper";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Bas -  Descendre";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Fire & * - Lancer";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "# - Changer d'arme!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Soft 1 - Pause/Sortie";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLogoFrench(Graphics g)
	{
		g.drawImage(
				gameState.titleImage,
				(canvasWidth / 2),
				(canvasHeight / 2),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawCreditsFrench(Graphics g)
	{
		currentText = "TVCo et PhoneCo présentent:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 4,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Go Go Valrinex"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Joueur contre v1.8"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "(c)2004 TVCo Media"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 0,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Tous droits réservés"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "www.gamedev-studio.example"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawMainMenuFrench(Graphics g)
	{
		String s;
		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Lancer le jeu"; //this is the start option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Instructions"; //this is the instructions option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		levelIndex = difficulty;
		if (levelIndex == 1)
		{
			s = "délire total";
		}
		else if (levelIndex == 2)
		{
			s = "normal";
		}
		else
		{
			s = "cool gimp";
		}

		if (menuSelection == 3)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Niveau " + s; //message
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 4)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "son:";

		if (soundOn == 0)
			currentText += "off";
		else
			currentText += "on";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);
		if (menuSelection == 5)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Aide"; //this is the support option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 6)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Quitter le jeu"; //this is the exit option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 41,
				(canvasHeight / 2) - (3 * lineHeight) + (menuSelection * lineHeight) + 7,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawLevelLoadingFrench(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Niveau " + (gameState.currentLevel + 1) + " ";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - ((lineHeight * 2) + 5),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "en cours de chargement...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - ((lineHeight * 1) + 5),
					 Graphics.RIGHT | Graphics.TOP);
		g.drawImage(
				gameState.frames[gameState.frameIndex][0],
				canvasWidth / 2,
				canvasHeight / 2 + 30,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawPauseMenuFrench(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Faire une pause";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Reprendre"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Quitter le jeu";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2) + lineHeight,
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 31,
				(canvasHeight / 2) - 9 + (menuSelection * lineHeight),
				Graphics.HCENTER | Graphics.VCENTER);

	}

	void drawGameOverFrench(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Game Over";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (gameState.sprites[gameState.playerIndex].health <= 0)
		{
			currentText = "Les représentants de la force";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "publique ont eu ta peau!";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (0 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "T'es vraiment qu'un(e) nul(le)!";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
		}
		else
		{
			currentText = "Grâce à toi, les Valrinex"; //message
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "ont pu rentrer chez eux.";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "Bien joué! Avec toi,";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "c'est pas de la rigolade!";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (lineHeight * 2),
						 Graphics.RIGHT | Graphics.TOP);
		}
	}

	void renderFrench(Graphics g)
	{
		gameState.drawBackdrop(0,
							   0,
							   canvasWidth,
							   canvasHeight + 16,
							   0,
							   g);

		if (!((screenState == 12) || (screenState == 13)))
		{
			if (levelPhase > 0)
				drawTitleChar(g);
			else
				g.drawImage(
						gameState.titleImage,
						canvasWidth / 2,
						slideTimer * (1 + 1) + (0 - (5 * 1) - 5),
						Graphics.HCENTER | Graphics.VCENTER);
		}

		if (screenState == 0)
			g.setColor(0xeeeeee);  //this is used for the start screen
		else if (inputLocked == 0)
		{
			if (screenState == 9) //this is loading
			{
				drawLoadingFrench(g);
				screenState = 4;
			}
			else if (gameState.titleCharImage != null)
			{
				gameState.titleCharImage = null;
				System.gc();
				gameState.drawTransition(g);
			}
		}

		if (slideTimer > 3 * 5)
		{
			switch (screenState)
			{
				case 1:
					drawPauseMenuFrench(g);
					break;

				case 2:
					drawGameOverFrench(g);
					break;

				case 3:
					drawLevelCompletedFrench(g); //show the message
					break;

				case 4:
					drawMainMenuFrench(g);
					break;

				case 5:
					drawLevelLoadingFrench(g);
					break;  //this draws the "level loading"

				case 7:
					drawSupportFrench(g);
					break;

				case 8:
					drawStoryFrench(g);
					break;

				case 12:
					drawCreditsFrench(g);
					break;

				case 13:  //these are the copywright screens
				case 14:
				case 15:
					drawLogoFrench(g);
					break;

				case 24:
					drawTipsOneFrench(g);
					break;

				case 25:
					drawTipsTwoFrench(g);
					break;

				case 26:
					drawControlsFrench(g);
					break;
			}


			if ((screenState != 0) && (screenState != 12) && (screenState != 8) && (screenState != 24) && (screenState != 25) && (screenState != 26))
			{
				if ((screenState == 4) || (screenState == 1))
				{
					if (hintTimer > 20)
					{
						g.setColor(highlightColor);
						currentText = "";
						textWidth = font.stringWidth(
								currentText); //find the width of the text, then position accordingly
						g.drawString(currentText,
									 (canvasWidth / 2) + (textWidth / 2),
									 canvasHeight - (1 * lineHeight),
									 Graphics.RIGHT | Graphics.TOP);
					}
				}
				else if (hintTimer > 20)
				{
					g.setColor(highlightColor);
					currentText = "(Appuyer sur une touche)";
					textWidth = font.stringWidth(
							currentText); //find the width of the text, then position accordingly
					g.drawString(currentText,
								 (canvasWidth / 2) + (textWidth / 2),
								 canvasHeight - (1 * lineHeight),
								 Graphics.RIGHT | Graphics.TOP);
				}
			}
		}


		if (loadingTimer > 1)
		{
			loadingTimer += 1;
			currentText = "Loading...";
			textWidth = font.stringWidth(currentText);
			g.setColor(highlightColor);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (lineHeight * 2) + 4,
						 Graphics.RIGHT | Graphics.TOP);

			if (loadingTimer > 5)
			{
				timer.cancel();
				try
				{
					gameState.titleImage = CalraRel.createImage(
							"/titleheading.png",
							"Valrinex.b");
					gameState.arrowImage = CalraRel.createImage(
							"/arrowright.png",
							"Valrinex.b");
							gameState.titleCharImage = CalraRel.createImage(
							"/titlechar.png",
							"Valrinex.b");
				} catch (Exception e)
				{
					gameState.titleImage = null;
					return;
				}
				gameState.initAssets();
				gameState.resetState();

				screenState = 0;
				menuController.playTrackIfEnabled(6);
				loadingTimer = 0;  //reset the loading timer
				timer = null;       //and nullify the timer until its next call
				this.repaint();
			}
		}    //end loading handler

	}

	void drawLevelCompletedItalian(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "LEvEl cOmpLEtEd"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawSupportItalian(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Problemi :"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Per ogni problema o";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 0),
					 Graphics.RIGHT | Graphics.TOP);

		g.setColor(dimColor);
		currentText = "richiesta email:support@";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "gamedev-studio.example";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLoadingItalian(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "livello...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawStoryItalian(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Muovi Androll gimp attraverso";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "i parchi,le strade e le";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "stazioni della metropolitana.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Sei in missione per raggiungere";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "la terra dei gimp e distruggere";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "tutto cio\u2019 che incontri!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawTipsOneItalian(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Guardati dai polizziotti di";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "passaggio,stanno cercando";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "i Gimp e soprattuto tu.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Tiragli dei pugni o";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "raccogli bottiglie";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "per levarteli dalle scatole.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawTipsTwoItalian(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Usa le scale per";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "trovare I tuoi amici e";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "passare al nuovo livello.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Alcuni gimp ti daranno";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = " vite aggiuntive.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawControlsItalian(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "sinistra e destra - corri";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "su' - salta/arrampicati";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "giu' - scendi";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "fuoco e * -  pugno,lancia";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "# - cambia arma!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "soft1 - pausa/esci ";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLogoItalian(Graphics g)
	{
		g.drawImage(
				gameState.titleImage,
				(canvasWidth / 2),
				(canvasHeight / 2),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawCreditsItalian(Graphics g)
	{
		currentText = "TVCo e PHONECO presentano:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 4,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Go Go Valrinex"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "1 player v1.8"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "(c)2004 TVCo Media"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 0,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "tutti I diritti riservati."; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "www.gamedev-studio.example"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawMainMenuItalian(Graphics g)
	{
		String s;
		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Inizio partita"; //this is the start option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Istruzioni"; //this is the instructions option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		levelIndex = difficulty;
		if (levelIndex == 1)
		{
			s = "scarso";
		}
		else if (levelIndex == 2)
		{
			s = "medio";
		}
		else
		{
			s = "campione";
		}

		if (menuSelection == 3)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Livello " + s; //message
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 4)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Suono :";

		if (soundOn == 0)
			currentText += "off";
		else
			currentText += "on";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 5)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Problemi"; //this is the support option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 6)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Esci"; //this is the exit option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 41,
				(canvasHeight / 2) - (3 * lineHeight) + (menuSelection * lineHeight) + 7,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawLevelLoadingItalian(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Carico " + (gameState.currentLevel + 1) + " il livello...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - ((lineHeight * 1) + 5),
					 Graphics.RIGHT | Graphics.TOP);
		g.drawImage(
				gameState.frames[gameState.frameIndex][0],
				canvasWidth / 2,
				canvasHeight / 2 + 30,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawPauseMenuItalian(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Pausa";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Riprendi"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Termina";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2) + lineHeight,
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 31,
				(canvasHeight / 2) - 9 + (menuSelection * lineHeight),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawGameOverItalian(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Game Over";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (gameState.sprites[gameState.playerIndex].health <= 0)
		{
			currentText = "Sei diventato una vittima";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "dei malvagi rappresentanti";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (0 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "dell\u2019autorita! Devi migliorare!";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
		}
		else
		{
			currentText = "Ottimo lavoro, sei riuscito"; //message
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "a portare Il tuo Gimp";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "nella terra dei Gimp,";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "sei propio tosto!";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (lineHeight * 2),
						 Graphics.RIGHT | Graphics.TOP);
		}
	}

	void renderItalian(Graphics g)
	{
		gameState.drawBackdrop(0,
							   0,
							   canvasWidth,
							   canvasHeight + 16,
							   0,
							   g);

		if (!((screenState == 12) || (screenState == 13)))
		{
			if (levelPhase > 0)
				drawTitleChar(g);
			else
				g.drawImage(
						gameState.titleImage,
						canvasWidth / 2,
						slideTimer * (1 + 1) + (0 - (5 * 1) - 5),
						Graphics.HCENTER | Graphics.VCENTER);
		}

		if (screenState == 0)
			g.setColor(0xeeeeee);  //this is used for the start screen
		else if (inputLocked == 0)
		{
			if (screenState == 9) //this is loading
			{
				drawLoadingItalian(g);
				screenState = 4;
			}
			else if (gameState.titleCharImage != null)
			{
				gameState.titleCharImage = null;
				System.gc();
				gameState.drawTransition(g);
			}
		}

		if (slideTimer > 3 * 5)
		{
			switch (screenState)
			{
				case 1:
					drawPauseMenuItalian(g);
					break;

				case 2:
					drawGameOverItalian(g);
					break;

				case 3:
					drawLevelCompletedItalian(g); //show the message
					break;

				case 4:
					drawMainMenuItalian(g);
					break;

				case 5:
					drawLevelLoadingItalian(g);
					break;  //this draws the "level loading"

				case 7:
					drawSupportItalian(g);
					break;

				case 8:
					drawStoryItalian(g);
					break;

				case 12:
					drawCreditsItalian(g);
					break;

				case 13:  //these are the copywright screens
				case 14:
				case 15:
					drawLogoItalian(g);
					break;

				case 24:
					drawTipsOneItalian(g);
					break;

				case 25:
					drawTipsTwoItalian(g);
					break;

				case 26:
					drawControlsItalian(g);
					break;
			}


			if ((screenState != 0) && (screenState != 12) && (screenState != 8) && (screenState != 24) && (screenState != 25) && (screenState != 26))
			{
				if ((screenState == 4) || (screenState == 1))
				{
					if (hintTimer > 20)
					{
						g.setColor(highlightColor);
						currentText = "";
						textWidth = font.stringWidth(
								currentText); //find the width of the text, then position accordingly
						g.drawString(currentText,
									 (canvasWidth / 2) + (textWidth / 2),
									 canvasHeight - (1 * lineHeight),
									 Graphics.RIGHT | Graphics.TOP);
					}
				}
				else if (hintTimer > 20)
				{
					g.setColor(highlightColor);
					currentText = "(Premi un tasto)";
					textWidth = font.stringWidth(
							currentText); //find the width of the text, then position accordingly
					g.drawString(currentText,
								 (canvasWidth / 2) + (textWidth / 2),
								 canvasHeight - (1 * lineHeight),
								 Graphics.RIGHT | Graphics.TOP);
				}
			}
		}


		if (loadingTimer > 1)
		{
			loadingTimer += 1;
			currentText = "livello...";
			textWidth = font.stringWidth(currentText);
			g.setColor(highlightColor);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (lineHeight * 2) + 4,
						 Graphics.RIGHT | Graphics.TOP);

			if (loadingTimer > 5)
			{
				timer.cancel();
				try
				{
					gameState.titleImage = CalraRel.createImage(
							"/titleheading.png",
							"Valrinex.b");
					gameState.arrowImage = CalraRel.createImage(
							"/arrowright.png",
							"Valrinex.b");
							gameState.titleCharImage = CalraRel.createImage(
							"/titlechar.png",
							"Valrinex.b");
				} catch (Exception e)
				{
					gameState.titleImage = null;
					return;
				}
				gameState.initAssets();
				gameState.resetState();

				screenState = 0;
				menuController.playTrackIfEnabled(6);
				loadingTimer = 0;  //reset the loading timer
				timer = null;       //and nullify the timer until its next call
				this.repaint();
			}
		}    //end loading handler

	}

	void drawSupportGerman(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Hilfe :"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Fuer Hilfe bitte emai";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 0),
					 Graphics.RIGHT | Graphics.TOP);

		g.setColor(dimColor);
		currentText = "schicken an: support@";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "gamedev-studio.example";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLoadingGerman(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "laedt...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawStoryGerman(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Du kontrollierst Androll, den";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "gimp & weist ihm den Weg durch";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Parks und den Untergrund.Deine";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Mission ist es das Gimp Land";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "zu erreichen & alles zu zerstören";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "was dir in den Weg kommt.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawTipsOneGerman(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Pass auf die Polizisten auf,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "denn sie haben es auf dich";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "abgesehen. Benutze Deine";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Faust oder die Flaschen, die";
		textWidth = font.stringWidth(currentText);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "du vorher einsammelst, um";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "dich zu wehren.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawTipsTwoGerman(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Benutze die Leitern & Steige um";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "zu deinen Freunden zu finden,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "und um das nächste Level zu";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "erreichen. Einige von den";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "anderen valrinex helfen dir auch,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "um dein Leben aufzufrischen.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawControlsGerman(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Links & rechts - springen";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Nach oben - springen/klettern";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Nach unten - runter klettern ";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Feuer & * - schlagen, werfen";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "# - Waffe austauschen!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Soft 1 - Pause/beenden";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLogoGerman(Graphics g)
	{
		g.drawImage(
				gameState.titleImage,
				(canvasWidth / 2),
				(canvasHeight / 2),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawCreditsGerman(Graphics g)
	{
		currentText = "TVCo & PhoneCo präsentieren:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 4,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Go Go Valrinex"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Single Player v1.8"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "(c)2004 TVCo Media"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 0,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "all rights reserved."; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "www.gamedev-studio.example"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawMainMenuGerman(Graphics g)
	{
		String s;
		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Spiel starten"; //this is the start option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		// The German labels start 70 px left of centre because they are longer. The arrow at -81
		// keeps the same 11 px gap as -30/-41 in the other languages.
		g.drawString(currentText,
					 (canvasWidth / 2) - 70,
					 (canvasHeight / 2) - (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Anleitung"; //this is the instructions option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 70,
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		levelIndex = difficulty;
		if (levelIndex == 1)
		{
			s = "total schlecht";
		}
		else if (levelIndex == 2)
		{
			s = "nicht schlecht";
		}
		else
		{
			s = " cool gimp";
		}

		if (menuSelection == 3)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Schwierigkeit:" + s; //message
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 70,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 4)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Sound:";

		if (soundOn == 0)
			currentText += "aus";
		else
			currentText += "an";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 70,
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 5)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Hilfe"; //this is the support option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 70,
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 6)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Spiel beenden"; //this is the exit option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 70,
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 81,
				(canvasHeight / 2) - (3 * lineHeight) + (menuSelection * lineHeight) + 7,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawLevelLoadingGerman(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "level " + (gameState.currentLevel + 1) + " laedt...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - ((lineHeight * 1) + 5),
					 Graphics.RIGHT | Graphics.TOP);
		g.drawImage(
				gameState.frames[gameState.frameIndex][0],
				canvasWidth / 2,
				canvasHeight / 2 + 30,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawPauseMenuGerman(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Spielpause";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Weiter"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Spiel beenden";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2) + lineHeight,
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 31,
				(canvasHeight / 2) - 9 + (menuSelection * lineHeight),
				Graphics.HCENTER | Graphics.VCENTER);

	}

	void drawGameOverGerman(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Spiel vorbei";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (gameState.sprites[gameState.playerIndex].health <= 0)
		{
			currentText = "Du bist Opfer von fiesen ";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "Autoritaetspersonen";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (0 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "geworden. Bist du schlecht!";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
		}
		else
		{
			currentText = "Spiel gewonnen! Du hast die"; //message
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "Valrinex sicher ins Gimpsland";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "gebracht. Super cool, du";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "bist einfach Spitze!";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (lineHeight * 2),
						 Graphics.RIGHT | Graphics.TOP);
		}
	}

	void renderGerman(Graphics g)
	{
		gameState.drawBackdrop(0,
							   0,
							   canvasWidth,
							   canvasHeight + 16,
							   0,
							   g);

		if (!((screenState == 12) || (screenState == 13)))
		{
			if (levelPhase > 0)
				drawTitleChar(g);
			else
				g.drawImage(
						gameState.titleImage,
						canvasWidth / 2,
						slideTimer * (1 + 1) + (0 - (5 * 1) - 5),
						Graphics.HCENTER | Graphics.VCENTER);
		}

		if (screenState == 0)
			g.setColor(0xeeeeee);  //this is used for the start screen
		else if (inputLocked == 0)
		{
			if (screenState == 9) //this is loading
			{
				drawLoadingGerman(g);
				screenState = 4;
			}
			else if (gameState.titleCharImage != null)
			{
				gameState.titleCharImage = null;
				System.gc();
				gameState.drawTransition(g);
			}
		}

		if (slideTimer > 3 * 5)
		{
			switch (screenState)
			{
				case 1:
					drawPauseMenuGerman(g);
					break;

				case 2:
					drawGameOverGerman(g);
					break;

				case 3:
					drawLevelCompletedGerman(g); //show the message
					break;

				case 4:
					drawMainMenuGerman(g);
					break;

				case 5:
					drawLevelLoadingGerman(g);
					break;  //this draws the "level loading"

				case 7:
					drawSupportGerman(g);
					break;

				case 8:
					drawStoryGerman(g);
					break;

				case 12:
					drawCreditsGerman(g);
					break;

				case 13:  //these are the copywright screens
				case 14:
				case 15:
					drawLogoGerman(g);
					break;

				case 24:
					drawTipsOneGerman(g);
					break;

				case 25:
					drawTipsTwoGerman(g);
					break;

				case 26:
					drawControlsGerman(g);
					break;
			}


			if ((screenState != 0) && (screenState != 12) && (screenState != 8) && (screenState != 24) && (screenState != 25) && (screenState != 26))
			{
				if ((screenState == 4) || (screenState == 1))
				{
					if (hintTimer > 20)
					{
						g.setColor(highlightColor);
						currentText = "";
						textWidth = font.stringWidth(
								currentText); //find the width of the text, then position accordingly
						g.drawString(currentText,
									 (canvasWidth / 2) + (textWidth / 2),
									 canvasHeight - (1 * lineHeight),
									 Graphics.RIGHT | Graphics.TOP);
					}
				}
				else if (hintTimer > 20)
				{
					g.setColor(highlightColor);
					currentText = "(Drücke eine Taste)";
					textWidth = font.stringWidth(
							currentText); //find the width of the text, then position accordingly
					g.drawString(currentText,
								 (canvasWidth / 2) + (textWidth / 2),
								 canvasHeight - (1 * lineHeight),
								 Graphics.RIGHT | Graphics.TOP);
				}
			}
		}


		if (loadingTimer > 1)
		{
			loadingTimer += 1;
			currentText = "laedt...";
			textWidth = font.stringWidth(currentText);
			g.setColor(highlightColor);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (lineHeight * 2) + 4,
						 Graphics.RIGHT | Graphics.TOP);

			if (loadingTimer > 5)
			{
				timer.cancel();
				try
				{
					gameState.titleImage = CalraRel.createImage(
							"/titleheading.png",
							"Valrinex.b");
					gameState.arrowImage = CalraRel.createImage(
							"/arrowright.png",
							"Valrinex.b");
							gameState.titleCharImage = CalraRel.createImage(
							"/titlechar.png",
							"Valrinex.b");
				} catch (Exception e)
				{
					gameState.titleImage = null;
					return;
				}
				gameState.initAssets();
				gameState.resetState();

				screenState = 0;
				menuController.playTrackIfEnabled(6);
				loadingTimer = 0;  //reset the loading timer
				timer = null;       //and nullify the timer until its next call
				this.repaint();
			}
		}    //end loading handler

	}

	void drawLevelCompletedGerman(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "LEvEl cOmpLEtEd"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawSupportSpanish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Soporte:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Para cualquier consulta,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 0),
					 Graphics.RIGHT | Graphics.TOP);

		g.setColor(dimColor);
		currentText = "envía un e-mail a: support@";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "gamedev-studio.example";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawLoadingSpanish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Está cargando...";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawStorySpanish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Controla a Androll el Gimp,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "y dirígelo hacia los";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "parques, las calles y las";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "estaciones de metro. Tienes";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "la misión de llegar a";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "'Gimplandia' ¡y acabar con lo que";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawTipsOneSpanish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "te encuentres por el camino!";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Vigila a los policías de tráfico,";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "porque persiguen a los Gimp";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "y han salido a por ti.";
		textWidth = font.stringWidth(currentText);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Usa los puños o coge botellas";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "para acabar con ellos.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawTipsTwoSpanish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "usa las escaleras y";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = " plataformas para encontrar el";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "camino hasta tus amigos y";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "abandonar el nivel. Algunos";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Valrinex te darán vida extra.";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	void drawControlsSpanish(Graphics g)
	{
		g.setColor(dimColor);
		currentText = "Izquierda y derecha - Correr"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Arriba- Saltar/Escalar"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Abajo - Bajar"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Fuego y * - Puñetazo y lanzar"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight ,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "# - ¡Cambiar arma!"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "Blando 1 - Pausa/ Salir"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawLogoSpanish(Graphics g)
	{
		g.drawImage(
				gameState.titleImage,
				(canvasWidth / 2),
				(canvasHeight / 2),
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawCreditsSpanish(Graphics g)
	{
		currentText = "TVCo y PhoneCo presentan:"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 4,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Go Go Valrinex"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "Jugador contra v1.8"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 2,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "(c)2004 TVCo Media"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - lineHeight * 0,
					 Graphics.RIGHT | Graphics.TOP);

		currentText = "todos los derechos reservados";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 1,
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "www.gamedev-studio.example";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.setColor(dimColor);
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) + lineHeight * 3,
					 Graphics.RIGHT | Graphics.TOP);

	}

	void drawMainMenuSpanish(Graphics g)
	{
		String s;
		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Iniciar una partida"; //this is the start option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Instrucciones"; //this is the instructions option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);

		levelIndex = difficulty;
		if (levelIndex == 1)
		{
			s = "fácil";
		}
		else if (levelIndex == 2)
		{
			s = "medio";
		}
		else
		{
			s = "difícil";
		}

		if (menuSelection == 3)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Dificultad: " + s; //message
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 4)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "sonido:";

		if (soundOn == 0)
			currentText += "off";
		else
			currentText += "on";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 1),
					 Graphics.LEFT | Graphics.TOP);
		if (menuSelection == 5)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Soporte"; //this is the support option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 6)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Salir del juego"; //this is the exit option
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 30,
					 (canvasHeight / 2) + (lineHeight * 3),
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 41,
				(canvasHeight / 2) - (3 * lineHeight) + (menuSelection * lineHeight) + 7,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawLevelLoadingSpanish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Está cargando el nivel " + (gameState.currentLevel + 1) + "";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - ((lineHeight * 1) + 5),
					 Graphics.RIGHT | Graphics.TOP);
		g.drawImage(
				gameState.frames[gameState.frameIndex][0],
				canvasWidth / 2,
				canvasHeight / 2 + 30,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	void drawPauseMenuSpanish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Juego en pausa";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (menuSelection == 1)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Reanudar"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2),
					 Graphics.LEFT | Graphics.TOP);

		if (menuSelection == 2)
			g.setColor(highlightColor);
		else
			g.setColor(dimColor);
		currentText = "Finalizar la partida";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) - 20,
					 (canvasHeight / 2) + lineHeight,
					 Graphics.LEFT | Graphics.TOP);

		g.drawImage(
				gameState.arrowImage,
				(canvasWidth / 2) - 31,
				(canvasHeight / 2) - 9 + (menuSelection * lineHeight),
				Graphics.HCENTER | Graphics.VCENTER);

	}

	void drawGameOverSpanish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "Fin del juego";
		textWidth = font.stringWidth(
				currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (2 * lineHeight),
					 Graphics.RIGHT | Graphics.TOP);

		if (gameState.sprites[gameState.playerIndex].health <= 0)
		{
			currentText = "Eres una víctima ¡de las";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "malvadas figuras de la";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (0 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "autoridad! Tío, ¡eres";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (1 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "una mierda!";
			textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (2 * lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
		}
		else
		{
			currentText = "¡Has conseguido que los"; //message
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - lineHeight,
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "Valrinex lleguen a";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "Gimplandia! Bien hecho, tío";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (lineHeight),
						 Graphics.RIGHT | Graphics.TOP);
			currentText = "¡no eres ningún mierda!";
			textWidth = font.stringWidth(currentText);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) + (lineHeight * 2),
						 Graphics.RIGHT | Graphics.TOP);
		}
	}

	void renderSpanish(Graphics g)
	{
		gameState.drawBackdrop(0,
							   0,
							   canvasWidth,
							   canvasHeight + 16,
							   0,
							   g);

		if (!((screenState == 12) || (screenState == 13)))
		{
			if (levelPhase > 0)
				drawTitleChar(g);
			else
				g.drawImage(
						gameState.titleImage,
						canvasWidth / 2,
						slideTimer * (1 + 1) + (0 - (5 * 1) - 5),
						Graphics.HCENTER | Graphics.VCENTER);
		}

		if (screenState == 0)
			g.setColor(0xeeeeee);  //this is used for the start screen
		else if (inputLocked == 0)
		{
			if (screenState == 9) //this is loading
			{
				drawLoadingSpanish(g);
				screenState = 4;
			}
			else if (gameState.titleCharImage != null)
			{
				gameState.titleCharImage = null;
				System.gc();
				gameState.drawTransition(g);
			}
		}

		if (slideTimer > 3 * 5)
		{
			switch (screenState)
			{
				case 1:
					drawPauseMenuSpanish(g);
					break;

				case 2:
					drawGameOverSpanish(g);
					break;

				case 3:
					drawLevelCompletedSpanish(g); //show the message
					break;

				case 4:
					drawMainMenuSpanish(g);
					break;

				case 5:
					drawLevelLoadingSpanish(g);
					break;  //this draws the "level loading"

				case 7:
					drawSupportSpanish(g);
					break;

				case 8:
					drawStorySpanish(g);
					break;

				case 12:
					drawCreditsSpanish(g);
					break;

				case 13:  //these are the copywright screens
				case 14:
				case 15:
					drawLogoSpanish(g);
					break;

				case 24:
					drawTipsOneSpanish(g);
					break;

				case 25:
					drawTipsTwoSpanish(g);
					break;

				case 26:
					drawControlsSpanish(g);
					break;
			}


			if ((screenState != 0) && (screenState != 12) && (screenState != 8) && (screenState != 24) && (screenState != 25) && (screenState != 26))
			{
				if ((screenState == 4) || (screenState == 1))
				{
					if (hintTimer > 20)
					{
						g.setColor(highlightColor);
						currentText = "";
						textWidth = font.stringWidth(
								currentText); //find the width of the text, then position accordingly
						g.drawString(currentText,
									 (canvasWidth / 2) + (textWidth / 2),
									 canvasHeight - (1 * lineHeight),
									 Graphics.RIGHT | Graphics.TOP);
					}
				}
				else if (hintTimer > 20)
				{
					g.setColor(highlightColor);
					currentText = "(Pulsa una tecla)";
					textWidth = font.stringWidth(
							currentText); //find the width of the text, then position accordingly
					g.drawString(currentText,
								 (canvasWidth / 2) + (textWidth / 2),
								 canvasHeight - (1 * lineHeight),
								 Graphics.RIGHT | Graphics.TOP);
				}
			}
		}


		if (loadingTimer > 1)
		{
			loadingTimer += 1;
			currentText = "Está cargando...";
			textWidth = font.stringWidth(currentText);
			g.setColor(highlightColor);
			g.drawString(currentText,
						 (canvasWidth / 2) + (textWidth / 2),
						 (canvasHeight / 2) - (lineHeight * 2) + 4,
						 Graphics.RIGHT | Graphics.TOP);

			if (loadingTimer > 5)
			{
				timer.cancel();
				try
				{
					gameState.titleImage = CalraRel.createImage(
							"/titleheading.png",
							"Valrinex.b");
					gameState.arrowImage = CalraRel.createImage(
							"/arrowright.png",
							"Valrinex.b");
							gameState.titleCharImage = CalraRel.createImage(
							"/titlechar.png",
							"Valrinex.b");
				} catch (Exception e)
				{
					gameState.titleImage = null;
					return;
				}
				gameState.initAssets();
				gameState.resetState();

				screenState = 0;
				menuController.playTrackIfEnabled(6);
				loadingTimer = 0;  //reset the loading timer
				timer = null;       //and nullify the timer until its next call
				this.repaint();
			}
		}    //end loading handler

	}

	void drawLevelCompletedSpanish(Graphics g)
	{
		g.setColor(highlightColor);
		currentText = "LEvEl cOmpLEtEd"; //message
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2) - (lineHeight * 1),
					 Graphics.RIGHT | Graphics.TOP);
		currentText = "";
		textWidth = font.stringWidth(currentText); //find the width of the text, then position accordingly
		g.drawString(currentText,
					 (canvasWidth / 2) + (textWidth / 2),
					 (canvasHeight / 2),
					 Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Resets the same statics as the static initializer: sound on, difficulty 1, no flash.
	 */
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("Valrinex.b");
		soundOn = 1;
		unusedFlag = 1;
		difficulty = 1;
		flashCounter = 0;
	}

	public void __keyPressed(int code)
	{
		int gameAction = this.getGameAction(code);
		int levelSelect = 0;
		if (mode == ww_Main.stateIdle) //in game
		{
			// During play, keys only set flags in gameState. The menu logic below is skipped.
			applyKeyFlags(code, gameAction);
		}
		else
		{
			// Menu input is taken only while slideTimer is above 15. Every transition below
			// subtracts about 5 (e.g. 16 → 11), which blocks input and menu drawing until
			// slideTimer climbs back above 15.
			if (slideTimer > 3 * 5) //menu move
			{
				switch (screenState)
				{
					case 0:     //title screen
						screenState = 9;
						inputLocked = 1;
						slideTimer -= 5;
						break;

					case 1: //pause screen
						// On menus, star and pound act as FIRE.
						if (code == KEY_STAR || code == KEY_POUND)
							gameAction = FIRE; //select the control they've made
						switch (gameAction) //process actions
						{
							case UP:
							{
								// Selection wraps between the two pause entries: up from 1 goes to
								// 2.
								menuSelection--;
								if (menuSelection < 1)
									menuSelection = 2;
							}
							break;

							case DOWN:
							{
								menuSelection++;
								if (menuSelection > 2)
									menuSelection = 1;
							}
							break;

							case FIRE:
								switch (menuSelection)
								{
									case 1: //resume
									{
										inputLocked = 1;
										slideTimer -= 5;
										// Resume leaves the menu by setting screenState to
										// ww_Main.stateGameOver, the same value used after level
										// loading.
										screenState = ww_Main.stateGameOver;
									}
									break;

									case 2: //quit to the main menu
									{
										screenState = 4;
										inputLocked = 1;
										slideTimer -= 5;
										menuSelection = 1;
									}
									break;
								}
								break;
						}
						break;

					case 2: //game over screen
					{
						inputLocked = 1;
						slideTimer -= 5;
						screenState = 4;
					}     //then show main menu
					break;

					case 3: //level complete screen
					{
						inputLocked = 1;
						// Level complete subtracts only 4, so this transition waits one step less
						// than the others.
						slideTimer -= 4;
						// spawnIndex and loadStep are reset before the level number advances and
						// startLevel() runs.
						gameState.spawnIndex = -1;
						screenState = 5;
						// currentLevel is 0-based. The loading screens show currentLevel + 1.
						levelIndex = gameState.currentLevel;
						gameState.currentLevel++;
						gameState.loadStep = 1;
						// levelIndex holds the level number before the increment. A value above 8
						// means the level just cleared was index 9, the tenth, which matches the
						// ten rows of levelGrid.
						if (levelIndex > 8)
						{
							// Progress is saved before switching to game over, so a completed
							// run's level is stored for this difficulty.
							recordProgress();
							screenState = 2;    //go to the game over screen if you've completed all levels
						}
						gameState.startLevel();
					}
					break;

					case 4: //main menu
					{
						if (code == KEY_STAR || code == KEY_POUND)
							gameAction = FIRE; //select the control they've made

						switch (gameAction) //process actions
						{
							case UP:
							{
								// Main menu selection wraps over its six entries, 1 to 6.
								menuSelection--;
								if (menuSelection < 1)
									menuSelection = 6;
							}
							break;

							case DOWN:
							{
								menuSelection++;
								if (menuSelection > 6)
									menuSelection = 1;
							}
							break;

							case FIRE:
								switch (menuSelection)
								{
									case 1:
									{  //this is the start game option
										inputLocked = 1;
										slideTimer -= 5;

										gameState.currentLevel = 0;
										screenState = 5;

										gameState.selectedLevel = 1;
										gameState.levelKind = 2;
									}
									break;

									case 2: //the instructions option leads to the story screen
									{
										screenState = 8;
										inputLocked = 1;
										slideTimer -= 5;
									}
									break;
									case 3: //cycle the difficulty
									{
										// Difficulty cycles 1 → 2 → 3 → 1. The menus label 1 and
										// 2, and any other value gets the third label.
										difficulty++;
										if (difficulty > 3)
											difficulty = 1;
									}
									break;

									case 4: //toggle the sound
									{
										// Turning sound off stops playback at once. Turning it on
										// restarts track 0.
										if (soundOn == 1)
										{
											soundOn = 0;
											menuController.stop();
										}
										else
										{
											soundOn = 1;
											menuController.playTrackIfEnabled(0);
										}
									}
									break;

									case 5: //the support option leads to the support screen
									{
										inputLocked = 1;
										slideTimer -= 5;
										screenState = 7;
									}
									break;

									case 6: //exit the game
									{
										// Exiting goes through the midlet's destroyApp with false.
										midlet.destroyApp(false);
									}
									break;

								}
								break;
						}
						break;
					}
					case 5: //level loading screen
					{
						// Any key on the level loading screen unloads the current level data,
						// restarts music, saves progress and enters play.
						gameState.unloadLevel();
						menuController.playTrackIfEnabled(0);
						inputLocked = 1;
						slideTimer -= 5;
						stateDelay = 3000;

						recordProgress();
						screenState = ww_Main.stateGameOver;

						pauseCounter = 0;
					}     //then do gameplay
					break;

					case 6: //level select screen
					{
						// Progress for the current difficulty is reread on every key press on this
						// screen.
						this.progressStore.findRecord(difficulty);
						unlockedLevels = this.progressStore.getScore();
						// Stored progress below 2 is raised to 2, so levels 1 to 3 can always be
						// picked.
						if (unlockedLevels < 2)
							unlockedLevels = 2;

						if (code == KEY_STAR || code == KEY_POUND)
							gameAction = FIRE; //select the control they've made
						switch (gameAction) //process actions
						{
							case LEFT:
							{
								menuSelection--;
								// Level selection wraps across the ten levels.
								if (menuSelection < 1)
									menuSelection = 10;
							}
							break;

							case RIGHT:
							{
								menuSelection++;
								if (menuSelection > 10)
									menuSelection = 1;
							}
							break;

							case FIRE:
								// A level can be chosen if it is at most one past the unlocked
								// count. For example, with 4 unlocked, selections 1 to 5 are
								// accepted. Other FIRE presses do nothing.
								if (menuSelection <= unlockedLevels + 1)
								{
									inputLocked = 1;
									slideTimer -= 5;

									screenState = 5;
									gameState.selectedLevel = menuSelection;

									// Level 1 gets levelKind 2, the same value the main menu's
									// start option uses. Any other level gets 1.
									if (menuSelection != 1)
									{
										gameState.levelKind = 1;
									}
									else
										gameState.levelKind = 2;
								}
								break;
						}
					}
					break;

					case 7: //support screen
					{
						inputLocked = 1;
						slideTimer -= 5;
						screenState = 4;
					}     //then show main menu
					break;

					case 8: //story screen
					{
						inputLocked = 1;
						slideTimer -= 5;
						screenState = 24;
					}
					break;

					case 12: //credits screen
					{
						// Any value above 1 starts the loading handler in the renderers.
						loadingTimer = 2;
						inputLocked = 1;
						// Subtracts 120 instead of 5, so the wait after the credits is much
						// longer. slideTimer is a byte and is at least 16 here, so the result
						// stays in range: 16 → -104, 127 → 7.
						slideTimer -= 24 * 5;
						menuController.playTrackIfEnabled(6);
					}
					break;

					case 13: //first logo screen
					{
						try
						{
							gameState.titleImage = CalraRel.createImage(
									"/motlogo.png",
									"Valrinex.b");
						} catch (Exception e)
						{
							// If a logo image fails to load, the screen does not advance.
							gameState.titleImage = null;
							return;
						}
						// Logo screens advance in a fixed chain: 13 → 14 → 15 → 12 (credits). Each
						// loads its image on the key press that leaves the previous screen.
						screenState = 14;
					}
					break;

					case 14: //second logo screen
					{
						try
						{
							gameState.titleImage = CalraRel.createImage(
									"/legal.png",
									"Valrinex.b");
						} catch (Exception e)
						{
							gameState.titleImage = null;
							return;
						}
						screenState = 15;
					}
					break;

					case 15: //legal screen
					{
						screenState = 12;
					}
					break;

					case 24: //first tips screen
					{
						inputLocked = 1;
						slideTimer -= 5;
						screenState = 25;
					}
					break;

					case 25: //second tips screen
					{
						inputLocked = 1;
						slideTimer -= 5;
						screenState = 26;
					}
					break;

					case 26: //controls screen
					{
						inputLocked = 1;
						slideTimer -= 5;
						screenState = 4;
					}     //then show main menu
					break;
				}
			}
		}
	}

	/**
	 * A held key repeats the press handling, so menus keep scrolling while a key is held.
	 */
	public void __keyRepeated(int code)
	{
		__keyPressed(code);
	}

	/**
	 * Release clears only the *Pressed flags. The *Held flags set on press stay true here.
	 */
	public void __keyReleased(int code)
	{
		int gameAction = getGameAction(code);
		switch (code)
		{
			case KEY_NUM0:
				gameState.key0Pressed = false;
				break;

			case KEY_NUM1:
				gameState.key1Pressed = false;
				break;

			case KEY_NUM2:
				gameState.key2Pressed = false;
				break;

			case KEY_NUM3:
				gameState.key3Pressed = false;
				break;

			case KEY_NUM4:
				gameState.key4Pressed = false;
				break;

			case KEY_NUM5:
				gameState.key5Pressed = false;
				break;

			case KEY_NUM6:
				gameState.key6Pressed = false;
				break;

			case KEY_NUM7:
				gameState.key7Pressed = false;
				break;

			case KEY_NUM8:
				gameState.key8Pressed = false;
				break;

			case KEY_NUM9:
				gameState.key9Pressed = false;
				break;

			case KEY_STAR:
				gameState.starPressed = false;
				break;

			case KEY_POUND:
				gameState.hashPressed = false;
				break;

		}

		switch (gameAction)
		{
			case UP:
				gameState.upPressed = false;
				break;

			case DOWN:
				gameState.downPressed = false;
				break;

			case LEFT:
				gameState.leftPressed = false;
				break;

			case RIGHT:
				gameState.rightPressed = false;
				break;

			case FIRE:
				gameState.firePressed = false;
				break;
		}
	}

	/**
	 * Zeroes the statics. Difficulty 0 would show the third difficulty label if a menu were drawn
	 * afterwards.
	 */
	public static void staticSuperCleaningRoutine()
	{
		soundOn = 0;
		unusedFlag = 0;
		difficulty = 0;
		hintTimer = 0;
		flashCounter = 0;
	}

}
