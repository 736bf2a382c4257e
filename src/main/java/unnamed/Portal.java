/*
 * Keeps a tile position and the event loaded through Skill.load from /event/event_<id>.dat,
 * closing the stream once loading is done.
 */
package unnamed;

import java.io.DataInputStream;

/** An event lying on a map tile. */
public final class Portal {
    public byte x;
    public byte y;
    public Skill skill;

    public Portal(short eventId, byte x, byte y) {
        this.x = x;
        this.y = y;
        DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/event/event_" + eventId + ".dat"));
        skill = Skill.load(eventId, in);
        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
