package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

/*
 * An object of a level: the player, the items to collect, the enemies, the boss, the exit and the
 * decorations, each a kind built from the type table, and the objects of the cutscene scripts.
 * Positions and speeds are 8.8 fixed point, and x, y is the bottom centre of the object. The
 * variant is the index of the object's sprite sheet.
 */
public final class GameObject {
	// The kinds of the type table: the type code in the low byte, the category in bits 16-23.
	private static final int KIND_PLAYER = 196608;
	/**
	 * For example, 65540 is 0x10004: category 1, type code 4.
	 */
	private static final int KIND_EXIT = 65540;
	private static final int KIND_ENEMY = 65541;
	private static final int KIND_TARGET = 65543;
	private static final int KIND_DECOR = 65544;
	private static final int KIND_BOSS = 65545;

	// The player's states; GameScreen2's camera follows state 1 (in the air) loosely, and draws
	// the particles in step 2 of state 18 (the end of the level).
	private static final int STATE_GROUND = 0;
	private static final int STATE_AIR = 1;
	private static final int STATE_HURT = 2;
	private static final int STATE_DEAD = 17;
	private static final int STATE_DONE = 18;

	// A saved entry in GameScreen2.objParams: type, variant, x, y, flags, state, vx, health, anim
	// and the 11 params, which GameScreen2 reads at offsets 0, 2, 3, 4 and 9.
	private static final int ENTRY_SIZE = 20;

	/**
	 * Per tick in 8.8: gravity adds 1.25 px of speed, walking moves 4 px, and a jump starts at 11
	 * px upward.
	 */
	private static final int GRAVITY = 320;
	private static final int MAX_FALL = 2560;
	private static final int WALK = 1024;
	private static final int JUMP = -2816;

	// The flag bit of an animation that starts over after its last frame.
	private static final int LOOP = 0x10;

	// Set when the HUD must be drawn again.
	public static boolean fullRedrawFlag;
	// Set once the player has reached the exit of the level.
	public static boolean exitReached;
	// Set while a level is played again after a lost life: progress and collected items stay.
	public static boolean retrying;
	// Set while GameScreen2 updates the objects that come after the camera.
	public static boolean afterCamera;
	// The lives lost in the level.
	public static int livesLost;
	// The items collected in the level.
	public static int progressCount;
	public static int camFlags;
	public static int lives;
	// The count shown beside the item icon of the HUD.
	public static int hudItemCount;
	// The lives and progress at the start of the level, for a restart.
	public static int savedLives;
	public static int savedProgress;
	// Per level entry; bit 0 keeps a collected item from coming back.
	public static int[] dynFlags;
	// The level's settings from /d3: walking speed of the enemies, hits of the boss.
	public static byte[] segmentData;
	public static GameObject auxObj;
	// The player.
	public static GameObject focusObject;
	public static GameObject cameraTarget;
	public static GameObject platformObj;
	// The boss once it has been on screen, until it is beaten.
	public static GameObject bossObj;
	public static GameObject dynObj;

	public int type;
	public int variant;
	public int x;
	public int y;
	public int vx;
	public int vy;
	public SpriteSheet2 sprite;
	public int anim;
	public int frame;
	// Ticks shown of the current frame; -1 holds the frame.
	public int frameTimer;
	public boolean animDone;
	public int state;
	public int stateStep;
	public int[] params = new int[11];
	// Bit 0: facing left; GameScreen2 owns the bits from 0x40000 up.
	public int flags;
	// The collision box around x, y, from the sprite's first frame.
	public int[] bounds = new int[4];
	// The level entry of the object, -1 when free, 10000 for an object that is never streamed.
	public int slot;
	// Lower depths are drawn first.
	public int depth;
	public int health;
	// Ticks in the current state.
	private int timer;

	static {
		CalraRel.classLoaded("bh");
		dynFlags = new int[300];
	}

