package unnamed;

import javax.microedition.lcdui.Graphics;

/** Something drawn on the map under the actors. */
public interface Effect {
    void draw(Graphics g);
}
