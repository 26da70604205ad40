package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/** The menu and the records of GameMidlet's game, driven by keys through the GameLoopCanvas it creates. */
public class GameMidletMenuTest {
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

	private String[] menuItems() throws Exception {
		Field f = GameScreen.class.getDeclaredField("menuItems");
		f.setAccessible(true);
		return (String[]) f.get(screen());
	}

	@Test
	public void playOffersTheReachedLevelsWithoutTheBonusLevels() throws Exception {
		GameMidlet.saveCounter(7);
		menu(0, 11);
		waitFor("level list", () -> screen().state == 6);
		assertEquals(6, menuItems().length);
		press(DOWN);
		press(DOWN);
		press(FIRE);
		waitFor("level", () -> level() != null);
		assertEquals(4, GameLevel.levelNumber);
	}

	@Test
	public void gameOverEntersTheNameInTheHighScoresKeptAfterARestart() throws Exception {
		final GameLevel l = dive();
		l.lives = 0;
		GameLevel.score = 20000;
		waitFor("out of air", () -> {
			if (l.deathTimer == 0 && l.oxygen < 380)
				l.oxygen = 390;
			return l.state == 9 && l.textLines != null;
		});
		assertEquals(GameMidlet.readTextLines(null, 21), l.textLines[l.textLines.length - 1]);
		press(FIRE);
		waitFor("name entry", () -> screen() != null && screen().screenId == 7);
		press(FIRE);
		press(FIRE);
		press(FIRE);
		press(LEFT);
		waitFor("confirm chosen", () -> screen().charIndex == 35);
		press(FIRE);
		waitFor("high scores", () -> screen() != null && screen().screenId == 4);
		assertEquals("1. AAA", screen().lines[3]);
		assertEquals("20000", screen().lines[4]);
		assertEquals("2. " + GameMidlet.scoreNames[1], screen().lines[6]);
		exit();
		start();
		menu(1, 4);
		assertEquals("1. AAA", screen().lines[3]);
		assertEquals(10000, GameMidlet.scoreValues[1]);
	}

	@Test
	public void instructionsAndAboutShowTheirTextsAndFireGoesBack() throws Exception {
		menu(2, 6);
		assertEquals(GameMidlet.readTextLines("/instructions.txt", 0), screen().lines[0]);
		waitFor("text in place", () -> screen().state == 4);
		press(FIRE);
		waitFor("menu again", () -> screen() != null && screen().screenId == 2);
		menu(3, 5);
		assertEquals(GameMidlet.readTextLines("/about.txt", 0), screen().lines[0]);
	}

	@Test
	public void soundOffIsSavedAndExitReturnsToTheProgramsList() throws Exception {
		assertTrue(GameScreen.soundOn);
		menu(4, 0);
		assertFalse(GameScreen.soundOn);
		assertEquals("OFF", new String(GameMidlet.readRecord("SOUND")));
		assertEquals(GameMidlet.readTextLines(null, 6), menuItems()[4]);
		press(DOWN);
		press(FIRE);
		waitFor("ended", () -> CalraRel.runningGame() == null && canvasField("currentThread") == null);
		assertTrue(Host.current() instanceof List);
		start();
		assertFalse(GameScreen.soundOn);
	}
}
