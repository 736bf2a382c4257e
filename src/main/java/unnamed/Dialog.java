/*
 * Loads the exit dialog's five images on construction and keeps them until close. paint draws them
 * centred and in the two bottom corners. keyPressed only records the choice in result, so the
 * caller polls result and decides when to close the dialog.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The exit dialog. The left soft key quits, the right one goes back, and fire opens the portal
 * page before quitting.
 */
public final class Dialog {
    /** 0 while open; then 1 back, 2 portal, 3 quit. */
    public int result;
    private Image exitImage;
    private Image sureImage;
    private Image yesImage;
    private Image noImage;
    private Image lastImage;

    public Dialog() {
        exitImage = Game.loadImage("exit");
        sureImage = Game.loadImage("sure");
        yesImage = Game.loadImage("yes");
        noImage = Game.loadImage("no");
        lastImage = Game.loadImage("last");
    }

    public final void paint(Graphics g) {
        int w = Game.screenWidth;
        int h = Game.screenHeight;
        // The question sits just above the middle, the last line just below it, and the two key
        // labels in the bottom corners.
        g.drawImage(exitImage, w / 2, h / 2, Graphics.HCENTER | Graphics.VCENTER);
        g.drawImage(sureImage, w / 2, h / 2 - 10, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawImage(lastImage, w / 2, h / 2 + 10, Graphics.HCENTER | Graphics.TOP);
        g.drawImage(yesImage, 0, h, Graphics.LEFT | Graphics.BOTTOM);
        g.drawImage(noImage, w, h, Graphics.RIGHT | Graphics.BOTTOM);
    }

    public final void keyPressed(int keyCode) {
        // Any key not listed leaves result as it was, so it stays 0 until one of the three mapped
        // keys arrives; a later mapped key overwrites an earlier choice.
        switch (keyCode) {
        case -7:
            result = 1;
            break;
        case -5:
            result = 2;
            break;
        case -6:
            result = 3;
            break;
        default:
            break;
        }
    }

    /**
     * The images are gone after this, so paint must not run again on this dialog.
     */
    public final void close() {
        exitImage = null;
        sureImage = null;
        yesImage = null;
        noImage = null;
        lastImage = null;
    }
}
