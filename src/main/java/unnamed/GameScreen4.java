/*
 * Runs a beat-timed number-entry game on a fixed 176×205 screen. A frame loop in run() advances a
 * state machine (splash screens, initialisation, data-driven menus, round loading, play, end of
 * round, exit countdown), and paint() draws whatever the current state needs. During play the
 * player types the digits of a shown row with keys 1-4 and then presses its trigger digit 7-9
 * inside a short window at the bar boundary. advanceStage then scores the bar, moves a meter
 * toward a goal and picks the next rows from the puzzle tables. All state lives in static fields
 * shared by the loop, the key callback and the painter: KEYPRESSED only queues keys, and the
 * per-frame handlers consume the queue. Menus are scriptTable rows interpreted by processKeys and
 * drawScene, and settings and high scores are read from and written to a record store.
 */
package unnamed;

import com.telrivia.fullscreen.FullCn;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import calrarel.FakeDisplay;
import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

/**
 * Every field is static, so the instance methods (run, paint, the key callbacks) and the static
 * helpers all read and write one shared set of state; the constructor only chooses the first
 * state.
 */
public final class GameScreen4 extends FullCn implements Runnable, PublicKeys {
    /**
     * Puzzle row last returned by pickRandomSlot, so the next pick in the same range can step past
     * it; -1 at start matches no row.
     */
    private static int lastRandom;
    /**
     * Set when the bottom HUD bar must be restored from the back buffer and fully redrawn on the
     * next drawHud call.
     */
    private static boolean flashPending;
    /**
     * True while the in-game pause menu (screen 16) is shown; updatePlaying then runs only
     * processKeys.
     */
    private static boolean paused;
    /**
     * Time stamp of the previous frame in run(). Resetting it (resumeGame, resetStage, states 1
     * and 3) keeps waiting or loading time out of the next frame's elapsed value.
     */
    private static long lastTick;
    private static Random rng;
    private static Font font;
    private static int fontHeight;
    /**
     * Requests a full-screen redraw in drawPlaying instead of the usual partial clip; drawPlaying
     * clears it as soon as it reads it.
     */
    private static boolean repaintNeeded;
    /**
     * Main state of the run() loop: 7 and 6 splash screens, 0 initialisation, 1 menu setup, 2
     * menus, 3 loading a round, 4 play, 5 end of round, 8 exit countdown.
     */
    private static byte state;
    /**
     * Marks a pause the player chose with a key, so showNotify does not resume it when the screen
     * comes back.
     */
    private static boolean pauseRequested;
    /**
     * True while state 3 loads a round; KEYPRESSED drops keys then. run() clears it at the start
     * of every frame.
     */
    public static boolean loading;
    /**
     * paint draws only when this is set and clears it; run() and showLoading set it right before
     * asking for a repaint.
     */
    public static boolean repaintFlag;
    /**
     * 0 is the tutorial, driven by updateScene; 1, 2 and 3 are play modes. Mode 3 counts its clock
     * up and drains the meter, the others count down two minutes toward a goal.
     */
    private static int gameMode;
    /**
     * Millisecond accumulator for the timed states: the splash screens (updateFlash) and the exit
     * screen (state 8).
     */
    private static long timeElapsed;
    /**
     * Entry 0-4 chosen on the level screen. Entries 3 and 4 reuse the sprite sets of 1 and 2
     * (level - 2) and play stages 5-9.
     */
    private static byte level;
    /**
     * In mode 2, the round number 0-2 within a three-round run (finishScene counts it up). Mode 1
     * forces 2 and mode 3 forces 1; variant 2 shows a single sprite that steps through meter
     * thresholds.
     */
    private static byte variant;
    /**
     * Percentage 0-100 of the loading bar drawn by drawTitle; showLoading adds to it and caps it
     * at 100.
     */
    private static byte loadProgress;
    /**
     * Stage 0-9. stage % 5 indexes the per-stage tables, and stages 5-9 use two-beat bars, ×1.5
     * meter limits and their own high-score rows.
     */
    private static int stage;
    /**
     * Option 0-2 chosen on the hand screen (screen kind 8); enterGame and processKeys add it into
     * sprite ids.
     */
    private static int selector;
    /**
     * selector as it was when the hand screen opened, restored if the player leaves with key 22.
     */
    private static byte savedSelector;
    /**
     * Value cycled 0-4 by item type 12; a round only starts while it does not exceed
     * unlockedLevel.
     */
    private static byte subLevel;
    /**
     * Mode 3 clock at the moment the round ended, shown by drawHud during the end phases instead
     * of the end delay.
     */
    private static int savedTimer;
    /**
     * Number of two-minute steps already applied in mode 3; each raises the allowed stage range
     * once.
     */
    private static byte bonusStep;
    /**
     * Text block (language) chosen on screen 12, or -1 before any choice; saved as a byte and
     * passed to loadTexts at start.
     */
    private static int levelIndex;
    /**
     * Sound and vibration settings, toggled on screen 4 and saved with the records.
     */
    private static boolean soundOn;
    private static boolean vibrateOn;
    /**
     * Highest level entry the player may start; raised after a mode 2 win at that entry and saved
     * with the records.
     */
    private static byte unlockedLevel;
    /**
     * Three-letter name stored with new high scores; the name editor keeps the first letter in A-Z
     * and the others in a-z.
     */
    private static String playerName;
    /**
     * Six high-score tables of five entries, best first. Row = 2 × (gameMode - 1), plus 1 for
     * stages 5-9; insertScore, drawScene and the name confirmation all use this layout.
     */
    private static int[][] scores;
    /**
     * Names parallel to scores; insertScore shifts both arrays together.
     */
    private static String[][] scoreNames;
    /**
     * Slot s covers puzzleTable rows rangeBounds[s] up to but not including rangeBounds[s + 1];
     * the slot number equals the digit count of its rows.
     */
    private static int[] rangeBounds;
    /**
     * Fixed puzzle row used first at each stage index, before random rows take over.
     */
    private static int[] stageStarts;
    /**
     * Puzzle rows: up to five digits (1-4), the trigger digit in column 5 and the digit count in
     * column 6.
     */
    private static int[][] puzzleTable;
    /**
     * Per stage index a list of steps. Column 0 is the meter gain on success, column 1 the loss on
     * a miss, column 2 the slot the next random puzzle comes from.
     */
    private static short[][][] stepTable;
    /**
     * Mode 3 meter loss per miss, indexed by row length - 1 (halved for phase 3).
     */
    private static int[] bonusValues;
    /**
     * Points for a success: row 0 for four-beat bars, row 1 for two-beat bars, column by digit
     * count.
     */
    private static int[][] pointTable;
    /**
     * Character codes of '0' to '9'; handleKey compares keys with them and uses the index as the
     * digit.
     */
    private static int[] keyCodes;
    /**
     * Current first row as built by buildRow: the digits, then the trigger digit as the last
     * element; null when there is none.
     */
    private static int[] matchSeq;
    /**
     * Optional second row, built from nextBall, belonging to the next stage up; null when not
     * offered.
     */
    private static int[] matchSeq2;
    /**
     * Puzzle row indexes the two rows are built from; -1 means no row.
     */
    private static int currentBall;
    private static int nextBall;
    /**
     * Number of leading digits typed correctly in the current bar.
     */
    private static int matchIndex;
    /**
     * Which row the typing is matching: 0 still both, 1 first row, 2 second row, -1 failed.
     */
    private static int matchType;
    /**
     * Height of the row panel, animated between 26 (one row) and 47 (two rows).
     */
    private static int panelHeight;
    /**
     * prev* fields hold what drawPanel, drawMeter and drawHud last drew, so unchanged parts are
     * skipped; -1 or a reset forces a redraw.
     */
    private static int prevPanelHeight;
    private static int prevComboIdx;
    /**
     * Milliseconds into the current 1000 ms beat.
     */
    private static int beatTimer;
    /**
     * Beat within the bar, 0 to beatsPerBar - 1.
     */
    private static int beatIndex;
    private static int prevArrowState;
    private static int prevStage;
    private static int prevBall;
    /**
     * 4 for stages 0-4 and 2 for stages 5-9; a bar is the time the player has for one row.
     */
    private static int beatsPerBar;
    /**
     * Round phase: 0 waiting, 1 success this bar, 2 miss, 3 trigger in the window without a
     * complete row, 7 start countdown, 8 goal reached, 9 round lost or meter empty.
     */
    private static int phase;
    /**
     * Set when a complete row is triggered early, outside the timing window; a second early
     * trigger in the same bar then fails.
     */
    private static boolean ballSent;
    /**
     * Set when a new bar starts; updateBeat acts on it 250 ms later, once the early part of the
     * timing window has closed.
     */
    private static boolean beatFlag;
    /**
     * Highest stage index reached; after a miss, a second row returns only if this lies above
     * maxStage.
     */
    private static int peakStage;
    /**
     * Current position in stepTable: stage index and step within it.
     */
    private static int stageIdx;
    private static int stepIdx;
    /**
     * Lowest stage index a miss can drop to.
     */
    private static int maxStage;
    /**
     * Highest stage index reachable, at most 4, the last row of stepTable.
     */
    private static int topStage;
    /**
     * Which badge drawTimerText shows from winLoseImage (0, 1 or 2), -1 for none; resultTimer
     * counts its remaining milliseconds.
     */
    private static int resultType;
    /**
     * Index of a text shown over the play area, -1 for none; 120 means the start countdown.
     */
    private static int timerMsg;
    /**
     * Sprite id, taken from effectIds, of the last random effect; updateEffects uses it to place,
     * gate and clean up after the effect.
     */
    private static byte spawnKind;
    /**
     * Row of effectIds that spawnSprites were built from.
     */
    private static byte spawnSetIdx;
    /**
     * Set while an effect sprite overlaps the meter column, so drawPlaying widens its clip and
     * drawMeter repaints the meter.
     */
    private static boolean meterDirty;
    private static short resultTimer;
    /**
     * Meter cap, goal and current value. Success adds to meter and misses take away; in modes 1
     * and 2 reaching goal by the end wins, in mode 3 reaching 0 loses.
     */
    private static int maxMeter;
    private static int goal;
    private static int meter;
    private static int prevMeter;
    /**
     * Per-stage tables indexed by stage % 5: meter cap, goal, mode 3 starting meter and threshold
     * percentages.
     */
    private static short[] maxTable;
    private static short[] goalTable;
    private static byte[] timeTable;
    private static byte[] pctTable;
    /**
     * Meter values at which the variant 2 sprite steps forward; filled by computeThresholds.
     */
    private static short[] thresholds;
    /**
     * Number of thresholds the display has shown so far.
     */
    private static byte thresholdIdx;
    /**
     * Set while a threshold flash holds the round; play logic stops until a key press clears it.
     */
    private static boolean pendingMenu;
    /**
     * Running score; drawHud reads it digit by digit.
     */
    private static int score;
    private static int prevScore;
    /**
     * Rank 0-4 of the score insertScore just placed, or -1; the results screen edits that entry's
     * name.
     */
    private static int newEntryIdx;
    /**
     * Round clock in milliseconds, counting down in modes 1 and 2 and up in mode 3; reused as the
     * 4000 ms end delay.
     */
    private static int timeLeft;
    private static int prevTime;
    /**
     * Keys pressed since the last frame, up to six; keyCount is how many are valid.
     */
    public static int[] keyQueue;
    public static int keyCount;
    /**
     * Rectangle of the text panel used by drawSplashPanel; set by initMenu, the exit screen and
     * tutorial scenes.
     */
    private static int menuX;
    private static int menuY;
    private static int menuW;
    private static int menuH;
    /**
     * Text panel offset in pixels, 0 or negative; scrollAtEnd is 1 when text continues below the
     * panel.
     */
    private static int scroll;
    private static int scrollAtEnd;
    /**
     * Pixel widths of the soft-key labels texts[25] and texts[22], computed in loadTexts for the
     * label boxes in play.
     */
    private static int msgWidthA;
    private static int msgWidthB;
    /**
     * Current tutorial scene; prevScene detects the first frame of a new scene.
     */
    private static byte sceneId;
    private static byte prevScene;
    /**
     * Text index shown in the tutorial text panel.
     */
    private static byte sceneCounter;
    /**
     * True in tutorial scenes that show a text panel and wait for key 21.
     */
    private static boolean sceneBar;
    private static Image titleImage;
    private static Image bgImage;
    private static Image numberImage;
    private static Image iconImage;
    private static Image winLoseImage;
    private static Image comboImage;
    private static Image triggerImage;
    private static Image ejectImage;
    private static Image ballsImage;
    private static Sprite3 leftSprite;
    private static Sprite3 rightSprite;
    private static Sprite3 levelSprite;
    private static Sprite3 extraSprite;
    private static Sprite3 starSprite;
    private static Sprite3 handSprite;
    /**
     * Offscreen 176×205 image holding the background; drawBuffer copies it back through a clip to
     * restore regions without redrawing them.
     */
    private static Image backBuffer;
    /**
     * Two layered pairs: mainSprites are restarted after a success, subSprites after a miss, and
     * mainSide picks which pair is drawn. Variant 2 and the end phases use mainSprites[0] alone.
     */
    private static Sprite3[] mainSprites;
    private static Sprite3[] subSprites;
    /**
     * Two sprites for the threshold flash, created only for effect set 2.
     */
    private static Sprite3[] flashSprites;
    private static boolean mainSide;
    private static Sprite3 helpSprite;
    private static Sprite3 bonusSprite;
    private static Sprite3 effectSprite;
    /**
     * spawnSprites hold the random effects of the current set; effectPool holds three meter-driven
     * bonus sprites in set 0.
     */
    private static Sprite3[] spawnSprites;
    private static Sprite3[] effectPool;
    /**
     * Milliseconds until the next random effect.
     */
    private static int spawnTimer;
    /**
     * Sprite ids per effect set: row 0 feeds effectPool, the other rows feed spawnSprites.
     */
    private static byte[][] effectIds;
    /**
     * Strings of the chosen language, loaded by loadTexts.
     */
    private static String[] texts;
    /**
     * Text indexes of the labels for level entries 0-4; entries 3 and 4 reuse the labels of 1 and
     * 2.
     */
    private static int[] charIds;
    /**
     * Maps the language list entry to its block number in the text resource.
     */
    private static int[] sceneOrder;
    /**
     * Menu screens. Each starts with a header {kind, title text, back target, flags}; kinds: 0
     * list, -5 language list, 1 level select, 2 and 7 option screens, 3 text, 4 high scores, 6
     * results, 8 hand select, 9 pause. Flag bit 1 shows the accept label and bit 2 allows going
     * back. Item rows follow, first value the item type.
     */
    private static short[][][] scriptTable;
    /**
     * Index of the current screen in scriptTable; menuIndex selects an item, where item i is row i
     * + 1.
     */
    private static byte scriptPos;
    private static byte menuIndex;
    /**
     * Pixel width + 1 of each character code, used for wrapping and label widths.
     */
    private static byte[] charWidths;
    /**
     * Panel border colours, three lines from the outside in, one row per beat of a four-beat bar.
     */
    private static int[][] colorTable;
    /**
     * Keeps the run() loop going; shutdown clears it.
     */
    private static boolean running;

