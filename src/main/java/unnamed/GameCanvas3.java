package unnamed;
import java.io.InputStream;
import java.util.Random;
import java.util.Timer;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.media.MediaException;
import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

// Main game canvas: game state, localized text tables, key state and the game loop.
class GameCanvas3 extends PieceBoard implements Runnable, CommandListener {

  static {
    CalraRel.classLoaded("k");
  }

  int frameNum;
  boolean shuttingDown;
  int frames;
  Test6 midlet;
  RecordStore recordStore = null;

  // soft key and menu labels in the current language
  public String altLeftLabel = strings[languageIndex][6];
  public String altLabel = strings[languageIndex][5];
  public String labelContinue = strings[languageIndex][4];
  public String customLabel = null;
  public String navKeysLabel = strings[languageIndex][69];
  public String exitLabel = strings[languageIndex][43];
  public String cancelLabel = strings[languageIndex][44];
  public String commonLabel = strings[languageIndex][45];
  public String pauseLabel = strings[languageIndex][46];
  public String optionLabelA = strings[languageIndex][70];
  public String exitLabel2 = strings[languageIndex][71];
  public String confirmLabel = strings[languageIndex][72];

  private int actionCount;
  private int lastStage = -1;
  private int cursorPos = 0;
  private int[] keyHistory = new int[16];
  private int lastDir = -1;
  private int keyCount = 0;
  private int[] pressTimes = new int[16];
  private int pressCount = 0;

  private byte[] spriteData2 = new byte[2240];
  private byte[] imageData = new byte[3392];
  private byte[] objectCounts = new byte[5];
  private int bonusTimer;
  private int delay;
  private int playerScreenX;
  private int playerScreenY;
  private int frameCounter3;
  private int platformIndex;
  private int[] enemyX2 = new int[20];
  private int[] enemyY2 = new int[20];
  private int[] enemyState = new int[20];
  private boolean[] enemyAlive = new boolean[10];
  private int[] enemyFrame2 = new int[10];
  private int[] enemyA = new int[10];
  private int[] enemyB = new int[10];
  private int[] itemType = new int[10];
  private int[] candleX = new int[10];
  private int[] candleY = new int[10];
  private int[] candleType = new int[10];
  private int[] enemyX = new int[10];
  private int[] enemyY = new int[10];
  private byte[] enemyType = new byte[10];
  private byte[] enemyFlags = new byte[10];
  private byte[] effectType = new byte[10];
  private byte[] effectTimer = new byte[10];
  private byte[] effectFrame = new byte[10];
  private byte[] hitFlash = new byte[10];
  private byte[] hitFlag = new byte[10];
  private int[] enemyVelY = new int[10];
  private byte[] enemyFrame = new byte[10];
  private byte[] enemyHitDelay = new byte[10];
  private byte[] enemyHealth = new byte[10];
  private int[] bulletX = new int[60];
  private int[] bulletY = new int[60];
  private byte[] bulletType = new byte[60];
  private byte[] bulletFlags = new byte[60];
  private byte[] bulletFrame = new byte[60];
  private byte[] bulletAnim = new byte[60];
  private byte[] bulletTarget = new byte[60];
  private byte[] bulletTimer = new byte[60];
  private byte[] bulletPhase = new byte[60];
  private int[] bulletValue = new int[60];
  private byte[] bulletCounter = new byte[60];
  private byte[] bulletKind = new byte[60];
  private byte[] itemDelay = new byte[60];
  private int[] bossState = new int[12];
  private byte[] activeFlags = new byte[10];
  private int[] effectX2 = new int[10];
  private int[] effectY2 = new int[10];
  private int screenWidth;
  private int screenHeight;
  private int offsetX;
  private int offsetY;
  private int scrollX;
  private int scrollY;
  private int cameraX;
  private int cameraY;
  private int cachedScrollX;
  private int cachedScrollY;
  private int mapWidth;
  private int mapHeight;
  private byte[] tileData = new byte[4500];
  private byte[] soundBuffer = new byte[2048];
  private int animFrame2 = 0;
  private int animTick = 0;
  private int frameTick = 0;
  private int fadeLevel2 = 0;
  private int flagA = 0;
  private int flagB = 0;
  private int phaseCounter = 0;
  private int phaseTimer = 0;
  private boolean quit;
  private boolean[] keyStates = new boolean[19];
  private boolean menuOpen = false;
  private int elapsed;
  private int jumpMomentum;
  private boolean dying;
  private boolean bossActive;
  private boolean falling;
  private boolean attacking;
  private boolean attackSpecial;
  private boolean exitOpen;
  private boolean landed;
  private int frameCounter = 0;
  private int areaLeft;
  private int areaTop;
  private int areaRight;
  private int areaBottom;
  private int frameCounter2;
  private int deathPhase;
  private int bombTimer;
  private int bounceTimer;
  private int energy;
  private int bossHealth;
  private int bonusLives;
  private int coins;
  private int bossTimer;
  private int levelType;
  private int activeCount;
  private int pickupCount;
  private int difficulty;
  private int stageNumber;
  private int stageTimer;
  private int stageFlag;
  private int[] effectTypes = new int[3];
  private int[] itemFlag = new int[3];
  private int[] shotSpeed = new int[3];
  private int[] effectFlags = new int[3];
  private int[] effectX = new int[3];
  private int[] effectY = new int[3];
  private int bonusCount;
  private int bonusDelay;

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

