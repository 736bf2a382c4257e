package unnamed;

/** The boss whose hp the boss bar shows. */
public final class Sentry extends Actor {
    /** The boss bar's fill in pixels, 100 at full hp. */
    public static int barWidth;

    public Sentry(short id) {
        super(id);
    }

    public void update() {
        super.update();
        followHp();
    }

    public void onHit(int damage, int hitX, int hitY, int hitDir) {
        super.onHit(damage, hitX, hitY, hitDir);
        followHp();
    }

    private void followHp() {
        if (hp > maxHealth) {
            maxHealth = hp;
        }
        barWidth = maxHealth > 0 ? hp * 100 / maxHealth : 0;
    }
}
