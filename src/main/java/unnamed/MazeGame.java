/*
 * Runs a side-scrolling platform game on a MIDP canvas with its own loop thread. run() loads a
 * stage from packed byte tables, then each pass of about 100 ms handles a key, checks for the end
 * of the stage, and calls updateGame, which walks, drops and jumps units, scrolls the camera,
 * repaints, and advances projectiles and death or teleport animations. Units are columns of the
 * actors table, with slot 0 the player, and projectiles are columns of effects; the map is a grid
 * of tile codes whose per-cell ground heights cellInfo turns into standing positions. Painting
 * reads the same tables and camera to draw the gradient background, tiles, units, projectiles,
 * snow, health pips, the pause menu and the stage-end overlay. While inLevel is set, painting and
 * key events go to a TitleScreen instead, and the loop reloads a level when that mode ends.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

/**
 * Serves both as the drawing canvas and, through run(), as the body of gameThread; the loop thread
 * writes the actor tables and flags that paint and the key callbacks read, with no synchronization
 * in this class.
 */
public class MazeGame extends BaseScreen implements Runnable {
    int screenHeight;
    int menuKeyCode;
    int screenWidth;
    int dataOffset;
    /**
     * Parsed from the "st" table in run(); row 2 holds the pause menu labels with the sound-off
     * label stored last, and row 3 holds the stage-end banner texts chosen by drawIntro.
     */
    static String[][] menuLabels;
    Image arrowImage;
    int bgEndBlue;
    boolean levelDone;
    boolean hasTargets;
    int bgStartBlue;
    boolean useBackBuffer;
    boolean outlineDiagonal;
    boolean outlineOn;
    int tileScale;
    boolean drawBackground;
    boolean showShadow;
    /**
     * Six rows per tile image index, filled once by loadHudData: rows 0 and 1 are the unsigned x
     * and y of the tile in its sheet, rows 2 and 3 its width and height (zero means no image), and
     * rows 4 and 5 the offsets drawTile adds when drawing.
     */
    byte[][] tileData;
    boolean running;
    int menuCount;
    int randomCounter;
    int menuSelection;
    boolean menuOpen;
    boolean needsRedraw;
    /**
     * Same six-row layout as tileData but for unit animation frames, indexed by (type - 1) *
     * framesPerUnit + frame; rows 4 and 5 are the offsets drawUnit applies.
     */
    byte[][] mapData;
    int labelWidth;
    Image bottomImage;
    int healPerTick;
    /**
     * Counts how many times the player has wrapped from the last stage back to stage 1; spawnUnit
     * lowers the player's starting health by healPerTick per cycle, and checkTimer grants victory
     * on the third wrap.
     */
    static byte stageCycles;
    int halfScreenTiles;
    boolean clampY;
    Image dummyImage;
    int colorBlue;
    int colorGreen;
    int colorRed;
    boolean exiting;
    boolean gameOver = false;
    boolean introDone = false;
    boolean introReady = false;
    int cursorStep;
    boolean firstFrame;
    int introTick;
    int introY;
    long lastTickMs;
    int lastHealth;
    Image topImage;
    int bgAvgBlue;
    int bgAvgGreen;
    int bgAvgRed;
    int lastCost;
    boolean victory;
    int viewHeight;
    /**
     * Recomputed by run() on every pass; while false, updateGame still repaints but moves no
     * units, projectiles or camera.
     */
    boolean inputReady;
    int bgEndGreen;
    static boolean debugMode;
    static boolean noShake;
    static boolean noSound;
    int bgStartGreen;
    byte[] hudData;
    /**
     * Set by KEYPRESSED for keys that must act once; run() handles the key and then clears this
     * flag.
     */
    boolean keyHeld;
    /**
     * Set for movement and fire keys, so run() handles them again on every pass until the key is
     * released.
     */
    boolean keyPending;
    int keyCode;
    /**
     * Divisor from camera position to background position, computed in loadLevel so that the
     * 200-pixel gradient column spans the whole world height.
     */
    int scaleFactor;
    int lethalLevel;
    /**
     * Kills per unit type, indexed by type minus one; reset by spawnUnits and summed into score by
     * checkTimer from index 1 up, so the player's own type is left out.
     */
    byte[] killCounts;
    int framesPerUnit;
    int unitTypes;
    int spriteOffset;
    /**
     * True once handleInput has seen the current key; KEYRELEASED uses it to decide whether a
     * release may clear keyCode at once.
     */
    boolean keyHandled;
    /**
     * Set when a key is released before it was handled, so processInput clears keyCode only after
     * acting on that key once.
     */
    boolean keyReleased;
    int unitCount;
    static byte startLives;
    int spawnCount;
    int spriteCount;
    int specialCount;
    byte unitKind;
    static int musicSong;
    int bossTile;
    int loadStep;
    int loadTotal;
    int colorBlue2;
    int colorGreen2;
    int colorRed2;
    int hudRectX;
    int hudRectY;
    int hudRectW;
    int hudRectH;
    int hudBarX;
    int hudBarY;
    int hudBarW;
    int hudBarH;
    static int memoryLimit;
    static int maxLevel;
    static int bufferSize;
    static boolean firstRun;
    /**
     * keyTileA/keyTileB and keyTileC/keyTileD are the two tile-code pairs that drawTiles swaps
     * while blinkState is on.
     */
    int keyTileA;
    int keyTileB;
    int keyTileC;
    int keyTileD;
    byte[] extraData;
    /**
     * Tile codes per [column][row]; a code minus 32 gives the index into tileImages and tileData,
     * and 0 marks an empty cell.
     */
    byte[][] mapTiles;
    /**
     * One column of five rows holding the gradient tile codes written by fillMap; drawTiles
     * repeats it across the whole screen width.
     */
    byte[][] mapBackground;
    /**
     * Ground height per [column][row] from the "pl" table; cellInfo treats zero or less as a cell
     * without ground, and a height h as ground h - 1 pixels below the cell's top.
     */
    byte[][] mapCosts;
    /**
     * The current stage's 534-byte record: bytes 0 and 1 are the largest column and row, byte 2
     * the snow density, bytes 3 to 8 the gradient start and end RGB, then unitCount triples of
     * column, row and type from dataOffset, then spawnCount stamp triples.
     */
    byte[] levelData;
    // actor table, one column per unit; row 0 holds the unit type (0 = free slot)
    int[][] actors;
    // projectile table, one column per projectile; row 0 holds the frame (0 = free slot)
    int[][] effects;
    /**
     * Five rows per snowflake (size, x, y, x speed, y speed), built lazily by drawSnow and set to
     * null whenever a stage starts, so it is rebuilt for the new density.
     */
    int[][] snowData;
    /**
     * Column and row of each specialTile cell in row-major scan order; teleportUnit moves a unit
     * to the entry after the one stored in its row 17.
     */
    int[][] specialPositions;
    /**
     * Jump table of (x step, y step, state) triples, built on the first advancePath call;
     * patternLength caches its length of 24.
     */
    int[] pathPattern;
    /**
     * While set, paint and the key callbacks are handed to titleScreen, and run() only drives its
     * runIntro.
     */
    static boolean inLevel;
    TitleScreen titleScreen;
    int unitTileId;
    int tileRangeHigh;
    int tileRangeLow;
    int tileSpecial;
    boolean debugAll;
    /**
     * Units farther than rangeX or rangeY pixels from the player are neither walked nor given
     * gravity, unless debugAll is set or, for gravity, they are in the air.
     */
    int rangeX;
    int rangeY;
    byte[] stampData;
    int patternLength;
    private Random random;
    int firstSpriteTile;
    int specialTile;
    static String titleCode;
    static boolean firstLoad;
    int unitSlots;
    /**
     * Tile images indexed by tile code minus 32; null entries draw nothing because drawTile
     * catches the failed draw.
     */
    Image[] tileImages;
    int stampWidth;
    int stampHeight;
    static Player music;
    final int keyFireCode;
    static int score;
    int hudMargin;
    int tileNumberOffset;
    int effectSlots;
    boolean debugFlag;
    int hudHeight;
    boolean hasHud;
    boolean hudOnTop;
    int bgEndRed;
    boolean reloadFlag;
    boolean redrawAll;
    boolean showHudRect;
    boolean drawDirty;
    boolean fadeFlag;
    int bgStartRed;
    Graphics bufferGraphics;
    final int cellBase;
    boolean loadFlag;
    boolean debugPause;
    Image bufferImage;
    /**
     * Marks the tile indices the current level needs, so loadSprites cuts only those images; it
     * exists only between markBlockedTiles and the end of loadSprites.
     */
    boolean[] tileBlocked;
    /**
     * Last event code set through setStatus in this class: 0 fire, 1 teleport, 2 contact damage, 3
     * stage cleared, 4 stage lost, 5 player killed, 6 enemy killed.
     */
    static int statusCode;
    boolean pauseFlag;
    int tileHeight40;
    int yOffset;
    int tileWidth20;
    int halfTileWidth;
    int digitTileBase;
    final int cellSize;
    final int halfCell;
    final int tileIndexBase;
    final int stepSize;
    final int moveUnitSize;
    boolean bufferDirty;
    long lastShakeMs;
    boolean musicOn;
    boolean needsInit;
    Thread gameThread;
    long introStartMs;
    boolean blinkPhase;
    /**
     * Per unit type, true when the level places at least one unit of that type; loadUnitImages
     * skips the sheets of the rest.
     */
    boolean[] tileDrawable;
    /**
     * Unit frames: the first unitTypes * framesPerUnit entries face right and the same count after
     * them are mirrored, so adding spriteOffset selects the left-facing image.
     */
    Image[] unitImages;
    boolean pendingLoad;
    long lastUpdateMs;
    int maxHealthStage;
    int moveStep;
    boolean blinkState;
    boolean hasUnitsFlag = false;
    long lastBlinkMs;
    int scrollAmount;
    int tileColsPlus1;
    int tileCols;
    int screenCols;
    int screenColsBase;
    int mapMaxX;
    int bgMaxX;
    int worldWidth;
    int cameraX;
    int cameraTileX;
    int tileRowsPlus1;
    int tileRows;
    int topOffset;
    int screenRows;
    int screenRowsBase;
    int bgMaxY;
    int mapMaxY;
    int worldHeight;
    int maxCameraX;
    int maxCameraY;
    int hudY;
    int cameraY;
    int cameraTileY;
    final int labelPad;
    boolean useTileCamera;
    /**
     * Set after contact damage; until attackNearby clears it 1700 ms later, non-stomp contact is
     * ignored and drawUnit makes the player flicker.
     */
    boolean shakeActive;

    static {
        // Static defaults; staticClinitSuperClone repeats exactly these assignments.
        CalraRel.classLoaded("w");
        firstLoad = true;
        bufferSize = 2048;
        memoryLimit = 1536;
        titleCode = "TR";
        startLives = 3;
        musicSong = 7;
        debugMode = false;
        noShake = false;
        noSound = false;
        stageCycles = 0;
        score = 0;
        maxLevel = 9;
        firstRun = true;
        inLevel = false;
        statusCode = -1;
    }

    /**
     * Fixes the 20-pixel map cell, the 20 by 40 background tile and the table sizes; the
     * screen-dependent counts set here are provisional, since loadLevel recomputes them once the
     * HUD height is known.
     */
    public MazeGame() {
        victory = false;
        colorRed = 0;
        colorGreen = 93;
        colorBlue = 175;
        tileIndexBase = 32;
        labelPad = 5;
        exiting = false;
        mapMaxX = 10;
        mapMaxY = 10;
        worldWidth = 0;
        worldHeight = 0;
        bgMaxX = mapMaxX;
        bgMaxY = mapMaxY;
        menuOpen = false;
        showShadow = false;
        outlineDiagonal = true;
        outlineOn = true;
        debugPause = false;
        hasHud = false;
        drawDirty = true;
        hudY = 0;
        topOffset = 0;
        hudOnTop = true;
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        hudHeight = 20;
        stepSize = 20;
        cellSize = 20;
        moveUnitSize = 10;
        halfCell = 10;
        // A 176-pixel-wide screen gives 8 whole cells and a screenCols of 9, so one partly visible
        // column is always drawn.
        screenColsBase = screenWidth / 20;
        screenRowsBase = viewHeight / 20;
        screenCols = screenColsBase + 1;
        screenRows = screenRowsBase + 1;
        cameraX = 0;
        cameraY = 0;
        cameraTileX = cameraX;
        cameraTileY = cameraY;
        maxCameraX = worldWidth;
        maxCameraY = worldHeight;
        pauseFlag = false;
        tileWidth20 = 20;
        tileHeight40 = 40;
        halfTileWidth = tileWidth20 / 2;
        yOffset = tileHeight40 / 2;
        tileCols = screenWidth / tileWidth20;
        tileRows = viewHeight / tileHeight40;
        tileColsPlus1 = tileCols + 1;
        tileRowsPlus1 = tileRows + 1;
        useTileCamera = true;
        drawBackground = false;
        bgAvgRed = 0;
        bgAvgGreen = 100;
        bgAvgBlue = 255;
        unitSlots = 30;
        // 23 attribute rows by unit slot: 0 type, 1 and 2 x and y of the 20-pixel box, 3 jump
        // step, 4 facing (above 0 is left), 5 animation state, 6 and 7 last x and y steps, 8 and 9
        // position seen last frame, 10 and 11 size, 12 health, 13 and 14 speeds, 15 timer, 16
        // spring or teleport mode, 17 teleport index, 18 frames on screen, 19 grounded, 20 and 21
        // cell, 22 tile probed.
        actors = new int[23][unitSlots + 1];
        effectSlots = 7;
        // Rows: 0 image index plus one (0 is a free slot), 1 and 2 position, 3 and 4 speed, 5 and
        // 6 size.
        effects = new int[7][effectSlots + 1];
        random = new Random();
        loadStep = 0;
        loadTotal = 100;
        lastCost = -1;
        unitTypes = 5;
        framesPerUnit = 15;
        killCounts = new byte[unitTypes];
        // 75 with the values above: the distance from a unit frame to its mirrored copy in
        // unitImages.
        spriteOffset = unitTypes * framesPerUnit;
        firstSpriteTile = 78;
        // 86 tile images: the tiles before firstSpriteTile, five gradient tiles, then three more
        // cut from /wp.png.
        spriteCount = firstSpriteTile + 5 + 2 + 1;
        bossTile = 41;
        specialTile = 56;
        specialCount = 0;
        blinkPhase = false;
        blinkState = false;
        lastBlinkMs = 0L;
        keyTileA = 40;
        keyTileB = 44;
        keyTileC = 41;
        keyTileD = 43;
        unitTileId = 50;
        tileRangeLow = 82;
        tileRangeHigh = 84;
        tileSpecial = 69;
        useBackBuffer = false;
        bufferDirty = true;
        lastHealth = -1;
        lastTickMs = 0L;
        menuSelection = 0;
        menuCount = 5;
        labelWidth = 0;
        needsRedraw = true;
        introStartMs = 0L;
        introTick = 0;
        introY = 0;
        tileScale = 2;
        cursorStep = 1;
        firstFrame = true;
        needsInit = true;
        showHudRect = false;
        redrawAll = false;
        clampY = true;
        lastUpdateMs = 0L;
        fadeFlag = true;
        musicOn = true;
        inputReady = false;
        running = false;
        stampWidth = 5;
        stampHeight = 3;
        unitKind = 82;
        spawnCount = 200;
        dataOffset = 9;
        unitCount = 30;
        bgStartRed = 0;
        bgStartGreen = 255;
        bgStartBlue = 0;
        bgEndRed = 255;
        bgEndGreen = 0;
        bgEndBlue = 0;
        scaleFactor = 1;
        hasTargets = true;
        levelDone = false;
        digitTileBase = 48;
        keyFireCode = 57;
        maxHealthStage = 7;
        lethalLevel = 10;
        tileNumberOffset = 13;
        cellBase = 40;
        rangeX = 277;
        rangeY = 277;
        debugAll = false;
        lastShakeMs = 0L;
        shakeActive = false;
        healPerTick = 40;
        moveStep = 10;
        hudMargin = 20;
        scrollAmount = 2;
        // Half the screen width in cells, added to the horizontal step budget of scrollView.
        halfScreenTiles = screenWidth / 2 / 20;
        menuKeyCode = 35;
        keyPending = false;
        keyHeld = false;
        keyCode = 0;
        keyHandled = true;
        keyReleased = false;
        pendingLoad = false;
        reloadFlag = false;
        debugFlag = false;
        loadFlag = true;
        randomCounter = 0;
        // The canvas size is read again after the fonts load and shared with TitleScreen through
        // its static fields.
        TitleScreen.loadFonts();
        screenWidth = getWidth();
        screenHeight = getHeight();
        viewHeight = screenHeight;
        TitleScreen.screenWidth = screenWidth;
        TitleScreen.screenHeight = screenHeight;
        // Created here but started only by startGame, with run() as its body.
        gameThread = new Thread(this);
    }

