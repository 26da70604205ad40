package game;

import calrarel.FakeDisplay;
import calrarel.FakeMIDlet;
import calrarel.CalraRel;

public class GameEngine extends FakeMIDlet
{
	static final int FPS = 22;
	/**
	 * Integer division: 1000/22 gives 45 ms per frame.
	 */
	static final int FRAME_DELAY = 1000/FPS;
	private long nextFrameTime;
	private long now;
	private boolean finished;
	private boolean paused;
	private GameScreen screen;
	static
	{
		CalraRel.classLoaded("game.GameEngine");
	}
 	/** Creates a new instance of GameEngine */
	public GameEngine()
	{
		screen = new GameScreen();
		FakeDisplay.getDisplay(this).setCurrent(screen);
		finished = false;
		nextFrameTime = 0;
		now = 0;
	}
	public void destroyApp(boolean param)
	{
		screen.exit();
		screen = null;
		System.gc(); //nettoyage des références
		notifyDestroyed();
	}
 	/**
	 * The loop waits at its next cycle until startApp resumes it.
	 */
 	public void pauseApp()
	{
		paused = true;
	}
	public void startApp()
	{
		synchronized (gameLoop)
		{
			paused = false;
			gameLoop.notify();
		}
		if (!gameLoop.isAlive())
			gameLoop.start();
	}
	public Thread gameLoop = new Thread() //threads permet de créer plusieurs processus qui travaillent ensemble
	{
		public void run()
		{
			// If init returns false, the loop never runs and the app is destroyed at once.
			finished = !screen.init();
			while (!finished)
			{
				synchronized (this)
				{
					try
					{
						while (paused)
							wait();
					} catch (InterruptedException e)
					{}
				}
				now = System.currentTimeMillis();
				
				// Busy-waits with no sleep. A cycle runs only once the current time passes
				// nextFrameTime.
				if (now > nextFrameTime) 
				{
					nextFrameTime = now + FRAME_DELAY; 
					finished = !screen.gameCycle();
				}
				
			}
			destroyApp(false); //enlever de la mémoire
		}
	};
	public static void staticClinitSuperClone()
	{
		CalraRel.classLoaded("game.GameEngine");
	}
	public static void staticSuperCleaningRoutine()
	{}
}
