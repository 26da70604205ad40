/*
 * Checks the obstacles of levels 3 to 5 of Main's game. Each test starts a level with
 * MainPlayTest.play, places the player with moveTo or with a field write passed to
 * MainMenuTest.held, and sends keys to Main.gameScreen. It then polls fields of Main.gameScene
 * with waitFor until the expected state shows. The game is started again before every test and
 * exited once after the class.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.MainMenuTest.held;
import static unnamed.MainMenuTest.waitFor;
import static unnamed.MainPlayTest.hold;
import static unnamed.MainPlayTest.moveTo;
import static unnamed.MainPlayTest.play;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;

/** Obstacles in the levels of the game of Main, driven by keys through the GameCanvas that Main creates. */
public class MainObstacleTest {
	private GameScene2 game;

	@Before
	public void start() throws Exception {
		MainMenuTest.startGame();
		game = Main.gameScene;
	}

	@AfterClass
	public static void end() throws Exception {
		MainMenuTest.exitGame();
	}

	@Test
	public void theBarrierOpensOnlyWithTheKey() throws Exception {
		play(3);
		moveTo(250);
		hold('6', 1000);
		// Without the key, a second of walking right from x 250 leaves the player short of x 320.
		assertTrue("held back", game.playerX < 320);
		moveTo(160);
		// Walking back to x 160 picks up the key, which sets collected[0]; pressing right then
		// spends it and clears the flag.
		waitFor("key", () -> game.collected[0]);
		Main.gameScreen.keyPressed('6');
		waitFor("key used", () -> !game.collected[0]);
		waitFor("barrier gone", () -> game.effect[0] == 25);
		// Being pushed back drops the key held, so it is pressed again.
		Main.gameScreen.keyPressed('6');
		waitFor("through", () -> game.playerX > 360);
		Main.gameScreen.keyReleased('6');
	}

	@Test
	public void theMovingBoxCarriesToTheLedge() throws Exception {
		play(4);
		moveTo(256);
		// This takes up to eight tries and stops early once playerState is 5. Each try waits until
		// the box's entityData reads 30 and a positive fourth value, presses '2' for 100 ms, then
		// gives it 1200 ms.
		for (int i = 0; i < 8 && game.playerState != 5; i++) {
			waitFor("box going down", () -> game.entityData[0][2] == 30 && game.entityData[0][3] > 0);
			hold('2', 100);
			Thread.sleep(1200);
		}
		assertEquals("riding", 5, game.playerState);
		waitFor("box up", () -> game.entityData[0][2] <= 2);
		Main.gameScreen.keyPressed('6');
		waitFor("on the ledge", () -> game.onPlatform && game.platformIndex == 1);
		Main.gameScreen.keyReleased('6');
		assertEquals(80, game.playerY);
	}

	@Test
	public void aFallingHazardCostsALife() throws Exception {
		play(5);
		held(() -> game.playerX = 244);
		waitFor("caught", () -> game.caught);
		// play set lives to 3, so one catch leaves 2.
		waitFor("a life lost", () -> game.lives == 2);
	}

	@Test
	public void losingWithNoLivesLeftEndsTheGame() throws Exception {
		play(5);
		held(() -> {
			// With lives already at 0, the same catch as in the test above leads to screenState 3
			// instead of a lost life.
			game.lives = 0;
			game.playerX = 244;
		});
		waitFor("game over", () -> game.screenState == 3);
		waitFor("menu", () -> Main.gameScreen.screenState == 1);
		assertEquals("no Continue", 1, Main.menuScreen.selectedIndex);
	}
}