    /**
     * One frame of play: player and enemy movement and camera steps run before the repaint, so the
     * drawing shows this frame's positions, then projectiles, jumps and death animations advance
     * for the next one. The frame is padded to 99 ms, so 30 ms of work is followed by a 69 ms
     * sleep.
     */
    private final void updateGame() {
        long startMs = System.currentTimeMillis();
        try {
            // Lowers the vertical draw offset of tile index 25 by two pixels per frame while it is
            // positive; any exception here is ignored.
            if (tileData[5][25] > 0) {
                tileData[5][25] -= 2;
            }
        } catch (Exception e) {}
        if (inputReady) {
            markNearbyTiles();
            updateAi();
            checkScroll();
            clampCamera();
            updateEnemies();
            updateUnits();
        }
        // The low bound is applied first and the high bound second, so when the world is smaller
        // than the view the negative maximum wins.
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX > maxCameraX) {
            cameraX = maxCameraX;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        // clampY is cleared once the player has fallen out of the world, letting the camera follow
        // below the map.
        if (clampY && cameraY > maxCameraY) {
            cameraY = maxCameraY;
        }
        // The background uses a camera scaled down by scaleFactor, so it scrolls more slowly than
        // the map; with scaleFactor 3, a camera y of 300 shows background y 100.
        if (useTileCamera) {
            cameraTileX = cameraX / scaleFactor;
            cameraTileY = cameraY / scaleFactor;
        }
        // serviceRepaints blocks until paint has run, so the updates below never overlap a paint
        // that reads the same tables.
        repaint();
        serviceRepaints();
        updateBlink();
        blinkPhase = !blinkPhase;
        if (inputReady) {
            // Projectiles marked on the previous frame are freed first, then the rest move and may
            // hit, so a marked projectile is drawn once more by the repaint above before it goes.
            resetEffectTimers();
            updateProjectiles();
            advanceAll();
            updateCombat();
        }
        long elapsed = System.currentTimeMillis() - startMs;
        long frameMs = 99L;
        if (elapsed < frameMs) {
            try {
                Thread.sleep(frameMs - elapsed);
            } catch (Exception e) {}
        }
    }

    /**
     * Reads a byte as 0 to 255: -56 becomes 200.
     */
    static final int toUnsigned(byte b) {
        int i = b;
        if (b < 0) {
            i = 256 + b;
        }
        return i;
    }

    /**
     * Deterministic for a given stage, since only the counter varies the input of
     * computeRandomByte.
     */
    final byte nextRandomByte() {
        randomCounter++;
        return computeRandomByte(randomCounter, 1);
    }

    /**
     * Steps the camera 2 pixels at a time until the player sits within 3 pixels of a target point
     * or the step budget runs out. Horizontally the target is a quarter of the screen in from the
     * side the player faces away from: on a 176-pixel screen x 44 when facing right and 176 - 44 -
     * 20 = 112 when facing left, leaving room ahead.
     */
    private final void scrollView(boolean alignX, boolean alignY) {
        int tolerance = scrollAmount + 1;
        int targetX = screenWidth / 4;
        if (actors[4][0] > 0) {
            targetX = screenWidth - targetX - 20;
        }
        int offsetX = actors[1][0] - cameraX;
        // The budget grows with the player's speed: a speed of 6 on a 176-pixel screen allows 6 /
        // 2 + 1 + 4 = 8 steps, 16 pixels per call.
        int maxStepsX = actors[13][0] / scrollAmount + 1 + halfScreenTiles;
        int stepsX = 0;
        for (; (Math.abs(offsetX - targetX) > tolerance) & (stepsX < maxStepsX); offsetX = actors[1][0] - cameraX, stepsX++) {
            if (offsetX < targetX) {
                scrollLeft();
            } else {
                scrollRight();
            }
        }
        // Normally the player is kept a quarter of the view above the bottom; holding key 56
        // (down) moves the target to a quarter from the top so more of what lies below shows, at
        // most 4 pixels per call.
        int targetY = viewHeight - viewHeight / 4 - 20;
        if (keyCode == 56) {
            targetY = viewHeight / 4;
        }
        int offsetY = actors[2][0] - cameraY;
        int maxStepsY = 2;
        int stepsY = 0;
        for (; (Math.abs(offsetY - targetY) > tolerance) & (stepsY < maxStepsY); offsetY = actors[2][0] - cameraY, stepsY++) {
            if (offsetY < targetY) {
                scrollUp();
            } else {
                scrollDown();
            }
        }
    }

    /**
     * Re-centres the view only when the player has not moved on at least one axis since the last
     * frame (rows 8 and 9 hold that position), or when row 8 was set to -1 by the down or fire
     * key.
     */
    private final void checkScroll() {
        boolean flag = actors[1][0] == actors[8][0];
        boolean flag1 = actors[2][0] == actors[9][0];
        if (actors[8][0] == -1) {
            flag = true;
        }
        if (flag || flag1) {
            scrollView(flag, flag1);
        }
    }