	public final void init(int type, int variant, int px, int py) {
		this.type = type;
		this.variant = variant;
		x = px << 8;
		y = py << 8;
		vx = 0;
		vy = 0;
		flags = 0;
		state = STATE_GROUND;
		stateStep = 0;
		health = 1;
		// Bit 0 of params[2] turns the object to the left.
		if ((params[2] & 1) != 0) {
			flags |= 1;
		}
		setup();
		if (type == KIND_PLAYER) {
			focusObject = this;
			health = 3;
		} else if (type == KIND_ENEMY || type == KIND_BOSS) {
			int speed = (segmentData == null ? 1 : segmentData[0]) + GameScreen2.difficulty;
			// For example, speed 1 on difficulty 1 gives 2 px per tick, 512 in 8.8, in the facing
			// direction.
			vx = (flags & 1) != 0 ? -speed << 8 : speed << 8;
			if (type == KIND_BOSS) {
				health = segmentData == null ? 3 : segmentData[1];
			}
		} else if (type == KIND_TARGET) {
			// Collected items stay gone when the level is played again.
			flags |= 0x10000000;
		}
		setAnimation(type == KIND_DECOR ? params[1] : 0, LOOP);
	}

	// Picks the sprite sheet, depth and collision box of the kind.
	private void setup() {
		sprite = GameScreen2.spriteSheets[variant];
		depth = type == KIND_PLAYER ? 3 : type == KIND_ENEMY || type == KIND_BOSS ? 2
				: type == KIND_EXIT || type == KIND_DECOR ? 0 : 1;
		timer = 0;
		vy = 0;
		if (sprite != null && sprite.flags != null) {
			sprite.getFrameBounds(bounds, 0, 0, 0, 0, 0, 0, 0);
		}
	}

	// Stores the object in its level entry; the pool object is free afterwards.
	public final int saveEntry(int at) {
		int[] entry = GameScreen2.objParams;
		entry[at] = type;
		entry[at + 1] = variant;
		entry[at + 2] = x;
		entry[at + 3] = y;
		// Bit 0x40000 belongs to GameScreen2 and is never stored. The return value is the offset
		// of the next entry, 20 further on.
		entry[at + 4] = flags & ~0x40000;
		entry[at + 5] = state;
		entry[at + 6] = vx;
		entry[at + 7] = health;
		entry[at + 8] = anim;
		System.arraycopy(params, 0, entry, at + 9, 11);
		slot = -1;
		return at + ENTRY_SIZE;
	}

	public final void loadEntry(int i) {
		int at = GameScreen2.objRange[i];
		int[] entry = GameScreen2.objParams;
		type = entry[at];
		variant = entry[at + 1];
		x = entry[at + 2];
		y = entry[at + 3];
		flags = entry[at + 4];
		state = entry[at + 5];
		vx = entry[at + 6];
		health = entry[at + 7];
		anim = entry[at + 8];
		System.arraycopy(entry, at + 9, params, 0, 11);
		// setup resets vy and timer, which are not saved, so a loaded object starts at rest
		// vertically; frame is not saved either.
		setup();
	}

	// Called when an object comes into play: its animation starts over.
	public final void activate() {
		frame = 0;
		frameTimer = 0;
		animDone = false;
	}

	// Stops the object on the last frame of its animation.
	public final void finish() {
		vx = 0;
		vy = 0;
		if (sprite != null && sprite.flags != null && anim < sprite.flags.length) {
			frame = sprite.getGroupFlags(anim) - 1;
		}
		animDone = true;
	}

	// The second argument holds the animation's flag bits; 16 makes it loop.
	public final void setAnimation(int id, int mode) {
		anim = id;
		frame = 0;
		frameTimer = 0;
		animDone = false;
		// Only the loop bit of mode is taken; the other flag bits are kept.
		flags = flags & ~LOOP | mode & LOOP;
	}

	public final void animate() {
		if (sprite == null || sprite.flags == null || anim >= sprite.flags.length || frameTimer < 0 || animDone) {
			return;
		}
		int count = sprite.getGroupFlags(anim);
		if (count == 0) {
			return;
		}
		// The frame's parameter is the number of ticks it is shown.
		if (++frameTimer >= sprite.getFrameParam(anim, frame)) {
			frameTimer = 0;
			if (frame + 1 < count) {
				frame++;
			} else if ((flags & LOOP) != 0) {
				frame = 0;
			} else {
				// A non-looping animation stays on its last frame.
				animDone = true;
			}
		}
	}

