package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/** The play of GameMidlet's game, driven by keys through the GameLoopCanvas it creates. */
public class GameMidletPlayTest {
	private static final int UP = '2', DOWN = '8', FIRE = '5', LEFT = '4';

	private GameLoopCanvas canvas;

	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 1000 && !done.call().booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(what, done.call().booleanValue());
	}

	/** A frame every few milliseconds instead of 25 keeps the class short. */
	private static void frameDelay(int ms) throws Exception {
		Field f = GameLoopCanvas.class.getDeclaredField("frameDelay");
		f.setAccessible(true);
		f.setInt(null, ms);
	}

	private void start() throws Exception {
		CalraRel.startGame("unnamed.GameMidlet");
		canvas = (GameLoopCanvas) GameMidlet.currentScreen;
		waitFor("title", () -> screen() != null && screen().screenId == 1);
	}

	@Before
	public void startClean() throws Exception {
		Host.start();
		frameDelay(4);
		start();
		String[] stores = { "CNT", "PHI", "SOUND", "TPH" };
		for (int i = 0; i < stores.length; i++)
			try {
				CalraRel.deleteRecordStore(stores[i], "test");
			} catch (Exception e) {
			}
		GameLevel.maxLevel = 1;
		GameLevel.levelNumber = 1;
		GameLevel.score = 0;
	}

	@After
	public void end() throws Exception {
		if (CalraRel.runningGame() != null)
			exit();
		frameDelay(25);
	}

	/** Ends the game through its own exit, and waits for the list and for its threads to stop. */
	private void exit() throws Exception {
		final Thread loader = GameMidlet.instance.loadThread;
		GameMidlet.exitGame();
		waitFor("back to the list", () -> CalraRel.runningGame() == null && canvasField("currentThread") == null
				&& (loader == null || !loader.isAlive()));
	}

	private Object canvasField(String name) throws Exception {
		Field f = GameLoopCanvas.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(canvas);
	}

	private GameScreen screen() throws Exception {
		return (GameScreen) canvasField("gameScreen");
	}

	private GameLevel level() throws Exception {
		return (GameLevel) canvasField("gameLevel");
	}

	private void press(int key) {
		canvas.keyPressed(key);
		canvas.keyReleased(key);
	}

	/** From the title to the menu, then the item chosen; waits for the screen it opens (3: the level). */
	private void menu(int item, final int screenId) throws Exception {
		if (screen().screenId == 1)
			press(FIRE);
		waitFor("menu", () -> screen() != null && screen().screenId == 2 && screen().state == 6);
		for (int i = 0; i < item; i++)
			press(DOWN);
		assertEquals(item, screen().selectedIndex);
		press(FIRE);
		if (screenId == 3)
			waitFor("level", () -> level() != null);
		else if (screenId != 0)
			waitFor("screen " + screenId, () -> screen() != null && screen().screenId == screenId);
	}

	/** Plays from the menu into the dive of the current level. */
	private GameLevel dive() throws Exception {
		menu(0, 3);
		final GameLevel l = level();
		waitFor("level intro", () -> l.state == 7);
		press(FIRE);
		waitFor("diving", () -> l.state == 0);
		return l;
	}

	/** The game's thread moves the diver each frame, so the place is set again until it holds. */
	private static void putDiver(final GameLevel l, final int x, final int y) throws Exception {
		waitFor("diver placed", () -> {
			if (Math.abs(l.playerTileX + GameLevel.halfWidth - x) < 12 && Math.abs(l.playerTileY + GameLevel.halfHeight - y) < 12)
				return true;
			l.velX = 0;
			l.velY = 0;
			l.playerX = (x - GameLevel.halfWidth) << 5;
			l.playerY = (y - GameLevel.halfHeight) << 5;
			return false;
		});
	}

	@Test
	public void diverSwimsBreathesCollectsOpensTheDoorIsBittenTalliesAndPausesOnHiding() throws Exception {
		final GameLevel l = dive();
		assertEquals(1, GameLevel.levelNumber);
		assertEquals(420, l.timeLimit);
		// '3' swims up and to the right
		putDiver(l, 100, 120);
		canvas.keyPressed('3');
		waitFor("up and right", () -> l.velX > 100 && l.velY < -100);
		canvas.keyReleased('3');
		assertEquals(0, l.facing);
		// the air is used under water and comes back at the surface
		final int air = l.oxygen;
		waitFor("air used", () -> l.oxygen > air + 40);
		putDiver(l, 100, 24);
		canvas.keyPressed(UP);
		final int used = l.oxygen;
		waitFor("breathing", () -> l.oxygen < used - 20);
		canvas.keyReleased(UP);
		// hidden: the pause menu; its first release is swallowed, then Continue
		canvas.hideNotify();
		waitFor("paused", () -> l.state == 5 && l.subScreen.state == 6);
		press(FIRE);
		assertEquals(5, l.state);
		press(FIRE);
		waitFor("diving again", () -> l.state == 0);
		// an item, the key and the door it opens
		final int items = l.itemsCollected;
		putDiver(l, 21 * 16 + 8, 2 * 16 + 8);
		waitFor("item", () -> l.itemsCollected == items + 1 && GameLevel.levelTiles[21 + 2 * 30] == 0);
		putDiver(l, 3 * 16 + 8, 13 * 16 + 8);
		waitFor("key", () -> l.keyFlags[0] == 1);
		assertEquals(1, GameLevel.tileFlags[156] & 1);
		putDiver(l, 262, 8 * 16 + 8);
		canvas.keyPressed('6');
		waitFor("door opened", () -> l.keyTaken[0] == 1);
		canvas.keyReleased('6');
		assertEquals(0, GameLevel.tileFlags[156] & 1);
		// a fish's bite costs air
		Sprite2 fish = Sprite2.firstSprite;
		while (fish.type != 25)
			fish = fish.next;
		l.oxygenBefore = -1;
		putDiver(l, fish.posX, fish.posY);
		waitFor("bitten", () -> l.oxygenBefore >= 0 && l.oxygen >= l.oxygenBefore + 25);
		// the exit: the tally counts the item, the time left and the air, then the next level
		putDiver(l, 21 * 16 + 8, 7 * 16 + 8);
		waitFor("tally", () -> l.state == 8);
		waitFor("tally done", () -> l.oxygen == 0 && l.levelSeconds >= l.timeLimit);
		assertTrue(GameLevel.score >= 20 + 5 * 400);
		press(FIRE);
		assertEquals(2, GameLevel.levelNumber);
		assertEquals(65 + 2, GameMidlet.readRecord("CNT")[0]);
		waitFor("next intro", () -> l.state == 7);
		press(FIRE);
		waitFor("diving level 2", () -> l.state == 0);
		// hidden again: Quit goes back to the menu
		canvas.hideNotify();
		waitFor("paused again", () -> l.state == 5 && l.subScreen.state == 6);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("menu", () -> screen() != null && screen().screenId == 2);
	}

	@Test
	public void levelAfterLevelFromTheTimedBonusLevelThroughARetryToTheEnding() throws Exception {
		GameLevel.levelNumber = 15;
		final GameLevel l = dive();
		assertTrue(l.bossMode);
		assertEquals(15, l.timeLimit);
		assertEquals(14, GameLevel.levelWidth);
		// the bonus level's time up goes to the tally
		l.startTime -= 16000L;
		waitFor("bonus tally", () -> l.state == 8);
		press(FIRE);
		assertEquals(16, GameLevel.levelNumber);
		waitFor("intro", () -> l.state == 7);
		press(FIRE);
		waitFor("diving", () -> l.state == 0);
		assertFalse(l.bossMode);
		// a level's time up fails the dive; a retry costs a life
		l.startTime -= 421000L;
		waitFor("time up", () -> l.state == 9 && l.textLines != null);
		assertEquals(GameMidlet.readTextLines(null, 22), l.textLines[l.textLines.length - 1]);
		press(FIRE);
		assertEquals(1, l.lives);
		for (int n = 16; n <= 17; n++) {
			waitFor("intro", () -> l.state == 7);
			press(FIRE);
			waitFor("diving", () -> l.state == 0);
			putDiver(l, 21 * 16 + 8, 7 * 16 + 8);
			waitFor("tally", () -> l.state == 8);
			waitFor("tally done", () -> l.oxygen == 0 && l.levelSeconds >= l.timeLimit);
			press(FIRE);
		}
		// above the lowest of the default high scores
		assertTrue(GameLevel.score > 100);
		assertEquals(65 + 17, GameMidlet.readRecord("CNT")[0]);
		waitFor("ending", () -> screen() != null && screen().screenId == 8);
		waitFor("notes falling", () -> {
			if (screen().state == 0)
				screen().textY = -1000;
			return screen().state == 1;
		});
		press(FIRE);
		waitFor("name entry", () -> screen() != null && screen().screenId == 7);
	}
}
