/*
 * Serves as a full-screen base canvas that funnels key input through one code translation before
 * handing it to subclasses. The constructor turns on full-screen mode. Each raw keyPressed,
 * keyReleased and keyRepeated call is translated by translateMotoKeyToNokiaFull and then passed to
 * the matching upper-case hook, which subclasses override. getGameAction maps the translated codes
 * and digit keys to game actions, and the reported screen size is fixed at 176 by 204.
 */
package com.telrivia.fullscreen.game;

import javax.microedition.lcdui.game.GameCanvas;

import calrarel.CalraRel;

public abstract class GAMECANVAS extends GameCanvas
{
	static
	{
		CalraRel.classLoaded("com.telrivia.fullscreen.game.GAMECANVAS");
	}
	public GAMECANVAS(boolean supress)
	{
		super(supress);
		setFullScreenMode(true);
	}
	/**
	 * A positive code and its negative partner map to the same result, so 21 and -21 both give -6;
	 * any code not listed, such as 7, is returned unchanged.
	 */
	private int translateMotoKeyToNokiaFull(int code)
	{
		// Maps Motorola key codes to the Nokia key codes used by the game
		switch (code)
		{
			case -22:
			case 22:
				return -7;
			case -21:
			case 21:
				return -6;
			case -20:
			case 20:
				return -5;
			case -6:
			case 6:
				return -2;
			case -5:
			case 5:
				return -4;
			case -2:
			case 2:
				return -3;
			case -1:
			case 1:
				return -1;
		}
		return code;
	}
	public void KEYPRESSED(int keyCode)
	{}
	public void keyPressed(int keyCode)
	{
		KEYPRESSED(translateMotoKeyToNokiaFull(keyCode));
	}
	public void KEYRELEASED(int keyCode)
	{}
	public void keyReleased(int keyCode)
	{
		KEYRELEASED(translateMotoKeyToNokiaFull(keyCode));
	}
	public void KEYREPEATED(int keyCode)
	{}
	public void keyRepeated(int keyCode)
	{
		KEYREPEATED(translateMotoKeyToNokiaFull(keyCode));
	}
	/**
	 * Replaces the platform mapping with a fixed table: for example -4 or '6' (54) gives RIGHT,
	 * and any other code gives 0.
	 */
	public int getGameAction(int keyCode)
	{
		int gameAction = 0;
		switch (keyCode)
		{
			case -4:
			case 54:
				gameAction = RIGHT;
				break;
			case -2:
			case 56:
				gameAction = DOWN;
				break;
			case 53:
			case -5:
				gameAction = FIRE;
				break;
			case -1:
			case 50:
				gameAction = UP;
				break;
			case 52:
			case -3:
				gameAction = LEFT;
				break;
			default:
				gameAction = 0;
		}
		return gameAction;
	}
	/**
	 * Fixed dimensions are returned whatever the real display reports.
	 */
	public int getWidth()
	{
		return 176;
	}
	public int getHeight()
	{
		return 204;
	}
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("com.telrivia.fullscreen.game.GAMECANVAS");
	}
	public static void staticSuperCleaningRoutine()
	{}
}
