/*
 * Runs one level of an underwater diving game as a state machine that the caller drives each tick
 * through update, which advances play and returns exitCode, and render, which draws the current
 * state but also changes some of it (loading progress, time-out, tally, cooldowns, the state 10
 * start). The map is read into the static levelTiles, each unsigned tile value is classed through
 * the static tileFlags table, and some cells spawn Sprite2 objects held in Sprite2's static list.
 * The diver's position is fixed point in 1/32 pixel units, and each play tick stores the diver's
 * hit box in the static hitLeft..hitBottom so overlaps can test other boxes against it. The usual
 * order is setupLevel (state 6 loading), the intro (7), FIRE to state 10, fade in (3, 4), play
 * (0), fade out (1, 2), then finishLevel choosing the pause menu (5), the score tally (8) or the
 * failure text (9). Key handlers only set or clear held-direction flags and move between states.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

/**
 * Map, tile flags, hit box, score and level counters are static, so two instances would share them
 * and Sprite2's list; one level is live at a time.
 */
public final class GameLevel {
    /**
     * Index order matters: update plays sounds[0] when the death sequence starts and sounds[4] on
     * reaching the exit, on pause, when the death sequence fades out and when a fade-in is nearly
     * done.
     */
    public static String[] SOUND_PATHS;

    /**
     * Nothing in this file increments tick; update copies it into frame during play, and render
     * reads it for key bobbing, bubble overlays and curtain decorations and rewinds it during the
     * tally.
     */
    public int tick;
    /**
     * Snapshot of tick taken only in state 0, so everything animated from frame (tiles, waves,
     * diver, minimap dot, air bar blink) holds still while the fades run.
     */
    public int frame;
    /**
     * Tint bits set from levelNumber & 3 in setupLevel and ORed into the flags of the nine level
     * tile sprites.
     */
    public int colorFlags;
    /**
     * Steering divisor when fastMode is off. staticSuperCleaningRoutine sets it to 0 and update
     * divides by it, so staticClinitSuperClone has to run before movement is computed again.
     */
    public static int normalDivisor;
    public Z tileSprites;
    public Z[] cornerSprites;
    public Z bottomAltSprite;
    public Z bottomSprites;
    public Z leftSprites;
    public Z rightSprites;
    public Z[] diverHeadSprites;
    public Z[] diverLegsSprites;
    public Z[] diverBreathSprites;
    public Z airHeadSprite;
    public Z airLegsSprite;
    public Z[] octoSprites;
    public Z[] piranhaSprites;
    public Z[] oysterSprites;
    public Z[] airPocketSprites;
    public Z doorSprite;
    public Z[] keySprites;
    /**
     * Per key index 0..2, set to 1 by collectCell when a key cell is touched; it drives the HUD
     * key icons, hides the key on the map and lets the matching doors open.
     */
    public byte[] keyFlags;
    /**
     * Set to 1 when a door of that key has been touched while the key is held; render uses it for
     * the lock and door frames.
     */
    public byte[] keyTaken;
    public Z bubbleSprite;
    public Z fishSprite;
    public Z backgroundSprite;
    public Z[] scubaSprites;
    public Z rotorSprite;
    public Z lifeSprite;
    public Z perlSprite;
    public Z inkSprite;
    /**
     * Horizontal offset inside the diver's 64-pixel sprite box where a new bubble starts, indexed
     * by facing; bubbleSpawnXAlt replaces it in fastMode.
     */
    public static int[] bubbleSpawnX;
    public static int[] bubbleSpawnXAlt;
    /**
     * Eighteen-step bob cycle: a bubble's enemyPhase wraps at its length and is subtracted from
     * the drawn x, and uncollected keys bob vertically by it.
     */
    public static int[] bobOffsets;
    /**
     * World pixel of the view's top-left corner; update eases it toward a look-ahead point and
     * clamps it to the map.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Screen y of the water surface, 30 minus cameraY floored at 0. The sky band is drawn above
     * it, and a diver who reaches it is held there while the air counter drops.
     */
    public int waterTop;
    /**
     * Parallax offsets: a quarter of cameraX and a sixth of cameraY, applied to the background
     * strip and the swimmers.
     */
    public int bgOffsetX;
    public int bgOffsetY;
    public int reserved1;
    public int reserved2;
    /**
     * Five background swimmers drawn with fishSprite in parallax space; each drifts left one pixel
     * per tick and reappears at the right edge with a new random height.
     */
    public int[] bubbleX;
    public int[] bubbleY;
    /**
     * Ten bubble slots in world pixels, drawn with bubbleSprite. A slot is free while its
     * enemyTimer is 0, and enemyPhase indexes bobOffsets.
     */
    public int[] enemyX;
    public int[] enemyY;
    public int[] enemyPhase;
    public int[] enemyTimer;
    /**
     * Ticks until the next bubble; starting at 1 makes the first one appear on the first play
     * tick.
     */
    public int spawnCountdown;
    /**
     * hitLeft, hitTop, hitRight and hitBottom are the box overlaps tests against; each play tick
     * update stores the diver's box here before the Sprite2 list, the effect slots and the visible
     * tiles are checked.
     */
    public static int hitRight;
    public static int hitBottom;
    /**
     * A pixel value, playerX >> 5. Adding halfWidth gives the diver's centre, and the diver's
     * sprite box starts 32 pixels left of and above that centre.
     */
    public int playerTileX;
    public int playerTileY;
    /**
     * Fixed point with 5 fraction bits: 32 units make one pixel, so the ±512 speed limit is 16
     * pixels per tick.
     */
    public int playerX;
    public int playerY;
    public int velX;
    public int velY;
    /**
     * 0 faces right, 1 left; it indexes the two-entry diver images, hit boxes and bubble spawn
     * offsets.
     */
    public int facing;
    /**
     * Held-direction flags. Only setDirection sets them to true; key releases and the end of a
     * fade-in clear them.
     */
    public boolean leftHeld;
    public boolean rightHeld;
    public boolean upHeld;
    public boolean downHeld;
    /**
     * Set to false when play is paused so the first FIRE release in the pause menu is swallowed
     * instead of reaching subScreen.
     */
    public boolean menuReady;
    public byte[] unusedBuffer;
    public static int hitLeft;
    public static int hitTop;
    /**
     * Wall-clock start of play. On resume it becomes now minus elapsedTime, so paused and faded
     * time is not counted toward the level clock.
     */
    public long startTime;
    public long elapsedTime;
    /**
     * Seconds played, recomputed in render during play; compared with timeLimit for the time-out
     * and drained into the score during the tally.
     */
    public long levelSeconds;
    /**
     * Seconds allowed: 15 on boss levels and 420 otherwise, set when loading reaches 100 percent.
     */
    public int timeLimit;
    /**
     * Counts up toward 400 rather than down: +1 per tick underwater outside bossMode, -5 per tick
     * at the surface, raised by hits and clamped to 0..400. At 400 the death sequence starts,
     * above 320 the diver gasps and the bar blinks, and finishLevel turns it into the percentage
     * left.
     */
    public int oxygen;
    /**
     * Value before the last hit, so render can keep showing the old bar width for the flashTimer
     * frames that follow.
     */
    public int oxygenBefore;
    public int flashTimer;
    /**
     * 0 while alive, then counts ticks once the counter reaches 400: tick 1 plays a sound, 15
     * reloads into the surface map, 50 fades the level out. render closes a black curtain over
     * ticks 1..14 and opens it again afterwards.
     */
    public int deathTimer;
    /**
     * Set to 4 by a hit; render, not update, counts it down while drawing the diver, and while it
     * is non-zero further positive hits are ignored.
     */
    public int hitCooldown;
    /**
     * Curtain position in 1/32 pixels for the fade states; render covers the screen from
     * (fadeValue >> 5) - 23 downward.
     */
    public int fadeValue;
    public String message;
    public GameScreen subScreen;
    /**
     * 0 play, 1 fading out, 2 fading out after a pause, 3 and 4 fading in, 5 pause menu, 6
     * loading, 7 intro, 8 score tally, 9 failure text, 10 level start.
     */
    public int state;
    /**
     * Returned by update; any non-zero value ends the level: 2 quit from the pause menu, 7 out of
     * lives, 8 after level 17, 9 locked level above 32.
     */
    public int exitCode;
    public int lives;
    /**
     * Count of tile 13 pickups this attempt, drained into the score at 20 points each during the
     * tally.
     */
    public int itemsCollected;
    /**
     * During the tally, four pause counters of 10 frames between the item, time and air phases;
     * null outside the tally, which also lets the press-key prompt blink.
     */
    public int[] bonusPoints;
    /**
     * Set on boss levels; stops the underwater +1 per tick.
     */
    public boolean bossMode;
    /**
     * True once tile 18 is reached or the level is skipped by key; finishLevel uses it to choose
     * the tally over the failure text.
     */
    public boolean started;
    public String[] textLines;
    public int[] textX;
    /**
     * Line that gets the highlight tile drawn on it; the intro and failure screens set it to 100.
     */
    public int textIndex;
    public String labelLives;
    public String labelAir;
    public String labelKeys;
    /**
     * Fifteen x/y pairs for the airPocket decorations drawn along the edge of the fade curtain.
     */
    public static int[] labelX;
    public static int[] labelY;
    /**
     * Eight-step ±2 cycle used for ink sway and for the wobble of the curtain decorations.
     */
    public static int[] wobbleTable;
    /**
     * Adds 1 to tile 13 on two of every eight frames, phased by cell position so neighbouring
     * cells flicker at different times.
     */
    public static byte[] flickerOffsets;
    /**
     * Wave heights read from a resource; wave tiles index it by frame plus a quarter of its length
     * times (tile & 3), so each of the four variants moves out of step.
     */
    public static byte[] waveBytes;
    public boolean fastMode;
    public Object[] sounds;
    /**
     * Twelve collision probe points relative to the diver's sprite box corner (centre minus 32 on
     * each axis), spanning x 15..49 and y 20..41. probeFlags gives the sides each probe counts
     * for: 1 left, 2 top, 4 right, 8 bottom, so the four corner probes count for two sides each.
     */
    public static byte[] probeX;
    public static byte[] probeY;
    public static byte[] probeFlags;
    /**
     * Indexed by unsigned tile value, with bits as update and render read them: 1 blocks probes, 2
     * and 4 let it stop horizontal and vertical movement, 64 and 128 push along x and y (256 for
     * positive, 512 for double), 4096 item, 16384 door, 16 and 32 animate frames, 8 skips the tile
     * image, the sign bit adds bubble overlays. The doors of key k are entries 148+k, 152+k, 156+k
     * and 160+k, whose bit 1 is changed at run time.
     */
    public static short[] tileFlags;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Tiles the view can touch per row and column, including partly scrolled ones at the edges.
     */
    public static int viewCols;
    public static int viewRows;
    /**
     * Offset from playerTileX to the diver's centre, which keeps the diver centred whenever the
     * camera equals playerTileX.
     */
    public static int halfWidth;
    public static int halfHeight;
    public static byte[] idleFrames;
    /**
     * Per-kind hit box and frame tables handed to the Sprite2 constructor in startLevel, two
     * entries each.
     */
    public static byte[][] octoHitBoxes;
    public static byte[][] fishHitBoxes;
    public static byte[][] sharedHitBoxes;
    public static byte[][] airPocketHitBoxes;
    public static byte[][] fastHitBoxes;
    public static byte[][] diverHitBoxes;
    public static byte[][] itemHitBoxes;
    public static byte[] octoFrames;
    public static byte[] fishFrames;
    public static byte[] sharedFrames;
    public static byte[] airPocketFrames;
    /**
     * Cleared at the start of each update and set whenever a hit raised the air counter during it.
     */
    public static boolean pickupFlag;
    /**
     * Static so it carries across levels; only the tally adds to it.
     */
    public static int score;
    public static int levelNumber;
    /**
     * Highest level reached, moved past boss levels and saved through saveCounter.
     */
    public static int maxLevel;
    /**
     * x,y offset pairs for the collected-item animation; an item effect advances one pair per
     * tick.
     */
    public static byte[] swayTable;
    /**
     * Row-major map indexed x + y * levelWidth with values read as unsigned bytes; null between
     * levels.
     */
    public static byte[] levelTiles;
    public static int levelWidth;
    public static int levelHeight;
    /**
     * Twenty effect slots where entityType 0 marks a free slot. update handles type 1 (collected
     * item), 2 (drawn with perlSprite, position in 1/32 pixels), 5 and -5 (ink moving right or
     * left) and 3 (ink splash).
     */
    public int[] entityX;
    public int[] entityY;
    public short[] entityType;
    public int[] entityOffsetY;
    public int[] entityFrame;
    public int[] entityDir;

