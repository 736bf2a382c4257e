/*
 * Checks the game's purchases against PayManager. Each purchase swaps in a Form titled with the
 * purchase name, polls an order that settles after a second, then puts the game's screen back. The
 * static answerPaid flag decides whether the order comes back paid. The tests cover the trial
 * ending with activation, buying ammo, reviving on death, unpaid purchases sending the game back
 * to the main menu, and the exit dialog ending the application.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

import peltevel.PayManager;

public class PurchaseTest {

    /**
     * answerPaid is static, so a paid test would make every later purchase pay unless it is reset
     * after each test.
     */
    @After
    public void unpaidAgain() {
        PayManager.answerPaid(false);
    }

    /** Waits for the billing SDK's waiting screen of that purchase, then for the game to come back. */
    private static void awaitWaitingScreen(String name) throws Exception {
        Display display = Display.getDisplay(MMORPGMidlet.instance);
        Host.await("the waiting screen", () -> display.getCurrent() instanceof Form);
        Form form = (Form) display.getCurrent();
        assertEquals(name, form.getTitle());
        // The four items are the countdown, processing, submitting and recharge StringItems that
        // PayManager.purchase appends.
        assertEquals(4, form.size());
        // purchase restores the displayable it found before showing the form, so the game's
        // ScreenManager coming back marks the end of the order.
        Host.await("the game's screen", () -> display.getCurrent() instanceof ScreenManager);
    }

    /**
     * Starts a new game that is not activated and makes it built 30 seconds ago, so the trial is
     * over and the activation is offered.
     */
    private static void trialEnds() throws Exception {
        Host.choose(0);
        Host.await("the game", () -> ScreenManager.current instanceof GameScreen);
        Host.play();
        // startTime is read reflectively; setAccessible lets the test write it whatever its
        // access.
        java.lang.reflect.Field start = GameScreen.class.getDeclaredField("startTime");
        start.setAccessible(true);
        // This sets the start 30001 ms back, one millisecond past 30 seconds.
        start.setLong(ScreenManager.current, System.currentTimeMillis() - 30001L);
        awaitWaitingScreen("关卡激活");
    }

    private static void die() throws Exception {
        Host.serially(() -> GameScreen.player2.onHit(200, 0, 0, 0));
        // Either game-over state is accepted, and the fade that follows is awaited separately.
        Host.await("game over", () -> GameScreen.gameState == 77 || GameScreen.gameState == 72);
        Host.await("the fade", () -> GameScreen.gameState == 71);
        Host.paint();
    }

    @Test
    public void anUnpaidTrialGoesBackToTheMainMenu() throws Exception {
        Host.start(false);
        trialEnds();
        Host.await("the main menu", () -> ScreenManager.current instanceof MainMenuScreen);
        assertEquals(0, Game.mode);
        assertNull(GameScreen.player2);
    }

    @Test
    public void paidPurchasesActivateReviveAndBringAmmo() throws Exception {
        Host.start(false);
        PayManager.answerPaid(true);
        trialEnds();
        // After a paid activation the mode is 8 and the store's first record holds these exact
        // bytes.
        assertEquals(8, Game.mode);
        RecordStore store = RecordStore.openRecordStore("vp008", false);
        assertArrayEquals(new byte[] {1, 1, 2, 8}, store.getRecord(1));
        store.closeRecordStore();
        Host.await("play", () -> GameScreen.gameState == 96);

        // Removing item 2 first means the key press below offers the ammo purchase, which leaves
        // 48 of it.
        Host.serially(() -> GameScreen.player2.getItems().removeElement(GameScreen.player2.findItem((short) 2)));
        Host.press(42);
        awaitWaitingScreen("购买弹药");
        Host.await("play", () -> GameScreen.gameState == 96);
        assertEquals(48, GameScreen.player2.findItem((short) 2).quantity);

        die();
        awaitWaitingScreen("原地复活");
        Host.await("play", () -> GameScreen.gameState == 96);
        assertEquals(100, GameScreen.player2.hp);
        assertFalse(GameScreen.player2.dead);
        // A paid revive restores hp to 100 and leaves the player flashing.
        assertTrue((Boolean) Host.get(GameScreen.player2, "flashing"));
    }

    @Test
    public void unpaidReviveGoesBackToTheMainMenu() throws Exception {
        Host.start(false);
        Host.newGame();
        die();
        awaitWaitingScreen("原地复活");
        Host.await("the main menu", () -> ScreenManager.current instanceof MainMenuScreen);
        assertNull(GameScreen.player2);
    }

    @Test
    public void theGameExitDialogsPortalChoiceEndsTheApplication() throws Exception {
        Host.start(false);
        Host.newGame();
        Host.press(-7);
        Host.press(-1);
        Host.press(-5);
        // The key sequence above opens the exit dialog, which is state 64 here.
        assertEquals(64, GameScreen.gameState);
        Host.hold(-5);
        // The test ends once MIDletBridge reports that a different MIDlet is current.
        Host.await("the game to end", () -> !(MIDletBridge.getCurrentMIDlet() instanceof MMORPGMidlet));
    }
}