    static {
        // Defaults used until state 0 loads the saved record; staticClinitSuperClone repeats these
        // assignments.
        CalraRel.classLoaded("c");
        lastRandom = -1;
        flashPending = false;
        // 32, 0 and 8 are Font.FACE_MONOSPACE, STYLE_PLAIN and SIZE_SMALL; most layout arithmetic
        // below is derived from this font's height.
        font = Font.getFont(32, 0, 8);
        fontHeight = font.getHeight();
        pauseRequested = false;
        timeElapsed = 0L;
        variant = 0;
        levelIndex = -1;
        soundOn = true;
        vibrateOn = false;
        unlockedLevel = 0;
        playerName = "Aaa";
        // Default tables, best first in each row; a saved record replaces them.
        scores = new int[][] {
          { 5945, 3605, 1400,  320, 185},
          {12120, 5640, 2470, 1180, 370},
          { 5945, 3605, 1400,  320, 185},
          {12120, 5640, 2470, 1180, 370},
          { 5945, 3605, 1400,  320, 185},
          {12120, 5640, 2470, 1180, 370},
        };
        scoreNames = new String[][] {
          { "Ren", "Tam", "Vic", "Ned", "Oda"},
          { "Tam", "Ned", "Ren", "Vic", "Oda"},
          { "Ren", "Tam", "Vic", "Ned", "Oda"},
          { "Tam", "Ned", "Ren", "Vic", "Oda"},
          { "Ren", "Tam", "Vic", "Ned", "Oda"},
          { "Tam", "Ned", "Ren", "Vic", "Oda"},
        };
        // Example: slot 2 is rows 4 to 6, the two-digit rows; rangeBounds[6], 21, is the number of
        // puzzle rows.
        rangeBounds = new int[] {0, 1, 4, 7, 12, 17, 21};
        // Example: stage index 2 starts on row 4 {2,3,...}, a two-digit row.
        stageStarts = new int[] {0, 1, 4, 8, 7, 12};
        // Example: row 4 {2,3,0,0,0,8,2} has two digits, 2 and 3, and trigger 8.
        puzzleTable = new int[][] {
          {  0,  0,  0,  0,  0,  8, 0},
          {  1,  0,  0,  0,  0,  8, 1},
          {  2,  0,  0,  0,  0,  9, 1},
          {  3,  0,  0,  0,  0,  8, 1},

          {  2,  3,  0,  0,  0,  8, 2},
          {  3,  1,  0,  0,  0,  9, 2},
          {  1,  2,  0,  0,  0,  8, 2},

          {  1,  2,  3,  0,  0,  8, 3},
          {  3,  2,  1,  0,  0,  9, 3},
          {  2,  1,  3,  0,  0,  8, 3},
          {  4,  1,  1,  0,  0,  9, 3},
          {  2,  4,  3,  0,  0,  8, 3},

          {  1,  2,  3,  1,  0,  9, 4},
          {  1,  3,  1,  2,  0,  9, 4},
          {  2,  3,  1,  2,  0,  8, 4},
          {  4,  1,  3,  1,  0,  8, 4},
          {  2,  1,  4,  3,  0,  9, 4},

          {  1,  3,  3,  1,  2,  9, 5},
          {  3,  1,  1,  2,  1,  8, 5},
          {  4,  1,  3,  1,  4,  9, 5},
          {  3,  1,  4,  1,  4,  9, 5},
        };
        // Example: stage index 0, step 1 {2,3,1,20}: success adds 2 to the meter, a miss subtracts
        // 3, and the next puzzle comes from slot 1. Each stage row is one entry longer than the
        // one before.
        stepTable = new short[][][] {
          {{  1,  3,  0, 10}, {  2,  3,  1, 20}, {  3,  3,  2, 20}, {  4,  5,  2, 30}},
          {{  2,  5,  1, 15}, {  3,  5,  2, 30}, {  5,  5,  2, 30}, {  6,  9,  3, 45}, {  8, 17,  3,  75}},
          {{  3,  9,  2, 30}, {  6,  9,  3, 90}, {  9,  9,  3, 90}, { 12, 18,  3,150}, { 15, 33,  4,150}, { 18, 51,  4, 240}},
          {{  5, 14,  3,135}, {  9, 14,  3,135}, { 14, 14,  4,225}, { 18, 27,  4,225}, { 23, 50,  4,360}, { 27, 77,  5,360}, { 32,108,  5,585}},
          {{  6, 18,  3,300}, { 12, 18,  4,300}, { 18, 18,  4,300}, { 24, 36,  4,480}, { 30, 66,  4,480}, { 36,102,  5,780}, { 42,144,  5,780}, { 48,198,  5,780}},
        };
        bonusValues = new int[] {3, 5, 10, 20, 30, 35};
        // Example: a three-digit row scores pointTable[0][3] = 40 with four beats per bar and
        // pointTable[1][3] = 80 with two.
        pointTable = new int[][] {
          {10, 20, 30, 40, 70, 150},
          {20, 35, 60, 80, 140, 350},
        };
        keyCodes = new int[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        maxTable = new short[] {100, 140, 170, 200, 250};
        goalTable = new short[] {50, 90, 120, 150, 180};
        timeTable = new byte[] {100, 90, 85, 80, 80};
        pctTable = new byte[] {10, 25, 50, 75, 100};
        thresholds = new short[] {0, 0, 0, 0, 0};
        keyQueue = new int[6];
        mainSprites = new Sprite3[] {null, null};
        subSprites = new Sprite3[] {null, null};
        flashSprites = new Sprite3[] {null, null};
        // Row 0 serves effect set 0 (the meter bonus); initEffects uses row set + 1 for random
        // spawns.
        effectIds = new byte[][] {
          {0x26, 0x27, 0x28},
          {0x34, 0x33, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D},
          {0x34, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x37, 0x38, 0x39},
          {0x34, 0x2B, 0x38, 0x37, 0x39, 0x33},
          {0x34, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x37, 0x38, 0x39},
        };
        charIds = new int[] {12, 13, 14, 13, 14};
        sceneOrder = new int[] {0, 1, 2, 4, 3};
        // Screen 0's list row {10, 10,1, 19,2, 17,3, 27,4, 3,5, 30,-1} holds six (text, target)
        // pairs after the type; the last target, -1, opens the exit screen.
        scriptTable = new short[][][] {
          {
            {0, 22, 0, 1},
            {10, 10, 1, 19, 2, 17, 3, 27, 4, 3, 5, 30, -1},
          },
          {
            {1, 10, 0, 2},
            {11, 0},
            {23, 5, 6, 0},
            {23, 34, 7, 0},
            {23, 33, 8, 0},
          },
          {
            {0, 19, 0, 3},
            {10, 1, -6, 5, 10, 34, 9, 33, 11},
          },
          {
            {4, 17, 0, 2},
            {16},
          },
          {
            {7, 27, 0, 2},
            {18},
            {19, 12},
          },
          {
            {3, 3, 0, 2},
            {15, 4},
          },
          {
            {2, 5, 1, 2},
            {11, 0},
            {14, 23},
            {14, 16},
          },
          {
            {2, 34, 1, 2},
            {11, 0},
            {22, 15},
            {13},
          },
          {
            {2, 33, 1, 2},
            {11, 0},
            {13},
          },
          {
            {3, 34, 2, 2},
            {15, 57},
          },
          {
            {3, 5, 2, 2},
            {15, 55},
          },
          {
            {3, 33, 2, 2},
            {15, 56},
          },
          {
            {-5, 21, 0, 1},
            {10, 8, -5, 9, -5, 11, -5, 32, -5, 20, -5},
          },
          {
            {6, 22, 0, 1},
            {20},
          },
          new short[0][],
          {
            {8, 29, 7, 2},
            {25},
          },
          {
            {9, 22, 0, 1},
            {26, 22, -8},
            {26, 30, -1},
          },
        };
        // Filled in state 0 from the font, before loadTexts measures the soft-key labels.
        charWidths = new byte[256];
        colorTable = new int[][] {
          {4947899, 341617, 11070973},
          {16774504, 16774504, 16774504},
          {16747008, 16747008, 16747008},
          {16711680, 16711680, 16711680},
        };
        running = true;
    }

    /**
     * Inserts score into the table for the current mode and stage range. It finds the first entry
     * the score beats strictly, so a tie stays below the older entry, and shifts that entry and
     * everything below down one place, dropping the last. Returns and stores the rank, or -1 when
     * no entry is beaten. Example: {5945,3605,1400,320,185} with score 1500 gives rank 2 and
     * {5945,3605,1500,1400,320}.
     */
    private static final int insertScore() {
        int j = 0;
        newEntryIdx = -1;

        if (gameMode == 1) {
            j = 0;
        }
        if (gameMode == 2) {
            j = 2;
        }
        if (gameMode == 3) {
            j = 4;
        }
        if (stage >= 5) {
            j++;
        }

        for (int i = 0; i < scores[j].length; i++) {
            if (score > scores[j][i]) {
                // Walks upward from the second-to-last place, so each entry is copied before it is
                // overwritten.
                for (int k = scores[j].length - 2; k >= i; k--) {
                    scores[j][k + 1] = scores[j][k];
                    scoreNames[j][k + 1] = scoreNames[j][k];
                }
                scores[j][i] = score;
                scoreNames[j][i] = playerName;
                // Screen 13 is the results screen, where the player edits the name for the new
                // entry.
                scriptPos = 13;
                newEntryIdx = i;

                return i;
            }
        }
        return -1;
    }

    /**
     * Pauses only during play and only once, switches the menu to screen 16 (the pause menu
     * processKeys handles while paused) and asks for a full redraw so the menu covers a fresh
     * frame.
     */
    public static final void pauseGame() {
        if ((state != 4) || paused)
            return;
        paused = true;
        repaintNeeded = true;
        scriptPos = 16;
        menuIndex = 0;
    }

    /**
     * Clears the pause in any state but only touches redraw and the clock in play; resetting
     * lastTick keeps the paused time out of the next frame, so timers continue where they stopped.
     */
    public static final void resumeGame() {
        paused = false;
        if (state != 4)
            return;
        repaintNeeded = true;
        lastTick = System.currentTimeMillis();
    }

    /**
     * One play frame in state 4. Effects run before the pendingMenu check, so a threshold flash
     * keeps animating while play waits for a key. Queued keys are judged before the clock moves,
     * and updateBeat runs last, so a trigger pressed this frame is judged against the beat
     * position it was pressed in.
     */
    private final void updatePlaying(long elapsed) {
        if (paused) {
            processKeys(elapsed);
            return;
        }

        updateEffects(elapsed);

        if (pendingMenu)
            return;

        // The tutorial handles its own keys and beats in updateScene.
        if (gameMode == 0) {
            updateScene(elapsed);
            return;
        }

        for (int i = 0; i < keyCount; i++)
            handleKey(keyQueue[i]);

        // All queued keys are consumed here.
        keyCount = 0;

        // Mode 3 counts up from 0 and modes 1 and 2 count down from 120000 ms; in end phases 8 and
        // 9 every mode counts down the 4000 ms delay set by resetStage.
        if ((gameMode == 3) && (phase != 8) && (phase != 9))
            timeLeft += (int) elapsed;
        else
            timeLeft -= (int) elapsed;

        mainSprites[0].update(elapsed);

        // The second layer and the miss pair only animate while a round runs and outside variant
        // 2, which uses mainSprites[0] alone.
        if ((phase != 8) && (phase != 9) && (variant != 2)) {
            mainSprites[1].update(elapsed);
            subSprites[0].update(elapsed);
            subSprites[1].update(elapsed);
        }

        // Phase 7 is the start countdown: play begins 4250 ms in, e.g. when a mode 1 clock drops
        // below 115750 or a mode 3 clock passes 4250. Building matchSeq and clearing beatFlag
        // start the first bar with a fresh row, and prevArrowState 2 makes drawPanel restore both
        // trigger areas.
        if (phase == 7) {
            if (gameMode == 3) {
                if (timeLeft > 4250) {
                    phase = 0;
                    matchSeq = buildRow(currentBall);
                    beatFlag = false;
                    prevArrowState = 2;
                }
            } else {
                if (timeLeft < 120000 - 4250) {
                    phase = 0;
                    matchSeq = buildRow(currentBall);
                    beatFlag = false;
                    prevArrowState = 2;
                }
            }
        } else if ((phase == 8) || (phase == 9)) {
            // In the end phases the round closes (state 5, finishScene) once the 4000 ms delay has
            // run out; in normal play a clock at or below zero ends the round through resetStage,
            // which decides the outcome by the meter.
            if (timeLeft <= 0)
                state = 5;

        } else if (timeLeft <= 0)
            resetStage();

        // updateBeat also calls advanceStage once per bar, so a bar is scored only after this
        // frame's keys were judged.
        updateBeat(elapsed);
    }

    /**
     * Draws a play frame. Without a full repaint the clip covers y 57 to 187 and x 0 to 160,
     * leaving the score bar, meter column and top panel to their own draw methods, which repaint
     * only what changed; meterDirty widens the clip over the meter column while an effect overlaps
     * it. The back buffer and sprites come first, then the HUD, meter and panel, then texts and
     * tutorial overlays.
     */
    private static final void drawPlaying(Graphics g) {
        boolean repaint;

        repaint = repaintNeeded;
        repaintNeeded = false;
        int topY = 57;
        int scrW = 161;
        int scrH = 131;

        if (meterDirty)
            scrW = 176;

        if (repaint) {
            topY = 0;
            scrW = 176;
            scrH = 205;
        }

        g.setClip(0, topY, scrW, scrH);
        drawBuffer(g);

        if (effectSprite != null)
            effectSprite.draw(g);

        // End phases and variant 2 show one sprite; otherwise mainSide picks the success pair or
        // the miss pair, each drawn as two layers.
        if ((phase == 8) || (phase == 9) || (variant == 2)) {
            mainSprites[0].draw(g, 0, topY, scrW, scrH);
        } else if (mainSide) {
            mainSprites[0].draw(g, 0, topY, scrW, scrH);
            g.setClip(0, topY, scrW, scrH);
            mainSprites[1].draw(g, 0, topY, scrW, scrH);
        } else {
            subSprites[0].draw(g, 0, topY, scrW, scrH);
            g.setClip(0, topY, scrW, scrH);
            subSprites[1].draw(g, 0, topY, scrW, scrH);
        }

        if (bonusSprite != null)
            bonusSprite.draw(g);

        drawHud(g, repaint);

        // The meter and row panel are hidden while a threshold flash waits for a key and during
        // the end phases.
        if (!pendingMenu && (phase != 8) && (phase != 9)) {
            drawMeter(g, repaint);
            drawPanel(g, repaint);
        }

        drawTimerText(g, repaint);
        // Tutorial overlays: helpSprite points at parts of the screen in particular scenes, and
        // text scenes show the panel with text sceneCounter plus soft-key label boxes sized by
        // msgWidthA and msgWidthB.
        if (gameMode == 0) {
            if (((sceneId >= 3) && (sceneId < 5)) || (sceneId == 13)) {
                helpSprite.setSequence(1);
                helpSprite.setPosition(116, 23);
                helpSprite.draw(g);
            }

            if ((sceneId == 1) || (sceneId == 9) || (sceneId == 10) || (sceneId == 19) || (sceneId == 20)) {
                helpSprite.setSequence(0);
                helpSprite.setPosition(114, 21);
                helpSprite.draw(g);
            }

            if ((sceneId > 20) && (sceneId < 25)) {
                helpSprite.setSequence(1);
                helpSprite.setPosition(135, 77);
                helpSprite.draw(g);
            }

            if ((sceneId == 19) || (sceneId == 20)) {
                helpSprite.setSequence(0);
                helpSprite.setPosition(99, 43);
                helpSprite.draw(g);
            }

            if (sceneBar)
                drawSplashPanel(g, sceneCounter, true, false);

            g.setClip(0, 0, 176, 205);
            if (sceneBar || paused) {
                g.setColor(4488390);
                g.fillRect(0, 204 - fontHeight, msgWidthA, fontHeight + 1);
                g.setColor(16777215);
                g.drawRect(0, 203 - fontHeight, msgWidthA, fontHeight + 2);
                g.drawString(" " + texts[25], 0, 205, Graphics.BOTTOM | Graphics.LEFT);
            }

            // While paused, the pause menu takes the place of the right-hand label.
            if (paused) {
                drawScene(g);
            } else {
                g.setColor(4488390);
                g.fillRect(176 - msgWidthB, 204 - fontHeight, msgWidthB, fontHeight + 1);
                g.setColor(16777215);
                g.drawRect(176 - msgWidthB, 203 - fontHeight, msgWidthB, fontHeight + 2);
                g.drawString(texts[22], 176, 205, Graphics.BOTTOM | Graphics.RIGHT);
            }

        } else if (paused) {
            drawScene(g);
            g.setColor(4488390);
            g.fillRect(0, 204 - fontHeight, msgWidthA, fontHeight + 1);
            g.setColor(16777215);
            g.drawRect(0, 203 - fontHeight, msgWidthA, fontHeight + 2);
            g.drawString(" " + texts[25], 0, 205, Graphics.BOTTOM | Graphics.LEFT);
        }
    }

    /**
     * Scores the bar that just ended and prepares the next rows; called from updateBeat 250 ms
     * into each bar. phase tells how the bar went: 1 success, 3 a trigger in the window without a
     * complete row (half penalty), anything else a miss (full penalty and a step back). It updates
     * meter, score, stageIdx, stepIdx, currentBall and nextBall, resets the per-bar match state
     * and restarts the sprite pair that shows the result.
     */
    private static final void advanceStage() {
        // Nothing is scored once the round has ended.
        if ((phase == 8) || (phase == 9))
            return;

        int ballNum;
        // in timed mode every elapsed two minutes unlock a higher stage range
        if ((gameMode == 3) && (((stage % 5) + bonusStep) < 4) && ((bonusStep + 1) * 120000 <= timeLeft)) {
            // Example: stage 1, bonusStep 0, clock at 120000 ms or more: bonusStep 1, maxStage 2 -
            // 1 = 1, topStage 1 + 1 + 2 = 4, and stageIdx is raised to at least 1. The next step
            // needs 240000 ms, and none happen once stage % 5 + bonusStep reaches 4.
            bonusStep++;
            maxStage = (stage % 5) + bonusStep;
            if (maxStage > 1)
                maxStage--;
            topStage = (stage % 5) + bonusStep + 2;
            if (topStage > 4)
                topStage = 4;

            if (stageIdx < maxStage)
                stageIdx = maxStage;
        }

        // Phase 3 gives 10 points but costs half the usual loss; in mode 3 the loss comes from
        // bonusValues by row length, so a three-digit row (length 4) costs 20 / 2 = 10.
        if (phase == 3) {
            score += 10;
            resultType = 2;
            resultTimer = 1000;
            if (gameMode == 3) {
                ballNum = bonusValues[matchSeq.length - 1];
                ballNum /= 2;
                meter -= ballNum;
            } else
                meter -= stepTable[stageIdx][stepIdx][1] / 2;

            // In mode 3 an empty meter ends the round at once; other modes only clamp at zero and
            // play on until the clock runs out.
            if (meter <= 0) {
                meter = 0;
                if (gameMode == 3) {
                    phase = 9;
                    resetStage();
                    return;
                }
            }

        } else if (phase == 1) {
            int i = 0;

            // On success the meter gains column 0 of the row that was completed: the current stage
            // for side 1, the next stage for side 2. i becomes the digit count, e.g. 3 for a row
            // of length 4.
            if (gameMode != 3) {
                switch (matchType) {
                case 1:
                    i = matchSeq.length - 1;
                    meter = meter + stepTable[stageIdx][stepIdx][0];
                    break;

                case 2:
                    i = matchSeq2.length - 1;

                    meter = meter + stepTable[stageIdx + 1][stepIdx][0];
                    break;

                default:
                }

                if (soundOn && (gameMode == 2) && (variant == 1))
                    SoundPlayer.resume();
            } else {
                switch (matchType) {
                case 1:
                    i = matchSeq.length - 1;
                    break;

                case 2:
                    i = matchSeq2.length - 1;
                    break;

                default:
                }

                if (soundOn)
                    SoundPlayer.resume();
            }
            // Point row 0 for four-beat bars, row 1 for two-beat bars.
            ballNum = 1;
            if (beatsPerBar == 2)
                ballNum = 2;
            score += pointTable[ballNum - 1][i];
            if (meter > maxMeter)
                meter = maxMeter;

            // When the stage's steps run out, a side-2 success moves up a stage, stepping restarts
            // at 0 and the fixed first puzzle of that stage (stageStarts) is used. Reaching
            // topStage steps back one, so stageIdx + 1 remains a valid stage for a second row.
            if (++stepIdx >= stepTable[stageIdx].length) {
                if (matchType == 2)
                    stageIdx++;

                peakStage = topStage;
                stepIdx = 0;

                if (stageIdx == topStage)
                    stageIdx--;

                // A second row is only offered while a higher stage exists.
                currentBall = stageStarts[stageIdx];
                if (stageIdx < topStage)
                    nextBall = stageStarts[(stageIdx + 1)];
                else
                    nextBall = -1;
            } else {
                // Mid-stage, the next puzzle is random within the slot in stepTable column 2, and
                // a second row from the next stage appears on the last step only. Stage rows grow
                // by one step each, so a stepIdx valid for one stage is valid for the next.
                if (matchType == 2)
                    stageIdx++;

                currentBall = stepTable[stageIdx][stepIdx][2];
                currentBall = pickRandomSlot(currentBall);

                if ((stepIdx == stepTable[stageIdx].length - 1) && (stageIdx < topStage)) {
                    nextBall = stepTable[(stageIdx + 1)][stepIdx][2];
                    nextBall = pickRandomSlot(nextBall);
                } else
                    nextBall = -1;
            }

            resultType = 0;
            resultTimer = 1000;
        } else {
            // A miss costs the full loss column, e.g. 3 at stage index 0 step 0, or bonusValues in
            // mode 3.
            if (gameMode == 3) {
                ballNum = bonusValues[matchSeq.length - 1];
                meter -= ballNum;
            } else
                meter -= stepTable[stageIdx][stepIdx][1];

            if (meter <= 0) {
                meter = 0;
                if (gameMode == 3) {
                    phase = 9;
                    resetStage();
                    return;
                }
            }

            // A miss drops one stage, not below maxStage, and restarts at that stage's first
            // puzzle; the second row returns only if a higher stage was reached before.
            if (stageIdx > maxStage)
                stageIdx--;

            stepIdx = 0;
            currentBall = stageStarts[stageIdx];
            if (peakStage > maxStage)
                nextBall = stageStarts[(stageIdx + 1)];
            else
                nextBall = -1;

            resultType = 1;
            resultTimer = 1000;
        }

        // Per-bar state resets, so the next row starts undecided (matchType 0) with no digits
        // typed.
        phase = 0;
        matchIndex = 0;
        matchType = 0;
        ballSent = false;
        timerMsg = -1;

        // resultType 0 (success) restarts the main pair and any other result the miss pair;
        // variant 2 instead steps its single sprite through the thresholds.
        if (variant != 2) {
            if (resultType == 0) {
                mainSide = true;
                mainSprites[0].restart();
                mainSprites[1].restart();
            } else {
                mainSide = false;
                subSprites[0].restart();
                subSprites[1].restart();
            }
        } else
            updateThresholds();
    }

    /**
     * Counts the thresholds the meter is strictly above. Upward moves go one step per call: the
     * sprite advances, a flash plays and pendingMenu holds play until a key press, which calls
     * this again, so passing two thresholds at once shows two flashes. Downward moves jump
     * straight to the new index.
     */
    private static final void updateThresholds() {
        byte i = 0;
        for (; (i < thresholds.length) && (meter > thresholds[i]); i++);

        if (i != thresholdIdx) {
            if (i > thresholdIdx) {
                thresholdIdx++;
                mainSprites[0].nextSequence();
                if (thresholdIdx == thresholds.length)
                    setEffectSprite(flashSprites[1]);

                setEffectSprite(flashSprites[0]);
                pendingMenu = true;
                repaintNeeded = true;
            } else {
                thresholdIdx = i;
                mainSprites[0].setSequence(thresholdIdx);
                repaintNeeded = true;
            }
        }
    }

    /**
     * Spreads the five thresholds between the starting meter and goal at 10, 25, 50, 75 and 100
     * percent of the gap, with integer division. Example: meter 20 and goal 70 (mode 1, stage 0)
     * give a gap of 50 and thresholds 25, 32, 45, 57, 70. Must run after meter and goal have their
     * final values for the round.
     */
    private static final void computeThresholds() {
        int j = goal - meter;
        for (int i = 0; i < pctTable.length; i++)
            thresholds[i] = (short) (meter + pctTable[i] * j / 100);
    }

    /**
     * Picks a random puzzle row within slot's range, avoiding the row picked last time; returns -1
     * for a slot outside 0-5.
     */
    private static final int pickRandomSlot(int slot) {
        int base;
        if ((slot < 0) || (slot > 5))
            return -1;

        int s = rangeBounds[slot];
        // nextInt() % n lies in -(n - 1) to n - 1; negating keeps the offset in 0 to n - 1.
        if ((base = rng.nextInt() % (rangeBounds[(slot + 1)] - rangeBounds[slot])) < 0)
            base = -base;

        s += base;
        // avoid picking the same puzzle twice in a row
        if (lastRandom == s) {
            // Stepping past the range's last row wraps to its first, e.g. slot 3 (rows 7-11): a
            // repeated 11 becomes 12, equal to the bound, so 7. A one-row range such as slot 0
            // always returns its only row.
            s++;
            if (s == rangeBounds[(slot + 1)])
                s = rangeBounds[slot];
        }
        lastRandom = s;
        return s;
    }

    /**
     * Copies the digits of puzzle row slot into a new array of digit count + 1 and puts the
     * trigger digit last. Returns null for -1, which callers treat as no row. Example: row 4
     * {2,3,0,0,0,8,2} gives {2,3,8}.
     */
    private static final int[] buildRow(int slot) {
        if ((slot < 0) || (slot >= rangeBounds[6]))
            return null;
        int[] arrayRow = new int[puzzleTable[slot][6] + 1];
        for (int i = 0; i < arrayRow.length - 1; i++)
            arrayRow[i] = puzzleTable[slot][i];

        // Stages 4 and 9 replace the table trigger with a random 7, 8 or 9, chosen anew each time
        // the row is built.
        if (stage % 5 == 4) {
            arrayRow[(arrayRow.length - 1)] = rng.nextInt() % 3;
            if (arrayRow[(arrayRow.length - 1)] < 0)
                arrayRow[(arrayRow.length - 1)] = (-arrayRow[(arrayRow.length - 1)]);
            arrayRow[(arrayRow.length - 1)] += 7;
        } else
            arrayRow[(arrayRow.length - 1)] = puzzleTable[slot][5];

        return arrayRow;
    }

    /**
     * Ends the round. Rows are cleared, mode 3 keeps its elapsed time for the HUD, timeLeft
     * becomes a 4000 ms end delay, effect sprites and pooled sprite data are released, and the end
     * background goes into the back buffer. Only modes other than 3 can reach phase 8, by reaching
     * goal. lastTick is reset because this loading can take longer than a frame.
     */
    private static final void resetStage() {
        currentBall = -1;
        nextBall = -1;
        matchSeq = null;
        matchSeq2 = null;

        if (gameMode == 3)
            savedTimer = timeLeft;

        timeLeft = 4000;
        resultType = -1;
        clearSprites();
        Sprite3.releaseAll();
        System.gc();
        drawBackground(28);

        if ((meter >= goal) && (gameMode != 3)) {
            phase = 8;
            timerMsg = 60;
            mainSprites[0] = Sprite3.create(29);
            if (soundOn) {
                if ((gameMode == 2) && (variant == 1))
                    SoundPlayer.playWav((byte) 0);

                SoundPlayer.resume();
            }
        } else {
            phase = 9;
            timerMsg = 6;
            mainSprites[0] = Sprite3.create(30);
        }
        mainSprites[0].restart();
        repaintNeeded = true;
        lastTick = System.currentTimeMillis();
    }

    /**
     * Loads a round in state 3 while advancing the loading bar: picks the background by mode and
     * variant, creates the layered sprites, effects and images, and sets clock, meter, goal and
     * stage limits. It ends in phase 7, the countdown, with timerMsg 120. The menus must already
     * have set gameMode, level, stage, selector and variant.
     */
    private final void enterGame() {
        int id = 0;

        Sprite3.releaseAll();
        System.gc();

        showLoading(-1);

        try {
            Thread.sleep(200L);
        } catch (Exception localException) {
        }
        showLoading(10);

        // The tutorial always uses the first entry and stage.
        if (gameMode == 0) {
            level = 0;
            subLevel = 0;
            stage = 0;
            prevScene = -1;
        }

        // id is the base sprite id of the scene; mode 2 takes it from the round number, so its
        // three rounds use three different scenes.
        switch (gameMode) {
        case 0:
            id = 0;
            variant = 0;
            break;

        case 1:
            id = 9;
            variant = 2;
            break;

        case 2:
            switch (variant) {
            case 0:
                id = 0;
                break;

            case 1:
                id = 19;
                break;

            case 2:
                id = 9;
                break;
            }

            break;

        case 3:
            id = 19;
            variant = 1;
            break;
        }

        drawBackground(id + 0);

        Sprite3.releaseAll();
        System.gc();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException localInterruptedException) {
        }

        // Sprite ids: entries 3 and 4 reuse 1 and 2, j is the number of options per entry,
        // selector picks the option. Example: level 4, id 0, selector 0: i 2, k 3 + 4 + 0 = 7, so
        // the second layers are sprites 7 and 8. For id 9, level 1, selector 2: k 3 + 3 + 2 - 3 =
        // 5, sprite 15.
        int i = level;
        if (i > 2) {
            i -= 2;
        }
        int j = 2;
        if (id == 9) {
            j = 3;
        }

        int k = 3 + i * j + selector;

        // Scene 9 has one sprite and switches variant to 2, the threshold display.
        if (id == 9) {
            k -= 3;
            mainSprites[0] = Sprite3.create(id + 1 + k);
            mainSprites[0].rewind();
            variant = 2;
        } else {
            mainSprites[0] = Sprite3.create(id + 1 + 0);
            mainSprites[1] = Sprite3.create(id + k + 0);
            subSprites[0] = Sprite3.create(id + 1 + 1);
            subSprites[1] = Sprite3.create(id + k + 1);
            mainSprites[0].rewind();
            mainSprites[1].rewind();
            subSprites[0].rewind();
            subSprites[1].rewind();
        }

        if (gameMode == 0) {
            helpSprite = Sprite3.create(32);
        }

        mainSide = true;
        pendingMenu = false;

        initEffects();
        showLoading(10);

        loadImages();
        showLoading(10);

        paused = false;
        panelHeight = 26;
        matchIndex = 0;
        matchType = 1;
        // Mode 3 counts up from 0; the others count down two minutes.
        if (gameMode == 3)
            timeLeft = 0;
        else {
            timeLeft = 120000;
        }

        // Mode 2 rounds after the first keep the running score.
        if ((gameMode != 2) || (variant == 0)) {
            score = 0;
        }

        resultType = -1;
        showLoading(10);
        maxMeter = maxTable[(stage % 5)];
        goal = goalTable[(stage % 5)];
        meter = 20 + 10 * stage % 5;
        showLoading(10);

        // Bonuses are added before the ×1.5 for stages 5-9. Example: stage 7 in mode 2 round 1
        // (variant 1): goal (120 + 10) × 3 / 2 = 195, maxMeter 170 × 3 / 2 = 255.
        if (gameMode == 2) {
            goal += 10 * variant;
        }

        if (gameMode == 1) {
            goal += 20;
        }

        if (stage >= 5) {
            maxMeter = maxMeter * 3 / 2;
            goal = goal * 3 / 2;
        }

        // Thresholds need the final meter and goal, so they are computed after all adjustments.
        if (id == 9) {
            computeThresholds();
            thresholdIdx = 0;
            pendingMenu = false;
        }

        // Mode 3 starts full and only drains; timeTable sets both the cap and the start value.
        if (gameMode == 3) {
            maxMeter = timeTable[(stage % 5)];

            meter = maxMeter;
        }

        bonusStep = 0;

        // Stage range example: stage 3 gives maxStage 2 and topStage 4; stage 0 gives 0 and 2.
        maxStage = (stage % 5);
        if (maxStage > 1) {
            maxStage--;
        }
        topStage = (stage % 5 + 2);

        if (topStage > 4) {
            topStage = 4;
        }

        // Two-beat bars halve the time per row.
        if (stage >= 5)
            beatsPerBar = 2;
        else {
            beatsPerBar = 4;
        }
        thresholdIdx = 0;

        showLoading(10);
        // Play starts on the fixed first puzzle of the lowest stage, with no second row, in
        // countdown phase 7; the first row is built when the countdown ends.
        beatIndex = 0;
        stageIdx = maxStage;
        stepIdx = 0;
        peakStage = stageIdx;
        currentBall = stageStarts[stageIdx];
        nextBall = -1;
        prevBall = currentBall;
        matchSeq = null;
        matchSeq2 = null;
        beatFlag = false;
        ballSent = false;
        phase = 7;

        showLoading(10);

        showLoading(10);
        // 120 makes drawTimerText show the 3-2-1 countdown.
        timerMsg = 120;

        if (id == 19)
            SoundPlayer.playWav((byte) 0);
        else {
            SoundPlayer.playWav((byte) 0);
        }

        System.gc();
    }