    /**
     * Draws the pause menu box centred in the view with the selected item highlighted; the widest
     * label is measured once and cached in labelWidth.
     */
    private final void drawMenu(Graphics g) {
        int labelCount = menuLabels[2].length;
        if (labelWidth <= 0) {
            for (int i = 0; i < labelCount; i++) {
                int width = TitleScreen.textRenderer.stringWidth(menuLabels[2][i]);
                if (width > labelWidth) {
                    labelWidth = width;
                }
            }
        }
        int lineHeight = TitleScreen.textRenderer.getLineHeight() + 3;
        int boxHeight = lineHeight * menuCount;
        int boxWidth = labelWidth;
        int boxX = (screenWidth - boxWidth) / 2;
        // If the items do not fit the view height, the line gap drops from 3 to 2 pixels.
        if (boxHeight >= viewHeight) {
            lineHeight = TitleScreen.textRenderer.getLineHeight() + 2;
            boxHeight = lineHeight * menuCount;
        }
        int textY = topOffset + (viewHeight - boxHeight) / 2;
        g.setFont(TitleScreen.uiFont);
        g.setClip(0, topOffset, screenWidth, viewHeight);
        int oldColor = g.getColor();
        // The black hatch over the frozen scene is drawn only on the first paint after drawWorld
        // set needsRedraw, so repeated repaints do not darken it further; span is the larger
        // screen side so every diagonal reaches across.
        if (needsRedraw & outlineOn) {
            g.setColor(0);
            int span = screenWidth;
            if (span < screenHeight) {
                span = screenHeight;
            }
            for (int x = 0; x < screenWidth; x += 2) {
                g.drawLine(x, 0, x + span, span);
            }
            for (int y = 0; y < screenHeight; y += 2) {
                g.drawLine(0, y, span, y + span);
            }
        }
        int pad = 7;
        g.setColor(0, 93, 175);
        g.fillRect(boxX - pad, textY - pad, boxWidth + pad + pad, boxHeight + pad + pad);
        g.setColor(0);
        g.drawRect(boxX - pad, textY - pad, boxWidth + pad + pad - 1, boxHeight + pad + pad - 1);
        if (arrowImage != null) {
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the arrow image is shifted half its
            // width past the right edge at the bottom of the view.
            g.drawImage(arrowImage, screenWidth - (arrowImage.getWidth() >> 1),
                    topOffset + viewHeight - arrowImage.getHeight(), 20);
        }
        for (int item = 0; item < menuCount; item++) {
            int labelIndex = item;
            String suffix = "";
            // the sound item shows the "off" label kept last in the table
            if ((item == 1) & !GameData.soundOn) {
                labelIndex = labelCount - 1;
            }
            g.setColor(0);
            String label = new StringBuffer().append(menuLabels[2][labelIndex]).append(suffix).toString();
            // With showShadow the label is first drawn in black at the neighbouring offsets, four
            // of them while outlineDiagonal skips the corners, which gives an outline.
            if (needsRedraw & showShadow) {
                for (int dy = -1; dy <= 1; dy++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (!((dx == 0) & (dy == 0)) && !(outlineDiagonal & dx != 0 & dy != 0)) {
                            TitleScreen.textRenderer.drawString(g, label, boxX + dx, textY + dy, 20);
                        }
                    }
                }
            }
            // The highlight bar spans the box interior on the current line.
            if (item == menuSelection) {
                g.setColor(0, 34, 69);
                g.fillRect(boxX - pad + 1, textY - 1, boxWidth + pad + pad - 2, lineHeight - 1);
            }
            TitleScreen.textRenderer.drawString(g, label, boxX, textY, 20);
            textY += lineHeight;
        }
        g.setColor(oldColor);
        needsRedraw = false;
    }

    /**
     * Reads the tile table once: the "cc" data is stored tile by tile, six bytes each, for
     * spriteCount + 2 = 88 tiles, so it must hold at least 528 bytes.
     */
    private final void loadHudData() {
        if (tileData != null) {
            return;
        }
        byte[] data = GameData.instance.loadBytes("cc", bufferSize);
        int count = spriteCount + 2;
        tileData = new byte[6][count + 2];
        int pos = 0;
        for (int i = 0; i < count; i++) {
            for (int row = 0; row < 6; row++) {
                tileData[row][i] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Reads unit frame data once, six bytes per frame for 75 frames (450 bytes) from "cu", in the
     * same tile-by-tile order as loadHudData.
     */
    private final void loadTileData() {
        if (mapData != null) {
            return;
        }
        int count = unitTypes * framesPerUnit;
        mapData = new byte[6][count];
        byte[] data = GameData.instance.loadBytes("cu", bufferSize);
        int pos = 0;
        for (int i = 0; i < count; i++) {
            for (int row = 0; row < 6; row++) {
                mapData[row][i] = data[pos];
                pos++;
            }
        }
    }

    /**
     * Sets loadTotal to the number of animateFade calls the coming image loads will make, so the
     * progress bar ends at its right edge: 86 + 75 = 161 when both image sets are missing.
     */
    private final void resetLoadState() {
        loadStep = 0;
        loadTotal = 0;
        if (tileImages == null) {
            loadTotal += spriteCount;
        }
        if (unitImages == null) {
            loadTotal += unitTypes * framesPerUnit;
        }
    }

    /**
     * Cuts each tile image out of its sheet using tileData. Indices below bossTile come from
     * /l1.png, from bossTile up from /l2.png and from firstSpriteTile up from /wp.png, each switch
     * holding for all later indices. A tile with zero size, one not marked in tileBlocked, index
     * 0, or one whose cut fails stays null, and every index advances the progress bar.
     */
    private final void loadSprites() {
        loadHudData();
        if (tileImages != null) {
            return;
        }
        int count = spriteCount;
        int gradientStart = firstSpriteTile;
        Image image = null;
        tileImages = new Image[count];
        try {
            image = CalraRel.createImage("/l1.png", "w");
        } catch (Exception e) {}
        for (int i = 0; i < count; i++) {
            try {
                int x = toUnsigned(tileData[0][i]);
                int y = toUnsigned(tileData[1][i]);
                byte width = tileData[2][i];
                byte height = tileData[3][i];
                if (i == bossTile) {
                    image = null;
                    image = CalraRel.createImage("/l2.png", "w");
                }
                if (i == gradientStart) {
                    image = null;
                    image = CalraRel.createImage("/wp.png", "w");
                }
                if ((width > 0) & (height > 0)) {
                    // Transform 0 copies the region unchanged.
                    tileImages[i] = Image.createImage(image, x, y, width, height, 0);
                } else {
                    tileImages[i] = null;
                }
                if (tileBlocked != null && !tileBlocked[i]) {
                    tileImages[i] = null;
                }
                if (i == 0) {
                    tileImages[i] = null;
                }
            } catch (Exception e) {
                tileImages[i] = null;
            }
            animateFade();
        }
        image = null;
    }

    /**
     * Marks every tile index used by the map or background; codes below 32 give a negative index
     * whose exception is caught, so empty cells are skipped.
     */
    private final void markBlockedTiles() {
        int count = spriteCount;
        tileBlocked = new boolean[count];
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                int index = mapTiles[col][row] - 32;
                try {
                    tileBlocked[index] = true;
                } catch (Exception e) {}
            }
        }
        for (int row = 0; row <= bgMaxY; row++) {
            for (int col = 0; col <= bgMaxX; col++) {
                int index = mapBackground[col][row] - 32;
                try {
                    tileBlocked[index] = true;
                } catch (Exception e) {}
            }
        }
        int used = 0;
        for (int i = 0; i < count; i++) {
            if (tileBlocked[i]) {
                used++;
            }
        }
        // A blinking tile needs its alternate image too, since drawTiles swaps keyTileA for
        // keyTileB and keyTileC for keyTileD.
        if (tileBlocked[keyTileA - 32]) {
            tileBlocked[keyTileB - 32] = true;
        }
        if (tileBlocked[keyTileC - 32]) {
            tileBlocked[keyTileD - 32] = true;
        }
        // Indices from firstSpriteTile up are always kept: the gradient tiles and the frame and
        // fill tiles 83 and 84 used by drawLives and drawIntro.
        for (int i = 0; i < spriteCount - firstSpriteTile; i++) {
            tileBlocked[i + firstSpriteTile] = true;
        }
    }

    /**
     * Replaces the five /wp.png tiles with generated 20 by 40 images whose lines run linearly from
     * the start to the end gradient colour over 200 lines; without the tile camera those tiles are
     * dropped and drawWorld fills a flat average colour instead.
     */
    private final void buildGradientImages() {
        if (!useTileCamera) {
            for (int i = 0; i < 5; i++) {
                tileImages[i + firstSpriteTile] = null;
            }
            return;
        }
        Graphics g = null;
        int current = -1;
        int line = 0;
        int totalLines = 5 * tileHeight40;
        for (int i = 0; i < totalLines; i++) {
            try {
                // Line i belongs to tile i / 40; a new image and Graphics are created when that
                // index changes, and line restarts at 0.
                int index = i / tileHeight40 + firstSpriteTile;
                if (index != current) {
                    tileImages[index] = Image.createImage(tileWidth20, tileHeight40);
                    g = tileImages[index].getGraphics();
                    line = 0;
                    current = index;
                }
                g.setColor(bgStartRed + (bgEndRed - bgStartRed) * i / totalLines,
                        bgStartGreen + (bgEndGreen - bgStartGreen) * i / totalLines,
                        bgStartBlue + (bgEndBlue - bgStartBlue) * i / totalLines);
                g.drawLine(0, line, tileWidth20, line);
            } catch (Exception e) {}
            line++;
        }
    }

    /**
     * Counts specialTile cells, then a second pass records their positions in the same scan order.
     * Any goal tile (codes 71 or 72) clears hasTargets, so checkTimer no longer ends the stage
     * when all enemies are gone and the goal must be reached instead. Returns early when already
     * counted, so loadLevel resets the count first.
     */
    private final void countSpecialTiles() {
        if (specialCount > 0) {
            return;
        }
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                byte tile = mapTiles[col][row];
                if (tile == specialTile) {
                    specialCount++;
                }
                if ((tile == 71) | (tile == 72)) {
                    hasTargets = false;
                }
            }
        }
        if (specialCount <= 0) {
            return;
        }
        specialPositions = new int[2][specialCount];
        int k = 0;
        for (int row = 0; row <= mapMaxY; row++) {
            for (int col = 0; col <= mapMaxX; col++) {
                if (mapTiles[col][row] == specialTile) {
                    specialPositions[0][k] = col;
                    specialPositions[1][k] = row;
                    k++;
                }
            }
        }
    }

    /**
     * Cuts unit frames from /u<n>.png for sheets 0 to typeCount - 1, sheet n serving unit type n +
     * 1, and stores a mirrored copy (transform 2, TRANS_MIRROR in MIDP) spriteOffset entries
     * later. typeCount 1, used by enterMenu, loads only the first sheet and skips the progress
     * bar; frames of types the level does not use stay null.
     */
    private final void loadUnitImages(int typeCount) {
        loadTileData();
        if (unitImages != null) {
            return;
        }
        int frameCount = unitTypes * framesPerUnit;
        unitImages = new Image[frameCount * 2];
        for (int type = 0; type < typeCount; type++) {
            Image image = null;
            boolean needed = true;
            if (tileDrawable != null && !tileDrawable[type]) {
                needed = false;
            }
            if (needed) {
                try {
                    image = CalraRel.createImage(new StringBuffer().append("/u").append(type).append(".png").toString(),
                            "w");
                } catch (Exception e) {}
            }
            for (int frame = 0; frame < framesPerUnit; frame++) {
                int index = type * framesPerUnit + frame;
                try {
                    int x = toUnsigned(mapData[0][index]);
                    int y = toUnsigned(mapData[1][index]);
                    byte width = mapData[2][index];
                    byte height = mapData[3][index];
                    if ((width > 0) & (height > 0) & (image != null)) {
                        unitImages[index] = Image.createImage(image, x, y, width, height, 0);
                        // mirrored copy stored after the normal frames
                        unitImages[index + frameCount] = Image.createImage(image, x, y, width, height, 2);
                    } else {
                        unitImages[index] = null;
                    }
                    if (tileDrawable != null && !tileDrawable[type]) {
                        unitImages[index] = null;
                    }
                } catch (Exception e) {
                    unitImages[index] = null;
                }
                if (typeCount > 1) {
                    animateFade();
                }
            }
        }
    }

    /**
     * Reads the third byte of each unit triple to mark which unit types appear; a type 3 unit also
     * needs the type 2 frames. Any read error stops the scan, keeping the flags found so far.
     */
    private final void loadTileFlags() {
        tileDrawable = new boolean[unitTypes];
        int pos = dataOffset;
        try {
            for (int i = 0; i < unitCount; i++) {
                pos++;
                pos++;
                byte type = levelData[pos];
                pos++;
                if (type > 0) {
                    tileDrawable[type - 1] = true;
                }
            }
            if (tileDrawable[2]) {
                tileDrawable[1] = true;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Limits the rest of this paint to the play area beside the HUD strip.
     */
    private final void clipScreen(Graphics g) {
        if (firstFrame) {
            firstFrame = false;
        }
        g.setClip(0, topOffset, screenWidth, viewHeight);
    }

    /**
     * Stage-end overlay drawn while gameOver. The first call uses the 1x1 dummyImage as a
     * done-once marker and reuses actor slots 1 and up as particles with random positions and
     * speeds, since play has stopped. Then nine frames of vertical black lines, shifted one pixel
     * per frame, wipe the scene; afterwards introDone is set and the time is recorded for run().
     */
    private final void drawIntro(Graphics g) {
        g.setClip(0, topOffset, screenWidth, viewHeight);
        try {
            if (dummyImage == null) {
                dummyImage = Image.createImage(1, 1);
                introY = topOffset + 3;
                introTick = 0;
                if (!victory) {
                    redrawAll = false;
                }
                for (int i = 1; i < actors[0].length; i++) {
                    actors[1][i] = Math.abs(random.nextInt() % screenWidth);
                    actors[2][i] = Math.abs(random.nextInt() % viewHeight);
                    // x speed between -5 and 4, y speed from 2 to 11 pixels per frame.
                    actors[13][i] = random.nextInt() % 10 >> 1;
                    actors[14][i] = 2 + Math.abs(random.nextInt() % 10);
                }
            }
            boolean showLabel = true;
            if (hasUnitsFlag & !victory) {
                showLabel = false;
            }
            // dummyImage is one pixel wide, so this is about half the screen width.
            int centerX = (screenWidth - dummyImage.getWidth()) >> 1;
            if (!introDone) {
                g.setColor(0);
                int spacing = 8;
                if (!victory) {
                    for (int x = 0; x < screenWidth; x += spacing) {
                        g.drawLine(x + introTick, 0, x + introTick, screenHeight);
                    }
                }
                introTick++;
                if (introTick > spacing) {
                    introStartMs = System.currentTimeMillis();
                    introDone = true;
                    redrawAll = true;
                }
            }
            // On victory, slots 1 to 19 drift as tile 84 images and wrap around the view edges.
            if (victory) {
                for (int i = 1; i < 20; i++) {
                    if (!((actors[13][i] == 0) & (actors[14][i] == 0))) {
                        try {
                            g.drawImage(tileImages[84], actors[1][i], actors[2][i] + topOffset, Graphics.HCENTER | Graphics.VCENTER);
                        } catch (Exception e) {}
                        actors[1][i] += actors[13][i];
                        actors[2][i] += actors[14][i];
                        if (actors[2][i] < 0) {
                            actors[2][i] += viewHeight;
                        }
                        if (actors[2][i] > viewHeight) {
                            actors[2][i] -= viewHeight;
                        }
                        if (actors[1][i] < 0) {
                            actors[1][i] += screenWidth;
                        }
                        if (actors[1][i] > screenWidth) {
                            actors[1][i] -= screenWidth;
                        }
                    }
                }
            }
            // Label 0 of row 3 when the player was lost and label 2 on victory; a plain stage
            // clear shows no label.
            if (showLabel) {
                int labelIndex = 0;
                if (hasUnitsFlag) {
                    labelIndex = 1;
                    if (victory) {
                        labelIndex++;
                    }
                }
                String label = menuLabels[3][labelIndex];
                int boxHeight = TitleScreen.textRenderer.getLineHeight() + 5;
                int boxWidth = 4 + TitleScreen.textRenderer.stringWidth(label);
                int boxX = centerX - (boxWidth >> 1);
                g.setColor(colorRed, colorGreen, colorBlue);
                g.fillRect(boxX, introY, boxWidth, boxHeight);
                g.setColor(0);
                g.setFont(TitleScreen.uiFont);
                TitleScreen.textRenderer.drawString(g, label, boxX + 2, introY + 2, 20);
            }
        } catch (Exception e) {}
    }

    /**
     * Shuts the game down: exiting stops the loop and paint, GameThread.running is cleared before
     * the wait below, music stops, state is saved when loadFlag is set, and all tables and images
     * are dropped, so the instance cannot play again.
     */
    private final void releaseResources() {
        exiting = true;
        GameThread.running = false;
        // Busy-waits while GameThread reports running.
        while (GameThread.running) {}
        stopMusic();
        music = null;
        running = false;
        if (loadFlag) {
            stopSound();
        }
        dummyImage = null;
        extraData = null;
        hudData = null;
        tileBlocked = null;
        tileDrawable = null;
        levelData = null;
        stampData = null;
        actors = null;
        effects = null;
        tileImages = null;
        unitImages = null;
        killCounts = null;
        mapCosts = null;
        mapTiles = null;
        mapBackground = null;
        specialPositions = null;
        bufferImage = null;
        bufferGraphics = null;
        topImage = null;
        random = null;
    }

    /**
     * Drops the unit frames and the title screen and leaves title mode, so the next enterMenu
     * builds a new TitleScreen.
     */
    final void resetLevelImages() {
        unitImages = null;
        inLevel = false;
        titleScreen = null;
    }

    /**
     * Shows this canvas and starts the loop thread; if title mode is already on, the title screen
     * is opened first with loadFlag cleared so enterMenu does not save. A Thread can be started
     * only once, so a second call throws.
     */
    final void startGame() {
        FakeDisplay.getDisplay(MainMidlet.midlet).setCurrent(this);
        if (inLevel) {
            loadFlag = false;
            enterMenu();
            loadFlag = true;
        }
        running = true;
        gameThread.start();
    }

    public void hideNotify() {
        super.hideNotify();
    }

    /**
     * Inverse of toUnsigned for 0 to 255: 200 becomes -56.
     */
    static final byte toSignedByte(int i) {
        int i1 = i;
        if (i > 127) {
            i1 = i - 256;
        }
        return (byte) i1;
    }

    /**
     * Key events go to the title screen in title mode. Otherwise device codes are mapped onto the
     * numeric-key codes the game uses: -59 to 50 (up), -60 to 56 (down), -61 to 52 (left), -62 to
     * 54 (right), -1 and -26 to 53 (fire), and -4 to the menu key.
     */
    public final void KEYPRESSED(int key) {
        if (inLevel) {
            titleScreen.handleKeyPress(key);
            return;
        }
        if (key == -59) {
            key = 50;
        }
        if (key == -60) {
            key = 56;
        }
        if (key == -61) {
            key = 52;
        }
        if (key == -62) {
            key = 54;
        }
        if ((key == -1) | (key == -26)) {
            key = 53;
        }
        if (key == -4) {
            key = menuKeyCode;
        }
        // & binds tighter than |, so fire while input is frozen, 42, the menu key, 48, and every
        // key while the menu is open act once; other keys repeat on each loop pass until released.
        if (key == 53 & !inputReady | key == 42 | key == menuKeyCode | key == 48 | menuOpen) {
            keyHeld = true;
            keyPending = false;
        } else {
            keyPending = true;
            keyHeld = false;
        }
        keyHandled = false;
        keyCode = key;
    }

    /**
     * A key already handled is cleared at once; one released before the loop saw it is kept so it
     * still acts once.
     */
    public final void KEYRELEASED(int key) {
        if (inLevel) {
            titleScreen.handleKeyRelease(key);
            return;
        }
        if (keyHandled) {
            keyCode = 0;
        } else {
            keyReleased = true;
        }
    }

    /**
     * Runs the pause menu: 50 and 56 move the selection with wrap-around and 53 picks the item.
     * Item 0 resumes, 1 toggles sound, 2 resets levelIndex, saves and respawns the stage without
     * reloading saved state, 3 saves settings and returns to the title screen, and 4 saves and
     * exits.
     */
    private final void handleMenuInput() {
        // Freezes play for this frame so a menu keypress does not also move the player.
        inputReady = false;
        switch (keyCode) {
            case 50:
                menuSelection--;
                if (menuSelection < 0) {
                    menuSelection = menuCount - 1;
                }
                break;
            case 53:
                loadFlag = true;
                switch (menuSelection) {
                    case 0:
                        menuOpen = false;
                        break;
                    case 1:
                        GameData.soundOn = !GameData.soundOn;
                        if (!GameData.soundOn) {
                            stopMusic();
                        }
                        break;
                    case 2:
                        GameData.levelIndex = 0;
                        stopSound();
                        restartLevel(true, false);
                        menuOpen = false;
                        break;
                    case 3:
                        resetSettings();
                        debugFlag = false;
                        reloadFlag = false;
                        enterMenu();
                        // Leaves before redrawAll is set, since the title screen paints from now
                        // on.
                        return;
                    case 4:
                        resetSettings();
                        debugFlag = true;
                        releaseResources();
                        MainMidlet.exitGame();
                        return;
                    default:
                        break;
                }
                redrawAll = true;
                break;
            case 56:
                menuSelection++;
                if (menuSelection >= menuCount) {
                    menuSelection = 0;
                }
                break;
            default:
                break;
        }
        // Once the menu is closed the HUD strip is redrawn on the next world paint.
        if (!menuOpen) {
            drawDirty = true;
        }
    }

    /**
     * Turns the current key into an action. After a stage ends it waits for introReady; while the
     * menu is open keys go to handleMenuInput; key 42 toggles a free camera; otherwise the player
     * walks, jumps, drops or fires.
     */
    private final void handleInput() {
        keyHandled = true;
        boolean wasMenuOpen = menuOpen;
        if (gameOver) {
            // A cleared stage with reloadFlag set loads the next stage, which checkTimer has
            // already selected; a victory, which leaves reloadFlag clear, goes to the title screen
            // in mode 1; a lost player respawns the same stage from saved state.
            if (introReady && ((keyCode == 53) | (keyCode == menuKeyCode))) {
                if (hasUnitsFlag) {
                    if (reloadFlag) {
                        restartLevel(false, true);
                    } else {
                        enterMenu();
                        if (victory) {
                            titleScreen.mode = 1;
                            titleScreen.prepareTitle();
                        }
                    }
                } else {
                    restartLevel(false, false);
                }
            }
            return;
        }
        if (keyCode == 42) {
            debugPause = !debugPause;
        }
        if (keyCode == menuKeyCode) {
            // The menu key first leaves the free camera rather than opening the menu.
            if (debugPause) {
                debugPause = false;
                return;
            }
            menuOpen = !menuOpen;
        }
        if (wasMenuOpen & !menuOpen) {
            drawDirty = true;
        }
        if (menuOpen) {
            handleMenuInput();
            return;
        }
        redrawAll = true;
        boolean left = false;
        boolean right = false;
        boolean up = false;
        boolean down = false;
        boolean fire = false;
        switch (keyCode) {
            case 49:
                left = true;
                up = true;
                break;
            case 50:
                up = true;
                break;
            case 51:
                right = true;
                up = true;
                break;
            case 52:
                left = true;
                break;
            case 53:
                fire = true;
                break;
            case 54:
                right = true;
                break;
            case 55:
                left = true;
                down = true;
                break;
            case 56:
                down = true;
                break;
            case 57:
                right = true;
                down = true;
                break;
            default:
                break;
        }
        // In the free camera the direction keys move the view 10 pixels and leave the player
        // alone.
        if (debugPause) {
            if (left) {
                cameraX -= 10;
            }
            if (right) {
                cameraX += 10;
            }
            if (up) {
                cameraY -= 10;
            }
            if (down) {
                cameraY += 10;
            }
            return;
        }
        // Only a living player below the attack states (state under maxHealthStage) can act;
        // diagonal keys walk and jump together.
        if ((actors[0][0] > 0) & (actors[5][0] < maxHealthStage)) {
            if (left) {
                moveLeft(0);
            }
            if (right) {
                moveRight(0);
            }
            // debugMode lets the player move vertically by its speed without gravity, since
            // updateEnemies then skips slot 0.
            if (debugMode) {
                if (up) {
                    actors[2][0] = actors[2][0] - actors[13][0];
                }
                if (down) {
                    actors[8][0] = -1;
                    actors[5][0] = 4;
                    actors[2][0] = actors[2][0] + actors[13][0];
                }
            } else {
                // A jump starts only from the ground, as isAtTarget reports, and that call may
                // snap the player onto it.
                if (isAtTarget(0) && up) {
                    advancePath(0);
                }
                // Down enters state 4, sets row 8 to -1 so checkScroll re-centres, and checks the
                // cell below for a spring or teleport tile.
                if (down) {
                    actors[8][0] = -1;
                    actors[5][0] = 4;
                    checkTarget(0);
                }
            }
            // Fire enters state 7; updateCombat steps it to 10 over three frames and then launches
            // the projectile.
            if (fire) {
                actors[8][0] = -1;
                actors[5][0] = maxHealthStage;
                setStatus(0);
            }
        }
    }

    /**
     * A key released before it was handled is cleared only after this pass has acted on it.
     */
    private final void processInput() {
        handleInput();
        if (keyReleased) {
            keyCode = 0;
            keyReleased = false;
        }
    }

    /**
     * Keeps the player's 20-pixel box at least hudMargin pixels from the left and right edges and
     * 20 pixels from the top and bottom of the view, scrolling 2 pixels per step for at most 20
     * steps, 40 pixels, per axis per call.
     */
    private final void clampCamera() {
        int left = hudMargin;
        int right = screenWidth - hudMargin;
        int x0 = actors[1][0] - cameraX;
        int x1 = x0 + 20;
        int maxStepsX = 20;
        int stepsX = 0;
        while (!(x0 >= left && x1 <= right) & (stepsX < maxStepsX)) {
            if (x0 < left) {
                scrollLeft();
            }
            if (x1 > right) {
                scrollRight();
            }
            x0 = actors[1][0] - cameraX;
            x1 = x0 + 20;
            stepsX++;
        }
        int top = 20;
        int bottom = viewHeight - 20;
        int y0 = actors[2][0] - cameraY;
        int y1 = y0 + 20;
        int maxStepsY = 20;
        int stepsY = 0;
        while (!(y0 >= top && y1 <= bottom) & (stepsY < maxStepsY)) {
            if (y0 < top) {
                scrollUp();
            }
            if (y1 > bottom) {
                scrollDown();
            }
            y0 = actors[2][0] - cameraY;
            y1 = y0 + 20;
            stepsY++;
        }
    }

    final void tick() {
        if (GameData.flagC) {}
    }

    /**
     * Loads the "hd" data once: (musicSong + 3) * 4 = 40 bytes.
     */
    private final void loadHud() {
        if (hudData == null) {
            hudData = GameData.instance.loadBytes("hd", (musicSong + 3) * 4);
        }
    }

    /**
     * Loads saved state and always reports ready.
     */
    final boolean isLevelReady() {
        GameData.loadState();
        return true;
    }

    /**
     * Builds a stage from scratch: resets the play flags, sizes the view around the optional HUD,
     * copies the stage's record out of the level table, derives the world size and camera limits,
     * builds the map, spawns units, and then loads only the images the stage needs while the
     * progress bar advances.
     */
    private final void loadLevel() {
        snowData = null;
        hasTargets = true;
        levelDone = false;
        drawDirty = true;
        clampY = true;
        reloadFlag = false;
        debugFlag = false;
        loadFlag = true;
        gameOver = false;
        introDone = false;
        introReady = false;
        hasUnitsFlag = false;
        victory = false;
        lastHealth = -1;
        topImage = null;
        needsInit = true;
        inputReady = false;
        redrawAll = false;
        menuOpen = false;
        redrawAll = false;
        if (!useTileCamera) {
            drawBackground = true;
        }
        boolean noHud = true;
        // A HUD strip is used only on screens taller than 120 pixels and only if /f.png loads; its
        // height is taken from that image and the view shrinks by it.
        if (screenHeight > 120) {
            noHud = false;
            hudHeight = 0;
            try {
                hudHeight = CalraRel.createImage("/f.png", "w").getHeight();
            } catch (Exception e) {}
            if (hudHeight > 0) {
                viewHeight = screenHeight - hudHeight;
                hasHud = true;
                if (hudOnTop) {
                    hudY = 0;
                    topOffset = hudHeight;
                } else {
                    hudY = viewHeight;
                    topOffset = 0;
                }
            } else {
                noHud = true;
            }
        }
        if (noHud) {
            hasHud = false;
            viewHeight = screenHeight;
            topOffset = 0;
        }
        // The counts include a partly visible cell: a 176-pixel width is 8 whole cells plus 16
        // pixels, so screenCols is 9.
        screenColsBase = screenWidth / 20;
        screenRowsBase = viewHeight / 20;
        screenCols = screenColsBase;
        screenRows = screenRowsBase;
        if (screenColsBase * 20 < screenWidth) {
            screenCols = screenColsBase + 1;
        }
        if (screenRowsBase * 20 < viewHeight) {
            screenRows = screenRowsBase + 1;
        }
        tileCols = screenWidth / tileWidth20;
        tileRows = viewHeight / tileHeight40;
        tileColsPlus1 = tileCols;
        tileRowsPlus1 = tileRows;
        if (tileCols * tileWidth20 < screenWidth) {
            tileColsPlus1 = tileCols + 1;
        }
        if (tileRows * tileHeight40 < viewHeight) {
            tileRowsPlus1 = tileRows + 1;
        }
        int levelCount = maxLevel + 1;
        int levelSize = 534;
        // Stamp triples fill the record after the header and the unit triples: 534 / 3 - 30 - 3 =
        // 145 triples, 435 bytes after the 9 + 90.
        spawnCount = levelSize / 3 - unitCount - dataOffset / 3;
        byte[] data = null;
        // retry until one of the two level stores returns data
        for (byte marker = 0; marker == 0; marker = data[0]) {
            data = GameData.instance.loadBytes("ll", levelSize * levelCount);
            try {
                Thread.sleep(17L);
            } catch (Exception e) {}
            // The "ll" store is used when its first byte is positive; otherwise "lm" is read and
            // the loop repeats while its first byte is zero.
            if (data[0] > 0) {
                break;
            }
            data = GameData.instance.loadBytes("lm", levelSize * levelCount);
        }
        levelData = new byte[levelSize];
        // Stages are numbered from 1, so stage 2 starts at byte 534.
        int pos = levelSize * (GameData.stage - 1);
        for (int i = 0; i < levelSize; i++) {
            levelData[i] = data[pos];
            pos++;
        }
        data = null;
        mapMaxX = levelData[0];
        mapMaxY = levelData[1];
        bgStartRed = toUnsigned(levelData[3]);
        bgStartGreen = toUnsigned(levelData[4]);
        bgStartBlue = toUnsigned(levelData[5]);
        bgEndRed = toUnsigned(levelData[6]);
        bgEndGreen = toUnsigned(levelData[7]);
        bgEndBlue = toUnsigned(levelData[8]);
        try {
            bgAvgRed = (bgStartRed + bgEndRed) / 2;
            bgAvgGreen = (bgStartGreen + bgEndGreen) / 2;
            bgAvgBlue = (bgStartBlue + bgEndBlue) / 2;
        } catch (Exception e) {}
        bgMaxX = 0;
        // The background is a single column of five 40-pixel tiles, 200 pixels tall.
        bgMaxY = 4;
        worldWidth = (mapMaxX + 1) * 20;
        worldHeight = (mapMaxY + 1) * 20;
        int gradientHeight = 5 * tileHeight40;
        // scaleFactor is the world height divided by 200, rounded up and at least 1: a 30-row map
        // is 600 pixels tall and gives 3.
        scaleFactor = worldHeight / gradientHeight;
        if (scaleFactor * gradientHeight < worldHeight) {
            scaleFactor++;
        }
        if (scaleFactor < 1) {
            scaleFactor = 1;
        }
        // Negative when the world is smaller than the view.
        maxCameraX = worldWidth - screenWidth;
        maxCameraY = worldHeight - viewHeight;
        mapCosts = new byte[mapMaxX + 1][mapMaxY + 1];
        mapTiles = new byte[mapMaxX + 1][mapMaxY + 1];
        mapBackground = new byte[bgMaxX + 1][bgMaxY + 1];
        // Order matters: the bar total is set before any image load, the map is stamped and given
        // heights, units spawn, and tiles are counted and marked before loadSprites reads
        // tileBlocked; the flag arrays are dropped once the images exist.
        resetLoadState();
        fillMap();
        loadCosts();
        if (isLevelReady()) {
            spawnUnits();
        }
        // The camera starts at the player's position; clampCamera and scrollView then pull it into
        // place over the first frames.
        cameraX = actors[1][0];
        cameraY = actors[2][0];
        stampData = null;
        specialCount = 0;
        countSpecialTiles();
        markBlockedTiles();
        loadSprites();
        tileBlocked = null;
        loadTileFlags();
        loadUnitImages(unitTypes);
        tileDrawable = null;
        // With the default dataOffset of 9 this always runs.
        if ((dataOffset >= 9) | !useTileCamera) {
            buildGradientImages();
        }
        if (hasHud && topImage == null) {
            try {
                topImage = CalraRel.createImage("/f.png", "w");
            } catch (Exception e) {}
        }
        if (arrowImage == null) {
            try {
                arrowImage = CalraRel.createImage("/ar.png", "w");
            } catch (Exception e) {}
        }
        if (bottomImage == null) {
            try {
                bottomImage = CalraRel.createImage("/d.png", "w");
            } catch (Exception e) {}
        }
        // Moving the last check about a second ahead makes checkTimer wait 999 + 777 ms before its
        // first win or loss check.
        lastUpdateMs = System.currentTimeMillis() + 999L;
        firstLoad = false;
        redrawAll = true;
    }

    /**
     * Switches to the title screen: level images are dropped, the view loses the HUD strip, only
     * the first unit sheet is loaded, state is saved unless loadFlag is clear, and one title frame
     * runs. Setting inLevel sends paint and keys to titleScreen from now on.
     */
    private final void enterMenu() {
        menuOpen = false;
        firstRun = false;
        tileImages = null;
        unitImages = null;
        arrowImage = null;
        bottomImage = null;
        topImage = null;
        snowData = null;
        topOffset = 0;
        viewHeight = screenHeight;
        loadUnitImages(1);
        if (loadFlag) {
            stopSound();
        }
        if (titleScreen == null) {
            titleScreen = new TitleScreen(this);
        } else {
            titleScreen.initBuffers();
        }
        inLevel = true;
        titleScreen.tickFrame();
    }

    /**
     * Flips blinkState at most once per 233 ms, however fast frames run.
     */
    private final void updateBlink() {
        long now = System.currentTimeMillis();
        if (now < lastBlinkMs + 233L) {
            return;
        }
        lastBlinkMs = now;
        blinkState = !blinkState;
    }

    /**
     * Walk cycle 1, 2, 3, 1; any other state below maxHealthStage restarts it at 1, while attack
     * and death states are left alone.
     */
    private final void updateUnitState(int i) {
        int next;
        switch (actors[5][i]) {
            case 1:
                next = 2;
                break;
            case 2:
                next = 3;
                break;
            default:
                next = 1;
                break;
        }
        if (actors[5][i] < maxHealthStage) {
            actors[5][i] = next;
        }
    }

    /**
     * A walking unit that has not moved since the last frame and is not jumping drops back to
     * state 0; otherwise its position goes into rows 8 and 9 for the next comparison, which
     * checkScroll and updateAi also read.
     */
    private final void updateUnits() {
        for (int i = 0; i < unitSlots; i++) {
            if ((actors[0][i] > 0) & (actors[5][i] > 0) & (actors[5][i] < maxHealthStage)) {
                if (actors[3][i] <= 0 && actors[1][i] == actors[8][i] && actors[2][i] == actors[9][i]) {
                    actors[5][i] = 0;
                } else {
                    actors[8][i] = actors[1][i];
                    actors[9][i] = actors[2][i];
                }
            }
        }
    }

    /**
     * Moves up to the unit's speed in one-pixel steps, each allowed only if canMove accepts a
     * point moveStep pixels ahead. On a slope (row 22 is 1000) the probe shrinks to 1 pixel and
     * the loop bound to speed - 2, so a speed of 6 walks at most 4 pixels. Row 6 keeps the step as
     * air drift for moveUnit.
     */
    private final void moveLeft(int i) {
        int steps = actors[13][i];
        for (int k = 0; k < steps; k++) {
            int step = moveStep;
            if (actors[22][i] == 1000) {
                step = 1;
                steps = actors[13][i] - 2;
            }
            if (canMove(i, actors[1][i] - step, actors[2][i], -step)) {
                actors[1][i]--;
            }
        }
        actors[4][i] = 1;
        actors[6][i] = -steps;
        updateUnitState(i);
    }

    /**
     * Mirror of moveLeft: faces right and stores a positive drift.
     */
    private final void moveRight(int i) {
        int steps = actors[13][i];
        for (int k = 0; k < steps; k++) {
            int step = moveStep;
            if (actors[22][i] == 1000) {
                step = 1;
                steps = actors[13][i] - 2;
            }
            if (canMove(i, actors[1][i] + step, actors[2][i], step)) {
                actors[1][i]++;
            }
        }
        actors[4][i] = 0;
        actors[6][i] = steps;
        updateUnitState(i);
    }

    /**
     * Patrols each living enemy that is not attacking or dying and lies within rangeX and rangeY
     * of the player; debugAll widens only the range test, since && binds looser than |. An enemy
     * that did not move since the last frame while on the ground turns around, then its contact
     * with the player is checked.
     */
    private final void updateAi() {
        int playerX = actors[1][0];
        int playerY = actors[2][0];
        for (int i = 1; i < unitSlots; i++) {
            if ((actors[0][i] > 0) & (actors[5][i] < maxHealthStage)
                    && Math.abs(actors[1][i] - playerX) < rangeX & Math.abs(actors[2][i] - playerY) < rangeY | debugAll) {
                if (actors[4][i] > 0) {
                    moveLeft(i);
                } else {
                    moveRight(i);
                }
                if ((actors[8][i] == actors[1][i]) & (actors[9][i] == actors[2][i]) && isArrived(i)) {
                    actors[4][i]++;
                    if (actors[4][i] > 1) {
                        actors[4][i] = 0;
                    }
                }
                attackNearby(i, false);
            }
        }
    }

    /**
     * Moves a unit to the special tile after the one it stood on, wrapping to the first, and
     * places it one cell above that tile: with three tiles, index 2 leads to index 0. With fewer
     * than two tiles the unit stays where it is.
     */
    private final void teleportUnit(int i) {
        if (specialCount < 2) {
            return;
        }
        int next = actors[17][i];
        next++;
        if (next >= specialCount) {
            next = 0;
        }
        int col = specialPositions[0][next];
        int row = specialPositions[1][next];
        int x = col * 20;
        int y = (row - 1) * 20;
        actors[1][i] = x;
        actors[2][i] = y;
        if (i == 0) {
            // Only the player's move pulls the camera along at once.
            clampCamera();
        }
    }

    /**
     * Applies the stage's stamp triples (column, row, kind) stored after the unit triples; kind 0
     * is skipped and kind k uses stamp k - 1. A read past the record ends the loop.
     */
    private final void loadMap() {
        int pos = dataOffset + unitCount * 3;
        try {
            for (int i = 0; i < spawnCount; i++) {
                byte col = levelData[pos];
                pos++;
                byte row = levelData[pos];
                pos++;
                byte kind = levelData[pos];
                pos++;
                if (kind > 0) {
                    stampTile(kind - 1, col, row);
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Mixes the stage, i and j with a fixed mask, XORs in every counter value up to |i + j|, and
     * folds the byte into 0 to 100. A magnitude above 100 is stretched: 110 gives 11 * 10 / 3 =
     * 36, while 128 gives 102, which is capped at 100.
     */
    final byte computeRandomByte(int i, int j) {
        int mask = 1365;
        int value = (byte) ((GameData.stage ^ mask) * GameData.stage + (i ^ mask) * j + (j ^ mask) * i);
        int rounds = Math.abs(i + j);
        for (int k = 0; k <= rounds; k++) {
            value ^= k ^ mask;
        }
        int abs1 = Math.abs((byte) value);
        if (abs1 > 100) {
            abs1 = 11 * (abs1 - 100) / 3;
        }
        int abs2 = Math.abs(abs1);
        if (abs2 > 100) {
            abs2 = 100;
        }
        return (byte) abs2;
    }

    /**
     * Paints in layers: the title once when needsInit is set, or the whole title screen in title
     * mode; otherwise the loading bar while images load, the world, the pause menu, the stage-end
     * overlay, and the continue arrow once keys are accepted again. Any exception ends the paint
     * quietly.
     */
    public final void paint(Graphics g) {
        try {
            if (needsInit) {
                try {
                    TitleScreen.drawTitle(g);
                } catch (Exception e) {}
                needsInit = false;
            }
            if (inLevel) {
                try {
                    titleScreen.paintScreen(g);
                    return;
                } catch (Exception e) {
                    return;
                }
            }
            if (exiting) {
                return;
            }
            // Drawn by the repaints animateFade requests while images load.
            if (showHudRect) {
                g.setColor(colorRed2, colorGreen2, colorBlue2);
                g.drawRect(hudRectX, hudRectY, hudRectW, hudRectH);
                g.fillRect(hudBarX, hudBarY, hudBarW, hudBarH);
            }
            if (redrawAll) {
                drawWorld(g);
            }
            if (menuOpen) {
                drawMenu(g);
            }
            if (gameOver) {
                drawIntro(g);
            }
            if (introDone) {
                clipScreen(g);
            }
            if (introReady) {
                drawArrow(g);
            }
        } catch (Exception e) {}
    }

    /**
     * Looks up the ground under a unit whose box top-left is at x, y and returns {y, standing y,
     * column, row, tile}, taking the column at the box centre x + 10. The unit's cell and up to
     * two below are searched for one with height above zero; height h puts ground h - 1 pixels
     * into that cell, and the standing y is that ground less the unit's 20-pixel height. Example:
     * x 45, y 60 is column 2, row 3; if that cell is empty and the one below has height 5, the
     * standing y is 60 + 4 = 64.
     */
    private final int[] cellInfo(int x, int y) {
        int[] info = new int[5];
        info[1] = 1;
        try {
            int col = (x + 10) / 20;
            int row = y / 20;
            info[2] = col;
            info[3] = row;
            int offsetX = x + 10 - col * 20;
            int tile = 0;
            int rise = 20;
            int checkRow = row;
            if (checkRow <= mapMaxY && mapCosts[col][checkRow] <= 0) {
                checkRow++;
                rise -= 20;
            }
            if (checkRow <= mapMaxY && mapCosts[col][checkRow] <= 0) {
                checkRow++;
                rise -= 20;
            }
            byte height = 0;
            if (checkRow <= mapMaxY) {
                height = mapCosts[col][checkRow];
                tile = mapTiles[col][checkRow];
            }
            int ground = height - 1;
            // With no ground in reach the surface is placed 40 pixels down in the last cell
            // searched, below the unit, so it keeps falling.
            if (height <= 0) {
                ground = 40;
            }
            boolean slope = false;
            // Tile 64 rises from left to right within the cell and tile 65 falls; offsetX is the
            // box centre's position in the cell, and both set the result tile to 1000 so the
            // walking code can tell it is on a slope.
            if (tile == 64) {
                ground = ground + 20 - offsetX;
                slope = true;
            }
            if (tile == 65) {
                ground += offsetX;
                slope = true;
            }
            if (slope) {
                tile = 1000;
            }
            info[4] = tile;
            int surfaceY = row * 20 + ground - rise;
            info[0] = y;
            info[1] = surfaceY;
        } catch (Exception e) {}
        return info;
    }

    private final int[] cellInfoAt(int i) {
        return cellInfo(actors[1][i], actors[2][i]);
    }

    /**
     * Marks a projectile for removal: an odd frame - 1 is made even by one increment, which also
     * selects the next image, and resetEffectTimers frees slots whose frame - 1 is even. Example:
     * 14 becomes 15 and is drawn once with image 14.
     */
    private final void updateEffectFrame(int i) {
        int frame = effects[0][i] - 1;
        if (frame / 2 * 2 != frame) {
            effects[0][i]++;
        }
    }

    private final void resetEffectTimers() {
        for (int i = 0; i < effectSlots; i++) {
            if (effects[0][i] > 0) {
                int frame = effects[0][i] - 1;
                if (frame / 2 * 2 == frame) {
                    effects[0][i] = 0;
                }
            }
        }
    }

    /**
     * Moves a projectile by its speed; one that leaves the world horizontally or goes more than 40
     * pixels past either screen edge is marked for removal instead of being tested for hits.
     */
    private final void moveEffect(int i) {
        int x0 = effects[1][i];
        int y0 = effects[2][i];
        int x = x0 + effects[3][i];
        int y = y0 + effects[4][i];
        effects[1][i] = x;
        effects[2][i] = y;
        int screenX = x - cameraX;
        if ((x < -20) | (x > worldWidth) | ((screenX < -40) | (screenX > screenWidth + 40))) {
            updateEffectFrame(i);
        } else {
            checkCollisions(i);
        }
    }

    private final void updateProjectiles() {
        for (int i = 0; i < effectSlots; i++) {
            if (effects[0][i] > 0) {
                moveEffect(i);
            }
        }
    }

    /**
     * Each hit marks the projectile and takes 30 health: an enemy with 10 health dies at once, and
     * the player drops from 100 to 70.
     */
    private final void applyHit(int i, int j) {
        updateEffectFrame(i);
        actors[12][j] = actors[12][j] - 30;
        if (actors[12][j] <= 0) {
            killUnit(j);
        }
    }

    /**
     * Resets a stage after it ended or from the menu. With fullReload everything, images included,
     * is rebuilt by loadLevel; otherwise the map is stamped again, units respawn (after loading
     * saved state unless skipStateLoad) and the camera jumps to the player.
     */
    private final void restartLevel(boolean skipStateLoad, boolean fullReload) {
        snowData = null;
        hasTargets = true;
        levelDone = false;
        drawDirty = true;
        clampY = true;
        reloadFlag = false;
        debugFlag = false;
        loadFlag = true;
        gameOver = false;
        introDone = false;
        introReady = false;
        hasUnitsFlag = false;
        victory = false;
        lastHealth = -1;
        introTick = 0;
        introY = 0;
        introStartMs = 0L;
        dummyImage = null;
        for (int i = 0; i < effectSlots; i++) {
            effects[0][i] = 0;
        }
        if (fullReload) {
            needsInit = true;
            tileBlocked = null;
            tileDrawable = null;
            tileImages = null;
            unitImages = null;
            redrawAll = false;
            inputReady = false;
            hudData = null;
            loadLevel();
            return;
        }
        loadCosts();
        stampData = null;
        if (skipStateLoad) {
            spawnUnits();
        } else if (isLevelReady()) {
            spawnUnits();
        }
        cameraX = actors[1][0];
        cameraY = actors[2][0];
        lastUpdateMs = System.currentTimeMillis() + 999L;
    }

    /**
     * Draws the play area; once the stage-end wipe has finished it stops, except on victory, so
     * the wiped picture stays. With useBackBuffer the scene goes to an off-screen image that is
     * copied at the end. Layer order is background gradient, map tiles, units, projectiles, snow,
     * debug frame and health pips.
     */
    private final void drawWorld(Graphics g) {
        if (introDone & !victory) {
            return;
        }
        needsRedraw = true;
        if (menuOpen) {
            redrawAll = false;
        }
        Graphics target = g;
        if (useBackBuffer) {
            if (bufferDirty) {
                bufferImage = Image.createImage(screenWidth, viewHeight);
                bufferGraphics = bufferImage.getGraphics();
                bufferDirty = false;
            }
            target = bufferGraphics;
        }
        // The HUD strip goes straight to the screen, never to the back buffer.
        if (hasHud && drawDirty) {
            drawBanner(g);
            drawDirty = false;
        }
        target.setClip(0, topOffset, screenWidth, viewHeight);
        if (drawBackground) {
            target.setColor(bgAvgRed, bgAvgGreen, bgAvgBlue);
            target.fillRect(0, topOffset, screenWidth, viewHeight);
        }
        target.setColor(0, 150, 255);
        if (useTileCamera) {
            drawTiles(target, true);
        }
        target.setColor(0);
        drawTiles(target, false);
        drawUnits(target);
        drawProjectiles(target);
        drawSnow(target, levelData[2]);
        if (debugPause) {
            target.setColor(255, 255, 10);
            target.drawRect(0, topOffset, screenWidth - 1, viewHeight - 1);
        }
        drawLives(target);
        if (useBackBuffer) {
            g.setClip(0, 0, screenWidth, viewHeight);
            g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws the map (background false) or the background column (true). Drawing starts one cell
     * before the camera's cell and ends one past the count, so partial cells at both edges are
     * covered: with cameraX 47 the camera cell is 2 with an offset of 7, and the first drawn cell
     * sits at x -27.
     */
    private final void drawTiles(Graphics g, boolean background) {
        int oldColor = g.getColor();
        int startCol = -1;
        int startRow = -1;
        int cols = screenCols;
        int rows = screenRows;
        int cellCol = cameraX / 20;
        int cellRow = cameraY / 20;
        int cellOffsetX = cameraX - cellCol * 20;
        int cellOffsetY = cameraY - cellRow * 20;
        int tileCol = cameraTileX / tileWidth20;
        int tileRow = cameraTileY / tileHeight40;
        int tileOffsetX = cameraTileX - tileCol * tileWidth20;
        int tileOffsetY = cameraTileY - tileRow * tileHeight40;
        if (background) {
            cols = tileColsPlus1;
            rows = tileRowsPlus1;
        }
        int cellX0 = startCol * 20 - cellOffsetX;
        int cellY = startRow * 20 - cellOffsetY + topOffset;
        int tileX0 = startCol * tileWidth20 - tileOffsetX;
        int tileY = startRow * tileHeight40 - tileOffsetY + topOffset;
        for (int row = startRow; row <= rows; row++) {
            int cellX = cellX0;
            int tileX = tileX0;
            for (int col = startCol; col <= cols; col++) {
                if (background) {
                    int mapRow = row + tileRow;
                    // the background is a single column repeated across the screen
                    int bgCol = 0;
                    if ((bgCol >= 0) & (bgCol <= bgMaxX) & (mapRow >= 0) & (mapRow <= bgMaxY)) {
                        int tile = mapBackground[bgCol][mapRow];
                        if (tile < 0) {
                            tile += 256;
                        }
                        if (tile != 0) {
                            drawTile(g, tile, tileX, tileY);
                        }
                    } else {
                        // Above the background column the start colour fills the tile, below it
                        // the end colour.
                        if (mapRow < 0) {
                            g.setColor(bgStartRed, bgStartGreen, bgStartBlue);
                        } else {
                            g.setColor(bgEndRed, bgEndGreen, bgEndBlue);
                        }
                        g.fillRect(tileX, tileY, tileWidth20, tileHeight40);
                    }
                } else {
                    int mapCol = col + cellCol;
                    int mapRow = row + cellRow;
                    if ((mapCol >= 0) & (mapCol <= mapMaxX) & (mapRow >= 0) & (mapRow <= mapMaxY)) {
                        int tile = mapTiles[mapCol][mapRow];
                        if (tile < 0) {
                            tile += 256;
                        }
                        // Tile codes tileRangeLow to tileRangeHigh and tileSpecial first get a
                        // unitTileId tile drawn underneath them.
                        if ((tile >= tileRangeLow) & (tile <= tileRangeHigh) | (tile == tileSpecial)) {
                            drawTile(g, unitTileId, cellX, cellY);
                        }
                        if (blinkState) {
                            if (tile == keyTileA) {
                                tile = keyTileB;
                            }
                            if (tile == keyTileC) {
                                tile = keyTileD;
                            }
                        }
                        if (tile != 0) {
                            drawTile(g, tile, cellX, cellY);
                        }
                    }
                }
                cellX += 20;
                tileX += tileWidth20;
            }
            cellY += 20;
            tileY += tileHeight40;
        }
        g.setColor(oldColor);
    }

    /**
     * Decides, at most every 777 ms and never in the menu or after the stage ended, whether the
     * stage is over. Play continues while the player lives, no goal tile was touched, and either
     * enemies remain or the level has goal tiles. Otherwise the stage ends: a living player adds
     * kills to score and advances the stage, a lost player sets status 4, and both save state.
     */
    private final void checkTimer() {
        long now = System.currentTimeMillis();
        if (now - lastUpdateMs >= 777L && !menuOpen && !gameOver && !exiting) {
            lastUpdateMs = now;
            int players = 0;
            int enemies = 0;
            for (int i = 0; i < unitSlots; i++) {
                if (actors[0][i] > 0) {
                    if (i == 0) {
                        players++;
                    } else {
                        enemies++;
                    }
                }
            }
            if ((players > 0) & !levelDone & !(enemies <= 0 && hasTargets)) {
                return;
            }
            menuOpen = false;
            gameOver = true;
            hasUnitsFlag = players > 0;
            if (hasUnitsFlag) {
                int kills = 0;
                for (int type = 1; type < unitTypes; type++) {
                    if (killCounts[type] > 0) {
                        kills += killCounts[type];
                    }
                }
                score += kills;
                setStatus(3);
                // Passing maxLevel wraps to stage 1 and counts a cycle: after stage 9 the stage
                // becomes 10, unlockedStage is capped at 9 and the stage is reset to 1. The first
                // two wraps carry on with lower starting health; the third ends in victory and
                // resets the count.
                GameData.stage++;
                if (GameData.stage > GameData.unlockedStage) {
                    GameData.unlockedStage = GameData.stage;
                }
                if (GameData.unlockedStage > maxLevel) {
                    GameData.unlockedStage = maxLevel;
                    GameData.stage = GameData.unlockedStage;
                    GameData.levelIndex = 0;
                    GameData.stage = 1;
                    GameData.difficulty = 0;
                    stageCycles++;
                    if (stageCycles <= 2) {
                        victory = false;
                        reloadFlag = true;
                    } else {
                        stageCycles = 0;
                        victory = true;
                        reloadFlag = false;
                    }
                } else {
                    victory = false;
                    reloadFlag = true;
                }
            } else {
                setStatus(4);
                reloadFlag = true;
            }
            loadFlag = true;
            stopSound();
            return;
        }
    }

    /**
     * Draws the health pips at the right edge: total = 1 + 100 / 40 = 3 and filled = 1 + health /
     * 40, so 100 gives 3, 70 gives 2, 30 gives 1 and 0 gives none. With a HUD it redraws only when
     * health changes; without one it draws over the view for 3 s after a change, sliding up one
     * pixel per 50 ms after the first 2 s.
     */
    private final void drawLives(Graphics g) {
        int health = actors[12][0];
        if (health < 0) {
            health = 0;
        }
        if (health > 100) {
            health = 100;
        }
        if (actors[0][0] <= 0) {
            health = 0;
        }
        long now = System.currentTimeMillis();
        if (health == lastHealth) {
            if (hasHud) {
                return;
            }
            if (now > lastTickMs + 3000L) {
                return;
            }
        } else {
            lastTickMs = now;
        }
        int elapsed = (int) (now - lastTickMs);
        lastHealth = health;
        int frameTile = 83;
        byte frameWidth = tileData[2][frameTile];
        byte frameHeight = tileData[3][frameTile];
        int fillTile = 84;
        byte fillWidth = tileData[2][fillTile];
        byte fillHeight = tileData[3][fillTile];
        int barTop;
        if (hasHud) {
            barTop = hudY;
            g.setClip(0, hudY, screenWidth, hudHeight);
        } else {
            barTop = topOffset;
            g.setClip(0, topOffset, screenWidth, viewHeight);
        }
        int iconY;
        if (hasHud) {
            iconY = barTop + (hudHeight - frameHeight) / 2;
        } else {
            iconY = barTop + 3;
            // without a HUD the bar slides up out of view after two seconds
            if (elapsed > 2000) {
                iconY -= (elapsed - 2000) / 50;
            }
        }
        int filled = 1 + health / healPerTick;
        int total = 1 + 100 / healPerTick;
        if (health <= 0) {
            filled = 0;
        }
        try {
            int spacing = fillWidth + 3;
            int iconX = screenWidth - spacing;
            int fillY = iconY + (frameHeight - fillHeight) / 2;
            g.setColor(0, 85, 0);
            for (int k = 0; k < total; k++) {
                // Empty pip frames are drawn only on the HUD; over the view only filled pips show.
                if (hasHud) {
                    g.drawImage(tileImages[frameTile], iconX, fillY, Graphics.TOP | Graphics.LEFT);
                }
                if (k < filled) {
                    g.drawImage(tileImages[fillTile], iconX, fillY, Graphics.TOP | Graphics.LEFT);
                }
                iconX -= spacing;
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Advances the loading bar by one step and animates it: the 1-pixel bar's target x is 12 +
     * loadStep * (screenWidth - 23) / (loadTotal - 1), and the bar walks there from its last
     * position, repainting at every even x with 3 ms pauses. Example: width 176, loadTotal 161 and
     * step 80 give 12 + 80 * 153 / 160 = 88.
     */
    private final void animateFade() {
        int barOffset = 17;
        int shrink = 0;
        // Screens under 81 pixels tall get a bar 8 pixels from the bottom and 1 pixel tall instead
        // of 17 and 7.
        if (screenHeight < 81) {
            barOffset = 8;
            shrink = 6;
        }
        colorRed2 = 0;
        colorGreen2 = 208;
        colorBlue2 = 242;
        hudRectX = 0;
        hudRectY = 0;
        hudRectW = screenWidth - 1;
        hudRectH = screenHeight - 1;
        try {
            hudBarW = 1;
            hudBarY = screenHeight - barOffset;
            hudBarX = 12 + loadStep * (screenWidth - 23) / (loadTotal - 1);
            hudBarH = 7 - shrink;
            hudRectX = 12;
            hudRectY = hudBarY;
            hudRectW = hudBarW - 1;
            hudRectH = hudBarH - 1;
        } catch (Exception e) {}
        showHudRect = true;
        int target = hudBarX;
        if ((loadStep > 0) & (hudBarX > lastCost + 1)) {
            hudBarX = lastCost + 1;
        }
        if (hudBarX != lastCost) {
            while (hudBarX <= target) {
                if (hudBarX == hudBarX >> 1 << 1) {
                    repaint();
                    serviceRepaints();
                    try {
                        Thread.sleep(3L);
                    } catch (Exception e) {}
                }
                hudBarX++;
            }
        }
        hudBarX = target;
        lastCost = hudBarX;
        showHudRect = false;
        loadStep++;
    }

    /**
     * Draws a tile by code: codes 32 and up map to index code - 32, smaller values are used as the
     * index itself, and the offsets in rows 4 and 5 are added. A null image makes drawImage throw,
     * which is swallowed, so missing tiles draw nothing.
     */
    private final void drawTile(Graphics g, int tile, int x0, int y0) {
        int index = tile;
        if (tile >= 32) {
            index = tile - 32;
        }
        try {
            int x = x0 + tileData[4][index];
            int y = y0 + tileData[5][index];
            g.drawImage(tileImages[index], x, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception e) {}
    }

    /**
     * Repaints the HUD strip's background and image; lastHealth is reset so drawLives draws the
     * pips again on top.
     */
    private final void drawBanner(Graphics g) {
        g.setClip(0, hudY, screenWidth, hudHeight);
        g.setColor(30, 200, 200);
        g.fillRect(0, hudY, screenWidth, hudHeight);
        try {
            if (topImage != null) {
                g.drawImage(topImage, 0, hudY, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {}
        lastHealth = -1;
    }

    /**
     * Draws one unit using its animation state as the frame, (type - 1) * 15 + state, so type 2 in
     * state 3 uses frame 18; an enemy whose frame has no image falls back to frame 1. The image's
     * bottom centre sits at the bottom centre of the unit's 20-pixel box plus the frame offsets,
     * and a left-facing unit uses the mirrored copy with the x offset negated.
     */
    private final void drawUnit(Graphics g, int i, int x, int y) {
        try {
            int type = actors[0][i];
            if (type <= 0) {
                return;
            }
            int state = actors[5][i];
            int frame = (type - 1) * framesPerUnit + state;
            if (i > 0 && unitImages[frame] == null) {
                frame = (type - 1) * framesPerUnit + 1;
            }
            int drawX = x + 10;
            int drawY = y + 20;
            int mirror = 0;
            int offsetX = mapData[4][frame];
            if (actors[4][i] > 0) {
                mirror = spriteOffset;
                offsetX = -offsetX;
            }
            // the player flickers while invulnerable after a hit
            if (i == 0 && shakeActive & blinkPhase && actors[5][i] < maxHealthStage) {
                return;
            }
            g.drawImage(unitImages[frame + mirror], drawX + offsetX, drawY + mapData[5][frame], Graphics.BOTTOM | Graphics.HCENTER);
        } catch (Exception e) {}
    }

    /**
     * 0 to 99 from the shared Random.
     */
    final int randomPercent() {
        return Math.abs(random.nextInt() % 100);
    }

    /**
     * Splits into big-endian high and low bytes: 300 gives {1, 44}.
     */
    static final byte[] shortToBytes(int i) {
        byte[] bytes = new byte[2];
        int high = i / 256;
        int low = i - 256 * high;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Inverse of the two-byte split for unsigned values: {1, 44} gives 300.
     */
    static final int bytesToInt(byte high, byte low) {
        return 256 * toUnsigned(high) + toUnsigned(low);
    }

    /**
     * Negative input is first taken modulo 65536, so -2 becomes 65534 and gives {-1, -2}.
     */
    static final byte[] intToBytes(int i) {
        if (i < 0) {
            i = 65536 + i;
        }
        byte[] bytes = new byte[2];
        int high = i / 256;
        int low = i - 256 * high;
        bytes[0] = toSignedByte(high);
        bytes[1] = toSignedByte(low);
        return bytes;
    }

    /**
     * Reads the two bytes as a signed 16-bit value: {-1, -2} gives 65534 and then -2.
     */
    static final int bytesToShort(byte high, byte low) {
        int i = 256 * toUnsigned(high) + toUnsigned(low);
        if (i > 32767) {
            i -= 65536;
        }
        return i;
    }

    /**
     * Body of gameThread. After loading the labels and saved state it opens the title screen if
     * needed, then alternates between loading a level and running frames until leaving title mode
     * forces a fresh load. Each pass sleeps 7 ms, handles a key, checks for the end of the stage,
     * decides whether play may move, and runs one updateGame frame.
     */
    public final void run() {
        new GameThread(this);
        menuLabels = GameData.instance.parseTable("st");
        GameData.loadState();
        TitleScreen.creditsUnlocked = false;
        if (GameData.flagC) {
            GameData.flagC = false;
            GameData.saveState();
        }
        if (inLevel) {
            loadFlag = false;
            enterMenu();
            loadFlag = true;
            titleScreen.runIntro();
        }
        boolean wasInLevel = inLevel;
        while (!exiting) {
            loadLevel();
            while (running) {
                if (inLevel) {
                    wasInLevel = inLevel;
                    titleScreen.runIntro();
                    continue;
                }
                if (inLevel != wasInLevel) {
                    wasInLevel = inLevel;
                    break;
                }
                try {
                    Thread.sleep(7L);
                } catch (Exception e) {}
                // Evaluated as keyCode != 0 && (keyHeld | keyPending); keyHeld is cleared after
                // one handling, keyPending is not.
                if (keyCode != 0 && keyHeld | keyPending) {
                    processInput();
                    keyHeld = false;
                }
                checkTimer();
                // Play is frozen while the menu or free camera is open, while exiting, and for the
                // whole stage-end sequence.
                inputReady = !(menuOpen | debugPause | exiting | gameOver | introDone | introReady);
                if (introDone) {
                    inputReady = false;
                    // Keys may continue 777 ms after the wipe finished, which is also when the
                    // arrow appears.
                    if (!introReady && System.currentTimeMillis() > introStartMs + 777L) {
                        introReady = true;
                    }
                }
                if (exiting) {
                    break;
                }
                updateGame();
                tick();
            }
        }
    }

    /**
     * Stores levelIndex 1 and the current stage in bytes 8 and 9 of the save record and saves it;
     * loadFlag is cleared, so a following enterMenu does not save again.
     */
    final void resetSettings() {
        loadFlag = false;
        byte[] record = GameData.recordBuffer;
        GameData.levelIndex = 1;
        record[8] = (byte) GameData.levelIndex;
        record[9] = (byte) GameData.stage;
        GameData.recordBuffer = record;
        GameData.saveState();
    }

    /**
     * Saves state and clears loadFlag; it does not touch the music player.
     */
    final void stopSound() {
        loadFlag = false;
        GameData.saveState();
    }

    /**
     * Background row r gets code firstSpriteTile + 32 + r, which drawTile maps to image index 78 +
     * r, one of the gradient tiles.
     */
    private final void fillMap() {
        for (int row = 0; row < mapBackground[0].length; row++) {
            for (int col = 0; col < mapBackground.length; col++) {
                mapBackground[col][row] = (byte) (firstSpriteTile + 32 + row);
            }
        }
    }

    /**
     * Stamps the map, then sets the height of every cell holding a tile code from 48 to 89 to
     * entry code - 48 of the "pl" table; cells with other codes keep their current height.
     */
    private final void loadCosts() {
        loadMap();
        byte[] heights = GameData.instance.loadBytes("pl", bufferSize);
        int tileKinds = 42;
        int firstTile = 48;
        for (int k = 0; k < tileKinds; k++) {
            for (int row = 0; row <= mapMaxY; row++) {
                for (int col = 0; col <= mapMaxX; col++) {
                    if (mapTiles[col][row] == firstTile + k) {
                        mapCosts[col][row] = heights[k];
                    }
                }
            }
        }
    }

    /**
     * Clears kill counts and frees every slot, then spawns each unit triple (column, row, type) of
     * the stage at column * 20, row * 20; type 0 entries are empty.
     */
    private final void spawnUnits() {
        int pos = dataOffset;
        for (int i = 0; i < unitTypes; i++) {
            killCounts[i] = 0;
        }
        for (int i = 0; i < unitSlots; i++) {
            actors[0][i] = 0;
        }
        for (int i = 0; i < unitCount; i++) {
            try {
                int x = toUnsigned(levelData[pos]);
                pos++;
                int y = toUnsigned(levelData[pos]);
                pos++;
                int type = toUnsigned(levelData[pos]);
                pos++;
                if (type > 0) {
                    spawnUnit(type, x * 20, y * 20);
                }
            } catch (Exception e) {}
        }
    }

    /**
     * Copies stamp index, a 5 by 3 block of tile codes, into the map with its top-left at col,
     * row. Zero codes leave the map cell unchanged, and cells outside the map are skipped one by
     * one. The stamp table of 82 blocks (1230 bytes) is loaded on first use, and loadLevel and
     * restartLevel drop it afterwards.
     */
    private final void stampTile(int index, int col, int row) {
        int cells = stampWidth * stampHeight;
        try {
            if (stampData == null) {
                stampData = GameData.instance.loadBytes("obg", unitKind * cells);
            }
            int pos = index * cells;
            for (int y = row; y < row + stampHeight; y++) {
                for (int x = col; x < col + stampWidth; x++) {
                    byte tile = stampData[pos];
                    try {
                        if (tile != 0) {
                            mapTiles[x][y] = tile;
                        }
                    } catch (Exception e) {}
                    pos++;
                }
            }
            return;
        } catch (Exception e) {}
    }

    /**
     * Coming back into view redraws the HUD strip and, when paused, the frozen scene under the
     * menu, and runs one frame so the screen is repainted at once.
     */
    public void showNotify() {
        super.showNotify();
        drawDirty = true;
        if (menuOpen) {
            redrawAll = true;
        }
        updateGame();
    }

    static final void setStatus(int status) {
        statusCode = status;
    }

    /**
     * Plays /<track>.mid, or /mm.mid for track musicSong, through the Mobile Media API after
     * stopping any current player; nothing plays with sound off, and load or start failures are
     * ignored.
     */
    static final void playMusic(int track) {
        if (!GameData.soundOn) {
            return;
        }
        stopMusic();
        String path = new StringBuffer().append("/").append(track).append(".mid").toString();
        if (track == musicSong) {
            path = "/mm.mid";
        }
        InputStream in = CalraRel.getResourceAsStream(MainMidlet.midlet.getClass(), path, "w");
        try {
            music = Manager.createPlayer(in, "audio/midi");
            music.realize();
            music.prefetch();
            music.start();
        } catch (Exception e) {}
    }

    /**
     * Stopping also closes and forgets the player, so a later playMusic builds a new one.
     */
    public static final void stopMusic() {
        try {
            if (music != null) {
                music.stop();
                music.close();
                music = null;
            }
        } catch (Exception e) {}
    }

    /**
     * Tests the projectile box against each living unit, dying ones included; a unit's hit box is
     * its width centred in the 20-pixel cell and its height aligned to the cell bottom.
     */
    private final void checkCollisions(int i) {
        int x0 = effects[1][i];
        int y0 = effects[2][i];
        int x1 = x0 + effects[5][i];
        int y1 = y0 + effects[6][i];
        for (int j = 0; j < unitSlots; j++) {
            if (actors[0][j] > 0) {
                int ux = actors[1][j] + (20 - actors[10][j]) / 2;
                int uy = actors[2][j] + 20 - actors[11][j];
                if ((x0 < ux + actors[10][j]) & (x1 > ux) & (y0 < uy + actors[11][j]) & (y1 > uy)) {
                    applyHit(i, j);
                }
            }
        }
    }

    /**
     * Tests the unit's box against others. Non-stomp contact is ignored for 1700 ms after the last
     * damage. A stomp, from moveUnit while the player is airborne, kills every overlapped unit
     * that is not already dying; otherwise overlap costs health through damageUnits and starts the
     * grace period.
     */
    private final void attackNearby(int i, boolean stomping) {
        if (shakeActive & !stomping) {
            if (System.currentTimeMillis() < lastShakeMs + 1700L) {
                return;
            }
            shakeActive = false;
        }
        boolean isEnemy = i > 0;
        int ax0 = actors[1][i];
        // Boxes start at the unit's x and are bottom-aligned in its 20-pixel cell.
        int ay0 = actors[2][i] + 20 - actors[11][i];
        int ax1 = ax0 + actors[10][i];
        int ay1 = ay0 + actors[11][i];
        for (int k = 0; k < unitSlots; k++) {
            if (k != i) {
                // enemies only check against the player
                if (isEnemy & (k > 0)) {
                    return;
                }
                if ((actors[0][k] > 0) & (actors[5][k] < lethalLevel)) {
                    int bx = actors[1][k];
                    int by = actors[2][k] + 20 - actors[11][k];
                    if ((ax0 < bx + actors[10][k]) & (ax1 > bx) & (ay0 < by + actors[11][k]) & (ay1 > by)) {
                        if (stomping) {
                            killUnit(k);
                        } else {
                            setStatus(2);
                            damageUnits(i, k);
                            lastShakeMs = System.currentTimeMillis();
                            shakeActive = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Drawn with half its width off the left edge at the bottom of the screen, outside the
     * play-area clip.
     */
    private final void drawArrow(Graphics g) {
        if (arrowImage != null) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(arrowImage, -(arrowImage.getWidth() >> 1), screenHeight - arrowImage.getHeight(), 20);
        }
    }

    /**
     * Starts the death sequence only once: state jumps to lethalLevel, the kill is counted by type
     * and a status is set, with a vibration for the player; a unit already dying is ignored.
     */
    private final void killUnit(int i) {
        if (actors[5][i] < lethalLevel) {
            actors[5][i] = lethalLevel;
            try {
                killCounts[actors[0][i] - 1]++;
            } catch (Exception e) {}
            if (i == 0) {
                setStatus(5);
                vibrate();
            } else {
                setStatus(6);
            }
        }
    }

    /**
     * Steps attack and death states every third tick of the row 15 timer, which gains 3 per frame
     * below lethalLevel and 1 above, so firing from state 7 takes three frames and dying from 10
     * to 13 takes nine. At 13 a unit is removed or, when it entered a teleport tile, moved to the
     * next one and played back from 12 down to 9, where it returns to state 0.
     */
    private final void updateCombat() {
        for (int i = 0; i < unitSlots; i++) {
            if (actors[0][i] > 0) {
                if ((actors[5][i] >= maxHealthStage) & (actors[5][i] <= lethalLevel + 2)) {
                    actors[15][i]++;
                    if (actors[5][i] < lethalLevel) {
                        actors[15][i] = actors[15][i] + 2;
                    }
                    if (actors[15][i] <= 2) {
                        continue;
                    }
                    actors[15][i] = 0;
                    if (actors[16][i] != 3) {
                        actors[5][i]++;
                    } else if (actors[18][i] > 2 || i > 0) {
                        actors[5][i]--;
                        if (actors[5][i] < lethalLevel) {
                            actors[5][i] = 0;
                            actors[16][i] = 0;
                            if (i > 0) {
                                // An enemy arriving through a teleport starts a jump.
                                advancePath(i);
                                actors[16][i] = 0;
                            }
                        }
                    }
                }
                // Reaching maxHealthStage + 3 from an attack, outside a teleport, launches the
                // projectile and ends the attack.
                if ((actors[5][i] == maxHealthStage + 3) & (actors[16][i] != 3)) {
                    actors[5][i] = 0;
                    spawnProjectile(i);
                }
                // Past lethalLevel + 2, units that died normally (row 16 below 2) free their slot,
                // while those that entered a teleport move on.
                if (actors[5][i] > lethalLevel + 2) {
                    if (actors[16][i] < 2) {
                        actors[0][i] = 0;
                    } else {
                        teleportUnit(i);
                        actors[5][i] = lethalLevel + 2;
                        actors[16][i] = 3;
                    }
                }
            }
        }
    }

    /**
     * Fills the first free slot, from slot 1 for enemies, with a fresh unit. The player starts
     * with 100 - 40 * stageCycles health (100, 60 or 20) and speed 6; other types get 10 health
     * and speed 5, and type 3 gets 7 health and speed 2. Size comes from the first frame image, or
     * 20 by 20 if missing; with no free slot no unit appears.
     */
    private final void spawnUnit(int type, int x, int y) {
        int frame = (type - 1) * framesPerUnit;
        int width = 20;
        int height = 20;
        int health = 100 - healPerTick * stageCycles;
        int speedX = 6;
        int speedY = 6;
        if (type > 1) {
            health = 10;
            speedX = 5;
            speedY = 5;
        }
        if (type == 3) {
            health = 7;
            speedX /= 2;
            speedY /= 2;
        }
        try {
            width = unitImages[frame].getWidth();
            height = unitImages[frame].getHeight();
        } catch (Exception e) {}
        // slot 0 is reserved for the player
        int firstSlot = 0;
        if (type > 1) {
            firstSlot = 1;
        }
        for (int slot = firstSlot; slot < unitSlots; slot++) {
            if (actors[0][slot] <= 0) {
                for (int row = 0; row < actors.length; row++) {
                    actors[row][slot] = 0;
                }
                actors[0][slot] = type;
                actors[1][slot] = x;
                actors[2][slot] = y;
                // Enemies face left about half the time.
                if (slot > 0 && (randomPercent() < 50) & !gameOver) {
                    actors[4][slot] = 1;
                }
                actors[10][slot] = width;
                actors[11][slot] = height;
                actors[12][slot] = health;
                actors[13][slot] = speedX;
                actors[14][slot] = speedY;
                return;
            }
        }
    }

    /**
     * Contact damage: only the player's side loses healPerTick (40) health, so 100 falls to 60,
     * then 20, and the third contact kills; the enemy's health is unchanged. A vibration follows
     * when both survive.
     */
    private final void damageUnits(int i, int j) {
        if (noShake) {
            return;
        }
        int damage = healPerTick;
        if (i == 0) {
            actors[12][i] = actors[12][i] - damage;
        }
        if (j == 0) {
            actors[12][j] = actors[12][j] - damage;
        }
        if (actors[12][i] <= 0) {
            killUnit(i);
        }
        if (actors[12][j] <= 0) {
            killUnit(j);
        }
        if ((actors[12][i] > 0) & (actors[12][j] > 0)) {
            vibrate();
        }
    }

    /**
     * Runs one step of a jump: each call uses one triple, applying the x step (negated when facing
     * left, zero on a spring) if canMoveTo allows, the y step (doubled on a spring) and the state.
     * The eight triples rise 64 pixels over 42 across, or 128 straight up on a spring. At the end
     * the step resets to 0 and the spring flag clears, so gravity in moveUnit takes over.
     */
    private final void advancePath(int i) {
        if (pathPattern == null) {
            int stepX = 6;
            int stepY = -6;
            // triples of x step, y step and animation state for a jump
            pathPattern = new int[] {0, 0, 4, stepX, 3 * stepY, 5, stepX, 2 * stepY, 5, stepX, 2 * stepY, 5, stepX,
                    2 * stepY, 5, stepX, stepY, 5, stepX, stepY / 2, 5, stepX, stepY / 4, 6};
            patternLength = pathPattern.length;
        }
        int step = actors[3][i];
        boolean springing = actors[16][i] > 0;
        // releasing the key cuts the player's jump short
        if ((i == 0) & (keyCode == 0) && (step > 5) & (step < patternLength - 3) & !springing) {
            step = patternLength - 3;
        }
        try {
            int dx = pathPattern[step];
            if (actors[4][i] > 0) {
                dx = -dx;
            }
            if (springing) {
                dx = 0;
            }
            if (canMoveTo(i, actors[1][i] + dx, actors[2][i])) {
                actors[1][i] = actors[1][i] + dx;
            }
            actors[6][i] = dx;
            step++;
            int dy = pathPattern[step];
            if (springing) {
                dy *= 2;
            }
            actors[2][i] = actors[2][i] + dy;
            // Row 7 keeps the last y step, from which moveUnit starts its fall speed.
            actors[7][i] = pathPattern[step];
            step++;
            if (actors[5][i] < maxHealthStage) {
                actors[5][i] = pathPattern[step];
            }
            step++;
        } catch (Exception e) {}
        if (step >= patternLength) {
            step = 0;
            actors[16][i] = 0;
        }
        actors[3][i] = step;
    }

    /**
     * Continues every jump in progress once per frame.
     */
    private final void advanceAll() {
        for (int i = 0; i < unitSlots; i++) {
            if ((actors[0][i] > 0) & (actors[3][i] > 0)) {
                advancePath(i);
            }
        }
    }

    /**
     * Gravity for an airborne unit: the fall starts at the last y step (at least 1), grows by 2
     * each frame and is capped at 20 pixels, applied one pixel at a time so the unit stops on the
     * ground. After a full jump the last step is -1, so the falls are 1, 3, 5 pixels and so on.
     * Drift from row 6 continues, the player stomps what it lands on, and falling below the world
     * kills the unit.
     */
    private final void moveUnit(int i) {
        if (isAtTarget(i)) {
            return;
        }
        int fall = Math.abs(actors[7][i]);
        if (fall <= 0) {
            fall = 1;
        }
        actors[7][i] = fall + 2;
        if (fall > 20) {
            fall = 20;
        }
        for (int k = 0; k < fall; k++) {
            if (!isAtTarget(i)) {
                actors[2][i]++;
            }
        }
        int dx = actors[6][i];
        if (dx != 0 && canMoveTo(i, actors[1][i] + dx, actors[2][i])) {
            actors[1][i] = actors[1][i] + dx;
        }
        if (i == 0) {
            attackNearby(i, true);
        }
        if (actors[2][i] > worldHeight) {
            killUnit(i);
            if (i == 0) {
                // The camera then stops clamping to the bottom and follows the player down.
                clampY = false;
            }
        }
    }

    /**
     * Applies gravity and tile checks to every unit not in a jump, the player included unless
     * debugMode, when it is near the player, debugAll is set, or it is in the air.
     */
    private final void updateEnemies() {
        int playerX = actors[1][0];
        int playerY = actors[2][0];
        int first = 0;
        if (debugMode) {
            first = 1;
        }
        for (int i = first; i < unitSlots; i++) {
            if ((actors[0][i] > 0) & (actors[3][i] <= 0)
                    && Math.abs(actors[1][i] - playerX) < rangeX & Math.abs(actors[2][i] - playerY) < rangeY | debugAll
                            | !isArrived(i)) {
                moveUnit(i);
                checkTarget(i);
            }
        }
    }

    /**
     * Acts on the cell the unit stands in, or the one below if that has no height. Tile code
     * digitTileBase (48) is a spring: a grounded unit is launched at once on a doubled jump.
     * specialTile is a teleport: a grounded enemy, or the player holding key 56, starts the vanish
     * sequence with row 16 set to 2 and the tile's index in row 17.
     */
    private final void checkTarget(int i) {
        int col = actors[20][i];
        int row = actors[21][i];
        try {
            byte tile = mapTiles[col][row];
            byte height = mapCosts[col][row];
            if ((height <= 0) & (row <= mapMaxY)) {
                row++;
                tile = mapTiles[col][row];
                height = mapCosts[col][row];
            }
            if (height > 0) {
                if (tile == digitTileBase && isArrived(i)) {
                    actors[16][i] = 1;
                    advancePath(i);
                }
                if ((tile == specialTile) & (specialCount > 0) && isArrived(i)
                        && ((i > 0) | (keyCode == 56)) && actors[5][i] < lethalLevel) {
                    actors[16][i] = 2;
                    actors[5][i] = lethalLevel;
                    int found = 0;
                    int k = 0;
                    while (k < specialCount) {
                        if (!((specialPositions[0][k] == col) & (specialPositions[1][k] == row))) {
                            k++;
                            continue;
                        }
                        found = k;
                        if (i == 0) {
                            setStatus(1);
                        }
                        break;
                    }
                    actors[17][i] = found;
                    return;
                }
            }
        } catch (Exception e) {}
    }

    /**
     * Touching a goal tile (71 or 72) in the 3 by 3 cells around the player ends the stage at the
     * next checkTimer.
     */
    private final void markNearbyTiles() {
        int col = (actors[1][0] + 10) / 20;
        int row = actors[2][0] / 20;
        for (int r = row - 1; r <= row + 1; r++) {
            for (int c = col - 1; c <= col + 1; c++) {
                try {
                    byte tile = mapTiles[c][r];
                    if (tile == 71 || tile == 72) {
                        levelDone = true;
                    }
                } catch (Exception e) {}
            }
        }
    }

    /**
     * Refreshes rows 19 to 22 from cellInfo and reports whether the unit stands on ground; within
     * 1 pixel it is snapped onto it.
     */
    private final boolean isAtTarget(int i) {
        int[] info = cellInfoAt(i);
        boolean onGround = info[0] == info[1];
        if (!onGround && Math.abs(info[0] - info[1]) < 2) {
            actors[2][i] = info[1];
            onGround = true;
        }
        actors[20][i] = info[2];
        actors[21][i] = info[3];
        actors[22][i] = info[4];
        if (onGround) {
            actors[19][i] = 1;
        } else {
            actors[19][i] = 0;
        }
        return onGround;
    }

    /**
     * Uses the grounded flag from the last isAtTarget call without recomputing it.
     */
    private final boolean isArrived(int i) {
        return actors[19][i] > 0;
    }

    /**
     * Accepts a move while the 20-pixel box stays inside the world width. Ground up to 10 pixels
     * higher is climbed by lifting the unit onto it, while higher ground blocks. Enemies are also
     * blocked by a drop of more than 10 pixels, so they turn at ledges, while the player may walk
     * off. The probed tile is recorded in row 22.
     */
    private final boolean canMove(int i, int x, int y, int dx) {
        boolean allowed = false;
        boolean isEnemy = i > 0;
        if ((x >= 0) & (x + 20 <= worldWidth)) {
            allowed = true;
            int currentY = actors[2][i];
            int[] info = cellInfo(x, y);
            actors[22][i] = info[4];
            if ((info[1] < currentY) | isEnemy & (info[1] > currentY)) {
                // small steps are climbed, larger ones block the move
                if (Math.abs(currentY - info[1]) <= 10) {
                    if (info[1] < currentY) {
                        actors[2][i] = info[1];
                    }
                } else {
                    allowed = false;
                }
            }
        }
        return allowed;
    }

    private final boolean canMoveTo(int i, int x, int y) {
        return canMove(i, x, y, 0);
    }

    /**
     * Vibrates 110 ms when enabled, then sleeps 100 ms on the calling thread, which for every call
     * in this class is the game loop.
     */
    final void vibrate() {
        if (GameData.vibrationOn) {
            try {
                FakeDisplay.getDisplay(MainMidlet.midlet).vibrate(110);
                Thread.sleep(100L);
            } catch (Exception e) {}
        }
    }

    /**
     * Launches a unit's projectile into the first free slot; with all slots busy nothing is fired.
     * The stored frame is image index + 1, (type - 1) * 15 + 14, so 0 can mark a free slot. It
     * starts 20 pixels ahead of the unit's centre and 10 up, moving 10 pixels per frame; facing
     * left it starts 20 pixels plus its own width to the left and flies left.
     */
    private final void spawnProjectile(int i) {
        int frame = (actors[0][i] - 1) * framesPerUnit + tileNumberOffset + 1;
        int x = actors[1][i] + 10;
        int y = actors[2][i] + 10;
        int offsetX = 20;
        int offsetY = -10;
        int speedX = 10;
        int speedY = 0;
        int width = 10;
        int height = 10;
        try {
            width = unitImages[frame - 1].getWidth();
            height = unitImages[frame - 1].getHeight();
        } catch (Exception e) {}
        if (actors[4][i] > 0) {
            offsetX = -offsetX - width;
            speedX = -speedX;
        }
        int slot = 0;
        while (slot < effectSlots) {
            if (effects[0][slot] > 0) {
                slot++;
                continue;
            }
            effects[0][slot] = frame;
            effects[1][slot] = x + offsetX;
            effects[2][slot] = y + offsetY;
            effects[3][slot] = speedX;
            effects[4][slot] = speedY;
            effects[5][slot] = width;
            effects[6][slot] = height;
            break;
        }
    }

    /**
     * Draws each live projectile near the view with its image index; leftward ones use the
     * mirrored copy.
     */
    private final void drawProjectiles(Graphics g) {
        for (int i = 0; i < effectSlots; i++) {
            int frame = effects[0][i];
            if (frame > 0) {
                int x = effects[1][i] - cameraX;
                int y = effects[2][i] - cameraY + topOffset;
                if ((x >= -20) & (x <= screenWidth) & (y >= -20) & (y <= viewHeight + topOffset)) {
                    try {
                        int mirror = 0;
                        int index = frame - 1;
                        byte offset = tileData[4][index];
                        if (effects[3][i] < 0) {
                            mirror = spriteOffset;
                        }
                        g.drawImage(unitImages[index + mirror], x, y, Graphics.TOP | Graphics.LEFT);
                    } catch (Exception e) {}
                }
            }
        }
    }

    /**
     * Snow: the flake count is density * width * height / 16384, so density 4 on a 176 by 188 view
     * gives 8. Flakes are 1 or 2 pixels, move -5 to 4 across and 2 to 11 down per frame, and wrap
     * at the view edges.
     */
    final void drawSnow(Graphics g, int density) {
        if (snowData == null) {
            snowData = new int[5][density * screenWidth * viewHeight / 16384];
            for (int k = 0; k < snowData[0].length; k++) {
                snowData[0][k] = 1 + Math.abs(random.nextInt() % 2);
                snowData[1][k] = Math.abs(random.nextInt() % screenWidth);
                snowData[2][k] = Math.abs(random.nextInt() % viewHeight);
                snowData[3][k] = random.nextInt() % 10 >> 1;
                snowData[4][k] = 2 + Math.abs(random.nextInt() % 10);
            }
        }
        int count = snowData[0].length;
        g.setColor(16777215);
        for (int k = 0; k < count; k++) {
            if (!((snowData[3][k] == 0) & (snowData[4][k] == 0))) {
                g.fillRect(snowData[1][k], snowData[2][k] + topOffset, snowData[0][k], snowData[0][k]);
                snowData[1][k] += snowData[3][k];
                snowData[2][k] += snowData[4][k];
                if (snowData[2][k] < 0) {
                    snowData[2][k] += viewHeight;
                }
                if (snowData[2][k] > viewHeight) {
                    snowData[2][k] -= viewHeight;
                }
                if (snowData[1][k] < 0) {
                    snowData[1][k] += screenWidth;
                }
                if (snowData[1][k] > screenWidth) {
                    snowData[1][k] -= screenWidth;
                }
            }
        }
    }

    /**
     * Draws from the last slot to the first so the player in slot 0 ends on top. Row 18 counts the
     * frames a unit has been on screen, up to 100, and resets off screen.
     */
    private final void drawUnits(Graphics g) {
        for (int i = unitSlots - 1; i >= 0; i--) {
            if (actors[0][i] > 0) {
                int x = actors[1][i] - cameraX;
                int y = actors[2][i] - cameraY + topOffset;
                if ((x >= -20) & (x <= screenWidth) & (y >= -20) & (y <= viewHeight + topOffset)) {
                    drawUnit(g, i, x, y);
                    if (actors[18][i] < 100) {
                        actors[18][i]++;
                    }
                } else {
                    actors[18][i] = 0;
                }
            }
        }
    }

    /**
     * Each scroll moves the camera by scrollAmount, 2 pixels.
     */
    private final void scrollDown() {
        cameraY += scrollAmount;
    }

    private final void scrollLeft() {
        cameraX -= scrollAmount;
    }

    private final void scrollRight() {
        cameraX += scrollAmount;
    }

    private final void scrollUp() {
        cameraY -= scrollAmount;
    }

    /**
     * Repeats the static initializer's assignments, restoring the class's statics to their first
     * values.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("w");
        firstLoad = true;
        bufferSize = 2048;
        memoryLimit = 1536;
        titleCode = "TR";
        startLives = 3;
        musicSong = 7;
        debugMode = false;
        noShake = false;
        noSound = false;
        stageCycles = 0;
        score = 0;
        maxLevel = 9;
        firstRun = true;
        inLevel = false;
        statusCode = -1;
    }

    /**
     * Sets every static to zero, false or null, dropping the label table and the music player.
     */
    public static void staticSuperCleaningRoutine() {
        menuLabels = null;
        stageCycles = 0;
        debugMode = false;
        noShake = false;
        noSound = false;
        startLives = 0;
        musicSong = 0;
        memoryLimit = 0;
        maxLevel = 0;
        bufferSize = 0;
        firstRun = false;
        inLevel = false;
        titleCode = null;
        firstLoad = false;
        music = null;
        score = 0;
        statusCode = 0;
    }
}
