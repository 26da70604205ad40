/*
 * Plays the first stage of Test6 through the static helpers of Test6MenuTest, which read the
 * canvas's private fields by name. The game is started once for the class and exited after it.
 * Each test starts a stage with play, which picks the mode on menu row 2 when needed and then
 * waits for the stage to run. @After ends any running stage through the pause overlay, so every
 * test begins from the title. Positions are checked in world coordinates from wx and wy, so
 * scrolling does not hide movement.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.Test6MenuTest.*;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import calrarel.CalraRel;

/** Play in the first stage of the game Test6 starts: moves, whip, sub-weapon and the pause overlay. */
public class Test6PlayTest {
	@BeforeClass
	public static void start() throws Exception {
		startGame(0);
	}

	/** Starts a game from the menu, in the alternate mode when asked. */
	static void play(boolean alternate) throws Exception {
		menuRow(0);
		// delay2 holds the mode. Two '8' presses reach row 2, '6' toggles it, and two '2' presses
		// return to row 0 before '5' starts.
		if (num("delay2") != (alternate ? 1 : 0)) {
			key('8');
			key('8');
			key('6');
			key('2');
			key('2');
		}
		key('5');
		// A stage counts as running once ready is true and frameTick reads 2.
		waitFor("stage running", () -> flag("ready") && num("frameTick") == 2);
	}

	/**
	 * World x is the on-screen x plus the scroll; for example, screen 30 with scroll 10 gives 40.
	 */
	static int wx() throws Exception {
		return num("playerScreenX") + num("scrollX");
	}

	static int wy() throws Exception {
		return num("playerScreenY") + num("scrollY");
	}

	/** Ends the game with the End soft key of the pause overlay. */
	@After
	public void end() throws Exception {
		// The overlay is opened with '*' only if it is closed; its commonLabel command then ends
		// the stage and the wait sees ready go false.
		if (flag("ready")) {
			if (!flag("menuOpen"))
				key('*');
			command((String) get("commonLabel"));
			waitFor("title", () -> !flag("ready"));
		}
	}

	@AfterClass
	public static void exit() throws Exception {
		exitGame();
	}

	@Test
	public void walkMovesAndTurns() throws Exception {
		play(false);
		// Every stage start puts the player at world x 40 and, as the jump test shows, y 112.
		assertEquals(40, wx());
		canvas.keyPressed('6');
		waitFor("walked right", () -> wx() > 52);
		canvas.keyReleased('6');
		// edgeFlag reads 0 while facing right and 1 after turning left.
		assertEquals(0, num("edgeFlag"));
		// The first sleep lets motion settle after release; the second proves x no longer changes.
		Thread.sleep(200);
		int x = wx();
		Thread.sleep(200);
		assertEquals("stops when released", x, wx());
		key('4');
		assertTrue(wx() < x);
		assertEquals("faces left", 1, num("edgeFlag"));
	}

	@Test
	public void jumpRisesAndLandsOnTheFloor() throws Exception {
		play(false);
		canvas.keyPressed('2');
		// bossActive is true while the player is in the air and false once landed. A straight jump
		// returns to x 40.
		waitFor("in the air", () -> flag("bossActive") && wy() < 112);
		canvas.keyReleased('2');
		waitFor("landed", () -> !flag("bossActive") && wy() == 112);
		assertEquals(40, wx());
	}

	@Test
	public void stairsLeadToTheUpperFloor() throws Exception {
		play(false);
		canvas.keyPressed('6');
		// The stairs are taken between x 88 and 104. frameCounter3 is nonzero while climbing and
		// returns to 0 at the top, at y 80.
		waitFor("at the stairs", () -> wx() >= 88);
		canvas.keyReleased('6');
		assertTrue(wx() <= 104);
		canvas.keyPressed('2');
		waitFor("climbing", () -> num("frameCounter3") != 0);
		waitFor("top of the stairs", () -> wy() == 80 && num("frameCounter3") == 0);
		canvas.keyReleased('2');
		// After release, 300 ms later the player still stands at y 80 and falling is false.
		Thread.sleep(300);
		assertEquals("stands on the upper floor", 80, wy());
		assertFalse(flag("falling"));
	}

	@Test
	public void crouchLastsWhileTheKeyIsHeld() throws Exception {
		play(false);
		canvas.keyPressed('8');
		// exitOpen stays true exactly while '8' is held.
		waitFor("crouching", () -> flag("exitOpen"));
		Thread.sleep(200);
		assertTrue("while held", flag("exitOpen"));
		canvas.keyReleased('8');
		waitFor("stands up", () -> !flag("exitOpen"));
	}

	@Test
	public void whipBreaksACandleThatDropsItsItem() throws Exception {
		play(false);
		byte[] type = (byte[]) get("bulletType");
		// bulletType[0] is -4 until the whip breaks the candle. bulletKind[2] then reads 2 for the
		// dropped dagger, and walking right picks it up so bossTimer is 2.
		assertEquals(-4, type[0]);
		canvas.keyPressed('5');
		waitFor("whip", () -> flag("attacking"));
		canvas.keyReleased('5');
		waitFor("candle broken, the dagger dropped", () -> type[0] != -4 && ((byte[]) get("bulletKind"))[2] == 2);
		canvas.keyPressed('6');
		waitFor("picked up", () -> num("bossTimer") == 2);
		canvas.keyReleased('6');
	}

	@Test
	public void subWeaponCostsAHeartAndFlies() throws Exception {
		play(true);
		// The alternate mode starts with bossTimer 2, which the test takes as the dagger already
		// held.
		waitFor("the mode's dagger", () -> num("bossTimer") == 2);
		// thrown to the left, away from the candles
		key('4');
		// coins counts the hearts that the altLabel command spends on a throw, one per throw.
		int hearts = num("coins");
		command((String) get("altLabel"));
		// effectTypes[0] becomes 2 for the thrown dagger, and its effectX falls over 200 ms.
		waitFor("thrown", () -> ((int[]) get("effectTypes"))[0] == 2);
		assertEquals(hearts - 1, num("coins"));
		int x = ((int[]) get("effectX"))[0];
		Thread.sleep(200);
		assertTrue("flies left", ((int[]) get("effectX"))[0] < x);
	}

	@Test
	public void pauseOverlayFreezesPlayAndEnds() throws Exception {
		play(false);
		key('*');
		assertTrue(flag("menuOpen"));
		assertEquals(get("commonLabel"), softKey(1));
		int x = wx();
		key('6');
		// While the overlay is open, '6' moves nothing, and the sound command flips soft key 2's
		// label.
		assertEquals("frozen while paused", x, wx());
		String sound = softKey(2);
		command(sound);
		assertFalse("sound on/off label flips", sound.equals(softKey(2)));
		command((String) get("commonLabel"));
		waitFor("back to the title", () -> !flag("ready"));
		assertFalse(flag("menuOpen"));
		// On the title, '*' opens no overlay.
		key('*');
		assertFalse("no overlay outside a game", flag("menuOpen"));
	}
}
