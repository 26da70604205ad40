package unnamed;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

public class SimpsonsTest {
	private static final String LOOP = "unnamed.GameCore";
	private Simpsons midlet;
	private GameCore core;

	private static void waitFor(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
		// 250 tries of 20 ms, about 5 s. The last call decides the assertion.
		for (int i = 0; i < 250 && !done.call().booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(what, done.call().booleanValue());
	}

	@Before
	public void start() throws Exception {
		Host.start();
		midlet = (Simpsons) CalraRel.startGame("unnamed.Simpsons");
		// Waits until the level is loaded and the host shows the game's own canvas.
		waitFor("scene 17 shown", () -> Simpsons.game != null && Simpsons.game.level != null && Host.current() == Simpsons.game);
		core = Simpsons.game;
	}

	@After
	public void end() throws Exception {
		GameCore.release();
		waitFor("back to the list", () -> CalraRel.runningGame() == null);
	}

	@Test
	public void scene17PlaysTheFirstLevelAndTheWallsStopThePlayer() throws Exception {
		assertEquals(0, core.levelIndex);
		assertTrue(core.level.tileCount > 0);
		int startX = core.playerX;
		core.keyPressed(core.getKeyCode(Canvas.RIGHT));
		waitFor("walked right", () -> core.playerX > startX + 20);
		// playerX + 6 is the right edge. 128 = column 8 * 16 is the wall.
		waitFor("at the wall", () -> core.playerX + 6 > 128 - 4);
		synchronized (PaintLock.get()) {
			// the loop held, the player goes on pushing against the wall for a few steps
			PaintLock.holdLoop(LOOP, "runGame");
			// Run on this thread while the loop is held, so exactly five steps push against the
			// wall.
			for (int i = 0; i < 5; i++)
				core.update();
			core.keyReleased(core.getKeyCode(Canvas.RIGHT));
			// the wall of column 8 (x 128) stops the player's right edge
			assertTrue(core.playerX + 6 <= 128);
			assertTrue(core.playerX + 6 > 128 - 4);
		}
	}

	@Test
	public void pauseStopsThePlayAndStartAppResumesIt() throws Exception {
		// Paused before taking the lock, so the key below is pressed only after the loop has
		// stopped at its paint.
		midlet.pauseApp();
		final int x;
		synchronized (PaintLock.get()) {
			// a step begun before the pause is over once the loop waits for its paint
			PaintLock.holdLoop(LOOP, "runGame");
			x = core.playerX;
			core.keyPressed(core.getKeyCode(Canvas.RIGHT));
		}
		// 200 ms with the key down and no movement shows the pause holds.
		Thread.sleep(200);
		assertEquals(x, core.playerX);
		midlet.startApp();
		waitFor("resumed", () -> core.playerX > x);
	}

	@Test
	public void leavingThroughTheRightGapPlaysTheNextLevelThenEnds() throws Exception {
		synchronized (PaintLock.get()) {
			// the loop held between two frames, its steps are taken here until the next level
			PaintLock.holdLoop(LOOP, "runGame");
			// 6 * 16 + 8 = 104 and 30 * 16 + 8 = 488 are cell centres of row 6 and column 30, by
			// the right gap.
			core.playerY = 6 * 16 + 8;
			core.playerX = 30 * 16 + 8;
			core.keyPressed(core.getKeyCode(Canvas.RIGHT));
			for (int i = 0; i < 10 && core.levelIndex == 0; i++)
				core.update();
			assertEquals("second level", 1, core.levelIndex);
			// The next level starts at x 24, the centre of column 1.
			assertEquals(24, core.playerX);
			// Put at the same gap of the second level. Once the lock is let go, the loop leaves it
			// and the game ends.
			core.playerY = 6 * 16 + 8;
			core.playerX = 30 * 16 + 8;
		}
		// the host shows its list through MicroEmulator's event thread, after the game has ended
		waitFor("game over after the last level", () -> CalraRel.runningGame() == null && Host.current() instanceof List);
		assertTrue(Host.current() instanceof List);
	}

	@Test
	public void theExitKeyEndsTheGameAndBringsBackTheList() throws Exception {
		// -7 is the exit key.
		core.keyPressed(-7);
		waitFor("ended", () -> CalraRel.runningGame() == null && Host.current() instanceof List);
		assertTrue(Host.current() instanceof List);
	}

	@Test
	public void levelObstaclesRectanglesAndMaskCells() throws Exception {
		Level level = core.level;
		// collides shares its bounds with the paint's, so no frame is drawn meanwhile
		synchronized (PaintLock.get()) {
			PaintLock.holdLoop(LOOP, "runGame");
			Level.setMode(Level.OBS_MODE);
			// 8 * 16 + 4 = 132, inside the wall column, with radius 6.
			assertTrue(level.collides(8 * 16 + 4, 3 * 16, 6)); // wall rectangle of column 8
			assertFalse(level.collides(4 * 16, 6 * 16, 6)); // open floor
			assertTrue(level.collides(13 * 16 + 8, 9 * 16 + 8, 6)); // solid mask cell
			assertTrue(level.hasObjectAt(12, 10));
			assertEquals(Level.OBSTACLE_SOLID_MASK, Level.mapMode);
		}
	}

	@Test
	public void cellsRoundDownBelowZero() {
		// toCell rounds down: -1 / 16 gives -1 and -17 / 16 gives -2, where Java's integer
		// division would give 0 and -1.
		assertEquals(-1, GameUtils.toCell(-1, 16));
		assertEquals(-1, GameUtils.toCell(-16, 16));
		assertEquals(-2, GameUtils.toCell(-17, 16));
		assertEquals(1, GameUtils.toCell(16, 16));
	}
}
