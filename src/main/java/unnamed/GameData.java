/*
 * Holds the game's saved settings and progress as static fields and reads text and binary data
 * from bundled resources. loadBytes reads a named ".png" resource into a buffer of fixed size.
 * decodeText turns that buffer into a String, which parseLines, parseTable and getLineField split
 * on '=' and carriage return. loadState and saveState move the static fields through recordBuffer,
 * via applyState and packState, to and from a single-record RecordStore named recordName. Buffer
 * sizes and the record name come from MazeGame's statics, and other classes reach the instance
 * methods through instance, which init sets.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

import calrarel.CalraRel;

public final class GameData {

    public static GameData instance;

    /**
     * Cached by ensureHeader: 160 bytes from resource "hd", kept until staticSuperCleaningRoutine
     * clears it.
     */
    static byte[] headerData;
    private static String recordName;
    static byte[] recordBuffer;
    static byte[] tempBuffer;
    /**
     * Number of bytes decodeText and FontRenderer.loadGlyphs read from a resource.
     */
    static int textLimit;
    static int recordSize;

    static byte variant;
    static int stage;
    static int levelIndex;
    static int difficulty;
    static int unlockedStage;
    static boolean soundOn;
    static boolean vibrationOn;
    static boolean flagC;

    /**
     * Record layout: 0 unlocked stage, 1-3 flags, 4 stage, 5 lives, 6-7 score as two bytes, 8
     * level, 9 difficulty. The buffer must hold at least 10 bytes.
     */
    private static final byte[] applyState(final byte[] array) {
        unlockedStage = array[0];
        soundOn = (array[1] > 0);
        vibrationOn = (array[2] > 0);
        flagC = (array[3] > 0);
        stage = array[4];
        MazeGame.stageCycles = array[5];
        MazeGame.score = MazeGame.bytesToShort(array[6], array[7]);
        levelIndex = array[8];
        difficulty = array[9];
        return array;
    }

    /**
     * Stops music before dropping the shared instance; callers of instance see null afterwards.
     */
    public static final void release() {
        MazeGame.stopMusic();
        instance = null;
    }

    private static final byte[] packState(final byte[] array) {
        // The fields are stored through byte casts, so unlockedStage, stage, levelIndex and
        // difficulty must stay within -128..127 to read back unchanged.
        array[0] = (byte)unlockedStage;
        array[1] = 0;
        if (soundOn) {
            array[1] = 1;
        }
        array[2] = 0;
        if (vibrationOn) {
            array[2] = 1;
        }
        array[3] = 0;
        if (flagC) {
            array[3] = 1;
        }
        array[4] = (byte)stage;
        array[5] = MazeGame.stageCycles;
        // Only the first two bytes from intToBytes are stored; applyState rebuilds the score from
        // them with bytesToShort.
        final byte[] intToBytes = MazeGame.intToBytes(MazeGame.score);
        array[6] = intToBytes[0];
        array[7] = intToBytes[1];
        array[8] = (byte)levelIndex;
        array[9] = (byte)difficulty;
        return array;
    }

    /**
     * Defaults written when no saved record exists; the settings match the static initializer, and
     * stageCycles and score are set to 0.
     */
    private static final void resetState() {
        unlockedStage = 1;
        soundOn = true;
        vibrationOn = true;
        flagC = true;
        stage = 1;
        MazeGame.stageCycles = 0;
        MazeGame.score = 0;
        levelIndex = 0;
        difficulty = 0;
    }

    final void ensureHeader() {
        if (this.headerData == null) {
            this.headerData = this.loadBytes("hd", 160);
        }
    }

    static {
        // Sizes and names come from MazeGame, so MazeGame's static values must already be set when
        // this class loads. It registers after MazeGame, so a restart resets MazeGame first.
        GameData.textLimit = MazeGame.bufferSize;
        GameData.recordSize = MazeGame.memoryLimit;
        GameData.recordName = MazeGame.titleCode;
        GameData.variant = MazeGame.startLives;
        GameData.unlockedStage = 1;
        GameData.soundOn = true;
        GameData.vibrationOn = true;
        GameData.flagC = true;
        GameData.stage = 1;
        GameData.difficulty = 0;
        GameData.levelIndex = 0;
        // Both buffers take their length from MazeGame.memoryLimit, which must be at least 10 for
        // the record layout that packState writes.
        GameData.recordBuffer = new byte[GameData.recordSize];
        GameData.tempBuffer = new byte[GameData.recordSize];
        CalraRel.classLoaded("v");
    }

    /**
     * Splits decoded text into rows at CR (13) and into fields at '=' (61) or CR, skipping an LF
     * that follows a CR. For example, "a=b\r\nc" gives rows [a, b] and [c], and empty text gives
     * an empty array. Each row is trimmed to its count of non-null fields. At most 200 rows of 50
     * fields fit; more throws ArrayIndexOutOfBoundsException.
     */
    public final String[][] parseTable(final String s) {
        String decodeText = this.decodeText(s);
        final String[][] array = new String[200][];
        int n = 0;
        array[n] = new String[50];
        final int length = decodeText.length();
        int n2 = 0;
        int i = 0;
        int n3 = 0;
        final int n4 = 13;
        int j;
        for (j = 0; j < length; ++j) {
            final char char1 = decodeText.charAt(j);
            if ((0x0 | ((char1 == 61) ? 1 : 0) | ((char1 == n4) ? 1 : 0)) != 0x0) {
                array[n][n3] = decodeText.substring(i, j);
                i = ++j;
                ++n3;
            }
            if (char1 == n4) {
                if (j < length && decodeText.charAt(j) == '\n') {
                    i = ++j;
                }
                n3 = 0;
                ++n;
                array[n] = new String[50];
            }
        }
        // Text that does not end in a separator still yields its last field, and that field closes
        // a final row.
        if ((0x0 | ((j > i) ? 1 : 0) & ((i < length) ? 1 : 0)) != 0x0) {
            array[n][n3] = decodeText.substring(i, length);
            ++n3;
            ++n;
        }
        final String[][] array2 = new String[n][];
        for (int k = 0; k < n; ++k) {
            int n5;
            for (n5 = 0; n5 < 50 && array[k][n5] != null; ++n5) {}
            System.arraycopy(array[k], 0, (array2[k] = new String[n5]), 0, n5);
        }
        return array2;
    }

    /**
     * Same scan as parseTable, but flat: '=' and CR both end an item, up to 200 items. An LF after
     * a CR is not skipped, so it starts the next item.
     */
    public final String[] parseLines(final String s) {
        String decodeText = this.decodeText(s);
        final String[] array = new String[200];
        final int length = decodeText.length();
        int i = 0;
        int n = 0;
        int n2 = 0;
        final int n3 = 13;
        int j;
        for (j = 0; j < length; ++j) {
            final char char1 = decodeText.charAt(j);
            if ((0x0 | ((char1 == 61) ? 1 : 0) | ((char1 == n3) ? 1 : 0)) != 0x0) {
                array[n] = decodeText.substring(n2, j);
                n2 = ++j;
                ++n;
            }
        }
        if ((0x0 | ((j > n2) ? 1 : 0) & ((n2 < length) ? 1 : 0)) != 0x0) {
            array[n] = decodeText.substring(n2, length);
            ++n;
        }
        final String[] array2 = new String[n];
        System.arraycopy(array, 0, array2, 0, n);
        return array2;
    }

    /**
     * When Class.forName finds a vendor full-screen canvas class, the bytes come from
     * readResource, which loops until the buffer is full. Otherwise a single read call fills as
     * much as it returns. Either way the result has exactly n bytes, zero past what was read. The
     * name s becomes "/" + s + ".png", e.g. "cf" → "/cf.png".
     */
    protected final byte[] loadBytes(final String s, final int n) {
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            return this.readResource(s, n);
        }
        catch (final Exception ex) {
            final byte[] array = new byte[n];
            try {
                final InputStream resourceAsStream = CalraRel.getResourceAsStream(this.getClass(), "/" + s + ".png", "v");
                resourceAsStream.read(array);
                resourceAsStream.close();
            }
            catch (final Exception ex2) {
            }
            return array;
        }
    }

    protected final byte[] loadScrambledBytes(final String s, final int n, final int n2) {
        final byte[] loadBytes = this.loadBytes(s, n);
        // Byte i is XORed with (n2 + i) truncated to a byte, so the key wraps every 256 bytes;
        // e.g. n2 = 5 XORs bytes 0, 1, 2 with 5, 6, 7.
        byte b = (byte)n2;
        for (int i = 0; i < n; ++i) {
            final byte[] array = loadBytes;
            final int n3 = i;
            array[n3] ^= b;
            ++b;
        }
        return loadBytes;
    }

    public final byte[] readResource(final String s, final int n) {
        final byte[] array = new byte[n];
        try {
            final InputStream resourceAsStream = CalraRel.getResourceAsStream(this.getClass(), "/" + s + ".png", "v");
            // A missing resource, like any exception below, returns the buffer zero-filled past
            // whatever was read.
            if (resourceAsStream == null) {
                return array;
            }
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            int n2 = 0;
            int read;
            do {
                read = dataInputStream.read(array, n2, array.length - n2);
                n2 += read;
            } while (read != -1 && n2 < array.length);
            dataInputStream.close();
        }
        catch (final Exception ex) {
        }
        return array;
    }

    /**
     * Returns the field after the n-th '=' of the decoded text, up to the next '=' or the text
     * end. For n = 0 it returns the text before the first '='. For "a=b=c", n = 0 → "a", 1 → "b",
     * 2 → "c". If there are fewer than n '=' it returns null; CR is not a separator here.
     */
    public final String getLineField(final String s, final int n) {
        String substring = null;
        final String decodeText = this.decodeText(s);
        final int length = decodeText.length();
        int n2 = 0;
        int n3 = -1;
        int n4 = -1;
        int n5 = 0;
        int i = 0;
        if (n == 0) {
            n3 = 0;
        }
        int j;
        for (j = 0; j < length; ++j) {
            if (decodeText.substring(j, j + 1).charAt(0) == '=' && ++n5 >= n) {
                if (n3 < 0) {
                    n3 = j + 1;
                }
                else if (n4 < 0) {
                    n4 = j;
                }
            }
        }
        if ((0x0 | ((n3 >= 0) ? 1 : 0) & ((n4 < 0) ? 1 : 0)) != 0x0) {
            n4 = j;
        }
        // n4 > 0 excludes an empty first field, so for n = 0 text starting with '=' gives null.
        if ((0x0 | ((n3 >= 0) ? 1 : 0) & ((n4 > 0) ? 1 : 0)) != 0x0) {
            substring = decodeText.substring(n3, n4);
        }
        return substring;
    }

    /**
     * Reads textLimit bytes, which must be at least 2 (fewer makes a negative char-array size).
     * The text runs from byte 2 to the first zero byte. A 2-byte header of 95 followed by 94 or 38
     * enables the remap of bytes 192..255. Without that header the loop stops at once and each
     * char is the plain byte-to-char copy.
     */
    public final String decodeText(final String s) {
        String s2 = "";
        int n = this.textLimit;
        final byte[] loadBytes = this.loadBytes(s, this.textLimit);
        int i = 0;
        int n2 = 0;
        int n3 = loadBytes.length - 2;
        int n4 = n3 + 2;
        for (int j = 2; j < n4; ++j) {
            if (loadBytes[j] == 0) {
                // The first zero byte at index j ends the text: it holds j - 2 characters, and the
                // remap loop stops at j.
                n3 = j - 2;
                n = j;
                break;
            }
        }
        char[] cs = new char[n3];
        for (int k = 0; k < n3; ++k) {
            cs[k] = (char)(loadBytes[k + 2] + 0);
        }
        while (i < n) {
            int n5 = loadBytes[i] + 0;
            if (n5 < 0) {
                n5 = 256 + n5;
            }
            if (n5 == 0) {
                break;
            }
            // Bytes 192..255 are Cyrillic letters
            if ((0x0 | ((n5 >= 192) ? 1 : 0) & ((n5 <= 255) ? 1 : 0)) != 0x0) {
                // For example 192 → 1040 and 255 → 1103; FontRenderer.glyphIndex subtracts 848
                // again to find the glyph.
                cs[i - 2] = (char)(n5 = n5 + 848 + 0);
            }
            if (i != 0) {
                ++i;
            }
            else {
                // Only index 0 reaches this branch; the header check is done once, then scanning
                // jumps to index 2, so byte 1 is never remapped.
                if (n5 != 95) {
                    break;
                }
                if (loadBytes[1] == 94) {
                    i = 2;
                }
                else if (loadBytes[1] == 38) {
                    i = 2;
                }
                else {
                    break;
                }
            }
        }
        try {
            s2 = new String(cs);
        }
        catch (final Exception ex) {
        }
        return s2;
    }

    /**
     * Keeps the store to one record: if it already holds one, it is closed, deleted when
     * listRecordStores returns non-null, and reopened empty, so the new record is again record 1
     * for loadRecord. All exceptions are swallowed, so a failed save leaves no trace.
     */
    private static final void saveRecord(final String s, final byte[] array) {
        try {
            RecordStore recordStore = CalraRel.openRecordStore(s, true, "v");
            if (recordStore.getNumRecords() == 1) {
                recordStore.closeRecordStore();
                if (CalraRel.listRecordStores("v") != null) {
                    CalraRel.deleteRecordStore(s, "v");
                }
                recordStore = CalraRel.openRecordStore(s, true, "v");
            }
            recordStore.addRecord(array, 0, array.length);
            recordStore.closeRecordStore();
        }
        catch (final Exception ex) {
        }
    }

    /**
     * n is 1 after reading record 1, 0 if the store opened without exactly one record, and -1 if
     * an exception came before the read. That includes a record larger than array. An exception on
     * close after a good read keeps n at 1.
     */
    static final byte[] loadRecord(final String s, final byte[] array) {
        int n = 0;
        try {
            final RecordStore recordStore = CalraRel.openRecordStore(s, true, "v");
            if (recordStore.getNumRecords() == 1) {
                recordStore.getRecord(1, array, 0);
                n = 1;
            }
            recordStore.closeRecordStore();
        }
        catch (final Exception ex) {
            if (n == 0) {
                n = -1;
            }
        }
        // No saved record: store the default state; on a read error, use it without storing
        if (n != 1) {
            resetState();
            packState(array);
            if (n == 0) {
                saveRecord(s, array);
            }
        }
        return array;
    }

    /**
     * applyState writes MazeGame.stageCycles and score, so the saved values land in MazeGame's
     * statics as well as this class's.
     */
    static final void loadState() {
        applyState(loadRecord(GameData.recordName, GameData.recordBuffer));
    }

    static final void saveState() {
        saveRecord(GameData.recordName, packState(GameData.recordBuffer));
    }

    /**
     * Must run before any FontRenderer is built, since glyph loading goes through instance.
     */
    public static final void init() {
        instance = new GameData();
    }

    /**
     * Repeats the static initializer so state and fresh buffers can be rebuilt after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("v");
        GameData.textLimit = MazeGame.bufferSize;
        GameData.recordSize = MazeGame.memoryLimit;
        GameData.recordName = MazeGame.titleCode;
        GameData.variant = MazeGame.startLives;
        GameData.unlockedStage = 1;
        GameData.soundOn = true;
        GameData.vibrationOn = true;
        GameData.flagC = true;
        GameData.stage = 1;
        GameData.difficulty = 0;
        GameData.levelIndex = 0;
        GameData.recordBuffer = new byte[GameData.recordSize];
        GameData.tempBuffer = new byte[GameData.recordSize];
    }

    /**
     * After this, recordBuffer and recordName are null, so staticClinitSuperClone must run before
     * loadState or saveState is used again.
     */
    public static void staticSuperCleaningRoutine() {
        GameData.recordBuffer = null;
        GameData.headerData = null;
        GameData.variant = 0;
        GameData.levelIndex = 0;
        GameData.recordSize = 0;
        GameData.stage = 0;
        GameData.unlockedStage = 0;
        GameData.difficulty = 0;
        GameData.flagC = false;
        GameData.textLimit = 0;
        GameData.tempBuffer = null;
        GameData.recordName = null;
        GameData.soundOn = false;
        GameData.instance = null;
        GameData.vibrationOn = false;
    }
}
