package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import calrarel.CalraRel;

public final class SoundPlayer 
{
	//---------------------------------------------------------------- Variaveis
	private static Player player;

	static
	{
		CalraRel.classLoaded("b");
	}

	//---------------------------------------------------------------- Metodos
	
	/**
	 * Carrega um arquivo MIDI da pasta raiz do JAR, em loop infinito.
	 * Nao comeca a tocar a musica: player.start()
	 * 
	 * @param id Id do arquivo, ex. /id.mid
	 */
	public static final void playMidi(byte id)
	{
		//Libera player
		release();
		
		//Tenta abrir
		try
		{
			//Obtem o caminho
			final String path = "/" + id + ".mid";
			final InputStream is;
			// Returns quietly with player left null when the file is missing, so start does
			// nothing afterward.
			if ((is = CalraRel.getResourceAsStream(Class.forName("unnamed.SoundPlayer").getClass(), path, "b")) == null)
				return;
			
			//Cria o player
			player = Manager.createPlayer(is, "audio/midi");
			// A failure here is only printed, and player stays set, so start may still be tried on
			// a player that is not prefetched.
			try
			{
				//Carrega MIDI e espera (realize, prefetch)
				player.realize();
				player.prefetch();
				// The loop busy-waits, so it never ends if the player stays in another state.
				while(player.getState() != Player.PREFETCHED) 
				{
					Thread.currentThread().yield();
				}
			}
			//Erros de MIDI
			catch (MediaException e1) 
			{
				e1.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
			
			//Loop infinito
			player.setLoopCount (-1);
		}
		//Erro de IO na abertura do MIDI
		catch (IOException e)
		{
			// On any failure below, player is either null or a player that is not fully loaded.
			// Both cases end the method quietly.
			e.printStackTrace();
		}
		//Erro de criacao do player
		catch (MediaException e)
		{
			e.printStackTrace();
		}
		//Erro generico
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Carrega um arquivo WAV para reproducao.
	 * Nao comeca a tocar a musica: player.start()
	 * 
	 * @param id Id do arquivo, ex. /id.wav
	 */
	public static final void playWav(byte id)
	{
		//Libera player
		release();
		
		//Tenta abrir
		try
		{
			//Obtem o caminho
			final String path = "/" + id + ".wav";
			final InputStream is;
			if ((is = CalraRel.getResourceAsStream(Class.forName("unnamed.SoundPlayer").getClass(), path, "b")) == null)
				return;
			
			//Cria o player
			player = Manager.createPlayer(is, "audio/x-wav");
			// No loop count is set, so a WAV plays only once per start.
			try
			{
				//Carrega WAV e espera (realize, prefetch)
				player.realize();
				player.prefetch();
			}
			//Erros de WAV
			catch (MediaException e1) 
			{
				e1.printStackTrace();
			} 
			catch (Exception e) 
			{
				e.printStackTrace();
			}
		}
		//Erro de IO na abertura do WAV
		catch (IOException e)
		{
			e.printStackTrace();
		}
		//Erro de criacao do player
		catch (MediaException e)
		{
			e.printStackTrace();
		}
		//Erro generico
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Inicia a reproducao do audio.
	 */
	public static final void start()
	{
		if (player != null)
		{
			try
			{
				player.start();
			}
			catch (MediaException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Resume o Player gerado.
	 */
	public static final void resume()
	{
		// A player that has been stopped continues from its current media time. After rewind, that
		// is the beginning.
		start();
	}
	
	/**
	 * Para de reproducao e registra o reproducao como null (permite novas reproducoes).
	 */
	public static final void release()
	{
		if (player != null)
		{
			//Rebobina o som atual
			rewind();
			
			//Fecha player
			player.close();
			
			//Aguarda o player ser fechado
			while(player.getState() != Player.CLOSED) 
			{
				// player is cleared only after it reports CLOSED. After that, start, stop and
				// rewind do nothing until the next load.
				Thread.currentThread().yield();
			}
			player = null;
		}
	}
	
	/**
	 * Para o audio atual e volta para o inicio.
	 */
	public static final void rewind()
	{
		if (player != null)
		{
			//Para de tocar
			stop();
			
			//Volta para o inicio
			try 
			{
				// Some content cannot be repositioned. Those errors are ignored, so rewind may
				// only stop the audio.
				player.setMediaTime(0);
			}
			catch (MediaException e) {}
			catch (IllegalStateException e) {}
		}
	}
	
	/**
	 * Pausa o audio atual, sem voltar para o inicio.
	 */
	public static final void pause()
	{
		// Stopping keeps the media time, which is why this works as a pause.
		stop();
	}
	
	/**
	 * Para o audio reproduzido.
	 */
	public static final void stop()
	{
		//Para a musica (se tiver)
		try 
		{
			if (player != null)
			{
				player.stop();
			}
		}
		catch (MediaException e) {		}
	}
	
	
	public static void staticClinitSuperClone(){
		CalraRel.classLoaded("b");
	}
	
	public static void staticSuperCleaningRoutine(){
		player = null;
	}
	
}
