/*
 * Stand-in for the billing SDK, not the SDK: every purchase shows the SDK's waiting screen while
 * its order is pending, then answers unpaid. Only a test's own call to answerPaid makes it pay.
 * The running MIDlet comes from the host, MicroEmulator.
 */
package peltevel;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

public final class PayManager implements PayHandler {
    private static final PayManager INSTANCE = new PayManager();
    private static boolean paid;

    public static PayHandler getInstance() {
        return INSTANCE;
    }

    /** For tests only: whether later orders settle paid. */
    public static void answerPaid(boolean answer) {
        paid = answer;
    }

    public boolean purchase(String appId, String channelId, int price, String name, int count) {
        Display display = Display.getDisplay(MIDletBridge.getCurrentMIDlet());
        Displayable game = display.getCurrent();
        StringItem countdown = new StringItem(null, "");
        StringItem processing = new StringItem(null, "");
        StringItem submitting = new StringItem(null, "");
        StringItem recharge = new StringItem(null, "");
        Form form = new Form(name);
        form.append(countdown);
        form.append(processing);
        form.append(submitting);
        form.append(recharge);
        display.setCurrent(form);
        OrderTask task = new OrderTask(1000L, paid ? OrderTask.PAID : OrderTask.UNPAID);
        new PollingCountdown(countdown, task, processing, submitting, recharge).run();
        display.setCurrent(game);
        return OrderTask.getStatus(task) == OrderTask.PAID;
    }

    public void exit(String appId) {
        end(MIDletBridge.getCurrentMIDlet());
    }

    /** Destroys the MIDlet the way the host does, then tells the host it is gone. */
    static void end(MIDlet midlet) {
        try {
            MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
        midlet.notifyDestroyed();
    }
}
