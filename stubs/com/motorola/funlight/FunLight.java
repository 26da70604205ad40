/*
 * Stand-in for Motorola's com.motorola.funlight API (the phone's coloured lights), which no
 * registry serves. Only the members the games call; the lights exist nowhere but here.
 */
package com.motorola.funlight;

public class FunLight {
	private static final Region[] regions = new Region[8];

	private FunLight() {
	}

	/** The light region of that number; one object per number, as on the phone. */
	public static synchronized Region getRegion(int id) {
		if (regions[id] == null)
			regions[id] = new Region();
		return regions[id];
	}
}