  private int[] spawnTable = {458, 0, 1096, 0, 72, 0, 392, 80, 504, 392, 0, 0, 80, 0, 24, 320, 56, 0, 20, 48, 568, 0, 0, 456};

  private int[] enemyTable = {112, 0, 48, 0, 120, 0, 24, 32, 48, 120, 0, 0, 32, 0, 64, 128, 24, 0, 112, 176, 24, 0, 0, 120};

  private ExpiryTask expiry = new ExpiryTask();
  private Random random = new Random();
  private boolean[] buttonHeld = new boolean[4];
  private boolean running = true;
  private int lastTick;
  private boolean dead = false;
  private ScaledGraphics screenBuffer = null;

  byte[] bankA = new byte[1032];
  byte[] bankB = new byte[532];
  byte[] bankC = new byte[475];
  byte[] bankD = new byte[258];
  byte[] bankE = new byte[461];
  byte[] bankF = new byte[169];
  byte[] bankG = new byte[181];
  byte[] bankH = new byte[287];
  byte[] bankI = new byte[811];

  int[] bankOffsets = {
      253, 1003, 1914, 2510, 3035, 3701, 4015, 4523, 5028, 5869, 6704,
      7557, 7633, 7905, 8181, 8389, 8589,
      8745, 8985, 9177, 9433, 9677, 9849};

  byte[] tmpLength = new byte[1];

  private int lockCount = 0;
  private boolean firstLoad = false;
  /**
   * Play area is 120x120, while the game canvas passed to the superclass is 224x228. The clear
   * fill in resetView covers 128x128, so it also wipes the margin around the 120x120 viewport.
   */
  private Image spriteMap;
  private Image backImage;
  private boolean paused = false;

  /**
   * Selects the row of strings. It must stay between 0 and 4, the number of rows.
   */
  private static int languageIndex = 0;

  private static String[] languageNames = {
      "English", "Fran\u00e7ais", "Italiano", "Espa\u00f1ol", "Deutsch"
  };

  /**
   * One row per entry in languageNames, in the same order. Code indexes rows with languageIndex
   * and columns with fixed positions such as 4, 43 or 72, so every row must keep the same entry
   * order. The last row has one entry more than the others. Any new entry must be appended at the
   * same position in every row, or the fixed indices will point at the wrong text.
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
  /**
   * There is no Japanese row in strings. Using this value as languageIndex would throw
   * ArrayIndexOutOfBoundsException.
   */
  private static final int SYS_LANG_JP = 5;

  /**
   * Order matters: SoundPlayer2 receives this array, so a track is presumably chosen by its
   * position. Reordering the entries would change which track plays.
   */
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

