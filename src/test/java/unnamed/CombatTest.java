/*
 * Plays the game on the emulated device through Host to check combat, the bag, the HUD and the
 * in-game menu, plus two plain calculations. Each device test restarts from a fresh menu with
 * Host.start(false) and a new game. It then drives the game only by key codes and by edits run on
 * the event thread, reading public statics and private fields back by reflection. The helpers
 * depend on order: fireAt needs aim first, and confirmSlot counts from slot 0 of a bag that is
 * already open.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class CombatTest {

    /** Aims, turning the first tutorial's pages, and stops the crosshair. */
    private static void aim() throws Exception {
        // Fire starts aiming, and play() pages through any tutorial event that this raises before
        // the check.
        Host.press(-5);
        Host.play();
        assertTrue(GameScreen.player2.isAiming());
        Host.press(-1);
    }

    /** Puts the crosshair on the actor's body and fires one round, turning any tutorial's pages. */
    private static void fireAt(Actor a) throws Exception {
        // The loaded rounds are read first so that the shot can be checked as exactly one round
        // spent.
        int rounds = GameScreen.player2.current.durability;
        // Runs on the event thread, where the crosshair moves. x is the body's centre and y is
        // half the height above a.y, the feet line.
        Host.serially(() -> {
            GameScreen.shootX = a.x + a.width / 2;
            GameScreen.shootY = a.y - a.height / 2;
        });
        Host.press(-5);
        Host.play();
        assertEquals(rounds - 1, GameScreen.player2.current.durability);
    }

    /** Opens the bag and presses '*' twenty times. */
    private static void fillBag() throws Exception {
        // '#' opens the bag, and the state must be 95 before '*' is pressed.
        Host.press(35);
        assertEquals(95, GameScreen.gameState);
        for (int i = 0; i < 20; i++) {
            // Twenty presses of '*' in the bag leave 13 items, 999 of item 2 and 9999 hp, as the
            // bag test below checks.
            Host.press(42);
        }
    }

    /** In the bag, from slot 0: moves to the slot, chooses it and confirms the question. */
    private static void confirmSlot(int slot) throws Exception {
        // Slots run five to a row. For slot 6 this gives one down (6 / 5) and one right (6 % 5).
        for (int i = 0; i < slot / 5; i++) {
            Host.press(-2);
        }
        for (int i = 0; i < slot % 5; i++) {
            Host.press(-4);
        }
        Host.press(-5);
        Host.press(-3);
        Host.press(-5);
    }

    @Test
    public void bothGunsHurtWhatTheyHitUntilItDiesForGood() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        // Spawn id 3 is the target on the starting map.
        Actor target = Host.actor(3);
        aim();
        int shootY = GameScreen.shootY;
        // Holding up must lower shootY, moving the crosshair upward, before the first shot.
        Host.walk(-1, "the crosshair to move up", () -> GameScreen.shootY < shootY);
        fireAt(target);
        // One pistol round leaves the target at hp 30.
        Host.await("the hit", () -> target.hp == 30);
        // '1' stops aiming.
        Host.press(49);
        assertFalse(GameScreen.player2.isAiming());

        fillBag();
        confirmSlot(6);
        // After the fill, slot 6 holds item 8, and confirming it makes that the current weapon.
        assertEquals(8, GameScreen.player2.current.itemId);
        // The right soft key closes the bag, and fire aims with the new gun.
        Host.press(-7);
        Host.press(-5);
        // The splash is 20 px wide; 9 px left of the hit lies beside the 16 px crosshair.
        int hitX = target.x + target.width / 2 - TileMap.cameraX - 9;
        int hitY = target.y - target.height / 2 - TileMap.cameraY;
        fireAt(target);
        // The blood is checked by colour at the hit point in screen pixels, so the camera offset
        // is taken off first.
        Host.await("the kill and its blood", () -> target.hp == 0 && Host.pixel(hitX, hitY, () -> { }) == 0xc81e1e);
        // A kill sets visitedFlag[3] and removes the actor from both the object list and the
        // sprites vector.
        assertEquals(1, GameScreen.visitedFlag[3]);
        assertEquals(-1, GameScreen.getObjects().indexOf(target));
        assertEquals(-1, ((java.util.Vector) Host.get(g, "sprites")).indexOf(target));

        Host.press(49);
        Host.toMap3(g);
        // From map 3 the player walks down into the trigger back to map 2, where spawn 3 must not
        // come back.
        Host.place(128, 330, 5);
        Host.walk(-2, "the trigger", () -> ((Integer) Host.get(g, "mapId")) == 2);
        Host.await("map 2", () -> GameScreen.gameState == 96 && ((Integer) Host.get(g, "mapId")) == 2);
        assertNull(Host.actor(3));
    }

    @Test
    public void reloadTakesAmmoFromTheBagAndNoAmmoAsksToBuySome() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        aim();
        fireAt(Host.actor(3));
        // '*' while aiming reloads: the gun returns to 12 rounds and item 2 reads 23 afterwards,
        // and aiming goes on.
        Host.press(42);
        Host.await("the reload", () -> GameScreen.player2.current.durability == 12);
        assertEquals(23, GameScreen.player2.findItem((short) 2).quantity);
        assertTrue(GameScreen.player2.isAiming());

        // With the gun emptied on the event thread, fire reloads it instead of shooting.
        Host.serially(() -> GameScreen.player2.current.durability = 0);
        Host.press(-5);
        Host.await("the empty gun to reload", () -> GameScreen.player2.current.durability == 12);

        // With item 2 gone, '*' opens the purchase state, 63. The purchase ends unpaid, so play
        // resumes with no ammo added.
        Host.serially(() -> GameScreen.player2.getItems().removeElement(GameScreen.player2.findItem((short) 2)));
        Host.press(42);
        assertEquals(63, GameScreen.gameState);
        Host.await("play after the unpaid purchase", () -> GameScreen.gameState == 96);
        assertNull(GameScreen.player2.findItem((short) 2));
    }

    @Test
    public void theLeftSoftKeyDodges() throws Exception {
        Host.start(false);
        Host.newGame();
        // The dodge holds state 61 until it ends in state 1, at least 24 pixels below y 320.
        Host.press(-6);
        assertEquals(61, GameScreen.player2.state);
        Host.await("the dodge to end", () -> GameScreen.player2.state == 1);
        assertTrue(GameScreen.player2.y >= 320 + 24);
    }

    @Test
    public void theBagEquipsUsesRefillsAndFills() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.press(35);
        assertEquals(95, GameScreen.gameState);
        // Opening the bag fills the info line of the first slot.
        assertEquals("手枪:部队专用手枪", Host.get(g, "selectedInfo"));
        Host.paint();
        // Item 3 heals 30, taking hp from 50 to 80, and one of it is left.
        Host.serially(() -> GameScreen.player2.hp = 50);
        confirmSlot(2);
        assertEquals(80, GameScreen.player2.hp);
        assertEquals(1, GameScreen.player2.findItem((short) 3).quantity);
        // From 90, hp stops at 100 rather than 120, and the last item 3 leaves the bag.
        Host.serially(() -> GameScreen.player2.hp = 90);
        confirmSlot(2);
        assertEquals(100, GameScreen.player2.hp);
        assertNull(GameScreen.player2.findItem((short) 3));
        // Slot 1 refills the gun from 5 to 12 rounds and shows the filled hint.
        Host.serially(() -> GameScreen.player2.current.durability = 5);
        confirmSlot(1);
        assertEquals(12, GameScreen.player2.current.durability);
        assertEquals("子弹已填充", Host.get(g, "hintText"));

        for (int i = 0; i < 20; i++) {
            Host.press(42);
        }
        assertEquals(13, GameScreen.player2.getItems().size());
        assertEquals(999, GameScreen.player2.findItem((short) 2).quantity);
        assertEquals(9999, GameScreen.player2.hp);
        // Item 5 cannot be used away from its place, so it stays in the bag with the cannot-use
        // hint.
        confirmSlot(3);
        assertEquals("无法在该处使用", Host.get(g, "hintText"));
        assertEquals(1, GameScreen.player2.findItem((short) 5).quantity);
        Host.press(-7);
        assertEquals(96, GameScreen.gameState);

        Actor door = Host.actor(4);
        // Facing the door, spawn 4, the same item starts its event. The item is used up,
        // itemIds[1] becomes 1 and the door dies, letting the player past y 80.
        Host.place(264, 110, 4);
        Host.walk(-1, "the door", () -> GameScreen.player2.target == door);
        Host.press(35);
        confirmSlot(3);
        Host.await("the door's event", () -> GameScreen.gameState == 98);
        assertNull(GameScreen.player2.findItem((short) 5));
        Host.play();
        assertEquals(1, GameScreen.itemIds[1]);
        assertFalse(door.alive);
        Host.walk(-1, "the way through the door", () -> GameScreen.player2.y < 80);
    }

    @Test
    public void theBagWrapsWithinRowsAndColumns() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.press(35);
        Host.press(-4);
        // Right then left ends back on slot 0, and the wait is for Game.stage to reach 2 while
        // slot 1's longer line is shown.
        Host.await("the longer info line", () -> Game.stage == 2);
        Host.press(-3);
        Host.paint();
        // Each pair is a key and the slot it must reach from the previous one. From 0, left wraps
        // to 4 and right back to 0, and up wraps to 10 and down back to 0. From 5, left wraps to 9
        // and right back to 5.
        int[][] moves = {{-3, 4}, {-4, 0}, {-1, 10}, {-2, 0}, {-2, 5}, {-3, 9}, {-4, 5}};
        for (int[] move : moves) {
            Host.press(move[0]);
            assertEquals(move[1], Host.get(g, "selectedIndex"));
        }
        // Slot 5 has no info line, and painting must still work.
        assertNull(Host.get(g, "selectedInfo"));
        Host.paint();
    }

    @Test
    public void theHudFollowsHpAndRounds() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        aim();
        Runnable none = () -> { };
        // Each spot is painted twice, unchanged and then after a change, and its colour must
        // differ: the hp bar at (5, 10), the rounds icon at (81, 305) and a point at (120, 200)
        // for hit state 12.
        int bar = Host.pixel(5, 10, none);
        assertNotEquals(bar, Host.pixel(5, 10, () -> GameScreen.player2.hp = 50));
        int icon = Host.pixel(81, 305, none);
        assertNotEquals(icon, Host.pixel(81, 305, () -> GameScreen.player2.current.durability = 11));
        int clear = Host.pixel(120, 200, none);
        assertNotEquals(clear, Host.pixel(120, 200, () -> GameScreen.player2.setState(12)));
    }

    @Test
    public void zeroShowsTheMapUntilBack() throws Exception {
        Host.start(false);
        Host.newGame();
        // '0' shows the map as state 66, and the right soft key returns to play.
        Host.press(48);
        assertEquals(66, GameScreen.gameState);
        Host.paint();
        Host.press(-7);
        assertEquals(96, GameScreen.gameState);
    }

    @Test
    public void theGameMenuContinuesShowsSettingsAndHelpAndLeaves() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        // The right soft key opens the game menu, 73, and fire on its first entry goes back to
        // play.
        Host.press(-7);
        assertEquals(73, GameScreen.gameState);
        Host.paint();
        Host.press(-5);
        assertEquals(96, GameScreen.gameState);

        Host.press(-7);
        Object menu = Host.get(g, "menuScreen");
        // Down and fire open settings, MainMenu screen 1, where right turns sound off.
        Host.press(-2);
        Host.press(-5);
        assertEquals(1, ((MainMenu) menu).screen);
        Host.press(-4);
        assertFalse(Game.soundEnabled);
        Host.paint();
        Host.press(-7);
        Host.press(-2);
        Host.press(-5);
        assertEquals(2, ((MainMenu) menu).screen);
        Host.paint();
        Host.press(-7);
        // Two downs reach the entry for state 64, which the right soft key leaves back to the
        // menu.
        Host.press(-2);
        Host.press(-2);
        Host.press(-5);
        assertEquals(64, GameScreen.gameState);
        Host.paint();
        Host.press(-7);
        Host.await("the menu again", () -> GameScreen.gameState == 73);
        // Up and fire open the leave question; left and fire return to the main menu, and cleanup
        // clears player2.
        Host.press(-1);
        Host.press(-5);
        Host.press(-3);
        Host.paint();
        Host.press(-5);
        assertTrue(ScreenManager.current instanceof MainMenuScreen);
        assertNull(GameScreen.player2);

        Host.start(false);
        Host.newGame();
        Host.press(-7);
        Host.press(-1);
        Host.press(-5);
        // In the same question, the left soft key ends the MIDlet.
        Host.hold(-6);
        Host.await("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet));
    }

    @Test
    public void theAutoAttackHurtsThenKills() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.toMap3(g);
        // On map 3, walking up from (128, 262) starts event 3. The enemy then hits the player
        // (states 12..15), and hp is 90 by event 25.
        Host.place(128, 262, 4);
        Host.walk(-1, "event 3", () -> GameScreen.gameState == 98);
        Host.play();
        Host.await("the first hit", () -> GameScreen.player2.state >= 12 && GameScreen.player2.state <= 15);
        Host.await("event 25", () -> ((Integer) Host.get(g, "eventId")) == 25);
        assertEquals(90, GameScreen.player2.hp);
        Host.play();
        // With hp set to 10 the player dies in a state from 16 to 19, and the game reaches state
        // 77 or 72.
        Host.serially(() -> GameScreen.player2.hp = 10);
        Host.await("death", () -> GameScreen.player2.dead);
        assertTrue(GameScreen.player2.state >= 16 && GameScreen.player2.state <= 19);
        Host.await("game over", () -> GameScreen.gameState == 77 || GameScreen.gameState == 72);
    }

    @Test
    public void theAngleGoesClockwiseFromUp() {
        // Each row is two points and the expected degrees. A second point 100 below the first
        // (larger y) gives 0, one to the right gives 90, one above gives 180 and one to the left
        // gives 270, with the diagonals at 45-degree steps between.
        int[][] cases = {{100, 50, 100, 150, 0}, {0, 0, 100, 100, 45}, {100, 100, 200, 100, 90},
            {0, 100, 100, 0, 135}, {100, 200, 100, 100, 180}, {100, 100, 0, 0, 225},
            {100, 100, 0, 100, 270}, {100, 0, 0, 100, 315}};
        for (int[] c : cases) {
            assertEquals(c[4], Player2.computeAngle(c[0], c[1], c[2], c[3]));
        }
    }

    @Test
    public void reloadFillsTheShortfallOrUsesWhatIsLeft() throws Exception {
        Host.start(false);
        Player2 p = new Player2((short) 0, (short) 0, (byte) 18, (byte) 54, (byte) 100, (byte) 4, new short[] {1, 2}, (byte) 1);
        // Each row gives rounds, spare ammo, rounds after and ammo left. With 10 rounds and 5
        // spare, the 2 short of 12 come from the bag and 3 remain; with 2 spare, both are used;
        // with 1, the gun reaches 11; a full 12 takes none.
        int[][] cases = {{10, 5, 12, 3}, {10, 2, 12, 0}, {10, 1, 11, 0}, {12, 5, 12, 5}};
        for (int[] c : cases) {
            p.current.durability = (short) c[0];
            // A row that empties the stack removes item 2, so it is added back before its quantity
            // is set.
            if (p.findItem((short) 2) == null) {
                p.addItem(2);
            }
            p.findItem((short) 2).quantity = c[1];
            p.reload();
            assertEquals(c[2], p.current.durability);
            assertEquals(c[3], p.findItem((short) 2) == null ? 0 : p.findItem((short) 2).quantity);
        }
    }
}
