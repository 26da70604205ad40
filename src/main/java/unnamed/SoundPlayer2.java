package unnamed;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import calrarel.CalraRel;

/** класс для реализации проигрывания музыки*/
public class SoundPlayer2 {

  /** ссылка на проигрыватель */
  private Player player = null;
  /** номер текущего трека */
  private int currentTrack = -1;
  /** повторять после проигрывания*/
  private boolean looping = false;
  /** позиция остановленного проигрывания*/
  private long mediaPosition = 0;
  /** признак: играет ли музыка*/
  private boolean playing;
  /** выключен ли звук */
  private boolean muted;

  /** массив имён треков */
  private String[] trackNames;

  static {
    CalraRel.classLoaded("h");
  }

    /**
     * A track number is an index into this array. Out-of-range numbers are ignored by playTrack.
     */
    public SoundPlayer2(String[] trackNames) {
	    this.trackNames = trackNames;
    }

  /** включить поток музыки
   * @param track - номер трека
   * @param looped - признак: проигрывать повторно
   */
  public void playTrack(int track, boolean looped) throws IOException, MediaException {
    if (track >= 0 && track < trackNames.length) {
      // The previous player is released first, so at most one player exists.
      stopPlayer();
      currentTrack = track;
      looping = looped;

      player = Manager.createPlayer(CalraRel.getResourceAsStream(getClass(), trackNames[track], "h"), "audio/midi");
      player.prefetch();

      if (player != null) {
        player.addPlayerListener(new TrackListener());

        // When muted, the player stays prefetched but not started. unmute starts it.
        if (!muted) {
          player.start();
        }
      }
    }
  }

  /** включить поток музыки
   * @param track - номер трека
   */
  public void playTrack(int track) throws IOException, MediaException {
    if (track >= 0 && track < trackNames.length) {
      stopPlayer();
      currentTrack = track;
      looping = false;

      player = Manager.createPlayer(CalraRel.getResourceAsStream(getClass(), trackNames[track], "h"), "audio/midi");
      player.prefetch();

      if (player != null) {
        player.addPlayerListener(new TrackListener());

        if (!muted) {
          player.start();
        }
      }
    }
  }

  /** отключить поток музыки */
  public void stopPlayer() throws MediaException {
    if (player != null) {
      player.stop();
      playing = false;
      player.deallocate();
      player.close();
      player = null;
    }
    // Runs even when there was no player.
    System.gc();
  }

  /** заглушить звук плеера */
  public void mute() throws MediaException {
    // Without a player the muted flag is left unchanged.
    if (player != null) {
      VolumeControl vc =
              (VolumeControl) player.getControl("VolumeControl");
      muted = true;
      vc.setMute(muted);
    }
  }

  /** Восстановить звук плеера*/
  public void unmute() throws MediaException {
    if (player != null) {
      if (player.getState() == Player.STARTED) {
        VolumeControl vc =
              (VolumeControl) player.getControl("VolumeControl");
        muted = false;
        vc.setMute(muted);
      }
      else {
          // Starting raises STARTED, and the listener then applies the mute flag to the volume.
          player.start();
          muted = false;
      }
    }
  }

  /** остановить проигрывание с запоминанием текущей позиции */
  public void savePosition() throws MediaException {
    if (player != null) {
      // getMediaTime is in microseconds, and setMediaTime takes the same unit.
      mediaPosition = player.getMediaTime();
      player.stop();
    }
  }

  /** продолжить проигрывание текущего трека с текущей позиции */
  public void resumePlayback() throws MediaException {
    if (player != null) {
      try {
        // The player is recreated, so the saved position is applied to the new one. It is started
        // even when muted; the listener mutes it on STARTED.
        playTrack(currentTrack, looping);
      }
	    catch (Exception ignored) {
		    ignored.printStackTrace();
		    return;
      }

      player.setMediaTime(mediaPosition);
      player.start();
      playing = true;
    }
  }

  /** выключен ли звук */
  public boolean isMuted() {
    return muted;
  }

  /** если плеер играет */
  public boolean isPlaying() {
    return playing;
  }

  /** освободить ресурсы и закрыть плеер */
  public void close() {
    // currentTrack is reset and player becomes null, so a later resumePlayback does nothing.
    playing = false;
    currentTrack = -1;
    looping = false;
    if (player != null) {
      player.deallocate();
      player.close();
      player = null;
    }
  }

  public static void staticClinitSuperClone() {
    CalraRel.classLoaded("h");
  }

  public static void staticSuperCleaningRoutine() {
  }

  /**
   * контроллер событий плеера
   **/
  private class TrackListener implements PlayerListener {

    // An inner class holds no static members before Java 16, so the load is reported per instance.
    {
      CalraRel.classLoaded("a$a");
    }

    /** оповещение о состоянии плеера */
    public void playerUpdate(Player e, String eId, Object data) {
      // Uses the outer player field, not the event source e.
      if (eId == PlayerListener.STARTED) {
        VolumeControl vc =
                (VolumeControl) player.getControl(
                "VolumeControl");
        if (vc != null) {
          // VolumeControl levels run 0..100, so every start caps volume at 75.
          if (vc.getLevel() > 75) {
            vc.setLevel(75);
          }
          vc.setMute(muted);
        }

        playing = true;
      }

      if (eId == PlayerListener.END_OF_MEDIA) {
        try {
          if (looping) {
            // Looping restarts the same player instead of creating a new one.
            player.start();
            player.setMediaTime(0);
          }
          else {
            playing = false;
          }
        }
        catch (MediaException ignored) {
        }
      }
    }
  }
}
