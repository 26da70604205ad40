/*
 * A Canvas base that reports a fixed 176x205 size but, unlike its sibling canvases, never requests
 * full-screen mode. Key events go through CalraRel to the __key methods, which make the known
 * negative codes positive and hand them to the empty KEY hooks for a subclass to override.
 */
package com.telrivia.fullscreen;

import javax.microedition.lcdui.Canvas;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public abstract class FullVxxxBaseCanvas
		extends Canvas
		implements PublicKeys {

	/**
	 * Leaves the Canvas screen mode as the platform sets it.
	 */
	protected FullVxxxBaseCanvas()
	{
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
		// Each direction accepts a negative code, its positive twin and a keypad digit, so
		// translated and untranslated codes agree. ±21 and ±22 give no action, and a platform
		// exception on an unknown code becomes 0.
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
		// For example, -5 becomes 5, and both map to RIGHT; unlisted codes are returned as they
		// are.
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
	 * Delegated to CalraRel rather than handled directly.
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

	static { CalraRel.classLoaded("com.telrivia.fullscreen.b"); }
	public static void staticClinitSuperClone() { CalraRel.classLoaded("com.telrivia.fullscreen.b"); }
	public static void staticSuperCleaningRoutine() {}
}
