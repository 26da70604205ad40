/*
 * Defines negative key-code constants and an empty paint for subclasses to override. The static
 * block and staticClinitSuperClone both report this class to CalraRel.classLoaded under the same
 * tag, so the registration can be repeated without reloading the class.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;

public class BaseScreen extends com.telrivia.fullscreen.FullNokiaCanvas {

    static final int KEY_END = -61;
    static final int KEY_SOFT_ALT = -1;
    static final int KEY_CLEAR = -62;
    static final int KEY_SEND = -60;
    static final int KEY_ACTION_59 = -59;
    static final int KEY_ACTION_26 = -26;
    static final int KEY_ACTION_4 = -4;

    static {
        CalraRel.classLoaded("t");
    }

    @Override
    public void paint(final Graphics graphics) {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("t");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
