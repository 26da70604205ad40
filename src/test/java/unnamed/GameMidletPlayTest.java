package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/** The play of GameMidlet's game, driven by keys through the GameLoopCanvas it creates. */
public class GameMidletPlayTest extends GameMidletBaseTest {

	/**
	 * The diver is placed between two frames, which the game plays in its paint; the frames after
	 * move it on, so the place is set again until the game has taken it.
	 */
	private static void putDiver(final GameLevel l, final int x, final int y) throws Exception {
		waitFor("diver placed", () -> {
			// Within 12 pixels counts as taken, since the frames in between keep moving the diver.
			if (Math.abs(l.playerTileX + GameLevel.halfWidth - x) < 12 && Math.abs(l.playerTileY + GameLevel.halfHeight - y) < 12)
				return true;
			synchronized (PaintLock.get()) {
				l.velX = 0;
				l.velY = 0;
				// Positions are kept in 1/32 pixel for the top-left corner: x = 100 gives (100 -
				// halfWidth) * 32.
				l.playerX = (x - GameLevel.halfWidth) << 5;
				l.playerY = (y - GameLevel.halfHeight) << 5;
			}
			return false;
		});
	}

	/** Moves the level's clock back between two frames. */
	private static void shiftClock(GameLevel l, long ms) {
		synchronized (PaintLock.get()) {
			l.startTime -= ms;
		}
	}

	@Test
	public void diverSwimsBreathesCollectsOpensTheDoorIsBittenTalliesAndPausesOnHiding() throws Exception {
		final GameLevel l = dive();
		assertEquals(1, GameLevel.levelNumber);
		// The limit is in seconds; the test below shifts the clock 421 s, just past it.
		assertEquals(420, l.timeLimit);
		// '3' swims up and to the right
		putDiver(l, 100, 120);
		canvas.keyPressed('3');
		waitFor("up and right", () -> l.velX > 100 && l.velY < -100);
		canvas.keyReleased('3');
		assertEquals(0, l.facing);
		// the air is used under water and comes back at the surface
		final int air = l.oxygen;
		waitFor("air used", () -> l.oxygen > air + 40);
		putDiver(l, 100, 24);
		canvas.keyPressed(UP);
		final int used = l.oxygen;
		waitFor("breathing", () -> l.oxygen < used - 20);
		canvas.keyReleased(UP);
		// hidden: the pause menu; its first release is swallowed, then Continue
		canvas.hideNotify();
		waitFor("paused", () -> l.state == 5 && l.subScreen.state == 6);
		// The first press is swallowed, so the level stays paused.
		press(FIRE);
		assertEquals(5, l.state);
		press(FIRE);
		waitFor("diving again", () -> l.state == 0);
		// letting go of 0 wins no level
		press('0');
		assertEquals(0, l.state);
		// an item, the key and the door it opens
		final int items = l.itemsCollected;
		// Tile (21, 2) times 16 plus 8 is its centre; rows are 30 tiles wide, so the item's tile
		// is index 21 + 2 * 30 = 81.
		putDiver(l, 21 * 16 + 8, 2 * 16 + 8);
		waitFor("item", () -> l.itemsCollected == items + 1 && GameLevel.levelTiles[21 + 2 * 30] == 0);
		putDiver(l, 3 * 16 + 8, 13 * 16 + 8);
		waitFor("key", () -> l.keyFlags[0] == 1);
		// The key sets bit 0 of tile flag 156; opening the door clears it.
		assertEquals(1, GameLevel.tileFlags[156] & 1);
		putDiver(l, 262, 8 * 16 + 8);
		canvas.keyPressed('6');
		waitFor("door opened", () -> l.keyTaken[0] == 1);
		canvas.keyReleased('6');
		assertEquals(0, GameLevel.tileFlags[156] & 1);
		// a fish's bite costs air
		Sprite2 fish = Sprite2.firstSprite;
		while (fish.type != 25)
			fish = fish.next;
		// -1 means no bite seen yet; a bite records the air it started from.
		l.oxygenBefore = -1;
		putDiver(l, fish.posX, fish.posY);
		waitFor("bitten", () -> l.oxygenBefore >= 0 && l.oxygen >= l.oxygenBefore + 25);
		// the exit: the tally counts the item, the time left and the air, then the next level
		putDiver(l, 21 * 16 + 8, 7 * 16 + 8);
		waitFor("tally", () -> l.state == 8);
		waitFor("tally done", () -> l.oxygen == 0 && l.levelSeconds >= l.timeLimit);
		// With this level's values the score must reach at least 20 + 2000 = 2020.
		assertTrue(GameLevel.score >= 20 + 5 * 400);
		press(FIRE);
		assertEquals(2, GameLevel.levelNumber);
		// The CNT record holds 65 plus the level reached, 67 for level 2.
		assertEquals(65 + 2, GameMidlet.readRecord("CNT")[0]);
		waitFor("next intro", () -> l.state == 7);
		press(FIRE);
		waitFor("diving level 2", () -> l.state == 0);
		// hidden again: Quit goes back to the menu
		canvas.hideNotify();
		waitFor("paused again", () -> l.state == 5 && l.subScreen.state == 6);
		press(FIRE);
		press(DOWN);
		press(FIRE);
		waitFor("menu", () -> screen() != null && screen().screenId == 2);
	}

	@Test
	public void levelAfterLevelFromTheTimedBonusLevelThroughARetryToTheEnding() throws Exception {
		// Set before dive() so the dive starts at level 15, a bonus level with a 15 s limit.
		GameLevel.levelNumber = 15;
		final GameLevel l = dive();
		assertTrue(l.bossMode);
		assertEquals(15, l.timeLimit);
		assertEquals(14, GameLevel.levelWidth);
		// the bonus level's time up goes to the tally
		shiftClock(l, 16000L);
		waitFor("bonus tally", () -> l.state == 8);
		press(FIRE);
		assertEquals(16, GameLevel.levelNumber);
		waitFor("intro", () -> l.state == 7);
		press(FIRE);
		waitFor("diving", () -> l.state == 0);
		assertFalse(l.bossMode);
		// a level's time up fails the dive; a retry costs a life
		shiftClock(l, 421000L);
		waitFor("time up", () -> l.state == 9 && l.textLines != null);
		assertEquals(GameMidlet.readTextLines(null, 22), l.textLines[l.textLines.length - 1]);
		press(FIRE);
		// The retry took one life, leaving 1.
		assertEquals(1, l.lives);
		// Levels 16 and 17 are each finished through the exit.
		for (int n = 16; n <= 17; n++) {
			waitFor("intro", () -> l.state == 7);
			press(FIRE);
			waitFor("diving", () -> l.state == 0);
			putDiver(l, 21 * 16 + 8, 7 * 16 + 8);
			waitFor("tally", () -> l.state == 8);
			waitFor("tally done", () -> l.oxygen == 0 && l.levelSeconds >= l.timeLimit);
			press(FIRE);
		}
		// above the lowest of the default high scores
		assertTrue(GameLevel.score > 100);
		// 65 + 17 = 82, the last level reached.
		assertEquals(65 + 17, GameMidlet.readRecord("CNT")[0]);
		waitFor("ending", () -> screen() != null && screen().screenId == 8);
		waitFor("notes falling", () -> {
			// Moving the text far up sends the ending straight to its next state.
			if (screen().state == 0)
				screen().textY = -1000;
			return screen().state == 1;
		});
		press(FIRE);
		waitFor("name entry", () -> screen() != null && screen().screenId == 7);
	}
}
