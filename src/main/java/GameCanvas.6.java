import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {

	public static Image backgroundImage;

	public static final StringBuffer textBuffer = new StringBuffer();
	public static final StringBuffer keyBuffer = new StringBuffer();

	public static Image[] images = new Image[61];
	public static Sprite[] sprites = null;

	public static int charWidth;

	public static int fontHeight;

	public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static int lineHeight = font.getBaselinePosition() + 2;

	public static int currentMode;
	public static int returnMode;

	public static boolean confirmPressed;
	public static boolean upPressed;
	public static boolean downPressed;

	public int cursorY = 0;
	public int pageItemCount = 170;
	public Vector items = new Vector();

	public int margin = 5;
	public int innerWidth = 176 - 2 * margin;

	public static int scrollX;
	public static int scrollY;
	public static int frameCounter = 0;
	public static int capacity;
	public static int secondCount;
	public static int firstCount;
	public static int secondPrice;
	public static int firstPrice;

	public static int[] itemAmounts = new int[200];
	public static int[] itemLevels = new int[200];
	// 1 = wide cell, 0 = narrow cell of the progress bar
	public static int[] cellPattern = {1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 1, 0, 0, 0, 0, 1};

	public static int selectedItem;
	public static int panelMode;
	public static int pageIndex;
	public static int panelX;
	public static int panelY;
	public static int panelWidth;
	public static int panelHeight;
	public static int iconX;
	public static int iconY;
	public static int iconWidth;
	public static int iconHeight;
	public static int itemCount;
	public static int labelWidth;
	public static int starLevel;
	public static int power;
	public static int range;
	public static int speed;
	public static int price;
	public static int upgradedPower;
	public static int upgradedRange;
	public static int upgradedSpeed;
	public static int upgradedPrice;
	public static int buyPrice;
	public static int upgradePrice;
	public static int itemSprite;
	public static int itemSpriteWidth;
	public static int itemSpriteHeight;
	public static int indicatorFlags;
	public static String panelTitle;
	public static boolean hideTop;
	public static boolean hideBottom;
	public static int lastPage;
	public static Image panelImage = null;
	public static Image iconImage = null;
	public byte messageState;

	public static int dialogX;
	public static int dialogY;
	public static int dialogWidth;
	public static int dialogHeight;
	public static boolean dialogClosing;
	public static int portraitX;
	public static int portraitY;
	public static int portraitWidth;
	public static int portraitHeight;
	public static boolean portraitLeaving;
	public static int textLeft;
	public static int textTop;
	public static int textWidth;
	public static int textHeight;
	public static boolean dialogBlocking;

	public static int cash;
	public static int progress;
	public static int money;
	public static int barHeight = 14;

	public Vector textLines;
	public int linesPerPage;
	public int dialogPage;
	public int dialogPageCount;
	public TextWrapper textRenderer = null;

	private static void drawStaticUI(Graphics g) {
		// panel background and outer border
		g.setColor(4877712);
		g.fillRect(0, 0, panelWidth + 1, panelHeight + 1);
		g.setColor(0);
		g.drawLine(1, 0, panelWidth - 1, 0);
		g.drawLine(0, 1, 0, panelHeight - 1);
		g.drawLine(panelWidth, 1, panelWidth, panelHeight - 1);
		g.drawLine(1, panelHeight, panelWidth - 1, panelHeight);

		// inner light lines
		g.setColor(11125211);
		g.drawLine(1, 2, panelWidth - 2, 2);
		g.drawLine(1, 4, panelWidth - 2, 4);
		g.drawLine(2, 1, 2, panelHeight - 2);
		g.drawLine(4, 1, 4, panelHeight - 2);
		g.drawLine(6, 1, 6, panelHeight - 2);
		g.drawLine(panelWidth - 2, 2, panelWidth - 2, panelHeight - 2);
		g.drawLine(2, panelHeight - 2, panelWidth - 2, panelHeight - 2);

		// opening on the right edge where the icon panel joins
		if (panelMode == 1) {
			g.setColor(4877712);
			g.fillRect(panelWidth - 2, iconY + 1, 3, iconHeight - 1);
			int rowY = iconY + 4 + 4;
			g.drawImage(images[59], panelWidth - 4, rowY + 3, 20);
			g.drawImage(images[59], panelWidth - 4, 13 + rowY + 3, 20);
			g.drawImage(images[59], panelWidth - 4, 26 + rowY + 3, 20);
			g.drawImage(images[59], panelWidth - 4, 39 + rowY + 3, 20);
		}
	}

	private static void drawFuncBtn(Graphics g) {
		g.setColor(4877712);
		g.fillRect(0, 0, iconWidth + 1, iconHeight + 1);
		g.setColor(0);
		g.drawLine(0, 0, iconWidth - 1, 0);
		g.drawLine(iconWidth, 1, iconWidth, iconHeight - 1);
		g.drawLine(0, iconHeight, iconWidth - 1, iconHeight);
	}

	private void drawMsgBtn(Graphics g, String label, String value, boolean selected) {
		textBuffer.setLength(0);
		textBuffer.append(value);
		int numW = textBuffer.length() * (charWidth + 1);
		int labelW = font.stringWidth(label);
		int btnW = labelW + numW + (numW > 0 ? 20 : 11);
		int btnH = lineHeight + 4;
		int bx = panelX + panelWidth - btnW - btnW / 5;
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
		if (selected && currentMode == 21) {
			g.setColor(16711680);
			g.drawRect(bx + labelAreaW + 2, panelY - btnH + 3, btnW - labelAreaW - 5, btnH - 4);
		}
	}

	private static void drawJumpToPageBtn(Graphics g, int x, int y, int w, int h) {
		if (panelMode == 0 && pageIndex - 1 >= 0 || panelMode == 1 || panelMode == 3) {
			sprites[41].frame = 0;
			sprites[41].setPosition(x, y + (h - 9) / 2);
			sprites[41].paint(g);
		}
		if (panelMode == 0 && pageIndex + 1 <= lastPage || panelMode == 4 || panelMode == 3 && itemLevels[selectedItem] + 1 < 3) {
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
		sprites[43].frame = starLevel >= 1 ? 0 : 1;
		sprites[43].setPosition(x + w - 14, y);
		sprites[43].paint(g);
		sprites[43].frame = starLevel >= 2 ? 0 : 1;
		sprites[43].setPosition(x + w - 7 + 1, y);
		sprites[43].paint(g);

		g.setClip(0, 0, 176, 208);

		g.setColor(0);
		g.drawLine(x, y + sprites[43].height / 2, x + w - 21 - 3, y + 2);

		int statsY = y + 4 + 1;
		if (itemSprite == 4) {
			g.drawImage(images[45], x + w - labelWidth - 1, statsY, 24);
		} else {
			g.drawImage(images[47], x + w - labelWidth - 1, statsY, 24);
		}

		drawLabelBox(g, x + w - labelWidth, statsY + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(power).append("").toString(), 0);
		drawLabelBox(g, x + w - labelWidth, statsY + 13 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(range).append("").toString(), 0);
		drawLabelBox(g, x + w - labelWidth, statsY + 26 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(speed).append("").toString(), 0);
		// -1979 means no item is selected
		int amount = selectedItem == -1979 ? pageIndex : itemAmounts[selectedItem];
		drawLabelBox(g, x + w - labelWidth, statsY + 39 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2,
				new StringBuffer().append(price).append("").toString(), money < price && amount != 0 && panelMode == 0 ? 16711680 : 0);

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

		sprites[itemSprite].frame = starLevel + (panelMode == 1 ? 1 : 0);
		sprites[itemSprite].setPosition(x + (boxW - itemSpriteWidth) / 2, statsY + (boxH - itemSpriteHeight) / 2);
		sprites[itemSprite].paint(g);

		g.setClip(0, 0, 176, 208);

		int flagsX = x + boxW + 2 + 9;
		int flagsY = statsY + 52 + 3;
		int flagsW = w - (boxW + 1 + 9 + 1);
		int flagsH = lineHeight + 2;

		drawLabelBox(g, flagsX, flagsY, flagsW, flagsH, "", 0);

		if (indicatorFlags != 1 && indicatorFlags != 3) {
			sprites[57].frame = 0;
		} else {
			sprites[57].frame = 1;
		}
		sprites[57].setPosition(flagsX + (flagsW / 2 - 17) / 2, flagsY + (flagsH - 7) / 2);
		sprites[57].paint(g);

		if (indicatorFlags != 2 && indicatorFlags != 3) {
			sprites[57].frame = 2;
		} else {
			sprites[57].frame = 3;
		}
		sprites[57].setPosition(flagsX + flagsW / 2 + (flagsW / 2 - 17) / 2, flagsY + (flagsH - 7) / 2);
		sprites[57].paint(g);

		g.setClip(0, 0, panelWidth, panelHeight);
	}

	private void drawFuncBtnItem(Graphics g) {
		sprites[43].frame = 0;
		sprites[43].setPosition(1, 3);
		sprites[43].paint(g);
		sprites[43].frame = starLevel >= 0 ? 0 : 1;
		sprites[43].setPosition(9, 3);
		sprites[43].paint(g);
		sprites[43].frame = starLevel >= 1 ? 0 : 1;
		sprites[43].setPosition(17, 3);
		sprites[43].paint(g);

		g.setClip(0, 0, iconWidth, iconHeight);

		drawLabelBox(g, 0, 8 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(upgradedPower).append("").toString(), 0);
		drawLabelBox(g, 0, 21 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(upgradedRange).append("").toString(), 0);
		drawLabelBox(g, 0, 34 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(upgradedSpeed).append("").toString(), 0);
		int amount = selectedItem == -1979 ? pageIndex : itemAmounts[selectedItem];
		drawLabelBox(g, 0, 47 + (13 - fontHeight - 2) / 2, labelWidth, fontHeight + 2, new StringBuffer().append(upgradedPrice).append("").toString(),
				money < upgradedPrice - price && amount != 0 ? 16711680 : 0);
	}

	private void drawMenuBar(Graphics g, int x, int y, int w) {
		int offsetY = 0;

		if (!hideTop) {
			if (pageIndex == 0) {
				g.setColor(1651286);
				g.drawRect(x - 2, y - 2, w + 3, fontHeight + 5);
				g.setColor(2574443);
				g.fillRect(x - 1, y - 1, w + 2, fontHeight + 4);
			}
			offsetY = 15;

			g.drawImage(images[58], x, y, 20);
			drawLabelBox(g, x + 33 + 2, y, labelWidth, fontHeight + 2, new StringBuffer().append(firstPrice).append("$").toString(), 0);
			drawLabelBox(g, x + 33 + 2 + labelWidth + 4, y, labelWidth, fontHeight + 2, new StringBuffer().append(firstCount).append("x").toString(), 0);

			sprites[54].frame = 0;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4), y);
			sprites[54].paint(g);

			sprites[54].frame = 1;
			sprites[54].setPosition(x + 33 + 2 + 2 * (labelWidth + 4) + 10 + 2, y);
			sprites[54].paint(g);

			g.setClip(0, 0, 176, 208);
		}

		if (!hideBottom) {
			if (pageIndex == 1) {
				g.setColor(1651286);
				g.drawRect(x - 2, y + offsetY - 2, w + 3, fontHeight + 5);
				g.setColor(2574443);
				g.fillRect(x - 1, y + offsetY - 1, w + 2, fontHeight + 4);
			}
			g.drawImage(images[56], x, y + offsetY, 20);
			drawLabelBox(g, x + 33 + 2, y + offsetY, labelWidth, fontHeight + 2, new StringBuffer().append(secondPrice).append("$").toString(), 0);
			drawLabelBox(g, x + 33 + 2 + labelWidth + 4, y + offsetY, labelWidth, fontHeight + 2, new StringBuffer().append(secondCount).append("x").toString(), 0);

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

		drawLabelBox(g, x + w - labelWidth - 2, y, labelWidth, fontHeight + 2, new StringBuffer().append(progress).append("").toString(), 0);

		// 16 cells, wide or narrow according to cellPattern
		int cellX = x;
		for (int i = 0; i < 16; i++) {
			if (cellPattern[i] == 1) {
				sprites[52].frame = progress / 5 >= i ? 0 : 1;
				sprites[52].setPosition(cellX, y + 9 + 4);
				sprites[52].paint(g);
				cellX += 7;
			} else {
				sprites[50].frame = progress / 5 >= i ? 0 : 1;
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
				new StringBuffer().append(money).append("").toString(), 0);
		g.setColor(0);
		g.drawLine(x + 36, lineY + 4 + 26 + (13 - fontHeight - 2) / 2, x + w, lineY + 4 + 26 + (13 - fontHeight - 2) / 2);
	}

	private void renewMateriales() {
		Graphics g = panelImage.getGraphics();
		g.setFont(font);

		switch (panelMode) {
		case 0:
		case 1:
		case 3:
		case 4:
			drawStaticUI(g);
			drawJumpToPageBtn(g, 12, 9, panelWidth - 18, lineHeight + 4);
			if (messageState != 0) {
				g.setColor(16711680);
				textRenderer.drawLines(textLines, 0, 21, (panelHeight - lineHeight) / 2, panelWidth - 36, panelHeight / 2, g, 1, 0);
				return;
			}
			drawScoreArea(g, 12, 9 + lineHeight + 4, panelWidth - 18);
			return;
		case 2:
			drawStaticUI(g);
			drawMenuBar(g, 12, 13, panelWidth - 18);
			return;
		case 5:
			drawStaticUI(g);
			drawHPBar(g, 12, 9, panelWidth - 18);
			break;
		default:
			break;
		}
	}

	private void drawSelectedItem(Graphics g) {
		switch (panelMode) {
		case 0:
			drawMsgBtn(g, lookupString("22"), new StringBuffer().append(buyPrice).append("$").toString(), buyPrice > cash);
			break;
		case 1:
			drawMsgBtn(g, lookupString("21"), new StringBuffer().append(upgradePrice - buyPrice).append("$").toString(), upgradePrice - buyPrice > cash);
			break;
		case 3:
			drawMsgBtn(g, lookupString("18"), "", false);
			break;
		case 4:
			drawMsgBtn(g, lookupString("19"), new StringBuffer().append(buyPrice / 4 * 3).append("$").toString(), false);
			break;
		default:
			break;
		}
		g.drawImage(panelImage, panelX, panelY, 20);
		int titleW = font.stringWidth(panelTitle);
		g.setColor(16777215);
		g.drawString(panelTitle, panelX + 12 + (panelWidth - 18 - titleW) / 2, panelY + 9 + 2, 20);
		g.drawImage(images[37], panelX, panelY + panelHeight - 5, 20);
		g.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private static void drawIconView(Graphics g) {
		g.drawImage(iconImage, iconX, panelY + iconY, 20);
	}

	private void drawImageRestView(Graphics g) {
		drawMsgBtn(g, lookupString("20"), new StringBuffer().append(firstCount + secondCount).append("/").append(capacity).toString(), false);
		g.drawImage(panelImage, panelX, panelY, 20);
		g.drawImage(images[37], panelX, panelY + panelHeight - 5, 20);
		g.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private static void draw1stRestView(Graphics g) {
		g.drawImage(panelImage, panelX, panelY, 20);
		g.drawImage(images[37], panelX, panelY + panelHeight - 5, 20);
		g.drawImage(images[39], panelX - 1, panelY - 1, 20);
	}

	private void drawPanel(Graphics g) {
		g.setClip(0, barHeight, 176, 208 - barHeight);
		switch (panelMode) {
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
		g.setClip(0, barHeight, 176, 208 - 2 * barHeight);
	}

	private static void initDialogLayout() {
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
		dialogBlocking = blocking;
		textLines = null;
		System.gc();
		linesPerPage = textHeight / (lineHeight + 1);
		TextWrapper.init();
		textLines = textRenderer.wrap(textBuffer.toString(), textWidth);
		dialogPageCount = (textLines.size() - 2) / linesPerPage + ((textLines.size() - 2) % linesPerPage > 0 ? 1 : 0);
		dialogPage = 0;
		portraitX = 0;
		dialogX = portraitX + portraitWidth / 3;
		currentMode = 24;
		dialogY = 208 - dialogHeight;
		portraitY = 208 - portraitHeight;
		dialogClosing = false;
		portraitLeaving = false;
	}

	private static void closeDialog() {
		dialogClosing = true;
		currentMode = returnMode;
	}

	private void animateDialog() {
		if (currentMode != 25) {
			return;
		}
		// -1979 marks the dialog box as moved off screen
		if (dialogX == -1979) {
			if (portraitLeaving) {
				portraitX -= 30;
				if (portraitX <= -portraitWidth) {
					portraitX = -portraitWidth;
					currentMode = returnMode;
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
			currentMode = 24;
		}
		repaint();
		serviceRepaints();
	}

	private void handleDialogKey(int key) {
		if (currentMode != 24) {
			return;
		}
		updateKeyFlags(key);
		if (upPressed) {
			if (dialogPage > 0) {
				dialogPage--;
			}
			refreshDialog();
		}
		if (downPressed) {
			if (dialogPage < dialogPageCount - 1) {
				dialogPage++;
			}
			refreshDialog();
		}
		if (confirmPressed) {
			closeDialog();
			refreshDialog();
		}
	}

	private static void drawPortrait(Graphics g) {
		g.drawImage(images[36], portraitX, portraitY, 20);
	}
}