    /**
     * Runs once in state 5: frees the round's images, sprites and sound, waits a second and
     * returns to the menus (state 1) on a screen chosen by how the round ended. In mode 2 a
     * reached goal starts the next round at once (state 3) until the third, which records the
     * score; a loss returns to screen 1 and restarts the run. Mode 1 records only after reaching
     * the goal, mode 3 always tries.
     */
    private final void finishScene() {
        pauseRequested = false;
        pendingMenu = false;
        numberImage = null;
        comboImage = null;
        triggerImage = null;
        winLoseImage = null;
        ejectImage = null;
        ballsImage = null;
        SoundPlayer.stop();
        SoundPlayer.release();

        mainSprites[0].rewind();
        if (mainSprites[1] != null) {
            mainSprites[1].rewind();
        }
        if (subSprites[0] != null) {
            subSprites[0].rewind();
        }
        if (subSprites[1] != null) {
            subSprites[1].rewind();
        }

        mainSprites[0] = null;
        mainSprites[1] = null;
        subSprites[0] = null;
        subSprites[1] = null;
        helpSprite = null;

        Sprite3.releaseAll();
        System.gc();
        try {
            Thread.sleep(1000L);
        } catch (InterruptedException localInterruptedException) {
        }

        state = 1;
        menuIndex = 1;
        scriptPos = 1;

        // The tutorial returns to screen 2, the list that started it.
        if (gameMode == 0) {
            scriptPos = 2;
            menuIndex = 0;
            return;
        }

        if (gameMode == 2) {
            if (phase == 8) {
                variant += 1;
                if (variant == 3) {
                    insertScore();
                    scriptPos = 13;
                    variant = 0;
                    menuIndex = 0;
                    return;
                }
                state = 3;
                return;
            }
            variant = 0;
            scriptPos = 1;
            return;
        }

        // When insertScore returns -1 nothing changes and scriptPos stays 1.
        if ((phase != 8) && (gameMode != 3)) {
            scriptPos = 1;
        } else if (insertScore() != -1) {
            scriptPos = 13;
            menuIndex = 0;
        }
    }

    // Prepares the back buffer: a sprite frame, the title screen (-1) or the tiled menu background.
    private static final void drawBackground(int value) {
        Graphics g = backBuffer.getGraphics();
        g.setClip(0, 0, 176, 205);

        // Non-negative values draw sprite value into the back buffer without keeping the sprite.
        if (value >= 0) {
            Sprite3 sprite = Sprite3.create(value);
            sprite.draw(g);
            return;
        }

        // Title layout: i is the line above the soft-key bar and a 20 px gap, and the image bottom
        // sits halfway between y 150 and i; e.g. fontHeight 16 gives i 165 and bottom 158. When i
        // is 151 or less the image sits 2 px above i.
        if (value == -1) {
            if (titleImage == null) {
                try {
                    titleImage = CalraRel.createImage("/TITLE.png", "c");
                } catch (IOException localIOException) {
                    localIOException.printStackTrace();
                }
            }

            g.setColor(16777215);
            g.fillRect(0, 0, 176, 205);
            int i = 205 - (fontHeight + 2 + 20 + 2 + 0);
            int j = i - (i - 150) / 2;
            if (j < i) {
                g.drawImage(titleImage, 88, i - (i - 150) / 2, Graphics.BOTTOM | Graphics.HCENTER);
            } else {
                g.drawImage(titleImage, 88, i - 2, Graphics.BOTTOM | Graphics.HCENTER);
            }
        } else {
            if (bgImage == null) {
                try {
                    bgImage = CalraRel.createImage("/menubg.png", "c");
                } catch (IOException localIOException1) {
                    localIOException1.printStackTrace();
                }
            }

            // Tiles the image over the screen, then drops it so the next call reloads it; -3, used
            // by the exit screen, leaves out the bottom bar.
            int k = bgImage.getHeight();
            int m = bgImage.getWidth();
            for (int n = 0; n < 176; n += m) {
                for (int i1 = 0; i1 < 205; i1 += k) {
                    g.drawImage(bgImage, n, i1, Graphics.TOP | Graphics.LEFT);
                }
            }
            bgImage = null;

            if (value != -3) {
                g.setColor(341617);
                g.fillRect(0, 205 - (fontHeight + 2) - 0, 176, fontHeight + 2);
            }
        }
    }

