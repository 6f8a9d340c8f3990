import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {

    public static Image backgroundImage;
    public static final StringBuffer tempBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int cursorIndex = 0;
    public int cursorOffset = 0;
    public static int screenState;
    public Hashtable stringTable = new Hashtable();
    public static Font font = Font.getFont(0, 0, 8);
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int nextState;
    public static int level;
    public static int score;
    public static int timeLimit = 3000;
    private static long lastFrameTime = 0L;
    public static boolean dataLoaded = false;
    public static boolean exitPressed;
    public static boolean musicOn;
    public static boolean confirmPressed;
    public static boolean gameOver;
    public static boolean downPressed;
    public int frameCount = 0;
    public static RecordStore recordStore = null;
    public static final Random random = new Random();
    public GameScreen menu = null;
    public int margin = 5;
    public int innerWidth = 176 - 2 * margin;
    public static int gridCols;
    public static int gridRows;
    public static byte[][] levelData = (byte[][]) null;
    public byte[][] tileLayer;
    // Slots holding -1979 are unused
    public static int[] enemyType = new int[50];
    public static int[] blockX = new int[50];
    public static int[] blockY = new int[50];
    public static int[] blockType = new int[50];
    public static int[] blockIndex = new int[50];
    public static int tick = 0;
    public static int bonusCount;
    public static int animFrame3;
    public static int animFrame;
    public static int comboCount;
    public static int cellSize;
    public static int[] bulletX = new int[200];
    public static int[] bulletY = new int[200];
    public static int[] bulletType = new int[200];
    public static int[] bulletLife = new int[200];
    public static int[] cellValues = new int[200];
    public static int[] cellPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
    public static Sprite[] slotTiles = new Sprite[200];
    public static int[] activeSlots = new int[200];
    public static int animTimer2;
    public static int imageHeight;
    public static int maxIndex;
    public static int viewX;
    public static int viewY;
    public static int accel;
    public static int energy2;
    public static int mapColsTiles;
    public static int mapHeight;
    public static int mapPixelWidth;
    public static int mapPixelHeight;
    public static int hudHeight = 14;
    public static int[] lineWidths = new int[15];
    public static int[] lineHeights = new int[15];
    public static int dialogIndex2;
    public static boolean isRunning;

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
        this.menu = new GameScreen(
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
        this.menu.setItemLeft(this.margin + 7);
        this.menu.setItemTop(this.menu.top + lineHeight + 3 + 1);
        this.menu.setTextLeft(this.margin + 7);
        this.menu.setTextBottom(this.menu.textTop + (this.getInset() << 1) + font.getHeight() + 2);
        this.menu.selectedIndex = 0;
        this.menu.scrollOffset = 0;
        this.menu.hintX = this.margin + 10;
        this.menu.hintY = 208 - listHeight + font.getHeight() * 3 + lineHeight + 3;
        this.menu.hintWidth = this.innerWidth - 20;
        this.menu.highlightColor = 16419586;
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
        this.drawLabelBox(graphics, text, true);
    }

    public final void drawDimLabel(Graphics graphics, String text) {
        this.drawLabelBox(graphics, text, false);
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
        this.menu = null;
        collectGarbage();
        dialogIndex2 = 3;
        enterMenu();
    }

    private static void clearMap() {
        levelData = (byte[][]) null;
        collectGarbage();
    }

    private static void initMap(int pixelWidth, int pixelHeight) {
        mapPixelWidth = pixelWidth;
        mapPixelHeight = pixelHeight;
        gridCols = (mapPixelWidth + 10) / 20;
        gridRows = (mapPixelHeight + 10) / 20;
        clearMap();
        levelData = new byte[gridCols][gridRows];
    }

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
        tileLayer = (byte[][]) null;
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
                        tileLayer = new byte[mapColsTiles][mapHeight];
                        for (int col = 0; col < mapColsTiles; ++col) {
                            for (int row = 0; row < mapHeight; ++row) {
                                char tile = stream.readChar();
                                tileLayer[col][row] = (byte) tile;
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
            return;
        } catch (Exception exception) {
            return;
        }
    }

    private static void resetEnemies2() {
        fillUnused(enemyType);
    }

    private static int countActiveEnemies() {
        int count = 0;

        for (int index = 49; index >= 0; --index) {
            if (enemyType[index] != -1979 && enemyType[index] != 2) {
                ++count;
            }
        }
        return count;
    }

    private static void addEnemy(int type, int x, int y, int delay, int duration) {
        int slot;
        if ((slot = findFreeIndex(enemyType)) == -1) {
            return;
        }
        enemyType[slot] = type;
        blockX[slot] = x;
        blockY[slot] = y;
        blockIndex[slot] = duration;
        blockType[slot] = -delay;
    }

    private static void updateEnemies() {
        ++tick;

        if (tick * 40 % 120 == 0) {
            for (int index = 0; index < 50; ++index) {
                if (enemyType[index] != -1979) {
                    ++blockType[index];

                    if (blockType[index] >= blockIndex[index]) {
                        enemyType[index] = -1979;
                    }
                }
            }
            tick = 0;
        }
    }

    private static void drawEnemies2(Graphics graphics) {
        for (int index = 0; index < 50; ++index) {
            if (enemyType[index] != -1979) {
                if (blockType[index] >= 0) {
                    switch (enemyType[index]) {
                        case 0:
                            if (inView(blockX[index], blockY[index], 40, 22)) {
                                sprites[34].frame = blockType[index] % 2;
                                sprites[34].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[34].paint(graphics);
                            }
                            break;
                        case 1:
                            if (inView(blockX[index], blockY[index], 20, 17)) {
                                sprites[12].frame = blockType[index] % 4;
                                sprites[12].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[12].paint(graphics);
                            }
                            break;
                        case 2:
                            if (inView(blockX[index], blockY[index], 11, 8)) {
                                sprites[14].frame = blockType[index] % 4;
                                sprites[14].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[14].paint(graphics);
                            }
                            break;
                        case 3:
                            if (inView(blockX[index], blockY[index], 13, 8)) {
                                sprites[32].frame = blockType[index] % 2;
                                sprites[32].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[32].paint(graphics);
                            }
                            break;
                        case 4:
                            if (inView(blockX[index], blockY[index], 15, 9)) {
                                sprites[30].frame = blockType[index] % 2;
                                sprites[30].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[30].paint(graphics);
                            }
                            break;
                        case 5:
                            if (inView(blockX[index], blockY[index], 17, 11)) {
                                sprites[28].frame = blockType[index] % 2;
                                sprites[28].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[28].paint(graphics);
                            }
                            break;
                        case 6:
                            if (inView(blockX[index], blockY[index], 37, 23)) {
                                sprites[26].frame = blockType[index] % 2;
                                sprites[26].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[26].paint(graphics);
                            }
                            break;
                        case 7:
                            if (inView(blockX[index], blockY[index], 39, 25)) {
                                sprites[24].frame = blockType[index] % 2;
                                sprites[24].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
                                sprites[24].paint(graphics);
                            }
                            break;
                        case 8:
                            if (inView(blockX[index], blockY[index], 41, 25)) {
                                sprites[22].frame = blockType[index] % 2;
                                sprites[22].setPosition(blockX[index] - viewX, blockY[index] - viewY + hudHeight);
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
        animFrame = 0;
    }

    private static void resetFrame() {
        bonusCount = 0;
        animFrame3 = 0;
        animFrame = 0;
    }

    private static void applyUpgrades() {
        addMoney(-animFrame3 * comboCount);
        addMoney(-animFrame * cellSize);
        accel += animFrame3;

        if (accel > 100) {
            accel = 100;
        }
        energy2 += animFrame;

        if (maxIndex < getWaveSize()) {
            isRunning = true;
        }
        animFrame3 = 0;
        animFrame = 0;
        nextState = 6;
    }

    private static void resetLists() {
        fillUnused(bulletX);
        fillUnused(activeSlots);
        animTimer2 = -1979;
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

    private static int getUpgradeCost(int type, int upgrade) {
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

    private static int getTowerPriority(int type) {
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

    private static int getTowerDamage(int type, int upgrade) {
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

    private static int getSellPrice(int type, int upgrade) {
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

    private static int getTowerSlot(int type) {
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
        switch (cellValues[slot]) {
            case 0:
                slotTiles[slot] = sprites[4];
                break;
            case 1:
                slotTiles[slot] = sprites[6];
                break;
            case 2:
                slotTiles[slot] = sprites[8];
                break;
            case 3:
                slotTiles[slot] = sprites[7];
                break;
            case 4:
                slotTiles[slot] = sprites[5];
                break;
            case 5:
                slotTiles[slot] = sprites[3];
        }
        return -1;
    }

    private String getWaveName(int index) {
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
        int last = countUsed(activeSlots);
        activeSlots[last] = slot;

        for (int index = last; index > 0; --index) {
            if (bulletY[activeSlots[index]] < bulletY[activeSlots[index - 1]]) {
                swapEntries(activeSlots, index, index - 1);
            }
        }
    }

    private static void removeIndex(int slot) {
        for (int index = 0; index < 200; ++index) {
            if (activeSlots[index] == slot) {
                activeSlots[index] = -1979;
            }
        }
        compactEntries(activeSlots);
    }

    private static void copyTowerStats(int slot) {
        bulletType[slot] = slotTiles[slot].width;
        bulletLife[slot] = slotTiles[slot].height;
    }
}
