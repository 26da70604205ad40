package Valrinex;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * The game's world: the ten levels of floors and ladders, the gimp, the transit cops, the bottles,
 * the valrinex and the friends waiting at the end of each level, the images, and the key flags the
 * canvas sets. The canvas draws it piece by piece on each frame of play, and each piece moves its
 * own part first.
 * Sprite2 keeps no place, so the world keeps it in spriteX/spriteY (top left, in level pixels).
 * In a Sprite2, health 0 or below is dead, facing is -1 or 1, jumpState 0 on a floor, 1 in the air,
 * 2 on a ladder, mode the weapon (0 fist, 1 bottle), energy the bottles carried, timer the ticks of
 * a punch, blinkTimer the ticks a hit shows, delayTicks a cop's daze, paused 1 for a cop not yet
 * out, index the floor a cop walks, lifeTime a thrown bottle's flight, bonus the health a valrinex
 * gives, flags 1 once the friends are reached, frameIndex the walking frame.
 */
class GameState {

	static final int KIND_PLAYER = 0;
	static final int KIND_COP = 1;
	static final int KIND_BOTTLE = 2;
	static final int KIND_VALRINEX = 3;
	static final int KIND_FRIEND = 4;
	static final int KIND_THROWN = 5;

	static final int MAX_SPRITES = 32;
	static final int WORLD_HEIGHT = 176;
	static final int GROUND = 168;
	static final int FLOOR_GAP = 48;
	static final int STOREYS = 3;
	static final int HUD_HEIGHT = 12;
	static final int FULL_HEALTH = 100;
	static final int RUN = 4;
	static final int CLIMB = 4;
	static final int JUMP = 10;
	static final int GRAVITY = 2;

	/** Parks, streets and underground stations: sky, floor and scenery colours. */
	static final int[][] THEMES = {
		{ 0x6090e0, 0x307020, 0x204810 },
		{ 0x505870, 0x808080, 0x383848 },
		{ 0x202028, 0xa09060, 0x303040 },
	};

	private b canvas;

	public Image titleImage;
	public Image arrowImage;
	public Image titleCharImage;
	/** frames[kind][walking frame] */
	public Image[][] frames;
	/** The figure the level loading screen shows. */
	public int frameIndex;

	public Sprite2[] sprites = new Sprite2[MAX_SPRITES];
	public int[] spriteX = new int[MAX_SPRITES];
	public int[] spriteY = new int[MAX_SPRITES];
	public int spriteCount;
	public int playerIndex = 0;

	/** 0-based; the screens show currentLevel + 1. */
	public int currentLevel;
	/** 1-based level a new game starts at. */
	public int selectedLevel = 1;
	/** 0 goes on from the level before, any other value starts a new game at selectedLevel. */
	public int levelKind;
	/** Cops let out so far in the level, -1 before it is built. */
	public int spawnIndex = -1;
	/** Not 0 while the level still has to be built. */
	public int loadStep = 1;
	public int tickCount;
	public int screenWidth = 176;
	public int screenHeight = 208;
	/** How dark the screen is drawn while the lights flash. */
	public int dimLevel;

	public boolean key0Pressed, key1Pressed, key2Pressed, key3Pressed, key4Pressed;
	public boolean key5Pressed, key6Pressed, key7Pressed, key8Pressed, key9Pressed;
	public boolean starPressed, hashPressed;
	public boolean upPressed, downPressed, leftPressed, rightPressed, firePressed;
	/** Held flags stay set after the key is released, until the world takes them. */
	public boolean key0Held, key1Held, key2Held, key3Held, key4Held;
	public boolean key5Held, key6Held, key7Held, key8Held, key9Held;
	public boolean starHeld, hashHeld;
	public boolean upHeld, downHeld, leftHeld, rightHeld, fireHeld;

	/**
	 * Ten floors: the ground at index 0, then up to three platforms for each storey. Nine ladders,
	 * one under each platform.
	 */
	Rect[] floors = new Rect[1 + STOREYS * 3];
	Rect[] ladders = new Rect[STOREYS * 3];
	int floorCount;
	int ladderCount;
	int worldWidth = 352;
	int columns = 2;
	int firstCop;
	int copCount;
	int cameraX;
	int cameraY;

	static { CalraRel.classLoaded("Valrinex.d"); }
	GameState(b canvas)
	{
		this.canvas = canvas;
		sprites[playerIndex] = new Sprite2((byte) 12);
		resetPlayer();
		spriteCount = 1;
	}

