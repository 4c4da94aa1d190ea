/*
 * A MIDlet that shows one GameCanvas, built in the constructor, and keeps a static reference to
 * itself so the static exit and getProperty can reach the running instance.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SharapovaTennisdbi extends MIDlet {
    private GameCanvas gameScreen;
    private static SharapovaTennisdbi instance;

    /**
     * Routes through destroyApp, so while the canvas is running this only clears its running flag.
     */
    public final static void exit() {
        instance.destroyApp(true);
    }

    public final static String getProperty(String key) {
        return instance.getAppProperty(key);
    }

    public SharapovaTennisdbi() {
        instance = this;
        gameScreen = new GameCanvas();
    }

    public final void pauseApp() {
    }

    public final void startApp() {
        Display.getDisplay(this).setCurrent(gameScreen);
    }

    public final void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        // While the game is running, only clear the flag instead of exiting
        if (gameScreen.running) {
            gameScreen.running = false;
        } else {
            // Reached only once running is false: the canvas is released and the platform
            // notified, after which instance is null for the static helpers.
            if (null != gameScreen) {
                gameScreen.release();
                gameScreen = null;
            }
            notifyDestroyed();
            instance = null;
        }
    }
}
