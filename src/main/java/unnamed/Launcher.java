/*
 * Starts the game on the first startApp by building a GameScreen4 canvas, making it the current
 * display and running it on its own thread. Later startApp calls reuse that canvas. The static
 * instance lets exitGame reach the running MIDlet.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class Launcher extends FakeMIDlet {

	static {
		CalraRel.classLoaded("M");
	}
	public static GameScreen4 canvas = null;
	public static Launcher instance;
	public Launcher() {
		this.instance = this;
		// Clears any canvas left in the static field so the next startApp builds a new one.
		this.canvas = null;
	}

	public final void startApp() {
		if (canvas == null) {
			canvas = new GameScreen4( FakeDisplay.getDisplay(this) );
			// The canvas runs as a Runnable on a new thread, started only on the first startApp.
			FakeDisplay.getDisplay( this.instance ).setCurrent( canvas );
			(new Thread(canvas)).start();
		} else {
			FakeDisplay.getDisplay( this.instance ).setCurrent( canvas );
			// On a resume the canvas is shown again and its clock is reset.
			canvas.showNotify();
			canvas.resetClock();
		}
	}
	
	public final void pauseApp() {
		canvas.hideNotify();
		notifyPaused();
		return;
	}
	
	public final void destroyApp(boolean unconditional) {
		if (canvas != null) {
			// Shutdown runs only when startApp has built a canvas.
			GameScreen4.shutdown();
		} else {
			return;
		}
	}
	
	public static final void exitGame() {
		// Any exception from the destroy and notify calls is swallowed.
		try {
			instance.destroyApp(true);
			instance.notifyDestroyed();
		} catch (Exception e) {
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("M");
		canvas = null;
	}

	public static void staticSuperCleaningRoutine() {
		canvas = null;
		instance = null;
	}
}
