package unnamed;

import java.io.DataInputStream;
import java.util.Vector;

/**
 * An event: the scripts it runs and when it may run. /event/event_<id>.dat holds, big-endian, the
 * slot, the lock flag and the required flag as shorts, then a count byte and the scripts.
 */
public final class Skill {
    private short id;
    private short slot;
    private short lockFlag;
    private short requiredFlag;
    private Vector scripts = new Vector();

    static Skill load(short id, DataInputStream in) {
        Skill skill = new Skill();
        skill.id = id;
        try {
            skill.slot = in.readShort();
            skill.lockFlag = in.readShort();
            skill.requiredFlag = in.readShort();
            for (int n = in.readByte(); n > 0; n--) {
                skill.scripts.addElement(EventScript.read(in));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return skill;
    }

    public short getId() {
        return id;
    }

    public Vector getScripts() {
        return scripts;
    }

    /** -1 for an event anyone can start; otherwise the item whose use opens it. */
    public short getSlot() {
        return slot;
    }

    /** The event whose done flag locks this one: its own unless the file names another. */
    public short getLockFlag() {
        return lockFlag == -1 ? id : lockFlag;
    }

    /** -1, or the event that must be done first. */
    public short getRequiredFlag() {
        return requiredFlag;
    }
}
