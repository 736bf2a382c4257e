package unnamed;

/** An actor the player can push. */
public class Attacker extends Actor {

    public Attacker(short id) {
        super(id);
    }

    /** Whether it can be pushed up by so many pixels; if so it moves. */
    final boolean canCastFirst(int pixels) {
        return tryCastFirst(pixels, false, false, true);
    }

    final boolean canCastSecond(int pixels) {
        return tryCastSecond(pixels, false, false, true);
    }

    final boolean canCastThird(int pixels) {
        return tryCastThird(pixels, false, false, true);
    }

    final boolean canCastFourth(int pixels) {
        return tryCastFourth(pixels, false, false, true);
    }
}
