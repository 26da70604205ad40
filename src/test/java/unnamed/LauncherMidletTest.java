package unnamed;

import static org.junit.Assert.*;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

public class LauncherMidletTest {
	private static final int UP = -1, DOWN = -2, LEFT_SOFT = -6, RIGHT_SOFT = -7;

	private GameEngine2 engine;
	private Thread thread;
	private Image screen;

	/** Paints the game as the window would while waiting, since DialogScreen's slides end in paint. */
	private void waitFor(String what, Callable<Boolean> done) throws Exception {
		// Up to 300 tries of 20 ms, about 6 s. The game is painted on each try because the menus'
		// slides move on only when painted.
		for (int i = 0; i < 300 && !done.call().booleanValue(); i++) {
			if (engine != null)
				engine.paint(screen.getGraphics());
			Thread.sleep(20);
		}
		assertTrue(what, done.call().booleanValue());
	}

	private void press(int key) throws Exception {
		// A menu takes keys once it has opened and its last slide has ended.
		waitFor("keys taken", () -> engine.state != GameEngine2.STATE_MENU
				|| DialogScreen.scrollFrames == 0 && DialogScreen.fadeStep >= DialogScreen.fadeSteps);
		// The pauses and paints after the key let the game's thread and the slides move on before
		// the next key.
		engine.keyPressed(key);
		Thread.sleep(60);
		engine.keyReleased(key);
		engine.paint(screen.getGraphics());
		Thread.sleep(60);
		engine.paint(screen.getGraphics());
	}

	private void start() throws Exception {
		Host.start();
		if (screen == null)
			screen = Image.createImage(176, 204);
		CalraRel.startGame("unnamed.LauncherMidlet");
		engine = LauncherMidlet.engine;
		waitFor("the canvas shown", () -> Host.current() == engine);
		thread = engine.thread;
	}

	/** Starts the game and passes its loading and splash to the main menu. */
	private void startToMenu() throws Exception {
		start();
		waitFor("the splash", () -> engine.state == GameEngine2.STATE_OVERLAY && engine.panelHidden);
		// '5' leaves the splash.
		press('5');
		waitFor("the main menu", () -> engine.state == GameEngine2.STATE_MENU && DialogScreen.menuIndex == 0);
	}

	private void openSettings() throws Exception {
		while (DialogScreen.selectedItem != 0)
			press(UP);
		press('5');
		waitFor("the settings", () -> DialogScreen.menuIndex == 5);
	}

	/** Picks a main menu item (0 settings, 1 help, 2 about, 3 exit) and waits for its text panel. */
	private void openPanel(int item) throws Exception {
		while (DialogScreen.selectedItem != item)
			press(DOWN);
		press('5');
		waitFor("the text panel", () -> engine.state == GameEngine2.STATE_TEXT);
	}

	/** Ends the game through its own exit: back to the main menu, exit, yes. */
	private void exit() throws Exception {
		waitFor("a menu", () -> engine.state == GameEngine2.STATE_MENU);
		// '0' goes back one menu level until the main menu (index 0). One more '0' asks the exit
		// question, and the left soft key answers yes.
		while (DialogScreen.menuIndex != 0)
			press('0');
		press('0');
		waitFor("the exit question", () -> engine.state == GameEngine2.STATE_OVERLAY && !engine.panelHidden);
		press(LEFT_SOFT);
		// The engine's thread must also have ended, so the next start never runs beside the old
		// game.
		waitFor("back to the list", () -> CalraRel.runningGame() == null && !thread.isAlive()
				&& Host.current() instanceof List);
		engine = null;
	}

	@Before
	public void setUp() throws Exception {
		startToMenu();
	}

	@After
	public void tearDown() throws Exception {
		// A test that ended the game itself leaves engine null or no game running, and nothing is
		// exited.
		if (engine != null && CalraRel.runningGame() != null)
			exit();
	}

	/** Whether another thread (MicroEmulator's paint, mostly) waits to enter the canvas's lock, held by this one. */
	private boolean lockWanted() {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		for (ThreadInfo t : mx.getThreadInfo(mx.getAllThreadIds())) {
			// ThreadInfo gives the blocked thread's lock only as LockInfo, so it is matched by
			// identity hash to engine.lock.
			if (t != null && t.getThreadState() == Thread.State.BLOCKED && t.getLockInfo() != null
					&& t.getLockInfo().getIdentityHashCode() == System.identityHashCode(engine.lock))
				return true;
		}
		return false;
	}

