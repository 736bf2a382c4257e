/*
 * Plays a new game to a known point, saves twice at the terminal, quits, restarts and continues,
 * then checks that the loaded game matches the second save. A second test writes a SaveData
 * through the record store and reads every field back.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {

    /** From next to the terminal: talks to it and saves in the panel it opens. */
    private static void saveAtTheTerminal(GameScreen g) throws Exception {
        // From this spot and facing, walking with key -3 reaches the terminal, which is actor 5.
        Host.place(60, 366, 6);
        Host.walk(-3, "the terminal", () -> GameScreen.player2.target == Host.actor(5));
        // The current panel is kept so the wait below only passes once a new panel object has
        // opened, not a leftover one.
        Object previous = Host.get(g, "statusPanel");
        Host.press(-5);
        Host.await("the save panel", () -> GameScreen.gameState == 76 && Host.get(g, "statusPanel") != previous);
        // Painting between presses lets each screen of the panel draw before the next key.
        Host.paint();
        Host.press(-5);
        Host.paint();
        Host.press(-7);
        Host.await("play", () -> GameScreen.gameState == 96);
    }

    @Test
    public void aSavedGameContinuesAfterTheNextStart() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.place(200, 200, 4);
        Host.press(-5);
        Host.play();
        Host.press(-5);
        Host.play();
        // The steps above bring the game to a known state before the player is moved onto the
        // event-14 tile, whose flag is checked after loading.
        Host.press(49);
        Host.place(192, 344, 4);
        Host.walk(-1, "event 14", () -> GameScreen.gameState == 98);
        Host.play();
        Host.serially(() -> GameScreen.player2.hp = 60);
        saveAtTheTerminal(g);
        // Saving at hp 60 and then at 70 proves the later save replaces the earlier one, since 70
        // is what loads.
        Host.serially(() -> GameScreen.player2.hp = 70);
        saveAtTheTerminal(g);
        // The position is taken after the last save, because that is what loading must restore.
        int x = GameScreen.player2.x;
        int y = GameScreen.player2.y;

        Host.press(-7);
        Host.press(-1);
        Host.press(-5);
        // The exit dialog is opened as in PurchaseTest, but -6 is held here instead of -5.
        Host.hold(-6);
        Host.await("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet));
        Host.start(true);
        Host.choose(1);
        Object menu = ScreenManager.current;
        // The menu's own state field must reach 98 before the continue choice is painted and
        // confirmed.
        Host.awaitField(menu, "state", 98);
        Host.paint();
        Host.press(-5);
        Host.await("the saved game", () -> ScreenManager.current instanceof GameScreen && GameScreen.gameState == 96);
        GameScreen loaded = (GameScreen) ScreenManager.current;
        Player2 p = GameScreen.player2;
        assertEquals(2, Host.get(loaded, "mapId"));
        assertEquals(x, p.x);
        assertEquals(y, p.y);
        assertEquals(70, p.hp);
        assertArrayEquals(new short[] {1, 2, 3}, p.getItemIds());
        assertEquals(11, p.current.durability);
        assertEquals(1, p.current.itemId);
        assertEquals(1, GameScreen.flag[14]);
        assertEquals((byte) 0, Host.get(loaded, "fireTutorial"));
        assertEquals((byte) 0, Host.get(loaded, "aimTutorial"));
        // Loading must not add the player to the objects list a second time.
        assertEquals(1, Host.count(GameScreen.getObjects(), p));
        assertNotNull(Host.actor(1));
    }

    @Test
    public void aSaveKeepsEveryFieldThroughTheRecordStore() throws Exception {
        Host.start(false);
        // No save exists yet right after this start, so load answers null.
        assertNull(SaveData.load());
        byte[] flags = new byte[256];
        flags[23] = 1;
        byte[] visited = new byte[256];
        visited[3] = 1;
        byte[] states = new byte[50];
        states[1] = 2;
        // The arguments follow the order the asserts read back: position, facing, hp, owned ids,
        // current id, map, camera, the three flag arrays, map name, fog, counts, rounds, then six
        // tutorial and progress bytes.
        SaveData d = new SaveData((short) 300, (short) 290, (byte) 6, (byte) 45, new short[] {1, 2, 8}, (byte) 8,
                (byte) 3, (short) 16, (short) 32, flags, visited, states, "地下室", true, new short[] {1, 17, 1},
                new byte[] {12, 0, 4}, (byte) 0, (byte) 1, (byte) 0, (byte) 1, (byte) 0, (byte) 1);
        d.save();
        SaveData r = SaveData.load();
        assertEquals(300, r.posX);
        assertEquals(290, r.posY);
        assertEquals(6, r.facing);
        assertEquals(45, r.hp);
        assertArrayEquals(d.ownedItemIds, r.ownedItemIds);
        assertEquals(8, r.currentItemId);
        assertEquals(3, r.mapId);
        assertEquals(16, r.cameraX);
        assertEquals(32, r.cameraY);
        assertArrayEquals(flags, r.flags);
        assertArrayEquals(visited, r.visitedFlags);
        assertArrayEquals(states, r.itemStates);
        assertEquals("地下室", r.mapName);
        assertTrue(r.fogEnabled);
        assertArrayEquals(d.itemCounts, r.itemCounts);
        assertArrayEquals(d.itemRounds, r.itemRounds);
        assertArrayEquals(new byte[] {0, 1, 0, 1, 0, 1}, new byte[] {r.fireTutorial, r.aimTutorial, r.hitTutorial, r.progressB,
            r.progressC, r.progressD});
        // time is set by the SaveData itself, and only its first four characters are compared with
        // Game.getTimestamp.
        assertEquals(d.time, r.time);
        assertEquals(Game.getTimestamp().substring(0, 4), r.time.substring(0, 4));
    }
}
