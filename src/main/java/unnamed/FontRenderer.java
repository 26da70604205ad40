/*
 * Draws text from one font bitmap by clipping each glyph out of the image, using six per-glyph
 * byte rows loaded from the "cf" resource. glyphIndex maps characters to glyph columns, and
 * charAdvance gives each glyph's width plus spacing, which the width methods sum. drawString and
 * drawChars move y down by the reference glyph height, apply the anchor shift from alignOffset,
 * then call drawChar per character and advance x by its return value. renderLines builds a
 * bordered off-screen image sized to the widest line. The constructor loads glyphs through
 * GameData.instance, so GameData.init must have run first.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class FontRenderer {

    /**
     * Anchor bits tested by alignOffset; only the RIGHT, HCENTER, BOTTOM and VCENTER bits shift
     * text, and the others leave it where it is.
     */
    public static final int ALIGN_LEFT = 0x00;
    public static final int ALIGN_RIGHT = 0x08;
    public static final int ALIGN_HCENTER = 0x01;
    public static final int ALIGN_TOP = 0x10;
    public static final int ALIGN_BOTTOM = 0x20;
    public static final int ALIGN_VCENTER = 0x02;
    public static final int ALIGN_BASELINE = 0x40;
    public static final int ALIGN_DEFAULT = 0x00;
    public static final int ALIGN_NONE = 0x00;
    public static final int FLAGS_NONE = 0x00;
    /**
     * Fill colour for renderLines as 0xRRGGBB; the constructor sets 16777215 (0xFFFFFF, white).
     */
    int bgColor;
    Image fontImage;
    /**
     * Six rows indexed by glyph, as read by drawChar: source x and y in fontImage, width, height,
     * x offset and y offset.
     */
    byte[][] glyphData;
    /**
     * Number of glyphs read by loadGlyphs; glyphIndex sends any code outside 0..charCount-1 to
     * glyph 0.
     */
    int charCount;
    int charSpacing;
    int lineGap;
    int textColor;

    static {
        CalraRel.classLoaded("r");
    }

    /**
     * Returns the {dx, dy} shift for the anchor flags, using only the first length characters
     * from start. BOTTOM (0x20) raises the text by a full line height and VCENTER by half. RIGHT
     * (0x08) shifts left by the full width and HCENTER by half. For example, a 40-px string with
     * HCENTER gives dx = -20.
     */
    private final int[] alignOffset(final String text, final int anchor, final int start,
            final int length) {
        final int[] array = {0, 0};
        final int lineHeight = this.getLineHeight();
        final int stringWidthRange = this.stringWidthRange(text, start, length);
        if ((anchor & ALIGN_BOTTOM) > 0) {
            array[1] -= lineHeight;
        }
        if ((anchor & ALIGN_VCENTER) > 0) {
            array[1] -= lineHeight >> 1;
        }
        if ((anchor & ALIGN_RIGHT) > 0) {
            array[0] -= stringWidthRange;
        }
        if ((anchor & ALIGN_HCENTER) > 0) {
            array[0] -= stringWidthRange >> 1;
        }
        return array;
    }

    // Line breaks take no horizontal space.
    public int charAdvance(char n) {
        int n2;
        int n3;
        // The glyph width is looked up before the line-break test; for any other character the
        // body returns width plus charSpacing, e.g. 5 + 1 = 6.
        for (n2 = this.charSpacing + this.glyphData[2][glyphIndex(n)], n3 = 0 | ((n == 10) ? 1 : 0) | ((n == 13) ? 1 : 0); (n3 == 0); n3 = 0) {
            return n2;
        }
        return 0;
    }

    /**
     * Sums advances of n2 characters starting at offset n; n + n2 must not pass the array end.
     */
    public int charsWidth(final char[] array, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 += this.charAdvance(array[i + n]);
        }
        return n3;
    }

    public void copyFrom(final FontRenderer fontRenderer) {
    }

    private final void loadGlyphs() {
        final byte[] loadBytes = GameData.instance.loadBytes("cf", GameData.textLimit);
        // The resource is read six bytes per glyph in row order, so GameData.textLimit must be at
        // least 6 * charCount (762 for the default 127).
        this.glyphData = new byte[6][this.charCount + 2];
        int n = 0;
        for (int i = 0; i < this.charCount; ++i) {
            for (int j = 0; j < 6; ++j) {
                this.glyphData[j][i] = (byte)(loadBytes[n] + 0);
                ++n;
            }
        }
    }

    private final void loadImage() {
        try {
            // Any exception is swallowed and fontImage stays null.
            this.fontImage = CalraRel.createImage("/fnt.png", "r");
        }
        catch (final Exception ex2) {
        }
    }

    public final int drawChar(final Graphics graphics, final char c, final int n, final int n2) {
        // The caller's clip is saved here and restored after drawing so the per-glyph clip does
        // not leak out.
        final int clipX = graphics.getClipX();
        final int clipY = graphics.getClipY();
        final int clipWidth = graphics.getClipWidth();
        final int clipHeight = graphics.getClipHeight();
        final int glyphIndex = glyphIndex(c);
        final byte b = this.glyphData[3][glyphIndex];
        // Clip to the glyph cell at (x + x offset, y - y offset - height), so y is the glyph's
        // bottom line; the whole image is then drawn shifted so the glyph's source corner lands on
        // that cell.
        graphics.setClip(n + this.glyphData[4][glyphIndex], n2 - this.glyphData[5][glyphIndex] - b, this.glyphData[2][glyphIndex], this.glyphData[3][glyphIndex]);
        graphics.drawImage(this.fontImage, n - this.glyphData[0][glyphIndex] + this.glyphData[4][glyphIndex], n2 - this.glyphData[1][glyphIndex] - this.glyphData[5][glyphIndex] - b, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        return this.charAdvance(c);
    }

    public final void drawChars(final Graphics graphics, final char[] array, final int n, final int n2, int n3, int lineHeight, final int n4) {
        lineHeight += this.getLineHeight() - this.lineGap;
        // The range is copied into a String only so alignOffset can measure it with start 0.
        final int[] alignOffset = this.alignOffset(new String(array, n, n2), n4, 0, n2);
        n3 += alignOffset[0];
        lineHeight += alignOffset[1];
        for (int i = n; i < n + n2; ++i) {
            n3 += this.drawChar(graphics, array[i], n3, lineHeight);
        }
    }

    public final void drawString(final Graphics graphics, final String s, int n, int lineHeight, final int n2) {
        final int length = s.length();
        // Moves y from the line top to the glyph bottom line by adding getLineHeight minus
        // lineGap, which is the reference glyph's height.
        lineHeight += this.getLineHeight() - this.lineGap;
        final int[] alignOffset = this.alignOffset(s, n2, 0, length);
        n += alignOffset[0];
        lineHeight += alignOffset[1];
        for (int i = 0; i < length; ++i) {
            n += this.drawChar(graphics, s.charAt(i), n, lineHeight);
        }
    }

    public int getDescent() {
        return 0;
    }

    public int getLineHeight() {
        // 1049 goes through glyphIndex as 1049 → 201 → 105 → 73, so glyph 73's height plus lineGap
        // sets the line height.
        return this.lineGap + this.glyphData[3][glyphIndex(1049)];
    }

    public int stringWidth(final String s) {
        int n = 0;
        for (int length = s.length(), i = 0; i < length; ++i) {
            n += this.charAdvance(s.charAt(i));
        }
        return n;
    }

    /**
     * Same sum as stringWidth over s[n .. n+n2-1]; n + n2 must not pass the string length.
     */
    public int stringWidthRange(final String s, final int n, final int n2) {
        int n3 = 0;
        for (int i = 0; i < n2; ++i) {
            n3 += this.charAdvance(s.charAt(i + n));
        }
        return n3;
    }

    // Maps a character (Latin or Cyrillic, case-folded) to its glyph row; unknown ones map to 0.
    private int glyphIndex(int n) {
        // Codes above 848 drop by 848 into the byte range, undoing the +848 that
        // GameData.decodeText adds for bytes 192..255.
        if (n > 848) {
            n -= 848;
        }
        // Lower-case 97..122 fold onto 65..90; after the final -32, 'A' (65) becomes glyph 33 and
        // space (32) becomes glyph 0.
        if ((0x0 | ((n >= 97) ? 1 : 0) & ((n <= 122) ? 1 : 0)) != 0x0) {
            n -= 32;
        } else if ((0x0 | ((n >= 192) ? 1 : 0) & ((n <= 223) ? 1 : 0)) != 0x0) {
            // 192..223 drop by 96 and 224..255 drop by 128, so both land on 96..127 and then share
            // glyphs 64..95.
            n -= 96;
        }
        else if ((0x0 | ((n >= 224) ? 1 : 0) & ((n <= 255) ? 1 : 0)) != 0x0) {
            n -= 128;
        }
        n -= 32;
        if ((0x0 | ((n < 0) ? 1 : 0) | ((n >= this.charCount) ? 1 : 0)) != 0x0) {
            n = 0;
        }
        return n;
    }

    public static FontRenderer create() {
        return new FontRenderer();
    }

    /**
     * The colour arguments are ignored; this behaves exactly like create().
     */
    public static FontRenderer createWithColor(final int n, final int n2, final int n3) {
        return new FontRenderer();
    }

    public final void setBgColor(final int bgColor) {
        this.bgColor = bgColor;
    }

    /**
     * Packs components as 0xRRGGBB, e.g. (255, 0, 0) → 0xFF0000; the components are not
     * range-checked.
     */
    public final void setBgColorRgb(final int n, final int n2, final int n3) {
        this.setBgColor(n * 65536 + n2 * 256 + n3);
    }

    public final void setTextColor(final int textColor) {
        this.textColor = textColor;
    }

    public final void setTextColorRgb(final int n, final int n2, final int n3) {
        this.setTextColor(n * 65536 + n2 * 256 + n3);
    }

    public FontRenderer() {
        this.charCount = 127;
        this.charSpacing = 1;
        this.lineGap = 1;
        this.textColor = 0;
        this.bgColor = 16777215;
        // On a new object both fields are still null, so both loads run on every construction.
        if (this.glyphData == null) {
            this.loadGlyphs();
        }
        if (this.fontImage == null) {
            this.loadImage();
        }
    }

    public final Image renderLines(final String[] array) {
        final int lineHeight = this.getLineHeight();
        final int total = array.length;
        int n = 0;
        int i = total * lineHeight;
        for (int j = 0; j < total; ++j) {
            final int stringWidth = this.stringWidth(array[j]);
            if (n < stringWidth) {
                n = stringWidth;
            }
        }
        final Image image = Image.createImage(n + 3 + 3, i + 3 + 3);
        final Graphics graphics = image.getGraphics();
        graphics.setColor(this.bgColor);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(this.textColor);
        graphics.drawRect(0, 0, image.getWidth() - 1, image.getHeight() - 1);
        int n2 = 0;
        for (int k = 0; k < total; ++k) {
            // Anchor 20 sets none of the bits alignOffset tests, so each line is drawn unshifted
            // at x 3, moving down one line height per line.
            this.drawString(graphics, array[k], 3, 3 + n2, 20);
            n2 += this.getLineHeight();
        }
        return image;
    }

    /**
     * Copies n2 entries starting at n and renders them; System.arraycopy throws if n + n2 passes
     * the array end.
     */
    public final Image renderRange(final String[] array, final int n, final int n2) {
        final String[] array2 = new String[n2];
        System.arraycopy(array, n, array2, 0, n2);
        return this.renderLines(array2);
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
