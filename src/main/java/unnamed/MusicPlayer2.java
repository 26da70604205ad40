/*
 * Preloads five MIDI tracks from resources into players and plays them by index. The constructor
 * creates, realizes and prefetches one player per entry in trackPaths and stores them in the
 * static players array that every other method reads. startMusic plays track 0 once until
 * stopMusic clears started. Playback happens only while Main.menuScreen.toggles[0] is true.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

import calrarel.CalraRel;

public final class MusicPlayer2 implements PlayerListener {
    private boolean started = false;

    private static String[] trackPaths;
    private static Player[] players;
    private static final String TRACK_TITLE = "/mid/title.mid";
    private static final String TRACK_BEGIN = "/mid/begin.mid";
    private static final String TRACK_END = "/mid/end.mid";
    private static final String TRACK_DEAD = "/mid/dead.mid";
    private static final String TRACK_FINAL = "/mid/final.mid";

    static {
        CalraRel.classLoaded("p");
        trackPaths = new String[] {
                TRACK_TITLE,
                TRACK_BEGIN,
                TRACK_END,
                TRACK_DEAD,
                TRACK_FINAL
        };
    }

    public final void playerUpdate(final Player player, final String s, final Object obj) {
    }

    public final void startMusic() {
        try{
            // started blocks repeated calls from restarting track 0, and it is set only when the
            // menu toggle is on.
            if(!this.started){
                if(Main.menuScreen.toggles[0]){
                    this.started = true;
                    if (players[0]!=null){
                        playTrack(0);
                    }
                }
            }
        }catch (final Exception ex) {
            CalraRel.out.println("Exception: " + ex.getMessage());
        }
    }

    public final void stopMusic() {
        this.started = false;
        if (players[0]!=null){
            try {
                players[0].stop();
            } catch (final Exception ex) {
            }
        }
    }


    public MusicPlayer2 () {
        try {
            // An exception on one track ends the loop and leaves the later entries null, which is
            // why startMusic, stopMusic and playTrack check entries for null.
            players = new Player[trackPaths.length];
            final int length = trackPaths.length;
            for (int i = 0; i < length ; i++ ) {
                final InputStream resourceAsStream = CalraRel.getResourceAsStream(this.getClass(), trackPaths[i], "p");
                players[i] = Manager.createPlayer(resourceAsStream, "audio/midi");
                players[i].realize();
                players[i].prefetch();
                resourceAsStream.close();
                players[i].addPlayerListener(this);
            }
            // Track 0 plays 3 times per start.
            players[0].setLoopCount(3);
        }
        catch (final Exception ex2) {
            CalraRel.out.println("Exception: " + ex2.getMessage());
        }

    }

    public static void playTrack(int i) {
        CalraRel.out.println("play " + i);
        if (Main.menuScreen.toggles[0]) {
            if (players[i] != null) {
                try {
                    // Exceptions from stop or start are ignored, so a failed play does nothing
                    // visible.
                    players[i].stop();
                    players[i].start();
                } catch (Exception ignore) {
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("p");
        trackPaths = new String[] {
                TRACK_TITLE,
                TRACK_BEGIN,
                TRACK_END,
                TRACK_DEAD,
                TRACK_FINAL
        };
    }

    /**
     * The constructor must run again before any playback call, since those methods index players
     * directly.
     */
    public static void staticSuperCleaningRoutine() {
        players = null;
    }
}
