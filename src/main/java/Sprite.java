import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** A sheet of equal frames, numbered row by row, drawn one at a time. */
public final class Sprite {
    public int frame = 0;
    // 1 = drawn mirrored left to right
    public int mirror = 0;
    public int width;
    public int height;

    private final Image image;
    private final int columns;
    private int x = 0;
    private int y = 0;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        width = frameWidth;
        height = frameHeight;
        columns = image.getWidth() / frameWidth;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void paint(Graphics g) {
        g.drawRegion(image, frame % columns * width, frame / columns * height, width, height,
                mirror == 1 ? javax.microedition.lcdui.game.Sprite.TRANS_MIRROR : javax.microedition.lcdui.game.Sprite.TRANS_NONE,
                x, y, Graphics.TOP | Graphics.LEFT);
    }
}
