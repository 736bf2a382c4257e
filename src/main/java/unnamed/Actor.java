package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A sprite on the map, shared by every actor and the player. x and y are the feet point in map
 * coordinates: x is the left edge and y the bottom. Each state plays a sequence of frames from the
 * table setSpriteData holds; a state the table does not name shows frame 0.
 */
public class Actor {
    public int x;
    public int y;
    public int width;
    public int height;
    public short hp;
    public short maxHealth;
    /** 4 up, 5 down, 6 left, 7 right. */
    public byte facing = 5;
    public int state;
    public byte type;
    public byte mode;
    public short control;
    public boolean dead;
    /** A live actor blocks the player and can be hit. */
    public boolean alive = true;
    public boolean visible = true;
    /** True once the actor is in the draw list; activate() clears it until the actor is in view. */
    public boolean registered = true;
    public boolean walking;
    /** Walk speed in pixels per tick. */
    public int walkSpeed = 2;
    public int power;
    public int energy;
    public int ammo;
    /** 1 when every frame of the sheet is a separate part of the body. */
    public int shape;
    public byte[] userData;
    public Vector events = new Vector();
    public Skill eventEntrance;
    public short itemId;
    public short spawnId;
    public short spriteId;
    public boolean isTriggerable;
    public Object moveTarget;
    public boolean paused;
    protected Image image;
    private int frames = 1;
    private int frameWidth;
    private int frameHeight;
    private int frame;
    /**
     * Sequences, each as first state, last state, once (1 plays it one time), length, then the
     * frames.
     */
    private byte[] table;
    private int sequenceStart;
    private int sequenceLength;
    private boolean once;
    private int step;

    public Actor() {
    }

    /** The art is /Image/actor_<id>.png, one frame. */
    public Actor(short id) {
        spriteId = id;
        loadFrame("actor_" + id, 1);
    }