    /**
     * Copies the back buffer through the current clip; callers set a clip first to restore just
     * one region.
     */
    private static final void drawBuffer(Graphics g) {
        g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Queues a key for the next frame. Keys are dropped in states 0, 1, 3 and 5 and while a round
     * loads.
     */
    public final void KEYPRESSED(int key) {
        if (state == 0)
            return;
        if ((state == 1) || (state == 3) || (state == 5))
            return;
        if (loading)
            return;

        // Key 21 pauses play in modes 1-3 and key 22 pauses the tutorial, where updateScene uses
        // 21 to move on. pauseRequested marks the pause as the player's own.
        if ((key == 21) && (state == 4) && (!paused) && (gameMode != 0)) {
            pauseGame();
            pauseRequested = true;
            pendingMenu = false;
            return;
        }

        if ((key == 22) && (state == 4) && (!paused) && (gameMode == 0)) {
            pauseGame();
            pauseRequested = true;
            pendingMenu = false;
            return;
        }

        // While a threshold flash holds play, a key only releases it and shows the next threshold
        // step, if any.
        if (pendingMenu) {
            pendingMenu = false;
            repaintNeeded = true;

            updateThresholds();
            return;
        }

        // At most six keys per frame are kept; further keys are lost.
        if (keyCount < 6) {
            keyQueue[keyCount] = key;
            keyCount += 1;
        }
    }

    /**
     * Applies one key to the rows of the current bar: digit keys advance matchIndex and narrow
     * matchType, trigger keys go to tryMatch. Does nothing when no row exists.
     */
    private static final void handleKey(int key) {
        if ((matchSeq == null) && (matchSeq2 == null))
            return;

        if (matchType != -1) {
            // Keys equal to keyCodes[1] to keyCodes[4] enter digits.
            for (int i = 1; i <= 4; i++) {
                if (key == keyCodes[i]) {
                    // Checks the first row unless already committed to the second. A mismatch
                    // while still undecided and with a second row commits to row 2; otherwise the
                    // attempt fails (-1).
                    if (matchType != 2) {
                        if (keyCodes[matchSeq[matchIndex]] == key)
                            matchIndex += 1;
                        else {
                            if ((matchType != 0) || (matchSeq2 == null)) {
                                matchType = -1;
                                return;
                            }
                            matchType = 2;
                        }
                    }

                    // Checks the second row; when undecided, matchIndex was already advanced by
                    // the first check, hence j - 1. Example rows {2,3,8} and {2,1,9}: '2' matches
                    // both (index 1); '1' misses row 1, commits to row 2, matches its second digit
                    // and makes the index 2.
                    if ((matchType != 1) && (matchSeq2 != null)) {
                        int j = matchIndex;
                        if (matchType == 0)
                            j--;
                        if (keyCodes[matchSeq2[j]] != key) {
                            if (matchType == 0)
                                matchType = 1;
                            else
                                matchType = -1;
                            return;
                        }

                        if (matchType == 2)
                            matchIndex += 1;

                        if (matchIndex == matchSeq2.length - 1) {
                            return;
                        }
                    }
                    return;
                }
            }
        }

        // Keys equal to keyCodes[7] to keyCodes[9] are triggers; the digit value i, not the key
        // code, is compared with the row's last element. Row 1 is tried first, then row 2.
        for (int i = 7; i <= 9; i++)
            if (key == keyCodes[i]) {
                if (!tryMatch(1, matchSeq, i))
                    tryMatch(2, matchSeq2, i);
                return;
            }
    }

    /**
     * Judges a trigger press against row side (1 or 2) whose last element is key, returning true
     * only when the press is accepted for that side. The window is the first 250 ms of a bar's
     * first beat or the last 250 ms of its last beat.
     */
    private static final boolean tryMatch(int side, int[] seq, int key) {
        if ((seq == null) || (key != seq[(seq.length - 1)]))
            return false;

        if (((beatIndex == 0) && (beatTimer < 250)) || ((beatIndex == beatsPerBar - 1) && (beatTimer > 750))) {
            // A press in the window after a failed early press turns the failure into phase 3.
            if (phase == 2) {
                phase = 3;
                matchType = -1;
                return false;
            }
            // All digits typed and the row still possible: success.
            if ((matchIndex == seq.length - 1) && ((matchType == 0) || (matchType == side))) {
                phase = 1;
                matchType = side;
                return true;
            }
            // An incomplete row in the window gives phase 3 unless the player committed to the
            // other row; for side 1 the false result lets handleKey try side 2 against its own
            // trigger.
            if ((matchType != side % 2 + 1)) {
                phase = 3;
                if (side == 2) {
                    matchType = -1;
                }
            } else if (side == 2) {
                phase = 2;
                matchType = -1;
            }
        } else {
            // Outside the window an incomplete row fails.
            if ((matchIndex < seq.length - 1) && (matchType != -1)) {
                phase = 2;
                matchType = -1;
                return false;
            }
            // A complete row triggered early is accepted once per bar (ballSent) with the phase
            // left at 0; a second early trigger fails.
            if ((matchType == side) || (matchType == 0)) {
                if (!ballSent) {
                    ballSent = true;
                    matchType = side;
                    phase = 0;
                    return true;
                }
                phase = 2;
                matchType = -1;
                return false;
            }
            // For side 1, a key that is also row 2's trigger returns false without a verdict, so
            // handleKey tests row 2; any other key fails.
            if ((side != 1) || (matchSeq2 == null) || (key != matchSeq2[(matchSeq2.length - 1)])) {
                phase = 2;
                matchType = -1;
                return false;
            }
        }

        return false;
    }

    /**
     * Loads the play images that are not yet loaded. One try covers all of them, so an IOException
     * skips the rest in that call. finishScene drops most of these after a round, while iconImage
     * stays loaded.
     */
    private final void loadImages() {
        try {
            if (iconImage == null) {
                iconImage = CalraRel.createImage("/OTHERS.png", "c");
            }
            if (triggerImage == null) {
                triggerImage = CalraRel.createImage("/TRIGGER.png", "c");
            }
            if (numberImage == null) {
                numberImage = CalraRel.createImage("/NUMBERS.png", "c");
            }
            showLoading(10);
            if (comboImage == null) {
                comboImage = CalraRel.createImage("/COMBO.png", "c");
            }
            showLoading(10);
            if (winLoseImage == null) {
                winLoseImage = CalraRel.createImage("/WINLOSE.png", "c");
            }
            if (ejectImage == null) {
                ejectImage = CalraRel.createImage("/eject.png", "c");
            }
            if (ballsImage == null)
                ballsImage = CalraRel.createImage("/balls.png", "c");
        }
        catch (IOException localIOException) {
            localIOException.printStackTrace(); }
    }

    /**
     * Advances the beat clock: beats last 1000 ms, beatIndex wraps at beatsPerBar, and reaching
     * beat 0 outside the countdown marks a new bar. The bar is judged 250 ms later, after the
     * early part of the timing window has closed, and the next rows are built then. Subtracting
     * 1000 instead of zeroing keeps the beat from drifting.
     */
    private static final void updateBeat(long elapsed) {
        beatTimer += (int) elapsed;
        if (beatTimer >= 1000) {
            beatTimer -= 1000;
            beatIndex = (beatIndex + 1);
            beatIndex %= beatsPerBar;

            if ((beatIndex == 0) && (phase != 7))
                beatFlag = true;
        }

        if ((beatFlag) && (beatTimer >= 250)) {
            advanceStage();

            matchSeq = buildRow(currentBall);
            matchSeq2 = buildRow(nextBall);
            beatFlag = false;
        }

        // The panel grows or shrinks by 21 px per 200 ms between 26 and 47 as a second row appears
        // or goes; a 50 ms frame moves it 5 px.
        if ((matchSeq2 == null) && (panelHeight > 26)) {
            panelHeight = (int) (panelHeight - 21L * elapsed / 200L);
            if (panelHeight < 26) {
                panelHeight = 26;
                return;
            }
        } else if ((matchSeq2 != null) && (panelHeight < 47)) {
            panelHeight = (int) (panelHeight + 21L * elapsed / 200L);
            if (panelHeight > 47)
                panelHeight = 47;
        }
    }

    /**
     * Draws the vertical meter, 96 px tall from y 72 between x 162 and 172, when the meter changed
     * or a redraw is forced, and the goal marker on every call. The fill is 96 × meter / maxMeter
     * px from the bottom, e.g. meter 50 of 100 fills the lower 48 px. The goal line sits 96 ×
     * (maxMeter - goal) / maxMeter px from the top, 48 for goal 50; mode 3 has no goal marker.
     */
    private static final void drawMeter(Graphics g, boolean cleanup) {
        cleanup |= meterDirty;
        meterDirty = false;

        if (cleanup || (meter != prevMeter)) {
            if (cleanup) {
                g.setColor(12644);
                g.drawLine(162, 72, 162, 168);
                g.drawLine(172, 72, 172, 168);
                g.setColor(4488390);
                g.fillRect(163, 72, 2, 96);
                g.fillRect(170, 72, 2, 96);
            }

            int i = 96 * meter / maxMeter;
            int j = 96 - i;

            g.setColor(92);
            g.fillRect(165, 72, 3, j);
            g.setColor(3092407);
            g.fillRect(168, 72, 2, j);

            g.setColor(16699731);
            g.fillRect(165, 72 + j, 2, i);
            g.setColor(14982427);
            g.fillRect(167, 72 + j, 3, i);

            // The end caps are parts of iconImage shown through small clips.
            g.setClip(162, 68, 11, 5);
            g.drawImage(iconImage, 162, 60, Graphics.TOP | Graphics.LEFT);

            g.setClip(162, 167, 11, 5);
            g.drawImage(iconImage, 162, 154, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, 176, 205);

            prevMeter = meter;
        }

        if (gameMode != 3) {
            int k = 96 * (maxMeter - goal) / maxMeter;

            g.setColor(12644);
            g.drawLine(160, 72 + k, 174, 72 + k);
            g.drawLine(160, 76 + k, 174, 76 + k);

            g.setColor(16777215);
            g.fillRect(160, 73 + k, 15, 2);
            g.setColor(10987431);
            g.drawLine(160, 75 + k, 174, 75 + k);

            g.setClip(159, 72 + k, 2, 5);
            g.drawImage(iconImage, 148, 72 + k - 11, Graphics.TOP | Graphics.LEFT);

            g.setClip(175, 72 + k, 1, 5);
            g.drawImage(iconImage, 162, 72 + k - 11, Graphics.TOP | Graphics.LEFT);

            g.setClip(147, 161, 41, 21);
            g.drawImage(ballsImage, 147, 161, Graphics.TOP | Graphics.LEFT);
        }

        g.setClip(0, 0, 176, 205);
    }

    /**
     * Draws the bottom bar (y 188 to 204): a full redraw paints the boxes and resets prevScore and
     * prevTime, after which only digits that differ from the last drawn values are redrawn.
     */
    private static final void drawHud(Graphics g, boolean cleanup) {
        // A pending flash restores the bar from the back buffer and forces a full redraw.
        if (flashPending) {
            if (!cleanup) {
                g.setClip(0, 188, 176, 17);
                drawBuffer(g);
            }
            cleanup = true;
            flashPending = false;
        }

        if (cleanup) {
            g.setClip(0, 0, 176, 205);

            if ((variant == 2) || (variant == 0)) {
                g.setColor(0);
                g.fillRect(0, 188, 176, 17);
            }

            if (gameMode != 0)
                g.drawImage(ejectImage, 0, 190, Graphics.TOP | Graphics.LEFT);

            g.setColor(2125711);
            g.fillRect(30, 189, 53, 14);
            g.fillRect(91, 189, 83, 14);

            g.setColor(1922412);
            g.drawLine(31, 188, 81, 188);
            g.drawLine(31, 203, 81, 203);
            g.drawLine(29, 190, 29, 201);
            g.drawLine(83, 190, 83, 201);

            g.drawLine(92, 188, 172, 188);
            g.drawLine(92, 203, 172, 203);
            g.drawLine(90, 190, 90, 201);
            g.drawLine(174, 190, 174, 201);

            g.setClip(30, 189, 2, 2);
            g.drawImage(iconImage, 19, 182, Graphics.TOP | Graphics.LEFT);
            g.setClip(81, 189, 2, 2);
            g.drawImage(iconImage, 68, 182, Graphics.TOP | Graphics.LEFT);
            g.setClip(30, 201, 2, 2);
            g.drawImage(iconImage, 19, 192, Graphics.TOP | Graphics.LEFT);
            g.setClip(81, 201, 2, 2);
            g.drawImage(iconImage, 68, 192, Graphics.TOP | Graphics.LEFT);

            g.setClip(91, 189, 2, 2);
            g.drawImage(iconImage, 80, 182, Graphics.TOP | Graphics.LEFT);
            g.setClip(172, 189, 2, 2);
            g.drawImage(iconImage, 159, 182, Graphics.TOP | Graphics.LEFT);
            g.setClip(91, 201, 2, 2);
            g.drawImage(iconImage, 80, 192, Graphics.TOP | Graphics.LEFT);
            g.setClip(172, 201, 2, 2);
            g.drawImage(iconImage, 159, 192, Graphics.TOP | Graphics.LEFT);

            prevScore = -1;
            prevTime = -1;
        }

        // Score digits go right to left from x 160, 11 px apart. score itself is divided down in
        // the loop and restored from prevScore afterwards; n1 holds the old value, so each new
        // digit is compared with the digit in the same place.
        if (score != prevScore) {
            int n = 1;
            int n1 = prevScore;
            prevScore = score;
            if (score == 0) {
                drawDigit(g, 160, 0, 24, cleanup);
                prevScore = 0;
                n1 /= 10;
                n++;
            } else {
                // score is consumed digit by digit and restored afterwards
                while (score > 0) {
                    int n2 = n1 % 10;
                    int n3 = score % 10;
                    // Where the old value has no digit left, -1 forces a draw.
                    if ((n1 == 0) && (score > 0)) {
                        n2 = -1;
                    }
                    if ((n2 != n3) || cleanup) {
                        drawDigit(g, 171 - 11 * n, n3, 24, cleanup);
                    }
                    score /= 10;
                    n1 /= 10;
                    n++;
                }
            }

            if (!cleanup && (n1 > 0)) {
                g.setClip(0, 0, 176, 205);
                while (n1 > 0) {
                    int x = 24 - 11 * n;
                    n++;
                    g.fillRect(x, 190, 11, 12);
                    n1 /= 10;
                }
            }
            score = prevScore;
        }

        // The clock shows MM:SS: second units at x 69, tens (mod 6) at 57, minute units at 44 and
        // minute tens at 32. Example 125 s: m 12, 12 % 6 = 0, minutes 2, so 02:05. prevTime is
        // split the same way, and a zero remaining part becomes -1 so that place is always
        // redrawn. In end phases mode 3 shows its final time and the others 0.
        int k = timeLeft / 1000;
        if ((phase == 8) || (phase == 9)) {
            if (gameMode == 3) {
                k = savedTimer / 1000;
            } else
                k = 0;
        }

        if (k != prevTime) {
            if (k % 10 != prevTime % 10)
                drawDigit(g, 69, k % 10, 24, cleanup);

            int m = k / 10;
            prevTime /= 10;
            if (prevTime == 0) {
                prevTime = -1;
            }
            if (m % 6 != prevTime % 6) {
                drawDigit(g, 57, m % 6, 24, cleanup);
            }
            int i1 = m / 6;
            prevTime /= 6;
            if (prevTime == 0) {
                prevTime = -1;
            }
            if (i1 % 10 != prevTime % 10) {
                drawDigit(g, 44, i1 % 10, 24, cleanup);
            }
            int i2 = i1 / 10;
            prevTime /= 10;
            if (prevTime == 0) {
                prevTime = -1;
            }
            if (i2 % 10 != prevTime % 10) {
                drawDigit(g, 32, i2 % 10, 24, cleanup);
            }
            prevTime = timeLeft / 1000;
        }

        // The colon dots at x 56 blink with the fraction of the second.
        if (timeLeft % 1000 > 500)
            g.setColor(7716829);
        else {
            g.setColor(2125711);
        }
        g.setClip(0, 0, 176, 205);
        g.drawLine(56, 193, 56, 193);
        g.drawLine(56, 198, 56, 198);
    }

    /**
     * Draws digit num from the 11-px-wide digit strip at x in the HUD row (y 190, 12 px high);
     * yOffset picks the strip row. With force false the box is cleared first; a full redraw has
     * already painted it.
     */
    private static final void drawDigit(Graphics g, int x, int num, int yOffset, boolean force) {
        g.setClip(x, 190, 11, 12);
        if (!force) {
            g.setColor(2125711);
            g.fillRect(x, 190, 11, 12);
        }
        g.drawImage(numberImage, x - num * 11, 190 - yOffset, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the trigger icon in one of three widths, 17, 27 or 35 px, laid side by side in
     * triggerImage; level is the arrow state from drawPanel (0 outside the window, 1 late part, 2
     * early part). The trigger digit goes on top unless the bar already succeeded or no row
     * exists.
     */
    private static final void drawTrigger(Graphics g, int x, int y, int level, int digit) {
        int numColor = 4488390;
        switch (level) {
        case 0:
            g.setClip(x, y, 17, 34);
            g.drawImage(triggerImage, x, y, Graphics.TOP | Graphics.LEFT);
            break;

        case 1:
            g.setClip(x - 6, y, 27, 34);
            g.drawImage(triggerImage, x - 6 - 17, y, Graphics.TOP | Graphics.LEFT);
            numColor = 12048585;
            break;

        case 2:
            g.setClip(x - 10, y, 35, 34);
            g.drawImage(triggerImage, x - 10 - 17 - 27, y, Graphics.TOP | Graphics.LEFT);
            numColor = 16186855;
            break;
        }

        if ((phase == 1) || (digit == -1))
            return;
        drawDigitAt(g, x + 3, y + 12, digit, 0, numColor, false);
    }

    /**
     * Like drawDigit at any position: sheetY picks the strip row (0, 12 or 24 in drawRow), and
     * bgColor fills the box first unless the last flag is set.
     */
    private static final void drawDigitAt(Graphics g, int x, int y, int num, int sheetY, int bgColor, boolean forgiveMe) {
        g.setClip(x, y, 11, 12);
        if (!forgiveMe) {
            g.setColor(bgColor);
            g.fillRect(x, y, 11, 12);
        }
        g.drawImage(numberImage, x - num * 11, y - sheetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws the row panel at the top left (x 19 to 121, panelHeight tall), the trigger icons to
     * its right, the stage icons and the digit rows, each only when its inputs changed since the
     * last call or redrawAll is set.
     */
    private static final void drawPanel(Graphics g, boolean redrawAll) {
        boolean needRedraw = redrawAll;
        boolean flag = redrawAll;
        int i = 0;
        int j = panelHeight;

        if (j != prevPanelHeight) {
            needRedraw = true;
            // When the panel shrinks, the strip it no longer covers is restored from the back
            // buffer.
            if ((j < prevPanelHeight) && (!redrawAll)) {
                g.setClip(19, j + 0, 103, prevPanelHeight - j + 5);
                drawBuffer(g);
                g.setClip(0, 0, 176, 205);
            }

            prevPanelHeight = j;
            // At either end height the trigger icons are redrawn as well.
            if ((j == 26) || (j == 47)) {
                flag = true;
            }
        }

        // During the first 250 ms of each beat the border takes that beat's colorTable row and
        // combo frame, otherwise row 0.
        if (beatTimer < 250) {
            i = beatIndex;
        }

        if (i != prevComboIdx) {
            prevComboIdx = i;
            needRedraw = true;
        }

        boolean redrawStage = needRedraw;

        if (needRedraw)
        {
            g.setClip(22, 4, 97, j);
            g.setColor(4488390);
            g.fillRect(22, 4, 97, j);

            g.setClip(19, 1, 5, 5);
            g.drawImage(comboImage, 19 - 10 * i, 1, Graphics.TOP | Graphics.LEFT);

            g.setClip(117, 1, 5, 5);
            g.drawImage(comboImage, 117 - 10 * i - 5, 1, Graphics.TOP | Graphics.LEFT);

            g.setClip(19, -1 + j, 5, 5);
            g.drawImage(comboImage, 19 - 10 * i, -6 + j, Graphics.TOP | Graphics.LEFT);

            g.setClip(117, -1 + j, 5, 5);
            g.drawImage(comboImage, 117 - 10 * i - 5, 2 + j - 3 - 5, Graphics.TOP | Graphics.LEFT);

            g.setClip(0, 0, 176, 205);

            g.setColor(colorTable[i][2]);
            g.drawLine(24, 3, 116, 3);
            g.drawLine(24, 4 + j - 3, 116, 4 + j - 3);
            g.drawLine(21, 6, 21, 4 + j - 6);
            g.drawLine(119, 6, 119, 4 + j - 6);

            g.setColor(colorTable[i][1]);
            g.drawLine(23, 2, 117, 2);
            g.drawLine(23, 4 + j - 2, 117, 4 + j - 2);
            g.drawLine(20, 5, 20, 4 + j - 4);
            g.drawLine(120, 5, 120, 4 + j - 4);

            g.setColor(colorTable[i][0]);
            g.drawLine(23, 1, 117, 1);
            g.drawLine(23, 4 + j - 1, 117, 4 + j - 1);
            g.drawLine(19, 5, 19, 4 + j - 4);
            g.drawLine(121, 5, 121, 4 + j - 4);

            g.setClip(109, 5, 9, 8);
            g.drawImage(iconImage, 109, 5, Graphics.TOP | Graphics.LEFT);
        }

        // Arrow state 2 marks the early part of the window and 1 the late part; a change redraws
        // the trigger icons, as does phase 1, so the digit disappears on success.
        int k = 0;
        if ((beatTimer < 250) && (beatIndex == 0))
            k = 2;
        else if ((beatTimer > 750) && (beatIndex == beatsPerBar - 1)) {
            k = 1;
        }

        if ((k != prevArrowState) || (flag) || (phase == 1)) {
            // Coming from state 2, which updatePlaying also sets when the countdown ends, both
            // trigger areas are restored from the back buffer.
            if (prevArrowState == 2) {
                if (!redrawAll) {
                    g.setClip(131, 2, 35, 34);
                    drawBuffer(g);

                    g.setClip(131, 23, 35, 34);
                    drawBuffer(g);
                }
            } else if (((matchSeq2 == null) || (j == 26)) && (!redrawAll)) {
                g.setClip(131, 23, 35, 34);
                drawBuffer(g);
            }

            int l = -1;
            if (matchSeq != null) {
                l = matchSeq[(matchSeq.length - 1)];
            }

            drawTrigger(g, 141, 2, k, l);

            if (j == 47) {
                int i1 = -1;
                if (matchSeq2 != null) {
                    i1 = matchSeq2[(matchSeq2.length - 1)];
                }

                drawTrigger(g, 141, 23, k, i1);
            }
            prevArrowState = k;
        }

        // Stage icons: stageIdx + 1 for the first row and one more for the second, since a second
        // row belongs to the next stage.
        if (stageIdx != prevStage) {
            redrawStage = true;
        }
        if (matchSeq == null) {
            redrawStage = false;
            prevStage = -1;
        }

        if (redrawStage) {
            if (!needRedraw) {
                g.setColor(4488390);
                g.fillRect(23, 6, 45, 7);
            }

            for (int m = 0; m < stageIdx + 1; m++) {
                g.setClip(23 + 9 * m, 6, 7, 7);
                g.drawImage(iconImage, 23 + 9 * m - 9, 6, Graphics.TOP | Graphics.LEFT);
            }

            if ((matchSeq2 != null) && (j == 47))
            {
                if (!needRedraw) {
                    g.setColor(4488390);
                    g.fillRect(23, 27, 45, 7);
                }

                for (int m = 0; m < stageIdx + 2; m++) {
                    g.setClip(23 + 9 * m, 27, 7, 7);
                    g.drawImage(iconImage, 23 + 9 * m - 9, 27, Graphics.TOP | Graphics.LEFT);
                }
            }
            prevStage = stageIdx;
        }

        // When the puzzle changes without a full panel redraw, the digit area is cleared so a
        // shorter row leaves nothing behind.
        if ((currentBall != prevBall) && (!needRedraw))
        {
            g.setClip(0, 0, 176, 205);
            g.setColor(4488390);
            g.fillRect(52, 14, 66, 12);

            if (j == 47)
                g.fillRect(52, 35, 66, 12);

            prevBall = currentBall;
        }

        // A row is drawn greyed once the player has committed to the other row or failed.
        if (matchSeq != null) {
            boolean active = true;
            if ((matchType == 2) || (matchType == -1)) {
                active = false;
            }
            drawRow(g, matchSeq, 107, 14, active);
        }

        if ((matchSeq2 != null) && (j == 47)) {
            boolean active = true;
            if ((matchType == 1) || (matchType == -1)) {
                active = false;
            }
            drawRow(g, matchSeq2, 107, 35, active);
        }
    }

    /**
     * Draws a row's digits, not its trigger, so that the last digit lands at endX; each digit
     * shows strip row 0 while pending, 12 once typed and 24 when inactive. Example: three digits
     * (length 4) start at 107 - 22 = 85, giving x 85, 96 and 107.
     */
    private static final void drawRow(Graphics g, int[] row, int endX, int y, boolean active)
    {
        int numColor = 4488390;
        int digitW = 11;
        int startX = endX - digitW * (row.length - 2);

        for (int i = 0; i < row.length - 1; i++) {
            int yOffset;
            if (!active)
                yOffset = 24;
            else if (matchIndex > i)
                yOffset = 12;
            else {
                yOffset = 0;
            }
            drawDigitAt(g, startX, y, row[i], yOffset, numColor, false);
            startX += digitW;
        }
    }

    /**
     * Builds the effect sprites for the round. Mode 0 has none. The set is 2 for mode 1, the round
     * number for mode 2 and 1 for mode 3.
     */
    private static final void initEffects() {
        clearSprites();
        int set = 0;
        switch (gameMode) {
        case 0:
            return;

        case 1:
            set = 2;
            break;

        case 2:
            set = variant;
            break;

        case 3:
            set = 1;
            break;
        }

        // Set 0 (mode 2, first round) gets the three meter-driven bonus sprites; set 2 (mode 1,
        // and mode 2's third round) gets the two threshold flash sprites.
        if (set == 0) {
            effectPool = new Sprite3[effectIds[set].length];
            for (int i = 0; i < effectPool.length; i++) {
                effectPool[i] = Sprite3.create(effectIds[set][i]);
                effectPool[i].rewind();
                effectPool[i].setPosition(-4, 6);
            }
        } else if (set == 2) {
            flashSprites[0] = Sprite3.create(44);
            flashSprites[1] = Sprite3.create(44);
        }

        // Random spawns use the next row: 1 for mode 2 round 0, 2 for mode 3 and mode 2 round 1, 3
        // for mode 1 and mode 2 round 2.
        set++;
        spawnSprites = new Sprite3[effectIds[set].length];
        for (int i = 0; i < spawnSprites.length; i++) {
            spawnSprites[i] = Sprite3.create(effectIds[set][i]);
            spawnSprites[i].rewind();
        }

        // The first spawn comes after 2000 to 5999 ms.
        spawnTimer = rng.nextInt() % 4000;
        if (spawnTimer < 0) {
            spawnTimer = -spawnTimer;
        }
        spawnTimer += 2000;
        spawnSetIdx = (byte) set;
    }

    private static final void clearSprites() {
        bonusSprite = null;
        effectSprite = null;
        effectPool = null;
        spawnSprites = null;
    }

    /**
     * Per-frame effect logic in play: counts down the result badge, drops an effect sprite once
     * its state reads 64, keeps the bonus sprite in set 0 matched to the meter, and starts a
     * random effect from spawnSprites when spawnTimer runs out.
     */
    private static final void updateEffects(long elapsed) {
        if (resultTimer != 0) {
            resultTimer = (short) (int) (resultTimer - elapsed);
            if (resultTimer <= 0) {
                resultTimer = 0;
                resultType = -1;
            }
        }

        if (effectSprite != null) {
            effectSprite.update(elapsed);
            if (effectSprite.getState() == 64) {
                effectSprite = null;
                // When a kind 56 effect ends, flashPending makes drawHud rebuild the bottom bar.
                if (spawnKind == 56) {
                    flashPending = true;
                }
            }
        }

        if (bonusSprite != null)
            bonusSprite.update(elapsed);

        if ((effectPool == null) && (spawnSprites == null))
            return;

        int i;

        if (effectPool != null) {
            // The percentage of goal picks the bonus sprite: the third at 100, the second from 80,
            // the first from 70, none below; e.g. meter 40 and goal 50 give 80. A new one is set
            // only when none is shown or the current one reads state 64.
            i = meter * 100 / goal;
            if ((bonusSprite == null) || (bonusSprite.getState() == 64)) {
                if (i >= 100) {
                    setBonusSprite(effectPool[2]);
                } else if (i >= 80) {
                    setBonusSprite(effectPool[1]);
                } else if (i >= 70)
                    setBonusSprite(effectPool[0]);
                else
                    bonusSprite = null;
            }
        }
        else if ((bonusSprite != null) && (bonusSprite.getState() == 64)) {
            bonusSprite = null;
        }

        if (spawnSprites == null) {
            return;
        }

        spawnTimer = (int) (spawnTimer - elapsed);
        // A spawn waits until no effect sprite is active; after a kind 52 or 43 spawn, which use
        // the bonus slot, it also waits for that slot to be empty.
        if ((spawnTimer <= 0) && (effectSprite == null) && ((spawnKind != 52) && (spawnKind != 43) || (bonusSprite == null))) {
            int j;
            if ((j = rng.nextInt() % spawnSprites.length) < 0) {
                j = -j;
            }
            // Some kinds are placed at random offsets (51 up to y 69, 43 up to x 112, 55 and 56 up
            // to y 28), and kinds 57 and 52 only show while meter is below 60 percent of maxMeter.
            // When a condition fails nothing shows, but the timer still restarts.
            spawnKind = effectIds[spawnSetIdx][j];
            if (spawnKind == 42) {
                if (meter <= maxMeter / 4) {
                    setEffectSprite(spawnSprites[j]);
                }
            } else if (spawnKind == 51) {
                int k;
                if ((k = rng.nextInt() % 70) < 0) {
                    k = -k;
                }
                setEffectSprite(spawnSprites[j]);
                effectSprite.setPosition(0, k);
            } else if (spawnKind == 43) {
                int k;
                if ((k = rng.nextInt() % 113) < 0) {
                    k = -k;
                }
                setBonusSprite(spawnSprites[j]);
                bonusSprite.setPosition(k, 0);
            } else if ((spawnKind == 55) || (spawnKind == 56))
            {
                int k;
                if ((k = rng.nextInt() % 29) < 0) {
                    k = -k;
                }
                setEffectSprite(spawnSprites[j]);
                effectSprite.setPosition(0, k);
            } else if (spawnKind == 57)
            {
                if (meter < maxMeter * 60 / 100) {
                    setEffectSprite(spawnSprites[j]);
                    effectSprite.setPosition(0, 0);
                }
            } else if (spawnKind == 52)
            {
                if (meter < maxMeter * 60 / 100) {
                    setBonusSprite(spawnSprites[j]);
                    bonusSprite.setPosition(0, 0);
                }
            } else
                setEffectSprite(spawnSprites[j]);

            spawnTimer = rng.nextInt() % 4000;
            if (spawnTimer < 0) {
                spawnTimer = (-spawnTimer);
            }
            spawnTimer += 2000;
        }

        // These effects can cover the meter column, so drawPlaying widens its clip and drawMeter
        // repaints the meter.
        if ((effectSprite != null) && ((spawnKind == 51) || (spawnKind == 55) || (spawnKind == 57) || (spawnKind == 56))) {
            meterDirty = true;
        }

        // While a kind 52 bonus sprite is shown, drawHud rebuilds the bottom bar every frame.
        if ((bonusSprite != null) && (spawnKind == 52))
            flashPending = true;
    }

    private static final void setBonusSprite(Sprite3 aSprite)
    {
        bonusSprite = aSprite;
        bonusSprite.rewind();
        bonusSprite.restart();
    }

    private static final void setEffectSprite(Sprite3 aSprite) {
        effectSprite = aSprite;
        effectSprite.rewind();
        effectSprite.restart();
    }

    /**
     * Draws the result badge (a 21-px frame of winLoseImage) and the text over the play area. In
     * countdown mode i is the time since the start (120000 - timeLeft, or timeLeft in mode 3) and
     * j = 4 - i / 1000 shows 3, 2, 1; at j 0 timerMsg becomes 15 and that text stays until
     * advanceStage clears it. Example i 1500 gives 3; below 1000 nothing is shown.
     */
    private static final void drawTimerText(Graphics g, boolean flag) {
        if (resultType != -1) {
            g.setClip(133, 61, 21, 21);
            g.drawImage(winLoseImage, 133 - resultType * 21, 61, Graphics.TOP | Graphics.LEFT);
        }

        if (timerMsg != -1) {
            g.setClip(0, 0, 176, 205);
            g.setColor(16777215);

            if (timerMsg == 120) {
                int i = 120000 - timeLeft;
                if (gameMode == 3) {
                    i = timeLeft;
                }
                int j;
                if ((j = 4 - i / 1000) < 4)
                    if (j > 0) {
                        g.drawString("" + j, 88, 61, Graphics.TOP | Graphics.HCENTER);
                    } else if (j == 0) {
                        timerMsg = 15;
                        g.drawString(texts[timerMsg], 88, 61, Graphics.TOP | Graphics.HCENTER);
                    }
            }
            else {
                g.drawString(texts[timerMsg], 88, 61, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }

    /**
     * Menu input for state 2 and the pause menu: each queued key acts according to the current
     * screen's kind (header element 0), and all keys are consumed by the end. It also animates the
     * arrow sprites.
     */
    private final void processKeys(long elapsed)
    {
        rightSprite.update(elapsed);
        leftSprite.update(elapsed);

        for (int i = 0; i < keyCount; i++) {
            switch (keyQueue[i]) {
            // Key 2, or 52 (equal to keyCodes[4]), moves left or decreases.
            case 2:
            case 52:
                // Lists wrap: the entries are the (length - 1) / 2 text/target pairs of the last
                // row, e.g. 6 on screen 0, so going left from 0 gives 5.
                if ((scriptTable[scriptPos][0][0] == 0) || (scriptTable[scriptPos][0][0] == -5)) {
                    menuIndex -= 1;
                    if (menuIndex < 0) {
                        menuIndex = (byte) ((scriptTable[scriptPos][scriptTable[scriptPos].length - 1].length - 1) / 2 - 1);
                    }

                } else if (scriptTable[scriptPos][0][0] == 4) {
                    // The high-score screen pages through the six tables.
                    menuIndex -= 1;
                    if (menuIndex < 0)
                        menuIndex = (byte) (scores.length - 1);
                }
                else if (scriptTable[scriptPos][0][0] == 6) {
                    menuIndex -= 1;
                    if (menuIndex < 0)
                        menuIndex = 2;
                }
                else if (scriptTable[scriptPos][0][0] == 8) {
                    // Hand screen: the option sprite is recreated for the new selector, and option
                    // 2 shows sequence 6, which blocks key 21, unless the entry is open. Moving
                    // left from a sequence-6 option always lands on option 1.
                    if (handSprite.getSequence() == 6) {
                        selector = 1;
                    }
                    else if (--selector < 0) {
                        selector = 2;
                    }

                    int k = level;
                    if (k > 2) {
                        k -= 2;
                    }
                    handSprite.release();
                    handSprite = null;
                    System.gc();
                    handSprite = Sprite3.create(10 + k * 3 + selector);
                    handSprite.setPosition(0, -11 - (fontHeight + 2 - 22));

                    if ((selector == 2) && (level != 0) && ((unlockedLevel < 4) || ((unlockedLevel == 4) && (level == 2)))) {
                        handSprite.setSequence(6);
                    }
                    else {
                        handSprite.setSequence(0);
                    }
                }
                else if (scriptTable[scriptPos][0][0] == 1) {
                    // Level screen: cycles entries 0-4 and selects the first button row again.
                    level -= 1;
                    if (level < 0) {
                        level = 4;
                    }
                    levelSprite.setSequence(level);
                    menuIndex = 1;
                    selector = 0;
                }
                else if ((scriptTable[scriptPos][0][0] == 2) || (scriptTable[scriptPos][0][0] == 7))
                {
                    // Option items of kind 2 and 7 screens: 12 cycles subLevel 0-4, 13 moves stage
                    // within 0-4 for entries 0-2 or 5-9 for entries 3 and 4, 18 toggles sound.
                    switch (scriptTable[scriptPos][menuIndex + 1][0]) {
                    case 12:
                        subLevel -= 1;
                        if (subLevel < 0) {
                            subLevel = 4;
                        }
                        break;

                    case 13:
                        if (((level < 3) && (stage > 0)) || ((level > 2) && (stage > 5)))
                        {
                            stage -= 1;
                        }
                        break;

                    case 18:
                        soundOn = (!soundOn);
                        if (soundOn)
                            SoundPlayer.start();
                        else {
                            SoundPlayer.stop();
                        }
                        break;
                    }
                }
                break;

            // Key 5, or 54 (keyCodes[6]), mirrors the left key in the other direction; item 17
            // toggles vibration here only.
            case 5:
            case 54:
                if ((scriptTable[scriptPos][0][0] == 0) || (scriptTable[scriptPos][0][0] == -5)) {
                    menuIndex = ((byte) (menuIndex + 1));
                    menuIndex = ((byte) (menuIndex % ((scriptTable[scriptPos][scriptTable[scriptPos].length - 1].length - 1) / 2)));

                } else if (scriptTable[scriptPos][0][0] == 4) {
                    menuIndex = ((byte) ((menuIndex + 1) % scores.length));
                }
                else if (scriptTable[scriptPos][0][0] == 6) {
                    menuIndex = ((byte) ((menuIndex + 1) % 3));
                }
                else if (scriptTable[scriptPos][0][0] == 8) {
                    if ((handSprite.getSequence() == 6) || (++selector == 3)) {
                        selector = 0;
                    }
                    int k = level;
                    if (k > 2) {
                        k -= 2;
                    }
                    handSprite.release();
                    handSprite = null;
                    System.gc();
                    handSprite = Sprite3.create(10 + k * 3 + selector);
                    handSprite.setPosition(0, -11 - (fontHeight + 2 - 22));

                    if ((selector == 2) && (level != 0) && ((unlockedLevel < 4) || ((unlockedLevel == 4) && (level == 2)))) {
                        handSprite.setSequence(6);
                    }
                    else {
                        handSprite.setSequence(0);
                    }
                }
                else if (scriptTable[scriptPos][0][0] == 1) {
                    level += 1;
                    level %= 5;
                    levelSprite.setSequence(level);

                    menuIndex = 1;
                    selector = 0;
                } else if ((scriptTable[scriptPos][0][0] == 2) || (scriptTable[scriptPos][0][0] == 7))
                {
                    switch (scriptTable[scriptPos][menuIndex + 1][0]) {
                    case 12:
                        subLevel += 1;
                        subLevel %= 5;
                        break;

                    case 13:
                        if (((level < 3) && (stage < 4)) || ((level > 2) && (stage < 9)))
                        {
                            stage += 1;
                        }
                        break;

                    case 17:
                        vibrateOn = (!vibrateOn);
                        break;

                    case 18:
                        soundOn = (!soundOn);
                        if (soundOn)
                            SoundPlayer.start();
                        else {
                            SoundPlayer.stop();
                        }
                        break;
                    }
                }
                break;

            // Key 6, or 56 (keyCodes[8]), moves to the next item on screens of kind 1 (only for an
            // open entry), 2, 7 and 9, skipping disabled buttons (type 23 with flag 0) and type 11
            // rows whose second value is 0.
            case 6:
            case 56:
                if (((scriptTable[scriptPos][0][0] == 1) && (level <= unlockedLevel)) || (scriptTable[scriptPos][0][0] == 2) || (scriptTable[scriptPos][0][0] == 7) || (scriptTable[scriptPos][0][0] == 9)) {
                    do {
                        menuIndex = ((byte) (menuIndex + 1));
                        menuIndex = ((byte) (menuIndex % (scriptTable[scriptPos].length - 1)));
                    }
                    while (((scriptTable[scriptPos][menuIndex + 1][0] == 23) && (scriptTable[scriptPos][menuIndex + 1][3] == 0)) || ((scriptTable[scriptPos][menuIndex + 1][0] == 11) && (scriptTable[scriptPos][menuIndex + 1][1] == 0)));
                }
                else if (scriptTable[scriptPos][0][0] == 3) {
                    // Text screens scroll down only while text remains below the panel.
                    if (scrollAtEnd == 1) {
                        scroll -= fontHeight + 1;
                    }
                }
                else if (scriptTable[scriptPos][0][0] == 6) {
                    // Name entry: changes the selected letter; the first wraps within A-Z, the
                    // others within a-z.
                    char[] arrayOfChar = new char[3];
                    playerName.getChars(0, 3, arrayOfChar, 0);
                    arrayOfChar[menuIndex] = ((char) (arrayOfChar[menuIndex] + 1));

                    if (menuIndex == 0) {
                        if (arrayOfChar[menuIndex] > 'Z') {
                            arrayOfChar[menuIndex] = 'A';
                        }
                    } else if (arrayOfChar[menuIndex] > 'z') {
                        arrayOfChar[menuIndex] = 'a';
                    }
                    playerName = new String(arrayOfChar);
                }
                break;

            // Key 1, or 50 (keyCodes[2]), moves to the previous item, scrolls text up to the
            // start, or steps the letter back.
            case 50:
            case 1:
                if (((scriptTable[scriptPos][0][0] == 1) && (level <= unlockedLevel)) || (scriptTable[scriptPos][0][0] == 2) || (scriptTable[scriptPos][0][0] == 7) || (scriptTable[scriptPos][0][0] == 9)) {
                    do {
                        menuIndex = ((byte) (menuIndex - 1));
                        if (menuIndex < 0) {
                            menuIndex = ((byte) (scriptTable[scriptPos].length - 2));
                        }

                    }
                    while (((scriptTable[scriptPos][(menuIndex + 1)][0] == 23) && (scriptTable[scriptPos][(menuIndex + 1)][3] == 0)) || ((scriptTable[scriptPos][(menuIndex + 1)][0] == 11) && (scriptTable[scriptPos][(menuIndex + 1)][1] == 0)));
                }
                else if (scriptTable[scriptPos][0][0] == 3) {
                    scroll += fontHeight + 1;
                    if (scroll > 0) {
                        scroll = 0;
                    }

                }
                else if (scriptTable[scriptPos][0][0] == 6) {
                    char[] arrayOfChar = new char[3];
                    playerName.getChars(0, 3, arrayOfChar, 0);
                    arrayOfChar[menuIndex] = ((char) (arrayOfChar[menuIndex] - 1));

                    if (menuIndex == 0) {
                        if (arrayOfChar[menuIndex] < 'A') {
                            arrayOfChar[menuIndex] = 'Z';
                        }
                    } else if (arrayOfChar[menuIndex] < 'a') {
                        arrayOfChar[menuIndex] = 'z';
                    }
                    playerName = new String(arrayOfChar);
                }
                break;

            // Key 21 accepts; emptying the queue first means keys after it in the same frame are
            // dropped.
            case 21:
                keyCount = 0;

                if (scriptTable[scriptPos][0][0] == 0) {
                    // Lists jump to the target after the selected entry's text (element menuIndex
                    // × 2 + 2 of the last row). Negative targets start something instead of
                    // opening a screen: -6 the tutorial, -1 the exit screen, which state 8 shows
                    // for 3000 ms before leaving.
                    scriptPos = (byte) scriptTable[scriptPos][(scriptTable[scriptPos].length - 1)][(menuIndex * 2 + 2)];

                    if (scriptPos < 0) {
                        switch (scriptPos) {
                        case -6:
                            prevScene = -1;
                            sceneId = 0;
                            gameMode = 0;
                            state = 3;
                            break;

                        case -4:
                        case -3:
                        case -2:
                            state = 3;
                            break;

                        case -1:
                            menuY = (102 - fontHeight / 2);
                            menuX = 4;
                            menuW = 176;
                            menuH = (3 * (fontHeight + 2));
                            scroll = 0;
                            state = 8;
                            timeElapsed = 0L;
                            drawBackground(-3);
                            break;
                        }

                    }
                    else
                    {
                        // A screen that is not a list gets the menu background; a first item of
                        // type 11 marks a level screen, which starts on entry 0 with its first
                        // button selected.
                        if (scriptTable[scriptPos][0][0] != 0) {
                            drawBackground(-2);
                        }
                        menuIndex = 0;

                        if (scriptTable[scriptPos][1][0] == 11) {
                            menuIndex = 1;
                            level = 0;
                            levelSprite.setSequence(level);
                        }
                    }
                }
                else if (scriptTable[scriptPos][0][0] == -5) {
                    // Language list: loads the chosen text block (sceneOrder maps entry to block)
                    // and returns to the main screen.
                    loadTexts(sceneOrder[menuIndex]);
                    scriptPos = 0;
                    menuIndex = 0;
                    drawBackground(-1);
                } else if (scriptTable[scriptPos][0][0] == 9) {
                    // Pause menu: target -8 ends the round as a loss through state 5, -1 exits.
                    if (scriptTable[scriptPos][(menuIndex + 1)][2] == -8) {
                        phase = 9;
                        state = 5;
                    }
                    else if (scriptTable[scriptPos][(menuIndex + 1)][2] == -1)
                        Launcher.exitGame();
                }
                else if (scriptTable[scriptPos][0][0] == 1) {
                    // A mode button that is enabled opens its screen on the first enabled item;
                    // entries 3 and 4 start at stage 5.
                    if ((scriptTable[scriptPos][(menuIndex + 1)][0] == 23) && (scriptTable[scriptPos][(menuIndex + 1)][3] == 1)) {
                        scriptPos = (byte) scriptTable[scriptPos][(menuIndex + 1)][2];
                        menuIndex = 0;

                        // skip disabled entries
                        while (((scriptTable[scriptPos][(menuIndex + 1)][0] == 23) && (scriptTable[scriptPos][(menuIndex + 1)][3] == 0)) || ((scriptTable[scriptPos][(1 + menuIndex)][0] == 11) && (scriptTable[scriptPos][(1 + menuIndex)][1] == 0)))
                        {
                            menuIndex = ((byte) (menuIndex + 1));
                        }

                        if (level > 2) {
                            stage = 5;
                        }
                        else {
                            stage = 0;
                        }
                    }
                }
                else if ((scriptTable[scriptPos][0][0] == 2) && (scriptTable[scriptPos][(menuIndex + 1)][0] == 22))
                {
                    // Type 22 opens the hand screen and keeps selector for a later back step.
                    scriptPos = (byte) scriptTable[scriptPos][(menuIndex + 1)][1];

                    int k = level;
                    if (k > 2) {
                        k -= 2;
                    }
                    savedSelector = (byte) selector;
                    handSprite = Sprite3.create(10 + k * 3 + selector);
                    handSprite.setPosition(0, -11 - (fontHeight + 2 - 22));

                    leftSprite.setPosition(65, fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2 + 2);

                    leftSprite.play();

                    rightSprite.setPosition(-61, fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2 + 2);

                    rightSprite.play();
                }
                else if ((scriptTable[scriptPos][0][0] == 2) && ((scriptTable[scriptPos][(menuIndex + 1)][0] == 14) || (scriptTable[scriptPos][(menuIndex + 1)][0] == 13)))
                {
                    // Type 14 buttons set stage 0 (text 23) or 1. The round starts only if neither
                    // level nor subLevel exceeds unlockedLevel; scriptPos stays -2 until
                    // finishScene picks a screen. Screen 6 is mode 2 and folds in the entry, stage
                    // × 5 + level, e.g. 1 and 3 give 8; screens 7 and 8 start modes 1 and 3.
                    if (scriptTable[scriptPos][(menuIndex + 1)][0] == 14) {
                        if (scriptTable[scriptPos][(menuIndex + 1)][1] == 23)
                            stage = 0;
                        else {
                            stage = 1;
                        }
                    }
                    byte b = scriptPos;
                    scriptPos = -2;
                    if (level > unlockedLevel) {
                        scriptPos = b;
                    }
                    if (subLevel > unlockedLevel) {
                        scriptPos = b;
                    }
                    if (scriptPos == -2) {
                        switch (b) {
                        case 6:
                            gameMode = 2;
                            stage = (stage * 5 + level);
                            variant = 0;
                            break;

                        case 7:
                            gameMode = 1;
                            break;

                        case 8:
                            gameMode = 3;
                        }

                        state = 3;
                    }
                } else if ((scriptTable[scriptPos][0][0] == 8) && (handSprite.getSequence() != 6))
                {
                    // Hand screen: accepting returns to the header's target screen unless the
                    // option shows sequence 6.
                    scriptPos = (byte) scriptTable[scriptPos][0][2];
                } else if ((scriptTable[scriptPos][0][0] == 7) && (scriptTable[scriptPos][(menuIndex + 1)][0] == 19))
                {
                    // Type 19 opens its target screen over the title background.
                    scriptPos = (byte) scriptTable[scriptPos][(menuIndex + 1)][1];
                    menuIndex = 0;
                    drawBackground(-1);
                }
                else if (scriptPos > 16) {
                    scriptPos = 16;
                    menuIndex = 0;
                    repaintNeeded = true;
                }
                else if (scriptTable[scriptPos][0][0] == 6) {
                    // Results screen: the edited name goes into the entry insertScore placed,
                    // found with the same row arithmetic, before the save and the return to screen
                    // 1.
                    if (newEntryIdx != -1) {
                        int k = 0;
                        if (gameMode == 1) {
                            k = 0;
                        }
                        if (gameMode == 2) {
                            k = 2;
                        }
                        if (gameMode == 3) {
                            k = 4;
                        }
                        if (stage >= 5) {
                            k++;
                        }
                        scoreNames[k][newEntryIdx] = playerName;
                        newEntryIdx = -1;
                    }

                    // Winning the last unlocked mode 2 stage unlocks the next one. Saving happens
                    // only here and in shutdown.
                    if ((gameMode == 2) && (unlockedLevel == stage % 5) && (unlockedLevel <= 5))
                    {
                        unlockedLevel = ((byte) (unlockedLevel + 1));
                    }
                    saveRecords();
                    scriptPos = 1;
                    menuIndex = 1;
                }

                break;

            // Key 22 goes back to the header's target, only on screens whose flags have bit 2;
            // values chosen on sub screens reset.
            case 22:
                if ((scriptTable[scriptPos][0][3] & 0x2) == 0) {
                    break;
                }
                if (scriptTable[scriptPos][0][0] == 8) {
                    selector = savedSelector;
                }
                scriptPos = (byte) scriptTable[scriptPos][0][2];
                menuIndex = 0;
                subLevel = 0;
                stage = 0;
                scroll = 0;
                // Returning to a list uses the title background; other screens select their first
                // enabled item.
                if (scriptTable[scriptPos][0][0] == 0) {
                    drawBackground(-1);
                } else if (scriptPos < 16)
                {
                    menuIndex = 0;
                    while (((scriptTable[scriptPos][(menuIndex + 1)][0] == 23) && (scriptTable[scriptPos][(menuIndex + 1)][3] == 0)) || ((scriptTable[scriptPos][(menuIndex + 1)][0] == 11) && (scriptTable[scriptPos][(menuIndex + 1)][1] == 0)))
                        menuIndex = ((byte) (menuIndex + 1));
                }
            }
        }
        keyCount = 0;
    }

    /**
     * Draws menu screen scriptPos. Screens below 16 redraw the whole screen from the back buffer
     * with a title line; screen 16 is the pause box over the game. Items are laid out downward
     * with k as the running y. The recurring gap g = (205 - fontHeight - (fontHeight + 2) - 3 ×
     * (fontHeight + 4) - 69) / 5 + 1 is 42 / 5 + 1 = 9 for fontHeight 16, so k starts at 16 + 9 -
     * 2 = 23.
     */
    private static final void drawScene(Graphics g)
    {
        int k = fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2;
        g.setClip(0, 0, 176, 205);

        if (scriptPos < 16) {
            drawBuffer(g);

            if ((scriptPos == 0)) {
                g.setColor(341617);
            } else {
                g.setColor(16777215);
            }

            String str = "";
            // Screens 13 and 14 use the mode name as their title instead of the header text.
            if ((scriptPos == 14) || (scriptPos == 13)) {
                switch (gameMode) {
                case 1:
                    str = texts[34];
                    break;

                case 2:
                    str = texts[5] + " " + texts[charIds[stage % 5]];
                    break;

                case 3:
                    str = texts[33];
                }

                g.drawString(str, 88, 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(texts[scriptTable[scriptPos][0][1]], 2, 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(0);
        } else {
            // The pause box is 80 + 2g wide and fontHeight + 2 × (fontHeight + 4) + 3g + 2 high,
            // centred: 98 × 85 for fontHeight 16.
            k = (205 - (fontHeight + 2 * (fontHeight + 4) + 3 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + 2)) / 2 + 2 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + fontHeight;
            g.setColor(4488390);
            g.fillRect((176 - (80 + 2 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1))) / 2 + 1, (205 - (fontHeight + 2 * (fontHeight + 4) + 3 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + 2)) / 2 + 1, 80 + 2 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 1, fontHeight + 2 * (fontHeight + 4) + 3 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + 2 - 1);

            g.setColor(0);
            g.drawRect((176 - (80 + 2 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1))) / 2, (205 - (fontHeight + 2 * (fontHeight + 4) + 3 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + 2)) / 2, 80 + 2 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1), fontHeight + 2 * (fontHeight + 4) + 3 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + 2);

            g.setColor(341617);
            g.drawString(texts[scriptTable[scriptPos][0][1]], 88, (205 - (fontHeight + 2 * (fontHeight + 4) + 3 * ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) + 2)) / 2 + 2, 17);
        }

        for (int p = 1; p < scriptTable[scriptPos].length; p++) {
            boolean selected = false;

            switch (scriptTable[scriptPos][p][0]) {
            // Type 10: the selected entry's text just above the soft-key bar, with arrows on both
            // sides.
            case 10:
                g.drawString(texts[scriptTable[scriptPos][p][(1 + menuIndex * 2)]], 88, 205 - (fontHeight + 2 + 20 + 2 + 0), Graphics.TOP | Graphics.HCENTER);

                drawIcons(g, 0, 205 - (fontHeight + 2 + 20 + 2 + 0), 139, 3, true);

                break;

            // Type 11 level preview: levelSprite, the lock overlay when the entry is above
            // unlockedLevel, and the entry label (entries 3 and 4 get " 2").
            case 11:
                levelSprite.setPosition(20, fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2);

                levelSprite.draw(g);

                if (scriptTable[scriptPos][0][0] == 1) {
                    drawIcons(g, 86 + (70 - ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 32 - 5) / 2, (fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2) + 34 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1), 5, 3, true);
                }

                if (level > unlockedLevel) {
                    extraSprite.setPosition(35, (fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2) + 34 - 18);

                    extraSprite.draw(g);
                }

                g.setClip(0, 0, 176, 205);
                g.setColor(16765214);
                k = (fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2) + 69 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);

                String str0 = texts[charIds[level]];

                if (level > 2) {
                    str0 = str0 + " 2";
                }

                g.drawString(str0, 91, (fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2) + (34 - fontHeight - ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1)), 20);

                break;

            // Type 13 stage picker: one star per stage up to the current one, at most five. For
            // stages 5-9 the stars below stage - 4 use sequence 1, e.g. stage 7 shows five stars,
            // the first three in sequence 1. Arrow bit 1 means stage can go down and bit 2 up,
            // with the bounds processKeys uses.
            case 13:
                g.setColor(341617);
                g.drawString(texts[7], 88, k, Graphics.TOP | Graphics.HCENTER);
                int starY = k + (fontHeight + 2);

                int n = 25;
                for (int i2 = 0; i2 < 5 && i2 <= stage; i2++) {
                    if (i2 < stage - 4)
                        starSprite.setSequence(1);
                    else if (i2 >= stage - 4) {
                        starSprite.setSequence(0);
                    }

                    starSprite.setPosition(n, starY);
                    starSprite.draw(g);
                    n += 25;
                }

                int arrows = 0;
                if (((level < 3) && (stage > 0)) || ((level > 2) && (stage > 5)))
                {
                    arrows = 1;
                }
                if (((level < 3) && (stage < 4)) || ((level > 2) && (stage < 9)))
                {
                    arrows |= 2;
                }
                if (menuIndex + 1 == p) {
                    selected = true;
                }
                drawIcons(g, 0, starY + 8, 139, arrows, selected);

                k = starY + (23 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1));
                g.setClip(0, 0, 176, 205);

                break;

            case 14:
                int i3 = 0;
                if (menuIndex == p - 1) {
                    i3 = 1;
                }

                drawButton(g, k, texts[scriptTable[scriptPos][p][1]], i3, 136, false);

                k += fontHeight + 4 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);
                break;

            case 15:
                g.setClip(0, 0, 176, 205);
                drawSplashPanel(g, scriptTable[scriptPos][p][1], true, false);

                break;

            // Type 16 high scores: menuIndex is the table row (two per mode, as in insertScore),
            // its half picks the mode title and its parity the stage-range label.
            case 16:
                g.setColor(16777215);
                String s = "";

                switch (menuIndex / 2) {
                case 0:
                    s = texts[34];
                    break;

                case 1:
                    s = texts[5];
                    break;

                case 2:
                    s = texts[33];
                }

                int i7 = 2 + fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);

                drawIcons(g, 0, i7 + fontHeight / 2, 139, 3, true);

                g.drawString(s, 88, i7, Graphics.TOP | Graphics.HCENTER);

                k = i7 + (2 + fontHeight);
                String str1;
                if (menuIndex % 2 == 0)
                    str1 = texts[23];
                else {
                    str1 = texts[16];
                }

                g.drawString(str1, 88, k, Graphics.TOP | Graphics.HCENTER);

                for (p = 0; p < scoreNames[menuIndex].length; p++) {
                    k += 2 + fontHeight;
                    g.drawString(scoreNames[menuIndex][p], 5, k, Graphics.TOP | Graphics.LEFT);

                    g.drawString("" + scores[menuIndex][p], 171, k, Graphics.TOP | Graphics.RIGHT);
                }

                break;

            // Type 18 sound setting, centred vertically, showing texts[26] when on and texts[24]
            // when off.
            case 18:
                int i5 = (205 - 2 * (fontHeight + 4) - ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - fontHeight - 2) / 2;
                int btnState;
                if (menuIndex == p - 1) {
                    btnState = 1;
                } else {
                    btnState = 0;
                }

                int textIdx = 24;
                if (soundOn) {
                    textIdx = 26;
                }

                g.drawString(texts[31], 88, i5, Graphics.TOP | Graphics.HCENTER);
                int btnY = i5 + (fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1));

                drawButton(g, btnY, texts[textIdx], btnState, 136, true);

                k = btnY + (fontHeight + 4 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1));
                break;

            case 19:
                int i6 = 0;
                if (menuIndex == p - 1) {
                    i6 = 1;
                }

                drawButton(g, k, texts[21], i6, 136, false);

                k += fontHeight + 4 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);
                break;

            // Type 20 results: the score and, after a new entry, its rank and the editable name.
            // Letters are spaced by the width of 'M' + 1, and the selected one is underlined.
            // Values start past the wider of the two labels, and a mode 2 round at the highest
            // open entry adds a two-line notice.
            case 20:
                int i4 = 6 + fontHeight * 2;
                g.setColor(16777215);

                int k1;
                if (font.stringWidth(texts[62] + " ") > font.stringWidth(texts[61] + " "))
                {
                    k1 = 12 + font.stringWidth(texts[62] + "  ");
                }
                else
                {
                    k1 = 12 + font.stringWidth(texts[61] + "  ");
                }

                g.drawString(texts[62], 2, i4, Graphics.TOP | Graphics.LEFT);
                g.drawString(String.valueOf(score), k1, i4, Graphics.TOP | Graphics.LEFT);

                k = i4 + (fontHeight + 2);

                if (newEntryIdx > -1) {
                    int n2 = font.charWidth('M') + 1;

                    g.drawString(texts[61], 2, k, Graphics.TOP | Graphics.LEFT);
                    g.drawString(String.valueOf(newEntryIdx + 1), k1, k, Graphics.TOP | Graphics.LEFT);
                    k += fontHeight + 2;
                    g.drawString(texts[18], 2, k, Graphics.TOP | Graphics.LEFT);

                    for (p = 0; p < 3; p++) {
                        if (menuIndex == p) {
                            g.setColor(16776960);
                            g.drawLine(k1 + n2 * p - 1, k + fontHeight, k1 + n2 * p + n2 - 3, k + fontHeight);

                        }
                        else {
                            g.setColor(16777215);
                        }
                        g.drawString(String.valueOf(playerName.charAt(p)), k1 + n2 * p + (n2 - 2) / 2, k, 17);
                    }
                }

                if ((gameMode == 2) && (unlockedLevel == stage % 5)) {
                    g.setColor(16776960);
                    k += fontHeight + 2;
                    g.drawString(texts[58], 2, k, Graphics.TOP | Graphics.LEFT);
                    k += fontHeight + 2;
                    g.drawString(texts[59], 2, k, Graphics.TOP | Graphics.LEFT);
                }

                break;

            case 22:
                int i9 = 0;
                if (menuIndex == p - 1) {
                    i9 = 1;
                }

                drawButton(g, k, texts[29], i9, 136, false);

                k += fontHeight + 4 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);
                break;

