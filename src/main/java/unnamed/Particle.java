package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/*
 * A spark of the fireworks shown when a level is finished. Positions and speeds are in quarter
 * pixels of the screen; every spark draws the current frame of the shared effect object, in the
 * palette of its colour.
 */
public final class Particle {
	public static GameObject effectObj;
	public static Particle[] particles;
	// Calls since the last spark was spawned.
	public static int spawnTimer;

	public boolean idle;
	// The palette of the spark in the effect sheet.
	private final int colour;
	private int x;
	private int y;
	private int vx;
	private int vy;
	// Ticks left to live.
	private int life;

	static {
		CalraRel.classLoaded("bk");
	}

	public Particle(int colour) {
		this.colour = colour;
		idle = true;
	}

	// A random number from 0 to n - 1.
	public static int random(int n) {
		// Shifting right by one clears the sign bit, so the remainder is never negative. n must be
		// above zero.
		return (GameScreen2.random.nextInt() >>> 1) % n;
	}

	// A big spark flies faster and lives longer.
	public final void spawn(int px, int py, boolean big) {
		x = px;
		y = py;
		// A big spark gets vx from -20 to 20 and a small one from -12 to 12. Both start with vy at
		// zero or upward.
		vx = random(big ? 41 : 25) - (big ? 20 : 12);
		vy = -random(big ? 24 : 12);
		life = big ? 16 : 10;
		idle = false;
	}

	public final void update() {
		if (idle) {
			return;
		}
		x += vx;
		y += vy;
		// Gravity adds one pixel per tick to the downward speed.
		vy += 4;
		if (--life <= 0) {
			idle = true;
		}
	}

	public final void draw(Graphics g) {
		if (idle || effectObj.sprite == null) {
			return;
		}
		// The sprite is shared by all sparks, so the palette must be set before every draw.
		effectObj.sprite.paletteIndex = colour;
		// Shifting right by 2 turns quarter pixels into pixels, rounding down also below zero.
		effectObj.sprite.drawGroupFrame(g, effectObj.anim, effectObj.frame, x >> 2, y >> 2, 0, 0, 0);
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bk");
	}

	public static void staticSuperCleaningRoutine() {
		effectObj = null;
		particles = null;
		spawnTimer = 0;
	}
}
