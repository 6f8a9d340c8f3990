/*
 * Drives level 1 through the Game helper as a player would, pressing keys and waiting for screen
 * states, then reads the static fields of GameCanvas. Before each test the level goes back to its
 * start: a running game returns to play and restarts at level 0, or a new game begins, and the
 * opening story is closed. The screen states used are 6 for play, 21 for a panel, 22 for an error
 * message, 24 for a story or message and 3 for the main menu. -1979 in a tower or enemy array
 * marks an empty slot.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

/** Level 1 played with keys: the cursor, towers, panels, waves, the shop and the story. */
public class PlayTest {
    // a free 2x2 place beside the route's first leg (row 2), at the start of each test
    private static final int FREE_X = 80;
    private static final int FREE_Y = 60;

    @Before
    public void freshLevelOne() {
        // The first test to run finds no midlet yet, so backToPlay is called only once the game
        // exists.
        if (MainMidlet.instance != null) {
            Game.backToPlay();
        }
        // A restart is used only from the play screen; a first run, or any other state after
        // backToPlay, starts the game afresh with newGame.
        if (MainMidlet.instance != null && GameCanvas.screenState == 6) {
            // level counts from 0, so 0 is level 1.
            Game.onGameThread(() -> GameCanvas.level = 0);
            Game.restartLevel();
        } else {
            Game.newGame();
        }
        Game.closeStory();
    }

    @Test
    public void cursorMovesTwentyPixelsAndTheViewFollows() {
        Game.cursorTo(FREE_X, FREE_Y);
        // Each step moves the cursor one 20-pixel cell. KEY_NUM7 and KEY_NUM3 move on both axes at
        // once, so 7 takes (100, 80) to (80, 100) and 3 takes it back.
        Game.step(Game.RIGHT);
        assertEquals(FREE_X + 20, GameCanvas.cursorX);
        Game.step(Canvas.KEY_NUM8);
        assertEquals(FREE_Y + 20, GameCanvas.cursorY);
        Game.step(Canvas.KEY_NUM7);
        assertEquals(FREE_X, GameCanvas.cursorX);
        assertEquals(FREE_Y + 40, GameCanvas.cursorY);
        Game.step(Canvas.KEY_NUM3);
        assertEquals(FREE_X + 20, GameCanvas.cursorX);
        assertEquals(FREE_Y + 20, GameCanvas.cursorY);
        // Five steps from x 100 reach 200, the last x where a 2x2 place of 40 pixels still fits on
        // the 240-pixel map, so holding the key moves it no further.
        for (int i = 0; i < 5; i++) {
            Game.step(Canvas.KEY_NUM6);
        }
        // the map is 240 wide: the cursor stops at its edge, the view shows the map's right part
        Game.hold(Canvas.KEY_NUM6, 200);
        assertEquals(200, GameCanvas.cursorX);
        // viewX is the map's x at the view's left edge: 64 here, so the view is 176 pixels wide
        // and ends at the map's edge.
        assertEquals(240 - 176, GameCanvas.viewX);
        // on the route no tower fits: the cursor shows it
        Game.cursorTo(40, 40);
        // sprites[60] is the cursor, and frame 3 is its look on a blocked place.
        Game.waitFor("the blocked cursor", () -> GameCanvas.sprites[60].frame == 3);
        Game.cursorTo(FREE_X, FREE_Y);
        Game.waitFor("the free cursor", () -> GameCanvas.sprites[60].frame != 3);
    }

