/*
 * Starts the game from nothing and presses 5 through both splash screens (states 1 and 2) and the
 * loading screen (17), waiting there for the images, to reach the main menu (3). It then checks
 * that images 0 to 60 are loaded, leaving out 2 and 27, and that with no saved game the menu
 * selects item 1.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StartTest {

    @Test
    public void passesTheStartScreensToTheMainMenu() {
        Game.start();
        assertEquals(1, GameCanvas.screenState);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the second splash", () -> GameCanvas.screenState == 2);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the loading screen", () -> GameCanvas.screenState == 17);
        Game.waitFor("the images", () -> GameCanvas.spritesLoaded);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        for (int i = 0; i < 61; i++) {
            if (i != 2 && i != 27) {
                org.junit.Assert.assertNotNull("image " + i, GameCanvas.images[i]);
            }
        }
        // no saved game: "new game" is selected
        assertEquals(1, GameCanvas.menuIndex);
    }
}
