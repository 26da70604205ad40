/*
 * Runs a side-scrolling platform game on a MIDP canvas. A game thread started by the constructor
 * shows a language menu, loads palettes and tiles from /b.dat, and then alternates between the
 * title menus and the stage loop in run. Each stage frame reads the key flags that KEYPRESSED,
 * KEYRELEASED and commandAction set, and moves the player, enemies, dropped items and thrown
 * weapons, all kept in parallel fixed-size arrays. drawScreen then redraws the scrolled tile map,
 * the sprites and the status bar, and ends in syncFrame, which paces the loop against a timer
 * task. loadStage rebuilds the map, collision lists and object slots from /a.dat and /b.dat,
 * startOrEndLevel decides between a retry and game over, and progress is saved as one byte in a
 * record store.
 */
package unnamed;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

// Main game canvas: game state, localized text tables, key state and the game loop.
public class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {

  static {
    // Reports the class load to CalraRel with the "k" argument, the same argument every resource,
    // image and record-store call in this class passes.
    CalraRel.classLoaded("k");
  }

  int frameNum;
  boolean shuttingDown;
  int frames;
  Test6 midlet;
  /**
   * Handle for record store "S". loadState and saveState open it and close it again on every call,
   * so it is not held open between calls.
   */
  RecordStore recordStore = null;

  // soft key and menu labels in the current language
  public String altLeftLabel = strings[languageIndex][6];
  /**
   * These label initialisers run at construction, while languageIndex still holds its start value.
   * run copies the same column numbers again after the language menu has set the language.
   */
  public String altLabel = strings[languageIndex][5];
  public String labelContinue = strings[languageIndex][4];
  /**
   * Stays null except for the last language row, the only row with a column 78. KEYPRESSED and
   * mainLoop fall back to altLabel while it is null.
   */
  public String customLabel = null;
  public String navKeysLabel = strings[languageIndex][69];
  public String exitLabel = strings[languageIndex][43];
  public String cancelLabel = strings[languageIndex][44];
  public String commonLabel = strings[languageIndex][45];
  public String pauseLabel = strings[languageIndex][46];
  public String optionLabelA = strings[languageIndex][70];
  public String exitLabel2 = strings[languageIndex][71];
  public String confirmLabel = strings[languageIndex][72];

  /**
   * End-of-stage tally state. It is 0 during play and set to 1 when the defeated boss's pickup is
   * touched. It then counts up each frame, and from 40 on every frame converts time and coins into
   * score. When nothing is left it jumps to -20 and counts up again, and the value -1 fires the
   * stage exit.
   */
  private int actionCount;
  /**
   * Group number whose item tiles sit in sprite slots 68-71, or -1 when that slot is free.
   * keyHistory[0..cursorPos-1] lists the object indices drawn with it. addBulletToGroup fills the
   * slot and removeFromGroups frees it.
   */
  private int lastStage = -1;
  private int cursorPos = 0;
  private int[] keyHistory = new int[16];
  /**
   * Same as lastStage for the second group slot, sprite slots 72-75. Its object indices are listed
   * in pressTimes[0..keyCount-1].
   */
  private int lastDir = -1;
  private int keyCount = 0;
  private int[] pressTimes = new int[16];
  /**
   * addBulletToGroup evicts group slot 0 when this is 0, and slot 1 otherwise.
   */
  private int pressCount = 0;

  /**
   * Raw 4-bit tile data read by loadResources: 2240 bytes at 32 bytes per 8x8 tile, so 70 tiles.
   * The loadTiles methods unpack chosen tiles from it into sprite slots.
   */
  private byte[] spriteData2 = new byte[2240];
  /**
   * Second raw tile block read by loadResources: 3392 bytes, or 106 tiles. loadAllTiles,
   * loadLevelTiles and loadSlotTiles draw these tiles with the second palette, colours 16-31.
   */
  private byte[] imageData = new byte[3392];
  /**
   * Per-stage list sizes read by loadStage: [0] objects in the bullet arrays, [1] enemies, [2]
   * platforms, [3] walls, [4] stairs. Each loop over those lists stops at these counts.
   */
  private byte[] objectCounts = new byte[5];
  /**
   * Frames left of the freeze from sub-weapon 1, which sets it to 100. While it is non-zero, the
   * enemy movement switch and the spawners do not run.
   */
  private int bonusTimer;
  /**
   * Stage time in frames. The HUD shows delay / 20, so 6000 displays as 300. It counts down once
   * per frame during play, and at 0 the player dies.
   */
  private int delay;
  /**
   * Player position relative to the visible view. The world position is playerScreenX + scrollX
   * and playerScreenY + scrollY. y is the feet; the body sprites are drawn up to 32 px above it.
   */
  private int playerScreenX;
  private int playerScreenY;
  /**
   * Stair state: 0 off the stairs, 1 up-right, 2 down-right, 3 up-left, 4 down-left. While it is
   * non-zero, walking, jumping, falling and platform landing are skipped.
   */
  private int frameCounter3;
  /**
   * Index into the stair arrays of the stair the player is on. The end-of-climb test reads the end
   * coordinates through it.
   */
  private int platformIndex;
  /**
   * Platform list with objectCounts[2] entries. enemyX2 is the y of the top surface, enemyY2 the
   * left x and enemyState the right x, all in world pixels. The player, gravity enemies, dropped
   * items and the fire weapon land on these.
   */
  private int[] enemyX2 = new int[20];
  private int[] enemyY2 = new int[20];
  private int[] enemyState = new int[20];
  /**
   * Wall list with objectCounts[3] entries. enemyFrame2 is the wall's x and enemyA..enemyB its y
   * range. A wall with enemyAlive set stops movement to the right; a wall without it stops
   * movement to the left.
   */
  private boolean[] enemyAlive = new boolean[10];
  private int[] enemyFrame2 = new int[10];
  private int[] enemyA = new int[10];
  private int[] enemyB = new int[10];
  /**
   * Stair list with objectCounts[4] entries. itemType and candleX are the x and y of the lower
   * end; candleY and candleType are the x and y of the upper end. A climb starts within 8 px of an
   * end, with the feet exactly at its y.
   */
  private int[] itemType = new int[10];
  private int[] candleX = new int[10];
  private int[] candleY = new int[10];
  private int[] candleType = new int[10];
  /**
   * Ten enemy slots. enemyFlags bits: 0x80 active, 0x40 drawn, 0x10 no gravity, 0x08 slot in use
   * (addItem skips such slots), 0x04 already set up by updateItems. Whip hits need 0x01 and 0x02
   * both clear, and contact damage is skipped only when both are set. effectTimer holds the
   * facing: 0 right, 1 left.
   */
  private int[] enemyX = new int[10];
  private int[] enemyY = new int[10];
  private byte[] enemyType = new byte[10];
  private byte[] enemyFlags = new byte[10];
  private byte[] effectType = new byte[10];
  private byte[] effectTimer = new byte[10];
  private byte[] effectFrame = new byte[10];
  private byte[] hitFlash = new byte[10];
  private byte[] hitFlag = new byte[10];
  /**
   * Upward speed ×100 for enemies under gravity. Each frame y drops by enemyVelY / 100, which
   * moves the enemy up while the value is positive, and the value then loses 100.
   */
  private int[] enemyVelY = new int[10];
  private byte[] enemyFrame = new byte[10];
  private byte[] enemyHitDelay = new byte[10];
  private byte[] enemyHealth = new byte[10];
  /**
   * Sixty object slots shared by stage objects, item drops, death puffs, moving platforms and
   * crushers. bulletType selects the behaviour: negative for stage objects and items, 17-19 for
   * moving parts. bulletKind holds the item or the group to spawn. bulletFlags uses the same bits
   * as enemyFlags, and 0x81 in the low bits means picked up by touch.
   */
  private int[] bulletX = new int[60];
  private int[] bulletY = new int[60];
  private byte[] bulletType = new byte[60];
  private byte[] bulletFlags = new byte[60];
  private byte[] bulletFrame = new byte[60];
  private byte[] bulletAnim = new byte[60];
  private byte[] bulletTarget = new byte[60];
  private byte[] bulletTimer = new byte[60];
  private byte[] bulletPhase = new byte[60];
  /**
   * Upward speed ×100 for falling objects, handled the same way as enemyVelY.
   */
  private int[] bulletValue = new int[60];
  private byte[] bulletCounter = new byte[60];
  private byte[] bulletKind = new byte[60];
  /**
   * Lifetime in frames of a dropped item, started at 101 by addBulletToGroup. Below 20 the item
   * blinks, and at 0 it leaves its group and its active bits are cleared.
   */
  private byte[] itemDelay = new byte[60];
  /**
   * Boss state: [0] animation frame, [1] frames spent in the current step, [2] movement step, [3]
   * and [4] position ×100, [5] and [6] velocity ×100, [7] fall step or spare counter, [8] hits
   * taken, [9] frames since the last hit or dive, [10] fight started, [11] boss turned into its
   * pickup.
   */
  private int[] bossState = new int[12];
  /**
   * Hit sparks. hitTestRegion takes a slot by setting activeFlags to 4. run counts each slot down
   * once per frame, and drawEntities draws the spark at effectX2/effectY2 while the value is
   * positive.
   */
  private byte[] activeFlags = new byte[10];
  private int[] effectX2 = new int[10];
  private int[] effectY2 = new int[10];
  private int screenWidth;
  private int screenHeight;
  /**
   * Screen position of the 120x120 play area. It is passed to markDirty through scrollView on
   * every frame.
   */
  private int offsetX;
  private int offsetY;
  /**
   * World position of the view's top-left corner in pixels. The view is 120 px wide, and the play
   * area under the 16 px status bar is 104 px high.
   */
  private int scrollX;
  private int scrollY;
  /**
   * Scroll values that drawScreen last caught up with. A difference tells it to draw a newly
   * exposed tile column or row into the back buffer.
   */
  private int cameraX;
  private int cameraY;
  private int cachedScrollX;
  private int cachedScrollY;
  /**
   * Map size in 8-px cells, read from the stage header. It sets the scroll limits and the row
   * stride of tileData.
   */
  private int mapWidth;
  private int mapHeight;
  /**
   * Map cells in row order, mapWidth cells per row, 2 bytes each. Byte 0 holds flags (0x80 blank,
   * 0x40 mirrored) and byte 1 holds the sprite index.
   */
  private byte[] tileData = new byte[4500];
  /**
   * Scratch buffer for the stage's block definitions during loadStage: 8 bytes per 2x2 block, 2
   * bytes per cell.
   */
  private byte[] soundBuffer = new byte[2048];
  /**
   * Player animation frame: 0-3 in the walk cycle, 0-4 during an attack.
   */
  private int animFrame2 = 0;
  private int animTick = 0;
  /**
   * Redraw request. 0 clears the buffer and reloads the tiles, 1 redraws every visible cell, and 2
   * draws only newly scrolled cells. 3 tells loadStage that the player came back through a stage's
   * forward exit.
   */
  private int frameTick = 0;
  /**
   * Menu toggle shown with strings 17 and 18. When set, a hit costs health with only a flinch
   * instead of knockback while health is above 2, and the whip also hits close behind in its first
   * two frames. The freeze weapon also stops bosses only when this is set.
   */
  private int fadeLevel2 = 0;
  /**
   * Last horizontal scroll direction for drawScreen, 0 right and 1 left. flagB is the vertical
   * one, 0 down and 1 up. They pick which edge column or row gets drawn.
   */
  private int flagA = 0;
  private int flagB = 0;
  private int phaseCounter = 0;
  private int phaseTimer = 0;
  /**
   * Set by stopLoop. At its next call, syncFrame stops the timer and ends the game thread.
   */
  private boolean quit;
  /**
   * Held-key flags: 0-9 are the digit keys '0'-'9', 10 is '#', 11 is '*', 12-16 are the up, down,
   * left, right and fire game actions, and 17-18 come from soft-key commands. Many handlers clear
   * a flag as soon as they act, so holding the key does not repeat that action.
   */
  private boolean[] keyStates = new boolean[19];
  /**
   * Pause flag toggled by '*'. While it is set, run only paces frames and skips all game logic.
   */
  private boolean menuOpen = false;
  /**
   * Whip level 0-2, raised by item kind 8. Level 2 lengthens the whip by 8 px. Any level above 0,
   * or any sub-weapon held, makes hits deal 2 instead of 1.
   */
  private int elapsed;
  /**
   * Direction kept through a jump or fall. Only its sign is used: the airborne step is 3 px that
   * way, or 1 px while falling.
   */
  private int jumpMomentum;
  /**
   * Knockback or death in progress. Most input is ignored while it is set, and deathPhase tracks
   * the stage of the sequence.
   */
  private boolean dying;
  /**
   * Set while the player is in a jump: the jump start sets it, and landing or being hit clears it.
   * While it is set, landing is also tested 8 px higher, and left/right only change the facing.
   */
  private boolean bossActive;
  /**
   * Set when the player walks off a platform. The fall uses a 1 px horizontal step and ends in a
   * 4-frame landing crouch.
   */
  private boolean falling;
  /**
   * An attack animation of 5 frames is running. attackSpecial marks a sub-weapon throw, which
   * draws no whip and has no whip hit box.
   */
  private boolean attacking;
  private boolean attackSpecial;
  /**
   * Set while a crouch key (7, 8, 9 or down) is held on the ground. It lowers the probe point, the
   * whip box and thrown shots by 8 px.
   */
  private boolean exitOpen;
  /**
   * Set for the current frame when the player lands on a platform or a moving platform. It keeps
   * the fall check from starting a fall in the same frame.
   */
  private boolean landed;
  /**
   * Frames left of the screen flash from item kind 6, which sets it to 3. On each such frame every
   * enemy that can take whip hits loses all its health, the map is fully redrawn, and odd values
   * paint the play area white.
   */
  private int frameCounter = 0;
  /**
   * Whip hit box in world pixels. areaLeft == areaRight means there is no box this frame; 0 and 0
   * is used for that.
   */
  private int areaLeft;
  private int areaTop;
  private int areaRight;
  private int areaBottom;
  /**
   * Invincibility frames. Enemy contact is ignored while it is positive, and the player sprite is
   * skipped on odd values, so the player blinks.
   */
  private int frameCounter2;
  /**
   * Death sequence stage: 0 knockback arc, counted up from landing, 5 starts the death effect, and
   * 65 ends it.
   */
  private int deathPhase;
  /**
   * Frames since the player fell below the view or time ran out. Death starts while it is 0, and
   * the level restarts when it reaches 60.
   */
  private int bombTimer;
  /**
   * Landing crouch. It is set to 4 after a fall and counted down; while positive the player is
   * drawn crouched and the probe point is low.
   */
  private int bounceTimer;
  /**
   * Player health, 16 when full. Each enemy touch costs 2, and the HUD bar is energy * 4 px wide.
   */
  private int energy;
  /**
   * Boss health, 16 at the start of a fight and 2 less per hit. While it is above 0, the HUD shows
   * a bar of bossHealth * 4 px in place of the score.
   */
  private int bossHealth;
  /**
   * Lives. A new game starts with 3, and startOrEndLevel takes one per death and ends the game
   * when none remain.
   */
  private int bonusLives;
  /**
   * Sub-weapon ammunition, drawn as two digits. A throw costs 1 and the freeze costs 5. Items add
   * 1 or 5, and the end-of-stage tally turns each unit into 50 points.
   */
  private int coins;
  /**
   * Current sub-weapon: 0 for none, or 1-5. Its sprites are in slots 76-79 and its icon is in the
   * status bar.
   */
  private int bossTimer;
  /**
   * How many thrown shots may be out at once: 1, or 3 or 2 after item kinds 12 and 13.
   */
  private int levelType;
  /**
   * Thrown shots now in flight, including one reserved during the 3-frame throw delay. Each
   * removal path subtracts 1.
   */
  private int activeCount;
  /**
   * Frames until a reserved throw leaves the hand. A hit during this time cancels the throw.
   */
  private int pickupCount;
  /**
   * Pending sub-weapon from a pickup or the weapon-cycle key. It replaces bossTimer only once
   * activeCount is 0.
   */
  private int difficulty;
  private int stageNumber;
  private int stageTimer;
  private int stageFlag;
  /**
   * Three thrown-shot slots. effectTypes holds the weapon number (0 means free), itemFlag the
   * direction (0 right), effectFlags a frame or state counter, effectX/effectY the world position,
   * and shotSpeed the speed ×100.
   */
  private int[] effectTypes = new int[3];
  private int[] itemFlag = new int[3];
  private int[] shotSpeed = new int[3];
  private int[] effectFlags = new int[3];
  private int[] effectX = new int[3];
  private int[] effectY = new int[3];
  /**
   * Spawned enemies alive. Spawners and boss 12 only add an enemy while this is below 3.
   */
  private int bonusCount;
  private int bonusDelay;

  /**
   * Whip targets placed per stage, 7 ints each: the stage, the x and y of the target, the x and y
   * where the drop appears, the drop group, and the stage number that restores column 0 when a
   * game starts. A hit sets column 0 to -2, so each target fires once per game.
   */
  private int[] layoutTable = {
      0, 472, 96, 392, 96, 9, 0,
      1, 744, 64, 744, 80, 9, 1,
      2, 280, 96, 208, 96, 13, 2,
      3, 472, 88, 472, 64, 18, 3,
      5, 520, 80, 520, 96, 12, 5,
      6, 168, 48, 104, 96, 15, 6,
      7, 296, 78, 296, 48, 12, 7,
      8, 232, 48, 296, 64, 14, 8,
      9, 480, 56, 472, 32, 13, 9,
      10, 552, 120, 552, 96, 13, 10,
      10, 56, 144, 56, 128, 12, 10,
      11, 216, 88, 216, 64, 18, 11
  };

  // exit positions per stage: next-stage exit, then previous-stage exit
  private int[] spawnTable = {458, 0, 1096, 0, 72, 0, 392, 80, 504, 392, 0, 0, 80, 0, 24, 320, 56, 0, 20, 48, 568, 0, 0, 456};

  /**
   * The y values that go with spawnTable, entry for entry. An exit lies at (spawnTable[i],
   * enemyTable[i]), compared against the player's feet.
   */
  private int[] enemyTable = {112, 0, 48, 0, 120, 0, 24, 32, 48, 120, 0, 0, 32, 0, 64, 128, 24, 0, 112, 176, 24, 0, 0, 120};

  /**
   * Timer task shared with syncFrame through its active flag. startThreads schedules it, and
   * syncFrame cancels it on quit.
   */
  private ExpiryTask expiry = new ExpiryTask();
  private Random random = new Random();
  private boolean[] buttonHeld = new boolean[4];
  private boolean running = true;
  private int lastTick;
  private boolean dead = false;
  /**
   * Drawing surface stored by prepareRender. It is volatile so the game thread's spin in run sees
   * the value written by the other thread.
   */
  private volatile ScaledGraphics screenBuffer = null;

  byte[] bankA = new byte[1032];
  byte[] bankB = new byte[532];
  byte[] bankC = new byte[475];
  byte[] bankD = new byte[258];
  byte[] bankE = new byte[461];
  byte[] bankF = new byte[169];
  byte[] bankG = new byte[181];
  byte[] bankH = new byte[287];
  byte[] bankI = new byte[811];

  // byte offsets of the stage blocks inside /a.dat
  int[] bankOffsets = {
      253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704,
      7557, 7633, 7905, 8181, 8389, 8589,
      8745, 8985, 9177, 9433, 9677, 9849};

  byte[] tmpLength = new byte[1];

  /**
   * While non-zero, drawSlot and drawSprite draw nothing, syncFrame stops waiting, the status bar
   * is left out, and the title screen counts it down in place of showing a frame.
   */
  private int lockCount = 0;
  private boolean firstLoad = false;
  private Image spriteMap;
  private Image backImage;
  private boolean paused = false;

  /**
   * Row of strings used for all text. runMenu sets it to the highlighted language.
   */
  private static int languageIndex = 0;

  private static String[] languageNames = {
      "English", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol", "Deutsch"
  };

  /**
   * One row per language, in languageNames order. All rows use the same column numbers, and only
   * the last row has a column 78.
   */
  private static String[][] strings = {
      {
        "Castlevania",
        "\u00a91986 2004 KONAMI",
        "\u00a92004 Konami Online",
        "End with Select Key",
        "Whip",
        "Alt",
        "Change",
        "Starting Up",
        "Castlevania Part 1",
        "SCORE ",
        "To be continued",
        "STAGE-",
        "GAME OVER",
        "HIT ANY KEY",
        "GAME START",
        "MODE [ORIGINAL]",
        "MODE [ALTERNATE]",
        "DIFFICULTY [NORMAL]",
        "DIFFICULTY [EASY]",
        "STAGE SELECT [0",
        "STAGE SELECT [",
        "INSTRUCTIONS",
        "ORIGINAL mode",
        "ALTERNATE mode",
        "Regular Difficulty",
        "Easier than Normal",
        "Select Level",
        "Playing Methods",
        "Whip Attack",
        "[Whip] Alt weapon",
        "Weapon Change",
        "[Alt] Weapon",
        "Jump",
        "Move <- or ->",
        "    or        the Steps",
        "Kneel",
        "Pause + Options",
        "ORIGINAL         ALTERNATE",
        "Change Weapon",
        "",
        "Key R",
        "Key L",
        "[Alt] Weapon",
        "Exit",
        "Back",
        "End",
        "Next",
        "OBJECTIVE",
        "Objective of the game",
        "Guide Simon, the",
        "vampire hunter,",
        "through the haunted",
        "castle\u00a0where vampires",
        "await.",
        "Defeat opponents with",
        "whips and other",
        "weapons and",
        "eventually defeat",
        "Dracula himself.",
        "Counter beside",
        "Heart icon",
        "indicates",
        "number of",
        "missiles left.",
        "This is the first",
        "installment of three",
        "in the Castlevania",
        "game for mobile.",
        "Clear !",
        "Play",
        "Mute",
        "Sound",
        "Select",
        "*...resume game",
        "Part 1",
        "*,L",
        "Sound ON/OFF",
        "Nav.Keys"
      },
      {
        "Castlevania",
        "\u00a91986 2004 KONAMI",
        "\u00a92004 Konami Online",
        "Touche s\u00e9lect. term.",
        "Fouet",
        "Substit.",
        "Changer",
        "D\u00e9marrage",
        "Castlevania Partie 1",
        "SCORE ",
        "\u00c0 suivre",
        "NIVEAU-",
        "PARTIE TERMIN\u00c9E",
        "APP. SUR TOUCHE",
        "COMMENCER",
        "MODE [ORIGINAL]",
        "MODE [ARME 2]",
        "DIFFICULT\u00c9 [NORM.]",
        "DIFFICULT\u00c9 [FACILE]",
        "CHOIS. UN NIVEAU [",
        "CHOIS. UN NIVEAU [",
        "INSTRUCTIONS",
        "App. pour ARME 2",
        "App. pour ORIGINAL",
        "Difficult\u00e9 Normale",
        "Difficult\u00e9 Facile",
        "Choisir un niveau",
        "M\u00e9thodes de jeu",
        "Att. avec fouet",
        "(Fouet) substit. arme",
        "Changer arme",
        "[Substit.] Fouet",
        "Sauter",
        "D\u00e9pl. G./D.",
        "Haut/Bas",
        "S'agenouiller",
        "Pause + Options",
        "ORIG.         ARME SUBSTIT.",
        "[Ch.] Ch. arme",
        "",
        "T. Dr",
        "T. G",
        "[Substit.] Fouet",
        "Sortir",
        "Retour",
        "Fin",
        "Suivant",
        "OBJECTIF",
        "But du jeu",
        "Guide Simon, le",
        "chasseur de vampires,",
        "\u00e0 traverser le",
        "ch\u00e2teau hant\u00e9.",
        "Gagne les ennemis \u00e0",
        "l'aide de fouets et",
        "d'autres armes pour",
        "enfin affronter",
        "Dracula en personne.",
        "  ",
        "Le compteur \u00e0 c\u00f4t\u00e9",
        "du coeur indique le",
        "nombre d'armes",
        "restantes.",
        "Ceci est le",
        "premier des",
        "trois jeux de",
        "Castlevania pour",
        "t\u00e9l\u00e9phone portable.",
        "termin\u00e9 !",
        "Jouer",
        "Muet",
        "Son",
        "Choisir",
        "*...reprendre",
        "Partie 1",
        "*,TG",
        "Son : OUI/NON",
        "T. nav."
      },
      {
        "Castlevania",
        "\u00a91986 2004 KONAMI",
        "\u00a92004 Konami Online",
        "Fine: tasto selez.",
        "Frusta",
        "Secondaria",
        "Cambia",
        "Caricamento",
        "Castlevania Parte 1",
        "PUNTEGGIO ",
        "Continua...",
        "LIVELLO-",
        "FINE PARTITA",
        "PREMI UN TASTO",
        "INIZIO PARTITA",
        "MODAL. [ORIGINALE]",
        "MODALIT\u00c0 [ARMA 2]",
        "DIFFICOL. [NORM.]",
        "DIFFICOLT\u00c0 [FACILE]",
        "SELEZ. LIV. [",
        "SELEZ. LIV. [",
        "ISTRUZIONI",
        "Premi per ARMA 2",
        "Premi per ORIGINALE",
        "Difficolt\u00e0 Regolare",
        "Pi\u00fa facile di Normale",
        "Seleziona livello",
        "Metodi di gioco",
        "Att. con frusta",
        "(Frusta) Arma 2",
        "Cambio arma",
        "Frusta [second.]",
        "Salta",
        "Muovi a sx o dx",
        "Su o gi\u00f9",
        "In ginocchio",
        "Pausa + Opzioni",
        "ORIG.               ARMA SEC.",
        "Camb. Arma",
        "",
        "T. dx",
        "T. sx",
        "Frusta [second.]",
        "Esci",
        "Indietro",
        "Fine",
        "Avanti",
        "OBIETTIVO",
        "Obiettivo del gioco",
        "Guida Simon, il",
        "cacciatore di",
        "vampiri, nei meandri",
        "del castello dove lo",
        "aspettano i vampiri.",
        "Sconfiggi i tuoi",
        "avversari con fruste",
        "e altre armi e alla",
        "fine sconfiggi anche",
        "Dracula.",
        "L'indicatore accanto",
        "all'icona a cuore",
        "indica il numero di",
        "colpi rimasti.",
        "Questo \u00e8 il primo di",
        "tre giochi per",
        "telefonino di",
        "Castlevania.",
        "  ",
        "superato!",
        "Gioca",
        "Silenzio",
        "Audio",
        "Seleziona",
        "*...riprendi partita",
        "Parte 1",
        "*,T.sx",
        "Audio S\u00cc/NO",
        "T. nav."
      },
      {
        "Castlevania",
        "\u00a91986 2004 KONAMI",
        "\u00a92004 Konami Online",
        "Acabar: tecla sel.",
        "L\u00e1tigo",
        "2\u00aa arma",
        "Cambiar",
        "Cargando",
        "\u00a1Castlevania parte 1",
        "PUNTOS: ",
        "Continuar\u00e1",
        "FASE-",
        "FIN DEL JUEGO",
        "PULSA UNA TECLA",
        "EMPEZAR",
        "MODO [ORIGINAL]",
        "MODO [ARMA 2]",
        "DIF. [NORMAL]",
        "DIFICULTAD [F\u00c1CIL]",
        "ELEGIR FASE [",
        "ELEGIR FASE [",
        "INSTRUCCIONES",
        "Pulsa para ARMA 2",
        "Pulsa para ORIGINAL",
        "Dificultad normal",
        "M\u00e1s f\u00e1cil que normal",
        "Elige nivel",
        "M\u00e9todos de juego",
        "Atacar con l\u00e1tigo",
        "(L\u00e1tigo) Arma 2",
        "Cambiar arma",
        "[2\u00ba] l\u00e1tigo",
        "Saltar",
        "Izda. o dcha.",
        "Subir o bajar",
        "Agacharse",
        "Pausa + Opciones",
        "ORIGINAL            2\u00aa ARMA",
        "[Cambiar] Arma",
        "",
        "T. D",
        "T. I",
        "[2\u00ba] l\u00e1tigo",
        "Salir",
        "Atr\u00e1s",
        "Abandonar",
        "Siguiente",
        "OBJETIVO",
        "Objetivo del juego",
        "En el juego controlas",
        "a Simon, el",
        "cazavampiros, dentro",
        "de un castillo",
        "encantado lleno de",
        "ellos. Derrota a los",
        "enemigos con l\u00e1tigos",
        "y otras armas para",
        "enfrentarte a",
        "Dr\u00e1cula en la",
        "batalla final.",
        "El n\u00famero al lado del",
        "coraz\u00f3n indica las",
        "armas que quedan.",
        "Esta es la primera",
        "parte de Castlevania,",
        "t\u00edtulo compuesto",
        "por tres juegos.",
        "  ",
        "superada!",
        "Jugar",
        "Sonido no",
        "Sonido s\u00ed",
        "Elegir",
        "*...continuar",
        "parte 1",
        "*,T.I",
        "Sonido S\u00cd/NO",
        "T. Sel."
      },
      {
        "Castlevania",
        "\u00a91986 2004 KONAMI",
        "\u00a92004 Konami Online",
        "Auswahltaste: Ende",
        "Peitschen",
        "Benutzen",
        "Wechseln",
        "Lade ...",
        "Castlevania Teil 1",
        "PUNKTE ",
        "Fortsetzung folgt",
        "STUFE: ",
        "SPIELENDE",
        "BEL. TASTE DR.",
        "SPIELEN",
        "MODUS [ORIGINAL]",
        "MODUS [ALTERNAT.]",
        "SCHWIERIGK. [NOR.]",
        "SCHWIERIGK. [LEICHT]",
        "STUFENAUSWAHL [",
        "STUFENAUSWAHL [",
        "STEUERUNG",
        "MODUS Ausw\u00e4hlen",
        "MODUS Ausw\u00e4hlen",
        "SCHWIERIGK. ausw.",
        "SCHWIERIGK. ausw.",
        "STUFE Ausw\u00e4hlen",
        "Spielmethoden",
        "Peitschen",
        "(Peitsche) Waffe 2",
        "Waffenwech.",
        "Waffe 2",
        "Springen",
        "Links und Rechts",
        "Auf und Ab",
        "Knien",
        "Pause + Optionen",
        "ORIGIN.         ALTERNAT.",
        "Waffe wechseln",
        "",
        "R",
        "L",
        "Waffe benutzen",
        "Beenden",
        "Zur\u00fcck",
        "Ende",
        "Weiter",
        "ZIEL",
        "Ziel des Spiels",
        "Steuere den",
        "Vampirj\u00e4ger Simon",
        "durch das",
        "Spukschloss",
        "voller Vampire.",
        "Verwende Peitschen",
        "und andere Waffen,",
        "um alle Gegner und",
        "schlie\u00dflich Dracula",
        "selbst zu besiegen.",
        "Der Z\u00e4hler neben",
        "dem Herzsymbol zeigt",
        "die Zahl der \u00fcbrigen",
        "Geschosse an.",
        "Dies ist das erste",
        "von drei",
        "Castlevania-Spielen",
        "f\u00fcrs Handy.",
        "  ",
        "geschafft!",
        "Spielen",
        "Ton Aus",
        "Ton An",
        "W\u00e4hlen",
        "*...weiterspielen",
        "Teil 1",
        "*,L",
        "Ton An/Aus",
        "Navigat.",
        "Waffe 2"
      }
  };

