package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Iterator;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.FakeMIDlet;
import calrarel.Host;

/**
 * The menus of the game started by Launcher, driven through GameScreen4's own keys: splashes,
 * the first-run language choice, the main menu with help and about pages, the sound setting kept
 * in the record store, and exit back to the host's list.
 */
public class LauncherMenuTest {
	// MicroEmulator's key codes, which the host hands on as a Motorola keypad gives them.
	static final int SOFT1 = -6;
	static final int SOFT2 = -7;
	static final int UP = -1;
	static final int DOWN = -2;
	static final int LEFT = -3;
	static final int RIGHT = -4;
	static final String LOOP = "unnamed.GameScreen4";

	static FakeMIDlet midlet;
	static GameScreen4 canvas;

	/**
	 * A condition polled by waitFor; it may throw because it reads the game's fields by
	 * reflection.
	 */
	interface Check {
		boolean ok() throws Exception;
	}

	/**
	 * Polls every 5 ms, and the check always runs at least once. It fails, naming what, only after
	 * ms have passed with the check still false.
	 */
	static void waitFor(String what, Check check, long ms) throws Exception {
		long end = System.currentTimeMillis() + ms;
		while (!check.ok()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(5);
		}
	}

	static Field field(String name) throws Exception {
		Field f = GameScreen4.class.getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	/**
	 * A boolean field counts as 1 or 0, so is() can compare flags and counters alike; a field of
	 * any other type throws ClassCastException.
	 */
	static int num(String name) throws Exception {
		Object v = get(name);
		return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
	}

	/** A field of the game, read between two frames of its loop, so that no frame is seen half done. */
	static Object get(String name) throws Exception {
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop(LOOP, "run");
			return field(name).get(null);
		}
	}

