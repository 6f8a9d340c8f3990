/*
 * Plays the high-score flow with keys in headless MicroEmulator: the table opened from the main
 * menu, a lost game too low for a name, and one that beats the table, is named on the GameScreen,
 * is written to record store B and is read back by a fresh MIDlet. Each test first reaches the
 * main menu, and loseWithScore forces the end of a game from the game thread. The table is the
 * canvas's own pair of Vectors, so the tests read it there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

/** The high-score table from the menu, and a name entered for a score that beats it. */
public class HighScoreTest {

    private static Object current() {
        return Display.getDisplay(MainMidlet.instance).getCurrent();
    }

    // plays level 1 until the base is lost with this score
    private static void loseWithScore(int score) {
        Game.newGame();
        Game.closeStory();
        // Score and health are set between two ticks, so the game never sees half of the change;
        // health 0 ends the game, and 5 closes its message.
        Game.onGameThread(() -> {
            GameCanvas.score = score;
            GameCanvas.health = 0;
        });
        Game.waitFor("the game over message", () -> GameCanvas.screenState == 24);
        Game.press(Canvas.KEY_NUM5);
    }

    @Test
    public void tableIsShownFromTheMenuAndLeftWithTheLeftSoftKey() {
        Game.toMenu();
        GameCanvas canvas = Game.canvas();
        while (GameCanvas.menuIndex != 3) {
            Game.press(Game.RIGHT);
        }
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the table", () -> current() instanceof GameScreen);
        assertEquals(5, canvas.scoreNames.size());
        assertEquals(20000, ((Integer) canvas.scorePoints.elementAt(0)).intValue());
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> current() instanceof GameCanvas && GameCanvas.screenState == 3);
        assertEquals("high scores", 3, GameCanvas.menuIndex);
    }

    @Test
    public void scoreBelowTheTableAsksForNoName() {
        Game.toMenu();
        // 500 is not above the table's last score, so isHighScore is false and the game goes
        // straight back to the menu.
        loseWithScore(500);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        assertTrue(current() instanceof GameCanvas);
    }

    @Test
    public void highScoreTakesANameAndIsKeptInRecordStoreB() throws Exception {
        Game.toMenu();
        GameCanvas canvas = Game.canvas();
        loseWithScore(12000);
        Game.waitFor("the name entry", () -> current() instanceof GameScreen);
        // 5 takes letter 0, RIGHT moves to 1 and 5 takes it, DOWN moves a row of nine to 10 and 5
        // takes it, so the name has three letters until the right soft key drops the last.
        Game.press(Canvas.KEY_NUM5);
        Game.press(Game.RIGHT);
        Game.press(Canvas.KEY_NUM5);
        Game.press(Game.DOWN);
        Game.press(Canvas.KEY_NUM5);
        // the right soft key deletes the last letter, the left one enters the name
        Game.press(Game.RIGHT_SOFT);
        Game.press(Game.LEFT_SOFT);
        Vector names = canvas.scoreNames;
        assertEquals(5, names.size());
        // 12000 passes 10000 but not 15000, so insertScore puts it at row 2 and the trim to five
        // drops the last row.
        assertEquals("ab", names.elementAt(2));
        int[] scores = {20000, 15000, 12000, 10000, 5000};
        for (int i = 0; i < 5; i++) {
            assertEquals(scores[i], ((Integer) canvas.scorePoints.elementAt(i)).intValue());
        }
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> current() instanceof GameCanvas && GameCanvas.screenState == 3);

        // record store B holds the table, a record per entry
        final Vector stored = new Vector();
        // The store is read on the game thread; a failure is added to the list, so it shows up as
        // a wrong size instead of being lost.
        Game.onGameThread(() -> {
            try {
                RecordStore store = RecordStore.openRecordStore("B", false);
                RecordEnumeration records = store.enumerateRecords(null, null, false);
                while (records.hasNextElement()) {
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.nextRecord()));
                    stored.addElement(in.readUTF() + " " + in.readInt());
                }
                store.closeRecordStore();
            } catch (Exception e) {
                stored.addElement(e);
            }
        });
        assertEquals(5, stored.size());
        assertTrue(stored.contains("ab 12000"));

        // the next start reads the table back
        assertEquals("high scores", 3, GameCanvas.menuIndex);
        Game.press(Game.RIGHT);
        assertEquals("exit", 4, GameCanvas.menuIndex);
        // Exit is pressed without Game.press, whose sync would wait on the event queue of a MIDlet
        // that is ending.
        Game.display().keyPressed(Canvas.KEY_NUM5);
        Game.display().keyReleased(Canvas.KEY_NUM5);
        Game.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
        final MainMidlet first = MainMidlet.instance;
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Game.waitFor("the game again", () -> MainMidlet.instance != first && current() instanceof GameCanvas);
        GameCanvas again = Game.canvas();
        assertNotEquals(canvas, again);
        assertEquals(names, again.scoreNames);
        assertEquals(canvas.scorePoints, again.scorePoints);
    }
}
