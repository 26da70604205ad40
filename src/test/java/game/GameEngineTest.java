/*
 * Runs GameEngine on the host and drives its GameScreen with the key codes MicroEmulator's keypad
 * sends, timing everything in real time because the game loop runs on its own thread. start()
 * waits for the screen and for its fonts and hero; end() presses -7 if this test's midlet is still
 * running. The tests cover the language menu and the dialog pages, the level saved by crossing the
 * screen, pause and resume, the flags Keyboard sets, and the dialog's words read back from the
 * pixels of a drawn frame.
 */
package game;

import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

public class GameEngineTest {
	private GameEngine midlet;
	private GameScreen screen;

	/**
	 * Tries every 20 ms, up to 500 times, then asserts once more so a timeout fails with the given
	 * message.
	 */
	private static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 500 && !done.call().booleanValue(); i++)
			Thread.sleep(20);
		assertTrue(what, done.call().booleanValue());
	}

	/** A key as MicroEmulator's keypad sends it, held for a few frames. */
	private void press(int keyCode) throws Exception {
		screen.keyPressed(keyCode);
		// Held for 150 ms so that the loop reads the key while it is down; the 60 ms after the
		// release let the loop read the release too.
		Thread.sleep(150);
		screen.keyReleased(keyCode);
		Thread.sleep(60);
	}

	@Before
	public void start() throws Exception {
		Host.start();
		midlet = (GameEngine) CalraRel.startGame("game.GameEngine");
		waitFor("shown", () -> Host.current() instanceof GameScreen);
		screen = (GameScreen) Host.current();
		waitFor("language menu", () -> screen.fonts != null && screen.hero != null);
	}

	@After
	public void end() throws Exception {
		// Compared with midlet, which start() sets again on each call, so a test that has already
		// ended the game is not sent -7 a second time.
		if (CalraRel.runningGame() == midlet) {
			press(-7);
			waitFor("back to the list", () -> CalraRel.runningGame() == null);
		}
	}

	private void toPlay() throws Exception {
		// -5 leaves the language menu, then each -5 turns one dialog page until the state is no
		// longer STATE_DIALOG.
		if (screen.state == GameScreen.STATE_LANGUAGE)
			press(-5);
		while (screen.state == GameScreen.STATE_DIALOG)
			press(-5);
	}

	@Test
	public void theChosenLanguageTextsAreShownPageByPage() throws Exception {
		assertEquals(HandlerFonts.LANG_EN, screen.language);
		press(-2);
		assertEquals(HandlerFonts.LANG_DE, screen.language);
		press(-5);
		assertEquals(GameScreen.STATE_DIALOG, screen.state);
		assertEquals(GameScreen.TEXT_FIRST_DIALOG, screen.dialogText);
		waitFor("a second page", () -> screen.dialogNext > 0);
		int next = screen.dialogNext;
		press(-5);
		assertEquals(next, screen.dialogPos);
		assertEquals(GameScreen.TEXT_FIRST_DIALOG, screen.dialogText);
		toPlay();
		assertEquals(GameScreen.STATE_PLAY, screen.state);
	}

	@Test
	public void crossingTheScreenRaisesTheSavedLevelKeptAfterARestart() throws Exception {
		toPlay();
		int level = screen.level;
		screen.keyPressed(-4);
		waitFor("crossed", () -> screen.level == level + 1);
		screen.keyReleased(-4);
		// The new level is saved under RECORD_LEVEL as soon as the screen is crossed.
		assertEquals(level + 1, Recorder.getRecord(GameScreen.RECORD_LEVEL));
		press(-7);
		waitFor("ended", () -> CalraRel.runningGame() == null);
		assertTrue(Host.current() instanceof List);
		// Starts a new GameEngine, whose level can only come from the record store.
		start();
		assertEquals(level + 1, screen.level);
	}

	@Test
	public void pauseHoldsTheLoopUntilStartApp() throws Exception {
		toPlay();
		midlet.pauseApp();
		Thread.sleep(100);
		int x = screen.heroX;
		screen.keyPressed(-4);
		Thread.sleep(200);
		// heroX stays the same while paused, even with -4 held.
		assertEquals(x, screen.heroX);
		midlet.startApp();
		waitFor("walking again", () -> screen.heroX > x);
		screen.keyReleased(-4);
	}

	@Test
	public void theKeypadReachesKeyboardAsTheMotorolaCodesTranslateThem() {
		screen.keyPressed(-2);
		assertTrue(Keyboard.down);
		assertTrue(Keyboard.moved);
		screen.keyPressed(-6);
		assertTrue(Keyboard.menuLeft);
		assertTrue(Keyboard.validated);
		screen.keyReleased(-2);
		assertFalse(Keyboard.down);
		// any release clears validated, even with the left soft key still held
		assertFalse(Keyboard.validated);
		screen.keyReleased(-6);
	}

	/** The length of each word the dialog box shows, in order: the font's glyphs are solid blocks. */
	private String shownWords() {
		Image image = Image.createImage(screen.getWidth(), screen.getHeight());
		screen.draw(image.getGraphics());
		int width = image.getWidth();
		int[] row = new int[width];
		StringBuilder shown = new StringBuilder();
		boolean inText = false;
		// Moves one pixel row at a time until text is found, then one line height per step; the
		// first line with no glyph pixels ends the scan.
		for (int y = 0; y < image.getHeight(); y += inText ? screen.fonts.getHeight(0) : 1) {
			image.getRGB(row, 0, width, 0, y, width, 1);
			int run = 0;
			boolean inLine = false;
			// x runs to width, one past the last pixel, so a word that touches the right edge is
			// still counted.
			for (int x = 0; x <= width; x++) {
				// A run of pixels in 0xE0E0E0, alpha masked off, is one word, because solid glyphs
				// touch each other. The run is divided by the glyph width: 30 pixels with glyphs 6
				// wide make 5.
				if (x < width && (row[x] & 0xFFFFFF) == 0xE0E0E0)
					run++;
				else if (run > 0) {
					shown.append(run / screen.fonts.getWidth(0)).append(' ');
					run = 0;
					inLine = true;
				}
			}
			if (inText && !inLine)
				break;
			inText |= inLine;
		}
		return shown.toString();
	}

	private static String wordLengths(String page) {
		StringBuilder lengths = new StringBuilder();
		// Splits on single spaces and counts characters, punctuation included: "valley." counts 7.
		for (String word : page.split(" "))
			lengths.append(word.length()).append(' ');
		return lengths.toString();
	}

	@Test
	public void eachDialogPageShowsItsWordsFromFirstToLast() throws Exception {
		press(-5);
		assertEquals(wordLengths("Welcome to the valley. Walk east with the arrow keys."), shownWords());
		press(-5);
		assertEquals(wordLengths("Each crossing of the screen takes you up a level."), shownWords());
		press(-5);
		assertEquals(wordLengths("Your level is kept for next time. Good luck!"), shownWords());
	}
}
