/*
 * Registers the class with CalraRel when loaded and, on construction, publishes itself and a new
 * GameScreen2 through static fields so the lifecycle callbacks can pass start, pause and destroy
 * on to that engine.
 */
package unnamed;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class GloftRRRA extends FakeMIDlet {
	
	static {
		CalraRel.classLoaded("GloftRRRA");
	}
	private static final long ID = -1L;
	public static GloftRRRA instance;
	public static GameScreen2 engine;
	
	public GloftRRRA() {
		// The static instance is assigned through this, so each new construction replaces the
		// published instance.
		this.instance = this;
		engine = new GameScreen2();
	}
	
	public final void startApp() {

		engine.refreshDisplay();		
	}
	
	public final void pauseApp() {
		GameScreen2.suspend();
	}
	
	public final void destroyApp(boolean unconditional) {
		GameScreen2.releaseDisplay();
		notifyDestroyed();
	}

	public static void staticClinitSuperClone() {
		// Repeats the registration done by the static initializer.
		CalraRel.classLoaded("GloftRRRA");
	}

	public static void staticSuperCleaningRoutine() {
		instance = null;
		engine = null;
	}
}
