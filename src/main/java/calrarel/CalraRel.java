package calrarel;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import calrarel.misc.PublicKeys;

/**
 * The host MIDlet that MicroEmulator starts. It lists the games, runs the chosen one and takes it
 * back when it ends. Each game sees only its own resource folder (/games/NAME, NAME being the simple
 * name of its MIDlet class) and its own record stores, since the games use the same names for
 * different content. Static initialisers run once per VM, so the classes a game loaded are cleaned
 * through ClassManager when it has ended and reinitialised before the next game starts.
 */
public class CalraRel extends MIDlet implements CommandListener {
	/** The game MIDlets, in the order of the list. */
	public static final String[] GAMES = {
		"Valrinex.ww_Main", "game.GameEngine", "unnamed.Test6", "unnamed.MainMidlet", "unnamed.Launcher",
		"unnamed.GloftRRRA", "unnamed.LauncherMidlet", "unnamed.Main", "unnamed.GameMidlet",
		"unnamed.Simpsons", "unnamed.AppMidlet",
	};

	public static final PrintStream out = System.out;

	public static CalraRel instance;

	/**
	 * Set by gameCreated rather than startGame, and cleared by gameDestroyed.
	 */
	private static FakeMIDlet running;
	/** The classes loaded since the last game started. */
	private static final Vector loaded = new Vector();
	/** The classes of a game that has ended, not yet cleaned. */
	private static final Vector ended = new Vector();
	/** The classes cleaned, to be reinitialised before the next game. */
	private static final Vector cleaned = new Vector();
	/** The keys held down, as the host's display takes them. */
	private static final Vector held = new Vector();
	/** The keys held when a game was chosen: their repeats and release belong to the list. */
	private static final Vector choosing = new Vector();

	private final Command exitCommand = new Command("Exit", Command.EXIT, 1);
	private List list;

	public CalraRel() {
		instance = this;
	}

	protected void startApp() {
		// While a game runs, the host's resume goes on to it; the list is shown only between
		// games.
		if (running != null) {
			try {
				running.startApp();
			} catch (Exception e) {
				out.println("Cannot resume " + running.getClass().getName() + ": " + e);
			}
		} else {
			showList();
		}
	}

	protected void pauseApp() {
		if (running != null)
			running.pauseApp();
	}

	protected void destroyApp(boolean unconditional) {
		// running is read once, since gameDestroyed may clear it meanwhile.
		FakeMIDlet game = running;
		if (game != null) {
			try {
				game.destroyApp(true);
			} catch (Exception e) {
				out.println("Cannot destroy " + game.getClass().getName() + ": " + e);
			}
		}
	}

	private void showList() {
		Display display = Display.getDisplay(this);
		// The list is built once, so watchKeys also runs once. A second run would wrap the proxy
		// in another one and count each key twice.
		if (list == null) {
			list = new List("Games", List.IMPLICIT, GAMES, null);
			list.addCommand(exitCommand);
			list.setCommandListener(this);
			watchKeys();
		}
		display.setCurrent(list);
	}

