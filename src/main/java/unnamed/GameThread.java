/*
 * Runs a background loop that plays music requested by MazeGame: the game writes a track number
 * into statusCode, and the loop plays it and sets statusCode back to -1. Clearing active ends the
 * loop, and running reports whether it is still going.
 */
package unnamed;

import calrarel.CalraRel;

public class GameThread implements Runnable {
    private MazeGame game;
    Thread thread;

    static boolean running;
    static int counter;
    static boolean active;
    static boolean ready;

    static {
        CalraRel.classLoaded("u");
        GameThread.active = false;
        GameThread.running = false;
        GameThread.counter = 0;
        GameThread.ready = false;
    }

    public GameThread(final MazeGame game) {
        this.game = game;
        this.thread = new Thread(this);
        // active is set before start, so the loop condition already holds when run begins.
        GameThread.active = true;
        this.thread.start();
    }

    // Plays the track queued by the game, polling every 30 ms.
    public final void run() {
        GameThread.running = true;
        while (GameThread.active) {
            try {
                Thread.sleep(30L);
            }
            catch (final Exception ex) {
            }
            // Only non-negative codes are requests; -1 means nothing is queued, so each request
            // plays once.
            if (this.game.statusCode >= 0) {
                this.game.playMusic(this.game.statusCode);
                this.game.statusCode = -1;
            }
        }
        GameThread.running = false;
    }

    public GameThread() {
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("u");
        GameThread.active = false;
        GameThread.running = false;
        GameThread.counter = 0;
        GameThread.ready = false;
    }

    /**
     * Clearing active here also makes a running loop exit after its current sleep.
     */
    public static void staticSuperCleaningRoutine() {
        GameThread.running = false;
        GameThread.active = false;
        GameThread.ready = false;
        GameThread.counter = 0;
    }
}
