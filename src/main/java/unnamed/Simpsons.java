/*
 * Runs the game on a background thread started by the first startApp; later startApp calls resume
 * it instead. The thread builds the GameCore, initialises it, opens scene 17 and enters the game
 * loop.
 */
package unnamed;

import javax.microedition.midlet.MIDletStateChangeException;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class Simpsons extends FakeMIDlet implements Runnable {

	static {
		CalraRel.classLoaded("Simpsons");
	}
	public static GameCore game;
	private static boolean started;

	public final void startApp() throws MIDletStateChangeException {
		// The static started flag tells a resume apart from a first launch, so only one game
		// thread is started.
		if (started) {
			game.resume();
		} else {
			started = true;
			(new Thread(this)).start();
		}
	}
	
	public final void pauseApp() {
		game.pauseGame();
	}
	
	public final void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		GameCore.release();
	}
	
	public final void run() {
		try {
			game = new GameCore(this);
			game.init();
			game.startScene(17, null);
			game.runGame();
		} catch (Exception e) {
			return;
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("Simpsons");
	}

	public static void staticSuperCleaningRoutine() {
		game = null;
		// Resetting started lets the next startApp launch a new game thread.
		started = false;
	}
}