	// Whether the collision box is on screen, or within the margins around it.
	public final boolean isVisible(int marginX, int marginY) {
		int sx = x + GameScreen2.scrollX;
		int sy = y + GameScreen2.scrollY;
		// 45056 and 47104 are 176 and 184 px in 8.8, and the margins here are 8.8 too, unlike the
		// pixel margins of inRange.
		return sx + bounds[2] > -marginX && sx + bounds[0] < 45056 + marginX && sy + bounds[3] > -marginY
				&& sy + bounds[1] < 47104 + marginY;
	}

	public final void draw(Graphics g) {
		if (sprite == null || sprite.flags == null || anim >= sprite.flags.length || sprite.getGroupFlags(anim) == 0) {
			return;
		}
		// A hurt player blinks.
		if (state == STATE_HURT && type == KIND_PLAYER && (timer & 1) != 0) {
			return;
		}
		// The world starts at screen row 20, below the HUD.
		sprite.drawGroupFrame(g, anim, frame, x + GameScreen2.scrollX >> 8, (y + GameScreen2.scrollY >> 8) + 20,
				flags & 3, 0, 0);
	}

	public final void update() {
		switch (type) {
		case KIND_PLAYER:
			updatePlayer();
			break;
		case KIND_ENEMY:
		case KIND_BOSS:
			updateWalker();
			break;
		case KIND_EXIT:
		case KIND_TARGET:
		case KIND_DECOR:
			break;
		default:
			x += vx;
			y += vy;
			break;
		}
	}

	private void updatePlayer() {
		timer++;
		if (state == STATE_DEAD) {
			// The death animation shows for 12 ticks before the life is taken.
			if (timer >= 12) {
				loseLife();
			}
			return;
		}
		if (state == STATE_DONE) {
			vx = 0;
			move();
			// Steps 0 and 1 last 8 ticks each, step 2 shows the particles for 30 ticks.
			if (stateStep < 2 && timer >= 8 || timer >= 30) {
				timer = 0;
				if (++stateStep > 2) {
					GameScreen2.clearParticles();
					GameScreen2.startLevel();
				}
			}
			return;
		}
		if (state != STATE_HURT) {
			int held = GameScreen2.keysHeld;
			// In the air the player keeps its speed unless a direction is held.
			if (state != STATE_AIR) {
				vx = 0;
			}
			if ((held & 0x1010) != 0) {
				vx = -WALK;
				flags |= 1;
			} else if ((held & 0x2040) != 0) {
				vx = WALK;
				flags &= ~1;
			}
			// Up, 2, 5 and fire jump; 1 and 3 jump to the left and to the right.
			int pressed = GameScreen2.keysPressed;
			if (state == STATE_GROUND && (pressed & 0x442e) != 0) {
				vy = JUMP;
				// 1 and 3 set the direction after the held keys, so they override them.
				if ((pressed & 2) != 0) {
					vx = -WALK;
					flags |= 1;
				} else if ((pressed & 8) != 0) {
					vx = WALK;
					flags &= ~1;
				}
			}
		}
		int moved = move();
		if (state == STATE_HURT) {
			// The knock-back speed lasts until the player lands, and no sooner than 12 ticks after
			// the hit.
			if ((moved & 1) != 0 && timer >= 12) {
				state = STATE_GROUND;
				sprite.paletteIndex = 0;
			}
		} else {
			state = (moved & 1) != 0 ? STATE_GROUND : STATE_AIR;
			playAnimation(state == STATE_AIR ? 2 : vx != 0 ? 1 : 0);
		}
		// Hazard cells kill where the body touches them.
		int column = x >> 12;
		// Checks the centre column at the feet and halfway up the box.
		if (GameScreen2.cellAt(column, (y >> 8) - 1 >> 4) == 3 || GameScreen2.cellAt(column, y + bounds[1] / 2 >> 12) == 3) {
			die();
			return;
		}
		// The loop stops once the player dies or reaches the exit, so the remaining objects are
		// not touched that tick.
		for (int i = 0; i < 40 && state != STATE_DEAD && state != STATE_DONE; i++) {
			GameObject obj = GameScreen2.objPool[i];
			if (obj != this && obj.slot != -1 && touches(obj)) {
				touch(obj);
			}
		}
	}

