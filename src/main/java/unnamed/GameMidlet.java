/*
 * Holds the MIDlet's shared static services. The constructor builds the font lookup, the first
 * start shows a GameLoopCanvas, and other code reaches the helpers through static methods and the
 * instance field. Saved data goes through writeRecord and readRecord, which keep one record per
 * named store; strings are stored as two bytes per character, and high scores as 8-character
 * fields. Text drawing maps each character through charMap to a glyph frame of the loaded font,
 * and wrapText measures lines by calling drawText with a null Graphics. A loader thread loads
 * resources while loadProgress counts from 0 to 100, and one current MIDI player plays with at
 * most one queued successor.
 */
package unnamed;

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.telrivia.fullscreen.FullVxxxCanvas;
import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class GameMidlet extends FakeMIDlet implements Runnable, PlayerListener {
    static {
        CalraRel.classLoaded("bb");
    }

    /**
     * Set by the constructor; static helpers such as startLoading and exitGame reach the running
     * MIDlet through it.
     */
    public static GameMidlet instance;

    private static Random random = new Random();
    public static FullVxxxCanvas currentScreen;
    public static String[] scoreNames;
    public static int[] scoreValues;

    private static Object currentPlayer = null;
    private static Object pendingPlayer = null;

    private static String[] loadNames;
    private static int[] loadIndices;

    public static int loadCount;
    public static int loadProgress;
    public static boolean loadFailed;

    public static Z font;
    private static byte[][] charMap;
    public static int spaceWidth = 8;

    public Thread loadThread;
    public Thread deleteThread;
    public static boolean paused;

    public boolean started = false;

    public GameMidlet() {
        instance = this;
        initCharMap();
    }

    /**
     * Returns 0 for an n of 0 rather than dividing by zero; otherwise it returns the absolute
     * value of a random int modulo n, so an n of 6 gives 0 to 5.
     */
    public static final int randomInt(int n) {
        if (n == 0) {
            return 0;
        }
        return Math.abs(random.nextInt()) % n;
    }

    public static final void collectGarbage() {
        try {
            System.gc();
        } catch (Exception ignored) {}
    }

    @Override
    protected final void startApp() {
        // The flag stops a resume after pauseApp from building a second game screen, so only the
        // first call creates and shows it.
        if (!started) {
            started = true;
            currentScreen = new GameLoopCanvas(1);
            FakeDisplay.getDisplay(this).setCurrent(currentScreen);
        }
    }

    /**
     * Stores the level as a single character-code byte, so level 2 is saved as 67;
     * GameLevel.maxLevel is updated at once.
     */
    public static final void saveCounter(int level) {
        GameLevel.maxLevel = level;
        byte[] mem = new byte[]{(byte) (65 + level)};
        writeRecord("CNT", mem);
    }

    @Override
    protected final void pauseApp() {
        paused = true;
    }

    @Override
    protected final void destroyApp(boolean unconditional) {
        currentScreen = null;
        FakeDisplay.getDisplay(this).setCurrent(currentScreen);
        notifyDestroyed();
    }

    public static final void exitGame() {
        instance.destroyApp(true);
    }


    /**
     * Starts from fresh built-in default tables, then overwrites entries from the "PHI" record; a
     * missing record reads as an empty string, so all defaults stay.
     */
    public static final void loadHighScores() {
        String[] defaultNames = new String[]{"\u0424A\u041aTOP", "CTPAXA", "\u0424A\u041aTOP", "CTPAXA", "\u0424A\u041aTOP", "CTPAXA", "\u0424A\u041aTOP", "CTPAXA", "\u0424A\u041aTOP", "CTPAXA"};
        int[] defaultScores = new int[]{10000, 8000, 6000, 4000, 2000, 1000, 800, 600, 400, 100};
        scoreNames = defaultNames;
        scoreValues = defaultScores;
        int pos = 0;
        String saved = readString("PHI");
        // each entry is an 8-char name field followed by an 8-char score field
        for (int i = 0; i < scoreNames.length; i++) {
            try {
                // Entries past the end of the saved text keep their defaults, and an empty name or
                // score field also leaves the default in place.
                if (pos < saved.length()) {
                    String name = saved.substring(pos, pos + 8).trim();
                    pos += 8;
                    String value = saved.substring(pos, pos + 8).trim();
                    pos += 8;
                    if (name.length() > 0) {
                        scoreNames[i] = name;
                    }
                    if (value.length() > 0) {
                        // A score that fails to parse keeps its default value, although the name
                        // read for that entry has already been set.
                        scoreValues[i] = Integer.parseInt(value);
                    }
                }
            } catch (NumberFormatException ignored) {}
        }
    }

    /**
     * Finds the first entry strictly lower than the new value and inserts there, so a tie ranks
     * below existing equal scores, and a value not above any entry is dropped. For scores 600,
     * 400, 100 at the end, inserting 500 puts it where 400 was, moves 400 to the last slot and
     * discards 100.
     */
    public static final void insertScore(String name, int value) {
        for (int i = 0; i < scoreNames.length; i++) {
            if (scoreValues[i] < value) {
                // shift the remaining entries down; the last one drops off
                for (; i < scoreNames.length; i++) {
                    String nameTemp = scoreNames[i];
                    int temp = scoreValues[i];
                    scoreNames[i] = name;
                    scoreValues[i] = value;
                    name = nameTemp;
                    value = temp;
                }
            }
        }
    }

    /**
     * Pads each name and each score with spaces to the next multiple of 8 characters, the layout
     * loadHighScores reads back when each field fits in 8 characters.
     */
    public static final void saveHighScores() {
        String result = "";
        for (int i = 0; i < scoreNames.length; i++) {
            result = result + scoreNames[i];
            while (result.length() % 8 > 0) {
                result = result + ' ';
            }
            result = result + scoreValues[i];
            while (result.length() % 8 > 0) {
                result = result + ' ';
            }
        }
        saveString("PHI", result);
    }

    /**
     * The last slot is the lowest because insertScore keeps the table in descending order.
     */
    public static final int getLowestScore() {
        return scoreValues[scoreValues.length - 1];
    }

    /**
     * Each character becomes two bytes, low byte first, which is the layout readString decodes.
     */
    public static final void saveString(String recName, String str) {
        byte[] bytes = new byte[str.length() * 2];
        for (int i = 0; i < str.length(); i++) {
            bytes[i * 2] = (byte) (str.charAt(i) & 0xFF);
            bytes[i * 2 + 1] = (byte) (str.charAt(i) >> 8 & 0xFF);
        }
        writeRecord(recName, bytes);
    }

    /**
     * Deleting the store first means a named store holds exactly one record after a successful
     * write; failures in either step are ignored, so a failed save raises nothing.
     */
    public static final void writeRecord(String recName, byte[] data) {
        try {
            CalraRel.deleteRecordStore(recName, "bb");
        } catch (Exception ignored) {}
        try {
            RecordStore raf = CalraRel.openRecordStore(recName, true, "bb");
            raf.addRecord(data, 0, data.length);
            raf.closeRecordStore();
        } catch (Exception ignored) {}
    }

    public static final String readString(String recName) {
        byte[] bytes = readRecord(recName);
        String result = "";
        // Rebuilds each character from a pair of bytes with the second byte as the high byte,
        // undoing saveString.
        for (int i = 0; i < bytes.length; i += 2) {
            result = result + (char) ((bytes[i + 1] << 8) + (bytes[i] & 0xFF));
        }
        return result;
    }

    /**
     * Returns the first record found, or an empty array when the store is missing, is empty or
     * fails to open, so callers never receive null.
     */
    public static final byte[] readRecord(String recName) {
        byte[] data = null;
        try {
            RecordStore raf = CalraRel.openRecordStore(recName, false, "bb");
            RecordEnumeration recenum = raf.enumerateRecords(null, null, false);
            if (recenum.hasNextElement()) {
                data = raf.getRecord(recenum.nextRecordId());
            }
            raf.closeRecordStore();
        } catch (Exception ignored) {}
        if (data == null) {
            data = new byte[0x0];
        }
        return data;
    }

    /**
     * Walks the length-prefixed blocks and returns block number blockIndex, counted from 0: for a
     * blockIndex of 2, the first two blocks are skipped and the third is read in full. Any I/O
     * failure returns null.
     */
    public static final byte[] loadResourceBlock(String resName, int blockIndex) {
        try {
            InputStream is = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), resName, "bb");
            // blocks are stored one after another, each prefixed by a big-endian 16-bit length
            while (true) {
                int n1 = is.read();
                int n2 = is.read();
                int length = n1 & 0xFF;
                length = length << 8 | n2 & 0xFF;
                // Blocks are skipped only before the wanted one; once blockIndex reaches 0, that
                // block's bytes are read instead.
                if (blockIndex > 0) {
                    is.skip(length);
                }
                if (blockIndex-- <= 0) {
                    byte[] buffer = new byte[length];
                    Z.readFully(is, buffer);
                    return buffer;
                }
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * With a lineLimit of 0 or more, only the characters of that line, counted from 0, are kept. A
     * lineLimit of 1 skips the first line, collects the second without carriage returns, and stops
     * at its newline. A null path reads /text.txt, and any failure returns null.
     */
    public static final String readTextLines(String path, int lineLimit) {
        try {
            String src = new String("");
            if (path == null) {
                path = "/text.txt";
            }
            InputStream is = CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), path, "bb");
            // little-endian 16-bit characters after a two-byte header; a negative lineLimit reads everything
            is.skip(0x2);
            int lo = is.read();
            // Each character is the next byte shifted high and joined with the previous low byte;
            // at end of stream read returns -1, which makes the combined value negative and ends
            // the loop.
            for (int ch = is.read() << 8 | lo & 0xFF; ch >= 0; ch = is.read() << 8 | lo & 0xFF) {
                char c = (char) ch;
                if (lineLimit < 0) {
                    src = src + c;
                } else if (c == '\n') {
                    if (--lineLimit < 0) {
                        break;
                    }
                } else if (lineLimit == 0 && c != '\r') {
                    src = src + c;
                }
                lo = is.read();
            }
            is.close();
            collectGarbage();
            return src;
        } catch (Exception e) {
            return null;
        }
    }

    public static final void initCharMap() {
        // Initialize char map (8 pages x 256 bytes each, pages created on demand)
        charMap = new byte[8][];

        // Glyph order of the font
        String fontChars = "A\u0411B\u0413\u0414E\u0401\u04163\u0418\u0419\u041a\u041bMHO\u041fPCTY\u0424X\u0426\u0427\u0428\u0429\u042a\u042b\u042c\u042d\u042e\u042f.<>%-,()LGVRDI!012456789:";
        char[] chars = fontChars.toCharArray();

        // Load font sprite sheet
        font = Z.load("/font.bin", 0x0);

        // Build char->index map
        for (int i = 0; i < chars.length; i++) {
            // The high byte of the character selects a page and the low byte selects the slot, so
            // only pages that hold font characters are allocated.
            int page = chars[i] >> 8 & 0xFF;
            if (charMap[page] == null) {
                charMap[page] = new byte[256];
            }
            charMap[page][chars[i] & 0xFF] = (byte) i;
        }

        // Copy uppercase A-Z (0x41-0x5A) to lowercase a-z (0x61-0x7A)
        System.arraycopy(charMap[0], 65, charMap[0], 97, 26);
    }

    /**
     * Returns the drawn width in pixels, and a null Graphics measures without drawing. An x of
     * -1024 centres the text: a 60-pixel text on a 176-pixel screen starts at x 58.
     */
    public static final int drawText(Graphics g, String text, int x, int y) {
        if (x == -1024) {
            x = (currentScreen.getWidth() - drawText(null, text, 0x0, 0x0)) / 2;
        }
        int startX = x;
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            char ch = chars[i];
            int charIndex = 0;
            if (ch == ' ') {
                x += spaceWidth;
            } else {
                int highByte = ch >> 8 & 0xFF;
                int lowByte = ch & 0xFF;
                charIndex = charMap[highByte][lowByte];
                if (g != null) {
                    // Two characters are drawn 3 and 4 pixels higher than the rest.
                    if (ch == '\u0419') {
                        font.draw(g, charIndex, x, y - 3);
                    } else if (ch == '\u0401') {
                        font.draw(g, charIndex, x, y - 4);
                    } else {
                        font.draw(g, charIndex, x, y);
                    }
                }
                // Each glyph advances x by its frame width plus its per-frame horizontal offset.
                x += font.frames[charIndex].getWidth() + font.frameOffsetX[charIndex];
            }
        }
        return x - startX;
    }

    /**
     * Splits text into lines no wider than maxWidth and treats '|' as a forced line break. Each
     * pass skips leading spaces, takes at most 25 characters, cuts at the first newline, and then
     * shortens the line to a word boundary while it is too wide.
     */
    public static final String[] wrapText(String text, int maxWidth) {
        int pos = 0;
        Vector lines = new Vector();
        String remaining = text.replace('|', '\n');
        while (true) {
            for (; pos < remaining.length() && remaining.charAt(pos) == ' '; pos++) {
            }
            boolean breakLine = false;
            int end = Math.min(pos + 25, remaining.length());
            String line = new String(remaining.substring(pos, end));
            int newlineIndex = line.indexOf("\n");
            if (newlineIndex >= 0) {
                breakLine = true;
                line = line.substring(0x0, newlineIndex);
            }
            // cut back to a word boundary until the line fits
            while (drawText(null, line, 0x0, 0x0) > maxWidth) {
                for (breakLine = false, line = line.substring(0x0, line.length() - 1);
                     line.indexOf(" ") > 0 && line.length() > 1 && !line.endsWith(" "); ) {
                    breakLine = false;
                    line = line.substring(0x0, line.length() - 1);
                }
            }
            // The extra 1 skips the newline that ended the line; the stored line is trimmed, but
            // pos counts the untrimmed length.
            pos += line.length() + (breakLine ? 1 : 0);
            lines.addElement(line.trim());
            if (pos >= remaining.length()) {
                String[] result = new String[lines.size()];
                for (int i = 0; i < result.length; i++) {
                    result[i] = (String) lines.elementAt(i);
                }
                return result;
            }
        }
    }

    /**
     * Progress and the failure flag are reset before the thread starts, so callers can poll
     * loadProgress and loadFailed right away.
     */
    public static final void startLoading(String[] resNames, int[] resIndices, int count) {
        loadNames = resNames;
        loadIndices = resIndices;
        loadCount = count;
        loadProgress = 0x0;
        loadFailed = false;
        instance.loadThread = new Thread(instance);
        instance.loadThread.start();
    }

    /**
     * Both thread fields share this run method, which tells them apart by comparing them with the
     * current thread.
     */
    public final void run() {
        try {
            Thread current = Thread.currentThread();

            if (current == loadThread) {
                for (int i = 0; i < loadCount; i++) {
                    Z.load(loadNames[i], loadIndices[i]);
                    // Progress is reported before each item finishes: with a loadCount of 4 it
                    // goes 0, 25, 50, 75, and becomes 100 only after the loop.
                    loadProgress = i * 100 / loadCount;
                    Thread.yield();
                }
                loadNames = null;
                loadIndices = null;
            }

            if (current == deleteThread) {
            }
        } catch (Exception e) {
            loadFailed = true;
        }
        // Set even after a failure, so a screen waiting for 100 always stops waiting and can then
        // check loadFailed.
        loadProgress = 100;
    }


    public static final String[] buildScoreLabels(boolean top10) {
        String[] result = new String[33];
        result[0] = "";
        result[1] = readTextLines(null, 1);
        result[2] = "-";
        for (int i = 0; i < 10; i++) {
            String name = scoreNames[i];
            int score = scoreValues[i];
            int lineSlot = i * 3 + 3;
            int displayIndex = i + 1;
            result[lineSlot] = "" + displayIndex;
            lineSlot = i * 3 + 3;
            result[lineSlot] = result[lineSlot] + ". " + new String(name);
            result[i * 3 + 4] = "" + score;
            result[i * 3 + 5] = "";
        }
        return result;
    }

    /**
     * Returns null when sound is off or the player can't be created; a failed realize or prefetch
     * is logged, but the player is still returned.
     */
    public static final Object createMusicPlayer(String track) {
        if (GameScreen.soundOn) {
            try {
                Player player = Manager.createPlayer(CalraRel.getResourceAsStream(Runtime.getRuntime().getClass(), track + ".mid", "bb"), "audio/midi");
                player.addPlayerListener(instance);
                try {
                    player.realize();
                } catch (Exception e) {
                    CalraRel.out.println("ERROR: realize (" + track + ")");
                }
                try {
                    player.prefetch();
                } catch (Exception e) {
                    CalraRel.out.println("ERROR: prefetch (" + track + ")");
                }
                return player;
            } catch (Exception e) {
            }
        }
        return null;
    }

    /**
     * Stops whichever player is current, ignores any stop failure, and clears the current slot so
     * the next playLooped starts at once.
     */
    public static final void stopPlayer(Object player) {
        if (currentPlayer != null) {
            try {
                ((Player) currentPlayer).stop();
            } catch (Exception e) {
            }
        }
        currentPlayer = null;
    }

    /**
     * With no current player, the given one starts at once with the loop count; otherwise it
     * becomes the single queued player, replacing any earlier one.
     */
    public static final void playLooped(Object player, int loops) {
        if (GameScreen.soundOn) {
            try {
                if (currentPlayer == null) {
                    pendingPlayer = null;
                    currentPlayer = player;
                    ((Player) currentPlayer).setLoopCount(loops);
                    ((Player) currentPlayer).start();
                } else {
                    pendingPlayer = player;
                }
            } catch (Exception e) {
            }
        }
    }

    public static final void stopMusic(Object player) {
        stopPlayer(player);
    }

    /**
     * When the current track ends, the queued player, if there is one, is started to play once.
     */
    public final void playerUpdate(Player player, String event, Object data) {
        if (event == "endOfMedia") {
            currentPlayer = null;
            if (pendingPlayer != null) {
                playLooped(pendingPlayer, 0x1);
            }
        }
    }
    /**
     * Runs the same registration and assignments as the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bb");
        random = new Random();
        currentPlayer = null;
        pendingPlayer = null;
        spaceWidth = 8;
    }
    /**
     * Clears every static field to null, zero or false.
     */
    public static void staticSuperCleaningRoutine() {
        instance = null;
        random = null;
        currentScreen = null;
        scoreNames = null;
        scoreValues = null;
        currentPlayer = null;
        pendingPlayer = null;
        loadNames = null;
        loadIndices = null;
        loadCount = 0x0;
        loadProgress = 0x0;
        loadFailed = false;
        font = null;
        charMap = null;
        spaceWidth = 0x0;
        paused = false;
    }
}
