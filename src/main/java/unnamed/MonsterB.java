/*
 * A Monster subclass that adds nothing, so it acts as a pushable type 1 actor.
 */
package unnamed;

public final class MonsterB extends Monster {

    public MonsterB(short id) {
        // Loads /Image/actor_<id>.png as one frame, then sets type 1.
        super(id);
    }
}
