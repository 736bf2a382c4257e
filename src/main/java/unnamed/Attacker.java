package unnamed;

/** An actor the player can push. */
public class Attacker extends Actor {

    public Attacker(short id) {
        super(id);
    }

    /** Whether it can be pushed up by so many pixels; if so it moves. */
    final boolean canPushUp(int pixels) {
        return tryMoveUp(pixels, false, false, true);
    }

    final boolean canPushDown(int pixels) {
        return tryMoveDown(pixels, false, false, true);
    }

    final boolean canPushLeft(int pixels) {
        return tryMoveLeft(pixels, false, false, true);
    }

    final boolean canPushRight(int pixels) {
        return tryMoveRight(pixels, false, false, true);
    }
}
