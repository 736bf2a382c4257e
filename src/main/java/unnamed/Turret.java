/*
 * An actor kind that only passes its id to Actor.
 */
package unnamed;

public final class Turret extends Actor {

    public Turret(short id) {
        super(id);
    }
}
