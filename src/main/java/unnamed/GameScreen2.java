/*
 * Runs the game on one full-screen canvas. The constructor starts a thread that loads the fonts
 * and then repaints about every 83 ms. Each paint calls renderScreen, which picks a routine by
 * screenId, and that routine both updates and draws its screen. Loading is spread over many frames
 * by loadStage counters that read packed resource files through openResource and readResource.
 * buildObjects then turns the level's object records into saved entries, and updateObjects moves
 * those entries in and out of pool slots as they enter or leave camera range. updateCamera sets a
 * camera target, renderWorld eases the scroll towards it and blits a wrapping tile buffer. Menus,
 * cutscene scripts, the ending pages, keys, music and saved settings all share these static
 * fields.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/*
 * The game's main engine class: canvas, main loop, level loading, camera, menus and resources.
 */

public final class GameScreen2 extends Canvas implements Runnable, PublicKeys {
	/**
	 * The single canvas, set by the constructor before the thread starts, so gameLoop can call
	 * repaint and serviceRepaints on it.
	 */
	private static GameScreen2 instance;

	// This is the pre-title screen.
	private static final int STATE_BOOT = 1;
	// This loads the startup resources.
	private static final int STATE_LOADING = 2;
	// This is the splash screen.
	private static final int STATE_SPLASH = 4;
	// This is the menu screen.
	private static final int STATE_MENU = 5;
	// This is called to (re)load a level.
	private static final int STATE_LEVEL_LOAD = 6;
	// This is used during actual gameplay.
	private static final int STATE_GAME = 8;
	// This is the in-game pause menu.
	private static final int STATE_BETWEEN_MENU = 9;
	// This is the scrolling credits text.
	private static final int STATE_SHOW_CREDITS = 10;
	// This is the scrolling text shown before the first level.
	private static final int STATE_CONTROLS = 14;
	// This displays the level title with the score and rank.
	private static final int STATE_LEVEL_TITLE = 15;
	// This is the screen with the links to other games.
	private static final int STATE_PRE_END = 16;

	/**
	 * Capacity of objPool and freeSlots. Many loops below use the literal 40 instead, so both must
	 * stay equal.
	 */
	public static final int OBJPOOL_SIZE = 40;
	/**
	 * Capacity of dynPool. Loops below use the literal 15 for it.
	 */
	public static final int DYNPOOL_SIZE = 15;

	// The random number generator.
	public static Random random;

	// The instance of FakeDisplay that this canvas uses.
	public static FakeDisplay display;

	// The current state.
	public static int screenId;

	// Frame counter of the current screen.
	public static int sceneTick;

	// Tick counter.
	public static int updateCount;

	/**
	 * Set by suspend and hideNotify. While it is true, gameLoop skips frames and paint returns at
	 * once. refreshDisplay and showNotify clear it.
	 */
	public static boolean suspended;
	/**
	 * Stops paint from running renderScreen again while an earlier call is still inside it.
	 */
	public static boolean painting;

	// The UI spritesheets (fonts).
	public static SpriteSheet2[] uiSheets;

	// The array of sprite sheets.
	public static SpriteSheet2[] spriteSheets;

	// The key sequence for the level-select cheat on the main menu.
	public static int[] keyMasks;

	/**
	 * Index into keyMasks of the next key the main-menu cheat expects. It drops to 0 on any other
	 * key.
	 */
	public static int cheatStep;
	public static boolean cheatOn;

	// The number of levels selectable in the level menu.
	public static int menuMax;

	/**
	 * Level that menu item 16 starts. startLevel writes it, and it is saved in byte 4 of the
	 * settings record.
	 */
	public static int unlockedLevel;

	/**
	 * Graphics of the paint call in progress. renderScreen sets it and nulls it afterwards, so the
	 * draw helpers only work inside paint.
	 */
	public static Graphics gfx;

	// The memory pool for objects placed in the level.
	public static GameObject[] objPool;
	/**
	 * Stack of objPool indices. Entries below freeCount are in use, freeSlots[freeCount] is the
	 * next slot handed out, and a release pushes its index back at freeCount-1.
	 */
	public static int[] freeSlots;
	public static int freeCount;

	// Objects spawned at run time (ex. projectiles, etc.)
	public static GameObject[] dynPool;

	// Objects of the running cutscene script.
	public static GameObject[] auxObjs;

	// The AI-driven objects before the camera update.
	public static GameObject[] aiObjs;

	/**
	 * Number of live entries at the front of aiObjs. Removal shifts later entries down, so the
	 * list stays packed.
	 */
	public static int aiCount;

	// The AI-driven objects after the camera update.
	public static GameObject[] aiAfterCam;

	public static int aiAfterCamCount;

	// Packed decorations drawn into the tile buffer, 3 ints each.
	public static int[] effects;
	/**
	 * Number of triples in effects that are in use. resetLevel sets it to 0.
	 */
	public static int effectCount;

	// The object used to draw the decorations.
	public static GameObject portalObj;

	// For each level entry, its slot in objPool, -1 if inactive or -9999 if removed.
	public static int[] objIndex;

	/**
	 * Number of level entries that buildObjects saved into objParams. objRange holds staticCount+1
	 * valid offsets.
	 */
	public static int staticCount;

	// The object sort array.
	public static GameObject[] sortedObjs;

	public static int sortedCount;

	/**
	 * Raw object records of the current level, read by loadLevelData and parsed by buildObjects.
	 */
	public static byte[] objData;
	/**
	 * Spawn x and y of each saved entry, two shorts per entry.
	 */
	public static short[] startPos;
	/**
	 * Flat store of saved entry state. Entry i spans objRange[i] up to objRange[i+1].
	 * updateObjects reads the entry's position at offsets +2 and +3 and its flags at +4, and
	 * acquireObject reads its type at +9.
	 */
	public static int[] objParams;
	/**
	 * Start offset of each entry in objParams. The extra element after the last entry marks the
	 * used length.
	 */
	public static short[] objRange;
	/**
	 * Scratch object that buildObjects initializes and saves with saveEntry, without taking a pool
	 * slot.
	 */
	public static GameObject tmpObj;
	/**
	 * Next free offset in objParams while buildObjects appends entries.
	 */
	public static int entryTop;

	/**
	 * Map size in 16-pixel cells, read from the level's size record.
	 */
	public static int mapWidth;
	public static int mapHeight;

	public static short[] cellTypes;
	/**
	 * Overlay image per cell. The low 7 bits index overlayImages, 127 means none, and bit 7
	 * mirrors the image.
	 */
	public static byte[] overlayIdx;
	public static short[] auxCells;
	/**
	 * Tile image per cell, coded the same way as overlayIdx but indexing tileImages.
	 */
	public static byte[] tileIdx;

	// These are the 2-bit collision values of the map cells.
	public static byte[] cellBits;
	/**
	 * 16×16 images of the level tileset, built by loadImageSet from /t plus the tileset number.
	 */
	public static Image[] tileImages;
	public static Image[] overlayImages;

	// The current level index.
	public static int levelIndex;

	/**
	 * Tileset of the current level, read from stageData. It selects the /t and /ts images and the
	 * music track, and it changes some camera offsets.
	 */
	public static int tilesetId;

	// The next level to load.
	public static int levelSel;

	/**
	 * One record per level: a tileset id, a sheet count, then that many sprite-sheet indices.
	 * runLoadSteps skips the earlier records using each record's count.
	 */
	public static byte[] stageData;
	/**
	 * Four-byte records. Byte 0 is an object type code, the low three bytes read little-endian
	 * give the kind, which contains the type code, and byte 3 is the variant. buildObjects scans
	 * 168 bytes, which is 42 records.
	 */
	public static byte[] typeTable;
	/**
	 * Four bytes per sprite sheet. Byte 0 is the library number, negative for sheets loaded at
	 * startup from /s, and byte 1 is the entry index inside that library.
	 */
	public static byte[] libTable;

	// The level loading stage.
	public static int loadStage;

	/**
	 * Loading text drawn once into an off-screen strip. runLoadSteps uncovers it from left to
	 * right and drops it when the level starts.
	 */
	public static Image progressStrip;
	public static Graphics progressGfx;

	/**
	 * RGB of the middle of the loading-screen gradient. gradTo is the colour at its top and bottom
	 * edges.
	 */
	private static int[] gradFrom;
	private static int[] gradTo;
	/**
	 * Two text ids per level shown while loading: the first from stage 0, the second from stage
	 * 20. A value of -1 picks a random id from iconChoices.
	 */
	public static int[][] levelPairs;

	public static int[] iconChoices;
	public static int iconId;
	/**
	 * Read position in stageData while the level's sprite sheets load.
	 */
	public static int dataPos;
	/**
	 * Number of the level's sprite sheets still to load. Each stage from 6 to 44 loads one sheet
	 * while this count is above zero.
	 */
	public static int spriteLoadLeft;

	// The current *.lib file that is loaded.
	public static int loadedLib;

	// Pairs of (old cell value, cell index) to undo changes of cellBits.
	public static int[] undoStack;

	/**
	 * Index of the top used slot of undoStack, -1 when the stack is empty. Each push takes two
	 * slots.
	 */
	public static int undoTop;

	// The level title shown in STATE_LEVEL_TITLE.
	public static String levelTitle;

	/**
	 * Set by hideNotify so that drawLevelTitle repaints its background when the game resumes.
	 */
	public static boolean titleRefresh;

	// If true, the camera moves smoothly towards its target.
	public static boolean smoothCamera;

	// The targeted camera position.
	public static int targetX;
	/**
	 * Vertical camera target, paired with targetX. Both are negated world positions in 8-bit fixed
	 * point, so target.y + camY is the target's screen y.
	 */
	public static int camY;

	/**
	 * Offsets used when camFlags bits 0x10 and 0x20 lock the camera to the target.
	 */
	public static int camLockX;
	public static int camLockY;

	/**
	 * Camera zone object set by setFocus. Its params bound the camera, and its edge cells are made
	 * solid through pushUndo.
	 */
	public static GameObject focusObj;
	/**
	 * Object that defines a horizontally repeating zone. While it is set, cellAt and redrawRegion
	 * fold x into wrapLeft..wrapRight, and the map's x clamps are skipped.
	 */
	public static GameObject wrapObj;

	/**
	 * Zone edges in cells, from setWrapTarget.
	 */
	public static int wrapLeft;
	public static int wrapTop;
	public static int wrapRight;
	public static int wrapBottom;

	/**
	 * Left and top of the zone in fixed point: cells << 12 equals pixels × 16 << 8.
	 */
	public static int wrapOffX;
	public static int wrapOffY;

	/**
	 * Set when the target stands still. renderWorld then holds scrollX where it is instead of
	 * easing it.
	 */
	public static boolean camIdle;

	/**
	 * Frames of shake left. Each frame renderWorld offsets the scroll by amount << 7, with the
	 * sign alternating, and counts it down.
	 */
	public static int shakeAmount;
	public static boolean shakeVertical;

	// The clip region for drawClipped. It's either (0,20,176,184) or
	// (0,36,176,136), set by resetClip.
	private static int clipX;
	private static int clipY;
	private static int clipW;
	private static int clipH;

	// The current camera position.
	public static int scrollX;
	public static int scrollY;

	/**
	 * Object bound to sprite sheet 40, created in loading stage 2.
	 */
	public static GameObject uiObj;

	public static int fadeAlpha;

	/**
	 * Scale of the progress bar. drawProgressBar draws nothing while it is 0.
	 */
	public static int progressMax;
	public static int progress;
	/**
	 * Camera tile and pixel position at the last buffer update. When both tile values are -1,
	 * updateDirtyTiles repaints the whole view.
	 */
	public static int lastTileY;
	public static int lastTileX;
	public static int lastCamY;
	public static int lastCamX;

	/**
	 * Tile buffer of 12×13 cells of 16 pixels. It is addressed modulo its size, so scrolling only
	 * repaints the strips that come into view.
	 */
	public static Image bufferImage;
	public static Graphics bufferGfx;

	// Forces a full redraw of the tile buffer.
	public static boolean fullRedraw;

	// Whether to not draw the background tiles.
	public static boolean hideTiles;

	/**
	 * Scripts of the level. A leading byte comes first. Each script then has a little-endian
	 * length and, when the length is positive, a loop-target short, followed by the ops.
	 */
	public static byte[] scriptBytes;
	/**
	 * True while a script runs. updateGameplay then runs the script instead of the objects, and
	 * renderWorld draws only auxObjs.
	 */
	public static boolean inCutscene;
	/**
	 * Set to 21 or 9 when a non-looping script starts and to 0 for a looping one. resetClip
	 * narrows the view only while it is 0.
	 */
	public static int scriptDelay;
	public static int scriptStep;
	public static int scriptBodyStart;
	public static int scriptLoopTarget;
	public static int scriptEnd;
	/**
	 * Read position in scriptBytes. scriptBodyStart..scriptEnd bound the running script.
	 * scriptLoopTarget is where a skip jumps, and a negative value means a skip ends the script.
	 */
	public static int scriptPos;
	public static int scriptOpCount;
	/**
	 * Frames left before executeOps reads the next op.
	 */
	public static int scriptWait;
	public static boolean scriptLoops;
	/**
	 * Cutscene camera position, used as the scroll. Each frame it eases towards panTargetX/Y over
	 * panFrames frames.
	 */
	public static int panStartX;
	public static int panStartY;
	public static int panTargetX;
	public static int panTargetY;
	public static int panFrames;

	// The letterbox bars at the top and bottom of the screen.
	public static int letterboxTarget;
	/**
	 * Step count of the letterbox bars. drawScriptBar moves it by one per frame, and runScript
	 * waits while it moves.
	 */
	public static int letterboxPos;
	public static boolean letterboxOpen;
	public static boolean letterboxMoving;
	/**
	 * Script queued to start after pendingScriptDelay frames. A delay of -1 means nothing is
	 * queued.
	 */
	public static int pendingScript;
	public static int pendingScriptDelay;
	/**
	 * Index into menuLayouts of the menu on screen, -1 before the first setMenu.
	 */
	public static int menuId;
	public static int menuCursor;
	/**
	 * Layout of the menu on screen. Element 0 is the title text, then come the items, and the last
	 * two are the left and right soft-key actions. The value 50 marks an empty slot.
	 */
	public static byte[] currentMenu;

	private static byte[][] menuLayouts;

	public static boolean musicEnabled;
	public static boolean vibrateEnabled;

	/**
	 * 0 to 2, set by menu items 39–41 and saved in byte 2 of the record.
	 */
	public static int difficulty;

	/**
	 * Count of kind-65543 entries whose second parameter is 0. rankOf compares progressCount
	 * against it.
	 */
	public static int totalTargets;
	/**
	 * Menu cursor saved on leaving menus 0 or 3 and restored on returning to them.
	 */
	public static int savedCursor;

	// This is for both the credits and the controls text.
	public static int lineCount;
	/**
	 * Y of the first text line. drawScrollText lowers it by 2 pixels each frame.
	 */
	public static int scrollPos;

	private static Image splashImage;
	private static Image loadingImage;

	/**
	 * Frame counter for the timed pages of drawBootScreen.
	 */
	private static int loadingStep;

	/**
	 * Set when the ending link screen is entered and saved in byte 5. Until it is set, menu item
	 * 86 shows a blinking icon.
	 */
	public static boolean completed;

	/**
	 * Eight images: pages 0–3, then four link icons at indices 4–7.
	 */
	public static Image[] endingImages;
	public static int endingPage;
	public static int endingFlag;
	/**
	 * One more than the number of link rows on page 3. selectedLink cycles through
	 * 1..endingLinks-1.
	 */
	public static int endingLinks;
	public static int endingAnim;
	public static String[] appUrls;
	public static int selectedLink;
	public static String[] storeUrls;
	/**
	 * Menu item index of each link row drawn on page 3. Selecting row r opens
	 * storeUrls[linkSlots[r-1]-1].
	 */
	public static int[] linkSlots;
	public static int[] bannerTextIds;
	public static int[] endingTextIds;
	/**
	 * A value of 1 makes paging skip that page.
	 */
	public static int[] pageLocked;

	/**
	 * False when exactly one page is unlocked, which hides the page arrows.
	 */
	public static boolean showArrows;

	// The colours of the background gradient on STATE_PRE_END.
	private static int[] bgFrom;
	private static int[] bgTo;

	// The height of a gradient bar.
	private static int barHeight;

	/**
	 * Number of bands on each side of the ending gradient: 102 / 2 = 51.
	 */
	private static int barCount;

	// The keys held in the last frame (keysHeld), the keys newly pressed
	// (keysPressed), the keys currently down (keyState), and the keys
	// that were pressed and released in-between frames (keyTapped).
	public static int keysHeld;
	public static int keysPressed;
	public static int keyState;
	public static int keyTapped;

	/**
	 * One realized MIDI player per entry of /d4, indexed by track.
	 */
	public static Player[] players;
	/**
	 * Track last started, and the one stopMusic stops.
	 */
	public static int musicPlaying;

	/**
	 * Localized texts read from entry 3 of /d2.
	 */
	private static String[] strings;

	/**
	 * Glyph indices of '0' and 'A' in the glyph list. Digits and capitals are contiguous there, so
	 * they map by offset.
	 */
	public static int digitBase;
	public static int letterBase;
	/**
	 * Glyph indices of one drawn text range. Its 75 entries cap the characters per
	 * drawTextRangeFull call.
	 */
	public static short[] glyphs;
	/**
	 * Extra pixels added after each glyph, one value per font.
	 */
	public static int[] charSpacing;
	/**
	 * Pixel width of the last text drawn. Callers read it to place arrows and icons next to the
	 * text.
	 */
	public static int textWidth;
	/**
	 * Break positions from wrapLines. Line i runs from lineBreaks[i]+1 up to lineBreaks[i+1].
	 */
	private static short[] lineBreaks;
	public static String resourceName;
	/**
	 * Number of offsets in the open pack. Entry i ends where entry i+1 begins, so only entries
	 * 0..resourceCount-2 are readable.
	 */
	public static int resourceCount;
	/**
	 * Next unread entry while a pack is being streamed.
	 */
	public static int resourceCursor;
	public static int[] resourceOffsets;
	/**
	 * All entries of a pack opened with keepAll. It is null in streaming mode.
	 */
	public static byte[][] resourceData;
	public static InputStream resourceStream;

