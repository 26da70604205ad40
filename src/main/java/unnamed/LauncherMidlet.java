/*
 * A launcher MIDlet that creates one GameEngine2 when constructed, stores it in both engine
 * fields, and starts the game on each startApp call; pausing and destroying only notify the
 * platform.
 */
package unnamed;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class LauncherMidlet extends FakeMIDlet {

    static GameEngine2 engine;
    static LauncherMidlet instance;
    static GameEngine2 currentEngine;

    public LauncherMidlet() {
        instance = this;
        engine = new GameEngine2();
        currentEngine = engine;
    }

    public final void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public final void pauseApp() {
        notifyPaused();
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public final void startApp() {
        engine.startGame();
    }
    public static void staticSuperCleaningRoutine() {
        engine = null;
        instance = null;
        currentEngine = null;
    }

    static {
        CalraRel.classLoaded("bg");
    }
    /**
     * Repeats the static initializer's class-load registration.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bg");
    }

}
