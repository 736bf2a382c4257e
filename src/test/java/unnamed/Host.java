package unnamed;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Starts the game on MicroEmulator's device the way its Headless launcher does, and drives it. */
public final class Host {

    /**
     * A running game showing a fresh main menu, settings at their defaults unless kept. A game left
     * running is cleaned up first, as going back to the menu does.
     */
    public static void start(boolean keepStore) throws Exception {
        if (MIDletBridge.getMicroEmulator() == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "240", "320",
                    "unnamed.MMORPGMidlet"});
        } else if (!(MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet)) {
            // started again on the same device, so its record stores are kept
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        await("the canvas", () -> Display.getDisplay(MMORPGMidlet.instance).getCurrent() instanceof ScreenManager);
        if (ScreenManager.current instanceof GameScreen) {
            java.lang.reflect.Method leave = GameScreen.class.getDeclaredMethod("cleanup");
            leave.setAccessible(true);
            Object game = ScreenManager.current;
            serially(() -> {
                try {
                    leave.invoke(game);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
        if (!keepStore) {
            try {
                RecordStore.deleteRecordStore("vp008");
            } catch (Exception none) {
            }
            Game.soundEnabled = true;
            Game.vibrateEnabled = true;
            Game.speedLevel = 2;
            Game.mode = 0;
        }
        ScreenManager.current = new MainMenuScreen(21);
        awaitField(ScreenManager.current, "state", 11);
    }

    /** Moves down the main menu to the entry and confirms it; the blink ends in the fade-out. */
    static void choose(int entry) throws Exception {
        Object menu = ScreenManager.current;
        for (int i = 0; i < entry; i++) {
            press(-2);
            awaitField(menu, "state", 11);
        }
        press(-5);
        await("the fade-out", () -> ((Integer) get(menu, "state")) == 6);
    }

    /**
     * Starts a new game from the menu, started with start(), and pages through its events until
     * play. The game begins behind the trial, as one whose level activation was bought.
     */
    static GameScreen newGame() throws Exception {
        Game.mode = 8;
        choose(0);
        await("the game", () -> ScreenManager.current instanceof GameScreen);
        play();
        return (GameScreen) ScreenManager.current;
    }

    /** Turns the text pages of the running events with fire until play goes on. */
    static void play() throws Exception {
        for (long end = System.currentTimeMillis() + 20000; GameScreen.gameState != 96; Thread.sleep(20)) {
            if (GameScreen.gameState == 98 && Game.stage != 0) {
                press(-5);
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for play, in state " + GameScreen.gameState);
            }
        }
    }

    /** Holds the key until what is awaited comes. */
    static void walk(int key, String what, Check until) throws Exception {
        hold(key);
        await(what, until);
        release(key);
    }

    /** The map's actor of that spawn id, in the update list. */
    static Actor actor(int spawnId) throws Exception {
        java.util.Vector sprites = (java.util.Vector) get(ScreenManager.current, "sprites");
        for (int i = 0; i < sprites.size(); i++) {
            if (((Actor) sprites.elementAt(i)).spawnId == spawnId) {
                return (Actor) sprites.elementAt(i);
            }
        }
        return null;
    }

    /** Puts the player's feet on the point, facing that way, with the camera on it. */
    static void place(int x, int y, int facing) throws Exception {
        serially(() -> {
            Player2 p = GameScreen.player2;
            p.x = x;
            p.y = y;
            p.facing = (byte) facing;
            TileMap.setCameraX(Math.max(0, x - 120));
            TileMap.setCameraY(Math.max(0, y - 160));
        });
    }

    /** Walks up into map 2's trigger and plays on once map 3 is loaded. */
    static void toMap3(GameScreen g) throws Exception {
        place(160, 40, 4);
        walk(-1, "the trigger", () -> ((Integer) get(g, "mapId")) == 3);
        await("map 3", () -> GameScreen.gameState == 98 && ((Integer) get(g, "mapId")) == 3);
        play();
    }

    static int count(java.util.Vector list, Object o) {
        int n = 0;
        for (int i = 0; i < list.size(); i++) {
            n += list.elementAt(i) == o ? 1 : 0;
        }
        return n;
    }

    /** Presses and lets go of the key through the device, and waits until the canvas had both. */
    static void press(int key) throws Exception {
        hold(key);
        release(key);
    }

    static void hold(int key) throws Exception {
        MIDletBridge.getMIDletAccess(MMORPGMidlet.instance).getDisplayAccess().keyPressed(key);
        serially(null);
    }

    static void release(int key) throws Exception {
        MIDletBridge.getMIDletAccess(MMORPGMidlet.instance).getDisplayAccess().keyReleased(key);
        serially(null);
    }

    /** Runs the work on the device's event thread after what is walking there, and waits for it. */
    static void serially(Runnable work) throws Exception {
        Throwable[] failure = new Throwable[1];
        boolean[] done = new boolean[1];
        Display.getDisplay(MMORPGMidlet.instance).callSerially(() -> {
            try {
                if (work != null) {
                    work.run();
                }
            } catch (Throwable t) {
                failure[0] = t;
            }
            done[0] = true;
        });
        await("the event thread", () -> done[0]);
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
    }

    static void await(String what, Check check) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !check.ok(); Thread.sleep(10)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
        }
    }

    static void awaitField(Object o, String name, int value) throws Exception {
        await(name + " " + value, () -> ((Number) get(o, name)).intValue() == value);
    }

    static Object get(Object o, String name) throws Exception {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /** Paints the current screen once into an image on the event thread, as the canvas would. */
    static void paint() throws Exception {
        serially(() -> ScreenManager.current.paint(Image.createImage(240, 320).getGraphics()));
    }

    /** The colour at the point once the setup has run and the screen is painted. */
    static int pixel(int x, int y, Runnable setup) throws Exception {
        Image image = Image.createImage(240, 320);
        serially(() -> {
            setup.run();
            ScreenManager.current.paint(image.getGraphics());
        });
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    interface Check {
        boolean ok() throws Exception;
    }
}
