/*
 * Drives the game that CalraRel starts as unnamed.Main by sending key codes to Main.gameScreen and
 * polling the static fields of Main.menuScreen, Main.gameScreen and Main.gameScene until each
 * screen change shows. One running instance is shared by the tests: startGame returns early while
 * Main runs, the @Before method resets the saved toggles and level count, and the @AfterClass
 * method exits. select reopens the main menu and steps one item at a time, waiting for each move
 * before sending the next key. Writes made while a level runs go through held, so they fall
 * between two frames of the loop.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/** The menu of the game of Main, driven by keys through the GameCanvas that Main creates. */
public class MainMenuTest {
	/**
	 * Polls up to 500 times, 20 ms apart, about ten seconds in all, then checks once more, so a
	 * condition that turns true on the last sleep still passes.
	 */
	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call().booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(what, done.call().booleanValue());
	}

	/** Starts the game when it does not run, and waits for the menu after the splash. */
	static void startGame() throws Exception {
		Host.start();
		// Because the running game is reused, only the first test, or one after exitGame, goes
		// through the splash.
		if (CalraRel.runningGame() instanceof Main)
			return;
		CalraRel.startGame("unnamed.Main");
		// The splash ends by selecting New game.
		waitFor("menu after the splash", () -> Main.menuScreen.logoMoved && Main.menuScreen.selectedIndex == 1);
		Thread.sleep(500);
	}

	/** Ends the game by its own exit and waits for its threads. */
	static void exitGame() throws Exception {
		if (!(CalraRel.runningGame() instanceof Main))
			return;
		// State 2 is a level in play; -6 there pauses to the menu first, as the new game test
		// shows.
		if (Main.gameScreen.screenState == 2)
			press(-6);
		// Both threads are read before exit, so the joins wait on the threads of this run.
		Thread menu = Main.menuScreen.thread, loop = Main.gameScene.loopThread;
		Main.instance.exit();
		// Each join waits at most 3 s; the asserts below then fail if either thread still runs.
		menu.join(3000);
		loop.join(3000);
		assertFalse("menu thread ended", menu.isAlive());
		assertFalse("game thread ended", loop.isAlive());
	}

	/** Runs the writes between two frames of the game's loop, so that none of its own writes undoes them. */
	static void held(Runnable writes) throws Exception {
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop("unnamed.GameScene2", "run");
			writes.run();
		}
	}

	/** Opens the main menu as the game does after a game over; a level in play is left between two frames. */
	static void openMenu() throws Exception {
		if (Main.gameScreen.screenState == 2)
			held(() -> Main.menuScreen.open(0));
		else
			Main.menuScreen.open(0);
	}

	static void press(int code) {
		Main.gameScreen.keyPressed(code);
		Main.gameScreen.keyReleased(code);
	}

	static void action(int gameAction) {
		// Maps a Canvas game action to the screen's own key code, so tests do not depend on the
		// device's key numbers.
		press(Main.gameScreen.getKeyCode(gameAction));
	}

	/** Opens the main menu as the game does after a game over and moves to item i. */
	static void select(final int i) throws Exception {
		openMenu();
		Thread.sleep(600);
		while (Main.menuScreen.selectedIndex != i) {
			final int from = Main.menuScreen.selectedIndex;
			// Steps toward i one item per key: from 1 to 3 sends DOWN twice, each time waiting
			// until the index leaves its old value.
			action(from < i ? Canvas.DOWN : Canvas.UP);
			waitFor("moved from " + from, () -> Main.menuScreen.selectedIndex != from);
			Thread.sleep(300);
		}
	}

	@Before
	public void start() throws Exception {
		startGame();
		// Resets what earlier tests may have changed in the shared game: no extra levels and both
		// toggles on, saved so the records start the same way.
		Main.menuScreen.levelCount = 0;
		Main.menuScreen.toggles[0] = Main.menuScreen.toggles[1] = true;
		Main.menuScreen.saveRecords();
	}

	@AfterClass
	public static void end() throws Exception {
		exitGame();
	}

	@Test
	public void settingsAreToggledAndSaved() throws Exception {
		select(2);
		action(Canvas.FIRE);
		waitFor("settings open", () -> Main.menuScreen.selectedIndex == 0);
		action(Canvas.FIRE);
		assertFalse("music off", Main.menuScreen.toggles[0]);
		action(Canvas.DOWN);
		waitFor("second toggle", () -> Main.menuScreen.selectedIndex == 1);
		action(Canvas.FIRE);
		assertFalse("second toggle off", Main.menuScreen.toggles[1]);
		RecordStore rs = CalraRel.openRecordStore("MashaDb", false, "test");
		// The newest record has the highest ID, one below getNextRecordID; with both toggles off
		// it holds six zero bytes.
		byte[] saved = rs.getRecord(rs.getNextRecordID() - 1);
		rs.closeRecordStore();
		assertArrayEquals(new byte[] { 0, 0, 0, 0, 0, 0 }, saved);
		press(-6);
		waitFor("back to the menu on Settings", () -> Main.menuScreen.selectedIndex == 2);
	}

	@Test
	public void instructionsAndAboutShowTheirTexts() throws Exception {
		select(3);
		action(Canvas.FIRE);
		waitFor("instructions", () -> Main.menuScreen.textLines.size() > 0
				&& ((String) Main.menuScreen.textLines.elementAt(0)).startsWith("Walk with"));
		press(-6);
		Thread.sleep(800);
		select(4);
		action(Canvas.FIRE);
		waitFor("about", () -> ((String) Main.menuScreen.textLines.elementAt(0)).startsWith("A platform"));
		press(-6);
		Thread.sleep(800);
	}

	@Test
	public void newGameStartsTheFirstLevelWithThreeLivesAndPauses() throws Exception {
		// Lives are set to 0 first, so the later 3 shows that New game resets them.
		Main.gameScene.lives = 0;
		select(1);
		action(Canvas.FIRE);
		waitFor("game", () -> Main.gameScreen.screenState == 2);
		assertEquals(0, Main.gameScene.level);
		assertEquals(3, Main.gameScene.lives);
		waitFor("ticks", () -> Main.gameScene.frameCount > 5);
		press(-6);
		assertEquals("paused to the menu", 1, Main.gameScreen.screenState);
		assertEquals("on Continue", 0, Main.menuScreen.selectedIndex);
		long frames = Main.gameScene.frameCount;
		Thread.sleep(300);
		// A delta of 1 allows for a frame that was already running when the pause came.
		assertEquals("no tick while paused", frames, Main.gameScene.frameCount, 1);
		action(Canvas.FIRE);
		waitFor("continued", () -> Main.gameScreen.screenState == 2);
		assertEquals(0, Main.gameScene.level);
	}

	@Test
	public void hidingTheGamePausesIt() throws Exception {
		select(1);
		Main.gameScene.lives = 3;
		// The level is started directly while the menu from select is open, so the level check
		// below expects 1.
		Main.gameScene.startLevel(1);
		Main.gameScreen.hideNotify();
		assertEquals(1, Main.gameScreen.screenState);
		assertEquals(0, Main.menuScreen.selectedIndex);
		Main.gameScreen.showNotify();
		action(Canvas.FIRE);
		waitFor("continued", () -> Main.gameScreen.screenState == 2);
		assertEquals(1, Main.gameScene.level);
	}

	@Test
	public void splashMenuAndLevelSelectKeptAfterARestart() throws Exception {
		// Saved before the restart, so that the reload from the records must bring back 2.
		Main.menuScreen.levelCount = 2;
		Main.menuScreen.saveRecords();
		exitGame();
		startGame();
		assertEquals(2, Main.menuScreen.levelCount);
		assertEquals("New game selected", 1, Main.menuScreen.selectedIndex);
		Main.gameScreen.paint(Image.createImage(176, 220).getGraphics());
		assertEquals(176, Main.gameScreen.screenWidth);
		select(1);
		action(Canvas.FIRE);
		// With levels saved, New game opens a level list at index 0 instead of starting play, so
		// the state stays 1.
		waitFor("level list", () -> Main.menuScreen.selectedIndex == 0);
		assertEquals(1, Main.gameScreen.screenState);
		for (int i = 1; i <= 2; i++) {
			final int next = i;
			action(Canvas.DOWN);
			waitFor("level " + (i + 1), () -> Main.menuScreen.selectedIndex == next);
			Thread.sleep(300);
		}
		action(Canvas.FIRE);
		waitFor("game", () -> Main.gameScreen.screenState == 2);
		assertEquals(2, Main.gameScene.level);
	}

	@Test
	public void exitEndsTheGameAndItsThreads() throws Exception {
		// Read before Exit is picked, since the joins below need the threads of this run.
		Thread menu = Main.menuScreen.thread, loop = Main.gameScene.loopThread;
		select(5);
		action(Canvas.FIRE);
		waitFor("back to the list", () -> CalraRel.runningGame() == null);
		menu.join(3000);
		loop.join(3000);
		assertFalse(menu.isAlive());
		assertFalse(loop.isAlive());
	}
}
