/*
 * A full-screen canvas that runs its own frame thread, which repaints, waits frameDelay
 * milliseconds, and stops once the midlet shows another screen. Each paint lets the active screen
 * or level update; a nonzero result swaps it for a new one (3 builds a GameLevel, anything else a
 * GameScreen), and zero draws it. Key events go to whichever is active.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class GameLoopCanvas extends com.telrivia.fullscreen.FullVxxxCanvas implements Runnable{
	// Delay between frames, in milliseconds
	private static int frameDelay;

	static {
		CalraRel.classLoaded("y");
		frameDelay = 25;
	}

	public GameLoopCanvas(int newLevel) {
		// Both gameScreen and gameLevel start null, so the first paint uses this code to build the
		// first screen or level.
		nextScreen = newLevel;
		// Start the thread
		currentThread = new Thread(this);
		currentThread.start();
	}

	protected final void hideNotify() {
		// Pause the game
		GameMidlet.paused = true;
	}

	private GameScreen gameScreen = null;
	private GameLevel gameLevel = null;

	private int nextScreen;

	protected final void paint(Graphics g) {
		try {
			if (gameScreen != null) nextScreen = gameScreen.update();
			if (gameLevel != null) nextScreen = gameLevel.update();

			// Both are cleared and collected before the next is built, so only one is ever set
			// afterwards.
			if (nextScreen != 0) {
				Z.clearCache();
				gameLevel = null;
				gameScreen = null;
				GameMidlet.collectGarbage();
				if (nextScreen == 3) {
					gameLevel = new GameLevel();
				} else {
					gameScreen = new GameScreen(nextScreen);
				}
			} else {
				// Nothing is drawn on a switching frame; drawing resumes next frame.
				if (gameScreen == null) {
					// Render the game level
					gameLevel.render(g);
					gameLevel.tick++;
				} else {
					// Render the current screen
					gameScreen.paint(g);
					gameScreen.frame++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void KEYPRESSED(int keyCode) {

		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameScreen == null) {
			gameLevel.onKeyPressed(keyCode, action);
		} else {
			gameScreen.keyPressed(keyCode, action);
		}
	}

	public final void KEYRELEASED(int keyCode) {
		int action = 0;
		try {
			action = this.getGameAction(keyCode);
		} catch (Exception e) {
		}
		if (gameScreen == null) {
			gameLevel.onKeyReleased(keyCode, action);
		} else {
			gameScreen.keyReleased(keyCode, action);
		}
	}

	private volatile Thread currentThread = null;

	public final void run() {
		Thread t = Thread.currentThread();

		try {
			// Clearing currentThread ends the loop after the current frame.
			while (t == currentThread) {

				repaint();
				serviceRepaints();

				synchronized (this) {
					this.wait(frameDelay);
				}
				// The game's exit drops its screen, and the loop ends with it.
				if (GameMidlet.currentScreen != this) {
					currentThread = null;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Repeats the static initializer, restoring frameDelay to 25.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("y");
		frameDelay = 25;
	}

	public static void staticSuperCleaningRoutine() {
		frameDelay = 0;
	}
}