	/**
	 * Sets fields of the game, each name followed by its value, while its loop is held between two
	 * frames, so that no write of the loop undoes them.
	 */
	static void set(Object... namesAndValues) throws Exception {
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop(LOOP, "run");
			// Names and values come in pairs; an odd count throws ArrayIndexOutOfBoundsException
			// at the last name.
			for (int i = 0; i < namesAndValues.length; i += 2)
				field((String) namesAndValues[i]).set(null, namesAndValues[i + 1]);
		}
	}

	static Check is(final String name, final int value) {
		return new Check() {
			public boolean ok() throws Exception {
				return num(name) == value;
			}
		};
	}

	/**
	 * Presses a key between two frames (the loop empties its key queue after taking a frame's keys,
	 * so a key queued meanwhile would be lost), and waits until the game loop has taken it.
	 */
	static void press(int key) throws Exception {
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop(LOOP, "run");
			canvas.keyPressed(key);
			canvas.keyReleased(key);
		}
		// keyCount is back to 0 once the loop has taken the queued key. frame() then lets that
		// frame finish, so a read right after press sees the key's effect.
		waitFor("key " + key, is("keyCount", 0), 3000);
		frame();
	}

	/** Waits until the game loop has begun two more frames, so the one in progress is over. */
	static void frame() throws Exception {
		for (int i = 0; i < 2; i++) {
			// One change of lastTick may only be the end of the frame already under way, so two
			// changes are awaited.
			final long tick = ((Long) get("lastTick")).longValue();
			waitFor("a frame", new Check() {
				public boolean ok() throws Exception {
					return ((Long) get("lastTick")).longValue() != tick;
				}
			}, 5000);
		}
	}

	/** Paints one frame as the game loop asks for it, between two of the loop's frames. */
	static void paint() throws Exception {
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop(LOOP, "run");
			// The flag is set as the loop sets it when it asks for a frame.
			GameScreen4.repaintFlag = true;
			canvas.paint(Image.createImage(176, 205).getGraphics());
		}
	}

	/** Starts the game as the host list does. A first run has no saved record. */
	static void launch(boolean firstRun) throws Exception {
		Host.start();
		midlet = CalraRel.startGame("unnamed.Launcher");
		canvas = Launcher.canvas;
		if (firstRun) {
			// The game leaves its store open after saving, so it is closed before it can go.
			try {
				// A record store stays open until it is closed as often as it was opened. Closing
				// a closed store throws, which ends this loop and lets the delete below go
				// through.
				RecordStore rs = CalraRel.openRecordStore("LARRYRECORD", false, "c");
				for (int i = 0; i < 100; i++)
					rs.closeRecordStore();
			} catch (Exception e) {
			}
			try {
				// A missing store throws here; that is already a first run.
				CalraRel.deleteRecordStore("LARRYRECORD", "c");
			} catch (Exception e) {
			}
		}
	}

	/** Starts the game and waits for its main menu, choosing a language if it asks for one. */
	static void start() throws Exception {
		launch(false);
		waitFor("the menu", is("state", 2), 15000);
		// scriptPos 12 is the language page, shown only when no language is saved; SOFT1 takes the
		// name on show.
		if (num("scriptPos") == 12)
			press(SOFT1);
		waitFor("the main menu", is("scriptPos", 0), 5000);
		frame();
	}

	static Thread gameThread() {
		// The test holds no reference to the loop's thread, so it is found by a GameScreen4.run
		// frame on its stack. Null once that thread has stopped.
		for (Iterator i = Thread.getAllStackTraces().entrySet().iterator(); i.hasNext();) {
			java.util.Map.Entry e = (java.util.Map.Entry) i.next();
			StackTraceElement[] st = (StackTraceElement[]) e.getValue();
			for (int j = 0; j < st.length; j++)
				if (st[j].getClassName().equals("unnamed.GameScreen4") && st[j].getMethodName().equals("run"))
					return (Thread) e.getKey();
		}
		return null;
	}

	/** Ends the game through its own exit and waits for its loop to stop. */
	static void end() throws Exception {
		// A test that has already left the game, such as the exit test, is not exited a second
		// time.
		if (midlet != null && CalraRel.runningGame() == midlet)
			Launcher.exitGame();
		Thread t = gameThread();
		if (t != null)
			t.join(5000);
		assertNull("the game loop stopped", gameThread());
		midlet = null;
	}

	@BeforeClass
	public static void host() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() throws Exception {
		end();
	}

	@Test
	public void splashesThenFirstRunLanguageChoice() throws Exception {
		launch(true);
		// State 7 is the first splash, 6 the second and 2 the menu.
		assertEquals(7, num("state"));
		paint();
		waitFor("the second splash", is("state", 6), 3000);
		paint();
		waitFor("the menu", is("state", 2), 8000);
		assertEquals("no saved language: the language page", 12, num("scriptPos"));
		paint();
		// The third name on the page is block 2 of /l.
		press(RIGHT);
		press(RIGHT);
		press(SOFT1);
		waitFor("the main menu", is("scriptPos", 0), 5000);
		assertEquals(2, num("levelIndex"));
		String[] texts = (String[]) get("texts");
		assertEquals("Deutsch", texts[11]);
		assertEquals("Spielen", texts[10]);
		assertTrue(texts.length >= 63);
		paint();
	}

	@Test
	public void mainMenuHelpAndAboutPages() throws Exception {
		start();
		assertEquals(0, num("scriptPos"));
		press(RIGHT);
		press(SOFT1);
		assertEquals("Help", 2, num("scriptPos"));
		press(RIGHT);
		press(SOFT1);
		assertEquals("the help page of the career mode", 10, num("scriptPos"));
		paint();
		press(SOFT2);
		assertEquals(2, num("scriptPos"));
		press(SOFT2);
		assertEquals(0, num("scriptPos"));
		// Left from the first entry wraps to Exit, one more goes to About.
		press(LEFT);
		press(LEFT);
		press(SOFT1);
		assertEquals("About", 5, num("scriptPos"));
		paint();
		press(SOFT2);
		assertEquals(0, num("scriptPos"));
	}

	@Test
	public void soundSettingIsKeptForTheNextStart() throws Exception {
		start();
		for (int i = 0; i < 3; i++)
			press(RIGHT);
		press(SOFT1);
		assertEquals("Options", 4, num("scriptPos"));
		// The setting is read first, so the test holds whichever way the saved value stood.
		boolean before = num("soundOn") == 1;
		press(RIGHT);
		assertEquals(!before, num("soundOn") == 1);
		paint();
		// The restart reads soundOn back from the record store, not from the statics of this run.
		end();
		start();
		assertEquals("read back from LARRYRECORD", !before, num("soundOn") == 1);
	}

	@Test
	public void exitFromTheMainMenuReturnsToTheList() throws Exception {
		start();
		press(LEFT);
		press(SOFT1);
		assertEquals("the exit screen", 8, num("state"));
		// The time is taken before the paint, and 2500 ms leaves slack below the 3 s the screen
		// stays.
		long shown = System.currentTimeMillis();
		paint();
		// the host shows its list through MicroEmulator's event thread, after the game has ended
		waitFor("the end of the game", new Check() {
			public boolean ok() {
				return CalraRel.runningGame() == null && Host.current() instanceof List;
			}
		}, 6000);
		assertTrue("the exit screen stays 3 s", System.currentTimeMillis() - shown >= 2500);
		Thread t = gameThread();
		if (t != null)
			t.join(3000);
		assertNull(gameThread());
		assertTrue("the host's list", Host.current() instanceof List);
	}
}
