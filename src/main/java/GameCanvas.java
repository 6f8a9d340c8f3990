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
    public static Image backgroundImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer tempBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    // number of images in the batch being loaded
    public int cursorX = 0;
    
    /** Index of the image being loaded in the current batch */
    public int counter = 0;
    public static int charWidth; // glyph's width in font bitmap
    public static int fontHeight; // glyph's height in font bitmap
    
    /** <code>Hashtable</code> used to cache <code>String</code>s looked up in <code>/s.b</code> */
    public Hashtable resourceTable = new Hashtable();

    public static Font font = Font.getFont(0, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int lineHeight = font.getBaselinePosition() + 2;
    
    public static int screenState;
    public static int nextState;
    public static int level;
    public static int timeLimit = 3000;

    private static long lastFrameTime = 0;
    
    /** Game action of the last pressed key, 9999 when there is none. */
    public static int currentKeyAction = 9999;
    
    public static int highScore = 0;

    public static boolean dataLoaded = false;

    public static int frameCounter2 = 0;

    public static boolean leftSoftPressed;
    public static boolean rightSoftPressed;
    public static boolean confirmPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean zeroPressed;
    public int cursorX2 = 0;
    public int cursorY = 0;
    public int panelHeight = 170;
    
    public static RecordStore saveStore = null;
    
    public static RecordStore recordStore = null;

    public Vector items = new Vector();
    public Vector messages = new Vector();

    // Random numbers generator
    public static final Random random = new Random();

    public GameScreen audio = null;
    
    public int margin = 5;
    public int innerWidth = 176 - 2 * margin;
    
    public static int cameraX;
    
    public static int cameraY;
    
    public static byte[][] levelData = null;
    public byte[][] frameData;

    public static int[] animType = new int[50];
    public static int[] animX = new int[50];
    public static int[] animY = new int[50];
    public static int[] animStep = new int[50];
    public static int[] animLength = new int[50];
    public static int tick = 0;
    public static int bonusCount;
    public static int animFrame3;
    public static int deltaY;
    public static int comboCount;
    public static int cellSize;
    public static int[] towerX = new int[200];
    public static int[] towerY = new int[200];
    public static int[] towerWidth = new int[200];
    public static int[] towerHeight = new int[200];
    public static int[] towerFacing = new int[200];
    public static int[] towerType = new int[200];
    public static int[] towerLevel = new int[200];
    public static int[] towerRange = new int[200];
    public static int[] towerDamage = new int[200];
    public static int[] towerReload = new int[200];
    public static int[] towerTimer = new int[200];
    public static int[] towerShotSpeed = new int[200];
    public static int[] towerEnergy = new int[200];
    public static int[] towerTarget = new int[200];
    public static int[] towerBuildDelay = new int[200];
    public static boolean[] towerCharged = new boolean[200];
    public static int[] cellPattern = new int[] { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    public static Sprite[] towerSprites = new Sprite[200];
    public static int[] towerDrawOrder = new int[200];
    public static int selectedTower;
    public static int cameraMaxX;
    public static int cameraMaxY;
    public static int ammo;
    public static int panelY;
    public static int dragY;
    public static int energy;
    public static boolean isPaused;
    public static int imageX;
    public static int imageOffsetY;
    public static int fireCooldown;
    public static int difficulty;
    public static int dropCount;
    public static boolean panelClosing;
    public static int labelWidth;
    public static int colCount;
    public static int lineIndex;
    public static int lineCount;
    public static int fadeAlpha;
    public static int selectedCooldown;
    public static int spareCount;
    public static int flashTimer;
    public static int bossHealth;
    public static int bossX;
    public static int bossY;
    public static int bossState;
    public static int bossPhase;
    public static int imageWidth;
    public static int imageHeight;
    public static int fuelLevel;
    public static String caption;
    public static boolean hideTop;
    public static boolean hideBottom;
    public static int maxIndex;
    
    public static Image cardImage = null;
    public static Image backgroundImage2 = null;
    public byte dirtyFlags;
    public int frameCounter;
    public static int dashTimer;
    public static int enemyKills;
    public static int bonusPoints;
    public static int combo;
    public static int comboTimer;
    public static boolean isGameOver;
    
    public static int listOffsetY;
    public static int footerOffsetY;
    public static int listHeight;
    public static int endX;
    public static boolean isWon;
    public static int animFrame2;
    public static int animTimer;
    public static int cooldown;
    public static int listAreaHeight;
    public static boolean isPlaying;
    public static int cameraTargetX;
    public static int cameraTargetY;
    public static int viewX;
    public static int viewY;
    public static int zombieHealth;
    public static int damage;
    public static int lifeCount;
    public static int accel;
    public static int decel;
    public static int energy2;
    public static int dropChance;
    public static int halfScreen = 80;
    public static int infoLineY;
    public static int holdTimer = 0;
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] enemyW = new int[40];
    public static int[] enemyH = new int[40];
    public static byte[] enemyType = new byte[40];
    public static byte[] craftFlags = new byte[40];
    public static byte[] craftState = new byte[40];
    public static int[] enemyX10 = new int[40];
    public static int[] enemyY10 = new int[40];
    public static byte[] enemyDirection = new byte[40];
    public static byte[] enemyCategory = new byte[40];
    public static byte[] enemyTarget = new byte[40];
    public static int[] enemyHealth = new int[40];
    public static Sprite[] enemySprites = new Sprite[40];
    public static int[] enemyStunTimer = new int[40];
    public static int maxWaveIndex;
    public static int questProgress;
    public static int wave;
    public static int[] dialogIds = new int[60];
    public static byte[] dialogSpeaker = new byte[60];
    public static byte[] dialogMood = new byte[60];
    public static byte[] dialogFlags = new byte[60];
    public static byte[] dialogLength = new byte[60];
    public static int dialogIndex;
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
    public static int[] particleX = new int[200];
    public static int[] particleVX = new int[200];
    public static int[] particleVY = new int[200];
    public static int[] particleLife = new int[200];
    public static int[] particleAccX = new int[200];
    public static int[] particleAccY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife2 = new int[200];
    public static Image[] particleImages = new Image[200];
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
    public static boolean mapLoaded = false;
    
    public static boolean hasSave;
    
    public static boolean flpU;
    
    public static boolean keyLeft;
    
    public static boolean fontLoaded;
    
    public static boolean keyDown;

    public static boolean exitRequested;

    public static int bonusMultiplier;

    public static int pointerY;
    
    public static int highScoreRecord = 0;

    public static int mapColsTiles;

    public static int mapHeight;

    public static int listTop;
    public static int listBottom;
    
    public static int hudHeight = 14;

    public static int[] lineWidths = new int[15];
    
    public static int[] lineHeights = new int[15];
    
    public Vector dialogView;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public int mapIndex;
    
    public TextWrapper textRenderer = null;
    
    // selected menu item
    public static int dialogIndex2;
    
    private Vector dialogItems = null;
    private Vector menuItemsB = null;
    public static boolean settingEnabled;
    public static int bottomOffset;
    public static boolean secondSettingEnabled;
    public static int frameSel;
    public static int frameTimer;

    /** Loads the first splash screen, shown in state 1. */
    private void loadImages() {
        backgroundImage = loadImage("/l.png");
    }

    private void loadImages(byte[] data) {
        final int len = data.length;
		cursorX = len;
        for (int n = 0; n < len; n++) {
			counter = n;
            repaint();
            serviceRepaints();
			System.gc();
			images[data[n]] = loadImage("/" + data[n]);
		}
    }

    private void loadFrameSets() {
        byte[] fileFrames = new byte[]{
            0, 10, 11, 13, 15, 17, 19, 21, 23, 25, 4, 6, 8, 7, 5, 3, 29, 31, 33, 35, 37, 39, 41, 51, 43, 45, 47, 49, 53, 55, 57, 59, 60,
            58, 56, 54, 52, 50, 48, 46, 44, 42, 40, 36, 38, 34, 32, 30, 28, 26, 24, 22, 1, 9, 20, 18, 16, 14, 12
        };
        loadImages(fileFrames);
        createFrameArray();

        charWidth = images[10].getWidth() / 14;
        fontHeight = images[10].getHeight();

        sprites[11] = createSprite(images[11], 2, 1);
        sprites[13] = createSprite(images[13], 4, 1);
        sprites[15] = createSprite(images[15], 4, 1);
        sprites[17] = createSprite(images[17], 4, 1);
        sprites[19] = createSprite(images[19], 4, 1);
        sprites[21] = createSprite(images[21], 4, 1);
        sprites[23] = createSprite(images[23], 4, 1);
        sprites[25] = createSprite(images[25], 4, 2);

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

        mapLoaded = true;
    }

    private static void createFrameArray() {
        sprites = new Sprite[61];
    }
    
    private String lookupString(String key) {
        String str = null;
        InputStream is = null;
        DataInputStream dis = null;
        try {
            // /s.b holds a count followed by UTF key/value pairs
            is = getClass().getResourceAsStream("/s.b");
            dis = new DataInputStream(is);
            try {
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
        final int oldXclip = g.getClipX();
        final int oldYclip = g.getClipY();
        final int oldWidthclip = g.getClipWidth();
        final int oldHeightclip = g.getClipHeight();

        // prepare images and their sizes to reduce time for processing loop
        // iteration
        final Image font = images[10];
        final int charWidth = images[10].getWidth() / 14;
        final int charHeight = images[10].getHeight();
        for (int ind = 0; ind < numbers.length(); ind++) {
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
                x += charWidth + 1;
            }
        }
        g.setClip(oldXclip, oldYclip, oldWidthclip, oldHeightclip);
    }

    private static String decodeUtf8(final byte[] utf8) {
        final char[] chars = new char[utf8.length];
        int dstIndex = 0;
        for (int i = 0, s = utf8.length; i < s; i++) {
            int b = utf8[i] & 0x000000FF;
            if (b < 0x80) {
                chars[dstIndex++] = (char) b;
            } else if (b < 0xE0) {
                chars[dstIndex++] = (char) (((b & 0x1F) << 6) | (utf8[++i] & 0x3F));
            } else {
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
    
    public final void run() {
        Thread.yield();
        if (System.currentTimeMillis() - lastFrameTime < 40) {
            Display.getDisplay(MainMidlet.instance).callSerially(this);
            return;
        }
        if (Display.getDisplay(MainMidlet.instance).getCurrent() != this) {
            return;
        }
        
        switch (screenState) {
            case 1:
                if (timeLimit > 0) {
                    timeLimit -= 40;
                } else {
                  backgroundImage = null;
              System.gc();
              backgroundImage = loadImage("/p.png");
                    screenState = 2;
                    timeLimit = 3000;
                    repaint();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 2:
                if (timeLimit > 0) {
                    timeLimit -= 40;
                } else {
                  backgroundImage = null;
              System.gc();
              backgroundImage = loadImage("/s.png");
                    screenState = 17;
                    timeLimit = 3000;
                    repaint();
                }
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 4:
                updateTransition();
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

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
                finishGame();
                break;

            case 17:
                if (!mapLoaded) {
                    loadFrameSets();
                }
                if (timeLimit > 0) {
                    timeLimit -= 40;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                } else {
                    openMainMenu();
                    return;
                }
                break;
        }
        lastFrameTime = System.currentTimeMillis();
    }
    
    private static void updateKeyFlags(int keyCode) {
        leftSoftPressed = dataLoaded && Math.abs(keyCode) == Math.abs(-6);
        rightSoftPressed = dataLoaded && Math.abs(keyCode) == Math.abs(-7);
        confirmPressed = dataLoaded && (keyCode == KEY_NUM5 || currentKeyAction == FIRE);
        leftPressed = dataLoaded && (keyCode == KEY_NUM4 || currentKeyAction == LEFT);
        rightPressed = dataLoaded && (keyCode == KEY_NUM6 || currentKeyAction == RIGHT);
        upPressed = dataLoaded && (keyCode == KEY_NUM2 || currentKeyAction == UP);
        downPressed = dataLoaded && (keyCode == KEY_NUM8 || currentKeyAction == DOWN);
        zeroPressed = dataLoaded && (keyCode == KEY_NUM0);
    }
    
    /** Clears the last key and all key flags. */
    private void resetKeys() {
        frameCounter2 = 9999;
        currentKeyAction = 9999;
        updateKeyFlags(9999);
    }
    
    private void resetAndRedraw() {
        resetKeys();
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }
    
    private void handleKeyAction(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 6:
            case 21:
            case 24:
                // direction bits: 0x02 up, 0x04 left, 0x20 right, 0x40 down; each fire press adds 256
                if (keyCode == KEY_NUM9) {
                    highScore = (highScore | 0x40) | 0x20;
                    highScore = highScore & (~(0x02 | 0x04));
                } else if (keyCode == KEY_NUM3) {
                    highScore = (highScore | 0x02) | 0x20;
                    highScore = highScore & (~(0x40 | 0x04));
                } else if (keyCode == KEY_NUM7) {
                    highScore = (highScore | 0x40) | 0x04;
                    highScore = highScore & (~(0x02 | 0x20));
                } else if (keyCode == KEY_NUM1) {
                    highScore = (highScore | 0x02) | 0x04;
                    highScore = highScore & (~(0x40 | 0x20));
                } else if (keyCode == KEY_NUM8 || currentKeyAction == DOWN) {
                    highScore |= 0x40;
                } else if (keyCode == KEY_NUM2 || currentKeyAction == UP) {
                    highScore |= 0x02;
                } else if (keyCode == KEY_NUM4 || currentKeyAction == LEFT) {
                    highScore |= 0x04;
                    highScore &= (~0x20);
                } else if (keyCode == KEY_NUM6 || currentKeyAction == RIGHT) {
                    highScore |= 0x20;
                    highScore &= (~0x04);
                } else if (keyCode == KEY_NUM5 || currentKeyAction == FIRE) {
                    highScore += 256;
                }
                if ((rightSoftPressed) && (screenState != 24) && (screenState != 25)) {
                    pauseGame();
                    return;
                }
                break;
            case 14:
                if (confirmPressed) {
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

    private void onKeyRepeat(int keyCode) {
        updateKeyFlags(keyCode);
    }

    public final void keyPressed(int keyCode) {
        dataLoaded = true;
        frameCounter2 = keyCode;
        currentKeyAction = 9999;
        
        if (Math.abs(frameCounter2) != Math.abs(-6) && Math.abs(frameCounter2) != Math.abs(-7)) {
            currentKeyAction = getGameAction(frameCounter2);
        }
        
        handleDialogKey(frameCounter2);
        handleKey2(frameCounter2);
        handleKey(frameCounter2);
        handleKeyAction(frameCounter2);
        
    }
    
    private void handleStateKey(int keyCode) {
        switch (screenState) {
            
            case 1:
            case 2:
            case 17:
                if (confirmPressed) {
                    timeLimit = 0;
                    return;
                }
                break;
            case 20:
                if (Math.abs(keyCode) == Math.abs(-6)) {
                    saveHighScore();
                    screenState = 1;
                    timeLimit = 3000;
                }
                if (Math.abs(keyCode) == Math.abs(-7)) {
                    saveHighScore();
                    screenState = 1;
                    timeLimit = 3000;
                }
                resetAndRedraw();
                return;
            default:
                break;
        }
    }
    
    private void processPhase() {
        if (dialogIndex2 == 0) {
            loadGame();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (dialogIndex2 == 1) {
            if (screenState == 9) {
                startNewGame();
                return;
            }
            if (highScoreRecord == 0) {
                bonusMultiplier = 0;
                startNewGame();
                return;
            }
            nextState = 9;
            screenState = 4;
            return;
        }
        if (dialogIndex2 == 2) {
            dialogView = null;
            System.gc();
            readResource("/ins.d");
            final int lineBoxHeight = lineHeight + 1;
            final int headerTextHeight = lineBoxHeight + 6;
            final int headerBlockHeight = headerTextHeight + (lineHeight + 2);
            final int infoPanelHeight = 5 + headerBlockHeight +  5;
            linesPerPage = (208 - infoPanelHeight) / lineBoxHeight;

            TextWrapper.init();
            dialogView = textRenderer.wrapText(textBuffer.toString(), 146);
            pageCount = ((dialogView.size() - 2) / linesPerPage + ((dialogView.size() - 2) % linesPerPage > 0 ? 1 : 0));
            pageIndex = 0;
            nextState = 13;
            screenState = 4;
            return;
        }
        if (dialogIndex2 == 3) {
            nextState = 11;
            screenState = 4;
            return;
        }
        if (dialogIndex2 == 4) {
            screenState = 0;
            MainMidlet.quit();
            return;
        }
    }

    private void advancePhase() {
        if (dialogIndex2 == 0) {
            screenState = level;
            if (screenState == 19) {
                screenState = 6;
            }
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (dialogIndex2 == 1) {
            nextState = 6;
            resetGame();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (dialogIndex2 == 2) {
            saveGame();
            openMainMenu();
            dialogIndex2 = (hasSave ? 0 : 1);
            return;
        }
    }

    private void handleKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 3:
                if (leftPressed) {
                    if (dialogIndex2 > (hasSave ? 0 : 1)) {
                        dialogIndex2--;
                    } else {
                        dialogIndex2 = dialogItems.size() - 1;
                    }

                    resetAndRedraw();
                } else if (rightPressed) {
                    dialogIndex2 = dialogIndex2 < dialogItems.size() - 1 ? dialogIndex2 + 1 : (hasSave ? 0 : 1);
                    resetAndRedraw();
                } else if (confirmPressed) {
                    processPhase();
                    if (screenState != 0) {
                        resetAndRedraw();
                    }
                }
                break;
            case 9:
                if (downPressed) {
                    if (bonusMultiplier < highScoreRecord) {
                        bonusMultiplier++;
                    } else {
                        bonusMultiplier = 0;
                    }

                    resetAndRedraw();
                } else if (upPressed) {
                    if (bonusMultiplier > 0) {
                        bonusMultiplier--;
                    } else {
                        bonusMultiplier = highScoreRecord;
                    }

                    resetAndRedraw();
                } else if (confirmPressed) {
                    dialogIndex2 = 1;
                    processPhase();
                    resetAndRedraw();
                } else if (leftSoftPressed) {
                    nextState = 3;
                    screenState = 4;
                    resetAndRedraw();
                }
                break;
            case 13:
                if (downPressed) {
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
                    dialogIndex2 = 2;
                    openMainMenu();
                    resetAndRedraw();
                }
                break;
            case 18:
                if (leftPressed) {
                    if (dialogIndex2 > 0) {
                        dialogIndex2--;
                    } else {
                        dialogIndex2 = menuItemsB.size() - 1;
                    }

                    resetAndRedraw();
                }

                if (rightPressed) {
                    if (dialogIndex2 < menuItemsB.size() - 1) {
                        dialogIndex2++;
                    } else {
                        dialogIndex2 = 0;
                    }

                    resetAndRedraw();
                }

                if (confirmPressed) {
                    advancePhase();
                    resetAndRedraw();
                }
        }
    }


    @Override
    public final void keyReleased(int keyCode) {
        currentKeyAction = 9999;
        if (Math.abs(keyCode) != Math.abs(-6) && Math.abs(keyCode) != Math.abs(-7)) {
            currentKeyAction = getGameAction(keyCode);
        }

        // clear the bits of the released key(s) from the held-key mask
        if (keyCode == 57) {
            highScore &= -97;
        } else if (keyCode == 51) {
            highScore &= -35;
        } else if (keyCode == 55) {
            highScore &= -69;
        } else if (keyCode == 49) {
            highScore &= -7;
        } else if (keyCode != 56 && currentKeyAction != 6) {
            if (keyCode != 50 && currentKeyAction != 1) {
                if (keyCode != 52 && currentKeyAction != 2) {
                    if (keyCode != 54 && currentKeyAction != 5) {
                        if (keyCode == 53 || currentKeyAction == 8) {
                            highScore &= -257;
                        }
                    } else {
                        highScore &= -33;
                    }
                } else {
                    highScore &= -5;
                }
            } else {
                highScore &= -3;
            }
        } else {
            highScore &= -65;
        }

        dataLoaded = false;
        handleStateKey(keyCode);
        onKeyRepeat(keyCode);
    }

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
                graphics.setColor(nextRandomAbs(2) == 0 ? colorA : colorB);
                graphics.drawLine(x1, y1, nx, ny);
                x1 = nx;
                y1 = ny;
            }
        }
    }

    private static void drawTiledImage(Graphics graphics, int imageIndex, int x, int y,
                                        int length, int span, boolean horizontal) {
        int width = images[imageIndex].getWidth();
        int height = images[imageIndex].getHeight();
        if (horizontal) {
            graphics.setClip(x, y, length, height);
            for (int pos = x; ; pos += width) {
                graphics.drawImage(images[imageIndex], pos, y, 20);
                if (pos >= x + length) {
                    break;
                }
            }
        } else {
            graphics.setClip(x, y, width, span);
            for (int pos = y; ; pos += height) {
                graphics.drawImage(images[imageIndex], x, pos, 20);
                if (pos >= y + span) {
                    break;
                }
            }
        }

        graphics.setClip(0, 0, 176, 208);
    }

    private void drawScreen(Graphics graphics) {
        switch (screenState) {
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, 88, 104, 3);
                }

                return;
            case 17:
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 208);
                if (backgroundImage != null) {
                    graphics.drawImage(backgroundImage, 88, 104, 3);
                }

                if (cursorX > 0 && counter < cursorX - 1) {
                    graphics.setColor(0);
                    graphics.drawLine(19, 185, 157, 185);
                    graphics.drawLine(19, 194, 157, 194);
                    graphics.drawLine(18, 186, 18, 194);
                    graphics.drawLine(157, 186, 157, 194);
                    graphics.setColor(7838123);
                    graphics.fillRect(19, 186, 138, 8);
                    // fixed-point progress scaled to a 132 pixel bar
                    int barWidth = (counter << 8 << 8) / (cursorX - 1 << 8) * 33792 >> 8 >> 8;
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
        switch (screenState) {
            case 3:
                this.clearScreen(graphics);
                this.drawListDialog(graphics);
                break;
            case 4:
                switch (nextState) {
                    case 3:
                    case 9:
                    case 10:
                    case 11:
                    case 13:
                        this.clearScreen(graphics);
                        this.drawListDialog(graphics);
                        break;
                    case 18:
                    case 19:
                        this.drawOptionDialog(graphics);
                }
                break;
            case 9:
                this.clearScreen(graphics);
                this.drawMainMenu(graphics);
                break;
            case 13:
                this.clearScreen(graphics);
                this.drawPagedList(graphics);
                break;
            case 18:
                this.drawOptionDialog(graphics);
        }

    }

    private void drawSidePanel(Graphics graphics, String text, boolean rightSide) {
        int rowHeight = lineHeight + 2;
        int x = rightSide ? 0 : 106;
        int y = 208 - rowHeight - 4;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(4877712);
        graphics.fillRect(x, y, 70, rowHeight + 4);
        graphics.setClip(x, y, 70, rowHeight + 4);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), 208 - rowHeight + 1, graphics);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.drawLine(x, y, x + 70 - 1, y);
        graphics.drawLine(x, y + 1, x + 70 - 1, y + 1);
        graphics.setColor(16777215);
        graphics.drawLine(x, y + 3, x + 70 - 1, y + 3);
        if (lineHeight + 3 < 25) {
            if (rightSide) {
                sprites[42].mirror = 1;
                sprites[42].setPosition(x + 70, y);
            } else {
                sprites[42].mirror = 0;
                sprites[42].setPosition(x - 14, y);
            }
            sprites[42].paint(graphics);
        } else if (rightSide) {
            graphics.setColor(0);
            graphics.drawLine(x + 70 - 1, y, x + 70 - 1, 208);
            graphics.drawLine(x + 70, y, x + 70, 208);
        } else {
            graphics.setColor(0);
            graphics.drawLine(x, y, x, 208);
            graphics.drawLine(x + 1, y, x + 1, 208);
        }

    }

    private void drawTitlePanel(Graphics graphics) {
        drawSidePanel(graphics, lookupString("51"), true);
    }

    private void drawLabelBox(Graphics graphics, String text) {
        int textY = (208 - lineHeight + hudHeight) / 2;
        int boxWidth = 176 - cursorY;
        int boxHeight;
        if ((boxHeight = lineHeight + 8) < 19) {
            boxHeight = 19;
        }
        int boxY = textY - (boxHeight - lineHeight) / 2 - 2;
        graphics.setColor(4877712);
        graphics.fillRect(cursorX2, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawLine(cursorX2 + 1, boxY, cursorX2 + boxWidth - 1, boxY);
        graphics.drawLine(cursorX2, boxY + 1, cursorX2, boxY + boxHeight - 1);
        graphics.drawLine(cursorX2 + boxWidth, boxY + 1, cursorX2 + boxWidth, boxY + boxHeight - 1);
        graphics.drawLine(cursorX2 + 1, boxY + boxHeight, cursorX2 + boxWidth - 1, boxY + boxHeight);
        graphics.setColor(11125211);
        graphics.drawLine(cursorX2 + 1, boxY + 2, cursorX2 + boxWidth - 2, boxY + 2);
        graphics.drawLine(cursorX2 + 1, boxY + 4, cursorX2 + boxWidth - 2, boxY + 4);
        graphics.drawLine(cursorX2 + 2, boxY + 1, cursorX2 + 2, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + 4, boxY + 1, cursorX2 + 4, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + 6, boxY + 1, cursorX2 + 6, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + boxWidth - 2, boxY + 2, cursorX2 + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + 2, boxY + boxHeight - 2, cursorX2 + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawImage(images[39], cursorX2 - 1, boxY - 1, 20);
        graphics.drawImage(images[38], cursorX2 + boxWidth + 2, boxY - 1, 24);
        graphics.setColor(16777215);
        drawCenteredText(text.toLowerCase(), textY, graphics);
    }

    private void clearScreen(Graphics graphics) {
        cursorX2 = 22;
        cursorX2 = 19;
        cursorY = cursorX2 * 2;
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, 88, 104, 3);
        }

    }

    private void drawTextInClip(Graphics graphics,
                                     String text, int y, int x, int width) {
        graphics.setClip(x, 0, width, 208);
        textBuffer.setLength(0);
        textBuffer.append(text.toLowerCase());
        graphics.setColor(16777215);
        drawCenteredText(textBuffer.toString(), y + 1, graphics);
    }

    private void drawTextAt(Graphics graphics, String text, int y) {
        this.drawTextInClip(graphics, text, y, this.cursorX2, 176 - this.cursorY);
    }

    private void drawMenuItem(Graphics graphics, String text, int y, boolean selected) {
        int x = cursorX2 + 7;
        int width = 176 - cursorY - 9;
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

    private void drawListDialog(Graphics graphics) {
        int dialogY = 183 - bottomOffset;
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
        graphics.drawLine(23, 208 - bottomOffset - 1, 153, 208 - bottomOffset - 1);
        graphics.drawLine(23, 208 - bottomOffset - 2, 153, 208 - bottomOffset - 2);
        graphics.setColor(11125211);
        graphics.drawLine(23, dialogY + 3, 153, dialogY + 3);
        graphics.drawLine(23, 208 - bottomOffset - 4, 153, 208 - bottomOffset - 4);
        int textY = dialogY + (25 - lineHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(38, textY - 1, 100, lineHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(38, textY - 1, 137, textY - 1);
        graphics.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
        graphics.setClip(38, dialogY, 100, 25);
        graphics.setColor(16777215);
        drawCenteredText(this.dialogItems.elementAt(dialogIndex2).toString(), textY, graphics);
        graphics.setClip(0, 0, 176, 208);
        sprites[41].mirror = 0;
        sprites[41].setPosition(25, dialogY + 8);
        sprites[41].paint(graphics);
        sprites[41].mirror = 1;
        sprites[41].setPosition(138, dialogY + 8);
        sprites[41].paint(graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawPagedList(Graphics graphics) {
        int firstIndex = pageIndex * linesPerPage;
        int size = dialogView.size();
        int rowHeight = lineHeight + 1;
        int listHeight = linesPerPage * rowHeight + (rowHeight + 6);
        int remaining;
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
        graphics.drawImage(images[39], 9, 4, 20);
        graphics.drawImage(images[38], 168, 4, 24);
        int pad = 0;
        this.drawTextInClip(graphics, this.lookupString("40"), 9 + pad, 9 + 1, 156 - 2 * pad);
        graphics.setColor(0);
        graphics.drawLine(13 + 3 + 1, 8 + (rowHeight + 3), 163, 8 + (rowHeight + 3));
        int itemY = 4 + (rowHeight + 4);
        graphics.setClip(0, 0, 176, 208);
        graphics.setColor(16777215);
        textRenderer.drawText(dialogView, firstIndex, 16 + 4, 5 + itemY, 146, listHeight - rowHeight - 7, graphics, 0, 1);
        this.drawTitlePanel(graphics);
        if (pageCount > 1) {
            textBuffer.setLength(0);
            textBuffer.append(pageIndex + 1);
            textBuffer.append("/");
            textBuffer.append(pageCount);
            this.drawSidePanel(graphics, textBuffer.toString(), false);
        }

    }

    private void drawOptionDialog(Graphics graphics) {
        graphics.setClip(0, 0, 176, 208);
        int dialogY = 183 - bottomOffset;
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
        graphics.drawLine(23, 208 - bottomOffset - 1, 153, 208 - bottomOffset - 1);
        graphics.drawLine(23, 208 - bottomOffset - 2, 153, 208 - bottomOffset - 2);
        graphics.setColor(11125211);
        graphics.drawLine(23, dialogY + 3, 153, dialogY + 3);
        graphics.drawLine(23, 208 - bottomOffset - 4, 153, 208 - bottomOffset - 4);
        int textY = dialogY + (25 - lineHeight) / 2;
        graphics.setColor(2574443);
        graphics.fillRect(38, textY - 1, 100, lineHeight + 1);
        graphics.setColor(1651286);
        graphics.drawLine(38, textY - 1, 137, textY - 1);
        graphics.drawLine(38, textY + lineHeight, 137, textY + lineHeight);
        graphics.setClip(38, dialogY, 100, 25);
        graphics.setColor(16777215);
        drawCenteredText(this.menuItemsB.elementAt(dialogIndex2).toString(), textY, graphics);
        graphics.setClip(0, 0, 176, 208);
        sprites[41].mirror = 0;
        sprites[41].setPosition(25, dialogY + 8);
        sprites[41].paint(graphics);
        sprites[41].mirror = 1;
        sprites[41].setPosition(138, dialogY + 8);
        sprites[41].paint(graphics);
        graphics.setClip(0, 0, 176, 208);
    }

    private void drawMainMenu(Graphics graphics) {
        int rowHeight = lineHeight + 3;
        int boxHeight = rowHeight * (highScoreRecord + 2) - 1 + 4 + 2;
        this.drawTitlePanel(graphics);
        graphics.setClip(cursorX2 - 1, 0, 176 - cursorX2 + 2, 208);
        int boxY = (208 - boxHeight) / 2;
        int boxWidth = 176 - cursorY;
        graphics.setColor(4877712);
        graphics.fillRect(cursorX2, boxY, boxWidth, boxHeight);
        graphics.setColor(0);
        graphics.drawLine(cursorX2 + 1, boxY, cursorX2 + boxWidth - 1, boxY);
        graphics.drawLine(cursorX2, boxY + 1, cursorX2, boxY + boxHeight - 1);
        graphics.drawLine(cursorX2 + boxWidth, boxY + 1, cursorX2 + boxWidth, boxY + boxHeight - 1);
        graphics.drawLine(cursorX2 + 1, boxY + boxHeight, cursorX2 + boxWidth - 1, boxY + boxHeight);
        graphics.setColor(11125211);
        graphics.drawLine(cursorX2 + 1, boxY + 2, cursorX2 + boxWidth - 2, boxY + 2);
        graphics.drawLine(cursorX2 + 1, boxY + 4, cursorX2 + boxWidth - 2, boxY + 4);
        graphics.drawLine(cursorX2 + 2, boxY + 1, cursorX2 + 2, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + 4, boxY + 1, cursorX2 + 4, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + 6, boxY + 1, cursorX2 + 6, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + boxWidth - 2, boxY + 2, cursorX2 + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawLine(cursorX2 + 2, boxY + boxHeight - 2, cursorX2 + boxWidth - 2, boxY + boxHeight - 2);
        graphics.drawImage(images[39], cursorX2 - 1, boxY - 1, 20);
        graphics.drawImage(images[38], cursorX2 + boxWidth + 2, boxY - 1, 24);
        this.drawTextAt(graphics, this.lookupString("11"), boxY + 4);
        int itemY = boxY + (rowHeight + 5);
        for (int index = 0; index <= highScoreRecord; ++index) {
            switch (index) {
                case 0:
                    this.drawMenuItem(graphics, this.lookupString("8"), itemY, index == bonusMultiplier);
                    break;
                case 1:
                    this.drawMenuItem(graphics, this.lookupString("7"), itemY, index == bonusMultiplier);
                    break;
                case 2:
                    this.drawMenuItem(graphics, this.lookupString("6"), itemY, index == bonusMultiplier);
                    break;
                case 3:
                    this.drawMenuItem(graphics, this.lookupString("5"), itemY, index == bonusMultiplier);
            }

            itemY += rowHeight;
        }

    }

    private void drawCurrentState(Graphics graphics) {
        switch (screenState) {
            case 4:
                if (nextState != 18 && nextState != 19) {
                    return;
                } else {
                    this.drawScreen2(graphics);
                }
                break;
            case 6:
            case 18:
            case 19:
                this.drawScreen2(graphics);
                break;
            case 14:
                this.drawScreen2(graphics);
                this.drawFooter(graphics);
                break;
            case 21:
            case 23:
                this.drawScreen2(graphics);
                this.drawPanel(graphics);
                break;
            case 22:
                this.drawPanel(graphics);
                break;
            case 24:
            case 25:
                this.drawScreen2(graphics);
                this.drawPanel2(graphics);
        }

    }


   private static void drawLabel(Graphics g, int iconFrame, int x, int y, int width, int height) {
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
      g.drawImage(images[31], x + width, y, 20);
   }

   private void drawLabelA(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(pointerY + 1);
      int digits = tempBuffer.length();
      drawLabel(g, 0, 20, y, width, 10);
      int textX = 20 + (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), textX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelB(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(accel);
      int digits = tempBuffer.length();
      int boxX = (176 - width + 15) / 2;
      drawLabel(g, 1, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelC(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(lifeCount);
      int digits = tempBuffer.length();
      int boxX = 171 - width;
      drawLabel(g, 2, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelD(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(dropChance);
      int digits = tempBuffer.length();
      int boxX = 97 - width > (176 - width + 15) / 2?(176 - width + 15) / 2:97 - width;
      drawLabel(g, 3, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

   private void drawLabelE(Graphics g, int y, int width) {
      tempBuffer.setLength(0);
      tempBuffer.append(damage);
      int digits = tempBuffer.length();
      int boxX = 171 - width;
      drawLabel(g, 4, boxX, y, width, 10);
      boxX += (width - digits * (charWidth + 1)) / 2;
      drawNumber(tempBuffer.toString(), boxX, y + (10 - fontHeight) / 2, g);
   }

          private static void drawTileMap(Graphics g, int x, int y, byte[][] map, int spriteIdx) {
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
                          int tile = map[col + firstCol][row + firstRow];
                          if(tile != 0) {
                              int tileX = col * 20 - offsetX;
                              int tileY = row * 20 - offsetY;
                              g.setClip(tileX, tileY, 20, 20);
                              // tiles are numbered from 1 in a sheet six tiles wide
                              --tile;
                              int sheetCol = tile % 6;
                              int sheetRow = tile / 6;
                              tileX -= sheetCol * 20;
                              tileY -= sheetRow * 20;
                              g.drawImage(images[spriteIdx], tileX, tileY, 20);
                          }
                      }
                  }
              }

          }

          private void drawScreen2(Graphics g) {
             drawTileMap(g, viewX, viewY - hudHeight, frameData, 0);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
             drawEnemies(g);
             drawSprites(g);
             drawHealthBars(g);
             drawEffects(g);
             drawAnimations(g);
             g.setClip(0, 0, 176, hudHeight);
             g.setColor(4877712);
             g.fillRect(0, 0, 176, hudHeight);
             g.setColor(11125211);
             g.drawLine(0, hudHeight - 3, 176, hudHeight - 3);
             g.setColor(0);
             g.drawLine(0, hudHeight - 1, 176, hudHeight - 1);
             g.setClip(0, 0, 176, hudHeight);
             this.drawLabelA(g, 1, 22);
             this.drawLabelB(g, 1, 22);
             this.drawLabelC(g, 1, 22);
             g.setClip(0, 208 - hudHeight, 176, hudHeight);
             g.setColor(4877712);
             g.fillRect(0, 208 - hudHeight, 176, hudHeight);
             g.setColor(11125211);
             g.drawLine(0, 208 - hudHeight + 2, 176, 208 - hudHeight + 2);
             g.setColor(0);
             g.drawLine(0, 208 - hudHeight, 176, 208 - hudHeight);
             g.setClip(0, 208 - hudHeight, 176, hudHeight);
             this.drawLabelD(g, 208 - hudHeight + 3, 22);
             this.drawLabelE(g, 208 - hudHeight + 3, 44);
             this.drawHud(g);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
             drawParticles(g);
             drawArcs(g);
             g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
          }

           private void drawFooter(Graphics g) {
             g.setColor(0);
             this.drawLabelBox(g, lookupString("59"));
          }

      public final void paint(Graphics g) {
         g.setFont(font);
         this.drawCurrentState(g);
         this.drawPanels(g);
         this.drawScreen(g);
      }

   private static void initHighScoreStore() {
      try {
         saveStore = RecordStore.openRecordStore("A", true);
         if(saveStore.getNumRecords() == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(highScoreRecord);
            byte[] data = bytes.toByteArray();
            saveStore.addRecord(data, 0, data.length);
         }

         saveStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

   }

   private void loadHighScore() {
      boolean loaded = true;

      try {
         saveStore = RecordStore.openRecordStore("A", false);
         RecordEnumeration enumeration = saveStore.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] data = saveStore.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         highScoreRecord = in.readInt();
         saveStore.closeRecordStore();
      } catch (Exception ex) {
         loaded = false;
      }

      if(!loaded) {
         initHighScoreStore();
      }

   }

   private static void saveHighScore() {
      try {
         saveStore = RecordStore.openRecordStore("A", false);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(highScoreRecord);
         byte[] data = bytes.toByteArray();
         saveStore.setRecord(1, data, 0, data.length);
         saveStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      }

   }

   private void writeState(DataOutputStream out) throws IOException {
      out.writeInt(bonusMultiplier);
      out.writeInt(pointerY);
      out.writeInt(level);
      out.writeInt(cameraTargetX);
      out.writeInt(cameraTargetY);
      out.writeInt(viewX);
      out.writeInt(viewY);
      out.writeInt(damage);
      out.writeInt(lifeCount);
      out.writeInt(accel);
      out.writeInt(energy2);
      out.writeInt(dialogIndex);

      // -1979 marks an empty slot; only used slots store their details
      for(int i = 0; i < 40; ++i) {
         out.writeInt(enemyX[i]);
         if(enemyX[i] != -1979) {
            out.writeInt(enemyY[i]);
            out.writeByte(enemyOffsetX[i]);
            out.writeByte(enemyOffsetY[i]);
            out.writeByte(enemyType[i]);
            out.writeByte(craftFlags[i]);
            out.writeByte(craftState[i]);
            out.writeByte(enemyDirection[i]);
            out.writeByte(enemyCategory[i]);
            out.writeByte(enemyTarget[i]);
            out.writeInt(enemyHealth[i]);
            out.writeInt(enemyStunTimer[i]);
         }
      }

      out.writeInt(questProgress);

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
         if(towerX[i] != -1979) {
            out.writeInt(towerY[i]);
            out.writeByte(towerType[i]);
            out.writeByte(towerLevel[i]);
            out.writeInt(towerTimer[i]);
            out.writeByte(towerBuildDelay[i]);
            out.writeBoolean(towerCharged[i]);
         }
      }

      for(int i = 0; i < cameraX; ++i) {
         for(int j = 0; j < cameraY; ++j) {
            out.writeByte(levelData[i][j]);
         }
      }

      out.writeInt(bonusCount);
      out.writeInt(mapIndex);
   }

   private void saveGame() {
      deleteSavedGame();

      try {
         recordStore = RecordStore.openRecordStore("C", true);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         this.writeState(out);
         byte[] data = bytes.toByteArray();
         recordStore.addRecord(data, 0, data.length);
         recordStore.closeRecordStore();
      } catch (Exception ex) {
         deleteSavedGame();
      } finally {
         if(recordStore != null) {
            try {
               recordStore.closeRecordStore();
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
      bonusMultiplier = in.readInt();
      this.beginLoading();
      pointerY = in.readInt();
      nextState = in.readInt();
      cameraTargetX = in.readInt();
      cameraTargetY = in.readInt();
      viewX = in.readInt();
      viewY = in.readInt();
      damage = in.readInt();
      lifeCount = in.readInt();
      accel = in.readInt();
      energy2 = in.readInt();
      dialogIndex = in.readInt();

      for(int i = 0; i < 40; ++i) {
         enemyX[i] = in.readInt();
         if(enemyX[i] != -1979) {
            enemyY[i] = in.readInt();
            enemyOffsetX[i] = in.readByte();
            enemyOffsetY[i] = in.readByte();
            enemyType[i] = in.readByte();
            craftFlags[i] = in.readByte();
            craftState[i] = in.readByte();
            enemyDirection[i] = in.readByte();
            enemyCategory[i] = in.readByte();
            enemyTarget[i] = in.readByte();
            enemyHealth[i] = in.readInt();
            enemyStunTimer[i] = in.readInt();
            enemyX10[i] = enemyX[i] * 10;
            enemyY10[i] = enemyY[i] * 10;
            assignEnemySprite(i);
            loadEnemySize(i);
         }
      }

      questProgress = in.readInt();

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
            insertSorted(i);
         }
      }

      for(int i = 0; i < cameraX; ++i) {
         for(int j = 0; j < cameraY; ++j) {
            levelData[i][j] = in.readByte();
         }
      }

      bonusCount = in.readInt();
      mapIndex = in.readInt();
      dropChance = netBalance();
   }

   private void loadGame() {
      try {
         recordStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
         int recordId = enumeration.nextRecordId();
         byte[] data = recordStore.getRecord(recordId);
         ByteArrayInputStream bytes = new ByteArrayInputStream(data);
         DataInputStream in = new DataInputStream(bytes);
         this.readState(in);
         recordStore.closeRecordStore();
      } catch (Exception ignored) {
         ;
      } finally {
         if(recordStore != null) {
            try {
               recordStore.closeRecordStore();
            } catch (Exception ignored) {
               ;
            }
         }

      }

   }

   private static boolean hasSavedGame() {
      boolean hasRecords;
      try {
         recordStore = RecordStore.openRecordStore("C", false);
         RecordEnumeration enumeration = recordStore.enumerateRecords(null, null, false);
         hasRecords = enumeration.numRecords() > 0;
         recordStore.closeRecordStore();
         recordStore = null;
         System.gc();
      } catch (Exception ex) {
         hasRecords = false;
      }

      if(recordStore != null) {
         try {
            recordStore.closeRecordStore();
         } catch (Exception ignored) {
            ;
         }
      }

      recordStore = null;
      System.gc();
      return hasRecords;
   }

   private void clearScores() {
      this.items.removeAllElements();
      this.messages.removeAllElements();
   }

   private void resetScores() {
      this.clearScores();
      this.addScore("player", 1000);
      this.addScore("player", 5000);
      this.addScore("player", 10000);
      this.addScore("player", 15000);
      this.addScore("player", 20000);
      sortScores(this.messages, this.items);
   }

   private void addScore(String text, int points) {
      this.items.addElement(text);
      this.messages.addElement(new Integer(points));
   }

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

   private void loadScores() {
      RecordStore rs = null;
      ByteArrayInputStream bis = null;
      DataInputStream dis = null;

      try {
         rs = RecordStore.openRecordStore("B", false);
         if(rs.getNumRecords() > 0) {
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
               sortScores(this.messages, this.items);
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

   private static Sprite createSprite(Image spriteFrames, int splitSizeX, int splitSizeY) {
      Sprite dez = null;

      try {
         int frameWidth = spriteFrames.getWidth() / splitSizeX;
         int frameHeight = spriteFrames.getHeight() / splitSizeY;
         dez = new Sprite(spriteFrames, frameWidth, frameHeight);
      } catch (Exception ignored) {
         ;
      }

      return dez;
   }

   private boolean readResource(String path) {
      boolean dismiss = false;
      textBuffer.setLength(0);

      try {
         InputStream istream = this.getClass().getResourceAsStream(path);

         InputStreamReader reader = new InputStreamReader(istream);
         for(int ch = reader.read(); ch != -1; ch = reader.read()) {
            textBuffer.append((char)ch);
         }
         reader.close();

         dismiss = true;
         collectGarbage();
      } catch (Exception ignored) {
         ;
      }

      String text = decodeUtf8(textBuffer.toString().getBytes());
      textBuffer.setLength(0);
      textBuffer.append(text);
      collectGarbage();
      return dismiss;
   }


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
        return random.nextInt() % bound;
    }

    private static int nextRandomAbs(int bound) {
        return Math.abs(random.nextInt() % bound);
    }

    private void createMenu() {
        int itemHeight = (this.getGap() << 1) + font.getHeight();
        int rows = 168 / itemHeight;
        byte maxRows = 6;
        if (rows > maxRows) {
            rows = maxRows;
        }
        int listHeight = itemHeight * rows;
        this.audio = new GameScreen(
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
        this.audio.setItemLeft(this.margin + 7);
        this.audio.setItemTop(this.audio.top + lineHeight + 3 + 1);
        this.audio.setTextLeft(this.margin + 7);
        this.audio.setTextBottom(this.audio.textTop + (this.getInset() << 1) + font.getHeight() + 2);
        this.audio.selectedIndex = 0;
        this.audio.scrollOffset = 0;
        this.audio.hintX = this.margin + 10;
        this.audio.hintY = 208 - listHeight + font.getHeight() * 3 + lineHeight + 3;
        this.audio.hintWidth = this.innerWidth - 20;
        this.audio.highlightColor = 16419586;
    }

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
        graphics.drawImage(images[39], this.margin - 1, frameY - (lineHeight + 3) - 1, 20);
        graphics.drawImage(images[38], frameRight + 2, frameY - (lineHeight + 3) - 1, 24);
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

    public final void drawLabel(Graphics graphics, String text) {
        this.drawSidePanel(graphics, text, true);
    }

    public final void drawDimLabel(Graphics graphics, String text) {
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

    public final String getLevelTitle(int index) {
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

    public final void returnToMenu2() {
        Display.getDisplay(MainMidlet.instance).setCurrent(this);
        this.audio = null;
        collectGarbage();
        dialogIndex2 = 3;
        openMainMenu();
    }

    private static void clearMap() {
        levelData = (byte[][]) null;
        collectGarbage();
    }

    private static void initMap(int pixelWidth, int pixelHeight) {
        listTop = pixelWidth;
        listBottom = pixelHeight;
        cameraX = (listTop + 10) / 20;
        cameraY = (listBottom + 10) / 20;
        clearMap();
        levelData = new byte[cameraX][cameraY];
    }

    private static void setTile(int col, int row, byte value) {
        if (col >= 0) {
            if (row >= 0) {
                if (col < cameraX) {
                    if (row < cameraY) {
                        levelData[col][row] = value;
                    }
                }
            }
        }
    }

    private static boolean hasTile(int col, int row, int width, int height, byte value) {
        if (col < 0) {
            return false;
        } else if (row < 0) {
            return false;
        } else if (col >= cameraX) {
            return false;
        } else if (row >= cameraY) {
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
        frameData = (byte[][]) null;
        collectGarbage();
    }

    private void loadLevel(int levelNumber) {
        try {
            clearTiles();
            InputStream input =
                    this.getClass().getResourceAsStream("/" + levelNumber + ".b");
            DataInputStream stream;
            char sectionCount = (stream = new DataInputStream(input)).readChar();

            mapColsTiles = stream.readChar();
            mapHeight = stream.readChar();
            initMap(mapColsTiles * 20, mapHeight * 20);

            for (int section = 0; section < sectionCount; ++section) {
                // Each section starts with a header value that is skipped
                stream.readChar();

                switch (section) {
                    case 0:
                        stream.readChar();
                        frameData = new byte[mapColsTiles][mapHeight];
                        for (int col = 0; col < mapColsTiles; ++col) {
                            for (int row = 0; row < mapHeight; ++row) {
                                char tile = stream.readChar();
                                frameData[col][row] = (byte) tile;
                            }
                        }
                        break;
                    case 1:
                        for (int row = 0; row < mapHeight; ++row) {
                            for (int col = 0; col < mapColsTiles; ++col) {
                                setTile(col, row, stream.readByte());
                            }
                        }
                        break;
                    case 2:
                        short lineCount = stream.readShort();
                        for (int index = 0; index < lineCount; ++index) {
                            char line = stream.readChar();
                            lineWidths[line] = stream.readInt();
                            lineHeights[line] = stream.readInt();
                        }
                        short waveCount = stream.readShort();
                        for (int index = 0; index < waveCount; ++index) {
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
        fillUnused(animType);
    }

    private static int countPendingAnimations() {
        int count = 0;

        for (int index = 49; index >= 0; --index) {
            if (animType[index] != -1979 && animType[index] != 2) {
                ++count;
            }
        }
        return count;
    }

    private static void addAnimation(int type, int x, int y, int delay, int duration) {
        int slot;
        if ((slot = findFreeIndex(animType)) == -1) {
            return;
        }
        animType[slot] = type;
        animX[slot] = x;
        animY[slot] = y;
        animLength[slot] = duration;
        animStep[slot] = -delay;
    }

    private static void updateAnimations() {
        ++tick;

        if (tick * 40 % 120 == 0) {
            for (int index = 0; index < 50; ++index) {
                if (animType[index] != -1979) {
                    ++animStep[index];

                    if (animStep[index] >= animLength[index]) {
                        animType[index] = -1979;
                    }
                }
            }
            tick = 0;
        }
    }

    private static void drawAnimations(Graphics graphics) {
        for (int index = 0; index < 50; ++index) {
            if (animType[index] != -1979) {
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

    private static void initScale() {
        int waveSize = getWaveSize();
        comboCount = 7;
        cellSize = 12;

        for (int step = 1; step < waveSize; ++step) {
            comboCount *= 2;
            cellSize *= 2;
        }
        animFrame3 = 0;
        deltaY = 0;
    }

    private static void resetFrame() {
        bonusCount = 0;
        animFrame3 = 0;
        deltaY = 0;
    }

    private static void applyUpgrades() {
        addMoney(-animFrame3 * comboCount);
        addMoney(-deltaY * cellSize);
        accel += animFrame3;

        if (accel > 100) {
            accel = 100;
        }
        energy2 += deltaY;

        if (maxIndex < getWaveSize()) {
            secondSettingEnabled = true;
        }
        animFrame3 = 0;
        deltaY = 0;
        nextState = 6;
    }

    private static void resetLists() {
        fillUnused(towerX);
        fillUnused(towerDrawOrder);
        selectedTower = -1979;
    }

    private static int getWaveSize() {
        int size = 0;

        for (int index = 0; index < cellPattern.length && energy2 / 5 >= index; ++index) {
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
                return 20 + 20 * (upgrade < 2 ? upgrade + 1 : 2);
            default:
                return 20 + 20 * (upgrade + 1);
        }
    }

    private static int getTowerDamage(int type, int upgrade) {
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
        int last = countUsed(towerDrawOrder);
        towerDrawOrder[last] = slot;

        for (int index = last; index > 0; --index) {
            if (towerY[towerDrawOrder[index]] < towerY[towerDrawOrder[index - 1]]) {
                swapArr(towerDrawOrder, index, index - 1);
            }
        }
    }

    private static void removeIndex(int slot) {
        for (int index = 0; index < 200; ++index) {
            if (towerDrawOrder[index] == slot) {
                towerDrawOrder[index] = -1979;
            }
        }
        pack(towerDrawOrder);
    }

    private static void copyTowerSize(int slot) {
        towerWidth[slot] = towerSprites[slot].width;
        towerHeight[slot] = towerSprites[slot].height;
    }


	// returns 0 when done, 1 when money is short, 2 when the balance is short
	private byte placeBlock(final int i, final int i3, final int type) {
		int slot = 0;
		if ((slot = findFreeIndex(towerX)) == -1) {
			return 0;
		}
		final int sellPrice = getTowerEnergy(type, 0);
		if (dropChance < sellPrice && type != 0) {
			return 2;
		}
		final int buildCost = getTowerCost(type, 0);
		if (lifeCount < buildCost) {
			return 1;
		}
		towerType[slot] = type;
		towerLevel[slot] = 0;
		towerRange[slot] = getTowerRange(towerType[slot], towerLevel[slot]);
		towerDamage[slot] = getTowerDamage(towerType[slot], towerLevel[slot]);
		towerReload[slot] = getTowerReload(towerType[slot], towerLevel[slot]);
		towerTimer[slot] = towerReload[slot];
		towerShotSpeed[slot] = getShotSpeed(towerType[slot]);
		towerEnergy[slot] = sellPrice;
		towerTarget[slot] = getTowerTarget(towerType[slot]);
		towerBuildDelay[slot] = 12;
		towerCharged[slot] = false;
		assignTowerSprite(slot);
		copyTowerSize(slot);
		towerX[slot] = i + 20 - towerWidth[slot] / 2;
		towerY[slot] = i3 + 20 - towerHeight[slot] / 2 - 4;
		towerFacing[slot] = 0;
		insertSorted(slot);
		addMoney(-buildCost);
		selectBlock(slot);
		setTile(i / 20, i3 / 20, (byte) 2);
		setTile(i / 20 + 1, i3 / 20, (byte) 2);
		dropChance = netBalance();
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

	private byte upgradeBlock(final int slot) {
		final int realNextUpgradeCost = getTowerEnergy(towerType[slot], towerLevel[slot] + 1);
		final int realUpgradeCost = getTowerEnergy(towerType[slot], towerLevel[slot]);
		if (dropChance < realNextUpgradeCost - realUpgradeCost && towerType[slot] != 0) {
			return 2;
		}
		final int buyCost = getTowerCost(towerType[slot], towerLevel[slot] + 1)
				- getTowerCost(towerType[slot], towerLevel[slot]);
		if (lifeCount < buyCost) {
			return 1;
		}
		towerLevel[slot]++;
		towerRange[slot] = getTowerRange(towerType[slot], towerLevel[slot]);
		towerDamage[slot] = getTowerDamage(towerType[slot], towerLevel[slot]);
		towerReload[slot] = getTowerReload(towerType[slot], towerLevel[slot]);
		towerShotSpeed[slot] = getShotSpeed(towerType[slot]);
		towerEnergy[slot] = realNextUpgradeCost;
		addMoney(-buyCost);
		selectBlock(slot);
		dropChance = netBalance();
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

	private static byte demolishBlock(final int slot) {
		if (towerType[slot] == 0 && dropChance < getTowerEnergy(towerType[slot], towerLevel[slot])) {
			return 2;
		}
		// refunds three quarters of the cost
		addMoney(getTowerCost(towerType[slot], towerLevel[slot]) / 4 * 3);
		setTile((towerX[slot] + towerWidth[slot] / 2 - 20) / 20,
				(towerY[slot] + 4 + towerHeight[slot] / 2 - 20) / 20, (byte) 0);
		setTile((towerX[slot] + towerWidth[slot] / 2) / 20,
				(towerY[slot] + 4 + towerHeight[slot] / 2 - 20) / 20, (byte) 0);
		towerX[slot] = -1979;
		removeIndex(slot);
		selectBlock(-1979);
		dropChance = netBalance();
		return 0;
	}

	private static void addRangeArcs(final int slot) {
		for (int r = towerRange[slot]; r >= 20; r -= 10) {
			final int current = addArc(towerX[slot] + towerWidth[slot] / 2, towerY[slot] + towerHeight[slot] / 2, r, r,
					nextRandomAbs(360), 300 + nextRandomAbs(30), 65280, -1979, true);
			setArcTiming(current, 2, 10 * (r % 20 == 0 ? -1 : 1));
			setArcOwner(slot, current);
		}
	}

	private static void selectBlock(final int slot) {
		if (selectedTower != -1979) {
			removeArcsOwnedBy(selectedTower);
		}
		if (slot != -1979) {
			addRangeArcs(slot);
		}
		selectedTower = slot;
	}

	private static int sumOwned(final boolean beSell) {
		int sum = 0;
		for (int i = 0; i < 200; i++) {
			if (towerX[i] == -1979) {
				continue;
			}
			if (towerType[i] == 0 && beSell) {
				sum += towerEnergy[i];
			} else if (towerType[i] != 0 && !beSell) {
				sum += towerEnergy[i];
			}
		}
		return sum;
	}

	private static int netBalance() {
		int camesBase = 0;
		for (int i = 0; i < 200; i++) {
			if (towerX[i] != -1979) {
				if (towerType[i] == 0) {
					camesBase += towerEnergy[i];
				} else {
					camesBase -= towerEnergy[i];
				}
			}
		}
		return camesBase;
	}

	private static int findBlockAt(final int i, final int i3) {
		for (int slot = 0; slot < 200; slot++) {
			if (towerX[slot] == i + 20 - towerWidth[slot] / 2
					&& towerY[slot] == i3 + 20 - towerHeight[slot] / 2 - 4) {
				return slot;
			}
		}
		return -1979;
	}

	private static void updateFacing(final int slot, final int who) {
		final int dx = towerX[slot] - enemyX[who];
		final int dy = towerY[slot] - enemyY[who];
		final int dx_i = Math.abs(dx);
		final int dy_i = Math.abs(dy);
		final int fx = dx_i > dy_i ? dy_i * 10 / dx_i : dx_i * 10 / dy_i;
		switch (towerType[slot]) {
		case 2:
			towerFacing[slot] = fx < 5 ? 1 : 0;
			return;
		case 3:
			if (fx < 5) {
				towerFacing[slot] = dx_i > dy_i ? 3 : 1;
				return;
			}
			towerFacing[slot] = dx * dy < 0 ? 2 : 0;
			break;
		default:
			break;
		}
	}

	private static void fireShot(final int slot, final int who) {
		int srcX = towerX[slot];
		int srcY = towerY[slot];
		int dstX = enemyX[who] + enemyW[who] / 2;
		int dstY = enemyY[who] + enemyH[who] / 2;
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
		addEffect(srcX, srcY, dstX, dstY, towerType[slot], towerDamage[slot], towerShotSpeed[slot], slot, who);
	}

	private static void updateEntities() {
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
			if (towerTimer[i] <= towerReload[i] / 3 || towerTimer[i] == towerReload[i] / 2) {
				final int who;
				if ((who = findEnemy(towerX[i] + towerWidth[i] / 2 - towerRange[i],
						towerY[i] + towerHeight[i] / 2 - towerRange[i],
						towerX[i] + towerWidth[i] / 2 + towerRange[i],
						towerY[i] + towerHeight[i] / 2 + towerRange[i], towerTarget[i], 0)) == -1) {
					if (towerCharged[i]) {
						towerCharged[i] = false;
					}
					continue;
				}
				updateFacing(i, who);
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
					towerCharged[i] = true; // ready after pre animation
					if (towerTimer[i] != towerReload[i] / 3) {
						towerTimer[i] = towerReload[i] / 3; // in order to finish possible animations pending
					}
				}
				// shot if ready
				if (towerTimer[i] <= 0 && (towerCharged[i] || towerType[i] != 4
						&& towerType[i] != 5)) {
					// shot the enemy
					fireShot(i, who);
					towerTimer[i] = towerReload[i];
					towerCharged[i] = false;
				}
			} else if (towerCharged[i]) {
				towerCharged[i] = false;
			}
		}
	}

	private static void drawSprites(final Graphics g) {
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
		final int type = selectedTower == -1979 ? cameraMaxY : towerType[selectedTower];
		final int level;
		colCount = level = selectedTower == -1979 ? 0 : towerLevel[selectedTower];
		bossPhase = getTowerSpriteId(type);
		imageWidth = sprites[bossPhase].width;
		imageHeight = sprites[bossPhase].height;
		caption = getTowerName(type);
		fuelLevel = getTowerTarget(type);
		lineIndex = getTowerDamage(type, level);
		lineCount = getTowerRange(type, level);
		fadeAlpha = type == 0 ? 0 : 200
				- getTowerReload(type, level);
		selectedCooldown = getTowerEnergy(type, level);
		bossY = getTowerCost(type, level);
		// stats of the next level
		if (level + 1 < 3) {
			spareCount = getTowerDamage(type, level + 1);
			flashTimer = getTowerRange(type, level + 1);
			bossHealth = 200 - getTowerReload(type, level + 1);
			bossX = getTowerEnergy(type, level + 1);
			bossState = getTowerCost(type, level + 1);
		}
	}

	// Init game menu

	private static void initLayout() {
		ammo = 20;
		dashTimer = 0;
		dashTimer = 18;

		textBuffer.setLength(0);
		textBuffer.append("00000");

		labelWidth = textBuffer.length() * (charWidth + 1);

	}

	private void openMenu(final int type) {
		dirtyFlags = 0;
		frameCounter = 0;
		cameraMaxX = type;
		cameraMaxY = 0;
		refreshSelection();
		maxIndex = getWaveSize();

		switch (cameraMaxX) {
		case 0:
		case 3:
			dragY = 176 - images[33].getWidth() - (labelWidth + 5);
			energy = 18 + lineHeight + 4 + 4 + 1 + 52 + 3 + lineHeight + 2;
			break;

		case 2:
			dragY = 35 + 2 * (labelWidth + 4) + 20 + 2 + 18;
			energy = 45;
			hideTop = energy2 >= 75;
			hideBottom = accel >= 100;
			if ((hideTop || hideBottom)) {
				energy -= 13;
				cameraMaxY = hideTop ? 1 : 0;
			}
			break;
		case 5: {
			int totalSize = 0;
			for (int i = 0; i < 16; i++) {
				if (cellPattern[i] == 1) {
					totalSize += 7;
					continue;
				}
				totalSize += 4;
			}
			dragY = 18 + totalSize;
			energy = 82;
			break;
		}
		default:
			break;
		}

		panelY = 208 - energy - dashTimer + 5;
		screenState = 21;
		imageX = -1979;

		if (cardImage != null) {
			cardImage = null;
			System.gc();
		}
		cardImage = Image.createImage(dragY + 1, energy + 1);

		renewMateriales();
		isPaused = false;
		panelClosing = false;
	}

	private static void startClose() {
		isPaused = true;
		panelClosing = true;
		screenState = 6;
	}

	private void openPreview() {
		cameraMaxX = 1;
		renewMateriales();
		imageOffsetY = 9 + lineHeight + 1;
		dropCount = ammo + dragY + 1;
		fireCooldown = labelWidth + 2;
		difficulty = 60;
		imageX = dropCount;
		screenState = 21;

		if (backgroundImage2 != null) {
			backgroundImage2 = null;
			System.gc();
		}
		backgroundImage2 = Image.createImage(fireCooldown + 1, difficulty + 1);
		final Graphics g = backgroundImage2.getGraphics();
		g.setFont(font);
		drawFuncBtn(g);
		drawFuncBtnItem(g);
		panelClosing = false;
	}

	private void returnToMenu() {
		renewMateriales();
		imageX = dropCount - fireCooldown;
		cameraMaxX = 3;
		renewMateriales();
		screenState = 21;
		panelClosing = true;
	}

	private void animate() {
		if (screenState == 22) {
			frameCounter -= 40;
			if (frameCounter < 0) {
				frameCounter = 0;
				dirtyFlags = 0;
				renewMateriales();
				screenState = 21;
				repaint();
				Display.getDisplay(MainMidlet.instance).callSerially(this);
			}
		}
		if (screenState != 23) {
			return;
		}
		if (imageX == -1979) {
			if (isPaused) {
				panelY += 30;
				if (panelY >= 208) {
					panelY = 208;
					screenState = 6;
				}
				repaint();
				serviceRepaints();
			} else {
				panelY -= 30;
				if (panelY <= 208 - energy - dashTimer + 5) {
					panelY = 208 - energy - dashTimer + 5;
					screenState = 21;
				}
				repaint();
				serviceRepaints();
			}
		}
		if (imageX != -1979) {
			if (panelClosing) {
				imageX -= 5;
				if (imageX > (dropCount - fireCooldown)) {
					return;
				}
				imageX = -1979;
				cameraMaxX = 3;
				renewMateriales();
			} else {
				imageX += 5;
				if (imageX >= dropCount) {
					imageX = dropCount;
					screenState = 21;
				}
			}
			repaint();
			serviceRepaints();
		}
	}

	private void handleKey2(final int key) {

		if (dirtyFlags != 0) {
			dirtyFlags = 0;
			frameCounter = 0;
			renewMateriales();

			resetAndRedraw();
		}
		if (screenState != 21) {
			return;
		}
		updateKeyFlags(key);

		if (leftPressed) {
			switch (cameraMaxX) {
			case 0:
				if ((cameraMaxY - 1) >= 0) {
					cameraMaxY--;
				}
				refreshSelection();
				break;
			case 1:
				returnToMenu();
				break;
			case 2:
				if (cameraMaxY == 1 && animFrame3 > 0) {
					animFrame3--;
				} else if (cameraMaxY == 0 && deltaY > 0) {
					deltaY--;
				}
				break;
			case 3:
				cameraMaxX = 4;
				break;
			default:
				break;
			}
			renewMateriales();
			resetAndRedraw();
		}
		if (rightPressed) {
			switch (cameraMaxX) {
			case 0:
				if ((cameraMaxY + 1) <= maxIndex) {
					cameraMaxY++;
				}
				refreshSelection();
				break;
			case 2: {
				final int cost = comboCount * animFrame3 + cellSize * deltaY;
				final int count = animFrame3 + deltaY;
				if (cameraMaxY == 1 && lifeCount - cost >= comboCount && count < bonusCount
						&& accel + animFrame3 < 100) {
					animFrame3++;
					break;
				}
				if (cameraMaxY == 0 && lifeCount - cost >= cellSize && count < bonusCount
						&& energy2 + deltaY < 75) {
					deltaY++;
				}
				break;
			}
			case 3: // preview tower upgrade
				if (towerLevel[selectedTower] + 1 < 3) {
					openPreview();
				}
				break;
			case 4:
				cameraMaxX = 3;
				break;
			default:
				break;
			}
			renewMateriales();
			resetAndRedraw();
		}
		if (upPressed) {
			switch (cameraMaxX) {
			case 2:
				if (!hideTop && !hideBottom) {
					cameraMaxY--;
					if (cameraMaxY < 0) {
						cameraMaxY = 1;
					}
				}
				break;
			default:
				break;
			}
			renewMateriales();
			resetAndRedraw();
		}
		if (downPressed) {
			switch (cameraMaxX) {
			case 2:
				if (!hideTop && !hideBottom) {
					cameraMaxY++;
					if (cameraMaxY > 1) {
						cameraMaxY = 0;
					}
				}
				break;
			default:
				break;
			}
			renewMateriales();
			resetAndRedraw();
		}
		if (confirmPressed) {
			switch (cameraMaxX) {
			case 0:
				dirtyFlags = placeBlock(cameraTargetX, cameraTargetY, cameraMaxY);
				break;
			case 1:
				dirtyFlags = upgradeBlock(selectedTower);
				break;
			case 2:
				applyUpgrades();
				break;
			case 4:
				dirtyFlags = demolishBlock(selectedTower);
				break;
			default:
				break;
			}
			if (dirtyFlags == 0) {
				startClose();
			} else {
				textBuffer.setLength(0);
				if (dirtyFlags == 1) {
					textBuffer.append(lookupString("10").toLowerCase());
				} else {
					textBuffer.append(lookupString("9").toLowerCase());
				}
				TextWrapper.init();
				dialogView = textRenderer.wrapText(textBuffer.toString(), dragY - 36);
				renewMateriales();
				frameCounter = 920;
				screenState = 22;
			}
			resetAndRedraw();
		}
		if (leftSoftPressed || (zeroPressed && cameraMaxX == 5)) {
			startClose();
			resetAndRedraw();
		}
	}


	private static void drawStaticUI(Graphics g) {
		// panel background and outer border
		g.setColor(4877712);
		g.fillRect(0, 0, dragY + 1, energy + 1);
		g.setColor(0);
		g.drawLine(1, 0, dragY - 1, 0);
		g.drawLine(0, 1, 0, energy - 1);
		g.drawLine(dragY, 1, dragY, energy - 1);
		g.drawLine(1, energy, dragY - 1, energy);

		// inner light lines
		g.setColor(11125211);
		g.drawLine(1, 2, dragY - 2, 2);
		g.drawLine(1, 4, dragY - 2, 4);
		g.drawLine(2, 1, 2, energy - 2);
		g.drawLine(4, 1, 4, energy - 2);
		g.drawLine(6, 1, 6, energy - 2);
		g.drawLine(dragY - 2, 2, dragY - 2, energy - 2);
		g.drawLine(2, energy - 2, dragY - 2, energy - 2);

		// opening on the right edge where the icon panel joins
		if (cameraMaxX == 1) {
			g.setColor(4877712);
			g.fillRect(dragY - 2, imageOffsetY + 1, 3, difficulty - 1);
			int rowY = imageOffsetY + 4 + 4;
			g.drawImage(images[59], dragY - 4, rowY + 3, 20);
			g.drawImage(images[59], dragY - 4, 13 + rowY + 3, 20);
			g.drawImage(images[59], dragY - 4, 26 + rowY + 3, 20);
			g.drawImage(images[59], dragY - 4, 39 + rowY + 3, 20);
		}
	}

	private static void drawFuncBtn(Graphics g) {
		g.setColor(4877712);
		g.fillRect(0, 0, fireCooldown + 1, difficulty + 1);
		g.setColor(0);
		g.drawLine(0, 0, fireCooldown - 1, 0);
		g.drawLine(fireCooldown, 1, fireCooldown, difficulty - 1);
		g.drawLine(0, difficulty, fireCooldown - 1, difficulty);
	}

	private void drawMsgBtn(Graphics g, String label, String value, boolean selected) {
		textBuffer.setLength(0);
		textBuffer.append(value);
		int numW = textBuffer.length() * (charWidth + 1);
		int labelW = font.stringWidth(label);
		int btnW = labelW + numW + (numW > 0 ? 20 : 11);
		int btnH = lineHeight + 4;
		int bx = ammo + dragY - btnW - btnW / 5;
		int labelAreaW = labelW + 10;

		g.setColor(0);
		g.drawLine(bx + 1, panelY - btnH, bx + btnW - 1, panelY - btnH);
		g.drawLine(bx, panelY - btnH + 1, bx, panelY);
		g.drawLine(bx + btnW, panelY - btnH + 1, bx + btnW, panelY);

		g.setColor(4877712);
		g.fillRect(bx + 1, panelY - btnH + 1, btnW - 1, btnH - 1);
		g.setColor(10815262);
		g.drawRect(bx + 2, panelY - btnH + 2, labelAreaW - 3, btnH - 3);
		g.setColor(16713728);
		g.fillRect(bx + 3, panelY - btnH + 3, labelAreaW - 4, btnH - 3);

		if (numW > 0) {
			g.setColor(1651286);
			g.drawRect(bx + labelAreaW + 1, panelY - btnH + 2, btnW - labelAreaW - 3, btnH - 3);
			g.setColor(2574443);
			g.fillRect(bx + labelAreaW + 2, panelY - btnH + 3, btnW - labelAreaW - 4, btnH - 3);
		}

		g.setColor(16777215);
		g.drawString(label, bx + (labelAreaW - labelW) / 2, panelY - btnH + 3, 20);

		if (numW > 0) {
			drawNumber(textBuffer.toString(), bx + labelAreaW + (btnW - labelAreaW - numW) / 2, panelY - btnH + 2 + (btnH - 2 - fontHeight) / 2, g);
		}
		if (selected && screenState == 21) {
			g.setColor(16711680);
			g.drawRect(bx + labelAreaW + 2, panelY - btnH + 3, btnW - labelAreaW - 5, btnH - 4);
		}
	}

	private static void drawJumpToPageBtn(Graphics g, int x, int y, int w, int h) {
		if (cameraMaxX == 0 && cameraMaxY - 1 >= 0 || cameraMaxX == 1 || cameraMaxX == 3) {
			sprites[41].frame = 0;
			sprites[41].setPosition(x, y + (h - 9) / 2);
			sprites[41].paint(g);
		}
		if (cameraMaxX == 0 && cameraMaxY + 1 <= maxIndex || cameraMaxX == 4 || cameraMaxX == 3 && towerLevel[selectedTower] + 1 < 3) {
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

	private void drawLabelBox(Graphics g, int x, int y, int w, int h, String text, int frameColor) {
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

	private void drawScoreArea(Graphics g, int x, int y, int w) {
		sprites[43].frame = 0;
		sprites[43].setPosition(x + w - 21 - 1, y);
		sprites[43].paint(g);
		sprites[43].frame = colCount >= 1 ? 0 : 1;
		sprites[43].setPosition(x + w - 14, y);
		sprites[43].paint(g);
		sprites[43].frame = colCount >= 2 ? 0 : 1;
		sprites[43].setPosition(x + w - 7 + 1, y);
		sprites[43].paint(g);

		g.setClip(0, 0, 176, 208);

		g.setColor(0);
		g.drawLine(x, y + sprites[43].height / 2, x + w - 21 - 3, y + 2);

		int statsY = y + 4 + 1;
		if (bossPhase == 4) {
			g.drawImage(images[45], x + w - labelWidth - 1, statsY, 24);
		} else {
			g.drawImage(images[47], x + w - labelWidth - 1, statsY, 24);
		}

		drawLabelBox(g, x + w - labelWidth, statsY + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(lineIndex).append("").toString(), 0);
		drawLabelBox(g, x + w - labelWidth, statsY + 13 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(lineCount).append("").toString(), 0);
		drawLabelBox(g, x + w - labelWidth, statsY + 26 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(fadeAlpha).append("").toString(), 0);
		// -1979 means no item is selected
		int amount = selectedTower == -1979 ? cameraMaxY : towerType[selectedTower];
		drawLabelBox(g, x + w - labelWidth, statsY + 39 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(selectedCooldown).append("").toString(), dropChance < selectedCooldown && amount != 0 && cameraMaxX == 0 ? 16711680 : 0);

		int boxW = w - labelWidth - 1 - 33 - 2;
		int boxH = 55 + lineHeight + 2;
		g.setColor(2574443);
		g.fillRect(x + 1, statsY + 1, boxW - 1, boxH - 1);
		g.setColor(1651286);
		g.drawLine(x + 1, statsY, x + boxW - 1, statsY);
		g.drawLine(x, statsY + 1, x, statsY + boxH - 1);
		g.drawLine(x + boxW, statsY + 1, x + boxW, statsY + boxH - 1);
		g.drawLine(x + 1, statsY + boxH, x + boxW - 1, statsY + boxH);
		drawTiledImage(g, 53, x + 1, statsY + 1, boxW - 1, -1979, true);
		drawTiledImage(g, 55, x + 1, statsY + 1, -1979, boxH - 1, false);
		drawTiledImage(g, 55, x + boxW - 1, statsY + 1, -1979, boxH - 1, false);
		drawTiledImage(g, 53, x + 1, statsY + boxH - 2, boxW - 1, -1979, true);

		sprites[bossPhase].frame = colCount + (cameraMaxX == 1 ? 1 : 0);
		sprites[bossPhase].setPosition(x + (boxW - imageWidth) / 2, statsY + (boxH - imageHeight) / 2);
		sprites[bossPhase].paint(g);

		g.setClip(0, 0, 176, 208);

		int flagsX = x + boxW + 2 + 9;
		int flagsY = statsY + 52 + 3;
		int flagsW = w - (boxW + 1 + 9 + 1);
		int flagsH = lineHeight + 2;

		drawLabelBox(g, flagsX, flagsY, flagsW, flagsH, "", 0);

		if (fuelLevel != 1 && fuelLevel != 3) {
			sprites[57].frame = 0;
		} else {
			sprites[57].frame = 1;
		}
		sprites[57].setPosition(flagsX + (flagsW / 2 - 17) / 2, flagsY + (flagsH - 7) / 2);
		sprites[57].paint(g);

		if (fuelLevel != 2 && fuelLevel != 3) {
			sprites[57].frame = 2;
		} else {
			sprites[57].frame = 3;
		}
		sprites[57].setPosition(flagsX + flagsW / 2 + (flagsW / 2 - 17) / 2, flagsY + (flagsH - 7) / 2);
		sprites[57].paint(g);

		g.setClip(0, 0, dragY, energy);
	}

	private void drawFuncBtnItem(Graphics g) {
		sprites[43].frame = 0;
		sprites[43].setPosition(1, 3);
		sprites[43].paint(g);
		sprites[43].frame = colCount >= 0 ? 0 : 1;
		sprites[43].setPosition(9, 3);
		sprites[43].paint(g);
		sprites[43].frame = colCount >= 1 ? 0 : 1;
		sprites[43].setPosition(17, 3);
		sprites[43].paint(g);

		g.setClip(0, 0, fireCooldown, difficulty);

		drawLabelBox(g, 0, 8 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(spareCount).append("").toString(), 0);
		drawLabelBox(g, 0, 21 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(flashTimer).append("").toString(), 0);
		drawLabelBox(g, 0, 34 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(bossHealth).append("").toString(), 0);
		int amount = selectedTower == -1979 ? cameraMaxY : towerType[selectedTower];
		drawLabelBox(g, 0, 47 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(bossX).append("").toString(),
				dropChance < bossX - selectedCooldown && amount != 0 ? 16711680 : 0);
	}

	private void drawMenuBar(Graphics g, int x, int y, int w) {
		int offsetY = 0;

		if (!hideTop) {
			if (cameraMaxY == 0) {
				g.setColor(1651286);
				g.drawRect(x - 2, y - 2, w + 3, fontHeight + 5);
				g.setColor(2574443);
				g.fillRect(x - 1, y - 1, w + 2, fontHeight + 4);
			}
			offsetY = 15;

			g.drawImage(images[58], x, y, 20);
			drawLabelBox(g, x + 33 + 2, y, labelWidth, fontHeight + 2, new StringBuffer().append(cellSize).append("$").toString(), 0);
			drawLabelBox(g, x + 33 + 2 + labelWidth + 4, y, labelWidth, fontHeight + 2, new StringBuffer().append(deltaY).append("x").toString(), 0);

			sprites[54].frame = 0;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y);
			sprites[54].paint(g);

			sprites[54].frame = 1;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y);
			sprites[54].paint(g);

			g.setClip(0, 0, 176, 208);
		}

		if (!hideBottom) {
			if (cameraMaxY == 1) {
				g.setColor(1651286);
				g.drawRect(x - 2, y + offsetY - 2, w + 3, fontHeight + 5);
				g.setColor(2574443);
				g.fillRect(x - 1, y + offsetY - 1, w + 2, fontHeight + 4);
			}
			g.drawImage(images[56], x, y + offsetY, 20);
			drawLabelBox(g, x + 33 + 2, y + offsetY, labelWidth, fontHeight + 2, new StringBuffer().append(comboCount).append("$").toString(), 0);
			drawLabelBox(g, x + 33 + 2 + labelWidth + 4, y + offsetY, labelWidth, fontHeight + 2, new StringBuffer().append(animFrame3).append("x").toString(), 0);

			sprites[54].frame = 0;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y + offsetY);
			sprites[54].paint(g);

			sprites[54].frame = 1;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y + offsetY);
			sprites[54].paint(g);

			g.setClip(0, 0, 176, 208);
		}
	}

	private void drawHPBar(Graphics g, int x, int y, int w) {
		g.drawImage(images[58], x, y, 20);

		drawLabelBox(g, x + w - labelWidth - 2, y, labelWidth, fontHeight + 2, new StringBuffer().append(energy2).append("").toString(), 0);

		// 16 cells, wide or narrow according to cellPattern
		int cellX = x;
		for (int i = 0; i < 16; i++) {
			if (cellPattern[i] == 1) {
				sprites[52].frame = energy2 / 5 >= i ? 0 : 1;
				sprites[52].setPosition(cellX, y + 9 + 4);
				sprites[52].paint(g);
				cellX += 7;
			} else {
				sprites[50].frame = energy2 / 5 >= i ? 0 : 1;
				sprites[50].setPosition(cellX, y + 9 + 4);
				sprites[50].paint(g);
				cellX += 4;
			}
		}

		g.setClip(0, 0, 176, 208);

		int lineY = y + 9 + 4 + 8;
		g.setColor(0);
		g.drawLine(x, lineY, x + w, lineY);

		g.drawImage(images[48], x, lineY + 4, 20);

		drawLabelBox(g, x + w - labelWidth - 2, lineY + 4 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(sumOwned(true)).append("").toString(), 0);
		drawLabelBox(g, x + w - labelWidth - 2, lineY + 4 + 13 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(sumOwned(false)).append("").toString(), 0);
		drawLabelBox(g, x + w - labelWidth - 2, lineY + 4 + 26 + (13 - fontHeight - 2) / 2 + 4, labelWidth, fontHeight + 2,
				new StringBuffer().append(dropChance).append("").toString(), 0);
		g.setColor(0);
		g.drawLine(x + 36, lineY + 4 + 26 + (13 - fontHeight - 2) / 2, x + w, lineY + 4 + 26 + (13 - fontHeight - 2) / 2);
	}

	private void renewMateriales() {
		Graphics g = cardImage.getGraphics();
		g.setFont(font);

		switch (cameraMaxX) {
		case 0:
		case 1:
		case 3:
		case 4:
			drawStaticUI(g);
			drawJumpToPageBtn(g, 12, 9, dragY - 18, lineHeight + 4);
			if (dirtyFlags != 0) {
				g.setColor(16711680);
				textRenderer.drawText(dialogView, 0, 21, (energy - lineHeight) / 2, dragY - 36, energy / 2, g, 1, 0);
				return;
			}
			drawScoreArea(g, 12, 9 + lineHeight + 4, dragY - 18);
			return;
		case 2:
			drawStaticUI(g);
			drawMenuBar(g, 12, 13, dragY - 18);
			return;
		case 5:
			drawStaticUI(g);
			drawHPBar(g, 12, 9, dragY - 18);
			break;
		default:
			break;
		}
	}

	private void drawSelectedItem(Graphics g) {
		switch (cameraMaxX) {
		case 0:
			drawMsgBtn(g, lookupString("22"), new StringBuffer().append(bossY).append("$").toString(), bossY > lifeCount);
			break;
		case 1:
			drawMsgBtn(g, lookupString("21"), new StringBuffer().append(bossState - bossY).append("$").toString(), bossState - bossY > lifeCount);
			break;
		case 3:
			drawMsgBtn(g, lookupString("18"), "", false);
			break;
		case 4:
			drawMsgBtn(g, lookupString("19"), new StringBuffer().append(bossY / 4 * 3).append("$").toString(), false);
			break;
		default:
			break;
		}
		g.drawImage(cardImage, ammo, panelY, 20);
		int titleW = font.stringWidth(caption);
		g.setColor(16777215);
		g.drawString(caption, ammo + 12 + (dragY - 18 - titleW) / 2, panelY + 9 + 2, 20);
		g.drawImage(images[37], ammo, panelY + energy - 5, 20);
		g.drawImage(images[39], ammo - 1, panelY - 1, 20);
	}

	private static void drawIconView(Graphics g) {
		g.drawImage(backgroundImage2, imageX, panelY + imageOffsetY, 20);
	}

	private void drawImageRestView(Graphics g) {
		drawMsgBtn(g, lookupString("20"), new StringBuffer().append(deltaY + animFrame3).append("/").append(bonusCount).toString(), false);
		g.drawImage(cardImage, ammo, panelY, 20);
		g.drawImage(images[37], ammo, panelY + energy - 5, 20);
		g.drawImage(images[39], ammo - 1, panelY - 1, 20);
	}

	private static void draw1stRestView(Graphics g) {
		g.drawImage(cardImage, ammo, panelY, 20);
		g.drawImage(images[37], ammo, panelY + energy - 5, 20);
		g.drawImage(images[39], ammo - 1, panelY - 1, 20);
	}

	private void drawPanel(Graphics g) {
		g.setClip(0, hudHeight, 176, 208 - hudHeight);
		switch (cameraMaxX) {
		case 0:
		case 3:
		case 4:
			drawSelectedItem(g);
			break;
		case 1:
			drawIconView(g);
			drawSelectedItem(g);
			break;
		case 2:
			drawImageRestView(g);
			break;
		case 5:
			draw1stRestView(g);
			break;
		default:
			break;
		}
		g.setClip(0, hudHeight, 176, 208 - 2 * hudHeight);
	}

	private static void initDialogLayout() {
		combo = 157;
		comboTimer = 117;
		listHeight = 42;
		endX = 117;
		animFrame2 = 36;
		cooldown = combo - animFrame2 - 4;
		listAreaHeight = comboTimer - 24;
		// round down to whole lines
		listAreaHeight = listAreaHeight / (lineHeight + 1) * (lineHeight + 1);
		animTimer = (comboTimer - listAreaHeight) / 2;
	}

	private void openDialog(boolean blocking) {
		isPlaying = blocking;
		dialogView = null;
		System.gc();
		linesPerPage = listAreaHeight / (lineHeight + 1);
		TextWrapper.init();
		dialogView = textRenderer.wrapText(textBuffer.toString(), cooldown);
		pageCount = (dialogView.size() - 2) / linesPerPage + ((dialogView.size() - 2) % linesPerPage > 0 ? 1 : 0);
		pageIndex = 0;
		listOffsetY = 0;
		enemyKills = listOffsetY + listHeight / 3;
		screenState = 24;
		bonusPoints = 208 - comboTimer;
		footerOffsetY = 208 - endX;
		isGameOver = false;
		isWon = false;
	}

	private static void closeDialog() {
		isGameOver = true;
		screenState = nextState;
	}

	private void animateDialog() {
		if (screenState != 25) {
			return;
		}
		// -1979 marks the dialog box as moved off screen
		if (enemyKills == -1979) {
			if (isWon) {
				listOffsetY -= 30;
				if (listOffsetY <= -listHeight) {
					listOffsetY = -listHeight;
					screenState = nextState;
				}
				repaint();
				serviceRepaints();
				return;
			}
			listOffsetY += 30;
			if (listOffsetY >= 0) {
				listOffsetY = 0;
				enemyKills = -combo;
			}
			repaint();
			serviceRepaints();
			return;
		}
		if (isGameOver) {
			enemyKills -= 30;
			if (enemyKills <= -combo) {
				enemyKills = -1979;
				isWon = true;
			}
			repaint();
			serviceRepaints();
			return;
		}
		enemyKills += 30;
		if (enemyKills >= listOffsetY + listHeight / 3) {
			enemyKills = listOffsetY + listHeight / 3;
			screenState = 24;
		}
		repaint();
		serviceRepaints();
	}

	private void handleDialogKey(int key) {
		if (screenState != 24) {
			return;
		}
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
			closeDialog();
			resetAndRedraw();
		}
	}

	private static void drawPortrait(Graphics g) {
		g.drawImage(images[36], listOffsetY, footerOffsetY, 20);
	}


	// -----------------------------------------------------------------------
	// DRAWING
	// -----------------------------------------------------------------------
	
	private static void drawPanelFrame(Graphics g) {
		g.setColor(0x4A6D90);
		g.fillRect(enemyKills, bonusPoints, combo, comboTimer);
		g.setColor(0x000000);
		g.drawLine(enemyKills + 1, bonusPoints, enemyKills + combo - 1, bonusPoints); // Top border
		g.drawLine(enemyKills, bonusPoints + 1, enemyKills, bonusPoints + comboTimer - 1); // Left border
		g.drawLine(enemyKills + combo, bonusPoints + 1, enemyKills + combo, bonusPoints + comboTimer - 1); // Right border
		g.drawLine(enemyKills + 1, bonusPoints + comboTimer, enemyKills + combo - 1, bonusPoints + comboTimer); // Bottom border
		g.setColor(0xA9C1DB);
		g.drawLine(enemyKills + 1, bonusPoints + 2, enemyKills + combo - 2, bonusPoints + 2); // Top border inner
		g.drawLine(enemyKills + 1, bonusPoints + 4, enemyKills + combo - 2, bonusPoints + 4); // Top border inner
		g.drawLine(enemyKills + 2, bonusPoints + 1, enemyKills + 2, bonusPoints + comboTimer - 2); // Left border inner
		g.drawLine(enemyKills + 4, bonusPoints + 1, enemyKills + 4, bonusPoints + comboTimer - 2); // Left border inner
		g.drawLine(enemyKills + 6, bonusPoints + 1, enemyKills + 6, bonusPoints + comboTimer - 2); // Left border inner
		g.drawLine(enemyKills + combo - 2, bonusPoints + 2, enemyKills + combo - 2, bonusPoints + comboTimer - 2); // Right border inner
		g.drawLine(enemyKills + 2, bonusPoints + comboTimer - 2, enemyKills + combo - 2, bonusPoints + comboTimer - 2); // Bottom border inner
		g.drawImage(images[39], enemyKills - 1, bonusPoints - 1, 20);
		g.drawImage(images[38], enemyKills + combo + 2, bonusPoints - 1, Graphics.TOP | Graphics.RIGHT);
	}

	private void drawTextPanel(Graphics g) {	
		
		if (pageIndex > 0) {
			sprites[51].frame = 1;
			sprites[51].setPosition(enemyKills + combo / 2, bonusPoints + 6);
			sprites[51].paint(g);
		}
		if (pageIndex < pageCount - 1) {
			sprites[51].frame = 0;
			sprites[51].setPosition(enemyKills + combo / 2, bonusPoints + comboTimer - 4 - 6);
			sprites[51].paint(g);
		}
		
		g.setClip(0, 0, 176, 208);
		int i = pageIndex * linesPerPage;
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		if (isPlaying) {
			textRenderer.drawText(dialogView, i, enemyKills + animFrame2, bonusPoints + comboTimer / 3, cooldown, listAreaHeight, g, 1, 1);
		} else {
			textRenderer.drawText(dialogView, i, enemyKills + animFrame2, bonusPoints + animTimer, cooldown, listAreaHeight, g, 0, 1);
		}
	}

	private void drawPanel2(Graphics g) {
		g.setClip(0, hudHeight, 176, 208 - hudHeight);
		if (enemyKills != -1979) {
			drawPanelFrame(g);
			drawTextPanel(g);
		}
		drawPortrait(g);
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}

	private static void resetCamera() {
		cameraTargetX = halfScreen;
		cameraTargetY = halfScreen;
		viewX = 0;
		viewY = 0;
		lifeCount = 200;
		accel = 100;
		energy2 = 0;
		dropChance = 0;
		frameSel = 0;
		frameTimer = 120;
		infoLineY = sprites[60].width;
	}
	
	private static void setCamera(int absoluteX, int absoluteY) {
		cameraTargetX = absoluteX;
		cameraTargetY = absoluteY;
		if (cameraTargetX < 0) {
			cameraTargetX = 0;
		}
		if (cameraTargetX > listTop - 40) {
			cameraTargetX = listTop - 40;
		}
		if (cameraTargetY < 0) {
			cameraTargetY = 0;
		}
		if (cameraTargetY > listBottom - 40) {
			cameraTargetY = listBottom - 40;
		}
		viewX = cameraTargetX - halfScreen;
		viewY = cameraTargetY - halfScreen;
		if (viewX < 0) {
			viewX = 0;
		}
		if (viewX > listTop - 176) {
			viewX = listTop - 176;
		}
		if (viewY < 0) {
			viewY = 0;
		}
		if (viewY > listBottom - 208 + hudHeight * 2) {
			viewY = listBottom - 208 + hudHeight * 2;
		}
	}

	private static void addScore(int value) {
		damage += value;
	}
	
	private static void addMoney(int value) {
		lifeCount += value;
	}

	private static void loseHealth(int value) {
		accel -= value;
		if (accel < 0) {
			accel = 0;
		}
	}
	
	private static boolean canPlaceTower(boolean checkObstacles) {
		boolean hasRaster = hasTile(cameraTargetX / 20, cameraTargetY / 20, 2, 2, (byte) 1);
		boolean hasPath = hasTile(cameraTargetX / 20, cameraTargetY / 20, 2, 1, (byte) 2);
		if (checkObstacles) {		
			boolean hasBlock = (findBlockAt(cameraTargetX, cameraTargetY) != -1979);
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
		frameTimer -= 40;
		if (frameTimer < 0) {
			frameTimer = 120;
			if (frameSel == 2) {
				frameSel = -1;
			} else if (frameSel == -1) {
				frameSel = 0;
			} else {
				frameSel = (frameSel + 1) % 3;
			}
		}
		keyLeft = ((highScore & 4) != 0);
		fontLoaded = ((highScore & 0x20) != 0);
		flpU = ((highScore & 2) != 0);
		keyDown = ((highScore & 0x40) != 0);
		exitRequested = ((highScore & 0x100) != 0);
		if (holdTimer > 0) {
			holdTimer--;
		}
		if (holdTimer <= 0 && dataLoaded) {
			holdTimer = 5;
		}
		if (!(dataLoaded)) {
			holdTimer = 0;
		}
		if (keyLeft && holdTimer == 5) {
			setCamera(cameraTargetX - 20, cameraTargetY);
			selectBlock(findBlockAt(cameraTargetX, cameraTargetY));
		}
		if (fontLoaded && holdTimer == 5) {
			setCamera(cameraTargetX + 20, cameraTargetY);
			selectBlock(findBlockAt(cameraTargetX, cameraTargetY));
		}
		if (flpU && holdTimer == 5) {
			setCamera(cameraTargetX, cameraTargetY - 20);
			selectBlock(findBlockAt(cameraTargetX, cameraTargetY));
		}
		if (keyDown && holdTimer == 5) {
			setCamera(cameraTargetX, cameraTargetY + 20);
			selectBlock(findBlockAt(cameraTargetX, cameraTargetY));
		}
		if (exitRequested) {
			highScore = 0;
			if (selectedTower != -1979) {
				openMenu(3);
			} else if (canPlaceTower(false)) {
				openMenu(0);
			}
		}
		if (zeroPressed) {
			highScore = 0;		
			openMenu(5);
			resetAndRedraw();
		}
	}

	private void drawHud(Graphics g) {
		if (screenState != 18 && screenState != 19 && screenState != 4) {
			g.setClip(0, hudHeight, 176, 208);
			g.drawImage(images[33], 0, 208, Graphics.BOTTOM | Graphics.LEFT);
			sprites[35].frame = ((screenState == 6) ? 0 : 1);
			sprites[35].setPosition(5, 197);
			sprites[35].paint(g);
			g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
		}
		if (screenState == 6) {
			sprites[60].frame = canPlaceTower(true) ? Math.abs(frameSel) : 3;
			sprites[60].setPosition(cameraTargetX - viewX + (40 - infoLineY) / 2, 
					hudHeight + cameraTargetY - viewY + (40 - infoLineY) / 2);
			sprites[60].paint(g);
		}
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}

	//	------------------------------------------------------------------------
	//							ENEMIES
	//	------------------------------------------------------------------------
	
	private static void resetEnemies() {
		fillUnused(enemyX);
		fillUnused(enemyStunTimer);
		maxWaveIndex = 0;
		questProgress = 0;
		wave = 0;
	}
	
	private static byte enemyCategoryOf(byte type) {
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
		Sprite [] s = sprites;
		switch (enemyType[i]) {
			case 1:
				enemySprites[i] = s[11];
				return;
			case 2:
				enemySprites[i] = s[13];
				return;
			case 3:
				enemySprites[i] = s[15];
				return;
			case 4:
				enemySprites[i] = s[17];
				return;
			case 5:
				enemySprites[i] = s[19];
				return;
			case 6:
				enemySprites[i] = s[21];
				return;
			case 7:
				enemySprites[i] = s[23];
				return;
			case 8:
				enemySprites[i] = s[25];
				return;
			default:
				return;
		}
	}
	
	// Calculate the direction of the enemy according to its target
	// (1 = left, 2 = right, 3 = up, 4 = down)
	private static void updateEnemyDirection(int i) {
		enemyTarget[i]++;
		if (maxWaveIndex < enemyTarget[i]) {
			maxWaveIndex = enemyTarget[i];
		}
		if (lineWidths[enemyTarget[i]] == -1979) {
			return;
		}
		int sX = 0;
		if (enemyType[i] > 3) {
			sX = enemyH[i] / 2;
		}
		if (Math.abs((enemyX[i] + enemyW[i] / 2) - lineWidths[enemyTarget[i]]) 
				> Math.abs((enemyY[i] + enemyH[i] / 2) - lineHeights[enemyTarget[i]] - sX)) {
			if (enemyX[i] > lineWidths[enemyTarget[i]]) {
				enemyDirection[i] = 1;
			} else {
				enemyDirection[i] = 2;
			}
		} else {
			if (enemyY[i] < lineHeights[enemyTarget[i]]) {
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
		int i;
		if ((i = findFreeIndex(enemyX)) == -1) {
			return;
		}
		enemyType[i] = type;
		craftFlags[i] = (byte)(20 * category + nextRandom(20) / (category == 1 ? 2 : 1));
		craftState[i] = 10;
		enemyTarget[i] = starting;
		assignEnemySprite(i);
		loadEnemySize(i);
		enemyX[i] = lineWidths[starting] - enemyW[i] / 2;
		enemyY[i] = lineHeights[starting] - enemyH[i] / 2;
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
		for (int i = startIndex; i < 40; i++) {
			if (craftFlags[i] == 0) {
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
	private void damageEnemy(int index, int category, int damage) {
		if (enemyX[index] != -1979) {
			enemyHealth[index] -= damage;
			if (enemyHealth[index] <= 0) {
				addScore(enemyType[index] 
						* (countUsed(lineWidths) - enemyTarget[index]) 
						* (bonusMultiplier + 1));
				addMoney(enemyReward(enemyType[index]));
				if (enemyType[index] != 1) {
					addAnimation(1, enemyX[index] + enemyW[index] / 2 - 10, 
							enemyY[index] + enemyH[index] / 2 - 8, 0, 4);
				}
				enemyX[index] = -1979;
				if (enemyType[index] == 1) {
					return;
				}
				return;
			}
			switch (category) {
				case 5:
					enemyStunTimer[index] = 20 * damage;
					return;
				default:
					return;
			}
		}
	}
	
	// Main enemy movement and pathfinding, animation
	private static void moveEnemies() {
		if (screenState != 6) {
			return;
		}
		questProgress += 10;
		wave = (wave + 1) % 6;
		boolean releaseLock = true;
		for (int i = 0; i < 40; i++) {
			if (enemyX[i] != -1979) {
				if (craftFlags[i] == 0) {
					if (enemyStunTimer[i] > 0) {
						enemyStunTimer[i]--;
						if (enemyStunTimer[i] % 3 == 0) {
							continue;
						}
					}
					switch (enemyDirection[i]) {
						case 1:
							enemyX10[i] -= craftState[i];
							break;
						case 2:
							enemyX10[i] += craftState[i];
							break;
						case 3:
							enemyY10[i] -= craftState[i];
							break;
						case 4:
							enemyY10[i] += craftState[i];
							break;
						default:
							break;
					}
					enemyX[i] = enemyX10[i] / 10;
					enemyY[i] = enemyY10[i] / 10;
					if (lineWidths[enemyTarget[i]] > enemyX[i] + enemyW[i] / 2 - 1) {
						if (lineWidths[enemyTarget[i]] < enemyX[i] + enemyW[i] / 2 + 1) {
							if (lineHeights[enemyTarget[i]] > enemyY[i] + enemyH[i] / 2 - 1) {
								if (lineHeights[enemyTarget[i]] < enemyY[i] + enemyH[i] / 2 + 1) {
									updateEnemyDirection(i);
								}
							}
						}
					}
					if (enemyX[i] < -enemyW[i] || enemyY[i] < -enemyH[i] 
							|| enemyX[i] > mapColsTiles * 20 || enemyY[i] > mapHeight * 20) {
						loseHealth(enemyType[i]);
						enemyX[i] = -1979;
					}
				} else if (releaseLock) {
					releaseLock = false;
					if (craftFlags[i] < questProgress / 10) {
						craftFlags[i] = 0;
						questProgress = 0;
					}
				}
			}
		}
	}
	
	// Draw the healthbars of the enemies
	private static void drawHealthBars(Graphics g) {
		for (int i = 0; i < 40; i++) {
			if (enemyX[i] != -1979 && craftFlags[i] == 0 
					&& inView(enemyX[i] + enemyOffsetX[i] - 1, 
					enemyY[i] + enemyOffsetY[i] - 8 - 1, 15 + enemyType[i] + 1, 3)) {
				g.setColor(0xFFFFFF);
				g.drawRect(enemyX[i] + enemyOffsetX[i] - viewX - 1, 
						enemyY[i] + enemyOffsetY[i] - viewY + hudHeight - 8 - 1, 
						15 + enemyType[i] + 1, 3);
				g.setColor(0x00FF00);
				g.fillRect(enemyX[i] + enemyOffsetX[i] - viewX, 
						enemyY[i] + enemyOffsetY[i] - viewY + hudHeight - 8, 
						(enemyHealth[i] << 8 << 8) / (enemyMaxHealth(enemyType[i]) << 8) * 
						(15 + enemyType[i] << 8) >> 8 >> 8, 2);
			}
		}
	}
	
	// Main enemy drawing routine
	private static void drawEnemies(Graphics g) {
		int j = 0;
		int fX = 0;
		int fY = 0;
		int xW = 0;
		int xE = 0;
		int yS = 0;
		int yN = 0;
		int mW = 0;
		int mH = 0;
		for (int i = 0; i < 40; i++) {
			if (enemyX[i] != -1979) {
				if (craftFlags[i] == 0) {
					if (enemyType[i] == 1) {
						enemySprites[i].frame = (wave / 3);
					} else if (enemyType[i] == 8) {
						switch (enemyDirection[i]) {
							case 1:
								enemySprites[i].frame = 0 + (4 * (wave / 3));
								break;
							case 2:
								enemySprites[i].frame = 2 + (4 * (wave / 3));
								break;
							case 3:
								enemySprites[i].frame = 3 + (4 * (wave / 3));
								break;
							case 4:
								enemySprites[i].frame = 1 + (4 * (wave / 3));
								break;
							default:
								break;
						}
					} else {
						if (enemyType[i] == 5) {
							xW = 0;
							xE = 2;
							yS = 4;
							yN = 3;
							mW = 5;
							mH = 5;
						} else if (enemyType[i] == 7) {
							xW = 3;
							xE = 4;
							yS = 6;
							yN = 1;
							mW = 15;
							mH = 11;
						}
						switch (enemyDirection[i]) {
							case 1:
								j = wave / 3 % 2;
								fX = enemyW[i] - xW;
								fY = (enemyH[i] - mH) / 2 - ((enemyType[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 0;
								break;
							case 2:
								j = 4 + wave / 3 % 2;
								fX = -mW + xE;
								fY = (enemyH[i] - mH) / 2 - ((enemyType[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 2;
								break;
							case 3:
								j = 6 + wave / 3 % 2;
								fX = (enemyW[i] - mW) / 2 + ((enemyType[i] == 7) ? 1 : 0);
								fY = enemyH[i] - yS + ((enemyType[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 3;
								break;
							case 4:
								j = 2 + wave / 3 % 2;
								fX = (enemyW[i] - mW) / 2 + ((enemyType[i] == 7) ? 1 : 0);
								fY = -mH + yN;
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
					if (enemyType[i] == 5 && inView(enemyX[i] + enemyOffsetX[i] + fX, 
							enemyY[i] + enemyOffsetY[i] + fY, 5, 5)) {
						sprites[18].frame = j;
						sprites[18].setPosition(enemyX[i] + enemyOffsetX[i] - viewX + fX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight + fY);
						sprites[18].paint(g);
					} else if (enemyType[i] == 7 && inView(enemyX[i] + enemyOffsetX[i] + fX, 
							enemyY[i] + enemyOffsetY[i] + fY, 15, 11)) {
						sprites[16].frame = j;
						sprites[16].setPosition(enemyX[i] + enemyOffsetX[i] - viewX + fX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight + fY);
						sprites[16].paint(g);
					}
				}
			}
		}
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}
	
	// Initialize the wave table
	private static void resetWaves() {
		fillUnused(dialogIds);
		dialogIndex = -1;
	}
	
	// Add a new wave to the table
	private static void setWave(int index, int size, byte type, byte category, byte number, byte starting) {
		dialogIds[index] = size;
		dialogSpeaker[index] = type;
		dialogMood[index] = category;
		dialogFlags[index] = number;
		dialogLength[index] = starting;
	}
	
	// Spawn a new wave of enemies
	private static int nextWave() {
		resetEnemies();
		boolean b = false;
		byte b2 = 0;
		do {
			dialogIndex++;
			if (dialogIndex == 0) {
				b = true;
			}
			if (dialogIndex == 60 || dialogIds[dialogIndex] == -1979) {
				return -1;
			}
			for (int j = 0; j < dialogIds[dialogIndex]; j++) {
				byte category = dialogMood[dialogIndex];
				if (j == 0) {
					category = b2;
				}
				if (j == dialogIds[dialogIndex] - 1) {
					b2 = dialogFlags[dialogIndex];
				}
				spawnEnemy(dialogSpeaker[dialogIndex], category, dialogLength[dialogIndex]);
			}
		} while (dialogFlags[dialogIndex] != 0);
		if (b) {
			return 0;
		}
		return dialogIndex;
	}
	
	private static void resetPathTable() {
		fillUnused(effectType);
	}


    private static void addEffect(int startX, int startY, int targetX, int targetY, int type, int damage, int speed,
            int source, int target) {
        int slot;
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
        effectDamage[slot] = damage;
        effectOwner[slot] = source;
        effectTarget[slot] = target;
    }

    // Moves the effect the given number of steps along its line, in 8.8 fixed point.
    private static void updateEffectPosition(int index, int step) {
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
        for (int i = 0; i < 30; i++) {
            if (effectType[i] != -1979) {
                if (effectX[i] == effectEndX[i] && effectY[i] == effectEndY[i]) {
                    damageEnemy(effectTarget[i], effectType[i], effectDamage[i]);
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
                    if (effectType[i] == 5 && effectX[i] - effectStartX[i] > 10) {
                        addArc(effectStartX[i], effectStartY[i], effectX[i] - effectStartX[i],
                                effectY[i] - effectStartY[i], 0, 360, 65535, 3, true);
                    }
                    if (effectType[i] == 4 && enemyX[effectTarget[i]] == -1979) {
                        effectType[i] = -1979;
                    }
                    effectProgress[i] += effectSpeed[i];
                    if (effectType[i] != 4) {
                        updateEffectPosition(i, effectProgress[i]);
                    }
                    if (effectType[i] == 4 && effectProgress[i] >= 15) {
                        effectX[i] = effectEndX[i];
                        effectY[i] = effectEndY[i];
                    }
                }
            }
        }
    }

    private static void drawEffects(Graphics graphics) {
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
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleVX[i] = y;
                particleVY[i] = vx;
                particleLife[i] = vy;
                particleAccX[i] = ax;
                particleAccY[i] = ay;
                particleSize[i] = size;
                particleColor[i] = color;
                particleLife2[i] = 3 + nextRandomAbs(1);
                particleImages[i] = null;
                return i;
            }
        }
        return -1;
    }

    private static void updateParticles() {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleLife2[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife2[i]--;
                    particleX[i] += particleVY[i] / 10;
                    particleVX[i] += particleLife[i] / 10;
                    particleVY[i] += particleAccX[i];
                    particleLife[i] += particleAccY[i];
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleImages[i] != null) {
                    graphics.drawImage(particleImages[i], particleX[i], particleVX[i], 3);
                } else {
                    graphics.setColor(particleColor[i]);
                    graphics.fillRect(particleX[i] - viewX - particleSize[i] / 2,
                            particleVX[i] - viewY + hudHeight - particleSize[i] / 2, particleSize[i],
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
        arcPeriod[arc] = interval;
        arcOffTime[arc] = arcPeriod[arc];
        arcAngleStep[arc] = step;
        arcPeriodTimer[arc] = arcPeriod[arc];
    }

    private static void updateArcs() {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979) {
                if (arcLifetime[i] != -1979) {
                    if (arcLifetime[i] <= 0) {
                        arcX[i] = -1979;
                        continue;
                    }
                    if (arcVisible[i]) {
                        arcLifetime[i]--;
                    }
                }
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
                graphics.drawArc(arcX[i] - arcRadiusX[i] - viewX, arcY[i] - arcRadiusY[i] - viewY + hudHeight,
                        arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcAngle[i], arcSweep[i]);
            }
        }
    }

    private static void setArcOwner(int owner, int arc) {
        arcOwner[arc] = owner;
    }

    private static void removeArcsOwnedBy(int owner) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcOwner[i] == owner) {
                arcX[i] = -1979;
            }
        }
    }

    public GameCanvas() {
        textRenderer = new TextWrapper();
        textRenderer.setFont(Font.getFont(0, 0, 8));
        textRenderer.lineSpacing = lineHeight;
        dialogIndex2 = 0;
        loadImages();
        dialogItems = new Vector();
        dialogItems.addElement(lookupString("38"));
        dialogItems.addElement(lookupString("37"));
        dialogItems.addElement(lookupString("40"));
        dialogItems.addElement(lookupString("41"));
        dialogItems.addElement(lookupString("42"));
        menuItemsB = new Vector();
        menuItemsB.addElement(lookupString("38"));
        menuItemsB.addElement(lookupString("43"));
        menuItemsB.addElement(lookupString("44"));
        loadHighScore();
        resetScores();
        loadScores();
        screenState = 1;
    }

    public final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    public final void hideNotify() {
        if (screenState == 6) {
            pauseGame();
        }
    }

    private void startNewGame() {
        resetGame();
        nextState = 6;
    }

    private void resetGame() {
        pointerY = 0;
        damage = 0;
        secondSettingEnabled = false;
        beginLoading();
    }

    private void beginLoading() {
        System.gc();
        resetLevel();
        screenState = 14;
        repaint();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private void openMainMenu() {
        hasSave = hasSavedGame();
        if (dialogIndex2 == 0 && !hasSave) {
            dialogIndex2 = 1;
        }
        startTransition();
        nextState = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(MainMidlet.instance).callSerially(this);
    }

    private void pauseGame() {
        dialogIndex2 = 0;
        level = screenState;
        if ((level == 21 || level == 23) && cameraMaxX == 2) {
            level = 8;
        }
        if (level == 21 || level == 23) {
            level = 6;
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
        int length = arr.length;
        for (int i = 0; i < length; i++) {
            arr[i] = -1979;
        }
    }

    private static int countUsed(int[] arr) {
        int count = 0;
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
        fillUnused(lineWidths);
        loadLevel(bonusMultiplier);
    }

    private void resetLevel() {
        mapIndex = -1979;
        resetWaves();
        resetEnemies();
        resetLevelData();
        resetPathTable();
        resetLists();
        resetCamera();
        clearAnimations();
        resetFrame();
        initDialogLayout();
        initLayout();
    }

    private static void startTransition() {
        bottomOffset = -25;
        settingEnabled = false;
        screenState = 4;
    }

    private String loadLevelEndMessage() {
        String path = null;
        switch (bonusMultiplier) {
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
        String path = null;
        switch (bonusMultiplier) {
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
        if (accel <= 0) {
            nextState = 16;
            readResource("13.d");
            openDialog(false);
            return;
        }
        if (countUsed(enemyX) == 0 && countPendingAnimations() == 0) {
            initLayout();
            bonusCount = countUsed(lineWidths) - maxWaveIndex;
            int wave;
            if ((wave = nextWave()) == -1) {
                nextState = bonusMultiplier < 3 ? 7 : 15;
                loadLevelEndMessage();
                openDialog(false);
                return;
            }
            if (wave != 0) {
                initDialogLayout();
                boolean fromBuffer = false;
                if (bonusMultiplier == 0 && pointerY == 0) {
                    readResource("2.d");
                } else if (bonusMultiplier == 0 && pointerY == 1) {
                    readResource("14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupString("57").toLowerCase());
                    fromBuffer = true;
                }
                if (bonusCount > 0 && (energy2 < 75 || accel < 100)) {
                    nextState = 8;
                } else {
                    nextState = 6;
                }
                pointerY++;
                level = nextState;
                mapIndex = wave;
                openDialog(fromBuffer);
                return;
            }
            mapIndex = wave;
        }
    }

    private void finishGame() {
        switch (screenState) {
            case 15:
            case 16:
                createMenu();
                if (audio.isHighScore(damage)) {
                    audio.setScore(damage);
                    Display.getDisplay(MainMidlet.instance).setCurrent(audio);
                    audio.activate();
                    Thread.yield();
                } else {
                    audio = null;
                    collectGarbage();
                }
                openMainMenu();
                dialogIndex2 = hasSave ? 0 : 1;
                break;
            default:
                break;
        }
    }

    private void updateGame() {
        switch (screenState) {
            case 6:
                if (mapIndex != -1979) {
                    if (loadWaveMessage(mapIndex) != null) {
                        mapIndex = -1979;
                        nextState = 6;
                        openDialog(false);
                        return;
                    }
                    mapIndex = -1979;
                } else if (secondSettingEnabled) {
                    textBuffer.setLength(0);
                    textBuffer.append(lookupString("4"));
                    secondSettingEnabled = false;
                    nextState = 6;
                    openDialog(true);
                }
                updateInput();
                moveEnemies();
                checkWaveProgress();
                updateAnimations();
                updateEffects();
                updateEntities();
                updateParticles();
                updateArcs();
                break;
            case 7:
                bonusMultiplier++;
                if (highScoreRecord < bonusMultiplier) {
                    highScoreRecord = bonusMultiplier;
                    saveHighScore();
                }
                pointerY = 0;
                nextState = 6;
                beginLoading();
                return;
            case 8:
                initScale();
                openMenu(2);
                return;
            case 22:
            case 23:
                animate();
                return;
            case 25:
                animateDialog();
                return;
            default:
                break;
        }
    }

    private void updateTransition() {
        if (!settingEnabled) {
            bottomOffset += 5;
            if (bottomOffset >= 10) {
                settingEnabled = true;
                screenState = nextState;
            }
        } else {
            bottomOffset -= 5;
            if (bottomOffset <= -37) {
                settingEnabled = false;
                screenState = nextState;
            }
        }
        if (screenState == 11) {
            screenState = 0;
            createMenu();
            Display.getDisplay(MainMidlet.instance).setCurrent(audio);
            audio.activate();
            Thread.yield();
        }
    }
}
