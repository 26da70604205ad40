/*
 * Reads the "/lang" resource as lines of text into strings in two passes over the stream: the
 * first counts lines to size the array, the second fills it. Static helpers centre text through
 * ScaledGraphics and keep at most two soft-key commands on a canvas, in a shared array built by
 * the static initializer.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.telrivia.fullscreen.FullVxxxBaseCanvas;

import calrarel.CalraRel;

public class TextResources {
    public static final int tokenKind1 = 1;
    public static final int tokenKind2 = 2;
    static final short tokenKind3 = 0;
    static final short tokenKind4 = 1;
    static final short tokenKind5 = 2;
    static final short tokenKind6 = 3;
    static final short tokenKind7 = 4;
    static final short tokenKind8 = 5;
    static final short tokenKind9 = 6;
    static final short tokenKind10 = 7;
    static final short tokenKind11 = 8;
    static final short tokenKind12 = 9;
    static final short tokenKind13 = 10;
    static final short tokenKind14 = 11;
    static final short tokenKind15 = 12;
    static final short tokenKind16 = 13;
    static final short tokenKind17 = 14;
    static final short tokenKind18 = 15;
    static final short tokenKind19 = 16;
    static final short tokenKind20 = 17;
    static final short tokenKind21 = 18;
    static final short tokenKind22 = 19;
    static final short tokenKind23 = 20;
    static final short tokenKind24 = 21;
    public String[] strings;
    private static Command[] softKeys;

    public TextResources() {
        this.loadStrings();
    }

    public void loadStrings() {
        int count = 0;
        boolean reachedEof = false;
        boolean encounteredNewline = false;
        byte[] buffer = new byte[128];
        try {
            // First pass: count the complete lines
            InputStream inStream = CalraRel.getResourceAsStream(this.getClass(), "/lang", "e");
            while (!reachedEof) {
                char c = '\0';
                encounteredNewline = false;
                while (!reachedEof && !encounteredNewline) {
                    int value = inStream.read();
                    if (value == -1) {
                        reachedEof = true;
                    } else {
                        c = (char) value;
                    }
                    if (c == '\n') {
                        encounteredNewline = true;
                    }
                }
                if (!reachedEof) {
                    ++count;
                }
            }

            CalraRel.out.println("Number of Strings :" + count);
            this.strings = new String[count];
            // Second pass: read each line, dropping the two-byte line terminator
            inStream = CalraRel.getResourceAsStream(this.getClass(), "/lang", "e");
            reachedEof = false;
            encounteredNewline = false;
            count = 0;
            while (!reachedEof) {
                int offset = 0;
                encounteredNewline = false;
                byte b = 0;
                while (!reachedEof && !encounteredNewline) {
                    int value2 = inStream.read();
                    if (value2 == -1) {
                        reachedEof = true;
                    } else {
                        b = (byte) value2;
                        // Each line, terminator included, has to fit the 128-byte buffer.
                        buffer[offset] = b;
                        ++offset;
                    }
                    if (b == 10) {
                        encounteredNewline = true;
                    }
                }
                if (offset > 0) {
                    // For "AB\r\n" offset is 4, so the stored string is "AB"; bytes become chars
                    // in the platform default encoding.
                    this.strings[count] = new String(buffer, 0, offset - 2);
                    CalraRel.out.println(this.strings[count]);
                    ++count;
                }
            }
        }
        catch (Exception e) {
            // Any error ends loading, prints its message and leaves the unfilled slots null.
            CalraRel.out.println(e.getMessage());
        }
    }

    /**
     * The left edge is half the usual centring offset, shifted right by 10 before drawStringScaled
     * multiplies by 1.5: width 176 and a 60-pixel text give x = 29, drawn at 39, which lands at
     * 58. The returned x excludes the 10.
     */
    public static short drawCenteredText(final ScaledGraphics g, final Font f, final int width, final String text, final int y) {
        final short x = (short) (width / 2 - f.stringWidth(text) / 2 >> 1);
        g.drawStringScaled(text, x + 10, (short) y, Graphics.TOP | Graphics.LEFT);
        return x;
    }

    /**
     * Only slots 1 and 2 exist, and any other slot is ignored. Slot 1 is an OK command and slot 2
     * a cancel command. Any previous command in the slot is removed first, so each slot holds at
     * most one.
     */
    public static void setSoftKey(final FullVxxxBaseCanvas fullVxxxBaseCanvas, final int n, final String label) {
        if (n != 1 && n != 2) {
            return;
        }
        if (TextResources.softKeys[n - 1] != null) {
            fullVxxxBaseCanvas.removeCommand(TextResources.softKeys[n - 1]);
        }
        // The command's priority equals the slot number.
        TextResources.softKeys[n - 1] = new Command(label, (n == 1) ? Command.OK : Command.CANCEL, n);
        fullVxxxBaseCanvas.addCommand(TextResources.softKeys[n - 1]);
    }

    /**
     * Repeats the static initializer, installing a new empty two-slot array.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("e");
        TextResources.softKeys = new Command[2];
    }

    public static void staticSuperCleaningRoutine() {
        TextResources.softKeys = null;
    }

    static {
        CalraRel.classLoaded("e");
        TextResources.softKeys = new Command[2];
    }
}
