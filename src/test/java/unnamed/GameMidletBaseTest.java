package unnamed;

import static org.junit.Assert.*;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.List;
import org.junit.After;
import org.junit.Before;
import calrarel.CalraRel;
import calrarel.Host;

/** What the tests of GameMidlet's game share: its start, keys and exit through the GameLoopCanvas it creates. */
abstract class GameMidletBaseTest {
	static final int UP = '2', DOWN = '8', FIRE = '5', LEFT = '4';

	GameLoopCanvas canvas;

	/** Waits for the check, each made between two frames (the game plays in its paint), so no frame is seen half done. */
	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		// At most 1000 tries 20 ms apart, about 20 seconds; the check runs once more for the
		// assertion, so a pass after the last sleep still counts.
		for (int i = 0; i < 1000 && !holds(done); i++)
			Thread.sleep(20);
		assertTrue(what, holds(done));
	}

	private static boolean holds(Callable<Boolean> check) throws Exception {
		// The game plays its frames in its paint under this lock, so holding it keeps a frame from
		// changing state during the check.
		synchronized (PaintLock.get()) {
			return check.call().booleanValue();
		}
	}

	/** A frame every few milliseconds instead of 25 keeps the class short. */
	static void frameDelay(int ms) throws Exception {
		Field f = GameLoopCanvas.class.getDeclaredField("frameDelay");
		f.setAccessible(true);
		// The field is static, so no object is given; the delay stays set for later tests until
		// end() puts it back to 25.
		f.setInt(null, ms);
	}

	void start() throws Exception {
		CalraRel.startGame("unnamed.GameMidlet");
		canvas = (GameLoopCanvas) GameMidlet.currentScreen;
		waitFor("title", () -> screen() != null && screen().screenId == 1);
	}

	@Before
	public void startClean() throws Exception {
		Host.start();
		frameDelay(4);
		start();
		// The stores are deleted after the game has started; a failing delete, such as of a store
		// not made yet, is ignored.
		String[] stores = { "CNT", "PHI", "SOUND", "TPH" };
		for (int i = 0; i < stores.length; i++)
			try {
				CalraRel.deleteRecordStore(stores[i], "test");
			} catch (Exception e) {
			}
		// These statics outlive a game in the same JVM, so each test starts from level 1 and no
		// score.
		GameLevel.maxLevel = 1;
		GameLevel.levelNumber = 1;
		GameLevel.score = 0;
	}

	@After
	public void end() throws Exception {
		// A test that has already ended the game skips the exit.
		if (CalraRel.runningGame() != null)
			exit();
		frameDelay(25);
	}

	/** Ends the game through its own exit, and waits for the list and for its threads to stop. */
	void exit() throws Exception {
		// Read before the exit, so the wait below checks this very thread.
		final Thread loader = GameMidlet.instance.loadThread;
		GameMidlet.exitGame();
		waitFor("back to the list", () -> CalraRel.runningGame() == null && canvasField("currentThread") == null
				&& (loader == null || !loader.isAlive()));
	}

	Object canvasField(String name) throws Exception {
		Field f = GameLoopCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	GameScreen screen() throws Exception {
		return (GameScreen) canvasField("gameScreen");
	}

	GameLevel level() throws Exception {
		return (GameLevel) canvasField("gameLevel");
	}

	/** A key pressed and let go between two frames, as MicroEmulator hands keys on between its paints. */
	void press(int key) {
		synchronized (PaintLock.get()) {
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
	}

	/** From the title to the menu, then the item chosen; waits for the screen it opens (3: the level). */
	void menu(int item, final int screenId) throws Exception {
		// Only the title needs FIRE to reach the menu; from any other screen the menu is expected
		// already.
		if (screen().screenId == 1)
			press(FIRE);
		waitFor("menu", () -> screen() != null && screen().screenId == 2 && screen().state == 6);
		for (int i = 0; i < item; i++)
			press(DOWN);
		// The cursor starts on item 0 and each DOWN moves one item.
		assertEquals(item, screen().selectedIndex);
		press(FIRE);
		// 3 waits for a level object, not a screen id; 0 waits for nothing.
		if (screenId == 3)
			waitFor("level", () -> level() != null);
		else if (screenId != 0)
			waitFor("screen " + screenId, () -> screen() != null && screen().screenId == screenId);
	}

	/** Plays from the menu into the dive of the current level. */
	GameLevel dive() throws Exception {
		menu(0, 3);
		final GameLevel l = level();
		waitFor("level intro", () -> l.state == 7);
		press(FIRE);
		waitFor("diving", () -> l.state == 0);
		return l;
	}
}
