import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class MainMidlet extends MIDlet {
    public static MainMidlet instance = null;

    private GameCanvas canvas = null;

    public MainMidlet() {
        instance = this;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new GameCanvas();
            // MicroEmulator's serviceRepaints, which the canvas's showNotify calls, fails while
            // no screen is current: a blank one is shown first
            Display.getDisplay(this).setCurrent(new Form(""));
        }
        // the canvas's showNotify starts its run loop
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public static void quit() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
