/*
 * Drives the main menu on the emulated device through Host. It covers the settings record,
 * wrapping over seven entries, help pages, about, the exit dialog, the more-games service and
 * continue with no save. Each test begins with Host.start, which with false deletes the record
 * store and resets the settings. A test therefore sees the defaults unless it restarts with the
 * store kept.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {

    /**
     * Record 1 holds the four settings bytes: sound, vibrate, speed and mode, matching the
     * defaults 1, 1, 2, 0 that Host.start sets.
     */
    private static byte[] settingsRecord() throws Exception {
        RecordStore store = RecordStore.openRecordStore("vp008", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    @Test
    public void startStoresDefaultsThenFadesAndSlidesIn() throws Exception {
        Host.start(false);
        assertArrayEquals(new byte[] {1, 1, 2, 0}, settingsRecord());
        Object menu = ScreenManager.current;
        // The menu starts at fade alpha 0 with the bar at x -10 and the label at 45, before it
        // slides in.
        assertEquals(0, Host.get(menu, "fadeAlpha"));
        assertEquals(-10, Host.get(menu, "barX"));
        assertEquals(45, Host.get(menu, "labelX"));
    }

    @Test
    public void upAndDownWrapOverTheSevenEntries() throws Exception {
        Host.start(false);
        Object menu = ScreenManager.current;
        // Up from entry 0 wraps to 6, and '2' moves up to 5. Two downs wrap through 6 to 0, and
        // each key waits for state 11 while the menu animates.
        Host.press(-1);
        Host.awaitField(menu, "state", 11);
        assertEquals(6, Host.get(menu, "selectedMenu"));
        Host.press(50);
        Host.awaitField(menu, "state", 11);
        assertEquals(5, Host.get(menu, "selectedMenu"));
        for (int i = 0; i < 2; i++) {
            Host.press(-2);
            Host.awaitField(menu, "state", 11);
        }
        assertEquals(0, Host.get(menu, "selectedMenu"));
    }

    @Test
    public void settingsAreSavedOnEveryKeyAndReadAtTheNextStart() throws Exception {
        Host.start(false);
        // Entry 3 opens settings, state 97. Fire turns sound off, right on the next row turns
        // vibrate off, right on speed goes 2 to 3 to 1, and left from 1 wraps to 3.
        Host.choose(3);
        Object menu = ScreenManager.current;
        Host.awaitField(menu, "state", 97);
        Host.press(-5);
        assertFalse(Game.soundEnabled);
        Host.press(-2);
        Host.press(-4);
        assertFalse(Game.vibrateEnabled);
        Host.press(-2);
        Host.press(-4);
        assertEquals(3, Game.speedLevel);
        Host.press(-4);
        assertEquals(1, Game.speedLevel);
        Host.press(-3);
        assertEquals(3, Game.speedLevel);
        assertArrayEquals(new byte[] {0, 0, 3, 0}, settingsRecord());
        Host.press(-7);
        Host.awaitField(menu, "state", 11);

        // The statics are changed by hand, then start(true) keeps the store, so the saved 0, 0, 3
        // must be read back over them.
        Game.soundEnabled = true;
        Game.speedLevel = 2;
        Host.start(true);
        assertFalse(Game.soundEnabled);
        assertFalse(Game.vibrateEnabled);
        assertEquals(3, Game.speedLevel);
    }

    @Test
    public void helpHasTwoPagesAndGoesBack() throws Exception {
        Host.start(false);
        Host.choose(4);
        Object menu = ScreenManager.current;
        Host.awaitField(menu, "state", 96);
        Object help = Host.get(menu, "help");
        // In help, state 96, right turns to page 1 and left turns back to 0, and the right soft
        // key returns to state 11.
        Host.press(-4);
        assertEquals(1, Host.get(help, "page"));
        Host.paint();
        Host.press(-3);
        assertEquals(0, Host.get(help, "page"));
        Host.press(-7);
        Host.awaitField(menu, "state", 11);
    }

    @Test
    public void aboutGoesBackToANewMenu() throws Exception {
        Host.start(false);
        Host.choose(5);
        Object menu = ScreenManager.current;
        Host.awaitField(menu, "state", 99);
        Host.paint();
        // Leaving about, state 99, puts a new menu object in place of the old one.
        Host.press(-7);
        assertNotSame(menu, ScreenManager.current);
        Host.awaitField(ScreenManager.current, "state", 11);
    }

    @Test
    public void exitDialogGoesBackOrQuits() throws Exception {
        // Result 1 uses the right soft key, which closes the dialog. Fire and the left soft key
        // both reach state 200 and end the MIDlet, so each pass restarts it.
        int[] keys = {-7, -5, -6};
        for (int result = 1; result <= 3; result++) {
            Host.start(false);
            Host.choose(6);
            Object menu = ScreenManager.current;
            Host.awaitField(menu, "state", 199);
            Host.paint();
            Host.hold(keys[result - 1]);
            if (result == 1) {
                Host.awaitField(menu, "state", 11);
                assertNull(Host.get(menu, "dialog"));
            } else {
                Host.awaitField(menu, "state", 200);
                Host.await("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet));
            }
        }
    }

    @Test
    public void moreGamesShowsTheServiceWhoseCommandEnds() throws Exception {
        Host.start(false);
        Host.choose(2);
        Display display = Display.getDisplay(MMORPGMidlet.instance);
        // Entry 2 shows a Form titled 更多游戏 ("more games"). After 300 ms the same form must still
        // be shown, and calling the service's listener with any command ends the MIDlet.
        Host.await("the service screen", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        assertEquals("更多游戏", form.getTitle());
        Thread.sleep(300);
        assertSame("the service started once", form, display.getCurrent());
        ((CommandListener) peltevel.ServiceFactory.getInstance()).commandAction(null, form);
        Host.await("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet));
    }

    @Test
    public void continueWithoutASaveChoosesNothing() throws Exception {
        Host.start(false);
        Host.choose(1);
        Object menu = ScreenManager.current;
        Host.awaitField(menu, "state", 98);
        Host.paint();
        // With no save, neither fire nor the left soft key selects anything, so the state and
        // screen stay until back.
        Host.press(-5);
        Host.press(-6);
        assertEquals(98, Host.get(menu, "state"));
        assertTrue(ScreenManager.current == menu);
        Host.press(-7);
        Host.awaitField(menu, "state", 11);
    }
}
