package unnamed;

/** Shut in state 0; any other state is open and lets the player through. */
public final class Door extends Actor {

    public Door(short id) {
        super(id);
    }

    public void setState(int newState) {
        super.setState(newState);
        alive = newState == 0;
    }
}
