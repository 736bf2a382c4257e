/*
 * An actor kind that only passes its id to Actor.
 */
package unnamed;

public final class Switch extends Actor {

    public Switch(short id) {
        super(id);
    }
}
