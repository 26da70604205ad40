package unnamed;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import calrarel.CalraRel;

/**
 * MicroEmulator's lock that every paint is drawn under, and that a game's loop waits on in
 * serviceRepaints for its frame's paint. A test holding it draws no frame: a game that plays in its
 * paint stands still, and one that plays on its own thread does once that thread waits on it.
 */
final class PaintLock {
	private PaintLock() {
	}

	static Object get() {
		try {
			// Private fields of MicroEmulator's Display and its event dispatcher. A change in
			// their names shows up as IllegalStateException.
			Field f = Display.class.getDeclaredField("eventDispatcher");
			f.setAccessible(true);
			Object dispatcher = f.get(Display.getDisplay(CalraRel.instance));
			f = dispatcher.getClass().getDeclaredField("serviceRepaintsLock");
			f.setAccessible(true);
			return f.get(dispatcher);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * With the lock held: waits until the thread running the loop method waits on the lock in
	 * serviceRepaints, its frame's step done and the next one not begun until the lock is let go.
	 */
	static void holdLoop(String loopClass, String loopMethod) throws InterruptedException {
		Object lock = get();
		// Without the lock held the loop would not be stopped, and the wait below would prove
		// nothing.
		if (!Thread.holdsLock(lock))
			throw new IllegalStateException("the paint lock is not held");
		// About 5000 tries of at least 1 ms each before giving up.
		for (int i = 0; !waitsOn(lock, loopClass, loopMethod); i++) {
			if (i > 5000)
				throw new AssertionError(loopClass + "." + loopMethod + " waits for its paint");
			Thread.sleep(1);
		}
	}

	private static boolean waitsOn(Object lock, String loopClass, String loopMethod) {
		for (ThreadInfo t : ManagementFactory.getThreadMXBean().dumpAllThreads(false, false)) {
			// ThreadInfo names the lock a thread waits on only by its identity hash code.
			if (t.getLockInfo() == null || t.getLockInfo().getIdentityHashCode() != System.identityHashCode(lock))
				continue;
			// The loop method may be anywhere on the stack, since serviceRepaints is called from
			// within it.
			for (StackTraceElement e : t.getStackTrace())
				if (e.getClassName().equals(loopClass) && e.getMethodName().equals(loopMethod))
					return true;
		}
		return false;
	}
}