  private byte[] keyMap = {0, 1, 12, 13, 29, 30, 37, 38, 2, 3, 14, 15, 31, 32, 39, 40, 4, 5, 16, 17, 33, 34, 41, 42, 6, 7,
      19, 20, 9, 22, 10, 11, 23, 24, 56, 61, 54, 55, 63, 45, 46, 52, 53, 62, 69};

  private byte[] keyMapExtra = {59, 60, 65, 66, 67, 68};

  private byte[] keyMapAlt = {47, 57, 64, 44, 48, 58, 49, 49, 50, 51, 18, 35, 43, 8, 21, 36, 26, 26, 27, 28};

  private byte[] pageOrderD = {17, 27, 40, 28, 41, 0, 1, 14, 2, 15, 3, 16};
  private byte[] pageOrderE = {4, 5, 80, 81, 35, 36, 48, 49, 18, 82, 83, 0, 62, 63, 76, 77};

  private byte[] tileMapC = {54, 55, 68, 69, 4, 5, 80, 81, 35, 36, 48, 49, 56, 57, 70, 71, 62, 63, 76, 77, 33, 34, 46, 47,
      60, 61, 74, 75, 29, 30, 42, 43, 6, 7, 19, 20, 31, 32, 44, 45, 58, 59, 72, 73, 8, 9, 21, 22, 10, 23, 0, 0,
      52, 53, 66, 67, 37, 38, 50, 51, 11, 24, 0, 0, 64, 65, 78, 79, 12, 13, 0, 0, 25, 26, 39, 0, 98, 99, 100, 101};

  private static RecordStore recordStore2;

  private static HttpConnection connection;

  private static InputStream inputStream;

  private static long startTime;

  private static long currentTime;

  public static String message;

  public GameCanvas3(Test6 midlet) {
    // The superclass is built before any line below runs. The field initializers, such as the
    // labels, run after it returns and before this body starts.
    super(224, 228);
    soundPlayer = new SoundPlayer2(musicFiles);
    this.midlet = midlet;
    setCommandListener(this);
    // Screen size is read once here. The offsets below are not recomputed if the canvas size
    // changes later.
    screenWidth = getWidth();
    screenHeight = getHeight();
    // center the 120x120 play area on the screen
    offsetX = (screenWidth - 120) / 2;
    offsetY = (screenHeight - 120) / 2;
    // This must stay last. The game thread and timer start here and may read fields, so everything
    // above must already be set.
    startThreads();
  }

  public void showNotify() {
    try {
      soundPlayer.resume();
    } catch (MediaException e) {
      e.printStackTrace();
    }
  }

  public void hideNotify() {
    try {
      soundPlayer.pause();
    } catch (MediaException e) {
      e.printStackTrace();
    }
    // Keys pressed while hidden would never get a release event, so they are cleared here.
    // Otherwise the game would act as if they were still held on return.
    resetKeys();
  }

  public void resetKeys() {
    for (int i = 0; i < keyStates.length; i++) {
      keyStates[i] = false;
    }
  }

  /**
   * quit is set to false before the thread starts, so the loop does not see a quit left over from
   * stopLoop.
   */
  private void startThreads() {
    quit = false;
    new Thread(this).start();
    // ExpiryTask runs about every 67 ms, roughly 15 times a second, after a first delay of 67 ms.
    // A TimerTask instance can be scheduled only once, so calling startThreads a second time with
    // the same expiry throws IllegalStateException.
    new Timer().schedule(expiry, 67L, 67L);
  }

  /**
   * This only sets the flag. The loop thread ends once it next checks quit, not immediately.
   */
  private void stopLoop() {
    quit = true;
  }

  public void resetView() {
    frameTick = 0;
    // Nothing is drawn until screenBuffer exists. Before that, only frameTick is reset.
    if (screenBuffer != null) {
      screenBuffer.setColor(0);
      screenBuffer.fillRect(0, 0, 128, 128);
      PieceBoard.setViewport(0, 0, 120, 120, 0, 0);
      scrollView(offsetX, offsetY);
    }
  }

  public void releaseKeys() {
    // Unlike resetKeys, this also sets initStep to 1.
    initStep = 1;
    for (int i = 0; i < keyStates.length; i++) {
      keyStates[i] = false;
    }
  }
}