	/**
	 * The bar's marks are statics the game thread moves on outside the lock: each step's
	 * advanceProgress asks for a paint, waits in serviceRepaints for MicroEmulator's paint thread,
	 * then sets lastProgressX past the column drawn. So the test, holding the lock, lets the paints
	 * through one by one until the third step's (progressX 96, lastProgressX still 65) waits for it:
	 * the game thread then waits too, and the marks stay put until the lock is let go. False if the
	 * paint thread got the lock back first (a busy machine) and that paint went by.
	 */
	private boolean holdThirdStepPaint() throws Exception {
		for (int i = 0; !(engine.state == GameEngine2.STATE_LOADING && DialogScreen.progressDone == 3
				&& DialogScreen.lastProgressX == 65 && lockWanted()); i++) {
			// Once the third step's paint has passed, the marks cannot be caught there any more;
			// false tells the caller to run the game again.
			if (engine.state == GameEngine2.STATE_LOADING
					&& (DialogScreen.progressDone > 3 || DialogScreen.lastProgressX > 65))
				return false;
			assertTrue("the third step's paint", i < 10000);
			// The caller must hold engine.lock, or wait throws IllegalMonitorStateException. The
			// wait gives the lock up for up to 1 ms, so the paint that wants it can run.
			if (lockWanted())
				engine.lock.wait(1);
			else
				Thread.sleep(1);
		}
		return true;
	}

