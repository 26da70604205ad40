package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import calrarel.CalraRel;
import calrarel.FakeDisplay;

/**
 * The game of Simpsons: its scenes and the loop that runs them. Scene 17 is the play of the levels
 * in /Levels.bin: the player walks the level with the direction keys, stopped by its obstacles, and
 * leaves it through the gap at its right edge for the next one; the right soft key exits.
 */
public final class GameCore extends Canvas {
	static {
		CalraRel.classLoaded("bl");
	}

	public static final int SCENE_PLAY = 17;
	public static final int LEVELS = 2;
	private static final int STEP = 4;
	private static final int HALF_SIZE = 6;
	private static final int FRAME_MS = 50;
	private static final int KEY_EXIT = -7;

	private static GameCore current;

	private final Simpsons midlet;
	public Level level;
	public int levelIndex;
	/** The part of the level on screen, and the player's centre. */
	public Box view;
	public int playerX, playerY;
	public boolean paused;
	private boolean running;
	private int dirX, dirY;

	public GameCore(Simpsons midlet) {
		this.midlet = midlet;
		// release() reaches only the GameCore built last.
		current = this;
	}

	public final void init() {
		// Full-screen mode is asked for before init() builds the view from the canvas size.
		setFullScreenMode(true);
		view = new Box(0, 0, getWidth(), getHeight());
		FakeDisplay.getDisplay(midlet).setCurrent(this);
	}

	/** Scene 17 plays the level given as an Integer, the first when null. */
	public final void startScene(int id, Object arg) {
		if (id == SCENE_PLAY) {
			// The old level's columns are released before the next level is loaded.
			if (level != null)
				level.releaseColumns();
			// A non-null arg must be an Integer, or the cast throws.
			levelIndex = arg == null ? 0 : ((Integer) arg).intValue();
			Level next = new Level();
			next.loadLevel(levelIndex);
			// level changes only after loadLevel has returned, so paint() is never given the new
			// level before it has loaded.
			level = next;
			Level.setMode(Level.OBS_MODE);
			// The player starts at the centre of column 1, on the middle row. For example,
			// 16-pixel cells and 9 rows give x 24 and y 4 * 16 + 8 = 72.
			playerX = level.cellW + level.cellW / 2;
			playerY = level.mapRows / 2 * level.cellH + level.cellH / 2;
		}
	}

	public final void pauseGame() {
		paused = true;
	}

	public final void resume() {
		paused = false;
	}

	/** Runs the scenes until the player exits or the last level is left, then ends the game. */
	public final void runGame() throws InterruptedException {
		running = true;
		while (running) {
			if (!paused)
				update();
			repaint();
			serviceRepaints();
			Thread.sleep(FRAME_MS);
		}
		level.releaseColumns();
		midlet.notifyDestroyed();
	}

	public static void release() {
		if (current != null)
			current.running = false;
	}

	/** Moves the player one step, each axis on its own so that it slides along walls. */
	final void update() {
		if (dirX != 0 && !level.collides(playerX + dirX * STEP, playerY, HALF_SIZE))
			playerX += dirX * STEP;
		if (dirY != 0 && !level.collides(playerX, playerY + dirY * STEP, HALF_SIZE))
			playerY += dirY * STEP;
		// Reaching the last column counts as leaving the level. The next level starts, or the loop
		// ends after the last of LEVELS.
		if (playerX >= (level.mapColumns - 1) * level.cellW) {
			if (levelIndex + 1 < LEVELS)
				startScene(SCENE_PLAY, new Integer(levelIndex + 1));
			else
				running = false;
		}
		int levelWidth = level.mapColumns * level.cellW, levelHeight = level.mapRows * level.cellH;
		// min is applied before max, so a level narrower than the screen keeps the view at 0
		// rather than at a negative offset.
		view.x = Math.max(0, Math.min(playerX - view.width / 2, levelWidth - view.width));
		view.y = Math.max(0, Math.min(playerY - view.height / 2, levelHeight - view.height));
	}

	protected final void paint(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
		if (level == null)
			return;
		LevelRenderer.defaultRenderer.graphics = g;
		level.paintLayer(view, (byte) 0);
		g.setColor(0xffd800);
		// The player square is drawn between layer 0 and layers 3 and 4, so those two layers paint
		// over it.
		g.fillRect(playerX - HALF_SIZE - view.x, playerY - HALF_SIZE - view.y, 2 * HALF_SIZE, 2 * HALF_SIZE);
		level.paintLayer(view, (byte) 3);
		level.paintLayer(view, (byte) 4);
		g.setColor(0xffffff);
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL));
		g.drawString("Level " + (levelIndex + 1), 2, 2, Graphics.TOP | Graphics.LEFT);
		g.drawString("Exit", getWidth() - 2, getHeight() - 2, Graphics.BOTTOM | Graphics.RIGHT);
		if (paused)
			g.drawString("Paused", getWidth() / 2, getHeight() / 2, Graphics.BASELINE | Graphics.HCENTER);
	}

	protected final void keyPressed(int keyCode) {
		// -7 is tested before the game action, so it stops the loop whatever action the device
		// maps to it.
		if (keyCode == KEY_EXIT) {
			running = false;
			return;
		}
		switch (getGameAction(keyCode)) {
			case LEFT: dirX = -1; break;
			case RIGHT: dirX = 1; break;
			case UP: dirY = -1; break;
			case DOWN: dirY = 1; break;
		}
	}

	/**
	 * Releasing either key of an axis stops that axis, even while the opposite key is still held.
	 */
	protected final void keyReleased(int keyCode) {
		switch (getGameAction(keyCode)) {
			case LEFT: case RIGHT: dirX = 0; break;
			case UP: case DOWN: dirY = 0; break;
		}
	}

	public static void staticClinitSuperClone() {
		CalraRel.classLoaded("bl");
	}

	public static void staticSuperCleaningRoutine() {
		current = null;
	}
}
