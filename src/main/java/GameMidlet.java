import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It shows the game canvas and starts its two worker threads,
 * the frame loop and the loader; on exit it raises the quit flag that ends them.
 */
public final class GameMidlet extends MIDlet {
    /** The running MIDlet, set on the first startApp. */
    static GameMidlet app;
    /** Raised by destroyApp; the worker threads run until it is set. */
    static volatile boolean quit;

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        if (app == null) {
            app = this;
            GameCanvas.startTask(-1);
            GameCanvas.startTask(-2);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        quit = true;
        notifyDestroyed();
    }
}
