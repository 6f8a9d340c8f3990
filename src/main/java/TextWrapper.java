import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Breaks text into lines that fit a width and draws them. A wrapped text is a
 * Vector of two entries, the width it was wrapped to and its number of lines
 * (both Integer), followed by the lines.
 */
public final class TextWrapper {
    // the line being built, shared by all wrappers
    private static final StringBuffer line = new StringBuffer();

    // pixels from one line's top to the next
    public int lineSpacing;

    private Font font;

    /** Empties the shared line buffer before a text is wrapped. */
    public static void init() {
        line.setLength(0);
    }

    public void setFont(Font font) {
        this.font = font;
    }

    public Vector wrapText(String text, int width) {
        text = text.trim();
        Vector lines = new Vector();
        lines.addElement(new Integer(width));
        lines.addElement(null);
        int start = 0;
        final int length = text.length();
        while (start <= length) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = length;
            }
            wrapParagraph(text.substring(start, end).trim(), width, lines);
            start = end + 1;
        }
        lines.setElementAt(new Integer(lines.size() - 2), 1);
        return lines;
    }

    // adds the lines of one paragraph, breaking between words, or inside a word wider than the line
    private void wrapParagraph(String paragraph, int width, Vector lines) {
        int index = 0;
        final int length = paragraph.length();
        while (index < length) {
            int end = paragraph.indexOf(' ', index);
            if (end < 0) {
                end = length;
            }
            String word = paragraph.substring(index, end);
            index = end + 1;
            if (word.length() == 0) {
                continue;
            }
            if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(' ') + font.stringWidth(word) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            for (int i = 0; i < word.length(); i++) {
                if (line.length() > 0 && font.stringWidth(line.toString()) + font.charWidth(word.charAt(i)) > width) {
                    lines.addElement(line.toString());
                    line.setLength(0);
                }
                line.append(word.charAt(i));
            }
        }
        lines.addElement(line.toString());
        line.setLength(0);
    }

    /**
     * Draws the lines from the first given one that fit the height, left aligned
     * (align 0) or centred in the width (align 1), with extra pixels between lines.
     */
    public void drawText(Vector lines, int first, int x, int y, int width, int height, Graphics g, int align,
            int extra) {
        g.setFont(font);
        final int step = lineSpacing + extra;
        final int last = ((Integer) lines.elementAt(1)).intValue();
        final int count = height / step;
        for (int i = first; i < last && i < first + count; i++) {
            String text = (String) lines.elementAt(i + 2);
            int left = align == 1 ? x + (width - font.stringWidth(text)) / 2 : x;
            g.drawString(text, left, y + (i - first) * step, Graphics.TOP | Graphics.LEFT);
        }
    }
}
