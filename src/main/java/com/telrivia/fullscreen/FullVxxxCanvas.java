/*
 * A full-screen Canvas base with a fixed 176x205 size whose key handling matches FullCn. CalraRel
 * receives raw events and calls the __key methods. Those methods make the listed negative codes
 * positive before passing them to the empty KEYPRESSED, KEYREPEATED and KEYRELEASED hooks.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public abstract class FullVxxxCanvas
		extends Canvas
		implements PublicKeys {

	protected FullVxxxCanvas()
	{
		// Full-screen mode is requested once, at construction; getWidth and getHeight still return
		// the fixed size whatever the real screen is.
		setFullScreenMode(true);
	}

	public int getWidth()
	{
		return 176;
	}

	public int getHeight()
	{
		return 205;
	}

	public int getGameAction(int i)
	{
		// Case order does not matter in a Java switch. Default handles every code not listed by
		// asking the platform, and returns 0 if that call throws.
		switch (i) {
			default:
				try {
					return super.getGameAction(i);
				} catch (Exception e) {
					return 0;
				}

			case -1: // '\uFFFF'
			case 1: // '\001'
			case KEY_NUM2:
				return UP;

			case -2: // '\uFFFE'
			case 2: // '\002'
			case KEY_NUM4:
				return LEFT;

			case -5: // '\uFFFB'
			case 5: // '\005'
			case KEY_NUM6:
				return RIGHT;

			case -6: // '\uFFFA'
			case 6: // '\006'
			case KEY_NUM8:
				return DOWN;

			case -20: // '\uFFEC'
			case 20: // '\024'
			case KEY_NUM5:
				return FIRE;

			case -21: // '\uFFEB'
			case 21: // '\025'
				return 0;

			case -22: // '\uFFEA'
			case 22: // '\026'
				return 0;
		}
	}

	private int translateMotoKeyToVxxxFull(int i)
	{
		// Flips seven negative codes to positive. For example, -1 becomes 1, and getGameAction
		// maps both to UP; other codes pass through unchanged.
		switch (i) {
			default:
				return i;

			case -22: // '\uFFEA'
				return 22;

			case -21: // '\uFFEB'
				return 21;

			case -20: // '\uFFEC'
				return 20;

			case -6: // '\uFFFA'
				return 6;

			case -5: // '\uFFFB'
				return 5;

			case -2: // '\uFFFE'
				return 2;

			case -1: // '\uFFFF'
				return 1;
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
		KEYPRESSED(translateMotoKeyToVxxxFull(i));
	}

	public void __keyRepeated(int i)
	{
		KEYREPEATED(translateMotoKeyToVxxxFull(i));
	}

	public void __keyReleased(int i)
	{
		KEYRELEASED(translateMotoKeyToVxxxFull(i));
	}

	/**
	 * Delegated to CalraRel, which dispatches to the __key methods.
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

	static { CalraRel.classLoaded("com.telrivia.fullscreen.d"); }
	public static void staticClinitSuperClone() { CalraRel.classLoaded("com.telrivia.fullscreen.d"); }
	public static void staticSuperCleaningRoutine() {}
}
