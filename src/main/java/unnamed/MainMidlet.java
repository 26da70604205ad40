/*
 * Application entry point: the constructor sets up GameData.instance and then creates MazeGame,
 * and startApp starts the game with inLevel set. exitGame releases GameData and shuts down through
 * destroyApp.
 */
package unnamed;

import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public final class MainMidlet extends FakeMIDlet {

    static MainMidlet midlet;
    static MazeGame game;

    static {
        CalraRel.classLoaded("tr");
    }

    public void startApp() {
        game.inLevel = true;
        game.startGame();
    }

    /**
     * The game's own threads end with it: the music poller, the title loop and the game loop.
     */
    public void destroyApp(boolean unconditional) {
        GameThread.active = false;
        game.exiting = true;
        game.running = false;
        if (game.titleScreen != null) {
            game.titleScreen.running = false;
        }
        notifyDestroyed();
    }

    public void pauseApp() {
        notifyPaused();
    }

    public MainMidlet() {
        midlet = this;
        // Runs before new MazeGame, so the game's construction can use GameData.instance.
        GameData.init();
        game = new MazeGame();
    }

    public static void exitGame() {
        GameData.release();
        midlet.destroyApp(true);
        midlet.notifyDestroyed();
        // Cleared last, after the calls that still use it.
        midlet = null;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("tr");
    }

    public static void staticSuperCleaningRoutine() {
        midlet = null;
        game = null;
    }
}
