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
        // Only the first call starts the game; later tests go on with the running one in whatever
        // state it was left.
        if (MainMidlet.instance == null) {
            // The system class loader makes the GameCanvas the tests read the one the MIDlet runs;
            // record stores live in memory for this JVM only.
            Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "MainMidlet"});
            waitFor("the first splash", () -> GameCanvas.screenState == 1);
        }
    }

    /** Starts the MIDlet and skips the start screens to the main menu. */
    static void toMenu() {
        start();
        // States 1, 2 and 17 are start screens and 3 is the menu; the pause lets a screen change
        // before 5 is pressed again.
        while (GameCanvas.screenState != 3) {
            waitFor("a start screen", () -> GameCanvas.screenState == 1 || GameCanvas.screenState == 2
                    || GameCanvas.screenState == 17 || GameCanvas.screenState == 3);
            if (GameCanvas.screenState != 3) {
                press(Canvas.KEY_NUM5);
            }
            sleep(100);
        }
    }

    /** From the main menu: a new game of level 1, up to its opening story. */
    static void newGame() {
        toMenu();
        while (GameCanvas.menuIndex != 1) {
            press(RIGHT);
        }
        press(Canvas.KEY_NUM5);
        // With more than one level unlocked the level list, state 9, comes first; otherwise 5
        // leads straight to state 14.
        waitFor("press 5 or the level list", () -> GameCanvas.screenState == 14 || GameCanvas.screenState == 9);
        if (GameCanvas.screenState == 9) {
            while (GameCanvas.level != 0) {
                press(UP);
            }
            press(Canvas.KEY_NUM5);
            waitFor("press 5", () -> GameCanvas.screenState == 14);
        }
        press(Canvas.KEY_NUM5);
        waitFor("the level's story", () -> GameCanvas.screenState == 24);
    }

    /** In play: the pause menu's "restart level", up to the level's opening story. */
    static void restartLevel() {
        press(RIGHT_SOFT);
        waitFor("the pause menu", () -> GameCanvas.screenState == 18);
        // The pause menu opens on continue; one RIGHT reaches restart.
        press(RIGHT);
        press(Canvas.KEY_NUM5);
        waitFor("press 5", () -> GameCanvas.screenState == 14);
        press(Canvas.KEY_NUM5);
        waitFor("the level's story", () -> GameCanvas.screenState == 24);
    }

    /** Back to play from a panel, a dialog or the pause menu that a test left open. */
    static void backToPlay() {
        // Gives up after 50 rounds of 100 ms without failing, even if play was not reached.
        for (int i = 0; i < 50 && GameCanvas.screenState != 6; i++) {
            if (GameCanvas.screenState == 21) {
                press(LEFT_SOFT);
            } else if (GameCanvas.screenState == 24) {
                press(Canvas.KEY_NUM5);
            } else if (GameCanvas.screenState == 18) {
                while (GameCanvas.menuIndex != 0) {
                    press(RIGHT);
                }
                press(Canvas.KEY_NUM5);
            }
            sleep(100);
        }
    }

    /** The lines of the last wrapped text (a panel's error or a dialog's story), joined. */
    static String text() {
        java.util.Vector lines = canvas().textLines;
        StringBuffer text = new StringBuffer();
        // Lines from index 2 on, joined by single spaces: lines "a", "b", "x", "y" give "x y".
        for (int i = 2; i < lines.size(); i++) {
            text.append(i > 2 ? " " : "").append(lines.elementAt(i));
        }
        return text.toString();
    }

    /** Ends the wave in play as if its enemies were shot: the next tick sees it cleared. */
    static void clearWave() {
        onGameThread(() -> {
            for (int i = 0; i < 40; i++) {
                GameCanvas.enemyX[i] = -1979;
            }
        });
    }

    /** Closes the story dialog with 5. */
    static void closeStory() {
        press(Canvas.KEY_NUM5);
        waitFor("play", () -> GameCanvas.screenState == 6);
    }

    /** Holds a key in play until the game has acted on it, as a player holds a key for a moment. */
    static void holdUntil(int key, String what, Condition done) {
        display().keyPressed(key);
        try {
            waitFor(what, done);
        } finally {
            // Released in finally so a timeout never leaves the key down; sync lets the release be
            // handled before the next step.
            display().keyReleased(key);
            sync();
        }
    }

    /** Moves the map cursor one step with a direction key. */
    static void step(int key) {
        final int x = GameCanvas.cursorX;
        final int y = GameCanvas.cursorY;
        holdUntil(key, "the cursor to move", () -> GameCanvas.cursorX != x || GameCanvas.cursorY != y);
    }

    /** Moves the map cursor to a place with the direction keys. */
    static void cursorTo(int x, int y) {
        // X first, then Y; each step waits for the cursor to move, so a blocked cursor times out
        // rather than looping.
        while (GameCanvas.cursorX != x) {
            step(GameCanvas.cursorX < x ? RIGHT : LEFT);
        }
        while (GameCanvas.cursorY != y) {
            step(GameCanvas.cursorY < y ? DOWN : UP);
        }
    }

    /** Presses 5 in play: opens the panel at the cursor. */
    static void openPanel() {
        holdUntil(Canvas.KEY_NUM5, "a panel", () -> GameCanvas.screenState == 21);
    }

    /** Builds a tower of the type on the free place under the cursor; returns its slot. */
    static int build(int type) {
        openPanel();
        // The tower type is the number of RIGHT presses from the panel's first item.
        for (int i = 0; i < type; i++) {
            press(RIGHT);
        }
        press(Canvas.KEY_NUM5);
        waitFor("the tower", () -> GameCanvas.screenState == 6);
        return GameCanvas.selectedTower;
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
        // Waiting for the event thread lets the next check see the key's effect.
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
        // An array so the lambda can set the flag; the wait polls every 100 ms for up to 10 s and
        // fails if the change never ran.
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
