/*
 * Checks the world while it plays: the new-game flow, walking and walls, the camera, draw order,
 * event tiles, paged talks, map triggers, cart pushing, tutorials, the boss event and difficulty
 * scaling. The tests share static state in GameScreen (gameState, player2, flag) and TileMap's
 * camera, so each one calls Host.start before it touches them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

public class WorldTest {

    /**
     * The player must appear exactly once in both the screen's sprites and the drawn objects;
     * re-adding it on a map change would give a count of 2.
     */
    private static void assertPlayerOnceInBothLists(GameScreen g) throws Exception {
        assertEquals(1, Host.count((Vector) Host.get(g, "sprites"), GameScreen.player2));
        assertEquals(1, Host.count(GameScreen.getObjects(), GameScreen.player2));
    }

    @Test
    public void newGameShowsTheLoadingBarRunsEventOneAndPlaysOnTheMap() throws Exception {
        Host.start(false);
        Host.choose(0);
        Host.await("the game", () -> ScreenManager.current instanceof GameScreen);
        GameScreen g = (GameScreen) ScreenManager.current;
        Host.await("event 1", () -> GameScreen.gameState == 98);
        assertEquals(1, Host.get(g, "eventId"));
        Host.play();
        assertEquals(2, Host.get(g, "mapId"));
        assertEquals("医院大厅", Host.get(g, "mapName"));
        assertEquals(160, GameScreen.player2.x);
        assertEquals(320, GameScreen.player2.y);
        // The player is still inactive when the map is first shown.
        assertFalse(GameScreen.player2.active);
        assertPlayerOnceInBothLists(g);
        Vector drawn = GameScreen.getObjects();
        assertTrue(drawn.size() > 1);
        for (int i = 0; i < drawn.size(); i++) {
            Actor a = (Actor) drawn.elementAt(i);
            if (a != GameScreen.player2) {
                // The sampled point is the actor's centre x and its top edge in screen space: with
                // y 200, height 32 and cameraY 0 it is row 184. It must not be the floor colour,
                // so the actor was really drawn.
                assertNotEquals("the floor", 0x5a5a5a, Host.pixel(a.getCenterX(), a.y - a.height / 2 - TileMap.cameraY, () -> { }));
            }
        }
    }

    @Test
    public void walkingStopsAtWallsWithTheCameraFollowingAndActorsInCentreOrder() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Vector objects = GameScreen.getObjects();
        // The objects are sorted by centre Y, with ties allowed.
        for (int i = 1; i < objects.size(); i++) {
            assertTrue(((Actor) objects.elementAt(i - 1)).getCenterY() <= ((Actor) objects.elementAt(i)).getCenterY());
        }
        int cameraY = TileMap.cameraY;
        // Walking with key 50 moves the player up until the camera scrolls after it.
        Host.walk(50, "the camera to follow", () -> TileMap.cameraY < cameraY);
        assertTrue(GameScreen.player2.y < 320);
        Host.place(160, 320, 5);
        Host.hold(-4);
        Host.await("the wall", () -> GameScreen.player2.x == 288);
        // The key stays held for another 300 ms to show the player cannot move past the wall.
        Thread.sleep(300);
        Host.release(-4);
        assertEquals(288, GameScreen.player2.x);
        Host.paint();
    }

    @Test
    public void fireBeforeATalkGivesTheTutorialThenTheTalkTurnsItsPages() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Actor nurse = Host.actor(1);
        Host.place(64, 214, 4);
        Host.walk(-1, "the nurse", () -> GameScreen.player2.target == nurse);
        // The first fire before any talk runs the fire tutorial, event 23, instead of the talk.
        Host.press(-5);
        assertEquals(23, Host.get(g, "eventId"));
        Host.play();
        Host.press(-5);
        assertEquals(98, GameScreen.gameState);
        // The second press starts the talk, and the running events are the very scripts of the
        // nurse's first skill.
        assertSame(nurse.getSkills()[0].getScripts(), Host.get(g, "events"));
        Host.await("a full page", () -> Game.stage == 1);
        Host.paint();
        Host.press(-5);
        // Once a full page has shown, a press turns the talk to page 1.
        assertEquals(1, Game.textPage);
        Host.play();
        assertFalse(GameScreen.player2.active);
    }

    @Test
    public void anEventTileRunsOnceWhenSteppedOn() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.place(192, 344, 5);
        Host.walk(-1, "event 14", () -> GameScreen.gameState == 98);
        Host.play();
        assertEquals(1, GameScreen.flag[14]);
        // Standing on the tile for 300 ms more must not run the event again.
        Thread.sleep(300);
        assertEquals(96, GameScreen.gameState);
    }

    @Test
    public void aMapSmallerThanTheScreenKeepsTheCameraAtItsCorner() throws Exception {
        Host.start(false);
        // test data: a 10 x 10 map of tile 1, 160 px a side
        TileMap small = new TileMap(99, 1, (byte) 0, (short) 5, (short) 5, 0);
        // A map of 160 px a side is smaller than the 240 x 320 screen, so the camera stays at 0,
        // 0, and drawing onto a screen-sized image must not fail.
        assertEquals(0, TileMap.cameraX);
        assertEquals(0, TileMap.cameraY);
        small.drawMap(javax.microedition.lcdui.Image.createImage(240, 320).getGraphics());
    }

    @Test
    public void theScreenMadeWithoutArgumentsLoadsMap3WithItsBossAfterCleanup() throws Exception {
        Host.start(false);
        Host.newGame();
        // The second start clears the first game before the screen is built without arguments.
        Host.start(false);
        GameScreen g = new GameScreen();
        assertEquals("地下室", Host.get(g, "mapName"));
        Vector sprites = (Vector) Host.get(g, "sprites");
        // The first sprite of that map is the boss, which has spawn id 6.
        assertEquals(6, ((Actor) sprites.elementAt(0)).spawnId);
    }

    @Test
    public void triggerTilesChangeMapsBothWays() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.toMap3(g);
        assertEquals("地下室", Host.get(g, "mapName"));
        assertEquals(128, GameScreen.player2.x);
        assertEquals(294, GameScreen.player2.y);
        assertPlayerOnceInBothLists(g);
        // Walking with key -2 from map 3's arrival point reaches the trigger back to map 2.
        Host.walk(-2, "the trigger", () -> ((Integer) Host.get(g, "mapId")) == 2);
        Host.await("map 2", () -> GameScreen.gameState == 96 && ((Integer) Host.get(g, "mapId")) == 2);
        assertEquals(54, GameScreen.player2.y);
        assertPlayerOnceInBothLists(g);
    }

    @Test
    public void walkingIntoACartPushesIt() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Actor cart = Host.actor(2);
        Host.place(224, 250, 4);
        Host.walk(-1, "the cart to move", () -> cart.y < 200);
        // The player moved more than 20 px up while keeping within 25 px of the cart.
        assertTrue(GameScreen.player2.y < 250 - 20);
        assertTrue(GameScreen.player2.y - cart.y < 25);
    }

    @Test
    public void firstFireInPlayAndFirstFireWhileAimingRunTheirTutorials() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.press(53);
        assertEquals(23, Host.get(g, "eventId"));
        Host.play();
        assertTrue(GameScreen.player2.isAiming());
        // Firing while aiming runs the second tutorial, event 24, and -5 then closes it back to
        // play.
        Host.press(53);
        assertEquals(24, Host.get(g, "eventId"));
        Host.play();
        Host.press(-5);
        assertEquals(96, GameScreen.gameState);
    }

    @Test
    public void theBossEventTurnsOnItsEffectsAndTheExitEndsTheGame() throws Exception {
        Host.start(false);
        GameScreen g = Host.newGame();
        Host.toMap3(g);
        Host.walk(-1, "event 3", () -> GameScreen.gameState == 98);
        Host.play();
        assertTrue((Boolean) Host.get(g, "fogEnabled"));
        assertTrue((Boolean) Host.get(g, "bossBarVisible"));
        assertTrue((Boolean) Host.get(g, "flashing"));
        assertTrue((Boolean) Host.get(g, "autoAttack"));
        assertEquals(100, Sentry.barWidth);
        Host.paint();
        Host.actor(6).onHit(40, 0, 0, 0);
        // The bar drops from 100 to 60 after 40 damage.
        assertEquals(60, Sentry.barWidth);
        Host.place(128, 60, 4);
        // The ending counts as reached either at state 68 or once the game screen has been
        // replaced.
        Host.walk(-1, "the ending", () -> GameScreen.gameState == 68 || ScreenManager.current != g);
        assertFalse((Boolean) Host.get(g, "bossBarVisible"));
        assertFalse((Boolean) Host.get(g, "fogEnabled"));
        Host.paint();
        Host.await("the main menu", () -> ScreenManager.current instanceof MainMenuScreen);
    }

    @Test
    public void difficultyHalvesOrDoublesPositiveHpWhenTheMapLoads() throws Exception {
        int[] hp = {20, 40, 80};
        // Only levels 1 and 3 run, so hp[1] is never read; they give actor 3 hp of 20 and 80.
        for (int level = 1; level <= 3; level += 2) {
            Host.start(false);
            Game.speedLevel = (byte) level;
            Host.newGame();
            assertEquals(hp[level - 1], Host.actor(3).hp);
            // Actor 1 has hp 0, which stays 0 at every level.
            assertEquals(0, Host.actor(1).hp);
        }
    }
}
