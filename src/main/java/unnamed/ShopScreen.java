package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Built without a map, the saved game list of the main menu's continue; with one, the map view. */
public final class ShopScreen {
    /** The save chosen with fire or the left soft key; null until then. */
    public SaveData selected;
    private SaveData save;
    private Image image;
    private boolean mapView;

    public ShopScreen() {
        save = SaveData.load();
        image = Game.loadImage("bgChoose");
    }

    /** The map view: /Image/map_<id>.png. */
    public ShopScreen(int mapId) {
        mapView = true;
        image = Game.loadImage("map_" + mapId);
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        g.setColor(0xffffff);
        g.setFont(Game.font);
        if (mapView) {
            g.drawImage(image, Game.screenWidth / 2, Game.screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
        } else {
            g.drawImage(image, -10, 0, 0);
            g.drawString("读取进度", 10, 0, 0);
            if (save == null) {
                g.drawString("没有存档", 40, 120, 0);
            } else {
                g.drawString(save.mapName, 40, 120, 0);
                g.drawString(save.time, 40, 145, 0);
                g.drawString("确定", 0, Game.screenHeight - 20, 0);
            }
        }
        g.drawString("返回", Game.screenWidth - 40, Game.screenHeight - 20, 0);
    }

    public final void keyPressed(int keyCode) {
        if ((keyCode == -5 || keyCode == -6) && save != null) {
            selected = save;
        }
    }

    public final void close() {
        image = null;
    }
}
