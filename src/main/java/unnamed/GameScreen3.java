/*
 * Full-screen canvas that owns the game loop, input state, music players and text lookup. The
 * constructor stores the midlet, fixes a 204-pixel-high view, loads the language table, shows
 * itself and starts a thread. That thread's run() builds and initialises a GameScene, then calls
 * its update about every 65 ms while the canvas is shown. paint shows a splash until that setup
 * ends, and afterwards draws the scene only when requestRepaint has set a flag. Key codes become
 * bit masks gathered in keyState, and static tables map sound numbers to MIDI players, stopping
 * the current player before another starts.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.telrivia.fullscreen.FullE398Canvas;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public class GameScreen3 extends FullE398Canvas implements Runnable {
    public static Font plainFont;
    public static Font boldFont;
    public static int plainBaseline;
    public static int plainHeight;
    public static int boldBaseline;
    public static int boldHeight;
    /**
     * View size and its centre, filled once in the constructor; centerX and centerY are half the
     * view size, rounded down by the shift.
     */
    public static int viewWidth;
    public static int viewHeight;
    public static int centerX;
    public static int centerY;
    public FakeDisplay display;
    /**
     * Loop condition of run(); it is set only after the scene is initialised, and clearing it
     * through stopRunning ends the loop and ends the midlet.
     */
    private boolean running;
    /**
     * True until run() has built the scene; while true, paint draws only the splash text.
     */
    private boolean splashShowing;
    public GameScene scene;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Bit set of held game keys built from getGameAction masks: a press ORs its bit in and a
     * release clears it.
     */
    public int keyState;
    private static Random random;
    /**
     * One-element array whose slot 0 decides whether startTrack may start a player.
     */
    public static boolean[] soundEnabled;
    public static String[] titles;
    public static AppMidlet midlet;
    /**
     * Set by showScreen so that the following hideNotify can tell a deliberate screen change from
     * any other reason the canvas was hidden.
     */
    public boolean switchingScreen;
    /**
     * Makes paint draw the scene; requestRepaint sets it and paint clears it, so repaints the
     * system asks for on its own draw nothing once the splash is gone.
     */
    public boolean repaintRequested;
    public static String[] musicNames;
    /**
     * Per player, 1 means the track may play; stopMusic also acts only on tracks marked 1.
     */
    public static byte[] musicPlayable;
    /**
     * Maps a sound number to a player index; numbers 4, 6 and 8 all reach player 6, and 5, 7 and 9
     * all reach player 5, so they share those players.
     */
    public static byte[] musicTrackIndex;
    public static Player[] players;
    public static Player currentPlayer;
    /**
     * True only for players that loadMusic created and realized without error.
     */
    private static boolean[] playerLoaded;
    /**
     * Index of the player now playing, or -1 when none is.
     */
    public static int currentTrack;
    public static byte[][] levelData;
    public static String[] cachedLabels;
    public static String cachedText;
    /**
     * Text table filled by loadLang and read by getText.
     */
    public static String[] langStrings;

    public GameScreen3(AppMidlet midlet) {
        this.running = false;
        this.splashShowing = true;
        this.switchingScreen = false;
        this.repaintRequested = false;
        this.setFullScreenMode(true);
        try {
            // Stored before loadLang because resource loading goes through midlet.getClass().
            GameScreen3.midlet = midlet;
            this.display = FakeDisplay.getDisplay(midlet);
            GameScreen3.screenWidth = this.getWidth();
            // Height is fixed at 204 whatever the canvas reports, while the width follows
            // getWidth().
            GameScreen3.screenHeight = 204;
            GameScreen3.viewWidth = GameScreen3.screenWidth;
            GameScreen3.viewHeight = GameScreen3.screenHeight;
            GameScreen3.centerX = GameScreen3.viewWidth >> 1;
            GameScreen3.centerY = GameScreen3.viewHeight >> 1;
            loadLang("/lang.dat");
            // Relies on langStrings being loaded on the line above, otherwise getText would throw.
            GameScreen3.titles = new String[] { getText(32) };
            this.display.setCurrent(this);
            // The game thread starts only after the canvas is current; from here run() takes over.
            new Thread(this).start();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any setup failure stops the loop and replaces the screen with an error alert.
            this.showFatalError(ex.toString());
        }
    }

    public static int identity(int value) {
        return value;
    }

    /**
     * Treats the top byte as opacity and blends the colour toward white: a top byte of 0xFF keeps
     * the colour exactly and 0 gives white. For 0x80FF0000 the top byte is 128, so alpha is 127
     * and the result is (255, 127, 127).
     */
    public static void setArgbColor(Graphics g, int argb) {
        final int alpha = 255 - (argb >> 24 & 0xFF);
        final int r = argb >> 16 & 0xFF;
        final int g2 = argb >> 8 & 0xFF;
        final int b = argb & 0xFF;
        g.setColor((255 - r) * alpha / 255 + r, (255 - g2) * alpha / 255 + g2, (255 - b) * alpha / 255 + b);
    }

    /**
     * The store is created if absent and holds one record: an empty store gets the data added,
     * otherwise record 1 is overwritten.
     */
    public static void saveRecord(String storeName, byte[] data) throws RecordStoreException {
        RecordStore rs = CalraRel.openRecordStore(storeName, true, "bt");
        if (rs.getNumRecords() == 0) {
            rs.addRecord(data, 0, data.length);
        } else {
            rs.setRecord(1, data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /**
     * Opening without create means a missing store throws a RecordStoreException instead of
     * returning empty data.
     */
    public static byte[] loadRecord(String storeName) throws RecordStoreException {
        RecordStore rs = CalraRel.openRecordStore(storeName, false, "bt");
        final byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Draws a black copy one pixel down and right, then white on top, giving a drop shadow.
     */
    public static void drawShadowText(Graphics g, String text, int x, int y, int anchor) {
        g.setColor(0);
        g.drawString(text, x + 1, y + 1, anchor);
        g.setColor(16777215);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws the text in a dark yellow, then again in a lighter yellow clipped to a band starting
     * at y whose height is the baseline minus half of it, so a baseline of 13 gives 13 - 6 = 7
     * pixels. Each shade step halves every colour component, so shade 0 is full strength.
     */
    public static void drawEmbossedText(Graphics g, String text, int x, int y, int anchor, int shade) {
        g.setColor(188 >> shade << 16 | 185 >> shade << 8 | 57 >> shade);
        g.drawString(text, x, y, anchor);
        // The clip is saved because clipRect only narrows the current clip; it is restored after
        // the second pass.
        final int clipX = g.getClipX();
        final int clipY = g.getClipY();
        final int clipW = g.getClipWidth();
        final int clipH = g.getClipHeight();
        // Redraw the upper half of the text in a lighter colour
        g.clipRect(0, y, GameScreen3.screenWidth, g.getFont().getBaselinePosition() - g.getFont().getBaselinePosition() / 2);
        g.setColor(248 >> shade << 16 | 242 >> shade << 8 | 98 >> shade);
        g.drawString(text, x, y, anchor);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Grey of 255 shifted right by shade: shade 1 gives 127, and shade 8 or more gives black.
     */
    public static void drawDimText(Graphics g, String text, int x, int y, int anchor, int shade) {
        final int v = 255 >> shade;
        g.setColor(v << 16 | v << 8 | v);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Grey in proportion to current out of steps, for fades; steps must be non-zero. With steps 4
     * and current 1 the grey is 63.
     */
    public static void drawFadedText(Graphics g, String text, int x, int y, int anchor, int steps, int current) {
        final int v = 255 * current / steps;
        g.setColor(v << 16 | v << 8 | v);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Marks the switch before changing screens so hideNotify passes false to the scene's pause.
     */
    public void showScreen(Displayable screen) {
        this.switchingScreen = true;
        this.display.setCurrent(screen);
    }

    /**
     * Clears the switch flag and any keys held before the canvas was hidden, then lets the scene
     * react.
     */
    public void showNotify() {
        this.switchingScreen = false;
        this.keyState = 0;
        if (this.scene != null) {
            this.scene.onShow();
        }
    }

    /**
     * The scene's pause gets true only when something other than showScreen hid the canvas; keys
     * are cleared so none stays held while hidden.
     */
    public void hideNotify() {
        this.keyState = 0;
        if (this.scene != null) {
            this.scene.pause(!this.switchingScreen);
        }
        this.switchingScreen = false;
    }

    /**
     * Assumes the scene exists, which holds only after run() has built it.
     */
    public void pauseScene() {
        this.scene.pause(false);
    }

    /**
     * serviceRepaints waits for the pending paint to finish, so the scene has been drawn when this
     * returns.
     */
    public void requestRepaint() {
        this.repaintRequested = true;
        this.repaint();
        this.serviceRepaints();
    }

    public void paint(Graphics g) {
        if (this.splashShowing) {
            g.setColor(0);
            g.fillRect(0, 0, GameScreen3.screenWidth, GameScreen3.screenHeight);
            g.setFont(GameScreen3.plainFont);
            // Anchor 17 is TOP | HCENTER, which centres the text horizontally on the view centre.
            drawEmbossedText(g, getText(52), GameScreen3.centerX, GameScreen3.centerY, 17, 0);
            return;
        }
        // Draws only once the loop runs and a frame was requested, so each requestRepaint draws
        // once.
        if (this.running && this.repaintRequested) {
            this.repaintRequested = false;
            this.scene.draw(g);
        }
    }

    /**
     * Maps key codes to one-bit masks: keys '2', '8', '4', '6' and '5' give 1, 2, 4, 8 and 16, the
     * same masks the fallback gives for UP, DOWN, LEFT, RIGHT and FIRE. The other digits, codes 21
     * and 22, and '*' get their own higher bits.
     */
    public int getGameAction(int keyCode) {
        switch (keyCode) {
            case 49: {
                return 64;
            }
            case 48: {
                return 32;
            }
            case 50: {
                return 1;
            }
            case 56: {
                return 2;
            }
            case 52: {
                return 4;
            }
            case 54: {
                return 8;
            }
            case 53: {
                return 16;
            }
            case 51: {
                return 128;
            }
            case 57: {
                return 512;
            }
            case 55: {
                return 256;
            }
            case 21: {
                return 1024;
            }
            case 22: {
                return 2048;
            }
            case 42: {
                return 4096;
            }
            // Codes not listed fall back to the platform game action; anything still unknown
            // becomes 8192, shared by all such keys.
            default: {
                switch (super.getGameAction(keyCode)) {
                    case 1: {
                        return 1;
                    }
                    case 6: {
                        return 2;
                    }
                    case 2: {
                        return 4;
                    }
                    case 5: {
                        return 8;
                    }
                    case 8: {
                        return 16;
                    }
                    default: {
                        return 8192;
                    }
                }
            }
        }
    }

    /**
     * Key '5' (53) sets bit 16, as does a key the platform reports as FIRE.
     */
    public void KEYPRESSED(int keyCode) {
        this.pressKey(this.getGameAction(keyCode));
    }

    /**
     * True if any bit of the mask is held, so a mask of several keys tests for any one of them.
     */
    public boolean isKeyHeld(int mask) {
        return (this.keyState & mask) != 0x0;
    }

    /**
     * Because every unknown key maps to 8192, releasing one of them clears that bit even if
     * another such key is still down.
     */
    public void KEYRELEASED(int keyCode) {
        this.releaseKey(this.getGameAction(keyCode));
    }

    public void pressKey(int mask) {
        this.keyState |= mask;
    }

    public void releaseKey(int mask) {
        this.keyState &= ~mask;
    }

    public void clearKeys() {
        this.keyState = 0;
    }

    public boolean anyKeyHeld() {
        return this.keyState != 0;
    }

    public void stopRunning() {
        this.running = false;
    }

    /**
     * Stops the loop first, then shows an error alert that stays until dismissed.
     */
    public void showFatalError(String message) {
        this.stopRunning();
        final Alert alert = new Alert("Fatal error!", message, null, AlertType.ERROR);
        alert.setTimeout(Alert.FOREVER);
        this.display.setCurrent(alert);
    }

    /**
     * Game thread: builds the scene, then loops at a target of 65 ms per frame until running is
     * cleared.
     */
    public void run() {
        try {
            // The scene reaches this canvas through its static screen field, so that field is set
            // before the scene is built.
            GameScene.screen = this;
            this.scene = new GameScene();
            this.scene.init();
            this.running = true;
            // Only from here does paint stop showing the splash.
            this.splashShowing = false;
            while (this.running) {
                final long startTime = System.currentTimeMillis();
                // While the canvas is hidden, updates are skipped but the loop keeps sleeping.
                if (this.isShown()) {
                    this.scene.update();
                }
                // Sleeps for what remains of 65 ms but at least 5 ms: an update taking 20 ms
                // sleeps 45 ms, and one taking 70 ms sleeps 5 ms.
                int delay = 65 - (int) (System.currentTimeMillis() - startTime);
                if (delay < 5) {
                    delay = 5;
                }
                if (delay > 0) {
                    try {
                        Thread.sleep(delay);
                    } catch (Exception ex) {
                    }
                }
            }
            // Reached once running goes false; the midlet is told to end.
            if (GameScreen3.midlet != null) {
                GameScreen3.midlet.notifyDestroyed();
                GameScreen3.midlet.destroyApp(true);
            }
        } catch (Exception ex2) {
            ex2.printStackTrace();
            // An exception escaping the loop ends it and shows the error alert.
            this.showFatalError(ex2.toString());
        }
    }

    public static void ignore(int value) {
    }

    /**
     * n is a sound number looked up in musicTrackIndex, and n2 a loop count.
     */
    public static void playSound(int n, int n2) {
        startTrack(n, n2);
    }

    public static void stopSound(int n) {
        stopTrack(n);
    }

    /**
     * Stops the current player only when its track is marked playable, and then resets
     * currentTrack to -1.
     */
    public static void stopMusic() {
        try {
            if (GameScreen3.currentPlayer != null && GameScreen3.currentTrack != -1 && GameScreen3.musicPlayable[GameScreen3.currentTrack] == 1) {
                GameScreen3.currentPlayer.stop();
                GameScreen3.currentPlayer.deallocate();
                GameScreen3.currentPlayer = null;
                GameScreen3.currentTrack = -1;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Builds one realized MIDI player per name from name + ".mid"; a failure leaves that slot
     * unloaded, so the track stays silent instead of aborting the rest. midlet must be set first
     * because openResource uses it.
     */
    public static void loadMusic() {
        for (int i = 0; i < 10; ++i) {
            GameScreen3.playerLoaded[i] = false;
            try {
                final InputStream is = openResource(GameScreen3.musicNames[i] + ".mid");
                GameScreen3.players[i] = Manager.createPlayer(is, "audio/midi");
                GameScreen3.players[i].realize();
                GameScreen3.playerLoaded[i] = true;
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Plays sound number n after stopping any current player, and stops it even when sound is off.
     * Numbers past the table are ignored and errors are swallowed, so a failed start is silent.
     */
    public static void startTrack(int n, int n2) {
        try {
            if (n >= GameScreen3.musicTrackIndex.length) {
                return;
            }
            final byte trackId = GameScreen3.musicTrackIndex[n];
            if (!GameScreen3.playerLoaded[trackId]) {
                return;
            }
            if (GameScreen3.currentPlayer != null) {
                GameScreen3.currentPlayer.stop();
                GameScreen3.currentPlayer.deallocate();
                GameScreen3.currentPlayer = null;
                GameScreen3.currentTrack = -1;
            }
            if (GameScreen3.musicPlayable[trackId] == 1 && GameScreen3.soundEnabled[0]) {
                GameScreen3.currentPlayer = GameScreen3.players[trackId];
                // A loop count of 0 becomes -1, which Player treats as looping until stopped;
                // playSound(5, 0) loops the "stage1s" player.
                if (n2 == 0) {
                    n2 = -1;
                }
                GameScreen3.currentPlayer.setLoopCount(n2);
                GameScreen3.currentPlayer.start();
                GameScreen3.currentTrack = trackId;
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Stops only if the player mapped from n is the one playing; since 4 and 6 share player 6,
     * stopTrack(6) also stops music started with playSound(4, ...).
     */
    public static void stopTrack(int n) {
        try {
            if (n >= GameScreen3.musicTrackIndex.length) {
                return;
            }
            final byte trackId = GameScreen3.musicTrackIndex[n];
            if (!GameScreen3.playerLoaded[trackId]) {
                return;
            }
            if (GameScreen3.currentPlayer != null && GameScreen3.currentTrack == trackId) {
                GameScreen3.currentPlayer.stop();
                GameScreen3.currentPlayer.deallocate();
                GameScreen3.currentPlayer = null;
                GameScreen3.currentTrack = -1;
            }
        } catch (Exception ex) {
        }
    }

    public static void preloadResource(String path) throws Exception {
    }

    /**
     * Reads the whole resource one byte at a time until read() returns -1, adding a leading "/" to
     * the name. Errors are rethrown unchecked, so the original exception type reaches the caller.
     */
    public static byte[] readResource(String resourceName) {
        try {
            DataInputStream dataInputStream = new DataInputStream(CalraRel.getResourceAsStream(GameScreen3.midlet.getClass(), "/" + resourceName, "bt"));
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            int read;
            while ((read = dataInputStream.read()) != -1) {
                byteArrayOutputStream.write(read);
            }
            dataInputStream.close();
            return byteArrayOutputStream.toByteArray();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    public static InputStream openResource(String path) {
        return CalraRel.getResourceAsStream(GameScreen3.midlet.getClass(), "/" + path, "bt");
    }

    /**
     * Drops the references to the cached text, labels and level data.
     */
    public static void clearCaches() {
        GameScreen3.cachedText = null;
        GameScreen3.levelData = null;
        GameScreen3.cachedLabels = null;
    }

    /**
     * The resource holds a big-endian int count followed by that many readUTF strings, and the
     * count is returned. langStrings is cleared first, so after a failure it holds null or a
     * partly filled array, never the old table.
     */
    public static int loadLang(String resourcePath) {
        try {
            GameScreen3.langStrings = null;
            InputStream inputStream = CalraRel.getResourceAsStream(GameScreen3.midlet.getClass(), resourcePath, "bt");
            DataInputStream dataInputStream = new DataInputStream(inputStream);
            GameScreen3.langStrings = new String[dataInputStream.readInt()];
            for (int i = 0; i < GameScreen3.langStrings.length; ++i) {
                GameScreen3.langStrings[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
            return GameScreen3.langStrings.length;
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    /**
     * Indexes past the table return a "No text: " placeholder with the index; negative indexes
     * throw.
     */
    public static String getText(int index) {
        if (index < GameScreen3.langStrings.length) {
            return GameScreen3.langStrings[index];
        }
        return "No text: " + index;
    }

    /**
     * Each argument fills the next remaining "%U" in turn because replaceToken changes only the
     * first: "%U of %U" with {"3", "5"} gives "3 of 5". Surplus arguments change nothing, and a
     * replacement that itself contains "%U" is filled by the next argument.
     */
    public static String formatTextArgs(int resourceIndex, String[] args) {
        String text = getText(resourceIndex);
        if (args.length == 1) {
            text = replaceToken(text, "%U", args[0]);
        } else {
            for (int i = 0; i < args.length; ++i) {
                text = replaceToken(text, "%U", args[i]);
            }
        }
        return text;
    }

    public static String formatTextArg(int resourceIndex, String arg) {
        return replaceToken(getText(resourceIndex), "%U", arg);
    }

    // Replaces the first occurrence of token only
    public static String replaceToken(String source, String token, String replacement) {
        String result;
        // replaceToken("a%Ub", "%U", "x") gives "axb"; text without the token comes back
        // unchanged.
        final int idx = source.indexOf(token);
        if (idx >= 0) {
            result = source.substring(0, idx) + replacement + source.substring(idx + token.length());
        } else {
            result = source;
        }
        return result;
    }

    /**
     * Repeats the static initializer's assignments, so calling it resets fonts, metrics and music
     * tables, and installs a new empty players array.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bt");
        GameScreen3.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen3.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameScreen3.plainBaseline = GameScreen3.plainFont.getBaselinePosition();
        GameScreen3.plainHeight = GameScreen3.plainFont.getHeight();
        GameScreen3.boldBaseline = GameScreen3.boldFont.getBaselinePosition();
        GameScreen3.boldHeight = GameScreen3.boldFont.getHeight();
        GameScreen3.random = new Random();
        GameScreen3.soundEnabled = new boolean[] { true };
        GameScreen3.musicNames = new String[] { "map", "gameover", "clear", "boss", "stage1a", "stage1s", "stage2a", "stage2s", "stage3a", "stage3s" };
        GameScreen3.musicPlayable = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        GameScreen3.musicTrackIndex = new byte[] { 0, 1, 2, 3, 6, 5, 6, 5, 6, 5 };
        GameScreen3.players = new Player[GameScreen3.musicNames.length];
        GameScreen3.playerLoaded = new boolean[10];
        GameScreen3.currentTrack = -1;
    }

    /**
     * Nulls or zeroes most shared state, so text, sound and screen-size calls fail or see zeros
     * until these fields are set again.
     */
    public static void staticSuperCleaningRoutine() {
        GameScreen3.viewWidth = 0;
        GameScreen3.viewHeight = 0;
        GameScreen3.centerX = 0;
        GameScreen3.centerY = 0;
        GameScreen3.screenWidth = 0;
        GameScreen3.screenHeight = 0;
        GameScreen3.random = null;
        GameScreen3.soundEnabled = null;
        GameScreen3.titles = null;
        GameScreen3.midlet = null;
        GameScreen3.players = null;
        GameScreen3.currentPlayer = null;
        GameScreen3.playerLoaded = null;
        GameScreen3.currentTrack = 0;
        GameScreen3.levelData = null;
        GameScreen3.cachedLabels = null;
        GameScreen3.cachedText = null;
        GameScreen3.langStrings = null;
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so the original checked exception propagates
        // unchanged; the RuntimeException return type only lets callers write throw rethrow(t).
        throw (T) thrown;
    }

    static {
        // Small system fonts and their metrics are fixed once here so layout code can use the
        // cached numbers.
        CalraRel.classLoaded("bt");
        GameScreen3.plainFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen3.boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        GameScreen3.plainBaseline = GameScreen3.plainFont.getBaselinePosition();
        GameScreen3.plainHeight = GameScreen3.plainFont.getHeight();
        GameScreen3.boldBaseline = GameScreen3.boldFont.getBaselinePosition();
        GameScreen3.boldHeight = GameScreen3.boldFont.getHeight();
        GameScreen3.random = new Random();
        GameScreen3.soundEnabled = new boolean[] { true };
        GameScreen3.musicNames = new String[] { "map", "gameover", "clear", "boss", "stage1a", "stage1s", "stage2a", "stage2s", "stage3a", "stage3s" };
        GameScreen3.musicPlayable = new byte[] { 1, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
        GameScreen3.musicTrackIndex = new byte[] { 0, 1, 2, 3, 6, 5, 6, 5, 6, 5 };
        GameScreen3.players = new Player[GameScreen3.musicNames.length];
        GameScreen3.playerLoaded = new boolean[10];
        GameScreen3.currentTrack = -1;
    }
}
