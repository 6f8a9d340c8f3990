import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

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

    public static int[] enemyType = new int[50];
    public static int[] blockX = new int[50];
    public static int[] blockY = new int[50];
    public static int[] blockType = new int[50];
    public static int[] blockIndex = new int[50];
    public static int tick = 0;
    public static int bonusCount;
    public static int animFrame3;
    public static int deltaY;
    public static int comboCount;
    public static int cellSize;
    public static int[] bulletX = new int[200];
    public static int[] bulletY = new int[200];
    public static int[] bulletType = new int[200];
    public static int[] bulletLife = new int[200];
    public static int[] enemyX = new int[200];
    public static int[] cellValues = new int[200];
    public static int[] cellLimits = new int[200];
    public static int[] enemyLife = new int[200];
    public static int[] enemyFrame = new int[200];
    public static int[] enemyScreenX = new int[200];
    public static int[] enemyReward = new int[200];
    public static int[] enemyTrack = new int[200];
    public static int[] enemyDistance = new int[200];
    public static int[] enemyLane = new int[200];
    public static int[] enemySpeed = new int[200];
    public static boolean[] enemyAlive = new boolean[200];
    public static int[] cellPattern = new int[] { 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1 };
    public static Sprite[] slotTiles = new Sprite[200];
    public static int[] activeSlots = new int[200];
    public static int animTimer2;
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
    public static int[] enemyX2 = new int[40];
    public static int[] enemyY = new int[40];
    public static byte[] enemyOffsetX = new byte[40];
    public static byte[] enemyOffsetY = new byte[40];
    public static int[] enemyW = new int[40];
    public static int[] enemyH = new int[40];
    public static byte[] enemyType2 = new byte[40];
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
    public static int[] effectParamA = new int[30];
    public static int[] effectOwner = new int[30];
    public static int[] effectParamB = new int[30];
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
                resetLevelState();
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 6:
            case 7:
            case 8:
            case 22:
            case 23:
            case 25:
                updateGameTick();
            case 14:
                repaint();
                Display.getDisplay(MainMidlet.instance).callSerially(this);
                break;

            case 15:
            case 16:
                updateLoadingScreen();
                break;

            case 17:
                if (!mapLoaded) {
                    loadFrameSets();
                }
                if (timeLimit > 0) {
                    timeLimit -= 40;
                    Display.getDisplay(MainMidlet.instance).callSerially(this);
                } else {
                    enterMenu();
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
                    enterPause();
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
        
        handleKey3(frameCounter2);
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
                restartGame();
                return;
            }
            if (highScoreRecord == 0) {
                bonusMultiplier = 0;
                restartGame();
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
            restartLevel();
            repaint();
            Display.getDisplay(MainMidlet.instance).callSerially(this);
        }

        if (dialogIndex2 == 2) {
            saveGame();
            enterMenu();
            dialogIndex2 = (hasSave ? 0 : 1);
            return;
        }
    }
}
