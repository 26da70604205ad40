/*
 * Keeps a fixed-capacity list of MIDI players, with at most one of them marked as playing.
 * loadSound appends a realized player and returns its slot, or -1 on any failure. startSound stops
 * the previous sound before playing a different one. clear stops playback and drops all players,
 * and delete additionally drops the array.
 */
package game;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;

public class HandlerSounds {
	/**
	 * _curSound is -1 when nothing is marked as playing, and it is the only slot stopSound acts
	 * on.
	 */
	byte   _maxSounds, _nbrSounds, _curSound;
    Player [] _libSound;

	static {
		CalraRel.classLoaded("game.HandlerSounds");
	}

	public HandlerSounds(byte size)
	{
		_maxSounds =size;
		_nbrSounds = 0;
		_curSound = -1;
		_libSound = new Player [_maxSounds];
	}
	
	public void clear()
	{
		stopSound();
		
		for(byte i = 0; i< _nbrSounds; i++)
			_libSound[i] = null;
		
		_nbrSounds = 0;

		System.gc();
	}
	
	public void delete()
	{
		clear();
		_libSound = null;
	}

	public byte loadSound(String file, boolean repeat)
	{
		// Slots are only appended, so once _maxSounds loads succeed, further loads fail until
		// clear is called.
		if(_nbrSounds >= _maxSounds){
			CalraRel.out.println("Sound Error - Loading Failed !");
			CalraRel.out.println("There is no much place for another sound");
			return -1;
		}
		String buf ="";
		if(file.length()<5){
			CalraRel.out.println("Sound Error - Loading Failed !");
			CalraRel.out.println("Incorrect URL");
			return -1;
		} else {
			// The suffix is the last four characters, which must equal ".mid" exactly, including
			// case; for example "/a.mid" is accepted.
			for(int i = 4; i>0; i--)
				buf += file.charAt(file.length()-i);
		}
		try {
			if      (buf.compareTo(".mid")==0)
				_libSound[_nbrSounds] = Manager.createPlayer(CalraRel.getResourceAsStream(this.getClass(),  file,"game.HandlerSounds"),"audio/midi");
			else {
				CalraRel.out.println("Sound Error - Loading Failed !");
				CalraRel.out.println("Currently Sound class support :");
				CalraRel.out.println(".Midi files");
				return -1;
			}
			// The player is realized while loading, so errors show up here rather than on the
			// first start.
			_libSound[_nbrSounds].realize();
		} catch (MediaException me) {
			CalraRel.out.println("Sound Error - Loading Failed !");
			me.printStackTrace();
			return -1;
		} catch (IOException me) {
			CalraRel.out.println("Sound Error - Loading Failed !");
			me.printStackTrace();
			return -1;
		}

		// Per MMAPI, a loop count of -1 means the sound repeats until stopped.
		if(repeat)
			_libSound[_nbrSounds].setLoopCount(-1);
		else 
			_libSound[_nbrSounds].setLoopCount(1);

		_nbrSounds++;	
		return (byte)(_nbrSounds-1);
	}
	
	public void startSound(byte sound)
	{
		// Out-of-range or empty slots are ignored without a message.
		if(sound < 0 || sound >= _nbrSounds || _libSound[sound]==null)
			return;
		try {	
			// Starting the sound that is already current does not stop it first.
			if(_curSound != sound)
				stopSound();
			_curSound = sound;
			_libSound[sound].start();
		} catch (MediaException me) {
			CalraRel.out.println("Sound Error - Play Failed !");
			me.printStackTrace();
		}
	}
	
	public void stopSound()
	{
		if(_curSound == -1)
			return;
		try {	
			// _curSound is reset only if stop succeeds; on failure the slot stays marked as
			// current.
			_libSound[_curSound].stop();
			_curSound = -1;
		} catch (MediaException me) {
			CalraRel.out.println("Sound Error - Stop Failed !");
			me.printStackTrace();
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("game.HandlerSounds");
	}

	public static void staticSuperCleaningRoutine() {}
}
