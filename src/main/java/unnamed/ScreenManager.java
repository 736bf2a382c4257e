package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The full-screen canvas: it ticks the current screen and hands it paint and the raw keys. */
public final class ScreenManager extends Canvas implements Runnable {
    public static Game current;
    /** Cleared when the MIDlet is destroyed, which ends the loop. */
    volatile boolean running = true;

    /** About twenty ticks a second. */
    public void run() {
        while (running) {
            current.update();
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    protected void paint(Graphics g) {
        current.paint(g);
    }

    protected void keyPressed(int keyCode) {
        current.keyPressed(keyCode);
    }

    protected void keyReleased(int keyCode) {
        current.keyReleased(keyCode);
    }
}