	static {
		CalraRel.classLoaded("bj");
		random = new Random();
		uiSheets = new SpriteSheet2[2];
		keyMasks = new int[] { 2, 8, 128, 512 };
		menuMax = 1;
		freeSlots = new int[OBJPOOL_SIZE];
		freeCount = 0;
		objIndex = new int[300];
		staticCount = 0;
		sortedCount = 0;
		// Every pool object starts with slot -1, which the update, draw and allocation loops treat
		// as unused.
		objPool = new GameObject[OBJPOOL_SIZE];
		for (int i = 0; i < OBJPOOL_SIZE; i++) {
			objPool[i] = new GameObject();
			objPool[i].slot = -1;
		}
		dynPool = new GameObject[DYNPOOL_SIZE];
		for (int i = 0; i < DYNPOOL_SIZE; i++) {
			dynPool[i] = new GameObject();
			dynPool[i].slot = -1;
		}
		auxObjs = new GameObject[11];
		aiObjs = new GameObject[10];
		aiAfterCam = new GameObject[10];
		startPos = new short[600];
		objRange = new short[300];
		tmpObj = new GameObject();
		entryTop = 0;
		gradFrom = new int[] { 69, 214, 174 };
		gradTo = new int[] { 0, 1, 21 };
		levelPairs = new int[][] { { 63, 53 }, { -1, 65 }, { 55, -1 }, { 56, 62 }, { 57, -1 },
				{ -1, -1 }, { 59, -1 }, { 60, -1 } };
		iconChoices = new int[] { 54, 61, 62, 64 };
		smoothCamera = true;
		camLockX = 0;
		camLockY = 0;
		camIdle = false;
		fadeAlpha = 0;
		progressMax = 0;
		progress = 0;
		// The tile buffer is made here. setScreen drops it to free memory when the splash image is
		// released, and runLoadSteps makes it again.
		bufferImage = Image.createImage(192, 208);
		bufferGfx = bufferImage.getGraphics();
		fullRedraw = false;
		hideTiles = false;
		letterboxTarget = 0;
		letterboxPos = 0;
		letterboxOpen = false;
		letterboxMoving = false;
		menuId = -1;
		// Each layout is a title text id, item ids, then the left and right soft-key ids.
		menuLayouts = new byte[][] { { 50, 1, 16, 86, 2, 4, 5, 6, 50, 43 },
				{ 50, 7, 8, 9, 10, 11, 12, 13, 14, 42, 43 }, { 2, 18, 20, 42, 44 },
				{ 50, 23, 2, 4, 24, 25, 6, 42, 43 }, { 50, 26, 28, 27 },
				{ 35, 36, 37, 50, 43 }, { 50, 29, 31, 30 },
				{ 50, 39, 40, 41, 42, 43 },
				{ 50, 50, 43 }, { 50, 71, 50, 43 }, { 50, 72, 73, 75, 74 },
				{ 71, 68, 70, 69 }, { 50, 32, 34, 33 },
				{ 50, 66, 42, 50 }, { 50, 94, 90, 92, 93, 42, 43 } };
		musicEnabled = true;
		vibrateEnabled = true;
		difficulty = 1;
		savedCursor = 1;
		lineCount = 0;
		scrollPos = 0;
		splashImage = null;
		loadingImage = null;
		loadingStep = 0;
		endingImages = null;
		endingPage = 0;
		endingFlag = 0;
		endingLinks = 0;
		endingAnim = 0;
		appUrls = null;
		selectedLink = 1;
		storeUrls = null;
		linkSlots = null;
		bannerTextIds = new int[] { 91, 97, 98 };
		endingTextIds = new int[] { 87, 88, 89 };
		pageLocked = new int[] { 0, 0, 0, 0 };
		showArrows = true;
		bgFrom = new int[] { 0, 1, 250 };
		bgTo = new int[] { 0, 0, 1 };
		barHeight = 2;
		// 102 is half of the 204-pixel screen, so barCount bands of barHeight mirrored above and
		// below fill the screen.
		barCount = 102 / barHeight;
		String glyphList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&";
		// The glyph order matches the frame order of the font sheets, and drawTextRangeFull uses
		// its position as the frame index.
		digitBase = glyphList.indexOf('0');
		letterBase = glyphList.indexOf('A');
		glyphList.length();
		glyphs = new short[75];
		charSpacing = new int[] { 0, 0 };
		lineBreaks = new short[100];
	}

	/**
	 * Makes this canvas current and starts its thread, which runs run(). instance is assigned
	 * before the thread starts, so gameLoop can use it.
	 */
	public GameScreen2() {
		// Set this to full screen.
		this.setFullScreenMode(true);
		instance = this;
		FakeDisplay.getDisplay(GloftRRRA.instance).setCurrent(this);
		display = FakeDisplay.getDisplay(GloftRRRA.instance);
		new Thread(this).start();
	}

	/**
	 * If the canvas was suspended, makes it current again, and in every case asks for a repaint.
	 */
	public final void refreshDisplay() {
		if (suspended) {
			suspended = false;
			FakeDisplay.getDisplay(GloftRRRA.instance).setCurrent(this);
		}
		this.repaint();
	}

	/**
	 * Font and URL loading happen before the first frame. gameLoop then runs until screen 0 is
	 * set.
	 */
	public final void run() {
		Thread.yield();
		// Preload the fonts and settings.
		loadStartup();
		setScreen(STATE_LOADING);
		gameLoop();
	}

	/**
	 * All per-frame logic runs through here via renderScreen, so game updates follow the repaint
	 * rhythm that gameLoop drives.
	 */
	public final void paint(Graphics g) {
		if (suspended || painting) {
			return;
		}
		painting = true;
		renderScreen(g);
		painting = false;
	}

	public static void suspend() {
		suspended = true;
	}

	/**
	 * Stops the music and clears the current displayable.
	 */
	public static void releaseDisplay() {
		stopMusic();
		FakeDisplay.getDisplay(GloftRRRA.instance).setCurrent(null);
	}

	/**
	 * Repaints synchronously, then yields until 83 ms have passed since the frame began, which is
	 * about 12 frames per second.
	 */
	private static void gameLoop() {
		updateCount = 0;

		// Screen 0 quits the app.
		while (screenId != 0) {
			Thread.yield();
			if (suspended) {
				continue;
			}
			long frameStart = System.currentTimeMillis();
			instance.repaint();
			instance.serviceRepaints();

			while (System.currentTimeMillis() - frameStart < 83L) {
				// Leaves the wait early if the clock goes backwards.
				if (System.currentTimeMillis() < frameStart) {
					break;
				}
				Thread.yield();
			}
		}
		// Leaving the loop with screen 0 saves the settings before the app is destroyed.
		persistSettings(true);
		GloftRRRA.instance.destroyApp(true);
	}

	/**
	 * Vibration is skipped while the player has turned it off.
	 */
	public static void vibrate(int ms) {
		if (vibrateEnabled) {
			display.vibrate(ms);
		}
	}

	/**
	 * On losing the display, clears input. During gameplay outside a cutscene it stops the music
	 * and opens the pause menu (menu 3). The fall-through then puts the pause menu's cursor on its
	 * first item.
	 */
	public final void hideNotify() {
		resetInput();
		suspended = true;
		if (screenId == STATE_LEVEL_TITLE) {
			titleRefresh = true;
		} else {
			sceneTick = 0;
		}
		switch (screenId) {
		case STATE_GAME:
			stopMusic();
			if (inCutscene) {
				return;
			}
			setMenu(3, 1);
			setScreen(STATE_BETWEEN_MENU);
			// Falls through.
		case STATE_BETWEEN_MENU:
			menuCursor = 1;
			break;
		default:
			break;
		}
	}

	/**
	 * The flag makes the HUD draw again on the next gameplay frame.
	 */
	public final void showNotify() {
		suspended = false;
		GameObject.fullRedrawFlag = true;
	}

