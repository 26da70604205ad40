/*
 * Holds global key state as static flags, set by KEYPRESSED and cleared by KEYRELEASED. The
 * expected codes are -1 to -7, the same values produced by GAMECANVAS's key translation, plus the
 * digit characters. Game code polls the flags, and reset clears everything at once.
 */
package game;

import calrarel.CalraRel;

public class Keyboard {
	static {
		CalraRel.classLoaded("game.Keyboard");
	}
	/**
	 * Each code appears twice and is checked as pairs 2k and 2k+1: -1 up, -2 down, -3 left, -4
	 * right, -5 middle, -6 menuLeft, -7 menuRight.
	 */
	private static int keyCodes[] = { -1,-1,-2,-2,-3,-3,-4,-4,-5,-5,-6,-6,-7,-7};
	public static boolean up        = false;
	public static boolean left 		= false;
	public static boolean right 	= false;
	public static boolean down 		= false;
	public static boolean middle 	= false;
	public static boolean menuLeft  = false;
	public static boolean menuRight = false;
	public static boolean pressed 	= false;
	public static boolean moved 	= false;
	public static boolean validated = false;
	/**
	 * Digit keys '0' to '9' (48 to 57) store 0 to 9; -1 means no digit is held.
	 */
	public static int nbrPress 		= -1;
	public static void KEYPRESSED(int key)
	{
		if (key == keyCodes[12] || key == keyCodes[13] )
			menuRight = true;
		if (key == keyCodes[10] || key == keyCodes[11])
		{
			menuLeft = true;
			// Both the menuLeft and middle keys set validated.
			validated = true;
		}
		if (key == keyCodes[8] || key == keyCodes[9])
		{
			middle = true;
			validated = true;
		}
		if (key == keyCodes[0] || key == keyCodes[1])
		{
			up = true;
			moved = true;
		}
		if (key == keyCodes[4] || key == keyCodes[5])
		{
			left = true;
			moved = true;
		}
		if (key == keyCodes[6] || key == keyCodes[7])
		{
			right = true;
			moved = true;
		}
		if (key == keyCodes[2] || key == keyCodes[3])
		{
			down = true;
			moved = true;
		}
		if (key >= '0' && key <= '9')
			nbrPress =	key - '0';
		pressed = true;
	}

	public static void KEYRELEASED(int key)
	{
		if (key == keyCodes[10] || key == keyCodes[11])
			menuLeft = false;
		if (key == keyCodes[12] || key == keyCodes[13] )
			menuRight = false;
		if (key == keyCodes[0] || key == keyCodes[1])
			up = false;
		if (key == keyCodes[4] || key == keyCodes[5])
			left = false;
		if (key == keyCodes[6] || key == keyCodes[7])
			right = false;
		if (key == keyCodes[2] || key == keyCodes[3])
			down = false;
		if (key == keyCodes[8] || key == keyCodes[9])
			middle = false;
		if (key >= '0' && key <= '9')
			nbrPress =	-1;
		// Releasing any key clears pressed, moved and validated, even while another key is still
		// down.
		pressed = false;
		moved = false;
		validated = false;
	}
	public static void reset()
	{
		up = false;
		left = false;
		right = false;
		down = false;
		middle = false;
		menuLeft = false;
		menuRight = false;
		pressed = false;
		moved = false;
		validated = false;
		nbrPress = -1;
	}
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("game.Keyboard");
		// The key table and every flag are reset to their initial values.
		keyCodes = new int[] { -1,-1,-2,-2,-3,-3,-4,-4,-5,-5,-6,-6,-7,-7};
		up = false;
		left = false;
		right = false;
		down = false;
		middle = false;
		menuLeft = false;
		menuRight = false;
		pressed = false;
		moved = false;
		validated = false;
		nbrPress = -1;
	}
	public static void staticSuperCleaningRoutine()
	{
		down = false;
		left = false;
		menuLeft = false;
		menuRight = false;
		middle = false;
		moved = false;
		// Unlike reset, nbrPress is left at 0, so it reads as digit 0 until reset or a digit
		// release sets it back to -1.
		nbrPress = 0;
		pressed = false;
		right = false;
		up = false;
		validated = false;
	}
}
