/*
 * Plays MIDI tracks from resource paths held in a table indexed by track number. The constructor
 * loads track 0 into a Player without starting it. playTrack closes the current Player and builds
 * and starts a new one for the requested track. playTrackIfEnabled calls playTrack only when the
 * soundOn field of the game object equals 1. Media and I/O failures are printed to CalraRel.out
 * and otherwise ignored.
 */
package Valrinex;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;

class MusicPlayer {

	private b gameCanvas;

	private String[] trackPaths = null;

	InputStream trackStream = null;

	Player player;

	static { CalraRel.classLoaded("Valrinex.c"); }
	public MusicPlayer(b game)
	{
		trackPaths = new String[20];
		this.gameCanvas = game;

		trackPaths[0] = "/sounds/title.mid";
		trackPaths[1] = "/sounds/blamestormingmix4.mid";
		trackPaths[2] = "/sounds/bunkerbuster_4.mid";
		trackPaths[3] = "/sounds/chromiumdiner_4.mid";
		trackPaths[4] = "/sounds/idont_16.mid";
		trackPaths[5] = "/sounds/imsoghetto4.mid";
		trackPaths[6] = "/sounds/friendoftheoperator_16.mid";

		// The first Player is created but not started, so the first playTrack call has a Player to
		// check and close.
		try {
			trackStream = CalraRel.getResourceAsStream(getClass(),
					trackPaths[0], "Valrinex.c");
			player = Manager.createPlayer(trackStream, "audio/midi");
		} catch (MediaException e) {
			CalraRel.out.println(new StringBuffer().append("trying to play ").append(e).toString());
		} catch (IOException e) {
			CalraRel.out.println(new StringBuffer().append("trying to play ").append(e).toString());
		}

	}

	//Play the sound that is passed in
	public void playTrack(int track)
	{
		try {
			// A request made while a track is STARTED is dropped and the current track keeps
			// playing; call stop() first to switch tracks.
			if (player.getState() != Player.STARTED) {
				trackStream = null;
				player.close();
				player = null;
				trackStream = CalraRel.getResourceAsStream(getClass(),
						trackPaths[track], "Valrinex.c");
				player = Manager.createPlayer(trackStream, "audio/midi");
				player.start();
			}

		} catch (MediaException e) {
			CalraRel.out.println(new StringBuffer().append("trying to play ").append(e).toString());
		} catch (IOException e) {
			CalraRel.out.println(new StringBuffer().append("trying to play ").append(e).toString());
		}
	}

	public void stop()
	{
		try {
			// Only stops the Player and leaves it open, so a later playTrack can close and replace
			// it; a MediaException is swallowed.
			if (player != null) player.stop();
		} catch (MediaException e) {}
	}

	public void playTrackIfEnabled(int track)
	{
		if (gameCanvas.soundOn == 1)
		{
			playTrack(track);
		}
	}

	public static void staticClinitSuperClone() { CalraRel.classLoaded("Valrinex.c"); }
	public static void staticSuperCleaningRoutine() {}
}
