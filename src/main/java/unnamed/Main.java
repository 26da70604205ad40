/*
 * Sets up the whole app in the constructor: it loads the UI strings from a resource, then creates
 * the display, the game canvas, the menu, the game scene and the music player and keeps them in
 * static fields for other code to reach. startApp only shows the canvas, and destroyApp clears the
 * loop threads and stops the music.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class Main extends FakeMIDlet {
	
	static {
		CalraRel.classLoaded("Main");
	}
	public static Main instance;
	
	public static FakeDisplay display;
	
	public static GameCanvas gameScreen;
	public static MenuScreen menuScreen;
	
	public static GameScene2 gameScene;
	public static MusicPlayer2 musicPlayer;
	
	public static String[] strings = null;
	
	public Main() {
		instance = this;
		
		// Holds one entry per line of /text/lang.txt, up to 73 lines.
		strings = new String[73];
		try {
			InputStream in = CalraRel.getResourceAsStream(this.getClass(), "/text/lang.txt", "Main");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			int b;
			int index = 0;
			// Bytes build up until a newline ends a line, and each line is then decoded as UTF-8
			// as a whole. Carriage returns are dropped, so CRLF files give the same strings.
			while ((b = in.read()) != -1) {
				// Once 73 lines are stored this test fails, the newline falls through into the
				// buffer and the later text is never stored.
				if ((byte)b == '\n' && index < strings.length) {
					strings[index] = new String(bos.toByteArray(), "UTF-8");
					index++;
					bos = new ByteArrayOutputStream();
				} else if ((byte)b != '\r') {
					bos.write((byte)b);
				}
			}
			// Stores a last line that has no trailing newline.
			if (index < strings.length) {
				strings[index] = new String(bos.toByteArray(), "UTF-8");
			}
			in.close();
		} catch (Exception e) {
			// On a read failure the error is printed and all entries not yet filled stay null.
			CalraRel.out.println(e);
		}
		
		display = FakeDisplay.getDisplay(this);
		gameScreen = new GameCanvas();
		gameScreen.setFullScreenMode(true);
		gameScreen.screenState = 1;
		menuScreen = new MenuScreen();
		
		gameScene = new GameScene2();
		musicPlayer = new MusicPlayer2();
	}
	
	public void startApp() {
		display.setCurrent(gameScreen);
	}
	
	public void pauseApp() {
	}
	
	public final void exit() {
		destroyApp(false);
		notifyDestroyed();
	}
	
	public void destroyApp(boolean unconditional) {
		// The menu and game loops run only while their thread fields hold them.
		menuScreen.thread = null;
		gameScene.loopThread = null;
		musicPlayer.stopMusic();
		FakeDisplay.getDisplay(this).setCurrent(null);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("Main");
		strings = null;
	}

	public static void staticSuperCleaningRoutine() {
		instance = null;
		display = null;
		gameScreen = null;
		menuScreen = null;
		gameScene = null;
		musicPlayer = null;
		strings = null;
	}
}