    @Test
    public void buildingEachTypeNeedsItsEnergyLevel() {
        Game.cursorTo(FREE_X, FREE_Y);
        Game.openPanel();
        // Six presses would pass every unlocked type. panelItem stopping at 1 shows that only
        // types 0 and 1 can be chosen at the start.
        for (int i = 0; i < 6; i++) {
            Game.press(Game.RIGHT);
        }
        assertEquals("only the generator and the gun at the start", 1, GameCanvas.panelItem);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        Game.onGameThread(() -> {
            // Energy 75 unlocks types up to 5, and 5000 money covers all seven builds.
            GameCanvas.energy = 75;
            GameCanvas.money = 5000;
        });
        // Each pair is the top-left of a 2x2 place clear of the route and of the others. The two
        // generators come first, so every later build has energy.
        int[][] places = {{0, 60}, {0, 120}, {40, 100}, {120, 100}, {160, 0}, {200, 60}, {80, 180}};
        int[] types = {0, 0, 1, 2, 3, 4, 5};
        for (int i = 0; i < types.length; i++) {
            Game.cursorTo(places[i][0], places[i][1]);
            int slot = Game.build(types[i]);
            assertEquals(types[i], GameCanvas.towerType[slot]);
        }
        // A generator costs 50 and types 1 to 5 cost 20, 100, 150, 400 and 500, so 5000 - 1270 =
        // 3730.
        assertEquals(5000 - 2 * 50 - 20 - 100 - 150 - 400 - 500, GameCanvas.money);
        // Each generator adds 100 energy and types 1 to 5 use 10, 20, 30, 50 and 55, leaving 200 -
        // 165 = 35.
        assertEquals(2 * 100 - 10 - 20 - 30 - 50 - 55, GameCanvas.energyBalance);
    }