    static {
        CalraRel.classLoaded("x");
        SOUND_PATHS = new String[]{
                "/hallelujah",
                "/openlock",
                "/pickup",
                "/snap",
                "/splash",
                "/damage",
                "/outofbreath"
        };
        normalDivisor = 5;
        bubbleSpawnX = new int[]{36, 28};
        bubbleSpawnXAlt = new int[]{21, 45};
        bobOffsets = new int[]{0, 2, 4, 5, 6, 6, 5, 4, 2, 0, -2, -4, -5, -6, -6, -5, -4, -2};
        // {x, y, width, height} from the diver's sprite box corner, by facing; update adds the
        // last two to get the right and bottom edges.
        diverHitBoxes = new byte[][]{{18, 18, 32, 22}, {13, 18, 32, 22}};
        // Corner pairs {x0, y0, x1, y1} inside a 16-pixel cell: left half, right half, lower half
        // and upper half, picked for item tiles 52, 68, 84 and 100.
        itemHitBoxes = new byte[][]{{0, 0, 7, 15}, {8, 0, 15, 15}, {0, 8, 15, 15}, {0, 0, 15, 7}};
        labelX = new int[]{7, 27, 51, 71, 93, 115, 133, 152, 170, 19, 39, 56, 77, 113, 166};
        labelY = new int[]{11, 7, 13, 9, 12, 8, 13, 16, 12, 18, 14, 21, 19, 19, 22};
        wobbleTable = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
        flickerOffsets = new byte[]{0, 0, 1, 0, 0, 0, 0, 1};
        waveBytes = GameMidlet.loadResourceBlock("/bytes.bin", 4);
        probeX = new byte[]{15, 20, 44, 49, 15, 20, 44, 49, 15, 15, 49, 49};
        probeY = new byte[]{20, 20, 20, 20, 41, 41, 41, 41, 25, 36, 25, 36};
        probeFlags = new byte[]{3, 2, 2, 6, 9, 8, 8, 12, 1, 1, 4, 4};
        tileFlags = new short[]{8, 0, 0, 0, 0, 0, 0, 0, 16, 32, 0, 0, 0, 0, 0, 9, 0, 0, 0, 5, 8, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 3, 3, 3,
                3, 3, 3, 336, 864, 4096, -31928, -31928, -31928, 328, -31928, -31928, -31928, 3, 3, 3, 3, 3, 3, 80, 608, 4096, -32184, -32184, -32184, 72, -32184, -32184, -32184,
                5, 5, 5, 5, 5, 5, 144, 672, 4096, -32120, -32120, -32120, 136, -32120, -32120, -32120, 5, 5, 5, 5, 5, 5, 400, 928, 4096, -31864, -31864, -31864, 392, -31864, -31864,
                -31864, 0, 0, 0, 0, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024,
                1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 8192, 8192, 8192, 8192, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0};
        // The view size is taken once at class load. The screen must already exist before GameLevel is
        // first touched.
        screenWidth = GameMidlet.currentScreen.getWidth();
        screenHeight = GameMidlet.currentScreen.getHeight();
        // Example: a 176-pixel-wide screen gives 176 / 16 + 2 = 13 columns, enough when both edge
        // columns are only partly shown.
        viewCols = (screenWidth / 16) + 2;
        // Example: a 208-pixel-tall screen gives 208 / 16 + 1 = 14 rows.
        viewRows = (screenHeight / 16) + 1;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        idleFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};
        octoHitBoxes = new byte[][]{{-10, -10, 5, 9}, {-6, -10, 9, 9}};
        fishHitBoxes = new byte[][]{{-9, -9, 5, 6}, {-4, -9, 10, 6}};
        sharedHitBoxes = new byte[][]{{-14, -20, 14, 8}, {-14, -20, 14, 8}};
        airPocketHitBoxes = new byte[][]{{0, 0, 17, 17}, {0, 0, 17, 17}};
        fastHitBoxes = new byte[][]{{-13, 4, 17, 17}, {-13, 4, 17, 17}};
        octoFrames = new byte[]{15, 15};
        fishFrames = new byte[]{14, 14};
        sharedFrames = new byte[]{16, 24};
        airPocketFrames = new byte[]{0, 0};
        pickupFlag = false;
        score = 0;
        levelNumber = 1;
        maxLevel = 1;
        swayTable = new byte[]{-2, -1, -4, -2, -5, -3, -5, -4, -4, -5, -2, -6, 0, -7, 2, -8, 4, -9, 5, -10, 5, -11, 4, -12, 2, -13, -2, -14, -4, -15, -5, -16, -5, -17, -4, -18, -2, -19, 0, -20, 0, -21, 0, -22, 0, -23, 0, -24, 0, -25};
    }

    /**
     * Allocates the per-instance buffers and ends in setupLevel, so a new level object is already
     * in state 6 with loading started.
     */
    public GameLevel() {
        this.tick = 0;
        this.colorFlags = 0;
        this.diverHeadSprites = new Z[2];
        this.diverLegsSprites = new Z[2];
        this.diverBreathSprites = new Z[2];
        this.octoSprites = new Z[2];
        this.piranhaSprites = new Z[2];
        this.oysterSprites = new Z[1];
        this.airPocketSprites = new Z[1];
        this.keySprites = new Z[4];
        this.keyFlags = new byte[]{0, 0, 0};
        this.keyTaken = new byte[]{0, 0, 0};
        this.scubaSprites = new Z[2];
        this.bubbleX = new int[5];
        this.bubbleY = new int[5];
        this.enemyX = new int[10];
        this.enemyY = new int[10];
        this.enemyPhase = new int[10];
        this.enemyTimer = new int[10];
        this.leftHeld = false;
        this.rightHeld = false;
        this.upHeld = false;
        this.downHeld = false;
        this.menuReady = true;
        this.unusedBuffer = new byte[probeX.length];
        this.exitCode = 0;
        // Two lives means two retries after failed attempts; the third failure ends with exitCode
        // 7.
        this.lives = 2;
        this.fastMode = false;
        this.entityX = new int[20];
        this.entityY = new int[20];
        this.entityType = new short[20];
        this.entityOffsetY = new int[20];
        this.entityFrame = new int[20];
        this.entityDir = new int[20];
        // update turns a set paused flag into the pause menu, so a flag left over from earlier
        // play would pause the new level at once.
        GameMidlet.paused = false;
        this.setupLevel();
    }

    /**
     * Starts loading the assets of levelNumber and puts the level into state 6; render moves on to
     * the intro once GameMidlet.loadProgress reaches 100.
     */
    public final void setupLevel() {
        // Parallel to spriteFlags. Entries 0..8 are the tinted level tile sets, the rest are the
        // one-time assets.
        String[] spritePaths = new String[]{
                "/corner.bin", "/corner.bin", "/corner.bin", "/corner.bin", "/tiles.bin",
                "/bottom.bin", "/bottom.bin", "/left.bin", "/left.bin",
                "/octo.bin", "/octo.bin", "/piranha.bin", "/piranha.bin",
                "/oister.bin", "/door.bin", "/key.bin", "/key.bin", "/key.bin", "/key.bin",
                "/airpocket.bin",
                "/diverbubbles.bin", "/fish.bin", "/background.bin",
                "/scuba.bin", "/scuba.bin",
                "/rotor.bin", "/lifeindicator.bin", "/perl.bin", "/ink.bin",
                "/diverswimhead.bin", "/diverswimhead.bin",
                "/diverswimlegs.bin", "/diverswimlegs.bin",
                "/outofbreath.bin", "/outofbreath.bin", "/airouthead.bin", "/airoutlegs.bin"
        };
        int[] spriteFlags = new int[]{
                0, 1, 2, 3, 0, 0, 2, 0, 1, 0, 1,
                0, 1, 0, 0, 0, 128, 64, 256, 0,
                0, 0, 4, 0, 1, 0, 0, 0, 0,
                512, 513, 512, 513, 512, 513, 512, 512
        };
        this.state = 6;
        // Levels above 32 play only when a record named LEVEL<n> exists, e.g. level 33 looks up
        // LEVEL33; without it the level ends at once with exitCode 9. isBossLevel is false above
        // 15, so it never exempts these levels.
        if (levelNumber > 32 && !isBossLevel(levelNumber)
                && GameMidlet.readRecord(new StringBuffer().append("LEVEL").append(levelNumber).toString()).length == 0) {
            this.exitCode = 9;
            return;
        }
        // Dropping rightSprites makes loadSprites rebuild all tile sets with the new tint.
        levelTiles = null;
        this.tileSprites = null;
        this.cornerSprites = null;
        this.bottomSprites = null;
        this.bottomAltSprite = null;
        this.leftSprites = null;
        this.rightSprites = null;
        // Colour variant from the low two bits: levels 4, 8, 12... get 16, levels 2, 6, 10... get
        // 32, levels 3, 7, 11... get 8, levels 1, 5, 9... none.
        int variant = levelNumber & 3;
        this.colorFlags = 0;
        if (variant == 0) {
            this.colorFlags = 16;
        }
        if (variant == 2) {
            this.colorFlags = 32;
        }
        if (variant == 3) {
            this.colorFlags = 8;
        }
        // the first nine sprites are the level tiles, tinted by the level's colour variant
        int i = 0;
        while (i < 9) {
            // Keeps the low three bits of each of the nine entries and puts the tint above them,
            // the same way loadSprites ORs colorFlags into its tile loads.
            spriteFlags[i] &= 7;
            spriteFlags[i] |= this.colorFlags;
            i++;
        }
        // The count is the whole list while inkSprite is still null, i.e. before the first level,
        // and 9 afterwards, covering only the tinted entries at the front of both arrays.
        GameMidlet.startLoading(spritePaths, spriteFlags, this.inkSprite == null ? spritePaths.length : 9);
        this.message = GameMidlet.readTextLines(null, 9);
    }

    /**
     * Builds the sprite objects once loading is done: the tile sets only when setupLevel dropped
     * them, and the sound players plus all other sprites only on the first call. Runs in state 10
     * before loadDiverSprites and startLevel.
     */
    public final void loadSprites() {
        if (this.rightSprites == null) {
            this.tileSprites = Z.load("/tiles.bin", this.colorFlags);
            this.cornerSprites = new Z[4];
            this.cornerSprites[0] = Z.load("/corner.bin", this.colorFlags);
            // The same file with second arguments 1, 2 and 3 gives the other three corner sets,
            // and the OR keeps the tint.
            this.cornerSprites[1] = Z.load("/corner.bin", this.colorFlags | 1);
            this.cornerSprites[2] = Z.load("/corner.bin", this.colorFlags | 2);
            this.cornerSprites[3] = Z.load("/corner.bin", this.colorFlags | 3);
            this.bottomSprites = Z.load("/bottom.bin", this.colorFlags);
            this.bottomAltSprite = Z.load("/bottom.bin", this.colorFlags | 2);
            this.leftSprites = Z.load("/left.bin", this.colorFlags);
            this.rightSprites = Z.load("/left.bin", this.colorFlags | 1);
        }
        // inkSprite is assigned last in this block, so both this test and setupLevel treat a
        // non-null inkSprite as the sign that the one-time assets exist.
        if (this.inkSprite == null) {
            // One player per SOUND_PATHS entry, in the same order, since code elsewhere picks
            // sounds by index.
            this.sounds = new Object[SOUND_PATHS.length];
            int i = 0;
            while (i < SOUND_PATHS.length) {
                this.sounds[i] = GameMidlet.createMusicPlayer(SOUND_PATHS[i]);
                i++;
            }
            this.octoSprites[0] = Z.load("/octo.bin", 0);
            this.octoSprites[1] = Z.load("/octo.bin", 1);
            this.piranhaSprites[0] = Z.load("/piranha.bin", 0);
            this.piranhaSprites[1] = Z.load("/piranha.bin", 1);
            this.oysterSprites[0] = Z.load("/oister.bin", 0);
            this.airPocketSprites[0] = Z.load("/airpocket.bin", 0);
            this.bubbleSprite = Z.load("/diverbubbles.bin", 0);
            this.fishSprite = Z.load("/fish.bin", 0);
            this.backgroundSprite = Z.load("/background.bin", 4);
            this.scubaSprites[0] = Z.load("/scuba.bin", 0);
            this.scubaSprites[1] = Z.load("/scuba.bin", 1);
            this.rotorSprite = Z.load("/rotor.bin", 0);
            this.lifeSprite = Z.load("/lifeindicator.bin", 0);
            this.perlSprite = Z.load("/perl.bin", 0);
            this.doorSprite = Z.load("/door.bin", 0);
            this.keySprites[0] = Z.load("/key.bin", 0);
            this.keySprites[1] = Z.load("/key.bin", 64);
            this.keySprites[2] = Z.load("/key.bin", 128);
            this.keySprites[3] = Z.load("/key.bin", 256);
            this.keySprites[3].frames[1] = null;
            this.keySprites[3].frames[2] = null;
            this.inkSprite = Z.load("/ink.bin", 0);
        }
        Z.clearCache();
    }

    /**
     * Loads the diver images for both facings (second arguments 512 and 513), used only while the
     * level is shown in states 0 to 4.
     */
    public final void loadDiverSprites() {
        // The text screens in render read GameMidlet.font.height; the paths from play to them go
        // through finishLevel, which calls GameMidlet.initCharMap.
        GameMidlet.font = null;
        Z.clearCache();
        this.diverHeadSprites[0] = Z.load("/diverswimhead.bin", 512);
        this.diverHeadSprites[1] = Z.load("/diverswimhead.bin", 513);
        this.diverLegsSprites[0] = Z.load("/diverswimlegs.bin", 512);
        this.diverLegsSprites[1] = Z.load("/diverswimlegs.bin", 513);
        this.diverBreathSprites[0] = Z.load("/outofbreath.bin", 512);
        this.diverBreathSprites[1] = Z.load("/outofbreath.bin", 513);
        this.airHeadSprite = Z.load("/airouthead.bin", 512);
        this.airLegsSprite = Z.load("/airoutlegs.bin", 512);
    }

    /**
     * Ends the current attempt: drops the diver images, calls GameMidlet.initCharMap, and picks
     * the next state. A pause leads to the menu, reaching tile 18 or any boss level leads to the
     * tally, and everything else leads to the failure text.
     */
    public final void finishLevel() {
        this.diverHeadSprites[0] = null;
        this.diverHeadSprites[1] = null;
        this.diverLegsSprites[0] = null;
        this.diverLegsSprites[1] = null;
        this.diverBreathSprites[0] = null;
        this.diverBreathSprites[1] = null;
        this.airHeadSprite = null;
        this.airLegsSprite = null;
        Z.clearCache();
        GameMidlet.initCharMap();
        Z.clearCache();
        // State 2 comes from the pause keys or GameMidlet.paused; the GameScreen built here is the
        // sub screen render drives in state 5.
        if (this.state == 2) {
            GameMidlet.collectGarbage();
            this.subScreen = new GameScreen(10);
            GameMidlet.collectGarbage();
            this.state = 5;
            return;
        }
        // A boss level reaches the tally even after a time-out or a death sequence, since only
        // started and isBossLevel are checked.
        if (this.started || isBossLevel(levelNumber)) {
            this.bonusPoints = new int[]{10, 10, 10, 10};
            this.state = 8;
            // Turns the counter into the percentage of air left: 100 gives (400 - 100) * 100 / 400
            // = 75.
            this.oxygen = ((400 - this.oxygen) * 100) / 400;
            return;
        }
        this.state = 9;
    }

    /**
     * Levels 3, 6, 9, 12 and 15; they load /level30.bin, have a 15-second limit and no underwater
     * counter rise.
     */
    public static final boolean isBossLevel(int level) {
        return level == 3 || level == 6 || level == 9 || level == 12 || level == 15;
    }

    /**
     * Resets everything for an attempt and reads the map. From state 10 firstTime is false and the
     * counter starts at 0; update passes true at deathTimer 15, which loads the surface map with
     * an upward push and the counter at 400 while keeping deathTimer, so the death sequence runs
     * on to 50.
     */
    public final void startLevel(boolean firstTime) {
        this.started = false;
        levelTiles = null;
        // Sprite2's static list is emptied before the map scan adds the new level's sprites to it.
        Sprite2.firstSprite = null;
        Sprite2.lastSprite = null;
        for (int i = 0; i < this.entityX.length; i++) {
            this.entityType[i] = 0;
        }
        this.itemsCollected = 0;
        this.bgOffsetX = 0;
        this.bgOffsetY = 0;
        this.reserved1 = 0;
        this.reserved2 = 0;
        this.spawnCountdown = 1;
        this.cameraX = 0;
        this.cameraY = 0;
        this.waterTop = Math.max(30 - this.cameraY, 0);
        // Fallback start at 50, -50 pixels, used when the map has no start cell 28.
        this.playerX = 1600;
        this.elapsedTime = 0;
        this.levelSeconds = 0;
        this.playerY = -1600;
        this.velX = 0;
        this.facing = 0;
        if (firstTime) {
            this.velY = -160;
            this.startTime = System.currentTimeMillis();
            this.oxygen = 400;
        } else {
            this.velY = 0;
            this.startTime = 0;
            this.oxygen = 0;
            this.deathTimer = 0;
        }
        this.hitCooldown = 0;
        GameMidlet.collectGarbage();
        int c = 0;
        // tileFlags is static and opening a door clears bit 1 on its entries, so each attempt
        // makes entries 148..163 blocking again.
        while (c < 16) {
            tileFlags[c + 148] = (short) (tileFlags[c + 148] | 1);
            c++;
        }
        int k = 0;
        while (k < this.keyFlags.length) {
            this.keyFlags[k] = 0;
            this.keyTaken[k] = 0;
            k++;
        }
        int k2 = 0;
        while (k2 < this.bubbleX.length) {
            this.bubbleX[k2] = GameMidlet.randomInt(screenWidth);
            this.bubbleY[k2] = GameMidlet.randomInt(150);
            k2++;
        }
        int k3 = 0;
        // Frees all bubble slots; enemyX, enemyY and enemyPhase are rewritten when a slot is
        // reused.
        while (k3 < this.enemyX.length) {
            this.enemyTimer[k3] = 0;
            k3++;
        }
        try {
            boolean boss = isBossLevel(levelNumber);
            // A map is read for levels up to 32, for boss levels and for the surface reload of a
            // death sequence. deathTimer 15 picks the surface file, but a boss level uses
            // /level30.bin even then; otherwise level 7, for example, reads /level70.bin.
            if (levelNumber <= 32 || boss || this.deathTimer != 0) {
                String file = this.deathTimer == 15 ? "/surface.bin" : new StringBuffer().append("/level").append(levelNumber).append("0.bin").toString();
                if (boss) {
                    file = "/level30.bin";
                }
                InputStream in = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), file, "x");
                // Header as read here: width in two little-endian bytes, two skipped bytes, height
                // in one byte, then 19 skipped, so tiles start at byte 24. Bytes 40 and 1 give a
                // width of 40 + 256 = 296.
                levelWidth = in.read();
                levelWidth += in.read() << 8;
                in.skip(2);
                levelHeight = in.read();
                int skipCount = 19;
                in.skip(skipCount);
                int totalTiles = levelWidth * levelHeight;
                levelTiles = new byte[totalTiles];
                for (int s = 0; s < totalTiles; s++) {
                    levelTiles[s] = (byte) in.read();
                }
            }
            // Cells 57, 73, 89 and 105 get a position-dependent offset from spriteTypeIds, which
            // runs -4..2 without -1. rc mixes the column with a row-chosen value from variants and
            // rv does the reverse. Example: tile 57 at tx 3, ty 0 gives rc = 3 + 4 = 7, 7 % 6 = 1,
            // offset -3, tile 54. The results are the values render's bubble overlay checks.
            byte[] spriteTypeIds = new byte[]{-4, -3, -2, 0, 1, 2};
            byte[] variants = new byte[]{4, 1, 2, 5, 0, 3};
            for (int ty = 0; ty < levelHeight; ty++) {
                for (int tx = 0; tx < levelWidth; tx++) {
                    int idx = tx + (ty * levelWidth);
                    int rc = tx + variants[ty % 6];
                    int rv = ty + variants[tx % 6];
                    byte tile = levelTiles[idx];
                    // Cell centre in world pixels.
                    int wx = (tx * 16) + 8;
                    int wy = (ty * 16) + 8;
                    switch (tile) {
                        case 16:
                            new Sprite2(this, wx, wy, (short) tile, null, null, sharedHitBoxes, sharedFrames, 20);
                            break;
                        case 19:
                            new Sprite2(this, wx, wy, (short) tile, this.airPocketSprites, null, airPocketHitBoxes, airPocketFrames, -100);
                            break;
                        case 20:
                        case 25:
                            new Sprite2(this, wx, wy, (short) tile, this.piranhaSprites, Sprite2.turnPattern, fishHitBoxes, fishFrames, 25);
                            break;
                        case 24:
                        case 29:
                        case 30:
                            new Sprite2(this, wx, wy, (short) tile, this.octoSprites, Sprite2.idlePattern, octoHitBoxes, octoFrames, 25);
                            break;
                        case 26:
                            new Sprite2(this, wx, wy, (short) tile, this.oysterSprites, idleFrames, sharedHitBoxes, sharedFrames, 25);
                            break;
                        case 28:
                            // Start cell: playerX is chosen so playerTileX + halfWidth lands on
                            // the cell centre, and the camera starts at playerTileX floored at 0.
                            // Example: cell (5, 3) with halfWidth 88 and halfHeight 104 gives wx
                            // 88 and wy 56, so playerTileX 0 and playerTileY -48, and both camera
                            // values start at 0.
                            this.playerX = (wx - halfWidth) << 5;
                            this.playerY = (wy - halfHeight) << 5;
                            this.cameraX = Math.max(this.playerX >> 5, 0);
                            this.cameraY = Math.max(this.playerY >> 5, 0);
                            this.waterTop = Math.max(30 - this.cameraY, 0);
                            break;
                        case 57:
                            levelTiles[idx] = (byte) (levelTiles[idx] + spriteTypeIds[rc % 6]);
                            break;
                        case 73:
                            levelTiles[idx] = (byte) (levelTiles[idx] + spriteTypeIds[5 - (rc % 6)]);
                            break;
                        case 89:
                            levelTiles[idx] = (byte) (levelTiles[idx] + spriteTypeIds[5 - (rv % 6)]);
                            break;
                        case 105:
                            levelTiles[idx] = (byte) (levelTiles[idx] + spriteTypeIds[rv % 6]);
                            break;
                        default:
                            break;
                    }
                }
            }
        } catch (Exception e) {
        }
        // Pixel position from the fixed-point start, ready for the fastMode sprite and the first
        // play tick.
        this.playerTileX = this.playerX >> 5;
        this.playerTileY = this.playerY >> 5;
        // With cheatsUnlocked[1], fastMode raises the steering rate (divisor 3 instead of
        // normalDivisor) and a type 27 Sprite2 is added at the diver's centre.
        if (GameScreen.cheatsUnlocked[1]) {
            this.fastMode = true;
            new Sprite2(this, this.playerTileX + halfWidth, this.playerTileY + halfHeight, (short) 27, null, null, fastHitBoxes, null, 0);
        }
    }

    /**
     * Puts an effect into the first slot whose type is 0; when all twenty are busy the request is
     * dropped. The frame argument seeds direction, frame counter and y offset alike; this file
     * passes 0, for collected items.
     */
    public final void addSprite(short type, int x, int y, int frame, Z sprite) {
        for (int i = 0; i < this.entityX.length; i++) {
            if (this.entityType[i] == 0) {
                this.entityType[i] = type;
                this.entityX[i] = x;
                this.entityY[i] = y;
                this.entityDir[i] = frame;
                this.entityFrame[i] = frame;
                this.entityOffsetY[i] = frame;
                return;
            }
        }
    }

    /**
     * Inclusive rectangle test of (ax0, ay0)-(ax1, ay1) against hitLeft..hitBottom that fails as
     * soon as one axis is apart. Example: with hitRight 20, a box starting at ax0 21 misses, while
     * one starting at 20 touches and counts.
     */
    public static final boolean overlaps(int ax0, int ay0, int ax1, int ay1) {
        return hitLeft > ax1 ? false : hitRight < ax0 ? false : hitTop > ay1 ? false : hitBottom < ay0 ? false : true;
    }

    /**
     * Handles one map cell the diver covers: tile 13 is removed, counted and replaced by a type 1
     * effect at the cell's corner. Tiles 144..151 mark key tile & 3 as held, e.g. 146 gives key 2.
     */
    public final void collectCell(int cx, int cy) {
        int idx = cx + (cy * levelWidth);
        int tile = levelTiles[idx] & 255;
        if (tile == 13) {
            levelTiles[idx] = 0;
            this.itemsCollected++;
            addSprite((short) 1, cx * 16, cy * 16, 0, this.tileSprites);
        }
        if (tile >= 144 && tile < 152) {
            int key = tile & 3;
            if (this.keyFlags[key] == 0) {
                this.keyFlags[key] = 1;
            }
        }
    }

    /**
     * Advances the current state by one tick and returns exitCode. In play the order is: pickups,
     * exit check, steering, currents, friction, death or drift, movement, probes, camera, surface,
     * swimmers, bubbles, Sprite2 list, effects, visible tile hazards, pause check.
     */
    public final int update() {
        pickupFlag = false;
        switch (this.state) {
            case 0: {
                this.frame = this.tick;
                // Pickup area: starts at the diver's centre minus (16, 10) and covers three cells
                // across and two down. Example: centre (100, 60) gives cells x 5..7 and y 3..4.
                int colOff = (this.playerTileX + halfWidth) - 16;
                int rowOff = (this.playerTileY + halfHeight) - 10;
                collectCell(colOff / 16, rowOff / 16);
                collectCell((colOff / 16) + 1, rowOff / 16);
                collectCell((colOff / 16) + 2, rowOff / 16);
                collectCell(colOff / 16, (rowOff / 16) + 1);
                collectCell((colOff / 16) + 1, (rowOff / 16) + 1);
                collectCell((colOff / 16) + 2, (rowOff / 16) + 1);
                int centerTileX = (this.playerTileX + halfWidth) / 16;
                int centerTileY = (this.playerTileY + halfHeight) / 16;
                // The cell under the diver's centre decides both the exit (tile 18) and the
                // current that pushes the diver.
                int tile = levelTiles[centerTileX + (centerTileY * levelWidth)] & 255;
                short tileInfo = tileFlags[tile];
                // Reaching tile 18 before the counter hits 400 ends the level as completed, and
                // started sends finishLevel to the tally.
                if (tile == 18 && this.oxygen < 400) {
                    this.started = true;
                    this.state = 1;
                    GameMidlet.playLooped(this.sounds[4], 1);
                }
                boolean movingH = false;
                boolean movingV = false;
                // Steering eases speed toward ±512 by a fraction of the remaining gap. From 0 with
                // the right key and divisor 5, velX goes 0, 102, 184; with divisor 3 the first
                // step is 170.
                if (this.oxygen < 400 && this.state == 0) {
                    if (this.leftHeld) {
                        this.velX -= (this.velX - -512) / (this.fastMode ? 3 : normalDivisor);
                        movingH = true;
                    }
                    if (this.rightHeld) {
                        this.velX += (512 - this.velX) / (this.fastMode ? 3 : normalDivisor);
                        movingH = true;
                    }
                    if (this.upHeld) {
                        this.velY -= (this.velY - -512) / (this.fastMode ? 3 : normalDivisor);
                        movingV = true;
                    }
                    if (this.downHeld) {
                        this.velY += (512 - this.velY) / (this.fastMode ? 3 : normalDivisor);
                        movingV = true;
                    }
                }
                // Currents from the centre cell: bit 64 pushes x and bit 128 pushes y, by 60 per
                // tick or 120 with bit 512, positive with bit 256 and negative without.
                boolean right = (tileInfo & 256) == 256;
                boolean angled = (tileInfo & 512) == 512;
                if ((tileInfo & 64) == 64) {
                    this.velX += right ? angled ? 120 : 60 : -(angled ? 120 : 60);
                }
                if ((tileInfo & 128) == 128) {
                    this.velY += right ? angled ? 120 : 60 : -(angled ? 120 : 60);
                }
                // Without horizontal input, speed bleeds off by 32 per tick toward 0, which also
                // damps a current's push.
                if (!movingH) {
                    if (this.velX > 0) {
                        this.velX = Math.max(this.velX - 32, 0);
                    }
                    if (this.velX < 0) {
                        this.velX = Math.min(this.velX + 32, 0);
                    }
                }
                // The counter at 400 or a running death sequence: deathTimer counts ticks and acts
                // at 1, 15 and 50, while the diver rises by subtracting 38 until velY is at or
                // below -64.
                if (this.oxygen == 400 || this.deathTimer > 0) {
                    this.deathTimer++;
                    if (this.deathTimer == 1) {
                        GameMidlet.playLooped(this.sounds[0], 1);
                    } else if (this.deathTimer == 15) {
                        // Reloads into the surface map; startLevel(true) leaves deathTimer as it
                        // is, so the count continues toward 50.
                        startLevel(true);
                    } else if (this.deathTimer == 50) {
                        this.state = 1;
                        GameMidlet.playLooped(this.sounds[4], 1);
                    }
                    if (this.velY > -64) {
                        this.velY -= 38;
                    }
                } else if (!movingV) {
                    // Without vertical input, upward speed decays by 32 toward 0, while any other
                    // speed becomes max(velY - 32, 64), a slow 2-pixel sink. Example: 0 becomes 64
                    // and 200 becomes 168.
                    if (this.velY < 0) {
                        this.velY = Math.min(this.velY + 32, 0);
                    } else {
                        this.velY = Math.max(this.velY - 32, 64);
                    }
                }
                // Both axes are clamped to ±512 units, 16 pixels per tick.
                if (this.velX > 512) {
                    this.velX = 512;
                }
                if (this.velX < -512) {
                    this.velX = -512;
                }
                if (this.velY > 512) {
                    this.velY = 512;
                }
                if (this.velY < -512) {
                    this.velY = -512;
                }
                this.playerX += this.velX;
                this.playerY += this.velY;
                this.playerTileX = this.playerX >> 5;
                this.playerTileY = this.playerY >> 5;
                // For each probe the map cell under it is looked up. A side counts a hit only
                // where the cell has bit 1 and also bit 2 (left and right) or bit 4 (top and
                // bottom), and only if the probe carries that side's flag.
                int leftHits = 0;
                int rightHits = 0;
                int topHits = 0;
                int bottomHits = 0;
                int p = 0;
                while (p < probeX.length) {
                    int px = probeX[p];
                    int py = probeY[p];
                    int cellX = (this.playerTileX + halfWidth) - 32;
                    int checkTileX = (cellX + px) / 16;
                    int checkTileY = ((this.playerTileY + halfHeight) - 32) + py;
                    int it = levelTiles[checkTileX + ((checkTileY / 16) * levelWidth)] & 255;
                    short cellFlags = tileFlags[it];
                    if ((cellFlags & 1) == 1) {
                        int probeFlag = probeFlags[p];
                        if ((cellFlags & 2) == 2) {
                            if ((probeFlag & 1) == 1) {
                                leftHits++;
                            }
                            if ((probeFlag & 4) == 4) {
                                rightHits++;
                            }
                            // Touching a door from the side while holding its key (it & 3) sets
                            // keyTaken and clears bit 1 on all four door entries of that key, so
                            // later probes this tick and every later tick pass through until
                            // startLevel restores them.
                            if ((cellFlags & 16384) == 16384) {
                                int key = it & 3;
                                if (this.keyFlags[key] == 1) {
                                    this.keyTaken[key] = 1;
                                    // doors of this key become passable
                                    tileFlags[148 + key + 0] &= ~1;
                                    tileFlags[148 + key + 4] &= ~1;
                                    tileFlags[148 + key + 8] &= ~1;
                                    tileFlags[148 + key + 12] &= ~1;
                                }
                            }
                        }
                        if ((cellFlags & 4) == 4) {
                            if ((probeFlag & 2) == 2) {
                                topHits++;
                            }
                            if ((probeFlag & 8) == 8) {
                                bottomHits++;
                            }
                        }
                    }
                    p++;
                }
                // A side reacts only with two or more hits and only while moving into it, so a
                // single probe grazing a wall does not stop the diver. On the left the diver moves
                // right by 16 minus ((box left + 15) & 15) pixels, putting probe x 15 on the next
                // cell edge: 37 gives 37 & 15 = 5, a move of 11 to 48.
                if (leftHits > 1 && this.velX < 0) {
                    this.velX = 0;
                    this.playerX += ((16 - ((((this.playerTileX + halfWidth) - 32) + 15) & 15)) * 16) << 1;
                }
                // On the right the diver moves left by (box left + 49) & 15 pixels, putting probe
                // x 49 on a cell edge: 53 gives 5 and lands on 48.
                if (rightHits > 1 && this.velX > 0) {
                    this.velX = 0;
                    this.playerX -= ((((this.playerTileX + halfWidth) - 32) + 49) & 15) << 5;
                }
                // Top and bottom work the same way with the probe rows at 20 and 41.
                if (topHits > 1 && this.velY < 0) {
                    this.velY = 0;
                    this.playerY += ((16 - ((((this.playerTileY + halfHeight) - 32) + 20) & 15)) * 16) << 1;
                }
                if (bottomHits > 1 && this.velY > 0) {
                    this.velY = 0;
                    this.playerY -= ((((this.playerTileY + halfHeight) - 32) + 41) & 15) << 5;
                }
                this.playerTileX = this.playerX >> 5;
                this.playerTileY = this.playerY >> 5;
                // The camera target looks ahead ten pixels per whole pixel of speed: velX 128 (4
                // pixels per tick) puts it 40 pixels ahead. The camera closes an eighth of the gap
                // per tick, rounded up (a gap of 80 moves 10), then is clamped between 0 and
                // (levelWidth - viewCols) * 16 + 15.
                int scrollX = this.playerTileX + ((this.velX >> 5) * 10);
                int scrollY = this.playerTileY + ((this.velY >> 5) * 10);
                if (this.cameraX < scrollX) {
                    this.cameraX = Math.min(this.cameraX + ((scrollX - this.cameraX) + 7 >> 3), ((levelWidth - viewCols) * 16) + 15);
                } else if (this.cameraX > scrollX) {
                    this.cameraX = Math.max(this.cameraX - ((this.cameraX - scrollX) + 7 >> 3), 0);
                }
                if (this.cameraY < scrollY) {
                    this.cameraY = Math.min(this.cameraY + ((scrollY - this.cameraY) + 7 >> 3), ((levelHeight - viewRows) * 16) + 15);
                } else if (this.cameraY > scrollY) {
                    this.cameraY = Math.max(this.cameraY - ((this.cameraY - scrollY) + 7 >> 3), 0);
                }
                // In the surface part of the death sequence the view is pinned at the map origin
                // with the water line at 50.
                if (this.deathTimer >= 15) {
                    this.cameraX = 0;
                    this.cameraY = 0;
                    this.waterTop = 50;
                } else {
                    this.waterTop = Math.max(30 - this.cameraY, 0);
                }
                this.bgOffsetX = this.cameraX / 4;
                this.bgOffsetY = this.cameraY / 6;
                // At the water line the diver is held on it and the counter drops by 5 per tick.
                // Below it the counter climbs by 1 per tick outside bossMode, so 400 submerged
                // ticks from 0 start the death sequence.
                if ((this.playerTileY - this.cameraY) + halfHeight <= this.waterTop) {
                    this.playerTileY = (this.waterTop + this.cameraY) - halfHeight;
                    this.playerY = this.playerTileY << 5;
                    this.oxygen = Math.max(this.oxygen - 5, 0);
                } else if (!this.bossMode) {
                    this.oxygen = Math.min(this.oxygen + 1, 400);
                }
                int b = 0;
                // The x values move left every tick, but the wrap test compares them with the
                // parallax offset, matching the way render draws them minus bgOffsetX.
                while (b < this.bubbleX.length) {
                    this.bubbleX[b]--;
                    if (this.bubbleX[b] < this.bgOffsetX - 10) {
                        this.bubbleX[b] = screenWidth + this.bgOffsetX;
                        this.bubbleY[b] = GameMidlet.randomInt(150);
                    }
                    b++;
                }
                int e = 0;
                // A bubble rises 2 pixels per tick and steps its phase (modulo 18) while its timer
                // exceeds the phase, it is below world y 30 and its cell lacks bit 1; otherwise
                // the slot is freed by zeroing the timer. A timer under 18 therefore ends the
                // bubble after that many ticks.
                while (e < this.enemyX.length) {
                    if (this.enemyTimer[e] > this.enemyPhase[e] && this.enemyY[e] > 30 && (tileFlags[levelTiles[(this.enemyX[e] / 16) + ((this.enemyY[e] / 16) * levelWidth)] & 255] & 1) == 0) {
                        this.enemyY[e] -= 2;
                        this.enemyPhase[e] = (this.enemyPhase[e] + 1) % bobOffsets.length;
                    } else {
                        this.enemyTimer[e] = 0;
                    }
                    e++;
                }
                // Spawning only happens while alive: when the countdown runs out, the first free
                // slot gets one bubble at the diver's facing offset, with a random timer from 10
                // up.
                if (this.deathTimer == 0) {
                    spawnCountdown--;
                    if (spawnCountdown < 1) {
                        this.spawnCountdown = 2 + GameMidlet.randomInt(5);
                        for (int e2 = 0; e2 < this.enemyX.length; e2++) {
                            if (this.enemyTimer[e2] == 0) {
                                this.enemyX[e2] = ((this.playerTileX + (this.fastMode ? bubbleSpawnXAlt[this.facing] : bubbleSpawnX[this.facing])) - 32) + halfWidth;
                                this.enemyY[e2] = ((this.playerTileY + (this.fastMode ? 41 : 12)) - 32) + halfHeight;
                                this.enemyPhase[e2] = 0;
                                this.enemyTimer[e2] = 10 + GameMidlet.randomInt(20);
                                break;
                            }
                        }
                    }
                }
                // Diver hit box in world pixels: the sprite box corner (centre minus 32) plus the
                // facing's table entry, with width and height added for the far edges.
                hitLeft = ((this.playerTileX + diverHitBoxes[this.facing][0]) - 32) + halfWidth;
                hitTop = ((this.playerTileY + diverHitBoxes[this.facing][1]) - 32) + halfHeight;
                hitRight = hitLeft + diverHitBoxes[this.facing][2];
                hitBottom = hitTop + diverHitBoxes[this.facing][3];
                // Each Sprite2 is updated with the tick. A positive result raises the counter
                // (capped at 400) only outside hitCooldown, starting a 4-tick cooldown and a
                // 5-frame flash; a negative result lowers it (floored at 0) regardless of
                // cooldown, but only while alive.
                Sprite2 s2 = Sprite2.firstSprite;
                while (true) {
                    Sprite2 prev = s2;
                    if (prev == null) {
                        break;
                    }
                    int res = prev.update(this.tick);
                    if (res > 0) {
                        if (this.hitCooldown == 0) {
                            this.hitCooldown += 4;
                            this.oxygenBefore = this.oxygen;
                            this.flashTimer = 5;
                            this.oxygen = Math.min(this.oxygen + res, 400);
                            pickupFlag = true;
                        }
                    } else if (res < 0 && this.deathTimer == 0) {
                        this.oxygenBefore = this.oxygen;
                        this.flashTimer = 5;
                        this.oxygen = Math.max(this.oxygen + res, 0);
                        this.deathTimer = 0;
                    }
                    prev = prev.next;
                    s2 = prev;
                }
                // Each live slot advances its frame counter once before its type-specific step.
                int maxEntities = this.entityX.length;
                for (int i2 = 0; i2 < maxEntities; i2++) {
                    short sType = this.entityType[i2];
                    if (sType != 0) {
                        boolean removeEntity = false;
                        boolean knockback = false;
                        this.entityFrame[i2]++;
                        switch (this.entityType[i2]) {
                            // Ink moves by its type in pixels per tick (+5 or -5) with a wobbling
                            // y offset. It turns into a type 3 splash on a blocking cell under its
                            // (11, 15) point, or on touching the diver, which also counts as a +20
                            // hit. Any exception from the lookup, such as an index outside the
                            // map, frees the slot.
                            case -5:
                            case 5:
                                this.entityX[i2] = this.entityX[i2] + sType;
                                this.entityOffsetY[i2] = wobbleTable[this.entityFrame[i2] % wobbleTable.length];
                                try {
                                    if ((tileFlags[levelTiles[((this.entityX[i2] + 11) / 16) + (((this.entityY[i2] + 15) / 16) * levelWidth)]] & 1) == 1) {
                                        this.entityType[i2] = 3;
                                        this.entityFrame[i2] = 0;
                                    }
                                    if (overlaps(this.entityX[i2] + 8, (this.entityY[i2] + this.entityOffsetY[i2]) + 8, this.entityX[i2] + 21, (this.entityY[i2] + this.entityOffsetY[i2]) + 21)) {
                                        this.entityType[i2] = 3;
                                        this.entityFrame[i2] = 0;
                                        knockback = true;
                                    }
                                    break;
                                } catch (Exception e3) {
                                    removeEntity = true;
                                    break;
                                }
                            // The second increment steps the collected-item effect one x,y pair
                            // per tick through swayTable; it ends once the counter reaches the
                            // table's 50 entries, after 25 ticks.
                            case 1:
                                this.entityFrame[i2]++;
                                removeEntity = this.entityFrame[i2] >= swayTable.length;
                                break;
                            case 2:
                                // The step is Sprite2.cos and Sprite2.sin of entityDir times 8 in
                                // 1/32 pixel units. The effect is freed on a blocking cell,
                                // outside the map, or on touching the diver with its 8-pixel box,
                                // which also counts as a +20 hit.
                                this.entityX[i2] = this.entityX[i2] + (Sprite2.cos(this.entityDir[i2]) * 8);
                                this.entityY[i2] = this.entityY[i2] + (Sprite2.sin(this.entityDir[i2]) * 8);
                                int tiltX = this.entityX[i2] >> 5;
                                int tiltY = this.entityY[i2] >> 5;
                                try {
                                    if ((tileFlags[levelTiles[(tiltX / 16) + ((tiltY / 16) * levelWidth)]] & 1) == 1) {
                                        removeEntity = true;
                                    }
                                } catch (Exception e4) {
                                    removeEntity = true;
                                }
                                if (overlaps(tiltX - 4, tiltY - 4, tiltX + 4, tiltY + 4)) {
                                    removeEntity = true;
                                    knockback = true;
                                }
                                break;
                            // Conversion to a splash sets the counter to 0, so it is drawn with
                            // frames 0, 1 and 2 and freed when the counter reaches 3.
                            case 3:
                                if (this.entityFrame[i2] == 3) {
                                    removeEntity = true;
                                }
                                break;
                            default:
                                break;
                        }
                        if (removeEntity) {
                            this.entityType[i2] = 0;
                        }
                        // Touching ink or the perlSprite effect raises the counter by 20 under the
                        // same cooldown rule as other positive hits.
                        if (knockback && this.hitCooldown == 0) {
                            this.hitCooldown += 4;
                            this.oxygenBefore = this.oxygen;
                            this.flashTimer = 5;
                            this.oxygen = Math.min(this.oxygen + 20, 400);
                            pickupFlag = true;
                        }
                    }
                }
                // Only cells inside the view are checked for wave and item contacts.
                int startTileX = this.cameraX / 16;
                int startTileY = this.cameraY / 16;
                for (int vy = 0; vy < viewRows; vy++) {
                    for (int vx = 0; vx < viewCols; vx++) {
                        int tIdx2 = vx + startTileX + ((vy + startTileY) * levelWidth);
                        int tIdx22 = levelTiles[tIdx2] & 255;
                        short tileInfo2b = tileFlags[tIdx22];
                        if (tIdx22 >= 112 && tIdx22 < 144) {
                            // Wave height for this cell and frame; the four variants (tile & 3)
                            // read waveBytes a quarter of its length apart.
                            byte tideAmt = waveBytes[(this.frame + ((waveBytes.length * (tIdx22 & 3)) / 4)) % waveBytes.length];
                            // & 65520 clears the low four bits, giving the cell's left edge in
                            // world pixels: cameraX 37 and vx 2 give 69, rounded to 64, the edge
                            // of cell 37 / 16 + 2 = 4.
                            int px2 = ((vx * 16) + this.cameraX) & 65520;
                            int py2 = (((vy * 16) + this.cameraY) & 65520) - 4;
                            // Tiles 128..143 move their box up by tideAmt - 8.
                            if (tIdx22 >= 128) {
                                py2 -= tideAmt - 8;
                            }
                            // Touching a wave is a +60 hit that stops the diver, and whatever the
                            // cooldown the diver's centre is then placed 14 pixels above the cell
                            // row (128..143) or 39 pixels below its top (112..127).
                            if (overlaps(px2, py2, px2 + 16, (py2 + 16) + tideAmt)) {
                                if (this.hitCooldown == 0) {
                                    this.hitCooldown += 4;
                                    this.oxygenBefore = this.oxygen;
                                    this.flashTimer = 5;
                                    this.oxygen = Math.min(this.oxygen + 60, 400);
                                    pickupFlag = true;
                                    this.velX = 0;
                                    this.velY = 0;
                                }
                                if (tIdx22 >= 128) {
                                    this.playerY = ((((vy + startTileY) * 16) - 14) - halfHeight) << 5;
                                } else {
                                    this.playerY = ((((vy + startTileY) * 16) + 39) - halfHeight) << 5;
                                }
                            }
                        } else if ((tileInfo2b & 4096) == 4096) {
                            // Item cells have half-cell hit boxes picked by tile 52, 68, 84 or
                            // 100; touching one is a +25 hit when the cooldown is clear.
                            int px3 = ((vx * 16) + this.cameraX) & 65520;
                            int py3 = ((vy * 16) + this.cameraY) & 65520;
                            int id = 0;
                            switch (tIdx22) {
                                case 52:
                                    id = 0;
                                    break;
                                case 68:
                                    id = 1;
                                    break;
                                case 84:
                                    id = 2;
                                    break;
                                case 100:
                                    id = 3;
                                    break;
                                default:
                                    break;
                            }
                            byte[] idyX = itemHitBoxes[id];
                            if (this.hitCooldown == 0 && overlaps(px3 + idyX[0], py3 + idyX[1], px3 + idyX[2], py3 + idyX[3])) {
                                this.hitCooldown += 4;
                                this.oxygenBefore = this.oxygen;
                                this.flashTimer = 5;
                                this.oxygen = Math.min(this.oxygen + 25, 400);
                                pickupFlag = true;
                            }
                        }
                    }
                }
                // A pause request from outside turns into state 2 and goes straight to
                // finishLevel, which opens the pause menu; menuReady false makes it ignore the
                // first FIRE release.
                if (GameMidlet.paused) {
                    GameMidlet.paused = false;
                    this.state = 2;
                    this.menuReady = false;
                    finishLevel();
                    break;
                }
                this.elapsedTime = System.currentTimeMillis() - this.startTime;
                break;
            }
            case 1:
            case 2:
                // Shrinks fadeValue by a quarter of (fadeValue + 512) per tick: 7936 becomes 7936
                // - 2112 = 5824. Once it is below 32 the attempt ends through finishLevel.
                this.fadeValue -= (this.fadeValue + 512) / 4;
                if (this.fadeValue < 32) {
                    finishLevel();
                }
                break;
            case 3:
                // From 128, fadeValue grows by a quarter per tick: 160, 200, 250, 312, 390. On the
                // tick it is above 384 the splash sound plays once and state 4 carries on with the
                // same growth.
                if (this.fadeValue > 384) {
                    GameMidlet.playLooped(this.sounds[4], 1);
                    this.state = 4;
                }
                // falls through
            case 4:
                this.fadeValue += this.fadeValue / 4;
                // When the curtain has left the screen ((screenHeight + 40) << 5, 7936 for a
                // 208-pixel screen) play resumes: the clock skips the paused time and any held
                // direction is cleared.
                if (this.fadeValue > (screenHeight + 40) << 5) {
                    this.startTime = System.currentTimeMillis() - this.elapsedTime;
                    this.leftHeld = false;
                    this.rightHeld = false;
                    this.upHeld = false;
                    this.downHeld = false;
                    this.state = 0;
                }
                break;
            default:
                break;
        }
        // Any non-zero exitCode drops the map and the Sprite2 list before it is returned.
        if (this.exitCode != 0) {
            levelTiles = null;
            Sprite2.firstSprite = null;
            Sprite2.lastSprite = null;
        }
        return this.exitCode;
    }

    /**
     * m:ss with zero-padded seconds: 420 gives 7:00 and 65 gives 1:05.
     */
    public final String formatTime(long seconds) {
        long secs = seconds % 60;
        return new StringBuffer().append("").append(seconds / 60).append(":").append(secs < 10 ? "0" : "").append(secs).toString();
    }

    /**
     * Draws a 54-pixel frame at the right edge and fills its 50-pixel inside in three bands, [0,
     * left), [left, 50) and [right, 50), the last drawn over the second. A negative left draws the
     * thin time bar (y 18, height 2) using right for both; otherwise it draws the air bar at y 4
     * with height 4.
     */
    private void drawBars(Graphics g, int left, int right) {
        int cy;
        int h;
        int x = screenWidth - 58;
        if (left < 0) {
            left = right;
            cy = 18;
            h = 2;
        } else {
            cy = 4;
            h = 4;
        }
        g.setColor(11316396);
        g.fillRect(x + 1, cy, 52, 1);
        g.fillRect(x + 1, cy + 4 + h, 52, 1);
        g.fillRect(x, cy + 1, 1, h + 3);
        g.fillRect(x + 53, cy + 1, 1, h + 3);
        g.setColor(16777215);
        g.drawRect(x + 1, cy + 1, 51, h + 2);
        g.setColor(15505996);
        g.fillRect(x + 2, cy + 2, 50, 1);
        g.setColor(10027008);
        g.fillRect(x + 2, cy + 3, left, h);
        g.setColor(13391104);
        g.fillRect(x + 2 + left, cy + 3, 50 - left, h);
        g.setColor(16776960);
        g.fillRect(x + 2 + right, cy + 3, 50 - right, h);
    }

    /**
     * Besides drawing, this counts down hitCooldown and flashTimer, updates levelSeconds and the
     * time-out, advances the loading, pause menu and tally screens, and starts the level in state
     * 10, so it has to run once per tick.
     */
    public final void render(Graphics g) {
        switch (this.state) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4: {
                // The background strip's y with vertical parallax; the water colour fills from
                // waterTop down to it and a darker one fills below the strip.
                int gameH = 150 - this.bgOffsetY;
                g.setColor(0, 222, 214);
                g.fillRect(0, this.waterTop, screenWidth, gameH);
                // Starts left of the screen by the parallax remainder so the repeated strip has no
                // gap: width 64 and bgOffsetX 100 give gx -36.
                int gx = 0 - (this.bgOffsetX % this.backgroundSprite.width);
                while (gx < screenWidth) {
                    this.backgroundSprite.draw(g, 0, gx, gameH);
                    gx += this.backgroundSprite.width;
                }
                int waterY = gameH + this.backgroundSprite.height;
                g.setColor(4, 150, 180);
                g.fillRect(0, waterY, screenWidth, screenHeight - waterY);
                int fi = 0;
                while (fi < this.bubbleX.length) {
                    this.fishSprite.draw(g, fi & 1, this.bubbleX[fi] - this.bgOffsetX, this.bubbleY[fi] - this.bgOffsetY);
                    fi++;
                }
                g.setColor(163, 255, 255);
                g.fillRect(0, 0, screenWidth, this.waterTop);
                int b = 0;
                while (b < this.enemyX.length) {
                    if (this.enemyTimer[b] > 0) {
                        // Active bubbles sway sideways by bobOffsets of their phase and are drawn
                        // relative to the camera.
                        this.bubbleSprite.draw(g, b & 1, (this.enemyX[b] - bobOffsets[this.enemyPhase[b]]) - this.cameraX, this.enemyY[b] - this.cameraY);
                    }
                    b++;
                }
                // Sprite2 paints in world coordinates, so the origin is shifted by the camera and
                // shifted back afterwards.
                g.translate(-this.cameraX, -this.cameraY);
                Sprite2 s = Sprite2.firstSprite;
                while (true) {
                    Sprite2 prev = s;
                    if (prev == null) {
                        break;
                    }
                    prev.paint(g, this.frame);
                    prev = prev.next;
                    s = prev;
                }
                g.translate(this.cameraX, this.cameraY);
                int diverX = this.playerTileX - this.cameraX;
                int diverY = this.playerTileY - this.cameraY;
                int dx = (diverX - 32) + halfWidth;
                int dy = (diverY - 32) + halfHeight;
                // The death sequence shows the out-of-air images 10 pixels lower; a recent hit or
                // a counter above 320 shows the gasping images; otherwise head and legs cycle
                // through five frames, or stay on frame 2 in fastMode. hitCooldown counts down
                // only in the middle branch.
                if (this.deathTimer > 0) {
                    this.airHeadSprite.draw(g, 0, dx, dy + 10);
                    this.airLegsSprite.draw(g, this.frame & 1, dx, dy + 10);
                } else if (this.hitCooldown > 0 || this.oxygen > 320) {
                    if (this.hitCooldown > 0) {
                        this.hitCooldown--;
                    }
                    this.diverBreathSprites[this.facing].draw(g, this.frame & 1, dx, dy);
                } else {
                    this.diverHeadSprites[this.facing].draw(g, this.fastMode ? 2 : this.frame % 5, dx, dy);
                    this.diverLegsSprites[this.facing].draw(g, this.fastMode ? 2 : this.frame % 5, dx, dy);
                }
                g.translate(-this.cameraX, -this.cameraY);
                int maxEntities = this.entityX.length;
                for (int i = 0; i < maxEntities; i++) {
                    switch (this.entityType[i]) {
                        case -5:
                        case 5:
                            this.inkSprite.draw(g, 0, this.entityX[i], this.entityY[i] + this.entityOffsetY[i]);
                            break;
                        case 1:
                            // Reads swayTable[frame] as x and [frame + 1] as y; update keeps the
                            // counter even and below 50, so the pair is inside the table.
                            this.tileSprites.draw(g, 15, this.entityX[i] + swayTable[this.entityFrame[i]], this.entityY[i] + swayTable[this.entityFrame[i] + 1]);
                            break;
                        case 2:
                            // The effect's position is in 1/32 pixels, hence the shift before
                            // drawing.
                            this.perlSprite.draw(g, this.entityFrame[i] % 5, (this.entityX[i] >> 5) - 6, (this.entityY[i] >> 5) - 6);
                            break;
                        case 3:
                            int ix = this.entityX[i];
                            int iy = this.entityY[i] + this.entityOffsetY[i];
                            this.inkSprite.draw(g, this.entityFrame[i], ix, iy);
                            if (this.entityFrame[i] == 2) {
                                this.inkSprite.draw(g, 2, ix, iy);
                                this.inkSprite.draw(g, 3, ix, iy);
                                this.inkSprite.draw(g, 4, ix, iy);
                                this.inkSprite.draw(g, 5, ix, iy);
                                this.inkSprite.draw(g, 6, ix, iy);
                                this.inkSprite.draw(g, 7, ix, iy);
                            }
                            break;
                        default:
                            break;
                    }
                }
                g.translate(this.cameraX, this.cameraY);
                // The tile grid is drawn last, over the diver and the effects, offset by the
                // camera's position inside its first cell.
                int frac16x = this.cameraX & 15;
                int frac16y = this.cameraY & 15;
                int tileStartX = this.cameraX / 16;
                int tileStartY = this.cameraY / 16;
                for (int ry = 0; ry < viewRows; ry++) {
                    for (int rx = 0; rx < viewCols; rx++) {
                        int tIdx = levelTiles[rx + tileStartX + ((ry + tileStartY) * levelWidth)] & 255;
                        int px = (rx << 4) - frac16x;
                        int py = (ry << 4) - frac16y;
                        short tileInfo3 = tileFlags[tIdx];
                        // Wave cells draw only the current height by clipping, and the clip is
                        // reset to the whole screen after each one.
                        if (tIdx >= 112 && tIdx < 144) {
                            byte tideAmt2 = waveBytes[(this.frame + ((waveBytes.length * (tIdx & 3)) / 4)) % waveBytes.length];
                            int wry = 0;
                            int wretH = 16 + tideAmt2;
                            if (tIdx >= 128) {
                                int wrty = py - tideAmt2;
                                wry = py + 16;
                                g.setClip(0, wry - tideAmt2, screenWidth, tideAmt2);
                                this.tileSprites.draw(g, 12, px, wry - tideAmt2);
                                g.setClip(0, 0, screenWidth, screenHeight);
                                this.tileSprites.draw(g, 11, px, wrty);
                            } else {
                                int wrty2 = py;
                                if (tideAmt2 > 0) {
                                    g.setClip(0, wrty2, screenWidth, tideAmt2);
                                    this.tileSprites.draw(g, 12, px, wrty2);
                                }
                                g.setClip(0, wrty2, screenWidth, wretH);
                                this.tileSprites.draw(g, 10, px, wrty2 + tideAmt2);
                                g.setClip(0, 0, screenWidth, screenHeight);
                            }
                        } else {
                            // Bits 16 and 32 animate a tile by showing the next or the previous
                            // index on two of every four frames.
                            if ((tileInfo3 & 16) == 16 && (this.frame & 3) > 1) {
                                tIdx++;
                            }
                            if ((tileInfo3 & 32) == 32 && (this.frame & 3) > 1) {
                                tIdx--;
                            }
                            if (tIdx == 13) {
                                // Example: frame 5 at cell (2, 3) reads flickerOffsets[(5 + 3 + 2)
                                // % 8] = flickerOffsets[2] = 1, showing tile 14.
                                tIdx += flickerOffsets[(this.frame + ((ry + tileStartY) & 7) + ((rx + tileStartX) & 7)) % flickerOffsets.length];
                            }
                            // Bit 8 cells draw no tile image; those with the sign bit also get one
                            // bubble per animation step.
                            if ((tileInfo3 & 8) != 0) {
                                if ((tileInfo3 & -32768) == -32768) {
                                    // anl walks 0..5 over 12 ticks and skips 3 after the bump,
                                    // matching the startLevel offsets -4..2 without -1. Example:
                                    // tick 8 gives 4, bumped to 5, so tile 58 shows its bubble;
                                    // aniDiff alternates the bubble between two spots 8 pixels
                                    // apart.
                                    int anl = (this.tick % 12) >> 1;
                                    int aniDiff = this.tick % 2;
                                    if (anl > 2) {
                                        anl++;
                                    }
                                    if (tIdx == 53 + anl) {
                                        this.bubbleSprite.draw(g, 1, (aniDiff << 3) + px, py + 8);
                                    }
                                    if (tIdx == 69 + anl) {
                                        this.bubbleSprite.draw(g, 1, ((2 - aniDiff) << 3) + px, py + 8);
                                    }
                                    if (tIdx == 85 + anl) {
                                        this.bubbleSprite.draw(g, 1, px + 8, ((2 - aniDiff) << 3) + py);
                                    }
                                    if (tIdx == 101 + anl) {
                                        this.bubbleSprite.draw(g, 1, px + 8, (aniDiff << 3) + py);
                                    }
                                }
                                if ((tileInfo3 & 4096) == 4096) {
                                    int id2 = 0;
                                    switch (tIdx) {
                                        case 52:
                                            id2 = 0;
                                            break;
                                        case 68:
                                            id2 = 1;
                                            break;
                                        case 84:
                                            id2 = 2;
                                            break;
                                        case 100:
                                            id2 = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (tIdx >= 144) {
                                // Tiles 144..147 are keys that bob until collected, swapped for
                                // keySprites[3] on every eighth tick. 148..151 show frame 1 until
                                // that key is used. From 152 the door frame is (tIdx - 152) with
                                // the low two bits cleared, halved, plus keyTaken: tile 157 with
                                // key 1 used gives 2 + 1 = 3.
                                int ix2 = tIdx & 3;
                                if (tIdx < 152) {
                                    if (tIdx < 148) {
                                        if (this.keyFlags[ix2] == 0) {
                                            this.keySprites[(this.tick & 7) == 0 ? 3 : ix2].draw(g, 0, px, py + bobOffsets[this.tick % bobOffsets.length]);
                                        }
                                    } else if (this.keyTaken[ix2] == 0) {
                                        this.keySprites[ix2].draw(g, 1, px, py);
                                    }
                                } else {
                                    this.doorSprite.draw(g, (((tIdx - 152) & 4092) / 2) + this.keyTaken[ix2], px, py);
                                }
                            } else {
                                // Plain tiles by range: under 32 from tileSprites, 32..43 from
                                // cornerSprites with (tIdx - 32) / 2 choosing the set and the low
                                // bit the frame, then 16-entry ranges for the left, right and
                                // bottom sets, and bottomAltSprite from 92.
                                if (tIdx < 32) {
                                    this.tileSprites.draw(g, tIdx, px, py);
                                } else if (tIdx < 44) {
                                    this.cornerSprites[(tIdx - 32) / 2].draw(g, tIdx & 1, px, py);
                                } else if (tIdx < 60) {
                                    this.leftSprites.draw(g, tIdx - 44, px, py);
                                } else if (tIdx < 76) {
                                    this.rightSprites.draw(g, tIdx - 60, px, py);
                                } else if (tIdx < 92) {
                                    this.bottomSprites.draw(g, tIdx - 76, px, py);
                                } else {
                                    this.bottomAltSprite.draw(g, tIdx - 92, px, py);
                                }
                                if ((tileInfo3 & 4096) == 4096) {
                                    int arrowDir = 0;
                                    switch (tIdx) {
                                        case 52:
                                            arrowDir = 0;
                                            break;
                                        case 68:
                                            arrowDir = 1;
                                            break;
                                        case 84:
                                            arrowDir = 2;
                                            break;
                                        case 100:
                                            arrowDir = 3;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                    }
                }
                if (this.deathTimer == 0) {
                    // minimap of the solid tiles around the diver
                    int miniCX = Math.max(((this.playerTileX + halfWidth) + 8) / 16 - 12, 0);
                    // Window of up to 24 cells starting 12 cells before the diver's cell, floored
                    // at 0 and trimmed at the map's last row and column. Example: diver cell 30
                    // across gives miniCX 18. Cells with bit 1 become single pixels, and the diver
                    // is a dot blinking every two frames.
                    int miniCY = Math.max(((this.playerTileY + halfHeight) + 8) / 16 - 12, 0);
                    int miniW = Math.min(miniCX + 24, levelWidth - 1) - miniCX;
                    int miniH = Math.min(miniCY + 24, levelHeight - 1) - miniCY;
                    g.setColor(0);
                    Image miniImg = this.bubbleSprite.frames[2];
                    for (int my = 0; my < miniH; my++) {
                        for (int mx = 0; mx < miniW; mx++) {
                            int mi = mx + miniCX;
                            if ((tileFlags[levelTiles[mi + ((my + miniCY) * levelWidth)] & 255] & 1) == 1) {
                                g.fillRect(4 + (mx * 1), 4 + (my * 1), 1, 1);
                            }
                        }
                    }
                    g.drawRect(3, 3, (miniW * 1) + 1, (miniH * 1) + 1);
                    int dotX = ((this.playerTileX + halfWidth) + 8) / 16;
                    int dotY = ((this.playerTileY + halfHeight) + 8) / 16;
                    g.setColor((this.frame & 3) > 1 ? 16711680 : 16777215);
                    g.fillRect(4 + ((dotX - miniCX) * 1), 4 + ((dotY - miniCY) * 1), 1, 1);
                }
                // oxyBarW scales the counter to 50 pixels (200 gives 25). For the 5 frames after a
                // hit the left band keeps the old width so the change shows. Above 320 both widths
                // become 50 on half of every eight frames, making the bar blink.
                int oxyW = 50;
                int oxyBarW = this.oxygen * 50 / 400;
                if (this.oxygen <= 320 || (this.frame & 7) > 3 || this.deathTimer > 0) {
                    if (this.flashTimer > 0) {
                        this.flashTimer--;
                        oxyW = this.oxygenBefore * 50 / 400;
                    } else {
                        oxyW = oxyBarW;
                    }
                } else {
                    oxyBarW = 50;
                }
                drawBars(g, oxyW, oxyBarW);
                int lx = 0;
                while (lx < this.lives) {
                    this.lifeSprite.draw(g, 0, (screenWidth - 15) - (lx * 13), 27);
                    lx++;
                }
                int keyCount = 0;
                for (int ki = 0; ki < this.keyFlags.length; ki++) {
                    if (this.keyFlags[ki] == 1) {
                        this.keySprites[ki].draw(g, 2, (screenWidth - 13) - (keyCount * 9), 39);
                        keyCount++;
                    }
                }
                // levelSeconds advances only in play, but the time-out test below runs in states 0
                // to 4 and sets state 1.
                if (this.state == 0) {
                    this.levelSeconds = (System.currentTimeMillis() - this.startTime) / 1000;
                }
                if (this.levelSeconds >= this.timeLimit) {
                    this.state = 1;
                }
                // Time bar: 210 of 420 seconds fills 210 * 50 / 420 = 25 pixels.
                drawBars(g, -1, (int) ((this.levelSeconds * 50) / this.timeLimit));
                // The black bars from top and bottom close over ticks 1..14 and open again as 28 -
                // deathTimer falls: deathTimer 7 on a 208-pixel screen gives 104 * 7 / 14 = 52
                // pixels each.
                if (this.deathTimer > 0) {
                    int fade = this.deathTimer;
                    if (this.deathTimer > 14) {
                        fade = Math.max(0, 28 - this.deathTimer);
                    }
                    int fadeH = ((screenHeight / 2) * fade) / 14;
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, fadeH);
                    g.fillRect(0, screenHeight - fadeH, screenWidth, fadeH);
                }
                // Outside play the fade curtain covers the screen from its current edge down, with
                // the wobbling decorations riding on that edge.
                if (this.state != 0) {
                    int screenCover = (this.fadeValue >> 5) - 40;
                    g.setColor(13209);
                    g.fillRect(0, Math.max(screenCover + 17, 0), screenWidth, screenHeight);
                    for (int i2 = 0; i2 < labelX.length; i2++) {
                        int dx2 = wobbleTable[((i2 * 2) + this.tick) % wobbleTable.length];
                        int dy2 = wobbleTable[((i2 * 3) + this.tick) % wobbleTable.length];
                        this.airPocketSprites[0].draw(g, 0, labelX[i2] - 9, ((labelY[i2] - 9) + screenCover) + dx2);
                        this.airPocketSprites[0].draw(g, 1, labelX[i2] + 2, ((labelY[i2] - 8) + screenCover) + dy2);
                    }
                }
                break;
            }
            case 5: {
                // The sub screen returns 12 to resume (diver images reloaded, fade in from 128) or
                // 13 to quit with exitCode 2.
                int action = this.subScreen.update();
                this.subScreen.paint(g);
                this.subScreen.frame++;
                if (action == 12) {
                    GameMidlet.collectGarbage();
                    this.subScreen = null;
                    GameMidlet.collectGarbage();
                    loadDiverSprites();
                    this.state = 3;
                    GameMidlet.paused = false;
                    this.fadeValue = 128;
                }
                if (action == 13) {
                    this.exitCode = 2;
                }
                break;
            }
            case 6: {
                // Shows load progress; at 100 percent it fixes bossMode and timeLimit for the
                // level and moves on to the intro.
                g.setColor(13209);
                g.fillRect(0, 0, screenWidth, screenHeight);
                String msg = new StringBuffer().append("").append(GameMidlet.loadProgress).append("%").toString();
                if (GameMidlet.loadProgress == 100) {
                    this.bossMode = isBossLevel(levelNumber);
                    this.timeLimit = this.bossMode ? 15 : 420;
                    this.state = 7;
                }
                GameMidlet.drawText(g, msg, -1024, screenHeight / 2);
                break;
            }
            case 9:
                // Failure text is message 23 followed by 22 after a time-out or 21 otherwise; it
                // then falls into the shared drawing below.
                if (this.textLines == null) {
                    this.textLines = GameMidlet.wrapText(new StringBuffer().append(GameMidlet.readTextLines(null, 23)).append("\n\n").append(GameMidlet.readTextLines(null, this.levelSeconds >= ((long) this.timeLimit) ? 22 : 21)).toString(), screenWidth);
                    this.textX = GameScreen.centerLines(this.textLines);
                }
                // falls through
            case 7:
                // The intro text for level n is entry 31 + n (level 1 reads 32). Blank lines, plus
                // one more when the intro wraps to fewer than three lines, leave room, and the
                // last line becomes entry 15 with the time limit.
                if (this.state == 7 && this.textLines == null) {
                    String intro = GameMidlet.readTextLines(null, 32 + levelNumber - 1);
                    this.textLines = GameMidlet.wrapText(new StringBuffer().append(intro).append("\n\n\n").append(GameMidlet.wrapText(intro, screenWidth).length < 3 ? "\n" : "").toString(), screenWidth);
                    this.textLines[this.textLines.length - 1] = new StringBuffer().append(GameMidlet.readTextLines(null, 15)).append(" ").append(formatTime(this.timeLimit)).toString();
                    this.textX = GameScreen.centerLines(this.textLines);
                }
                // 100 is set for the intro and failure screens, which have no line to mark.
                this.textIndex = 100;
                // falls through
            case 8: {
                if (this.state == 8) {
                    // The tally builds its lines once, then rewrites the last four each frame with
                    // the items, time left, air percentage and score.
                    int myTimeLimit = this.timeLimit;
                    if (this.textLines == null) {
                        this.textLines = GameMidlet.wrapText(new StringBuffer().append(GameMidlet.readTextLines(null, 18)).append("\n\n\n\n\n").toString(), screenWidth);
                        this.labelLives = GameMidlet.readTextLines(null, 15);
                        this.labelAir = GameMidlet.readTextLines(null, 20);
                        this.labelKeys = GameMidlet.readTextLines(null, 16);
                    } else {
                        // Keeping tick under 20 keeps anim between 1 and 20 on the frames after
                        // the first.
                        this.tick %= 20;
                    }
                    this.textIndex = this.textLines.length - 4;
                    this.textLines[this.textIndex] = new StringBuffer().append("   ").append(this.itemsCollected).toString();
                    this.textLines[(this.textLines.length - 4) + 1] = new StringBuffer().append(this.labelLives).append(" ").append(formatTime(myTimeLimit - this.levelSeconds)).toString();
                    this.textLines[(this.textLines.length - 4) + 2] = new StringBuffer().append(this.labelAir).append(" ").append(this.oxygen).append("%").toString();
                    this.textLines[(this.textLines.length - 4) + 3] = new StringBuffer().append(this.labelKeys).append(" ").append(score).toString();
                    this.textX = GameScreen.centerLines(this.textLines);
                    // count the remaining items, time and air into the score one after another
                    int anim = 20 - this.tick;
                    // Each phase moves 1/anim of what is left per frame, and anim shrinks from 20
                    // as tick grows, so transfers speed up until anim is 1 and takes the rest.
                    // Each bonusPoints counter holds its phase for 10 frames while resetting tick.
                    // Rates: 20 points per item, 5 per second left, 2 per percent of air; e.g. 40
                    // items at tick 0 move 2 items for 40 points.
                    if (this.bonusPoints[0] > 0) {
                        this.bonusPoints[0]--;
                        this.tick = 0;
                    } else if (this.itemsCollected > 0) {
                        int cu = this.itemsCollected / anim;
                        this.itemsCollected -= cu;
                        score += 20 * cu;
                    } else if (this.bonusPoints[1] > 0) {
                        this.bonusPoints[1]--;
                        this.tick = 0;
                    } else if (this.levelSeconds < ((long) myTimeLimit)) {
                        int cu2 = (int) (((long) myTimeLimit) - this.levelSeconds) / anim;
                        this.levelSeconds += cu2;
                        score += 5 * cu2;
                    } else if (this.bonusPoints[2] > 0) {
                        this.bonusPoints[2]--;
                        this.tick = 0;
                    } else if (this.oxygen > 0) {
                        int cu3 = this.oxygen / anim;
                        this.oxygen -= cu3;
                        score += 2 * cu3;
                    } else if (this.bonusPoints[3] > 0) {
                        this.bonusPoints[3]--;
                        this.tick = 0;
                    }
                }
                g.setColor(13209);
                g.fillRect(0, 0, screenWidth, screenHeight);
                // Centres the block of lines spaced 20 pixels apart, allowing for the font height.
                int startY = (((screenHeight - (this.textLines.length * 20)) + 4) - GameMidlet.font.height) / 2;
                for (int ln = 0; ln < this.textLines.length; ln++) {
                    if (this.textIndex == ln) {
                        this.tileSprites.draw(g, 14, this.textX[ln], startY - 3);
                    }
                    GameMidlet.drawText(g, this.textLines[ln], this.textX[ln], startY);
                    startY += 20;
                }
                // The prompt blinks once the tally has drained the air, or on screens without a
                // tally.
                if ((this.bonusPoints == null || this.oxygen == 0) && (this.tick & 7) > 3) {
                    GameMidlet.drawText(g, GameScreen.pressKeyText, GameScreen.pressKeyX, screenHeight - GameMidlet.font.height);
                }
                break;
            }
            case 10:
                // Level start after the intro: fade in from 128, drop the text, build sprites,
                // then read the map with the counter at 0.
                this.state = 3;
                GameMidlet.paused = false;
                this.fadeValue = 128;
                this.textLines = null;
                this.textX = null;
                loadSprites();
                loadDiverSprites();
                startLevel(false);
                break;
            default:
                break;
        }
    }

    /**
     * Only sets held flags, never clears them, and only in play with the counter under 400. Right
     * is applied after left, so a call with both ends facing right.
     */
    public final void setDirection(boolean left, boolean right, boolean up, boolean down) {
        if (this.oxygen < 400 && this.state == 0) {
            if (left) {
                this.leftHeld = true;
                this.facing = 1;
            }
            if (right) {
                this.rightHeld = true;
                this.facing = 0;
            }
            if (up) {
                this.upHeld = true;
            }
            if (down) {
                this.downHeld = true;
            }
        }
    }

    /**
     * Number keys 1, 3, 7 and 9 add the diagonals; other keys go through their game action.
     * KEY_STAR (42) does nothing on press, and FIRE passes the current flags, so neither changes
     * anything here.
     */
    public final void onKeyPressed(int keyCode, int gameAction) {
        switch (keyCode) {
            case 42:
                break;
            case Canvas.KEY_NUM1:
                setDirection(true, this.rightHeld, true, this.downHeld);
                break;
            case Canvas.KEY_NUM3:
                setDirection(this.leftHeld, true, true, this.downHeld);
                break;
            case Canvas.KEY_NUM7:
                setDirection(true, this.rightHeld, this.upHeld, true);
                break;
            case Canvas.KEY_NUM9:
                setDirection(this.leftHeld, true, this.upHeld, true);
                break;
            default:
                switch (gameAction) {
                    case Canvas.UP:
                        setDirection(this.leftHeld, this.rightHeld, true, this.downHeld);
                        break;
                    case Canvas.LEFT:
                        setDirection(true, this.rightHeld, this.upHeld, this.downHeld);
                        break;
                    case Canvas.RIGHT:
                        setDirection(this.leftHeld, true, this.upHeld, this.downHeld);
                        break;
                    case Canvas.DOWN:
                        setDirection(this.leftHeld, this.rightHeld, this.upHeld, true);
                        break;
                    case Canvas.FIRE:
                        setDirection(this.leftHeld, this.rightHeld, this.upHeld, this.downHeld);
                        break;
                    default:
                        break;
                }
                break;
        }
    }

    /**
     * Routes key releases: in the pause menu to subScreen after the first FIRE is swallowed,
     * otherwise to held-flag clearing, pausing, level skipping and the FIRE handling of the text
     * screens.
     */
    public final void onKeyReleased(int keyCode, int gameAction) {
        if (this.state == 5) {
            if (gameAction == Canvas.FIRE && !this.menuReady) {
                this.menuReady = true;
            } else {
                this.subScreen.keyReleased(keyCode, gameAction);
            }
        } else {
            switch (keyCode) {
                // Key codes -1 and -4 pause during play, freezing the clock at elapsedTime.
                case -4:
                case -1:
                    if (this.state == 0) {
                        this.state = 2;
                        this.elapsedTime = System.currentTimeMillis() - this.startTime;
                        GameMidlet.playLooped(this.sounds[4], 1);
                    }
                    break;
                // KEY_NUM0 with cheatsUnlocked[2] ends the level as completed.
                case 48:
                    if (GameScreen.cheatsUnlocked[2] && this.state == 0) {
                        this.started = true;
                        this.state = 1;
                    }
                    break;
                case Canvas.KEY_NUM1:
                    this.leftHeld = false;
                    this.upHeld = false;
                    break;
                case Canvas.KEY_NUM3:
                    this.rightHeld = false;
                    this.upHeld = false;
                    break;
                case Canvas.KEY_NUM7:
                    this.leftHeld = false;
                    this.downHeld = false;
                    break;
                case Canvas.KEY_NUM9:
                    this.rightHeld = false;
                    this.downHeld = false;
                    break;
                default:
                    switch (gameAction) {
                        case Canvas.UP:
                            this.upHeld = false;
                            break;
                        case Canvas.LEFT:
                            this.leftHeld = false;
                            break;
                        case Canvas.RIGHT:
                            this.rightHeld = false;
                            break;
                        case Canvas.DOWN:
                            this.downHeld = false;
                            break;
                        case Canvas.FIRE:
                            // The three FIRE tests run in sequence, and a state they set is not
                            // acted on by a later test in the same release: 7 becomes 10, and 9
                            // becomes 7, which needs another FIRE to start.
                            if (this.state == 7) {
                                this.state = 10;
                            }
                            if (this.state == 9) {
                                // Each retry costs a life; with none left the level ends with
                                // exitCode 7.
                                if (this.lives > 0) {
                                    this.lives--;
                                    this.textLines = null;
                                    this.state = 7;
                                } else {
                                    this.exitCode = 7;
                                }
                            }
                            if (this.state == 8) {
                                // Level 17 is the last and returns exitCode 8. Otherwise the next
                                // level starts loading, and a new maxLevel that is a boss level is
                                // moved one past it before saving: finishing level 2 saves 4.
                                if (levelNumber == 17) {
                                    this.exitCode = 8;
                                } else {
                                    this.bonusPoints = null;
                                    levelNumber++;
                                    if (levelNumber > maxLevel) {
                                        maxLevel = levelNumber;
                                        if (isBossLevel(maxLevel)) {
                                            maxLevel++;
                                        }
                                        GameMidlet.saveCounter(maxLevel);
                                    }
                                    this.textLines = null;
                                    this.textX = null;
                                    setupLevel();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
            }
        }
        // During play, KEY_STAR with cheatsUnlocked[0] resets the counter to 0, and KEY_POUND with
        // cheatsUnlocked[2] ends the level as completed.
        if (this.state == 0) {
            if (GameScreen.cheatsUnlocked[0] && keyCode == 42) {
                this.oxygen = 0;
            }
            if (GameScreen.cheatsUnlocked[2] && keyCode == 35) {
                this.started = true;
                this.state = 1;
            }
        }
    }

    /**
     * Repeats the static initializer's assignments so the tables, the door bits in tileFlags,
     * score and level counters are back at their start values without reloading the class.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("x");
        SOUND_PATHS = new String[]{"/hallelujah", "/openlock", "/pickup", "/snap", "/splash", "/damage", "/outofbreath"};
        normalDivisor = 5;
        bubbleSpawnX = new int[]{36, 28};
        bubbleSpawnXAlt = new int[]{21, 45};
        bobOffsets = new int[]{0, 2, 4, 5, 6, 6, 5, 4, 2, 0, -2, -4, -5, -6, -6, -5, -4, -2};
        diverHitBoxes = new byte[][]{{18, 18, 32, 22}, {13, 18, 32, 22}};
        itemHitBoxes = new byte[][]{{0, 0, 7, 15}, {8, 0, 15, 15}, {0, 8, 15, 15}, {0, 0, 15, 7}};
        labelX = new int[]{7, 27, 51, 71, 93, 115, 133, 152, 170, 19, 39, 56, 77, 113, 166};
        labelY = new int[]{11, 7, 13, 9, 12, 8, 13, 16, 12, 18, 14, 21, 19, 19, 22};
        wobbleTable = new int[]{1, 2, 2, 1, -1, -2, -2, -1};
        flickerOffsets = new byte[]{0, 0, 1, 0, 0, 0, 0, 1};
        waveBytes = GameMidlet.loadResourceBlock("/bytes.bin", 4);
        probeX = new byte[]{15, 20, 44, 49, 15, 20, 44, 49, 15, 15, 49, 49};
        probeY = new byte[]{20, 20, 20, 20, 41, 41, 41, 41, 25, 36, 25, 36};
        probeFlags = new byte[]{3, 2, 2, 6, 9, 8, 8, 12, 1, 1, 4, 4};
        tileFlags = new short[]{8, 0, 0, 0, 0, 0, 0, 0, 16, 32, 0, 0, 0, 0, 0, 9, 0, 0, 0, 5, 8, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 3, 3, 3, 3, 3, 3,
                336, 864, 4096, -31928, -31928, -31928, 328, -31928, -31928, -31928, 3, 3, 3, 3, 3, 3, 80, 608, 4096, -32184, -32184, -32184, 72, -32184, -32184, -32184, 5, 5, 5, 5, 5, 5,
                144, 672, 4096, -32120, -32120, -32120, 136, -32120, -32120, -32120, 5, 5, 5, 5, 5, 5, 400, 928, 4096, -31864, -31864, -31864, 392, -31864, -31864, -31864, 0, 0, 0, 0,
                2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 2048, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024, 1024, 1024, 2048, 1024,
                1024, 1024, 2048, 1024, 8192, 8192, 8192, 8192, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0, 16387, 16387, 16387, 0};
        // The classes are reinitialised before the game's screen exists again; the size it had
        // stays.
        if (GameMidlet.currentScreen != null) {
            screenWidth = GameMidlet.currentScreen.getWidth();
            screenHeight = GameMidlet.currentScreen.getHeight();
        }
        viewCols = (screenWidth / 16) + 2;
        viewRows = (screenHeight / 16) + 1;
        halfWidth = screenWidth / 2;
        halfHeight = screenHeight / 2;
        idleFrames = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 0, 1, 0, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1};
        octoHitBoxes = new byte[][]{{-10, -10, 5, 9}, {-6, -10, 9, 9}};
        fishHitBoxes = new byte[][]{{-9, -9, 5, 6}, {-4, -9, 10, 6}};
        sharedHitBoxes = new byte[][]{{-14, -20, 14, 8}, {-14, -20, 14, 8}};
        airPocketHitBoxes = new byte[][]{{0, 0, 17, 17}, {0, 0, 17, 17}};
        fastHitBoxes = new byte[][]{{-13, 4, 17, 17}, {-13, 4, 17, 17}};
        octoFrames = new byte[]{15, 15};
        fishFrames = new byte[]{14, 14};
        sharedFrames = new byte[]{16, 24};
        airPocketFrames = new byte[]{0, 0};
        pickupFlag = false;
        score = 0;
        levelNumber = 1;
        maxLevel = 1;
        swayTable = new byte[]{-2, -1, -4, -2, -5, -3, -5, -4, -4, -5, -2, -6, 0, -7, 2, -8, 4, -9, 5, -10, 5, -11, 4, -12, 2, -13, -2, -14, -4, -15, -5, -16, -5, -17, -4, -18, -2, -19, 0, -20, 0, -21, 0, -22, 0, -23, 0, -24, 0, -25};
    }

    /**
     * Zeroes the static level state and drops the map, leaving the constant tables alone.
     * Afterwards normalDivisor and levelNumber are 0, so staticClinitSuperClone has to run before
     * another level is set up or played.
     */
    public static void staticSuperCleaningRoutine() {
        normalDivisor = 0;
        levelTiles = null;
        levelWidth = 0;
        levelHeight = 0;
        pickupFlag = false;
        hitLeft = 0;
        hitTop = 0;
        hitRight = 0;
        hitBottom = 0;
        score = 0;
        levelNumber = 0;
        maxLevel = 0;
    }
}
