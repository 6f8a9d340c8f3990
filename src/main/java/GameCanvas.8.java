import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Image splashImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer tempBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;
    public int animFrame = 0;
    public static int lineHeight = font.getBaselinePosition() + 2;
    public static int screenState;
    public static int nextState;
    public static int resumeState;
    public static int timeLimit = 3000;
    public static int currentKeyAction = 9999;
    public static int counter = 0;
    public static int keyDelay = 0;
    public static boolean soundEnabled;
    public static boolean vibraEnabled;
    public static boolean paused;
    public int panelHeight = 170;
    public Vector messageLines = new Vector();
    public HighScoreScreen scoreScreen = null;
    public int margin = 5;
    public int contentWidth = 176 - 2 * margin;
    public static int cursorIndex;
    public static byte[][] newGrid = (byte[][]) null;
    public static int[] pathX = new int[50];
    public static int[] pathY = new int[50];
    public static int bonusesLeft;
    public static int cursorX;
    public static int cursorY;
    public static int cursorMode;
    public static int[] unitX = new int[200];
    public static int[] unitY = new int[200];
    public static int[] unitType = new int[200];
    public static boolean[] unitSelected = new boolean[200];
    public static int gold;
    public static int messageKind;
    public static int towerCount;
    public static int enemyCount;
    public static int spawnTimer;
    public static int spawnDelay;
    public static int waveTimer;
    public static int killCount;
    public static int cursorCol;
    public static int cursorRow;
    public static int mapWidth;
    public static int mapHeight;
    public static int tileSize;
    public static int startX;
    public static int startY;
    public static int exitX;
    public static int exitY;
    public static int selectedUnit;
    public static int selectedType;
    public static int buildCost;
    public static int sellPrice;
    public static int menuOffset;
    public static int menuTop;
    public static int helpPage;
    public static int helpPages;
    public int upgradeIndex;
    public static int shakeX;
    public static int shakeY;
    public static int shakeTimer;
    public static int flashTimer;
    public static int flashColor;
    public static int scrollX;
    public static int scrollY;
    public static int score;
    public static int health;
    public static int energy;
    public static int[] enemyX = new int[40];
    public static int[] enemyY = new int[40];
    public static int[] enemyWidth = new int[40];
    public static int[] enemyHeight = new int[40];
    public static byte[] enemyKind = new byte[40];
    public static byte[] enemyState = new byte[40];
    public static byte[] enemyFrame = new byte[40];
    public static int bonusesUsed;
    public static int[] effectType = new int[30];
    public static int[] effectStartX = new int[30];
    public static int[] effectStartY = new int[30];
    public static int[] effectTargetX = new int[30];
    public static int[] effectTargetY = new int[30];
    public static int[] effectStep = new int[30];
    public static int[] effectX = new int[30];
    public static int[] effectY = new int[30];
    public static int[] effectSpeed = new int[30];
    public static int[] effectDamage = new int[30];
    public static int[] effectSource = new int[30];
    public static int[] effectTarget = new int[30];
    public static int[] particleX = new int[200];
    public static int[] particleY = new int[200];
    public static int[] particleVX = new int[200];
    public static int[] particleVY = new int[200];
    public static int[] particleAX = new int[200];
    public static int[] particleAY = new int[200];
    public static int[] particleColor = new int[200];
    public static int[] particleSize = new int[200];
    public static int[] particleLife = new int[200];
    public static Image[] particleImage = new Image[200];
    public static int[] arcX = new int[200];
    public static int[] arcY = new int[200];
    public static int[] arcRadiusX = new int[200];
    public static int[] arcRadiusY = new int[200];
    public static int[] arcStart = new int[200];
    public static int[] arcAngle = new int[200];
    public static int[] arcColor = new int[200];
    public static int[] arcLife = new int[200];
    public static boolean[] arcVisible = new boolean[200];
    public static int[] arcOwner = new int[200];
    public static int[] arcSpinInterval = new int[200];
    public static int[] arcSpinTimer = new int[200];
    public static int[] arcSpinStep = new int[200];
    public static int[] arcOnTime = new int[200];
    public static int[] arcOffTime = new int[200];
    public static int[] arcBlinkTimer = new int[200];
    public static boolean savedGameExists;
    public static int level;
    public static int waveCount;
    public static int maxLevel = 0;
    public static int hudHeight = 14;
    public static int[] bonusSlots = new int[15];
    public int pendingWave;
    public TextRenderer textRenderer = null;
    public static int menuIndex;
    private Vector mainMenuItems = null;
    private Vector pauseMenuItems = null;
    public static boolean transitionClosing;
    public static int transitionOffset;
    public static boolean noticePending;

    private static void addEffect(int startX, int startY, int targetX, int targetY, int type, int damage, int speed,
            int source, int target) {
        int slot;
        if ((slot = findFreeIndex(effectType)) == -1) {
            return;
        }
        effectStartX[slot] = startX;
        effectStartY[slot] = startY;
        effectTargetX[slot] = targetX;
        effectTargetY[slot] = targetY;
        effectStep[slot] = 0;
        effectX[slot] = startX;
        effectY[slot] = startY;
        effectType[slot] = type;
        effectSpeed[slot] = speed;
        effectDamage[slot] = damage;
        effectSource[slot] = source;
        effectTarget[slot] = target;
    }

    // Moves the effect the given number of steps along its line, in 8.8 fixed point.
    private static void updateEffectPosition(int index, int step) {
        int dx = effectTargetX[index] - effectStartX[index];
        int dy = effectTargetY[index] - effectStartY[index];
        int steps;
        if (Math.abs(dx) > Math.abs(dy)) {
            steps = Math.abs(dx);
        } else {
            steps = Math.abs(dy);
        }
        if (step >= steps) {
            effectX[index] = effectTargetX[index];
            effectY[index] = effectTargetY[index];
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
                if (effectX[i] == effectTargetX[i] && effectY[i] == effectTargetY[i]) {
                    hitEnemy(effectTarget[i], effectType[i], effectDamage[i]);
                    if (effectType[i] == 5) {
                        // the blast also hits every further enemy in the area around its origin
                        int enemy = effectTarget[i];
                        while ((enemy = findEnemyInArea(effectStartX[i] - (effectTargetX[i] - effectStartX[i]),
                                effectStartY[i] - (effectTargetY[i] - effectStartY[i]),
                                effectStartX[i] + (effectTargetX[i] - effectStartX[i]),
                                effectStartY[i] + (effectTargetY[i] - effectStartY[i]), 3, enemy + 1)) != -1) {
                            hitEnemy(enemy, effectType[i], effectDamage[i]);
                        }
                    }
                    effectType[i] = -1979;
                } else {
                    if ((effectType[i] == 2 || effectType[i] == 3 || effectType[i] == 4)
                            && enemyX[effectTarget[i]] != -1979) {
                        effectTargetX[i] = enemyX[effectTarget[i]] + enemyWidth[effectTarget[i]] / 2;
                        effectTargetY[i] = enemyY[effectTarget[i]] + enemyHeight[effectTarget[i]] / 2;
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
                    effectStep[i] += effectSpeed[i];
                    if (effectType[i] != 4) {
                        updateEffectPosition(i, effectStep[i]);
                    }
                    if (effectType[i] == 4 && effectStep[i] >= 15) {
                        effectX[i] = effectTargetX[i];
                        effectY[i] = effectTargetY[i];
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
                            } else if (unitType[effectSource[i]] == 2) {
                                offsetX = 23;
                                offsetY = 4;
                            } else {
                                offsetX = 26;
                                offsetY = 7;
                            }
                        } else if (effectY[i] > effectStartY[i]) {
                            offsetX = 9;
                            offsetY = 15;
                        } else if (unitType[effectSource[i]] == 2) {
                            offsetX = 2;
                            offsetY = 5;
                        } else {
                            offsetX = 5;
                            offsetY = 5;
                        }
                        if (inView(unitX[effectSource[i]] + offsetX, unitY[effectSource[i]] + offsetY, 6, 7)) {
                            sprites[20].frame = effectStep[i] / effectSpeed[i] % 3;
                            sprites[20].setPosition(unitX[effectSource[i]] - scrollX + offsetX,
                                    unitY[effectSource[i]] - scrollY + hudHeight + offsetY);
                            sprites[20].draw(graphics);
                        }
                        break;
                    }
                case 2:
                    if (inView(effectX[i] - 3, effectY[i] - 3, 7, 7)) {
                        sprites[1].frame = unitType[effectSource[i]];
                        sprites[1].setPosition(effectX[i] - scrollX - 3, effectY[i] - scrollY + hudHeight - 3);
                        sprites[1].draw(graphics);
                    }
                    break;
                case 3:
                    if (inView(effectX[i] - 3, effectY[i] - 3, 7, 7)) {
                        sprites[9].frame = unitType[effectSource[i]];
                        sprites[9].setPosition(effectX[i] - scrollX - 3, effectY[i] - scrollY + hudHeight + 3);
                        sprites[9].draw(graphics);
                    }
                    break;
                case 4:
                    for (int n = 0; n <= unitType[effectSource[i]]; n++) {
                        drawSeismicWave(graphics, 8, effectStartX[i] - scrollX, effectStartY[i] - scrollY + hudHeight,
                                effectTargetX[i] - scrollX, effectTargetY[i] - scrollY + hudHeight, 16759127,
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
        clearObjects(particleImage);
        collectGarbage();
    }

    private static int addParticle(int x, int y, int vx, int vy, int ax, int ay, int size, int color) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] == -1979) {
                particleX[i] = x;
                particleY[i] = y;
                particleVX[i] = vx;
                particleVY[i] = vy;
                particleAX[i] = ax;
                particleAY[i] = ay;
                particleSize[i] = size;
                particleColor[i] = color;
                particleLife[i] = 3 + nextRandomAbs(1);
                particleImage[i] = null;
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
                    particleX[i] += particleVX[i] / 10;
                    particleY[i] += particleVY[i] / 10;
                    particleVX[i] += particleAX[i];
                    particleVY[i] += particleAY[i];
                }
            }
        }
    }

    private static void drawParticles(Graphics graphics) {
        for (int i = particleX.length - 1; i >= 0; i--) {
            if (particleX[i] != -1979) {
                if (particleImage[i] != null) {
                    graphics.drawImage(particleImage[i], particleX[i], particleY[i], 3);
                } else {
                    graphics.setColor(particleColor[i]);
                    graphics.fillRect(particleX[i] - scrollX - particleSize[i] / 2,
                            particleY[i] - scrollY + hudHeight - particleSize[i] / 2, particleSize[i],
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
                arcStart[i] = startAngle;
                arcAngle[i] = angle;
                arcColor[i] = color;
                arcLife[i] = life;
                arcVisible[i] = visible;
                arcOwner[i] = -1979;
                arcSpinTimer[i] = -1979;
                arcBlinkTimer[i] = -1979;
                return i;
            }
        }
        return -1;
    }

    private static void setArcTiming(int arc, int interval, int step) {
        arcSpinInterval[arc] = interval;
        arcOffTime[arc] = arcSpinInterval[arc];
        arcSpinStep[arc] = step;
        arcSpinTimer[arc] = arcSpinInterval[arc];
    }

    private static void updateArcs() {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979) {
                if (arcLife[i] != -1979) {
                    if (arcLife[i] <= 0) {
                        arcX[i] = -1979;
                        continue;
                    }
                    if (arcVisible[i]) {
                        arcLife[i]--;
                    }
                }
                if (arcBlinkTimer[i] != -1979 && --arcBlinkTimer[i] <= 0) {
                    arcVisible[i] = !arcVisible[i];
                    arcBlinkTimer[i] = arcVisible[i] ? arcOnTime[i] : arcOffTime[i];
                }
                if (arcSpinTimer[i] != -1979 && --arcSpinTimer[i] <= 0) {
                    // a step of 0 picks a random start angle instead of rotating
                    arcStart[i] = arcSpinStep[i] == 0 ? nextRandomAbs(360) : (arcStart[i] + arcSpinStep[i]) % 360;
                    arcSpinTimer[i] = arcSpinInterval[i];
                }
            }
        }
    }

    private static void drawArcs(Graphics graphics) {
        for (int i = arcX.length - 1; i >= 0; i--) {
            if (arcX[i] != -1979 && arcVisible[i]) {
                graphics.setColor(arcColor[i]);
                graphics.drawArc(arcX[i] - arcRadiusX[i] - scrollX, arcY[i] - arcRadiusY[i] - scrollY + hudHeight,
                        arcRadiusX[i] * 2, arcRadiusY[i] * 2, arcStart[i], arcAngle[i]);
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
        textRenderer = new TextRenderer();
        textRenderer.setFont(Font.getFont(0, 0, 8));
        textRenderer.lineSpacing = lineHeight;
        menuIndex = 0;
        loadImages();
        mainMenuItems = new Vector();
        mainMenuItems.addElement(getText("38"));
        mainMenuItems.addElement(getText("37"));
        mainMenuItems.addElement(getText("40"));
        mainMenuItems.addElement(getText("41"));
        mainMenuItems.addElement(getText("42"));
        pauseMenuItems = new Vector();
        pauseMenuItems.addElement(getText("38"));
        pauseMenuItems.addElement(getText("43"));
        pauseMenuItems.addElement(getText("44"));
        loadSettings();
        loadRecords();
        screenState = 1;
    }

    public final void showNotify() {
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMIDlet.instance).callSerially(this);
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
        waveCount = 0;
        score = 0;
        noticePending = false;
        beginLoading();
    }

    private void beginLoading() {
        System.gc();
        resetLevel();
        screenState = 14;
        repaint();
        Display.getDisplay(GameMIDlet.instance).callSerially(this);
    }

    private void openMainMenu() {
        savedGameExists = hasSavedGame();
        if (menuIndex == 0 && !savedGameExists) {
            menuIndex = 1;
        }
        startTransition();
        nextState = 3;
        repaint();
        serviceRepaints();
        Display.getDisplay(GameMIDlet.instance).callSerially(this);
    }

    private void pauseGame() {
        menuIndex = 0;
        resumeState = screenState;
        if ((resumeState == 21 || resumeState == 23) && messageKind == 2) {
            resumeState = 8;
        }
        if (resumeState == 21 || resumeState == 23) {
            resumeState = 6;
        }
        startTransition();
        nextState = 18;
        repaint();
        Display.getDisplay(GameMIDlet.instance).callSerially(this);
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
        fillUnused(bonusSlots);
        loadLevel(level);
    }

    private void resetLevel() {
        pendingWave = -1979;
        resetPlayer();
        resetEnemies();
        resetLevelData();
        resetShots();
        resetUnits();
        resetCursor();
        resetSpawns();
        resetBonuses();
        resetWaveState();
        compactLists();
    }

    private static void startTransition() {
        transitionOffset = -25;
        transitionClosing = false;
        screenState = 4;
    }

    private String loadLevelEndMessage() {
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
            loadMessage(path);
        }
        return path;
    }

    private String loadWaveMessage(int wave) {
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
            loadMessage(path);
        }
        return path;
    }

    private void checkWaveProgress() {
        if (health <= 0) {
            nextState = 16;
            loadMessage("13.d");
            showMessage(false);
            return;
        }
        if (countUsed(enemyX) == 0 && pendingEnemyCount() == 0) {
            compactLists();
            bonusesLeft = countUsed(bonusSlots) - bonusesUsed;
            int wave;
            if ((wave = nextWave()) == -1) {
                nextState = level < 3 ? 7 : 15;
                loadLevelEndMessage();
                showMessage(false);
                return;
            }
            if (wave != 0) {
                resetWaveState();
                boolean fromBuffer = false;
                if (level == 0 && waveCount == 0) {
                    loadMessage("2.d");
                } else if (level == 0 && waveCount == 1) {
                    loadMessage("14.d");
                } else {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("57").toLowerCase());
                    fromBuffer = true;
                }
                if (bonusesLeft > 0 && (energy < 75 || health < 100)) {
                    nextState = 8;
                } else {
                    nextState = 6;
                }
                waveCount++;
                resumeState = nextState;
                pendingWave = wave;
                showMessage(fromBuffer);
                updateHud();
                return;
            }
            updateHud();
            pendingWave = wave;
        }
    }

    private void finishGame() {
        switch (screenState) {
            case 15:
            case 16:
                stopSounds();
                createScoreScreen();
                if (scoreScreen.isHighScore(score)) {
                    scoreScreen.setScore(score);
                    Display.getDisplay(GameMIDlet.instance).setCurrent(scoreScreen);
                    scoreScreen.activate();
                    Thread.yield();
                } else {
                    scoreScreen = null;
                    collectGarbage();
                }
                openMainMenu();
                menuIndex = savedGameExists ? 0 : 1;
                break;
            default:
                break;
        }
    }

    private void updateGame() {
        switch (screenState) {
            case 6:
                if (pendingWave != -1979) {
                    if (loadWaveMessage(pendingWave) != null) {
                        pendingWave = -1979;
                        nextState = 6;
                        showMessage(false);
                        return;
                    }
                    pendingWave = -1979;
                } else if (noticePending) {
                    textBuffer.setLength(0);
                    textBuffer.append(getText("4"));
                    noticePending = false;
                    nextState = 6;
                    showMessage(true);
                }
                handleInput();
                updateCursor();
                checkWaveProgress();
                updateEnemies();
                updateEffects();
                updateUnits();
                updateParticles();
                updateArcs();
                break;
            case 7:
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
                updateShop();
                setShopPage(2);
                return;
            case 22:
            case 23:
                updateDialog();
                return;
            case 25:
                updateHelp();
                return;
            default:
                break;
        }
    }

    private void updateTransition() {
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
        if (screenState == 11) {
            screenState = 0;
            createScoreScreen();
            Display.getDisplay(GameMIDlet.instance).setCurrent(scoreScreen);
            scoreScreen.activate();
            Thread.yield();
        }
    }
}
