/*
 * Checks the host that runs one game at a time in this JVM, starts games by class name and shows
 * its list of games while none is running. Resources and record stores are looked up for the
 * running game only, and the classes of a game that ended are set up again before the next one
 * starts. Games run on their own threads, so both tests poll with waitFor before they assert. The
 * first test runs three games in turn; the second chooses a game from the list with a key.
 */
package calrarel;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import unnamed.GameCore;
import unnamed.GameLoopCanvas;
import unnamed.GameMidlet;
import unnamed.GameScreen;
import unnamed.LevelRenderer;
import unnamed.Simpsons;

public class CalraRelTest {
	/**
	 * Polls every 20 ms for up to 500 tries, about ten seconds, then asserts one more time, so a
	 * timeout fails with what.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call().booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(what, done.call().booleanValue());
	}

	@Test
	public void gamesStartFromTheListEndBackToItAndKeepTheirResourcesAndStoresApart() throws Exception {
		Host.start();
		waitFor("the list", () -> Host.current() instanceof List);
		List list = (List) Host.current();
		assertEquals(CalraRel.GAMES.length, list.size());
		// Entry 9 on the list is unnamed.Simpsons, so the list follows the order of GAMES.
		assertEquals("unnamed.Simpsons", list.getString(9));

		FakeMIDlet simpsons = CalraRel.startGame("unnamed.Simpsons");
		assertSame(simpsons, CalraRel.runningGame());
		waitFor("its level", () -> Simpsons.game != null && Simpsons.game.level != null);
		LevelRenderer renderer = LevelRenderer.defaultRenderer;
		assertNotNull(CalraRel.getResourceAsStream(getClass(), "/Levels.bin", "test"));
		assertNull(CalraRel.listRecordStores("test"));
		GameCore.release();
		waitFor("ended by notifyDestroyed", () -> CalraRel.runningGame() == null && Host.current() instanceof List);
		simpsons.notifyDestroyed(); // a second call changes nothing
		assertNull(CalraRel.runningGame());

		CalraRel.startGame("game.GameEngine");
		// the classes of the game before were cleaned, then set up again as their initialisers do
		assertNull(Simpsons.game);
		assertNotNull(LevelRenderer.defaultRenderer);
		assertNotSame(renderer, LevelRenderer.defaultRenderer);
		// Levels.bin is found while Simpsons runs but not under GameEngine, which finds music.mid
		// instead.
		assertNull(CalraRel.getResourceAsStream(getClass(), "/Levels.bin", "test"));
		assertNotNull(CalraRel.getResourceAsStream(getClass(), "/music.mid", "test"));
		waitFor("its record store", () -> CalraRel.listRecordStores("test") != null);
		assertEquals("Raziel", CalraRel.listRecordStores("test")[0]);
		waitFor("its screen", () -> Host.current() instanceof game.GameScreen);
		game.GameScreen screen = (game.GameScreen) Host.current();
		// its own exit, the right soft key, held until the game has read it
		waitFor("ended", () -> {
			screen.keyPressed(-7);
			return CalraRel.runningGame() == null;
		});
		screen.keyReleased(-7);

		CalraRel.startGame("unnamed.Simpsons");
		waitFor("its level", () -> Simpsons.game != null && Simpsons.game.level != null);
		assertNull(CalraRel.listRecordStores("test"));
		try {
			// Raziel was made while GameEngine ran, so under Simpsons it cannot be found.
			CalraRel.openRecordStore("Raziel", false, "test");
			fail("another game's record store");
		} catch (RecordStoreNotFoundException e) {
		}
		GameCore.release();
		waitFor("ended", () -> CalraRel.runningGame() == null);
	}

	@Test
	public void aGameChosenByAKeyOpensOnItsFirstScreenWhenTheKeyIsLetGo() throws Exception {
		Host.start();
		waitFor("the list", () -> Host.current() instanceof List);
		((List) Host.current()).setSelectedIndex(8, true);
		DisplayAccess keys = MIDletBridge.getMIDletAccess(CalraRel.instance).getDisplayAccess();
		// -5 on the list starts entry 8, chosen above, and the key is held until that game's
		// canvas is shown.
		keys.keyPressed(-5); // select, on the list
		waitFor("GameMidlet's canvas", () -> Host.current() instanceof GameLoopCanvas);
		keys.keyReleased(-5);
		final CountDownLatch taken = new CountDownLatch(1);
		// Waits until the display has handled the events queued so far, the release among them,
		// before the title screen is read.
		Display.getDisplay(CalraRel.instance).callSerially(() -> taken.countDown());
		taken.await();
		Field f = GameLoopCanvas.class.getDeclaredField("gameScreen");
		f.setAccessible(true);
		GameScreen title = (GameScreen) f.get(Host.current());
		assertEquals(1, title.screenId);
		assertEquals("the title waits for its own key", 0, title.nextScreen);
		GameMidlet.exitGame();
		waitFor("ended", () -> CalraRel.runningGame() == null);
	}
}
