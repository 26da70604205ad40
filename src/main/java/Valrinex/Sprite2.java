/*
 * Carries one object's state in protected fields, mostly bytes, and has no behaviour apart from
 * the CalraRel load hooks. Any code in the Valrinex package can read and write the fields
 * directly, because protected includes package access.
 */
package Valrinex;

import calrarel.CalraRel;

class Sprite2 {

	protected byte width;

	protected byte height;

	protected int health;

	protected int verticalSpeed;

	protected byte frameCount;

	protected byte blinkTimer;

	protected byte flags;

	protected byte visible;

	protected byte facing;

	protected byte delayTicks;

	protected byte kind;

	protected int energy;

	protected int timer;

	protected int index;

	protected byte limit;

	protected byte color;

	protected byte mode;

	protected byte hitPoints;

	protected byte offsetX;

	protected byte offsetY;

	protected byte jumpState;

	protected byte elapsed;

	protected byte lastState = 0;

	protected int lifeTime;

	protected int goalX;

	protected int deltaY;

	protected int rotation;

	protected int scale;

	protected int frameIndex;

	protected byte bonus;

	protected byte layer;

	protected byte cycle;

	protected byte paused = 0;

	protected byte outOfBounds;

	/**
	 * Makes width and height both equal to size and sets frameCount and visible to 1. Every field
	 * not named here starts at Java's default of 0.
	 */
	Sprite2(byte size)
	{
		this.width = size;
		this.height = size;
		this.health = 0;
		this.frameCount = 1;
		this.visible = 1;
		this.layer = 0;
	}

	static { CalraRel.classLoaded("Valrinex.a"); }
	/**
	 * Re-registers the class with CalraRel when statics are restored; it logs the same name as the
	 * static initializer.
	 */
	public static void staticClinitSuperClone() { CalraRel.classLoaded("Valrinex.a"); }
	public static void staticSuperCleaningRoutine() {}
}