	/** The figures, drawn once into images: two walking frames for each kind. */
	void initAssets()
	{
		frames = new Image[6][2];
		for (int f = 0; f < 2; f++)
		{
			frames[KIND_PLAYER][f] = figure(12, 20, 0x40a040, 0x202020, f);
			frames[KIND_COP][f] = figure(12, 22, 0x2040c0, 0x101840, f);
			frames[KIND_FRIEND][f] = figure(12, 20, 0xa040c0, 0x202020, f);
			frames[KIND_BOTTLE][f] = bottle(6, 10, f);
			frames[KIND_VALRINEX][f] = Image.createImage(8, 8);
			Graphics g = frames[KIND_VALRINEX][f].getGraphics();
			g.setColor(f == 0 ? 0xff66cc : 0xffffff);
			g.fillArc(0, 0, 8, 8, 0, 360);
			frames[KIND_THROWN][f] = bottle(6, 6, f);
		}
	}

	private Image figure(int w, int h, int body, int legs, int frame)
	{
		Image im = Image.createImage(w, h);
		Graphics g = im.getGraphics();
		g.setColor(THEMES[0][0]);
		g.fillRect(0, 0, w, h);
		g.setColor(0xf0c090);
		g.fillRect(3, 0, 6, 6);
		g.setColor(body);
		g.fillRect(1, 6, w - 2, h - 13);
		g.setColor(legs);
		if (frame == 0)
		{
			g.fillRect(2, h - 7, 3, 7);
			g.fillRect(w - 5, h - 7, 3, 7);
		}
		else
		{
			g.fillRect(4, h - 7, 4, 7);
		}
		return im;
	}

	private Image bottle(int w, int h, int frame)
	{
		Image im = Image.createImage(w, h);
		Graphics g = im.getGraphics();
		g.setColor(0x806020);
		if (frame == 0)
			g.fillRect(1, h / 3, w - 2, h - h / 3);
		else
			g.fillRect(0, 1, w, h - 2);
		g.setColor(0x40c040);
		g.fillRect(w / 2 - 1, 0, 2, h / 3);
		return im;
	}

	/** A new game: the first level, a fresh gimp, nothing built yet. */
	void resetState()
	{
		currentLevel = 0;
		selectedLevel = 1;
		// Any value but 0 makes unloadLevel take the new-game branch, so currentLevel becomes
		// selectedLevel - 1 = 0.
		levelKind = 2;
		tickCount = 0;
		dimLevel = 0;
		frameIndex = KIND_PLAYER;
		unloadLevel();
	}

	private void resetPlayer()
	{
		Sprite2 p = sprites[playerIndex];
		p.height = 20;
		p.kind = KIND_PLAYER;
		p.visible = 1;
		p.health = FULL_HEALTH;
		p.energy = 0;
		p.mode = 0;
		p.timer = 0;
		p.blinkTimer = 0;
	}

	/**
	 * The level loading screen is left for play: the level played before is dropped and the next
	 * frame of play builds the one for currentLevel. A new game starts here at selectedLevel with
	 * a fresh gimp.
	 */
	void unloadLevel()
	{
		if (levelKind != 0)
		{
			currentLevel = selectedLevel - 1;
			resetPlayer();
			levelKind = 0;
		}
		// Only the gimp survives, so his health, bottles and weapon carry into the next level.
		for (int i = 0; i < spriteCount; i++)
			if (i != playerIndex)
				sprites[i] = null;
		spriteCount = 1;
		floorCount = 0;
		ladderCount = 0;
		copCount = 0;
		spawnIndex = -1;
		loadStep = 1;
		// Held flags latched on the loading screen would otherwise jump or fire on the first frame
		// of play.
		clearKeys();
	}

	/**
	 * Called when a level is complete and currentLevel has moved on: after the tenth the game is
	 * won; otherwise the gimp gets his breath back for the next.
	 */
	void startLevel()
	{
		// currentLevel has already moved on, so reaching maxLevel means the last level is done.
		// Screen 2 is the same one drawWorld shows when the gimp is down.
		if (currentLevel >= canvas.maxLevel)
		{
			canvas.setScreen(2);
			return;
		}
		Sprite2 p = sprites[playerIndex];
		// Health is raised to 50 and never lowered: 80 stays 80, 20 becomes 50.
		if (p.health < FULL_HEALTH / 2)
			p.health = FULL_HEALTH / 2;
		// The loading screen shows who waits in the next level.
		frameIndex = KIND_COP;
	}