	private void touch(GameObject obj) {
		switch (obj.type) {
		case KIND_TARGET:
			progressCount++;
			// The HUD shows at most 99; progressCount itself keeps counting.
			hudItemCount = progressCount > 99 ? 99 : progressCount;
			fullRedrawFlag = true;
			GameScreen2.removeObject(obj);
			break;
		case KIND_ENEMY:
		case KIND_BOSS:
			// Landing on top of it hits it; any other touch hurts the player.
			if (vy > 0 && y - vy <= obj.y + obj.bounds[1] + 2048) {
				// The bounce is 3/4 of a jump: -2112, or 8.25 px per tick upward.
				vy = JUMP * 3 / 4;
				if (--obj.health <= 0) {
					if (obj == bossObj) {
						// Clearing bossObj opens the exit.
						bossObj = null;
						GameScreen2.startShake(6);
					}
					// Objects that are never streamed have no entry to remove.
					if (obj.slot == 10000) {
						obj.slot = -1;
					} else {
						GameScreen2.removeObject(obj);
					}
				}
			} else if (state != STATE_HURT) {
				// The player is knocked away from the enemy: an enemy to the right pushes the
				// player to the left.
				hurt(obj.x > x);
			}
			break;
		case KIND_EXIT:
			// The exit stays shut while the boss is fighting.
			if (bossObj == null && !exitReached) {
				exitReached = true;
				state = STATE_DONE;
				stateStep = 0;
				timer = 0;
				playAnimation(3);
				GameScreen2.vibrate(200);
			}
			break;
		default:
			break;
		}
	}

	private void hurt(boolean fromRight) {
		health--;
		fullRedrawFlag = true;
		GameScreen2.vibrate(150);
		if (health <= 0) {
			die();
			return;
		}
		state = STATE_HURT;
		timer = 0;
		vy = JUMP / 2;
		vx = fromRight ? -WALK : WALK;
		sprite.paletteIndex = 1;
	}

	private void die() {
		state = STATE_DEAD;
		timer = 0;
		vx = 0;
		vy = 0;
		sprite.paletteIndex = 1;
		playAnimation(4);
		GameScreen2.vibrate(300);
	}

	// After a lost life the level starts again, or the game is over with the last one.
	private void loseLife() {
		lives--;
		livesLost++;
		fullRedrawFlag = true;
		if (lives > 0) {
			retrying = true;
			GameScreen2.reloadLevel();
			return;
		}
		GameScreen2.setScreen(5);
		GameScreen2.setMenu(9, 1);
	}

	private void updateWalker() {
		if (type == KIND_BOSS && bossObj == null && isVisible(0, 0)) {
			bossObj = this;
		}
		int moved = move();
		// The boss jumps every 24 ticks.
		if (type == KIND_BOSS && (moved & 1) != 0 && ++timer % 24 == 0) {
			vy = JUMP;
		}
		// A walker turns at walls and at the edges of the ground.
		int ahead = vx > 0 ? x + bounds[2] >> 12 : (x + bounds[0] >> 8) - 1 >> 4;
		int below = GameScreen2.cellAt(ahead, y >> 12);
		if ((moved & 2) != 0 || (moved & 1) != 0 && below != 1 && below != 2) {
			vx = -vx;
			flags ^= 1;
		}
	}

	private void playAnimation(int id) {
		if (anim != id) {
			setAnimation(id, LOOP);
		}
	}

	private boolean touches(GameObject obj) {
		return obj.x + obj.bounds[0] < x + bounds[2] && x + bounds[0] < obj.x + obj.bounds[2]
				&& obj.y + obj.bounds[1] < y + bounds[3] && y + bounds[1] < obj.y + obj.bounds[3];
	}

