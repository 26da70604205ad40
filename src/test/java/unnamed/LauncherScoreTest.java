package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.LauncherMenuTest.DOWN;
import static unnamed.LauncherMenuTest.RIGHT;
import static unnamed.LauncherMenuTest.SOFT1;
import static unnamed.LauncherMenuTest.UP;
import static unnamed.LauncherMenuTest.end;
import static unnamed.LauncherMenuTest.get;
import static unnamed.LauncherMenuTest.is;
import static unnamed.LauncherMenuTest.num;
import static unnamed.LauncherMenuTest.paint;
import static unnamed.LauncherMenuTest.press;
import static unnamed.LauncherMenuTest.set;
import static unnamed.LauncherMenuTest.start;
import static unnamed.LauncherMenuTest.waitFor;
import static unnamed.LauncherPlayTest.playing;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.Host;

/**
 * The modes of the game started by Launcher that end in the score table: the timed mode, and
 * the career's three wins that unlock the next level and enter a name that a restart still shows.
 */
public class LauncherScoreTest {
	@BeforeClass
	public static void host() throws Exception {
		Host.start();
	}

	@After
	public void tearDown() throws Exception {
		end();
	}

	/** Ends the running part of a round with the meter at its goal, as a won round ends. */
	static void win() throws Exception {
		set("meter", get("goal"), "timeLeft", Integer.valueOf(1));
		waitFor("the win", is("phase", 8), 3000);
		set("timeLeft", Integer.valueOf(1));
		waitFor("the round's end", is("state", 3), 5000);
	}

	@Test
	public void survivalClockCountsUpAndMissedBarsDrainTheMeter() throws Exception {
		start();
		// Survival opens only on a level below the unlocked one.
		set("unlockedLevel", Byte.valueOf((byte) 1));
		press(SOFT1);
		paint();
		press(DOWN);
		press(DOWN);
		press(SOFT1);
		assertEquals("Survival", 8, num("scriptPos"));
		press(SOFT1);
		playing(3);
		assertEquals(100, num("meter"));
		int t = num("timeLeft");
		// resultType 1 is a missed bar.
		waitFor("a missed bar", is("resultType", 1), 6000);
		assertTrue("the clock counts up", num("timeLeft") > t);
		assertEquals("a miss of a one-key row costs 3", 97, num("meter"));
	}

	@Test
	public void careerWinsUnlockTheNextLevelAndTheNameIsKept() throws Exception {
		start();
		set("unlockedLevel", Byte.valueOf((byte) 0));
		press(SOFT1);
		paint();
		press(SOFT1);
		press(SOFT1);
		playing(2);
		win();
		assertEquals("the second part", 1, num("variant"));
		playing(2);
		win();
		playing(2);
		set("score", Integer.valueOf(99999), "meter", get("goal"), "timeLeft", Integer.valueOf(1));
		waitFor("the win", is("phase", 8), 3000);
		set("timeLeft", Integer.valueOf(1));
		waitFor("the name page", is("scriptPos", 13), 5000);
		waitFor("the menu", is("state", 2), 5000);
		// The new entry is row 0.
		assertEquals(0, num("newEntryIdx"));
		paint();
		// "Aaa": the first letter goes back to Z, the second forward to b.
		press(UP);
		press(RIGHT);
		press(DOWN);
		assertEquals("Zba", get("playerName"));
		press(SOFT1);
		assertEquals(1, num("unlockedLevel"));
		assertEquals(1, num("scriptPos"));
		end();

		start();
		assertEquals(1, num("unlockedLevel"));
		// Table 2 is the one for gameMode 2, the career.
		assertEquals(99999, ((int[][]) get("scores"))[2][0]);
		assertEquals("Zba", ((String[][]) get("scoreNames"))[2][0]);
		press(RIGHT);
		press(RIGHT);
		press(SOFT1);
		assertEquals("High scores", 3, num("scriptPos"));
		press(RIGHT);
		press(RIGHT);
		paint();
	}
}
