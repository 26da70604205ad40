/*
 * A one-shot timer flag: active is true from construction and becomes false once the timer runs
 * the task, so callers can poll whether it has fired.
 */
package unnamed;

import java.util.TimerTask;

import calrarel.CalraRel;

public class ExpiryTask extends TimerTask {
    public boolean active;

    static {
        CalraRel.classLoaded("d");
    }

    ExpiryTask() {
        this.active = true;
    }

    public void run() {
        this.active = false;
    }

    public static void staticClinitSuperClone() {
        CalraRel.classLoaded("d");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