	@Test
	public void theLoadingBarFillsWhileTheGameLoads() throws Exception {
		exit();
		Image fresh = Image.createImage(176, 204);
		int[] px = new int[2];
		// At most 5 tries. A missed try plays on to the menu and exits, so each try starts the
		// game afresh.
		for (int tries = 1;; tries++) {
			start();
			synchronized (engine.lock) {
				if (holdThirdStepPaint()) {
					assertEquals(GameEngine2.LOAD_STEPS, DialogScreen.progressTotal);
					assertEquals(96, DialogScreen.progressX);
					// The screen drawn anew: the bar's frame, its filled part, then its empty part.
					DialogScreen.needsRedraw = true;
					DialogScreen.lastProgressX = 0;
					DialogScreen.title = engine.texts[0][2];
					engine.paint(fresh.getGraphics());
					assertEquals(96, DialogScreen.progressX);
					// The waiting paint draws the columns from 65 on, as it would have.
					DialogScreen.lastProgressX = 65;
					break;
				}
			}
			assertTrue("the third step's paint held", tries < 5);
			waitFor("the splash", () -> engine.state == GameEngine2.STATE_OVERLAY && engine.panelHidden);
			press('5');
			exit();
		}
		// The bar starts at x 24. Its columns 90 and 100 lie either side of progressX 96: the
		// first is filled, the second has the empty colour 0x102040. The mask drops the alpha
		// byte.
		fresh.getRGB(px, 0, 1, 24 + 90, 116, 1, 1);
		fresh.getRGB(px, 1, 1, 24 + 100, 116, 1, 1);
		assertNotEquals(0x102040, px[0] & 0xFFFFFF);
		assertEquals(0x102040, px[1] & 0xFFFFFF);
		waitFor("the splash after loading", () -> engine.state == GameEngine2.STATE_OVERLAY && engine.panelHidden);
		// progressTotal goes back to 0 once loading is over.
		assertEquals(0, DialogScreen.progressTotal);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> engine.state == GameEngine2.STATE_MENU);
	}

	@Test
	public void helpScrollsByLinesAndFiveClosesIt() throws Exception {
		openPanel(1);
		assertEquals(1, DialogScreen.currentLine);
		assertTrue(DialogScreen.pageLineCount > 12);
		// DOWN and '8' each move one line, 1 to 3; UP moves back to 2.
		press(DOWN);
		press('8');
		waitFor("two lines on", () -> DialogScreen.currentLine == 3);
		press(UP);
		waitFor("one back", () -> DialogScreen.currentLine == 2);
		press('5');
		waitFor("the main menu again", () -> engine.state == GameEngine2.STATE_MENU && DialogScreen.selectedItem == 1);
	}

	@Test
	public void theMenusWrapAndBackReturnsToTheMainMenu() throws Exception {
		press(UP);
		// UP from item 0 wraps to the last item, 3, and DOWN from 3 wraps back to 0.
		assertEquals(3, DialogScreen.selectedItem);
		press(DOWN);
		assertEquals(0, DialogScreen.selectedItem);
		press('5');
		waitFor("the settings", () -> DialogScreen.menuIndex == 5);
		assertEquals(3, engine.script[5][2]);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> DialogScreen.menuIndex == 0);
	}

	@Test
	public void musicToggleStopsAndRestartsTheMenuTrack() throws Exception {
		assertTrue(engine.musicSupported);
		assertTrue(GameEngine2.soundOn);
		openSettings();
		press('5');
		assertFalse(GameEngine2.soundOn);
		assertEquals(1, engine.script[6][2]);
		// With sound off no track is pending.
		assertEquals(-1, MusicPlayer.pendingIndex);
		press('5');
		assertTrue(GameEngine2.soundOn);
		assertEquals(GameEngine2.menuTrackIndex, GameEngine2.currentSound);
		waitFor("the menu track asked for", () -> MusicPlayer.pendingIndex == -1 && MusicPlayer.thread != null);
	}

	@Test
	public void settingsAreSavedAndKeptAfterARestart() throws Exception {
		openSettings();
		// In the settings, item 1 is vibration, item 2 quality and item 0 sound.
		press(DOWN);
		press('5');
		assertFalse(engine.vibrationOn);
		press(DOWN);
		press('5');
		assertEquals(1, engine.qualityLevel);
		press(UP);
		press(UP);
		press('5');
		assertFalse(GameEngine2.soundOn);
		exit();

		startToMenu();
		assertFalse(engine.vibrationOn);
		assertEquals(1, engine.qualityLevel);
		assertFalse(GameEngine2.soundOn);
		assertEquals(1, engine.script[6][2]);
		assertEquals(1, engine.script[9][2]);
		assertEquals(1, engine.script[10][2]);
		// Low quality draws no tiled background.
		engine.paint(screen.getGraphics());
		assertNull(DialogScreen.tileImage);

		openPanel(2);
		// '#' followed by '8' on a panel brings the defaults back.
		press('#');
		press('8');
		press('5');
		waitFor("the defaults back", () -> engine.state == GameEngine2.STATE_MENU);
		assertTrue(engine.vibrationOn);
		assertEquals(0, engine.qualityLevel);
		assertTrue(GameEngine2.soundOn);
		assertEquals(0, engine.script[10][2]);
		// The 4-byte "cfg" record holds a short, quality 0 here, then two booleans, both true
		// after the defaults.
		assertTrue(DialogScreen.loadRecord("cfg", 4));
		assertEquals(0, DialogScreen.readShort(-1));
		assertTrue(DialogScreen.readBoolean());
		assertTrue(DialogScreen.readBoolean());
		DialogScreen.resetBuffer();
	}

	@Test
	public void hiddenCodesOnAPanelPlayTheNextTrackAndVibrate() throws Exception {
		int track = GameEngine2.currentSound;
		openPanel(2);
		press('#');
		press('1');
		assertEquals(GameEngine2.STATE_TEXT, engine.state);
		press('5');
		waitFor("the menu", () -> engine.state == GameEngine2.STATE_MENU);
		// '#' followed by '1' moves to the next track and wraps after menuTrackIndex. With
		// menuTrackIndex 3, track 3 goes to 0.
		assertEquals((track + 1) % (GameEngine2.menuTrackIndex + 1), GameEngine2.currentSound);

		openPanel(2);
		// the menu's select key vibrates too
		MusicPlayer.lastVibrateTime = 0L;
		press('#');
		press('2');
		press('5');
		waitFor("the menu", () -> engine.state == GameEngine2.STATE_MENU);
		assertTrue(MusicPlayer.lastVibrateTime > 0L);

		// A code typed too slowly is no code.
		openPanel(2);
		// the menu's select key vibrates too
		MusicPlayer.lastVibrateTime = 0L;
		press('#');
		// 1100 ms between '#' and '2' is too slow for the game to read them as a code.
		Thread.sleep(1100);
		press('2');
		assertEquals(GameEngine2.STATE_TEXT, engine.state);
		press('5');
		waitFor("the menu", () -> engine.state == GameEngine2.STATE_MENU);
		assertEquals(0L, MusicPlayer.lastVibrateTime);
	}

	@Test
	public void exitAsksFirstAndNoKeepsTheGame() throws Exception {
		press('0');
		waitFor("the exit question", () -> engine.state == GameEngine2.STATE_OVERLAY && !engine.panelHidden);
		press(RIGHT_SOFT);
		waitFor("the main menu", () -> engine.state == GameEngine2.STATE_MENU);
		assertNotNull(CalraRel.runningGame());
		exit();
		// Exiting lets the music players go.
		assertNull(MusicPlayer.players);
	}
}
