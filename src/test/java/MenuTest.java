/*
 * Drives the main menu, the level list, the instructions, the pause menu and a saved game with
 * keys, and checks the canvas's static state after each step. Set-up values such as maxLevel are
 * written through Game.onGameThread, so they land between two ticks. The states waited on are 3
 * for the main menu, 6 for play, 9 for the level list, 13 for the instructions, 14 for the press-5
 * screen, 18 for the pause menu, 21 for a panel and 24 for a story or message. Each test that
 * enters play leaves it through pause item 2, which brings back the main menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

/** The main menu, the level list, the instructions, the pause menu, saving and continuing. */
public class MenuTest {

    @Before
    public void inTheMainMenu() {
        // A transition (state 4) left by the last test must end before the state is read; before
        // the first start there is no MIDlet to wait on.
        if (MainMidlet.instance != null) {
            Game.waitFor("the end of a transition", () -> GameCanvas.screenState != 4);
        }
        // A test that failed may leave the game in play, a panel or a dialog: backToPlay returns
        // to play, and pause item 2 then leads to the menu.
        if (MainMidlet.instance != null && GameCanvas.screenState != 3) {
            Game.backToPlay();
            pauseMenuItem(2);
        }
        Game.toMenu();
    }

    // in play: chooses an item of the pause menu
    private static void pauseMenuItem(int item) {
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> GameCanvas.screenState == 18);
        while (GameCanvas.menuIndex != item) {
            Game.press(Game.RIGHT);
        }
        Game.press(Canvas.KEY_NUM5);
    }

    @Test
    public void mainMenuOffersContinueOnlyWithASavedGame() {
        // With maxLevel 0 and record store C deleted there is no saved game; the catch covers a
        // store that is already gone.
        Game.onGameThread(() -> {
            GameCanvas.maxLevel = 0;
            try {
                RecordStore.deleteRecordStore("C");
            } catch (Exception noSavedGame) {
            }
        });
        // the menu opens again, from the instructions, with no saved game
        while (GameCanvas.menuIndex != 2) {
            Game.press(Game.RIGHT);
        }
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the instructions", () -> GameCanvas.screenState == 13);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        // LEFT from 2 gives 1, and from 1 wraps to 4: item 0, continue, is skipped while there is
        // no saved game.
        Game.press(Game.LEFT);
        assertEquals("new game", 1, GameCanvas.menuIndex);
        Game.press(Game.LEFT);
        assertEquals("exit: no continue", 4, GameCanvas.menuIndex);
        Game.press(Game.RIGHT);
        assertEquals(1, GameCanvas.menuIndex);
        Game.newGame();
        Game.closeStory();
        // Pause item 2 saves the game, so the menu now opens on continue, and LEFT from 0 wraps to
        // 4.
        pauseMenuItem(2);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        assertEquals("continue", 0, GameCanvas.menuIndex);
        Game.press(Game.LEFT);
        assertEquals(4, GameCanvas.menuIndex);
        Game.press(Game.RIGHT);
        assertEquals(0, GameCanvas.menuIndex);
    }

    @Test
    public void newGameWithOneLevelUnlockedLoadsLevelOne() {
        // Level 2 is set with only level 1 unlocked: new game skips the level list, goes straight
        // to state 14 and resets the level to 0. The asserts need no wait, as press syncs with the
        // event thread.
        Game.onGameThread(() -> {
            GameCanvas.maxLevel = 0;
            GameCanvas.level = 2;
        });
        while (GameCanvas.menuIndex != 1) {
            Game.press(Game.RIGHT);
        }
        Game.press(Canvas.KEY_NUM5);
        assertEquals(14, GameCanvas.screenState);
        assertEquals(0, GameCanvas.level);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("level 1's story", () -> GameCanvas.screenState == 24);
        Game.closeStory();
        pauseMenuItem(2);
    }

    @Test
    public void levelListStartsAnUnlockedLevel() {
        // levels 1 to 3 unlocked
        Game.onGameThread(() -> {
            // maxLevel counts from 0, so 2 unlocks three levels and the list runs from index 0 to
            // 2.
            GameCanvas.maxLevel = 2;
            GameCanvas.level = 0;
        });
        while (GameCanvas.menuIndex != 1) {
            Game.press(Game.RIGHT);
        }
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the level list", () -> GameCanvas.screenState == 9);
        Game.press(Game.UP);
        assertEquals("up from the first level wraps to the last", 2, GameCanvas.level);
        Game.press(Game.DOWN);
        assertEquals(0, GameCanvas.level);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        // menuIndex stays on new game after the list is left, so 5 opens the list again; two DOWNs
        // from 0 select index 2.
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the level list", () -> GameCanvas.screenState == 9);
        Game.press(Game.DOWN);
        Game.press(Game.DOWN);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("press 5", () -> GameCanvas.screenState == 14);
        // level 3 starts on the map's right edge
        assertEquals(2, GameCanvas.level);
        assertEquals(230, GameCanvas.waypointX[0]);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("level 3's story", () -> GameCanvas.screenState == 24);
        Game.closeStory();
        pauseMenuItem(2);
    }

    @Test
    public void instructionsTurnPagesAndReturnToTheMenu() {
        while (GameCanvas.menuIndex != 2) {
            Game.press(Game.RIGHT);
        }
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the instructions", () -> GameCanvas.screenState == 13);
        GameCanvas canvas = Game.canvas();
        // More than one page is needed for DOWN to turn one; UP on the first page stays there,
        // unlike the level list, which wraps.
        assertTrue(canvas.pageCount > 1);
        assertEquals("StarDefence: stop the enemy", Game.text().substring(0, 27));
        Game.press(Game.DOWN);
        assertEquals(1, canvas.pageIndex);
        Game.press(Game.UP);
        assertEquals(0, canvas.pageIndex);
        Game.press(Game.UP);
        assertEquals(0, canvas.pageIndex);
        // Both 5 and the left soft key leave the instructions, and the menu keeps instructions
        // selected.
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        assertEquals("instructions", 2, GameCanvas.menuIndex);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the instructions", () -> GameCanvas.screenState == 13);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        assertEquals(2, GameCanvas.menuIndex);
    }

    @Test
    public void pauseMenuContinuesAndRestartsTheLevel() {
        Game.onGameThread(() -> GameCanvas.maxLevel = 0);
        Game.newGame();
        Game.closeStory();
        Game.cursorTo(80, 60);
        Game.build(0);
        // Pause item 0 resumes play with the tower built and 150 money left; a restart later gives
        // back the level's 200 and empties slot 0, whose x of -1979 marks no tower.
        pauseMenuItem(0);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        assertEquals(150, GameCanvas.money);
        // the phone hides the game, as for a call: it pauses
        Display display = Display.getDisplay(MainMidlet.instance);
        GameCanvas canvas = Game.canvas();
        // Another screen made current stands for a call; the game may pass through the transition
        // (4) before it settles in the pause menu (18), so either ends the first wait.
        Game.onGameThread(() -> display.setCurrent(new Form("call")));
        Game.waitFor("the pause", () -> GameCanvas.screenState == 4 || GameCanvas.screenState == 18);
        Game.onGameThread(() -> display.setCurrent(canvas));
        Game.waitFor("the pause menu", () -> GameCanvas.screenState == 18);
        assertEquals(0, GameCanvas.menuIndex);
        Game.press(Game.RIGHT);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("press 5", () -> GameCanvas.screenState == 14);
        assertEquals(200, GameCanvas.money);
        assertEquals(-1979, GameCanvas.towerX[0]);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the level's story", () -> GameCanvas.screenState == 24);
        Game.closeStory();
        pauseMenuItem(2);
    }

    @Test
    public void pauseInTheShopResumesInTheShop() {
        Game.onGameThread(() -> GameCanvas.maxLevel = 0);
        Game.newGame();
        Game.closeStory();
        Game.onGameThread(() -> GameCanvas.health = 90);
        // Clearing the wave ends it; after its message, 5 opens the shop, which is panel mode 2,
        // and pausing there must lead back to the shop, not to play.
        Game.clearWave();
        Game.waitFor("the wave's message", () -> GameCanvas.screenState == 24);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the shop", () -> GameCanvas.screenState == 21 && GameCanvas.panelMode == 2);
        pauseMenuItem(0);
        Game.waitFor("the shop again", () -> GameCanvas.screenState == 21 && GameCanvas.panelMode == 2);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        pauseMenuItem(2);
    }

    @Test
    public void savedGameContinuesWhereItWasLeft() {
        Game.onGameThread(() -> GameCanvas.maxLevel = 0);
        Game.newGame();
        Game.closeStory();
        Game.cursorTo(80, 60);
        Game.build(0);
        Game.cursorTo(80, 100);
        // The second tower's slot is kept to check, after the sale, that it is empty between the
        // first and third slots.
        int sold = Game.build(1);
        Game.cursorTo(120, 60);
        Game.build(1);
        // the first gun is sold: a gap among the tower slots
        Game.cursorTo(80, 100);
        Game.openPanel();
        Game.press(Game.LEFT);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        assertEquals(-1979, GameCanvas.towerX[sold]);
        // Waits until enemy 1 has left its delay and stands on the map, so the enemy arrays hold
        // live values.
        Game.waitFor("enemies", () -> GameCanvas.enemyDelay[1] == 0 && GameCanvas.enemyX[1] != -1979);
        Game.onGameThread(() -> {
            GameCanvas.enemyHealth[0] = 7;
            GameCanvas.score = 1234;
        });
        Game.press(Game.RIGHT_SOFT);
        Game.waitFor("the pause menu", () -> GameCanvas.screenState == 18);
        // the game stands still in the pause menu: this is what is saved
        Object[] saved = snapshot();
        pauseMenuItem(2);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
        assertEquals("continue", 0, GameCanvas.menuIndex);
        // Score and waveCount are cleared before continuing, so equal values afterwards can only
        // come from the loaded game.
        Game.onGameThread(() -> {
            GameCanvas.score = 0;
            GameCanvas.waveCount = 0;
        });
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("press 5", () -> GameCanvas.screenState == 14);
        Object[] loaded = snapshot();
        // Each entry is an int[] or a byte[], so the loop picks the matching assert.
        for (int i = 0; i < saved.length; i++) {
            if (saved[i] instanceof int[]) {
                assertArrayEquals("value " + i, (int[]) saved[i], (int[]) loaded[i]);
            } else {
                assertArrayEquals("value " + i, (byte[]) saved[i], (byte[]) loaded[i]);
            }
        }
        assertEquals(7, GameCanvas.enemyHealth[0]);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        pauseMenuItem(2);
    }

    // the values a saved game holds
    private static Object[] snapshot() {
        // The map is flattened with first index i / gridRows and second i % gridRows, so with 10
        // rows index 23 reads [2][3]; the arrays are cloned, so the snapshot stays as it was while
        // play goes on.
        byte[] map = new byte[GameCanvas.gridCols * GameCanvas.gridRows];
        for (int i = 0; i < map.length; i++) {
            map[i] = GameCanvas.levelData[i / GameCanvas.gridRows][i % GameCanvas.gridRows];
        }
        return new Object[] {
            new int[] {GameCanvas.level, GameCanvas.waveCount, GameCanvas.money, GameCanvas.health,
                GameCanvas.energy, GameCanvas.score, GameCanvas.waveIndex, GameCanvas.energyBalance,
                GameCanvas.cursorX, GameCanvas.cursorY, GameCanvas.bonusesLeft},
            GameCanvas.towerX.clone(), GameCanvas.towerY.clone(), GameCanvas.towerType.clone(),
            GameCanvas.towerLevel.clone(), GameCanvas.towerDrawOrder.clone(), GameCanvas.enemyX.clone(),
            GameCanvas.enemyY.clone(), GameCanvas.enemyType.clone(), GameCanvas.enemyDelay.clone(),
            GameCanvas.enemyDirection.clone(), GameCanvas.enemyWaypoint.clone(), GameCanvas.enemyHealth.clone(),
            GameCanvas.effectType.clone(), GameCanvas.effectX.clone(), GameCanvas.effectY.clone(), map};
    }
}
