/*
 * Stand-in for Motorola's com.motorola.funlight.Region (one coloured light of the phone), which no
 * registry serves. Only the members the games call: it keeps the colour it is given.
 */
package com.motorola.funlight;

public class Region {
	private int color;

	Region() {
	}

	/** Takes the light for this application; the stand-in always grants it. */
	public int getControl() {
		return 0;
	}

	/** Sets the light's colour, 0xRRGGBB. */
	public int setColor(int color) {
		this.color = color;
		return 0;
	}
}
