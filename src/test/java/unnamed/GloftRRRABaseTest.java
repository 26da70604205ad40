package unnamed;

import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;

import calrarel.CalraRel;
import calrarel.FakeMIDlet;
import calrarel.Host;

/**
 * Starts GloftRRRA as the host does and brings it to the "Sound?" prompt; each test ends it
 * through its own exit (screen 0), which ends its thread and hands the display back.
 */
public abstract class GloftRRRABaseTest {
	/**
	 * The negative codes are the canvas's key codes for the arrows, fire and the soft keys.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	static final int MENU = 5, LEVEL_LOAD = 6, GAME = 8, BETWEEN_MENU = 9, CREDITS = 10, CONTROLS = 14,
			LEVEL_TITLE = 15, PRE_END = 16;

	FakeMIDlet midlet;
	GameScreen2 canvas;

	@Before
	public void startGame() throws Exception {
		Host.start();
		midlet = CalraRel.startGame("unnamed.GloftRRRA");
		canvas = GloftRRRA.engine;
		// The game's own thread loads the start-up resources first.
		for (int i = 0; i < 1000 && !(GameScreen2.screenId == MENU && GameScreen2.menuId == 5); i++) {
			Thread.sleep(5);
			frame();
		}
		frames(1, MENU, 5);
	}

	@After
	public void endGame() throws Exception {
		// Only a game still running is sent to its exit screen.
		if (CalraRel.runningGame() == midlet) {
			GameScreen2.setScreen(0);
		}
		// Up to 2 seconds for the game to end.
		for (int i = 0; i < 100 && CalraRel.runningGame() == midlet; i++) {
			Thread.sleep(20);
		}
		assertTrue("the game ended", CalraRel.runningGame() != midlet);
		// The host's list hides the canvas, which suspends the game's statics; that must happen
		// before the next game starts.
		for (int i = 0; i < 100 && !GameScreen2.suspended; i++) {
			Thread.sleep(10);
		}
	}

	/** Paints frames through the display until the screen (and menu, unless -1) is reached. */
	void frames(int max, int screen, int menu) {
		// A menu of -1 matches any menu on the screen.
		for (int i = 0; i < max && !(GameScreen2.screenId == screen && (menu < 0 || GameScreen2.menuId == menu)); i++) {
			frame();
		}
		assertTrue("screen " + screen + " menu " + menu + " reached, at " + GameScreen2.screenId + "/"
				+ GameScreen2.menuId, GameScreen2.screenId == screen && (menu < 0 || GameScreen2.menuId == menu));
	}

	void frame() {
		canvas.repaint();
		canvas.serviceRepaints();
	}

	/**
	 * A frame after the press and one after the release, so the game sees the key held for one
	 * frame.
	 */
	void press(int code) {
		canvas.keyPressed(code);
		frame();
		canvas.keyReleased(code);
		frame();
	}

	/** Moves the menu cursor down to the item and selects it. */
	void choose(int item) {
		// At most 12 DOWNs; the assertion after checks the item was found.
		for (int i = 0; i < 12 && GameScreen2.currentMenu[GameScreen2.menuCursor] != item; i++) {
			press(DOWN);
		}
		assertTrue("item " + item + " in menu " + GameScreen2.menuId, GameScreen2.currentMenu[GameScreen2.menuCursor] == item);
		press(FIRE);
	}

	/** From the "Sound?" prompt (sound off) to the main menu. */
	void toMainMenu() {
		// The first FIRE answers No, leaving sound off; the second leaves the splash.
		press(FIRE);
		press(FIRE);
		frames(10, MENU, 0);
	}

	/** From the main menu through New game and the difficulty to the first level, playing. */
	void newGame(int difficultyItem) {
		choose(1);
		frames(5, MENU, 7);
		choose(difficultyItem);
		frames(5, MENU, 1);
		choose(7);
		frames(5, CONTROLS, -1);
		press(FIRE);
		// Loading the level takes up to 200 frames.
		frames(200, GAME, -1);
		// The objects near the view stream in on the first frames of play.
		frame();
		frame();
	}

	/** Puts the object at x, y between two frames, which the game plays in its paint. */
	static void place(GameObject obj, int x, int y) {
		synchronized (PaintLock.get()) {
			obj.x = x;
			obj.y = y;
		}
	}

	/** The first live pool object of the kind. */
	static GameObject find(int kind) {
		// The pool has 40 objects; slot -1 marks a free one.
		for (int i = 0; i < 40; i++) {
			if (GameScreen2.objPool[i].slot != -1 && GameScreen2.objPool[i].type == kind) {
				return GameScreen2.objPool[i];
			}
		}
		return null;
	}
}
