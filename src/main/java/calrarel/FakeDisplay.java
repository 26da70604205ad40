/*
 * Wraps the host's Display: each call looks it up again from CalraRel.instance, so every wrapper
 * getDisplay makes drives the same screen, whatever MIDlet is passed.
 */
package calrarel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

/**
 * A game's display: everything is handed on to the host MIDlet's Display.
 */
public class FakeDisplay {
	private FakeDisplay() {
	}

	public static FakeDisplay getDisplay(FakeMIDlet midlet) {
		return new FakeDisplay();
	}

	private static Display host() {
		return Display.getDisplay(CalraRel.instance);
	}

	public void setCurrent(Displayable displayable) {
		// A null screen is ignored, so the current one stays.
		if (displayable != null)
			host().setCurrent(displayable);
	}

	public Displayable getCurrent() {
		return host().getCurrent();
	}

	public boolean vibrate(int duration) {
		return host().vibrate(duration);
	}
}
