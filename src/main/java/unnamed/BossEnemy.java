/*
 * An Actor that adds nothing of its own; its art comes from its id.
 */
package unnamed;

public final class BossEnemy extends Actor {

    public BossEnemy(short id) {
        super(id);
    }
}
