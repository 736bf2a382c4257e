/*
 * Drives the root menu: handleKey moves a five-entry selection, opens the settings or help
 * sub-screen, or raises a yes/no dialog, and paint draws whichever of these is current. The field
 * screen picks the active view (0 menu, 1 settings, 2 help) and routes both keys and painting to
 * it. While showingDialog is set, the dialog takes every key and is painted over the current view.
 * Outcomes other than the sub-screens are reported only by writing a code into command, which
 * starts at 4 and becomes 0, 1 or 2.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Root menu screen with settings and help sub-screens and a confirmation dialog. */
public final class MainMenu {
    /**
     * Ranges 0 to 4 and wraps at both ends; paint also uses it as the row of the red underline.
     */
    private int menuIndex;
    private boolean showingDialog;
    /**
     * True puts the dialog cursor on the left answer 是, false on 否; it is not reset when the
     * dialog opens again, so a reopened dialog keeps the last choice.
     */
    private boolean dialogCursorLeft = false;
    public int screen;
    public int command;

    private Image menuImage;
    private Image dialogImage;

    private SettingsScreen settings;
    private HelpScreen help;

    public MainMenu() {
        this.menuIndex = 0;
        this.screen = 0;
        this.command = 4;
        this.menuImage = Game.loadImage("menu");
        this.dialogImage = Game.loadImage("dailog2");
    }

    /**
     * paint reads menuImage whenever screen is 0 and dialogImage whenever the dialog shows, so
     * neither of those paths may be painted after this call.
     */
    public final void releaseImages() {
        this.menuImage = null;
        this.dialogImage = null;
    }

    /**
     * While the dialog shows it takes every key, so the menu and sub-screens receive none; there
     * -3 and -4 flip the cursor, -5 answers, and all other keys are ignored.
     */
    public final void handleKey(int key) {
        if (!this.showingDialog) {
            switch (this.screen) {
                case 0:
                    switch (key) {
                        case -1:
                            this.menuIndex--;
                            if (this.menuIndex < 0) {
                                this.menuIndex = 4;
                            }
                            break;
                        case -2:
                            this.menuIndex++;
                            if (this.menuIndex > 4) {
                                this.menuIndex = 0;
                            }
                            break;
                        case -5:
                            // Entries 0 and 4 only set command, entry 3 opens the dialog, and
                            // entries 1 and 2 build a new sub-screen each time, so it starts from
                            // a fresh state with freshly loaded images.
                            switch (this.menuIndex) {
                                case 0:
                                    this.command = 0;
                                    break;
                                case 1:
                                    this.screen = 1;
                                    this.settings = new SettingsScreen();
                                    break;
                                case 2:
                                    this.screen = 2;
                                    this.help = new HelpScreen();
                                    break;
                                case 3:
                                    this.showingDialog = true;
                                    break;
                                case 4:
                                    this.command = 2;
                                    break;
                            }
                            break;
                    }
                    break;
                case 1:
                    // The key reaches the sub-screen before the -7 check, so -7 is handled there
                    // too; the images are released only together with screen going back to 0, so
                    // paint never draws the released screen.
                    this.settings.handleKey(key);
                    if (key == -7) {
                        this.screen = 0;
                        this.settings.releaseImages();
                    }
                    break;
                case 2:
                    // As with settings, the key is forwarded first, and on -7 the view returns to
                    // the menu before the help screen's background is cleared.
                    this.help.handleKey(key);
                    if (key == -7) {
                        this.screen = 0;
                        this.help.clearBackground();
                    }
                    break;
            }
        } else if (key == -3 || key == -4) {
            this.dialogCursorLeft = !this.dialogCursorLeft;
        } else if (key == -5) {
            // Confirming on 是 sets command to 1 and leaves the dialog up; confirming on 否 only
            // closes it.
            if (this.dialogCursorLeft) {
                this.command = 1;
            } else {
                this.showingDialog = false;
            }
        }
    }

    public final void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, Game.screenWidth, Game.screenHeight);
        switch (this.screen) {
            case 0:
                g.drawImage(this.menuImage,
                        (Game.screenWidth - this.menuImage.getWidth()) / 2,
                        (Game.screenHeight - this.menuImage.getHeight()) / 2,
                        0);
                g.setColor(0xff0000);
                // Underline the selected menu item
                g.drawLine(90, 163 + this.menuIndex * 18, 175, 163 + this.menuIndex * 18);
                break;
            case 1:
                this.settings.paint(g);
                break;
            case 2:
                this.help.paint(g);
                break;
        }
        // The dialog is drawn last so it covers any view. All its text and cursor positions are
        // offsets from the centred image's top-left corner: the question sits 5 px in, and both
        // answers sit 22 px above the bottom, 是 70 px and 否 20 px from the right edge.
        if (this.showingDialog) {
            g.setColor(0xffffff);
            g.drawImage(this.dialogImage, (Game.screenWidth - this.dialogImage.getWidth()) / 2, (Game.screenHeight - this.dialogImage.getHeight()) / 2, 0);
            g.drawString("是否返回主菜单？", (Game.screenWidth - this.dialogImage.getWidth()) / 2 + 5, (Game.screenHeight - this.dialogImage.getHeight()) / 2 + 5, 0);
            g.drawString("是", (Game.screenWidth - this.dialogImage.getWidth()) / 2 + (this.dialogImage.getWidth() - 70), (Game.screenHeight - this.dialogImage.getHeight()) / 2 + (this.dialogImage.getHeight() - 22), 0);
            g.drawString("否", (Game.screenWidth - this.dialogImage.getWidth()) / 2 + (this.dialogImage.getWidth() - 20), (Game.screenHeight - this.dialogImage.getHeight()) / 2 + (this.dialogImage.getHeight() - 22), 0);
            // The cursor sits 20 px left of the chosen answer: at width - 90 for 是 and width - 40
            // for 否.
            if (this.dialogCursorLeft) {
                g.drawImage(GameScreen.cursorImage, (Game.screenWidth - this.dialogImage.getWidth()) / 2 + (this.dialogImage.getWidth() - 90), (Game.screenHeight - this.dialogImage.getHeight()) / 2 + (this.dialogImage.getHeight() - 22), 0);
            } else {
                g.drawImage(GameScreen.cursorImage, (Game.screenWidth - this.dialogImage.getWidth()) / 2 + (this.dialogImage.getWidth() - 40), (Game.screenHeight - this.dialogImage.getHeight()) / 2 + (this.dialogImage.getHeight() - 22), 0);
            }
        }
    }
}
