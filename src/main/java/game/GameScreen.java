/*
 * init must run before the first gameCycle: it reads the saved level and builds the fonts, music
 * and hero sprite. Each gameCycle reads Keyboard's flags, steps the state and redraws. draw stores
 * the dialog's next position, which the following validation in gameCycle uses. exit releases the
 * handlers at the end.
 */
package game;

import javax.microedition.lcdui.Graphics;

import com.telrivia.fullscreen.game.GAMECANVAS;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * The screen GameEngine runs: the choice of language, the dialog pages, then the play, where the
 * hero walks with the arrow keys and goes up a level, saved in the "Raziel" record, each time he
 * crosses the screen. The right soft key leaves at any time.
 */
public class GameScreen extends GAMECANVAS implements PublicKeys
{
	static final byte STATE_LANGUAGE = 0;
	static final byte STATE_DIALOG = 1;
	static final byte STATE_PLAY = 2;

	/** Texts of each language file: the two labels, then the dialog texts, each led by its box's digit. */
	static final int TEXT_LEVEL = 0;
	static final int TEXT_EXIT = 1;
	static final int TEXT_FIRST_DIALOG = 2;
	static final int TEXT_COUNT = 4;
	static final int DIALOG_COUNT = 1;
	static final int RECORD_LEVEL = 8;
	static final int STEP = 3;

	static final String[] LANGUAGES = { "Francais", "English", "Deutsch", "Espanol", "Portugues", "Italiano" };

	HandlerFonts fonts;
	HandlerSounds sounds;
	Sprite hero;
	byte music;
	byte state;
	byte language;
	int dialogText;
	int dialogPos;
	int dialogNext;
	int heroX, heroY;
	byte level;

	static
	{
		CalraRel.classLoaded("game.GameScreen");
	}

	public GameScreen()
	{
		super(false);
	}

	public boolean init()
	{
		Recorder.initRecorder();
		level = Recorder.getRecord(RECORD_LEVEL);
		fonts = new HandlerFonts((short)getWidth(), (short)getHeight(), new int[] {0}, TEXT_COUNT, DIALOG_COUNT);
		sounds = new HandlerSounds((byte)1);
		music = sounds.loadSound("/music.mid", true);
		hero = new Sprite("/gfx/hero", 0, 0, 0);
		hero.setAnimation(0, 2, false);
		Keyboard.reset();
		state = STATE_LANGUAGE;
		// English is highlighted first; validating loads whichever language is highlighted then.
		language = HandlerFonts.LANG_EN;
		fonts.loadTexts(language);
		return true;
	}

	/** One frame: the keys, then the drawing. False ends the game. */
	public boolean gameCycle()
	{
		if (Keyboard.menuRight)
			return false;
		if (state == STATE_LANGUAGE)
		{
			if (Keyboard.up || Keyboard.down)
			{
				// Adding length - 1 steps back without a negative remainder: up from Francais (0)
				// gives 5 % 6, Italiano; down from Italiano gives 6 % 6 = 0.
				language = (byte)((language + (Keyboard.up ? LANGUAGES.length - 1 : 1)) % LANGUAGES.length);
				Keyboard.reset();
			}
			else if (Keyboard.validated)
			{
				fonts.loadTexts(language);
				state = STATE_DIALOG;
				dialogText = TEXT_FIRST_DIALOG;
				dialogPos = 1;
				Keyboard.reset();
			}
		}
		else if (state == STATE_DIALOG)
		{
			if (Keyboard.validated)
			{
				// dialogNext, set by the last draw, is -1 once the current text has no further
				// page; otherwise it is where the next page starts.
				if (dialogNext != -1)
					dialogPos = dialogNext;
				else if (++dialogText < TEXT_COUNT)
					dialogPos = 1;
				else
				{
					// Reached after text 3: dialogText is now 4, equal to TEXT_COUNT.
					state = STATE_PLAY;
					heroX = 0;
					heroY = getHeight() / 2;
					sounds.startSound(music);
				}
				Keyboard.reset();
			}
		}
		else
		{
			if (Keyboard.left) heroX -= STEP;
			if (Keyboard.right) heroX += STEP;
			if (Keyboard.up) heroY -= STEP;
			if (Keyboard.down) heroY += STEP;
			// Height is clamped on both sides; x only on the left, since passing the right edge
			// ends the crossing.
			heroY = Math.max(0, Math.min(heroY, getHeight() - 1));
			heroX = Math.max(0, heroX);
			// With a 176-pixel width, x 174 plus one step is 177, so the hero restarts at x 0 and
			// the raised level is saved under record 8.
			if (heroX >= getWidth())
			{
				heroX = 0;
				Recorder.saveRecord(RECORD_LEVEL, ++level);
			}
			hero.updateAnime();
		}
		draw(getGraphics());
		flushGraphics();
		return true;
	}

	void draw(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (state == STATE_LANGUAGE)
		{
			int lineHeight = fonts.getHeight(0) + 4;
			// Centers the list: with a 12-pixel font each row is 16 pixels, the six rows take 96,
			// and a 208-pixel screen puts the first at 56.
			int top = (getHeight() - LANGUAGES.length * lineHeight) / 2;
			for (int i = 0; i < LANGUAGES.length; i++)
			{
				if (i == language)
				{
					g.setColor(0x3060c0);
					g.fillRect(0, top + i * lineHeight - 2, getWidth(), lineHeight);
				}
				fonts.print(g, 0, top + i * lineHeight, LANGUAGES[i], Graphics.HCENTER, 0);
			}
		}
		else if (state == STATE_DIALOG)
		{
			dialogNext = fonts.printDialogBoxe(g, dialogText, dialogPos, 0, getHeight() / 3, 0, 3);
		}
		else
		{
			hero.draw(g, heroX, heroY);
			fonts.print(g, 2, 2, TEXT_LEVEL, 0, 0);
			fonts.print(g, -2, 2, String.valueOf(level), Graphics.RIGHT, 0);
			fonts.print(g, -2, -2, TEXT_EXIT, Graphics.RIGHT | Graphics.BOTTOM, 0);
		}
	}

	public void KEYPRESSED(int keyCode)
	{
		Keyboard.KEYPRESSED(keyCode);
	}

	public void KEYRELEASED(int keyCode)
	{
		Keyboard.KEYRELEASED(keyCode);
	}

	/** Raw key events go through CalraRel, which calls back the __key methods. */
	public void keyPressed(int keyCode)
	{
		CalraRel.globalKeyPressed(this, keyCode);
	}

	public void keyReleased(int keyCode)
	{
		CalraRel.globalKeyReleased(this, keyCode);
	}

	public void keyRepeated(int keyCode)
	{
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	public void __keyPressed(int keyCode)
	{
		// super is needed: this.keyPressed would send the code back to CalraRel instead of to
		// GAMECANVAS.
		super.keyPressed(keyCode);
	}

	public void __keyReleased(int keyCode)
	{
		super.keyReleased(keyCode);
	}

	public void __keyRepeated(int keyCode)
	{
		super.keyRepeated(keyCode);
	}

	public void exit()
	{
		// No further gameCycle may follow, as draw and the play use these handlers.
		sounds.delete();
		hero.delete();
		fonts.delete();
	}
}
