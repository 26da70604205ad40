package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Reports 176x204. The host hands this canvas the E398's keypad codes (CalraRel.keyFor), which
 * the E398 itself maps to game actions; getGameAction does that here and leaves every other code
 * to the platform's mapping.
 */
public abstract class FullE398Canvas
		extends Canvas
		implements PublicKeys {

	protected FullE398Canvas()
	{
		setFullScreenMode(true);
	}

	public int getWidth()
	{
		return 176;
	}

	public int getHeight()
	{
		return 204;
	}

	public int getGameAction(int i)
	{
		switch (i) {
			default:
				return super.getGameAction(i);

			case -1: // '\uFFFF'
				return UP;

			case -6: // '\uFFFA'
				return DOWN;

			case -2: // '\uFFFE'
				return LEFT;

			case -5: // '\uFFFB'
				return RIGHT;

			case -20: // '\uFFEC'
				return FIRE;
		}
	}

	/**
	 * Only the soft keys -21 and -22 are flipped to positive; all other codes, direction keys
	 * included, pass through untouched.
	 */
	private int translateE398KeyToVxxxSoft(int i)
	{
		switch (i) {
			default:
				return i;

			case -22: // '\uFFEA'
				return 22;

			case -21: // '\uFFEB'
				return 21;
		}
	}

	public void KEYPRESSED(int i)
	{
	}

	public void KEYRELEASED(int i)
	{
	}

	public void KEYREPEATED(int i)
	{
	}

	public void __keyPressed(int i)
	{
		KEYPRESSED(translateE398KeyToVxxxSoft(i));
	}

	public void __keyRepeated(int i)
	{
		KEYREPEATED(translateE398KeyToVxxxSoft(i));
	}

	public void __keyReleased(int i)
	{
		KEYRELEASED(translateE398KeyToVxxxSoft(i));
	}

	/**
	 * Raw events are routed through CalraRel.
	 */
	public void keyPressed(int i)
	{
		CalraRel.globalKeyPressed(this, i);
	}

	public void keyRepeated(int i)
	{
		CalraRel.globalKeyRepeated(this, i);
	}

	public void keyReleased(int i)
	{
		CalraRel.globalKeyReleased(this, i);
	}

	static { CalraRel.classLoaded("com.telrivia.fullscreen.e"); }
	public static void staticClinitSuperClone() { CalraRel.classLoaded("com.telrivia.fullscreen.e"); }
	public static void staticSuperCleaningRoutine() {}
}