	private Rect rect(int left, int top, int right, int bottom)
	{
		Rect r = new Rect();
		r.left = left;
		r.top = top;
		r.right = right;
		r.bottom = bottom;
		return r;
	}

	/**
	 * Must follow buildLevel's order: the ground at 0, then storey by storey, columns left to
	 * right. For example, with 3 columns, storey 2 column 1 is 1 + 3 + 1 = 5.
	 */
	private int floorIndex(int storey, int column)
	{
		return storey == 0 ? 0 : 1 + (storey - 1) * columns + column;
	}

	/**
	 * Stands the sprite with its feet on the floor's top. The caller must leave a free slot, since
	 * spriteCount is not checked here.
	 */
	private Sprite2 add(int kind, int size, int height, int x, int floor)
	{
		Sprite2 s = new Sprite2((byte) size);
		s.kind = (byte) kind;
		s.height = (byte) height;
		s.facing = -1;
		s.index = floor;
		sprites[spriteCount] = s;
		spriteX[spriteCount] = x;
		spriteY[spriteCount] = floors[floor].top - height;
		spriteCount++;
		return s;
	}

	/**
	 * Lays out the level currentLevel: the ground, three storeys of platforms in columns, a ladder
	 * from each platform to the floor below, the friends at the far end of the top storey, bottles,
	 * valrinex and the cops, who come out one by one.
	 */
	private void buildLevel()
	{
		int n = currentLevel;
		// Levels grow wider and alternate between two and three columns. Level 0 is 352 wide with
		// two spans of 176; level 1 is 384 wide with three spans of 128.
		worldWidth = 352 + 32 * n;
		columns = 2 + n % 2;
		int span = worldWidth / columns;
		floorCount = 0;
		ladderCount = 0;
		floors[floorCount++] = rect(0, GROUND, worldWidth, WORLD_HEIGHT);
		for (int s = 1; s <= STOREYS; s++)
		{
			int top = GROUND - FLOOR_GAP * s;
			for (int i = 0; i < columns; i++)
			{
				// Every platform covers its column but 28 pixels each side, where the ladders stand.
				int left = i * span + 4 + (n * 7 + s * 13 + i * 11) % 24;
				int right = (i + 1) * span - 4 - (n * 5 + s * 11 + i * 7) % 24;
				floors[floorCount++] = rect(left, top, right, top + 6);
				// The ladder starts at least 32 in from its column's left and ends at least 33
				// before its right, while the platform leaves at most 27 on each side, so every
				// ladder stands under its platform. span must exceed 74 for the modulus, and the
				// narrowest span, 128, does.
				int x = i * span + 32 + (n * 13 + s * 29 + i * 17) % (span - 74);
				// A ladder reaches FLOOR_GAP down from its platform's top to the top of the storey
				// below. Storey 1's ladders end on the ground.
				ladders[ladderCount++] = rect(x, top, x + 10, top + FLOOR_GAP);
			}
		}

		// Cuts the list back to the gimp alone; this and add() assume playerIndex is 0.
		spriteCount = 1;
		Sprite2 p = sprites[playerIndex];
		spriteX[playerIndex] = 8;
		spriteY[playerIndex] = GROUND - p.height;
		p.verticalSpeed = 0;
		p.jumpState = 0;
		p.facing = 1;
		p.flags = 0;

		// The friends must be added first, at index 1, because drawWorld ends the level by
		// sprites[1].
		Rect end = floors[floorIndex(STOREYS, columns - 1)];
		add(KIND_FRIEND, 12, 20, end.right - 16, floorIndex(STOREYS, columns - 1));
		for (int i = 0; i < columns; i++)
		{
			Rect f = floors[floorIndex(1, i)];
			add(KIND_BOTTLE, 6, 10, f.left + 6, floorIndex(1, i));
			f = floors[floorIndex(2, i)];
			Sprite2 v = add(KIND_VALRINEX, 8, 8, f.right - 14, floorIndex(2, i));
			// Some valrinex give extra health, the others nothing.
			v.bonus = (byte) ((i + n) % 2 == 0 ? 25 : 0);
		}

		// Cops take the slots from firstCop to firstCop + copCount - 1 in one run. Thrown bottles
		// are added only after them, so loops over that range see cops only.
		firstCop = spriteCount;
		// For example, level 4 with b.difficulty 2 gives 2 + 2 + 1 = 5 cops: on the ground,
		// storeys 1, 2, 3, then the ground again.
		copCount = 2 + n / 2 + b.difficulty - 1;
		for (int j = 0; j < copCount && spriteCount < MAX_SPRITES; j++)
		{
			int storey = j % (STOREYS + 1);
			int floor = floorIndex(storey, (j + n) % columns);
			Rect f = floors[floor];
			// Cops on the ground start at the far end, away from the gimp.
			int x = storey == 0 ? worldWidth - 30 - j * 24 : (f.left + f.right) / 2;
			Sprite2 c = add(KIND_COP, 12, 22, x, floor);
			c.health = 1 + b.difficulty;
			// A paused cop is neither moved, drawn, hit nor harmful until drawWorld lets him out.
			c.paused = 1;
		}
		// This is the count actually placed, which is fewer than asked for when MAX_SPRITES ran
		// out.
		copCount = spriteCount - firstCop;
		spawnIndex = 0;
		// loadStep 0 stops drawBackground from building again, and spawnIndex 0 starts drawWorld
		// letting cops out.
		loadStep = 0;
		// Levels play tracks 1 to 5 in turn; track 6 is kept for a completed level.
		canvas.menuController.playTrackIfEnabled(1 + n % 5);
	}