    /**
     * Loads /Image/<name>.png as a row of that many frames, and its sequence table from
     * /sprite/<name>.dat when there is one.
     */
    final Image loadFrame(String name, int frames) {
        image = Game.loadImage(name);
        this.frames = frames;
        frameWidth = image.getWidth() / frames;
        frameHeight = image.getHeight();
        width = frameWidth;
        height = frameHeight;
        InputStream in = getClass().getResourceAsStream("/sprite/" + name + ".dat");
        if (in != null) {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                for (int b = in.read(); b != -1; b = in.read()) {
                    out.write(b);
                }
                in.close();
                setSpriteData(out.toByteArray());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    final void loadSound(String name) {
        Game.loadMusic(name, 1, false);
    }

    final void setSpriteData(byte[] data) {
        table = data;
        applyState(state);
    }

    /** Starts the sequence of the state from its first frame. */
    final void applyState(int newState) {
        sequenceLength = 0;
        step = 0;
        frame = 0;
        for (int i = 0; table != null && i < table.length; i += 4 + table[i + 3]) {
            if (newState >= table[i] && newState <= table[i + 1]) {
                once = table[i + 2] == 1;
                sequenceLength = table[i + 3];
                sequenceStart = i + 4;
                return;
            }
        }
    }

    /**
     * Steps the animation and returns the frame now shown, or -1 once a sequence that plays one
     * time has ended; its last frame stays shown.
     */
    final int nextFrame() {
        if (sequenceLength == 0) {
            return frame;
        }
        if (step == sequenceLength) {
            if (once) {
                return -1;
            }
            step = 0;
        }
        frame = table[sequenceStart + step++];
        return frame;
    }

    /** An ended sequence starts again from its first frame. */
    void onSequenceEnd() {
        applyState(state);
    }

    /** A state kept in itemIds follows this actor across map loads. */
    public void setState(int newState) {
        state = newState;
        if (itemId != 0) {
            GameScreen.itemIds[itemId] = (byte) newState;
        }
        applyState(newState);
    }

    final void activate() {
        registered = false;
    }

    public void update() {
        if (!registered && inView()) {
            registered = true;
            GameScreen.addSortedSprite(this);
            if (eventEntrance != null && GameScreen.flag[eventEntrance.getId()] == 0) {
                GameScreen.setPendingEvent(eventEntrance);
            }
        }
        if (nextFrame() == -1) {
            onSequenceEnd();
        }
    }

    final boolean inView() {
        return x + width > TileMap.cameraX && x < TileMap.cameraX + Game.screenWidth
                && y > TileMap.cameraY && y - height < TileMap.cameraY + Game.screenHeight;
    }

    public void draw(Graphics g, boolean highlighted) {
        drawSprite(g, image, mirrored());
        if (highlighted && GameScreen.player2.findFreeSkill() != null) {
            g.drawImage(GameScreen.fiveImage, getCenterX(), y - TileMap.cameraY - height, Graphics.HCENTER | Graphics.BOTTOM);
        }
    }

    protected boolean mirrored() {
        return false;
    }

    /** Draws the shown frame of the sheet with its feet on the actor's point. */
    final void drawSprite(Graphics g, Image sheet, boolean mirror) {
        drawRegion(g, sheet, frame * frameWidth, 0, frameWidth, frameHeight, mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE,
                x - TileMap.cameraX, y - TileMap.cameraY, Graphics.LEFT | Graphics.BOTTOM);
    }

    public static void drawRegion(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
        g.drawRegion(img, srcX, srcY, w, h, transform, x, y, anchor);
    }

    /** Only actors with positive hp are hurt; at 0 they leave both lists and stay dead. */
    public void onHit(int damage, int hitX, int hitY, int hitDir) {
        if (hp <= 0) {
            return;
        }
        hp -= damage;
        if (hp <= 0) {
            hp = 0;
            dead = true;
            alive = false;
            GameScreen.removeFromDrawList(this);
            GameScreen.removeFromUpdateList(this);
            GameScreen.visitedFlag[spawnId] = 1;
        }
    }

    /** The player probes for another actor in its way; other actors find none. */
    public boolean findTarget() {
        return false;
    }

    final boolean tryMoveUp(int speed, boolean passActors, boolean passTiles, boolean collide) {
        return tryMove(0, -speed, passActors, passTiles, collide);
    }

    final boolean tryMoveDown(int speed, boolean passActors, boolean passTiles, boolean collide) {
        return tryMove(0, speed, passActors, passTiles, collide);
    }

    final boolean tryMoveLeft(int speed, boolean passActors, boolean passTiles, boolean collide) {
        return tryMove(-speed, 0, passActors, passTiles, collide);
    }

    final boolean tryMoveRight(int speed, boolean passActors, boolean passTiles, boolean collide) {
        return tryMove(speed, 0, passActors, passTiles, collide);
    }

    /** Moves the feet unless a blocking tile under them or, for the player, an actor is in the way. */
    private boolean tryMove(int dx, int dy, boolean passActors, boolean passTiles, boolean collide) {
        if (collide) {
            if (!passTiles && (tileBlocks(x + dx, y + dy) || tileBlocks(x + dx + width - 1, y + dy))) {
                return false;
            }
            if (!passActors && findTarget()) {
                return false;
            }
        }
        x += dx;
        y += dy;
        return true;
    }

    private static boolean tileBlocks(int px, int py) {
        return GameScreen.map.getTileFlag(px, py) == 1 || GameScreen.map.isBlocked(px, py) == 3;
    }

    final Skill[] getSkills() {
        Skill[] skills = new Skill[events.size()];
        events.copyInto(skills);
        return skills;
    }

    /** The body as a rectangle: left and top, right and bottom pulled in by inset. */
    final int getHitLeft(int inset) {
        return x + inset;
    }

    final int getHitTop(int inset) {
        return y - height + inset;
    }

    final int getHitRight(int inset) {
        return x + width - inset;
    }

    final int getHitBottom(int inset) {
        return y - inset;
    }

    /** Whether the rectangle given by its edges meets the one given by corner and size. */
    static boolean rectsOverlap(int left, int top, int right, int bottom, int rx, int ry, int rw, int rh) {
        return left < rx + rw && rx < right && top < ry + rh && ry < bottom;
    }

    final boolean overlaps(int rx, int ry, int rw, int rh, Actor other) {
        return rectsOverlap(other.getHitLeft(0), other.getHitTop(0), other.getHitRight(0), other.getHitBottom(0), rx, ry, rw, rh);
    }

    /** Whether the rectangle meets the part drawn by that frame, frames laid left to right. */
    final boolean overlapsCell(int rx, int ry, int rw, int rh, int cell) {
        return rectsOverlap(x + cell * frameWidth, y - height, x + (cell + 1) * frameWidth, y, rx, ry, rw, rh);
    }

    final int getFrameCount() {
        return frames;
    }

    final void releaseResources() {
        image = null;
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }

    public final void setX(int x) {
        this.x = x;
    }

    public final void setY(int y) {
        this.y = y;
    }

    public final int getWidth() {
        return width;
    }

    public final int getHeight() {
        return height;
    }

    /** The centre on screen. */
    public final int getCenterX() {
        return x - TileMap.cameraX + width / 2;
    }

    public final int getCenterY() {
        return y - TileMap.cameraY - height / 2;
    }
}