  /* language indices */
  private static final int SYS_LANG_EN = 0;
  private static final int SYS_LANG_FR = 1;
  private static final int SYS_LANG_IT = 2;
  private static final int SYS_LANG_SP = 3;
  private static final int SYS_LANG_GR = 4;
  private static final int SYS_LANG_JP = 5;

  private static String[] musicFiles = {
      "/gameover.mid",
      "/boss.mid",
      "/clear.mid",
      "/death.mid",
      "/stage1.mid",
      "/stage2.mid"
  };

  private SoundPlayer2 soundPlayer;
  private int initStep = 0;
  private boolean firstTime = true;

  /**
   * Tile numbers in spriteData2 that loadTilesA puts into sprite slots 0-44, in order. loadTilesB
   * reloads slots 0-5 from the first six entries.
   */
  private byte[] keyMap = {0, 1, 12, 13, 29, 30, 37, 38, 2, 3, 14, 15, 31, 32, 39, 40, 4, 5, 16, 17, 33, 34, 41, 42, 6, 7,
      19, 20, 9, 22, 10, 11, 23, 24, 56, 61, 54, 55, 63, 45, 46, 52, 53, 62, 69};

  /**
   * Tile numbers that loadTilesC puts into slots 0-5. drawEntities draws these as the death
   * sprites.
   */
  private byte[] keyMapExtra = {59, 60, 65, 66, 67, 68};

  /**
   * Whip tiles for slots 45-54. loadTilesD takes the first ten for whip level 0 and the last ten
   * for higher levels.
   */
  private byte[] keyMapAlt = {47, 57, 64, 44, 48, 58, 49, 49, 50, 51, 18, 35, 43, 8, 21, 36, 26, 26, 27, 28};

  /**
   * imageData tiles that loadAllTiles puts into slots 55-66 after the status-bar glyphs. The
   * object drawing uses these slots.
   */
  private byte[] pageOrderD = {17, 27, 40, 28, 41, 0, 1, 14, 2, 15, 3, 16};
  /**
   * imageData tiles for sub-weapons 2-5, four per weapon. loadLevelTiles loads them into slots
   * 76-79.
   */
  private byte[] pageOrderE = {4, 5, 80, 81, 35, 36, 48, 49, 18, 82, 83, 0, 62, 63, 76, 77};

  /**
   * Four imageData tiles per entry. loadSlotTiles takes entry index for an item group, and
   * loadLevelTiles takes entries 0 and 3 for weapon icons.
   */
  private byte[] tileMapC = {54, 55, 68, 69, 4, 5, 80, 81, 35, 36, 48, 49, 56, 57, 70, 71, 62, 63, 76, 77, 33, 34, 46, 47,
      60, 61, 74, 75, 29, 30, 42, 43, 6, 7, 19, 20, 31, 32, 44, 45, 58, 59, 72, 73, 8, 9, 21, 22, 10, 23, 0, 0,
      52, 53, 66, 67, 37, 38, 50, 51, 11, 24, 0, 0, 64, 65, 78, 79, 12, 13, 0, 0, 25, 26, 39, 0, 98, 99, 100, 101};

  /**
   * Record store "L" handle shared by checkActivation and isTrialExpired. Both open and close it
   * within the call.
   */
  private static RecordStore recordStore2;

  private static HttpConnection connection;

  private static InputStream inputStream;

  /**
   * Time read from record "L" by isTrialExpired, as 8 big-endian bytes.
   */
  private static long startTime;

  /**
   * Clock reading taken by isTrialExpired. checkActivation writes this value to the store, so
   * isTrialExpired has to run first for it to be current.
   */
  private static long currentTime;

  public static String message;

  /**
   * Sizes the base canvas, creates the music player, and takes over command handling. The game
   * thread and the frame timer start last, after the offsets they use are set.
   */
  public GameCanvas3(Test6 midlet) {
    super(224, 228);
    soundPlayer = new SoundPlayer2(musicFiles);
    this.midlet = midlet;
    setCommandListener(this);
    screenWidth = getWidth();
    screenHeight = getHeight();
    // center the 120x120 play area on the screen
    offsetX = (screenWidth - 120) / 2;
    offsetY = (screenHeight - 120) / 2;
    // Started last because run goes through scrollView with offsetX/offsetY as soon as a drawing
    // surface exists.
    startThreads();
  }

  /**
   * The canvas is shown again: the music resumes from where hideNotify saved it. A MediaException
   * is only printed.
   */
  public void showNotify() {
    try {
      soundPlayer.resumePlayback();
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  /**
   * The canvas is hidden: the music position is saved and every key flag is cleared, so no key
   * stays marked as held after focus is lost.
   */
  public void hideNotify() {
    try {
      soundPlayer.savePosition();
    } catch (MediaException e) {
      e.printStackTrace();
    }
    resetKeys();
  }

  public void resetKeys() {
    for (int i = 0; i < keyStates.length; i++) {
      keyStates[i] = false;
    }
  }

  /**
   * Starts the game thread, which runs run. It also schedules the frame timer every 67 ms after a
   * first 67 ms delay, about 15 frames per second.
   */
  private void startThreads() {
    quit = false;
    new Thread(this).start();
    new Timer().schedule(expiry, 67L, 67L);
  }

  /**
   * Only sets quit. The game thread acts on it at its next syncFrame.
   */
  private void stopLoop() {
    quit = true;
  }

  /**
   * Clears the 128x128 back buffer, copies it to the screen, and sets frameTick to 0 so the game
   * loop clears and reloads its tiles on its next pass. Before a drawing surface exists it only
   * resets frameTick.
   */
  public void resetView() {
    frameTick = 0;
    if (screenBuffer != null) {
      screenBuffer.setColor(0);
      screenBuffer.fillRectScaled(0, 0, 128, 128);
      PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
      scrollView(offsetX, offsetY);
    }
  }

  /**
   * Clears every key flag, the same way resetKeys does.
   */
  public void releaseKeys() {
    initStep = 1;
    for (int i = 0; i < keyStates.length; i++) {
      keyStates[i] = false;
    }
  }

	// run() holds the main game loop: player movement, scrolling, enemies, sub-weapons, objects
	// and stage transitions.
	public void run()
	{
		int i, j, l;
		// Vertical speed ×100 for jumps, falls and knockback. Each frame dy = -jumpPower / 100,
		// and the value then drops by 100, no lower than -800, so the fastest fall is 8 px per
		// frame.
		int jumpPower = 0;
		
		// A repaint is requested, and the thread then spins until prepareRender has stored a
		// surface, since every step below draws.
		this.repaint();
		while(this.screenBuffer == null) { }
		
		// Only the first call does this setup. After a game over or the ending, run calls itself
		// with runCount already 1 and goes straight to the title.
		if(runCount == 0)
		{
			runCount++;
			
			// The language menu comes first, because every label and the loading screen take their
			// text from languageIndex.
			runMenu();
			
			// Loads the highest unlocked menu stage into maxLevelBuf before the title menu reads
			// it as the stage-select limit.
			loadState();
			// The labels are read again here because their field initialisers ran before the
			// language was chosen.
			altLeftLabel = strings[languageIndex][6];
			altLabel = strings[languageIndex][5];
			labelContinue = strings[languageIndex][4];
			navKeysLabel = strings[languageIndex][69];
			exitLabel = strings[languageIndex][43];
			cancelLabel = strings[languageIndex][44];
			commonLabel = strings[languageIndex][45];
			pauseLabel = strings[languageIndex][46];
			optionLabelA = strings[languageIndex][70];
			exitLabel2 = strings[languageIndex][71];
			confirmLabel = strings[languageIndex][72];
			// customLabel is filled only for language 4. For every other language it stays null, as
			// the field initialiser sets it.
			if(languageIndex == 4) customLabel = strings[languageIndex][78];
			
			// Loading screen with a bar of 10, 20, then 30 px. loadTilesA unpacks spriteData2,
			// which loadResources fills, so this order cannot change.
			drawProgress(10);
			loadResources();
			drawProgress(20);
			loadTilesA();
			drawProgress(30);
		}
		
		// Stays in the title and option menus until a game is started. On return, level holds the
		// stage to start and the game state is reset.
		mainLoop();
		
		// Loads the chosen stage and shows its intro card before the loop starts.
		loadStage(level);
		
		lastTick = 0;
		// Stages above 5 start with lastTick 8. This picks cue 5 rather than cue 4 below.
		if(level > 5) lastTick = 8;
		// ready keeps the loop running. The ending, the game-over path and the End command clear
		// it.
		ready = true;
		try { this.soundPlayer.playTrack(lastTick != 0 ? 5 : 4, true); } catch(Exception e) { }
		
		while(!quit && ready)
		{
			if(this.menuOpen) syncFrame();
			
			// frameTick 0 means a full clear of the 120x120 buffer and a tile reload. It is then
			// set to 1 so this happens once.
			if(frameTick == 0)
			{
				screenBuffer.setColor(0x000000);
				screenBuffer.fillRectScaled(0, 0, 120, 120);
				frameTick = 1;
				loadAllTiles();
			}
			
			// Each pending refresh redraws all tiles, reloads the current weapon's tiles and both
			// item-group slots, and draws a frame.
			if(refreshCount > 0)
			{
				refreshCount--;
				frameTick = 1;
				loadAllTiles();
				if(bossTimer > 0) loadLevelTiles(bossTimer - 1);
				if(lastStage >= 0) loadSlotTiles(0, lastStage);
				if(lastDir >= 0) loadSlotTiles(1, lastDir);
				drawScreen();
			}
			
			if(!this.menuOpen)
			{
				
				// convert the remaining time and hearts into score
				if(actionCount != 0)
				{
					actionCount++;
					// The conversion starts 40 frames after the tally begins, then takes one step
					// per frame, largest first. Example: delay 2345 gives +1000 (345 left), +100
					// (145 left), +10 (125 left) and so on until under 20; then coins go 10 at a
					// time for 500 or one at a time for 50. Time does not run meanwhile, since the
					// countdown needs actionCount 0.
					if(actionCount >= 40)
					{
						if(this.delay >= 2000)
						{
							this.delay -= 2000;
							score += 1000;
						}
						else if(this.delay >= 200)
						{
							this.delay -= 200;
							score += 100;
						}
						else if(this.delay >= 20)
						{
							this.delay -= 20;
							score += 10;
						}
						else if(coins >= 10)
						{
							coins -= 10;
							score += 500;
						}
						else if(coins > 0)
						{
							coins -= 1;
							score += 50;
						}
						else
						{
							// -20 counts up to -1 over 19 frames, and that value fires the
							// stage-exit test.
							actionCount = -20;
						}
					}
				}
				
				// back to the previous stage
				if(!dying && spawnTable[level * 2 + 1] == playerScreenX + scrollX && enemyTable[level * 2 + 1] == playerScreenY + scrollY)
				{
					// frameTick 3 makes loadStage put the player at a fixed spot chosen for the
					// previous stage instead of the start point read from the file.
					frameTick = 3;
					level--;
					loadStage(level);
				}
				
				// stage exit reached
				if(!dying && ((spawnTable[level * 2] - 8 <= playerScreenX + scrollX && spawnTable[level * 2] + 8 >= playerScreenX + scrollX && enemyTable[level * 2] == playerScreenY + scrollY)
				|| actionCount == -1
				|| (level == 4 && spawnTable[level * 2 - 4] == playerScreenX + scrollX && enemyTable[level * 2 - 4] == playerScreenY + scrollY)))
				{
					// An exit fires when the feet are exactly at the exit y and within 8 px of its
					// x, when the tally reaches -1, or, on stage 4 only, at the point stored as
					// stage 2's forward exit. That stage-4 exit lowers level by 2, so the
					// increment below loads stage 3 rather than stage 5.
					if(level == 4 && spawnTable[level * 2 - 4] == playerScreenX + scrollX) level -= 2;
					
					// Work done before the next stage loads. The maxLevelBuf updates unlock the
					// menu entry that starts at the stage being entered: entry 1 starts stage 2,
					// entry 2 stage 5, entry 3 stage 6, entry 4 stage 8, and entry 5 stage 10.
					switch(level)
					{
						case 0:
							// Stage 0 ends with a scripted 20-frame walk. The player moves 1 px
							// right per frame, the walk frame steps every 3 frames, and each frame
							// the view is copied in two parts around drawEntities.
							for(i = 0; i < 20; i++)
							{
								edgeFlag = 0;
								if(++animTick >= 3)
								{
									animTick = 0;
									if(++animFrame2 >= 4) animFrame2 = 0;
								}
								
								playerScreenX++;
								PieceBoard.drawWrappedRegion(0, 16, 80, 104, 8, 16);
								drawEntities();
								PieceBoard.drawWrappedRegion(80, 16, 32, 104, 88, 16);
								
								syncFrame();
							}
							
							animFrame2 = 0;
							break;
						
						case 1:
							if(maxLevelBuf[0] < 1) maxLevelBuf[0] = 1;
							break;
						
						case 4:
							if(maxLevelBuf[0] < 2) maxLevelBuf[0] = 2;
							break;
						
						// Leaving stage 5 refills time (8000), health (16) and hearts. It also
						// sets lastTick 8 so the cue chosen on entering stage 6 is cue 5.
						case 5:
							this.delay = 8000;
							energy = 16;
							if(delay2 == 0) coins = 30;
							else coins = 50;
							lastTick = 8;
							
							if(maxLevelBuf[0] < 3) maxLevelBuf[0] = 3;
							break;
						
						case 7:
							if(maxLevelBuf[0] < 4) maxLevelBuf[0] = 4;
							break;
						
						case 9:
							if(maxLevelBuf[0] < 5) maxLevelBuf[0] = 5;
							break;
						
						case 11:
							// Stage 11 is the last. Clearing ready ends the loop after this frame,
							// which sends run back to the title.
							ready = false;
							
							TextResources.setSoftKey(this, 1, "");
							TextResources.setSoftKey(this, 2, "");
							
							screenBuffer.setColor(0x000000);
							screenBuffer.fillRectScaled(0, 0, 120, 120);
							screenBuffer.setColor(0xFFFFFF);
							
							Font font = screenBuffer.getFont();
							String str;
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), strings[languageIndex][8], 12);
							
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), strings[languageIndex][68], 24);
							
							str = strings[languageIndex][9] + (3 + score);
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), str, 48);
							
							TextResources.drawCenteredText(screenBuffer, font, this.getWidth(), strings[languageIndex][10], 84);
							
							PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
							
							syncFrame();
							
							// Holds the final screen for 10 s or until '5' or fire is pressed.
							// keyStates is written by the key-event thread while this loop spins.
							long startTime = System.currentTimeMillis();
							while(System.currentTimeMillis() - startTime < 10000
							&& !keyStates[5] && !keyStates[16]) ;
							
							soundPlayer.close();
							try
							{
								soundPlayer.close();
							} catch(Exception e) { }
							// -2 plus the increment below leaves level at -1, so no stage loads
							// here. run then resets level to 0 before restarting.
							level = -2;
							break;
						
						default:
							break;
					}
					
					// Stores maxLevelBuf on every exit, whether or not it changed.
					saveState();
					
					frameTick = 1;
					level++;
					
