package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.LauncherMenuTest.DOWN;
import static unnamed.LauncherMenuTest.RIGHT;
import static unnamed.LauncherMenuTest.SOFT1;
import static unnamed.LauncherMenuTest.SOFT2;
import static unnamed.LauncherMenuTest.get;
import static unnamed.LauncherMenuTest.is;
import static unnamed.LauncherMenuTest.num;
import static unnamed.LauncherMenuTest.paint;
import static unnamed.LauncherMenuTest.press;
import static unnamed.LauncherMenuTest.set;
import static unnamed.LauncherMenuTest.start;
import static unnamed.LauncherMenuTest.waitFor;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/**
 * Rounds of the game started by Launcher, played through GameScreen4's keys: the tutorial, a
 * trigger hit on the beat in the career mode, the pause menu, and the hand and meter steps of the
 * free play mode.
 */
public class LauncherPlayTest {
	@BeforeClass
	public static void host() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() throws Exception {
		LauncherMenuTest.end();
	}

	/** Waits for the round to run, skipping the countdown: play starts at 4250 ms. */
	static void playing(int mode) throws Exception {
		// State 4 is a round running. The tutorial (mode 0) has no clock to skip.
		waitFor("the round", is("state", 4), 8000);
		assertEquals(mode, num("gameMode"));
		if (mode != 0) {
			set("timeLeft", Integer.valueOf(mode == 3 ? 4300 : 120000 - 4300));
			// Phase 0 is play.
			waitFor("play", is("phase", 0), 3000);
		}
	}

	/**
	 * Types the digits of the shown row and presses its trigger in the first 250 ms of the next
	 * bar, inside the window the game accepts, then waits for the bar's result.
	 */
	static void playRow() throws Exception {
		// beatIndex 1 means a bar has begun, so its digits are typed before the next bar's first
		// beat.
		waitFor("a new bar", is("beatIndex", 1), 5000);
		int[] row = (int[]) get("matchSeq");
		// Every entry but the last is a digit; the last is the trigger.
		for (int i = 0; i < row.length - 1; i++)
			press('0' + row[i]);
		waitFor("the first beat", new LauncherMenuTest.Check() {
			public boolean ok() throws Exception {
				// With the loop held, the next frame takes the trigger at the beat time seen here.
				synchronized (PaintLock.get()) {
					PaintLock.holdLoop(LauncherMenuTest.LOOP, "run");
					// Under 120 ms of the first beat leaves margin inside the 250 ms window.
					// Returning false lets one more frame run before the next try.
					if (num("beatIndex") != 0 || num("beatTimer") >= 120)
						return false;
					LauncherMenuTest.canvas.keyPressed('0' + row[row.length - 1]);
					return true;
				}
			}
		}, 5000);
		waitFor("the bar's result", new LauncherMenuTest.Check() {
			public boolean ok() throws Exception {
				// resultType stays -1 until the bar is judged; 0 is a hit and 1 a miss.
				return num("resultType") != -1;
			}
		}, 3000);
	}

	@Test
	public void tutorialScenesAndPauseQuit() throws Exception {
		start();
		press(RIGHT);
		press(SOFT1);
		assertEquals("Help", 2, num("scriptPos"));
		press(SOFT1);
		playing(0);
		assertEquals(0, num("sceneId"));
		press(SOFT1);
		assertEquals(1, num("sceneId"));
		paint();
		press(SOFT1);
		waitFor("the scene after three beats", is("sceneId", 3), 6000);
		assertNotNull("the trigger-only row", get("matchSeq"));
		// In the tutorial the right soft key pauses; "Menu" quits the round.
		press(SOFT2);
		assertEquals(1, num("paused"));
		assertEquals(16, num("scriptPos"));
		paint();
		press(SOFT1);
		waitFor("the help menu", is("state", 2), 5000);
		assertEquals(2, num("scriptPos"));
	}

	@Test
	public void careerHitOnTheBeatAndPauseExit() throws Exception {
		start();
		press(SOFT1);
		assertEquals("Play", 1, num("scriptPos"));
		paint();
		press(SOFT1);
		assertEquals("Career", 6, num("scriptPos"));
		press(SOFT1);
		playing(2);
		// The first row of stage 0 has no digits and trigger 8.
		assertEquals(1, ((int[]) get("matchSeq")).length);
		playRow();
		assertEquals("a hit", 0, num("resultType"));
		assertEquals(10, num("score"));
		assertEquals(21, num("meter"));
		paint();
		press(SOFT1);
		assertEquals(1, num("paused"));
		press(DOWN);
		// "Exit" ends the game, so no frame follows this key.
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop(LauncherMenuTest.LOOP, "run");
			LauncherMenuTest.canvas.keyPressed(SOFT1);
		}
		waitFor("the list", new LauncherMenuTest.Check() {
			public boolean ok() {
				return CalraRel.runningGame() == null;
			}
		}, 3000);
	}

	@Test
	public void freePlayHandAndMeterSteps() throws Exception {
		start();
		press(SOFT1);
		paint();
		press(DOWN);
		press(SOFT1);
		assertEquals("Free Play", 7, num("scriptPos"));
		press(SOFT1);
		assertEquals("the hand page", 15, num("scriptPos"));
		press(RIGHT);
		assertEquals(1, num("selector"));
		paint();
		press(SOFT1);
		assertEquals(7, num("scriptPos"));
		press(DOWN);
		press(RIGHT);
		assertEquals(1, num("stage"));
		press(SOFT1);
		playing(1);
		assertEquals("one hand sprite driven by the meter", 2, num("variant"));
		// Goal 110 from meter 20 puts the first step at 29; a hit from 40 passes it.
		assertEquals(29, ((short[]) get("thresholds"))[0]);
		waitFor("a new bar", is("beatIndex", 1), 5000);
		set("meter", Integer.valueOf(40));
		playRow();
		assertEquals(0, num("resultType"));
		assertEquals(1, num("thresholdIdx"));
		// pendingMenu 1: a step waits for a key.
		assertEquals(1, num("pendingMenu"));
		assertEquals(1, ((Sprite3[]) get("mainSprites"))[0].getSequence());
		paint();
		press(DOWN);
		assertEquals("a key takes the step", 0, num("pendingMenu"));
		assertTrue(num("meter") > 40);
	}
}
