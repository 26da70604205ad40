/*
 * Draws through a wrapped MIDP Graphics, scaling coordinates by 1.5 in the Scaled methods and
 * passing other calls straight through. Scaling adds half of each value as v + (v >> 1), so 10
 * becomes 15 and 7 becomes 10. The rectangle methods also add a static offset, set by setOffset
 * and shared by all instances, after scaling. setGraphics must supply a Graphics before any
 * drawing or query, since the field starts null.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class ScaledGraphics {
    Graphics graphics;
    /**
     * Shared by every instance, so setOffset on one wrapper moves rectangles drawn through all of
     * them; it is in device pixels because it is added unscaled.
     */
    protected static int offsetX;
    protected static int offsetY;

    /**
     * graphics stays null until setGraphics is called.
     */
    ScaledGraphics() {
        this.graphics = null;
    }

    public Graphics getGraphics() {
        return this.graphics;
    }

    public void setGraphics(final Graphics graphics) {
        this.graphics = graphics;
    }

    public void setOffset(final int x, final int y) {
        ScaledGraphics.offsetX = x;
        ScaledGraphics.offsetY = y;
    }

    public void drawRect(final int x, final int y, final int width, final int height) {
    }

    public void drawPolygon(final int x, final int y, final int width, final int height, final int x2, final int y2) {
    }

    public void drawChar(final char character, final int n, final int n2, final int n3) {
    }

    public void drawChars(final char[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
    }

    public void drawImageScaled(final Image image, final int x, final int y, final int anchor) {
        // Only the position is scaled; the image keeps its own size. Negative values round down
        // through the shift, so -3 becomes -5.
        this.graphics.drawImage(image, x + (x >> 1), y + (y >> 1), anchor);
    }

    public void drawLineScaled(final int x1, final int y1, final int x2, final int y2) {
        // Both ends are scaled by the same factor, so the line keeps its slope.
        this.graphics.drawLine(x1 + (x1 >> 1), y1 + (y1 >> 1), x2 + (x2 >> 1), y2 + (y2 >> 1));
    }

    /**
     * The offset is added after scaling and the size is scaled too: with offset (4, 0),
     * drawRectScaled(10, 10, 6, 6) draws at (19, 15) with size 9 by 9.
     */
    public void drawRectScaled(final int x, final int y, final int width, final int height) {
        this.graphics.drawRect(ScaledGraphics.offsetX + x + (x >> 1), ScaledGraphics.offsetY + y + (y >> 1), width + (width >> 1), height + (height >> 1));
    }

    public void drawImageRegion(final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7, final int n8) {
    }

    public void drawRegionScaled(final Image image, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        this.graphics.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
    }

    public void drawArc(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }

    /**
     * Only the anchor point moves; the font size stays the same.
     */
    public void drawStringScaled(final String str, final int x, final int y, final int anchor) {
        this.graphics.drawString(str, x + (x >> 1), y + (y >> 1), anchor);
    }

    public void drawSubstringScaled(final String s, final int offset, final int length, final int x, final int y, final int anchor) {
        this.graphics.drawSubstring(s, offset, length, x + (x >> 1), y + (y >> 1), anchor);
    }

    public void drawRoundRect(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }

    public void fillRectScaled(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(ScaledGraphics.offsetX + x + (x >> 1), ScaledGraphics.offsetY + y + (y >> 1), width + (width >> 1), height + (height >> 1));
    }

    /**
     * Bypasses both scaling and the shared offset.
     */
    public final void fillRectRaw(final int x, final int y, final int width, final int height) {
        this.graphics.fillRect(x, y, width, height);
    }

    public void fillArc(final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
    }

    public int getBlue() {
        return this.graphics.getBlueComponent();
    }

    public int getClipHeight() {
        return this.graphics.getClipHeight();
    }

    public int getClipWidth() {
        return this.graphics.getClipWidth();
    }

    public int getClipX() {
        return this.graphics.getClipX();
    }

    public int getClipY() {
        return this.graphics.getClipY();
    }

    public int getColor() {
        return this.graphics.getColor();
    }

    public Font getFont() {
        return this.graphics.getFont();
    }

    public int getGrayScale() {
        return this.graphics.getGrayScale();
    }

    public int getGreen() {
        return this.graphics.getGreenComponent();
    }

    public int getRed() {
        return this.graphics.getRedComponent();
    }

    public int getStrokeStyle() {
        return this.graphics.getStrokeStyle();
    }

    public int getTranslateX() {
        return this.graphics.getTranslateX();
    }

    public int getTranslateY() {
        return this.graphics.getTranslateY();
    }

    public void setClip(final int x, final int y, final int width, final int height) {
    }

    public void setColor(final int color) {
        this.graphics.setColor(color);
    }

    public void setColorRgb(final int red, final int green, final int blue) {
        this.graphics.setColor(red, green, blue);
    }

    public void setFont(final Font font) {
        this.graphics.setFont(font);
    }

    public void setGrayScale(final int grayScale) {
        this.graphics.setGrayScale(grayScale);
    }

    public void setStrokeStyle(final int strokeStyle) {
        this.graphics.setStrokeStyle(strokeStyle);
    }

    public void translate(final int x, final int y) {
        this.graphics.translate(x, y);
    }

    /**
     * Resets the shared offset to zero, as the static initializer does.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("f");
        ScaledGraphics.offsetX = 0;
        ScaledGraphics.offsetY = 0;
    }

    public static void staticSuperCleaningRoutine() {
        ScaledGraphics.offsetX = 0;
        ScaledGraphics.offsetY = 0;
    }

    static {
        CalraRel.classLoaded("f");
        ScaledGraphics.offsetX = 0;
        ScaledGraphics.offsetY = 0;
    }
}