	private void clearKeys()
	{
		key0Held = key1Held = key2Held = key3Held = key4Held = false;
		key5Held = key6Held = key7Held = key8Held = key9Held = false;
		starHeld = hashHeld = upHeld = downHeld = leftHeld = rightHeld = fireHeld = false;
	}

	private boolean overlaps(int i, int x, int y, int w, int h)
	{
		return spriteX[i] < x + w && x < spriteX[i] + sprites[i].width
				&& spriteY[i] < y + h && y < spriteY[i] + sprites[i].height;
	}

	private boolean touchesPlayer(int i)
	{
		Sprite2 p = sprites[playerIndex];
		return overlaps(i, spriteX[playerIndex], spriteY[playerIndex], p.width, p.height);
	}

	/**
	 * The ladder within reach of x (its rails or 4 pixels beside) on which feet can go up (way
	 * -1), down (way 1) or just stay (way 0), or null.
	 */
	private Rect ladderAt(int x, int feet, int way)
	{
		for (int i = 0; i < ladderCount; i++)
		{
			Rect l = ladders[i];
			if (x >= l.left - 4 && x < l.right + 4 && feet >= l.top + (way < 0 ? 1 : 0)
					&& feet <= l.bottom - (way > 0 ? 1 : 0))
				return l;
		}
		return null;
	}

	/** The floor the feet land on when they go from feet to newFeet, or null. */
	private Rect floorUnder(int x, int w, int feet, int newFeet)
	{
		for (int i = 0; i < floorCount; i++)
		{
			Rect f = floors[i];
			if (x + w > f.left && x < f.right && f.top >= feet && f.top <= newFeet)
				return f;
		}
		return null;
	}

	private int toScreenX(int x)
	{
		return x - cameraX;
	}

	private int toScreenY(int y)
	{
		return y - cameraY + HUD_HEIGHT;
	}

	private void drawSprite(Graphics g, int i, int frame)
	{
		g.drawImage(frames[sprites[i].kind][frame], toScreenX(spriteX[i]), toScreenY(spriteY[i]),
				Graphics.LEFT | Graphics.TOP);
	}

