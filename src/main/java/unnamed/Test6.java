/*
 * Shows a GameCanvas3 bound to this MIDlet and creates a 120 by 120 PieceBoard buffer on
 * construction. A start resets the canvas view and a pause releases its held keys.
 */
package unnamed;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class Test6 extends FakeMIDlet {

	static {
		CalraRel.classLoaded("Test6");
	}
	private FakeDisplay display = FakeDisplay.getDisplay(this);
	/**
	 * Field initializers run before the constructor body, so the canvas exists before the buffer
	 * is created.
	 */
	private GameCanvas3 gameCanvas = new GameCanvas3(this);
	
	public Test6() {
		PieceBoard.createBuffer(120, 120);
	}
	
	public void startApp() {
		display.setCurrent(gameCanvas);
		// The view is reset on every start, including resumes.
		gameCanvas.resetView();
	}
	
	public void pauseApp() {
		gameCanvas.releaseKeys();
	}
	
	public void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("Test6");
	}

	public static void staticSuperCleaningRoutine() {
	}
}
