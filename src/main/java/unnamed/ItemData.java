package unnamed;

import java.io.DataInputStream;

public final class ItemData
{

    public String name;
    public short power;
    public byte powerType;
    public short defense;
    public byte defenseType;
    public short weight;
    public short durability;
    public byte level;
    public String description;
    public short itemId;
    public int quantity;

    public ItemData()
    {
    }

    /**
     * Reads /item/item_<id>.dat: a length-prefixed UTF-8 name, little-endian shorts and single
     * bytes, then a length-prefixed description. On any failure the trace is printed and the
     * remaining fields keep their defaults.
     */
    public ItemData(short itemNumber)
    {
        itemId = itemNumber;
        try
        {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/item/item_" + itemId + ".dat"));

            // The length byte is signed, so lengths over 127 throw before anything is read.
            byte nameBuf[] = new byte[in.readByte()];
            in.read(nameBuf, 0, nameBuf.length);
            name = new String(nameBuf, "UTF-8");

            byte itemBuf[] = new byte[2];
            in.read(itemBuf);
            power = Game.readShortLE(itemBuf);
            // These two bytes are read but not stored, which keeps later fields aligned with the
            // file layout.
            in.read(itemBuf);
            powerType = in.readByte();
            in.read(itemBuf);
            defense = Game.readShortLE(itemBuf);
            in.read(itemBuf);
            quantity = Game.readShortLE(itemBuf);
            defenseType = in.readByte();
            in.read(itemBuf);
            weight = Game.readShortLE(itemBuf);
            in.read(itemBuf);
            durability = Game.readShortLE(itemBuf);
            level = in.readByte();

            byte desBuf[] = new byte[in.readByte()];
            in.read(desBuf, 0, desBuf.length);
            description = new String(desBuf, "UTF-8");
            in.close();

            // A zero quantity in the file counts as one.
            if (quantity == 0) quantity = 1;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
