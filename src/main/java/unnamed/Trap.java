/*
 * An actor kind that only passes its id to Actor.
 */
package unnamed;

public final class Trap extends Actor {

    public Trap(short id) {
        super(id);
    }
}
