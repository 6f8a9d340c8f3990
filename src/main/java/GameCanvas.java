/*
 * Runs the whole game on one full-screen 176×208 canvas. run() is queued with callSerially, does
 * at most one pass per 40 ms, advances whatever screenState selects and queues itself again;
 * menu-like states stop that loop until a key handler calls resetAndRedraw. Key events pass
 * through a chain of handlers that share the pressed flags and a held-direction bitmask, and paint
 * layers the playfield, then panels and menus, then splash screens, all chosen by the same state.
 * Towers, enemies, shots, particles, arcs and animations live in fixed-size parallel static arrays
 * where -1979 marks a free slot, and the per-tick update methods walk them in a fixed order. Level
 * maps, strings and texts come from resources; the highest unlocked level, high scores and one
 * saved game are kept in record stores named A, B and C.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Drawn centred on the splash screens and behind menus by clearScreen. run() replaces it
     * between splash phases, setting it to null and collecting garbage first so two full-screen
     * images are never held at once.
     */
    public static Image backgroundImage;
    /**
     * Shared scratch text. readResource leaves decoded file text here, and openDialog and the
     * instructions screen wrap it. Several drawing helpers overwrite it as well, so text placed
     * here must be wrapped before the next paint.
     */
    public static final StringBuffer textBuffer = new StringBuffer();
    /**
     * Scratch buffer used by the HUD label methods to turn numbers into digit strings for
     * drawNumber.
     */
    public static final StringBuffer tempBuffer = new StringBuffer();
    /**
     * Indexed by resource number: loadImages(byte[]) stores the image loaded from "/" + n in slot
     * n, so gaps in the loaded list stay null.
     */
    public static Image[] images = new Image[61];
    /**
     * Created by createFrameArray with the same 61 slots as images, so sprites[n] cuts images[n]
     * into frames. It stays null until loading starts in state 17.
     */
    public static Sprite[] sprites = null;
    // number of images in the batch being loaded
    public int loadTotal = 0;
    
    /** Index of the image being loaded in the current batch */
    public int loadIndex = 0;
    /**
     * images[10] holds 14 glyphs side by side, in the order drawNumber searches, so one glyph is a
     * fourteenth of the strip.
     */
    public static int charWidth; // glyph's width in font bitmap
    public static int fontHeight; // glyph's height in font bitmap
    
    /** <code>Hashtable</code> used to cache <code>String</code>s looked up in <code>/s.b</code> */
    public Hashtable resourceTable = new Hashtable();

    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Row height used by nearly every layout in the class. Panel, dialog and menu sizes are
     * derived from it, so a different system font changes them all.
     */
    public static int lineHeight = font.getBaselinePosition() + 2;
    
    /**
     * Central state number read by run, paint and every key handler. Examples: 1, 2 and 17 are
     * splash and loading screens, 3 the main menu, 4 a menu transition, 6 play, 14 the press-a-key
     * screen after loading, 18 the pause menu, 21 and 22 an open tower panel, 24 a dialog.
     */
    public static int screenState;
    /**
     * State entered when a transition, a dialog or the press-a-key screen finishes.
     */
    public static int nextState;
    /**
     * State restored by the first pause-menu item. It is written to the save game, and readState
     * loads it back into nextState.
     */
    public static int resumeState;
    /**
     * Countdown in milliseconds for the splash and loading screens; each run pass subtracts 40, so
     * 3000 lasts about 75 passes.
     */
    public static int splashTime = 3000;

    /**
     * Time of the last completed pass of run. A call that comes less than 40 ms later only queues
     * itself again.
     */
    private static long lastFrameTime = 0;
    
    /** Game action of the last pressed key, 9999 when there is none. */
    public static int lastKeyAction = 9999;
    
    /**
     * Held-direction and fire bits written by handleGameKey and keyReleased and decoded by
     * updateInput on every play tick. It is cleared when fire or zero opens a panel, so a held key
     * does not reopen one.
     */
    public static int heldKeys = 0;

    /**
     * True between keyPressed and keyReleased. updateKeyFlags ANDs every flag with it, so all
     * flags read false once the key is up.
     */
    public static boolean keyHeld = false;

    public static int lastKeyCode = 0;

    /**
     * One-shot flags recomputed by updateKeyFlags from the last key code and lastKeyAction; each
     * handler calls it before testing them.
     */
    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean confirmPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean zeroPressed;
    /**
     * Set to 19 and 38 by clearScreen and used by the boxed menu screens for their left edge and
     * total side margins.
     */
    public int boxLeft = 0;
    public int boxMargins = 0;
    public int panelHeight = 170;
    
    /**
     * Record store "A" holds one record with maxLevel as a single int.
     */
    public static RecordStore settingsStore = null;
    
    /**
     * Record store "C" holds at most one record with the whole saved game.
     */
    public static RecordStore saveStore = null;

    /**
     * Parallel vectors of high-score names and Integer points, kept sorted with the highest first
     * and cut to five entries.
     */
    public Vector scoreNames = new Vector();
    public Vector scorePoints = new Vector();

    // Random numbers generator
    public static final Random random = new Random();

    public GameScreen scoreScreen = null;
    
    public int margin = 5;
    /**
     * Width of the score screen and its frame: 176 minus a margin on each side, 166 with the
     * margin of 5.
     */
    public int innerWidth = 176 - 2 * margin;
    
    /**
     * Columns of levelData, set by initMap from the map's pixel width.
     */
    public static int gridCols;
    
    public static int gridRows;
    
    /**
     * Placement grid indexed [col][row] in 20-pixel cells. Cells holding 1 or 2 block building;
     * placeTower writes 2 under a new tower and sellTower writes 0. It is stored in the save game.
     */
    public static byte[][] levelData = null;
    /**
     * Tile numbers for drawing, indexed [col][row]; 0 draws nothing.
     */
    public byte[][] tileLayer;

    /**
     * Up to 50 sprite animations. A type of -1979 frees the slot, and a negative animStep is a
     * delay still to run.
     */
    public static int[] animType = new int[50];
    public static int[] animX = new int[50];
    public static int[] animY = new int[50];
    public static int[] animStep = new int[50];
    public static int[] animLength = new int[50];
    public static int animTick = 0;
    /**
     * Shop purchases still allowed, set by checkWaveProgress from the waypoints the enemies did
     * not reach.
     */
    public static int bonusesLeft;
    /**
     * Health and energy units picked in the open shop but not yet paid; buyBonuses charges and
     * applies them.
     */
    public static int healthBought;
    public static int energyBought;
    /**
     * Shop unit prices, recomputed by updateShopPrices from how many tower types are unlocked.
     */
    public static int healthPrice;
    public static int energyPrice;
    /**
     * Up to 200 towers in parallel arrays. towerX of -1979 marks a free slot, and only towerX is
     * checked for that.
     */
    public static int[] towerX = new int[200];
    public static int[] towerY = new int[200];
    public static int[] towerWidth = new int[200];
    public static int[] towerHeight = new int[200];
    /**
     * Row in the tower sprite sheet; the drawn frame is towerLevel + towerFacing * 3.
     */
    public static int[] towerFacing = new int[200];
    public static int[] towerType = new int[200];
    public static int[] towerLevel = new int[200];
    /**
     * Range in map pixels, damage per hit, and reload time in 40 ms ticks. These are recomputed
     * from type and level instead of being saved.
     */
    public static int[] towerRange = new int[200];
    public static int[] towerDamage = new int[200];
    public static int[] towerReload = new int[200];
    /**
     * Counts down once per tick after the build delay; a tower fires or produces when it reaches
     * zero or below.
     */
    public static int[] towerTimer = new int[200];
    public static int[] towerShotSpeed = new int[200];
    /**
     * Energy a type 0 tower produces, or any other type consumes; netBalance sums them with those
     * signs.
     */
    public static int[] towerEnergy = new int[200];
    /**
     * Enemy category the tower shoots: 1 or 2 match enemyCategory, and 3 accepts both.
     */
    public static int[] towerTarget = new int[200];
    /**
     * Ticks before a new tower starts working and is drawn.
     */
    public static int[] towerBuildDelay = new int[200];
    /**
     * Set while a type 4 or type 5 tower has started its wind-up animation; the shot waits for it.
     */
    public static boolean[] towerCharged = new boolean[200];
    /**
     * Sixteen energy cells, one per 5 energy. A 1 marks a cell that unlocks another tower type and
     * is drawn 7 pixels wide instead of 4.
     */
    public static int[] cellPattern = new int[] { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    public static Sprite[] towerSprites = new Sprite[200];
    /**
     * Used tower slots sorted by towerY and packed at the front, with -1979 after them, so
     * drawTowers paints lower towers over higher ones.
     */
    public static int[] towerDrawOrder = new int[200];
    /**
     * Tower under the cursor, or -1979 for none; changed only through selectTower so its range
     * arcs follow.
     */
    public static int selectedTower;
    /**
     * What the game panel shows: 0 buying a tower, 1 the upgrade preview, 2 the shop, 3 the
     * selected tower, 4 selling it, 5 the energy overview.
     */
    public static int panelMode;
    /**
     * Tower type being offered in mode 0, or the shop row in mode 2 (0 energy, 1 health).
     */
    public static int panelItem;
    /**
     * Panel position and size on screen. Its picture is drawn into panelImage at this size plus
     * one pixel for the border.
     */
    public static int menuPanelX;
    public static int menuPanelY;
    public static int menuPanelWidth;
    public static int menuPanelHeight;
    public static boolean panelLeaving;
    /**
     * Upgrade preview strip that slides out right of the panel. iconX of -1979 means no strip is
     * shown.
     */
    public static int iconX;
    public static int iconY;
    public static int iconWidth;
    public static int iconHeight;
    public static int iconOpenX;
    public static boolean iconClosing;
    /**
     * Width of a five-digit number box: five glyphs plus one pixel of spacing each.
     */
    public static int labelWidth;
    /**
     * Stats of the tower shown in the panel, cached by refreshSelection so redrawing the panel
     * does not recompute them.
     */
    public static int itemLevel;
    public static int itemDamage;
    public static int itemRange;
    public static int itemSpeed;
    public static int itemEnergy;
    /**
     * Stats of the next level, filled only while the shown level is below 2.
     */
    public static int nextDamage;
    public static int nextRange;
    public static int nextSpeed;
    public static int nextEnergy;
    public static int itemCost;
    public static int nextCost;
    public static int itemSpriteId;
    public static int itemSpriteWidth;
    public static int itemSpriteHeight;
    public static int itemTarget;
    public static String itemName;
    public static boolean energyFull;
    public static boolean healthFull;
    /**
     * Highest tower type the build panel may offer, taken from getLastTowerType when the panel
     * opens. buyBonuses compares it again later to notice a newly unlocked type.
     */
    public static int lastTowerType;
    
    /**
     * Offscreen picture of the panel, rebuilt by redrawPanel after every change, so the panel is
     * not redrawn line by line each frame.
     */
    public static Image panelImage = null;
    public static Image iconImage = null;
    /**
     * Result of the last purchase: 0 success, 1 not enough money, 2 not enough energy balance.
     */
    public byte purchaseError;
    /**
     * Milliseconds left for a purchase error message in state 22.
     */
    public int messageTimer;
    public static int panelBottomGap;
    public static int dialogX;
    public static int dialogY;
    public static int dialogWidth;
    public static int dialogHeight;
    public static boolean dialogClosing;
    
    /**
     * Portrait shown at the left of a dialog, with the text box partly over it.
     */
    public static int portraitX;
    public static int portraitY;
    public static int portraitWidth;
    public static int portraitHeight;
    public static boolean portraitLeaving;
    /**
     * Text area inside the dialog box, relative to its top-left corner.
     */
    public static int textLeft;
    public static int textTop;
    public static int textWidth;
    public static int textHeight;
    /**
     * When set, the dialog text is drawn a third of the way down with the renderer's alternate
     * flags instead of at textTop.
     */
    public static boolean dialogBlocking;
    /**
     * Top-left of the 40×40 build cursor in map pixels; it moves in 20-pixel steps and is clamped
     * by moveCursor.
     */
    public static int cursorX;
    public static int cursorY;
    /**
     * Top-left of the visible map area; drawing subtracts it and adds hudHeight.
     */
    public static int viewX;
    public static int viewY;
    public static int zombieHealth;
    public static int score;
    public static int money;
    public static int health;
    public static int decel;
    /**
     * Bought energy, limited to 75 by the shop; energy / 5 counts the lit cells in cellPattern.
     */
    public static int energy;
    /**
     * Produced minus consumed tower energy, recomputed by netBalance whenever towers change.
     * Building or upgrading a non-producer needs enough of it.
     */
    public static int energyBalance;
    /**
     * Distance from the cursor to the view edge that moveCursor aims for, so the view follows the
     * cursor.
     */
    public static int halfScreen = 80;
    public static int cursorSize;
    /**
     * Auto-repeat counter for held direction keys; a move happens on each pass where it equals 5.
     */
    public static int keyRepeatTimer = 0;
    /**
     * Up to 40 enemies in parallel arrays; enemyX of -1979 marks a free slot.
     */
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    /**
     * Random drawing offset of -4 to 4 pixels so enemies on the same path do not overlap exactly.
     * Movement ignores it.
     */
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] enemyW = new int[40];
    public static int[] enemyH = new int[40];
    public static byte[] enemyType = new byte[40];
    /**
     * Spawn delay in ticks. An enemy waits off screen until moveEnemies zeroes it, and only
     * enemies at 0 move, are drawn or can be hit.
     */
    public static byte[] enemyDelay = new byte[40];
    /**
     * Speed in tenths of a pixel per tick, applied to enemyX10 and enemyY10.
     */
    public static byte[] enemySpeed = new byte[40];
    /**
     * Position times ten for sub-pixel movement; enemyX and enemyY are these values divided by
     * ten.
     */
    public static int[] enemyX10 = new int[40];
    public static int[] enemyY10 = new int[40];
    /**
     * 1 left, 2 right, 3 up, 4 down.
     */
    public static byte[] enemyDirection = new byte[40];
    public static byte[] enemyCategory = new byte[40];
    /**
     * Index into waypointX and waypointY of the waypoint the enemy is heading for.
     */
    public static byte[] enemyWaypoint = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemySprites = new Sprite[40];
    /**
     * Ticks of slowdown; while positive, every third tick skips the move.
     */
    public static int[] enemyStunTimer = new int[40];
    /**
     * Highest waypoint index any enemy has been sent to in this wave; it lowers the bonus count.
     */
    public static int furthestWaypoint;
    /**
     * Grows by 10 each play tick and restarts when a waiting enemy is released.
     */
    public static int spawnTimer;
    public static int enemyAnimTick;
    /**
     * Wave table filled by loadLevel. waveSize of -1979 ends the table.
     */
    public static int[] waveSize = new int[60];
    public static byte[] waveType = new byte[60];
    public static byte[] waveCategory = new byte[60];
    /**
     * A nonzero value chains the next wave into the same batch and becomes the delay category of
     * that wave's first enemy.
     */
    public static byte[] waveNumber = new byte[60];
    public static byte[] waveStart = new byte[60];
    /**
     * Last wave spawned, -1 before the first.
     */
    public static int waveIndex;
    /**
     * Up to 30 shots. effectType of -1979 frees the slot; otherwise it holds the firing tower's
     * type.
     */
    public static int[] effectType = new int[30];
    public static int[] effectStartX = new int[30];
    public static int[] effectStartY = new int[30];
    public static int[] effectEndX = new int[30];
    public static int[] effectEndY = new int[30];
    public static int[] effectProgress = new int[30];
    public static int[] effectX = new int[30];
    public static int[] effectY = new int[30];
    public static int[] effectSpeed = new int[30];
    public static int[] effectDamage = new int[30];
    public static int[] effectOwner = new int[30];
    public static int[] effectTarget = new int[30];
    /**
     * Up to 200 small square sparks; particleX of -1979 frees the slot. Velocities are in tenths
     * of a pixel.
     */
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVX = new int[200];
    public static int[] particleVY = new int[200];
    public static int[] particleAccX = new int[200];
    public static int[] particleAccY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImages = new Image[200];
    /**
     * Up to 200 ellipse arcs used for tower range rings and blast rings; arcX of -1979 frees the
     * slot.
     */
    public static int[] arcX = new int[200];
    public static int[] arcY = new int[200];
    public static int[] arcRadiusX = new int[200];
    public static int[] arcRadiusY = new int[200];
    public static int[] arcAngle = new int[200];
    public static int[] arcSweep = new int[200];
    public static int[] arcColor = new int[200];
    public static int[] arcLifetime = new int[200];
    public static boolean[] arcVisible = new boolean[200];
    public static int[] arcOwner = new int[200];
    public static int[] arcPeriod = new int[200];
    public static int[] arcPeriodTimer = new int[200];
    public static int[] arcAngleStep = new int[200];
    public static int[] arcOnTime = new int[200];
    public static int[] arcOffTime = new int[200];
    public static int[] arcBlinkTimer = new int[200];
    /**
     * Set once loadFrameSets finishes, so the loading state loads the image set only once.
     */
    public static boolean spritesLoaded = false;
    
    public static boolean hasSave;
    
    /**
     * Direction and fire state decoded from heldKeys once per play tick by updateInput.
     */
    public static boolean keyUp;
    
    public static boolean keyLeft;
    
    public static boolean keyRight;
    
    public static boolean keyDown;

    public static boolean keyFire;

    /**
     * Current level, 0 to 3; it also selects the level file "/<level>.b" and the level's texts.
     */
    public static int level;

    /**
     * Waves started in this level; the HUD shows it plus one.
     */
    public static int waveCount;
    
    /**
     * Highest level unlocked, stored in record store "A"; it sets the length of the level list.
     */
    public static int maxLevel = 0;

    /**
     * Map size in 20-pixel tiles, read from the level file.
     */
    public static int mapColsTiles;

    public static int mapHeight;

    public static int mapPixelWidth;
    public static int mapPixelHeight;
    
    /**
     * Height of the top and bottom HUD bars; the playfield is drawn between them.
     */
    public static int hudHeight = 14;

    /**
     * Waypoints in map pixels; unused entries hold -1979, so countUsed(waypointX) is the waypoint
     * count.
     */
    public static int[] waypointX = new int[15];
    
    public static int[] waypointY = new int[15];
    
    /**
     * Wrapped text for the instructions, dialogs and panel error messages, built by
     * TextWrapper.wrapText.
     */
    public Vector textLines;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    /**
     * Wave index whose message is shown at the next play tick, or -1979 for none.
     */
    public int pendingWave;
    
    public TextWrapper textRenderer = null;
    
    // selected menu item
    public static int menuIndex;
    
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    /**
     * Menu bar slide: transitionOffset rises by 5 per tick until it reaches at least 10, or falls
     * until it reaches at most -37 when closing.
     */
    public static boolean transitionClosing;
    public static int transitionOffset;
    /**
     * Set by buyBonuses when a purchase unlocks a tower type; the next play tick shows string "4"
     * in a dialog.
     */
    public static boolean noticePending;
    /**
     * Cursor animation counter cycling 0, 1, 2, -1; its absolute value is the sprite frame, so the
     * frames run 0, 1, 2, 1.
     */
    public static int cursorFrame;
    public static int cursorFrameTimer;

    /** Loads the first splash screen, shown in state 1. */
    private void loadImages() {
        // The canvas's first image; run() swaps it twice more as the splash screens advance.
        backgroundImage = loadImage("/l.png");
    }

    private void loadImages(byte[] data) {
        // Fills images[data[n]] from resource "/" + data[n]. Before each image it repaints and
        // waits for the paint, so the loading bar shows loadIndex while the blocking load runs.
        final int len = data.length;
		loadTotal = len;
        for (int n = 0; n < len; n++) {
			loadIndex = n;
            repaint();
            serviceRepaints();
			// Collects garbage before each image so earlier decode buffers are freed on a small
			// heap.
			System.gc();
			images[data[n]] = loadImage("/" + data[n]);
		}
    }

    /**
     * Loads every game image with a visible progress bar, then cuts the sheets into sprites. The
     * two numbers given to createSprite are columns and rows of frames, and callers index frames
     * with those layouts.
     */
    private void loadFrameSets() {
        byte[] fileFrames = new byte[]{
            0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60,
            58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12
        };
        loadImages(fileFrames);
        // The sprite table must exist before the createSprite calls below fill it.
        createFrameArray();

        // The digit strip holds 14 glyphs, matching the character string searched in drawNumber.
        charWidth = images[10].getWidth() / 14;
        fontHeight = images[10].getHeight();

        // Enemy sheets: type 1 has two frames, types 2 to 7 have four direction frames, and type 8
        // has four directions in two animation rows.
        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 2);

        // Tower sheets: three columns for the three levels; rows are facings, so towers 2 and 3
        // can turn.
        sprites[4] = createSprite(images[4], 3, 1);
        sprites[6] = createSprite(images[6], 3, 1);
        sprites[8] = createSprite(images[8], 3, 2);
        sprites[7] = createSprite(images[7], 3, 4);
        sprites[5] = createSprite(images[5], 3, 1);
        sprites[3] = createSprite(images[3], 3, 1);

        sprites[29] = createSprite(images[29], 5, 1);
        sprites[35] = createSprite(images[35], 2, 1);
        sprites[41] = createSprite(images[41], 2, 1);
        sprites[51] = createSprite(images[51], 2, 1);
        sprites[43] = createSprite(images[43], 2, 1);
        sprites[49] = createSprite(images[49], 2, 1);
        sprites[57] = createSprite(images[57], 2, 2);
        
        sprites[54] = createSprite(images[54], 2, 1);
        
        
        sprites[60] = createSprite(images[60], 4, 1);
        sprites[52] = createSprite(images[52], 2, 1);
        sprites[50] = createSprite(images[50], 2, 1);
        sprites[42] = createSprite(images[42], 2, 1);
        sprites[40] = createSprite(images[40], 2, 1);
        sprites[34] = createSprite(images[34], 2, 1);
        sprites[32] = createSprite(images[32], 2, 1);
        sprites[30] = createSprite(images[30], 2, 1);
        sprites[28] = createSprite(images[28], 2, 1);
        sprites[26] = createSprite(images[26], 2, 1);
        sprites[24] = createSprite(images[24], 2, 1);
        sprites[22] = createSprite(images[22], 2, 1);
        
        sprites[1] = createSprite(images[1], 3, 1);
        sprites[9] = createSprite(images[9], 3, 1);
        sprites[20] = createSprite(images[20], 3, 1);

        sprites[18] = createSprite(images[18], 2, 4);
        sprites[16] = createSprite(images[16], 2, 4);
        sprites[14] = createSprite(images[14], 4, 1);
        sprites[12] = createSprite(images[12], 4, 1);

        // Only after every sprite exists; the loading state tests this so it calls this method
        // once.
        spritesLoaded = true;
    }

    private static void createFrameArray() {
        sprites = new Sprite[61];
    }
    
    private String lookupString(String key) {
        // Scans /s.b from the start on every call and returns the trimmed value of the first
        // matching key. It gives null when the key is absent or the file cannot be read, since
        // every exception is swallowed.
        String str = null;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            // /s.b holds a count followed by UTF key/value pairs
            is = getClass().getResourceAsStream("/s.b");
            dis = new DataInputStream(is);
            try {
                // Number of key/value pairs that follow; the loop stops after that many or at the
                // first match.
                int n = dis.readInt();
                while (n > 0) {
                    String tmpKey = dis.readUTF();
                    String tmpStr = dis.readUTF();
                    if (tmpKey.equals(key)) {
                        str = tmpStr.trim();
                        break;
                    }
                    --n;
                }
            } catch (final Throwable e) {
            }
        } catch (final Throwable e) {
        } finally {
            // Closing the underlying stream also ends the DataInputStream that wraps it.
            if (is != null) {
                try {
                    is.close();
                } catch (final Throwable e) {
                }
            }
        }
        return str;
    }
    
    private String getCachedString(String key) {
        // Reads /s.b only on the first request for a key and answers later requests from
        // resourceTable.
        String str = null;
        if (resourceTable.containsKey(key)) {
            // Get str from cache
            str = (String) resourceTable.get(key);
        } else {
            // Lookup str
            str = lookupString(key);
            // Cache str
            resourceTable.put(key, str);
        }
        return str;
    }
  
    /** Draws text of specified string on the specified graphics context with
     *  horisontal centering within the clip, using the static font.
     *
     * text - String with text for drawing
     * y - row coordinate of the topish part of the rectangle where text
     *   will be drawn
     * g - Graphics context
     **/
    private static void drawCenteredText(String text, int y, Graphics g) {
        // Centres in the current clip, not the screen; callers narrow the clip first to centre
        // inside a box. Example: clip x 0, width 176, text 50 pixels wide gives x = 63.
        int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text)) / 2;
        // draw string at the needed location
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text of specified string on the specified graphics context near the
     * left border of the clip.
     * 
     * @param text  String with text for drawing
     * @param y row coordinate of the topish part of the rectangle where text
     *              will be drawn
     * @param g Graphics context
     */
    private static void drawLeftText(String text, int y, Graphics g) {
        // Fixed 3-pixel inset from the clip's left edge.
        final int x = g.getClipX() + 3;
        // draw string at the needed location
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    

/**
 * Draws text of specified string on the specified graphics context near the
 * right border of the clip, using the static font.
 * 
 * @param text  String with text for drawing
 * @param y row coordinate of the topish part of the rectangle where text
 *              will be drawn
 * @param g Graphics context
 */
    private static void drawRightText(String text, int y, Graphics g) {
        // The text ends 3 pixels before the clip's right edge.
        final int x = g.getClipX() + (g.getClipWidth() - font.stringWidth(text) - 3);
        // draw string at the needed location
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
    

/**
 * Draws a string with the glyphs of the digit strip image; characters missing
 * from the strip leave a 3 pixel gap.
 * 
 * @param numbers text to draw
 * @param x X-coordinate of the first glyph
 * @param baseY Y-coordinate of the top of the glyphs
 * @param g the rendering graphics context
 */
    private static void drawNumber(String numbers, int x, int baseY, Graphics g) {
        // The clip is narrowed to one glyph at a time below, so the caller's clip is saved here
        // and restored at the end.
        final int oldXclip = g.getClipX();
        final int oldYclip = g.getClipY();
        final int oldWidthclip = g.getClipWidth();
        final int oldHeightclip = g.getClipHeight();

        // prepare images and their sizes to reduce time for processing loop
        // iteration
        final Image font = images[10];
        // Computed again from the strip instead of using the static field, so this works before
        // loadFrameSets has set charWidth.
        final int charWidth = images[10].getWidth() / 14;
        final int charHeight = images[10].getHeight();
        for (int ind = 0; ind < numbers.length(); ind++) {
            // Position of the character in the strip's glyph order; for example '1' is 0 and '0'
            // is 9.
            int n = "1234567890/x$%".indexOf(numbers.charAt(ind));
            // if character is not in the glyph strip then simply skip it
            if (n < 0) {
                x += 3;
            } else {
                // set clip for the i-th character
                g.setClip(x, baseY, charWidth, charHeight);
                // paint whole line of the characters with char[i] being drawn
                // inside the clip limits
                g.drawImage(font, x - charWidth * n, baseY, Graphics.LEFT | Graphics.TOP);
                // One pixel of spacing per glyph, the same spacing the number boxes use to measure
                // digit strings.
                x += charWidth + 1;
            }
        }
        g.setClip(oldXclip, oldYclip, oldWidthclip, oldHeightclip);
    }

    /**
     * Decodes one-, two- and three-byte UTF-8 sequences. The output array is sized by the byte
     * count, which is enough because every character uses at least one byte.
     */
    private static String decodeUtf8(final byte[] utf8) {
        final char[] chars = new char[utf8.length];
        int dstIndex = 0;
        for (int i = 0, s = utf8.length; i < s; i++) {
            int b = utf8[i] & 0x000000FF;
            if (b < 0x80) {
                chars[dstIndex++] = (char) b;
            } else if (b < 0xE0) {
                // Two-byte sequence: five bits from the lead byte and six from the next. For
                // example bytes C3 A9 give 0xE9.
                chars[dstIndex++] = (char) (((b & 0x1F) << 6) | (utf8[++i] & 0x3F));
            } else {
                // Three-byte sequence: four bits from the lead byte and six from each of the next
                // two.
                b = ((b & 0x0F) << 12) | ((utf8[++i] & 0x3F) << 6);
                b |= utf8[++i] & 0x3F;
                // skip the byte order mark
                if (b != 0xFEFF) {
                    chars[dstIndex++] = (char) b;
                }
            }
        }
        return new String(chars, 0, dstIndex);
    }
    
    /**
     * One tick of the main loop, run on the UI thread through callSerially. Each branch that keeps
     * animating queues the next call itself. States with no case here (menus, level select,
     * instructions, pause, open panel, dialog) queue nothing, so the game stays frozen until a key
     * handler calls resetAndRedraw.
     */
    public final void run() {
        Thread.yield();
        // Throttles to about 25 passes a second: too early a call only queues itself again,
        // without doing work or updating lastFrameTime.
        if (System.currentTimeMillis() - lastFrameTime < 40) {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;
        }
        // Stops the loop while another screen, such as the score screen, is shown; showNotify
        // starts it again when this canvas comes back.
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
            return;
        }
        
        switch (screenState) {
            case 1:
                if (splashTime > 0) {
                    // 3000 ms at 40 ms per pass shows each splash for about 75 passes, unless a
                    // release of the confirm key zeroes splashTime.
                    splashTime -= 40;
                } else {
                  backgroundImage = null;
              System.gc();
              backgroundImage = loadImage("/p.png");
                    screenState = 2;
                    splashTime = 3000;
                    repaint();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 2:
                if (splashTime > 0) {
                    splashTime -= 40;
                } else {
                  backgroundImage = null;
              System.gc();
              backgroundImage = loadImage("/s.png");
                    // The third image stays behind the loading bar in state 17.
                    screenState = 17;
                    splashTime = 3000;
                    repaint();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 4:
                updateTransition();
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            // Game states update and then fall through to the repaint that the press-a-key screen
            // (14) also uses.
            case 6:
            case 7:
            case 8:
            case 22:
            case 23:
            case 25:
                updateGame();
            case 14:
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 15:
            case 16:
                // finishGame ends in openMainMenu, which queues the loop itself, so nothing is
                // queued here.
                finishGame();
                break;

            case 17:
                if (!spritesLoaded) {
                    // Blocks on the first loading pass while loadImages repaints the progress bar;
                    // the 3000 ms countdown only starts after all images are in.
                    loadFrameSets();
                }
                if (splashTime > 0) {
                    splashTime -= 40;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                } else {
                    // openMainMenu queues the next pass, and lastFrameTime is left unchanged.
                    openMainMenu();
                    return;
                }
                break;
        }
        lastFrameTime = System.currentTimeMillis();
    }
    
    private static void updateKeyFlags(int keyCode) {
        // Soft keys are compared by absolute value, so -6 and 6 both count as the left soft key.
        leftSoftPressed = keyHeld && Math.abs(keyCode) == Math.abs(-6);
        rightSoftPressed = keyHeld && Math.abs(keyCode) == Math.abs(-7);
        // Each flag accepts either the number key or the matching game action, so both keypad
        // layouts work.
        confirmPressed = keyHeld && (keyCode == KEY_NUM5 || lastKeyAction == FIRE);
        leftPressed = keyHeld && (keyCode == KEY_NUM4 || lastKeyAction == LEFT);
        rightPressed = keyHeld && (keyCode == KEY_NUM6 || lastKeyAction == RIGHT);
        upPressed = keyHeld && (keyCode == KEY_NUM2 || lastKeyAction == UP);
        downPressed = keyHeld && (keyCode == KEY_NUM8 || lastKeyAction == DOWN);
        zeroPressed = keyHeld && (keyCode == KEY_NUM0);
    }
    
    /** Clears the last key and all key flags. */
    private void resetKeys() {
        // A code and action of 9999 match no key, so every flag becomes false even while the key
        // is still down. Later handlers in keyPressed recompute flags from the same key code, but
        // with lastKeyAction cleared only number-key matches remain.
        lastKeyCode = 9999;
        lastKeyAction = 9999;
        updateKeyFlags(9999);
    }
    
    private void resetAndRedraw() {
        // Clears the flags, redraws and queues run(); key handlers use it to draw one frame in the
        // event-driven states and to restart the stopped loop.
        resetKeys();
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }
    
    private void handleGameKey(int keyCode) {
        // Records direction and fire bits in the states where the map, the panel or a dialog is
        // shown; updateInput reads them only in play.
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 6:
            case 21:
            case 24:
                // direction bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down; each fire press adds 256
                if (keyCode == KEY_NUM9) {
                    // Keys 9, 3, 7 and 1 are diagonals: each sets its two direction bits and
                    // clears the opposite pair.
                    heldKeys = (heldKeys | 0x40) | 0x20;
                    heldKeys = heldKeys & (~(0x02 | 0x04));
                } else if (keyCode == KEY_NUM3) {
                    heldKeys = (heldKeys | 0x02) | 0x20;
                    heldKeys = heldKeys & (~(0x40 | 0x04));
                } else if (keyCode == KEY_NUM7) {
                    heldKeys = (heldKeys | 0x40) | 0x04;
                    heldKeys = heldKeys & (~(0x02 | 0x20));
                } else if (keyCode == KEY_NUM1) {
                    heldKeys = (heldKeys | 0x02) | 0x04;
                    heldKeys = heldKeys & (~(0x40 | 0x20));
                } else if (keyCode == KEY_NUM8 || lastKeyAction == DOWN) {
                    heldKeys |= 0x40;
                } else if (keyCode == KEY_NUM2 || lastKeyAction == UP) {
                    heldKeys |= 0x02;
                } else if (keyCode == KEY_NUM4 || lastKeyAction == LEFT) {
                    // Left and right clear each other; up and down do not.
                    heldKeys |= 0x04;
                    heldKeys &= (~0x20);
                } else if (keyCode == KEY_NUM6 || lastKeyAction == RIGHT) {
                    heldKeys |= 0x20;
                    heldKeys &= (~0x04);
                } else if (keyCode == KEY_NUM5 || lastKeyAction == FIRE) {
                    heldKeys += 256;
                }
                // The right soft key pauses from play or the panel but not while a dialog is open.
                if ((rightSoftPressed) && (screenState != 24) && (screenState != 25)) {
                    pauseGame();
                    return;
                }
                break;
            case 14:
                if (confirmPressed) {
                    // Only the shop state (8) survives the press-a-key screen; every other pending
                    // state becomes play. A loaded game whose saved resumeState was 8 therefore
                    // reopens the shop.
                    screenState = nextState;
                    if (screenState != 8) {
                        screenState = 6;
                    }
                    resetAndRedraw();
                    return;
                }
                break;
            default:
                break;
        }
    }

    private void releaseKeyFlags(int keyCode) {
        // Called after keyHeld is cleared, so every flag becomes false.
        updateKeyFlags(keyCode);
    }

    /**
     * Stores the key, then offers it to the dialog, panel, menu and game handlers in that order.
     * Each handler switches on screenState, so a handler that changes the state can make a later
     * one act on the same press.
     */
    public final void keyPressed(int keyCode) {
        keyHeld = true;
        lastKeyCode = keyCode;
        lastKeyAction = 9999;
        
        // The soft keys keep lastKeyAction at 9999 so they never count as a direction or fire.
        if (Math.abs(lastKeyCode) != Math.abs(-6) && Math.abs(lastKeyCode) != Math.abs(-7)) {
            lastKeyAction = getGameAction(lastKeyCode);
        }
        
        handleDialogKey(lastKeyCode);
        handlePanelKey(lastKeyCode);
        handleMenuKey(lastKeyCode);
        handleGameKey(lastKeyCode);
        
    }
    
    /**
     * Runs from keyReleased before releaseKeyFlags, so it still sees the flags computed when the
     * key went down.
     */
    private void handleSplashKey(int keyCode) {
        switch (screenState) {
            
            case 1:
            case 2:
            case 17:
                if (confirmPressed) {
                    // Zeroing the countdown makes the next run pass move to the following splash
                    // or to the menu.
                    splashTime = 0;
                    return;
                }
                break;
            case 20:
                // In state 20 either soft key saves the settings and starts the splash screens.
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    saveSettings();
                    screenState = 1;
                    splashTime = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    saveSettings();
                    screenState = 1;
                    splashTime = 3000;
                }
                // Any release in state 20 draws and queues a pass, whichever key it was.
                resetAndRedraw();
                return;
            default:
                break;
        }
    }
    
    private void selectMainMenuItem() {
        // Item 0 continues the saved game; readState calls beginLoading, which shows the
        // press-a-key screen.
        if (menuIndex == 0) {
            loadGame();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (menuIndex == 1) {
            // Confirming in the level list starts the chosen level directly.
            if (screenState == 9) {
                startNewGame();
                return;
            }
            // With only the first level unlocked the level list is skipped.
            if (maxLevel == 0) {
                level = 0;
                startNewGame();
                return;
            }
            // Otherwise the menu bar slides away and the level list opens.
            nextState = 9;
            screenState = 4;
            return;
        }
        if (menuIndex == 2) {
            textLines = null;
            System.gc();
            readResource("/ins.d");
            // Instruction layout: the height of the frame's header decides how many text rows fit.
            // With lineHeight 14: row 15, header block 37, frame overhead 47, so (208 - 47) / 15
            // gives 10 lines per page.
            final int lineBoxHeight = lineHeight + 1;
            final int headerTextHeight = lineBoxHeight + 6;
            final int headerBlockHeight = headerTextHeight + (lineHeight + 2);
            final int infoPanelHeight = 5 + headerBlockHeight +  5;
            linesPerPage = (208 - infoPanelHeight) / lineBoxHeight;

            TextWrapper.init();
            // 146 pixels is the text width drawInstructions uses.
            textLines = textRenderer.wrapText(textBuffer.toString(), 146);
            // Rounds (lines - 2) / linesPerPage up; 25 wrapped lines at 10 per page give 2 + 1 = 3
            // pages.
            pageCount = ((textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0));
            pageIndex = 0;
            nextState = 13;
            screenState = 4;
            return;
        }
        if (menuIndex == 3) {
            // State 11 is reached through a transition; updateTransition then shows the score
            // screen.
            nextState = 11;
            screenState = 4;
            return;
        }
        if (menuIndex == 4) {
            // State 0 tells handleMenuKey not to redraw after quitting.
            screenState = 0;
            MainMidlet.quit();
            return;
        }
    }

    private void selectPauseMenuItem() {
        if (menuIndex == 0) {
            // Continue returns to the state stored by pauseGame; 19 becomes play.
            screenState = resumeState;
            if (screenState == 19) {
                screenState = 6;
            }
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (menuIndex == 1) {
            // Restarting reloads the current level with score and wave count reset and returns to
            // play after the press-a-key screen.
            nextState = 6;
            resetGame();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (menuIndex == 2) {
            // Saves and goes to the main menu with Continue selected when the save worked.
            saveGame();
            openMainMenu();
            menuIndex = (hasSave ? 0 : 1);
            return;
        }
    }

    private void handleMenuKey(int keyCode) {
        // Main menu, level list, instructions and pause menu; each branch redraws and queues a
        // pass because these states do not run the loop.
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 3:
                if (leftPressed) {
                    // Item 0 (continue) is skipped when there is no save, so moving left from item
                    // 1 wraps to the last item.
                    if (menuIndex > (hasSave ? 0 : 1)) {
                        menuIndex--;
                    } else {
                        menuIndex = mainMenuItems.size() - 1;
                    }

                    resetAndRedraw();
                } else if (rightPressed) {
                    // Moving right past the last item wraps to 0, or to 1 when there is no save.
                    menuIndex = menuIndex < mainMenuItems.size() - 1 ? menuIndex + 1 : (hasSave ? 0 : 1);
                    resetAndRedraw();
                } else if (confirmPressed) {
                    selectMainMenuItem();
                    // Quitting sets state 0; drawing afterwards is skipped.
                    if (screenState != 0) {
                        resetAndRedraw();
                    }
                }
                break;
            case 9:
                if (downPressed) {
                    // Up and down cycle through the unlocked levels 0 to maxLevel with
                    // wrap-around.
                    if (level < maxLevel) {
                        level++;
                    } else {
                        level = 0;
                    }

                    resetAndRedraw();
                } else if (upPressed) {
                    if (level > 0) {
                        level--;
                    } else {
                        level = maxLevel;
                    }

                    resetAndRedraw();
                } else if (confirmPressed) {
                    // Forces the new-game item so selectMainMenuItem takes its level-list branch
                    // and starts the chosen level.
                    menuIndex = 1;
                    selectMainMenuItem();
                    resetAndRedraw();
                } else if (leftSoftPressed) {
                    // The left soft key returns to the main menu through a slide transition.
                    nextState = 3;
                    screenState = 4;
                    resetAndRedraw();
                }
                break;
            case 13:
                if (downPressed) {
                    // Paging stops at the first and last page and redraws only when the page
                    // changed.
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        resetAndRedraw();
                    }
                } else if (upPressed) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        resetAndRedraw();
                    }
                } else if (confirmPressed || leftSoftPressed) {
                    // Returns to the main menu with the instructions item selected.
                    menuIndex = 2;
                    openMainMenu();
                    resetAndRedraw();
                }
                break;
            case 18:
                if (leftPressed) {
                    // The pause menu wraps both ways; it has no item that can be skipped.
                    if (menuIndex > 0) {
                        menuIndex--;
                    } else {
                        menuIndex = pauseMenuItems.size() - 1;
                    }

                    resetAndRedraw();
                }

                if (rightPressed) {
                    if (menuIndex < pauseMenuItems.size() - 1) {
                        menuIndex++;
                    } else {
                        menuIndex = 0;
                    }

                    resetAndRedraw();
                }

                if (confirmPressed) {
                    selectPauseMenuItem();
                    resetAndRedraw();
                }
        }
    }


    @Override
    public final void keyReleased(int keyCode) {
        // Recomputed because some devices deliver a different key code on release; the bit cleared
        // below depends on it.
        lastKeyAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            lastKeyAction = getGameAction(keyCode);
        }

        // clear the bits of the released key(s) from the held-key mask
        if (keyCode == KEY_NUM9) {
            // -97 is ~0x60, clearing down and right together, the two bits key 9 set. The other
            // diagonal masks work the same way: -35 up+right, -69 down+left, -7 up+left.
            heldKeys &= -97;
        } else if (keyCode == KEY_NUM3) {
            heldKeys &= -35;
        } else if (keyCode == KEY_NUM7) {
            heldKeys &= -69;
        } else if (keyCode == KEY_NUM1) {
            heldKeys &= -7;
        } else if (keyCode != KEY_NUM8 && lastKeyAction != DOWN) {
            if (keyCode != KEY_NUM2 && lastKeyAction != UP) {
                if (keyCode != KEY_NUM4 && lastKeyAction != LEFT) {
                    if (keyCode != KEY_NUM6 && lastKeyAction != RIGHT) {
                        if (keyCode == KEY_NUM5 || lastKeyAction == FIRE) {
                            heldKeys &= -257;
                        }
                    } else {
                        heldKeys &= -33;
                    }
                } else {
                    heldKeys &= -5;
                }
            } else {
                heldKeys &= -3;
            }
        } else {
            heldKeys &= -65;
        }

        // Cleared before handleSplashKey so the flags computed there by releaseKeyFlags end up all
        // false.
        keyHeld = false;
        handleSplashKey(keyCode);
        releaseKeyFlags(keyCode);
    }

    /**
     * Draws a random electric line. It walks from the start to the end in 8.8 fixed point, and
     * after a random run of up to roughness steps it draws a segment to the current point jittered
     * by up to 3 pixels, starting each segment where the last ended.
     */
    private static void drawJaggedLine(Graphics graphics,
                                        int roughness, int x1, int y1, int x2, int y2,
                                        int colorA, int colorB) {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int steps;
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = Math.abs(dx);
        } else {
            steps = Math.abs(dy);
        }

        int remaining = nextRandomAbs(roughness);
        // Per-step increment in 8.8 fixed point along the longer axis. For dx 40, dy 10: steps 40,
        // stepX 256 (one pixel), stepY 64 (a quarter pixel).
        int stepX = (dx << 8 << 8) / (steps << 8);
        int stepY = (dy << 8 << 8) / (steps << 8);
        int fx = x1 << 8;
        int fy = y1 << 8;

        for (int step = 1; step <= steps; step++) {
            fx += stepX;
            fy += stepY;
            if (remaining > 0) {
                remaining--;
            } else {
                remaining = nextRandomAbs(roughness);
                int nx = (fx >> 8) + nextRandom(4);
                int ny = (fy >> 8) + nextRandom(4);
                // Each segment picks one of the two colours at random.
                graphics.setColor(nextRandomAbs(2) == 0 ? colorA : colorB);
                graphics.drawLine(x1, y1, nx, ny);
                x1 = nx;
                y1 = ny;
            }
        }
    }

    private static void drawTiledImage(Graphics graphics, int imageIndex, int x, int y,
                                        int length, int span, boolean horizontal) {
        // Repeats an image along a row (horizontal) or a column. The length or span for the unused
        // direction is ignored, and callers pass -1979 there.
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, length, height);
            // Draws once more after passing the end; the clip cuts off the overhang, so a length
            // that is not a multiple of the image width is still filled.
            for (int pos = x; ; pos += width) {
                graphics.drawImage(images[imageIndex], pos, y, Graphics.TOP | Graphics.LEFT);
                if (pos >= x + length) {
                    break;
                }
            }
        } else {
            graphics.setClip(x, y, width, span);
            for (int pos = y; ; pos += height) {
                graphics.drawImage(images[imageIndex], x, pos, Graphics.TOP | Graphics.LEFT);
                if (pos >= y + span) {
                    break;
                }
            }
        }

        // Resets the clip to the full screen on the caller's graphics, including offscreen panel
        // images.
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawSplashScreens(Graphics graphics) {
        // Runs last in paint, so these screens cover anything drawn earlier.
        switch (screenState) {
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }

                return;
            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                }

                // The bar disappears while the last image of the batch loads.
                if (loadTotal > 0 && loadIndex < loadTotal - 1) {
                    graphics.setColor(0);
                    graphics.drawLine(19, 185, 157, 185);
                    graphics.drawLine(19, 194, 157, 194);
                    graphics.drawLine(18, 186, 18, 194);
                    graphics.drawLine(157, 186, 157, 194);
                    graphics.setColor(7838123);
                    graphics.fillRect(19, 186, 138, 8);
                    // fixed-point progress scaled to a 132 pixel bar
                    int barWidth = (loadIndex << 8 << 8) / (loadTotal - 1 << 8) * 33792 >> 8 >> 8;
                    graphics.setColor(16429315);
                    graphics.fillRect(22, 187, barWidth, 6);
                    graphics.setColor(16711679);
                    graphics.fillRect(22, 188, barWidth, 2);
                    graphics.setColor(1301);
                    graphics.fillRect(22 + barWidth, 187, 132 - barWidth, 2);
                    graphics.setColor(2374727);
                    graphics.fillRect(22 + barWidth, 188, 132 - barWidth, 5);
                }
                break;
            case 20:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                graphics.setColor(16777215);
                // State 20 shows string "58" centred, with "60" and "61" as soft-key labels at the
                // bottom.
                drawCenteredText(this.lookupString("58"), (208 - lineHeight) / 2, graphics);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("60"));
                drawLeftText(textBuffer.toString(), 208 - lineHeight - 1, graphics);
                textBuffer.setLength(0);
                textBuffer.append(this.lookupString("61"));
                drawRightText(textBuffer.toString(), 208 - lineHeight - 1, graphics);
        }

    }

    private void drawPanels(Graphics graphics) {
        // Menus drawn over whatever drawCurrentState left. During a transition (state 4) the
        // screen being left or entered decides which menu bar slides.
        switch (screenState) {
            case 3:
                this.clearScreen(graphics);
                this.drawMainMenu(graphics);
                break;
            case 4:
                switch (nextState) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        this.clearScreen(graphics);
                        this.drawMainMenu(graphics);
                        break;
                    // Going to or from the pause menu slides its bar over the playfield instead of
                    // clearing the screen.
                    case 18:
                    case 19:
                        this.drawPauseMenu(graphics);
                }
                break;
            case 9:
                this.clearScreen(graphics);
                this.drawLevelList(graphics);
                break;
            case 13:
                this.clearScreen(graphics);
                this.drawInstructions(graphics);
                break;
            case 18:
                this.drawPauseMenu(graphics);
        }

    }

    /**
     * Draws a 70-pixel soft-key label at the bottom left or right with a decorative end cap.
     */
    private void drawSidePanel(Graphics graphics, String text, boolean leftSide) {
        int rowHeight = lineHeight + 2;
        int x = leftSide ? 0 : 106;
        int y = 208 - rowHeight - 4;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(4877712);
        graphics.fillRect(x, y, 70, rowHeight + 4);
        // The clip is narrowed to the label so drawCenteredText centres the text inside it.
        graphics.setClip(x, y, 70, rowHeight + 4);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), 208 - rowHeight + 1, graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.drawLine(x, y, x + 70 - 1, y);
        graphics.drawLine(x, y + 1, x + 70 - 1, y + 1);
        graphics.setColor(16777215);
        graphics.drawLine(x, y + 3, x + 70 - 1, y + 3);
        // The cap sprite is used only while the label is under 25 pixels tall; taller fonts get
        // plain border lines.
        if (lineHeight + 3 < 25) {
            if (leftSide) {
                sprites[42].mirror = 1;
                sprites[42].setPosition(x + 70, y);
            } else {
                sprites[42].mirror = 0;
                sprites[42].setPosition(x - 14, y);
            }
            sprites[42].paint(graphics);
        } else if (leftSide) {
            graphics.setColor(0);
            graphics.drawLine(x + 70 - 1, y, x + 70 - 1, 208);
            graphics.drawLine(x + 70, y, x + 70, 208);
        } else {
            graphics.setColor(0);
            graphics.drawLine(x, y, x, 208);
            graphics.drawLine(x + 1, y, x + 1, 208);
        }

    }

    private void drawBackLabel(Graphics graphics) {
        drawSidePanel(graphics, lookupString("51"), true);
    }

    private void drawMessageBox(Graphics graphics, String text) {
        // Centres the text in the area below the top HUD bar. With lineHeight 14: textY 104,
        // boxHeight 22, boxY 98.
        int textY = (208 - lineHeight + hudHeight) / 2;
        int boxWidth = 176 - boxMargins;
        int boxHeight;
        // Keeps the box at least 19 pixels tall for the corner images even with small fonts.
        if ((boxHeight = lineHeight + 8) < 19) {
            boxHeight = 19;
        }
        int boxY = textY - (boxHeight - lineHeight) / 2 - 2;
        graphics.setColor(4877712);
        graphics.fillRect(boxLeft, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawLine(boxLeft + 1, boxY, boxLeft + boxWidth - 1, boxY);
        graphics.drawLine(boxLeft, boxY + 1, boxLeft, boxY + boxHeight - 1);
        graphics.drawLine(boxLeft + boxWidth, boxY + 1, boxLeft + boxWidth, boxY + boxHeight - 1);
        graphics.drawLine(boxLeft + 1, boxY + boxHeight, boxLeft + boxWidth - 1, boxY + boxHeight);
        graphics.setColor(11125211);
        graphics.drawLine(boxLeft + 1, boxY + 2, boxLeft + boxWidth - 2, boxY + 2);
        graphics.drawLine(boxLeft + 1, boxY + 4, boxLeft + boxWidth - 2, boxY + 4);
        graphics.drawLine(boxLeft + 2, boxY + 1, boxLeft + 2, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + 4, boxY + 1, boxLeft + 4, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + 6, boxY + 1, boxLeft + 6, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + boxWidth - 2, boxY + 2, boxLeft + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + 2, boxY + boxHeight - 2, boxLeft + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawImage(images[39], boxLeft - 1, boxY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], boxLeft + boxWidth + 2, boxY - 1, Graphics.TOP | Graphics.RIGHT);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), textY, graphics);
    }

    private void clearScreen(Graphics graphics) {
        // Later boxed screens (level list, message box) use these margins, so this must be called
        // before them.
        boxLeft = 19;
        boxMargins = boxLeft * 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
        }

    }

    /**
     * Leaves the clip narrowed to the column; the caller resets it.
     */
    private void drawTextInClip(Graphics graphics,
                                     String text, int y, int x, int width) {
        graphics.setClip(x, 0, width, 208);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        graphics.setColor(16777215);
        drawCenteredText(textBuffer.toString(), y + 1, graphics);
    }

    private void drawTextAt(Graphics graphics, String text, int y) {
        this.drawTextInClip(graphics, text, y, this.boxLeft, 176 - this.boxMargins);
    }

    private void drawMenuItem(Graphics graphics, String text, int y, boolean selected) {
        int x = boxLeft + 7;
        // The selected item is filled with a highlight bar a little wider than the text row.
        int width = 176 - boxMargins - 9;
        graphics.setColor(0);
        graphics.drawLine(x, y - 2, 176 - x + 4, y - 2);
        graphics.setColor(7047850);
        graphics.drawLine(x, y - 1, 176 - x + 4, y - 1);
        graphics.setColor(0);
        if (selected) {
            graphics.setColor(16419586);
            graphics.fillRect(x, y - 1, width, lineHeight + 2);
            graphics.setColor(15750144);
            graphics.drawLine(x, y - 1, 176 - x + 4, y - 1);
            graphics.setColor(16777215);
        }

        drawCenteredText(text.toLowerCase(), y, graphics);
    }

    /**
     * Main-menu bar 25 pixels tall showing only the selected item between two arrows; its y
     * follows transitionOffset. An offset of -25 puts it at 208, just off screen, and 10 puts it
     * at 173.
     */
    private void drawMainMenu(Graphics graphics) {
        int dialogY = 183 - transitionOffset;
        sprites[40].mirror = 0;
        sprites[40].setPosition(0, dialogY + 7);
        sprites[40].paint(graphics);
        sprites[40].mirror = 1;
        sprites[40].setPosition(167, dialogY + 7);
        sprites[40].paint(graphics);
        sprites[42].mirror = 0;
        sprites[42].setPosition(9, dialogY);
        sprites[42].paint(graphics);
        sprites[42].mirror = 1;
        sprites[42].setPosition(153, dialogY);
        sprites[42].paint(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(4877712);
        graphics.fillRect(23, dialogY, 130, 25);
        graphics.setColor(0);
        graphics.drawLine(23, dialogY, 153, dialogY);
        graphics.drawLine(23, dialogY + 1, 153, dialogY + 1);
        graphics.drawLine(23, 208 - transitionOffset - 1, 153, 208 - transitionOffset - 1);
        graphics.drawLine(23, 208 - transitionOffset - 2, 153, 208 - transitionOffset - 2);
        graphics.setColor(11125211);
        graphics.drawLine(23, dialogY + 3, 153, dialogY + 3);
        graphics.drawLine(23, 208 - transitionOffset - 4, 153, 208 - transitionOffset - 4);
        // Centres the item text in the 25-pixel bar.
        int textY = dialogY + (25 - lineHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(38, textY - 1, 100, lineHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(38, textY - 1, 137, textY - 1);
        graphics.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
        graphics.setClip(38, dialogY, 100, 25);
        graphics.setColor(16777215);
        // menuIndex indexes mainMenuItems directly, so it must stay within 0 to 4.
        drawCenteredText(this.mainMenuItems.elementAt(menuIndex).toString(), textY, graphics);
        graphics.setClip(0, 0, 176, 208);
        sprites[41].mirror = 0;
        sprites[41].setPosition(25, dialogY + 8);
        sprites[41].paint(graphics);
        sprites[41].mirror = 1;
        sprites[41].setPosition(138, dialogY + 8);
        sprites[41].paint(graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawInstructions(Graphics graphics) {
        // First wrapped line of the current page.
        int firstIndex = pageIndex * linesPerPage;
        int size = textLines.size();
        int rowHeight = lineHeight + 1;
        int listHeight = linesPerPage * rowHeight + (rowHeight + 6);
        int remaining;
        // On the last page the frame shrinks to the remaining lines; the two extra entries
        // subtracted match the page count in selectMainMenuItem.
        if ((remaining = size - 1 - firstIndex - 1) < linesPerPage) {
            listHeight = remaining * rowHeight + (rowHeight + 6);
        }

        listHeight += 8 - 1;
        graphics.setColor(4877712);
        graphics.fillRect(10, 5, 156, listHeight);
        graphics.setColor(0);
        graphics.drawLine(11, 5, 165, 5);
        graphics.drawLine(10, 6, 10, 5 + listHeight - 1);
        graphics.drawLine(166, 6, 166, 5 + listHeight - 1);
        graphics.drawLine(11, 5 + listHeight, 165, 5 + listHeight);
        graphics.setColor(11125211);
        graphics.drawLine(11, 7, 164, 7);
        graphics.drawLine(11, 9, 164, 9);
        graphics.drawLine(12, 6, 12, 5 + listHeight - 2);
        graphics.drawLine(14, 6, 14, 5 + listHeight - 2);
        graphics.drawLine(16, 6, 16, 5 + listHeight - 2);
        graphics.drawLine(164, 7, 164, 5 + listHeight - 2);
        graphics.drawLine(12, 5 + listHeight - 2, 164, 5 + listHeight - 2);
        graphics.drawImage(images[39], 9, 4, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], 168, 4, Graphics.TOP | Graphics.RIGHT);
        int pad = 0;
        // The header reuses the menu item name string "40".
        this.drawTextInClip(graphics, this.lookupString("40"), 9 + pad, 9 + 1, 156 - 2 * pad);
        graphics.setColor(0);
        graphics.drawLine(13 + 3 + 1, 8 + (rowHeight + 3), 163, 8 + (rowHeight + 3));
        int itemY = 4 + (rowHeight + 4);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        textRenderer.drawText(textLines, firstIndex, 16 + 4, 5 + itemY, 146, listHeight - rowHeight - 7, graphics, 0, 1);
        this.drawBackLabel(graphics);
        // The page indicator appears only when there is more than one page.
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            this.drawSidePanel(graphics, textBuffer.toString(), false);
        }

    }

    /**
     * Same slide-in bar as drawMainMenu but showing the pause menu items.
     */
    private void drawPauseMenu(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int dialogY = 183 - transitionOffset;
        sprites[40].mirror = 0;
        sprites[40].setPosition(0, dialogY + 7);
        sprites[40].paint(graphics);
        sprites[40].mirror = 1;
        sprites[40].setPosition(167, dialogY + 7);
        sprites[40].paint(graphics);
        sprites[42].mirror = 0;
        sprites[42].setPosition(9, dialogY);
        sprites[42].paint(graphics);
        sprites[42].mirror = 1;
        sprites[42].setPosition(153, dialogY);
        sprites[42].paint(graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(4877712);
        graphics.fillRect(23, dialogY, 130, 25);
        graphics.setColor(0);
        graphics.drawLine(23, dialogY, 153, dialogY);
        graphics.drawLine(23, dialogY + 1, 153, dialogY + 1);
        graphics.drawLine(23, 208 - transitionOffset - 1, 153, 208 - transitionOffset - 1);
        graphics.drawLine(23, 208 - transitionOffset - 2, 153, 208 - transitionOffset - 2);
        graphics.setColor(11125211);
        graphics.drawLine(23, dialogY + 3, 153, dialogY + 3);
        graphics.drawLine(23, 208 - transitionOffset - 4, 153, 208 - transitionOffset - 4);
        int textY = dialogY + (25 - lineHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(38, textY - 1, 100, lineHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(38, textY - 1, 137, textY - 1);
        graphics.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
        graphics.setClip(38, dialogY, 100, 25);
        graphics.setColor(16777215);
        drawCenteredText(this.pauseMenuItems.elementAt(menuIndex).toString(), textY, graphics);
        graphics.setClip(0, 0, 176, 208);
        sprites[41].mirror = 0;
        sprites[41].setPosition(25, dialogY + 8);
        sprites[41].paint(graphics);
        sprites[41].mirror = 1;
        sprites[41].setPosition(138, dialogY + 8);
        sprites[41].paint(graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawLevelList(Graphics graphics) {
        int rowHeight = lineHeight + 3;
        // Box tall enough for a title row plus one row per unlocked level. With lineHeight 14 and
        // maxLevel 3: rows of 17, box 90 pixels at y 59.
        int boxHeight = rowHeight * (maxLevel + 2) - 1 + 4 + 2;
        this.drawBackLabel(graphics);
        graphics.setClip(boxLeft - 1, 0, 176 - boxLeft + 2, 208);
        int boxY = (208 - boxHeight) / 2;
        int boxWidth = 176 - boxMargins;
        graphics.setColor(4877712);
        graphics.fillRect(boxLeft, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawLine(boxLeft + 1, boxY, boxLeft + boxWidth - 1, boxY);
        graphics.drawLine(boxLeft, boxY + 1, boxLeft, boxY + boxHeight - 1);
        graphics.drawLine(boxLeft + boxWidth, boxY + 1, boxLeft + boxWidth, boxY + boxHeight - 1);
        graphics.drawLine(boxLeft + 1, boxY + boxHeight, boxLeft + boxWidth - 1, boxY + boxHeight);
        graphics.setColor(11125211);
        graphics.drawLine(boxLeft + 1, boxY + 2, boxLeft + boxWidth - 2, boxY + 2);
        graphics.drawLine(boxLeft + 1, boxY + 4, boxLeft + boxWidth - 2, boxY + 4);
        graphics.drawLine(boxLeft + 2, boxY + 1, boxLeft + 2, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + 4, boxY + 1, boxLeft + 4, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + 6, boxY + 1, boxLeft + 6, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + boxWidth - 2, boxY + 2, boxLeft + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawLine(boxLeft + 2, boxY + boxHeight - 2, boxLeft + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawImage(images[39], boxLeft - 1, boxY - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], boxLeft + boxWidth + 2, boxY - 1, Graphics.TOP | Graphics.RIGHT);
        this.drawTextAt(graphics, this.lookupString("11"), boxY + 4);
        int itemY = boxY + (rowHeight + 5);
        for (int index = 0; index <= maxLevel; ++index) {
            // Only levels 0 to 3 have names; a higher index would still take up a row.
            switch (index) {
                case 0:
                    // index == level highlights the level the up and down keys select.
                    this.drawMenuItem(graphics, this.lookupString("8"), itemY, index == level);
                    break;
                case 1:
                    this.drawMenuItem(graphics, this.lookupString("7"), itemY, index == level);
                    break;
                case 2:
                    this.drawMenuItem(graphics, this.lookupString("6"), itemY, index == level);
                    break;
                case 3:
                    this.drawMenuItem(graphics, this.lookupString("5"), itemY, index == level);
            }

            itemY += rowHeight;
        }

    }

    private void drawCurrentState(Graphics graphics) {
        // Draws the game under panels and dialogs. During a transition the playfield shows only
        // when the pause menu is coming or going.
        switch (screenState) {
            case 4:
                if (nextState != 18 && nextState != 19) {
                    return;
                } else {
                    this.drawPlayfield(graphics);
                }
                break;
            case 6:
            case 18:
            case 19:
                this.drawPlayfield(graphics);
                break;
            case 14:
                this.drawPlayfield(graphics);
                this.drawPressKeyMessage(graphics);
                break;
            case 21:
            case 23:
                this.drawPlayfield(graphics);
                this.drawGamePanel(graphics);
                break;
            case 22:
                this.drawGamePanel(graphics);
                break;
            case 24:
            case 25:
                this.drawPlayfield(graphics);
                this.drawDialog(graphics);
        }

    }


   /**
    * HUD box with an icon from sprite 29 placed 15 pixels left of it; the frame picks wave,
    * health, money, energy or score.
    */
   private static void drawHudLabel(Graphics g, int iconFrame, int x, int y, int width, int height) {
      sprites[29].frame = iconFrame;
      sprites[29].setPosition(x - 15, y);
      sprites[29].paint(g);
      g.setClip(0, 0, 176, 208);
      g.setColor(1651286);
      g.fillRect(x, y, width, height);
      g.setColor(0);
      g.drawLine(x, y, x + width, y);
      g.drawLine(x, y + height - 1, x + width, y + height - 1);
      g.drawLine(x + width, y, x + width, y + height - 1);
      g.drawImage(images[31], x + width, y, Graphics.TOP | Graphics.LEFT);
   }

   private void drawWaveLabel(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      // Waves are shown counting from 1.
      tempBuffer.append(waveCount + 1);
      int digits = tempBuffer.length();
      drawHudLabel(g, 0, 20, y, width, 10);
      // Centres the digits in the box; two 5-pixel digits in a 22-pixel box start 5 pixels in.
      int textX = 20 + (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), textX, y + (10 - fontHeight) / 2, g);
   }

   private void drawHealthLabel(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(health);
      int digits = tempBuffer.length();
      // Centres the health box on the screen, allowing for the icon's 15 pixels: (176 - 22 + 15) /
      // 2 = 84.
      int boxX = (176 - width + 15) / 2;
      drawHudLabel(g, 1, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawMoneyLabel(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(money);
      int digits = tempBuffer.length();
      // Right-aligned 5 pixels from the screen edge; money and score share the right side of the
      // top and bottom bars.
      int boxX = 171 - width;
      drawHudLabel(g, 2, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawEnergyLabel(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(energyBalance);
      int digits = tempBuffer.length();
      // The smaller of 97 - width and the centred position; with width 22 that is 75.
      int boxX = 97 - width > (176 - width + 15) / 2?(176 - width + 15) / 2:97 - width;
      drawHudLabel(g, 3, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawScoreLabel(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(score);
      int digits = tempBuffer.length();
      int boxX = 171 - width;
      drawHudLabel(g, 4, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

          /**
           * Draws the 20-pixel tiles visible from map pixel (x, y) with image spriteIdx as a tile
           * sheet six tiles wide. One extra column or row is drawn when the view is more than half
           * a tile into one.
           */
          private static void drawTileMap(Graphics g, int x, int y, byte[][] map, int spriteIdx) {
              // Java division rounds toward zero, so drawPlayfield's y of viewY - 14 with viewY 0
              // gives firstRow 0 and offsetY -14, pushing row 0 down below the top bar.
              int firstCol = x / 20;
              int firstRow = y / 20;
              int offsetX = x % 20;
              int offsetY = y % 20;
              int cols = 9;
              int rows = 11;
              if(offsetX > 10) {
                  ++cols;
              }

              if(offsetY > 10) {
                  ++rows;
              }

              int mapWidth = map.length;
              int mapHeight = map[0].length;

              for(int col = 0; col < cols; ++col) {
                  for(int row = 0; row < rows; ++row) {
                      if(col + firstCol >= 0 && row + firstRow >= 0 && row + firstRow < mapHeight && col + firstCol < mapWidth && row + firstRow < mapHeight) {
                          // The map is indexed [col][row], the same as levelData.
                          int tile = map[col + firstCol][row + firstRow];
                          if(tile != 0) {
                              int tileX = col * 20 - offsetX;
                              int tileY = row * 20 - offsetY;
                              g.setClip(tileX, tileY, 20, 20);
                              // tiles are numbered from 1 in a sheet six tiles wide
                              --tile;
                              // Tile 8 becomes index 7, sheet column 1 and row 1, so the sheet is
                              // drawn 20 pixels further left and up under a one-tile clip.
                              int sheetCol = tile % 6;
                              int sheetRow = tile / 6;
                              tileX -= sheetCol * 20;
                              tileY -= sheetRow * 20;
                              g.drawImage(images[spriteIdx], tileX, tileY, Graphics.TOP | Graphics.LEFT);
                          }
                      }
                  }
              }

          }

          private void drawPlayfield(Graphics g) {
             // Layering: tiles, enemies, towers, health bars, shots, animations, then both HUD
             // bars, the cursor, and particles and arcs last over the playfield.
             drawTileMap(g, viewX, viewY - hudHeight, tileLayer, 0);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
             drawEnemies(g);
             drawTowers(g);
             drawHealthBars(g);
             drawEffects(g);
             drawAnimations(g);
             // Each bar clips to itself so labels cannot spill into the playfield.
             g.setClip(0, 0, 176, hudHeight);
             g.setColor(4877712);
             g.fillRect(0, 0, 176, hudHeight);
             g.setColor(11125211);
             g.drawLine(0, hudHeight - 3, 176, hudHeight - 3);
             g.setColor(0);
             g.drawLine(0, hudHeight - 1, 176, hudHeight - 1);
             g.setClip(0, 0, 176, hudHeight);
             this.drawWaveLabel(g, 1, 22);
             this.drawHealthLabel(g, 1, 22);
             this.drawMoneyLabel(g, 1, 22);
             g.setClip(0, 208 - hudHeight, 176, hudHeight);
             g.setColor(4877712);
             g.fillRect(0, 208 - hudHeight, 176, hudHeight);
             g.setColor(11125211);
             g.drawLine(0, 208 - hudHeight + 2, 176, 208 - hudHeight + 2);
             g.setColor(0);
             g.drawLine(0, 208 - hudHeight, 176, 208 - hudHeight);
             g.setClip(0, 208 - hudHeight, 176, hudHeight);
             this.drawEnergyLabel(g, 208 - hudHeight + 3, 22);
             this.drawScoreLabel(g, 208 - hudHeight + 3, 44);
             this.drawHud(g);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
             drawParticles(g);
             drawArcs(g);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
          }

           private void drawPressKeyMessage(Graphics g) {
             g.setColor(0);
             this.drawMessageBox(g, lookupString("59"));
          }

      public final void paint(Graphics g) {
         // Draws the game layer, then menus, then splash screens; each method skips the states it
         // does not handle.
         g.setFont(font);
         this.drawCurrentState(g);
         this.drawPanels(g);
         this.drawSplashScreens(g);
      }

   private static void initSettingsStore() {
      // Creates store "A" with a single record holding maxLevel if it is empty; errors are
      // ignored.
      try {
         settingsStore = RecordStore.openRecordStore("A", true);
         if(settingsStore.getNumRecords() == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(maxLevel);
            byte[] data = bytes.toByteArray();
            settingsStore.addRecord(data, 0, data.length);
         }

         settingsStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

   }

   /**
    * Reads maxLevel from the first record of store "A". Any failure, such as a missing store on
    * first start, creates the store with the current value instead.
    */
   private void loadSettings() {
      boolean loaded = true;

      try {
         settingsStore = RecordStore.openRecordStore("A", false);
         RecordEnumeration enumeration = settingsStore.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] data = settingsStore.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         maxLevel = in.readInt();
         settingsStore.closeRecordStore();
      } catch (Exception ex) {
         loaded = false;
      }

      if(!loaded) {
         initSettingsStore();
      }

   }

   private static void saveSettings() {
      try {
         settingsStore = RecordStore.openRecordStore("A", false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(maxLevel);
         byte[] data = bytes.toByteArray();
         // Overwrites record 1, the id MIDP gives the first record added to a new store, as
         // initSettingsStore does.
         settingsStore.setRecord(1, data, 0, data.length);
         settingsStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

   }

   private void writeState(DataOutputStream out) throws IOException {
      // The field order here must match readState exactly, because the stream has no tags or
      // lengths.
      out.writeInt(level);
      out.writeInt(waveCount);
      // Stored as resumeState; readState loads it into nextState so the press-a-key screen returns
      // to it.
      out.writeInt(resumeState);
      out.writeInt(cursorX);
      out.writeInt(cursorY);
      out.writeInt(viewX);
      out.writeInt(viewY);
      out.writeInt(score);
      out.writeInt(money);
      out.writeInt(health);
      out.writeInt(energy);
      out.writeInt(waveIndex);

      // -1979 marks an empty slot; only used slots store their details
      for(int i = 0; i < 40; ++i) {
         // A free slot is written as the -1979 marker alone; only used slots carry their fields,
         // so record length varies.
         out.writeInt(enemyX[i]);
         if(enemyX[i] != -1979) {
            out.writeInt(enemyY[i]);
            out.writeByte(enemyOffsetX[i]);
            out.writeByte(enemyOffsetY[i]);
            out.writeByte(enemyType[i]);
            out.writeByte(enemyDelay[i]);
            out.writeByte(enemySpeed[i]);
            out.writeByte(enemyDirection[i]);
            out.writeByte(enemyCategory[i]);
            out.writeByte(enemyWaypoint[i]);
            out.writeInt(enemyHealth[i]);
            out.writeInt(enemyStunTimer[i]);
         }
      }

      out.writeInt(spawnTimer);

      for(int i = 0; i < 30; ++i) {
         out.writeInt(effectType[i]);
         if(effectType[i] != -1979) {
            out.writeInt(effectStartX[i]);
            out.writeInt(effectStartY[i]);
            out.writeInt(effectEndX[i]);
            out.writeInt(effectEndY[i]);
            out.writeInt(effectProgress[i]);
            out.writeInt(effectX[i]);
            out.writeInt(effectY[i]);
            out.writeInt(effectSpeed[i]);
            out.writeInt(effectDamage[i]);
            out.writeInt(effectTarget[i]);
            out.writeInt(effectOwner[i]);
         }
      }

      for(int i = 0; i < 200; ++i) {
         out.writeInt(towerX[i]);
         // Towers store only position, type, level, timer, build delay and charge; their stats are
         // recomputed from type and level on load.
         if(towerX[i] != -1979) {
            out.writeInt(towerY[i]);
            out.writeByte(towerType[i]);
            out.writeByte(towerLevel[i]);
            out.writeInt(towerTimer[i]);
            out.writeByte(towerBuildDelay[i]);
            out.writeBoolean(towerCharged[i]);
         }
      }

      // Written with the current grid size; readState reads it after reloading the same level, so
      // the sizes match.
      for(int i = 0; i < gridCols; ++i) {
         for(int j = 0; j < gridRows; ++j) {
            out.writeByte(levelData[i][j]);
         }
      }

      out.writeInt(bonusesLeft);
      out.writeInt(pendingWave);
   }

   private void saveGame() {
      // Removing the old store first leaves exactly one record, the one loadGame reads.
      deleteSavedGame();

      try {
         saveStore = RecordStore.openRecordStore("C", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         this.writeState(out);
         byte[] data = bytes.toByteArray();
         saveStore.addRecord(data, 0, data.length);
         saveStore.closeRecordStore();
      } catch (Exception ex) {
         // A failed write deletes the partial save, so hasSavedGame does not offer it.
         deleteSavedGame();
      } finally {
         if(saveStore != null) {
            try {
               saveStore.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }

      }

   }

   private static void deleteSavedGame() {
      try {
         RecordStore.deleteRecordStore("C");
      } catch (Exception ignored) {
         ;
      }

   }

   private void readState(DataInputStream in) throws IOException {
      level = in.readInt();
      // The level number comes first so beginLoading can reset and reload the level file before
      // entity data overwrites it; this also shows the press-a-key screen.
      this.beginLoading();
      waveCount = in.readInt();
      nextState = in.readInt();
      cursorX = in.readInt();
      cursorY = in.readInt();
      viewX = in.readInt();
      viewY = in.readInt();
      score = in.readInt();
      money = in.readInt();
      health = in.readInt();
      energy = in.readInt();
      waveIndex = in.readInt();

      for(int i = 0; i < 40; ++i) {
         enemyX[i] = in.readInt();
         if(enemyX[i] != -1979) {
            enemyY[i] = in.readInt();
            enemyOffsetX[i] = in.readByte();
            enemyOffsetY[i] = in.readByte();
            enemyType[i] = in.readByte();
            enemyDelay[i] = in.readByte();
            enemySpeed[i] = in.readByte();
            enemyDirection[i] = in.readByte();
            enemyCategory[i] = in.readByte();
            enemyWaypoint[i] = in.readByte();
            enemyHealth[i] = in.readInt();
            enemyStunTimer[i] = in.readInt();
            // Sub-pixel progress is not saved; the tenfold positions restart from whole pixels.
            enemyX10[i] = enemyX[i] * 10;
            enemyY10[i] = enemyY[i] * 10;
            // The sprite must be assigned before its size is copied.
            assignEnemySprite(i);
            loadEnemySize(i);
         }
      }

      spawnTimer = in.readInt();

      for(int i = 0; i < 30; ++i) {
         effectType[i] = in.readInt();
         if(effectType[i] != -1979) {
            effectStartX[i] = in.readInt();
            effectStartY[i] = in.readInt();
            effectEndX[i] = in.readInt();
            effectEndY[i] = in.readInt();
            effectProgress[i] = in.readInt();
            effectX[i] = in.readInt();
            effectY[i] = in.readInt();
            effectSpeed[i] = in.readInt();
            effectDamage[i] = in.readInt();
            effectTarget[i] = in.readInt();
            effectOwner[i] = in.readInt();
         }
      }

      // The draw order is rebuilt from scratch as each tower is read.
      fillUnused(towerDrawOrder);

      for(int i = 0; i < 200; ++i) {
         towerX[i] = in.readInt();
         if(towerX[i] != -1979) {
            towerY[i] = in.readInt();
            towerType[i] = in.readByte();
            towerLevel[i] = in.readByte();
            towerTimer[i] = in.readInt();
            towerBuildDelay[i] = in.readByte();
            towerCharged[i] = in.readBoolean();
            towerRange[i] = getTowerRange(towerType[i], towerLevel[i]);
            towerDamage[i] = getTowerDamage(towerType[i], towerLevel[i]);
            towerReload[i] = getTowerReload(towerType[i], towerLevel[i]);
            towerShotSpeed[i] = getShotSpeed(towerType[i]);
            towerEnergy[i] = getTowerEnergy(towerType[i], towerLevel[i]);
            towerTarget[i] = getTowerTarget(towerType[i]);
            assignTowerSprite(i);
            copyTowerSize(i);
            // Towers are inserted in slot order, and insertSorted keeps the list sorted by y.
            insertSorted(i);
         }
      }

      for(int i = 0; i < gridCols; ++i) {
         for(int j = 0; j < gridRows; ++j) {
            levelData[i][j] = in.readByte();
         }
      }

      bonusesLeft = in.readInt();
      pendingWave = in.readInt();
      // The energy balance is derived from towers, not stored.
      energyBalance = netBalance();
   }

   private void loadGame() {
      // Reads the single record of store "C". Errors are swallowed, so a read that fails after
      // beginLoading leaves the freshly loaded level with whatever part was restored.
      try {
         saveStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration enumeration = saveStore.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] data = saveStore.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         this.readState(in);
         saveStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      } finally {
         if(saveStore != null) {
            try {
               saveStore.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }

      }

   }

   /**
    * True when store "C" opens and holds a record; a missing store throws and counts as no save.
    */
   private static boolean hasSavedGame() {
      boolean hasRecords;
      try {
         saveStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration enumeration = saveStore.enumerateRecords(null, null, false);
         hasRecords = enumeration.numRecords() > 0;
         saveStore.closeRecordStore();
         saveStore = null;
         System.gc();
      } catch (Exception ex) {
         hasRecords = false;
      }

      if(saveStore != null) {
         try {
            saveStore.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

      saveStore = null;
      System.gc();
      return hasRecords;
   }

   private void clearScores() {
      this.scoreNames.removeAllElements();
      this.scorePoints.removeAllElements();
   }

   /**
    * Five default entries so the score table is never empty; stored scores replace them when store
    * "B" has records.
    */
   private void resetScores() {
      this.clearScores();
      this.addScore("player", 1000);
      this.addScore("player", 5000);
      this.addScore("player", 10000);
      this.addScore("player", 15000);
      this.addScore("player", 20000);
      sortScores(this.scorePoints, this.scoreNames);
   }

   private void addScore(String text, int points) {
      this.scoreNames.addElement(text);
      this.scorePoints.addElement(new Integer(points));
   }

   /**
    * Swaps entries in both vectors together so names stay with their points.
    */
   private static void swapEntries(Vector points, Vector names, int index, int index2) {
      Integer first = (Integer)points.elementAt(index);
      Integer second = (Integer)points.elementAt(index2);
      String firstName = (String)names.elementAt(index);
      String secondName = (String)names.elementAt(index2);
      Integer firstCopy = new Integer(first.intValue());
      String firstNameCopy = new String(firstName);
      points.setElementAt(second, index);
      names.setElementAt(secondName, index);
      points.setElementAt(firstCopy, index2);
      names.setElementAt(firstNameCopy, index2);
      System.gc();
   }

   /**
    * Exchange sort, highest first: each position takes the largest remaining value. Anything past
    * five entries is dropped.
    */
   private void sortScores(Vector points, Vector names) {
      for(int i = 0; i < points.size() - 1; ++i) {
         for(int j = i + 1; j < points.size(); ++j) {
            Integer first = (Integer)points.elementAt(i);
            Integer second = (Integer)points.elementAt(j);
            if(second.intValue() > first.intValue()) {
               swapEntries(points, names, i, j);
            }
         }
      }

      if(points.size() > 5) {
         do {
            points.removeElementAt(5);
            names.removeElementAt(5);
         } while(points.size() > 5);
      }

   }

   /**
    * Reads store "B", one record per entry holding a UTF name then an int score, then sorts and
    * trims to five.
    */
   private void loadScores() {
      RecordStore rs = null;
      ByteArrayInputStream bis = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore("B", false);
         if(rs.getNumRecords() > 0) {
            // Defaults are cleared only when stored records exist.
            this.clearScores();

            try {
               RecordEnumeration enumeration = rs.enumerateRecords(null, null, false);

               do {
                  int id = enumeration.nextRecordId();
                  byte[] record = rs.getRecord(id);
                  bis = new ByteArrayInputStream(record);
                  dis = new DataInputStream(bis);
                  dis.reset();
                  String text = dis.readUTF();
                  int score = dis.readInt();
                  this.addScore(text, score);
                  bis = null;
                  dis = null;
               } while(enumeration.hasNextElement());

               System.gc();
               sortScores(this.scorePoints, this.scoreNames);
            } catch (RecordStoreNotOpenException ex) {
               ;
            }
         }
      } catch (IOException ignored) {
         ;
      } catch (RecordStoreException ignored) {
         ;
      } finally {
         if(dis != null) {
            try {
               dis.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(bis != null) {
            try {
               bis.close();
            } catch (IOException ignored) {
               ;
            }
         }

         if(rs != null) {
            try {
               rs.closeRecordStore();
            } catch (RecordStoreException ignored) {
               ;
            }
         }

      }

   }

   private static void collectGarbage() {
      System.gc();
   }

   /**
    * Returns null when the image cannot be created; callers that draw it must allow for that.
    */
   private static Image loadImage(String path) {
      Image img = null;
      collectGarbage();

      try {
         img = Image.createImage(path);
      } catch (Throwable ignored) {
         ;
      }

      collectGarbage();
      return img;
   }

   /**
    * Cuts the image into splitSizeX columns and splitSizeY rows of equal frames; a null image
    * gives a null sprite.
    */
   private static Sprite createSprite(Image spriteFrames, int splitSizeX, int splitSizeY) {
      Sprite sprite = null;

      try {
         int frameWidth = spriteFrames.getWidth() / splitSizeX;
         int frameHeight = spriteFrames.getHeight() / splitSizeY;
         sprite = new Sprite(spriteFrames, frameWidth, frameHeight);
      } catch (Exception ignored) {
         ;
      }

      return sprite;
   }

   /**
    * Reads a text resource into textBuffer and decodes it as UTF-8. The bytes pass through the
    * default-encoding reader and back through getBytes, so decoding depends on that round trip
    * returning each byte unchanged.
    */
   private boolean readResource(String path) {
      boolean loaded = false;
      textBuffer.setLength(0);

      try {
         InputStream istream = this.getClass().getResourceAsStream(path);

         InputStreamReader reader = new InputStreamReader(istream);
         for(int ch = reader.read(); ch != -1; ch = reader.read()) {
            textBuffer.append((char)ch);
         }
         reader.close();

         loaded = true;
         collectGarbage();
      } catch (Exception ignored) {
         ;
      }

      // Runs even when reading failed, so textBuffer then holds whatever was read, or nothing.
      String text = decodeUtf8(textBuffer.toString().getBytes());
      textBuffer.setLength(0);
      textBuffer.append(text);
      collectGarbage();
      return loaded;
   }


    /**
     * Tests whether a map rectangle overlaps the camera; the playfield height uses 208 minus one
     * HUD bar.
     */
    private static boolean inView(int x, int y, int width, int height) {
        if (x > viewX + 176) {
            return false;
        } else if (x + width < viewX) {
            return false;
        } else if (y > viewY + 208 - hudHeight) {
            return false;
        } else if (y + height < viewY) {
            return false;
        } else {
            return true;
        }
    }

    private static int nextRandom(int bound) {
        // nextInt may be negative, so the result is between -(bound - 1) and bound - 1.
        return random.nextInt() % bound;
    }

    private static int nextRandomAbs(int bound) {
        // Between 0 and bound - 1; a bound of 1 always gives 0.
        return Math.abs(random.nextInt() % bound);
    }

    private void createScoreScreen() {
        // Rows of font height plus twice the gap, at most six, centred vertically. With font
        // height 13: rows of 19, 168 / 19 = 8 capped to 6, list 114 tall starting at 47.
        int itemHeight = (this.getGap() << 1) + font.getHeight();
        int rows = 168 / itemHeight;
        byte maxRows = 6;
        if (rows > maxRows) {
            rows = maxRows;
        }
        int listHeight = itemHeight * rows;
        // -6 and -7 are the codes this class treats as left and right soft keys.
        this.scoreScreen = new GameScreen(
                "StarDefence",
                this,
                font,
                -6,
                -7,
                1,
                this.margin,
                (208 - listHeight) / 2,
                this.innerWidth,
                listHeight,
                this.getWidth(),
                this.getHeight()
        );
        this.scoreScreen.setItemLeft(this.margin + 7);
        this.scoreScreen.setItemTop(this.scoreScreen.top + lineHeight + 3 + 1);
        this.scoreScreen.setTextLeft(this.margin + 7);
        this.scoreScreen.setTextBottom(this.scoreScreen.textTop + (this.getInset() << 1) + font.getHeight() + 2);
        this.scoreScreen.selectedIndex = 0;
        this.scoreScreen.scrollOffset = 0;
        this.scoreScreen.hintX = this.margin + 10;
        this.scoreScreen.hintY = 208 - listHeight + font.getHeight() * 3 + lineHeight + 3;
        this.scoreScreen.hintWidth = this.innerWidth - 20;
        this.scoreScreen.highlightColor = 16419586;
    }

    /**
     * Draws the score frame with header string "54" and a separator; it uses the same row sizing
     * as createScoreScreen so the list fits inside.
     */
    public final void drawMenuFrame(Graphics graphics) {
        this.clearScreen(graphics);
        int itemHeight = (this.getGap() << 1) + font.getHeight();
        int rows = 168 / itemHeight;
        byte maxRows = 6;
        if (rows > maxRows) {
            rows = maxRows;
        }

        int frameHeight = rows * itemHeight;
        int frameY = (208 - frameHeight) / 2 - 4;
        frameHeight += 6;
        int frameRight = this.margin + this.innerWidth;
        byte lineStart = 7;
        byte lineEnd = 3;
        graphics.setColor(4877712);
        graphics.fillRect(this.margin, frameY - (lineHeight + 3), this.innerWidth, frameHeight + (lineHeight + 3));
        graphics.setColor(0);
        graphics.drawLine(this.margin + 1, frameY - (lineHeight + 3), frameRight - 1, frameY - (lineHeight + 3));
        graphics.drawLine(this.margin, frameY - (lineHeight + 3) + 1, this.margin, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 1);
        graphics.drawLine(frameRight, frameY - (lineHeight + 3) + 1, frameRight, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 1);
        graphics.drawLine(this.margin + 1, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3), frameRight - 1, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3));
        graphics.setColor(11125211);
        graphics.drawLine(this.margin + 1, frameY - (lineHeight + 3) + 2, frameRight - 2, frameY - (lineHeight + 3) + 2);
        graphics.drawLine(this.margin + 1, frameY - (lineHeight + 3) + 4, frameRight - 2, frameY - (lineHeight + 3) + 4);
        graphics.drawLine(this.margin + 2, frameY - (lineHeight + 3) + 1, this.margin + 2, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 2);
        graphics.drawLine(this.margin + 4, frameY - (lineHeight + 3) + 1, this.margin + 4, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 2);
        graphics.drawLine(this.margin + 6, frameY - (lineHeight + 3) + 1, this.margin + 6, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 2);
        graphics.drawLine(frameRight - 2, frameY - (lineHeight + 3) + 2, frameRight - 2, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 2);
        graphics.drawLine(this.margin + 2, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 2, frameRight - 2, frameY - (lineHeight + 3) + frameHeight + (lineHeight + 3) - 2);
        graphics.drawImage(images[39], this.margin - 1, frameY - (lineHeight + 3) - 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(images[38], frameRight + 2, frameY - (lineHeight + 3) - 1, Graphics.TOP | Graphics.RIGHT);
        this.drawTextInClip(graphics, this.lookupString("54"), frameY - (lineHeight + 3) + 4, this.margin + this.getInset(), 176 - this.margin);
        graphics.setColor(0);
        graphics.drawLine(this.margin + lineStart, frameY - (lineHeight + 3) + 4 + lineHeight + 3, frameRight - lineEnd, frameY - (lineHeight + 3) + 4 + lineHeight + 3);
        graphics.setColor(0);
        graphics.setClip(0, 0, 176, 208);
    }

    public final void drawHighlightBox(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(16419586);
        graphics.fillRect(x + 2, y + 2, width - 3, height - 3);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, width - 2, height - 2);
        graphics.setColor(0);
    }

    public final void drawLeftSoftLabel(Graphics graphics, String text) {
        this.drawSidePanel(graphics, text, true);
    }

    public final void drawRightSoftLabel(Graphics graphics, String text) {
        this.drawSidePanel(graphics, text, false);
    }

    public final void drawHeader(Graphics graphics, int x, int y, int right, int height, boolean enabled, boolean selected) {
        graphics.setColor(0);
        graphics.drawLine(x + 7, y, right - 3, y);
        if (selected) {
            graphics.setColor(15750144);
            graphics.drawLine(x + 7, y + 1, right - 3, y + 1);
            graphics.setColor(16419586);
        } else {
            graphics.setColor(7047850);
            graphics.drawLine(x + 7, y + 1, right - 3, y + 1);
            if (enabled) {
                graphics.setColor(6593179);
            } else {
                graphics.setColor(4877712);
            }
        }

        graphics.fillRect(x + 7, y + 2, right - 9, height - 2);
        graphics.setColor(0);
    }

    public final int getInset() {
        return 3;
    }

    public final int getSpacing() {
        return 3;
    }

    public final int getGap() {
        return 3;
    }

    /**
     * Maps the score screen's text indices to string keys, using the cache because this is called
     * while drawing.
     */
    public final String getScoreScreenText(int index) {
        switch (index) {
            case 0:
                return this.getCachedString("34");
            case 1:
                return this.getCachedString("33");
            case 2:
                return this.getCachedString("32");
            case 3:
                return this.getCachedString("31");
            case 4:
                return this.getCachedString("30");
            case 5:
                return this.getCachedString("29");
            case 6:
                return this.getCachedString("28");
            case 7:
                return this.getCachedString("27");
            case 8:
                return this.getCachedString("26");
            case 9:
                return this.getCachedString("25");
            case 10:
                return this.getCachedString("51");
            case 11:
                return this.getCachedString("24");
            case 12:
                return this.getCachedString("23");
            default:
                return null;
        }
    }

    public final void returnToMenu() {
        // Takes the display back from the score screen, which also restarts the loop through
        // showNotify, and opens the menu on the high-score item.
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.scoreScreen = null;
        collectGarbage();
        menuIndex = 3;
        openMainMenu();
    }

    private static void clearMap() {
        levelData = null;
        collectGarbage();
    }

    private static void initMap(int pixelWidth, int pixelHeight) {
        mapPixelWidth = pixelWidth;
        mapPixelHeight = pixelHeight;
        // Adding 10 rounds to the nearest cell; loadLevel passes whole tiles, so the grid matches
        // the tile map exactly.
        gridCols = (mapPixelWidth + 10) / 20;
        gridRows = (mapPixelHeight + 10) / 20;
        clearMap();
        levelData = new byte[gridCols][gridRows];
    }

    /**
     * Writes outside the grid are ignored, so callers can mark cells next to the map edge.
     */
    private static void setTile(int col, int row, byte value) {
        if (col >= 0) {
            if (row >= 0) {
                if (col < gridCols) {
                    if (row < gridRows) {
                        levelData[col][row] = value;
                    }
                }
            }
        }
    }

    /**
     * True if any cell of the width × height block holds value. Only the first cell is
     * range-checked, so callers keep the block inside the grid; moveCursor's clamp does that for
     * the 2 × 2 cursor block.
     */
    private static boolean hasTile(int col, int row, int width, int height, byte value) {
        if (col < 0) {
            return false;
        } else if (row < 0) {
            return false;
        } else if (col >= gridCols) {
            return false;
        } else if (row >= gridRows) {
            return false;
        } else {
            for (int x = col; x < col + width; ++x) {
                for (int y = row; y < row + height; ++y) {
                    if (levelData[x][y] == value) {
                        return true;
                    }
                }
            }
            return false;
        }
    }

    private void clearTiles() {
        tileLayer = null;
        collectGarbage();
    }

    private void loadLevel(int levelNumber) {
        // Level file "/<n>.b": a char section count, the map width and height in tiles as chars,
        // then the sections in order. Any exception ends loading quietly, leaving what was read so
        // far.
        try {
            clearTiles();
            InputStream input =
                    this.getClass().getResourceAsStream("/" + levelNumber + ".b");
            DataInputStream stream;
            char sectionCount = (stream = new DataInputStream(input)).readChar();

            mapColsTiles = stream.readChar();
            mapHeight = stream.readChar();
            // The placement grid is sized from the same tile counts as the tile layer.
            initMap(mapColsTiles * 20, mapHeight * 20);

            for (int section = 0; section < sectionCount; ++section) {
                // Each section starts with a header value that is skipped
                stream.readChar();

                switch (section) {
                    case 0:
                        stream.readChar();
                        // Section 0 holds one char per tile, column by column, after an extra char
                        // that is skipped.
                        tileLayer = new byte[mapColsTiles][mapHeight];
                        for (int col = 0; col < mapColsTiles; ++col) {
                            for (int row = 0; row < mapHeight; ++row) {
                                char tile = stream.readChar();
                                tileLayer[col][row] = (byte) tile;
                            }
                        }
                        break;
                    case 1:
                        // Section 1 holds one placement byte per cell, row by row, the opposite
                        // order from section 0.
                        for (int row = 0; row < mapHeight; ++row) {
                            for (int col = 0; col < mapColsTiles; ++col) {
                                setTile(col, row, stream.readByte());
                            }
                        }
                        break;
                    case 2:
                        // Section 2 holds waypoints, each with its own index, then the wave table.
                        short lineCount = stream.readShort();
                        for (int index = 0; index < lineCount; ++index) {
                            char line = stream.readChar();
                            waypointX[line] = stream.readInt();
                            waypointY[line] = stream.readInt();
                        }
                        short waveCount = stream.readShort();
                        for (int index = 0; index < waveCount; ++index) {
                            // Wave fields in the file: type, table index, size, category, chain
                            // number, start waypoint. Java evaluates the setWave arguments left to
                            // right, so the reads happen in that order.
                            byte waveType = (byte) stream.readChar();
                            setWave(
                                    stream.readChar(),
                                    stream.readChar(),
                                    waveType,
                                    (byte) stream.readChar(),
                                    (byte) stream.readChar(),
                                    (byte) stream.readChar()
                            );
                        }
                        break;
                    default:
                        break;
                }
            }
            stream.close();
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void clearAnimations() {
        // Frees all 50 animation slots.
        fillUnused(animType);
    }

    private static int countPendingAnimations() {
        int count = 0;

        // Counts running animations other than type 2, the puffs that producer towers keep adding;
        // checkWaveProgress waits for the rest, such as explosions, before the next wave.
        for (int index = 49; index >= 0; --index) {
            if (animType[index] != -1979 && animType[index] != 2) {
                ++count;
            }
        }
        return count;
    }

    private static void addAnimation(int type, int x, int y, int delay, int duration) {
        int slot;
        // When all 50 slots are in use the animation is dropped.
        if ((slot = findFreeIndex(animType)) == -1) {
            return;
        }
        animType[slot] = type;
        animX[slot] = x;
        animY[slot] = y;
        animLength[slot] = duration;
        // The delay is stored as a negative step, so the animation starts showing after that many
        // advances.
        animStep[slot] = -delay;
    }

    private static void updateAnimations() {
        ++animTick;

        // Steps advance on every third tick, about 120 ms per frame. Example: delay 1, length 6
        // shows after 3 ticks and ends after 7 advances, 21 ticks in all.
        if (animTick * 40 % 120 == 0) {
            for (int index = 0; index < 50; ++index) {
                if (animType[index] != -1979) {
                    ++animStep[index];

                    // A finished animation frees its slot immediately.
                    if (animStep[index] >= animLength[index]) {
                        animType[index] = -1979;
                    }
                }
            }
            animTick = 0;
        }
    }

    /**
     * Each type uses its own sprite sheet and cycles two or four frames, culled by its size
     * through inView.
     */
    private static void drawAnimations(Graphics graphics) {
        for (int index = 0; index < 50; ++index) {
            if (animType[index] != -1979) {
                // Delayed animations have negative steps and are skipped.
                if (animStep[index] >= 0) {
                    switch (animType[index]) {
                        case 0:
                            if (inView(animX[index], animY[index], 40, 22)) {
                                sprites[34].frame = animStep[index] % 2;
                                sprites[34].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[34].paint(graphics);
                            }
                            break;
                        case 1:
                            if (inView(animX[index], animY[index], 20, 17)) {
                                sprites[12].frame = animStep[index] % 4;
                                sprites[12].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[12].paint(graphics);
                            }
                            break;
                        case 2:
                            if (inView(animX[index], animY[index], 11, 8)) {
                                sprites[14].frame = animStep[index] % 4;
                                sprites[14].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[14].paint(graphics);
                            }
                            break;
                        case 3:
                            if (inView(animX[index], animY[index], 13, 8)) {
                                sprites[32].frame = animStep[index] % 2;
                                sprites[32].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[32].paint(graphics);
                            }
                            break;
                        case 4:
                            if (inView(animX[index], animY[index], 15, 9)) {
                                sprites[30].frame = animStep[index] % 2;
                                sprites[30].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[30].paint(graphics);
                            }
                            break;
                        case 5:
                            if (inView(animX[index], animY[index], 17, 11)) {
                                sprites[28].frame = animStep[index] % 2;
                                sprites[28].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[28].paint(graphics);
                            }
                            break;
                        case 6:
                            if (inView(animX[index], animY[index], 37, 23)) {
                                sprites[26].frame = animStep[index] % 2;
                                sprites[26].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[26].paint(graphics);
                            }
                            break;
                        case 7:
                            if (inView(animX[index], animY[index], 39, 25)) {
                                sprites[24].frame = animStep[index] % 2;
                                sprites[24].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[24].paint(graphics);
                            }
                            break;
                        case 8:
                            if (inView(animX[index], animY[index], 41, 25)) {
                                sprites[22].frame = animStep[index] % 2;
                                sprites[22].setPosition(animX[index] - viewX, animY[index] - viewY + hudHeight);
                                sprites[22].paint(graphics);
                            }
                    }
                }
            }
        }
        graphics.setClip(0, hudHeight, 176, 208 - 2 * hudHeight);
    }

    private static void updateShopPrices() {
        // Prices double for each unlocked tower type beyond the first; with 3 types health costs
        // 28 and energy 48.
        int lastType = getLastTowerType();
        healthPrice = 7;
        energyPrice = 12;

        for (int step = 1; step < lastType; ++step) {
            healthPrice *= 2;
            energyPrice *= 2;
        }
        healthBought = 0;
        energyBought = 0;
    }

    private static void resetBonuses() {
        bonusesLeft = 0;
        healthBought = 0;
        energyBought = 0;
    }

    private static void buyBonuses() {
        // Charges both pending purchases, then applies them.
        addMoney(-healthBought * healthPrice);
        addMoney(-energyBought * energyPrice);
        health += healthBought;

        // Health is capped at 100; energy is limited to 75 by the shop's own checks.
        if (health > 100) {
            health = 100;
        }
        energy += energyBought;

        // Compared with the count taken when the panel opened, so new types are announced once.
        if (lastTowerType < getLastTowerType()) {
            noticePending = true;
        }
        healthBought = 0;
        energyBought = 0;
        // The shop always returns to play.
        nextState = 6;
    }

    private static void resetTowers() {
        fillUnused(towerX);
        fillUnused(towerDrawOrder);
        selectedTower = -1979;
    }

    private static int getLastTowerType() {
        int size = 0;

        // Sums cellPattern over the cells lit by energy / 5. Energy 0 gives 1, energy 15 lights
        // cells 0 to 3 and gives 2, energy 75 gives all 5. The result is the highest type index
        // the build panel offers.
        for (int index = 0; index < cellPattern.length && energy / 5 >= index; ++index) {
            size += cellPattern[index];
        }
        return size;
    }

    private static int getTowerRange(int type, int upgrade) {
        switch (type) {
            case 0:
                return 20;
            case 1:
                return 40;
            case 2:
            case 3:
                // Types 2 and 3 stop growing after level 1 (40, 60, 60); types 4 and 5 fall to
                // default and reach 40, 60, 80.
                return 20 + 20 * (upgrade < 2 ? upgrade + 1 : 2);
            default:
                return 20 + 20 * (upgrade + 1);
        }
    }

    private static int getTowerDamage(int type, int upgrade) {
        // Damage per hit by level; type 0 produces energy and deals none.
        if (upgrade == 0) {
            switch (type) {
                case 0:
                    return 0;
                case 1:
                    return 4;
                case 2:
                    return 20;
                case 3:
                    return 30;
                case 4:
                    return 80;
                case 5:
                    return 60;
            }
        } else if (upgrade == 1) {
            switch (type) {
                case 0:
                    return 0;
                case 1:
                    return 7;
                case 2:
                    return 35;
                case 3:
                    return 50;
                case 4:
                    return 140;
                case 5:
                    return 110;
            }
        } else {
            switch (type) {
                case 0:
                    return 0;
                case 1:
                    return 9;
                case 2:
                    return 45;
                case 3:
                    return 65;
                case 4:
                    return 190;
                case 5:
                    return 150;
            }
        }
        return 0;
    }

    private static int getShotSpeed(int type) {
        // Pixels a shot moves per tick; type 4 uses this as a progress count instead.
        switch (type) {
            case 0:
            default:
                return 0;
            case 1:
            case 2:
            case 3:
            case 5:
                return 3;
            case 4:
                return 1;
        }
    }

    private static int getTowerReload(int type, int upgrade) {
        // Reload time in 40 ms ticks, 5 fewer per level; type 1 at level 0 fires every 50 ticks, 2
        // seconds.
        switch (type) {
            case 0:
                return 150;
            case 1:
                return 50 - 5 * upgrade;
            case 2:
            case 3:
                return 70 - 5 * upgrade;
            case 4:
                return 80 - 5 * upgrade;
            case 5:
                return 120 - 5 * upgrade;
            default:
                return 0;
        }
    }

    private static int getTowerCost(int type, int upgrade) {
        // Total cost of a tower at a level, linear in level; upgrades charge the difference
        // between two levels.
        switch (type) {
            case 0:
                return 50 * (upgrade + 1);
            case 1:
                return 20 * (upgrade + 1);
            case 2:
                return 100 * (upgrade + 1);
            case 3:
                return 150 * (upgrade + 1);
            case 4:
                return 400 * (upgrade + 1);
            case 5:
                return 500 * (upgrade + 1);
            default:
                return 0;
        }
    }

    private static int getTowerEnergy(int type, int upgrade) {
        switch (type) {
            case 0:
                // Producer output rises by 90 per level: 100, 190, 280.
                return 100 * (upgrade + 1) - 10 * upgrade;
            case 1:
                return 10 * (upgrade + 1);
            case 2:
                return 20 * (upgrade + 1);
            case 3:
                return 30 * (upgrade + 1);
            case 4:
                return 50 * (upgrade + 1);
            case 5:
                return 55 * (upgrade + 1);
            default:
                return 0;
        }
    }

    private static int getTowerTarget(int type) {
        // Category searched by the tower: type 2 hits category 1, type 3 category 2, and types 1,
        // 4 and 5 take either (3).
        switch (type) {
            case 0:
                return 0;
            case 1:
            default:
                return 3;
            case 2:
                return 1;
            case 3:
                return 2;
        }
    }

    /**
     * Sprite index for a type's sheet, the same mapping assignTowerSprite uses.
     */
    private static int getTowerSpriteId(int type) {
        switch (type) {
            case 0:
                return 4;
            case 1:
                return 6;
            case 2:
                return 8;
            case 3:
                return 7;
            case 4:
                return 5;
            case 5:
                return 3;
            default:
                return -1;
        }
    }

    private static int assignTowerSprite(int slot) {
        // Shares one Sprite per type between all towers of that type, so frame and position are
        // set again before each paint.
        switch (towerType[slot]) {
            case 0:
                towerSprites[slot] = sprites[4];
                break;
            case 1:
                towerSprites[slot] = sprites[6];
                break;
            case 2:
                towerSprites[slot] = sprites[8];
                break;
            case 3:
                towerSprites[slot] = sprites[7];
                break;
            case 4:
                towerSprites[slot] = sprites[5];
                break;
            case 5:
                towerSprites[slot] = sprites[3];
        }
        return -1;
    }

    private String getTowerName(int index) {
        switch (index) {
            case 0:
                return this.lookupString("17");
            case 1:
                return this.lookupString("16");
            case 2:
                return this.lookupString("15");
            case 3:
                return this.lookupString("14");
            case 4:
                return this.lookupString("13");
            case 5:
                return this.lookupString("12");
            default:
                return "";
        }
    }

    // Appends the slot and keeps the list ordered by y coordinate
    private static void insertSorted(int slot) {
        // Appends the slot after the packed entries and moves it down while its y is smaller than
        // its neighbour's; the rest stays sorted, so one pass places it and equal y keep insertion
        // order.
        int last = countUsed(towerDrawOrder);
        towerDrawOrder[last] = slot;

        for (int index = last; index > 0; --index) {
            if (towerY[towerDrawOrder[index]] < towerY[towerDrawOrder[index - 1]]) {
                swapArr(towerDrawOrder, index, index - 1);
            }
        }
    }

    private static void removeIndex(int slot) {
        // Marks the slot's entry free, then packs so the used entries stay contiguous for
        // insertSorted.
        for (int index = 0; index < 200; ++index) {
            if (towerDrawOrder[index] == slot) {
                towerDrawOrder[index] = -1979;
            }
        }
        pack(towerDrawOrder);
    }

    private static void copyTowerSize(int slot) {
        // Tower size is the frame size of its shared sprite.
        towerWidth[slot] = towerSprites[slot].width;
        towerHeight[slot] = towerSprites[slot].height;
    }


	// returns 0 when done, 1 when money is short, 2 when the balance is short
	private byte placeTower(final int x, final int y, final int type) {
		// Returns 0 when every tower slot is taken, so the panel closes as if the tower had been
		// built.
		int slot = 0;
		if ((slot = findFreeIndex(towerX)) == -1) {
			return 0;
		}
		final int sellPrice = getTowerEnergy(type, 0);
		// A non-producer needs its full energy use in the current balance; producers skip the
		// check.
		if (energyBalance < sellPrice && type != 0) {
			return 2;
		}
		final int buildCost = getTowerCost(type, 0);
		if (money < buildCost) {
			return 1;
		}
		towerType[slot] = type;
		towerLevel[slot] = 0;
		towerRange[slot] = getTowerRange(towerType[slot], towerLevel[slot]);
		towerDamage[slot] = getTowerDamage(towerType[slot], towerLevel[slot]);
		towerReload[slot] = getTowerReload(towerType[slot], towerLevel[slot]);
		// The first shot waits a full reload.
		towerTimer[slot] = towerReload[slot];
		towerShotSpeed[slot] = getShotSpeed(towerType[slot]);
		towerEnergy[slot] = sellPrice;
		towerTarget[slot] = getTowerTarget(towerType[slot]);
		towerBuildDelay[slot] = 12;
		towerCharged[slot] = false;
		assignTowerSprite(slot);
		copyTowerSize(slot);
		// Centres the tower on the 40×40 cursor horizontally and 4 pixels above centre vertically;
		// findTowerAt and sellTower invert this formula.
		towerX[slot] = x + 20 - towerWidth[slot] / 2;
		towerY[slot] = y + 20 - towerHeight[slot] / 2 - 4;
		towerFacing[slot] = 0;
		insertSorted(slot);
		addMoney(-buildCost);
		selectTower(slot);
		// Marks the cursor's two top cells as taken so nothing else is built there.
		setTile(x / 20, y / 20, (byte) 2);
		setTile(x / 20 + 1, y / 20, (byte) 2);
		energyBalance = netBalance();
		// Four dust animations stacked 11 pixels apart, each starting one step later and lasting
		// two steps fewer (8, 6, 4, 2).
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 11, 0,
				8);
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 22, 1,
				6);
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 33, 2,
				4);
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 44, 3,
				2);
		return 0;
	}

	private byte upgradeTower(final int slot) {
		// Energy use of the next and the current level; only the increase must fit in the balance.
		final int realNextUpgradeCost = getTowerEnergy(towerType[slot], towerLevel[slot] + 1);
		final int realUpgradeCost = getTowerEnergy(towerType[slot], towerLevel[slot]);
		if (energyBalance < realNextUpgradeCost - realUpgradeCost && towerType[slot] != 0) {
			return 2;
		}
		// Money needed is the cost difference: type 3 from level 0 to 1 needs 300 - 150 = 150.
		final int buyCost = getTowerCost(towerType[slot], towerLevel[slot] + 1)
				- getTowerCost(towerType[slot], towerLevel[slot]);
		if (money < buyCost) {
			return 1;
		}
		towerLevel[slot]++;
		towerRange[slot] = getTowerRange(towerType[slot], towerLevel[slot]);
		towerDamage[slot] = getTowerDamage(towerType[slot], towerLevel[slot]);
		towerReload[slot] = getTowerReload(towerType[slot], towerLevel[slot]);
		towerShotSpeed[slot] = getShotSpeed(towerType[slot]);
		towerEnergy[slot] = realNextUpgradeCost;
		addMoney(-buyCost);
		selectTower(slot);
		energyBalance = netBalance();
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 11, 0,
				8);
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 22, 1,
				6);
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 33, 2,
				4);
		addAnimation(0, towerX[slot] + towerWidth[slot] / 2 - 20, towerY[slot] + towerHeight[slot] - 44, 3,
				2);
		return 0;
	}

	private static byte sellTower(final int slot) {
		// A producer cannot be sold when the balance is below its output, since removing it would
		// make the balance negative.
		if (towerType[slot] == 0 && energyBalance < getTowerEnergy(towerType[slot], towerLevel[slot])) {
			return 2;
		}
		// refunds three quarters of the cost
		addMoney(getTowerCost(towerType[slot], towerLevel[slot]) / 4 * 3);
		// Refund is three quarters of total cost with integer division: 150 gives 37 * 3 = 111.
		// The cells come back from the tower position by reversing placeTower's centring, which is
		// exact because the same halved width is added back.
		setTile((towerX[slot] + towerWidth[slot] / 2 - 20) / 20,
				(towerY[slot] + 4 + towerHeight[slot] / 2 - 20) / 20, (byte) 0);
		setTile((towerX[slot] + towerWidth[slot] / 2) / 20,
				(towerY[slot] + 4 + towerHeight[slot] / 2 - 20) / 20, (byte) 0);
		// The slot is freed first; removeIndex then drops it from the draw order.
		towerX[slot] = -1979;
		removeIndex(slot);
		selectTower(-1979);
		energyBalance = netBalance();
		return 0;
	}

	private static void addRangeArcs(final int slot) {
		// One ring every 10 pixels from the range down to 20, each a random 300 to 329 degree arc
		// that never expires. Rings whose radius is a multiple of 20 turn one way and the others
		// turn back, so range 40 gives rings at 40, 30 and 20 with steps -10, +10, -10.
		for (int r = towerRange[slot]; r >= 20; r -= 10) {
			final int current = addArc(towerX[slot] + towerWidth[slot] / 2, towerY[slot] + towerHeight[slot] / 2, r, r,
					nextRandomAbs(360), 300 + nextRandomAbs(30), 65280, -1979, true);
			setArcTiming(current, 2, 10 * (r % 20 == 0 ? -1 : 1));
			// Owned by the tower slot so selectTower can remove them together.
			setArcOwner(slot, current);
		}
	}

	private static void selectTower(final int slot) {
		// Old rings go before new ones are added, so only the selected tower shows its range.
		if (selectedTower != -1979) {
			removeArcsOwnedBy(selectedTower);
		}
		if (slot != -1979) {
			addRangeArcs(slot);
		}
		selectedTower = slot;
	}

	private static int sumTowerEnergy(final boolean produced) {
		// true sums producer output, false sums consumer use; netBalance is the first minus the
		// second.
		int sum = 0;
		for (int i = 0; i < 200; i++) {
			if (towerX[i] == -1979) {
				continue;
			}
			if (towerType[i] == 0 && produced) {
				sum += towerEnergy[i];
			} else if (towerType[i] != 0 && !produced) {
				sum += towerEnergy[i];
			}
		}
		return sum;
	}

	private static int netBalance() {
		int balance = 0;
		for (int i = 0; i < 200; i++) {
			if (towerX[i] != -1979) {
				if (towerType[i] == 0) {
					balance += towerEnergy[i];
				} else {
					balance -= towerEnergy[i];
				}
			}
		}
		return balance;
	}

	private static int findTowerAt(final int x, final int y) {
		for (int slot = 0; slot < 200; slot++) {
			// Matches the placement formula, so the cursor finds a tower only from the exact cell
			// it was built on. No match gives -1979.
			if (towerX[slot] == x + 20 - towerWidth[slot] / 2
					&& towerY[slot] == y + 20 - towerHeight[slot] / 2 - 4) {
				return slot;
			}
		}
		return -1979;
	}

	private static void updateFacing(final int slot, final int enemy) {
		final int dx = towerX[slot] - enemyX[enemy];
		final int dy = towerY[slot] - enemyY[enemy];
		final int absDx = Math.abs(dx);
		final int absDy = Math.abs(dy);
		// Smaller over larger distance times ten, 0 to 10. Below 5 the enemy lies mostly along one
		// axis; dx 30, dy 10 gives 3.
		final int ratio = absDx > absDy ? absDy * 10 / absDx : absDx * 10 / absDy;
		switch (towerType[slot]) {
		case 2:
			// Type 2 has two facings; type 3 has four, splitting diagonals by the sign of dx * dy.
			towerFacing[slot] = ratio < 5 ? 1 : 0;
			return;
		case 3:
			if (ratio < 5) {
				towerFacing[slot] = absDx > absDy ? 3 : 1;
				return;
			}
			towerFacing[slot] = dx * dy < 0 ? 2 : 0;
			break;
		default:
			break;
		}
	}

	private static void fireShot(final int slot, final int enemy) {
		int srcX = towerX[slot];
		int srcY = towerY[slot];
		int dstX = enemyX[enemy] + enemyW[enemy] / 2;
		int dstY = enemyY[enemy] + enemyH[enemy] / 2;
		// Types 5 and 4 fire from fixed muzzle points per level; other types fire from the tower
		// centre.
		if (towerType[slot] == 5) {
			switch (towerLevel[slot]) {
			case 1:
				srcX -= 6;
				srcY += 4;
				srcX += 19;
				srcY += 12;
				break;
			case 2:
				srcX -= 7;
				srcY += 1;
				srcX += 20;
				srcY += 12;
				break;
			default:
				srcX -= 5;
				srcY += 6;
				srcX += 18;
				srcY += 11;
				break;
			}
			// A type 5 shot ignores the enemy's position and travels down and right by the range;
			// updateEffects uses that vector as the size of the blast area.
			dstX = towerX[slot] + towerWidth[slot] / 2 + towerRange[slot];
			dstY = towerY[slot] + towerHeight[slot] / 2 + towerRange[slot] - 10;
		} else if (towerType[slot] == 4) {
			switch (towerLevel[slot]) {
			case 1:
				srcX += 10;
				srcY += 7;
				srcX += 7;
				srcY += 4;
				break;
			case 2:
				srcX += 9;
				srcY += 5;
				srcX += 8;
				srcY += 5;
				break;
			default:
				srcX += 11;
				srcY += 12;
				srcX += 6;
				srcY += 4;
				break;
			}
		} else {
			srcX += towerWidth[slot] / 2;
			srcY += towerHeight[slot] / 2;
		}
		// The effect keeps the firing tower and the target enemy for damage and homing.
		addEffect(srcX, srcY, dstX, dstY, towerType[slot], towerDamage[slot], towerShotSpeed[slot], slot, enemy);
	}

	private static void updateTowers() {
		// Per-tick tower logic: wait out the build delay, count the timer down, then produce or
		// shoot.
		for (int i = 0; i < 200; i++) {
			if (towerX[i] == -1979) {
				continue;
			}
			if (towerBuildDelay[i] > 0) {
				towerBuildDelay[i]--;
				continue;
			}
			towerTimer[i]--;
			if (towerType[i] == 0) {
				// Producers only add smoke puffs each reload, one to three by level; their energy
				// is counted by netBalance, not here.
				if (towerTimer[i] <= 0) {
					towerTimer[i] = towerReload[i];
					switch (towerLevel[i]) {
					case 0:
						addAnimation(2, towerX[i] + 10, towerY[i] + 1, 0, 4);
						break;
					case 1:
						addAnimation(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
						addAnimation(2, towerX[i] + 14, towerY[i] - 4, nextRandomAbs(10), 4);
						break;
					case 2:
						addAnimation(2, towerX[i] + 4, towerY[i] + 1, 0, 4);
						addAnimation(2, towerX[i] + 14, towerY[i] - 4, nextRandomAbs(10), 4);
						addAnimation(2, towerX[i] + 16, towerY[i] + 3, nextRandomAbs(20), 4);
						break;
					default:
						break;
					}
				}
				continue;
			}
			// Targets are searched only in the last third of the reload, and once halfway so the
			// tower can turn early. With reload 60: at 30 and at 20 or below.
			if (towerTimer[i] <= towerReload[i] / 3 || towerTimer[i] == towerReload[i] / 2) {
				final int enemy;
				if ((enemy = findEnemy(towerX[i] + towerWidth[i] / 2 - towerRange[i],
						towerY[i] + towerHeight[i] / 2 - towerRange[i],
						towerX[i] + towerWidth[i] / 2 + towerRange[i],
						towerY[i] + towerHeight[i] / 2 + towerRange[i], towerTarget[i], 0)) == -1) {
					// With no target the timer keeps running below zero, so a tower fires on the
					// first tick an enemy comes into range.
					if (towerCharged[i]) {
						towerCharged[i] = false;
					}
					continue;
				}
				updateFacing(i, enemy);
				// Types 4 and 5 play a charge animation before firing; the length turns half or a
				// third of the reload into animation steps (reload 80 gives 13 steps, about 39
				// ticks).
				if (!towerCharged[i] && (towerType[i] == 4 || towerType[i] == 5)
						&& towerTimer[i] <= towerReload[i] / 3) // ready
				{
					// special pre animation
					if (towerType[i] == 4) {
						switch (towerLevel[i]) {
						case 0:
							addAnimation(3, towerX[i] + 11, towerY[i] + 12,
									0, towerReload[i] / 2 * 40 / 120);
							break;
						case 1:
							addAnimation(4, towerX[i] + 10, towerY[i] + 7,
									0, towerReload[i] / 2 * 40 / 120);
							break;
						case 2:
							addAnimation(5, towerX[i] + 9, towerY[i] + 5,
									0, towerReload[i] / 2 * 40 / 120);
							break;
						default:
							break;
						}
					} else if (towerType[i] == 5) {
						switch (towerLevel[i]) {
						case 0:
							addAnimation(6, towerX[i] - 5, towerY[i] + 6,
									0, towerReload[i] / 3 * 40 / 120 + 2);
							break;
						case 1:
							addAnimation(7, towerX[i] - 6, towerY[i] + 4,
									0, towerReload[i] / 3 * 40 / 120 + 2);
							break;
						case 2:
							addAnimation(8, towerX[i] - 7, towerY[i] + 1,
									0, towerReload[i] / 3 * 40 / 120 + 2);
							break;
						default:
							break;
						}
					}
					// The timer returns to a third of the reload so the charge animation plays out
					// before the shot.
					towerCharged[i] = true; // ready after pre animation
					if (towerTimer[i] != towerReload[i] / 3) {
						towerTimer[i] = towerReload[i] / 3; // in order to finish possible animations pending
					}
				}
				// shot if ready
				if (towerTimer[i] <= 0 && (towerCharged[i] || towerType[i] != 4
						&& towerType[i] != 5)) {
					// shot the enemy
					fireShot(i, enemy);
					// After firing, the full reload starts and a new charge is needed.
					towerTimer[i] = towerReload[i];
					towerCharged[i] = false;
				}
			} else if (towerCharged[i]) {
				towerCharged[i] = false;
			}
		}
	}

	private static void drawTowers(final Graphics g) {
		// Walks the y-sorted draw order so lower towers overlap higher ones; towers still building
		// are hidden.
		for (int i = 0; i < 200; i++) {
			if (towerDrawOrder[i] != -1979
					&& towerBuildDelay[towerDrawOrder[i]] == 0
					&& inView(towerX[towerDrawOrder[i]], towerY[towerDrawOrder[i]], towerWidth[towerDrawOrder[i]],
							towerHeight[towerDrawOrder[i]])) {
				towerSprites[towerDrawOrder[i]].frame = towerLevel[towerDrawOrder[i]] + towerFacing[towerDrawOrder[i]] * 3;
				towerSprites[towerDrawOrder[i]].setPosition(towerX[towerDrawOrder[i]] - viewX, towerY[towerDrawOrder[i]] - viewY
						+ hudHeight);
				towerSprites[towerDrawOrder[i]].paint(g);
			}
		}
		g.setClip(0, hudHeight, 176, 208 - 2 * hudHeight);
	}

	private void refreshSelection() {
		// the map cursor's type when nothing is selected, else the selected tower's
		final int type = selectedTower == -1979 ? panelItem : towerType[selectedTower];
		final int level;
		// A tower picked from the build list is shown at level 0.
		itemLevel = level = selectedTower == -1979 ? 0 : towerLevel[selectedTower];
		itemSpriteId = getTowerSpriteId(type);
		itemSpriteWidth = sprites[itemSpriteId].width;
		itemSpriteHeight = sprites[itemSpriteId].height;
		itemName = getTowerName(type);
		itemTarget = getTowerTarget(type);
		itemDamage = getTowerDamage(type, level);
		itemRange = getTowerRange(type, level);
		// Speed is shown as 200 minus reload ticks, so faster towers show larger numbers;
		// producers show 0.
		itemSpeed = type == 0 ? 0 : 200
				- getTowerReload(type, level);
		itemEnergy = getTowerEnergy(type, level);
		itemCost = getTowerCost(type, level);
		// stats of the next level
		if (level + 1 < 3) {
			// At level 2 the next-level fields are not updated and keep earlier values; the
			// preview is not reachable there.
			nextDamage = getTowerDamage(type, level + 1);
			nextRange = getTowerRange(type, level + 1);
			nextSpeed = 200 - getTowerReload(type, level + 1);
			nextEnergy = getTowerEnergy(type, level + 1);
			nextCost = getTowerCost(type, level + 1);
		}
	}

	// Init game menu

	private static void initPanelLayout() {
		// Sizes the number boxes from five digit glyphs; with 5-pixel glyphs labelWidth is 30.
		menuPanelX = 20;
		panelBottomGap = 18;

		textBuffer.setLength(0);
		textBuffer.append("00000");

		labelWidth = textBuffer.length() * (charWidth + 1);

	}

	private void openPanel(final int type) {
		// Opening any panel clears a pending error, resets the selection and stops the game loop,
		// since state 21 is not run by run().
		purchaseError = 0;
		messageTimer = 0;
		panelMode = type;
		panelItem = 0;
		refreshSelection();
		lastTowerType = getLastTowerType();

		switch (panelMode) {
		case 0:
		case 3:
			menuPanelWidth = 176 - images[33].getWidth() - (labelWidth + 5);
			// Tower panels: title row, stats block 52 pixels tall, and target row. With lineHeight
			// 14 the panel is 112 tall at y 83.
			menuPanelHeight = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
			break;

		case 2:
			menuPanelWidth = 35 + 2 * (labelWidth + 4) + 20 + 2 + 18;
			menuPanelHeight = 45;
			// The shop hides rows already at their limits: energy 75 and health 100.
			energyFull = energy >= 75;
			healthFull = health >= 100;
			// With one row hidden, the panel is 13 pixels shorter and the remaining row is
			// selected.
			if ((energyFull || healthFull)) {
				menuPanelHeight -= 13;
				panelItem = energyFull ? 1 : 0;
			}
			break;
		case 5: {
			int totalSize = 0;
			// Cells with a 1 are 7 pixels wide and the others 4, the same as drawEnergyStats,
			// giving 35 + 44 + 18 = 97 pixels.
			for (int i = 0; i < 16; i++) {
				if (cellPattern[i] == 1) {
					totalSize += 7;
					continue;
				}
				totalSize += 4;
			}
			menuPanelWidth = 18 + totalSize;
			menuPanelHeight = 82;
			break;
		}
		default:
			break;
		}

		menuPanelY = 208 - menuPanelHeight - panelBottomGap + 5;
		screenState = 21;
		iconX = -1979;

		if (panelImage != null) {
			panelImage = null;
			System.gc();
		}
		// One pixel larger than the panel because its border lines sit on the width and height
		// coordinates.
		panelImage = Image.createImage(menuPanelWidth + 1, menuPanelHeight + 1);

		redrawPanel();
		panelLeaving = false;
		iconClosing = false;
	}

	private static void closePanel() {
		// Returns to play at once; the flags are for the slide-out that animatePanel performs.
		panelLeaving = true;
		iconClosing = true;
		screenState = 6;
	}

	private void openPreview() {
		// Switches to the upgrade preview: the main panel shows the current level and the strip to
		// its right the next.
		panelMode = 1;
		redrawPanel();
		iconY = 9 + lineHeight + 1;
		iconOpenX = menuPanelX + menuPanelWidth + 1;
		iconWidth = labelWidth + 2;
		iconHeight = 60;
		iconX = iconOpenX;
		screenState = 21;

		if (iconImage != null) {
			iconImage = null;
			System.gc();
		}
		// The strip is drawn once here into its own image; redrawPanel leaves it alone.
		iconImage = Image.createImage(iconWidth + 1, iconHeight + 1);
		final Graphics g = iconImage.getGraphics();
		g.setFont(font);
		drawIconFrame(g);
		drawIconStats(g);
		iconClosing = false;
	}

	private void closePreview() {
		redrawPanel();
		// Redraws with the strip still open, then moves it fully inside and switches back to the
		// tower view.
		iconX = iconOpenX - iconWidth;
		panelMode = 3;
		redrawPanel();
		screenState = 21;
		iconClosing = true;
	}

	private void animatePanel() {
		// State 22 counts down the error message, then redraws the panel without it and restarts
		// the loop.
		if (screenState == 22) {
			messageTimer -= 40;
			if (messageTimer < 0) {
				messageTimer = 0;
				purchaseError = 0;
				redrawPanel();
				screenState = 21;
				repaint();
				Display.getDisplay(MainMidlet.instance).callSerially(this);
			}
		}
		if (screenState != 23) {
			return;
		}
		// With no strip open, the panel itself slides 30 pixels per call, down and away when
		// leaving, up into place when opening.
		if (iconX == -1979) {
			if (panelLeaving) {
				menuPanelY += 30;
				if (menuPanelY >= 208) {
					menuPanelY = 208;
					screenState = 6;
				}
				repaint();
				serviceRepaints();
			} else {
				menuPanelY -= 30;
				if (menuPanelY <= 208 - menuPanelHeight - panelBottomGap + 5) {
					menuPanelY = 208 - menuPanelHeight - panelBottomGap + 5;
					screenState = 21;
				}
				repaint();
				serviceRepaints();
			}
		}
		// The strip slides 5 pixels per call; when it closes fully the tower view replaces the
		// preview.
		if (iconX != -1979) {
			if (iconClosing) {
				iconX -= 5;
				if (iconX > (iconOpenX - iconWidth)) {
					return;
				}
				iconX = -1979;
				panelMode = 3;
				redrawPanel();
			} else {
				iconX += 5;
				if (iconX >= iconOpenX) {
					iconX = iconOpenX;
					screenState = 21;
				}
			}
			repaint();
			serviceRepaints();
		}
	}

	private void handlePanelKey(final int key) {

		// Any key clears a shown error before the key is handled.
		if (purchaseError != 0) {
			purchaseError = 0;
			messageTimer = 0;
			redrawPanel();

			resetAndRedraw();
		}
		if (screenState != 21) {
			return;
		}
		updateKeyFlags(key);

		if (leftPressed) {
			switch (panelMode) {
			case 0:
				// Stops at type 0; type changes refresh the cached stats.
				if ((panelItem - 1) >= 0) {
					panelItem--;
				}
				refreshSelection();
				break;
			case 1:
				closePreview();
				break;
			case 2:
				// Left takes back a pending purchase on the selected row.
				if (panelItem == 1 && healthBought > 0) {
					healthBought--;
				} else if (panelItem == 0 && energyBought > 0) {
					energyBought--;
				}
				break;
			case 3:
				// In the tower view left switches to selling and right to the upgrade preview, if
				// there is a level left.
				panelMode = 4;
				break;
			default:
				break;
			}
			redrawPanel();
			resetAndRedraw();
		}
		if (rightPressed) {
			switch (panelMode) {
			case 0:
				// Stops at the highest unlocked type.
				if ((panelItem + 1) <= lastTowerType) {
					panelItem++;
				}
				refreshSelection();
				break;
			case 2: {
				// Each added unit must be affordable after what is already pending, stay within
				// bonusesLeft and not pass the limit. Example: money 100 with 26 pending leaves
				// 74, enough for another 7-cost unit.
				final int cost = healthPrice * healthBought + energyPrice * energyBought;
				final int count = healthBought + energyBought;
				if (panelItem == 1 && money - cost >= healthPrice && count < bonusesLeft
						&& health + healthBought < 100) {
					healthBought++;
					break;
				}
				if (panelItem == 0 && money - cost >= energyPrice && count < bonusesLeft
						&& energy + energyBought < 75) {
					energyBought++;
				}
				break;
			}
			case 3: // preview tower upgrade
				if (towerLevel[selectedTower] + 1 < 3) {
					openPreview();
				}
				break;
			case 4:
				panelMode = 3;
				break;
			default:
				break;
			}
			redrawPanel();
			resetAndRedraw();
		}
		if (upPressed) {
			switch (panelMode) {
			case 2:
				// Rows switch only when both are shown.
				if (!energyFull && !healthFull) {
					panelItem--;
					if (panelItem < 0) {
						panelItem = 1;
					}
				}
				break;
			default:
				break;
			}
			redrawPanel();
			resetAndRedraw();
		}
		if (downPressed) {
			switch (panelMode) {
			case 2:
				if (!energyFull && !healthFull) {
					panelItem++;
					if (panelItem > 1) {
						panelItem = 0;
					}
				}
				break;
			default:
				break;
			}
			redrawPanel();
			resetAndRedraw();
		}
		if (confirmPressed) {
			switch (panelMode) {
			case 0:
				// Builds at the cursor; the return code selects the error text.
				purchaseError = placeTower(cursorX, cursorY, panelItem);
				break;
			case 1:
				purchaseError = upgradeTower(selectedTower);
				break;
			case 2:
				buyBonuses();
				break;
			case 4:
				purchaseError = sellTower(selectedTower);
				break;
			default:
				break;
			}
			// Success closes the panel; an error shows its wrapped text inside the panel for 920
			// ms in state 22.
			if (purchaseError == 0) {
				closePanel();
			} else {
				textBuffer.setLength(0);
				if (purchaseError == 1) {
					textBuffer.append(lookupString("10").toLowerCase());
				} else {
					textBuffer.append(lookupString("9").toLowerCase());
				}
				TextWrapper.init();
				textLines = textRenderer.wrapText(textBuffer.toString(), menuPanelWidth - 36);
				redrawPanel();
				messageTimer = 920;
				screenState = 22;
			}
			resetAndRedraw();
		}
		// The left soft key closes any panel, and key 0 also closes the energy view it opened.
		if (leftSoftPressed || (zeroPressed && panelMode == 5)) {
			closePanel();
			resetAndRedraw();
		}
	}


	private static void drawPanelBackground(Graphics g) {
		// panel background and outer border
		g.setColor(4877712);
		// Drawn into panelImage, so coordinates are relative to the panel's top-left.
		g.fillRect(0, 0, menuPanelWidth + 1, menuPanelHeight + 1);
		g.setColor(0);
		g.drawLine(1, 0, menuPanelWidth - 1, 0);
		g.drawLine(0, 1, 0, menuPanelHeight - 1);
		g.drawLine(menuPanelWidth, 1, menuPanelWidth, menuPanelHeight - 1);
		g.drawLine(1, menuPanelHeight, menuPanelWidth - 1, menuPanelHeight);

		// inner light lines
		g.setColor(11125211);
		g.drawLine(1, 2, menuPanelWidth - 2, 2);
		g.drawLine(1, 4, menuPanelWidth - 2, 4);
		g.drawLine(2, 1, 2, menuPanelHeight - 2);
		g.drawLine(4, 1, 4, menuPanelHeight - 2);
		g.drawLine(6, 1, 6, menuPanelHeight - 2);
		g.drawLine(menuPanelWidth - 2, 2, menuPanelWidth - 2, menuPanelHeight - 2);
		g.drawLine(2, menuPanelHeight - 2, menuPanelWidth - 2, menuPanelHeight - 2);

		// opening on the right edge where the icon panel joins
		if (panelMode == 1) {
			// In preview mode the right border opens where the strip attaches, with joints at the
			// four 13-pixel stat rows.
			g.setColor(4877712);
			g.fillRect(menuPanelWidth - 2, iconY + 1, 3, iconHeight - 1);
			int rowY = iconY + 4 + 4;
			g.drawImage(images[59], menuPanelWidth - 4, rowY + 3, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[59], menuPanelWidth - 4, 13 + rowY + 3, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[59], menuPanelWidth - 4, 26 + rowY + 3, Graphics.TOP | Graphics.LEFT);
			g.drawImage(images[59], menuPanelWidth - 4, 39 + rowY + 3, Graphics.TOP | Graphics.LEFT);
		}
	}

	private static void drawIconFrame(Graphics g) {
		g.setColor(4877712);
		g.fillRect(0, 0, iconWidth + 1, iconHeight + 1);
		g.setColor(0);
		g.drawLine(0, 0, iconWidth - 1, 0);
		g.drawLine(iconWidth, 1, iconWidth, iconHeight - 1);
		g.drawLine(0, iconHeight, iconWidth - 1, iconHeight);
	}

	/**
	 * Action tab above the panel's top edge near its right side: a label area and, when value is
	 * not empty, a number area. selected outlines the number area, which callers use to mark an
	 * unaffordable cost.
	 */
	private void drawActionButton(Graphics g, String label, String value, boolean selected) {
		textBuffer.setLength(0);
		textBuffer.append(value);
		int numW = textBuffer.length() * (charWidth + 1);
		int labelW = font.stringWidth(label);
		// Wider padding when a number is shown. A 30-pixel label with "100$" in 5-pixel glyphs
		// gives numW 24 and a 74-pixel tab.
		int btnW = labelW + numW + (numW > 0 ? 20 : 11);
		int btnH = lineHeight + 4;
		int bx = menuPanelX + menuPanelWidth - btnW - btnW / 5;
		int labelAreaW = labelW + 10;

		g.setColor(0);
		g.drawLine(bx + 1, menuPanelY - btnH, bx + btnW - 1, menuPanelY - btnH);
		g.drawLine(bx, menuPanelY - btnH + 1, bx, menuPanelY);
		g.drawLine(bx + btnW, menuPanelY - btnH + 1, bx + btnW, menuPanelY);

		g.setColor(4877712);
		g.fillRect(bx + 1, menuPanelY - btnH + 1, btnW - 1, btnH - 1);
		g.setColor(10815262);
		g.drawRect(bx + 2, menuPanelY - btnH + 2, labelAreaW - 3, btnH - 3);
		g.setColor(16713728);
		g.fillRect(bx + 3, menuPanelY - btnH + 3, labelAreaW - 4, btnH - 3);

		if (numW > 0) {
			g.setColor(1651286);
			g.drawRect(bx + labelAreaW + 1, menuPanelY - btnH + 2, btnW - labelAreaW - 3, btnH - 3);
			g.setColor(2574443);
			g.fillRect(bx + labelAreaW + 2, menuPanelY - btnH + 3, btnW - labelAreaW - 4, btnH - 3);
		}

		g.setColor(16777215);
		g.drawString(label, bx + (labelAreaW - labelW) / 2, menuPanelY - btnH + 3, Graphics.TOP | Graphics.LEFT);

		if (numW > 0) {
			drawNumber(textBuffer.toString(), bx + labelAreaW + (btnW - labelAreaW - numW) / 2, menuPanelY - btnH + 2 + (btnH - 2 - fontHeight) / 2, g);
		}
		if (selected && screenState == 21) {
			g.setColor(16711680);
			g.drawRect(bx + labelAreaW + 2, menuPanelY - btnH + 3, btnW - labelAreaW - 5, btnH - 4);
		}
	}

	private static void drawItemArrows(Graphics g, int x, int y, int w, int h) {
		// Left arrow when a previous choice exists, right arrow when a further one does; the tower
		// view always offers the sell side.
		if (panelMode == 0 && panelItem - 1 >= 0 || panelMode == 1 || panelMode == 3) {
			sprites[41].frame = 0;
			sprites[41].setPosition(x, y + (h - 9) / 2);
			sprites[41].paint(g);
		}
		if (panelMode == 0 && panelItem + 1 <= lastTowerType || panelMode == 4 || panelMode == 3 && towerLevel[selectedTower] + 1 < 3) {
			sprites[41].frame = 1;
			sprites[41].setPosition(x + w - 13, y + (h - 9) / 2);
			sprites[41].paint(g);
		}

		g.setClip(0, 0, 176, 208);
		g.setColor(1651286);
		g.drawLine(x + 13, y, x + w - 13 - 1, y);
		g.drawLine(x + 13, y + lineHeight + 2, x + w - 13 - 1, y + lineHeight + 2);
		g.setColor(2574443);
		g.fillRect(x + 13, y + 1, w - 26, lineHeight + 1);
	}

	/**
	 * Digits are right-aligned inside the box.
	 */
	private void drawNumberBox(Graphics g, int x, int y, int w, int h, String text, int frameColor) {
		g.setColor(1651286);
		g.fillRect(x + 1, y, w - 2, h - 1);
		g.setColor(frameColor);
		g.drawRect(x + 1, y, w - 2, h - 1);
		g.setColor(2574443);
		g.drawLine(x + 1, y + h, x + w - 1, y + h);

		g.setColor(16777215);

		textBuffer.setLength(0);
		textBuffer.append(text);
		int textW = textBuffer.length() * (charWidth + 1);
		drawNumber(textBuffer.toString(), x + w - textW - 1, y + 1, g);
	}

	private void drawItemStats(Graphics g, int x, int y, int w) {
		// Three level pips; frame 0 lights the pips up to itemLevel.
		sprites[43].frame = 0;
		sprites[43].setPosition(x + w - 21 - 1, y);
		sprites[43].paint(g);
		sprites[43].frame = itemLevel >= 1 ? 0 : 1;
		sprites[43].setPosition(x + w - 14, y);
		sprites[43].paint(g);
		sprites[43].frame = itemLevel >= 2 ? 0 : 1;
		sprites[43].setPosition(x + w - 7 + 1, y);
		sprites[43].paint(g);

		g.setClip(0, 0, 176, 208);

		g.setColor(0);
		g.drawLine(x, y + sprites[43].height / 2, x + w - 21 - 3, y + 2);

		int statsY = y + 4 + 1;
		// Producers use a different stat label image from combat towers.
		if (itemSpriteId == 4) {
			g.drawImage(images[45], x + w - labelWidth - 1, statsY, Graphics.TOP | Graphics.RIGHT);
		} else {
			g.drawImage(images[47], x + w - labelWidth - 1, statsY, Graphics.TOP | Graphics.RIGHT);
		}

		drawNumberBox(g, x + w - labelWidth, statsY + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(itemDamage).toString(), 0);
		drawNumberBox(g, x + w - labelWidth, statsY + 13 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(itemRange).toString(), 0);
		drawNumberBox(g, x + w - labelWidth, statsY + 26 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(itemSpeed).toString(), 0);
		// -1979 means no item is selected
		int type = selectedTower == -1979 ? panelItem : towerType[selectedTower];
		// The energy box turns red while building when the balance cannot cover a non-producer.
		drawNumberBox(g, x + w - labelWidth, statsY + 39 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(itemEnergy).toString(), energyBalance < itemEnergy && type != 0 && panelMode == 0 ? 16711680 : 0);

		int boxW = w - labelWidth - 1 - 33 - 2;
		int boxH = 55 + lineHeight + 2;
		g.setColor(2574443);
		g.fillRect(x + 1, statsY + 1, boxW - 1, boxH - 1);
		g.setColor(1651286);
		g.drawLine(x + 1, statsY, x + boxW - 1, statsY);
		g.drawLine(x, statsY + 1, x, statsY + boxH - 1);
		g.drawLine(x + boxW, statsY + 1, x + boxW, statsY + boxH - 1);
		g.drawLine(x + 1, statsY + boxH, x + boxW - 1, statsY + boxH);
		// Tiles a border around the tower picture box; -1979 fills the unused length or span
		// argument.
		drawTiledImage(g, 53, x + 1, statsY + 1, boxW - 1, -1979, true);
		drawTiledImage(g, 55, x + 1, statsY + 1, -1979, boxH - 1, false);
		drawTiledImage(g, 55, x + boxW - 1, statsY + 1, -1979, boxH - 1, false);
		drawTiledImage(g, 53, x + 1, statsY + boxH - 2, boxW - 1, -1979, true);

		// The preview shows the next level's picture in the main panel's picture box.
		sprites[itemSpriteId].frame = itemLevel + (panelMode == 1 ? 1 : 0);
		sprites[itemSpriteId].setPosition(x + (boxW - itemSpriteWidth) / 2, statsY + (boxH - itemSpriteHeight) / 2);
		sprites[itemSpriteId].paint(g);

		g.setClip(0, 0, 176, 208);

		int flagsX = x + boxW + 2 + 9;
		int flagsY = statsY + 52 + 3;
		int flagsW = w - (boxW + 1 + 9 + 1);
		int flagsH = lineHeight + 2;

		drawNumberBox(g, flagsX, flagsY, flagsW, flagsH, "", 0);

		// Two target icons: the first lit for category 1 or both, the second for category 2 or
		// both.
		if (itemTarget != 1 && itemTarget != 3) {
			sprites[57].frame = 0;
		} else {
			sprites[57].frame = 1;
		}
		sprites[57].setPosition(flagsX + (flagsW / 2 - 17) / 2, flagsY + (flagsH - 7) / 2);
		sprites[57].paint(g);

		if (itemTarget != 2 && itemTarget != 3) {
			sprites[57].frame = 2;
		} else {
			sprites[57].frame = 3;
		}
		sprites[57].setPosition(flagsX + flagsW / 2 + (flagsW / 2 - 17) / 2, flagsY + (flagsH - 7) / 2);
		sprites[57].paint(g);

		g.setClip(0, 0, menuPanelWidth, menuPanelHeight);
	}

	/**
	 * Pips are shifted by one level so the strip shows the next level.
	 */
	private void drawIconStats(Graphics g) {
		sprites[43].frame = 0;
		sprites[43].setPosition(1, 3);
		sprites[43].paint(g);
		sprites[43].frame = itemLevel >= 0 ? 0 : 1;
		sprites[43].setPosition(9, 3);
		sprites[43].paint(g);
		sprites[43].frame = itemLevel >= 1 ? 0 : 1;
		sprites[43].setPosition(17, 3);
		sprites[43].paint(g);

		g.setClip(0, 0, iconWidth, iconHeight);

		drawNumberBox(g, 0, 8 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(nextDamage).toString(), 0);
		drawNumberBox(g, 0, 21 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(nextRange).toString(), 0);
		drawNumberBox(g, 0, 34 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(nextSpeed).toString(), 0);
		int type = selectedTower == -1979 ? panelItem : towerType[selectedTower];
		// Red when the balance cannot cover the energy increase of the upgrade.
		drawNumberBox(g, 0, 47 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(nextEnergy).toString(),
				energyBalance < nextEnergy - itemEnergy && type != 0 ? 16711680 : 0);
	}

	private void drawShopItems(Graphics g, int x, int y, int w) {
		int offsetY = 0;

		if (!energyFull) {
			if (panelItem == 0) {
				g.setColor(1651286);
				g.drawRect(x - 2, y - 2, w + 3, fontHeight + 5);
				g.setColor(2574443);
				g.fillRect(x - 1, y - 1, w + 2, fontHeight + 4);
			}
			// The health row moves 15 pixels down only when the energy row is shown.
			offsetY = 15;

			g.drawImage(images[58], x, y, Graphics.TOP | Graphics.LEFT);
			drawNumberBox(g, x + 33 + 2, y, labelWidth, fontHeight + 2, new StringBuffer().append(energyPrice).append("$").toString(), 0);
			drawNumberBox(g, x + 33 + 2 + labelWidth + 4, y, labelWidth, fontHeight + 2, new StringBuffer().append(energyBought).append("x").toString(), 0);

			sprites[54].frame = 0;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y);
			sprites[54].paint(g);

			sprites[54].frame = 1;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y);
			sprites[54].paint(g);

			g.setClip(0, 0, 176, 208);
		}

		if (!healthFull) {
			if (panelItem == 1) {
				g.setColor(1651286);
				g.drawRect(x - 2, y + offsetY - 2, w + 3, fontHeight + 5);
				g.setColor(2574443);
				g.fillRect(x - 1, y + offsetY - 1, w + 2, fontHeight + 4);
			}
			g.drawImage(images[56], x, y + offsetY, Graphics.TOP | Graphics.LEFT);
			drawNumberBox(g, x + 33 + 2, y + offsetY, labelWidth, fontHeight + 2, new StringBuffer().append(healthPrice).append("$").toString(), 0);
			drawNumberBox(g, x + 33 + 2 + labelWidth + 4, y + offsetY, labelWidth, fontHeight + 2, new StringBuffer().append(healthBought).append("x").toString(), 0);

			sprites[54].frame = 0;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y + offsetY);
			sprites[54].paint(g);

			sprites[54].frame = 1;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y + offsetY);
			sprites[54].paint(g);

			g.setClip(0, 0, 176, 208);
		}
	}

	private void drawEnergyStats(Graphics g, int x, int y, int w) {
		g.drawImage(images[58], x, y, Graphics.TOP | Graphics.LEFT);

		drawNumberBox(g, x + w - labelWidth - 2, y, labelWidth, fontHeight + 2, new StringBuffer().append(energy).toString(), 0);

		// 16 cells, wide or narrow according to cellPattern
		int cellX = x;
		// Cell i is lit when energy / 5 >= i; energy 12 lights cells 0 to 2.
		for (int i = 0; i < 16; i++) {
			if (cellPattern[i] == 1) {
				sprites[52].frame = energy / 5 >= i ? 0 : 1;
				sprites[52].setPosition(cellX, y + 9 + 4);
				sprites[52].paint(g);
				cellX += 7;
			} else {
				sprites[50].frame = energy / 5 >= i ? 0 : 1;
				sprites[50].setPosition(cellX, y + 9 + 4);
				sprites[50].paint(g);
				cellX += 4;
			}
		}

		g.setClip(0, 0, 176, 208);

		int lineY = y + 9 + 4 + 8;
		g.setColor(0);
		g.drawLine(x, lineY, x + w, lineY);

		g.drawImage(images[48], x, lineY + 4, Graphics.TOP | Graphics.LEFT);

		// Produced, consumed and net energy, matching sumTowerEnergy and netBalance.
		drawNumberBox(g, x + w - labelWidth - 2, lineY + 4 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(sumTowerEnergy(true)).toString(), 0);
		drawNumberBox(g, x + w - labelWidth - 2, lineY + 4 + 13 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(sumTowerEnergy(false)).toString(), 0);
		drawNumberBox(g, x + w - labelWidth - 2, lineY + 4 + 26 + (13 - fontHeight - 2) / 2 + 4, labelWidth, fontHeight + 2,
				new StringBuffer().append(energyBalance).toString(), 0);
		g.setColor(0);
		g.drawLine(x + 36, lineY + 4 + 26 + (13 - fontHeight - 2) / 2, x + w, lineY + 4 + 26 + (13 - fontHeight - 2) / 2);
	}

	private void redrawPanel() {
		// Rebuilds the offscreen panel for the current mode; callers call it after any change to
		// what the panel shows.
		Graphics g = panelImage.getGraphics();
		g.setFont(font);

		switch (panelMode) {
		case 0:
		case 1:
		case 3:
		case 4:
			drawPanelBackground(g);
			drawItemArrows(g, 12, 9, menuPanelWidth - 18, lineHeight + 4);
			if (purchaseError != 0) {
				g.setColor(16711680);
				// An error message replaces the stats until the next key or the message timeout.
				textRenderer.drawText(textLines, 0, 21, (menuPanelHeight - lineHeight) / 2, menuPanelWidth - 36, menuPanelHeight / 2, g, 1, 0);
				return;
			}
			drawItemStats(g, 12, 9 + lineHeight + 4, menuPanelWidth - 18);
			return;
		case 2:
			drawPanelBackground(g);
			drawShopItems(g, 12, 13, menuPanelWidth - 18);
			return;
		case 5:
			drawPanelBackground(g);
			drawEnergyStats(g, 12, 9, menuPanelWidth - 18);
			break;
		default:
			break;
		}
	}

	private void drawTowerPanel(Graphics g) {
		switch (panelMode) {
		case 0:
			// Tower cost; the outline marks it as unaffordable.
			drawActionButton(g, lookupString("22"), new StringBuffer().append(itemCost).append("$").toString(), itemCost > money);
			break;
		case 1:
			// An upgrade shows only the cost difference, which upgradeTower charges.
			drawActionButton(g, lookupString("21"), new StringBuffer().append(nextCost - itemCost).append("$").toString(), nextCost - itemCost > money);
			break;
		case 3:
			drawActionButton(g, lookupString("18"), "", false);
			break;
		case 4:
			// Selling shows the same three-quarter refund that sellTower pays.
			drawActionButton(g, lookupString("19"), new StringBuffer().append(itemCost / 4 * 3).append("$").toString(), false);
			break;
		default:
			break;
		}
		g.drawImage(panelImage, menuPanelX, menuPanelY, Graphics.TOP | Graphics.LEFT);
		int titleW = font.stringWidth(itemName);
		g.setColor(16777215);
		// The title is drawn live over the panel image because it is not part of panelImage.
		g.drawString(itemName, menuPanelX + 12 + (menuPanelWidth - 18 - titleW) / 2, menuPanelY + 9 + 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[37], menuPanelX, menuPanelY + menuPanelHeight - 5, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[39], menuPanelX - 1, menuPanelY - 1, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawIconView(Graphics g) {
		g.drawImage(iconImage, iconX, menuPanelY + iconY, Graphics.TOP | Graphics.LEFT);
	}

	private void drawShopPanel(Graphics g) {
		// Shows purchases picked out of those allowed, for example "2/3".
		drawActionButton(g, lookupString("20"), new StringBuffer().append(energyBought + healthBought).append("/").append(bonusesLeft).toString(), false);
		g.drawImage(panelImage, menuPanelX, menuPanelY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[37], menuPanelX, menuPanelY + menuPanelHeight - 5, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[39], menuPanelX - 1, menuPanelY - 1, Graphics.TOP | Graphics.LEFT);
	}

	private static void drawEnergyPanel(Graphics g) {
		g.drawImage(panelImage, menuPanelX, menuPanelY, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[37], menuPanelX, menuPanelY + menuPanelHeight - 5, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[39], menuPanelX - 1, menuPanelY - 1, Graphics.TOP | Graphics.LEFT);
	}

	private void drawGamePanel(Graphics g) {
		g.setClip(0, hudHeight, 176, 208 - hudHeight);
		switch (panelMode) {
		case 0:
		case 3:
		case 4:
			drawTowerPanel(g);
			break;
		case 1:
			drawIconView(g);
			drawTowerPanel(g);
			break;
		case 2:
			drawShopPanel(g);
			break;
		case 5:
			drawEnergyPanel(g);
			break;
		default:
			break;
		}
		g.setClip(0, hudHeight, 176, 208 - 2 * hudHeight);
	}

	private static void initDialogLayout() {
		// Fixed dialog box. With lineHeight 14: text width 117, text height 93 rounded down to 90
		// (six lines of 15), top margin 13.
		dialogWidth = 157;
		dialogHeight = 117;
		portraitWidth = 42;
		portraitHeight = 117;
		textLeft = 36;
		textWidth = dialogWidth - textLeft - 4;
		textHeight = dialogHeight - 24;
		// round down to whole lines
		textHeight = textHeight / (lineHeight + 1) * (lineHeight + 1);
		textTop = (dialogHeight - textHeight) / 2;
	}

	private void openDialog(boolean blocking) {
		// Wraps what the caller left in textBuffer and shows the dialog at once in state 24, which
		// stops the loop until a key closes it.
		dialogBlocking = blocking;
		textLines = null;
		System.gc();
		linesPerPage = textHeight / (lineHeight + 1);
		TextWrapper.init();
		textLines = textRenderer.wrapText(textBuffer.toString(), textWidth);
		// Pages are counted the same way as the instructions, rounding up.
		pageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
		pageIndex = 0;
		portraitX = 0;
		// The text box starts a third of the portrait width to the right, overlapping it.
		dialogX = portraitX + portraitWidth / 3;
		screenState = 24;
		dialogY = 208 - dialogHeight;
		portraitY = 208 - portraitHeight;
		dialogClosing = false;
		portraitLeaving = false;
	}

	private static void closeDialog() {
		// Moves straight to nextState; dialogClosing only matters to animateDialog.
		dialogClosing = true;
		screenState = nextState;
	}

	private void animateDialog() {
		// Runs only in state 25: the portrait slides in, then the box; when closing, the box
		// slides out, then the portrait, each 30 pixels per call.
		if (screenState != 25) {
			return;
		}
		// -1979 marks the dialog box as moved off screen
		if (dialogX == -1979) {
			if (portraitLeaving) {
				portraitX -= 30;
				if (portraitX <= -portraitWidth) {
					portraitX = -portraitWidth;
					screenState = nextState;
				}
				repaint();
				serviceRepaints();
				return;
			}
			portraitX += 30;
			if (portraitX >= 0) {
				portraitX = 0;
				dialogX = -dialogWidth;
			}
			repaint();
			serviceRepaints();
			return;
		}
		if (dialogClosing) {
			dialogX -= 30;
			if (dialogX <= -dialogWidth) {
				dialogX = -1979;
				portraitLeaving = true;
			}
			repaint();
			serviceRepaints();
			return;
		}
		dialogX += 30;
		if (dialogX >= portraitX + portraitWidth / 3) {
			dialogX = portraitX + portraitWidth / 3;
			screenState = 24;
		}
		repaint();
		serviceRepaints();
	}

	private void handleDialogKey(int key) {
		if (screenState != 24) {
			return;
		}
		// Up and down page through the text, clamped to the first and last page.
		updateKeyFlags(key);
		if (upPressed) {
			if (pageIndex > 0) {
				pageIndex--;
			}
			resetAndRedraw();
		}
		if (downPressed) {
			if (pageIndex < pageCount - 1) {
				pageIndex++;
			}
			resetAndRedraw();
		}
		if (confirmPressed) {
			// Confirm closes the dialog.
			closeDialog();
			resetAndRedraw();
		}
	}

	private static void drawPortrait(Graphics g) {
		g.drawImage(images[36], portraitX, portraitY, Graphics.TOP | Graphics.LEFT);
	}


	// -----------------------------------------------------------------------
	// DRAWING
	// -----------------------------------------------------------------------
	
	private static void drawDialogFrame(Graphics g) {
		g.setColor(0x4A6D90);
		g.fillRect(dialogX, dialogY, dialogWidth, dialogHeight);
		g.setColor(0x000000);
		g.drawLine(dialogX + 1, dialogY, dialogX + dialogWidth - 1, dialogY); // Top border
		g.drawLine(dialogX, dialogY + 1, dialogX, dialogY + dialogHeight - 1); // Left border
		g.drawLine(dialogX + dialogWidth, dialogY + 1, dialogX + dialogWidth, dialogY + dialogHeight - 1); // Right border
		g.drawLine(dialogX + 1, dialogY + dialogHeight, dialogX + dialogWidth - 1, dialogY + dialogHeight); // Bottom border
		g.setColor(0xA9C1DB);
		g.drawLine(dialogX + 1, dialogY + 2, dialogX + dialogWidth - 2, dialogY + 2); // Top border inner
		g.drawLine(dialogX + 1, dialogY + 4, dialogX + dialogWidth - 2, dialogY + 4); // Top border inner
		g.drawLine(dialogX + 2, dialogY + 1, dialogX + 2, dialogY + dialogHeight - 2); // Left border inner
		g.drawLine(dialogX + 4, dialogY + 1, dialogX + 4, dialogY + dialogHeight - 2); // Left border inner
		g.drawLine(dialogX + 6, dialogY + 1, dialogX + 6, dialogY + dialogHeight - 2); // Left border inner
		g.drawLine(dialogX + dialogWidth - 2, dialogY + 2, dialogX + dialogWidth - 2, dialogY + dialogHeight - 2); // Right border inner
		g.drawLine(dialogX + 2, dialogY + dialogHeight - 2, dialogX + dialogWidth - 2, dialogY + dialogHeight - 2); // Bottom border inner
		g.drawImage(images[39], dialogX - 1, dialogY - 1, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[38], dialogX + dialogWidth + 2, dialogY - 1, Graphics.TOP | Graphics.RIGHT);
	}

	private void drawDialogText(Graphics g) {	
		
		// Arrows at the top and bottom show that earlier or later pages exist.
		if (pageIndex > 0) {
			sprites[51].frame = 1;
			sprites[51].setPosition(dialogX + dialogWidth / 2, dialogY + 6);
			sprites[51].paint(g);
		}
		if (pageIndex < pageCount - 1) {
			sprites[51].frame = 0;
			sprites[51].setPosition(dialogX + dialogWidth / 2, dialogY + dialogHeight - 4 - 6);
			sprites[51].paint(g);
		}
		
		g.setClip(0, 0, 176, 208);
		int i = pageIndex * linesPerPage;
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		// Blocking dialogs start a third of the way down, using the renderer's alternate flags.
		if (dialogBlocking) {
			textRenderer.drawText(textLines, i, dialogX + textLeft, dialogY + dialogHeight / 3, textWidth, textHeight, g, 1, 1);
		} else {
			textRenderer.drawText(textLines, i, dialogX + textLeft, dialogY + textTop, textWidth, textHeight, g, 0, 1);
		}
	}

	private void drawDialog(Graphics g) {
		g.setClip(0, hudHeight, 176, 208 - hudHeight);
		if (dialogX != -1979) {
			drawDialogFrame(g);
			drawDialogText(g);
		}
		drawPortrait(g);
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}

	private static void resetCamera() {
		// Besides the cursor and view, this resets money to 200, health to 100 and energy to 0, so
		// each level starts with the same economy.
		cursorX = halfScreen;
		cursorY = halfScreen;
		viewX = 0;
		viewY = 0;
		money = 200;
		health = 100;
		energy = 0;
		energyBalance = 0;
		cursorFrame = 0;
		cursorFrameTimer = 120;
		cursorSize = sprites[60].width;
	}
	
	/**
	 * Clamps the cursor so its 40×40 block stays on the map, then centres the view on it within
	 * the map. On a 400-pixel-wide map the cursor stops at 360 and the view at 224.
	 */
	private static void moveCursor(int absoluteX, int absoluteY) {
		cursorX = absoluteX;
		cursorY = absoluteY;
		if (cursorX < 0) {
			cursorX = 0;
		}
		if (cursorX > mapPixelWidth - 40) {
			cursorX = mapPixelWidth - 40;
		}
		if (cursorY < 0) {
			cursorY = 0;
		}
		if (cursorY > mapPixelHeight - 40) {
			cursorY = mapPixelHeight - 40;
		}
		viewX = cursorX - halfScreen;
		viewY = cursorY - halfScreen;
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewX > mapPixelWidth - 176) {
			viewX = mapPixelWidth - 176;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		// The playfield between the two HUD bars is 28 pixels shorter than the screen.
		if (viewY > mapPixelHeight - 208 + hudHeight * 2) {
			viewY = mapPixelHeight - 208 + hudHeight * 2;
		}
	}

	private static void addScore(int value) {
		score += value;
	}
	
	private static void addMoney(int value) {
		money += value;
	}

	private static void loseHealth(int value) {
		health -= value;
		if (health < 0) {
			health = 0;
		}
	}
	
	private static boolean canPlaceTower(boolean checkObstacles) {
		// Blocked cells anywhere in the 2×2 block, or a taken cell in its top row, prevent
		// building.
		boolean hasRaster = hasTile(cursorX / 20, cursorY / 20, 2, 2, (byte) 1);
		boolean hasPath = hasTile(cursorX / 20, cursorY / 20, 2, 1, (byte) 2);
		// For the cursor picture, a taken cell that holds a tower still counts as valid, so the
		// cursor keeps its normal frames over towers that can be selected.
		if (checkObstacles) {		
			boolean hasBlock = (findTowerAt(cursorX, cursorY) != -1979);
			if ((hasRaster || (hasPath && !hasBlock))) {
				return false;
			}
			return true;
		}
		if (!hasRaster && !hasPath) {
			return true;
		}
		return false;
	}

	private void updateInput() {
		// The cursor frame changes every fourth tick.
		cursorFrameTimer -= 40;
		if (cursorFrameTimer < 0) {
			cursorFrameTimer = 120;
			if (cursorFrame == 2) {
				cursorFrame = -1;
			} else if (cursorFrame == -1) {
				cursorFrame = 0;
			} else {
				cursorFrame = (cursorFrame + 1) % 3;
			}
		}
		keyLeft = ((heldKeys & 4) != 0);
		keyRight = ((heldKeys & 0x20) != 0);
		keyUp = ((heldKeys & 2) != 0);
		keyDown = ((heldKeys & 0x40) != 0);
		keyFire = ((heldKeys & 0x100) != 0);
		if (keyRepeatTimer > 0) {
			keyRepeatTimer--;
		}
		// Direction moves happen when a held key first registers and then every 5 ticks, about
		// every 200 ms.
		if (keyRepeatTimer <= 0 && keyHeld) {
			keyRepeatTimer = 5;
		}
		if (!(keyHeld)) {
			keyRepeatTimer = 0;
		}
		if (keyLeft && keyRepeatTimer == 5) {
			moveCursor(cursorX - 20, cursorY);
			// Each move also selects the tower under the cursor, or clears the selection.
			selectTower(findTowerAt(cursorX, cursorY));
		}
		if (keyRight && keyRepeatTimer == 5) {
			moveCursor(cursorX + 20, cursorY);
			selectTower(findTowerAt(cursorX, cursorY));
		}
		if (keyUp && keyRepeatTimer == 5) {
			moveCursor(cursorX, cursorY - 20);
			selectTower(findTowerAt(cursorX, cursorY));
		}
		if (keyDown && keyRepeatTimer == 5) {
			moveCursor(cursorX, cursorY + 20);
			selectTower(findTowerAt(cursorX, cursorY));
		}
		if (keyFire) {
			// Clears the bits so one press opens one panel: the selected tower's view, otherwise
			// the build list if building is allowed here.
			heldKeys = 0;
			if (selectedTower != -1979) {
				openPanel(3);
			} else if (canPlaceTower(false)) {
				openPanel(0);
			}
		}
		if (zeroPressed) {
			heldKeys = 0;		
			// Key 0 opens the energy overview.
			openPanel(5);
			resetAndRedraw();
		}
	}

	private void drawHud(Graphics g) {
		// The bottom-left indicator shows frame 0 in play and frame 1 with a panel or dialog.
		if (screenState != 18 && screenState != 19 && screenState != 4) {
			g.setClip(0, hudHeight, 176, 208);
			g.drawImage(images[33], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
			sprites[35].frame = ((screenState == 6) ? 0 : 1);
			sprites[35].setPosition(5, 197);
			sprites[35].paint(g);
			g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
		}
		if (screenState == 6) {
			// Frame 3 marks a cell where nothing can be built.
			sprites[60].frame = canPlaceTower(true) ? Math.abs(cursorFrame) : 3;
			sprites[60].setPosition(cursorX - viewX + (40 - cursorSize) / 2, 
					hudHeight + cursorY - viewY + (40 - cursorSize) / 2);
			sprites[60].paint(g);
		}
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}

	//	------------------------------------------------------------------------
	//							ENEMIES
	//	------------------------------------------------------------------------
	
	private static void resetEnemies() {
		// Frees every enemy slot and clears the spawn state before a wave is spawned.
		fillUnused(enemyX);
		fillUnused(enemyStunTimer);
		furthestWaypoint = 0;
		spawnTimer = 0;
		enemyAnimTick = 0;
	}
	
	private static byte enemyCategoryOf(byte type) {
		// Types 5 and 7 are category 2 and all others category 1; towers match this against
		// towerTarget.
		switch (type) {
			case 5:
			case 7:
				return 2;
			case 8:
			case 2:
			case 3:
			case 4:
			case 6:
			case 1:
			default:
				return 1;
		}
	}
	
	private static int enemyMaxHealth(byte type) {
		switch (type) {
			case 8:
				return 1600;
			case 2:
				return 50;
			case 4:
				return 250;
			case 3:
				return 100;
			case 6:
				return 550;
			case 5:
				return 275;
			case 7:
				return 600;
			case 1:
				return 15;
			default:
				return 0;
		}
	}
	
	private static int enemyReward(byte type) {
		switch (type) {
			case 8:
				return 160;
			case 2:
				return 22;
			case 4:
				return 52;
			case 3:
				return 38;
			case 6:
				return 125;
			case 5:
				return 62;
			case 7:
				return 130;
			case 1:
				return 5;
			default:
				return 0;
		}
	}
	
	// Assign sprites to enemies based on type
	private static void assignEnemySprite(int i) {
		// Shares one Sprite per enemy type between all enemies of that type.
		switch (enemyType[i]) {
			case 1:
				enemySprites[i] = sprites[11];
				return;
			case 2:
				enemySprites[i] = sprites[13];
				return;
			case 3:
				enemySprites[i] = sprites[15];
				return;
			case 4:
				enemySprites[i] = sprites[17];
				return;
			case 5:
				enemySprites[i] = sprites[19];
				return;
			case 6:
				enemySprites[i] = sprites[21];
				return;
			case 7:
				enemySprites[i] = sprites[23];
				return;
			case 8:
				enemySprites[i] = sprites[25];
				return;
			default:
				return;
		}
	}
	
	// Calculate the direction of the enemy according to its target
	// (1 = left, 2 = right, 3 = up, 4 = down)
	private static void updateEnemyDirection(int i) {
		// Advances to the next waypoint and turns toward it along the axis with the larger
		// distance. When no waypoint follows, the direction stays and the enemy walks off the map.
		enemyWaypoint[i]++;
		if (furthestWaypoint < enemyWaypoint[i]) {
			furthestWaypoint = enemyWaypoint[i];
		}
		if (waypointX[enemyWaypoint[i]] == -1979) {
			return;
		}
		int offsetY = 0;
		// Types above 3 aim their vertical test half their height lower.
		if (enemyType[i] > 3) {
			offsetY = enemyH[i] / 2;
		}
		// Example: centre (50, 100) toward (120, 110): 70 across beats 10 down, and x is left of
		// the target, so the direction is 2.
		if (Math.abs((enemyX[i] + enemyW[i] / 2) - waypointX[enemyWaypoint[i]]) 
				> Math.abs((enemyY[i] + enemyH[i] / 2) - waypointY[enemyWaypoint[i]] - offsetY)) {
			if (enemyX[i] > waypointX[enemyWaypoint[i]]) {
				enemyDirection[i] = 1;
			} else {
				enemyDirection[i] = 2;
			}
		} else {
			if (enemyY[i] < waypointY[enemyWaypoint[i]]) {
				enemyDirection[i] = 4;
			} else {
				enemyDirection[i] = 3;
			}
		}
	}
	
	// Load the size of the enemy based on its sprite
	private static void loadEnemySize(int i) {
		enemyW[i] = enemySprites[i].width;
		enemyH[i] = enemySprites[i].height;
	}

	private static void spawnEnemy(byte type, byte category, byte starting) {
		// Spawns at the start waypoint, picks a direction toward the next waypoint, then moves
		// back just outside the map on the side it comes from.
		int i;
		if ((i = findFreeIndex(enemyX)) == -1) {
			return;
		}
		enemyType[i] = type;
		// The category argument only sets the spawn delay: category 1 gives 11 to 29 ticks and 2
		// gives 21 to 59. The enemy's targeting category comes from its type below.
		enemyDelay[i] = (byte)(20 * category + nextRandom(20) / (category == 1 ? 2 : 1));
		// 10 tenths is one pixel per tick.
		enemySpeed[i] = 10;
		enemyWaypoint[i] = starting;
		assignEnemySprite(i);
		loadEnemySize(i);
		enemyX[i] = waypointX[starting] - enemyW[i] / 2;
		enemyY[i] = waypointY[starting] - enemyH[i] / 2;
		updateEnemyDirection(i);
		enemyOffsetX[i] = (byte)nextRandom(5);
		enemyOffsetY[i] = (byte)nextRandom(5);
		// Start just outside the map, on the side the enemy comes from
		switch (enemyDirection[i]) {
			case 1:
				enemyX[i] = mapColsTiles * 20;
				break;
			case 2:
				enemyX[i] = -enemyW[i];
				break;
			case 3:
				enemyY[i] = mapHeight * 20;
				break;
			case 4:
				enemyY[i] = -enemyH[i];
				break;
			default:
				break;
		}
		enemyX10[i] = enemyX[i] * 10;
		enemyY10[i] = enemyY[i] * 10;
		enemyCategory[i] = enemyCategoryOf(type);
		enemyHealth[i] = enemyMaxHealth(type);
	}
	
	// Find an enemy of a specific category that is inside the given bounds
	private static int findEnemy(int x, int y, int width, int height, int category, int startIndex) {
		// Returns the first active enemy from startIndex whose centre lies strictly inside the
		// box, or -1. width and height are compared as the right and bottom edges, as the callers
		// pass them.
		for (int i = startIndex; i < 40; i++) {
			if (enemyDelay[i] == 0) {
				if (enemyX[i] + enemyW[i] / 2 > x && enemyY[i] + enemyH[i] / 2 > y) {
					if (enemyX[i] + enemyW[i] / 2 < width && enemyY[i] + enemyH[i] / 2 < height) {
						if (enemyCategory[i] == category || category == 3) {
							return i;
						}
					}
				}
			}
		}
		return -1;
	}
	
	// Apply damage to an enemy, if his life is below zero make him die
	private void damageEnemy(int index, int category, int score) {
		// The target may already be dead when a shot lands, so freed slots are skipped.
		if (enemyX[index] != -1979) {
			enemyHealth[index] -= score;
			if (enemyHealth[index] <= 0) {
				// Score is type × waypoints still ahead × (level + 1); type 3 at waypoint 4 of 10
				// on level 1 gives 3 × 6 × 2 = 36.
				addScore(enemyType[index] 
						* (countUsed(waypointX) - enemyWaypoint[index]) 
						* (level + 1));
				addMoney(enemyReward(enemyType[index]));
				// Type 1 dies without an explosion.
				if (enemyType[index] != 1) {
					addAnimation(1, enemyX[index] + enemyW[index] / 2 - 10, 
							enemyY[index] + enemyH[index] / 2 - 8, 0, 4);
				}
				enemyX[index] = -1979;
				return;
			}
			switch (category) {
				// Shots from type 5 towers stun for 20 ticks per point of damage.
				case 5:
					enemyStunTimer[index] = 20 * score;
					return;
				default:
					return;
			}
		}
	}
	
	// Main enemy movement and pathfinding, animation
	private static void moveEnemies() {
		// Runs only in play; each tick releases at most one waiting enemy and moves the active
		// ones.
		if (screenState != 6) {
			return;
		}
		spawnTimer += 10;
		enemyAnimTick = (enemyAnimTick + 1) % 6;
		boolean releaseLock = true;
		for (int i = 0; i < 40; i++) {
			if (enemyX[i] != -1979) {
				if (enemyDelay[i] == 0) {
					if (enemyStunTimer[i] > 0) {
						enemyStunTimer[i]--;
						// A stunned enemy skips every third tick, moving at two-thirds speed.
						if (enemyStunTimer[i] % 3 == 0) {
							continue;
						}
					}
					switch (enemyDirection[i]) {
						case 1:
							enemyX10[i] -= enemySpeed[i];
							break;
						case 2:
							enemyX10[i] += enemySpeed[i];
							break;
						case 3:
							enemyY10[i] -= enemySpeed[i];
							break;
						case 4:
							enemyY10[i] += enemySpeed[i];
							break;
						default:
							break;
					}
					enemyX[i] = enemyX10[i] / 10;
					enemyY[i] = enemyY10[i] / 10;
					// A waypoint counts as reached only when it equals the centre exactly, which
					// one-pixel steps guarantee.
					if (waypointX[enemyWaypoint[i]] > enemyX[i] + enemyW[i] / 2 - 1) {
						if (waypointX[enemyWaypoint[i]] < enemyX[i] + enemyW[i] / 2 + 1) {
							if (waypointY[enemyWaypoint[i]] > enemyY[i] + enemyH[i] / 2 - 1) {
								if (waypointY[enemyWaypoint[i]] < enemyY[i] + enemyH[i] / 2 + 1) {
									updateEnemyDirection(i);
								}
							}
						}
					}
					// Leaving the map costs health equal to the enemy type and frees the slot.
					if (enemyX[i] < -enemyW[i] || enemyY[i] < -enemyH[i] 
							|| enemyX[i] > mapColsTiles * 20 || enemyY[i] > mapHeight * 20) {
						loseHealth(enemyType[i]);
						enemyX[i] = -1979;
					}
				} else if (releaseLock) {
					releaseLock = false;
					if (enemyDelay[i] < spawnTimer / 10) {
						enemyDelay[i] = 0;
						spawnTimer = 0;
					}
				}
			}
		}
	}
	
	// Draw the healthbars of the enemies
	private static void drawHealthBars(Graphics g) {
		for (int i = 0; i < 40; i++) {
			// Bars are 15 + type pixels wide, 8 pixels above the enemy.
			if (enemyX[i] != -1979 && enemyDelay[i] == 0 
					&& inView(enemyX[i] + enemyOffsetX[i] - 1, 
					enemyY[i] + enemyOffsetY[i] - 8 - 1, 15 + enemyType[i] + 1, 3)) {
				g.setColor(0xFFFFFF);
				g.drawRect(enemyX[i] + enemyOffsetX[i] - viewX - 1, 
						enemyY[i] + enemyOffsetY[i] - viewY + hudHeight - 8 - 1, 
						15 + enemyType[i] + 1, 3);
				g.setColor(0x00FF00);
				// Health fraction in 8.8 fixed point times the bar width; type 3 with 50 of 100
				// health fills (128 × 4608) >> 16 = 9 pixels.
				g.fillRect(enemyX[i] + enemyOffsetX[i] - viewX, 
						enemyY[i] + enemyOffsetY[i] - viewY + hudHeight - 8, 
						(enemyHealth[i] << 8 << 8) / (enemyMaxHealth(enemyType[i]) << 8) * 
						(15 + enemyType[i] << 8) >> 8 >> 8, 2);
			}
		}
	}
	
	// Main enemy drawing routine
	private static void drawEnemies(Graphics g) {
		// Per-enemy frame choice: type 1 alternates two frames, type 8 has direction plus a
		// two-step animation, and the others use direction frames with a flame sprite for types 5
		// and 7.
		int flameFrame = 0;
		int flameX = 0;
		int flameY = 0;
		int xW = 0;
		int xE = 0;
		int yS = 0;
		int yN = 0;
		int flameWidth = 0;
		int flameHeight = 0;
		for (int i = 0; i < 40; i++) {
			if (enemyX[i] != -1979) {
				if (enemyDelay[i] == 0) {
					if (enemyType[i] == 1) {
						enemySprites[i].frame = (enemyAnimTick / 3);
					} else if (enemyType[i] == 8) {
						switch (enemyDirection[i]) {
							case 1:
								// Type 8 rows: frame = direction column + 4 × animation step.
								enemySprites[i].frame = 0 + (4 * (enemyAnimTick / 3));
								break;
							case 2:
								enemySprites[i].frame = 2 + (4 * (enemyAnimTick / 3));
								break;
							case 3:
								enemySprites[i].frame = 3 + (4 * (enemyAnimTick / 3));
								break;
							case 4:
								enemySprites[i].frame = 1 + (4 * (enemyAnimTick / 3));
								break;
							default:
								break;
						}
					} else {
						if (enemyType[i] == 5) {
							// Flame offsets per type relative to the body; only types 5 and 7 draw
							// a flame.
							xW = 0;
							xE = 2;
							yS = 4;
							yN = 3;
							flameWidth = 5;
							flameHeight = 5;
						} else if (enemyType[i] == 7) {
							xW = 3;
							xE = 4;
							yS = 6;
							yN = 1;
							flameWidth = 15;
							flameHeight = 11;
						}
						switch (enemyDirection[i]) {
							case 1:
								// Direction frames are 0 left, 1 down, 2 right, 3 up; the flame
								// sheet uses two frames per direction.
								flameFrame = enemyAnimTick / 3 % 2;
								flameX = enemyW[i] - xW;
								flameY = (enemyH[i] - flameHeight) / 2 - ((enemyType[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 0;
								break;
							case 2:
								flameFrame = 4 + enemyAnimTick / 3 % 2;
								flameX = -flameWidth + xE;
								flameY = (enemyH[i] - flameHeight) / 2 - ((enemyType[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 2;
								break;
							case 3:
								flameFrame = 6 + enemyAnimTick / 3 % 2;
								flameX = (enemyW[i] - flameWidth) / 2 + ((enemyType[i] == 7) ? 1 : 0);
								flameY = enemyH[i] - yS + ((enemyType[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 3;
								break;
							case 4:
								flameFrame = 2 + enemyAnimTick / 3 % 2;
								flameX = (enemyW[i] - flameWidth) / 2 + ((enemyType[i] == 7) ? 1 : 0);
								flameY = -flameHeight + yN;
								enemySprites[i].frame = 1;
								break;
							default:
								break;
						}
					}
					if (inView(enemyX[i] + enemyOffsetX[i], enemyY[i] + enemyOffsetY[i], enemyW[i], enemyH[i])) {
						enemySprites[i].setPosition(enemyX[i] + enemyOffsetX[i] - viewX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight);
						enemySprites[i].paint(g);
					}
					if (enemyType[i] == 5 && inView(enemyX[i] + enemyOffsetX[i] + flameX, 
							enemyY[i] + enemyOffsetY[i] + flameY, 5, 5)) {
						sprites[18].frame = flameFrame;
						sprites[18].setPosition(enemyX[i] + enemyOffsetX[i] - viewX + flameX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight + flameY);
						sprites[18].paint(g);
					} else if (enemyType[i] == 7 && inView(enemyX[i] + enemyOffsetX[i] + flameX, 
							enemyY[i] + enemyOffsetY[i] + flameY, 15, 11)) {
						sprites[16].frame = flameFrame;
						sprites[16].setPosition(enemyX[i] + enemyOffsetX[i] - viewX + flameX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight + flameY);
						sprites[16].paint(g);
					}
				}
			}
		}
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}
	
	// Initialize the wave table
	private static void resetWaves() {
		// Clears the wave table before loadLevel fills it.
		fillUnused(waveSize);
		waveIndex = -1;
	}
	
	// Add a new wave to the table
	private static void setWave(int index, int size, byte type, byte category, byte number, byte starting) {
		// Stored by the index given in the file, so waves can arrive out of order.
		waveSize[index] = size;
		waveType[index] = type;
		waveCategory[index] = category;
		waveNumber[index] = number;
		waveStart[index] = starting;
	}
	
	// Spawn a new wave of enemies
	private static int nextWave() {
		// Spawns the next batch: wave after wave while waveNumber is nonzero. Each wave's first
		// enemy takes the previous wave's number as its delay category; the first of the batch
		// uses 0.
		resetEnemies();
		boolean first = false;
		byte carriedCategory = 0;
		do {
			waveIndex++;
			if (waveIndex == 0) {
				first = true;
			}
			// The end of the table or an unused entry ends the level with -1.
			if (waveIndex == 60 || waveSize[waveIndex] == -1979) {
				return -1;
			}
			for (int j = 0; j < waveSize[waveIndex]; j++) {
				byte category = waveCategory[waveIndex];
				if (j == 0) {
					category = carriedCategory;
				}
				if (j == waveSize[waveIndex] - 1) {
					carriedCategory = waveNumber[waveIndex];
				}
				spawnEnemy(waveType[waveIndex], category, waveStart[waveIndex]);
			}
		} while (waveNumber[waveIndex] != 0);
		// Returns 0 when the batch began with the first wave, so checkWaveProgress shows no
		// between-wave dialog then; otherwise the last wave index.
		if (first) {
			return 0;
		}
		return waveIndex;
	}
	
	private static void resetShots() {
		fillUnused(effectType);
	}


    private static void addEffect(int startX, int startY, int targetX, int targetY, int type, int score, int speed,
            int source, int target) {
        int slot;
        // Shots are dropped when all 30 slots are in use.
        if ((slot = findFreeIndex(effectType)) == -1) {
            return;
        }
        effectStartX[slot] = startX;
        effectStartY[slot] = startY;
        effectEndX[slot] = targetX;
        effectEndY[slot] = targetY;
        effectProgress[slot] = 0;
        effectX[slot] = startX;
        effectY[slot] = startY;
        effectType[slot] = type;
        effectSpeed[slot] = speed;
        effectDamage[slot] = score;
        effectOwner[slot] = source;
        effectTarget[slot] = target;
    }

    // Moves the effect the given number of steps along its line, in 8.8 fixed point.
    private static void updateEffectPosition(int index, int step) {
        // Recomputes the point step pixels along the line from the start, in 8.8 fixed point, and
        // snaps to the end once the step reaches the line length. Example: dx 30, dy 15, step 6
        // moves 256 and 128 per step, ending 6 and 3 pixels from the start.
        int dx = effectEndX[index] - effectStartX[index];
        int dy = effectEndY[index] - effectStartY[index];
        int steps;
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = Math.abs(dx);
        } else {
            steps = Math.abs(dy);
        }
        if (step >= steps) {
            effectX[index] = effectEndX[index];
            effectY[index] = effectEndY[index];
            return;
        }
        int stepX = (dx << 8 << 8) / (steps << 8);
        int stepY = (dy << 8 << 8) / (steps << 8);
        int posX = effectStartX[index] << 8;
        int posY = effectStartY[index] << 8;
        for (int n = 1; n <= step; n++) {
            posX += stepX;
            posY += stepY;
        }
        effectX[index] = posX >> 8;
        effectY[index] = posY >> 8;
    }

    private void updateEffects() {
        // Each tick a shot either lands and deals damage, or homes, leaves effects and moves by
        // its speed.
        for (int i = 0; i < 30; i++) {
            if (effectType[i] != -1979) {
                if (effectX[i] == effectEndX[i] && effectY[i] == effectEndY[i]) {
                    damageEnemy(effectTarget[i], effectType[i], effectDamage[i]);
                    // Type 5 blasts hit a box around the tower whose half-size is the shot vector;
                    // the search continues after each enemy found so none is hit twice.
                    if (effectType[i] == 5) {
                        // the blast also hits every further enemy in the area around its origin
                        int enemy = effectTarget[i];
                        while ((enemy = findEnemy(effectStartX[i] - (effectEndX[i] - effectStartX[i]),
                                effectStartY[i] - (effectEndY[i] - effectStartY[i]),
                                effectStartX[i] + (effectEndX[i] - effectStartX[i]),
                                effectStartY[i] + (effectEndY[i] - effectStartY[i]), 3, enemy + 1)) != -1) {
                            damageEnemy(enemy, effectType[i], effectDamage[i]);
                        }
                    }
                    effectType[i] = -1979;
                } else {
                    // Types 2, 3 and 4 follow the live target; types 2 and 3 also throw sparks
                    // back toward where they came from.
                    if ((effectType[i] == 2 || effectType[i] == 3 || effectType[i] == 4)
                            && enemyX[effectTarget[i]] != -1979) {
                        effectEndX[i] = enemyX[effectTarget[i]] + enemyW[effectTarget[i]] / 2;
                        effectEndY[i] = enemyY[effectTarget[i]] + enemyH[effectTarget[i]] / 2;
                        if (effectType[i] != 4) {
                            int sparkVX = nextRandomAbs(3) * 4
                                    * (effectStartX[i] - effectX[i] > 0 ? effectSpeed[i] : -effectSpeed[i]);
                            int sparkVY = nextRandomAbs(3) * 4
                                    * (effectStartY[i] - effectY[i] > 0 ? effectSpeed[i] : -effectSpeed[i]);
                            addParticle(effectX[i], effectY[i], sparkVX, sparkVY, sparkVX <= 0 ? -1 : 1,
                                    sparkVY <= 0 ? -1 : 1, 2 + nextRandomAbs(1), 16759127);
                        }
                    }
                    // A type 5 shot draws a ring growing from its origin, lasting 3 visible ticks.
                    if (effectType[i] == 5 && effectX[i] - effectStartX[i] > 10) {
                        addArc(effectStartX[i], effectStartY[i], effectX[i] - effectStartX[i],
                                effectY[i] - effectStartY[i], 0, 360, 65535, 3, true);
                    }
                    // A lightning bolt dies with its target.
                    if (effectType[i] == 4 && enemyX[effectTarget[i]] == -1979) {
                        effectType[i] = -1979;
                    }
                    effectProgress[i] += effectSpeed[i];
                    if (effectType[i] != 4) {
                        updateEffectPosition(i, effectProgress[i]);
                    }
                    // Lightning has no travel; it lands after its progress reaches 15.
                    if (effectType[i] == 4 && effectProgress[i] >= 15) {
                        effectX[i] = effectEndX[i];
                        effectY[i] = effectEndY[i];
                    }
                }
            }
        }
    }

    private static void drawEffects(Graphics graphics) {
        // Type 1 draws a muzzle flash at the tower instead of a projectile, picking the offset
        // from the shot's quadrant and the tower level.
        for (int i = 0; i < 30; i++) {
            switch (effectType[i]) {
                case 1:
                    {
                        int offsetX;
                        int offsetY;
                        if (effectX[i] > effectStartX[i]) {
                            if (effectY[i] > effectStartY[i]) {
                                offsetX = 21;
                                offsetY = 15;
                            } else if (towerLevel[effectOwner[i]] == 2) {
                                offsetX = 23;
                                offsetY = 4;
                            } else {
                                offsetX = 26;
                                offsetY = 7;
                            }
                        } else if (effectY[i] > effectStartY[i]) {
                            offsetX = 9;
                            offsetY = 15;
                        } else if (towerLevel[effectOwner[i]] == 2) {
                            offsetX = 2;
                            offsetY = 5;
                        } else {
                            offsetX = 5;
                            offsetY = 5;
                        }
                        if (inView(towerX[effectOwner[i]] + offsetX, towerY[effectOwner[i]] + offsetY, 6, 7)) {
                            sprites[20].frame = effectProgress[i] / effectSpeed[i] % 3;
                            sprites[20].setPosition(towerX[effectOwner[i]] - viewX + offsetX,
                                    towerY[effectOwner[i]] - viewY + hudHeight + offsetY);
                            sprites[20].paint(graphics);
                        }
                        break;
                    }
                case 2:
                    if (inView(effectX[i] - 3, effectY[i] - 3, 7, 7)) {
                        // Bullet sprites use the firing tower's level as their frame.
                        sprites[1].frame = towerLevel[effectOwner[i]];
                        sprites[1].setPosition(effectX[i] - viewX - 3, effectY[i] - viewY + hudHeight - 3);
                        sprites[1].paint(graphics);
                    }
                    break;
                case 3:
                    if (inView(effectX[i] - 3, effectY[i] - 3, 7, 7)) {
                        sprites[9].frame = towerLevel[effectOwner[i]];
                        sprites[9].setPosition(effectX[i] - viewX - 3, effectY[i] - viewY + hudHeight - 3);
                        sprites[9].paint(graphics);
                    }
                    break;
                case 4:
                    // Draws one random line per tower level, so higher levels show denser
                    // lightning.
                    for (int n = 0; n <= towerLevel[effectOwner[i]]; n++) {
                        drawJaggedLine(graphics, 8, effectStartX[i] - viewX, effectStartY[i] - viewY + hudHeight,
                                effectEndX[i] - viewX, effectEndY[i] - viewY + hudHeight, 16759127,
                                16777215);
                    }
                    break;
                default:
                    break;
            }
        }
        graphics.setClip(0, hudHeight, 176, 208 - 2 * hudHeight);
    }

    private static void clearParticles() {
        fillUnused(particleX);
        clearObjects(particleImages);
        collectGarbage();
    }

    private static int addParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        // Takes the highest free slot; returns -1 when all are used.
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVX[i] = vx;
                particleVY[i] = vy;
                particleAccX[i] = ax;
                particleAccY[i] = ay;
                particleSize[i] = size;
                particleColor[i] = color;
                // nextRandomAbs(1) is always 0, so sparks live 3 ticks.
                particleLife[i] = 3 + nextRandomAbs(1);
                particleImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife[i]--;
                    // Velocities are tenths of a pixel; acceleration is added after moving.
                    particleX[i] += particleVX[i] / 10;
                    particleY[i] += particleVY[i] / 10;
                    particleVX[i] += particleAccX[i];
                    particleVY[i] += particleAccY[i];
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleImages[i] != null) {
                    graphics.drawImage(particleImages[i], particleX[i], particleY[i], Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    graphics.setColor(particleColor[i]);
                    graphics.fillRect(particleX[i] - viewX - particleSize[i] / 2,
                            particleY[i] - viewY + hudHeight - particleSize[i] / 2, particleSize[i],
                            particleSize[i]);
                }
            }
        }
    }

    private static void clearArcs() {
        fillUnused(arcX);
        collectGarbage();
    }

    private static int addArc(int x, int y, int radiusX, int radiusY, int startAngle, int angle, int color, int life,
            boolean visible) {
        // Takes the highest free slot. A life of -1979 never expires; owner and timers start
        // unset.
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] == -1979) {
                arcX[i] = x;
                arcY[i] = y;
                arcRadiusX[i] = radiusX;
                arcRadiusY[i] = radiusY;
                arcAngle[i] = startAngle;
                arcSweep[i] = angle;
                arcColor[i] = color;
                arcLifetime[i] = life;
                arcVisible[i] = visible;
                arcOwner[i] = -1979;
                arcPeriodTimer[i] = -1979;
                arcBlinkTimer[i] = -1979;
                return i;
            }
        }
        return -1;
    }

    private static void setArcTiming(int arc, int interval, int step) {
        // Sets the rotation period in ticks and the degrees per period.
        arcPeriod[arc] = interval;
        arcOffTime[arc] = arcPeriod[arc];
        arcAngleStep[arc] = step;
        arcPeriodTimer[arc] = arcPeriod[arc];
    }

    private static void updateArcs() {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979) {
                // Lifetime counts down only while the arc is visible.
                if (arcLifetime[i] != -1979) {
                    if (arcLifetime[i] <= 0) {
                        arcX[i] = -1979;
                        continue;
                    }
                    if (arcVisible[i]) {
                        arcLifetime[i]--;
                    }
                }
                // Blinking alternates visibility with separate on and off times.
                if (arcBlinkTimer[i] != -1979 && --arcBlinkTimer[i] <= 0) {
                    arcVisible[i] = !arcVisible[i];
                    arcBlinkTimer[i] = arcVisible[i] ? arcOnTime[i] : arcOffTime[i];
                }
                if (arcPeriodTimer[i] != -1979 && --arcPeriodTimer[i] <= 0) {
                    // a step of 0 picks a random start angle instead of rotating
                    arcAngle[i] = arcAngleStep[i] == 0 ? nextRandomAbs(360) : (arcAngle[i] + arcAngleStep[i]) % 360;
                    arcPeriodTimer[i] = arcPeriod[i];
                }
            }
        }
    }

    private static void drawArcs(Graphics graphics) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979 && arcVisible[i]) {
                graphics.setColor(arcColor[i]);
                // The arc is drawn in its ellipse's bounding box from the centre and radii.
                graphics.drawArc(arcX[i] - arcRadiusX[i] - viewX, arcY[i] - arcRadiusY[i] - viewY + hudHeight,
                        arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcAngle[i], arcSweep[i]);
            }
        }
    }

    private static void setArcOwner(int owner, int arc) {
        arcOwner[arc] = owner;
    }

    private static void removeArcsOwnedBy(int owner) {
        // Used by selectTower to drop the previous tower's range rings.
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcOwner[i] == owner) {
                arcX[i] = -1979;
            }
        }
    }

    public GameCanvas() {
        // Builds the menus from strings and reads settings and scores; the loop starts when the
        // canvas is shown and showNotify queues run().
        textRenderer = new TextWrapper();
        textRenderer.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        textRenderer.lineSpacing = lineHeight;
        menuIndex = 0;
        loadImages();
        mainMenuItems = new Vector();
        mainMenuItems.addElement(lookupString("38"));
        mainMenuItems.addElement(lookupString("37"));
        mainMenuItems.addElement(lookupString("40"));
        mainMenuItems.addElement(lookupString("41"));
        mainMenuItems.addElement(lookupString("42"));
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(lookupString("38"));
        pauseMenuItems.addElement(lookupString("43"));
        pauseMenuItems.addElement(lookupString("44"));
        loadSettings();
        resetScores();
        // Stored scores replace the defaults when present.
        loadScores();
        screenState = 1;
    }

    public final void showNotify() {
        // Draws at once and restarts the loop, which stops while the canvas is hidden.
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    public final void hideNotify() {
        // Hiding the canvas pauses play; other states freeze on their own.
        if (screenState == 6) {
            pauseGame();
        }
    }

    private void startNewGame() {
        // Sets play as the state after the press-a-key screen.
        resetGame();
        nextState = 6;
    }

    private void resetGame() {
        waveCount = 0;
        score = 0;
        noticePending = false;
        beginLoading();
    }

    private void beginLoading() {
        // Reloads the current level and shows the press-a-key screen over it.
        System.gc();
        resetLevel();
        screenState = 14;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private void openMainMenu() {
        // Continue is not selectable without a save, so the selection moves to new game.
        hasSave = hasSavedGame();
        if (menuIndex == 0 && !hasSave) {
            menuIndex = 1;
        }
        startTransition();
        nextState = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private void pauseGame() {
        menuIndex = 0;
        resumeState = screenState;
        // Pausing in the shop resumes the shop (8); pausing in any other panel resumes play.
        if ((resumeState == 21 || resumeState == 23) && panelMode == 2) {
            resumeState = 8;
        }
        if (resumeState == 21 || resumeState == 23) {
            resumeState = 6;
        }
        startTransition();
        nextState = 18;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private static void clearObjects(Object[] arr) {
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }

    // -1979 marks an unused slot in all tables.
    private static void fillUnused(int[] arr) {
        // Callers test only the array they fill here, so other parallel arrays keep old values in
        // free slots.
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            arr[i] = -1979;
        }
    }

    private static int countUsed(int[] arr) {
        int count = 0;
        // Counts used entries anywhere in the array; waypointX thus gives the waypoint count.
        for (int value : arr) {
            if (value != -1979) {
                count++;
            }
        }
        return count;
    }

    private static void swapArr(int[] arr, int first, int second) {
        int temp = arr[first];
        arr[first] = arr[second];
        arr[second] = temp;
    }

    // Moves all used entries to the front, keeping their order.
    private static void pack(int[] arr) {
        // Keeps towerDrawOrder contiguous after removals, as insertSorted needs.
        int used = 0;
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            if (arr[i] != -1979) {
                if (used != i) {
                    arr[used] = arr[i];
                    arr[i] = -1979;
                }
                used++;
            }
        }
    }

    private static int findFreeIndex(int[] arr) {
        // Lowest free slot, or -1 when full.
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            if (arr[i] == -1979) {
                return i;
            }
        }
        return -1;
    }

    private void resetLevelData() {
        clearParticles();
        clearArcs();
        // Waypoints are cleared first because the level file sets only the indices it lists.
        fillUnused(waypointX);
        loadLevel(level);
    }

    private void resetLevel() {
        // No wave message is pending for a fresh level.
        pendingWave = -1979;
        // The wave table is cleared before loadLevel refills it, and layouts last since they
        // depend on the font and glyph sizes.
        resetWaves();
        resetEnemies();
        resetLevelData();
        resetShots();
        resetTowers();
        resetCamera();
        clearAnimations();
        resetBonuses();
        initDialogLayout();
        initPanelLayout();
    }

    private static void startTransition() {
        // Starts the menu bar just off screen and slides it up in state 4 toward nextState.
        transitionOffset = -25;
        transitionClosing = false;
        screenState = 4;
    }

    private String loadLevelEndMessage() {
        // Each level's closing text; it is left in textBuffer for openDialog.
        String path = null;
        switch (level) {
            case 0:
                path = "/6.d";
                break;
            case 1:
                path = "/8.d";
                break;
            case 2:
                path = "/10.d";
                break;
            case 3:
                path = "/12.d";
                break;
            default:
                break;
        }
        if (path != null) {
            readResource(path);
        }
        return path;
    }

    private String loadWaveMessage(int wave) {
        // Story texts shown before particular wave indices of each level; other waves give null
        // and no dialog.
        String path = null;
        switch (level) {
            case 0:
                switch (wave) {
                    case 0:
                        path = "/1.d";
                        break;
                    case 20:
                        path = "/3.d";
                        break;
                    case 22:
                        path = "/4.d";
                        break;
                    case 36:
                        path = "/5.d";
                        break;
                    default:
                        break;
                }
                break;
            case 1:
                switch (wave) {
                    case 0:
                        path = "/7.d";
                        break;
                    case 24:
                        path = "/3.d";
                        break;
                    case 27:
                        path = "/4.d";
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                switch (wave) {
                    case 0:
                        path = "/9.d";
                        break;
                    case 19:
                        path = "/3.d";
                        break;
                    case 22:
                        path = "/4.d";
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (wave) {
                    case 0:
                        path = "/11.d";
                        break;
                    case 18:
                        path = "/3.d";
                        break;
                    case 20:
                        path = "/4.d";
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        if (path != null) {
            readResource(path);
        }
        return path;
    }

    private void checkWaveProgress() {
        // Zero health ends the game through a dialog that leads to state 16.
        if (health <= 0) {
            nextState = 16;
            readResource("13.d");
            openDialog(false);
            return;
        }
        // The next batch starts only when no enemy is left and no animation other than producer
        // puffs is running.
        if (countUsed(enemyX) == 0 && countPendingAnimations() == 0) {
            initPanelLayout();
            // Bonuses equal the waypoints the enemies never reached.
            bonusesLeft = countUsed(waypointX) - furthestWaypoint;
            int wave;
            if ((wave = nextWave()) == -1) {
                // After the last wave, levels below 3 continue to the next level (7); the last one
                // ends the game (15).
                nextState = level < 3 ? 7 : 15;
                loadLevelEndMessage();
                openDialog(false);
                return;
            }
            if (wave != 0) {
                initDialogLayout();
                boolean fromBuffer = false;
                // The first two batches of the first level have their own texts; later ones use
                // string "57" in a blocking dialog.
                if (level == 0 && waveCount == 0) {
                    readResource("2.d");
                } else if (level == 0 && waveCount == 1) {
                    readResource("14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupString("57").toLowerCase());
                    fromBuffer = true;
                }
                // Goes through the shop after the dialog when bonuses are left and something is
                // not yet full.
                if (bonusesLeft > 0 && (energy < 75 || health < 100)) {
                    nextState = 8;
                } else {
                    nextState = 6;
                }
                waveCount++;
                resumeState = nextState;
                pendingWave = wave;
                openDialog(fromBuffer);
                return;
            }
            // The first batch has no dialog; updateGame shows the level intro for wave 0 on the
            // next tick.
            pendingWave = wave;
        }
    }

    private void finishGame() {
        // Offers the high-score entry screen when the score qualifies, then returns to the menu
        // with Continue selected when a save exists.
        switch (screenState) {
            case 15:
            case 16:
                createScoreScreen();
                if (scoreScreen.isHighScore(score)) {
                    scoreScreen.setScore(score);
                    Display.getDisplay(MainMidlet.instance).setCurrent(scoreScreen);
                    scoreScreen.activate();
                    Thread.yield();
                } else {
                    scoreScreen = null;
                    collectGarbage();
                }
                openMainMenu();
                menuIndex = hasSave ? 0 : 1;
                break;
            default:
                break;
        }
    }

    private void updateGame() {
        // Play runs the subsystems in a fixed order each tick: messages, input, enemies, wave
        // progress, animations, shots, towers, particles, arcs.
        switch (screenState) {
            case 6:
                // A pending wave message opens a dialog and skips the rest of this tick.
                if (pendingWave != -1979) {
                    if (loadWaveMessage(pendingWave) != null) {
                        pendingWave = -1979;
                        nextState = 6;
                        openDialog(false);
                        return;
                    }
                    pendingWave = -1979;
                } else if (noticePending) {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupString("4"));
                    noticePending = false;
                    nextState = 6;
                    openDialog(true);
                }
                updateInput();
                moveEnemies();
                checkWaveProgress();
                updateAnimations();
                updateEffects();
                updateTowers();
                updateParticles();
                updateArcs();
                break;
            case 7:
                // Moving to a new level unlocks and saves it, then reloads with the wave count
                // reset; score carries over.
                level++;
                if (maxLevel < level) {
                    maxLevel = level;
                    saveSettings();
                }
                waveCount = 0;
                nextState = 6;
                beginLoading();
                return;
            case 8:
                // Prices depend on the unlocked tower types at the time the shop opens.
                updateShopPrices();
                openPanel(2);
                return;
            case 22:
            case 23:
                animatePanel();
                return;
            case 25:
                animateDialog();
                return;
            default:
                break;
        }
    }

    private void updateTransition() {
        // Opening raises the offset by 5 per tick until at least 10, closing lowers it until at
        // most -37; either one ends in nextState.
        if (!transitionClosing) {
            transitionOffset += 5;
            if (transitionOffset >= 10) {
                transitionClosing = true;
                screenState = nextState;
            }
        } else {
            transitionOffset -= 5;
            if (transitionOffset <= -37) {
                transitionClosing = false;
                screenState = nextState;
            }
        }
        // The high-score screen takes the display; state 0 keeps run() from acting until
        // returnToMenu.
        if (screenState == 11) {
            screenState = 0;
            createScoreScreen();
            Display.getDisplay(MainMidlet.instance).setCurrent(scoreScreen);
            scoreScreen.activate();
            Thread.yield();
        }
    }
}
