/*
 * Drives a player-controlled actor: it turns key codes into states, moves, aims, fires and
 * reloads, and keeps an inventory of ItemData entries. handleKey picks a state through setState,
 * which sets facing, remaps states for gunType 1 and passes the result to applyState. update then
 * advances the animation each tick and acts on the state: it walks, steers the aim point, fires
 * once at frame 2 of a charge, or finishes a reload. The aim point is shared through
 * GameScreen.shootX and shootY, and the angle to it picks both the aim state and a row of aimTable
 * offsets. equip must set current before any state change, since setState and resetToIdle read
 * current.gunType.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player2 extends Actor {
    /**
     * Inventory of ItemData entries in insertion order; addItem merges repeated ids, so an id
     * added through it appears once.
     */
    private Vector items = new Vector();
    /**
     * Equipped item, the list entry returned by findItem for ids other than -1, so durability
     * changes made through it show in the inventory entry too.
     */
    public ItemData current;
    /**
     * Actor found beside the player by findTarget, or null; the move methods, the push states and
     * the skill lookups read it.
     */
    public Actor target = null;
    /**
     * Direction the aim point is being steered: 0 stopped, 1 left, 2 right, 3 up, 4 down, as
     * handled in updateAim.
     */
    private int moveMode;
    private int maxSpeed = 10;
    /**
     * Aim point step per tick in updateAim; accel grows by one each tick and is added to speed,
     * which is capped at maxSpeed.
     */
    private int speed;
    /**
     * Angle in degrees from the player to the aim point, from computeAngle; aimAngle / 10 picks
     * the aimTable row and, for gunType 0, the aim state.
     */
    private int aimAngle;
    /**
     * aimAngle / angleDivisor + 20 gives the gunType 0 aim state, so with 10 each state covers 10
     * degrees.
     */
    private int angleDivisor = 10;
    private int accel;
    /**
     * Shared static sprite passed to each Projectile created; each constructor call replaces it.
     */
    public static Projectile projectileSprite;
    private Image roleImage;
    /**
     * Set when handleKey starts a shot; update fires on frame 2 and clears it at the sequence end.
     * setState also clears it, so any state change cancels a pending shot.
     */
    private boolean charging;
    public boolean active = true;
    public static Image equipImage;
    /**
     * Index into items of the ammo entry found by startAttack, or -1 when there is none.
     */
    private int ammoIndex;
    /**
     * True when a reload began from an aim state; update then restores savedState instead of going
     * to idle.
     */
    private boolean hasPendingAction;
    /**
     * Aim state saved by startAttack so update can return to it once the reload sequence ends.
     */
    private int savedState;
    private Effects effects;
    private String shotSound;
    /**
     * Counts updateAim ticks while the aim point moves; the angle and table offsets are refreshed
     * every fifth tick.
     */
    private int shotTimer;
    /**
     * Guards the current charge so only one shot leaves per sequence.
     */
    private boolean fired;

    /**
     * Flash window set by startFlash; onHit ignores hits while it lasts, and draw counts
     * flashTicks up to 60 and flashFrames up to 3.
     */
    private boolean flashing;
    private int flashTicks;
    private int flashFrames;

    /**
     * Offsets from the current aimTable row; added to x and subtracted from y to give the point
     * the angle is measured from and shots start from.
     */
    private int aimOffsetX = 0;
    private int aimOffsetY = 0;
    // aim offsets, one row per 10 degrees of aim angle
    private int[][] aimTable = {
            {12, 60}, {16, 60}, {18, 60}, {18, 55},
            {21, 55}, {24, 55}, {22, 52}, {22, 52},
            {26, 48}, {32, 47}, {28, 40}, {26, 38},
            {24, 34}, {24, 36}, {24, 30}, {20, 28},
            {10, 32}, {10, 32}, {5, 32}, {6, 32},
            {5, 32}, {-1, 28}, {-4, 30}, {-6, 33},
            {-10, 37}, {-5, 43}, {-10, 44}, {-10, 47},
            {-10, 53}, {-8, 54}, {-7, 56}, {-2, 58},
            {2, 58}, {2, 58}, {8, 58}, {7, 60},
            {10, 60}
    };

    /**
     * Removes only the first entry with the id and does nothing when none matches.
     */
    private void removeItem(short itemId) {
        for (int idx = 0; idx < this.items.size(); idx++) {
            if (((ItemData) this.items.elementAt(idx)).itemId == itemId) {
                this.items.removeElementAt(idx);
                return;
            }
        }
    }

    /**
     * Looks the item up three times by linear search through findItem; the item must be present,
     * since each result is dereferenced.
     */
    final void useItem(int itemId) {
        short healAmount = this.findItem((short) itemId).healAmount;
        // Heals by the item's heal amount, capped at maxHealth. The item is dropped once its
        // quantity reaches zero.
        this.hp += healAmount;
        if (this.hp > this.maxHealth) {
            this.hp = this.maxHealth;
        }
        findItem((short) itemId).quantity--;
        if (findItem((short) itemId).quantity <= 0) {
            removeItem((short) itemId);
        }
    }

    /**
     * Called by update when a reload sequence ends; a gunType other than 0 or 1 leaves idx at 0.
     */
    final void reload() {
        // ammo item 2 for gun type 0, item 9 for gun type 1
        int idx = 0;
        if (current.gunType == 0)
            idx = 2;
        else if (current.gunType == 1)
            idx = 9;

        // Tops durability up to magazineSize from the ammo item. For example, with magazineSize
        // 30, durability 10 and 50 ammo, the ammo drops to 30 and durability becomes 30.
        if (current.durability < current.magazineSize) {
            // An exact match also takes the else branch: needing 20 with exactly 20 in stock adds
            // all 20 to durability and removes the ammo entry.
            if (findItem((short) idx).quantity > current.magazineSize - current.durability) {
                findItem((short) idx).quantity -= current.magazineSize - current.durability;
                current.durability += current.magazineSize - current.durability;
            } else {
                // not enough ammo left: use all of it
                current.durability += findItem((short) idx).quantity;
                removeItem((short) idx);
            }
        }
    }

    final void equip(short itemId) {
        // current points at the inventory entry, so the weapon must already be in items; the
        // constructor adds the items before equipping.
        this.current = this.findItem(itemId);

        // The image is stored in the static equipImage, so it is shared by every instance.
        equipImage = Game.loadImage("equit_" + current.gunType);
        // Only ids 1 and 8 set shot sound, bullet image and power. Other ids keep the values from
        // the previous equip.
        switch (itemId) {
            case 1:
                this.shotSound = "1";
                GameScreen.bulletImage = Game.loadImage("bullet");
                this.power = 10;
                break;
            case 8:
                this.shotSound = "5";
                GameScreen.bulletImage = Game.loadImage("bulletL");
                this.power = 30;
                break;
        }
        // The idle state depends on gunType, so it is reapplied after the item changes.
        this.resetToIdle();
    }

    /**
     * Returns the stored Vector itself, so changes made by the caller alter the inventory.
     */
    final Vector getItems() {
        return this.items;
    }

    public Player2(short x, short y, byte reserved1, byte reserved2, byte startHealth, byte dir, short[] itemIds, byte weaponId) {
        this.walkSpeed = 4;
        // Replaces the static projectile sprite that all instances share.
        projectileSprite = new Projectile();
        effects = new Effects();
        roleImage = loadFrame("role", 14);

        this.loadSound("ds");
        ammo = 999;

        this.items = new Vector();
        for (int idx = 0; idx < itemIds.length; ++idx)
            addItem(itemIds[idx]);

        // Must follow the item loop, since equip looks the weapon up in items and then calls
        // resetToIdle.
        this.equip(weaponId);
        this.energy = 100;
        this.x = x;
        this.y = y;

        width = 15;
        height = 54;

        this.hp = startHealth;
        maxHealth = 100;
        registered = true;
        facing = dir;
        walking = false;
        // equip ran resetToIdle before facing was set from dir, so this call picks the idle state
        // again for the real facing.
        this.resetToIdle();
    }

    public Player2() {
    }

    public final void release() {
        // equipImage is static, so releasing clears it for every instance.
        equipImage = null;
        this.effects.clear();
    }

    public final void onTick() {
    }

    /**
     * For each entry in GameScreen.effects, cast to Enemy, that is not in state 8 and whose 4 by 4
     * box at posX + 14, posY + 14 overlaps this actor's hit box from the getHit methods with
     * argument 1, sets state 8. Entries already in state 8 are skipped, so setState(8) runs once
     * per entry.
     */
    private void checkBulletHits() {
        for (int idx = 0; idx < GameScreen.effects.size(); idx++) {
            Enemy enemy;
            if ((enemy = (Enemy) GameScreen.effects.elementAt(idx)).state != 8
                    && rectsOverlap(getHitLeft(1), getHitTop(1), getHitRight(1), getHitBottom(1), enemy.posX + 14, enemy.posY + 14, 4, 4)) {
                enemy.setState(8);
            }
        }
    }

    /**
     * Scans the GameScreen objects in order and keeps the first other live actor that touches a
     * probe strip beside the player. Facing 4 uses a strip one pixel high and width - 5 wide, 20
     * above y; facing 5 the same strip 15 below y; facing 6 a 1 by 10 strip 3 left of x; facing 7
     * one 3 right of the right edge. Actors with shape 1 are tested cell by cell through
     * overlapsCell, and a miss ends their check without trying overlaps.
     */
    public final boolean findTarget() {
        // probe a strip on the facing side for another live actor
        for (int idx = 0; idx < GameScreen.getObjects().size(); idx++) {
            Actor other;
            if (!(other = (Actor) GameScreen.getObjects().elementAt(idx)).equals(this) && other.alive) {
                switch (facing) {
                    case 4:
                        if (other.shape == 1) {
                            for (int cell = 0; cell < other.getFrameCount(); cell++) {
                                if (other.overlapsCell(getX() + 3, getY() - 20, width - 5, 1, cell)) {
                                    target = other;
                                    return true;
                                }
                            }
                            break;
                        }
                        if (overlaps(getX() + 3, getY() - 20, width - 5, 1, other)) {
                            target = other;
                            return true;
                        }
                        break;
                    case 5:
                        if (other.shape == 1) {
                            for (int cell = 0; cell < other.getFrameCount(); cell++) {
                                if (other.overlapsCell(getX() + 3, getY() + 15, width - 5, 1, cell)) {
                                    target = other;
                                    return true;
                                }
                            }
                            break;
                        }
                        if (overlaps(getX() + 3, getY() + 15, width - 5, 1, other)) {
                            target = other;
                            return true;
                        }
                        break;
                    case 6:
                        if (other.shape == 1) {
                            for (int cell = 0; cell < other.getFrameCount(); cell++) {
                                if (other.overlapsCell(getX() - 3, getY() - 10, 1, 10, cell)) {
                                    target = other;
                                    return true;
                                }
                            }
                            break;
                        }
                        if (overlaps(getX() - 3, getY() - 10, 1, 10, other)) {
                            target = other;
                            return true;
                        }
                        break;
                    case 7:
                        if (other.shape == 1) {
                            for (int cell = 0; cell < other.getFrameCount(); cell++) {
                                if (other.overlapsCell(getX() + width + 3, getY() - 10, 1, 10, cell)) {
                                    target = other;
                                    return true;
                                }
                            }
                            break;
                        }
                        if (overlaps(getX() + width + 3, getY() - 10, 1, 10, other)) {
                            target = other;
                            return true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // No match, including a facing outside 4..7, clears target, so later move and skill code
        // sees null.
        target = null;
        return false;
    }

    /**
     * Scales hp to 0..50 of maxHealth: hp 40 of 100 gives 20. A zero maxHealth throws
     * ArithmeticException, which is caught here so 0 is returned.
     */
    final int getHealthPercent() {
        try {
            return (hp * 50) / maxHealth;
        } catch (Exception ex) {
        }
        return 0;
    }

    /**
     * Takes the absolute values of all four inputs, squares the x and y differences from
     * MathUtil.diff, and turns dx over the distance into a base angle through MathUtil.scale and
     * toDegrees. The quadrant then comes from the signed inputs: x2 < x1 with y2 < y1 gives base +
     * 180, x2 < x1 alone gives 360 - base, y2 < y1 alone gives 180 - base, and otherwise base is
     * used.
     */
    public static int computeAngle(int x1, int y1, int x2, int y2) {
        int absX1 = MathUtil.abs(x1);
        int absY1 = MathUtil.abs(y1);
        int absX2 = MathUtil.abs(x2);
        int absY2 = MathUtil.abs(y2);
        int dx = MathUtil.diff(absX2, absX1);
        int dxSq = MathUtil.square(dx);
        int dy = MathUtil.diff(absY2, absY1);
        int dySq = MathUtil.square(dy);
        // Each zero square is raised to 1, so the sum passed to sqrt is at least 2 even when the
        // points match.
        if (dxSq == 0) {
            dxSq = 1;
        }
        if (dySq == 0) {
            dySq = 1;
        }
        int sum = MathUtil.add(dxSq, dySq);
        int dist = MathUtil.sqrt(sum);
        int base = MathUtil.toDegrees(MathUtil.scale(dx, dist));
        int angle;
        if (x2 < x1) {
            if (y2 < y1) {
                angle = base + 180;
            } else {
                angle = 360 - base;
            }
        } else if (y2 < y1) {
            angle = 180 - base;
        } else {
            angle = base;
        }
        // 360 and 0 are the same direction; folding to 0 gives one value for it.
        if (angle == 360) {
            angle = 0;
        }
        return angle;
    }

    /**
     * Called every tick from update while aiming. Speed ramps up from the value handleKey set:
     * from speed 1 and accel 0, successive ticks give 2, 4, 7, then 11 capped to 10. The shared
     * aim point moves by speed in moveMode's direction and is kept on screen relative to
     * TileMap.cameraX and cameraY.
     */
    private void updateAim() {
        this.accel++;
        this.speed += this.accel;
        if (this.speed > this.maxSpeed) {
            this.speed = this.maxSpeed;
        }
        switch (moveMode) {
            case 1:
                // Moving left turns the player to facing 6 within 30 pixels of the left screen
                // edge. Past the edge the step is undone and the move stops, and accel is zeroed.
                if ((GameScreen.shootX -= this.speed) - TileMap.cameraX <= 30) {
                    this.facing = 6;
                }
                if (GameScreen.shootX - TileMap.cameraX < 0) {
                    GameScreen.shootX += this.speed;
                    this.accel = 0;
                    moveMode = 0;
                }
                break;
            case 2:
                // Moving right turns the player to facing 7 within 30 pixels of the right edge and
                // stops once the point would lie past screenWidth - 16.
                if ((GameScreen.shootX += this.speed) - TileMap.cameraX >= Game.screenWidth - 30) {
                    this.facing = 7;
                }
                if (GameScreen.shootX - TileMap.cameraX > Game.screenWidth - 16) {
                    GameScreen.shootX -= this.speed;
                    this.accel = 0;
                    moveMode = 0;
                }
                break;
            case 3:
                // Vertical moves use a 40 pixel turn zone; moving up stops once the point would go
                // above the top edge.
                if ((GameScreen.shootY -= this.speed) - TileMap.cameraY < 40) {
                    this.facing = 4;
                }
                if (GameScreen.shootY - TileMap.cameraY < 0) {
                    GameScreen.shootY += this.speed;
                    this.accel = 0;
                    moveMode = 0;
                }
                break;
            case 4:
                // Moving down stops once the point would lie past screenHeight - 16.
                if ((GameScreen.shootY += this.speed) - TileMap.cameraY > Game.screenHeight - 40) {
                    this.facing = 5;
                }
                if (GameScreen.shootY - TileMap.cameraY > Game.screenHeight - 16) {
                    GameScreen.shootY -= this.speed;
                    this.accel = 0;
                    moveMode = 0;
                }
                break;
        }
        // With moveMode 0 the angle and offsets keep their last values, and only the state below
        // is reapplied.
        if (moveMode != 0) {
            this.shotTimer++;
            if (this.shotTimer >= 5) {
                this.shotTimer = 0;
                // Refreshed only every fifth moving tick, so the aim state can trail the moving
                // point by up to four ticks.
                this.aimAngle = computeAngle(this.x + this.aimOffsetX, GameScreen.shootY, GameScreen.shootX, this.y - this.aimOffsetY);
                this.aimOffsetX = this.aimTable[this.aimAngle / 10][0];
                this.aimOffsetY = this.aimTable[this.aimAngle / 10][1];
            }
        }
        // gunType 0 gets one aim state per 10 degrees: angle 95 gives 95 / 10 + 20 = 29. gunType 1
        // gets sectors mapped to 69..75, and angles above 338 or at most 22 give 68.
        if (current.gunType == 0) {
            setState(this.aimAngle / this.angleDivisor + 20);
        } else if (current.gunType == 1) {
            if (this.aimAngle <= 338 && this.aimAngle > 22) {
                if (this.aimAngle > 22 && this.aimAngle <= 68) {
                    setState(69);
                } else if (this.aimAngle > 68 && this.aimAngle <= 112) {
                    setState(70);
                } else if (this.aimAngle > 112 && this.aimAngle <= 158) {
                    setState(71);
                } else if (this.aimAngle > 158 && this.aimAngle <= 200) {
                    setState(72);
                } else if (this.aimAngle > 200 && this.aimAngle <= 242) {
                    setState(73);
                } else if (this.aimAngle > 242 && this.aimAngle <= 284) {
                    setState(74);
                } else {
                    setState(75);
                }
            } else {
                setState(68);
            }
        }
    }

    final boolean isAiming() {
        // Aim states are 20..55 for gunType 0 and 68..75 for gunType 1.
        if ((this.state >= 20 && this.state <= 55) || (this.state >= 68 && this.state <= 75)) {
            return true;
        }
        return false;
    }

    /**
     * Runs one tick. With active true, the state is acted on directly: the sprite registers once
     * it comes into view, move states walk, hurt states 12..15 return to idle at their sequence
     * end, and death states set gameState at frame 1. With active false, pending shots, aiming,
     * walking, push, dodge and reload states are handled instead.
     */
    public final void update() {
        if (active) {
            int frame;

            // registered guards addSortedSprite, so the sprite is added to the sorted list once.
            if (!registered && inView()) {
                registered = true;
                GameScreen.addSortedSprite(this);
            }
            // nextFrame returns -1 at the end of a sequence; the state cases below read frame
            // again.
            if ((frame = nextFrame()) == -1) {
                onSequenceEnd();
            }
            switch (this.state) {
                case 4:
                case 76:
                    this.moveUp(this.walkSpeed);
                    break;
                case 5:
                case 77:
                    this.moveDown(this.walkSpeed);
                    break;
                case 6:
                case 78:
                    this.moveLeft(this.walkSpeed);
                    break;
                case 7:
                case 79:
                    this.moveRight(this.walkSpeed);
                    break;
                // State 9 moves down, in the same way as state 5.
                case 9:
                    this.moveDown(this.walkSpeed);
                    break;
                case 12:
                case 13:
                case 14:
                case 15:
                    if (frame == -1) {
                        this.resetToIdle();
                    }
                    break;
                case 16:
                case 17:
                case 18:
                case 19:
                    // dead
                    if (frame == 1) {
                        // In the death states, frame 1 sets gameState to 77.
                        GameScreen.gameState = 77;
                    }
                    break;
            }
        } else {
            int frame;
            // While charging, a shot fires when the animation shows frame 2; fired blocks repeats
            // until the sequence ends. Then both flags clear.
            if (charging) {
                if ((frame = this.nextFrame()) != -1) {
                    if (frame != 2) {
                        return;
                    }
                    if (this.fired) {
                        return;
                    }
                    this.fired = true;
                    boolean up;
                    // An aim point above the player gives direction 4, otherwise 5; it is passed
                    // to the Projectile along with the angle.
                    if (this.y > GameScreen.shootY) {
                        up = true;
                    } else {
                        up = false;
                    }
                    byte dir;
                    if (up) {
                        dir = 4;
                    } else {
                        dir = 5;
                    }
                    // Refreshes the angle and offsets at the moment of firing, so the shot starts
                    // from the table point for the current aim rather than the one from the last
                    // fifth-tick update.
                    this.aimAngle = computeAngle(this.x + this.aimOffsetX, GameScreen.shootY, GameScreen.shootX, this.y - this.aimOffsetY);
                    this.aimOffsetX = this.aimTable[this.aimAngle / 10][0];
                    this.aimOffsetY = this.aimTable[this.aimAngle / 10][1];
                    if (this.current.gunType == 0) {
                        // gunType 0 adds a Projectile to GameScreen.extras that starts at the
                        // table point, heads for the aim point and carries this actor's power.
                        GameScreen.extras.addElement(new Projectile(Player2.projectileSprite, this.aimAngle, this.x + this.aimOffsetX, this.y - this.aimOffsetY, GameScreen.shootX, GameScreen.shootY, dir, this.power));
                        return;
                    }
                    if (this.current.gunType == 1) {
                        // gunType 1 spawns the shot in this actor's Effects, which draw renders
                        // after the role image.
                        this.effects.spawn(this.x, this.y, this.aimAngle, this.power);
                        return;
                    }
                    return;
                }
                // The sequence is over, so both flags clear and the next fire key can start
                // another shot.
                this.fired = false;
                this.charging = false;
            } else {
                // While aiming, every tick goes to updateAim and none of the walking or state logic
                // below runs.
                if (this.isAiming()) {
                    updateAim();
                    return;
                }
                // Reached only when no shot is charging and the player is not aiming.
                frame = nextFrame();
                // walking is set when a direction key starts a move state (4..7), and cleared by
                // resetAim or key -6.
                if (this.walking) {
                    switch (this.state) {
                        case 4:
                        case 76:
                            this.moveUp(this.walkSpeed);
                            break;
                        case 5:
                        case 77:
                            this.moveDown(this.walkSpeed);
                            break;
                        case 6:
                        case 78:
                            this.moveLeft(this.walkSpeed);
                            break;
                        case 7:
                        case 79:
                            this.moveRight(this.walkSpeed);
                            break;
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            if (frame != -1) {
                                break;
                            }
                            this.resetToIdle();
                            break;
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            if (frame != 1) {
                                break;
                            }
                            GameScreen.gameState = 77;
                            break;
                        case 56:
                            // States 56..59 assume target is an Attacker. moveUp..moveRight
                            // enter them only when target is non-null with type 1.
                            if (((Attacker) this.target).canPushUp(1)) {
                                tryMoveUp(1, false, false, false);
                            }
                            break;
                        case 57:
                            if (((Attacker) this.target).canPushDown(1)) {
                                tryMoveDown(1, false, false, false);
                            }
                            break;
                        case 58:
                            if (((Attacker) this.target).canPushLeft(1)) {
                                tryMoveLeft(1, false, false, false);
                            }
                            break;
                        case 59:
                            if (((Attacker) this.target).canPushRight(1)) {
                                tryMoveRight(1, false, false, false);
                            }
                            break;
                        default:
                    }
                } else {
                    switch (this.state) {
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                            if (frame != -1) {
                                break;
                            }
                            this.resetToIdle();
                            break;
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                            if (frame != 1) {
                                break;
                            }
                            GameScreen.gameState = 77;
                            break;
                        // Dodge states 60..63 move walkSpeed + 2 per tick, which is 6 with the
                        // constructor's walkSpeed of 4, until their sequence ends and then return
                        // to idle; handleKey ignores keys meanwhile.
                        case 60:
                            if (frame == -1) {
                                this.resetToIdle();
                                break;
                            } else {
                                tryMoveUp(this.walkSpeed + 2, this.active, false, true);
                                break;
                            }
                        case 61:
                            if (frame == -1) {
                                this.resetToIdle();
                                break;
                            } else {
                                tryMoveDown(this.walkSpeed + 2, this.active, false, true);
                                break;
                            }
                        case 62:
                            if (frame == -1) {
                                this.resetToIdle();
                                break;
                            } else {
                                tryMoveLeft(this.walkSpeed + 2, this.active, false, true);
                                break;
                            }
                        case 63:
                            if (frame == -1) {
                                this.resetToIdle();
                                break;
                            } else {
                                tryMoveRight(this.walkSpeed + 2, this.active, false, true);
                                break;
                            }
                        // These reload states are also the ones handleKey ignores keys for, so no
                        // input can interrupt a reload before reload() runs.
                        case 80:
                        case 81:
                        case 82:
                        case 83:
                        case 84:
                        case 85:
                        case 86:
                        case 87:
                        case 88:
                        case 89:
                        case 90:
                        case 91:
                        case 92:
                        case 93:
                        case 94:
                        case 95:
                            // Reload states 80..95 end with their sequence. The ammo is
                            // applied, then the aim state saved by startAttack is restored, or
                            // idle is used when there was none.
                            if (frame == -1) {
                                reload();
                                if (this.hasPendingAction) {
                                    setState(this.savedState);
                                    return;
                                } else {
                                    resetToIdle();
                                    return;
                                }
                            }
                            break;
                    }
                }
            }
        }
    }

    /**
     * While aiming, stops steering by setting moveMode 0 and refreshes the angle and offsets for
     * where the point stopped. While walking, it ends the walk and returns to idle; otherwise
     * nothing changes.
     */
    final void resetAim() {
        if (isAiming()) {
            this.aimAngle = computeAngle(this.x + this.aimOffsetX, GameScreen.shootY, GameScreen.shootX, this.y - this.aimOffsetY);
            this.aimOffsetX = this.aimTable[this.aimAngle / 10][0];
            this.aimOffsetY = this.aimTable[this.aimAngle / 10][1];
            this.moveMode = 0;
        } else if (this.walking) {
            this.walking = false;
            resetToIdle();
        }
    }

    /**
     * Ignored once dead, so the death state set by onHit stays.
     */
    public final void setState(int newState) {
        if (this.dead) {
            return;
        }
        this.charging = false;
        this.state = newState;

        // States 0..3 and 4..7 both set facing 4..7 in order; other states leave facing as it was.
        switch (this.state) {
            case 0:
            case 4:
                this.facing = 4;
                break;
            case 1:
            case 5:
                this.facing = 5;
                break;
            case 2:
            case 6:
                this.facing = 6;
                break;
            case 3:
            case 7:
                this.facing = 7;
                break;
        }

        // With gunType 1, idle states 0..3 are remapped to 104..107 and move states 4..7 to
        // 76..79. The facing set above still comes from the unmapped value.
        if (this.state == 4 || this.state == 5 || this.state == 6 || this.state == 7
                || this.state == 3 || this.state == 2 || this.state == 1 || this.state == 0) {
            if (current.gunType == 1) {
                switch (this.state) {
                    case 0:
                        this.state = 104;
                        break;
                    case 1:
                        this.state = 105;
                        break;
                    case 2:
                        this.state = 106;
                        break;
                    case 3:
                        this.state = 107;
                        break;
                    case 4:
                        this.state = 76;
                        break;
                    case 5:
                        this.state = 77;
                        break;
                    case 6:
                        this.state = 78;
                        break;
                    case 7:
                        this.state = 79;
                        break;
                }
            }
        }
        // applyState receives the remapped value.
        applyState(this.state);
    }

    /**
     * Id -1 yields a new ItemData that is not stored in items. An id not in items yields null;
     * otherwise the stored entry itself is returned.
     */
    final ItemData findItem(short itemId) {
        if (itemId == -1) {
            return new ItemData();
        }
        for (int idx = 0; idx < this.items.size(); idx++) {
            if (getItemAt(idx).itemId == itemId) {
                return getItemAt(idx);
            }
        }
        return null;
    }

    /**
     * Returns null for an index at or past the end; a negative index reaches elementAt, which
     * throws ArrayIndexOutOfBoundsException.
     */
    final ItemData getItemAt(int index) {
        if (index < items.size()) {
            return (ItemData) items.elementAt(index);
        }
        return null;
    }

    /**
     * Id 0 is skipped. An id already held gains the quantity a fresh ItemData of that id starts
     * with instead of getting a second entry; a new id is appended.
     */
    final void addItem(int itemId) {
        if (itemId == 0) {
            return;
        }
        for (int idx = 0; idx < this.items.size(); ++idx) {
            ItemData item;
            if ((item = (ItemData) this.items.elementAt(idx)).itemId == itemId) {
                item.quantity += new ItemData((short) itemId).quantity;
                return;
            }
        }
        this.items.addElement(new ItemData((short) itemId));
    }

    /**
     * Ids in inventory order; an empty inventory gives an empty array.
     */
    final short[] getItemIds() {
        short[] ids = new short[this.items.size()];
        for (int idx = 0; idx < this.items.size(); ++idx) {
            ids[idx] = ((ItemData) this.items.elementAt(idx)).itemId;
        }
        return ids;
    }

    /**
     * Returns the first of the target's skills that canUse accepts, in array order, or null when
     * there is no target, no skill array or no match.
     */
    final Skill findFreeSkill() {
        if (this.target == null) {
            return null;
        }
        Skill[] skills;
        if ((skills = this.target.getSkills()) != null) {
            for (int idx = 0; idx < skills.length; ++idx) {
                if (canUse(skills[idx])) {
                    return skills[idx];
                }
            }
        }
        return null;
    }

    /**
     * Only skills with slot -1 qualify, and then only if isUnlocked passes.
     */
    final boolean canUse(Skill skill) {
        if (skill.getSlot() != -1) {
            return false;
        }
        return isUnlocked(skill);
    }

    /**
     * Reads GameScreen.flag: a lock flag set to 1 blocks the skill. A required flag of -1 means
     * none is needed; otherwise that flag must be nonzero.
     */
    private static boolean isUnlocked(Skill skill) {
        if (GameScreen.flag[skill.getLockFlag()] == 1) {
            return false;
        }
        if (skill.getRequiredFlag() != -1 && GameScreen.flag[skill.getRequiredFlag()] == 0) {
            return false;
        }
        return true;
    }

    /**
     * Like findFreeSkill, but matches the given slot; the first unlocked skill with that slot
     * wins.
     */
    final Skill findSkill(int slot) {
        if (target == null) {
            return null;
        }
        Skill[] skills;
        if ((skills = target.getSkills()) != null) {
            for (int idx = 0; idx < skills.length; idx++) {
                if (skills[idx].getSlot() == slot && isUnlocked(skills[idx])) {
                    return skills[idx];
                }
            }
        }
        return null;
    }


    /**
     * Hits are ignored while flashing. The vibration comes before the dead check, so a hit on a
     * dead player still vibrates.
     */
    public final void onHit(int damage, int hitX, int hitY, int hitDir) {
        if (!this.flashing) {
            Game.vibrate(100);
            if (!this.dead) {
                this.hp -= damage;
                // hitTutorial equal to 1 is consumed on the first hit, setting gameState to 74.
                if (GameScreen.hitTutorial == 1) {
                    GameScreen.hitTutorial = 0;
                    GameScreen.gameState = 74;
                }
                if (this.hp <= 0) {

                    // The death state is set before dead becomes true, because setState ignores
                    // calls once dead; a facing outside 4..7 still marks the player dead.
                    switch (this.facing) {
                        case 4:
                            this.setState(16);
                            break;
                        case 5:
                            this.setState(17);
                            break;
                        case 6:
                            this.setState(18);
                            break;
                        case 7:
                            this.setState(19);
                            break;
                        default:
                            break;
                    }
                    this.dead = true;
                    return;
                }
                // Hurt states 12..15 follow facing; update returns them to idle when their sequence
                // ends.
                switch (this.facing) {
                    case 4:
                        this.setState(12);
                        return;
                    case 5:
                        this.setState(13);
                        return;
                    case 6:
                        this.setState(14);
                        return;
                    case 7:
                        this.setState(15);
                        return;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Picks the resting state for facing: 0..3 for gunType 0, 104..107 for gunType 1. A facing
     * outside 4..7 leaves the state unchanged, and current must be set.
     */
    final void resetToIdle() {
        switch (this.facing) {
            case 4:
                if (current.gunType == 1) {
                    this.setState(104);
                } else {
                    this.setState(0);
                }
                return;
            case 5:
                if (current.gunType == 1) {
                    this.setState(105);
                } else {
                    this.setState(1);
                }
                return;
            case 6:
                if (current.gunType == 1) {
                    this.setState(106);
                } else {
                    this.setState(2);
                }
                return;
            case 7:
                if (current.gunType == 1) {
                    this.setState(107);
                } else {
                    this.setState(3);
                }
                return;
        }
    }

    /**
     * Handles one key code. Going by the moves they start, -1..-4 are up, down, left and right, -5
     * fires or enters aiming, and -6 dodges; KEY_STAR starts a reload and KEY_NUM1 leaves aiming.
     */
    final void handleKey(int key) {
        // keys are ignored while reloading (80-95) or in states 60-63
        if (this.state != 88 && this.state != 92 && this.state != 94 && this.state != 90
                && this.state != 80 && this.state != 84 && this.state != 86 && this.state != 82
                && this.state != 93 && this.state != 91 && this.state != 95 && this.state != 89
                && this.state != 85 && this.state != 83 && this.state != 87 && this.state != 81
                && this.state != 60 && this.state != 61 && this.state != 62 && this.state != 63) {
            // While aiming, direction keys start steering the aim point from speed 1. -5 either
            // starts a shot, spending one durability, or, with none left, starts a reload through
            // startAttack.
            if (this.isAiming()) {
                switch (key) {
                    case -5:
                        if (!this.charging) {
                            this.fired = false;
                            if (this.current.durability > 0) {
                                this.current.durability -= 1;
                                GameScreen.fogFlash = true;
                                Game.loadMusic(this.shotSound, 1, false);
                                Game.playMusic();
                                this.charging = true;
                            } else {
                                this.startAttack();
                            }
                            break;
                        }
                        break;
                    case -4:
                        this.speed = 1;
                        this.accel = 0;
                        moveMode = 2;
                        break;
                    case -3:
                        this.speed = 1;
                        this.accel = 0;
                        moveMode = 1;
                        break;
                    case -2:
                        this.speed = 1;
                        this.accel = 0;
                        moveMode = 4;
                        break;
                    case -1:
                        this.speed = 1;
                        this.accel = 0;
                        moveMode = 3;
                        break;
                    case Canvas.KEY_NUM1:
                        this.resetToIdle();
                        break;
                }
            } else {
                // Outside aiming, -5 places the aim point ahead of the facing side with a preset
                // table row (0, 18, 27 or 9) and enters an aim state, and direction keys start
                // walking.
                switch (key) {
                    case -5:
                        switch (this.facing) {
                            case 4:
                                this.speed = 0;
                                this.accel = 0;
                                moveMode = 3;
                                // Facing up puts the point 12 right of x and 50 + height above y,
                                // so y - 104 with height 54, clamped at 0; speed starts at 0 here,
                                // unlike the other directions.
                                GameScreen.shootX = this.x + 12;
                                if ((GameScreen.shootY = this.y - 50 - this.height) <= 0) {
                                    GameScreen.shootY = 0;
                                }
                                this.aimOffsetX = this.aimTable[0][0];
                                this.aimOffsetY = this.aimTable[0][1];
                                break;
                            case 5:
                                this.speed = 1;
                                this.accel = 0;
                                moveMode = 4;
                                // Facing down puts the point 35 below y, or 16 below when that
                                // would come within 16 pixels of the screen bottom.
                                GameScreen.shootX = this.x + 6;
                                if ((GameScreen.shootY = this.y + 35) - TileMap.cameraY + 16 >= Game.screenHeight) {
                                    GameScreen.shootY = this.y + 16;
                                }
                                System.out.println("word ys is " + GameScreen.shootY + " other " + (GameScreen.shootY - TileMap.cameraY));
                                this.aimOffsetX = this.aimTable[18][0];
                                this.aimOffsetY = this.aimTable[18][1];
                                break;
                            case 6:
                                this.speed = 1;
                                this.accel = 0;
                                moveMode = 1;
                                // Facing left gives shootY = y - 27 - 22 = y - 49 with height 54;
                                // shootX falls back to x - 15 when x - 50 is off the left of the
                                // screen.
                                GameScreen.shootX = this.x - 50;
                                GameScreen.shootY = this.y - this.height / 2 - 22;
                                if (GameScreen.shootX - TileMap.cameraX <= 0) {
                                    GameScreen.shootX = this.x - 15;
                                }
                                this.aimOffsetX = this.aimTable[27][0];
                                this.aimOffsetY = this.aimTable[27][1];
                                break;
                            case 7:
                                this.speed = 1;
                                this.accel = 0;
                                moveMode = 2;
                                // Facing right gives shootX = x + 65 with width 15, or x + 35 when
                                // that would be past the right edge.
                                GameScreen.shootX = (this.x + 50) + this.width;
                                GameScreen.shootY = (this.y - this.height / 2) - 19;
                                if (GameScreen.shootX - TileMap.cameraX >= Game.screenWidth) {
                                    GameScreen.shootX = (this.x + 20) + this.width;
                                }
                                this.aimOffsetX = this.aimTable[9][0];
                                this.aimOffsetY = this.aimTable[9][1];
                                break;
                        }
                        this.aimAngle = computeAngle(this.x + this.aimOffsetX, GameScreen.shootY, GameScreen.shootX, this.y - this.aimOffsetY);
                        // This always uses the 20..55 aim range, whatever the gunType.
                        setState(this.aimAngle / this.angleDivisor + 20);
                        break;
                    case -4:
                        this.walking = true;
                        setState(7);
                        break;
                    case -3:
                        this.walking = true;
                        setState(6);
                        break;
                    case -2:
                        this.walking = true;
                        setState(5);
                        break;
                    case -1:
                        this.walking = true;
                        setState(4);
                        break;
                    default:
                        break;
                }
            }
            // Checked after the switch, so KEY_STAR starts a reload whether or not the player is
            // aiming.
            if (key == Canvas.KEY_STAR) {
                this.startAttack();
            }
            // Dodge: walking stops, and the dodge state follows the aim angle when aiming or the
            // facing otherwise. Angles 50..150, and above 235 up to below 325, choose up or down;
            // angles above 150 up to below 235, and all others, choose left or right. A
            // randomRange result of 0 picks the first of each pair.
            if (key == -6) {
                this.walking = false;
                if (this.isAiming()) {
                    if (this.aimAngle >= 50 && this.aimAngle <= 150) {
                        if (Game.randomRange(0, 2) == 0) {
                            this.facing = 4;
                            this.setState(60);
                            return;
                        }
                        this.facing = 5;
                        this.setState(61);
                        return;
                    } else if (this.aimAngle > 150 && this.aimAngle < 235) {
                        if (Game.randomRange(0, 2) == 0) {
                            this.facing = 6;
                            this.setState(62);
                            return;
                        }
                        this.facing = 7;
                    } else if (this.aimAngle > 235 && this.aimAngle < 325) {
                        if (Game.randomRange(0, 2) == 0) {
                            this.facing = 4;
                            this.setState(60);
                            return;
                        }
                        this.facing = 5;
                        this.setState(61);
                        return;
                    } else {
                        if (Game.randomRange(0, 2) == 0) {
                            this.facing = 6;
                            this.setState(62);
                            return;
                        }
                        this.facing = 7;
                    }
                } else {
                    switch (this.facing) {
                        case 4:
                            this.setState(60);
                            return;
                        case 5:
                            this.setState(61);
                            return;
                        case 6:
                            this.setState(62);
                            return;
                        case 7:
                            break;
                        default:
                            return;
                    }
                }
                // Reached for facing 7, both from the aiming branches that chose right and from
                // the facing switch.
                this.setState(63);
            }
        }
    }

    /**
     * Begins a reload. It finds the first ammo entry for the gun type, item 2 for type 0 and 9 for
     * type 1. When none is found, or the gun type is neither, GameScreen.gameState becomes 63 and
     * the state does not change.
     */
    private void startAttack() {
        int index;
        byte gunType;
        // look up the ammo item for the equipped type; -1 when there is none
        search:
        {
            if ((gunType = this.current.gunType) == 0) {
                for (int idx = 0; idx < this.items.size(); ++idx) {
                    if (((ItemData) this.items.elementAt(idx)).itemId == 2) {
                        index = idx;
                        break search;
                    }
                }
            } else if (gunType == 1) {
                for (int idx = 0; idx < this.items.size(); ++idx) {
                    if (((ItemData) this.items.elementAt(idx)).itemId == 9) {
                        index = idx;
                        break search;
                    }
                }
            }
            GameScreen.gameState = 63;
            index = -1;
        }

        ammoIndex = index;
        if (ammoIndex != -1) {
            if (current.gunType == 0) {
                // From aiming, the aim state is saved for update to restore, and the reload state
                // follows the angle in 40 to 50 degree sectors: angle 120 gives 91, and angles
                // above 340 or at most 20 give 88.
                if (this.isAiming()) {
                    this.savedState = this.state;
                    this.hasPendingAction = true;
                    if (aimAngle < 340 && aimAngle > 20) {
                        if (aimAngle < 340 && aimAngle >= 290) {
                            this.setState(95);
                        } else if (aimAngle < 290 && aimAngle >= 250) {
                            this.setState(94);
                        } else if (aimAngle < 250 && aimAngle >= 200) {
                            this.setState(93);
                        } else if (aimAngle < 200 && aimAngle >= 160) {
                            this.setState(92);
                        } else if (aimAngle < 160 && aimAngle >= 110) {
                            this.setState(91);
                        } else if (aimAngle < 110 && aimAngle >= 70) {
                            this.setState(90);
                        } else {
                            this.setState(89);
                        }
                    } else {
                        this.setState(88);
                    }
                } else {
                    // Outside aiming there is nothing to restore; facings 4, 5, 6 and 7 map to 88,
                    // 92, 94 and 90.
                    this.hasPendingAction = false;
                    switch (this.facing) {
                        case 4:
                            this.setState(88);
                            return;
                        case 5:
                            this.setState(92);
                            return;
                        case 6:
                            this.setState(94);
                            break;
                        case 7:
                            this.setState(90);
                            return;
                    }
                    return;
                }
            } else {
                // gunType 1 maps each aim state 68..75 straight to a reload state, for example 70
                // to 81; outside aiming, facings 4, 5, 6 and 7 give 83, 82, 80 and 81.
                if (this.isAiming()) {
                    this.savedState = this.state;
                    this.hasPendingAction = true;
                    switch (this.state) {
                        case 68:
                            this.setState(83);
                            break;
                        case 69:
                            this.setState(86);
                            break;
                        case 70:
                            this.setState(81);
                            break;
                        case 71:
                            this.setState(85);
                            break;
                        case 72:
                            this.setState(82);
                            break;
                        case 73:
                            this.setState(84);
                            break;
                        case 74:
                            this.setState(80);
                            break;
                        case 75:
                            this.setState(87);
                            break;
                    }
                } else {
                    this.hasPendingAction = false;
                    switch (this.facing) {
                        case 4:
                            this.setState(83);
                            return;
                        case 5:
                            this.setState(82);
                            return;
                        case 6:
                            this.setState(80);
                            break;
                        case 7:
                            this.setState(81);
                            return;
                    }
                }
            }
        }
    }

    private void moveUp(int distance) {
        // Every move tick first checks bullets against enemies.
        checkBulletHits();
        // When the move does not go ahead and the target has type 1, the player switches to the
        // matching state 56..59 unless already in it.
        if (!tryMoveUp(distance, this.active, false, true)
                && this.state != 56 && this.target != null && this.target.type == 1) {
            this.setState(56);
        }
    }

    /**
     * Same as moveUp, but falls back to state 57.
     */
    private void moveDown(int distance) {
        checkBulletHits();
        if (!tryMoveDown(distance, this.active, false, true)
                && this.state != 57 && this.target != null && this.target.type == 1) {
            this.setState(57);
        }
    }

    /**
     * Same as moveUp, but falls back to state 58.
     */
    private void moveLeft(int distance) {
        checkBulletHits();
        if (!tryMoveLeft(distance, this.active, false, true)
                && this.state != 58 && this.target != null && this.target.type == 1) {
            this.setState(58);
        }
    }

    /**
     * Same as moveUp, but falls back to state 59.
     */
    private void moveRight(int distance) {
        checkBulletHits();
        if (!tryMoveRight(distance, this.active, false, true)
                && this.state != 59 && this.target != null && this.target.type == 1) {
            this.setState(59);
        }
    }

    /**
     * Starts the window during which onHit ignores hits; draw ends it after 60 calls.
     */
    public final void startFlash() {
        flashing = true;
        flashTicks = 0;
        flashFrames = 0;
    }

    /**
     * During a flash each call counts a tick. The 60th call ends the flash without drawing, and of
     * the other calls only every third draws, so the sprite blinks. Effects are drawn after the
     * role image, and only on calls where it is drawn.
     */
    public final void draw(Graphics graphics, boolean flipped) {
        if (flashing) {
            flashTicks++;
            if (flashTicks >= 60) {
                flashTicks = 0;
                flashing = false;
                return;
            }
            flashFrames++;
            if (flashFrames != 3) {
                return;
            }
            flashFrames = 0;
        }
        drawSprite(graphics, roleImage, flipped);
        effects.draw(graphics, false);
    }
}
