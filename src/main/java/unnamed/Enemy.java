package unnamed;

/** A target of the player's bullets among the map effects; state 8 is hit. */
public final class Enemy {
    public int posX;
    public int posY;
    public int state;

    public void setState(int state) {
        this.state = state;
    }
}
