package Valrinex;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class ww_Main
		extends FakeMIDlet
		implements CommandListener {

	FakeDisplay display;     //Our display

	public static b gameScreen = null;

	//Commands
	private Command pauseCommand;

	//The (main) internal game screen states
	public static int stateIdle = 0;
	public static int statePlaying = 1;
	public static int stateGameOver = 99;

	static { CalraRel.classLoaded("Valrinex.ww_Main"); }
	/**
	 * The screen is created in the playing mode with screenState 13 before startApp attaches any
	 * commands.
	 */
	public ww_Main() {

		// Init Commands
		pauseCommand = new Command("Pause", Command.BACK, 2);

		display = FakeDisplay.getDisplay(this);
		gameScreen = new b(this);    //Create our game canvas

		gameScreen.screenState = 13;
		gameScreen.mode = ww_Main.statePlaying;
	}

	/**
	 * startApp()
	 */
	public void startApp() {
		gameScreen.addCommand(pauseCommand);
		gameScreen.setCommandListener(this);

		display.setCurrent(gameScreen);
	}

	public void pauseApp() {
	}

	/**
	 * destroyApp()
	 *
	 * @param unconditional
	 */
	public void destroyApp(boolean unconditional) {
		display.setCurrent(null);
		gameScreen.stopTimer();
		notifyDestroyed();
	}

	/**
	 * [Interface] commandAction()
	 * <p/>
	 * Handles the pause command for the game screen.
	 *
	 * @param c
	 * @param s
	 */
	public void commandAction(Command c, Displayable s) {
		// CalraRel gets the first chance to handle the command; if it consumes it, nothing else
		// runs.
		if (CalraRel.previewCommandAction(this, c, s)) return;
		if (c == pauseCommand) {
			// Pause only resumes play when the game is not already playing; the command never
			// pauses a running game.
			if (gameScreen.mode != ww_Main.statePlaying)
			{
				gameScreen.mode = ww_Main.statePlaying;
				gameScreen.screenState = 1;
			}
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("Valrinex.ww_Main");
		stateIdle = 0;
		statePlaying = 1;
		stateGameOver = 99;
	}

	/**
	 * statePlaying and stateIdle both become 0 here, so mode checks cannot tell them apart until
	 * staticClinitSuperClone runs again.
	 */
	public static void staticSuperCleaningRoutine() {
		gameScreen = null;
		stateIdle = 0;
		statePlaying = 0;
		stateGameOver = 0;
	}

}
