/*
 * A plain Actor subtype whose whole behaviour is inherited from Actor.
 */
package unnamed;

public final class Decor extends Actor {

    public Decor(short id) {
        super(id);
    }
}
