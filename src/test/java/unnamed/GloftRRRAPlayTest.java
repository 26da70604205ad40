/*
 * Plays GloftRRRA by moving objects directly between frames and holding keys, then checks the
 * game's statics: a run through all eight levels and the boss, the unlocked level offered by
 * Continue, the pause menu's resume, restart and quit, enemy contact, items kept after a lost
 * life, and game over. The helpers treat positions as pixels shifted left by 8 and map cells as 16
 * pixels (a shift of 12); for example, column 5 gives x = (5 << 12) + (8 << 8), the middle of that
 * cell.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GloftRRRAPlayTest extends GloftRRRABaseTest {
	/**
	 * Object type ids that find looks for in the pool.
	 */
	static final int EXIT = 65540, ENEMY = 65541, TARGET = 65543, BOSS = 65545;

	/** Puts the player beside the exit and walks it in, then waits for the level's results. */
	void finishLevel() {
		GameObject player = GameObject.focusObject;
		GameObject exit = find(EXIT);
		// The player starts 24 pixels left of the exit and walks right for up to 20 frames until
		// it enters state 18, the level's end.
		place(player, exit.x - (24 << 8), exit.y);
		canvas.keyPressed(RIGHT);
		for (int i = 0; i < 20 && player.state != 18; i++) {
			frame();
		}
		canvas.keyReleased(RIGHT);
		assertEquals("the exit ends level " + GameScreen2.levelIndex, 18, player.state);
		frames(80, LEVEL_TITLE, -1);
	}

	/** Drops the player onto the object from above. */
	void stomp(GameObject obj) {
		GameObject player = GameObject.focusObject;
		// The lock is re-entered by place on the same thread, so the position and the cleared vy
		// change together between frames; vy turning negative within 16 frames marks the bounce
		// off the object.
		synchronized (PaintLock.get()) {
			place(player, obj.x, obj.y - (40 << 8));
			player.vy = 0;
		}
		for (int i = 0; i < 16 && player.vy >= 0; i++) {
			frame();
		}
	}

	/** Puts the player over a pit; its hazard cells take a life. */
	void fallIntoPit() {
		int column = 0;
		// Scans the bottom row for the first cell of value 3, the hazard.
		while (GameScreen2.cellAt(column, GameScreen2.mapHeight - 1) != 3) {
			column++;
		}
		// One frame on that cell sets state 17, the death; up to 14 more let it finish.
		place(GameObject.focusObject, (column << 12) + (8 << 8), GameScreen2.mapHeight - 1 << 12);
		frame();
		assertEquals("a hazard kills", 17, GameObject.focusObject.state);
		GameObject player = GameObject.focusObject;
		for (int i = 0; i < 14 && player.state == 17; i++) {
			frame();
		}
	}

	/** Walks the player to the first enemy, which streams in near the view. */
	GameObject nearEnemy() {
		GameObject enemy = null;
		// Steps 32 pixels at a time along the top of the map, giving objects 8 frames to stream in
		// before each search.
		for (int x = 48; x < GameScreen2.mapWidth * 16 && enemy == null; x += 32) {
			place(GameObject.focusObject, x << 8, 0);
			for (int i = 0; i < 8; i++) {
				frame();
			}
			enemy = find(ENEMY);
		}
		assertNotNull(enemy);
		return enemy;
	}

	void pause() {
		// Hiding and showing the canvas again opens the pause menu, menu 3 of BETWEEN_MENU.
		canvas.hideNotify();
		canvas.showNotify();
		assertEquals(BETWEEN_MENU, GameScreen2.screenId);
		assertEquals(3, GameScreen2.menuId);
	}

	@Test
	public void playThroughTheEightLevels() {
		toMainMenu();
		newGame(39);
		for (int level = 0; level < 8; level++) {
			assertEquals(level, GameScreen2.levelIndex);
			// Level indexes 4 and 5 open with a cutscene, which a held '5' skips.
			assertEquals("levels 5 and 6 open with a cutscene", level == 4 || level == 5, GameScreen2.inCutscene);
			if (GameScreen2.inCutscene) {
				canvas.keyPressed('5');
				for (int i = 0; i < 4 && GameScreen2.inCutscene; i++) {
					frame();
				}
				canvas.keyReleased('5');
				frame();
				assertFalse("5 skips the cutscene", GameScreen2.inCutscene);
			}
			if (level == 7) {
				GameObject boss = find(BOSS);
				synchronized (PaintLock.get()) {
					GameObject.focusObject.x = boss.x - (200 << 8);
				}
				// The camera follows a walking player; walking to and fro brings it there.
				for (int i = 0; i < 200 && GameObject.bossObj == null; i++) {
					canvas.keyPressed(i % 4 < 2 ? RIGHT : LEFT);
					frame();
				}
				canvas.keyReleased(LEFT);
				assertTrue("the boss fights once seen", GameObject.bossObj == boss);
				// Each of the three hits allows up to five stomps for the boss's health to drop.
				for (int hit = 0; hit < 3; hit++) {
					int health = boss.health;
					for (int i = 0; i < 5 && boss.health == health; i++) {
						stomp(boss);
					}
				}
				assertNull("three hits beat the boss", GameObject.bossObj);
			}
			finishLevel();
			// menuMax after level n is n + 2 capped at 8: 2 after level 0, 8 after levels 6 and 7.
			assertEquals(Math.min(level + 2, 8), GameScreen2.menuMax);
			press(FIRE);
			press(FIRE);
			// After the last level no new play starts; the run ends on menu 10.
			if (level < 7) {
				frames(200, GAME, -1);
			}
		}
		frames(5, MENU, 10);
		press(SOFT_RIGHT);
		frames(5, MENU, 0);
	}

	@Test
	public void continueStartsTheUnlockedLevel() {
		toMainMenu();
		newGame(40);
		finishLevel();
		assertEquals(1, GameScreen2.unlockedLevel);
		press(FIRE);
		press(FIRE);
		frames(200, GAME, -1);
		pause();
		// Item 25 is Quit, confirmed with the right soft key; Continue, item 16, then starts level
		// 1, the one unlocked.
		choose(25);
		press(SOFT_RIGHT);
		frames(5, MENU, 0);
		choose(16);
		frames(200, GAME, -1);
		assertEquals(1, GameScreen2.levelIndex);
	}

	@Test
	public void hidingPausesThenResumeRestartOrQuit() {
		toMainMenu();
		newGame(40);
		pause();
		// Item 23 resumes; item 24, Restart, asks for confirmation in menu 12 and Quit in menu 6.
		choose(23);
		assertEquals("resumed", GAME, GameScreen2.screenId);
		int lives = GameObject.lives;
		fallIntoPit();
		assertEquals(lives - 1, GameObject.lives);
		press(SOFT_RIGHT);
		assertEquals("the right soft key pauses too", 3, GameScreen2.menuId);
		choose(24);
		frames(5, BETWEEN_MENU, 12);
		press(SOFT_RIGHT);
		assertEquals(GAME, GameScreen2.screenId);
		assertEquals("a restart gives back the lives of the level's start", lives, GameObject.lives);
		pause();
		choose(25);
		frames(5, BETWEEN_MENU, 6);
		press(SOFT_RIGHT);
		frames(5, MENU, 0);
		assertEquals("quitting ends the run", 0, GameObject.lives);
	}

	@Test
	public void enemiesAreBeatenFromAboveAndHurtFromTheSide() {
		toMainMenu();
		newGame(40);
		GameObject player = GameObject.focusObject;
		GameObject enemy = nearEnemy();
		// Touching the enemy from 12 pixels to its side leaves the player at health 2 in state 2;
		// the 16 frames after let the hurt state pass before the stomp.
		place(player, enemy.x - (12 << 8), enemy.y);
		frame();
		assertEquals(2, player.health);
		assertEquals("hurt", 2, player.state);
		for (int i = 0; i < 16; i++) {
			frame();
		}
		// The slot is kept before the stomp, since an object that is gone shows -9999 in objIndex.
		int entry = enemy.slot;
		stomp(enemy);
		assertEquals("the stomped enemy is gone", -9999, GameScreen2.objIndex[entry]);
		assertEquals(2, player.health);
	}

	@Test
	public void aLostLifeKeepsTheCollectedItems() {
		toMainMenu();
		newGame(40);
		GameObject item = find(TARGET);
		int entry = item.slot;
		int before = GameObject.progressCount;
		place(GameObject.focusObject, item.x, item.y);
		frame();
		assertEquals(before + 1, GameObject.progressCount);
		assertEquals(-9999, GameScreen2.objIndex[entry]);
		fallIntoPit();
		assertTrue(GameObject.retrying);
		assertEquals(1, GameObject.livesLost);
		assertEquals(before + 1, GameObject.progressCount);
		for (int i = 0; i < 5; i++) {
			frame();
		}
		// The pickup's -9999 becomes -1 once the retry has begun, and no live target takes that
		// slot, so the item is not put back.
		assertEquals("the item stays collected", -1, GameScreen2.objIndex[entry]);
		assertTrue(find(TARGET) == null || find(TARGET).slot != entry);
	}

	@Test
	public void theLastLifeEndsTheGame() {
		toMainMenu();
		newGame(41);
		// Each fall costs a life until play leaves the game screen for game over, menu 9.
		while (GameScreen2.screenId == GAME) {
			fallIntoPit();
		}
		frames(5, MENU, 9);
		assertEquals(0, GameObject.lives);
		press(SOFT_RIGHT);
		frames(5, MENU, 0);
	}
}
