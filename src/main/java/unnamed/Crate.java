/*
 * Another plain Actor, drawn from the image and sequences named by its id.
 */
package unnamed;

public final class Crate extends Actor {

    public Crate(short id) {
        super(id);
    }
}