            // Type 23 mode button, enabled when the entry is below unlockedLevel, for text 5 also
            // at unlockedLevel, and for text 34 on entry 0; e.g. unlockedLevel 0 and entry 0
            // enable texts 5 and 34 only. The result is written into element 3 of the row, which
            // processKeys reads when skipping and accepting, so the flag is only current after a
            // draw.
            case 23:
                int i8;
                if ((level >= unlockedLevel) && ((scriptTable[scriptPos][p][1] != 5) || (level != unlockedLevel)) && ((scriptTable[scriptPos][p][1] != 34) || (level != 0)))
                {
                    i8 = 2;
                    scriptTable[scriptPos][p][3] = 0;
                }
                else {
                    scriptTable[scriptPos][p][3] = 1;
                    if (menuIndex == p - 1) {
                        i8 = 1;
                    } else {
                        i8 = 0;
                    }
                }

                drawButton(g, k, texts[scriptTable[scriptPos][p][1]], i8, 136, false);

                k += fontHeight + 4 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);

                break;

            case 25:
                handSprite.draw(g);

                drawIcons(g, 65, fontHeight + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1) - 2 + 2, 35, 3, true);

                break;

            // Type 26 pause items use a narrower 80-px button.
            case 26:
                int i10 = 0;
                if (menuIndex == p - 1) {
                    i10 = 1;
                }

                drawButton(g, k, texts[scriptTable[scriptPos][p][1]], i10, 80, false);

                k += fontHeight + 4 + ((205 - fontHeight - (fontHeight + 2) - 3 * (fontHeight + 4) - 69) / 5 + 1);
                break;

            default:
                break;
            }

        }

        // Soft-key labels: texts[25] on the left when header bit 1 is set or the selection can be
        // accepted, texts[15] on start buttons; texts[0] on the right when bit 2 allows going
        // back.
        if (scriptPos < 16) {
            if ((scriptPos == 0) || (scriptPos == 12) || (scriptPos == 2)) {
                g.setColor(341617);
            } else {
                g.setColor(16777215);
            }

            g.setClip(0, 0, 176, 205);
            if (((scriptTable[scriptPos][0][3] & 0x1) != 0) || ((scriptTable[scriptPos][0][0] == 7) && (scriptTable[scriptPos][(1 + menuIndex)][0] == 19)) || ((scriptTable[scriptPos][0][0] == 1) && (scriptTable[scriptPos][(1 + menuIndex)][0] == 23) && (scriptTable[scriptPos][(1 + menuIndex)][3] == 1)) || ((scriptTable[scriptPos][0][0] == 2) && (scriptTable[scriptPos][(1 + menuIndex)][0] == 22)) || ((scriptTable[scriptPos][0][0] == 8) && (handSprite.getSequence() != 6)))
                g.drawString(texts[25], 2, 204, Graphics.BOTTOM | Graphics.LEFT);
            else if ((scriptTable[scriptPos][0][0] == 2) && ((scriptTable[scriptPos][(menuIndex + 1)][0] == 13) || (scriptTable[scriptPos][(menuIndex + 1)][0] == 14)))
            {
                g.drawString(texts[15], 2, 204, Graphics.BOTTOM | Graphics.LEFT);
            }

            if ((scriptTable[scriptPos][0][3] & 0x2) != 0)
                g.drawString(texts[0], 174, 204, Graphics.BOTTOM | Graphics.RIGHT);
        }
    }

    /**
     * Draws a button of the given width, centred, fontHeight + 4 high at y: state 0 normal, 1
     * selected (shadow moved, white label and border, animated side arrows when sideIcons), 2
     * disabled with another fill. Example: width 136 starts at x 20.
     */
    private static final void drawButton(Graphics g, int y, String label, int state, int width, boolean sideIcons)
    {
        int i = (176 - width) / 2;
        boolean active = false;

        int labelColor = 0;
        int borderColor = 0;
        g.setColor(5138305);

        if (state == 0)
        {
            g.drawLine(i + 1, y + (fontHeight + 4) - 3, i + width - 1, y + (fontHeight + 4) - 3);

            g.drawLine(i + 1, y + 2, i + 1, y + (fontHeight + 4) - 3);
            labelColor = 341617;
            borderColor = 341617;
            g.setColor(16765232);
            g.fillRect(i + 1, y + 1, width - 2, fontHeight + 4 - 2);

        }
        else if (state == 1)
        {
            g.drawLine(i + 1, y + 1, i + width - 1, y + 1);

            g.drawLine(i + 1, y + 2, i + 1, y + (fontHeight + 4) - 3);
            labelColor = 16777215;
            borderColor = 16777215;
            g.setColor(16765232);
            g.fillRect(i + 2, y + 2, width - 2, fontHeight + 4 - 2);

            active = true;
        }
        else
        {
            g.drawLine(i + 1, y + (fontHeight + 4) - 3, i + width - 1, y + (fontHeight + 4) - 3);

            g.drawLine(i + 1, y + 2, i + 1, y + (fontHeight + 4) - 3);
            labelColor = 341617;
            borderColor = 341617;
            g.setColor(7250145);
            g.fillRect(i + 1, y + 1, width - 2, fontHeight + 4 - 2);
        }

        g.setColor(borderColor);
        g.drawRect(i, y, width, fontHeight + 4);

        g.setColor(labelColor);
        g.drawString(label, 88, y + (fontHeight + 4) / 2 - fontHeight / 2 + 1, Graphics.TOP | Graphics.HCENTER);

        if (sideIcons)
        {
            drawIcons(g, i - 16, y + 4, width, 3, active);
        }
    }

    /**
     * Places rightSprite at x + width + 16 and leftSprite at x, both at y. When active, side bit 1
     * animates the left arrow and bit 2 the right, calling play again on an arrow whose state has
     * bit 0x40; a cleared bit or an inactive call rewinds and stops it.
     */
    private static final void drawIcons(Graphics g, int x, int y, int width, int side, boolean active)
    {
        if (active) {
            if ((side & 0x1) != 0) {
                if ((leftSprite.getState() & 0x40) != 0)
                    leftSprite.play();
            } else {
                leftSprite.rewind();
                leftSprite.stop();
            }

            if ((side & 0x2) != 0) {
                if ((rightSprite.getState() & 0x40) != 0)
                    rightSprite.play();
            } else {
                rightSprite.rewind();
                rightSprite.stop();
            }
        }
        else
        {
            leftSprite.rewind();
            leftSprite.stop();
            rightSprite.rewind();
            rightSprite.stop();
        }

        rightSprite.setPosition(x + width + 16, y);

        rightSprite.draw(g);

        leftSprite.setPosition(x, y);

        leftSprite.draw(g);

        g.setClip(0, 0, 176, 205);
    }

    /**
     * Prepares state 1: draws the title (screens 0, 2 and 12) or the menu background into the back
     * buffer, sets the text panel and creates the menu sprites. Example fontHeight 16: panel y 21
     * and height 205 - 42 - 10 = 153.
     */
    private final void initMenu() {
        if ((scriptPos != 0) && (scriptPos != 12) && (scriptPos != 2)) {
            drawBackground(-2);
        } else {
            drawBackground(-1);
        }
        showLoading(10);

        menuY = (5 + fontHeight);
        menuX = 4;
        menuW = 166;
        menuH = (205 - 2 * menuY - 10);
        scroll = 0;

        leftSprite = Sprite3.create(35);
        rightSprite = Sprite3.create(36);
        levelSprite = Sprite3.create(31);
        levelSprite.setSequence(level);
        extraSprite = Sprite3.create(37);
        starSprite = Sprite3.create(33);

        selector = 0;
        showLoading(30);
    }

    /**
     * Loads the saved record, if the store named in the code exists, reading record 1 in the order
     * saveRecords writes it: language, unlockedLevel, sound, vibration, then score and name for
     * all 30 entries row by row. With no store the defaults stay and levelIndex stays -1. If
     * listing the stores fails, levelIndex becomes 0, which skips the language screen. A read
     * error leaves the fields read so far replaced.
     */
    private static final void clearRecords() {
        String[] arrayOfString = null;

        try {
            arrayOfString = CalraRel.listRecordStores("c");
        }
        catch (Exception localException1) {
            localException1.printStackTrace();
            levelIndex = 0;
        }

        if (arrayOfString != null) {
            try {
                for (int i = 0; i < arrayOfString.length; i++) {
                    if (arrayOfString[i].compareTo("LARRYRECORD") != 0)
                        continue;
                    RecordStore localRecordStore = CalraRel.openRecordStore("LARRYRECORD", false, "c");
                    byte[] arrayOfByte;
                    if ((arrayOfByte = localRecordStore.getRecord(1)) != null) {
                        DataInputStream localDataInputStream = new DataInputStream(new ByteArrayInputStream(arrayOfByte));

                        levelIndex = localDataInputStream.readByte();
                        unlockedLevel = localDataInputStream.readByte();
                        soundOn = localDataInputStream.readBoolean();
                        vibrateOn = localDataInputStream.readBoolean();
                        for (int j = 0; j < scores.length; j++) {
                            for (int k = 0; k < scores[j].length; k++) {
                                scores[j][k] = localDataInputStream.readInt();
                                scoreNames[j][k] = localDataInputStream.readUTF();
                            }
                        }

                        localDataInputStream.close();
                    }
                    localRecordStore.closeRecordStore();
                    return;
                }
            }
            catch (Exception localException2) {
                localException2.printStackTrace();
            }
        }
    }

    /**
     * Writes the settings and all high scores in the format the loader reads, as record 1: added
     * when the store has never held a record (next id 1), overwritten otherwise. Errors are
     * printed and the save is skipped.
     */
    private static final void saveRecords() {
        try {
            ByteArrayOutputStream localByteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream localDataOutputStream = new DataOutputStream(localByteArrayOutputStream);

            localDataOutputStream.writeByte((byte) levelIndex);
            localDataOutputStream.writeByte(unlockedLevel);
            localDataOutputStream.writeBoolean(soundOn);
            localDataOutputStream.writeBoolean(vibrateOn);
            for (int i = 0; i < scores.length; i++) {
                for (int j = 0; j < scores[i].length; j++) {
                    localDataOutputStream.writeInt(scores[i][j]);
                    localDataOutputStream.writeUTF(scoreNames[i][j]);
                }
            }
            localDataOutputStream.flush();

            byte[] arrayOfByte = localByteArrayOutputStream.toByteArray();

            localDataOutputStream.close();
            localByteArrayOutputStream.close();

            RecordStore localRecordStore = CalraRel.openRecordStore("LARRYRECORD", true, "c");
            if (localRecordStore.getNextRecordID() == 1)
                localRecordStore.addRecord(arrayOfByte, 0, arrayOfByte.length);
            else
                localRecordStore.setRecord(1, arrayOfByte, 0, arrayOfByte.length);
        }
        catch (Exception localException1) {
            localException1.printStackTrace();
        }
    }

    /**
     * Reads until aLen bytes are in array or the stream ends; one read call can return fewer bytes
     * than asked.
     */
    private static final void readFully(DataInputStream in, byte[] array, int aLen)
            throws IOException
    {
        int j = 0;
        do
        {
            int i = in.read(array, j, aLen - j);
            j += i;

            if (i == -1)
                return;
        }
        while (j < aLen);
    }

    /**
     * Loads the strings of text block frag into texts and measures the two soft-key labels.
     */
    private static final void loadTexts(int frag) {
        byte[] arrayOfByte = new byte[621];

        // levelIndex keeps the raw value, so -1 (no language chosen yet) is saved as such; only
        // the read uses block 0.
        levelIndex = frag;
        if (frag < 0) {
            frag = 0;
        }

        try {
            DataInputStream localDataInputStream = new DataInputStream(CalraRel.getResourceAsStream(Class.forName("unnamed.Launcher"), "/l", "c"));
            // The first byte is the string count; after the skip each string is a two-byte length
            // followed by that many ISO-8859-1 bytes. Example frag 2: skip 4 bytes to the third
            // offset, read it, then skip that far. A string longer than the 621-byte buffer cannot
            // be read.
            int count = localDataInputStream.readUnsignedByte();
            // the header holds one offset per language; jump to the selected block
            localDataInputStream.skip(frag << 1);
            localDataInputStream.skip(localDataInputStream.readUnsignedShort());

            if (texts == null) {
                texts = new String[count];
            }
            for (int j = 0; j < count; j++) {
                int k = localDataInputStream.readUnsignedShort();
                readFully(localDataInputStream, arrayOfByte, k);
                texts[j] = new String(arrayOfByte, 0, k, "ISO8859_1");
            }
            localDataInputStream.close();

            System.gc();
            try {
                Thread.sleep(1000L);
            }
            catch (InterruptedException localInterruptedException4) {
            }
        }
        catch (IOException localIOException1)
        {
            localIOException1.printStackTrace(); } catch (ClassNotFoundException localClassNotFoundException1) {
            localClassNotFoundException1.printStackTrace();
        }

        // charWidths must be filled before this runs, as state 0 does.
        msgWidthA = 5;
        char[] arrayOfChar = texts[25].toCharArray();
        for (int n = 0; n < arrayOfChar.length; n++) {
            msgWidthA += charWidths[arrayOfChar[n]];
        }
        msgWidthB = 5;
        char[] arrayOfChar1 = texts[22].toCharArray();
        for (int n = 0; n < arrayOfChar1.length; n++)
            msgWidthB += charWidths[arrayOfChar1[n]];
    }

    /**
     * -1 resets the bar; other values add that many percent, capped at 100.
     */
    private final void showLoading(int value) {
        if (value == -1)
            loadProgress = 0;
        else {
            loadProgress = (byte) (loadProgress + value);
            if (loadProgress > 100) {
                loadProgress = 100;
            }
        }
        repaintFlag = true;
        // repaint followed by serviceRepaints paints at once on this thread, so the bar moves
        // while loading blocks the loop.
        repaint();
        serviceRepaints();
    }

    /**
     * Clears the bar and drops the title image so the next screen loads its own.
     */
    private static final void resetProgress() {
        loadProgress = 0;
        titleImage = null;
    }

    /**
     * After more than 1000 ms in a splash state, moves to nextState and drops the image so the
     * next splash loads its own.
     */
    private static final void updateFlash(long elapsed, int nextState)
    {
        timeElapsed += elapsed;

        if (timeElapsed > 1000L) {
            state = (byte) nextState;
            titleImage = null;
            timeElapsed = 0L;
        }
    }

    /**
     * Loads image path once (kept in titleImage until updateFlash clears it) and centres it on
     * white.
     */
    private static final void drawSplash(Graphics g, String path)
    {
        if (titleImage == null) {
            try {
                titleImage = CalraRel.createImage(path, "c");
            }
            catch (Exception localException) {
                localException.printStackTrace();
            }
        }

        g.setClip(0, 0, 176, 205);
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 205);
        g.drawImage(titleImage, 88, 102, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Title screen plus the loading bar: 3 px high at the bottom, 176 × loadProgress / 100 px
     * wide.
     */
    private static final void drawTitle(Graphics g) {
        if (titleImage == null) {
            try {
                titleImage = CalraRel.createImage("/TITLE.png", "c");
            }
            catch (IOException localException)
            {
                localException.printStackTrace();
            }
        }

        g.setClip(0, 0, 176, 205);
        g.setColor(16777215);
        g.fillRect(0, 0, 176, 205);

        int i = 205 - (fontHeight + 2 + 20 + 2 + 0);
        int j = i - (i - 150) / 2;

        if (j < i)
        {
            g.drawImage(titleImage, 88, i - (i - 150) / 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        else {
            g.drawImage(titleImage, 88, i - 2, Graphics.BOTTOM | Graphics.HCENTER);
        }
        g.setClip(0, 0, 176, 205);
        g.setColor(16711680);
        g.fillRect(0, 202, 176 * loadProgress / 100, 3);
        g.setColor(0);
    }

    /**
     * Draws text textIdx word-wrapped in the panel rectangle, shifted by scroll (0 or negative).
     * Lines break after the last space or hyphen within menuW - 25 px, or at a newline, which is
     * skipped; a word without a break point is cut where the width runs out. Lines above the panel
     * are measured, not drawn. When the next line would pass the bottom the loop stops and
     * scrollAtEnd allows scrolling down. Example fontHeight 16, scroll -17: line one is hidden,
     * line two drawn at the top.
     */
    private static final void drawSplashPanel(Graphics g, int textIdx, boolean drawBorder, boolean centered)
    {
        g.setClip(0, 0, 176, 205);

        if (drawBorder)
        {
            g.setColor(3342387);
            g.fillRoundRect(menuX - 2, menuY + 2, menuW, menuH, 10, 10);

            g.setColor(15641343);
            g.fillRoundRect(menuX, menuY, menuW, menuH, 10, 10);

            g.setColor(3342387);
            g.drawRoundRect(menuX, menuY, menuW, menuH, 10, 10);

            g.setClip(menuX + 2, menuY + 2, menuW - 4, menuH - 4);
        }

        int end = 0;
        char[] arrayOfChar = texts[textIdx].toCharArray();
        int lineY = scroll;
        scrollAtEnd = 0;
        int len;

        // word-wrap the text into lines fitting the panel width
        for (int start = 0; start < arrayOfChar.length; start += len) {
            int breakAt = 0;
            len = 0;
            int width = 0;
            while (width < menuW - 25) {
                if ((end = start + len) == arrayOfChar.length) {
                    breakAt = 0;
                    break;
                }
                width += charWidths[arrayOfChar[end]];

                if (arrayOfChar[end] == '\n') {
                    breakAt = end;
                    break;
                }

                if (arrayOfChar[end] == ' ') {
                    breakAt = end + 1;
                } else if (arrayOfChar[end] == '-') {
                    breakAt = end + 1;
                }
                len++;
            }

            if (breakAt > 0) {
                len = breakAt - start;
            }

            if (lineY >= 0) {
                String str = new String(arrayOfChar, start, len);

                if (centered)
                {
                    g.drawString(str, 88, menuY + 2 + lineY, Graphics.TOP | Graphics.HCENTER);
                } else {
                    g.drawString(str, menuX + 5, menuY + 2 + lineY, Graphics.TOP | Graphics.LEFT);
                }
                if ((end < arrayOfChar.length) && (arrayOfChar[end] == '\n') && (breakAt == end))
                    len++;
            } else if ((end < arrayOfChar.length) && (arrayOfChar[end] == '\n') && (breakAt == end))
                len++;

            if (lineY <= menuH - fontHeight - 1)
                lineY += fontHeight + 1;
            else {
                start = arrayOfChar.length;
                scrollAtEnd = 1;
            }
        }

        g.setClip(0, 0, 176, 205);
        if (drawBorder)
        {
            // Up arrow when scrolled, down arrow when text is cut off below.
            if (scroll < 0) {
                g.setColor(0);
                g.drawLine(menuX + menuW - 6, menuY + 3, menuX + menuW - 6, menuY + 3);

                g.drawLine(menuX + menuW - 5, menuY + 4, menuX + menuW - 7, menuY + 4);

                g.drawLine(menuX + menuW - 4, menuY + 5, menuX + menuW - 8, menuY + 5);

                g.drawLine(menuX + menuW - 3, menuY + 6, menuX + menuW - 9, menuY + 6);

            }

            if (scrollAtEnd == 1) {
                g.setColor(0);
                g.drawLine(menuX + menuW - 6, menuY + menuH - 4, menuX + menuW - 6, menuY + menuH - 4);

                g.drawLine(menuX + menuW - 5, menuY + menuH - 5, menuX + menuW - 7, menuY + menuH - 5);

                g.drawLine(menuX + menuW - 4, menuY + menuH - 6, menuX + menuW - 8, menuY + menuH - 6);

                g.drawLine(menuX + menuW - 3, menuY + menuH - 7, menuX + menuW - 9, menuY + menuH - 7);
            }

        }
    }

    /**
     * Runs the tutorial (mode 0) as scenes numbered by sceneId. On a scene's first frame it sets
     * that scene up: text scenes show panel text sceneCounter and wait, practice scenes build
     * fixed rows and reset the beat. Then the scene's own rule decides when sceneId moves on; most
     * scenes advance it by one.
     */
    private static final void updateScene(long elapsed)
    {
        int i = 0;

        if (sceneId != prevScene) {
            switch (sceneId) {
            case 0:
                menuW = 168;
                menuH = (69 - fontHeight - 5);
                menuY = 136;
                menuX = 4;

                // Text index of the first scene; most later scenes add one, so the text follows
                // the scenes.
                sceneCounter = 35;

                sceneBar = true;

                beatIndex = 0;

                // Starting at 250 ms puts the beat just past the early part of the window, as in
                // play.
                beatTimer = 250;
                repaintNeeded = true;
                break;

            case 14:
                sceneCounter += 1;

                matchIndex = 0;

                beatIndex = 0;

                beatTimer = 250;
                beatFlag = false;
                break;
            case 16:
                break;

            case 15:
                sceneBar = false;

                mainSprites[0].restart();

                mainSprites[1].restart();
                break;

            case 19:
                sceneCounter += 1;

                matchSeq = buildRow(14);
                matchSeq2 = buildRow(18);
                matchIndex = 0;
                panelHeight = 47;
                break;

            case 2:
                sceneBar = false;
                break;

            case 25:
                sceneBar = false;
                break;

            case 12:
                sceneBar = false;

                beatIndex = 0;
                beatFlag = false;
                beatTimer = 250;
                break;

            case 8:
                sceneCounter += 1;

                matchSeq = buildRow(7);
                matchIndex = 0;
                matchType = 0;
                beatIndex = 0;
                beatTimer = 250;
                break;

            case 5:
                sceneBar = false;

                break;

            case 3:
                sceneCounter += 1;
                sceneBar = true;

                matchSeq = buildRow(0);
                beatIndex = 0;
                beatTimer = 250;
                repaintNeeded = true;
                break;

            default:
                sceneCounter += 1;
                sceneBar = true;
            }

            if (!sceneBar) {
                repaintNeeded = true;
            }
            if ((sceneId == 24) || (sceneId == 21) || (sceneId == 14) || (sceneId == 11)) {
                repaintNeeded = true;
            }
            scroll = 0;
            prevScene = sceneId;
        }

        // Text scenes: 21 moves to the next scene, 1 and 6 scroll.
        if (sceneBar) {
            for (i = 0; i < keyCount; i++) {
                switch (keyQueue[i]) {
                case 1:
                    scroll += fontHeight + 1;
                    if (scroll > 0) {
                        scroll = 0;
                    }
                    break;

                case 21:
                    keyCount = 0;
                    sceneId += 1;
                    return;

                case 6:
                    if (scrollAtEnd == 1)
                        scroll -= fontHeight + 1;
                    break;
                }

            }
            keyCount = 0;

            return;
        }

        // Scene 2 waits without input until 250 ms into the fourth beat.
        if (sceneId == 2) {
            beatTimer += (int) elapsed;
            if (beatTimer >= 1000) {
                beatTimer -= 1000;
                beatIndex = (beatIndex + 1);
            }

            if ((beatIndex == 3) && (beatTimer > 250)) {
                sceneId += 1;
            }
            keyCount = 0;
            return;
        }

        // Practice scenes 5 and 15: keys are judged as in play, but any failure resets at once so
        // the player can retry. Each bar is judged 250 ms in, and after a successful bar the next
        // beat boundary moves on to the next scene.
        if ((sceneId == 5) || (sceneId == 15)) {
            for (i = 0; i < keyCount; i++) {
                handleKey(keyQueue[i]);
                if ((phase != 1) && (phase != 0)) {
                    phase = 0;
                    matchIndex = 0;
                    ballSent = false;
                }
            }
            keyCount = 0;

            beatTimer += (int) elapsed;
            if (beatTimer >= 1000) {
                beatTimer -= 1000;
                beatIndex = (beatIndex + 1);
                beatIndex %= beatsPerBar;

                if (beatIndex == 0) {
                    beatFlag = true;
                }

                if (resultType == 0) {
                    beatIndex = 0;
                    beatTimer = 250;
                    sceneId += 1;
                }
                resultType = -1;
            }

            if ((beatFlag) && (beatTimer >= 250)) {
                if (phase == 1)
                    resultType = 0;
                else
                    resultType = 1;
                phase = 0;
                matchIndex = 0;
                matchType = 0;
                ballSent = false;
                beatFlag = false;
            }
            return;
        }

        // Scene 12 moves on once three digits are typed correctly.
        if (sceneId == 12) {
            for (i = 0; i < keyCount; i++) {
                handleKey(keyQueue[i]);
                if (matchIndex == 3) {
                    sceneId += 1;
                }
            }
            keyCount = 0;
            beatTimer += (int) elapsed;
            if (beatTimer >= 1000) {
                beatTimer -= 1000;
                beatIndex = (beatIndex + 1);

                beatIndex %= beatsPerBar;

                if (beatIndex == 0) {
                    beatFlag = true;
                }

                resultType = -1;
            }

            if ((beatFlag) && (beatTimer >= 250)) {
                phase = 0;
                matchIndex = 0;
                matchType = 0;
                ballSent = false;
                beatFlag = false;
            }
            return;
        }

        // Scene 16 plays both sprites until both read state 64, then moves on.
        if (sceneId == 16) {
            mainSprites[0].update(elapsed);
            mainSprites[1].update(elapsed);

            if ((mainSprites[0].getState() == 64) && (mainSprites[1].getState() == 64)) {
                sceneId += 1;
                mainSprites[0].rewind();
                mainSprites[1].rewind();
            }
        }

        // The last scene ends the tutorial on any key, through state 5.
        if ((sceneId == 25) && (keyCount > 0)) {
            state = 5;
            keyCount = 0;
        }
        keyCount = 0;
    }

    /**
     * Starts at state 7, the first splash; run() does everything else.
     */
    public GameScreen4(FakeDisplay display) {
        state = 7;
        setFullScreenMode(true);
    }

    /**
     * Restarts frame timing so the next elapsed value is small.
     */
    public final void resetClock()
    {
        lastTick = System.currentTimeMillis();
    }

    public final void run()
    {
        // The frame loop: measures elapsed time, runs the state's update and paints. States 0, 1
        // and 2 and states 3 and 4 fall through (no break), so setup and the first update run in
        // the same pass. Flow: 7 and 6 show splashes for a second each, 0 initialises, 1 prepares
        // the menus, 2 runs them, 3 loads a round, 4 plays, 5 finishes it, 8 waits 3 s and exits.
        while (running) {
            long l1 = System.currentTimeMillis();
            long l2 = l1 - lastTick;
            lastTick = l1;

            loading = false;

            // Frame times of a second or more, or negative (such as after a pause or a clock
            // change), count as 1 ms and force a full repaint, so timers do not jump.
            if ((l2 >= 1000L) || (l2 < 0L)) {
                l2 = 1L;
                repaintNeeded = true;
            }

            switch (state) {
            case 0:
                showLoading(-1);

                // Widths for layout: font width + 1 for codes 32-255, and 99 for control codes.
                for (int i = 32; i < 256; i++) {
                    charWidths[i] = (byte) font.charWidth((char) i);

                    charWidths[i] = ((byte) (charWidths[i] + 1));
                }
                for (int i = 0; i < 32; i++) {
                    charWidths[i] = 99;
                }
                // Order matters: the saved record sets levelIndex, which loadTexts uses along with
                // charWidths; the back buffer, Sprite3.init and rng must exist before menus and
                // play use them.
                clearRecords();
                loadTexts(levelIndex);
                try {
                    backBuffer = Image.createImage(176, 205);
                } catch (Exception localException2) {
                    localException2.printStackTrace();
                }
                Sprite3.init();
                rng = new Random();

                variant = 0;
                level = 0;
                stage = 0;
                scriptPos = 0;
                menuIndex = 0;
                subLevel = 0;
                // With no language chosen yet, start on the language list (screen 12).
                if (levelIndex == -1) {
                    scriptPos = 12;
                }
                state = 1;
            case 1:
                initMenu();
                SoundPlayer.playMidi((byte) 0);
                if (soundOn) {
                    SoundPlayer.start();
                }
                lastTick = System.currentTimeMillis();
                // The first menu frame counts as 1 ms so setup time is not counted.
                l2 = 1L;
                state = 2;
                resetProgress();
                System.gc();
            case 2:
                processKeys(l2);
                break;
            case 3:
                loading = true;
                SoundPlayer.stop();
                SoundPlayer.release();
                enterGame();
                Thread.yield();
                showLoading(10);
                resetProgress();
                lastTick = System.currentTimeMillis();
                state = 4;

                repaintNeeded = true;
            case 4:
                updatePlaying(l2);
                break;
            case 5:
                finishScene();
                break;
            case 6:
                updateFlash(l2, 0);
                break;
            case 7:
                updateFlash(l2, 6);
                break;
            case 8:
                timeElapsed += l2;

                if (timeElapsed > 3000L) {
                    Launcher.exitGame();
                }
                break;
            }

            // paint ignores requests without repaintFlag, so setting it marks this as the loop's
            // own repaint.
            if (running) {
                repaintFlag = true;

                repaint();

                serviceRepaints();

                serviceRepaints();
            }
        }
    }

    /**
     * Saves the records and stops the loop after its current pass.
     */
    public static final void shutdown()
    {
        saveRecords();

        running = false;
    }

    /**
     * Redraws fully on return; play resumes unless the player paused it, and menu sound restarts
     * if enabled.
     */
    public final void showNotify() {
        repaintNeeded = true;
        if (!pauseRequested) {
            resumeGame();
        }
        if ((state == 2) && (soundOn))
            SoundPlayer.start();
    }

    /**
     * Leaving the screen pauses play and sound.
     */
    public final void hideNotify() {
        if (state == 4) {
            pauseGame();
        }
        SoundPlayer.pause();
    }

    /**
     * Draws only when repaintFlag is set, then clears it; the state picks the screen. State 5
     * draws nothing, leaving the last frame up while finishScene runs.
     */
    public final void paint(Graphics g) {
        if (!repaintFlag) {
            return;
        }

        repaintFlag = false;
        switch (state) {
        case 7:
            drawSplash(g, "/vug.png");
            break;
        case 6:
            drawSplash(g, "/wonder.png");
            break;
        case 0:
        case 1:
            drawTitle(g);
            break;
        case 2:
            drawScene(g);
            break;
        case 3:
            drawTitle(g);
            break;
        case 4:
            drawPlaying(g);
            break;
        case 5:
            break;
        case 8:
            drawBuffer(g);
            g.setColor(16777215);
            drawSplashPanel(g, 2, false, true);
            break;
        }
    }

    /**
     * Makes the same assignments as the static initialiser, restoring the defaults and rebuilding
     * the tables, including the scriptTable button flags that drawScene rewrites.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("c");
        lastRandom = -1;
        flashPending = false;
        font = Font.getFont(32, 0, 8);
        fontHeight = font.getHeight();
        pauseRequested = false;
        timeElapsed = 0L;
        variant = 0;
        levelIndex = -1;
        soundOn = true;
        vibrateOn = false;
        unlockedLevel = 0;
        playerName = "Aaa";
        scores = new int[][] {
          { 5945, 3605, 1400,  320, 185},
          {12120, 5640, 2470, 1180, 370},
          { 5945, 3605, 1400,  320, 185},
          {12120, 5640, 2470, 1180, 370},
          { 5945, 3605, 1400,  320, 185},
          {12120, 5640, 2470, 1180, 370},
        };
        scoreNames = new String[][] {
          { "Ren", "Tam", "Vic", "Ned", "Oda"},
          { "Tam", "Ned", "Ren", "Vic", "Oda"},
          { "Ren", "Tam", "Vic", "Ned", "Oda"},
          { "Tam", "Ned", "Ren", "Vic", "Oda"},
          { "Ren", "Tam", "Vic", "Ned", "Oda"},
          { "Tam", "Ned", "Ren", "Vic", "Oda"},
        };
        rangeBounds = new int[] {0, 1, 4, 7, 12, 17, 21};
        stageStarts = new int[] {0, 1, 4, 8, 7, 12};
        puzzleTable = new int[][] {
          {  0,  0,  0,  0,  0,  8, 0},
          {  1,  0,  0,  0,  0,  8, 1},
          {  2,  0,  0,  0,  0,  9, 1},
          {  3,  0,  0,  0,  0,  8, 1},

          {  2,  3,  0,  0,  0,  8, 2},
          {  3,  1,  0,  0,  0,  9, 2},
          {  1,  2,  0,  0,  0,  8, 2},

          {  1,  2,  3,  0,  0,  8, 3},
          {  3,  2,  1,  0,  0,  9, 3},
          {  2,  1,  3,  0,  0,  8, 3},
          {  4,  1,  1,  0,  0,  9, 3},
          {  2,  4,  3,  0,  0,  8, 3},

          {  1,  2,  3,  1,  0,  9, 4},
          {  1,  3,  1,  2,  0,  9, 4},
          {  2,  3,  1,  2,  0,  8, 4},
          {  4,  1,  3,  1,  0,  8, 4},
          {  2,  1,  4,  3,  0,  9, 4},

          {  1,  3,  3,  1,  2,  9, 5},
          {  3,  1,  1,  2,  1,  8, 5},
          {  4,  1,  3,  1,  4,  9, 5},
          {  3,  1,  4,  1,  4,  9, 5},
        };
        stepTable = new short[][][] {
          {{  1,  3,  0, 10}, {  2,  3,  1, 20}, {  3,  3,  2, 20}, {  4,  5,  2, 30}},
          {{  2,  5,  1, 15}, {  3,  5,  2, 30}, {  5,  5,  2, 30}, {  6,  9,  3, 45}, {  8, 17,  3,  75}},
          {{  3,  9,  2, 30}, {  6,  9,  3, 90}, {  9,  9,  3, 90}, { 12, 18,  3,150}, { 15, 33,  4,150}, { 18, 51,  4, 240}},
          {{  5, 14,  3,135}, {  9, 14,  3,135}, { 14, 14,  4,225}, { 18, 27,  4,225}, { 23, 50,  4,360}, { 27, 77,  5,360}, { 32,108,  5,585}},
          {{  6, 18,  3,300}, { 12, 18,  4,300}, { 18, 18,  4,300}, { 24, 36,  4,480}, { 30, 66,  4,480}, { 36,102,  5,780}, { 42,144,  5,780}, { 48,198,  5,780}},
        };
        bonusValues = new int[] {3, 5, 10, 20, 30, 35};
        pointTable = new int[][] {
          {10, 20, 30, 40, 70, 150},
          {20, 35, 60, 80, 140, 350},
        };
        keyCodes = new int[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        maxTable = new short[] {100, 140, 170, 200, 250};
        goalTable = new short[] {50, 90, 120, 150, 180};
        timeTable = new byte[] {100, 90, 85, 80, 80};
        pctTable = new byte[] {10, 25, 50, 75, 100};
        thresholds = new short[] {0, 0, 0, 0, 0};
        keyQueue = new int[6];
        mainSprites = new Sprite3[] {null, null};
        subSprites = new Sprite3[] {null, null};
        flashSprites = new Sprite3[] {null, null};
        effectIds = new byte[][] {
          {0x26, 0x27, 0x28},
          {0x34, 0x33, 0x37, 0x38, 0x39, 0x3A, 0x3B, 0x3C, 0x3D},
          {0x34, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x37, 0x38, 0x39},
          {0x34, 0x2B, 0x38, 0x37, 0x39, 0x33},
          {0x34, 0x2F, 0x30, 0x31, 0x32, 0x33, 0x37, 0x38, 0x39},
        };
        charIds = new int[] {12, 13, 14, 13, 14};
        sceneOrder = new int[] {0, 1, 2, 4, 3};
        scriptTable = new short[][][] {
          {
            {0, 22, 0, 1},
            {10, 10, 1, 19, 2, 17, 3, 27, 4, 3, 5, 30, -1},
          },
          {
            {1, 10, 0, 2},
            {11, 0},
            {23, 5, 6, 0},
            {23, 34, 7, 0},
            {23, 33, 8, 0},
          },
          {
            {0, 19, 0, 3},
            {10, 1, -6, 5, 10, 34, 9, 33, 11},
          },
          {
            {4, 17, 0, 2},
            {16},
          },
          {
            {7, 27, 0, 2},
            {18},
            {19, 12},
          },
          {
            {3, 3, 0, 2},
            {15, 4},
          },
          {
            {2, 5, 1, 2},
            {11, 0},
            {14, 23},
            {14, 16},
          },
          {
            {2, 34, 1, 2},
            {11, 0},
            {22, 15},
            {13},
          },
          {
            {2, 33, 1, 2},
            {11, 0},
            {13},
          },
          {
            {3, 34, 2, 2},
            {15, 57},
          },
          {
            {3, 5, 2, 2},
            {15, 55},
          },
          {
            {3, 33, 2, 2},
            {15, 56},
          },
          {
            {-5, 21, 0, 1},
            {10, 8, -5, 9, -5, 11, -5, 32, -5, 20, -5},
          },
          {
            {6, 22, 0, 1},
            {20},
          },
          new short[0][],
          {
            {8, 29, 7, 2},
            {25},
          },
          {
            {9, 22, 0, 1},
            {26, 22, -8},
            {26, 30, -1},
          },
        };
        charWidths = new byte[256];
        colorTable = new int[][] {
          {4947899, 341617, 11070973},
          {16774504, 16774504, 16774504},
          {16747008, 16747008, 16747008},
          {16711680, 16711680, 16711680},
        };
        running = true;
    }

    /**
     * Key events go through CalraRel and come back through the __ methods to the superclass.
     */
    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void __keyPressed(int k) {
        super.__keyPressed(k);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int k) {
        super.__keyRepeated(k);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int k) {
        super.__keyReleased(k);
    }

    /**
     * Sets the state fields and many tables to zero, false or null; the constant lookup tables
     * such as puzzleTable and stepTable are left as they are. Nothing here recreates what it
     * nulls; staticClinitSuperClone does.
     */
    public static void staticSuperCleaningRoutine() {
        lastRandom = 0;
        flashPending = false;
        paused = false;
        lastTick = 0L;
        rng = null;
        font = null;
        fontHeight = 0;
        repaintNeeded = false;
        state = 0;
        pauseRequested = false;
        loading = false;
        repaintFlag = false;
        gameMode = 0;
        timeElapsed = 0L;
        level = 0;
        variant = 0;
        loadProgress = 0;
        stage = 0;
        selector = 0;
        savedSelector = 0;
        subLevel = 0;
        savedTimer = 0;
        bonusStep = 0;
        levelIndex = 0;
        soundOn = false;
        vibrateOn = false;
        unlockedLevel = 0;
        playerName = null;
        scores = null;
        scoreNames = null;
        matchSeq = null;
        matchSeq2 = null;
        currentBall = 0;
        nextBall = 0;
        matchIndex = 0;
        matchType = 0;
        panelHeight = 0;
        prevPanelHeight = 0;
        prevComboIdx = 0;
        beatTimer = 0;
        beatIndex = 0;
        prevArrowState = 0;
        prevStage = 0;
        prevBall = 0;
        beatsPerBar = 0;
        phase = 0;
        ballSent = false;
        beatFlag = false;
        peakStage = 0;
        stageIdx = 0;
        stepIdx = 0;
        maxStage = 0;
        topStage = 0;
        resultType = 0;
        timerMsg = 0;
        spawnKind = 0;
        spawnSetIdx = 0;
        meterDirty = false;
        resultTimer = 0;
        maxMeter = 0;
        goal = 0;
        meter = 0;
        prevMeter = 0;
        thresholds = null;
        thresholdIdx = 0;
        pendingMenu = false;
        score = 0;
        prevScore = 0;
        newEntryIdx = 0;
        timeLeft = 0;
        prevTime = 0;
        keyQueue = null;
        keyCount = 0;
        menuX = 0;
        menuY = 0;
        menuW = 0;
        menuH = 0;
        scroll = 0;
        scrollAtEnd = 0;
        msgWidthA = 0;
        msgWidthB = 0;
        sceneId = 0;
        prevScene = 0;
        sceneCounter = 0;
        sceneBar = false;
        titleImage = null;
        bgImage = null;
        numberImage = null;
        iconImage = null;
        winLoseImage = null;
        comboImage = null;
        triggerImage = null;
        ejectImage = null;
        ballsImage = null;
        leftSprite = null;
        rightSprite = null;
        levelSprite = null;
        extraSprite = null;
        starSprite = null;
        handSprite = null;
        backBuffer = null;
        mainSprites = null;
        subSprites = null;
        flashSprites = null;
        mainSide = false;
        helpSprite = null;
        bonusSprite = null;
        effectSprite = null;
        spawnSprites = null;
        effectPool = null;
        spawnTimer = 0;
        effectIds = null;
        texts = null;
        charIds = null;
        sceneOrder = null;
        scriptTable = null;
        scriptPos = 0;
        menuIndex = 0;
        charWidths = null;
        running = false;
    }
}
