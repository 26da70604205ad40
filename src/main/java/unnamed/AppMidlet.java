package unnamed;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

/**
 * The game's MIDlet. The canvas shows itself and starts its own thread when it is built; when
 * that thread stops, the canvas calls notifyDestroyed and destroyApp.
 */
public final class AppMidlet extends FakeMIDlet {
    /**
     * It is static, so it outlives any one AppMidlet instance; staticSuperCleaningRoutine clears
     * it.
     */
    public static GameScreen3 screen;

    static {
        CalraRel.classLoaded("bs");
    }

    /**
     * A second startApp, when the host resumes, shows the running canvas again.
     */
    public void startApp() {
        if (screen == null) {
            screen = new GameScreen3(this);
        } else {
            screen.display.setCurrent(screen);
        }
    }

    public void pauseApp() {
        // Nothing is paused until both the canvas and its scene exist.
        if (screen != null && screen.scene != null) {
            screen.scene.pause(true);
        }
    }

    /**
     * Stops the game thread, which then ends the MIDlet, so a second call does nothing more.
     */
    public void destroyApp(boolean unconditional) {
        // The music is stopped even when no canvas was ever built.
        GameScreen3.stopMusic();
        if (screen != null) {
            screen.stopRunning();
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bs");
    }

    public static void staticSuperCleaningRoutine() {
        screen = null;
    }
}
