/*
 * Tests of GloftRRRA's menus, driven frame by frame through the base class: the sound prompt and
 * splash, the new-game path through difficulty, the options saved to the record store, help and
 * credits, the more-games pages and the exit confirmation. Items are chosen by their id in
 * currentMenu rather than by position, so choose steps the cursor down until that id is under it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

import calrarel.CalraRel;

public class GloftRRRAMenuTest extends GloftRRRABaseTest {
	@Test
	public void soundPromptThenSplashThenMainMenu() {
		// UP moves the cursor from No to Yes; FIRE then turns music on and shows the splash
		// (screen 4), which RIGHT leaves for the main menu.
		assertEquals("the cursor starts on No", 37, GameScreen2.currentMenu[GameScreen2.menuCursor]);
		press(UP);
		press(FIRE);
		assertTrue(GameScreen2.musicEnabled);
		assertEquals(4, GameScreen2.screenId);
		press(RIGHT);
		assertEquals(MENU, GameScreen2.screenId);
		assertEquals(0, GameScreen2.menuId);
	}

	@Test
	public void newGameTakesDifficultyThenLevel() {
		toMainMenu();
		newGame(41);
		// Difficulty item 41 sets difficulty 2; the play tests use 39 and 40.
		assertEquals(2, GameScreen2.difficulty);
		assertEquals(0, GameScreen2.levelIndex);
		assertTrue(GameObject.focusObject.slot == 10000);
	}

	@Test
	public void optionsAreSaved() throws Exception {
		toMainMenu();
		choose(2);
		frames(5, MENU, 2);
		boolean music = GameScreen2.musicEnabled;
		// Item 18 toggles music; DOWN moves to the next entry, whose FIRE toggles vibration.
		choose(18);
		press(DOWN);
		boolean vibrate = GameScreen2.vibrateEnabled;
		press(FIRE);
		assertEquals(!music, GameScreen2.musicEnabled);
		assertEquals(!vibrate, GameScreen2.vibrateEnabled);
		RecordStore store = CalraRel.openRecordStore("R4", false, "test");
		byte[] record = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
		store.closeRecordStore();
		// Byte 0 of store R4's record holds music and byte 1 vibration, each 1 when on.
		assertEquals(!music ? 1 : 0, record[0]);
		assertEquals(!vibrate ? 1 : 0, record[1]);
		press(SOFT_LEFT);
		assertEquals(0, GameScreen2.menuId);
	}

	@Test
	public void helpAndCreditsGoBack() {
		toMainMenu();
		choose(4);
		frames(5, MENU, 13);
		press(SOFT_LEFT);
		frames(5, MENU, 0);
		choose(5);
		frames(5, CREDITS, -1);
		// Each painted frame lowers scrollPos while the credits are shown.
		int scroll = GameScreen2.scrollPos;
		frame();
		assertTrue("the credits scroll", GameScreen2.scrollPos < scroll);
		press(SOFT_LEFT);
		frames(5, MENU, 0);
	}

	@Test
	public void moreGamesShowsTheLinks() {
		toMainMenu();
		choose(86);
		frames(5, PRE_END, -1);
		assertEquals(0, GameScreen2.endingPage);
		assertEquals("http://example.com/games/first", GameScreen2.appUrls[0]);
		for (int i = 0; i < 3; i++) {
			press(RIGHT);
		}
		// Three RIGHTs page from page 0 to page 3; one DOWN there puts the cursor on link 2, and
		// FIRE on it sets completed.
		assertEquals("the store page", 3, GameScreen2.endingPage);
		assertEquals("all four store links", 5, GameScreen2.endingLinks);
		press(DOWN);
		assertEquals(2, GameScreen2.selectedLink);
		press(FIRE);
		assertTrue(GameScreen2.completed);
		press(SOFT_LEFT);
		frames(5, MENU, 0);
	}

	@Test
	public void exitEndsTheGame() throws Exception {
		toMainMenu();
		choose(6);
		// Exit asks for confirmation in menu 4: the left soft key answers No, the right soft key
		// Yes, which ends the game so runningGame turns null.
		frames(5, MENU, 4);
		press(SOFT_LEFT);
		assertEquals("No goes back", 0, GameScreen2.menuId);
		choose(6);
		press(SOFT_RIGHT);
		for (int i = 0; i < 100 && CalraRel.runningGame() == midlet; i++) {
			Thread.sleep(20);
		}
		assertNull(CalraRel.runningGame());
		assertFalse(midlet == CalraRel.runningGame());
	}
}
