package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import calrarel.CalraRel;
import calrarel.FakeMIDlet;
import calrarel.Host;

/**
 * Plays the game started by MainMidlet through its own key handling, one job after another: the
 * splash and sound prompt, the title menu, play, the pause menu, the levels, vibration, and exit
 * with the saved progress kept for the next start.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMidletTest {
	static FakeMIDlet midlet;
	static MazeGame game;

	interface Check {
		boolean ok();
	}

	/**
	 * Polls every 20 ms until the check passes and throws AssertionError once ms have gone by. The
	 * check always runs at least once.
	 */
	static void waitFor(String what, Check check, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(20);
		}
	}

	/** A short tap, as the game takes it: once, whether the loop sees it before or after the release. */
	static void press(int key) throws InterruptedException {
		game.keyPressed(key);
		game.keyReleased(key);
		waitFor("the key to be taken", new Check() {
			public boolean ok() {
				// While MazeGame.inLevel is false the game's own keyCode must be cleared.
				// Otherwise the title screen must have no pending key, no stop request and no
				// dispatch under way.
				if (!MazeGame.inLevel)
					return game.keyCode == 0;
				TitleScreen ft = game.titleScreen;
				return ft == null || ft.pendingKey == 0 && !ft.stopRequested && !ft.dispatching;
			}
		}, 3000);
		// Gives the loop a moment to act on the key it took before the caller asserts or presses
		// again.
		Thread.sleep(60);
	}

	/** Starts the game as the host list does and waits until the splash is over. */
	static void start() throws Exception {
		midlet = CalraRel.startGame("unnamed.MainMidlet");
		game = MainMidlet.game;
		waitFor("the title", new Check() {
			public boolean ok() {
				// The splash must be over and the title screen running before any key is sent.
				return !TitleScreen.splashActive && game.titleScreen != null && game.titleScreen.running;
			}
		}, 30000);
	}

	static void waitForLevel() throws InterruptedException {
		waitFor("a level", new Check() {
			public boolean ok() {
				// A level is ready once inLevel is false, actors[0][0] is 1 and a full redraw is
				// asked for.
				return !MazeGame.inLevel && game.actors != null && game.actors[0][0] == 1 && game.redrawAll;
			}
		}, 10000);
		Thread.sleep(300);
	}

	@BeforeClass
	public static void setUp() throws Exception {
		Host.start();
		start();
	}

	@AfterClass
	public static void saveAndExit() throws Exception {
		// Taken before exiting, so the thread's end can still be awaited afterwards.
		final Thread loop = game.gameThread;
		// Relies on the last test leaving a level running: -4 opens the pause menu, whose item 4
		// exits.
		press(-4);
		selectPauseItem(4);
		assertNull(CalraRel.runningGame());
		waitForThreads(loop);
	}

	static void waitForThreads(final Thread loop) throws InterruptedException {
		waitFor("the game's threads to end", new Check() {
			public boolean ok() {
				// Both the loop thread and GameThread.running must be done. Otherwise the next
				// start could meet a loop that is still running.
				return !loop.isAlive() && !GameThread.running;
			}
		}, 5000);
	}

	@Test
	public void a_splashThenSoundPrompt() throws Exception {
		// The splash logo was read through loadScrambledBytes; without it the game would have exited.
		assertSame(midlet, CalraRel.runningGame());
		assertTrue(TitleScreen.inIntro);
		// '#' answers the sound prompt with "off".
		press('#');
		assertFalse(TitleScreen.inIntro);
		assertFalse(GameData.soundOn);
	}

	@Test
	public void b_titleMenu() throws Exception {
		TitleScreen ft = game.titleScreen;
		assertEquals(0, ft.menuIndex);
		// From index 0, '6' lands on 2 because index 1, Continue, has no saved progress yet.
		press('6');
		// Continue is skipped without saved progress.
		assertEquals(2, ft.menuIndex);
		// Index 2 opens the submenu at menuLevel 2. There '5' toggles sound, and '6' then '5'
		// toggles vibration off and back on.
		press('5');
		assertEquals(2, ft.menuLevel);
		press('5');
		assertTrue(GameData.soundOn);
		press('6');
		press('5');
		assertFalse(GameData.vibrationOn);
		press('5');
		assertTrue(GameData.vibrationOn);
		press('6');
		press('5');
		assertEquals(0, ft.menuLevel);
		press('6');
		assertEquals(3, ft.menuIndex);
		openAndClosePanel();
		press('6');
		assertEquals(4, ft.menuIndex);
		// Credits: '#' then '2' opens every level to the level picker.
		game.keyPressed('5');
		game.keyReleased('5');
		waitFor("the credits", new Check() {
			public boolean ok() {
				return game.titleScreen.transitionActive;
			}
		}, 3000);
		press('#');
		press('2');
		// '#' then '8' keeps enemies from hurting the player once the title is left.
		press('#');
		press('8');
		assertTrue(TitleScreen.levelMode);
		// The credits code set unlockedStage to maxLevel, which lets New game offer the level
		// picker.
		assertEquals(MazeGame.maxLevel, GameData.unlockedStage);
		press('5');
		waitFor("the title again", new Check() {
			public boolean ok() {
				return !game.titleScreen.transitionActive;
			}
		}, 3000);
	}

	private void openAndClosePanel() throws InterruptedException {
		game.keyPressed('5');
		game.keyReleased('5');
		waitFor("the help", new Check() {
			public boolean ok() {
				return game.titleScreen.transitionActive;
			}
		}, 3000);
		Thread.sleep(300);
		press('5');
		waitFor("the title again", new Check() {
			public boolean ok() {
				return !game.titleScreen.transitionActive;
			}
		}, 3000);
	}

	@Test
	public void c_newGameWithLevelPicker() throws Exception {
		// At most six presses of '6' wrap the six-item menu (0 to 5) back to index 0.
		for (int i = 0; i < 6 && game.titleScreen.menuIndex != 0; i++)
			press('6');
		press('5');
		// New game opens the picker at stage 1. '6' twice gives 3, then '4' gives 2.
		assertEquals(1, game.titleScreen.menuLevel);
		assertEquals(1, GameData.stage);
		press('6');
		press('6');
		assertEquals(3, GameData.stage);
		press('4');
		assertEquals(2, GameData.stage);
		press('5');
		waitForLevel();
		assertEquals(2, GameData.stage);
		// Set by the credits code '#' '8' once the title was left.
		assertTrue(MazeGame.noShake);
		// The level header gives the map size: 48 x 10 cells.
		assertEquals(47, game.mapMaxX);
		assertEquals(9, game.mapMaxY);
	}

	@Test
	public void d_playKeys() throws Exception {
		// Each row of actors holds one field and each column one actor, column 0 being the player.
		// Writes through a reach the game.
		int[][] a = game.actors;
		int x = a[1][0];
		press('6');
		assertTrue(a[1][0] > x);
		press('4');
		assertEquals(1, a[4][0]);
		// Standing on the floor (row 9), 2 jumps and the player lands there again.
		waitFor("the floor", new Check() {
			public boolean ok() {
				// With 20-pixel cells, y 160 is row 8, standing on the floor row 9.
				return game.actors[2][0] == 160;
			}
		}, 3000);
		// Held for 250 ms so the player is still in the air when checked, then released.
		game.keyPressed('2');
		Thread.sleep(250);
		assertTrue(a[2][0] < 160);
		game.keyReleased('2');
		waitFor("the landing", new Check() {
			public boolean ok() {
				return game.actors[2][0] == 160 && game.actors[3][0] == 0;
			}
		}, 3000);
		press('5');
		waitFor("a shot", new Check() {
			public boolean ok() {
				boolean fired = false;
				// Any non-zero slot of effects[0] counts as a shot.
				for (int i = 0; i < game.effects[0].length; i++)
					fired |= game.effects[0][i] > 0;
				return fired;
			}
		}, 3000);
		// '*' frees the camera: the keys move it instead of the player.
		press('*');
		assertTrue(game.debugPause);
		x = a[1][0];
		int cameraX = game.cameraX;
		press('6');
		assertEquals(x, a[1][0]);
		assertTrue(game.cameraX > cameraX);
		press('*');
		assertFalse(game.debugPause);
		// On the teleport pad of column 12, 8 takes the player to the next pad, column 32.
		a[1][0] = 240;
		Thread.sleep(300);
		press('8');
		waitFor("the teleport", new Check() {
			public boolean ok() {
				// 640 = 32 * 20, the next pad.
				return game.actors[1][0] == 640;
			}
		}, 3000);
	}

	@Test
	public void e_pauseMenu() throws Exception {
		press('#');
		assertTrue(game.menuOpen);
		// The right soft key resumes as well.
		press(-4);
		assertFalse(game.menuOpen);
		press(-4);
		assertTrue(game.menuOpen);
		// The selection stays on item 1 after the toggle, so a single '8' then reaches item 2.
		press('8');
		boolean sound = GameData.soundOn;
		press('5');
		assertEquals(!sound, GameData.soundOn);
		press('8');
		press('5');
		assertFalse(game.menuOpen);
		// Item 2 closes the menu and puts the player back at x 20, column 1.
		assertEquals(20, game.actors[1][0]);
	}

	static void selectPauseItem(int item) throws InterruptedException {
		// At most five presses of '8'. None if the item is already selected.
		for (int i = 0; i < 5 && game.menuSelection != item; i++)
			press('8');
		press('5');
	}

	@Test
	public void f_levelsInOrder() throws Exception {
		finishLevel();
		assertEquals(3, GameData.stage);
		// unlockedStage is already maxLevel from the credits code, so it is capped at 3 before
		// comparing.
		assertEquals(3, GameData.unlockedStage > 3 ? 3 : GameData.unlockedStage);
		// The last level leads back to level 1 for the next run.
		GameData.stage = MazeGame.maxLevel;
		finishLevel();
		assertEquals(1, GameData.stage);
		// The wrap from the last level back to level 1 is counted once.
		assertEquals(1, MazeGame.stageCycles);
	}

	private void finishLevel() throws InterruptedException {
		// Next to the goal at column 47.
		game.actors[1][0] = 920;
		waitFor("the level's end", new Check() {
			public boolean ok() {
				return game.introReady;
			}
		}, 5000);
		assertTrue(game.hasUnitsFlag);
		press('5');
		waitFor("the next level", new Check() {
			public boolean ok() {
				return !game.gameOver;
			}
		}, 5000);
		waitForLevel();
	}

	@Test
	public void g_vibrationOnHits() throws Exception {
		final Device device = DeviceFactory.getDevice();
		final int[] vibrations = {0};
		// The proxy counts vibrate calls and passes every call through to the real device.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(),
				new Class[] { Device.class }, new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if (method.getName().equals("vibrate"))
							vibrations[0]++;
						return method.invoke(device, args);
					}
				}));
		try {
			// Hits must hurt and vibrate here. noShake is set again in finally so later tests are
			// not hurt; vibrationOn is left on.
			GameData.vibrationOn = true;
			MazeGame.noShake = false;
			int[][] a = game.actors;
			int enemy = 1;
			// The first column past the player whose a[0] is above 1. It is then put on the
			// player's position.
			while (a[0][enemy] <= 1)
				enemy++;
			a[1][enemy] = a[1][0];
			a[2][enemy] = a[2][0];
			waitFor("a hit", new Check() {
				public boolean ok() {
					return vibrations[0] > 0;
				}
			}, 3000);
			assertTrue(a[12][0] < 100);
		} finally {
			DeviceFactory.setDevice(device);
			MazeGame.noShake = true;
		}
	}

	@Test
	public void h_saveToTitleThenExit() throws Exception {
		final Thread loop = game.gameThread;
		press('#');
		// Item 3 saves and returns to the title.
		selectPauseItem(3);
		waitFor("the title", new Check() {
			public boolean ok() {
				return MazeGame.inLevel && game.titleScreen != null && game.titleScreen.running;
			}
		}, 5000);
		// Saved at stage 1, where the wrap in f_levelsInOrder left the game.
		assertEquals(1, GameData.levelIndex);
		// With saved progress the title opens on Continue.
		assertEquals(1, game.titleScreen.menuIndex);
		// Title menu: left from Continue, past New game, is Exit.
		press('4');
		// Left from index 0 wraps to 5, Exit.
		press('4');
		assertEquals(5, game.titleScreen.menuIndex);
		press('5');
		assertNull(CalraRel.runningGame());
		waitForThreads(loop);
	}

	@Test
	public void i_exitFromTitleBeforePlaying() throws Exception {
		// The game was exited by h_saveToTitleThenExit, so it is started again.
		start();
		final Thread loop = game.gameThread;
		final Throwable[] thrown = { null };
		// Catches any exception the loop throws while exiting from the title, since nothing would
		// report it otherwise.
		loop.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread t, Throwable e) {
				thrown[0] = e;
			}
		});
		press('#');
		// Back at the top of the title menu exits.
		press(-4);
		assertNull(CalraRel.runningGame());
		waitForThreads(loop);
		assertNull(thrown[0]);
	}

	@Test
	public void i_progressKeptAfterRestart() throws Exception {
		start();
		// Sound off at the prompt.
		press('#');
		// Continue is offered and goes on with the saved level.
		assertEquals(1, game.titleScreen.menuIndex);
		press('5');
		waitForLevel();
		assertEquals(1, GameData.stage);
	}
}
