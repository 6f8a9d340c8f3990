import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitEndsTheMidlet() {
        Game.toMenu();
        Game.press(Game.LEFT);
        // One LEFT from where the menu opens lands on exit, item 4.
        assertEquals("exit", 4, GameCanvas.menuIndex);
        // the MIDlet ends with its event queue: no waiting for it to answer
        Game.display().keyPressed(Canvas.KEY_NUM5);
        Game.display().keyReleased(Canvas.KEY_NUM5);
        // screenState goes back to 0 once the MIDlet has ended.
        Game.waitFor("the MIDlet to end", () -> GameCanvas.screenState == 0);
        // the emulator goes back to its launcher
        Game.waitFor("the launcher", () -> MIDletBridge.getCurrentMIDlet() != MainMidlet.instance);
    }
}