	/** Builds the level if it is not yet, follows the gimp and draws the sky, floors and ladders. */
	void drawBackground(Graphics g)
	{
		if (loadStep != 0)
			buildLevel();
		Sprite2 p = sprites[playerIndex];
		int view = screenHeight - HUD_HEIGHT;
		// The camera centres the gimp but never shows past the world's edges. On a 176-wide screen
		// in a 352-wide level it runs from 0 to 176.
		if (worldWidth <= screenWidth)
			cameraX = 0;
		else
			cameraX = Math.max(0, Math.min(worldWidth - screenWidth,
					spriteX[playerIndex] + p.width / 2 - screenWidth / 2));
		// A view taller than the world gives a negative cameraY, which puts the ground at the
		// screen's bottom. With a screen 208 high, the view is 196 and cameraY is -20, so the
		// world's bottom, 176, is drawn at 176 + 20 + 12 = 208.
		if (view >= WORLD_HEIGHT)
			cameraY = WORLD_HEIGHT - view;
		else
			cameraY = Math.max(0, Math.min(WORLD_HEIGHT - view,
					spriteY[playerIndex] + p.height / 2 - view / 2));

		// With maxLevel 10, levels 0-3 get the parks, 4-6 the streets and 7-9 the stations.
		// currentLevel must stay below maxLevel or the index overruns.
		int[] theme = THEMES[currentLevel * THEMES.length / canvas.maxLevel];
		g.setColor(dimLevel > 0 ? 0x600000 : theme[0]);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Trees, houses or tiles far behind, going by at half speed.
		g.setColor(theme[2]);
		// -(cameraX / 2) % 48 is 0 or negative in Java, so the first block starts at or left of
		// the screen's edge.
		for (int x = -(cameraX / 2) % 48; x < screenWidth; x += 48)
			g.fillRect(x, toScreenY(GROUND - 60 - (x + cameraX / 2) % 3 * 12), 28, 60 + (x + cameraX / 2) % 3 * 12);
		g.setColor(theme[1]);
		for (int i = 0; i < floorCount; i++)
		{
			Rect f = floors[i];
			g.fillRect(toScreenX(f.left), toScreenY(f.top), f.right - f.left, f.bottom - f.top);
		}
		g.setColor(0xc0a060);
		for (int i = 0; i < ladderCount; i++)
		{
			Rect l = ladders[i];
			int x = toScreenX(l.left);
			int y = toScreenY(l.top);
			g.drawLine(x, y, x, y + l.bottom - l.top);
			g.drawLine(x + 9, y, x + 9, y + l.bottom - l.top);
			// Rungs come every 6 pixels, starting 4 below the top.
			for (int r = 4; r < l.bottom - l.top; r += 6)
				g.drawLine(x, y + r, x + 9, y + r);
		}
	}

	/**
	 * Moves the gimp by the keys: left/right (4/6) run, up (2) climbs a ladder or jumps, down (8)
	 * climbs down, FIRE, '*' or 5 punch or throw a bottle, '#' changes the weapon. Then draws him;
	 * he blinks while a hit shows.
	 */
	void drawPlayer(Graphics g)
	{
		Sprite2 p = sprites[playerIndex];
		int x = spriteX[playerIndex];
		int y = spriteY[playerIndex];
		// Up and down act for as long as the key is down. Jump, fire and change use the latched
		// flags, so a tap shorter than a frame still counts; clearing them here makes it count
		// only once.
		boolean up = upPressed || key2Pressed;
		boolean down = downPressed || key8Pressed;
		boolean jump = upHeld || key2Held;
		boolean fire = fireHeld || starHeld || key5Held;
		boolean change = hashHeld;
		upHeld = key2Held = fireHeld = starHeld = key5Held = hashHeld = false;

		if (change)
			p.mode = (byte) (p.mode == 0 && p.energy > 0 ? 1 : 0);

		boolean moving = false;
		if (leftPressed || key4Pressed)
		{
			x -= RUN;
			p.facing = -1;
			moving = true;
		}
		else if (rightPressed || key6Pressed)
		{
			x += RUN;
			p.facing = 1;
			moving = true;
		}
		x = Math.max(0, Math.min(worldWidth - p.width, x));

		int feet = y + p.height;
		// Up looks for a ladder whose top is above the feet and down for one whose bottom is below
		// them, so climbing stops at either end.
		Rect ladder = up ? ladderAt(x + p.width / 2, feet, -1) : down ? ladderAt(x + p.width / 2, feet, 1) : null;
		if (ladder != null)
		{
			p.jumpState = 2;
			// Centres him on the 10-wide ladder.
			x = ladder.left + 5 - p.width / 2;
			feet += up ? -CLIMB : CLIMB;
			feet = Math.max(ladder.top, Math.min(ladder.bottom, feet));
			y = feet - p.height;
			p.verticalSpeed = 0;
			// Up is also the jump key; on a ladder it only climbs.
			jump = false;
		}
		else if (p.jumpState == 2 && !moving && ladderAt(x + p.width / 2, feet, 0) != null)
		{
			// Holds on to the ladder.
			jump = false;
		}
		else
		{
			if (jump && p.jumpState == 0)
			{
				p.verticalSpeed = -JUMP;
			}
			// Gravity applies on a floor too: the floor is found again at the feet, which keeps
			// jumpState 0 every frame. A jump rises 8 + 6 + 4 + 2 = 20 pixels, less than
			// FLOOR_GAP, so higher storeys are reached only by ladder.
			p.verticalSpeed += GRAVITY;
			if (p.verticalSpeed > 8)
				p.verticalSpeed = 8;
			int newFeet = feet + p.verticalSpeed;
			// Only a fall lands; while rising he passes up through platforms. Any floor whose top
			// lies between the old and the new feet is caught, so the cap of 8 cannot skip one.
			Rect floor = p.verticalSpeed > 0 ? floorUnder(x, p.width, feet, newFeet) : null;
			if (floor != null)
			{
				newFeet = floor.top;
				p.verticalSpeed = 0;
				p.jumpState = 0;
			}
			else
				p.jumpState = 1;
			if (newFeet > GROUND)
				newFeet = GROUND;
			y = newFeet - p.height;
		}
		spriteX[playerIndex] = x;
		spriteY[playerIndex] = y;

		if (p.timer > 0)
			p.timer--;
		// timer blocks fire until the last punch or throw is over. A punch sets 3, so the next one
		// can come three frames later.
		if (fire && p.timer == 0)
		{
			if (p.mode == 1 && p.energy > 0)
				throwBottle();
			else
				punch();
		}
		if (moving || p.jumpState == 2 && (up || down))
			p.frameIndex++;
		if (p.blinkTimer > 0)
			p.blinkTimer--;
		// While a hit shows he is drawn only on even blinkTimer values, so he flickers.
		if (p.blinkTimer % 2 == 0)
			drawSprite(g, playerIndex, p.frameIndex / 2 % 2);
		if (p.timer > 0)
		{
			g.setColor(0xf0c090);
			g.fillRect(toScreenX(p.facing > 0 ? x + p.width : x - 8), toScreenY(y + 7), 8, 4);
		}
	}

