package unnamed;

/** Type 1: the actor the player pushes by walking into it. */
public class Monster extends Attacker {
    public boolean isMirrorImage;

    public Monster(short id) {
        super(id);
        type = 1;
    }

    protected boolean mirrored() {
        return isMirrorImage;
    }
}
