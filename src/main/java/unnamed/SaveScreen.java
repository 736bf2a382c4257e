/*
 * Reads the stored slot once on construction and draws its map name and time over the background,
 * or the empty label when there is none. Fire saves the game it was given and then shows that game
 * as the slot without reading the store again. Other keys do nothing here. release drops the
 * background image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** The save panel: shows what the slot holds, and fire writes the game into it. */
public final class SaveScreen {
    private SaveData game;
    private SaveData slot;
    private Image background;

    public SaveScreen(SaveData game) {
        this.game = game;
        slot = SaveData.load();
        background = Game.loadImage("bgChoose");
    }

    public final void draw(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.drawImage(background, -10, 0, 0);
        g.setColor(0xffffff);
        g.setFont(Game.font);
        g.drawString("存档", 10, 0, 0);
        // slot is null both when nothing was saved and when the stored record could not be read.
        if (slot == null) {
            g.drawString("空", 40, 120, 0);
        } else {
            g.drawString(slot.mapName, 40, 120, 0);
            g.drawString(slot.time, 40, 145, 0);
        }
        g.drawString("保存", 0, Game.screenHeight - 20, 0);
        g.drawString("返回", Game.screenWidth - 40, Game.screenHeight - 20, 0);
    }

    public final void handleKey(int keyCode) {
        if (keyCode == -5) {
            game.save();
            // The time shown afterwards is the one save stamped on the game just before writing
            // it.
            slot = game;
        }
    }

    public final void release() {
        background = null;
    }
}
