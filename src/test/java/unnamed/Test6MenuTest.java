package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Test;

import calrarel.CalraRel;
import calrarel.Host;

/** Language menu, loading, title and the options menu of the game Test6 starts, driven by keys. */
public class Test6MenuTest {
	static GameCanvas3 canvas;
	static Thread loop;

	static void waitFor(String what, Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 400 && !done.call().booleanValue(); i++)
			Thread.sleep(25);
		assertTrue(what, done.call().booleanValue());
	}

	static Object get(Object o, String name) throws Exception {
		Class c = o instanceof Class ? (Class) o : o.getClass();
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o instanceof Class ? null : o);
	}

	static Object get(String name) throws Exception {
		return get(canvas, name);
	}

	static int num(String name) throws Exception {
		return ((Number) get(name)).intValue();
	}

	static boolean flag(String name) throws Exception {
		return ((Boolean) get(name)).booleanValue();
	}

	/** Holds a key for a few frames of the game's 67 ms loop; a loop that takes it clears it. */
	static void key(int code) throws Exception {
		canvas.keyPressed(code);
		Thread.sleep(250);
		canvas.keyReleased(code);
		Thread.sleep(60);
	}

	static void command(String label) throws Exception {
		canvas.commandAction(new Command(label, Command.SCREEN, 1), canvas);
		Thread.sleep(200);
	}

	/** The label of soft key 1 or 2 as TextResources set it. */
	static String softKey(int n) throws Exception {
		Command c = ((Command[]) get(TextResources.class, "softKeys"))[n - 1];
		return c == null ? null : c.getLabel();
	}

	/** Starts the game as the list does, gives the canvas its first paint and picks a language. */
	static void startGame(int language) throws Exception {
		Host.start();
		Test6 m = (Test6) CalraRel.startGame("unnamed.Test6");
		canvas = (GameCanvas3) get(m, "gameCanvas");
		canvas.paint(Image.createImage(176, 205).getGraphics());
		waitFor("game thread", () -> findLoop() != null);
		loop = findLoop();
		Thread.sleep(300);
		for (int i = 0; i < language; i++)
			key('8');
		key('5');
		waitFor("title", () -> get("logoImage") != null && !flag("firstLoad"));
		Thread.sleep(300);
	}

	static Thread findLoop() {
		for (Thread t : Thread.getAllStackTraces().keySet())
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals("unnamed.GameCanvas3") && e.getMethodName().equals("run"))
					return t;
		return null;
	}

	/** Leaves the title for the menu and moves to row n. */
	static void menuRow(int n) throws Exception {
		// the title takes keys once its stage data is loaded
		for (int i = 0; i < 30 && !get("exitLabel").equals(softKey(2)); i++)
			key('0');
		assertEquals("menu", get("exitLabel"), softKey(2));
		for (int i = 0; i < n; i++)
			key('8');
	}

	/** Ends the game by its own Exit soft key of the menu and waits for its thread. */
	static void exitGame() throws Exception {
		if (CalraRel.runningGame() instanceof Test6) {
			command((String) get("exitLabel"));
			loop.join(3000);
			assertFalse("game thread ended", loop.isAlive());
		}
	}

	@After
	public void end() throws Exception {
		exitGame();
		if (CalraRel.runningGame() != null)
			CalraRel.runningGame().notifyDestroyed();
	}

	@Test
	public void languageMenuPicksTheTextsThenLoadsToTheTitle() throws Exception {
		startGame(1);
		assertEquals(1, ((Integer) get(GameCanvas3.class, "languageIndex")).intValue());
		assertEquals("Changer", get("altLeftLabel"));
		assertEquals("Fouet", get("labelContinue"));
		// the loading bar ran through the tiles of /b.dat and the title images
		assertNotNull(PieceBoard.spriteBank0[0]);
		assertNotNull(get("backImage"));
		assertFalse("no game runs on the title", flag("ready"));
	}

	@Test
	public void stageSelectStopsAtSavedProgressKeptAfterARestart() throws Exception {
		startGame(0);
		((byte[]) get("maxLevelBuf"))[0] = 2;
		Method save = GameCanvas3.class.getDeclaredMethod("saveState");
		save.setAccessible(true);
		save.invoke(canvas);
		exitGame();
		assertTrue(Host.current() instanceof List);

		startGame(0);
		assertEquals(2, ((byte[]) get("maxLevelBuf"))[0]);
		menuRow(1);
		key('6');
		key('6');
		assertEquals(2, num("level"));
		key('6');
		assertEquals("wraps after the saved stage", 0, num("level"));
		key('4');
		assertEquals(2, num("level"));
	}

	@Test
	public void modeAndDifficultyToggle() throws Exception {
		startGame(0);
		menuRow(2);
		key('6');
		assertEquals(1, num("delay2"));
		key('8');
		key('4');
		assertEquals(1, num("fadeLevel2"));
		key('4');
		assertEquals(0, num("fadeLevel2"));
	}

	@Test
	public void instructionsAndObjectivePages() throws Exception {
		startGame(0);
		menuRow(4);
		key('5');
		assertEquals("Back", softKey(2));
		command("Back");
		assertEquals("Exit", softKey(2));
		key('8');
		key('5');
		assertTrue("objective shown", flag("dirty"));
		assertEquals("Next", softKey(1));
		command("Next");
		assertTrue("second page", flag("initialized"));
		command("Next");
		assertFalse("back in the menu", flag("dirty"));
		assertEquals("Exit", softKey(2));
	}

	@Test
	public void exitReturnsToTheList() throws Exception {
		startGame(0);
		menuRow(0);
		exitGame();
		assertNull(CalraRel.runningGame());
		assertTrue(Host.current() instanceof List);
	}

	/** A turned or mirrored tile across both wrap edges of the board shows what it shows drawn whole. */
	@Test
	public void turnedTilesWrapAcrossTheBoardEdgesWhole() throws Exception {
		Host.start();
		new PieceBoard(0, 0);
		int[] rgb = new int[12 * 12];
		for (int i = 0; i < rgb.length; i++)
			rgb[i] = 0xFF000000 | (i + 1) * 997;
		Image saved = PieceBoard.spriteBank0[1];
		PieceBoard.spriteBank0[1] = Image.createRGBImage(rgb, 12, 12, false);
		try {
			// rotations 0..3, unflipped and flipped, give all eight transforms
			for (int t = 0; t < 8; t++) {
				short cell = PieceBoard.packCell(0, false, t & 3, t >= 4, false, 1);
				PieceBoard.resetScrollOffset();
				PieceBoard.drawPiece(cell, (short) 0, (short) 0);
				int[] whole = new int[12 * 12];
				PieceBoard.backBuffer.getRGB(whole, 0, 12, 0, 0, 12, 12);
				PieceBoard.scrollOffsetX = PieceBoard.scrollOffsetY = -5;
				PieceBoard.drawPiece(cell, (short) 0, (short) 0);
				int[] ring = new int[204 * 204];
				PieceBoard.backBuffer.getRGB(ring, 0, 204, 0, 0, 204, 204);
				for (int y = 0; y < 12; y++)
					for (int x = 0; x < 12; x++)
						assertEquals("transform of cell " + t + " at " + x + "," + y, whole[y * 12 + x],
								ring[(199 + y) % 204 * 204 + (199 + x) % 204]);
			}
		} finally {
			PieceBoard.spriteBank0[1] = saved;
			PieceBoard.resetScrollOffset();
		}
	}
}
