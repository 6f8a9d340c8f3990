import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable  {

	public static Image bufferImage;

	public static Image[] images = new Image[61];
	public static Sprite[] sprites = null;

	public int selectedIndex = 0;

	public static int nextState;

	public static final Random random = new Random();

	public int margin = 5;
	public int innerWidth = (176 - margin * 2);

	public static int cameraX, cameraY;

	public static int [] enemyType = new int[50];
	public static int [] blockX = new int[50];

	public static boolean dataLoaded = false;

	public static int highScore = 0;

	public static int levelNumber;
	public static int waveNumber;
	public static int waveCount;
	public static int animTimer2;
	public static int menuIndex;
	public static int menuCount;
	public static int menuOffset;
	public static int loadStep;
	public static int messageTimer;
	public static int scrollOffset;
	public static int selectionX;
	public static int selectionY;
	public static int towerCount;

	// Text panel bounds
	public static int x;
	public static int y;
	public static int panelWidth;
	public static int panelHeight;
	public static int animFrame2;
	public static int animTimer;
	public static int textAreaWidth;
	public static int textAreaHeight;

	public static int cameraTargetX;
	public static int cameraTargetY;
	public static int viewX;
	public static int viewY;
	public static int damage;
	public static int lifeCount;
	public static int accel;
	public static int energy2;
	public static int dropChance;
	public static int frameSel;
	public static int frameTimer;
	public static int halfScreen = 80;
	public static int infoLineY;
	public static int holdTimer = 0;

	// Enemy state, one slot per enemy
	public static int [] enemyX2 = new int[40];
	public static int [] enemyY = new int[40];
	public static byte [] enemyOffsetX = new byte[40];
	public static byte [] enemyOffsetY = new byte[40];
	public static int [] enemyW = new int[40];
	public static int [] enemyH = new int[40];
	public static byte [] enemyType2 = new byte[40];
	public static byte [] craftFlags = new byte[40];
	public static byte [] craftState = new byte[40];
	public static int [] directionX = new int[40];
	public static int [] directionY = new int[40];
	public static byte [] enemyDirection = new byte[40];
	public static byte [] enemyCategory = new byte[40];
	public static byte [] enemyTarget = new byte[40];
	public static int [] enemyHealth = new int[40];
	public static Sprite [] enemySprites = new Sprite[40];
	public static int [] weaponState = new int[40];
	public static int maxWaveIndex;
	public static int questProgress;
	public static int animFrame;

	// Wave table
	public static int [] dialogIds = new int[60];
	public static byte [] dialogSpeaker = new byte[60];
	public static byte [] dialogMood = new byte[60];
	public static byte [] dialogFlags = new byte[60];
	public static byte [] dialogLength = new byte[60];
	public static int dialogIndex;

	public static int [] effectType = new int[30];

	public GameScreen audio = null;
	public TextWrapper textRenderer = null;

	public static boolean keyLeft, fontLoaded;
	public static boolean inputLocked, keyDown, exitRequested, backPressed;
	public static boolean paused;

	public static final StringBuffer tempBuffer = new StringBuffer();

	public int linesPerPage;
	public int pageIndex, pageCount;
	public Vector dialogView;
	public static int lineHeight = GameCanvas.font.getBaselinePosition() + 2;

	public static int screenState;
	public static int frameCounter2 = 0;

	public static boolean isPlaying;

	public static int bonusMultiplier;
	public static int mapColsTiles;
	public static int mapHeight;
	public static int listTop;
	public static int listBottom;
	public static int hudHeight = 14;

	// Path waypoints
	public static int [] lineWidths = new int[15];
	public static int [] lineHeights = new int[15];

	public int defaultPanelHeight = 170;

	public static int tick = 0;

	public static byte [][] levelData = null;

	// -----------------------------------------------------------------------
	// DRAWING
	// -----------------------------------------------------------------------
	
	private static void drawPanelFrame(Graphics g) {
		g.setColor(0x4A6D90);
		g.fillRect(x, y, panelWidth, panelHeight);
		g.setColor(0x000000);
		g.drawLine(x + 1, y, x + panelWidth - 1, y); // Top border
		g.drawLine(x, y + 1, x, y + panelHeight - 1); // Left border
		g.drawLine(x + panelWidth, y + 1, x + panelWidth, y + panelHeight - 1); // Right border
		g.drawLine(x + 1, y + panelHeight, x + panelWidth - 1, y + panelHeight); // Bottom border
		g.setColor(0xA9C1DB);
		g.drawLine(x + 1, y + 2, x + panelWidth - 2, y + 2); // Top border inner
		g.drawLine(x + 1, y + 4, x + panelWidth - 2, y + 4); // Top border inner
		g.drawLine(x + 2, y + 1, x + 2, y + panelHeight - 2); // Left border inner
		g.drawLine(x + 4, y + 1, x + 4, y + panelHeight - 2); // Left border inner
		g.drawLine(x + 6, y + 1, x + 6, y + panelHeight - 2); // Left border inner
		g.drawLine(x + panelWidth - 2, y + 2, x + panelWidth - 2, y + panelHeight - 2); // Right border inner
		g.drawLine(x + 2, y + panelHeight - 2, x + panelWidth - 2, y + panelHeight - 2); // Bottom border inner
		g.drawImage(images[39], x - 1, y - 1, 20);
		g.drawImage(images[38], x + panelWidth + 2, y - 1, Graphics.TOP | Graphics.RIGHT);
	}

	private void drawTextPanel(Graphics g) {	
		
		if (pageIndex > 0) {
			sprites[51].frame = 1;
			sprites[51].setPosition(x + panelWidth / 2, y + 6);
			sprites[51].draw(g);
		}
		if (pageIndex < pageCount - 1) {
			sprites[51].frame = 0;
			sprites[51].setPosition(x + panelWidth / 2, y + panelHeight - 4 - 6);
			sprites[51].draw(g);
		}
		
		g.setClip(0, 0, 176, 208);
		int i = pageIndex * linesPerPage;
		g.setClip(0, 0, 176, 208);
		g.setColor(0xFFFFFF);
		if (isPlaying) {
			textRenderer.drawText(dialogView, i, x + animFrame2, y + panelHeight / 3, textAreaWidth, textAreaHeight, g, 1, 1);
		} else {
			textRenderer.drawText(dialogView, i, x + animFrame2, y + animTimer, textAreaWidth, textAreaHeight, g, 0, 1);
		}
	}

	private void drawPanel2(Graphics g) {
		g.setClip(0, hudHeight, 176, 208 - hudHeight);
		if (x != -1979) {
			drawPanelFrame(g);
			drawTextPanel(g);
		}
		drawFooter2(g);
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
		inputLocked = ((highScore & 2) != 0);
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
		if (inputLocked && holdTimer == 5) {
			setCamera(cameraTargetX, cameraTargetY - 20);
			selectBlock(findBlockAt(cameraTargetX, cameraTargetY));
		}
		if (keyDown && holdTimer == 5) {
			setCamera(cameraTargetX, cameraTargetY + 20);
			selectBlock(findBlockAt(cameraTargetX, cameraTargetY));
		}
		if (exitRequested) {
			highScore = 0;
			if (animTimer2 != -1979) {
				openMenu(3);
			} else if (canPlaceTower(false)) {
				openMenu(0);
			}
		}
		if (backPressed) {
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
			sprites[35].draw(g);
			g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
		}
		if (screenState == 6) {
			sprites[60].frame = canPlaceTower(true) ? Math.abs(frameSel) : 3;
			sprites[60].setPosition(cameraTargetX - viewX + (40 - infoLineY) / 2, 
					hudHeight + cameraTargetY - viewY + (40 - infoLineY) / 2);
			sprites[60].draw(g);
		}
		g.setClip(0, hudHeight, 176, 208 - hudHeight * 2);
	}

	//	------------------------------------------------------------------------
	//							ENEMIES
	//	------------------------------------------------------------------------
	
	private static void resetEnemies() {
		fillUnused(enemyX2);
		fillUnused(weaponState);
		maxWaveIndex = 0;
		questProgress = 0;
		animFrame = 0;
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
		switch (enemyType2[i]) {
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
		if (enemyType2[i] > 3) {
			sX = enemyH[i] / 2;
		}
		if (Math.abs((enemyX2[i] + enemyW[i] / 2) - lineWidths[enemyTarget[i]]) 
				> Math.abs((enemyY[i] + enemyH[i] / 2) - lineHeights[enemyTarget[i]] - sX)) {
			if (enemyX2[i] > lineWidths[enemyTarget[i]]) {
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
		if ((i = findFreeIndex(enemyX2)) == -1) {
			return;
		}
		enemyType2[i] = type;
		craftFlags[i] = (byte)(20 * category + nextRandom(20) / (category == 1 ? 2 : 1));
		craftState[i] = 10;
		enemyTarget[i] = starting;
		assignEnemySprite(i);
		loadEnemySize(i);
		enemyX2[i] = lineWidths[starting] - enemyW[i] / 2;
		enemyY[i] = lineHeights[starting] - enemyH[i] / 2;
		updateEnemyDirection(i);
		enemyOffsetX[i] = (byte)nextRandom(5);
		enemyOffsetY[i] = (byte)nextRandom(5);
		// Start just outside the map, on the side the enemy comes from
		switch (enemyDirection[i]) {
			case 1:
				enemyX2[i] = mapColsTiles * 20;
				break;
			case 2:
				enemyX2[i] = -enemyW[i];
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
		directionX[i] = enemyX2[i] * 10;
		directionY[i] = enemyY[i] * 10;
		enemyCategory[i] = enemyCategoryOf(type);
		enemyHealth[i] = enemyMaxHealth(type);
	}
	
	// Find an enemy of a specific category that is inside the given bounds
	private static int findEnemy(int x, int y, int width, int height, int category, int startIndex) {
		for (int i = startIndex; i < 40; i++) {
			if (craftFlags[i] == 0) {
				if (enemyX2[i] + enemyW[i] / 2 > x && enemyY[i] + enemyH[i] / 2 > y) {
					if (enemyX2[i] + enemyW[i] / 2 < width && enemyY[i] + enemyH[i] / 2 < height) {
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
		if (enemyX2[index] != -1979) {
			enemyHealth[index] -= damage;
			if (enemyHealth[index] <= 0) {
				addScore(enemyType2[index] 
						* (countUsed(lineWidths) - enemyTarget[index]) 
						* (bonusMultiplier + 1));
				addMoney(enemyReward(enemyType2[index]));
				if (enemyType2[index] != 1) {
					addEnemy(1, enemyX2[index] + enemyW[index] / 2 - 10, 
							enemyY[index] + enemyH[index] / 2 - 8, 0, 4);
				}
				enemyX2[index] = -1979;
				if (enemyType2[index] == 1) {
					return;
				}
				return;
			}
			switch (category) {
				case 5:
					weaponState[index] = 20 * damage;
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
		animFrame = (animFrame + 1) % 6;
		boolean releaseLock = true;
		for (int i = 0; i < 40; i++) {
			if (enemyX2[i] != -1979) {
				if (craftFlags[i] == 0) {
					if (weaponState[i] > 0) {
						weaponState[i]--;
						if (weaponState[i] % 3 == 0) {
							continue;
						}
					}
					switch (enemyDirection[i]) {
						case 1:
							directionX[i] -= craftState[i];
							break;
						case 2:
							directionX[i] += craftState[i];
							break;
						case 3:
							directionY[i] -= craftState[i];
							break;
						case 4:
							directionY[i] += craftState[i];
							break;
						default:
							break;
					}
					enemyX2[i] = directionX[i] / 10;
					enemyY[i] = directionY[i] / 10;
					if (lineWidths[enemyTarget[i]] > enemyX2[i] + enemyW[i] / 2 - 1) {
						if (lineWidths[enemyTarget[i]] < enemyX2[i] + enemyW[i] / 2 + 1) {
							if (lineHeights[enemyTarget[i]] > enemyY[i] + enemyH[i] / 2 - 1) {
								if (lineHeights[enemyTarget[i]] < enemyY[i] + enemyH[i] / 2 + 1) {
									updateEnemyDirection(i);
								}
							}
						}
					}
					if (enemyX2[i] < -enemyW[i] || enemyY[i] < -enemyH[i] 
							|| enemyX2[i] > mapColsTiles * 20 || enemyY[i] > mapHeight * 20) {
						loseHealth(enemyType2[i]);
						enemyX2[i] = -1979;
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
			if (enemyX2[i] != -1979 && craftFlags[i] == 0 
					&& inView(enemyX2[i] + enemyOffsetX[i] - 1, 
					enemyY[i] + enemyOffsetY[i] - 8 - 1, 15 + enemyType2[i] + 1, 3)) {
				g.setColor(0xFFFFFF);
				g.drawRect(enemyX2[i] + enemyOffsetX[i] - viewX - 1, 
						enemyY[i] + enemyOffsetY[i] - viewY + hudHeight - 8 - 1, 
						15 + enemyType2[i] + 1, 3);
				g.setColor(0x00FF00);
				g.fillRect(enemyX2[i] + enemyOffsetX[i] - viewX, 
						enemyY[i] + enemyOffsetY[i] - viewY + hudHeight - 8, 
						(enemyHealth[i] << 8 << 8) / (enemyMaxHealth(enemyType2[i]) << 8) * 
						(15 + enemyType2[i] << 8) >> 8 >> 8, 2);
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
			if (enemyX2[i] != -1979) {
				if (craftFlags[i] == 0) {
					if (enemyType2[i] == 1) {
						enemySprites[i].frame = (animFrame / 3);
					} else if (enemyType2[i] == 8) {
						switch (enemyDirection[i]) {
							case 1:
								enemySprites[i].frame = 0 + (4 * (animFrame / 3));
								break;
							case 2:
								enemySprites[i].frame = 2 + (4 * (animFrame / 3));
								break;
							case 3:
								enemySprites[i].frame = 3 + (4 * (animFrame / 3));
								break;
							case 4:
								enemySprites[i].frame = 1 + (4 * (animFrame / 3));
								break;
							default:
								break;
						}
					} else {
						if (enemyType2[i] == 5) {
							xW = 0;
							xE = 2;
							yS = 4;
							yN = 3;
							mW = 5;
							mH = 5;
						} else if (enemyType2[i] == 7) {
							xW = 3;
							xE = 4;
							yS = 6;
							yN = 1;
							mW = 15;
							mH = 11;
						}
						switch (enemyDirection[i]) {
							case 1:
								j = animFrame / 3 % 2;
								fX = enemyW[i] - xW;
								fY = (enemyH[i] - mH) / 2 - ((enemyType2[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 0;
								break;
							case 2:
								j = 4 + animFrame / 3 % 2;
								fX = -mW + xE;
								fY = (enemyH[i] - mH) / 2 - ((enemyType2[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 2;
								break;
							case 3:
								j = 6 + animFrame / 3 % 2;
								fX = (enemyW[i] - mW) / 2 + ((enemyType2[i] == 7) ? 1 : 0);
								fY = enemyH[i] - yS + ((enemyType2[i] == 7) ? 1 : 0);
								enemySprites[i].frame = 3;
								break;
							case 4:
								j = 2 + animFrame / 3 % 2;
								fX = (enemyW[i] - mW) / 2 + ((enemyType2[i] == 7) ? 1 : 0);
								fY = -mH + yN;
								enemySprites[i].frame = 1;
								break;
							default:
								break;
						}
					}
					if (inView(enemyX2[i] + enemyOffsetX[i], enemyY[i] + enemyOffsetY[i], enemyW[i], enemyH[i])) {
						enemySprites[i].setPosition(enemyX2[i] + enemyOffsetX[i] - viewX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight);
						enemySprites[i].draw(g);
					}
					if (enemyType2[i] == 5 && inView(enemyX2[i] + enemyOffsetX[i] + fX, 
							enemyY[i] + enemyOffsetY[i] + fY, 5, 5)) {
						sprites[18].frame = j;
						sprites[18].setPosition(enemyX2[i] + enemyOffsetX[i] - viewX + fX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight + fY);
						sprites[18].draw(g);
					} else if (enemyType2[i] == 7 && inView(enemyX2[i] + enemyOffsetX[i] + fX, 
							enemyY[i] + enemyOffsetY[i] + fY, 15, 11)) {
						sprites[16].frame = j;
						sprites[16].setPosition(enemyX2[i] + enemyOffsetX[i] - viewX + fX, 
								enemyY[i] + enemyOffsetY[i] - viewY + hudHeight + fY);
						sprites[16].draw(g);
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
}