	/**
	 * Loads the two font sheets from /d1, entry 1 into uiSheets[0] and entry 0 into uiSheets[1],
	 * then reads the link URLs. Exceptions are swallowed, so startup goes on without what failed.
	 */
	private static void loadStartup() {
		try {
			System.gc();
			openResource("/d1", true);
			System.gc();

			SpriteSheet2.resetCache(0, 0);

			uiSheets[0] = new SpriteSheet2();
			uiSheets[0].parse(readResource(1, false), 0);
			uiSheets[0].renderMode = 0;
			uiSheets[0].advanceCache();

			uiSheets[1] = new SpriteSheet2();
			uiSheets[1].parse(readResource(0, false), 0);
			uiSheets[1].renderMode = 0;
			uiSheets[1].advanceCache();

			SpriteSheet2.resetCache(0, 26);

			closeResource();
			loadUrls();

			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Runs one stage per frame. Stage 0 reads settings, tables and strings from /d2. Stage 1 loads
	 * music, 2 the startup sprite sheets, 5 the work arrays, 6 a level reset, 8 the splash image,
	 * and 10 switches to STATE_BOOT. Each call also draws the bar.
	 */
	private static void loadingScreen() {
		gfx.setClip(0, 0, 176, 204);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 204);
		if (loadStage == 0) {
			try {
				loadingImage = CalraRel.createImage("/g", "bj");
			} catch (Exception e) {
			}
			persistSettings(false);

			openResource("/d2", true);

			System.gc();
			stageData = readResource(0, false);
			typeTable = readResource(1, false);
			libTable = readResource(2, false);

			loadStrings(readResource(3, false));

			closeResource();
		} else if (loadStage == 1) {
			loadMusic();
		} else if (loadStage == 2) {

			SpriteSheet2.resetCache(1, 0);

			spriteSheets = new SpriteSheet2[41];

			openResource("/s", true);

			int arrIndex = 0;
			// Walks libTable four bytes per sheet. Only sheets whose library byte is negative are
			// parsed here, and their raw bytes are dropped once parsed.
			for (int p = 0; arrIndex < 41; p += 4) {
				if (libTable[p] < 0) {
					spriteSheets[arrIndex] = new SpriteSheet2();
					spriteSheets[arrIndex].parse(
							readResource(libTable[p + 1], false), 0);
					spriteSheets[arrIndex].renderMode = 1;
					spriteSheets[arrIndex].advanceCache();

					dropResource(libTable[p + 1]);
				}
				arrIndex++;
			}

			uiObj = new GameObject();
			uiObj.sprite = spriteSheets[40];

			SpriteSheet2.resetCache(1, 25);

			closeResource();
		} else if (loadStage == 5) {
			// 300 ints hold 100 decorations; sortedObjs holds at most 40 visible objects per
			// frame.
			effects = new int[300];
			sortedObjs = new GameObject[40];
			undoStack = new int[400];
			undoTop = -1;
		} else if (loadStage == 6) {
			levelIndex = -1;
			resetLevel();
		} else if (loadStage == 7) {
		} else if (loadStage == 8) {
			try {
				splashImage = CalraRel.createImage("/sp", "bj");
			} catch (Exception e) {
			}
		} else if (loadStage == 10) {
			setScreen(STATE_BOOT);
			loadingStep = 0;
		}
		loadStage++;

		try {
			if (loadingImage == null) {
				loadingImage = CalraRel.createImage("/g", "bj");
			}
			gfx.drawImage(loadingImage, 88, 81, Graphics.HCENTER | Graphics.VCENTER);
		} catch (Exception e) {
		}

		// The bar grows with the finished stages. After stage 5, loadStage is 6, giving 117 × 5 /
		// 10 = 58 pixels.
		int stageW = 117 * (loadStage - 1) / 10;

		gfx.setColor(0xff7402);
		gfx.fillRect(30, 196, stageW, 2);
	}

	/**
	 * Entering either loading screen or the ending resets loadStage and sceneTick and frees the
	 * splash and tile buffer. The level-load screen also stops music and resets game state. The
	 * menu and ending screens unload the level data.
	 */
	public static void setScreen(int screen) {
		if (screen == STATE_LEVEL_LOAD || screen == STATE_LOADING || screen == STATE_PRE_END) {
			if (screen == STATE_LEVEL_LOAD) {
				GameObject.exitReached = false;
				GameObject.resetAll();

				menuCursor = 1;

				stopMusic();
			}

			if (splashImage != null) {
				splashImage = null;
				bufferImage = null;
				System.gc();
			}
			loadStage = 0;
			sceneTick = 0;
			GameObject.livesLost = 0;
		}

		if (screen == STATE_MENU) {
			unloadLevel();
		}

		if (screen == STATE_GAME) {
			resetInput();
			menuCursor = 1;
			GameObject.fullRedrawFlag = true;
		}

		if (screen == STATE_PRE_END) {
			unloadLevel();
		}

		screenId = screen;
		// Every screen change puts savedCursor back to 1, so a caller that wants another value
		// sets it afterwards.
		savedCursor = 1;
	}

	/**
	 * keysPressed holds keys that are down now but were not down last frame. For example, keysHeld
	 * 0x20 with keyState 0x60 gives keysPressed 0x40.
	 */
	private static void renderScreen(Graphics g) {
		keysPressed = keyState & (keysHeld ^ 0xffffffff);
		keysHeld = keyState;
		gfx = g;
		gfx.setClip(0, 0, 176, 204);
		switch (screenId) {
		case STATE_BOOT:
			drawBootScreen();
			break;

		case STATE_LOADING:
			loadingScreen();
			break;

		case STATE_SPLASH:
			drawSplashLogo();
			break;

		case STATE_MENU:
			drawMenuScreen();
			break;

		case STATE_LEVEL_LOAD:
			runLoadSteps();
			break;

		case STATE_GAME:
			updateGameplay();
			break;

		case STATE_BETWEEN_MENU:
			drawTransition();
			break;

		case STATE_SHOW_CREDITS:
		case STATE_CONTROLS:
			drawScrollText();
			break;

		case STATE_LEVEL_TITLE:
			drawLevelTitle();
			break;

		case STATE_PRE_END:
			drawEndingScreen();
			break;

		default:
			break;
		}
		// A key pressed and released between two frames (keyTapped) stays in keyState for exactly
		// one frame and is cleared here once it has been seen.
		if (keyTapped != 0) {
			keyState = 0;
		}
		keyTapped = 0;
		gfx = null;
	}

	/**
	 * Called when a level is finished. For the first seven levels it widens the level menu to
	 * include the next level and saves. It then shows the title screen for the next level.
	 * Finishing level index 2 raises menuMax to at least 4 and sets unlockedLevel to 3.
	 */
	public static void startLevel() {
		if (levelIndex < 7) {
			if (menuMax < levelIndex + 2) {
				menuMax = levelIndex + 2;
			}
			unlockedLevel = levelIndex + 1;
			persistSettings(true);
		}
		levelSel = levelIndex + 1;
		setScreen(STATE_LEVEL_TITLE);
		sceneTick = 0;
	}

	/**
	 * Loads the first saved entry whose type is typeId into the next free slot and activates it.
	 * Returns null when no entry has that type, or when the first match was removed (-9999).
	 */
	public static GameObject acquireObject(int typeId) {
		int slot = freeSlots[freeCount];

		int i;
		for (i = 0; i < staticCount; i++) {
			if (typeId == objParams[objRange[i] + 9]) {
				if (objIndex[i] == -9999) {
					return null;
				}
				objPool[slot].loadEntry(i);
				objPool[slot].slot = i;
				objIndex[i] = slot;
				freeCount++;
				objPool[slot].activate();
				break;
			}
		}
		if (i < staticCount) {
			return objPool[slot];
		} else {
			return null;
		}
	}

	/**
	 * Takes the next free slot for an object that has no saved entry. The slot field is -1 during
	 * init.
	 */
	private static GameObject createObject(int type, int variant, int x, int y,
			int[] paramsIn) {
		int slot = freeSlots[freeCount];
		freeCount++;
		System.arraycopy(paramsIn, 0, objPool[slot].params, 0, 11);
		objPool[slot].slot = -1;
		objPool[slot].init(type, variant, x, y);
		return objPool[slot];
	}

	/**
	 * Dynamic objects go to removeDynamic. A pool object gives its slot back, marks its entry
	 * -9999 so updateObjects never loads it again, saves its state, and leaves both AI lists.
	 */
	public static void removeObject(GameObject obj) {
		if (obj == null) {
			return;
		}
		if ((obj.flags & 0x80000) != 0) {
			removeDynamic(obj);
			return;
		}
		if ((obj.flags & 0x10000000) != 0) {
			GameObject.dynFlags[obj.slot] |= 1;
		}
		int i = 0;
		int slot;
		for (slot = 0; slot < 40; slot++) {
			if (objPool[slot] == obj) {
				break;
			}
		}
		// Not one of the 40 pool objects, for example an object created by a script.
		if (slot == 40) {
			return;
		}
		freeCount--;
		freeSlots[freeCount] = slot;
		if (obj == GameObject.auxObj) {
			GameObject.auxObj = null;
		}
		objIndex[obj.slot] = -9999;
		obj.saveEntry(objRange[obj.slot]);
		removeAiObject(obj);
		removeAiAfterCam(obj);
	}

	/**
	 * Parks an object that has left range. Its entry returns to -1 so it can load again, and its
	 * state is saved into objParams. The caller has already pushed the slot back.
	 */
	private static void reactivate(GameObject obj) {
		if (obj == null) {
			return;
		}
		try {
			objIndex[obj.slot] = -1;
			obj.saveEntry(objRange[obj.slot]);
			removeAiObject(obj);
			removeAiAfterCam(obj);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Setting slot to -1 frees the dynPool entry for createDynamic. The string built afterwards is
	 * discarded.
	 */
	public static void removeDynamic(GameObject obj) {
		if (obj == null || (obj.flags & 0x80000) == 0) {
			return;
		}
		if (obj == GameObject.auxObj) {
			GameObject.auxObj = null;
		}
		obj.slot = -1;
		removeAiObject(obj);
		new StringBuffer().append("Remove dynamic objs ").append(obj.type).toString();
	}

	/**
	 * Uses the first dynPool entry whose slot is -1 and returns null when all 15 are busy. params
	 * are cleared except params[1] = arg. The slot is set only after init, so init sees -1.
	 */
	public static GameObject createDynamic(int type, int variant, int x, int y, int arg) {
		int i;
		for (i = 0; i < DYNPOOL_SIZE && dynPool[i].slot != -1; i++) {
		}

		if (i == DYNPOOL_SIZE) {
			return null;
		}

		for (int k = 0; k < dynPool[i].params.length; k++) {
			dynPool[i].params[k] = 0;
		}

		dynPool[i].params[1] = arg;
		dynPool[i].slot = -1;
		dynPool[i].init(type, variant, x, y);
		dynPool[i].slot = i;
		dynPool[i].flags |= 0x80000;
		new StringBuffer().append("Create dynamic objs ").append(type).toString();
		return dynPool[i];
	}

	/**
	 * Returns the index used. When the list is full it prints a message and returns 0 without
	 * adding the object.
	 */
	public static int addAiObject(GameObject obj) {
		if (aiCount == 10) {
			CalraRel.out.println("AddObject(AI objs) OVERFLOW !");
			return 0;
		}

		aiObjs[aiCount] = obj;
		aiCount++;
		return aiCount - 1;
	}

	public static void removeAiObject(GameObject obj) {
		for (int i = 0; i < aiCount; i++) {
			if (aiObjs[i] == obj) {
				for (int k = i; k < aiCount - 1; k++) {
					aiObjs[k] = aiObjs[k + 1];
				}

				aiCount--;
				return;
			}
		}
	}

	/**
	 * Same bounded list as addAiObject, but its members update in renderWorld, after the scroll
	 * for the frame is fixed.
	 */
	public static int addAiAfterCam(GameObject obj) {
		if (aiAfterCamCount == 10) {
			CalraRel.out.println("AddObject(AI after cam objs) OVERFLOW !");
			return 0;
		}

		aiAfterCam[aiAfterCamCount] = obj;
		aiAfterCamCount++;
		return aiAfterCamCount - 1;
	}

	public static void removeAiAfterCam(GameObject obj) {
		for (int i = 0; i < aiAfterCamCount; i++) {
			if (aiAfterCam[i] == obj) {

				for (int k = i; k < aiAfterCamCount - 1; k++) {
					aiAfterCam[k] = aiAfterCam[k + 1];
				}
				aiAfterCamCount--;
				return;
			}
		}
	}

	/**
	 * Returns the first active pool object whose params[0] equals type, or null.
	 */
	private static GameObject findObjectByType(int type) {
		for (int i = 0; i < 40; i++) {
			if (objPool[i].slot != -1 && objPool[i].params[0] == type) {
				return objPool[i];
			}
		}
		return null;
	}

	/**
	 * Packs one decoration into three ints. For example, frame 5, flipped, on sheet 8 gives 5 |
	 * 0x200 | 8 << 10 = 0x2205. renderWorld sets bit 8 later when the decoration is visible.
	 */
	public static void addEffect(int x, int y, int sheet, int frame, boolean flip) {
		// Bits 0-7: frame, bit 8: visible, bit 9: flipped, bits 10-17: sprite sheet.
		effects[effectCount * 3] = frame;

		if (flip) {
			effects[effectCount * 3] |= 0x200;
		}

		effects[effectCount * 3] |= sheet << 10;
		effects[effectCount * 3 + 1] = x;
		effects[effectCount * 3 + 2] = y;
		effectCount++;
	}

	/**
	 * Releases only sheets whose library byte is non-negative, the level sheets, and keeps those
	 * loaded at startup. Then drops all map, script and object data.
	 */
	private static void unloadLevel() {
		for (int i = 0; i < 41; i++) {
			if (libTable[i * 4] >= 0 && spriteSheets[i] != null) {
				spriteSheets[i].release();
				spriteSheets[i] = null;
			}
		}

		SpriteSheet2.resetCache(2, 0);

		cellTypes = null;
		overlayIdx = null;
		tileImages = null;
		overlayImages = null;
		auxCells = null;
		tileIdx = null;
		cellBits = null;
		scriptBytes = null;
		objData = null;
		levelIndex = -1;
		objParams = null;
		System.gc();
	}

	/**
	 * Clears the per-level runtime state. The map data is kept unless a different level is
	 * selected.
	 */
	private static void resetLevel() {
		scrollX = 0;
		scrollY = 0;
		targetX = 0;
		camY = 0;
		hideTiles = false;
		progressMax = 0;
		if (!GameObject.retrying) {
			GameObject.progressCount = 0;
		}
		fullRedraw = false;

		if (levelIndex != levelSel) {
			unloadLevel();
		}

		GameObject.resetFlags();
		for (int i = 0; i < 40; i++) {
			objPool[i].slot = -1;
		}
		for (int i = 0; i < 15; i++) {
			dynPool[i].slot = -1;
		}

		aiCount = 0;
		aiAfterCamCount = 0;
		focusObj = null;
		wrapObj = null;
		effectCount = 0;
		portalObj = null;
		objParams = null;
		staticCount = 0;
		setHideTiles(false);
		fadeAlpha = 256;
		lastTileX = -1;
		lastTileY = -1;
		lastCamX = -1;
		lastCamY = -1;
		shakeAmount = 0;
		pendingScript = -1;
		pendingScriptDelay = -1;

		if (spriteSheets[0] != null) {
			spriteSheets[0].paletteIndex = 0;
		}
		endScript();
		System.gc();
	}

	/**
	 * Restarts the current level without reloading resources. It undoes camera-zone cell changes,
	 * rebuilds objects from objData and snaps the camera. For levels 4 and 5 it also starts script
	 * 0, unless the level is being retried.
	 */
	public static void reloadLevel() {
		resetLevel();
		restoreUndo();
		buildObjects();

		lastTileY = -1;
		lastTileX = -1;

		GameObject.reinit();
		setScreen(STATE_GAME);
		updateCamera(true);
		scrollX = targetX;
		scrollY = camY;
		lastTileX = -1;
		lastTileY = -1;

		if (!GameObject.retrying && (levelIndex == 4 || levelIndex == 5)) {
			startScript(0, false);
			scriptDelay = 9;
		}
	}

	/**
	 * Resets the free-slot stack, then parses objData into saved entries, permanent pool objects
	 * and decorations. It returns early, leaving only the empty objParams, when no object data was
	 * loaded.
	 */
	private static void buildObjects() {
		for (int i = 0; i < 40; i++) {
			freeSlots[i] = i;
		}
		freeCount = 0;

		totalTargets = 0;
		entryTop = 0;
		objParams = new int[6000];
		int typeOffset = 0;
		if (objData == null) {
			return;
		}

		int[] paramsIn = new int[17];
		int[] tmpArr = new int[14];
		for (int i = 0; i < 300; i++) {
			objIndex[i] = -1;
		}

		while (typeOffset < objData.length) {
			for (int i = 0; i < 17; i++) {
				paramsIn[i] = 0;
			}

			// Each record is a count byte followed by that many little-endian shorts: type code,
			// x, y, then up to 14 parameters.
			int count = objData[typeOffset++] & 0xff;
			for (int i = 0; i < count; i++) {
				// Little-endian 16-bit values.
				int v = (objData[typeOffset++] & 0xff) + ((objData[typeOffset++] & 0xff) << 8);
				// The cast sign-extends, so 0xFFFF becomes -1.
				paramsIn[i] = (short) v;
			}

			int typeCode = paramsIn[0];

			int posX = paramsIn[1] * 1 / 1;
			int posY = paramsIn[2] * 1 / 1;

			for (int i = 0; i < 14; i++) {
				tmpArr[i] = paramsIn[i + 3];
			}

			int k;
			// Linear search of the 42 typeTable records by their first byte. A record whose type
			// has no match is dropped.
			for (k = 0; k < 168 && typeCode != (typeTable[k] & 0xff); k += 4) {
			}

			if (k < 168) {
				int kind = readInt(typeTable, k) & 0xffffff;
				byte variant = typeTable[k + 3];

				if (kind == 65543 && tmpArr[1] == 0) {
					totalTargets++;
				}

				// The first decoration also becomes portalObj, which is reused to draw every
				// decoration.
				if (kind == 65544) {
					if (portalObj == null) {
						portalObj = createObject(kind, variant, posX, posY, tmpArr);
						portalObj.slot = 10000;
					}
					addEffect(posX, posY, 8, tmpArr[1], (tmpArr[2] & 1) != 0);
					continue;
				}

				// Entries of kinds other than 196608 and 65540, whose third parameter lacks bit
				// value 4, are saved into objParams and loaded later by range. All other entries
				// get a permanent pool slot, marked 10000.
				if (kind != 196608 && kind != 65540 && (tmpArr[2] & 4) == 0) {
					startPos[2 * staticCount] = (short) posX;
					startPos[2 * staticCount + 1] = (short) posY;
					System.arraycopy(tmpArr, 0, tmpObj.params, 0, 11);
					tmpObj.slot = staticCount;
					tmpObj.init(kind, variant, posX, posY);
					objParams[entryTop + 1] = variant;
					objRange[staticCount] = (short) entryTop;
					entryTop = tmpObj.saveEntry(entryTop);
					objRange[staticCount + 1] = (short) entryTop;

					staticCount++;
					continue;
				}

				GameObject created = createObject(kind, variant, posX, posY, tmpArr);
				created.slot = 10000;
			}
		}
		// Copies objParams down to its used length so the 6000-int buffer can be freed.
		int trimmed[] = new int[objRange[staticCount]];
		System.arraycopy(objParams, 0, trimmed, 0, objRange[staticCount]);
		objParams = null;
		objParams = new int[objRange[staticCount]];
		System.arraycopy(trimmed, 0, objParams, 0, objRange[staticCount]);
		System.gc();
	}

	/**
	 * Reads the map layers from /l0a0 followed by levelIndex+1. Entries 0 and 2 are read only to
	 * move the stream forward. Then reads objects and script from /l0b entries 2×levelIndex and
	 * 2×levelIndex+1.
	 */
	private static void loadLevelData() {
		openResource(new StringBuffer().append("/l0a0").append(levelIndex + 1).toString(), false);

		System.gc();

		readResource(0, false);
		byte[] sizeData = readResource(1, false);
		readResource(2, false);
		overlayIdx = readResource(3, false);
		tileIdx = readResource(4, false);
		cellBits = readResource(5, false);

		System.gc();

		closeResource();
		System.gc();

		// The size record holds width and height as little-endian shorts, in cells.
		mapWidth = readShort(sizeData, 0);
		mapHeight = readShort(sizeData, 2);

		System.gc();

		openResource("/l0b", false);

		int i = levelIndex * 2;
		objData = readResource(0 + i, false);
		scriptBytes = readResource(1 + i, false);

		System.gc();
		closeResource();
		System.gc();

		scrollX = 0;
		scrollY = 0;
	}

	/**
	 * Turns every frame of the sheet into an Image with the given palette; frameSizes holds two
	 * values per frame. Then releases the sheet. Returns null if any step throws.
	 */
	private static Image[] loadImageSet(String name, int palette) {
		Image[] images = null;
		System.gc();
		try {
			openResource(name, true);

			SpriteSheet2 sheet = new SpriteSheet2();
			sheet.parse(readResource(0, false), 0);

			closeResource();

			images = new Image[sheet.frameSizes.length / 2];
			sheet.paletteIndex = palette;
			for (int i = 0; i < sheet.frameSizes.length / 2; i++) {
				images[i] = sheet.getFrameImage(i);
			}

			sheet.release();
		} catch (Exception e1) {
		}
		System.gc();
		System.gc();
		return images;
	}

	/**
	 * Runs one stage per frame over 51 frames. Stage 1 resets, 2 loads the map, 3 the segment
	 * data, 5 finds the level's stageData record, 6–44 load one sprite sheet each, 45 closes the
	 * library, 46 builds objects, 48–49 load tiles, and 50 starts gameplay.
	 */
	private static void runLoadSteps() {
		if (progressStrip == null) {
			try {
				progressStrip = Image.createImage(176, 16);
				progressGfx = progressStrip.getGraphics();
				progressGfx.setClip(0, 0, 176, 16);

				progressGfx.setColor(gradTo[0], gradTo[1], gradTo[2]);
				progressGfx.fillRect(0, 0, 176, 16);

				drawTextRange(progressGfx, new StringBuffer()
						.append(localizedText(17)).append(
								"..................................")
						.toString(), 5, 3, 20, 0, 0);
			} catch (Exception e) {
			}
		}
		if (bufferImage == null) {
			bufferImage = Image.createImage(192, 208);
			bufferGfx = bufferImage.getGraphics();
		}
		drawGradient(2, gradFrom, gradTo, 136);
		if (loadStage == 0) {
			// Only frames 0 and 20 choose a text; any frame in which iconId is -1 picks a random
			// one.
			iconId = levelPairs[levelSel][0];
		} else if (loadStage == 20) {
			iconId = levelPairs[levelSel][1];
		}

		if (iconId == -1) {
			iconId = iconChoices[GameObject.randomBits() % 4];
		}

		drawWrappedText(gfx, rawText(iconId), 88, 102, 16, 18, 3, 1, 0);
		// The strip is uncovered in step with loadStage. At stage 25 the width is 176 × 25 / 50 =
		// 88 pixels, less 5.
		int cutPos = 176 * loadStage / 50;
		if (progressStrip != null) {
			gfx.setClip(0, 178, cutPos - 5, 16);
			gfx.drawImage(progressStrip, 0, 178, 0);
		}

		if (loadStage == 1) {
			resetLevel();
			levelIndex = levelSel;
			System.gc();
			CalraRel.out.println(new StringBuffer().append(" ======Level_ResetStart====== ")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage == 2) {
			loadLevelData();
			System.gc();
			CalraRel.out.println(new StringBuffer().append(" ======Level_LoadMaps====== ")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage == 3) {
			loadStageData(levelIndex);
			System.gc();
			CalraRel.out.println(new StringBuffer().append(" ======Level_loadSegment====== ")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage == 4) {
		} else if (loadStage == 5) {
			System.gc();
			int skip = 0;
			// Skips the records of earlier levels, each 2 bytes plus its sheet count.
			while (skip++ < levelIndex) {
				dataPos += 2 + stageData[dataPos + 1];
			}
			tilesetId = stageData[dataPos++];
			spriteLoadLeft = stageData[dataPos++];
			loadedLib = -1;
			SpriteSheet2.resetCache(2, 0);
			System.gc();
			CalraRel.out.println(new StringBuffer().append(" SetPrecalImagesPoolSize ")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage < 45) {
			if (spriteLoadLeft > 0) {
				spriteLoadLeft--;
				// loadStage-6 walks the sheet list from the record's third byte. Once
				// spriteLoadLeft reaches 0, the remaining stages before 45 do nothing.
				byte sheetIdx = stageData[dataPos + loadStage - 6];
				int libPos = sheetIdx << 2;
				if (libTable[libPos] >= 0) {
					// Sheets from the same library as the previous one reuse the open stream.
					// readResource only moves forward, so sheets within one library must be listed
					// in increasing entry order.
					if (loadedLib != libTable[libPos]) {
						loadedLib = libTable[libPos];

						openResource(new StringBuffer().append("/s").append(
								libTable[libPos]).toString(), false);

					}
					System.gc();
					CalraRel.out.println(new StringBuffer().append(" Lib_Open ")
							.append(Runtime.getRuntime().freeMemory()).toString());

					if (spriteSheets[sheetIdx] == null) {
						spriteSheets[sheetIdx] = new SpriteSheet2();
					}

					spriteSheets[sheetIdx].parse(readResource(
							libTable[++libPos], false), 0);
					System.gc();
					CalraRel.out.println(new StringBuffer().append(" ======_spr[]- ").append(sheetIdx)
							.append(" ====== ").append(Runtime.getRuntime().freeMemory()).toString());

					spriteSheets[sheetIdx].renderMode = 2;
					spriteSheets[sheetIdx].advanceCache();
				}
			}
		} else if (loadStage == 45) {
			closeResource();

		} else if (loadStage == 46) {
			dataPos = 0;
			spriteLoadLeft = 0;
			loadedLib = -1;
			buildObjects();
			persistSettings(true);
			System.gc();
			CalraRel.out.println(new StringBuffer().append("==== Level_CreateEntities ====")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage == 47) {
			SpriteSheet2.resetCache(2, 25);

		} else if (loadStage == 48) {
			tileImages = loadImageSet(new StringBuffer().append("/t").append(tilesetId).toString(), 0);
			System.gc();
			CalraRel.out.println(new StringBuffer().append(" ====Level_LoadTileset -- t ===")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage == 49) {
			overlayImages = loadImageSet(new StringBuffer().append("/ts").append(tilesetId).toString(), 0);
			System.gc();
			CalraRel.out.println(new StringBuffer().append("==== Level_LoadTileset -- ts ====")
					.append(Runtime.getRuntime().freeMemory()).toString());

		} else if (loadStage == 50) {
			// The camera snaps straight to its target, so the first frame needs no easing.
			lastTileY = -1;
			lastTileX = -1;
			GameObject.reinit();
			setScreen(STATE_GAME);
			undoTop = -1;
			updateCamera(true);
			scrollX = targetX;
			scrollY = camY;
			lastTileX = -1;
			lastTileY = -1;
			if (!GameObject.retrying && (levelIndex == 4 || levelIndex == 5)) {
				startScript(0, false);
				scriptDelay = 9;
			}
			progressStrip = null;
			playMusic(0 + tilesetId);
		}
		loadStage++;
	}

	// Returns the 2-bit collision value of a map cell; cells outside the map are solid.
	public static int cellAt(int x, int y) {
		if ((x < 0 || x >= mapWidth) && wrapObj == null) {
			return 1;
		}
		if (y < 0 || y >= mapHeight) {
			return 1;
		}

		int cx = x;
		int cy = y;

		if (wrapObj != null) {
			if (x > wrapRight) {
				// With wrapLeft 10 and wrapRight 20, x 25 folds to 10 + 15 % 10 = 15.
				cx = wrapLeft + (x - wrapLeft) % (wrapRight - wrapLeft);
			} else if (x < wrapLeft) {
				cx = wrapRight - (wrapLeft - x) % (wrapRight - wrapLeft);
			}
		}
		if (cx < 0 || cx >= mapWidth || cy < 0 || cy >= mapHeight) {
			return 1;
		}

		int cellIdx = cx + cy * mapWidth;
		try {
			int shift = cellIdx % 4 * 2;
			return (cellBits[cellIdx / 4] & 3 << shift) >> shift;
		} catch (Exception e) {
		}
		return 0;
	}

	/**
	 * Each push stores the old value and then the cell index, so restoreUndo pops the index first.
	 * Only setFocus pushes.
	 */
	private static void pushUndo(int x, int y, int value) {
		// Sets a cell's 2-bit value, pushing the old one for restoreUndo.
		int cell = x + y * mapWidth;
		int shift = cell % 4 * 2;
		int mask = 3 << shift;
		undoStack[++undoTop] = (cellBits[cell / 4] & mask) >> shift;
		undoStack[++undoTop] = cell;
		cellBits[cell / 4] &= ~mask;
		cellBits[cell / 4] |= (value & 3) << shift;
	}

	private static void restoreUndo() {
		// This restores the bits on the stack.
		while (undoTop >= 0) {
			// Popping in reverse order means that a cell pushed twice ends with the value it had
			// before the first push.
			int cell = undoStack[undoTop--];
			int shift = cell % 4 * 2;
			cellBits[cell / 4] &= ~(3 << shift);
			cellBits[cell / 4] |= undoStack[undoTop--] << shift;
		}
	}

	/**
	 * Hands entry index of /d3 to GameObject.loadSegment after clearing the old segment data.
	 */
	private static void loadStageData(int index) {
		GameObject.segmentData = null;
		openResource("/d3", true);

		System.gc();

		byte[] stageBytes = readResource(index, false);
		GameObject.loadSegment(stageBytes);
		closeResource();
	}

	/**
	 * Each frame: count down the pending script, run a cutscene or check the pause key, update
	 * objects, the camera and the world. The HUD is drawn only when fullRedrawFlag is set. Then
	 * the progress bar and the animation ticks.
	 */
	private static void updateGameplay() {
		if (pendingScriptDelay >= 0) {
			pendingScriptDelay--;
			if (pendingScriptDelay < 0) {
				startScript(pendingScript, false);
				pendingScript = -1;
			}
		}

		if (inCutscene) {
			runScript();
			// runScript can end the cutscene, and then nothing is drawn this frame.
			if (inCutscene) {
				renderWorld();
				drawScriptBar();
			}
			return;
		}

		// Let's check if you want to go to the menu!
		if ((keysPressed & 0x10000) != 0) {
			stopMusic();
			setMenu(3, 1);
			setScreen(STATE_BETWEEN_MENU);
			return;
		}

		updateObjects();
		// An object update can change the screen or start a cutscene. In that case the rest of the
		// frame is skipped.
		if (screenId == STATE_GAME && !inCutscene) {

			updateCamera(false);
			renderWorld();

			// While the focus object is in state 18, step 2, particles are drawn and the HUD is
			// redrawn every frame.
			if (GameObject.focusObject.state == 18 && GameObject.focusObject.stateStep == 2) {
				drawParticles(null);
				GameObject.fullRedrawFlag = true;
			}

			if (GameObject.fullRedrawFlag) {
				drawHud();
				GameObject.fullRedrawFlag = false;
			}
			drawProgressBar();

			gfx.setClip(0, 0, 176, 204);
			uiSheets[1].drawAttachments(gfx, 82, 166, 204, 0, 0, 0);
			tickObjects();
		}
	}

	/**
	 * On its first frame the pause screen draws the frozen world once, hatched with diagonal lines
	 * and with black bands at top and bottom. After that it only draws the menu over it.
	 */
	private static void drawTransition() {
		if (sceneTick == 0) {
			if (!inCutscene) {
				targetX = scrollX;
				camY = scrollY;
			}

			// -scrollX >> 8 is the pixel at the left of the view, the same value renderWorld
			// passes.
			updateDirtyTiles(-scrollX >> 8, -scrollY >> 8);
			drawBufferPieces();

			gfx.setClip(0, 0, 176, 204);
			gfx.setColor(0x000000);
			for (int newY = -204; newY < 176; newY += 3) {
				gfx.drawLine(newY, 0, newY + 204, 204);
			}
			gfx.fillRect(0, 0, 176, 32);
			gfx.fillRect(0, 172, 176, 32);
			sceneTick++;
		}

		gfx.setClip(0, 0, 176, 204);
		drawMenuItems(true);
		handleMenuInput();
	}

	/**
	 * Replaces the '*' in text 46 with the level number. The stats appear after 10, 20 and 30
	 * frames. The first key press jumps to frame 30, and a later one goes on.
	 */
	private static void drawLevelTitle() {
		if (sceneTick == 0 || titleRefresh) {

			titleRefresh = false;

			levelTitle = localizedText(46);
			int starIdx = levelTitle.indexOf('*');

			levelTitle = new StringBuffer().append(
					levelTitle.substring(0, starIdx)).append(levelIndex + 1)
					.append(
							levelTitle.substring(starIdx + 1, levelTitle
									.length())).toString();
			targetX = scrollX;
			camY = scrollY;

			renderWorld();

			gfx.setClip(0, 0, 176, 204);
			gfx.setColor(0x000000);

			for (int newY = -204; newY < 176; newY += 3) {
				gfx.drawLine(newY, 0, newY + 204, 204);
			}
			gfx.fillRect(0, 0, 176, 32);
			gfx.fillRect(0, 172, 176, 32);
		}

		gfx.setClip(0, 0, 176, 204);
		drawTextRange(gfx, levelTitle, 88, 40, 17, 0, 0);

		if (sceneTick > 10) {
			drawTextRange(gfx, new StringBuffer().append(localizedText(47))
					.append(": ").append(GameObject.progressCount).toString(),
					88, 70, 17, 0, 0);
		}

		if (sceneTick > 20) {
			drawTextRange(gfx, new StringBuffer().append(localizedText(48))
					.append(": ").append(GameObject.livesLost).toString(), 88,
					100, 17, 0, 0);
		}

		if (sceneTick > 30) {
			drawTextRange(gfx, new StringBuffer().append(localizedText(49))
					.append(": ").append(rankOf()).toString(), 88, 130, 17, 0,
					0);
		}

		drawSoftKeys(-1, 45);
		if ((keysPressed & (0x10000 | 0x4000 | 0x20)) != 0) {

			if (sceneTick < 30) {
				sceneTick = 30;
			} else {
				GameObject.livesLost = 0;
				// A levelSel of 8 or more is past the last level, so menu 10 opens instead of a
				// load.
				if (levelSel >= 8) {
					setScreen(STATE_MENU);
					setMenu(10, 1);
				} else {
					setScreen(STATE_LEVEL_LOAD);
					GameObject.progressCount = 0;
				}
			}
		}

		sceneTick++;
	}

	/**
	 * The base score is 100 when all targets are collected, 80 when more than half are, and 60
	 * otherwise. With 7 of 10 targets and one life lost, the score is 80 - 20 = 60, rank B.
	 */
	private static char rankOf() {
		int threshold = 0;
		if (GameObject.progressCount == totalTargets) {
			threshold = 100;
		} else if (GameObject.progressCount * 100 / totalTargets > 50) {
			threshold = 80;
		} else {
			threshold = 60;
		}

		// Each lost life costs 20 points: 100 with none lost is A, while 60 with one lost drops to
		// 40, which is C.
		if ((threshold -= 20 * GameObject.livesLost) >= 80) {
			return 'A';
		}
		if (threshold >= 60) {
			return 'B';
		}
		return 'C';
	}

	/**
	 * Without a wrap zone, each saved entry that is not removed and lacks flag 0x4000000 gets a
	 * free slot when it enters range. It is parked again when it leaves, unless it is focusObj.
	 * New objects are flagged 0x40000 and activated only after the whole scan. Then every live
	 * object without flag 0x200000 updates.
	 */
	private static void updateObjects() {
		try {
			int drawX;
			int drawY;

			updateCount++;

			if (wrapObj == null) {
				for (int i = 0; i < staticCount; i++) {
					if (objIndex[i] != -9999) {
						int flags = objParams[objRange[i] + 4];
						if ((flags & 0x4000000) == 0) {
							if (objIndex[i] >= 0) {
								drawX = objPool[objIndex[i]].x;
								drawY = objPool[objIndex[i]].y;
							} else {
								drawX = objParams[objRange[i] + 2];
								drawY = objParams[objRange[i] + 3];
							}
							boolean inRange;
							if ((flags & 0x100000) == 0) {
								inRange = GameObject.inRange(i, objParams[objRange[i]], drawX, drawY, objRange[i]);
							} else {
								// -(scrollX >> 8) is the left pixel of the view. With the view at
								// 320, x from 224 to 591 counts as in range, a 96-pixel margin
								// around 176.
								inRange = drawX >> 8 < 176 - (scrollX >> 8) + 96 && drawX >> 8 >= -(scrollX >> 8) - 96
										&& drawY >> 8 < 184 - (scrollY >> 8) + 96 && drawY >> 8 >= -(scrollY >> 8) - 96;
							}
							if (inRange && objIndex[i] == -1) {
								int slot = freeSlots[freeCount];
								freeCount++;
								try {
									objPool[slot].loadEntry(i);
									objPool[slot].flags |= 0x40000;
								} catch (Exception e1) {
								}
								objPool[slot].slot = i;
								objIndex[i] = slot;
							} else if (!inRange && objIndex[i] >= 0
									&& objPool[objIndex[i]] != focusObj) {
								freeCount--;
								freeSlots[freeCount] = objIndex[i];
								reactivate(objPool[objIndex[i]]);
							}
						}
					}
				}

				// Activates the objects loaded in this scan and clears their 0x40000 mark.
				for (int i = 0; i < 40; i++) {
					if ((objPool[i].flags & 0x40000) != 0) {
						objPool[i].activate();
						objPool[i].flags &= ~0x40000;
					}
				}
			}

			GameObject.afterCamera = false;

			for (int i = 0; i < 40; i++) {
				if ((objPool[i].flags & 0x200000) == 0) {
					if (objPool[i].slot != -1) {
						objPool[i].update();
					}
				}
			}

			for (int i = 0; i < 15; i++) {
				if ((dynPool[i].flags & 0x200000) == 0) {
					if (dynPool[i].slot != -1) {
						dynPool[i].update();
					}
				}
			}
		} catch (Exception e2) {
		}
	}

	/**
	 * Advances the animation of every live pool and dynamic object once per gameplay frame.
	 */
	private static void tickObjects() {
		for (int i = 0; i < 40; i++) {
			if (objPool[i].slot != -1) {
				objPool[i].animate();
			}
		}
		for (int i = 0; i < 15; i++) {
			if (dynPool[i].slot != -1) {
				dynPool[i].animate();
			}
		}
	}

	/**
	 * Sets targetX and camY so that target.x + targetX is the target's screen x. camFlags bits can
	 * centre, freeze or lock each axis. focusObj's params[9] can pin or free axes. Free axes
	 * follow state-based rules, and type 1 or 2 zones clamp the result.
	 */
	private static void updateCamera(boolean snap) {

		GameObject target = GameObject.focusObject;

		if (GameObject.cameraTarget != null) {
			target = GameObject.cameraTarget;
		}

		if (snap) {
			int side = (target.flags & 1) == 0 ? 1 : 0;
			// Facing chooses the side. With flag bit 0 clear the target sits 46 pixels from the
			// left edge (11776 = 46 << 8), otherwise 129 pixels. Vertically it sits 138 pixels
			// down.
			targetX = -target.x + (side != 0 ? 11776 : 33024);
			camY = -target.y + 35328;
			return;
		}
		boolean special =
				target == GameObject.focusObject
				&& (target.anim == 12
						|| target.anim == 11
						|| target.anim == 69);

		boolean ovrX = false;
		boolean ovrY = false;
		camIdle = false;

		// 22528 and 23552 are 88 << 8 and 92 << 8, the middle of the 176×184 view.
		if (GameObject.camFlags != 0) {
			if ((GameObject.camFlags & 1) != 0) {
				targetX = -target.x + 22528;
				ovrX = true;
			}
			if ((GameObject.camFlags & 2) != 0) {
				camY = -target.y + 23552;
				ovrY = true;
			}
			if ((GameObject.camFlags & 4) != 0) {
				ovrX = true;
			}
			if ((GameObject.camFlags & 8) != 0) {
				ovrY = true;
			}
			if ((GameObject.camFlags & 0x10) != 0) {
				targetX = -target.x + camLockX;
				ovrX = true;
			}
			if ((GameObject.camFlags & 0x20) != 0) {
				camY = -target.y + camLockY;
				ovrY = true;
			}
		}
		// Zone type 0 places the target at the pixel offsets in params 7 and 8. Type 5 only
		// freezes an axis. Other types freeze an axis whose two edge params are both 0.
		if (focusObj != null && focusObj.slot != -1) {
			if (focusObj.params[9] == 0) {

				if (focusObj.params[7] != -1) {
					targetX = -target.x + (focusObj.params[7] << 8);
					ovrX = true;
				}
				if (focusObj.params[8] != -1) {
					camY = -target.y + (focusObj.params[8] << 8);
					ovrY = true;
				}
			} else if (focusObj.params[9] == 5) {

				if (focusObj.params[7] != -1) {
					if (focusObj.params[2] == 0 && GameObject.focusObject.vx < 0) {
						ovrX = true;
					}
					if (focusObj.params[2] == 1 && GameObject.focusObject.vx > 0) {
						ovrX = true;
					}
				}
				if (focusObj.params[8] != -1) {
					ovrY = true;
				}
			} else {
				if (focusObj.params[3] == 0 && focusObj.params[5] == 0) {
					ovrX = true;
				}
				if (focusObj.params[4] == 0 && focusObj.params[6] == 0) {
					ovrY = true;
				}
			}
		}
		// Without an override, x centres for several states and objects, holds still when nothing
		// moves (camIdle), and otherwise leads by facing with offsets that depend on the tileset.
		if (!ovrX) {
			if (target == GameObject.focusObject && target.state == 3) {
				targetX = -target.x + 22528;
			} else if (GameObject.auxObj != null && GameObject.auxObj.vx != 0
					|| GameObject.platformObj != null && GameObject.platformObj.vx != 0
					|| GameObject.bossObj != null) {
				targetX = -target.x + 22528;
			} else if (target == GameObject.focusObject
					&& (target.anim == 12 || target.anim == 11)) {
				targetX = -target.x + 22528;
			} else if (target.vx == 0
					&& !special
					&& (GameObject.dynObj == null || GameObject.dynObj.state == 0)
					&& GameObject.focusObject.anim != 71
					&& (GameObject.auxObj == null
							|| GameObject.auxObj.type != 65557 || GameObject.auxObj.anim != 0)) {
				camIdle = true;
			} else {
				int side = (target.flags & 1) == 0 ? 1 : 0;
				if (tilesetId < 2) {
					targetX = -target.x + (side != 0 ? 11264 : 33792);
				} else {
					targetX = -target.x + (side != 0 ? 14848 : 29952);
				}
			}
			// Keeps the target's bounds at least 10 pixels (2560 = 10 << 8) inside the 176-pixel
			// view (45056 = 176 << 8).
			if (targetX < -target.x - target.bounds[0] + 2560) {
				targetX = -target.x - target.bounds[0] + 2560;
				camIdle = false;
			} else if (targetX - 45056 > -target.x - target.bounds[2] - 2560) {
				targetX = -target.x - target.bounds[2] - 2560 + 45056;
				camIdle = false;
			}
		}
		if (!ovrY) {
			if (special) {
				camY = -target.y + 23552;
			} else if (GameObject.bossObj != null) {
				camY = -target.y + 23552;
			} else if (target == GameObject.focusObject && target.state == 1) {
				// In state 1 the camera moves vertically only when the target's bounds come within
				// 29.5 pixels (7552 / 256) of the top or bottom of the 184-pixel view (47104 = 184
				// << 8).
				if (target.y + target.bounds[1] + camY < 7552) {
					camY = -target.y - target.bounds[1] + 7552;
				} else if (-camY + 47104 - target.y - target.bounds[3] < 7552) {
					camY = -(target.y + target.bounds[3] + 7552 - 47104);
				}
			} else if (target == GameObject.focusObject
					&& (target.state == 3 || target.state == 7)) {
				camY = -target.y + 23552 + 5120;
			} else if (target != GameObject.focusObject) {
				camY = -target.y + 23552 + 12800;
			} else {
				int limit;
				if (tilesetId < 2) {
					limit = 46;
				} else {
					limit = 61;
				}
				if (target.bounds[3] < limit << 8) {
					// Puts the target's origin limit pixels above the bottom of the view. A limit
					// of 46 gives 138 << 8.
					camY = -target.y + (184 - limit << 8);
				} else {
					camY = -target.y - target.bounds[3] + 43264;
				}
			}
		}
		// For zone types 1 and 2, params 3–6 are edge offsets in pixels from the zone origin, and
		// the view is kept inside those edges.
		if (focusObj != null && focusObj.slot != -1
				&& (focusObj.params[9] == 1 || focusObj.params[9] == 2)) {
			if (focusObj.params[3] != 0 || focusObj.params[5] != 0) {
				if (targetX > -focusObj.x - (focusObj.params[3] << 8)) {
					targetX = -focusObj.x - (focusObj.params[3] << 8);
				} else if (targetX - 45056 < -focusObj.x - (focusObj.params[5] << 8)) {
					targetX = -focusObj.x - (focusObj.params[5] << 8) + 45056;
				}
			}
			if (focusObj.params[4] != 0 || focusObj.params[6] != 0) {
				if (camY > -focusObj.y - (focusObj.params[4] << 8)) {
					camY = -focusObj.y - (focusObj.params[4] << 8);
				} else if (camY - 47104 < -focusObj.y - (focusObj.params[6] << 8)) {
					camY = -focusObj.y - (focusObj.params[6] << 8) + 47104;
				}
			}
		}
		// camFlags lasts one frame unless its sign bit is set.
		if (GameObject.camFlags != 0 && (GameObject.camFlags & 0x80000000) == 0) {
			GameObject.camFlags = 0;
		}
	}

	/**
	 * Converts the zone's edges to cells (pixels >> 4) and makes its border cells solid through
	 * pushUndo, so clearFocus or reloadLevel can undo them. For example, x 160 pixels with
	 * params[3] -32 gives left cell 8.
	 */
	public static void setFocus(GameObject focus) {
		focusObj = focus;
		int left = (focus.x >> 8) + focus.params[3] >> 4;
		int top = (focus.y >> 8) + focus.params[4] >> 4;
		int right = (focus.x >> 8) + focus.params[5] >> 4;
		int bottom = (focus.y >> 8) + focus.params[6] >> 4;
		if (focusObj.params[9] < 1
				|| focusObj.params[3] != 0 || focusObj.params[5] != 0) {
			for (int row = top; row < bottom; row++) {
				pushUndo(right, row, 1);
				pushUndo(left, row, 1);
			}
		}
		if (focusObj.params[9] < 1
				|| focusObj.params[4] != 0 || focusObj.params[6] != 0) {
			for (int col = left; col < right; col++) {
				pushUndo(col, top, 1);
				pushUndo(col, bottom, 1);
			}
		}
	}

	/**
	 * Removes the zone object and restores the cells setFocus changed.
	 */
	public static void clearFocus() {
		if (focusObj == null) {
			return;
		}
		removeObject(focusObj);
		focusObj = null;
		restoreUndo();
	}

	/**
	 * Stores the zone edges in cells, computed the same way as setFocus.
	 */
	public static void setWrapTarget(GameObject wrap) {
		wrapObj = wrap;
		wrapLeft = (wrap.x >> 8) + wrap.params[3] >> 4;
		wrapTop = (wrap.y >> 8) + wrap.params[4] >> 4;
		wrapRight = (wrap.x >> 8) + wrap.params[5] >> 4;
		wrapBottom = (wrap.y >> 8) + wrap.params[6] >> 4;
		wrapOffX = wrapLeft << 12;
		wrapOffY = wrapTop << 12;
	}

	/**
	 * Moves every live object back by a whole number of zone widths and heights, measured from the
	 * focus object. Then snaps the camera and removes the wrap object. With a zone 160 pixels wide
	 * and the focus 400 pixels past the zone's left edge, everything moves back 320 pixels.
	 */
	public static void applyWrap() {

		if (wrapObj == null) {
			return;
		}

		// Shifts all objects back by whole wrap periods.
		int dx = GameObject.focusObject.x - wrapOffX
				- (GameObject.focusObject.x - wrapOffX)
				% (wrapRight - wrapLeft << 12);

		int dy = GameObject.focusObject.y - wrapOffY
				- (GameObject.focusObject.y - wrapOffY)
				% (wrapBottom - wrapTop << 12);

		for (int i = 0; i < 40; i++) {
			if (objPool[i] == GameObject.cameraTarget) {
				objPool[i] = objPool[i];
			}
			if (objPool[i].slot != -1) {
				objPool[i].x -= dx;
				objPool[i].y -= dy;
			}
		}

		for (int i = 0; i < 15; i++) {
			if (dynPool[i].slot != -1) {
				dynPool[i].x -= dx;
				dynPool[i].y -= dy;
			}
		}
		updateCamera(false);
		int minY = -(mapHeight * 16 - 184 << 8);
		if (camY > 0) {
			camY = 0;
		}
		if (camY < minY) {
			camY = minY;
		}

		scrollX = targetX;
		scrollY = camY;
		removeObject(wrapObj);
		wrapObj = null;
	}

	/**
	 * A positive amount shakes vertically, a negative one horizontally by its magnitude.
	 */
	public static void startShake(int amount) {
		if (amount > 0) {
			shakeAmount = amount;
			shakeVertical = true;
			return;
		}
		shakeAmount = -amount;
		shakeVertical = false;
	}

	/**
	 * The view below the 20-pixel HUD is 184 pixels high. During a script with scriptDelay 0 it
	 * shrinks to 136 pixels, starting 16 pixels lower.
	 */
	private static void resetClip() {
		int x = 0;
		int y = 20;
		int height = 184;
		if (inCutscene && scriptDelay == 0) {
			y += 16;
			height = 136;
		}
		clipX = x;
		clipY = y;
		clipW = 176;
		clipH = height;
	}

	/**
	 * Clamps the target to the map, eases the scroll towards it, adds shake and clamps again. Then
	 * runs the after-camera updates, refreshes the tile buffer and draws the objects sorted by
	 * depth, or only the script objects during a cutscene.
	 */
	private static void renderWorld() {
		int minX = -(mapWidth * 16 - 176 << 8);
		int minY = -(mapHeight * 16 - 184 << 8);

		if (inCutscene) {
			scrollX = panStartX;
			scrollY = panStartY;
		} else if (smoothCamera) {
			if (wrapObj == null) {
				if (targetX > 0) {
					targetX = 0;
				}
				if (targetX < minX) {
					targetX = minX;
				}
			}
			if (camY > 0) {
				camY = 0;
			}
			if (camY < minY) {
				camY = minY;
			}
			// The step in whole pixels is capped along the larger axis, keeping the ratio, and
			// then 4/5 of it is applied. For a target 100 pixels right and 10 down at low speed,
			// dx is capped to 20, dy becomes 20 × 25 >> 8 = 1, and scrollX moves 16 pixels.
			int dxPx = targetX - scrollX >> 8;
			int dyPx = camY - scrollY >> 8;
			int absDx = dxPx > 0 ? dxPx : -dxPx;
			int absDy = dyPx > 0 ? dyPx : -dyPx;
			int playerVx = GameObject.focusObject.vx > 0 ? GameObject.focusObject.vx
					: -GameObject.focusObject.vx;
			playerVx >>= 8;
			int playerVy = GameObject.focusObject.vy > 0 ? GameObject.focusObject.vy
					: -GameObject.focusObject.vy;
			playerVy >>= 8;
			int maxStep = 60;
			// The cap is 20 pixels, or 60 when the focus object moves 10 or more pixels per frame,
			// or a boss or aux object exists.
			if (absDx >= absDy) {
				if (playerVx < 10 && GameObject.bossObj == null && GameObject.auxObj == null) {
					maxStep = 20;
				}
				if (absDx > maxStep) {
					int ratio = (dyPx << 8) / dxPx;
					dxPx = dxPx > 0 ? maxStep : -maxStep;
					dyPx = dxPx * ratio >> 8;
				}
			} else if (absDx < absDy) {
				if (playerVy < 10 && GameObject.bossObj == null && GameObject.auxObj == null) {
					maxStep = 20;
				}
				if (absDy > maxStep) {
					int ratio = (dxPx << 8) / dyPx;
					dyPx = dyPx > 0 ? maxStep : -maxStep;
					dxPx = dyPx * ratio >> 8;
				}
			}
			// While the camera is idle outside a zone, scrollX is held and only scrollY eases.
			if (!camIdle || focusObj != null)
				scrollX += (dxPx << 8) * 4 / 5;
			scrollY += (dyPx << 8) * 4 / 5;
		} else {
			scrollX = targetX;
			scrollY = camY;
		}
		// For example, shakeAmount 5 gives -640 (2.5 pixels), and 4 then gives +512.
		if (shakeAmount > 0) {
			int shake = shakeAmount << 7;
			if ((shakeAmount & 1) != 0) {
				shake = -shake;
			}
			if (shakeVertical) {
				scrollY += shake;
			} else {
				scrollX += shake;
			}
			shakeAmount--;
		}
		if (wrapObj == null) {
			if (scrollX > 0) {
				scrollX = 0;
			}
			if (scrollX < minX) {
				scrollX = minX;
			}
		}
		if (scrollY > 0) {
			scrollY = 0;
		}
		if (scrollY < minY) {
			scrollY = minY;
		}

		GameObject.afterCamera = true;
		// Objects registered with addAiAfterCam update here, after the scroll for this frame is
		// final.
		for (int i = 0; i < aiAfterCamCount; i++) {
			GameObject obj;
			if (((obj = aiAfterCam[i]).flags & 0x200000) == 0 && obj.slot >= 0) {
				obj.update();
			}
		}
		int camTileX = -(scrollX >> 8);
		int camTileY = -(scrollY >> 8);

		try {
			// Moves portalObj onto each decoration to test visibility and sets or clears bit 8.
			// updateDirtyTiles draws only the marked decorations.
			for (int i = 0; i < effectCount; i++) {
				portalObj.x = effects[i * 3 + 1] << 8;
				portalObj.y = effects[i * 3 + 2] << 8;

				if (portalObj.isVisible(16384, 16384)) {
					effects[i * 3] |= 0x100;
				} else {
					effects[i * 3] &= 0xfeff;
				}
			}
		} catch (Exception e) {
		}

		resetClip();

		try {
			updateDirtyTiles(camTileX, camTileY);
			drawBufferPieces();
		} catch (Exception e) {
		}

		try {
			gfx.setClip(clipX, clipY, clipW, clipH);
			if (!inCutscene) {
				sortedCount = 0;

				// Insertion sort by depth, ascending, so deeper-valued objects are drawn later.
				// Objects with flag 0x80000000 are drawn even off screen.
				for (int i = 0; i < 40; i++) {
					GameObject obj;
					if ((obj = objPool[i]).slot != -1
							&& ((obj.flags & 0x80000000) != 0 || obj.isVisible(8192, 8192))) {
						int pos;
						for (pos = 0; pos < sortedCount && sortedObjs[pos].depth < obj.depth; pos++) {
						}
						for (int m = sortedCount; m > pos; m--) {
							sortedObjs[m] = sortedObjs[m - 1];
						}
						sortedObjs[pos] = obj;
						sortedCount++;
					}
				}
				for (int i = 0; i < 15; i++) {
					GameObject obj;
					if ((obj = dynPool[i]).slot != -1
							&& ((obj.flags & 0x80000000) != 0 || obj.isVisible(8192, 8192))) {
						int pos;
						for (pos = 0; pos < sortedCount && sortedObjs[pos].depth < obj.depth; pos++) {
						}
						for (int m = sortedCount; m > pos; m--) {
							sortedObjs[m] = sortedObjs[m - 1];
						}
						sortedObjs[pos] = obj;
						sortedCount++;
					}
				}
				// Draws the sorted objects, from the lowest depth value up.
				for (int i = 0; i < sortedCount; i++) {
					sortedObjs[i].draw(gfx);
				}
			} else {
				drawAuxObjects();
			}
		} catch (Exception e) {
		}
		if (!smoothCamera && shakeAmount > 0) {
			gfx.setClip(0, 20, 176, 184);
			gfx.setColor(0);
			gfx.fillRect(0, 20, 176, 2);
			gfx.fillRect(0, 202, 176, 2);
		}
	}

	/**
	 * Draws the HUD frames of sheet 40: lives digit, one pip every 10 pixels of health, and a
	 * two-digit item count. A count of 37 draws digit frames 5 and 9.
	 */
	private static void drawHud() {
		gfx.setClip(0, 0, 176, 20);
		gfx.setColor(0);
		gfx.fillRect(0, 0, 176, 20);
		spriteSheets[40].drawAttachments(gfx, 19, 0, 0, 0, 0, 0);
		spriteSheets[40].drawAttachments(gfx, 12, 20, 13, 0, 0, 0);
		spriteSheets[40].drawAttachments(gfx, 2 + (GameObject.lives - 1), 30, 13, 0, 0, 0);
		for (int i = 0; i < GameObject.focusObject.health; i++) {
			spriteSheets[40].drawAttachments(gfx, 0, 43 + i * 10, 13, 0, 0, 0);
		}
		spriteSheets[40].drawAttachments(gfx, 1, 129, 13, 0, 0, 0);
		spriteSheets[40].drawAttachments(gfx, 12, 141, 13, 0, 0, 0);
		spriteSheets[40].drawAttachments(gfx, 2 + GameObject.hudItemCount / 10, 153, 13, 0, 0, 0);
		spriteSheets[40].drawAttachments(gfx, 2 + GameObject.hudItemCount % 10, 165, 13, 0, 0, 0);
	}

	/**
	 * Red below a third, yellow below two thirds, green otherwise. With progressMax 90 and
	 * progress 40 the bar is yellow and 116 × 40 / 90 = 51 pixels wide.
	 */
	private static void drawProgressBar() {
		if (progressMax != 0) {
			setClip(0, 0, 176, 184);

			if (progress < progressMax / 3) {
				gfx.setColor(0xff0000);
			} else if (progress < progressMax * 2 / 3) {
				gfx.setColor(0xffff00);
			} else {
				gfx.setColor(0x00ff00);
			}

			gfx.fillRect(30, 30, 116 * progress / progressMax, 6);
			gfx.setColor(0x000000);
			gfx.drawRect(30, 30, 116, 6);
		}
	}

	public static void setHideTiles(boolean hide) {
		hideTiles = hide;
		fullRedraw = true;
	}

	/**
	 * x and y are the top-left pixel of the view. Small moves redraw only the column and row
	 * strips that came into view. A jump of 12 or more columns or 13 or more rows, the first
	 * frame, or fullRedraw repaints the whole 12×13 view. Visible decorations are then drawn over
	 * the tiles.
	 */
	private static void updateDirtyTiles(int x, int y) {
		int tileX = x >> 4;
		int tileY = y >> 4;
		int prevTileX = lastCamX >> 4;
		int prevTileY = lastCamY >> 4;
		if (fullRedraw) {
			redrawRegion(tileX, tileY, tileX + 12, tileY + 13);
			fullRedraw = false;
		} else {
			if (tileX == lastTileX && tileY == lastTileY) {
				lastTileX = tileX;
				lastTileY = tileY;
				lastCamX = x;
				lastCamY = y;
				return;
			}
			// When both lastTile values are -1, the strip path is skipped and the whole view is
			// repainted.
			if ((lastTileX != -1 || lastTileY != -1)
					&& Math.abs(tileX - prevTileX) < 12
					&& Math.abs(tileY - prevTileY) < 13) {
				// This redraws the newly exposed column strip.
				int anchorX = x >= lastCamX ? prevTileX : tileX;
				// anchor is the tile corner the move starts from, and far is the corner it ends
				// at.
				int anchorY = y >= lastCamY ? prevTileY : tileY;
				int farX = tileX + prevTileX - anchorX;
				int farY = tileY + prevTileY - anchorY;

				int x1;
				int x2 = (x1 = lastCamX >= x ? anchorX : anchorX + 12)
						- anchorX + farX;

				// If the strip has no width, it is widened by one cell on the side the camera
				// moved towards.
				if (x1 == x2) {
					if (x > lastCamX) {
						x1--;
					} else if (x < lastCamX) {
						x2++;
					}
				}
				int y1;
				int y2 = y1 = lastCamY > y ? anchorY : farY;
				redrawRegion(x1, y1, x2, y2 + 13);

				int ax = farX;
				int bx = anchorX + 12;
				int ay = lastCamY >= y ? anchorY : anchorY + 13;
				int by = lastCamY >= y ? farY : farY + 13;

				if (ay == by) {
					if (y > lastCamY) {
						ay--;
					} else if (y < lastCamY) {
						by++;
					}
				}
				// This redraws the newly exposed row strip.
				redrawRegion(ax, ay, bx, by);

			} else {
				redrawRegion(tileX, tileY, tileX + 12, tileY + 13);
			}
		}

		lastTileX = tileX;
		lastTileY = tileY;
		lastCamX = x;
		lastCamY = y;
		// Decorations are drawn into the buffer itself, so they scroll with the tiles.
		for (int i = 0; i < effectCount; i++) {

			if ((effects[i * 3] >> 8 & 1) == 1) {
				int ex = effects[i * 3 + 1];
				int ey = effects[i * 3 + 2];

				portalObj.sprite = spriteSheets[effects[i * 3] >> 10 & 0xff];
				portalObj.setAnimation(effects[i * 3] & 0xff, 16);

				if ((effects[i * 3] >> 9 & 1) == 1) {
					portalObj.flags |= 1;
				} else {
					portalObj.flags &= ~1;
				}

				int drawX = ex;
				int drawY = ey;

				if ((effects[i * 3] >> 10 & 0xff) == 8) {
					portalObj.sprite.paletteIndex = levelIndex < 6 ? 0 : 1;
				}
				portalObj.sprite.clipEnabled = true;
				portalObj.sprite.drawGroupFrame(bufferGfx, portalObj.anim, portalObj.frame, drawX,
						drawY, portalObj.flags, 0, 0);

				portalObj.sprite.clipEnabled = false;
			}
		}
	}

	/**
	 * Draws the overlay image first, unless hideTiles is set, and then the tile image on top, each
	 * mirrored when bit 7 of its index byte is set.
	 */
	private static void drawCellAt(Graphics graphics, int cell, int px, int py) {
		if (overlayIdx == null || tileIdx == null) {
			return;
		}
		if (!hideTiles) {
			int overlay = overlayIdx[cell] & 0x7f;
			int transform = Sprite.TRANS_NONE;
			if ((overlayIdx[cell] & 0x80) == 128) {
				transform = Sprite.TRANS_MIRROR;
			}
			if (overlay != 127 && overlayImages[overlay] != null) {
				graphics.drawRegion(overlayImages[overlay],
						0, 0, 16, 16,
						transform, px, py, Graphics.TOP | Graphics.LEFT);
			}
		}
		int tile = tileIdx[cell] & 0x7f;
		int tileTransform = Sprite.TRANS_NONE;
		if ((tileIdx[cell] & 0x80) == 128) {
			tileTransform = Sprite.TRANS_MIRROR;
		}
		if (tile != 127 && tileImages[tile] != null) {
			graphics.drawRegion(tileImages[tile],
					0, 0, 16, 16,
					tileTransform, px, py, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Clamps the cell range to the map (x only when there is no wrap zone). Each cell is drawn at
	 * its pixel position modulo the buffer size, so cell 13 lands at 208 % 192 = 16.
	 */
	private static void redrawRegion(int x1, int y1, int x2, int y2) {
		if (wrapObj == null && x2 > mapWidth) {
			x2 = mapWidth;
		}
		if (y1 < 0) {
			y1 = 0;
		}
		if (y2 > mapHeight) {
			y2 = mapHeight;
		}
		if (x1 == x2 || y1 == y2) {
			return;
		}
		bufferGfx.setClip(0, 0, 192, 208);
		if (hideTiles) {
			bufferGfx.setColor(0);

			// With hideTiles the area is filled black first, split into up to four rectangles when
			// it wraps past the buffer's edges.
			int sx1 = (x1 << 4) % 192;
			int sy1 = (y1 << 4) % 208;
			int sx2 = (x2 << 4) % 192;
			int sy2 = (y2 << 4) % 208;
			if (sx2 <= sx1 && sy2 <= sy1) {
				bufferGfx.fillRect(sx1, sy1, 192 - sx1, 208 - sy1);
				bufferGfx.fillRect(0, 0, sx2, sy2);
				bufferGfx.fillRect(sx1, 0, 192 - sx1, sy2);
				bufferGfx.fillRect(0, sy1, sx2, 208 - sy1);
			} else if (sx2 <= sx1) {
				bufferGfx.fillRect(sx1, sy1, 192 - sx1, sy2 - sy1);
				bufferGfx.fillRect(0, sy1, sx2, sy2 - sy1);
			} else if (sy2 <= sy1) {
				bufferGfx.fillRect(sx1, sy1, sx2 - sx1, 208 - sy1);
				bufferGfx.fillRect(sx1, 0, sx2 - sx1, sy2);
			} else {
				bufferGfx.fillRect(sx1, sy1, sx2 - sx1, sy2 - sy1);
			}
		}
		// This draws the tiles into the wrapping buffer.
		for (int cx = x1; cx < x2; cx++) {
			for (int cy = y1; cy < y2; cy++) {
				int mx = cx;
				int my = cy;
				if (wrapObj != null) {
					if (cx > wrapRight) {
						mx = wrapLeft + (cx - wrapLeft) % (wrapRight - wrapLeft);
					} else if (cx < wrapLeft) {
						mx = wrapRight - (wrapLeft - cx) % (wrapRight - wrapLeft);
					}
				}
				int cell = mx + my * mapWidth;
				// The map cell mx is looked up, but the buffer position uses the unfolded cx so it
				// stays consistent with scrolling.
				int sx = (cx << 4) % 192;
				int sy = (cy << 4) % 208;

				drawCellAt(bufferGfx, cell, sx, sy);
			}
		}
	}

	private static void drawBufferPieces() {
		// Blits the buffer as four quadrants so that buffer position (ox, oy) appears at the
		// top-left of the view. With the view left at 200 pixels, ox is 8, w1 is 184 and w2 is 8.
		int ox = -(scrollX >> 8) * 16 / 16 % 192;
		int oy = -(scrollY >> 8) * 16 / 16 % 208;
		int w1 = 192 - ox;
		int w2 = 192 - w1;
		int h1 = 208 - oy;
		int h2 = 208 - h1;
		drawClipped(0, 20, w1, h1, 0 - ox, 20 - oy);
		drawClipped(0 + w1, 20, w2, h1, 0 + w1, 20 - oy);
		drawClipped(0, 20 + h1, w1, h2, 0 - ox, 20 + h1);
		drawClipped(0 + w1, 20 + h1, w2, h2, 0 + w1, 20 + h1);
	}

	/**
	 * Clips the blit to the rectangle set by resetClip and skips it when nothing is left.
	 */
	private static void drawClipped(int x, int y, int w, int h, int dx, int dy) {
		if (x < clipX) {
			w = w - clipX + x;
			x = clipX;
		}
		if (y < clipY) {
			h = h - clipY + y;
			y = clipY;
		}
		if (x + w > clipX + clipW) {
			w = clipX + clipW - x;
		}
		if (y + h > clipY + clipH) {
			h = clipY + clipH - y;
		}
		if (w <= 0 || h <= 0) {
			return;
		}
		gfx.setClip(x, y, w, h);
		gfx.drawImage(bufferImage, dx, dy, 0);
	}

	/**
	 * Only script 0 runs its first ops in the same call. Other scripts start on the next frame.
	 */
	private static void startScript(int index, boolean loops) {
		inCutscene = true;
		if (loops) {
			scriptLoops = true;
			scriptDelay = 0;
		} else {
			scriptLoops = false;
			scriptDelay = 21;
		}
		seekScript(index);
		if (index == 0) {
			runScript();
		}
	}

	/**
	 * Skips target scripts by their length headers, then reads the loop target, which is relative
	 * to the body. The pan starts from the current scroll with the fractional bits cleared.
	 */
	private static void seekScript(int target) {
		scriptStep = 0;
		scriptBodyStart = 1;
		scriptEnd = readShort(scriptBytes, 1);
		while (scriptStep < target) {
			scriptStep++;
			if (scriptEnd > 0) {
				scriptBodyStart += 4 + scriptEnd;
			} else {
				scriptBodyStart += 2;
			}
			scriptEnd = readShort(scriptBytes, scriptBodyStart);
		}
		scriptBodyStart += 2;
		if (scriptEnd > 0) {
			scriptLoopTarget = readShort(scriptBytes, scriptBodyStart);
			scriptBodyStart += 2;
			if (scriptLoopTarget >= 0) {
				scriptLoopTarget += scriptBodyStart;
			}
		}
		scriptEnd += scriptBodyStart;
		scriptPos = scriptBodyStart;
		scriptOpCount = 0;
		scriptWait = 0;
		// & 0xffffff00 drops the 8 fraction bits, so the pan starts on a whole pixel.
		panStartX = scrollX & 0xffffff00;
		panStartY = scrollY & 0xffffff00;
		panTargetX = 0;
		panTargetY = 0;
		panFrames = 0;
	}

	/**
	 * Returns the scroll to the gameplay camera target, and lastTile -1 makes the next frame
	 * repaint the whole view.
	 */
	private static void endScript() {
		if (!inCutscene) {
			return;
		}
		resetInput();
		inCutscene = false;
		scriptLoops = false;
		letterboxMoving = false;

		for (int i = 0; i < 11; i++) {
			auxObjs[i] = null;
		}
		scrollX = targetX;
		scrollY = camY;
		lastTileX = -1;
		lastTileY = -1;
		shakeAmount = 0;
	}

	private static void runScript() {
		if (letterboxMoving) {
			return;
		}
		// Holding mask 0x20 after the first op either jumps forward to scriptLoopTarget or, when
		// that is negative, ends the script.
		if (!scriptLoops && scriptPos > scriptBodyStart && (keysHeld & 0x20) != 0) {
			if (scriptLoopTarget < 0) {
				endScript();
				return;
			}
			if (scriptPos < scriptLoopTarget) {
				scriptPos = scriptLoopTarget;
				scriptWait = 0;
			}
		}
		if (panFrames > 0) {
			// Each frame covers 1/panFrames of the remaining distance, so the pan arrives exactly
			// when panFrames reaches 0. Over 4 frames from 0 to 400 it visits 100, 200, 300 and
			// 400.
			panStartX = ((panFrames - 1) * panStartX + panTargetX) / panFrames;
			panStartY = ((panFrames - 1) * panStartY + panTargetY) / panFrames;
			panFrames--;
		}
		// Script objects animate unless flag 0x20000000 pauses them.
		for (int i = 0; i < 11; i++) {
			GameObject obj;
			if (auxObjs[i] != null && ((obj = auxObjs[i]).flags & 0x20000000) == 0) {
				obj.animate();
			}
		}
		executeOps();
	}

	/**
	 * Runs ops until op 42 sets a wait, the script runs out, or scriptPos reaches scriptEnd.
	 * Shorts and ints are little-endian. Looping scripts restart at the body, other scripts end.
	 */
	private static void executeOps() {
		do {
			if (scriptWait > 0) {
				scriptWait--;
				return;
			}
			if (scriptPos >= scriptEnd) {
				if (scriptLoops) {
					scriptPos = scriptBodyStart;
					scriptOpCount = 0;
					scriptWait = 0;
					return;
				}
				endScript();
				return;
			}
			// scriptOpCount counts ops since the body started or last restarted.
			byte op = scriptBytes[scriptPos++];
			scriptOpCount++;
			switch (op) {
			case 11: {
				// Op 11 pans to (sx, sy) in pixels over the given frame count. A count of 0 jumps
				// straight there.
				short sx = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				short sy = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				int frames = scriptBytes[scriptPos++] & 0xff;
				panTargetX = -(sx << 8);
				panTargetY = -(sy << 8);
				if (frames == 0) {
					panStartX = panTargetX;
					panStartY = panTargetY;
				}
				panFrames = frames;
				break;
			}
			case 21: {
				// Op 21 creates script object idx of the given kind at a position. One byte before
				// the kind and one after the position are skipped.
				int idx = scriptBytes[scriptPos++] & 0xff;
				scriptPos++;
				int kind = scriptBytes[scriptPos++] & 0xff;
				short posX = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				short posY = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				scriptPos++;
				auxObjs[idx] = new GameObject();
				auxObjs[idx].slot = -1;
				auxObjs[idx].init(0, kind, posX, posY);
				auxObjs[idx].flags |= 0x8000000;
				break;
			}
			case 22: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				auxObjs[idx] = null;
				break;
			}
			case 23: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				// Ops 23 and 24 set and clear flag bits on a script object.
				int flagBits = readInt(scriptBytes, scriptPos);
				scriptPos += 4;
				auxObjs[idx].flags |= flagBits;
				break;
			}
			case 24: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				int flagBits = readInt(scriptBytes, scriptPos);
				scriptPos += 4;
				auxObjs[idx].flags &= ~flagBits;
				break;
			}
			case 25: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				int lo;
				// Op 25: a byte of 255 means -1. Two -1 values release the animation (frameTimer
				// 0). Otherwise anim and frame are pinned, with frameTimer -1.
				if ((lo = scriptBytes[scriptPos++] & 0xff) == 255) {
					lo = -1;
				}
				int hi;
				if ((hi = scriptBytes[scriptPos++] & 0xff) == 255) {
					hi = -1;
				}
				if (lo < 0 && hi < 0) {
					auxObjs[idx].frameTimer = 0;
					break;
				}
				auxObjs[idx].anim = lo;
				auxObjs[idx].frame = hi;
				auxObjs[idx].frameTimer = -1;
				break;
			}
			case 26: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				int anim = scriptBytes[scriptPos++] & 0xff;
				auxObjs[idx].setAnimation(anim, 0);
				break;
			}
			case 29: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				auxObjs[idx].finish();
				break;
			}
			case 30: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				short posX = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				short posY = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				auxObjs[idx].x = posX << 8;
				auxObjs[idx].y = posY << 8;
				break;
			}
			case 31: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				short velX = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				short velY = readShort(scriptBytes, scriptPos);
				scriptPos += 2;
				auxObjs[idx].vx = velX << 8;
				auxObjs[idx].vy = velY << 8;
				break;
			}
			case 33: {
				int idx = scriptBytes[scriptPos++] & 0xff;
				int paletteVal = scriptBytes[scriptPos++] & 0xff;
				auxObjs[idx].sprite.paletteIndex = paletteVal;
				break;
			}
			case 34: {
				// Op 34 binds an active pool object of the given type to a script slot, or null if
				// none exists.
				int slot = scriptBytes[scriptPos++] & 0xff;
				int typeVal = scriptBytes[scriptPos++] & 0xff;
				auxObjs[slot] = findObjectByType(typeVal);
				break;
			}
			case 42: {
				int wait;
				scriptWait = wait = scriptBytes[scriptPos++] & 0xff;
				break;
			}
			case 43: {
				int evt = scriptBytes[scriptPos++] & 0xff;
				int evtArg = scriptBytes[scriptPos++] & 0xff;
				onScriptEvent(evt, evtArg);
				break;
			}
			case 46:
				// Op 46: a first byte of 0 opens the bars, and the second is their target height
				// in pixels.
				letterboxOpen = (scriptBytes[scriptPos++] & 0xff) == 0;
				letterboxTarget = scriptBytes[scriptPos++] & 0xff;
				break;
			default:
				break;
			}
		} while (scriptPos != scriptEnd);
	}

	private static void drawAuxObjects() {
		int i = 0;
		try {
			for (int idx = 0; idx < 11; idx++) {
				if (auxObjs[idx] != null && auxObjs[idx].isVisible(8192, 8192)) {
					auxObjs[idx].draw(gfx);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Moves letterboxPos by one per frame towards letterboxTarget / 32 and sets letterboxMoving
	 * while it changes. While any bar is out, draws a fixed 52-pixel top band and a bottom band
	 * letterboxPos × 32 high, plus text 51.
	 */
	private static void drawScriptBar() {
		gfx.setClip(0, 0, 176, 204);
		letterboxMoving = false;
		if (letterboxOpen) {
			if (letterboxPos * 32 < letterboxTarget) {
				letterboxPos++;
				letterboxMoving = true;
			}
		} else if (letterboxPos > 0) {
			letterboxPos--;
			letterboxMoving = true;
		}
		int bandH = letterboxPos * 32;
		if (letterboxPos > 0) {
			gfx.setColor(0);
			gfx.fillRect(0, 0, 176, 52);
			gfx.fillRect(0, 172, 176, bandH);
			gfx.setColor(0xff84c300);
			gfx.drawLine(0, 52, 176, 52);
			gfx.drawLine(0, 172, 176, 172);
			drawTextRange(gfx, rawText(51), 88, 30, 17, 1, 0);
		}
	}

	/**
	 * Event 251 starts script arg. All other events are ignored.
	 */
	public static void onScriptEvent(int event, int arg) {
		if (event == 251) {
			startScript(arg, false);
		}
	}

	public static void setMenu(int id, int cursor) {
		// Leaving menus 0 or 3 saves the cursor, and entering them restores it. The difficulty
		// menu 7 opens on the current difficulty, any menu after menu 8 opens at 3, and menu 5 at
		// 2.
		if (menuId == 0 || menuId == 3) {
			savedCursor = menuCursor;
		} else if (id == 0 || id == 3) {
			cursor = savedCursor;
		}

		if (id == 7) {
			cursor = difficulty + 1;
		}
		if (menuId == 8) {
			cursor = 3;
		}
		if (id == 5) {
			cursor = 2;
		}
		menuId = id;
		currentMenu = menuLayouts[id];
		menuCursor = cursor;
		sceneTick = 0;
	}

	private static void drawGradient(int step, int[] from, int[] to,
			int height) {
		int steps = height / 2 / step;
		gfx.setColor(to[0], to[1], to[2]);
		gfx.fillRect(0, 0, 176, 204);
		// Fills with the edge colour, then draws steps+1 band pairs mirrored around y 102, going
		// from 'from' in the middle to 'to' outward. Height 136 with step 2 gives 34 steps.
		for (int k = 0; k <= steps; k++) {
			gfx.setColor(
					from[0] + (to[0] - from[0]) * k / steps,
					from[1] + (to[1] - from[1]) * k / steps,
					from[2] + (to[2] - from[2]) * k / steps);
			gfx.fillRect(0, 102 - (k + 1) * step, 176, step);
			gfx.fillRect(0, 102 + k * step, 176, step);
		}
	}

	private static void drawMenuScreen() {
		gfx.setClip(0, 0, 176, 204);
		gfx.setColor(0x000000);
		gfx.fillRect(0, 0, 176, 204);
		// Menus 5, 8 and 9 have a black background. Menus 10 and 13 also skip the splash.
		if (menuId != 8 && menuId != 5 && menuId != 9) {
			if (menuId != 10 && menuId != 13) {
				try {
					if (splashImage == null) {
						System.gc();
						Thread.yield();
						splashImage = CalraRel.createImage("/sp", "bj");
					}
				} catch (Exception e) {
				}
				gfx.drawImage(splashImage, 0, 0, 0);
			}
		}
		drawMenuItems(false);
		handleMenuInput();
		sceneTick++;
	}

	/**
	 * Menus 10 and 13 show wrapped text. Menus 3, 5, 8 and 9 and the pause overlay list all items.
	 * The other menus show only the selected item at y 172, with animated arrows on both sides.
	 */
	private static void drawMenuItems(boolean skipTitle) {
		if (menuId != 2 || skipTitle) {
			drawTextRange(gfx, localizedText(currentMenu[0]), 88,
					menuId == 5 ? 82 : 15, 17, 0, 0);
		}
		if (menuId == 10) {
			drawWrappedText(gfx, localizedText(currentMenu[1]), 15, 68, 11, 30,
					6, 1, 0);
			drawWrappedText(gfx, localizedText(currentMenu[2]), 15, 136, 11, 30,
					6, 1, 0);
		} else if (menuId == 13) {
			drawWrappedText(gfx, localizedText(currentMenu[1]), 88, 102, 11, 30,
					3, 1, 0);
		} else if (menuId != 3 && menuId != 8
				&& menuId != 5 && menuId != 9
				&& !skipTitle) {
			int i = 0;
			int lineWidth;
			if (currentMenu[menuCursor] == 86) {
				drawTextRange(gfx, localizedText(currentMenu[menuCursor]),
						176 - (completed ? 0 : 22) >> 1, 172, 17, 0,
						currentMenu[menuCursor] == 86 ? 1 : 0);
				lineWidth = textWidth;
				if (!completed) {
					if (sceneTick % 6 < 3) {
						spriteSheets[40].drawAttachments(gfx, 20,
								88 + textWidth / 2 - 11 + 3, 172, 0, 0, 0);
					}
					lineWidth += 22;
				}
			} else {
				drawTextRange(gfx, localizedText(currentMenu[menuCursor]), 88,
						172, 17, 0, currentMenu[menuCursor] == 86 ? 1 : 0);
				lineWidth = textWidth;
			}
			// Arrows appear for menus with at least two items, but not on the level menu while
			// only one level is open.
			if (currentMenu.length > 4 && (menuId != 1 || menuMax != 1)) {
				uiSheets[0].drawAttachments(gfx, 78 + sceneTick % 3, 88 - lineWidth / 2 - 5,
						172, 0, 0, 0);
				uiSheets[0].drawAttachments(gfx, 81 + sceneTick % 3, 88 + lineWidth / 2 + 5,
						172, 0, 0, 0);
			}
		} else {
			// Items run from 1 to length-3, because the last two entries are soft keys.
			for (int i = 1; i < currentMenu.length - 2; i++) {
				drawTextRange(gfx, localizedText(currentMenu[i]), 88,
						(menuId == 5 ? 82 : menuId == 2 ? 30 : menuId == 11 ? 30
								: 30)
								+ i * 16, 17, 0, i == menuCursor ? 1 : 0);

				if (menuId == 5 && i == menuCursor) {
					uiSheets[0].drawAttachments(gfx, 81, 88 - textWidth / 2 - 10, 82 + i
							* 16, 0, 0, 0);
					uiSheets[0].drawAttachments(gfx, 78, 88 + textWidth / 2 + 10, 82 + i
							* 16, 0, 0, 0);
				}
			}
		}
		drawSoftKeys(currentMenu[currentMenu.length - 2],
				currentMenu[currentMenu.length - 1]);
	}

	/**
	 * Ids 42 and 43 draw icons, -1 draws nothing, and any other id draws its text. Id 75 is hidden
	 * once no links remain.
	 */
	private static void drawSoftKeys(int left, int right) {
		if (left != 75 || !linksExhausted()) {
			if (left == 42) {
				spriteSheets[40].drawAttachments(gfx, 16, 2, 202, 0, 0, 0);
			} else if (left == 43) {
				spriteSheets[40].drawAttachments(gfx, 17, 2, 202, 0, 0, 0);
			} else if (left != -1) {
				drawTextRange(gfx, localizedText(left), 2, 202, 36, 1, 0);
			}
		}
		if (right != 75 || !linksExhausted()) {
			if (right == 42) {
				spriteSheets[40].drawAttachments(gfx, 16, 164, 202, 0, 0, 0);
			} else if (right == 43) {
				spriteSheets[40].drawAttachments(gfx, 17, 164, 202, 0, 0, 0);
			} else if (right != -1) {
				drawTextRange(gfx, localizedText(right), 174, 202, 40, 1, 0);
			}
		}
	}

	private static void handleMenuInput() {
		if (menuId == 0) {
			// Pressing the four keyMasks in order toggles the cheat. After the fourth key,
			// cheatStep++ > 2 holds. Turning it on opens all 8 levels, and turning it off reloads
			// the saved settings.
			if ((keysPressed & keyMasks[cheatStep]) != 0) {
				if (cheatStep++ > 2) {
					cheatOn = !cheatOn;
					cheatStep = 0;
					if (cheatOn) {
						menuMax = 8;
					} else {
						persistSettings(false);
					}
				}
			} else if (keysPressed != 0) {
				cheatStep = 0;
			}
		}
		// Up (0x1414) and down (0x2940) wrap over items 1..length-3. On the main menu, item 2 is
		// skipped while menuMax is 1, and item 3 is skipped when no links remain. Without the
		// cheat, the level menu wraps at menuMax.
		if ((keysPressed & 0x1414) != 0) {
			menuCursor--;
			if (menuId == 1 && !cheatOn && menuCursor <= 0) {
				menuCursor = menuMax;
			}
			if (menuId == 0 && menuCursor == 3 && linksExhausted()) {
				menuCursor--;
			}
			if (menuId == 0 && menuMax == 1 && menuCursor == 2) {
				menuCursor--;
			}
			if (menuCursor <= 0) {
				menuCursor = currentMenu.length - 3;
			}
		} else if ((keysPressed & 0x2940) != 0) {
			menuCursor++;
			if (menuId == 1 && !cheatOn && menuCursor > menuMax) {
				menuCursor = 1;
			}
			if (menuId == 0 && menuMax == 1 && menuCursor == 2) {
				menuCursor++;
			}
			if (menuId == 0 && menuCursor == 3 && linksExhausted()) {
				menuCursor++;
			}
			if (menuCursor > currentMenu.length - 3) {
				menuCursor = 1;
			}
		} else if ((keysPressed & 0x8000) != 0) {
			// 50 marks an empty soft key, which does nothing.
			if (currentMenu[currentMenu.length - 2] != 50) {
				activateItem(currentMenu[currentMenu.length - 2]);
			}
		} else if ((keysPressed & 0x10000) != 0) {
			if (currentMenu[currentMenu.length - 1] != 50) {
				activateItem(currentMenu[currentMenu.length - 1]);
			}
		} else if ((keysPressed & (0x4000 | 0x20)) != 0) {
			activateItem(currentMenu[menuCursor]);
		}
	}

	/**
	 * Item ids are the text ids from menuLayouts. Bit 0x10000 disables an item.
	 */
	private static void activateItem(int item) {
		// Ids with bit 0x10000 set are ignored.
		if ((item & 0x10000) != 0) {
			return;
		}
		int id = item & 0xffff;
		switch (id) {
		case 1:
			setMenu(7, 1);
			return;

		case 2:
			setMenu(2, 1);
			return;

		case 4:
			setMenu(13, 1);
			return;

		case 5:
			setScreen(STATE_SHOW_CREDITS);
			setupTextScroll();
			return;

		case 6:
			setMenu(4, 1);
			return;

		case 7:
			setScreen(STATE_CONTROLS);
			setupTextScroll();
			return;

		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			// Items 8–15 select level index id - 7, so item 9 is index 2. Item 7 shows the
			// controls text, which then loads index 0.
			levelSel = id - 7;
			GameObject.resetAll();
			setScreen(STATE_LEVEL_LOAD);
			return;

		case 16:
			levelSel = unlockedLevel;
			GameObject.resetAll();
			setScreen(STATE_LEVEL_LOAD);
			return;

		case 18:
			musicEnabled = !musicEnabled;
			if (!musicEnabled) {
				stopMusic();
			}
			sceneTick = 0;
			persistSettings(true);
			return;

		case 20:
			vibrateEnabled = !vibrateEnabled;
			vibrate(700);
			sceneTick = 0;
			persistSettings(true);
			return;

		case 23:
			setScreen(STATE_GAME);
			sceneTick = 0;
			return;

		case 24:
			setMenu(12, 1);
			return;

		case 25:
			setMenu(6, 1);
			sceneTick = 0;
			return;

		case 27:
			// Screen 0 quits the app.
			setScreen(0);
			return;

		case 28:
		case 31:
			if (screenId == STATE_BETWEEN_MENU) {
				setMenu(3, 1);
				sceneTick = 0;
				return;
			}
			setMenu(0, 1);
			return;

		case 30:
			setScreen(STATE_MENU);
			setMenu(0, 1);
			GameObject.stopAll();
			playMusic(5);
			return;

		case 33: {
			// Retry keeps savedLives and savedProgress across resetAll, and a nonzero savedLives
			// becomes the current lives.
			int savedLives = GameObject.savedLives;
			int savedProgress = GameObject.savedProgress;
			GameObject.resetAll();
			reloadLevel();
			GameObject.savedLives = savedLives;
			if (GameObject.savedLives != 0) {
				GameObject.lives = GameObject.savedLives;
			}
			GameObject.savedProgress = savedProgress;
			return;
		}

		case 34:
			setMenu(3, 1);
			sceneTick = 0;
			return;

		case 36:
		case 37:
			musicEnabled = id == 36;
			persistSettings(true);
			setScreen(STATE_SPLASH);
			playMusic(5);
			sceneTick = 0;
			return;

		case 39:
		case 40:
		case 41:
			// Ids 39–41 give difficulty 0–2, then open the level menu.
			difficulty = id - 39;
			persistSettings(true);
			setMenu(1, 1);
			return;

		case 42:
			if (menuId == 1) {
				setMenu(7, 1);
				return;
			}
			if (menuId == 7) {
				setMenu(0, 1);
				return;
			}
			if (menuId == 3) {
				setScreen(STATE_GAME);
				sceneTick = 0;
				return;
			}
			if (menuId != 2 && menuId != 13) {
				break;
			}
			if (screenId == STATE_BETWEEN_MENU) {
				setMenu(3, 1);
				sceneTick = 0;
				return;
			}
			setMenu(0, 1);
			return;

		case 43:
		case 44:
			// Soft keys 43 and 44 act as select on the highlighted item.
			activateItem(currentMenu[menuCursor]);
			return;

		case 67:
			setMenu(8, 1);
			return;

		case 69:
			GameObject.resetAll();
			// Item 69 moves to the next level in place, without the title screen or a resource
			// reload.
			levelIndex++;
			if (difficulty != 0) {
				GameObject.stopAll();
			}
			reloadLevel();
			return;

		case 70:
			setScreen(STATE_MENU);
			setMenu(0, 1);
			GameObject.stopAll();
			playMusic(5);
			break;

		case 71:
		case 72:
		case 74:
			GameObject.stopAll();
			setMenu(0, 1);
			playMusic(5);
			return;

		case 75:
		case 86:
			// The ending link screen opens only while some link remains.
			if (!linksExhausted()) {
				setScreen(STATE_PRE_END);
				GameObject.stopAll();
				completed = true;
				persistSettings(true);
				return;
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Wraps text 77 (credits) or 76 (controls) to 30 characters and starts it 144 pixels down, the
	 * bottom of the visible band.
	 */
	private static void setupTextScroll() {
		if (screenId == STATE_SHOW_CREDITS) {
			lineCount = wrapLines(localizedText(77), 0, 30);
		} else if (screenId == STATE_CONTROLS) {
			lineCount = wrapLines(localizedText(76), 0, 30);
		}
		scrollPos = 144;
	}

	private static void drawScrollText() {

		gfx.setClip(0, 0, 176, 204);
		gfx.setColor(0x000000);
		gfx.fillRect(0, 0, 176, 204);
		gfx.setClip(0, 30, 176, 144);
		for (int i = 0; i < lineCount; i++) {
			// Lines are 15 pixels apart. Only lines between y 20 and 154 are drawn.
			if (scrollPos + 15 * i > 20 && scrollPos + 15 * i < 154) {
				if (screenId == STATE_SHOW_CREDITS) {
					drawTextRangeFull(gfx, localizedText(77), lineBreaks[i] + 1,
							lineBreaks[i + 1], 88, scrollPos + 15 * i, 17, 1, 0);
				} else {
					drawTextRangeFull(gfx, localizedText(76), lineBreaks[i] + 1,
							lineBreaks[i + 1], 15, scrollPos + 15 * i, 20, 1, 0);
				}
			}
		}
		// Once the last line rises above 20, the credits restart and the controls text loads level
		// index 0.
		if ((scrollPos -= 2) + lineCount * 15 < 20) {
			if (screenId == STATE_SHOW_CREDITS) {
				scrollPos = 144;
			} else {
				levelSel = 0;
				GameObject.resetAll();
				setScreen(STATE_LEVEL_LOAD);
			}
		}
		gfx.setClip(0, 189, 176, 15);
		if (screenId == STATE_SHOW_CREDITS) {
			drawSoftKeys(42, -1);
			if ((keysPressed & 0x8000) != 0) {
				setMenu(0, menuCursor);
				setScreen(STATE_MENU);
			}
		} else {
			drawSoftKeys(-1, 45);
			if ((keysPressed & (0x10000 | 0x4000 | 0x20)) != 0) {
				levelSel = 0;
				GameObject.resetAll();
				setScreen(STATE_LEVEL_LOAD);
			}
		}
	}

	private static void drawSplashLogo() {
		gfx.setClip(0, 0, 176, 204);
		try {
			if (splashImage == null) {
				splashImage = CalraRel.createImage("/sp", "bj");
			}
		} catch (Exception e) {
		}
		gfx.drawImage(splashImage, 0, 0, 0);
		if (sceneTick % 10 < 5) {
			drawTextRange(gfx, rawText(52), 88, 172, 17, 0, 0);
		}
		sceneTick++;
		if (keysPressed != 0) {
			setScreen(STATE_MENU);
			// Set after setScreen, because setScreen puts it back to 1. Menu 0 then opens on item
			// 2 (continue) once more than one level is open.
			savedCursor = menuMax > 1 ? 2 : 1;
			setMenu(0, 1);
			System.gc();
		}
	}

	/**
	 * Frames 0–29 show image /u with text 84, and frames 30–44 show text 85. Frame 45 opens menu
	 * 5, whose items 36 and 37 turn music on or off.
	 */
	private static void drawBootScreen() {
		try {
			if (loadingStep < 30) {
				if (loadingStep == 0) {
					loadingImage = CalraRel.createImage("/u", "bj");
				}
				gfx.setClip(0, 0, 176, 204);
				gfx.setColor(0x000000);

				gfx.fillRect(0, 0, 176, 204);

				drawWrappedText(gfx, rawText(84), 88, 130, 11, 30, 17, 1, 0);

				if (loadingImage == null) {
					loadingImage = CalraRel.createImage("/u", "bj");
				}
				gfx.drawImage(loadingImage, 88, 30, Graphics.TOP | Graphics.HCENTER);
			} else if (loadingStep < 45) {
				gfx.setClip(0, 0, 176, 204);
				gfx.setColor(0x000000);
				gfx.fillRect(0, 0, 176, 204);
				drawWrappedText(gfx, rawText(85), 88, 102, 11, 30, 3, 1, 0);
			} else if (loadingStep == 45) {
				loadingImage = null;
				System.gc();
				setScreen(STATE_MENU);
				setMenu(5, 1);
			}
			loadingStep++;
		} catch (Exception e) {
		}
	}

	/**
	 * Loads the page images on first use, locks pages whose app URL is "DEL", locks page 3 when no
	 * store link is usable, then draws the current page.
	 */
	private static void drawEndingScreen() {
		try {
			if (endingImages == null) {
				endingImages = new Image[8];
				endingImages[0] = CalraRel.createImage("/lj21", "bj");
				endingImages[1] = CalraRel.createImage("/lj22", "bj");
				endingImages[2] = CalraRel.createImage("/lj23", "bj");
				endingImages[3] = CalraRel.createImage("/g", "bj");
				endingImages[4] = CalraRel.createImage("/lj41", "bj");
				endingImages[5] = CalraRel.createImage("/lj42", "bj");
				endingImages[6] = CalraRel.createImage("/lj43", "bj");
				endingImages[7] = CalraRel.createImage("/lj44", "bj");
			}
			if (linkSlots == null) {
				linkSlots = new int[4];
			}

			for (int i = 0; i < 3; i++) {
				if (appUrls[i] != null && appUrls[i].compareTo("DEL") == 0) {
					pageLocked[i] = 1;
				}
			}

			pageLocked[3] = countOpenLinks(storeUrls);

			showArrows = isNotSingleUnlocked(pageLocked);

			drawEndingPage();
		} catch (Exception e) {
		}

		sceneTick++;
	}

	/**
	 * A locked page only moves endingPage forward and draws nothing this frame.
	 */
	private static void drawEndingPage() {
		if (pageLocked[endingPage] == 1) {
			endingPage++;
			return;
		}
		endingAnim = (endingAnim + 1) % 5;
		gfx.setClip(0, 0, 176, 204);

		for (int i = 0; i <= barCount; i++) {
			gfx.setColor(
					bgFrom[0] + (bgTo[0] - bgFrom[0]) / barCount * i,
					bgFrom[1] + (bgTo[1] - bgFrom[1]) / barCount * i,
					bgFrom[2] + (bgTo[2] - bgFrom[2]) / barCount * i);
			gfx.fillRect(0, 102 - (i + 1) * barHeight, 176, barHeight);
			gfx.fillRect(0, 102 + i * barHeight, 176, barHeight);
		}
		gfx.drawImage(endingImages[endingPage], 88, 2, Graphics.TOP | Graphics.HCENTER);
		if (appUrls[endingPage] != null
				&& appUrls[endingPage].indexOf("http://") >= 0) {

			endingFlag = 1;
		}
		if (endingPage != 3 && endingFlag != 1) {
			drawSoftKeys(currentMenu[currentMenu.length - 2], -1);
		} else {
			drawSoftKeys(currentMenu[currentMenu.length - 2],
					currentMenu[currentMenu.length - 1]);
		}
		if (showArrows) {
			spriteSheets[40].drawAttachments(gfx, 14, sceneTick % 5, 82, 0, 0, 0);

			spriteSheets[40].drawAttachments(gfx, 15, 176 - sceneTick % 5, 82, 0, 0, 0);
		}

		currentMenu = menuLayouts[14];

		switch (endingPage) {
		case 0:
		case 1:
		case 2:

			drawWrappedText(gfx, rawText(endingTextIds[endingPage]), 88, 188,
					14, 27, 3, 1, 0);
			if (endingAnim != 0 && endingFlag == 1) {

				gfx.setClip(0, 0, 176, 204);

				gfx.setColor(0xff0000);
				gfx.fillRect(51, 90, 80, 21);

				drawWrappedText(gfx, rawText(95), 88, 102, 11, 12, 3, 1, 0);
			}
			break;
		case 3: {
			drawTextRange(gfx, rawText(bannerTextIds[2]), 88, 42, 3, 0, 1);
			int linkCount = 0;
			// Only usable store links get a row, 35 pixels apart. linkSlots remembers which item
			// each row shows.
			for (int i1 = 1; i1 < currentMenu.length - 2; i1++) {
				if (storeUrls[i1 - 1] != null
						&& storeUrls[i1 - 1].compareTo("DEL") != 0
						&& storeUrls[i1 - 1].indexOf("http://") >= 0) {
					linkSlots[linkCount] = i1;
					linkCount++;
					gfx.setClip(65, 30 + linkCount * 35 - 3, 100, 33);

					drawWrappedText(gfx, localizedText(currentMenu[i1]), 65,
							30 + linkCount * 35, 11, 17, 4, 1, 0);

					gfx.setClip(25, 25 + linkCount * 35, 30, 30);

					// Link icons are stored from index 4, one per menu item.
					gfx.drawImage(endingImages[3 + i1], 25,
							25 + linkCount * 35, 20);

					endingLinks = linkCount + 1;
				}
			}

			// The red frame marks the selected row, 35 pixels per row.
			gfx.setClip(20, 21 + selectedLink * 35, 138, 39);
			gfx.setColor(0xff0000);
			gfx.drawRect(20, 21 + selectedLink * 35, 135, 36);
			break;
		}
		default:
			break;
		}

		handleEndingInput();
	}

	/**
	 * Right and left change the page, wrapping over four pages and skipping locked ones. Up and
	 * down cycle the link rows. The left soft key returns to menu 0 and frees the images. Select
	 * or the right soft key opens the chosen URL.
	 */
	private static void handleEndingInput() {
		if ((keysPressed & (0x2000 | 0x40)) != 0) {
			endingFlag = 0;
			selectedLink = 1;
			endingPage++;
			if (endingPage > 3) {
				endingPage -= 4;
			}
			if (pageLocked[endingPage] == 1) {
				nextPageUnlocked(3);
			}
		} else if ((keysPressed & (0x1000 | 0x10)) != 0) {
			endingFlag = 0;
			selectedLink = 1;
			endingPage--;
			if (endingPage < 0) {
				endingPage += 4;
			}
			if (pageLocked[endingPage] == 1) {
				prevPageUnlocked();
			}
		} else if ((keysPressed & (0x400 | 0x4)) != 0) {
			if (selectedLink <= 1) {
				selectedLink = endingLinks;
			}
			selectedLink--;
		} else if ((keysPressed & (0x800 | 0x100)) != 0) {
			selectedLink++;
			if (selectedLink >= endingLinks) {
				selectedLink = 1;
			}
		} else if ((keysPressed & 0x8000) != 0) {
			endingPage = 0;
			menuCursor = 3;
			setMenu(0, menuCursor);
			setScreen(STATE_MENU);

			endingImages = null;
			endingPage = 0;
			endingFlag = 0;
			endingAnim = 0;
			linkSlots = null;
			System.gc();
		} else if ((keysPressed & (0x4000 | 0x20)) != 0
				|| (keysPressed & 0x10000) != 0) {
			try {
				if (endingPage == 3) {
					// The row is turned into its item with linkSlots, and the item into its
					// storeUrls index (item - 1).
					GloftRRRA.instance.platformRequest(
							storeUrls[linkSlots[selectedLink - 1] - 1]);
				}
				if (endingFlag == 1) {
					GloftRRRA.instance.platformRequest(appUrls[endingPage]);
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Steps back one page, wrapping, and keeps stepping while the page is locked.
	 */
	private static void prevPageUnlocked() {
		endingFlag = 0;
		selectedLink = 1;
		endingPage--;
		if (endingPage < 0) {
			endingPage += 4;
		}

		if (pageLocked[endingPage] == 1) {
			prevPageUnlocked();
		}
	}

	/**
	 * Steps forward over pages 0..last, wrapping, and keeps stepping while the page is locked.
	 */
	private static void nextPageUnlocked(int last) {
		endingFlag = 0;
		selectedLink = 1;
		endingPage++;
		if (endingPage > last) {
			endingPage -= last + 1;
		}
		if (pageLocked[endingPage] == 1) {
			nextPageUnlocked(last);
		}
	}

	private static int countOpenLinks(String[] urls) {
		int count = 1;
		for (int i = 1; i < 5; i++) {
			count++;
			if (urls[i - 1] == null || urls[i - 1].compareTo("DEL") == 0
					|| urls[i - 1].indexOf("http://") < 0) {
				count--;
			}
		}
		return count == 1 ? 1 : 0;
	}

	/**
	 * Counts pages with a zero entry and returns false when exactly one is unlocked.
	 */
	private static boolean isNotSingleUnlocked(int[] locked) {
		int unlocked = 0;
		for (int i = 0; i < 4; i++) {
			if (locked[i] == 0) {
				unlocked++;
			}
		}
		if (unlocked == 1) {
			return false;
		}
		return true;
	}

	/**
	 * Reads the link properties from the application descriptor. getAppProperty returns null for a
	 * missing property, and trim then throws, which leaves that entry and all later ones null.
	 */
	private static void loadUrls() {
		appUrls = new String[4];
		storeUrls = new String[4];
		try {
			appUrls[0] = GloftRRRA.instance.getAppProperty("URL-MMN").trim();
			appUrls[1] = GloftRRRA.instance.getAppProperty("URL-BBRK").trim();
			appUrls[2] = GloftRRRA.instance.getAppProperty("URL-ASP3").trim();

			appUrls[3] = "DEL";

			storeUrls[0] = GloftRRRA.instance.getAppProperty("URL-BS").trim();
			storeUrls[1] = GloftRRRA.instance.getAppProperty("URL-WH").trim();
			storeUrls[2] = GloftRRRA.instance.getAppProperty("URL-ACTION")
					.trim();
			storeUrls[3] = GloftRRRA.instance.getAppProperty("URL-OPERATOR")
					.trim();
		} catch (Exception e) {
		}
	}

	/**
	 * True only when every appUrls entry is "DEL" and all four storeUrls are null, empty or "DEL".
	 * A null storeUrls array counts as exhausted.
	 */
	private static boolean linksExhausted() {
		int missing = 0;
		if (appUrls != null) {
			for (int i = 0; i < appUrls.length; i++) {
				if (appUrls[i] == null) {
					return false;
				}
				if (appUrls[i].compareTo("") == 0) {
					return false;
				}
				if (appUrls[i].compareTo("DEL") != 0) {
					return false;
				}
			}
		}
		if (storeUrls != null) {
			for (int i = 0; i < storeUrls.length; i++) {
				if (storeUrls[i] == null
						|| storeUrls[i].compareTo("DEL") == 0
						|| storeUrls[i].compareTo("") == 0) {
					missing++;
				}
			}
			return missing == 4;
		}
		return true;
	}

	private static final void setClip(int x, int y, int w, int h) {
		gfx.setClip(x, y, w, h);
	}

	/**
	 * Clears all key state so that no held key carries into the next screen.
	 */
	private static void resetInput() {
		keysPressed = keyState = keysHeld = 0;
	}

	/**
	 * Input is forwarded to CalraRel.globalKeyPressed. The key state handling of this class is in
	 * __keyPressed.
	 */
	public void keyPressed(int keyCode) {
		CalraRel.globalKeyPressed(this, keyCode);
	}

	public void keyRepeated(int keyCode) {
		CalraRel.globalKeyRepeated(this, keyCode);
	}

	public void keyReleased(int keyCode) {
		CalraRel.globalKeyReleased(this, keyCode);
	}

	/**
	 * Maps the number keys 48–57 (MIDP KEY_NUM0–KEY_NUM9) and the other listed codes to single
	 * bits. Unknown codes give 0.
	 */
	private static int keyToMask(int code) {
		switch (code) {
		case 49:
			return 2;
		case 48:
			return 1;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 0x10;
		case 54:
			return 0x40;
		case 53:
			return 0x20;
		case 55:
			return 128;
		case 57:
			return 512;
		case 56:
			return 256;
		case -1:
		case 1:
			return 0x400;
		case -2:
		case 6:
			return 0x800;
		case -4:
		case 5:
			return 0x2000;
		case -3:
		case 2:
			return 0x1000;
		case -6:
		case 21:
			return 0x8000;
		case -5:
		case 20:
			return 0x4000;
		case -7:
		case 22:
			return 0x10000;
		case 42:
			return 0x40000;
		case 35:
			return 0x80000;
		}
		return 0;
	}

	/**
	 * Creates one MIDI player per entry of /d4 and realizes each one now. Any failure stops the
	 * rest silently.
	 */
	private static void loadMusic() {
		try {
			openResource("/d4", true);
			players = new Player[resourceCount - 1];
			for (int i = 0; i < resourceCount - 1; i++) {
				InputStream stream = new ByteArrayInputStream(readResource(i,
						false));
				players[i] = Manager.createPlayer(stream, "audio/midi");
				players[i].realize();
				stream.close();
			}
			closeResource();
		} catch (Exception exception) {
		}
	}

	/**
	 * Does nothing when music is off, when the track has no player, or when the track is already
	 * playing. Otherwise it stops the previous track first.
	 */
	public static void playMusic(int track) {
		if (!musicEnabled) {
			return;
		}
		if (players[track] == null
				|| players[track].getState() == Player.STARTED) {
			return;
		}
		if (musicPlaying >= 0) {
			stopMusic();
		}
		musicPlaying = track;
		try {
			players[track].start();
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Stops the player of musicPlaying and, once it is prefetched, deallocates it.
	 */
	private static void stopMusic() {
		try {
			if (players == null || players[musicPlaying] == null) {
				return;
			}
			if (players[musicPlaying].getState() == Player.STARTED) {
				players[musicPlaying].stop();
			}
			if (players[musicPlaying].getState() == Player.PREFETCHED) {
				players[musicPlaying].deallocate();
			}
		} catch (Exception exception) {
		}
	}

	/**
	 * Skips a 6-byte header, reads a big-endian count with DataInputStream, then that many
	 * modified-UTF-8 strings.
	 */
	private static void loadStrings(byte[] bs) {
		if (bs == null) {
			return;
		}
		try {
			InputStream stream = new ByteArrayInputStream(bs);
			DataInputStream data = new DataInputStream(stream);
			data.skip(6L);
			short count = data.readShort();
			strings = new String[count];
			for (int i = 0; i < count; i++) {
				strings[i] = data.readUTF();
			}
			data.close();
			stream.close();
		} catch (Exception exception) {
		}
		String appVersion = GloftRRRA.instance.getAppProperty("MIDlet-Version");
		String s;
		// Inserts a space and the MIDlet-Version before the '^' that follows "^VERS" in text 77,
		// so "A^VERS^B" becomes "A^VERS <version>^B".
		int caret = (s = strings[77]).indexOf("^VERS") + 1;
		int indexOf = s.indexOf('^', caret);
		if (appVersion != null) {
			s = new StringBuffer().append(s.substring(0, indexOf)).append(" ")
					.append(appVersion).append(s.substring(indexOf)).toString();
		}
		strings[77] = s;
	}

	/**
	 * Ids 18 and 20 are toggles: the id's own text when the option is on, the next id's text when
	 * it is off.
	 */
	private static String localizedText(int i) {
		return i == 18 ? rawText(musicEnabled ? i : i + 1)
				: i == 20 ? rawText(vibrateEnabled ? i : i + 1) : rawText(i);
	}

	/**
	 * Out-of-range ids give an empty string.
	 */
	private static String rawText(int i) {
		if (i >= 0 && i < strings.length) {
			return strings[i];
		}
		return "";
	}

	/**
	 * Maps each character to a font frame and sums the widths, counting unknown characters as 4
	 * pixels, and stores the sum in textWidth. Aligns with bit 8 (right), 1 (centre), 32 (bottom)
	 * and 2 (vertical centre), then draws. At most 75 characters fit in one call.
	 */
	private static void drawTextRangeFull(Graphics graphics, String s,
			int from, int to, int x, int y, int align, int font, int palette) {
		uiSheets[font].paletteIndex = palette;
		int total = 0;
		byte lineHeight = uiSheets[font].frameSizes[1];
		for (int k = from; k < to; k++) {
			int glyph;
			char ch;
			if ((ch = s.charAt(k)) >= 'A' && ch <= 'Z') {
				glyph = ch - 'A' + letterBase;
			} else if (ch >= '0' && ch <= '9') {
				glyph = ch - '0' + digitBase;
			} else {
				glyph = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&"
						.indexOf(ch);
			}
			// A character missing from the glyph list gets index -1 and is drawn as a 4-pixel gap.
			glyphs[k - from] = (short) glyph;
			if (glyphs[k - from] == -1) {
				total += 4;
			} else {
				total += uiSheets[font].rects[glyph * 4 + 2] + charSpacing[font];
			}
		}
		textWidth = total;
		// For example, a 60-pixel text drawn with align 17 at x 88 starts at 58.
		if ((align & 8) != 0) {
			x -= total;
		} else if ((align & 1) != 0) {
			x -= total >> 1;
		}
		if ((align & 32) != 0) {
			y -= lineHeight;
		} else if ((align & 2) != 0) {
			y -= lineHeight >> 1;
		}
		for (int k = 0; k < to - from; k++) {
			if (glyphs[k] == -1) {
				x += 4;
			} else {
				uiSheets[font].drawAttachments(graphics, glyphs[k], x, y, 0, 0, 0);
				x += uiSheets[font].rects[glyphs[k] * 4 + 2] + charSpacing[font];
			}
		}
	}

	private static void drawTextRange(Graphics graphics, String s, int x,
			int y, int align, int font, int palette) {
		drawTextRangeFull(graphics, s, 0, s.length(), x, y, align, font, palette);
	}

	private static int wrapLines(String s, int start, int maxWidth) {
		lineBreaks[0] = -1;
		int pos = start;
		int length = s.length();
		int lines = 0;
		int lastSpace = start;
		while (true) {
			if (pos < length && s.charAt(pos) != '^') {
				if (s.charAt(pos) == ' ') {
					lastSpace = pos;
				}
				// "AB CD EF" with width 3 breaks at the space at index 2, giving "AB" and then
				// "CD" and "EF".
				if (pos - start <= maxWidth || lastSpace == start) {
					pos++;
					continue;
				}
				pos = lastSpace;
			}
			// The break character itself, a space or '^', is skipped because each line starts at
			// break + 1.
			lineBreaks[lines + 1] = (short) pos;
			lines++;

			if (pos == length) {
				return lines;
			}
			pos++;
			start = pos;
			lastSpace = pos;
		}
	}

	/**
	 * Align bit 2 centres the block vertically. Horizontal bits 4 and 8 are passed on, otherwise
	 * the text is centred. Bit 0x10 is added to each line's alignment.
	 */
	private static void drawWrappedText(Graphics graphics, String s, int x,
			int y, int lineH, int width, int align, int font, int palette) {
		int lines = wrapLines(s, 0, width);
		if ((align & 2) != 0) {
			y -= lines * lineH / 2;
		}
		int flag = 1;
		if ((align & 4) != 0) {
			flag = 4;
		} else if ((align & 8) != 0) {
			flag = 8;
		}
		for (int line = 0; line < lines; line++) {
			drawTextRangeFull(graphics, s, lineBreaks[line] + 1,
					lineBreaks[line + 1], x, y + lineH * line, flag | 0x10,
					font, palette);
		}
	}

	/**
	 * Keeps six settings bytes in the first record of the store, an 8-byte record. Loading leaves
	 * the defaults when the store is empty. Errors are swallowed and the store is still closed.
	 */
	private static void persistSettings(boolean save) {
		RecordStore store = null;
		try {
			RecordEnumeration enumeration = (store = CalraRel.openRecordStore(
					"R4", true, "bj")).enumerateRecords(null, null, false);
			if (save) {
				// Layout: music, vibrate, difficulty, menuMax, unlockedLevel, completed.
				byte[] bs = new byte[8];
				bs[0] = musicEnabled ? (byte) 1 : (byte) 0;
				bs[1] = vibrateEnabled ? (byte) 1 : (byte) 0;
				bs[2] = (byte) difficulty;
				bs[3] = (byte) menuMax;
				bs[4] = (byte) unlockedLevel;
				bs[5] = completed ? (byte) 1 : (byte) 0;
				if (enumeration.hasNextElement()) {
					store.setRecord(enumeration.nextRecordId(), bs, 0, bs.length);
				} else {
					store.addRecord(bs, 0, bs.length);
				}
			} else if (enumeration.hasNextElement()) {
				byte[] record;
				musicEnabled = (record = store
						.getRecord(enumeration.nextRecordId()))[0] != 0;
				vibrateEnabled = record[1] != 0;
				difficulty = record[2];
				menuMax = record[3];
				unlockedLevel = record[4];
				completed = record[5] != 0;
			}
			enumeration.destroy();
		} catch (Exception exception) {
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	/**
	 * Little-endian: the bytes 0x34, 0x12 give 0x1234.
	 */
	public static short readShort(byte[] bs, int i) {
		return (short) (bs[i++] & 0xff | (bs[i] & 0xff) << 8);
	}

	/**
	 * Little-endian 32-bit read of four bytes from i.
	 */
	public static int readInt(byte[] bs, int i) {
		return bs[i++] & 0xff | (bs[i++] & 0xff) << 8 | (bs[i++] & 0xff) << 16
				| (bs[i] & 0xff) << 24;
	}

	/**
	 * Pack layout: a little-endian entry count, then that many 32-bit offsets. Entry i spans
	 * offsets i to i+1. With keepAll every entry is read into memory and the stream is closed.
	 * Otherwise entries are streamed in increasing order through readResource.
	 */
	private static void openResource(String name, boolean keepAll) {
		closeResource();
		resourceName = name;
		try {
			resourceStream = CalraRel.getResourceAsStream("a".getClass(), name,
					"bj");
			// The count includes a final offset that only ends the last entry.
			resourceCount = resourceStream.read() & 0xff;
			resourceCount += (resourceStream.read() & 0xff) << 8;
			resourceOffsets = new int[resourceCount];
			for (int i = 0; i < resourceCount; i++) {
				resourceOffsets[i] = resourceStream.read() & 0xff;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 8;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 16;
				resourceOffsets[i] += (resourceStream.read() & 0xff) << 24;
			}
			// Entries with zero size stay null.
			if (keepAll) {
				resourceData = new byte[resourceCount][];
				for (int i = 0; i < resourceCount - 1; i++) {
					int size;
					if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) > 0) {
						resourceData[i] = new byte[size];
						resourceStream.read(resourceData[i]);
					}
				}
				resourceStream.close();
				resourceStream = null;
				System.gc();
			} else {
				resourceCursor = 0;
			}
		} catch (Exception exception) {
		}
		System.gc();
	}

	private static void closeResource() {
		if (resourceStream != null) {
			try {
				resourceStream.close();
				resourceStream = null;
			} catch (Exception exception) {
			}
		}
		resourceName = null;
		resourceOffsets = null;
		resourceData = null;
		resourceCount = 0;
		System.gc();
	}

	/**
	 * Frees one in-memory entry after its bytes have been parsed.
	 */
	private static void dropResource(int i) {
		if (i >= 0 && i < resourceCount - 1 && resourceData != null) {
			resourceData[i] = null;
		}
	}

	/**
	 * Returns null for an index out of range or an empty entry. copy matters only for in-memory
	 * packs.
	 */
	private static byte[] readResource(int i, boolean copy) {
		if (i < 0 || i >= resourceCount - 1) {
			return null;
		}
		int size;
		if ((size = resourceOffsets[i + 1] - resourceOffsets[i]) == 0) {
			return null;
		}
		if (resourceData != null) {
			if (copy) {
				byte[] bs = new byte[size];
				System.arraycopy(resourceData[i], 0, bs, 0, size);
				return bs;
			}
			return resourceData[i];
		}
		byte[] bs = null;
		try {
			// Streaming can only move forward. An entry before the cursor returns null.
			if (i < resourceCursor) {
				return null;
			}
			int skip;
			// Skips the bytes between the cursor's entry and the requested one.
			if ((skip = resourceOffsets[i] - resourceOffsets[resourceCursor]) > 0) {
				resourceStream.skip(skip);
			}
			bs = new byte[size];
			resourceStream.read(bs);
			resourceCursor = i + 1;
		} catch (Exception exception) {
		}
		System.gc();
		return bs;
	}

	/**
	 * Creates the effect object and five particles on first use. Each frame one idle particle may
	 * spawn, after a gap of more than 4 frames, all particles update, and the effect object picks
	 * a new random animation whenever its current one ends.
	 */
	private static void drawParticles(Graphics graphics) {
		if (graphics == null) {
			graphics = gfx;
		}

		if (Particle.effectObj == null) {
			Particle.effectObj = new GameObject();
			Particle.effectObj.sprite = spriteSheets[36];
		}

		if (Particle.particles == null) {
			Particle.particles = new Particle[5];
			for (int i = 0; i < 5; i++) {
				Particle.particles[i] = new Particle(i % 4);
			}
		}

		int px = (Particle.random(1800) >> 2) + 150 + 1;

		int py = (Particle.random(64) >> 1) + 32 + 1;

		Particle.spawnTimer++;

		for (int k = 0; k < 5; k++) {
			if (Particle.particles[k].idle && Particle.spawnTimer > 4) {
				Particle.particles[k].spawn(px, py, Particle.random(3) == 0);
				Particle.spawnTimer = 0;
			}
			Particle.particles[k].update();
		}

		graphics.setClip(0, 0, 176, 184);

		Particle.effectObj.animate();
		if (Particle.effectObj.animDone) {
			int rnd = Particle.random(13);
			Particle.effectObj.setAnimation(rnd, 0);
		}
		for (int k = 0; k < 5; k++) {
			Particle.particles[k].draw(graphics);
		}
	}

	/**
	 * Drops the effect object so the next drawParticles call makes it again with the current
	 * sprite sheets.
	 */
	public static void clearParticles() {
		Particle.effectObj = null;
	}

	/**
	 * Gives every field the same value the static initializer gives. staticSuperCleaningRoutine is
	 * its counterpart and nulls or zeroes them.
	 */
	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bj");
		random = new Random();
		uiSheets = new SpriteSheet2[2];
		keyMasks = new int[] { 2, 8, 128, 512 };
		menuMax = 1;
		freeSlots = new int[OBJPOOL_SIZE];
		freeCount = 0;
		objIndex = new int[300];
		staticCount = 0;
		sortedCount = 0;
		objPool = new GameObject[OBJPOOL_SIZE];
		for (int i = 0; i < OBJPOOL_SIZE; i++) {
			objPool[i] = new GameObject();
			objPool[i].slot = -1;
		}
		dynPool = new GameObject[DYNPOOL_SIZE];
		for (int i = 0; i < DYNPOOL_SIZE; i++) {
			dynPool[i] = new GameObject();
			dynPool[i].slot = -1;
		}
		auxObjs = new GameObject[11];
		aiObjs = new GameObject[10];
		aiAfterCam = new GameObject[10];
		startPos = new short[600];
		objRange = new short[300];
		tmpObj = new GameObject();
		entryTop = 0;
		gradFrom = new int[] { 69, 214, 174 };
		gradTo = new int[] { 0, 1, 21 };
		levelPairs = new int[][] { { 63, 53 }, { -1, 65 }, { 55, -1 }, { 56, 62 }, { 57, -1 },
				{ -1, -1 }, { 59, -1 }, { 60, -1 } };
		iconChoices = new int[] { 54, 61, 62, 64 };
		smoothCamera = true;
		camLockX = 0;
		camLockY = 0;
		camIdle = false;
		fadeAlpha = 0;
		progressMax = 0;
		progress = 0;
		bufferImage = Image.createImage(192, 208);
		bufferGfx = bufferImage.getGraphics();
		fullRedraw = false;
		hideTiles = false;
		letterboxTarget = 0;
		letterboxPos = 0;
		letterboxOpen = false;
		letterboxMoving = false;
		menuId = -1;
		menuLayouts = new byte[][] { { 50, 1, 16, 86, 2, 4, 5, 6, 50, 43 },
				{ 50, 7, 8, 9, 10, 11, 12, 13, 14, 42, 43 }, { 2, 18, 20, 42, 44 },
				{ 50, 23, 2, 4, 24, 25, 6, 42, 43 }, { 50, 26, 28, 27 },
				{ 35, 36, 37, 50, 43 }, { 50, 29, 31, 30 },
				{ 50, 39, 40, 41, 42, 43 },
				{ 50, 50, 43 }, { 50, 71, 50, 43 }, { 50, 72, 73, 75, 74 },
				{ 71, 68, 70, 69 }, { 50, 32, 34, 33 },
				{ 50, 66, 42, 50 }, { 50, 94, 90, 92, 93, 42, 43 } };
		musicEnabled = true;
		vibrateEnabled = true;
		difficulty = 1;
		savedCursor = 1;
		lineCount = 0;
		scrollPos = 0;
		splashImage = null;
		loadingImage = null;
		loadingStep = 0;
		endingImages = null;
		endingPage = 0;
		endingFlag = 0;
		endingLinks = 0;
		endingAnim = 0;
		appUrls = null;
		selectedLink = 1;
		storeUrls = null;
		linkSlots = null;
		bannerTextIds = new int[] { 91, 97, 98 };
		endingTextIds = new int[] { 87, 88, 89 };
		pageLocked = new int[] { 0, 0, 0, 0 };
		showArrows = true;
		bgFrom = new int[] { 0, 1, 250 };
		bgTo = new int[] { 0, 0, 1 };
		barHeight = 2;
		barCount = 102 / barHeight;
		String glyphList = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789,.;:!?+-/>\"'%#*=\u00c4\u00d6\u00dc\u00df\u00a1\u00bf\u00c1\u00c0\u00c3\u00c8\u00c9\u00ca\u00ce\u00cf\u00cd\u00d3\u00d4\u00d5\u00da\u00d9\u00d1\u00c7\u00d2\u00a9@&";
		digitBase = glyphList.indexOf('0');
		letterBase = glyphList.indexOf('A');
		glyphList.length();
		glyphs = new short[75];
		charSpacing = new int[] { 0, 0 };
		lineBreaks = new short[100];
	}

	/**
	 * Replaces keyState with the new key's single bit, so only one key counts as down at a time.
	 */
	public void __keyPressed(int keyCode) {
		keyState = keyToMask(keyCode);
	}

	public void __keyRepeated(int keyCode) {
		keyState = keyToMask(keyCode);
	}

	/**
	 * If the key was already seen as held, its bit is cleared. Otherwise it was tapped between
	 * frames, so it stays down until renderScreen has seen it once.
	 */
	public void __keyReleased(int keyCode) {
		int mask = keyToMask(keyCode);
		if ((keysHeld & mask) != 0) {
			keyState &= (mask ^ 0xffffffff);
			return;
		}
		keyTapped |= mask;
	}

	/**
	 * Nulls or zeroes every static field, including the pools and images, so their memory can be
	 * reclaimed.
	 */
	public static void staticSuperCleaningRoutine() {
		instance = null;
		random = null;
		display = null;
		screenId = 0;
		sceneTick = 0;
		updateCount = 0;
		suspended = false;
		painting = false;
		uiSheets = null;
		spriteSheets = null;
		cheatStep = 0;
		cheatOn = false;
		menuMax = 0;
		unlockedLevel = 0;
		gfx = null;
		objPool = null;
		freeSlots = null;
		freeCount = 0;
		dynPool = null;
		auxObjs = null;
		aiObjs = null;
		aiCount = 0;
		aiAfterCam = null;
		aiAfterCamCount = 0;
		effects = null;
		effectCount = 0;
		portalObj = null;
		objIndex = null;
		staticCount = 0;
		sortedObjs = null;
		sortedCount = 0;
		objData = null;
		startPos = null;
		objParams = null;
		objRange = null;
		tmpObj = null;
		entryTop = 0;
		mapWidth = 0;
		mapHeight = 0;
		cellTypes = null;
		overlayIdx = null;
		auxCells = null;
		tileIdx = null;
		cellBits = null;
		tileImages = null;
		overlayImages = null;
		levelIndex = 0;
		tilesetId = 0;
		levelSel = 0;
		stageData = null;
		typeTable = null;
		libTable = null;
		loadStage = 0;
		progressStrip = null;
		progressGfx = null;
		gradFrom = null;
		gradTo = null;
		iconId = 0;
		dataPos = 0;
		spriteLoadLeft = 0;
		loadedLib = 0;
		undoStack = null;
		undoTop = 0;
		levelTitle = null;
		titleRefresh = false;
		smoothCamera = false;
		targetX = 0;
		camY = 0;
		camLockX = 0;
		camLockY = 0;
		focusObj = null;
		wrapObj = null;
		wrapLeft = 0;
		wrapTop = 0;
		wrapRight = 0;
		wrapBottom = 0;
		wrapOffX = 0;
		wrapOffY = 0;
		camIdle = false;
		shakeAmount = 0;
		shakeVertical = false;
		clipX = 0;
		clipY = 0;
		clipW = 0;
		clipH = 0;
		scrollX = 0;
		scrollY = 0;
		uiObj = null;
		fadeAlpha = 0;
		progressMax = 0;
		progress = 0;
		lastTileY = 0;
		lastTileX = 0;
		lastCamY = 0;
		lastCamX = 0;
		bufferImage = null;
		bufferGfx = null;
		fullRedraw = false;
		hideTiles = false;
		scriptBytes = null;
		inCutscene = false;
		scriptDelay = 0;
		scriptStep = 0;
		scriptBodyStart = 0;
		scriptLoopTarget = 0;
		scriptEnd = 0;
		scriptPos = 0;
		scriptOpCount = 0;
		scriptWait = 0;
		scriptLoops = false;
		panStartX = 0;
		panStartY = 0;
		panTargetX = 0;
		panTargetY = 0;
		panFrames = 0;
		letterboxTarget = 0;
		letterboxPos = 0;
		letterboxOpen = false;
		letterboxMoving = false;
		pendingScript = 0;
		pendingScriptDelay = 0;
		menuId = 0;
		menuCursor = 0;
		currentMenu = null;
		menuLayouts = null;
		musicEnabled = false;
		vibrateEnabled = false;
		difficulty = 0;
		totalTargets = 0;
		savedCursor = 0;
		lineCount = 0;
		scrollPos = 0;
		splashImage = null;
		loadingImage = null;
		loadingStep = 0;
		completed = false;
		endingImages = null;
		endingPage = 0;
		endingFlag = 0;
		endingLinks = 0;
		endingAnim = 0;
		appUrls = null;
		selectedLink = 0;
		storeUrls = null;
		linkSlots = null;
		bannerTextIds = null;
		endingTextIds = null;
		pageLocked = null;
		showArrows = false;
		bgFrom = null;
		bgTo = null;
		barHeight = 0;
		barCount = 0;
		keysHeld = 0;
		keysPressed = 0;
		keyState = 0;
		keyTapped = 0;
		players = null;
		musicPlaying = 0;
		strings = null;
		glyphs = null;
		textWidth = 0;
		lineBreaks = null;
		resourceName = null;
		resourceCount = 0;
		resourceCursor = 0;
		resourceOffsets = null;
		resourceData = null;
		resourceStream = null;
	}
}
