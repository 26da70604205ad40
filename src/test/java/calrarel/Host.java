package calrarel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/** Starts the host MIDlet once per test JVM in MicroEmulator's headless mode, with RMS in memory. */
public final class Host {
	private Host() {
	}

	public static synchronized CalraRel start() throws InterruptedException {
		// The host is started once per JVM; later calls return the running instance.
		if (CalraRel.instance == null) {
			Headless.main(new String[] { "--usesystemclassloader", "calrarel.CalraRel" });
			// Up to 100 waits of 50 ms, about 5 seconds, for the first screen to appear.
			for (int i = 0; i < 100 && current() == null; i++)
				Thread.sleep(50);
		}
		return CalraRel.instance;
	}

	public static Displayable current() {
		return CalraRel.instance == null ? null : Display.getDisplay(CalraRel.instance).getCurrent();
	}
}
