/*
 * Plays numbered music tracks through a static table of MMAPI players, one per track, with a
 * background thread that starts requested tracks. Track slots run from 0 to
 * GameEngine2.menuTrackIndex, which fixedTrack pins to 6. Slot i loads "/i.mid" and the last slot
 * loads "/mm.mid", and an AMR file is used when the MIDI file is missing. playTrack records the
 * index in pendingIndex, and the thread, polling about every 20 ms, switches to it; a switch stops
 * the current track, deallocates it under lazyLoad, and prefetches the new one. initialize must
 * run first, because the thread is built from the instance it creates, and shutdown stops the loop
 * and closes every player.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import calrarel.FakeDisplay;
import calrarel.CalraRel;

public final class MusicPlayer implements Runnable {

    static boolean stopPending;
    static GameEngine2 owner;
    static boolean running;
    static boolean fixedTrack;
    static boolean lazyLoad;
    static boolean resumeAllowed;
    static Player[] players;
    static boolean threaded;
    static MusicPlayer instance;
    static int pendingIndex;
    static int requestedIndex;
    static int currentIndex;
    static Thread thread;
    /**
     * Earliest time in milliseconds at which vibrate acts again.
     */
    static long lastVibrateTime;

    static {
        CalraRel.classLoaded("bd");
        resumeAllowed = false;
        lazyLoad = true;
        fixedTrack = true;
        stopPending = false;
        threaded = true;
        requestedIndex = -1;
        running = true;
        currentIndex = -1;
        lastVibrateTime = 0L;
    }

    /**
     * The constructor is private, so initialize is the only way to create an instance; under
     * fixedTrack the menu track index is forced to 6.
     */
    private MusicPlayer(GameEngine2 engine) {
        owner = engine;
        if (fixedTrack) {
            GameEngine2.menuTrackIndex = 6;
        }
    }

    /**
     * Replaces slot index with a new realized player; with lazyLoad set, prefetching waits until
     * advancePlayer. If neither file opens, player creation throws, the exception is swallowed,
     * and the slot stays null.
     */
    private static void loadPlayer(String src, int index) {
        players[index] = null;

        InputStream inputStream = null;

        String type = "audio/midi";
        try {
            inputStream = CalraRel.getResourceAsStream(owner.getClass(), src, "bd");
        } catch (Exception ignored) {
        }

        // fall back to an AMR version of a missing MIDI file
        try {
            if (inputStream == null) {
                if (src.endsWith(".mid")) {
                    src = src.substring(0x0, src.length() - 4) + ".amr";
                    inputStream = CalraRel.getResourceAsStream(owner.getClass(), src, "bd");
                }
            }
        } catch (Exception ignored) {
        }

        try {
            if (src.endsWith(".amr")) {
                type = "audio/amr";
            }
            players[index] = Manager.createPlayer(inputStream, type);

            players[index].realize();
            if (!lazyLoad) {
                players[index].prefetch();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Allocates the table on first use with menuTrackIndex + 1 slots and loads only empty slots:
     * with index 6 the file is /mm.mid, and with index 2 it is /2.mid.
     */
    private static void prepareTrack(int index) {
        if (fixedTrack) {
            GameEngine2.menuTrackIndex = 6;
        }

        if (players == null) {
            players = new Player[GameEngine2.menuTrackIndex + 1];
        }

        if (players[index] == null) {
            String filename = "/" + index + ".mid";

            if (index == GameEngine2.menuTrackIndex) {
                filename = "/mm.mid";
            }

            loadPlayer(filename, index);
        }
    }

    /**
     * Loads every track before the thread starts, starts the thread only once, and sets it to
     * minimum priority.
     */
    private static void startThread() {
        if (players == null) {
            createAllPlayers();
        }

        if (threaded) {
            running = true;
            if (thread == null) {
                thread = new Thread(instance);
                thread.start();
            }

            if (thread.getPriority() != Thread.MIN_PRIORITY) {
                thread.setPriority(Thread.MIN_PRIORITY);
            }
        }

    }
    private static void createAllPlayers() {
        if (players == null) {
            players = new Player[GameEngine2.menuTrackIndex + 1];
        }

        for (int i = 0; i < players.length; i++) {
            if (players[i] == null) {
                prepareTrack(i);
            }
        }
    }

    /**
     * The local i remembers the track this thread last started, or -1, so the loop switches or
     * deallocates only after it has started one.
     */
    public final void run() {
        if (players == null) {
            createAllPlayers();
        }
        int i = -1;

        while (running) {
            // A requested track replaces the current one only once the current one has stopped
            // playing, and the requested track is prepared but not started.
            if (requestedIndex >= 0 && i >= 0 && i != requestedIndex && !isPlaying()) {
                switchTrack(requestedIndex, false);
                i = requestedIndex;
                currentIndex = requestedIndex;
            }

            // Under lazyLoad, once a stop is pending, nothing is requested and playback has ended,
            // the last track's resources are released.
            if (lazyLoad && stopPending && requestedIndex < 0 && i >= 0 && !isPlaying()) {
                deallocatePlayer(i);
                i = -1;
            }
            try {
                Thread.sleep(3);
            } catch (Exception ignored) {
            }
            // Picks up the index set by playTrack and starts it, then clears the request.
            if (pendingIndex >= 0) {
                startTrack(pendingIndex);
                i = pendingIndex;
                pendingIndex = -1;
            }
            try {
                Thread.sleep(17);
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * In threaded mode this only records the index, and the switch happens later on the player
     * thread; otherwise the track is switched and started on the caller's thread.
     */
    public static final void playTrack(int index) {
        if (players == null) {
            startThread();
        }
        if (threaded) {
            pendingIndex = index;
        } else {
            startTrack(index);
        }
    }

    private static void startTrack(int index) {
        if (players == null) {
            startThread();
        }
        switchTrack(index, true);
    }

    /**
     * A null slot throws inside the try, the exception is ignored, and the slot is left null.
     */
    private static void closePlayer(int index) {
        try {
            // A started player is stopped before closing.
            if (players[index].getState() == Player.STARTED) {
                players[index].stop();
            }
            players[index].close();
        } catch (Exception ignored) {
        }
        players[index] = null;
    }

    /**
     * The 33 ms sleep is longer than one 20 ms loop pass, giving the thread time to see running as
     * false before the players are closed.
     */
    public static void shutdown() {
        pendingIndex = -1;
        requestedIndex = -1;
        if (threaded) {
            running = false;
            try {
                Thread.sleep(33);
            } catch (Exception ignored) {
            }
            thread = null;
        }

        if (players != null) {
            try {
                for (int i = 0; i < players.length; i++) {
                    closePlayer(i);
                }
            } catch (Exception ignored) {
            }
        }

        players = null;
    }

    private static void deallocatePlayer(int i) {
        try {
            // Only PREFETCHED is deallocated back to REALIZED.
            if (players[i] != null && players[i].getState() == Player.PREFETCHED) {
                players[i].deallocate();
            }
        } catch (Exception ignored) {
        }
    }

    private static void stopCurrentTrack() {
        if (currentIndex >= 0) {
            stopTrack(currentIndex);
        }
    }

    /**
     * Moves the player forward through UNREALIZED, REALIZED and PREFETCHED; because the state is
     * checked again after each step, an unrealized player ends up prefetched in one call.
     */
    private static void advancePlayer(int index) {
        try {
            if (players[index] == null) {
                prepareTrack(index);
            }
            if (players[index] != null) {
                // A closed player is recreated.
                if (players[index].getState() == Player.CLOSED) {
                    prepareTrack(index);
                }
                if (players[index].getState() == Player.UNREALIZED) {
                    players[index].realize();
                }
                if (players[index].getState() == Player.REALIZED) {
                    players[index].prefetch();
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The switch is skipped only when resumeAllowed is set, the current track is playing, and it
     * has the same index. Since resumeAllowed starts false, every request stops the current track
     * and prepares the new one.
     */
    private static void switchTrack(int index, boolean autoStart) {
        if (!resumeAllowed || !isPlaying() || index != currentIndex) {

            stopCurrentTrack();
            if (lazyLoad && index != currentIndex) {
                deallocatePlayer(currentIndex);
            }

            advancePlayer(index);
            try {
                if (autoStart) {
                    players[index].start();
                }
                // currentIndex changes only if starting did not throw, so a failed start leaves
                // the previous index recorded.
                currentIndex = index;
            } catch (Exception ignored) {
            }
        }
    }

    public static final void initialize(GameEngine2 engine) {
        instance = new MusicPlayer(engine);
        if (fixedTrack) {
            GameEngine2.menuTrackIndex = 6;
        }

    }

    /**
     * True only when the current slot holds a started player; a missing table or a bad index falls
     * into the catch and gives false.
     */
    private static boolean isPlaying() {
        try {
            if (currentIndex >= 0
                    && players[currentIndex] != null
                    && players[currentIndex].getState() == Player.STARTED) {
                return true;
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private static void stopTrack(int index) {
        if (index >= 0 && players[index] != null) {
            try {
                if (players[index].getState() == Player.STARTED) {
                    players[index].stop();
                }
            } catch (Exception ignored) {
            }
        }

    }

    public static void stopAllTracks() {
        if (players != null) {
            try {
                for (int i = 0; i < players.length; i++) {
                    stopTrack(i);
                }
            } catch (Exception ignored) {
            }
        }

    }

    /**
     * Calls that arrive before lastVibrateTime are ignored. After vibrating, the next allowed time
     * is now plus the duration plus 7 ms, so a 110 ms click at time 1000 blocks others until 1117.
     */
    private static void vibrate(int duration) {
        long now;
        if ((now = System.currentTimeMillis()) < lastVibrateTime) {
            return;
        }

        try {
            FakeDisplay.getDisplay(LauncherMidlet.instance).vibrate(duration);
        } catch (Exception ignored) {
        }

        lastVibrateTime = now + duration + 7L;
    }

    public static void vibrateClick() {
        vibrate(110);
    }
    /**
     * Restores the values the static initializer assigns.
     */
    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("bd");
        resumeAllowed = false;
        lastVibrateTime = 0L;
        lazyLoad = true;
        fixedTrack = true;
        stopPending = false;
        threaded = true;
        requestedIndex = -1;
        running = true;
        currentIndex = -1;
    }
    /**
     * Clears all static fields to null, zero or false, including the flags that the initializer
     * sets to true.
     */
    public static void staticSuperCleaningRoutine() {
        stopPending = false;
        owner = null;
        running = false;
        fixedTrack = false;
        lazyLoad = false;
        resumeAllowed = false;
        players = null;
        threaded = false;
        instance = null;
        pendingIndex = 0;
        requestedIndex = 0;
        currentIndex = 0;
        thread = null;
        lastVibrateTime = 0L;
    }
}
