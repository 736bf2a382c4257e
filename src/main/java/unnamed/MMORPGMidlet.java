/*
 * Builds the full-screen canvas once, makes the main menu screen current and starts the canvas
 * loop on its own thread. Later startApp calls only show the canvas again. quitApp runs
 * destroyApp, which clears the loop flag and stops the music, then tells the platform the MIDlet
 * is done.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** Starts the game: the canvas with the main menu, and its loop. */
public final class MMORPGMidlet extends MIDlet {
    public static MMORPGMidlet instance;
    /** This game's ids with the billing SDK. */
    public static final String appId = "vp008";
    public static final String channelId = "0";
    private ScreenManager canvas;

    public MMORPGMidlet() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after each resume, so this guard keeps the game to one canvas and
        // one loop thread.
        if (canvas == null) {
            canvas = new ScreenManager();
            canvas.setFullScreenMode(true);
            ScreenManager.current = new MainMenuScreen(21);
            new Thread(canvas).start();
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        canvas.running = false;
        Game.stopMusic();
    }

    public static void quitApp() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }
}