					if(level >= 0)
					{
						loadStage(level);
						
						if(level == 6)
						try { this.soundPlayer.playTrack(lastTick != 0 ? 5 : 4, true); } catch(Exception e) { }
					}
				}
				
				int dx = 0;
				int dy = 0;
				
				for(i = 0; i < 10; i++)
				{
					// Counts down the hit sparks. drawEntities shows a spark while its counter is
					// positive.
					if(activeFlags[i] > 0) activeFlags[i]--;
				}
				
				// stairs
				if(!dying && (keyStates[2] || keyStates[12]) && !falling && !bossActive && frameCounter3 == 0)
				{
					// Starting a climb up with '2' or up needs the feet at a stair's lower end and
					// within 8 px of its x, and it snaps the player to that x. The x of the upper
					// end picks up-right or up-left. A stair whose two ends share one x snaps the
					// player but starts no climb.
					bounceTimer = 0;
					
					for(i = 0; i < this.objectCounts[4]; i++)
					{
						if(playerScreenY + scrollY == candleX[i] && playerScreenX + scrollX >= itemType[i] - 8 && playerScreenX + scrollX <= itemType[i] + 8)
						{
							// frameCounter3: 1 = up-right, 2 = down-right, 3 = up-left, 4 =
							// down-left. Each step moves 2 px on both axes.
							if(itemType[i] < candleY[i])
							{
								frameCounter3 = 1;
								dx = 2;
								dy = -2;
							}
							else if(itemType[i] > candleY[i])
							{
								frameCounter3 = 3;
								dx = -2;
								dy = -2;
							}
							platformIndex = i;
							playerScreenX = itemType[i] - scrollX;
						}
					}
				}
				else if(!dying && (keyStates[8] || keyStates[13]) && !falling && !bossActive && frameCounter3 == 0)
				{
					// Going down starts from the upper end in the same way. The sign of the lower
					// end's x minus the upper end's x picks the diagonal.
					for(i = 0; i < this.objectCounts[4]; i++)
					{
						if(playerScreenY + scrollY == candleType[i] && playerScreenX + scrollX >= candleY[i] - 8 && playerScreenX + scrollX <= candleY[i] + 8)
						{
							if(itemType[i] < candleY[i])
							{
								frameCounter3 = 4;
								dx = -2;
								dy = 2;
							}
							else if(itemType[i] > candleY[i])
							{
								frameCounter3 = 2;
								dx = 2;
								dy = 2;
							}
							platformIndex = i;
							playerScreenX = candleY[i] - scrollX;
						}
					}
				}
				else if((!dying && (((keyStates[2] || keyStates[12]) || ((keyStates[6] || keyStates[15]) && !keyStates[8] && !keyStates[13])))
					&& (frameCounter3 == 1 || frameCounter3 == 4))
				|| ((playerScreenY + scrollY) % 8 != 0 && frameCounter3 == 1))
				{
					// Continuing a climb: from state 1 or 4, up (or right without down) keeps
					// going up-right, so a down-left climber can turn round. A step that has
					// started always finishes, since feet off a multiple of 8 force the same
					// direction. From a multiple of 8, one step takes 4 frames of 2 px.
					dx = 2;
					dy = -2;
					frameCounter3 = 1;
					edgeFlag = 0;
				}
				else if(!dying && (((keyStates[8] || keyStates[13]) || ((keyStates[6] || keyStates[15]) && !keyStates[2] && !keyStates[12])))
					&& (frameCounter3 == 2 || frameCounter3 == 3)
				|| ((playerScreenY + scrollY) % 8 != 0 && frameCounter3 == 2))
				{
					// Down-right, entered from state 2 or 3. The two branches below handle up-left
					// and down-left the same way with their own keys.
					dx = 2;
					dy = 2;
					frameCounter3 = 2;
					edgeFlag = 0;
				}
				else if(!dying && (((keyStates[2] || keyStates[12]) || ((keyStates[4] || keyStates[14]) && !keyStates[8] && !keyStates[13])))
					&& (frameCounter3 == 2 || frameCounter3 == 3)
				|| ((playerScreenY + scrollY) % 8 != 0 && frameCounter3 == 3))
				{
					dx = -2;
					dy = -2;
					frameCounter3 = 3;
					edgeFlag = 1;
				}
				else if(!dying && (((keyStates[8] || keyStates[13]) || ((keyStates[4] || keyStates[14]) && !keyStates[2] && !keyStates[12])))
					&& (frameCounter3 == 1 || frameCounter3 == 4)
				|| ((playerScreenY + scrollY) % 8 != 0 && frameCounter3 == 4))
				{
					dx = -2;
					dy = 2;
					frameCounter3 = 4;
					edgeFlag = 1;
				}
				
				// Probe point for enemy and item contact: the player's world x, and a y 14 px
				// above the feet when standing, 18 in a jump, and 10 when crouched or in the
				// landing crouch.
				hitX = playerScreenX + scrollX;
				if(!exitOpen && bounceTimer <= 0)
				{
					if(bossActive) hitY = playerScreenY + scrollY - 18;
					else hitY = playerScreenY + scrollY - 14;
				}
				else
				{
					hitY = playerScreenY + scrollY - 10;
				}
				
				// whip hit box
				if(attacking && !attackSpecial)
				{
					// Facing right (edgeFlag 0), the box runs from x+4 to x+32 and from 22 to 16
					// px above the feet; whip level 2 adds 8 px of reach. Example: world x 100
					// gives 104..132, or 104..140 at level 2. Facing left mirrors it.
					if(edgeFlag == 0)
					{
						areaLeft = playerScreenX + scrollX + 4;
						areaRight = playerScreenX + scrollX + 32;
						areaTop = playerScreenY + scrollY - 22;
						areaBottom = playerScreenY + scrollY - 16;
						if(elapsed == 2) areaRight += 8;
					}
					else
					{
						areaLeft = playerScreenX + scrollX - 32;
						areaRight = playerScreenX + scrollX - 4;
						areaTop = playerScreenY + scrollY - 22;
						areaBottom = playerScreenY + scrollY - 16;
						if(elapsed == 2) areaLeft -= 8;
					}
					// Crouched attacks hit 8 px lower.
					if(exitOpen)
					{
						areaTop += 8;
						areaBottom += 8;
					}
					
					// During the first two attack frames the whip hits nothing, except in
					// fadeLevel2, where it covers a short box around the player instead. areaLeft =
					// areaRight = 0 marks no hit box.
					if(animFrame2 < 2)
					{
						if(fadeLevel2 != 0)
						{
							if(edgeFlag == 0)
							{
								areaLeft = playerScreenX + scrollX - 24;
								areaRight = playerScreenX + scrollX + 8;
							}
							else
							{
								areaLeft = playerScreenX + scrollX - 8;
								areaRight = playerScreenX + scrollX + 24;
							}
						}
						else
						{
							areaLeft = 0;
							areaRight = 0;
						}
					}
				}
				else
				{
					areaLeft = 0;
					areaRight = 0;
				}
				
				if(frameCounter != 0)
				{
					frameCounter--;
					frameTick = 1;
				}
				
				// Stage 10 crushers (types 18 and 19) kill outright when the probe is within 24 px
				// of their x and in the 12 px below their y. Health goes to 0 and deathPhase to 4,
				// so the next frame's deathPhase 5 starts the death sequence.
				if(level == 10)
				{
					for(i = 0; i < 60; i++)
					{
						if(bulletType[i] == 18 || bulletType[i] == 19)
						{
							int bodyX = this.bulletX[i] - 20 - 4, bodyY = this.bulletY[i];
							int ri = this.bulletX[i] + 20 + 4, rj = this.bulletY[i] + 12;
							
							if(hitX >= bodyX && ri >= hitX
							&& hitY >= bodyY && rj >= hitY
							&& energy > 0)
							{
								deathPhase = 4;
								dying = true;
								energy = 0;
							}
						}
					}
				}
				
				if(bounceTimer > 0) bounceTimer--;
				
				// cycle the sub-weapon
				if((keyStates[0] || keyStates[18]) && delay2 != 0)
				{
					// Mode 1 only (delay2 set). The flags are cleared at once so one press steps
					// once: 0→1→2→...→5, then back to 2. The new weapon waits in difficulty until
					// no shot is out.
					keyStates[0] = false;
					keyStates[18] = false;
					
					if(bossTimer == 5) difficulty = 2;
					else difficulty = bossTimer + 1;
				}
				
				// The change waits until no shot is in flight, because shots draw from slots
				// 76-79, which loadLevelTiles refills.
				if(difficulty != 0 && activeCount == 0)
				{
					loadLevelTiles(difficulty - 1);
					bossTimer = difficulty;
					difficulty = 0;
				}
				
				// In a jump, left/right only turn the player; the airborne step comes from
				// jumpMomentum.
				if(bossActive && (keyStates[6] || keyStates[15]) && !dying && !attacking && actionCount == 0) edgeFlag = 0;
				if(bossActive && (keyStates[4] || keyStates[14]) && !dying && !attacking && actionCount == 0) edgeFlag = 1;
				// Walking moves 3 px per frame, with the walk frame advancing every 2 frames
				// through 4 frames. Walking is not possible while jumping, attacking, on stairs or
				// during the tally.
				if((keyStates[6] || keyStates[15]) && !bossActive && !dying && !attacking && frameCounter3 == 0 && actionCount == 0)
				{
					edgeFlag = 0;
					if(!bossActive && !attacking)
					{
						if(++animTick >= 2)
						{
							animTick = 0;
							if(++animFrame2 >= 4) animFrame2 = 0;
						}
						dx = +3;
					}
				}
				else if((keyStates[4] || keyStates[14]) && !bossActive && !dying && !attacking && frameCounter3 == 0 && actionCount == 0)
				{
					edgeFlag = 1;
					if(!bossActive && !attacking)
					{
						if(++animTick >= 2)
						{
							animTick = 0;
							if(++animFrame2 >= 4) animFrame2 = 0;
						}
						dx = -3;
					}
				}
				// Crouching: keys 7, 8, 9 or down stop walking on the ground. 7 faces left and 9
				// faces right.
				if((keyStates[7] || keyStates[8] || keyStates[9] || keyStates[13]) && !bossActive && !dying && frameCounter3 == 0 && actionCount == 0)
				{
					exitOpen = true;
					dx = 0;
					
					if(keyStates[7]) edgeFlag = 1;
					if(keyStates[9]) edgeFlag = 0;
				}
				else
				{
					exitOpen = false;
				}
				
				if(dying)
				{
					// deathPhase 0 is the knockback arc: 2 px per frame away from the facing, using
					// the same gravity as a jump. Landing bumps deathPhase to 1 (see platform
					// landing), which starts the recovery count.
					if(deathPhase == 0)
					{
						if(edgeFlag == 0) dx = -2;
						else dx = +2;
						
						dy -= jumpPower / 100;
						jumpPower -= 100;
						if(jumpPower < -800) jumpPower = -800;
					}
					else
					{
						deathPhase++;
						// When health is left, recovery finishes after a few frames and gives 40
						// frames of invincibility. With no health, deathPhase 5 starts the death
						// effect and 65 restarts the level.
						if(deathPhase > 4 && energy > 0)
						{
							dying = false;
							frameCounter2 = 40;
						}
						else if(deathPhase == 5)
						{
							// The death sprites replace slots 0-5 through loadTilesC. loadTilesB
							// restores the normal ones on the next stage load.
							frameCounter2 = 0;
							loadTilesC();
							
							try { soundPlayer.playTrack(3); }
							catch(Exception e) { }
						}
						else if(deathPhase >= 65)
						{
							// After 60 frames of the death sequence, startOrEndLevel either
							// reloads the stage or shows game over. continue skips the rest of
							// this frame, whose state has just been replaced.
							startOrEndLevel();
							continue;
						}
					}
				}
				
				// Jump with 1, 2, 3 or up. jumpPower 700 rises 7, 6, 5 ... 1 px on successive
				// frames, 28 px in all, and then falls. Stair starts are checked first, so up at a
				// stair end climbs instead. 1 and 3 force a left or right jump; otherwise the
				// current walk step is kept.
				if((keyStates[1] || keyStates[2] || keyStates[3] || keyStates[12]) && !falling && !bossActive && !attacking && !exitOpen
				&& !dying && frameCounter3 == 0 && actionCount == 0)
				{
					bounceTimer = 0;
					bossActive = true;
					jumpPower = +700;
					jumpMomentum = dx;
					if(keyStates[1])
					{
						jumpMomentum = -3;
						edgeFlag = 1;
					}
					if(keyStates[3])
					{
						jumpMomentum = +3;
						edgeFlag = 0;
					}
				}
				
				// Airborne, the horizontal step is 3 px in jumpMomentum's direction, cut to 1 px
				// by integer halving while falling, plus gravity from jumpPower.
				if(bossActive || falling)
				{
					if(!attacking) animFrame2 = 0;
					if(jumpMomentum > 0) dx = +3;
					else if(jumpMomentum < 0) dx = -3;
					else dx = 0;
					if(falling) dx /= 2;
					dy -= jumpPower / 100;
					
					jumpPower -= 100;
					if(jumpPower < -800) jumpPower = -800;
				}
				
				if(actionCount == 0)
				{
					
					// Time runs only outside the tally. Dropping below screen y 152 or running out
					// of time starts death on the first such frame and restarts the stage 60
					// frames later.
					if(this.delay > 0) this.delay--;
					if(playerScreenY > 152 || this.delay <= 0)
					{
						dx = 0;
						if(bombTimer == 0)
						{
							dying = true;
							deathPhase = 5;
							energy = 0;
							loadTilesC();
							
							try { soundPlayer.playTrack(3); }
							catch(Exception e) { }
						}
						
						if(++bombTimer == 60)
						{
							startOrEndLevel();
							continue;
						}
					}
				}
				
				if(attacking)
				{
					// The attack lasts 5 frames: animFrame2 counts 1 to 5 and then resets.
					if(++animFrame2 >= 5)
					{
						attacking = false;
						animFrame2 = 0;
					}
				}
				
				// sub-weapon attack
				if((
				(
					(keyStates[17] || (keyStates[18] && keyStates[5]) || (keyStates[16] && keyStates[5]))
					&& delay2 == 0
				)
				|| ((keyStates[17] || keyStates[16])
				&& delay2 != 0))
				&& !attacking && !dying && actionCount == 0)
				{
					// Mode 0 (delay2 0) throws with soft-key flag 17, or with '5' held together
					// with fire or flag 18. Mode 1 throws with flag 17 or fire, since fire does
					// not whip there. The flags are cleared so a held key throws once.
					keyStates[17] = false;
					keyStates[18] = false;
					if(delay2 != 0) keyStates[16] = false;
					
					// Sub-weapon 1 costs 5 hearts and freezes enemies and spawners for 100 frames.
					// Throwing weapons cost 1 heart and are limited to levelType at once.
					if(bossTimer == 1 && coins >= 5 && difficulty == 0)
					{
						coins -= 5;
						bonusTimer = 100;
					}
					else if(bossTimer > 1 && coins > 0 && difficulty == 0 && levelType > activeCount)
					{
						coins--;
						attackSpecial = true;
						attacking = true;
						animTick = 0;
						animFrame2 = 0;
						// activeCount is counted up now, so the slot is reserved before the shot
						// appears 3 frames later. Being hit during that delay gives the slot back.
						activeCount++;
						pickupCount = 3;
					}
				}
				
				if(pickupCount > 0)
				{
					--pickupCount;
					if(pickupCount == 0)
					{
						// The throw leaves the hand 3 frames after the press, in the first free of
						// the three shot slots, 8 px in front of the player and 18 px above the
						// feet.
						for(i = 0; i < 3; i++)
						{
							if(effectTypes[i] == 0)
							{
								effectTypes[i] = bossTimer;
								itemFlag[i] = edgeFlag;
								effectFlags[i] = 0;
								effectY[i] = playerScreenY + scrollY - 18;
								
								if(edgeFlag == 0) effectX[i] = playerScreenX + scrollX + 8;
								else effectX[i] = playerScreenX + scrollX - 8;
								
								if(exitOpen) effectY[i] += 8;
								
								// shotSpeed is the upward speed ×100 for the arcing weapons, or the
								// outward speed ×100 for weapon 5.
								switch(bossTimer)
								{
									case 3:
										shotSpeed[i] = 800;
										break;
									
									case 4:
										shotSpeed[i] = 500;
										break;
									
									case 5:
										shotSpeed[i] = 1000;
										break;
								}
								break;
							}
						}
					}
				}
				
				// whip attack
				if((keyStates[16] || keyStates[18]) && !attacking && !dying && delay2 == 0 && actionCount == 0)
				{
					// Whip with fire or flag 18, in mode 0 only. The flags are cleared so a held
					// key does not chain attacks.
					keyStates[16] = false;
					keyStates[18] = false;
					
					try
					{
						if(soundActive)
						{
							soundActive = false;
						}
					} catch(Exception e) { }
					
					attackSpecial = false;
					attacking = true;
					animTick = 0;
					animFrame2 = 0;
				}
				
				// move sub-weapon shots
				for(i = 0; i < 3; i++)
				{
					if(effectTypes[i] != 0)
					{
						switch(effectTypes[i])
						{
							// Weapon 2 flies straight at 6 px per frame. It is dropped once it is
							// more than 128 px right of or 8 px left of the view's left edge, and
							// hitTestRegion also drops it on its first hit.
							case 2:
								if(itemFlag[i] == 0)
								{
									effectX[i] += 6;
									if(effectX[i] - scrollX > 128)
									{
										effectTypes[i] = 0;
										activeCount--;
									}
								}
								else
								{
									effectX[i] -= 6;
									if(effectX[i] - scrollX < -8)
									{
										effectTypes[i] = 0;
										activeCount--;
									}
								}
								break;
							
							// Weapon 3 arcs: 3 px across and shotSpeed/100 px up per frame, with
							// shotSpeed starting at 800 and falling by 100, so it rises 8, 7, 6
							// ... px and then drops. It leaves off the side or 128 px below the
							// view top. effectFlags counts frames for its spinning sprite.
							case 3:
								if(itemFlag[i] == 0)
								{
									effectX[i] += 3;
									effectY[i] -= shotSpeed[i] / 100;
									shotSpeed[i] -= 100;
									if(effectX[i] - scrollX > 128
									|| effectY[i] - scrollY > 128)
									{
										effectTypes[i] = 0;
										activeCount--;
									}
								}
								else
								{
									effectX[i] -= 3;
									effectY[i] -= shotSpeed[i] / 100;
									shotSpeed[i] -= 100;
									if(effectX[i] - scrollX < -8
									|| effectY[i] - scrollY > 128)
									{
										effectTypes[i] = 0;
										activeCount--;
									}
								}
								
								effectFlags[i]++;
								break;
							
							// Weapon 4 arcs from shotSpeed 500. Once it falls 5 px per frame or
							// faster, it checks whether the step just taken crossed a platform
							// top; if so it sits there and starts burning. Burning runs
							// effectFlags 1 to 10 and ends at 11.
							case 4:
								if(effectFlags[i] == 0)
								{
									if(itemFlag[i] == 0)
									{
										effectX[i] += 3;
										effectY[i] -= shotSpeed[i] / 100;
										shotSpeed[i] -= 100;
										if(effectX[i] - scrollX > 128
										|| effectY[i] - scrollY > 128)
										{
											effectTypes[i] = 0;
											activeCount--;
										}
									}
									else
									{
										effectX[i] -= 3;
										effectY[i] -= shotSpeed[i] / 100;
										shotSpeed[i] -= 100;
										if(effectX[i] - scrollX < -8
										|| effectY[i] - scrollY > 128)
										{
											effectTypes[i] = 0;
											activeCount--;
										}
									}
									
									if(shotSpeed[i] <= -500)
									for(j = 0; j < this.objectCounts[2]; j++)
									{
										if(effectX[i] >= enemyY2[j]
										&& effectX[i] <= enemyState[j]
										&& effectY[i] + shotSpeed[i] / 100 <= enemyX2[j]
										&& effectY[i] >= enemyX2[j])
										{
											effectY[i] = enemyX2[j];
											
											effectFlags[i] = 1;
											break;
										}
									}
								}
								else
								{
									if(++effectFlags[i] == 11)
									{
										effectTypes[i] = 0;
										activeCount--;
									}
								}
								break;
							
							// Weapon 5 goes out and back. shotSpeed starts at 1000 and loses 50
							// per frame. The step is 4 px out while it is above 400 (the first 12
							// frames), shotSpeed/100 px in between, and 4 px back below -400. From
							// frame 20 it is caught when the probe is inside its 20x28 box, and it
							// is dropped 168 px ahead or 48 px behind.
							case 5:
								if(itemFlag[i] == 0)
								{
									if(shotSpeed[i] > 400)
									{
										effectX[i] += 4;
									}
									else if(shotSpeed[i] < -400)
									{
										effectX[i] -= 4;
									}
									else
									{
										effectX[i] += shotSpeed[i] / 100;
									}
								}
								else
								{
									if(shotSpeed[i] > 400)
									{
										effectX[i] -= 4;
									}
									else if(shotSpeed[i] < -400)
									{
										effectX[i] += 4;
									}
									else
									{
										effectX[i] -= shotSpeed[i] / 100;
									}
								}
								shotSpeed[i] -= 50;
								
								if(effectX[i] - scrollX >= 168
								|| effectX[i] - scrollX <= -48)
								{
									effectTypes[i] = 0;
									activeCount--;
								}
								
								// the returning shot is caught by the player
								effectFlags[i]++;
								if(effectFlags[i] >= 20)
								{
									int bodyX, bodyY, bodyW, bodyH;
									bodyX = effectX[i] - 10;
									bodyY = effectY[i] - 14;
									bodyW = 20;
									bodyH = 28;
									
									if(hitX >= bodyX && bodyX + bodyW >= hitX
									&& hitY >= bodyY && bodyY + bodyH >= hitY)
									{
										effectTypes[i] = 0;
										activeCount--;
									}
								}
								break;
						}
					}
				}
				
				// Moving right: a wall with enemyAlive set, in the player's y range, whose x the
				// step would cross, stops the player at that x. Otherwise the full dx is added.
				if(dx > 0)
				{
					flagA = 0;
					
					for(i = 0; i < this.objectCounts[3] ; i++)
					{
						if(enemyAlive[i] && frameCounter3 == 0 && playerScreenY + scrollY >= enemyA[i]
						&& playerScreenY + scrollY <= this.enemyB[i]
						&& playerScreenX + scrollX <= enemyFrame2[i]
						&& playerScreenX + scrollX + dx >= enemyFrame2[i])
						{
							playerScreenX = enemyFrame2[i] - scrollX;
							break;
						}
					}
					if(i == this.objectCounts[3]) playerScreenX += dx;
					
					// Right of screen x 40, the view scrolls 2*dx while the player moves back dx,
					// so the player drifts to x 40 and stays there. Example: screen x 50 with dx 3
					// becomes 47 and the scroll gains 6. From 42 the scroll takes 5 and the player
					// sits at 40.
					if(playerScreenX > 40)
					{
						if(playerScreenX - dx * 2 < 40)
						{
							scrollX += playerScreenX - 40;
							playerScreenX = 40;
						}
						else
						{
							playerScreenX -= dx * 2;
							scrollX += dx * 2;
						}
					}
					
					// In stage 11 once the boss fight starts, the scroll stops at 88 and the
					// player at screen x 112. Otherwise the scroll stops where the view's 15
					// columns reach the map's right edge.
					if(bossState[10] != 0 && level == 11)
					{
						if(scrollX > 88)
						{
							playerScreenX += scrollX - 88;
							scrollX = 88;
						}
						if(playerScreenX > 112)
						{
							playerScreenX = 112;
						}
					}
					else if(scrollX > (this.mapWidth - 15) * 8)
					{
						playerScreenX += scrollX - (this.mapWidth - 15) * 8;
						scrollX = (this.mapWidth - 15) * 8;
					}
				}
				else if(dx < 0)
				{
					
					// Moving left mirrors this. Walls without enemyAlive stop the player, and the
					// player is held at screen x 80. Stage 5's boss fight keeps the scroll at 360
					// or more and the player at x 8 or more; otherwise the scroll stops at 0.
					flagA = 1;
					
					for(i = 0; i < this.objectCounts[3]; i++)
					{
						if(!enemyAlive[i] && frameCounter3 == 0 && playerScreenY + scrollY >= enemyA[i]
						&& playerScreenY + scrollY <= this.enemyB[i]
						&& playerScreenX + scrollX >= enemyFrame2[i]
						&& playerScreenX + scrollX + dx <= enemyFrame2[i])
						{
							playerScreenX = enemyFrame2[i] - scrollX;
							break;
						}
					}
					if(i == this.objectCounts[3]) playerScreenX += dx;
					
					if(playerScreenX < 80)
					{
						if(playerScreenX - dx * 2 > 80)
						{
							scrollX += playerScreenX - 80;
							playerScreenX = 80;
						}
						else
						{
							playerScreenX -= dx * 2;
							scrollX += dx * 2;
						}
					}
					
					if(bossState[10] != 0 && level == 5)
					{
						if(scrollX < 360)
						{
							playerScreenX += scrollX - 360;
							scrollX = 360;
						}
						if(playerScreenX < 8)
						{
							playerScreenX = 8;
						}
					}
					else if(scrollX < 0)
					{
						playerScreenX += scrollX;
						scrollX = 0;
					}
				}
				
				landed = false;
				
				// Landing: while descending and not on stairs, the first platform whose top lies
				// between the feet and the feet plus dy, with the x inside its span, stops the
				// fall there. In a jump the same test also runs from 8 px higher.
				if(dy > 0 && frameCounter3 == 0)
				{
					for(i = 0; i < this.objectCounts[2]; i++)
					{
						if((playerScreenX + scrollX >= enemyY2[i]
						&& playerScreenX + scrollX <= enemyState[i]
						&& playerScreenY + scrollY <= enemyX2[i]
						&& playerScreenY + scrollY + dy >= enemyX2[i])
						|| (bossActive
						&& playerScreenX + scrollX >= enemyY2[i]
						&& playerScreenX + scrollX <= enemyState[i]
						&& playerScreenY - 8 + scrollY <= enemyX2[i]
						&& playerScreenY - 8 + scrollY + dy >= enemyX2[i]))
						{
							
							landed = true;
							playerScreenY = enemyX2[i] - scrollY;
							// Landing from knockback advances deathPhase, which starts recovery.
							// Landing from a fall adds a 4-frame landing crouch.
							if(bossActive) bossActive = false;
							else if(dying)
							{
								deathPhase++;
							}
							else if(falling)
							{
								bounceTimer = 4;
								falling = false;
							}
							break;
						}
					}
					if(i == this.objectCounts[2]) playerScreenY += dy;
				}
				else playerScreenY += dy;
				
				// moving platforms
				if(level == 7 || level == 9)
				for(i = 0; i < 60; i++)
				{
					// Stage 7 and 9 platforms (type 17) are 32 px wide, with their top 8 px above
					// bulletY. Standing on one carries the player 1 px per frame in the same
					// direction drawEntities moves it: right while bulletCounter is below 32, left
					// after.
					if(bulletType[i] == 17
					&& ((playerScreenX + scrollX >= this.bulletX[i] - 16
					&& playerScreenX + scrollX <= this.bulletX[i] + 16
					&& playerScreenY + scrollY <= this.bulletY[i] - 8
					&& playerScreenY + scrollY + dy >= this.bulletY[i] - 8)
					|| (bossActive && playerScreenX + scrollX >= this.bulletX[i] - 16
					&& playerScreenX + scrollX <= this.bulletX[i] + 16
					&& playerScreenY - 8 + scrollY <= this.bulletY[i] - 8
					&& playerScreenY - 8 + scrollY + dy >= this.bulletY[i] - 8)))
					{
						landed = true;
						playerScreenY = this.bulletY[i] - 8 - scrollY;
						if(bossActive) bossActive = false;
						else if(dying)
						{
							deathPhase++;
						}
						else if(falling)
						{
							falling = false;
						}
						
						if(bulletCounter[i] < 32) playerScreenX++;
						else playerScreenX--;
						
						dx = 0;
					}
				}
				
				// start falling when there is no platform below
				if(!landed && !falling && !bossActive && !dying && frameCounter3 == 0)
				{
					// The same platform test runs with the current dy. With no match, the player
					// falls from speed 0 and keeps dx as momentum.
					for(i = 0; i < this.objectCounts[2]; i++)
					{
						if((playerScreenX + scrollX >= enemyY2[i]
						&& playerScreenX + scrollX <= enemyState[i]
						&& playerScreenY + scrollY <= enemyX2[i]
						&& playerScreenY + scrollY + dy >= enemyX2[i]))
						{
							break;
						}
					}
					if(i == this.objectCounts[2])
					{
						jumpMomentum = dx;
						falling = true;
						jumpPower = 0;
					}
				}
				
				// A climb ends when the feet reach the far end: the upper end's y going up, or the
				// lower end's y going down.
				if(
				   ((frameCounter3 == 1 || frameCounter3 == 3) && candleType[platformIndex] == playerScreenY + scrollY)
				|| ((frameCounter3 == 2 || frameCounter3 == 4) && candleX[platformIndex] == playerScreenY + scrollY))
				{
					frameCounter3 = 0;
				}
				
				// check enemies
				
				if(frameCounter2 > 0) frameCounter2--;
				if(bonusTimer > 0) bonusTimer--;
				
				for(i = 0; i < 10; i++)
				{
					if((this.enemyFlags[i] & 0x80) == 0x80)
					{
						if((this.enemyFlags[i] & 0x90) == 0x80)
						{
							for(j = 0; j < this.objectCounts[2]; j++)
							{
								if(enemyVelY[i] <= 0
								&& enemyX[i] >= enemyY2[j]
								&& enemyX[i] <= enemyState[j]
								&& enemyY[i] <= enemyX2[j]
								&& enemyY[i] - enemyVelY[i] / 100 >= enemyX2[j])
								{
									if(this.enemyType[i] == 2 && enemyY[i] < 80)
									{
										j = this.objectCounts[2];
									}
									break;
								}
							}
							
							if(j < this.objectCounts[2])
							{
								enemyY[i] = enemyX2[j];
								enemyVelY[i] = 0;
								
								if(enemyType[i] == 2)
								{
									addItem(232, 3, enemyX[i], enemyY[i]);
									this.enemyFlags[i] = 0;
									updateItems();
								}
								else if(enemyType[i] == 6)
								{
									addItem(232, 7, enemyX[i], enemyY[i]);
									this.enemyFlags[i] = 0;
									updateItems();
								}
							}
							else
							{
								enemyY[i] -= enemyVelY[i] / 100;
								enemyVelY[i] -= 100;
								
								if(this.enemyType[i] == 3)
								{
									l = addItem(232, 2, enemyX[i], enemyY[i]);
									this.effectTimer[l] = this.effectTimer[i];
									this.enemyFlags[i] = 0;
									updateItems();
								}
							}
							
							// An enemy falling 80 px past the map bottom is removed. Only the
							// listed types were counted in bonusCount, so only they decrement it.
							if(enemyY[i] > mapHeight * 8 + 80)
							{
								this.enemyFlags[i] = 0;
								
								switch(this.enemyType[i])
								{
									case 0:
									case 1:
									case 4:
									case 6:
									case 7:
									case 8:
									case 9:
									case 14:
									case 20:
										this.bonusCount--;
										break;
								}
							}
						}
						
						if(!dying)
						{
							if(enemyHitDelay[i] > 0)
							{
								enemyHitDelay[i]--;
							}
							else if((this.enemyFlags[i] & 0x83) == 0x80)
							{
								if((this.enemyFlags[i] & 0x10) == 0) l = 16;
								else l = 0;
								if(hitTestRegion(enemyX[i] - 12, enemyY[i] - 12 - l,
									enemyX[i] + 12, enemyY[i] + 12 - l)
								|| frameCounter != 0)
								{
									
									enemyHitDelay[i] = 5;
									if(frameCounter != 0) enemyHealth[i] = 0;
									else if(this.elapsed == 0 && this.bossTimer == 0) enemyHealth[i]--;
									else enemyHealth[i] -= 2;
									
									if(enemyHealth[i] <= 0)
									{
										if(enemyType[i] == 11 || enemyType[i] == 12)
										{
											if(bossState[8] % 4 != 3) bossState[8]++;
											bossState[9] = 0;
											enemyHitDelay[i] = 10;
											bossHealth -= 2;
											if(bossHealth <= 0 && bossState[10] != 0)
											{
												bossState[0] = 0;
												bossState[1] = 0;
												score += 3000;
												
												for(j = 0; j < 10; j++)
												{
													if(enemyType[j] != 12 && enemyType[j] != 11)
													{
														this.enemyFlags[j] = 0;
													}
												}
											}
										}
										else
										{
											effectFrame[i] = 0;
											switch(enemyType[i])
											{
												
												case 2:
												case 3:
												case 15:
													score += 200;
													this.enemyFlags[i] = 0;
													addBullet(250, -3, enemyX[i], enemyY[i] - 8);
													break;
												
												case 13:
												case 21:
													this.enemyFlags[i] = 0;
													break;
												
												// Each case must match the type lists used when
												// enemies leave the screen, so bonusCount stays in
												// step.
												case 0:
												case 1:
													score += 100;
													this.enemyFlags[i] = 0;
													this.bonusCount--;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
												
												case 4:
												case 5:
													score += 200;
													this.enemyFlags[i] = 0;
													this.bonusCount--;
													addBullet(250, -3, enemyX[i], enemyY[i]);
													break;
												
												case 9:
												case 14:
													score += 300;
													this.enemyFlags[i] = 0;
													this.bonusCount--;
													addBullet(250, -3, enemyX[i], enemyY[i]);
													break;
												
												case 16:
													score += 400;
													this.enemyFlags[i] = 0;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
												
												case 20:
													this.enemyFlags[i] = 0;
													this.bonusCount--;
													addBullet(250, -3, enemyX[i], enemyY[i] - 4);
													break;
												
												case 6:
												case 7:
												case 8:
													score += 300;
													this.enemyFlags[i] = 0;
													this.bonusCount--;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
												
												case 10:
													score += 400;
													this.enemyFlags[i] = 0;
													addBullet(250, -3, enemyX[i], enemyY[i] - 16);
													break;
											}
										}
									}
								}
							}
						}
						
						
						// Types -1 and -2 spawn something when effectFrame is 0 or more, then remove
						// themselves.
						if(effectFrame[i] >= 0)
						{
							switch(enemyType[i])
							{
								
								case -2:
								case -1:
									addBullet(250, -3, enemyX[i], enemyY[i] - 16);
									this.enemyFlags[i] = 0;
									if(enemyType[i] == -2) addBulletToGroup(enemyX[i], enemyY[i], 1);
									else maybeSpawnEnemy(enemyX[i], enemyY[i], 0);
									break;
							}
						}
						
						// enemy touches the player
						if(!dying && frameCounter2 == 0 && enemyType[i] >= 0 && (this.enemyFlags[i] & 3) != 3)
						{
							int bodyX, bodyY, bodyW, bodyH;
							bodyX = enemyX[i] - 12;
							bodyY = enemyY[i] - 16;
							bodyW = 24;
							bodyH = 32;
							
							if((enemyType[i] == 11 || enemyType[i] == 12) && bossState[11] == 0)
							{
								bodyX = enemyX[i] - 20;
								bodyY = enemyY[i] - 24;
								bodyW = 40;
								bodyH = 48;
							}
							
							if(hitX >= bodyX && bodyX + bodyW >= hitX
							&& hitY >= bodyY && bodyY + bodyH >= hitY)
							{
								bossActive = false;
								attacking = false;
								attackSpecial = false;
								// Being hit during pickupCount cancels the pending throw and gives
								// back its shot slot.
								if(pickupCount > 0)
								{
									pickupCount = 0;
									activeCount--;
								}
								exitOpen = false;
								animFrame2 = 0;
								
								if((enemyType[i] == 11 || enemyType[i] == 12) && bossHealth <= 0)
								{
									if(bossState[11] != 0)
									{
										this.enemyFlags[i] = 0;
										try { this.soundPlayer.playTrack(2); }
										catch(Exception e) { }
										actionCount = 1;
									}
								}
								else
								{
									// Without fadeLevel2 a hit always knocks back. With it, the
									// player only flinches and gets 40 invincible frames, unless
									// health is 2 or less. Each hit costs 2 health.
									if(fadeLevel2 == 0)
									{
										dying = true;
										deathPhase = 0;
										jumpPower = 500;
										frameCounter3 = 0;
										falling = false;
									}
									else
									{
										deathPhase = 4;
										frameCounter2 = 40;
										if(energy <= 2)
										{
											dying = true;
											deathPhase = 0;
											jumpPower = 0;
										}
									}
									
									energy -= 2;
								}
							}
						}
						
						l = 0;
						
						if(bonusTimer == 0)
						{
							switch(enemyType[i])
							{
								case 8:
									if(++enemyFrame[i] > 20)
									{
										addItem(232, 7, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
									}
									break;
								
								case 7:
									if(++enemyFrame[i] > 60)
									{
										addItem(232, 8, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
										break;
									}
								case 0:
								case 1:
									l = 1;
									break;
								
								case 2:
								case 3:
									l = 3;
									break;
								
								case 5:
									if(enemyX[i] - 64 <= playerScreenX + scrollX
									&& enemyX[i] + 64 >= playerScreenX + scrollX
									&& enemyY[i] - 40 <= playerScreenY + scrollY
									&& enemyY[i] + 40 >= playerScreenY + scrollY)
									{
										addItem(248, 4, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
										this.bonusCount++;
									}
									break;
								
								case 4:
									l = 1;
									if(enemyFrame[i] >= 10 && enemyFrame[i] < 30)
									{
										enemyY[i]++;
									}
									else
									{
										enemyY[i]--;
									}
									if(++enemyFrame[i] >= 40) enemyFrame[i] = 0;
									break;
								
								case 9:
									l = 2;
									if(enemyFrame[i] >= 20 && enemyFrame[i] < 60)
									{
										enemyY[i] += 2;
									}
									else
									{
										enemyY[i] -= 2;
									}
									if(++enemyFrame[i] >= 80) enemyFrame[i] = 0;
									break;
								
								case 15:
									if(enemyX[i] - 64 <= playerScreenX + scrollX
									&& enemyX[i] + 64 >= playerScreenX + scrollX)
									{
										addItem(232, 3, enemyX[i], enemyY[i]);
										this.enemyFlags[i] = 0;
										updateItems();
									}
									break;
								
								case 10:
								case 20:
									if(effectTimer[i] == 0) enemyX[i]++;
									else enemyX[i]--;
									
									// turn at platform edges and toward the player
									for(j = 0; j < this.objectCounts[2]; j++)
									{
										if(enemyY[i] == enemyX2[j])
										{
											if(enemyX[i] == enemyY2[j])
											{
												effectTimer[i] = 0;
											}
											else if(enemyX[i] == enemyState[j])
											{
												effectTimer[i] = 1;
											}
											
											if(enemyX[i] >= enemyY2[j]
											&& enemyX[i] <= enemyState[j]
											&& playerScreenX + scrollX >= enemyY2[j]
											&& playerScreenX + scrollX <= enemyState[j]
											&& playerScreenY + scrollY == enemyX2[j])
											{
												if(playerScreenX + scrollX > enemyX[i]) effectTimer[i] = 0;
												else effectTimer[i] = 1;
											}
										}
									}
									break;
								
								case 13:
								case 21:
									l = 2;
									break;
								
								case 14:
									l = 1;
									if(playerScreenY + scrollY - 12 > enemyY[i]) enemyY[i]++;
									else if(playerScreenY + scrollY - 12 < enemyY[i]) enemyY[i]--;
									break;
								
								case 11:
									if(bossState[10] == 0
									&& enemyX[i] - 8 <= playerScreenX + scrollX
									&& enemyX[i] + 8 >= playerScreenX + scrollX)
									{
										bossHealth = 16;
										bossState[10] = 1;
										try { this.soundPlayer.playTrack(1, true); }
										catch(Exception e) { }
									}
									break;
								
								case 16:
									if(enemyFrame[i] == 0 || enemyFrame[i] == 10)
									{
										if(playerScreenX + scrollX > enemyX[i])
										{
											l = addItem(248, 21, enemyX[i] + 12, enemyY[i] - 22);
											this.effectTimer[l] = 0;
											this.effectTimer[i] = 0;
										}
										else
										{
											l = addItem(248, 21, enemyX[i] - 12, enemyY[i] - 22);
											this.effectTimer[l] = 1;
											this.effectTimer[i] = 1;
										}
									}
									
									if(++enemyFrame[i] == 64) enemyFrame[i] = 0;
									break;
							}
							
							if(l != 0)
							{
								if(effectTimer[i] == 0) enemyX[i] += l;
								else enemyX[i] -= l;
								
								if(enemyX[i] - scrollX >= 168
								|| enemyX[i] - scrollX <= -48)
								{
									this.enemyFlags[i] = 0;
									switch(this.enemyType[i])
									{
										case 0:
										case 1:
										case 4:
										case 6:
										case 7:
										case 8:
										case 9:
										case 14:
										case 20:
											this.bonusCount--;
											break;
									}
								}
							}
						}
					}
				}
				
				
				
				// layout triggers hit by the whip
				
				for(i = 0; i < layoutTable.length / 7; i++)
				{
					if(layoutTable[i * 7] == level
					&& hitTestRegion(layoutTable[i * 7 + 1] - 12, layoutTable[i * 7 + 2] - 12,
					layoutTable[i * 7 + 1] + 12, layoutTable[i * 7 + 2] + 12))
					{
						addBulletToGroup(layoutTable[i * 7 + 3],
						layoutTable[i * 7 + 4], layoutTable[i * 7 + 5]);
						layoutTable[i * 7] = -2;
					}
				}
				
				// check objects
				
				for(i = 0; i < 60; i++)
				{
					if((bulletFlags[i] & 0x80) == 0x80)
					{
						// itemDelay counts down only from non-zero. Reaching 0 removes the object
						// from its groups and clears bits 0x80 and 0x08.
						if(itemDelay[i] != 0)
						{
							if(--itemDelay[i] == 0)
							{
								removeFromGroups(i);
								bulletFlags[i] &= 0x77;
							}
						}
						
						if((bulletFlags[i] & 0x90) == 0x80)
						{
							for(j = 0; j < this.objectCounts[2]; j++)
							{
								if(bulletValue[i] <= 0
								&& bulletX[i] >= enemyY2[j]
								&& bulletX[i] <= enemyState[j]
								&& bulletY[i] <= enemyX2[j]
								&& bulletY[i] - bulletValue[i] / 100 >= enemyX2[j])
								{
									break;
								}
							}
							
							if(j < this.objectCounts[2])
							{
								if(bulletType[i] == -2) bulletType[i] = -1;
								
								bulletY[i] = enemyX2[j];
								bulletValue[i] = 0;
							}
							else if(bulletType[i] == -2)
							{
								bulletY[i]++;
							}
							else
							{
								bulletY[i] -= bulletValue[i] / 100;
								bulletValue[i] -= 100;
							}
							
							if(bulletY[i] > 136 && this.level == 3)
							{
								bulletFlags[i] &= 0x77;
							}
						}
						
						if((bulletFlags[i] & 0x83) == 0x81)
						{
							int bodyX, bodyY, bodyW, bodyH;
							bodyX = bulletX[i] - 12;
							bodyY = bulletY[i] - 16;
							bodyW = 24;
							bodyH = 32;
							if(bulletType[i] < -4) bodyY -= 32;
							
							if(hitX >= bodyX && bodyX + bodyW >= hitX
							&& hitY >= bodyY && bodyY + bodyH >= hitY)
							{
								// pick up the item
								if(bulletType[i] >= -2)
								{
									switch(bulletKind[i])
									{
										case 0:
											break;
										
										case 6:
											frameCounter = 3;
											break;
										
										case 7:
											frameCounter2 = 60;
											break;
										
										case 8:
											if(elapsed < 2) elapsed++;
											loadTilesD();
											frameCounter2 += 10;
											break;
										
										case 9:
											score += 100;
											break;
										
										case 10:
											score += 400;
											break;
										
										case 11:
											score += 700;
											break;
										
										case 12:
											levelType = 3;
											break;
										
										case 13:
											levelType = 2;
											break;
										
										case 14:
											energy = 16;
											break;
										
										case 15:
										case 16:
											score += 2000;
											break;
										
										case 17:
											score += 4000;
											break;
										
										case 18:
											bonusLives++;
											break;
										
										case 19:
											score += 1000;
											break;
										
										case 20:
											coins++;
											break;
											
										case 21:
											coins += 5;
											break;
										
										default:
											difficulty = bulletKind[i];
											break;
									}
									
									bulletKind[i] = 0;
									removeFromGroups(i);
									bulletFlags[i] = 0;
								}
								else
								{
									// A negative bulletTarget means idle. Setting it to 0 starts
									// that object's sequence below.
									if(bulletTarget[i] < 0) bulletTarget[i] = 0;
								}
							}
						}
						else if((bulletFlags[i] & 0x83) == 0x80)
						{
							if(hitTestRegion(bulletX[i] - 12, bulletY[i] - 12, bulletX[i] + 12, bulletY[i] + 12))
							{
								if(bulletTarget[i] == -1)
								{
									bulletTarget[i] = 0;
								}
							}
						}
						
						if(bulletTarget[i] >= 0)
						{
							switch(bulletType[i])
							{
								
								case -4:
									// Type -4 fires once: it becomes -3 and spawns either an enemy
									// or bullet group bulletKind - 1.
									bulletFlags[i] = -6;
									bulletType[i] = -3;
									if(bulletKind[i] == 0)
										maybeSpawnEnemy(bulletX[i], bulletY[i], 0);
									else addBulletToGroup(bulletX[i], bulletY[i], bulletKind[i] - 1);
									break;
								
								// enemy spawners
								case -5:
								case -6:
								case -7:
								case -10:
								case -11:
									if(bonusTimer == 0)
									{
										int period;
										if(bulletType[i] > -7) period = 24;
										else period = 48;
										
										if((bulletTarget[i] == 0
										|| bulletTarget[i] == period
										|| bulletTarget[i] == period * 2)
										&& bonusCount < 3)
										{
											bonusCount++;
											if(playerScreenX > 60) l = addItem(232, 0, scrollX + 8, 112);
											else l = addItem(232, 0, scrollX + 112, 112);
											if(level == 5 && scrollX < 120)
											{
												enemyX[l] = scrollX + 112;
												enemyY[l] = 64;
											}
											
											if(bulletType[i] == -7)
											{
												this.enemyType[l] = 4;
											}
											else if(bulletType[i] == -10)
											{
												this.enemyType[l] = 9;
											}
											else if(bulletType[i] == -11)
											{
												this.enemyType[l] = 14;
											}
											if(bulletType[i] <= -7)
											{
												this.enemyFlags[l] = -8;
												enemyY[l] = playerScreenY + scrollY - 16;
											}
											updateItems();
										}
										
										if(++bulletTarget[i] >= period * 8) bulletTarget[i] = -1;
									}
									break;
								
								case -8:
									if(bonusTimer == 0)
									{
										if(bulletTarget[i] == 0)
										{
											if(bonusCount < 3)
											{
												bonusCount++;
												addItem(232, 6, scrollX + 8 + (random.nextInt() >>> 1) % 12, 120);
											}
											
											if(bonusCount < 3)
											{
												bonusCount++;
												addItem(232, 6, scrollX + 112 - (random.nextInt() >>> 1) % 12, 120);
											}
											updateItems();
										}
										
										if(++bulletTarget[i] >= 128) bulletTarget[i] = -1;
									}
									break;
								
							}
						}
						
						switch(bulletType[i])
						{
							case -2:
								if(bulletCounter[i] >= 5 && bulletCounter[i] < 15)
								{
									bulletX[i]++;
								}
								else
								{
									bulletX[i]--;
								}
								if(++bulletCounter[i] >= 20) bulletCounter[i] = 0;
								break;
						}
					}
				}
				
				// scroll screen
				if(mapHeight > 14)
				{
					if(playerScreenY < 48)
					{
						if(0 > scrollY - 48 + playerScreenY)
						{
							playerScreenY += scrollY;
							scrollY = 0;
							flagB = 1;
						}
						else
						{
							scrollY += playerScreenY - 48;
							playerScreenY = 48;
							flagB = 1;
						}
					}
					else if(playerScreenY > 112)
					{
						if(mapHeight * 8 - 104 <  scrollY + playerScreenY - 112)
						{
							playerScreenY -= mapHeight * 8 - 104 - scrollY;
							scrollY = mapHeight * 8 - 104;
							flagB = 0;
						}
						else
						{
							scrollY += playerScreenY - 112;
							playerScreenY = 112;
							flagB = 0;
						}
					}
				}
				
				drawScreen();
			}

		}
		
		if(!ready)
		{
			level = 0;
			frameTick = 1;
			loadTilesB();
			run();
		}
	}

	private int delay2 = 0;
	private int edgeFlag = 0;
	
	private int hitX;
	private int hitY;
	private int score;
	
	private int level;
	private boolean soundActive = false;
	byte[] maxLevelBuf = new byte[1];
	private int runCount = 0;
	private boolean ready = false;
	private int refreshCount = 0;

    private boolean hitTestRegion(int x1, int y1, int x2, int y2) {
        int i;

        if (attacking && !attackSpecial && areaLeft != areaRight &&
                (
                        (areaLeft <= x1 && x1 <= areaRight)
                                || (areaLeft <= x2 && x2 <= areaRight)
                                || (x1 <= areaRight && areaRight <= x2)
                )
                && (
                (areaTop <= y1 && y1 <= areaBottom)
                        || (areaTop <= y2 && y2 <= areaBottom)
                        || (y1 <= areaTop && areaTop <= y2)
        )) {
            for (i = 0; i < 10 && activeFlags[i] != 0; i++);
            if (i < 10) {
                activeFlags[i] = 4;
                effectX2[i] = (x1 + x2) / 2;
                effectY2[i] = (areaTop + areaBottom) / 2;
            }

            return true;
        } else {
            for (int j = 0; j < 3; j++) {
                if (effectTypes[j] == 0) continue;

                int leftBound;
                int topBound;
                int rightBound;
                int bottomBound;

                switch (effectTypes[j]) {
                    case 4:
                        if (effectFlags[j] == 0) {
                            leftBound = effectX[j] - 4;
                            rightBound = effectX[j] + 4;
                            topBound = effectY[j] - 8;
                            bottomBound = effectY[j];
                        } else {
                            leftBound = effectX[j] - 16;
                            rightBound = effectX[j] + 16;
                            topBound = effectY[j] - 16;
                            bottomBound = effectY[j];
                        }
                        break;
                    default:
                        leftBound = effectX[j] - 8;
                        rightBound = effectX[j] + 8;
                        topBound = effectY[j] - 8;
                        bottomBound = effectY[j] + 8;
                        break;
                }

                if (
                        (leftBound <= x1 && x1 <= rightBound)
                        || (leftBound <= x2 && x2 <= rightBound)
                        || (x1 <= rightBound && rightBound <= x2)
                ) {
                    if (
                            (topBound <= y1 && y1 <= bottomBound)
                                    || (topBound <= y2 && y2 <= bottomBound)
                                    || (y1 <= topBound && topBound <= y2)
                    ) {
                        for (i = 0; i < 10 && activeFlags[i] != 0; i++);
                        if (i < 10) {
                            activeFlags[i] = 4;
                            effectX2[i] = (x1 + x2) / 2;
                            effectY2[i] = (topBound + bottomBound) / 2;
                        }
                        if (effectTypes[j] == 2) {
                            effectTypes[j] = 0;
                            activeCount--;
                        }
                        return true;
                    }
                }
            }

            return false;
        }
    }

    public void KEYPRESSED(int keyCode) {
        switch (keyCode) {
            case 42:
                if (ready) {
                    if (!keyStates[11]) {
                        menuOpen = !menuOpen;
                    }
                    if (menuOpen && !soundPlayer.isPlaying()) {
                        TextResources.setSoftKey(this, 2, optionLabelA);
                        TextResources.setSoftKey(this, 1, commonLabel);
                    }
                    if (!menuOpen && delay2 == 0) {
                        TextResources.setSoftKey(this, 1, labelContinue);
                        if (customLabel == null) {
                            TextResources.setSoftKey(this, 2, altLabel);
                        } else {
                            TextResources.setSoftKey(this, 2, customLabel);
                        }
                    }
                    if (menuOpen && soundPlayer.isPlaying()) {
                        TextResources.setSoftKey(this, 2, exitLabel2);
                        TextResources.setSoftKey(this, 1, commonLabel);
                    }
                    if (!menuOpen && delay2 == 1) {
                        TextResources.setSoftKey(this, 1, altLeftLabel);
                        TextResources.setSoftKey(this, 2, altLabel);
                    }
                }
                keyStates[11] = true;
                break;
            case 48:
                keyStates[0] = true;
                break;
            case 49:
                keyStates[1] = true;
                break;
            case 50:
                keyStates[2] = true;
                break;
            case 51:
                keyStates[3] = true;
                break;
            case 52:
                if (!keyStates[4] && !attacking && actionCount == 0) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[4] = true;
                break;
            case 53:
                keyStates[5] = true;
                break;
            case 54:
                if (!keyStates[6] && !attacking && actionCount == 0) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[6] = true;
                break;
            case 55:
                keyStates[7] = true;
                break;
            case 56:
                keyStates[8] = true;
                break;
            case 57:
                keyStates[9] = true;
                break;
        }

        switch (getGameAction(keyCode)) {
            case 1:
                keyStates[12] = true;
                break;
            case 2:
                if (!keyStates[14] && !attacking) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[14] = true;
                break;
            case 5:
                if (!keyStates[15] && !attacking) {
                    animFrame2 = 1;
                    bounceTimer = 0;
                }
                keyStates[15] = true;
                break;
            case 6:
                keyStates[13] = true;
                break;
            case 8:
                keyStates[16] = true;
                break;
        }
    }

    public void KEYRELEASED(int keyCode) {
        switch (keyCode) {
            case 35:
                keyStates[10] = false;
                break;
            case 42:
                keyStates[11] = false;
                break;
            case 48:
                keyStates[0] = false;
                break;
            case 49:
                keyStates[1] = false;
                break;
            case 50:
                keyStates[2] = false;
                break;
            case 51:
                keyStates[3] = false;
                break;
            case 52:
                keyStates[4] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 53:
                keyStates[5] = false;
                break;
            case 54:
                keyStates[6] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 55:
                keyStates[7] = false;
                break;
            case 56:
                keyStates[8] = false;
                break;
            case 57:
                keyStates[9] = false;
                break;
        }

        switch (getGameAction(keyCode)) {
            case 1:
                keyStates[12] = false;
                break;
            case 2:
                keyStates[14] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 5:
                keyStates[15] = false;
                if (!attacking) {
                    animFrame2 = 0;
                    animTick = 0;
                }
                break;
            case 6:
                keyStates[13] = false;
                break;
            case 8:
                keyStates[16] = false;
                break;
        }
    }

    public void paint(Graphics graphics) {
        super.paint(graphics);
        ScaledGraphics screen = new ScaledGraphics();
    }

    protected void drawContent(Graphics g) {
        if (menuOpen && ready) {
            g.setColor(0);
            g.fillRect(20, 84, 135, 30);
            g.setColor(255, 255, 255);
            g.drawRect(20, 84, 135, 30);
            drawCenteredString(g, g.getFont(), getWidth(), strings[languageIndex][73], 84 + 7);
        }
    }

    public static short drawCenteredString(Graphics g, Font font, int canvasWidth, String text, int y) {
        short x;
        x = (short) (canvasWidth / 2 - font.stringWidth(text) / 2 >> 1);
        g.drawString(text, 20 + x, (short) y, Graphics.TOP | Graphics.LEFT);
        return x;
    }

    protected synchronized void prepareRender(ScaledGraphics screen) {
        screenBuffer = screen;
    }

    // Reads a 32-bit little-endian integer; returns what was read so far on error.
    protected int readInt(InputStream stream) {
        int n = 0;
        try {
            n = (stream.read() & 255);
            n += (stream.read() & 255) * 256;
            n += (stream.read() & 255) * 65536;
            n += (stream.read() & 255) * 16777216;
        } catch (Exception e) {}
        return n;
    }

    protected void loadResources() {
        try {
            InputStream in = CalraRel.getResourceAsStream(this.getClass(), "/b.dat", "k");
            int X = ((in.read() & 255) + (in.read() & 255) * 256) * 2;

            in.skip(X);

            in.read();
            in.read();
            in.read();

            setColorMapping(0, 0);

            // first palette: 15 RGB entries after the fixed first colour
            for (int n = 1; n < 16; n++) {
                setColorMapping(n, (in.read() << 16) + (in.read() << 8) + in.read());
            }

            in.read(spriteData2);

            // second palette: 16 RGB entries
            for (int n = 0; n < 16; n++) {
                setColorMapping(16 + n, (in.read() << 16) + (in.read() << 8) + in.read());
            }

            in.read(imageData);

            in.close();
            System.gc();

        } catch (Exception e) {}
    }

    // Each tile is 32 bytes of packed 4-bit pixels, unpacked into 64 bytes.
    protected void loadTilesA() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < keyMap.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((spriteData2[keyMap[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((spriteData2[keyMap[t] * 32 + i]) & 0xf);
            }

            loadSprite(t, tile);
        }
    }

    protected void loadTilesB() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < keyMapExtra.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((spriteData2[keyMap[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((spriteData2[keyMap[t] * 32 + i]) & 0xf);
            }
            loadSprite(t, tile);
        }
    }

    protected void loadTilesC() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < keyMapExtra.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((spriteData2[keyMapExtra[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((spriteData2[keyMapExtra[t] * 32 + i]) & 0xf);
            }
            loadSprite(t, tile);
        }
    }

    protected void loadTilesD() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < 10; t++) {
            for (int i = 0; i < 32; i++) {
                if (elapsed == 0) {
                    tile[i * 2] = (byte) ((spriteData2[keyMapAlt[t] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((spriteData2[keyMapAlt[t] * 32 + i]) & 0xf);
                } else {
                    tile[i * 2] = (byte) ((spriteData2[keyMapAlt[t + 10] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((spriteData2[keyMapAlt[t + 10] * 32 + i]) & 0xf);
                }
            }
            loadSprite(45 + t, tile);
        }
    }

    // Tiles from imageData use the second palette, so non-transparent pixels are shifted by 16.
    protected void loadAllTiles() {
        byte[] tile = new byte[8 * 8];

        for (int t = 0; t < 14; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[(84 + t) * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[(84 + t) * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(55 + t, tile);
            drawPiece(packCell(0, false, 0, false, false, 55 + t), (short) t, (short) 16);
        }

        for (int t = 0; t < pageOrderD.length; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[pageOrderD[t] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[pageOrderD[t] * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(55 + t, tile);
        }

        drawPiece(packCell(0, false, 0, false, false, 55), (short) 10, (short) 1);

        for (int t = 0; t < 4; t++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[(102 + t) * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[(102 + t) * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(224 + t, tile);
        }

        if (lastStage >= 0) {
            loadSlotTiles(0, lastStage);
        }
        if (lastDir >= 0) {
            loadSlotTiles(1, lastDir);
        }
    }

    protected void loadLevelTiles(int level) {
        byte[] tile = new byte[8 * 8];

        if (level == 3 || level == 0) {
            for (int p = 0; p < 4; p++) {
                for (int i = 0; i < 32; i++) {
                    tile[i * 2] = (byte) ((imageData[tileMapC[level * 4 + p] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((imageData[tileMapC[level * 4 + p] * 32 + i]) & 0xf);

                    if (tile[i * 2] > 0) tile[i * 2] += 16;
                    if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
                }
                loadSprite(76 + p, tile);
            }

            drawPiece(packCell(0, false, 0, false, false, 76), (short) 13, (short) 0);
            drawPiece(packCell(0, false, 0, false, false, 77), (short) 14, (short) 0);
            drawPiece(packCell(0, false, 0, false, false, 78), (short) 13, (short) 1);
            drawPiece(packCell(0, false, 0, false, false, 79), (short) 14, (short) 1);
        }

        if (level != 0) {
            for (int p = 0; p < 4; p++) {
                for (int i = 0; i < 32; i++) {
                    tile[i * 2] = (byte) ((imageData[pageOrderE[(level - 1) * 4 + p] * 32 + i] >> 4) & 0xf);
                    tile[i * 2 + 1] = (byte) ((imageData[pageOrderE[(level - 1) * 4 + p] * 32 + i]) & 0xf);

                    if (tile[i * 2] > 0) tile[i * 2] += 16;
                    if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
                }
                loadSprite(76 + p, tile);
            }

            if (level != 3) {
                drawPiece(packCell(0, false, 0, false, false, 76), (short) 13, (short) 0);
                drawPiece(packCell(0, false, 0, false, false, 77), (short) 14, (short) 0);
                drawPiece(packCell(0, false, 0, false, false, 78), (short) 13, (short) 1);
                drawPiece(packCell(0, false, 0, false, false, 79), (short) 14, (short) 1);
            }
        }
    }

    protected void loadSlotTiles(int slot, int index) {
        byte[] tile = new byte[8 * 8];

        int base = slot * 4;
        base += 68;

        for (int p = 0; p < 4; p++) {
            for (int i = 0; i < 32; i++) {
                tile[i * 2] = (byte) ((imageData[tileMapC[index * 4 + p] * 32 + i] >> 4) & 0xf);
                tile[i * 2 + 1] = (byte) ((imageData[tileMapC[index * 4 + p] * 32 + i]) & 0xf);

                if (tile[i * 2] > 0) tile[i * 2] += 16;
                if (tile[i * 2 + 1] > 0) tile[i * 2 + 1] += 16;
            }
            loadSprite(base + p, tile);
        }
    }
   byte[] dataBuffer = new byte[1032];

   
   /**
    * Loads a stage's map, tile graphics, palettes and object lists from /a.dat and /b.dat. It then
    * resets the per-stage play state.
    * When s is -1, the intro screen is skipped and /a.dat is read from its start. Object data and
    * state resets are also skipped, but bossState is still cleared.
    */
   protected void loadStage(int s) {
        int bank = 0;
        int colorBase = 64;
        int patcount = colorBase;
        int spriteIndex = 128;
        int count, x, y, z, s2, s3, k, min, p, p4, p5, hiByte;
        byte[] temp = new byte[16*4];
        byte[] temp2 = new byte[16*2];
        byte[] vlen = new byte[128]; // max number of tiles
        byte[] vlen2 = new byte[128];
        byte[] voff = new byte[128];
        byte[] voff2 = new byte[128]; // up to 128 tiles
        int numtiles = 0;
        byte offset = 0;
        if (s>=0)
        {
            switch (level) {
                default:
                case 1:
                    bank = 1;
                    break;
                case 2:
                case 3:
                case 4:
                    bank = 2;
                    break;
                case 5:
                    bank = 3;
                    break;
                case 6:
                case 7:
                    bank = 4;
                    break;
                case 8:
                case 9:
                    bank = 5;
                    break;
                case 10:
                case 11:
                    bank = 6;
                    break;
            }

            screenBuffer.setColor(0);
            screenBuffer.fillRectScaled(0, 16, 120, 104);
            screenBuffer.setColor(0xffffff);
            TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(), new StringBuffer().append(strings[languageIndex][11]).append(bank).toString(), 32);
            screenBuffer.drawStringScaled(new StringBuffer().append("x ").append(bonusLives).toString(), 72, 72, Graphics.LEFT | Graphics.TOP);
            PieceBoard.drawWrappedRegion(0, 16, 120, 104, 0, 16);
            PieceBoard.drawWrappedRegion(0, 104, 120, 16, 0, 0);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 0), (short)40, (short)56);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 1), (short)48, (short)56);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 2), (short)40, (short)64);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 3), (short)48, (short)64);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 4), (short)40, (short)72);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 5), (short)48, (short)72);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 6), (short)40, (short)80);
            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 7), (short)48, (short)80);
            scrollView(offsetX, offsetY);
        }

        try {
            InputStream ffin = CalraRel.getResourceAsStream(getClass(), "/b.dat", "k");

            count=ffin.read()&0xFF;
            count+=(ffin.read()&0xFF)*256;
            int[] len = new int[count];
            for (int y1=0; y1<count; y1++) {
                len[y1] = ffin.read()&0xFF;
                len[y1] += (ffin.read()&0xFF)*256;
            }
            InputStream fin = CalraRel.getResourceAsStream(getClass(), "/a.dat", "k");
            if (s != -1) {
                switch (s) {
                    case 0:
                        fin.skip(bankOffsets[0]);
                        break;
                    case 1:
                        fin.skip(bankOffsets[1]);
                        break;
                    case 2:
                        fin.skip(bankOffsets[2]);
                        break;
                    case 3:
                        fin.skip(bankOffsets[3]);
                        break;
                    case 4:
                        fin.skip(bankOffsets[2]);
                        break;
                    default:
                        fin.skip(bankOffsets[s-1]);
                        break;
                }
            }
            mapWidth=fin.read()&0xFF;
            mapWidth+=(fin.read()&0xFF)*256;
            mapHeight=fin.read()&0xFF;
            mapHeight+=(fin.read()&0xFF)*256;
            k = fin.read();
            for (x=0; x<k*8; x++)
                soundBuffer[x]=(byte) fin.read();

            // collect the distinct tile sets used by the block definitions
            for (x=0; x<k*4; x++) {
                if ((soundBuffer[x*2]&0x80)==0) {
                    q: {
                        for (y=0; y<numtiles; y++) {
                            if (vlen[y]==soundBuffer[x*2])
                                break q;
                        }
                        vlen[numtiles] = soundBuffer[x*2];
                        voff[numtiles]=(byte) len[soundBuffer[x*2]];
                        numtiles++;
                    }
                }
            }

            // sort the tile sets in ascending order
            for (x=0; x<numtiles; x++) {
                min=127;
                s2 = 0;
                for (s3=0; s3<numtiles; s3++) {
                    if (min>vlen[s3]) {
                        min = vlen[s3];
                        s2 = s3;
                    }
                }
                vlen2[x]=(byte) min;
                vlen[s2]=127;
                voff2[x]=voff[s2];
            }

            offset = 0;
            for (x=0; x<numtiles; x++) {
                voff[x]=offset;
                offset+=voff2[x];
            }

            // remap block entries to the loaded sprite indices
            for (x=0; x<k*4; x++) {
                if ((soundBuffer[x*2]&0x80)==0) {
                    s2 = soundBuffer[x*2];
                    s3 = soundBuffer[x*2+1];
                    soundBuffer[x*2] = (byte)((s3&0xC0)>>1);

                    for (y=0; y<numtiles; y++) {
                        if (vlen2[y]==s2)
                            break;
                    }
                    soundBuffer[x*2 + 1] = (byte)(spriteIndex+(byte)(voff[y]+(s3&0x3F)));
                }
            }

            for (x=0; x<mapWidth*mapHeight/4; x++) {
                byte tile=(byte) fin.read();
                p = (x/(mapWidth/2))*mapWidth + (x%(mapWidth/2));
                p *= 4;
                tileData[p] = soundBuffer[tile*8];
                tileData[p + 1] = soundBuffer[tile*8+1];
                tileData[p + 2] = soundBuffer[tile*8+2];
                tileData[p + 3] = soundBuffer[tile*8+3];
                tileData[p + mapWidth*2] = soundBuffer[tile*8+4];
                tileData[p + mapWidth*2+1] = soundBuffer[tile*8+5];
                tileData[p + mapWidth*2 + 2] = soundBuffer[tile*8+6];
                tileData[p + mapWidth*2 + 3] = soundBuffer[tile*8+7];
            }

            if (firstLoad)
                drawProgress(40);
            switch (s) {
                case 1:
                    fin.skip(bankOffsets[12]-bankOffsets[2]);
                    break;
                case 2:
                case 4:
                    fin.skip(bankOffsets[13]-bankOffsets[3]);
                    break;
                case 3:
                    fin.skip(bankOffsets[14]-bankOffsets[4]);
                    break;
                case 5:
                    fin.skip(bankOffsets[15]-bankOffsets[5]);
                    break;
                case 6:
                    fin.skip(bankOffsets[16]-bankOffsets[6]);
                    break;
                case 7:
                    fin.skip(bankOffsets[17]-bankOffsets[7]);
                    break;
                case 8:
                    fin.skip(bankOffsets[18]-bankOffsets[8]);
                    break;
                case 9:
                    fin.skip(bankOffsets[19]-bankOffsets[9]);
                    break;
                case 10:
                    fin.skip(bankOffsets[20]-bankOffsets[10]);
                    break;
                case 11:
                    fin.skip(bankOffsets[21]-bankOffsets[11]);
                    break;
                default:
                    fin.skip(bankOffsets[11]-bankOffsets[1]);
                    break;
            }
            if (firstLoad)
                drawProgress(50);

            if (s != -1)
            {
                p4 = fin.read()&0xFF;
                p5 = fin.read()&0xFF;
            }
            else
            {
                p4 = 0;
                p5 = 0;
            }
            for (x=0; x<count; x++) {
                for (y=0; y<numtiles; y++) {
                    if (vlen2[y]==x)
                        break;
                }
                if (y < numtiles)
                {
                    for (z=0; z<16; z++) {
                        p = ffin.read()<<16;
                        p += ffin.read()<<8;
                        p += ffin.read();
                        PieceBoard.setColorMapping(patcount++, p);
                    }
                    for (k=0; k<len[x]; k++) {
                        ffin.read(temp2);
                        for (z=0; z<32; z++) {
                            temp[z*2] = (byte)(colorBase+((temp2[z]>>4)&0xF));
                            temp[z*2 + 1] = (byte)(colorBase+(temp2[z]&0xF));
                        }
                        loadSprite(spriteIndex++, temp);
                    }
                    colorBase += 16;
                }
                else if ((x == p4) && (p4 != 0))
                {
                    for (z=0; z<16; z++) {
                        p = ffin.read()<<16;
                        p += ffin.read()<<8;
                        p += ffin.read();
                        PieceBoard.setColorMapping(32+z, p);
                    }
                    for (k = 0; k < len[x]; k++) {
                        ffin.read(temp2);
                        for (z=0; z<32; z++) {
                            // process nybbles
                            if ((temp2[z]>>4) != 0)
                                temp[z*2] = (byte)(32+((temp2[z]>>4)&0xf));
                            else 
                                temp[z*2] = 0x00;
                            if ((temp2[z]&0xf) != 0)
                                temp[z*2 + 1] = (byte)(32+(temp2[z]&0xf));
                            else
                                temp[z*2 + 1] = 0x00;
                        }
                        loadSprite(80 + k, temp);
                    }
                } else if ((x == p5) && (p5 != 0)) {
                    for (z = 0; z < 16; z++) {
                        p = ffin.read()<<16;
                        p += ffin.read()<<8;
                        p += ffin.read();
                        PieceBoard.setColorMapping(48+z, p);
                    }
                    for (k = 0; k < len[x]; k++) {
                        ffin.read(temp2);
                        for (z = 0; z < 32; z++) {
                            // process nybbles
                            if ((temp2[z]>>4) != 0)
                                temp[z*2] = (byte)(48+((temp2[z]>>4)&0xf));
                            else
                                temp[z*2] = 0x00;
                            if ((temp2[z]&0xf) != 0)
                                temp[z*2 + 1] = (byte)(48+(temp2[z]&0xf));
                            else
                                temp[z*2 + 1] = 0x00;
                        }
                        loadSprite(104 + k, temp);
                    }
                } else {
                    ffin.skip(16*3 + len[x]*32);
                }
                if (firstLoad) {
                if (x<27)
                        drawProgress(50+x);
                    else
                        drawProgress(77);
                }
            }
            ffin.close();
            System.gc();
            firstLoad=false;

            if (s != -1)
            {
                objectCounts[0]=(byte) fin.read();
                fin.skip(1L);
                objectCounts[1]=(byte) fin.read();
                objectCounts[2]=(byte) fin.read();
                objectCounts[3]=(byte) fin.read();
                objectCounts[4]=(byte) fin.read();
                playerScreenX = readInt(fin);
                playerScreenY = readInt(fin);
                switch (level)
                {
                    case 4:
                        playerScreenX = 384;
                        playerScreenY = 112;
                        break;
                }
                if (frameTick == 3)
                {
                    frameTick=1;
                    switch (level)
                    {
                        case 2:
                            playerScreenX = 58;
                            playerScreenY = 112;
                            break;
                        case 3:
                            playerScreenX = 448;
                            playerScreenY = 80;
                            break;
                        case 6:
                            playerScreenX = 128;
                            playerScreenY = 64;
                            break;
                        case 8:
                            playerScreenX = 32;
                            playerScreenY = 48;
                            break;
                        case 10:
                            playerScreenX = 528;
                            playerScreenY = 64;
                            break;
                    }
                }

                if (playerScreenX<=60) {
                    scrollX=0;
                    edgeFlag=0;
                } else if (playerScreenX>=mapWidth*8-60) {
                    scrollX=mapWidth*8-120;
                    edgeFlag=1;
                } else {
                    scrollX=(playerScreenX-60)/8*8;
                    edgeFlag=0;
                }
                playerScreenX-=scrollX;

                scrollY=0;
                if (mapHeight>14) {
                    if (playerScreenY<=84) {
                        scrollY = 0;
                    } else {
                        scrollY = (playerScreenY-96)/8 * 8;

                        if (scrollY>mapHeight*8-104)
                            scrollY = mapHeight*8-104;
                    }
                    playerScreenY-=scrollY;
                }

                /* here skip to start of object data */
                fin.skip(4L);
                for (x=0; x<objectCounts[2]; x++) {
                    enemyX2[x] = fin.read()&0xFF;
                    enemyX2[x] += (fin.read()&0xFF)*256;
                    enemyX2[x] += (fin.read()&0xFF)*65536;
                    hiByte = fin.read();
                    enemyX2[x] += (hiByte&0x7F)*16777216;
                    enemyY2[x] = readInt(fin);
                    enemyState[x] = readInt(fin);
                }

                for (x=0; x<objectCounts[3]; x++) {
                    enemyFrame2[x] = fin.read()&0xFF;
                    enemyFrame2[x] += (fin.read()&0xFF)*256;
                    enemyFrame2[x] += (fin.read()&0xFF)*65536;
                    hiByte = fin.read();
                    enemyFrame2[x] += (hiByte&0x7F)*16777216;
                    if ((hiByte&0x80) == 0)
                        enemyAlive[x] = false;
                    else
                        enemyAlive[x] = true;
                    enemyA[x] = readInt(fin);
                    enemyB[x] = readInt(fin);
                }

                for (x=0; x<objectCounts[4]; x++) {
                    itemType[x] = readInt(fin);
                    candleX[x] = readInt(fin);
                    candleY[x] = readInt(fin);
                    candleType[x] = readInt(fin);
                }

                for (x=0; x<10; x++)
                    enemyFlags[x]=0;
                for (x=0; x<objectCounts[1]; x++) {
                    enemyX[x] = fin.read();
                    enemyX[x] += fin.read() * 256;
                    enemyY[x]=fin.read();
                    switch (fin.read()&0xFF) {
                        case 0x0e:
                            enemyFlags[x] = -24;
                            enemyType[x] = -1;
                            break;
                        case 0x0f:
                            enemyFlags[x] = -24;
                            enemyType[x] = -2;
                            break;
                        case 0x12:
                            enemyFlags[x] = -24;
                            enemyType[x] = 15;
                            break;
                        case 0x14:
                            // flag = 0xf8
                            enemyFlags[x] = -8;
                            // type = 5
                            enemyType[x] = 5;
                            break;
                        case 0x16:
                            enemyFlags[x] = -24;
                            enemyType[x] = 10;
                            break;
                        case 0x19:
                            enemyFlags[x] = -24;
                            enemyType[x] = 16;
                            break;
                        case 0xf0:
                            enemyFlags[x] = -8;
                            enemyType[x] = 11;
                            break;
                        default:
                            break;
                    }
                    effectType[x] = 0;
                    effectTimer[x] = 0;
                    effectFrame[x] = -1;
                    hitFlash[x] = 0;
                    hitFlag[x] = 0;
                    enemyVelY[x] = 0;
                    enemyHitDelay[x] = 0;
                    enemyHealth[x]=1;
                }

                for (x=0; x<60; x++) {
                    bulletFlags[x] = 0;
                    bulletKind[x] = 0;
                    itemDelay[x] = 0;
                }
                for (x=0; x<objectCounts[0]; x++) {
                    bulletX[x] = fin.read();
                    bulletX[x]+=fin.read()*256;
                    bulletY[x]=fin.read();
                    bulletFlags[x] = -7;
                    k = fin.read()&0xFF;
                    if (k>=128) {
                        bulletType[x] = (byte)(123-k);
                    } else {
                        bulletType[x] = -4;
                        bulletKind[x]=(byte) k;
                        bulletFlags[x] = -8;
                    }
                    bulletFrame[x] = 0;
                    bulletAnim[x] = 0;
                    bulletTarget[x] = -1;
                    bulletTimer[x] = 0;
                    bulletPhase[x] = 0;
                    bulletValue[x] = 0;
                }
                
            }
            fin.close();
            System.gc();
            
            
            updateItems();
        } catch (Exception e) {
        }
        
        if (s>=0)
        {
            loadTilesB();

            frameCounter2 = 0;
            deathPhase = 0;
            bounceTimer = 0;
            cameraX = scrollX;
            cameraY = scrollY;
            frameCounter3 = 0;
            dying = false;
            bossActive = false;
            attacking = false;
            attackSpecial = false;
            exitOpen = false;
            falling = false;
            for (x = 0; x < 10; x++) {
                activeFlags[x] = 0;
            }
            for (x = 0; x < 3; x++) {
                effectTypes[x] = 0;
            }
            activeCount = 0;
            difficulty = 0;
            if ((delay2 != 0) && (bossTimer == 0)) {
                if (bonusLives == 3) {
                    difficulty = 2;
                } else {
                    difficulty = bossTimer;
                }
            }
            pickupCount = 0;
            bonusCount = 0;
            bombTimer = 0;
            bonusTimer = 0;
            bossHealth = 0;
            actionCount = 0;
            switch (level)
            {
                case 7:
                    y = addBullet(31*8, 17, 6*8, 9*8);
                    bulletCounter[y] = 0;
                    break;
                case 9:
                    y = addBullet(31*8, 17, 26*8, 11*8);
                    bulletCounter[y] = 0;
                    
                    y = addBullet(31*8, 17, 38*8, 11*8);
                    bulletCounter[y] = 0;
                    break;
                case 10:
                    y = addBullet(31*8, 18, 31*8+4, 17*8);
                    bulletCounter[y] = 3;
                    
                    z = addBullet(31*8, 19, 39*8+4, 15*8);
                    bulletCounter[z] = 1;
                    
                    k = addBullet(31*8, 18, 47*8+4, 14*8);
                    bulletCounter[k] = 0;
                    break;
                case 11:
                    addItem(31*8, 12, 12*8, 6*8);
                    break;
            }
        }
        
        for (x=0; x<bossState.length; x++)
            bossState[x]=0;
        
        
    }
    int animFrame;

    protected void drawEntities() {
        int i;
        int ry;
        int rx;
        int dx;
        int dy;
        for (i = 0; i < 60; i++) {
            if ((bulletFlags[i] & 192) == 192 && bulletX[i] >= scrollX - 16 && bulletX[i] <= scrollX + 120 + 16 && bulletY[i] >= 16 + scrollY && bulletY[i] <= scrollY + 120 && (itemDelay[i] == 0 || itemDelay[i] >= 20 || itemDelay[i] % 2 != 0)) {
                switch (bulletType[i]) {
                    case -4:
                        if (bulletFrame[i] == 4) {
                            bulletFrame[i] = 0;
                        }

                        if (bulletFrame[i] < 2) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 58), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 58), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        }

                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 59), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY));
                        break;
                    case -3:
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 61 + bulletFrame[i] / 2 * 2), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 62 + bulletFrame[i] / 2 * 2), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY));
                        if (bulletFrame[i] == 5) {
                            bulletFlags[i] = 0;
                        }

                        break;
                    case -2:
                    case -1:
                        int j;
                        if (bulletKind[i] == 20) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 55), (short) (bulletX[i] - scrollX - 4), (short) (bulletY[i] - scrollY - 8));
                        } else if (bulletKind[i] == 21) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 56), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 56), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 57), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 57), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                        } else {
                            if (lastStage == bulletKind[i] - 1) {
                                j = 68;
                            } else {
                                j = 72;
                            }

                            if (bulletKind[i] == 13 || bulletKind[i] == 16) {
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, j), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 1), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, j + 1), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                            } else if (bulletKind[i] == 19) {
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 1), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 2), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, j + 2), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                            } else {
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 1), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 2), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, j + 3), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                            }
                        }
                        break;
                    case 17:
                        if (bulletCounter[i] < 32) {
                            bulletX[i]++;
                        } else {
                            bulletX[i]--;
                        }

                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX - 16), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 8));
                        PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 224), (short) (bulletX[i] - scrollX + 8), (short) (bulletY[i] - scrollY - 8));
                        if (++bulletCounter[i] == 64) {
                            bulletCounter[i] = 0;
                        }

                        break;
                    case 18:
                    case 19:
                        if (bulletType[i] == 18 && bulletCounter[i] < 6 || bulletType[i] == 19 && bulletCounter[i] < 3) {
                            bulletY[i] += 8;
                        } else if (bulletType[i] == 18 && bulletCounter[i] < 54 || bulletType[i] == 19 && bulletCounter[i] < 27) {
                            bulletY[i]--;
                        }

                        for (ry = -20; ry < 20; ry += 8) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 227), (short) (bulletX[i] - scrollX + ry), (short) (bulletY[i] - scrollY - 8));
                        }

                        for (ry = 0; ry < (bulletY[i] - 104) / 8; ry++) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 225), (short) (bulletX[i] - scrollX - 8), (short) (bulletY[i] - scrollY - 16 - ry * 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 226), (short) (bulletX[i] - scrollX), (short) (bulletY[i] - scrollY - 16 - ry * 8));
                        }

                        ++bulletCounter[i];
                        if (bulletType[i] == 18 && bulletCounter[i] == 84 || bulletType[i] == 19 && bulletCounter[i] == 47) {
                            bulletCounter[i] = 0;
                        }

                        break;
                }

                ++bulletFrame[i];
            }
        }

        for (animFrame = 0; animFrame < 10; ++animFrame) {
            if ((enemyFlags[animFrame] & 192) == 192 && (enemyX[animFrame] >= scrollX - 16 && enemyX[animFrame] <= scrollX + 120 + 16 && enemyY[animFrame] >= 16 + scrollY && enemyY[animFrame] <= scrollY + 120 || enemyType[animFrame] == 12 || enemyType[animFrame] == 11)) {
                if (effectType[animFrame] == 16) {
                    effectType[animFrame] = 0;
                }

                if (bossHealth <= 0 && bossState[10] != 0 && (enemyType[animFrame] == 11 || enemyType[animFrame] == 12)) {
                    enemyFlags[animFrame] |= 3;
                    if (bossState[1] < 4) {
                        for (ry = 0; ry < 3; ry++) {
                            for (rx = 0; rx < 2; rx++) {
                                this.drawSlot(false, 61 + bossState[0] / 4 * 2, -12 + ry * 8, -16 + rx * 8);
                                this.drawSlot(false, 62 + bossState[0] / 4 * 2, -12 + ry * 8, -8 + rx * 8);
                            }
                        }

                        ++bossState[0];
                        if (bossState[0] >= 12) {
                            bossState[0] = 0;
                            bossState[1]++;
                        }
                    } else {
                        enemyFlags[animFrame] &= ~1;
                        if (bossState[0]++ == 0) {
                            bossState[11] = 1;
                            enemyX[animFrame] = scrollX + 60;
                            enemyY[animFrame] = 32;

                            for (rx = 0; rx < 60; rx++) {
                                bulletFlags[rx] = 0;
                            }

                            this.loadSlotTiles(1, 19);
                        }

                        if (bossState[0] % 8 < 4) {
                            this.drawSlot(false, 72, -8, -8);
                            this.drawSlot(true, 72, 0, -8);
                            this.drawSlot(false, 74, -8, 0);
                            this.drawSlot(true, 74, 0, 0);
                        } else {
                            this.drawSlot(false, 73, -8, -8);
                            this.drawSlot(true, 73, 0, -8);
                            this.drawSlot(false, 75, -8, 0);
                            this.drawSlot(true, 75, 0, 0);
                        }

                        if (enemyY[animFrame] < 104) {
                            enemyY[animFrame]++;
                        }
                    }
                } else {
                    switch (enemyType[animFrame]) {
                        case -2:
                        case -1:
                            if (effectType[animFrame] % 4 < 2) {
                                this.drawSlot(false, 80, -8, -32);
                                this.drawSlot(true, 80, 0, -32);
                                this.drawSlot(false, 82, -8, -24);
                                this.drawSlot(true, 82, 0, -24);
                            } else {
                                this.drawSlot(false, 81, -8, -32);
                                this.drawSlot(true, 81, 0, -32);
                                this.drawSlot(false, 83, -8, -24);
                                this.drawSlot(true, 83, 0, -24);
                            }

                            this.drawSlot(false, 84, -8, -16);
                            this.drawSlot(true, 84, 0, -16);
                            this.drawSlot(false, 85, -8, -8);
                            this.drawSlot(true, 85, 0, -8);
                            break;
                        case 0:
                        case 1:
                            this.drawSlot(true, 80, 0, -32);
                            this.drawSlot(true, 81, -8, -32);
                            this.drawSlot(true, 82, 0, -24);
                            this.drawSlot(true, 83, -8, -24);
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 84, 0, -16);
                                this.drawSlot(true, 85, -8, -16);
                                this.drawSlot(true, 88, 0, -8);
                                this.drawSlot(true, 89, -8, -8);
                            } else {
                                this.drawSlot(true, 86, 0, -16);
                                this.drawSlot(true, 87, -8, -16);
                                this.drawSlot(true, 90, 0, -8);
                                this.drawSlot(true, 91, -8, -8);
                            }
                            break;
                        case 2:
                        case 3:
                            if (effectType[animFrame] % 8 >= 4 && enemyType[animFrame] != 2) {
                                this.drawSlot(true, 110, -16, -16);
                                this.drawSlot(true, 109, -8, -16);
                                this.drawSlot(true, 108, 0, -16);
                                this.drawSlot(true, 107, 8, -16);
                                this.drawSlot(true, 121, -16, -8);
                                this.drawSlot(true, 120, -8, -8);
                                this.drawSlot(true, 119, 0, -8);
                                this.drawSlot(true, 118, 8, -8);
                            } else {
                                this.drawSlot(true, 114, -16, -16);
                                this.drawSlot(true, 113, -8, -16);
                                this.drawSlot(true, 112, 0, -16);
                                this.drawSlot(true, 111, 8, -16);
                                this.drawSlot(true, 125, -16, -8);
                                this.drawSlot(true, 124, -8, -8);
                                this.drawSlot(true, 123, 0, -8);
                                this.drawSlot(true, 122, 8, -8);
                            }
                            break;
                        case 4:
                            if (effectType[animFrame] % 4 < 2) {
                                this.drawSlot(true, 81, -8, -8);
                                this.drawSlot(true, 80, 0, -8);
                                this.drawSlot(true, 85, -8, 0);
                                this.drawSlot(true, 84, 0, 0);
                            } else {
                                this.drawSlot(true, 83, -8, -8);
                                this.drawSlot(true, 82, 0, -8);
                                this.drawSlot(true, 87, -8, 0);
                                this.drawSlot(true, 86, 0, 0);
                            }
                            break;
                        case 5:
                            this.drawSlot(false, 88, -8, -8);
                            this.drawSlot(true, 88, 0, -8);
                            this.drawSlot(false, 89, -8, 0);
                            this.drawSlot(true, 89, 0, 0);
                            break;
                        case 6:
                        case 7:
                            this.drawSlot(false, 80, -8, -32);
                            this.drawSlot(false, 81, 0, -32);
                            this.drawSlot(false, 84, -8, -24);
                            this.drawSlot(false, 85, 0, -24);
                            if (effectType[animFrame] % 8 >= 4 && enemyType[animFrame] != 6) {
                                this.drawSlot(false, 91, -8, -16);
                                this.drawSlot(false, 92, 0, -16);
                                this.drawSlot(false, 97, -8, -8);
                                this.drawSlot(false, 98, 0, -8);
                            } else {
                                this.drawSlot(false, 89, -8, -16);
                                this.drawSlot(false, 90, 0, -16);
                                this.drawSlot(false, 95, -8, -8);
                                this.drawSlot(false, 96, 0, -8);
                            }
                            break;
                        case 8:
                            this.drawSlot(false, 82, -8, -32);
                            this.drawSlot(false, 83, 0, -32);
                            this.drawSlot(false, 86, -8, -24);
                            this.drawSlot(false, 87, 0, -24);
                            this.drawSlot(false, 93, -8, -16);
                            this.drawSlot(false, 94, 0, -16);
                            this.drawSlot(false, 99, -8, -8);
                            this.drawSlot(false, 100, 0, -8);
                            break;
                        case 9:
                            this.drawSlot(true, 85, 0, 0);
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 81, -8, -8);
                                this.drawSlot(true, 80, 0, -8);
                                this.drawSlot(true, 84, -8, 0);
                            } else {
                                this.drawSlot(true, 83, -8, -8);
                                this.drawSlot(true, 82, 0, -8);
                                this.drawSlot(true, 86, -8, 0);
                            }
                            break;
                        case 10:
                            this.drawSlot(true, 105, -8, -32);
                            this.drawSlot(true, 104, 0, -32);
                            this.drawSlot(true, 107, -8, -24);
                            this.drawSlot(true, 106, 0, -24);
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 109, -8, -16);
                                this.drawSlot(true, 108, 0, -16);
                                this.drawSlot(true, 113, -8, -8);
                                this.drawSlot(true, 112, 0, -8);
                            } else {
                                this.drawSlot(true, 111, -8, -16);
                                this.drawSlot(true, 110, 0, -16);
                                this.drawSlot(true, 115, -8, -8);
                                this.drawSlot(true, 114, 0, -8);
                            }
                            break;
                        case 11:
                            if (bossState[10] != 0) {
                                if (bonusTimer <= 0 || fadeLevel2 == 0) {
                                    switch (bossState[2]) {
                                        case 0:
                                            bossState[3] = enemyX[animFrame] * 100;
                                            bossState[4] = enemyY[animFrame] * 100;
                                            bossState[5] = (60 + (random.nextInt() >>> 1) % 40 - (random.nextInt() >>> 1) % 40 - enemyX[animFrame] + scrollX) * 100 / 30;
                                            if (bossState[8] % 4 == 3) {
                                                ++bossState[8];
                                                bossState[5] = (playerScreenX - enemyX[animFrame] + scrollX) * 100 / 30;
                                            }

                                            bossState[6] = (playerScreenY - 60 - enemyY[animFrame] + scrollY) * 100 / 30;
                                            ++bossState[2];
                                            break;
                                        case 1:
                                            bossState[3] += bossState[5];
                                            bossState[4] += bossState[6];
                                            enemyX[animFrame] = bossState[3] / 100;
                                            enemyY[animFrame] = bossState[4] / 100;
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                ++bossState[2];
                                            }
                                            break;
                                        case 2:
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                ++bossState[2];
                                                bossState[5] = (playerScreenX + scrollX - enemyX[animFrame]) * 100 / 30;
                                                bossState[6] = 300;
                                                bossState[7] = bossState[6] / 30;
                                                if (bossState[5] > 100) {
                                                    bossState[5] = 100;
                                                }

                                                if (bossState[5] < -100) {
                                                    bossState[5] = -100;
                                                }
                                            }
                                        default:
                                            break;
                                        case 3:
                                            if (enemyX[animFrame] - scrollX < 16 && bossState[5] < 0 || enemyX[animFrame] - scrollX > 104 && bossState[5] > 0) {
                                                bossState[5] *= -1;
                                            }

                                            bossState[6] -= bossState[7];
                                            bossState[3] += bossState[5];
                                            bossState[4] += bossState[6];
                                            enemyX[animFrame] = bossState[3] / 100;
                                            enemyY[animFrame] = bossState[4] / 100;
                                            ++bossState[1];
                                            if (bossState[1] == 60) {
                                                bossState[1] = 0;
                                                bossState[2] = 0;
                                            }
                                    }
                                }

                                if (enemyY[animFrame] - scrollY < 16) {
                                    enemyY[animFrame] = scrollY + 16;
                                }

                                if (enemyY[animFrame] - scrollY > 120) {
                                    enemyY[animFrame] = scrollY + 120;
                                }

                                if (bossState[0] < 4) {
                                    this.drawSlot(false, 105, -16, -8);
                                    this.drawSlot(false, 106, -8, -8);
                                    this.drawSlot(true, 106, 0, -8);
                                    this.drawSlot(true, 105, 8, -8);
                                    this.drawSlot(false, 111, -16, 0);
                                    this.drawSlot(false, 112, -8, 0);
                                    this.drawSlot(true, 112, 0, 0);
                                    this.drawSlot(true, 111, 8, 0);
                                    this.drawSlot(false, 116, -8, 8);
                                    this.drawSlot(true, 116, 0, 8);
                                } else {
                                    this.drawSlot(false, 107, -24, -8);
                                    this.drawSlot(false, 108, -16, -8);
                                    this.drawSlot(false, 109, -8, -8);
                                    this.drawSlot(true, 109, 0, -8);
                                    this.drawSlot(true, 108, 8, -8);
                                    this.drawSlot(true, 107, 16, -8);
                                    this.drawSlot(false, 113, -24, 0);
                                    this.drawSlot(false, 114, -16, 0);
                                    this.drawSlot(false, 115, -8, 0);
                                    this.drawSlot(true, 115, 0, 0);
                                    this.drawSlot(true, 114, 8, 0);
                                    this.drawSlot(true, 113, 16, 0);
                                    this.drawSlot(false, 117, -8, 8);
                                    this.drawSlot(true, 117, 0, 8);
                                }

                                ++bossState[0];
                                if (bossState[0] == 8) {
                                    bossState[0] = 0;
                                }
                            } else {
                                this.drawSlot(false, 104, -8, -8);
                                this.drawSlot(true, 104, 0, -8);
                                this.drawSlot(false, 110, -8, 0);
                                this.drawSlot(true, 110, 0, 0);
                            }
                            break;
                        case 12:
                            if (bossState[10] == 0) {
                                this.drawSlot(false, 90, -8, 0);
                                this.drawSlot(true, 90, 0, 0);
                                this.drawSlot(false, 92, -8, 8);
                                this.drawSlot(true, 92, 0, 8);
                                this.drawSlot(false, 87, -16, -8);
                                this.drawSlot(false, 88, -8, -8);
                                this.drawSlot(true, 88, 0, -8);
                                this.drawSlot(true, 87, 8, -8);
                                this.drawSlot(false, 89, -16, 0);
                                this.drawSlot(true, 89, 8, 0);
                                this.drawSlot(false, 91, -16, 8);
                                this.drawSlot(true, 91, 8, 8);
                                if (enemyX[animFrame] - scrollX - 16 <= playerScreenX && enemyX[animFrame] - scrollX + 16 >= playerScreenX) {
                                    bossState[10] = 1;
                                    bossHealth = 16;

                                    try {
                                        soundPlayer.playTrack(1, true);
                                    } catch (Exception e) {
                                    }

                                    bossState[0] = 0;
                                    bossState[1] = 0;
                                    bossState[2] = 0;
                                    bossState[7] = 0;
                                }
                            } else {
                                ++bossState[7];
                                ++bossState[9];
                                this.drawSlot(false, 104 + bossState[0] % 8 / 4 * 2, -16, -16);
                                this.drawSlot(false, 105 + bossState[0] % 8 / 4 * 2, -8, -16);
                                this.drawSlot(true, 105 + bossState[0] % 8 / 4 * 2, 0, -16);
                                this.drawSlot(true, 104 + bossState[0] % 8 / 4 * 2, 8, -16);
                                this.drawSlot(false, 108 + bossState[0] % 8 / 4 * 2, -16, -8);
                                this.drawSlot(false, 109 + bossState[0] % 8 / 4 * 2, -8, -8);
                                this.drawSlot(true, 109 + bossState[0] % 8 / 4 * 2, 0, -8);
                                this.drawSlot(true, 108 + bossState[0] % 8 / 4 * 2, 8, -8);
                                this.drawSlot(false, 112 + bossState[0] % 8 / 4 * 2, -16, 0);
                                this.drawSlot(false, 113 + bossState[0] % 8 / 4 * 2, -8, 0);
                                this.drawSlot(true, 113 + bossState[0] % 8 / 4 * 2, 0, 0);
                                this.drawSlot(true, 112 + bossState[0] % 8 / 4 * 2, 8, 0);
                                this.drawSlot(false, 116 + bossState[0] % 8 / 4 * 2, -16, 8);
                                this.drawSlot(false, 117 + bossState[0] % 8 / 4 * 2, -8, 8);
                                this.drawSlot(true, 117 + bossState[0] % 8 / 4 * 2, 0, 8);
                                this.drawSlot(true, 116 + bossState[0] % 8 / 4 * 2, 8, 8);
                                ++bossState[0];
                                if (bonusTimer <= 0 || fadeLevel2 == 0) {
                                    switch (bossState[2]) {
                                        case 0:
                                            bossState[3] = enemyX[animFrame] * 100;
                                            bossState[4] = enemyY[animFrame] * 100;
                                            bossState[5] = (60 + (random.nextInt() >>> 1) % 40 - (random.nextInt() >>> 1) % 40 - enemyX[animFrame] + scrollX) * 100 / 30;
                                            if (bossState[8] % 4 == 3) {
                                                ++bossState[8];
                                                bossState[5] = (playerScreenX - enemyX[animFrame] + scrollX) * 100 / 30;
                                            }

                                            bossState[6] = (56 - enemyY[animFrame] + scrollY) * 100 / 30;
                                            if (bossState[9] > 120) {
                                                bossState[9] = 0;
                                                bossState[6] = (playerScreenY - 16 - enemyY[animFrame] + scrollY) * 100 / 30;
                                            }

                                            ++bossState[2];
                                            break;
                                        case 1:
                                            bossState[3] += bossState[5];
                                            bossState[4] += bossState[6];
                                            enemyX[animFrame] = bossState[3] / 100;
                                            enemyY[animFrame] = bossState[4] / 100;
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                ++bossState[2];
                                                if (enemyY[animFrame] > 80) {
                                                    bossState[2] = 0;
                                                }
                                            }
                                            break;
                                        case 2:
                                            ++bossState[1];
                                            if (bossState[1] == 30) {
                                                bossState[1] = 0;
                                                bossState[2] = 0;
                                                if (bonusCount < 3) {
                                                    this.addItem(232, 20, enemyX[animFrame], enemyY[animFrame] + 16);
                                                    ++bonusCount;
                                                    this.updateItems();
                                                }
                                            } else if (bossState[1] % 10 < 5) {
                                                this.drawSlot(false, 125, -8, 0);
                                                this.drawSlot(true, 125, 0, 0);
                                            } else {
                                                this.drawSlot(false, 126, -8, 0);
                                                this.drawSlot(true, 126, 0, 0);
                                            }
                                        default:
                                            break;
                                    }
                                }

                                if (enemyY[animFrame] - scrollY < 16) {
                                    enemyY[animFrame] = scrollY + 16;
                                }

                                if (enemyY[animFrame] - scrollY > 120) {
                                    enemyY[animFrame] = scrollY + 120;
                                }
                            }
                            break;
                        case 13:
                            this.drawSlot(false, 88, -4, -4);
                            break;
                        case 14:
                            if (effectType[animFrame] % 8 < 4) {
                                this.drawSlot(true, 81, -8, -8);
                                this.drawSlot(true, 80, 0, -8);
                                this.drawSlot(true, 85, -8, 0);
                                this.drawSlot(true, 84, 0, 0);
                            } else {
                                this.drawSlot(true, 83, -8, -8);
                                this.drawSlot(true, 82, 0, -8);
                                this.drawSlot(true, 87, -8, 0);
                                this.drawSlot(true, 86, 0, 0);
                            }
                            break;
                        case 15:
                            this.drawSlot(true, 104, 4, -16);
                            this.drawSlot(true, 105, -4, -16);
                            this.drawSlot(true, 106, -12, -16);
                            this.drawSlot(true, 115, 4, -8);
                            this.drawSlot(true, 116, -4, -8);
                            this.drawSlot(true, 117, -12, -8);
                            break;
                        case 16:
                            if (effectType[animFrame] >= 4 && (effectType[animFrame] >= 12 || effectType[animFrame] < 8)) {
                                this.drawSlot(true, 107, -8, -32);
                                this.drawSlot(true, 106, 0, -32);
                                this.drawSlot(true, 112, -8, -24);
                                this.drawSlot(true, 111, 0, -24);
                                this.drawSlot(false, 106, -8, -16);
                                this.drawSlot(false, 107, 0, -16);
                                this.drawSlot(false, 111, -8, -8);
                                this.drawSlot(false, 112, 0, -8);
                            } else {
                                this.drawSlot(true, 105, -8, -32);
                                this.drawSlot(true, 104, 0, -32);
                                this.drawSlot(true, 110, -8, -24);
                                this.drawSlot(true, 109, 0, -24);
                                this.drawSlot(false, 104, -8, -16);
                                this.drawSlot(false, 105, 0, -16);
                                this.drawSlot(false, 109, -8, -8);
                                this.drawSlot(false, 110, 0, -8);
                            }
                            break;
                        case 20:
                            if (bossState[7] % 8 < 4) {
                                this.drawSlot(true, 122, -8, -8);
                                this.drawSlot(true, 121, 0, -8);
                            } else {
                                this.drawSlot(true, 124, -8, -8);
                                this.drawSlot(true, 123, 0, -8);
                            }
                            break;
                        case 21:
                            this.drawSlot(false, 108, -4, -4);
                    }
                }

                ++effectType[animFrame];
            }
        }

        i = 0;
        if (frameCounter2 % 2 != 1) {
            if (dying && deathPhase == 0) {
                drawSprite(false, 39, -8, -32);
                drawSprite(false, 40, 0, -32);
                drawSprite(false, 41, -8, -24);
                drawSprite(false, 42, 0, -24);
                drawSprite(false, 43, 0, -16);
                drawSprite(false, 44, 0, -8);
                drawSprite(false, 35, -8, -16);
            } else if (dying && deathPhase > 4) {
                drawSprite(false, 0, 0, -16);
                drawSprite(false, 1, 8, -16);
                drawSprite(false, 2, -8, -8);
                drawSprite(false, 3, 0, -8);
                drawSprite(false, 4, 8, -8);
                drawSprite(false, 5, 16, -8);
            } else if (!exitOpen && bounceTimer <= 0 && !dying) {
                if (attacking) {
                    if (!attackSpecial) {
                        this.drawStageRows(0);
                    }

                    dx = frameCounter3 != 0 ? 0 : 1;
                    switch (animFrame2) {
                        case 0:
                            drawSprite(false, 24, -14, -32 + dx);
                            drawSprite(false, 25, -6, -32 + dx);
                            drawSprite(false, 26, -14, -24 + dx);
                            drawSprite(false, 27, -6, -24 + dx);
                            break;
                        case 1:
                            drawSprite(false, 28, -8, -32 + dx);
                            drawSprite(false, 29, -8, -24 + dx);
                            break;
                        default:
                            drawSprite(false, 30, -8, -32 + dx);
                            drawSprite(false, 31, 0, -32 + dx);
                            drawSprite(false, 32, -8, -24 + dx);
                            drawSprite(false, 33, 0, -24 + dx);
                    }

                    if (bossActive) {
                        drawSprite(false, 35, -8, -15);
                        drawSprite(false, 34, 0, -15);
                    } else {
                        i = 1;
                    }
                } else if (bossActive) {
                    for (dy = 0; dy < 2; dy++) {
                        for (dx = 0; dx < 2; dx++) {
                            drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                        }
                    }

                    drawSprite(false, 35, -8, -15);
                    drawSprite(false, 34, 0, -15);
                } else if (frameCounter3 != 0) {
                    if ((playerScreenY + scrollY) % 8 >= 2 && (playerScreenY + scrollY) % 8 <= 5) {
                        for (dy = 0; dy < 2; dy++) {
                            for (dx = 0; dx < 2; dx++) {
                                drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8);
                            }
                        }
                    } else {
                        for (dy = 0; dy < 2; dy++) {
                            for (dx = 0; dx < 2; dx++) {
                                drawSprite(false, 16 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8);
                            }
                        }
                    }

                    i = 1;
                } else {
                    switch (animFrame2) {
                        case 1:
                        case 3:
                            for (dy = 0; dy < 4; dy++) {
                                for (dx = 0; dx < 2; dx++) {
                                    drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                                }
                            }
                            break;
                        case 2:
                            for (dy = 0; dy < 4; dy++) {
                                for (dx = 0; dx < 2; dx++) {
                                    drawSprite(false, 16 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                                }
                            }
                            break;
                        default:
                            for (dy = 0; dy < 4; dy++) {
                                for (dx = 0; dx < 2; dx++) {
                                    drawSprite(false, dx + dy * 2, -8 + dx * 8, -32 + dy * 8 + 1);
                                }
                            }

                            animFrame2 = 0;
                    }
                }
            } else if (attacking) {
                if (!attackSpecial) {
                    this.drawStageRows(8);
                }

                switch (animFrame2) {
                    case 0:
                        drawSprite(false, 24, -14, -24);
                        drawSprite(false, 25, -6, -24);
                        drawSprite(false, 26, -14, -16);
                        drawSprite(false, 27, -6, -16);
                        break;
                    case 1:
                        drawSprite(false, 28, -8, -24);
                        drawSprite(false, 29, -8, -16);
                        break;
                    default:
                        drawSprite(false, 30, -8, -24);
                        drawSprite(false, 31, 0, -24);
                        drawSprite(false, 32, -8, -16);
                        drawSprite(false, 33, 0, -16);
                }

                drawSprite(false, 35, -8, -8);
                drawSprite(false, 34, 0, -8);
            } else {
                for (dy = 0; dy < 2; dy++) {
                    for (dx = 0; dx < 2; dx++) {
                        drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -24 + dy * 8);
                    }
                }

                drawSprite(false, 35, -8, -8);
                drawSprite(false, 34, 0, -8);
            }
        }

        if (i != 0) {
            if (frameCounter3 == 0) {
                drawSprite(false, 4, -8, -15);
                drawSprite(false, 5, 0, -15);
                drawSprite(false, 6, -8, -7);
                drawSprite(false, 7, 0, -7);
            } else if ((playerScreenY + scrollY) % 8 >= 2 && (playerScreenY + scrollY) % 8 <= 5) {
                for (dy = 2; dy < 4; dy++) {
                    for (dx = 0; dx < 2; dx++) {
                        drawSprite(false, 8 + dx + dy * 2, -8 + dx * 8, -32 + dy * 8);
                    }
                }
            } else {
                switch (frameCounter3) {
                    case 1:
                    case 3:
                        drawSprite(false, 36, -8, -16);
                        drawSprite(false, 37, 0, -16);
                        drawSprite(false, 38, -8, -8);
                        break;
                    case 2:
                    case 4:
                        drawSprite(false, 35, -8, -16);
                        drawSprite(false, 43, 0, -16);
                        drawSprite(false, 44, 0, -8);
                }
            }
        }

        for (i = 0; i < 3; i++) {
            if (effectTypes[i] != 0) {
                switch (effectTypes[i]) {
                    case 2:
                        if (itemFlag[i] == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        }
                        break;
                    case 3:
                        if (effectFlags[i] % 4 == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 4 == 1 && itemFlag[i] == 0 || effectFlags[i] % 4 == 3 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 4 == 2) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        }
                        break;
                    case 4:
                        if (effectFlags[i] == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] <= 2) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 65), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 66), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] <= 4 || effectFlags[i] >= 7 && effectFlags[i] <= 8) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 63), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 64), (short) (effectX[i] - scrollX - 4), (short) (effectY[i] - scrollY - 8));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 16));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        }
                        break;
                    case 5:
                        if (effectFlags[i] % 8 == 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 8 == 1 && itemFlag[i] == 0 || effectFlags[i] % 8 == 7 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, true, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] % 8 == 2 && itemFlag[i] == 0 || effectFlags[i] % 8 == 6 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 3, false, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] % 8 == 3 && itemFlag[i] == 0 || effectFlags[i] % 8 == 5 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, true, false, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 8 == 4) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 2, false, false, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                        } else if (effectFlags[i] % 8 == 5 && itemFlag[i] == 0 || effectFlags[i] % 8 == 3 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 77), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 78), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, true, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                        } else if (effectFlags[i] % 8 == 6 && itemFlag[i] == 0 || effectFlags[i] % 8 == 2 && itemFlag[i] != 0) {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 76), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 1, false, false, 79), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                        } else {
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 76), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 77), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 78), (short) (effectX[i] - scrollX - 8), (short) (effectY[i] - scrollY - 8));
                            PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, false, 79), (short) (effectX[i] - scrollX), (short) (effectY[i] - scrollY - 8));
                        }
                }
            }
        }

        for (i = 0; i < 10; i++) {
            if (activeFlags[i] > 0) {
                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, false, false, 60), (short) (effectX2[i] - scrollX - 4), (short) (effectY2[i] - scrollY - 8));
                PieceBoard.drawSpriteAt(PieceBoard.packCell(0, true, 0, true, true, 60), (short) (effectX2[i] - scrollX - 4), (short) (effectY2[i] - scrollY));
            }
        }
    }
	private int addItem(int flags, int type, int x, int y)
    {
        int index;
        for(index = 0; index < 9 && (enemyFlags[index] & 8) != 0; index++);
        enemyFlags[index] = (byte)flags;
        enemyType[index] = (byte)type;
        enemyX[index] = x;
        enemyY[index] = y;
        effectType[index] = 0;
        effectTimer[index] = 0;
        effectFrame[index] = -1;
        hitFlash[index] = 0;
        hitFlag[index] = 0;
        enemyVelY[index] = 0;
        enemyHealth[index] = 1;
        return index;
    }
	private int addBullet(int flags, int type, int x, int y)
    {
        int index;
        for(index = 0; index < 59 && (bulletFlags[index] & 8) != 0; index++);
        bulletFlags[index] = (byte)flags;
        bulletType[index] = (byte)type;
        bulletX[index] = x;
        bulletY[index] = y;
        bulletFrame[index] = 0;
        bulletAnim[index] = 0;
        bulletTarget[index] = -1;
        bulletTimer[index] = 0;
        bulletPhase[index] = 0;
        bulletValue[index] = 0;
        itemDelay[index] = 0;
        return index;
    }
	private void maybeSpawnEnemy(int x, int y, int mode)
    {
        if(mode == 0 && elapsed != 2 && delay2 == 0)
            addBulletToGroup(x, y, 7);
        else
        if(mode != 1 || (random.nextInt() >>> 1) % 5 == 0)
            if((random.nextInt() >>> 1) % 10 == 0)
                addBulletToGroup(x, y, 20);
            else
                addBulletToGroup(x, y, 19);
    }
	private void addBulletToGroup(int x, int y, int group)
    {
        if(group == 11 && levelType == 3 || group == 12 && levelType != 1)
            return;
        if(group == 7 && elapsed == 2 || group + 1 == bossTimer)
            group = 19;
        int index = addBullet(233, -1, x, y);
        if(group == 19)
            bulletType[index] = -2;
        // Two tile slots: reuse a slot already holding this group, else take a free one, else evict one
        if(group < 19)
            if(lastStage == group)
                keyHistory[cursorPos++] = index;
            else
            if(lastDir == group)
                pressTimes[keyCount++] = index;
            else
            if(lastStage == -1)
            {
                lastStage = group;
                keyHistory[0] = index;
                cursorPos = 1;
                loadSlotTiles(0, group);
            } else
            if(lastDir == -1)
            {
                lastDir = group;
                pressTimes[0] = index;
                keyCount = 1;
                loadSlotTiles(1, group);
            } else
            if(pressCount == 0)
            {
                for(int i3 = 0; i3 < cursorPos; i3++)
                    bulletFlags[keyHistory[i3]] = 0;
                lastStage = group;
                keyHistory[0] = index;
                cursorPos = 1;
                loadSlotTiles(0, group);
            } else
            {
                for(int i3 = 0; i3 < keyCount; i3++)
                    bulletFlags[pressTimes[i3]] = 0;
                lastDir = group;
                pressTimes[0] = index;
                keyCount = 1;
                loadSlotTiles(1, group);
            }
        bulletKind[index] = (byte)(group + 1);
        itemDelay[index] = 101;
    }
	private void removeFromGroups(int index)
    {
        if(lastStage != -1)
        {
            for(int i = 0; i < cursorPos; i++)
                if(keyHistory[i] == index)
                    if(cursorPos > 1)
                    {
                        for(i++; i < cursorPos; i++)
                            keyHistory[i - 1] = keyHistory[i];
                        cursorPos--;
                        break;
                    } else
                    {
                        cursorPos = 0;
                        lastStage = -1;
                        break;
                    }

        }
        if(lastDir != -1)
        {
            for(int i = 0; i < keyCount; i++)
                if(pressTimes[i] == index)
                    if(keyCount > 1)
                    {
                        for(i++; i < keyCount; i++)
                            pressTimes[i - 1] = pressTimes[i];
                        keyCount--;
                        return;
                    } else
                    {
                        keyCount = 0;
                        lastDir = -1;
                        return;
                    }

        }
    }
	private void updateItems()
    {
        for(int i = 0; i < 10; i++)
            if((enemyFlags[i] & 0x84) == 128)
            {
                enemyFlags[i] |= 4;
                switch(enemyType[i]) {
                    case 8:
                        enemyFrame[i] = 0;
                    	if(playerScreenX + scrollX > enemyX[i])
                        {
                            int index = addItem(248, 13, enemyX[i] + 12, enemyY[i] - 22);
                            effectTimer[index] = 0;
                            effectTimer[i] = 0;
                        } else
                        {
                            int index = addItem(248, 13, enemyX[i] - 12, enemyY[i] - 22);
                            effectTimer[index] = 1;
                            effectTimer[i] = 1;
                        }
                        break;

					case 4:
					case 9:
                        enemyFrame[i] = 0;
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 0:
					case 1:
					case 3:
					case 10:
					case 14:
					case 20:
                        if(enemyType[i] == 10)
                            enemyHealth[i] = 3;
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 2:
                        enemyVelY[i] = 700;
                        break;

					case 6:
                        enemyVelY[i] = 1000;
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 7:
                        enemyFrame[i] = (byte)((random.nextInt() >>> 1) % 40);
                    	if(playerScreenX + scrollX > enemyX[i])
                            effectTimer[i] = 0;
                        else
                            effectTimer[i] = 1;
                        break;

					case 16:
                        enemyFrame[i] = 0;
                        effectTimer[i] = 1;
                        enemyHealth[i] = 5;
                        break;

					case 15:
                        effectTimer[i] = 1;
                        break;

					default:
						break;
				}
			}
        for(int i = 0; i < 60; i++)
            if((bulletFlags[i] & 0x84) == 128)
            {
                bulletFlags[i] |= 4;
                switch(bulletType[i]) {
                    case -2: 
                        bulletCounter[i] = 0;
                        break;

					default:
						break;
				}
			}
    }
	private void drawStageRows(int baseY)
    {
        switch(animFrame2) {
            case 0:
                drawSprite(false, 45, -22, -24 + baseY);
                drawSprite(false, 46, -22, -16 + baseY);
                drawSprite(false, 47, -22, -8 + baseY);
                break;

			case 1:
                drawSprite(false, 48, -16, -32 + baseY);
                drawSprite(false, 49, -24, -24 + baseY);
                drawSprite(false, 50, -24, -16 + baseY);
                break;

			default:
                drawSprite(false, 51, 8, -24 + baseY);
                drawSprite(false, 52, 16, -24 + baseY);
            	if(elapsed < 2)
                {
                    drawSprite(false, 53, 24, -24 + baseY);
                    drawSprite(false, 54, 32, -24 + baseY);
                } else
                {
                    drawSprite(false, 52, 24, -24 + baseY);
                    drawSprite(false, 53, 32, -24 + baseY);
                    drawSprite(false, 54, 40, -24 + baseY);
                }
                break;
        }
    }
	private void startOrEndLevel()
    {
    	resetKeys();
        if(--bonusLives != 0)
        {
            levelType = 1;
            elapsed = 0;
            loadTilesD();
            energy = 16;
            frameTick = 1;
            if(delay2 == 0)
            {
                bossTimer = 0;
                coins = 5;
                screenBuffer.setColor(0);
                screenBuffer.fillRectScaled(104, 0, 16, 16);
            } else
            {
                coins = 50;
            }
            loadStage(level);
            try
            {
                soundPlayer.playTrack(lastTick == 0 ? 4 : 5, true);
            }
            catch(Exception _ex) { }
            if(level < 6)
                delay = 6000;
            else
                delay = 8000;
        } else
        {
            ready = false;
            TextResources.setSoftKey(this, 1, "");
            TextResources.setSoftKey(this, 2, "");
            try
            {
                soundPlayer.stopPlayer();
            }
            catch(Exception _ex) { }
            screenBuffer.setColor(0);
            screenBuffer.fillRectScaled(0, 0, 120, 120);
            screenBuffer.setColor(0xffffff);
            TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(), strings[languageIndex][12], 60);
            PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
            syncFrame();
            // Show the game-over text for up to 10 seconds or until a key is pressed
            long j = System.currentTimeMillis();
            while(System.currentTimeMillis() - j < 10000L) 
                if(keyStates[5] || keyStates[16])
                    break;
            soundPlayer.close();
            try
            {
                soundPlayer.close();
            }
            catch(Exception _ex) { }
            level = -1;
        }
    }
  boolean dirty;
  private boolean initialized = false;
  private Image logoImage;

  private void drawSlot(boolean mirror, int offsetData, int deltaX, int deltaY) {
    if (lockCount != 0)
      return;
    if (effectTimer[animFrame] == 0)
      drawSpriteAt(packCell(0, true, 0, false, mirror, offsetData),
          (short) (enemyX[animFrame] - scrollX + deltaX),
          (short) (enemyY[animFrame] - scrollY + deltaY));
    else {
      drawSpriteAt(packCell(0, true, 0, false, !mirror, offsetData),
          (short) (enemyX[animFrame] - scrollX - deltaX - 8),
          (short) (enemyY[animFrame] - scrollY + deltaY));
    }
  }

  private void drawSprite(boolean mirror, int offsetData, int deltaX, int deltaY) {
    if (lockCount != 0)
      return;
    if (edgeFlag == 0)
      drawSpriteAt(packCell(0, true, 0, false, mirror, offsetData),
          (short) (playerScreenX + deltaX), (short) (playerScreenY + deltaY));
    else {
      drawSpriteAt(packCell(0, true, 0, false, !mirror, offsetData),
          (short) (playerScreenX - deltaX - 8), (short) (playerScreenY + deltaY));
    }
  }

  /**
   * Draws the title and menu into screenBuffer, then calls drawWrappedRegion and syncFrame to show
   * each frame. keyStates is filled asynchronously, partly by commandAction.
   * Runs the title screen and the options menu until a game is started. The only way out is the
   * start entry (ti == 0), which resets the game state and returns.
   */
  private void mainLoop() {
    int delay3 = 0;
    byte maxLevel = maxLevelBuf[0];
    try {
      logoImage = CalraRel.createImage("/title.png", "k");
      backImage = CalraRel.createImage("/title_back.png", "k");
    } catch (IOException e) {
    }
    level = 0;
    TextResources.setSoftKey(this, 1, "");
    TextResources.setSoftKey(this, 2, "");
    loadStage(-1);
    for (int ti = 0; ti < keyStates.length; ti++)
      keyStates[ti] = false;
    while (true) {
      screenBuffer.setColor(0);
      screenBuffer.fillRectScaled(0, 0, getWidth(), getWidth());
      screenBuffer.setColor(0xffffff);
      Font font = screenBuffer.getFont();
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][74], 70);
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][1], 82);
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][2], 94);
      TextResources.drawCenteredText(screenBuffer, font, getWidth(), strings[languageIndex][13], 106);
      // any pressed key leaves the title screen for the menu
      int ti;
      for (ti = 0; ti < keyStates.length; ti++) {
        if (keyStates[ti]) {
          keyStates[ti] = false;
          break;
        }
      }
      if (ti < keyStates.length) {
        ti = 0;
        TextResources.setSoftKey(this, 2, exitLabel);
        TextResources.setSoftKey(this, 1, confirmLabel);
        int menuFrame = 0;
        while (true) {
          screenBuffer.setColor(0);
          screenBuffer.fillRectScaled(0, 0, 120, 120);
          if ((menuFrame % 32) < 16)
            screenBuffer.setColor(0xff + ((menuFrame % 32) * 0x1000));
          else
            screenBuffer.setColor(0xff + ((31 - (menuFrame % 32)) * 0x1000));
          screenBuffer.fillRectScaled(0, 24 + ti * 12, 120, 12);
          screenBuffer.setColor(0xffffff);
          TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
              strings[languageIndex][0], 6);
          screenBuffer.drawStringScaled(strings[languageIndex][14], 1, 24, Graphics.LEFT
              | Graphics.TOP);
          if (delay2 == 0)
            screenBuffer.drawStringScaled(strings[languageIndex][15], 1, 48, Graphics.LEFT
                | Graphics.TOP);
          else
            screenBuffer.drawStringScaled(strings[languageIndex][16], 1, 48, Graphics.LEFT
                | Graphics.TOP);
          if (fadeLevel2 == 0)
            screenBuffer.drawStringScaled(strings[languageIndex][17], 1, 60, Graphics.LEFT
                | Graphics.TOP);
          else
            screenBuffer.drawStringScaled(strings[languageIndex][18], 1, 60, Graphics.LEFT
                | Graphics.TOP);
          if (level < 9)
            screenBuffer.drawStringScaled(strings[languageIndex][19] + (level + 1) + "]", 1, 36,
                Graphics.LEFT | Graphics.TOP);
          else
            screenBuffer.drawStringScaled(strings[languageIndex][20] + (level + 1) + "]", 1, 36,
                Graphics.LEFT | Graphics.TOP);
          screenBuffer.drawStringScaled(strings[languageIndex][21], 1, 72, Graphics.LEFT
              | Graphics.TOP);
          screenBuffer.drawStringScaled(strings[languageIndex][47], 1, 84, Graphics.LEFT
              | Graphics.TOP);
          switch (ti) {
            case 1:
              TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                  strings[languageIndex][26], 102);
              break;
            case 2:
              if (delay2 == 0)
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][22], 102);
              else
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][23], 102);
              break;
            case 3:
              if (fadeLevel2 == 0)
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][24], 102);
              else
                TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                    strings[languageIndex][25], 102);
              break;
            case 4:
              TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                  strings[languageIndex][27], 102);
              break;
            case 5:
              TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                  strings[languageIndex][48], 102);
              break;
          }
          if (keyStates[16] || keyStates[5]) {
            keyStates[16] = false;
            keyStates[5] = false;
            if (ti == 2)
              delay2 = 1 - delay2;
            if (ti == 3)
              fadeLevel2 = 1 - fadeLevel2;
            if (ti == 1) {
              if (level < maxLevel)
                level++;
              else
                level = 0;
            }
            if (ti == 4) {
              TextResources.setSoftKey(this, 2, cancelLabel);
              TextResources.setSoftKey(this, 1, "");
              int helpPage = delay2;
              while (true) {
                screenBuffer.setColor(0);
                screenBuffer.fillRectScaled(0, 0, 120, 120);
                if ((menuFrame % 32) < 16)
                  screenBuffer.setColor(0xff + ((menuFrame % 32) * 0x1000));
                else
                  screenBuffer.setColor(0xff + ((31 - (menuFrame % 32)) * 0x1000));
                if (helpPage == 0) {
                  if (languageIndex == 1)
                    screenBuffer.fillRectScaled(0, 6, 28, 12);
                  else if (languageIndex == 2)
                    screenBuffer.fillRectScaled(0, 6, 46, 12);
                  else if (languageIndex == 3)
                    screenBuffer.fillRectScaled(0, 6, 56, 12);
                  else if (languageIndex == 4)
                    screenBuffer.fillRectScaled(0, 6, 42, 12);
                  else
                    screenBuffer.fillRectScaled(0, 6, 52, 12);
                  screenBuffer.setColor(0xffffff);
                  if (languageIndex == 3 || languageIndex == 4) {
                    screenBuffer.drawStringScaled(strings[languageIndex][28], 0 + 30, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][31], 0 + 30, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                  } else {
                    screenBuffer.drawStringScaled(strings[languageIndex][28], 0 + 33, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][31], 0 + 33, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                  }
                  screenBuffer.setColor(0xff);
                  screenBuffer.drawStringScaled(strings[languageIndex][40], 0, 6 + 12, Graphics.LEFT
                      | Graphics.TOP);
                } else {
                  if (languageIndex == 1)
                    screenBuffer.fillRectScaled(30, 6, 90, 12);
                  else if (languageIndex == 2)
                    screenBuffer.fillRectScaled(48, 6, 70, 12);
                  else if (languageIndex == 3)
                    screenBuffer.fillRectScaled(58, 6, 70, 12);
                  else if (languageIndex == 4)
                    screenBuffer.fillRectScaled(44, 6, 74, 12);
                  else
                    screenBuffer.fillRectScaled(52, 6, 68, 12);
                  screenBuffer.setColor(0xffffff);
                  if (languageIndex == 3 || languageIndex == 4) {
                    screenBuffer.drawStringScaled(strings[languageIndex][38], 0 + 30, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][42], 0 + 30, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                  } else {
                    screenBuffer.drawStringScaled(strings[languageIndex][38], 0 + 33, 6 + 24,
                        Graphics.LEFT | Graphics.TOP);
                    screenBuffer.drawStringScaled(strings[languageIndex][42], 0 + 33, 6 + 12,
                        Graphics.LEFT | Graphics.TOP);
                  }
                  screenBuffer.setColor(0xff);
                  screenBuffer.drawStringScaled(strings[languageIndex][40], 0, 6 + 12, Graphics.LEFT
                      | Graphics.TOP);
                }
                screenBuffer.setColor(0xffffff);
                if (languageIndex == 3 || languageIndex == 4) {
                  screenBuffer.drawStringScaled(strings[languageIndex][32], 0 + 30, 6 + 36,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][34], 0 + 30, 6 + 60,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][35], 0 + 30, 6 + 72,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][36], 0 + 30, 6 + 84,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][39], 0 + 30, 6 + 96,
                      Graphics.LEFT | Graphics.TOP);
                } else {
                  screenBuffer.drawStringScaled(strings[languageIndex][32], 0 + 33, 6 + 36,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][34], 0 + 33, 6 + 60,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][35], 0 + 33, 6 + 72,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][36], 0 + 33, 6 + 84,
                      Graphics.LEFT | Graphics.TOP);
                  screenBuffer.drawStringScaled(strings[languageIndex][39], 0 + 33, 6 + 96,
                      Graphics.LEFT | Graphics.TOP);
                }
                screenBuffer.setColor(0xff);
                screenBuffer.drawStringScaled(strings[languageIndex][41], 0, 6 + 24, Graphics.LEFT
                    | Graphics.TOP);
                screenBuffer.drawStringScaled("1,2,3", 0, 6 + 36, Graphics.LEFT | Graphics.TOP);
                screenBuffer.drawStringScaled(strings[languageIndex][77], 0, 6 + 48, Graphics.LEFT
                    | Graphics.TOP);
                screenBuffer.drawStringScaled("2,8", 0, 6 + 60, Graphics.LEFT | Graphics.TOP);
                screenBuffer.drawStringScaled("7,8,9", 0, 6 + 72, Graphics.LEFT | Graphics.TOP);
                screenBuffer.drawStringScaled("*", 0, 6 + 84, Graphics.LEFT | Graphics.TOP);
                // arrow symbols next to the key list
                screenBuffer.setColor(0xffffff);
                screenBuffer.drawLineScaled(64 + 6, 49 + 6, 64 + 6, 57 + 6);
                screenBuffer.drawLineScaled(64 + 6, 49 + 6, 62 + 6, 53 + 6);
                screenBuffer.drawLineScaled(64 + 6, 49 + 6, 66 + 6, 53 + 6);
                screenBuffer.drawLineScaled(75 + 6, 49 + 6, 75 + 6, 57 + 6);
                screenBuffer.drawLineScaled(75 + 6, 57 + 6, 73 + 6, 53 + 6);
                screenBuffer.drawLineScaled(75 + 6, 57 + 6, 77 + 6, 53 + 6);
                screenBuffer.drawLineScaled(34 + 6, 53 + 6, 42 + 6, 53 + 6);
                screenBuffer.drawLineScaled(34 + 6, 53 + 6, 37 + 6, 56 + 6);
                screenBuffer.drawLineScaled(34 + 6, 53 + 6, 37 + 6, 50 + 6);
                screenBuffer.drawLineScaled(47 + 6, 53 + 6, 55 + 6, 53 + 6);
                screenBuffer.drawLineScaled(55 + 6, 53 + 6, 52 + 6, 56 + 6);
                screenBuffer.drawLineScaled(55 + 6, 53 + 6, 52 + 6, 50 + 6);
                if (languageIndex == 0) {
                  screenBuffer.setColor(0xffffff);
                  screenBuffer.drawLineScaled(29 + 6, 61 + 6, 29 + 6, 69 + 6);
                  screenBuffer.drawLineScaled(29 + 6, 61 + 6, 27 + 6, 65 + 6);
                  screenBuffer.drawLineScaled(29 + 6, 61 + 6, 31 + 6, 65 + 6);
                  screenBuffer.drawLineScaled(50 + 6, 61 + 6, 50 + 6, 69 + 6);
                  screenBuffer.drawLineScaled(50 + 6, 69 + 6, 48 + 6, 65 + 6);
                  screenBuffer.drawLineScaled(50 + 6, 69 + 6, 52 + 6, 65 + 6);
                }
                if (keyStates[14] || keyStates[4]) {
                  keyStates[14] = false;
                  keyStates[4] = false;
                  helpPage = 0;
                }
                if (keyStates[15] || keyStates[6]) {
                  keyStates[15] = false;
                  keyStates[6] = false;
                  helpPage = 1;
                }
                if (keyStates[16] || keyStates[5])
                  break;
                screenBuffer.setColor(0xffffff);
                screenBuffer.drawStringScaled(strings[languageIndex][37], 0, 6, Graphics.LEFT
                    | Graphics.TOP);
                drawWrappedRegion(0, 0, 120, 120, 0, 0);
                syncFrame();
                menuFrame++;
              }
              keyStates[16] = false;
              keyStates[5] = false;
              TextResources.setSoftKey(this, 2, exitLabel);
              TextResources.setSoftKey(this, 1, confirmLabel);
              if (menuFrame > 2147483647 - 1)
                menuFrame = 0;
            }
            if (ti == 5) {
              TextResources.setSoftKey(this, 2, cancelLabel);
              TextResources.setSoftKey(this, 1, pauseLabel);
              dirty = true;
              while (dirty) {
                if (!initialized) {
                  screenBuffer.setColor(0);
                  screenBuffer.fillRectScaled(0, 0, 120, 120);
                  screenBuffer.setColor(0xffffff);
                  for (int ti2 = 0; ti2 < 10; ti2++)
                    TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                        strings[languageIndex][49 + ti2], ti2 * 12);
                  drawWrappedRegion(0, 0, 120, 120, 0, 0);
                  syncFrame();
                } else {
                  screenBuffer.setColor(0);
                  screenBuffer.fillRectScaled(0, 0, 120, 120);
                  screenBuffer.setColor(0xffffff);
                  for (int ti2 = 0; ti2 < 9; ti2++)
                    TextResources.drawCenteredText(screenBuffer, screenBuffer.getFont(), getWidth(),
                        strings[languageIndex][59 + ti2], ti2 * 12);
                  drawWrappedRegion(0, 0, 120, 120, 0, 0);
                  syncFrame();
                }
              }
            }
            if (ti == 0) {
              screenBuffer.setColor(0);
              screenBuffer.fillRectScaled(0, 0, 120, 120);
              drawWrappedRegion(0, 0, 120, 120, 0, 0);
              if (delay2 == 0) {
                TextResources.setSoftKey(this, 1, labelContinue);
                if (customLabel == null)
                  TextResources.setSoftKey(this, 2, altLabel);
                else
                  TextResources.setSoftKey(this, 2, customLabel);
              } else {
                TextResources.setSoftKey(this, 2, altLeftLabel);
                TextResources.setSoftKey(this, 1, altLabel);
              }
              bonusLives = 3;
              if (delay2 == 0)
                coins = 30;
              else
                coins = 50;
              elapsed = 0;
              loadTilesD();
              levelType = 1;
              bossTimer = 0;
              energy = 16;
              score = 0;
              for (ti = 0; ti < layoutTable.length / 7; ti++)
                layoutTable[ti * 7] = layoutTable[ti * 7 + 6];
              // map the chosen menu entry to the actual starting level
              switch (level) {
                case 1:
                  level = 2;
                  break;
                case 2:
                  level = 5;
                  break;
                case 3:
                  level = 6;
                  break;
                case 4:
                  level = 8;
                  break;
                case 5:
                  level = 10;
                  break;
              }
              if (level < 6)
                delay = 6000;
              else
                delay = 8000;
              loadAllTiles();
              return;
            }
          }
          if (keyStates[12] || keyStates[2]) {
            keyStates[12] = false;
            keyStates[2] = false;
            if (ti > 0)
              ti--;
          }
          if (keyStates[13] || keyStates[8]) {
            keyStates[13] = false;
            keyStates[8] = false;
            if (ti < 5)
              ti++;
          }
          if (keyStates[14] || keyStates[4]) {
            keyStates[14] = false;
            keyStates[4] = false;
            if (ti == 2)
              delay2 = 1 - delay2;
            if (ti == 3)
              fadeLevel2 = 1 - fadeLevel2;
            if (ti == 1) {
              if (level > 0)
                level--;
              else
                level = maxLevel;
            }
          }
          if (keyStates[15] || keyStates[6]) {
            keyStates[15] = false;
            keyStates[6] = false;
            if (ti == 2)
              delay2 = 1 - delay2;
            if (ti == 3)
              fadeLevel2 = 1 - fadeLevel2;
            if (ti == 1) {
              if (level < maxLevel)
                level++;
              else
                level = 0;
            }
          }
          drawWrappedRegion(0, 0, 120, 120, 0, 0);
          syncFrame();
          if (menuFrame > 2147483647 - 1)
            menuFrame = 0;
          menuFrame++;
        }
      }
      screenBuffer.setColor(0);
      screenBuffer.drawImageScaled(backImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      for (int row = -1; row < 15; row++) {
        screenBuffer.fillRectScaled(delay3 % 12 + row * 12, 2, 6, 6);
        screenBuffer.fillRectScaled(delay3 % 12 + row * 12, 61, 6, 6);
      }
      screenBuffer.drawImageScaled(logoImage, 0, 0, Graphics.LEFT | Graphics.TOP);
      if (lockCount != 0)
        lockCount--;
      else {
        drawWrappedRegion(0, 0, getWidth(), getWidth(), 0, 0);
        syncFrame();
      }
      if (delay3 > 2147483647 - 1)
        delay3 = 0;
      delay3++;
    }
  }

  public void commandAction(Command c, Displayable s) {
    // CalraRel gets the first chance to handle the command. If it consumes the command, nothing
    // below runs.
    if (CalraRel.previewCommandAction(this, c, s))
      return;
    if (pauseLabel.equals(c.getLabel())) {
      if (initialized) {
        dirty = false;
        TextResources.setSoftKey(this, 2, exitLabel);
        TextResources.setSoftKey(this, 1, confirmLabel);
        initialized = false;
      } else
        initialized = true;
    }
    if (confirmLabel.equals(c.getLabel()))
      keyStates[5] = true;
    if (optionLabelA.equals(c.getLabel())) {
      TextResources.setSoftKey(this, 2, exitLabel2);
      try {
        soundPlayer.mute();
      } catch (Exception e) {
      }
    }
    if (exitLabel2.equals(c.getLabel())) {
      TextResources.setSoftKey(this, 2, optionLabelA);
      try {
        soundPlayer.unmute();
      } catch (Exception e) {
      }
    }
    if (exitLabel.equals(c.getLabel())) {
      stopLoop();
      try {
        midlet.notifyDestroyed();
      } catch (Exception e) {
      }
    }
    // Toggles menuOpen and restarts the sound from a stopped state. A MediaException from
    // resumePlayback is ignored.
    if (commonLabel.equals(c.getLabel())) {
      TextResources.setSoftKey(this, 1, "");
      TextResources.setSoftKey(this, 2, "");
      menuOpen = !menuOpen;
      ready = false;
      soundPlayer.close();
      try {
        soundPlayer.resumePlayback();
      } catch (MediaException e) {
      }
    }
    if (cancelLabel.equals(c.getLabel())) {
      if (!dirty) {
        keyStates[16] = true;
        keyStates[5] = true;
      } else {
        if (initialized)
          initialized = false;
        else {
          dirty = false;
          TextResources.setSoftKey(this, 1, confirmLabel);
          TextResources.setSoftKey(this, 2, exitLabel);
        }
      }
    }
    if (altLabel.equals(c.getLabel()))
      keyStates[17] = true;
    else if (altLeftLabel.equals(c.getLabel()))
      keyStates[18] = true;
    else if (labelContinue.equals(c.getLabel()))
      keyStates[18] = true;
    else if (customLabel != null && customLabel.equals(c.getLabel()))
      keyStates[17] = true;
  }

  /**
   * Requests garbage collection, then busy-waits in 1 ms steps while expiry.active is set. A
   * nonzero lockCount stops the wait early. It then marks a new frame as pending and scrolls the
   * view to offsetX and offsetY.
   */
  private void syncFrame() {
    // Once stopLoop has run the game has ended: the frame timer stops and the game thread leaves
    // whichever loop it is in.
    if (quit) {
      expiry.cancel();
      throw new ThreadDeath();
    }
    System.gc();
    // wait until the previous frame has been shown
    while (expiry.active) {
      if (lockCount != 0)
        break;
      try {
        Thread.sleep(1L);
      } catch (InterruptedException e) {
      }
    }
    expiry.active = true;
    scrollView(offsetX, offsetY);
  }

    /**
     * Queries the activation server. Returns 0 or 1 from the response body, 9 for any other body,
     * and -1 on a non-2xx status or a failed request. On 1 the current time is stored in record store "L".
     */
    public int checkActivation(String activationUrl) {
        int result = -1;
        byte[] responseBuffer = new byte[8];
        try {
            GameCanvas3.connection = (HttpConnection) Connector.open(activationUrl, 1, true);
            GameCanvas3.connection.setRequestMethod("GET");
            int httpResponse = GameCanvas3.connection.getResponseCode();
            GameCanvas3.inputStream = GameCanvas3.connection.openInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            int bytesRead;
            while ((bytesRead = GameCanvas3.inputStream.read(responseBuffer)) != -1) {
                bos.write(responseBuffer, 0, bytesRead);
            }
            if (httpResponse < 200 || httpResponse >= 300) {
                return -1;
            }
            String responseStr = bos.toString();
            if (responseStr.startsWith("APDATA")) {
                responseStr = responseStr.trim().substring(6);
            } else {
                responseStr = responseStr.trim();
            }
            if (responseStr.startsWith("0")) {
                result = 0;
            } else if (responseStr.startsWith("1")) {
                result = 1;
            } else {
                result = 9;
            }
        } catch (Exception ignored) {
        } finally {
            try {
                GameCanvas3.inputStream.close();
            } catch (Throwable t) {
            }
            try {
                GameCanvas3.connection.close();
            } catch (Throwable t) {
            }
        }
        if (result == 1) {
            try {
                // big-endian encoding of the current time
                int shift = 56;
                int index = 0;
                while (shift >= 0) {
                    responseBuffer[index] = (byte) (((GameCanvas3.currentTime >> shift) & 255L));
                    shift -= 8;
                    index++;
                }
                GameCanvas3.recordStore2 = CalraRel.openRecordStore("L", true, "k");
                GameCanvas3.recordStore2.setRecord(1, responseBuffer, 0, 8);
                GameCanvas3.recordStore2.closeRecordStore();
            } catch (Throwable t) {
            }
        }
        System.gc();
        return result;
    }

    private boolean isTrialExpired() {
        boolean expired = false;
        byte[] timestampBuffer = new byte[8];
        // 28 days in milliseconds
        long trialDuration = 2419200000L;
        try {
            GameCanvas3.recordStore2 = CalraRel.openRecordStore("L", true, "k");
            if (GameCanvas3.recordStore2.getNumRecords() == 0) {
                for (int i = 0; i < 8; i++) {
                    timestampBuffer[i] = 0;
                }
                GameCanvas3.recordStore2.addRecord(timestampBuffer, 0, 8);
            } else {
                GameCanvas3.recordStore2.getRecord(1, timestampBuffer, 0);
            }
            GameCanvas3.recordStore2.closeRecordStore();
        } catch (Exception ignored) {
        }
        for (int i = 0; i < 8; i++) {
            GameCanvas3.startTime |= ((long) (timestampBuffer[i] & 255)) << (7 - i) * 8;
        }
        GameCanvas3.currentTime = System.currentTimeMillis();
        // expired once the period has passed or the clock was set back before the stored time
        if (GameCanvas3.startTime + trialDuration < GameCanvas3.currentTime || GameCanvas3.currentTime < GameCanvas3.startTime) {
            expired = true;
        }
        return expired;
    }

    private void loadState() {
        try {
            this.recordStore = CalraRel.openRecordStore("S", true, "k");
            if (this.recordStore.getNumRecords() == 0) {
                this.maxLevelBuf[0] = 0;
                this.recordStore.addRecord(this.maxLevelBuf, 0, 1);
            } else {
                this.recordStore.getRecord(1, this.maxLevelBuf, 0);
            }
            this.recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private void saveState() {
        try {
            this.recordStore = CalraRel.openRecordStore("S", true, "k");
            this.recordStore.setRecord(1, this.maxLevelBuf, 0, 1);
            this.recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
    }

    private void drawScreen() {
        int row, col;
        if (this.frameCounter % 2 != 0) {
            this.screenBuffer.setColor(16777215);
            this.screenBuffer.fillRectScaled(0, 16, 120, 104);
            PieceBoard.drawWrappedRegion(0, 16, 120, 104, 0, 16);
        } else {
            // full redraw of the visible tiles; bit 0x80 of a cell marks a blank (black) cell
            if (this.frameTick == 1) {
                this.cachedScrollX = this.scrollX;
                this.cachedScrollY = this.scrollY;
                for (row = 0; row < 14; row++) {
                    for (col = 0; col < 16; col++) {
                        int idx = ((col + this.scrollX / 8) + ((row + this.scrollY / 8) * this.mapWidth)) * 2;
                        if ((this.tileData[idx] & 128) == 0) {
                            if ((this.tileData[idx] & 64) == 0) {
                                PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[idx + 1] & 255), (short) ((col + this.scrollX / 8) % 16), (short) (((row + this.scrollY / 8) % 14) + 2));
                            } else {
                                PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[idx + 1] & 255), (short) ((col + this.scrollX / 8) % 16), (short) (((row + this.scrollY / 8) % 14) + 2));
                            }
                        } else {
                            this.screenBuffer.setColor(0);
                            this.screenBuffer.fillRectScaled(((col + this.scrollX / 8) % 16) * 8, (((row + this.scrollY / 8) % 14) + 2) * 8, 8, 8);
                        }
                    }
                }
                this.frameTick = 2;
                if (bossTimer > 0) {
                    this.loadLevelTiles(bossTimer - 1);
                }
            }
            int tileRow;
            // horizontal scroll: draw the newly exposed tile column
            if (this.scrollX != this.cameraX) {
                if (this.scrollX / 8 != this.cameraX / 8) {
                    if (this.flagA == 0) {
                        col = this.scrollX / 8 + 15;
                        for (row = this.scrollY / 8; row < this.scrollY / 8 + 14; row++) {
                            if (this.scrollX / 8 % 16 == 0) {
                                if ((this.tileData[(col + row * this.mapWidth) * 2] & 128) == 0) {
                                    if ((this.tileData[(col + row * this.mapWidth) * 2] & 64) == 0) {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) 15, (short) (row % 14 + 2));
                                    } else {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) 15, (short) (row % 14 + 2));
                                    }
                                } else {
                                    this.screenBuffer.setColor(0);
                                    this.screenBuffer.fillRectScaled(120, (row % 14 + 2) * 8, 8, 8);
                                }
                            } else if ((this.tileData[(col + row * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(col + row * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8 - 1), (short) (row % 14 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + row * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8 - 1), (short) (row % 14 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled((this.scrollX % 128 / 8 - 1) * 8, (row % 14 + 2) * 8, 8, 8);
                            }
                        }
                    } else {
                        col = this.scrollX / 8;
                        for (tileRow = this.scrollY / 8; tileRow < this.scrollY / 8 + 14; tileRow++) {
                            if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8), (short) (tileRow % 14 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (this.scrollX % 128 / 8), (short) (tileRow % 14 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled(this.scrollX % 128 / 8 * 8, (tileRow % 14 + 2) * 8, 8, 8);
                            }
                        }
                    }
                }
                this.cameraX = this.scrollX;
            }
            // vertical scroll: draw the newly exposed tile row
            if (this.scrollY != this.cameraY) {
                if (this.scrollY / 8 != this.cameraY / 8) {
                    if (this.flagB == 0) {
                        col = this.scrollY / 8 + 13;
                        for (tileRow = this.scrollX / 8; tileRow < this.scrollX / 8 + 16; tileRow++) {
                            if (this.scrollY / 8 % 14 == 0) {
                                if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 128) == 0) {
                                    if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 64) == 0) {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) 15);
                                    } else {
                                        PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) 15);
                                    }
                                } else {
                                    this.screenBuffer.setColor(0);
                                    this.screenBuffer.fillRectScaled(tileRow % 16 * 8, 120, 8, 8);
                                }
                            } else if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(tileRow + col * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) (this.scrollY % 112 / 8 - 1 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(tileRow + col * this.mapWidth) * 2 + 1] & 255), (short) (tileRow % 16), (short) (this.scrollY % 112 / 8 - 1 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled(tileRow % 16 * 8, (this.scrollY % 112 / 8 - 1 + 2) * 8, 8, 8);
                            }
                        }
                    } else {
                        tileRow = this.scrollY / 8;
                        for (col = this.scrollX / 8; col < this.scrollX / 8 + 16; col++) {
                            if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 128) == 0) {
                                if ((this.tileData[(col + tileRow * this.mapWidth) * 2] & 64) == 0) {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, false, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (col % 16), (short) (this.scrollY % 112 / 8 + 2));
                                } else {
                                    PieceBoard.drawPiece(PieceBoard.packCell(0, false, 0, false, true, this.tileData[(col + tileRow * this.mapWidth) * 2 + 1] & 255), (short) (col % 16), (short) (this.scrollY % 112 / 8 + 2));
                                }
                            } else {
                                this.screenBuffer.setColor(0);
                                this.screenBuffer.fillRectScaled(col % 16 * 8, (this.scrollY % 112 / 8 + 2) * 8, 8, 8);
                            }
                        }
                    }
                }
                this.cameraY = this.scrollY;
            }
            // copy the wrapped-around back buffer to the screen in up to four pieces
            if (this.scrollX % 128 <= 8) {
                if (this.scrollY % 112 <= 8) {
                    PieceBoard.drawWrappedRegion(this.scrollX % 128, 16 + this.scrollY % 112, 120, 104, 0, 16);
                } else {
                    PieceBoard.drawWrappedRegion(this.scrollX % 128, 16 + this.scrollY % 112, 120, 112 - this.scrollY % 112, 0, 16);
                    PieceBoard.drawWrappedRegion(this.scrollX % 128, 16, 120, 104 - (112 - this.scrollY % 112), 0, 128 - this.scrollY % 112);
                }
            } else if (this.scrollY % 112 <= 8) {
                PieceBoard.drawWrappedRegion(this.scrollX % 128, 16 + this.scrollY % 112, 128 - this.scrollX % 128, 104, 0, 16);
                PieceBoard.drawWrappedRegion(0, 16 + this.scrollY % 112, 120 - (128 - this.scrollX % 128), 104, 128 - this.scrollX % 128, 16);
            } else {
                PieceBoard.drawWrappedRegion(this.scrollX % 128, 16 + this.scrollY % 112, 128 - this.scrollX % 128, 112 - this.scrollY % 112, 0, 16);
                PieceBoard.drawWrappedRegion(this.scrollX % 128, 16, 128 - this.scrollX % 128, 104 - (112 - this.scrollY % 112), 0, 128 - this.scrollY % 112);
                PieceBoard.drawWrappedRegion(0, 16 + this.scrollY % 112, 120 - (128 - this.scrollX % 128), 112 - this.scrollY % 112, 128 - this.scrollX % 128, 16);
                PieceBoard.drawWrappedRegion(0, 16, 120 - (128 - this.scrollX % 128), 104 - (112 - this.scrollY % 112), 128 - this.scrollX % 128, 128 - this.scrollY % 112);
            }
            this.drawEntities();
        }
        // status bar: digits are taken from the glyph strip at y = 128
        if (this.lockCount == 0) {
            PieceBoard.drawWrappedRegion(104, 0, 16, 16, 104, 0);
            PieceBoard.drawWrappedRegion(0, 128, 8, 8, 72, 0);
            PieceBoard.drawWrappedRegion(this.delay / 20 / 100 * 8 + 32, 128, 8, 8, 80, 0);
            PieceBoard.drawWrappedRegion(this.delay / 20 % 100 / 10 * 8 + 32, 128, 8, 8, 88, 0);
            PieceBoard.drawWrappedRegion(this.delay / 20 % 10 * 8 + 32, 128, 8, 8, 96, 0);
            if (this.bossHealth <= 0) {
                PieceBoard.drawWrappedRegion(24, 128, 8, 8, 0, 0);
                PieceBoard.drawWrappedRegion(64, 0, 8, 8, 8, 0);
                PieceBoard.drawWrappedRegion(this.score % 1000000 / 100000 * 8 + 32, 128, 8, 8, 16, 0);
                PieceBoard.drawWrappedRegion(this.score % 100000 / 10000 * 8 + 32, 128, 8, 8, 24, 0);
                PieceBoard.drawWrappedRegion(this.score % 10000 / 1000 * 8 + 32, 128, 8, 8, 32, 0);
                PieceBoard.drawWrappedRegion(this.score % 1000 / 100 * 8 + 32, 128, 8, 8, 40, 0);
                PieceBoard.drawWrappedRegion(this.score % 100 / 10 * 8 + 32, 128, 8, 8, 48, 0);
                PieceBoard.drawWrappedRegion(this.score % 10 * 8 + 32, 128, 8, 8, 56, 0);
                this.screenBuffer.setColor(0);
                this.screenBuffer.fillRectScaled(64, 0, 8, 8);
                PieceBoard.drawWrappedRegion(64, 0, 8, 8, 64, 0);
            } else {
                PieceBoard.drawWrappedRegion(8, 128, 8, 8, 0, 0);
                this.screenBuffer.setColor(0);
                this.screenBuffer.fillRectScaled(8, 0, 64, 8);
                this.screenBuffer.setColor(16744448);
                this.screenBuffer.fillRectScaled(8, 1, this.bossHealth * 4, 6);
                PieceBoard.drawWrappedRegion(8, 0, 64, 8, 8, 0);
            }
            PieceBoard.drawWrappedRegion(80, 8, 8, 8, 80, 8);
            PieceBoard.drawWrappedRegion(this.coins % 100 / 10 * 8 + 32, 128, 8, 8, 88, 8);
            PieceBoard.drawWrappedRegion(this.coins % 10 * 8 + 32, 128, 8, 8, 96, 8);
            PieceBoard.drawWrappedRegion(16, 128, 8, 8, 0, 8);
            this.screenBuffer.setColor(0);
            this.screenBuffer.fillRectScaled(8, 8, 64, 8);
            this.screenBuffer.setColor(16711680);
            this.screenBuffer.fillRectScaled(8, 9, this.energy * 4, 6);
            PieceBoard.drawWrappedRegion(8, 8, 72, 8, 8, 8);
            this.screenBuffer.setColor(0);
        }
        this.syncFrame();
    }

    private void drawProgress(int progress) {
        this.screenBuffer.setColor(0);
        this.screenBuffer.fillRectScaled(0, 0, 120, 120);
        this.screenBuffer.setColor(16777215);
        Font currentFont = this.screenBuffer.getFont();
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][0], 12);
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][1], 24);
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][2], 36);
        TextResources.drawCenteredText(this.screenBuffer, currentFont, this.getWidth(), this.strings[this.languageIndex][7], 60);
        this.screenBuffer.drawRectScaled(20, 80, 80, 8);
        this.screenBuffer.setColor(16711680);
        this.screenBuffer.fillRectScaled(22, 82, progress, 5);
        PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
        this.scrollView(this.offsetX, this.offsetY);
    }

    private void runMenu() {
        int menuIndex = 0;
        TextResources.setSoftKey(this, 1, this.confirmLabel);
        int animCounter = 0;
        for (; ; ) {
            this.screenBuffer.setColor(0);
            this.screenBuffer.fillRectScaled(0, 0, 120, 120);
            // pulsing highlight behind the selected entry
            if (animCounter % 32 < 16) {
                this.screenBuffer.setColor(255 + (animCounter % 32) * 4096);
            } else {
                this.screenBuffer.setColor(255 + (31 - animCounter % 32) * 4096);
            }
            this.screenBuffer.fillRectScaled(32, 24 + menuIndex * 12, 55, 12);
            this.screenBuffer.setColor(16777215);
            Font currentFont = this.screenBuffer.getFont();
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[0], 24);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[1], 36);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[2], 48);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[3], 60);
            TextResources.drawCenteredText(this.screenBuffer, currentFont, 176, languageNames[4], 72);
            this.languageIndex = menuIndex;
            if (this.keyStates[16] || this.keyStates[5]) {
                this.keyStates[16] = false;
                this.keyStates[5] = false;
                if (menuIndex == 2) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 3) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 1) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 4) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
                if (menuIndex == 0) {
                    TextResources.setSoftKey(this, 2, "");
                    break;
                }
            }
            if (this.keyStates[12] || this.keyStates[2]) {
                this.keyStates[12] = false;
                this.keyStates[2] = false;
                if (menuIndex > 0) {
                    menuIndex--;
                    this.confirmLabel = this.strings[menuIndex][72];
                    TextResources.setSoftKey(this, 1, this.confirmLabel);
                }
            }
            if (this.keyStates[13] || this.keyStates[8]) {
                this.keyStates[13] = false;
                this.keyStates[8] = false;
                if (menuIndex < 4) {
                    menuIndex++;
                    this.confirmLabel = this.strings[menuIndex][72];
                    TextResources.setSoftKey(this, 1, this.confirmLabel);
                }
            }
            PieceBoard.drawWrappedRegion(0, 0, 120, 120, 0, 0);
            this.syncFrame();
            if (animCounter > 2147483646) {
                animCounter = 0;
            }
            animCounter++;
        }
    }

    private void scrollView(int posX, int posY) {
        this.markDirty(posX, posY);
    }

    /**
     * Holds per-language UI text, the language names and the music resource paths as static state, set
     * up by staticClinitSuperClone and reset by staticSuperCleaningRoutine; because everything is
     * static, every instance shares one copy.
     * Sets up all tables and must run before any of them is read; until then languageNames,
     * strings and musicFiles are null. Running it again rebuilds the arrays and sets the language
     * back to the first entry.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("k");
        languageIndex = 0;
        languageNames = new String[] { "English", "Français", "Italiano", "Español", "Deutsch" };
        strings = new String[][] {
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "End with Select Key", "Whip", "Alt", "Change", "Starting Up", "Castlevania Part 1", "SCORE ", "To be continued", "STAGE-", "GAME OVER", "HIT ANY KEY", "GAME START", "MODE [ORIGINAL]", "MODE [ALTERNATE]", "DIFFICULTY [NORMAL]", "DIFFICULTY [EASY]", "STAGE SELECT [0", "STAGE SELECT [", "INSTRUCTIONS", "ORIGINAL mode", "ALTERNATE mode", "Regular Difficulty", "Easier than Normal", "Select Level", "Playing Methods", "Whip Attack", "[Whip] Alt weapon", "Weapon Change", "[Alt] Weapon", "Jump", "Move <- or ->", "    or        the Steps", "Kneel", "Pause + Options", "ORIGINAL         ALTERNATE", "Change Weapon", "",
                "Key R", "Key L", "[Alt] Weapon", "Exit", "Back", "End", "Next", "OBJECTIVE", "Objective of the game", "Guide Simon, the", "vampire hunter,", "through the haunted", "castle\u00a0where vampires", "await.", "Defeat opponents with", "whips and other", "weapons and", "eventually defeat", "Dracula himself.", "Counter beside", "Heart icon", "indicates", "number of", "missiles left.", "This is the first", "installment of three", "in the Castlevania", "game for mobile.", "Clear !", "Play", "Mute", "Sound", "Select",
                "*...resume game", "Part 1", "*,L", "Sound ON/OFF", "Nav.Keys" },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Touche sélect. term.", "Fouet", "Substit.", "Changer", "Démarrage", "Castlevania Partie 1", "SCORE ", "À suivre", "NIVEAU-", "PARTIE TERMINÉE", "APP. SUR TOUCHE", "COMMENCER", "MODE [ORIGINAL]", "MODE [ARME 2]", "DIFFICULTÉ [NORM.]", "DIFFICULTÉ [FACILE]", "CHOIS. UN NIVEAU [", "CHOIS. UN NIVEAU [",
                "INSTRUCTIONS", "App. pour ARME 2", "App. pour ORIGINAL", "Difficulté Normale", "Difficulté Facile", "Choisir un niveau", "Méthodes de jeu", "Att. avec fouet",
                "(Fouet) substit. arme", "Changer arme", "[Substit.] Fouet", "Sauter", "Dépl. G./D.", "Haut/Bas", "S'agenouiller", "Pause + Options", "ORIG.         ARME SUBSTIT.", "[Ch.] Ch. arme", "", "T. Dr", "T. G", "[Substit.] Fouet", "Sortir", "Retour", "Fin", "Suivant", "OBJECTIF", "But du jeu", "Guide Simon, le", "chasseur de vampires,", "à traverser le", "château hanté.",
                "Gagne les ennemis à", "l'aide de fouets et", "d'autres armes pour", "enfin affronter", "Dracula en personne.",
                "  ", "Le compteur à côté", "du coeur indique le", "nombre d'armes", "restantes.",
                "Ceci est le", "premier des", "trois jeux de", "Castlevania pour",
                "téléphone portable.",
                "terminé !", "Jouer", "Muet", "Son", "Choisir", "*...reprendre", "Partie 1", "*,TG", "Son : OUI/NON", "T. nav." },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Fine: tasto selez.", "Frusta", "Secondaria", "Cambia", "Caricamento", "Castlevania Parte 1", "PUNTEGGIO ", "Continua...", "LIVELLO-", "FINE PARTITA", "PREMI UN TASTO", "INIZIO PARTITA", "MODAL. [ORIGINALE]", "MODALITÀ [ARMA 2]", "DIFFICOL. [NORM.]", "DIFFICOLTÀ [FACILE]", "SELEZ. LIV. [", "SELEZ. LIV. [",
                "ISTRUZIONI", "Premi per ARMA 2", "Premi per ORIGINALE", "Difficoltà Regolare", "Piú facile di Normale", "Seleziona livello", "Metodi di gioco",
                "Att. con frusta", "(Frusta) Arma 2", "Cambio arma", "Frusta [second.]", "Salta", "Muovi a sx o dx", "Su o giù", "In ginocchio", "Pausa + Opzioni",
                "ORIG.               ARMA SEC.", "Camb. Arma", "", "T. dx", "T. sx", "Frusta [second.]", "Esci", "Indietro", "Fine", "Avanti", "OBIETTIVO", "Obiettivo del gioco", "Guida Simon, il", "cacciatore di", "vampiri, nei meandri", "del castello dove lo",
                "aspettano i vampiri.", "Sconfiggi i tuoi", "avversari con fruste", "e altre armi e alla", "fine sconfiggi anche",
                "Dracula.", "L'indicatore accanto", "all'icona a cuore", "indica il numero di", "colpi rimasti.", "Questo è il primo di", "tre giochi per", "telefonino di",
                "Castlevania.",
                "  ",
                "superato!", "Gioca", "Silenzio", "Audio", "Seleziona", "*...riprendi partita", "Parte 1", "*,T.sx", "Audio SÌ/NO", "T. nav." },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Acabar: tecla sel.",
                "Látigo", "2ª arma", "Cambiar", "Cargando", "¡Castlevania parte 1",
                "PUNTOS: ", "Continuará", "FASE-",
                "FIN DEL JUEGO", "PULSA UNA TECLA", "EMPEZAR", "MODO [ORIGINAL]",
                "MODO [ARMA 2]", "DIF. [NORMAL]", "DIFICULTAD [FÁCIL]",
                "ELEGIR FASE [", "ELEGIR FASE [",
                "INSTRUCCIONES", "Pulsa para ARMA 2", "Pulsa para ORIGINAL",
                "Dificultad normal", "Más fácil que normal", "Elige nivel",
                "Métodos de juego", "Atacar con látigo", "(Látigo) Arma 2",
                "Cambiar arma", "[2º] látigo", "Saltar", "Izda. o dcha.",
                "Subir o bajar", "Agacharse", "Pausa + Opciones", "ORIGINAL            2ª ARMA",
                "[Cambiar] Arma", "", "T. D", "T. I", "[2º] látigo",
                "Salir", "Atrás", "Abandonar", "Siguiente", "OBJETIVO",
                "Objetivo del juego", "En el juego controlas", "a Simon, el",
                "cazavampiros, dentro", "de un castillo", "encantado lleno de",
                "ellos. Derrota a los", "enemigos con látigos", "y otras armas para",
                "enfrentarte a", "Drácula en la", "batalla final.",
                "El número al lado del", "corazón indica las", "armas que quedan.",
                "Esta es la primera", "parte de Castlevania,", "título compuesto",
                "por tres juegos.", "  ", "superada!", "Jugar", "Sonido no", "Sonido sí",
                "Elegir", "*...continuar", "parte 1", "*,T.I", "Sonido SÍ/NO",
                "T. Sel." },
            { "Castlevania", "©1986 2004 KONAMI", "©2004 Konami Online", "Auswahltaste: Ende",
                "Peitschen", "Benutzen", "Wechseln", "Lade ...", "Castlevania Teil 1",
                "PUNKTE ", "Fortsetzung folgt",
                "STUFE: ", "SPIELENDE", "BEL. TASTE DR.", "SPIELEN", "MODUS [ORIGINAL]",
                "MODUS [ALTERNAT.]", "SCHWIERIGK. [NOR.]", "SCHWIERIGK. [LEICHT]",
                "STUFENAUSWAHL [", "STUFENAUSWAHL [",
                "STEUERUNG", "MODUS Auswählen", "MODUS Auswählen",
                "SCHWIERIGK. ausw.", "SCHWIERIGK. ausw.", "STUFE Auswählen", "Spielmethoden",
                "Peitschen", "(Peitsche) Waffe 2", "Waffenwech.", "Waffe 2", "Springen",
                "Links und Rechts", "Auf und Ab", "Knien", "Pause + Optionen",
                "ORIGIN.         ALTERNAT.",
                "Waffe wechseln", "", "R", "L",
                "Waffe benutzen", "Beenden", "Zurück", "Ende", "Weiter", "ZIEL",
                "Ziel des Spiels", "Steuere den", "Vampirjäger Simon", "durch das", "Spukschloss",
                "voller Vampire.", "Verwende Peitschen",
                "und andere Waffen,", "um alle Gegner und", "schließlich Dracula",
                "selbst zu besiegen.", "Der Zähler neben", "dem Herzsymbol zeigt",
                "die Zahl der übrigen", "Geschosse an.", "Dies ist das erste", "von drei",
                "Castlevania-Spielen", "fürs Handy.",
                "  ",
                "geschafft!", "Spielen",
                "Ton Aus",
                "Ton An",
                "Wählen",
                "*...weiterspielen",
                "Teil 1",
                "*,L",
                "Ton An/Aus",
                "Navigat.",
                "Waffe 2" }
        };
        musicFiles = new String[] { "/gameover.mid", "/boss.mid", "/clear.mid", "/death.mid", "/stage1.mid", "/stage2.mid" };
    }

    public static void staticSuperCleaningRoutine() {
        languageIndex = 0;
        recordStore2 = null;
        connection = null;
        inputStream = null;
        startTime = 0L;
        currentTime = 0L;
        message = null;
    }
}
