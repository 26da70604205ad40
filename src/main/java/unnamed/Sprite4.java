/*
 * A drawable piece of an image: either a whole image loaded from a file, a cell cut from another
 * sprite, or a transformed copy sharing the same image. Drawing uses drawImage for a whole
 * untransformed image and drawRegion with the region and transform otherwise.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import calrarel.CalraRel;

public class Sprite4 {
    public Image image;
    private boolean hasRegion;
    private int regionX;
    private int regionY;
    public int width;
    public int height;
    private int transform;

    static {
        CalraRel.classLoaded("bv");
    }

    /**
     * Cells are counted in units of the given size and added to the parent's region origin, so
     * cells of cells nest: a parent at (32, 0) with column 2, row 1 and 16 by 16 cells gives (64,
     * 16). The parent's transform is not carried over.
     */
    public Sprite4(Sprite4 sprite, int column, int row, int width, int height) {
        this.hasRegion = false;
        this.transform = 0;
        this.image = sprite.image;
        this.width = width;
        this.height = height;
        this.regionX = column * width + sprite.regionX;
        this.regionY = row * height + sprite.regionY;
        this.hasRegion = true;
    }

    /**
     * Only the lowest set flag counts: 1 mirrors, 2 mirrors and rotates 180, 4 rotates 270, 8
     * rotates 180 and 16 rotates 90, in Sprite TRANS constants. The source's transform is
     * replaced, not combined.
     */
    public Sprite4(Sprite4 sprite, int flags) {
        this.hasRegion = false;
        this.transform = 0;
        this.image = sprite.image;
        this.hasRegion = sprite.hasRegion;
        this.regionX = sprite.regionX;
        this.regionY = sprite.regionY;
        this.width = sprite.width;
        this.height = sprite.height;
        if ((flags & 0x1) != 0x0) {
            this.transform = 2;
        } else if ((flags & 0x2) != 0x0) {
            this.transform = 1;
        } else if ((flags & 0x4) != 0x0) {
            this.transform = 6;
        } else if ((flags & 0x8) != 0x0) {
            this.transform = 3;
        } else if ((flags & 0x10) != 0x0) {
            this.transform = 5;
        }
    }

    /**
     * A leading "/" is added to the name, and load errors are rethrown unchecked.
     */
    public Sprite4(String fileName) {
        this.hasRegion = false;
        this.transform = 0;
        try {
            this.image = CalraRel.createImage("/" + fileName, "bv");
            this.width = this.image.getWidth();
            this.height = this.image.getHeight();
            this.hasRegion = false;
        } catch (Throwable t) {
            throw rethrow(t);
        }
    }

    public void drawAt(Graphics g, int x, int y) {
        if (!this.hasRegion && this.transform == 0) {
            g.drawImage(this.image, x, y, Graphics.TOP | Graphics.LEFT);
        } else {
            g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public void drawAnchored(Graphics g, int x, int y, int anchor) {
        if (!this.hasRegion && this.transform == 0) {
            g.drawImage(this.image, x, y, anchor);
        } else {
            g.drawRegion(this.image, this.regionX, this.regionY, this.width, this.height, this.transform, x, y, anchor);
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bv");
    }

    public static void staticSuperCleaningRoutine() {
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
