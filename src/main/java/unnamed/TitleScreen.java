/*
 * Runs a MIDP title sequence: timed logo animations, then a one-line menu in a footer strip, plus
 * a scrolling text panel for the help and credits pages. runIntro plays the animations and then
 * polls pendingKey, which handleKeyPress sets from the key thread. It routes each key through
 * handleKeyAction into updateMenu, which draws into the off-screen bufferImage, and repaintAndWait
 * has the host paint it. paintScreen blits that buffer, except while showPanel runs, when it draws
 * the text panel laid out by layoutPanel and parseText. Picking a game row calls shutdown, which
 * ends the loop and releases images, after which handleKeyAction applies the hidden flags to
 * MazeGame.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class TitleScreen
{
    /**
     * Raw key codes that handleKeyPress remaps by literal value: -59, -60, -61 and -62 become the
     * digit codes for '2', '8', '4' and '6', and -1 and -26 become '5'.
     */
    static final int keyDown = -60;
    static final int keySelectAlt = -26;
    /**
     * Shared by every instance; the constructor derives the tile counts from it and initBuffers
     * sizes the buffer from it, so it must be set before an instance is built.
     */
    static int screenHeight;
    static final int keyLeft = -61;
    static final int keyRight = -62;
    static final int keyFire = -1;
    static final int keySoftRight = -4;
    static final int keyUp = -59;
    static int screenWidth;
    Image armImage;
    boolean armFailed;
    /**
     * While true, the intro hint blinks and updateMenu keeps redrawNeeded set, so the idle loop in
     * runIntro goes on redrawing.
     */
    static boolean animating;
    /**
     * While false, left and right in the settings menu jump over row 2.
     */
    static boolean creditsUnlocked;
    MazeGame host;
    boolean running;
    /**
     * One int[7] per laid-out row: [0] row height, [1] first and [2] last char index into
     * lineChars (both -1 for an empty row), [3] alignment, [4] pixel width, [5] flags, [6] y
     * offset in the body. Row 0 is the header line, and parseText overwrites its [0] with the
     * total body height.
     */
    int[][] lineData;

    /**
     * Per page, {first row, last row}; parseText fills only page 0.
     */
    int[][] pageBounds;
    int pageMargin;
    int panelHeight;
    int panelWidth;
    /**
     * Selected row of the current menu level; -1 at level 0 makes a select call shutdown.
     */
    int menuIndex;
    /**
     * True for the whole of showPanel: paintScreen then draws the text panel instead of the
     * buffer, and handleKeyPress also passes raw codes to handleSoftKey.
     */
    boolean transitionActive;
    /**
     * Per-frame change of wipeOffset; every animation loop in runIntro runs until drawCheckerWipe
     * or drawSlideWipe sets it to 0.
     */
    int wipeStep;
    int wipeFrame;
    int wipeWidth;
    int wipeOffset;
    /**
     * Font used by parseText to measure chars; showPanel must set it before layoutPanel runs.
     */
    FontRenderer renderer;
    static FontRenderer textRenderer;
    static Font uiFont;
    int lineHeight;
    int lineCenter;
    int lineGap;
    int rowGap;
    boolean finished;
    /**
     * Blocks handleKeyAction until runIntro has finished its animations, and again after shutdown.
     */
    boolean loading = true;
    /**
     * Guard against re-entering handleKeyAction while a dispatch is already drawing.
     */
    boolean dispatching;
    boolean hasOptions;
    int optionScroll;
    /**
     * These three are set by the hidden '#' sequences and only copied into MazeGame when the title
     * screen finishes.
     */
    boolean debugModeRequested;
    boolean noShakeRequested;
    boolean noSoundRequested;
    int pendingAction;
    /**
     * Set by '#' in handleSoftKey and consumed by the next key of the sequence.
     */
    boolean keyPrefixPending;
    /**
     * The mapped key the menu code acts on; 0 means no action, which just redraws.
     */
    int currentAction;
    // Set by the key events and polled by the panel loop, which does not sleep between polls.
    volatile int pendingKey;
    /**
     * Cleared on each press and set once runMenuLoop has acted on the key. handleKeyRelease uses
     * it to decide whether it may clear currentAction at once or must leave that to the loop.
     */
    boolean keyHandled;
    boolean restartRequested;
    /**
     * Set once a loop starts consuming pendingKey; a release before that sets stopRequested
     * instead, so the press is still acted on once before pendingKey is cleared.
     */
    boolean inputWaiting;
    boolean stopRequested;
    /**
     * Set by a fresh press; it cuts short the current wait, and afterwards the loop waits
     * pauseDelay before repeating a held key.
     */
    boolean skipDelay;
    boolean firstDraw;
    /**
     * Decoded panel text; lineData rows index into it.
     */
    char[] lineChars;
    byte lastByte;
    int panelColor;
    int textColor;
    int accentColor;
    int lineCounter;
    int initialLine;
    long lastFrameTime;
    int boxHeight;
    /**
     * First body row drawn; it starts at 1 because row 0 is the header line.
     */
    int topLine;
    int currentLine;
    /**
     * Number of rows on the page; scrolling down stops once topLine is this far past currentLine.
     */
    int lineSpan;
    int bottomLine;
    /**
     * Set by drawPanel when the last row of the page is on screen; runMenuLoop then refuses to
     * scroll further down.
     */
    boolean atEnd;
    int maxLines;
    int maxPages;
    boolean hideScrollbar;
    boolean compactHeader;
    int currentPage;
    int pageIndex;
    /**
     * Cleared by drawPanel and set by a scroll step, so runMenuLoop moves at most one row per
     * painted frame.
     */
    boolean needsRedraw;
    int scrollTrackHeight;
    /**
     * Scrollbar thumb length in pixels, kept between 2 and scrollTrackHeight.
     */
    int thumbHeight;
    boolean dirtyFlag;
    Image panelImage;
    int rowIndex;
    int contentHeight;
    int textWidth;
    int textCenterX;
    int textX;
    int contentY;
    int boxWidth;
    int imageOffsetX;
    int boxX;
    int boxY;
    /**
     * Set by prepareTitle; runIntro's loop sees it and opens the text panel.
     */
    boolean menuReady;
    /**
     * True until runIntro finishes its logo animations; while true, updateMenu and handleKeyAction
     * do nothing.
     */
    static boolean splashActive;
    private String[] menuLabels;
    int panelFooterHeight;
    int contentPadding;
    int textPaddingLeft;
    int textPaddingRight;
    int headerHeight;
    Graphics bufferGraphics;
    boolean redrawNeeded;
    Image bufferImage;
    private String[] rowText;
    /**
     * 0 main menu, 1 new-game row, 2 settings.
     */
    int menuLevel;
    int lastIndex;
    byte screenMode;
    byte mode;
    String titleText;
    /**
     * Top of the sliding logo in drawFooter; it grows until the logo rests on the footer.
     */
    int logoY;
    boolean bgLoadFailed;
    /**
     * Wait before acting on a pending key, counted in 3 ms sleeps, so 7 is about 21 ms.
     */
    long frameDelay;
    long pauseDelay;
    long normalDelay;
    int maxMenuIndex;
    static boolean creditsOpened;
    static boolean inIntro;
    int tileHeight;
    int tileColumns;
    int tileWidth;
    int tileRows;
    boolean needsSetup;
    int maxRows;
    Thread animThread;
    long lastTickTime;
    long currentTickTime;
    /**
     * Set by the hidden '2' key; the new-game row then shows "Level N" and left and right change
     * the stage.
     */
    static boolean levelMode;
    /**
     * Toggled by updateBlink; it drives the intro hint blink and shifts the arm images 2 px.
     */
    boolean blinkOn;
    long blinkTime;
    int backX;
    int footerHeight;
    int backY;
    Image backgroundImage;
    Image logoImage;
    Image footerImage;

    static {
        // Defaults for the shared state; staticClinitSuperClone assigns the same values.
        CalraRel.classLoaded("s");
        TitleScreen.splashActive = true;
        TitleScreen.creditsUnlocked = false;
        TitleScreen.animating = true;
        TitleScreen.inIntro = true;
        TitleScreen.screenWidth = 128;
        TitleScreen.screenHeight = 128;
        TitleScreen.creditsOpened = false;
        TitleScreen.levelMode = false;
    }
    
    /**
     * Every field is set before initBuffers, which needs maxRows, mode and the screen-size
     * statics. With screen 128 and tiles of 16, tileColumns and tileRows are both 128 / 16 + 1 =
     * 9, and the extra tile covers a partial edge.
     */
    public TitleScreen(final MazeGame host) {
        this.finished = false;
        this.screenMode = 1;
        this.needsSetup = true;
        this.maxRows = 100;
        this.rowText = new String[this.maxRows + 2];
        this.menuIndex = 1;
        this.menuLevel = 0;
        this.lastIndex = -1;
        this.maxMenuIndex = 6;
        this.redrawNeeded = true;
        this.menuLabels = new String[] {
                "HELP",
                "CREDITS",
                "",
                ""
            };
        this.mode = 0;
        this.firstDraw = true;
        this.menuReady = false;
        this.backX = 0;
        this.backY = 0;
        this.pendingAction = 0;
        this.debugModeRequested = false;
        this.noShakeRequested = false;
        this.noSoundRequested = false;
        this.keyPrefixPending = false;
        this.currentAction = 0;
        this.wipeOffset = 0;
        this.wipeWidth = 16;
        this.wipeStep = 1;
        this.tileHeight = 16;
        this.tileWidth = 16;
        // tileColumns counts tiles down the screen, from the height, and tileRows counts them
        // across; drawCheckerWipe uses them as its outer and inner loop counts.
        this.tileColumns = TitleScreen.screenHeight / this.tileHeight + 1;
        this.tileRows = TitleScreen.screenWidth / this.tileWidth + 1;
        this.frameDelay = 7L;
        this.pauseDelay = 70L;
        this.normalDelay = 20L;
        this.logoY = 0;
        this.running = false;
        this.bgLoadFailed = false;
        this.armFailed = false;
        this.blinkOn = false;
        this.blinkTime = 0L;
        // Starting value only; drawFooter replaces it with the font line height + 6 when it builds
        // footerImage.
        this.footerHeight = 20;
        this.hasOptions = true;
        this.optionScroll = 0;
        this.panelWidth = 206;
        this.panelHeight = 165;
        this.pageMargin = 12;
        this.dispatching = false;
        this.pendingKey = 0;
        this.inputWaiting = false;
        this.stopRequested = false;
        this.skipDelay = false;
        this.keyHandled = false;
        this.restartRequested = false;
        this.needsRedraw = true;
        this.atEnd = false;
        this.initialLine = 1;
        this.lineGap = 1;
        this.rowGap = 2;
        this.maxLines = 50;
        this.maxPages = 4;
        this.host = host;
        this.initBuffers();
        MazeGame.firstLoad = false;
    }

    /**
     * Same setup with host left null, so repaintAndWait returns at once and nothing is shown on
     * screen.
     */
    public TitleScreen() {
        this.finished = false;
        this.screenMode = 1;
        this.needsSetup = true;
        this.maxRows = 100;
        this.rowText = new String[this.maxRows + 2];
        this.menuIndex = 1;
        this.menuLevel = 0;
        this.lastIndex = -1;
        this.maxMenuIndex = 6;
        this.redrawNeeded = true;
        this.menuLabels = new String[] {
                "HELP",
                "CREDITS",
                "",
                ""
            };
        this.mode = 0;
        this.firstDraw = true;
        this.menuReady = false;
        this.backX = 0;
        this.backY = 0;
        this.pendingAction = 0;
        this.debugModeRequested = false;
        this.noShakeRequested = false;
        this.noSoundRequested = false;
        this.keyPrefixPending = false;
        this.currentAction = 0;
        this.wipeOffset = 0;
        this.wipeWidth = 16;
        this.wipeStep = 1;
        this.tileHeight = 16;
        this.tileWidth = 16;
        this.tileColumns = TitleScreen.screenHeight / this.tileHeight + 1;
        this.tileRows = TitleScreen.screenWidth / this.tileWidth + 1;
        this.frameDelay = 7L;
        this.pauseDelay = 70L;
        this.normalDelay = 20L;
        this.logoY = 0;
        this.running = false;
        this.bgLoadFailed = false;
        this.armFailed = false;
        this.blinkOn = false;
        this.blinkTime = 0L;
        this.footerHeight = 20;
        this.hasOptions = true;
        this.optionScroll = 0;
        this.panelWidth = 206;
        this.panelHeight = 165;
        this.pageMargin = 12;
        this.dispatching = false;
        this.pendingKey = 0;
        this.inputWaiting = false;
        this.stopRequested = false;
        this.skipDelay = false;
        this.keyHandled = false;
        this.restartRequested = false;
        this.needsRedraw = true;
        this.atEnd = false;
        this.initialLine = 1;
        this.lineGap = 1;
        this.rowGap = 2;
        this.maxLines = 50;
        this.maxPages = 4;
        this.initBuffers();
        MazeGame.firstLoad = false;
    }
    
    /**
     * Maps a signed byte value onto 0..255, so -1 becomes 255 and 65 stays 65.
     */
    private final int toUnsigned(final int value) {
        return (value < 0) ? (value + 256) : value;
    }
    
    /**
     * Order matters here. running = false ends runIntro's loop, and the title is drawn and shown
     * before the buffers go. loading = true stops further dispatch, the state is saved, and
     * finished is set last. handleKeyAction tests finished after updateMenu returns, and
     * updateMenu itself returns early because bufferGraphics is now null.
     */
    private final void shutdown() {
        this.pendingKey = 0;
        this.running = false;
        drawTitle(this.bufferGraphics);
        this.repaintAndWait();
        this.loading = true;
        GameData.saveState();
        this.bufferImage = null;
        this.bufferGraphics = null;
        this.backgroundImage = null;
        this.logoImage = null;
        this.footerImage = null;
        this.rowText = null;
        this.armImage = null;
        this.finished = true;
    }
    
    /**
     * Works out the panel geometry, then parses the text, which needs textWidth for wrapping and
     * scrollTrackHeight for the thumb, so the fields come first. For showPanel at 128×128: header
     * 19, footer 15, text width 128 - 7 - 8 = 113, content height 128 - 19 - 15 = 94, track 90.
     */
    private final void layoutPanel(final String resolver, final int chunkSize, final int x, final int y, final int w, final int h, final boolean hideScrollbar, final boolean compactHeader, final Image image, final int textColor, final int panelColor, final int accentColor) {
        this.lineHeight = this.renderer.getLineHeight();
        this.lineCenter = this.lineHeight >> 1;
        this.panelImage = image;
        this.textPaddingLeft = 7;
        this.textPaddingRight = 8;
        if (compactHeader) {
            this.headerHeight = 10;
            this.panelFooterHeight = 10;
        }
        else {
            this.headerHeight = 19;
            this.panelFooterHeight = 15;
        }
        if (w < 127) {
            this.textPaddingLeft = 5;
            this.textPaddingRight = 8;
        }
        // Short panels get a header just one line plus 4 px tall and a tighter row gap, so more
        // text fits.
        if (h < 127) {
            this.headerHeight = this.lineHeight + 4;
            this.panelFooterHeight = 10;
            this.rowGap = 1;
        }
        this.boxX = x;
        this.boxY = y;
        this.boxWidth = w;
        this.boxHeight = h;
        this.imageOffsetX = this.boxWidth >> 1;
        this.textX = x + this.textPaddingLeft;
        this.contentY = y + this.headerHeight;
        this.textWidth = w - this.textPaddingLeft - this.textPaddingRight;
        this.contentHeight = h - this.headerHeight - this.panelFooterHeight;
        this.textCenterX = this.textWidth >> 1;
        this.textColor = textColor;
        this.panelColor = panelColor;
        this.accentColor = accentColor;
        this.lineCounter = 0;
        this.rowIndex = 0;
        this.scrollTrackHeight = this.contentHeight - 4;
        this.needsRedraw = true;
        this.atEnd = false;
        this.hideScrollbar = hideScrollbar;
        this.compactHeader = compactHeader;
        this.parseText(resolver, chunkSize);
        // contentPadding centres the rows vertically. Example with line height 10 and row gap 2:
        // 94 / 12 gives 7 rows, remainder 94 - 70 - 12 = 12, which is more than 10, so the count
        // becomes 8, and the padding is 12 / 2 = 6 px top and bottom.
        int visibleLines = this.contentHeight / (this.lineHeight + this.rowGap);
        final int remainder = this.contentHeight - visibleLines * this.lineHeight - (visibleLines - 1) * this.rowGap;
        if (remainder > this.lineHeight) {
            visibleLines++;
        }
        this.contentPadding = remainder >> 1;
    }
    
    /**
     * Drops the parsed text after the panel closes; pageIndex -1 marks nothing as parsed.
     */
    private final void clearLineData() {
        this.lineChars = null;
        this.lineData = null;
        this.pageBounds = null;
        this.panelImage = null;
        this.pageIndex = -1;
    }
    
    /**
     * Must run before anything measures or draws text, since all text goes through the shared
     * textRenderer. Font.getFont(0, 0, 8) asks for the system face, plain style, small size.
     */
    public static final void loadFonts() {
        TitleScreen.textRenderer = FontRenderer.createWithColor(0, 0, 8);
        TitleScreen.uiFont = Font.getFont(0, 0, 8);
    }
    
    /**
     * Blocks until the user leaves the panel: it parses titleText into a full-screen panel with
     * white text (16777215) on colour 23983, runs the scroll loop, then frees the text.
     * transitionActive makes paintScreen draw the panel meanwhile.
     */
    public final void showPanel() {
        this.renderer = TitleScreen.textRenderer;
        this.transitionActive = true;
        this.layoutPanel(this.titleText, 512, 0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight, false, false, null, 16777215, 23983, 0);
        this.runMenuLoop(false);
        this.clearLineData();
        this.transitionActive = false;
    }
    
    /**
     * Called on the key thread. It maps directional and fire codes onto digit codes, so the loops
     * only check '2', '8', '4', '6' and '5'. handleSoftKey receives the unmapped code, so only
     * real digit keys and '#' can enter a hidden sequence. frameDelay 0 together with skipDelay
     * makes the waiting loop act at once.
     */
    protected final void handleKeyPress(int key) {
        final int rawKey = key;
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
        if (key == -1 | key == -26) {
            key = 53;
        }
        if (this.transitionActive) {
            this.handleSoftKey(rawKey);
        }
        this.currentAction = key;
        this.keyHandled = false;
        this.inputWaiting = false;
        this.pendingKey = key;
        this.frameDelay = 0L;
        this.skipDelay = true;
    }
    
    /**
     * Drawing happens here, on the polling thread, never in handleKeyPress. When the frame ends
     * the title screen, the hidden flags collected in the credits panel are copied into MazeGame
     * before host.resetLevelImages runs.
     */
    protected final void handleKeyAction(final int action) {
        if (TitleScreen.splashActive | this.loading | this.dispatching) {
            return;
        }
        this.dispatching = true;
        this.currentAction = action;
        this.updateMenu();
        this.repaintAndWait();
        this.dispatching = false;
        if (this.finished) {
            TitleScreen.creditsOpened = false;
            if (this.debugModeRequested) {
                MazeGame.debugMode = true;
            }
            if (this.noShakeRequested) {
                MazeGame.noShake = true;
            }
            if (this.noSoundRequested) {
                MazeGame.noSound = true;
            }
            this.host.resetLevelImages();
        }
    }
    
    /**
     * If the loop already acted on the key, the action stops now; if not, restartRequested lets
     * runMenuLoop act once and then clear it, so a very short tap still scrolls one row.
     */
    protected final void handleKeyRelease(final int key) {
        if (this.keyHandled) {
            this.currentAction = 0;
        }
        else {
            this.restartRequested = true;
        }
        if (this.inputWaiting) {
            this.pendingKey = 0;
        }
        else {
            this.stopRequested = true;
        }
        this.frameDelay = 0L;
        this.skipDelay = false;
    }
    
    // key sequences starting with '#' set hidden flags
    private final void handleSoftKey(final int key) {
        // Sequences only count inside the mode-1 panel. '#' arms the prefix. '9', '8' or '7' after
        // it request no sound, no shake or debug mode, and any other key disarms it. '2' always
        // turns on levelMode, with the prefix it also unlocks every stage, and it leaves the
        // prefix armed.
        if (this.mode == 1 & key != 0) {
            switch (key) {
                case 35: {
                    this.keyPrefixPending = true;
                    break;
                }
                case 50: {
                    if (this.keyPrefixPending) {
                        GameData.unlockedStage = MazeGame.maxLevel;
                    }
                    TitleScreen.levelMode = true;
                    break;
                }
                case 57: {
                    if (this.keyPrefixPending) {
                        this.noSoundRequested = true;
                    }
                    this.keyPrefixPending = false;
                    break;
                }
                case 56: {
                    if (this.keyPrefixPending) {
                        this.noShakeRequested = true;
                    }
                    this.keyPrefixPending = false;
                    break;
                }
                case 55: {
                    if (this.keyPrefixPending) {
                        this.debugModeRequested = true;
                    }
                    this.keyPrefixPending = false;
                    break;
                }
                default: {
                    this.keyPrefixPending = false;
                    break;
                }
            }
        }
        this.keyHandled = false;
    }
    
    /**
     * Key repeat comes from the wait below. A fresh press arrives with frameDelay 0 and skipDelay
     * set, so it acts at once. The next wait is pauseDelay, 70 × 3 ms ≈ 210 ms, and after that 7 ×
     * 3 ms ≈ 21 ms, each padded to at least 20 ms. runIntro seeds pendingKey with 50, so the first
     * pass runs with no keypress and, with topLine at 1, only repaints.
     */
    private final void runMenuLoop(final boolean forceRepaint) {
        boolean menuActive = true;
        final boolean usePageEndForResume = true;
        this.bottomLine = this.pageBounds[this.currentPage][1];
        this.repaintScreen();
        while (menuActive) {
            if (this.pendingKey != 0 | forceRepaint) {
                this.inputWaiting = true;
                this.lastTickTime = System.currentTimeMillis();
                for (int j = 0; j < this.frameDelay; ++j) {
                    try {
                        Thread.sleep(3L);
                    }
                    catch (Exception ex) {}
                    if (this.pendingKey == 0) {
                        break;
                    }
                    if (this.skipDelay) {
                        break;
                    }
                }
                if (!forceRepaint) {
                    // Scrolling happens only once the previous step has been painted, which is
                    // when needsRedraw is false.
                    final int noRedraw = this.needsRedraw ? 0 : 1;
                    switch (this.currentAction) {
                        case 1:
                        case 50: {
                            // Up stops at row 1, the first body row after the header.
                            if (this.topLine <= this.currentLine + 1) {
                                break;
                            }
                            if (noRedraw != 0) {
                                --this.topLine;
                                this.needsRedraw = true;
                                break;
                            }
                            break;
                        }
                        case 6:
                        case 56: {
                            if (this.topLine - this.currentLine >= this.lineSpan) {
                                break;
                            }
                            if (this.atEnd) {
                                break;
                            }
                            if (noRedraw != 0) {
                                ++this.topLine;
                                this.needsRedraw = true;
                                break;
                            }
                            break;
                        }
                        // Fire, '5', '8' and the right soft key (-4) close the panel;
                        // handleKeyPress has already turned -1 into 53.
                        case -1:
                        case 8:
                        case 53:
                        case -4: {
                            this.currentAction = 0;
                            menuActive = false;
                            break;
                        }
                    }
                    this.keyHandled = true;
                    // The key was released before it was handled, so it acts once and then stops.
                    if (this.restartRequested) {
                        this.currentAction = 0;
                        this.restartRequested = false;
                    }
                }
                if (this.needsRedraw) {
                    this.repaintScreen();
                }
                this.currentTickTime = System.currentTimeMillis();
                // Pads each repeat to at least 20 ms while the key is still held.
                if (this.pendingKey != 0 && this.currentTickTime - this.lastTickTime < 20L) {
                    try {
                        Thread.sleep(20L - this.currentTickTime + this.lastTickTime);
                    }
                    catch (Exception ex2) {}
                }
                if (this.stopRequested) {
                    this.pendingKey = 0;
                    this.stopRequested = false;
                    this.frameDelay = 0L;
                }
                this.frameDelay = 7L;
                if (this.skipDelay) {
                    this.skipDelay = false;
                    this.frameDelay = this.pauseDelay;
                }
            }
        }
    }
    
    /**
     * Reuses the row's array when one exists. Rows past maxLines (50) do not fit in lineData.
     */
    private final void setLineRow(final int rowIndex, final int lineHeight, final int start, final int end, final int align, final int width, final int flags, final int rowOffset) {
        if (this.lineData[rowIndex] == null) {
            this.lineData[rowIndex] = new int[7];
        }
        this.lineData[rowIndex][0] = lineHeight;
        this.lineData[rowIndex][1] = start;
        this.lineData[rowIndex][2] = end;
        this.lineData[rowIndex][3] = align;
        this.lineData[rowIndex][4] = width;
        this.lineData[rowIndex][5] = flags;
        this.lineData[rowIndex][6] = rowOffset;
    }
    
    // Text markup: '}' ends the text, '[' '|' ']' set alignment, '{' starts a new paragraph, '\r' breaks the line.
    private final void parseText(final String s, final int n) {
        // Characters between a break and its fill are measured with charAdvance + lineGap, and
        // wrapping backs up to the last space, comma or period. Example: text width 113, row at
        // 110, next char 6 + 1 wide, 117 > 113. With the last space at index 20 past lineStart, j
        // goes to 21, the row ends at 20 with its width before the space, and a new row starts at
        // 21.
        int align = 0;
        int lineStart = -1;
        int n2 = -1;
        int flags = -1;
        int advance = 0;
        int rowTop = 0;
        int n3 = 0;
        int page = 0;
        int topOffset = 0;
        int lastFitEnd = -1;
        int lastFitWidth = -1;
        final byte[] loadBytes = GameData.instance.loadBytes(s, n);
        int limit = 0;
        // The text ends at the first '}' or at the end of the loaded bytes, whichever comes first.
        while (limit < loadBytes.length && (char)this.toUnsigned(loadBytes[limit]) != '}') {
            ++limit;
        }
        this.lineChars = new char[limit];
        for (int i = 0; i < limit; ++i) {
            int u = this.toUnsigned(loadBytes[i]);
            // single-byte Cyrillic letters are moved to their Unicode range
            if (u >= 192 && u <= 255) {
                u += 848;
            }
            this.lineChars[i] = (char)u;
        }
        this.lineData = new int[this.maxLines][];
        this.pageBounds = new int[this.maxPages][];
        this.pageBounds[0] = new int[2];
        // Row 0 starts empty; the text before the first '{' fills it and becomes the header line
        // drawn by drawPanel.
        this.setLineRow(0, rowTop, lineStart, n2, align, advance, flags, topOffset);
        int lastBreakPos = 0;
        for (int j = 0; j < this.lineChars.length; ++j) {
            switch (this.lineChars[j]) {
                case '|': {
                    align = 1;
                    break;
                }
                case ']': {
                    align = 2;
                    break;
                }
                case '[': {
                    align = 0;
                    break;
                }
                // These cases fall through into default: they record a break point and are then
                // measured like any other character.
                case ' ':
                case ',':
                case '.': {
                    lastBreakPos = j;
                    lastFitWidth = advance;
                }
                default: {
                    if (advance + this.renderer.charAdvance(this.lineChars[j]) + this.lineGap > this.textWidth) {
                        if (lastBreakPos > lineStart) {
                            j = lastBreakPos + 1;
                            advance = lastFitWidth;
                            n2 = j - 1;
                        }
                        this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
                        ++n3;
                        rowTop = this.lineHeight;
                        n2 = j;
                        lineStart = j;
                        advance = this.renderer.charAdvance(this.lineChars[j]) + this.lineGap;
                        flags = -1;
                        topOffset += rowTop + this.rowGap;
                        this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
                        break;
                    }
                    advance += this.renderer.charAdvance(this.lineChars[j]) + this.lineGap;
                    if (lineStart >= 0) {
                        ++n2;
                        break;
                    }
                    lineStart = j;
                    n2 = j;
                    lastBreakPos = j;
                    lastFitWidth = 0;
                    break;
                }
                // A forced break writes the current row and opens an empty one, and ++j also skips
                // the character right after '\r'.
                case '\r': {
                    this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
                    ++n3;
                    rowTop = this.lineHeight;
                    lineStart = -1;
                    n2 = -1;
                    advance = 0;
                    flags = -1;
                    lastBreakPos = -1;
                    this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
                    ++j;
                    break;
                }
                // A new paragraph always moves to a new row index and adds a line height plus
                // rowGap to the y offset. If nothing has been measured since the last break, the
                // previous row stays empty and becomes vertical space.
                case '{': {
                    if (advance > 0) {
                        this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
                    }
                    ++n3;
                    rowTop = this.lineHeight;
                    lineStart = -1;
                    n2 = -1;
                    advance = 0;
                    flags = -1;
                    lastBreakPos = -1;
                    topOffset += rowTop + this.rowGap;
                    this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
                    break;
                }
            }
        }
        // The last row is flushed, page 0 spans rows 0..n3, and row 0's height slot now holds the
        // total body height, which the scrollbar uses.
        this.setLineRow(n3, rowTop, lineStart, n2, align, advance, flags, topOffset);
        this.pageBounds[page][0] = 0;
        this.pageBounds[page][1] = n3;
        this.lineData[0][0] = topOffset;
        this.pageIndex = page;
        this.currentPage = 0;
        this.currentLine = 0;
        this.topLine = 1;
        this.lineSpan = this.pageBounds[0][1] - this.pageBounds[0][0];
        // Thumb length is the track scaled by the visible fraction. Track 90 with a body 300 px
        // tall gives 90 × 90 / 300 = 27.
        this.thumbHeight = this.scrollTrackHeight * this.scrollTrackHeight / this.lineData[this.currentLine][0];
        if (this.thumbHeight < 2) {
            this.thumbHeight = 2;
        }
        else if (this.thumbHeight > this.scrollTrackHeight) {
            this.thumbHeight = this.scrollTrackHeight;
        }
    }
    
    /**
     * Builds rowText for one menu level and returns how many rows it has. Level 0 gets labels 0-5,
     * level 1 a single row, level 2 labels 6-9. MazeGame.menuLabels[0] needs at least 14 entries,
     * since the copy takes 13 and level 1 reads index 13.
     */
    private final byte fillMenuRows(final int menuLevel) {
        int n = 6;
        int startIndex = 0;
        int endIndex = 6;
        final String[] array = new String[13];
        System.arraycopy(MazeGame.menuLabels[0], 0, array, 0, array.length);
        switch (menuLevel) {
            case 1: {
                startIndex = 0;
                // endIndex 0 skips the copy loop below; the single row is set directly.
                endIndex = 0;
                n = 1;
                if (TitleScreen.levelMode) {
                    this.rowText[0] = "Level " + GameData.stage;
                    break;
                }
                this.rowText[0] = MazeGame.menuLabels[0][13];
                break;
            }
            case 2: {
                startIndex = 6;
                endIndex = 10;
                n = 4;
                break;
            }
        }
        // Labels 10-12 replace labels 6-8 when the matching setting is on, so each settings row
        // shows its current state.
        if (GameData.soundOn) {
            array[6] = array[10];
        }
        if (GameData.vibrationOn) {
            array[7] = array[11];
        }
        if (GameData.flagC) {
            array[8] = array[12];
        }
        for (int idx = 0, row = startIndex; row < endIndex; ++row, ++idx) {
            this.rowText[idx] = array[row];
        }
        return (byte)n;
    }
    
    /**
     * Draws a full black screen with the image centred: "/li.png" is tried first and "/or_f.png"
     * is the fallback. Then it draws the label, and when showBoth is set a second line lineStep
     * lower with label [1][1] plus the current stage. Image failures are ignored, so the text
     * still appears.
     */
    public static final void drawSplash(final Graphics graphics, String label, final boolean showBoth) {
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        graphics.setColor(0, 145, 15);
        graphics.setColor(0);
        graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        graphics.setColor(255, 255, 0);
        final int baseline = 5;
        int lineStep;
        if (TitleScreen.screenHeight < 81) {
            lineStep = 10;
        }
        else {
            lineStep = baseline + 10;
        }
        int y = 0 + 2;
        try {
            Image image = null;
            try {
                image = CalraRel.createImage("/li.png", "s");
            }
            catch (Exception ex) {}
            if (image == null) {
                image = CalraRel.createImage("/or_f.png", "s");
            }
            graphics.drawImage(image, TitleScreen.screenWidth >> 1, TitleScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
            image = null;
        }
        catch (Exception ex2) {}
        graphics.setFont(TitleScreen.uiFont);
        for (int line = 0; line < 2;) {
            if (line == 1) {
                y += lineStep;
                label = MazeGame.menuLabels[1][1] + String.valueOf(GameData.stage);
            }
            if (showBoth | line < 1) {
                TitleScreen.textRenderer.drawString(graphics, label, 2, y, 20);
            }
            ++line;
        }
    }
    
    /**
     * Called by shutdown, so this screen is the last frame shown before the title screen closes.
     */
    public static final void drawTitle(final Graphics graphics) {
        drawSplash(graphics, MazeGame.menuLabels[1][0], true);
    }
    
    /**
     * Starts the title music only when sound is on; turning it off is handled where the setting
     * changes.
     */
    static final void applySoundSetting() {
        if (GameData.soundOn) {
            MazeGame.setStatus(MazeGame.musicSong);
        }
    }
    
    /**
     * Runs lazily on the first paint or tick after initBuffers. It loads the saved state and
     * preselects row 1 when there is progress to continue, otherwise row 0, replacing the index
     * resetMenuState chose.
     */
    private final void refreshMenu() {
        this.needsSetup = false;
        GameData.loadState();
        this.menuIndex = 0;
        if (this.hasProgress()) {
            this.menuIndex = 1;
        }
    }
    
    /**
     * The full background is redrawn only while redrawNeeded is set; the footer strip, menu bar
     * and arms are drawn every call. Failures are swallowed and the clip is always reset. The
     * background image is loaded at most once, since bgLoadFailed stops retries after an error.
     */
    private final void drawFooter(final Graphics graphics) {
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        try {
            if (this.redrawNeeded) {
                this.redrawNeeded = false;
                graphics.setColor(0);
                graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                if (this.backgroundImage == null & !this.bgLoadFailed) {
                    try {
                        this.backgroundImage = CalraRel.createImage("/or.png", "s");
                    }
                    catch (Exception ex) {
                        this.bgLoadFailed = true;
                    }
                }
                // footerImage is built once: the bottom footerHeight rows of the background with 2
                // px-spaced diagonal lines drawn over them.
                if (this.footerImage == null) {
                    this.footerHeight = TitleScreen.textRenderer.getLineHeight() + 6;
                    this.footerImage = Image.createImage(TitleScreen.screenWidth, this.footerHeight);
                    final Graphics graphics2 = this.footerImage.getGraphics();
                    graphics2.setColor(0);
                    graphics2.fillRect(0, 0, TitleScreen.screenWidth, this.footerHeight);
                    if (this.backgroundImage != null) {
                        graphics2.drawImage(this.backgroundImage, 0, -(this.backgroundImage.getHeight() - this.footerHeight), 20);
                        final int lineEnd = (TitleScreen.screenWidth >= this.footerHeight) ? TitleScreen.screenWidth : this.footerHeight;
                        for (int x = 0; x < TitleScreen.screenWidth; x += 2) {
                            graphics2.drawLine(x, 0, x + lineEnd, lineEnd);
                        }
                        for (int y = 0; y < this.footerHeight; y += 2) {
                            graphics2.drawLine(0, y, lineEnd, y + lineEnd);
                        }
                    }
                }
                if (this.backgroundImage != null) {
                    graphics.drawImage(this.backgroundImage, TitleScreen.screenWidth - this.backgroundImage.getWidth() >> 1, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (TitleScreen.screenHeight > 80) {
                    if (this.logoImage == null) {
                        this.logoImage = CalraRel.createImage("/or_f.png", "s");
                    }
                    if (!TitleScreen.inIntro) {
                        graphics.drawImage(this.logoImage, TitleScreen.screenWidth - this.logoImage.getWidth() >> 1, this.logoY, Graphics.TOP | Graphics.LEFT);
                        // The logo drops 20 px per frame and keeps redrawNeeded set until it
                        // reaches the footer. With screen 128, footer 16 and logo 40 tall, the
                        // target is 72, so logoY goes 0, 20, 40, 60, 72.
                        final int targetY = TitleScreen.screenHeight - this.footerHeight - this.logoImage.getHeight();
                        if (this.logoY < targetY) {
                            this.logoY += 20;
                            if (this.logoY > targetY) {
                                this.logoY = targetY;
                            }
                            this.redrawNeeded = true;
                        }
                    }
                }
                // Once the intro is over, snow is drawn on every frame and redrawNeeded stays set,
                // so this screen keeps animating.
                if (!TitleScreen.inIntro) {
                    this.redrawNeeded = true;
                    try {
                        this.host.drawSnow(this.bufferGraphics, 75);
                    }
                    catch (Exception ex2) {}
                }
                if (!TitleScreen.inIntro & !this.redrawNeeded) {
                    this.backgroundImage = null;
                    this.logoImage = null;
                }
            }
            int footerPanelHeight = TitleScreen.textRenderer.getLineHeight() + 4;
            if (footerPanelHeight < this.footerHeight) {
                footerPanelHeight = this.footerHeight;
            }
            graphics.setColor(8388479);
            graphics.fillRect(0, TitleScreen.screenHeight - footerPanelHeight, TitleScreen.screenWidth, footerPanelHeight);
            final int footerImageX = (TitleScreen.screenWidth - this.footerImage.getWidth()) / 2;
            final int footerImageY = TitleScreen.screenHeight - this.footerHeight;
            boolean showFooterImage = true;
            // While the unavailable continue row is selected, the bar is filled grey (8421504)
            // instead of green (8388479) and the footer image is left out.
            if (this.menuIndex == 1 & this.menuLevel == 0 && !this.hasProgress()) {
                graphics.setColor(8421504);
                showFooterImage = false;
            }
            graphics.fillRect(0, TitleScreen.screenHeight - footerPanelHeight, TitleScreen.screenWidth, footerPanelHeight);
            if (showFooterImage) {
                graphics.drawImage(this.footerImage, footerImageX, footerImageY, Graphics.TOP | Graphics.LEFT);
            }
            if (!TitleScreen.inIntro & !this.armFailed) {
                if (this.armImage == null) {
                    try {
                        this.armImage = CalraRel.createImage("/arm.png", "s");
                    }
                    catch (Exception ex3) {
                        this.armFailed = true;
                    }
                }
                // Each side shows half of "/arm.png" through a clip. With width 20 and blinkOn,
                // the left clip is x 3..13 and the right clip 128 - 3 - 10 = 115..125. The image
                // is drawn at 105 so that its right half lands in the right clip, and the two
                // sides mirror each other's 2 px shift.
                final int armWidth = this.armImage.getWidth();
                final int armHeight = this.armImage.getHeight();
                final int leftArmX = 0 + 1;
                final int armXOffset = this.blinkOn ? 2 : 0;
                final int armDrawX = leftArmX + armXOffset;
                final int armDrawY = TitleScreen.screenHeight - this.footerHeight + ((this.footerHeight - armHeight) >> 1);
                graphics.setClip(armDrawX, armDrawY, armWidth >> 1, armHeight);
                graphics.drawImage(this.armImage, armDrawX, armDrawY, Graphics.TOP | Graphics.LEFT);
                final int rightArmX = TitleScreen.screenWidth - armDrawX - (armWidth >> 1);
                graphics.setClip(rightArmX, armDrawY, armWidth >> 1, armHeight);
                graphics.drawImage(this.armImage, rightArmX - (armWidth >> 1), armDrawY, Graphics.TOP | Graphics.LEFT);
            }
        }
        catch (Exception ex4) {}
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
    }
    
    /**
     * Toggles blinkOn at most once every 333 ms, however often it is called.
     */
    private final void updateBlink() {
        final long now = System.currentTimeMillis();
        if (now < this.blinkTime + 333L) {
            return;
        }
        this.blinkTime = now;
        this.blinkOn = !this.blinkOn;
    }
    
    /**
     * One frame of menu logic: it applies currentAction and then redraws the footer line, so
     * action 0 just refreshes the screen. Before the intro ends, it only handles the sound
     * question.
     */
    final void updateMenu() {
        if (TitleScreen.splashActive) {
            return;
        }
        if (TitleScreen.inIntro) {
            this.drawFooter(this.bufferGraphics);
            // '4', '5' or fire answer yes to sound, and '6', '#' or the right soft key answer no.
            // Input is then cleared so the same press does not also act in the menu.
            switch (this.currentAction) {
                case 52:
                case 53:
                case -1:
                case -26: {
                    GameData.soundOn = true;
                    TitleScreen.inIntro = false;
                    break;
                }
                case 54:
                case 35:
                case -4: {
                    GameData.soundOn = false;
                    TitleScreen.inIntro = false;
                    break;
                }
            }
            if (!TitleScreen.inIntro) {
                GameData.saveState();
                applySoundSetting();
                this.redrawNeeded = true;
                this.currentAction = 0;
                this.pendingKey = 0;
            }
            // The blinking hint sits just above the footer. The two key labels sit inside the
            // footer, left-aligned at x 1 and right-aligned by their measured width.
            final String hint = MazeGame.menuLabels[1][2];
            final int lineH = TitleScreen.textRenderer.getLineHeight() + 3;
            final int startY = TitleScreen.screenHeight - lineH - (this.footerHeight + 2);
            final int clearY = startY - 2;
            this.bufferGraphics.setColor(0);
            this.bufferGraphics.fillRect(0, clearY, TitleScreen.screenWidth, TitleScreen.screenHeight - clearY);
            if (this.blinkOn | !TitleScreen.animating) {
                this.bufferGraphics.setColor(255, 255, 5);
                drawCenteredLine(this.bufferGraphics, hint, startY);
            }
            if (TitleScreen.animating) {
                this.redrawNeeded = true;
            }
            this.bufferGraphics.setColor(255, 255, 5);
            final int keyHintY = startY + this.footerHeight + 2;
            TitleScreen.textRenderer.drawString(this.bufferGraphics, MazeGame.menuLabels[1][3], 1, keyHintY, 20);
            final String backHint = MazeGame.menuLabels[1][4];
            TitleScreen.textRenderer.drawString(this.bufferGraphics, backHint, TitleScreen.screenWidth - 1 - TitleScreen.textRenderer.stringWidth(backHint), keyHintY, 20);
            return;
        }
        // '#' acts as back except inside the credits panel, where it starts the hidden sequences.
        if ((!this.menuReady | this.mode != 1) && this.currentAction == 35) {
            this.currentAction = -4;
        }
        // Back and select clear pendingKey, so holding them acts only once.
        if (this.currentAction == -4 | this.currentAction == 53) {
            this.pendingKey = 0;
        }
        this.maxMenuIndex = this.fillMenuRows(this.menuLevel) - 1;
        // Back at the main menu exits the game. In level selection it turns into selecting the
        // start row, which starts at the chosen stage. In settings it turns into selecting the
        // back row (3), which returns to main-menu row 2.
        if (this.currentAction == -4) {
            switch (this.menuLevel) {
                case 0: {
                    MazeGame.stopMusic();
                    MainMidlet.exitGame();
                    break;
                }
                case 1: {
                    if (TitleScreen.levelMode) {
                        this.menuIndex = 3;
                        this.currentAction = 53;
                    }
                    else {
                        this.menuLevel = 0;
                        this.menuIndex = 0;
                    }
                    break;
                }
                case 2: {
                    this.menuIndex = 3;
                    this.currentAction = 53;
                    break;
                }
            }
        }
        switch (this.currentAction) {
            case 52: {
                --this.menuIndex;
                if (this.menuIndex < 0) {
                    this.menuIndex = this.maxMenuIndex;
                }
                // Row 1 (continue) is skipped while there is no progress, and settings row 2 while
                // credits are locked, so they can't be selected.
                if (this.menuLevel == 0 & !this.hasProgress() & this.menuIndex == 1) {
                    --this.menuIndex;
                }
                if (this.menuLevel == 2 & !TitleScreen.creditsUnlocked && this.menuIndex == 2) {
                    this.menuIndex = 1;
                }
                if (this.menuLevel == 1 & TitleScreen.levelMode) {
                    // In level selection, left and right also cycle the stage through 1 to
                    // unlockedStage.
                    --GameData.stage;
                    if (GameData.stage < 1) {
                        GameData.stage = GameData.unlockedStage;
                    }
                    break;
                }
                break;
            }
            case 54: {
                ++this.menuIndex;
                if (this.menuIndex > this.maxMenuIndex) {
                    this.menuIndex = 0;
                }
                if (this.menuLevel == 0 & !this.hasProgress() & this.menuIndex == 1) {
                    ++this.menuIndex;
                }
                if (this.menuLevel == 2 & !TitleScreen.creditsUnlocked && this.menuIndex == 2) {
                    this.menuIndex = 3;
                }
                if (this.menuLevel == 1 & TitleScreen.levelMode) {
                    ++GameData.stage;
                    if (GameData.stage > GameData.unlockedStage) {
                        GameData.stage = 1;
                        break;
                    }
                    break;
                }
                break;
            }
            case 53: {
                switch (this.menuLevel) {
                    // Main-menu rows: 0 opens the new-game row, first resetting progress in level
                    // mode; 1 continues, but only with progress; 2 opens settings; 3 and 4 open
                    // the help and credits panels; 5 exits.
                    case 0: {
                        switch (this.menuIndex) {
                            case -1: {
                                this.shutdown();
                                break;
                            }
                            case 0: {
                                if (TitleScreen.levelMode) {
                                    resetLevel();
                                }
                                this.menuLevel = 1;
                                this.menuIndex = 0;
                                break;
                            }
                            case 1: {
                                if (this.hasProgress()) {
                                    GameData.levelIndex = 1;
                                    this.shutdown();
                                    break;
                                }
                                break;
                            }
                            case 2: {
                                this.menuLevel = 2;
                                this.menuIndex = 0;
                                break;
                            }
                            case 3: {
                                this.mode = 0;
                                this.prepareTitle();
                                // Returns without redrawing; runIntro's loop sees menuReady and
                                // opens the panel on its next pass.
                                return;
                            }
                            case 4: {
                                this.mode = 1;
                                this.prepareTitle();
                                return;
                            }
                            case 5: {
                                MazeGame.stopMusic();
                                MainMidlet.exitGame();
                                break;
                            }
                        }
                        break;
                    }
                    case 1: {
                        // A normal new game resets progress first; in level mode the stage picked
                        // with left and right is kept.
                        if (!TitleScreen.levelMode) {
                            resetLevel();
                        }
                        this.shutdown();
                        break;
                    }
                    case 2: {
                        switch (this.menuIndex) {
                            case 0: {
                                // Each toggle is saved at once; lastIndex -1 marks the menu for a
                                // refresh.
                                GameData.soundOn = !GameData.soundOn;
                                this.lastIndex = -1;
                                GameData.saveState();
                                if (!GameData.soundOn) {
                                    MazeGame.stopMusic();
                                    break;
                                }
                                applySoundSetting();
                                break;
                            }
                            case 1: {
                                GameData.vibrationOn = !GameData.vibrationOn;
                                this.lastIndex = -1;
                                GameData.saveState();
                                break;
                            }
                            case 2: {
                                GameData.flagC = !GameData.flagC;
                                this.lastIndex = -1;
                                GameData.saveState();
                                break;
                            }
                            case 3: {
                                this.menuLevel = 0;
                                this.menuIndex = 2;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // shutdown has nulled the buffers, so nothing more can be drawn.
        if (this.finished) {
            return;
        }
        this.drawFooter(this.bufferGraphics);
        // Rows are rebuilt because the level may have changed above, and the index is wrapped into
        // the new range.
        this.maxMenuIndex = this.fillMenuRows(this.menuLevel) - 1;
        if (this.menuIndex < 0) {
            this.menuIndex = this.maxMenuIndex;
        }
        if (this.menuIndex > this.maxMenuIndex) {
            this.menuIndex = 0;
        }
        final String label = this.rowText[this.menuIndex];
        // With line height 10 the bar needs 13 px. If that fits a 16 px footer, the text sits at
        // 128 - 16 + (16 - 10 + 2) / 2 = 116.
        final int menuPanelHeight = TitleScreen.textRenderer.getLineHeight() + 3;
        int menuTextY = TitleScreen.screenHeight - menuPanelHeight;
        if (menuPanelHeight <= this.footerHeight) {
            menuTextY = TitleScreen.screenHeight - this.footerHeight + ((this.footerHeight - TitleScreen.textRenderer.getLineHeight() + 2) / 2);
        }
        this.bufferGraphics.setColor(255, 255, 5);
        if (1 == this.menuIndex & this.menuLevel == 0 && !this.hasProgress()) {
            this.bufferGraphics.setColor(170, 170, 170);
        }
        drawCenteredLine(this.bufferGraphics, label, menuTextY);
    }
    
    /**
     * Starts progress from stage 1 with no score. recordBuffer entries below index 10 are kept and
     * the rest are zeroed.
     */
    static final void resetLevel() {
        GameData.stage = 1;
        GameData.levelIndex = 0;
        GameData.difficulty = 0;
        MazeGame.score = 0;
        MazeGame.stageCycles = 0;
        for (int clearIndex = 10; clearIndex < GameData.recordSize; ++clearIndex) {
            GameData.recordBuffer[clearIndex] = 0;
        }
    }
    
    /**
     * Called from the host's paint. When shutdown has released bufferImage the draw throws, and
     * the error is ignored.
     */
    public void paintScreen(final Graphics graphics) {
        if (this.needsSetup) {
            this.refreshMenu();
        }
        graphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        if (this.transitionActive) {
            this.drawPanel(graphics);
            return;
        }
        try {
            graphics.drawImage(this.bufferImage, this.backX, this.backY, Graphics.TOP | Graphics.LEFT);
        }
        catch (Exception ex) {}
    }
    
    /**
     * Draws the current colour as squares of size wipeWidth in every tile. A step of +1 shrinks
     * them from 16 by 2 per frame, keeping them centred, to reveal the image: 8 frames, after
     * which the width reaches 0. A step of -1 grows them from 0 to 16 to cover it: 9 frames,
     * stopping when the width would pass tileWidth.
     */
    public final void drawCheckerWipe(final Graphics graphics) {
        if (this.wipeStep != 0) {
            int y = this.wipeOffset;
            for (int row = 0; row < this.tileColumns; ++row) {
                int x = this.wipeOffset;
                for (int col = 0; col < this.tileRows; ++col) {
                    graphics.fillRect(x, y, this.wipeWidth, this.wipeWidth);
                    x += this.tileWidth;
                }
                y += this.tileHeight;
            }
            this.wipeOffset += this.wipeStep;
            this.wipeWidth -= 2 * this.wipeStep;
            if (this.wipeWidth > 0 && this.wipeWidth <= this.tileWidth) {
                return;
            }
            this.wipeStep = 0;
        }
    }
    
    /**
     * In text mode the logo is centred at wipeOffset. Otherwise the logo stays at the centre and a
     * unit frame cycling through 1-3 slides below it. The motion stops once wipeOffset reaches
     * tileWidth, which is then pinned there. With screen 128 and logo 60 wide: tileWidth 64, start
     * -60, step 124 / 15 = 8.
     */
    public final void drawSlideWipe(final Graphics graphics, final boolean textMode) {
        try {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
            if (textMode) {
                graphics.drawImage(this.logoImage, this.wipeOffset, this.tileHeight, Graphics.TOP | Graphics.HCENTER);
            }
            else {
                graphics.drawImage(this.host.unitImages[this.wipeFrame], this.wipeOffset, this.tileHeight + this.logoImage.getHeight(), Graphics.TOP | Graphics.HCENTER);
                graphics.drawImage(this.logoImage, TitleScreen.screenWidth >> 1, this.tileHeight, Graphics.TOP | Graphics.HCENTER);
            }
            if (this.wipeStep != 0) {
                ++this.wipeFrame;
                if (this.wipeFrame > 3) {
                    this.wipeFrame = 1;
                }
                this.wipeOffset += this.wipeStep;
                if (this.wipeOffset >= this.tileWidth) {
                    this.wipeStep = 0;
                    this.wipeFrame = 0;
                    this.wipeOffset = this.tileWidth;
                }
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Header and footer bars use accentColor, each edge gets three shaded lines, and the header
     * shows row 0 centred. Body rows from topLine are drawn until the next would pass the padded
     * bottom. Empty rows still add their height, and alignment 1 is centred while 0 and 2 draw
     * from the left.
     */
    private final void drawPanel(final Graphics graphics) {
        this.needsRedraw = false;
        graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
        graphics.setColor(this.panelColor);
        graphics.fillRect(this.boxX, this.contentY, this.boxWidth, this.contentHeight);
        if (this.panelImage != null) {
            graphics.drawImage(this.panelImage, this.boxX + this.imageOffsetX, this.boxY + (this.boxHeight >> 1), Graphics.HCENTER | Graphics.VCENTER);
        }
        final int panelRight = this.boxX + this.boxWidth;
        final int panelBottom = this.boxY + this.boxHeight;
        graphics.setColor(this.accentColor);
        graphics.fillRect(this.boxX, this.boxY, this.boxWidth, this.headerHeight);
        graphics.fillRect(this.boxX, panelBottom - this.panelFooterHeight, this.boxWidth, this.panelFooterHeight);
        int rowExtent = 0;
        graphics.setColor(0, 37, 69);
        graphics.drawLine(this.boxX, this.boxY + this.headerHeight - 3 + rowExtent, panelRight, this.boxY + this.headerHeight - 3 + rowExtent);
        graphics.drawLine(this.boxX, panelBottom - this.panelFooterHeight + 2 - rowExtent, panelRight, panelBottom - this.panelFooterHeight + 2 - rowExtent);
        ++rowExtent;
        graphics.setColor(0, 74, 140);
        graphics.drawLine(this.boxX, this.boxY + this.headerHeight - 3 + rowExtent, panelRight, this.boxY + this.headerHeight - 3 + rowExtent);
        graphics.drawLine(this.boxX, panelBottom - this.panelFooterHeight + 2 - rowExtent, panelRight, panelBottom - this.panelFooterHeight + 2 - rowExtent);
        ++rowExtent;
        graphics.setColor(0, 117, 221);
        graphics.drawLine(this.boxX, this.boxY + this.headerHeight - 3 + rowExtent, panelRight, this.boxY + this.headerHeight - 3 + rowExtent);
        graphics.drawLine(this.boxX, panelBottom - this.panelFooterHeight + 2 - rowExtent, panelRight, panelBottom - this.panelFooterHeight + 2 - rowExtent);
        graphics.setColor(this.textColor);
        this.textRenderer.drawChars(graphics, this.lineChars, this.lineData[this.currentLine][1], this.lineData[this.currentLine][2] - this.lineData[this.currentLine][1] + 1, this.boxX + this.imageOffsetX, this.boxY + this.headerHeight - 5, 33);
        graphics.setClip(this.textX - 2, this.contentY, this.textWidth + 2, this.contentHeight);
        int rowTop = 0;
        int rowHeight = 0;
        int adjustedX = 0;
        int drawY = this.contentY + this.contentPadding;
        int row = this.topLine;
        int endLine = this.bottomLine;
        final int clipBottom = this.contentY + this.contentHeight - this.contentPadding;
        while (row <= endLine) {
            if (drawY + this.lineData[row][0] > clipBottom) {
                break;
            }
            final int startChar = this.lineData[row][1];
            final int endChar = this.lineData[row][2];
            if (startChar >= 0 & endChar >= 0) {
                int drawX = 0;
                int anchor = 0;
                switch (this.lineData[row][3]) {
                    case 0: {
                        drawX = this.textX;
                        anchor = 4;
                        break;
                    }
                    case 1: {
                        drawX = this.textX + this.textCenterX;
                        anchor = 1;
                        break;
                    }
                    default: {
                        drawX = this.textX;
                        anchor = 4;
                        break;
                    }
                }
                this.textRenderer.drawChars(graphics, this.lineChars, startChar, endChar - startChar + 1, drawX, drawY, anchor | 0x10);
            }
            drawY += this.lineData[row][0] + this.rowGap;
            ++row;
        }
        // Running past the page's last row means the text end is visible, which stops further
        // down-scrolling.
        if (row > this.pageBounds[this.currentPage][1]) {
            this.atEnd = true;
            this.bottomLine = row - 1;
        }
        else {
            this.atEnd = false;
            this.bottomLine = row;
        }
        if (!this.hideScrollbar) {
            final int trackX = this.boxX + this.boxWidth - 7;
            final int trackY = this.boxY + this.headerHeight - 11;
            graphics.setClip(this.boxX, this.boxY, this.boxWidth, this.boxHeight);
            graphics.setColor(this.textColor);
            graphics.drawLine(trackX, trackY + 4, trackX + 4, trackY + 4);
            graphics.drawLine(trackX + 1, trackY + 3, trackX + 3, trackY + 3);
            graphics.drawLine(trackX + 2, trackY + 2, trackX + 2, trackY + 2);
            graphics.drawLine(trackX, trackY + this.contentHeight + 17, trackX + 4, trackY + this.contentHeight + 17);
            graphics.drawLine(trackX + 1, trackY + this.contentHeight + 18, trackX + 3, trackY + this.contentHeight + 18);
            graphics.drawLine(trackX + 2, trackY + this.contentHeight + 19, trackX + 2, trackY + this.contentHeight + 19);
            graphics.setClip(trackX, this.contentY + 2, 5, this.scrollTrackHeight);
            final int maxScroll = this.lineData[this.currentLine][0] - this.contentHeight + this.lineHeight;
            final int usedThumb = (this.scrollTrackHeight - this.thumbHeight) * this.lineData[this.topLine][6] / maxScroll;
            int thumbY;
            if (usedThumb + this.thumbHeight > this.scrollTrackHeight) {
                thumbY = this.scrollTrackHeight - this.thumbHeight;
            }
            else {
                thumbY = usedThumb;
            }
            graphics.setColor(0, 208, 242);
            graphics.drawRect(trackX, this.contentY + thumbY + 2, 4, this.thumbHeight - 1);
            graphics.setColor(23983);
            graphics.fillRect(trackX + 1, this.contentY + thumbY + 3, 3, this.thumbHeight - 2);
        }
        this.lastFrameTime = System.currentTimeMillis();
    }
    
    /**
     * Centres using textRenderer's width, not the lcdui font that is set here; xOffset shifts the
     * result.
     */
    public static void drawCenteredText(final Graphics graphics, final String string, final int y, final int xOffset) {
        graphics.setFont(TitleScreen.uiFont);
        final int width = TitleScreen.textRenderer.stringWidth(string);
        TitleScreen.textRenderer.drawString(graphics, string, (TitleScreen.screenWidth - width) / 2 + xOffset, y, 20);
    }
    
    public static void drawCenteredLine(final Graphics graphics, final String string, final int y) {
        drawCenteredText(graphics, string, y, 0);
    }
    
    /**
     * Picks the panel resource by mode (0 help, 1 credits) and sets menuReady, which runIntro's
     * loop turns into a showPanel call.
     */
    final void prepareTitle() {
        this.titleText = this.menuLabels[this.mode];
        this.menuReady = true;
        this.hasOptions = (this.mode >= 2);
        this.optionScroll = 0;
    }
    
    /**
     * Puts the selection back on the row that opens the current mode's panel: 3 for mode 0, 4 for
     * mode 1. Mode 2 instead queues a select at index -1, which ends the title screen. On the
     * first paint, refreshMenu replaces the index.
     */
    private final void resetMenuState() {
        this.redrawNeeded = true;
        this.menuLevel = 0;
        this.lastIndex = 0;
        this.menuReady = false;
        if (this.mode != 2) {
            this.menuIndex = 1;
            if (this.mode == 0) {
                this.menuIndex = 3;
            }
            if (this.mode == 1) {
                this.menuIndex = 4;
            }
            this.menuLevel = 0;
            this.lastIndex = -1;
            this.menuReady = false;
            this.currentAction = 0;
        }
        else {
            this.menuIndex = -1;
            this.currentAction = 53;
        }
    }
    
    /**
     * Paints synchronously and caps the frame rate at about 13 fps: a paint taking 20 ms is
     * followed by a 55 ms sleep so the frame lasts 75 ms.
     */
    private final void repaintAndWait() {
        if (this.host == null) {
            return;
        }
        final long startTime = System.currentTimeMillis();
        this.host.repaint();
        this.host.serviceRepaints();
        final long elapsed = System.currentTimeMillis() - startTime;
        final long frameMillis = 75L;
        if (elapsed < frameMillis) {
            try {
                Thread.sleep(frameMillis - elapsed);
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Blocks for the title screen's whole life. It plays the splash stages once, then polls keys
     * and redraws until shutdown clears running.
     */
    public final void runIntro() {
        if (!TitleScreen.inIntro) {
            applySoundSetting();
        }
        this.bufferGraphics.setColor(16777215);
        this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
        this.bufferGraphics.setColor(0);
        try {
            if (TitleScreen.splashActive) {
                final String logoPath = "/lp.png";
                this.logoImage = CalraRel.createImage(logoPath, "s");
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                this.bufferGraphics.drawImage(this.logoImage, TitleScreen.screenWidth / 2, TitleScreen.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                this.repaintAndWait();
                this.logoImage = null;
                // Any failure in the first stage just skips it.
                Thread.sleep(1500L);
                this.bufferGraphics.setColor(16777215);
                this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                this.bufferGraphics.setColor(0);
            }
        }
        catch (Exception ex) {}
        try {
            if (TitleScreen.splashActive) {
                this.bufferGraphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                // The next logo's bytes are located from a 3-byte header in the "lz" resource, and
                // the image is decoded from them past their own 3 leading bytes. Any failure from
                // here to the end of the slides exits the game.
                final byte[] header = GameData.instance.loadBytes("lz", 3);
                final int assetSize = MazeGame.bytesToInt(header[0], header[1]);
                final int assetOffset = 3 + assetSize;
                final int dataLength = header[2] - 3;
                final byte[] imageData = GameData.instance.loadScrambledBytes("lz", assetOffset, dataLength);
                this.logoImage = Image.createImage(imageData, 3, imageData.length - 3);
                long phaseStartTime = System.currentTimeMillis();
                this.wipeStep = 1;
                this.wipeWidth = 16;
                this.wipeOffset = 0;
                while (this.wipeStep != 0) {
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                    this.bufferGraphics.drawImage(this.logoImage, TitleScreen.screenWidth >> 1, TitleScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    this.drawCheckerWipe(this.bufferGraphics);
                    this.repaintAndWait();
                }
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                this.bufferGraphics.drawImage(this.logoImage, TitleScreen.screenWidth >> 1, TitleScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                this.repaintAndWait();
                phaseStartTime = System.currentTimeMillis() - phaseStartTime;
                try {
                    // The hold lasts 3 s minus twice the reveal time. If the reveal took over 1.5
                    // s the value is negative, Thread.sleep throws, and the catch skips the pause.
                    Thread.sleep(3000L - 2L * phaseStartTime);
                }
                catch (Exception ex2) {}
                this.wipeStep = -1;
                this.wipeWidth = 0;
                this.wipeOffset = this.tileWidth >> 1;
                while (this.wipeStep != 0) {
                    this.bufferGraphics.setColor(0);
                    this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                    this.bufferGraphics.drawImage(this.logoImage, TitleScreen.screenWidth >> 1, TitleScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    this.drawCheckerWipe(this.bufferGraphics);
                    this.repaintAndWait();
                }
                this.bufferGraphics.setFont(TitleScreen.uiFont);
                this.logoImage = null;
                this.bufferGraphics.setClip(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                final String logoPath = "/or_f.png";
                this.logoImage = CalraRel.createImage(logoPath, "s");
                // The slides reuse the tile fields: tileWidth becomes the screen centre, where the
                // slide stops, and tileHeight the top margin that centres the logo vertically.
                this.tileWidth = TitleScreen.screenWidth >> 1;
                this.tileHeight = TitleScreen.screenHeight - this.logoImage.getHeight() >> 1;
                this.wipeOffset = -this.logoImage.getWidth();
                this.wipeStep = (this.tileWidth - this.wipeOffset) / 15;
                phaseStartTime = System.currentTimeMillis();
                while (this.wipeStep != 0) {
                    this.drawSlideWipe(this.bufferGraphics, true);
                    this.repaintAndWait();
                }
                this.wipeOffset = -this.logoImage.getWidth();
                this.wipeStep = (this.tileWidth - this.wipeOffset) / 15;
                this.wipeFrame = 1;
                while (this.wipeStep != 0) {
                    this.drawSlideWipe(this.bufferGraphics, false);
                    this.repaintAndWait();
                }
                this.drawSlideWipe(this.bufferGraphics, false);
                this.repaintAndWait();
                phaseStartTime = System.currentTimeMillis() - phaseStartTime;
                try {
                    Thread.sleep(6000L - 2L * phaseStartTime);
                }
                catch (Exception ex3) {}
                // The exit slide starts at the centre and runs to twice the screen width, so it
                // leaves past the right edge: from 64 in steps of (128 + 64) / 15 = 12.
                this.tileWidth = 2 * TitleScreen.screenWidth;
                this.wipeOffset = TitleScreen.screenWidth >> 1;
                this.wipeStep = (TitleScreen.screenWidth + this.wipeOffset) / 15;
                this.wipeFrame = 1;
                while (this.wipeStep != 0) {
                    this.drawSlideWipe(this.bufferGraphics, false);
                    this.repaintAndWait();
                }
                this.wipeOffset = TitleScreen.screenWidth >> 1;
                this.wipeStep = (TitleScreen.screenWidth + this.wipeOffset) / 15;
                while (this.wipeStep != 0) {
                    this.drawSlideWipe(this.bufferGraphics, true);
                    this.repaintAndWait();
                }
            }
        }
        catch (Exception ex4) {
            MainMidlet.exitGame();
        }
        this.footerImage = null;
        this.logoImage = null;
        this.backgroundImage = null;
        try {
            final String logoPath = "/or.png";
            this.logoImage = CalraRel.createImage(logoPath, "s");
            // The tile fields are restored because the slides changed them, and drawCheckerWipe
            // needs 16 px tiles.
            this.tileHeight = 16;
            this.tileWidth = 16;
            this.wipeStep = 1;
            this.wipeWidth = 16;
            this.wipeOffset = 0;
            while (this.wipeStep != 0) {
                this.bufferGraphics.setColor(0);
                this.bufferGraphics.fillRect(0, 0, TitleScreen.screenWidth, TitleScreen.screenHeight);
                this.bufferGraphics.drawImage(this.logoImage, TitleScreen.screenWidth >> 1, TitleScreen.screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
                this.drawCheckerWipe(this.bufferGraphics);
                this.repaintAndWait();
            }
        }
        catch (Exception ex5) {}
        this.logoImage = null;
        // Splash is over: dispatch is allowed again and the first menu frame is drawn before keys
        // are taken.
        TitleScreen.splashActive = false;
        this.loading = false;
        this.handleKeyAction(0);
        this.currentAction = 0;
        this.pendingKey = 0;
        this.running = true;
        while (this.running) {
            try {
                boolean idleTick = true;
                if (this.pendingKey != 0) {
                    this.inputWaiting = true;
                    // Same wait as in runMenuLoop, but repeats after the first one use
                    // normalDelay: 20 × 3 ms ≈ 60 ms.
                    for (int j = 0; j < this.frameDelay; ++j) {
                        try {
                            Thread.sleep(3L);
                        }
                        catch (Exception ex6) {}
                        if (this.pendingKey == 0) {
                            break;
                        }
                        if (this.skipDelay) {
                            break;
                        }
                    }
                    this.handleKeyAction(this.pendingKey);
                    idleTick = false;
                    if (this.stopRequested) {
                        this.pendingKey = 0;
                        this.stopRequested = false;
                        this.frameDelay = 0L;
                    }
                    this.frameDelay = this.normalDelay;
                    if (this.skipDelay) {
                        this.skipDelay = false;
                        this.frameDelay = this.pauseDelay;
                    }
                }
                // Opening a panel blocks here until it is closed; input is then cleared so the
                // closing key does not reach the menu.
                if (this.menuReady) {
                    this.currentAction = 50;
                    this.pendingKey = this.currentAction;
                    this.showPanel();
                    this.currentAction = 0;
                    this.pendingKey = 0;
                    this.menuReady = false;
                    this.repaintAndWait();
                }
                this.updateBlink();
                // Redraws with no action only on passes without a key and only while something
                // animates.
                if (idleTick & (this.redrawNeeded | (this.armImage != null | TitleScreen.animating))) {
                    this.handleKeyAction(0);
                }
                Thread.sleep(3L);
            }
            catch (Exception ex7) {}
        }
    }
    
    public final void repaintScreen() {
        this.repaintAndWait();
    }
    
    /**
     * Lazy setup like paintScreen, then a synchronous repaint.
     */
    final void tickFrame() {
        if (this.needsSetup) {
            this.refreshMenu();
        }
        this.repaintAndWait();
    }
    
    /**
     * Sums only the char advances, without the lineGap that parseText adds per character, so
     * results are narrower than parseText's row widths.
     */
    static final int measureText(final FontRenderer fontRenderer, final String s) {
        int width = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            width += fontRenderer.charAdvance(s.charAt(i));
        }
        return width;
    }
    
    static final int measureString(final String s) {
        return measureText(TitleScreen.textRenderer, s);
    }
    
    /**
     * The buffer is sized from the shared screen size. needsSetup defers loading saved state to
     * the first paint or tick.
     */
    final void initBuffers() {
        this.bufferImage = Image.createImage(TitleScreen.screenWidth, TitleScreen.screenHeight);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.rowText = new String[this.maxRows + 2];
        this.prepareTitle();
        this.resetMenuState();
        this.needsSetup = true;
        this.finished = false;
        this.redrawNeeded = true;
        this.loading = true;
        this.screenMode = 1;
    }
    
    /**
     * Continue is allowed once past stage 1 or with a non-zero levelIndex.
     */
    private final boolean hasProgress() {
        return GameData.stage > 1 | GameData.levelIndex != 0;
    }

    
    /**
     * Restores the same shared defaults the static initializer sets.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("s");
        TitleScreen.splashActive = true;
        TitleScreen.creditsUnlocked = false;
        TitleScreen.animating = true;
        TitleScreen.inIntro = true;
        TitleScreen.screenWidth = 128;
        TitleScreen.screenHeight = 128;
        TitleScreen.creditsOpened = false;
        TitleScreen.levelMode = false;
    }

    /**
     * After this the screen size is 0 and the fonts are null, so loadFonts and the size must be
     * set again before another TitleScreen is built.
     */
    public static void staticSuperCleaningRoutine() {
        TitleScreen.screenHeight = 0;
        TitleScreen.screenWidth = 0;
        TitleScreen.animating = false;
        TitleScreen.creditsUnlocked = false;
        TitleScreen.textRenderer = null;
        TitleScreen.uiFont = null;
        TitleScreen.splashActive = false;
        TitleScreen.creditsOpened = false;
        TitleScreen.inIntro = false;
        TitleScreen.levelMode = false;
    }
}
