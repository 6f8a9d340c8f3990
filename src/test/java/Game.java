import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the real MainMidlet in headless MicroEmulator and plays it with keys, as a player does. */
final class Game {
    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    private Game() {
    }

    /** Starts the MIDlet once in this JVM; the first splash is showing after it. */
    static void start() {
        if (MainMidlet.instance == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
        }
        waitFor("the first splash", () -> GameCanvas.screenState == 1);
    }

    /** Starts the MIDlet and skips the start screens to the main menu. */
    static void toMenu() {
        start();
        while (GameCanvas.screenState != 3) {
            waitFor("a start screen", () -> GameCanvas.screenState == 1 || GameCanvas.screenState == 2
                    || GameCanvas.screenState == 17 || GameCanvas.screenState == 3);
            if (GameCanvas.screenState != 3) {
                press(Canvas.KEY_NUM5);
            }
            sleep(100);
        }
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(MainMidlet.instance).getDisplayAccess();
    }

    static GameCanvas canvas() {
        return (GameCanvas) Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    /** A key pressed and let go, through the emulator's event queue. */
    static void press(int key) {
        display().keyPressed(key);
        display().keyReleased(key);
        sync();
    }

    /** A key held down for a while, as to move the cursor. */
    static void hold(int key, int millis) {
        display().keyPressed(key);
        sleep(millis);
        display().keyReleased(key);
        sync();
    }

    /** Runs the change on the game's event thread, between two of its ticks. */
    static void onGameThread(Runnable change) {
        final boolean[] done = {false};
        Display.getDisplay(MainMidlet.instance).callSerially(() -> {
            change.run();
            synchronized (done) {
                done[0] = true;
                done.notifyAll();
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 10000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            if (!done[0]) {
                throw new AssertionError("the event thread did not answer");
            }
        }
    }

    /** Waits until the events queued so far are handled. */
    static void sync() {
        onGameThread(() -> { });
    }

    interface Condition {
        boolean holds();
    }

    static void waitFor(String what, Condition condition) {
        waitFor(what, 20000, condition);
    }

    static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.screenState + ")");
            }
            sleep(20);
        }
    }

    static void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
