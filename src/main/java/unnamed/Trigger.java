package unnamed;

/**
 * A tile that takes the player facing its way (type 1..4 for facings 4..7) to a tile of another
 * map.
 */
public final class Trigger {
    private byte x;
    private byte y;
    private byte type;
    private byte mapId;
    private byte targetX;
    private byte targetY;
    private byte extra;

    public Trigger(byte x, byte y, byte type, byte mapId, byte targetX, byte targetY, byte extra) {
        this.x = x;
        this.y = y;
        this.type = type;
        this.mapId = mapId;
        this.targetX = targetX;
        this.targetY = targetY;
        this.extra = extra;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getType() {
        return type;
    }

    public int getMapId() {
        return mapId;
    }

    public int getTargetX() {
        return targetX;
    }

    public int getTargetY() {
        return targetY;
    }
}
