import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * The high-score table, and the name entry for a score that beats it. The table
 * is the game canvas's own (names in <code>scoreNames</code>, scores in
 * <code>scorePoints</code>); the screen draws itself through the canvas's
 * callbacks and saves the table to record store B.
 */
public final class GameScreen extends FullCanvas {
    private static final int NAME_LENGTH = 8;
    private static final int LETTER_COLUMNS = 9;

    // top of the list rectangle
    public int top;
    // top of the name field
    public int textTop;
    // the table row drawn selected, and the first row shown
    public int selectedIndex = 0;
    public int scrollOffset = 0;
    // where the entry hint is written
    public int hintX;
    public int hintY;
    public int hintWidth;
    public int highlightColor;

    private final GameCanvas canvas;
    private final Font font;
    private final int leftSoftKey;
    private final int rightSoftKey;
    private final int left;
    private final int width;
    private final int screenWidth;
    private final int screenHeight;
    private int itemLeft;
    private int itemTop;
    private int textLeft;
    private int textBottom;

    // the score waiting for a name, -1 while the table is shown
    private int score = -1;
    private final StringBuffer name = new StringBuffer();
    // index of the letter in the highlight box
    private int letter = 0;
    private final TextWrapper hint = new TextWrapper();

    /**
     * The flag is the game's only mode (a name is asked for a high score); the
     * list's height follows from the rows.
     */
    public GameScreen(String title, GameCanvas canvas, Font font, int leftSoftKey, int rightSoftKey, int flag,
            int x, int y, int width, int height, int screenWidth, int screenHeight) {
        setTitle(title);
        this.canvas = canvas;
        this.font = font;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        left = x;
        top = y;
        this.width = width;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        textTop = top + font.getHeight() + 4;
        hint.setFont(font);
        hint.lineSpacing = font.getHeight();
    }

    public void setItemLeft(int itemLeft) {
        this.itemLeft = itemLeft;
    }

    public void setItemTop(int itemTop) {
        this.itemTop = itemTop;
    }

    public void setTextLeft(int textLeft) {
        this.textLeft = textLeft;
    }

    public void setTextBottom(int textBottom) {
        this.textBottom = textBottom;
    }

    /** True when the score would enter the table of the five best. */
    public boolean isHighScore(int points) {
        // The table stays sorted high to low and cut to five, so the last score is the lowest.
        // With fewer than five rows any score enters; a score equal to the lowest does not.
        return canvas.scorePoints.size() < 5 || points > ((Integer) canvas.scorePoints.lastElement()).intValue();
    }

    /** Asks for a name for this score before the table is shown. */
    public void setScore(int points) {
        score = points;
    }

    public void activate() {
        name.setLength(0);
        letter = 0;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(font);
        canvas.drawMenuFrame(g);
        // A gap of 2 and a 12-pixel font make a row 16 high.
        final int rowHeight = (canvas.getGap() << 1) + font.getHeight();
        final int right = left + width - 7;
        if (score < 0) {
            g.setColor(16777215);
            g.drawString(canvas.getScoreScreenText(5), itemLeft + canvas.getInset(), top + 2, Graphics.TOP | Graphics.LEFT);
            g.drawString(canvas.getScoreScreenText(6), right - canvas.getInset(), top + 2, Graphics.TOP | Graphics.RIGHT);
            Vector names = canvas.scoreNames;
            // The limit of 5 counts from the top of the table, not from scrollOffset.
            for (int row = scrollOffset; row < names.size() && row < 5; row++) {
                int y = itemTop + (row - scrollOffset) * rowHeight;
                canvas.drawHeader(g, left, y, right, rowHeight, true, row == selectedIndex);
                g.setColor(16777215);
                int textY = y + canvas.getGap() + 1;
                g.drawString(canvas.getScoreScreenText(row) + " " + names.elementAt(row), itemLeft + canvas.getInset(), textY,
                        Graphics.TOP | Graphics.LEFT);
                g.drawString(canvas.scorePoints.elementAt(row).toString(), right - canvas.getInset(), textY,
                        Graphics.TOP | Graphics.RIGHT);
            }
            canvas.drawLeftSoftLabel(g, canvas.getScoreScreenText(10));
            return;
        }
        g.setColor(highlightColor);
        g.drawString(canvas.getScoreScreenText(7), left + width / 2, top + 2, Graphics.TOP | Graphics.HCENTER);
        // the name field: the name so far and the score it gets
        canvas.drawHeader(g, left, textTop, right, textBottom - textTop, true, true);
        g.setColor(16777215);
        int textY = textTop + canvas.getInset();
        g.drawString(name.toString() + "_", textLeft + canvas.getInset(), textY, Graphics.TOP | Graphics.LEFT);
        g.drawString(String.valueOf(score), right - canvas.getInset(), textY, Graphics.TOP | Graphics.RIGHT);
        // the letters to choose from, with the highlight box on the chosen one
        String letters = canvas.getScoreScreenText(8);
        // With hintWidth 160 a cell is 17 pixels wide and 7 are left over.
        int cellWidth = hintWidth / LETTER_COLUMNS;
        int cellHeight = font.getHeight() + (canvas.getSpacing() << 1);
        for (int i = 0; i < letters.length(); i++) {
            int x = hintX + i % LETTER_COLUMNS * cellWidth;
            int y = textBottom + canvas.getSpacing() + i / LETTER_COLUMNS * cellHeight;
            if (i == letter) {
                canvas.drawHighlightBox(g, x, y, cellWidth, cellHeight);
            }
            g.setColor(16777215);
            g.drawChar(letters.charAt(i), x + cellWidth / 2, y + canvas.getSpacing(), Graphics.TOP | Graphics.HCENTER);
        }
        TextWrapper.init();
        hint.drawText(hint.wrapText(canvas.getScoreScreenText(9), hintWidth), 0, hintX, hintY, hintWidth, font.getHeight(), g, 1, 0);
        canvas.drawLeftSoftLabel(g, canvas.getScoreScreenText(11));
        canvas.drawRightSoftLabel(g, canvas.getScoreScreenText(12));
    }

