/*
 * Plays a one-shot blood splash centred on a world point: each draw paints the current frame
 * shifted by the camera and then advances it. Frames 0 to 4 are shown once each, and alive turns
 * false after the fifth draw.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BloodEffect {
    private int posX;
    private int posY;
    private int frame;
    private int frameWidth;
    private int frameHeight;
    public boolean alive;
    private static Image bloodImage;

    public BloodEffect(int x, int y) {
        this.posX = x;
        this.posY = y;

        // The sheet is static, so it is loaded once by the first splash and shared by all later
        // ones.
        if (bloodImage == null) {
            bloodImage = Game.loadImage("blood");
        }

        // The strip holds five equal columns, so a 100-pixel-wide image gives 20-pixel frames.
        this.frameWidth = bloodImage.getWidth() / 5;
        this.frameHeight = bloodImage.getHeight();
        this.alive = true;
    }

    public final void draw(Graphics g) {
        Game.drawFrame(
                bloodImage,
                this.frame,
                this.posX - TileMap.cameraX - this.frameWidth / 2,
                this.posY - TileMap.cameraY - this.frameHeight / 2,
                this.frameWidth,
                this.frameHeight,
                0,
                g);

        this.frame += 1;
        if (this.frame > 4) {
            this.alive = false;
        }
    }
}