    @Test
    public void panelShowsTheErrorWhenMoneyOrEnergyIsShort() {
        Game.cursorTo(FREE_X, FREE_Y);
        // no generator yet: a gun has no energy
        Game.openPanel();
        Game.press(Game.RIGHT);
        // With the gun selected, 5 tries to build it. The error message then goes back to the
        // panel by itself, with no key pressed.
        Game.press(Canvas.KEY_NUM5);
        assertEquals(22, GameCanvas.screenState);
        assertEquals("not enough energy", Game.text());
        Game.waitFor("the panel again", () -> GameCanvas.screenState == 21);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        // 40 money is below the generator's 50. The panel reopens on the generator, so this build
        // fails on money rather than energy.
        Game.onGameThread(() -> GameCanvas.money = 40);
        Game.openPanel();
        Game.press(Canvas.KEY_NUM5);
        assertEquals(22, GameCanvas.screenState);
        assertEquals("not enough money", Game.text());
        assertEquals("nothing was built", -1979, GameCanvas.selectedTower);
        assertEquals(40, GameCanvas.money);
        Game.waitFor("the panel again", () -> GameCanvas.screenState == 21);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void towerUpgradesToLevelThreeAndSellsForThreeQuarters() {
        Game.onGameThread(() -> GameCanvas.money = 1000);
        // The generator sits 40 pixels right of the gun, just outside the gun's 2x2 place.
        Game.cursorTo(FREE_X + 40, FREE_Y);
        Game.build(0);
        Game.cursorTo(FREE_X, FREE_Y);
        int gun = Game.build(1);
        // 1000 - 50 for the generator - 20 for the gun.
        assertEquals(930, GameCanvas.money);
        for (int level = 1; level < 3; level++) {
            Game.openPanel();
            // RIGHT on a tower's panel shows its upgrade (panelMode 1), and 5 buys it and returns
            // to play.
            Game.press(Game.RIGHT);
            assertEquals("the upgrade's preview", 1, GameCanvas.panelMode);
            Game.press(Canvas.KEY_NUM5);
            Game.waitFor("play", () -> GameCanvas.screenState == 6);
            assertEquals(level, GameCanvas.towerLevel[gun]);
        }
        // 20 for the gun, 20 and 20 for its upgrades; its energy use grows to 30
        assertEquals(890, GameCanvas.money);
        assertEquals(100 - 30, GameCanvas.energyBalance);
        Game.openPanel();
        Game.press(Game.RIGHT);
        // towerLevel is 2 after two upgrades, which the panel treats as the top level 3, so it
        // shows mode 3 in place of an upgrade.
        assertEquals("no upgrade past level 3", 3, GameCanvas.panelMode);
        Game.press(Game.LEFT);
        // LEFT from there reaches the sale.
        assertEquals("selling", 4, GameCanvas.panelMode);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        // The sale pays three quarters of the 60 spent on the gun and its upgrades, which is 45,
        // and frees its energy use of 30.
        assertEquals(890 + 60 / 4 * 3, GameCanvas.money);
        assertEquals(-1979, GameCanvas.towerX[gun]);
        assertEquals(100, GameCanvas.energyBalance);
        // the place is free again
        int again = Game.build(1);
        assertEquals(1, GameCanvas.towerType[again]);
    }

    @Test
    public void generatorCannotBeSoldWhileItsEnergyIsUsed() {
        Game.cursorTo(FREE_X, FREE_Y);
        int generator = Game.build(0);
        Game.cursorTo(FREE_X + 40, FREE_Y);
        Game.build(1);
        Game.cursorTo(FREE_X, FREE_Y);
        Game.openPanel();
        // LEFT on the generator's panel opens its sale. Selling it would take away the energy the
        // gun uses, so the sale is refused with the energy error.
        Game.press(Game.LEFT);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(22, GameCanvas.screenState);
        assertEquals("not enough energy", Game.text());
        assertEquals(0, GameCanvas.towerType[generator]);
        Game.waitFor("the panel again", () -> GameCanvas.screenState == 21);
        Game.press(Game.LEFT_SOFT);
    }

    @Test
    public void overviewPanelOpensAndClosesOnZero() {
        // holdUntil keeps 0 down until the overview panel, mode 5, shows. Either 0 again or the
        // left soft key closes it.
        Game.holdUntil(Canvas.KEY_NUM0, "the overview", () -> GameCanvas.screenState == 21);
        assertEquals(5, GameCanvas.panelMode);
        Game.press(Canvas.KEY_NUM0);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
        Game.holdUntil(Canvas.KEY_NUM0, "the overview", () -> GameCanvas.screenState == 21);
        Game.press(Game.LEFT_SOFT);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
    }

    @Test
    public void towersShootEnemiesWhichPayWhenTheyDie() {
        Game.cursorTo(FREE_X + 40, FREE_Y + 40);
        Game.build(0);
        Game.cursorTo(FREE_X, FREE_Y);
        int gun = Game.build(1);
        final int money = GameCanvas.money;
        // Enemy slot 0 is in play once it has a position and its start delay has run down to 0.
        Game.waitFor("the first enemy", () -> GameCanvas.enemyX[0] != -1979 && GameCanvas.enemyDelay[0] == 0);
        assertEquals(1, GameCanvas.enemyType[0]);
        // hold the enemy in the gun's range
        Game.onGameThread(() -> GameCanvas.enemyDirection[0] = 0);
        Game.onGameThread(() -> GameCanvas.enemyX10[0] = 90 * 10);
        Game.waitFor("a shot", 15000, () -> GameCanvas.enemyHealth[0] < 15);
        // A type 1 enemy starts with 15 health and one gun shot takes 4.
        assertEquals("the gun's damage", 15 - 4, GameCanvas.enemyHealth[0]);
        // At health 1 the next shot kills it, so the kill's reward can be checked on its own.
        Game.onGameThread(() -> GameCanvas.enemyHealth[0] = 1);
        Game.waitFor("the enemy to die", 15000, () -> GameCanvas.enemyX[0] == -1979);
        assertEquals("the enemy's reward", money + 5, GameCanvas.money);
        // type 1, six waypoints, the first passed, level 1
        assertEquals(1 * (6 - 1) * 1, GameCanvas.score);
        assertTrue(GameCanvas.towerX[gun] != -1979);
    }

    @Test
    public void blastHitsEveryEnemyAroundIt() {
        Game.onGameThread(() -> {
            GameCanvas.energy = 75;
            GameCanvas.money = 5000;
        });
        Game.cursorTo(FREE_X + 40, FREE_Y + 40);
        Game.build(0);
        Game.cursorTo(FREE_X, FREE_Y);
        // Type 5 is the plasma tower, whose blast reaches every enemy near it.
        Game.build(5);
        // enemyDelay[3] reaching 0 means all four enemies of the first wave have entered.
        Game.waitFor("the wave's four enemies", 15000, () -> GameCanvas.enemyDelay[3] == 0);
        final int money = GameCanvas.money;
        Game.onGameThread(() -> {
            // three enemies held together below the plasma tower, the fourth held out of its reach
            for (int i = 0; i < 4; i++) {
                GameCanvas.enemyDirection[i] = 0;
                // x 90, 95 and 100 keep the first three within the blast and x 200 keeps the
                // fourth away. The values are given ten times over, in the units of enemyX10.
                GameCanvas.enemyX10[i] = (i < 3 ? 90 + 5 * i : 200) * 10;
            }
        });
        Game.waitFor("the blast", 15000, () -> GameCanvas.enemyX[0] == -1979);
        Game.sync();
        assertEquals(-1979, GameCanvas.enemyX[1]);
        assertEquals(-1979, GameCanvas.enemyX[2]);
        assertNotEquals(-1979, GameCanvas.enemyX[3]);
        // Three kills at 5 each, and nothing for the fourth.
        assertEquals(money + 3 * 5, GameCanvas.money);
    }

    @Test
    public void enemyThatGetsThroughCostsBaseHealth() {
        Game.waitFor("the first enemy", () -> GameCanvas.enemyX[0] != -1979 && GameCanvas.enemyDelay[0] == 0);
        Game.onGameThread(() -> {
            // put it on the last leg, just before the route leaves the map
            GameCanvas.enemyWaypoint[0] = 5;
            GameCanvas.enemyDirection[0] = 2;
            GameCanvas.enemyX10[0] = 200 * 10;
            GameCanvas.enemyY10[0] = (230 - GameCanvas.enemyH[0] / 2) * 10;
        });
        Game.waitFor("the enemy to leave", 10000, () -> GameCanvas.enemyX[0] == -1979);
        // A type 1 enemy that gets through takes 1 base health from 100.
        assertEquals(100 - 1, GameCanvas.health);
    }

    @Test
    public void enemiesFollowTheWaypoints() {
        Game.waitFor("the first enemy", () -> GameCanvas.enemyX[0] != -1979 && GameCanvas.enemyDelay[0] == 0);
        assertEquals("heading right along row 2", 2, GameCanvas.enemyDirection[0]);
        Game.waitFor("the turn at the first corner", 20000, () -> GameCanvas.enemyDirection[0] == 4);
        // The turn comes when the enemy's centre reaches x 190, and enemyWaypoint then points at
        // the next corner, 2.
        assertEquals(190, GameCanvas.enemyX[0] + GameCanvas.enemyW[0] / 2);
        assertEquals(2, GameCanvas.enemyWaypoint[0]);
    }

    @Test
    public void clearedWaveOpensTheShopWhereHealthAndEnergyAreBought() {
        Game.waitFor("the first wave", () -> GameCanvas.waveIndex == 0);
        Game.onGameThread(() -> {
            GameCanvas.health = 98;
            GameCanvas.energy = 13;
            GameCanvas.money = 30;
        });
        // Clearing wave 0 brings its message (state 24), and 5 then opens the shop, panelMode 2.
        Game.clearWave();
        Game.waitFor("the wave's message", () -> GameCanvas.screenState == 24);
        assertTrue(Game.text().startsWith("Well done, the first wave is gone."));
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the shop", () -> GameCanvas.screenState == 21 && GameCanvas.panelMode == 2);
        // the enemies passed the first waypoint of six
        assertEquals(5, GameCanvas.bonusesLeft);
        assertEquals("energy is the first row", 0, GameCanvas.panelItem);
        // Five presses ask for five energy, but 30 money at 12 each pays for only 2; LEFT then
        // gives one back.
        pressTimes(Game.RIGHT, 5);
        assertEquals("30 money buys two energy at 12", 2, GameCanvas.energyBought);
        Game.press(Game.LEFT);
        assertEquals(1, GameCanvas.energyBought);
        Game.onGameThread(() -> GameCanvas.money = 1000);
        Game.press(Game.UP);
        assertEquals("health", 1, GameCanvas.panelItem);
        pressTimes(Game.RIGHT, 5);
        // Health costs 7 each and stops at 100, so from 98 only 2 can be bought.
        assertEquals("health up to 100", 2, GameCanvas.healthBought);
        Game.press(Game.DOWN);
        pressTimes(Game.RIGHT, 5);
        // bonusesLeft caps the purchases at 5: the 2 health purchases leave room for 3 energy.
        assertEquals("five purchases in all", 3, GameCanvas.energyBought);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(100, GameCanvas.health);
        assertEquals(13 + 3, GameCanvas.energy);
        // 1000 - 14 for health - 36 for energy = 950. The money is taken only when 5 confirms,
        // after it was set to 1000.
        assertEquals(1000 - 7 * 2 - 12 * 3, GameCanvas.money);
        // energy 15 brings the cannon
        Game.waitFor("the notice", () -> GameCanvas.screenState == 24);
        assertEquals("a new tower is available", Game.text());
        Game.closeStory();
        Game.openPanel();
        // With the cannon unlocked, RIGHT now stops at item 2 instead of 1.
        pressTimes(Game.RIGHT, 3);
        assertEquals(2, GameCanvas.panelItem);
        Game.press(Game.LEFT_SOFT);
    }

    private static void pressTimes(int key, int times) {
        for (int i = 0; i < times; i++) {
            Game.press(key);
        }
    }

    @Test
    public void storyDialogPagesAndCloses() {
        // restartLevel shows the level's story again, which the setup had closed.
        Game.restartLevel();
        GameCanvas canvas = Game.canvas();
        assertTrue("the story has pages", canvas.pageCount > 1);
        Game.press(Game.DOWN);
        assertEquals(1, canvas.pageIndex);
        Game.press(Game.UP);
        assertEquals(0, canvas.pageIndex);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
    }

    @Test
    public void lastWaveLoadsAndUnlocksTheNextLevel() {
        // the level's last wave is in play and its enemies are gone
        Game.onGameThread(() -> GameCanvas.waveIndex = 36);
        Game.clearWave();
        Game.waitFor("the level's closing story", () -> GameCanvas.screenState == 24);
        // nextState 7 is where 5 leads after the story, ending on state 14, the press-5 screen for
        // the new level.
        assertEquals(7, GameCanvas.nextState);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("press 5", () -> GameCanvas.screenState == 14);
        // level counts from 0, so 1 is level 2, and maxLevel holds the highest unlocked level.
        assertEquals(1, GameCanvas.level);
        assertEquals("level 2 is unlocked", 1, GameCanvas.maxLevel);
        // level 2 starts from the top of the map
        assertEquals(110, GameCanvas.waypointX[0]);
        assertEquals(10, GameCanvas.waypointY[0]);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("level 2's story", () -> GameCanvas.screenState == 24);
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("play", () -> GameCanvas.screenState == 6);
    }

    @Test
    public void lastLevelsLastWaveWinsTheGame() {
        // Level index 3 is the last level, and wave 20 is its last wave.
        Game.onGameThread(() -> GameCanvas.level = 3);
        Game.restartLevel();
        Game.closeStory();
        Game.onGameThread(() -> GameCanvas.waveIndex = 20);
        Game.clearWave();
        Game.waitFor("the closing story", () -> GameCanvas.screenState == 24);
        // nextState 15 marks the won game, and 5 leads from it to the main menu.
        assertEquals(15, GameCanvas.nextState);
        assertTrue(Game.text().startsWith("The home fleet is destroyed"));
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
    }

    @Test
    public void noBaseHealthEndsTheGame() {
        // Setting health to 0 is enough: the game notices it without a key and shows the lost
        // message with nextState 16.
        Game.onGameThread(() -> GameCanvas.health = 0);
        Game.waitFor("the message", () -> GameCanvas.screenState == 24);
        assertEquals(16, GameCanvas.nextState);
        assertTrue(Game.text().startsWith("The base is lost."));
        Game.press(Canvas.KEY_NUM5);
        Game.waitFor("the main menu", () -> GameCanvas.screenState == 3);
    }
}