    protected void keyPressed(int keyCode) {
        if (score < 0) {
            if (keyCode == leftSoftKey) {
                canvas.returnToMenu();
            }
            return;
        }
        // The letter string must not be empty; its length divides every move.
        final int count = canvas.getScoreScreenText(8).length();
        // Soft keys get no game action, so a soft key mapped to an arrow or FIRE cannot move the
        // highlight or add a letter.
        final int action = keyCode == leftSoftKey || keyCode == rightSoftKey ? 0 : getGameAction(keyCode);
        if (keyCode == KEY_NUM4 || action == LEFT) {
            // Adding count first keeps the operand non-negative, as % keeps its sign: letter 0 of
            // 27 goes to 26.
            letter = (letter + count - 1) % count;
        } else if (keyCode == KEY_NUM6 || action == RIGHT) {
            letter = (letter + 1) % count;
        } else if (keyCode == KEY_NUM2 || action == UP) {
            // Moves one row of LETTER_COLUMNS: of 27 letters, letter 3 goes up to 21. There must
            // be at least LETTER_COLUMNS letters for the sum to stay non-negative.
            letter = (letter + count - LETTER_COLUMNS) % count;
        } else if (keyCode == KEY_NUM8 || action == DOWN) {
            letter = (letter + LETTER_COLUMNS) % count;
        } else if ((keyCode == KEY_NUM5 || action == FIRE) && name.length() < NAME_LENGTH) {
            name.append(canvas.getScoreScreenText(8).charAt(letter));
        } else if (keyCode == rightSoftKey && name.length() > 0) {
            name.setLength(name.length() - 1);
        } else if (keyCode == leftSoftKey && name.length() > 0) {
            // The entry goes in first so its row is drawn selected, then the table is saved, and
            // only then does score go to -1, which switches paint and keys to the table.
            selectedIndex = insertScore(name.toString(), score);
            saveScores();
            score = -1;
        }
        repaint();
    }

    // puts the entry in its place among the five best and returns its row
    private int insertScore(String entry, int points) {
        Vector names = canvas.scoreNames;
        Vector scores = canvas.scorePoints;
        int row = 0;
        while (row < scores.size() && ((Integer) scores.elementAt(row)).intValue() >= points) {
            row++;
        }
        names.insertElementAt(entry, row);
        scores.insertElementAt(new Integer(points), row);
        while (scores.size() > 5) {
            names.removeElementAt(5);
            scores.removeElementAt(5);
        }
        return row;
    }

    // writes the table to record store B, a record per entry
    private void saveScores() {
        RecordStore store = null;
        try {
            // The first save has no store to delete and the exception is ignored; deleting first
            // leaves nothing of an earlier table among the new records.
            RecordStore.deleteRecordStore("B");
        } catch (Exception ignored) {
        }
        try {
            store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < canvas.scoreNames.size(); i++) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                // A record is the name in modified UTF-8, then the score as four bytes; a reader
                // takes them in that order.
                out.writeUTF((String) canvas.scoreNames.elementAt(i));
                out.writeInt(((Integer) canvas.scorePoints.elementAt(i)).intValue());
                byte[] data = bytes.toByteArray();
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception ignored) {
        } finally {
            // Closed in finally so a failed write does not leave the store open.
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }
    }
}
