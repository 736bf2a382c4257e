/*
 * Holds one item's properties, filled by the numbered constructor from the resource
 * "/item/item_<id>.dat". The record is read in a fixed order. It holds a name as a one-byte length
 * plus UTF-8 bytes, then two-byte little-endian values decoded with Game.readShortLE, single
 * bytes, and a length-prefixed UTF-8 description. Any exception is printed, and the fields read up
 * to that point are kept. The no-argument constructor leaves every field at its default.
 */
package unnamed;

import java.io.DataInputStream;

public final class ItemData
{

    public String name;
    public short useLimit;
    public byte useType;
    public short magazineSize;
    public byte gunType;
    public short healAmount;
    public short durability;
    public byte icon;
    public String description;
    public short itemId;
    public int quantity;

    public ItemData()
    {
    }

    public ItemData(short itemNumber)
    {
        itemId = itemNumber;
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/item/item_" + itemId + ".dat"));

            // The length prefix is one signed byte, so the name fits in at most 127 bytes.
            byte nameBuf[] = new byte[in.readByte()];
            in.read(nameBuf, 0, nameBuf.length);
            name = new String(nameBuf, "UTF-8");

            byte itemBuf[] = new byte[2];
            in.read(itemBuf);
            useLimit = Game.readShortLE(itemBuf);
            // These two bytes are read and then overwritten by the next read, so they only move
            // the stream past bytes the item does not use.
            in.read(itemBuf);
            useType = in.readByte();
            in.read(itemBuf);
            magazineSize = Game.readShortLE(itemBuf);
            in.read(itemBuf);
            quantity = Game.readShortLE(itemBuf);
            gunType = in.readByte();
            in.read(itemBuf);
            healAmount = Game.readShortLE(itemBuf);
            in.read(itemBuf);
            durability = Game.readShortLE(itemBuf);
            icon = in.readByte();

            byte desBuf[] = new byte[in.readByte()];
            in.read(desBuf, 0, desBuf.length);
            description = new String(desBuf, "UTF-8");
            in.close();

            // A stored quantity of 0 is counted as 1. This only happens when the whole record was
            // read without an exception.
            if (quantity == 0) quantity = 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
