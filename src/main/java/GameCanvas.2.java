import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static Image backgroundImage;
    public static final StringBuffer textBuffer = new StringBuffer();
    public static final StringBuffer tempBuffer = new StringBuffer();
    public static Image[] images = new Image[61];
    public static Sprite[] sprites = null;

    public int cursorX = 0;
    public int counter = 0;
    public static int fontHeight;
    public static int lineHeight = ((GameCanvas) null).font.getBaselinePosition() + 2;
    public static int screenState;
    public static int nextState;
    public static int level;
    public static int timeLimit = 3000;
    public static int currentKeyAction = 9999;
    public static int highScore = 0;
    public static boolean dataLoaded = false;
    public static int frameCounter2 = 0;
    public static boolean exitPressed;
    public static boolean confirmPressed;
    public static boolean gameOver;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean downHeld;
    public int cursorX2 = 0;
    public int cursorY = 0;
    public static int animFrame3;
    public static int animTimer2;
    public static int sceneIndex;
    public static boolean hasSave;
    public static int bonusMultiplier;
    public static int highScoreRecord = 0;
    public static int hudHeight = 14;
    public Vector dialogView;
    public int linesPerPage;
    public int pageIndex;
    public int pageCount;
    public TextWrapper textRenderer = null;

    public static int dialogIndex2;
    private Vector dialogItems = null;
    private Vector menuItemsB = null;
    public static int bottomOffset;

    private void handleKey(int keyCode) {
        updateKeyFlags(keyCode);
        switch (screenState) {
            case 3:
                if (gameOver) {
                    if (dialogIndex2 > (hasSave ? 0 : 1)) {
                        dialogIndex2--;
                    } else {
                        dialogIndex2 = dialogItems.size() - 1;
                    }

                    resetAndRedraw();
                } else if (downPressed) {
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
                if (downHeld) {
                    if (bonusMultiplier < highScoreRecord) {
                        bonusMultiplier++;
                    } else {
                        bonusMultiplier = 0;
                    }

                    resetAndRedraw();
                } else if (leftPressed) {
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
                } else if (exitPressed) {
                    nextState = 3;
                    screenState = 4;
                    resetAndRedraw();
                }
                break;
            case 13:
                if (downHeld) {
                    if (pageIndex < pageCount - 1) {
                        ++pageIndex;
                        resetAndRedraw();
                    }
                } else if (leftPressed) {
                    if (pageIndex > 0) {
                        --pageIndex;
                        resetAndRedraw();
                    }
                } else if (confirmPressed || exitPressed) {
                    dialogIndex2 = 2;
                    openDialog();
                    resetAndRedraw();
                }
                break;
            case 18:
                if (gameOver) {
                    if (dialogIndex2 > 0) {
                        dialogIndex2--;
                    } else {
                        dialogIndex2 = menuItemsB.size() - 1;
                    }

                    resetAndRedraw();
                }

                if (downPressed) {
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
            sprites[42].draw(graphics);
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
        sprites[40].draw(graphics);
        sprites[40].mirror = 1;
        sprites[40].setPosition(167, dialogY + 7);
        sprites[40].draw(graphics);
        sprites[42].mirror = 0;
        sprites[42].setPosition(9, dialogY);
        sprites[42].draw(graphics);
        sprites[42].mirror = 1;
        sprites[42].setPosition(153, dialogY);
        sprites[42].draw(graphics);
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
        sprites[41].draw(graphics);
        sprites[41].mirror = 1;
        sprites[41].setPosition(138, dialogY + 8);
        sprites[41].draw(graphics);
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
        textRenderer.drawWrapped(dialogView, firstIndex, 16 + 4, 5 + itemY, 146, listHeight - rowHeight - 7, graphics, 0, 1);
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
        sprites[40].draw(graphics);
        sprites[40].mirror = 1;
        sprites[40].setPosition(167, dialogY + 7);
        sprites[40].draw(graphics);
        sprites[42].mirror = 0;
        sprites[42].setPosition(9, dialogY);
        sprites[42].draw(graphics);
        sprites[42].mirror = 1;
        sprites[42].setPosition(153, dialogY);
        sprites[42].draw(graphics);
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
        sprites[41].draw(graphics);
        sprites[41].mirror = 1;
        sprites[41].setPosition(138, dialogY + 8);
        sprites[41].draw(graphics);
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
                this.paintContent(graphics);
                break;
            case 22:
                this.paintContent(graphics);
                break;
            case 24:
            case 25:
                this.drawScreen2(graphics);
                this.drawPanel2(graphics);
        }

    }

}
