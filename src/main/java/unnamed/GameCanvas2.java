/*
 * A full-screen canvas that always reports a size of 176 by 204 pixels and paints nothing. Each
 * key press, repeat and release is passed to CalraRel's global key handlers, with this canvas as
 * the source.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.misc.PublicKeys;

public class GameCanvas2 extends Canvas implements PublicKeys {

    public int getHeight() {
        return 0xCC;
    }

    public int getWidth() {
        return 0xB0;
    }

    public GameCanvas2() {
        setFullScreenMode(true);
    }

    public void paint(Graphics g) {
    }

    public void keyPressed(int keyCode) {
        CalraRel.globalKeyPressed(this, keyCode);
    }

    public void keyRepeated(int keyCode) {
        CalraRel.globalKeyRepeated(this, keyCode);
    }

    public void keyReleased(int keyCode) {
        CalraRel.globalKeyReleased(this, keyCode);
    }
    public static void staticSuperCleaningRoutine() {
    }

    static {
        CalraRel.classLoaded("bc");
    }
    /**
     * Runs the same class-load registration as the static initializer.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bc");
    }

    public void __keyPressed(int keyCode) {
    }

    public void __keyRepeated(int keyCode) {
    }

    public void __keyReleased(int keyCode) {
    }

}
