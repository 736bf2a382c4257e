package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** The shots of the type 1 gun, drawn with the player that fires them. */
public final class Effects {
    private Vector shots = new Vector();

    /** A shot from the point toward the crosshair. */
    final void spawn(int x, int y, int angle, int power) {
        byte dir = (byte) (GameScreen.shootY < y ? 4 : 5);
        shots.addElement(new Projectile(Player2.projectileSprite, angle, x, y, GameScreen.shootX, GameScreen.shootY, dir, power));
    }

    final void draw(Graphics g, boolean flag) {
        for (int i = shots.size() - 1; i >= 0; i--) {
            Projectile shot = (Projectile) shots.elementAt(i);
            shot.draw(g, flag);
            if (!shot.alive) {
                shots.removeElementAt(i);
            }
        }
    }

    final void clear() {
        shots.removeAllElements();
    }
}
