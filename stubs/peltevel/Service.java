/*
 * Stand-in for the billing SDK's more-games service, not the SDK: a screen that says what would
 * be offered, with one command that ends the application.
 */
package peltevel;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class Service implements CommandListener {
    private MIDlet midlet;

    /** Shows the service's screen. */
    public void start(MIDlet midlet) {
        this.midlet = midlet;
        Form form = new Form("更多游戏");
        form.append("更多精彩游戏，敬请期待。");
        form.addCommand(new Command("退出", Command.EXIT, 1));
        form.setCommandListener(this);
        Display.getDisplay(midlet).setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        PayManager.end(midlet);
    }
}