	private void punch()
	{
		Sprite2 p = sprites[playerIndex];
		p.timer = 3;
		int x = spriteX[playerIndex];
		// The fist reaches 14 pixels in front of him, between 2 and 14 pixels below his top.
		int fistX = p.facing > 0 ? x + p.width : x - 14;
		for (int i = firstCop; i < firstCop + copCount; i++)
		{
			Sprite2 c = sprites[i];
			// Cops not yet let out, or already down, cannot be hit.
			if (c.visible == 1 && c.paused == 0 && overlaps(i, fistX, spriteY[playerIndex] + 2, 14, 12))
			{
				hurtCop(i, 1);
				Rect f = floors[c.index];
				// Knocks the cop 8 pixels back but keeps him on his platform.
				spriteX[i] = Math.max(f.left, Math.min(f.right - c.width, spriteX[i] + 8 * p.facing));
			}
		}
	}

	private void throwBottle()
	{
		Sprite2 p = sprites[playerIndex];
		p.energy--;
		// Throwing the last bottle puts the fist back in hand.
		if (p.energy == 0)
			p.mode = 0;
		p.timer = 2;
		if (spriteCount >= MAX_SPRITES)
			return;
		Sprite2 t = new Sprite2((byte) 6);
		t.kind = KIND_THROWN;
		t.facing = p.facing;
		// 14 ticks at 8 pixels a tick gives about 112 pixels of flight.
		t.lifeTime = 14;
		sprites[spriteCount] = t;
		spriteX[spriteCount] = p.facing > 0 ? spriteX[playerIndex] + p.width : spriteX[playerIndex] - 6;
		spriteY[spriteCount] = spriteY[playerIndex] + 6;
		spriteCount++;
	}

	private void hurtCop(int i, int damage)
	{
		Sprite2 c = sprites[i];
		c.health -= damage;
		// blinkTimer shows the star for 4 ticks, and delayTicks stops the cop for 6.
		c.blinkTimer = 4;
		c.delayTicks = 6;
		if (c.health <= 0)
			c.visible = 0;
	}

