/*
 * Keeps every sprite in one static singly linked list, from firstSprite to lastSprite, and moves,
 * collides and draws each one by its type code. The constructor appends the new sprite to the
 * tail. update advances the timed animation pattern, runs the behaviour for the sprite's type
 * against the shared GameLevel state and returns scoreValue on a hit, and paint draws the frame
 * the pattern selects. Motion uses fixed point at 32 units per pixel and a 64-entry angle table
 * that is loaded once and shared by sin and cos.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public final class Sprite2 {

	static {
		CalraRel.classLoaded("I");
	}
	
	/**
	 * The patterns list frame numbers, cycled in order; update switches a sprite between them as
	 * its state changes.
	 */
	public static byte[] idlePattern = {3, 4};
	public static byte[] turnPattern = {1, 2, 3, 2};
	public static byte[] walkPattern = {0, 1, 0};
	public static byte[] attackPattern = {2, 0, 1};
	/**
	 * Used only by type 27: entries 0–1 give the body x offset by facing, 2 its y offset, 3–4 the
	 * rotor x offset by facing and 5 the rotor y offset.
	 */
	public static byte[] drawOffsets = {-13, -18, 4, 8, -20, 4};
	public static int[] xOffsets = {-32, 1};
	private static int[] sinTable = null;
	public static Sprite2 firstSprite;
	public static Sprite2 lastSprite;
	public Sprite2 next;
	public GameLevel world;
	public int posX;
	public int posY;
	/**
	 * fixedX and fixedY hold the position at 32 units per pixel, so posX equals fixedX >> 5.
	 */
	public int fixedX;
	public int fixedY;
	public int targetY;
	public int jumpVelocity;
	public short type;
	public int facing = 0;
	public int frame;
	public byte[] pattern;
	public int speed = -3;
	public int state = 0;
	public long nextFrameTime;
	public byte[][] collisionBoxes;
	public byte[] drawOffset;
	public Z[] frames;
	public boolean collided = false;
	public int startX = 0;
	public int startY = 0;
	public int[] pointX;
	public int[] pointY;
	public int homeX;
	public int homeY;
	public int scoreValue;

	public Sprite2(GameLevel world, int x, int y, short type, Z[] frames, byte[] pattern, byte[][] collisionBoxes, byte[] drawOffset, int scoreValue) {
		// The table is loaded only by the first sprite built and is then shared by all sprites.
		if (sinTable == null) {
			sinTable = new int[64];
			byte[] bytes = GameMidlet.loadResourceBlock("/bytes.bin", 5);
			for (int i = 0; i < 64; i++) {
				sinTable[i] = (int) bytes[i];
			}
		}

		this.world = world;
		posX = x;
		posY = y;
		// Only y is set up in fixed point here; fixedX stays 0 until a behaviour syncs it.
		fixedY = (y << 5);
		targetY = (y << 5);
		this.type = type;
		frame = 0;
		this.frames = frames;
		this.pattern = pattern;
		this.collisionBoxes = collisionBoxes;
		this.drawOffset = drawOffset;
		this.scoreValue = scoreValue;
		if (this.pattern != null) {
			// The delay before the next frame comes from the frame size of the first sheet for the
			// frame now showing.
			nextFrameTime = System.currentTimeMillis() + this.frames[0].frameSizes[this.pattern[frame]];
		}

		switch (this.type) {

		case 16:
			pointX = new int[12];
			pointY = new int[12];
			break;
		case 19:
			// Type 19 is centred on x, records its home point and starts a random distance below
			// it.
			posX = x - frames[0].width / 2;
			homeX = posX;
			homeY = posY;
			posY += GameMidlet.randomInt(75);
			break;
		case 26:
			frame = GameMidlet.randomInt(this.pattern.length);
			break;
		case 27:
			homeY = posY;
		}

		// Appends at the tail, so the list keeps creation order.
		if (firstSprite == null) {
			firstSprite = this;
		} else {
			lastSprite.next = this;
		}

		lastSprite = this;
	}

	/**
	 * Maps a vector to an angle index on the 64-step cycle of sin and cos by working on absolute
	 * values and reflecting the result by quadrant. For dx = 10 and dy = 10 the ratio is 32, which
	 * gives index 6; dx = -10 and dy = 10 fall in quadrant 3 and give 32 - 6 = 26.
	 */
	public static final int directionIndex(int dx, int dy) {
		int index = 0;
		int quadrant = 0;
		if (dx < 0) {
			dx = -dx;
			if (dy < 0) {
				dy = -dy;
				quadrant = 1;
			} else {
				quadrant = 3;
			}
		} else if (dy < 0) {
			dy = -dy;
			quadrant = 2;
		}
		if (dx == 0) {
			index = 14;
		} else {
			// This works out to dy * 32 / dx, the slope in 1/32 steps, which the thresholds below
			// compare against.
			int ratio = (int) ((((long) dy << 5 << 5 << 5) / (dx << 5)) >> 5);
			if (ratio > 32) {
				if (ratio > 77) {
					if (ratio > 160) {
						index = 14;
					} else {
						index = 12;
					}
				} else if (ratio > 48) {
					index = 10;
				} else {
					index = 8;
				}
			} else if (ratio > 13) {
				if (ratio > 21) {
					index = 6;
				} else {
					index = 4;
				}
			} else if (ratio > 6) {
				index = 2;
			} else {
				index = 0;
			}
		}
		// Quadrant 1 adds half a turn, 2 reflects to 64 - index, and 3 reflects to 32 - index; a
		// result of 64 wraps to 0 under the mask in sin.
		switch (quadrant) {
		case 0:
		default:
			break;
		case 1:
			index += 32;
			break;
		case 2:
			index = 64 - index;
			break;
		case 3:
			index = 32 - index;
		}
		return index;
	}

	public final void moveToward(int dx, int dy, int speed) {
		int direction = directionIndex(dx, dy);
		// The table value times speed, shifted down by 5, is the fixed-point step; the sign of the
		// x step sets facing.
		int stepX = (cos(direction) * speed >> 5);
		fixedX += stepX;
		fixedY += (sin(direction) * speed >> 5);
		posX = fixedX >> 5;
		posY = fixedY >> 5;
		if (stepX < 0) {
			facing = 0;
		} else {
			facing = 1;
		}
	}

	public final void jump() {
		// position is the tile index of the sprite; tiles are 16 pixels and rows are levelWidth
		// tiles wide.
		int position = posX / 16 + posY / 16 * GameLevel.levelWidth;
		int offset;
		// A falling sprite (state 1) scans upward for its next peak, and a rising one scans
		// downward.
		if (state == 1) {
			offset = -GameLevel.levelWidth;
		} else {
			offset = GameLevel.levelWidth;
		}

		int counter = 13;
		// Steps at most 13 tiles, stops at a tile whose flag bit 1 is set or at the first row,
		// then moves back one step to the last free tile.
		for (; counter > 0 && position > GameLevel.levelWidth
				&& (GameLevel.tileFlags[GameLevel.levelTiles[position] & 255] & 1) != 1; position += offset)
			--counter;
		position -= offset;
		int verticalTiles;
		if (state == 1)
			verticalTiles = posX / 16 + posY / 16 * GameLevel.levelWidth - position;
		else
			verticalTiles = position - (posX / 16 + posY / 16 * GameLevel.levelWidth);
		// The tile-index distance is divided by the row width to count rows and multiplied by 16
		// to get pixels, and capped at 200 for the random bounce.
		int verticalSpace = verticalTiles / GameLevel.levelWidth * 16;
		int bounceHeight = GameMidlet.randomInt(Math.min(verticalSpace, 200));
		if (state == 1) {
			// Subtraction binds before the shift, so this is (posY - bounceHeight) << 5.
			targetY = posY - bounceHeight << 5;
			state = 0;
		} else {
			targetY = posY + bounceHeight << 5;
			// The fall starts at 32 fixed units per tick and update adds 3 each tick.
			jumpVelocity = 32;
			state = 1;
		}
	}

	public final int update(int time) {
		boolean collisionCheck = true;
		// Advances one pattern step once its delay has passed, wrapping to the start.
		if (pattern != null && nextFrameTime < System.currentTimeMillis()) {
			frame++;
			if (frame >= pattern.length) {
				frame = 0;
			}
			nextFrameTime = System.currentTimeMillis() + frames[0].frameSizes[pattern[frame]];
		}

		switch (type) {
		case 16:
			// 85 and 170 wrap to 21 and 42 under the 63 mask, which spaces three arms about a
			// third of the cycle apart. Each arm gets four points at radii (i + 1) / 2 of the
			// table value.
			int sin1 = sin(time) * 16;
			int sin2 = sin(time + 85) * 16;
			int sin3 = sin(time + 170) * 16;
			int cos1 = cos(time) * 16;
			int cos2 = cos(time + 85) * 16;
			int cos3 = cos(time + 170) * 16;
			for (int i = 0; i < 4; ++i) {
				int offset = i + 1;
				pointX[i * 3 + 0] = posX + (sin1 * offset >> 5);
				pointY[i * 3 + 0] = posY + (cos1 * offset >> 5);
				pointX[i * 3 + 1] = posX + (sin2 * offset >> 5);
				pointY[i * 3 + 1] = posY + (cos2 * offset >> 5);
				pointX[i * 3 + 2] = posX + (sin3 * offset >> 5);
				pointY[i * 3 + 2] = posY + (cos3 * offset >> 5);
			}
			int diffX = world.playerTileX + GameLevel.halfWidth - posX;
			int diffY = world.playerTileY + GameLevel.halfHeight - posY;
			// 7056 is 84 squared; beyond 84 pixels the player cannot be hit, and this type returns
			// before the box test at the end.
			if (diffX * diffX + diffY * diffY >= 7056)
				return 0;
			for (int i = 0; i < 3; i++) {
				// Only the outer point of each arm (indices 9–11) is tested, and only when the
				// player lies on the arm's side of the centre.
				if (diffX * (pointX[9 + i] - posX) + diffY * (pointY[9 + i] - posY) > 0) {
					int x = pointY[9 + i] - posY;
					int y = -(pointX[9 + i] - posX);
					// (x, y) is the arm turned a quarter turn; a dot of 1 to 13 after dividing by
					// 64 puts the player in a thin band beside the arm.
					int dot = (diffX * x + diffY * y) / 64;
					if (dot > 0 && dot < 14) {
						x = x / 4 << 5;
						y = y / 4 << 5;
						// The push adds to the player's velocity when both are positive and
						// replaces it otherwise.
						if (x > 0 && world.velX > 0)
							world.velX += x;
						else
							world.velX = x;
						if (y > 0 && world.velY > 0)
							world.velY += y;
						else
							world.velY = y;
						return scoreValue;
					}
				}
			}
			return 0;
		case 19:
			// Rises 2 pixels a tick; below home it is hidden and has no collision, and above home
			// it wobbles sideways.
			posY -= 2;
			if (posY <= homeY) {
				posX = homeX + GameLevel.wobbleTable[time % GameLevel.wobbleTable.length];
				if (posY <= homeY - 20) {
					// After rising 20 pixels past home it respawns below home on reaching y 30 or
					// a tile with flag bit 1.
					if (posY <= 30 || (GameLevel.tileFlags[GameLevel.levelTiles[posX / 16 + posY / 16 * GameLevel.levelWidth] & 255] & 1) == 1) {
						posY = homeY + GameMidlet.randomInt(75);
					}
				}
			} else {
				collisionCheck = false;
			}
			break;
		case 20:
		case 25: {
			int dx = 0;
			int dy = 0;
			// State 0 patrols, 1 chases, 2 returns after the player leaves range, and 3 returns
			// after straying too far or a hit; state 3 ignores the player until it arrives back at
			// its start.
			if (state != 3) {
				dx = world.playerTileX + GameLevel.halfWidth - posX;
				dy = world.playerTileY + GameLevel.halfHeight - posY;
				// 3600 is 60 squared: the player is within 60 pixels.
				if (dx * dx + dy * dy < 3600) {
					if (state == 0) {
						startX = posX;
						startY = posY;
						frame = 0;
					}
					int sx = startX - posX;
					int sy = startY - posY;
					// 22500 is 150 squared: chasing ends once the sprite is more than 150 pixels
					// from where it began.
					if (sx * sx + sy * sy > 22500) {
						state = 3;
						pattern = turnPattern;
					} else {
						state = 1;
						pattern = walkPattern;
					}
				} else if (state == 1) {
					state = 2;
					pattern = turnPattern;
				}
			}
			switch (state) {
			case 0:
				// Type 25 patrols horizontally and type 20 vertically, turning back on tile 31.
				if (type == 25) {
					posX += speed;
				} else {
					posY += speed;
				}
				// Keeps the fixed-point position in step so that moveToward starts from the patrol
				// point.
				fixedX = posX << 5;
				fixedY = posY << 5;
				if (GameLevel.levelTiles[(posX / 16 + posY / 16 * GameLevel.levelWidth)] == 31) {
					facing = facing == 1 ? 0 : 1;
					speed = -speed;
					break;
				}
				break;
			case 1:
				if (collided) {
					state = 3;
					pattern = turnPattern;
				} else {
					moveToward(dx, dy, 96);
				}
				break;
			case 2:
			case 3:
				moveToward(startX - posX, startY - posY, 96);
				// Within 3 pixels of the start it snaps there and patrols again, facing the way
				// speed points.
				if (Math.abs(posX - startX) < 3 && Math.abs(posY - startY) < 3) {
					posX = startX;
					posY = startY;
					state = 0;
					if (speed < 0) {
						facing = 0;
					} else {
						facing = 1;
					}
				}
			}
			break;
		}
		case 24:
		case 29:
			switch (state) {
			case 0:
				posX += speed;
				// Type 24 turns tile 31 into an attack; type 29 turns back there and attacks on
				// tile 29 only at the tile centre ((posX & 15) == 8).
				int tile = GameLevel.levelTiles[(posX / 16 + posY / 16 * GameLevel.levelWidth)];
				if (tile == 31) {
					if (type == 24) {
						frame = 0;
						pattern = attackPattern;
						state = 1;
					} else {
						facing = facing == 1 ? 0 : 1;
						speed = -speed;
					}
				}
				if (tile == 29 && type == 29 && (posX & 15) == 8) {
					frame = 0;
					pattern = attackPattern;
					state = 1;
				}
				break;
			case 1:
				// With attackPattern {2, 0, 1} restarted at step 0, the shot comes on the third
				// step, and only when the player is within 100 pixels (10000 = 100 squared).
				if (pattern[frame] == 1) {
					int dist = world.playerTileX + GameLevel.halfWidth - posX;
					int height = world.playerTileY + GameLevel.halfHeight - posY;
					if (dist * dist + height * height < 10000) {
						// The spawned type is -5 or 5 by walking direction, placed
						// xOffsets[facing] across and 16 pixels up.
						world.addSprite(speed < 0 ? (short) -5 : (short) 5, posX + xOffsets[facing], posY - 16, 0, world.inkSprite);
					}
					state = 2;
				}
				break;
			case 2:
				// Waits until the pattern wraps back to step 0, the end of the attack, before
				// going idle; type 24 also turns around.
				if (frame == 0) {
					if (type == 24) {
						facing = facing == 1 ? 0 : 1;
						speed = -speed;
					}
					frame = 0;
					pattern = idlePattern;
					state = 0;
				}
				break;
			}
			break;
		case 26:
			switch (state) {
			case 0:
				// Fires once per cycle on the step showing frame 2, aimed at the player, passing
				// the position in fixed point and the direction index; state 1 rearms on the step
				// showing frame 0.
				if (pattern[frame] == 2) {
					state = 1;
					int dx = world.playerTileX + GameLevel.halfWidth - posX;
					int dy = world.playerTileY + GameLevel.halfHeight - posY;
					if (dx * dx + dy * dy < 10000) {
						int x = posX;
						int y = posY;
						world.addSprite((short) 2, x << 5, y << 5, directionIndex(world.playerTileX + GameLevel.halfWidth - posX, world.playerTileY + GameLevel.halfHeight - posY),
								world.perlSprite);
					}
				}
				break;
			case 1:
				if (pattern[frame] == 0) {
					state = 0;
				}
			}
			break;
		case 27:
			collisionCheck = false;
			posX = world.playerTileX + GameLevel.halfWidth;
			posY = world.playerTileY + GameLevel.halfHeight;
			// Follows the player, reusing homeX as a rotor frame from 0 to 3 that cycles with
			// time.
			homeX = time % 4;
			facing = world.facing;
			break;
		case 30:
			if (state == 1) {
				// State 1 falls with growing speed until it passes targetY; state 0 eases a tenth
				// of the gap per tick and turns back within 128 fixed units (4 pixels) of targetY
				// or near the top.
				fixedY += jumpVelocity;
				jumpVelocity += 3;
				frame = 0;
				if (fixedY > targetY) {
					jump();
				}
			} else {
				fixedY += (targetY - fixedY) / 10;
				frame = 1;
				if (fixedY < targetY + 128 || posY < 30) {
					jump();
				}
			}
			posY = fixedY >> 5;
			break;
		}
		if (collisionCheck) {
			// Each facing has a box of left, top, right and bottom offsets from the position,
			// tested against the level.
			collided = GameLevel.overlaps(posX + collisionBoxes[facing][0], posY + collisionBoxes[facing][1], posX + collisionBoxes[facing][2], posY
					+ collisionBoxes[facing][3]);
		} else {
			collided = false;
		}
		return collided ? scoreValue : 0;
	}

	public final void paint(Graphics g, int scroll) {
		byte drawFrame = 0;

		if (pattern != null) {
			drawFrame = pattern[frame];
			frames[facing].draw(g, drawFrame, posX - drawOffset[0], posY - drawOffset[1]);
		}
		switch (type) {
		case 16:
			Z sprite = world.tileSprites;
			for (int i = 0; i < 4; i++) {
				// Draws frame 17 of the tile sheet centred on each of the 12 arm points, shifted
				// by 8 for a 16-pixel image.
				sprite.draw(g, 17, pointX[i * 3 + 0] - 8, pointY[i * 3 + 0] - 8);
				sprite.draw(g, 17, pointX[i * 3 + 1] - 8, pointY[i * 3 + 1] - 8);
				sprite.draw(g, 17, pointX[i * 3 + 2] - 8, pointY[i * 3 + 2] - 8);
			}
			break;
		case 19:
			if (posY < homeY)
				frames[0].draw(g, 0, posX, posY);
			if (collided) {
				// A hit found by update sends the sprite back below home here, during painting.
				posY = homeY + GameMidlet.randomInt(75);
			}
			break;
		case 24:
		case 29:
		case 30:
			// An extra frame 5 is drawn when the pattern shows a frame above 1.
			if (drawFrame > 1) {
				frames[facing].draw(g, 5, posX - drawOffset[0], posY - drawOffset[1]);
			}
			break;
		case 26:
			if (drawFrame < 2) {
				// An extra frame 3 is drawn for pattern frames 0 and 1, dropped by that many
				// pixels.
				frames[facing].draw(g, 3, posX - drawOffset[0], posY - drawOffset[1] + drawFrame);
			}
			break;
		case 27:
			world.scubaSprites[facing].draw(g, 0, posX + drawOffsets[facing], posY + drawOffsets[2]);
			world.rotorSprite.draw(g, homeX, posX + drawOffsets[3 + facing], posY + drawOffsets[5]);
			break;
		}
	}

	public static final int sin(int angle) {
		return sinTable[angle & 63];
	}

	public static final int cos(int angle) {
		// cos reads the same table 16 entries ahead, a quarter of the 64-entry cycle.
		return sinTable[angle + 16 & 63];
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("I");
		idlePattern = new byte[]{3, 4};
		turnPattern = new byte[]{1, 2, 3, 2};
		walkPattern = new byte[]{0, 1, 0};
		attackPattern = new byte[]{2, 0, 1};
		drawOffsets = new byte[]{-13, -18, 4, 8, -20, 4};
		xOffsets = new int[]{-32, 1};
		// Clearing the table makes the next constructed sprite load it again.
		sinTable = null;
	}

	public static void staticSuperCleaningRoutine() {
		sinTable = null;
		firstSprite = null;
		lastSprite = null;
	}
}