	/**
	 * Puts the host's keys through takesKey. MicroEmulator hands each key to the MIDlet's
	 * DisplayAccess; its classes are those of the loader of javax.microedition, not of this MIDlet.
	 */
	private void watchKeys() {
		ClassLoader host = Display.class.getClassLoader();
		try {
			// false looks the classes up without initialising them.
			Class accessType = Class.forName("org.microemu.MIDletAccess", false, host);
			Class displayAccessType = Class.forName("org.microemu.DisplayAccess", false, host);
			Object access = Class.forName("org.microemu.MIDletBridge", false, host)
					.getMethod("getMIDletAccess", new Class[] { MIDlet.class }).invoke(null, new Object[] { this });
			final Object accessor = accessType.getMethod("getDisplayAccess", new Class[0]).invoke(access, new Object[0]);
			// Only keyReleased and keyRepeated can be dropped. Every other call goes on, so the
			// null returned never replaces a real result.
			Object proxy = Proxy.newProxyInstance(host, new Class[] { displayAccessType }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
					if (!takesKey(method.getName(), args))
						return null;
					try {
						return method.invoke(accessor, args);
					} catch (InvocationTargetException e) {
						// Rethrows the display's own exception rather than the reflective wrapper.
						throw e.getTargetException();
					}
				}
			});
			accessType.getMethod("setDisplayAccess", new Class[] { displayAccessType }).invoke(access, new Object[] { proxy });
		} catch (Exception e) {
			// The keys then reach the display unfiltered.
			out.println("Cannot watch the keys: " + e);
		}
	}

	/**
	 * Whether a key event goes on to the display. The list chooses a game on a key's press and the
	 * game's canvas is current before the key is let go: the game gets none of that key's events.
	 */
	private static boolean takesKey(String event, Object[] args) {
		synchronized (held) {
			// A press always passes; held records it so that a game chosen while the key is down
			// can claim its release.
			if (event.equals("keyPressed"))
				held.addElement(args[0]);
			else if (event.equals("keyReleased")) {
				held.removeElement(args[0]);
				// A key held when the game was chosen loses only that one release; a later press
				// and release reach the game.
				return !choosing.removeElement(args[0]);
			} else if (event.equals("keyRepeated"))
				return !choosing.contains(args[0]);
			return true;
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else if (c == List.SELECT_COMMAND) {
			String name = GAMES[list.getSelectedIndex()];
			synchronized (held) {
				// Copied before startGame, since the new game's canvas is current before these
				// keys are let go.
				for (int i = 0; i < held.size(); i++)
					choosing.addElement(held.elementAt(i));
			}
			try {
				startGame(name);
			} catch (Exception e) {
				out.println("Cannot start " + name + ": " + e);
				e.printStackTrace(out);
				// gameDestroyed does nothing on null, which covers a failure before gameCreated
				// ran.
				gameDestroyed(running);
			}
		}
	}

	/**
	 * Creates the game MIDlet of that class and starts it, after the classes of the game before
	 * it were cleaned and reinitialised.
	 */
	public static FakeMIDlet startGame(String className) throws Exception {
		// The order matters: the ended game's classes are cleaned, then every cleaned class is
		// reinitialised, and only then is the new game's class loaded.
		cleanEndedGame();
		for (int i = 0; i < cleaned.size(); i++)
			ClassManager.reinitClass((String) cleaned.elementAt(i));
		cleaned.removeAllElements();
		FakeMIDlet game = (FakeMIDlet) Class.forName(className).newInstance();
		game.startApp();
		return game;
	}

	/** The game that runs, or null when the list is shown. */
	public static FakeMIDlet runningGame() {
		return running;
	}

	static void gameCreated(FakeMIDlet game) {
		running = game;
	}

	/**
	 * The game's classes are cleaned only when the next one starts: its own thread may still be
	 * finishing with them after notifyDestroyed.
	 */
	static synchronized void gameDestroyed(FakeMIDlet game) {
		// Runs once per game; a second call for the same game returns here.
		if (game == null || game.destroyed)
			return;
		game.destroyed = true;
		if (running == game)
			running = null;
		// The game's classes wait in ended until the next startGame.
		for (int i = 0; i < loaded.size(); i++)
			ended.addElement(loaded.elementAt(i));
		loaded.removeAllElements();
		if (instance != null)
			instance.showList();
	}

	private static synchronized void cleanEndedGame() {
		for (int i = 0; i < ended.size(); i++) {
			String name = (String) ended.elementAt(i);
			ClassManager.cleanClass(name);
			// A class ended by two games is reinitialised once.
			if (!cleaned.contains(name))
				cleaned.addElement(name);
		}
		ended.removeAllElements();
	}

	/** Called by each class, under its old short name, when its static state is set up. */
	public static synchronized void classLoaded(String className) {
		// A class loaded again, or by two games, is listed once.
		if (!loaded.contains(className))
			loaded.addElement(className);
	}

	/** The running game's resource folder. */
	private static String folder() {
		// For example, Valrinex.ww_Main reads from /games/ww_Main; with no game running, paths
		// resolve from the root.
		return running == null ? "" : "/games/" + simpleName(running.getClass().getName());
	}

	private static String simpleName(String name) {
		return name.substring(name.lastIndexOf('.') + 1);
	}

	private static String resourcePath(String path) {
		// title.png and /title.png both become /games/ww_Main/title.png.
		return folder() + (path.startsWith("/") ? path : "/" + path);
	}

	public static InputStream getResourceAsStream(Class cls, String path, String className) {
		// cls and className are not used; every path is resolved as absolute against
		// CalraRel.class.
		return CalraRel.class.getResourceAsStream(resourcePath(path));
	}

	public static Image createImage(String path, String className) throws IOException {
		InputStream in = getResourceAsStream(CalraRel.class, path, className);
		if (in == null)
			throw new IOException("No image " + path + " for " + className);
		try {
			return Image.createImage(in);
		} finally {
			in.close();
		}
	}

	/** Record store names carry the running game's name, so games' stores of one name differ. */
	private static String storePrefix() {
		// For example, the store scores of Valrinex.ww_Main is named ww_Main.scores; with no game
		// running there is no prefix.
		return running == null ? "" : simpleName(running.getClass().getName()) + ".";
	}

	public static RecordStore openRecordStore(String name, boolean create, String className)
			throws RecordStoreException {
		return RecordStore.openRecordStore(storePrefix() + name, create);
	}

	public static void deleteRecordStore(String name, String className) throws RecordStoreException {
		RecordStore.deleteRecordStore(storePrefix() + name);
	}

	/** The running game's record stores under its own names, or null when it has none. */
	public static String[] listRecordStores(String className) {
		String[] all = RecordStore.listRecordStores();
		String prefix = storePrefix();
		Vector own = new Vector();
		// all may be null, which RecordStore.listRecordStores returns when there are no stores.
		for (int i = 0; all != null && i < all.length; i++)
			if (all[i].startsWith(prefix))
				own.addElement(all[i].substring(prefix.length()));
		// Returns null rather than an empty array, as RecordStore.listRecordStores does.
		if (own.isEmpty())
			return null;
		String[] names = new String[own.size()];
		own.copyInto(names);
		return names;
	}

	/** MicroEmulator's keypad codes: up, down, left, right, select, left and right soft keys. */
	private static final int[] HOST_KEYS = { -1, -2, -3, -4, -5, -6, -7 };
	/** The same keys as a Motorola keypad gives them. */
	private static final int[] MOTOROLA_KEYS = { -1, -6, -2, -5, -20, -21, -22 };

	/**
	 * The com.telrivia.fullscreen canvases were written for a Motorola keypad and translate its
	 * codes for their games, so they get the host's keys as that keypad gives them.
	 */
	static int keyFor(PublicKeys canvas, int keyCode) {
		// Walks up the superclasses, so subclasses of those canvases are mapped too; only the
		// first match is used.
		for (Class c = canvas.getClass(); c != null; c = c.getSuperclass())
			if (c.getName().startsWith("com.telrivia.fullscreen.")) {
				// The two tables must stay in step, key for key. For example, the host's select,
				// -5, becomes -20, and codes not in HOST_KEYS pass unchanged.
				for (int i = 0; i < HOST_KEYS.length; i++)
					if (HOST_KEYS[i] == keyCode)
						return MOTOROLA_KEYS[i];
				break;
			}
		return keyCode;
	}

	public static void globalKeyPressed(PublicKeys canvas, int keyCode) {
		canvas.__keyPressed(keyFor(canvas, keyCode));
	}

	public static void globalKeyReleased(PublicKeys canvas, int keyCode) {
		canvas.__keyReleased(keyFor(canvas, keyCode));
	}

	public static void globalKeyRepeated(PublicKeys canvas, int keyCode) {
		canvas.__keyRepeated(keyFor(canvas, keyCode));
	}

	/** Lets the host see a game's command first; it takes none, so the game handles each. */
	public static boolean previewCommandAction(CommandListener listener, Command c, Displayable d) {
		return false;
	}
}
