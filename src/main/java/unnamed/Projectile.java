package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** A shot that flies to the crosshair and there hurts the live actor it lands on. */
public final class Projectile {
    /** The shot image, loaded by the shared sprite. */
    public static Image oneShoot;
    private static final int SPEED = 24;
    private Image image;
    private int angle;
    private int x;
    private int y;
    private int targetX;
    private int targetY;
    private byte dir;
    private int power;
    private boolean arrived;
    private BloodEffect blood;
    public boolean alive = true;

    /** The shared sprite every shot is drawn with. */
    public Projectile() {
        if (oneShoot == null) {
            oneShoot = Game.loadImage("oneShoot");
        }
        image = oneShoot;
    }

    public Projectile(Projectile template, int angle, int x, int y, int targetX, int targetY, byte dir, int power) {
        image = template.image;
        this.angle = angle;
        this.x = x;
        this.y = y;
        this.targetX = targetX;
        this.targetY = targetY;
        this.dir = dir;
        this.power = power;
    }

    /**
     * Moves the shot on and draws it. At the target it hits, shows the blood of a hit until that
     * ends, and leaves extras. The flag is the drawing flag Actor.draw takes too.
     */
    public final void draw(Graphics g, boolean flag) {
        if (!arrived) {
            int dx = targetX - x;
            int dy = targetY - y;
            int dist = MathUtil.sqrt(dx * dx + dy * dy);
            if (dist <= SPEED) {
                arrived = true;
                Actor hit = actorAt(targetX, targetY);
                if (hit != null) {
                    hit.onHit(power, targetX, targetY, dir);
                    blood = new BloodEffect(targetX, targetY);
                }
                return;
            }
            x += dx * SPEED / dist;
            y += dy * SPEED / dist;
            // Shots going more sideways than up or down are drawn turned a quarter.
            int transform = angle % 180 > 45 && angle % 180 < 135 ? Sprite.TRANS_ROT90 : Sprite.TRANS_NONE;
            Actor.drawRegion(g, image, 0, 0, image.getWidth(), image.getHeight(), transform,
                    x - TileMap.cameraX, y - TileMap.cameraY, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        if (blood != null && blood.alive) {
            blood.draw(g);
            return;
        }
        alive = false;
        GameScreen.extras.removeElement(this);
    }

    /** The first live actor other than the player whose body holds the point. */
    private static Actor actorAt(int px, int py) {
        for (int i = 0; i < GameScreen.getObjects().size(); i++) {
            Actor a = (Actor) GameScreen.getObjects().elementAt(i);
            if (a != GameScreen.player2 && a.alive && a.hp > 0
                    && Actor.rectsOverlap(a.getHitLeft(0), a.getHitTop(0), a.getHitRight(0), a.getHitBottom(0), px, py, 1, 1)) {
                return a;
            }
        }
        return null;
    }
}