	/**
	 * The cops walk their platform and turn at its ends; one who sees the gimp on his floor runs at
	 * him. A touch costs the gimp health, more on a higher skill, and flashes the lights.
	 */
	void drawEnemies(Graphics g)
	{
		Sprite2 p = sprites[playerIndex];
		for (int i = firstCop; i < firstCop + copCount; i++)
		{
			Sprite2 c = sprites[i];
			// Counts down even for a downed cop, so the star from his last hit still fades.
			if (c.blinkTimer > 0)
				c.blinkTimer--;
			if (c.visible == 0 || c.paused != 0)
				continue;
			if (c.delayTicks > 0)
				c.delayTicks--;
			else
			{
				Rect f = floors[c.index];
				int speed = 1 + b.difficulty / 2;
				int dx = spriteX[playerIndex] - spriteX[i];
				// Only the height is compared. Every platform of a storey has the same top, so a
				// gimp on the next platform within 96 pixels also makes the cop run, though he
				// cannot leave his own platform.
				if (spriteY[playerIndex] + p.height == f.top && dx > -96 && dx < 96)
				{
					c.facing = (byte) (dx < 0 ? -1 : 1);
					speed++;
				}
				spriteX[i] += c.facing * speed;
				if (spriteX[i] < f.left)
				{
					spriteX[i] = f.left;
					c.facing = 1;
				}
				if (spriteX[i] + c.width > f.right)
				{
					spriteX[i] = f.right - c.width;
					c.facing = -1;
				}
				c.frameIndex++;
			}
			// A dazed cop still hurts on touch. The gimp's blinkTimer of 15 is his grace: no touch
			// counts until it runs out.
			if (p.blinkTimer == 0 && p.health > 0 && touchesPlayer(i))
			{
				// For example, b.difficulty 1 costs 8 health a touch and 2 costs 12.
				p.health -= 4 + 4 * b.difficulty;
				p.blinkTimer = 15;
				b.flashCounter = 6;
				dimLevel = 1;
				// Pushes the gimp 12 pixels away from the cop, kept inside the world.
				spriteX[playerIndex] = Math.max(0, Math.min(worldWidth - p.width,
						spriteX[playerIndex] + (spriteX[playerIndex] < spriteX[i] ? -12 : 12)));
			}
			drawSprite(g, i, c.frameIndex / 2 % 2);
		}
	}

	/**
	 * Bottles, valrinex and the friends: a bottle picked up is two more to throw, a valrinex gives
	 * its bonus health, and the friends are the end of the level.
	 */
	void drawItems(Graphics g)
	{
		Sprite2 p = sprites[playerIndex];
		for (int i = 0; i < spriteCount; i++)
		{
			Sprite2 s = sprites[i];
			// The loop runs over every sprite, but only these kinds are handled here.
			if (s.visible == 0 || (s.kind != KIND_BOTTLE && s.kind != KIND_VALRINEX && s.kind != KIND_FRIEND))
				continue;
			if (touchesPlayer(i))
			{
				if (s.kind == KIND_BOTTLE)
				{
					p.energy += 2;
					s.visible = 0;
				}
				else if (s.kind == KIND_VALRINEX)
				{
					// Health is capped at FULL_HEALTH, and a valrinex with bonus 0 is still used
					// up.
					p.health = Math.min(FULL_HEALTH, p.health + s.bonus);
					s.visible = 0;
				}
				else
					s.flags = 1;
			}
			if (s.visible != 0)
				drawSprite(g, i, s.kind == KIND_FRIEND ? tickCount / 4 % 2 : tickCount / 2 % 2);
		}
	}

	/** Thrown bottles fly until they hit a cop, who goes down, or their flight ends. */
	void drawEffects(Graphics g)
	{
		for (int i = 0; i < spriteCount; i++)
		{
			Sprite2 t = sprites[i];
			if (t.kind != KIND_THROWN || t.visible == 0)
				continue;
			spriteX[i] += 8 * t.facing;
			t.lifeTime--;
			// A bottle that has left either end of the world or used up its flight stops before it
			// can hit a cop.
			if (t.lifeTime <= 0 || spriteX[i] < 0 || spriteX[i] > worldWidth)
				t.visible = 0;
			// One bottle hits at most one cop.
			for (int j = firstCop; j < firstCop + copCount && t.visible != 0; j++)
			{
				Sprite2 c = sprites[j];
				if (c.visible == 1 && c.paused == 0 && overlaps(j, spriteX[i], spriteY[i], t.width, t.height))
				{
					// The damage is the cop's whole health, so a bottle always downs him.
					hurtCop(j, c.health);
					t.visible = 0;
				}
			}
			if (t.visible != 0)
				drawSprite(g, i, t.lifeTime / 2 % 2);
		}
		// A cop just hit shows a star.
		g.setColor(0xffff00);
		for (int j = firstCop; j < firstCop + copCount; j++)
			if (sprites[j].blinkTimer > 0)
			{
				// The star sits above the middle of the 12-wide cop.
				int x = toScreenX(spriteX[j] + 6);
				int y = toScreenY(spriteY[j] - 4);
				g.drawLine(x - 4, y, x + 4, y);
				g.drawLine(x, y - 4, x, y + 4);
			}
	}