	// Moves by the speed against the map's cells (1 solid, 2 a floor from above). Returns bit 0
	// when the object stands on a floor after the move, bit 1 when a wall stopped it.
	private int move() {
		int result = 0;
		int top = y + bounds[1] >> 12;
		// The row of the last pixel above the feet: at y = 32 px it is row 1, not 2, so a standing
		// object does not collide with its own floor.
		int bottom = (y >> 8) - 1 >> 4;
		if (vx != 0) {
			x += vx;
			// The same minus one on the right edge keeps a box ending exactly on a cell border out
			// of the next column.
			int column = vx > 0 ? (x + bounds[2] >> 8) - 1 >> 4 : x + bounds[0] >> 12;
			for (int row = top; row <= bottom; row++) {
				if (GameScreen2.cellAt(column, row) == 1) {
					x = vx > 0 ? (column << 12) - bounds[2] : (column + 1 << 12) - bounds[0];
					result = 2;
					break;
				}
			}
		}
		int feet = y >> 8;
		vy += GRAVITY;
		// 2560 is 10 px per tick, less than one 16 px cell, so a fall cannot pass a floor between
		// two ticks.
		if (vy > MAX_FALL) {
			vy = MAX_FALL;
		}
		y += vy;
		int left = x + bounds[0] >> 12;
		int right = (x + bounds[2] >> 8) - 1 >> 4;
		for (int column = left; column <= right; column++) {
			if (vy > 0) {
				int row = y >> 12;
				int cell = GameScreen2.cellAt(column, row);
				// Landing needs the feet to have started at or above the cell's top, so a type 2
				// floor stops a fall but not an object already inside it; this is what makes it
				// one-way.
				if ((cell == 1 || cell == 2) && feet <= row << 4) {
					y = row << 12;
					vy = 0;
					result |= 1;
					break;
				}
			} else {
				// Only solid cells stop a rise, so an object jumps up through type 2 floors.
				int row = y + bounds[1] >> 12;
				if (GameScreen2.cellAt(column, row) == 1) {
					y = (row + 1 << 12) - bounds[1];
					vy = 0;
					break;
				}
			}
		}
		return result;
	}

	public static void resetAll() {
		savedLives = 0;
		savedProgress = 0;
		retrying = false;
		exitReached = false;
		hudItemCount = 0;
		for (int i = 0; i < dynFlags.length; i++) {
			dynFlags[i] = 0;
		}
		resetFlags();
	}

	public static void resetFlags() {
		focusObject = null;
		cameraTarget = null;
		auxObj = null;
		platformObj = null;
		bossObj = null;
		dynObj = null;
		camFlags = 0;
		afterCamera = false;
	}

	// Called when the objects of a level are built, before play starts.
	public static void reinit() {
		// A run starts with 5, 3 or 1 lives by difficulty.
		if (lives <= 0) {
			lives = 5 - 2 * GameScreen2.difficulty;
		}
		if (!retrying) {
			// During a retry the values saved on the first try are kept.
			savedLives = lives;
			savedProgress = progressCount;
		}
		exitReached = false;
		hudItemCount = progressCount;
		fullRedrawFlag = true;
	}

	// Ends the run; the next level starts with full lives.
	public static void stopAll() {
		lives = 0;
		savedLives = 0;
		savedProgress = 0;
	}

	public static int randomBits() {
		// The shift drops the sign bit, so the result is never negative.
		return GameScreen2.random.nextInt() >>> 1;
	}

	public static void loadSegment(byte[] data) {
		segmentData = data;
	}

	// Whether a saved entry is near enough to the view to be brought into play; walkers come in
	// 32 px from the view, the others 64 px.
	public static boolean inRange(int i, int type, int x, int y, int at) {
		if ((dynFlags[i] & 1) != 0) {
			return false;
		}
		// The boss is not KIND_ENEMY, so it takes the 64 px margin.
		int margin = type == KIND_ENEMY ? 32 : 64;
		int sx = x + GameScreen2.scrollX >> 8;
		int sy = y + GameScreen2.scrollY >> 8;
		return sx > -margin && sx < 176 + margin && sy > -margin && sy < 184 + margin;
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bh");
		dynFlags = new int[300];
	}

	public static void staticSuperCleaningRoutine() {
		fullRedrawFlag = false;
		exitReached = false;
		retrying = false;
		afterCamera = false;
		livesLost = 0;
		progressCount = 0;
		camFlags = 0;
		lives = 0;
		hudItemCount = 0;
		savedLives = 0;
		savedProgress = 0;
		// After this dynFlags is null; staticClinitSuperClone must run again before resetAll or
		// inRange.
		dynFlags = null;
		segmentData = null;
		auxObj = null;
		focusObject = null;
		cameraTarget = null;
		platformObj = null;
		bossObj = null;
		dynObj = null;
	}
}
