/*
 * A full-screen Canvas base that reports 176x204 and turns incoming key codes into the small
 * negative codes its own getGameAction understands. Key events are routed through CalraRel to the
 * __key methods, which translate each code and call the empty KEY hooks.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public abstract class FullNokiaCanvas
		extends Canvas
		implements PublicKeys {

	protected FullNokiaCanvas()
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
		// Unlike the other bases, this one returns 0 for an unknown code instead of using the
		// platform mapping.
		switch (i) {
			default:
				return 0;

			case -4: // fffffffc
			case KEY_NUM6:
				return RIGHT;

			case -1: // ffffffff
			case KEY_NUM2:
				return UP;

			case -5: // fffffffb
			case KEY_NUM5:
				return FIRE;

			case -2: // fffffffe
			case KEY_NUM8:
				return DOWN;

			case -3: // fffffffd
			case KEY_NUM4:
				return LEFT;
		}
	}

	private int translateMotoKeyToNokiaFull(int i)
	{
		// Both signs of each code map to one negative code. For example, 6 or -6 becomes -2, which
		// getGameAction turns into DOWN, and 20 becomes -5, which is FIRE. ±21 and ±22 become -6
		// and -7, which have no action.
		switch (i) {
			default:
				return i;

			case 22: // '\026'
			case -22: // '\uFFEA'
				return -7;

			case 21: // '\025'
			case -21: // '\uFFEB'
				return -6;

			case 20: // '\024'
			case -20: // '\uFFEC'
				return -5;

			case 6: // '\006'
			case -6: // '\uFFFA'
				return -2;

			case 5: // '\005'
			case -5: // '\uFFFB'
				return -4;

			case 2: // '\002'
			case -2: // '\uFFFE'
				return -3;

			case 1: // '\001'
			case -1: // '\uFFFF'
				return -1;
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
		KEYPRESSED(translateMotoKeyToNokiaFull(i));
	}

	public void __keyRepeated(int i)
	{
		KEYREPEATED(translateMotoKeyToNokiaFull(i));
	}

	public void __keyReleased(int i)
	{
		KEYRELEASED(translateMotoKeyToNokiaFull(i));
	}

	/**
	 * Raw events go through CalraRel, which then calls the __key methods.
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

	static { CalraRel.classLoaded("com.telrivia.fullscreen.c"); }
	public static void staticClinitSuperClone() { CalraRel.classLoaded("com.telrivia.fullscreen.c"); }
	public static void staticSuperCleaningRoutine() {}
}
