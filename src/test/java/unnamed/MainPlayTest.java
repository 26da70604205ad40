/*
 * Drives levels 1, 2 and 9 of Main's game through key presses on Main.gameScreen and checks fields
 * of Main.gameScene. It also holds the static helpers play, moveTo and hold, which
 * MainObstacleTest imports. Each helper blocks until its step shows in the game, so a test is a
 * strict sequence of move, key and poll. State carries over between tests, so @Before starts the
 * game again and clears the unlocked level count.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MainMenuTest.held;
import static unnamed.MainMenuTest.waitFor;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Play in the game of Main: its levels, driven by keys through the GameCanvas that Main creates. */
public class MainPlayTest {
	private GameScene2 game;

	@Before
	public void start() throws Exception {
		MainMenuTest.startGame();
		// Cleared so the unlock check in the coin test expects exactly 2 after finishing level 1.
		Main.menuScreen.levelCount = 0;
		game = Main.gameScene;
	}

	@AfterClass
	public static void end() throws Exception {
		MainMenuTest.exitGame();
	}

	/** Starts level n from the menu, as New game does, and waits for its intro to end. */
	static void play(int n) throws Exception {
		MainMenuTest.openMenu();
		// Lives are set before startLevel so every test that counts lost lives starts from 3.
		Main.gameScene.lives = 3;
		Main.gameScene.startLevel(n);
		waitFor("level " + n + " begins", () -> Main.gameScene.screenState == 1);
	}

	/** Puts the player at x and waits for him to stand there and for the camera to follow. */
	static void moveTo(int x) throws Exception {
		held(() -> Main.gameScene.playerX = x);
		// The pause lets frames run at the new x. Without it, the standing check could pass on the
		// state from before the move.
		Thread.sleep(300);
		waitFor("standing", () -> Main.gameScene.onPlatform && Main.gameScene.velY == 0);
	}

	static void hold(int key, long ms) throws Exception {
		Main.gameScreen.keyPressed(key);
		Thread.sleep(ms);
		Main.gameScreen.keyReleased(key);
	}

	@Test
	public void walkAndJump() throws Exception {
		play(1);
		int x = game.playerX;
		hold('6', 500);
		// Half a second of '6' moves the player more than 20 to the right.
		assertTrue("walked right", game.playerX > x + 20);
		Main.gameScreen.keyPressed('2');
		waitFor("jumped", () -> game.playerY < 180);
		Main.gameScreen.keyReleased('2');
		// The floor under the start of level 1 is at playerY 192; '1' then jumps up and to the
		// left.
		waitFor("landed", () -> game.onPlatform && game.playerY == 192);
		final int x1 = game.playerX;
		Main.gameScreen.keyPressed('1');
		waitFor("jumped left", () -> game.playerY < 180 && game.playerX < x1);
		Main.gameScreen.keyReleased('1');
	}

	@Test
	public void climbTheLadderOntoTheLedge() throws Exception {
		play(1);
		moveTo(192);
		// At x 192, '2' climbs until playerY is 128. Walking right from the ladder top then lands
		// on platform 1 at that height.
		Main.gameScreen.keyPressed('2');
		waitFor("at the top", () -> game.playerY == 128);
		Main.gameScreen.keyReleased('2');
		Main.gameScreen.keyPressed('6');
		waitFor("on the ledge", () -> game.onPlatform && game.platformIndex == 1 && game.playerX > 192);
		Main.gameScreen.keyReleased('6');
		assertEquals(128, game.playerY);
	}

	@Test
	public void aCoinPaysAMeetingThatClearsTheLevel() throws Exception {
		play(1);
		moveTo(576);
		// At x 576 with no coin, '2' starts no meeting (playerState stays 0) but sets speech.
		hold('2', 200);
		assertEquals("no meeting without a coin", 0, game.playerState);
		assertNotNull(game.speech);
		// From x 460, walking right collects the coin on the way back to x 566 and beyond.
		moveTo(460);
		Main.gameScreen.keyPressed('6');
		waitFor("coin", () -> game.coins == 1);
		waitFor("by him", () -> game.playerX >= 566);
		Main.gameScreen.keyReleased('6');
		hold('2', 200);
		waitFor("meeting", () -> game.playerState == 1);
		// With charge set to 9990, the test waits for level 2 at screenState 0 and for the menu's
		// levelCount to show 2.
		held(() -> game.charge = 9990);
		waitFor("next level", () -> game.level == 2 && game.screenState == 0);
		assertEquals("unlocked", 2, Main.menuScreen.levelCount);
	}

	@Test
	public void aThrowStopsAnEnemy() throws Exception {
		play(2);
		// Standing 60 left of entity 0 and facing right, the throw on '5' must reach it before it
		// reaches the player, so lives stay 3.
		moveTo(game.entityX[0] - 60);
		held(() -> game.facingLeft = false);
		hold('5', 100);
		waitFor("enemy stopped", () -> game.entityData[0][3] == 0);
		assertEquals(3, game.lives);
	}

	@Test
	public void clearingTheLastLevelShowsTheEnding() throws Exception {
		play(9);
		// Level 9 needs two meetings, so two coins are given up front; after the first, enemyCount
		// is 1.
		held(() -> game.coins = 2);
		moveTo(880);
		hold('2', 100);
		waitFor("first meeting", () -> game.playerState == 1);
		held(() -> game.charge = 9990);
		waitFor("met", () -> game.enemyCount == 1 && game.playerState == 0);
		// The player is placed at 448,128 on platform 3, segment 0, before the second meeting.
		held(() -> {
			game.playerX = 448;
			game.playerY = 128;
			game.platformIndex = 3;
			game.segmentIndex = 0;
		});
		moveTo(448);
		hold('2', 100);
		waitFor("second meeting", () -> game.playerState == 1);
		held(() -> game.charge = 9990);
		// The final screen is screenState 4 with finalImage set. After 200 ms, '5' returns to the
		// menu.
		waitFor("ending", () -> game.screenState == 4 && game.finalImage != null);
		Thread.sleep(200);
		hold('5', 50);
		waitFor("menu", () -> Main.gameScreen.screenState == 1);
	}
}
