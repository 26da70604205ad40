/*
 * Tests that drive GameMidlet's game from its title through the menu, using the base class's key
 * and wait helpers, and read private screen fields by reflection to check the level list, the
 * high-score name entry, the text pages and the sound setting. Every test begins with the base
 * setup, which deletes the game's record stores and resets the level counters, so any stored value
 * a test reads comes from its own steps.
 */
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
public class GameMidletMenuTest extends GameMidletBaseTest {

	/**
	 * Reads the entries of whichever screen is current, so it is only meaningful while a menu
	 * screen is shown.
	 */
	private String[] menuItems() throws Exception {
		Field f = GameScreen.class.getDeclaredField("menuItems");
		f.setAccessible(true);
		return (String[]) f.get(screen());
	}

	@Test
	public void playOffersTheReachedLevelsWithoutTheBonusLevels() throws Exception {
		// With the counter saved as 7, the play list (screen 11) has six entries; two DOWNs reach
		// index 2, which starts level 4, so the list leaves out a level below 4.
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
		// Used air counts upward in oxygen; raising it to 390 on each check while deathTimer is
		// still 0 brings on the out-of-air death quickly, and once that timer runs the value is
		// left alone.
		waitFor("out of air", () -> {
			if (l.deathTimer == 0 && l.oxygen < 380)
				l.oxygen = 390;
			return l.state == 9 && l.textLines != null;
		});
		// Game over ends with string 21, where the play test's time-up ends with string 22.
		assertEquals(GameMidlet.readTextLines(null, 21), l.textLines[l.textLines.length - 1]);
		press(FIRE);
		waitFor("name entry", () -> screen() != null && screen().screenId == 7);
		// Three FIREs enter "AAA"; one LEFT from there wraps the cursor to index 35, the confirm
		// choice.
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
		// The restarted game opens the high scores straight from menu item 1; the pushed-down
		// second entry still holds 10000, so the table is read back from its store.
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
		// FIRE is pressed only after the page reaches state 4.
		waitFor("text in place", () -> screen().state == 4);
		press(FIRE);
		waitFor("menu again", () -> screen() != null && screen().screenId == 2);
		menu(3, 5);
		assertEquals(GameMidlet.readTextLines("/about.txt", 0), screen().lines[0]);
	}

	@Test
	public void soundOffIsSavedAndExitReturnsToTheProgramsList() throws Exception {
		assertTrue(GameScreen.soundOn);
		// Item 4 toggles the sound and opens no screen, so a screen id of 0 makes menu skip its
		// wait.
		menu(4, 0);
		assertFalse(GameScreen.soundOn);
		assertEquals("OFF", new String(GameMidlet.readRecord("SOUND")));
		assertEquals(GameMidlet.readTextLines(null, 6), menuItems()[4]);
		// The item just below the sound entry exits the game.
		press(DOWN);
		press(FIRE);
		// the host shows its list through MicroEmulator's event thread, after the game has ended
		waitFor("ended", () -> CalraRel.runningGame() == null && canvasField("currentThread") == null
				&& Host.current() instanceof List);
		assertTrue(Host.current() instanceof List);
		start();
		// The restarted game reads OFF back from the SOUND record.
		assertFalse(GameScreen.soundOn);
	}
}