	/** The bar at the top: health, bottles, the weapon in hand and the level. */
	void drawOverlay(Graphics g)
	{
		Sprite2 p = sprites[playerIndex];
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, HUD_HEIGHT);
		g.setColor(0x404040);
		g.fillRect(2, 3, 50, 6);
		g.setColor(getAccentColor());
		// The bar gives 50 pixels for 100 health; negative health draws it empty.
		g.fillRect(2, 3, Math.max(0, p.health) / 2, 6);
		g.setColor(0xffffff);
		g.drawString((p.mode == 1 ? "B" : "F") + " x" + p.energy, 58, 0, Graphics.LEFT | Graphics.TOP);
		g.drawString("L" + (currentLevel + 1), screenWidth - 2, 0, Graphics.RIGHT | Graphics.TOP);
		if (dimLevel > 0 && b.flashCounter % 2 == 0)
		{
			g.setColor(0xff0000);
			g.drawRect(0, HUD_HEIGHT, screenWidth - 1, screenHeight - HUD_HEIGHT - 1);
		}
	}

	/**
	 * The end of a frame of play: lets the next cop out every two seconds, and ends the level when
	 * the gimp is down (game over) or has reached his friends (level complete).
	 */
	void drawWorld(Object graphics)
	{
		// Lets one cop out every 20 ticks, the first on tick 1. spawnIndex -1 keeps this off until
		// the level is built.
		if (spawnIndex >= 0 && spawnIndex < copCount && tickCount % 20 == 1)
		{
			sprites[firstCop + spawnIndex].paused = 0;
			spawnIndex++;
		}
		// This is checked before the friends, so a gimp downed on the frame he reaches them still
		// loses.
		if (sprites[playerIndex].health <= 0)
		{
			b.flashCounter = 11;
			dimLevel = 2;
			canvas.setScreen(2);
		}
		else if (spriteCount > 1 && sprites[1].kind == KIND_FRIEND && sprites[1].flags == 1)
		{
			b.flashCounter = 11;
			canvas.setScreen(3);
			canvas.menuController.playTrackIfEnabled(6);
		}
	}

	/** The menus' background: bands of the style's colour, lighter downwards, darker while dimLevel is up. */
	void drawBackdrop(int x, int y, int w, int h, int style, Graphics g)
	{
		for (int by = 0; by < h; by += 8)
		{
			// The grey runs from 0x20 at the top to at most 0x5f at the bottom, 0x10 less for each
			// dimLevel, and never below 0.
			int shade = Math.max(0, 0x20 + by * 0x40 / h - dimLevel * 0x10);
			// + binds before &, so the grey is added to the whole colour and the sum cut to 24
			// bits. The scenery channels reach 0x48 at most, and with at most 0x5f added no
			// channel carries into the next. style must be 0 to 2.
			g.setColor(THEMES[style][2] + (shade << 16 | shade << 8 | shade) & 0xffffff);
			g.fillRect(x, y + by, w, 8);
		}
	}

	/** Once the title is left: a white flash over the screen and the lights blink. */
	void drawTransition(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		b.flashCounter = 11;
	}

	/** The colour of the third light: the gimp's health, green, yellow or red. */
	int getAccentColor()
	{
		int health = sprites[playerIndex].health;
		// For example, 61 is green, 60 and 31 are yellow, and 30 and below are red.
		if (health > 60)
			return 0x00ff00;
		if (health > 30)
			return 0xffff00;
		return 0xff0000;
	}

	/**
	 * Records the class with the host as the static initialiser does, so it is cleaned after the
	 * game ends.
	 */
	public static void staticClinitSuperClone() { CalraRel.classLoaded("Valrinex.d"); }
	public static void staticSuperCleaningRoutine() {}
}
