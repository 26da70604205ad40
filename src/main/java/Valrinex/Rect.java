/*
 * Holds four int edges, left, top, right and bottom, with no behaviour beyond CalraRel load hooks.
 */
package Valrinex;

import calrarel.CalraRel;

class Rect {

	protected int left;

	protected int top;

	protected int right;

	protected int bottom;

	static { CalraRel.classLoaded("Valrinex.g"); }
	public static void staticClinitSuperClone() { CalraRel.classLoaded("Valrinex.g"); }
	public static void staticSuperCleaningRoutine() {}
}
