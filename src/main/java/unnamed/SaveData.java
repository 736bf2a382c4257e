/*
 * Holds one saved game and moves it to and from record 2 of the record store with Data streams.
 * load and save must keep exactly the same field order. Arrays go out as a short count followed by
 * their elements, and strings as UTF. load gives null when the store is missing, holds no record
 * 2, or any read fails. save prints any failure and returns.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/** A saved game. It is kept in record 2 of the record store "vp008", after the settings. */
public final class SaveData {
    public short posX;
    public short posY;
    public byte facing;
    public byte hp;
    public short[] ownedItemIds;
    public byte currentItemId;
    public byte mapId;
    public short cameraX;
    public short cameraY;
    public byte[] flags;
    public byte[] visitedFlags;
    public byte[] itemStates;
    public String mapName;
    public boolean fogEnabled;
    public short[] itemCounts;
    public byte[] itemRounds;
    public byte fireTutorial;
    public byte aimTutorial;
    public byte hitTutorial;
    public byte progressB;
    public byte progressC;
    public byte progressD;
    /** When it was written, as Game.getTimestamp gives it. */
    public String time = "";

    /**
     * The arrays are kept by reference, not copied, so changes the caller makes before save runs
     * end up in what is written.
     */
    public SaveData(short posX, short posY, byte facing, byte hp, short[] ownedItemIds, byte currentItemId,
            byte mapId, short cameraX, short cameraY, byte[] flags, byte[] visitedFlags, byte[] itemStates,
            String mapName, boolean fogEnabled, short[] itemCounts, byte[] itemRounds, byte fireTutorial,
            byte aimTutorial, byte hitTutorial, byte progressB, byte progressC, byte progressD) {
        this.posX = posX;
        this.posY = posY;
        this.facing = facing;
        this.hp = hp;
        this.ownedItemIds = ownedItemIds;
        this.currentItemId = currentItemId;
        this.mapId = mapId;
        this.cameraX = cameraX;
        this.cameraY = cameraY;
        this.flags = flags;
        this.visitedFlags = visitedFlags;
        this.itemStates = itemStates;
        this.mapName = mapName;
        this.fogEnabled = fogEnabled;
        this.itemCounts = itemCounts;
        this.itemRounds = itemRounds;
        this.fireTutorial = fireTutorial;
        this.aimTutorial = aimTutorial;
        this.hitTutorial = hitTutorial;
        this.progressB = progressB;
        this.progressC = progressC;
        this.progressD = progressD;
    }

    /** The saved game, or null when none was written. */
    static SaveData load() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("vp008", false);
            // Record ids start at 1, so a next id of 2 or less means record 2 was never added. For
            // example, a store holding only the settings in record 1 reports 2 and gives null.
            // Opening with false makes a missing store throw, which also ends in null.
            if (store.getNextRecordID() <= 2) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
            // Java evaluates arguments left to right, so the reads follow the constructor's
            // parameter order, and that order matches the writes in save.
            SaveData d = new SaveData(in.readShort(), in.readShort(), in.readByte(), in.readByte(), readShorts(in),
                    in.readByte(), in.readByte(), in.readShort(), in.readShort(), readBytes(in), readBytes(in),
                    readBytes(in), in.readUTF(), in.readBoolean(), readShorts(in), readBytes(in), in.readByte(),
                    in.readByte(), in.readByte(), in.readByte(), in.readByte(), in.readByte());
            // time is written last, so it is read after the constructor.
            d.time = in.readUTF();
            return d;
        } catch (Exception e) {
            return null;
        } finally {
            // Errors on close are swallowed, so they cannot replace the value already being
            // returned.
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Writes this game over the saved one, stamped with the time now. */
    void save() {
        try {
            // The stamp is set before serialising, so the written record carries it and this
            // object shows it too.
            time = Game.getTimestamp();
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.writeShort(posX);
            out.writeShort(posY);
            out.writeByte(facing);
            out.writeByte(hp);
            writeShorts(out, ownedItemIds);
            out.writeByte(currentItemId);
            out.writeByte(mapId);
            out.writeShort(cameraX);
            out.writeShort(cameraY);
            writeBytes(out, flags);
            writeBytes(out, visitedFlags);
            writeBytes(out, itemStates);
            // A null mapName or null array makes the write throw at that field, and then nothing
            // reaches the store.
            out.writeUTF(mapName);
            out.writeBoolean(fogEnabled);
            writeShorts(out, itemCounts);
            writeBytes(out, itemRounds);
            out.writeByte(fireTutorial);
            out.writeByte(aimTutorial);
            out.writeByte(hitTutorial);
            out.writeByte(progressB);
            out.writeByte(progressC);
            out.writeByte(progressD);
            out.writeUTF(time);
            byte[] data = buffer.toByteArray();
            // Opening with true creates the store on the first save.
            RecordStore store = RecordStore.openRecordStore("vp008", true);
            // addRecord takes the next free id, which is 2 when the settings already fill record
            // 1; after that, record 2 is overwritten in place.
            if (store.getNextRecordID() <= 2) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(2, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void writeShorts(DataOutputStream out, short[] values) throws java.io.IOException {
        // The count goes out as a short and readShorts reads it back signed, so an array must stay
        // at 32767 elements or fewer to load again.
        out.writeShort(values.length);
        for (int i = 0; i < values.length; i++) {
            out.writeShort(values[i]);
        }
    }

    private static void writeBytes(DataOutputStream out, byte[] values) throws java.io.IOException {
        // Byte arrays also carry a short length, the same limit as writeShorts.
        out.writeShort(values.length);
        out.write(values);
    }

    private static short[] readShorts(DataInputStream in) throws java.io.IOException {
        // A negative count from a damaged record throws here, and load turns that into null.
        short[] values = new short[in.readShort()];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static byte[] readBytes(DataInputStream in) throws java.io.IOException {
        byte[] values = new byte[in.readShort()];
        // A record shorter than its count makes readFully throw EOFException, which load also
        // turns into null.
        in.readFully(values);
        return values;
    }
}
