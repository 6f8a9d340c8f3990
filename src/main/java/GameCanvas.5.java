import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends FullCanvas implements Runnable {
	public static Image screenImage;
	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer tempBuffer = new StringBuffer();
	public static Image[] images = new Image[61];
	public static Sprite[] sprites = null;
	public int currentFrame = 0;
	public static int charWidth;
	public static int gameMode;
	public static Font font = Font.getFont(0, 0, 8);
	public static int lineHeight = font.getBaselinePosition() + 2;
	public static int fireCooldown;
	public static int previousState;
	public static int savedState;
	public static int messageDelay = 3000;
	public static int maxScore = 9999;
	public static int score = 0;
	public static boolean initialized = false;
	public static int levelIndex = 0;
	public static boolean exitPressed;
	public static boolean confirmPressed;
	public static boolean gameOver;
	public static boolean downPressed;
	public static boolean leftPressed;
	public static boolean downHeld;
	public static boolean backPressed;
	public int menuIndex = 0;
	public int menuOffset = 0;
	public static RecordStore recordStore = null;
	public static RecordStore optionsStore = null;
	public Vector textLines = new Vector();
	public int margin = 5;
	public int textWidth = 176 - 2 * margin;
	public byte[][] levelData;
	public static int[] pathX = new int[50];
	public static int[] pathY = new int[50];
	public static int[] pathDirection = new int[50];
	public static int[] pathLength = new int[50];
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
	public static int[] cellPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};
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
	public static int imageWidth;
	public static int imageHeight;
	public static int dropCount;
	public static boolean panelClosing;
	public static int labelWidth;
	public static int lineIndex;
	public static int lineCount;
	public static int flashTimer;
	public static int nextUpgradeCost;
	public static int selectedCooldown;
	public static int bossX;
	public static int bossY;
	public static int bossState;
	public static int fadeAlpha;
	public static int bossHealth;
	public static int bossHealthNext;
	public static int bossPhase;
	public static int spriteWidth;
	public static int spriteHeight;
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
	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int viewX;
	public static int viewY;
	public static int lifeCount;
	public static int accel;
	public static int energy2;
	public static int dropChance;
	public static int[] enemyX2 = new int[40];
	public static int[] enemyY = new int[40];
	public static int[] enemyW = new int[40];
	public static int[] enemyH = new int[40];
	public static byte[] enemyState = new byte[40];
	public static int FRAME_ANIMACE_ST = 14;
	public Vector dialogView;
	public TextWrapper textRenderer = null;

	// returns 0 when done, 1 when money is short, 2 when the balance is short
	private byte placeBlock(final int i, final int i3, final int towerType) {
		int slot = 0;
		if ((slot = findFreeIndex(bulletX)) == -1) {
			return 0;
		}
		final int sellPrice = getSellPrice(towerType, 0);
		if (dropChance < sellPrice && towerType != 0) {
			return 2;
		}
		final int buildCost = getTowerCost(towerType, 0);
		if (lifeCount < buildCost) {
			return 1;
		}
		cellValues[slot] = towerType;
		cellLimits[slot] = 0;
		enemyLife[slot] = getTowerRange(cellValues[slot], cellLimits[slot]);
		enemyFrame[slot] = getUpgradeCost(cellValues[slot], cellLimits[slot]);
		enemyScreenX[slot] = getTowerDamage(cellValues[slot], cellLimits[slot]);
		enemyReward[slot] = enemyScreenX[slot];
		enemyTrack[slot] = getTowerPriority(cellValues[slot]);
		enemyDistance[slot] = sellPrice;
		enemyLane[slot] = getTowerSlot(cellValues[slot]);
		enemySpeed[slot] = 12;
		enemyAlive[slot] = false;
		assignTowerSprite(slot);
		copyTowerStats(slot);
		bulletX[slot] = i + 20 - bulletType[slot] / 2;
		bulletY[slot] = i3 + 20 - bulletLife[slot] / 2 - 4;
		enemyX[slot] = 0;
		insertSorted(slot);
		addMoney(-buildCost);
		selectBlock(slot);
		setTile(i / 20, i3 / 20, (byte) 2);
		setTile(i / 20 + 1, i3 / 20, (byte) 2);
		dropChance = netBalance();
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 11, 0,
				8);
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 22, 1,
				6);
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 33, 2,
				4);
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 44, 3,
				2);
		return 0;
	}

	private byte upgradeBlock(final int slot) {
		final int realNextUpgradeCost = getSellPrice(cellValues[slot], cellLimits[slot] + 1);
		final int realUpgradeCost = getSellPrice(cellValues[slot], cellLimits[slot]);
		if (dropChance < realNextUpgradeCost - realUpgradeCost && cellValues[slot] != 0) {
			return 2;
		}
		final int buyCost = getTowerCost(cellValues[slot], cellLimits[slot] + 1)
				- getTowerCost(cellValues[slot], cellLimits[slot]);
		if (lifeCount < buyCost) {
			return 1;
		}
		cellLimits[slot]++;
		enemyLife[slot] = getTowerRange(cellValues[slot], cellLimits[slot]);
		enemyFrame[slot] = getUpgradeCost(cellValues[slot], cellLimits[slot]);
		enemyScreenX[slot] = getTowerDamage(cellValues[slot], cellLimits[slot]);
		enemyTrack[slot] = getTowerPriority(cellValues[slot]);
		enemyDistance[slot] = realNextUpgradeCost;
		addMoney(-buyCost);
		selectBlock(slot);
		dropChance = netBalance();
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 11, 0,
				8);
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 22, 1,
				6);
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 33, 2,
				4);
		addEnemy(0, bulletX[slot] + bulletType[slot] / 2 - 20, bulletY[slot] + bulletLife[slot] - 44, 3,
				2);
		return 0;
	}

	private static byte demolishBlock(final int slot) {
		if (cellValues[slot] == 0 && dropChance < getSellPrice(cellValues[slot], cellLimits[slot])) {
			return 2;
		}
		// refunds three quarters of the cost
		addMoney(getTowerCost(cellValues[slot], cellLimits[slot]) / 4 * 3);
		setTile((bulletX[slot] + bulletType[slot] / 2 - 20) / 20,
				(bulletY[slot] + 4 + bulletLife[slot] / 2 - 20) / 20, (byte) 0);
		setTile((bulletX[slot] + bulletType[slot] / 2) / 20,
				(bulletY[slot] + 4 + bulletLife[slot] / 2 - 20) / 20, (byte) 0);
		bulletX[slot] = -1979;
		removeIndex(slot);
		selectBlock(-1979);
		dropChance = netBalance();
		return 0;
	}

	private static void drawShots(final int slot) {
		for (int r = enemyLife[slot]; r >= 20; r -= 10) {
			final int current = addArc(bulletX[slot] + bulletType[slot] / 2, bulletY[slot] + bulletLife[slot] / 2, r, r,
					nextRandomAbs(360), 300 + nextRandomAbs(30), 65280, -1979, true);
			setArcTiming(current, 2, 10 * (r % 20 == 0 ? -1 : 1));
			setArcOwner(slot, current);
		}
	}

	private static void selectBlock(final int slot) {
		removeArcsOwnedBy(animTimer2);
		if (slot != -1979) {
			drawShots(slot);
		}
		animTimer2 = slot;
	}

	private static int sumOwned(final boolean beSell) {
		int sum = 0;
		for (int i = 0; i < 200; i++) {
			if (bulletX[i] == -1979) {
				continue;
			}
			if (cellValues[i] == 0 && beSell) {
				sum += enemyDistance[i];
			} else if (cellValues[i] != 0 && !beSell) {
				sum += enemyDistance[i];
			}
		}
		return sum;
	}

	private static int netBalance() {
		int camesBase = 0;
		for (int i = 0; i < 200; i++) {
			if (bulletX[i] != -1979) {
				if (cellValues[i] == 0) {
					camesBase += enemyDistance[i];
				} else {
					camesBase -= enemyDistance[i];
				}
			}
		}
		return camesBase;
	}

	private static int findBlockAt(final int i, final int i3) {
		for (int slot = 0; slot < 200; slot++) {
			if (bulletX[slot] == i + 20 - bulletType[slot] / 2
					&& bulletY[slot] == i3 + 20 - bulletLife[slot] / 2 - 4) {
				return slot;
			}
		}
		return -1979;
	}

	private static void updateFacing(final int slot, final int who) {
		final int dx = bulletX[slot] - enemyX2[who];
		final int dy = bulletY[slot] - enemyY[who];
		final int dx_i = Math.abs(dx);
		final int dy_i = Math.abs(dy);
		final int fx = dx_i > dy_i ? dy_i * 10 / dx_i : dx_i * 10 / dy_i;
		switch (cellValues[slot]) {
		case 2:
			enemyX[slot] = fx < 5 ? 1 : 0;
			return;
		case 3:
			if (fx < 5) {
				enemyX[slot] = dx_i > dy_i ? 3 : 1;
				return;
			}
			enemyX[slot] = dx * dy < 0 ? 2 : 0;
			break;
		default:
			break;
		}
	}

	private static void fireShot(final int slot, final int who) {
		int srcX = bulletX[slot];
		int srcY = bulletY[slot];
		int dstX = enemyX2[who] + enemyW[who] / 2;
		int dstY = enemyY[who] + enemyH[who] / 2;
		if (cellValues[slot] == 5) {
			switch (cellLimits[slot]) {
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
			dstX = bulletX[slot] + bulletType[slot] / 2 + enemyLife[slot];
			dstY = bulletY[slot] + bulletLife[slot] / 2 + enemyLife[slot] - 10;
		} else if (cellValues[slot] == 4) {
			switch (cellLimits[slot]) {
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
			srcX += bulletType[slot] / 2;
			srcY += bulletLife[slot] / 2;
		}
		addEffectLine(srcX, srcY, dstX, dstY, cellValues[slot], enemyFrame[slot], enemyTrack[slot], slot, who);
	}

	private static void updateEntities() {
		for (int i = 0; i < 200; i++) {
			if (bulletX[i] == -1979) {
				continue;
			}
			if (enemySpeed[i] > 0) {
				enemySpeed[i]--;
				continue;
			}
			enemyReward[i]--;
			if (cellValues[i] == 0) {
				if (enemyReward[i] <= 0) {
					enemyReward[i] = enemyScreenX[i];
					switch (cellLimits[i]) {
					case 0:
						addEnemy(2, bulletX[i] + 10, bulletY[i] + 1, 0, 4);
						break;
					case 1:
						addEnemy(2, bulletX[i] + 4, bulletY[i] + 1, 0, 4);
						addEnemy(2, bulletX[i] + 14, bulletY[i] - 4, nextRandomAbs(10), 4);
						break;
					case 2:
						addEnemy(2, bulletX[i] + 4, bulletY[i] + 1, 0, 4);
						addEnemy(2, bulletX[i] + 14, bulletY[i] - 4, nextRandomAbs(10), 4);
						addEnemy(2, bulletX[i] + 16, bulletY[i] + 3, nextRandomAbs(20), 4);
						break;
					default:
						break;
					}
				}
				continue;
			}
			if (enemyReward[i] <= 0 || enemyReward[i] == enemyScreenX[i] / 2) {
				final int who;
				if ((who = findEnemy(bulletX[i] + bulletType[i] / 2 - enemyLife[i],
						bulletY[i] + bulletLife[i] / 2 - enemyLife[i],
						bulletX[i] + bulletType[i] / 2 + enemyLife[i],
						bulletY[i] + bulletLife[i] / 2 + enemyLife[i], enemyLane[i], 0)) == -1) {
					if (enemyAlive[i]) {
						enemyAlive[i] = false;
					}
					continue;
				}
				updateFacing(i, who);
				if (!enemyAlive[i] && (cellValues[i] == 4 || cellValues[i] == 5)
						&& enemyReward[i] <= enemyScreenX[i] / 3) // ready
				{
					// special pre animation
					if (cellValues[i] == 4) {
						switch (cellLimits[i]) {
						case 0:
							addEnemy(3, bulletX[i] + 11, bulletY[i] + 12,
									0, enemyScreenX[i] / 2 * 40 / 120);
							break;
						case 1:
							addEnemy(4, bulletX[i] + 10, bulletY[i] + 7,
									0, enemyScreenX[i] / 2 * 40 / 120);
							break;
						case 2:
							addEnemy(5, bulletX[i] + 9, bulletY[i] + 5,
									0, enemyScreenX[i] / 2 * 40 / 120);
							break;
						default:
							break;
						}
					} else if (cellValues[i] == 5) {
						switch (cellLimits[i]) {
						case 0:
							addEnemy(6, bulletX[i] - 5, bulletY[i] + 6,
									0, enemyScreenX[i] / 3 * 40 / 120 + 2);
							break;
						case 1:
							addEnemy(7, bulletX[i] - 6, bulletY[i] + 4,
									0, enemyScreenX[i] / 3 * 40 / 120 + 2);
							break;
						case 2:
							addEnemy(8, bulletX[i] - 7, bulletY[i] + 1,
									0, enemyScreenX[i] / 3 * 40 / 120 + 2);
							break;
						default:
							break;
						}
					}
					enemyAlive[i] = true; // ready after pre animation
					if (enemyReward[i] != enemyScreenX[i] / 3) {
						enemyReward[i] = enemyScreenX[i] / 3; // in order to finish possible animations pending
					}
				}
				// shot if ready
				if (enemyReward[i] <= 0 && (enemyAlive[i] || cellValues[i] != 4
						&& cellValues[i] != 5)) {
					// shot the enemy
					fireShot(i, who);
					enemyReward[i] = enemyScreenX[i];
					enemyAlive[i] = false;
				}
			} else if (enemyAlive[i]) {
				enemyAlive[i] = false;
			}
		}
	}

	private static void drawSprites(final Graphics g) {
		for (int i = 0; i < 200; i++) {
			if (activeSlots[i] != -1979
					&& enemySpeed[activeSlots[i]] == 0
					&& inView(bulletX[activeSlots[i]], bulletY[activeSlots[i]], bulletType[activeSlots[i]],
							bulletLife[activeSlots[i]])) {
				slotTiles[activeSlots[i]].frame = cellLimits[activeSlots[i]] + enemyX[activeSlots[i]] * 3;
				slotTiles[activeSlots[i]].setPosition(bulletX[activeSlots[i]] - viewX, bulletY[activeSlots[i]] - viewY
						+ FRAME_ANIMACE_ST);
				slotTiles[activeSlots[i]].paint(g);
			}
		}
		g.setClip(0, FRAME_ANIMACE_ST, 176, 208 - 2 * FRAME_ANIMACE_ST);
	}

	private void refreshSelection() {
		// the map cursor's type when nothing is selected, else the selected tower's
		final int towerType = animTimer2 == -1979 ? cameraMaxY : cellValues[animTimer2];
		final int level;
		lineIndex = level = animTimer2 == -1979 ? 0 : cellLimits[animTimer2];
		bossPhase = getTowerSpriteId(towerType);
		spriteWidth = sprites[bossPhase].width;
		spriteHeight = sprites[bossPhase].height;
		caption = getWaveName(towerType);
		fuelLevel = getTowerSlot(towerType);
		lineCount = getUpgradeCost(towerType, level);
		flashTimer = getTowerRange(towerType, level);
		nextUpgradeCost = towerType == 0 ? 0 : 200
				- getTowerDamage(towerType, level);
		selectedCooldown = getSellPrice(towerType, level);
		bossHealth = getTowerCost(towerType, level);
		// stats of the next level
		if (level + 1 < 3) {
			bossX = getUpgradeCost(towerType, level + 1);
			bossY = getTowerRange(towerType, level + 1);
			bossState = 200 - getTowerDamage(towerType, level + 1);
			fadeAlpha = getSellPrice(towerType, level + 1);
			bossHealthNext = getTowerCost(towerType, level + 1);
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
		fireCooldown = 21;
		imageX = -1979;

		if (cardImage != null) {
			cardImage = null;
			System.gc();
		}
		cardImage = Image.createImage(dragY + 1, energy + 1);

		paintScreen();
		isPaused = false;
		panelClosing = false;
	}

	private static void startClose() {
		isPaused = true;
		panelClosing = true;
		fireCooldown = 6;
	}

	private void openPreview() {
		cameraMaxX = 1;
		paintScreen();
		imageOffsetY = 9 + lineHeight + 1;
		dropCount = ammo + dragY + 1;
		imageWidth = labelWidth + 2;
		imageHeight = 60;
		imageX = dropCount;
		fireCooldown = 21;

		if (backgroundImage2 != null) {
			backgroundImage2 = null;
			System.gc();
		}
		backgroundImage2 = Image.createImage(imageWidth + 1, imageHeight + 1);
		final Graphics g = backgroundImage2.getGraphics();
		g.setFont(font);
		drawSmallFrame(g);
		drawSideStats(g);
		panelClosing = false;
	}

	private void returnToMenu() {
		paintScreen();
		imageX = dropCount - imageWidth;
		cameraMaxX = 3;
		paintScreen();
		fireCooldown = 21;
		panelClosing = true;
	}

	private void animate() {
		if (fireCooldown == 22) {
			frameCounter -= 40;
			if (frameCounter < 0) {
				frameCounter = 0;
				dirtyFlags = 0;
				paintScreen();
				fireCooldown = 21;
				repaint();
				Display.getDisplay(MainMidlet.midlet).callSerially(this);
			}
		}
		if (fireCooldown != 23) {
			return;
		}
		if (imageX == -1979) {
			if (isPaused) {
				panelY += 30;
				if (panelY >= 208) {
					panelY = 208;
					fireCooldown = 6;
				}
				repaint();
				serviceRepaints();
			} else {
				panelY -= 30;
				if (panelY <= 208 - energy - dashTimer + 5) {
					panelY = 208 - energy - dashTimer + 5;
					fireCooldown = 21;
				}
				repaint();
				serviceRepaints();
			}
		}
		if (imageX != -1979) {
			if (panelClosing) {
				imageX -= 5;
				if (imageX > (dropCount - imageWidth)) {
					return;
				}
				imageX = -1979;
				cameraMaxX = 3;
				paintScreen();
			} else {
				imageX += 5;
				if (imageX >= dropCount) {
					imageX = dropCount;
					fireCooldown = 21;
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
			paintScreen();

			resetAndRedraw();
		}
		if (fireCooldown != 21) {
			return;
		}
		updateKeyFlags(key);

		if (gameOver) {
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
			paintScreen();
			resetAndRedraw();
		}
		if (downPressed) {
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
				if (cellLimits[animTimer2] + 1 < 3) {
					openPreview();
				}
				break;
			case 4:
				cameraMaxX = 3;
				break;
			default:
				break;
			}
			paintScreen();
			resetAndRedraw();
		}
		if (leftPressed) {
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
			paintScreen();
			resetAndRedraw();
		}
		if (downHeld) {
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
			paintScreen();
			resetAndRedraw();
		}
		if (confirmPressed) {
			switch (cameraMaxX) {
			case 0:
				dirtyFlags = placeBlock(cameraTargetX, cameraTargetY, cameraMaxY);
				break;
			case 1:
				dirtyFlags = upgradeBlock(animTimer2);
				break;
			case 2:
				confirmPurchase();
				break;
			case 4:
				dirtyFlags = demolishBlock(animTimer2);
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
				TextWrapper.prepare();
				dialogView = textRenderer.wrapText(textBuffer.toString(), dragY - 36);
				paintScreen();
				frameCounter = 920;
				fireCooldown = 22;
			}
			resetAndRedraw();
		}
		if (exitPressed || (backPressed && cameraMaxX == 5)) {
			startClose();
			resetAndRedraw();
		}
	}

}
