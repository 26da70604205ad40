package calrarel;

import java.io.InputStream;
import java.util.Properties;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Base of the game MIDlets. A game is not a MIDlet of the host: CalraRel creates it, calls its
 * life-cycle methods and takes it back when it calls notifyDestroyed.
 */
public abstract class FakeMIDlet {
	private Properties properties;
	boolean destroyed;

	protected FakeMIDlet() {
		// This runs before the subclass's field initializers and constructor body, so CalraRel
		// learns of the game before the game has set itself up.
		CalraRel.gameCreated(this);
	}

	protected abstract void startApp() throws MIDletStateChangeException;

	protected abstract void pauseApp();

	protected abstract void destroyApp(boolean unconditional) throws MIDletStateChangeException;

	/** Ends the game and brings back the host's list; later calls do nothing. */
	public final void notifyDestroyed() {
		CalraRel.gameDestroyed(this);
	}

	public final void notifyPaused() {
	}

	/** The game's own properties, from /midlet.properties in its resource folder. */
	public final String getAppProperty(String key) {
		// The file is read once, on the first call. When the resource is missing the properties
		// stay empty, and every key then gives null.
		if (properties == null) {
			properties = new Properties();
			try {
				InputStream in = CalraRel.getResourceAsStream(getClass(), "/midlet.properties", getClass().getName());
				if (in != null) {
					properties.load(in);
					in.close();
				}
			} catch (Exception e) {
				CalraRel.out.println("Cannot read the properties of " + getClass().getName() + ": " + e);
			}
		}
		return properties.getProperty(key);
	}

	public final boolean platformRequest(String url) throws ConnectionNotFoundException {
		return CalraRel.instance.platformRequest(url);
	}
}
